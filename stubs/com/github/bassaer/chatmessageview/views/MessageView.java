// Stands in for ChatMessageView's MessageView (com.github.bassaer:chatmessageview, not served), in the
// modified form this app calls: the scrolling list of message bubbles, one per creation time, with the
// day between them, the time and, on this device's own messages, a status mark that can be touched.
package com.github.bassaer.chatmessageview.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.bassaer.chatmessageview.models.Message;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MessageView extends ListView {

    public interface OnErrorMessageTouchListener {
        void onMessageTouch(Message message);

        void onMessageLongTouch(Message message);
    }

    int mRightBubbleColor = Color.GREEN;
    int mLeftBubbleColor = Color.WHITE;
    int mRightMessageTextColor = Color.BLACK;
    int mLeftMessageTextColor = Color.BLACK;
    int mUsernameTextColor = Color.BLACK;
    int mSendTimeTextColor = Color.BLACK;
    int mDateSeparatorColor = Color.BLACK;
    int mMessageMarginTop;
    int mMessageMarginBottom;
    OnErrorMessageTouchListener mOnErrorMessageTouchListener;

    /**
     * Keyed by creation time: a message with a time already shown replaces that one, which is how a
     * message's status changes.
     */
    private final TreeMap<Long, Message> mMessages = new TreeMap<>();
    private List<Message> mShown = new ArrayList<>();
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public Object getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mShown.get(position).getCreatedAt().getTimeInMillis();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createRow(position);
        }
    };

    public MessageView(Context context) {
        super(context);
        setDivider(null);
        setAdapter(mAdapter);
    }

    void put(Message message) {
        mMessages.put(message.getCreatedAt().getTimeInMillis(), message);
        mShown = new ArrayList<>(mMessages.values());
        mAdapter.notifyDataSetChanged();
    }

    void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    private View createRow(int position) {
        final Message message = mShown.get(position);
        Context context = getContext();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String day = dateFormat.format(message.getCreatedAt().getTime());

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, mMessageMarginTop, 16, mMessageMarginBottom);
        if (position == 0 || !day.equals(dateFormat.format(mShown.get(position - 1).getCreatedAt().getTime()))) {
            TextView separator = text(day, mDateSeparatorColor);
            separator.setGravity(Gravity.CENTER_HORIZONTAL);
            row.addView(separator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        if (!message.isRightMessage() && message.getUser() != null) {
            row.addView(text(message.getUser().getName(), mUsernameTextColor));
        }
        LinearLayout line = new LinearLayout(context);
        line.setGravity((message.isRightMessage() ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
        row.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView bubble = text(message.getMessageText(),
                message.isRightMessage() ? mRightMessageTextColor : mLeftMessageTextColor);
        bubble.setPadding(24, 12, 24, 12);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(24);
        shape.setColor(message.isRightMessage() ? mRightBubbleColor : mLeftBubbleColor);
        bubble.setBackground(shape);
        TextView time = text(DateFormat.getTimeInstance(DateFormat.SHORT).format(message.getCreatedAt().getTime()), mSendTimeTextColor);
        time.setPadding(8, 0, 8, 0);

        if (message.isRightMessage()) {
            TextView status = text(statusMark(message), message.getError() != null ? Color.RED : mSendTimeTextColor);
            status.setPadding(8, 0, 8, 0);
            status.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnErrorMessageTouchListener != null) {
                        mOnErrorMessageTouchListener.onMessageTouch(message);
                    }
                }
            });
            status.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnErrorMessageTouchListener != null) {
                        mOnErrorMessageTouchListener.onMessageLongTouch(message);
                    }
                    return true;
                }
            });
            line.addView(status);
            line.addView(time);
            line.addView(bubble);
        } else {
            if (!message.isIconHidden() && message.getUser() != null && message.getUser().getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageBitmap(message.getUser().getIcon());
                line.addView(icon, new LinearLayout.LayoutParams(96, 96));
            }
            line.addView(bubble);
            line.addView(time);
        }
        return row;
    }

    /**
     * "!" failed (touch to resend), "✓✓" delivered, "✓" sent.
     */
    private static String statusMark(Message message) {
        if (message.getError() != null) {
            return "!";
        }
        return message.getExtraFlags().indexOf('d') != -1 ? "\u2713\u2713" : "\u2713";
    }

    private TextView text(String text, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        return view;
    }
}
