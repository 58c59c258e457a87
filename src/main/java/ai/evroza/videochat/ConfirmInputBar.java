/*
 * Provides an input bar that holds a single full-width confirm button in place of a text field.
 * setup stores the handler and may set the button label from a map entry; show and hide only
 * toggle visibility. A tap is forwarded to the handler as a confirm action, and taps closer
 * together than 300 ms are dropped. setup must run before the first tap, because onClick calls the
 * stored handler.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.Map;

public class ConfirmInputBar extends LinearLayout implements InputBar, View.OnClickListener {
    Button confirmButton = null;
    ConversationInputHandler actionListener = null;
    /**
     * Starts at 0, so the first tap is always at least 300 ms after it and is accepted.
     */
    long lastClickTime = 0;
    public ConfirmInputBar(Context context) {
        super(context);
        confirmButton = new Button(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The 44 dp height replaces the MATCH_PARENT height set just above; the width stays
        // MATCH_PARENT.
        layoutParams.height = ScreenUtils.dpToPx(44);
        int margin = ScreenUtils.dpToPx(14);
        layoutParams.setMargins(margin, margin, margin, margin);
        confirmButton.setLayoutParams(layoutParams);
        confirmButton.setBackgroundResource(R.drawable.ks);
        confirmButton.setTextColor(0xffffffff);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        confirmButton.setOnClickListener(this);
        addView(confirmButton);
    }

    @Override
    public void setup(ConversationActivity activity, ConversationInputHandler actionListener, Object data) {
        // Requires the UI thread, because it changes the button text.
        ThreadUtils.ensureUiThread();
        this.actionListener = actionListener;

        if (data != null){
            // The label changes only for a Map that contains the title key; the stored value is
            // cast to String.
            if ((data instanceof Map)&&((Map)data).containsKey("config_key_chatroom_confirm_title")){
                String title = (String)((Map)data).get("config_key_chatroom_confirm_title");
                confirmButton.setText(title);
            }
        }
    }

    @Override
    public void show() {
        FileLogger.info("InputBar: " + this + " is now shown");
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        FileLogger.info("InputBar: " + this + " is now hidden");
        setVisibility(GONE);
    }

    @Override
    public EmojiconEditText getInputEdit() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // to make sure user won't click too fast
        long now = System.currentTimeMillis();
        // Example: taps at 1000 ms and 1200 ms, then the second is dropped. lastClickTime stays
        // 1000, so a tap at 1350 ms is accepted.
        if (now - lastClickTime < 300) {
            FileLogger.info("Click fast : " + this);
            return;
        }

        lastClickTime = now;

        // Only the confirm button triggers the action; clicks reported from any other view are
        // ignored after the debounce.
        if (v == confirmButton){
            actionListener.executeAction(ConversationInputHandler.InputAction.INPUTACTION_CONFIRM_BUTTON_CLICKED, this);
        }
    }

}
