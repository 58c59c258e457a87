/*
 * Models a client-bind message. It parses the JSON envelope into fields, maps the action and state
 * strings to numeric codes through two static lookup tables, serializes the entry to an object
 * stream and builds an outgoing JSON envelope. The top-level object carries the route and ttl, and
 * its "m" object carries act, nonce, url and state. isSuccess decides whether binding went through
 * from the state string and, for Acceptted, the enterFragmentTimes count.
 */
package com.dalveno.data.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientBindEntry implements Externalizable {

    /**
     * Both tables are filled once in the static block and only read afterwards; each access is
     * synchronized on the map itself.
     */
    static final HashMap<String, Integer> actionTypes = new HashMap<>();
    static final HashMap<String, Integer> stateTypes = new HashMap<>();

    static {
        synchronized (actionTypes) {
            actionTypes.put("Request", 2);
            actionTypes.put("Response", 3);
            actionTypes.put("StateChange", 4);
            actionTypes.put("SideClientAlive", 5);
            actionTypes.put("AutoRebind", 1);
        }

        synchronized (stateTypes) {
            stateTypes.put("Acceptted", 7);
            stateTypes.put("Rejectted", 8);
            stateTypes.put("Binded", 9);
            stateTypes.put("Offline", 10);
            stateTypes.put("Online", 11);
            stateTypes.put("UnBinded", 12);
            stateTypes.put("Timeout", 13);
            stateTypes.put("Cancel", 6);
        }
    }

    /**
     * Returns the code for an action name, for example 2 for "Request", or -1 for an unknown or
     * null name.
     */
    public static int getActionType(String s) {
        int ret = -1;
        Integer type = null;
        synchronized (actionTypes) {
            type = actionTypes.get(s);
        }
        if (type != null) {
            ret = type;
        }
        return ret;
    }

    /**
     * Same lookup for state names, for example 9 for "Binded"; unknown names give -1.
     */
    public static int getStateType(String s) {
        int ret = -1;
        Integer type = null;
        synchronized (stateTypes) {
            type = stateTypes.get(s);
        }
        if (type != null) {
            ret = type;
        }
        return ret;
    }

    public String action;
    public int actionType = -1;
    public String nonce;
    public String url;
    public String state;
    public int stateType = -1;
    public boolean isNotify = false;

    public int enterFragmentTimes = 0;
    /**
     * Defaults to 30 and is written with writeLong, which unboxes it, so it must be non-null when
     * the entry is serialized.
     */
    public Long ttl = 30L;

    public String from = null;
    public String to = null;

    /**
     * Only used by toJson, which adds it as a JSON array under "session" when non-empty; it is not
     * serialized.
     */
    public String[] session = null;

    /**
     * Returns null when the text is not valid JSON or has no "m" object, since getJSONObject
     * throws and every Throwable is caught.
     */
    public static ClientBindEntry fromJson(String json) {
        try {
            JSONObject topObj = new JSONObject(json);
            JSONObject messageObj = topObj.getJSONObject("m");
            return parseFromJson(topObj, messageObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ClientBindEntry parseFromJson(JSONObject topObj, JSONObject messageObj) {
        if (messageObj == null || topObj == null) {
            return null;
        }

        ClientBindEntry entry = new ClientBindEntry();
        // Missing route keys give "" through optString, and missing message keys give the explicit
        // "" default; unknown action or state strings leave the codes at -1.
        entry.from = topObj.optString("t");
        entry.to = topObj.optString("f");
        entry.action = messageObj.optString("act", "");
        entry.nonce = messageObj.optString("nonce", "");
        entry.url = messageObj.optString("url", "");
        entry.state = messageObj.optString("state", "");
        entry.actionType = getActionType(entry.action);
        entry.stateType = getStateType(entry.state);

        return entry;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        int v = input.readInt();
        if (v <= 0 || v > 1) {
            throw new RuntimeException("bad version code from stream: " + v);
        }

        // actionType, stateType and session are not stored, so after reading they keep their
        // defaults of -1, -1 and null.
        this.from = input.readUTF();
        this.to = input.readUTF();
        this.ttl = input.readLong();
        this.action = input.readUTF();
        this.nonce = input.readUTF();
        this.url = input.readUTF();
        this.state = input.readUTF();
        this.enterFragmentTimes = input.readInt();
        this.isNotify = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);
        // from, to, action, nonce, url and state must all be non-null here, since writeUTF rejects
        // null.
        output.writeUTF(this.from);
        output.writeUTF(this.to);
        output.writeLong(this.ttl);
        output.writeUTF(this.action);
        output.writeUTF(this.nonce);
        output.writeUTF(this.url);
        output.writeUTF(this.state);
        output.writeInt(this.enterFragmentTimes);
        output.writeBoolean(this.isNotify);
    }

    /**
     * Empty or null strings are left out, so an entry with no nonce produces no "nonce" key. "c"
     * is always "SideClientBind", url is not included, and "m" is always present, even when empty.
     */
    public JSONObject toJson() throws JSONException{
        JSONObject topObj = new JSONObject();
        putIfPresent(topObj, "c", "SideClientBind");
        putIfPresent(topObj, "f", from);
        putIfPresent(topObj, "t", to);
        putIfPresent(topObj, "l", ttl);
        JSONObject msgObj = new JSONObject();
        putIfPresent(msgObj, "act", action);
        putIfPresent(msgObj, "nonce", nonce);
        putIfPresent(msgObj, "state", state);
        if (session != null && session.length > 0) {
            JSONArray array = new JSONArray(Arrays.asList(session));
            putIfPresent(msgObj, "session", array);
        }

        topObj.put("m", msgObj);
        return topObj;
    }

    /**
     * Skips null arguments and empty strings, passes the supported value types to JSONObject.put,
     * and throws a RuntimeException for any other type, which toJson never passes.
     */
    private void putIfPresent(JSONObject obj, String key, Object val) throws JSONException {

        if(obj == null || key == null || val == null){
            return;
        }

        if(val instanceof String){
            String str = (String)val;
            if(!TextUtils.isEmpty(str)){
                obj.put(key, str);
            }
        }else if(val instanceof Boolean){
            obj.put(key, (Boolean)val);
        }else if(val instanceof Number){
            obj.put(key, (Number)val);
        }else if(val instanceof Character){
            obj.put(key, (Character)val);
        }else if(val instanceof byte[]){
            obj.put(key, (byte[])val);
        }else if(val instanceof JSONObject){
            obj.put(key, (JSONObject)val);
        }else if(val instanceof JSONArray){
            obj.put(key, (JSONArray)val);
        }else {
            throw new RuntimeException("object type is not supported: "+String.valueOf(val.getClass())+", obj="+val);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ClientBindEntry{");
        sb.append("action='").append(action).append('\'');
        sb.append(", actionType=").append(actionType);
        sb.append(", nonce='").append(nonce).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", state='").append(state).append('\'');
        sb.append(", stateType=").append(stateType);
        sb.append(", isNotify=").append(isNotify);
        sb.append(", enterFragmentTimes=").append(enterFragmentTimes);
        sb.append(", ttl=").append(ttl);
        sb.append(", from='").append(from).append('\'');
        sb.append(", to='").append(to).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * A null entry is not a success. "Acceptted" counts only when enterFragmentTimes is exactly 1,
     * so 0 or 2 fails, while "Binded" and "Online" succeed regardless.
     */
    public static boolean isSuccess(ClientBindEntry entry) {
        if (entry != null) {
            return ("Acceptted".equals(entry.state) && entry.enterFragmentTimes == 1)
                    || "Binded".equals(entry.state)
                    || "Online".equals(entry.state);
        }
        return false;
    }
}
