package ai.evroza.videochat;

import android.os.Message;

/**
 * A state of a BaseStateMachine. The machine calls enter, exit and processMessage; states
 * override either those or the onEnter, onExit and handleMessage hooks they call.
 */
public abstract class BaseState {

    public void enter() {
        onEnter();
    }

    public void exit() {
        onExit();
    }

    /**
     * Returns true when the message was handled; otherwise the machine's unhandledMessage gets it.
     */
    public boolean processMessage(Message msg) {
        return handleMessage(msg);
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public boolean handleMessage(Message msg) {
        return false;
    }

    public String getStateName() {
        return getClass().getSimpleName();
    }

    public String getName2() {
        return getStateName();
    }
}
