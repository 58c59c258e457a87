/*
 * Holds one weather reading plus an optional next-day forecast in tomorrow, and moves it between
 * three forms: an Externalizable binary stream, a JSON string from toJson, and a JSONObject read
 * by fromJson. The stream carries every field, including status. The JSON carries no status, and
 * for the forecast it keeps only code, high and low. Callers check isOk, which passes only when
 * status is exactly "ok".
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherEntry implements Externalizable {
    public String status;
    public String code;
    public int temperature;
    public int lowTemperature;
    public int highTemperature;
    public int feelsLike;
    public int humidity;
    public int windSpeed;
    public String windDirection;
    public int uvIndex;
    public String localTime;
    public String updateTime;
    public String station;
    public WeatherEntry tomorrow;
    public String lid;
    public String weatherPage;

    /**
     * Returns false for null and for any entry whose status is unset, which includes every entry
     * built by fromJson, because that method never reads status.
     */
    public static boolean isOk(WeatherEntry weatherEntry) {
        return weatherEntry != null && "ok".equals(weatherEntry.status);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The stream opens with the class name and then a version, and readExternal checks both
        // before any field, so these two writes must stay first and in this order. Every String
        // field goes through writeUTF, which rejects null, so each must be set before the entry is
        // serialised.
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        out.writeUTF(status);
        out.writeUTF(code);
        out.writeInt(temperature);
        out.writeInt(lowTemperature);
        out.writeInt(highTemperature);
        out.writeInt(feelsLike);
        out.writeInt(humidity);
        out.writeInt(windSpeed);
        out.writeUTF(windDirection);
        out.writeInt(uvIndex);
        out.writeUTF(localTime);
        out.writeUTF(updateTime);
        out.writeUTF(station);
        // Unlike writeUTF, writeObject accepts null, so a missing forecast round-trips as null; a
        // present one is written recursively through this same method.
        out.writeObject(tomorrow);
        out.writeUTF(lid);
        out.writeUTF(weatherPage);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String entryName = in.readUTF();
        if (!getClass().getName().equals(entryName)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + entryName);
        }
        // Any positive version is accepted and read with the current layout, so a new version that
        // changes the field list needs its own branch here.
        int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        // Reads must follow the exact order of writeExternal; swapping two fields of the same type
        // would not fail but would silently exchange their values.
        status = in.readUTF();
        code = in.readUTF();
        temperature = in.readInt();
        lowTemperature = in.readInt();
        highTemperature = in.readInt();
        feelsLike = in.readInt();
        humidity = in.readInt();
        windSpeed = in.readInt();
        windDirection = in.readUTF();
        uvIndex = in.readInt();
        localTime = in.readUTF();
        updateTime = in.readUTF();
        station = in.readUTF();
        tomorrow = (WeatherEntry) in.readObject();
        lid = in.readUTF();
        weatherPage = in.readUTF();
    }

    public static String toJson(WeatherEntry weatherEntry) {
        if (weatherEntry == null) {
            // An empty string, not null, is returned both for a null entry and for a JSON failure.
            return "";
        }
        try {
            JSONObject root = new JSONObject();
            // Keys are short names, for example humidity under "rh" and wind direction under "wn";
            // fromJson reads the same keys, so a rename must be made in both places. In org.json,
            // putting a null value removes the key, so null String fields are simply absent from
            // the output.
            root.put("code", weatherEntry.code);
            root.put("temp", weatherEntry.temperature);
            root.put("low", weatherEntry.lowTemperature);
            root.put("high", weatherEntry.highTemperature);
            root.put("feel", weatherEntry.feelsLike);
            root.put("rh", weatherEntry.humidity);
            root.put("ws", weatherEntry.windSpeed);
            root.put("wn", weatherEntry.windDirection);
            root.put("uv", weatherEntry.uvIndex);
            root.put("localtime", weatherEntry.localTime);
            root.put("update", weatherEntry.updateTime);
            root.put("station", weatherEntry.station);
            // Only the forecast's code, high and low are kept, so its other fields are lost on a
            // JSON round trip.
            if (weatherEntry.tomorrow != null) {
                JSONObject tomorrow = new JSONObject();
                tomorrow.put("code", weatherEntry.tomorrow.code);
                tomorrow.put("high", weatherEntry.tomorrow.highTemperature);
                tomorrow.put("low", weatherEntry.tomorrow.lowTemperature);
                root.put("tomorrow", tomorrow);
            }
            root.put("lid", weatherEntry.lid);
            root.put("weather_page", weatherEntry.weatherPage);
            return root.toString();
        } catch (JSONException e) {
            if (DebugFlags.debug) {
                FileLogger.info("[NORA] JSONException:" + e.getMessage());
            }
            return "";
        }
    }

    public static WeatherEntry fromJson(JSONObject root) {
        if (root == null) {
            return null;
        }
        // Through the opt getters, a missing key becomes "" for strings and 0 for ints, so a
        // reading of 0 cannot be told apart from an absent one.
        WeatherEntry weather = new WeatherEntry();
        weather.code = root.optString("code");
        weather.temperature = root.optInt("temp");
        weather.lowTemperature = root.optInt("low");
        weather.highTemperature = root.optInt("high");
        weather.feelsLike = root.optInt("feel");
        weather.humidity = root.optInt("rh");
        weather.windSpeed = root.optInt("ws");
        weather.windDirection = root.optString("wn");
        weather.uvIndex = root.optInt("uv");
        weather.localTime = root.optString("localtime");
        weather.updateTime = root.optString("update");
        weather.station = root.optString("station");
        // A "tomorrow" value that is not an object is treated as absent, which leaves tomorrow
        // null.
        JSONObject tomorrowObj = root.optJSONObject("tomorrow");
        if (tomorrowObj != null) {
            WeatherEntry forecast = new WeatherEntry();
            forecast.code = tomorrowObj.optString("code");
            forecast.highTemperature = tomorrowObj.optInt("high");
            forecast.lowTemperature = tomorrowObj.optInt("low");
            weather.tomorrow = forecast;
        }
        weather.lid = root.optString("lid");
        weather.weatherPage = root.optString("weather_page");
        return weather;
    }
}
