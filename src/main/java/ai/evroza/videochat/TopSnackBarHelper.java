/*
 * Shows a TopSnackBar on the UI thread, first dismissing the previous bar still held weakly, so
 * this helper keeps one bar on screen at a time. showSnackBarRes resolves a string resource and
 * delegates.
 */
package ai.evroza.videochat;

import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.dalveno.utils.toast.TopSnackBar;

import java.lang.ref.WeakReference;

public class TopSnackBarHelper {
	private static WeakReference<TopSnackBar> lastBar;

	public static void showSnackBar(final View view,
			final CharSequence text, final int duration) {
		// Debug builds throw on a null view or empty text; other builds return silently.
		if (view == null || TextUtils.isEmpty(text)) {
			if (BuildConfig.DEBUG) {
				throw new IllegalArgumentException("view and content must aren't empty!");
			}
		} else {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					TopSnackBar bar = null;
					try {
						bar = lastBar == null ? null : lastBar.get();
						if (bar != null) {
							try {
								bar.dismiss();
								FileLogger.info("cancelling old toast: " + bar);
							} catch (Throwable e) {
								FileLogger.errorWithThrowable("Cancel toast error.", e);
							}
							lastBar = null;
						}
						// A ScrollView is replaced by its parent as the anchor.
						if (view instanceof ScrollView) {
							bar = TopSnackBar.make((View) view.getParent(), text, duration);
						} else {
							bar = TopSnackBar.make(view, text, duration);
						}
						bar.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.ez));
						lastBar = new WeakReference<>(bar);
						bar.show();
					} catch (Throwable e) {
						// Errors while creating or showing the bar are logged rather than thrown.
						FileLogger.errorWithThrowable("Toast show error.", e);
					}
				}
			};
			if (ThreadUtils.isUiThread()) {
				runnable.run();
			} else {
				ThreadDispatcher.postToMain(runnable);
			}
		}
	}

	public static void showSnackBarRes(View view,
			int textResId, final int duration) {
		showSnackBar(view, AppContext.getContext().getString(textResId), duration);
	}
}
