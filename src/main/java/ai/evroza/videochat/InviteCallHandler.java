/*
 * Turns an invite intent into a joined meeting call. handleInviteIntent reads a nested intent,
 * checks its URI scheme, takes meetingId from the URI in its src parameter, and stores that ID in
 * fields as a hall prefix and an eight-character room suffix. Once the record-audio permission is
 * in place, startJoin checks the network on the calling thread. It then runs a TaskRunner task
 * that pings, loads the login, fetches the default chat hall for the prefix and joins the room
 * built from the hall code and the suffix, retrying every 2 seconds for up to 30 seconds. On
 * success the call starts on an IO thread; each failure is shown as a snackbar posted to the main
 * thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

/**
 * Wrap invite call logic
 */
public class InviteCallHandler {
    private Activity activity;
    private TaskRunner taskRunner;
    private ContactStore contactStore;
    private AccountManager2 accountService;
    private LoginEntry loginInfo;

    /**
     * Holds the last API result code in the join loop; 200 means the step succeeded, and the value
     * is reset to 200 at the start of every pass.
     */
    private int errorCode = 200;
    private ChatHallApi.ChatHallInfo chatHallInfo;
    private String chatHallId;
    private String chatHallIdText;
    /**
     * The wall-clock start of the current join run; retryTimedOut measures its 30-second window
     * from this time.
     */
    private long lastAttemptTime = 0;
    /**
     * Set by retryTimedOut and cleared after the loop, when the timeout message is shown.
     */
    private boolean hasTimedOut = false;
    private ChatHallApi.MeetingJoinInfo meetingJoinInfo;
    private String joinedRoomId;
    /**
     * handleInviteIntent fills the four ID fields and the background join task reads them later,
     * so they must be set before startJoin runs.
     */
    private String meetingIdSuffix = "";
    private String meetingIdPrefix = "";
    private String normalizedMeetingPrefix = "";
    private String meetingIdFull = "";
    /**
     * A hid built from the hall code and the meeting suffix, without a trailing "="; a join
     * succeeds only when the joined room ID equals it.
     */
    private String virtualRoomId = "";
    /**
     * Passed to joinRoom as it is; nothing in this class assigns it after construction.
     */
    private String joinExtra = "";
    /**
     * Keeps the do-while loop running until joinRoom succeeds; a break leaves it true.
     */
    private boolean needsRetry = false;

    public InviteCallHandler(Activity act, TaskRunner taskRunner) {
        this.activity = act;
        this.taskRunner = taskRunner;
    }

