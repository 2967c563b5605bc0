/*
 * Presents a single-choice wizard page whose options are branches, each owning its own child page
 * list. The option chosen in the page data decides which branch's pages join the flattened page
 * sequence right after this page. Key lookup searches this page and then every branch's children,
 * whether chosen or not. Subclasses supply the fragment.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericBranchPage extends SingleFixedChoicePage
{
    private List<Branch> mBranches = new ArrayList<Branch>();

    public GenericBranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Page findByKey(String key) {
        // Matches this page first, then searches branches in the order they were added; returns
        // the first match, or null.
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
            // Compares against the stored selection; with nothing selected getString returns null,
            // no branch matches, and only this page is added.
            if (branch.choice.equals(mData.getString(Page.SIMPLE_DATA_KEY))) {
                branch.childPageList.flattenCurrentPageSequence(dest);
                break;
            }
        }
    }

    /**
     * Tags each child page with the choice string as its parent key; options appear in the order
     * branches are added, and this returns the page for chaining.
     */
    public GenericBranchPage addBranch(String choice, Page... childPages) {
        PageList childPageList = new PageList(childPages);
        for (Page childPage : childPageList) {
            childPage.setParentKey(choice);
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
        // Signals a tree change before the data change, because a new selection swaps which child
        // pages are in the sequence.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }

    private static class Branch {
        public String choice;
        public PageList childPageList;

        private Branch(String choice, PageList childPageList) {
            this.choice = choice;
            this.childPageList = childPageList;
        }
    }

    @Override
    public abstract Fragment createFragment();
}
