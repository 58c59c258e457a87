/*
 * Turns a JSON object into a StickerItem subclass chosen by its "sourceType" value. fromJson first
 * creates the GIPHY, UGC or PKG subclass, then fills the shared fields, then dispatches again on
 * the same value so that the subclass's static fillFromJson can add its own fields. Any other
 * source type gives null.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class StickerItem {

    /**
     * Filled from the JSON and also used to pick the subclass.
     */
    public String sourceType;
    public String contentType;

    public String stickerId;
    public String fileName;
    public String md5;
    public String url;
    public int length;
    public boolean pay;
    public String description;
    public int width;
    public int height;

    /**
     * Not set by fromJson, so it stays 0 after parsing.
     */
    public long fetchTime;

    /**
     * Example: {"sourceType":"GIPHY","url":"u"} gives a GiphyStickerItem with url "u", giphyId "",
     * length 0 and pay false, because the opt getters fall back to those defaults.
     */
    public static StickerItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        StickerItem  stickerItem = null;
        String sourceType = json.optString("sourceType");
        if ("GIPHY".equals(sourceType)) {
            stickerItem = new GiphyStickerItem();
        } else if ("UGC".equals(sourceType)) {
            stickerItem = new UgcStickerItem();
        } else if ("PKG".equals(sourceType)) {
            stickerItem = new PkgStickerItem();
        }
        // Reached for an unknown or missing sourceType, such as "gif" or "": nothing is parsed and
        // the caller gets null.
        if (stickerItem == null) {
            return null;
        }
        stickerItem.contentType = json.optString("contentType");
        stickerItem.sourceType = sourceType;
        stickerItem.url = json.optString("url");
        stickerItem.md5 = json.optString("md5");
        stickerItem.fileName = json.optString("fileName");
        stickerItem.stickerId = json.optString("stickerId");
        stickerItem.length = json.optInt("length");
        stickerItem.pay = json.optBoolean("pay");
        stickerItem.description = json.optString("description");
        stickerItem.width = json.optInt("width");
        stickerItem.height = json.optInt("height");
        // Each cast matches the class created above for the same sourceType, and the returned
        // object is the one passed in.
        if ("GIPHY".equals(sourceType)) {
            stickerItem = GiphyStickerItem.fillFromJson((GiphyStickerItem)stickerItem, json);
        } else if ("UGC".equals(sourceType)) {
            stickerItem = UgcStickerItem.fillFromJson((UgcStickerItem)stickerItem, json);
        } else if ("PKG".equals(sourceType)) {
            stickerItem = PkgStickerItem.fillFromJson((PkgStickerItem)stickerItem, json);
        }
        return stickerItem;
    }

}
