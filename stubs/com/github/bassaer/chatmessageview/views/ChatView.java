// Stands in for ChatMessageView's ChatView (com.github.bassaer:chatmessageview, not served), in the
// modified form this app calls: the message list, a nag warning, the extras (force the messenger open,
// nag) and the input box with its send button.
package com.github.bassaer.chatmessageview.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.bassaer.chatmessageview.models.Message;

import java.util.List;

public class ChatView extends LinearLayout {

    public interface VisibilityChangedListener {
        void onVisibilityChanged(int visibility);
    }

    private final TextView mNagWarning;
    private final MessageView mMessageView;
    private final LinearLayout mExtras;
    private final CheckBox mForceOpenCheckBox;
    private final CheckBox mNagCheckBox;
    private final EditText mInput;
    private final ImageButton mSendButton;
    private VisibilityChangedListener mVisibilityChangedListener;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mNagWarning = new TextView(context);
        mNagWarning.setText("Please answer this message.");
        mNagWarning.setTextColor(Color.WHITE);
        mNagWarning.setBackgroundColor(Color.RED);
        mNagWarning.setPadding(16, 8, 16, 8);
        mNagWarning.setVisibility(GONE);
        addView(mNagWarning, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mMessageView = new MessageView(context);
        addView(mMessageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mExtras = new LinearLayout(context);
        mExtras.setBackgroundColor(Color.WHITE);
        mForceOpenCheckBox = new CheckBox(context);
        mForceOpenCheckBox.setText("Open messenger");
        mNagCheckBox = new CheckBox(context);
        mNagCheckBox.setText("Nag until answered");
        mExtras.addView(mForceOpenCheckBox);
        mExtras.addView(mNagCheckBox);
        mExtras.setVisibility(GONE);
        addView(mExtras, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setBackgroundColor(Color.WHITE);
        mInput = new EditText(context);
        mInput.setHint("Message");
        mSendButton = new ImageButton(context);
        mSendButton.setContentDescription("Send");
        inputRow.addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        inputRow.addView(mSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRightBubbleColor(int color) {
        mMessageView.mRightBubbleColor = color;
        mMessageView.refresh();
    }

    public void setLeftBubbleColor(int color) {
        mMessageView.mLeftBubbleColor = color;
        mMessageView.refresh();
    }

    public void setRightMessageTextColor(int color) {
        mMessageView.mRightMessageTextColor = color;
        mMessageView.refresh();
    }

    public void setLeftMessageTextColor(int color) {
        mMessageView.mLeftMessageTextColor = color;
        mMessageView.refresh();
    }

    public void setUsernameTextColor(int color) {
        mMessageView.mUsernameTextColor = color;
        mMessageView.refresh();
    }

    public void setSendTimeTextColor(int color) {
        mMessageView.mSendTimeTextColor = color;
        mMessageView.refresh();
    }

    public void setDateSeparatorColor(int color) {
        mMessageView.mDateSeparatorColor = color;
        mMessageView.refresh();
    }

    public void setMessageMarginTop(int pixels) {
        mMessageView.mMessageMarginTop = pixels;
        mMessageView.refresh();
    }

    public void setMessageMarginBottom(int pixels) {
        mMessageView.mMessageMarginBottom = pixels;
        mMessageView.refresh();
    }

    public void setSendButtonColor(int color) {
        mSendButton.setColorFilter(color);
    }

    public void setSendIcon(int resId) {
        mSendButton.setImageResource(resId);
    }

    public void setOnClickSendButtonListener(View.OnClickListener listener) {
        mSendButton.setOnClickListener(listener);
    }

    public String getInputText() {
        return mInput.getText().toString();
    }

    public void setInputText(String text) {
        mInput.setText(text);
    }

    public void setOnErrorMessageTouchListener(MessageView.OnErrorMessageTouchListener listener) {
        mMessageView.mOnErrorMessageTouchListener = listener;
    }

    /**
     * Shows the message, or replaces the one shown with the same creation time.
     */
    public void send(Message message) {
        mMessageView.put(message);
        scrollToEnd();
    }

    /**
     * The messages come newest first; the newest max of them are shown, each in its place by time.
     */
    public void setPreSortedMessages(List<Message> messages, int max) {
        for (Message message : messages.subList(0, Math.min(max, messages.size()))) {
            mMessageView.put(message);
        }
    }

    public void scrollToEnd() {
        mMessageView.setSelection(mMessageView.getCount() - 1);
    }

    public void setNagWarningEnabled(boolean enabled) {
        mNagWarning.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * The extras are for the master device; hidden, they stay unchecked.
     */
    public void setExtrasEnabled(boolean enabled) {
        mExtras.setVisibility(enabled ? VISIBLE : GONE);
        if (!enabled) {
            mForceOpenCheckBox.setChecked(false);
            mNagCheckBox.setChecked(false);
        }
    }

    public boolean isForceMessengerOpenChecked() {
        return mForceOpenCheckBox.isChecked();
    }

    public boolean isNagChecked() {
        return mNagCheckBox.isChecked();
    }

    public void setVisibilityChangedListener(VisibilityChangedListener listener) {
        mVisibilityChangedListener = listener;
    }

    /**
     * Called when the chat is attached and when its or a parent's visibility changes: reports
     * VISIBLE while the chat is shown, else GONE.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mVisibilityChangedListener != null && isAttachedToWindow()) {
            mVisibilityChangedListener.onVisibilityChanged(isShown() ? VISIBLE : GONE);
        }
    }
}
