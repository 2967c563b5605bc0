package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Vector;

/**
 * A row of the app lists: an app (local or a remote client's), a group of apps or a separator.
 * Rows sort by priority (descending), then by number of policies (descending), then by title.
 */
public class AppListElement implements Comparable<AppListElement>, Target {

    public String title;
    public final String packageName;
    public long priority;
    public Vector<String> policies = new Vector<String>();
    public PrefUtils.GroupContainer groupContainer;

    protected final Context mContext;
    private final ApplicationItemInfo appItemInfo;

    // the icon and the view it shows in; the lock guards them against the loader's callbacks
    private final Object mIconLock = new Object();
    private ImageView attachedView;
    private Drawable mIcon;
    private PlayStoreImageLoader playStoreImageLoader;
    private PlayStoreImageLoader.HtmlParseRequestContainer pendingLoadContainer;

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

    /**
     * Collects the policies of prefUtils that lock this app or group and, given a row
     * (applist_item_app or a group header), shows the name, the policy names and the lock icon:
     * the lock shows when one of them is of a type other than bonus ("b") or notification ("nt").
     */
    public void updateExtraInformation(PrefUtils prefUtils, View view) {
        this.policies.clear();
        if (packageName.length() > 0) {
            for (String policy : prefUtils.getAppPolicyNames(false)) {
                if (prefUtils.getAppsLockForPolicy(policy).getBoolean(packageName, false)) {
                    this.policies.add(policy);
                }
            }
        }
        if (view == null) return;
        TextView appLabel = (TextView) view.findViewById(R.id.app_list_Name);
        TextView appLabelP = (TextView) view.findViewById(R.id.app_list_NameWithPolicy);
        TextView appPolicy = (TextView) view.findViewById(R.id.app_list_policyNames);

        boolean enabled = false;
        StringBuilder policyText = new StringBuilder();
        for (int index = 0; index < policies.size(); index++) {
            String policyId = policies.elementAt(index);
            String policyStatus = prefUtils.getAppPolicyType(policyId, "u");
            if (!"b".equals(policyStatus) && !"nt".equals(policyStatus)) {
                enabled = true;
            }
            if (policyId.equals("_browser")) {
                policyId = mContext.getString(R.string.policy_smart_browser);
            } else if (policyId.length() == 0) {
                policyId = mContext.getString(R.string.policy_name_master_lock);
            }
            if (index != 0) policyText.append(',');
            policyText.append(policyId);
        }

        appLabel.setMaxLines(1);
        appLabelP.setMaxLines(1);
        appPolicy.setMaxLines(1);
        appLabel.setText(title);
        appLabelP.setText(title);
        appPolicy.setText(policyText);
        appLabel.setVisibility(policyText.length() > 0 ? View.GONE : View.VISIBLE);
        appLabelP.setVisibility(policyText.length() > 0 ? View.VISIBLE : View.GONE);
        appPolicy.setVisibility(policyText.length() > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.applist_item_lock_image).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the app's icon in the view: its own, or for an app not installed here the one the
     * PlayStoreImageLoader finds (the default icon until then). Other rows show none.
     */
    public void attachIconView(PackageManager pm, ImageView icon, PlayStoreImageLoader loader) {
        synchronized (mIconLock) {
            this.attachedView = icon;
            this.playStoreImageLoader = loader;
        }
        icon.setVisibility(View.VISIBLE);
        if (mIcon == null && isApp()) {
            if (appItemInfo != null) {
                mIcon = appItemInfo.loadIcon(pm, mContext, icon, loader);
            } else {
                try {
                    mIcon = pm.getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed here
                }
            }
            if (mIcon == null && pendingLoadContainer == null) {
                pendingLoadContainer = loader.loadIcon(packageName, this);
            }
        }
        if (mIcon != null) {
            AppAdapter.setBackgroundCompat(icon, mIcon);
        } else if (pendingLoadContainer != null) {
            AppAdapter.setBackgroundCompat(icon, loader.getDefaultIcon());
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets the icon view and cancels a pending icon load.
     */
    public void deatchIconView() {
        synchronized (mIconLock) {
            this.attachedView = null;
            if (this.pendingLoadContainer != null) {
                playStoreImageLoader.cancelLoadRequest(pendingLoadContainer);
                this.pendingLoadContainer = null;
            }
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        showLoadedIcon(new BitmapDrawable(mContext.getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        showLoadedIcon(playStoreImageLoader.getDefaultIcon());
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    private void showLoadedIcon(Drawable icon) {
        synchronized (mIconLock) {
            this.mIcon = icon;
            this.pendingLoadContainer = null;
            if (attachedView != null) {
                AppAdapter.setBackgroundCompat(attachedView, icon);
            }
        }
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
