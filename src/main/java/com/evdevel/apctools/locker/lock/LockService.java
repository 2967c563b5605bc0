package com.evdevel.apctools.locker.lock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;

/**
 * Shows the lock screen over other apps, and the screen that creates the quick-unlock password
 * or pattern. Both are one overlay window (like ChatService's) that asks for a password or has a
 * pattern drawn, as the stored lock type says. The secret is kept in the device's settings
 * (pref_key_password, with pref_key_lock_type and pref_key_pattern_size); the right one unlocks
 * the app, which AppLockService then leaves alone while it is in front.
 */
public class LockService extends Service {

    public static final int LOCK_TYPE_PASSWORD = 1;
    public static final int LOCK_TYPE_PATTERN = 2;
    private static final String ACTION_LOCK = LockService.class.getName() + ".action.lock";
    private static final String ACTION_CREATE = LockService.class.getName() + ".action.create";
    private static final String ACTION_HIDE = LockService.class.getName() + ".action.hide";
    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_LOCK_TYPE = "lock_type";
    private static final String EXTRA_PATTERN_SIZE = "pattern_size";

    private PrefUtils mPrefUtils;
    private WindowManager mWindowManager;
    private View mRootView;
    private TextView mMessageView;
    private EditText mPasswordView;
    private String mAction;
    private String mLockedPackage;
    private int mLockType;
    private int mPatternSize;
    /**
     * While creating: the secret entered first, to be entered again.
     */
    private String mFirstEntry;

    /**
     * Opens the screen that creates the quick-unlock secret: lockType 1 a password, 2 a pattern of
     * the stored pattern size.
     */
    public static void showCreate(Context context, int lockType) {
        PrefUtils prefs = new PrefUtils(context, PrefUtils.PREF_FILE_CLIENT_DEFAULT);
        showCreate(context, lockType, getPatternSize(context, prefs));
    }

    /**
     * As showCreate(Context, int), for a pattern of patternSize x patternSize dots.
     */
    public static void showCreate(Context context, int lockType, int patternSize) {
        context.startService(new Intent(context, LockService.class).setAction(ACTION_CREATE)
                .putExtra(EXTRA_LOCK_TYPE, lockType).putExtra(EXTRA_PATTERN_SIZE, patternSize));
    }

    /**
     * Shows the lock screen over the app of packageName.
     */
    public static void show(Context context, String packageName) {
        context.startService(new Intent(context, LockService.class).setAction(ACTION_LOCK)
                .putExtra(EXTRA_PACKAGE, packageName));
    }

    public static void hide(Context context) {
        context.startService(new Intent(context, LockService.class).setAction(ACTION_HIDE));
    }

