/*
 * Schedules and shows a once-a-day sign-in reminder. The enable flag and the alarm event id are
 * stored in the wallet manager; setNotifyEnabled writes the flag, reschedules and broadcasts the
 * change. rescheduleAlarm adds a type 18 alarm event under the stored id when none exists, or
 * removes it when reminders are off. When an alarm fires, showSignUpNotification re-checks the
 * server rule, the flag and the time. It posts a notification only if the user has not checked in,
 * and it reschedules in every case.
 */
package ai.evroza.videochat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoMainActivity;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

/**
 * Manages sign up notification alarm(daily alarm, ensure once per day).
 */
public class SignUpNotifier {

    /**
     * Writes to the file log only when DebugFlags.DEBUG is set.
     */
    private static void logNotification(String info) {
        if (DebugFlags.DEBUG) {
            FileLogger.info("SignUp Notification: " + info);
        }
    }

    /**
     * Computes next alarm notify time.
     * notify time : between 8:45 and 9:15 am
     */
    private static long computeNextAlarmTime(YeeWalletApi.CheckInInfo info) {
        // minutes is 45 to 74. Calendar rolls minutes past 59 into the next hour, so 8:60 becomes
        // 9:00 and 8:74 becomes 9:14.
        Random random = new Random();
        int minutes = 45 + (random.nextInt(30));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long currTime = System.currentTimeMillis();
        // addTime is the offset past 8:45, so now + addTime > target holds exactly when now is
        // after 8:45 today. For example, minutes 60 gives 900000 ms and a target of 9:00; at 8:50,
        // 8:50 + 15 min = 9:05 > 9:00, so the alarm moves to tomorrow.
        long addTime = (minutes - 45) * 60 * 1000;

        if ((currTime + addTime) > calendar.getTimeInMillis()) {
            calendar.add(Calendar.DATE, 1);
        } else if (info != null && info.checkedIn) {
            // checked in
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Unlike isSignUpEnabled, a missing wallet manager means reminders are off.
     */
    public static boolean isNotifyEnabled() {
        ThreadUtils.ensureNonUiThread();

        YeeWalletManager walletManager = UserDataManager.getWalletManager();

        if (walletManager != null) {
            return walletManager.isSignUpNotifyEnabled();
        } else {
            return false;
        }
    }

    /**
     * The flag is written before rescheduleAlarm, because the rescheduling task reads it back to
     * decide whether to add or remove the event.
     */
    public static void setNotifyEnabled(boolean enable) {
        ThreadUtils.ensureNonUiThread();

        YeeWalletManager walletManager = UserDataManager.getWalletManager();

        if (walletManager != null) {
            walletManager.setSignUpNotifyEnabled(enable);
        }
        rescheduleAlarm();

        Broadcasts.send("yc_sign_up_norify_switch_changed");
    }

    /**
     * 设置异步执行
     */
    public static void rescheduleAlarm() {

        // Runs on ThreadHelper and returns at once. A missing wallet, alarm or account manager, or
        // login entry, ends the task with no change.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                YeeWalletManager walletManager = UserDataManager.getWalletManager();
                if (walletManager != null) {

                    AlarmEventManager eventManager = UserDataManager.getAlarmEventManager();
                    if (eventManager == null) return;

                    UserProfileManager userProfileManager = UserDataManager.getAccountManager();
                    if (userProfileManager == null) return;

                    LoginEntry loginEntry = userProfileManager.getLoginEntry();
                    if (loginEntry == null) return;

                    String eventId = walletManager.getSignUpAlarmEventId();
                    // When reminders are off, the event under the stored id is removed; the stored
                    // id itself is kept.
                    if (!walletManager.isSignUpNotifyEnabled()) {
                        /** remove sign up notify alarm event. */
                        eventManager.removeUserEvent(loginEntry, eventId);
                        return;
                    }
                    // A fresh UUID is used when no id is stored yet; it is saved after the event
                    // is added.
                    if (TextUtils.isEmpty(eventId)) {
                        eventId = UUID.randomUUID().toString();
                    }

                    AlarmEvent event = eventManager.getUserEvent(loginEntry, eventId);

                    // No need to change the Alarm notification time.
                    if (event != null) {
                        return;
                    }

                    // Because the event is added in finally, a failed check-in lookup still
                    // schedules an alarm, computed with null info: later today if before 8:45,
                    // otherwise tomorrow.
                    YeeWalletApi.CheckInInfo info = null;
                    try {
                        info = walletManager.getCheckInInfo();
                    } catch (ApiException exc) {
                        logNotification(exc.toString());
                    } finally {
                        event = new AlarmEvent();
                        event.id = eventId;
                        event.time = computeNextAlarmTime(info);
                        event.type = 18;
                        eventManager.addUserEvent(loginEntry, event);
                        walletManager.setSignUpAlarmEventId(eventId);
                        logNotification("next alarm notify time : " + DateTimeUtils
                                .formatDateTimeWithSeconds(event.time));
                    }
                }
            }
        });

    }

    /**
     * A null event is logged and ignored. The work runs on a PriorityThread and locks on the class
     * object, so overlapping alarm deliveries run one at a time.
     */
    public static void showSignUpNotification(AlarmEvent event) {
        if (event == null) {
            logNotification("event is null");
            return;
        }

        Thread thread = new PriorityThread(new Runnable() {
            @Override
            public void run() {

                Object object = SignUpNotifier.class;
                //添加同步锁
                synchronized (object) {
                    AppSettings settings = UserDataManager.getUserSettings();
                    YeeWalletManager walletManager = UserDataManager.getWalletManager();

                    // A settings rule that does not match switches reminders off for good, and the
                    // disabled branch below then reschedules, which removes the event.
                    if (settings != null && !SignUpDialogs.isSignUpRuleMatched(settings, "yc_wallet_sign_up")
                            && walletManager != null) {
                        // Rule not matched: turn the notification off.
                        walletManager.setSignUpNotifyEnabled(false);
                    }

                    if (walletManager == null || !walletManager.isSignUpNotifyEnabled()) {
                        logNotification("DISABLED notification!");
                        rescheduleAlarm();
                        return;
                    }
                    // An event time before today's 8:45, such as yesterday's 9:00, shows nothing
                    // and only reschedules.
                    if (isBeforeNotifyTime(event.time)) {
                        logNotification("isBeforeNotifyTime!");
                        rescheduleAlarm();
                        return;
                    }

                    Context context = AppContext.getApplication();
                    // The default text is replaced with the count version whenever check-in info
                    // is available.
                    String notificationText = context.getString(R.string.asr);
                    YeeWalletApi.CheckInInfo info = null;
                    try {

                        info = walletManager.getCheckInInfo();
                        if (info != null) {
                            notificationText = context.getString(R.string.ass,
                                    String.valueOf(info.count));
                        }

                    } catch (ApiException exc) {
                        logNotification(exc.toString());
                    } finally {
                        // Posts only when info is unavailable or the user has not checked in. The
                        // current time string is the first argument to postCustomNotification.
                        if (info == null || !info.checkedIn) {
                            Intent intent = new Intent(context, DalvenoMainActivity.class);
                            intent.putExtra("from", "sign_up_notification");
                            SessionNotifier.postCustomNotification(
                                    String.valueOf(System.currentTimeMillis()),
                                    10011,
                                    R.id.b3e, intent,
                                    context.getString(R.string.ast), notificationText,
                                    notificationText, PendingIntent.FLAG_UPDATE_CURRENT);

                            // 显示通知。
                            WalletReporter.reportToChannel("SignIn", "SignInNotificationShow", "SignInNotificationShow");
                        }
                        // Reached in every path after the time check, so the next day's alarm is
                        // always set.
                        rescheduleAlarm();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * 是否签到时间前
     */
    private static boolean isBeforeNotifyTime(long notifyTime) {
        // The threshold is today's 8:45:00.000, the earliest reminder time computeNextAlarmTime
        // can produce.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 45);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (notifyTime < calendar.getTimeInMillis());
    }
}
