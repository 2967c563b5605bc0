/*
 * Backs a checkbox list of launchable apps and records which ones the user ticks. The constructor
 * starts an AsyncTask that builds AppListElement items off the UI thread and hands them over
 * through mLoadedItems; onPostExecute then appends them to mItems on the UI thread and notifies
 * both the list and any registered listener. getView binds each row to one element and keeps
 * mSelectedApps in step with its checkbox. Callers read the result through getSelectedApps.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppCheckboxAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<AppListElement> mItems;
	private Context mContext;
	private PackageManager mPm;
	/**
	 * Each selected element maps to itself, so the key set alone is the selection; both the row
	 * click handlers and the Chrome dialog callback write to this one map.
	 */
	private final HashMap<AppListElement, AppListElement> mSelectedApps = new HashMap<AppListElement, AppListElement>();
	private AppAdapterOnEventListener mListener;
	/**
	 * Set only when a listener is registered at the moment loading finishes, so isLoadComplete
	 * stays false if setOnEventListener is called later.
	 */
	private boolean mLoadComplete;
	/**
	 * Written on the background thread and read, then cleared, in onPostExecute; null means no new
	 * batch is waiting.
	 */
	private ArrayList<AppListElement> mLoadedItems;
	private final PrefUtils prefUtils;

	public AppCheckboxAdapter(Context context, PrefUtils prefUtils) {
		mContext = context;
		this.prefUtils = prefUtils;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPm = mContext.getPackageManager();
		mItems = new ArrayList<AppListElement>();
		// The item list is filled in the background and published when loading completes.
		runLoader();
	}

	/**
	 * Returns the live map, not a copy, so later checkbox clicks show up in the caller's
	 * reference.
	 */
	public HashMap<AppListElement, AppListElement> getSelectedApps() {
		return mSelectedApps;
	}
	
	private void loadAppsIntoList(Context context) throws PackageManager.NameNotFoundException {
		String label;
		ArrayList<AppListElement> items = new ArrayList<AppListElement>();
		List<ApplicationInfo> list = Utils.getSystemAppsWithMain(context);
		for (ApplicationInfo appInfo : list) {
			label = appInfo.loadLabel(mPm).toString();
			// Google apps go to the top of the list
			if (appInfo.packageName.startsWith("com.google")) {
				// Inserting at index 0 reverses the relative order of Google packages: input [a,
				// com.google.x, com.google.y] yields [com.google.y, com.google.x, a].
				items.add(0, new AppListElement(label, appInfo, 0, context));
			} else {
				items.add(new AppListElement(label, appInfo, 0, context));
			}
		}
		// Handed to onPostExecute, which adds every item and notifies once on the UI thread.
		mLoadedItems = items;
	}
	

	/**
	 * onPostExecute appends rather than replaces, so each call adds another full set of items to
	 * mItems.
	 */
	public void runLoader() {

		// Runs the loading in the background
		LoaderClass loader = new LoaderClass(mContext);
		loader.execute();
	}

	public void onDestroy(){

	}

	private class LoaderClass extends AsyncTask<Void, Void, Void> {
		Context context;

		LoaderClass(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadAppsIntoList(context);
			} catch (PackageManager.NameNotFoundException e) {
				// On failure mLoadedItems keeps its previous value (null on the first load), so
				// onPostExecute skips the list update but still signals completion.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (mLoadedItems != null) {
				mItems.addAll(mLoadedItems);
				mLoadedItems = null;
				notifyDataSetChanged();
			}
			if (mListener != null) {
				mLoadComplete = true;
				mListener.onLoadComplete();
			}
		}

	}

	public boolean isLoadComplete() {
		return mLoadComplete;
	}

	public void setOnEventListener(AppAdapterOnEventListener onEventListener) {
		mListener = onEventListener;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int i) {
		return mItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		// All items are of the same View type
		return 0; 
	}

	public List<AppListElement> getAllItems() {
		return mItems;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createAppViewFromResource(position, convertView, parent);
	}


	private View createAppViewFromResource(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		final AppListElement appElement = mItems.get(position);
		
		View retval = convertView;

		// Recycled rows already carry a ViewHolder tag, and only new inflations create one.
		if(retval == null) {
			retval = mInflater.inflate(R.layout.applist_checkbox_item_app, parent, false);
			holder = new ViewHolder();

			holder.cb = (CheckBox) retval.findViewById(R.id.appPreinstallCheckBox);
			
			retval.setTag(holder);
		} else {
			holder = (ViewHolder) retval.getTag();
		}
		
		String title = appElement.getLabel(mPm);
		final TextView title_view = (TextView) retval
				.findViewById(R.id.app_list_Name);

		title_view.setText(title);

		ImageView app_list_icon_view = (ImageView) retval
				.findViewById(R.id.listIcon);
		
		try {
			app_list_icon_view.setImageDrawable(mPm.getApplicationIcon(appElement.packageName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The checked state is set explicitly on every bind because a recycled checkbox still
		// shows the state of the row it last displayed.
		if(mSelectedApps.containsKey(appElement)) holder.cb.setChecked(true);
		else holder.cb.setChecked(false);
		// The listener is replaced on every bind so a click always acts on the element now shown
		// in this row, not the one it was first inflated for.
		holder.cb.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						final CheckBox checkBox = (CheckBox)view;
						// CompoundButton toggles before the click listener runs, so isChecked
						// already holds the new state here.
						if(!checkBox.isChecked()){
							mSelectedApps.remove(appElement);
						}else if("com.android.chrome".equals(appElement.packageName)){
							// Chrome is only selected after the user confirms the warning
							Dialogs.openChromeWarningDialog(mContext, new Dialogs.AbstarctDialogDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									// A non-null dismiss result counts as confirmation; any other
									// dismissal unticks the box, which stayed ticked while the
									// dialog was open, and leaves Chrome out of the map.
									if (getDismissResult() != null) {
										mSelectedApps.put(appElement, appElement);
									} else {
										checkBox.setChecked(false);
									}
								}
							});
						}else{
							mSelectedApps.put(appElement, appElement);
						}
					}
				}
				);

		return retval;
	}

	private static class ViewHolder {
		CheckBox cb;
	}	
}
