package com.evdevel.apctools.policywizardpager.wizardpager;

import android.content.Context;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.BatteryPolicyWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.BonusTypeBranchPage;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.DynamicBonusWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.GenericPolicyWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.GenericWizardPage;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.GeozoneWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.IGenericWizardFragmentProvider;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.InstantBonusWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.PolicyNameWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.PolicyTypeBranchPage;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.PolicyWizardCompleteFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.PolicyWizardDescriptionFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.RestrictionPolicyModeBranchPage;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.SchoolTimeWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.TimeAndUsageWizardFragment;
import com.evdevel.apctools.policywizardpager.wizardpager.pages.TimeRestrictionWithBonusWizardFragment;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.PageList;

/**
 * The pages of the policy wizard. Branch choices are the row indexes of the choice pages ("0",
 * "1", ...). Screen time with bonus: for the whole screen the time page is followed by the bonus
 * pages; for selected apps the time-restriction-with-bonus model holds its bonus itself.
 */
public class PolicyWizardModel extends AbstractWizardModel {

    public PolicyWizardModel(Context context, PrefUtils prefUtils) {
        super(context, prefUtils);
    }

    @Override
    protected PageList onNewRootPageList() {
        final boolean limitReached = getPrefUtils().getAppPolicyNames(false).length >= Constants.MAX_POLICIES;
        return new PageList(
                page("description", key -> new PolicyWizardDescriptionFragment(key, limitReached)),
                new PolicyTypeBranchPage(this, "type")
                        .addBranch("0", new RestrictionPolicyModeBranchPage(this, "screen time mode")
                                .addBranch("0", name("screen time total"),
                                        page("screen time total", key -> new TimeAndUsageWizardFragment(key).assignToScreen(true)),
                                        complete("screen time total"))
                                .addBranch("1", name("screen time select"),
                                        page("screen time select", key -> new TimeAndUsageWizardFragment(key).assignToScreen(false)),
                                        complete("screen time select")))
                        .addBranch("1", new RestrictionPolicyModeBranchPage(this, "bonus mode")
                                .addBranch("0", name("bonus total"),
                                        page("bonus total", key -> new TimeAndUsageWizardFragment(key).assignToScreen(true)),
                                        new BonusTypeBranchPage(this, "bonus type")
                                                .addBranch("0", page("instant bonus", InstantBonusWizardFragment::new),
                                                        complete("instant bonus"))
                                                .addBranch("1", page("bonus name", key -> new PolicyNameWizardFragment(key,
                                                                GenericPolicyWizardFragment.ACTIVE_BONUS_POLICY_NAME_CACHE_KEY,
                                                                R.string.policy_wizard_bonus_name_msg)).setRequired(true),
                                                        page("dynamic bonus", DynamicBonusWizardFragment::new),
                                                        complete("dynamic bonus")))
                                .addBranch("1", name("bonus select"),
                                        page("bonus select", TimeRestrictionWithBonusWizardFragment::new),
                                        complete("bonus select")))
                        .addBranch("2", name("school time"), page("school time", SchoolTimeWizardFragment::new),
                                complete("school time"))
                        .addBranch("3", name("geozone"), page("geozone", GeozoneWizardFragment::new), complete("geozone"))
                        .addBranch("4", name("battery"), page("battery", BatteryPolicyWizardFragment::new), complete("battery")));
    }

    private Page page(String title, IGenericWizardFragmentProvider provider) {
        return new GenericWizardPage(this, title, provider);
    }

    private Page name(String title) {
        return page(title + " name", key -> new PolicyNameWizardFragment(key,
                GenericPolicyWizardFragment.ACTIVE_POLICY_NAME_CACHE_KEY, R.string.policy_wizard_name_msg)).setRequired(true);
    }

    private Page complete(String title) {
        return page(title + " complete", key -> new PolicyWizardCompleteFragment(key, R.string.policy_wizard_complete_msg));
    }
}
