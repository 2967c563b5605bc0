/*
 * Abstracts an app record that need not come from this device's package manager, such as
 * remote-app info, supplying its label, icon and package name for listing.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.evdevel.apctools.locker.ui.PlayStoreImageLoader;

public abstract class ApplicationItemInfo {
    abstract String loadLabel(PackageManager pm);

    abstract Drawable loadIcon(PackageManager pm, Context context, ImageView iconView, PlayStoreImageLoader playStoreIconLoader);

    abstract String getPackageName();
}
