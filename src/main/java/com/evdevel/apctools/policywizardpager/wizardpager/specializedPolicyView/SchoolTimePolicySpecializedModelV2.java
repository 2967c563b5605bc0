/*
 * Edits a school-time app policy as a wizard page: it reads the policy's conditions into
 * per-period views and spinner choices, then writes every edit back as a fresh set of conditions.
 * updateViews0 parses the stored group of nested time conditions and the optional location
 * condition, wires the widgets, then calls updateConditionsAndView, which resizes the period list
 * from the spinners and calls updateAppPolicy. Period start times live only in the TextViews of
 * PeriodTimeViewHolder items, so updateAppPolicy rebuilds every condition from those views, the
 * period length and the recurrence rule. Location, recurrence and time dialogs feed changes back
 * through updateAppPolicy and, except for period start times, a full updateViews rebuild.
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.MapPointSelectionDialogFragment;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Widget fields are assigned only inside updateViews0, so updateConditionsAndView and
 * updateAppPolicy need the view to have been created first.
 */
public class SchoolTimePolicySpecializedModelV2 extends SpecializedPolicyModel {
    /**
     * Tag used to find and dismiss a recurrence picker that is already showing before a new one is
     * added.
     */
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    /**
     * Radius used for a new location value when the stored value has no third slash-separated
     * part.
     */
    private static final String RADIUS = "400";
    /**
     * Fallback "lat/long/radius" value read when a location condition has no lpv key.
     */
    private static final String defaultLocationVal = "0.0000/0.0000/" + RADIUS;
    private View mRootView;
    private LayoutInflater layoutInflater;
    private LinearLayout wizard_policy_school_dynamic_container;


    /**
     * Recurrence rule written to the tr key of every period condition; the default repeats weekly
     * on all seven days.
     */
    private String mrRule;
    /**
     * Screen time held as total minutes in a string; only the screen-time picker changes it.
     */
    private String mScreenTime;
    /**
     * mStartTime and mEndTime serve as fallbacks when a nested time condition lacks ts or te.
     */
    private String mStartTime;
    private String mEndTime;

    // school specific settings
    private int mTotalPeriods;
    /**
     * Minutes per period; used both for each period's end time and for spacing new periods.
     */
    private int mPeriodLength;
    private Spinner totalPeriodsSpinner;
    private Spinner periodLenSpinner;
    private Switch autoDisableSwitch;
    /**
     * Holders in period order; their start-time TextViews are the only store of start times
     * between rebuilds.
     */
    private List<PeriodTimeViewHolder> mPeriodStartTimes = new ArrayList<>();
    private boolean mAssignToScreen;


    /**
     * Kept across rebuilds and added to the policy only while the switch is checked, so unchecking
     * keeps the picked coordinates for later.
     */
    private PolicyCondition mLastLocationRequestCondition;

    public SchoolTimePolicySpecializedModelV2(ISpecializedPolicyModelContext specializedPolicyParentContext, AppPolicy appPolicy) {
        super(specializedPolicyParentContext, appPolicy);
        mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
        // 24 * 60 = 1440 minutes, a whole day.
        mScreenTime = "" + 24 * 60;
        mStartTime = "00:00";
        mEndTime = "23:59";
        mTotalPeriods = 0;
        mPeriodLength = 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The passed inflater is ignored; this one is kept so period items are inflated from the
        // same context.
        layoutInflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the caller attaches the returned view.
        mRootView = layoutInflater.inflate(R.layout.cpv_school_time_and_usage_v2, null);
        updateViews();
        return mRootView;
    }

    public String getModelTitle(Context context) {
        return context.getString(R.string.policy_wizard_type_school_time);
    }

