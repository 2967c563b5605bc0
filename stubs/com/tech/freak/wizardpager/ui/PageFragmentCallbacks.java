// Stands in for WizardPager's PageFragmentCallbacks (com.tech.freak.wizardpager, not served): what a
// page's fragment asks of the wizard's activity.
package com.tech.freak.wizardpager.ui;

import com.tech.freak.wizardpager.model.Page;

public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
