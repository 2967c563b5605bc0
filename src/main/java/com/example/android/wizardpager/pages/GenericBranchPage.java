/*
 * A single-choice wizard page whose options are branch labels, each owning its own list of child
 * pages. Branch order sets the option positions. Key lookup searches this page and then every
 * branch. The current page sequence adds only the children of the branch matching the stored
 * choice.
 */
package com.example.android.wizardpager.pages;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericBranchPage extends SingleFixedChoicePage {
    private static class Branch {
        public String choice;
        public PageList childPageList;

        private Branch(String choice, PageList childPageList) {
            this.choice = choice;
            this.childPageList = childPageList;
        }
    }

    private List<Branch> mBranches = new ArrayList<Branch>();

    public GenericBranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /**
     * Checks this page first, then each branch's child list in insertion order, and returns the
     * first match or null.
     */
    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key)) {
            return this;
        }

        for (Branch branch : mBranches) {
            Page page = branch.childPageList.findByKey(key);
            if (page != null) {
                return page;
            }
        }

        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        for (Branch branch : mBranches) {
            // The selected label is stored under the key "_". With nothing selected the comparison
            // fails for every branch, so no child pages are added. Only the first branch with a
            // matching label contributes its pages.
            if (branch.choice.equals(mData.getString("_"))) {
                branch.childPageList.flattenCurrentPageSequence(dest);
                break;
            }
        }
    }

    /**
     * Every child page gets the choice label as its parent key. Returning this allows calls to be
     * chained, and the branch index becomes its option position.
     */
    public GenericBranchPage addBranch(String choice, Page... childPages) {
        PageList childPageList = new PageList(childPages);
        for (Page page : childPageList) {
            page.setParentKey(choice);
        }

        mBranches.add(new Branch(choice, childPageList));
        return this;
    }

    @Override
    public String getOptionAt(int position) {
        return mBranches.get(position).choice;
    }

    @Override
    public int getOptionCount() {
        return mBranches.size();
    }

    @Override
    public void notifyDataChanged() {
        // The page-tree change is reported before the base notification, so listeners see the
        // changed branch structure first.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }

    @Override
    public abstract Fragment createFragment();
}
