package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen 4 of MainLockActivity: the current client's policies, the system ones first. A tap opens
 * a policy in its editor; the policies of the user can be deleted; the button adds one.
 */
public class PolicyListTabFragment extends AbstractMainLockActivityFragment {

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_policy_list, parent, false);
        mListView = (ListView) v.findViewById(R.id.policyListView);
        v.findViewById(R.id.addPolicyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                openNewPolicyDialog(getActivity(), (ViewGroup) v, getMainLockActivity().getPrefUtils());
            }
        });
        getActivity().setTitle(R.string.available_policies_title);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPolicies();
    }

    private static boolean isSystemPolicy(String name) {
        return name.length() == 0 || name.startsWith("_");
    }

    private void loadPolicies() {
        final String[] names = getMainLockActivity().getPrefUtils().getAppPolicyNames(false);
        final List<String> displayNames = new ArrayList<>(Arrays.asList(getMainLockActivity().getPrefUtils().getAppPolicyNames(true)));
        mListView.setAdapter(new ListWithDeleteButtonAdapter2(displayNames, getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                String displayName = ((TextView) row).getText().toString();
                openPolicy(names[displayNames.indexOf(displayName)], displayName);
            }
        }, new ListWithDeleteButtonAdapter2.DeleteButtonListener() {
            @Override
            public void onClick(String displayName, int position) {
                deletePolicy(names[position]);
            }
        }, true) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.findViewById(R.id.delete_btn).setVisibility(isSystemPolicy(names[position]) ? View.GONE : View.VISIBLE);
                return row;
            }
        });
    }

    /**
     * The browser policy opens in the web policy screen, a policy the wizard made in its
     * specialized screen, the others in the editor, which knows the system policies by their
     * display names.
     */
    private void openPolicy(String name, String displayName) {
        AppPolicy policy = getMainLockActivity().getPrefUtils().getAppPolicy(name);
        Bundle args = new Bundle();
        args.putString(PolicyUiEditFragment.ARGUMENT_KEY_POLICY_NAME, name);
        if ("_browser".equals(name)) {
            getMainLockActivity().navigateToFragment(10, args);
        } else if (policy != null && policy.getInt(AppPolicy.KEY_WIZARD_UX, 0) != 0) {
            getMainLockActivity().navigateToFragment(14, args);
        } else {
            args.putString(PolicyUiEditFragment.ARGUMENT_KEY_POLICY_NAME, displayName);
            getMainLockActivity().navigateToFragment(13, args);
        }
    }

    private void deletePolicy(final String name) {
        Dialogs.showGenericDeleteDialog(getContext(), name, new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getDismissResult() == null || getMainLockActivity() == null) {
                    return;
                }
                PrefUtils prefUtils = getMainLockActivity().getPrefUtils();
                prefUtils.removeAppPolicy(name);
                prefUtils.apply();
                AppLockService.notifyApplicationPolicyChanged(getContext());
                loadPolicies();
            }
        });
    }

    /**
     * Asks for the new policy's type: a lock is made through the policy wizard, a bonus or a
     * notification in the editor (screen 13, argument "t" the type).
     */
    public static void openNewPolicyDialog(final Activity activity, ViewGroup viewGroup, PrefUtils prefUtils) {
        Dialogs.showPolicyTypeDialog(activity, viewGroup, prefUtils, new Dialogs.AbstarctDialogDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String type = getDismissResult();
                if (type == null) {
                    return;
                }
                if (type.length() == 0) {
                    activity.startActivity(new Intent(activity, PolicyWizardMainActivity.class));
                } else {
                    Bundle args = new Bundle();
                    args.putString("t", type);
                    ((MainLockActivity) activity).navigateToFragment(13, args);
                }
            }
        });
    }
}
