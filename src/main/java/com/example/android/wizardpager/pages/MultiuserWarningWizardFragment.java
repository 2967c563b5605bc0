/*
 * Shows a fixed warning about multiple device users, rendered from an HTML string resource.
 */
package com.example.android.wizardpager.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

public class MultiuserWarningWizardFragment extends GenericWizardFragment {
   private View mRootView;
   private ViewGroup mViewContainer;
   private TextView warningTextView;

   public MultiuserWarningWizardFragment() {
   }

   public MultiuserWarningWizardFragment(String key) {
      super(key);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.wizard_multiuser_warning);
      mViewContainer = container;

      warningTextView = (TextView)mRootView.findViewById(R.id.multiuserWarningTextView);
      Utils.UlTagHandler ultHandler = new Utils.UlTagHandler();
      // Html.fromHtml hands any tag it does not handle itself to Utils.UlTagHandler.
      warningTextView.setText(Html.fromHtml(getString(R.string.about_multiuser), null, ultHandler));

      updateViews();
      return mRootView;
   }

   /**
    * Empty, so this page never changes its own complete state; updateViews calls it only after
    * both the view and page exist.
    */
   private void updateCompleteStatus() {
   }

   @Override
   protected void updateViews() {
      if (mRootView == null || mPage == null)
         return;

      updateCompleteStatus();
   }

}
