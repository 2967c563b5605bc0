/*
 * Edits a time-and-usage policy made of a daily usage limit in minutes, an allowed start and end
 * time, and a weekly recurrence rule. These values live in four string fields. The AppPolicy
 * object lives in the activity's cache map under this class's name and is created on first access.
 * updateViews0() reads the policy's conditions back into the fields, rebuilds the policy from
 * those fields, then fills the views and wires the pickers. Each picker callback changes one
 * field, rebuilds the policy and redraws. Fetching the policy also marks this page as the active
 * one and stores a completion runnable that saves the policy under the cached name.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class TimeAndUsageWizardFragment extends GenericPolicyWizardFragment {
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    /**
     * Fully qualified class name, used as the cache-map key for this page's AppPolicy.
     */
    public static final String POLICY_OBJ_CACHE_KEY = TimeAndUsageWizardFragment.class.getName();

    /**
     * Default rule covers all seven days each week.
     */
    private String mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
    /**
     * 1440 minutes is 24 hours, the default daily usage limit.
     */
    private String mScreenTime = "1440";
    /**
     * Together with mEndTime, the default window spans the whole day, so updateAppPolicy() adds no
     * "t" conditions.
     */
    private String mStartTime = "00:00";
    private String mEndTime = "23:59";
    /**
     * Chooses the "wux" value in updateAppPolicy() and whether the completion runnable rewrites
     * the policy's lock entries.
     */
    private boolean mAssignToScreen;

    private View mRootView;

    public TimeAndUsageWizardFragment() {
    }

    public TimeAndUsageWizardFragment(String key) {
        super(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the given layout; updateViews() draws nothing until both the
        // root view and mPage exist.
        mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.wizard_time_and_usage);
        updateViews();

        return mRootView;
    }

    /**
     * Builder-style setter; the flag takes effect the next time getAppPolicy() or
     * updateAppPolicy() runs.
     */
    public TimeAndUsageWizardFragment assignToScreen(boolean assignToScreen) {
        mAssignToScreen = assignToScreen;
        return this;
    }

    @Override
    protected void updateViews() {
        if (mRootView != null && mPage != null) {
            try {
                updateViews0();
            } catch (Exception e) {
                // Any failure while reading the policy or filling views is recorded and not
                // rethrown, so the views can be left partly filled.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private AppPolicy getAppPolicy() {
        PolicyWizardMainActivity activity = getWizardMainActivity();
        HashMap<String, Object> cacheMap = activity.getCacheMap();

        // Every call marks this page as active and replaces the completion runnable with one that
        // carries the current mAssignToScreen.
        cacheMap.put("ACTIVE_POLICY_CACHE_KEY", POLICY_OBJ_CACHE_KEY);
        cacheMap.put("ACTIVE_POLICY_COMPLETE_RUNNABLE", new TAUOnCompleteRunnable(getWizardMainActivity(), mAssignToScreen));

        AppPolicy policy;
        // Created once per cache map; later calls return the same object, so edits change it in
        // place.
        if (!cacheMap.containsKey(POLICY_OBJ_CACHE_KEY)) {
            policy = new AppPolicy("cl");
            cacheMap.put(POLICY_OBJ_CACHE_KEY, policy);
        } else {
            policy = (AppPolicy) cacheMap.get(POLICY_OBJ_CACHE_KEY);
        }
        return policy;
    }

    /**
     * Completion step for this page: saves the active policy under the cached policy name,
     * notifies the lock service and, when the flag is set, rewrites that policy's lock entries.
     */
    public static class TAUOnCompleteRunnable extends OnCompleteRunnable {
        protected boolean mAssignToScreen;

        public TAUOnCompleteRunnable(PolicyWizardMainActivity activity, boolean assignToScreen) {
            super(activity);
            mAssignToScreen = assignToScreen;
        }

        @Override
        public void run() {
            // Exceptions are recorded rather than propagated, so a failed save does not reach the
            // caller.
            try {
                run0();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        public void run0() throws Exception {
            AppPolicy activePolicy = getActiveAppPolicy();
            // The policy name must already be in the cache; if it is missing, arg.toString()
            // throws, run() only records it, and nothing is saved.
            Object arg = mActivity.getCacheMap().get("ACTIVE_POLICY_NAME_CACHE_KEY");
            String policyName = arg.toString();
            // The policy is stored in its toString() form.
            mPrefUtils.saveAppPolicy(policyName, activePolicy.toString());
            AppLockService.notifyApplicationPolicyChanged(mActivity);

            if (mAssignToScreen) {
                // Clears every entry for this policy, then sets only ".g0(Screen)"; commit()
                // writes synchronously.
                SharedPreferences.Editor edit = mPrefUtils.getAppsLockForPolicy(policyName).edit();
                edit.clear();
                edit.putBoolean(".g0(Screen)", true).commit();
            }
        }

    }

    private void updateCompleteStatus() {
    }

    @Override
    public void onFragmentSelected() {
        PolicyWizardMainActivity wizardMainActivity = getWizardMainActivity();
        HashMap<String, Object> cacheMap = wizardMainActivity.getCacheMap();
        // Tells the activity which cache key holds the completion runnable, before the superclass
        // handles selection.
        cacheMap.put("POLICY_COMPLETE_RUNNABLE_NAME", "ACTIVE_POLICY_COMPLETE_RUNNABLE");

        super.onFragmentSelected();
    }

    /**
     * Rebuilds all conditions from the fields: one "u" condition and up to two "t" conditions. For
     * example, start 08:00 and end 20:00 add "t" 00:00–08:00 and "t" 20:00–23:59. Start 00:00 or
     * end 23:59 drops the matching "t" condition.
     */
    public void updateAppPolicy() throws JSONException {
        AppPolicy policy = getAppPolicy();
        policy.deleteAllConditions();
        {
            PolicyCondition cond = new PolicyCondition();
            cond.setType("u");
            cond.setStringValue("uh", mScreenTime);
            cond.setStringValue("tr", mrRule);
            policy.addCondition(cond.getContent());
        }

        int[] parsed = parseHHMMTimeStr(mStartTime);
        // The sum is zero for 00:00, and also for an unparsable start because parseHHMMTimeStr()
        // then leaves zeros.
        if ((parsed[0] + parsed[1]) != 0) {
            PolicyCondition cond = new PolicyCondition();
            cond.setType("t");
            cond.setStringValue("ts", "00:00");
            cond.setStringValue("te", mStartTime);
            cond.setStringValue("tr", mrRule);
            policy.addCondition(cond.getContent());
        }
        // An exact string match, so only "23:59" skips the trailing window.
        if (!"23:59".equals(mEndTime)) {
            PolicyCondition cond = new PolicyCondition();
            cond.setType("t");
            cond.setStringValue("ts", mEndTime);
            cond.setStringValue("te", "23:59");
            cond.setStringValue("tr", mrRule);
            policy.addCondition(cond.getContent());
        }
        policy.put("wta", "o");

        if (mAssignToScreen) {
            // "wux" is 2 when assigned to the screen and 3 otherwise.
            policy.put("wux", 2);
        } else {
            policy.put("wux", 3);
        }
    }

    /**
     * Splits minutes into zero-padded hours and minutes, for example 135 gives "02:15".
     */
    private static String minutes2HHMM(int min) {
        long hours = TimeUnit.MINUTES.toHours(min);
        long minutes = min - TimeUnit.HOURS.toMinutes(hours);
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes);
    }

    /**
     * A missing part or a non-number leaves zeros in the unfilled slots and records the exception;
     * for example "7" gives [7, 0].
     */
    private static int[] parseHHMMTimeStr(String str) {
        String[] split = str.split(":");
        int[] ret = new int[2];
        try {
            ret[0] = Integer.valueOf(split[0]);
            ret[1] = Integer.valueOf(split[1]);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return ret;
    }

    private static int parseHHMM2Min(String hhmm) {
        int[] parsed = parseHHMMTimeStr(hhmm);
        return parseHHMM2Min(parsed);
    }


    /**
     * Hours times 60 plus minutes, for example [1, 30] gives 90.
     */
    private static int parseHHMM2Min(int[] parsed) {
        int minutes = (int) TimeUnit.HOURS.toMinutes(parsed[0]);
        minutes += parsed[1];
        return minutes;
    }

    private void updateViews0() throws Exception {
        AppPolicy policy = getAppPolicy();
        boolean timeBlockRead = false;
        // A "u" condition yields the usage limit and the rule. A "t" condition starting 00:00 is
        // the leading window, so its end is the start time. A "t" condition ending 23:59 is the
        // trailing window, so its start is the end time.
        for (PolicyCondition condition : policy.getConditions()) {
            if (condition.getType().equals("u")) {
                mScreenTime = condition.getStringValue("uh", mScreenTime);
                mrRule = condition.getStringValue("tr", mrRule);
            }
            if (condition.getType().equals("t")) {
                String startTimeStr = condition.getStringValue("ts", mStartTime);
                String endTimeStr = condition.getStringValue("te", mEndTime);

                // The start window is written first, so a window of 00:00–23:59 sets the end to
                // 00:00 only after another "t" window.
                if (startTimeStr.equals("00:00") && !(timeBlockRead && endTimeStr.equals("23:59"))) {
                    mStartTime = endTimeStr;
                } else if (endTimeStr.equals("23:59")) {
                    mEndTime = startTimeStr;
                }
                timeBlockRead = true;
            }
        }
        // Writes the fields straight back, so a freshly created policy gets the default
        // conditions.
        updateAppPolicy();

        // Falls back to 24 hours when mScreenTime does not parse.
        long min = 60 * 24;
        try {
            min = Long.parseLong(mScreenTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example 90 minutes gives hh 1 and mm 30.
        long hh = TimeUnit.MINUTES.toHours(min);
        long mm = min - TimeUnit.HOURS.toMinutes(hh);

        TextView policyConditionUsageHours = (TextView) mRootView.findViewById(R.id.wizard_policyConditionUsageHours);
        policyConditionUsageHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHMSPickerDialogFragment(getString(R.string.select_daily_usage_limit));
            }
        });
        String formattedDuration = hh + getString(R.string.hours_label) + " " + mm + getString(R.string.minutes_label);
        policyConditionUsageHours.setText(formattedDuration);

        // Start
        TextView startTimeField = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartTextView);
        String startTimeFieldHHMM = this.mStartTime;
        startTimeField.setText(startTimeFieldHHMM);
        TextView startTimeLabel = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartLabel);
        View.OnClickListener startTimeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimePickerDialogFragment("ts", getString(R.string.select_start_time));
            }
        };
        startTimeField.setOnClickListener(startTimeListener);
        startTimeLabel.setOnClickListener(startTimeListener);

        // End
        TextView endTimeField = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndTextView);
        String endTimeFieldHHMM = this.mEndTime;
        endTimeField.setText(endTimeFieldHHMM);
        TextView endTimeLabel = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndLabel);
        View.OnClickListener endTimeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimePickerDialogFragment("te", getString(R.string.select_end_time));
            }
        };
        endTimeField.setOnClickListener(endTimeListener);
        endTimeLabel.setOnClickListener(endTimeListener);

        // Week Day Fields
        TextView weekTextView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeWeekValueTextView);
        // Parsed from the current rule and kept final so the click handler can pass the same
        // object to the picker.
        final EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.parse(mrRule);
        String repeatString = EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), eventRecurrence, true);
        weekTextView.setText(repeatString);
        weekTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecurrencePickerDialogFragment(eventRecurrence);
            }
        });
    }

    private void onRecurrencePickerDialogFragment(EventRecurrence eventRecurrence) {
        RecurrencePickerDialogFragment.OnRecurrenceSetListener mRecurrenceListener = new RecurrencePickerDialogFragment.OnRecurrenceSetListener() {
            @Override
            public void onRecurrenceSet(String rrule) {
                // A null rule means no choice, so the current rule and policy are kept.
                if (rrule == null) {
                    return;
                }
                mrRule = rrule;
                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateViews();
            }
        };
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle b = new Bundle();
        Time t = new Time();
        t.setToNow();
        // The picker starts from the current time in the device time zone.
        b.putLong("bundle_event_start_time", t.toMillis(false));
        b.putString("bundle_event_time_zone", t.timezone);

        if (eventRecurrence != null) {
            b.putString("bundle_event_rrule", eventRecurrence.toString());
        }
        b.putBoolean("bundle_hide_switch_button", true);
        b.putInt("bundle_single_repeat_frq", 5);

        b.putInt("bundle_repeat_interval", 1);
        b.putInt("bundle_ends", 0);

        // Dismisses any open picker with the same tag, so only one recurrence picker is shown.
        RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }
        rpd = new RecurrencePickerDialogFragment();
        rpd.setArguments(b);
        rpd.setOnRecurrenceSetListener(mRecurrenceListener);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);
    }

    private void onHMSPickerDialogFragment(String hint) {
        // A clock-style picker is reused to choose a duration: hour and minute become hours and
        // minutes of usage, so 2:30 becomes "150". The largest value it can give is 23:59, which
        // is 1439 minutes. An unchanged value returns before the rebuild.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                final String str = timeToMinutesString(hourOfDay, minute);
                if (mScreenTime.equals(str)) {
                    return;
                }
                mScreenTime = str;
                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateViews();
            }
        }, 0, 0, true);
        timePickerDialog.setTitle(hint);
        timePickerDialog.show();
    }

    /**
     * Total minutes as a string, for example 1 and 5 give "65".
     */
    private String timeToMinutesString(int h, int m) {
        int mins = (int) TimeUnit.HOURS.toMinutes(h) + m;
        return mins + "";
    }

    private void onTimePickerDialogFragment(final String policyTimeKey, String hint) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Zero-padded, for example 7 and 5 give "07:05". A key other than "ts" or "te"
                // changes neither field but still rebuilds the policy.
                String str = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                if (policyTimeKey.equals("ts")) {
                    mStartTime = str;
                } else if (policyTimeKey.equals("te")) {
                    mEndTime = str;
                }
                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateViews();
            }
        }, 0, 0, true);
        timePickerDialog.setTitle(hint);
        timePickerDialog.show();
    }
}
