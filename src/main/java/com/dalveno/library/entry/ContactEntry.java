/*
 * Holds one contact or group profile and converts it between several JSON shapes and a
 * hand-versioned binary stream. The static from* factories build entries from a full object with a
 * nested "detail", from a public/private split, from chat-room data or from a short form, and
 * toFullJson, toPublicJson and toPrivateJson write matching shapes back. setAccountId derives
 * number and phoneNumber from the account id, and pickDisplayName and getMaskedName choose the
 * label shown for the contact. readExternal must read fields in exactly the order writeExternal
 * writes them, with one branch per format version that supplies defaults for older streams. Static
 * helpers build and read the small JSON arrays kept as text in workHistory and educationHistory.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.ContactCodes;
import ai.evroza.videochat.IdUtils;
import ai.evroza.videochat.Logger;

import android.text.TextUtils;

import com.dalveno.library.entry.menu.DynamicMenu;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Externalizable restores through the implicit public no-argument constructor, so adding another
 * constructor requires keeping an explicit no-argument one.
 */
public class ContactEntry implements Externalizable {
    /**
     * Stays -1 until set, but fromFullJson and fromPublicPrivateJson store -3 when the JSON lacks
     * the key; neither mtime nor portraitMtime is written by writeExternal, so both reset after a
     * stream round trip.
     */
    public long mtime = -1;
    public long portraitMtime = -1;
    public boolean updated = false;
    /**
     * No JSON method and neither stream method touches this map, so whatever is put here does not
     * survive persistence.
     */
    public final HashMap<String, Object> extras = new HashMap<String, Object>();
    public String account = "";
    /**
     * Filled only by setAccountId from the parsed account id; stays -1 when no id was accepted.
     */
    public long number = -1;
    /**
     * fromChatRoomJson and fromSimpleJson default this and groupPortraitMtime to 1 when the JSON
     * lacks "mtime" or "protraitMtime".
     */
    public long groupMtime = -1;
    public long groupPortraitMtime = -1;
    /**
     * Written with a count prefix; readExternal appends to whatever the list already holds.
     */
    public ArrayList<Integer> typeIds = new ArrayList<Integer>();
    /**
     * 0 defers to defaultNameFirst, 1 selects lastName followed by firstName, and any other value
     * selects the space-separated first, middle and last form in pickDisplayName.
     */
    public int nameStyle;
    public String firstName = "";
    public String middleName = "";
    public String lastName = "";
    public String name = "";
    public String signature = "";
    public String nickname = "";
    /**
     * toPrivateJson omits the birthday while it is 0.
     */
    public long birthday;
    /**
     * toPrivateJson sends gender only when it is greater than 0.
     */
    public int gender;
    /**
     * Set by setAccountId as "+" followed by number, e.g. number 123456 gives "+123456".
     */
    public String phoneNumber = "";
    public String avatarUrl = "";
    public String coverUrl = "";
    public String intro = "";
    /**
     * Kept only in the binary stream, as kind, key and value per tag after a count.
     */
    public ArrayList<Tag> tagEntries = new ArrayList<Tag>();
    public String location = "";
    /**
     * May hold plain text or the JSON array text made by buildEmployerJson; toPrivateJson sends
     * the array form as a real JSON array.
     */
    public String workHistory = "";
    public String educationHistory = "";
    /**
     * Takes precedence over every other name in pickDisplayName; updateFromRemote sets it from the
     * note name and resetPending clears it.
     */
    public String customName = "";
    public String extraInfo = "";
    /**
     * Only bit 0 is read in this class, by hasFeatureBit; fromFullJson and fromPublicPrivateJson
     * read it with optInt, so parsed values stay in int range.
     */
    public long ability;
    public String rawJson = "";
    /**
     * A string label; streams older than format 5 stored an int that readExternal maps through
     * sourceName, and an empty value or "unknown" counts as an unknown source.
     */
    public String source = "";
    public String sourceDetail = "";
    public String sourceTag = "";
    public String fallbackName = "";
    /**
     * The entry's own counter, separate from the stream format number that readExternal and
     * writeExternal keep in a local of the same name; resetPending and pre-format-2 streams set it
     * to 0.
     */
    public long version = 1;
    /**
     * Bit 0 is the unknown-contact flag that updateFromRemote flips; resetPending clears every
     * bit.
     */
    public long flagBits;
    public int addSource;
    public String owner = "";
    /**
     * -1 means no limit known and makes toFullJson omit it; streams older than format 3 load 0
     * instead.
     */
    public int memberLimit = -1;
    /**
     * Set from the invite's inviter by updateFromRemote; -1 after resetPending or for streams
     * older than format 3.
     */
    public int sourceId = -1;
    @Deprecated
    private String legacyOwner = "";
    /**
     * updateFromRemote copies the invite's noDisturb value into this field.
     */
    public boolean pinned;
    public String ycid = "";
    /**
     * Shown as "_id" by toString; -1 for streams older than format 7.
     */
    public long rowId = -1;
    public long updatedAt = -1;
    public int stateCode;
    public String bannerUrl = "";
    public long extraTime;
    public String description = "";
    /**
     * -1 by default, but fromSimpleJson stores 1 when "detail" exists without "menuMtime".
     */
    public long menuMtime = -1;
    /**
     * Written after a presence boolean, so null is a valid stored state.
     */
    public DynamicMenu dynamicMenu;
    /**
     * toFullJson writes it only when above 0, so 0 and -1 both come back as -1 from fromFullJson.
     */
    public int voiceCallLimit = -1;
    /**
     * Defaults to 1 both here and when a JSON source or an older stream lacks it.
     */
    public int allPublic = 1;
    public String hometown =""; //hometown
    public String nativeLanguage =""; //native language
    public ArrayList<String> languages = new ArrayList<String>(); //language list known
    /**
     * Version 15 and later streams read into this existing instance, so it must not be null when
     * readExternal or writeExternal runs.
     */
    public ContactPrivacySettingEntry privacySetting = new ContactPrivacySettingEntry(); //contact privacy setting
    public String sfDesc = "";

