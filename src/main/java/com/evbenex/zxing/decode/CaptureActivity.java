/*
 * Runs a full-screen barcode scan and returns the decoded text to the caller. onCreate reads the
 * title and overlay texts from the launching intent, locks the current orientation and looks up
 * the light sensor. onResume builds a fresh CameraManager, points the ViewfinderView at it, and
 * either opens the camera at once or waits for surfaceCreated; onPause tears the handler, sensor
 * listener, timer and driver down again in that order. Decoded results come back through
 * handleDecode, which puts the text under the key "result" and finishes. Light readings and the
 * viewfinder's flash toggle both feed updateLowLightPrompt, which posts delayed low_light messages
 * to the CaptureActivityHandler.
 */
package com.evbenex.zxing.decode;

import ai.evroza.videochat.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.IntentSource;
import com.google.zxing.client.android.camera.CameraManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbenex.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * This activity opens the camera and scans for barcodes. It draws a viewfinder
 * over the preview and returns the decoded text as the activity result.
 *
 */
public final class CaptureActivity extends Activity implements SensorEventListener, SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();
	
	private CameraManager cameraManager;
	/**
	 * Created in initCamera2 once the driver opens and set to null in onPause and onResume; every
	 * method here that posts to it checks for null first.
	 */
	private CaptureActivityHandler captureHandler;
	/**
	 * onKeyDown checks this so that Back restarts the preview instead of using the default
	 * handling.
	 */
	private Result lastDecodedResult;
	/**
	 * Holds a result that sendDecodeResult got while captureHandler was null, so it can be sent
	 * once a handler exists; initCamera2 calls sendDecodeResult(null, null) for this.
	 */
	private Result pendingResult;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private TextView titleView;
	private ImageView backButton;
	
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera directly and registering as SurfaceHolder callback, and onPause removes that
	 * callback only while it is false.
	 */
	private boolean surfaceReady;
	/**
	 * These three are passed unchanged to the CaptureActivityHandler constructor in initCamera2.
	 */
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	
	private CharSequence bottomText;
	private CharSequence qrCodeText;
	private boolean hasQrCodeText = false;
	private SensorManager sensorManager;
	private Sensor lightSensor;
	/**
	 * Last low-light state sent to the handler; updateLowLightPrompt posts only when the newly
	 * computed state differs from it.
	 */
	private boolean lowLightShown = false;
	/**
	 * Read once in onCreate; without a flash, darkness alone never turns the prompt on.
	 */
	private boolean hasFlash = false;
	/**
	 * Set from the viewfinder's flash toggle; while true the prompt stays on whatever the light
	 * level.
	 */
	private boolean manualFlashOn = false;
	/**
	 * True while the last light reading was below 5.
	 */
	private boolean ambientDark = false;
	
	
	/**
	 * Compared in onKeyDown to pick how Back behaves.
	 */
	private IntentSource decodeMode;
	
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle icicle) {
        // The version guard is needed because FLAG_TRANSLUCENT_STATUS exists only from API 19
        // (KITKAT).
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
		super.onCreate(icicle);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.capture);
		
		titleView = (TextView) findViewById(R.id.tv_title);
		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // The title extra is optional; a missing or empty value keeps the layout's own text.
        String title = getIntent().getStringExtra("capture.activity.extra.title");
		if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

		// Both texts are kept in fields because onResume hands them to the viewfinder each time it
		// runs.
		bottomText = getIntent().getStringExtra("capture.activity.extra.rect.bottom.text");
        qrCodeText = getIntent().getStringExtra("capture.activity.extra.rect.qrcode.text");
        hasQrCodeText = !TextUtils.isEmpty(qrCodeText);	 //decide whether to show qrCodeLabel in onResume
		
		hasFlash = CameraManager.hasFlash(CaptureActivity.this.getPackageManager()); 
		
		// onResume relies on this flag to know whether a surface already exists.
		surfaceReady = false;
		beepManager = new BeepManager(this);
		inactivityTimer = new InactivityTimer(this);
		
		//Lock the orientation the activity started in
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Only the lookup happens here; listening starts in onResume and stops in onPause.
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	}

	@Override
	protected void onResume() {
		super.onResume();

        sensorManager.registerListener(CaptureActivity.this,lightSensor,SensorManager.SENSOR_DELAY_NORMAL );
		// A new camera manager is created on every resume.
		cameraManager = new CameraManager(getApplication());

		// Because the CameraManager is new on each resume, the viewfinder is re-pointed at it and
		// given its texts and scanCallback again.
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);
        viewfinderView.setRectBottomText(bottomText);
        viewfinderView.setClickCallback(scanCallback);
        if(hasQrCodeText) {
            viewfinderView.setQrCodeText(qrCodeText);
        }

		// Cleared so that initCamera2, which only creates a handler when none exists, builds one
		// bound to the new CameraManager.
		captureHandler = null;
		lastDecodedResult = null;
		
		showViewfinder();
		
		inactivityTimer.onResume();
		beepManager.updatePrefs();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (surfaceReady) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera2(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(CaptureActivity.this);
		}
	}
	
	@Override
	protected void onPause() {
		// The handler is shut down before closeDriver and set to null, so updateLowLightPrompt and
		// restartPreviewAfter stop posting and the next initCamera2 builds a fresh one.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}

        sensorManager.unregisterListener(CaptureActivity.this);

		beepManager.onPause();
		
		inactivityTimer.close();

		cameraManager.closeDriver();
		// If the surface never appeared, the callback added in onResume is still registered, so it
		// is removed to keep surfaceCreated from opening the camera while paused.
		if (!surfaceReady) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(CaptureActivity.this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		beepManager.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_CANCELED for NATIVE_APP_INTENT, restarts the preview at once
		// for NONE or ZXING_LINK when a result is held, and otherwise falls to the default
		// handling; volume down turns the torch off and volume up turns it on.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (decodeMode == IntentSource.NATIVE_APP_INTENT) {
				setResult(RESULT_CANCELED);
				finish();
                return true;
			} else if ((decodeMode == IntentSource.NONE || decodeMode == IntentSource.ZXING_LINK) 
					&& lastDecodedResult != null) {
				restartPreviewAfter(0L);
                return true;
			}
			break;
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
			// Handle these events so they don't launch the Camera app
            return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			cameraManager.setTorch(false);
            return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			cameraManager.setTorch(true);
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged here; if the surface was not yet marked ready, initCamera2
		// then throws IllegalStateException for it.
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		if (!surfaceReady) {
			surfaceReady = true;
			initCamera2(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for a new surfaceCreated instead of opening the
		// camera on a destroyed surface.
		surfaceReady = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// For a light sensor, values[0] is ambient light in lux; 3.2 sets ambientDark and 12
		// clears it, and the prompt is re-evaluated on every reading.
		float light = event.values[0];
		if(light < 5){
            ambientDark = true;
		}else {
            ambientDark = false;
		}
		updateLowLightPrompt();
	}
	
	
	/**
	 * With no handler, pendingResult is set to rawResult (null included) and nothing is sent. With
	 * a handler, a non-null rawResult replaces the held one, whichever remains is posted as
	 * decode_succeeded, and pendingResult is then cleared, so a call with two nulls and nothing
	 * held posts nothing.
	 */
	private void sendDecodeResult(Bitmap barcode, Result rawResult) {
		if(captureHandler == null) {
			pendingResult = rawResult;
			return;
		}
		if(rawResult != null)
			pendingResult = rawResult;
		if (pendingResult != null) {
			Message message = Message.obtain(captureHandler, R.id.decode_succeeded, pendingResult);
			captureHandler.sendMessage(message);
		}
		pendingResult = null;
	}

	/**
	 * A barcode has been decoded: draws its points, returns the text as the
	 * activity result and finishes.
	 *
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode,
                             float scaleFactor) {
		// A null barcode counts as a failed scan: only a toast is shown, and the activity finishes
		// without setting a result here. On success the result points are drawn into the bitmap,
		// the inactivity timer is told of activity, and the text goes back under the extra key
		// "result".
		beepManager.playBeepSoundAndVibrate();

		boolean fromLiveScan = barcode != null;
		if (fromLiveScan) {
			String resultString = rawResult.getText();

			drawResultPoints(barcode, scaleFactor, rawResult);
            inactivityTimer.onActivity();

            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putString("result", resultString);

            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
		} else {
			Toast.makeText(CaptureActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
		}
		finish();

	}

	/**
	 * Superimpose a line for 1D or dots for 2D to highlight the key features of
	 * the barcode.
	 *
	 * @param barcode
	 *            A bitmap of the captured image.
	 * @param scaleFactor
	 *            amount by which thumbnail was scaled
	 * @param rawResult
	 *            The decoded results which contains the points to draw.
	 */
	private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
		// Two points give one 4 px line, four points from UPC_A or EAN_13 give two lines drawn
		// with the paint's default stroke, and any other count gives 10 px dots. Coordinates are
		// multiplied by scaleFactor, so a point at (50, 20) with factor 2 is drawn at (100, 40).
		ResultPoint[] points = rawResult.getResultPoints();
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.result_points));
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
			} else if (points.length == 4 && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
				// Special case -- draw two lines
				drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
				drawResultLine(canvas, paint, points[2], points[3], scaleFactor);
			} else {
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					if (point != null) {
						canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
					}
				}
			}
		}
	}

	/**
	 * Draws nothing if either end is null.
	 */
	private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
		if (a != null && b != null) {
			canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
		}
	}

	private void initCamera2(SurfaceHolder surfaceHolder) {
		// A missing holder throws, while camera failures below are only logged and shown as a
		// toast.
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// When cameraManager.isOpen() returns true, init is skipped and only a warning is logged.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// An existing handler is kept; onResume clears it first so each resume gets one for
			// the new CameraManager.
			if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
			}
			
			// Sends any result held by sendDecodeResult while no handler existed.
			sendDecodeResult(null, null);
			
		} catch (IOException ioe) {
			// If openDriver fails, no handler is created, so later posts are skipped and the user
			// sees only the toast.
			Log.w(TAG, ioe);
			Toast.makeText(CaptureActivity.this, "Camera could not be opened!", Toast.LENGTH_LONG).show();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			Toast.makeText(CaptureActivity.this, "Camera could not be opened!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posts restart_preview after delayMS when a handler exists and shows the viewfinder right
	 * away either way; onKeyDown passes 0.
	 */
	public void restartPreviewAfter(long delayMS) {
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
		showViewfinder();
	}

	/**
	 * Also drops the held result, so the next Back goes to the default handling.
	 */
	private void showViewfinder() {
		viewfinderView.setVisibility(View.VISIBLE);
		lastDecodedResult = null;
	}

	public void resetViewfinder() {
		viewfinderView.clearResultBitmap();
	}

	/**
	 * handleDecode, the back button, scanCallback and default Back handling all pass through here,
	 * so the slide transition follows every super.finish.
	 */
	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.dalveno_page_left_enter, R.anim.dalveno_page_right_leave);
	}

	public void setFlashVisible(boolean visible) {
		viewfinderView.setFlashVisible(visible);
	}

	public void updateLowLightPrompt(){
		boolean show;
		// The prompt should be on when it is dark and a flash exists, or when the user has turned
		// the flash on.
		if((ambientDark && hasFlash) || manualFlashOn){
			show = true;
		}else {
			show = false;
		}

		// Only a change is posted. The message carries the new state (the flip of lowLightShown),
		// any queued low_light message is removed so only the latest survives, and it arrives
		// after 1500 ms. The state is flipped even with no handler, so that change is not sent
		// later.
		if(lowLightShown != show) {
            Message ambientMsg = Message.obtain();
            ambientMsg.what = R.id.low_light;
            ambientMsg.obj = !lowLightShown;
            if(captureHandler != null) {
                captureHandler.removeMessages(R.id.low_light);//Avoid too many messages in queue
                captureHandler.sendMessageDelayed(ambientMsg,1500);
            }
            lowLightShown = !lowLightShown;
        }
	}

	/**
	 * Handed to the viewfinder in onResume. A back click returns RESULT_OK with the boolean extra
	 * rect.qrcode.back instead of a scan result, and a flash toggle records the new state and
	 * re-evaluates the prompt.
	 */
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onBackClicked() {
            Intent intent = new Intent();
            intent.putExtra("capture.activity.extra.rect.qrcode.back", true);
		    setResult(RESULT_OK,intent);
		    finish(); 
		}
		@Override
		public void onFlashToggled(boolean flashOn) {
            manualFlashOn = flashOn;
            updateLowLightPrompt();
		}
	};
	
	/**
	 * Called from ViewfinderView.onTouch when a tap ends on the qrcode text or on the visible
	 * flash icon.
	 */
	public interface ScanCallback {
		public void onBackClicked();
		public void onFlashToggled(boolean flashOn);
	}
}
