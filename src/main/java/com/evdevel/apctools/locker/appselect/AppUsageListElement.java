/*
 * Holds one app's foreground time, last-used time and statistics start for the current period, and
 * renders them into a list row's secondary line. Values start at -1 for no data. The adapter
 * resets them to 0 before each period, and formatted time strings are cached until the matching
 * setter clears them. compareTo orders elements by foreground time, highest first.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppUsageListElement extends AppListElement {
    private long totalTimeInForeground = -1;
    private long lastUsed = -1;
    private long statisticsSince = -1;
    private String lastUsedStr;
    private String statSinceStr;
    /**
     * Static, so it is built from the resources of the first element to render and then shared by
     * every element.
     */
    private static String mDefaultUsageTimeLabel;

    public AppUsageListElement(String title, int type) {
        super(title, type, null);
    }

    public AppUsageListElement(String title, PackageItemInfo pi, int type,
                             Context context) {
        super(title, pi, type, context);
    }

    public AppUsageListElement(String title, ApplicationItemInfo pi, int type,
                             Context context) {
        super(title, pi, type, context);
    }

    public void setUsageStats(long timeInForeground) {
        totalTimeInForeground = timeInForeground;
    }


    @Override
    public void updateExtraInformation(PrefUtils prefUtils, View parentView) {
        if (parentView != null) {
            View lockImage = parentView.findViewById(R.id.applist_item_lock_image);
            ((ImageView) lockImage).setVisibility(policies.size() > 0 ? View.VISIBLE : View.GONE);
            StringBuffer appListSubline = new StringBuffer();
            appListSubline.append(mContext.getString(R.string.usage_label));
            if (mDefaultUsageTimeLabel == null) {
                mDefaultUsageTimeLabel = "0" + mContext.getResources().getString(R.string.hours_label)
                        + " 0" + mContext.getResources().getString(R.string.minutes_label);
            }
            if (totalTimeInForeground < 0) {
                appListSubline.append(mDefaultUsageTimeLabel);
            } else {

                long hours = TimeUnit.MILLISECONDS.toHours(totalTimeInForeground);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(totalTimeInForeground) -
                        TimeUnit.HOURS.toMinutes(hours);
                appListSubline.append(hours + mContext.getResources().getString(R.string.hours_label)
                        + " " + minutes + mContext.getResources().getString(R.string.minutes_label));
            }

            // Only a positive value is shown, so both the -1 start and the adapter's 0 reset leave
            // the last-used part out.
            if (lastUsed > 0) {
                appListSubline.append(mContext.getString(R.string.last_used_at_lbl) + getLastUsed());
            }

            TextView titleView = (TextView) parentView
                    .findViewById(R.id.app_list_Name);
            TextView titleWithpolicyView = (TextView) parentView
                    .findViewById(R.id.app_list_NameWithPolicy);
            TextView policyView = (TextView) parentView
                    .findViewById(R.id.app_list_policyNames);
            titleView.setMaxLines(1);
            titleWithpolicyView.setMaxLines(1);
            policyView.setMaxLines(1);
            if (appListSubline.length() > 0) {
                titleWithpolicyView.setText(title);
                policyView.setText(appListSubline);
                policyView.setContentDescription(title);

                titleView.setVisibility(View.GONE);
                titleWithpolicyView.setVisibility(View.VISIBLE);
                policyView.setVisibility(View.VISIBLE);
            }

            parentView.findViewById(R.id.applist_item_lock_image).setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the cached string makes the next getLastUsed format the new value.
     */
    public void setLastUsed(long lastUsed) {
        lastUsedStr = null;
        this.lastUsed = lastUsed;
    }

    /**
     * Formats only the time of day, as 24-hour HH:mm in the device's default time zone.
     */
    public String getLastUsed() {
        if (lastUsedStr != null) {
            return lastUsedStr;
        }
        Date date = new Date(lastUsed);
        lastUsedStr = new SimpleDateFormat("HH:mm").format(date);
        return lastUsedStr;
    }

    public void setStatisticsSince(long some) {
        statisticsSince = some;
    }

    /**
     * Formatted once as a date in the default locale's style, then reused.
     */
    public String getStatisticsSince() {
        if (statSinceStr != null) {
            return statSinceStr;
        }
        Date date = new Date(statisticsSince);
        statSinceStr = DateFormat.getDateInstance().format(date);
        return statSinceStr;
    }


    /**
     * The arguments are swapped to order highest first, so 7200000 ms sorts before 60000 ms.
     * Comparing with an element of another AppListElement subclass throws ClassCastException.
     */
    @Override
    public int compareTo(AppListElement elem) {
        return Long.compare(((AppUsageListElement) elem).totalTimeInForeground, totalTimeInForeground);
    }

}
