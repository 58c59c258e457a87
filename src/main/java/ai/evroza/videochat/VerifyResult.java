package ai.evroza.videochat;

import org.json.JSONObject;

/**
 * The outcome of a verification (phone registration, login, wallet password): its state and,
 * for a refused password, how many tries are left and when it may be tried again.
 */
public class VerifyResult {

    /** Server state, e.g. "SMSSENT", "SUCCESS". */
    public String state;
    public String status;
    public String code;
    public String nextStep;
    public String label;
    public Object data;
    public boolean newUser;
    public boolean flag;
    /** Whether the password was accepted. */
    public boolean enabled;
    /** The server's result code when it was not. */
    public int extra;
    /** Tries left. */
    public int number;
    /** Seconds until the next try is allowed. */
    public int time;

    public static VerifyResult create(boolean enabled, int time, int number) {
        VerifyResult result = new VerifyResult();
        result.enabled = enabled;
        result.time = time;
        result.number = number;
        return result;
    }

    public static VerifyResult fromJson(JSONObject json, boolean enabled) {
        if (json == null) {
            return null;
        }
        VerifyResult result = create(enabled, json.optInt("time"), json.optInt("number"));
        result.state = json.optString("state", null);
        result.status = json.optString("status", null);
        result.code = json.optString("code", null);
        result.nextStep = json.optString("nextStep", null);
        result.label = json.optString("message", null);
        return result;
    }
}
