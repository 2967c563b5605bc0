/*
 * Walks the user through making this app's own home activity the system launcher. The button asks
 * PackageManager which activity answers the HOME intent. When another package's launcher is the
 * default, the handler saves that launcher and swaps which of the app's two home components is
 * enabled. A posted task then re-enables LauncherActivity, starts the HOME intent so the user can
 * pick a home app, and disables SecLauncherActivity. updateViews uses Utils.isLauncherReplaced to
 * tick the status text and lock the controls.
 */
package com.example.android.wizardpager.pages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.LauncherActivity;
import com.evdevel.apctools.locker.ui.SecLauncherActivity;

public class LauncherWizardFragment extends GenericWizardFragment {
   private View mRootView;
   private CheckedTextView checkedDaminTextView;
   private Button administratorPermissionButton;
   private CheckBox useCurrentLauncher;

   public LauncherWizardFragment() {
   }

   public LauncherWizardFragment(String key) {
      super(key);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mRootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.wizard_launcher_permission);

      checkedDaminTextView = mRootView.findViewById(R.id.administratorPermissionTextView);
      useCurrentLauncher = mRootView.findViewById(R.id.leaveCurrentLauncher);

      administratorPermissionButton = mRootView.findViewById(R.id.adminPermissionButton);
      administratorPermissionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            final Context ctx = getContext();
            final PackageManager packageManager = ctx.getPackageManager();
            mPrefUtils.getString(R.string.pref_local_key_default_home_launcher, null);

            String storeLauncher = getContext().getPackageName();
            final ComponentName newLauncher = new ComponentName(ctx, LauncherActivity.class);

            final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // With MATCH_DEFAULT_ONLY the result is the home app that would open now; if no
            // default is set, the system's chooser activity is returned instead, which the next
            // check filters out.
            ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (!"com.android.internal.app.ResolverActivity".equals(resolveInfo.activityInfo.name)) {
               // Saved as package and activity joined by a comma, e.g. package a.b with activity
               // a.b.Home gives "a.b,a.b.Home".
               String currentDefaultLauncher = resolveInfo.activityInfo.packageName + "," + resolveInfo.activityInfo.name;
               // Skipped when this app is already the default, so a launcher saved earlier is not
               // replaced by the app's own entry.
               if (!storeLauncher.equals(resolveInfo.activityInfo.packageName)) {
                  packageManager.setComponentEnabledSetting(new ComponentName(ctx, LauncherActivity.class),
                          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                  packageManager.setComponentEnabledSetting(new ComponentName(ctx, SecLauncherActivity.class),
                          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                  mPrefUtils.put(R.string.pref_local_key_default_home_launcher, currentDefaultLauncher);
                  // The embedded launcher is used only when the user did not tick the box to keep
                  // the current launcher.
                  mPrefUtils.put(R.string.pref_local_key_use_embedded_launcher, !useCurrentLauncher.isChecked());
                  mPrefUtils.apply();
                  // Logged as a non-fatal exception so the saved launcher appears in crash
                  // reports; nothing is thrown.
                  FirebaseCrashlytics.getInstance().recordException(new RuntimeException("pref_local_key_default_home_launcher=" + currentDefaultLauncher));
               }
            } else {
               FirebaseCrashlytics.getInstance().recordException(new RuntimeException("pref_local_key_default_home_launcher=" + "com.android.internal.app.ResolverActivity"));
            }

            // The no-argument Handler binds to the main looper because onClick runs there; the
            // zero delay defers the launcher switch until after this click handler returns.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        startLauncherSelectorActivity(packageManager, newLauncher, ctx);
                     }
                  });
               }
            }, 0);

         }
      });

      updateViews();
      return mRootView;
   }

   /**
    * LauncherActivity is enabled first so it is a home candidate, and preferences are committed
    * before the HOME intent starts, so the in-progress flag is already stored when the user leaves
    * for the home screen or chooser.
    */
   private void startLauncherSelectorActivity(PackageManager packageManager, ComponentName newLauncher, Context ctx) {
      packageManager.setComponentEnabledSetting(newLauncher, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      mPrefUtils.put(R.string.pref_key_allow_launcher_icon, true);
      mPrefUtils.put(R.string.pref_local_key_wizard_launcher_in_progress, true);
      mPrefUtils.apply();
      Intent chooser = new Intent(Intent.ACTION_MAIN);
      chooser.addCategory(Intent.CATEGORY_HOME);
      chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(chooser);
      packageManager.setComponentEnabledSetting(new ComponentName(ctx, SecLauncherActivity.class),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      // The user picks the home app after this call returns, so this refresh may still show the
      // previous state.
      updateViews();
   }

   /**
    * Does nothing before onCreateView has stored the root view; once the app is the launcher, the
    * button and checkbox are disabled so the switch cannot be started again.
    */
   @Override
   protected void updateViews() {
      if (mRootView==null)
         return;

      boolean isAppLauncher = Utils.isLauncherReplaced(getContext());

      checkedDaminTextView.setChecked(isAppLauncher);
      administratorPermissionButton.setEnabled(!isAppLauncher);
      useCurrentLauncher.setEnabled(!isAppLauncher);
   }
}
