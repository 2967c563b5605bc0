/*
 * Provides two dialogs whose outcome is handed back through an AbstarctDialogDismissListener: its
 * result is set with setDismissResult, then onDismiss is called. The first dialog collects a
 * website address and accepts it only if the whole text matches Patterns.WEB_URL. The second lists
 * the groups known to a DomainCollectorPrefUtils as radio buttons, plus a "none" option, and
 * reports the chosen group's file name. Each dialog is built and shown at once, and nothing is
 * returned to the caller.
 */
package com.evdevel.apctools.locker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.DomainCollectorPrefUtils;
import com.evdevel.apctools.locker.util.DomainCollectorPrefUtils.GroupContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static helpers only. The listener is notified on OK in both dialogs, and on cancel only in
 * the group dialog.
 */
public class WebFragmentDialogs {

    /**
     * Asks for a site address and delivers the text as the dismiss result once it validates.
     */
    public static void showAddSiteDialog(final Context context, final LayoutInflater inflater, final DomainCollectorPrefUtils collector, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        // Set up the input
        final TextInputLayout input = new TextInputLayout(context);
        // Both horizontal paddings use list_item_padding_left, so the field is inset equally on
        // both sides.
        input.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.list_item_padding_left),0,context.getResources().getDimensionPixelOffset(R.dimen.list_item_padding_left),0);

        final EditText siteET = new EditText(context);
        // The URI variation gives a keyboard suited to addresses; it does not validate the text.
        siteET.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
        input.setHint(context.getString(R.string.website_address));
        input.addView(siteET);
        // Set up the buttons
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.website_lbl)
            .setView(input)
            .setMessage(R.string.enter_address_bellow)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   // Cancelling only closes the dialog. The listener hears nothing, so callers get
                   // no result on cancel.
                   dialog.cancel();
               }
            })
            .create();
        // getButton has nothing to return before the dialog is shown, so the positive handler is
        // replaced inside onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // matches() requires the entire text to be a web URL. Text that merely
                        // contains one, or that has a space in it, is rejected.
                        Pattern variable = Patterns.WEB_URL;
                        Matcher matcher = variable.matcher(siteET.getText());
                        if (matcher.matches()){
                            // The result is set before dismiss and onDismiss, so the listener can
                            // read it when notified.
                            onDismissListener.setDismissResult(siteET.getText().toString());
                            dialog.dismiss();
                            onDismissListener.onDismiss(dialogInterface);
                        } else {
                            // On invalid input the dialog stays open and the field shows the
                            // error.
                            siteET.setError(context.getString(R.string.website_err));
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Offers a single choice among the collector's groups. OK reports a group file name and Cancel
     * reports null.
     */
    public static void showGroupSelectionDialog(final Context context, final LayoutInflater inflater, final DomainCollectorPrefUtils collector, final Dialogs.AbstarctDialogDismissListener onDismissListener) {
        // This is a one-element array because the OK listener is created inside the builder chain,
        // before the dialog it must query exists. The dialog is stored here afterwards.
        final Dialog[] dialogHolder = new Dialog[1];
        View view = inflater.inflate(R.layout.radiobutton_dialog, null);
        RadioButton rb;
        dialogHolder[0] = new AlertDialog.Builder(context)
                .setTitle(R.string.available_groups_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The group is looked up through the dialog, because the inflated view is
                        // not reachable from this listener.
                        RadioGroup radioGroup = (RadioGroup) dialogHolder[0].findViewById(R.id.radio_group);
                        RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        // With nothing checked, the listener is not notified. The dialog still
                        // closes, as AlertDialog buttons do after their click handler runs.
                        if (radioButton==null) return;
                        GroupContainer groupName = (GroupContainer) radioButton.getTag();
                        // Only the "none" button has no tag, so picking it yields the
                        // msg_group_none string instead of a file name.
                        String dismissResult = groupName!=null?groupName.fileName:context.getString(R.string.msg_group_none);
                        onDismissListener.setDismissResult(dismissResult);
                        onDismissListener.onDismiss(dialog);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A null result is how callers tell a cancel apart from a choice.
                        onDismissListener.setDismissResult(null);
                        onDismissListener.onDismiss(dialog);
                    }
                })
                .setView(view)
                .create();
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // The "none" option is added first and has no tag. The OK handler relies on that missing
        // tag.
        RadioButton radioButton = new RadioButton(context);
        radioButton.setText(R.string.msg_group_none);
        radioGroup.addView(radioButton);
        // One button is added per key of getAllGroups(), in that map's iteration order. The name
        // is shown, and the GroupContainer is kept as the tag.
        for(GroupContainer groupName: collector.getAllGroups().keySet()) {
            rb = new RadioButton(context);
            rb.setText(groupName.name);
            rb.setTag(groupName);
            radioGroup.addView(rb);
        }
        dialogHolder[0].show();
    }


}
