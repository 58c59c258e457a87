package ai.evroza.videochat;

import android.view.View;
import android.widget.Toast;

import com.dalveno.ui.DalvenoCallActivity;

/**
 * Controls of a video call: hang up, microphone, speaker, back to audio, and short tips over the
 * video. The test page drives one shared instance without a call page.
 */
public class VideoController extends SessionController {

    private static VideoController shared;

    private Object target;
    private boolean enabled = true;

    public static synchronized VideoController getInstance() {
        if (shared == null) {
            shared = new VideoController();
        }
        return shared;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (primaryButton != null) {
            primaryButton.setEnabled(enabled);
            secondaryButton.setEnabled(enabled);
        }
    }

    @Override
    public void release() {
        super.release();
        target = null;
        synchronized (VideoController.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        refresh();
    }

    public void showTip(CharSequence text, boolean fadingOnStart, boolean fadingOnComplete) {
        if (infoText != null && text != null) {
            infoText.setText(text);
            infoText.setVisibility(View.VISIBLE);
        } else if (getActivity() != null && text != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void setupButtons() {
        primaryButton.setText(R.string.call_ctrl_end);
        secondaryButton.setText(R.string.call_ctrl_audio);
        setEnabled(enabled);
    }

    @Override
    protected void onSecondary(DalvenoCallActivity activity) {
        activity.switchApp(1, true);
    }
}
