package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a list of entries with a delete button.
 */
public class ListWithDeleteButtonAdapter extends ArrayAdapter<String> implements ListAdapter {

    /**
     * The list is held by reference and read directly. ArrayAdapter's own storage stays empty.
     */
    private List<String> list = new ArrayList<String>();
    private Context context;
    private final View.OnClickListener selectionListener;
    private MyApplication myApplication;
    private final View.OnClickListener deleteButtonClickListener;
    private boolean enableDeleteButton;
    /**
     * Must be non-null, because getView looks up every row in it.
     */
    private final Map<String, String> device2UserHashMap;

    /**
     * Instantiates a new List with delete button adapter.
     *
     * @param list                      The list.
     * @param device2UserHashMap        Contains the previously used user id for each device
     * @param context                   The context.
     * @param myApplication             My application.
     * @param selectionListener         The on click selection listener.
     * @param deleteButtonClickListener The remove button listener.
     * @param enableDeleteButton        Whether the delete button is shown.
     */
    public ListWithDeleteButtonAdapter(List<String> list,
                                       final Map<String, String> device2UserHashMap,
                                       Context context,
                                       MyApplication myApplication,
                                       View.OnClickListener selectionListener,
                                       View.OnClickListener deleteButtonClickListener,
                                       boolean enableDeleteButton) {
        super(context, android.R.layout.select_dialog_singlechoice);
        this.list = list;
        this.context = context;
        this.selectionListener = selectionListener;
        this.myApplication = myApplication;
        this.deleteButtonClickListener = deleteButtonClickListener;
        this.enableDeleteButton = enableDeleteButton;
        this.device2UserHashMap = device2UserHashMap;
    }

    /**
     * Gets the count.
     *
     * @return The count.
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Gets item.
     *
     * @param pos Position.
     * @return The item.
     */
    @Override
    public String getItem(int pos) {
        return list.get(pos);
    }

    /**
     * Return item id.
     *
     * @param pos Position.
     * @return Item id.
     */
    @Override
    public long getItemId(int pos) {
        // All rows share id 0.
        return 0;
    }

    /**
     * Gets view.
     *
     * @param position Selected position.
     * @param convertView The view.
     * @param parent The parent view group.
     * @return The view.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row inflated without a parent ignores the layout params of its root element.
            view = inflater.inflate(R.layout.list_element_with_delete, null);
        }
        TextView tv = view.findViewById(R.id.list_item_string);
        tv.setHorizontallyScrolling(false);
        String dev = list.get(position);
        // The tag keeps the plain device name, without the user suffix added below.
        tv.setTag(dev);
        String previouslyUsedUser = this.device2UserHashMap.get(dev);
        // Device "d1" with user "u7" shows as "d1(u7)", with no space.
        tv.setText(previouslyUsedUser != null ? (dev + "(" + previouslyUsedUser + ")") : dev);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionListener.onClick(v);
            }
        });
        ImageButton button = (ImageButton) view.findViewById(R.id.delete_btn);
        button.setAdjustViewBounds(true);
        // The button is capped at 1.4 times the text size. For example, 40 px text gives at most
        // 56 px.
        double ms = tv.getTextSize() * 1.4;
        button.setMaxWidth((int) ms);
        button.setMaxHeight((int) ms);
        button.setContentDescription(list.get(position));
        if (this.enableDeleteButton) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String basePrefPrefix = "default";
                PrefUtils pref = new PrefUtils(context, basePrefPrefix);
                // The current user comes from preferences with the "default" prefix, not from the
                // row.
                String currentUserId = pref.getUserId();
                Dialogs.getUserDeleteDialog(context, myApplication, list.get(position), currentUserId);
                // Receives convertView, which is null when this call inflated the row.
                deleteButtonClickListener.onClick(convertView);
            }
        });
        return view;
    }
}
