// Stand-in for the zxing Android sample's CaptureActivityHandler: decodes preview frames with the served zxing core on a worker thread and reports to the capture activity.
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evbenex.zxing.decode.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import ai.evroza.videochat.R;

public final class CaptureActivityHandler extends Handler {

    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_FAILED = 2;
    private static final String BARCODE_BITMAP = "barcode_bitmap";
    private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureActivity mActivity;
    private final CameraManager mCameraManager;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final HandlerThread mDecodeThread;
    private final Handler mDecodeHandler;
    private State mState;

    public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
               Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        mActivity = activity;
        mCameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128,
                    BarcodeFormat.CODE_39);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mReader.setHints(hints);
        mDecodeThread = new HandlerThread("zxing-decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        mState = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (msg.what == R.id.decode_succeeded) {
            mState = State.SUCCESS;
            Bitmap barcode = null;
            float scale = 1f;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                byte[] compressed = bundle.getByteArray(BARCODE_BITMAP);
                if (compressed != null) {
                    Bitmap decoded = BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
                    barcode = decoded == null ? null : decoded.copy(Bitmap.Config.ARGB_8888, true);
                }
                scale = bundle.getFloat(BARCODE_SCALED_FACTOR, 1f);
            }
            mActivity.handleDecode((Result) msg.obj, barcode, scale);
        } else if (msg.what == MSG_DECODE_FAILED) {
            mState = State.PREVIEW;
            mCameraManager.requestPreviewFrame(mDecodeHandler, MSG_DECODE);
        } else if (msg.what == R.id.low_light) {
            mActivity.setFlashVisible(Boolean.TRUE.equals(msg.obj));
        }
    }

    /** Stops the preview and the decode thread. */
    public void quitSynchronously() {
        mState = State.DONE;
        mCameraManager.stopPreview();
        mDecodeThread.quit();
        try {
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(MSG_DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            mCameraManager.requestPreviewFrame(mDecodeHandler, MSG_DECODE);
            mActivity.resetViewfinder();
        }
    }

    // Runs on the decode thread.
    private void decode(byte[] data, int width, int height) {
        if (data == null) {
            obtainMessage(MSG_DECODE_FAILED).sendToTarget();
            return;
        }
        if (mCameraManager.isPortrait()) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int tmp = width;
            width = height;
            height = tmp;
        }
        Result result = null;
        PlanarYUVLuminanceSource source = mCameraManager.buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no barcode in this frame
            } finally {
                mReader.reset();
            }
        }
        if (result == null) {
            obtainMessage(MSG_DECODE_FAILED).sendToTarget();
            return;
        }
        Message message = Message.obtain(this, R.id.decode_succeeded, result);
        Bundle bundle = new Bundle();
        int[] pixels = source.renderThumbnail();
        int tw = source.getThumbnailWidth();
        int th = source.getThumbnailHeight();
        Bitmap thumbnail = Bitmap.createBitmap(pixels, 0, tw, tw, th, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, out);
        bundle.putByteArray(BARCODE_BITMAP, out.toByteArray());
        bundle.putFloat(BARCODE_SCALED_FACTOR, (float) tw / source.getWidth());
        message.setData(bundle);
        message.sendToTarget();
    }
}
