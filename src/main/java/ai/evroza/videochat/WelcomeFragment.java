/*
 * Welcome page with a flat title bar and a next button. A tap on next runs openNext on a worker
 * thread, which reads the profile: a non-positive gender opens the gender fragment with the page's
 * own arguments, otherwise the welcome-entered flag is stored through TbhManager and the topic
 * home opens with input mode 2 added to those arguments. Each screen opens from the main thread
 * and only while the activity is alive.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class WelcomeFragment extends BaseContainerFragment implements View.OnClickListener {

	private Button nextButton;
	private ViewGroup loadArguments;
	private Bundle arguments;
	private TbhManager topicManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; openNext forwards this bundle and may add to it.
		arguments = getArgs();
	}

	@Override
	protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar tb) {
		titleBar = tb;
		titleBar.setNavigationIcon(R.drawable.ah1);
		titleBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presentDefault();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			StateListAnimator stateListAnimator = new StateListAnimator();
			// An empty state set matches every state, so the app bar keeps zero elevation and
			// casts no shadow; StateListAnimator needs API 21.
			stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBar, "elevation", 0f));
			appBar.setStateListAnimator(stateListAnimator);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleColor(R.color.l6);
	}

	private void setTitleColor(int color) {
		setTitleBarColor(color);
		// Applies the colour through the base setter and also paints titleBar directly with the
		// resolved value.
		titleBar.setBackgroundColor(getColorValue(color));
	}

	@Override
	public String getPageName() {
		return "yc_tbh_welcome_pager";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loadArguments = (ViewGroup) inflater.inflate(
			R.layout.f_, container, false);
		nextButton = (Button) loadArguments.findViewById(R.id.le);
		nextButton.setOnClickListener(this);

		// Prefetches the manager on a worker; openNext fetches it again if it is still null.
		loadTopicManager();
		return loadArguments;
	}

	private void loadTopicManager() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				topicManager = UserDataManager.getTbhManager();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		if (v == nextButton) {
			openNext();

			Analytics.logNetworkEventWithParam(
				"tbh",
				"welcome_next_click", "1");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Analytics.logNetworkEventWithParam("tbh",
			"welcome_show", "1");
	}

	private void openNext() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				UserProfileManager accountManager = UserDataManager.getAccountManager();
				// Without an account or a profile the tap does nothing.
				if (accountManager == null)
					return;

				final ContactEntry profile = accountManager.getProfile();
				if (profile == null)
					return;

				if (profile.gender <= 0) {
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if (!ActivityState.isActivityAlive(activity)) {
								return;
							}

							DalvenoContainerActivity.presentFragmentWithAnim(activity,
								TbhGenderFragment.class, arguments, 1);
							present(5);
						}
					});
				} else {
					// Only the path with a gender stores the welcome-entered flag.
					if (topicManager == null) {
						topicManager = UserDataManager.getTbhManager();
					}
					if (topicManager != null) {
						topicManager.setHasEnteredWelcome(true);
					}

					// avoid arguments become null
					if (arguments == null) {
						arguments = new Bundle();
					}

					// Written on the worker thread before the post, so the bundle already holds it
					// when the topic home opens.
					arguments.putInt("present_flags_input_mode",
						2);

					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if (!ActivityState.isActivityAlive(activity)) {
								return;
							}

							DalvenoContainerActivity.presentFragmentWithAnim(
								activity, TopicHomeFragment.class, arguments, 1);
							present(5);
						}
					});
				}
			}
		});
	}
}
