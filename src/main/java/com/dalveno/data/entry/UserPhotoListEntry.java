/*
 * Keeps a user's photos as a list sorted by order, built from a map of order to url and md5 or
 * read from an object stream. The stream holds the class name, version 1, the photo count, then
 * each photo's order, url and md5 as written by UserPhotoEntry, which adds no header of its own.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserPhotoListEntry implements Externalizable {
    
    public List<UserPhotoEntry> photos = new ArrayList<UserPhotoEntry>();

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version > 0 && version <= 1) {
            int size = in.readInt();
            // Photos are appended to the list this object already holds, in stream order, and
            // nothing re-sorts them here.
            for (int i = 0; i < size; i++) {
                UserPhotoEntry entry = new UserPhotoEntry();
                entry.readExternal(in);
                FileLogger.info("photo entry: " + entry.url);
                photos.add(entry);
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
        int size = photos.size();
        out.writeInt(size);
        for (int i = 0; i < photos.size(); i++) {
            photos.get(i).writeExternal(out);
        }
    }
    
    /**
     * Returns null for a null map and skips inner maps that are null. For {2: {url: a}, 1: {url:
     * b, md5: c}} the result is photo 1 with b and c, then photo 2 with a and "".
     */
    public static UserPhotoListEntry fromMap(Map<Integer, Map<String, String>> map) {
        if (map == null) {
            return null;
        }
        
        UserPhotoListEntry photoList = new UserPhotoListEntry();
        Set<Integer> keys = map.keySet();
        for (Integer order : keys) {
            Map<String, String> url = map.get(order);
            if (url != null) {
                UserPhotoEntry entry = new UserPhotoEntry();
                entry.order = order;
                // url or md5 is empty when its key is absent from the inner map, so that
                // writeExternal can still write that photo.
                entry.url = url.get("url") != null ? url.get("url") : "";
                entry.md5 = url.get("md5") != null ? url.get("md5") : "";
                FileLogger.info("photo entry: " + entry.url);
                photoList.photos.add(entry);
            }
        }
        photoList.sortPhotos();
        return photoList;
    }
    
    /**
     * Sorts the list in place by ascending order through UserPhotoEntry.IdComparator and returns
     * that same list.
     */
    public List<UserPhotoEntry> sortPhotos() {
        Collections.sort(photos, new UserPhotoEntry.IdComparator());
        return photos;
    }

}
