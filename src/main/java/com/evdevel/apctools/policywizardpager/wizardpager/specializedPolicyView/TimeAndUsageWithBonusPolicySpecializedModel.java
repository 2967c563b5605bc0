/*
 * Presents and edits one app policy as a wizard page that combines a daily usage limit, an allowed
 * window inside the day, a weekly repeat rule and a bonus setup. The policy and the page meet in
 * plain fields: updateViews0 reads the policy's conditions and first nested policy into them,
 * writes them straight back through updateAppPolicy so the bonus link is stored, then fills the
 * views and attaches listeners. Each picker or dialog changes a field, calls updateAppPolicy to
 * rebuild the policy from all fields, and in most cases calls updateViews to redraw.
 * updateAppPolicy0 rebuilds rather than patches, so the fields must hold every value the policy
 * should keep.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.GenericCallback;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.ConditionTrigersContainer;
import com.evdevel.apctools.locker.util.PolicyCondition;
import com.evdevel.apctools.locker.util.PolicyConditionInputData;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Specialized policy model used in wizard pager.
 * This view provides:
 * - daily screen time limit
 * - allowed time of the day (start, end) and week repeating rule
 * - bonus (type, bonus time value, min usage)
 * - bonus applications
 */
public class TimeAndUsageWithBonusPolicySpecializedModel extends SpecializedPolicyModel {

    /**
     * Tag under which the recurrence picker is shown, so a picker that is already open can be
     * found and dismissed before a new one is shown.
     */
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";

    private LayoutInflater layoutInflater;
    private View mRootView;
    private boolean mAssignToScreen;

    /**
     * Default weekly rule covering all seven days; the usage, time and bonus conditions all reuse
     * this same rule.
     */
    private String mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";

    /**
     * Default daily limit in minutes; 1440 is 24 * 60, a whole day.
     */
    private String mScreenTime = "1440";

    /**
     * Together with the end default below this spans the whole day, which makes updateAppPolicy0
     * write no time condition at all.
     */
    private String mStartTime = "00:00";
    private String mEndTime = "23:59";

    //bonus type (0 - shared quick bonus, 1 - nested dynamic bonus policy)
    private int bonusType;
    /**
     * Apps attached to the nested bonus policy; replaced by that policy's assigned apps when views
     * load and by the dialog result when the user edits them.
     */
    private Collection<String> mBonusApps = new HashSet<>();
    private long mBonusTimeMinutes = 60;
    private long mMinUsage = 0;

