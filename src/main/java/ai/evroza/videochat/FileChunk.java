/*
 * Holds one chunk's position and length plus a row range with an inclusive start and exclusive
 * end, moves both starts together, and serializes start, len and hid to JSON.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class FileChunk {

    public int start;
    public int len;
    public boolean checked = false;

    public String hid;
    public String title;
    public String remark = "";

    public int rangeStart; // inclusive
    public int rangeLength;

    /**
     * Half-open test: with rangeStart 10 and rangeLength 5, rows 10 to 14 match and 15 does not.
     */
    public boolean isInRange(int rw) {
        if(rw >= rangeStart && rw < rangeStart + rangeLength) {
            return true;
        }
        return false;
    }

    // moves the chunk by len when it starts after rw
    public void shiftStart(int rw, int len) {
        // The parameter len shadows the field len, so only start and rangeStart move; a chunk
        // starting exactly at rw stays put.
        if(start > rw) {
            start += len;
            rangeStart += len;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("start", start);
            json.put("len", len);
            json.put("hid", hid);
        } catch (JSONException e) {
            if(DebugFlags.DEBUG) {
                FileLogger.info("e:" + e.getMessage());
            }
            return null;
        }
        return json;
    }
}
