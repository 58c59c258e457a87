package ai.evroza.videochat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A flat state machine on its own thread: messages go to the current state; transitionTo,
 * called while a message is handled, exits the current state and enters the next one after the
 * handling returns. start enters the initial state.
 */
public abstract class BaseStateMachine {

    private final String name;
    private final Set<BaseState> states = new LinkedHashSet<>();
    private HandlerThread thread;
    private Handler handler;
    private BaseState initialState;
    private volatile BaseState currentState;
    private BaseState pendingState;
    private volatile boolean quitting;

    protected BaseStateMachine(String name) {
        this.name = name;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    public String getName() {
        return name;
    }

    public Handler getHandler() {
        return handler;
    }

    protected void addState(BaseState state) {
        states.add(state);
    }

    protected void setInitialState(BaseState state) {
        initialState = state;
    }

    public BaseState getCurrentState() {
        return currentState;
    }

    /**
     * Enters the initial state on the machine's thread.
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentState == null && initialState != null) {
                    currentState = initialState;
                    initialState.enter();
                    performTransitions();
                }
            }
        });
    }

    protected void transitionTo(BaseState state) {
        if (state != null && states.contains(state)) {
            pendingState = state;
            if (Looper.myLooper() != handler.getLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        performTransitions();
                    }
                });
            }
        }
    }

    private void performTransitions() {
        while (pendingState != null) {
            final BaseState next = pendingState;
            pendingState = null;
            final BaseState from = currentState;
            if (from != null) {
                from.exit();
            }
            currentState = next;
            next.enter();
        }
    }

    private void processMessage(Message msg) {
        if (quitting) {
            return;
        }
        final BaseState state = currentState;
        if (state == null || !state.processMessage(msg)) {
            unhandledMessage(msg);
        }
        performTransitions();
    }

    protected void unhandledMessage(Message msg) {
    }

    public void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what), delayMillis);
    }

    public Message obtainMessage(int what, Object obj) {
        return handler.obtainMessage(what, obj);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public boolean hasMessages(int what) {
        return handler.hasMessages(what);
    }

    /**
     * Stops at once: pending messages are dropped and the current state is left.
     */
    public void quitNow() {
        quitting = true;
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final BaseState state = currentState;
                currentState = null;
                if (state != null) {
                    state.exit();
                }
                thread.quitSafely();
            }
        });
    }
}
