package ai.evroza.videochat;

import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.ui.call.map.LocationEntry;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Weather shown in banners and calls: the user's own (kept in the store) and the peers' (sent
 * over during calls). No weather source is part of this build, so the own weather is what was
 * stored; requests answer with it.
 */
public class WeatherManager {

    /** Told when weather changes; the default does nothing. */
    public interface WeatherListener {
        default void onWeatherChanged(String hid, WeatherEntry entry) {
        }
    }

    public interface OnWeatherUpdateListener {
        void onWeatherUpdated(WeatherEntry entry, LocationEntry location);
    }

    private static final String KEY_LOCAL = "weather.local";
    private static final String KEY_MODE = "weather.mode";

    private final CachingPreferences store;
    private final Map<String, WeatherEntry> peers = new HashMap<String, WeatherEntry>();
    private final WeakHashMap<WeatherListener, Boolean> listeners = new WeakHashMap<WeatherListener, Boolean>();
    private OnWeatherUpdateListener updateListener;

    public WeatherManager(CachingPreferences store) {
        this.store = store;
    }

    public WeatherEntry getLocalWeather() {
        return (WeatherEntry) store.get(KEY_LOCAL, (Externalizable) null);
    }

    public WeatherEntry getWeather() {
        return getLocalWeather();
    }

    public WeatherEntry getCachedWeather() {
        return getLocalWeather();
    }

    /** Whether usable weather is at hand, so no new request is needed. */
    public boolean isWeatherFresh() {
        return WeatherEntry.isOk(getLocalWeather());
    }

    public synchronized WeatherEntry getWeather(String hid) {
        return peers.get(hid);
    }

    /** Keeps the weather of hid (null forgets it) and tells the listeners. */
    public void updateWeather(String hid, WeatherEntry entry) {
        synchronized (this) {
            if (entry == null) {
                peers.remove(hid);
            } else {
                peers.put(hid, entry);
            }
        }
        WeatherListener[] targets;
        synchronized (listeners) {
            targets = listeners.keySet().toArray(new WeatherListener[0]);
        }
        for (WeatherListener l : targets) {
            l.onWeatherChanged(hid, entry);
        }
    }

    public void addListener(WeatherListener listener) {
        synchronized (listeners) {
            listeners.put(listener, Boolean.TRUE);
        }
    }

    public synchronized void setWeatherUpdateListener(OnWeatherUpdateListener listener) {
        updateListener = listener;
    }

    public synchronized void clearWeatherUpdateListener() {
        updateListener = null;
    }

    /** Asks for the weather where the user is; the listener gets what is known. */
    public void requestLocationWeather() {
        final OnWeatherUpdateListener listener;
        synchronized (this) {
            listener = updateListener;
        }
        if (listener != null) {
            final WeatherEntry entry = getLocalWeather();
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onWeatherUpdated(entry, null);
                }
            });
        }
    }

    public void refresh() {
        requestLocationWeather();
    }

    public int getMode() {
        return store.getInt(KEY_MODE, 0);
    }

    public void setMode(int mode) {
        store.putInt(KEY_MODE, mode);
    }

    /** Forgets the peers' weather and the listeners, at the end of a call. */
    public void release() {
        synchronized (this) {
            peers.clear();
        }
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
