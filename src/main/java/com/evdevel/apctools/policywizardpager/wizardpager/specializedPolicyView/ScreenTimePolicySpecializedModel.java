/*
 * Edits a screen-time policy on one wizard screen: a daily usage limit, an allowed time-of-day
 * window and a weekly recurrence rule. updateViews0 reads the policy's conditions into the m*
 * fields, rewrites the policy from those fields through updateAppPolicy, and then fills and wires
 * the text views. Each picker callback changes one field, calls updateAppPolicy and then
 * updateViews, so the policy and the screen stay in step. The allowed window is stored inverted:
 * up to two "t" conditions block 00:00 to the start and the end to 23:59, beside one "u" condition
 * that holds the limit in minutes and the rule. onCreateView must run first, because updateViews
 * does nothing while mRootView is null.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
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
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ScreenTimePolicySpecializedModel extends SpecializedPolicyModel {

    /**
     * The picker is found by this tag and dismissed before a new one is shown under the same tag.
     */
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    private LayoutInflater layoutInflater;
    private boolean mAssignToScreen;

    public ScreenTimePolicySpecializedModel(ISpecializedPolicyModelContext context, AppPolicy policy) {
        super(context, policy);
    }

    private View mRootView;
    /**
     * The default recurrence is every day of the week, with weeks starting on Monday. It is
     * replaced by the "tr" value of a "u" condition or by the recurrence picker.
     */
    private String mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
    /**
     * The daily usage limit is kept as a decimal count of minutes; 1440 is 24 hours, so by default
     * the whole day may be used.
     */
    private String mScreenTime = "1440";
    /**
     * Start and end are zero-padded "HH:MM" strings. The defaults cover the whole day, so
     * updateAppPolicy writes no "t" condition for them.
     */
    private String mStartTime = "00:00";
    private String mEndTime = "23:59";
    private int mTotalPeriods = 0;
    private int mPeriodLength = 0;
    private List<PeriodTimeViewHolder> mPeriodStartTimes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        layoutInflater = LayoutInflater.from(context);
        // The root view is kept so that updateViews can find the child views whenever the policy
        // changes.
        mRootView = layoutInflater.inflate(R.layout.cpv_time_and_usage, null);
        updateViews();
        return mRootView;
    }

    public int getModelId() {
        return MODEL_SCREEN_TIME;
    }

    public int getMinVersion() {
        return 0;
    }

    public boolean supportsConversionToAdvanced() {
        return true;
    }

    @Override
    public boolean isAssignToScreen() {
        return true;
    }

    public String getModelTitle(Context context) {
        return context.getString(R.string.wizard_screen_time_restrictions_lbl);
    }

    /**
     * This returns without doing anything before onCreateView has run. Any failure while reading
     * the policy or filling the views is reported to Crashlytics instead of being thrown, so a bad
     * condition can leave the screen only partly filled.
     */
    protected void updateViews() {
        if (mRootView == null) {
            return;
        }
        try {
            updateViews0();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public AppPolicy getAppPolicy() {
        // When no policy was given, one is created lazily and tagged with this model's id under
        // "wux", so updateAppPolicy always has a policy to write into.
        if (policy == null) {
            policy = new AppPolicy("cl");
            policy.put("wta", "o");
            policy.put("wux", getModelId());
        }
        return policy;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    /**
     * Turns {hours, minutes} into minutes since midnight; for example {7, 30} gives 420 + 30 =
     * 450.
     */
    private static int parseHHMM2Min(int[] parseFromHHMM) {
        return (int) TimeUnit.HOURS.toMinutes(parseFromHHMM[0]) + parseFromHHMM[1];
    }

    /**
     * Both parts are zero-padded; for example (7, 5) gives "07:05".
     */
    private String hhMM2string(int hourOfDay, int minute) {
        return String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
    }

    /**
     * Replaces every condition with ones built from the fields: one "u" condition, then an
     * optional block before the start, then an optional block after the end. updateViews0 depends
     * on the start block being written before the end block. The method ends with the base call,
     * which runs the update listener.
     */
    public void updateAppPolicy() throws JSONException {
        AppPolicy appPolicy = getAppPolicy();
        appPolicy.deleteAllConditions();

        PolicyCondition pc = new PolicyCondition();
        pc.setType("u");
        pc.setStringValue("uh", mScreenTime);
        pc.setStringValue("tr", mrRule);
        appPolicy.addCondition(pc.getContent());

        int ts[] = parseHHMMTimeStr(this.mStartTime);
        // A start at midnight leaves nothing to block before it, so no condition is written. A
        // start of 08:00 gives a block from 00:00 to 08:00. A start that fails to parse also
        // yields zeros here.
        if (ts[0] + ts[1] != 0) {
            pc = new PolicyCondition();
            pc.setType("t");
            pc.setStringValue("ts", "00:00");
            pc.setStringValue("te", mStartTime);
            pc.setStringValue("tr", mrRule);
            appPolicy.addCondition(pc.getContent());
        }

        // An end of 21:00 adds a block from 21:00 to 23:59. Only the exact padded string "23:59"
        // skips this block.
        if (!"23:59".equals(mEndTime)) {
            pc = new PolicyCondition();
            pc.setType("t");
            pc.setStringValue("ts", mEndTime);
            pc.setStringValue("te", "23:59");
            pc.setStringValue("tr", mrRule);
            appPolicy.addCondition(pc.getContent());
        }

        super.updateAppPolicy();
    }

    /**
     * Splits a minute count into hours and minutes; for example 125 gives "02:05".
     */
    private static String minutes2HHMM(int minutes) {
        long hours = TimeUnit.MINUTES.toHours(minutes);
        minutes -= TimeUnit.HOURS.toMinutes(hours);
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes);
    }

    /**
     * When a part is missing or is not a number, the exception is recorded and the entries not yet
     * set stay 0. So "abc" gives {0, 0} and "7" gives {7, 0}.
     */
    private static int[] parseHHMMTimeStr(String time) {
        String[] parts = time.split(":");
        int[] res = new int[2];
        try {
            res[0] = Integer.valueOf(parts[0]);
            res[1] = Integer.valueOf(parts[1]);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return res;
    }

    /**
     * For example, "08:30" gives 510.
     */
    private static int parseHHMM2Min(String fromTime) {
        return parseHHMM2Min(parseHHMMTimeStr(fromTime));
    }

    /**
     * Strings and resources come from the parent fragment, which must be attached for these calls
     * to work.
     */
    String getString(int idRes) {
        return parent.getString(idRes);
    }

    Resources getResources() {
        return parent.getResources();
    }

    /**
     * Later conditions overwrite values read from earlier ones. Keys missing from a condition keep
     * the field's current value as the default.
     */
    private void updateViews0() throws Exception {
        PolicyCondition[] list = getAppPolicy().getConditions();
        boolean timeBlockRead = false;
        for (PolicyCondition pc : list) {
            if (pc.getType().equals("u")) {
                mScreenTime = pc.getStringValue("uh", mScreenTime);
                mrRule = pc.getStringValue("tr", mrRule);
            }
            // Tracing the written order [u, t 00:00–08:00, t 21:00–23:59]: the first "t" sets the
            // start to 08:00. The second has an end of 23:59, so the end becomes 21:00.
            if (pc.getType().equals("t")) {
                String ts = pc.getStringValue("ts", mStartTime);
                String te = pc.getStringValue("te", mEndTime);

                // The start window is written first, so a window of 00:00–23:59 is read as the
                // end bound only after another "t" window.
                if (ts.equals("00:00") && !(timeBlockRead && te.equals("23:59"))) {
                    mStartTime = te;
                } else if (te.equals("23:59")) {
                    mEndTime = ts;
                }
                timeBlockRead = true;
            }

        }
        // Writes the policy straight back from the fields just read. This drops conditions of any
        // other type and runs the update listener on every refresh.
        updateAppPolicy();

        // If the stored limit is not a number, the display falls back to 1440 minutes, which is 24
        // hours.
        long min = 1440;
        try {
            min = Long.parseLong(mScreenTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // For example, 95 minutes gives hours = 1 and min = 35, shown as the hours and minutes
        // labels with 1 and 35.
        final long hours = TimeUnit.MINUTES.toHours(min);
        min -= TimeUnit.HOURS.toMinutes(hours);
        TextView tv = (TextView) mRootView.findViewById(R.id.wizard_policyConditionUsageHours);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHMSPickerDialogFragment(getString(R.string.select_daily_usage_limit));
            }
        });
        tv.setText(hours + getString(R.string.hours_label) + " " + +min + getString(R.string.minutes_label));

        tv = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartTextView);
        tv.setText(mStartTime);
        TextView tvl = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartLabel);

        // The same listener is set on the value and on its label, so tapping either one opens the
        // picker. The key tells the callback which field to set.
        View.OnClickListener oclListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimePickerDialogFragment("ts", getString(R.string.select_start_time));
            }
        };
        tv.setOnClickListener(oclListener);
        tvl.setOnClickListener(oclListener);

        tv = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndTextView);
        tv.setText(mEndTime);
        tvl = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndLabel);
        oclListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimePickerDialogFragment("te", getString(R.string.select_end_time));
            }
        };
        tv.setOnClickListener(oclListener);
        tvl.setOnClickListener(oclListener);

        tv = (TextView) mRootView.findViewById(R.id.wizard_policyTimeWeekValueTextView);

        // The rule is parsed so the library can render readable repeat text. The same parsed
        // object becomes the picker's starting rule.
        final EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.parse(mrRule);

        String repeatString = EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), eventRecurrence, true);
        tv.setText(repeatString);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecurrencePickerDialogFragment(eventRecurrence);
            }
        });
    }

    /**
     * Opens the library's recurrence picker, seeded with the current rule. A chosen rule replaces
     * mrRule, rewrites the policy and redraws the screen. A null result leaves everything
     * unchanged.
     */
    private void onRecurrencePickerDialogFragment(EventRecurrence mEventRecurrence) {
        RecurrencePickerDialogFragment.OnRecurrenceSetListener oorl = new RecurrencePickerDialogFragment.OnRecurrenceSetListener() {
            @Override
            public void onRecurrenceSet(String rrule) {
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
        // The current time and time zone are passed as the event start that the picker arguments
        // carry.
        Time t = new Time();
        t.setToNow();

        b.putLong("bundle_event_start_time", t.toMillis(false));
        b.putString("bundle_event_time_zone", t.timezone);

        if (mEventRecurrence != null) {
            b.putString("bundle_event_rrule", mEventRecurrence.toString());
        }
        b.putBoolean("bundle_hide_switch_button", true);
        b.putInt("bundle_single_repeat_frq", 5);
        b.putInt("bundle_repeat_interval", 1);
        b.putInt("bundle_ends", 0);

        // Any earlier picker still attached under the tag is dismissed first, so only one is shown
        // at a time.
        RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(
                FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }
        rpd = new RecurrencePickerDialogFragment();
        rpd.setArguments(b);
        rpd.setOnRecurrenceSetListener(oorl);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);
    }

    /**
     * A 24-hour time picker is used to choose a duration rather than a clock time. Hours and
     * minutes become a total minute count, so 2:15 gives "135", and the largest value is 23:59,
     * giving 1439. A value equal to the current one returns early without rewriting the policy.
     */
    private void onHMSPickerDialogFragment(String title) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String sTime = timeToMinutesString(hourOfDay, minute);
                        if (mScreenTime.equals(sTime)) {
                            return;
                        }
                        mScreenTime = sTime;
                        try {
                            updateAppPolicy();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateViews();
                    }
                },
                0,
                0,
                true);
        timePickerDialog.setTitle(title);
        timePickerDialog.show();
    }

    /**
     * For example, (1, 30) gives "90".
     */
    private String timeToMinutesString(int hourOfDay, int minute) {
        return "" + (TimeUnit.HOURS.toMinutes(hourOfDay) + minute);
    }

    /**
     * The key "ts" sets the start and "te" sets the end. Any other key changes no field but still
     * rewrites the policy and redraws. Times are zero-padded, so the "23:59" comparison in
     * updateAppPolicy matches them.
     */
    private void onTimePickerDialogFragment(final String policyTimeKey, String title) {

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String sTime = String.format("%02d", hourOfDay) + ":" +
                                String.format("%02d", minute);
                        if (policyTimeKey.equals("ts")) {
                            mStartTime = sTime;
                        } else if (policyTimeKey.equals("te")) {
                            mEndTime = sTime;
                        }
                        try {
                            updateAppPolicy();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateViews();
                    }
                },
                0,
                0,
                true);
        timePickerDialog.setTitle(title);
        timePickerDialog.show();

    }

    //The class allows to create fields for period time edition
    private class PeriodTimeViewHolder {
        View itemRootView;
        TextView startTimeLabel;
        TextView startTimeView;

        /**
         * Inflates one row that shows the given start time. The label comes from a format string
         * with the row number filled in.
         */
        public PeriodTimeViewHolder(LayoutInflater inflater, String startTime, int number) {
            itemRootView = inflater.inflate(
                    R.layout.wizard_school_time_period_item,
                    null,
                    false);

            startTimeView = itemRootView.findViewById(R.id.wizard_policyPeriodStartValue);
            startTimeView.setText(startTime);
            startTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHMSPickerDialogFragment("Title");
                }
            });
            startTimeLabel = itemRootView.findViewById(R.id.wizard_policyPeriodStartLabel);
            String periodStartLbl = String.format(
                    inflater.getContext().getString(R.string.school_period_start_lbl).toString(),
                    number);
            startTimeLabel.setText(periodStartLbl);
        }

        /**
         * The picked time is written into this row's text view. The policy is then rewritten from
         * the outer model's fields, and the update listener runs.
         */
        private void onHMSPickerDialogFragment(String title) {
            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            String sTime = hhMM2string(hourOfDay, minute);
                            // When the time is unchanged, the view is left alone and the policy is
                            // not rewritten.
                            if (!startTimeView.getText().toString().equals(sTime)) {
                                startTimeView.setText(sTime);
                                try {
                                    updateAppPolicy();
                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }
                        }
                    },
                    0,
                    0,
                    true);
            timePickerDialog.setTitle(title);
            timePickerDialog.show();
        }

    }

}
