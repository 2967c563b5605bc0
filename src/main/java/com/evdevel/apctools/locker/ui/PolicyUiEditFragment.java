/*
 * Edits one stored app policy. It loads the policy from PrefUtils by name, or starts a blank one
 * when no name argument arrives, fills spinners, time pickers and a list of conditions from its
 * keys, and writes a rebuilt AppPolicy back when the user picks save or presses back. Arguments
 * are read in setArguments and onCreate, before any view exists; createOrUpdateView then binds
 * every widget, and policyTypeSelectionChanged runs again on each spinner change to show or hide
 * the bonus, notification and condition sections. Condition edits go straight into the
 * PolicyCondition objects held by the inner PolicyConditionsAdapter. Bonus and notification values
 * stay in fragment fields until buildAppPolicy copies them into a new AppPolicy, which both save
 * and the test button use.
 */
package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.codetroopers.betterpickers.OnDialogDismissListener;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.ConditionTrigersContainer;
import com.evdevel.apctools.locker.util.ConditionTrigger;
import com.evdevel.apctools.locker.util.FitnessInfo;
import com.evdevel.apctools.locker.util.PolicyCondition;
import com.evdevel.apctools.locker.util.PolicyConditionInputData;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Editor fragment hosted by MainLockActivity. Save, cancel, delete and back all return through
 * navigateToFragment(4), so that index must keep pointing at the screen the user came from. Menu
 * clicks arrive through onMenuItemClick, and back presses through onBackPressed, which saves
 * before leaving.
 */
public class PolicyUiEditFragment extends AbstractMainLockActivityFragment implements MenuItem.OnMenuItemClickListener, MyKeyEventListener {

    /**
     * Bundle key for the policy name, read from both the arguments and the saved state. A missing
     * or null value makes the fragment treat the policy as new and editable.
     */
    public static final String ARGUMENT_KEY_POLICY_NAME = "name";

    private Menu mMenu;

    private TextView bonusValueTextView;
    private TextView bonusExipresValueTextView;
    private AppCompatCheckBox bonusExpiresCheckbox;
    private RelativeLayout bonusExpiresContainer;
    private TextView bonusValueLblTextView;
    private View mPolicyBonusContainer;
    private View mPolicyNotificationContainer;

    private ListView conditionListView;
    private RelativeLayout policyBtnContainer;
    private View applyWhenContainer;
    private TextView policyTypeInfo;
    private TextView policyConditionInfo;

    private TextView policyUiWarningInfo;
    private ImageView policyUiWarningImg;
    private RelativeLayout policyUiWarningContainer;

    private TextView policyUiFitnessWarningInfo;
    private ImageView policyUiFitnessWarningImg;
    private RelativeLayout policyUiFitnessWarningContainer;

    private TextView locationAccessWarningInfo;
    private RelativeLayout locationAccessWarningContainer;

    /**
     * Last state shown in the fitness banner. setGoogleFitWarning compares each request against it
     * and skips the redraw when nothing changed. It starts at NONE to match the banner, which
     * createOrUpdateView hides.
     */
    private FITNESS_WARNING_TYPE current_fitness_warning = FITNESS_WARNING_TYPE.NONE;

    /**
     * Possible states of the fitness banner. Each one is mapped to a text, a visibility and click
     * behaviour inside setGoogleFitWarning.
     */
    private enum FITNESS_WARNING_TYPE {
        NONE,
        MISSING_APP,
        MISSING_ACCESS,
        REMOTE_STATUS_UNKNOWN
    }

    private PolicyConditionsAdapter policyConditionsAdapter;
    private TextView mNotifResetValueTextView;
    private TextView mNotifTimeoutValueTextView;

    private Spinner policyTypeSpinner;
    private Spinner bonusTypeSpinner;
    private Spinner mNotificationTypeSpinner;
    private TextView mNotifCustomTextValueView;
    private Spinner policyWhenToApplySpinner;

    /**
     * Text size of the Wi-Fi warning label in pixels, captured in createOrUpdateView. Warning
     * icons and every condition delete button are capped at 1.4 times this value, so a 20 px text
     * gives 28 px icons.
     */
    private float textSize;

    /**
     * True when the requested or stored "t" value is "b". Usage condition rows then disable the
     * bonus link and show a not-applicable label instead of the list of linked bonuses.
     */
    private boolean isBonusPolicy;
    /**
     * Set for the master lock policy. After createOrUpdateView it is also set for the two quick
     * policies, so it means built-in in general. While true, the name field is fixed, the save
     * menu item is hidden and save() returns without writing anything.
     */
    private boolean isSystemPolicy;

    /**
     * Both quick flags come from comparing the policy name with localized command strings. They
     * therefore depend on the resource text of the current locale matching the name that was
     * passed in.
     */
    private boolean isQuickBonusPolicy;
    private boolean isQuickLockPolicy;


    /**
     * Name of the policy being edited, or null while creating a new one. save() replaces it with
     * the trimmed text of the name field before storing under it.
     */
    private String policyName;
    /**
     * Raw "d_u" value of the loaded policy. policyTypeSelectionChanged parses it as epoch
     * milliseconds to show a disabled-until notice.
     */
    private String mDisabledUntil;

    private TextView policyNameTextView;

    /**
     * Saved Wi-Fi configurations that fill the network condition spinners. The list starts empty
     * so rows can render before loadWiFiNetList has succeeded.
     */
    private List<WifiConfiguration> wifiList = Collections.emptyList();
    private boolean editable;

    /**
     * True when no name arrived in the arguments or saved state. It makes save() check for an
     * existing policy with the same name, and makes onSaveInstanceState store null so a restored
     * fragment still opens as new.
     */
    private boolean newPolicy;

    /**
     * Bonus value in minutes, taken from the "kbv" key or from the time picker as hours times 60
     * plus minutes, so 1:30 gives 90. buildAppPolicy writes it back as "kbv".
     */
    private long mBonusTimeMinutes;
    /**
     * Expiry as epoch milliseconds: the current date with the picked hour and minute. It is stored
     * as "exp" only while the expiry checkbox is ticked.
     */
    private long mBonusExpiresTimeMillis;

    /**
     * Notification reset and wait times in minutes, loaded from "knr" and "knw" with defaults of
     * 360 and 1. The pickers in the advanced settings block overwrite them.
     */
    private long mNotifResetMinutes;
    private long mNotifWaitMinutes;

    /**
     * Custom notification text, kept in step with its field by a TextWatcher. An empty value
     * removes "kncm" from the policy that buildAppPolicy builds.
     */
    private String mCustomNotifMessage;
    /**
     * Layout root inflated once in onCreateView. createOrUpdateView looks up every widget again
     * from it each time it runs.
     */
    private View aViewRoot;

    /**
     * Fallback location point in the "lat/lon/radius" form. Any stored value that does not split
     * into three parts is replaced by it, and the location label is left unset while it is in use.
     */
    public static final String defaultLocationVal = "0.0000/0.0000/200";

    /**
     * Container passed to onCreateView. It is later handed to the bonus selection dialog.
     */
    private ViewGroup mViewGroup;

    /**
     * Queue for Wi-Fi list retries. onDestroyView clears it, so no pending retry runs against
     * views that are gone.
     */
    private final Handler mWifiRetryHandler = new Handler(Looper.getMainLooper());


    public void setEditable(boolean b) {
        this.editable = b;
    }

    /**
     * Saved-state arguments are processed before super, so a restored name overrides whatever
     * setArguments recorded. A null bundle leaves the earlier values unchanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        processArguments(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Until a new policy has been saved once, null is stored under the name key even if the user
     * has typed a name, so the restored fragment treats it as new again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGUMENT_KEY_POLICY_NAME, newPolicy ? null : policyName);
    }

    /**
     * Reads the name at the moment the arguments are attached, so policyName and newPolicy are set
     * before onCreate and onCreateView run.
     */
    @Override
    public void setArguments(Bundle args) {
        processArguments(args);
        super.setArguments(args);
    }

    /**
     * Clears policyName and derives the new/existing state from whether the bundle holds a
     * non-null name. Any object stored under the key is turned into its string form. A null bundle
     * returns early and leaves both fields untouched.
     */
    private void processArguments(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        policyName = null;
        if (savedInstanceState.get(ARGUMENT_KEY_POLICY_NAME) != null) {
            policyName = savedInstanceState.get(ARGUMENT_KEY_POLICY_NAME).toString();
        }
        if (policyName == null) {
            setEditable(true);
            newPolicy = true;
        } else {
            setEditable(false);
            newPolicy = false;
        }
    }


    /**
     * A bonus type change only affects the info text and the expiry controls, and
     * policyTypeSelectionChanged recomputes those from scratch.
     */
    private void bonusTypeSelectionChanged() {
        policyTypeSelectionChanged();
    }

    /**
     * The first argument is a View visibility constant and the second enables the checkbox. The
     * expiry value field follows the checkbox's current checked state, not the second argument.
     */
    private void setExpiresFiledsState(int defaultCase, boolean disableExpiration) {
        bonusExpiresContainer.setVisibility(defaultCase);
        bonusExpiresCheckbox.setEnabled(disableExpiration);
        bonusExipresValueTextView.setEnabled(bonusExpiresCheckbox.isChecked());
    }

