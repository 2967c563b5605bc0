/*
 * Looks up content categories for web addresses on a background thread by loading a public lookup
 * page into an off-screen WebView, pulling the rendered HTML back through a JavaScript bridge and
 * parsing it with Jsoup. Callers hand requests to processRequest, which answers from stored groups
 * or the category cache when it can and otherwise queues them. run takes queued requests one at a
 * time, posts page loads to the main-thread handler and waits on a one-slot result queue. WebView
 * callbacks keep re-arming a one-second injector that dumps the page, and JSHtmlInterface parses
 * that dump and offers it back to run. The thread must be started, and getBrowser builds the
 * WebView lazily on the main thread.
 */
package com.evdevel.apctools.locker.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.locker.util.SiteCategoriesCollector;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Runs as its own thread; the loop in run is the only consumer of htmlParseRequestQueue, so
 * lookups happen strictly one after another.
 */
public class WebsiteCategoryRequester extends Thread {
    final static String IBM_CLOUD = "https://exchange.xforce.ibmcloud.com/url/";
    final static String SYM_CLOUD = "https://sitereview.bluecoat.com/#/lookup-result/";
    private boolean active = true;
    /**
     * Prefixes a URL must start with for the WebView callbacks and the injector to act on it;
     * other pages, such as about:blank, are ignored.
     */
    final static String[] EVAL_URLS = new String[]{IBM_CLOUD, SYM_CLOUD};


    private Context context;
    private SiteCategoriesCollector siteCategoriesCollector;
    private PrefUtils prefUtils;
    private WebView browser;

    public WebsiteCategoryRequester(Context context, PrefUtils prefUtils) {
        // The context is obtained for the en locale, so the string lookups in the parsers compare
        // against those resources.
        this.context = Utils.getLocalizedResources(context, new Locale("en"));
        // The collector gets the caller's original context, not the en one, and is keyed by the
        // current client name.
        siteCategoriesCollector = new SiteCategoriesCollector(context, prefUtils.getCurrentClientName());
        this.prefUtils = prefUtils;
    }

    /**
     * Pending lookups, bounded at 20; processRequest uses offer, so a request arriving while 20
     * are waiting is dropped and its callback is never called.
     */
    LinkedBlockingQueue<HtmlParseRequestContainer> htmlParseRequestQueue = new LinkedBlockingQueue<>(20);
    /**
     * Holds at most one parsed result; an offer while one is waiting is refused, so run polls
     * again to skip a result for the wrong page.
     */
    LinkedBlockingQueue<RequestCategoryResult> htmlParseRequestResultQueue = new LinkedBlockingQueue<>(1);

    /**
     * Single shared injector; its url field records which lookup page is current and is cleared by
     * run between lookups.
     */
    GetHtmlJsScriptInjector injector = new GetHtmlJsScriptInjector();

    /**
     * Answers at once when fastCacheCheck can, otherwise hands the request to the worker loop
     * without blocking.
     */
    public void processRequest(HtmlParseRequestContainer requestUrl) {
        if (fastCacheCheck(requestUrl))
            return;
        htmlParseRequestQueue.offer(requestUrl);
    }

    /**
     * Returns true once it has called the callback itself. Checks run in order: the
     * 9223372036854755807 group, the 9223372036854765807 group, then the _browser policy storage.
     * Only when that storage contains the empty key, the policy has a kpe value and the collector
     * has nothing cached does it return false and leave the lookup to run.
     */
    public boolean fastCacheCheck(HtmlParseRequestContainer container) {
        if (prefUtils.getmDomainCollector().getGroupStorageForName(9223372036854755807L).contains(container.url)) {
            container.callback.onResult(container.url, new String[]{".g9223372036854755807"});
            return true;
        }
        SharedPreferences pref = prefUtils.getmDomainCollector().getGroupStorageForName(9223372036854765807L);
        // Either the exact url or the empty key in this group is enough to answer with the group's
        // marker.
        if (pref.contains(container.url) || pref.contains("")) {
            container.callback.onResult(container.url, new String[]{".g9223372036854765807"});
            return true;
        }

        pref = prefUtils.getmDomainCollector().getAppsLockForPolicy("_browser");
        // Without the empty key in the _browser storage, the else branch answers with no
        // categories and no lookup is made.
        if (pref.contains("")) {
            if (prefUtils.getAppPolicy("_browser").get("kpe", null) == null) {
                container.callback.onResult(container.url, new String[]{});
                return true;
            }
            // null means no cached entry, so the request falls through to a network lookup.
            String[] res = siteCategoriesCollector.getSiteCategory(container.url);
            if (res != null) {
                container.callback.onResult(container.url, res);
                return true;
            }
        } else {
            container.callback.onResult(container.url, new String[]{});
            return true;
        }

        return false;
    }

