package ai.evroza.videochat;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.data.entry.MainBannerEntry;
import com.dalveno.ui.DalvenoMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the main screen's scheduled banners as notifications when their alarm fires. The event's
 * intent carries the banner: "yc.extra.data.string" (action URL), "yc.extra.data.string_2" (banner
 * id), "title" and "content". While a call rings, due banners wait until the ringing stops. The
 * banners come in the server's rule "main_banner_new" (a JSON array of MainBannerEntry objects);
 * each one with a notify text is booked when the rule changes, to be shown at its start.
 */
public class MainBannerManager implements AlarmListener {
    private boolean ringing;
    private final List<AlarmEvent> pending = new ArrayList<>();
    private final BroadcastHelper.IntentListener ruleListener = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if ("main_banner_new".equals(intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME"))) {
                final String rule = intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_VALUE");
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        scheduleBanners(rule);
                    }
                });
            }
        }
    };

    public MainBannerManager() {
        BroadcastHelper.register(ruleListener, "dalveno.action.ACTION_SERVER_CONFIG_RULE_CHANGED");
    }

    public void release() {
        BroadcastHelper.unregister(ruleListener);
    }

    /** Books a banner event (type 14) at the start of each banner that notifies, matches its rules and is not over. */
    void scheduleBanners(String rule) {
        AlarmEventManager events = UserDataManager.getAlarmEventManager();
        AccountManager2 account = UserDataManager.getAccountManager();
        if (events == null || account == null) {
            return;
        }
        for (MainBannerEntry entry : parseBanners(rule)) {
            if (TextUtils.isEmpty(entry.notify)) {
                continue;
            }
            Intent intent = new Intent();
            intent.putExtra("title", AppContext.getContext().getString(R.string.ab));
            intent.putExtra("content", entry.notify);
            intent.putExtra("yc.extra.data.string", entry.action);
            intent.putExtra("yc.extra.data.string_2", entry.id);
            events.addUserEvent(account.getLoginEntry(), AlarmEvent.create("main_banner_" + entry.id, 14, entry.startTime, intent));
        }
    }

    /** The banner the chats list shows now (the first one begun and not over), or null; a same banner keeps its item. */
    public MainBannerItem getCurrentBanner(MainBannerItem shown) {
        long now = System.currentTimeMillis();
        for (MainBannerEntry entry : parseBanners(UserDataManager.getGlobalConfig().getRuleConfig("main_banner_new"))) {
            if (entry.startTime <= now) {
                if (shown != null && shown.bannerEntry != null && entry.id.equals(shown.bannerEntry.id)) {
                    return shown;
                }
                MainBannerItem item = new MainBannerItem(ConversationListAdapter.TYPE_BANNER);
                item.title = entry.banner;
                item.bannerEntry = entry;
                item.clickable = !TextUtils.isEmpty(entry.action);
                item.visible = true;
                return item;
            }
        }
        return null;
    }

    /** The banners of the rule that are not over and match their rules. */
    private static List<MainBannerEntry> parseBanners(String rule) {
        List<MainBannerEntry> out = new ArrayList<>();
        if (TextUtils.isEmpty(rule)) {
            return out;
        }
        try {
            JSONArray banners = new JSONArray(rule);
            for (int i = 0; i < banners.length(); i++) {
                MainBannerEntry entry = MainBannerEntry.fromJson(banners.optJSONObject(i));
                if (entry != null && entry.endTime > System.currentTimeMillis()
                        && (TextUtils.isEmpty(entry.rules) || new RuleEvaluator().evaluate(entry.rules))) {
                    out.add(entry);
                }
            }
        } catch (JSONException e) {
            FileLogger.infoWithThrowable("Parse main banners error", e);
        }
        return out;
    }

    public void handleRinging(Intent intent) {
        List<AlarmEvent> due;
        synchronized (this) {
            ringing = intent != null && intent.getBooleanExtra("ringing", false);
            if (ringing || pending.isEmpty()) {
                return;
            }
            due = new ArrayList<>(pending);
            pending.clear();
        }
        for (AlarmEvent event : due) {
            showBanner(event);
        }
    }

    @Override
    public void onAlarm(AlarmEvent event) {
        if (event == null || event.intent == null) {
            return;
        }
        synchronized (this) {
            if (ringing) {
                pending.add(event);
                return;
            }
        }
        showBanner(event);
    }

    private void showBanner(AlarmEvent event) {
        Intent source = event.intent;
        String title = source.getStringExtra("title");
        String content = source.getStringExtra("content");
        if (title == null && content == null) {
            return;
        }
        Intent intent = new Intent(AppContext.getContext(), DalvenoMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", "banner_notify");
        intent.putExtra("yc.extra.data.string", source.getStringExtra("yc.extra.data.string"));
        intent.putExtra("yc.extra.data.string_2", source.getStringExtra("yc.extra.data.string_2"));
        SessionNotifier.postCustomNotification("banner_" + event.id, String.valueOf(event.id).hashCode(),
                R.id.main_banner_notification, intent, title, "", content == null ? "" : content,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
