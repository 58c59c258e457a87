package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The rows of a search result page (MessageListFragment). FtsRecord.type picks the row: 0 a
 * "see more" footer of the section entry.type, 1 a line of text (convId), 2 the "search for"
 * row (msgId is the keyword), 3 an empty spacer, 4 a result, shown by the holder of its
 * entry.type (1 contact, 2 conversation, 3 group member, 4 messages of a conversation,
 * 10 call log, 11 official account).
 */
public class ChatDataSource extends RecyclerView.Adapter<ChatDataSource.RowHolder> {
    static final int ROW_MORE = 0;
    static final int ROW_TEXT = 1;
    static final int ROW_SEARCH = 2;
    static final int ROW_EMPTY = 3;
    static final int ROW_RESULT = 4;
    private static final int RESULT_BASE = 100;

    /** Shortest time between two calls started from the results, in ms. */
    private static final long ACTION_INTERVAL = 1000L;

    static class RowHolder extends RecyclerView.ViewHolder {
        final BaseContactViewHolder row;

        RowHolder(BaseContactViewHolder row) {
            super(row.rootView);
            this.row = row;
        }
    }

    private final Activity activity;
    private final BaseFragment2 fragment;
    private final TaskRunner taskRunner;
    private final LayoutInflater inflater;
    private final HashSet<String> loadedAvatarIds = new HashSet<String>();
    private List<FtsRecord> items = new ArrayList<FtsRecord>();
    private long lastActionTime = 0L;

    public ChatDataSource(Activity activity, BaseFragment2 fragment, TaskRunner taskRunner) {
        this.activity = activity;
        this.fragment = fragment;
        this.taskRunner = taskRunner;
        this.inflater = LayoutInflater.from(activity);
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    /**
     * The users whose round avatar has been shown already, shared by all rows.
     */
    public HashSet<String> getLoadedAvatarIds() {
        return loadedAvatarIds;
    }

    public void setItems(List<FtsRecord> items) {
        this.items = items == null ? new ArrayList<FtsRecord>() : items;
        notifyDataSetChanged();
    }

    /**
     * Shows a new result list kept from the cache; the avatars shown so far stay loaded.
     */
    public void updateItems(List<FtsRecord> items) {
        setItems(items);
    }

    public boolean canRespondToAction() {
        return System.currentTimeMillis() - lastActionTime >= ACTION_INTERVAL;
    }

    public void setLastActionTime(long time) {
        lastActionTime = time;
    }

    /**
     * The peer's time zone offset (e.g. "+08:00") as last reported, or "".
     */
    public String getTimeZone(String userId) {
        ContactManager contacts = UserDataManager.getContactManager();
        return contacts == null ? "" : contacts.getContactTimeZone(userId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FtsRecord record = items.get(position);
        if (record.type == ROW_RESULT && record.entry != null) {
            return RESULT_BASE + record.entry.type;
        }
        return record.type;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(createRow(parent, viewType));
    }

    private BaseContactViewHolder createRow(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ROW_MORE:
                return new SearchHeaderViewHolder(parent, inflater, R.layout.data_fts_more);
            case ROW_TEXT:
                return new TextHolder(parent, inflater, R.layout.data_fts_text);
            case ROW_SEARCH:
                return new SearchEntryViewHolder(activity, parent, inflater, R.layout.data_fts_text);
            case ROW_EMPTY:
                return new EmptyHolder(parent, inflater, R.layout.data_fts_empty);
            default:
                break;
        }
        com.dalveno.library.entry.LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        MessageStore messages = UserDataManager.getMessageStore();
        ContactManager contacts = UserDataManager.getContactManager();
        AppSettings settings = UserDataManager.getAppSettings();
        int entryType = viewType - RESULT_BASE;
        switch (entryType) {
            case 1:
                return new MessageHolder(activity, this, fragment, login, messages, contacts, settings, parent, entryType, inflater, R.layout.data_fts_row);
            case 2:
                return new TbhHolder(activity, this, fragment, login, messages, contacts, settings, parent, entryType, inflater, R.layout.data_fts_row);
            case 3:
                return new GroupHolder(activity, this, fragment, login, messages, contacts, settings, parent, entryType, inflater, R.layout.data_fts_row);
            case 4:
                return new SearchMessageViewHolder(activity, this, fragment, login, messages, contacts, settings, parent, entryType, inflater, R.layout.data_fts_row);
            case 10:
                return new ContactViewHolder(activity, this, fragment, login, messages, contacts, settings, parent, entryType, inflater, R.layout.data_fts_call_row);
            case 11:
                return new SubscriptionHolder(activity, this, fragment, login, messages, contacts, settings, parent, entryType, inflater, R.layout.data_fts_row);
            default:
                return new EmptyHolder(parent, inflater, R.layout.data_fts_empty);
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.row.bindItem(items.get(position), position);
    }
}
