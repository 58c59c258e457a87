package ai.evroza.videochat;

import com.dalveno.library.entry.WeatherEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of the in-call "AppTransfer" packet (app 1, type 3) that hands the local weather
 * to the peer, who shows it beside the peer's local time.
 */
public class WeatherPayload {

    public WeatherEntry weather;
    /** The sender, set on the receiving side. */
    public String peerHid;

    public String toJson() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("weather", new JSONObject(WeatherEntry.toJson(weather)));
        } catch (JSONException e) {
            FileLogger.infoWithThrowable("failed to write weather payload", e);
        }
        return obj.toString();
    }

    /**
     * Null when the body holds no weather.
     */
    public static WeatherPayload fromJson(String peerHid, String json) {
        try {
            final WeatherEntry entry = WeatherEntry.fromJson(new JSONObject(json).optJSONObject("weather"));
            if (entry == null) {
                return null;
            }
            final WeatherPayload payload = new WeatherPayload();
            payload.weather = entry;
            payload.peerHid = peerHid;
            return payload;
        } catch (JSONException e) {
            return null;
        }
    }
}
