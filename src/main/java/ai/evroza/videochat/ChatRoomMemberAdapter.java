/*
 * Supplies chat room members to a ListView page by page. When scrolling nears the end, the adapter
 * posts LoadMoreTask to the loader Handler. loadMembers, which must run on that handler's thread,
 * fetches up to 30 member ids per page, refreshes their profiles, and posts the resolved
 * ContactEntry objects to the UI thread. There, addMembers appends only accounts not already
 * listed. Rows are MemberCellView instances, kept by position in cellViews so scroll callbacks can
 * rebind the visible ones. The scroll fields are written on the UI thread and read by the loader
 * and by the cells' avatar tasks.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.HashSet;

class ChatRoomMemberAdapter extends BaseAdapter
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * The context must be an Activity. The handler's looper is the only thread on which
     * loadMembers will run.
     */
    public ChatRoomMemberAdapter(Context context,
                              Handler handler,
                              String roomId,
                              String selfId) {
        this.activity = (Activity) context;
        this.handler = handler;
        this.roomId = roomId;
        this.selfId = selfId;
    }

    public int getCount() {
        return members.size();
    }

    public Object getItem(int position) {
        if (position >= 0 && position <= members.size()) {
            return members.get(position);
        }
        FileLogger.error("error: get invalid item: " + position + ", size: " + members.size());
        return null;
    }

    /**
     * Returns the contact's number, or -1 when getItem yields null. Because hasStableIds is true,
     * the list treats that number as the row's identity.
     */
    public long getItemId(int position) {
        ContactEntry entry = (ContactEntry) getItem(position);
        return entry != null ? entry.number : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView is reused only if it is a MemberCellView; anything else gets a fresh cell.
        MemberCellView ret = null;
        if (convertView == null || !(convertView instanceof MemberCellView)) {
            ret = new MemberCellView(activity, this);
        } else {
            ret = (MemberCellView) convertView;
        }

        // Resetting boundPosition forces bind to refresh, even if the recycled cell last showed
        // this same index; bind skips when the two match.
        ret.boundPosition = -1;
        ret.bind(this, position);
        // Records the view last returned for each position, so scroll callbacks can rebind it
        // later.
        cellViews.put(position, ret);
        return ret;
    }

    /**
     * The work is handed to ThreadDispatcher because openChat asserts it is not on the UI thread.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ContactEntry entry = (ContactEntry) getItem(position);
        if (entry != null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    openChat(entry);
                }
            });
        }
    }

    /**
     * Returns quietly if the activity is gone or finishing. For the user's own account, it posts
     * the MeEditorFragment launch to the main thread. Any other account has its profile opened
     * straight from this thread, with the room id and a source tag in the arguments.
     */
    void openChat(ContactEntry entry) {
        ThreadUtils.ensureNonUiThread();
        final Activity act = activity;
        if (act == null || act.isFinishing()) {
            return;
        }

        // Fetched lazily; MemberCellView also reads this field to look up cached avatars.
        if (contactManager == null) {
            contactManager = UserDataManager.getContactManager();
        }

        if (entry.account.equals(selfId)) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putString("extra_from_toMeEditor", "from.chatroom.toMeEditor");
                    DalvenoContainerActivity.presentFragmentWithAnim(act, MeEditorFragment.class, args, 1);
                }
            });
        } else {
            Bundle args = new Bundle();
            args.putString("group.id", roomId);
            args.putString("extra_from", "from.chatroom");
            ProfileFragment.openProfile(act, entry.account, false, "Group", args, 1);
        }
    }

    final Handler handler;
    final Activity activity;

    final String roomId;
    final String selfId;

    ContactManager contactManager;

    final CircularDeque<String> memberIds = new CircularDeque<>(256);

    /**
     * The next server page to request; it advances only when a page returns ids.
     */
    int pageIndex = 0;
    final CircularDeque<ContactEntry> members = new CircularDeque<>(256);
    /**
     * Holds the accounts already in members, so addMembers can drop duplicates; it is only touched
     * on the UI thread.
     */
    final HashSet<String> memberIdSet = new HashSet<>();

    int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    int firstVisible = 0;
    /**
     * lastVisible is exclusive: it equals firstVisible plus the visible count.
     */
    int lastVisible = 0;
    int totalCount = 0;
    /**
     * Once false, no further pages are fetched. It is cleared when login or network is missing,
     * when a page is empty, or when no ids resolve to contacts.
     */
    boolean hasMore = true;

    final SparseArray<MemberCellView> cellViews = new SparseArray<>(100);
    LoadMoreTask loadMoreTask = new LoadMoreTask();

    /**
     * On idle, rows in [firstVisible, lastVisible) are rebound. Cells that got only the default
     * avatar during a fling kept their old boundPosition, so they now fetch the real one.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // refresh visible views
                for (int i = firstVisible; i < lastVisible; i++) {
                    MemberCellView mcv = cellViews.get(i);
                    if (mcv != null) {
                        mcv.bind(this, i);
                    }
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        // refresh first visible view & last visible view
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (firstVisible != firstVisibleItem) {
                MemberCellView mcv = cellViews.get(firstVisibleItem);
                if (mcv != null) {
                    mcv.bind(this, firstVisibleItem);
                }
            }

            if (lastVisible != firstVisibleItem + visibleItemCount) {
                // currLast is inclusive. For example, first 10 and count 8 give lastVisible 18 and
                // currLast 17.
                int currLast = firstVisibleItem + visibleItemCount - 1;
                MemberCellView mcv = cellViews.get(currLast);
                if (mcv != null) {
                    mcv.bind(this, currLast);
                }
            }
        }

        firstVisible = firstVisibleItem;
        lastVisible = firstVisibleItem + visibleItemCount;
        totalCount = totalItemCount;

        // canLoad stays false until the task runs, so scroll callbacks can't queue repeated loads.
        // removeCallbacks keeps at most one copy pending.
        if (hasMore && loadMoreTask.canLoad) {
            // Example: with 30 members, totalItemCount 30 and lastVisible 26, remains is 31. That
            // exceeds both totals, so a load is scheduled.
            int remains = lastVisible + 5;
            if (remains > totalItemCount && remains >= members.size()) {
                loadMoreTask.canLoad = false;
                handler.removeCallbacks(loadMoreTask);
                handler.post(loadMoreTask);
                FileLogger.info("schedule to load more data - visible: " + firstVisible + " --> " + lastVisible + ", total: " + totalCount);
            }
        }
    }

    class LoadMoreTask implements Runnable {
        public boolean canLoad = true;
        @Override
        public void run() {
            // canLoad is reset before loading, so scrolling may queue the next page meanwhile. The
            // handler's single thread still runs loads one at a time.
            canLoad = true;
            loadMore();
        }
    }

    /**
     * Any failure is logged and swallowed, so a bad page doesn't kill the loader thread.
     */
    public synchronized void loadMore() {
        try {
            loadMembers();
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("failed load more data", e);
        }
    }

    /**
     * Returns how many entries were resolved and posted to the UI thread, or 0 when nothing was
     * loaded.
     */
    int loadMembers() {
        ThreadUtils.ensureNonUiThread();

        // Runs only on the handler's looper and throws on any other thread.
        if (handler.getLooper() != Looper.myLooper()) {
            FileLogger.error("could not load data from thread: " + Looper.myLooper());
            throw new RuntimeException("could not load data from thread: " + Looper.myLooper());
        }

        final int BatchCount = 30;

        if (!hasMore) {
            FileLogger.info("no more data available");
            return 0;
        }

        // the chat room may had too much members, the extra member will be loaded when needed
        if (lastVisible + BatchCount < members.size()) {
            return 0;
        }

        if (contactManager == null) {
            contactManager = UserDataManager.getContactManager();
        }

        final LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        if (login == null || !login.isLoggedIn() || !NetworkMonitor.isConnected()) {
            // Missing login or network stops paging for the adapter's whole lifetime, not just for
            // this call.
            hasMore = false;
            FileLogger.info("no network or not login, stop loading more data");
            return 0;
        }

        CircularDeque<String> memberIds = new CircularDeque<>();
        try {
            ChatRoomApi.listChatRoomMembers(login, roomId, pageIndex, BatchCount, memberIds);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed load chat room members: " + roomId + ", page:" + pageIndex, e);
            return 0;
        } finally {
            if (!memberIds.isEmpty()) {
                pageIndex++;
            }
        }

        if (memberIds.isEmpty()) {
            FileLogger.info("no more data found for room: " + roomId);
            hasMore = false;
            return 0;
        }

        // Profiles are refreshed first so the getContact lookups below can find these members.
        contactManager.refreshContactProfilesFull(memberIds.toArray(new String[memberIds.size()]), false, false);

        final CircularDeque<ContactEntry> cList = new CircularDeque<>();
        final int count = memberIds.size();
        for (int i = 0; i < count; i++) {
            String member = memberIds.get(i);
            ContactEntry entry = contactManager.getContact(member);
            if (entry != null) {
                boolean isFriend = contactManager.isMainContact(entry.account);
                // Each entry is tagged with whether the account is a main contact, under the
                // "tag.is_friend" extra.
                entry.extras.put("tag.is_friend", isFriend);
                cList.addLast(entry);
            }
        }

        // If ids came back but none resolved to a contact, loading still stops for good.
        if (cList.isEmpty()) {
            hasMore = false;
            handler.removeCallbacks(loadMoreTask);
            FileLogger.info("no more data available, stop loading");
        } else {
            final ContactEntry[] loaded = cList.toArray(new ContactEntry[cList.size()]);
            FileLogger.info("load more data finished with: " + loaded.length);
            // Entries go to the UI thread, since members and memberIdSet are only changed there.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    addMembers(loaded);
                }
            });
        }

        return cList.size();
    }

    /**
     * UI thread only. Null entries are skipped, and an account already present is logged and
     * dropped. notifyDataSetChanged runs for any non-empty array, even when nothing new was added.
     */
    public void addMembers(ContactEntry... members) {
        ThreadUtils.ensureUiThread();
        if (members == null || members.length == 0) {
            return;
        }

        final int oldSize = this.members.size();
        boolean hasAdded = false;
        for (ContactEntry member : members) {
            if (member == null) {
                continue;
            }

            if (memberIdSet.contains(member.account)) {
                FileLogger.info("duplicated contact found, remove it: "
                        + member.account + ", "
                        + member.getMaskedDisplayName() + ", "
                        + member.number);
            } else {
                memberIdSet.add(member.account);
                this.members.addLast(member);
                hasAdded = true;
            }
        }

        if (hasAdded) {
            FileLogger.info("new members added, total: " + oldSize + " --> " + this.members.size());
        }

        notifyDataSetChanged();
    }
}
