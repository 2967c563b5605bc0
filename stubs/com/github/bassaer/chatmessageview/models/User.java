// Stands in for ChatMessageView's User (com.github.bassaer:chatmessageview, not served): a chat
// participant with a name and an icon.
package com.github.bassaer.chatmessageview.models;

import android.graphics.Bitmap;

public class User {
    private final String mName;
    private final Bitmap mIcon;

    /**
     * The id does not take part in showing the messages.
     */
    public User(int id, String name, Bitmap icon) {
        mName = name;
        mIcon = icon;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getIcon() {
        return mIcon;
    }
}
