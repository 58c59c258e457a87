/*
 * Tracks whether the video encoder, decoder and capture are stopped, started or failed, and moves
 * between idle, running and error states as messages 0 to 9 arrive. Each state's processMessage
 * updates the shared component statuses and may call transitionTo with the triggering message
 * code, which the states pass to an optional listener on enter and exit. Idle moves to running on
 * any start and to error on any failure; running returns to idle once no component is started;
 * error leaves only on a reset message, which stops all three components and returns to idle. A
 * state returns false for any message it does not handle.
 */
package ai.evroza.videochat;

import android.os.Message;
import android.util.SparseArray;

public class VideoStateMachine extends BaseStateMachine {

    /**
     * Per-component status; ERROR is set only while moving to the error state and is cleared back
     * to STOP by reset.
     */
    enum Status2 {
        STATUS_STOP,
        STATUS_START,
        STATUS_ERROR;
    }

    /**
     * Maps message codes to names for log lines only; a code not listed logs as null.
     */
    private static final SparseArray<String> MESSAGE_NAMES = new SparseArray<>();
    static {
        MESSAGE_NAMES.put(0, "VIDEO_MESSAGE_RESET");
        MESSAGE_NAMES.put(1, "VIDEO_MESSAGE_ENCODER_START");
        MESSAGE_NAMES.put(2, "VIDEO_MESSAGE_ENCODER_STOP");
        MESSAGE_NAMES.put(3, "VIDEO_MESSAGE_ENCODER_ERROR");
        MESSAGE_NAMES.put(4, "VIDEO_MESSAGE_DECODER_START");
        MESSAGE_NAMES.put(5, "VIDEO_MESSAGE_DECODER_STOP");
        MESSAGE_NAMES.put(6, "VIDEO_MESSAGE_DECODER_ERROR");
        MESSAGE_NAMES.put(7, "VIDEO_MESSAGE_CAPTURE_START");
        MESSAGE_NAMES.put(8, "VIDEO_MESSAGE_CAPTURE_STOP");
        MESSAGE_NAMES.put(9, "VIDEO_MESSAGE_CAPTURE_ERROR");
    }

    //states
    private VideoState idleState, runningState, errorState;

    //runtime status
    private Status2 encoderStatus = Status2.STATUS_STOP;
    private Status2 decoderStatus = Status2.STATUS_STOP;
    private Status2 captureStatus = Status2.STATUS_STOP;

    /**
     * Code of the message that caused the latest transition; stays -1 until a transition is
     * requested.
     */
    private int lastWhat = -1;

    /**
     * Called from every state's enter and exit; while null, no callbacks are made.
     */
    private StateListener listener;

    public interface StateListener {
        public void onStateEnter(int state, int lastWhat);
        public void onStateExit(int state, int lastWhat);
    }

    public VideoStateMachine(String id){
        super("SM@" + id);
        idleState = new IdleState(id);
        runningState = new RunningState(id);
        errorState = new ErrorState(id);

        addState(idleState);
        addState(runningState);
        addState(errorState);

        setInitialState(idleState);
    }

    public void setListener(StateListener listener){
        this.listener = listener;
    }

    public void quit(){
        Logger.info(getName() + " is going to quit");
        quitNow();
    }

    @Override
    protected void unhandledMessage(Message what) {
        Logger.error("unhandled message: " + MESSAGE_NAMES.get(what.what));
    }

    /**
     * A null target is ignored, and a request to move into the current state is only logged, with
     * lastWhat keeping its previous value; otherwise lastWhat is updated after the base transition
     * is requested.
     */
    public void transitionTo(VideoState state, int lastWhat) {
        if(state == null){
            return;
        }

        VideoState cur = (VideoState) getCurrentState();
        if(cur != state) {
            transitionTo((BaseState) state);
            this.lastWhat = lastWhat;
        } else {
            Logger.info("Do not perform identical transition: " + state.getStateName());
        }
    }

    /**
     * Falls back to 0, the idle id, when there is no current state, so callers cannot tell that
     * case from idle.
     */
    public int getStateType(){
        VideoState state = (VideoState) getCurrentState();
        return (state != null) ? state.getStateId() : 0;
    }

    /**
     * Returns null when no state is current, which then prints as null in the message logs.
     */
    private String getStatusInfo(){
        VideoState cur = (VideoState)getCurrentState();
        if(cur == null){
            return null;
        }

        return "SM INFO: {" +
                "State:" + cur.getStateName() +
                ", Encoder:" + encoderStatus.toString() +
                ", Decoder:" + decoderStatus.toString() +
                ", Capture:" + captureStatus.toString() +
                "}";
    }

    /**
     * Base for the three states; enter and exit log the state name and report this state's id and
     * the stored lastWhat to the listener, if one is set.
     */
    public abstract class VideoState extends BaseState{

        protected String name;

        public VideoState(String name){
            this.name = name;
        }

        // 0: idle, 1: running, 2: error
        public abstract int getStateId();

