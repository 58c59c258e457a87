/*
 * Holds six text fields of an entry and moves them between a JSON form and a binary Externalizable
 * stream. JSON input goes through fromJsonString to fromJsonObject, which fills every field, and
 * toJson turns the fields back into a JSONObject. The binary form is the class name, an int
 * version, then the six strings in a fixed order that readExternal and writeExternal must both
 * keep.
 */
package com.dalveno.library.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAbstractEntry implements Externalizable {

    /**
     * All six fields start null, and writeExternal needs every one to be non-null; entries made by
     * fromJsonObject already hold "" for absent keys.
     */
    public String title;
    public String subtitle;
    public String img;
    public String desc;
    public String button;

    public String url;

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // The stream opens with the writing class's name, so data written by a subclass, which
        // records its own name, fails here with ClassNotFoundException.
        String className = objectInput.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: "  + getClass().getName() +
                    ", got: " + className);
        }

        // Only zero or negative versions fail; any positive version, such as 1 or 5, is read with
        // the same six-string layout.
        int version = objectInput.readInt();
        if(version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        title = objectInput.readUTF();
        subtitle = objectInput.readUTF();
        img = objectInput.readUTF();
        desc = objectInput.readUTF();
        button = objectInput.readUTF();
        url = objectInput.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);
        objectOutput.writeUTF(title);
        objectOutput.writeUTF(subtitle);
        objectOutput.writeUTF(img);
        objectOutput.writeUTF(desc);
        objectOutput.writeUTF(button);
        objectOutput.writeUTF(url);
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // Android's org.json removes a key when put is given a null value, so null fields are
            // left out of the result instead of appearing as JSON null.
            result.put("title", title);
            result.put("subtitle", subtitle);
            result.put("img", img);
            result.put("desc", desc);
            result.put("button", button);
            result.put("url", url);
        }catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return result;
    }

    public static TextAbstractEntry fromJsonString(String jsonString) {
        // Null or "" returns null without parsing; text that is not a JSON object is logged and
        // also gives null.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            return fromJsonObject(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static TextAbstractEntry fromJsonObject(JSONObject jsonObject) {
        if(jsonObject == null) {
            return null;
        }

        // An object with none of the six keys, such as {"id":1}, gives null; if even one key is
        // present, the rest default to "".
        if (!jsonObject.has("title")
            && !jsonObject.has("subtitle")
            && !jsonObject.has("img")
            && !jsonObject.has("desc")
            && !jsonObject.has("button")
            && !jsonObject.has("url")) {
            return null;
        }

        TextAbstractEntry textAbstractEntry = new TextAbstractEntry();
        textAbstractEntry.title = jsonObject.optString("title","");
        textAbstractEntry.subtitle = jsonObject.optString("subtitle","");
        textAbstractEntry.img = jsonObject.optString("img", "");
        textAbstractEntry.desc = jsonObject.optString("desc", "");
        textAbstractEntry.button = jsonObject.optString("button","");
        textAbstractEntry.url = jsonObject.optString("url","");

        return textAbstractEntry;
    }
}
