/*
 * Holds one report's module, event name and JSON payload for YcReporter.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class ReportEntry {

    public String module;
    public String event;
    public JSONObject data; // 要上报的详细数据

    public ReportEntry() { }
}
