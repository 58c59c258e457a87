/*
 * Adapter for a wallet symbol page. reload puts the fixed rows in place at once, then the
 * TaskQueue worker loads the symbol config, first the stored copy and then a fetched one. Each
 * config updates the count row and adds, updates or removes the official group and project info
 * rows. Those list changes are posted to the UI thread and find their rows by type. A deposit
 * broadcast reruns the config load, and release unregisters that listener and shuts down the
 * holders' executor.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.WalletSymbolConfigEntry;
import com.dalveno.library.entry.WalletSymbolInviteLinkConfigEntry;

import java.util.ArrayList;
import java.util.List;

public class WalletSymbolAdapter extends RecyclerView.Adapter<WalletSymbolViewHolder> {
    private LayoutInflater inflater;
    private Activity activity;
    private DonateConfig walletService;
    private WalletTransactionFragment listener;
    private String accountId;
    private final TaskQueue taskRunner;
    /**
     * Executor handed to every view holder by onCreateViewHolder and shut down in release; the
     * adapter's own config loads go through taskRunner instead.
     */
    private final TaskExecutor taskQueue = new TaskExecutor(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    private List<CoinItem> items = new ArrayList<>();
    /**
     * Adapter-owned row objects: symbolItem is recreated by each buildItems, while projectItem and
     * groupItem are created once and refreshed by each config.
     */
    private CoinItem symbolItem;
    private CoinItem projectItem;
    private CoinItem groupItem;

    public WalletSymbolAdapter(Activity activity, WalletTransactionFragment listener, DonateConfig walletService, String accountId, TaskQueue taskRunner) {
        this.activity = activity;
        this.listener = listener;
        this.inflater = LayoutInflater.from(activity);
        this.accountId = accountId;
        this.taskRunner = taskRunner;
        this.walletService = walletService;
        // Stays registered for the adapter's whole life, so release must be called to remove it.
        Broadcasts.register(this.depositListener, "EVENT_SOURCE_KEY_DEPOSITE_NOTIFYCATION");
    }

    public void reload() {
        refreshItems();
    }

    private BroadcastListener depositListener = new BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            // Null intents and other actions are ignored, and nothing runs when no taskRunner was
            // given.
            if(null == intent) {
                return;
            }

            if("EVENT_SOURCE_KEY_DEPOSITE_NOTIFYCATION".equals(intent.getAction())) {
                if (taskRunner != null) {
                    taskRunner.post(new SafeTask() {
                        @Override
                        public void execute() {
                            refreshWalletInfo();
                        }
                    });
                }
            }

        }
    };

    private void refreshItems() {
        buildItems();
        // Unlike the broadcast path, this posts without a null check, so reload needs a non-null
        // taskRunner; the worker skips the load once the activity is finishing.
        taskRunner.post(new SafeTask() {
            @Override
            public void execute() {
                if (!isActivityAlive()) {
                    return;
                }
                refreshWalletInfo();
            }
        });
    }

    // item view types: 2 banner, 3 info, 4 action, 5 symbol count, 6 official group, 7 project info
    private void buildItems() {

        // Rows are built in this order, so positions 0 to 3 hold types 3, 2, 4 and 5; group and
        // project rows are appended later.
        List<CoinItem> symbolInfos = new ArrayList<>();

        CoinItem address = new CoinItem(3);
        address.coinId = address.coinCode = accountId;
        symbolInfos.add(address);

        CoinItem banner = new CoinItem(2);
        banner.coinId = banner.coinCode = accountId;
        symbolInfos.add(banner);

        CoinItem action = new CoinItem(4);
        action.coinId = action.coinCode = accountId;
        symbolInfos.add(action);

        symbolItem = new CoinItem(5);
        symbolItem.coinId = symbolItem.coinCode = accountId;
        symbolInfos.add(symbolItem);

        // Clearing drops any group or project rows from earlier loads; they come back only when a
        // config reapplies them.
        items.clear();
        items.addAll(symbolInfos);
        notifyDataSetChanged();
    }

    /**
     * Must run off the UI thread. The stored config is applied first for a quick display, then the
     * fetched one, so rows may update twice; without an account manager or login nothing is
     * applied.
     */
    public void refreshWalletInfo() {
        ThreadUtils.ensureNonUiThread();

        if (walletService == null) {
            walletService = ServiceLocator.getWalletManager();
        }
        AccountManager2 am = ServiceLocator.getAccountManager();
        if (am == null) {
            return;
        }
        LoginEntry loginEntry = am.getLoginEntry();
        if (loginEntry == null) {
            return;
        }
        WalletSymbolConfigEntry symbolConfigEntry = walletService.getSymbolConfig(accountId);
        applyConfig(symbolConfigEntry);
        symbolConfigEntry = walletService.fetchSymbolConfig(loginEntry, activity, accountId);
        applyConfig(symbolConfigEntry);
    }

    private void applyConfig(WalletSymbolConfigEntry symbolConfigEntry) {
        // A missing config leaves all rows as they are.
        if (symbolConfigEntry == null) {
            return;
        }
        // Order matters for appends: with neither row present and both needed, the list becomes
        // types 3, 2, 4, 5, 6, 7.
        updateSymbolItem(symbolConfigEntry);
        updateGroupItem(symbolConfigEntry);
        updateProjectItem(symbolConfigEntry);
    }

    private void updateSymbolItem(WalletSymbolConfigEntry symbolConfigEntry) {
        if (symbolItem == null) {
            return;
        }
        // The count is written here on the worker thread; the UI step copies it into the type-5
        // row, or appends symbolItem if that row is missing.
        symbolItem.count = symbolConfigEntry.incomingCount;
        taskRunner.postToUi(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                int idx = indexOfType(5);
                if (idx == -1) {
                    items.add(symbolItem);
                    notifyItemInserted(items.size() - 1);
                } else {
                    items.get(idx).count = symbolItem.count;
                    notifyItemChanged(idx);
                }
            }
        });
    }

    private void updateProjectItem(WalletSymbolConfigEntry symbolConfigEntry) {
        if (!TextUtils.isEmpty(symbolConfigEntry.link)) {
            if (projectItem == null) {
                projectItem = new CoinItem(7);
            }
            projectItem.coinId = projectItem.coinCode = accountId;
            projectItem.projectUrl = symbolConfigEntry.link;
            // On the UI thread, the first time the row is appended and its show event reported;
            // later configs copy id and url into the existing row.
            taskRunner.postToUi(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    int idx = indexOfType(7);
                    if (idx == -1) {
                        items.add(projectItem);
                        notifyItemInserted(items.size() - 1);
                        WalletReporter.reportSimple("YeeWalletProjectInfoShow", accountId);
                    } else {
                        CoinItem projectItem2 = items.get(idx);
                        projectItem2.coinId = projectItem2.coinCode = projectItem.coinId;
                        projectItem2.projectUrl = projectItem.projectUrl;
                        notifyItemChanged(idx);
                    }
                }
            });
        } else {
            // An empty link removes the project row if one is present.
            taskRunner.postToUi(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    int idx = indexOfType(7);
                    if (idx != -1) {
                        items.remove(idx);
                        notifyItemRemoved(idx);
                    }
                }
            });
        }
    }

    /**
     * Returns [group hid, invite link], each empty when nothing matches. The first group id,
     * formatted as a hid, that the user is in wins; only if none matches are invite links scanned
     * in order, taking the first with empty rules or with rules that evaluate true. Example:
     * groupIds [a, b] with membership only in b gives [b, ""]. groupIds and inviteLinks must be
     * non-null.
     */
    private String[] pickLinks(WalletSymbolConfigEntry symbolConfigEntry) {
        String[] res = new String[2];
        ContactManager contactManager = ServiceLocator.getContactManager();
        String gid = "";
        String inviteLink = "";
        for (int i = 0; i < symbolConfigEntry.groupIds.size(); i++) {
            String hid = IdUtils.formatHid(symbolConfigEntry.groupIds.get(i));
            if (contactManager != null && !TextUtils.isEmpty(hid) && contactManager.isSelfInGroup(hid)) {
                gid = hid;
                break;
            }
        }
        if (TextUtils.isEmpty(gid)) {
            RuleEvaluator evaluator = new RuleEvaluator();
            for (int i = 0; i < symbolConfigEntry.inviteLinks.size(); i++) {
                WalletSymbolInviteLinkConfigEntry configEntry = symbolConfigEntry.inviteLinks.get(i);
                if (TextUtils.isEmpty(configEntry.rules)) {
                    inviteLink = configEntry.inviteLink;
                    break;
                }
                if (evaluator.evaluate(configEntry.rules)) {
                    inviteLink = configEntry.inviteLink;
                    break;
                }
            }
        }
        res[0] = gid;
        res[1] = inviteLink;
        return res;
    }

    /**
     * The group row is shown when either a joined group or an invite link exists, and removed when
     * both are empty; the show event is reported only when the row is first appended.
     */
    private void updateGroupItem(WalletSymbolConfigEntry symbolConfigEntry) {
        String[] groups = pickLinks(symbolConfigEntry);

        if (TextUtils.isEmpty(groups[0]) && TextUtils.isEmpty(groups[1])) {
            taskRunner.postToUi(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    int idx = indexOfType(6);
                    if (idx != -1) {
                        items.remove(idx);
                        notifyItemRemoved(idx);
                    }
                }
            });
        } else {
            if (groupItem == null) {
                groupItem = new CoinItem(6);
            }
            groupItem.coinId = groupItem.coinCode = accountId;
            groupItem.groupHid = groups[0];
            groupItem.groupInviteUrl = groups[1];
            taskRunner.postToUi(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    int idx = indexOfType(6);
                    if (idx == -1) {
                        items.add(groupItem);
                        notifyItemInserted(items.size() - 1);
                        WalletReporter.reportSimple("OfficialGroupShow", accountId);
                    } else {
                        CoinItem groupItem2 = items.get(idx);
                        groupItem2.coinId = groupItem2.coinCode = groupItem.coinId;
                        groupItem2.groupHid = groupItem.groupHid;
                        groupItem2.groupInviteUrl = groupItem.groupInviteUrl;
                        notifyItemChanged(idx);
                    }
                }
            });
        }
    }

    /**
     * Returns the first row of the given type, skipping null entries, or -1. It is called inside
     * the UI-thread steps, so positions reflect earlier inserts and removals.
     */
    private int indexOfType(int type) {
        if (items == null || items.size() == 0) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            CoinItem item = items.get(i);
            if (item != null) {
                if (item.type == type) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isActivityAlive() {
        return (activity != null && !activity.isFinishing());
    }

    /**
     * Shuts down the executor shared by the view holders and unregisters the deposit listener
     * added in the constructor.
     */
    public void release() {
        if (taskQueue != null) {
            taskQueue.shutdown();
        }
        Broadcasts.unregister(this.depositListener);
    }

    @Override
    public WalletSymbolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holder construction is chosen by row type in WalletSymbolViewHolder.create.
        return WalletSymbolViewHolder.create(activity, listener, this, parent, viewType, walletService, taskQueue, inflater);
    }

    @Override
    public void onBindViewHolder(WalletSymbolViewHolder holder, int position) {
        CoinItem item = items.get(position);
        if (holder != null) {
            // The inner content holder does the binding; the outer holder only carries the view
            // for RecyclerView.
            holder.content.bind(item, position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row type set in buildItems and in the update methods is what selects the holder
        // class.
        return items.get(position).type;
    }
}
