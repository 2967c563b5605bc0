package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evdevel.apctools.R;

/**
 * The navigation drawer of the app's screens: tells its NavigationListener (the hosting activity)
 * which screen was picked.
 */
public class NavigationFragment extends Fragment {

    /**
     * The screens of the drawer: {screen id of MainLockActivity.navigateToFragment, title}.
     */
    private static final int[][] ENTRIES = {
            {0, R.string.fragment_title_home},
            {1, R.string.fragment_title_apps},
            {3, R.string.fragment_title_websites},
            {4, R.string.available_policies_title},
            {6, R.string.fragment_title_usage},
            {5, R.string.fragment_title_settings},
            {8, R.string.messenger_launcher_entry},
    };

    private NavigationListener mListener;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * The activity hosting the drawer.
     */
    public interface NavigationListener {
        boolean onNavigationElementSelected(int index);

        void onRateButton();

        void onDrawerClosed(View drawerView);

        void onDrawerOpened(View drawerView);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (NavigationListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_drawer, container, false);
        String[] titles = new String[ENTRIES.length];
        for (int i = 0; i < ENTRIES.length; i++) {
            titles[i] = getString(ENTRIES[i][1]);
        }
        ListView list = view.findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, item, position, id) -> mListener.onNavigationElementSelected(ENTRIES[position][0]));
        view.findViewById(R.id.navigation_rate_button).setOnClickListener(v -> mListener.onRateButton());
        return view;
    }

    /**
     * Joins the drawer to the activity's action bar, whose home button opens it.
     */
    public void setUp(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        mDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mListener.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mListener.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(mDrawerToggle);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle.syncState();
    }

    /**
     * The drawer opens only while the screens behind it can be used (a parent is logged in).
     */
    public void setEnabled(boolean enabled) {
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item);
    }
}
