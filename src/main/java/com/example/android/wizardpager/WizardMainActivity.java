package com.example.android.wizardpager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.EmmApiUtils;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.example.android.wizardpager.pages.ClientNameWizardFragment;
import com.example.android.wizardpager.pages.DeviceControlModeBranchPage;
import com.example.android.wizardpager.pages.DeviceSetupWizardFragment;
import com.example.android.wizardpager.pages.EmmSetupWizardFragment;
import com.example.android.wizardpager.pages.GenericWizardPage;
import com.example.android.wizardpager.pages.IntroPermissionsWizardFragment;
import com.example.android.wizardpager.pages.LastPageWarningSimpleWizardFragment;
import com.example.android.wizardpager.pages.LauncherWizardFragment;
import com.example.android.wizardpager.pages.MandatoryPermissionsWizardFragment;
import com.example.android.wizardpager.pages.MultiuserWarningWizardFragment;
import com.example.android.wizardpager.pages.OperatingModeBranchPage;
import com.example.android.wizardpager.pages.WizardTCAccFragment;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.androidmanagement.v1.AndroidManagement;
import com.google.api.services.androidmanagement.v1.AndroidManagementScopes;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The setup wizard: operating mode, permissions, launcher, client registration and the EMM
 * (Android Enterprise) setup, page by page.
 */
public class WizardMainActivity extends AppCompatActivity implements PageFragmentCallbacks, ModelCallbacks {

    private static final String EXTRA_PREF_FILE = "pref";
    private static final int REQUEST_AUTHORIZATION = 1;

    PrefUtils mPrefUtils;
    HttpTransport transport;
    JsonFactory jsonFactory;

    private AbstractWizardModel mWizardModel;
    private List<Page> mCurrentPageSequence;
    /**
     * The first required page that is not complete (the pages after it are not shown yet), or the
     * number of pages.
     */
    private int mCutOffPage;
    private ViewPager mPager;
    private WizardPagerAdapter mPagerAdapter;
    private Button mNextButton;
    private Button mPrevButton;
    private String mAccountName;