    public TimeAndUsageWithBonusPolicySpecializedModel(@NonNull ISpecializedPolicyModelContext context, AppPolicy policy) {
        super(context, policy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view from the model's own context, not the passed inflater, and inflates
        // without a parent.
        layoutInflater=LayoutInflater.from(getContext());
        mRootView =  layoutInflater.inflate(R.layout.cpv_time_and_usage_w_bns, null);
        // mRootView must be set before this call, because updateViews returns early while it is
        // null.
        updateViews();
        return mRootView;
    }

    @Override
    public int getMinVersion() {
        // Debug builds report a different minimum version than release builds.
        return Utils.isDebugBuild() ? 562 : 436;
    }

    @Override
    public int getModelId() {
        // Also written under "wux" when getAppPolicy creates a new policy, tying that policy to
        // this model.
        return 6;
    }

    @Override
    public String getModelTitle(Context context) {
        return context.getString(R.string.wizard_time_restrictions_lbl);
    }

    protected void updateViews() {
        // Before the view exists nothing is read or drawn, so the fields keep their defaults until
        // onCreateView runs.
        if(mRootView==null) return;
        try {
            // Any failure while loading, such as a non-numeric bonus value, is reported instead of
            // thrown, so the page can be left only partly filled.
            updateViews0();
        }catch (Exception ex)
        {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public AppPolicy getAppPolicy() {
        // Creates the policy lazily on first use, so every later read and write works on this same
        // instance.
        if(policy==null) {
            policy = new AppPolicy("cl");
            policy.put("wta", "o");
            policy.put("wux", getModelId());
        }

        return policy;
    }

    @Override
    public boolean isAssignToScreen() {
        return mAssignToScreen;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    /**
     * Resolves strings through the parent, which the click listeners below use for their titles
     * and labels.
     */
    String getString(int resId) {
        return parent.getString(resId);
    }

    Resources getResources() {
        return parent.getResources();
    }

    /**
     * Converts "HH:MM" to minutes of the day, e.g. "07:30" gives 7 * 60 + 30 = 450.
     */
    private static int parseHHMM2Min(@NonNull  String hhmm)
    {
        return parseHHMM2Min(parseHHMMTimeStr(hhmm));
    }

    private static int parseHHMM2Min(int[] hhmm)
    {
        return (int)TimeUnit.HOURS.toMinutes(hhmm[0])+ hhmm[1];
    }
    /**
     * Zero-pads both parts, e.g. (7, 5) gives "07:05".
     */
    private  String hhMM2string(int val, int min)
    {
        return String.format("%02d",val)+":"+String.format("%02d",min);
    }

    /**
     * Splits on ':' into hours and minutes; if a part is missing or not a number the exception is
     * reported and the parts not yet parsed stay 0, e.g. "7" gives [7, 0] and "ab" gives [0, 0].
     */
    private static int[] parseHHMMTimeStr(@NonNull String s)
    {
        String a[] = s.split(":");
        int res[] = new int[2];
        try {
            res[0] = Integer.valueOf(a[0]);
            res[1] = Integer.valueOf(a[1]);
        }catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return res;
    }

    /**
     * Builds the nested bonus policy from the current fields: the bonus minutes under "kbv", the
     * bonus apps, and one "u" condition holding the minimum usage under the same weekly rule as
     * the main limit.
     */
    private AppPolicy createBonusPolicy() throws JSONException
    {
        AppPolicy bonusPolicy = new AppPolicy("b");
        bonusPolicy.put("bt", "dn");
        bonusPolicy.put("kbv", ""+ mBonusTimeMinutes);
        bonusPolicy.setAssignedApps(mBonusApps);
        PolicyCondition usageb = new PolicyCondition();
        usageb.setType("u");
        usageb.setStringValue("uh", ""+ mMinUsage); //min usage for bonus
        usageb.setStringValue("tr", mrRule);
        bonusPolicy.addCondition(usageb.getContent());

        return bonusPolicy;
    }

    @Override
    public void updateAppPolicy() {
        // updateAppPolicy0 deletes all conditions before adding new ones, so a JSONException
        // partway through leaves only the conditions added before it.
        try {
            updateAppPolicy0();
        }catch (JSONException ex)
        {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
    /**
     * Rebuilds the policy entirely from the fields: all conditions and nested policies are removed
     * first, so anything the fields do not describe is dropped. The bonus is handled first because
     * its id is needed for the usage condition's "bv" value.
     */
    public void updateAppPolicy0() throws JSONException {
        AppPolicy policy = getAppPolicy();
        policy.deleteAllConditions();
        policy.cleanNestedPolicies();
        String bonusId=null;
        // Type 0 links to the shared "_qbonus" id and attaches no nested policy; any other type
        // adds a fresh nested policy and links to the id addNestedPolicy returns.
        if(this.bonusType==0)
        {
            bonusId="_qbonus";
        }else{
           //bonus to be added
            AppPolicy bonuspolicy = createBonusPolicy();
            policy.cleanNestedPolicies();
            bonusId=policy.addNestedPolicy(bonuspolicy);
        }
        //usage policy
        PolicyCondition usage = new PolicyCondition();
        usage.setType("u");
        usage.setStringValue("uh", mScreenTime); //screen time limit, minutes
        usage.setStringValue("tr", mrRule);
        usage.setStringValue("bv", bonusId); //for nested bonuses
        policy.addCondition(usage.getContent());


        //time of the day conditions
        int[] startTime = parseHHMMTimeStr(mStartTime);
        // Hours plus minutes is 0 only for "00:00" (or an unparsable time), which needs no leading
        // block; e.g. "07:30" gives 7 + 30 = 37, so a 00:00 to 07:30 condition is added.
        if( startTime[0]+startTime[1]!=0) {
            PolicyCondition timeWhiteListCondition = new PolicyCondition();
            timeWhiteListCondition.setType("t");
            timeWhiteListCondition.setStringValue("ts", "00:00"); //start of the day
            timeWhiteListCondition.setStringValue("te", mStartTime); //allowed start time
            timeWhiteListCondition.setStringValue("tr", mrRule);
            policy.addCondition(timeWhiteListCondition.getContent());
        }
        // Compared as text, so only exactly "23:59" skips the trailing block; e.g. "22:00" adds a
        // 22:00 to 23:59 condition.
        if( !("23:59").equals(mEndTime)) {
            PolicyCondition timeWhiteListCondition = new PolicyCondition();
            timeWhiteListCondition.setType("t");
            timeWhiteListCondition.setStringValue("ts", mEndTime); //allowed end time
            timeWhiteListCondition.setStringValue("te", "23:59"); //end of the day
            timeWhiteListCondition.setStringValue("tr", mrRule);
            policy.addCondition(timeWhiteListCondition.getContent());
        }
        // The parent's step runs only after the policy has been fully rebuilt.
        super.updateAppPolicy();

    }

    /**
     * Splits minutes into zero-padded hours and remainder, e.g. 450 gives 7 hours, 450 - 420 = 30,
     * so "07:30".
     */
    private static String minutes2HHMM(int minutes)
    {
        long hours = TimeUnit.MINUTES.toHours(minutes);
        long remainMinutes = minutes - TimeUnit.HOURS.toMinutes(hours);
        return String.format("%02d",hours)+":"+String.format("%02d",remainMinutes);
    }

    private void updateViews0()throws Exception {
        final AppPolicy appPolicy=getAppPolicy();
        final PolicyCondition[] condition = appPolicy.getConditions();
        final List<AppPolicy> nested = appPolicy.getNestedPolicies();
        // Starts as an empty condition so the bonus-link lookup below has an object to query even
        // when the policy has no usage condition.
        PolicyCondition usageCond = new PolicyCondition();
        boolean timeBlockRead = false;
        for(PolicyCondition c: condition)
        {
            // If several "u" conditions exist, the last one read supplies the limit and rule.
            if(c.getType().equals("u") )
            {
                usageCond = c;
                // Current field values serve as defaults, so a missing key keeps the previous
                // value.
                mScreenTime = c.getStringValue("uh", mScreenTime);
                mrRule = c.getStringValue("tr", mrRule);
            }else if ( c.getType().equals("t"))
            {
                //whitelisting
                //start or end times
                final String stime = c.getStringValue("ts", mStartTime);
                final String etime = c.getStringValue("te", mEndTime);
                // A "t" condition starting at 00:00 carries the allowed start in "te", and one
                // ending at 23:59 carries the allowed end in "ts". This mirrors what
                // updateAppPolicy0 writes, start condition first, so one of 00:00–23:59 carries
                // the end only after another "t" condition. A "t" condition matching neither
                // pattern leaves both fields unchanged.
                if( stime.equals("00:00") && !(timeBlockRead && etime.equals("23:59")))
                {
                    mStartTime=etime;
                }else if (etime.equals("23:59"))
                {
                    mEndTime=stime;
                }
                // Marks that a "t" condition has been seen, so a later 00:00 to 23:59 condition is
                // read as the end time.
                timeBlockRead = true;

            }
        }
        String bonusPolicyId = usageCond.getStringValue("bv", null);
        AppPolicy nestedBonus = null;
        // Only the exact "_qbonus" link selects the quick bonus; any other id, and a missing link,
        // selects the nested type 1.
        this.bonusType = "_qbonus".equals(bonusPolicyId) ? 0 : 1;
        //process nested bonuses
        if(bonusPolicyId==null || (bonusType==1 && nested.size()==0)) {
            //nested bonus policy will be added if no one defined
            nestedBonus = new AppPolicy("b");
            nestedBonus.put("bt", "dn");
            nestedBonus.put("kbv", "" + mBonusTimeMinutes);
            PolicyCondition usagecond = new PolicyCondition();
            usagecond.setType("u");
            usagecond.setStringValue("uh", "" + mMinUsage);
            usagecond.setStringValue("tr", mrRule);
            nestedBonus.addCondition(usagecond.getContent());
            //update policies
            appPolicy.cleanNestedPolicies();
            bonusPolicyId = appPolicy.addNestedPolicy(nestedBonus);
        }
        // Otherwise the first existing nested policy supplies the bonus settings, even under the
        // quick bonus type if one is still attached.
        if (nestedBonus == null && nested.size() > 0) {
            nestedBonus = nested.get(0);
        }
        if(nestedBonus != null){
            //has bonuses, able to edit
            mBonusTimeMinutes = Integer.valueOf(nestedBonus.get("kbv", ""+ mBonusTimeMinutes));
            for(PolicyCondition c: nestedBonus.getConditions())
            {
                if(c.getType().equals("u"))
                {
                    // Only the first "u" condition of the bonus policy sets the minimum usage,
                    // defaulting to 0 when its "uh" is absent.
                    mMinUsage=Integer.valueOf(c.getStringValue("uh", "0"));
                    break;
                }
            }
            // Adopts the nested policy's apps, replacing whatever the field held before.
            mBonusApps = nestedBonus.getAssignedApps();
        }


        //update policy to enable bonuspolicyid link updates
        updateAppPolicy();
        //Usage

        long minutes ;
        // A non-numeric limit is shown as 24 hours, while mScreenTime itself stays unchanged.
        try {
            minutes = Long.parseLong(mScreenTime);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            minutes=TimeUnit.HOURS.toMinutes(24);
        }
        // E.g. 90 minutes gives 1 hour and 90 - 60 = 30 minutes.
        long hours = TimeUnit.MINUTES.toHours(minutes);
        long remainMinutes = minutes - TimeUnit.HOURS.toMinutes(hours);

        TextView textView = (TextView) mRootView
                .findViewById(R.id.wizard_policyConditionUsageHours);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the limit opens an hours-and-minutes picker that stores its result in
                // mScreenTime.
                onHMSPickerDialogFragment(getString(R.string.select_daily_usage_limit));
            }
        });

        textView.setText(hours+getString(R.string.hours_label)+" " + remainMinutes+getString(R.string.minutes_label));




        //start time
        final TextView startTimepicker = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartTextView);
        startTimepicker.setText(mStartTime);

        //start time label
        TextView startTimeLabel = (TextView) mRootView.findViewById(R.id.wizard_policyTimeStartLabel);
        startTimeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label and the value both open the same start-time picker, keyed "ts".
                onTimePickerDialogFragment("ts",getString(R.string.select_start_time));
            }
        });
        startTimepicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimePickerDialogFragment("ts",getString(R.string.select_start_time));
            }
        });



        //end time
        final TextView endTimepicker = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndTextView);
        endTimepicker.setText(mEndTime);

        //end time label
        TextView endTimeLabel = (TextView) mRootView.findViewById(R.id.wizard_policyTimeEndLabel);
        endTimeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the value both open the same end-time picker, keyed "te".
                onTimePickerDialogFragment("te",getString(R.string.select_end_time));
            }
        });
        endTimepicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimePickerDialogFragment("te",getString(R.string.select_end_time));
            }
        });



        //time of week
        final TextView weekTimepicker = (TextView) mRootView.findViewById(R.id.wizard_policyTimeWeekValueTextView);
        // The parsed rule is used for the summary text and is also handed to the picker, so the
        // dialog opens showing the current rule.
        final EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.parse(mrRule);
        weekTimepicker.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getResources(),
                eventRecurrence, true));
        weekTimepicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecurrencePickerDialogFragment(eventRecurrence);
            }
        });

        PrefUtils prefUtils = context.getPrefUtils();
        final TextView cpvBonusValueView = (TextView)mRootView.findViewById(R.id.cpv_bonus_val);

        //eval bonus policy
        if(nestedBonus == null)
            nestedBonus = prefUtils.getAppPolicy("_qbonus");

        AppPolicy.BonusStatusResult bstatus = new AppPolicy.BonusStatusResult();
        PolicyConditionInputData data = new PolicyConditionInputData(prefUtils);
        ConditionTrigersContainer container = new ConditionTrigersContainer();
        // Fills bstatus for the linked id; only its minute value is shown, as an estimate of the
        // bonus time.
        nestedBonus.getBonusStatus(prefUtils.getContext(), prefUtils, bonusPolicyId, bstatus, data, container);
        cpvBonusValueView.setText(context.getPrefUtils().getContext().getString( R.string.cpv_bonus_time_est_val, ""+ bstatus.mValueMinutes ));



        //cpv: which kind of bonusses will be used

        // Select bonus type
        final Spinner bonusModeSpinner = (Spinner) mRootView.findViewById(R.id.cpv_bonusPolicyTypeValueSpinner);
        final View dynamicBonusContainer = mRootView.findViewById(R.id.cpv_dynamicbonus_container);
        final View instantBonusContainer = mRootView.findViewById(R.id.cpv_instantbonus_container);

        // The spinner position is the bonus type itself, so its entries must be ordered quick
        // bonus first, nested bonus second.
        bonusModeSpinner.setSelection(this.bonusType);
        // Only the settings of the selected bonus type are shown.
        if(this.bonusType==0)
        {
            //quick bonus: hide dyn bonus config, show instant one
            dynamicBonusContainer.setVisibility(View.GONE);
            instantBonusContainer.setVisibility(View.VISIBLE);

        }else{
            dynamicBonusContainer.setVisibility(View.VISIBLE);
            instantBonusContainer.setVisibility(View.GONE);
        }

        bonusModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An unchanged position returns early, so a selection report for the value already
                // set does not trigger another rebuild and redraw.
                if(bonusType==position) return;
                bonusType=position;
                updateAppPolicy();
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        //max bonus
        final TextView bonusValueTextView = (TextView) mRootView.findViewById(R.id.wizard_policyConditionMaxBonusLabel);
        // The dialog starts at 0:00 in 24-hour mode, so the bonus ranges from 0 to 23 * 60 + 59 =
        // 1439 minutes; e.g. 1:15 stores 75.
        View.OnClickListener bonusLimitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mBonusTimeMinutes = TimeUnit.HOURS.toMinutes(hourOfDay)+minute;
                        // Only this label is refreshed here; the policy is rebuilt but the page is
                        // not redrawn.
                        bonusValueTextView.setText(String.format("%02d", hourOfDay)+getString(R.string.hours_label)+" " +String.format("%02d", minute)+getString(R.string.minutes_label));
                        //update policy state
                        updateAppPolicy();
                    }
                }, 0, 0, true);
                timePickerDialog.setTitle(  getString(R.string.daily_bonus_limit_title) );
                timePickerDialog.show();
            }
        };
        try {
            long hour = TimeUnit.MINUTES.toHours(mBonusTimeMinutes);
            // E.g. 75 minutes gives 1 hour and 75 - 60 = 15, shown as "01" and "15"; a formatting
            // failure just leaves the label as it was.
            long minute = Math.abs(mBonusTimeMinutes - TimeUnit.HOURS.toMinutes(hour));
            bonusValueTextView.setText(String.format("%02d", hour)+getString(R.string.hours_label)+" " +String.format("%02d", minute)+getString(R.string.minutes_label));
        }catch (Exception ex){

        }
        bonusValueTextView.setOnClickListener(bonusLimitClickListener);

        //min usage for bonus
        final TextView munUsageValueTextView = (TextView) mRootView.findViewById(R.id.wizard_policyConditionMinUsageBonusView);
        // Same pattern as the bonus limit, storing the minimum usage in minutes, e.g. 0:45 stores
        // 45.
        View.OnClickListener minUsageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mMinUsage = TimeUnit.HOURS.toMinutes(hourOfDay)+minute;
                        munUsageValueTextView.setText(String.format("%02d", hourOfDay)+getString(R.string.hours_label)+" " +String.format("%02d", minute)+getString(R.string.minutes_label));
                        //update policy state
                        updateAppPolicy();
                    }
                }, 0, 0, true);
                timePickerDialog.setTitle(  getString(R.string.daily_bonus_limit_title) );
                timePickerDialog.show();

            }
        };

        try {
            long hour = TimeUnit.MINUTES.toHours(mMinUsage);
            // Same hour and minute split as the bonus label above, e.g. 45 minutes shows "00" and
            // "45".
            long minute = Math.abs(mMinUsage - TimeUnit.HOURS.toMinutes(hour));
            munUsageValueTextView.setText(String.format("%02d", hour)+getString(R.string.hours_label)+" " +String.format("%02d", minute)+getString(R.string.minutes_label));
        }catch (Exception ex){

        }
        munUsageValueTextView.setOnClickListener(minUsageClickListener);


        //bonuses apps
        final TextView bonusApps =  mRootView.findViewById(R.id.cpv_bonusApps);
        // The count is highlighted in the message built below.
        String cntStr = ""+mBonusApps.size();
        SpannableString text = createSelectedSubstString(prefUtils.getContext(), R.string.cpv_selected_items_msg,
                R.color.blueGray50, cntStr);
        bonusApps.setText(text);
        bonusApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog edits a copy, so mBonusApps changes only when the callback delivers
                // the result.
                Dialogs.showAddAppsToNestedPolicyDialog(
                        getActivity(),
                        new HashSet<>(mBonusApps), //copy of collection
                        context.getPrefUtils(),
                        new GenericCallback<Set<String>>() {
                            @Override
                            public void callback(@Nullable Set<String> result) {
                                //update existing bonus apps, update policy and ui
                                mBonusApps = result;
                                //updateAppPolicy -> save result
                                updateAppPolicy();
                                // Redraws so the app count and bonus estimate reflect the new
                                // selection.
                                updateViews();

                            }

                            @Override
                            public void error(@Nullable Exception ex) {
                                //do nothing
                            }
                        }
                );
            }
        });

    }

    /**
     * Formats the message with cntStr and puts a background colour over the count. The start is
     * taken from the first '%' in the unformatted string, assuming the count replaces the
     * placeholder at that index; e.g. "Selected %1$s apps" with "3" highlights index 9 to 10.
     */
    private SpannableString createSelectedSubstString( Context ctx,  int strId, int bgColor, String cntStr){
        //find substring and set new one with setSpan
        int substrIdx = ctx.getString(strId).indexOf("%");
        String text = ctx.getString(strId, cntStr);

        SpannableString spannableString = new SpannableString(text);

        // With no '%' in the message nothing is highlighted.
        if(substrIdx<0) {
            //placeholder is not present, return text as is
            return spannableString;
        }
        // Context.getColor needs API 23 (M), so older devices get the text without highlight.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BackgroundColorSpan spns = new BackgroundColorSpan(ctx.getColor(bgColor));
            spannableString.setSpan(spns, substrIdx, substrIdx + cntStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }


    private void onRecurrencePickerDialogFragment( EventRecurrence mEventRecurrence) {
        RecurrencePickerDialogFragment.OnRecurrenceSetListener onRecurrenceSetListener =
                new RecurrencePickerDialogFragment.OnRecurrenceSetListener()
        {
            @Override
            public void onRecurrenceSet(@Nullable String rrule) {
                // A null rule leaves the current rule as it is.
                if(rrule==null) return;

                mrRule = rrule;

                updateAppPolicy(); //sync ui->state, processing of state and sync state->ui
                updateViews();

            }
        };


        // The dialog starts from the current time and time zone, and from the current rule when
        // one is given.
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final Bundle b = new Bundle();
        final Time t = new Time();
        t.setToNow();
        b.putLong("bundle_event_start_time", t.toMillis(false));
        b.putString("bundle_event_time_zone", t.timezone);
        if( mEventRecurrence != null ) {
            b.putString("bundle_event_rrule", mEventRecurrence.toString());
        }
        // Hide switch buttons in dialog.
        b.putBoolean("bundle_hide_switch_button", true);

        b.putInt("bundle_single_repeat_frq", 5);
        b.putInt("bundle_repeat_interval", 1);
        b.putInt("bundle_ends", 0);

        // Dismisses any picker already shown under the same tag, so at most one is open at a time.
        RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.
                findFragmentByTag(FRAG_TAG_RECUR_PICKER);
        if (rpd != null) {
            rpd.dismiss();
        }
        rpd = new RecurrencePickerDialogFragment();
        rpd.setArguments(b);
        rpd.setOnRecurrenceSetListener(onRecurrenceSetListener);
        rpd.show(fm, FRAG_TAG_RECUR_PICKER);

    }
    /**
     * Opens an hour and minute picker for the daily limit, starting at 0:00 in 24-hour mode; e.g.
     * 2:30 stores "150". The picker gives at most 1439, so the 1440 default cannot be picked
     * again.
     */
    private void onHMSPickerDialogFragment( String title) {

        // Initialize time picker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Convert to minutes
                String min = timeToMinutesString(hourOfDay,minute);
                //update ui and state
                if(mScreenTime.equals(min)) return;
                mScreenTime=min;
                updateAppPolicy();
                updateViews();
            }
        }, 0, 0, true
        );
        // Set title
        timePickerDialog.setTitle(title);
        // Show dialog
        timePickerDialog.show();

    }
    /**
     * E.g. (1, 5) gives "65".
     */
    private String timeToMinutesString(int hourOfDay, int minute)
    {
        return  ""+(TimeUnit.HOURS.toMinutes(hourOfDay)+minute);
    }
    /**
     * Opens a time picker whose result goes to the start time for "ts" or the end time for "te";
     * any other key changes neither field but still rebuilds and redraws. E.g. 7:05 is stored as
     * "07:05"; picking 00:00 for start or 23:59 for end removes that block when the policy is
     * rebuilt.
     */
    private void onTimePickerDialogFragment(final String policyTimeKey, String title) {
        // Initialize time picker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Format as HH:MM
                String min = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                //update ui and state
                if(policyTimeKey.equals("ts")) {
                    mStartTime =min;

                }else
                if(policyTimeKey.equals("te")) {
                    mEndTime =min;
                }
                updateAppPolicy();
                updateViews();
            }
        }, 0, 0, true
        );
        // Set title
        timePickerDialog.setTitle(title);
        // Show dialog
         timePickerDialog.show();

    }



    @Override
    public boolean supportsConversionToAdvanced() {
        return false;
    }


}
