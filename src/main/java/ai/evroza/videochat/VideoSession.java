/*
 * Runs the video pipeline for one call participant. A self session takes local camera frames in
 * onLocalFrame, may drop some, stamps effect flags into each header, renders them, and passes them
 * to the main encoder and, in group mode, to a 160x120 thumbnail encoder. Encoded units come back
 * through onUnit, get a packed flags byte and go to a FrameQueue. A remote session passes network
 * packets from onVideoPacket to a FrameQueue; assembled units reach onFrame, are decoded, and
 * decoded packets reach onPacket for mirroring and rendering. startSession and stopSession rebuild
 * or tear down codecs, queues and a VideoStateMachine on a background thread under one lock, and
 * state changes are reported to a SessionListener.
 */
package ai.evroza.videochat;

import android.graphics.RectF;

import com.dalveno.jni.DalvenoAppNative;

import java.io.IOException;
import java.util.ArrayList;

import static ai.evroza.videochat.CallCommands.pickVideoMainStream;
import static ai.evroza.videochat.CallCommands.pickVideoSubStream;
import static ai.evroza.videochat.HidUtils.hidToInternationalNumber;

/**
 * Implements five callback interfaces, so encoders, decoders, frame queues, the orientation
 * manager and the state machine all call back into this one object and share its fields.
 */
