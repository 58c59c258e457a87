/*
 * Plain sticker record whose fromJson maps the object's keys onto its fields: a null object gives
 * null, a missing string key gives an empty string and a missing index gives 0.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class Sticker {

    public String stickerId;
    public String imgName;
    public String thumbnailName;
    public int stickerIndex;
    public String simpleCode;
    public String description;

    public static Sticker fromJson(JSONObject infoJson) {
        if (infoJson == null) {
            return null;
        }
        Sticker sticker = new Sticker();
        sticker.stickerId = infoJson.optString("stickerId");
        sticker.imgName = infoJson.optString("imgName");
        sticker.thumbnailName = infoJson.optString("thumbailName");
        sticker.simpleCode = infoJson.optString("simpleCode");
        sticker.description = infoJson.optString("description");
        // optInt also gives 0 for a value that is not a number.
        sticker.stickerIndex = infoJson.optInt("stickerIndex");
        return sticker;
    }

}