        @Override
        public String getStateName(){
            return name;
        }

        @Override
        public void enter(){
            Logger.info("Enter state:" + name);
            if(listener != null){
                listener.onStateEnter(getStateId(), lastWhat);
            }
        }

        @Override
        public void exit(){
            Logger.info("Exit state:" + name);
            if(listener != null){
                listener.onStateExit(getStateId(), lastWhat);
            }
        }

    }

    public class IdleState extends VideoState{

        IdleState(String name){
            super(name+"@Idle");
        }

        @Override
        public boolean processMessage(Message what) {
            Logger.info("RECV MESSAGE:" + MESSAGE_NAMES.get(what.what) + ", " + getStatusInfo());
            boolean processed = true;
            switch (what.what) {
                case 1: // encoder start
                    encoderStatus = Status2.STATUS_START;
                    transitionTo(runningState, what.what);
                    break;
                case 2: // encoder stop
                    encoderStatus = Status2.STATUS_STOP;
                    break;
                case 3: // encoder error
                    encoderStatus = Status2.STATUS_ERROR;
                    transitionTo(errorState, what.what);
                    break;
                case 4: // decoder start
                    decoderStatus = Status2.STATUS_START;
                    transitionTo(runningState, what.what);
                    break;
                case 5: // decoder stop
                    decoderStatus = Status2.STATUS_STOP;
                    break;
                case 6: // decoder error
                    decoderStatus = Status2.STATUS_ERROR;
                    transitionTo(errorState, what.what);
                    break;
                case 7: // capture start
                    captureStatus = Status2.STATUS_START;
                    transitionTo(runningState, what.what);
                    break;
                case 8: // capture stop
                    captureStatus = Status2.STATUS_STOP;
                    break;
                case 9: // capture error
                    captureStatus = Status2.STATUS_ERROR;
                    transitionTo(errorState, what.what);
                    break;
                default:
                    processed = false;
                    break;
            }

            return processed;
        }

        @Override
        public int getStateId() {
            return 0;
        }
    }

    public class RunningState extends VideoState{

        RunningState(String name){
            super(name+"@Running");
        }

        /**
         * Starts only record the status; a stop returns to idle only when neither of the other two
         * components is started, e.g. encoder stop while capture is still started stays here; any
         * error moves to the error state.
         */
        @Override
        public boolean processMessage(Message what) {
            Logger.info("RECV MESSAGE:" + MESSAGE_NAMES.get(what.what) + ", " + getStatusInfo());
            boolean processed = true;
            switch(what.what){
                case 1: // encoder start
                    encoderStatus = Status2.STATUS_START;
                    break;
                case 4: // decoder start
                    decoderStatus = Status2.STATUS_START;
                    break;
                case 7: // capture start
                    captureStatus = Status2.STATUS_START;
                    break;
                case 8: // capture stop
                    captureStatus = Status2.STATUS_STOP;
                    if (encoderStatus != Status2.STATUS_START && decoderStatus != Status2.STATUS_START) {
                        transitionTo(idleState, what.what);
                    }
                    break;
                case 5: // decoder stop
                    decoderStatus = Status2.STATUS_STOP;
                    if (encoderStatus != Status2.STATUS_START && captureStatus != Status2.STATUS_START) {
                        transitionTo(idleState, what.what);
                    }
                    break;
                case 2: // encoder stop
                    encoderStatus = Status2.STATUS_STOP;
                    if (decoderStatus != Status2.STATUS_START && captureStatus != Status2.STATUS_START) {
                        transitionTo(idleState, what.what);
                    }
                    break;
                case 9: // capture error
                    captureStatus = Status2.STATUS_ERROR;
                    transitionTo(errorState, what.what);
                    break;
                case 6: // decoder error
                    decoderStatus = Status2.STATUS_ERROR;
                    transitionTo(errorState, what.what);
                    break;
                case 3: // encoder error
                    encoderStatus = Status2.STATUS_ERROR;
                    transitionTo(errorState, what.what);
                    break;
                default:
                    processed = false;
                    break;
            }

            return processed;
        }

        @Override
        public int getStateId() {
            return 1;
        }
    }

    public class ErrorState extends VideoState{

        ErrorState(String name){
            super(name+"@Error");
        }

        /**
         * Start, stop and error messages are refused here and change no status; only reset (0)
         * sets all three statuses to STOP and returns to idle.
         */
        @Override
        public boolean processMessage(Message what) {
            Logger.info("RECV MESSAGE:" + MESSAGE_NAMES.get(what.what) + ", " + getStatusInfo());
            boolean processed = true;
            switch(what.what){
                case 0:{ // reset
                    encoderStatus = Status2.STATUS_STOP;
                    decoderStatus = Status2.STATUS_STOP;
                    captureStatus = Status2.STATUS_STOP;
                    transitionTo(idleState, what.what);
                    break;
                }
                default:
                    processed = false;
                    break;
            }

            return processed;
        }

        @Override
        public int getStateId() {
            return 2;
        }
    }
}
