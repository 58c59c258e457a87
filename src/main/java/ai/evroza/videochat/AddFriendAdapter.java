/*
 * Drives the add-friend RecyclerView from a flat list of typed card models. Each model's viewType
 * picks the holder that CardViewHolder.create builds and binds. A background task gets the contact
 * manager, reads the request group and resolves each entry's state. It then hands the cards to the
 * main thread, where buildItems rebuilds the list around fixed header cards. Change callbacks from
 * the contact manager arrive through onResult and are debounced on a private HandlerThread before
 * reloading. Card actions that need a permission go through attachHolder, and updateHolderAt later
 * replays the action on the remembered holder.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Implements ResultCallback so the contact manager can push change notices, each of which
 * schedules a debounced reload.
 */
public class AddFriendAdapter extends ContactListAdapterBase implements ResultCallback, ChatHost {

    private Activity activity;
    private LayoutInflater inflater;
    private ContactManager contactManager;


    private AddFriendFragment host;
    //列表数据
    private List<TypedCardModel> items = new ArrayList<TypedCardModel>();
    /**
     * Request cards from the last load, in the order loadData built them. Only the main-thread
     * step of loadData and removeItem write it, and buildItems copies it into items.
     */
    private List<CardModelType4> requestItems = new ArrayList<>();

