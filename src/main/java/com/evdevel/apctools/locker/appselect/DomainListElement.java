/*
 * Models one row of a selectable list (an app, a website, a group, a named placeholder or the "new
 * websites" entry) and renders it into a row view. updateExtraInformation first rebuilds the
 * policies vector from per-policy lock preferences, then writes the label, the comma-joined policy
 * names, the lock image and today's usage time into the view. attachIconView records the ImageView
 * that shows the icon, and the Picasso Target callbacks later cache the loaded bitmap and draw it
 * only while a view is still attached, with iconLock guarding that view against deatchIconView.
 * Elements sort by priority, then by policy count, then by title, and compare equal by package
 * name for apps and by title otherwise.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.DomainCollectorPrefUtils;
import com.evdevel.apctools.locker.util.StatsCollector;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class DomainListElement
        implements Comparable<DomainListElement>, Target  {

    /**
     * These values sit near Long.MAX_VALUE, so in the descending sort of compareTo blacklisted
     * entries come before whitelisted ones and both come far ahead of normal apps; isSystemGroup
     * compares group ids against the first two.
     */
    public static final long PRIORITY_BLACKLISTED = Long.MAX_VALUE - 10000;
    public static final long PRIORITY_WHITELISTED = Long.MAX_VALUE - 20000;
    public static final long PRIORITY_NORMAL_APPS = 10000;

    public String title;
    /**
     * True only when the website constructor receives an empty website; such an element counts as
     * an app in isApp and gets the blue question icon.
     */
    public final boolean allNewApps;
    private final ApplicationItemInfo appItemInfo;
    public long priority;
    public Vector<String> policies = new Vector<String>();
    public boolean hasChildren;
    public String mBelongsToGroup;
    public DomainCollectorPrefUtils.GroupContainer groupContainer;

    // the state of the last view we used for this element
    private ImageView attachedView;
    /**
     * Cached across attachments: once set by attachIconView or a bitmap callback, later
     * attachIconView calls reuse it.
     */
    private Drawable mIcon;
    private PlayStoreImageLoader playStoreImageLoader;
    private PlayStoreImageLoader.HtmlParseRequestContainer pendingLoadContainer;
    /**
     * Guards attachedView and pendingLoadContainer between deatchIconView and the bitmap
     * callbacks.
     */
    private final Object iconLock = new Object();

    public final String packageName;

    protected final Context mContext;
    public String version;

    /**
     * Reused by every updateExtraInformation call and reset before each usage query.
     */
    StatsCollector.UsageStatsResultCacheContainer usageStatsResultCacheContainer = new StatsCollector.UsageStatsResultCacheContainer();

    /**
     * Priority is the group id plus one, so a group with id 0 gets priority 1; the group key fills
     * packageName, but isCustomGroup makes isApp false, so equality and hashing go by title.
     */
    public DomainListElement(DomainCollectorPrefUtils.GroupContainer groupContainer, Context context) {
        this.title = groupContainer.name;
        this.appItemInfo = null;
        this.packageName = groupContainer.key;
        this.allNewApps = false;
        this.priority = groupContainer.id + 1;

        this.groupContainer = groupContainer;

        this.mContext = context;
    }

    /**
     * The empty package name makes isApp false, so this element is compared and hashed by title.
     */
    public DomainListElement(String name, long priority, Context context) {
        this.title = name;
        this.appItemInfo = null;
        this.packageName = "";
        this.allNewApps = false;
        this.priority = priority;
        this.mContext = context;
    }

    public DomainListElement(String name, ApplicationItemInfo appItemInfo, long priority, Context context) {
        this.title = name;
        this.appItemInfo = appItemInfo;
        this.packageName = appItemInfo.getPackageName();
        this.priority = priority;

        this.mContext = context;

        // A null name falls back to the package name, so app rows always have some title.
        if (this.title == null) this.title = this.packageName;
        this.allNewApps = false;
    }

    public DomainListElement(String title, PackageItemInfo appItemInfo, long priority, Context context) {
        this(title, new LocalApplicationItemInfo(appItemInfo), priority, context);
    }

    public DomainListElement(String name, String website, long priority, Context context) {
        this.title = name;
        this.appItemInfo = null;
        this.mContext = context;
        this.packageName = website;
        this.priority = priority;
        // An empty website marks the "new websites" entry, whose title is replaced by a string
        // resource.
        this.allNewApps = "".equals(website);

        if (allNewApps) {
            this.title = mContext.getString(R.string.new_website_tit);
        }
    }

    /**
     * Attach a view to this list element.
     */
    public void attachIconView(ImageView icon, PlayStoreImageLoader pkimgLoader) {
        this.attachedView = icon;
        this.playStoreImageLoader = pkimgLoader;

        // When no icon is cached yet, non-app entries and ordinary apps get none, so the row icon
        // is hidden; only the new-websites entry gets the question drawable.
        if (mIcon == null) {
            if (!isApp()) mIcon = null;
            else mIcon =
                    allNewApps ? ResourcesCompat.getDrawable(mContext.getResources(),
                                                                       R.drawable.blue_question, null)
                    : null;
        }

        if (mIcon != null) {
            icon.setVisibility(View.VISIBLE);
            AppAdapter.setBackgroundCompat(icon, mIcon);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Retrieve the set of policies which apply to this element and update the given row view.
     */
    public void updateExtraInformation(DomainCollectorPrefUtils prefUtils, View view) {
        // Cleared first so that repeated calls do not accumulate duplicate policy names.
        this.policies.clear();
        // collect the policies that lock this element
        if (isApp()) {
            for (String policy : prefUtils.getAppPolicyNames(false)) {
                SharedPreferences appLockMap = prefUtils.getAppsLockForPolicy(policy);
                // A missing map or a missing key counts as unlocked; only an explicit true adds
                // the policy.
                if (appLockMap != null && appLockMap.getBoolean(this.packageName, false)) {
                    this.policies.add(policy);
                }
            }
        }

        // With no view only the policies vector is refreshed, which is enough for sorting by
        // policy count.
        if (view == null) return;
        TextView appLabel = (TextView) view.findViewById(R.id.app_list_Name);
        TextView appLabelP = (TextView) view.findViewById(R.id.app_list_NameWithPolicy);
        TextView appPolicy = (TextView) view.findViewById(R.id.app_list_policyNames);
        ImageView lockImage = (ImageView) view.findViewById(R.id.applist_item_lock_image);
        // findViewById returns null when the layout lacks this view; the whole usage-time block is
        // skipped then.
        TextView appTime = (TextView) view.findViewById(R.id.domain_list_time);

        if (appTime != null) {
            if ("".equals(packageName)) appTime.setVisibility(View.GONE);
            else appTime.setVisibility(isApp() ? View.VISIBLE : View.GONE);

            StatsCollector browserStatsCollector = prefUtils.getBrowserStatsCollector();
            usageStatsResultCacheContainer.reset();
            // Fills the reused container with today's per-package usage in seconds.
            browserStatsCollector.getTodayUsage(usageStatsResultCacheContainer);

            Long mTime = usageStatsResultCacheContainer.getMap().get(this.packageName);

            long hours = 0l;
            long minutes = 0l;

            // Seconds split into whole hours and leftover minutes: 3725 s gives 1 hour and 62 − 60
            // = 2 minutes, and the remaining 5 seconds are dropped. A package with no entry shows
            // 0 hours 0 minutes.
            if (mTime != null) {
                hours = TimeUnit.SECONDS.toHours(mTime);
                minutes = TimeUnit.SECONDS.toMinutes(mTime)
                        - TimeUnit.HOURS.toMinutes(hours);
            }

            String str = (mContext.getString(R.string.time_lbl) + hours + mContext.getString(R.string.hours_label) + " " + minutes + mContext.getString(R.string.minutes_label));

            appTime.setText(str);
        }

        // this is a special system group so we want to show a simple text view here.
        if (isSystemGroup()) {
            // System whitelist and blacklist groups show only the plain label, with the policy
            // line and lock hidden.
            appLabel.setVisibility(View.VISIBLE);
            appLabelP.setVisibility(View.GONE);
            appPolicy.setVisibility(View.GONE);
            lockImage.setVisibility(View.GONE);
            return;
        }

        // show the lock if necessary.
        lockImage.setVisibility(policies.size() > 0 ? View.VISIBLE : View.GONE);

        // Becomes true once any policy's type is neither "b" nor "nt"; the visibility set at the
        // end of the method replaces the one set just above from the policy count.
        boolean enabled = false;

        ///////////////////////////////////////////////////////////////
        // create the policy text
        StringBuffer policyText = new StringBuffer();
        if (policies.size() > 0) {
            for (int index = 0; index < policies.size(); index++) {
                String policyId = policies.elementAt(index);
                // An unset policy type defaults to "u", which counts as enabled.
                String policyStatus = prefUtils.getAppPolicyType(policyId, "u");

                if ((!"b".equals(policyStatus)) && (!"nt".equals(policyStatus)))
                    enabled = true;

                // The internal "_browser" policy is shown under its localized name.
                if (policyId.equals("_browser")) {
                    policyId = mContext.getString(R.string.policy_smart_browser);
                }

                // Comma-separated without spaces: policies ["work", "home"] give "work,home".
                if (index != 0) policyText.append(',');
                policyText.append(policyId);
            }
        }

        appLabel.setMaxLines(1);
        appLabelP.setMaxLines(1);
        appPolicy.setMaxLines(1);

        // With policy text the title moves to the second label above the policy line; otherwise
        // only the single label is shown.
        if (policyText.length() > 0) {
            appLabelP.setText(title);
            appPolicy.setText(policyText);

            appLabel.setVisibility(View.GONE);
            appLabelP.setVisibility(View.VISIBLE);
            appPolicy.setVisibility(View.VISIBLE);
        } else {
            appLabel.setText(title);

            appLabel.setVisibility(View.VISIBLE);
            appLabelP.setVisibility(View.GONE);
            appPolicy.setVisibility(View.GONE);
        }

        // enable the image if enabled for one locked policy
        view.findViewById(R.id.applist_item_lock_image).
                setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Indicate that our given view should no longer be used and thus we will no longer be notified
     * of any changes to this list entry.
     */
    public void deatchIconView() {
        // Clearing the view under the lock makes any later bitmap callback cache the icon without
        // drawing into a view now used by another row.
        synchronized (iconLock) {
            this.attachedView = null;
            if (this.pendingLoadContainer != null)
                playStoreImageLoader.cancelLoadRequest(pendingLoadContainer);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // getters
    public String getLabel() {
        // A null or empty title is replaced once by the no-name label plus the package in
        // parentheses, and the replacement is kept.
        if (title == null || title.length() == 0) title = mContext.getString(R.string.no_name_lbl) + "(" + packageName + ")";
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion(PackageManager pm) {
        try {
            // The version is looked up once and cached; an unknown package yields "*", which is
            // cached too.
            if (version == null) {
                PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
                version = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "*";
        }
        return version;
    }

    public boolean isMasterLocked() {
        // Master-locked means the only policy is the one with the empty name.
        return policies.size() == 1 && policies.indexOf("") != -1;
    }

    /**
     * Return true, if the underlying item represents an App.
     */
    public boolean isApp() {
        // True for a non-empty package name or website outside custom groups, and for the
        // new-websites entry.
        return (this.packageName != null && this.packageName.length() > 0 && !isCustomGroup()) || allNewApps;
    }

    public boolean isCustomGroup() {
        return groupContainer != null;
    }

    public boolean isSystemGroup() {
        // Compares the group id, not the element's priority, which is the id plus one.
        return groupContainer != null
                && (groupContainer.id == PRIORITY_WHITELISTED
                || groupContainer.id == PRIORITY_BLACKLISTED);
    }

    public boolean belongsToGroup() {
        return mBelongsToGroup != null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // comparison
    public final boolean equals(Object object) {
        if (object == null) return false;
        if (!(object instanceof DomainListElement)) return false;

        DomainListElement other = (DomainListElement) object;
        // Apps match by package name and other rows by title; hashCode uses the same split with
        // distinct prefixes so it agrees with equals.
        if (this.isApp() != other.isApp()) return false;

        if (!this.isApp()) {
            return this.title != null && this.title.equals(other.title);
        }

        return (this.packageName != null && this.packageName.equals(other.packageName));
    }

    public int hashCode() {
        if (this.isApp()) {
            return ("bypkgname" + this.packageName).hashCode();
        } else {
            return ("bytitle" + this.title).hashCode();
        }
    }

    /**
     * Compare- first order criterium is the priority (descending), second order is the number of
     * policies (descending), third order is the title
     */
    public int compareTo(DomainListElement other) {
        // Long.compare with the arguments swapped gives descending order without the overflow a
        // subtraction of these large values would cause.
        if (this.priority != other.priority)
            return Long.compare(other.priority, this.priority);

        if (this.policies.size() != other.policies.size()) {
            // More policies sort first; the subtraction cannot overflow because both sizes are
            // non-negative.
            return other.policies.size() - this.policies.size();
        }

        return (this.title != null
                && other.title != null) ? this.title.compareTo(other.title) : 0;
    }

    @Override
    public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom onFrom) {
        // The bitmap is cached before the lock check, so even with no view attached the next
        // attachIconView shows it.
        this.mIcon = new BitmapDrawable(mContext.getResources(), b);

        synchronized (iconLock) {
            ImageView view = this.attachedView;
            if (view == null) return;

            this.pendingLoadContainer = null;
            AppAdapter.setBackgroundCompat(view, this.mIcon);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Log.d("", "failed to load icon for" + this.packageName);
        // Relies on attachIconView having set playStoreImageLoader before the load failed.
        this.mIcon = playStoreImageLoader.getDefaultIcon();

        synchronized (iconLock) {
            ImageView view = this.attachedView;
            if (view == null) return;

            this.pendingLoadContainer = null;
            AppAdapter.setBackgroundCompat(view, this.mIcon);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {}
}
