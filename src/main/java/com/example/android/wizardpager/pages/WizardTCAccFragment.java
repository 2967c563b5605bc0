/*
 * Wizard page that checks for a Google account on the device. Its button shows a progress dialog
 * and opens the system add-account screen limited to the "com.google" type. onPause hides the
 * dialog once that screen covers the wizard. updateViews ticks the text view when AccountManager
 * lists at least one account of that type.
 */
package com.example.android.wizardpager.pages;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

public class WizardTCAccFragment extends GenericWizardFragment {
   private CheckedTextView mTextView;
   private ViewGroup mViewContainer;
   private View mRootView;

   public WizardTCAccFragment() {
   }

   public WizardTCAccFragment(String key) {
      super(key);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.wizard_tc_gacc_page);

      mTextView = (CheckedTextView) mRootView.findViewById(R.id.totalControlPlayStoreTextView);

      ((Button) mRootView.findViewById(R.id.addGoogAccButton)).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Utils.showProgressDialog(getWizardMainActivity(), getContext().getString(R.string.please_wait_msg));
            // The settings screen is started from the AsyncTask's background thread; the progress
            // dialog stays up until onPause.
            new AsyncTask() {
               @Override
               protected Object doInBackground(Object[] params) {
                  Intent accountPickerIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                  accountPickerIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
                  getWizardMainActivity().startActivity(accountPickerIntent);
                  return null;
               }
            }.execute();
         }
      });

      mViewContainer = container;
      updateViews();

      return mRootView;
   }

   private void updateCompleteStatus() {
      Context ctx = getContext();

      AccountManager accManager = AccountManager.get(ctx);
      Account[] accountsByType = accManager.getAccountsByType("com.google");

      // Zero accounts leaves the box unticked; one or more ticks it. The page's complete state is
      // not touched here.
      mTextView.setChecked(accountsByType.length != 0);
   }

   @Override
   public void onPause() {
      // The dialog was shown by the button; pausing, such as when the account screen opens, is
      // where it is dismissed.
      Utils.hideProgressDialog();
      super.onPause();
   }

   @Override
   protected void updateViews() {
      if (mRootView == null || mPage == null)
         return;

      updateCompleteStatus();
   }
}
