/*
 * Base FrameLayout for grid cells. The adapter calls the static factory with a view type, and the
 * factory builds the matching subclass. That subclass inflates its layout into itself and
 * overrides bind to show one clip. The constructor gives each cell full-width, wrap-content
 * RecyclerView layout params. Subclasses share the host activity, fragment and adapter held here,
 * and use isHostGone to drop late async work.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ItemViewBinding extends FrameLayout {
    protected final Activity activity;
    protected final VideoClipsFragment fragment;
    protected final VideoClipAdapter adapter;
    protected final LayoutInflater inflater;
    protected final FrameLayout contentContainer;
    protected final int viewType;

    public static ItemViewBinding create(Activity activity,
            VideoClipsFragment fragment, VideoClipAdapter adapter,
            LayoutInflater inflater, int viewType) {
        ItemViewBinding result = null;
        // Only view type 1 has a cell class; any other type leaves result null.
        switch (viewType) {
            case 1:
                result = new VideoClipItemView(activity, fragment, adapter, inflater, viewType);
                break;
        }
        return result;
    }

    public ItemViewBinding(Activity activity,
            VideoClipsFragment fragment, VideoClipAdapter adapter,
            LayoutInflater inflater, int viewType) {
        super(activity);
        this.activity = activity;
        this.fragment = fragment;
        this.adapter = adapter;
        this.inflater = inflater;
        this.viewType = viewType;

        // The view itself is the container, so setContentView adds children directly to this
        // FrameLayout.
        this.contentContainer = this;
        ViewGroup.LayoutParams lp = getLayoutParams();
        RecyclerView.LayoutParams lm = null;
        if (lp instanceof RecyclerView.LayoutParams) {
            lm = (RecyclerView.LayoutParams) lp;
        }
        // Falls back to new params when none are set or they are not RecyclerView params; width
        // and height are overwritten either way.
        if (lm == null) {
            lm = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        lm.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(lm);
    }

    protected void setContentView(View view) {
        contentContainer.addView(view);
    }

    /**
     * True once the activity is finishing or the fragment is detached, so callbacks posted earlier
     * can skip touching views.
     */
    protected boolean isHostGone() {
        return (activity == null || activity.isFinishing() || fragment == null || fragment.isDetached());
    }

    public void bind(VideoClipItem clipInfo, int position) {

    }


    protected void setVisibilityIfChanged(View view, int visibility) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