    /**
     * Brings the home screen to the front.
     */
    public static void goHome(Context context) {
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static int getPatternSize(Context context, PrefUtils prefs) {
        return Integer.parseInt(prefs.getString(R.string.pref_key_pattern_size,
                context.getString(R.string.pref_def_pattern_size)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_HIDE.equals(action)) {
            finish();
        } else if (ACTION_LOCK.equals(action) || ACTION_CREATE.equals(action)) {
            mPrefUtils = new PrefUtils(this, PrefUtils.PREF_FILE_CLIENT_DEFAULT);
            mAction = action;
            mFirstEntry = null;
            if (ACTION_LOCK.equals(action)) {
                mLockedPackage = intent.getStringExtra(EXTRA_PACKAGE);
                mLockType = mPrefUtils.getInt(R.string.pref_key_lock_type, LOCK_TYPE_PASSWORD);
                mPatternSize = getPatternSize(this, mPrefUtils);
            } else {
                mLockType = intent.getIntExtra(EXTRA_LOCK_TYPE, LOCK_TYPE_PASSWORD);
                mPatternSize = intent.getIntExtra(EXTRA_PATTERN_SIZE, 3);
            }
            if (Utils.verifyWindowOverlay(this)) {
                showView();
            } else if (ACTION_LOCK.equals(action)) {
                // without the lock screen the locked app is at least kept out of sight
                goHome(this);
            } else {
                Toast.makeText(this, R.string.explanation_access_to_overlay_is_not_enabled, Toast.LENGTH_LONG).show();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeView();
        super.onDestroy();
    }

    private void finish() {
        removeView();
        stopSelf();
    }

    private void removeView() {
        if (mRootView != null) {
            mWindowManager.removeView(mRootView);
            mRootView = null;
        }
    }

    private void showView() {
        removeView();
        setTheme(R.style.LockActivityTheme);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ViewGroup container = new FrameLayout(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onBack();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        LayoutInflater.from(this).inflate(R.layout.lock_screen, container, true);
        mMessageView = (TextView) container.findViewById(R.id.lock_message);
        mPasswordView = (EditText) container.findViewById(R.id.lock_password);
        TextView okButton = (TextView) container.findViewById(R.id.lock_ok);
        FrameLayout patternFrame = (FrameLayout) container.findViewById(R.id.lock_pattern);
        boolean pattern = mLockType == LOCK_TYPE_PATTERN;
        mPasswordView.setVisibility(pattern ? View.GONE : View.VISIBLE);
        okButton.setVisibility(pattern ? View.GONE : View.VISIBLE);
        patternFrame.setVisibility(pattern ? View.VISIBLE : View.GONE);
        if (pattern) {
            patternFrame.addView(new PatternView(this, mPatternSize));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSecretEntered(mPasswordView.getText().toString());
            }
        });
        if (ACTION_LOCK.equals(mAction)) {
            String message = mPrefUtils.getString(R.string.pref_key_lock_message, "");
            mMessageView.setText(message.isEmpty() ? getString(R.string.lock_screen_msg) : message);
        } else {
            mMessageView.setText(pattern ? R.string.lock_create_pattern_msg : R.string.new_password_hint);
            okButton.setText(android.R.string.ok);
        }

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        mRootView = container;
        mWindowManager.addView(mRootView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.OPAQUE));
    }

    /**
     * Back leaves a lock screen for the home screen, and closes the create screen.
     */
    private void onBack() {
        if (ACTION_LOCK.equals(mAction)) {
            goHome(this);
        }
        finish();
    }

    private void onSecretEntered(String secret) {
        mPasswordView.setText("");
        if (secret.isEmpty()) {
            return;
        }
        if (ACTION_LOCK.equals(mAction)) {
            String stored = mPrefUtils.getString(R.string.pref_key_password, "");
            if (!stored.isEmpty() && stored.equals(secret)) {
                AppLockService.notifyAppUnlocked(this, mLockedPackage);
                finish();
            } else {
                mMessageView.setText(R.string.lock_wrong_secret_msg);
            }
        } else if (mFirstEntry == null) {
            mFirstEntry = secret;
            mMessageView.setText(R.string.repeat_password_hint);
        } else if (mFirstEntry.equals(secret)) {
            mPrefUtils.put(R.string.pref_key_password, secret);
            mPrefUtils.put(R.string.pref_key_lock_type, mLockType);
            mPrefUtils.put(R.string.pref_key_pattern_size, String.valueOf(mPatternSize));
            mPrefUtils.apply();
            finish();
        } else {
            mFirstEntry = null;
            mMessageView.setText(R.string.new_pass_match_err);
        }
    }

    /**
     * Dots in a size x size grid; a stroke through them enters the pattern as the numbers of the
     * dots in the order passed, e.g. "0-1-2-5".
     */
    private class PatternView extends View {
        private final int mSize;
        private final ArrayList<Integer> mDots = new ArrayList<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PatternView(Context context, int size) {
            super(context);
            mSize = size;
            mPaint.setStrokeWidth(8);
        }

        private float getCellSize() {
            return Math.min(getWidth(), getHeight()) / (float) mSize;
        }

        private float getCenter(int index) {
            return getCellSize() * (index + 0.5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < mSize * mSize; i++) {
                mPaint.setColor(mDots.contains(i) ? Color.rgb(0x4C, 0xAF, 0x50) : Color.DKGRAY);
                canvas.drawCircle(getCenter(i % mSize), getCenter(i / mSize), getCellSize() / 8, mPaint);
            }
            for (int i = 1; i < mDots.size(); i++) {
                int from = mDots.get(i - 1);
                int to = mDots.get(i);
                canvas.drawLine(getCenter(from % mSize), getCenter(from / mSize), getCenter(to % mSize),
                        getCenter(to / mSize), mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float cell = getCellSize();
            int column = (int) (event.getX() / cell);
            int row = (int) (event.getY() / cell);
            // a dot is passed near its centre, so that strokes can pass between dots diagonally
            if (column < mSize && row < mSize && Math.hypot(event.getX() - getCenter(column),
                    event.getY() - getCenter(row)) < cell / 3 && !mDots.contains(row * mSize + column)) {
                mDots.add(row * mSize + column);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                String pattern = TextUtils.join("-", mDots);
                mDots.clear();
                onSecretEntered(pattern);
            }
            invalidate();
            return true;
        }
    }
}
