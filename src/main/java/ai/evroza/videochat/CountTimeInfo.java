package ai.evroza.videochat;

import org.json.JSONObject;

public class CountTimeInfo {
    public int number;
    public long time;
    public boolean enabled;

    public String label;
    public int extra;

    /**
     * null input gives null. Missing "number" or "time" read as 0; label and extra stay unset.
     */
    public static CountTimeInfo fromJson(JSONObject jsonObject, boolean enable) {
        if (jsonObject == null) {
            return null;
        }
        CountTimeInfo gl = new CountTimeInfo();
        gl.number = jsonObject.optInt("number");
        gl.time = jsonObject.optLong("time");
        gl.enabled = enable;
        return gl;
    }

    static public CountTimeInfo create(boolean enable, long time, int number) {
        CountTimeInfo gl = new CountTimeInfo();
        gl.number = number;
        gl.time = time;
        gl.enabled = enable;
        return gl;
    }
}
