/*
 * A factory that builds a wizard page fragment for a given page key.
 */
package com.evdevel.apctools.policywizardpager.wizardpager.pages;

public interface IGenericWizardFragmentProvider {
    GenericPolicyWizardFragment create(String key);
}
