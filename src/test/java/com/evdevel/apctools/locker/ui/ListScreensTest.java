package com.evdevel.apctools.locker.ui;

import static com.evdevel.apctools.AppDriver.find;
import static com.evdevel.apctools.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.appselect.AppListElement;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * The apps list and the policy list, opened from the drawer of MainLockActivity by a signed-in parent.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private final AppDriver driver = new AppDriver();
    private MainLockActivity activity;

    @Before
    public void signIn() {
        // the list loaders run at once, their results arrive when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = driver.start();
        driver.signUpAndIn();
    }

    private static View rowWithText(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.list_item_string);
            if (name == null) name = row.findViewById(R.id.app_list_Name);
            if (name != null && text.equals(name.getText().toString())) return row;
        }
        return null;
    }

    private static View rowWithTitle(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(androidx.appcompat.R.id.title);
            if (t != null && title.contentEquals(t.getText())) return row;
        }
        return null;
    }

    @Test
    public void thePolicyListListsAStoredPolicyAndDeletesIt() {
        PrefUtils prefUtils = activity.getPrefUtils();
        prefUtils.saveAppPolicy("homework", new AppPolicy(AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK).toString());
        driver.openFromDrawer(R.string.available_policies_title);
        ListView list = driver.view(R.id.policyListView);
        View row = rowWithText(list, "homework");
        assertNotNull(row);
        assertEquals(View.GONE, rowWithText(list, activity.getString(R.string.policy_name_master_lock)).findViewById(R.id.delete_btn).getVisibility());

        row.findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefUtils.hasAppPolicy("homework"));
        assertEquals(null, rowWithText(list, "homework"));
    }

    @Test
    public void theAppsListShowsAnInstalledAppAndPutsItInANewGroup() throws Exception {
        ComponentName launcher = new ComponentName("org.example.game", "org.example.game.Main");
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = launcher.getPackageName();
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = launcher.getPackageName();
        packageInfo.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        driver.openFromDrawer(R.string.fragment_title_apps);
        ListView list = driver.view(R.id.lvAppList);
        View row = rowWithText(list, "Game");
        assertNotNull(row);

        shadowOf(activity).clickMenuItem(R.id.apps_menu_add_group);
        AlertDialog newGroup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newGroup.findViewById(R.id.input)).setText("games");
        newGroup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(rowWithText(list, "games"));

        row = rowWithText(list, "Game");
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
        ListView menu = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        View item = rowWithTitle(menu, activity.getString(R.string.menu_group));
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        idle();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup choices = groups.findViewById(R.id.radio_group);
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            if ("games".contentEquals(choice.getText())) choice.setChecked(true);
        }
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        PrefUtils prefUtils = activity.getPrefUtils();
        PrefUtils.GroupContainer games = prefUtils.getAllGroups().keySet().iterator().next();
        assertEquals("games", games.name);
        assertTrue(prefUtils.getGroupContent(games.fileName).contains("org.example.game"));
        int header = list.getPositionForView(rowWithText(list, "games"));
        assertEquals("org.example.game", ((AppListElement) list.getItemAtPosition(header + 1)).packageName);

        // the group's header button sets a policy on the whole group
        prefUtils.saveAppPolicy("homework", new AppPolicy(AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK).toString());
        rowWithText(list, "games").findViewById(R.id.app_list_menu_button).performClick();
        idle();
        menu = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        item = rowWithTitle(menu, activity.getString(R.string.menu_policy));
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        idle();
        AlertDialog policies = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(policies).clickOnItem(Arrays.asList(shadowOf(policies).getItems()).indexOf("homework"));
        policies.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefUtils.getAppsLockForPolicy("homework").getBoolean(games.key, false));
        assertEquals("homework", ((TextView) rowWithText(list, "games").findViewById(R.id.app_list_policyNames)).getText().toString());
    }
}
