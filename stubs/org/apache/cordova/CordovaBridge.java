// Stand-in for Cordova's CordovaBridge (not usable from the app's package): passes the page's prompt() messages to the app's handler.
package org.apache.cordova;

public class CordovaBridge {

    /** Handles one bridge message; null when it is not a bridge message. */
    public interface PromptHandler {
        String handlePrompt(String origin, String message, String defaultValue);
    }

    private volatile PromptHandler mHandler;

    public void setPromptHandler(PromptHandler handler) {
        mHandler = handler;
    }

    /** The handler's answer to a prompt(), or null when no handler takes it. */
    public String handlePrompt(String origin, String message, String defaultValue) {
        PromptHandler handler = mHandler;
        return handler == null ? null : handler.handlePrompt(origin, message, defaultValue);
    }
}
