/*
 * Adds a Giphy id and thumbnail URL to a sticker item; StickerItem.fromJson calls fillFromJson
 * after it fills the shared fields.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class GiphyStickerItem extends StickerItem {

    public String thumbnailUrl;
    public String giphyId;

    /**
     * Sets both fields on the given item and returns that same item; a missing key yields an empty
     * string.
     */
    public static GiphyStickerItem fillFromJson(GiphyStickerItem item, JSONObject json) {
        item.giphyId = json.optString("giphyId");
        item.thumbnailUrl = json.optString("thumbnailUrl");
        return item;
    }

}
