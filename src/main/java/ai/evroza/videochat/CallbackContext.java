package ai.evroza.videochat;

import org.json.JSONObject;

/**
 * Answers one call a web page made to a bridge plugin: the result goes back to the page's
 * callback of that id, once.
 */
public class CallbackContext {
    private final String callbackId;
    private final WebEngine engine;
    private boolean finished;

    public CallbackContext(String callbackId, WebEngine engine) {
        this.callbackId = callbackId;
        this.engine = engine;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public boolean isFinished() {
        return finished;
    }

    public void success() {
        send(true, "null");
    }

    public void success(String message) {
        send(true, message == null ? "null" : JSONObject.quote(message));
    }

    public void success(int message) {
        send(true, String.valueOf(message));
    }

    public void error(String message) {
        send(false, message == null ? "null" : JSONObject.quote(message));
    }

    public void error(int message) {
        send(false, String.valueOf(message));
    }

    private synchronized void send(boolean ok, String jsonValue) {
        if (finished) {
            FileLogger.info("callback " + callbackId + " already answered");
            return;
        }
        finished = true;
        if (engine != null) {
            engine.sendResult(callbackId, ok, jsonValue);
        }
    }
}
