package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NackPacket {

    /**
     * Shared by obtain and recycle; when acquire yields nothing, obtain allocates a new packet
     * instead.
     */
    private static final ObjectPools.ObjectPool<NackPacket> pool = new ObjectPools.ObjectPool<>(64);

    //nack type, 0: resend packet, 1: request I frame, 2: packet loss
    public int type;

    //peer the nack is addressed to
    public String peer;

    //sender
    public String from;

    //video index, used by packet loss
    public Integer videoIndex = null;

    //elapsed time, used by packet loss
    public Integer elapsedTime = null;

    //mtu, used by Resend
    public Integer mtu = null;

    //fields used by resend packet
    public short firstSeq;
    public byte[] packetSeqs;
    public String timestamp;

    //fields used by packet loss control
    public int received;
    public int due;
    public int total;

    @Override
    public String toString(){
        return toJson().toString();
    }

    public JSONObject toJson(){
        // A packet straight from obtain has type Integer.MAX_VALUE, so it serializes to null until
        // a type is set.
        switch(type){
            case 0:
                return resendJson();
            case 1:
                return iFrameJson();
            case 2:
                return packetLossJson();
            default:
                return null;
        }
    }

    /**
     * The "to" and "type" read here only choose the parser. Each parser obtains and returns its
     * own pooled packet, and "from" is copied onto that one.
     */
    public static NackPacket parse(String from, JSONObject json){
        if(json == null){
            return null;
        }

        NackPacket packet = obtain();
        try {
            packet.from = from;
            packet.peer = json.getString("to");
            packet.type = json.getInt("type");

            NackPacket result;
            switch (packet.type){
                case 0 :
                    result = parseResend(json);
                    break;
                case 1:
                    result = parseIFrame(json);
                    break;
                case 2:
                    result = parseLoss(json);
                    break;
                default:
                    Logger.error("invalid nack packet received");
                    packet.recycle();
                    return null;
            }
            // The temporary packet is recycled on every path; only the parser's own packet reaches
            // the caller, and the sender is copied onto it because no per-type parser sets it.
            packet.recycle();
            if(result != null){
                result.from = from;
            }
            return result;

        } catch (JSONException e) {
            Logger.error("recv an invalid NACK json:" + e);
            packet.recycle();
            return null;
        }

    }

    /**
     * Each "ps" entry is narrowed to a byte and duplicates are dropped through a HashSet, so [3,
     * 3, 259] yields the single value 3, since 259 narrows to 3. The array follows the set's
     * iteration order, not the JSON order. A missing "ts" leaves an empty string and a missing
     * "mtu" becomes 0, which resendJson later omits.
     */
    private static NackPacket parseResend(JSONObject json){
        NackPacket np = NackPacket.obtain();
        try {
            np.peer = json.getString("to");
            np.type = json.getInt("type");
            // A value outside the short range wraps, e.g. 65537 becomes 1.
            np.firstSeq = (short)json.getInt("fs");
            JSONArray array = json.getJSONArray("ps");

            int len = array.length();
            int i = 0;
            HashSet<Byte> set = new HashSet<>();
            for(i = 0; i < len; ++i){
                byte seq = (byte)array.getInt(i);
                set.add(seq);
            }

            np.packetSeqs = new byte[set.size()];
            i = 0;
            for(Byte seq : set){
                np.packetSeqs[i++] = seq;
            }

            np.timestamp = json.optString("ts");
            np.mtu = json.optInt("mtu");
            return np;
        } catch (JSONException e) {
            Logger.info("parse resend nack json error", e);
            np.recycle();
            return null;
        }
    }

    /**
     * Only "to" and "type" are required; an absent or empty "ts" is replaced by the current time
     * in milliseconds, so the request carries a timestamp when it is serialized again.
     */
    private static NackPacket parseIFrame(JSONObject json){
        NackPacket np = NackPacket.obtain();
        try {
            np.peer = json.getString("to");
            np.type = json.getInt("type");
            np.timestamp = json.optString("ts");
            if(TextUtils.isEmpty(np.timestamp)){
                np.timestamp = String.valueOf(System.currentTimeMillis());
            }
            return np;
        } catch (JSONException e) {
            Logger.info("parse I frame nack json error", e);
            np.recycle();
            return null;
        }
    }

    /**
     * Unlike the other parsers, "ts" is required here, along with "recv", "due" and "total"; "et"
     * and "vi" are optional and stay null when missing or not integers, so packetLossJson leaves
     * them out.
     */
    private static NackPacket parseLoss(JSONObject json){
        NackPacket np = NackPacket.obtain();
        try {
            np.peer = json.getString("to");
            np.type = json.getInt("type");
            np.timestamp = json.getString("ts");
            np.received = json.getInt("recv");
            np.due = json.getInt("due");
            np.total = json.getInt("total");
            try{
                np.elapsedTime = json.getInt("et");
            } catch (JSONException e){
                np.elapsedTime = null;
            }

            try{
                np.videoIndex = json.getInt("vi");
            } catch (JSONException e){
                np.videoIndex = null;
            }
            return np;
        } catch (JSONException e) {
            Logger.info("parse packet loss nack json error", e);
            np.recycle();
            return null;
        }
    }

    private JSONObject packetLossJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("to", peer);
            json.put("type", 2);
            json.put("recv", received);
            json.put("due", due);
            json.put("total", total);
            json.put("ts", timestamp);
            if(elapsedTime != null){
                json.put("et", elapsedTime);
            }

            if(videoIndex != null){
                json.put("vi", videoIndex);
            }

            return json;
        } catch (JSONException e) {
            Logger.errorWithThrowable("packet loss json error", e);
        }

        return null;
    }

    private JSONObject iFrameJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("to", peer);
            json.put("type", 1);
            json.put("ts", timestamp);
            return json;
        } catch (JSONException e) {
            Logger.errorWithThrowable("request I frame json error", e);
        }

        return null;
    }

    /**
     * The "mtu" key is written only for a positive value, so the 0 that parseResend stores for an
     * absent key is not echoed back.
     */
    private JSONObject resendJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("to", peer);
            json.put("type", 0);
            json.put("fs", firstSeq);
            json.put("ts", timestamp);
            if(mtu != null && mtu > 0){
                json.put("mtu", mtu);
            }

            JSONArray array = new JSONArray();
            // A null or empty sequence list is still sent as [0], so "ps" is never an empty array.
            if(packetSeqs == null || packetSeqs.length == 0){
                array.put(0);
            } else {
                // Each byte widens with its sign, so a value that parseResend narrowed from 200 is
                // written back as -56.
                for (short seq : packetSeqs) {
                    array.put(seq);
                }
            }

            json.put("ps", array);
            return json;
        } catch (JSONException e) {
            Logger.errorWithThrowable("resend json error", e);
        }

        return null;
    }

    public static NackPacket obtain(){
        NackPacket fid = pool.acquire();
        if(fid == null){
            synchronized (NackPacket.class) {
                fid = new NackPacket();
            }
        }

        // Pooled packets keep their old fields, so every packet is reset here, including one just
        // allocated.
        fid.reset();

        return fid;
    }

    /**
     * Sets type to Integer.MAX_VALUE, which no switch in this class matches, and timestamp to an
     * empty string rather than null.
     */
    public void reset(){
        peer = null;
        firstSeq = 0;
        packetSeqs = null;
        timestamp = "";
        type = Integer.MAX_VALUE;
        received = 0;
        due = 0;
        total = 0;
        videoIndex = null;
        elapsedTime = null;
        mtu = null;
    }

    public void recycle(){
        pool.release(this);
    }
}
