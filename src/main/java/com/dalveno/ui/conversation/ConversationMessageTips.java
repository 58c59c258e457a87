/*
 * Banner view that shows one message tip as an icon plus text, inflated from a layout in initView.
 * showTip picks the icon and string for tip types 1 to 3, and type 2 formats the count into its
 * text. dismiss clears the text, icon, type and count and then notifies the DismissListener. The
 * getters expose the last type and count that were set.
 */
package com.dalveno.ui.conversation;

import ai.evroza.videochat.Logger;
import ai.evroza.videochat.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConversationMessageTips extends LinearLayout {

    public static interface DismissListener {
        public void onDismiss(ConversationMessageTips host);
    }

    // host activity the tips are shown in.
    ConversationActivity activity = null;

    // current tip type (-1 for no tip) and message count.
    private int messageType = -1;
    private int messageCount = 0;

    // whether a tip is shown.
    private boolean tipShown = false;

    private TextView textView;
    private DismissListener dismissListener = null;

    public ConversationMessageTips(Context context) {
        super(context);
        initView(context);
    }

    public ConversationMessageTips(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ConversationMessageTips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationMessageTips(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * The activity is kept only for a ConversationActivity context; showTip reads its resources
     * through it.
     */
    protected void initView(Context context) {

        if (context != null && context instanceof ConversationActivity) {
            this.activity = (ConversationActivity) context;
        } else {
            Logger.error("it seems that MessageTips attached to a wrong host activity: " + context);
        }

        LayoutInflater.from(context).inflate(R.layout.bw, this);
        // textView is the single child that carries both the icon and the text.
        textView = (TextView) findViewById(R.id.a_e);
    }

    public int getMessageType() {
        return this.messageType;
    }

    public int getMessageCount() {
        return this.messageCount;
    }

    /**
     * Type and count are stored first, even for an unknown type, which leaves the text and icon
     * unchanged and tipShown false. Type 2 formats tipCount into its string, so a count of 3 is
     * passed as "3".
     */
    public void showTip(int tipType, int tipCount) {

        this.messageType = tipType;
        messageCount = tipCount;
        tipShown = false;
        switch (tipType) {
            case 1:
                Resources r1 = this.activity.getResources();
                Drawable d1 = r1.getDrawable(R.drawable.adb);
                // The icon goes in the left position at its intrinsic size.
                textView.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
                textView.setText(r1.getString(R.string.ay0));
                tipShown = true;
                break;
            case 2:
                Resources r2 = this.activity.getResources();
                Drawable d2 = r2.getDrawable(R.drawable.adc);
                textView.setCompoundDrawablesWithIntrinsicBounds(d2, null, null, null);
                textView.setText(r2.getString(R.string.ay1, String.valueOf(tipCount)));
                tipShown = true;
                break;
            case 3:
                Resources r3 = this.activity.getResources();
                Drawable d3 = r3.getDrawable(R.drawable.ada);
                textView.setCompoundDrawablesWithIntrinsicBounds(d3, null, null, null);
                textView.setText(r3.getString(R.string.a2h));
                break;
            default:
                break;
        }

    }

    /**
     * Resets to the no-tip state (type -1, count 0) and then notifies the listener, on every call.
     */
    public void dismiss(int immediately) {
        messageType = -1;
        messageCount = 0;
        textView.setText("");
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        tipShown = false;
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    public boolean isTipShown() {
        return this.tipShown;
    }

    /**
     * Only one listener is held; a new one replaces the old, and null removes it.
     */
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

}