    /**
     * Maps account id to remark text; pickDisplayName reads it from a separate reference entry,
     * and an empty map is stored as a count of 0 and read back as null.
     */
    public HashMap<String, String> remarkMap = null;
    public List<String> aliases = new ArrayList<String>();
    // Search-only names the index reads; the stored entry carries neither, so they stay empty.
    public String alias = "";
    public String tag = "";
    public List<String> nicknames = new ArrayList<String>();
    public String groupVerification = "";
    /**
     * -1 means unset; parsed values above 0 are replaced by certifiedTypeCode, giving 1, 2 or 3.
     */
    public int certified = -1;
    public String certifiedReason = "";
    public int groupBannedSwitch = 0;
    /**
     * Like remarkMap, a stored empty map reads back as null.
     */
    public HashMap<String, Long> timestamps = null;
    /**
     * fromPublicPrivateJson reads it from the top-level "changephone" key, and toFullJson writes
     * it inside "detail".
     */
    public int changePhone = 0;
    public List<String> labels = new ArrayList<String>();
    public List<String> extraLabels = new ArrayList<String>();
    /**
     * Stored from format 27; older streams load 0.
     */
    public long extraFlags;
    /**
     * Own account only: 1 while the wallet guide page is still to be shown, 0 once handled.
     */
    public int walletGuidePending;
    /**
     * Own account only: 1 while an invite is pending, which keeps the discovery red dot on.
     */
    public int inviteState;
    /**
     * Static, so it applies to every instance whose nameStyle is 0.
     */
    public static boolean defaultNameFirst = true;

    /**
     * Stream-only record; no JSON method reads or writes tags.
     */
    static class Tag {
        int kind = 0;
        String key = "";
        String value = "";
    }

