package com.evdevel.apctools.locker.lock;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Follows the pages open in the supported browsers, from their address bars as the accessibility
 * service sees them: records the time per site (the websites data and StatsCollector), asks
 * WebsiteCategoryRequester for their categories and sends the browser back from a site that the
 * blocked websites list or the smart-browser policy's categories block.
 */
public class BrowserTracker {

    /**
     * The browsers it can follow (package names), matched as parts of the recorded browser keys.
     */
    public static final String[] SUPPORTED_BROWSERS = {"com.android.chrome", "org.mozilla.firefox",
            "com.sec.android.app.sbrowser", "com.opera.browser"};
    /**
     * The view id of each supported browser's address bar.
     */
    private static final String[] ADDRESS_BAR_IDS = {"com.android.chrome:id/url_bar",
            "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
            "com.sec.android.app.sbrowser:id/location_bar_edit_text", "com.opera.browser:id/url_field"};
    private static final String BLACKLIST_GROUP = ".g9223372036854765807";

    private final AccessibilityService mService;
    private final PrefUtils mPrefUtils;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebsiteCategoryRequester mCategoryRequester;
    private String mSite;
    private long mSiteSince;

    public BrowserTracker(AccessibilityService service, PrefUtils prefUtils) {
        mService = service;
        mPrefUtils = prefUtils;
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence packageName = event.getPackageName();
        int browser = packageName == null ? -1 : Utils.arrayIndexOf(SUPPORTED_BROWSERS, packageName.toString());
        if (browser == -1) {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                showSite(null);
            }
            return;
        }
        AccessibilityNodeInfo root = mService.getRootInActiveWindow();
        if (root == null) {
            return;
        }
        List<AccessibilityNodeInfo> bars = root.findAccessibilityNodeInfosByViewId(ADDRESS_BAR_IDS[browser]);
        // while the user types in the address bar it holds no page yet
        if (bars.isEmpty() || bars.get(0).isFocused() || bars.get(0).getText() == null) {
            return;
        }
        String host = Utils.extractHost(bars.get(0).getText().toString().trim());
        if (host != null && host.contains(".")) {
            showSite(host);
        }
    }

    /**
     * The browser shows site now (null: no browser is in front).
     */
    void showSite(String site) {
        if (site != null && site.equals(mSite)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (mSite != null) {
            // in seconds, as the websites screen reads them
            mPrefUtils.getBrowserStatsCollector().updateStats(mSite, (now - mSiteSince) / 1000);
            mPrefUtils.getmDomainCollector().updateStats(mSite, (now - mSiteSince) / 1000);
        }
        mSite = site;
        mSiteSince = now;
        if (site != null) {
            requestCategories(site);
        }
    }

    private void requestCategories(String site) {
        if (mCategoryRequester == null) {
            mCategoryRequester = new WebsiteCategoryRequester(mService, mPrefUtils);
            mCategoryRequester.start();
        }
        WebsiteCategoryRequester.HtmlParseRequestContainer request = new WebsiteCategoryRequester.HtmlParseRequestContainer();
        request.url = site;
        request.tracker = this;
        request.callback = new WebsiteCategoryRequester.RequestResultListener() {
            @Override
            void onResult(final String url, final String[] categories) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mSite) && isBlocked(url, categories)) {
                            mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                            Toast.makeText(mService, R.string.website_blocked_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };
        mCategoryRequester.processRequest(request);
    }

    /**
     * Blocked: in the blocked websites list, of a category that the enabled smart-browser policy
     * blocks, or, when it blocks its custom keywords, with one of them in the site's address.
     */
    private boolean isBlocked(String site, String[] categories) {
        List<String> found = Arrays.asList(categories);
        if (found.contains(BLACKLIST_GROUP)) {
            return true;
        }
        AppPolicy browserPolicy = mPrefUtils.getAppPolicy("_browser");
        if (!browserPolicy.hasKey(AppPolicy.KEY_POLICY_STATE_ENABLED)) {
            return false;
        }
        for (String blocked : browserPolicy.get(AppPolicy.KEY_WEB_FILTER_CONDITIONS, "").split(";")) {
            if (!blocked.isEmpty() && found.contains(blocked)) {
                return true;
            }
            if (blocked.equals(mService.getString(R.string.url_custom_keywords_key))) {
                for (String keyword : browserPolicy.get(AppPolicy.KEY_WEB_FILTER_KEYWORDS, "").split(",")) {
                    if (!keyword.trim().isEmpty() && site.toLowerCase().contains(keyword.trim().toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
