/*
 * Holds a command and a parameter for a "CSDebug" packet, written as cmd and para and read back by
 * parse, which returns null when reading fails.
 */
package ai.evroza.videochat;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadCsDebug extends PushPacket{
    public String command = "a989013c";
    public String para = "noop";

    public PayloadCsDebug(){
        super("CSDebug");
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject obj = new JSONObject();
        putValue(obj, "cmd", command);
        putValue(obj, "para", para);
        return obj;
    }

    static PushPacket parse(String rawTxt, JSONObject obj){
        PayloadCsDebug payload = new PayloadCsDebug();
        payload.rawText = rawTxt;
        payload.payload = obj;

        try{
            payload.readFrom(obj);
            return payload;
        } catch (Exception ex){
            return null;
        }
    }

    @Override
    protected void readFrom(JSONObject obj) throws JSONException{
        super.readFrom(obj);
        if(null == body){
            return;
        }
        // cmd is required: getString throws when it is missing, and parse then returns null. A
        // missing para becomes an empty string.
        command = body.getString("cmd");
        para =  body.optString("para","");
    }

}
