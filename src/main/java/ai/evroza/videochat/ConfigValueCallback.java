/*
 * Declares a one-method generic callback that receives a string and a typed result.
 */
package ai.evroza.videochat;

public interface ConfigValueCallback<T> {
    void onResult(String from, T result);
}
