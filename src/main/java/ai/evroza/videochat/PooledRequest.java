/*
 * Request record with a static reuse pool. Obtain takes the most recently pooled instance under
 * the pool's lock, or creates a new one when the pool is empty, and clears only the recycled flag.
 */
package ai.evroza.videochat;

class PooledRequest {

    static CircularDeque<PooledRequest> pool = new CircularDeque<PooledRequest>();

    private PooledRequest() {
    }

    /**
     * A reused instance keeps every other field value from its previous use, so callers must set
     * each field they rely on.
     */
    public static PooledRequest obtain() {
        PooledRequest obj = null;
        synchronized (pool) {
            if (!pool.isEmpty())
                obj = pool.pollLast();
        }
        if (obj == null)
            obj = new PooledRequest();
        obj.recycled = false;
        return obj;
    }





    /*package*/ int priority = 3;
    /*package*/ long createTime = -1;
    /*package*/ boolean needSequence = true;
    /*package*/ boolean compress = false;
    /*package*/ boolean encrypt = false;
    /*package*/ long ttl = 32;
    /*package*/ byte[] payload = null;
    /*package*/ byte[] extra = null;
    /*package*/ boolean isRegister = false;
    /*package*/ boolean raw = false;
    /*package*/ SendResultListener listener = null;
    /*package*/ Object listenerToken = null;
    private boolean recycled = false;
}
