/*
 * A discovery card that lists each child of a DiscoveryItem as an inflated row. Each row shows an
 * icon, a title and a badge, and loads an image from its picUrl. Each row keeps its child item and
 * its badge view as tags, so one click handler can find both. A click is debounced and then either
 * goes through the acceptance dialog or runs the child's action before handleAction.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerFrameLayout;

public class DiscoveryListView extends DiscoveryItemView implements View.OnClickListener {
    
    private ViewGroup listContainer;
    
	public DiscoveryListView(Activity activity, BaseCardAdapter container, WorkerPool executor, LayoutInflater inflater) {
		super(activity, container, executor, inflater, R.layout.nm);
        listContainer = (ViewGroup) findViewById(R.id.rc);
	}

	@Override
	public void bindData(DiscoveryItem data, int pos) {
        // Rows are rebuilt from scratch on each bind, so clearing first keeps rebinding from
        // duplicating them.
        listContainer.removeAllViews();
        
        DiscoveryItem io = null;
        ViewGroup wrapper = null;
        TextView textView = null;
        ImageView imageView = null;
        ImageView dotView = null;
        
        for (int i = 0; i < data.children.size(); i++) {
            io = data.children.get(i);
            wrapper = (ViewGroup) inflater.inflate(R.layout.nl, listContainer, false);
            RoundCornerFrameLayout wrapperHolder = (RoundCornerFrameLayout) wrapper.findViewById(R.id.ra);
            wrapperHolder.setRoundCornerInDP(2);
            imageView = (ImageView) wrapper.findViewById(R.id.a26);
            textView = (TextView) wrapper.findViewById(R.id.alx);
            dotView = (ImageView) wrapper.findViewById(R.id.ajn);

            bindIcon(io, dotView);
            
            // A zero iconRes falls back to a plain color. The same resource is the
            // placeholder while loadImage fetches picUrl.
            int icon = io.iconRes != 0 ? io.iconRes : R.color.fy;
			imageView.setImageResource(icon);
			textView.setText(io.title);
			wrapper.setTag(io);
			// On the row this key holds the badge view, while loadImage uses the same key on
			// imageView for the url; the two tags live on different views.
			wrapper.setTag(R.id.b49, dotView);
			
			wrapper.setOnClickListener(this);
			loadImage(imageView, io.picUrl, icon);
			listContainer.addView(wrapper);

            reportShown(io, io.codeName);
		}
	}

    @Override
	public void bindIcon(DiscoveryItem data, ImageView reddot){
        if (data == null || reddot == null) {
            return;
        }
		
		switch (data.badgeState) {
		case 1:
            reddot.setImageResource(R.drawable.akj);
			setVisibleIfChanged(reddot, View.VISIBLE);
			break;
		case 2:
            reddot.setImageResource(0);
			setVisibleIfChanged(reddot, View.VISIBLE);
			break;
		default:
            reddot.setImageResource(0);
			setVisibleIfChanged(reddot, View.GONE);
			break;
		}
		// changed? refresh ui
		refreshHost();
	}
	
	@Override
	public void onClick(View v){
		if (this.isRapidClick()) {
            return;
        }

		DiscoveryItem io = (DiscoveryItem) v.getTag();
		if (io == null || io.action == null) {
			return;
		}

		ImageView reddot = (ImageView) v.getTag(R.id.b49);
		// This code name is passed to showDuobaoDialog, which runs the action and handleAction
		// itself, so the row returns here.
		if ("fi_duobao".equals(io.codeName)) {
			showDuobaoDialog(activity, io, reddot);
            return;
        }
		// The action runs before handleAction, which then logs the click and may clear the badge.
		io.action.perform(activity);

        handleAction(io, io.codeName, reddot);
	}
}
