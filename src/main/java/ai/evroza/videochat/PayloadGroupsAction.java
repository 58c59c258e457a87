/*
 * Converts a "GroupsAction" packet between fields and JSON: group ids, name, action time, a member
 * list, and an optional info object with lastRecv, limit and join. buildBody leaves out empty ids,
 * a zero sid and an empty member list. readFrom requires name and atime and formats each member
 * id, and parse logs and returns null on any failure.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadGroupsAction extends PushPacket {
    public String cid;
    public String name;
    public List<String> users = new LinkedList<String>();
    public long atime;
    public long sid;
    public String gid;

    /**
     * limit starts at 0, which passes the limit >= 0 test in buildBody, so by default info is
     * always written, with limit 0.
     */
    public int limit;
    public String lastRecv;
    public boolean join;

    public PayloadGroupsAction() {
        super("GroupsAction");
    }


    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject ret = new JSONObject();

        if(!TextUtils.isEmpty(cid)) {
            ret.put("cid", cid);
        }
        ret.put("name", name);
        ret.put("atime", atime);

        if (sid != 0) {
            ret.put("sid", sid);
        }
        if(!TextUtils.isEmpty(gid)){
            ret.put("gid",gid);
        }
        if(null != users && !users.isEmpty()){
            JSONArray array = new JSONArray();

            for(String carriese : users){
                array.put(carriese);
            }

            ret.put("users", array);

        }

        // lastRecv is put inside info whenever info is built, even when only limit or join caused
        // it.
        if (!TextUtils.isEmpty(lastRecv) ||  limit >= 0 || join) {
            JSONObject info = new JSONObject();
            putValue(info, "lastRecv", lastRecv);
            if (limit >= 0) {
                putValue(info, "limit", limit);
            }
            if (join) {
                putValue(info, "join", join);
            }
            ret.put("info", info);
        }

        return ret;
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);

        if (null == body) {
            return;
        }

        cid = body.optString("cid");
        name = body.getString("name");

        JSONArray us = body.optJSONArray("users");
        if (null != us) {
            // Members are appended to the existing list rather than replacing it, and empty
            // entries are skipped.
            for (int i = 0; i < us.length(); ++i) {
                String u = us.getString(i);
                if (!TextUtils.isEmpty(u)) {
                    users.add(PhoneNumberHelper.formatHid(u));
                }
            }
        }

        atime = body.getLong("atime");
        sid = body.optLong("sid");
        gid = body.optString("gid");

        JSONObject info = body.optJSONObject("info");
        if (null != info) {
            // When an info object is present, missing entries become limit 0, lastRecv null and
            // join false. Without info, the three fields keep their earlier values.
            limit = info.optInt("limit",0);
            lastRecv = info.optString("lastRecv",null);
            join = info.optBoolean("join",false);
        }
    }

    static PushPacket parse(String rawText, JSONObject obj) {
        PayloadGroupsAction payload = new PayloadGroupsAction();
        payload.rawText = rawText;
        payload.payload = obj;

        try {
            payload.readFrom(obj);
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
