package com.evdevel.apctools.locker.ui;

import static com.evdevel.apctools.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The parent's way in, as the app starts it: sign-up, e-mail confirmation, sign-in, and the
 * settings screen behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLockActivityTest {

    private final AppDriver driver = new AppDriver();
    private MainLockActivity activity;

    @Before
    public void start() {
        activity = driver.start();
    }

    @Test
    public void aNewParentSignsUpConfirmsAndSignsInToHome() {
        assertTrue(driver.screen() instanceof LoginFragment);
        driver.signUpOnScreen();
        assertTrue(driver.screen() instanceof LoginFragment);

        driver.signInOnScreen(AppDriver.PASSWORD);
        assertTrue(driver.screen() instanceof HomeFragment);
        assertTrue(activity.getMyApplication().isLoggedIn());
        assertEquals(Utils.getFirebaseAuth(activity).getCurrentUser().getUid(), activity.getDefaultPrefUtils().getUserId());
    }

    @Test
    public void anUnconfirmedAccountGetsTheActivationDialogUntilConfirmed() {
        Utils.getFirebaseAuth(activity).createUserWithEmailAndPassword(AppDriver.EMAIL, AppDriver.PASSWORD);
        idle();
        driver.signInOnScreen(AppDriver.PASSWORD);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.activate_acct_msg), shadowOf(dialog).getMessage().toString());
        assertTrue(driver.screen() instanceof LoginFragment);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        driver.signInOnScreen(AppDriver.PASSWORD);
        assertTrue(driver.screen() instanceof HomeFragment);
    }

    @Test
    public void aWrongPasswordShowsTheFailureAndStaysOnLogin() {
        driver.signUpOnScreen();
        driver.signInOnScreen("wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.login_failed_msg)));
        assertTrue(driver.screen() instanceof LoginFragment);
        assertFalse(activity.getMyApplication().isLoggedIn());

        // the screens behind the login stay closed
        activity.navigateToFragment(5);
        idle();
        assertTrue(driver.screen() instanceof LoginFragment);
    }

    private void openSettingsAndClick(int title) {
        driver.signUpAndIn();
        driver.openFromDrawer(R.string.fragment_title_settings);
        assertTrue(driver.screen() instanceof SettingsFragment);

        RecyclerView list = driver.view(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        rowWithText(list, activity.getString(title)).performClick();
        idle();
    }

    private SharedPreferences settingsFile() {
        return activity.getSharedPreferences(activity.getPrefUtils().getSettingsFileName(), Context.MODE_PRIVATE);
    }

    @Test
    public void aProSettingStaysAsItIsWithoutSubscriptionAndOffersOne() {
        openSettingsAndClick(R.string.pref_tit_allow_launcher_icon);
        assertFalse(settingsFile().getBoolean(activity.getString(R.string.pref_key_allow_launcher_icon), false));
        assertEquals(activity.getString(R.string.purchase_msg),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void theMessengerSettingGivesTheMessengerItsLauncherEntry() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        assertEquals(1, activity.getPackageManager().queryIntentActivities(launcher, 0).size());
        openSettingsAndClick(R.string.pref_tit_messenger_separate_launcher);
        ActivityInfo entry = null;
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
            entry = info.activityInfo.name.equals(MainLockActivity.class.getName()) ? entry : info.activityInfo;
        }
        assertEquals(DedicatedMessengerActivity.class.getName(), entry.name);
        AppCompatActivity messenger = Robolectric.buildActivity(DedicatedMessengerActivity.class,
                launcher.setClassName(entry.packageName, entry.name)).setup().get();
        idle();
        assertTrue(messenger.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);
        assertEquals(activity.getString(R.string.messenger_launcher_entry), messenger.getTitle().toString());
    }

    @Test
    public void theNeutralNameSettingRenamesTheForegroundNotification() {
        // the lock engine started with the app shows its notification under the app's name
        Robolectric.buildService(AppLockService.class, driver.takeStarted(AppLockService.class, null)).create().startCommand(0, 1);
        // the settings screen stores the setting in the client's settings file
        openSettingsAndClick(R.string.pref_tit_neutral_naming);
        assertTrue(settingsFile().getBoolean(activity.getString(R.string.pref_key_useNeutralNaming), false));
        AppLockService restarted = Robolectric.buildService(AppLockService.class, driver.takeStarted(AppLockService.class, null))
                .create().startCommand(0, 1).get();
        Notification shown = shadowOf(restarted).getLastForegroundNotification();
        String neutral = activity.getString(R.string.neutral_application_name);
        assertEquals(neutral, shadowOf(shown).getContentTitle());
        assertEquals(neutral, activity.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()).getName());
        // a tap opens the messenger
        assertEquals(ChatService.ACTION_START, shadowOf(shown.contentIntent).getSavedIntent().getAction());
    }

    private static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
