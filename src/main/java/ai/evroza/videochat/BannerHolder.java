package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;

/**
 * The banner row of the chats tab: shows the banner's title, and a tap on a clickable banner runs
 * the banner entry's action.
 */
public class BannerHolder extends BaseViewHolder implements View.OnClickListener {
    private final TextView titleView;
    private MainBannerItem bannerItem;

    public BannerHolder(Activity host, ConversationListAdapter adapter, WorkerPool throttler, LoginEntry loginEntry,
                        MessageStore messageStore, ContactManager contactManager, AppSettings appSettings,
                        ViewGroup parent, int viewType, LayoutInflater inflater, int layoutRes) {
        super(host, parent, viewType, inflater, layoutRes);
        titleView = (TextView) itemView.findViewById(R.id.main_banner_title);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Object item, int position) {
        bannerItem = item instanceof MainBannerItem ? (MainBannerItem) item : null;
        titleView.setText(bannerItem != null && bannerItem.title != null ? bannerItem.title : "");
        itemView.setVisibility(bannerItem != null && bannerItem.visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        MainBannerItem item = bannerItem;
        if (item == null || !item.clickable || item.bannerEntry == null) {
            return;
        }
        UiAction action = UiAction.parse(item.bannerEntry.action);
        if (action != null) {
            action.perform(host);
        }
    }
}
