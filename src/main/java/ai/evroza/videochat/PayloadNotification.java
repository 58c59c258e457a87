/*
 * Decodes a "Notification" packet whose body has a type, a creation time and an inner body object.
 * For contact types it extracts the contact list, the trigger and the optional by details. For
 * subscription types it extracts the subscription ids and modification time, and any other type
 * only keeps the inner object in rawBody. buildBody returns the body as received, and parse logs
 * and returns null on any failure.
 */
package ai.evroza.videochat;

import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadNotification extends PushPacket {
    public String notificationType;
    public String type4; // notificationType, under the name the contact store reads
    public long ctime = 0;
    public String uuid;
    public List<String> contacts = new LinkedList<>();
    public long triggeredBy;
    /**
     * Null unless the inner body carries ver.
     */
    public Integer ver;

    public String[] subIds;
    /**
     * Null unless the by object carries iminvitor.
     */
    public Integer inviter;
    public String byType;
    public String byInfo;
    public String byDesc;

    /**
     * 订阅号唯一ID
     */
    public String subId;
    /**
     * 修改时间
     */
    public long mtime;

    // un-parsed body
    public JSONObject rawBody;

    public PayloadNotification() {
        super("Notification");
    }

    @Override
    protected JSONObject buildBody() {
        // Returns the stored body unchanged, so re-serialising echoes the received content instead
        // of rebuilding it from the fields.
        return body;
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        if (null == body) {
            return;
        }

        // type, ctime and the inner body object are required; readFrom throws without them.
        notificationType = body.getString("type");
        type4 = notificationType;
        ctime = body.getLong("ctime");
        uuid = body.optString("uuid");
        rawBody = body.getJSONObject("body");

        if (isContactEvent()) {
            // For contact events, the contacts array and triggeredBy are required. The list is
            // cleared first, and empty ids are skipped before formatting.
            JSONArray us = rawBody.getJSONArray("contacts");
            contacts.clear();
            if (null != us) {
                for (int i = 0, sz = us.length(); i < sz; ++i) {
                    String carrier = us.getString(i);
                    if (!TextUtils.isEmpty(carrier)) {
                        carrier = PhoneNumberHelper.formatHid(carrier);
                        contacts.add(carrier);
                    }
                }
            }

            triggeredBy = rawBody.getLong("triggeredBy");
            if (rawBody.has("ver")) {
                ver = rawBody.getInt("ver");
            }

            JSONObject by = rawBody.optJSONObject("by");
            if (null != by) {
                byType = by.optString("type");
                if (by.has("iminvitor")) {
                    inviter = by.getInt("iminvitor");
                }

                byInfo = by.optString("info");
                byDesc = by.optString("desc");
            }

            // Sets the inherited action field to 6, for contact notifications only.
            action = 6;
        } else if (isSubscriptionEvent()) {
            // subIds stays null unless the key holds an array, and each element must be readable
            // as a string.
            if (rawBody.has("subIds")) {
                JSONArray array = rawBody.optJSONArray("subIds");
                if (array != null) {
                    subIds = new String[array.length()];
                    for (int i = 0; i < subIds.length; i++) {
                        subIds[i] = array.getString(i);
                    }
                }
            }
            // An absent subId becomes empty and an absent mtime becomes -1.
            subId = rawBody.optString("subId", "");
            mtime = rawBody.optLong("mtime", -1);
        }
    }

    public boolean isSubscriptionEvent() {
        return "Subscription_Auto_Subscribe".equals(notificationType)
                || "Subscription_User_Add_Subscription".equals(notificationType)
                || "Subscription_User_Remove_Subscription".equals(notificationType);
    }

    public boolean isContactEvent() {
        return "Contact_New".equals(notificationType) || "Contact_Del".equals(notificationType) ||
                "Contact_Black".equals(notificationType) || "Contact_Unblack".equals(notificationType) ||
                "Contact_Recommend".equals(notificationType) || "Friend_Recommend".equals(notificationType);
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadNotification payload = new PayloadNotification();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            payload.readFrom(obj);
            return payload;
        } catch (Exception e) {
            Log.w("PayloadNotification", "Failed to parse notification", e);
            return null;
        }
    }

    /**
     * Creates a packet that holds only the common sample fields set by fillSample.
     */
    public static PayloadNotification createEmpty() {
        PayloadNotification ret = new PayloadNotification();
        PushPacket.fillSample(ret);

        return ret;
    }
}
