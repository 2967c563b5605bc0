package com.evdevel.apctools.locker.ui;

import static com.evdevel.apctools.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;
import com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView.AppPolicySpecializedUXFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The policy jobs of a signed-in parent, from the policy list of MainLockActivity: the wizard,
 * the specialized and the advanced editor (the browser policy: RemoteClientTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyScreensTest {

    private final AppDriver driver = new AppDriver();
    private MainLockActivity activity;
    private PrefUtils prefUtils;

    @Before
    public void signIn() {
        activity = driver.startSignedIn();
        prefUtils = activity.getPrefUtils();
    }

    private void menu(int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private TextView policyRow(String name) {
        ListView list = driver.view(R.id.policyListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.list_item_string);
            if (name.equals(row.getText().toString())) return row;
        }
        return null;
    }

    private static PolicyCondition condition(AppPolicy policy, String type, int nth) {
        for (PolicyCondition condition : policy.getConditions()) {
            if (condition.getType().equals(type) && nth-- == 0) return condition;
        }
        return null;
    }

    @Test
    public void aTimeLimitPolicyMadeThroughTheWizardIsStoredWithItsConditionsAndListed() {
        PolicyWizardMainActivity wizard = driver.startPolicyWizard();
        ViewPager pager = wizard.findViewById(R.id.pager);
        View next = wizard.findViewById(R.id.next_button);
        // description, policy type (screen time), restriction mode (whole device), name
        for (int page = 0; page < 3; page++) {
            next.performClick();
            idle();
        }
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        assertFalse(next.isEnabled());
        ((EditText) page.findViewById(R.id.pwizard_policyNameEditText)).setText("Homework");
        idle();
        next.performClick();
        idle();
        page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        page.findViewById(R.id.wizard_policyConditionUsageHours).performClick();
        pickTime(1, 30);
        page.findViewById(R.id.wizard_policyTimeStartTextView).performClick();
        pickTime(8, 0);
        page.findViewById(R.id.wizard_policyTimeEndTextView).performClick();
        pickTime(20, 0);
        next.performClick();
        idle();
        next.performClick();
        idle();
        assertTrue(wizard.isFinishing());

        AppPolicy policy = prefUtils.getAppPolicy("Homework");
        assertEquals("90", condition(policy, "u", 0).getStringValue("uh", null));
        assertEquals("08:00", condition(policy, "t", 0).getStringValue("te", null));
        assertEquals("20:00", condition(policy, "t", 1).getStringValue("ts", null));
        assertEquals("23:59", condition(policy, "t", 1).getStringValue("te", null));
        assertTrue(prefUtils.getAppsLockForPolicy("Homework").getBoolean(".g0(Screen)", false));
        activity.navigateToFragment(4);
        idle();
        assertNotNull(policyRow("Homework"));
    }

    @Test
    public void theAdvancedEditorAddsATimeConditionWhoseStoredPolicyLocksNow() {
        prefUtils.saveAppPolicy("Evening", "{\"t\":\"cl\",\"wta\":\"o\",\"wux\":2,\"pc\":[]}");
        activity.navigateToFragment(4);
        idle();
        policyRow("Evening").performClick();
        idle();
        assertTrue(driver.screen() instanceof AppPolicySpecializedUXFragment);
        menu(R.id.policy_menu_id_convert_to_advanced);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(driver.screen() instanceof PolicyUiEditFragment);

        driver.click(R.id.policyAddConditionButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        ListView conditions = driver.view(R.id.policyUiConditionContainer);
        View timeRow = conditions.getChildAt(conditions.getChildCount() - 1);
        timeRow.findViewById(R.id.policyTimeStartTextView).performClick();
        pickTime(0, 0);
        timeRow = conditions.getChildAt(conditions.getChildCount() - 1);
        timeRow.findViewById(R.id.policyTimeEndTextView).performClick();
        pickTime(23, 59);
        timeRow = conditions.getChildAt(conditions.getChildCount() - 1);
        timeRow.findViewById(R.id.policyTimeWeekValueTextView).performClick();
        idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("recurrencePickerDialogFragment"))
                .getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        idle();
        menu(R.id.policy_menu_id_save);
        assertTrue(driver.screen() instanceof PolicyListTabFragment);

        policyRow("Evening").performClick();
        idle();
        driver.click(R.id.policyTestConditionButton);
        assertEquals(activity.getString(R.string.policy_test_msg_positive),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Screen 14 with the first and the second school-time model. */
    @Test
    public void theSchoolTimeEditorsStoreTheChosenPeriodLengthAndKeepTheSchoolDays() {
        String weekdays = "FREQ=WEEKLY;WKST=MO;BYDAY=MO,TU,WE,TH,FR";
        prefUtils.saveAppPolicy("School", "{\"t\":\"cl\",\"wux\":1,\"pc\":[{\"t\":\"t\",\"ts\":\"08:00\","
                + "\"te\":\"08:45\",\"tr\":\"" + weekdays + "\"}]}");
        prefUtils.saveAppPolicy("Lessons", "{\"t\":\"cl\",\"wux\":4,\"pc\":[]}");
        for (String name : new String[]{"School", "Lessons"}) {
            activity.navigateToFragment(4);
            idle();
            policyRow(name).performClick();
            idle();
            // 40 minutes
            ((Spinner) driver.view(R.id.wizard_policyPeriodLengthValueSpinner)).setSelection(2);
            idle();
            menu(R.id.policy_menu_id_save);
        }
        PolicyCondition period = condition(prefUtils.getAppPolicy("School"), "t", 0);
        assertEquals("08:40", period.getStringValue("te", null));
        assertEquals(weekdays, period.getStringValue("tr", null));
        period = condition(prefUtils.getAppPolicy("Lessons"), "g", 0).getNestedPolicyConditions()[0];
        assertEquals("08:40", period.getStringValue("te", null));
    }

    /** An end at midnight is stored as a block from 00:00 to 23:59 after the start's block. */
    @Test
    public void aTimeWindowEndingAtMidnightKeepsItsStartWhenItsPolicyIsOpenedAndSaved() {
        String blocks = ",\"pc\":[{\"t\":\"t\",\"ts\":\"00:00\",\"te\":\"08:00\"},{\"t\":\"t\",\"ts\":\"00:00\",\"te\":\"23:59\"}]}";
        prefUtils.saveAppPolicy("Usage", "{\"t\":\"cl\",\"wux\":3" + blocks);
        prefUtils.saveAppPolicy("Screen", "{\"t\":\"cl\",\"wux\":2" + blocks);
        for (String name : new String[]{"Usage", "Screen"}) {
            activity.navigateToFragment(4);
            idle();
            policyRow(name).performClick();
            idle();
            menu(R.id.policy_menu_id_save);
            AppPolicy policy = prefUtils.getAppPolicy(name);
            assertEquals(name, "08:00", condition(policy, "t", 0).getStringValue("te", null));
            assertEquals(name, "00:00", condition(policy, "t", 1).getStringValue("ts", null));
        }
    }

    @Test
    public void theAdvancedEditorsWholeDayUsageModeReplacesACustomRange() {
        prefUtils.saveAppPolicy("Daily", "{\"t\":\"cl\",\"pc\":[{\"t\":\"u\",\"uh\":\"60\",\"ts\":\"08:00\",\"te\":\"12:00\"}]}");
        activity.navigateToFragment(4);
        idle();
        policyRow("Daily").performClick();
        idle();
        assertTrue(driver.screen() instanceof PolicyUiEditFragment);
        ((Spinner) driver.view(R.id.usage_conditionType)).setSelection(1);
        idle();
        menu(R.id.policy_menu_id_save);
        PolicyCondition usage = condition(prefUtils.getAppPolicy("Daily"), "u", 0);
        assertEquals("00:00", usage.getStringValue("ts", null));
        assertEquals("23:59", usage.getStringValue("te", null));
    }

    @Test
    public void anInvalidPolicyNameIsRefused() {
        activity.navigateToFragment(13);
        idle();
        driver.type(R.id.policyNameEditText, "late-night");
        menu(R.id.policy_menu_id_save);
        assertTrue(driver.screen() instanceof PolicyUiEditFragment);
        assertEquals(activity.getString(R.string.policy_name_restrictions),
                ((TextView) driver.view(R.id.policyNameEditText)).getError().toString());
        assertNull(prefUtils.getAppPolicy("late-night"));
    }
}
