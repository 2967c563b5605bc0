package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * A list of choices of which one is selected. Each row of mList is {title string, description
 * string (0 for none), mode value}; mSelection is the index of the selected row.
 */
public abstract class AbstractModeListAdapterBase extends BaseAdapter {

    protected final Context mContext;
    protected PrefUtils mPrefUtils;
    protected int[][] mList;
    protected int mSelection;

    public AbstractModeListAdapterBase(Context context, PrefUtils prefUtils) {
        mContext = context;
        mPrefUtils = prefUtils;
        mList = createChoices();
        updateSelection();
    }

    public abstract int[][] createChoices();

    /**
     * Sets mSelection from what is stored; by default the first row.
     */
    protected void updateSelection() {
        mSelection = 0;
    }

    public int getSelectionIndex() {
        return mSelection;
    }

    public int getSelectedMode() {
        return mList[mSelection][2];
    }

    protected CharSequence getTitle(int position) {
        return mContext.getString(mList[position][0]);
    }

    protected CharSequence getDescription(int position) {
        return mList[position][1] == 0 ? null : mContext.getString(mList[position][1]);
    }

    @Override
    public int getCount() {
        return mList.length;
    }

    @Override
    public Object getItem(int position) {
        return mList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.mode_list_item, parent, false);
        RadioButton title = (RadioButton) v.findViewById(R.id.modeListItemTitle);
        title.setText(getTitle(position));
        title.setChecked(position == mSelection);
        TextView description = (TextView) v.findViewById(R.id.modeListItemDescription);
        CharSequence text = getDescription(position);
        description.setText(text);
        description.setVisibility(text == null ? View.GONE : View.VISIBLE);

        // Subclasses may set their own listener; this one selects the row that was touched.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position != mSelection) {
                    mSelection = position;
                    notifyDataSetChanged();
                }
            }
        });
        return v;
    }
}
