/*
 * A discovery card that lays out its item's entries in a three-column RecyclerView grid. bindData
 * passes the item to GridAdapter, which is built with this view as an argument. bindIcon maps
 * badgeState to a drawable and a visibility on the given badge view, then asks the host adapter to
 * reset. SpacingDecoration spreads the gaps between columns and adds a top gap from the second row
 * on.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public class DiscoveryGridView extends DiscoveryItemView {

    private RecyclerView recyclerView;
    private GridAdapter adapter;

    private DiscoveryItem item;

    public DiscoveryGridView(Activity activity, BaseCardAdapter container, WorkerPool executor, LayoutInflater inflater) {
	    super(activity, container, executor, inflater, R.layout.re);

        recyclerView = (RecyclerView) root.findViewById(R.id.afe);
        recyclerView.setLayoutManager(new GridLayoutManager(activity.getApplicationContext(), 3));
        adapter = new GridAdapter(activity, this);
	    // Integer division of the 16dp gap into thirds. For example, at 3 px per dp, 48 / 3 gives
	    // 16.
	    int space = DisplayUtils.dpToPx(16) / 3;
        recyclerView.addItemDecoration(new SpacingDecoration(space));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindData(DiscoveryItem data, int pos) {
        item = data;
        adapter.setData(item);
    }

	@Override
	public void bindIcon(DiscoveryItem data, ImageView redpoint) {
        if (data == null || redpoint == null) {
            return;
        }

		// States 1, 2 and 3 each show their own drawable; any other value clears the image and
		// hides the badge.
		switch (data.badgeState) {
		case 1:
            redpoint.setImageResource(R.drawable.akl);
			setVisibleIfChanged(redpoint, View.VISIBLE);
			break;
		case 2:
            redpoint.setImageResource(R.drawable.akk);
			setVisibleIfChanged(redpoint, View.VISIBLE);
			break;
		case 3:
			redpoint.setImageResource(R.drawable.am6);
			setVisibleIfChanged(redpoint, View.VISIBLE);
			break;
		default:
            redpoint.setImageResource(0);
			setVisibleIfChanged(redpoint, View.GONE);
			break;
		}

		// changed? refresh ui
		refreshHost();
	}

	@Override
	public void onRefresh() {
        super.onRefresh();
        // nothing to do
    }

	public class SpacingDecoration extends RecyclerView.ItemDecoration {

		private int spacing;

		public SpacingDecoration(int spacing){
			this.spacing = spacing;
		}

		/**
		 * Offsets use column = position % 3. The left column gets 2s on the right, the middle s on
		 * each side and the right column 2s on the left, so each item gives up 2s in total. With s
		 * = 16: 32 | 16+16 | 32. Positions 0 to 2 form the first row and get no top gap; later
		 * rows get 10dp.
		 */
		@Override
		public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
			if (parent.getChildAdapterPosition(child) % 3 == 0) {
				outRect.right = spacing * 2;
			}else if (parent.getChildAdapterPosition(child) % 3 == 1) {
				outRect.left = spacing;
				outRect.right = spacing;
			}else {
				outRect.left = spacing * 2;
			}

			if (parent.getChildAdapterPosition(child) >= 3){
				outRect.top = DisplayUtils.dpToPx(10);
			} else {
				outRect.top = 0;
			}
		}
	}
}
