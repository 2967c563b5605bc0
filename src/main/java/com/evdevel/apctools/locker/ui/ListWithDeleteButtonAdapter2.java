package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evdevel.apctools.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of strings with a delete button.
 */
public class ListWithDeleteButtonAdapter2 extends ArrayAdapter<String> implements ListAdapter {

    /**
     * Held by reference. getCount and getItem read it, not ArrayAdapter's storage.
     */
    protected List<String> list = new ArrayList<String>();
    private Context context;
    private final View.OnClickListener selectionListener;
    private final DeleteButtonListener deleteButtonClickListener;
    private boolean enableDeleteButton;

    /**
     * Instantiates a new ListWithDeleteButton adapter
     *
     * @param list                      The list.
     * @param context                   The context.
     * @param selectionListener         The on click selection listener.
     * @param deleteButtonClickListener The delete button listener.
     * @param enableDeleteButton        Enable the delete button or not.
     */
    public ListWithDeleteButtonAdapter2(List<String> list, Context context,
                                        View.OnClickListener selectionListener,
                                        DeleteButtonListener deleteButtonClickListener,
                                        boolean enableDeleteButton
    ) {
        super(context, android.R.layout.select_dialog_singlechoice);
        this.list = list;
        this.context = context;
        this.selectionListener = selectionListener;
        this.deleteButtonClickListener = deleteButtonClickListener;
        this.enableDeleteButton = enableDeleteButton;
    }

    /**
     * Shows the delete button.
     */
    public ListWithDeleteButtonAdapter2(ArrayList<String> list, Context context,
                                        View.OnClickListener selectionListener,
                                        DeleteButtonListener deleteButtonClickListener) {
        this(list, context, selectionListener, deleteButtonClickListener, true
        );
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
     * Removes from both lists, and each drops only the first equal entry. By default super.remove
     * also notifies observers of the change.
     */
    @Override
    public void remove(String object) {
        list.remove(object);
        super.remove(object);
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
        // Every row has id 0, so ids do not identify items.
        return 0;
    }

    /**
     * Gets view.
     *
     * @param position    Selected position.
     * @param convertView The view.
     * @param parent      The parent view group.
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
        tv.setText(list.get(position));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionListener.onClick(v);
            }
        });
        ImageButton button = (ImageButton) view.findViewById(R.id.delete_btn);
        button.setAdjustViewBounds(true);
        // The button is capped at 1.4 times the text size. For example, 30 px text gives 42 px.
        double ms = tv.getTextSize() * 1.4;
        button.setMaxWidth((int) ms);
        button.setMaxHeight((int) ms);
        button.setContentDescription(list.get(position));
        if (this.enableDeleteButton) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a reused row reports its current item and
        // position.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButtonClickListener.onClick(list.get(position), position);
            }
        });
        return view;
    }

    /**
     * Receives the row's string and its position at the time it was last bound.
     */
    public interface DeleteButtonListener {
        public void onClick(String viewTag, int listPosition);
    }


}
