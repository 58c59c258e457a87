/*
 * Label and value row: bind sets both texts and the item's copy flag. A tap on the value text
 * copies its displayed text to the clipboard and shows a snackbar, but only when the flag is set.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CopyableTextViewHolder extends BaseWalletViewHolder implements View.OnClickListener {

    private TextView labelView;
    private TextView valueView;
    private ClipboardManager clipboardManager;
    /**
     * False until bind runs, so taps before the first bind do nothing.
     */
    private boolean copyEnabled = false;

    public CopyableTextViewHolder(Activity activity, RecyclerView.Adapter callback, ViewGroup container,
                                  LayoutInflater inflater, int layoutId) {
        super(activity, callback, container, inflater, layoutId);
        labelView = (TextView) itemView.findViewById(R.id.b3t);
        valueView = (TextView) itemView.findViewById(R.id.b3u);
        valueView.setOnClickListener(this);
    }

    @Override
    public void bind(DetailItem item, int pos) {
        labelView.setText(item.title);
        valueView.setText(item.value);
        copyEnabled = item.copyEnabled;
    }


    public void copyToClipboard(String plainText) {
        // The clipboard service is fetched from the activity on first use and reused afterwards.
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        ClipData clipData = ClipData.newPlainText(null, plainText);
        clipboardManager.setPrimaryClip(clipData);
    }

    @Override
    public void onClick(View view) {
        if (copyEnabled) {
            if (view == valueView) {
                // The copied text is what the view currently shows, which bind set from
                // item.value.
                copyToClipboard(valueView.getText().toString());
                ToastUtil.showSnackbar(activity, R.string.aqe, -1);
            }
        }
    }

}
