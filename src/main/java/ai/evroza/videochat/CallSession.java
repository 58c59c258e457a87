/*
 * Holds the state and quality statistics of one call, and the same instance is reused from call to
 * call. recordQuality and recordRedundancy append per-interval samples to bounded deques and sum
 * durations per transport. toJson turns those samples into summary statistics through
 * StatisticUtils and adds signaling fields to build a report object. reset returns the per-call
 * fields it lists to their starting values and empties every collection, so the next call starts
 * fresh. Callers read and set the public fields directly.
 */
package ai.evroza.videochat;

import com.dalveno.library.jni.StatisticUtils;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class CallSession {
    /**
     * A value of -1 means no session has been assigned yet, and reset puts it back to -1.
     */
    public long sessionId = -1;
    public String callId = null;
    public String localNumber = "";
    public String remoteNumber = "";
    public String remoteName = "";
    public String errorText = null;
    public String networkType = null;
    public String carrierName = null;
    public long startTime = 0;
    public long connectTime = 0;
    public long endTime = 0;
    public boolean outgoing = false;
    public boolean accepted = false;
    public boolean ended = false;
    public boolean cancelled = false;
    public int appId = -1;
    public int retryCount = -1;
    public String transportType = null;
    public CallOptions remoteNode = null;
    public long duration = 0;
    /**
     * Starts from CallOptions.capabilityBits; reset restores the same value.
     */
    public long defaultNode = CallOptions.capabilityBits;
    /**
     * These four timestamps use -1 to mean not yet recorded, and reset returns each of them to -1.
     */
    public long ringStartTime = -1;
    public long answerTime = -1;
    public long hangupTime = -1;
    public long failTime = -1;
    public boolean relayed = false;
    public String peerOs = "";
    public String peerVer = "0";
    public boolean localMuted = false;
    public boolean peerMuted = false;
    public boolean videoEnabled = false;
    public boolean screenShared = false;
    public boolean reconnected = false;
    public boolean networkLost = false;
    public boolean peerBusy = false;
    public boolean selfBusy = false;
    public boolean selfDeclined = false;
    public boolean peerDeclined = false;
    public boolean timedOut = false;
    public boolean aborted = false;
    public long bytesSent = 0; // total bytes sent
    public int failCount = 0; // total fail count
    public long bytesReceived = 0; // total bytes received
    public int redundancy = 0;
    /**
     * reset does not clear these echo fields. toJson reports values with the same keys taken from
     * SessionManager's shared state, not from these fields.
     */
    public int xdCoherence=0;
    public int xeCoherence=0;
    public int aecRatio=0;
    public int aecType=0;
    public int handsFree=0;
    public int mcc = -1;
    public int mnc = -1;
    public int peerMcc = -1;
    public int peerMnc = -1;
    public int sessionState = -1;

    /**
     * It has no initializer, so it starts as null, and reset sets it back to null.
     */
    public CallOptions localNode;

    // accumulated duration per transport, keyed by the transport UID
    public final HashMap<String, Long> transportStats = new HashMap<>();

    // lossRate
    public final CircularDeque<Integer> lossSamples = new CircularDeque<>(28800);

    // flow
    public final CircularDeque<Integer> flowSamples = new CircularDeque<>(28800);

    // NetworkLoss
    public final CircularDeque<Integer> netLossSamples = new CircularDeque<>(28800);

    // bufferLoss
    public final CircularDeque<Integer> bufferSamples = new CircularDeque<>(28800);

    // state of sc
    public final CircularDeque<Integer> scSamples = new CircularDeque<>(28800);

    // state of lost recovering
    public final CircularDeque<Integer> recSamples = new CircularDeque<>(28800);

    // jitter samples
    public final CircularDeque<Integer> jitterSamples = new CircularDeque<>(28800);

    //nRed
    public final CircularDeque<Integer> redSamples = new CircularDeque<>(28800);

    //nRat
    public final CircularDeque<Integer> ratSamples = new CircularDeque<>(28800);

    public final HashSet<String> localAddresses = new HashSet<>();
    public final HashSet<String> peerAddresses = new HashSet<>();
    public final HashSet<String> candidates = new HashSet<>();
    public final HashSet<String> seenIds = new HashSet<>();

    /** add the statistics to current statistics */
    public synchronized boolean recordQuality(String transportUid, long duration, int lossRate, int flow, int networkLoss, int bufferLoss, int sc, int jitter) {
        // a duration over 30 seconds is clamped to 3 seconds
        if (duration > 30000) {
            duration = 3000;
        }

        // add duration to transport
        long currentDuration = 0;
        // Adds to any earlier total for the same transport UID. For example, with 5000 already
        // stored and a duration of 45000, the clamp gives 3000 and the entry becomes 8000. If
        // unboxing the stored value fails, as for a null entry, the catch leaves currentDuration
        // at 0.
        if (transportStats.containsKey(transportUid)) {
            try {
                currentDuration = transportStats.get(transportUid);
            } catch (Throwable e) {}
        }
        transportStats.put(transportUid, currentDuration + duration);

        // Each of the seven quality deques gets exactly one new value per call, so they all stay
        // the same length. added reports whether any of them already held more than 28800 entries
        // before the append.
        boolean added = false;
        if (lossSamples.size() > 28800) {
            lossSamples.peekFirst();
            added = true;
        }
        lossSamples.addLast(lossRate);

        if (flowSamples.size() > 28800) {
            flowSamples.peekFirst();
            added = true;
        }
        flowSamples.addLast(flow);

        if (netLossSamples.size() > 28800) {
            netLossSamples.peekFirst();
            added = true;
        }
        netLossSamples.addLast(networkLoss);

        if (bufferSamples.size() > 28800) {
            bufferSamples.peekFirst();
            added = true;
        }
        bufferSamples.addLast(bufferLoss);

        if (scSamples.size() > 28800) {
            scSamples.peekFirst();
            added = true;
        }
        // scSamples records only whether sc was positive, as 1 or 0, while recSamples below keeps
        // the raw value. An sc of 5 adds 1 here and 5 there.
        scSamples.addLast(sc > 0? 1: 0);

        if (recSamples.size() > 28800) {
            recSamples.peekFirst();
            added = true;
        }
        recSamples.addLast(sc);

        if (jitterSamples.size() > 28800) {
            jitterSamples.peekFirst();
            added = true;
        }
        jitterSamples.addLast(jitter);

        return added;
    }

    /**
     * Works like recordQuality for the two redundancy deques only. Their lengths follow the calls
     * to this method, not the calls to recordQuality, and it returns true under the same size
     * check.
     */
    public boolean recordRedundancy(int nRed, int nRat) {
        boolean added = false;
        if (redSamples.size() > 28800) {
            redSamples.peekFirst();
            added = true;
        }
        redSamples.addLast(nRed);

        if (ratSamples.size() > 28800) {
            ratSamples.peekFirst();
            added = true;
        }
        ratSamples.addLast(nRat);

        return added;
    }

    /** convert to the JSON representation for the call quality JSON */
    public JSONObject toJson() {
        // Builds the report in three guarded stages. A failure in the transport stage makes the
        // whole method return null. A failure in the statistics or signaling stage is logged, and
        // the result keeps whatever keys were already put.
        JSONObject root = new JSONObject();

        // a) transport statistics
        try {
            // transport statistics
            JSONObject transport = new JSONObject(transportStats);
            if (null != transport) {
                root.put("transport", transport);
            }

        } catch (Throwable e) {
            return null; // json building error
        }

        // b) compute loss, flow statistics
        try {
            // loss rate statistics
            StatisticUtils.Stats stats = StatisticUtils.computeFromCollection(lossSamples);
            // Each statistic is included only when StatisticUtils returns one that passes
            // validate. Otherwise its key is left out, so readers of the report must handle absent
            // keys such as loss or jitter.
            if (null != stats && stats.validate()) {
                root.put("loss", stats.toJson());
            }

            // flow statistics
            stats = StatisticUtils.computeFromCollection(flowSamples);
            if (null != stats && stats.validate()) {
                root.put("flow", stats.toJson());
            }

            stats = StatisticUtils.computeFromCollection(netLossSamples);
            if (null != stats && stats.validate()) {
                root.put("lNet", stats.toJson());
            }

            stats = StatisticUtils.computeFromCollection(bufferSamples);
            if (null != stats && stats.validate()) {
                root.put("lBuf", stats.toJson());
            }

            stats = StatisticUtils.computeFromCollection(scSamples);
            if (null != stats && stats.validate()) {
                root.put("sc", stats.toJson());
            }

            stats = StatisticUtils.computeFromCollection(recSamples);
            if (null != stats && stats.validate()) {
                root.put("rec", stats.toJson());
            }

            stats = StatisticUtils.computeFromCollection(jitterSamples);
            if (null != stats && stats.validate()) {
                root.put("jitter", stats.toJson());
            }

            stats = StatisticUtils.computeFromCollection(redSamples);
            if (null != stats && stats.validate()) {
                root.put("nRed", stats.toJson());
            }

            stats = StatisticUtils.computeFromCollection(ratSamples);
            if (null != stats && stats.validate()) {
                root.put("nRat", stats.toJson());
            }

            // The SessionManager singleton is read again on each put, so these six values reflect
            // its shared state at the moment the report is built.
            root.put("xdCoherence",SessionManager.getInstance().state.xdCoherence);
            root.put("xeCoherence",SessionManager.getInstance().state.xeCoherence);
            root.put("aecRatio",SessionManager.getInstance().state.aecRatio);
            root.put("aecType",SessionManager.getInstance().state.aecType);
            root.put("isHandsFree",SessionManager.getInstance().state.handsFree);
            root.put("denoiseMode",SessionManager.getInstance().getDenoiseMode());

            // The echo values are also written to the log, but only while FileLogger.keepBackup is
            // set.
            if(FileLogger.keepBackup)
                FileLogger.info("xdCoherence: "+SessionManager.getInstance().state.xdCoherence+", xeCoherence:"+SessionManager.getInstance().state.xeCoherence+", aecType:"+SessionManager.getInstance().state.aecType+",isHandsFree: "+SessionManager.getInstance().state.handsFree);

        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed to create session report", e);
        }

        // The signaling fields are written even if the statistics stage failed. org.json's put
        // with a null value removes the key, so callid stays absent until callId is set.
        try {
            // signaling statistics
            root.put("appid", appId);
            root.put("callid", callId);
            root.put("mcc", mcc);
            root.put("mnc", mnc);
            root.put("peerMcc", peerMcc);
            root.put("peerMnc", peerMnc);
            root.put("peerOs", peerOs);
            root.put("peerVer", peerVer);
            // The client version comes from PackageHelper, not from this object.
            root.put("clientver", PackageHelper.getVersionName());
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed to create session report", e);
        }

        return root;
    }

    /**
     * reset the statistics items, and prepare to run the next call
     */
    public void reset() {
        // Restores the per-call fields to their declared starting values. The order of the
        // assignments does not matter because none of them reads another field.
        this.sessionId = -1;
        this.callId = null;
        this.localNumber = "";
        this.remoteNumber = "";
        this.remoteName = "";
        this.errorText = null;
        this.networkType = null;
        this.carrierName = null;
        this.startTime = 0;
        this.connectTime = 0;
        this.endTime = 0;
        this.outgoing = false;
        this.accepted = false;
        this.ended = false;
        this.cancelled = false;
        this.appId = -1;
        this.retryCount = -1;
        this.transportType = null;
        this.remoteNode = null;
        this.sessionState = -1;
        this.duration = 0;
        this.defaultNode = CallOptions.capabilityBits;
        this.ringStartTime = -1;
        this.answerTime = -1;
        this.hangupTime = -1;
        this.failTime = -1;
        this.relayed = false;
        this.peerOs = "";
        this.peerVer = "0";
        this.localMuted = false;
        this.peerMuted = false;
        this.videoEnabled = false;
        this.screenShared = false;
        this.reconnected = false;
        this.networkLost = false;
        this.peerBusy = false;
        this.selfBusy = false;
        this.selfDeclined = false;
        this.peerDeclined = false;
        this.timedOut = false;
        this.aborted = false;
        this.bytesSent = 0;
        this.failCount = 0;
        this.bytesReceived = 0;
        this.redundancy = 0;

        // Clearing the map and all nine deques drops every sample from the finished call. Without
        // this, the next toJson would mix statistics from two calls.
        this.transportStats.clear();
        this.lossSamples.clear();
        this.flowSamples.clear();
        this.netLossSamples.clear();
        this.bufferSamples.clear();
        this.scSamples.clear();
        this.recSamples.clear();
        this.jitterSamples.clear();
        this.redSamples.clear();
        this.ratSamples.clear();

        // reset mcc and mnc
        this.mcc = -1;
        this.mnc = -1;
        this.peerMcc = -1;
        this.peerMnc = -1;

        //reset localNode
        this.localNode=null;

        // reset address
        this.localAddresses.clear();
        this.peerAddresses.clear();
        this.candidates.clear();
        this.seenIds.clear();
    }
};
