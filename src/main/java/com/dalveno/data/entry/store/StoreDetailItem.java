/*
 * Describes one item of a store package, built from a JSON object and kept through Externalizable.
 * fromJson copies each field by name, while writeExternal and readExternal use one fixed order of
 * seventeen fields that must match exactly. The stream carries no class name or version marker, so
 * adding, removing or reordering a field changes the layout and data written before no longer
 * reads back in step.
 */
package com.dalveno.data.entry.store;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class StoreDetailItem implements Externalizable {

    public String packageId;
    public String md5;
    public String url;
    public String thumbnailUrl;
    public String fileName;
    public String contentType;
    public int length;
    public String sourceType;
    public boolean needPay;
    public int width;
    public int height;
    public String description;
    public String packagePhysicalId;
    public int offset;
    public String simpleCode;
    public long createTime;
    public String stickerId;

    public StoreDetailItem() {
        super();
    }

    public static StoreDetailItem fromJson(JSONObject jsonObject) {
        // Missing keys do not fail: optString yields an empty string and optInt, optLong and
        // optBoolean yield 0 or false, so every String field comes out non-null.
        if (jsonObject == null) return null;
        StoreDetailItem sd = new StoreDetailItem();
        sd.packageId = jsonObject.optString("packageId");
        sd.md5 = jsonObject.optString("md5");
        sd.url = jsonObject.optString("url");
        sd.needPay = jsonObject.optBoolean("needPay");
        sd.thumbnailUrl = jsonObject.optString("thumbnailUrl");
        sd.fileName = jsonObject.optString("fileName");
        sd.contentType = jsonObject.optString("contentType");
        sd.length = jsonObject.optInt("length");
        sd.sourceType = jsonObject.optString("sourceType");
        sd.width = jsonObject.optInt("width");
        sd.height = jsonObject.optInt("height");
        sd.description = jsonObject.optString("description");
        sd.packagePhysicalId = jsonObject.optString("packagePhysicalId");
        sd.offset = jsonObject.optInt("offset");
        sd.simpleCode = jsonObject.optString("simpleCode");
        sd.createTime = jsonObject.optLong("createTime");
        sd.stickerId = jsonObject.optString("stickerId");
        return sd;
    }

    /**
     * Reads in exactly the order writeExternal writes, which differs from the order used in
     * fromJson; needPay sits after sourceType here.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        packageId = in.readUTF();
        md5 = in.readUTF();
        url = in.readUTF();
        thumbnailUrl = in.readUTF();
        fileName = in.readUTF();
        contentType = in.readUTF();
        length = in.readInt();
        sourceType = in.readUTF();
        needPay = in.readBoolean();
        width = in.readInt();
        height = in.readInt();
        description = in.readUTF();
        packagePhysicalId = in.readUTF();
        offset = in.readInt();
        simpleCode = in.readUTF();
        createTime = in.readLong();
        stickerId = in.readUTF();
    }

    /**
     * String fields are written with writeUTF and are expected to be set, as fromJson does; the
     * no-arg constructor leaves them null.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(packageId);
        out.writeUTF(md5);
        out.writeUTF(url);
        out.writeUTF(thumbnailUrl);
        out.writeUTF(fileName);
        out.writeUTF(contentType);
        out.writeInt(length);
        out.writeUTF(sourceType);
        out.writeBoolean(needPay);
        out.writeInt(width);
        out.writeInt(height);
        out.writeUTF(description);
        out.writeUTF(packagePhysicalId);
        out.writeInt(offset);
        out.writeUTF(simpleCode);
        out.writeLong(createTime);
        out.writeUTF(stickerId);
    }

}