    /**
     * Opens the wizard of launchType (Constants.WIZARD_TYPE_*) on the preferences of prefUtils. The
     * type is remembered, so that the home-app chooser and the enterprise sign-up bring the same
     * wizard back; an open wizard comes back on its page.
     */
    public static void start(Context context, MyApplication app, PrefUtils prefUtils, int launchType) {
        app.setLastWizardLaunchType(launchType);
        app.getLocalPrefUtils().put(R.string.pref_local_key_wizard_in_progress_type, launchType);
        app.getLocalPrefUtils().apply();
        context.startActivity(new Intent(context, WizardMainActivity.class)
                .putExtra(EXTRA_PREF_FILE, prefUtils.getPrefFileName())
                .putExtra(Constants.WIZARD_TYPE_KEY, launchType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages exist before the fragments that the framework restores ask for them.
        mPrefUtils = new PrefUtils(this, getIntent().getStringExtra(EXTRA_PREF_FILE));
        transport = new NetHttpTransport();
        jsonFactory = EmmApiUtils.getJsonFactory();
        final int launchType = getIntent().getIntExtra(Constants.WIZARD_TYPE_KEY, Constants.WIZARD_TYPE_FULL);
        mWizardModel = new AbstractWizardModel(this, mPrefUtils) {
            @Override
            protected PageList onNewRootPageList() {
                return createPages(this, launchType);
            }
        };
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_main);

        mPager = findViewById(R.id.pager);
        mNextButton = findViewById(R.id.next_button);
        mPrevButton = findViewById(R.id.prev_button);
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBottomBar();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPager.getCurrentItem() == mCurrentPageSequence.size() - 1) {
                    // the last page is left as any other, then the wizard is done
                    mPagerAdapter.setPrimaryFragment(null);
                    finish();
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });
        mWizardModel.registerListener(this);
        onPageTreeChanged();
    }

    /**
     * The pages of launchType. The choice pages branch by the index of the chosen row: the
     * operating modes are listed as 0 mixed, 1 client, 2 remote (a parent's device, which sets up
     * the enterprise of its clients); the device control modes as 0 simple, 1 total (an enterprise
     * device).
     */
    private PageList createPages(ModelCallbacks model, int launchType) {
        if (launchType == Constants.WIZARD_TYPE_AFW) {
            return new PageList(pages(model, R.string.wizard_page_google_account, R.string.wizard_page_enterprise,
                    R.string.wizard_page_device_enrolment, R.string.wizard_page_last));
        }
        DeviceControlModeBranchPage deviceControlMode =
                new DeviceControlModeBranchPage(model, getString(R.string.device_control_mode_title));
        deviceControlMode.addBranch("0", pages(model, R.string.wizard_page_permissions_intro,
                R.string.wizard_page_permissions, R.string.wizard_page_launcher, R.string.wizard_page_client_name,
                R.string.wizard_page_multiuser, R.string.wizard_page_last));
        deviceControlMode.addBranch("1", pages(model, R.string.wizard_page_permissions_intro,
                R.string.wizard_page_permissions, R.string.wizard_page_client_name, R.string.wizard_page_google_account,
                R.string.wizard_page_enterprise, R.string.wizard_page_device_enrolment, R.string.wizard_page_last));
        OperatingModeBranchPage operatingMode =
                new OperatingModeBranchPage(model, getString(R.string.operating_mode_settings_title));
        operatingMode.addBranch("0", deviceControlMode).addBranch("1", deviceControlMode);
        operatingMode.addBranch("2", pages(model, R.string.wizard_page_permissions, R.string.wizard_page_client_name,
                R.string.wizard_page_google_account, R.string.wizard_page_enterprise,
                R.string.wizard_page_device_enrolment, R.string.wizard_page_last));
        return new PageList(operatingMode);
    }

    /**
     * New pages, named by their titles. A required page must be complete before the next one.
     */
    private Page[] pages(ModelCallbacks model, int... titles) {
        Page[] pages = new Page[titles.length];
        for (int i = 0; i < titles.length; i++) {
            String title = getString(titles[i]);
            switch (titles[i]) {
                case R.string.wizard_page_permissions_intro:
                    pages[i] = new GenericWizardPage(model, title, IntroPermissionsWizardFragment::new);
                    break;
                case R.string.wizard_page_permissions:
                    pages[i] = new GenericWizardPage(model, title, MandatoryPermissionsWizardFragment::new).setRequired(true);
                    break;
                case R.string.wizard_page_launcher:
                    pages[i] = new GenericWizardPage(model, title, LauncherWizardFragment::new);
                    break;
                case R.string.wizard_page_client_name:
                    pages[i] = new GenericWizardPage(model, title, ClientNameWizardFragment::new).setRequired(true);
                    break;
                case R.string.wizard_page_google_account:
                    pages[i] = new GenericWizardPage(model, title, WizardTCAccFragment::new);
                    break;
                case R.string.wizard_page_enterprise:
                    pages[i] = new GenericWizardPage(model, title, EmmSetupWizardFragment::new).setRequired(true);
                    break;
                case R.string.wizard_page_device_enrolment:
                    pages[i] = new GenericWizardPage(model, title, DeviceSetupWizardFragment::new);
                    break;
                case R.string.wizard_page_multiuser:
                    pages[i] = new GenericWizardPage(model, title, MultiuserWarningWizardFragment::new);
                    break;
                default:
                    pages[i] = new GenericWizardPage(model, title, LastPageWarningSimpleWizardFragment::new);
            }
        }
        return pages;
    }

    @Override
    public Context getContext() {
        return this;
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public PrefUtils getPrefUtils() {
        return mPrefUtils;
    }

    /**
     * The Google account's credential for the Android Management API: the account picked when the
     * tasks asked for one, else the first Google account of the device (the wizard's account page
     * adds it).
     */
    public GoogleAccountCredential getGoogleAccountCredential() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton(AndroidManagementScopes.ANDROIDMANAGEMENT));
        Account[] accounts = credential.getAllAccounts();
        credential.setSelectedAccountName(mAccountName != null ? mAccountName
                : accounts.length > 0 ? accounts[0].name : null);
        return credential;
    }

    /**
     * The Android Management API of the wizard's tasks. Without a Google account, the task asks
     * for one as for an authorization (request 1).
     */
    AndroidManagement getAndroidManagement() throws IOException {
        GoogleAccountCredential credential = getGoogleAccountCredential();
        if (credential.getSelectedAccountName() == null) {
            throw new UserRecoverableAuthIOException(new UserRecoverableAuthException(
                    getString(R.string.google_account_lbl), credential.newChooseAccountIntent()));
        }
        return new AndroidManagement.Builder(transport, jsonFactory, credential)
                .setApplicationName(getString(R.string.application_name)).build();
    }

    /**
     * Called off the UI thread.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability.getInstance().getErrorDialog(WizardMainActivity.this, connectionStatusCode,
                        REQUEST_AUTHORIZATION).show();
            }
        });
    }

    /**
     * Keeps the account picked for the tasks. After an authorization the page's next try goes
     * through.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK && data != null
                && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
            mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    /**
     * A page's data or completion changed: a required page may let the pages after it show.
     */
    @Override
    public void onPageDataChanged(Page page) {
        if (page.isRequired() && recalculateCutOffPage()) {
            mPagerAdapter.notifyDataSetChanged();
            updateBottomBar();
        }
    }

    /**
     * A choice changed the pages that follow it.
     */
    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    private boolean recalculateCutOffPage() {
        int cutOffPage = mCurrentPageSequence.size();
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }
        boolean changed = mCutOffPage != cutOffPage;
        mCutOffPage = cutOffPage;
        return changed;
    }

    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        setTitle(mCurrentPageSequence.get(position).getTitle());
        mNextButton.setText(position == mCurrentPageSequence.size() - 1 ? R.string.wizard_finish : R.string.wizard_next);
        mNextButton.setEnabled(position < mCutOffPage);
        mPrevButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The pages up to the cut-off page. Only the page shown is resumed, so each page refreshes
     * when it comes up; the page left hears onFragmentGone, the page shown onFragmentSelected.
     */
    private class WizardPagerAdapter extends FragmentPagerAdapter {
        private Fragment mPrimaryItem;

        WizardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mCurrentPageSequence.get(position).createFragment();
        }

        @Override
        public long getItemId(int position) {
            return mCurrentPageSequence.get(position).getKey().hashCode();
        }

        /**
         * The pages after the one shown are placed again, since a choice may have changed them.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return object == mPrimaryItem ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public int getCount() {
            return Math.min(mCutOffPage + 1, mCurrentPageSequence.size());
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            setPrimaryFragment((Fragment) object);
        }

        void setPrimaryFragment(Fragment fragment) {
            if (fragment == mPrimaryItem) {
                return;
            }
            if (mPrimaryItem instanceof IGenericFragmentListener) {
                ((IGenericFragmentListener) mPrimaryItem).onFragmentGone();
            }
            mPrimaryItem = fragment;
            if (fragment instanceof IGenericFragmentListener) {
                ((IGenericFragmentListener) fragment).onFragmentSelected();
            }
        }
    }
}
