/*
 * Lets the user collect Android package names to force-install through an enterprise policy. The
 * first onResume loads a Cloud Functions page into a WebView, sized from the screen; the page
 * reports a picked app through the JSReceiver bridge, and an app id can also be typed into a
 * dialog. Both paths add to pendingInstallList without duplicates and refresh the send and
 * show-pending buttons. save joins the list with semicolons, asks for confirmation when the Chrome
 * package is in it, and sends it via Utils.sendAppsPolicy as FORCE_INSTALLED; on success the list
 * is cleared, and dismissing the result dialog navigates to fragment 1.
 */
package com.evdevel.apctools.locker.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.appselect.AppAdapterOnEventListener;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EmmAppInstallFragment extends Fragment implements MenuItem.OnMenuItemClickListener,
        AppAdapterOnEventListener, AdapterView.OnItemClickListener {

    private View aViewRoot;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Menu mMenu;
    private CustomTabsClient mClient;
    private WebView webView;
    private PrefUtils prefUtils;
    private View remoteLoadProgressContainer;
    private Button sendButton;
    private Button showPending;
    /**
     * Package names waiting to be sent, in the order added; both add paths skip a name already
     * present, so it holds no duplicates.
     */
    private ArrayList<String> pendingInstallList = new ArrayList<>();

    /**
     * Holds the Custom Tabs client while the service is connected and clears it on disconnect;
     * getSession depends on it being non-null.
     */
    CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            mClient = client;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mClient = null;
        }
    };
    private View emptyListView;
    /**
     * Set after the first onResume so the page loads automatically only once; later loads come
     * from the reload or Google Play menu items.
     */
    private boolean hadIntialPlaystoreRequest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * Both buttons are enabled exactly when at least one package is pending.
     */
    private void updateButtons() {
        if (pendingInstallList.size() > 0) {
            sendButton.setEnabled(true);
            showPending.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
            showPending.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        aViewRoot = inflater.inflate(R.layout.fragment_applist_install, container, false);

        mListView = (ListView) aViewRoot.findViewById(R.id.lvAppList);
        getMyApplication();

        emptyListView = aViewRoot.findViewById(R.id.emptyListMessageTextViewRL);
        remoteLoadProgressContainer = aViewRoot.findViewById(R.id.remoteLoadProgressContainer);
        sendButton = aViewRoot.findViewById(R.id.buttonEmmAppInstall);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list sends nothing, though the button is disabled in that state anyway.
                if (pendingInstallList.size() > 0) {
                    save();
                }
            }
        });
        showPending = aViewRoot.findViewById(R.id.buttonEmmPendingShow);
        showPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.getPendingAppsInstallDialog(getMainLockActivity(), getMyApplication(), pendingInstallList, prefUtils, true);
            }
        });
        updateButtons();

        webView = (WebView) aViewRoot.findViewById(R.id.webviewPlaystore);
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= 26) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Pages loaded over HTTPS may not pull in plain HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Exposes JavaScriptReceiver to the page as the global JSReceiver, so page script can call
        // JSReceiver.appSelected with a JSON string.
        webView.addJavascriptInterface(new JavaScriptReceiver(), "JSReceiver");

        webView.getSettings().getUserAgentString();

        // Replace the platform part of the user agent with a desktop Linux one
        try {
            String userAgentString = webView.getSettings().getUserAgentString();
            // Takes the first parenthesised group, so in Mozilla/5.0 (Linux; Android 13; X)
            // AppleWebKit/537.36 the part (Linux; Android 13; X) becomes (X11; Linux x86_64); if
            // either parenthesis is missing, substring throws, the exception is printed and the
            // user agent stays unchanged.
            String platformTagString = webView.getSettings().getUserAgentString().substring(userAgentString.indexOf("("), userAgentString.indexOf(")") + 1);
            webSettings.setUserAgentString(webView.getSettings().getUserAgentString().replace(platformTagString, "(X11; Linux x86_64)"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                remoteLoadProgressContainer.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                remoteLoadProgressContainer.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        return createOrUpdateView();
    }

    public View createOrUpdateView() {
        // The host must be a MainLockActivity for this cast; prefUtils is assigned only here, and
        // startEmmGooglePlay reads it.
        MainLockActivity activity = (MainLockActivity) getActivity();
        if (activity == null) {
            return null;
        }
        prefUtils = activity.getPrefUtils();
        getActivity().setTitle(getString(R.string.app_install_fragment_title));

        // Requests onCreateOptionsMenu so the EMM menu is added to the action bar.
        setHasOptionsMenu(true);
        return aViewRoot;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.emm_apr_apps_menu_edit, menu);

        mMenu = menu;
        updateMenuLayout();
        // Each listed item routes its clicks to onMenuItemClick.
        mMenu.findItem(R.id.emm_menu_id_save).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.emm_menu_id_cancel).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.emm_menu_id_reload).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.emm_menu_id_googleplay).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.emm_menu_id_add_app_id).setOnMenuItemClickListener(this);
    }

    private void updateMenuLayout() {
        // Save and Google Play entries are hidden, leaving reload and cancel visible; sending goes
        // through the send button.
        mMenu.findItem(R.id.emm_menu_id_save).setVisible(false);
        mMenu.findItem(R.id.emm_menu_id_reload).setVisible(true);
        mMenu.findItem(R.id.emm_menu_id_googleplay).setVisible(false);
        mMenu.findItem(R.id.emm_menu_id_cancel).setVisible(true);
        mMenu.findItem(R.id.emm_menu_id_add_app_id).setOnMenuItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.hideProgressDialog();
        // Runs after onCreateView, so webView and prefUtils have been set before the first page
        // load.
        if (!hadIntialPlaystoreRequest) {
            startEmmGooglePlay();
            hadIntialPlaystoreRequest = true;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Utils.hideProgressDialog();
    }

    public void save() {
        // Reads the policy and device names from the application's PrefUtils, not the fragment's
        // field.
        PrefUtils prefUtils = getMyApplication().getPrefUtils();
        final String deviceId = prefUtils.getString(R.string.pref_key_emm_device_name);
        final String policyId = prefUtils.getString(R.string.pref_key_emm_policy_name);
        StringBuffer selectedApps = new StringBuffer();
        boolean shouldWarn = false;
        // Builds a semicolon-separated list and flags the Chrome package, e.g. [a.b,
        // com.android.chrome] gives a.b;com.android.chrome with shouldWarn true.
        for (String packageid : pendingInstallList) {
            if (!shouldWarn && "com.android.chrome".equals(packageid)) {
                shouldWarn = true;
            }
            if (selectedApps.length() > 0) {
                selectedApps.append(";");
            }
            selectedApps.append(packageid);
        }
        if (shouldWarn) {
            // With Chrome in the list, sending waits for the warning dialog and happens only if it
            // is dismissed with a non-null result; otherwise nothing is sent.
            Dialogs.openChromeWarningDialog(getContext(), new Dialogs.AbstarctDialogDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getDismissResult() != null) {
                        send(policyId, deviceId, selectedApps);
                    }
                }
            });
        } else {
            send(policyId, deviceId, selectedApps);
        }
    }

    private void send(String policyId, String deviceId, StringBuffer selectedApps) {
        // Sends the joined list as a FORCE_INSTALLED apps policy for the stored policy and device
        // names.
        Utils.sendAppsPolicy(getMainLockActivity(), getMyApplication(), policyId, deviceId, selectedApps.toString(), "FORCE_INSTALLED", new ResponseProgressListener() {
            @Override
            public void onComplete() {
                // After the policy call completes, shows its error or the success dialog, then
                // moves to fragment 1 if the activity is still attached.
                String err = getResponceErr();
                if (getContext() == null)
                    return;
                // Only a success clears the list and disables the buttons; after an error the
                // packages remain pending, and the error text is shown instead of the success
                // message.
                if (err == null) {
                    pendingInstallList.clear();
                    updateButtons();
                }
                Dialogs.openGenericDialogDialog(getContext(), err == null ? R.string.success : R.string.warning,
                        err == null ? getString(R.string.emm_command_sent_warning) : err, android.R.drawable.ic_dialog_info,
                        new Dialogs.AbstarctDialogDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                MainLockActivity activity = getMainLockActivity();
                                if (activity != null) {
                                    activity.navigateToFragment(1);
                                }
                            }
                        });
                super.onComplete();
            }
        });
    }

    /**
     * Needs an attached activity; getActivity() returns null otherwise and this call throws
     * NullPointerException.
     */
    private final MyApplication getMyApplication() {
        return ((MyApplication) getActivity().getApplication());
    }

    private MainLockActivity getMainLockActivity() {
        return (MainLockActivity) getActivity();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Reload and Google Play both reload the page; returning false leaves the click
        // unconsumed, so the normal menu handling still runs.
        switch (item.getItemId()) {
            case R.id.emm_menu_id_save: {
                save();
            }
            break;
            case R.id.emm_menu_id_cancel: {
                MainLockActivity mainLockActivity = getMainLockActivity();

                mainLockActivity.navigateToFragment(1);
            }
            break;
            case R.id.emm_menu_id_add_app_id: {
                startAppIdDialog();
            }
            break;
            case R.id.emm_menu_id_reload: {
                startEmmGooglePlay();
            }
            break;
            case R.id.emm_menu_id_googleplay: {
                startEmmGooglePlay();
            }
            break;
            default:
                break;
        }
        return false;
    }

    private void startAppIdDialog() {
        Dialogs.showAddAppIdDialog(getContext(), new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A non-null result is the entered id and is added only if not already pending;
                // null adds nothing.
                String appId = getDismissResult();
                if (appId != null) {
                    if (pendingInstallList.indexOf(appId) == -1) {
                        pendingInstallList.add(appId);
                    }
                    updateButtons();
                }
            }
        });
    }

    private void startEmmGooglePlay() {
        webView.setVisibility(View.VISIBLE);

        // Keeps only the part after the first slash, so a stored a/b/c becomes b/c; a value
        // without a slash is used whole.
        String enterpriseId = getMainLockActivity().getDefaultPrefUtils().getString(R.string.pref_local_key_enterprise_enterpriseName, null);
        if (enterpriseId != null) {
            int ix = enterpriseId.indexOf("/");
            if (ix != -1) {
                enterpriseId = enterpriseId.substring(ix+1);
            }
        }
        // A missing user id or enterprise name ends up in the query as the text null through
        // string concatenation.
        String userId = prefUtils.getString(R.string.pref_key_user_id, null);

        DisplayMetrics metrics = new DisplayMetrics();
        getMainLockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height proposal, e.g. for heightPixels 1920, h = 1920 - 100 - 640 = 1180.
        int h = metrics.heightPixels - 100 - (metrics.heightPixels / 3);
        // Width proposal is the smaller of twice the width in dp and the width minus 50 pixels,
        // e.g. 1080 px at 480 dpi is 360 dp, so min(720, 1030) = 720.
        int sizeProposal = (int) (Math.min(convertPixelsToDp(metrics.widthPixels, getContext()) * 2, metrics.widthPixels - 50));
        // The function host is built from the Firebase project id, and the enterprise id, sizes
        // and user id go into the query string.
        String url = "https://us-central1-" + Utils.getFirebaseForFunctions(getContext()).getOptions().getProjectId() + ".cloudfunctions.net/emmplaystore?emmid=" + enterpriseId + "&w=" + sizeProposal + "&h=" + h + "&user=" + userId;

        webView.loadUrl(url);
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the pixels-per-dp scale, so 10 dp at 480 dpi gives 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel, so 30 px at 480 dpi gives 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Opens the managed Google Play web page in a Custom Tab with a back-arrow close icon and
     * stores a preference flag that it was opened.
     */
    private void startEmmGooglePlay0() {
        String enterpriseId = getMainLockActivity().getDefaultPrefUtils().getString(R.string.pref_local_key_enterprise_enterpriseName, null);
        if (enterpriseId != null) {
            int ix = enterpriseId.indexOf("/");
            if (ix != -1) {
                enterpriseId = enterpriseId.substring(ix+1);
            }
        }
        String userId = prefUtils.getString(R.string.pref_key_user_id, null);

        DisplayMetrics metrics = new DisplayMetrics();
        getMainLockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;
        try {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            Bitmap closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_3x);
            intentBuilder.setCloseButtonIcon(closeIcon);
            intentBuilder.build().launchUrl(this.getMainLockActivity(), Uri.parse("https://play.google.com/work"));
            prefUtils.put(R.string.pref_local_key_opened_play_store, true);
            prefUtils.apply();
        } catch (ActivityNotFoundException ane) {
            Dialogs.openGenericDialogDialog(getContext(), R.string.warning, getString(R.string.chrome_missing_warning), android.R.drawable.ic_dialog_alert, new Dialogs.AbstarctDialogDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            FirebaseCrashlytics.getInstance().recordException(ane);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/work"));
            startActivity(intent);
        }
    }

    private CustomTabsSession getSession() {
        // Opens a new Custom Tabs session with an empty callback; mClient must already be
        // connected.
        return mClient.newSession(new CustomTabsCallback() {

        });
    }

    /**
     * Bridge object whose annotated public methods the page's script can call.
     */
    class JavaScriptReceiver {
        /**
         * WebView calls this on a background thread, not the UI thread, which is why the list and
         * views are touched only inside runOnUiThread. appEntry must be a JSON object with
         * packageName, e.g. {"packageName":"a.b"} gives a.b; malformed JSON or a missing key
         * throws JSONException.
         */
        @JavascriptInterface
        public void appSelected (String appEntry) throws JSONException {
            System.err.println("App selected " + appEntry);
            JSONObject obj = new JSONObject(appEntry);
            String packageName = obj.get("packageName").toString();

            // The pending list, button state and the dialog are updated on the UI thread.
            getMainLockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pendingInstallList.indexOf(packageName) == -1) {
                        pendingInstallList.add(packageName);
                    }
                    // The confirmation dialog appears even when the package was already pending.
                    updateButtons();
                    String msg = getContext().getString(R.string.emm_pending_list_add_info, packageName);
                    Dialogs.openGenericDialogDialog(getContext(), R.string.success, msg, android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDirtyStateChanged(boolean hasPersitentChanges) {

    }

    @Override
    public void onLoadComplete() {
        MainLockActivity activity = getMainLockActivity();
        if (activity == null) {
            return;
        }
    }
}
