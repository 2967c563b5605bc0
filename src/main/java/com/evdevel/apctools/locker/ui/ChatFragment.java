package com.evdevel.apctools.locker.ui;

import androidx.fragment.app.Fragment;

/**
 * The messenger screen: the chat with the current client (ChatModel's view).
 */
// SKELETON(issue 12): show ChatModel's chat for the client (the "pref" extra of the activity, else the current one),
// with the title; end ChatModel with the view.
public class ChatFragment extends Fragment {

    private String mTitle;

    public void setTitle(String title) {
        mTitle = title;
    }
}
