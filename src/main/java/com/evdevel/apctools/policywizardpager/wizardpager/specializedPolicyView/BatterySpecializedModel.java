/*
 * Editor model for a battery-level policy. The policy holds a single battery condition, type "b",
 * whose "btv" value is the threshold percentage. The view lets the user pick that threshold and
 * choose the action "t", the assignment index and the notification method "knt". Each change
 * writes into this.policy and calls updateAppPolicy. That call leaves exactly one battery
 * condition in the policy, stamps "wux" with this model's id, redraws the views and calls the
 * superclass. updateViews0 also recomputes isAssignToScreen, which the hosting fragment reads when
 * saving.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.specializedPolicyView;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.OnDialogDismissListener;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.PolicyUiEditFragment;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PolicyCondition;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONException;


public class BatterySpecializedModel extends SpecializedPolicyModel {

	private TextView cpv_battery_msg_text_view;

	/**
	 * Holds the assignment spinner position as a decimal string, for example "1".
	 */
	public static final String EXT_KEY_ASSIGN_TYPE = "_ext.bat_asgn_tp";

	private View mRootView;
	private LayoutInflater layoutInflater;
	private PolicyCondition mBatteryPolicyCondition;
	/**
	 * Only updateViews0 sets this, so it stays false until the view has been built.
	 */
	private boolean mAssignToScreen = false;

	public BatterySpecializedModel(ISpecializedPolicyModelContext spc,AppPolicy policy) {
		super(spc, policy);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater comes from the model's context, and the container argument is not used; the
		// layout is inflated with no parent.
		layoutInflater = LayoutInflater.from(getContext());
		mRootView = layoutInflater.inflate(R.layout.cpv_battery, null);
		cpv_battery_msg_text_view = (TextView) mRootView.findViewById(R.id.cpv_battery_msg_text_view);
		// mRootView is set by now, so this first policy update also fills in every control.
		updateAppPolicy();
		return mRootView;
	}

	@Override
	public String getModelTitle(Context context) {
		return context.getString(R.string.policy_wizard_type_battery);
	}

	protected void updateViews() {
		// updateAppPolicy can run before onCreateView, and in that case there are no views to fill
		// yet.
		if (mRootView == null){
			return;
		}

		try {
			updateViews0();
		} catch (Exception e) {
			Utils.recordException(e);
		}
	}

	/**
	 * Kept as a string because it goes straight into the "btv" value and into the formatted
	 * message.
	 */
	public static final String DEFAULT_BAT_LEVEL = "30";
	
	/**
	 * Builds the policy used when none was supplied: type "a", "wux" 7 matching getModelId, a
	 * message formatted with 30, and one battery condition at 30. If setting the condition type
	 * throws, the error is ignored and the condition is still added.
	 */
	public static AppPolicy createDeafultAppPolicy(Context c){
		final AppPolicy ap = new AppPolicy("nt");
		
		final String defaultMessage = c.getString(R.string.cpv_battery_message, DEFAULT_BAT_LEVEL);
		
		
		final String policyTypeAllApps = "a";
		ap.put("wta", policyTypeAllApps);
		ap.put("knr", "120");
		ap.put("knw", "1");
		ap.put("wux", 7);
		ap.put("kncm", defaultMessage);
		
		PolicyCondition pc = new PolicyCondition();
		try {
			pc.setType("b");
		} catch (Exception e) {
		}
		pc.setStringValue("btv", DEFAULT_BAT_LEVEL);
		ap.addCondition(pc.getContent());
		return ap;
		
	}
	
	@Override
	public AppPolicy getAppPolicy() {
		// A model created without a policy gets the default the first time it is asked.
		if (this.policy == null) {
			this.policy = createDeafultAppPolicy(getContext());
		}
		return this.policy;
	}

	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	private void updateCompleteStatus() {
	}

	@Override
	public void updateAppPolicy() {
		try {
			updateAppPolicy0();
		} catch (JSONException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	public void updateAppPolicy0() throws JSONException {
		final AppPolicy appPolicy = getAppPolicy();
		
		// Only the first "b" condition is taken, and only while none is cached. After the first
		// call, the same cached object is reused even if the policy's conditions change.
		for (PolicyCondition c: appPolicy.getConditions()) {
			if (c.getType().equals("b")){
				if (mBatteryPolicyCondition == null) {
					mBatteryPolicyCondition = c;
				}
			}
		}

		if (mBatteryPolicyCondition == null){
			PolicyCondition pc = new PolicyCondition();

			pc.setType("b");
			pc.setStringValue("btv", DEFAULT_BAT_LEVEL);
			mBatteryPolicyCondition = pc;
		}
		// Every other condition is dropped. For example, a policy holding a battery condition and
		// one other condition ends up with just the battery one.
		appPolicy.deleteAllConditions();
		appPolicy.addCondition(mBatteryPolicyCondition.getContent());
		// Re-stamps the model id, because the convert-to-advanced path can remove "wux".
		appPolicy.put("wux", getModelId());

		this.policy = appPolicy;
		updateViews();
		super.updateAppPolicy();
	}

	private void showEmailLimitText() {
		Dialogs.openGenericDialogDialog(getActivity(),
				R.string.warning,
				R.string.policy_notif_email_limit_text,
				android.R.drawable.ic_dialog_info,
				new Dialogs.AbstarctDialogDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});

	}

	/**
	 * Returns the first position whose item equals val, or -1 when no item matches.
	 */
	private int getSpinnerItemIndex(String val, Spinner s) {
		for (int i = 0; i < s.getCount(); i++) {
			final Object sp = s.getItemAtPosition(i);
			if (val.equals(sp)) {
				return i;
			}
		}
		return -1;
	}

	private void updateViews0() throws Exception {
		// Makes sure this.policy is not null before the listeners below use it.
		getAppPolicy();
		final PolicyCondition glcp = mBatteryPolicyCondition;

		// The same condition object is captured by the click handler below, so edits from the
		// picker go to the cached condition.
		String currentBatteryLevelText = glcp.getStringValue("btv", DEFAULT_BAT_LEVEL);
		final TextView conditionValueText = (TextView) mRootView.findViewById(R.id.cpv_battery_conditionChargeValue);
		conditionValueText.setText(currentBatteryLevelText);
		conditionValueText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String val = glcp.getStringValue("btv", DEFAULT_BAT_LEVEL);
				int intValues;
				try {
					// A stored value that is not a number opens the picker at 0.
					intValues = Integer.parseInt(val);
				} catch (Exception e) {
					e.printStackTrace();
					intValues = 0;
				}
				// The picker allows whole numbers from 0 to 100 with no sign button, and it is
				// shown through the parent fragment's fragment manager.
				new NumberPickerBuilder()
				.setDecimalVisibility(View.INVISIBLE)
				.setMinNumber(BigDecimal.valueOf(0))
				.setStyleResId(R.style.BetterPickersDialogFragment_Light)
				.setMaxNumber(BigDecimal.valueOf(100))
				.setFragmentManager(BatterySpecializedModel.this.parent.getFragmentManager())
				.setPlusMinusVisibility(View.INVISIBLE)
				.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {

					@Override
					public void onDialogNumberSet(int referenceId, BigInteger number, double decimal,
												  boolean circuitBreaker, BigDecimal fullNumber) {
						// Only the integer part is used. Picking 45 stores "45" in "btv" and
						// rewrites "kncm" as the battery message for 45. updateAppPolicy then
						// re-adds the condition and redraws.
						final String newBatterLevelString = number.toString();

						glcp.setStringValue("btv", newBatterLevelString);
						BatterySpecializedModel.this.policy.put("kncm",
								getContext().getString(R.string.cpv_battery_message, newBatterLevelString));

						updateAppPolicy();
					}
				}).setCurrentNumber(Integer.valueOf(intValues)).setLabelText(BatterySpecializedModel.this.getContext().getString(R.string.policy_condition_type_battery))
				.setOnDismissListener(new OnDialogDismissListener() {
					@Override
					public void onDialogDismiss(DialogInterface dialogInterface) {
					}
				}).show();
			}
		});

		// Action spinner: how the policy reacts when the user tries to access the application.
		final Spinner appBlockSpinner = (Spinner) mRootView.findViewById(R.id.cpv_battery_action_switch);
		// A policy without "t" counts as "nt".
		final String actionType = this.policy.get("t", "nt");
		final boolean notifyType1 = actionType.equals("nt");
		final int selectionActionSpinner = notifyType1?1:0;
		// For "nt", notifyType1 is true, so the value 1 XOR 1 selects position 0; any other action
		// selects position 1. This matches the listener, which maps position 0 to "nt" and
		// anything else to "cl".
		appBlockSpinner.setSelection(selectionActionSpinner ^ 1);
		appBlockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				final String newValueKey ;
				if (pos == 0){
					newValueKey = "nt";
				}else {
					newValueKey = "cl";
				}
				String oldValueKey = BatterySpecializedModel.this.policy.get("t", "nt");
				// The equality check means a selection that matches the stored value neither
				// writes nor redraws. Without it, each redraw, which sets the selection again,
				// could start another update.
				if (!newValueKey.equals(oldValueKey)) {
					BatterySpecializedModel.this.policy.put("t", newValueKey);
					updateAppPolicy();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		final Spinner assignSpinner = (Spinner) mRootView.findViewById(R.id.cpv_battery_restrictio_type_spinner);
		int assignSpinnerIndex1;
		try {
			// A stored value that is not a number falls back to position 0, and the exception is
			// recorded.
			assignSpinnerIndex1 = Integer.valueOf(policy.get(EXT_KEY_ASSIGN_TYPE, "0"));
		} catch (Exception e) {
			assignSpinnerIndex1 = 0;
			Utils.recordException(e);
		}

		assignSpinner.setSelection(assignSpinnerIndex1);

		assignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				final String newValueIdString = pos+"";
				final String oldValueIdString = BatterySpecializedModel.this.policy.get(EXT_KEY_ASSIGN_TYPE, "0");
				if (!newValueIdString.equals(oldValueIdString)) {
					BatterySpecializedModel.this.policy.put(EXT_KEY_ASSIGN_TYPE, newValueIdString);
					updateAppPolicy();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		// Notification method.
		// ------------------------------------
		final Spinner notificationMethodSpinner = (Spinner) mRootView.findViewById(R.id.cpv_battery_notif_method_spinner);
		// A policy without "knt" is treated as "p".
		String notJsonString = policy.get("knt", null);
		if (notJsonString == null) {
			notJsonString = "p";
		}

		final String[] notTypes = new String[PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY.length];

		int currentNotTypeUiStringId ; // e.g R.string.email
		try {
			// Converts the stored code to the string resource shown in the list. If the conversion
			// fails, the email entry's resource is used.
			currentNotTypeUiStringId = AppPolicy.notificationTypeJson2Ui(notJsonString,getContext());
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			currentNotTypeUiStringId = R.string.policy_notif_type_email;
		}

		int spinIndex = -1;
		// Builds the displayed labels and finds the current entry's position. If the resource is
		// not in the list, the position stays -1 and the spinner keeps its default.
		for (int i=0 ; i < PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY.length; i++ ){
			notTypes[i] = getContext().getString(PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY[i]  );
			if (PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY[i] == currentNotTypeUiStringId ){
				spinIndex = i;
			}
		}
		final ArrayAdapter<String> notMethodAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_dropdown_item, notTypes);

		notificationMethodSpinner.setAdapter(notMethodAdapter);
		if (spinIndex != -1){
			notificationMethodSpinner.setSelection(spinIndex);
		}

		notificationMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				AppPolicy appPolicy = getAppPolicy();
				// The position indexes the same resource array used to build the adapter, and the
				// label is converted back to a stored code.
				int stringId = PolicyUiEditFragment.NOTIF_DESTINATION_LIST_ARRAY[pos];
				//noinspection ResourceType
				String selUiString = getContext().getString( stringId );
				String notifNewStringJson = AppPolicy.policyNotifTypeUi2Json(selUiString ,getContext());

				String notificationStringTypeOld = appPolicy.get("knt", null);
				if (!notifNewStringJson.equals(notificationStringTypeOld)) {
					appPolicy.put("knt", notifNewStringJson);
					updateAppPolicy();
					// Choosing any entry except the first also shows the email limit dialog, and
					// only when the value actually changed.
					if (pos != 0) {
						showEmailLimitText();
					}

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final View notificationDecorationContainer1 = mRootView
				.findViewById(R.id.cpv_battery_assignment_type_container);

		final View notificationDecorationContainer = notificationDecorationContainer1;
		final View notificationDecorationContainer2 = mRootView.findViewById(R.id.cpv_battery_notif_type_container);

		// With "nt" the assignment choice is hidden and the notification choice is shown; any
		// other action reverses this and shows the block message.
		notificationDecorationContainer.setVisibility(notifyType1 ? View.GONE: View.VISIBLE);
		notificationDecorationContainer2.setVisibility(notifyType1 ? View.VISIBLE: View.GONE);

		if (notifyType1) {
			cpv_battery_msg_text_view.setVisibility(View.GONE);
		} else{
			cpv_battery_msg_text_view.setVisibility(View.VISIBLE);
			// Assignment index 0 shows the first block message, and any other index shows the
			// second.
			if (assignSpinnerIndex1 == 0) {
				cpv_battery_msg_text_view.setText(R.string.cpv_battery_policy_msg_block1);
			} else{
				cpv_battery_msg_text_view.setText(R.string.cpv_battery_policy_msg_block2);
			}
		}

		// True only when the action is not "nt" and the assignment index is 0. For example, "cl"
		// with index 0 gives true, while "nt" with any index gives false.
		mAssignToScreen = !notifyType1 & assignSpinnerIndex1 == 0;


	}

	@Override
	public boolean isAssignToScreen() {
		return mAssignToScreen;
	}

	@Override
	public int getMinVersion() {
		return 0;
	}

	@Override
	public int getModelId() {
		// Equals the "wux" value written by createDeafultAppPolicy and updateAppPolicy0.
		return 7;
	}

	@Override
	public boolean supportsConversionToAdvanced() {
		return true;
	}

	@Override
	public String getInfoMessageText(int appCount) {
		// Always null, so the hosting fragment hides its condition info line for this model.
		return null;
	}

}
