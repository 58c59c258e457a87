/*
 * Holds one rendition of a GIF: url, pixel size, byte size and frame count, parsed from a JSON
 * object or read from an object stream. readExternal must read the five fields in the same order
 * writeExternal writes them, because the stream carries no field names.
 */
package com.dalveno.ui.giffy.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class GifImage implements Externalizable {

    public String url;
    public int width;
    public int height;
    public int size;
    public int frames;

    public static GifImage fromJson(JSONObject json) throws JSONException {
        GifImage image = new GifImage();
        // url is required, so getString throws JSONException when it is missing; the numeric
        // fields default to 0.
        image.url = json.getString("url");
        image.width = json.optInt("width", 0);
        image.height = json.optInt("height", 0);
        image.size = json.optInt("size", 0);
        image.frames = json.optInt("frames", 0);
        return image;
    }

    @Override
    public String toString() {
        return "GifImage [url=" + url + ", width=" + width + ", height="
                + height + ", size=" + size + ", frames=" + frames + "]";
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        url = in.readUTF();
        width = in.readInt();
        height = in.readInt();
        size = in.readInt();
        frames = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A null url is written as an empty string, so it reads back as "" rather than null.
        out.writeUTF(url == null ? "" : url);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(size);
        out.writeInt(frames);
    }

}
