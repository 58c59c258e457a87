/*
 * Implements a chat input bar that switches between a tools mode (picture, camera, voice, more)
 * and a send mode depending on whether the edit field holds text. onFinishInflate looks up the
 * child views and wires the listeners. setup then binds the conversation activity and the action
 * responder, creates the UI handler, attaches a media fragment and applies an optional config map.
 * Typing runs through the text watcher, which flips the send icon, sets gravity for Arabic text,
 * and starts a background link-preview fetch that fills richUrlEntry for a later rich-URL send. A
 * banned state, derived on worker threads and applied on the main thread, locks the field and dims
 * buttons. Drafts are stored in MessageStore around show, hide and banned changes.
 */
package com.dalveno.ui.conversation.bars;

import android.support.v4.app.FragmentTransaction;
import ai.evroza.videochat.AccountUtils;
import ai.evroza.videochat.ActivityState;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.ApiException;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.TaskCallback;
import ai.evroza.videochat.ChatActionsFragment;
import ai.evroza.videochat.ContactHelper;
import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.ConversationInputHandler;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.FirebaseAnalyticsTracker;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.InputBar;
import ai.evroza.videochat.LinkPreviewManager;
import ai.evroza.videochat.MessageStore;
import ai.evroza.videochat.NetworkUtils;
import ai.evroza.videochat.PermissionChecker3;
import ai.evroza.videochat.PhoneNumberHelper;
import ai.evroza.videochat.R;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.VideoRecordFragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.RichUrlEntry;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.ConversationInputBar;
import com.dalveno.ui.conversation.ConversationInputPanel;
import com.dalveno.ui.conversation.LayoutBlockableLinearLayout;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the input bar for one conversation. It listens for delivery updates to recompute banned
 * state, handles clicks on its own buttons, and reacts to input-panel changes by swapping button
 * icons. Most work that touches MessageStore or the network runs through ThreadDispatcher.execute,
 * and the results come back through ThreadDispatcher.postToMain, so view fields are only mutated
 * from posted runnables or UI callbacks.
 */
