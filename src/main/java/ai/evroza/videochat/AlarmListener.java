package ai.evroza.videochat;

import com.dalveno.data.entry.AlarmEvent;

/**
 * Receives the alarm events that AlarmEventManager hands on to a listener (type 14).
 */
public interface AlarmListener {
    void onAlarm(AlarmEvent event);
}
