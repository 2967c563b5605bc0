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

    // SKELETON(issue 6): the icon of the app if installed here, else one loaded through the PlayStoreImageLoader.
    @Override
    Drawable loadIcon(PackageManager pm, Context context, ImageView iconView, PlayStoreImageLoader playStoreIconLoader) {
        return null;
    }

    @Override
    String getPackageName() {
        return mPackageName;
    }
}
