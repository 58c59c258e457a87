/*
 * A sticker-package record filled from a JSON object, stored through Externalizable and converted
 * into a StickerPackage. fromJson uses opt accessors, so absent keys fall back to defaults (an
 * empty string, 0 or false), and sticker ids come from the "stickerids" array. readExternal must
 * read the same fields, in the same order and with the same types, that writeExternal writes.
 * Adding or moving a field means changing both methods, and data already written in the old layout
 * will no longer read correctly.
 */
package com.dalveno.ui.sticker.store;

import ai.evroza.videochat.StickerPackage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPackageItem implements Externalizable {
	public String packageId;	
	public String title;
	public String author;
	public String description;
	public int number;

	public String avatarUrl;
	public String bannerUrl;
	public int size;	
	public String url;
	public String md5;
	public boolean isNew;
	public boolean isHot;
	public long createTime;
	public long updateTime;
	public int version;
	public String status;
	public int priority;
	public boolean needPay;
	public List<String> stickerIds = new ArrayList<String>();
	
	public static MyPackageItem fromJson(JSONObject obj) throws JSONException {
		// A null input returns null instead of throwing.
		if (obj == null) return null;
		
		MyPackageItem item = new MyPackageItem();
		item.packageId = obj.optString("packageId");
		item.md5 = obj.optString("md5");
		item.url = obj.optString("url");
		item.needPay = obj.optBoolean("needPay");
		item.size = obj.optInt("size");
		
		item.bannerUrl = obj.optString("bannerUrl");
		item.avatarUrl = obj.optString("avatarUrl");
		item.number = obj.optInt("number");
		item.title = obj.optString("title");
		item.isHot = obj.optBoolean("isHot");
		item.isNew = obj.optBoolean("isNew");
		item.description = obj.optString("description");
		item.author = obj.optString("author");
		item.createTime = obj.optLong("createTime");
		item.updateTime = obj.optLong("updateTime");
		
		item.version = obj.optInt("version");
		item.status = obj.optString("status");
		item.priority = obj.optInt("priority");
		
		// The key is all lowercase. When it is absent or not an array, the sticker id list stays
		// empty.
		JSONArray array = obj.optJSONArray("stickerids");
		int count = array == null ? 0 : array.length();
		for (int i = 0; i < count; i++) {
			// Any JSONException from reading an element reaches the caller.
			String s = array.getString(i);
			item.stickerIds.add(s);
		}		
		return item;
	}
	
	@Override
	public void readExternal(ObjectInput objIn) throws IOException {
		packageId = objIn.readUTF();
		md5 = objIn.readUTF();
		url = objIn.readUTF();
		
		bannerUrl = objIn.readUTF();
		avatarUrl = objIn.readUTF();
		size = objIn.readInt();	
		
		number = objIn.readInt();
		title = objIn.readUTF();
		needPay = objIn.readBoolean();
		
		isHot = objIn.readBoolean();
		isNew = objIn.readBoolean();
		
		description = objIn.readUTF();
		author = objIn.readUTF();
		
		createTime = objIn.readLong();
		updateTime = objIn.readLong();
		
		version = objIn.readInt();
		status = objIn.readUTF();
		priority = objIn.readInt();
		
		// The id count is read first, then that many ids. They are appended to the list, which is
		// empty in a newly constructed instance.
		int stickerIdCount = objIn.readInt();
		for (int i = 0; i < stickerIdCount; i++) {
			stickerIds.add(objIn.readUTF());
		}
	}	

	@Override
	public void writeExternal(ObjectOutput objOut) throws IOException {
		// writeUTF throws NullPointerException for a null String, so every string field must be
		// non-null before writing.
		objOut.writeUTF(packageId);
		objOut.writeUTF(md5);
		objOut.writeUTF(url);
		
		objOut.writeUTF(bannerUrl);
		objOut.writeUTF(avatarUrl);
		objOut.writeInt(size);
		
		objOut.writeInt(number);
		objOut.writeUTF(title);
		objOut.writeBoolean(needPay);
		
		objOut.writeBoolean(isHot);
		objOut.writeBoolean(isNew);
		

		objOut.writeUTF(description);
		objOut.writeUTF(author);
		
		objOut.writeLong(createTime);
		objOut.writeLong(updateTime);
		
		objOut.writeInt(version);
		objOut.writeUTF(status);
		objOut.writeInt(priority);
		
		// The count is written first so that readExternal knows how many ids follow.
		objOut.writeInt(stickerIds.size());
		// The local size shadows the size field within this loop.
		for (int i = 0, size = stickerIds.size(); i < size; i++) {
			objOut.writeUTF(stickerIds.get(i));
		}
	}

	/**
	 * Maps fields across to a new StickerPackage. needPay becomes 1 or 0, size fills sortOrder,
	 * version fills sortIndex, and the package always starts disabled.
	 */
	public StickerPackage toStickerItem() {
		
		StickerPackage stickerPackage = new StickerPackage();
		stickerPackage.author = this.author;
		stickerPackage.title = this.title;
		stickerPackage.description = this.description;
		stickerPackage.itemCount = this.number;

		stickerPackage.avatarName = this.avatarUrl;
		stickerPackage.bannerName = this.bannerUrl;
		stickerPackage.packageId = this.packageId;
		stickerPackage.isPay = this.needPay ? 1 : 0;
		stickerPackage.enabled = false;
		stickerPackage.sortOrder = this.size;
		stickerPackage.extraInfo = this.url; // 将url放入extraInfo.
		stickerPackage.sortIndex = this.version;
		return stickerPackage;
	}
}
