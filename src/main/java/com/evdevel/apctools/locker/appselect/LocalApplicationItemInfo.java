/*
 * Adapts an installed package's PackageItemInfo to ApplicationItemInfo, taking its label, package
 * name and icon through the package manager.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;

public class LocalApplicationItemInfo extends ApplicationItemInfo {

    PackageItemInfo pii;
    
    public LocalApplicationItemInfo(PackageItemInfo loadingInfo) {
        super();
        pii = loadingInfo;
    }
    
    @Override
    public Drawable loadIcon(PackageManager pm, Context context, ImageView iconView,
            PlayStoreImageLoader imgLoader) {
        Drawable dr = pii.loadIcon(pm);
        // When no icon is returned the icon view is hidden; otherwise the icon is set as the
        // view's background through AppAdapter.setBackgroundCompat. Either way the same drawable,
        // possibly null, is returned.
        if (dr == null) {
            iconView.setVisibility(ImageView.GONE);
        } else {
            AppAdapter.setBackgroundCompat(iconView, dr);
        }
        return dr;
    }
    
    @Override
    public String loadLabel(PackageManager pm) {
        return pii.loadLabel(pm).toString();
    }

    @Override
    public String getPackageName() {
        return pii.packageName;
    }
}