public class TextInputBar extends LinearLayout
        implements MessageStore.ConversationUpdateCountedListener, InputBar,
        View.OnClickListener, ConversationInputPanel.PanelListener {

    /**
     * Its image is swapped in afterTextChanged only when the text crosses between empty and
     * non-empty. A click on it sends only while hasSendableText is true.
     */
    ImageButton sendButton;
    ImageView morePointView;
    /**
     * Set in updateMorePoint from the conversation id. When it is false, the dot stays hidden
     * whatever the stored preference says.
     */
    private boolean showMorePoint = true;

    RelativeLayout linkPreviewLayout;
    ImageView previewImage;
    ImageView loadingIcon;
    ImageView closePreviewButton;
    FrameLayout previewContainer;
    EmojiconEditText inputEdit;

    TextView previewTitle;
    TextView previewDescription;
    TextView previewHost;
    /**
     * Created in setup and bound to this view through InputBarHandler. showSendButtons and
     * afterTextChanged post to it without a null check, so both rely on setup having already run.
     */
    private Handler uiHandler;
    /**
     * Filled on the main thread by showLinkPreview and completed with image size in the fetch
     * task. The send click reads it: when the preview image is not showing, img is blanked before
     * a rich URL is sent.
     */
    public RichUrlEntry richUrlEntry;
    /**
     * Written by the background fetch task and read afterwards by a main-thread runnable. A newer
     * fetch can overwrite it before that runnable runs.
     */
    private LinkPreviewManager.LinkPreview linkPreview;
    private ObjectAnimator rotationAnimator;
    private ImageButton cameraButton;
    private ImageButton pictureButton;
    private ImageButton moreButton;
    /**
     * Holds whether the text was non-empty after the previous afterTextChanged. Comparing it with
     * the new emptiness detects a crossing.
     */
    boolean hadText = false;

    /**
     * Starts true and can be replaced by the config key in setup. setup passes it straight to
     * setFocusable, so the field is focusable only when it is true. Touch-down expands to send
     * mode only when it is true, and onClick shows the disabled-content snackbar only when it is
     * false.
     */
    boolean actionDisabled = true;
    /**
     * A string resource id shown as a snackbar on any click while actionDisabled is false. Zero
     * means no message is shown and the click carries on.
     */
    private int disabledContentResId = 0;
    /**
     * Cleared before a draft is put back programmatically in show. The next onTextChanged then
     * skips forwarding to the responder once and switches it back on, so a restored draft is not
     * reported as user typing.
     */
    private boolean textWatcherEnabled = true;
    private boolean dynamicMenuEnabled = false;
    /**
     * Written by a worker thread in setBannedMode for NOT_BANNED and read by the runnable that
     * worker posts to the main thread.
     */
    private String savedDraft = "";

    View callButton;

    /**
     * Alpha applied to tool buttons while banned. normalAlpha restores them.
     */
    private final float bannedAlpha = 0.6f;
    private final float normalAlpha = 1.0f;

    ImageView plusIcon;
    ImageButton voiceButton;
    ImageButton emojiButton;
    ImageButton toggleButton;
    ImageButton dynamicMenuButton;
    FrameLayout toolsContainer;

    ConversationInputHandler actionResponder;
    ConversationActivity conversationActivity;
    /**
     * -1 means no rotation has happened yet. setPlusRotated compares it with the current time so
     * it animates only when more than 500 ms have passed since the previous change.
     */
    private long lastRotateTime = -1L;
    private boolean plusRotated = false;
    /**
     * Set when the emoji panel opens. In updateFocusState it makes the field take focus again
     * instead of collapsing to tool buttons, and then it is cleared.
     */
    private boolean keepFocusFlag = false;
    /**
     * Mirrors non-empty normalized text. It gates the send button click and picks the send icon.
     */
    private boolean hasSendableText = false;
    /**
     * Set by the paste callback and reset at the start of every fetchLinkPreview. Besides logging,
     * it is not read.
     */
    private boolean isPaste = false;
    /**
     * Makes animatePreviewOut run once per successful fetch. It is set true again when a preview
     * arrives and false when the slide-out starts.
     */
    private boolean canAnimatePreview = true;
    /**
     * The last URL token a preview was requested for, without the added scheme. A repeated token
     * stops the scan, so the same URL is not fetched again. Text that no longer contains it clears
     * the field and hides the preview.
     */
    private String savedUrl;

    private VideoRecordFragment mediaFragment;

    /**
     * Delegates hardware key events to the responder. It returns false, leaving the key to the
     * field, when no responder is set yet.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override public boolean onKey(View viewF, int keyCode, KeyEvent eventF) {
            if (actionResponder!=null) {
                return actionResponder.onKey(viewF, keyCode, eventF);
            } else {
                return false;
            }
        }
    };
    /**
     * Registered with setmOnPasteCallback. When invoked, it only marks isPaste and logs the
     * trimmed current text.
     */
    private EmojiconEditText.a pasteCallback = new EmojiconEditText.a() {
        @Override
        public void a() {
            isPaste = true;
            String oriText = inputEdit.getText().toString().trim();
            FileLogger.info("[kt] onPaste isPaste:" + isPaste + ",text:" + oriText);
        }
    };
    /**
     * Wall-clock time of the last preview lookup started from afterTextChanged. It is used as a
     * 200 ms throttle.
     */
    private long lastTextChangeTime = 0;
    /**
     * Splits text into runs of URL-like characters; spaces and most punctuation outside the set
     * end a token. For example, "see a.com/x?y=1 now" yields "see", "a.com/x?y=1" and "now". Each
     * token is then checked against Patterns.WEB_URL in full.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("[-_A-Za-z0-9+%/#&=.:?]+");
    /**
     * Reset to HTTP_OK before each fetch and replaced with the response code when the preview call
     * throws ApiException.
     */
    private int linkErrorCode;
    private String pendingText = "";
    /**
     * Drives send-mode expansion, responder progress notifications, text direction, the link
     * preview and collapsing to tool buttons after the field empties.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sF, int startF, int countF, int afterF) {}
        @Override
        public void onTextChanged(CharSequence sF, int startF, int beforeF, int countF) {
            FileLogger.info("[kt] onTextChanged s:" + sF + ",start:" + startF + ",before:" + beforeF + ",count:" + countF);
            // When the field has just been cleared, gravity is put back to left so the next text
            // starts left-aligned, whatever direction the previous text had.
            if (countF == 0 && TextUtils.isEmpty(sF)) {
                inputEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            // The responder hears about every change except the first one after textWatcherEnabled
            // was cleared. It is called without a null check, so it needs setup to have set
            // actionResponder.
            if (null != inputEdit && textWatcherEnabled) {
                actionResponder.onFileProgress(inputEdit.getText().toString(),
                        startF, beforeF, countF);
            }
            // Re-arms the watcher after the one skipped notification.
            if (!textWatcherEnabled) {
                textWatcherEnabled = true;
            }
            // Any non-empty text forces send mode, including text set programmatically.
            if (!TextUtils.isEmpty(sF)) {
                showSendButtons();
            }
        }

        @Override
        public void afterTextChanged(Editable textF) {
            String sTextF = null;
            if (textF != null) {
                sTextF = normalizeText(textF.toString());
                // Throttles preview lookups. For example, with edits at 0 ms, 150 ms and 250 ms,
                // only the first and third start a lookup, because 150 minus 0 is not over 200.
                // The margin reset undoes any earlier slide-out before a new preview may appear.
                if (System.currentTimeMillis() - lastTextChangeTime > 200) {
                    resetPreviewMargin();
                    lastTextChangeTime = System.currentTimeMillis();
                    fetchLinkPreview(textF.toString());
                }
            }

            // Computed on the normalized text, so text of only spaces and line breaks counts as
            // empty.
            final boolean empty = TextUtils.isEmpty(sTextF);

            // Empty or null text always hides the preview, even inside the 200 ms throttle window.
            if (textF==null || empty) {
                fetchLinkPreview(null);
            }

            if (!empty) {
                char first = sTextF.charAt(0);
                // Only the first character decides direction. A first character in U+0600..U+06FF
                // switches to right gravity, and any other character switches back to left.
                // Gravity is changed only when it currently holds the opposite value.
                final boolean isArabic = first >= '\u0600' && first <= '\u06FF';

                if (isArabic) {
                    if (null != inputEdit && inputEdit.getGravity() == (Gravity.LEFT | Gravity.CENTER_VERTICAL)) {
                        inputEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                } else if (null != inputEdit && inputEdit.getGravity() == (Gravity.RIGHT | Gravity.CENTER_VERTICAL)){
                    inputEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
            }

            // the text switched between empty and non-empty
            if (empty == hadText) {
                // Going empty shows the first send icon and blocks sending. Going non-empty shows
                // the other icon, allows sending and re-enables the activity root layout if it was
                // blocked.
                if (empty) {
                    hasSendableText = false;
                    sendButton.setImageResource(R.drawable.abc);
                } else {
                    hasSendableText = true;
                    sendButton.setImageResource(R.drawable.acc);
                    ConversationActivity activity = conversationActivity;
                    // The root layout is reached only while the activity is alive, and it is
                    // unblocked only if it is currently disabled.
                    if (activity != null && !activity.isFinishing()) {
                        LayoutBlockableLinearLayout layout = activity.mRootLayout;
                        if (layout != null && layout.isDisableLayout()) {
                            layout.setDisableLayout(false);
                        }
                    }
                }
            }
            hadText = !empty;

            // Restarts a 5000 ms countdown whenever the text is empty, so repeated deletions keep
            // pushing the collapse back instead of stacking runnables.
            if (textF==null || TextUtils.isEmpty(sTextF)) {
                uiHandler.removeCallbacks(collapseRunnable);
                uiHandler.postDelayed(collapseRunnable, 5000);
            }
        }
    };

    /**
     * Runs 5000 ms after showSendButtons or after the text empties. It does nothing once the
     * activity is finishing, because updateFocusState touches its views.
     */
    private Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity = conversationActivity;
            if (activity==null || activity.isFinishing()) {
                return;
            }
            updateFocusState();
        }
    };

    /**
     * Forwards focus changes to the responder together with this bar, so the responder can tell
     * which bar fired. It does nothing before a responder is set.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View vF, boolean hasFocusF) {
            ConversationInputHandler responder = actionResponder;
            if (responder!=null) {
                responder.onInputFocusChanged(TextInputBar.this, vF, hasFocusF);
            }
        }
    };

    /**
     * Installed only when keyboard-enter-to-send is configured. A send action or an Enter key
     * triggers a text send when the normalized text is non-empty.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, final int actionIdF, KeyEvent eventF) {
            if (DebugFlags.DEBUG) {
                FileLogger.info("mrp EditorInfo action id is send : " +
                        (EditorInfo.IME_ACTION_SEND == actionIdF) +
                        " ,keyCode : " +
                        (null == eventF ? "null" : eventF.getKeyCode()));
            }
            // The key event can be null for IME actions, so the Enter check guards it. Either
            // condition alone counts as a send request.
            if (EditorInfo.IME_ACTION_SEND == actionIdF || (null != eventF && eventF.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                EditText editText = TextInputBar.this.getInputEdit();
                if (editText != null && editText.getText() != null && !TextUtils.isEmpty(normalizeText(editText.getText().toString()))) {
                    actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SEND_TEXT_MESSAGE, TextInputBar.this);
                }
                // Returns true even when nothing was sent, so Enter on empty text is consumed and
                // adds no line break.
                return true;
            }
            return false;
        }
    };


    /**
     * Time of the last accepted click. It is shared by all buttons routed through onClick.
     */
    long lastClickTime = 0L;

    /**
     * Removes every line separator and then trims. For example, with "\n" as the separator, "
     * a\nb " becomes "ab". Null is returned unchanged. The separator is passed to replaceAll as a
     * regular expression, and the two branches differ only in how it is read.
     */
    private String normalizeText(String textF) {
        if (null != textF) {
            String lineSeparator = null;
            if (DeviceInfo.hasLineSeparatorApi()) {
                lineSeparator = java.lang.System.lineSeparator();
                textF = textF.replaceAll(lineSeparator, "");
            } else {
                lineSeparator = java.lang.System.getProperty("line.separator");
                textF = textF.replaceAll(lineSeparator, "");
            }
            textF = textF.trim();
        }
        return textF;
    }

    /**
     * Must find every child id here because the rest of the class uses these views without null
     * checks, except in setViewAlpha and setPictureIcon. The watcher is added last, after the
     * paste callback and the click and touch listeners.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toggleButton = (ImageButton) findViewById(R.id.go);
        inputEdit = (EmojiconEditText) findViewById(R.id.w2);
        inputEdit.setCursorVisible(true);
        inputEdit.setHint(R.string.axu);
        callButton = findViewById(R.id.mg);
        emojiButton = (ImageButton) findViewById(R.id.gn);
        sendButton = (ImageButton) findViewById(R.id.gf);
        dynamicMenuButton = (ImageButton) findViewById(R.id.ex);
        voiceButton = (ImageButton) findViewById(R.id.kd);

        morePointView = (ImageView) findViewById(R.id.a40);
        toolsContainer = (FrameLayout) findViewById(R.id.a4y);
        plusIcon = (ImageView) findViewById(R.id.a3x);

        linkPreviewLayout = (RelativeLayout) findViewById(R.id.a5o);
        loadingIcon = (ImageView) findViewById(R.id.a5l);
        closePreviewButton = (ImageView) findViewById(R.id.a5i);
        previewTitle = (TextView) findViewById(R.id.a5p);
        previewDescription = (TextView) findViewById(R.id.a5j);

        previewHost = (TextView) findViewById(R.id.a5n);
        previewContainer = (FrameLayout) findViewById(R.id.a5m);
        previewImage = (ImageView) findViewById(R.id.a5k);

        toggleButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        dynamicMenuButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        inputEdit.setOnClickListener(this);
        closePreviewButton.setOnClickListener(this);
        inputEdit.setOnTouchListener(touchListener);

        // Also collects the picture, camera and more buttons and registers the delivery listener.
        initButtons();

        // A long press acts as a voice-button click only while no input panel is shown. Otherwise
        // it returns false so the long press is not consumed.
        voiceButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View viewF) {
                if (!actionResponder.isInputPanelShown()) {
                    voiceButton.callOnClick();
                    return true;
                }
                return false;
            }
        });



        inputEdit.setmOnPasteCallback(pasteCallback);

        // Added after the other listeners, so text set before this point does not reach the
        // watcher.
        inputEdit.addTextChangedListener(textWatcher);
        inputEdit.setOnKeyListener(keyListener);
        inputEdit.setOnFocusChangeListener(focusListener);
    }

    /**
     * Removes the delivery listener before detaching so the store stops calling back into a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        MessageStore chatManager = UserDataManager.getChatManager();
        if (chatManager != null) {
            chatManager.removeDeliveryListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Looks up three optional buttons, routes their clicks to onClick and keeps references by id;
     * a missing id leaves its field null. It then starts a banned-state refresh and registers for
     * delivery updates.
     */
    private void initButtons() {
        int[] buttonIds = new int[] {
                R.id.l6,
                R.id.lc,
                R.id.kl
        };

        for(int btnId : buttonIds){
            ImageButton button = (ImageButton) findViewById(btnId);
            if(button != null){
                button.setOnClickListener(this);
                switch (btnId){
                    case R.id.kl:
                        cameraButton = button;
                        break;
                    case R.id.lc:
                        pictureButton = button;
                        break;
                    case R.id.l6:
                        moreButton = button;
                        break;
                    default:
                        break;
                }
            }
        }
        // Before setup has run, conversationActivity is null and the background check returns
        // without change. setup calls it again once the activity is known.
        refreshBannedState();

        MessageStore chatManager = UserDataManager.getChatManager();
        if (chatManager != null) {
            chatManager.addDeliveryListener(this);
        }
    }

    /**
     * Hides the more dot for conversation ids matching the PhoneNumberHelper checks. For other
     * ids, it shows the dot only until the more button has been clicked once, which stores
     * morePoint as true.
     */
    private void updateMorePoint() {
        String phoneNumber = null;
        if (conversationActivity != null) {
            phoneNumber = conversationActivity.mConversationId;
        }
        boolean is809 = PhoneNumberHelper.isNumber809Strict(phoneNumber);
        if (PhoneNumberHelper.isNumber802Or803(phoneNumber) ||
                PhoneNumberHelper.isNumber803(phoneNumber) ||
                is809) {
            showMorePoint = false;
        } else {
            showMorePoint = true;
        }

        // Visibility is applied on the main thread and skipped if the activity is no longer alive.
        // getMorePoint dereferences the activity inside this runnable.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(conversationActivity)) {
                    return;
                }
                if(showMorePoint) {
                    if (!getMorePoint()) {
                        morePointView.setVisibility(VISIBLE);
                    } else {
                        morePointView.setVisibility(GONE);
                    }
                } else {
                    morePointView.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Binds the activity and responder, so it must run after inflation and before any typing or
     * clicks. If the activity is null or finishing, it returns right after creating the handler
     * and skips the config map, the focusable flags and listener registration.
     */
    @Override
    public void setup(ConversationActivity conversationActivity,
                      ConversationInputHandler actionResponder, Object initialConfig) {
        this.conversationActivity = conversationActivity;
        this.actionResponder = actionResponder;
        // Each setup call replaces the handler. Callbacks posted to an earlier handler stay on
        // that one.
        uiHandler = new InputBarHandler(this);
        Activity activity = conversationActivity;
        // While the activity is alive, it refreshes banned state, updates the more dot and
        // attaches a VideoRecordFragment to container a_s. The conversation id is passed in the
        // fragment arguments under "extras.key.HID".
        if (activity!=null && !activity.isFinishing()){
            refreshBannedState();
            updateMorePoint();
            try {
                FragmentTransaction transaction = conversationActivity.getSupportFragmentManager().beginTransaction();
                ConversationInputBar conversationInputBar = conversationActivity.mInputBar;
                // The fragment is attached only when the activity's input bar exists and is in a
                // view hierarchy. Otherwise mediaFragment stays null and startVideoCall does
                // nothing.
                if (conversationInputBar != null && conversationInputBar.getParent() != null) {
                    VideoRecordFragment mediaFragment = new VideoRecordFragment();

                    conversationActivity.mPanelHelper=mediaFragment;
                    Bundle args = new Bundle();
                    args.putString("extras.key.HID", conversationActivity.mConversationId);
                    mediaFragment.setArguments(args);

                    transaction.replace(R.id.a_s, mediaFragment);
                    transaction.commitAllowingStateLoss();
                    this.mediaFragment = mediaFragment;

                }
            } catch (Exception e) {
                // Any failure while building or committing the fragment is logged and ignored, and
                // setup carries on with the config.
                FileLogger.info("got exception. do nothing");
            }
        } else {
            return;
        }
        // Each key is optional and applied in this order. The values must be of the cast types:
        // Boolean for the flags and Integer for disable_content. show_call_btn true hides the call
        // button. Enabling the dynamic menu shows its button and always hides the call button, and
        // show_input_method true requests focus.
        if (initialConfig != null && initialConfig instanceof Map) {
            Map<String, Object> config = (Map<String, Object> ) initialConfig;
            boolean showVideoCall = true;
            if (config.containsKey("config_key_keyboard_enter_send_message")) {
                Boolean value = (Boolean) config.get("config_key_keyboard_enter_send_message");
                setKeyBoardEnterSendMessage(value);
            }
            if (config.containsKey("config_key_disable_action")) {
                Boolean value = (Boolean)config.get("config_key_disable_action");
                actionDisabled = value;
            }
            if (config.containsKey("config_key_disable_content")) {
                int value = (Integer) config.get("config_key_disable_content");
                disabledContentResId = value;
            }
            if (config.containsKey("config_key_show_call_btn")) {
                Boolean value = (Boolean)config.get("config_key_show_call_btn");
                showVideoCall = value;
                if (showVideoCall) {
                    callButton.setVisibility(GONE);
                } else {
                    callButton.setVisibility(VISIBLE);
                }
            }
            if (config.containsKey("config_key_show_dynamic_menu_btn")) {
                Boolean value = (Boolean)config.get("config_key_show_dynamic_menu_btn");
                dynamicMenuEnabled = value;
                if (dynamicMenuEnabled) {
                    dynamicMenuButton.setVisibility(VISIBLE);
                    callButton.setVisibility(GONE);
                } else {
                    if (showVideoCall) {
                        callButton.setVisibility(GONE);
                    } else {
                        callButton.setVisibility(VISIBLE);
                    }
                }
            }
            if (config.containsKey("config_key_show_input_method")) {
                Boolean value = (Boolean) config.get("config_key_show_input_method");
                if (value) {
                    inputEdit.requestFocus();
                }
            }
        }

        // Focusability follows actionDisabled: true leaves the field focusable, false makes it
        // unfocusable.
        inputEdit.setFocusableInTouchMode(actionDisabled);
        inputEdit.setFocusable(actionDisabled);

        conversationActivity.updateLastActiveTime();
        MessageStore chatManager = UserDataManager.getChatManager();
        if (chatManager != null) {
            chatManager.addDeliveryListener(this);
        }

        // With the dynamic menu on, the picture and camera buttons are hidden. Otherwise the
        // static ChatActionsFragment.suppressPhotoEntry flag is set to true.
        if (dynamicMenuEnabled) {
            pictureButton.setVisibility(GONE);
            cameraButton.setVisibility(GONE);
        } else {
            ChatActionsFragment.suppressPhotoEntry = true;
        }
    }

    @Override
    public EmojiconEditText getInputEdit() {
        return this.inputEdit;
    }

    /**
     * Makes the bar visible, switches straight to voice input if that was the last panel, and
     * restores the stored draft on a worker thread.
     */
    @Override
    public void show() {
        FileLogger.info("InputBar: " + this + " is now shown");

        this.setVisibility(View.VISIBLE);

        final String id = (null == this.conversationActivity ? null :
                this.conversationActivity.mConversationId);

        MessageStore msgStore = null;
        if (conversationActivity != null && conversationActivity.mConversationAdapter != null) {
            msgStore = conversationActivity.mConversationAdapter.messageStore;
        }
        // The voice switch happens synchronously on the caller's thread, before the draft is
        // restored.
        if (msgStore!=null && !TextUtils.isEmpty(id)){
            handleInputPanelType(msgStore, id);
        }
        // Reads the last panel and the draft off the main thread. A non-empty draft is put back on
        // the main thread, and an empty one is written back as "".
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                 String conversationId = null;
                if (null != conversationActivity) {
                    conversationId = conversationActivity.mConversationId;
                }

                MessageStore msgStore = UserDataManager.getChatManager();
                if(null != msgStore && !TextUtils.isEmpty(conversationId)){
                    final int  lastPanel = msgStore.getLastPanel(conversationId);

                    final EditText editText = inputEdit;
                    final String draft = msgStore.getDraft(conversationActivity.mConversationId);
                    if (null != editText&& !TextUtils.isEmpty(draft)) {
                        // Cleared on the worker before posting, so the posted setText is not
                        // reported to the responder.
                        textWatcherEnabled = false;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                editText.setText(draft);
                                // While banned, the restored text is moved back out by
                                // setBannedMode. Otherwise the cursor goes to the end, and focus
                                // is requested only if the last panel was NORMAL or ANY.
                                if (bannedState == BANNED) {
                                    TextInputBar.this.setBannedMode(bannedState);
                                } else {
                                    editText.setSelection(draft.length());
                                    if (lastPanel == ((ConversationInputPanel.PanelType.INPUTPANEL_TYPE_NORMAL).getValue()) ||
                                            lastPanel == ((ConversationInputPanel.PanelType.INPUTPANEL_TYPE_ANY).getValue())) {
                                        editText.requestFocus();
                                    }
                                }
                            }
                        });
                    } else {
                        msgStore.saveDraft(conversationActivity.mConversationId, "");
                    }
                }
            }
        });
    }

    /**
     * Only a last panel of VOICE_MESSAGE_INPUT has an effect. It clears focus, scrolls to the
     * latest message if no panel is open, and opens voice input; ANY and all other values do
     * nothing.
     */
    void handleInputPanelType(MessageStore msgStore, String id) {
        final int lastInputType = msgStore.getLastPanel(id);
        if ((lastInputType != ConversationInputPanel.PanelType.INPUTPANEL_TYPE_ANY.getValue())) {
            if (lastInputType == ((ConversationInputPanel.PanelType.INPUTPANEL_TYPE_VOICE_MESSAGE_INPUT).getValue())) {
                inputEdit.clearFocus();
                actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, this);
                actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SHOW_VOICE_INPUT, this);
            }
        }
    }


    /**
     * Hides the bar and stores the trimmed text as the draft. Text and id are captured on the
     * calling thread, so later edits do not change what gets saved.
     */
    @Override
    public void hide() {
        FileLogger.info("InputBar: " + this +" is now hidden");

        this.setVisibility(View.GONE);

        final String id = (null != conversationActivity ? conversationActivity.mConversationId : null);

        final String draft = inputEdit.getText().toString().trim();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final MessageStore msgStore = UserDataManager.getChatManager();
                if (msgStore == null) return;
                msgStore.saveDraft(id, draft);
            }
        });
    }

    /**
     * Checks run in order: banned (snackbar only), no responder, disabled content message, the
     * responder's friend check, and then a 500 ms repeat-click guard. Only after all of these is
     * the action dispatched by view id. Clicks on camera, more and picture also log an analytics
     * event with a short label.
     */
    @Override
    public void onClick(final View v) {
        boolean blocked = false;
        // Blocked contacts get one fixed message. Otherwise the snackbar shows a formatted time
        // for the peer relative to the signed-in account.
        if (bannedState == BANNED) {
            if (ContactHelper.isBlockedContact(conversationActivity.mPeerContact)) {
                SnackbarUtils.showSnackbar(v, R.string.a46, -1);
            } else {
                final String lastTime = ContactHelper.formatTimestamp(conversationActivity, conversationActivity.mPeerContact, conversationActivity.mSelfContact.account);
                SnackbarUtils.showSnackbar(v, conversationActivity.getString(R.string.i0, lastTime), -1);
            }
            blocked = true;
        }
        if (blocked) {
        } else {
            if (actionResponder==null) {
                FileLogger.info("no action responder installed, could not perform action");
                return;
            }else if (!actionDisabled && disabledContentResId > 0){
                SnackbarUtils.showSnackbar(v, disabledContentResId, -1);
                return;
            } else if (conversationActivity != null && conversationActivity.mInputResponder.checkFriendOrToast(v)) {
                return;
            }

            // Clicks within 500 ms of the last accepted one are dropped. abs also treats a clock
            // moved back by less than 500 ms as a repeat.
            long now = System.currentTimeMillis();
            if (Math.abs(now - lastClickTime) < 500L) {
                return;
            }
            lastClickTime = now;

            String uiEventParam = "";
            switch (v.getId()) {
                case R.id.ex: {
                    openDynamicMenu();
                    break;
                }
                case R.id.kl: {
                    uiEventParam = "camera";
                    startVideoCall();
                    break;
                }
                case R.id.gn: {
                    openEmojiInput();
                    break;
                }
                case R.id.gf: {
                    // With sendable text, it sends a rich URL if the preview layout is visible and
                    // plain text otherwise. Afterwards the preview is hidden and savedUrl is
                    // cleared, so the same URL can be previewed again.
                    if (hasSendableText) {
                        if (linkPreviewLayout.getVisibility() == VISIBLE) {
                            // If the image area is hidden, or shown without an image, the rich URL
                            // goes out with an empty image. Either way richUrlEntry must already
                            // exist.
                            if (previewContainer.getVisibility() == GONE || (previewContainer.getVisibility() == VISIBLE && previewImage.getVisibility() == GONE)) {
                                richUrlEntry.img = "";
                            }
                            actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SEND_RICH_URL, this);
                        } else {
                            actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SEND_TEXT_MESSAGE, this);
                        }
                        linkPreviewLayout.setVisibility(GONE);
                        savedUrl = null;
                        reportEvbenexFeedback();
                    }
                    break;
                }
                case R.id.kd: {
                    openVoiceInput();
                    break;
                }
                case R.id.go: {
                    focusInput();
                    break;
                }
                case R.id.w2: {
                    expandInput();
                    break;
                }
                // Stores the dot as seen before opening the panel, so updateMorePoint then hides
                // it.
                case R.id.l6: {
                    uiEventParam = "more";
                    saveMorePoint(true);
                    openMorePanel();
                    updateMorePoint();
                    break;
                }
                case R.id.a5i: {
                    linkPreviewLayout.setVisibility(GONE);
                    break;
                }
                case R.id.lc: {
                    uiEventParam = "picture";
                    openPictureSelector();
                    break;
                }
                default: {
                    break;
                }
            }

            // Only the picture, camera and more branches set a label, so the other buttons log
            // nothing here.
            if(!TextUtils.isEmpty(uiEventParam)){
                Analytics.logEventWithParam(AppContext.getContext(), "message", "message_ui_actions", uiEventParam);
            }
        }
    }

    /**
     * Showing a panel delegates to onPanelTypeChanged. Hiding it restores the default emoji, voice
     * and picture icons and turns the plus back.
     */
    @Override
    public void onPanelVisibilityChanged(ConversationInputPanel panel, boolean visible) {
        ThreadUtils.ensureUiThread();

        if (visible) {
            onPanelTypeChanged(panel, panel.getInputPanelType());
        } else {
            setButtonImage(emojiButton, R.drawable.ac_);
            setButtonImage(voiceButton, R.drawable.acs);
            setPictureIcon(R.drawable.acj);
            setPlusRotated(false);
        }
    }
    /**
     * Picks icons from the panel type. Quick picture swaps only the picture icon, emoji manage
     * swaps the emoji icon, voice input swaps the voice icon, and MORE turns the plus. Any other
     * type falls back to defaults on every icon.
     */
    @Override
    public void onPanelTypeChanged(ConversationInputPanel panel, ConversationInputPanel.PanelType type) {
        ThreadUtils.ensureUiThread();

        boolean plusRotated = false;
        int pictureIconRes = R.drawable.acj;
        if (type == ConversationInputPanel.PanelType.INPUTPANEL_TYPE_QUICKLY_SEND_PICTURE) {
            setButtonImage(emojiButton, R.drawable.ac_);
            setButtonImage(voiceButton, R.drawable.acs);
            pictureIconRes = R.drawable.ack;
        } else if (type == ConversationInputPanel.PanelType.INPUTPANEL_TYPE_EMOJI_MANAGE_INPUT) {
            setButtonImage(emojiButton, R.drawable.acb);
            setButtonImage(voiceButton, R.drawable.acs);
        } else if (type == ConversationInputPanel.PanelType.INPUTPANEL_TYPE_VOICE_MESSAGE_INPUT) {
            setButtonImage(emojiButton, R.drawable.ac_);
            setButtonImage(voiceButton, R.drawable.acb);
        } else if (type == ConversationInputPanel.PanelType.INPUTPANEL_TYPE_MORE) {
            plusRotated = true;
            setButtonImage(emojiButton, R.drawable.ac_);
            setButtonImage(voiceButton, R.drawable.acs);
        }

        setPictureIcon(pictureIconRes);
        setPlusRotated(plusRotated);
    }
    /**
     * Keeps the last drawable id in the button's tag and skips setImageResource when it is
     * unchanged. This relies on nothing else using these buttons' tags.
     */
    static void setButtonImage(ImageButton button, int icon) {
        Object tag = button.getTag();
        if(tag!=null && tag instanceof Integer && ((Integer)tag).intValue()==icon){
            ///already set
        }else {
            button.setImageResource(icon);
            button.setTag(Integer.valueOf(icon));
        }
    }

    /**
     * Null counts as false. True makes the keyboard show a send action and installs the editor
     * listener; false clears both. setImeOptionsXor is called before setImeOptions in both
     * branches.
     */
    private void setKeyBoardEnterSendMessage(Boolean valueF) {
        Boolean val = null == valueF ? false : valueF;
        if (DebugFlags.DEBUG) {
            FileLogger.infoWithThrowable("mrp set key board enter send message : " +
                            val + " ,imeOptions : " + inputEdit.getImeOptions(),
                    new Throwable());
        }
        if (val) {
            inputEdit.setImeOptionsXor(true);
            inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
            inputEdit.setOnEditorActionListener(this.editorActionListener);
        } else {
            inputEdit.setImeOptionsXor(false);
            inputEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
            inputEdit.setOnEditorActionListener(null);
        }
    }

    /**
     * BANNED moves the trimmed text into the field's tag and into the stored draft, clears the
     * field, sets a blocked or banned hint and disables it. NOT_BANNED restores the stored draft
     * on the main thread only if the field is empty. Any other value, such as UNKNOWN, only
     * re-enables the field with the default hint.
     */
    public void setBannedMode(int mode) {
        if (null == inputEdit) return;
        if (mode == BANNED) {
            showSendButtons();

            final String text = inputEdit.getText().toString().trim();
            final String draft = text;
            // The tag keeps the text taken out of the field while it is disabled. NOT_BANNED
            // clears the tag again.
            inputEdit.setTag(draft);
            inputEdit.setText("");
            if (ContactHelper.isBlockedContact(conversationActivity.mPeerContact)) {
                inputEdit.setHint(R.string.a44);
            } else {
                inputEdit.setHint(R.string.a4u);
            }
            inputEdit.setEnabled(false);
            inputEdit.setFocusableInTouchMode(false);
            inputEdit.setFocusable(false);

            if (!TextUtils.isEmpty(text)) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        final String id = (null == conversationActivity ? null : conversationActivity.mConversationId);
                        final MessageStore msgStore = UserDataManager.getChatManager();
                        if (null != msgStore && !TextUtils.isEmpty(id)) {
                            msgStore.saveDraft(id, draft);
                        }
                    }
                });
            }
        } else if (mode == NOT_BANNED) {
            // Reads the draft and then clears it in the store on a worker thread. It hops to the
            // main thread to restore text, hint and focusability. The hint depends on whether the
            // toggle button is showing.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    String id = null;
                    if (null != conversationActivity) {
                        id = conversationActivity.mConversationId;
                    }

                    final MessageStore msgStore = UserDataManager.getChatManager();
                    if (null != msgStore && !TextUtils.isEmpty(id)) {
                        savedDraft = msgStore.getDraft(conversationActivity.mConversationId);
                    }
                    msgStore.saveDraft(conversationActivity.mConversationId, "");
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Text typed since banning is kept, and the stored draft is used only
                            // when the field is empty.
                            if (TextUtils.isEmpty(inputEdit.getText()) && !TextUtils.isEmpty(savedDraft)) {
                                inputEdit.setText(savedDraft);
                                inputEdit.setSelection(savedDraft.length());
                            }
                            inputEdit.setTag(null);
                            if (toggleButton != null && toggleButton.getVisibility() == View.VISIBLE) {
                                inputEdit.setHint(R.string.axt);
                            } else {
                                inputEdit.setHint(R.string.axu);
                            }
                            inputEdit.setEnabled(true);
                            inputEdit.setFocusableInTouchMode(true);
                            inputEdit.setFocusable(true);
                        }
                    });
                }
            });
        } else {
            // Used for UNKNOWN and for any other value. The field is re-enabled without touching
            // its text or tag.
            inputEdit.setHint(R.string.axu);
            inputEdit.setEnabled(true);
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.setFocusable(true);
        }
    }

    /**
     * Runs on a worker thread. It only acts for a conversation id whose friend is online and that
     * is neither the current user nor a contact of the current user. In that case visibility to
     * the login maps to BANNED when true and NOT_BANNED when false, and the result is applied on
     * the main thread.
     */
    public void refreshBannedState() {
        final int previousState = bannedState;
        ThreadDispatcher.execute(new Runnable() {
            public void run() {
                if (conversationActivity == null || conversationActivity.isFinishing()) return;
                String convId = conversationActivity.mConversationId;
                if (convId != null && ContactHelper.isFriendOnline(convId)) {
                    if (!ContactHelper.isCurrentUser(convId) && !ContactHelper.isCurrentUserContact(convId)) {
                        boolean newVis = ContactHelper.isVisibleToLogin(conversationActivity.mPeerContact, conversationActivity.mLoginInfo);
                        bannedState = newVis? BANNED:NOT_BANNED;
                        ThreadDispatcher.postToMain(new Runnable() {
                            public void run() {
                                setBannedMode(bannedState);
                                setViewAlphaByBanned(bannedState);
                            }
                        });
                    }
                }
            }
        });
    }

    // banned states kept in bannedState
    private static final int NOT_BANNED = 0;
    private static final int BANNED = 1;
    private static final int UNKNOWN = -1;
    /**
     * Written from worker threads and from delivery callbacks, and read on the main thread. It
     * starts as UNKNOWN, so setBannedMode only re-enables the field until a check assigns a state.
     */
    private int bannedState = UNKNOWN;
    /**
     * Acts only when the fourth argument equals the open conversation id. It refreshes the peer
     * contact from ContactManager, and then derives banned state before applying it on the main
     * thread.
     */
    @Override
    public void onConversationUpdateCounted(String conversationIdF, String messageIdF, LinkedHashMap<String, String> deliveryStatusF, String msF, int errorCodeF) {
        final int previousState = bannedState;
        if (conversationActivity == null)
            return;
        String currentConversationId = conversationActivity.mConversationId;
        // If the contact manager has no entry, the previous mPeerContact is kept for the
        // visibility check.
        if (currentConversationId != null && currentConversationId.equals(msF)) {
            ContactManager contactManager = UserDataManager.getContactManager();
            if (contactManager != null) {
                ContactEntry contact = contactManager.getContact(msF);
                if (contact != null) {
                    conversationActivity.mPeerContact = contact;
                }
            }

            // Any result of 0 or more is taken as the state. Otherwise the current user or their
            // contact gets UNKNOWN, and anyone else gets errorCodeF stored as the state.
            int changedState = ContactHelper.getGroupEventVisibility(conversationActivity.mPeerContact, conversationIdF, messageIdF,
                    deliveryStatusF, errorCodeF);
            if (changedState > UNKNOWN) {
                bannedState = changedState;
            } else {
                if (ContactHelper.isCurrentUser(currentConversationId) || ContactHelper.isCurrentUserContact(currentConversationId)) {
                    bannedState = UNKNOWN;
                } else {
                    bannedState = errorCodeF;
                }
            }

            // Posted so that view changes run on the main thread, whichever thread delivered the
            // update.
            ThreadDispatcher.postToMain(new Runnable() {
                public void run() {
                    setBannedMode(bannedState);
                    setViewAlphaByBanned(bannedState);
                }
            });
        }

    }

    public void setViewAlpha(View v, float alpha) {
        if (v == null) {
            return;
        }
        v.setAlpha(alpha);
    }

    /**
     * Only BANNED dims. Every other value, UNKNOWN included, restores full alpha, and null buttons
     * are skipped by setViewAlpha.
     */
    public void setViewAlphaByBanned(int bannedState) {
        if (bannedState == BANNED) {
            setViewAlpha(emojiButton, bannedAlpha);
            setViewAlpha(voiceButton, bannedAlpha);
            setViewAlpha(pictureButton, bannedAlpha);
            setViewAlpha(cameraButton, bannedAlpha);
            setViewAlpha(plusIcon, bannedAlpha);
            setViewAlpha(toggleButton, bannedAlpha);

        } else {
            setViewAlpha(emojiButton, normalAlpha);
            setViewAlpha(voiceButton, normalAlpha);
            setViewAlpha(pictureButton, normalAlpha);
            setViewAlpha(cameraButton, normalAlpha);
            setViewAlpha(plusIcon, normalAlpha);
            setViewAlpha(toggleButton, normalAlpha);
        }
    }

    /**
     * Sets an analytics user property and logs an event only when the conversation id passes
     * isFeedbackAccount, or failing that, isNumber809Strict. Any other conversation logs nothing.
     */
    private void reportEvbenexFeedback() {
        ConversationActivity activity = conversationActivity;
        boolean isNumber809Strict = PhoneNumberHelper.isNumber809Strict(activity.mConversationId);
        if (AccountUtils.isFeedbackAccount(activity.mConversationId)){
            FirebaseAnalyticsTracker.getInstance().setUserProperty("evbenexInteractive", "interactive_with_evbenex", "evbenexFeedback");
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "interactive_with_evbenex", "interactive_with_evbenex", "evbenexFeedback");
        } else if(isNumber809Strict) {
            FirebaseAnalyticsTracker.getInstance().setUserProperty("evbenexInteractive", "interactive_with_evbenex", "evbenexTeam");
            Analytics.logAlternateEventWithParam(AppContext.getContext(), "interactive_with_evbenex", "max_call_duration", "evbenexTeam");
        }
    }

    /**
     * Hides the preview unless the text still contains the saved URL. It then scans tokens for the
     * first full Patterns.WEB_URL match and starts one background fetch for it. Because of the
     * break at the end of the loop, a text holding several URLs previews only the first new one.
     */
    private void fetchLinkPreview(String text) {
        isPaste = false;
        // Keeping the preview needs non-empty text and either no saved URL or text still
        // containing it. Otherwise the saved URL is dropped and the layout is hidden after 50 ms.
        if (!TextUtils.isEmpty(text) && (savedUrl == null || text.contains(savedUrl))) {

        } else {
            savedUrl = null;
            showLinkPreview(null, null, 50);
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Tokens that fail the full WEB_URL match are skipped. The first one that passes ends the
        // scan, either by matching savedUrl or by starting a fetch.
        final Matcher matcherDomain = URL_PATTERN.matcher(text);
        while (matcherDomain.find()) {
            String targetUrl = matcherDomain.group();
            Matcher urlMatcher = Patterns.WEB_URL.matcher(targetUrl);
            if (!urlMatcher.matches()) {
                continue;
            }

            // A token equal to the saved URL means its preview is already requested, so the scan
            // stops without a new fetch.
            if(savedUrl != null && savedUrl.equals(targetUrl)) {
                break;
            }
            savedUrl = targetUrl;
            if (!isHttpUrl(targetUrl)) {
                targetUrl = "https://" + targetUrl;
            }
            FileLogger.info("[kt] getLinkPreviewInfoAndShow mSavedUrl:" + savedUrl + ", finalUrl:" + targetUrl);
            final String finalUrl = targetUrl;
            linkErrorCode = HttpURLConnection.HTTP_OK;

            // Runs the network call off the main thread. An ApiException leaves linkPreview null
            // with linkErrorCode set, and a preview without a title shows nothing.
            ThreadDispatcher.execute(new TaskCallback() {
                @Override
                public void runTask() {
                    try {
                        linkPreview = LinkPreviewManager.getLinkPreview(conversationActivity.mLoginInfo, finalUrl);
                    } catch (ApiException e) {
                        linkPreview = null;
                        linkErrorCode = e.responseCode;
                        FileLogger.error("[kt] linkPreview failed!, errorCode:" + e.responseCode + ", errorMsg:" + e.getDetailMessage());
                    }
                    // A preview with a title is shown at once with the spinner. If it has an
                    // image, message 1000 is queued 30000 ms later to slide the preview out should
                    // loading still be showing then. Without an image, message 1001 hides the
                    // image area immediately.
                    if (linkPreview != null) {
                        FileLogger.info("[kt] success getLinkPreview:" + linkPreview);
                        canAnimatePreview = true;
                        if (!TextUtils.isEmpty(linkPreview.title)) {
                            showLinkPreview(linkPreview, text, 0);
                            Message message = Message.obtain();
                            if (!TextUtils.isEmpty(linkPreview.image)) {
                                message.what = 1000;
                                if (uiHandler != null) {
                                    uiHandler.sendMessageDelayed(message, 30000);
                                }
                            } else {
                                message.what = 1001;
                                if (uiHandler != null) {
                                    uiHandler.sendMessage(message);
                                }
                            }

                            if (!TextUtils.isEmpty(linkPreview.image) && !TextUtils.isEmpty(savedUrl) && (savedUrl.equals(linkPreview.url) || ("https://" + savedUrl).equals(linkPreview.url))) {
                                Bitmap btp = null;
                                MessageStore messageStore = UserDataManager.getChatManager();
                                if (messageStore != null) {
                                    FileLogger.info("[kt] mLinkPreview.image:" + linkPreview.image);
                                    btp = messageStore.getUrlBitmap(linkPreview.image);
                                    // The bitmap cache in MessageStore is checked first. Only on a
                                    // miss are the bytes downloaded, stored and decoded back
                                    // through the cache.
                                    if (btp == null) {
                                        byte[] imageBuf = NetworkUtils.downloadBytes(linkPreview.image);
                                        if (imageBuf != null && imageBuf.length > 0) {
                                            messageStore.putUrlBitmap(linkPreview.image, imageBuf);
                                            btp = messageStore.getUrlBitmap(linkPreview.image);
                                        }
                                    }

                                    // When the preview gives no dimensions, the downloaded
                                    // bitmap's width and height fill imgW and imgH, but only if
                                    // richUrlEntry already describes this URL.
                                    if (null != btp && null != richUrlEntry && TextUtils.isEmpty(linkPreview.imgWidth) && TextUtils.isEmpty(linkPreview.imgHeight) && linkPreview.url.equals(richUrlEntry.url)) {
                                        richUrlEntry.imgW = String.valueOf(btp.getWidth());
                                        richUrlEntry.imgH = String.valueOf(btp.getHeight());
                                    }
                                }
                                // Crops the bitmap to the preview image's layout size before
                                // posting, so the main thread only sets it.
                                final Bitmap finalBtp = scaleBitmapToView(btp, previewImage);
                                FileLogger.info("[kt] getLinkPreviewInfoAndShow btp:" + finalBtp);
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Acts only if richUrlEntry still describes this preview.
                                        // Without a bitmap, the preview slides out and the pending
                                        // 30 s message is removed so it does not fire later.
                                        if (linkPreview.url.equals(richUrlEntry.url)) {
                                            loadingIcon.clearAnimation();
                                            if (finalBtp != null) {
                                                previewContainer.setVisibility(VISIBLE);
                                                previewImage.setImageBitmap(finalBtp);
                                                loadingIcon.setVisibility(GONE);
                                                previewImage.setVisibility(VISIBLE);
                                            } else {
                                                animatePreviewOut();
                                                uiHandler.removeMessages(1000);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
            break;
        }
    }

    /**
     * Puts the image container's start margin back to 0 and undoes animatePreviewOut. API levels
     * above 17 set the start margin, and older ones set all four margins.
     */
    private void resetPreviewMargin() {
        ViewGroup.LayoutParams layoutParams = previewContainer.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams =(ViewGroup.MarginLayoutParams)layoutParams;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                marginLayoutParams.setMarginStart(0);
            } else {
                marginLayoutParams.setMargins(0, 0, 0, 0);
            }
            previewContainer.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * Accepts http, https and ftp prefixes only. Empty or null returns false.
     */
    public static boolean isHttpUrl(String url) {
        if (!TextUtils.isEmpty(url) && (
                url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")
        )) {
            return true;
        }
        return false;
    }

    /**
     * Returns the input unchanged if either argument is null. Otherwise it hands the view's layout
     * width and height to ImageUtils.cropCenter.
     */
    private Bitmap scaleBitmapToView(Bitmap btp, View view) {
        if (btp == null || view == null) {
            return btp;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        return ImageUtils.cropCenter(btp, false, layoutParams.width, layoutParams.height);
    }

    /**
     * Posted with a delay, and skipped if the activity is gone. It shows the layout only when both
     * the preview and savedUrl are non-null at run time; otherwise it hides it. Calls with null
     * use a 50 ms delay, and a fetched preview uses 0.
     */
    private void showLinkPreview(final LinkPreviewManager.LinkPreview preview, final String msg, int delay) {
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(conversationActivity)) {
                    return;
                }
                if (preview != null && savedUrl != null) {
                    linkPreviewLayout.setVisibility(VISIBLE);
                    previewContainer.setVisibility(VISIBLE);
                    loadingIcon.setVisibility(VISIBLE);
                    previewImage.setVisibility(GONE);
                    loadingIcon.setImageResource(R.drawable.agq);
                    Animation animation = loadingIcon.getAnimation();
                    // The spinner is restarted only if it is not already running, so repeated
                    // previews do not reset its rotation.
                    if (animation == null || animation.hasEnded()) {
                        startRotateAnimation(loadingIcon);
                    }

                    if (!TextUtils.isEmpty(preview.title)) {
                        previewTitle.setText(preview.title);
                        previewTitle.setVisibility(VISIBLE);
                    }

                    if (!TextUtils.isEmpty(preview.description)) {
                        previewDescription.setText(preview.description);
                        previewDescription.setVisibility(VISIBLE);
                    } else {
                        previewDescription.setVisibility(GONE);
                    }

                    // The host comes from the parsed URL. An unparsable URL leaves the previous
                    // host text, and the site name is used only when the URL is empty.
                    if (!TextUtils.isEmpty(preview.url)) {
                        try {
                            URL url = new URL(preview.url);
                            final String host = url.getHost();
                            previewHost.setText(host);
                        } catch (MalformedURLException e) {
                            FileLogger.error("Alex MalformedURLException:" + e.getMessage());
                        }
                    } else {
                        previewHost.setText(preview.site);
                    }

                    // Reused across previews. Every field is overwritten here, so nothing from an
                    // earlier URL survives except through imgW and imgH set later by the fetch.
                    if (richUrlEntry==null) {
                        richUrlEntry = new RichUrlEntry();
                    }
                    richUrlEntry.img = preview.image;
                    richUrlEntry.desc = preview.description;
                    richUrlEntry.text = preview.title;
                    richUrlEntry.url = preview.url;
                    richUrlEntry.msg = msg;
                    richUrlEntry.imgW = preview.imgWidth;
                    richUrlEntry.imgH = preview.imgHeight;
                    richUrlEntry.type = preview.type;

                } else {
                    linkPreviewLayout.setVisibility(GONE);
                }
            }
        }, delay);
    }

    /**
     * Turns 360 * 50 = 18000 degrees over 30000 ms, that is 50 turns at 600 ms each, around its
     * own center at constant speed. The duration matches the 30000 ms delay of message 1000.
     */
    private void startRotateAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360 * 50, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            rotateAnimation.setInterpolator(linearInterpolator);
            rotateAnimation.setDuration(30000);
            view.startAnimation(rotateAnimation);
        }
    }

    /**
     * Holds the bar through a WeakReference, so a delayed message (up to 30 s) does not keep a
     * detached bar alive. Messages that arrive after the bar is collected are ignored.
     */
    static class InputBarHandler extends Handler {
        private WeakReference<TextInputBar> barRef;
        public InputBarHandler(TextInputBar textInputBar) {
            barRef = new WeakReference<>(textInputBar);
        }

        @Override
        public void handleMessage(Message message) {
            TextInputBar textInputBar = barRef.get();
            if (textInputBar != null && textInputBar.loadingIcon != null && textInputBar.previewContainer != null) {
                switch (message.what) {
                    // Arrives 30 s after an image preview was shown. If the spinner and container
                    // are still visible, the image never loaded, so the spinner stops and the
                    // container slides out.
                    case 1000:
                        if (textInputBar.loadingIcon.getVisibility() == VISIBLE && textInputBar.previewContainer.getVisibility() == VISIBLE) {
                            textInputBar.loadingIcon.clearAnimation();
                            textInputBar.animatePreviewOut();
                        }
                        break;
                    // Sent for previews without an image. It stops the spinner if it is showing
                    // and hides the image container.
                    case 1001:
                        if (textInputBar.loadingIcon.getVisibility() == VISIBLE && textInputBar.previewContainer.getVisibility() == VISIBLE) {
                            textInputBar.loadingIcon.clearAnimation();
                        }
                        if (textInputBar.previewContainer != null) {
                            textInputBar.previewContainer.setVisibility(GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shifts the image container's start margin from 0 to minus its width over 500 ms. For
     * example, with a width of 300 and the animator at 50, the margin is -150. canAnimatePreview
     * lets only one slide-out run until the next successful fetch.
     */
    private void animatePreviewOut() {
        if (!canAnimatePreview) {
            return;
        }
        canAnimatePreview = false;
        final float containerShade = previewContainer.getWidth();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(500);
        valueAnimator.setRepeatCount(0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator counts 0..100 and is negated to a percentage of the captured width,
                // so the container moves out toward the start edge.
                int val = (Integer) animation.getAnimatedValue();
                val = 0 - val;
                float marginF = val * containerShade / 100;
                ViewGroup.LayoutParams layoutParams = previewContainer.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginLayoutParams.setMarginStart((int) marginF);
                    } else {
                        marginLayoutParams.setMargins((int)marginF, 0, 0, 0);
                    }
                    previewContainer.setLayoutParams(marginLayoutParams);
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Replaces the text, re-enables the field even if it was disabled, puts the cursor at the end
     * and focuses it. A null text would fail on length().
     */
    public void setInputText(String text) {
        if (inputEdit != null) {
            inputEdit.setText(text);
            inputEdit.setEnabled(true);
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.setFocusable(true);
            inputEdit.setSelection(text.length());
            inputEdit.requestFocus();
        }
    }

    public void setPictureIcon(int resId) {
        if (pictureButton == null) {
            return;
        }
        pictureButton.setImageResource(resId);
    }

    /**
     * Does nothing if the icon is missing or the state is unchanged. Any running rotation is ended
     * first. Otherwise it animates between 0 and 45 degrees over 120 ms and swaps the drawable
     * when the animation ends.
     */
    public void setPlusRotated(final boolean rotated) {
        if (plusIcon != null && this.plusRotated != rotated) {
            this.plusRotated = rotated;
            if (rotationAnimator != null) {
                rotationAnimator.end();
            }

            long time = System.currentTimeMillis();
            // A second change within 500 ms of the previous one jumps straight to the final angle
            // and drawable without animating.
            boolean animate = lastRotateTime == -1 || time - lastRotateTime > 500;
            lastRotateTime = time;

            if (animate) {
                if (this.plusRotated) {
                    rotationAnimator = ObjectAnimator.ofFloat(plusIcon, "rotation", 0, 45);
                    rotationAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            plusIcon.setImageResource(R.drawable.ach);
                        }
                    });
                } else {
                    rotationAnimator = ObjectAnimator.ofFloat(plusIcon, "rotation", 45, 0);
                    rotationAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            plusIcon.setImageResource(R.drawable.acg);
                        }
                    });
                }

                rotationAnimator.setDuration(120);
                rotationAnimator.start();
            } else {
                if (this.plusRotated) {
                    plusIcon.setRotation(45);
                    plusIcon.setImageResource(R.drawable.ach);
                } else {
                    plusIcon.setRotation(0);
                    plusIcon.setImageResource(R.drawable.acg);
                }
            }
        }
    }

    /**
     * Sets keepFocusFlag so the next updateFocusState refocuses the field instead of collapsing.
     * It then scrolls if no panel is open, toggles the emoji panel and logs an analytics event.
     */
    private void openEmojiInput() {
        inputEdit.clearFocus();
        this.keepFocusFlag = true;
        actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, this);
        actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_EMOJI_INPUT, this);
        FirebaseAnalyticsTracker.getInstance().setUserProperty("msgType", "msg_type", "emoij");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "msg_type", "msg_type", "emoij");
    }

    /**
     * The panel type is recorded as 0 when no panel is shown or its type is null. After that, any
     * panel is hidden before the dynamic menu is toggled.
     */
    private void openDynamicMenu() {
        inputEdit.clearFocus();
        int lastPanelType = 0;
        if (conversationActivity.mInputPanel.getInputPanelType() != null && conversationActivity.mInputPanel.isShown()) {
            lastPanelType = conversationActivity.mInputPanel.getInputPanelType().getValue();
        }

        // remember the panel that was open before the dynamic menu
        MessageStore chatManager = UserDataManager.getChatManager();
        chatManager.setLastPanel(conversationActivity.mConversationId, lastPanelType);

        actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_HIDE_ANY_INPUT_PANEL, this);
        actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_DYNAMIC_MENU_PANEL, this);
    }

    private void openVoiceInput() {
        inputEdit.clearFocus();
        actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, this);
        actionResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_VOICE_INPUT, this);
        FirebaseAnalyticsTracker.getInstance().setUserProperty("msgType", "msg_type", "voice");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "msg_type", "msg_type", "voice");
    }

    /**
     * When requestReadStorage returns true, nothing else happens here. Actions are sent for the
     * activity's active input bar, not necessarily this one.
     */
    private void openPictureSelector() {
        if (PermissionChecker3.requestReadStorage(mediaFragment, 32)) {
            return;
        }

        if (conversationActivity == null || conversationActivity.isFinishing()) {
            return;
        }
        ConversationInputHandler inputResponder = conversationActivity.mInputResponder;
        ConversationInputHandler.InputAction acion = ConversationInputHandler.InputAction.INPUTACTION_CONFIRM_BUTTON_CLICKED;
        inputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, conversationActivity.mInputBar.getActiveInputBar());
        conversationActivity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_QUICKLY_SEND_PICTURE, conversationActivity.mInputBar.getActiveInputBar());
        FirebaseAnalyticsTracker.getInstance().setUserProperty("msgType", "msg_type", "photo");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "msg_type", "msg_type", "photo");
    }

    /**
     * Scrolls if no panel is open and toggles the more panel for the active input bar. It does
     * nothing while the activity is finishing.
     */
    private void openMorePanel() {
        if (conversationActivity == null || conversationActivity.isFinishing()) {
            return;
        }
        conversationActivity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, conversationActivity.mInputBar.getActiveInputBar());
        conversationActivity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_MORE, conversationActivity.mInputBar.getActiveInputBar());
    }

    /**
     * Delegates to the media fragment attached in setup. The analytics event is logged even when
     * no fragment was attached.
     */
    private void startVideoCall() {
        if (mediaFragment != null) {
            mediaFragment.checkAndStart();
        }
        FirebaseAnalyticsTracker.getInstance().setUserProperty("msgType", "msg_type", "video");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "msg_type", "msg_type", "video");
    }

    /**
     * Collapses to tool buttons but keeps the keyboard focus.
     */
    private void focusInput() {
        showToolButtons();
        inputEdit.requestFocus();
    }

    /**
     * With focus and empty text, it collapses unless keepFocusFlag asks to refocus once. Without
     * focus, it collapses only if the text is empty and the state is not BANNED. Non-empty text is
     * left in send mode.
     */
    private void updateFocusState() {
        if (inputEdit.hasFocus() && TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
            if (!keepFocusFlag) {
                showToolButtons();
            } else {
                inputEdit.requestFocus();
                keepFocusFlag = false;
            }
        } else if (!inputEdit.hasFocus() && TextUtils.isEmpty(inputEdit.getText().toString().trim()) && BANNED != bannedState) {
            showToolButtons();
            keepFocusFlag = false;
        }
    }

    /**
     * Triggered by tapping the field. It switches to send mode, which also restarts the collapse
     * countdown.
     */
    private void expandInput() {
        showSendButtons();
        inputEdit.requestFocus();
    }

    /**
     * Shows the tool row and hides the send controls, using one-line input. With the dynamic menu,
     * picture and camera are hidden again and its button is shown instead.
     */
    private void showToolButtons() {
        toggleButton.setVisibility(GONE);
        sendButton.setVisibility(GONE);
        toolsContainer.setVisibility(VISIBLE);
        pictureButton.setVisibility(VISIBLE);
        cameraButton.setVisibility(VISIBLE);
        voiceButton.setVisibility(VISIBLE);
        inputEdit.setHint(R.string.axu);
        inputEdit.setLines(1);

        if (dynamicMenuEnabled) {
            pictureButton.setVisibility(GONE);
            cameraButton.setVisibility(GONE);
            dynamicMenuButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the tools, allows up to three lines and restarts the 5000 ms collapse countdown. An
     * empty, unfocused field therefore returns to tool buttons by itself.
     */
    private void showSendButtons() {
        toggleButton.setVisibility(VISIBLE);
        sendButton.setVisibility(VISIBLE);
        toolsContainer.setVisibility(GONE);
        pictureButton.setVisibility(GONE);
        cameraButton.setVisibility(GONE);
        voiceButton.setVisibility(GONE);
        inputEdit.setHint(R.string.axt);
        inputEdit.setMaxLines(3);
        inputEdit.setMinLines(1);

        if (dynamicMenuEnabled) {
            dynamicMenuButton.setVisibility(GONE);
        }

        // Removing before posting keeps at most one pending collapse.
        uiHandler.removeCallbacks(collapseRunnable);
        uiHandler.postDelayed(collapseRunnable, 5000);


    }

    /**
     * Returns false so the field still handles the touch, including focus and cursor placement. On
     * touch-down it switches to send mode only when actionDisabled is true.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (actionDisabled) {
                    showSendButtons();
                }
            }

            return false;
        }
    };

    /**
     * Persists the more-dot flag in the "textInputSetting" preferences with a synchronous commit.
     * updateMorePoint therefore sees the new value right after.
     */
    private void saveMorePoint(boolean b) {
        Activity activity = conversationActivity;
        SharedPreferences preferences = activity.getSharedPreferences("textInputSetting",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("morePoint", b);
        editor.commit();
    }

    /**
     * Defaults to false, so the dot shows until the more button has been clicked once.
     */
    private boolean getMorePoint() {
        Activity activity = conversationActivity;
        SharedPreferences preferences = activity.getSharedPreferences("textInputSetting",
                Context.MODE_PRIVATE);
        return preferences.getBoolean("morePoint", false);
    }

    /**
     * Plain view constructors. All wiring happens in onFinishInflate and setup, so a bar built in
     * code without inflation has no child views.
     */
    public TextInputBar(Context context) {
        super(context);
    }

    public TextInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
