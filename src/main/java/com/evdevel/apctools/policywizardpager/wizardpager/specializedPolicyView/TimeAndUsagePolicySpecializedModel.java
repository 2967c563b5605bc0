/*
 * Edits an app policy that limits daily usage over a recurrence rule and blocks use outside a
 * daily time window, and shows those settings in a wizard page. The settings live in the string
 * fields and are written into the policy by updateAppPolicy as one "u" condition plus up to two
 * "t" blocks. updateViews0 reads those conditions back into the fields, rewrites the policy, then
 * binds the text views and their pickers. Each picker listener changes one field, calls
 * updateAppPolicy and then updateViews, so every edit goes through a full write-then-read round
 * trip.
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

public class TimeAndUsagePolicySpecializedModel extends SpecializedPolicyModel {


    private LayoutInflater layoutInflater;

    /**
     * Default recurrence covers every day of the week; it is copied into each condition's "tr"
     * value.
     */
    private String mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
    /**
     * Daily usage limit in minutes, kept as a string because it is stored as a string condition
     * value; 1440 is a whole day.
     */
    private String mScreenTime = "1440";
    /**
     * Together with mEndTime, the default window is the whole day, for which updateAppPolicy
     * writes no "t" blocks.
     */
    private String mStartTime = "00:00";
    private String mEndTime = "23:59";
    private int mTotalPeriods = 0;
    private int mPeriodLength = 0;

    private List<PeriodTimeViewHolder> mPeriodStartTimes = new ArrayList<>();
    private long mBonusTimeMinutes = 60;
    private long mMinUsage = 0;
    private boolean mAssignToScreen;
    private View mRootView;


    public TimeAndUsagePolicySpecializedModel(ISpecializedPolicyModelContext parent,
                                              AppPolicy policy) {
        super(parent, policy);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The passed inflater is not used; a new one from getContext() is kept so
        // getLayoutInflater can return it.
        this.layoutInflater = LayoutInflater.from(getContext());

        mRootView = layoutInflater.inflate(R.layout.cpv_time_and_usage, null);


        // mRootView must be assigned first, because updateViews returns at once while it is null.
        updateViews();


        return mRootView;

    }

    @Override
    public String getModelTitle(Context ctx) {
        return ctx.getString(R.string.wizard_time_restrictions_lbl);
    }

    protected void updateViews() {

        if (mRootView == null)
            return;


        // Any failure while reading conditions or binding views is recorded to Crashlytics instead
        // of thrown, so the page still shows.
        try {
            updateViews0();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    @Override
    public AppPolicy getAppPolicy() {
        // Creates the policy on first use and tags it with this model's id (3) under "wux".
        if (policy == null) {
            this.policy = new AppPolicy("cl");
            policy.put("wta", "o");
            policy.put("wux", getModelId());
        }

        return policy;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }


    /**
     * Converts an {hours, minutes} pair to total minutes, e.g. {7, 30} gives 420 + 30 = 450.
     */
    private static int parseHHMM2Min(int hhhmm[]) {

        int total = 0;
        total += TimeUnit.HOURS.toMinutes(hhhmm[0]);
        total = total + hhhmm[1];

        return total;

    }


    /**
     * Zero-pads both parts, e.g. 7 and 5 give "07:05".
     */
    private String hhMM2string(int h, int m) {
        String hh = String.format("%02d", h);
        String mm = String.format("%02d", m);

        return hh + ":" + mm;
    }


    @Override
    public int getMinVersion() {
        return 0;
    }

    @Override
    public int getModelId() {
        return 3;
    }

    @Override
    public boolean isAssignToScreen() {
        return false;
    }

    @Override
    public boolean supportsConversionToAdvanced() {
        return true;
    }


    @Override
    public void updateAppPolicy() throws JSONException {
        AppPolicy policy = getAppPolicy();


        // Without clearing, every rebuild would append another copy of each condition.
        policy.deleteAllConditions();


        {
            PolicyCondition pcondition = new PolicyCondition();
            pcondition.setType("u");
            pcondition.setStringValue("uh", mScreenTime);

            pcondition.setStringValue("tr", mrRule);
            policy.addCondition(pcondition.getContent());
        }


        int h[] = parseHHMMTimeStr(mStartTime);

        // For 00:00 both parts are 0, so no morning block is written; an unparsable start also
        // yields {0, 0} and writes none.
        if (h[0] + h[1] != 0) {

            PolicyCondition pmcondition0 = new PolicyCondition();
            pmcondition0.setType("t");
            pmcondition0.setStringValue("ts", "00:00");
            pmcondition0.setStringValue("te", mStartTime);
            pmcondition0.setStringValue("tr", mrRule);
            policy.addCondition(pmcondition0.getContent());

        }
        {

            // The exact string "23:59" means the window runs to the end of the day, so no evening
            // block is needed.
            if (!"23:59".equals(mEndTime)) {
                PolicyCondition pmcondition1 = new PolicyCondition();
                pmcondition1.setType("t");

                pmcondition1.setStringValue("ts", mEndTime);
                pmcondition1.setStringValue("te", "23:59");

                pmcondition1.setStringValue("tr", mrRule);
                policy.addCondition(pmcondition1.getContent());
            }
        }

        super.updateAppPolicy();


    }


    /**
     * Splits total minutes into zero-padded hours and minutes, e.g. 450 gives 7 and 30, so
     * "07:30".
     */
    private static String minutes2HHMM(int minutes) {

        long hours = TimeUnit.MINUTES.toHours(minutes);

        long minute = minutes - TimeUnit.HOURS.toMinutes(hours);


        String hh = String.format("%02d", hours);
        String mm = String.format("%02d", minute);

        return hh + ":" + mm;
    }


    /**
     * Parts that are missing or not numbers are recorded and stay 0, e.g. "8" gives {8, 0} after
     * tparts[1] throws.
     */
    private static int[] parseHHMMTimeStr(String time) {
        String tparts[] = time.split(":");
        int p[] = new int[2];
        try {
            p[0] = Integer.valueOf(tparts[0]);
            p[1] = Integer.valueOf(tparts[1]);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return p;
    }

    /**
     * Example: "08:15" parses to {8, 15} and then gives 495 minutes.
     */
    private static int parseHHMM2Min(String hhMM) {

        int pp[] = parseHHMMTimeStr(hhMM);

        return parseHHMM2Min(pp);
    }


    String getString(int resId) {
        return parent.getString(resId);
    }

    Resources getResources() {
        return parent.getResources();
    }


    /**
     * A row with a numbered label and a start-time value; tapping the value opens a 24-hour picker
     * that starts at 00:00.
     */
    private class PeriodTimeViewHolder {

        private TextView startTimeLabel, startTimeView;
        private View itemRootView;

        public PeriodTimeViewHolder(LayoutInflater inflater, String time, int periodNumber) {
            View periodView = inflater.inflate(R.layout.wizard_school_time_period_item, null, false);
            this.itemRootView = periodView;

            this.startTimeView = (TextView) periodView.findViewById(R.id.wizard_policyPeriodStartValue);
            startTimeView.setText(time);
            startTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHMSPickerDialogFragment("Title");
                }
            });

            this.startTimeLabel = (TextView) periodView.findViewById(R.id.wizard_policyPeriodStartLabel);
            // The label resource is formatted with periodNumber, so its text must hold one
            // matching placeholder.
            String lbl = inflater.getContext().getString(R.string.school_period_start_lbl).toString();
            lbl = String.format(lbl, periodNumber);

            startTimeLabel.setText(lbl);


        }

        private void onHMSPickerDialogFragment(String title) {
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener(){

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    String strNewTime = hhMM2string(hourOfDay, minute);

                    // The picked time is only written to this row's view; updateAppPolicy builds
                    // conditions from the model's fields, not from this view.
                    if (!startTimeView.getText().toString().equals(strNewTime)) {
                        startTimeView.setText(strNewTime);
                        try {
                            updateAppPolicy();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }


                }

            }, 0, 0, true);

            timePickerDialog.setTitle(title);
            timePickerDialog.show();
        }
    }


    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";


    private void updateViews0() throws Exception {


        // Records whether a "t" block was already read, so a 00:00–23:59 block can be told apart
        // as start or end block.
        boolean timeBlockRead = false;
        for (PolicyCondition cond : getAppPolicy().getConditions()) {

            if (cond.getType().equals("u")) {
                // If several "u" conditions exist, the last one read wins, because each overwrites
                // the fields.
                mScreenTime = cond.getStringValue("uh", mScreenTime);
                mrRule = cond.getStringValue("tr", mrRule);
            }


            if (cond.getType().equals("t")) {

                String startTime = cond.getStringValue("ts", mStartTime);
                String endTime = cond.getStringValue("te", mEndTime);
                // Reading reverses the writing: a 00:00 block's end is the window start, and a
                // block ending at 23:59 gives the window end. The start block is written first, so
                // a block spanning 00:00–23:59 is the end block only after another "t" block.
                if (startTime.equals("00:00") && !(timeBlockRead && endTime.equals("23:59"))) {
                    mStartTime = endTime;
                } else if (endTime.equals("23:59")) {
                    mEndTime = startTime;
                }
                timeBlockRead = true;
            }


        }

        // Rewriting right after reading stores the fields in normal form; a policy with no
        // conditions gets the default "u" condition written.
        updateAppPolicy();


        // Used when mScreenTime is not a number, showing a full day.
        long minutes = 1440;


        try {
            minutes = Long.parseLong(this.mScreenTime);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Example: 450 minutes gives 7 hours and 450 − 420 = 30 minutes, shown as 7 and 30
        // followed by the hour and minute labels.
        long timeDerationHours = TimeUnit.MINUTES.toHours(minutes);
        long timeDerationMinutes = minutes - TimeUnit.HOURS.toMinutes(timeDerationHours);

        {
            TextView durationView = (TextView) mRootView.findViewById(R.id.wizard_policyConditionUsageHours);
            durationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The limit is chosen as hours and minutes on a time picker, so a new value
                    // lies in 0–1439 minutes.
                    onHMSPickerDialogFragment(getString(R.string.select_daily_usage_limit));
                }
            });

            String lbl = timeDerationHours + getString(R.string.hours_label) + " "
                    + timeDerationMinutes + getString(R.string.minutes_label);

            durationView.setText(lbl);

        }


        {
            TextView startTimeView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartTextView);
            startTimeView.setText(mStartTime);

            TextView startTimeLabelView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartLabel);

            // The same listener goes on the value and its label, so tapping either opens the
            // picker for "ts".
            View.OnClickListener startTimeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimePickerDialogFragment("ts", getString(R.string.select_start_time));
                }
            };
            startTimeView.setOnClickListener(startTimeClickListener);
            startTimeLabelView.setOnClickListener(startTimeClickListener);

        }
        {

            TextView startTimeView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndTextView);
            startTimeView.setText(mEndTime);

            TextView startTimeLabelView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndLabel);

            View.OnClickListener startTimeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimePickerDialogFragment("te", getString(R.string.select_end_time));

                }
            };
            startTimeView.setOnClickListener(startTimeClickListener);
            startTimeLabelView.setOnClickListener(startTimeClickListener);

        }

        {
            TextView recurrenceView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeWeekValueTextView);
            // Parsed from the current rule so the view shows readable repeat text, and the same
            // object seeds the picker.
            EventRecurrence eventRecurrence = new EventRecurrence();

            eventRecurrence.parse(mrRule);
            recurrenceView.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), eventRecurrence, true));


            recurrenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecurrencePickerDialogFragment(eventRecurrence);
                }
            });
        }


    }


    /**
     * Shows the recurrence picker for the current rule; a chosen rule replaces mrRule, rebuilds
     * the policy and refreshes the page.
     */
    private void onRecurrencePickerDialogFragment(EventRecurrence eventRecurrence) {
        RecurrencePickerDialogFragment.OnRecurrenceSetListener dialog = new RecurrencePickerDialogFragment.OnRecurrenceSetListener() {
            @Override
            public void onRecurrenceSet(String rrule) {

                // A null rule leaves mrRule and the policy as they are.
                if (rrule == null)
                    return;

                mrRule = rrule;

                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // updateViews reads the conditions just written, so the new rule is shown only
                // after passing through the policy.
                updateViews();
            }

        };


        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle b = new Bundle();
        // The picker gets the current time and time zone as its event start.
        Time t = new Time();
        t.setToNow();
        b.putLong("bundle_event_start_time", t.toMillis(false));
        b.putString("bundle_event_time_zone", t.timezone);

        if (eventRecurrence != null) {
            b.putString("bundle_event_rrule", eventRecurrence.toString());
        }
        b.putBoolean("bundle_hide_switch_button", true);

        b.putInt("bundle_single_repeat_frq", 5);

        b.putInt("bundle_repeat_interval", 1);

        b.putInt("bundle_ends", 0);

        // Any picker still open under the same tag is dismissed first, so only one is shown.
        RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(
                FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }


        rpd = new RecurrencePickerDialogFragment();
        rpd.setArguments(b);
        rpd.setOnRecurrenceSetListener(dialog);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);
    }


    /**
     * Picks the daily usage limit as hours and minutes and stores it as total minutes in
     * mScreenTime.
     */
    private void onHMSPickerDialogFragment(String title) {

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener(){

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                String strNewTime = timeToMinutesString(hourOfDay, minute);

                // An unchanged limit skips the rebuild and the refresh.
                if (mScreenTime.equals(strNewTime)) {
                    return; // no change
                }

                mScreenTime = strNewTime;
                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Refreshing re-reads the policy, so the shown duration comes from the "uh" value
                // just written.
                updateViews();
            }

        }, 0, 0, true);

        timePickerDialog.setTitle(title);
        timePickerDialog.show();

    }


    /**
     * Example: 1 hour and 15 minutes give "75".
     */
    private String timeToMinutesString(int h, int m) {
        return "" + ( TimeUnit.HOURS.toMinutes(h) + m);
    }

    /**
     * policyTimeKey picks the field to set: "ts" sets the window start, "te" the end; any other
     * key changes no field but still rebuilds the policy and refreshes the page.
     */
    private void onTimePickerDialogFragment(final String policyTimeKey, final String title) {

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener(){

            @Override
            public void onTimeSet(TimePicker view, int h, int m) {

                // Zero-padding keeps the "HH:MM" form that the "23:59" and 00:00 checks in
                // updateAppPolicy compare against.
                String strNewTime = String.format("%02d", h) + ":" + String.format("%02d", m);

                if (policyTimeKey.equals("ts")) {
                    mStartTime = strNewTime;
                } else if (policyTimeKey.equals("te")) {
                    mEndTime = strNewTime;
                }

                try {
                    // Runs even when the time is unchanged, since this listener does not compare
                    // the old and new values.
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateViews();
            }

        }, 0, 0, true);

        timePickerDialog.setTitle(title);
        timePickerDialog.show();


    }


}
