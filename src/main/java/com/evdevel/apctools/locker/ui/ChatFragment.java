package com.evdevel.apctools.locker.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * The messenger screen: the chat with the client named by the "pref" extra of the activity's
 * intent (as ChatService opens it), else with the current client; a device shown as itself chats
 * with its parent (its master).
 */
public class ChatFragment extends Fragment {

    private String mTitle;
    private ChatModel mChatModel;

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String pref = requireActivity().getIntent().getStringExtra("pref");
        PrefUtils current = ((MyApplication) requireActivity().getApplication()).getPrefUtils();
        if (pref == null && !current.isRemoteClient()) {
            pref = current.getString(R.string.pref_key_master_name, "");
        }
        PrefUtils prefUtils = pref == null ? current : new PrefUtils(requireContext(), pref);
        if (mTitle != null) {
            requireActivity().setTitle(mTitle);
        }
        mChatModel = new ChatModel(requireContext(), prefUtils);
        return mChatModel.onCreateView(inflater, container, false);
    }

    @Override
    public void onDestroyView() {
        mChatModel.onDestroy();
        super.onDestroyView();
    }
}