    /**
     * Recomputes section visibility on every call. Each view is first reset to its default, then
     * the selected type caption, the quick bonus flag, the condition count and the bonus type
     * decide what to reveal. Types are matched by comparing captions with localized strings, so
     * the spinner captions and TYPE_LIST_ARRAY must come from the same resources. It is called
     * from the type, bonus type and apply-when spinners and once at the end of createOrUpdateView,
     * so every view it touches must already be bound.
     */
    private void policyTypeSelectionChanged() {
        applyWhenContainer.setVisibility(View.VISIBLE);
        policyBtnContainer.setVisibility(View.VISIBLE);
        conditionListView.setVisibility(View.VISIBLE);
        policyTypeInfo.setVisibility(View.GONE);
        bonusExpiresContainer.setVisibility(View.GONE);

        // The master lock disables the type spinner and shows its fixed explanation. A bonus,
        // notification or disabled-until text set further down can replace that notice.
        if (isSystemPolicy) {
            policyTypeSpinner.setEnabled(false);
            String defaultCase = getContext().getString(R.string.policy_master_lock_text);
            policyTypeInfo.setVisibility(View.VISIBLE);
            policyTypeInfo.setText(defaultCase);
        }


        mPolicyBonusContainer.setVisibility(View.GONE);
        mPolicyNotificationContainer.setVisibility(View.GONE);

        // Caption of the chosen type. getSelectedItem needs the spinner to already have an adapter
        // with at least one entry.
        String defaultCase = policyTypeSpinner.getSelectedItem().toString();

        // An unconditional policy has no conditions and no apply-when choice, so those sections
        // and their buttons are hidden.
        if (defaultCase.equals(getContext().getString(R.string.policy_type_unconditional))) {
            applyWhenContainer.setVisibility(View.GONE);
            policyBtnContainer.setVisibility(View.GONE);
            conditionListView.setVisibility(View.GONE);
        }
        if (defaultCase.equals(getContext().getString(R.string.policy_type_bonus_time))) {
            mPolicyBonusContainer.setVisibility(View.VISIBLE);
            // The quick bonus keeps its bonus fields visible but shows its own explanation, hides
            // the condition controls and makes the expiry row visible with the checkbox disabled.
            if (isQuickBonusPolicy) {
                policyTypeInfo.setVisibility(View.VISIBLE);
                String mNotifResetText = getContext().getString(R.string.policy_q_bonus_text);
                policyTypeInfo.setText(mNotifResetText);
                applyWhenContainer.setVisibility(View.GONE);
                policyBtnContainer.setVisibility(View.GONE);
                bonusExipresValueTextView.setEnabled(false);
                setExpiresFiledsState(View.VISIBLE, false);

            } else {
                // The bonus help text appears only while the condition list is empty. With the
                // fixed bonus type the expiry row is shown and its checkbox enabled. For a dynamic
                // bonus, or once a condition exists, the expiry row stays hidden by the reset at
                // the top.
                if (conditionListView.getAdapter().getCount() == 0) {
                    policyTypeInfo.setVisibility(View.VISIBLE);
                    final String fixedBonusSelection = bonusTypeSpinner.getSelectedItem().toString();
                    if (fixedBonusSelection != null && fixedBonusSelection.equals(getString(R.string.policy_bonus_type_fixed))) {
                        final String fixedBonusText = getContext().getString(R.string.policy_fixed_bonus_text);
                        policyTypeInfo.setText(fixedBonusText);
                        setExpiresFiledsState(View.VISIBLE, true);
                    } else {
                        final String dynamicBonusText = getContext().getString(R.string.policy_dynamic_bonus_text);
                        policyTypeInfo.setText(dynamicBonusText);
                    }
                }
            }
        } else if (defaultCase.equals(getContext().getString(R.string.policy_type_notification))) {
            mPolicyNotificationContainer.setVisibility(View.VISIBLE);
            policyTypeInfo.setVisibility(View.VISIBLE);
            final String fixedBonusText = getContext().getString(R.string.policy_notif_type_text);
            policyTypeInfo.setText(fixedBonusText);
        }

        if (defaultCase.equals(getContext().getString(R.string.policy_type_notification))) {
            mPolicyNotificationContainer.setVisibility(View.VISIBLE);


        }
        // A disabled-until value replaces the info text with a notice built from Date.toString. A
        // value that is not a number is reported to Crashlytics and the notice is skipped.
        if (mDisabledUntil != null) {
            try {
                final long value = Long.valueOf(mDisabledUntil);
                final Date disabledUntil = new Date(value);
                policyTypeInfo.setVisibility(View.VISIBLE);
                policyTypeInfo.setText(getString(R.string.policy_disabled_warn) + " " + disabledUntil.toString());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    /**
     * Shown when a notification destination other than the first, push, entry is chosen.
     */
    private void showEmailLimitText() {
        policyTypeInfo.setVisibility(View.VISIBLE);
        final String fixedBonusText = getContext().getString(R.string.policy_notif_email_limit_text);
        policyTypeInfo.setText(fixedBonusText);
    }

    /**
     * Reads the saved Wi-Fi configurations. When no list comes back, either because the fragment
     * is detached or because the system returned null, it shows a warning and retries every 2000
     * ms until a list arrives or the view is destroyed. On success it hides the warning, keeps the
     * list and refreshes the condition rows so network spinners pick up the names.
     */
    private void loadWiFiNetList() {
        final Activity activity = getActivity();
        List<WifiConfiguration> wifiConfigurations = null;
        if (activity != null) {
            final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiConfigurations = wifiManager.getConfiguredNetworks();
        }
        if (wifiConfigurations == null) {
            policyUiWarningInfo.setText(R.string.wifi_not_avail_lbl);
            policyUiWarningContainer.setVisibility(View.VISIBLE);

            // The handler uses the main looper, so the retry runs on the UI thread.
            mWifiRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    loadWiFiNetList();
                }
            }, 2000);
        } else {
            policyUiWarningContainer.setVisibility(View.GONE);
            wifiList = wifiConfigurations;
            // The adapter is still null on the first call from createOrUpdateView, because it is
            // created later in that method.
            if (policyConditionsAdapter != null) {
                policyConditionsAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Display names of all stored policies. validatePolicyName uses them to reject duplicates, and
     * they are reloaded in createOrUpdateView and again before each save.
     */
    private List<String> policies = new ArrayList<>();

    private PrefUtils prefUtils;

    /**
     * Inflates the layout once and wires the delete button, then leaves all other widget binding
     * to createOrUpdateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mViewGroup = container;
        aViewRoot = inflater.inflate(R.layout.policy_ui_editor, container, false);
        ImageButton btnRemovePolicy = aViewRoot.findViewById(R.id.home_deleteClientButtonImg);
        btnRemovePolicy.setOnClickListener(new View.OnClickListener() {

                                               @Override
                                               public void onClick(View v) {
                                                   // A policy that was never saved has nothing stored,
                                                   // so delete just leaves the editor.
                                                   if (policyName == null) {
                                                       getMainLockActivity().navigateToFragment(4);
                                                       return;
                                                   }

                                                   Dialogs.showGenericDeleteDialog(getContext(), policyName, new Dialogs.AbstarctDialogDismissListener() {
                                                       @Override
                                                       public void onDismiss(DialogInterface dialog) {
                                                           // A null dismiss result counts as cancel. Only a
                                                           // confirmed dialog removes the policy, applies the
                                                           // preference change and then leaves.
                                                           if (getDismissResult() == null)
                                                               return;
                                                           prefUtils.removeAppPolicy(policyName);
                                                           prefUtils.apply();
                                                           getMainLockActivity().navigateToFragment(4);
                                                       }
                                                   });

                                               }
                                           }
        );

        return createOrUpdateView();
    }

    /**
     * Binds every widget to the policy named by policyName, loading it from PrefUtils or building
     * a blank conditional lock policy when the policy is new. Returns null when the fragment is
     * not attached to a MainLockActivity. When the stored policy has a "krs" key with any value
     * other than "updated", it shows only the reload panel and returns before any editor is set
     * up. Otherwise it ends by enabling the options menu and running policyTypeSelectionChanged
     * once.
     */
    public View createOrUpdateView() {
        final MainLockActivity activity = getMainLockActivity();
        if (activity == null)
            return null;
        final Context context = getContext();
        prefUtils = activity.getPrefUtils();

        policyTypeInfo = aViewRoot.findViewById(R.id.policyUiConditionInfo);
        policyConditionInfo = aViewRoot.findViewById(R.id.policyConditionInfo);
        policyUiWarningInfo = aViewRoot.findViewById(R.id.policyUiWarningInfo);
        policyUiWarningImg = aViewRoot.findViewById(R.id.policyUiWarningInfoImage);
        policyUiWarningContainer = aViewRoot.findViewById(R.id.policyUiWarningContainer);
        policyUiFitnessWarningInfo = aViewRoot.findViewById(R.id.policyUiFitnessWarningInfo);
        policyUiFitnessWarningImg = aViewRoot.findViewById(R.id.policyUiFitnessWarningInfoImage);
        policyUiFitnessWarningContainer = aViewRoot.findViewById(R.id.policyUiFitnessWarningContainer);
        policyUiFitnessWarningContainer.setVisibility(View.GONE);

        locationAccessWarningInfo = aViewRoot.findViewById(R.id.locationAccessWarningInfo);
        locationAccessWarningContainer = aViewRoot.findViewById(R.id.locationAccessWarningContainer);
        locationAccessWarningContainer.setVisibility(View.GONE);
        final ImageView locationAccessWarningImg = aViewRoot.findViewById(R.id.locationAccessWarningInfoImage);
        // Icon sizes follow the warning text size so the banners scale with the font setting. A 20
        // px text gives icons capped at 28 px.
        textSize = policyUiWarningInfo.getTextSize();
        final int iconSize = (int) (textSize * 1.4);
        policyUiWarningImg.setAdjustViewBounds(true);
        policyUiWarningImg.setMaxWidth(iconSize);
        policyUiWarningImg.setMaxHeight(iconSize);
        locationAccessWarningImg.setMaxHeight(iconSize);
        locationAccessWarningImg.setMaxWidth(iconSize);
        policyUiFitnessWarningImg.setMaxHeight(iconSize);
        policyUiFitnessWarningImg.setMaxWidth(iconSize);

        policyUiWarningContainer.setVisibility(View.GONE);
        policyUiFitnessWarningContainer.setVisibility(View.GONE);
        locationAccessWarningContainer.setVisibility(View.GONE);

        // Reloaded here so the duplicate check sees policies added since the fragment was created.
        policies = Arrays.asList(prefUtils.getAppPolicyNames(true));
        AppPolicy policy = null;
        // The three built-in policies are recognized by their localized display names.
        if (policyName != null) {
            isSystemPolicy = policyName.equals(getContext().getString(R.string.policy_name_master_lock));
            isQuickLockPolicy = policyName.equals(getContext().getString(R.string.command_quick_lock));
            isQuickBonusPolicy = policyName.equals(getContext().getString(R.string.command_quick_bonus));

        }

        // Built-in policies are fetched under fixed storage keys rather than their display names.
        // User policies are fetched by the name itself.
        if (isSystemPolicy) {
            policy = prefUtils.getAppPolicy("");
        } else if (isQuickLockPolicy) {
            policy = prefUtils.getAppPolicy("_qlock");
        } else if (isQuickBonusPolicy) {
            policy = prefUtils.getAppPolicy("_qbonus");
        } else {
            policy = prefUtils.getAppPolicy(policyName);
        }
        // From here on, isSystemPolicy covers all three built-in policies, which share the
        // read-only treatment. The quick flags keep the finer distinction for the bonus section.
        if (isSystemPolicy || isQuickLockPolicy || isQuickBonusPolicy)
            isSystemPolicy = true;
        final Bundle extras = getArguments();
        // "u" is the fallback type. A new policy takes "t" from the fragment arguments, an
        // existing one takes it from its stored "t" key.
        String policyType = "u";
        if (newPolicy) {
            policyType = extras.getString("t", policyType);
        } else {
            policyType = policy.get("t", policyType);
        }

        // Only user policies load the Wi-Fi list, because only their conditions are shown and
        // edited here.
        if (!isSystemPolicy) {
            setEditable(false);
            loadWiFiNetList();
        }
        // Type used to preselect the type spinner and to show the bonus or notification section:
        // "cl" for a new policy, the stored "t" for an existing one.
        String appPolicyType = "cl";

        applyWhenContainer = aViewRoot.findViewById(R.id.policyApplyWhenContainer);

        TextView policyNameEditText = policyNameTextView = aViewRoot.findViewById(R.id.policyNameEditText);
        if (policyName != null) {
            policyNameEditText.setEnabled(false);
            policyNameEditText.setText(policyName);
            appPolicyType = policy.get("t", null);
        } else {
            // A new policy starts as a "cl" policy with the default apply-when value "a".
            policy = new AppPolicy("cl");
            policy.put("wta", "a");
        }


        // A "krs" key marks content that may not have loaded. Any value other than "updated" stops
        // the editor from showing it.
        this.anIncompletePolicyLoad = policy.hasKey("krs") && !"updated".equals(policy.get("krs", null));
        updateForIncompleteStatus();

        // Returns before any editor is bound, so only the reload panel is live for such a policy.
        if (anIncompletePolicyLoad) {
            return aViewRoot;
        }
        if (isSystemPolicy) {
            policyNameEditText.setEnabled(false);
        } else {
            // The name is checked on every edit, so the field's error always reflects the current
            // text.
            policyNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validatePolicyName();
                }
            });
        }
        policyTypeSpinner = aViewRoot.findViewById(R.id.policy_type_spinner);

        // The type picks which list the type spinner offers. Bonus and notification policies get
        // one fixed type each, and every other type gets the three lock types.
        isBonusPolicy = "b".equals(policyType);

        if ("b".equals(policyType)) {
            TYPE_LIST_ARRAY = TYPE_LIST_ARRAY_BONUS;
            getActivity().setTitle(R.string.fragment_title_policy_bonus);
        } else if ("nt".equals(policyType)) {
            TYPE_LIST_ARRAY = TYPE_LIST_ARRAY_NOTIFICATION;
            getActivity().setTitle(R.string.fragment_title_policy_notification);
        } else {
            TYPE_LIST_ARRAY = TYPE_LIST_ARRAY_LOCK;
            getActivity().setTitle(R.string.fragment_title_policy);
        }

        // Captions are read from resources. The entry whose resource id equals the stored type's
        // UI id is preselected; when none matches, the first entry stays selected.
        final String[] spinnerPolicyCaptions = new String[TYPE_LIST_ARRAY.length];
        int selectedPosition = 0;
        final int selectedType = AppPolicy.policyTypeJson2Ui(appPolicyType, context);
        for (int i = 0; i < TYPE_LIST_ARRAY.length; i++) {
            spinnerPolicyCaptions[i] = context.getString(TYPE_LIST_ARRAY[i]);
            if (TYPE_LIST_ARRAY[i] == selectedType)
                selectedPosition = i;
        }

        // With a single choice there is nothing to change, so the whole type row is hidden.
        if (TYPE_LIST_ARRAY.length <= 1)
            aViewRoot.findViewById(R.id.policyTypeContainer).setVisibility(View.GONE);

        final ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerPolicyCaptions);
        policyTypeSpinner.setAdapter(typeArrayAdapter);

        if (selectedPosition != -1) {
            policyTypeSpinner.setSelection(selectedPosition);
        }
        policyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                policyTypeSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        bonusValueTextView = aViewRoot.findViewById(R.id.bonusValueTextView);
        bonusExipresValueTextView = aViewRoot.findViewById(R.id.bonusExipresValueTextView);
        bonusExpiresCheckbox = aViewRoot.findViewById(R.id.bonusExpiresCheckbox);
        bonusExpiresContainer = aViewRoot.findViewById(R.id.bonusExpiresContainer);
        bonusValueLblTextView = aViewRoot.findViewById(R.id.bonusValueLblTextView);
        mPolicyBonusContainer = aViewRoot.findViewById(R.id.policyBonusContainer);
        mPolicyNotificationContainer = aViewRoot.findViewById(R.id.policyNotificationContainer);
        bonusTypeSpinner = aViewRoot.findViewById(R.id.bonus_type_spinner);
        mNotificationTypeSpinner = aViewRoot.findViewById(R.id.notification_type_spinner);

        mPolicyBonusContainer.setVisibility(View.GONE);
        mPolicyNotificationContainer.setVisibility(View.GONE);
        bonusExpiresContainer.setVisibility(View.GONE);

        // Uses the stored type rather than the argument, so an existing bonus policy shows its
        // fields straight away. For the quick bonus every bonus control is greyed out.
        if ("b".equals(appPolicyType)) {
            mPolicyBonusContainer.setVisibility(View.VISIBLE);
            bonusTypeSpinner.setEnabled(!isQuickBonusPolicy);
            bonusValueTextView.setEnabled(!isQuickBonusPolicy);
            bonusExipresValueTextView.setEnabled(!isQuickBonusPolicy);
            bonusExpiresCheckbox.setEnabled(!isQuickBonusPolicy);
        }

        if ("nt".equals(appPolicyType)) {
            mPolicyNotificationContainer.setVisibility(View.VISIBLE);
        }

        // A missing "bt" defaults to "fx". selectedPosition restarts at -1, so an unmatched UI id
        // leaves the spinner on its first item.
        String bonusType = policy.get("bt", null);
        if (bonusType == null)
            bonusType = "fx";
        final String[] spinnerBonusCaptions = new String[BONUS_TYPE_LIST_ARRAY.length];
        int bonusSelected = AppPolicy.bonusTypeJson2Ui(bonusType, context);
        selectedPosition = -1;

        for (int i = 0; i < BONUS_TYPE_LIST_ARRAY.length; i++) {
            spinnerBonusCaptions[i] = context.getString(BONUS_TYPE_LIST_ARRAY[i]);
            if (BONUS_TYPE_LIST_ARRAY[i] == bonusSelected)
                selectedPosition = i;
        }

