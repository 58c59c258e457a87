package ai.evroza.videochat;

/** Carries a value out of a response callback to the code that made the request. */
public class ResultHolder<T> {
    private volatile T value;

    public T get() {
        return value;
    }

    public synchronized T getAndSet(T newValue) {
        T old = value;
        value = newValue;
        return old;
    }

    public void set(T newValue) {
        value = newValue;
    }

    public void clear() {
        value = null;
    }
}
