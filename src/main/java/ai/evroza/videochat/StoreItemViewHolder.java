/*
 * Caches the row views of one sticker store entry for RecyclerView. The constructor looks each
 * view up once and tags both the root view and the download button with the holder. Click handling
 * elsewhere can then get back from either view to the holder and its storeItem.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalveno.data.entry.store.StoreItem;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.sticker.StickerImageCell;
import com.dalveno.ui.sticker.StickerProgressButton;

public class StoreItemViewHolder extends RecyclerView.ViewHolder {

    final View rootView;
    // final views
    final TextView titleView;
    final TextView authorView;
    final TextView descView;
    final TextView priceView;
    final TextView countView;
    final StickerImageCell coverImage;
    final StickerProgressButton downloadButton;
    final CircularProgressView progressView;

    // non-final
    public StoreItem storeItem;

    public StoreItemViewHolder(View view) {
        super(view);

        rootView = view;
        // Tagging the root and the download button lets a listener that receives only the View
        // call getTag to reach this holder.
        rootView.setTag(this);

        titleView = rootView.findViewById(R.id.amr);
        authorView = rootView.findViewById(R.id.uj);
        descView = rootView.findViewById(R.id.air);
        priceView = rootView.findViewById(R.id.ae5);
        countView = rootView.findViewById(R.id.tu);
        coverImage = rootView.findViewById(R.id.a26);
        downloadButton = rootView.findViewById(R.id.vq);
        downloadButton.setTag(this);

        progressView = rootView.findViewById(R.id.amd);
        // Progress values given to this view are measured against a maximum of 100.
        progressView.setMaxProgress(100.0F);
    }

}
