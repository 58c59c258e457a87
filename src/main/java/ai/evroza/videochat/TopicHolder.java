/*
 * Base for topic list rows: the constructor inflates the given layout into itemView without
 * attaching it to the parent and registers this object as the row's click listener. Subclasses
 * fill the row in bindData, override onClick, and call isFragmentAlive before touching the
 * fragment or views.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.library.entry.TBHTopicEntry;

public abstract class TopicHolder implements View.OnClickListener {
	protected final TopicHomeFragment fragment;
	public ViewGroup parent;
	protected LayoutInflater inflater;
	protected final Activity activity;
	public View itemView;
	protected TopicListAdapter adapter;

	public TopicHolder(Activity activity, TopicHomeFragment fragment, TopicListAdapter adapter,
					   ViewGroup parent, LayoutInflater inflater, int layoutId) {
		this.activity = activity;
		this.adapter = adapter;
		this.fragment = fragment;
		this.inflater = inflater;
		this.parent = parent;

		this.itemView = this.inflater.inflate(layoutId, this.parent, false);
		itemView.setOnClickListener(this);
	}

	protected boolean isFragmentAlive() {
		return ActivityState.isFragmentAlive(fragment);
	}

	public abstract void bindData(TBHTopicEntry topic, int index);

	@Override
	public void onClick(View v) {
	}
}
