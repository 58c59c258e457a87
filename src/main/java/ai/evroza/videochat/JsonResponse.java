/*
 * Wraps a server reply that arrives as JSON text, keeping the raw string and the parsed object
 * along with a header read from "responseHeader" and an optional download descriptor under
 * "response.download". The static parse method builds the whole wrapper and returns null when the
 * text is not valid JSON or has no "responseHeader" object. If the header lacks an integer
 * "status", parse still returns the wrapper, but its header, apiHeader and commonResp stay null.
 * getResponse reads the top-level "response" field as whichever type the caller picks.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {

    public ResponseHeader header = null;
    public ResponseHeader apiHeader = null;
    public CommonResponse commonResp = null;
    public Download download = null;
    public String rawJson = null;
    public JSONObject json= null;

    public static class ResponseHeader {
        public int status = -1;
        public int version = 0;
        public String msg = null;
        public long timeStamp = -1;
        public long lastModify = -1;
        // the same status and message under the names the API classes read
        public int code = -1;
        public int statusCode = -1;
        public int responseCode = -1;
        public String message = null;
        public String detail = null;

        /**
         * Returns null unless "status" is present and readable as an int, because getInt throws
         * where the opt methods would fall back to a default.
         */
        static ResponseHeader parse(JSONObject json) {
            ResponseHeader header = new ResponseHeader();
            try {
                header.status = json.getInt("status");
            }
            catch (JSONException e) {
                return null;
            }
            // A missing version counts as 1, while the field default is 0.
            header.version = json.optInt("version", 1);
            header.msg = json.optString("msg", "");
            header.timeStamp = json.optLong("timeStamp", -1);
            header.lastModify = json.optLong("lastModify", -1);
            // Status and message are copied into every alias field, so a status of 200 sets code,
            // statusCode and responseCode to 200.
            header.code = header.statusCode = header.responseCode = header.status;
            header.message = header.detail = header.msg;
            return header;
        }

    }

    public static class CommonResponse {
        public int errorCode = -1;
    }

    public static class Download {
        public String url;
        public long size;
        public String fid;
        public String md5;

        /**
         * Missing string keys become null and a missing size becomes -1, so a caller can tell an
         * absent field from an empty one.
         */
        public static Download parse(JSONObject json) {
            if (json==null) return null;
            try {
                Download download = new Download();
                download.url = json.optString("url", null);
                download.size = json.optLong("size", -1);
                download.fid = json.optString("fid", null);
                download.md5 = json.optString("md5", null);
                return download;
            }
            catch (Throwable e) {
                Logger.infoWithThrowable("error parsing: "+json, e);
            }
            return null;
        }
    }

    /**
     * Get response object of various type
     *
     * @param type JSON type
     */
    public Object getResponse(int type) {
        // The selector fixes how "response" is coerced: 1 gives a JSONObject, 2 a String, 3 a
        // long, 4 an int, 5 a JSONArray and 6 a boolean.
        switch (type) {
            case 1:
                return json.optJSONObject("response");
            case 2:
                return json.optString("response");
            case 3:
                return json.optLong("response");
            case 4:
                return json.optInt("response");
            case 5:
                return json.optJSONArray("response");
            case 6:
                return json.optBoolean("response");
        }
        // Any selector outside 1 to 6 gives null.
        return null;
    }

    public static JsonResponse parse(String str) {
        JSONObject json = null;
        try {
            json = new JSONObject(str);
        }
        catch (Throwable e) {
            Logger.infoWithThrowable("bad json: "+str, e);
        }
        if (json==null) return null;

        JsonResponse response = new JsonResponse();
        response.rawJson = str;
        response.json = json;

        // parse response header
        JSONObject json0 = json.optJSONObject("responseHeader");
        if (json0==null) return null;
        response.header = ResponseHeader.parse(json0);
        // apiHeader and header refer to the same object, so a change through one shows through the
        // other.
        response.apiHeader = response.header;
        if (response.header != null) {
            response.commonResp = new CommonResponse();
            // errorCode mirrors the header status and is only set when the header parsed.
            response.commonResp.errorCode = response.header.status;
        }

        // parse response extra field
        json0 = json.optJSONObject("response");
        if (json0!=null) {
            // The download is looked up only inside a "response" object, so a reply without one
            // leaves download null.
            if ((json0 = json0.optJSONObject("download")) != null)
                response.download = Download.parse(json0);
        }

        return response;

    }

}