    public void handleInviteIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The invite arrives wrapped: the outer intent carries another Intent whose data URI holds
        // the details.
        Intent inviteCallIntent = intent.getParcelableExtra("yc.invite.call.meeting.id");
        FileLogger.info("[ab] receive invite intent, inviteCallIntent: " + inviteCallIntent);
        if (inviteCallIntent != null) {
            Uri data = inviteCallIntent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                String src = data.getQueryParameter("src");
                if (!TextUtils.isEmpty(src)) {
                    Uri schemeIntentData = Uri.parse(src);
                    // The scheme checked here belongs to the nested intent's data URI, while
                    // meetingId is read from the separate URI given in its src parameter.
                    if (!TextUtils.isEmpty(scheme) && scheme.equals("octopusinvitecall")) {
                        if (schemeIntentData != null) {
                            String meetingIdParam = schemeIntentData.getQueryParameter("meetingId");
                            if (meetingIdParam == null) {
                                return;
                            }
                            // Spaces are stripped and the last eight characters become the room
                            // suffix. For "0012 3456 7890" the full ID is "001234567890", the
                            // prefix is "0012", the suffix is "34567890" and the normalized prefix
                            // is "12".
                            meetingIdFull = meetingIdParam.replace(" ", "");
                            int startIndex = meetingIdFull.length() - 8;
                            // An ID shorter than eight characters is logged and dropped; an ID of
                            // exactly eight characters gives empty prefixes.
                            if (startIndex < meetingIdFull.length() && startIndex >= 0) {
                                meetingIdPrefix = meetingIdFull.substring(0, meetingIdFull.length() - 8);
                                meetingIdSuffix = meetingIdFull.substring(meetingIdFull.length() - 8);
                                normalizedMeetingPrefix = meetingIdPrefix.replaceAll("^(0+)", "");
                                // A true result leaves the join to onPermissionResult, which
                                // restarts it for request code 1 once the permission is granted.
                                if (PermissionHelper.requestRecordAudioForActivity(activity, 1)) {
                                    return;
                                }
                                startJoin();
                            } else {
                                FileLogger.info("[ab] the meeting id obtained is wrong ! ! !, mCCAndMeetingID: " + meetingIdFull);
                            }
                        }
                    }
                }
            }
        }
    }

    private void startJoin() {
        // The connectivity check runs on the caller's thread; the ping and all server calls run
        // inside the submitted task.
        if (!NetworkMonitor.isConnected()) {
            showToast(NO_NETWORK);
        } else {
            taskRunner.submit(new TaskCallback() {
                @Override
                public void execute() {
                    // A non-zero ping result counts as no reachable network.
                    if (NetworkMonitor.pingTest() != 0) {
                        InviteCallHandler.this.showToast(PING_TEST_FAILED);
                    } else {
                        loadAccountInfo();
                        if (loginInfo == null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (ActivityState.isContextAlive(AppContext.get())) {
                                        SnackbarUtils.showSnackbar(activity, R.string.kj, -1);
                                    }
                                }
                            });
                        } else {
                            // The timeout window starts once the login is known, before the first
                            // server call.
                            lastAttemptTime = System.currentTimeMillis();
                            String meetingId = meetingIdSuffix;
                            // The results are cleared so each run fetches the hall and joins
                            // afresh.
                            chatHallInfo = null;
                            meetingJoinInfo = null;
                            joinedRoomId = null;
                            needsRetry = true;
                            // Each pass redoes only the steps still missing: once chatHallInfo is
                            // set, later passes go straight to joining.
                            do {
                                errorCode = 200;
                                if (chatHallInfo == null) {
                                    try {
                                        chatHallInfo = ChatHallApi.getDefaultChatHall(loginInfo, normalizedMeetingPrefix);
                                    } catch (ApiException e) {
                                        errorCode = e.responseCode;
                                        FileLogger.error("[ab] defaultChatHall failed!!!, errorCode:" + e.responseCode
                                                + ", errorMsg:" + e.getDetailMessage());
                                    }
                                    if (errorCode != 200) {
                                        chatHallInfo = null;
                                        // Code 706 stops the loop at once. Other failures sleep 2
                                        // seconds in retryTimedOut and retry until 30 seconds have
                                        // passed. In a do-while, continue jumps to the needsRetry
                                        // test, which is still true at this point.
                                        if (errorCode == 706 || retryTimedOut()) {
                                            break;
                                        }
                                        continue;
                                    } else {
                                        FileLogger.info("[ab] defaultChatHall mChatHallInfo:" + chatHallInfo);
                                        chatHallId = chatHallInfo.id;
                                        chatHallIdText = String.valueOf(chatHallInfo.cc);
                                    }
                                }
                                // The "+801" prefix, the hall code and the suffix form a number
                                // that is converted to a hid. Any trailing "=" is cut off here,
                                // and startCall adds it back.
                                String originId = IdUtils.internationalNumberToHid("+801" + chatHallIdText + meetingIdSuffix);
                                if (originId.endsWith("=")) {
                                    int mLen = originId.length();
                                    virtualRoomId = originId.substring(0, mLen - 1);
                                } else {
                                    virtualRoomId = "" + originId;
                                }
                                FileLogger.info("[ab] Meeting Join ID: " + virtualRoomId + ",originID:" + originId + ",mMeetingJoinInfo = " + meetingJoinInfo);
                                if (meetingJoinInfo == null) {
                                    try {
                                        meetingJoinInfo = ChatHallApi.joinRoom(loginInfo, chatHallId, chatHallIdText, virtualRoomId, joinExtra);
                                    } catch (ApiException e) {
                                        errorCode = e.responseCode;
                                        FileLogger.error("[ab] joinRoom failed!!!, errorCode:" + e.responseCode
                                                + ", errorMsg:" + e.getDetailMessage());
                                    }
                                    if (errorCode != 200) {
                                        meetingJoinInfo = null;
                                        // Codes 706 and 708 stop the retries; any other failure
                                        // has already waited in retryTimedOut and loops again.
                                        if (errorCode == 706 || errorCode == 708 || retryTimedOut()) {
                                            break;
                                        }
                                    } else {
                                        FileLogger.info("[ab] joinRoom " + "mMeetingJoinInfo:" + meetingJoinInfo);
                                        joinedRoomId = meetingJoinInfo.id;
                                        needsRetry = false;
                                    }
                                }
                            } while (needsRetry);

                            // Code 708 is reported before a timeout. A stop on 706 leaves
                            // joinedRoomId null, so it ends with the generic failure message.
                            if (errorCode == 708) {
                                InviteCallHandler.this.showToast(MEETING_DISABLED);
                            } else if (hasTimedOut) {
                                hasTimedOut = false;
                                InviteCallHandler.this.showToast(TIMEOUT_ERROR);
                            } else if (virtualRoomId.equals(joinedRoomId)) {
                                startCall(virtualRoomId, meetingIdFull);
                            } else {
                                FileLogger.info("[ab] joinMeeting failed!!! (meetingID:" + meetingIdSuffix
                                        + ", mJoinedRoomId:" + joinedRoomId + ",mVirtualRoomId:" + virtualRoomId + ")");
                                InviteCallHandler.this.showToast(MEETING_FAILED_ERROR);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Appends "=" to the room ID when it is missing, and passes the full meeting ID without spaces
     * as the second call argument; the call is started off the main thread.
     */
    private void startCall(String meetingId, String meetingCcAndId) {
        String localID = meetingId;
        String sCallId = meetingCcAndId;
        if (!meetingId.endsWith("=")) {
            localID = meetingId + "=";
        }
        final String callID = localID;
        final String callId = sCallId;
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                boolean ret = AudioFocusState.startOctopusCall(activity, callID, 1, callId, true);
                FileLogger.info("[ab] startOrRecoverCall success:" + ret);
            }
        });
    }

    /**
     * If retry join video meeting is timed out, return true, otherwise wait before the next attempt and return false
     */
    private boolean retryTimedOut() {
        long currentTime = System.currentTimeMillis();
        // Taking the absolute difference also ends the wait when the clock has moved back by 30
        // seconds or more. Each failure waits 2 seconds, so about fifteen retries fit in the
        // window, and fewer when server calls are slow.
        if (Math.abs(currentTime - lastAttemptTime) >= 30 * 1000) {
            hasTimedOut = true;
            return true;
        }
        SystemClock.sleep(2000);
        return false;
    }

    /**
     * These codes serve only to select a snackbar message in showToast.
     */
    private static final int NO_NETWORK = 1;
    private static final int PING_TEST_FAILED = 0x101;
    private static final int TIMEOUT_ERROR = 0x10;
    private static final int MEETING_FAILED_ERROR = 0x11;
    private static final int MEETING_DISABLED = 0x110;

    /**
     * Posts to the main thread, so the background task can call it directly.
     */
    private void showToast(final int nResult) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (nResult == NO_NETWORK) {
                    SnackbarUtils.showSnackbar(activity, R.string.km, -1);
                } else if (nResult == TIMEOUT_ERROR) {
                    SnackbarUtils.showSnackbar(activity, R.string.ki, -1);
                } else if (nResult == MEETING_FAILED_ERROR) {
                    SnackbarUtils.showSnackbar(activity, R.string.kh, -1);
                } else if (nResult != 0x100) {
                    if (nResult == MEETING_DISABLED) {
                        SnackbarUtils.showSnackbar(activity, R.string.kn, -1);
                    } else if (nResult == PING_TEST_FAILED) {
                        SnackbarUtils.showSnackbar(activity, R.string.kl, -1);
                    }
                }
            }
        });
    }

    /**
     * The service lookups are cached: once loginInfo is non-null, later join runs reuse it, while
     * a null result is looked up again on the next run.
     */
    private void loadAccountInfo() {
        if (contactStore == null) {
            contactStore = ServiceLocator.getContactManager();
        }

        if (loginInfo == null) {
            accountService = ServiceLocator.getAccountManager();
            if (accountService != null) {
                loginInfo = accountService.getLoginEntry();
            }
        }

    }

    /**
     * The join resumes only for request code 1 with the first result granted; a denial or an empty
     * result does nothing.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startJoin();
            }
        }
    }
}
