/*
 * Shows a full-screen chat overlay from a background service by adding a view straight to the
 * WindowManager. Callers use the static show, showNag and hide helpers, which all send start
 * intents. When overlay permission is granted and the operating mode is not remote, onStartCommand
 * builds the overlay; otherwise it opens NoLauncherDedicatedMessengerActivity. The view moves
 * through HIDDEN, SHOWING, SHOWN and HIDING, and the end callbacks of the optional show and hide
 * animations advance it. Back and Home presses go back through hide, which removes the view and
 * stops the service.
 */
package com.evdevel.apctools.locker.lock;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.HomeWatcher;
import com.evdevel.apctools.locker.ui.ChatModel;
import com.evdevel.apctools.locker.ui.NoLauncherDedicatedMessengerActivity;
import com.evdevel.apctools.locker.util.PrefUtils;

public class ChatService extends Service implements View.OnClickListener, View.OnKeyListener {

    /**
     * ACTION_START and ACTION_START_NAG both show the overlay; the nag action also switches the
     * new ChatModel into nag mode. EXTRA_PREFERENCES carries a serialized LockPreferences that
     * beforeInflate reads in place of the defaults.
     */
    public static final String ACTION_START = ChatService.class.getName() + ".action.start";
    public static final String ACTION_START_NAG = ChatService.class.getName() + ".action.startnag";
    public static final String EXTRA_PREFERENCES = ChatService.class.getName() + ".extra.options";

    /**
     * Only sent by hide(), so an outside intent cannot use it unless it names this service
     * explicitly.
     */
    private static final String ACTION_HIDE = ChatService.class.getName() + ".action.hide";
    /**
     * These two extras are put on the activity intent only when onStartCommand falls back to
     * opening the messenger activity.
     */
    public static final String ACTION_START_EXTRA_KEY = "chat.EXTRA";
    public static final String ACTION_START_EXTRA_MESSENGER_IN_MAIN = "EXTRA_MESSENGER_IN_MAIN";
    /**
     * Both flags gate the verbose state logging in the binding and view code.
     */
    private static final boolean DEBUG_BIND = true;
    private static final boolean DEBUG_VIEW = true;
    public static final String CLASSNAME = "com.evdevel.apctools.locker.lock.ChatService";

    private static final String TAG = ChatService.class.getSimpleName();

    /**
     * Hiding goes through onStartCommand rather than calling finish() directly, so the Back and
     * Home handlers inside the service and any outside Context share one path.
     */
    public static final void hide(Context ctx) {
        Intent intent = new Intent(ctx, ChatService.class);
        intent.setAction(ACTION_HIDE);
        ctx.startService(intent);
    }


    /**
     * The "pref" extra names the PrefUtils store the ChatModel is built from; onStartCommand
     * ignores a start intent without it.
     */
    public static void show(Context ctx, String key) {
        Log.d(TAG, "show");
        Intent intent = new Intent(ctx, ChatService.class);
        intent.setAction(ACTION_START);
        intent.putExtra("pref", key);
        ctx.startService(intent);

    }

    public static void showNag(Context ctx, String key) {
        Log.d(TAG, "show");
        Intent intent = new Intent(ctx, ChatService.class);
        intent.setAction(ACTION_START_NAG);
        intent.putExtra("pref", key);
        ctx.startService(intent);

    }

    /**
     * Doubles the sample size while halving both dimensions still leaves each at or above the
     * request. For example, 4000x3000 with a request of 1000x700 goes 2000x1500 (2), then 1000x750
     * (4), then stops at 500 < 1000, so it returns 4. It returns 1 when either side is below twice
     * the request. outWidth and outHeight must already be filled in.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;


        // Halving happens before the comparison, so the returned factor never shrinks either side
        // below the requested size.
        while (((width /= 2) >= reqWidth) && ((height /= 2) >= reqHeight)) {

            //halve image size, and again.
            inSampleSize *= 2;
        }

        return inSampleSize;

    }

    /**
     * Only a HIDDEN view can be shown. SHOWING and HIDING mean the matching animation field is
     * set, because the no-animation paths jump straight to SHOWN or HIDDEN.
     */
    private enum ViewState {
        SHOWING,   // Partially animated in
        SHOWN,
        HIDING,      // Partially animated out
        HIDDEN
    }

    /**
     * Tracks the connection to AppLockService through mConnection; onDestroy unbinds whenever the
     * state is not NOT_BOUND.
     */
    private enum ServiceState {
        NOT_BOUND,
        BINDING,
        BOUND,
        UNBINDING
    }


