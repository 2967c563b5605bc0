package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;
import com.evdevel.apctools.locker.util.AppInfo;

import org.json.JSONException;

/**
 * An app of a remote client, as the client reported it (AppInfo).
 */
public class RemoteApplicationItemInfo extends ApplicationItemInfo {

    private final String mPackageName;
    private final AppInfo mAppInfo;

    public RemoteApplicationItemInfo(String packageName, AppInfo appInfo) {
        mPackageName = packageName;
        mAppInfo = appInfo;
    }

    @Override
    String loadLabel(PackageManager pm) {
        try {
            return mAppInfo == null ? null : mAppInfo.getLabel();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The icon of the app if it is installed here too; else null, and the list element has it
     * loaded through the PlayStoreImageLoader.
     */
    @Override
    Drawable loadIcon(PackageManager pm, Context context, ImageView iconView, PlayStoreImageLoader playStoreIconLoader) {
        try {
            Drawable icon = pm.getApplicationIcon(mPackageName);
            AppAdapter.setBackgroundCompat(iconView, icon);
            return icon;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    String getPackageName() {
        return mPackageName;
    }
}
