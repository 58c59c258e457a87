/*
 * Shows custom-layout toasts one at a time. Every overload calls showToastWithGravity, which on
 * the main thread cancels the toast held in the shared weak reference, inflates the toast layout
 * with the message, then tracks and shows the new one. A call made off the main thread is posted
 * to it.
 */
package ai.evroza.videochat;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class StyledToastUtils {

	static WeakReference<Toast> currentToast;

	public static void showToastWithGravity(final String content, final int gravity, final int duration) {
		final Runnable doShowToast = new Runnable() {
			@Override
			public void run() {
				final Toast toast = currentToast != null ? currentToast.get() : null;
				if (toast != null) {
					try {
						toast.cancel();
						FileLogger.info("cancelling old toast: " + toast);
					} catch (Throwable error) {
						FileLogger.errorWithThrowable("Cancel toast error.", error);
					}
					currentToast = null;
				}
				try {
					// Built from the application context, so no activity is needed.
					Toast newToast = new Toast(AppContext.get());
					int offset = AppContext.get().getResources().getDimensionPixelSize(ai.evroza.videochat.EvbenexResources.DimenRes.evbenex_toast_margin_bottom);
					// Centered toasts get no vertical offset; other gravities are raised by the
					// bottom margin dimension, with no horizontal offset.
					if (gravity == Gravity.CENTER) {
						offset = 0;
					}
					newToast.setGravity(gravity, 0,
							offset);
					View layout = LayoutInflater.from(AppContext.get()).inflate(ai.evroza.videochat.EvbenexResources.LayoutRes.evbenex_toast, null);
					TextView text = (TextView) layout.findViewById(ai.evroza.videochat.EvbenexResources.IdRes.toast_msg);
					text.setText(content);
					newToast.setView(layout);
					newToast.setDuration(duration);
					currentToast = new WeakReference<>(newToast);
					newToast.show();
				} catch (Throwable error) {
					// Inflation or show failures are only logged, and the previous toast stays
					// cancelled.
					FileLogger.errorWithThrowable("Toast show error.", error);
				}
			}
		};
		if (ThreadUtils.isUiThread()) {
			doShowToast.run();
		} else {
			ThreadDispatcher.postToMain(doShowToast);
		}
	}

	public static void showToast(final String content, final int duration) {
		showToastWithGravity(content, Gravity.BOTTOM, duration);
	}

	/**
	 * Resource-id overloads resolve the text through application resources before calling the main
	 * method.
	 */
	public static void showToast(final int content, final int duration) {
		showToastWithGravity(AppContext.get().getResources().getString(content), Gravity.BOTTOM, duration);
	}

	public static void showCenterToast(final int content, final int duration) {
		showToastWithGravity(AppContext.get().getResources().getString(content), Gravity.CENTER, duration);
	}

	public static void showCenterToast(final String content, final int duration) {
		showToastWithGravity(content, Gravity.CENTER, duration);
	}
}
