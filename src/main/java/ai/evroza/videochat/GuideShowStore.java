/*
 * Tracks how often and when guides were shown, and caches guide images by url. Show counts live in
 * one map keyed location.functionId.hid and last-show timestamps in another keyed
 * location.functionId; each map is loaded lazily from the store into a field on first use, and the
 * whole map is written back after every change. A broadcast receiver registered in the constructor
 * clears both maps for a location when one of five named server config rules is removed, and stays
 * registered until unregisterReceiver is called.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalveno.data.entry.GuideLastShowTime;
import com.dalveno.data.entry.GuideShowTimes;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;

public class GuideShowStore {

    GuideShowTimes showTimes;//展示的次数
    GuideLastShowTime lastShowTimes;//上次展示的时间戳

    BroadcastHelper.IntentListener configReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();

            // The removed config name is used as the location prefix, so only counts and
            // timestamps recorded under that exact name followed by a dot are cleared.
            if ("dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED".equals(action)) {
                String config = intent.getStringExtra("dalveno.key.EXTRAS_KEY_CONFIG_NAME");
                if ("yc_guide_ycteam_local_msg".equals(config)
                        || "yc_guide_in_callend".equals(config) || "yc_guide_discover_dialog_new_v1".equals(config)
                        || "yc_guide_discover_dialog".equals(config) || "yc_guide_local_notification".equals(config)
                        ) {
                    clearShowTimes(config);
                    clearLastShowTime(config);
                }
            }

        }
    };
    final CachingPreferences store;
    final BitmapStorage bitmapCache;

    /**
     * True for the six listed ids and false otherwise; a null id throws from the string switch.
     */
    public static boolean isSupportedFunction(String functionId) {

        boolean result = true;
        switch (functionId) {
            case "fi_chatfun":
                break;
            case "fi_chatroom":
                break;
            case "fi_adhall":
                break;
            case "fi_duobao":
                break;
            case "fi_dailygift":
                break;
            case "fi_web":
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Maps each id to a single bit: fi_chatfun 2, fi_chatroom 4, fi_adhall 8, fi_duobao 16,
     * fi_dailygift 128. fi_web, though supported, and unknown ids give 0.
     */
    public static int getFunctionFlag(String functionId) {
        int result = 0;
        switch (functionId) {
            case "fi_chatfun":
                result = 1<<1;
                break;
            case "fi_chatroom":
                result = 1<<2;
                break;
            case "fi_adhall":
                result = 1<<3;
                break;
            case "fi_duobao":
                result = 1<<4;
                break;
            case "fi_dailygift":
                result = 1<<7;
                break;
            default:
                break;
        }
        return result;
    }

    public GuideShowStore(CachingPreferences store, BitmapStorage bitmapCache) {
        this.store = store;
        this.bitmapCache = bitmapCache;
        BroadcastHelper.register(configReceiver, "dalveno.action.ACTION_SERVER_CONFIG_RULE_REMOVED");
    }

    public void unregisterReceiver() {
        BroadcastHelper.unregister(configReceiver);
    }

    /**
     * Looks only in the memory layer under the "guideBitmap-url" prefix; getGuideBitmapFromCache
     * uses the same key through getBitmap.
     */
    public Bitmap getGuideBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String key = "guideBitmap-url" + url;
        return bitmapCache.getFromMemory(key);
    }

    public Bitmap getGuideBitmapFromCache(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String key = "guideBitmap-url" + url;
        return bitmapCache.getBitmap(key);
    }

    /**
     * Rejects an empty url and null or empty data before storing all the bytes.
     */
    public boolean saveGuideBitmap(String url, byte[] data) {
        if (TextUtils.isEmpty(url) || data == null || data.length == 0) {
            return false;
        }
        String key = "guideBitmap-url" + url;
        return bitmapCache.putBytes(key, data, 0, data.length);
    }

    /**
     * 默认要以.拼接
     */
    public int getShowTimes(String location, String functionId, String hid) {
        // Empty location or function id throws in debug builds and returns -1 otherwise; hid is
        // not checked.
        if (TextUtils.isEmpty(location) || TextUtils.isEmpty(functionId)) {
            if (DebugFlags.DEBUG) {
                throw new IllegalArgumentException("location or functionId is null");
            } else {
                return -1;
            }
        }

        // Once loaded, the cached map is reused; while the store holds nothing, each call reads
        // the store again.
        if (showTimes == null) {
            showTimes = (GuideShowTimes) store.getObject("key.guide_show_times", (Externalizable) null);
        }
        int showTime = 0;
        // For example location "home", function "fi_web" and hid "u1" give the key
        // "home.fi_web.u1"; a missing key counts as 0.
        String key = location.concat(".").concat(functionId).concat(".").concat(hid);
        if (showTimes != null && showTimes.showTimes != null && showTimes.showTimes.containsKey(key)) {
            showTime = showTimes.showTimes.get(key);
            FileLogger.info("guide:getGuideShowTime:" + location + "," + functionId + "," + showTime);
        }

        return showTime;
    }

    /**
     * Calls getShowTimes only to load the cached map, creating an empty one if nothing is stored.
     * A missing count becomes 1, a count of 2 becomes 3, and the whole map is saved.
     */
    public boolean incrementShowTimes(String location, String functionId, String hid) {
        if (showTimes == null) {
            getShowTimes(location, functionId, hid);
        }

        if (showTimes == null) {
            showTimes = new GuideShowTimes();
        }

        if (showTimes.showTimes == null) {
            showTimes.showTimes = new HashMap<>(1);
        }

        String key = location.concat(".").concat(functionId).concat(".").concat(hid);

        Integer times = showTimes.showTimes.get(key);
        Integer value = times == null ? 1 : times + 1;

        showTimes.showTimes.put(key, value);
        FileLogger.info("guide:updateGuideShowTime:" + location + "," + functionId + "," + String.valueOf(showTimes.showTimes.get(key)));
        return this.store.putObject("key.guide_show_times", showTimes);

    }

    /**
     * Clears show counts for every function and hid under this location.
     */
    public boolean clearShowTimes(String location) {
        return removeShowTimes(location);
    }

    /**
     * Loads the map if it is not cached; with no stored counts there is nothing to clear, and true
     * is returned without writing.
     */
    private boolean removeShowTimes(String location) {

        if (showTimes == null) {
            showTimes = (GuideShowTimes) store.getObject("key.guide_show_times", (Externalizable) null);
        }

        if (showTimes == null || showTimes.showTimes == null || showTimes.showTimes.size() == 0) {
            return true;
        }

        // Removes every key that starts with location followed by "."; for example,
        // "yc_guide_in_callend" clears "yc_guide_in_callend.fi_web.u1".
        Iterator<String> iterator = showTimes.showTimes.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(location.concat("."))) {
                iterator.remove();
            }
        }
        return this.store.putObject("key.guide_show_times", showTimes);
    }

    /**
     * 默认要以.拼接
     * @return 返回-1代表参数错误，返回0代表没有上次展示的时间戳
     */
    public long getLastShowTime(String location, String functionId) {
        if (TextUtils.isEmpty(location) || TextUtils.isEmpty(functionId)) {
            if (DebugFlags.DEBUG) {
                throw new IllegalArgumentException("location or functionId is null");
            } else {
                return -1;
            }
        }

        if (lastShowTimes == null) {
            lastShowTimes = (GuideLastShowTime) store.getObject("key.guide_last_show_timestamp", (Externalizable) null);
        }

        // The timestamp key omits hid, so one timestamp is shared by every user for a location and
        // function.
        String key = location.concat(".").concat(functionId);
        long lastTime = 0;
        if (lastShowTimes != null && lastShowTimes.lastShowTimes != null && lastShowTimes.lastShowTimes.containsKey(key)) {
            lastTime = lastShowTimes.lastShowTimes.get(key);
        }

        return lastTime;
    }

    /**
     * Overwrites any earlier timestamp for location.functionId and saves the whole map; the
     * store's result is returned.
     */
    public boolean setLastShowTime(String location, String functionId, long timestamp) {
        if (lastShowTimes == null) {
            getLastShowTime(location, functionId);
        }

        if (lastShowTimes == null) {
            lastShowTimes = new GuideLastShowTime();
        }

        if (lastShowTimes.lastShowTimes == null) {
            lastShowTimes.lastShowTimes = new HashMap<>(1);
        }

        String key = location.concat(".").concat(functionId);
        lastShowTimes.lastShowTimes.put(key, timestamp);

        return this.store.putObject("key.guide_last_show_timestamp", lastShowTimes);
    }

    public boolean clearLastShowTime(String location) {
        return removeLastShowTimes(location);
    }

    /**
     * As in removeShowTimes, an absent or empty map returns true without writing.
     */
    private boolean removeLastShowTimes(String location) {
        if (lastShowTimes == null) {
            lastShowTimes = (GuideLastShowTime) store.getObject("key.guide_last_show_timestamp", (Externalizable) null);
        }

        if (lastShowTimes == null || lastShowTimes.lastShowTimes == null || lastShowTimes.lastShowTimes.size() == 0) {
            return true;
        }

        // Uses the same prefix match as removeShowTimes; the filtered map is written back even
        // when nothing was removed.
        Iterator<String> iterator = lastShowTimes.lastShowTimes.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(location.concat("."))) {
                iterator.remove();
            }
        }
        return this.store.putObject("key.guide_last_show_timestamp", lastShowTimes);
    }


    //
    //------------------- lifecycle -------------------
    //
    public void onStart() {

    }

    public void onStop() {

    }
}
