package ai.evroza.videochat;

import org.json.JSONObject;

/**
 * State of one data-centre probe run: stage reached (code), outcome (status: 1 direct, 2 via proxy,
 * negative = failure), timing and the configs the probe tasks collected, in arrival order.
 */
public class ConnectionState {

    /** Configs in arrival order; getResult gives the first. */
    public static class ResultQueue extends CircularDeque<JSONObject> {
        public ResultQueue() {
            super(16);
        }

        public JSONObject getResult() {
            return isEmpty() ? null : peekFirst();
        }

        public boolean offer(JSONObject o) {
            add(o);
            return true;
        }
    }

    public long timestamp;
    public int type;
    public int code;
    public int status;
    public int lastStage;
    public int priority;
    public String name;
    public String label;
    public int index;
    public float ratio = 1.0f;
    public long expireTime;
    public long deadline;
    public JSONObject payload;
    public JSONObject extras;

    public final ResultQueue pendingQueue = new ResultQueue();
    public final ResultQueue readyQueue = new ResultQueue();
    public final ResultQueue cachedQueue = new ResultQueue();
    public final ResultQueue failedQueue = new ResultQueue();
    public final ResultQueue sentQueue = new ResultQueue();
}
