/*
 * Header row that shows the title of a call-log group, choosing between two strings from the
 * item's viewType.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

public class CallLogHeaderHolder extends CallLogBaseHolder {

    public TextView titleView;

    public CallLogHeaderHolder(final Activity activity, final ProfileCallLogFragment host, final CallLogAdapter adapter,
                               MessageStore messageManager, final ViewGroup parent, final int type, LayoutInflater inflater, final int layout) {
        super(activity, host, adapter, messageManager, parent, type, inflater, layout);
        // The title view is looked up once here and reused on every bind of this recycled row.
        this.titleView = (TextView) this.itemView.findViewById(R.id.amr);
    }

    @Override
    public void bind(final CallLogItem item, final int index) {
        if (item != null) {
            // A viewType other than the two header types leaves the title text as it was after the
            // previous bind.
            if (item.viewType == CallLogItem.TYPE_HEADER_RECENT) {
                titleView.setText(activity.getString(R.string.a6l));
            } else if (item.viewType == CallLogItem.TYPE_HEADER_OLD) {
                titleView.setText(activity.getString(R.string.a6k));
            }
        }
    }
}
