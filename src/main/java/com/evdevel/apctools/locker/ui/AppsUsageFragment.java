package com.evdevel.apctools.locker.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.appselect.AppUsageAdapter;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Screen 6 of MainLockActivity: today's usage per app of the current client, this device's or, asked for over
 * push, a remote one's (AppUsageAdapter decides), the most used first. Pulling the list down asks again.
 */
public class AppsUsageFragment extends AbstractMainLockActivityFragment {
    private AppUsageAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_applist, parent, false);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        MainLockActivity activity = getMainLockActivity();
        final PrefUtils prefUtils = activity.getPrefUtils();
        // A parent device with no client chosen has no usage to show.
        boolean noClient = activity.getOperatingMode() == Constants.OPERATING_MODE_REMOTE && !prefUtils.isRemoteClient();
        swipeRefreshLayout.setVisibility(noClient ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.emptyListMessageTextViewRL).setVisibility(noClient ? View.VISIBLE : View.GONE);
        mAdapter = new AppUsageAdapter(activity, prefUtils, swipeRefreshLayout);
        ((ListView) v.findViewById(R.id.lvAppList)).setAdapter(mAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mAdapter.updateUsageMap(getContext(),
                        mAdapter.getResourcesForRemote(getContext(), prefUtils).getString(R.string.str_today), true);
            }
        });
        getActivity().setTitle(R.string.fragment_title_usage);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.cancelOngoingRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.onDestroy();
    }
}
