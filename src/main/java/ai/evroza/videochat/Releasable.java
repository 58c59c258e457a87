package ai.evroza.videochat;

/**
 * Holds a reference to T that can be dropped, and tells whether it is still of use.
 */
public interface Releasable<T> {
    boolean isFinished();

    void clear();
}
