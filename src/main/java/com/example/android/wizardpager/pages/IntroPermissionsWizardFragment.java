/*
 * Shows the wizard's permissions introduction as HTML from a string resource. Its view refresh
 * only checks that the view and page exist and changes nothing.
 */
package com.example.android.wizardpager.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.apctools.R;

public  class IntroPermissionsWizardFragment extends  GenericWizardFragment{


    private View mRootView;

    public IntroPermissionsWizardFragment(String key) {
        super(key);
    }

    public IntroPermissionsWizardFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.wizard_intro_permission);


        TextView headerTextView=(TextView)mRootView.findViewById(R.id.intoPermissionsTextView);

        // The intro string is rendered with plain Html.fromHtml, without a tag handler, so only
        // the tags built into Android are formatted.
        headerTextView.setText( Html.fromHtml(getContext().getString(R.string.intro_for_permissions)));

        updateViews();

        return mRootView;
    }

    @Override
    protected void updateViews(){
        // Both checks only return early, so this refresh has no visible effect in either case.
        if(mRootView==null )return;
        if(mPage==null)return;
    }

}
