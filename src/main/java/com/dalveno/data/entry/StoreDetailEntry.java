/*
 * Holds a sticker package's details and its stickers, built from a server JSON response, restored
 * from or written to an object stream, or turned into a MyPackageItem. fromJson reads the
 * "package" object and the "stickers" array under "response", and findStickerById searches the
 * parsed stickers. The stream holds the class name, version 1, the package fields in declaration
 * order, the sticker count and each sticker's own externalized form, so StoreDetailItem's read and
 * write must stay matched.
 */
package com.dalveno.data.entry;

import android.text.TextUtils;

import com.dalveno.data.entry.store.StoreDetailItem;
import com.dalveno.ui.sticker.store.MyPackageItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailEntry implements Externalizable {
    
    // response.package别表
    public String packageId;
    public String md5;
    public boolean needPay;
    public int size;
    public int count;
    public String url;
    public int version;
    public String status;
    public String bannerUrl;
    public String avatarUrl;
    public boolean isHot;
    public boolean isNew;
    public String author;
    public String description;
    public String title;

    // response.stickers表
    public List<StoreDetailItem> stickers = new ArrayList<StoreDetailItem>();
    
    /**
     * Returns null, without throwing, when the response, its "response" object or the "package"
     * object is missing; a sticker element that is not a JSON object makes getJSONObject throw
     * JSONException.
     */
    public static StoreDetailEntry fromJson(JSONObject response) throws JSONException {
        if (response == null) {
            return null;
        }
        
        JSONObject data = response.optJSONObject("response");
        if (data == null) {
            return null;
        }
        
        JSONObject jsonPackage = data.optJSONObject("package");
        if (jsonPackage == null) {
            return null;
        }
        
        StoreDetailEntry ret = new StoreDetailEntry();
        // Missing keys give org.json's opt defaults, "" for strings, false for booleans and 0 for
        // ints, so the String fields end up non-null for writeExternal.
        ret.packageId = jsonPackage.optString("packageId");
        ret.md5 = jsonPackage.optString("md5");
        ret.needPay = jsonPackage.optBoolean("needPay");
        ret.size = jsonPackage.optInt("size");
        // count is read from the JSON key "number", and toPackageItem copies it back into a field
        // named number.
        ret.count = jsonPackage.optInt("number");
        ret.url = jsonPackage.optString("url");
        ret.version = jsonPackage.optInt("version");
        ret.status = jsonPackage.optString("status");
        ret.bannerUrl = jsonPackage.optString("bannerUrl");
        ret.avatarUrl = jsonPackage.optString("avatarUrl");
        ret.isHot = jsonPackage.optBoolean("isHot");
        ret.isNew = jsonPackage.optBoolean("isNew");
        ret.author = jsonPackage.optString("author");
        ret.description = jsonPackage.optString("description");
        ret.title = jsonPackage.optString("title");
        
        JSONArray stickers = data.optJSONArray("stickers");
        
        // A missing "stickers" array gives an entry with no stickers rather than an error.
        final int count = stickers == null ? 0 : stickers.length();
        for (int i = 0; i < count; i++) {
            JSONObject jsonSticker = stickers.getJSONObject(i);
            StoreDetailItem item = StoreDetailItem.fromJson(jsonSticker);
            ret.stickers.add(item);
        }
        
        return ret;
    }
    
    /**
     * Returns the first sticker whose stickerId equals the argument, found by a linear scan; a
     * null or empty id returns null at once.
     */
    public StoreDetailItem findStickerById(String stickerId) {
        if (TextUtils.isEmpty(stickerId)) {
            return null;
        }
        
        for (StoreDetailItem item : stickers) {
            if (stickerId.equals(item.stickerId)) {
                return item;
            }
        }
        
        return null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version > 0 && version <= 1) {
            packageId = in.readUTF();
            md5 = in.readUTF();
            needPay = in.readBoolean();
            size = in.readInt();
            count = in.readInt();
            url = in.readUTF();
            // this.version is the package version field; the local version holds the stream format
            // version checked above.
            this.version = in.readInt();
            status = in.readUTF();
            bannerUrl = in.readUTF();
            avatarUrl = in.readUTF();
            isHot = in.readBoolean();
            isNew = in.readBoolean();
            author = in.readUTF();
            description = in.readUTF();
            title = in.readUTF();
            // This local size is the sticker count and shadows the field size, which was already
            // read above as the package size.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                StoreDetailItem item = new StoreDetailItem();
                item.readExternal(in);
                // Stickers are appended to the list this object already holds.
                stickers.add(item);
            }
        } else {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName()); // write meta info
        final int version = 1; // version 1
        out.writeInt(version);
        out.writeUTF(packageId);
        out.writeUTF(md5);
        out.writeBoolean(needPay);
        out.writeInt(size);
        out.writeInt(count);
        out.writeUTF(url);
        out.writeInt(this.version);
        out.writeUTF(status);
        out.writeUTF(bannerUrl);
        out.writeUTF(avatarUrl);
        out.writeBoolean(isHot);
        out.writeBoolean(isNew);
        out.writeUTF(author);
        out.writeUTF(description);
        out.writeUTF(title);
        int size = stickers.size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            StoreDetailItem item = stickers.get(i);
            item.writeExternal(out);
        }
    }
    
    /**
     * Copies the display and download fields into a new MyPackageItem; md5, version, status,
     * isHot, isNew and stickers are not carried over.
     */
    public MyPackageItem toPackageItem() {
        MyPackageItem item = new MyPackageItem();
        item.author = author;
        item.title = title;
        item.description = description;
        item.number = count;
        item.avatarUrl = avatarUrl;
        item.bannerUrl = bannerUrl;
        item.packageId = packageId;
        item.needPay = needPay;
        item.size = size;
        item.url = url;
        return item;
    }

}
