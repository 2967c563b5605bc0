package com.evdevel.apctools.policywizardpager.wizardpager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.GenericPolicyWizardFragment;
import com.example.android.wizardpager.IGenericFragmentListener;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.util.HashMap;
import java.util.List;

/**
 * The wizard that creates a policy, page by page. The pages share their state through the cache
 * map; finishing runs the Runnable named under POLICY_COMPLETE_RUNNABLE_NAME.
 */
public class PolicyWizardMainActivity extends AppCompatActivity implements PageFragmentCallbacks, ModelCallbacks {

    private final HashMap<String, Object> mCacheMap = new HashMap<>();
    private PolicyWizardModel mWizardModel;
    private List<Page> mCurrentPageSequence;
    private ViewPager mPager;
    private Button mNextButton;
    private Button mPrevButton;
    private int mSelectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_main);

        mWizardModel = new PolicyWizardModel(this, getPrefUtils());
        mWizardModel.registerListener(this);
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mCurrentPageSequence.get(position).createFragment();
            }

            @Override
            public long getItemId(int position) {
                return mCurrentPageSequence.get(position).getKey().hashCode();
            }

            @Override
            public int getItemPosition(Object fragment) {
                for (int i = 0; i < mCurrentPageSequence.size(); i++) {
                    if (mCurrentPageSequence.get(i).createFragment() == fragment) {
                        return i;
                    }
                }
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return mCurrentPageSequence.size();
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyFragment(mSelectedPosition, false);
                mSelectedPosition = position;
                notifyFragment(position, true);
                updateButtons();
            }
        });

        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPager.getCurrentItem() < mCurrentPageSequence.size() - 1) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                } else {
                    // the last page selected names the runnable that saves what the pages built
                    ((Runnable) mCacheMap.get(mCacheMap.get(GenericPolicyWizardFragment.POLICY_COMPLETE_RUNNABLE_NAME))).run();
                    finish();
                }
            }
        });
        mPrevButton = findViewById(R.id.prev_button);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });
        updateButtons();
    }

    private void notifyFragment(int position, boolean selected) {
        if (position >= mCurrentPageSequence.size()) {
            return;
        }
        Fragment fragment = mCurrentPageSequence.get(position).createFragment();
        if (fragment.isAdded() && fragment instanceof IGenericFragmentListener) {
            if (selected) {
                ((IGenericFragmentListener) fragment).onFragmentSelected();
            } else {
                ((IGenericFragmentListener) fragment).onFragmentGone();
            }
        }
    }

    /**
     * Next stops at a required page that is not complete; on the last page it finishes.
     */
    private void updateButtons() {
        int position = mPager.getCurrentItem();
        Page page = mCurrentPageSequence.get(position);
        mNextButton.setText(position == mCurrentPageSequence.size() - 1 ? R.string.wizard_finish : R.string.wizard_next);
        mNextButton.setEnabled(!page.isRequired() || page.isCompleted());
        mPrevButton.setEnabled(position > 0);
    }

    public HashMap<String, Object> getCacheMap() {
        return mCacheMap;
    }

    /**
     * The preferences of the client whose policy is created.
     */
    @Override
    public PrefUtils getPrefUtils() {
        return ((MyApplication) getApplication()).getPrefUtils();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    @Override
    public void onPageDataChanged(Page page) {
        updateButtons();
    }

    /**
     * A branch choice changed: the pages after it follow the new choice.
     */
    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        mPager.getAdapter().notifyDataSetChanged();
        updateButtons();
    }
}
