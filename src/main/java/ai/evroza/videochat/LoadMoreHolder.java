/*
 * Header row of the topic list, placed at adapter position 0; it shows a fixed layout and carries
 * no topic, so tapping it only asks the live fragment to open its join dialog.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.TBHTopicEntry;

public class LoadMoreHolder extends TopicHolder {

	public LoadMoreHolder(Activity activity, TopicHomeFragment fragment, TopicListAdapter adapter, ViewGroup parent, LayoutInflater inflater) {
		super(activity, fragment, adapter, parent,
			inflater, R.layout.ic);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		if (!isFragmentAlive()) {
			return;
		}

		fragment.showJoinDialog(true);
	}

	@Override
	public void bindData(TBHTopicEntry topic, int index) {

	}
}
