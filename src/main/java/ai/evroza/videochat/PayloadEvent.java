/*
 * Decodes an "Event" packet. Its body names the event, lists users and timestamps, and carries an
 * info object whose meaning depends on the event name; readFrom branches on that name to fill the
 * matching fields. It is for incoming use: buildBody returns null, and buildPayload only adds the
 * pl flag to what the superclass builds. parse catches only JSONException, so a missing required
 * key such as name or etime gives null.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadEvent extends PushPacket {
    public boolean appPermission;
    public boolean background;
    /**
     * Read from the top-level payload rather than the body, and written back there only when true.
     */
    public boolean pl = false;

    public long sid;
    public String eventName;
    public List<String> users = new LinkedList<>();
    public Map<String, String> invitors = new LinkedHashMap<>();
    public Map<String, Boolean> owners = new LinkedHashMap<>();
    public Map<String, Boolean> silents = new LinkedHashMap<>();
    public long eventTime;
    public long trigger;
    public String uuid;

    // text
    public String textBody;

    // state_change
    public String result, callState;
    public int count; // current call count

    //group
    public int memberLimit = -1;
    public int voiceCallLimit = -1;
    public String groupName = "";

    //group certified
    public int certified = -1;
    public String certifiedReason = "";
    /**
     * Stays at 10 unless a VideoBandwidth event supplies a level.
     */
    public int videoLevel  = 10;

    // group 相关
    public JSONObject info = null;

    public String grabHid;
    public String currency;
    public String createHid;

    public String token;
    public String receiveHid;
    public String eventAction;
    public String contractState;
    public String fromHid;
    public String toHid;
    public String symbol;
    public String groupHid;
    public String contractToken;
    public String arbitrationState;
    public String actionType;
    public String eventType;

    /**
     * Protected, so instances come from parse or from subclasses.
     */
    protected PayloadEvent() {
        super("Event");
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        // pl is read before the body check, so it is set even for payloads without a body.
        pl = obj.optBoolean("pl");

        if (null == body) {
            return;
        }

        sid = body.optLong("sid");
        eventName = body.getString("name");
        JSONArray us = body.optJSONArray("users");
        // An id is skipped when empty both before and after formatHid, so users holds only
        // non-empty formatted ids.
        if (null != us && us.length() > 0) {
            for (int i = 0, sz = us.length(); i < sz; ++i) {
                String u = us.getString(i);
                if (!TextUtils.isEmpty(u)) {
                    u = PhoneNumberHelper.formatHid(u);
                    if (!TextUtils.isEmpty(u)) {
                        users.add(u);
                    }
                }
            }
        }
        eventTime = body.getLong("etime");
        trigger = body.optLong("trigger");
        uuid = body.optString("uuid");

        JSONObject info = body.optJSONObject("info");
        if (null != info) {
            // For CallStateChange, result, state and count are all required; if one is missing the
            // whole packet is dropped.
            if ("CallStateChange".equals(eventName)) {
                result = info.getString("result");
                callState = info.getString("state");

                count = info.getInt("count");
            } else if ("CurrCallState".equals(eventName)) {
                // CurrCallState replaces the users list with the keys of info, each key an id
                // mapped to its state object. owners and silents get an entry for every id, and
                // invitors only when an invitor is named. If two keys format to the same id, users
                // lists it twice while the maps keep the later values.
                users.clear();
                for (Iterator<String> i = info.keys(); i.hasNext();) {
                    String carrier = i.next();
                    JSONObject state = info.getJSONObject(carrier);
                    String invitor = state.optString("invitor");
                    boolean isOwner = state.optBoolean("isOwner", false);
                    boolean isSlient = state.optBoolean("isSilent", false);
                    carrier = PhoneNumberHelper.formatHid(carrier);
                    users.add(carrier);
                    owners.put(carrier, isOwner);
                    silents.put(carrier, isSlient);
                    if (!TextUtils.isEmpty(invitor)) {
                        invitors.put(carrier, PhoneNumberHelper.formatHid(invitor));
                    }
                }
            } else if ("Text".equals(eventName)) {
                textBody = info.getString("body");
            } else if ("GroupLimitChange".equals(eventName)) {
                if (info.has("memberLimit")){
                    memberLimit = info.getInt("memberLimit");
                }
                if (info.has("voiceCallLimit")) {
                    voiceCallLimit = info.getInt("voiceCallLimit");
                }
            } else if ("GroupNameChange".equals(eventName)) {
                groupName = info.getString("name");
            } else if ("GroupCertifiedDetail".equals(eventName)) {
                JSONObject detailJson = info.getJSONObject("certifiedDetail");
                if (detailJson != null) {
                    certified = detailJson.getInt("certified");
                    // When certified is positive, it is overwritten with the code
                    // ContactEntry.certifiedTypeCode gives for certifiedType. So it holds the raw
                    // flag only when that flag is zero or negative.
                    if (certified > 0) {
                        certifiedReason = detailJson.getString("certifiedReason");
                        certified = ContactEntry.certifiedTypeCode(detailJson.getString("certifiedType"));
                    }
                }
            } else if ("VideoBandwidth".equals(eventName)) {
                videoLevel = info.getInt("level");
            } else if ("CallLimitExceeded".equals(eventName)) {
                voiceCallLimit = info.getInt("voiceCallLimit");
            } else if ("ModifyPermission".equals(eventName)){
                // A value of 0 maps to true, and any other value maps to false.
                appPermission = info.getInt("AppId") == 0 ? true:false;
                background = info.getInt("Background") == 0 ? true:false;
            }
            // group
            else if ("GroupAddVerify".equals(eventName)
                    || "GroupAddReply".equals(eventName)
                    || "GroupAdd".equals(eventName)
                    || "GroupOwnerChange".equals(eventName)
                    || "GroupBannedSwitch".equals(eventName)
                    || "MsgDonate".equals(eventName)
                    || "GroupMemberBannedMsg".equals(eventName)) {
                // These group events keep the whole info object for later handling instead of
                // copying single fields.
                this.info = info;
            }
        }
        // These fields become empty strings when absent. The action key is read twice, into
        // eventAction and actionType, so both always hold the same value.
        grabHid = body.optString("grabHid");
        currency = body.optString("currency");
        createHid = body.optString("createHid");
        token = body.optString("token");
        receiveHid = body.optString("receiveHid");
        eventAction = body.optString("action");
        contractState = body.optString("contractState");
        fromHid = body.optString("fromHid");
        toHid = body.optString("toHid");
        symbol = body.optString("symbol");
        groupHid = body.optString("groupHid");
        contractToken = body.optString("contractToken");
        arbitrationState = body.optString("arbitrationState");
        actionType = body.optString("action");
        eventType = body.optString("type");
    }

    @Override
    protected JSONObject buildPayload() throws JSONException {
        JSONObject ret = super.buildPayload();

        // pl is added only when true, and only if the superclass produced a payload.
        if (null != ret && pl) {
            putValue(ret, "pl", pl);
        }

        return ret;
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadEvent payload = new PayloadEvent();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            payload.readFrom(obj);
            return payload;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }
}
