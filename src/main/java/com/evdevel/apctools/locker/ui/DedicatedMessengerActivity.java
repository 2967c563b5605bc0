/*
 * Hosts a single ChatFragment, titled with the messenger launcher string, in the layout's
 * container, and starts billing setup on creation; its navigation callbacks do nothing.
 */
package com.evdevel.apctools.locker.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

public class DedicatedMessengerActivity extends AppCompatActivity implements NavigationFragment.NavigationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dedicated_messenger_activity_main);

        // A failure to set up billing is recorded and does not stop the chat screen from being
        // shown.
        try {
            ((MyApplication) getApplication()).initBilling();
        } catch (Exception e) {
            Utils.recordException(e);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        ChatFragment fragment = new ChatFragment();
        fragment.setTitle(getString(R.string.messenger_launcher_entry));
        // commitAllowingStateLoss lets the transaction run even if the activity state has already
        // been saved.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onNavigationElementSelected(int index) {
        return false;
    }

    @Override
    public void onRateButton() {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }
}
