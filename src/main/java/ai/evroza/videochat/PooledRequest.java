package ai.evroza.videochat;

/**
 * Instances come from pool. obtain takes the last pooled one under the pool lock, or allocates a
 * new one when the pool is empty.
 */
class PooledRequest {

    static CircularDeque<PooledRequest> pool = new CircularDeque<PooledRequest>();

    private PooledRequest() {
    }

    public static PooledRequest obtain() {
        PooledRequest obj = null;
        synchronized (pool) {
            if (!pool.isEmpty())
                obj = pool.pollLast();
        }
        if (obj == null)
            obj = new PooledRequest();
        // No other field is reset here, so a pooled instance keeps its earlier values.
        obj.recycled = false;
        return obj;
    }





    /*package*/ int retries = 3;
    /*package*/ long timeoutMillis = -1;
    /*package*/ boolean keepAlive = true;
    /*package*/ boolean compressed = false;
    /*package*/ boolean secure = false;
    /*package*/ long bufferSize = 32;
    /*package*/ byte[] requestBytes = null;
    /*package*/ byte[] responseBytes = null;
    /*package*/ boolean closed = false;
    /*package*/ boolean cancelled = false;
    /*package*/ ResultListener2 listener = null;
    /*package*/ Object tag = null;
    private boolean recycled = false;
}
