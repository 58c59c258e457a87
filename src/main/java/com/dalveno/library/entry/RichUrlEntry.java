/*
 * Holds string metadata about a URL and moves it between JSON, arrays of entries and a versioned
 * binary stream. Parsing starts at fromJsonOrString, which prefers a meta array inside a JSON
 * object and falls back to parsing raw text as either an array or a single object. Each object
 * becomes an entry through fromJsonObject. toJson and the array helpers write the same keys back,
 * with shortUrl under the lowercase key shorturl.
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

public class RichUrlEntry
  implements Externalizable
{
  /**
   * Every field starts as an empty string, so fields absent from an older stream stay non-null and
   * writeExternal can write them.
   */
  public String img = "";
  public String text = "";
  public String url = "";
  public String desc = "";
  public String banner = "";
  public String msg = "";
  public String ref = "";
  public String imgW = "";
  public String imgH = "";
  public String type = "";
  public String favicon = "";
  public String shortUrl = "";
  public String mtime = "";

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // The stream begins with the class name, and a mismatch throws before any field is read.
    String expected = input.readUTF();
    String actual = getClass().getName();

    if (!actual.equals(expected))
      throw new ClassNotFoundException("expect: " + actual + ", got: " + expected);

    // Each version adds fields: 1 has img, text, url and desc; 2 adds banner; 3 adds msg, ref,
    // imgW, imgH and type; 4 adds favicon, shortUrl and mtime. A version above 4 is read with the
    // version 4 layout.
    int version = input.readInt();
    if (version <= 0) {
      throw new RuntimeException("bad version code from stream");
    }
    this.img = input.readUTF();
    this.text = input.readUTF();
    this.url = input.readUTF();
    this.desc = input.readUTF();
    if (version >= 2)
      this.banner = input.readUTF();
    else {
      this.banner = "";
    }
    if (version >= 3) {
      this.msg = input.readUTF();
      this.ref = input.readUTF();
      this.imgW = input.readUTF();
      this.imgH = input.readUTF();
      this.type = input.readUTF();
    }
    if (version >= 4) {
      this.favicon = input.readUTF();
      this.shortUrl = input.readUTF();
      this.mtime = input.readUTF();
    }
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    output.writeUTF(getClass().getName());

    // Always writes version 4, so every field goes out in the order readExternal reads it.
    output.writeInt(4);
    output.writeUTF(this.img);
    output.writeUTF(this.text);
    output.writeUTF(this.url);
    output.writeUTF(this.desc);
    output.writeUTF(this.banner);
    output.writeUTF(this.msg);
    output.writeUTF(this.ref);
    output.writeUTF(this.imgW);
    output.writeUTF(this.imgH);
    output.writeUTF(this.type);
    output.writeUTF(this.favicon);
    output.writeUTF(this.shortUrl);
    output.writeUTF(this.mtime);
  }

  public static JSONArray toJsonArray(RichUrlEntry urlMeta)
  {
    // A null entry still yields a one-element array holding an empty object, because toJsonObject
    // returns an empty object for null.
    JSONArray array = new JSONArray();
    array.put(toJson(urlMeta));
    return array;
  }

  public static JSONArray toJsonArray(RichUrlEntry[] urlMeta) {
    JSONArray array = new JSONArray();
    if ((urlMeta != null) && (urlMeta.length > 0)) {
      for (int i = 0; i < urlMeta.length; i++) {
        array.put(toJson(urlMeta[i]));
      }
    }

    return array;
  }

  public static JSONObject toJson(RichUrlEntry urlMeta)
  {
    return toJsonObject(urlMeta, true, true);
  }

  public static JSONObject toJsonObject(RichUrlEntry urlMeta, boolean includeBanner, boolean includeSingle) {
    JSONObject json = new JSONObject();
    try {
      if (urlMeta != null) {
        json.put("img", urlMeta.img);
        json.put("url", urlMeta.url);
        json.put("text", urlMeta.text);
        json.put("desc", urlMeta.desc);
        if (includeBanner) {
          json.put("banner", urlMeta.banner);
        }
        if (includeSingle) {
          json.put("msg", urlMeta.msg);
          // ref holds the text of a JSON array and is emitted as a real array. If it does not
          // parse, it is emitted as the plain string.
          if (!TextUtils.isEmpty(urlMeta.ref)) {
            try {
              JSONArray array = new JSONArray(urlMeta.ref);
              json.put("ref", array);
            } catch (JSONException e) {
              json.put("ref", urlMeta.ref);
            }
          }
          json.put("imgW", urlMeta.imgW);
          json.put("imgH", urlMeta.imgH);
          json.put("type", urlMeta.type);
          json.put("favicon", urlMeta.favicon);
          json.put("shorturl", urlMeta.shortUrl);
          json.put("mtime", urlMeta.mtime);
        }
      }
    }
    catch (JSONException e)
    {
      // On a JSONException the object built so far is returned, so a caller may receive it with
      // some keys missing.
      e.printStackTrace();
    }
    return json;
  }

  public static RichUrlEntry[] fromJsonOrString(JSONObject jsonObj, String metaContent) {
    // A non-empty meta array in the object wins, and the string is only parsed when that yields
    // null.
    RichUrlEntry[] urlMetas = fromJsonMeta(jsonObj);
    if (null == urlMetas) {
      urlMetas = fromString(metaContent);
    }
    return urlMetas;
  }

  public static RichUrlEntry[] parseList(JSONObject jsonObj) {
    return fromJsonMeta(jsonObj);
  }

  public static RichUrlEntry[] fromJsonMeta(JSONObject jsonObj) {
    if (null == jsonObj) {
      return null;
    }
    JSONArray arr = jsonObj.optJSONArray("meta");
    if ((null != arr) && (arr.length() > 0)) {
      RichUrlEntry[] urlMetas = fromJsonArray(arr);
      if (null != urlMetas) {
        return urlMetas;
      }
    }
    return null;
  }

  public static RichUrlEntry[] fromString(String metaStr) {
    if (TextUtils.isEmpty(metaStr)) {
      return null;
    }
    try
    {
      // The text is first tried as an array; if it is not array JSON, the exception is swallowed
      // and it is tried as one object, so {"url":"x"} gives a one-entry array.
      JSONArray arr = new JSONArray(metaStr);
      if ((null != arr) && (arr.length() > 0)) {
        RichUrlEntry[] urlMetas = fromJsonArray(arr);
        if (null != urlMetas)
          return urlMetas;
      }
    }
    catch (JSONException e)
    {
    }

    try
    {
      JSONObject jsonObj = new JSONObject(metaStr);
      if (null != jsonObj) {
        RichUrlEntry[] entries = new RichUrlEntry[1];
        // An object with none of the recognized keys gives a null entry, so the method returns
        // null instead of a one-element array holding null.
        entries[0] = fromJsonObject(jsonObj);
        if (null != entries[0]) {
          return entries;
        }
      }
    }
    catch (JSONException e)
    {
    }

    return null;
  }

  private static RichUrlEntry[] fromJsonArray(JSONArray jsonArray)
  {
    if (jsonArray != null) {
      int size = jsonArray.length();
      // A size of 1 or more gives an array of the same length. An element that is not an object,
      // or has none of the recognized keys, stays null in it, so callers must handle null
      // elements. An empty array gives null.
      if (size == 1)
        return new RichUrlEntry[] { fromJsonObject(jsonArray
          .optJSONObject(0)) };
      if (size > 1) {
        RichUrlEntry[] entries = new RichUrlEntry[size];
        for (int i = 0; i < size; i++) {
          entries[i] = fromJsonObject(jsonArray.optJSONObject(i));
        }
        return entries;
      }
    }
    return null;
  }

  private static RichUrlEntry fromJsonObject(JSONObject jsonObj)
  {
    // At least one of img, text, url, desc, msg, imgW, imgH or type must be present; banner, ref,
    // favicon, shorturl or mtime alone do not make an entry. Missing keys read as empty strings,
    // and a ref array is read as its JSON text, which toJsonObject parses back into an array.
    if ((jsonObj != null) && ((jsonObj.has("img")) || (jsonObj.has("text")) || (jsonObj.has("url")) || (jsonObj.has("desc")) || (jsonObj.has("msg")) || (jsonObj.has("imgW")) || (jsonObj.has("imgH")) || (jsonObj.has("type")))) {
      RichUrlEntry meta = new RichUrlEntry();
      meta.img = jsonObj.optString("img");
      meta.text = jsonObj.optString("text");
      meta.url = jsonObj.optString("url");
      meta.desc = jsonObj.optString("desc");
      meta.banner = jsonObj.optString("banner");
      meta.msg = jsonObj.optString("msg");
      meta.ref = jsonObj.optString("ref");
      meta.imgW = jsonObj.optString("imgW");
      meta.imgH = jsonObj.optString("imgH");
      meta.type = jsonObj.optString("type");
      meta.favicon = jsonObj.optString("favicon");
      meta.shortUrl = jsonObj.optString("shorturl");
      meta.mtime = jsonObj.optString("mtime");
      return meta;
    }
    return null;
  }
}
