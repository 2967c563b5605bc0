package com.evdevel.apctools.policywizardpager.wizardpager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.util.HashMap;

/**
 * The wizard that creates a policy, page by page. The pages share their state through the cache
 * map; finishing runs the Runnable named under POLICY_COMPLETE_RUNNABLE_NAME.
 */
public class PolicyWizardMainActivity extends AppCompatActivity implements PageFragmentCallbacks {

    private final HashMap<String, Object> mCacheMap = new HashMap<>();

    // SKELETON(issue 9): build the page model (description, PolicyTypeBranchPage with branches "0".."4", names,
    // policy and bonus pages, complete page) in a ViewPager; tell pages onFragmentSelected/onFragmentGone; next/finish
    // from the pages' completion; on finish run the completion Runnable and finish.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public HashMap<String, Object> getCacheMap() {
        return mCacheMap;
    }

    /**
     * The preferences of the client whose policy is created.
     */
    public PrefUtils getPrefUtils() {
        return ((MyApplication) getApplication()).getPrefUtils();
    }

    // SKELETON(issue 9): the page of the model with this key.
    @Override
    public Page onGetPage(String key) {
        return null;
    }

    // SKELETON(issue 9): a page's data or completion changed: update the next/finish buttons.
    public void onPageDataChanged(Page page) {
    }
}