    private enum LeftButtonAction {
        BACK,
        CANCEL
    }

    /**
     * Last accepted start intent. beforeInflate reads its action and extras, and the next start
     * compares its "pref" key to decide whether to tear down the current view.
     */
    private Intent mIntent;
    /**
     * Set in beforeInflate; supplies the orientation and the show and hide animation resources and
     * durations.
     */
    private LockPreferences options;
    private WindowManager mWindowManager;
    private View mRootView;
    private WindowManager.LayoutParams mLayoutParams;
    private Animation mAnimShow;
    private Animation mAnimHide;
    private ViewState mViewState = ViewState.HIDDEN;
    private HomeWatcher mHomeWatcher;
    private ServiceState mServiceState = ServiceState.NOT_BOUND;
    private AppLockService mAppLockService;
    /**
     * Replaced on each showView that inflates; onStartCommand sets nag mode on it after showView
     * returns.
     */
    private ChatModel mChatModel;
    private String mAction;


    // Public Service implementation --------------------------------------------------------------------------------


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory()");
    }

    public void onCreate() {
        super.onCreate();
    }



    /**
     * Runs every action on the main thread: hide, ignore, or show. A show needs ACTION_START or
     * ACTION_START_NAG plus a non-null "pref" extra.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return Service.START_NOT_STICKY;
        String action = intent.getAction();
        Log.d(TAG, "action: " + action);
        if (ACTION_HIDE.equals(action)) {
            finish();
            return Service.START_NOT_STICKY;
        }
        if (!(ACTION_START.equals(action) | ACTION_START_NAG.equals(action)))
            return Service.START_NOT_STICKY;
        Bundle b = intent.getExtras();
        if (b == null)
            return Service.START_NOT_STICKY;

        String key = b.getString("pref");
        if (key == null)
            return Service.START_NOT_STICKY;
        PrefUtils pref = new PrefUtils(this, "default");
        // The overlay is used only when permission is granted and the mode is not remote;
        // otherwise chat opens in the activity.
        if (Utils.verifyWindowOverlay(this) && pref.getInt(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_CLIENT) != Constants.OPERATING_MODE_REMOTE) {
            if (mIntent != null) {
                // A different key first hides the current view without stopping the service. If
                // that started a hide animation, the animation is cancelled and the view removed
                // at once, so showView below finds HIDDEN. The same key leaves the existing view
                // in place.
                if (!key.equals(mIntent.getExtras().getString("pref"))) {
                    hideView(false);
                    if (mViewState == ViewState.HIDING) {
                        cancelAnimations();
                        onViewHidden(false);
                    }
                }
            }

            // Stored before showView because beforeInflate reads the action and extras from
            // mIntent.
            mIntent = intent;
            showView(key);
            mChatModel.setNagMode(ACTION_START_NAG.equals(action));
        } else {
            // A service Context needs FLAG_ACTIVITY_NEW_TASK to start an activity; SINGLE_TOP with
            // CLEAR_TOP reuses an existing instance instead of stacking another.
            Intent openMainIntent = new Intent(this, NoLauncherDedicatedMessengerActivity.class);
            openMainIntent.putExtra(ACTION_START_EXTRA_KEY, ACTION_START_EXTRA_MESSENGER_IN_MAIN);
            openMainIntent.putExtra("pref", key);
            openMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(openMainIntent);

        }

        // Every path returns NOT_STICKY, so the system does not recreate the service after a kill;
        // the null-intent check above covers other redeliveries.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The model is released before the service tears down.
        if (mChatModel != null) {
            mChatModel.onDestroy();
        }
        super.onDestroy();
        if (DEBUG_BIND) Log.v(TAG, "onDestroy (mServiceState=" + mServiceState + ")");

        if (mServiceState != ServiceState.NOT_BOUND) {
            if (DEBUG_BIND) Log.v(TAG, "onDestroy unbinding");

            unbindService(mConnection);
            mServiceState = ServiceState.NOT_BOUND;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    /**
     * Consumes every key so nothing passes through the overlay; Back also hides it and stops the
     * service.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return true;
        }
    }

    // Util functions -----------------------------------------------------------------------------------------------

    private static int getLandscapeCompat() {
        // SENSOR_LANDSCAPE, which allows both landscape directions, exists only from Gingerbread
        // on; older versions get fixed landscape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

    }

    /**
     * Maps the options.orientation string to an ActivityInfo constant. Unknown or null values give
     * UNSPECIFIED. Needs options to be loaded first.
     */
    private int getScreenOrientation() {
        int orientation;
        String orientPortrait = getString(R.string.pref_val_orientation_portrait);
        String orientAutoRotate = getString(R.string.pref_val_orientation_auto_rotate);
        String orientLandscape = getString(R.string.pref_val_orientation_landscape);
        int defaultOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        if (orientPortrait.equals(options.orientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientLandscape.equals(options.orientation)) {
            orientation = getLandscapeCompat();
        } else if (orientAutoRotate.equals(options.orientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            orientation = defaultOrient;
        }
        return orientation;
    }


    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private android.graphics.Point getSizeCompat(Display display) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        android.graphics.Point size = new android.graphics.Point();
        if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } else {
            display.getSize(size);
        }
        return size;
    }

    /**
     * Passes true, so the service stops once the view is gone.
     */
    private void finish() {
        hideView(true);
    }

    /**
     * When a hide is requested while the view is already animating out, the view is removed at
     * once. When it is already hidden, the call only stops the home watcher and, if asked, the
     * service.
     */
    private void hideView(boolean stopSelf) {
        if (DEBUG_VIEW) Log.v(TAG, "called hideView (mViewState=" + mViewState + ")");

        if (mViewState == ViewState.HIDING || mViewState == ViewState.HIDDEN) {
            if (DEBUG_VIEW)
                Log.w(TAG, "called hideView not hiding (mViewState=" + mViewState + ")");

            onViewHidden(stopSelf);
        } else {
            // A running show animation is cancelled first so its callback cannot later set SHOWN
            // over HIDING.
            if (mViewState == ViewState.SHOWING) {
                cancelAnimations();
            }
            // Set before hideViewAnimate because the no-animation path calls onViewHidden
            // synchronously, and onViewHidden removes the view only when the state is not already
            // HIDDEN.
            mViewState = ViewState.HIDING;
            hideViewAnimate(stopSelf);
        }
    }

    private void hideViewAnimate(final boolean stopSelf) {
        if (DEBUG_VIEW)
            Log.v(TAG, "called hideViewAnimate (mViewState=" + mViewState + ")");

        // A zero resource id or zero duration skips animation and removes the view immediately.
        if (options.hideAnimationResId == 0 || options.hideAnimationMillis == 0) {
            onViewHidden(stopSelf);
        } else {
            mAnimHide = AnimationUtils.loadAnimation(this, options.hideAnimationResId);
            mAnimHide.setDuration(options.hideAnimationMillis);
            mAnimHide.setFillEnabled(true);
            mAnimHide.setDetachWallpaper(false);
            mAnimHide.setAnimationListener(new BaseAnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posts onViewHidden to the current looper so the view is removed after the
                    // animation's end callback returns, not from inside it.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            onViewHidden(stopSelf);
                        }

                    });
                }
            });
            mRootView.startAnimation(mAnimHide);

        }
    }

    /**
     * Picks the animation by mViewState. Relies on the rule that SHOWING and HIDING always have
     * their animation field set.
     */
    private void cancelAnimations() {
        if (DEBUG_VIEW) Log.v(TAG, "called hideViewCancel (mViewState=" + mViewState + ")");
        if (mViewState == ViewState.HIDING) {
            // Cancel a hide animation, so onViewHidden() won't be called.
            mAnimHide.setAnimationListener(null);
            mAnimHide.cancel();
            mAnimHide = null;
        } else if (mViewState == ViewState.SHOWING) {
            // Cancel a show animation, so onViewShown() won't be called.
            mAnimShow.setAnimationListener(null);
            mAnimShow.cancel();
            mAnimShow = null;
        }
    }


    /**
     * Removes the view only on the first transition to HIDDEN, so repeated calls are harmless. The
     * home watcher is stopped on every call.
     */
    private void onViewHidden(boolean stopSelf) {
        if (DEBUG_VIEW) Log.v(TAG, "called onViewHidden (mViewState=" + mViewState + ")");
        if (mViewState != ViewState.HIDDEN) {
            mViewState = ViewState.HIDDEN;
            mWindowManager.removeView(mRootView);
        }
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
        }
        mAnimHide = null;
        if (stopSelf) {
            stopSelf();
        }
    }

    /**
     * Also sets mWindowManager, which showView and onViewHidden need, so it must run before
     * either. The theme is set before inflation so the model's layout resolves LockActivityTheme
     * attributes.
     */
    private View inflateRootView() {
        if (DEBUG_VIEW) Log.v(TAG, "called inflateRootView (mViewState=" + mViewState + ")");

        LayoutInflater inflater;
        android.view.ViewGroup container;
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);

        int theme = R.style.LockActivityTheme;

        setTheme(theme);

        // The container intercepts Back itself, because the overlay window gets key events without
        // an activity to handle them.
        container = new RelativeLayout(this) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ChatService.hide(ChatService.this);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // A fresh watcher is created on each inflate and stopped in onViewHidden.
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                ChatService.hide(ChatService.this);
            }

            @Override
            public void onHomeLongPressed() {
                ChatService.hide(ChatService.this);
            }
        });

        mHomeWatcher.startWatch();


        // mChatModel must already exist; showView creates it just before this call.
        mChatModel.onCreateView(inflater, container, true);


        return container;
    }

    /**
     * Returns false without a stored intent or action; otherwise it fills options and
     * mLayoutParams, which showView and the animation code rely on.
     */
    private boolean beforeInflate() {
        if (mIntent == null) {
            return false;
        }

        mAction = mIntent.getAction();
        if (mAction == null) {
            Log.w(TAG, "Finishing: No action specified");
            return false;
        }

        if (mIntent.hasExtra(EXTRA_PREFERENCES)) {
            options = (LockPreferences) mIntent.getSerializableExtra(EXTRA_PREFERENCES);
        } else {
            options = new LockPreferences(this);
        }

        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE. NOT_TOUCH_MODAL with WATCH_OUTSIDE_TOUCH lets touches outside the window
        // reach what lies beneath and reports them as outside events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        } else {
            //noinspection deprecation
            mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }
        mLayoutParams.screenOrientation = getScreenOrientation();

        return true;
    }

    private void afterInflate() {
    }

    /**
     * The order matters: cancel animations, require HIDDEN, load options, build the model,
     * inflate, add to the window, then animate in.
     */
    private void showView(String prefKey) {
        if (DEBUG_VIEW) Log.v(TAG, "called showView (mViewState=" + mViewState + ")");

        if (mViewState == ViewState.HIDING || mViewState == ViewState.SHOWING) {
            // Cancel existing animations
            cancelAnimations();
        }
        if (mViewState != ViewState.HIDDEN) {
            if (DEBUG_VIEW) Log.w(TAG, "called showView but was not hidden");
            return;
        }
        beforeInflate();
        mChatModel = new ChatModel(this, new PrefUtils(this, prefKey));
        mRootView = inflateRootView();

        // Without overlay permission on M and later it returns before addView, leaving the state
        // HIDDEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Utils.verifyWindowOverlay(this)) {
                return;
            }
        }

        mWindowManager.addView(mRootView, mLayoutParams);
        afterInflate();
        // Set before showViewAnimate because the no-animation path goes straight to SHOWN.
        mViewState = ViewState.SHOWING;
        showViewAnimate();
    }

    private void showViewAnimate() {
        if (DEBUG_VIEW) Log.v(TAG, "called showViewAnimate (mViewState=" + mViewState + ")");

        // As with hiding, a zero resource or duration skips the animation.
        if (options.showAnimationResId == 0 || options.showAnimationMillis == 0) {
            onViewShown();
        } else {
            mAnimShow = AnimationUtils.loadAnimation(this, options.showAnimationResId);
            mAnimShow.setAnimationListener(new BaseAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onViewShown();
                }
            });
            mAnimShow.setDuration(options.showAnimationMillis);
            mAnimShow.setFillEnabled(true);
            mRootView.startAnimation(mAnimShow);
        }
    }

    /**
     * Clears mAnimShow so a later cancelAnimations does not touch a finished animation.
     */
    private void onViewShown() {
        if (DEBUG_VIEW) Log.v(TAG, "called onViewShown (mViewState=" + mViewState + ")");
        mViewState = ViewState.SHOWN;
        mAnimShow = null;
    }

    /**
     * Supplies empty callbacks so the anonymous listeners above override only onAnimationEnd.
     */
    private abstract static class BaseAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    }

    /**
     * The cast requires the binder to come from AppLockService in the same process. Disconnection
     * resets only the state, not mAppLockService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder b) {
            if (DEBUG_BIND)
                Log.v(TAG, "Service bound (mServiceState=" + mServiceState + ")");
            AppLockService.LocalBinder binder = (AppLockService.LocalBinder) b;
            mAppLockService = binder.getInstance();
            mServiceState = ServiceState.BOUND;
        }

        public void onServiceDisconnected(ComponentName className) {
            if (DEBUG_BIND)
                Log.v(TAG, "Unbound service (mServiceState=" + mServiceState + ")");
            mServiceState = ServiceState.NOT_BOUND;
        }
    };
}