    /**
     * Does nothing before onCreateView; any failure while rebuilding is recorded rather than
     * thrown, so a malformed policy cannot crash the page.
     */
    protected void updateViews() {
        if (mRootView == null) {
            return;
        }

        try {
            updateViews0();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int getModelId() {
        // Also stored under wux whenever the policy is created or rewritten.
        return 4;
    }

    @Override
    public boolean supportsConversionToAdvanced() {
        return true;
    }

    @Override
    public AppPolicy getAppPolicy() {
        // Creates the policy lazily so a new wizard page has one to fill.
        if (policy == null) {
            policy = new AppPolicy("cl");
            policy.put("wta", "a");
            policy.put("wux", getModelId());
        }

        return policy;
    }

    private void updateCompleteStatus() {

    }

    /**
     * JSON failures are printed and recorded; the view may then be only partly updated.
     */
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

    /**
     * Reads both spinner values, drops extra holders from the end, and appends new holders after
     * the last kept one, each starting length + 5 minutes after the previous start; with no
     * holders the first starts at 08:00.
     */
    public void updateConditionsAndView0() throws JSONException {
        mTotalPeriods = Integer.valueOf(totalPeriodsSpinner.getSelectedItem().toString());
        mPeriodLength = Integer.valueOf(periodLenSpinner.getSelectedItem().toString());

        // Removing at index mTotalPeriods repeatedly trims the tail until the size matches,
        // keeping earlier user-edited start times.
        while (mPeriodStartTimes.size() > mTotalPeriods) {
            mPeriodStartTimes.remove(mTotalPeriods);
        }

        // 8 hours, i.e. 480 minutes.
        long periodStartTime = TimeUnit.HOURS.toMinutes(8);

        for (int i = 0; i < mTotalPeriods; i++) {
            if (i < mPeriodStartTimes.size()) {
                String startTime = mPeriodStartTimes.get(i).startTimeView.getText().toString();
                // Kept holders keep their own times; this only moves the base so appended periods
                // follow the last kept one.
                periodStartTime = (parseHHMM2Min(startTime)) + mPeriodLength + 5;
            } else {
                // Example with length 45 and no holders: 480 → "08:00", then 530 → "08:50", then
                // 580 → "09:40".
                PeriodTimeViewHolder periodTimeViewHolder = new PeriodTimeViewHolder(getLayoutInflater(), minutes2HHMM((int) periodStartTime), i + 1);
                mPeriodStartTimes.add(periodTimeViewHolder);
                periodStartTime += mPeriodLength + 5;
            }
        }

        // Cleared and refilled so the on-screen order always matches the list.
        wizard_policy_school_dynamic_container.removeAllViews();


        for (int i = 0; i < mTotalPeriods; i++) {
            View itemRootView = mPeriodStartTimes.get(i).itemRootView;
            ViewParent viewParent = itemRootView.getParent();
            // A view may have only one parent; adding it while still attached elsewhere makes
            // addView throw.
            if (viewParent != null) {
                ViewGroup viewGroup = (ViewGroup) viewParent;
                viewGroup.removeView(itemRootView);
            }
            wizard_policy_school_dynamic_container.addView(itemRootView);
        }


        // The policy is rewritten after every spinner change.
        updateAppPolicy();
    }

    /**
     * Replaces every condition with one group of per-period time conditions plus, when enabled,
     * the location condition, then hands the result to the base class.
     */
    public void updateAppPolicy() throws JSONException {
        AppPolicy appPolicy = getAppPolicy();

        // remove all conditions before re-adding them
        appPolicy.deleteAllConditions();

        // Group condition that holds one nested time condition per period.
        PolicyCondition condition = new PolicyCondition();
        condition.setType("g");
        condition.setStringValue("wta", "o");

        // create nested conditions
        for (int i = 0; i < mPeriodStartTimes.size(); i++) {
            String startTime = mPeriodStartTimes.get(i).startTimeView.getText().toString();

            int startTimeInTotalMinutes = parseHHMM2Min(startTime);

            PolicyCondition conditionC = new PolicyCondition();
            conditionC.setType("t");
            conditionC.setStringValue("ts", startTime);
            // End equals start plus length: "08:50" with 45 minutes gives 575 → "09:35".
            conditionC.setStringValue("te", minutes2HHMM(startTimeInTotalMinutes + mPeriodLength));
            conditionC.setStringValue("tr", mrRule);
            condition.addNestedCondition(conditionC);
        }

        // The group is added even when there are no periods.
        appPolicy.addCondition(condition.getContent());

        if (autoDisableSwitch.isChecked()) {
            // Stays null until updateViews0 has run; then the location condition is added only
            // while the switch is on.
            if (mLastLocationRequestCondition != null) {
                appPolicy.addCondition(mLastLocationRequestCondition.getContent());
            }
        }

        appPolicy.put("wux", getModelId());


        policy = appPolicy;

        // Called after policy is reassigned, so the base class sees the rebuilt conditions.
        super.updateAppPolicy();
    }

    /// time constraints

    private static String minutes2HHMM(int minutes) {

        // Splits total minutes into hours and remainder: 500 → 8 h and 20 min → "08:20"; hours do
        // not wrap at 24, so 1500 gives "25:00".
        long hours = TimeUnit.MINUTES.toHours(minutes);
        long remainMinutes = minutes - TimeUnit.HOURS.toMinutes(hours);
        return String.format("%02d", hours) + ":" + String.format("%02d", remainMinutes);

    }

    private static int[] parseHHMMTimeStr(String time) {

        // A missing or non-numeric part leaves that field 0: "8" gives {8, 0}, and the failure is
        // recorded.
        String[] strings = time.split(":");
        int[] val = new int[2];

        try {
            val[0] = Integer.valueOf(strings[0]);
            val[1] = Integer.valueOf(strings[1]);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return val;
    }

    private static int parseHHMM2Min(String time) {

        int[] values = parseHHMMTimeStr(time);
        return parseHHMM2Min(values);
    }

    /**
     * hours × 60 + minutes: {9, 40} → 580.
     */
    private static int parseHHMM2Min(int[] values) {
        int minutes = values[0];
        minutes = (int) TimeUnit.HOURS.toMinutes(minutes);
        minutes += values[1];
        return minutes;
    }

    /**
     * Rebuilds the model fields from the stored conditions, wires every widget, then syncs the
     * period list and policy through updateConditionsAndView.
     */
    private void updateViews0() throws Exception {
        AppPolicy appPolicy = getAppPolicy();
        PolicyCondition[] policyConditions = appPolicy.getConditions();
        // Holders and counts are reset so they are rebuilt from the policy;
        // mLastLocationRequestCondition is kept.
        mPeriodStartTimes.clear();
        mPeriodLength = 0;
        mTotalPeriods = 0;

        String persistedLocationLatLongRadiusValue = null;


        for (PolicyCondition policyCondition : policyConditions) {
            if (policyCondition.getType().equals("g")) {
                // nested set
                for (PolicyCondition nestedCondition : policyCondition.getNestedPolicyConditions()) {
                    if (nestedCondition.getType().equals("t")) {
                        // usage time 0 - usage time 1, e.g. 12:00 - 15:00
                        String startTime = nestedCondition.getStringValue("ts", mStartTime);
                        String endTime = nestedCondition.getStringValue("te", mEndTime);
                        PeriodTimeViewHolder periodStartTimeViewHolder = new PeriodTimeViewHolder(getLayoutInflater(), startTime, mTotalPeriods + 1);
                        mPeriodStartTimes.add(periodStartTimeViewHolder);

                        // The longest stored span wins: 08:00–08:45 and 09:00–09:50 give 50.
                        mPeriodLength = Math.max(mPeriodLength, parseHHMM2Min(endTime) - parseHHMM2Min(startTime));
                        // With several periods, the last one's rule is the one kept.
                        mrRule = nestedCondition.getStringValue("tr", mrRule);
                        mTotalPeriods++;
                    }
                }
            } else if (policyCondition.getType().equals("l")) {
                // A non-null value marks a saved location and turns the switch on below.
                persistedLocationLatLongRadiusValue = policyCondition.getStringValue("lpv", defaultLocationVal);
                mLastLocationRequestCondition = policyCondition;
            }
        }

        // Default location condition without lpv, so the first pick falls back to the default
        // radius.
        if (mLastLocationRequestCondition == null) {
            mLastLocationRequestCondition = new PolicyCondition();
            mLastLocationRequestCondition.setType("l");
            mLastLocationRequestCondition.setStringValue("lt", "i");
            mLastLocationRequestCondition.setStringValue("lmt", "0");
            mLastLocationRequestCondition.setStringValue("lde", "p");
        }


        wizard_policy_school_dynamic_container = mRootView.findViewById(R.id.wizard_policy_school_dynamic_container);
        // setup total periods spinner
        totalPeriodsSpinner = mRootView.findViewById(R.id.wizard_policyTotalPeriodsValueSpinner);
        totalPeriodsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long thisId) {
                // Each selection rebuilds the periods and rewrites the policy.
                updateConditionsAndView();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });


        // setup period length spinner
        periodLenSpinner = mRootView.findViewById(R.id.wizard_policyPeriodLengthValueSpinner);
        // Both spinners share one listener, so either change runs the same rebuild.
        periodLenSpinner.setOnItemSelectedListener(totalPeriodsSpinner.getOnItemSelectedListener());

        // With no stored periods, fixed item positions supply the defaults.
        if (mPeriodLength == 0 || mTotalPeriods == 0) {
            periodLenSpinner.setSelection(3);
            totalPeriodsSpinner.setSelection(5);
        } else {
            SpinnerAdapter spinnerAdapter = totalPeriodsSpinner.getAdapter();
            int count = spinnerAdapter.getCount();
            // Items are matched as strings; with no match the selection stays, and
            // updateConditionsAndView0 then replaces mPeriodLength with the spinner's value.
            for (int i = 0; i < count; i++) {
                if (totalPeriodsSpinner.getItemAtPosition(i).equals("" + mTotalPeriods)) {
                    totalPeriodsSpinner.setSelection(i);
                    break;
                }
            }

            spinnerAdapter = periodLenSpinner.getAdapter();
            count = spinnerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (periodLenSpinner.getItemAtPosition(i).equals("" + mPeriodLength)) {
                    periodLenSpinner.setSelection(i);
                    break;
                }
            }
        }

        TextView schoolLocationTv = mRootView.findViewById(R.id.school_time_gps_switch_location);
        autoDisableSwitch = mRootView.findViewById(R.id.school_time_gps_switch);

        // The current text is passed to Utils.geoZoneStrToPoint as the dialog's starting point;
        // the chosen point comes back through onLocationPlaceCallback.
        schoolLocationTv.setOnClickListener(view -> {
            LatLng latLng = Utils.geoZoneStrToPoint(schoolLocationTv.getText().toString());
            MapPointSelectionDialogFragment.showEditDialog(parent.getChildFragmentManager(), latLng,
                    latLng1 -> onLocationPlaceCallback(latLng1));
        });

        // Toggling re-runs the rebuild, so the location condition is added to or dropped from the
        // policy.
        autoDisableSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            schoolLocationTv.setEnabled(checked);
            updateConditionsAndView();
        });

        if (persistedLocationLatLongRadiusValue != null) {
            autoDisableSwitch.setChecked(true);
            schoolLocationTv.setText(persistedLocationLatLongRadiusValue);
            schoolLocationTv.setEnabled(true);
        } else {
            autoDisableSwitch.setChecked(false);
            schoolLocationTv.setText(R.string.touch_to_setup_lbl);
            schoolLocationTv.setEnabled(false);
        }

        // Reconciles the holders read from the policy with the spinner values and writes the
        // policy once all widgets exist.
        updateConditionsAndView();

        // policyTimeWeekValue

        TextView weekTextView = mRootView.findViewById(R.id.wizard_policyTimeWeekValueTextView);
        // Parsed once per rebuild; the click handler passes this same object to the picker as the
        // current rule.
        EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.parse(mrRule);


        weekTextView.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getContext().getResources(),
                eventRecurrence, true));
        weekTextView.setOnClickListener(view -> {
            onRecurrencePickerDialogFragment(eventRecurrence);
        });
    }

    /**
     * Stores the picked point as "lat/long/radius" in the location condition, keeping any stored
     * radius, then rewrites the policy and rebuilds the page.
     */
    private void onLocationPlaceCallback(LatLng latLng) {
        if (latLng == null) {
            return;
        }

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator('.');
        // Four decimals with CEILING, which rounds toward positive infinity: 12.34561 → "12.3457",
        // -12.34569 → "-12.3456".
        DecimalFormat df = new DecimalFormat("#.####", otherSymbols);

        df.setRoundingMode(RoundingMode.CEILING);

        String latitude = df.format(latLng.latitude);
        String longitude = df.format(latLng.longitude);


        PolicyCondition gpsCondition = mLastLocationRequestCondition;
        String locationVal = gpsCondition.getStringValue("lpv", defaultLocationVal);

        String[] valSet = locationVal.split("/");

        String radius = RADIUS;
        // Only a three-part value supplies a radius; otherwise 400 is used.
        if (valSet.length == 3) {
            radius = valSet[2];
        }

        gpsCondition.setStringValue("lpv", latitude + "/" + longitude + "/" + radius);

        // Runs on the UI thread because it rewrites the policy and rebuilds the views.
        getActivity().runOnUiThread(() -> {
            try {
                updateAppPolicy();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            updateViews();
        });

    }


    /**
     * Opens the recurrence picker seeded with the current rule; a confirmed rule replaces mrRule,
     * rewrites the policy and rebuilds the page.
     */
    private void onRecurrencePickerDialogFragment(EventRecurrence mEventRecurrence) {
        final RecurrencePickerDialogFragment.OnRecurrenceSetListener recurrenceSetListener = new RecurrencePickerDialogFragment.OnRecurrenceSetListener() {
            @Override
            public void onRecurrenceSet(String rrule) {
                String updatedRRule = rrule;
                // A null rule leaves the current one unchanged.
                if (updatedRRule == null) {
                    return;
                }
                mrRule = updatedRRule;

                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateViews();
            }
        };

        final FragmentManager fm = getActivity().getSupportFragmentManager();

        final Bundle b = new Bundle();
        final Time t = new Time();
        t.setToNow();
        // The picker is given the current time and time zone as the event start.
        b.putLong("bundle_event_start_time", t.toMillis(false));
        b.putString("bundle_event_time_zone", t.timezone);

        if (mEventRecurrence != null) {
            b.putString("bundle_event_rrule", mEventRecurrence.toString());
        }

        // Apply some overrides to RecurrencePickerDialogFragment
        b.putBoolean("bundle_hide_switch_button", true);
        b.putInt("bundle_single_repeat_frq", 5);
        b.putInt("bundle_repeat_interval", 1);
        b.putInt("bundle_ends", 0);

        // Create fragment and show it
        RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }
        rpd = new RecurrencePickerDialogFragment();
        rpd.setArguments(b);
        rpd.setOnRecurrenceSetListener(recurrenceSetListener);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);
    }

    /**
     * Lets the user pick a screen time in hours and minutes, stores it as total minutes, then
     * rewrites the policy and rebuilds the page.
     */
    private void onHMSPickerDialogFragment(String strTitle) {
        // Create a new instance of TimePickerDialog and show it
        TimePickerDialog tsd = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // 1 h 30 min → "90"; an unchanged value skips the rewrite.
                String updatedScreenTime = timeToMinutesString(hourOfDay, minute);
                if (mScreenTime.equals(updatedScreenTime)) {
                    return;
                }
                mScreenTime = updatedScreenTime;

                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateViews();
            }
        }, 0, 0, true);
        tsd.setTitle(strTitle);
        tsd.show();
    }

    /**
     * Returns hours × 60 + minutes as a decimal string: (2, 15) → "135".
     */
    private String timeToMinutesString(int hourOfDay, int minute) {
        long seconds = 0;
        seconds = TimeUnit.HOURS.toMinutes(hourOfDay);
        seconds += minute;
        return "" + seconds;
    }

    private String hhMM2string(int hourOfDay, int minute) {
        // Both fields are zero-padded to two digits: (8, 5) → "08:05".
        return String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
    }


    /**
     * The key selects whether mStartTime (ts) or mEndTime (te) receives the picked "HH:MM"; any
     * other key only rewrites the policy and rebuilds.
     */
    private void onTimePickerDialogFragment(String policyTimeKey, String strTitle) {
        // Create a new instance of TimePickerDialog and show it
        TimePickerDialog tsd = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String value = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);

                if (policyTimeKey.equals("ts")) {
                    mStartTime = value;
                } else if (policyTimeKey.equals("te")) {
                    mEndTime = value;
                }

                try {
                    updateAppPolicy();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateViews();
            }
        }, 0, 0, true);
        tsd.setTitle(strTitle);
        tsd.show();
    }

    @Override
    public int getMinVersion() {
        // Returns 0.
        return 0;
    }

    /**
     * Owns one inflated period row; its start-time TextView is the value updateAppPolicy reads
     * back.
     */
    private class PeriodTimeViewHolder {

        private View itemRootView;
        private TextView startTimeView;
        private TextView startTimeLabel;

        public PeriodTimeViewHolder(LayoutInflater inflater, String startTime, int period) {
            // Inflated without a parent; updateConditionsAndView0 attaches it to the container.
            itemRootView = inflater.inflate(R.layout.wizard_school_time_period_item, null, false);
            startTimeView = itemRootView.findViewById(R.id.wizard_policyPeriodStartValue);
            startTimeView.setText(startTime);
            startTimeView.setOnClickListener(view -> {
                onHMSPickerDialogFragment("Title");
            });

            startTimeLabel = itemRootView.findViewById(R.id.wizard_policyPeriodStartLabel);
            // The label is formatted with the 1-based period number.
            String label = String.format(inflater.getContext().getString(R.string.school_period_start_lbl).toString(), period);
            startTimeLabel.setText(label);

        }

        /**
         * The dialog opens at 00:00 rather than at the period's current start time.
         */
        private void onHMSPickerDialogFragment(String strTitle) {
            // Create a new instance of TimePickerDialog and show it
            TimePickerDialog tsd = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    String value = hhMM2string(hourOfDay, minute);


                    // An unchanged time skips the policy rewrite.
                    if (startTimeView.getText().toString().equals(value)) {
                        return;
                    }

                    startTimeView.setText(value);

                    try {
                        // Rewrites the policy from every holder's text without rebuilding views,
                        // so later periods keep their own start times.
                        updateAppPolicy();

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
                }
            }, 0, 0, true);
            tsd.setTitle(strTitle);
            tsd.show();
        }
    }

}