    @Override
    public void run() {
        // Each pass handles one request and then resets the browser, so a pass takes at least two
        // seconds.
        while (active) {
            try {
                // Effectively waits without limit for the next request.
                HtmlParseRequestContainer takenRequest = htmlParseRequestQueue.poll(Integer.MAX_VALUE, TimeUnit.DAYS);
                // Checked again because an earlier lookup of the same url may have filled the
                // cache while this one was queued.
                if (fastCacheCheck(takenRequest))
                    continue;
                // The whole url is percent-encoded before being appended, e.g. a.com/x becomes
                // a.com%2Fx.
                String reqUrl = URLEncoder.encode(takenRequest.url, "UTF-8");
                // The SYM_CLOUD page is tried first; this address starts with SYM_CLOUD, so
                // isValidEvalUrl accepts it.
                String requestUrl = "https://sitereview.bluecoat.com/#/lookup-result/" + reqUrl;
                // WebView must be used on the main thread, so the load is posted to handler rather
                // than run here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openInWebView(requestUrl);
                    }
                });
                // Waits up to 30 seconds; a result whose requestUrl differs is left over from an
                // earlier page, so one more 5-second poll is given, and that second result is
                // taken as is.
                RequestCategoryResult res = htmlParseRequestResultQueue.poll(30, TimeUnit.SECONDS);
                if (res != null) {
                    if (!requestUrl.equals(res.requestUrl)) {
                        res = htmlParseRequestResultQueue.poll(5, TimeUnit.SECONDS);
                    }
                }
                // No result from the first service falls back to the IBM_CLOUD page with the same
                // 30-plus-5-second timing.
                if (res == null) {
                    String ibmUrl = IBM_CLOUD + reqUrl;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openInWebView(ibmUrl);
                        }
                    });
                    res = htmlParseRequestResultQueue.poll(30, TimeUnit.SECONDS);
                    if (res != null) {
                        if (!ibmUrl.equals(res.requestUrl)) {
                            res = htmlParseRequestResultQueue.poll(5, TimeUnit.SECONDS);
                        }
                    }
                }
                // A null res means neither page produced a parseable result; the callback then
                // gets an empty array and nothing is cached. An empty list from a not-rated page
                // is cached as an empty array.
                String[] result_array = res == null ? null : res.result.toArray(new String[res.result.size()]);
                if (result_array != null) {
                    siteCategoriesCollector.addSiteCategory(takenRequest.url, result_array);
                    takenRequest.callback.onResult(takenRequest.url, result_array);
                } else {
                    takenRequest.callback.onResult(takenRequest.url, new String[]{});
                }
            } catch (Exception e) {
                // Any failure skips the callback for this request but still reaches the browser
                // reset below.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                // Clearing the injector url first makes the WebView callbacks ignore the
                // about:blank load, so no dump is scheduled for it; the 2-second sleep gives the
                // blank page time to load before the next request.
                injector.url = "";
                System.err.println("-->resetBrowser");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        browser.loadUrl("about:blank");
                    }
                });
                sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isValidEvalUrl(String url) {
        for (String str : EVAL_URLS) {
            if (url.startsWith(str))
                return true;
        }
        return false;
    }

    Map<String, String> browserHeaders;

    /**
     * Only reached from openInWebView, which run posts through handler, so it runs on the main
     * thread. The default locale is switched to en just while the WebView is created and restored
     * afterwards.
     */
    private WebView getBrowser() {
        if (browser == null) {

            Locale def_locale = new Locale("en");
            Locale orig_locale = Locale.getDefault();
            Locale.setDefault(def_locale);
            browser = new WebView(context);
            browser.setVisibility(View.VISIBLE);
            browser.setLayerType(View.LAYER_TYPE_NONE, null);
            browser.getSettings().setJavaScriptEnabled(true);
            // Images are blocked and caching disabled, since only the page text is parsed and each
            // lookup should fetch fresh results.
            browser.getSettings().setBlockNetworkImage(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            browser.getSettings().setLoadsImagesAutomatically(false);
            browser.getSettings().setGeolocationEnabled(false);
            browser.getSettings().setSupportZoom(false);
            browserHeaders = new HashMap<String, String>();
            browserHeaders.put("Accept-Language", "en");
            // Exposes JSHtmlInterface to page scripts as window.JSBridge, which the injector's
            // javascript: call relies on.
            browser.addJavascriptInterface(new JSHtmlInterface(), "JSBridge");
            browser.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A new lookup page takes over injector.url and cancels any dump still pending
                    // for the previous page.
                    if (!isValidEvalUrl(url))
                        return;
                    injector.url = url;
                    handler.removeCallbacks(injector);
                    super.onPageStarted(view, url, favicon);
                    if (Utils.isDebugBuild())
                        System.err.println("-->onStarted " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (!isValidEvalUrl(url))
                        return;
                    // Fills injector.url only when run has cleared it; otherwise the address that
                    // started the load is kept.
                    if (injector.url == null || injector.url.length() == 0)
                        injector.url = url;
                    if (Utils.isDebugBuild())
                        System.err.println("-->onPageFinished " + url);
                    handler.removeCallbacks(injector);
                    // Dumping is debounced: each finished page, loaded resource or intercepted
                    // request pushes the dump one second later, so it fires only after a quiet
                    // second.
                    handler.postDelayed(injector, 1000);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    if (!isValidEvalUrl(injector.url))
                        return;
                    if (injector.url.length() == 0)
                        return;
                    if (Utils.isDebugBuild())
                        System.err.println("-->onLoadResource" + url);
                    handler.removeCallbacks(injector);
                    handler.postDelayed(injector, 1000);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Called off the main thread; it only reschedules the injector through
                    // handler.
                    if (!isValidEvalUrl(injector.url))
                        return super.shouldInterceptRequest(view, request);
                    if (Utils.isDebugBuild())
                        System.err.println("-->shouldInterceptRequest " + request.getUrl());
                    if (injector.url.length() == 0)
                        return super.shouldInterceptRequest(view, request);

                    handler.removeCallbacks(injector);
                    handler.postDelayed(injector, 1000);
                    return super.shouldInterceptRequest(view, request);
                }
            });
            Locale.setDefault(orig_locale);
        }
        return browser;
    }

    /**
     * Main-looper handler shared by all instances; it carries WebView loads and the delayed
     * injector.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public void openInWebView(String requestUrl) {
        // getBrowser is evaluated before browserHeaders is read, so the headers exist by the time
        // they are passed.
        getBrowser().loadUrl(requestUrl, browserHeaders);
    }

    // Sends the rendered page HTML back to Java through the JSBridge interface
    private class GetHtmlJsScriptInjector implements Runnable {
        String url = "";

        @Override
        public void run() {
            // Skips the dump when run has cleared url or it belongs to neither lookup service.
            if (!isValidEvalUrl(url))
                return;
            System.err.println("-->onRunInjector " + url);
            // The page url is embedded in the script and comes back as showHTML's second argument,
            // which run compares with the page it asked for.
            browser.loadUrl("javascript:window.JSBridge.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>','" + url + "');");
        }
    }

    /**
     * Takes the own text of each span whose class contains clickable-category and maps it to the
     * first key of url_web_filter_categories_array whose _sym string, or else plain string, is a
     * substring of it. Unmatched text is kept with a ___ prefix, e.g. a span reading Foo with no
     * match adds ___Foo.
     */
    public void processSymHtml(String result, RequestCategoryResult res) throws Exception {
        Document el = Jsoup.parse(result);
        Elements allBoxes = el.getElementsByTag("span");
        ArrayList<String> list = new ArrayList<>();

        String[] categories = context.getResources().getStringArray(R.array.url_web_filter_categories_array);
        for (Element box : allBoxes) {
            String ccl = box.className();
            if (ccl == null || ccl.indexOf("clickable-category") == -1)
                continue;
            String cname = box.ownText();
            if (cname == null || cname.length() == 0)
                continue;
            boolean hasCategory = false;
            for (String category : categories) {
                String localizedCatName = Utils.getStringResourceByName(context, category + "_sym", null);
                if (localizedCatName == null)
                    localizedCatName = Utils.getStringResourceByName(context, category, null);
                if (localizedCatName == null)
                    continue;
                if (cname.indexOf(localizedCatName) == -1)
                    continue;
                if (Utils.isDebugBuild())
                    System.err.println("-->Category:" + category);
                list.add(category);
                hasCategory = true;
                break;
            }
            if (!hasCategory) {
                list.add("___" + cname);
                if (Utils.isDebugBuild())
                    System.err.println("-->Unknown Category:" + cname);
            }
        }

        // res.result stays null unless categories were found or the not-rated message appears;
        // null makes showHTML drop the result, so run keeps waiting.
        if (list.size() > 0)
            res.result = list;
        else if (result.indexOf(context.getString(R.string.sym_url_not_rated_msg)) != -1) {
            res.result = list;
        }
    }

    /**
     * Same mapping as processSymHtml with _xf-suffixed names, applied to li children of ul
     * elements carrying both uib-tooltip and ng-repeat attributes; one list gathers items from all
     * ul elements.
     */
    private void processHtmlXf(String result, RequestCategoryResult res) {
        Document el = Jsoup.parse(result);
        Elements allBoxes = el.getElementsByTag("ul");
        ArrayList<String> list = new ArrayList<>();
        String[] categories = context.getResources().getStringArray(R.array.url_web_filter_categories_array);
        for (Element box : allBoxes) {
            Elements elements = box.children();
            if (elements.size() == 0)
                continue;
            for (Element element : elements) {
                if (!element.tag().toString().equals("li"))
                    continue;
                String tooltip = element.attr("uib-tooltip");
                String repeat = element.attr("ng-repeat");
                if (tooltip == null || tooltip.length() == 0 || repeat == null || repeat.length() == 0)
                    continue;

                String cname = element.ownText();
                if (cname == null || cname.length() == 0)
                    continue;
                boolean hasCategory = false;
                for (String category : categories) {
                    String localizedCatName = Utils.getStringResourceByName(context, category + "_xf", null);
                    if (localizedCatName == null)
                        localizedCatName = Utils.getStringResourceByName(context, category, null);
                    if (localizedCatName == null)
                        continue;
                    if (cname.indexOf(localizedCatName) == -1)
                        continue;
                    if (Utils.isDebugBuild())
                        System.err.println("-->Category:" + category);
                    list.add(category);
                    hasCategory = true;
                    break;
                }
                if (!hasCategory) {
                    list.add("___" + cname);
                    if (Utils.isDebugBuild())
                        System.err.println("-->Unknown Category:" + cname);
                }
            }
            // res.result stays null when nothing matched, so a page without category items
            // produces no result.
            if (list.size() > 0) {
                res.result = list;
            }
        }
    }

    private class JSHtmlInterface {

        @JavascriptInterface
        public void showHTML(String html, String url) {
            try {
                RequestCategoryResult res = new RequestCategoryResult();
                res.requestUrl = url;
                // The url prefix picks the parser; any other url leaves result null and nothing is
                // offered.
                if (url.startsWith(IBM_CLOUD)) {
                    processHtmlXf(html, res);
                } else if (url.startsWith(SYM_CLOUD)) {
                    processSymHtml(html, res);
                }
                // offer does not block; if the slot already holds a result, this one is dropped.
                if (res.result != null)
                    htmlParseRequestResultQueue.offer(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * requestUrl is the page address echoed back by the injector, compared in run with the address
     * that was loaded.
     */
    private static class RequestCategoryResult {
        String requestUrl;
        List<String> result;

        public String toString() {
            return requestUrl + " " + result;
        }
    }

    /**
     * Two containers are equal when their url strings match; callback and tracker are not
     * compared.
     */
    public static class HtmlParseRequestContainer {
        RequestResultListener callback;
        BrowserTracker tracker;
        String url = "";

        public boolean equals(Object anotherObj) {
            return url.equals(((HtmlParseRequestContainer) anotherObj).url);
        }
    }

    /**
     * onResult runs on the caller's thread when fastCacheCheck answers from processRequest, or on
     * the worker thread from run.
     */
    public static abstract class RequestResultListener {
        abstract void onResult(String url, String[] cats);
    }
}
