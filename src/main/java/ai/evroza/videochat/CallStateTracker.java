/*
 * Posts call-status notifications through a binder-backed NotificationService, doing all binder
 * work on a dedicated "notify" HandlerThread because ServiceInteractor.getBinder refuses the UI
 * thread. handleNotificationIntent and showCallEstablished read the peer, look up its contact and
 * hand off to showCallNotification. That method builds the title, text and ticker from the call
 * action, plus a relaunch Intent for DalvenoCallActivity. The service proxy is cached in a static
 * field and fetched again once its binder stops answering pings. A separate delayed task,
 * scheduled and cancelled on the UI thread, sets the call notify ticker flag when a session is
 * active while the app is not on top.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoCallActivity;

public class CallStateTracker {
    /**
     * Cached proxy, read and refreshed only from tasks posted to notifyHandler, so it stays null
     * until the first such task runs.
     */
    private static NotificationService notificationService = null;
    /**
     * Started in the static block below; everything posted to notifyHandler runs here in order,
     * one task at a time.
     */
    private static HandlerThread notifyThread = new HandlerThread("notify");
    private static Handler notifyHandler;
    /**
     * Runs on ThreadDispatcher's internal handler rather than notifyThread; it only sets the
     * ticker flag that showCallNotification reads later.
     */
    private static Runnable backgroundCheckTask;

    static {
        // Priority must be set before start, so this runs first.
        notifyThread.setPriority(Thread.NORM_PRIORITY - 1);
        notifyThread.start();
        // getLooper waits for a started HandlerThread to create its looper, which is why start
        // comes before this line.
        notifyHandler = new Handler(notifyThread.getLooper());
        backgroundCheckTask = new Runnable() {
            @Override
            public void run() {
                CallManager
                        callStats = UserDataManager.getCallRuntimeManager();
                // Each guard returns silently, so the flag is set only with a runtime manager, a
                // live session and startup code 4.
                if (callStats == null)
                    return;
                if (callStats.getSession() == null)
                    return;
                if (4 != CallHelper.getStartupCode())
                    return;
                Context ctx = AppContext.get();
                // When another app is on top, the flag makes showCallNotification swap the ticker
                // to R.string.azy with the phone.
                if (!PackageHelper.isTopApp(ctx, ctx.getPackageName())) {
                    UserDataManager
                            .getCallRuntimeManager().setCallNotifyTicker(true);
                }
            }
        };

    }

    /**
     * Fetches the proxy lazily and fetches it again if the cached binder no longer answers
     * pingBinder. The result stays null when getBinder returns null. Callers run on notifyThread,
     * which meets getBinder's non-UI-thread check.
     */
    private static void ensureNotificationService(Context context) {
        if (null == notificationService) {
            notificationService = NotificationService.NotificationServiceFactory
                    .asInterface(ServiceInteractor.getBinder("dalveno.notification"));
        }
        if (notificationService != null) {
            boolean pingBinder = notificationService.asBinder().pingBinder();
            if (!pingBinder) {
                notificationService = NotificationService.NotificationServiceFactory
                        .asInterface(ServiceInteractor.getBinder("dalveno.notification"));
            }
        }
    }

    public static void pingNotificationService() {
        // Posted so the binder lookup and ping happen off the caller's thread; a RemoteException
        // is only printed.
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                ensureNotificationService(AppContext.get());
                try {
                    if (notificationService != null) {
                        notificationService.ping();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the peer, action and app id extras; a missing action defaults to -1, which
     * showCallNotification treats as the in-call case with a zero duration.
     */
    public static void handleNotificationIntent(Intent intent) {
        final String peerId = intent
                .getStringExtra("dalveno.intent.extra.SESSION_PEER_HID");
        final int action = intent
                .getIntExtra("dalveno.intent.extra.SESSION_ACTION", -1);
        final int appId = intent
                .getIntExtra("dalveno.intent.extra.SESSION_APP_ID", -1);
        boolean isFromOctopus = intent
                .getBooleanExtra("intent.extra.call.from.octopus", false);
        // The app id is only logged and is not used further.
        FileLogger.info("show id: " + appId);
        // Without a peer id nothing is posted.
        if (TextUtils.isEmpty(peerId)) {
            return;
        }

        // Intents marked as coming from octopus get no notification here.
        if (!isFromOctopus) {
            notifyHandler.post(new Runnable() {
                @Override
                public void run() {
                    ensureNotificationService(AppContext.get());
                    ContactManager cm = UserDataManager.getContactManager();
                    if (cm == null) {
                        return;
                    }
                    // The contact may be null; showCallNotification then derives the number from
                    // the peer id.
                    ContactEntry ce = cm.getContact(peerId);
                    showCallNotification(ce, peerId, 0L, action);
                }
            });
        }
    }

    public static void cancelBackgroundCheck() {
        // Must be called on the UI thread, like scheduleBackgroundCheck.
        ThreadUtils.ensureUiThread();
        ThreadDispatcher
                .getInternalHandler().removeCallbacks(backgroundCheckTask);
    }

    public static void scheduleBackgroundCheck() {
        ThreadUtils.ensureUiThread();
        // Removing any pending copy first makes repeated calls restart the 1.5 s delay instead of
        // stacking runs: calls at 0 s and 1 s fire once, at 2.5 s.
        ThreadDispatcher
                .getInternalHandler().removeCallbacks(backgroundCheckTask);
        ThreadDispatcher
                .getInternalHandler().postDelayed(backgroundCheckTask, 1500L);//1.5s
    }

    /**
     * Chooses the number to show, picks strings and a startup type by action, builds the relaunch
     * intent and sends all of it to the notification service. callDuration matters only in the
     * in-call branch.
     */
    private static void showCallNotification(final ContactEntry ce, String peerId,
                                             long callDuration, int callAction) {
        Context context = AppContext.get();
        String phone;
        CharSequence contentTitle;
        CharSequence ticker;
        CharSequence contentText;
        String startup_type;
        if (ce != null) {
            phone = ce.phoneNumber;
        } else {
            phone = PhoneNumberHelper.hidToInternationalNumber(peerId);
        }

        // During an octopus call this replaces the number with the grouped octopus id.
        phone = resolveDisplayName(phone);

        // 21002 maps to the calling startup type and 21003 to the called type, both with the
        // R.string.b0s text.
        if (21002 == callAction) {
            contentTitle = context.getResources().getString(
                    R.string.azs, phone);
            contentText = context.getResources().getString(
                    R.string.b0s);
            startup_type = "intent.extra.startup.calling";

        } else if (21003 == callAction) {
            contentTitle = context.getResources().getString(
                    R.string.azr, phone);
            contentText = context.getResources().getString(
                    R.string.b0s);
            startup_type = "intent.extra.startup.called";
        } else {
            contentTitle = context.getResources().getString(
                    R.string.azz, phone);
            String durationString = FormatUtils.formatDuration(context,
                    callDuration);
            contentText = context.getResources().getString(
                    R.string.azx, durationString);
            startup_type = "intent.extra.startup.inCall";
        }

        String callType = CallHelper.getCallTypeName();
        String senderHid = CallHelper.getSenderHid();

        Intent extra = new Intent(AppContext.get(), DalvenoCallActivity.class);
        extra.putExtra("from", "status_bar");
        extra.putExtra("intent.extra.peer_hid", peerId);
        extra.putExtra("intent.extra.startup_type", startup_type);
        extra.putExtra("intent.extra.type", callType);
        extra.putExtra("intent.extra.sender_hid", senderHid);
        // These flags let the activity start outside an Activity context and reuse an existing
        // instance, clearing any activities above it.
        extra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        extra.putExtra("intent.extra.speed_time", -1);
        extra.putExtra("intent.extra.speed_type", "sTCallRecover");

        extra.putExtra("intent.extra.open.interface.again.in.call", true);
        extra.putExtra("intent.extra.call.action.id", callAction);
        // The ticker defaults to the title unless the background check has set the notify ticker
        // flag.
        ticker = contentTitle;

        if (UserDataManager.getCallRuntimeManager() != null && UserDataManager
                .getCallRuntimeManager().isCallNotifyTicker()) {
            ticker = context.getResources().getString(R.string.azy,
                    phone);
        }

        // Failures here, including one from a proxy that is still null, are caught and logged, so
        // the calling task ends quietly.
        try {
            notificationService.showNotification(ticker.toString(),
                    contentTitle.toString(),
                    contentText.toString(),
                    extra);
        } catch (Exception e) {
            FileLogger.infoWithThrowable(
                    "some thing wrong happend while setNotification method.", e);
        }
    }

    /**
     * Returns the input unchanged unless the runtime manager reports an octopus call; then it
     * returns the octopus id in groups of three, ignoring the number.
     */
    public static String resolveDisplayName(String number) {
        CallManager callStats = UserDataManager
                .getCallRuntimeManager();
        String octopusId = "";
        boolean isFromOctopus = false;
        if (null != callStats) {
            isFromOctopus = callStats.isFromOctopus();
            octopusId = callStats.getOctopusId();
        }

        if (isFromOctopus) {
            number = formatInGroupsOfThree(octopusId);
        }
        return number;
    }

    /**
     * Splits the string into groups of three from the left, separated by spaces, with the last
     * group holding the remainder. For "12345678" the length is 8, giving three groups: "123", "
     * 456", " 78", so the result is "123 456 78". A null or empty string, or one of three
     * characters or fewer, is returned as is.
     */
    public static String formatInGroupsOfThree(String TC) {
        if (TextUtils.isEmpty(TC)) {
            return TC;
        }
        if (TC.length() <= 3) {
            return TC;
        }
        int i;
        String TC8 = "";
        // Ceiling division: a length of 6 gives 2 groups, a length of 7 gives 3.
        if (TC.length() % 3 == 0) {
            i = TC.length() / 3;
        } else {
            i = TC.length() / 3 + 1;
        }

        for (int j = 0; j < i; j++) {
            int end = ((j + 1) * 3);
            // The last group runs to the end, so it may be shorter than three.
            if (j + 1 == i) {
                end = TC.length();
            }
            // Only groups after the first get a leading space, so the result starts with no space.
            if (j == 0) {
                TC8 = TC8 + TC.substring(j, end);
            } else {
                TC8 = TC8 + " " + TC.substring(j * 3, end);
            }
        }
        return TC8.trim();
    }

    public static void showCallEstablished(final String peerUid,
                                            final long duration) {
        // An empty peer id or a negative duration is dropped; a zero duration is still shown.
        if (TextUtils.isEmpty(peerUid))
            return;
        if (duration < 0) {
            FileLogger.info("without duration ");
            return;
        }
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                ensureNotificationService(AppContext.get());
                ContactManager cm = UserDataManager.getContactManager();
                if (cm == null) {
                    return;
                }
                ContactEntry ce = cm.getContact(
                                peerUid);
                // Action 21004 falls to the in-call branch, so the text shows the duration.
                showCallNotification(ce, peerUid, duration, 21004);
            }
        });
    }
}
