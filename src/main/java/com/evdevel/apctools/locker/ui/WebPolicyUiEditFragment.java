/*
 * Edits the single browser web-filter policy, which is stored in preferences under the key
 * "_browser" as an AppPolicy. Arguments set policyName, newPolicy and editable. createOrUpdateView
 * then binds the layout, loads the policy once, and rebuilds itself whenever the main switch
 * toggles the "kpe" key. If the "krs" sync status is present but not "updated", only the
 * reload/warning section is shown; otherwise the type spinner and a checkbox list of filter
 * categories are built. The Save menu item validates the name, writes the checked categories to
 * "kwc", registers or removes "_browser" with the domain collector according to "kpe", persists
 * the policy and notifies AppLockService. Save and Cancel both navigate to fragment 4.
 */
package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Field state survives view rebuilds, so appPolicy and the adapter's checked categories carry over
 * between calls to createOrUpdateView.
 */
public class WebPolicyUiEditFragment extends AbstractMainLockActivityFragment implements
        MenuItem.OnMenuItemClickListener {

    public static final String ARGUMENT_KEY_POLICY_NAME = "name";
    private String policyName;

    /**
     * Adapter responsible for converting Category Name strings to views
     */
    private FilterConditionsAdapter policyConditionsAdapter;

    private Menu mMenu;
    private PrefUtils prefUtils;
    private View aViewRoot;
    AppPolicy appPolicy;
    private TextView policyTypeInfo;
    private TextView policyConditionInfo;
    private TextView policyUiWarningInfo;
    private View conditionListContainer;
    /**
     * This is set from the arguments and setEditable, then ANDed with isSystemPolicy during each
     * rebuild, and cleared by the Save and Cancel menu items.
     */
    private boolean editable;
    private RelativeLayout policyUiWarningContainer;
    /**
     * This is true when the stored policy carries a "krs" status other than "updated". While it
     * holds, the editor shows only the reload section.
     */
    private boolean anIncompletePolicyLoad;
    private TextView policyNameTextView;
    private float textSize;
    /**
     * These are the existing policy names. validatePolicyName rejects a name already in this list.
     */
    private List<String> policies = new ArrayList<>();
    private ImageView policyUiWarningImg;
    private boolean isSystemPolicy;
    private Spinner policyTypeSpinner;
    private boolean newPolicy;
    private TextWatcher policyNameWatcher;

    /**
     * This is the single type entry offered when the node type is "wb".
     */
    private int[] TYPE_LIST_ARRAY_WEB = new int[] {
            R.string.policy_smart_browser
    };

    /**
     * This starts empty and is replaced by TYPE_LIST_ARRAY_WEB for "wb" nodes. Any other node type
     * leaves the spinner with no entries.
     */
    private int[] TYPE_LIST_ARRAY = new int[] {
    };

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public interface PolicyDataJson2Ui {
        /**
         * Converts JSON value to UI spinner choice
         * @param val JSON representation of value
         * @return UI row
         */
        int json2Ui(String val);
    }

    public interface PolicyDataUi2Json {
        /**
         * Converts UI spinner choice to JSON value
         * @param val UI row
         * @param context valid context
         * @return JSON representation of the value
         */
        String ui2Json(String val, Context context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Parses the fragment arguments before super.onCreate. A non-null bundle without "name"
        // clears policyName and marks the policy as new.
        processArguments(getArguments());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        // Arguments are also parsed when they are set, so the fields are ready even before
        // onCreate runs.
        processArguments(args);
        super.setArguments(args);
    }

    /**
     * Null arguments leave the current fields untouched. newPolicy is only ever set to true here,
     * never back to false.
     */
    private void processArguments(final Bundle args) {
        if (args == null) {
            return;
        }

        policyName = null;
        // toString() lets any non-null value under "name" serve as the policy name.
        if (args.get(ARGUMENT_KEY_POLICY_NAME) != null) {
            policyName = args.get(ARGUMENT_KEY_POLICY_NAME).toString();
        }

        if (policyName == null) {
            editable = true;
            newPolicy = true;
        } else {
            editable = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        aViewRoot = inflater.inflate(R.layout.web_policy_ui_editor, container, false);
        return createOrUpdateView();
    }

    /**
     * This can run many times: the main switch calls it again after each toggle. It returns null
     * when the fragment is not attached to a MainLockActivity.
     */
    public View createOrUpdateView() {
        final MainLockActivity anActivity = getMainLockActivity();
        if (anActivity == null) {
            return null;
        }

        final Context context = getContext();
        prefUtils = anActivity.getPrefUtils();

        policyTypeInfo = (TextView) aViewRoot.findViewById(R.id.policyUiConditionInfo);
        policyConditionInfo = (TextView) aViewRoot.findViewById(R.id.policyConditionInfo);
        policyUiWarningInfo = (TextView) aViewRoot.findViewById(R.id.policyUiWarningInfo);
        policyUiWarningImg = (ImageView) aViewRoot.findViewById(R.id.policyInfoImage);
        policyUiWarningContainer = (RelativeLayout) aViewRoot.findViewById(R.id.policyUiWarningContainer);
        conditionListContainer = aViewRoot.findViewById(R.id.policyUiConditionContainer);

        textSize = policyUiWarningInfo.getTextSize();
        // The warning icon is capped at 1.4 times the warning text size; for example, 40px text
        // gives a 56px limit.
        int iconSize = (int) (textSize * 1.4);
        policyUiWarningImg.setAdjustViewBounds(true);
        policyUiWarningImg.setMaxWidth(iconSize);
        policyUiWarningImg.setMaxHeight(iconSize);

        policies = Arrays.asList(prefUtils.getAppPolicyNames(true));

        // The type defaults to "cl" and is replaced by the policy's own "t" value when a name was
        // given.
        String policyType = "cl";

        if (policyName != null) {
            isSystemPolicy = policyName.equals(getContext().getString(R.string.policy_name_master_lock));
        }

        // Loaded only once, so a rebuild keeps edits made to this object. A new policy starts
        // from a fresh object.
        if (appPolicy==null) {
            if (policyName == null) {
                appPolicy = new AppPolicy("cl");
                appPolicy.put("wta", "a");
            } else {
                // An existing policy is always read from the "_browser" key, whatever policyName
                // holds.
                appPolicy = prefUtils.getAppPolicy("_browser");
            }
        }

        Bundle bundle = getArguments();
        String nodeType;
        if (newPolicy) {
            // A new policy takes its node type from the "t" argument, and a loaded one from its
            // stored "t"; both default to "wb".
            nodeType = bundle.getString("t", "wb");
        } else {
            nodeType = appPolicy.get("t", "wb");
        }


        // Only the presence of "kpe" matters. Turning the switch on stores an empty string as a
        // marker, and turning it off removes the key.
        boolean enableWithConditions = appPolicy.get("kpe",null) !=null;
        Switch mainSwitch = (Switch) aViewRoot.findViewById(R.id.mainPolicySwitch);
        mainSwitch.setChecked(enableWithConditions);
        if (enableWithConditions) {
            conditionListContainer.setVisibility(View.VISIBLE);
        } else {
            conditionListContainer.setVisibility(View.GONE);
        }
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The change is applied to appPolicy and the whole view is rebuilt, so the
                // condition list's visibility follows the new state.
                getMainLockActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            appPolicy.put("kpe", "");
                        } else {
                            appPolicy.removeKey("kpe");
                        }
                        createOrUpdateView();
                    }
                });

            }
        });

        editable = editable && isSystemPolicy;

        policyNameTextView = (TextView) aViewRoot.findViewById(R.id.policyNameEditText);

        if (policyName != null) {
            // Loaded policy not editable if not newly created
            policyNameTextView.setEnabled(false);
            policyNameTextView.setText(policyName);
            policyType = appPolicy.get("t", null);
        }

        // if is sync policy, we need to enable the reload option
        anIncompletePolicyLoad = appPolicy.hasKey("krs") && !"updated".equals(appPolicy.get("krs", null));
        updateForIncompleteStatus();

        if(anIncompletePolicyLoad) {
            // Returning here skips the name watcher, the spinner, the category list and
            // setHasOptionsMenu, so an incomplete policy gets no Save/Cancel menu from this pass.
            return aViewRoot;
        }

        if (isSystemPolicy) {
            policyNameTextView.setEnabled(false);
        } else {
            // The previous watcher is removed first, so repeated rebuilds do not stack validators
            // on the same field.
            if (policyNameWatcher != null) {
                policyNameTextView.removeTextChangedListener(policyNameWatcher);
            }
            policyNameWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validatePolicyName();
                }
            };
            policyNameTextView.addTextChangedListener(policyNameWatcher);
        }

        policyTypeSpinner = (Spinner) aViewRoot.findViewById(R.id.policy_type_spinner);

        if ("wb".equals(nodeType)) {
            TYPE_LIST_ARRAY = TYPE_LIST_ARRAY_WEB;
            getActivity().setTitle(R.string.fragment_title_policy_web);
        }

        final String[] typeNames = new String[TYPE_LIST_ARRAY.length];
        // The spinner row is found by comparing string resource ids. If no entry matches uiType,
        // the first row stays selected.
        final int uiType = AppPolicy.policyTypeJson2Ui(policyType, context);
        int selection = 0;
        for (int i = 0; i < TYPE_LIST_ARRAY.length; i++) {
            typeNames[i] = context.getString(TYPE_LIST_ARRAY[i]);
            if (TYPE_LIST_ARRAY[i] == uiType) {
                selection = i;
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, typeNames);
        policyTypeSpinner.setAdapter(adapter);
        if (selection != -1) {
            policyTypeSpinner.setSelection(selection);
        }

        // build list of selected categories
        final ListView conditionsList = (ListView)aViewRoot.findViewById(R.id.policyUiCategoriesList);
        // The label is passed as the package-name argument. Being non-null, it makes the adapter
        // load the policy's checks for non-system policies. A rebuild keeps the current checks.
        final FilterConditionsAdapter previousAdapter = policyConditionsAdapter;
        policyConditionsAdapter = new FilterConditionsAdapter(anActivity, anActivity.getPrefUtils(), conditionsList, context.getString(R.string.policy_smart_browser));
        if (previousAdapter != null) {
            policyConditionsAdapter.selectedConditions = previousAdapter.selectedConditions;
        }
        conditionsList.setAdapter(policyConditionsAdapter);

        TextView warningTxt = (TextView)aViewRoot.findViewById(R.id.policyUiWarningInfo);
        // The warning text is formatted with the list of supported browsers from Utils.
        warningTxt.setText(getString(R.string.smart_web_policy_category_info, Utils.getSupportedBrowsersString(getContext(), prefUtils)));

        setHasOptionsMenu(true);
        return aViewRoot;
    }

    /**
     * Shows either the reload section or the complete editor, never both, based on
     * anIncompletePolicyLoad.
     */
    private void updateForIncompleteStatus() {
        final LinearLayout reloadPolicy = (LinearLayout)aViewRoot.findViewById(R.id.policyReloadRemoteContainer);
        reloadPolicy.setVisibility(anIncompletePolicyLoad?View.VISIBLE:View.GONE);
        TextView lbl = (TextView)aViewRoot.findViewById(R.id.policyNotLoadedWarningInfo);

        if (anIncompletePolicyLoad) {
            Button reloadPolicyBtn = (Button) aViewRoot.findViewById(R.id.policyReloadRemoteButton);
            // Only remote clients get a reload button. It requests the policies again, using a
            // fresh PrefUtils for "default" alongside the current one.
            if (prefUtils.isRemoteClient()) {
                lbl.setText(R.string.policy_content_not_available_lbl);
                reloadPolicyBtn.setVisibility(View.VISIBLE);
                reloadPolicyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.requestRemotePolicies(getContext(), getMyApplication(), new PrefUtils(getContext(), "default"), prefUtils);
                    }
                });
            } else {
                reloadPolicyBtn.setVisibility(View.GONE);
                lbl.setText(R.string.policy_read_err_msg);
            }
        }

        LinearLayout completeContainer = (LinearLayout) aViewRoot.findViewById(R.id.mainCompletePolicyUIContainer);
        completeContainer.setVisibility(anIncompletePolicyLoad?View.GONE:View.VISIBLE);
    }

    /**
     * Checks the name field, setting an error on the field and returning false on failure. A
     * disabled field always passes. Otherwise the name needs 2 to 10 characters, all letters or
     * digits, and must not be an existing policy name. For example, "home1" passes, "a" is too
     * short, and "my-pol" fails on '-'.
     */
    private boolean validatePolicyName() {
        final CharSequence policyName = policyNameTextView.getText();
        if (!policyNameTextView.isEnabled()) {
            return true; // OK cannot change name
        }
        if ((policyName.length() < 2) || (policyName.length() > 10)) {
            policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions));
            return false;
        }
        for (int i = 0; i < policyName.length(); i++) {
            if (!Character.isLetterOrDigit(policyName.charAt(i))) {
                policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions));
                return false;
            }
        }
        // The duplicate check is an exact, case-sensitive match against the list last loaded into
        // policies.
        if (policies.indexOf(policyName.toString()) != -1) {
            policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions_duplicate));
            return false;
        }
        policyNameTextView.setError(null);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.policy_menu_edit, menu);
        mMenu = menu;
        // Menu visibility is set before the click listeners are attached. Both items route to
        // onMenuItemClick.
        updateMenuLayout();
        mMenu.findItem(R.id.policy_menu_id_save).setOnMenuItemClickListener(this);
        mMenu.findItem(R.id.policy_menu_id_cancel).setOnMenuItemClickListener(this);
    }

    private void updateMenuLayout() {
        // Save is hidden for the master-lock policy, which save() would ignore anyway.
        mMenu.findItem(R.id.policy_menu_id_save).setVisible(!isSystemPolicy);
        mMenu.findItem(R.id.policy_menu_id_cancel).setVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.hideProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Writes the editor state back to preferences. It does nothing for the system policy, and it
     * refuses a new policy when "_browser" already holds one, showing a toast instead. The checked
     * categories become "kwc" before the policy is stored.
     */
    public void save() {
        if (isSystemPolicy) {
            // Nothing to do, system policy cannot be changed
            return;
        }

        if (newPolicy) {
            AppPolicy bPol = prefUtils.getAppPolicy("_browser");
            if (bPol!=null) {
                Toast.makeText(getContext(), R.string.name_already_exist_msg, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Context context = getContext();
        // The context is checked only after the duplicate check, which already called getContext()
        // for its toast.
        if (context==null) return;

        // The selected keys are joined with ';' in HashMap order, so the stored order can differ
        // between saves.
        String conditions = policyConditionsAdapter.getSelectedConditions();
        appPolicy.put("kwc", conditions);
        prefUtils.saveAppPolicy("_browser", appPolicy.toString());

        if (policyNameTextView.isEnabled()) {
            final String policyName = policyNameTextView.getText().toString();
            // name could be changed only one time.
            newPolicy=false;
            policyNameTextView.setEnabled(false);

        }

        // The domain collector entry for "_browser" follows the switch: it is added while "kpe"
        // exists and removed otherwise.
        if (appPolicy.hasKey("kpe")) {
            prefUtils.getmDomainCollector().addPolicyForPackage("_browser", "");
        } else {
            prefUtils.getmDomainCollector().removePolicyForPackage("_browser", "");
        }

        prefUtils.getmDomainCollector().addAppToGroup(null, "");

        prefUtils.saveAppPolicy("_browser", appPolicy.toString());

        // The lock service is notified last, after the final write of the policy.
        AppLockService.notifyApplicationPolicyChanged(context);
    }


    private final MyApplication getMyApplication() {
        return (MyApplication) getActivity().getApplication();
    }

    /**
     * Validate and save the current policy editor elements.
     * Would check the policy name for errors and duplications.
     * @return true if successfully saved
     */
    private boolean validateAndSave(){
        // Names are reloaded just before validation, so policies saved since the view was built
        // also count as duplicates.
        policies = Arrays.asList(prefUtils.getAppPolicyNames(true));
        // The system policy skips name validation and goes straight to save(), which then returns
        // without writing.
        if (!isSystemPolicy && !validatePolicyName()) {
            return false;
        } else {
            save();
            return true;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every branch returns false. A failed validation leaves the editor open, with the error
        // shown on the name field.
        switch (item.getItemId()) {
            case R.id.policy_menu_id_save:
                editable = false;
                if (validateAndSave()) {
                    getMainLockActivity().navigateToFragment(4);
                    return false;
                } else {
                    return false;
                }
            case R.id.policy_menu_id_cancel:
                editable = false;
                getMainLockActivity().navigateToFragment(4);
                return false;
        }
        return false;
    }

    /**
     * Adapter for a list showing category names
     */
    private class FilterConditionsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        private MainLockActivity mContext;
        /**
         * This is used as a set of checked category keys. createOrUpdateView hands it on to the
         * adapter built by the next rebuild.
         */
        public HashMap<String, String> selectedConditions = new HashMap<>();
        public ArrayList<String> conditionsArrayList = new ArrayList<>();
        // dependencies
        private PrefUtils prefUtils;

        private final String webFilterCategories[];

        private LayoutInflater mInflater;

        public FilterConditionsAdapter(final MainLockActivity context, PrefUtils utils, final ListView listView, final String anAppPackageName) {
            mContext = context;
            prefUtils = utils;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            webFilterCategories = mContext.getResources().getStringArray(R.array.url_web_filter_categories_array);

            for (String webFilterCategory : webFilterCategories) {
                        conditionsArrayList.add(webFilterCategory);
            }

            // init checks
            if (anAppPackageName!=null && !isSystemPolicy)
            	for (String packageName: appPolicy.get("kwc","").split(";")) {
                     selectedConditions.put(packageName, packageName);
            }
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 0;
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
            // The row id is the key's String hash code.
            return conditionsArrayList.get(position).hashCode();
        }


        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final String condition = conditionsArrayList.get(position);
            View retVal;
            try {
                // A JSON error is logged and the row view becomes null.
                retVal = getViewForPolicyCondition(mContext, condition, convertView, parent, position);
            } catch (JSONException e) {
                e.printStackTrace();
                retVal = null;
                Log.d("", e.getMessage(), e);
            }

            return retVal;
        }

        public ArrayList<String> getConditions() {
            return conditionsArrayList;
        }

        /**
         * Creates view for a filter category in the category list
         *
         * @param context           valid context
         * @param condition        filter category key
         * @param convertView       convertView for inflation
         * @param parent            parent
         * @param position          position of item
         * @return inflated view for a given filter category
         */
        public View getViewForPolicyCondition(final Context context, final String condition, View convertView, final ViewGroup parent, final int position) throws JSONException {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.policy_web_filter_category_chkbox, parent, false);
            }

            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.filterCategorycheckBox);

            String label;
            try {
                String myPkg = context.getPackageName();
                Resources resources = getResources();
                // The category key is used as a string resource name. A missing resource gives id
                // 0, getString then throws, and the row is labelled "Unavailable".
                int id = resources.getIdentifier(condition, "string", myPkg);
                label = resources.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
                label = "Unavailable";
            }

            // The listener is detached before setChecked, so binding a recycled row does not fire
            // onCheckedChanged and change another key's selection.
            checkbox.setOnCheckedChangeListener(null);
            // onCheckedChanged reads the category key from here.
            checkbox.setContentDescription(condition);
            checkbox.setText(label);
            checkbox.setChecked(selectedConditions.containsKey(condition));
            checkbox.setOnCheckedChangeListener(this);

            TextView customUrlBtn = (TextView) view.findViewById(R.id.browserFilterCustomWordsBtn);

            // Only the custom-keywords category shows the button that edits the "kwrd" list.
            if (getString(R.string.url_custom_keywords_key).equals(condition)) {
                customUrlBtn.setVisibility(View.VISIBLE);
                customUrlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String kwrd = appPolicy.get("kwrd", "");
                        Dialogs.showBrowserKeywordsDialog(context, parent, kwrd, new Dialogs.AbstarctDialogDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                String results = getDismissResult();
                                // A null result leaves "kwrd" unchanged. The new keywords live
                                // only in appPolicy until the next save.
                                if (results != null) {
                                    appPolicy.put("kwrd", getDismissResult());
                                }
                            }
                        });
                    }
                });
            } else {
                customUrlBtn.setVisibility(View.GONE);
                // Recycled rows drop the button's handler, so a reused view cannot open the
                // keyword dialog for another category.
                customUrlBtn.setOnClickListener(null);
            }

         return view;
        }

        /**
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final CharSequence description = buttonView.getContentDescription();
            // Views without a content description are ignored, since there is no key to record.
            if (description == null) {
                return;
            }
            String condition = description.toString();
            if (isChecked) {
                if (!selectedConditions.containsKey(condition)) {
                    this.selectedConditions.put(condition, condition);
                }
            } else {
                this.selectedConditions.remove(description.toString());
            }
        }

        /**
         * Get selected conditions
         * Semicolon separated strings
         *
         * @return selected conditions joined by ';'
         */
        public String getSelectedConditions() {
            // An empty selection yields an empty string, and each separator is added only once the
            // buffer already holds text.
            StringBuffer sb = new StringBuffer();
            for (String packageName : selectedConditions.keySet()) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(packageName);
            }
            return sb.toString();
        }
    }
}
