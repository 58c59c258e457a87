package ai.evroza.videochat;

import android.app.PendingIntent;
import android.content.Intent;

import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.ui.DalvenoMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the main screen's scheduled banners as notifications when their alarm fires. The event's
 * intent carries the banner: "yc.extra.data.string" (action URL), "yc.extra.data.string_2" (banner
 * id), "title" and "content". While a call rings, due banners wait until the ringing stops.
 */
public class MainBannerManager implements AlarmListener {
    private boolean ringing;
    private final List<AlarmEvent> pending = new ArrayList<>();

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
