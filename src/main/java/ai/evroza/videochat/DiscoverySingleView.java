/*
 * A discovery card for a single DiscoveryItem that shows its icon, title and badge. A tap runs the
 * item's action, except in two cases. fi_duobao goes through the acceptance dialog. fi_qrcode is
 * held back when the host accepts code 16 and is then run from onPageSelected(16).
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DiscoverySingleView extends DiscoveryItemView implements View.OnClickListener {

    private ImageView iconView;
    private TextView titleView;
    private ImageView statusIcon;

    /**
     * The same adapter as container, kept here so onClick can call accepts.
     */
    private BaseCardAdapter host;

    /**
     * A fi_qrcode item held back until onPageSelected(16); it is null when none is waiting.
     */
    private DiscoveryItem item;

    public DiscoverySingleView(Activity activity, BaseCardAdapter host, WorkerPool executor,
                               LayoutInflater inflater) {
        super(activity, host, executor, inflater, R.layout.nn);


        iconView = (ImageView) findViewById(R.id.a26);
        titleView = (TextView) findViewById(R.id.alx);
        statusIcon = (ImageView) findViewById(R.id.ajn);

        this.host = host;
    }

    @Override
	public void bindData(DiscoveryItem data, int pos) {
		// iconRes is used as given, with no fallback for zero as in the list card.
		iconView.setImageResource(data.iconRes);
		titleView.setText(data.title);

        bindIcon(data, statusIcon);

		root.setTag(data);
		root.setOnClickListener(this);

        reportShown(data, data.codeName);
    }
	
	@Override
	public void bindIcon(DiscoveryItem data, ImageView redpoint) {
        if (data == null || redpoint == null) {
            return;
        }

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
	public void onClick(View v) {
		if (this.isRapidClick()) {
            return;
        }

		DiscoveryItem io = (DiscoveryItem) v.getTag();
		if (io == null || io.action == null) {
            return;
        }

		if ("fi_duobao".equals(io.codeName)) {
            showDuobaoDialog(activity, io, statusIcon);
            return;
        } else if ("fi_qrcode".equals(io.codeName)) {
		    // When the host accepts, the action is held in item and the method returns before
		    // handleAction. onPageSelected later runs only the action.
		    if (host.accepts(this, 16)) {
                item = io;
                return;
            }
            io.action.perform(activity);
        } else {
			io.action.perform(activity);
		}

		handleAction(io, io.codeName, statusIcon);
	}

    @Override
    public void onPageSelected(int index) {
        super.onPageSelected(index);
        // Runs the held action once and clears it, so selecting index 16 again does nothing until
        // another fi_qrcode tap is held back.
        if (index == 16 && item != null) {
            item.action.perform(activity);
            item = null;
        }
    }
}