    /**
     * Reads name, signature and the like from the top level and the profile details from the
     * nested "detail" object; without "detail" those stay at field defaults. setAccountId runs
     * first, and if it rejects the id the entry is still returned with account "" and number -1.
     */
    public static ContactEntry fromFullJson(String uniqName, JSONObject jsonObj) {
        ContactEntry entry = new ContactEntry();
        entry.setAccountId(uniqName);
        entry.name = jsonObj.optString("name", "");
        entry.signature = jsonObj.optString("sig", "");
        entry.ycid = jsonObj.optString("YCID", "");
        entry.sfDesc = jsonObj.optString("sfDesc", "");
        entry.mtime = jsonObj.optLong("mtime", -3);
        entry.portraitMtime = jsonObj.optLong("protraitMtime", -3);
        JSONObject detailObj = jsonObj.optJSONObject("detail");
        if (detailObj != null) {
            entry.gender = detailObj.optInt("gender", 0);
            entry.birthday = detailObj.optLong("birthday", 0L);
            entry.location = detailObj.optString("location", "");
            entry.ability = detailObj.optInt("ability", 0);
            String owner = detailObj.optString("owner", "");
            if (!TextUtils.isEmpty(owner)) {
                // An empty owner is left as "" instead of being passed to formatHid.
                entry.owner = IdUtils.formatHid(owner);
            }
            entry.description = detailObj.optString("desc", "");
            entry.menuMtime = detailObj.optLong("menuMtime", -1);
            // The camel-case key wins; the lowercase key is the one toFullJson writes, so entries
            // round-tripped through toFullJson are picked up by this fallback.
            entry.memberLimit = detailObj.optInt("memberLimit", detailObj.optInt("memberlimit", -1));
            entry.voiceCallLimit = detailObj.optInt("voiceCallLimit", -1);
            entry.certified = detailObj.optInt("certified", -1);
            entry.certifiedReason = detailObj.optString("certifiedReason", "");
            // Only positive values are refined: certified 1 with certifiedType "Arbitrament"
            // becomes 3, while 0 and -1 stay as read.
            if(entry.certified > 0){
                entry.certified = certifiedTypeCode(detailObj.optString("certifiedType", ""));
            }
            entry.groupBannedSwitch = detailObj.optInt("groupBannedSwitch", 0);
            entry.allPublic = detailObj.optInt("allpublic", 1);
            // optString without a fallback returns "" for a missing key, so these fields never
            // become null.
            entry.hometown = detailObj.optString("hometown");
            entry.nativeLanguage = detailObj.optString("nativeLanguage");
            entry.groupVerification = detailObj.optString("groupVerification");
            JSONArray languages = detailObj.optJSONArray("languages");
            // Elements are appended to the new entry's empty list; an element getString rejects is
            // skipped after its stack trace is printed.
            if(languages != null && languages.length()>0){
                for(int i = 0 ; i < languages.length(); ++i){
                    try {
                        entry.languages.add(languages.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On a parse failure the error is logged and the default settings object built by the
            // field initializer is kept.
            JSONObject privacysettingObj = detailObj.optJSONObject("privacysetting");
            if(privacysettingObj != null){
                try {
                    entry.privacySetting = ContactPrivacySettingEntry.fromJson(privacysettingObj);
                } catch (Exception e) {
                    Logger.errorWithThrowable("Error: " + e.getMessage(),e);
                }
            }
        }

        return entry;
    }

    /**
     * Same fields as fromFullJson, split into a "public" object for name, signature and times and
     * a "private" object for details, while "allpublic", "privacysetting" and "changephone" sit at
     * the top level. Unlike fromFullJson it reads workHistory and educationHistory and does not
     * read the certified or group-ban fields.
     */
    public static ContactEntry fromPublicPrivateJson(String uniqName, JSONObject jsonObj) {
        ContactEntry entry = new ContactEntry();
        entry.setAccountId(uniqName);
        entry.allPublic = jsonObj.optInt("allpublic" , 1);

        JSONObject detailObj = jsonObj.optJSONObject("public");
        entry.name = detailObj.optString("name", "");
        entry.signature = detailObj.optString("sig", "");
        entry.ycid = detailObj.optString("YCID", "");
        entry.sfDesc = detailObj.optString("sfDesc", "");
        entry.mtime = detailObj.optLong("mtime", -3);
        entry.portraitMtime = detailObj.optLong("protraitMtime", -3);
        JSONObject privateDetailObj = jsonObj.optJSONObject("private");
        if (privateDetailObj != null) {
            entry.gender = privateDetailObj.optInt("gender", 0);
            entry.birthday = privateDetailObj.optLong("birthday", 0L);
            entry.location = privateDetailObj.optString("location", "");
            entry.ability = privateDetailObj.optInt("ability", 0);
            String owner = privateDetailObj.optString("owner", "");
            if (!TextUtils.isEmpty(owner)) {
                entry.owner = IdUtils.formatHid(owner);
            }
            entry.description = privateDetailObj.optString("desc", "");
            entry.menuMtime = privateDetailObj.optLong("menuMtime", -1);
            // Only the camel-case key is read here.
            entry.memberLimit = privateDetailObj.optInt("memberLimit", -1);
            entry.voiceCallLimit = privateDetailObj.optInt("voiceCallLimit", -1);
            entry.hometown = privateDetailObj.optString("hometown");
            // optString returns an array value as its JSON text, which is the form toPrivateJson
            // tokenizes back into an array.
            entry.workHistory = privateDetailObj.optString("workHistory");
            entry.educationHistory = privateDetailObj.optString("educationHistory");
            entry.nativeLanguage = privateDetailObj.optString("nativeLanguage");
            entry.groupVerification = privateDetailObj.optString("groupVerification");
            JSONArray languages = privateDetailObj.optJSONArray("languages");
            if(languages != null && languages.length()>0){
                for(int i = 0 ; i < languages.length(); ++i){
                    try {
                        entry.languages.add(languages.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        JSONObject privacysettingObj = jsonObj.optJSONObject("privacysetting");
        if(privacysettingObj != null){
            try {
                entry.privacySetting = ContactPrivacySettingEntry.fromJson(privacysettingObj);
            } catch (Exception e) {
                Logger.errorWithThrowable("Error: " + e.getMessage(),e);
            }
        }
        entry.changePhone = jsonObj.optInt("changephone", 0);
        return entry;
    }


    /**
     * "gid" and "name" are required: a missing one throws JSONException and the method returns
     * null instead of a partial entry. The whole input text is kept in rawJson.
     */
    public static ContactEntry fromChatRoomJson(JSONObject jsonObj){
        ContactEntry entry = new ContactEntry();
        try {
            entry.account = IdUtils.formatHid(jsonObj.getString("gid"));
            entry.setAccountId(entry.account);
            entry.bannerUrl = jsonObj.optString("bannerUrl","");
            entry.name = jsonObj.getString("name");
            entry.rawJson = jsonObj.toString();
            // Missing times default to 1 here, not -1.
            entry.groupMtime = jsonObj.optLong("mtime", 1);
            entry.groupPortraitMtime = jsonObj.optLong("protraitMtime", 1);
        } catch (JSONException e) {
            Logger.info("failed parse chat room info");
            entry = null;
        }
        return entry;
    }

    /**
     * account is assigned before setAccountId, so it still holds num even when setAccountId
     * rejects it and number stays -1.
     */
    public static ContactEntry fromSimpleJson(String num, JSONObject jsonObj){
        ContactEntry cn = new ContactEntry();
        cn.account = num;
        cn.setAccountId(cn.account);
        cn.name = jsonObj.optString("name", "");
        cn.ycid = jsonObj.optString("YCID","");
        JSONObject detailObj = jsonObj.optJSONObject("detail");
        if(detailObj != null){
            cn.description = detailObj.optString("desc", "");
            // A "detail" object without "menuMtime" yields 1; without "detail" the field keeps its
            // -1 default.
            cn.menuMtime = detailObj.optLong("menuMtime", 1);
        }
        cn.groupMtime = jsonObj.optLong("mtime", 1);
        cn.groupPortraitMtime = jsonObj.optLong("protraitMtime", 1);
        return cn;
    }

    /**
     * Treats null as "", so equalsNullSafe(null, "") is true and equalsNullSafe(null, "a") is
     * false.
     */
    public static boolean equalsNullSafe(String a, String b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        return a.equals(b);
    }

    /**
     * Builds a map from the object's non-empty keys (formatted as HIDs) to their string values.
     */
    public static HashMap<String, String> hidMapFromJson(JSONObject jsonObj) {
        // Always returns a map, empty for null or empty input; when two keys format to the same
        // value the one iterated later overwrites the earlier.
        HashMap<String, String> map = new HashMap<String, String>();
        if (jsonObj != null && jsonObj.length() != 0) {
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // Non-string values are stored as their text form.
                String value = jsonObj.optString(key);
                map.put(IdUtils.formatHid(key), value);
            }
        }
        return map;
    }

    /**
     * Copies the listed profile fields from target and returns true whenever target is non-null,
     * whether or not anything changed. Fields it doesn't list, such as account, description,
     * workHistory and the times, keep their current values.
     */
    public boolean mergeFrom(ContactEntry target) {
        if(target == null){
            return false;
        }
        if(!equalsNullSafe(name, target.name)){
            name = target.name;
        }
        if(!equalsNullSafe(signature, target.signature)){
            signature = target.signature;
        }
        if(!equalsNullSafe(ycid, target.ycid)){
            ycid = target.ycid;
        }
        if(gender != target.gender){
            gender = target.gender;
        }
        if(birthday != target.birthday){
            birthday = target.birthday;
        }
        if(!equalsNullSafe(location, target.location)){
            location = target.location;
        }
        if(ability != target.ability){
            ability = target.ability;
        }
        if(!equalsNullSafe(owner, target.owner)){
            owner = target.owner;
        }
        if(memberLimit != target.memberLimit){
            memberLimit = target.memberLimit;
        }
        if(voiceCallLimit != target.voiceCallLimit){
            voiceCallLimit = target.voiceCallLimit;
        }
       if(certified != target.certified){
        certified = target.certified;
        }
        if(!certifiedReason.equals(target.certifiedReason)){
            certifiedReason = target.certifiedReason;
        }
        if(groupBannedSwitch != target.groupBannedSwitch){
            groupBannedSwitch = target.groupBannedSwitch;
        }
        if(allPublic != target.allPublic){
            allPublic = target.allPublic;
        }
        // When this entry's privacySetting is null it stays null, since no comparison is made.
        if(privacySetting != null && !privacySetting.isSameAs(target.privacySetting)){
            privacySetting = target.privacySetting;
        }
        if(!equalsNullSafe(hometown, target.hometown)){
            hometown = target.hometown;
        }
        if(!equalsNullSafe(nativeLanguage, target.nativeLanguage)){
            nativeLanguage = target.nativeLanguage;
        }
        if(!equalsNullSafe(sfDesc, target.sfDesc)){
            sfDesc = target.sfDesc;
        }
        if(!equalsNullSafe(groupVerification, target.groupVerification)){
            groupVerification = target.groupVerification;
        }
        if(changePhone != target.changePhone){
            changePhone = target.changePhone;
        }
        // Assigned by reference, so both entries share the same list object afterwards.
        languages = target.languages;
        return true;
    }

    /**
     * Expects an object keyed by num whose value carries a non-empty "HID"; null input, a missing
     * inner object or an empty HID each yield null. The formatted HID becomes the account id
     * passed to fromFullJson.
     */
    public static ContactEntry fromHidJson(String num, JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        JSONObject hidObj = jsonObj.optJSONObject(num);
        if (hidObj == null) {
            return null;
        }
        String hid = hidObj.optString("HID", "");
        if (TextUtils.isEmpty(hid)) {
            return null;
        }

        ContactEntry entry = fromFullJson(IdUtils.formatHid(hid), hidObj);
        return entry;
    }

    /**
     * Falls back to Object.toString only when toFullJson returns null; a failure adding account or
     * "_id" is logged and the JSON is returned without them.
     */
    @Override
    public String toString() {
        JSONObject json = toFullJson();
        if (json != null) {
            try {
                json.put("account", account);
                json.put("_id", rowId);
            } catch (Throwable e) {
                Logger.info("failed to update json");
            }
            return json.toString();
        }
        return super.toString();
    }

    /**
     * Writes the layout fromFullJson reads, with details under "detail"; any JSONException makes
     * it return null.
     */
    public JSONObject toFullJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("sig", signature);
            if (!TextUtils.isEmpty(ycid)) {
                jsonObject.put("YCID", ycid);
            }
            if(!TextUtils.isEmpty(sfDesc)){
                jsonObject.put("sfDesc",sfDesc);
            }
            JSONObject detailObj = new JSONObject();
            detailObj.put("gender", gender);
            detailObj.put("birthday", birthday);
            detailObj.put("location", location);
            detailObj.put("ability", ability);
            if (!TextUtils.isEmpty(owner)) {
                detailObj.put("owner", owner);
            }
            // Written under the lowercase "memberlimit" key and omitted while the value is -1.
            if (memberLimit != -1) {
                detailObj.put("memberlimit", memberLimit);
            }
            if (voiceCallLimit > 0) {
                detailObj.put("voiceCallLimit", voiceCallLimit);
            }
            detailObj.put("certified", certified);
            detailObj.put("certifiedReason", certifiedReason);
            detailObj.put("groupBannedSwitch", groupBannedSwitch);
            detailObj.put("allpublic", allPublic);
            detailObj.put("hometown", hometown);
            detailObj.put("workHistory", workHistory);
            detailObj.put("educationHistory", educationHistory);
            detailObj.put("nativeLanguage", nativeLanguage);
            detailObj.put("groupVerification", groupVerification);
            // Always present, as an empty array when the list is empty.
            JSONArray languagesObj = new JSONArray();
            for(int i = 0 ; i < languages.size(); ++i){
                languagesObj.put(languages.get(i));
            }
            detailObj.put("languages",languagesObj);
            detailObj.put("changephone", changePhone);
            jsonObject.put("detail", detailObj);
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Carries only name and signature plus the two optional strings, skipped while empty.
     */
    public JSONObject toPublicJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("sig", signature);
            if (!TextUtils.isEmpty(ycid)) {
                jsonObject.put("YCID", ycid);
            }
            if(!TextUtils.isEmpty(sfDesc)){
                jsonObject.put("sfDesc",sfDesc);
            }
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Omits every detail still at its empty or zero default except "languages", which is always
     * written.
     */
    public JSONObject toPrivateJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            if(gender>0){
                jsonObject.put("gender", gender);
            }
            if(birthday != 0L){
                jsonObject.put("birthday", birthday);
            }
            if(!TextUtils.isEmpty(location)){
                jsonObject.put("location", location);
            }
            if(!TextUtils.isEmpty(hometown)){
                jsonObject.put("hometown", hometown);
            }
            if(!TextUtils.isEmpty(educationHistory)){
                // Text made by buildEmployerJson or buildSchoolJson parses to a JSONArray and is
                // sent as one; any other value goes as the raw string. Text that starts like an
                // array but doesn't parse throws JSONException, and the whole method returns null.
                Object jsonVal = new JSONTokener(educationHistory).nextValue();
                if(jsonVal instanceof JSONArray){
                    jsonObject.put("educationHistory", jsonVal);
                }else{
                    jsonObject.put("educationHistory", educationHistory);
                }
            }
            if(!TextUtils.isEmpty(workHistory)){
                Object jsonVal = new JSONTokener(workHistory).nextValue();
                if(jsonVal instanceof JSONArray){
                    jsonObject.put("workHistory", jsonVal);
                }else{
                    jsonObject.put("workHistory", workHistory);
                }
            }
            if(!TextUtils.isEmpty(nativeLanguage)){
                jsonObject.put("nativeLanguage", nativeLanguage);
            }
            JSONArray languagesObj = new JSONArray();
            for(int i = 0 ; i < languages.size(); ++i){
                languagesObj.put(languages.get(i));
            }
            jsonObject.put("languages",languagesObj);
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sets the account id and derives the number, phone number and default name from it.
     * @return false if the id is empty or can't be parsed
     */
    public boolean setAccountId(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return false;
        }
        try {
            // The id is formatted before parsing; if parsing throws, number, account and
            // phoneNumber all keep their previous values.
            number = IdUtils.parseHid(IdUtils.formatHid(accountId));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Stores the id as given, not the formatted form used for parsing.
        this.account = accountId;
        phoneNumber = "+" + number;
        return true;
    }

    public String getMaskedDisplayName() {
        // Passing null means no remark map is consulted.
        return getMaskedName(null);
    }

    public String getMaskedName(ContactEntry remarkRef) {
        String name = pickDisplayName(remarkRef);
        if(name == null){
            name = "";
        }
        // Only all-digit names, optionally led by "+", are masked; an empty name also passes
        // isDigitsOnly and comes back as "****".
        if (TextUtils.isDigitsOnly(name) || (name.startsWith("+") && TextUtils.isDigitsOnly(name.substring(1))) ) {
            // it's a phone number, mask
            int maxCount = name.length();
            // Keeps the first length-6 characters and the last 2, putting exactly four stars
            // between: "+12345678901" (length 12) keeps 0..5 and 10..11, giving "+12345****01",
            // and "12345" gives "****45".
            int maxMaskCount = maxCount > 2 ? maxCount - 2 : 0;
            int minMaskCount = maxCount > 6 ? maxCount - 6 : 0;
            return name.substring(0,minMaskCount) + "****" + name.substring(maxMaskCount, maxCount);
        }
        return name;
    }

    /**
     * Returns the first non-empty of customName, remarkRef's remark for this account, name and
     * fallbackName. When first and last names are both empty it formats the account as an
     * international number, falling back to the raw account if that throws; otherwise it composes
     * the name parts.
     */
    String pickDisplayName(ContactEntry remarkRef) {
        String remark = "";
        if(remarkRef != null && remarkRef.remarkMap != null){
            remark = remarkRef.remarkMap.get(account);
        }
        if (!TextUtils.isEmpty(customName)) {
            return customName;
        }
        if (!TextUtils.isEmpty(remark)) {
            return remark;
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(fallbackName)) {
            return fallbackName;
        }
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            try {
                return IdUtils.hidToInternationalNumber(account);
            } catch (Throwable e) {
                e.printStackTrace();
                return account;
            }
        }

        // nameStyle 0 follows the static default, 1 forces the joined form and any other value the
        // spaced form.
        boolean isFirstNameFront = nameStyle == 0 ? defaultNameFirst : nameStyle == 1;
        if (isFirstNameFront) {
            // Joined without a separator and without middleName: lastName "Wang" and firstName
            // "Li" give "WangLi".
            return lastName + firstName;
        } else {
            if (TextUtils.isEmpty(middleName)) {
                // With firstName "Li", middleName "M" and lastName "Wang" the spaced form gives
                // "Li M Wang", or "Li Wang" without a middle name.
                return firstName + " " + lastName;
            } else {
                return firstName + " " + middleName + " " + lastName;
            }
        }
    }


    public String getName() {
        // Returns the stored name field only, not the display name pickDisplayName would choose.
        return this.name;
    }

    /**
     * Copies seven values from detail, which must not be null, and returns true when at least one
     * changed, so callers learn whether anything moved. TextUtils.equals treats two nulls as
     * equal.
     */
    public boolean updateFromRemote(ContactCodes.InviteInfo detail) {
        boolean withInfoMsg = false;

        if (!TextUtils.equals(source, detail.byType)) {
            source = detail.byType;
            withInfoMsg = true;
        }

        if (!TextUtils.equals(sourceDetail, detail.byInfo)) {
            sourceDetail = detail.byInfo;
            withInfoMsg = true;
        }

        if (!TextUtils.equals(sourceTag, detail.byDesc)) {
            sourceTag = detail.byDesc;
            withInfoMsg = true;
        }

        if (!TextUtils.equals(customName, detail.noteName)) {
            customName = detail.noteName;
            withInfoMsg = true;
        }

        // The flag is only touched when detail supplies a value that differs from bit 0, so the
        // XOR always lands on the wanted state: flagBits 6 with unknownContact true becomes 7.
        boolean isUnknownSource = (flagBits & 1L) != 0L;
        if (detail.unknownContact != null && detail.unknownContact != isUnknownSource) {
            flagBits ^= 1L;
            withInfoMsg = true;
        }

        if (sourceId != detail.inviter) {
            sourceId = detail.inviter;
            withInfoMsg = true;
        }

        if (pinned != detail.noDisturb) {
            pinned = detail.noDisturb;
            withInfoMsg = true;
        }

        return withInfoMsg;
    }

    public void resetPending() {
        // Clears the invite-related fields; account, names and source are left as they are.
        version = 0;
        addSource = 0;
        sourceDetail = "";
        sourceTag = "";
        customName = "";
        flagBits = 0L;
        sourceId = -1;
        pinned = false;
        legacyOwner = "";
    }

    /**
     * @see #ability
     */
    public boolean hasFeatureBit() {
        // Tests bit 0 only: ability 5 gives true and ability 4 gives false.
        return (ability & 1L) == 1L;
    }

    public boolean hasUnknownSource() {
        return isUnknownSource(source);
    }

    public static boolean isUnknownSource(String source) {
        // Null, "" and the exact lowercase "unknown" count as unknown, and sourceName returns
        // "unknown" for every unmapped legacy code.
        if (TextUtils.isEmpty(source)) {
            return true;
        }
        if (TextUtils.equals(source, "unknown")) {
            return true;
        }
        return false;
    }

    /**
     * certifiedType must not be null; exact, case-sensitive matches give 2 or 3, and every other
     * string, including "", gives 1.
     */
    public static int certifiedTypeCode(String certifiedType){
        if(certifiedType.equals("YeeOffical")){
            return 2;
        }else if(certifiedType.equals("Arbitrament")){
            return 3;
        }
        return 1;//common certified type
    }

    public boolean hasMenu() {
        // Requires a menu object with a non-null, non-empty menus array.
        return dynamicMenu != null && dynamicMenu.menus != null && dynamicMenu.menus.length > 0;
    }

    public String toJsonString(){
        // Returns null rather than a string when toFullJson fails.
        JSONObject json = toFullJson();
        if(json != null){
            return json.toString();
        }
        return null;
    }

    public String toPrivateJsonString(){
        JSONObject json = toPrivateJson();
        if(json != null){
            return json.toString();
        }
        return null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Shared loop index for the typeIds and tag reads.
        int idx = 0;

        String className = in.readUTF();
        // The stream begins with the writer's class name, so data written by another class fails
        // here before any field is read.
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        // The stream format number, which shadows the field of the same name; the field is reached
        // through this.version further down.
        int version = in.readInt();
        // Zero or negative is rejected with an unchecked RuntimeException, not an IOException.
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        account = in.readUTF();
        number = in.readLong();
        groupMtime = in.readLong();
        groupPortraitMtime = in.readLong();

        int count = in.readInt();
        // Appends, so ids already in the list are kept ahead of the stored ones.
        for (idx = 0; idx < count; ++idx) {
            typeIds.add(in.readInt());
        }
        nameStyle = in.readInt();
        firstName = in.readUTF();
        middleName = in.readUTF();
        lastName = in.readUTF();
        name = in.readUTF();
        signature = in.readUTF();
        nickname = in.readUTF();
        birthday = in.readLong();
        gender = in.readInt();
        phoneNumber = in.readUTF();
        avatarUrl = in.readUTF();
        coverUrl = in.readUTF();
        intro = in.readUTF();

        count = in.readInt();
        for (idx = 0; idx < count; ++idx) {
            // Like typeIds, tags are appended to the existing list.
            Tag tag = new Tag();
            tag.kind = in.readInt();
            tag.key = in.readUTF();
            tag.value = in.readUTF();
            tagEntries.add(tag);
        }

        location = in.readUTF();
        workHistory = in.readUTF();
        educationHistory = in.readUTF();
        customName = in.readUTF();
        extraInfo = in.readUTF();
        ability = in.readLong();
        rawJson = in.readUTF();

        /** version 2 methods */
        if (version >= 2) {

            // Formats 2 to 4 stored an int code that sourceName maps to a label, e.g. 3 gives
            // "Group" and 99 gives "unknown".
            if (version >= 5) {
                source = in.readUTF();
            } else {
                /** read int source */
                source = sourceName(in.readInt());
            }

            sourceDetail = in.readUTF();
            sourceTag = in.readUTF();
            fallbackName = in.readUTF();
            this.version = in.readLong();
            flagBits = in.readLong();
            addSource = in.readInt();
        } else {
            // addSource is not reset in this branch and keeps its current value.
            source = "unknown";
            sourceDetail = "";
            sourceTag = "";
            fallbackName = "";
            this.version = 0;
            flagBits = 0L;
        }

        /** version 3 methods */
        if (version >= 3) {
            owner = in.readUTF();
            memberLimit = in.readInt();
            sourceId = in.readInt();
            legacyOwner = in.readUTF();
        } else {
            owner = "";
            // Older streams get 0 here, not the -1 the field starts with.
            memberLimit = 0;
            sourceId = -1;
            legacyOwner = "";
        }

        /** version 4 methods */
        if (version >= 4) {
            pinned = in.readBoolean();
        } else {
            pinned = false;
        }

        /** version 6 methods */
        if (version >= 6) {
            ycid = in.readUTF();
        } else {
            ycid = "";
        }

        /** version 7 methods */
        if (version >= 7) {
            rowId = in.readLong();
            updatedAt = in.readLong();
        } else {
            rowId = -1;
            updatedAt = -1;
        }

        /** version 8 methods */
        if (version >= 8) {
            stateCode = in.readInt();
            bannerUrl = in.readUTF();
        } else {
            stateCode = 0;
            bannerUrl = "";
        }

        /** version 9 methods */
        if (version >= 9) {
            extraTime = in.readLong();
        } else {
            extraTime = 0;
        }

        /** version 10 methods, value is skipped */
        if (version >= 10) {
            // The slot holds an empty placeholder from writeExternal but must still be consumed so
            // the later fields line up.
            in.readUTF();
        }

        /** version 11 methods */
        if (version >= 11) {
            description = in.readUTF();
            menuMtime = in.readLong();
        } else {
            description = "";
            menuMtime = -1;
        }

        /** version 12 methods */
        if (version >= 12) {
            // A false flag means no menu bytes follow; a true flag hands the stream to
            // DynamicMenu's own reader.
            boolean withMenu = in.readBoolean();
            if (withMenu) {
                dynamicMenu = new DynamicMenu();
                dynamicMenu.readExternal(in);
            } else {
                dynamicMenu = null;
            }
        } else {
            dynamicMenu = null;
        }

        /** version 13 methods */
        if (version >= 13) {
            voiceCallLimit = in.readInt();
        } else {
            voiceCallLimit = -1;
        }

        /** version 14 methods */
        if (version >= 14) {
            allPublic = in.readInt();
            nativeLanguage = in.readUTF();
            hometown = in.readUTF();
            int languageSize = in.readInt();
            for (int index =0 ; index < languageSize ; ++index){
                // Languages are appended to the existing list, while older formats clear it.
                languages.add(in.readUTF());
            }
        } else {
            allPublic = 1;
            nativeLanguage = "";
            hometown = "";
            languages.clear(); //language list known
        }

        /** version 15 methods */
        if (version >= 15) {
            // Reads into the current settings object; older formats replace it with a fresh
            // default.
            privacySetting.readExternal(in);
        } else {
            privacySetting = new ContactPrivacySettingEntry(); //contact privacy setting
        }

        /** version 16 methods */
        if (version >= 16) {
            sfDesc = in.readUTF();
        } else {
            sfDesc = "";
        }
        /** version 17 methods */
        if (version >= 17) {
            int remarkSize = in.readInt();
            // A stored count of 0 leaves the map null; a repeated account key keeps the last
            // remark read.
            if (remarkSize > 0) {
                remarkMap = new HashMap<String, String>();
                for (int i = 0; i < remarkSize; ++i) {
                    String account = in.readUTF();
                    String remark = in.readUTF();
                    remarkMap.put(account, remark);
                }
            } else {
                remarkMap = null;
            }
        } else {
            remarkMap = null;
        }
        /** version 18 methods */
        if (version >= 18) {
            int aliasSize = in.readInt();
            // A count of 0, or a format older than 18, leaves the current aliases list untouched;
            // nicknames, labels and extraLabels follow the same rule.
            if (aliasSize > 0) {
                aliases = new ArrayList<String>();
                for (int i = 0; i < aliasSize; ++i) {
                    String alias = in.readUTF();
                    aliases.add(alias);
                }
            }
        }
        /** version 19 methods */
        if (version >= 19) {
            int nicknameSize = in.readInt();
            if (nicknameSize > 0) {
                nicknames = new ArrayList<String>();
                for (int i = 0; i < nicknameSize; ++i) {
                    String nickname = in.readUTF();
                    nicknames.add(nickname);
                }
            }
        }
        /** version 20 methods */
        if (version >= 20) {
            groupVerification = in.readUTF();
        } else {
            groupVerification = "";
        }
        /** version 21 methods */
        if(version >= 21){
            certified = in.readInt();
            certifiedReason = in.readUTF();
        }else{
            certified = -1;
            certifiedReason = "";
        }
        /** version 22 methods */
        if(version >= 22){
            groupBannedSwitch = in.readInt();
        }else{
            groupBannedSwitch = 0;
        }
        /** version 23 methods */
        if(version >= 23){
            int timestampSize = in.readInt();
            // Same pattern as remarkMap: a count of 0 yields null.
            if(timestampSize > 0){
                timestamps = new HashMap<String, Long>();
                for(int i = 0 ; i < timestampSize ; ++i){
                    String key = in.readUTF();
                    Long time = in.readLong();
                    timestamps.put(key, time);
                }
            }else{
                timestamps = null;
            }
        }else{
            timestamps = null;
        }
        /** version 24 methods */
        if(version >= 24){
            changePhone = in.readInt();
        }else{
            changePhone = 0;
        }
        /** version 25 methods */
        if(version >= 25){
            int labelSize = in.readInt();
            if(labelSize > 0){
                labels = new ArrayList<String>();
                for(int i = 0 ; i < labelSize ; ++i){
                    String key = in.readUTF();
                    labels.add(key);
                }
            }
        }
        /** version 26 methods */
        if(version >= 26){
            int labelSize = in.readInt();
            if(labelSize > 0){
                extraLabels = new ArrayList<String>();
                for(int i = 0 ; i < labelSize ; ++i){
                    String key = in.readUTF();
                    extraLabels.add(key);
                }
            }
        }
        /** version 27 methods */
        if(version >= 27){
            // Formats older than 27 load 0.
            extraFlags = in.readLong();
        }else{
            extraFlags = 0;
        }
        /** version 28 methods */
        if(version >= 28){
            // Formats older than 28 load 0 for both values.
            walletGuidePending = in.readInt();
            inviteState = in.readInt();
        }else{
            walletGuidePending = 0;
            inviteState = 0;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        int idx = 0;
        int count = 0;
        // The current stream format; raising it needs a matching branch in readExternal, with new
        // fields appended after the last section so older streams still parse.
        int version = 28;

        // Must come first, since readExternal checks it before reading the format number.
        out.writeUTF(getClass().getName()); // class name identity
        out.writeInt(version);
        out.writeUTF(account);
        out.writeLong(number);
        out.writeLong(groupMtime);
        out.writeLong(groupPortraitMtime);

        // A null list is written as count 0.
        count = typeIds != null ? typeIds.size() : 0;
        out.writeInt(count);
        for (idx = 0; idx < count; ++idx) {
            out.writeInt(typeIds.get(idx));
        }

        out.writeInt(nameStyle);
        out.writeUTF(firstName);
        out.writeUTF(middleName);
        out.writeUTF(lastName);
        out.writeUTF(name);
        out.writeUTF(signature);
        out.writeUTF(nickname);
        out.writeLong(birthday);
        out.writeInt(gender);
        out.writeUTF(phoneNumber);
        out.writeUTF(avatarUrl);
        out.writeUTF(coverUrl);
        out.writeUTF(intro);

        count = tagEntries.size();
        out.writeInt(count);
        for (idx = 0; idx < count; ++idx) {
            Tag tag = tagEntries.get(idx);
            out.writeInt(tag.kind);
            out.writeUTF(tag.key);
            out.writeUTF(tag.value);
        }

        out.writeUTF(location);
        out.writeUTF(workHistory);
        out.writeUTF(educationHistory);
        out.writeUTF(customName);
        out.writeUTF(extraInfo);
        out.writeLong(ability);
        // writeUTF throws NullPointerException for a null string and UTFDataFormatException above
        // 65535 encoded bytes, so every string field written here must be non-null and within that
        // size.
        out.writeUTF(rawJson);

        /** version 2 methods */
        out.writeUTF(source);
        out.writeUTF(sourceDetail);
        out.writeUTF(sourceTag);
        out.writeUTF(fallbackName);
        // The entry's own counter, not the local format number.
        out.writeLong(this.version);
        out.writeLong(flagBits);
        out.writeInt(addSource);

        /** version 3 methods */
        out.writeUTF(owner);
        out.writeInt(memberLimit);
        out.writeInt(sourceId);
        out.writeUTF(legacyOwner);

        /** version 4 methods */
        out.writeBoolean(pinned);

        /** version 6 methods */
        out.writeUTF(ycid);

        /** version 7 methods */
        out.writeLong(rowId);
        out.writeLong(updatedAt);

        /** version 8 methods */
        out.writeInt(stateCode);
        out.writeUTF(bannerUrl);

        /** version 9 methods */
        out.writeLong(extraTime);

        /** version 10 methods, empty placeholder */
        out.writeUTF("");

        /** version 11 methods */
        out.writeUTF(description);
        out.writeLong(menuMtime);

        /** version 12 methods*/
        if (dynamicMenu == null) {
            // The presence flag tells readExternal whether DynamicMenu data follows.
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            dynamicMenu.writeExternal(out);
        }

        /** version 13 methods */
        out.writeInt(voiceCallLimit);

        /** version 14 methods */
        out.writeInt(allPublic);
        out.writeUTF(nativeLanguage);
        out.writeUTF(hometown);
        // The size is written first so the reader knows how many strings follow.
        out.writeInt(languages.size());
        for(int i = 0 ; i < languages.size(); ++i){
            out.writeUTF(languages.get(i));
        }

        /** version 15 methods */
        privacySetting.writeExternal(out);
        /** version 16 methods */
        out.writeUTF(sfDesc);
        /** version 17 methods */
        count = (remarkMap == null ? 0: remarkMap.size());
        out.writeInt(count);
        if (count > 0) {
            for (String account : remarkMap.keySet()) {
                String remark = remarkMap.get(account);
                out.writeUTF(account);
                out.writeUTF(remark);
            }
        }
        /** version 18 methods */
        count = (aliases == null ? 0 : aliases.size());
        out.writeInt(count);
        if(count >0 ){
            for(String alias : aliases){
                out.writeUTF(alias);
            }
        }
        /** version 19 methods */
        count = (nicknames == null ? 0 : nicknames.size());
        out.writeInt(count);
        if(count >0 ){
            for(String nickname : nicknames){
                out.writeUTF(nickname);
            }
        }
        /** version 20 methods*/
        out.writeUTF(groupVerification);
        /** version 21 methods*/
        out.writeInt(certified);
        out.writeUTF(certifiedReason);
        /** version 22 methods*/
        out.writeInt(groupBannedSwitch);
        /** version 23 methods*/
        count = (timestamps == null ? 0 : timestamps.size());
        // Each key is followed by its time as a long; the value is unboxed, so it must not be
        // null.
        out.writeInt(count);
        if (count > 0) {
            for (String account : timestamps.keySet()) {
                Long time = timestamps.get(account);
                out.writeUTF(account);
                out.writeLong(time);
            }
        }
        /** version 24 methods*/
        out.writeInt(changePhone);
        /** version 25 methods*/
        count = (labels == null ? 0 : labels.size());
        out.writeInt(count);
        if(count > 0 ){
            for(String account : labels){
                out.writeUTF(account);
            }
        }
        /** version 26 methods*/
        count = (extraLabels == null ? 0 : extraLabels.size());
        out.writeInt(count);
        if(count > 0 ){
            for(String account : extraLabels){
                out.writeUTF(account);
            }
        }
        /** version 27 methods */
        out.writeLong(extraFlags);
        /** version 28 methods */
        out.writeInt(walletGuidePending);
        // Last field of format 28; anything added later must follow it.
        out.writeInt(inviteState);
    }

    /**
     * Decodes the int source codes from streams of formats 2 to 4: 1 gives "Auto", 18 gives
     * "QRCode", and 0 or any code above 18 gives "unknown".
     */
    public static String sourceName(int source) {
        switch (source) {
            case 1:
                return "Auto";
            case 2:
                return "Contact";
            case 3:
                return "Group";
            case 4:
                return "NumberSearch";
            case 5:
                return "Recommand";
            case 6:
                return "NearBy";
            case 7:
                return "Game";
            case 8:
                return "Other";
            case 9:
                return "System";
            case 10:
                return "PeerContact";
            case 11:
                return "FaceBook";
            case 12:
                return "YCIDSearch";
            case 13:
                return "VCard";
            case 14:
                return "ChatFun";
            case 15:
                return "FriendOfFriend";
            case 16:
                return "FriendRecommend";
            case 17:
                return "FriendInvite";
            case 18:
                return "QRCode";
        }
        return "unknown";
    }

    /**
     * Returns a one-element JSON array text whose object holds employer.name and, when startDate
     * is non-null, start_date; a null company name gives "". employerName and lastStartDate read
     * this shape back.
     */
    public static String buildEmployerJson(String companyName, String startDate){
        if(companyName == null){
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            JSONObject companyObject = new JSONObject();
            companyObject.put("name",companyName);
            object.put("employer",companyObject);
            if(startDate != null){
                object.put("start_date",startDate);
            }
            array.put(object);
            return array.toString();
        } catch (JSONException e) {
            Logger.info("[DEV] " + e.getMessage());
        }
        return "";
    }

    /**
     * Same shape as buildEmployerJson with school.name and an optional year.name; a null school
     * name gives "".
     */
    public static String buildSchoolJson(String schoolName, String yearName){
        if(schoolName == null){
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            JSONObject schoolObject = new JSONObject();
            schoolObject.put("name",schoolName);
            object.put("school",schoolObject);
            if(yearName != null){
                JSONObject yearObject = new JSONObject();
                yearObject.put("name",yearName);
                object.put("year",yearObject);
            }
            array.put(object);
            return array.toString();
        } catch (JSONException e) {
            Logger.info("[DEV] " + e.getMessage());
        }
        return "";
    }

    /**
     * Reads only the last array element, so for two stored schools the second one's name is
     * returned; text that isn't a JSON array, including "", is logged and gives "".
     */
    public static String schoolName(String schoolJson){
        JSONArray array;
        try {
            array = new JSONArray(schoolJson);
            if(array.length() > 0){
                JSONObject object = array.optJSONObject(array.length()-1);
                if(object != null){
                    object = object.optJSONObject("school");
                }
                if(object != null){
                    return object.optString("name");
                }
            }
        } catch (JSONException e) {
            Logger.info("[DEV] " + e.getMessage());
        }
        return "";
    }

    /**
     * Reads year.name from the last element; a missing year object or unparsable text gives "".
     */
    public static String yearName(String schoolJson){
        JSONArray array;
        try {
            array = new JSONArray(schoolJson);
            if(array.length() > 0){
                JSONObject object = array.optJSONObject(array.length()-1);
                if(object != null){
                    object = object.optJSONObject("year");
                }
                if(object != null){
                    return object.optString("name");
                }
            }
        } catch (JSONException e) {
            Logger.info("[DEV] " + e.getMessage());
        }
        return "";
    }

    /**
     * Reads employer.name from the last element and returns "" when it is absent or the text
     * doesn't parse.
     */
    public static String employerName(String employerJson){
        JSONArray array;
        try {
            array = new JSONArray(employerJson);
            if(array.length() > 0){
                JSONObject object = array.optJSONObject(array.length()-1);
                if(object != null){
                    object = object.optJSONObject("employer");
                }
                if(object != null){
                    return object.optString("name");
                }
            }
        } catch (JSONException e) {
            Logger.info("[DEV] " + e.getMessage());
        }
        return "";
    }

    /**
     * Unlike the other readers it returns null on parse failure, an empty array or a non-object
     * last element, and "" when start_date is absent.
     */
    public static String lastStartDate(String employerJson){
        JSONArray array;
        try {
            array = new JSONArray(employerJson);
            if(array.length() > 0){
                JSONObject object = array.optJSONObject(array.length()-1);
                if(object != null){
                    String date = object.optString("start_date");
                    // A date starting with "0" is returned as "", so "0000-00" counts as no date.
                    if(date.startsWith("0")){
                        date = "";
                    }
                    return date;
                }
            }
        } catch (JSONException e) {
            Logger.info("[DEV] " + e.getMessage());
        }
        return null;
    }
}
