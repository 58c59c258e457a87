/*
 * Turns the server's contact codes and strings into ints and names, reads a contact invite from
 * JSON, and builds the JSON that describes how a contact was added. The nested classes are
 * separate static helpers that share no state. AddStatus.parseStatus and AddStatus.statusName are
 * inverses for the codes 1 to 5.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactCodes {
    public static class ActionType {
        /**
         * Returns null for any action other than 1 or 2, so callers must handle a null name.
         */
        public static String actionName(int action) {
            switch (action) {
                case 1:
                    return "add";
                case 2:
                    return "remove";
                default:
                    return null;
            }
        }
    }

    public static class AcceptState {
        /**
         * Returns -1 both for an empty string and for any unrecognised value, so -1 cannot tell
         * those two cases apart.
         */
        public static int parseState(String state) {
            if (TextUtils.isEmpty(state)) {
                return -1;
            }
            if ("Accepted".equals(state)) {
                return 1;
            }
            if ("NoRequest".equals(state)) {
                return 2;
            }
            if ("Blacked".equals(state)) {
                return 3;
            }
            return -1;
        }
    }


    /**
     * Holds one invite as read by parse. Every String field starts empty rather than null, so a
     * field that parse never sets still reads as "".
     */
    public static class InviteInfo {
        public String contactId = "";
        public String byType = "";
        public String byInfo = "";
        public String byDesc = "";

        public String noteName = "";

        public Boolean seeMyPhoneNo;

        public int inviter = -1;
        public String info = "";

        public boolean noDisturb = false;

        /** Whether the server reports the contact as unknown; null when it does not say. */
        public Boolean unknownContact;

        public JSONObject config = null;

        /**
         * The "by" object and its "type" are required: if either is missing, getJSONObject or
         * getString throws and parse returns null instead of a partial object. Every other key is
         * optional.
         */
        public static InviteInfo parse(String contactId, JSONObject inviteJobjParam) {
            if (inviteJobjParam == null) {
                return null;
            }

            try {
                final InviteInfo ret = new InviteInfo();

                ret.contactId = contactId;

                final JSONObject byObj = inviteJobjParam.getJSONObject("by");
                ret.byType = byObj.getString("type");
                ret.byInfo = byObj.optString("info");
                ret.byDesc = byObj.optString("desc");

                ret.noteName = inviteJobjParam.optString("notename");

                final JSONObject rightsObj = inviteJobjParam.optJSONObject("rights");
                // seeMyPhoneNo stays null when "rights" or its key is absent. If the key is
                // present but its value cannot be read as a boolean, it becomes true.
                if (rightsObj != null && rightsObj.has("seeMyPhNo")) {
                    ret.seeMyPhoneNo = rightsObj.optBoolean("seeMyPhNo", true);
                }

                // config : noDisturb
                final JSONObject confJobj = inviteJobjParam.optJSONObject("config");
                if (confJobj != null) {
                    // Only the value 1 turns noDisturb on. A missing key or any other number
                    // leaves it false, and the raw config object is kept for other keys.
                    ret.noDisturb = confJobj.optInt("noDisturb", 0) == 1;
                    ret.config = confJobj;
                }

                // A missing "iminvitor" gives optInt's default of 0, which overwrites the field's
                // starting value of -1.
                ret.inviter = byObj.optInt("iminvitor");
                // info reads the same "by.info" key as byInfo, so the two fields always hold the
                // same text.
                ret.info = byObj.optString("info");

                return ret;
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * When addType is empty, a debug build throws and a release build falls back to "Other".
         * Empty info and desc values are left out, so ("Search", "", null) gives
         * {"type":"Search"}.
         */
        public static String buildByJson(String addType, String addInfo, String addDesc) {
            if (TextUtils.isEmpty(addType)) {
                if (DebugFlags.enabled)
                    throw new IllegalArgumentException("Illegal addType : " + addType);
                addType = "Other";
            }
            final JSONObject addJobj = new JSONObject();
            try {
                addJobj.put("type", addType);
                if (!TextUtils.isEmpty(addInfo))
                    addJobj.put("info", addInfo);
                if (!TextUtils.isEmpty(addDesc))
                    addJobj.put("desc", addDesc);
                return addJobj.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Maps source to type, sourceDetail to info and sourceTag to desc. ce must be non-null.
         */
        public static String buildFromContact(ContactEntry ce) {
            return buildByJson(ce.source, ce.sourceDetail, ce.sourceTag);
        }
    }


    public static class AddStatus {
        public static int parseStatus(String status) {
            if (TextUtils.isEmpty(status)) {
                return -1;
            }

            if ("AddSent".equals(status)) {
                return 1;
            } else if ("ChangeToAccept".equals(status)) {
                return 2;
            } else if ("Blacked".equals(status)) {
                return 3;
            } else if ("PeerVerTooLow".equals(status)) {
                return 4;
            } else if ("CloseAddByGroup".equals(status)) {
                return 5;
            }

            return -1;
        }

        /**
         * Returns null for any code outside 1 to 5; for example, statusName(4) gives
         * "PeerVerTooLow".
         */
        public static String statusName(int status) {
            switch (status) {
                case 1:
                    return "AddSent";
                case 2:
                    return "ChangeToAccept";
                case 3:
                    return "Blacked";
                case 4:
                    return "PeerVerTooLow";
                case 5:
                    return "CloseAddByGroup";
            }
            return null;
        }
    }

    /**
     * Names for the result of a friend request or an accept: 1 the request is pending, 2 the two
     * are now friends.
     */
    public static class InviteStatus {
        public static final int REQUESTED = 1;
        public static final int FRIENDS = 2;

        /**
         * An unknown code gives a readable placeholder instead of null; for example, 7 gives
         * "UNKNOWN(7)".
         */
        public static String statusName(int status) {
            switch (status) {
                case REQUESTED:
                    return "REQUESTED";
                case FRIENDS:
                    return "FRIENDS";
                default:
                    return "UNKNOWN(" + status + ")";
            }
        }
    }
}
