/*
 * Receives progress hints with a cursor and estimate, then a final result, each with an inMain
 * flag.
 */
package ai.evroza.videochat;

public interface ResultListener {
    void onResult(Object hint, int cursor, int estimate, boolean inMain);
    void onDone(Object result, boolean inMain);
}
