package com.dalveno.ui.conversation;

import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.ChatRoomConversation;
import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.ContactStore;
import ai.evroza.videochat.ConversationAdapter;
import ai.evroza.videochat.ConversationInputHandler;
import ai.evroza.videochat.ConversationMenuHandler;
import ai.evroza.videochat.EmoRainManager;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.GroupConversationAtHandler;
import ai.evroza.videochat.MessageSender;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ShareActivity;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.EmojiItem;
import ai.evroza.videochat.StickerPanelFragment;
import ai.evroza.videochat.TaskRunner;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.VideoRecordFragment;
import ai.evroza.videochat.WorkerPool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalveno.cmp.EmoRainLayout;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The conversation screen (one-to-one, group or chat room): title bar, message list, input bar and
 * input panel, driven by a ConversationInputHandler chosen by the kind of conversation.
 */
public class ConversationActivity extends BaseCallActivity implements ConversationAdapter.ItemBinder,
        StickerPanelFragment.StickerSelectListener, StickerPanelFragment.EmojiconBackspaceListener,
        StickerPanelFragment.EmojiPickListener {

    public enum MultiSelectMode { NORMAL, MULTI_SELECT_DEL, MULTI_SELECT_FORWARD }

    public static final String EXTRA_CONVERSATION_ID = "extra_conversation_id";
    public static final String EXTRA_LOCATE_MESSAGE_UUID = "extra_locate_message_uuid";
    public static final String EXTRA_SEARCH_KEYWORD = "extra_search_keyword";

    /** Debug switches set from DebugGate. */
    public static boolean forceAskProfile = false;
    public static boolean titleLongPressEnabled = false;
    public static boolean batchSendEnabled = false;
    public static boolean sendBombEnabled = false;
    /** How many copies a batch send makes; 0 when batch send is off. */
    public static int sMaxItems = 0;

    private static WeakReference<ConversationActivity> current;

    public String mConversationId;
    public ContactEntry mPeerContact;
    public ContactEntry mSelfContact;
    public LoginEntry mLoginInfo;
    public LoginEntry selfLogin;
    public String peerLogin;
    public String peerAccount;
    public ContactEntry peerInfo;
    public String selfHid;
    public boolean speakerOn = true;
    public boolean mShowGiphyEntrance = false;
    public boolean mShowKeyboardOnOpen = false;

    public YCTitleBar mTitleBar;
    public LayoutBlockableLinearLayout mRootLayout;
    public ConversationList mConversationList;
    public ConversationListLayoutManager mLayoutManager;
    public ConversationInputBar mInputBar;
    public ConversationInputPanel mInputPanel;
    public ConversationTopTips mTopTips;
    public ConversationMessageTips mMessageTips;
    public ConversationInputHandler mInputResponder;
    public ConversationAdapter mConversationAdapter;
    /** The same adapter, under the name the notification reply refreshes. */
    public ConversationAdapter messageList;
    public VideoRecordFragment mPanelHelper;
    public PopupWindow mAwardPopup;

    public final Executor mFaceLoadExecutor = new WorkerPool(new CircularDeque<Runnable>(), 1, 2);
    public final Executor executor = mFaceLoadExecutor;
    public final TaskRunner mMainThreadPoster = new TaskRunner();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final WorkerPool workerPool = new WorkerPool(new CircularDeque<Runnable>(), 1, 3);
    private EmoRainLayout rainLayout;
    private EmoRainManager emoRainManager;
    private ProgressDialog progressDialog;
    private View multiSelectBar;
    private Button multiSelectAction;
    private MultiSelectMode multiSelectMode = MultiSelectMode.NORMAL;
    private final LinkedHashMap<String, MessageEntry> selectedMessages = new LinkedHashMap<>();
    private boolean connected = false;
    private long lastActiveTime = 0L;

    public ConversationActivity() {
        super("conversation");
    }

    public static void openConversation(Activity activity, String conversationId) {
        start(activity, conversationId, null, -1);
    }

    public static void openConversationWithBundle(Activity activity, String conversationId, Bundle extras) {
        start(activity, conversationId, extras, -1);
    }

    public static void openConversationForResult(Activity activity, String conversationId, int requestCode) {
        start(activity, conversationId, null, requestCode);
    }

    /** Opens the conversation scrolled to one message, e.g. a search hit. */
    public static void openConversationWithExtras(Activity activity, String conversationId, String messageUuid, String keyword) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_LOCATE_MESSAGE_UUID, messageUuid);
        extras.putString(EXTRA_SEARCH_KEYWORD, keyword);
        start(activity, conversationId, extras, -1);
    }

    public static void start(Activity activity, String conversationId) {
        start(activity, conversationId, null, -1);
    }

    public static void start(Activity activity, String conversationId, Bundle extras) {
        start(activity, conversationId, extras, -1);
    }

    public static void start(Activity activity, String conversationId, Bundle extras, int requestCode) {
        if (activity == null || TextUtils.isEmpty(conversationId)) {
            return;
        }
        Intent intent = new Intent(activity, ConversationActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_CONVERSATION_ID, conversationId);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /** The conversation screen in front, or null. */
    public static ConversationActivity makeWindowTransparent() {
        return current != null ? current.get() : null;
    }

    @Override
    public String getPageName() {
        return "conversation";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_conversation_activity);
        mRootLayout = (LayoutBlockableLinearLayout) findViewById(R.id.chat_conversation_root);
        mTitleBar = (YCTitleBar) findViewById(R.id.chat_conversation_title_bar);
        mTopTips = (ConversationTopTips) findViewById(R.id.chat_conversation_top_tips);
        mConversationList = (ConversationList) findViewById(R.id.chat_conversation_list);
        mMessageTips = (ConversationMessageTips) findViewById(R.id.chat_conversation_message_tips);
        mInputBar = (ConversationInputBar) findViewById(R.id.chat_conversation_input_bar);
        mInputPanel = (ConversationInputPanel) findViewById(R.id.chat_conversation_input_panel);
        rainLayout = (EmoRainLayout) findViewById(R.id.chat_conversation_rain);
        multiSelectBar = findViewById(R.id.chat_conversation_multi_select_bar);
        multiSelectAction = (Button) findViewById(R.id.chat_conversation_multi_select_action);
        multiSelectAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishMultiSelect();
            }
        });
        mTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mLayoutManager = new ConversationListLayoutManager(this, android.support.v7.widget.LinearLayoutManager.VERTICAL, true);
        mConversationList.setLayoutManager(mLayoutManager);
        if (!loadConversation(getIntent())) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String id = intent != null ? intent.getStringExtra(EXTRA_CONVERSATION_ID) : null;
        if (id != null && !id.equals(mConversationId)) {
            setIntent(intent);
            releaseConversation();
            if (!loadConversation(intent)) {
                finish();
            }
        } else {
            setIntent(intent);
        }
    }

    /** Builds the handler and adapter for the conversation the intent names. */
    private boolean loadConversation(Intent intent) {
        String conversationId = intent != null ? intent.getStringExtra(EXTRA_CONVERSATION_ID) : null;
        if (TextUtils.isEmpty(conversationId)) {
            FileLogger.info("conversation opened without an id");
            return false;
        }
        mConversationId = conversationId;
        peerAccount = conversationId;
        peerLogin = conversationId;
        mShowKeyboardOnOpen = intent.getBooleanExtra("extra_action_show_keyboard", false);
        mShowGiphyEntrance = !PhoneNumberHelper.isNumber803(conversationId);

        ContactStore contactStore = UserDataManager.getContactManager();
        if (contactStore != null) {
            mPeerContact = contactStore.getContact(conversationId);
        }
        if (mPeerContact == null) {
            mPeerContact = new ContactEntry();
            mPeerContact.account = conversationId;
        }
        peerInfo = mPeerContact;
        if (UserDataManager.getAccountManager() != null) {
            mLoginInfo = UserDataManager.getAccountManager().getLoginEntry();
            mSelfContact = UserDataManager.getAccountManager().getSelfContact();
        }
        selfLogin = mLoginInfo;
        selfHid = mLoginInfo != null ? mLoginInfo.hid : null;
        mTitleBar.setTitles(mPeerContact.getMaskedDisplayName(), null);

        if (PhoneNumberHelper.isNumber802(conversationId)) {
            mInputResponder = new GroupConversationAtHandler(this, mTitleBar, mConversationList, mInputBar,
                    mInputPanel, mTopTips, mMessageTips);
        } else if (PhoneNumberHelper.isNumber803(conversationId)) {
            mInputResponder = new ChatRoomConversation(this, mTitleBar, mConversationList, mInputBar,
                    mInputPanel, mTopTips, mMessageTips);
        } else {
            mInputResponder = new ConversationMenuHandler(this, mTitleBar, mConversationList, mInputBar,
                    mInputPanel, mTopTips, mMessageTips);
        }

        Bitmap selfAvatar = null;
        if (contactStore != null && selfHid != null) {
            selfAvatar = contactStore.getFace(selfHid);
        }
        mConversationAdapter = new ConversationAdapter(this, conversationId, mSelfContact, selfAvatar,
                uiHandler, workerPool, System.currentTimeMillis());
        messageList = mConversationAdapter;
        mConversationAdapter.setItemBinder(this);
        mConversationList.setAdapter(mConversationAdapter);
        mConversationList.bindActivity(this, mInputResponder);
        mInputPanel.bindActivity(this, mInputResponder);
        mInputPanel.setListener(mInputBar);
        mTopTips.bindActivity(this, conversationId);
        mInputResponder.setupTitleBar(mTitleBar);
        mInputBar.bindActivity(this, mInputResponder);
        mInputResponder.attachInputBar(mInputBar);

        emoRainManager = new EmoRainManager(this, rainLayout);
        emoRainManager.setListener(mConversationAdapter);

        final ConversationAdapter adapter = mConversationAdapter;
        final String locateUuid = intent.getStringExtra(EXTRA_LOCATE_MESSAGE_UUID);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                adapter.open();
                markRead(conversationId);
                if (!TextUtils.isEmpty(locateUuid)) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                adapter.matchAndNotify(locateUuid);
                            }
                        }
                    });
                }
            }
        });
        sendPendingContent(intent);
        return true;
    }

    /**
     * The conversation in view is read: its Chats row counts none. Once opened (ConversationAdapter.open has read
     * the count for the emoji rain) and when left (what came in while it was open).
     */
    private static void markRead(String conversationId) {
        if (conversationId != null && UserDataManager.getChatManager() != null) {
            UserDataManager.getChatManager().clearUnreadCount(conversationId);
        }
    }

    /** Sends what a share or a card asked to send on opening (extra_send_msg_type/data). */
    private void sendPendingContent(Intent intent) {
        final String type = intent.getStringExtra("extra_send_msg_type");
        final String[] data = intent.getStringArrayExtra("extra_send_msg_data");
        if (TextUtils.isEmpty(type) || data == null || data.length == 0) {
            return;
        }
        intent.removeExtra("extra_send_msg_type");
        intent.removeExtra("extra_send_msg_data");
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                for (String item : data) {
                    if (TextUtils.isEmpty(item)) {
                        continue;
                    }
                    if ("image".equals(type)) {
                        sendImage(true, new File(item));
                    } else if ("richurl".equals(type)) {
                        sendText(item, "text/plain");
                    } else {
                        sendText(item, "text/plain");
                    }
                }
            }
        });
    }

    /** Sends a text message to this conversation; any thread. */
    public boolean sendText(String text, String mimeType) {
        if (TextUtils.isEmpty(text) || selfHid == null) {
            return false;
        }
        MessageEntry message = newOutgoing(5, mimeType);
        message.body = text;
        return MessageSender.getInstance().sendMessage(message);
    }

    private MessageEntry newOutgoing(int type, String mimeType) {
        MessageEntry message = new MessageEntry();
        message.uuid = UUID.randomUUID().toString();
        message.type = type;
        message.mimeType = mimeType;
        message.senderHid = selfHid;
        message.senderId = mConversationId;
        message.conversationId = mConversationId;
        message.timestamp = System.currentTimeMillis();
        message.direction = 5;
        return message;
    }

    /** Sends a picture file; must run off the UI thread. */
    public boolean sendImage(boolean original, File file) {
        if (file == null || !file.isFile() || selfHid == null) {
            return false;
        }
        MessageEntry message = newOutgoing(6, "image/jpeg");
        return MessageSender.getInstance().sendFile(message, !original, file);
    }

    public boolean sendImageFile(final boolean original, final File file) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                sendImage(original, file);
            }
        });
        return true;
    }

    public ViewGroup getContentView() {
        return mRootLayout;
    }

    public View getRootView() {
        return getWindow().getDecorView();
    }

    public boolean isConnected() {
        return connected;
    }

    @SuppressWarnings("unchecked")
    public <T> T getFaceLoader() {
        return (T) UserDataManager.getWalletManager();
    }

    public MultiSelectMode getMultiSelectMode() {
        return multiSelectMode;
    }

    public void setMultiSelectMode(MultiSelectMode mode) {
        multiSelectMode = mode == null ? MultiSelectMode.NORMAL : mode;
        selectedMessages.clear();
        boolean selecting = multiSelectMode != MultiSelectMode.NORMAL;
        multiSelectBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        mInputBar.setVisibility(selecting ? View.GONE : View.VISIBLE);
        if (selecting) {
            mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_HIDE_ANY_INPUT_PANEL,
                    mInputBar.getActiveInputBar());
            multiSelectAction.setText(multiSelectMode == MultiSelectMode.MULTI_SELECT_DEL
                    ? R.string.chat_multi_select_delete : R.string.chat_multi_select_forward);
        }
        updateMultiSelectCount();
        mConversationAdapter.notifyDataSetChanged();
    }

    /** Toggles one message in the selection and ticks its box to match. */
    public void onMultiSelect(MessageEntry entry, CheckBox box) {
        if (entry == null || multiSelectMode == MultiSelectMode.NORMAL) {
            return;
        }
        boolean selected;
        if (selectedMessages.containsKey(entry.uuid)) {
            selectedMessages.remove(entry.uuid);
            selected = false;
        } else {
            selectedMessages.put(entry.uuid, entry);
            selected = true;
        }
        if (box != null) {
            box.setChecked(selected);
        }
        updateMultiSelectCount();
    }

    public boolean isMessageSelected(String uuid) {
        return selectedMessages.containsKey(uuid);
    }

    private void updateMultiSelectCount() {
        multiSelectAction.setEnabled(!selectedMessages.isEmpty());
    }

    private void finishMultiSelect() {
        final List<MessageEntry> chosen = new ArrayList<>(selectedMessages.values());
        MultiSelectMode mode = multiSelectMode;
        setMultiSelectMode(MultiSelectMode.NORMAL);
        if (chosen.isEmpty()) {
            return;
        }
        if (mode == MultiSelectMode.MULTI_SELECT_DEL) {
            // MessageEliminateManager: "Delete for me" or, when every chosen message may be
            // withdrawn (eliminateAll reports 3), "Withdraw" as well; the result reloads the list.
            final PriorityQueue<MessageEntry> queue = new PriorityQueue<>(chosen.size(),
                    (Comparator<MessageEntry> & Serializable) (a, b) -> Long.compare(a.timestamp, b.timestamp));
            queue.addAll(chosen);
            final ai.evroza.videochat.MessageEliminateManager eliminator = new ai.evroza.videochat.MessageEliminateManager();
            ThreadHelper.execute(() -> eliminator.eliminateAll(queue, status -> runOnUiThread(() -> {
                if (status != 3) {
                    eliminate(eliminator, queue, 2);
                    return;
                }
                final ai.evroza.videochat.ListDialog choice = new ai.evroza.videochat.ListDialog(this);
                List<String> labels = new ArrayList<>();
                labels.add(getString(ai.evroza.videochat.ChatCellView.WithdrawType.ONLY_ME.getTextRes()));
                labels.add(getString(ai.evroza.videochat.ChatCellView.WithdrawType.WITHDRAW.getTextRes()));
                choice.setItems(labels);
                choice.setOnItemClickListener((parent, view, position, id) -> {
                    choice.dismiss();
                    eliminate(eliminator, queue, position == 0 ? 2 : 1);
                });
                choice.show();
            })));
        } else if (mode == MultiSelectMode.MULTI_SELECT_FORWARD) {
            PriorityQueue<MessageEntry> queue = new PriorityQueue<>(chosen.size(),
                    (Comparator<MessageEntry> & Serializable) (a, b) -> Long.compare(a.timestamp, b.timestamp));
            queue.addAll(chosen);
            Bundle args = new Bundle();
            args.putSerializable("extra_forward_message_key", queue);
            args.putBoolean("extra_forward_message_from_conversation", true);
            args.putString("dalveno.extra_peer_hid", mConversationId);
            DalvenoContainerActivity.presentFragmentWithAnim(this, ShareActivity.class, args, 1);
        }
    }

    /** Deletes (2) or withdraws (1) the queued messages off the main thread; EVENT_BATCH_ELIMINATE reloads the list. */
    private void eliminate(final ai.evroza.videochat.MessageEliminateManager eliminator,
            final PriorityQueue<MessageEntry> queue, final int action) {
        ThreadHelper.execute(() -> {
            try {
                eliminator.eliminate(queue, action, (bySeq, byMsgId) -> ai.evroza.videochat.BroadcastHelper.send(
                        new Intent("yc.msg.EVENT_BATCH_ELIMINATE").putExtra("hid", mConversationId)));
            } catch (Exception e) {
                FileLogger.infoWithThrowable("eliminate", e);
            }
        });
    }

    /** A message left the list: drop it from the selection. */
    public void onMessageUpdated(MessageEntry entry) {
        if (entry != null && selectedMessages.remove(entry.uuid) != null) {
            updateMultiSelectCount();
        }
    }

    /** A tap on a friend-request card opens the sender's profile page. */
    public void onMessageClicked(MessageEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.senderHid)) {
            return;
        }
        ai.evroza.videochat.ProfileFragment.openProfile(this, entry.senderHid, false, null, new Bundle(), 1);
    }

    /**
     * Shows the award bubble of a message over its reward icon: the tip amounts AwardFlow knows (1, 5 or 10 YEE); a
     * tapped amount tips the message's sender through AwardFlow.
     */
    @Override
    public void bindItem(View anchor, ViewGroup bubble, int position) {
        if (anchor == null || isFinishing()) {
            return;
        }
        if (mAwardPopup != null && mAwardPopup.isShowing()) {
            mAwardPopup.dismiss();
        }
        final MessageEntry message = mConversationAdapter != null ? mConversationAdapter.getMessage(position) : null;
        android.widget.LinearLayout icon = new android.widget.LinearLayout(this);
        for (final int awardType : new int[] {1, 5, 10}) {
            android.widget.TextView amount = new android.widget.TextView(this);
            amount.setText(awardType + " YEE");
            amount.setPadding(24, 16, 24, 16);
            amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAwardPopup.dismiss();
                    ai.evroza.videochat.DonateConfig wallet = UserDataManager.getWalletManager();
                    Integer precision = wallet != null ? wallet.getCoinPrecision("YEE") : null;
                    if (message == null || precision == null) {
                        return;
                    }
                    ai.evroza.videochat.AssetModel award = ai.evroza.videochat.AssetModel.create();
                    award.awardType = awardType;
                    award.amount = java.math.BigInteger.TEN.pow(precision).multiply(java.math.BigInteger.valueOf(awardType));
                    award.receiver = message.senderHid;
                    award.sessionId = mConversationId;
                    award.messageId = message.uuid;
                    new ai.evroza.videochat.AwardFlow(ConversationActivity.this, new TaskRunner(ConversationActivity.this), award,
                            new ai.evroza.videochat.AwardFlow.AwardCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    FileLogger.info("award result:" + success);
                                }
                            }).start();
                }
            });
            icon.addView(amount);
        }
        mAwardPopup = new PopupWindow(icon, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mAwardPopup.setOutsideTouchable(true);
        mAwardPopup.showAsDropDown(bubble != null ? bubble : anchor);
    }

    /** Plays the emoji rain of a matched keyword now. */
    public void showRainText(String text) {
        if (emoRainManager != null) {
            emoRainManager.onConvRemoved(text);
        }
    }

    /** Matches a keyword and hands the rain id to the adapter, which plays it when the list is on top. */
    public void updateRainText(String text) {
        if (emoRainManager != null) {
            emoRainManager.matchAndNotify(text);
        }
    }

    /** Plays the emoji rain with this animation id. */
    public void isValidAnimType(int resId) {
        if (resId != 0 && rainLayout != null) {
            EmoRainManager.playEmoRain(resId, rainLayout);
        }
    }

    /** First size of the list: show the newest message. */
    public void clearCallListener() {
        if (mConversationList != null) {
            mConversationList.scrollToPosition(0);
        }
    }

    /** A quick tap on the list closes the keyboard and any input panel. */
    public void logout() {
        if (mInputResponder != null && mInputBar != null) {
            mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_HIDE_ANY_INPUT_PANEL,
                    mInputBar.getActiveInputBar());
        }
    }

    /** Voice message taps by someone who may not play it. */
    public void clearNotifications() {
        SnackbarUtils.showSnackbar(this, R.string.b3p, -1);
    }

    public void closeRegisteredPages() {
        SnackbarUtils.showSnackbar(this, R.string.chat_no_access, -1);
    }

    /** The input bar is refreshed after a picture has been queued. */
    public void refreshInputState() {
        if (mInputBar != null) {
            mInputBar.setInputText("");
        }
    }

    public void updateLastActiveTime() {
        lastActiveTime = System.currentTimeMillis();
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void showProgress(String text, int index, int total) {
        showProgressText(text, index, total);
    }

    public void showProgressText(String text, int index, int total) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(total > 1 ? text + " " + (index + 1) + "/" + total : text);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void updateProgress(int index, int total) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.ajj) + " " + (index + 1) + "/" + total);
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        current = new WeakReference<>(this);
        connected = true;
        if (mInputResponder != null) {
            // The handlers register their listeners here and drop them in onPause.
            mInputResponder.loadFromIntent(getIntent());
            getIntent().removeExtra("extra_action_call_peer_by_system");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        connected = false;
        if (mInputResponder != null) {
            mInputResponder.onPause();
        }
        markRead(mConversationId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mInputResponder != null && mInputResponder.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (mConversationAdapter != null) {
            mConversationAdapter.forwardActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mInputResponder != null) {
            mInputResponder.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        if (multiSelectMode != MultiSelectMode.NORMAL) {
            setMultiSelectMode(MultiSelectMode.NORMAL);
            return;
        }
        if (mInputPanel != null && mInputPanel.isPanelVisible()) {
            mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_HIDE_ANY_INPUT_PANEL,
                    mInputBar.getActiveInputBar());
            return;
        }
        super.onBackPressed();
    }

    private void releaseConversation() {
        if (mConversationAdapter != null) {
            final ConversationAdapter adapter = mConversationAdapter;
            adapter.stopPolling();
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    adapter.attach();
                }
            });
            adapter.destroy();
        }
        if (emoRainManager != null) {
            emoRainManager.release();
            emoRainManager = null;
        }
    }

    @Override
    public void onDestroy() {
        dismissProgress();
        if (mAwardPopup != null && mAwardPopup.isShowing()) {
            mAwardPopup.dismiss();
        }
        releaseConversation();
        if (current != null && current.get() == this) {
            current = null;
        }
        super.onDestroy();
    }

    // the sticker and emoji panel: emoji go into the input field, a sticker is sent at once
    @Override
    public void onEmojiconClicked(EmojiItem emoji) {
        StickerPanelFragment.insertEmoji(mInputBar.getActiveInputBar().getInputEdit(), emoji);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        StickerPanelFragment.sendBackspace(mInputBar.getActiveInputBar().getInputEdit());
    }

    @Override
    public void onEmojiPicked(String code) {
        mInputResponder.sendSticker(code);
    }
}
