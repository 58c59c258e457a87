package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.StickerEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.ConversationInputBar;
import com.dalveno.ui.conversation.ConversationInputPanel;
import com.dalveno.ui.conversation.ConversationList;
import com.dalveno.ui.conversation.ConversationMessageTips;
import com.dalveno.ui.conversation.ConversationTopTips;
import com.dalveno.ui.conversation.bars.TextInputBar;
import com.rockerhieu.emojicon.EmojiconEditText;

import java.util.UUID;

/**
 * Input controller of a conversation screen: answers the input bars' actions (send text or a
 * link, open and close the input panels, calls), keeps the peer's relation state and gives the
 * bars their settings. ConversationMenuHandler, GroupConversationAtHandler and
 * ChatRoomConversation specialise it for one-to-one chats, groups and chat rooms.
 */
public class ConversationInputHandler {
    public enum InputAction {
        INPUTACTION_CONFIRM_BUTTON_CLICKED,
        INPUTACTION_HIDE_ANY_INPUT_PANEL,
        INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL,
        INPUTACTION_SEND_RICH_URL,
        INPUTACTION_SEND_TEXT_MESSAGE,
        INPUTACTION_SHOW_VOICE_INPUT,
        INPUTACTION_SWITCH_INPUTBAR_TO_CONFIRM,
        INPUTACTION_SWITCH_INPUTBAR_TO_TEXT,
        INPUTACTION_TOGGLE_DYNAMIC_MENU_INPUT_PANEL,
        INPUTACTION_TOGGLE_DYNAMIC_MENU_PANEL,
        INPUTACTION_TOGGLE_EMOJI_INPUT,
        INPUTACTION_TOGGLE_MORE,
        INPUTACTION_TOGGLE_QUICKLY_SEND_PICTURE,
        INPUTACTION_TOGGLE_VOICE_INPUT,
        INPUTACTION_VIDEO_CALL,
        INPUTACTION_VOICE_CALL
    }

    protected final ConversationActivity activity;
    protected final YCTitleBar titleBar;
    protected final ConversationList conversationList;
    protected final ConversationInputBar inputBar;
    protected final ConversationInputPanel inputPanel;
    protected final ConversationTopTips topTips;
    protected final ConversationMessageTips messageTips;

    /** The conversation's id (the peer, group or room hid). */
    protected String peerId;
    protected String peerAccount;
    /** Whether the user may act in this conversation (a friend, a member of the group). */
    protected boolean friendStatus = true;
    protected boolean isGroupChat = false;
    protected boolean sendOnEnterKey = false;
    /** Set while a text is being sent, so the edit callbacks ignore the field being cleared. */
    protected boolean sending = false;

    public ConversationInputHandler(ConversationActivity activity, YCTitleBar titleBar, ConversationList conversationList,
            ConversationInputBar inputBar, ConversationInputPanel inputPanel, ConversationTopTips topTips,
            ConversationMessageTips messageTips) {
        this.activity = activity;
        this.titleBar = titleBar;
        this.conversationList = conversationList;
        this.inputBar = inputBar;
        this.inputPanel = inputPanel;
        this.topTips = topTips;
        this.messageTips = messageTips;
        this.peerId = activity.mConversationId;
        this.peerAccount = activity.mConversationId;
    }