        final ArrayAdapter<String> bonusTypeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerBonusCaptions);
        bonusTypeSpinner.setAdapter(bonusTypeAdapter);
        if (selectedPosition != -1) {
            bonusTypeSpinner.setSelection(selectedPosition);
        }
        bonusTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bonusTypeSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The picker returns hours and minutes, which are kept as total minutes: 2:15 becomes 135.
        // The label is redrawn right away with zero-padded parts.
        View.OnClickListener bonusValueLblTimeSelClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mBonusTimeMinutes = TimeUnit.HOURS.toMinutes(hourOfDay) + minute;
                        bonusValueTextView.setText(String.format("%02d", hourOfDay) + getString(R.string.hours_label) + " " + String.format("%02d", minute) + getString(R.string.minutes_label));

                    }
                }, 0, 0, true);
                timePickerDialog.setTitle(getString(R.string.daily_bonus_limit_title));
                timePickerDialog.show();
            }
        };
        bonusValueLblTextView.setOnClickListener(bonusValueLblTimeSelClick);
        bonusValueTextView.setOnClickListener(bonusValueLblTimeSelClick);

        // Stored minutes are shown as two-digit hours and minutes, so 135 shows 02 and 15. A "kbv"
        // that is not an integer leaves the value at 0 and the label unset.
        String bonusValue = policy.get("kbv", "0");
        mBonusTimeMinutes = 0;
        try {
            mBonusTimeMinutes = Integer.valueOf(bonusValue);
            long hours = TimeUnit.MINUTES.toHours(mBonusTimeMinutes);
            long minutes = Math.abs(mBonusTimeMinutes - TimeUnit.HOURS.toMinutes(hours));
            bonusValueTextView.setText(String.format("%02d", hours) + getString(R.string.hours_label) + " " + String.format("%02d", minutes) + getString(R.string.minutes_label));
        } catch (Exception e) {
        }

        View.OnClickListener bonusExipresTimeSelClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the hour and minute of the current date change, so the stored
                        // expiry is a fixed instant on the day the picker was used.
                        final Calendar calExpires = Calendar.getInstance();
                        calExpires.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calExpires.set(Calendar.MINUTE, minute);
                        mBonusExpiresTimeMillis = calExpires.getTimeInMillis();
                        bonusExipresValueTextView.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
                    }
                }, 0, 0, true);
                timePickerDialog.setTitle(getString(R.string.daily_bonus_limit_title));
                timePickerDialog.show();
            }
        };

        bonusExipresValueTextView.setOnClickListener(bonusExipresTimeSelClick);

        // Ticking the box enables the time field and shows the expiry explanation. Unticking only
        // disables the field and leaves the current text.
        bonusExpiresCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bonusExipresValueTextView.setEnabled(isChecked);
                if (isChecked) {
                    final String mNotifResetText = getString(R.string.expiration_bonus_desc);
                    policyTypeInfo.setText(mNotifResetText);
                }
            }
        });

        // An "exp" of "0" means no expiry. The field then suggests 23:59 today, and that instant
        // is already held in mBonusExpiresTimeMillis in case the box is ticked later.
        String bonusExpires = policy.get("exp", "0");
        bonusExpiresCheckbox.setChecked(!bonusExpires.equals("0"));
        bonusExipresValueTextView.setEnabled(bonusExpiresCheckbox.isChecked());
        try {
            final Calendar calExpires = Calendar.getInstance();
            if (!bonusExpires.equals("0")) {
                calExpires.setTimeInMillis(Long.valueOf(bonusExpires));
            } else {
                calExpires.set(Calendar.HOUR_OF_DAY, 23);
                calExpires.set(Calendar.MINUTE, 59);
            }
            int hours = calExpires.get(Calendar.HOUR_OF_DAY);
            int minute = calExpires.get(Calendar.MINUTE);
            mBonusExpiresTimeMillis = calExpires.getTimeInMillis();
            bonusExipresValueTextView.setText(String.format("%02d", hours) + ":" + String.format("%02d", minute));
        } catch (Exception e) {
        }


        // Parses the reset and wait times. A value that is not an integer leaves the field at 0.
        // The visible text for both is built by AdvancedNotifSettingsAdapter.
        String notifResetVal = policy.get("knr", "360");
        mNotifResetMinutes = 0;
        try {
            mNotifResetMinutes = Integer.valueOf(notifResetVal);
            long hours = TimeUnit.MINUTES.toHours(mNotifResetMinutes);
            long minutes = Math.max(mNotifResetMinutes - TimeUnit.HOURS.toMinutes(hours), 0);
        } catch (Exception e) {
        }

        String notifWaitVal = policy.get("knw", "1");
        mNotifWaitMinutes = 0;
        try {
            mNotifWaitMinutes = Integer.valueOf(notifWaitVal);
            long hours = TimeUnit.MINUTES.toHours(mNotifWaitMinutes);
            long minutes = Math.max(mNotifWaitMinutes - TimeUnit.HOURS.toMinutes(hours), 0);
        } catch (Exception e) {
        }

        // A missing "kncm" gives an empty message, which buildAppPolicy turns back into no key.
        mCustomNotifMessage = policy.get("kncm", "");

        // The advanced notification block is a one-group expandable list. Its single child holds
        // the reset, wait and message editors.
        final ExpandableListView advancedExpandableNotificationContainer = aViewRoot.findViewById(R.id.advancedExpandableNotificationContainer);
        advancedExpandableNotificationContainer.setAdapter(new AdvancedNotifSettingsAdapter(policy));

        // A missing "knt" defaults to "p". The destination whose UI id matches is preselected,
        // otherwise the first entry stays selected.
        String notifType = policy.get("knt", null);
        if (notifType == null)
            notifType = "p";
        final String[] spinnerNotifCaptions = new String[NOTIF_DESTINATION_LIST_ARRAY.length];
        final int notifSelected = AppPolicy.notificationTypeJson2Ui(notifType, context);
        selectedPosition = -1;

        for (int i = 0; i < NOTIF_DESTINATION_LIST_ARRAY.length; i++) {
            spinnerNotifCaptions[i] = context.getString(NOTIF_DESTINATION_LIST_ARRAY[i]);
            if (NOTIF_DESTINATION_LIST_ARRAY[i] == notifSelected)
                selectedPosition = i;
        }

        final ArrayAdapter<String> notifTypeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerNotifCaptions);
        mNotificationTypeSpinner.setAdapter(notifTypeAdapter);
        if (selectedPosition != -1) {
            mNotificationTypeSpinner.setSelection(selectedPosition);
        }
        // Any destination other than the first shows the email limit note. Choosing the first
        // again leaves the note in place until another section update rewrites the info text.
        mNotificationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    showEmailLimitText();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The apply-when spinner is filled in array order and preselected at the index of the
        // stored "wta" value's UI id.
        final String[] spinnerWhenToApplyCaptions = new String[TYPE_LIST_WHEN_TO_APPLY_ARRAY.length];
        for (int i = 0; i < TYPE_LIST_WHEN_TO_APPLY_ARRAY.length; i++) {
            spinnerWhenToApplyCaptions[i] = context.getString(TYPE_LIST_WHEN_TO_APPLY_ARRAY[i]);
        }
        policyWhenToApplySpinner = aViewRoot.findViewById(R.id.policyWhenToApplySpinner);
        final String applyWhenValue = policy.get("wta", "a");
        int selectedWhenApply = AppPolicy.policyApplyWhenJson2Ui(applyWhenValue);
        selectedPosition = Utils.arrayIndexOf(TYPE_LIST_WHEN_TO_APPLY_ARRAY, selectedWhenApply);
        final ArrayAdapter<String> applyWhenAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerWhenToApplyCaptions);
        policyWhenToApplySpinner.setAdapter(applyWhenAdapter);
        policyWhenToApplySpinner.setSelection(selectedPosition);
        // Changing apply-when reruns the section update, which also resets the info text.
        policyWhenToApplySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                policyTypeSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The adapter reads the conditions of a stored user policy itself. Built-in and new
        // policies start with an empty list.
        conditionListView = aViewRoot.findViewById(R.id.policyUiConditionContainer);
        policyConditionsAdapter = new PolicyConditionsAdapter(activity, activity.getPrefUtils(), conditionListView, policyName);
        conditionListView.setAdapter(policyConditionsAdapter);
        policyBtnContainer = aViewRoot.findViewById(R.id.policyBtnContainer);

        Button addConditionButton = aViewRoot.findViewById(R.id.policyAddConditionButton);
        addConditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Top-level adds may choose a group condition. The chosen string id becomes a
                // fresh PolicyCondition of the matching type.
                openConditionTypeSelectDialog(new PolicyTypeSelectionListener() {
                    @Override
                    public void onPolicyTypeSelected(int typeId) {
                        try {
                            policyConditionsAdapter.addCondition(newConditionForType(typeId));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }, true);
            }
        });
        Button testConditionsBtn = aViewRoot.findViewById(R.id.policyTestConditionButton);
        testConditionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testConditions(prefUtils);
            }
        });
        // Testing is offered only while the name field is disabled, which is the case for an
        // existing or built-in policy.
        testConditionsBtn.setVisibility(policyNameEditText.isEnabled() ? View.GONE : View.VISIBLE);
        // Turns on onCreateOptionsMenu, so the save and cancel items are added to the menu.
        setHasOptionsMenu(true);
        policyTypeSelectionChanged();
        mDisabledUntil = policy.get("d_u", null);
        return aViewRoot;
    }

    /**
     * Switches between the reload panel and the full editor according to anIncompletePolicyLoad. A
     * local client only gets an error text. A remote client also gets a button that calls
     * Utils.requestRemotePolicies, passing a PrefUtils opened on the "default" store together with
     * the current one.
     */
    private void updateForIncompleteStatus() {
        final LinearLayout remoteContainer = (LinearLayout) aViewRoot.findViewById(R.id.policyReloadRemoteContainer);
        remoteContainer.setVisibility(anIncompletePolicyLoad ? View.VISIBLE : View.GONE);
        final TextView btnInfo = aViewRoot.findViewById(R.id.policyNotLoadedWarningInfo);
        if (anIncompletePolicyLoad) {
            final Button btnRemoteReload = aViewRoot.findViewById(R.id.policyReloadRemoteButton);
            if (!prefUtils.isRemoteClient()) {
                btnRemoteReload.setVisibility(View.GONE);
                btnInfo.setText(R.string.policy_read_err_msg);

            } else {
                btnInfo.setText(R.string.policy_content_not_available_lbl);

                btnRemoteReload.setVisibility(View.VISIBLE);
                btnRemoteReload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PrefUtils prefServerUtils = new PrefUtils(getContext(), "default");
                        com.evdevel.apctools.Utils.requestRemotePolicies(getContext(), getMyApplication(), prefServerUtils, prefUtils);
                    }
                });

            }
        }
        LinearLayout mainCompletePolicyUIContainer = (LinearLayout) aViewRoot.findViewById(R.id.mainCompletePolicyUIContainer);
        mainCompletePolicyUIContainer.setVisibility(anIncompletePolicyLoad ? View.GONE : View.VISIBLE);
    }

    /**
     * Evaluates the editor's unsaved state on this device and shows whether the policy would lock,
     * or how much bonus it would grant. Every top-level condition must pass validate first; the
     * first failure shows an error dialog and stops. When any top-level condition has type "f",
     * fitness data is fetched first behind a progress dialog, and the test continues in the
     * callback.
     */
    private void testConditions(PrefUtils prefUtils) {
        // The test reads this device's Wi-Fi, usage and fitness data, and remote clients get a
        // notice instead.
        if (prefUtils.isRemoteClient()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.function_not_for_remote_client_msg);
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
            return;
        }

        final ArrayList<PolicyCondition> pcList = policyConditionsAdapter.getConditions();
        boolean hasFitnessCondition = false;
        for (PolicyCondition pc : pcList) {
            if (pc.getType().equals("f"))
                hasFitnessCondition = true;
            if (!pc.validate(getContext(), prefUtils)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.policy_validate_dialog_title);
                builder.setMessage(R.string.policy_validatation_failed);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                return;
            }
        }


        // The current connection info supplies the SSID that network conditions are tested
        // against.
        final WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Built by the same method that save() uses, so the test sees exactly what would be
        // stored, including the rule that conditions failing validate are left out.
        final AppPolicy appPolicy = buildAppPolicy(getContext());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.policy_validate_dialog_title);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        if (!hasFitnessCondition) {
            requestTestPolicyRun(builder, appPolicy, wifiInfo, null);
        } else {
            // The fitness snapshot is filled in before the callback runs, and the callback hides
            // the progress dialog before evaluating.
            final FitnessInfo fitInfo = new FitnessInfo();
            Utils.showProgressDialog(getContext(), getString(R.string.please_wait_msg));
            Utils.requestFitnessDataUpdate(getContext(), fitInfo, new Runnable() {
                @Override
                public void run() {
                    Utils.hideProgressDialog();
                    requestTestPolicyRun(builder, appPolicy, wifiInfo, fitInfo);
                }
            });
        }
    }

    /**
     * The type chosen in the spinner, not the stored one, decides between the bonus and the lock
     * evaluation.
     */
    private void requestTestPolicyRun(AlertDialog.Builder builder, AppPolicy appPolicy, WifiInfo wifiInfo, FitnessInfo fitnessInfo) {

        if ("b".equals(appPolicy.get("t", ""))) {
            requestTestBonusPolicyRun(builder, appPolicy, wifiInfo, fitnessInfo);
        } else {
            requestTestLockPolicyRun(builder, appPolicy, wifiInfo, fitnessInfo);
        }

    }

    /**
     * Runs getBonusStatus with zero usage and shows the resulting minutes split into hours and
     * minutes, so 95 shows 1 and 35 with the unit labels. It passes policyName, which is still
     * null for a policy that was never saved.
     */
    private void requestTestBonusPolicyRun(AlertDialog.Builder builder, AppPolicy appPolicy, WifiInfo wifiInfo, FitnessInfo fitnessInfo) {
        AppPolicy.BonusStatusResult bonusResult = new AppPolicy.BonusStatusResult();
        PolicyConditionInputData inputData = new PolicyConditionInputData(prefUtils);
        inputData.network = wifiInfo.getSSID();
        inputData.usageMinuts = 0;
        inputData.fitnessInfo = fitnessInfo;
        final Context context = getContext();
        appPolicy.getBonusStatus(context, prefUtils, policyName, bonusResult, inputData, new ConditionTrigersContainer());
        long hours = TimeUnit.MINUTES.toHours(bonusResult.mValueMinutes);
        long minutes = bonusResult.mValueMinutes - TimeUnit.HOURS.toMinutes(hours);
        builder.setMessage(hours + context.getString(R.string.hours_label) + " " + minutes + context.getString(R.string.minutes_label));
        builder.create().show();
    }

    /**
     * Adds up today's usage of every app assigned to the policy named in the name field, then asks
     * getPolicyLockStatus whether the policy would lock. A result of 1 gives the positive message
     * and any other value the negative one. If the field text matches no stored display name, the
     * usage stays 0.
     */
    private void requestTestLockPolicyRun(AlertDialog.Builder builder, AppPolicy appPolicy, WifiInfo wifiInfo, FitnessInfo fitnessInfo) {
        final ConditionTrigersContainer triggers = new ConditionTrigersContainer();
        PolicyConditionInputData inputData = new PolicyConditionInputData(prefUtils);
        inputData.network = wifiInfo.getSSID();
        inputData.usageMinuts = 0;
        inputData.fitnessInfo = fitnessInfo;
        final String[] allPolicyNames = prefUtils.getAppPolicyNames(true);
        // The name in the field is matched exactly against the stored display names to decide
        // whether assigned apps can be looked up.
        final int selPosition = Utils.arrayIndexOf(allPolicyNames, policyNameTextView.getText().toString());

        if (selPosition != -1) {
            final SharedPreferences sp;
            final Map<String, ?> allAppsForPolicy;
            sp = prefUtils.getAppsLockForPolicy(policyNameTextView.getText().toString());
            allAppsForPolicy = sp.getAll();
            final Map<String, Long> mTodayUsageStats = prefUtils.getTodayUsage(new PrefUtils.UsageStatsResultCacheContainer());
            // Usage is kept in milliseconds and converted per app before summing, so each app
            // drops its partial minute. For example, 90,000 ms and 150,000 ms add up to 1 + 2 = 3
            // minutes.
            for (String pckName : allAppsForPolicy.keySet()) {
                final Long usage = mTodayUsageStats.get(pckName);
                if (usage != null) {
                    inputData.usageMinuts += TimeUnit.MILLISECONDS.toMinutes(usage);
                }
            }
        }
        // The triggers container is filled in during the evaluation, and only its contents are
        // printed below.
        if (appPolicy.getPolicyLockStatus(getContext(), inputData, triggers) == 1)
            builder.setMessage(R.string.policy_test_msg_positive);
        else
            builder.setMessage(R.string.policy_test_msg_negative);

        // Trigger details are printed to standard output and do not change the dialog.
        if (triggers.mTimeTrigger.value != null) {
            final Calendar calNext = Calendar.getInstance();
            calNext.setTimeInMillis((Long) triggers.mTimeTrigger.value);
            System.out.println("Next event at " + calNext.getTime());
        }
        if (triggers.mNetworkTriggers.size() != 0) {
            for (ConditionTrigger t : triggers.mNetworkTriggers) {
                System.out.println("Network trigger " + t.value);
            }
        }

        if (triggers.mUsageTriggers.size() != 0) {
            System.out.println("Has usage trigger ");
        }

        // The dialog is shown through runOnUiThread because this method is also reached from the
        // fitness update callback. Nothing is shown if the fragment has no activity by then.
        final Activity activity = getMainLockActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }

    }

    /**
     * Accepts any name while the field is disabled, since existing and built-in names are not
     * edited here. Otherwise the text must be 2 to 20 characters of letters, digits or whitespace
     * and must not equal a stored display name: "Kids 1" passes, "A" and "Kids-1" fail. The
     * duplicate check is case sensitive and uses the untrimmed text. The field's error is set or
     * cleared to match the result.
     */
    private boolean validatePolicyName() {
        CharSequence text = policyNameTextView.getText();
        if (!policyNameTextView.isEnabled()) {
            return true;
        }
        if (text.length() < 2 || text.length() > 20) {
            policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions));
            return false;
        } else {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                    policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions));
                    return false;
                }
            }
        }
        int dupIndex = policies.indexOf(text.toString());
        if (dupIndex != -1) {
            policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions_duplicate));
            return false;
        }
        policyNameTextView.setError(null);
        return true;
    }

    /**
     * Shows the condition types and passes the chosen type's string resource id to the listener.
     * It refuses once the top-level list holds Constants.MAX_CONDITIONS entries, including when
     * the add comes from a group row. For a remote client it first checks the client version and
     * blocks location below 171 and group below 383 with a warning.
     */
    public void openConditionTypeSelectDialog(final PolicyTypeSelectionListener policyTypeSelectionListener, final boolean showGroups) {
        if (policyConditionsAdapter.conditionsArrayList.size() >= Constants.MAX_CONDITIONS) {
            Toast.makeText(getContext(), getString(R.string.coundition_count_max_msg) + Constants.MAX_CONDITIONS, Toast.LENGTH_LONG).show();
            return;
        }
        final InputMethodManager imm = (InputMethodManager) getMainLockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Toggles the soft keyboard when an input method is active, before the dialog opens.
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Nested adds use the list without the group entry; top-level adds use the full list.
        int idArr = (showGroups ? R.array.policy_condition_type_array : R.array.policy_condition_type_array_no_group);
        builder.setTitle(R.string.select_condition_lbl)
                .setItems(idArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TypedArray typedArray = getContext().getResources().obtainTypedArray(R.array.policy_condition_type_array);
                        PolicyCondition pc = new PolicyCondition();
                        int resId = typedArray.getResourceId(which, 0);
                        try {
                            if (prefUtils.isRemoteClient()) {
                                // A version that cannot be read counts as 0, which triggers the
                                // warning for both location and group.
                                int version = 0;
                                try {
                                    version = prefUtils.getVersion();
                                } catch (Exception e) {

                                }
                                boolean versionWarning = false;
                                // Older remote clients do not support these condition types
                                switch (resId) {
                                    case R.string.policy_condition_type_location:
                                        if (version < 171)
                                            versionWarning = true;
                                        break;
                                    case R.string.policy_condition_type_group:
                                        if (version < 383)
                                            versionWarning = true;
                                        break;
                                }

                                if (versionWarning) {
                                    Dialogs.openGenericDialogDialog(getContext(), R.string.warning, getString(R.string.remote_ver_low_location_service), android.R.drawable.ic_dialog_alert, new Dialogs.AbstarctDialogDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                        }
                                    });
                                    return;
                                }
                            }
                            // Any exception from the listener, including the RuntimeException it
                            // wraps, is printed and swallowed, so the info texts below still
                            // update.
                            policyTypeSelectionListener.onPolicyTypeSelected(resId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The type notice is cleared, and the location quality note is shown only
                        // when a location condition was chosen.
                        policyTypeInfo.setVisibility(View.GONE);
                        updateInfoForConditionType(resId);
                        Utils.hideKeyboard(getContext(), getView().getRootView());
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a condition type string id to the code stored in the condition: usage "u", time "t",
     * network "n", fitness "f", battery "b", location "l", group "g". An id outside these seven
     * leaves the type unset.
     */
    private PolicyCondition newConditionForType(final int resId) throws JSONException {
        final PolicyCondition policyCondition = new PolicyCondition();
        if (resId == R.string.policy_condition_type_usage) {
            policyCondition.setType("u");
        } else if (resId == R.string.policy_condition_type_time) {
            policyCondition.setType("t");
        } else if (resId == R.string.policy_condition_type_network) {
            policyCondition.setType("n");
        } else if (resId == R.string.policy_condition_type_fitness) {
            policyCondition.setType("f");
        } else if (resId == R.string.policy_condition_type_battery) {
            policyCondition.setType("b");
        } else if (resId == R.string.policy_condition_type_location) {
            policyCondition.setType("l");
        } else if (resId == R.string.policy_condition_type_group) {
            policyCondition.setType("g");
        }
        return policyCondition;
    }

    /**
     * Set in createOrUpdateView. While true, the editor body is hidden and save() does nothing, so
     * partly loaded content is never written back.
     */
    private boolean anIncompletePolicyLoad;

    private void updateInfoForConditionType(final int resId) {
        if (resId == R.string.policy_condition_type_location) {
            policyConditionInfo.setText(R.string.geolocation_quality_warn);
            policyConditionInfo.setVisibility(View.VISIBLE);
        } else {
            policyConditionInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Save and cancel are handled by this fragment through onMenuItemClick, attached right after
     * inflating.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.policy_menu_edit, menu);
        mMenu = menu;
        updateMenuLayout();
        mMenu.findItem(R.id.policy_menu_id_save).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.policy_menu_id_cancel).setOnMenuItemClickListener(this);
    }


    /**
     * Built-in policies hide save, because save() would skip them anyway. Cancel is always shown.
     */
    private void updateMenuLayout() {
        mMenu.findItem(R.id.policy_menu_id_save).setVisible(!isSystemPolicy);
        mMenu.findItem(R.id.policy_menu_id_cancel).setVisible(true);
    }


    /**
     * Coming back from a permission or settings screen reruns both warning checks. Clearing
     * mDoneFullFitAccessRequest lets the fitness access query run again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.hideProgressDialog();
        if (policyConditionsAdapter != null) {
            policyConditionsAdapter.mDoneFullFitAccessRequest = false;
            policyConditionsAdapter.updateGoogleFitWarning(prefUtils);
            policyConditionsAdapter.updateLocationAccessWarning();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drops pending Wi-Fi retries before the views they update are destroyed.
     */
    @Override
    public void onDestroyView() {
        mWifiRetryHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * Back saves the same way the save item does. When the name is invalid it returns false
     * without leaving.
     */
    @Override
    public boolean onBackPressed() {
        if (!validateAndSave())
            return false;
        getMainLockActivity().navigateToFragment(4);
        return true;
    }

    /**
     * System and quick policies, and a policy whose content did not load, are never saved here. A
     * new name already in storage stops the save with a toast.
     */
    public void save() {
        if (isSystemPolicy || anIncompletePolicyLoad)
            return;
        // The trimmed text becomes the stored name, so leading and trailing spaces typed in the
        // field never reach storage.
        policyName = policyNameTextView.getText().toString().trim();
        // Only new policies check for a name clash. An existing policy overwrites its own entry.
        if (newPolicy) {
            boolean existStat = prefUtils.getAppPolicy(policyName) != null;
            if (existStat) {
                Toast.makeText(getContext(), R.string.name_already_exist_msg, Toast.LENGTH_LONG).show();
                return;
            }
        }

        final Context context = getContext();
        if (context == null)
            return;
        AppPolicy newAppPolicy = buildAppPolicy(context);
        prefUtils.saveAppPolicy(policyName, newAppPolicy.toString());
        // After the first save of a new policy, the name is locked and newPolicy cleared, so later
        // saves overwrite the entry instead of failing the existence check.
        if (policyNameTextView.isEnabled()) {
            policyNameTextView.getText().toString();
            newPolicy = false;
            policyNameTextView.setEnabled(false);
        }
        // Tells AppLockService that the stored policies changed.
        AppLockService.notifyApplicationPolicyChanged(context);
    }


    /**
     * Builds a fresh AppPolicy from the current widgets and fragment fields instead of editing the
     * loaded one, so keys not written here, such as "d_u" and "krs", are not carried over. Bonus
     * keys are added only for the bonus type and notification keys only for the notification type.
     * Apply-when and conditions are added for every type except unconditional.
     */
    private AppPolicy buildAppPolicy(final Context context) {
        final int policyPosition = policyTypeSpinner.getSelectedItemPosition();
        // The spinner position indexes TYPE_LIST_ARRAY. Position 1 of the lock list is the
        // conditional unlock type, which is stored as "cu".
        final int selectedTypeId = TYPE_LIST_ARRAY[policyPosition];
        String policyJsonType = null;
        switch (selectedTypeId) {
            case R.string.policy_type_unconditional:
                policyJsonType = "u";
                break;
            case R.string.policy_type_bonus_time:
                policyJsonType = "b";
                break;
            case R.string.policy_type_notification:
                policyJsonType = "nt";
                break;
            case R.string.policy_type_conditional_lock:
                policyJsonType = "cl";
                break;
            case R.string.policy_type_conditional_unlock:
                policyJsonType = "cu";
                break;
            default:
                break;
        }
        final AppPolicy appPolicy = new AppPolicy(policyJsonType);
        if (selectedTypeId == R.string.policy_type_bonus_time) {
            appPolicy.put("bt", AppPolicy.policyBonusTypeUi2Json(bonusTypeSpinner.getSelectedItem().toString(), context));
            appPolicy.put("kbv", "" + mBonusTimeMinutes);
            // When expiry is unticked, "exp" is left out, and the loader reads a missing key as
            // "0", meaning no expiry.
            if (bonusExpiresCheckbox.isChecked()) {
                appPolicy.put("exp", "" + mBonusExpiresTimeMillis);
                // Building also rewrites the info text with the expiry explanation, a visible side
                // effect of both save and test.
                policyTypeInfo.setText(getString(R.string.expiration_bonus_desc));
            }
        }


        if (selectedTypeId == R.string.policy_type_notification) {
            appPolicy.put("knt", AppPolicy.policyNotifTypeUi2Json(mNotificationTypeSpinner.getSelectedItem().toString(), context));
            appPolicy.put("knr", "" + mNotifResetMinutes);
            appPolicy.put("knw", "" + mNotifWaitMinutes);
            if (TextUtils.isEmpty(mCustomNotifMessage)) {
                appPolicy.removeKey("kncm");
            } else {
                appPolicy.put("kncm", mCustomNotifMessage);
            }
        }

        // Apply-when is converted back from the spinner caption, so the caption resources and
        // AppPolicy's converter must agree.
        if (selectedTypeId != R.string.policy_type_unconditional) {
            appPolicy.put("wta", AppPolicy.policyApplyWhenUi2Json(policyWhenToApplySpinner.getSelectedItem().toString(), context));


            final ArrayList<PolicyCondition> pcList = policyConditionsAdapter.getConditions();
            for (PolicyCondition pc : pcList) {
                // Conditions that fail validate are left out without blocking the save.
                if (pc.validate(context, prefUtils)) {
                    if (pc.getType().equals("u")) {
                        // An every-day recurrence is the default and need not be stored
                        final EventRecurrence checkRecurr = pc.getEventRecurrence();
                        if (checkRecurr == null || checkRecurr.toString().equals("FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA")) {
                            pc.removeKey("tr");
                        }
                    }
                    appPolicy.addCondition(pc.getContent());
                }
            }
        }

        return appPolicy;
    }

    private final MyApplication getMyApplication() {
        return ((MyApplication) getActivity().getApplication());
    }

    /**
     * Reloads the stored names first, so the duplicate check sees policies created elsewhere.
     * Built-in policies skip the name check. save() reports its own early returns only by a toast,
     * so this returns true as soon as the name check passes.
     */
    private boolean validateAndSave() {
        policies = Arrays.asList(prefUtils.getAppPolicyNames(true));
        if (!isSystemPolicy && !validatePolicyName()) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Save leaves the screen only after validation passes. Cancel leaves without writing anything.
     * Either way the method returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.policy_menu_id_save:
                setEditable(false);
                if (!validateAndSave())
                    return false;
                getMainLockActivity().navigateToFragment(4);
                break;
            case R.id.policy_menu_id_cancel:
                setEditable(false);
                getMainLockActivity().navigateToFragment(4);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Converts a stored condition value to the string resource id of its caption.
     * setupSpinnerValue pairs it with PolicyDataUi2Json.
     */
    public interface PolicyDataJson2Ui {
        public int json2Ui(String policyValue);
    }

    /**
     * Converts a displayed caption back to the value stored in the condition.
     */
    public interface PolicyDataUi2Json {
        public String ui2Json(String captionsValue, Context context);
    }

    /**
     * ArrayAdapter whose closed spinner view has its left padding removed so the text lines up
     * with the row. getDropDownView is not overridden, so drop-down entries keep the default
     * padding.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        public SpinnerAdapter(Context context, int resource) {
            super(context, resource);
        }

        public SpinnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public SpinnerAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        public SpinnerAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public SpinnerAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        public SpinnerAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            v.setPadding(0, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
            return v;
        }
    }

    /**
     * Adapter with exactly one group and one child for the advanced notification settings. The
     * child view reads and writes the fragment's mNotifResetMinutes, mNotifWaitMinutes and
     * mCustomNotifMessage. It also rebinds the fragment's text view fields to whichever child view
     * was built last.
     */
    class AdvancedNotifSettingsAdapter extends BaseExpandableListAdapter {
        LayoutInflater mInflater;
        AppPolicy appPolicy;

        AdvancedNotifSettingsAdapter(AppPolicy appPolicy) {
            this.appPolicy = appPolicy;
            mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.advanced_notification_header, null);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.advanced_notification_child_container, null);
            }

            // The picked hours and minutes become total minutes, so 6:00 gives 360. The list is
            // then refreshed so the child redraws from the field.
            View.OnClickListener mNotifResetTimeSelClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            mNotifResetMinutes = TimeUnit.HOURS.toMinutes(hourOfDay) + minute;
                            mNotifResetValueTextView.setText(String.format("%02d", hourOfDay) + getString(R.string.hours_label) + " " + String.format("%02d", minute) + getString(R.string.minutes_label));
                            notifyDataSetChanged();
                        }
                    }, 0, 0, true);
                    timePickerDialog.setTitle(getString(R.string.daily_notif_wait_title));
                    timePickerDialog.show();
                }
            };

            mNotifResetValueTextView = (TextView) view.findViewById(R.id.notifResetValueTextView);
            mNotifResetValueTextView.setOnClickListener(mNotifResetTimeSelClick);

            // Minutes are split into hours and a remainder, so 360 shows 06 and 00. Taking the max
            // with 0 keeps the minutes part from going negative.
            try {
                long hours = TimeUnit.MINUTES.toHours(mNotifResetMinutes);
                long minutes = Math.max(mNotifResetMinutes - TimeUnit.HOURS.toMinutes(hours), 0);
                mNotifResetValueTextView.setText(String.format("%02d", hours) + getString(R.string.hours_label) + " " + String.format("%02d", minutes) + getString(R.string.minutes_label));
            } catch (Exception e) {
            }

            View.OnClickListener mNotifTimeoutTimeSelClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            mNotifWaitMinutes = TimeUnit.HOURS.toMinutes(hourOfDay) + minute;
                            mNotifTimeoutValueTextView.setText(String.format("%02d", hourOfDay) + getString(R.string.hours_label) + " " + String.format("%02d", minute) + getString(R.string.minutes_label));
                            notifyDataSetChanged();
                        }
                    }, 0, 0, true);
                    timePickerDialog.setTitle(getString(R.string.daily_notif_wait_title));
                    timePickerDialog.show();
                }
            };
            mNotifTimeoutValueTextView = (TextView) view.findViewById(R.id.notifTimeoutValueTextView);
            mNotifTimeoutValueTextView.setOnClickListener(mNotifTimeoutTimeSelClick);

            try {
                long hours = TimeUnit.MINUTES.toHours(mNotifWaitMinutes);
                long minutes = Math.max(mNotifWaitMinutes - TimeUnit.HOURS.toMinutes(hours), 0);
                mNotifTimeoutValueTextView.setText(String.format("%02d", hours) + getString(R.string.hours_label) + " " + String.format("%02d", minutes) + getString(R.string.minutes_label));
            } catch (Exception e) {
            }

            mNotifCustomTextValueView = (TextView) view.findViewById(R.id.notifCustomTextValueView);
            // Every change to the text is copied into mCustomNotifMessage. The setText call below
            // fires the watcher too, writing back the same value.
            mNotifCustomTextValueView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    mCustomNotifMessage = s.toString();
                }
            });


            mNotifCustomTextValueView.setText(mCustomNotifMessage);

            return view;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return "";
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return "";
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * List adapter over the PolicyCondition objects being edited. Each condition type has its own
     * layout and binder. Every edit writes straight into the condition object and then calls
     * notifyDataSetChanged, which rebinds the rows from those objects. The adapter also drives the
     * fitness and location banners, which are checked again on each getView. Group conditions
     * render their nested conditions inline with the same binders.
     */
    private class PolicyConditionsAdapter extends BaseAdapter {
        /**
         * Fallback stored values used when a condition has no "nc", "lt" or "lde" key.
         */
        static final String defaultNetworkConditionTypeValue = "c";

        static final String defaultLocationConditionTypeValue = "i";
        static final String defaultLocationConditionValue = "n";

        private String[] conditionTypes;
        /**
         * Shared with the fragment: buildAppPolicy and testConditions read it, and
         * openConditionTypeSelectDialog checks its size against the limit.
         */
        public ArrayList<PolicyCondition> conditionsArrayList = new ArrayList<PolicyCondition>();
        private LayoutInflater mInflater;

        private MainLockActivity mContext;
        private PrefUtils prefUtils;
        private final ListView listView;
        private String mFitErrorText;
        /**
         * Condition whose location picker is open, so the map callback knows which condition
         * receives the point.
         */
        private PolicyCondition mLastLocationRequestCondition;
        private int mLastLocationRequest;
        /**
         * Set once an access query has started, so repeated getView calls do not query again.
         * onResume clears it.
         */
        private boolean mDoneFullFitAccessRequest;

        /**
         * Copies the conditions of a stored user policy into the list. Built-in and new policies
         * start empty.
         */
        public PolicyConditionsAdapter(MainLockActivity context, PrefUtils prefUtils, final ListView listView, String policyName) {
            mContext = context;
            conditionTypes = context.getResources().getStringArray(R.array.policy_condition_type_array);
            this.prefUtils = prefUtils;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.listView = listView;
            if (policyName != null && !isSystemPolicy) {
                AppPolicy policy = prefUtils.getAppPolicy(policyName);
                for (PolicyCondition policyCondition : policy.getConditions()) {
                    this.conditionsArrayList.add(policyCondition);
                }
            }
        }

        @Override
        public int getCount() {
            return conditionsArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return conditionsArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return conditionsArrayList.get(position).hashCode();
        }

        /**
         * Posts the banner change to the current thread's looper instead of applying it at once,
         * because it is called while rows are being bound. Tapping the banner asks for fine and
         * coarse location.
         */
        private void setLocationAccessWarning(final boolean show) {
            final Handler locationAccessWarningHandler = new Handler();
            locationAccessWarningHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        locationAccessWarningContainer.setVisibility(View.VISIBLE);
                        locationAccessWarningInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request code 1 is reused each tap. Background location is not asked
                                // for with these: from Android 11 on, the system ignores such a request.
                                ActivityCompat.requestPermissions(getMainLockActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                            }
                        });
                    } else {
                        locationAccessWarningContainer.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Stores the new state and redraws the fitness banner later on the current looper. A
         * request for the state already shown is ignored, so repeated getView calls cost nothing.
         * With missing access, a tap on the text starts an interactive access check and a long
         * press shows the last error message.
         */
        private void setGoogleFitWarning(final FITNESS_WARNING_TYPE fitness_warning) {
            if (current_fitness_warning.equals(fitness_warning))
                return;
            current_fitness_warning = fitness_warning;
            final Handler googleFitHandler = new Handler();


            googleFitHandler.post(new Runnable() {
                @Override
                public void run() {

                    policyUiFitnessWarningContainer.setVisibility(View.GONE);
                    switch (current_fitness_warning) {
                        case NONE:
                            policyUiFitnessWarningContainer.setVisibility(View.GONE);
                            break;
                        case MISSING_APP:
                            policyUiFitnessWarningInfo.setText(R.string.google_fit_app_missing_msg);
                            policyUiFitnessWarningInfo.postInvalidate();
                            policyUiFitnessWarningContainer.setVisibility(View.VISIBLE);
                            policyUiFitnessWarningContainer.setOnClickListener(null);
                            policyUiFitnessWarningContainer.setOnLongClickListener(null);
                            break;
                        case MISSING_ACCESS:
                            policyUiFitnessWarningContainer.setVisibility(View.VISIBLE);
                            policyUiFitnessWarningInfo.setText(R.string.google_fit_app_access_msg);
                            policyUiFitnessWarningInfo.postInvalidate();
                            policyUiFitnessWarningContainer.setVisibility(View.VISIBLE);
                            policyUiFitnessWarningInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.checkGoogleFitnessAccess(getMainLockActivity(), true, new Utils.IFitnessAccessListener() {

                                        @Override
                                        public void onAccessStatus(boolean hasPermissions, String errorMessage) {
                                            if (!hasPermissions) {
                                                mFitErrorText = errorMessage;
                                                Utils.showProgressDialog(getContext(), getString(R.string.requesting_access_msg));
                                            }
                                        }

                                    });
                                }
                            });
                            policyUiFitnessWarningInfo.setLongClickable(true);
                            policyUiFitnessWarningInfo.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    if (mFitErrorText != null)
                                        Toast.makeText(getContext(), "" + mFitErrorText, Toast.LENGTH_LONG).show();

                                    return true;
                                }
                            });
                            break;
                        case REMOTE_STATUS_UNKNOWN:
                            policyUiFitnessWarningInfo.setText(R.string.google_fit_remote_msg);
                            policyUiFitnessWarningInfo.postInvalidate();
                            policyUiFitnessWarningContainer.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });

        }


        /**
         * Skipped for remote clients. Each location condition recomputes the banner from the
         * current permission state. With no location condition the banner is left as it is.
         */
        public void updateLocationAccessWarning() {
            if (prefUtils.isRemoteClient())
                return;
            for (int i = 0; i < conditionsArrayList.size(); i++) {
                PolicyCondition pc = conditionsArrayList.get(i);
                if ("l".equals(pc.getType())) {
                    setLocationAccessWarning(!com.evdevel.apctools.Utils.hasLocationPermission(getContext()));
                }
            }
        }

        /**
         * Sets the fitness banner from the first top-level condition of type "f". If the app is
         * missing, it shows MISSING_APP. Otherwise it starts a non-interactive access query once,
         * and the callback sets MISSING_ACCESS or NONE. With no fitness condition the banner is
         * cleared. It returns early for remote clients and after a query has already started.
         */
        public void updateGoogleFitWarning(PrefUtils prefUtils) {
            if (mDoneFullFitAccessRequest || prefUtils.isRemoteClient())
                return;
            for (int i = 0; i < conditionsArrayList.size(); i++) {
                PolicyCondition pc = conditionsArrayList.get(i);
                if ("f".equals(pc.getType())) {
                    if (prefUtils.isRemoteClient()) {
                        setGoogleFitWarning(FITNESS_WARNING_TYPE.REMOTE_STATUS_UNKNOWN);
                    } else {
                        final boolean installed = Utils.checkGoogleFitInstalled(getContext());
                        if (installed == false) {
                            setGoogleFitWarning(FITNESS_WARNING_TYPE.MISSING_APP);
                        } else {
                            mDoneFullFitAccessRequest = true;

                            Utils.checkGoogleFitnessAccess(getMainLockActivity(), false, new Utils.IFitnessAccessListener() {
                                @Override
                                public void onAccessStatus(boolean hasPermissions, String errorMessage) {
                                    mFitErrorText = errorMessage;
                                    if (!hasPermissions) {
                                        setGoogleFitWarning(FITNESS_WARNING_TYPE.MISSING_ACCESS);
                                    } else {
                                        setGoogleFitWarning(FITNESS_WARNING_TYPE.NONE);
                                    }
                                }
                            });

                        }
                    }

                    return;
                }
            }
            setGoogleFitWarning(FITNESS_WARNING_TYPE.NONE);
        }

        /**
         * One view type for each entry of the condition type array, so a recycled row is only
         * reused for a condition of the same type.
         */
        @Override
        public int getViewTypeCount() {
            return conditionTypes.length;
        }

        /**
         * Maps the condition's type code to its caption and returns that caption's index in the
         * type array. A type with no matching caption throws IllegalStateException.
         */
        @Override
        public int getItemViewType(int position) {
            String typeCaption = AppPolicy.conditionTypeJson2Ui(conditionsArrayList.get(position).getType(), mContext);
            for (int i = 0; i < conditionTypes.length; i++) {
                if (conditionTypes[i].equals(typeCaption))
                    return i;
            }
            throw new IllegalStateException();
        }

        /**
         * Checks both banners again on every row bind, then hands off to the binder for the row's
         * type. A JSONException is logged and null is returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PolicyCondition pc = conditionsArrayList.get(position);
            try {
                updateGoogleFitWarning(prefUtils);
                updateLocationAccessWarning();
                return getViewForPolicyCondition(mContext, pc, convertView, parent, null, position);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("", e.getMessage(), e);
            }
            return null;

        }

        /**
         * Dispatches on the type code to the matching row binder. It is used both by the list and
         * by group rows, which pass their own delete handler and position -1 for nested
         * conditions. An unknown code returns null.
         */
        public View getViewForPolicyCondition(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, final View.OnClickListener onDeleteClick, int position) throws JSONException {
            final String conditionType = policyCondition.getType();
            View view = null;
            if ("t".equals(conditionType)) {
                view = createTimeConditionView(context, policyCondition, convertView, parent, onDeleteClick, position);
            } else if ("n".equals(conditionType)) {
                view = createNetworkConditionView(context, policyCondition, convertView, parent, onDeleteClick, position);
            } else if ("u".equals(conditionType)) {
                view = createUsageConditionView(context, policyCondition, convertView, parent, onDeleteClick, position);
            } else if ("f".equals(conditionType)) {
                view = createFitnessConditionView(context, policyCondition, convertView, parent, onDeleteClick, position);
            } else if ("b".equals(conditionType)) {
                view = createBatteryConditionView(context, policyCondition, convertView, parent, onDeleteClick, position);
            } else if ("l".equals(conditionType)) {
                view = createLocationConditionView(context, policyCondition, convertView, parent, onDeleteClick, position);
            } else if ("g".equals(conditionType)) {
                view = createGroupConditionView(context, policyCondition, convertView, parent, onDeleteClick, position);
            }
            return view;
        }

        public ArrayList<PolicyCondition> getConditions() {

            return conditionsArrayList;
        }

        /**
         * Appends and redraws. The size limit is enforced earlier, in
         * openConditionTypeSelectDialog.
         */
        public void addCondition(PolicyCondition policyCondition) {
            conditionsArrayList.add(policyCondition);
            notifyDataSetChanged();
        }


        /**
         * Binds a spinner to one string key of a condition. The stored value, or the given
         * default, is converted to a caption, located in the array resource and preselected. The
         * listener is attached before setSelection, and it writes only when the converted caption
         * differs from the stored value, so the selection made during binding does not trigger
         * another redraw.
         */
        private void setupSpinnerValue(final PolicyCondition policyCondition, Spinner spinner, final int arrayRedId, String confKey, String valueType, PolicyDataJson2Ui json2Ui, PolicyDataUi2Json ui2Json) {
            String locationConditionType = policyCondition.getStringValue(confKey, valueType);
            String locationCondition = mContext.getResources().getString(json2Ui.json2Ui(locationConditionType));
            final String[] locationValues = mContext.getResources().getStringArray(arrayRedId);
            int selectPos = Utils.arrayIndexOf(locationValues, locationCondition);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, arrayRedId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            final String defaultValue = valueType;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String cond = locationValues[position];
                    final String locationConditionType = ui2Json.ui2Json(cond, mContext);
                    if (!locationConditionType.equals(policyCondition.getStringValue(confKey, defaultValue))) {
                        policyCondition.setStringValue(confKey, locationConditionType);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinner.setSelection(selectPos);
        }

        /**
         * Binds a location row. It has a location type spinner, a default evaluation spinner, a
         * radius type spinner stored as its position under "lmt", and a point and radius kept
         * together under "lpv" as "lat/lon/radius".
         */
        private View createLocationConditionView(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, View.OnClickListener onDeleteClick, int position) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.policy_location_condition_list_item,
                        parent, false);
            }
            Spinner locationConditionType = (Spinner) view.findViewById(R.id.location_conditionType);

            setupSpinnerValue(policyCondition, locationConditionType, R.array.location_type_array, "lt", defaultLocationConditionTypeValue, new PolicyDataJson2Ui() {
                @Override
                public int json2Ui(String policyValue) {
                    return PolicyCondition.locationPolicyConditionJson2Ui(policyValue);
                }
            }, new PolicyDataUi2Json() {
                @Override
                public String ui2Json(String captionsValue, Context context) {
                    return PolicyCondition.locationPolicyConditionUi2Json(captionsValue, mContext);
                }
            });

            final TextView geofenceLocationRadiusValue = view.findViewById(R.id.geofenceLocationRadiusValue);
            // A stored "lmt" that is outside the array range or not a number falls back to the
            // first entry.
            String value = policyCondition.getStringValue("lmt", "0");
            final TypedArray typedArray = getResources().obtainTypedArray(R.array.location_radius_type_array);
            int typePos = 0;

            try {
                typePos = Integer.parseInt(value);
                if (typePos < 0 || typePos >= typedArray.length())
                    typePos = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Spinner locationRadiusTypeSpinner = view.findViewById(R.id.radiusValueType);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.location_radius_type_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationRadiusTypeSpinner.setAdapter(adapter);
            locationRadiusTypeSpinner.setSelection(typePos);
            locationRadiusTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String currVal = policyCondition.getStringValue("lmt", "0");
                    // The position itself is stored as text, so choosing the third entry stores
                    // "2".
                    final String cond = "" + position;
                    if (!cond.equals(currVal)) {
                        policyCondition.setStringValue("lmt", cond);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Location point is stored as "latitude/longitude/radius"
            String currLocationValue = policyCondition.getStringValue("lpv", defaultLocationVal);
            String[] locationData = currLocationValue.split("/");
            if (locationData.length != 3) {
                currLocationValue = defaultLocationVal;
                locationData = currLocationValue.split("/");
            }

            // The radius part is shown as stored; with the fallback value this is 200.
            geofenceLocationRadiusValue.setText(locationData[2]);
            geofenceLocationRadiusValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // "lpv" is read again at click time, so a point picked since the row was bound
                    // is kept when only the radius changes.
                    String currVal = policyCondition.getStringValue("lpv", defaultLocationVal);
                    String[] locationData = currVal.split("/");
                    if (locationData.length != 3) {
                        currVal = defaultLocationVal;
                        locationData = currVal.split("/");
                    }
                    final String locationValue = locationData[0] + "/" + locationData[1];
                    final String radValue = locationData[2];
                    int typePos = 0;
                    try {
                        // A radius that is not an integer opens the picker at 0.
                        typePos = Integer.parseInt(radValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The radius picker accepts whole numbers from 0 to 9000, with the decimal and
                    // sign keys hidden. The result replaces only the third part of "lpv".
                    NumberPickerBuilder config = new NumberPickerBuilder();
                    config.setDecimalVisibility(View.INVISIBLE)
                            .setMinNumber(BigDecimal.valueOf(0))
                            .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                            .setMaxNumber(BigDecimal.valueOf(9000))
                            .setFragmentManager(getFragmentManager())
                            .setPlusMinusVisibility(View.INVISIBLE).
                            addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                                @Override
                                public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative,
                                                              BigDecimal fullNumber) {

                                    final String newStr = number.toString();
                                    // With "48.1/11.5/200" stored and 500 picked, the value
                                    // becomes "48.1/11.5/500". The row text is set directly,
                                    // without notifyDataSetChanged.
                                    final String newLocationValue = locationValue + "/" + newStr;
                                    policyCondition.setStringValue("lpv", newLocationValue);
                                    geofenceLocationRadiusValue.setText(newStr);
                                }
                            }).setCurrentNumber(Integer.valueOf(typePos)).setLabelText(getString(R.string.policy_condition_radius_value_tit)).setOnDismissListener(new OnDialogDismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialogInterface) {
                        }
                    }).show();
                }
            });


            TextView locationValueTextView = view.findViewById(R.id.geofenceLocationValue);
            // While the fallback value is stored, the point label keeps its layout text.
            if (!currLocationValue.equals(defaultLocationVal))
                locationValueTextView.setText(locationData[0] + "/" + locationData[1]);

            locationValueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map opens only once the policy name is fixed. An unsaved policy is first
                    // saved after the user confirms; a dismissed dialog or a failed name check
                    // stops there.
                    if (policyNameTextView.isEnabled()) {
                        Dialogs.openGenericDialogDialog(context, R.string.application_name, R.string.save_policy_name_msg, android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getDismissResult() == null) {
                                    return;
                                }
                                if (!validateAndSave()) {
                                    return;
                                }
                                openLocationPicker(policyCondition);
                            }
                        });
                    } else {
                        openLocationPicker(policyCondition);
                    }
                }
            });

            Spinner defaultEvaluationType = (Spinner) view.findViewById(R.id.locationDefaultEvaluationType);
            setupSpinnerValue(policyCondition, defaultEvaluationType, R.array.location_default_eval, "lde", defaultLocationConditionValue, new PolicyDataJson2Ui() {
                @Override
                public int json2Ui(String policyValue) {
                    return PolicyCondition.locationDefPolicyConditionJson2Ui(policyValue);
                }
            }, new PolicyDataUi2Json() {
                @Override
                public String ui2Json(String captionsValue, Context context) {
                    return PolicyCondition.locationDefPolicyConditionUi2Json(captionsValue, mContext);
                }
            });


            setupDeleteButton((ImageButton) view.findViewById(R.id.app_policy_location_condition_delete_btn), textSize, onDeleteClick, position);

            return view;

        }

        /**
         * Remembers the condition, parses the current point from "lpv" when it has three parts,
         * and passes it to the map picker. An unparsable point is reported to Crashlytics and the
         * picker gets none.
         */
        private void openLocationPicker(PolicyCondition policyCondition) {

            this.mLastLocationRequestCondition = policyCondition;
            String currVal = policyCondition.getStringValue("lpv", null);
            LatLng currentLocation = null;
            if (currVal != null) {
                String[] locationData = currVal.split("/");
                if (locationData.length == 3) {
                    try {
                        currentLocation = new LatLng(Double.valueOf(locationData[0]), Double.valueOf(locationData[1]));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            MapPointSelectionDialogFragment.showEditDialog(getChildFragmentManager(), currentLocation, new MapPointSelectionDialogFragment.ResultCallback() {
                @Override
                public void onResult(final LatLng latlnt) {
                    onLocationPlaceCallback(latlnt);
                }
            });

        }


        /**
         * Returns a box 0.01 degrees in each direction around the point. For 48.10, 11.50 it spans
         * 48.09 to 48.11 and 11.49 to 11.51.
         */
        public LatLngBounds getLatLngBounds(LatLng center) {
            final double boundsDelta = 0.01;
            LatLngBounds.Builder builder = LatLngBounds.builder();
            LatLng ne = new LatLng(center.latitude + boundsDelta, center.longitude + boundsDelta);
            LatLng sw = new LatLng(center.latitude - boundsDelta, center.longitude - boundsDelta);
            builder.include(ne);
            builder.include(sw);
            return builder.build();
        }

        /**
         * Stores the picked point with at most four decimals, rounded toward positive infinity,
         * and keeps the existing radius, or 200 when "lpv" is malformed. For example, 48.123456
         * becomes 48.1235 and -11.56789 becomes -11.5678. A null point changes nothing.
         */
        private void onLocationPlaceCallback(final LatLng latlnt) {
            if (latlnt == null)
                return;

            // US symbols keep a dot as the decimal separator whatever the device locale, which the
            // "/" based parsing of "lpv" needs.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator('.');

            final DecimalFormat df = new DecimalFormat("#.####", otherSymbols);
            df.setRoundingMode(RoundingMode.CEILING);
            String latStr = df.format(latlnt.latitude);
            String lnStr = df.format(latlnt.longitude);

            final PolicyCondition policyCondition = mLastLocationRequestCondition;

            String namesStr = policyCondition.getStringValue("lpv", defaultLocationVal);
            String[] locationFullData = namesStr.split("/");

            String latData = latStr + "/" + lnStr + "/" + (locationFullData.length == 3 ? locationFullData[2] : "200");
            policyCondition.setStringValue("lpv", latData);
            notifyDataSetChanged();
        }

        /**
         * Binds a network row. The condition type spinner writes "nc", and the network spinner
         * lists saved SSIDs and writes "nv".
         */
        private View createNetworkConditionView(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, final View.OnClickListener onDeleteClick, int position) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.policy_network_condition_list_item,
                        parent, false);
            }
            Spinner conditionTypeSpinner = (Spinner) view.findViewById(R.id.policyConditionNetworkType);
            String defaultNetworkConditionType = policyCondition.getStringValue("nc", defaultNetworkConditionTypeValue);
            String networkCondition = mContext.getResources().getString(PolicyCondition.networkPolicyConditionJson2Ui(defaultNetworkConditionType));
            final String[] networkCOnditionsArray = mContext.getResources().getStringArray(R.array.policy_condition_network_types_array);
            int selectPos = Utils.arrayIndexOf(networkCOnditionsArray, networkCondition);
            conditionTypeSpinner.setAdapter(new SpinnerAdapter(mContext,
                    android.R.layout.simple_spinner_dropdown_item, networkCOnditionsArray));
            conditionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String cond = networkCOnditionsArray[position];
                    final String networkConditionType = PolicyCondition.networkPolicyConditionUi2Json(cond, mContext);
                    if (!networkConditionType.equals(policyCondition.getStringValue("nc", null))) {
                        policyCondition.setStringValue("nc", networkConditionType);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            conditionTypeSpinner.setSelection(selectPos);

            // A stored network that is not among the saved ones, or the "------" placeholder, is
            // put first and preselected so the stored value stays visible.
            String defWifiName = "------";
            defWifiName = policyCondition.getStringValue("nv", defWifiName);
            Spinner wifiListSpinner = (Spinner) view.findViewById(R.id.policyConditionNetwork);
            int posToSelectWifilist = -1;
            int itemIndex = 0;
            List<WifiConfiguration> mScanResults = wifiList;
            final ArrayList<String> tmpData = new ArrayList<String>();
            // Names are compared and stored exactly as WifiConfiguration reports them.
            for (WifiConfiguration scanResult : mScanResults) {
                tmpData.add(scanResult.SSID);
                if (scanResult.SSID.equals(defWifiName))
                    posToSelectWifilist = itemIndex;
                itemIndex++;
            }
            if (posToSelectWifilist == -1) {
                posToSelectWifilist = 0;
                tmpData.add(0, defWifiName);
            }
            wifiListSpinner.setAdapter(new SpinnerAdapter(mContext,
                    android.R.layout.simple_spinner_dropdown_item, tmpData.toArray(new String[0])));
            wifiListSpinner.setSelection(posToSelectWifilist);
            wifiListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String cond = tmpData.get(position);
                    if (!cond.equals(policyCondition.getStringValue("nv", "------"))) {
                        policyCondition.setStringValue("nv", cond);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            setupDeleteButton((ImageButton) view.findViewById(R.id.app_policy_network_condition_delete_btn), textSize, onDeleteClick, position);

            return view;
        }

        /**
         * Binds a time row. The start and end pickers write "ts" and "te" as "HH:mm", and the week
         * field opens the recurrence picker. Without a recurrence, the day list shows dashes and
         * its label stays visible.
         */
        private View createTimeConditionView(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, final View.OnClickListener onDeleteClick, int position) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.policy_time_condition_list_item,
                        parent, false);
            }

            EventRecurrence timeRecurrence = policyCondition.getEventRecurrence();
            final TextView timeStartTextView = view.findViewById(R.id.policyTimeStartTextView);
            timeStartTextView.setText(policyCondition.getStringValue("ts", "--:--"));
            final TextView timeStartLabelTextView = view.findViewById(R.id.policyTimeStartLabel);

            View.OnClickListener timeSelClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimePickerDialogFragment(policyCondition, "ts", getString(R.string.select_start_time));
                }
            };
            timeStartTextView.setOnClickListener(timeSelClick);
            timeStartLabelTextView.setOnClickListener(timeSelClick);
            final TextView timeEndTextView = view.findViewById(R.id.policyTimeEndTextView);
            timeEndTextView.setText(policyCondition.getStringValue("te", "--:--"));
            final TextView timeEndLabelTextView = view.findViewById(R.id.policyTimeEndLabel);
            timeSelClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimePickerDialogFragment(policyCondition, "te", getString(R.string.select_end_time));
                }
            };
            timeEndTextView.setOnClickListener(timeSelClick);
            timeEndLabelTextView.setOnClickListener(timeSelClick);
            final TextView weekLblTextView = view.findViewById(R.id.policyTimeWeekTextView);
            final TextView weekValueTextView = view.findViewById(R.id.policyTimeWeekValueTextView);
            if (timeRecurrence != null) {
                weekValueTextView.setText(EventRecurrenceFormatter.getRepeatString(mContext, mContext.getResources(), timeRecurrence, true));
                weekLblTextView.setVisibility(View.GONE);
            } else {
                weekValueTextView.setText("-,-,-,-,-,-,-");
                weekLblTextView.setVisibility(View.VISIBLE);
            }

            timeSelClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecurrencePickerDialogFragment(policyCondition, policyCondition.getEventRecurrence());
                }
            };
            weekLblTextView.setOnClickListener(timeSelClick);
            weekValueTextView.setOnClickListener(timeSelClick);
            setupDeleteButton((ImageButton) view.findViewById(R.id.app_policy_time_condition_delete_btn), textSize, onDeleteClick, position);
            return view;
        }

        /**
         * Caps the icon at the same size as the warning icons and wires deletion. A supplied
         * handler, as used by nested rows, takes over completely and must redraw on its own.
         * Otherwise the row at the captured position is removed from the top-level list, with any
         * failure reported to Crashlytics.
         */
        private void setupDeleteButton(ImageButton button, float textSize, final View.OnClickListener onDeleteClick, final int position) {
            button.setAdjustViewBounds(true);
            int iconSize = (int) (textSize * 1.4);
            button.setMaxWidth(iconSize);
            button.setMaxHeight(iconSize);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (onDeleteClick != null) {
                            onDeleteClick.onClick(view);
                            return;
                        }
                        // Removing by the position captured at bind time works because the list is
                        // redrawn after every change, which the notifyDataSetChanged below does.
                        conditionsArrayList.remove(position);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    notifyDataSetChanged();
                }
            });

        }

        /**
         * Binds a usage row. It covers the daily limit in minutes under "uh" (default 1440), the
         * bonus policies it links to under "bv", an optional time window under "ts", "te" and
         * "tep", and the days as a recurrence rule.
         */
        private View createUsageConditionView(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, View.OnClickListener onDeleteClick, int position) {
            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(R.layout.policy_usage_condition_list_item_v2,
                        parent, false);
            }
            TextView listContent = (TextView) view.findViewById(R.id.policyConditionUsageHours);
            final TextView bonusValTextView = view.findViewById(R.id.policyBonusTimeVal);
            final TextView bonusLblTextView = view.findViewById(R.id.policyBonusTimeLabel);

            TextView addInfo = (TextView) view.findViewById(R.id.policyAddInfoTxt);
            addInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.openGenericDialogDialog(getContext(), R.string.policy_condition_type_usage, R.string.about_usage_condition, android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                }
            });

            if (isBonusPolicy) {
                bonusValTextView.setEnabled(false);
                bonusValTextView.setText(R.string.bonus_not_applicable_lbl);
            }

            String usage = policyCondition.getStringValue("uh", "1440");
            long usageVal;
            try {
                usageVal = Long.parseLong(usage);
            } catch (Exception e) {
                usageVal = 1440;
                e.printStackTrace();
            }
            // 1440 shows as 24 hours and 0 minutes, and 95 as 1 and 35.
            long hours = TimeUnit.MINUTES.toHours(usageVal);
            long minutes = usageVal - TimeUnit.HOURS.toMinutes(hours);
            listContent.setText(hours + context.getString(R.string.hours_label) + " " + minutes + context.getString(R.string.minutes_label));
            listContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHMSPickerDialogFragment(policyCondition, "uh", getString(R.string.select_daily_usage_limit));
                }
            });
            setupDeleteButton((ImageButton) view.findViewById(R.id.app_policy_usage_condition_delete_btn), textSize, onDeleteClick, position);
            String[] selectedBonuses;
            if (!isBonusPolicy) {
                // Linked bonuses are a comma-separated list of storage names. "_qbonus" is shown
                // with the quick bonus caption.
                String bonusesCaption = policyCondition.getStringValue("bv", "");
                if (bonusesCaption.trim().length() == 0) {
                    selectedBonuses = new String[0];
                    bonusValTextView.setText(getString(R.string.bonus_none_lbl));
                } else {
                    selectedBonuses = bonusesCaption.split(",");
                    bonusesCaption = bonusesCaption.replace("_qbonus", getString(R.string.command_quick_bonus));
                    bonusValTextView.setText(bonusesCaption);
                }
                bonusValTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBonusSelectionDialog(selectedBonuses, policyCondition);
                    }
                });
            }


            Spinner usage_timeRangeSpinner = view.findViewById(R.id.usage_conditionType);
            if (usage_timeRangeSpinner != null) {
                // Spinner positions: 0 means no window; 1 means the whole day with "tep" set to
                // "01:00"; 2 means a custom start and end. Each selection rewrites those keys and
                // rebinds the time fields.
                updateTimeRangeConditions(view, policyCondition, usage_timeRangeSpinner);
                final View viewFinal = view;
                usage_timeRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        policyCondition.getContent().remove("tep");
                        // Position 0 removes the window. When there was none it returns early, so
                        // the selection made during binding does not rebind the fields again.
                        if (position == 0) {
                            if (!policyCondition.getContent().has("ts")) {
                                System.err.println();
                                return;
                            }
                            policyCondition.getContent().remove("ts");
                            policyCondition.getContent().remove("te");
                        }
                        if (position == 1) {
                            policyCondition.setStringValue("tep", "01:00");
                            policyCondition.setStringValue("ts", "00:00");
                            policyCondition.setStringValue("te", "23:59");
                        }
                        // Position 2 keeps an existing window and only rebinds. Otherwise it
                        // starts with 00:00 to 23:59.
                        if (position == 2) {
                            if (policyCondition.getContent().has("ts")) {
                                System.err.println();
                                updateTimeRangeConditions(viewFinal, policyCondition, usage_timeRangeSpinner);
                                return;
                            }
                            policyCondition.setStringValue("ts", "00:00");
                            policyCondition.setStringValue("te", "23:59");
                        }
                        updateTimeRangeConditions(viewFinal, policyCondition, usage_timeRangeSpinner);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            final TextView weekValueTextView = view.findViewById(R.id.policyTimeWeekValueTextView);
            EventRecurrence timeRecurrence = policyCondition.getEventRecurrence();
            // A usage condition without a recurrence gets the every-day rule written into it while
            // being bound, so rendering alone changes the condition. buildAppPolicy removes that
            // rule again when building.
            if (timeRecurrence == null) {
                timeRecurrence = new EventRecurrence();
                timeRecurrence.parse("FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA");
                policyCondition.setRecurrenceRule("FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA");
            }

            weekValueTextView.setText(EventRecurrenceFormatter.getRepeatString(mContext, mContext.getResources(), timeRecurrence, true));
            weekValueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecurrencePickerDialogFragment(policyCondition, policyCondition.getEventRecurrence());
                }
            });
            return view;
        }

        /**
         * Sets the spinner from the keys and shows or hides the start and end fields: no "ts"
         * selects 0, "ts" with "tep" selects 1, and "ts" alone selects 2. The spinner listener
         * writes those same key combinations, so both sides must stay in step.
         */
        private void updateTimeRangeConditions(View view, final PolicyCondition policyCondition, Spinner usage_timeRangeSpinner) {
            final TextView timeStartTextView = view.findViewById(R.id.usagePolicyTimeStartTextView);
            timeStartTextView.setText(policyCondition.getStringValue("ts", "--:--"));
            timeStartTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimePickerDialogFragment(policyCondition, "ts", getString(R.string.select_start_time));
                }
            });
            final TextView timeEndTextView = view.findViewById(R.id.usagePolicyTimeEndTextView);
            timeEndTextView.setText(policyCondition.getStringValue("te", "--:--"));
            final TextView timeEndLabelTextView = view.findViewById(R.id.usagePolicyTimeEndLabel);
            final View.OnClickListener timeSelClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimePickerDialogFragment(policyCondition, "te", getString(R.string.select_end_time));
                }
            };
            timeEndTextView.setOnClickListener(timeSelClick);
            timeEndLabelTextView.setOnClickListener(timeSelClick);
            if (!policyCondition.getContent().has("ts")) {
                usage_timeRangeSpinner.setSelection(0);
                timeStartTextView.setVisibility(View.GONE);
                timeEndTextView.setVisibility(View.GONE);
                timeEndLabelTextView.setVisibility(View.GONE);
            } else if (policyCondition.getContent().has("tep")) {
                usage_timeRangeSpinner.setSelection(1);
                timeStartTextView.setVisibility(View.GONE);
                timeEndTextView.setVisibility(View.GONE);
                timeEndLabelTextView.setVisibility(View.GONE);
            } else {
                usage_timeRangeSpinner.setSelection(2);
                timeStartTextView.setVisibility(View.VISIBLE);
                timeEndTextView.setVisibility(View.VISIBLE);
                timeEndLabelTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Lists only policies whose "t" is "b". It shows display names, stores storage names, and
         * ticks those in the current selection. The two arrays from getAppPolicyNames are paired
         * by index, so they must list policies in the same order.
         */
        private void openBonusSelectionDialog(final String[] selectedBonuses, final PolicyCondition policyCondition) {
            final PrefUtils alprefs = ((MyApplication) getActivity().getApplication()).getPrefUtils();
            final String[] policyDirs = alprefs.getAppPolicyNames(false);
            final String[] policyNames = alprefs.getAppPolicyNames(true);
            final ArrayList<String> policyValues = new ArrayList<String>();
            final ArrayList<String> policyCaptions = new ArrayList<String>();

            for (int i = 0; i < policyDirs.length; i++) {
                String name = policyDirs[i];
                AppPolicy alp = alprefs.getAppPolicy(name);
                String type = alp.get("t", null);
                if (type != null && "b".equals(type)) {
                    policyCaptions.add(policyNames[i]);
                    policyValues.add(policyDirs[i]);
                }
            }

            final int selSize = policyCaptions.size();
            final boolean[] selRows = new boolean[selSize];

            // Selected names that are no longer stored are not ticked and are dropped when the
            // user confirms.
            for (String s : selectedBonuses) {
                final int pos = policyValues.indexOf(s);
                if (pos!=-1)
                    selRows[pos] = true;
            }

            final String[] policiesArr = policyCaptions.toArray(new String[policyCaptions.size()]);

            Dialogs.showPolicySelectionDialog(R.string.available_policies_title, mViewGroup, policiesArr, Arrays.copyOf(selRows, selSize), getMainLockActivity(), new Dialogs.MultipleItemSelectionDialogListener() {
                @Override
                public void itemsSelected(ArrayList<Integer> items) {
                    final StringBuffer formatBuff = new StringBuffer();
                    // Chosen positions are joined with commas. With values A, B and C and picks at
                    // 0 and 2, "bv" becomes "A,C".
                    for (Integer pos : items) {
                        if (formatBuff.length() > 0)
                            formatBuff.append(',');
                        formatBuff.append(policyValues.get(pos));
                    }

                    policyCondition.setStringValue("bv", formatBuff.toString());
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Binds a battery row. The level is stored under "btv" (default 100), shown with a percent
         * sign and edited with a number picker capped at 100. The label updates from the callback
         * only when the value changed.
         */
        private View createBatteryConditionView(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, final View.OnClickListener onDeleteClick, int position) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.battery_condition_list_item, parent, false);
            }
            final TextView numericTextView = view.findViewById(R.id.batteryNumericValue);
            final TextView labelTextView = view.findViewById(R.id.batteryLabel);
            numericTextView.setText(policyCondition.getStringValue("btv", "100") + "%");

            View.OnClickListener numericSelClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String oldValue = policyCondition.getStringValue("btv", "100");
                    int val = 0;
                    try {
                        val = Integer.parseInt(oldValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onNumberPickerDialogFragment(policyCondition, val, 100, "btv", getString(R.string.policy_condition_type_battery), new Runnable() {
                        @Override
                        public void run() {
                            final String newVal = policyCondition.getStringValue("btv", "100");
                            if (!newVal.equals(oldValue))
                                numericTextView.setText(newVal + "%");
                        }
                    });
                }
            };

            numericTextView.setOnClickListener(numericSelClick);
            labelTextView.setOnClickListener(numericSelClick);
            setupDeleteButton((ImageButton) view.findViewById(R.id.app_battery_condition_delete_btn), textSize, onDeleteClick, position);
            return view;
        }


        /**
         * Binds a group row. It has its own apply-when spinner writing the condition's "wta", and
         * its nested conditions are rebuilt inline on each bind with a divider after each one.
         * Nested rows are always built fresh and delete through deleteNestedCondition by index.
         * The add button opens the type dialog without the group entry.
         */
        private View createGroupConditionView(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, final View.OnClickListener onDeleteClick, int position) throws JSONException {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.group_condition_list_item,
                        parent, false);
            }

            Spinner groupPolicyWhenToApplySpinner = view.findViewById(R.id.group_policyWhenToApplySpinner);

            final int selectedWhenApply = AppPolicy.policyApplyWhenJson2Ui(policyCondition.getStringValue("wta", "a"));
            int selectedPosition = Utils.arrayIndexOf(TYPE_LIST_WHEN_TO_APPLY_ARRAY, selectedWhenApply);

            final String[] spinnerWhenToApplyCaptions = new String[TYPE_LIST_WHEN_TO_APPLY_ARRAY.length];
            for (int i = 0; i < TYPE_LIST_WHEN_TO_APPLY_ARRAY.length; i++) {
                spinnerWhenToApplyCaptions[i] = context.getString(TYPE_LIST_WHEN_TO_APPLY_ARRAY[i]);
            }
            final ArrayAdapter<String> applyWhenAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerWhenToApplyCaptions);
            groupPolicyWhenToApplySpinner.setAdapter(applyWhenAdapter);
            groupPolicyWhenToApplySpinner.setSelection(selectedPosition);
            groupPolicyWhenToApplySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String value = AppPolicy.policyApplyWhenUi2Json(spinnerWhenToApplyCaptions[position], context);
                    if (!value.equals(policyCondition.getStringValue("wta", null))) {

                        policyCondition.setStringValue("wta", value);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final LinearLayout container = view.findViewById(R.id.policy_ui_group_conditions);
            // Cleared first because a recycled row still holds the previous nested views.
            container.removeAllViews();
            PolicyCondition[] nestedPolicyConditions = policyCondition.getNestedPolicyConditions();
            if (nestedPolicyConditions != null) {
                for (int i = 0; i < nestedPolicyConditions.length; i++) {
                    final int nestedConditionIndex = i;
                    container.addView(getViewForPolicyCondition(context, nestedPolicyConditions[i], null, parent, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                policyCondition.deleteNestedCondition(nestedConditionIndex);
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }, -1));
                    // The divider height is the screen density truncated to an int, times 1 dp, so
                    // it is 2 px both at density 2.0 and at 2.625.
                    final int borderDp = 1;
                    float scale = context.getResources().getDisplayMetrics().density;
                    final int boderVal = ((int) scale * borderDp);
                    final View border = new View(context);
                    border.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            boderVal));
                    border.setBackgroundColor(ContextCompat.getColor(context, R.color.blueGray50));

                    container.addView(border);
                }
            }

            Button groupButton = view.findViewById(R.id.group_add_condition_btn);
            groupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConditionTypeSelectDialog(new PolicyTypeSelectionListener() {
                        @Override
                        public void onPolicyTypeSelected(int typeId) {
                            try {
                                policyCondition.addNestedCondition(newConditionForType(typeId));
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, false);
                }
            });
            TextView addInfo = (TextView) view.findViewById(R.id.policyAddInfoTxt);
            addInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.openGenericDialogDialog(getContext(), R.string.policy_condition_type_group, R.string.about_group_condition, android.R.drawable.ic_dialog_info, new Dialogs.AbstarctDialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                }
            });


            setupDeleteButton((ImageButton) view.findViewById(R.id.group_condition_delete_btn), textSize, onDeleteClick, position);

            return view;
        }


        /**
         * Binds a fitness row. The activity type is stored as its position in the fitness type
         * array under "ft", and the target under "fv". Changing the type resets "fv" to "0", so a
         * value entered for one type is not read as another.
         */
        private View createFitnessConditionView(final Context context, final PolicyCondition policyCondition, View convertView, ViewGroup parent, final View.OnClickListener onDeleteClick, int position) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.policy_fitness_condition_list_item, parent, false);
            }

            final TextView listNumericContent = (TextView) view.findViewById(R.id.fitnessNumericValue);
            final TextView listTimeContent = (TextView) view.findViewById(R.id.fitnessTimeValue);
            final String value = policyCondition.getStringValue("ft", "0");
            final TypedArray typedArray = getResources().obtainTypedArray(R.array.policy_fitness_condition_type_array);
            int typePos = 0;

            try {
                typePos = Integer.parseInt(value);
                if (typePos < 0 || typePos >= typedArray.length())
                    typePos = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateFitnessActivityType(listNumericContent, listTimeContent, policyCondition, typedArray, typePos);

            Spinner conditionTypeSpinner = (Spinner) view.findViewById(R.id.policyConditionActivityType);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.policy_fitness_condition_type_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            conditionTypeSpinner.setAdapter(adapter);
            conditionTypeSpinner.setSelection(typePos);
            conditionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String currVal = policyCondition.getStringValue("ft", "0");
                    // The position is compared as text, so rebinding to the same entry changes
                    // nothing.
                    final String cond = "" + position;
                    if (!cond.equals(currVal)) {
                        policyCondition.setStringValue("ft", cond);
                        policyCondition.setStringValue("fv", "0");
                        updateFitnessActivityType(listNumericContent, listTimeContent, policyCondition, typedArray, position);

                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            setupDeleteButton((ImageButton) view.findViewById(R.id.app_policy_fitness_condition_delete_btn), textSize, onDeleteClick, position);

            return view;
        }

        /**
         * The minutes type shows the value as hours and minutes and edits it with a time picker.
         * Every other type shows a plain number edited with a picker capped at 100000. An "fv" of
         * 125 under the minutes type shows 2 and 5.
         */
        private void updateFitnessActivityType(final TextView listNumericContent, final TextView listTimeContent, final PolicyCondition policyCondition, TypedArray typedArray, int position) {
            final String fitnessValueStr = policyCondition.getStringValue("fv", "0");
            final int prId = typedArray.getResourceId(position, 0);
            if (R.string.policy_fitness_condition_type_min != prId) {
                if (!listNumericContent.getText().toString().equals(fitnessValueStr)) {
                    listNumericContent.setText(fitnessValueStr);
                }
                listNumericContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String oldValue = listNumericContent.getText().toString();

                        int val = 0;
                        try {
                            val = Integer.parseInt(oldValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onNumberPickerDialogFragment(listNumericContent, policyCondition, val, "fv", getContext().getString(prId));
                    }
                });
                listTimeContent.setVisibility(View.GONE);
                listNumericContent.setVisibility(View.VISIBLE);
            } else {
                listTimeContent.setOnClickListener(null);
                long fitnessVal = 0;
                try {
                    fitnessVal = Long.parseLong(fitnessValueStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long hours = TimeUnit.MINUTES.toHours(fitnessVal);
                long minutes = fitnessVal - TimeUnit.HOURS.toMinutes(hours);
                final Context context = getContext();
                listTimeContent.setText(hours + context.getString(R.string.hours_label) + " " + minutes + context.getString(R.string.minutes_label));
                listTimeContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHMSPickerDialogFragment(policyCondition, "fv", getString(R.string.select_minimum_activity_time_msg));
                    }
                });
                listTimeContent.setVisibility(View.VISIBLE);
                listNumericContent.setVisibility(View.GONE);
            }
        }

        /**
         * Opens a 24-hour picker starting at 00:00 and stores the choice as zero-padded "HH:mm",
         * so 7:05 becomes "07:05".
         */
        private void onTimePickerDialogFragment(final PolicyCondition policyCondition, final String key, String decision) {
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    policyCondition.setStringValue(key, String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
                    notifyDataSetChanged();
                }
            }, 0, 0, true);
            timePickerDialog.setTitle(decision);
            timePickerDialog.show();
        }

        /**
         * Uses the time picker to choose a duration. The hour and minute are stored as total
         * minutes, so the largest value that can be picked is 23:59, which is 1439.
         */
        private void onHMSPickerDialogFragment(final PolicyCondition policyCondition, final String key, String decision) {
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    long minutes = TimeUnit.HOURS.toMinutes(hourOfDay) + minute;
                    policyCondition.setStringValue(key, "" + minutes);
                    notifyDataSetChanged();
                }
            }, 0, 0, true);
            timePickerDialog.setTitle(decision);
            timePickerDialog.show();
        }

        /**
         * Number picker from 0 to maxVal. The chosen whole number is written as text under the
         * key, and the callback then refreshes the row.
         */
        private void onNumberPickerDialogFragment(final PolicyCondition policyCondition, int val, int maxVal, final String key, String decision, final Runnable callback) {
            NumberPickerBuilder config = new NumberPickerBuilder();
            config.setDecimalVisibility(View.INVISIBLE)
                    .setMinNumber(BigDecimal.valueOf(0))
                    .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                    .setMaxNumber(BigDecimal.valueOf(maxVal))
                    .setFragmentManager(getFragmentManager())
                    .setPlusMinusVisibility(View.INVISIBLE).
                    addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                        @Override
                        public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative,
                                                      BigDecimal fullNumber) {

                            final String newStr = number.toString();
                            policyCondition.setStringValue(key, newStr);

                            if (callback != null) {
                                callback.run();
                            }

                        }
                    }).setCurrentNumber(Integer.valueOf(val)).setLabelText(decision).setOnDismissListener(new OnDialogDismissListener() {
                @Override
                public void onDialogDismiss(DialogInterface dialogInterface) {
                }
            }).show();
        }

        /**
         * Variant with a fixed maximum of 100000. It writes the number straight into the given
         * text view instead of redrawing the list.
         */
        private void onNumberPickerDialogFragment(final TextView textView, final PolicyCondition policyCondition, int val, final String key, String decision) {
            NumberPickerBuilder config = new NumberPickerBuilder();
            config.setDecimalVisibility(View.INVISIBLE)
                    .setMinNumber(BigDecimal.valueOf(0))
                    .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                    .setMaxNumber(BigDecimal.valueOf(100000))
                    .setFragmentManager(getFragmentManager())
                    .setPlusMinusVisibility(View.INVISIBLE).
                    addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                        @Override
                        public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative,
                                                      BigDecimal fullNumber) {

                            final String newStr = number.toString();
                            policyCondition.setStringValue(key, newStr);
                            if (textView != null)
                                textView.setText(newStr);

                        }
                    }).setCurrentNumber(Integer.valueOf(val)).setLabelText(decision).setOnDismissListener(new OnDialogDismissListener() {
                @Override
                public void onDialogDismiss(DialogInterface dialogInterface) {
                }
            }).show();
        }

        /**
         * Opens the recurrence picker with the current time, the time zone and the condition's
         * existing rule. A null rule from the picker leaves the condition unchanged; any other
         * rule is stored and the list redrawn.
         */
        private void onRecurrencePickerDialogFragment(final PolicyCondition policyCondition, final EventRecurrence eventRecurrence) {
            final RecurrencePickerDialogFragment.OnRecurrenceSetListener recurrenceSetListener = new RecurrencePickerDialogFragment.OnRecurrenceSetListener() {

                @Override
                public void onRecurrenceSet(final String rrule) {
                    EventRecurrence tmpRecurrence = eventRecurrence;
                    if (rrule == null)
                        return;
                    if (tmpRecurrence == null)
                        tmpRecurrence = new EventRecurrence();
                    tmpRecurrence.parse(rrule);
                    policyCondition.setRecurrenceRule(rrule);
                    notifyDataSetChanged();
                }
            };


            final FragmentManager fm = mContext.getSupportFragmentManager();
            Bundle args = new Bundle();

            Time t = new Time();
            t.setToNow();
            args.putLong("bundle_event_start_time", t.toMillis(false));
            args.putString("bundle_event_time_zone", t.timezone);

            if (eventRecurrence != null) {
                args.putString("bundle_event_rrule", eventRecurrence.toString());
            }
            args.putBoolean("bundle_hide_switch_button", true);
            args.putInt("bundle_single_repeat_frq", 5);
            args.putInt("bundle_repeat_interval", 1);
            args.putInt("bundle_ends", 0);

            // A picker still showing under the same tag is dismissed first, so only one instance
            // exists.
            RecurrencePickerDialogFragment recurrencePickerDialog = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
            if (recurrencePickerDialog != null) {
                recurrencePickerDialog.dismiss();
            }
            recurrencePickerDialog = new RecurrencePickerDialogFragment();
            recurrencePickerDialog.setArguments(args);
            recurrencePickerDialog.setOnRecurrenceSetListener(recurrenceSetListener);
            recurrencePickerDialog.show(fm, FRAG_TAG_RECUR_PICKER);
        }

        private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    }


    /**
     * Receives the string resource id of the chosen condition type.
     */
    private interface PolicyTypeSelectionListener {
        void onPolicyTypeSelected(int typeId);
    }


    /**
     * Type choices offered for lock policies. buildAppPolicy matches each id to produce the stored
     * type code.
     */
    private int[] TYPE_LIST_ARRAY_LOCK = new int[]{
            R.string.policy_type_conditional_lock,

            R.string.policy_type_conditional_unlock,
            R.string.policy_type_unconditional

    };
    /**
     * Bonus and notification policies each offer exactly one type, so their type row is hidden.
     */
    private int[] TYPE_LIST_ARRAY_BONUS = new int[]{
            R.string.policy_type_bonus_time

    };

    private int[] TYPE_LIST_ARRAY_NOTIFICATION = new int[]{
            R.string.policy_type_notification

    };
    /**
     * Bonus type captions in spinner order. policyTypeSelectionChanged compares the selected
     * caption with the fixed one.
     */
    private int[] BONUS_TYPE_LIST_ARRAY = new int[]{
            R.string.policy_bonus_type_fixed, R.string.policy_bonus_type_dynamic

    };
    /**
     * Notification destinations in spinner order. Position 0, push, is the only one that does not
     * show the email limit note.
     */
    public static final int[] NOTIF_DESTINATION_LIST_ARRAY = new int[]{
            R.string.policy_notif_type_push, R.string.policy_notif_type_email, R.string.policy_notif_type_email_push

    };
    /**
     * Active type list, replaced in createOrUpdateView. buildAppPolicy indexes it by spinner
     * position, so it must be the same array the spinner was filled from.
     */
    private int[] TYPE_LIST_ARRAY = new int[0];

    /**
     * Apply-when captions. Both the policy spinner and the group rows index into this array and
     * convert the chosen caption with policyApplyWhenUi2Json.
     */
    private int[] TYPE_LIST_WHEN_TO_APPLY_ARRAY = new int[]{
            R.string.policy_condition_apply_when_all
            , R.string.policy_condition_apply_when_any

    };
}
