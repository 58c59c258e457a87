/*
 * Describes one store package as listed to the user, built from JSON and kept through
 * Externalizable. fromJson fills fifteen fields by name, and writeExternal and readExternal write
 * and read the same fifteen in one fixed order that must stay identical on both sides. No version
 * marker is stored, so any change to the field list or order makes previously written data read
 * out of step.
 */
package com.dalveno.data.entry.store;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StoreItem implements Externalizable {

    public String packageId;
    public String md5;
    public boolean needPay;
    public int size;
    public int number;
    public String url;
    public int version;
    public String status;
    public String bannerUrl;
    public String avatarUrl;
    public boolean isHot;

    /**
     * 是否为新 (isNew)
     */
    public boolean isNew;
    public String author;
    public String description;
    public String title;
    /**
     * Starts as an empty list; it is not filled by fromJson and is not part of the stream, so a
     * restored instance also holds just this empty list.
     */
    public List<String> labels = new ArrayList<String>();

    public StoreItem() {
        super();
    }

    /**
     * Returns null for null input; absent keys give empty strings, 0 or false rather than failing,
     * so the String fields written later are non-null.
     */
    public static StoreItem fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        StoreItem si = new StoreItem();
        si.packageId = jsonObject.optString("packageId");
        si.md5 = jsonObject.optString("md5");
        si.needPay = jsonObject.optBoolean("needPay");
        si.size = jsonObject.optInt("size");
        si.number = jsonObject.optInt("number");
        si.url = jsonObject.optString("url");
        si.version = jsonObject.optInt("version");
        si.status = jsonObject.optString("status");
        si.bannerUrl = jsonObject.optString("bannerUrl");
        si.avatarUrl = jsonObject.optString("avatarUrl");
        si.isHot = jsonObject.optBoolean("isHot");
        si.isNew = jsonObject.optBoolean("isNew");
        si.author = jsonObject.optString("author");
        si.description = jsonObject.optString("description");
        si.title = jsonObject.optString("title");
        return si;
    }

    /**
     * Field order must match writeExternal one for one; isHot and isNew are read back to back, so
     * swapping them on one side only would silently exchange the two flags.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        packageId = in.readUTF();
        md5 = in.readUTF();
        needPay = in.readBoolean();
        size = in.readInt();
        number = in.readInt();
        url = in.readUTF();
        version = in.readInt();
        status = in.readUTF();
        bannerUrl = in.readUTF();
        avatarUrl = in.readUTF();
        isHot = in.readBoolean();
        isNew = in.readBoolean();
        author = in.readUTF();
        description = in.readUTF();
        title = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(packageId);
        out.writeUTF(md5);
        out.writeBoolean(needPay);
        out.writeInt(size);
        out.writeInt(number);
        out.writeUTF(url);
        out.writeInt(version);
        out.writeUTF(status);
        out.writeUTF(bannerUrl);
        out.writeUTF(avatarUrl);
        out.writeBoolean(isHot);
        out.writeBoolean(isNew);
        out.writeUTF(author);
        out.writeUTF(description);
        out.writeUTF(title);
    }

}
