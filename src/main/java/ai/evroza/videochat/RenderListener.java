/*
 * Callbacks for render start, stop, stability with an error code, and flip changes.
 */
package ai.evroza.videochat;

public interface RenderListener {

    void onRenderStart();

    void onRenderStop();

    void onStateChanged(boolean stable, int errorCode);

    void onFlipChanged(boolean flipH, boolean flipV);
}
