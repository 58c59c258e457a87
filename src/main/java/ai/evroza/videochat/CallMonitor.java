package ai.evroza.videochat;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the call page while it shows a session: it records each app and state it is started
 * with and samples the audio route every few seconds, so the log can tell what the page saw when
 * a call hangs (dumpStatus).
 */
public class CallMonitor {

    private static final long SAMPLE_INTERVAL_MS = 5000L;
    private static final int MAX_RECORDS = 64;

    private Context context;
    private HandlerThread thread;
    private Handler handler;
    private boolean started;
    private long startTime;
    private final List<String> records = new ArrayList<>();

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
            final Handler h = handler;
            if (h != null && isStarted()) {
                h.postDelayed(this, SAMPLE_INTERVAL_MS);
            }
        }
    };

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void start(int appId, int state) {
        record("start app=" + appId + " state=" + state);
        if (started) {
            return;
        }
        started = true;
        startTime = SystemClock.elapsedRealtime();
        if (thread == null) {
            thread = new HandlerThread("call-monitor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.removeCallbacks(sampler);
        handler.post(sampler);
    }

    public synchronized void stop(boolean finishing) {
        if (!started) {
            return;
        }
        started = false;
        record("stop finishing=" + finishing);
        if (handler != null) {
            handler.removeCallbacks(sampler);
        }
    }

    public void dumpStatus() {
        final List<String> copy;
        synchronized (this) {
            copy = new ArrayList<>(records);
        }
        final StringBuilder b = new StringBuilder("call monitor status:");
        for (String r : copy) {
            b.append("\n  ").append(r);
        }
        FileLogger.info(b.toString());
    }

    /**
     * Stops the sampling thread, waiting at most timeoutMs for it to end.
     */
    public void release(long timeoutMs) {
        final HandlerThread t;
        synchronized (this) {
            started = false;
            t = thread;
            thread = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            handler = null;
        }
        if (t != null) {
            t.quitSafely();
            try {
                t.join(timeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void destroy() {
        records.clear();
        context = null;
    }

    private void sample() {
        final Context c = context;
        if (c == null) {
            return;
        }
        final AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        record("audio mode=" + am.getMode() + " speaker=" + am.isSpeakerphoneOn()
                + " micMute=" + am.isMicrophoneMute() + " sco=" + am.isBluetoothScoOn());
    }

    private synchronized void record(String event) {
        final long at = startTime == 0L ? 0L : SystemClock.elapsedRealtime() - startTime;
        records.add(at + "ms " + event);
        if (records.size() > MAX_RECORDS) {
            records.remove(0);
        }
    }
}
