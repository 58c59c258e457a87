/*
 * Lists the call history with one peer, keyed by hid, in a RecyclerView. A background task reads
 * the peer's call entries from the chat MessageStore and sorts them into a within-last-week group
 * and an older group, each led by a header row. The finished list is then swapped into items on
 * the main thread. The adapter registers itself as a MessageStore callback, so onMessage reloads
 * the list whenever a call-log message for this peer arrives, and unregister removes that
 * callback. Row views come from CallLogViewHolder.createHolder, chosen by each item's viewType.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CallLogAdapter extends RecyclerView.Adapter implements MessageCallback {
    private LayoutInflater inflater;
    private MessageStore messageManager;
    private ProfileCallLogFragment host;
    private String hid;
    private Activity activity;
    private List<CallLogItem> items = new ArrayList<CallLogItem>();

    /**
     * The constructor starts the store fetch without waiting, so it never blocks the calling
     * thread; loadCallLogs waits for the store on its own background thread instead.
     */
    public CallLogAdapter(String hid, Activity activity, final ProfileCallLogFragment host) {
        this.hid = hid;
        this.activity = activity;
        this.host = host;
        this.inflater = LayoutInflater.from(activity);
        loadMessageManager(false);
        loadCallLogs();
    }

    /**
     * Fetching the store and registering the callback run on a background thread. The latch lets a
     * caller passing wait true block until that attempt has finished, whether or not it found a
     * store. The re-check of messageManager inside the task skips a second registration when an
     * earlier fetch has already set the field. If await throws, the error is logged and the method
     * returns, possibly before the field is set.
     */
    private void loadMessageManager(final boolean wait) {
        if (messageManager == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    MessageStore mgr = UserDataManager.getChatManager();
                    if (mgr != null && messageManager == null) {
                        messageManager = mgr;
                        messageManager.addCallback(CallLogAdapter.this, 1);
                    }
                    latch.countDown();
                }
            });
            if (wait) {
                try {
                    latch.await();
                } catch (Throwable t) {
                    FileLogger.info("MessageData error = " + t);
                }
            }
        }
    }

    public void loadCallLogs() {
        if (TextUtils.isEmpty(hid)) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // A missing or finishing activity ends the load and drops the store callback, so
                // later messages stop triggering reloads.
                if (activity == null || activity.isFinishing()) {
                    if (messageManager != null) {
                        messageManager.removeCallback(CallLogAdapter.this);
                    }
                    return;
                }

                // Blocks until the store fetch finishes; with no store yet, nothing is loaded.
                loadMessageManager(true);
                if (messageManager == null) {
                    return;
                }
                List<MessageEntry> callLogItems = messageManager.listCallLogs(hid);
                // A null list leaves the shown rows as they are, while an empty list ends with an
                // empty groupList that clears them.
                if (callLogItems == null) {
                    return;
                }
                List<CallLogItem> recentList = new ArrayList<CallLogItem>();
                List<CallLogItem> oldList = new ArrayList<CallLogItem>();
                for (int index = 0; index < callLogItems.size(); index++) {
                    MessageEntry message = callLogItems.get(index);
                    if (message == null) {
                        continue;
                    }
                    if (DebugFlags.enabled) {
                        String timeText = FormatUtils.formatRelativeDateTime(activity, message.timestamp);
                        String description = "CallLogs index = " + index + ", time = " + timeText;
                        FileLogger.info(description);
                    }

                    CallLogItem item = new CallLogItem(CallLogItem.TYPE_CALL);
                    item.hid = hid;
                    item.type = message.type;
                    item.duration = message.duration;
                    item.time = message.timestamp;
                    item.message = message;

                    // Entries keep their store order inside each group. For example, five entries
                    // where only the first two are within the last week give seven rows: recent
                    // header, entry 1, entry 2, old header, entries 3 to 5.
                    if (DateTimeUtils.isWithinLastWeek(item.time)) {
                        recentList.add(item);
                    } else {
                        oldList.add(item);
                    }
                }
                // Each non-empty group is preceded by its header row
                final List<CallLogItem> groupList = new ArrayList<CallLogItem>();
                if (recentList.size() > 0) {
                    groupList.add(new CallLogItem(CallLogItem.TYPE_HEADER_RECENT));
                    groupList.addAll(recentList);
                }
                if (oldList.size() > 0) {
                    groupList.add(new CallLogItem(CallLogItem.TYPE_HEADER_OLD));
                    groupList.addAll(oldList);
                }
                // items is replaced only on the main thread, right before notifyDataSetChanged, so
                // getItemCount and binding always match what RecyclerView was last told.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            if (messageManager != null) {
                                messageManager.removeCallback(CallLogAdapter.this);
                            }
                            return;
                        }

                        items = groupList;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Each holder receives messageManager as it stands at this call, not any value set later.
     */
    public CallLogViewHolder createCallLogViewHolder(final ViewGroup viewGroup, int type) {
        return CallLogViewHolder.createHolder(activity, this.host, this, this.messageManager, viewGroup, type, inflater);
    }

    public void bindCallLogViewHolder(CallLogViewHolder callLogViewHolder, int index) {
        CallLogItem item = items.get(index);
        callLogViewHolder.holder.bind(item, index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int index) {
        // The returned viewType is the type later passed to onCreateViewHolder, which picks the
        // header or call row holder.
        CallLogItem item = items.get(index);
        return item.viewType;
    }

    public void unregister() {
        if (messageManager != null) {
            messageManager.removeCallback(CallLogAdapter.this);
        }
    }

    @Override
    public void onMessage(int event, int result, String peer, MessageEntry message) {
        // Only event code 1 for this hid with a non-null call-log message reloads, and the reload
        // rebuilds the whole list rather than inserting the one entry.
        if (event == 1 && peer != null && peer.equals(hid) && message != null && message.isCallLog()) {
            loadCallLogs();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        bindCallLogViewHolder((CallLogViewHolder)viewHolder, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createCallLogViewHolder(viewGroup, type);
    }
}
