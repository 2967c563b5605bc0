/*
 * Edits a bonus policy for a wizard page and keeps it in the activity's shared cache map under
 * this class's name, creating it on first access. updateViews reads the bonus minutes, minimum
 * usage minutes and recurrence rule back from that policy into fields and labels, and attaches
 * pickers whose callbacks change the fields and rebuild the policy through updateAppPolicy. Every
 * getAppPolicy call also registers this page as the active bonus policy and installs a
 * TAUOnCompleteRunnable in the cache. onFragmentSelected points the completion hook at that
 * runnable's cache key. When it runs, it saves the bonus policy and links it by name into the
 * active policy's first "u" condition.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.app.TimePickerDialog;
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
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class DynamicBonusWizardFragment extends GenericPolicyWizardFragment {
	/**
	 * Cache key for this page's AppPolicy object; getAppPolicy also stores this string as the
	 * value of ACTIVE_BONUS_POLICY_CACHE_KEY so other code can find the policy.
	 */
	public static final String POLICY_OBJ_CACHE_KEY = DynamicBonusWizardFragment.class.getName();
	private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";

	/**
	 * Default recurrence in iCalendar RRULE form: weekly on all seven days, weeks starting Monday;
	 * replaced by the "tr" value of a stored "u" condition or by the recurrence picker.
	 */
	private String mrRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
	/**
	 * Bonus time in minutes, 60 by default; overwritten from the policy's "kbv" value whenever
	 * that parses as an integer.
	 */
	private long mBonusTimeMinutes = TimeUnit.HOURS.toMinutes(1);
	/**
	 * Minimum usage in minutes, 0 by default; loaded from the "uh" value of the first "u"
	 * condition.
	 */
	private long mMinUsage = TimeUnit.HOURS.toMinutes(0);
	private View mRootView;


	public DynamicBonusWizardFragment() {
	}

	public DynamicBonusWizardFragment(String key) {
		super(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.wizard_bonus);
		// Does nothing on the first pass if onCreate has not resolved mPage; onResume calls
		// updateViews again.
		updateViews();
		return mRootView;
	}

	@Override
	protected void updateViews() {
		// Views are not inflated yet, or the page key has not been resolved to a Page.
		if (mRootView == null || mPage == null)
			return;

		try {
			updateViews0();
		} catch (Exception e) {
			// A failure while filling the views is recorded instead of crashing the page, which
			// keeps whatever labels were set before the exception.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Returns the same cached AppPolicy instance across calls and fragment recreation for as long
	 * as the activity cache lives.
	 */
	private AppPolicy getAppPolicy() {
		HashMap cache = getWizardMainActivity().getCacheMap();
		cache.put(ACTIVE_BONUS_POLICY_CACHE_KEY, POLICY_OBJ_CACHE_KEY);
		cache.put(ACTIVE_BONUS_POLICY_COMPLETE_RUNNABLE, new TAUOnCompleteRunnable(getWizardMainActivity()));
		AppPolicy appPolicy;
		if (!cache.containsKey(POLICY_OBJ_CACHE_KEY)) {
			// create new policy
			appPolicy = new AppPolicy("b");
			appPolicy.put("bt", "dn");
			cache.put(POLICY_OBJ_CACHE_KEY, appPolicy);
		} else
			appPolicy = (AppPolicy) cache.get(POLICY_OBJ_CACHE_KEY);
		return appPolicy;
	}

	/**
	 * Rebuilds the policy from the three fields instead of patching it: conditions are cleared,
	 * "kbv" is written, and one "u" condition carrying "uh" and "tr" is added. It runs after every
	 * picker change and on every view refresh.
	 */
	public void updateAppPolicy() throws JSONException {
		AppPolicy appPolicy = getAppPolicy();
		appPolicy.deleteAllConditions();

		// Stored as a decimal string, e.g. 90 minutes becomes "90".
		appPolicy.put("kbv", mBonusTimeMinutes + "");
		PolicyCondition policyCondition = new PolicyCondition();
		policyCondition.setType("u");
		policyCondition.setStringValue("uh", mMinUsage + "");
		policyCondition.setStringValue("tr", mrRule);
		appPolicy.addCondition(policyCondition.getContent());
	}

	@Override
	public void onFragmentSelected() {
		HashMap cache = getWizardMainActivity().getCacheMap();
		// Stores the cache key under which getAppPolicy placed TAUOnCompleteRunnable, so the
		// completion step can look that runnable up.
		cache.put(POLICY_COMPLETE_RUNNABLE_NAME, ACTIVE_BONUS_POLICY_COMPLETE_RUNNABLE);

		super.onFragmentSelected();
	}

	private void updateViews0() throws Exception {
		AppPolicy appPolicy = getAppPolicy();
		PolicyCondition[] policyConditions = appPolicy.getConditions();

		TextView policyConditionMaxBonusLabel = mRootView.findViewById(R.id.wizard_policyConditionMaxBonusLabel);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens at 00:00 in 24-hour mode regardless of the current value; a
				// chosen time updates the field, the label and the policy at once.
				TimePickerDialog alert = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Converts the picked time to total minutes, e.g. 1:30 gives 60 + 30 = 90.
						mBonusTimeMinutes = TimeUnit.HOURS.toMinutes(hour) + minute;
						policyConditionMaxBonusLabel.setText(String.format("%02d", hour) + getString(R.string.hours_label) + " " + String.format("%02d", minute) + getString(R.string.minutes_label));
						try {
							updateAppPolicy();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, 0, 0, true);
				alert.setTitle(getString(R.string.daily_bonus_limit_title));
				alert.show();
			}
		};

		// Falls back to the current field when "kbv" is absent; a non-integer value throws into
		// the empty catch, leaving the field and label unchanged.
		String bonusValueString = appPolicy.get("kbv", "" + mBonusTimeMinutes);
		try {
			mBonusTimeMinutes = Integer.valueOf(bonusValueString);
			long hours = TimeUnit.MINUTES.toHours(mBonusTimeMinutes);
			// Splits total minutes for display, e.g. 90 gives hours 1 and minutes 90 − 60 = 30,
			// shown as "01" and "30".
			long minutes = Math.abs(mBonusTimeMinutes - TimeUnit.HOURS.toMinutes(hours));
			policyConditionMaxBonusLabel.setText(String.format("%02d", hours) + getString(R.string.hours_label) + " " + String.format("%02d", minutes) + getString(R.string.minutes_label));
		} catch (Exception e) {
			// do nothing.
		}
		policyConditionMaxBonusLabel.setOnClickListener(clickListener);


		TextView policyConditionMinUsageBonusView = mRootView.findViewById(R.id.wizard_policyConditionMinUsageBonusView);
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog alert = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						mMinUsage = TimeUnit.HOURS.toMinutes(hour) + minute;
						policyConditionMinUsageBonusView.setText(String.format("%02d", hour) + getString(R.string.hours_label) + " " + String.format("%02d", minute) + getString(R.string.minutes_label));
						try {
							updateAppPolicy();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, 0, 0, true);
				// This dialog reuses the daily bonus limit title.
				alert.setTitle(getString(R.string.daily_bonus_limit_title));
				alert.show();
			}
		};

		// Only the first "u" condition is read; with none, both the minimum usage and the rule
		// keep their current field values.
		String minUsageString = "" + mMinUsage;
		for (PolicyCondition policyCondition : policyConditions) {
			if (policyCondition.getType().equals("u")) {
				minUsageString = policyCondition.getStringValue("uh", "" + mMinUsage);
				mrRule = policyCondition.getStringValue("tr", mrRule);
				break;
			}
		}
		try {
			mMinUsage = Integer.valueOf(minUsageString);
			long hours = TimeUnit.MINUTES.toHours(mMinUsage);
			long minutes = Math.abs(mMinUsage - TimeUnit.HOURS.toMinutes(hours));
			policyConditionMinUsageBonusView.setText(String.format("%02d", hours) + getString(R.string.hours_label) + " " + String.format("%02d", minutes) + getString(R.string.minutes_label));
		} catch (Exception e) {
			// do nothing.
		}
		// Loading runs before the write-back below, so the rebuilt policy keeps the values just
		// read.
		policyConditionMinUsageBonusView.setOnClickListener(clickListener);


		// write the current values back into the policy
		updateAppPolicy();

		final TextView policyTimeWeekValueTextView = (TextView) mRootView.findViewById(R.id.wizard_policyTimeWeekValueTextView);
		EventRecurrence mEventRecurrence = new EventRecurrence();
		// The parsed rule supplies the readable label and the picker's starting rule.
		mEventRecurrence.parse(mrRule);
		Resources r = getResources();
		policyTimeWeekValueTextView.setText(EventRecurrenceFormatter.getRepeatString(getContext(), r, mEventRecurrence, true));
		policyTimeWeekValueTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRecurrencePickerDialogFragment(mEventRecurrence);
			}
		});
	}

	/**
	 * Opens the recurrence picker seeded with the current time, time zone and rule; a chosen rule
	 * replaces mrRule, rebuilds the policy and refreshes the views.
	 */
	private void onRecurrencePickerDialogFragment(EventRecurrence mEventRecurrence) {
		RecurrencePickerDialogFragment.OnRecurrenceSetListener onRecurrenceSetListener = new RecurrencePickerDialogFragment.OnRecurrenceSetListener() {
			@Override
			public void onRecurrenceSet(String rrule) {
				// A null rule means the picker was cancelled, so the current rule and policy stay
				// as they are.
				if (rrule == null)
					return; // cancel.
				mrRule = rrule;
				try {
					updateAppPolicy();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The refresh parses the new mrRule again, so the repeat label shows the chosen
				// rule.
				updateViews();
			}
		};
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle b = new Bundle();
		Time t = new Time();
		t.setToNow();
		b.putLong("bundle_event_start_time", t.toMillis(false));
		b.putString("bundle_event_time_zone", t.timezone);

		if (mEventRecurrence != null)
			b.putString("bundle_event_rrule", mEventRecurrence.toString());

		b.putBoolean("bundle_hide_switch_button", true);
		b.putInt("bundle_single_repeat_frq", 5);
		b.putInt("bundle_repeat_interval", 1);
		b.putInt("bundle_ends", 0);
		// Dismisses any picker already shown under the same tag, so at most one is open.
		RecurrencePickerDialogFragment rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
		if (rpd != null)
			rpd.dismiss();
		rpd = new RecurrencePickerDialogFragment();
		rpd.setArguments(b);
		rpd.setOnRecurrenceSetListener(onRecurrenceSetListener);
		rpd.show(fm, FRAG_TAG_RECUR_PICKER);
	}

	private String timeToMinutesString(int hour, int minute) {
		long minutes = TimeUnit.HOURS.toMinutes(hour) + minute;
		return "" + minutes;
	}

	public static class TAUOnCompleteRunnable extends OnCompleteRunnable {

		public TAUOnCompleteRunnable(PolicyWizardMainActivity activity) {
			super(activity);
		}

		@Override
		public void run() {
			try {
				run0();
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		/**
		 * The active policy's completion runnable runs first, then the bonus policy is saved under
		 * its cached name. Any missing cache entry throws and is recorded by run.
		 */
		public void run0() throws Exception {
			HashMap cache = mActivity.getCacheMap();
			((Runnable)cache.get(ACTIVE_POLICY_COMPLETE_RUNNABLE)).run();

			// save policy.
			String policyObjString = cache.get(POLICY_OBJ_CACHE_KEY).toString();
			String policyName = cache.get(ACTIVE_BONUS_POLICY_NAME_CACHE_KEY).toString();

			mPrefUtils.saveAppPolicy(policyName, policyObjString);

			// read active policy.
			// find and update.
			String activePolicyNameCache = cache.get(ACTIVE_POLICY_NAME_CACHE_KEY).toString();
			// Reloads the active policy from preferences so the save just made by the active
			// runnable is the one edited.
			AppPolicy appPolicy = mPrefUtils.getAppPolicy(activePolicyNameCache);
			PolicyCondition[] appPolicyConditions = appPolicy.getConditions();

			PolicyCondition targetCondition;
			for (int i = 0; i < appPolicyConditions.length; i++) {
				PolicyCondition appPolicyCondition = appPolicyConditions[i];
				if (appPolicyCondition.getType().equals("u")) {
					targetCondition = appPolicyCondition;
					// Links the bonus policy by name into the active policy's first "u" condition;
					// with no such condition, the active policy is saved unchanged.
					targetCondition.setStringValue("bv", policyName);

					// Writes the edited condition back by deleting index i and adding its content;
					// the loop breaks right after, so the shifted indices are never read.
					appPolicy.deleteCondition(i);
					appPolicy.addCondition(targetCondition.getContent());
					break;
				}
			}

			// save active policy.
			mPrefUtils.saveAppPolicy(activePolicyNameCache, appPolicy.toString());
		}
	}

}
