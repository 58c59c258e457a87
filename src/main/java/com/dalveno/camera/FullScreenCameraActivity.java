/*
 * Full-screen camera screen built on BaseCameraActivity, whose cameraControl, loadingDialog and
 * icon fields it wires to this layout. A touch on the preview asks cameraControl to focus at that
 * point and shows FocusRectView's marker for 1300 ms. The buttons close the screen, cycle the
 * flash, release the camera behind a loading dialog, or switch cameras. Lifecycle callbacks report
 * the page to SessionTracker in start, resume, pause and stop order.
 */
package com.dalveno.camera;

import ai.evroza.videochat.BaseCameraActivity;
import ai.evroza.videochat.CameraView;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.R;
import ai.evroza.videochat.SessionTracker;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FullScreenCameraActivity extends BaseCameraActivity implements View.OnClickListener {
    private FocusRectView focusRectView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Ice Cream Sandwich and newer use layout s2, older releases s1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setContentView(R.layout.s2);
        }
        else {
            setContentView(R.layout.s1);
        }

        final CameraView cameraView = (CameraView)findViewById(R.id.nf);
        if (!cameraControl.open(this, cameraView)) {
			finish();
		}
        focusRectView = (FocusRectView) findViewById(R.id.yx);
        cameraView.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                cameraControl.autoFocus(null, (int) event.getX(), (int) event.getY());
                // A 200 by 200 box centred on the touch: a touch at (300, 500) gives (200, 400,
                // 400, 600), and FocusRectView draws its bitmap from (200, 400).
                Rect focusViewRect =
                        new Rect((int) (event.getX() - 100),
                                (int) (event.getY() - 100),
                                (int) (event.getX() + 100),
                                (int) (event.getY() + 100));
                focusRectView.setFocus(true, focusViewRect);
                focusRectView.invalidate();
                // Hides the marker 1300 ms after the touch by clearing the flag and redrawing.
                focusRectView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusRectView.setFocus(false,new Rect(0,0,0,0));
                        focusRectView.invalidate();
                    }
                }, 1300);
                // Returns false so the touch is not consumed here.
                return false;
            }
        });
        flashButton = (ImageView)findViewById(R.id.kn);
        flashButton.setOnClickListener(this);
        previewIcon = (ImageView)findViewById(R.id.kp);
        previewIcon.setOnClickListener(this);
        switchIcon = (ImageView)findViewById(R.id.kq);
        switchIcon.setOnClickListener(this);
        flashContainer = (ImageView) findViewById(R.id.km);
        flashContainer.setOnClickListener(this);

	}

    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.getInstance().startSession(getPageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionTracker.getInstance().startPageTimer(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        SessionTracker.getInstance().endPageTimer(getPageName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionTracker.getInstance().scheduleSessionEnd(getPageName());
    }

    @Override
	public void onClick(View v) {
		// Clicks arriving while the activity is finishing are ignored.
		if (isFinishing()) {
			return ;
		}
        switch (v.getId()) {
            case R.id.km:
                finish();
                break;
            case R.id.kn:
                cycleFlashMode();
                break;
            case R.id.kp:
                loadingDialog.show();
                cameraControl.release();
                break;
            case R.id.kq:
                cameraControl.switchCamera();
                // updateFlashIcon runs after switchCamera, so it sees whichever camera is active
                // after the switch.
                updateFlashIcon();
                break;
        }
	}

    @Override
    public void finish() {
        super.finish();
        // The closing animation is applied after super.finish() on every path that finishes this
        // screen, including the close button and a failed camera open.
        PageAnimation.pageFinishDown(this);
    }

    /**
     * One key shared by all four SessionTracker calls, so session and page timers pair up.
     */
    private String getPageName() {
        return "fullScreenCamera";
    }
}
