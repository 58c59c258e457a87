package ai.evroza.videochat;

/**
 * In-call controls that follow the audio route (earpiece, speaker, wired or bluetooth headset).
 */
public abstract class AudioRouteController extends SessionController {

    protected boolean headset;
    protected boolean bluetooth;

    public void setAudioRoute(boolean headset, boolean bluetooth, boolean handsFree) {
        this.headset = headset;
        this.bluetooth = bluetooth;
        this.handsFree = handsFree;
        if (speakerButton != null) {
            speakerButton.setEnabled(!headset && !bluetooth);
        }
        refresh();
    }
}
