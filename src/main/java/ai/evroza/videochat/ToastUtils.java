/*
 * Shows toasts one at a time: the last shown toast is remembered through a weak reference and
 * cancelled before a new one is made. The work runs inline on the UI thread and is otherwise
 * posted to the main thread through ThreadDispatcher.
 */
package ai.evroza.videochat;

import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * 
 * Toast使用的工具类
 * 
 */
public class ToastUtils {

	/**
	 * The reference is weak, so the toast is not kept alive here; once it is collected, it can no
	 * longer be cancelled.
	 */
	static WeakReference<Toast> toastRef;
	
	/**
	 * 显示一个Toast类型的消息
	 */
	public static void showToast(final String text, final int duration) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast toast = toastRef == null ? null : toastRef.get();
				if (toast != null) {
					toast.cancel();
					FileLogger.info("cancelling old toast: " + toast);
					toastRef = null;
				}

				toast = Toast.makeText(AppContext.getContext(), text, duration);
				toastRef = new WeakReference<Toast>(toast);
				toast.show();
			}
		};

		if (ThreadUtils.isUiThread()) {
			r.run();
		} else {
			ThreadDispatcher.postToMain(r);
		}
	}

}
