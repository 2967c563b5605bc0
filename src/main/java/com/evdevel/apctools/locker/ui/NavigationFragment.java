package com.evdevel.apctools.locker.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The navigation drawer of the app's screens.
 */
// SKELETON(issue 6): the drawer listing MainLockActivity's screens; tells its NavigationListener what was picked.
public class NavigationFragment extends Fragment {

    /**
     * The activity hosting the drawer.
     */
    public interface NavigationListener {
        boolean onNavigationElementSelected(int index);

        void onRateButton();

        void onDrawerClosed(View drawerView);

        void onDrawerOpened(View drawerView);
    }
}
