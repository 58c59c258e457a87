/*
 * Sticker item for the PKG source; fillFromJson returns its argument unchanged.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class PkgStickerItem extends StickerItem {

    public static PkgStickerItem fillFromJson(PkgStickerItem result, JSONObject json) {
        return result;
    }

}
