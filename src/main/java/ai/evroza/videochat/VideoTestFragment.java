/*
 * A debug screen of buttons, each running one self-contained check of the video pipeline: codec
 * and camera capability dumps, FEC round trips with simulated packet loss, H.264 encoding and
 * decoding over files in the app directory, frame-queue receive and NACK handling, and session or
 * call start/stop. onCreateView makes this fragment the listener for every button, and onClick
 * routes each view id to a test method, either on the calling thread or on a ThreadHelper worker
 * or BackgroundTask. The only instance state is the encoder field, which holds the VideoDecoder
 * started by testDecodeNalu and is stopped before it is replaced or when the ee button is pressed.
 * The file and codec tests close their streams and codecs in finally blocks, and results are
 * reported through Logger, snackbars or a dialog.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.video.RaptorQTest;
import com.dalveno.video.codec.OpenH264Codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

@SuppressLint("InflateParams")
public class VideoTestFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * Maps ImageFormat constants to short names for logCameraColorFormats. The map is filled once
     * by the static block and only read afterwards, and any format missing from it is logged by
     * its numeric value instead.
     */
    private static HashMap<Integer, String> colorFormatNames = new HashMap<>();
    static {
        colorFormatNames.put(ImageFormat.NV21, "NV21");
        colorFormatNames.put(ImageFormat.YV12, "YV12");
    }

    /**
     * Inflates the layout with a null root and registers this fragment as the click listener of 27
     * buttons. With a null root the layout's own root LayoutParams are not resolved against
     * container, which is the case the InflateParams suppression on the class covers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fo, null);
        view.findViewById(R.id.fl).setOnClickListener(this);
        view.findViewById(R.id.jy).setOnClickListener(this);
        view.findViewById(R.id.k1).setOnClickListener(this);
        view.findViewById(R.id.hu).setOnClickListener(this);
        view.findViewById(R.id.hl).setOnClickListener(this);
        view.findViewById(R.id.fr).setOnClickListener(this);
        view.findViewById(R.id.gm).setOnClickListener(this);
        view.findViewById(R.id.gl).setOnClickListener(this);
        view.findViewById(R.id.gj).setOnClickListener(this);
        view.findViewById(R.id.gk).setOnClickListener(this);
        view.findViewById(R.id.hv).setOnClickListener(this);
        view.findViewById(R.id.hw).setOnClickListener(this);
        view.findViewById(R.id.ig).setOnClickListener(this);
        view.findViewById(R.id.iw).setOnClickListener(this);
        view.findViewById(R.id.iv).setOnClickListener(this);
        view.findViewById(R.id.iu).setOnClickListener(this);
        view.findViewById(R.id.hy).setOnClickListener(this);
        view.findViewById(R.id.ii).setOnClickListener(this);
        view.findViewById(R.id.ij).setOnClickListener(this);
        view.findViewById(R.id.jz).setOnClickListener(this);
        view.findViewById(R.id.jd).setOnClickListener(this);
        view.findViewById(R.id.j4).setOnClickListener(this);
        view.findViewById(R.id.i1).setOnClickListener(this);
        view.findViewById(R.id.jk).setOnClickListener(this);
        view.findViewById(R.id.jh).setOnClickListener(this);
        view.findViewById(R.id.k0).setOnClickListener(this);
        view.findViewById(R.id.ee).setOnClickListener(this);
        return view;
    }

    /**
     * Dispatches on the clicked view's id. Work that reads files, drives codecs or waits is moved
     * off the click thread here through ThreadHelper.execute or a BackgroundTask, while several
     * helpers called directly, such as logAvcCodecs, testFecCodec and testRaptorQ, schedule their
     * own worker inside.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ee:
                // The stop runs on a ThreadHelper worker, and the null check covers a press before
                // testDecodeNalu has ever created a decoder. Only the stop is scheduled here;
                // control then continues straight into the next case on the click thread.
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (encoder != null) {
                            encoder.stopDecoding();
                        }
                        ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "关闭解码器", -1);
                    }
                });
                // falls through
            case R.id.gm:
                // Reached both from the gm button and, by fall-through, right after the ee button
                // has scheduled its decoder stop.
                logAvcCodecs();
                break;
            case R.id.fl:
                onFlClick();
                break;
            case R.id.fr:
                // testDecodeNalu reads a whole file and feeds every record to a decoder, so it
                // runs on its own BackgroundTask rather than the click thread.
                new BackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        testDecodeNalu();
                    }
                }).start();
                break;
            case R.id.gj:
                logCameraColorFormats();
                break;
            case R.id.gk:
                logCameraFpsRanges();
                break;
            case R.id.gl:
                logFrontCameraPreviewSizes();
                break;
            case R.id.hl:
                testCreateDecoders();
                break;
            case R.id.hu:
                onHuClick();
                break;
            case R.id.hv:
                testFecCodec();
                break;
            case R.id.hw:
                testFec2();
                break;
            case R.id.hy:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        testForceIFrame();
                    }
                });
                break;
            case R.id.i1:
                testFrameQueue();
                break;
            case R.id.ig:
                testEventTracker();
                break;
            case R.id.ii:
                onIiClick();
                break;
            case R.id.ij:
                onIjClick();
                break;
            case R.id.iu:
                showCodecToast();
                break;
            case R.id.iv:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        testDecodeH264File();
                    }
                });
                break;
            case R.id.iw:
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        testEncodeToFile();
                    }
                });
                break;
            case R.id.j4:
                testRaptorQ();
                break;
            case R.id.jd:
                logScreenSize();
                break;
            case R.id.jh:
                testVideoSession();
                break;
            case R.id.jy:
                testFrameQueueSend();
                break;
            case R.id.jz:
                runTestTask();
                break;
            case R.id.k0:
                testWaitTiming();
                break;
            case R.id.k1:
                runEmptyTask();
                break;
            default:
                break;
        }
    }

    @Override
    public String getPageName() {
        return "TestVideo";
    }

    private void onFlClick() {

    }

    private void onHuClick() {
    }

    private void onIjClick() {
    }

    private void onIiClick() {
    }

    /**
     * Measures how Object.wait timeouts behave over 30 seconds on a background thread. Each round
     * waits a random 1 to 30 ms, then waits out the rest of a 50 ms slot measured from the round's
     * start, logging the time it plans to sleep. Example: if the first wait and logging took 18
     * ms, the second wait is max(1, 50 - 18) = 32 ms. The lock is local to this method and nothing
     * notifies it, so every wait ends on its timeout.
     */
    private void testWaitTiming() {
        final Object lock = new Object();
        final long startTime = System.currentTimeMillis();
        final Random random = new Random(System.currentTimeMillis());
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    long now = System.currentTimeMillis();
                    Logger.info("Run at:" + now);
                    // The deadline is checked only at the top of a round, so a round that starts
                    // just under 30 s still runs to completion, up to roughly one 50 ms slot past
                    // the deadline.
                    if (now - startTime > 30000L) {
                        Logger.info("FINISH");
                        return;
                    }
                    synchronized (lock) {
                        try {
                            // wait(0) would block forever, so wait at least 1ms
                            lock.wait(random.nextInt(30) + 1);
                        } catch (InterruptedException e) {
                            // An interrupt is logged and the loop carries on; the exception clears
                            // the thread's interrupt status, so the run still ends only at the 30
                            // s deadline.
                            Logger.infoWithThrowable("InterruptedException", e);
                        }
                    }
                    Logger.info("Need to sleep: " + (50L - (System.currentTimeMillis() - now)));
                    synchronized (lock) {
                        try {
                            // Math.max keeps the timeout at 1 ms or more. If the round has already
                            // used 50 ms or more, 50 - elapsed is zero or negative, and wait(0)
                            // would block until a notify while a negative timeout throws
                            // IllegalArgumentException.
                            lock.wait(Math.max(1L, 50L - (System.currentTimeMillis() - now)));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs a start-then-stop round trip of one VideoSession. The shared controller is enabled with
     * a null target beforehand, the listener stops the session as soon as it is ready or reports
     * an error, and the controller is released once the close callback arrives.
     */
    private void testVideoSession() {
        final VideoSession session = VideoSession.createSession(IdUtils.internationalNumberToHid("+15550000001"), true);
        final VideoController controller = VideoController.getInstance();
        controller.setTarget(null);
        controller.setEnabled(true);
        session.setListener(new VideoSession.SessionListener() {
            @Override
            public void onSessionReady(String hid) {
                Logger.info("session start");
                // Stops as soon as the session starts. Releasing the controller is left to onSessionClosed.
                session.stopSession();
            }

            @Override
            public void onSessionClosed(String hid) {
                Logger.info("session stop");
                controller.release();
            }

            @Override
            public void onSessionError(String hid, int code) {
                Logger.info("session error");
                // Errors also go through stopSession(), so onSessionClosed stays the one place that releases the
                // controller.
                session.stopSession();
            }
        });
        // The listener is installed before startSession, so a ready or error callback that fires
        // during the start call already has a handler.
        session.startSession();
    }

    /**
     * Builds up to five synthetic NalUnits and pushes them through a FrameQueue while a call is
     * running: first testRecvUnits, then testControlMessages with NACK packets. The first unit is
     * type 5 and the others type 1, which in H.264 numbering are an IDR slice and a non-IDR slice.
     * Whether a step fails or all succeed, the call is stopped and every unit is released before
     * the task ends.
     */
    private void testFrameQueue() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                Logger.info("START TEST FRAMEQUEUE.....");
                VideoCallManager manager = VideoCallManager.getInstance();
                String peerHid = IdUtils.internationalNumberToHid("+8613000000001");
                // The call is started before the units and the queue are prepared. It is stopped
                // on every path below.
                manager.startCallAsync();

                // 准备数据
                Random random = new Random();
                final ArrayList<NalUnit> units = new ArrayList<>(5);
                for (int i = 0; i < 5; ++i) {
                    NalUnit unit = NalUnit.obtain();
                    // NalUnit.obtain may return null; that slot is skipped, so units can hold
                    // fewer than five entries and their seq values can have gaps.
                    if (unit != null) {
                        // The first unit packs three blocks, each behind a 4-byte big-endian
                        // length: twenty bytes of 1, ten bytes of 2, then a body of 10000 to 20000
                        // bytes. Its total length is (4 + 20) + (4 + 10) + (4 + body) = 30 + body
                        // + 12, so a 15000-byte body gives 15042.
                        if (i == 0) {
                            unit.offset = 0;
                            ByteBuffer buffer = ByteBuffer.wrap(unit.data);
                            buffer.putInt(20);
                            for (int j = 0; j < 20; ++j) {
                                buffer.put((byte)1);
                            }
                            buffer.putInt(10);
                            for (int j = 0; j < 10; ++j) {
                                buffer.put((byte)2);
                            }
                            // i frame
                            int length = randomInt(10000, 20000);
                            buffer.putInt(length);
                            for (int j = 0; j < length; ++j) {
                                buffer.put((byte)(j % 10));
                            }
                            unit.type = 5;
                            unit.refIdc = 1;
                            unit.offset = 0;
                            unit.length = 30 + length + 12;
                            unit.seq = (short)i;
                            unit.ready = 2;
                            // The I-frame flag is passed true only for the first unit; every later
                            // unit passes false.
                            unit.nalType = Packet.Flags.setIFrame(unit.nalType, true);
                        } else {
                            unit.offset = 0;
                            // Each later unit holds a single block of 5000 to 10000 bytes behind
                            // its 4-byte length, so a 7000-byte body gives unit.length 7004.
                            // Bodies use the repeating pattern j % 10.
                            int length = randomInt(5000, 10000);
                            unit.type = 1;
                            unit.refIdc = 2;
                            unit.length = 4 + length;
                            unit.seq = (short)i;
                            unit.ready = 2;
                            unit.nalType = Packet.Flags.setIFrame(unit.nalType, false);
                            ByteBuffer buffer = ByteBuffer.wrap(unit.data);
                            buffer.putInt(length);
                            for (int j = 0; j < length; ++j) {
                                buffer.put((byte)(j % 10));
                            }
                        }
                        units.add(unit);
                    }
                }

                FrameQueue frameQueue = new FrameQueue(7, 20, peerHid);
                // test recv
                if (!testRecvUnits(frameQueue, units)) {
                    // This early return repeats the full cleanup of the normal path, stopping the
                    // call and releasing every unit, since the task ends here.
                    Logger.error("TEST RECV FAILED. Quit");
                    manager.stopCall();
                    for (NalUnit unit : units) {
                        unit.release();
                    }
                    units.clear();
                    return;
                }
                Logger.info("TEST RECV SUCCESS");

                if (!testControlMessages(frameQueue)) {
                    // Same cleanup as the receive failure above, for the control-message step.
                    Logger.error("TEST RECV NACK FAILED. Quit");
                    manager.stopCall();
                    for (NalUnit unit : units) {
                        unit.release();
                    }
                    units.clear();
                    return;
                }
                Logger.info("TEST RECV SUCCESS");

                // close
                manager.stopCall();

                // Units return to their pool here, or on either failure path above.
                for (NalUnit unit : units) {
                    // Units are released only after both steps have finished, because the frame
                    // callback set in testRecvUnits compares delivered units against these same
                    // objects.
                    unit.release();
                }
                units.clear();
            }
        }).start();
    }

    /**
     * Sends one NackPacket through handleNack three times, changing its fields between calls:
     * first type 1 with only peer and timestamp set, then type 0 with firstSeq 1 and two sequence
     * bytes, then type 2 with received, due and total all 4. The return value is false if the
     * first call fails, otherwise the result of the third call; the result of the second call is
     * not checked. The packet is recycled exactly once on either return path.
     */
    private boolean testControlMessages(FrameQueue frameQueue) {
        NackPacket packet = NackPacket.obtain();
        packet.peer = IdUtils.internationalNumberToHid("+8613000000001");
        packet.type = 1;
        // Casting the millisecond clock to int keeps only its low 32 bits, so the value wraps and
        // can be negative before it is turned into a decimal string.
        packet.timestamp = String.valueOf((int)System.currentTimeMillis());
        boolean ret = frameQueue.handleNack(packet);
        if (!ret) {
            packet.recycle();
            return ret;
        }
        // The same packet object is reused, so the peer and timestamp set for the first call are
        // still present in the second and third calls.
        packet.type = 0;
        packet.firstSeq = 1;
        packet.packetSeqs = new byte[2];
        packet.packetSeqs[0] = 1;
        packet.packetSeqs[1] = 2;
        frameQueue.handleNack(packet);
        packet.type = 2;
        packet.received = 4;
        packet.due = 4;
        packet.total = 4;
        ret = frameQueue.handleNack(packet);
        packet.recycle();
        return ret;
    }

    /**
     * Installs a frame callback that looks up each delivered unit among the prepared units by
     * length and compares their bytes. It then passes every packet of groups 0 through
     * units.size() - 1, taken from the queue's getGroup, to onPacket. It returns true in every
     * case; mismatches and missing units appear only in the log.
     */
    private boolean testRecvUnits(FrameQueue frameQueue, final ArrayList<NalUnit> units) {
        frameQueue.setFrameCallback(new FrameQueue.FrameCallback() {
            @Override
            public void onFrame(int channel, NalUnit unit) {
                Logger.info("recv an unit. length:" + unit.length);
                NalUnit orig = null;
                // The search does not break on a match, so when several prepared units share a
                // length the last one wins. Later unit lengths are random in 5004 to 10004, so two
                // of them can coincide.
                for (NalUnit unit1 : units) {
                    if (unit1.length == unit.length) {
                        orig = unit1;
                    }
                }

                if (orig == null) {
                    Logger.error("Unable to find the same length unit");
                    return;
                }

                // Bytes are compared from index 0 of both data arrays and offsets are not applied;
                // every prepared unit was built with offset 0.
                for (int i = 0; i < orig.length; ++i) {
                    if (orig.data[i] != unit.data[i]) {
                        Logger.error("unit compare bytes error");
                        return;
                    }
                }

                Logger.info("compare nalu success. fsep:" + unit.seq);
            }
        });

        for (int i = 0; i < units.size(); ++i) {
            // The index is cast to short to match the short sequence numbers the units carry.
            FrameBuffer group = frameQueue.getGroup((short) i);
            for (Packet packet : group.packets) {
                frameQueue.onPacket(packet);
            }
        }
        return true;
    }

    /**
     * Runs 50 RaptorQ encode/decode rounds on a background thread. Each round creates 10000 to
     * 50000 bytes with the pattern i % 100, encodes them with a repair rate drawn from 40 to 50,
     * drops packets at random in decodeWithLoss, and counts the round as a success or failure. A
     * failed round is retried once with the same list, which the first attempt has already thinned
     * and sorted, so the retry may drop even more packets; the retry result is logged but not
     * counted.
     */
    private void testFec2() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                Logger.info("Start FEC2 test...");
                Random random = new Random();
                int success = 0, error = 0;
                for (short seq = 0; seq < 50; ++seq) {
                    // randomInt includes both ends, so this yields any value from 40 to 50.
                    int repairRate = randomInt(40, 50);

                    byte[] data = new byte[randomInt(10000, 50000)];
                    for (int i = 0; i < data.length; ++i) {
                        data[i] = (byte) (i % 100);
                    }

                    FecCodec fec = new FecCodec(1316, 2);
                    fec.setRepairRate(repairRate);

                    long timestamp = System.currentTimeMillis();

                    // 编码
                    ArrayList<Packet> allPackets = fec.encodeRaptorQ(data, 0, data.length, seq, (byte) 0, timestamp);
                    // A null encode result stops the whole test at once, so the success and
                    // failure summary at the end is not logged.
                    if (allPackets == null) {
                        Logger.info("FEC2 encode failed");
                        ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "FEC2 TEST FAILED encode return NULL", -1);
                        return;
                    }
                    boolean decoded = decodeWithLoss(seq, allPackets, data, repairRate, fec);
                    if (decoded) {
                        success++;
                    } else {
                        error++;
                    }

                    if (!decoded) {
                        Logger.error("FEC2 ERROR, TRY AGAIN...");
                        boolean result = decodeWithLoss(seq, allPackets, data, repairRate, fec);
                        Logger.error("FEC2 TRY AGIN RESULT:" + result);
                    }
                }

                Logger.info("TEST FEC2 Finish: { SUCCESS: " + success + ", FAILED:" + error + "}");
            }
        }).start();
    }

    /**
     * Drops packets from allPackets in place, each with a chance of repairRate percent, makes a
     * single pass, and stops dropping once the list is no larger than the first packet's psum.
     * Example: with 30 packets, psum 20 and repairRate 45, at most 10 are removed and at least 20
     * remain; if the list starts at psum or fewer, nothing is removed. The survivors are sorted,
     * decoded, and compared against the original bytes.
     */
    private boolean decodeWithLoss(short seq, ArrayList<Packet> allPackets, byte[] data, int repairRate, FecCodec fec) {
        // 丢包
        Random random = new Random();
        // The first packet is captured before any removal, so its psum bounds the loop even after
        // that packet itself has been dropped from the list.
        Packet packet = allPackets.get(0);
        Iterator<Packet> iterator = allPackets.iterator();
        while (iterator.hasNext() && allPackets.size() > packet.psum) {
            iterator.next();
            if (random.nextInt(100) < repairRate) {
                iterator.remove();
            }
        }

        // 验证
        int size = allPackets.size();
        // Sorting by Packet's natural ordering puts the survivors back in order before
        // decodeRaptorQ sees them, since random removal leaves gaps but no reordering.
        Collections.sort(allPackets);
        NalUnit unit = fec.decodeRaptorQ(allPackets);
        if (unit == null) {
            Logger.info("FEC2 decode FAILED!!!");
            return false; // failed
        }
        // The decoded span is copied out of unit.data, starting at unit.offset, because the unit
        // is released on the next line and only the copy is compared.
        byte[] decodeData = new byte[unit.length];
        System.arraycopy(unit.data, unit.offset, decodeData, 0, unit.length);
        unit.release();
        // Arrays.equals also compares lengths, so a decode that returns too few or too many bytes
        // counts as a failure.
        if (!Arrays.equals(data, decodeData)) {
            Logger.info("FEC2 TEST FAILED!!!");
            return false;
        }
        Logger.info("FEC2 TEST SUCCESS");
        return true;
    }

    /**
     * RaptorQTest.runTest runs on a ThreadHelper worker rather than the click thread.
     */
    private void testRaptorQ() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                RaptorQTest test = new RaptorQTest();
                test.runTest();
            }
        });
    }

    private void logScreenSize() {
        Logger.info("SCREEN width:" + DisplayUtils.getScreenWidth() + ", height:" + DisplayUtils.getScreenHeight());
    }

    private void runTestTask() {
        ThreadHelper.execute(new VideoTestTask());
    }

    /**
     * Opens camera index 1, then index 0, on the calling thread and logs each one's supported
     * preview fps ranges, releasing each camera before the loop moves on. Indexes above 1 are
     * visited but never opened. The front and back labels follow the index, and info.facing is
     * fetched but not checked. The Camera API reports these ranges scaled by 1000, so 15 to 30 fps
     * is logged as (15000, 30000).
     */
    private void logCameraFpsRanges() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
            Camera.getCameraInfo(camIdx, info);
            if (camIdx == 1) {
                // Camera.open throws a RuntimeException when the camera is busy or cannot be
                // opened, and no catch here handles it.
                Camera camera = Camera.open(camIdx);
                if (camera != null) {
                    Logger.info("********************************* 打开前置摄像头 *********************************");
                    Camera.Parameters params = camera.getParameters();
                    for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
                        Logger.info("前置摄像头: (" + fpsRange[0] + ", " + fpsRange[1] + ")");
                    }
                    camera.release();
                }
            } else if (camIdx == 0) {
                Camera camera = Camera.open(camIdx);
                if (camera != null) {
                    Logger.info("********************************* 打开后置摄像头 *********************************");
                    Camera.Parameters params = camera.getParameters();
                    for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
                        Logger.info("后置摄像头: (" + fpsRange[0] + ", " + fpsRange[1] + ")");
                    }
                    camera.release();
                }
            }
        }
    }

    /**
     * Encodes a raw 320x192 YUV file one frame at a time with an OpenH264Codec encoder, pausing
     * about 20 ms between frames and logging each frame that yields output. The whole file is
     * loaded into memory first, and a read that returns fewer bytes than the file length ends the
     * test through the IOException path. On success the stream and codec are closed and their
     * references set to null, which tells the finally block not to close them again.
     */
    private void testForceIFrame() {
        File file = new File(StorageDirs.getAppDir(), "CiscoVT2people_320x192_12fps.yuv");
        OpenH264Codec codec = null;
        FileInputStream inputStream = null;
        try {
            codec = new OpenH264Codec(true);
            codec.create();
            CodecConfig config = new CodecConfig();
            config.width = 320;
            config.height = 192;
            config.fps = 12;
            config.bitrate = 500000;
            config.profile = 19;
            config.complexity = 2;

            if (!codec.configure(config)) {
                // The failure snackbar is posted to the main thread because this method runs on a
                // ThreadHelper worker.
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "配置编码器失败", -1);
                    }
                });
                throw new IOException("encoder configure failed");
            }

            inputStream = new FileInputStream(file);
            long fileLength = file.length();
            byte[] data = new byte[(int)fileLength];
            // One read call must return the whole file; any short read is treated as an error here
            // and no second read is attempted.
            if (inputStream.read(data) != fileLength) {
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(),
                                "读取文件长度不一致", -1);
                    }
                });
                throw new IOException("encoder read data error");
            }

            int index = 0;
            int frameIndex = 0;
            int width = 320;
            int height = 192;
            Object lock = new Object();
            // One frame at 12 bits per pixel: 320 * 192 = 61440 pixels, times 1.5 bytes, is 92160
            // bytes.
            byte[] frame = new byte[320 * 192 * 12 / 8];

            // The output buffer is the size of one raw frame, and the encoder writes each frame's
            // result into it.
            byte[] output = new byte[320 * 192 * 12 / 8];
            // lengths and types are filled by the encoder for each frame and cleared before every
            // call, so values left over from the previous frame are never logged as this frame's.
            int[] lengths = new int[10];
            int[] types = new int[16];

            // Runs while at least one whole frame remains past index. For example, a 10-frame file
            // of 921600 bytes encodes frames starting at offsets 0 through 9 * 92160.
            while (index <= fileLength - frame.length) {
                ++frameIndex;
                System.arraycopy(data, index, frame, 0, frame.length);
                Arrays.fill(lengths, 0);
                Arrays.fill(types, 0);

                // frameIndex is 1 for the first frame and rises by one per frame, and it is passed
                // as that frame's sequence argument; only positive results are logged.
                long ret = codec.encode(frame, 0, frame.length,
                        frameIndex, width, height, output, lengths, types);
                if (ret > 0) {
                    Logger.info("output a video frame: " + lengths[0] + " size:" + ret + " at time:" + System.currentTimeMillis());
                }

                index += frame.length;
                try {
                    synchronized (lock) {
                        // Nothing notifies this local lock, so each wait is a plain 20 ms pause,
                        // and any exception during it is ignored.
                        lock.wait(20);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            inputStream.close();
            inputStream = null;
            codec.close();
            codec.release();
            codec = null;

            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "测试完成", -1);
                }
            });
        } catch (Exception e) {
            Logger.errorWithThrowable("FORCE I FRAME ERROR", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (codec != null) {
                    codec.close();
                    codec.release();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("FORCE I FRAME ERROR", e);
            }
        }
    }

    /**
     * Configures an encoder for 320x192 at 12 fps, opens the raw input and the .264 output file in
     * the app directory, and reads the input one 92160-byte frame at a time, logging as it goes. A
     * configure failure or any exception shows a failure snackbar, and the finally block closes
     * the codec and both streams independently, so one failing close does not skip the other.
     */
    private void testEncodeToFile() {
        File inputFile = new File(StorageDirs.getAppDir(), "CiscoVT2people_320x192_12fps.yuv");
        File outputFile = new File(StorageDirs.getAppDir(), "test_320x192_12fps.264");
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        OpenH264Codec codec = null;
        try {
            codec = new OpenH264Codec(true);
            codec.create();
            CodecConfig config = new CodecConfig();
            config.width = 320;
            config.height = 192;
            config.fps = 12;
            config.bitrate = 500000;
            config.profile = 19;
            config.complexity = 12;

            if (!codec.configure(config)) {
                ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "configure encoder failed", -1);
                throw new IOException("configure encoder failed");
            }

            inputStream = new FileInputStream(inputFile);
            outputStream = new FileOutputStream(outputFile);

            byte[] input = new byte[320 * 192 * 12 / 8];
            byte[] encode = new byte[input.length];

            int frameSeq = 0;

            // The loop ends at end of stream, where read returns -1, or at any read shorter than a
            // full frame, so a trailing partial frame is never processed.
            while (inputStream.read(input) == input.length) {
                Logger.info("encode frame seq:" + frameSeq);
                EncodedFrame frame = new EncodedFrame();
            }

            codec.close();
            codec.release();
            codec = null;
            ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "测试成功", -1);
        } catch (Exception e) {
            Logger.errorWithThrowable("encoder catch error", e);
            ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "测试失败", -1);
        } finally {
            if (codec != null) {
                try {
                    codec.close();
                    codec.release();
                } catch (Exception e) {
                    Logger.errorWithThrowable("close codec error", e);
                }
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.errorWithThrowable("close file error", e);
            }
        }
    }

    /**
     * Reads a record file whole, replaces the encoder field with a freshly started VideoDecoder,
     * and replays the file into it as NalUnits. Each record starts with a marker byte: 1
     * introduces three length-prefixed blocks packed into one unit with refIdc 1, and any other
     * value introduces a single length-prefixed block with refIdc 2. Units take consecutive seq
     * values from 0, and packets the decoder hands to onPacket are logged and released there.
     */
    private void testDecodeNalu() {
        File naluFile = new File(StorageDirs.getAppDir(), "my.nalu");
        FileInputStream input = null;
        byte[] naluData = null;
        try {
            long length = naluFile.length();
            naluData = new byte[(int) length];
            input = new FileInputStream(naluFile);
            int read = input.read(naluData);
            // On a short read the method returns before touching the decoder, so a decoder from an
            // earlier run keeps running.
            if (read != length) {
                Logger.error("read bytes from:" + naluFile.getName() + " is not equals to test data: read:" + read
                + ", test:" + length);
                return;
            }
        } catch (IOException e) {
            Logger.errorWithThrowable("read nalu file error", e);
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The earlier decoder is stopped before the field is overwritten, so only one decoder
        // created by this method runs at a time.
        if (encoder != null) {
            encoder.stopDecoding();
        }
        encoder = new VideoDecoder("+8613000000001", 20);
        encoder.setListener(new ChannelCallback() {
            @Override
            public void onPacket(RtpPacket packet) {
                Logger.info("Decode frame:" + packet);
                packet.release();
            }

            @Override
            public void onUnit(NalUnit unit, int channel) {

            }

            @Override
            public void onReport(String peer, boolean screencast) {

            }

            @Override
            public void onReportCoded(String peer, boolean screencast, int size) {

            }

            @Override
            public void onError(String hid, boolean screencast) {

            }
        });
        encoder.startDecoding();

        ByteBuffer buffer = ByteBuffer.wrap(naluData, 0, naluData.length);
        // The scratch buffer is as large as the whole file, so any block length that fits in the
        // file also fits here.
        byte[] test = new byte[(int)naluFile.length()];
        int seqIndex = 0;
        boolean isUnit = false;
        while (buffer.hasRemaining()) {
            // The marker byte is consumed here; the value 1 selects the three-block record form,
            // and every other value selects the single-block form.
            isUnit = buffer.get() == 1 ? true : false;
            if (isUnit) {
                NalUnit unit = NalUnit.obtain();
                ByteBuffer buffer1 = ByteBuffer.wrap(unit.data);
                unit.seq = (short)seqIndex;
                unit.refIdc = 1;
                seqIndex++;
                // The three blocks are copied into the unit with the same 4-byte length prefixes,
                // so unit.length is the total written; blocks of 20, 10 and 5000 bytes give 12 +
                // 5030 = 5042.
                for (int i = 0; i < 3; ++i) {
                    // ByteBuffer reads the length big-endian; a length larger than the bytes
                    // remaining makes get throw BufferUnderflowException, which nothing here
                    // catches.
                    int len = buffer.getInt();
                    buffer.get(test, 0, len);
                    buffer1.putInt(len);
                    buffer1.put(test, 0, len);
                }
                unit.offset = 0;
                unit.length = buffer1.position();
                // The unit is handed to the decoder and is not released by this method.
                encoder.feedNalu(unit);
            } else {
                NalUnit unit = NalUnit.obtain();
                ByteBuffer buffer1 = ByteBuffer.wrap(unit.data);
                unit.seq = (short)seqIndex++;
                unit.refIdc = 2;
                int len = buffer.getInt();
                buffer.get(test, 0, len);
                buffer1.putInt(len);
                buffer1.put(test, 0, len);
                unit.offset = 0;
                unit.length = buffer1.position();
                encoder.feedNalu(unit);
            }
        }

        ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "Success", -1);
    }

    /**
     * Returns the index of the first 00 00 01 or 00 00 00 01 start code at or after begin, or -1
     * if none is found. For the four-byte form the index points at its first zero, so 00 00 00 01
     * 65 at index 0 returns 0. The scan stops before end - 4 and data.length - 4, so in a 10-byte
     * array only indexes 0 to 5 are tried and a start code beginning in the last four bytes is not
     * found.
     */
    int findStartCode(byte[] data, int begin, int end) {
        int index = begin;
        while (index < end - 4 && index < data.length - 4) {
            if (data[index] == 0 && data[index + 1] == 0
                    && (data[index + 2] == 1 || (data[index + 2] == 0 && data[index + 3] == 1))) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Splits an Annex B H.264 file at its start codes and decodes each piece, from one start code
     * up to the next and including the code bytes, with an OpenH264Codec decoder. Whatever the
     * decoder outputs for each piece is appended to a .yuv file next to the input. Read or
     * configure errors are logged, and the codec and both streams are closed in finally.
     */
    private void testDecodeH264File() {
        File file = new File(StorageDirs.getAppDir(), "test.264");
        // The output path is the input's absolute path plus .yuv, for example test.264.yuv.
        File yuv = new File(file.getAbsoluteFile() + ".yuv");

        FileInputStream input = null;
        FileOutputStream output = null;
        OpenH264Codec codec = null;
        try {
            byte[] x264Data = null;
            // decode writes each result into this fixed 102400-byte buffer and returns the byte
            // count that is then written to the output file.
            byte[] yuvData = new byte[102400];
            int[] lengths = new int[3];

            long length = file.length();
            x264Data = new byte[(int) length];
            input = new FileInputStream(file);
            output = new FileOutputStream(yuv);
            if (input.read(x264Data) != length) {
                Logger.error("read bytes from:" + file.getName() + " is not equals to test data");
                return;
            }

            codec = new OpenH264Codec(false);
            codec.create();
            CodecConfig config = new CodecConfig();
            config.profile = 19;
            if (!codec.configure(config)) {
                Logger.error("configure error");
                throw new IOException("configure error");
            }
            int index = 0;
            long seqIndex = 0;
            while (true) {
                if (index >= length) {
                    Logger.info("no data any more to decode");
                    break;
                }
                int start = findStartCode(x264Data, index, x264Data.length);
                if (start >= 0) {
                    // 找下一个start
                    int nextStart = findStartCode(x264Data, start + 3, x264Data.length);
                    if (nextStart < 0) {
                        // With no later start code found, the piece runs to the end of the file.
                        nextStart = (int) length;
                    }
                    int frameLength = nextStart - start;
                    // A piece can be as short as 3 bytes, for example 00 00 01 directly followed
                    // by another start code; such a piece holds no payload and is skipped without
                    // decoding.
                    if (frameLength < 4) {
                        index += frameLength;
                        continue;
                    }

                    byte[] frameData = new byte[frameLength];
                    System.arraycopy(x264Data, start, frameData, 0, frameData.length);

                    int decodeFrameLength = frameData.length;
                    // seqIndex is 1 for the first decoded piece and rises by one per piece.
                    ++seqIndex;
                    int size = codec.decode(frameData, 0, decodeFrameLength, seqIndex, yuvData, lengths);
                    output.write(yuvData, 0, size);
                    output.flush();
                    // index advances by the piece length; when the file begins with a start code,
                    // as Annex B streams do, this lands exactly on nextStart.
                    index += frameLength;
                } else {
                    Logger.info("No NALU anymore, break");
                    break;
                }
            }

            ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "测试成功", -1);
        } catch (IOException e) {
            Logger.errorWithThrowable("test exception error", e);
        } finally {
            if (codec != null) {
                try {
                    codec.close();
                    codec.release();
                } catch (Exception e) {
                    Logger.errorWithThrowable("close codec error", e);
                }
            }
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Logger.errorWithThrowable("close file error", e);
            }
        }
    }

    /**
     * The VideoDecoder started by testDecodeNalu, kept so that the next run or the ee button can
     * stop it; it is null until the first run.
     */
    private VideoDecoder encoder;

    private void showCodecToast() {
        ToastUtil.showSnackbar(getActivity().getWindow().getDecorView(), "testOpenH264Codec", -1);
    }

    private void logCameraColorFormats() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                for (int format : CameraParamUtils.getCommonPreviewFormats()) {
                    String formatName = colorFormatNames.get(format);
                    // Formats missing from colorFormatNames are logged by their numeric value
                    // through string concatenation.
                    Logger.info("Camera Color Formats:" + (formatName != null ? formatName : format));
                }
            }
        });
    }

    private void runEmptyTask() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * Creates two sessions, passing true for the first and false for the second, then starts a
     * call asynchronously and stops it right away on the same background thread.
     */
    private void testFrameQueueSend() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                VideoCallManager manager = VideoCallManager.getInstance();
                manager.createSession(IdUtils.internationalNumberToHid("+8613000000001"), true);
                manager.createSession(IdUtils.internationalNumberToHid("+8613000000002"), false);
                manager.startCallAsync();
                manager.stopCall();
            }
        }).start();
    }

    private void testEventTracker() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // reset runs first, so the events tracked next start from a cleared state rather
                // than adding to those of an earlier press.
                EventTracker.reset();
                EventTracker.track(1000, 3, "testTimeout");
                EventTracker.trackAll(0, new int[]{1, 2, 3}, "");
            }
        });
    }

    /**
     * Round-trips 50 KiB through FecCodec.encode with one packet lost in transit. Each packet is
     * serialized into a DataPacket, one packet chosen at random is removed, the rest are parsed
     * back and decoded, and a dialog posted to the main thread shows whether the decoded bytes
     * equal the input.
     */
    private void testFecCodec() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // 造测试数据
                byte[] data = new byte[50 * 1024];
                // Bytes follow (byte) i, which wraps every 256 values, so index 200 holds -56 and
                // index 256 holds 0 again.
                for (int i = 0; i < data.length; ++i) {
                    data[i] = (byte)i;
                }

                // test buffer
                byte[] testBuffer = new byte[1024];
                for (int i = 0; i < testBuffer.length; ++i) {
                    testBuffer[i] = (byte)i;
                }

                final int count = 1;
                FecCodec codec = new FecCodec(1316, count);
                ArrayList<Packet> packets = codec.encode(data, 0, data.length, (short)1, (byte)0, 0L);

                // 模拟传输
                ArrayList<DataPacket> dataList = new ArrayList<>();
                {
                    // 序列化
                    for (Packet packet : packets) {
                        byte[] packetData = packet.toBytes();
                        dataList.add(DataPacket.obtainBytes(0L, 0L, 1, 20, packetData, 0, packet.dataLength + 11));
                    }

                    // 丢掉一个包
                    dataList.remove(randomInt(0, dataList.size() - 1));

                    // 反序列化
                    ArrayList<Packet> packets1 = new ArrayList<>();
                    for (DataPacket dataPacket : dataList) {
                        // Each packet is parsed only from the payload length that was stored,
                        // starting at offset 0 of its buffer.
                        packets1.add(Packet.parse(dataPacket.payload.data, 0, dataPacket.payload.length));
                    }

                    // 解码
                    NalUnit unit = codec.decode(packets1);
                    byte[] decodeData = new byte[unit.length];
                    System.arraycopy(unit.data, unit.offset, decodeData, 0, decodeData.length);

                    // Arrays.equals also checks lengths, so a decode of the wrong size shows
                    // false.
                    final boolean isSame = Arrays.equals(decodeData, data);

                    // The dialog is created and shown on the main thread, since this code runs on
                    // a ThreadHelper worker.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            AppDialog dialog = new AppDialog(getActivity());
                            dialog.setTitle(R.string.b21);
                            dialog.setMessage("Test Result:" + isSame);
                            dialog.setPositiveButton(R.string.kt, null);
                            dialog.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns a uniform integer in [begin, end], both ends included. Math.random() is in [0, 1),
     * so scaling by end - begin + 1 and truncating gives 0 to end - begin; randomInt(40, 50)
     * scales by 11 and yields 40 to 50, and randomInt(5, 5) always returns 5.
     */
    private int randomInt(int begin, int end) {
        double dx = Math.random() * (end - begin + 1);
        return (int) dx + begin;
    }

    /**
     * Opens the first camera whose info reports front facing, logs each of its supported preview
     * sizes, and releases it. With no front camera it logs NO CAMERA and returns without opening
     * any camera.
     */
    private void logFrontCameraPreviewSizes() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        Camera camera = null;
        for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
            Camera.getCameraInfo(camIdx, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(camIdx);
                break;
            }
        }

        if (camera == null) {
            Logger.info("NO CAMERA");
            return;
        }

        // 测试支持的preview size
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            Logger.info("Camera supported preview size: " + size.width + "x" + size.height);
        }
        camera.release();
    }

    /**
     * Starts a VideoCallTester, then creates and starts 100 VideoDecoders about 50 ms apart,
     * roughly five seconds in all, on a background thread. The decoders are not stored anywhere,
     * so the ee button does not stop them.
     */
    private void testCreateDecoders() {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Object lock = new Object();
                    VideoCallTester tester = new VideoCallTester("+8613000000001", 20);
                    tester.start();

                    for (int i = 0; i < 100; ++i) {
                        new VideoDecoder("+8613000000001", 20).startDecoding();
                        synchronized (lock) {
                            try {
                                lock.wait(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("TEST CREATE ENCODER error");
                }
            }
        }).start();
    }

    /**
     * Walks MediaCodecList on a worker thread and logs each codec that lists video/avc among its
     * types: whether it encodes or decodes, its name, its color format constants and its (profile,
     * level) pairs. MediaCodecList appeared in API 16, which is why older devices return before
     * the loop.
     */
    private void logAvcCodecs() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    return;
                }
                int codecCount = MediaCodecList.getCodecCount();
                for (int i = 0; i < codecCount; ++i) {
                    MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                    String[] types = mediaCodecInfo.getSupportedTypes();
                    boolean supportAvc = false;
                    for (int j = 0; j < types.length; ++j) {
                        // MIME types are case-insensitive, so the comparison ignores case; the
                        // inner loop stops at the first match.
                        if (types[j].equalsIgnoreCase("video/avc")) {
                            supportAvc = true;
                            break;
                        }
                    }

                    if (supportAvc) {
                        int[] colorFormats = null;
                        MediaCodecInfo.CodecProfileLevel[] codecProfileLevels = null;
                        boolean isEncoder = mediaCodecInfo.isEncoder();
                        String codecName = mediaCodecInfo.getName();

                        // Capabilities are requested for the same video/avc type that was matched
                        // above, so only that type's formats and profile levels are logged.
                        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType("video/avc");
                        if (capabilities != null) {
                            colorFormats = capabilities.colorFormats;
                            codecProfileLevels = capabilities.profileLevels;
                        }
                        StringBuilder profileLevelStrings = new StringBuilder();
                        for (int k = 0; k < codecProfileLevels.length; ++k) {
                            // Each pair is appended with a trailing comma and space, so a
                            // non-empty list ends with ", ".
                            profileLevelStrings.append("(" + codecProfileLevels[k].profile + "," + codecProfileLevels[k].level + "), ");
                        }

                        Logger.info("Codec:{" + (isEncoder ? "Encoder" : "Decoder") +
                                ", name:" + codecName + ", colorFormats:" + Arrays.toString(colorFormats) +
                                ", profiles:" + profileLevelStrings.toString());
                    }
                }
            }
        });
    }
}