    //工作线程池，用于耗时 ui 数据加载
    public final WorkerPool taskQueue = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders always come from createItemHolder, which returns a CardViewHolder, so this cast
        // holds.
        bindItem((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Must run on the UI thread, since initItems checks it. The placeholder rows go in first so
     * the list has rows before any load ends. ensureContactsData then starts the manager fetch
     * without waiting, and loadData waits for that manager on its own worker thread.
     */
    public AddFriendAdapter(Activity hostActivity, AddFriendFragment parent) {
        activity = hostActivity;
        inflater = LayoutInflater.from(activity);
        host = parent;
        initItems();
        ensureContactsData(false);
        loadData();
    }

    /**
     * Seeds three placeholder cards shown until the first load completes. buildItems later
     * replaces the last one with either the request header and its cards or the empty card.
     */
    private void initItems() {
        ThreadUtils.ensureUiThread();
        items.clear();
        items.add(new CardModelType2());
        items.add(new CardModelType6());
        items.add(new CardModelType1());
    }

    /**
     * Fetches the contact manager on a dispatcher thread and registers this adapter as its
     * listener. It does nothing when a manager is already set. With sync true the calling thread
     * blocks on the latch until that task ends; with false it returns at once.
     */
    private void ensureContactsData(boolean sync) {
        if (contactManager == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    FileLogger.info("ensureContactsData------->run start "+new Date(System.currentTimeMillis()));
                    ContactManager localContactManager = UserDataManager.getContactManager();
                    // Re-checks the field under the lock because another call may have set it
                    // since the outer null check, so the adapter registers at most once.
                    synchronized (AddFriendAdapter.this) {
                        if (localContactManager != null && contactManager == null) {
                            contactManager = localContactManager;
                            contactManager.registerListener(AddFriendAdapter.this, 25);
                        }
                    }
                    // Counted down even when no manager was found, so a synchronous waiter is
                    // always released; it then sees contactManager still null.
                    latch.countDown();
                    FileLogger.info("ensureContactsData------->run end "+new Date(System.currentTimeMillis()));
                }
            });
            if (sync) {
                try {
                    // If the wait is interrupted, the exception is printed and the method returns,
                    // possibly before the field is set.
                    latch.await();
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs off the UI thread except for the final hand-off. It waits for the manager, clears three
     * groups and reads the recommend_and_request members, turning each hid into a request card
     * whose count is that contact's state. The array is walked from its last element down, so hids
     * {a, b, c} give cards c, b, a. A null or empty array yields an empty list, which makes
     * buildItems show the empty card.
     */
    public void loadData() {

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                FileLogger.info("loadData------->load start: "+new Date(System.currentTimeMillis()));
                ensureContactsData(true);
                // When the synchronous wait ends without a manager, nothing is loaded and the list
                // keeps its current items.
                if (contactManager == null) {
                    return;
                }
                contactManager.clearGroupMembers(
                        "contact.group.name.recommend");
                contactManager.clearGroupMembers(
                        "contact.group.name.invite_contact");
                contactManager
                        .clearGroupMembers("contact.group.name.recommend_and_request");

                final String[] hidArray = contactManager
                        .getGroupMemberArray("contact.group.name.recommend_and_request");

                final List<CardModelType4> list = new ArrayList<>();
                if (hidArray != null && hidArray.length > 0) {
                    for (int i = hidArray.length - 1; i >= 0; i--) {
                        String hid = hidArray[i];
                        CardModelType4 cardModelType4 = new CardModelType4();
                        cardModelType4.label = hid;

                        // One contact-state lookup per hid, done here on the worker thread rather
                        // than during binding.
                        resolveItem(cardModelType4);

                        list.add(cardModelType4);
                    }
                }
                // items and requestItems are only touched on the main thread, so the finished list
                // is handed over there. If the host is gone by then, the result is dropped.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityFinishing()) {
                            return;
                        }

                        FileLogger.info("loadData------->load end: "+new Date(System.currentTimeMillis()));
                        // Replaced as a whole, so each reload discards cards removed since the
                        // previous load.
                        requestItems.clear();
                        requestItems.addAll(list);

                        refreshItems();
                    }
                });

            }
        });
    }

    /**
     * Reads the field once into a local so the check and the call see the same value. With no
     * manager the count keeps its default.
     */
    private void resolveItem(CardModelType4 cardModelType4) {
        ContactManager localContactManager = contactManager;
        if (localContactManager == null) {
            return;
        }
        cardModelType4.count = ContactHelper
                .getContactState(localContactManager, cardModelType4.label);
    }


    /**
     * Matches by identity, not equals, so only the exact instance held in items is found. Null or
     * absent models give -1.
     */
    private int indexOfItem(TypedCardModel item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if(item == items.get(i)){
                return i;
            }

        }
        return -1;
    }

    /**
     * Types 1 to 3 are removed from items only. Type 4 is removed from requestItems and the list is
     * then rebuilt, with a full refresh when the last request goes. Unknown types throw only when
     * debug flags are on; otherwise they are
     * ignored.
     */
    public void removeItem(TypedCardModel item) {
        // The position is taken before any change, because buildItems replaces every model. A
        // model no longer in items is ignored.
        int pos = indexOfItem(item);
        if (pos < 0) {
            return;
        }
        switch (item.viewType) {

            case 1:
            case 2:
            case 3:
                items.remove(item);
                notifyItemRemoved(pos);
                return;
            case 4:
                requestItems.remove(item);
                // Removing the last request swaps the header and request rows for the empty card,
                // which changes more than one row, so a full refresh is sent.
                if (requestItems.isEmpty()) {
                    buildItems(true);
                    return;
                }
                break;
            default:
                if (DebugFlags.enabled) {
                    throw new IllegalArgumentException("Removed item illegal : " + item.viewType);
                }
                return;
        }
        // With requests left, the list is rebuilt silently and exactly one row disappears at pos.
        // Example: items [2, 6, 7, r1, r2], removing r1 at 3 gives [2, 6, 7, r2] and
        // notifyItemRemoved(3).
        buildItems(false);
        notifyItemRemoved(pos);
    }

    private void refreshItems() {

        buildItems(true);
    }

    /**
     * Rebuilds items on the UI thread: the two fixed cards, then either the request header
     * followed by every request card, or the empty card. New header instances are made on each
     * call. With notify false the caller must send its own change notice.
     */
    private void buildItems(boolean notify) {
        ThreadUtils.ensureUiThread();
        items.clear();
        final boolean canDisplayRequests = requestItems.size() > 0;
        items.add(new CardModelType2());
        items.add(new CardModelType6());
        if (canDisplayRequests) {
            FileLogger.info("notifyAddFriendItemChanged------->Request");
            items.add(new CardModelType7());
            for (CardModelType4 item : requestItems) {
                items.add(item);
            }
        }

        // Exactly one of the two branches runs on each call, so the list ends with either the
        // request section or the empty card, never both.
        if (!canDisplayRequests) {
            FileLogger.info("notifyAddFriendItemChanged------->Empty");
            items.add(new CardModelType3());
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }

    public boolean isRequestsEmpty() {
        return requestItems.size() == 0;
    }

    /**
     * The manager passed here may still be null if the background fetch has not finished when the
     * first holders are created.
     */
    public CardViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return CardViewHolder
                .create(activity, this, contactManager, parent, viewType, inflater);
    }

    public void bindItem(CardViewHolder holder, int position) {
        TypedCardModel cardModel = items.get(position);
        holder.card.bindItem(cardModel, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The model's viewType doubles as the RecyclerView view type, so it is the value
        // createItemHolder receives.
        return items.get(position).viewType;
    }

    public boolean isActivityFinishing() {
        // A released or missing host counts as finishing, so posted UI work stops short after
        // release.
        return (host != null) ? host.isActivityFinishing() : true;
    }

    public AddFriendFragment getHost() {
        return host;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Stops the task queue and unregisters the adapter on a worker thread, fetching the manager if
     * the field was never set. It cancels a pending debounced reload, quits that thread, then
     * drops activity and host. Afterwards isActivityFinishing returns true and a late reload finds
     * no activity.
     */
    public void release() {
        taskQueue.shutdown();

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager localContactManager = contactManager;
                if (localContactManager == null) {
                    localContactManager = UserDataManager.getContactManager();
                }
                if (localContactManager != null) {
                    localContactManager.unregisterListener(AddFriendAdapter.this);
                }
            }
        });
        if (workHandler != null) {
            if (reloadTask != null) {
                workHandler.removeCallbacks(reloadTask);
            }
            workHandler.getLooper().quit();
            workHandler = null;
        }
        activity = null;
        host = null;
    }

    /**
     * Created lazily by the first onResult; release quits its looper and clears it.
     */
    private Handler workHandler = null;
    private Runnable reloadTask = null;

    @Override
    public void onResult(int action, int stateCode, String[] hids) {
        if (workHandler == null) {
            HandlerThread th = new HandlerThread("a");
            th.start();
            workHandler = new Handler(th.getLooper());
        }
        if (reloadTask == null) {
            reloadTask = new Runnable() {
                @Override
                public void run() {
                    Activity localActivity = activity;
                    // Skips the reload once release has cleared the activity or the activity is
                    // finishing.
                    if (localActivity != null && !localActivity.isFinishing()) {
                        loadData();
                    }
                }
            };
        }
        // avoid invoke all callbacks
        workHandler.removeCallbacks(reloadTask);
        workHandler.postDelayed(reloadTask, 450);
    }

    /**
     * The holder whose action last went through attachHolder; updateHolderAt replays the action on
     * it.
     */
    private BaseCardHolder currentHolder;

    /**
     * Returns true when a permission request was started, so the holder should wait for
     * updateHolderAt. viewId 2 checks only read-contacts. 16 checks camera first and, if that
     * needs no request, read-contacts too. Any other id returns false at once. The holder is
     * stored for every id, including those that return false.
     */
    public boolean attachHolder(BaseCardHolder holder, int viewId) {
        currentHolder = holder;
        if (viewId != 2) {
            if (viewId != 16) {
                return false;
            }
            if (PermissionChecker3
                    .requestCameraForActivity(activity, viewId)) {
                return true;
            }
        }

        if (PermissionChecker3
                .requestReadContactsPermission(host,viewId)) {
            return true;
        }

        return false;
    }

    /**
     * Posts to the main thread so the stored holder's action always runs there, whichever thread
     * calls this; a null holder is skipped.
     */
    public void updateHolderAt(final int viewId) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if(currentHolder != null){
                    currentHolder.onAction(viewId);
                }
            }
        });
    }
}
