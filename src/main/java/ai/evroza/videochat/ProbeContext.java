/*
 * Holds one ConnectionState for probe tasks and offers three independent wait/notify channels on
 * it, named connect, idc and external. A thread blocks in a waitFor method until the matching
 * notify method runs or the timeout passes, then reads the shared state. The same state is
 * returned either way, so the caller cannot tell a wake-up from a timeout by the return value.
 * toString logs the four queues of the state when logging is enabled.
 */
package ai.evroza.videochat;

import org.json.JSONObject;

public class ProbeContext {

    /**
     * Each channel has its own lock, so notifying one never wakes waiters on another.
     */
    private final Object connectLock = new Object();
    private final Object idcLock = new Object();
    private final Object externalLock = new Object();
    private final ConnectionState result;

    public ProbeContext(ConnectionState state){
        this.result = state;
    }

    public ConnectionState getResult() {
        return result;
    }

    /**
     * Follows Object.wait: a timeout of 0 waits until notified, and an interrupt ends the wait
     * early and is swallowed. A notify sent before this call is not remembered, so a late waiter
     * sleeps the full timeout.
     */
    public ConnectionState waitForConnect (long timeout) {

        synchronized (connectLock) {
            try {
                connectLock.wait(timeout);
            }
            catch (InterruptedException e) {
                ;
            }
        }
        return result;
    }

    public void notifyConnectWaiters() {
        synchronized (connectLock) {
            try {
                connectLock.notifyAll();
            }
            catch (Throwable t) {
                ;
            }
        }
    }

    public ConnectionState waitForIdc (long timeout) {
        synchronized (idcLock) {
            try {
                idcLock.wait(timeout);
            }
            catch (InterruptedException e) {
                ;
            }
        }
        return result;
    }

    public void notifyIdcWaiters() {

        synchronized (idcLock) {
            try {
                idcLock.notifyAll();
            }
            catch (Throwable t) {
                ;
            }
        }
    }

    public ConnectionState waitForExternal (long timeout) {
        synchronized (externalLock) {
            try {
                externalLock.wait(timeout);
            }
            catch (InterruptedException e) {
            }
        }
        return result;
    }

    public void notifyExternalWaiters() {
        synchronized (externalLock) {
            try {
                externalLock.notifyAll();
            }
            catch (Throwable t) {
                ;
            }
        }
    }

    @Override
    public String toString() {

        if (Logger.enabled) {
            ConnectionState state = getResult();

            JSONObject[] jos = new JSONObject[state.pendingQueue.size()];
            AppContext.logArray("[DTask] collect idc results: " + state.pendingQueue.size(), state.pendingQueue.toArray(jos));

            jos = new JSONObject[state.readyQueue.size()];
            AppContext.logArray("[DTask] collect external idc results: " + state.readyQueue.size(), state.readyQueue.toArray(jos));

            jos = new JSONObject[state.failedQueue.size()];
            AppContext.logArray("[DTask] collect external connectivity results: " + state.failedQueue.size(), state.failedQueue.toArray(jos));

            jos = new JSONObject[state.cachedQueue.size()];
            AppContext.logArray("[DTask] collect idc with proxy results: " + state.cachedQueue.size(), state.cachedQueue.toArray(jos));
        }
        return super.toString();
    }
}
