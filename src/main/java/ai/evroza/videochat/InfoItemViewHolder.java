/*
 * Single-line info row: bind tags the view with the item under the key the other holders use, and
 * writes title and value into one TextView through TransactionUiHelper.setTextWithSuffix.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

public class InfoItemViewHolder extends BaseWalletViewHolder {
    private TextView titleView;

    public InfoItemViewHolder(Activity activity, TaskQueue taskQueue, TransactionAdapter callback, ViewGroup container,
                              LayoutInflater inflater, int layoutId) {
        super(activity, taskQueue, callback, container, inflater, layoutId);
        titleView = (TextView) itemView.findViewById(R.id.b3v);
    }

    @Override
    public void bind(DetailItem item, int pos) {
        itemView.setTag(R.id.ayq, item);
        TransactionUiHelper.setTextWithSuffix(titleView, item.title, item.value);
    }

}
