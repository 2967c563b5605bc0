/*
 * Builds a wizard page for a school-time policy. The user picks a number of periods and a period
 * length from two spinners, edits each period's start time, and chooses a weekly recurrence rule.
 * updateViews0 reads the stored time conditions back into period rows and spinner selections. It
 * then calls updateConditionsAndView0, which resizes the row list, lays the rows into the
 * container and calls updateAppPolicy to rewrite every condition from the rows. The rows, the
 * period length and the rule are state shared by both directions, so onCreateView must run before
 * any spinner or row is used.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SchoolTimePolicySpecializedModel extends SpecializedPolicyModel {
    /**
     * Recurrence rule written into every time condition; updateViews0 overwrites it with each
     * stored condition's "tr" value, so the last condition read wins.
     */
    private String mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
    private String mScreenTime = "1440";
    /**
     * Fallback start and end used by updateViews0 when a stored condition lacks "ts" or "te";
     * onTimePickerDialogFragment can change them.
     */
    private String mStartTime = "00:00";
    private String mEndTime = "23:59";
    private int mTotalPeriods = 0;
    /**
     * Period length in minutes, taken from the length spinner or, when loading, from the longest
     * stored period.
     */
    private int mPeriodLength = 0;
    /**
     * One row per period in order, where index i is period i + 1; each row's start text is what
     * updateAppPolicy writes into the policy.
     */
    private List<PeriodTimeViewHolder> mPeriodStartTimes = new ArrayList<>();
    private Spinner periodLenSpinner;
    private Spinner totalPeriodsSpinner;

    private LinearLayout wizard_policy_school_dynamic_container;


    private View mRootView;
    private LayoutInflater layoutInflater;
    private boolean mAssignToScreen;

    public SchoolTimePolicySpecializedModel(ISpecializedPolicyModelContext iSpecializedPolicyModelContext, AppPolicy appPolicy) {

        super(iSpecializedPolicyModelContext, appPolicy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        layoutInflater = LayoutInflater.from(getContext());
        // Inflated without a parent; updateViews does nothing until mRootView is set, so this must
        // come before the call below.
        mRootView = layoutInflater.inflate(R.layout.cpv_school_time_and_usage, null);

        updateViews();
        return mRootView;
    }

    @Override
    public String getModelTitle(Context context) {

        return context.getString(R.string.policy_wizard_type_school_time);
    }

    protected void updateViews() {
        // Before onCreateView there are no views to fill, so calls made earlier are ignored.
        if (mRootView == null)
            return;

        try {
            updateViews0();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public AppPolicy getAppPolicy() {
        // Created lazily with no conditions and tagged with this model's id under "wux", so the id
        // is present before any condition is written.
        if (this.policy == null) {
            policy = new AppPolicy("cl");
            policy.put("wta", "o");
            policy.put("wux", getModelId());
        }

        return policy;
    }

    public void updateConditionsAndView() {
        try {
            updateConditionsAndView0();
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public void updateConditionsAndView0() throws JSONException {
        // Both spinners hold numeric strings, and the selected item's text is parsed directly, so
        // every entry must be an integer.
        mTotalPeriods = Integer.valueOf(totalPeriodsSpinner.getSelectedItem().toString());
        mPeriodLength = Integer.valueOf(periodLenSpinner.getSelectedItem().toString());

        // Extra rows are dropped from the end, so lowering the count keeps the earliest periods
        // and their edited times.
        while (mPeriodStartTimes.size() > mTotalPeriods) {
            mPeriodStartTimes.remove(mTotalPeriods);
        }

        // Start for the first generated row when no rows exist: 8 * 60 = 480 minutes, shown as
        // 08:00.
        long min = TimeUnit.HOURS.toMinutes(8);

        // New periods start after the previous one, separated by a 5-minute break
        for (int i = 0; i < mTotalPeriods; i++) {
            PeriodTimeViewHolder periodTimeViewHolder;
            // min is recomputed from each existing row, so a new row follows the last existing one
            // rather than 08:00. Example: rows at 08:00 and 08:50, length 45, count raised to 3:
            // min becomes 530 + 45 + 5 = 580, so the third row shows 09:40.
            if (i < mPeriodStartTimes.size()) {

                periodTimeViewHolder = mPeriodStartTimes.get(i);

                TextView startTimeView = periodTimeViewHolder.startTimeView;
                String timeAsString = startTimeView.getText().toString();
                min = parseHHMM2Min(timeAsString) + mPeriodLength + 5;

            } else {
                periodTimeViewHolder = new PeriodTimeViewHolder(getLayoutInflater(), minutes2HHMM((int) min), i + 1);
                mPeriodStartTimes.add(periodTimeViewHolder);
                min += mPeriodLength + 5;

            }
        }

        wizard_policy_school_dynamic_container.removeAllViews();
        for (int i = 0; i < mTotalPeriods; i++) {
            PeriodTimeViewHolder periodTimeViewHolder = mPeriodStartTimes.get(i);
            View itemRootView = periodTimeViewHolder.itemRootView;
            // A view still attached to an old parent cannot be added to another ViewGroup (Android
            // throws IllegalStateException), so it is detached first.
            ViewParent parent = itemRootView.getParent();
            if (parent != null)
                ((ViewGroup) parent).removeView(itemRootView);

            wizard_policy_school_dynamic_container.addView(itemRootView);
        }

        // Runs after the rows are placed, so the conditions match exactly the rows now shown.
        updateAppPolicy();
    }

    @Override
    public void updateAppPolicy() throws JSONException {
        AppPolicy appPolicy = getAppPolicy();
        // Conditions are rebuilt from scratch on every call, one per row, using the shared period
        // length and rule.
        appPolicy.deleteAllConditions();

        for (int i = 0; i < mPeriodStartTimes.size(); i++) {
            PeriodTimeViewHolder periodTimeViewHolder = mPeriodStartTimes.get(i);

            TextView startTimeView = periodTimeViewHolder.startTimeView;
            String startTime = startTimeView.getText().toString();
            int startMin = parseHHMM2Min(startTime);
            // Example: start "08:00" is 480; with length 45, endMin is 525, written as "08:45".
            int endMin = startMin + mPeriodLength;

            PolicyCondition policyCondition = new PolicyCondition();
            policyCondition.setType("t");
            policyCondition.setStringValue("ts", startTime);
            policyCondition.setStringValue("te", minutes2HHMM(endMin));
            policyCondition.setStringValue("tr", mrRule);

            appPolicy.addCondition(policyCondition.getContent());
        }
        appPolicy.put("wux", getModelId());
        policy = appPolicy;

        super.updateAppPolicy();
    }

    private static String minutes2HHMM(int minutes) {
        // Splits the minutes into whole hours and the remainder, each zero-padded: 580 gives 9 and
        // 40, so "09:40".
        long hours = TimeUnit.MINUTES.toHours(minutes);
        minutes -= TimeUnit.HOURS.toMinutes(hours);

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(String.format("%02d", hours));
        strBuilder.append(":");
        strBuilder.append(String.format("%02d", minutes));
        return strBuilder.toString();
    }

    /**
     * On a split or parse failure the exception is recorded and any part not yet parsed stays 0.
     * "9" yields {9, 0} because index 1 is missing; "x:30" yields {0, 0} because parsing stops at
     * the first part.
     */
    private static int[] parseHHMMTimeStr(String hhMmStr) {
        String[] splitArr = hhMmStr.split(":");
        int[] timeVals = new int[2];

        try {
            timeVals[0] = Integer.valueOf(splitArr[0]);
            timeVals[1] = Integer.valueOf(splitArr[1]);
        }catch (Exception exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        return timeVals;
    }

    private static int parseHHMM2Min(String hhMmStr) {

        return parseHHMM2Min(parseHHMMTimeStr(hhMmStr));
    }

    private static int parseHHMM2Min(int[] timeVal) {
        // Example: {9, 40} gives 540 + 40 = 580.
        int result = (int) TimeUnit.HOURS.toMinutes(timeVal[0]) + timeVal[1];
        return result;
    }

    private void updateViews0() throws Exception {
        AppPolicy appPolicy = getAppPolicy();
        PolicyCondition[] conditions = appPolicy.getConditions();

        // State is reset so that a reload reflects only the stored conditions.
        mPeriodStartTimes.clear();
        mPeriodLength = 0;
        mTotalPeriods = 0;

        for (PolicyCondition policyCondition : conditions) {
            // Only "t" conditions become rows; conditions of other types are skipped here.
            if (policyCondition.getType().equals("t")) {
                String startTime = policyCondition.getStringValue("ts", mStartTime);
                String endTime = policyCondition.getStringValue("te", mEndTime);
                mrRule = policyCondition.getStringValue("tr", mrRule);

                // Each row is numbered by the count read so far plus one, so rows follow the
                // stored order.
                PeriodTimeViewHolder periodTimeViewHandler = new PeriodTimeViewHolder(getLayoutInflater(), startTime, mTotalPeriods + 1);
                mPeriodStartTimes.add(periodTimeViewHandler);

				// The length becomes the longest stored period: 08:00–08:45 and 08:50–09:30 give
				// 45 and 40, so 45.
				int periodTimeValue = parseHHMM2Min(endTime) - parseHHMM2Min(startTime);
				mPeriodLength = Math.max(mPeriodLength,periodTimeValue);

                mTotalPeriods++;
            }
        }

        wizard_policy_school_dynamic_container = mRootView.findViewById(R.id.wizard_policy_school_dynamic_container);

        totalPeriodsSpinner = (Spinner) mRootView.findViewById(R.id.wizard_policyTotalPeriodsValueSpinner);
        // Every selection rebuilds the rows and rewrites the policy; the length spinner below
        // reuses this same listener.
        totalPeriodsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateConditionsAndView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        periodLenSpinner = (Spinner) mRootView.findViewById(R.id.wizard_policyPeriodLengthValueSpinner);
        periodLenSpinner.setOnItemSelectedListener(totalPeriodsSpinner.getOnItemSelectedListener());

        // With no stored periods, fixed default positions are chosen; the values they pick depend
        // on the spinner entries.
        if (mPeriodLength == 0 || mTotalPeriods == 0) {
            periodLenSpinner.setSelection(3);
            totalPeriodsSpinner.setSelection(5);
        } else {
            SpinnerAdapter totalPerAdapter = totalPeriodsSpinner.getAdapter();
            int count = totalPerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // Items are compared as strings with the count; if none matches, the spinner keeps
                // its current selection.
                if (totalPeriodsSpinner.getItemAtPosition(i).equals("" + mTotalPeriods)) {
                    totalPeriodsSpinner.setSelection(i);
                    break;
                }
            }

            SpinnerAdapter periodLenAdapter = periodLenSpinner.getAdapter();
            int countL = periodLenAdapter.getCount();
            for (int i = 0; i < countL; i++) {
                if (periodLenSpinner.getItemAtPosition(i).equals("" + mPeriodLength)) {
                    periodLenSpinner.setSelection(i);
                    break;
                }
            }

        }

        // Called directly so the rows and policy reflect the loaded values now, without waiting
        // for the spinner listener.
        updateConditionsAndView();


        TextView rRuleView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeWeekValueTextView);

        EventRecurrence eventRecurrence = new EventRecurrence();
        // The displayed rule comes from mrRule, read from the stored time conditions above.
        eventRecurrence.parse(mrRule);
        rRuleView.setText(EventRecurrenceFormatter.getRepeatString(getContext(),
                getContext().getResources(), eventRecurrence, true));

        // Tapping the rule text opens the recurrence picker, seeded with the rule parsed above.
        rRuleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecurrencePickerDialogFragment(eventRecurrence);
            }
        });
    }

    /**
     * Tag used to find an open recurrence picker so it can be replaced.
     */
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";

    private void onRecurrencePickerDialogFragment(EventRecurrence eventRecurrence) {
        RecurrencePickerDialogFragment.OnRecurrenceSetListener onRecurrenceSetListener = new RecurrencePickerDialogFragment.OnRecurrenceSetListener() {

            @Override
            public void onRecurrenceSet(String rrule) {

                // A null rule leaves the current rule and policy unchanged.
                if (rrule == null) {
                    return;
                }

                mrRule = rrule;
                try {
                    // The policy is rewritten before updateViews because updateViews0 rebuilds
                    // everything from the stored conditions and reads the rule back from them.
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

        // The picker is given the current time and time zone as the event start.
        t.setToNow();
        b.putLong("bundle_event_start_time",
                t.toMillis(false));
        b.putString("bundle_event_time_zone",
                t.timezone);

        if (eventRecurrence != null) {
            b.putString("bundle_event_rrule", eventRecurrence.toString());
        }

        b.putBoolean("bundle_hide_switch_button", true);
        b.putInt("bundle_single_repeat_frq", 5);
        b.putInt("bundle_repeat_interval", 1);
        b.putInt("bundle_ends", 0);

        // Any picker already shown under the tag is dismissed first, so only one stays open.
        RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }

        rpd = new RecurrencePickerDialogFragment();
        rpd.setArguments(b);

        rpd.setOnRecurrenceSetListener(onRecurrenceSetListener);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);
    }


    /**
     * Stores the chosen time as a total-minutes string in mScreenTime; choosing the same value
     * returns early without writing the policy or rebuilding the views.
     */
    private void onHMSPickerDialogFragment(String timePolicyStrValue) {
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                String minString = timeToMinutesString(hours, minutes);
                if (mScreenTime.equals(minString)) {
                    return;
                }

                mScreenTime = minString;

                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updateViews();
            }
        }, 0, 0, true);

        dialog.setTitle(timePolicyStrValue);
        dialog.show();
    }

    private String timeToMinutesString(int hours, int mins) {
        // Example: 1 hour and 30 minutes gives "90".
        return "" + (TimeUnit.HOURS.toMinutes(hours) + mins);
    }

    /**
     * Same zero-padded "HH:MM" form as minutes2HHMM, built from hours and minutes: 9 and 5 give
     * "09:05".
     */
    private String hhMM2string(int hours, int minutes) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("%02d", hours));
        stringBuilder.append(":");
        stringBuilder.append(String.format("%02d", minutes));
        return stringBuilder.toString();

    }

    /**
     * The key "ts" or "te" selects whether the chosen time replaces the fallback start or end. Any
     * other key changes neither, but the policy is still rewritten and the views rebuilt.
     */
    private void onTimePickerDialogFragment(final String timePolicyStrValue, String title) {

        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                String timeSetStr = hhMM2string(hours, minutes);

                if (timePolicyStrValue.equals("ts")) {
                    mStartTime = timeSetStr;
                } else if (timePolicyStrValue.equals("te")) {
                    mEndTime = timeSetStr;
                }

                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updateViews();
            }
        }, 0, 0, true);

        dialog.setTitle(title);
        dialog.show();
    }

    @Override
    public int getMinVersion() {
        return 0;
    }

    @Override
    public int getModelId() {
        // Stored in the policy under "wux" by getAppPolicy and updateAppPolicy.
        return 1;
    }

    private void updateCompleteStatus() {

    }


    /**
     * Owns one inflated period row with its start-time text and numbered label.
     * updateConditionsAndView0 and updateAppPolicy read the start text, and this row's picker
     * writes it.
     */
    private class PeriodTimeViewHolder {
        View itemRootView;
        TextView startTimeView;
        TextView startTimeLabel;

        public PeriodTimeViewHolder(LayoutInflater layoutInflater, String timeasStr, int periodNumber) {
            itemRootView = layoutInflater.inflate(R.layout.wizard_school_time_period_item, null, false);
            startTimeView = itemRootView.findViewById(R.id.wizard_policyPeriodStartValue);
            startTimeView.setText(timeasStr);
            startTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHMSPickerDialogFragment("Title");
                }
            });

            startTimeLabel = itemRootView.findViewById(R.id.wizard_policyPeriodStartLabel);
            // The label resource is a format string filled with the period number, for example
            // period 3 of 6.
            String template = layoutInflater.getContext().getString(R.string.school_period_start_lbl).toString();
            String lblString = String.format(template, periodNumber);
            startTimeLabel.setText(lblString);
        }

        /**
         * Only this row's start text changes and the policy is rewritten. Later rows keep their
         * start times, and the views are not rebuilt.
         */
        private void onHMSPickerDialogFragment(String timePolicyStrValue) {


            TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hours, int minutes) {
                    String minString = hhMM2string(hours, minutes);
                    // Picking the time already shown does nothing, which avoids rewriting the
                    // policy needlessly.
                    if (startTimeView.getText().toString().equals(minString)) {
                        return;
                    }

                    startTimeView.setText(minString);
                    try {
                        updateAppPolicy();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }, 0, 0, true);

            dialog.setTitle(timePolicyStrValue);
            dialog.show();
        }

    }

    @Override
    public boolean supportsConversionToAdvanced() {
        return true;
    }
}
