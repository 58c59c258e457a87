package ai.evroza.videochat;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class FloatWindowHelper {

	
	/**
	 * add true attaches the view and add false updates an attached one. x and y are offsets from
	 * the top-left because of the gravity. Failures, such as adding twice or updating a detached
	 * view, are silently ignored.
	 */
	public static void showFloatView(WindowManager windowManager, View floatView, int x, int y, boolean add) {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, 8, PixelFormat.TRANSPARENT);
		
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		params.x = x;
		params.y = y;
		try {
			if (add) {
				windowManager.addView(floatView, params);
			} else {
				windowManager.updateViewLayout(floatView, params);
			}
		} catch (Exception ignored) {
		}
	}

	
	/**
	 * Removing a view that is not attached is silently ignored.
	 */
	public static void removeFloatView(WindowManager windowManager, View floatView) {
		try {
			windowManager.removeView(floatView);
		} catch (Exception ignored) {
		}
	}
}
