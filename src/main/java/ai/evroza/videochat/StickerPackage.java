/*
 * Holds one sticker package's metadata and its stickers, parsed from a JSON string by
 * parsePackage. The stickers list starts empty and is filled in array order; findSticker then
 * searches it by id. Some fields, such as the sort fields, extraInfo and enabled, are left at
 * their defaults by the parser.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPackage {

    public String author;
    public String title;
    public String description;
    public int itemCount;
    public String avatarName;
    public String bannerName;
    public String packageId;
    /**
     * Read as an int flag from "isPay"; 0 when the key is absent.
     */
    public int isPay;
    public int sortIndex;
    public int sortOrder;
    public String extraInfo;
    /**
     * Created non-null, so parsePackage can add to it directly and findSticker can iterate even
     * when nothing was parsed.
     */
    public List<Sticker> stickers = new ArrayList<>();

    public boolean enabled = true;

    /**
     * Linear scan that returns the first sticker whose id equals stickerId, or null if none does;
     * stickerId must be non-null because equals is called on it.
     */
    public Sticker findSticker(String stickerId) {
        for (Sticker sticker : stickers) {
            if (stickerId.equals(sticker.stickerId)) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * A null or empty string gives null, and malformed JSON throws JSONException from the
     * constructor. A missing "stickers" array leaves the list empty. An element that is not an
     * object makes getJSONObject throw, so no package is returned. itemCount is taken from the
     * JSON rather than from the list size, so the two can differ.
     */
    public static StickerPackage parsePackage(String infoJson) throws JSONException {
        if (TextUtils.isEmpty(infoJson)) {
            return null;
        }

        JSONObject json = new JSONObject(infoJson);
        StickerPackage pack = new StickerPackage();
        pack.author = json.optString("author");
        pack.title = json.optString("title");
        pack.description = json.optString("description");
        pack.avatarName = json.optString("avatarName");
        pack.bannerName = json.optString("bannerName");
        pack.packageId = json.optString("packageId");
        pack.itemCount = json.optInt("itemCount");
        pack.isPay = json.optInt("isPay");

        JSONArray arr = json.optJSONArray("stickers");
        int stickerCount = arr == null ? 0 : arr.length();
        JSONObject stickerInfo;
        Sticker sticker;
        for (int i = 0; i < stickerCount; i++) {
            stickerInfo = arr.getJSONObject(i);
            sticker = Sticker.fromJson(stickerInfo);
            pack.stickers.add(sticker);
        }
        return pack;
    }

}
