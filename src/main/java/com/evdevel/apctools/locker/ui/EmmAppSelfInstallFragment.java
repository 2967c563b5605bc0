/*
 * Shows a Play-store-style web page inside a WebView, collects the package names the user picks
 * into a pending list, and sends the whole list as one policy call. onCreateView wires the buttons
 * and configures the WebView with a JavaScript bridge. The first onResume loads the page through
 * startEmmGooglePlay. Selections arrive through JavaScriptReceiver.appSelected or the add-app-id
 * dialog, and both add to pendingInstallList. The send button runs save, which may show a Chrome
 * warning first and then calls send; a successful send clears the list. prefUtils is assigned in
 * createOrUpdateView, which runs during onCreateView, before onResume reads it.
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
import android.widget.TextView;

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

/**
 * Acts as the listener for its own menu items and for adapter events. The only state its callbacks
 * share is pendingInstallList and the two buttons that reflect it.
 */
public class EmmAppSelfInstallFragment extends Fragment implements MenuItem.OnMenuItemClickListener, AppAdapterOnEventListener, AdapterView.OnItemClickListener {

    /**
     * The app list view
     */
    private ListView mListView;
    /**
     * The primary menu
     */
    private Menu mMenu;
    /**
     * Pull to refresh layout
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Taken from the activity in createOrUpdateView. save() deliberately reads a separate
     * PrefUtils from the application instead.
     */
    private PrefUtils prefUtils;
    private View aViewRoot;
    private View emptyListView;
    private WebView webView;
    /**
     * Set and cleared by mConnection's callbacks; getSession builds sessions from it, so it must
     * be connected at that point.
     */
    private CustomTabsClient mClient;
    CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            mClient = customTabsClient;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mClient = null;
        }
    };

    private View remoteLoadProgressContainer;
    /**
     * Package names waiting to be sent. Every adder checks indexOf before adding, so entries stay
     * unique. Only a send that returns no error clears the list.
     */
    private ArrayList<String> pendingInstallList = new ArrayList<>();
    private Button sendButton;
    private Button showPending;
    /**
     * Ensures the page loads automatically only on the first resume. Returning to the fragment
     * keeps the current page, and the reload menu item reloads it explicitly.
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
     * Enables both buttons exactly when the list is non-empty; call it after every list change. It
     * reads sendButton and showPending, so both must already be found in the layout.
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
        ((TextView) aViewRoot.findViewById(R.id.emptyListMessageTextView)).setText(R.string.emm_app_self_install_message);
        emptyListView = aViewRoot.findViewById(R.id.emptyListMessageTextViewRL);
        remoteLoadProgressContainer = aViewRoot.findViewById(R.id.remoteLoadProgressContainer);
        sendButton = (Button) aViewRoot.findViewById(R.id.buttonEmmAppInstall);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Extra guard so an empty list never reaches save, even if the button state is
                // stale.
                if (!EmmAppSelfInstallFragment.this.pendingInstallList.isEmpty()) {
                    save();
                }
            }
        });

        showPending = (Button) aViewRoot.findViewById(R.id.buttonEmmPendingShow);
        showPending.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialogs.getPendingAppsInstallDialog(getMainLockActivity(), getMyApplication(), pendingInstallList, prefUtils, true);
            }
        });
        updateButtons();
        webView = (WebView) aViewRoot.findViewById(R.id.webviewPlaystore);


        WebSettings webSettings = webView.getSettings();

        // JavaScript must be on for the page to call the JSReceiver bridge registered below.
        webSettings.setJavaScriptEnabled(true);


        /** load page in overview mode. Text will be smaller, but everything fits in screen */
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);

        /** allow pinch zoom */
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        /** hide the on-screen zoom controls */
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // The page calls JSReceiver.appSelected(json) to report a picked app.
        webView.addJavascriptInterface(new JavaScriptReceiver(), "JSReceiver");
        webView.getSettings().getUserAgentString();


        // Swaps the first parenthesised platform segment for a desktop Linux one. For example,
        // "Mozilla/5.0 (Linux; Android 13; Pixel) AppleWebKit..." becomes "Mozilla/5.0 (X11; Linux
        // x86_64) AppleWebKit...". If "(" or ")" is missing, substring throws, the catch logs it,
        // and the default agent stays.
        try {
            String useAgentString = webView.getSettings().getUserAgentString();
            // removing the part inside the parenthesis
            String useAgentToReplace = webView.getSettings().getUserAgentString().substring(useAgentString.indexOf("("), useAgentString.indexOf(")") + 1);

            webSettings.setUserAgentString(webView.getSettings().getUserAgentString().replace(useAgentToReplace, "(X11; Linux x86_64)"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        webView.setScrollbarFadingEnabled(false);

        // The progress overlay is shown when each page starts loading and hidden when it finishes.
        // Redirects and reloads therefore toggle it too.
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
        // Returns null when no activity is attached; otherwise it returns the root inflated above.
        return createOrUpdateView();
    }

    /**
     * Also sets prefUtils, which startEmmGooglePlay later reads for the user id. Callers
     * re-running it get the same root view back.
     */
    public View createOrUpdateView() {
        MainLockActivity activity = (MainLockActivity) getActivity();
        if (activity == null) {
            return null;
        }

        prefUtils = activity.getPrefUtils();
        getActivity().setTitle(getString(R.string.approve_for_self_install));
        setHasOptionsMenu(true);

        return aViewRoot;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.emm_apr_apps_menu_edit, menu);
        mMenu = menu;

        updateMenuLayout();
        mMenu.findItem(R.id.emm_menu_id_save).setOnMenuItemClickListener(this);

        mMenu.findItem(R.id.emm_menu_id_cancel).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.emm_menu_id_reload).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.emm_menu_id_googleplay).setOnMenuItemClickListener(this);


        mMenu.findItem(R.id.emm_menu_id_add_app_id).setOnMenuItemClickListener(this);
    }

    /**
     * Hides save and googleplay and shows reload and cancel. Saving is therefore reached through
     * the send button, not the menu.
     */
    private void updateMenuLayout() {
        mMenu.findItem(R.id.emm_menu_id_save).setVisible(false);
        mMenu.findItem(R.id.emm_menu_id_reload).setVisible(true);
        mMenu.findItem(R.id.emm_menu_id_googleplay).setVisible(false);

        mMenu.findItem(R.id.emm_menu_id_cancel).setVisible(true);
        mMenu.findItem(R.id.emm_menu_id_add_app_id).setOnMenuItemClickListener(this);


    }

    /**
     * A null dismiss result means the dialog closed without an entry. A duplicate id is skipped
     * silently, but the buttons are still refreshed.
     */
    private void startAppIdDialog() {
        Dialogs.showAddAppIdDialog(getContext(), new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String result = getDismissResult();
                if (result != null) {
                    if (pendingInstallList.indexOf(result) == -1) {
                        pendingInstallList.add(result);
                    }
                    updateButtons();
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        Utils.hideProgressDialog();
        // The flag is set after the call, so a later resume does not reload the page the user is
        // browsing.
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


    /**
     * Joins the pending list with ";", e.g. ["a.b", "com.android.chrome"] gives
     * "a.b;com.android.chrome". If Chrome is in the list, the user must confirm a warning first; a
     * null dismiss result cancels the send. Policy and device ids come from the application's
     * preferences.
     */
    public void save() {

        PrefUtils prefUtils = getMyApplication().getPrefUtils();

        String policyId = prefUtils.getString(R.string.pref_key_emm_policy_name);
        String deviceId = prefUtils.getString(R.string.pref_key_emm_device_name);

        StringBuffer apps = new StringBuffer();
        boolean hasChrome = false;
        for (String entry : pendingInstallList) {
            // Stops comparing once Chrome is found, but the loop keeps appending the remaining
            // entries.
            if (!hasChrome && "com.android.chrome".equals(entry)) {
                hasChrome = true;
            }
            // The separator goes only between entries, so one entry yields no ";" at all.
            if (apps.length() > 0) {
                apps.append(";");
            }
            apps.append(entry);
        }
        if (hasChrome) {
            Dialogs.openChromeWarningDialog(getContext(), new Dialogs.AbstarctDialogDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getDismissResult() != null) {
                        send(policyId, deviceId, apps);
                    }
                }
            });
        } else {
            send(policyId, deviceId, apps);
        }
    }

    private void send(String policyId, String deviceId, StringBuffer apps) {

        // All pending packages go out in one policy call with the install type "AVAILABLE". On
        // completion the error or a success dialog is shown; closing the latter navigates to fragment 1.
        Utils.sendAppsPolicy(getMainLockActivity(), getMyApplication(), policyId, deviceId, apps.toString(), "AVAILABLE", new ResponseProgressListener() {
            @Override
            public void onComplete() {
                String err = getResponceErr();
                // A null context means the fragment has detached. It returns before touching the
                // list or calling super.onComplete.
                if (getContext() == null)
                    return;
                // On error the list is kept, so the user can retry the same selection.
                if (err == null) {
                    pendingInstallList.clear();
                    updateButtons();
                }
                showCompletionDialog(err);
                super.onComplete();
            }

        });
    }

    /**
     * A non-null message is treated as an error and shown as a warning with that text. Null shows
     * the fixed success text, and closing it leaves this screen if an activity is still attached.
     */
    private void showCompletionDialog(String message) {
        if (message != null) {
            Dialogs.openGenericDialogDialog(getContext(), R.string.warning, message, Integer.valueOf(android.R.drawable.ic_dialog_alert),
                    new Dialogs.AbstarctDialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
        } else {
            Dialogs.openGenericDialogDialog(getContext(), R.string.success, R.string.emm_command_sent_warning, Integer.valueOf(android.R.drawable.ic_dialog_info), new Dialogs.AbstarctDialogDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    MainLockActivity activity = getMainLockActivity();
                    if (activity != null) {
                        activity.navigateToFragment(1);
                    }
                }
            });
        }

    }

    /**
     * Requires an attached activity; it casts that activity's Application.
     */
    private final MyApplication getMyApplication() {
        return (MyApplication) getActivity().getApplication();
    }

    /**
     * Returns null when the fragment is detached, which is why several callers check the result.
     */
    private MainLockActivity getMainLockActivity() {
        MainLockActivity mainLockActivity = (MainLockActivity) getActivity();
        return mainLockActivity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.emm_menu_id_add_app_id:
                startAppIdDialog();
                break;
            case R.id.emm_menu_id_cancel:
                getMainLockActivity().navigateToFragment(1);
                break;
            case R.id.emm_menu_id_googleplay:
                startEmmGooglePlay();
                break;
            case R.id.emm_menu_id_reload:
                startEmmGooglePlay();
                break;

            case R.id.emm_menu_id_save:
                save();
                break;
        }

        return false;
    }

    /**
     * Keeps only the text after the first "/", e.g. "abc/def" becomes "def". A name with no slash
     * is used as is. A null name or user is concatenated into the query as the text "null".
     */
    private void startEmmGooglePlay() {
        webView.setVisibility(View.VISIBLE);
        PrefUtils eprefUtils = getMainLockActivity().getDefaultPrefUtils();
        String entName = eprefUtils.getString(R.string.pref_local_key_enterprise_enterpriseName, null);
        if (entName != null) {
            int idx = entName.indexOf("/");
            if (idx != -1) {
                entName = entName.substring(idx + 1);
            }
        }
        String user = prefUtils.getString(R.string.pref_key_user_id, null);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getMainLockActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;


        // Leaves 100 px plus a third of the screen for the rest of the layout, e.g. 1920 px tall
        // gives 1920 - 100 - 640 = 1180.
        int height = screenHeight - 100 - screenHeight / 3;
        // Takes the smaller of twice the width in dp and the width minus 50 px. For example, 1080
        // px at 420 dpi is 411.4 dp; doubled that is 822.9, against 1030, so 822 after the int
        // cast.
        int width = (int) Math.min(2 * convertPixelsToDp(screenWidth, getContext()), screenWidth - 50);


        // The host is derived from the Firebase project id. The query passes the enterprise name,
        // the width and height computed above, and the user id to the cloud function.
        String gPlayUrl = "https://us-central1-" + Utils.getFirebaseForFunctions(getContext()).getOptions().getProjectId() + ".cloudfunctions.net/emmplaystore?emmid=" + entName + "&w=" + width + "&h=" + height + "&user=" + user;
        webView.loadUrl(gPlayUrl);
    }

    /**
     * Uses 160 dpi as the baseline, e.g. 10 dp at 320 dpi gives 20 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel, e.g. 20 px at 320 dpi gives 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Opens the managed Play web site in a Custom Tab instead of the embedded WebView, and records
     * that it was opened. Without a browser that handles custom tabs, it shows a warning and
     * reports the exception. Any other failure is reported, and the URL is then opened with a
     * plain ACTION_VIEW intent.
     */
    private void startEmmGooglePlay0() {
        PrefUtils eprefUtils = getMainLockActivity().getDefaultPrefUtils();
        String entName = eprefUtils.getString(R.string.pref_local_key_enterprise_enterpriseName, null);
        if (entName != null) {
            int idx = entName.indexOf("/");
            if (idx != -1) {
                entName = entName.substring(idx + 1);
            }
        }
        String user = prefUtils.getString(R.string.pref_key_user_id, null);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getMainLockActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            builder.setCloseButtonIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_arrow_back_3x));

            final CustomTabsIntent switchingNewTabActivity = builder.build();

            switchingNewTabActivity.launchUrl(getMainLockActivity(), Uri.parse("https://play.google.com/work"));
            // apply persists the flag written by put.
            prefUtils.put(R.string.pref_local_key_opened_play_store, Boolean.valueOf(true));
            prefUtils.apply();
        } catch (ActivityNotFoundException e) {
            Dialogs.openGenericDialogDialog(getContext(), R.string.warning, getString(R.string.chrome_missing_warning), Integer.valueOf(android.R.drawable.ic_dialog_alert),
                    new Dialogs.AbstarctDialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
            FirebaseCrashlytics.getInstance().recordException(e);


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/work"));
            startActivity(i);
        }
    }

    /**
     * Needs mConnection to have delivered a client first; the callback overrides nothing.
     */
    private CustomTabsSession getSession() {
        return mClient.newSession(new CustomTabsCallback() {
        });
    }

    /**
     * Only checks that an activity is attached; there is no further work on load completion.
     */
    @Override
    public void onLoadComplete() {
        MainLockActivity a = getMainLockActivity();
        if (a == null) {
            return;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onDirtyStateChanged(boolean isDirty) {
    }

    class JavaScriptReceiver {


        @JavascriptInterface
        public void appSelected(String jsonString) throws JSONException {
            System.err.println("App selected " + jsonString);

            // Expects an object such as {"packageName":"com.example.app"}. If the key is missing,
            // get throws JSONException before anything is posted, and the list stays unchanged.
            JSONObject obj = new JSONObject(jsonString);
            final String packageName = obj.get("packageName").toString();

            getMainLockActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The success dialog appears even when the package was already pending,
                    // because only the add itself is skipped.
                    if (pendingInstallList.indexOf(packageName) == -1) {
                        pendingInstallList.add(packageName);
                    }
                    EmmAppSelfInstallFragment.this.updateButtons();
                    String message = EmmAppSelfInstallFragment.this.getContext().getString(R.string.emm_pending_list_add_info, packageName);
                    Dialogs.openGenericDialogDialog(EmmAppSelfInstallFragment.this.getContext(), R.string.success, message,
                            Integer.valueOf(android.R.drawable.ic_dialog_info), new Dialogs.AbstarctDialogDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                }
            });
        }
    }

}
