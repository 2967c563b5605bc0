package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.Vector;

/**
 * A row of the app lists: an app (local or a remote client's), a group of apps or a separator.
 * Rows sort by priority (descending), then by number of policies (descending), then by title.
 */
public class AppListElement implements Comparable<AppListElement> {

    public String title;
    public final String packageName;
    public long priority;
    public Vector<String> policies = new Vector<String>();
    public PrefUtils.GroupContainer groupContainer;

    protected final Context mContext;
    private final ApplicationItemInfo appItemInfo;

    /**
     * A row that is no app: a separator or a header.
     */
    public AppListElement(String title, long priority, Context context) {
        this.title = title;
        this.packageName = "";
        this.priority = priority;
        this.appItemInfo = null;
        this.mContext = context;
    }

    public AppListElement(String title, PackageItemInfo itemInfo, long priority, Context context) {
        this(title, new LocalApplicationItemInfo(itemInfo), priority, context);
    }

    /**
     * A null title falls back to the package name.
     */
    public AppListElement(String title, ApplicationItemInfo itemInfo, long priority, Context context) {
        this.title = title == null ? itemInfo.getPackageName() : title;
        this.packageName = itemInfo.getPackageName();
        this.priority = priority;
        this.appItemInfo = itemInfo;
        this.mContext = context;
    }

    /**
     * An app known by its package name alone.
     */
    public AppListElement(String title, String packageName, long priority, Context context) {
        this.title = title;
        this.packageName = packageName;
        this.priority = priority;
        this.appItemInfo = null;
        this.mContext = context;
    }

    /**
     * A group of apps: its key (".g<id>(<name>)") stands as the package name, its id + 1 as the
     * priority, so its members (priority id) sort right after it.
     */
    public AppListElement(PrefUtils.GroupContainer groupContainer, Context context) {
        this.title = groupContainer.name;
        this.packageName = groupContainer.key;
        this.priority = groupContainer.id + 1;
        this.groupContainer = groupContainer;
        this.appItemInfo = null;
        this.mContext = context;
    }

    /**
     * The title, reloaded from the app when it was cleared.
     */
    public String getLabel(PackageManager pm) {
        if ((title == null || title.length() == 0) && appItemInfo != null) {
            title = appItemInfo.loadLabel(pm);
        }
        if (title == null || title.length() == 0) {
            title = mContext.getString(R.string.no_name_lbl) + "(" + packageName + ")";
        }
        return title;
    }

    // SKELETON(issue 6): collect the policies of prefUtils that lock packageName into policies and, given a row
    // (applist_item_app), show the name, the policy names and the lock icon, as DomainListElement does.
    public void updateExtraInformation(PrefUtils prefUtils, View view) {
    }

    // SKELETON(issue 6): show the app's icon in the view: its own for a local app, else through the PlayStoreImageLoader.
    public void attachIconView(PackageManager pm, ImageView icon, PlayStoreImageLoader loader) {
    }

    // SKELETON(issue 6): forget the icon view and cancel a pending icon load.
    public void deatchIconView() {
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * True for a package, false for a group or a separator.
     */
    public boolean isApp() {
        return packageName != null && packageName.length() > 0 && groupContainer == null;
    }

    /**
     * Apps are equal by package name, other rows by title.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AppListElement)) return false;
        AppListElement other = (AppListElement) object;
        if (isApp() != other.isApp()) return false;
        if (!isApp()) {
            return title != null && title.equals(other.title);
        }
        return packageName.equals(other.packageName);
    }

    @Override
    public int hashCode() {
        return isApp() ? ("bypkgname" + packageName).hashCode() : ("bytitle" + title).hashCode();
    }

    @Override
    public int compareTo(AppListElement other) {
        if (priority != other.priority) {
            return Long.compare(other.priority, priority);
        }
        if (policies.size() != other.policies.size()) {
            return other.policies.size() - policies.size();
        }
        return (title != null && other.title != null) ? title.compareTo(other.title) : 0;
    }
}
