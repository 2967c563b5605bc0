/*
 * Gates a wizard page on two system permissions: drawing over other apps and usage access. Each
 * button opens the matching Settings screen. updateViews re-probes both permissions and ticks one
 * box for each. It marks the page complete only when both are granted, or unconditionally in the
 * remote operating mode.
 */
package com.example.android.wizardpager.pages;

import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

import java.util.List;

public class MandatoryPermissionsWizardFragment extends GenericWizardFragment {
   private View mRootView;
   private CheckedTextView overlayCheckedTextView;
   Button overlayPermissionButton;
   private CheckedTextView accessToAppusageCheckedTextView;

   public MandatoryPermissionsWizardFragment(String key) {
      super(key);
   }

   public MandatoryPermissionsWizardFragment() {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.wizard_mandatory_permission);
      overlayCheckedTextView = ((CheckedTextView) mRootView.findViewById(R.id.checkedOverlayPermissionTextView));
      accessToAppusageCheckedTextView = ((CheckedTextView) mRootView.findViewById(R.id.accessToAppusageCheckedTextView));

      overlayPermissionButton = ((Button) mRootView.findViewById(R.id.overlayPermissionButton));
      overlayPermissionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            getContext().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
         }
      });
      ((Button) mRootView.findViewById(R.id.accessToAppusageButton)).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            getContext().startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
         }
      });
      updateViews();
      return mRootView;
   }

   private void updateCompleteStatus() {
      // Mode 2 (a parent's device) needs neither permission: the page is complete there.
      if (getOperatingMode() == Constants.OPERATING_MODE_REMOTE) {
         // Completion is set early here, but the boxes below are still refreshed when their views
         // exist.
         mPage.setComplete(true);
      }

      if (overlayCheckedTextView != null && accessToAppusageCheckedTextView != null) {
         // verify
         Context ctx = getContext();
         // Usage access is inferred from the data: a null or empty list of recent stats counts as
         // not granted, so a granted permission with no recent usage also leaves the box unticked.
         List<UsageStats> stats = Utils.getRecentUsageStats(ctx);

         if (stats == null || stats.size() == 0) {
            // 设置没有权限
            accessToAppusageCheckedTextView.setChecked(false);
         } else {
            accessToAppusageCheckedTextView.setChecked(true);
         }

         // The overlay permission is granted at install time below API 23 (M), so there it is
         // shown ticked and its button is disabled.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.verifyWindowOverlay(ctx)) {
               overlayCheckedTextView.setChecked(true);
            } else {
               overlayCheckedTextView.setChecked(false);
            }
         } else {
            // no such permission at this SDK level
            overlayCheckedTextView.setChecked(true);
            overlayPermissionButton.setEnabled(false);
         }
         // Both boxes must be checked for the page to be complete, except in mode 2.
         mPage.setComplete(getOperatingMode() == Constants.OPERATING_MODE_REMOTE || overlayCheckedTextView.isChecked() & accessToAppusageCheckedTextView.isChecked());
      }
   }

   /**
    * Returns until both the view and the wizard page are available, since updateCompleteStatus
    * writes to both.
    */
   @Override
   protected void updateViews() {
      if (mRootView == null || mPage == null)
         return;

      updateCompleteStatus();
   }
}
