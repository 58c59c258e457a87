/*
 * Base camera screen that creates a CameraPresenter, registers itself as that presenter's capture
 * callback, and passes resume and pause on to it. It keeps the flash mode in step across four
 * places: the flashMode field, the camera, the flash button icon and the stored user setting. The
 * stored mode is loaded off the UI thread in onCreate, applied on every resume, and written back
 * whenever the user cycles it. A loading dialog is created up front and closed when a capture
 * finishes.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BaseCameraActivity extends Activity implements CaptureCallback {
    public CameraControl cameraControl;
    protected ImageView previewIcon;
    protected ImageView flashButton;
    protected View flashContainer;
    protected ImageView switchIcon;
    /**
     * Starts as auto so that onResume has a value to apply before the stored setting arrives;
     * afterwards it holds whatever the settings returned or cycleFlashMode chose.
     */
    protected String flashMode = "auto";
    protected ProgressDialog loadingDialog;
    /**
     * Set by cycleFlashMode and never cleared, so for the rest of this activity's life the value
     * loaded in onCreate is ignored.
     */
    private boolean flashModeChosen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.wrapContext(this);
        cameraControl = new CameraPresenter();
        // The presenter reports back through CaptureCallback, which is how onCaptureFinished gets
        // to close the loading dialog.
        cameraControl.setView(this);
        loadingDialog = new LoadingDialog(this);
        // The back key can close the dialog, but a tap outside it does not.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage(getString(R.string.b8e));
        // The setting is read on an IO thread and applied back on the UI thread, skipped if the
        // activity is finishing or the mode was already cycled. onResume may apply "auto" first,
        // and the loaded value then replaces it.
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                final String storedMode = UserDataManager.getUserSettings().getFlashMode();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || flashModeChosen) {
                            return;
                        }
                        flashMode = storedMode;
                        updateFlashIcon();
                        cameraControl.setFlashMode(flashMode);
                    }
                });
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload applies view mode 0 to the content root before the layout is set; the same
        // two steps are repeated in all three overloads, so a change to one belongs in the others.
        View v = findViewById(android.R.id.content);
        ViewUtils2.applyViewMode(v, 0);
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        View v = findViewById(android.R.id.content);
        ViewUtils2.applyViewMode(v, 0);
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View v = findViewById(android.R.id.content);
        ViewUtils2.applyViewMode(v, 0);
        super.setContentView(view, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume comes first, then the current flashMode is pushed to both the icon and the
        // camera, whether it is still the initial auto or a loaded or chosen value.
        cameraControl.resume();
        updateFlashIcon();
        cameraControl.setFlashMode(flashMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        cameraControl.pause();
    }

    /**
     * Moves auto to on, on to off and off to auto, reading the mode from the camera rather than
     * from the field, and updates the camera, icon and field together; for example, a camera
     * reporting auto becomes on with icon abf. When flash is unsupported, the field is forced to
     * off. A camera mode outside these three changes nothing, but the field is still saved.
     */
    protected void cycleFlashMode() {
        flashModeChosen = true;
        if (cameraControl.isFlashSupported()) {
            if (cameraControl.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                cameraControl.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                flashButton.setImageResource(R.drawable.abf);
                flashMode = Camera.Parameters.FLASH_MODE_ON;
            } else if (cameraControl.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                cameraControl.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashButton.setImageResource(R.drawable.abe);
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            } else if (cameraControl.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                cameraControl.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                flashButton.setImageResource(R.drawable.abd);
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
            }
        } else {
            flashButton.setImageResource(R.drawable.abe);
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
        }
        // The task reads the field when it runs, not when it is queued.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getUserSettings().setFlashMode(flashMode);
            }
        });
    }

    /**
     * Uses the same icon for each mode as cycleFlashMode; a value other than auto, on or off
     * leaves the icon unchanged, and an unsupported flash always shows the off icon.
     */
    protected void updateFlashIcon() {
        if (cameraControl.isFlashSupported()) {
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                flashButton.setImageResource(R.drawable.abd);
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                flashButton.setImageResource(R.drawable.abf);
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                flashButton.setImageResource(R.drawable.abe);
            }
        } else {
            flashButton.setImageResource(R.drawable.abe);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that the exit transition applies to the finishing page.
        PageAnimation.pageFinish(this);
    }

    @Override
    public void onCaptureFinished() {
        // The checks make a late or repeated call do nothing when there is no dialog to close.
        if (!isFinishing() && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
