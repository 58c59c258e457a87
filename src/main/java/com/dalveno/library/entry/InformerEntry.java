/*
 * Carries a four-field notice in two forms. The first is a one-element JSON array, built by
 * toJsonArray and read back by fromJson, which uses only the array's first element. The second is
 * an Externalizable stream of the class name, version 1 and the four strings in declaration order.
 */
package com.dalveno.library.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformerEntry implements Externalizable {

    public String title = "";
    public String content = "";
    public String label = "";
    public String url = "";

    public InformerEntry() {
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int versionCode = objectInput.readInt();
        // Any positive version is accepted and read with the same four-string layout.
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        try {
            this.title = objectInput.readUTF();
            this.content = objectInput.readUTF();
            this.label = objectInput.readUTF();
            this.url = objectInput.readUTF();
        } catch (IOException exception) {
            throw exception;
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);

        try {
            objectOutput.writeUTF(title);
            objectOutput.writeUTF(content);
            objectOutput.writeUTF(label);
            objectOutput.writeUTF(url);
        } catch (IOException exception) {
            throw exception;
        }
    }


    /**
     * Wraps the single object in an array; if a put fails, the array comes back empty rather than
     * throwing.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject();

            json.put("title", this.title);
            json.put("content", this.content);
            json.put("label", this.label);
            json.put("url", this.url);

            array.put(json);
        } catch (JSONException ignored) {
        }
        return array;
    }


    /**
     * Returns null for an empty string, an empty array, text that isn't a JSON array, or a first
     * element that isn't an object. Missing keys become "" through optString.
     */
    public static InformerEntry fromJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        InformerEntry ret = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            // An empty array such as "[]" yields null instead of an entry.
            if (jsonArray == null || jsonArray.length() == 0) {
                return null;
            }
            JSONObject json = jsonArray.getJSONObject(0);
            ret = new InformerEntry();

            ret.title = json.optString("title");
            ret.content = json.optString("content");
            ret.label = json.optString("label");
            ret.url = json.optString("url");

        } catch (JSONException ignored) {
        }
        return ret;
    }
}
