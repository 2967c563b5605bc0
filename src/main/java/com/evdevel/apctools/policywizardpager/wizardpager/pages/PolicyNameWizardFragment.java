/*
 * Collects a new policy name and checks it on every edit against a length limit, the allowed
 * characters and the names already returned by PrefUtils. Any problem is shown as the text field's
 * error. A valid name is stored in the activity cache map under the key given to the constructor,
 * and it is removed again once the text turns invalid. The page is complete only when the field is
 * non-empty and carries no error.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PolicyNameWizardFragment extends GenericPolicyWizardFragment {



    /**
     * The caller chooses this cache key, so each use of the page can store its name under its own
     * key.
     */
    private String mPolicyNameCacheKey;

    /**
     * Holds the existing policy names, refreshed in updateViews0. It starts empty, so a duplicate
     * check made before then finds nothing.
     */
    private List<String> policies = new ArrayList<>();
    public PolicyNameWizardFragment(String key, String policyNameCacheKey, int messageResourceId) {
        super(key);
        mPolicyNameCacheKey=policyNameCacheKey;
        this.messageResourceId = messageResourceId;
    }

    public PolicyNameWizardFragment() {
    }
    /**
     * The string resource shown above the name field; only the keyed constructor sets it.
     */
    private int messageResourceId;
    private View mRootView;
    private TextView policyNameTextView;
    


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.policy_wizard_name);
        updateViews();
        return mRootView;
    }

    private void updateCompleteStatus() {

        // Returns while the field has not yet been looked up, because updateViews0 is what assigns
        // it.
        if (policyNameTextView == null) {
            return;
        }




        // An empty field passes validation but still leaves the page incomplete here, because the
        // length must be above zero.
        mPage.setComplete(policyNameTextView.getText().length() > 0 && policyNameTextView.getError() == null);



    }


    @Override
    protected void updateViews() {

        if (mRootView == null) {
            return;
        }

        if (mPage == null) {
            return;
        }

        try {
            updateViews0();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }




    private void updateViews0() throws Exception {


        @NonNull final PrefUtils mPrefUtils = getWizardMainActivity().getPrefUtils();

        // Arrays.asList gives a fixed-size view, which is enough because the list is only
        // searched.
        policies = Arrays.asList(mPrefUtils.getAppPolicyNames(true));

        TextView wizardPolicyNameInfoTV = mRootView.findViewById(R.id.wizardPolicyNameInfoTV);
        wizardPolicyNameInfoTV.setText(messageResourceId);
        policyNameTextView = (TextView) mRootView.findViewById(R.id.pwizard_policyNameEditText);

        policyNameTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Validation must run before updateCompleteStatus, since that method reads the error
            // validation sets or clears.
            @Override
            public void afterTextChanged(Editable s) {
                validatePolicyName();
                updateCompleteStatus();
            }
        });

        // Sets the starting status before any typing. Validation has not run yet, so the result
        // depends only on the field's current text and error.
        updateCompleteStatus();

    }

    /**
     * Keeps the cache in step with the field: a name stays under mPolicyNameCacheKey only while it
     * validates. An empty field validates, so an empty string gets stored.
     */
    private boolean validatePolicyName() {
        final boolean res = validatePolicyName0();
        @NonNull HashMap mlp = getWizardMainActivity().getCacheMap();
        if (!res) {
            mlp.remove(mPolicyNameCacheKey);
        } else {
            mlp.put(mPolicyNameCacheKey, policyNameTextView.getText().toString());
        }

        return res;

    }

    private boolean validatePolicyName0() {
        final CharSequence name = policyNameTextView.getText();

        // A disabled field is accepted as it is, with no checks and no change to its error.
        if (!policyNameTextView.isEnabled()) {
            return true;
        }

        // More than 20 characters is rejected; a 21-character name, for example, sets the
        // restrictions error.
        if (name.length() < 0 || name.length() > 20) {
            policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions));
            return false;
        }

        // Only letters, digits and whitespace, as Character judges them, pass. For example, "Home
        // 2" passes while "Home-2" fails at the hyphen.
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);

            if (!Character.isLetterOrDigit(ch) && !Character.isWhitespace(ch)) {
                policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions));
                return false;
            }
        }

        // The duplicate check is exact and case-sensitive because indexOf uses String.equals.
        if (this.policies.indexOf(name.toString()) != -1) {
            policyNameTextView.setError(getContext().getText(R.string.policy_name_restrictions_duplicate));
            return false;
        }

        // Clearing the error is what allows updateCompleteStatus to mark the page complete.
        policyNameTextView.setError(null);
        return true;

    }


}
