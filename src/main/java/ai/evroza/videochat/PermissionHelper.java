package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * PermissionChecker3 under the name most callers use, plus the plain permission calls.
 */
public class PermissionHelper extends PermissionChecker3 {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return shouldShowRationale(activity, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** True while the camera permission is being asked for, false when it is already granted. */
    public static boolean checkCameraPermission(Activity activity, int requestCode) {
        return requestCameraForActivity(activity, requestCode);
    }

    public static boolean checkMicrophonePermission(Activity activity, int requestCode) {
        return requestRecordAudioForActivity(activity, requestCode);
    }

    public interface PermissionCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface PermissionResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
