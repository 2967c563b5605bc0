/*
 * Hosts one specialized policy editor inside a fixed shell screen. In onCreate it reads the policy
 * name from the arguments and loads that policy from PrefUtils. It then uses the policy's "wux"
 * number to get a SpecializedPolicyModel, and the model supplies the editable content, title, info
 * text and the finished policy. Save, back and convert-to-advanced each persist through
 * validateAndSave. That method writes the model's policy string, updates the policy's app-lock
 * preferences and notifies AppLockService. Delete asks for confirmation, removes the stored policy
 * and navigates away without saving.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.ui.MyKeyEventListener;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.tech.freak.wizardpager.model.Page;

public class AppPolicySpecializedUXFragment extends Fragment implements
        MenuItem.OnMenuItemClickListener, MyKeyEventListener {

    protected Page mPage;

    protected AppPolicy appPolicy;

    protected PrefUtils mPrefUtils;

    private MainLockActivity mainLockActivity;

    private String policyName;

    private SpecializedPolicyModel customPolicyModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null when the arguments carry no name; the delete handler treats a null name as an
        // unsaved policy.
        policyName = getArguments().getString("systemPolicyName", null);
        mainLockActivity = (MainLockActivity) getActivity();
        mPrefUtils = mainLockActivity.getPrefUtils();
        appPolicy = mPrefUtils.getAppPolicy(policyName);
        // A policy without the "wux" key asks the factory for model id 0.
        final int modelId = appPolicy.getInt("wux", 0);
        // The model gets this fragment and the shared PrefUtils through the context object, so it
        // can reach the fragment manager and preferences itself.
        this.customPolicyModel = SpecializedPolicyModel.getInstance(new SpecializedPolicyModelContext(this,mPrefUtils) , appPolicy,modelId);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.custom_policy_ui_editor_shell, container, false);

        FrameLayout placeholder = (FrameLayout) rootView.findViewById(R.id.custopPolicyPlaceholder);
        // The model builds its own content view here; it is attached to the placeholder near the
        // end of this method.
        final View customPolicyUiContent = customPolicyModel.onCreateView( inflater, container, savedInstanceState);

        final TextView policyNameTextView = (TextView) rootView
                .findViewById(R.id.policyNameEditText);
        policyNameTextView.setText(policyName);

        // The name is only displayed, so renaming is not possible from this screen.
        policyNameTextView.setEnabled(false);

        final ImageButton deleteButton = (ImageButton) rootView.findViewById(R.id.home_deleteClientButtonImg);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (policyName == null) {
                    // new policy, nothing to do
                    mainLockActivity.navigateToFragment(4);
                    return;
                }

                Dialogs.showGenericDeleteDialog(getContext(),
                        policyName,
                        new Dialogs.AbstarctDialogDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getDismissResult() == null) {
                                    // do nothing, this a cancel
                                    return;
                                }

                                // Removing and then calling apply persists the deletion before
                                // leaving the screen.
                                mPrefUtils.removeAppPolicy(policyName);
                                mPrefUtils.apply();

                                mainLockActivity.navigateToFragment(4);
                            }
                        });

            }
        });

        TextView conditionInfoTextView = (TextView) rootView.findViewById(R.id.policyUiConditionInfo);
        // The number of entries in this policy's app-lock preferences is passed to the model,
        // which may return null to hide the info line.
        SharedPreferences prefs = mPrefUtils.getAppsLockForPolicy(policyName);
        final String infoText = this.customPolicyModel.getInfoMessageText(prefs.getAll().size());
        if (infoText == null) {
            conditionInfoTextView.setVisibility(View.GONE);
        } else {
            conditionInfoTextView.setText(infoText);
        }

        TextView specializedPolicyUxTitleTextView = (TextView) rootView.findViewById(R.id.specializedPolicyUxTitle);
        specializedPolicyUxTitleTextView.setText(this.customPolicyModel.getModelTitle(getContext()));

        // The placeholder is emptied first so the model's view is its only child.
        placeholder.removeAllViews();
        placeholder.addView(customPolicyUiContent);

        // Without this call the fragment would not get onCreateOptionsMenu, and none of the save,
        // cancel or convert items would exist.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.policy_menu_edit, menu);

        MenuItem saveItem = menu.findItem(R.id.policy_menu_id_save);
        saveItem.setOnMenuItemClickListener(this);

        MenuItem cancelItem = menu.findItem(R.id.policy_menu_id_cancel);
        cancelItem.setOnMenuItemClickListener(this);

        // Whether the convert item appears depends only on the model.
        if (customPolicyModel.supportsConversionToAdvanced()) {
            menu.findItem(R.id.policy_menu_id_convert_to_advanced).setVisible(true);
        } else {
            menu.findItem(R.id.policy_menu_id_convert_to_advanced).setVisible(false);
        }

        MenuItem backToAdvanceViewItem = menu.findItem(R.id.policy_menu_id_convert_to_advanced);
        backToAdvanceViewItem.setOnMenuItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Here updateViews does nothing, so resuming only refreshes what a subclass adds.
        updateViews();
    }

    /**
     * Empty hook, called on every resume.
     */
    protected void updateViews() {}

    /**
     * Replaces the activity's container with this fragment and registers it as current with index
     * -1; commitAllowingStateLoss lets the swap go ahead even after state has been saved.
     */
    public void show(MainLockActivity mainLockActivity) {
        mainLockActivity
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, this)
                .commitAllowingStateLoss();

        mainLockActivity.setCurrentFragment(this, -1);
    }

    public void hide() {
        mainLockActivity.navigateToFragment(4);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.policy_menu_id_cancel:
                hide();
                break;
            case R.id.policy_menu_id_convert_to_advanced:

                // Asks for confirmation before switching to the advanced editor. A null dismiss
                // result means the user backed out and nothing changes.
                Dialogs.openGenericDialogDialog(getContext(),
                        R.string.warning,
                        R.string.switch_to_advanced_view_desc,
                        android.R.drawable.ic_dialog_alert,
                        new Dialogs.AbstarctDialogDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getDismissResult() == null) {
                                    // user cancelled. do nothing.
                                    return;
                                }
                                // try saving changes before exiting.
                                appPolicy.removeKey("wux");
                                // The "wux" key has already been removed from the policy loaded in
                                // onCreate at this point. If saving fails, the dialog closes and
                                // the screen stays where it is.
                                if (!validateAndSave()) {
                                    return;
                                }

                                // The advanced editor receives the policy under the "name" key.
                                Bundle args = new Bundle();
                                args.putString("name", policyName);

                                mainLockActivity.navigateToFragment(13,
                                        args);
                            }
                        });

                break;
            case R.id.policy_menu_id_save:
                // Returns before hide(), so the user stays on this screen when the model has no
                // policy to save.
                if (!validateAndSave()) {
                    // an issue with input. stop here.
                    return false;
                }
                hide();
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled when nothing could be saved; true means
        // navigation already happened.
        if (!validateAndSave()) {
            return false;
        }

        mainLockActivity.navigateToFragment(4);

        return true;
    }

    /**
     * Returns false only when the model's getAppPolicy returns null. Otherwise it stores the
     * policy string under policyName and adds or removes the screen entry in the per-policy
     * app-lock preferences according to isAssignToScreen. It then persists both and tells
     * AppLockService that policies changed.
     */
    private boolean validateAndSave() {

        final AppPolicy appPolicy = customPolicyModel.getAppPolicy();
        if (appPolicy != null) {
            mPrefUtils.saveAppPolicy(policyName, appPolicy.toString());

            SharedPreferences prefs = mPrefUtils.getAppsLockForPolicy(policyName);

            SharedPreferences.Editor edit = prefs.edit();

            if (customPolicyModel.isAssignToScreen()) {
                // this is a dummy application name.
                edit.putBoolean(".g0(Screen)", true);
            } else {
                edit.remove(".g0(Screen)");
            }

            // commit writes the app-lock edit synchronously, so the entry is stored before the
            // service is notified.
            edit.commit();

            mPrefUtils.apply();

            // update the app lock service;
            AppLockService.notifyApplicationPolicyChanged(getContext());
            return true;
        }

        return false;
    }
}
