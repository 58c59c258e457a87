/*
 * Holds a voice clip's duration, codec and max frame count, and converts it between JSON and a
 * binary stream made of an int version followed by those three fields. fromJson reads the values
 * from a nested "meta" object, while toJson writes them at the top level, so toJson output passed
 * straight to fromJson yields null.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceEntry implements Externalizable {
	public long duration = 0;
	public String codec = "";
    public int maxFrame = 0;

    @Override
	public void readExternal(ObjectInput objectInput) throws IOException {
		int version = objectInput.readInt();
		// Any positive version reads the same three fields.
		if (version <= 0) {
			throw new RuntimeException("bad version code from stream");
		}

		this.duration = objectInput.readLong();
		this.codec = objectInput.readUTF();
		this.maxFrame = objectInput.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException {
		objectOutput.writeInt(1); // version
		objectOutput.writeLong(this.duration);
		objectOutput.writeUTF(this.codec);
		objectOutput.writeInt(this.maxFrame);
	}

	public static VoiceEntry fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		// Without a "meta" object the result is null; inside it, absent keys give 0 or "".
		JSONObject video = json.optJSONObject("meta");
		if (video == null) {
			return null;
		}

		VoiceEntry voiceEntry = new VoiceEntry();
		voiceEntry.duration = video.optLong("duration");
		voiceEntry.codec = video.optString("codec");
        voiceEntry.maxFrame = video.optInt("maxframe");
		return voiceEntry;
	}

    public JSONObject toJson() {
        try {
			// Any failure while building is logged and turned into a null result.
			return buildJson();
        } catch (Throwable th) {
            FileLogger.infoWithThrowable("failed to convert to json", th);
        }
        return null;
    }

    private JSONObject buildJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("duration", this.duration);
        result.put("codec", this.codec);
        result.put("maxframe", this.maxFrame);
        return result;
    }
}
