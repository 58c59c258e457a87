/*
 * Parses a JSON reply whose "response" object carries a type string and an until number.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import org.json.JSONObject;

public class ServerResponse {

    public String type;
    public long until = -1;

    /**
     * Returns null for empty text, malformed JSON or a missing "response" object; otherwise a
     * missing type becomes "" and a missing until stays -1, so {"response":{"type":"x"}} yields
     * type "x" and until -1.
     */
    public static ServerResponse parse(String responseText) {
        ServerResponse result = null;
        if (!TextUtils.isEmpty(responseText)) {
            try {
                JSONObject resultObject = new JSONObject(responseText);
                resultObject = resultObject.optJSONObject("response");
                if (resultObject != null) {
                    result = new ServerResponse();
                    result.type = resultObject.optString("type");
                    result.until = resultObject.optLong("until", -1);
                }
            } catch (Exception e) {
                FileLogger.info(e.getMessage());
            }
        }
        return result;
    }
}
