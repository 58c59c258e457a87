/*
 * Callback contract through which a listener is told of changes to a clip and to its visibility,
 * each call carrying that clip's ActionContext.
 */
package ai.evroza.videochat;

interface ClipListener {

    void onClipInserted(ActionContext clip);

    void onClipRemoved(ActionContext clip);

    void onClipChanged(ActionContext clip);

    void onClipLoaded(ActionContext clip);

    void onClipShown(ActionContext clip);

    void onClipHidden(ActionContext clip);
}
