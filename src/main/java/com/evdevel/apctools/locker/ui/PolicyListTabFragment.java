package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Screen 4 of MainLockActivity: the current client's policies.
 */
// SKELETON(issue 6): list the client's policies, open one in its editor, add and delete policies.
public class PolicyListTabFragment extends Fragment {

    // SKELETON(issue 6): ask for the new policy's type (Dialogs.showPolicyTypeDialog) and open its editor.
    public static void openNewPolicyDialog(Activity activity, ViewGroup viewGroup, PrefUtils prefUtils) {
    }
}
