/*
 * Holds the meta block of a response: a message, a status, and an error type, code and error
 * message. fromJson requires msg and status and defaults the other three, and the object stream
 * carries the five fields in a fixed order that readExternal and writeExternal share.
 */
package com.dalveno.ui.giffy.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class GifMeta implements Externalizable {

    public String message;
    public int status;
    public int errorType;
    public int code;
    public String errorMessage;

    public static GifMeta fromJson(JSONObject json) throws JSONException {
        GifMeta meta = new GifMeta();
        // getString and getInt throw JSONException when msg or status is missing; errorMessage
        // defaults to an empty string, so both strings come out non-null.
        meta.message = json.getString("msg");
        meta.status = json.getInt("status");
        meta.errorType = json.optInt("error_type", 0);
        meta.code = json.optInt("code", 0);
        meta.errorMessage = json.optString("error_message", "");
        return meta;
    }

    @Override
    public String toString() {
        return "Meta [message=" + message + ", status=" + status
                + ", errorType=" + errorType + ", code=" + code
                + ", errorMessage=" + errorMessage + "]";
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        message = in.readUTF();
        status = in.readInt();
        errorType = in.readInt();
        code = in.readInt();
        errorMessage = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws NullPointerException on null, so an object built without fromJson needs
        // a non-null message and errorMessage before it is written.
        out.writeUTF(message);
        out.writeInt(status);
        out.writeInt(errorType);
        out.writeInt(code);
        out.writeUTF(errorMessage);
    }

}
