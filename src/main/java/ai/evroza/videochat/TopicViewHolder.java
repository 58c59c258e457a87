/*
 * Adapts a TopicHolder to RecyclerView by handing its itemView to the base holder and keeping the
 * TopicHolder for binding.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class TopicViewHolder extends RecyclerView.ViewHolder {
	public TopicHolder holder;

	public TopicViewHolder(TopicHolder holder) {
		super(holder.itemView);
		this.holder = holder;
	}

	public static TopicViewHolder createHolder(Activity activity,
											   TopicHomeFragment fragment,
											   TopicListAdapter adapter,	ViewGroup parent, int viewType,
											   LayoutInflater inflater) {
		TopicViewHolder viewHolder = null;
		// View type 0 gives the header LoadMoreHolder and 1 a TopicEntryHolder, matching the
		// adapter's getItemViewType; any other type returns null.
		switch (viewType) {
			case 0:
				LoadMoreHolder loadMoreHolder =
					new LoadMoreHolder(activity, fragment, adapter, parent, inflater);
				viewHolder = new TopicViewHolder(loadMoreHolder);
				break;

			case 1:
				TopicEntryHolder topicEntryHolder = new TopicEntryHolder(activity, fragment, adapter, parent, inflater);
				viewHolder = new TopicViewHolder(topicEntryHolder);
				break;
		}
		return viewHolder;
	}
}