    public void loadFromIntent(Intent intent) {
        UserSettings settings = UserDataManager.getUserSettings();
        if (settings != null) {
            sendOnEnterKey = settings.isKeyboardEnterSendMessageEnabled();
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });
    }

    public void setupTitleBar(YCTitleBar titleBar) {
        titleBar.getMenu().clear();
        titleBar.inflateMenu(R.menu.chat_conversation);
        ContactEntry peer = activity.mPeerContact;
        if (peer != null) {
            titleBar.setTitles(peer.getMaskedDisplayName(), null);
        }
    }

    /** Hooks the input bar to the panel and lets the handler choose the bar off the UI thread. */
    public void attachInputBar(final ConversationInputBar inputBar) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                onAttachInputBar(inputBar);
            }
        });
    }

    /** Runs off the UI thread; picks the input bar mode. */
    protected void onAttachInputBar(final ConversationInputBar inputBar) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                inputBar.switchInputBar(1, 0, ConversationInputHandler.this);
            }
        });
    }

    /** Settings for the input bar of the given mode (a map of config_key_* values). */
    public Object getExtra(int configType) {
        java.util.Map<String, Object> extra = new java.util.HashMap<>();
        extra.put("config_key_keyboard_enter_send_message", sendOnEnterKey);
        extra.put("config_key_disable_action", friendStatus);
        extra.put("config_key_disable_content", getNotFriendMessageRes());
        extra.put("config_key_show_input_method", activity.mShowKeyboardOnOpen);
        return extra;
    }

    public void onPause() {
        KeyboardUtils.hideKeyboard(conversationList);
    }

    /** The saved draft changed; TextInputBar stores drafts itself. */
    public void onDraftChanged(String newDraft, String oldDraft) {
    }

    /** Works out friendStatus (and isGroupChat) for the peer; runs off the UI thread. */
    protected void refreshStatus() {
        ContactStore contacts = UserDataManager.getContactManager();
        friendStatus = contacts == null || contacts.isMainContact(peerId) || contacts.isSubscription(peerId);
    }

    protected boolean shouldListenRelation() {
        return false;
    }

    public long getLatestMessageTime() {
        return 0L;
    }

    protected int getNotFriendMessageRes() {
        return R.string.b63;
    }

    /** Text of the input field changed (text, start, removed count, added count). */
    public void onFileProgress(String text, int start, int before, int count) {
        activity.updateLastActiveTime();
    }

    public boolean executeAction(InputAction action, InputBar source) {
        switch (action) {
            case INPUTACTION_SEND_TEXT_MESSAGE:
                return sendTextMessage(source);
            case INPUTACTION_SEND_RICH_URL:
                return sendRichUrl(source);
            case INPUTACTION_HIDE_ANY_INPUT_PANEL:
                hidePanel();
                KeyboardUtils.hideKeyboard(conversationList);
                return true;
            case INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL:
                if (!inputPanel.isPanelVisible()) {
                    conversationList.scrollToPosition(0);
                }
                return true;
            case INPUTACTION_TOGGLE_EMOJI_INPUT:
                return togglePanel(ConversationInputPanel.PanelType.INPUTPANEL_TYPE_EMOJI_MANAGE_INPUT);
            case INPUTACTION_TOGGLE_MORE:
                return togglePanel(ConversationInputPanel.PanelType.INPUTPANEL_TYPE_MORE);
            case INPUTACTION_TOGGLE_QUICKLY_SEND_PICTURE:
                return togglePanel(ConversationInputPanel.PanelType.INPUTPANEL_TYPE_QUICKLY_SEND_PICTURE);
            case INPUTACTION_TOGGLE_VOICE_INPUT:
                return togglePanel(ConversationInputPanel.PanelType.INPUTPANEL_TYPE_VOICE_MESSAGE_INPUT);
            case INPUTACTION_SHOW_VOICE_INPUT:
                return showPanel(ConversationInputPanel.PanelType.INPUTPANEL_TYPE_VOICE_MESSAGE_INPUT);
            case INPUTACTION_TOGGLE_DYNAMIC_MENU_PANEL:
                inputBar.switchInputBar(inputBar.getInputBarMode() == 3 ? 1 : 3, 1, this);
                return true;
            case INPUTACTION_TOGGLE_DYNAMIC_MENU_INPUT_PANEL:
                hidePanel();
                inputBar.switchInputBar(1, 1, this);
                return true;
            case INPUTACTION_SWITCH_INPUTBAR_TO_TEXT:
                inputBar.switchInputBar(1, 1, this);
                return true;
            case INPUTACTION_SWITCH_INPUTBAR_TO_CONFIRM:
                hidePanel();
                inputBar.switchInputBar(2, 1, this);
                return true;
            case INPUTACTION_VOICE_CALL:
                return checkFriend() && startVoiceCall();
            case INPUTACTION_VIDEO_CALL:
                return checkFriend() && startVideoCall();
            case INPUTACTION_CONFIRM_BUTTON_CLICKED:
            default:
                return false;
        }
    }

    private boolean showPanel(ConversationInputPanel.PanelType type) {
        if (!checkFriend()) {
            return false;
        }
        KeyboardUtils.hideKeyboard(conversationList);
        inputPanel.setPanelType(type);
        inputPanel.showPanel(0, true, type);
        return true;
    }

    private boolean togglePanel(ConversationInputPanel.PanelType type) {
        if (inputPanel.isPanelVisible() && inputPanel.getInputPanelType() == type) {
            hidePanel();
            requestInputFocus();
            return true;
        }
        return showPanel(type);
    }

    private void hidePanel() {
        if (inputPanel.isPanelVisible()) {
            inputPanel.setPanelType(ConversationInputPanel.PanelType.INPUTPANEL_TYPE_ANY);
            inputPanel.showPanel(0, false, ConversationInputPanel.PanelType.INPUTPANEL_TYPE_ANY);
        }
    }

    private boolean checkFriend() {
        if (!friendStatus) {
            SnackbarUtils.showSnackbar(conversationList, getNotFriendMessageRes(), -1);
            return false;
        }
        return true;
    }

    /** True when the action was refused (not a friend or member); a snackbar says why. */
    public boolean checkFriendOrToast(View view) {
        if (!friendStatus) {
            SnackbarUtils.showSnackbar(view != null ? view : conversationList, getNotFriendMessageRes(), -1);
            return true;
        }
        return false;
    }

    protected boolean sendTextMessage(InputBar inputBar) {
        try {
            EmojiconEditText edit = inputBar != null ? inputBar.getInputEdit() : null;
            if (edit == null) {
                return false;
            }
            final String text = edit.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            final String meta = getMetaData();
            edit.setText("");
            onMetaSent();
            final int copies = ConversationActivity.batchSendEnabled && ConversationActivity.sMaxItems > 0
                    ? ConversationActivity.sMaxItems : 1;
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < copies; i++) {
                        MessageEntry message = newTextMessage("text/plain", text);
                        if (message == null) {
                            return;
                        }
                        message.metaJson = meta;
                        MessageSender.getInstance().sendMessage(message);
                    }
                }
            });
            conversationList.scrollToPosition(0);
            return true;
        } finally {
            sending = false;
        }
    }

    protected boolean sendRichUrl(InputBar inputBar) {
        try {
            if (!(inputBar instanceof TextInputBar)) {
                return sendTextMessage(inputBar);
            }
            TextInputBar bar = (TextInputBar) inputBar;
            final RichUrlEntry card = bar.richUrlEntry;
            EmojiconEditText edit = bar.getInputEdit();
            final String text = edit != null ? edit.getText().toString().trim() : "";
            if (card == null) {
                return sendTextMessage(inputBar);
            }
            if (edit != null) {
                edit.setText("");
            }
            onMetaSent();
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    card.msg = text;
                    MessageEntry message = newTextMessage("text/richurl-x", text);
                    if (message == null) {
                        return;
                    }
                    message.type = 11;
                    message.richUrls = new RichUrlEntry[]{card};
                    MessageSender.getInstance().sendMessage(message);
                }
            });
            conversationList.scrollToPosition(0);
            return true;
        } finally {
            sending = false;
        }
    }

    /** A sticker picked in the sticker panel goes out as an application/sticker message. */
    public boolean sendSticker(final String stickerId) {
        if (TextUtils.isEmpty(stickerId)) {
            return false;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                MessageEntry message = newTextMessage("application/sticker", "");
                if (message == null) {
                    return;
                }
                message.type = MessageEntry.TYPE_STICKER;
                message.subType = 1;
                message.sticker = new StickerEntry();
                message.sticker.stickerId = stickerId;
                MessageSender.getInstance().sendMessage(message);
                // counted for the day's sticker usage report (StickerManager.reportPending)
                ServiceLocator.getStickerManager().recordSend(message.timestamp, stickerId);
            }
        });
        conversationList.scrollToPosition(0);
        return true;
    }

    private MessageEntry newTextMessage(String mimeType, String text) {
        LoginEntry login = activity.mLoginInfo;
        if (login == null || TextUtils.isEmpty(login.hid)) {
            return null;
        }
        MessageEntry message = new MessageEntry();
        message.uuid = UUID.randomUUID().toString();
        message.type = 5;
        message.mimeType = mimeType;
        message.senderHid = login.hid;
        message.senderId = peerId;
        message.conversationId = peerId;
        message.timestamp = System.currentTimeMillis();
        message.direction = 5;
        message.body = text;
        return message;
    }

    /** Extra data sent with a text (the group handler adds its @mentions). */
    protected String getMetaData() {
        return "";
    }

    protected void onMetaSent() {
    }

    protected boolean startVoiceCall() {
        return false;
    }

    protected boolean startVideoCall() {
        return false;
    }

    /**
     * The "+" grid's File picker (ChatActionsFragment, request 1001; the support library keeps the
     * fragment's index above the low 16 bits): the picked file is sent to the peer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode & 0xffff) != 1001 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return false;
        }
        String path = DebugGate.getPathFromUri(activity, data.getData());
        if (path != null) {
            FileTransferManager.INSTANCE.sendFile(path, peerId);
        }
        return true;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /** Enter sends when the setting asks for it. */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (sendOnEnterKey && keyCode == KeyEvent.KEYCODE_ENTER && event != null
                && event.getAction() == KeyEvent.ACTION_DOWN && !event.isShiftPressed()) {
            return executeAction(InputAction.INPUTACTION_SEND_TEXT_MESSAGE, inputBar.getActiveInputBar());
        }
        return false;
    }

    /** Focus on the text field closes an open panel. */
    public void onInputFocusChanged(TextInputBar bar, View view, boolean hasFocus) {
        if (hasFocus && inputPanel.isPanelVisible()) {
            hidePanel();
        }
    }

    public boolean isInputPanelShown() {
        return inputPanel.isPanelVisible();
    }

    /** Shows the new-messages tip over the list. */
    public void showMessageTips(int type, int count) {
        if (messageTips != null) {
            messageTips.showTip(type, count);
        }
    }

    public void showTip(int type, int count) {
        showMessageTips(type, count);
    }

    /** Hides the tip when it is of this type. */
    public void hideTip(int type) {
        if (messageTips != null && messageTips.isTipShown() && messageTips.getMessageType() == type) {
            messageTips.dismiss(0);
        }
    }

    public boolean isFriend() {
        return friendStatus;
    }

    /** Whether a user is logged in and may act in this conversation. */
    public boolean isLoggedIn() {
        return activity.mLoginInfo != null && friendStatus;
    }

    /** Whether links of messages may be opened; debug mode also logs the loaded uuids. */
    public boolean printMessageUuids() {
        if (ConversationActivity.titleLongPressEnabled && activity.mConversationAdapter != null) {
            activity.mConversationAdapter.printMessageUuids();
        }
        return friendStatus;
    }

    /** Whether an action on a message cell (a call-back, opening a picture) must be refused. */
    public boolean shouldBlock(View cell) {
        return checkFriendOrToast(cell);
    }

    /** Handles a reminder tap when the user may not act here; true when handled. */
    public boolean tryHandleCell(ReminderCell cell) {
        return checkFriendOrToast(cell);
    }

    public void showToast(final int resId, final int duration) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    SnackbarUtils.showSnackbar(conversationList, resId, duration);
                }
            }
        });
    }

    /** Opens a one-to-one conversation with a member of this group. */
    public void openChatWith(String account, String displayName) {
        if (TextUtils.isEmpty(account) || account.equals(activity.selfHid)) {
            return;
        }
        ConversationActivity.openConversation(activity, account);
    }

    public void requestInputFocus() {
        InputBar bar = inputBar.getActiveInputBar();
        EmojiconEditText edit = bar != null ? bar.getInputEdit() : null;
        if (edit != null) {
            edit.requestFocus();
            KeyboardUtils.showKeyboard(edit);
        }
    }

    protected void showSoftInput(boolean delayed) {
        requestInputFocus();
    }
}
