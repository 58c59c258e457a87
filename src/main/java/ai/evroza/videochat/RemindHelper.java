package ai.evroza.videochat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalveno.app.DalvenoRemindReceiver;
import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.data.entry.SilentRemindEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoSplashActivity;

/**
 * Local reminders: the sign-up reminder for people who installed but did not register (an alarm
 * to DalvenoRemindReceiver a day later), the reminder after days without sending a message and the
 * one after days without opening the app.
 */
public class RemindHelper {

    static final long REGISTER_REMIND_DELAY = 24L * 60 * 60 * 1000;
    static final long SILENT_REMIND_DELAY = 3L * 24 * 60 * 60 * 1000;

    public static void showNotification(int id, String title, String text, String ticker, PendingIntent intent) {
        NotificationHelper.showNotificationWithTag(null, id, title, text, ticker, intent);
    }

    /** The user just sent to hid; the silent reminder moves to three days from now. */
    public static void updateSilentRemindTarget(String hid) {
        ServerIndex index = UserDataManager.getServerIndex();
        if (index == null) {
            return;
        }
        SilentRemindEntry entry = new SilentRemindEntry();
        entry.name = hid;
        // written whole: SilentRemindEntry.writeExternal takes no null message or extra
        entry.message = "";
        entry.extra = "";
        entry.remindTime = System.currentTimeMillis() + SILENT_REMIND_DELAY;
        index.setSilentRemindEntry(entry);
        // the alarm event (type 9) that posts the reminder when the time comes
        AlarmEventManager alarms = UserDataManager.getAlarmEventManager();
        AccountManager2 accounts = UserDataManager.getAccountManager();
        LoginEntry login = accounts == null ? null : accounts.getLoginEntry();
        if (alarms != null && login != null) {
            alarms.removeUserEvent(login, "silent_remind");
            alarms.addUserEvent(login, AlarmEvent.create("silent_remind", 9, entry.remindTime, null));
        }
    }

    /** Days without opening the app (DalvenoService): a notification that leads back to the contacts. */
    public static void showWakeUpNotification() {
        Context context = AppContext.getContext();
        Intent splash = new Intent(context, DalvenoSplashActivity.class);
        splash.putExtra("dalveno.extra.from", "dalveno.wake_up_notification");
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, R.string.wake_up_title, splash,
            PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.wake_up_title);
        String text = context.getString(R.string.wake_up_text);
        showNotification(R.string.wake_up_title, title, text, text, pi);
    }

    private static PendingIntent registerRemindIntent(Context context) {
        Intent intent = new Intent(context, DalvenoRemindReceiver.class);
        intent.setAction("dalveno.actions.ACTION_REMIND");
        intent.putExtra("dalveno.remind_extra_from", 2);
        return PendingIntent.getBroadcast(context, R.string.register_remind_title, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** After logout or a start without an account: remind to sign up a day later, once. */
    public static void scheduleRegisterRemind() {
        Context context = AppContext.getContext();
        ServerIndex index = UserDataManager.getServerIndex();
        if (context == null || index == null || !index.isShowRegisterRemind() || index.isRegisterAlarmSet()) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        long now = System.currentTimeMillis();
        am.set(AlarmManager.RTC_WAKEUP, now + REGISTER_REMIND_DELAY, registerRemindIntent(context));
        index.setRegisterAlarmSet(true);
        index.setRegisterAlarmStartTime(now);
    }

    /** Signed in: no sign-up reminder any more. */
    public static void schedule() {
        Context context = AppContext.getContext();
        ServerIndex index = UserDataManager.getServerIndex();
        if (context == null || index == null) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(registerRemindIntent(context));
        }
        index.setRegisterAlarmSet(false);
    }

    public static void showRegisterRemindNotification() {
        Context context = AppContext.getContext();
        ServerIndex index = UserDataManager.getServerIndex();
        if (context == null || index == null) {
            return;
        }
        index.setRegisterAlarmSet(false);
        LoginManager login = LoginManager.peekInstance();
        if (!index.isShowRegisterRemind() || (login != null && login.hasSavedCredential())) {
            return;
        }
        Intent splash = new Intent(context, DalvenoSplashActivity.class);
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, R.string.register_remind_text, splash,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.register_remind_title);
        String text = context.getString(R.string.register_remind_text);
        showNotification(R.string.register_remind_title, title, text, text, pi);
        index.disableRegisterRemind();
    }
}
