/*
 * Binds one topic row and handles taps on it. bindData stores the entry and its adapter position,
 * then sets the gender label and avatar, the read styling, the time and the title. A tap opens the
 * answer fragment with the entry as JSON and marks it read at once in the row's views, in the
 * entry itself and through the adapter, then through TbhManager on a worker thread, where
 * analytics also records whether it had been read before.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.TBHTopicEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * home topic holder
 */
public class TopicEntryHolder extends TopicHolder {
	/**
	 * Time of the last click that passed the one-second guard in onClick.
	 */
	private long lastClickTime;
	/**
	 * Set by each bindData call; onClick acts on whatever entry and position were bound last,
	 * since rows are reused.
	 */
	private TBHTopicEntry topic;
	private LinearLayout container;
	private ImageView avatar;
	private final ImageView unreadDot;
	private TextView genderText;
	private TextView timeText;
	private TextView titleText;
	private TbhManager topicManager;
	private int position;

	public TopicEntryHolder(Activity activity, TopicHomeFragment fragment, TopicListAdapter adapter, ViewGroup parent, LayoutInflater inflater) {
		super(activity, fragment, adapter, parent, inflater, R.layout.ib);

		container = (LinearLayout) itemView;
		titleText = (TextView) itemView.findViewById(R.id.at0);
		genderText = (TextView) itemView.findViewById(R.id.aqs);
		timeText = (TextView) itemView.findViewById(R.id.aqd);
		avatar = (ImageView) itemView.findViewById(R.id.a3t);
		unreadDot = (ImageView) itemView.findViewById(R.id.a3z);
	}

	@Override
	public void bindData(TBHTopicEntry entry, int index) {
		topic = entry;
		position = index;

		if (!isFragmentAlive()) {
			return;
		}

		if (entry != null) {
			// For a gender other than these, the label and avatar are not set here. A reused row
			// keeps what it showed before. "evbenex" sets the label only.
			if ("boy".equals(entry.gender)) {
				genderText.setText(activity.getString(R.string.ans));
				avatar.setImageResource(R.drawable.ap9);
			} else if ("girl".equals(entry.gender)) {
				genderText.setText(activity.getString(R.string.ant));
				avatar.setImageResource(R.drawable.apa);
			} else if ("evbenex".equals(entry.gender)) {
				genderText.setText(activity.getString(R.string.anu));
			}

			// flagged means read: read rows get a flat colour and no dot, unread rows the drawable
			// background and a visible dot.
			if (entry.flagged) {
				Resources resources = AppContext.get().getResources();
				int color = resources.getColor(R.color.l5);

				container.setBackgroundColor(color);
				unreadDot.setVisibility(View.GONE);
			} else {
				container.setBackgroundResource(R.drawable.h3);
				unreadDot.setVisibility(View.VISIBLE);
			}

			timeText.setText(FormatUtils.formatChatTime(AppContext.get(), entry.ctime));
			titleText.setText(entry.title);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks within 1000 ms of the last accepted one are ignored and do not extend the window;
		// clicks at 0, 600 and 1100 ms let the first and the last through.
		if (System.currentTimeMillis() - lastClickTime < 1000L) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}

		if (!isFragmentAlive()) {
			return;
		}

		if (v == itemView) {
			if (topic == null) {
				return;
			}

			// Held in a final local so the background task uses this entry even if the row is
			// rebound first.
			final TBHTopicEntry entry = topic;

			Resources resources = AppContext.get().getResources();
			int color = resources.getColor(R.color.l5);
			// mark as read
			container.setBackgroundColor(color);
			unreadDot.setVisibility(View.GONE);

			Bundle bundle = new Bundle();
			bundle.putInt("key.pager_type",
				1);
			bundle.putString("key.display.pager_data",
				TBHTopicEntry.toJsonString(entry));
			bundle.putInt("present_flags_input_mode",
				2);

			DalvenoContainerActivity.presentFragmentWithAnim(activity,
				TbhAnswerFragment.class, bundle, 1);

			// set has read
			final boolean wasRead = entry.flagged;
			// wasRead keeps the state from before this flag is set, so the analytics below logs
			// the state prior to this tap.
			entry.flagged = true;

			if (adapter != null) {
				// position is the adapter position, which markAsRead turns into a list index one
				// lower to skip the header row.
				adapter.markAsRead(position);
			}

			// mark as read
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					if (topicManager == null) {
						topicManager = UserDataManager.getTbhManager();
					}

					if (topicManager != null && topic != null) {
						topicManager.markListEntered(entry.answerId);
					}

					if (wasRead) {
						Analytics.logNetworkEventWithParam(
							"tbh", "receive_evaluate_click", "read");
					} else {
						Analytics.logNetworkEventWithParam(
                                                "tbh", "receive_evaluate_click", "unread");
					}
				}
			});
		}
	}
}
