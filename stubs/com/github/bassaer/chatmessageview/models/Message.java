// Stands in for ChatMessageView's Message (com.github.bassaer:chatmessageview, not served), in the
// modified form this app calls, with an error text and the message's flags.
package com.github.bassaer.chatmessageview.models;

import java.util.Calendar;

public class Message {
    private User mUser;
    private boolean mRightMessage;
    private Calendar mCreatedAt;
    private String mMessageText;
    private boolean mIconHidden;
    private String mExtraFlags = "";
    private String mError;

    public static class Builder {
        private final Message mMessage = new Message();

        public Builder setUser(User user) {
            mMessage.mUser = user;
            return this;
        }

        /**
         * Right messages are this device's own; left ones come from the other side.
         */
        public Builder setRightMessage(boolean rightMessage) {
            mMessage.mRightMessage = rightMessage;
            return this;
        }

        public Builder setCreatedAt(Calendar createdAt) {
            mMessage.mCreatedAt = createdAt;
            return this;
        }

        public Builder setMessageText(String messageText) {
            mMessage.mMessageText = messageText;
            return this;
        }

        public Builder hideIcon(boolean hide) {
            mMessage.mIconHidden = hide;
            return this;
        }

        public Builder setExtraFlags(String extraFlags) {
            mMessage.mExtraFlags = extraFlags;
            return this;
        }

        /**
         * A non-null error (even empty) marks the message as failed.
         */
        public Builder setError(String error) {
            mMessage.mError = error;
            return this;
        }

        public Message build() {
            if (mMessage.mCreatedAt == null) {
                mMessage.mCreatedAt = Calendar.getInstance();
            }
            return mMessage;
        }
    }

    public User getUser() {
        return mUser;
    }

    public boolean isRightMessage() {
        return mRightMessage;
    }

    public Calendar getCreatedAt() {
        return mCreatedAt;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public boolean isIconHidden() {
        return mIconHidden;
    }

    public String getExtraFlags() {
        return mExtraFlags;
    }

    public String getError() {
        return mError;
    }
}
