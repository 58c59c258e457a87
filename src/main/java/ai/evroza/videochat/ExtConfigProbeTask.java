/*
 * Fetches one external configuration URL and records the outcome in the shared ConnectionState.
 * With parseJson on, the response parsed as JSON goes to readyQueue. With it off, only an empty
 * object stamped with _ts and _url goes to failedQueue, so that queue records which URLs answered.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtConfigProbeTask extends ProbeStep {
    public ExtConfigProbeTask(ProbeContext context, StagedProbe parent) {
        super(context, parent);
    }

    @Override
    public void execute() {
        try {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - probe extCfg " + getUrl() + " started");
            }

            fetchExtConfig();

        } catch (Throwable t) {
            if (isDebug()) {
                FileLogger.infoWithThrowable(hashCode() + " - failed to run extCfg probe thread", t);
            }
        } finally {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - probe extCfg " + getUrl() + " stopped");
            }

            if (parent != null) {
                // Runs on every outcome (early return, cancellation inside fetchExtConfig, or
                // exception), so the parent always gets this task back through submitTask.
                parent.submitTask(this);
            }
        }
    }

    void fetchExtConfig() {
        if (isCancelled()) {
            return;
        }

        String response = ConfigApi.loadConfiguration(getUrl(), isParseJson(), getCallback());
        if (isDebug()) {
            FileLogger.info(hashCode() + " - probe extCfg from: " + getUrl() + ", " + (TextUtils.isEmpty(response) ? "failed" : "success"));
        }

        // A null or empty response stores nothing in either queue.
        if (TextUtils.isEmpty(response)) {
            return;
        }

        JSONObject jo;
        try {
            if (isParseJson()) {
                jo = new JSONObject(response);
            } else {
                // With parsing off the response body is discarded; a reply from URL U yields
                // {"_ts": now, "_url": U}.
                jo = new JSONObject();
            }
        } catch (JSONException e) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - probe extCfg from: " + getUrl() + " result could not be decoded to json");
            }
            return;
        }

        try {
            jo.put("_ts", System.currentTimeMillis());
            jo.put("_url", getUrl());

            isDebug();
        } catch (Throwable t) {
        }

        // submit to result set
        ProbeContext ctx = result;
        // If the context or its result was cleared while the request ran, the result is dropped.
        if (ctx != null && ctx.getResult() != null) {
            ConnectionState state = ctx.getResult();
            if (isParseJson()) {
                synchronized (state.readyQueue) {
                    state.readyQueue.add(jo);
                }
            } else {
                synchronized (state.failedQueue) {
                    state.failedQueue.add(jo);
                }
            }
        }
    }
}
