/*
 * Drives the enterprise-creation step of the wizard. The button first cancels any pending create
 * task, then runs a signup task whose callback refreshes the views. Each refresh reloads the
 * enterprise name, token, signup URL name and project key from preferences. When a token and
 * project key exist but no enterprise name yet, it starts a create task, and only one such task
 * runs at a time. Once a name is stored, the page is checked and marked complete.
 */
package com.example.android.wizardpager.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.example.android.wizardpager.IGenericFragmentListener;
import com.example.android.wizardpager.WizardCreateEnterpriseAsyncTask;
import com.example.android.wizardpager.WizardSignupEnterpriseAsyncTask;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;

public class EmmSetupWizardFragment extends GenericWizardFragment implements IGenericFragmentListener {
    private View mRootView;
    private Button createEnterpriseButton;
    private String mEnterpriseToken;
    private String mEnterpriseName;
    private String mSignupUrlName;
    private CheckedTextView checkedTextView;

    public EmmSetupWizardFragment(String key) {
        super(key);
    }

    public EmmSetupWizardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.wizard_fragment_page_emm);

        createEnterpriseButton = (Button) mRootView.findViewById(R.id.enterpriseSignupButton);
        createEnterpriseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(false) does not interrupt a background step that is already running.
                // Clearing the field lets a later refresh start a fresh create task after signup
                // writes new data.
                synchronized (createEnterpriseSyncObject) {
                    if (wizardCreateEnterpriseAsyncTask != null) {
                        wizardCreateEnterpriseAsyncTask.cancel(false);
                        wizardCreateEnterpriseAsyncTask = null;
                    }
                }
                new WizardSignupEnterpriseAsyncTask(getWizardMainActivity(), new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                }).execute();
            }
        });


        checkedTextView=(CheckedTextView)mRootView.findViewById(R.id.afwEnterpriseCheckedTextView);

        updateViews();

        return mRootView;
    }

    /**
     * Being static, one lock is shared by every instance of this fragment class, while the task
     * field it guards belongs to each instance.
     */
    private static Object createEnterpriseSyncObject = new Object();

    private WizardCreateEnterpriseAsyncTask wizardCreateEnterpriseAsyncTask;

    @Override
    protected void updateViews() {
        if (mRootView == null)
            return;

        updateEnterpriseActivationData();
        updateCompletionStatusViews();

    }

    /**
     * Only ever sets the checked and complete states to true; a missing enterprise name leaves the
     * current state untouched.
     */
    private void updateCompletionStatusViews() {

        if(this.mEnterpriseName!=null) {

            checkedTextView.setChecked(true);
            mPage.setComplete(true);

            if (!Utils.isDebugBuild()) {
                // on production builds the enterprise can no longer be created again
                createEnterpriseButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onFragmentSelected() {
        // Selection reloads the stored values, and may start the create task, but does not touch
        // the check mark or the button.
        updateEnterpriseActivationData();
    }


    private void updateEnterpriseActivationData(){
        if (getWizardMainActivity() == null) return;

        PrefUtils prefUtils = getWizardMainActivity().getPrefUtils();

        this.mEnterpriseName = prefUtils.getString(R.string.pref_local_key_enterprise_enterpriseName, null);
        this.mEnterpriseToken = prefUtils.getString(R.string.pref_local_key_enterprise_token, null);
        this.mSignupUrlName = prefUtils.getString(R.string.pref_local_key_enterprise_signupUrlName, null);
        String projectKey = prefUtils.getString(R.string.pref_local_key_enterprise_projectKey, null);

        // For example, a stored token, no enterprise name and a stored project key start creation.
        // Once the name is stored, this branch is skipped for good.
        if(this.mEnterpriseToken !=null && this.mEnterpriseName ==null && projectKey!=null){

            synchronized (createEnterpriseSyncObject) {
                // Returning while a task is pending keeps repeated refreshes and selections from
                // starting duplicate create tasks.
                if(wizardCreateEnterpriseAsyncTask!=null)
                    return;

                wizardCreateEnterpriseAsyncTask = new WizardCreateEnterpriseAsyncTask(getWizardMainActivity(), this.mSignupUrlName, this.mEnterpriseToken, new Runnable() {
                    @Override
                    public void run() {
                        // updateViews runs while the field still holds the task, so the refresh
                        // inside this callback cannot start another one. The field is cleared only
                        // afterwards, outside the lock.
                        updateViews();
                        wizardCreateEnterpriseAsyncTask = null;
                    }
                });

                wizardCreateEnterpriseAsyncTask.execute();
            }
        }
    }



    @Override
    public void onFragmentGone() {

    }



}
