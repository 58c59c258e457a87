package ai.evroza.videochat;

import com.dalveno.app.DalvenoApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerListResponse {

    public String rawJson;
    public ArrayList<StickerItem> items = new ArrayList<>();

    /**
     * rawJson keeps the text form of root next to the parsed items.
     */
    public static StickerListResponse parse(JSONObject root) throws JSONException {
        return doParse(root.toString(), root);
    }

    private static StickerListResponse doParse(String rawJson, JSONObject root) throws JSONException {
        StickerListResponse sticker = new StickerListResponse();
        sticker.rawJson = rawJson;
        JSONObject response = root.optJSONObject("response");

        // One timestamp, taken before the loop, is shared by every item from this response.
        long fetchTime = System.currentTimeMillis();

        // getJSONArray throws JSONException when "info" is absent or not an array.
        JSONArray infoArr = response.getJSONArray("info");
        int size = infoArr.length();
        JSONObject json;
        StickerItem stickerItem;
        for (int i = 0; i < size; i++) {
            json = infoArr.getJSONObject(i);
            if (json == null) {
                continue;
            }

            stickerItem = null;
            // An entry that fails to parse is skipped and logged only in debug builds, so one bad
            // entry never drops the whole list.
            try {
                stickerItem = StickerItem.fromJson(json);
            } catch (Throwable t) {
                if (DalvenoApplication.debugEnabled) {
                    FileLogger.infoWithThrowable("failed to parse: " + json, t);
                }
            }
            if (stickerItem == null) {
                continue;
            }

            stickerItem.fetchTime = fetchTime;
            sticker.items.add(stickerItem);
        }
        return sticker;
    }

}
