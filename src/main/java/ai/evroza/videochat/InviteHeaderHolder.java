/*
 * Header card holder that shows a fixed title string; bindItem ignores the model and position, so
 * every bound header looks the same.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

public class InviteHeaderHolder extends BaseCardHolder<CardModelType7,ChatHost> {

    public TextView titleView;

    public InviteHeaderHolder(Context context,
                              ChatHost host,
                              ViewGroup parent,
                              LayoutInflater inflater,
                              int layoutId) {
        super(context, host, parent, inflater, layoutId);
        // Only the title is looked up and no listener is set, so the header does not react to
        // taps.
        titleView = (TextView) itemView.findViewById(R.id.amr);
    }

    @Override
    public void bindItem(CardModelType7 item, int position) {
        titleView.setText(context.getString(R.string.a7t));
    }

}
