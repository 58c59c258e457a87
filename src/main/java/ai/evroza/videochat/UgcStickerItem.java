/*
 * Sticker item for the UGC source; fillFromJson returns its argument unchanged.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class UgcStickerItem extends StickerItem {

    public static UgcStickerItem fillFromJson(UgcStickerItem result, JSONObject json) {
        return result;
    }

}
