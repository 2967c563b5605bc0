/*
 * Supplies the wizard fragment for a page, given that page's key.
 */
package com.example.android.wizardpager.pages;

public interface IGenericWizardFragmentProvider {
    GenericWizardFragment create(String key);
}
