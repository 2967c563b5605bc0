/*
 * Extends the app list row with usage data for a message log screen: foreground time, last-used
 * clock time, a selected flag and whether the app has a send action. updateExtraInformation
 * renders these into an existing row view as an "hours minutes" usage label plus an optional
 * last-used time, and shows a recording icon for selected apps. compareTo puts selected apps
 * first, then apps with a send action, then apps with longer foreground time.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppMsgLogListElement extends AppListElement { 
	
	/**
	 * -1 means no stats have been set, and the label then shows the cached zero-hours,
	 * zero-minutes text.
	 */
	private long totalTimeInForeground = -1;
	private String lastUsedStr;
	/**
	 * Only values above zero add a last-used time to the label.
	 */
	private long lastUsed = -1;
	private long statisticsSince = -1;
	private boolean isSelected;
	/**
	 * Static, so it is built once from the string resources of the first element to render and
	 * then shared by all instances.
	 */
	private static String mDefaultUsageTimeLabel;
	private String statSinceStr;
	private boolean hasSendAction;

	public AppMsgLogListElement(String label, int viewType) {
		super(label, viewType, null);
	}
	
	public AppMsgLogListElement(String label, PackageItemInfo app_info, int viewType, Context context) {
		super(label, app_info, viewType, context);
	}
	public AppMsgLogListElement(String label, ApplicationItemInfo app_info, int viewType, Context context) {
		super(label, app_info, viewType, context);
	}

	public void setUsageStats(long totalTimeInForeground){
		this.totalTimeInForeground = totalTimeInForeground;
	}

	@Override
	public void updateExtraInformation(PrefUtils prefUtils, View mRetval){
		if(mRetval == null) return;
		ImageView lock_icon = (ImageView) mRetval
				.findViewById(R.id.applist_item_lock_image);
		lock_icon.setVisibility(policies.size() > 0 ? View.VISIBLE : View.GONE);
		StringBuffer usageLabelSB = new StringBuffer();

		usageLabelSB.append(mContext.getString(R.string.usage_label));
		if(mDefaultUsageTimeLabel == null){
			mDefaultUsageTimeLabel = "0" + mContext.getString(R.string.hours_label) + " 0" + mContext.getString(R.string.minutes_label);
		}
		if(totalTimeInForeground < 0){
			usageLabelSB.append(mDefaultUsageTimeLabel);
		}else{
			// The minutes are the remainder after whole hours: 5,400,000 ms gives 1 hour and 90
			// total minutes, 90 - 60 = 30, shown as 1 hour and 30 minutes.
			long hours = TimeUnit.MILLISECONDS.toHours(totalTimeInForeground);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(totalTimeInForeground) - TimeUnit.HOURS.toMinutes(hours);
			usageLabelSB.append(hours + mContext.getString(R.string.hours_label) + " " + minutes + mContext.getString(R.string.minutes_label));
		}
		if(lastUsed > 0)
		usageLabelSB.append( mContext.getString(R.string.last_used_at_lbl)+ getLastUsed());
		final TextView title_view = (TextView) mRetval
				.findViewById(R.id.app_list_Name);
		final TextView title_with_policy_view = (TextView) mRetval
				.findViewById(R.id.app_list_NameWithPolicy);
		final TextView title_view2 = (TextView) mRetval
				.findViewById(R.id.app_list_policyNames);
		title_view.setMaxLines(1);
		title_with_policy_view.setMaxLines(1);
		title_view2.setMaxLines(1);
		title_view.setText(title);
		title_with_policy_view.setVisibility(View.GONE);
		title_view2.setText(usageLabelSB);
		title_view.setVisibility(View.VISIBLE);
		title_view2.setVisibility(View.GONE);
		lock_icon.setVisibility(View.GONE);
		ImageView appSmallIcon = (ImageView) mRetval.findViewById(R.id.listCheckIcon);
		if(isSelected ){
			appSmallIcon.setVisibility(View.VISIBLE);
			appSmallIcon.setImageResource(R.drawable.recording_icon);
		}else{
			appSmallIcon.setVisibility(View.GONE);
		}

	}

	/**
	 * Clearing the cached string makes the next getLastUsed call format the new time.
	 */
	public void setLastUsed(long  time){
		lastUsedStr = null; //reset
		lastUsed = time;
	}
	/**
	 * Formats as a 24-hour HH:mm string in the default time zone and caches it until setLastUsed
	 * changes the time.
	 */
	public String getLastUsed(){
		if(lastUsedStr != null) return lastUsedStr;
		Date date = new Date(lastUsed);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		lastUsedStr = formatter.format(date);
		return lastUsedStr;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;		
	}
	public boolean isSelected(){
		return isSelected;
	}

	public void setStatisticsSince(long statisticsSince) {
		this.statisticsSince = statisticsSince;
		
	}

	@Override
	public int compareTo(AppListElement another) {
		// The other element must also be an AppMsgLogListElement, or the cast throws
		// ClassCastException.
		AppMsgLogListElement anotherItem = (AppMsgLogListElement )another;
		if(anotherItem.isSelected != this.isSelected){
			// Returning 1 when only the other item is selected sorts this item after it, so
			// selected items come first; the send-action check below follows the same rule.
			return anotherItem.isSelected ? 1 : -1;
		}else if(anotherItem.hasSendAction != this.hasSendAction){
			return anotherItem.hasSendAction ? 1 : -1;
		}
		// Arguments are swapped for descending order: 20 minutes for the other item and 10 for
		// this one gives a positive result, so this item sorts later.
		return Long.compare(anotherItem.totalTimeInForeground, this.totalTimeInForeground);
	}

	public void setHasSendAction(boolean hasSMS) {
		this.hasSendAction = hasSMS;
		
	}
	

}
