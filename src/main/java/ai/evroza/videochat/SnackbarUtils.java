/*
 * Shows at most one tracked Snackbar at a time. Every show overload ends in the five-argument
 * String version, which runs its work on the main thread, directly when already there and by
 * posting otherwise. That work first dismisses the Snackbar held in the shared weak reference,
 * then picks a host the same way Snackbar does and refuses to show when that host is missing or is
 * a ScrollView. dismissSnackbar clears the same reference through the same main-thread path.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.res.Resources;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public class SnackbarUtils {
	/**
	 * Weak so a tracked Snackbar and its views can still be collected; a cleared reference counts
	 * as nothing shown.
	 */
	static WeakReference<Snackbar> currentSnackbar;


	public static void dismissSnackbar() {
		final Runnable cancelToastRunnable = new Runnable() {
			@Override
			public void run() {
				final Snackbar snackbar = currentSnackbar != null ? currentSnackbar.get() : null;
				if (snackbar != null) {
					try {
						snackbar.dismiss();
						FileLogger.info("cancelling old toast: " + snackbar);
					} catch (Throwable error) {
						FileLogger.errorWithThrowable("Cancel toast error.", error);
					}
					// Cleared after the dismiss attempt, even a failed one, so the next call does
					// not dismiss it again.
					currentSnackbar = null;
				}
			}

		};
		if (ThreadUtils.isUiThread()) {
			cancelToastRunnable.run();
		} else {
			ThreadDispatcher.postToMain(cancelToastRunnable);
		}
	}

	public static void showSnackbar(final View view, final String content, final int duration, final String text, final View.OnClickListener listener) {
		// A null view or empty text throws only when debug flags are on; otherwise the call is
		// dropped silently.
		if (view == null || TextUtils.isEmpty(content)) {
			if (DebugFlags.enabled) {
				throw new IllegalArgumentException("view and content must aren't empty!");
			}
			return;
		}

		// Never thrown; it only gives the log entry below a stack trace.
		final RuntimeException scrollViewSnackbarExc = new RuntimeException("don't show Snackbar into scrollview");
		final Runnable doShowToast = new Runnable() {
			@Override
			public void run() {
				final Snackbar snackbar = currentSnackbar != null ? currentSnackbar.get() : null;
				if (snackbar != null) {
					try {
						snackbar.dismiss();
						FileLogger.info("cancelling old toast: " + snackbar);
					} catch (Throwable error) {
						FileLogger.errorWithThrowable("Cancel toast error.", error);
					}
					currentSnackbar = null;
				}
				try {
					View parentView = view;
					Snackbar toast;
					// A ScrollView target is replaced by its parent, so a ScrollView inside a
					// LinearLayout makes the Snackbar from that LinearLayout.
					if (view instanceof ScrollView) {
						toast = Snackbar.make((View) view.getParent(), content, duration);
						parentView = (View) view.getParent();
					} else {
						toast = Snackbar.make(view, content, duration);
					}
					ViewGroup parentGroup = findSnackbarParent(parentView);
					// ScrollView extends FrameLayout, so the lookup can return one as its
					// fallback; in that case, or with no host at all, the built Snackbar is
					// dropped unshown and nothing new is tracked.
					if (parentGroup == null || parentGroup instanceof ScrollView) {
						FileLogger.errorWithThrowable("ScrollView can host only one direct child!!",
							scrollViewSnackbarExc);
						return;
					}
					// The action needs both a label and a listener; either one alone gives a plain
					// message.
					if (!TextUtils.isEmpty(text) && listener!=null) {
						toast.setAction(text, listener);
						toast.setActionTextColor(view.getContext().getResources().getColor(ai.evroza.videochat.
							EvbenexResources.ColorRes.yc_common_snackbar_action_text_color));
					}
					toast.setDuration(duration);
					currentSnackbar = new WeakReference<>(toast);
					toast.show();
				} catch (Throwable error) {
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

	public static void showSnackbar(final View view, final String content, final int duration) {
		showSnackbar(view, content, duration, null, null);
	}

	/**
	 * A resource id of 0 is treated as missing text; other ids are resolved through the
	 * application resources, not the view's context.
	 */
	public static void showSnackbar(final View view, final int content, final int duration, final String text, final View.OnClickListener listener) {
		if (view == null || content == 0) {
			if (DebugFlags.enabled) {
				throw new IllegalArgumentException("view and content must aren't empty!");
			}
			return;
		}
		Resources res = AppContext.get().getResources();
		showSnackbar(view, res.getString(content), duration, text, listener);
	}

	public static void showSnackbar(final View view, final int content, final int duration) {
		showSnackbar(view, content, duration, null, null);
	}

	/**
	 * Returns silently for a missing or finishing activity and shows into the window's content
	 * view.
	 */
	public static void showSnackbar(final Activity activity, final int content, final int duration) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View contentView;
		contentView = activity.findViewById(android.R.id.content);
		if (contentView == null) {
			return;
		}
		showSnackbar(contentView, content, duration, null, null);
	}

	public static void showSnackbar(final Activity activity, final String content, final int duration) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View contentView;
		contentView = activity.findViewById(android.R.id.content);
		if (contentView == null) {
			return;
		}
		showSnackbar(contentView, content, duration, null, null);
	}

	public static void showSnackbar(final Activity activity, final String content,
									String text, View.OnClickListener listener,int duration) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View contentView;
		contentView = activity.findViewById(android.R.id.content);
		if (contentView == null) {
			return;
		}
		showSnackbar(contentView, content, duration, text, listener);
	}

	/**
	 * Same as the main String overload with duration last, except that a null view returns
	 * silently even when debug flags are on.
	 */
	public static void showSnackbar(final View view, final String content,
									String text, View.OnClickListener listener,int duration) {
		if (view == null) {
			return;
		}
		showSnackbar(view, content, duration, text, listener);
	}

	/**
	 * Walks up from the view: the first CoordinatorLayout wins, then the window content
	 * FrameLayout; otherwise the farthest other FrameLayout met is returned, or null if there was
	 * none. Example: a view inside FrameLayout A inside FrameLayout B under a LinearLayout root
	 * gives B.
	 */
	private static ViewGroup findSnackbarParent(View view) {
		ViewGroup lastFrameLayout = null;
		View parent = view;
		do {
			if (parent instanceof CoordinatorLayout) {
				// We've found a CoordinatorLayout, use it
				return (ViewGroup) parent;
			} else if (parent instanceof FrameLayout) {
				if (parent.getId() == android.R.id.content) {
					// If we've hit the decor content view, then we didn't find a CoL in the
					// hierarchy, so use it.
					return (ViewGroup) parent;
				} else {
					// It's not the content view but we'll use it as our fallback
					lastFrameLayout = (ViewGroup) parent;
				}
			}

			if (parent != null) {
				final ViewParent thisParent = parent.getParent();
				parent = thisParent instanceof View ? (View) thisParent : null;
			}
		} while (parent != null);

		// If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
		return lastFrameLayout;
	}

}
