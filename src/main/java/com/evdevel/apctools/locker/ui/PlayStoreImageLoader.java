package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Loads the icons of apps that are not installed here (a remote client's) from their Play Store
 * page, falling back to the default icon.
 */
public class PlayStoreImageLoader {

    private final Drawable mDefaultIcon;

    public PlayStoreImageLoader(Context context, PrefUtils prefUtils, Drawable defaultIcon) {
        mDefaultIcon = defaultIcon;
    }

    public Drawable getDefaultIcon() {
        return mDefaultIcon;
    }

    // SKELETON(issue 6): cancel the given pending icon load.
    public void cancelLoadRequest(HtmlParseRequestContainer container) {
    }

    // SKELETON(issue 6): stop loading and drop pending requests.
    public void destroy() {
    }

    /**
     * One pending icon load.
     */
    // SKELETON(issue 6): what a load request holds (the package, its target).
    public static class HtmlParseRequestContainer {
    }
}
