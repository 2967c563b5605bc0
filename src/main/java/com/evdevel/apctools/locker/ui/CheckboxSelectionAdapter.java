/*
 * Backs a list of text labels that each carry a checkbox, and tracks which labels are selected as
 * rows are recycled. Long-pressing a label turns on selection mode, which shows the checkboxes and
 * runs the mode listener. Outside that mode the boxes are hidden but the selection is kept. Items
 * in notSelectable are always drawn unchecked and disabled, and selectAll skips them.
 */
package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evdevel.apctools.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CheckboxSelectionAdapter extends ArrayAdapter<String> implements ListAdapter {
	private List<String> list = new ArrayList<>();
	private Context context;
	private final View.OnClickListener onClickListener;
	private List<String> notSelectable;
	/**
	 * Used as a set of selected labels. It is seeded from the constructor's selected list, so
	 * those entries stay selected even when absent from list or not selectable.
	 */
	private HashMap<String, String> mSelected = new HashMap<>();
	private boolean isSelectionMode;
	private Runnable modeChangeListener;

	public CheckboxSelectionAdapter(Context context, List<String> list, List<String>selected, List<String> notSelectable, Runnable modeChangeListener, View.OnClickListener onClickListener) {
		super(context, android.R.layout.select_dialog_singlechoice);
		this.list = list;
		this.context = context;
		this.modeChangeListener = modeChangeListener;
		this.onClickListener = onClickListener;
		this.notSelectable = notSelectable;
		for(String select: selected)
			mSelected.put(select, select);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public boolean isSelectionMode() { return isSelectionMode; }

	/**
	 * Sets the mode before running the listener, so the listener already sees the new value.
	 */
	public void setSelectionMode(boolean enabled) {
		isSelectionMode = enabled;
		modeChangeListener.run();
		notifyDataSetChanged();
	}


	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public String getItem(int pos) {
		return list.get(pos);
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused, so each field below is reset for the current position.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.checkbox_label_list_item, null);
		}
		TextView labelLabel = (TextView) view.findViewById(R.id.labelListItem);
		labelLabel.setHorizontallyScrolling(false);
		String text = list.get(position);
		labelLabel.setTag(text);
		labelLabel.setText(text);
		labelLabel.setOnClickListener(this.onClickListener);
		labelLabel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setSelectionMode(true);
				notifyDataSetChanged();
				return true;
			}
		});

		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkboxListItem);
		// Detaching the old listener first stops setChecked on a recycled row from writing into
		// mSelected under the previous row's tag.
		checkbox.setOnCheckedChangeListener(null);
		if(notSelectable.indexOf(text) != -1) {
		    checkbox.setChecked(false);
		    checkbox.setEnabled(false);
        } else {
            checkbox.setEnabled(true);
            checkbox.setChecked(mSelected.containsKey(text));
        }
		if(this.isSelectionMode){
			checkbox.setVisibility(View.VISIBLE);
		} else {
			checkbox.setVisibility(View.GONE);
		}
		// The tag carries the label, so the listener below updates the right entry.
		checkbox.setTag(text);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					mSelected.put(buttonView.getTag().toString(),buttonView.getTag().toString());
				else
					mSelected.remove(buttonView.getTag().toString());
			}
		});
		return view;
	}
	public void selectAll() {
		for(String item : list){
		    if(notSelectable.contains(item))
		        continue;
			mSelected.put(item, item);
		}
		notifyDataSetChanged();
	}
	/**
	 * Returns the map's live key view, so later checks and unchecks show through it.
	 */
	public Collection<String> getSlectedItems() {
		return mSelected.keySet();
	}
	public void deSelectAll() {
		mSelected.clear();
		notifyDataSetChanged();
	}


}
