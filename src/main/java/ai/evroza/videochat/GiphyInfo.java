/*
 * Parses a Giphy response into its meta block and a list of gifs, and keeps the raw JSON text.
 * Each entry of the data array is parsed on its own. An entry that fails is skipped and logged
 * only in debug builds, so one bad entry does not lose the whole page. Every kept gif gets the
 * same loadTime, taken once before the loop.
 */
package ai.evroza.videochat;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.ui.giffy.api.GifInfo;
import com.dalveno.ui.giffy.api.GifMeta;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphyInfo {

    public String rawJson;
    public GifMeta meta;
    public ArrayList<GifInfo> gifs = new ArrayList<GifInfo>();

    /**
     * Throws JSONException when the text is not a JSON object or lacks the meta object or the data
     * array.
     */
    public static GiphyInfo parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return parseJson(json, o);
    }

    private static GiphyInfo parseJson(String json, JSONObject jsonObject) throws JSONException {
        GiphyInfo gi = new GiphyInfo();
        gi.rawJson = json;

        JSONObject meta = jsonObject.getJSONObject("meta");
        gi.meta = GifMeta.fromJson(meta);
        final long now = System.currentTimeMillis();
        // data is a json list of gifs
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            if (jo == null)
                continue;
            GifInfo gif = null;
            try {
                gif = GifInfo.fromJson(jo);
            } catch (Throwable t) {
                if (DalvenoApplication.debugEnabled) {
                    Logger.infoWithThrowable("failed to parse: " + jo, t);
                }
            }
            if (gif != null) {
                gif.loadTime = now;
                gi.gifs.add(gif);
            }
        }
        return gi;
    }

    @Override
    public String toString() {
        return "GiphyInfo [meta=" + meta + ", gifList=" + gifs + "]";
    }

}
