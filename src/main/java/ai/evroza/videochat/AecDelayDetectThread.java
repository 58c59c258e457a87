/*
 * Measures, on its own thread, the delay between audio playback and recording that echo
 * cancellation needs. run() calls detect(), which stops early unless the playback and encoding
 * threads are both running, no other detection is under way and shouldDetect() allows it.
 * measureDelay() then takes repeated two-second samples into an AecDelayTracker. A valid result
 * may be written into the shared DeviceConfig, posted as a report and broadcast. A static flag
 * keeps detections from overlapping across instances, and the session's aecDetector field is
 * cleared when the thread ends.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.dalveno.library.configurations.DeviceConfig;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AecDelayDetectThread extends Thread {
    /**
     * Holds the offset returned by measureDelay(). It stays 0 until detect() has run, and it is 0
     * when the result was rejected.
     */
    public long aecDelay = 0;
    public int detectTolerance = 0;

    private AecDelayTracker tracker = new AecDelayTracker();
    private int detectTimes = 0;
    private long lastDetectOffset = 0;
    /**
     * Set in detect() only when a valid offset was applied to a DEFAULT, MANUFACTURER or DETECT
     * config. It decides whether the config is saved, and it is sent in both the report and the
     * broadcast.
     */
    public boolean updateDeviceConfig = false;
    private int mode = 0;
    private VoicePlaybackThread playStats = null;
    private AudioEncodingThread recordStats = null;
    private final JavaAudioVoiceSession config;


    /**
     * Static, so every instance shares it, and it stops a second detection from starting while one
     * is under way.
     */
    private static boolean detecting = false;
    /**
     * Marks that this instance set detecting, so run() only clears the flag it raised itself.
     */
    private boolean ownsDetecting = false;


    public AecDelayDetectThread(JavaAudioVoiceSession config, int detectTimes, int mode) {
        super("AecDelayDetect");
        this.config = config;
        this.playStats = this.config.receiver;
        this.recordStats = this.config.aecTuner;
        this.detectTimes = detectTimes;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            this.detect();
        } finally {
            // Cleared on every exit, including early returns and exceptions, so the session no
            // longer refers to this finished thread.
            config.aecDetector = null;
            if (ownsDetecting) {
                detecting = false;
            }
        }
    }

    protected long measureDelay(int detectTimes) {
        // The samples are cleared and then reloaded from prefs, so the average below mixes stored
        // samples from earlier runs with the new ones.
        tracker.clear();
        tracker.load(config.prefs);
        for(int i=0;i < detectTimes; i ++) {
            recordStats.startAecDetection();
            try {
                // Each round spans two seconds of capture, so detectTimes rounds block this thread
                // for about 2 * detectTimes seconds. An interrupt only shortens the current wait,
                // and the loop continues.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordStats.stopAecDetection();
            long playTime = playStats.getAecStartTime();
            long detectTime = recordStats.estimateAecDelay(playTime);
            int dataSize = 0;
            // Only positive estimates become samples; a failed round is still logged, with
            // dataSize 0.
            if (detectTime > 0) {
                dataSize = tracker.recordDelay(detectTime);
            }
            FileLogger.info("AEC_DELAY_DETECT: detectTimes:" + i + " : play:" + playTime + " detect:" + detectTime + " dataSize:" + dataSize);
        }
        long avgAecDelay = tracker.averageDelay();
        // The average is scaled down to an offset. For example, an average of 200000000 gives
        // 200000000 / 20000000 - 1 = 9, while 80000000 gives 3.
        long detectOffset = avgAecDelay / 20000000 - 1;
        // Offsets outside 5..20 are rejected and nothing is saved, so stored samples only change
        // after a valid run. This includes the -1 that an empty tracker produces (0 - 1).
        if (detectOffset < 5 || detectOffset > 20) {
            FileLogger.error("AEC_DELAY_DETECT: invalid detect result:offset:" + detectOffset);
            return 0;
        } else {
            tracker.save(config.prefs);
            FileLogger.info("AEC_DELAY_DETECT: success to detect aec delay offset: " + detectOffset);
            // Keeps the raw average rather than the scaled offset; it is sent as detectDelayTime
            // in the report.
            lastDetectOffset = avgAecDelay;
            // shouldDetect() compares against this timestamp for its 24-hour rule.
            config.prefs.put("dalveno.recorder.average_aec_delay_last_detect_time", System.currentTimeMillis());
        }
        return detectOffset;
    }
    
    /**
     * Returns true only when the speakerphone is on and there is no audio session. Within that,
     * any DEFAULT or MANUFACTURER match allows detection, as does mode 4. Otherwise the last
     * successful detection must be absent or at least 86400000 ms (24 hours) old.
     */
    public boolean shouldDetect(DeviceConfig deviceConfig) {
        boolean detectLoudSpeaker = true;
        AudioManager am = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null || !am.isSpeakerphoneOn()) {
            detectLoudSpeaker = false;
        }
        if (detectLoudSpeaker) {
            if(SessionManager.getInstance().isAudioSession()) {
                detectLoudSpeaker = false;
            } else {
                DeviceConfig config = DeviceConfig.getInstance();
                if (config != null && (config.matchType.equals("DEFAULT") || config.matchType.equals("MANUFACTURER"))) {
                    detectLoudSpeaker = true;
                } else {
                    if (this.mode == 4) {
                        detectLoudSpeaker = true;
                    } else {
                        long lastDetectTime = this.config.prefs.get(
                                "dalveno.recorder.average_aec_delay_last_detect_time", 0l);
                        long current = System.currentTimeMillis();
                        // A stored time of 0 means no earlier successful detection, because
                        // measureDelay() writes the time only after a valid result.
                        if (lastDetectTime == 0 || ((current-lastDetectTime) >= 24 * 3600 * 1000)) {
                            detectLoudSpeaker = true;
                        } else {
                            detectLoudSpeaker = false;
                        }
                    }
                }
            }
        }
        return detectLoudSpeaker;
    }


    private void detect() {
        // Detection needs audio both playing and recording; without both there is nothing to
        // measure.
        if (playStats == null || !playStats.running || recordStats == null || !recordStats.running) {
            return;
        }

        if (detecting) {
            FileLogger.info("aec detect is running");
            return;
        }

        if (!shouldDetect(config.deviceConfig)) {
            return;
        }
        // Set only after the guards pass, so ownsDetecting stays false on the early returns and
        // run() leaves another thread's flag alone.
        detecting = true;
        ownsDetecting = true;

        aecDelay = measureDelay(this.detectTimes);
        // On failure the method returns here, and the finally block in run() resets detecting.
        if(aecDelay <= 0) {
            FileLogger.error("Unable to detect aec delay");
            return;
        }

        DeviceConfig config = DeviceConfig.getInstance();
        // Only configs that came from a default, manufacturer or earlier detection match are
        // overwritten. For them the result is applied to the recorder with tolerance 3, and the
        // match type becomes DETECT.
        if (config != null && (config.matchType.equals("DEFAULT")
                || config.matchType.equals("MANUFACTURER")
                || config.matchType.equals("DETECT"))) {

            if (tracker.size() >= 1) {
                recordStats.updateAecOffset(aecDelay, 3);
                if (!CallOptions.lowEndDevice) {
                    config.defaultAEC = "aec";
                }
                config.matchType = "DETECT";
                detectTolerance = 3;
                updateDeviceConfig = true;
            }
        }

        if (updateDeviceConfig) {
            config.defaultRecordPlayOffset = (int)aecDelay;
            config.defaultRecordPlayTolerance = 3;
            // The save runs on a separate thread so that the report and broadcast below do not
            // wait for it.
            new Thread() {
                @Override
                public void run() {
                    DeviceConfig.saveConfig(config);
                }
            }.start();
        }

        // report the detection result
        try {
            // The report is posted whether or not the config was updated; an ApiException is only
            // logged.
            DetectReport report = new DetectReport();
            report.timeStamp = System.currentTimeMillis();
            report.deviceConfig = config;
            report.detectOffset = aecDelay;
            report.detectTolerance = 3;
            report.updateDeviceConfig = updateDeviceConfig;
            report.detectDelayTimes = tracker.toString();
            report.detectDelayTime = lastDetectOffset;
            ConfigApi.checkLegal("aec_delay_detect","body=" + report.toJson());
        } catch (ApiException e) {
            FileLogger.error("AEC delay post error:" + e.toString());
        }

        // Released here on success so that a new detection may start before this thread ends; the
        // finally block in run() then clears it again with no effect.
        detecting = false;
        // The debug broadcast carries the result as a JSON string, and setPackage limits it to the
        // app's own package. A JSON error skips the broadcast.
        if (JavaAudioVoiceSession.aecDelayFlag) {
            final JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("model", this.config.deviceConfig.deviceModel);
                jsonObj.put("name", this.config.deviceConfig.deviceName);
                jsonObj.put("fingerprint", this.config.deviceConfig.osFingerPrint);
                jsonObj.put("detect_result", updateDeviceConfig);
                jsonObj.put("detect_aec_delay", aecDelay);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Broadcast intent
            Intent intent = new Intent("dalveno.actions.recorder.aec_debug_result");
            Context context = AppContext.getContext();
            intent.setPackage(context.getPackageName());
            intent.putExtra("aecDebugResult", jsonObj.toString());
            context.sendBroadcast(intent);
        }
    }
    
    /**
     * Snapshot of one detection, built by detect(). toJson() gives the form that is posted, and
     * toString() gives a tab-separated text form.
     */
    class DetectReport {
        long timeStamp;
        DeviceConfig deviceConfig;
        long detectOffset;
        long detectTolerance;
        String detectDelayTimes;
        long detectDelayTime;
        boolean updateDeviceConfig;

        private DetectReport() {
        }

        @Override
        public String toString() {
            String strTimeStamp = "timsStamp:" + timeStamp + "\t";
            String strDetectDelay = "detectDelayTime:" + detectDelayTime + "\t";
            String strDetectOffset = "detectOffset:" + detectOffset + "\t";
            String strDetectTolerance = "detectTolerance:" + detectTolerance + "\t";
            String strUpdateDeviceConfig = "updateDeviceConfig:" + updateDeviceConfig + "\t";
            String strDetectDelayTime = "detectDelayTimes:" + detectDelayTimes + "\t";
            String strDeviceConfig = "deviceConfig:" + deviceConfig.toJsonString() + "\n";
            String strDeviceFingerKey = "deviceFingerKey:" + DeviceConfigLoader.getSanitizedFingerprint();
            return "AEC Delay Detect Report:" + strTimeStamp + strDetectDelay + strDetectOffset + strDetectTolerance +
                    strUpdateDeviceConfig + strDetectDelayTime + strDeviceConfig + strDeviceFingerKey;
        }

        public String toJson() {
            JSONObject report = new JSONObject();
            try {
                report.put("package", PackageHelper.getPackageName2());
                report.put("timeStamp", timeStamp);
                report.put("detectOffset", detectOffset);
                report.put("detectTolerance", detectTolerance);
                report.put("updateDeviceConfig", updateDeviceConfig);
                report.put("detectDelayTimes", detectDelayTimes);
                report.put("detectDelayTime", detectDelayTime);
                report.put("deviceConfig", deviceConfig.toJson());
                report.put("deviceFingerKey", DeviceConfigLoader.getSanitizedFingerprint());
            } catch (JSONException e) {
                // A JSON error yields null, which detect() then posts as the text "body=null".
                return null;
            }
            return report.toString();
        }
    }
}
