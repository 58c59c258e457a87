package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The chats tab list: an optional client-bind header, the banner, pinned conversations, a divider,
 * then the other conversations, most recent first; a placeholder row when there is none. Rows are
 * rebuilt off the UI thread whenever a conversation or a contact changes.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<EntryViewHolder>
        implements ChatManager.ConversationListener, ResultCallback {

    static final int TYPE_DIVIDER = 1;
    static final int TYPE_PLACEHOLDER = 2;
    static final int TYPE_CONVERSATION = 3;
    static final int TYPE_HEADER = 4;
    static final int TYPE_BANNER = 10;
    static final int TYPE_TOP_CONVERSATION = 12;
    static final int TYPE_TOP_DIVIDER = 13;

    /** One row: its view type and what it shows (a conversation id, the banner or the header flag). */
    static final class Row {
        final int type;
        final Object item;

        Row(int type, Object item) {
            this.type = type;
            this.item = item;
        }
    }

    /** Loads rows and avatars for the holders, off the UI thread. */
    final WorkerPool throttler = new WorkerPool(new CircularDeque<Runnable>(), 1, 2);

    private final Activity activity;
    private final LinearLayoutManager layoutManager;
    private final LayoutInflater inflater;
    private final List<Row> rows = new ArrayList<>();
    private MainBannerItem bannerItem;
    private boolean headerShown = false;
    private int headerFlag = 0;
    private boolean started = false;
    private boolean dirty = false;
    private boolean resumed = false;

    public ConversationListAdapter(Activity activity, MainConversationFragment fragment, TaskQueue uiHandler,
                                   LinearLayoutManager layoutManager) {
        this.activity = activity;
        this.layoutManager = layoutManager;
        this.inflater = LayoutInflater.from(activity);
    }

    /** Starts listening to conversation and contact changes and loads the rows. */
    public void start() {
        if (!started) {
            started = true;
            MessageStore store = UserDataManager.getChatManager();
            if (store != null) {
                store.addMessageListener(this);
            }
            ContactManager contacts = UserDataManager.getContactManager();
            if (contacts != null) {
                contacts.registerListener(this, 33);
            }
        }
        reload(false);
    }

    @Override
    public void onConversationChanged(String eventType, String chatId, LinkedHashMap<String, String> participants,
                                      String groupId) {
        // the changed conversation keeps its row: rebind it, so it shows its newest message
        if (resumed) {
            reload(true);
        } else {
            dirty = true;
        }
    }

    /** A contact changed (e.g. a stranger's profile came after his request's row showed his number) or his face was saved: rebind the rows. */
    @Override
    public void onResult(int event, int reason, String[] details) {
        onConversationChanged(null, null, null, null);
    }

    /** Rebuilds the rows in the background; force also rebinds rows whose ids did not change. */
    public void reload(final boolean force) {
        throttler.execute(new Runnable() {
            @Override
            public void run() {
                final List<Row> newRows = buildRows();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (!force && sameRows(newRows)) {
                            return;
                        }
                        rows.clear();
                        rows.addAll(newRows);
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private List<Row> buildRows() {
        List<Row> result = new ArrayList<>();
        if (headerShown) {
            result.add(new Row(TYPE_HEADER, headerFlag));
        }
        MainBannerManager banners = UserDataManager.getSbManager();
        bannerItem = banners == null ? null : banners.getCurrentBanner(bannerItem);
        if (bannerItem != null && bannerItem.visible) {
            result.add(new Row(TYPE_BANNER, bannerItem));
        }
        MessageStore store = UserDataManager.getChatManager();
        if (store == null) {
            result.add(new Row(TYPE_PLACEHOLDER, null));
            return result;
        }
        List<String> pinned = store.getTopConversations();
        String[] all = store.listPeersExcluding(pinned.toArray(new String[pinned.size()]));
        for (String id : pinned) {
            result.add(new Row(TYPE_TOP_CONVERSATION, id));
        }
        if (!pinned.isEmpty() && all.length > 0) {
            result.add(new Row(TYPE_TOP_DIVIDER, null));
        }
        for (String id : all) {
            result.add(new Row(TYPE_CONVERSATION, id));
        }
        if (pinned.isEmpty() && all.length == 0) {
            result.add(new Row(TYPE_PLACEHOLDER, null));
        }
        return result;
    }

    private boolean sameRows(List<Row> other) {
        if (other.size() != rows.size()) {
            return false;
        }
        for (int i = 0; i < other.size(); i++) {
            Row a = other.get(i);
            Row b = rows.get(i);
            if (a.type != b.type || (a.item == null ? b.item != null : !a.item.equals(b.item))) {
                return false;
            }
        }
        return true;
    }

    /** Redraws the rows as they are (e.g. after the 12/24-hour setting changed). */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setHeaderFlag(int flag) {
        if (headerFlag != flag) {
            headerFlag = flag;
            if (headerShown) {
                reload(true);
            }
        }
    }

    public void setHeaderShown(boolean shown) {
        if (headerShown != shown) {
            headerShown = shown;
            reload(true);
        }
    }

    public MainBannerItem getBannerItem() {
        return bannerItem;
    }

    /** Re-reads the stored list state (pinned chats, banner) and rebuilds the rows. */
    public void loadRecommendState() {
        reload(false);
    }

    /** The position of the next conversation with unread messages below the first visible row, or -1. */
    public int findNextUnreadIndex() {
        MessageStore store = UserDataManager.getChatManager();
        if (store == null || rows.isEmpty()) {
            return -1;
        }
        int first = Math.max(0, layoutManager.findFirstVisibleItemPosition());
        int count = rows.size();
        for (int step = 1; step <= count; step++) {
            int pos = (first + step) % count;
            Row row = rows.get(pos);
            if ((row.type == TYPE_CONVERSATION || row.type == TYPE_TOP_CONVERSATION)
                    && store.getUnreadCount((String) row.item) > 0) {
                return pos;
            }
        }
        return -1;
    }

    public void onResume() {
        resumed = true;
        if (dirty) {
            dirty = false;
            reload(true);
        }
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        resumed = false;
    }

    /** A page opened from a row returned: its conversation may have changed. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            reload(false);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        reload(false);
    }

    /** Stops listening and frees the loader; the adapter is not used afterwards. */
    public void release() {
        MessageStore store = UserDataManager.getChatManager();
        if (store != null) {
            store.removeMessageListener(this);
        }
        ContactManager contacts = UserDataManager.getContactManager();
        if (contacts != null) {
            contacts.unregisterListener(this);
        }
        started = false;
        throttler.shutdown();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LoginEntry loginEntry = UserDataManager.getAccountManager() != null
                ? UserDataManager.getAccountManager().getLoginEntry() : null;
        AppSettings appSettings = UserDataManager.getUserSettings();
        EntryViewHolder holder = EntryViewHolder.createHolder(activity, this, loginEntry,
                UserDataManager.getChatManager(), UserDataManager.getContactManager(), appSettings,
                parent, viewType, inflater);
        return holder;
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        holder.item.bind(rows.get(position).item, position);
    }
}
