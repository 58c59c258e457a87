/*
 * Shows the after-call page for one contact. The arguments carry the contact hid, end type, app id
 * and an optional call-log JSON. onCreateView reads them and starts a background load of the
 * contact, its face and the enter-to-send setting. The main thread then sets the title, face and
 * visible buttons according to the end type. Buttons call back by phone, call again in-app, open
 * the conversation with typed text, or answer a quality prompt. A new page finishes an earlier one
 * that is still alive, and the call-log feedback is uploaded at most once.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.cmp.ContactFaceView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CallEndFragment extends BaseContainerFragment implements View.OnClickListener {

    private ViewGroup rootView;
    private ViewGroup inputBar;
    private EmojiconEditText inputEditText;
    private ImageButton closeButton;
    private ImageButton sendMsgButton;
    private InputMethodManager inputMethodManager;

    private TextView titleText;
    private ContactFaceView faceView;
    private Button callBackButton;
    private Button recallButton;
    private Button reportButton;

    private ViewGroup extraContainer;

    private String contactHid;

    /**
     * Stays -1 until read from the arguments. start accepts 1 to 8, and the title, button and
     * click logic branch on 2, 3, 5, 7 and 8.
     */
    private int callEndType = -1;

    /**
     * Chooses how recall places the call: 7 takes the callVideo path and any other value, the -1
     * default included, takes callVoice.
     */
    private int callAppId = -1;

    /**
     * Source of the feedback upload. submitFeedback sets it to null, so feedback goes out at most
     * once per page; an empty value also means no feedback.
     */
    private String callLogJson = null;

    /**
     * Static so a new page can reach the previous instance, weak so a finished activity is not
     * kept alive by it.
     */
    static WeakReference<Activity> activityRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity hostActivity = getActivity();

        if (activityRef != null) {
            Activity existingActivity = activityRef.get();
            final boolean alive = existingActivity != null && !existingActivity.isFinishing();
            if (alive && (existingActivity != hostActivity)) {
                // 这里有可能有同时起了多个CallEndActivity,一定要把之前起的finish掉
                existingActivity.finish();
            }
        }
        // Recorded after the check, so finishExisting and the next onCreate target this activity.
        activityRef = new WeakReference<>(hostActivity);
    }

    @Override
    protected int getPresentType() {
        return 3;
    }

    @Override
    protected void attachPage(DalvenoContainerActivity hostActivity, AppBarLayout appBar, YCTitleBar titleBar) {
        setTitleBarColor(R.color.gx);
    }

    /**
     * Closes the current page from outside. It does nothing if onPause already cleared the
     * reference or the activity is gone or finishing.
     */
    public static void finishExisting() {
        if (activityRef != null) {
            Activity existingActivity = activityRef.get();
            final boolean alive = existingActivity != null && !existingActivity.isFinishing();
            if (alive) {
                existingActivity.finish();
            }
        }
    }

    /**
     * Clears the shared reference whichever instance set it.
     */
    private void clearActivityRef() {
        if (activityRef != null) {
            activityRef = null;
        }
    }

    @Override
    public String getPageName() {
        return "callEnd";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.dm, container, false);

        inputBar = (LinearLayout) rootView.findViewById(R.id.mu);

        final Bundle args = getArguments();
        // Without arguments there is no contact to show, so only the input bar is looked up before
        // presentDefault.
        if (args == null) {
            presentDefault();

            return rootView;
        }

        inputEditText = (EmojiconEditText) rootView.findViewById(R.id.mq);
        titleText = (TextView) rootView.findViewById(R.id.mp);
        faceView = (ContactFaceView) rootView.findViewById(R.id.ms);
        callBackButton = (Button) rootView.findViewById(R.id.mt);
        recallButton = (Button) rootView.findViewById(R.id.mo);
        sendMsgButton = (ImageButton) rootView.findViewById(R.id.mr);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        closeButton = (ImageButton) rootView.findViewById(R.id.mn);

        // 负反馈
        reportButton = (Button) rootView.findViewById(R.id.nu);
        extraContainer = (ViewGroup) rootView.findViewById(R.id.nv);

        contactHid = args.getString("callEnd_hid");
        callEndType = args.getInt("callEnd_type", -1);
        callAppId = args.getInt("call_app_id", -1);
        // Defaults to an empty string, which submitFeedback treats as no feedback.
        callLogJson = args.getString("extra_call_log", "");

        // Starts the asynchronous load before listeners are attached; its view updates run later
        // on the main thread.
        loadContactInfo(contactHid, callEndType);

        inputEditText.addTextChangedListener(textWatcher);

        inputBar.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        sendMsgButton.setOnClickListener(this);

        callBackButton.setOnClickListener(this);
        recallButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);


        // Starts disabled; the text watcher enables it once the field holds non-blank text.
        sendMsgButton
                .setClickable(false);

        // Setting the preset text fires the watcher added above, so the send button becomes
        // clickable at once if the preset is non-blank.
        inputEditText.setText(R.string.sq);
        // 光标置在文字最后
        inputEditText.setSelection(inputEditText.getText().length());

        return rootView;
    }

    /**
     * Works off the UI thread. loadCallState first posts the enter-to-send setting, then the
     * contact, its call-back eligibility and its face are read. A main-thread step renders them.
     * With no contact manager nothing is rendered. The title is picked from the callEndType field
     * and button visibility from the type parameter; both come from the same argument.
     */
    private void loadContactInfo(final String hid, final int type) {

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                loadCallState();
                // 这里可能为空
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) {
                    return;
                }
                final ContactEntry entry = contactManager.getContact(hid);

                // 判断联系人是否可以回拨
                final boolean enableCall = canCallBackByHid(contactManager, entry);

                Bitmap bitmap = contactManager.getFace(hid);

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The load may finish after the page is gone, and then views are not
                        // touched.
                        if (isActivityFinishing()) {
                            return;
                        }
                        String name = ContactHelper.maskContactName(hid, entry);

                        int resId = R.string.st;
                        // Types 2, 3, 7 and 8 have their own title strings; 1, 4, 5 and 6 keep the
                        // default. Each is formatted with the masked contact name.
                        if (callEndType == 2) {
                            resId = R.string.su;
                        } else if (callEndType == 3) {
                            resId = R.string.ss;
                        } else if (callEndType == 5) {
                            resId = R.string.st;
                        } else if (callEndType == 7) {
                            resId = R.string.sr;
                        } else if (callEndType == 8){
                            resId = R.string.sw;
                        }

                        titleText.setText(getResources().getString(resId, name));
                        faceView.setFaceBitmap(bitmap);

                        // Only types 2 and 3 can show the call-back button, and only when
                        // canCallBackByHid allowed it. Type 8 makes the page a quality prompt:
                        // extras hidden, report button shown, recall and report buttons
                        // relabelled. Types 1, 4 and 6 reach presentDefault right after the title
                        // is set.
                        if (type == 2 || type == 3) {
                            callBackButton.setVisibility(
                                    enableCall ? View.VISIBLE : View.GONE);
                        } else if ( type == 5 ) {
                            callBackButton.setVisibility(View.GONE);
                        } else if ( type == 7) {
                            callBackButton.setVisibility(View.GONE);
                        }
                        else if ( type == 8){
                            extraContainer.setVisibility(View.GONE);
                            callBackButton.setVisibility(View.GONE);
                            reportButton.setVisibility(View.VISIBLE);
                            recallButton.setText(R.string.sx);
                            reportButton.setText(R.string.sy);
                        }
                        else {
                            presentDefault();
                        }
                    }
                });
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        hideKeyboard();
        // Removed before being added, so repeated resumes never register the watcher twice;
        // onPause removes it again.
        inputEditText.removeTextChangedListener(textWatcher);
        inputEditText.addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After pausing, this page is no longer the target of finishExisting or of the next
        // onCreate.
        clearActivityRef();
        inputEditText.removeTextChangedListener(textWatcher);

        // Leaving the page counts as no answer and sends opt -1, unless a button answer has
        // already sent the feedback.
        submitFeedback(-1);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.mn) {
            presentDefault();

        } else if (v.getId() == R.id.mu) {
            hideKeyboard();

        } else if (v.getId() == R.id.mr) {
            sendMessage();

        } else if (v.getId() == R.id.mo) {
            // 重新呼叫
            if (callEndType != 8) {
                recallContact();
            } else {
                // For type 8 this button carries the prompt's positive answer, so it sends opt 1
                // instead of calling back.
                submitFeedback(1);

                presentDefault();
            }
        } else if (v.getId() == R.id.mt) {
            dialContact();
        } else if (v == reportButton) {
            // Report button, visible only for type 8: sends opt 0, closes the page, then sends a
            // request through the "dalveno.connection" binder. Errors from that request are ignored.
            submitFeedback(0);

            presentDefault();

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    DalvenoServiceConnection svcStub = DalvenoServiceConnection.DalvenoServiceConnectionStub
                            .asInterface(BinderLookup.getBinder("dalveno.connection"));
                    if (svcStub != null) {
                        try {
                            svcStub.sendRequest(1, 1, null);
                        } catch (Throwable e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Wraps the stored call log as the session of a feedback object with one quality answer and
     * uploads it under the log's callid. For opt 1 the body is {session: log, feedback: {quiz:
     * {quality: {index: 1, opt: 1}}}}. callid falls back to an empty string. Malformed JSON skips
     * the upload. Either way the log is then cleared, so later calls such as the one in onPause do
     * nothing.
     */
    private void submitFeedback(int refuseOrNot) {
        if (TextUtils.isEmpty(callLogJson)) {
            // 无反馈
            return;
        }

        JSONObject fb = new JSONObject();
        String callId = null;

        try {
            JSONObject callLog = new JSONObject(callLogJson);
            callId = callLog.optString("callid", "");

            fb.put("session", callLog);

            JSONObject fb2 = new JSONObject();
            JSONObject quiz1 = new JSONObject();
            JSONObject dimen1 = new JSONObject();
            dimen1.put("index", 1);
            dimen1.put("opt", refuseOrNot);
            quiz1.put("quality",dimen1);
            fb2.put("quiz", quiz1);
            fb.put("feedback", fb2);
        } catch (JSONException e) {
            fb = null;
        }
        if (fb != null) {
            FeedbackRateHelper.uploadCallLog(callId, fb);
        }
        callLogJson = null;
    }

    /**
     * Opens a tel: view intent with the contact's number in international form. Any exception from
     * the conversion or from startActivity is swallowed, and the event is still logged and
     * presentDefault still runs.
     */
    private void dialContact() {
        try {
            String phoneNumber = PhoneNumberHelper.hidToInternationalNumber(contactHid);
            Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
            startActivity(dialIntent);
        } catch (Exception ex) {
        }

        Analytics.logNetworkEventWithParam("CallAction_1v1", "CallEndPage", "SysCall");

        presentDefault();
    }

    private void recallContact() {
        // App id 7 takes the camera-and-audio path; every other value takes audio only.
        if (callAppId == 7) {
            callVideo();
        } else {
            // 回拨默认使用语音通话
            callVoice();
        }
    }

    /**
     * A true result from the permission helper means a request was started, and the call then
     * resumes in onRequestPermissionsResult under code 1. Otherwise the contact check, the
     * readiness check and the call start run on a worker thread. Analytics is logged only after
     * the call is started.
     */
    private void callVoice() {
        if (PermissionChecker3.requestRecordAudio(this, 1)) {
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                // 黑名单检查并联系人验证
                if ( !ContactHelper.checkContactAllowed(rootView, contactHid)) {
                    return;
                }

                //检查音视频服务
                if ( !CallReadiness.checkCallReady(activity)) {
                    return;
                }

                CallHelper.startCall(activity, contactHid);
                Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_CallEnd");
            }
        });
    }

    /**
     * Asks for camera (code 16) first, then audio (code 2048), stopping at whichever needs a
     * request. onRequestPermissionsResult continues the chain from that code. With both held, the
     * same worker-thread checks as in callVoice run before the call is started.
     */
    private void callVideo() {
        if (PermissionChecker3
                .requestCameraFragment(this, 16)) {
            return;
        }

        if (PermissionChecker3
                .requestRecordAudio(this, 2048)) {
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                // 黑名单检查并联系人验证
                if ( !ContactHelper.checkContactAllowed(rootView, contactHid)) {
                    return;
                }

                //检查音视频服务
                if ( !CallReadiness.checkCallReady(activity)) {
                    return;
                }

                CallHelper.startVoiceCall(activity, contactHid);
                Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Video_CallEnd");

            }
        });
    }

    /**
     * Blank or whitespace-only text does nothing. Otherwise the contact's conversation opens with
     * the trimmed text as a one-element text payload, and presentDefault runs.
     */
    private void sendMessage() {
        String message = inputEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(message)) {

            Bundle bundle = new Bundle();
            bundle.putString("extra_send_msg_type", "text");
            bundle.putStringArray("extra_send_msg_data", new String[] {message});
            ConversationActivity.openConversationWithBundle(activity, contactHid, bundle);

            Analytics.logNetworkEventWithParam("CallAction_1v1", "CallEndPage", "SendMsg");

            presentDefault();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the edit text's window token, so it relies on onCreateView having found the field.
     */
    void hideKeyboard() {
        inputMethodManager
                .hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text counts as empty, matching the trim in sendMessage, so the
            // button is never enabled for text that would not be sent.
            boolean empty = s == null || "".equals(s.toString().trim());
            if (!empty) {
                sendMsgButton.setImageResource(R.drawable.acc);
                sendMsgButton.setClickable(true);
            } else {
                sendMsgButton.setImageResource(R.drawable.abc);
                sendMsgButton.setClickable(false);
            }
        }
    };

    /**
     * A null setting counts as off. When on, the IME action becomes Send and editorActionListener
     * handles it; when off, the action and the listener are both cleared.
     */
    private void applyImeOptions(Boolean enterSendMsg) {
        boolean on = (enterSendMsg != null) ? enterSendMsg.booleanValue() : false;
        if (on) {
            inputEditText.setImeOptionsXor(true);
            inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            inputEditText.setOnEditorActionListener(editorActionListener);
        } else {
            inputEditText.setImeOptionsXor(false);
            inputEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
            inputEditText.setOnEditorActionListener(null);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Reacts to the Send action or a hardware Enter key. For key events only ACTION_DOWN
            // sends, so one press sends once, while the matching up event is still consumed by
            // returning true.
            if (EditorInfo.IME_ACTION_SEND == actionId
                    || (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * 在工作线程执行
     */
    private void loadCallState() {
        ThreadUtils.ensureNonUiThread();

        // Reads the setting here and applies it on the main thread; a missing settings object
        // leaves the IME options as they are.
        AppSettings userSettings = UserDataManager.getUserSettings();
        if (userSettings == null) {
            return;
        }
        // 读取“回车键发送消息”
        final boolean enterSendMsg = userSettings
                .isKeyboardEnterSendMessageEnabled();

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                // 应用“回车键发送消息”
                applyImeOptions(enterSendMsg);
            }
        });
    }

    /**
     * 判断联系人是否可以回拨
     */
    private boolean canCallBackByHid(ContactManager contactManager, ContactEntry entry) {
        // 联系人手机号不可为空
        if (entry == null || TextUtils.isEmpty(entry.phoneNumber)) {
            // Each check must pass in turn, and the first failure returns false.
            return false;
        }
        // 联系人必须是好友
        if (contactManager.getContact(entry.account) == null) {
            return false;
        }
        // 必须是主联系号
        if (!contactManager.isMainContact(entry.account)) {
            return false;
        }

        if (PhoneNumberHelper.isNumber809(entry.account)) {
            return false;
        }

        // ＂是＂联系人
        if (contactManager.hasRemoteComment(entry.account)
            || TextUtils.equals(entry.source, "Auto")
            || TextUtils.equals(entry.source, "Contact")
            || TextUtils.equals(entry.source, "PeerContact") ) {
            return true;
        }

        // Past the earlier checks, the contact qualifies only through a remote comment or an Auto,
        // Contact or PeerContact source; any other source, null included, gives false.
        return false;
    }

    /**
     * Accepts exactly 1 through 8; any other value makes start return without showing the page.
     */
    private static boolean isValidCallType(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
        }

        return false;
    }

    /**
     * Validates the type, logging rejections only when debug flags are on. It then writes the type
     * and present flags 2 into the arguments and presents the fragment. A null bundle is replaced
     * by a new one; a given bundle is modified in place.
     */
    public static void start(Activity hostActivity, int type, Bundle args) {
        if (!isValidCallType(type)) {
            if (DebugFlags.enabled) {
                FileLogger.info("Invalid call type : " + type);
            }
            return;
        }

        if (args == null) {
            args = new Bundle();
        }
        args.putInt("callEnd_type", type);
        args.putInt("present_flags", 2);

        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity,
                CallEndFragment.class, args, 2);
    }

    /**
     * Resumes a call that waited on a permission. Code 1 (audio from callVoice) starts the audio
     * call. Code 16 (camera from callVideo) next asks for audio and stops if that needs a request.
     * Code 2048 (audio after camera) starts the call. An empty or non-granted result does nothing.
     * Unlike the click paths, these starts log no analytics.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case 16:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (PermissionChecker3
                        .requestRecordAudio(this, 2048)) {
                    return;
                }

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {

                        // 黑名单检查并联系人验证
                        if ( !ContactHelper.checkContactAllowed(rootView, contactHid)) {
                            return;
                        }

                        //检查音视频服务
                        if ( !CallReadiness.checkCallReady(activity)) {
                            return;
                        }

                        CallHelper.startVoiceCall(activity, contactHid);
                    }
                });
            }

            break;
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {

                        // 黑名单检查并联系人验证
                        if ( !ContactHelper.checkContactAllowed(rootView, contactHid)) {
                            return;
                        }

                        //检查音视频服务
                        if ( !CallReadiness.checkCallReady(activity)) {
                            return;
                        }

                        CallHelper.startCall(activity, contactHid);
                    }
                });
            }
            break;
        case 2048:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {

                        // 黑名单检查并联系人验证
                        if ( !ContactHelper.checkContactAllowed(rootView, contactHid)) {
                            return;
                        }

                        //检查音视频服务
                        if ( !CallReadiness.checkCallReady(activity)) {
                            return;
                        }

                        CallHelper.startVoiceCall(activity, contactHid);
                    }
                });
            }
            break;
        }
    }
}
