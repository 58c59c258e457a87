/*
 * Sends and reads a "StateReport" body with foreground and VPN flags plus an optional info object.
 * -1 means a flag is not set.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class StateReportPacket extends PushPacket {
    public int foreground = -1;
    public int underVpn = -1;
    public JSONObject info = null;

    public StateReportPacket() {
        super("StateReport");
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject m = new JSONObject();
        // Negative flags are left out, so a report with nothing set still sends an empty "m"
        // object. For example, foreground 1 with underVpn -1 gives {"foreground":1}.
        if (foreground > -1) {
            putValue(m, "foreground", foreground);
        }
        if (underVpn > -1) {
            putValue(m, "isUnderVPN", underVpn);
        }
        if (info != null) {
            putValue(m, "info", info);
        }
        return m;
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException {
        super.readFrom(obj);
        // Without a body the fields keep their -1 and null defaults, and absent keys also read as
        // -1 or null.
        if (body == null) {
            return;
        }
        foreground = body.optInt("foreground", -1);
        underVpn = body.optInt("isUnderVPN", -1);
        info = body.optJSONObject("info");
    }

    static PushPacket fromJson(String jsonText, JSONObject obj) {
        StateReportPacket packet = new StateReportPacket();
        packet.rawText = jsonText;
        packet.payload = obj;
        try {
            packet.readFrom(obj);
            return packet;

        } catch (Exception e) {
            return null;
        }
    }
}
