/*
 * Manages the user's favorite stickers in a four-column grid, with a selection mode for deleting
 * several at once. loadStickers reads the favorite ids on a worker thread. On the main thread it
 * fills stickers and builds a StickerSelectAdapter over the list, footer, header text and delete
 * button, and updateEmptyState then sets the empty view, the title-bar action and the background.
 * The title-bar positive action toggles selection mode through setAllSelected. Deleting needs a
 * connection and a confirmation; selected favorites are then removed on a worker thread, rows are
 * removed on the main thread, and the shared progressDialog is closed at the end.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class StickerFavoriteFragment extends BaseContainerFragment implements View.OnClickListener {
    private RecyclerView stickerList;
    /**
     * Backing list for the grid. loadStickers clears and refills it in place instead of replacing
     * it, and updateEmptyState reads its size.
     */
    private List<StickerSelectAdapter.SelectableItem> stickers = new ArrayList();
    /**
     * The one loading dialog shared by showLoading and the delete flow. Each new dialog replaces
     * the field, and onResume, onDestroy and the end of a delete dismiss it.
     */
    private ProgressDialog progressDialog = null;
    private StickerSelectAdapter adapter;
    private View contentView;
    private FrameLayout footerLayout;
    private TextView headerText;
    private Button deleteButton;
    private TextView emptyView;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity containerActivity, AppBarLayout appBarLayout, YCTitleBar bar) {
        bar.setTitle(R.string.jz);
        bar.setNavigationIcon(R.drawable.ah1);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StickerFavoriteFragment.this.presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root parameters are not resolved against the
        // container.
        contentView = inflater.inflate(R.layout.sk, null);

        stickerList = (RecyclerView) contentView.findViewById(R.id.rh);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        stickerList.setLayoutManager(layoutManager);
        RecyclerItemAnimator itemAnimator = new RecyclerItemAnimator();
        stickerList.setItemAnimator(itemAnimator);
        headerText = (TextView) contentView.findViewById(R.id.a_0);
        deleteButton = (Button) contentView.findViewById(R.id.afq);
        footerLayout = (FrameLayout) contentView.findViewById(R.id.dw);
        emptyView = (TextView) contentView.findViewById(R.id.wi);

        // The footer and the delete button share this fragment's onClick, which acts only on the
        // delete button's id.
        deleteButton.setOnClickListener(this);
        footerLayout.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Loading starts here, after every view field has been assigned, because the main-thread
        // half of loadStickers uses stickerList, footerLayout, headerText, deleteButton and
        // emptyView.
        loadStickers();
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StickerFavoriteFragment.this.presentDefault();
            }
        });
        titleBar.setTitle(R.string.pc);
        titleBar.setPositiveText(R.string.pb);
        // The positive action flips selection mode. Until loadStickers has created the adapter, it
        // does nothing.
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (StickerFavoriteFragment.this.adapter != null) {
                    StickerFavoriteFragment.this.setAllSelected(!StickerFavoriteFragment.this.adapter.isSelectionMode());
                }
            }
        });
    }

    /**
     * Sets the adapter's selection mode to the given value, then picks the positive text from the
     * mode the adapter reports, so the label follows the adapter's state. With no adapter yet, the
     * call does nothing.
     */
    public void setAllSelected(boolean isSelectionMode) {
        if (this.adapter != null) {
            this.adapter.setSelectionMode(isSelectionMode);
            if (this.adapter.isSelectionMode()) {
                this.titleBar.setPositiveText(R.string.bb);
            } else {
                this.titleBar.setPositiveText(R.string.pb);
            }
        }
    }

    private void loadStickers() {
        ThreadDispatcher.execute(new Runnable() {
            public void run() {
                final StickerManager stickerManager = UserDataManager.getStickerManager();
                // A missing sticker manager counts as having no favorites, which leads to the
                // empty state rather than an error.
                String[] ids = stickerManager == null ? new String[0] : stickerManager.getFavoriteIds();
                final List<StickerSelectAdapter.SelectableItem> items = new ArrayList();
                // Each id becomes one SelectableItem with stickerId set, in the order the manager
                // returned them.
                for (String id : ids) {
                    StickerSelectAdapter.SelectableItem item = new StickerSelectAdapter.SelectableItem();
                    item.stickerId = id;
                    items.add(item);
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    public void run() {
                        Activity a = StickerFavoriteFragment.this.getActivity();
                        // Results are applied only if the activity is still alive. A fresh adapter
                        // is built on each load, using the same stickerManager the worker used.
                        if (a != null && !a.isFinishing()) {
                            StickerFavoriteFragment.this.stickers.clear();
                            StickerFavoriteFragment.this.stickers.addAll(items);
                            StickerFavoriteFragment.this.adapter = new StickerSelectAdapter(StickerFavoriteFragment.this, StickerFavoriteFragment.this.stickerList, StickerFavoriteFragment.this.footerLayout, StickerFavoriteFragment.this.headerText, StickerFavoriteFragment.this.deleteButton, StickerFavoriteFragment.this.stickers, stickerManager);
                            StickerFavoriteFragment.this.stickerList.setAdapter(StickerFavoriteFragment.this.adapter);
                            StickerFavoriteFragment.this.updateEmptyState();
                        }
                    }
                });
            }
        });
    }

    /**
     * Zero stickers shows the empty view, disables the positive action and uses one background
     * color. Any other count reverses all three.
     */
    public void updateEmptyState() {
        if (this.stickers.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.titleBar.setPositiveEnable(false);
            this.contentView.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.bw));
            return;
        }
        this.emptyView.setVisibility(View.GONE);
        this.titleBar.setPositiveEnable(true);
        this.contentView.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.e9));
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // After the base navigation, the host activity, if still attached, is passed to
        // ActivityTransition.pageFinish.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActivityTransition.pageFinish(activity);
        }
    }

    /** Shows the loading dialog while a sticker page opens; it is closed when this page resumes. */
    public void showLoading(int messageRes) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A dialog left open by an earlier call is dismissed before the field is overwritten, so
        // it is closed rather than lost.
        DialogUtil.dismissDialog(this.progressDialog);
        this.progressDialog = new LoadingDialog(getActivity());
        this.progressDialog.setMessage(getResources().getString(messageRes));
        this.progressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtil.dismissDialog(this.progressDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here as well, so a dialog still showing when the fragment is destroyed is
        // closed.
        DialogUtil.dismissDialog(this.progressDialog);
    }

    @Override
    public void onClick(View v) {
        // Only the delete button's id starts a deletion.
        if (v.getId() == R.id.afq) {
            // Connectivity is checked before the confirm dialog opens and again on confirm,
            // because the connection can drop while the dialog is open.
            if (!NetworkMonitor.isConnected()) {
                SnackbarUtils.showSnackbar(this.deleteButton, R.string.n1, 0);
                return;
            }
            ConfirmDialog d = new ConfirmDialog(getActivity());
            d.setMessage(R.string.pe);
            d.setPositiveButton(R.string.jw, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!NetworkMonitor.isConnected()) {
                        SnackbarUtils.showSnackbar(StickerFavoriteFragment.this.deleteButton, R.string.n1, 0);
                        return;
                    }
                    // Selected positions are collected in ascending order on the main thread,
                    // before any removal, so they refer to the list as it is now. Example: five
                    // items with items 1 and 3 selected gives selectedIndexes [1, 3].
                    final List<StickerSelectAdapter.SelectableItem> items = StickerFavoriteFragment.this.adapter.getItems();
                    int totalCount = items.size();
                    final List<Integer> selectedIndexes = new ArrayList();
                    for (int i = 0; i < totalCount; i++) {
                        if (items.get(i).selected) {
                            selectedIndexes.add(Integer.valueOf(i));
                        }
                    }
                    // The loading dialog is shown before the worker starts and is closed by the
                    // worker's last post.
                    StickerFavoriteFragment.this.progressDialog = new LoadingDialog(StickerFavoriteFragment.this.getActivity());
                    StickerFavoriteFragment.this.progressDialog.setMessage(StickerFavoriteFragment.this.getResources().getString(R.string.b46));
                    StickerFavoriteFragment.this.progressDialog.show();
                    StickerFavoriteFragment.this.updateEmptyState();
                    // Selection mode is turned off at once, which resets the positive text while
                    // the removal goes on.
                    StickerFavoriteFragment.this.setAllSelected(false);
                    ThreadDispatcher.execute(new Runnable() {
                        public void run() {
                            // Walk from the last selected index so earlier indexes stay valid after removal
                            int i = selectedIndexes.size() - 1;
                            String[] ids = new String[selectedIndexes.size()];
                            while (i >= 0) {
                                // Tracing [1, 3]: i starts at 1, so index 3 is handled first and
                                // index 1 second, and ids fills from its end.
                                final int index = selectedIndexes.get(i).intValue();
                                final StickerSelectAdapter.SelectableItem item = items.get(index);
                                ids[i] = item.stickerId;
                                // A row is scheduled for removal only when removeFavorite reports
                                // success, so a failed id keeps its row. Each success also sends a
                                // change broadcast.
                                if (UserDataManager.getStickerManager().removeFavorite(item.stickerId)) {
                                    BroadcastHelper.send("action.sticker_favorite_changed");
                                    ThreadDispatcher.postToMain(new Runnable() {
                                        public void run() {
                                            Activity a = StickerFavoriteFragment.this.getActivity();
                                            if (a != null && !a.isFinishing()) {
                                                // The row is removed on the main thread, and only
                                                // while the activity is alive. The removal uses the
                                                // index captured for this pass.
                                                items.remove(index);
                                                StickerFavoriteFragment.this.adapter.notifyDataSetChanged();
                                                // When the last item goes, the empty view, positive
                                                // button and background are set here directly.
                                                if (items.size() == 0) {
                                                    StickerFavoriteFragment.this.emptyView.setVisibility(View.VISIBLE);
                                                    StickerFavoriteFragment.this.titleBar.setPositiveEnable(false);
                                                    StickerFavoriteFragment.this.contentView.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.bw));
                                                }
                                            }
                                        }
                                    });
                                }
                                i--;
                            }
                            // A final change broadcast and a snackbar follow the loop whether or
                            // not any removal succeeded.
                            BroadcastHelper.send("action.sticker_favorite_changed");
                            SnackbarUtils.showSnackbar(StickerFavoriteFragment.this.deleteButton, R.string.jh, 0);
                            ThreadDispatcher.postToMain(new Runnable() {
                                public void run() {
                                    Activity a = StickerFavoriteFragment.this.getActivity();
                                    if (a != null && !a.isFinishing()) {
                                        // Posted after every row removal has been posted; it
                                        // clears selection mode on the adapter and closes the
                                        // loading dialog.
                                        StickerFavoriteFragment.this.adapter.setSelectionMode(false);
                                        DialogUtil.dismissDialog(StickerFavoriteFragment.this.progressDialog);
                                    }
                                }
                            });
                        }
                    });
                }
            });
            d.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            d.show();
        }
    }

    @Override
    public String getPageName() {
        // A fixed page name, where NameCardFragment returns its class name.
        return "stickerFavManage";
    }
}
