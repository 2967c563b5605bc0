package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.evdevel.apctools.locker.util.AppInfo;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the icons of apps that are not installed here (a remote client's) from their Play Store
 * page, falling back to the default icon.
 */
public class PlayStoreImageLoader {

    private static final String PLAY_STORE_DETAILS_URL = "https://play.google.com/store/apps/details?id=";

    private final Context mContext;
    private final PrefUtils mPrefUtils;
    private final Drawable mDefaultIcon;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Icon URLs found on the store pages, by package; null for a page without one. Only the
     * executor's one thread uses it.
     */
    private final Map<String, String> mIconUrls = new HashMap<>();

    public PlayStoreImageLoader(Context context, PrefUtils prefUtils, Drawable defaultIcon) {
        mContext = context.getApplicationContext();
        mPrefUtils = prefUtils;
        mDefaultIcon = defaultIcon;
    }

    public Drawable getDefaultIcon() {
        return mDefaultIcon;
    }

    /**
     * Finds the icon of the package off the UI thread (the URL the client reported, else the one
     * on its store page) and loads it into the target; the target gets onBitmapFailed when there
     * is none.
     */
    public HtmlParseRequestContainer loadIcon(final String packageName, final Target target) {
        final HtmlParseRequestContainer container = new HtmlParseRequestContainer(target);
        container.future = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final String url = findIconUrl(packageName);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (container.cancelled) {
                            return;
                        }
                        if (url == null) {
                            target.onBitmapFailed(mDefaultIcon);
                        } else {
                            Picasso.with(mContext).load(url).into(target);
                        }
                    }
                });
            }
        });
        return container;
    }

    private String findIconUrl(String packageName) {
        if (mIconUrls.containsKey(packageName)) {
            return mIconUrls.get(packageName);
        }
        String url = null;
        try {
            AppInfo appInfo = mPrefUtils.getAppInfo(packageName);
            url = appInfo == null ? null : appInfo.getIconUrl();
            if (url == null) {
                Element image = Jsoup.connect(PLAY_STORE_DETAILS_URL + packageName).get()
                        .selectFirst("meta[property=og:image]");
                url = image == null ? null : image.attr("content");
            }
        } catch (HttpStatusException e) {
            // unknown to the store: the default icon stays
        } catch (Exception e) {
            // no connection: the default icon stays, tried again next time
            return null;
        }
        mIconUrls.put(packageName, url);
        return url;
    }

    /**
     * The target then gets no callback.
     */
    public void cancelLoadRequest(HtmlParseRequestContainer container) {
        container.cancelled = true;
        if (container.future != null) {
            container.future.cancel(false);
        }
        Picasso.with(mContext).cancelRequest(container.target);
    }

    /**
     * Stops loading and drops pending requests.
     */
    public void destroy() {
        mExecutor.shutdownNow();
    }

    /**
     * One pending icon load: the target its icon goes to.
     */
    public static class HtmlParseRequestContainer {
        final Target target;
        volatile boolean cancelled;
        Future<?> future;

        HtmlParseRequestContainer(Target target) {
            this.target = target;
        }
    }
}