public class VideoSession
        implements DeviceOrientationManager.Listener,
        FrameQueue.FrameCallback,
        FrameListener,
        ChannelCallback,
        VideoStateMachine.StateListener {

    /**
     * These values are compared with VideoStateMachine.getStateType() in startSession and
     * getStreamState, and are switched on in onStateEnter and onStateExit.
     */
    public static final int STATE_STOPPED       = 0;
    public static final int STATE_RUNNING       = 1;
    public static final int STATE_ERROR         = 2;

    /**
     * Possible values of errorType: delay comes from onProgress, encoder and decoder from
     * onReportCoded or a mapped state-machine error argument, and dead lock only from
     * onStateEnter.
     */
    public static final int ERROR_NONE          = 0;
    public static final int ERROR_ENCODER       = 2;
    public static final int ERROR_DECODER       = 3;
    public static final int ERROR_DEAD_LOCK     = 4;
    public static final int ERROR_DELAY_TOO_HIGH= 5;

    /**
     * Static switches, so one setting gates the verbose and per-second stats logging of every
     * session at once.
     */
    private static boolean debugLog;
    private static boolean debugStats;

    /**
     * hid identifies the peer; onVideoPacket rejects packets whose hid differs. phoneNumber is
     * derived from it once in the constructor and names codecs, queues and the state machine.
     */
    public String hid;
    public String phoneNumber;

    // the video session is for my local viewer
    private boolean selfSession = false;

    /**
     * Reset only in releaseSession and otherwise only printed by toString.
     */
    private boolean expectViewTypeReceived = false;
    private long lastMainStreamTime = 0;

    /**
     * Set by setErrorTypeFromNack; onLocalFrame drops local frames at random with a chance of
     * dropLevel × 12 percent, and droppedFrames counts those drops until onUnit reports them in
     * the next unit's flags.
     */
    private int dropLevel = 0;
    private int spareCount = 0;
    private byte droppedFrames = 0;

    /**
     * Bytes of encoded units summed by onUnit over a roughly two-second window to log an output
     * bitrate; reset when the window closes.
     */
    private long mainSentBytes = 0;
    private long thumbSentBytes = 0;

    /**
     * Created in the constructor and reset, not replaced, in releaseSession; its effect, camera
     * and connection fields are copied into every outgoing and rendered packet header.
     */
    private ExtraInfo effectConfig = null;
    /**
     * Device rotation in degrees. It changes only through onRotationChanged on a self session, and
     * applyRotation, applyMirror and the rotation code in onUnit (rotation / 90, e.g. 270 gives 3)
     * read it.
     */
    private int rotation = 0;

    /**
     * Only consulted in group mode: when false, onLocalFrame still builds and encodes thumbnails
     * but releases the full frame instead of encoding it.
     */
    private boolean mainEnabled = true;
    /**
     * Read by startInternal to decide whether thumbnail codecs and queues are built, so it has to
     * be set before startSession; onLocalFrame and onPacket also read it per frame.
     */
    private boolean groupMode = false;

    private int errorType = ERROR_NONE;

    private SessionListener listener = null;

    ////////////////// ENCODE SECTION //////////////////////
    private long mainBitrateWindowStart = 0l;
    /**
     * Both window starts begin at 0, so the first unit of each stream sees a duration since the
     * epoch, closes the window at once and only starts real two-second measuring from then on.
     */
    private long thumbBitrateWindowStart = 0l;
    /**
     * The encoder for the full-size stream; present only on a self session after startInternal and
     * nulled by stopInternal, so every user checks for null.
     */
    private VideoCallTester mainEncoder;
    /**
     * Used in both directions: on a self session onUnit enqueues encoded units here; on a remote
     * session onVideoPacket feeds received packets and NACKs into it.
     */
    private FrameQueue mainFrameQueue;

    private VideoCallTester thumbEncoder;
    private FrameQueue thumbFrameQueue;
    ////////////////// END ENCODE SECTION //////////////////////

    ////////////////// DECODE SECTION //////////////////////
    private long decodeLogTime = 0;
    /**
     * Present only on a remote session; onFrame hands it units of INDEX_MAIN_VIDEO.
     */
    private VideoDecoder mainDecoder;

    /**
     * Throttles the onFrame stats log to at most once per second.
     */
    private long recvLogTime = 0;
    /**
     * Incremented for every onUnit call of the stream, null units included, and reset with the
     * byte counters; divided by the window length to give frames per second.
     */
    private int mainFrameCount = 0;
    private int thumbFrameCount = 0;

    private VideoDecoder thumbDecoder;
    ////////////////// END DECODE SECTION //////////////////////

    private VideoStateMachine stateMachine;

    /**
     * Serializes startInternal and stopInternal so a rebuild and a teardown cannot interleave;
     * frame callbacks read the codec and queue fields without taking it.
     */
    private final Object lock = new Object();

    ////////////////// SURFACE VIEW FOR SHOW PREVIEW //////////////////////
    private VideoCallManager callManager;
    /**
     * Created once in the constructor for this hid and never replaced, but every caller still
     * checks it for null.
     */
    private VideoRenderer renderer;

    /**
     * Posted to the main thread; it moves the view to loading unless the renderer already shows
     * camera off, which it leaves alone.
     */
    @Override
    public void onVideoStarted() {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if(renderer == null){
                    return;
                }

                if (renderer.getState() == VideoRenderer.RenderState.STATE_CAMERA_OFF) {
                    return;
                }

                setRenderState(VideoRenderer.RenderState.STATE_LOADING);
            }
        });
    }

    /**
     * Chooses loading or camera off from the effect config's camera flag, on the main thread.
     */
    @Override
    public void onVideoStopped() {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                setRenderState(isCameraOn() ? VideoRenderer.RenderState.STATE_LOADING : VideoRenderer.RenderState.STATE_CAMERA_OFF);
            }
        });
    }

    /**
     * The progress value is ignored; any call marks the session as delayed too much and puts the
     * renderer in its error state.
     */
    @Override
    public void onProgress(int p) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                setErrorType(ERROR_DELAY_TOO_HIGH);
                setRenderState(VideoRenderer.RenderState.STATE_ERROR);
            }
        });
    }

    /**
     * The new Exception is passed only so the log records the calling stack; nothing is thrown.
     */
    public void setRenderState(VideoRenderer.RenderState state) {

        Logger.info("Set Render State:" + this.renderer + ", state:"
                + state + ", hid:" + hidToInternationalNumber(hid), new Exception());

        if (renderer != null) {
            renderer.setState(state);
        }
    }

    /**
     * onSessionReady fires when the state machine enters running, onSessionError on a
     * state-machine error or a codec error report, and onSessionClosed when running is left or
     * releaseSession runs.
     */
    public interface SessionListener {
        void onSessionReady(String hid);
        void onSessionError(String hid, int errorType);
        void onSessionClosed(String hid);
    }

    /**
     * Private; instances come from createSession, which rejects a null hid before this runs.
     */
    private VideoSession(String hid, boolean selfSession) {
        this.hid = hid;
        this.phoneNumber = hidToInternationalNumber(this.hid);
        this.selfSession = selfSession;
        this.effectConfig = new ExtraInfo();
        this.callManager = VideoCallManager.getInstance();

        this.renderer = new VideoRenderer(this.hid);

        // ExtraInfo starts in whatever state its constructor gives it; if that already has effects
        // enabled the renderer's fade starts fully at 1.0.
        if(isEffectEnabled()) {
            this.renderer.setFadeProgress(1.0f);
        }
    }

    @Override
    public String toString() {
        return "YCVideoSession: {"
                + " hid:" + this.hid
                + ", phoneNumber:" + this.phoneNumber
                + ", encoder:(" + this.mainEncoder + "," + this.thumbEncoder + ")"
                + ", decoder:(" + this.mainDecoder + ", " + this.thumbDecoder + ")"
                + ", expectViewTypeReceived:" + this.expectViewTypeReceived
                + ", mLastMainStreamTime:" + this.lastMainStreamTime
                + ", effectMask:" + this.effectConfig
                + " }";
    }

    /**
     * A null hid would break the phone-number lookup and the hid comparison in onVideoPacket, so
     * it is refused with a RuntimeException.
     */
    public static VideoSession createSession(String hid, boolean selfSession) {
        if (hid == null) {
            throw new RuntimeException("unable to create NULL session");
        }

        VideoSession session = new VideoSession(hid, selfSession);
        Logger.info("create session for mHid:" + session.hid
                + ", phoneNumber:" + session.phoneNumber + ", self:" + selfSession);
        return session;
    }

    /**
     * Stream indices shared with codecs, frame queues and the network layer: 20 and 22 carry
     * video, 21 and 23 are the matching NACK channels. They differ from the view types 1 (main)
     * and 2 (thumbnail) used by the renderer.
     */
    public static final int INDEX_MAIN_VIDEO    = 20;

    public static final int INDEX_THUMBNAIL_VIDEO=22;
    public static final int INDEX_NACK_MAIN     = 21;
    public static final int INDEX_NACK_THUMB    = 23;

    /**
     * Returns true as soon as startup is queued, not when it succeeds; startInternal's own result
     * is dropped, and failures show only in the log.
     */
    public boolean startSession(){

        Logger.info("start session:"+this.phoneNumber);

        // 1. First. Make sure it is not running
        if(stateMachine != null && stateMachine.getStateType() != STATE_STOPPED){
            Logger.error("session:"+this.phoneNumber+" is running. Unable to start again");
            return false;
        }

        //
        // 2. Start the session in a background thread.
        //
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {

                startInternal();
            }
        });
        return true;
    }

    /**
     * Runs on a background thread. It replaces the state machine first and then rebuilds codecs
     * and queues for the session's role and groupMode, releasing any leftovers from an earlier
     * start before creating new ones.
     */
    private boolean startInternal(){

        if(debugLog){
            Logger.info("start session :" + this.phoneNumber + " {selfSession:"+ this.selfSession + ", group:"+this.groupMode+"}");
        }

        try{
            synchronized (lock){
                //
                // 1. Stop previous state machine
                //
                VideoStateMachine temp = stateMachine;
                stateMachine = null;
                if(temp!=null){
                    temp.quit();
                }

                //
                // 2. Create new state machine
                //
                temp = new VideoStateMachine(phoneNumber);
                temp.setListener(this);
                temp.start();
                stateMachine = temp;

                //
                // 3. Set up codecs and frame queues
                //
                if (selfSession) {
                    // Only a self session follows device rotation; stopInternal removes this
                    // listener again.
                    DeviceOrientationManager.addListener(this);

                    // 3.1 setup main encoder
                    {
                        if(mainEncoder!=null){
                            mainEncoder.release();
                            mainEncoder = null;
                        }
                        // CREATE ENCODER
                        mainEncoder = new VideoCallTester(phoneNumber, INDEX_MAIN_VIDEO);
                        // The main encoder's format depends on device resources and network type,
                        // see createCodecFormat.
                        CodecConfig codecConfig = createCodecFormat(INDEX_MAIN_VIDEO);
                        mainEncoder.setFormat(codecConfig);
                        mainEncoder.setCallback(this);
                        mainEncoder.start();

                        if( mainFrameQueue!=null ) {
                            mainFrameQueue.stop();
                            mainFrameQueue = null;
                        }

                        // For a self session this queue carries outgoing encoded units, which
                        // onUnit enqueues.
                        mainFrameQueue = new FrameQueue(7, INDEX_MAIN_VIDEO, hid);
                        mainFrameQueue.setFrameCallback(this);
                        mainFrameQueue.start();
                    }


                    // 3.2 setup thumbnail encoder
                    if (this.groupMode) {

                        if(thumbEncoder!=null){
                            thumbEncoder.release();
                            thumbEncoder = null;
                        }

                        thumbEncoder = new VideoCallTester(phoneNumber, INDEX_THUMBNAIL_VIDEO);
                        CodecConfig codecConfig = createCodecFormat(INDEX_THUMBNAIL_VIDEO);
                        thumbEncoder.setFormat(codecConfig);
                        thumbEncoder.setCallback(this);
                        thumbEncoder.start();

                        if( thumbFrameQueue!=null ) {
                            thumbFrameQueue.stop();
                            thumbFrameQueue = null;
                        }

                        thumbFrameQueue = new FrameQueue(7, INDEX_THUMBNAIL_VIDEO, hid);
                        thumbFrameQueue.setFrameCallback(this);
                        thumbFrameQueue.start();
                    }

                } else {
                        // 1.1 setup main decoder
                        if( this.mainFrameQueue!=null ) {
                            mainFrameQueue.stop();
                            this.mainFrameQueue = null;
                        }

                        this.mainFrameQueue = new FrameQueue(7, INDEX_MAIN_VIDEO, hid);
                        this.mainFrameQueue.setFrameCallback(this);
                        this.mainFrameQueue.start();

                        if(this.mainDecoder!=null){
                            this.mainDecoder.release();
                            this.mainDecoder = null;
                        }
                        this.mainDecoder = new VideoDecoder(phoneNumber, INDEX_MAIN_VIDEO);
                        this.mainDecoder.setCallback(this);
                        this.mainDecoder.start();

                        // 1.2 setup thumbnail decoder
                        if (this.groupMode) {
                            if( this.thumbFrameQueue!=null ) {
                                thumbFrameQueue.stop();
                                this.thumbFrameQueue = null;
                            }
                            this.thumbFrameQueue = new FrameQueue(7, INDEX_THUMBNAIL_VIDEO, hid);
                            this.thumbFrameQueue.setFrameCallback(this);
                            this.thumbFrameQueue.start();

                            if(this.thumbDecoder!=null){
                                this.thumbDecoder.release();
                                this.thumbDecoder = null;
                            }
                            this.thumbDecoder = new VideoDecoder(phoneNumber, INDEX_THUMBNAIL_VIDEO);
                            this.thumbDecoder.setCallback(this);
                            this.thumbDecoder.start();
                        }
                }
            }
        }catch (Exception ex){
            // Any exception leaves setup half done; whatever was created stays in the fields until
            // stopInternal releases it.
            Logger.errorWithThrowable("session:"+this.phoneNumber+" start failed", ex);
            return false;
        }

        return true;
    }

    /**
     * Returns before teardown happens; stopInternal runs later on a background thread.
     */
    public void stopSession() {

        Logger.info("Session stop:" + this.phoneNumber);

        //
        // 1. Stop the session in a background thread.
        //
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                stopInternal();
            }
        });
    }

    /**
     * Stops only when a state machine exists and is not stopped. Because that stop is
     * asynchronous, the fields are cleared and onSessionClosed is sent right away, before codecs
     * are released.
     */
    public void releaseSession() {

        if(debugLog) {
            Logger.info("Session released:" + this.phoneNumber);
        }

        // 1. Stop first
        if(this.stateMachine != null && this.stateMachine.getStateType() != STATE_STOPPED) {
            stopSession();
        }

        // 2. Clear params
        this.expectViewTypeReceived = false;
        this.lastMainStreamTime = 0;
        this.effectConfig.reset();

        // notify the listener
        if (this.listener != null) {
            this.listener.onSessionClosed(this.hid);
        }
    }

    public boolean isRunning() {
        return getStreamState() == VideoSession.STATE_RUNNING;
    }

    /**
     * A session with no state machine, before start or after stop, counts as stopped.
     */
    public int getStreamState() {
        return stateMachine != null ? stateMachine.getStateType() : STATE_STOPPED;
    }

    public void setMainEnabled(boolean mainEnabled) {
        this.mainEnabled = mainEnabled;
    }

    public void setGroupMode(boolean groupMode){
        this.groupMode = groupMode;
    }

    // the member's muted-by-host flag from the call entry
    private boolean silent = false;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Only for remote sessions: it drops buffered data from the queue for view type 1 (main) or 2
     * (thumbnail); other values do nothing. It does not contact the sender, which askIFrame does.
     */
    public void requestKeyFrame(final int viewType){
        if(selfSession){
            return;
        }

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if(viewType == 1){
                    // 1. Clear main frame queue
                    if(mainFrameQueue!=null){
                        mainFrameQueue.flush();
                    }
                }else if(viewType == 2){
                    // 2. Clear thumbnail frame queue
                    if(thumbFrameQueue!=null){
                        thumbFrameQueue.flush();
                    }
                }
            }
        });
    }

    /**
     * Converts the view type to a stream index, 1 to 20 and 2 to 22; any other value is sent to
     * the call manager as -1.
     */
    public void askIFrame(final int viewType){
        if (selfSession) {
            return;
        }

        Logger.info("ask for I frame for viewType:" + viewType + ", phone number:" + this.phoneNumber + ", at:" + System.currentTimeMillis());

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                int streamType = -1;
                if(viewType == 1) {
                    streamType = VideoSession.INDEX_MAIN_VIDEO;
                } else if(viewType == 2){
                    streamType = VideoSession.INDEX_THUMBNAIL_VIDEO;
                }

                if(callManager != null) {
                    callManager.askForIFrame(hid, streamType);
                }else{
                    Logger.info("video call manager is NULL when ask for I frame in session:" + phoneNumber);
                }
            }
        });
    }

    /**
     * A null hid is only logged; otherwise the server request runs on a background thread.
     */
    public static void askServerForMainStream(final String groupId, final String hid){
        if(hid != null) {
            Logger.info("askServerForMainStream for groupId:" + groupId + ", mHid:" + hid + ", phone number:" + hidToInternationalNumber(hid));
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    pickVideoMainStream(groupId, hid);
                }
            });
        }else{
            Logger.info("askServerForMainStream for groupId:" + groupId + ", phone number: NULL, return directly");
        }
    }

    /**
     * Every hid is converted just for the log line; the server request itself receives the raw
     * hids.
     */
    public static void askServerForSubStream(final String groupId, final String... hids){

        ArrayList<String> phoneNumbers = new ArrayList<>();
        for(String hid : hids){
            phoneNumbers.add(hidToInternationalNumber(hid));
        }

        // 1. Ask data from server.
        Logger.info("askServerForSubStream for groupId:" + groupId + ", hids:" + phoneNumbers.toString());

        // A call with no hids sends nothing to the server.
        if(phoneNumbers != null && phoneNumbers.size()>0){
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    pickVideoSubStream(groupId, hids);
                }
            });
        }else{
            if(debugLog) {
                Logger.info("no need data from server");
            }
        }
    }

    /**
     * The mode chosen here is what onLocalFrame and onPacket compare against: 1 shows the main
     * stream, 2 the thumbnail.
     */
    public void setRenderMode(int mode) {

        if(renderer != null) {
            renderer.setRenderMode(mode);
        }
    }

    public void setDisplayName(String displayName) {

        if(renderer != null) {
            renderer.setSelectedPeer(displayName);
        }
    }

    private boolean previewEnabled = true;

    public void setPreviewEnabled(boolean enabled){
        this.previewEnabled = enabled;
    }

    public VideoRenderer.RenderState getRenderState(){
        return (renderer == null)?null:renderer.getState();
    }

    /////////////////////////////////////// SURFACE VIEW MANAGE //////////////////////////////////////////////
    public void attachRenderer() {

        if(renderer != null) {
            // Gives the renderer this session together with its role.
            renderer.setSession(this, selfSession);
        }
    }

    /**
     * Changes only the renderer layout; the camera flag in the effect config, which isCameraOn and
     * the packet headers use, stays as it was.
     */
    public void setCameraOn(boolean cameraOn){

        if(renderer != null) {
            renderer.setLayout(groupMode, cameraOn);
        }
    }

    public void stopRenderer() {

        if(renderer != null) {

            if (debugLog) {
                Logger.info("Video Debug: stopRenderer");
            }

            renderer.stopRendering();
        }

    }

    public void startRenderer(){
        if(renderer != null) {
            if (debugLog) {
                Logger.info("Video Debug: startRenderer");
            }
        }

    }

    public void renderTexture(YuvRenderer surface, float zoom) {
        if(renderer != null) {
            renderer.draw(surface, zoom, null, 0, 0);
        }
    }

    public void bindTextures(YuvRenderer main, YuvRenderer thumb) {
        if(renderer != null) {

        }
    }

    public void renderTextureRect(YuvRenderer surface, float texAlpha, RectF viewRect, float zoom_x, float zoom_y) {
        if(renderer != null){
            renderer.draw(surface, texAlpha, viewRect, zoom_x, zoom_y);
        }
    }

    /**
     * Falls back to view type 1 (main) when there is no renderer or effect config.
     */
    public int getRenderViewType(){
        if(effectConfig != null && renderer != null){
            return renderer.getRenderMode();
        }
        return 1;
    }

    public void setEffectValue(long value){
        if(effectConfig != null){
            effectConfig.setEffectMask(value);
        }
    }

    public long getEffectValue(){
        if(effectConfig == null){
            return 0;
        }
        return effectConfig.getEffectMask();
    }

    /**
     * Enabling also forces the renderer's fade to full; disabling leaves the fade where it is.
     */
    public void setEffectEnabled(boolean enabled){
        if(effectConfig != null){
            effectConfig.setEffectEnabled(enabled);

            if(enabled) {
                if(renderer != null) {
                    renderer.setFadeProgress(1.0f);
                }
            }
        }
    }

    public boolean isEffectEnabled(){
        return effectConfig != null && effectConfig.isEffectEnabled();
    }

    /**
     * Passing false also switches the renderer to the camera-off state.
     */
    public void setMirror(boolean mirror){
        if(effectConfig != null){
            effectConfig.setMirror(mirror);

            if(mirror == false) {

               renderer.setState(VideoRenderer.RenderState.STATE_CAMERA_OFF);
            }
        }
    }

    /**
     * onVideoStopped uses this to pick between loading and camera off.
     */
    public boolean isCameraOn(){
        return effectConfig != null && effectConfig.isCameraOn();
    }

    /**
     * The zoom value is passed to the renderer as its fade progress.
     */
    public void setZoom(float zoom) {
        if(renderer != null){
            renderer.setFadeProgress(zoom);
        }
    }

    public void setErrorType(int type){
        this.errorType = type;
    }

    public int getErrorType(){
        return this.errorType;
    }

    /**
     * Remote sessions ignore rotation changes, so their rotation stays at its initial 0.
     */
    @Override
    public void onRotationChanged(int rotation) {

        if (selfSession) {
            this.rotation = rotation;
        }
    }

    /**
     * Decodes the flags byte onFrame receives into camera facing and mirror fields. In landscape
     * (90 or 270), a front camera whose packet rotation equals ours, or a rear camera 180 apart,
     * gets both flips inverted from the sent mirror bit; other landscape cases and all portrait
     * cases copy the bit to both flips. Example: rotation 90, front camera, packet rotation 90,
     * mirror bit false gives horizontal true and vertical true.
     */
    private void applyRotation(NalUnit nal) {
        byte rotationInfo = nal.flags;

        boolean front   = Packet.PacketFlags.isFrontCamera(rotationInfo);
        boolean filpV   = Packet.PacketFlags.isLandscapeMirror(rotationInfo);
        int packetRotation = Packet.PacketFlags.getRotation(rotationInfo);

        boolean flipH  = false;

        if (rotation == 270 || rotation == 90)// landscape
        {
            if (front) {
                if (packetRotation == rotation) {
                    // flipH is computed from the original bit before the next line inverts filpV,
                    // so both end up as its negation.
                    flipH = !filpV;
                    filpV = filpV ^ true;
                } else {
                    flipH = filpV;
                }
            } else {
                if (Math.abs(rotation - packetRotation) == 180) {
                    flipH = !filpV;
                    filpV = filpV ^ true;
                } else {
                    flipH = filpV;
                }
            }
        } else {
            flipH = filpV;
        }

        nal.verticalMirror = filpV;
        nal.horizontalMirror = flipH;

        // Facing 1 means front and 0 rear, the same coding onUnit reads back when building
        // outgoing flags.
        if(front) {
            nal.cameraFacing = 1;
        }else{
            nal.cameraFacing = 0;
        }
    }

    /**
     * Applied to every decoded packet in onPacket: in landscape both mirror flags set by
     * applyRotation are inverted again; in portrait they pass through unchanged.
     */
    private void applyMirror(RtpPacket packet) {
        boolean verticalMirror = packet.format.verticalMirror;
        boolean horizontalMirror = packet.format.horizontalMirror;

        if (rotation == 270 || rotation == 90)// landscape
        {
            verticalMirror = verticalMirror ^ true;
            horizontalMirror = horizontalMirror ^ true;
        }
        packet.format.verticalMirror = verticalMirror;
        packet.format.horizontalMirror = horizontalMirror;
    }

    static {
        // Touches DalvenoAppNative once at class load, before any createThumbnailData call. An
        // Exception from it is only logged.
        try {
            DalvenoAppNative.isLoaded();
        }catch (Exception ex){
            Logger.error("LOAD ERROR");
        }
    }


    /**
     * Builds a 160x120 thumbnail of a decoded-size frame through the native scaler and returns a
     * packet the caller owns, or null on failure. Mirror flags and header are copied, so the
     * thumbnail carries the same timing and display flags as the main frame.
     */
    private RtpPacket createThumbnail(RtpPacket mainPacket){
        if(mainPacket == null){
            return null;
        }

        // allocate buffer
        RtpPacket thumbNail = RtpPacket.obtain(30000);

        thumbNail.format.height = 120;
        thumbNail.format.width = 160;
        thumbNail.format.colorFormat = 19;
        thumbNail.format.verticalMirror = mainPacket.format.verticalMirror;
        thumbNail.format.horizontalMirror = mainPacket.format.horizontalMirror;

        // set time stamp
        thumbNail.streamType = INDEX_THUMBNAIL_VIDEO;
        thumbNail.header.copyFrom(mainPacket.header);

        // create thumb nail
        boolean ret = DalvenoAppNative.createThumbnailData(mainPacket.data,
                mainPacket.offset,
                mainPacket.size,

                mainPacket.format.width,
                mainPacket.format.height,

                thumbNail.data,
                thumbNail.format.width,
                thumbNail.format.height);

        if(ret){
            thumbNail.offset = 0;
            // 28800 is 160 × 120 × 1.5, the byte count recorded for the filled thumbnail buffer.
            thumbNail.size = 28800;
            return thumbNail;
        }else{
            // On failure the buffer goes back to the pool, so the caller only deals with null.
            thumbNail.release();
            return null;
        }
    }

    /**
     * Only a self session with an effect config sends anything; the effect mask and the account's
     * own phone number are encoded and pushed to the remote side on a background thread.
     */
    public void sendTransferInfo(){
        if(!selfSession){
            return;
        }

        if(this.effectConfig == null) {
            return;
        }

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again because the runnable runs later than the outer check.
                if(effectConfig == null){
                    return;
                }

                VideoSessionActions action = new VideoSessionActions();

                action.action = 10;
                action.effectMask = effectConfig.getEffectMask();

                action.contactId = hidToInternationalNumber(ServiceLocator.getAccountManager().getCurrentAccount().hid);

                PushDispatcher.sendRemotePacket("AppTransfer", 7, 6, action.encode(), null);
            }
        });

    }


    /**
     * Entry point for camera frames on a self session. A remote session releases them straight
     * away. After optional dropping and header stamping, group mode renders the selected view,
     * encodes a thumbnail and encodes the full frame when mainEnabled; otherwise the frame is
     * prepared, encoded and rendered.
     */
    public void onLocalFrame(RtpPacket packet) {
        //
        // 1. Check status.
        //
        if (packet == null) {
            return;
        }

        if (renderer == null) {
            return;
        }

        if(!this.selfSession){
            packet.release();
            return;
        }

        //
        // 2. Drop from APP if drop count is > 0
        //
        if(dropLevel > 0){

            // A value from 0 to 99 is compared with dropLevel × 12: level 3 drops when it is below
            // 36, about 36 percent, and level 9 or more (108 and up) drops every frame.
            int res = (int) (Math.random() * 100);

            if (res < dropLevel * 12) {
                // The count goes into the flags byte of the next encoded unit in onUnit.
                droppedFrames ++;
                packet.release();
                return;
            }
        }

        //
        // 3. Update header
        //
        {
            // Headers are stamped before rendering and encoding, so the local view and the sent
            // stream carry the same effect and camera flags.
            packet.header.setEffectEnabled(effectConfig.isEffectEnabled());
            packet.header.setFrontCamera(effectConfig.isFrontCamera());
            packet.header.setCameraOn(effectConfig.isCameraOn());
            packet.header.setConnectionState(effectConfig.getConnectionState());
        }

        int renderViewType = renderer.getRenderMode();
        if(groupMode) {

            // Only the view type currently shown locally is prepared and rendered: 1 renders the
            // full frame here, 2 renders the thumbnail below.
            if (renderViewType == 1) {
                packet.prepare();
                // render local frame
                renderFrame(packet);
            }

            RtpPacket thumbnailPacket = createThumbnail(packet);
            if(thumbnailPacket != null) {

                if (renderViewType == 2) {
                    thumbnailPacket.prepare();
                    renderFrame(thumbnailPacket);
                }

                // Without a thumbnail encoder the thumbnail is released, so it is not left
                // unreturned to its pool.
                if(thumbEncoder != null){
                    thumbEncoder.encode(thumbnailPacket);
                }else{
                    thumbnailPacket.release();
                }
            }else{
                Logger.error("Create thumbnail video failed:" + phoneNumber);
            }

            // When the main stream is disabled or has no encoder the full frame is released; it
            // may already have been queued for rendering above.
            if(mainEnabled && mainEncoder != null) {
                mainEncoder.encode(packet);
            }else{
                packet.release();
            }

        }else{
            // Outside group mode the same packet object goes to both the encoder and the renderer.
            packet.prepare();
            if(mainEncoder != null) {
                mainEncoder.encode(packet);
            }else{
                packet.release();
            }

            renderFrame(packet);
        }

    }

    /**
     * Handles decoded packets. It records the first video time for call stats, applies landscape
     * mirroring and the session's effect flags, then in group mode filters main and thumbnail
     * packets with keyFramePending before rendering.
     */
    @Override
    public void onPacket(RtpPacket packet) {
        //
        // 1. Check status.
        //
        if (packet == null) {
            return;
        }

        if (renderer == null) {
            return;
        }

        {
            CallStatsReporter report = ServiceLocator.getCallRuntimeManager();
            // Only the first decoded packet of the call sets the start time; later packets leave
            // it alone.
            if (report != null && report.videoBytesStart == 0) {
                report.videoBytesStart = System.currentTimeMillis();
            }
        }

        //
        // 2. Apply mirror, rotation and true header.
        //
        {
            applyMirror(packet);

            // Force keep mirror as false on group mode.
            packet.header.setEffectEnabled(effectConfig.isEffectEnabled());
            // In group mode effects are always off in the rendered header, whatever the effect
            // config says.
            if(groupMode) {
                packet.header.setEffectEnabled(false);
            }

            packet.header.setFrontCamera(effectConfig.isFrontCamera());
            packet.header.setCameraOn(effectConfig.isCameraOn());
            packet.header.setConnectionState(effectConfig.getConnectionState());
        }

        // render the frame
        if(debugStats && System.currentTimeMillis() - decodeLogTime > 1000){
            Logger.info("Decoded video frame data available for session:" + phoneNumber + ", format:" + packet.format);
            decodeLogTime = System.currentTimeMillis();
        }

        int renderViewType = renderer.getRenderMode();
        if(groupMode && !selfSession){
            int packetViewType;
            if(packet.streamType == INDEX_MAIN_VIDEO) {
                packetViewType = 1;
            }else if(packet.streamType == INDEX_THUMBNAIL_VIDEO){
                packetViewType = 2;
            }else{

                // In group mode a packet of any other stream type is released and never rendered.
                packet.release();
                return;
            }

            // Once a packet matching the shown view arrives, keyFramePending becomes true and from
            // then on packets of the other view are dropped; while it is false both views render.
            // Example: mode 1, pending false: a thumbnail renders, the next main packet sets
            // pending and renders, and later thumbnails are dropped until
            // setKeyFramePending(false).
            if(packetViewType == renderViewType && keyFramePending == false){
                keyFramePending = true;
            }else if(packetViewType == renderViewType || keyFramePending == false){
                if(packetViewType != renderViewType){
                    keyFramePending = false;
                }
            }else{
                // drop the packet
                packet.release();
                return;
            }
        }

        renderFrame(packet);
    }

    /**
     * Shared between onPacket and setKeyFramePending; see the filter in onPacket for how it gates
     * the non-shown stream.
     */
    private boolean keyFramePending = false;

    public void setKeyFramePending(boolean pending){
        this.keyFramePending = pending;
    }

    /**
     * Receives encoder output. It updates per-stream bitrate and fps statistics, packs key-frame,
     * camera, mirror, rotation and drop information into one flags byte on the unit, and enqueues
     * it on the matching frame queue, or releases it when there is none.
     */
    @Override
    public void onUnit(NalUnit unit, int streamType){

        // Frames are counted even when the unit is null, so fps counts callbacks, not only sent
        // units.
        if(streamType == INDEX_MAIN_VIDEO) {
            mainFrameCount++;
        }

        if(streamType == INDEX_THUMBNAIL_VIDEO) {
            thumbFrameCount++;
        }

        if(unit == null) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();

        // debug logs
        if(streamType == INDEX_MAIN_VIDEO){
            // counter for debug.
            if(currentTimeMillis - mainBitrateWindowStart > 2000){
                long duration = currentTimeMillis - mainBitrateWindowStart;
                // Bytes × 8 divided by milliseconds gives kilobits per second: 500000 bytes in
                // 2000 ms is 2000 kbps, and 60 frames in 2000 ms is 30 fps. The unit that closes a
                // window is not added to the new window's bytes.
                String bitrate = "Send Video Packet bitrate: " + (int) (mainSentBytes * 8 * 1.0 / duration) + " kbps" + " encoded frame: " + (mainFrameCount * 1000 / duration);
                Logger.info("@@@@@@@@@@@@@@@ ***************** "+bitrate);
                if(callManager != null) {
                    callManager.appendDebugLog("[" + streamType + "]Encoder output:" + (int) (mainSentBytes * 8 * 1.0 / duration) + " kbps fps:" + (mainFrameCount * 1000 / duration));
                }
                mainBitrateWindowStart = currentTimeMillis;
                mainSentBytes = 0;
                mainFrameCount = 0;
            }else{
                mainSentBytes += unit.length;
            }
        }
        if(streamType == INDEX_THUMBNAIL_VIDEO){

            if(currentTimeMillis - thumbBitrateWindowStart > 2000){
                long duration = currentTimeMillis - thumbBitrateWindowStart;
                if(callManager != null) {
                    callManager.appendDebugLog("[" + streamType + "]Encoder output:" + (int) (thumbSentBytes * 8 * 1.0 / duration) + " kbps fps:" + (thumbFrameCount * 1000 / duration));
                }
                thumbBitrateWindowStart = currentTimeMillis;
                thumbSentBytes = 0;
                thumbFrameCount = 0;
            }else{
                thumbSentBytes += unit.length;
            }
        }

        // send packet with strategy
        {
            FrameQueue queue = null;


            if(debugLog)
            {
                Logger.info("queue streamType: " + streamType);
            }

            if(streamType == INDEX_MAIN_VIDEO){
                queue = mainFrameQueue;
            }else if(streamType == INDEX_THUMBNAIL_VIDEO){
                queue = thumbFrameQueue;
            }
            if(queue != null) {

                boolean log = debugStats;

                // NAL unit type 5 is an IDR slice in H.264, so only those units are flagged as
                // I-frames.
                boolean keyFrame = unit.type == 5;
                boolean front = unit.cameraFacing == 1;
                boolean filpV = unit.verticalMirror;

                byte rotationInfo = Packet.PacketFlags.setIFrame((byte) 0, keyFrame);
                rotationInfo = Packet.PacketFlags.setFrontCamera(rotationInfo, front);
                rotationInfo = Packet.PacketFlags.setLandscapeMirror(rotationInfo, filpV);
                // The rotation code stores quarter turns, for example 270 degrees becomes 3.
                rotationInfo = Packet.PacketFlags.setRotationCode(rotationInfo, (byte) (rotation / 90));

                // Frames dropped locally since the last sent unit are capped at 3, written with
                // setRotation into the same flags byte, and cleared so each count is sent once.
                if(droppedFrames >0){

                    if(droppedFrames>3){
                        droppedFrames = 3;
                    }

                    rotationInfo = Packet.PacketFlags.setRotation(rotationInfo, droppedFrames);
                    droppedFrames = 0;
                }

                unit.flags = rotationInfo;

                // The queue takes the unit; this method does not release it afterwards.
                queue.enqueueNalu(unit);

            }else{

                Logger.error("sender is NULL when send encode frame, streamType:" + streamType);

                // Without a queue for this stream the unit is released here, so it is not left
                // unreturned.
                unit.release();
            }

        }
    }

    /**
     * Ownership of the packet passes to the renderer's queue; with no renderer it is released
     * instead.
     */
    public void renderFrame(final RtpPacket packet) {
        if (packet == null){
            return;
        }

        if(renderer != null) {
            renderer.queueFrame(packet);
        } else {
            packet.release();
        }
    }
    //////////////////////////// ENCODE SECTION ///////////////////////////////////////
    public void setErrorTypeFromNack(int dropLevel, int streamType) {
        if( streamType == INDEX_NACK_MAIN ){
            if(this.mainEncoder != null) {
                this.mainEncoder.setDropLevel(dropLevel);
            }else{
                Logger.error("Main Encoder is NULL when recv adjust bitrate nack packet");
            }
        }else if( streamType == INDEX_NACK_THUMB ){
            if(this.thumbEncoder != null) {
                this.thumbEncoder.setDropLevel(dropLevel);
            }else{
                Logger.error("Main Encoder is NULL when recv adjust bitrate nack packet");
            }
        }else{
            Logger.error("unknown nack type:" + streamType);
        }

        this.dropLevel = dropLevel;
    }

    /**
     * Same routing as setErrorTypeFromNack but for bitrate level; an unknown channel is silently
     * ignored and nothing is stored.
     */
    public void onBitrateAdjust(int level, int streamType){

        if( streamType == INDEX_NACK_MAIN ){
            if(this.mainEncoder != null) {
                this.mainEncoder.adjustBitrate(level);
            }else{
                Logger.error("Main Encoder is NULL when recv adjust bitrate nack packet");
            }
        }else if( streamType == INDEX_NACK_THUMB ){
            if(this.thumbEncoder != null) {
                this.thumbEncoder.adjustBitrate(level);
            }else{
                Logger.error("Main Encoder is NULL when recv adjust bitrate nack packet");
            }
        }
    }

    /**
     * codecType true means encoder, as the log shows: an encoder start sends message 1 and a
     * decoder start message 4 to the state machine. Any exception is logged, never rethrown to the
     * codec.
     */
    @Override
    public void onReport(String reason, boolean codecType) {

        Logger.info("codec: " + reason + " is start. " + "Encoder:" + codecType);
        try{
            if(codecType){
                if(stateMachine != null) {
                    try {
                        stateMachine.sendMessage(1);
                    }catch (Exception ex){
                        Logger.errorWithThrowable("StateMachine error", ex);
                    }
                }
            }else{
                if(stateMachine != null) {
                    try {
                        stateMachine.sendMessage(4);
                    }catch (Exception ex){
                        Logger.errorWithThrowable("StateMachine error", ex);
                    }
                }
            }
        }catch (Exception ex){
            Logger.errorWithThrowable("StateMachine error", ex);
        }
    }

    /**
     * The stop counterpart of onReport: message 2 for an encoder, 5 for a decoder, with the same
     * logging of failures.
     */
    @Override
    public void onError(String reason, boolean codecType) {

        Logger.info("codec: " + reason + " is stop. " + "Encoder:" + codecType);

        try{
            if(codecType){
                if(stateMachine != null) {
                    try {
                        stateMachine.sendMessage(2);
                    }catch (Exception ex){
                        Logger.errorWithThrowable("StateMachine error", ex);
                    }
                }
            }else{
                if(stateMachine != null) {
                    try {
                        stateMachine.sendMessage(5);
                    }catch (Exception ex){
                        Logger.errorWithThrowable("StateMachine error", ex);
                    }
                }
            }
        }catch (Exception ex){
            Logger.errorWithThrowable("StateMachine error", ex);
        }
    }

    /**
     * Bypasses the state machine: it sets the error type from the codec side and tells the
     * listener right away, with the session's own hid.
     */
    @Override
    public void onReportCoded(String reason, boolean encoderOrDecoder, int what) {

        Logger.error("Codec:"+ reason +" error. error msg:" + what);

        this.errorType = encoderOrDecoder ? ERROR_ENCODER : ERROR_DECODER;

        if(listener != null) {
            listener.onSessionError(this.hid, errorType);
        }
    }

    public void setListener(SessionListener listener) {

        this.listener = listener;
    }


    //////////////////////////// DECODE SECTION ///////////////////////////////////////
    public void onVideoPacket(String hid, int viewType, Packet packet) {
        // 1. Check packet
        if(packet == null){
            return;
        }

        // 2. Check hid, if not equal, return packet
        if(hid == null || !hid.equals(this.hid)) {
            Logger.error("recv an invalid video packet in session:" + this.phoneNumber);
            packet.release();
            return;
        }

        // 3. Send data to frame queue
        if(viewType == VideoSession.INDEX_MAIN_VIDEO) {
            // viewType here is a stream index (20 or 22), not the 1/2 view type the renderer uses;
            // packets for a missing queue or unknown index are released.
            if(mainFrameQueue != null) {
                mainFrameQueue.onPacket(packet);
            }else{
                Logger.error("mFrameQueue is NULL when recv video packet");
                packet.release();
            }

        }else if(viewType == VideoSession.INDEX_THUMBNAIL_VIDEO){
            if(thumbFrameQueue != null) {
                thumbFrameQueue.onPacket(packet);
            }else{
                Logger.error("mFrameQueue is NULL when recv thumbnail video packet");
                packet.release();
            }
        }else{
            Logger.error("Invalid stream type received for session:" + phoneNumber + ", stream type:" + viewType);
            packet.release();
        }
    }

    public void onNackPacket(String hid, int index, NackPacket packet) {
        // 1. Check params
        if(hid == null || packet == null){
            Logger.error("recv an invalid video packet in session:" + this.phoneNumber);
            return;
        }

        // 2. Send nack to frame queue
        if(index == INDEX_NACK_MAIN) {
            if(mainFrameQueue != null) {
                mainFrameQueue.handleNack(packet);
            }else{
                Logger.info("NACK RECV BUT THE FRAME QUEUE IS NULL");
            }

        }else if(index == INDEX_NACK_THUMB){
            // A thumbnail NACK with no thumbnail queue is dropped without a log line.
            if(thumbFrameQueue != null) {
                thumbFrameQueue.handleNack(packet);
            }
        }else{
            Logger.error("Invalid nack type received for session:" + phoneNumber + ", nack type:" + index);
        }
    }

    /**
     * Takes a stream index, not a view type; returns true only when the matching encoder exists
     * and was asked for a key frame.
     */
    public boolean forceIFrame(int viewType){

        Logger.info("force I frame for session:" + this.phoneNumber + ", streamType:" + viewType);

        boolean ret = false;

        switch (viewType) {
            case VideoSession.INDEX_MAIN_VIDEO:
                if(mainEncoder != null) {
                    ret = true;
                    mainEncoder.requestKeyFrame();
                }else{

                    ret = false;

                    if(debugLog) {
                        Logger.error("recv main stream data while main encoder is not ready");
                    }
                }
                break;
            case VideoSession.INDEX_THUMBNAIL_VIDEO:
                if(thumbEncoder != null) {
                    ret = true;
                    thumbEncoder.requestKeyFrame();
                }else{

                    ret = false;

                    if(debugLog) {
                        Logger.error("recv main stream data while main encoder is not ready");
                    }
                }
                break;
            default:
                Logger.error("recv an unknown view streamType packet: " + viewType);
                break;
        }

        return ret;
    }

    /**
     * Receives assembled units from a remote session's frame queue. Main-stream timestamps feed
     * the jitter statistics, applyRotation sets facing and mirror from the flags byte, and the
     * unit goes to the matching decoder or is released.
     */
    @Override
    public void onFrame(int streamType, NalUnit unit) {

        if(debugStats && System.currentTimeMillis() - recvLogTime > 1000) {
            Logger.info("Session:" + phoneNumber + " recv an video frame, view type is:" + streamType
                    + ", length:" + unit.length);
            recvLogTime = System.currentTimeMillis();
        }

        //
        // 1. Check params
        //
        if(unit == null){
            return;
        }

        // 1.5 Collect stats

        {
            CallStatsReporter report = ServiceLocator.getCallRuntimeManager();
            if(report != null){
                if(streamType == INDEX_MAIN_VIDEO) {
                    // Only the main stream contributes to jitter.
                    report.addJitter(unit.timeStamp);
                }
            }
        }

        // 2. Apply rotation
        applyRotation(unit);

        // 3. Send data to decoder

        VideoDecoder decoder = null;
        if (streamType == INDEX_MAIN_VIDEO){
            decoder = this.mainDecoder;
        } else if (streamType == INDEX_THUMBNAIL_VIDEO){
            decoder = this.thumbDecoder;
        } else {
            Logger.error("unknown stream type received: " + streamType);
        }

        if(debugLog && !selfSession){
            Logger.info("streamType: " + streamType + " decoder.hashCode: " + decoder);
        }

        if(decoder != null) {
            decoder.decode(unit);
        } else {
            Logger.info("video decoder is NULL when recv video data");
            unit.release();
        }
    }

    public boolean isSelfSession(){
        return selfSession;
    }


    /**
     * Total units waiting in both queues; a missing queue counts as 0 and a negative sum is
     * reported as 0.
     */
    public int getBufferedCount() {
        int i = 0;

        if (mainFrameQueue != null) {
            i = mainFrameQueue.size();
        }

        if (thumbFrameQueue != null) {
            i += thumbFrameQueue.size();
        }

        return i <= 0 ? 0 : i;
    }

    /**
     * Tears down everything under the same lock as startInternal: encoders, decoders, queues, then
     * the state machine and the orientation listener. Each field is nulled before release so frame
     * callbacks outside the lock find null instead of a released object.
     */
    private void stopInternal() {

        if(debugLog) {
            Logger.info("stop session in thread:" + this.phoneNumber + " {selfSession:" + selfSession + ", group:"+this.groupMode+"}");
        }

        //
        // 1. reset variable first
        //
        synchronized (this.lock) {

            VideoCallTester tester = this.mainEncoder;
            this.mainEncoder = null;

            if (tester != null) {
                tester.release();
            }

            tester = this.thumbEncoder;
            this.thumbEncoder = null;

            if (tester != null) {
                tester.release();
            }

            VideoDecoder decoder = this.mainDecoder;
            this.mainDecoder = null;
            if(decoder!=null) {
                decoder.release();
            }

            decoder = this.thumbDecoder;
            this.thumbDecoder = null;

            if(decoder!=null) {
                decoder.release();
            }

            FrameQueue queue = this.mainFrameQueue;
            this.mainFrameQueue = null;
            if(queue!=null) {
                queue.stop();
            }

            queue = this.thumbFrameQueue;
            this.thumbFrameQueue = null;

            if(queue!=null) {
                queue.stop();
            }

            VideoStateMachine machine = this.stateMachine;
            this.stateMachine = null;
            if(machine!=null) {
                // Quitting the state machine last lets codec stop reports from the releases above
                // still reach it.
                machine.quit();
            }

            if (this.selfSession) {
                DeviceOrientationManager.removeListener(this);
            }
        }
    }

    // State machine listener
    @Override
    public void onStateEnter(int state, int arg) {
        // For errors the listener is told before errorType is mapped, so a listener reading
        // getErrorType inside onSessionError sees the previous value. It receives the raw
        // argument; 9, 3 and 6 map to dead lock, encoder and decoder, and any other argument
        // leaves errorType unchanged.
        switch (state) {
            case STATE_STOPPED: {
                break;
            }

            case STATE_RUNNING: {

                SessionListener listener = this.listener;
                if(listener != null){
                    listener.onSessionReady(hid);
                }

                break;
            }

            case STATE_ERROR: {

                SessionListener listener = this.listener;
                if(listener != null){
                    listener.onSessionError(this.hid, arg);
                }

                switch (arg) {
                    case 9: {
                        this.errorType = ERROR_DEAD_LOCK;
                        break;
                    }

                    case 3: {
                        this.errorType = ERROR_ENCODER;
                        break;
                    }

                    case 6: {
                        this.errorType = ERROR_DECODER;
                        break;
                    }
                }
                break;
            }

            default:{
                Logger.errorWithThrowable("Unknown state enter:" + state, new Throwable());
                break;
            }
        }
    }

    @Override
    public void onStateExit(int state, int arg) {

        // Only leaving the running state notifies the listener, as onSessionClosed.
        switch (state) {
            case STATE_STOPPED:
            case STATE_ERROR: {
                break;
            }

            case STATE_RUNNING: {

                SessionListener listener = this.listener;
                if(listener != null){
                    listener.onSessionClosed(this.hid);
                }

                break;
            }

            default:{
                Logger.errorWithThrowable("Unknown state enter:" + state, new Throwable());
                break;
            }
        }
    }

    /**
     * Builds the AVC encoder format: the thumbnail always uses profile argument 0, the main stream
     * 1 or 2 depending on device resources. When the call options report network type 1 the main
     * stream is capped at 100000 bps and 160x120. Any exception is logged and null is returned.
     */
    private CodecConfig createCodecFormat(int streamType){
        CodecConfig codecConfig = null;
        CodecConfig temp = null;

        try {
            if(streamType == INDEX_THUMBNAIL_VIDEO){

                temp = CodecConfig.create("video/avc", 0);
                codecConfig =  temp;

            }else{

                if (VideoSupportUtils.hasEnoughResources()) {
                    temp = CodecConfig.create("video/avc", 1);
                    codecConfig = temp;
                } else {
                    temp = CodecConfig.create("video/avc", 2);
                    codecConfig = temp;
                }

                VideoCallManager manager = VideoCallManager.getInstance();
                CallOptions dc = manager.getCallOptions();

                if(dc != null && dc.networkType == 1){

                    codecConfig.bitrate = 100000;
                    codecConfig.width = 160;
                    codecConfig.height = 120;
                }
            }

        }catch (Exception ex){

            Logger.errorWithThrowable("create codec format error", ex);

            temp = null;
            codecConfig = null;
        }

        return codecConfig;

    }
}
