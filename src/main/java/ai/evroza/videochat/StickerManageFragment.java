/*
 * Shows the user's active sticker packages in a drag-sortable list, with a footer leading to the
 * sticker store and to favorites. Packages are loaded on a worker thread and handed to the adapter
 * on the main thread. This happens on creation and whenever the sticker-package broadcast arrives
 * between attach and detach. The title-bar action switches sort mode: entering it snapshots the
 * list, and leaving it saves the new order only when a drop moved something. Pausing in sort mode
 * restores the snapshot instead. A hint in the footer shows whether new stickers exist.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class StickerManageFragment extends BaseContainerFragment implements View.OnClickListener {
    private LinearLayout footerView;
    private View hintView;
    /**
     * Replaced as a whole by each reload on a worker thread, and read on the main thread for the
     * title bar, the snapshot and the saved order.
     */
    private List<StoreDetailEntry> datas = new ArrayList<>();
    private StoreDetailAdapter adapter;
    private DragSortListView listView;
    /**
     * Set from the "from" argument. Value 2 makes the store entry finish the activity instead of
     * opening the store page.
     */
    private int fromType = -1;
    private boolean dragMode = false;
    private View emptyView;
    private boolean orderChanged = false;
    /**
     * Copy of datas taken when sort mode starts, put back by onPause when the page is left
     * mid-sort.
     */
    private List<StoreDetailEntry> originalDatas = new ArrayList<>();

    private DragSortListView.DropListener dropListener
            = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto its own position changes nothing and leaves orderChanged as it is;
            // otherwise the entry is taken out and reinserted at the target position, and the
            // change is recorded.
            if (from != to) {
                StoreDetailEntry item = (StoreDetailEntry) adapter.getItem(from);
                adapter.removeItem(from);
                adapter.insertItem(item, to);
                if (!orderChanged) {
                    orderChanged = true;
                }
            }
        }
    };

    @Override
    public String getPageName() {
        return "mySticker";
    }

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.jz);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.g6));

        View v = inflater.inflate(R.layout.sf, null);

        // The footer holds both navigation entries, the new-stickers hint and the empty view, so
        // all of them scroll with the list as its footer.
        footerView = (LinearLayout) inflater.inflate(R.layout.se, null);
        View view = footerView.findViewById(R.id.aty);

        Drawable drawable = getResources().getDrawable(R.drawable.att);
        ImageView imgView = (ImageView) view.findViewById(R.id.ak2);
        imgView.setImageDrawable(drawable);

        TextView text = (TextView) view.findViewById(R.id.ak4);
        text.setVisibility(View.VISIBLE);
        text.setText(R.string.ps);
        view.setOnClickListener(this);

        view = footerView.findViewById(R.id.atx);

        drawable = getResources().getDrawable(R.drawable.ats);
        imgView = (ImageView) view.findViewById(R.id.a1z);
        imgView.setImageDrawable(drawable);

        text = (TextView) view.findViewById(R.id.amr);
        text.setText(R.string.pc);
        text.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);

        hintView = footerView.findViewById(R.id.aan);
        hintView.setVisibility(View.GONE);

        // The new-stickers flag is read off the main thread and applied only while the activity is
        // still alive.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final boolean hasNewStickers =
                        ServiceLocator.getUserSettings().hasNewStickers();

                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        hintView.setVisibility(hasNewStickers ?
                                View.VISIBLE : View.GONE);
                    }
                });
            }
        });

        emptyView = footerView.findViewById(R.id.ahr);

        listView = (DragSortListView) v.findViewById(R.id.vs);
        listView.setDropListener(dropListener);
        listView.addFooterView(footerView);
        // The adapter starts with datas as it stands; reloadStickers replaces its items once the
        // packages have been read.
        adapter = new StoreDetailAdapter(getActivity(), datas, titleBar);
        reloadStickers();
        // Dragging follows dragMode, which stays false until the title-bar action sets it.
        listView.setDragEnabled(dragMode);
        listView.setAdapter(adapter);

        Bundle bd = getArguments();
        if (null != bd) {
            if (bd.containsKey("from")) {
                fromType = bd.getInt("from");
            }
        }

        return v;
    }

    private void reloadStickers() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Packages whose detail lookup returns null are skipped, so the list can be
                // shorter than the id array while keeping its order.
                List<StoreDetailEntry> whole = new ArrayList<StoreDetailEntry>();
                StickerManager mgr = ServiceLocator.getStickerManager();
                String[] sids = mgr.getActivePackageIds();
                List<String> ids = new ArrayList<String>();

                for (String id : sids) {
                    ids.add(id);
                }

                for (int i = 0; i < ids.size(); i++) {

                    StoreDetailEntry info = mgr.getPackageDetail(ids.get(i));
                    Logger.info("info:" + info + ", i = " +i);
                    if (info != null) {
                        whole.add(info);
                    }
                }

                datas = whole;
                Logger.info("mDatas.size:" + datas.size());
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The results are dropped if the host activity is gone or finishing.
                        if (null == activity || activity.isFinishing()) {
                            return;
                        }

                        adapter.setItems(datas);
                        // Sorting needs at least two packages, so the action is enabled only for
                        // two or more; a single package leaves it disabled.
                        titleBar.setPositiveEnable(datas.size() > 1);
                        if (datas.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });

        switch (fromType) {
            case 2:
                break;
            default:
                break;
        }

        titleBar.setTitle(R.string.pa);
        // The title-bar action starts the sort mode and ends it, keeping the new order for this
        // page and the sticker panel; onPause ends it without keeping.
        titleBar.setPositiveText(R.string.pp);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips dragMode. Entering copies datas into originalDatas and resets
                // orderChanged. Leaving with orderChanged set sends the package ids in the order
                // datas now holds, and leaving without any drop saves nothing.
                dragMode ^= true;
                listView.setDragEnabled(dragMode);
                adapter.setEditMode(dragMode);
                titleBar.setPositiveText(dragMode ? R.string.chat_sticker_packages_order_done : R.string.pp);
                if (dragMode) {
                    originalDatas.clear();
                    originalDatas.addAll(datas);
                    orderChanged = false;
                } else if (orderChanged) {
                    List<String> ids = new ArrayList<>();
                    for (StoreDetailEntry entry : datas) {
                        ids.add(entry.packageId);
                    }
                    ServiceLocator.getStickerManager().setActivePackageOrder(ids);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aty:
                // When opened with from 2, the store entry only finishes this activity. Otherwise
                // it opens the store page with key.from 3, logs the event and hides the
                // new-stickers hint.
                if (fromType == 2) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putInt("key.from", 3);
                    DalvenoContainerActivity.presentFragmentWithAnim(
                            getActivity(), StickerStoreFragment.class, args, 1);

                    Analytics.logEventWithParam(AppContext.getContext(),
                            "sticker", "open_store", "my_sticker");

                    hintView.setVisibility(View.GONE);
                }
                break;
            case R.id.atx:
                DalvenoContainerActivity.presentFragmentWithAnim(
                        getActivity(), StickerFavoriteFragment.class, null, 1);
                break;
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();

        FragmentActivity hostActivity = getActivity();
        if (hostActivity != null) {
            // After the base class handles the default presentation, the host activity finishes
            // with the page transition.
            ActivityTransition.pageFinish(hostActivity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The receiver is registered on attach and removed on detach, so reloads follow package
        // changes for as long as the fragment is attached.
        Broadcasts.registerListener(stickerPkgReceiver,
                "action.sticker_pkg_changed");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Broadcasts.unregisterListener(stickerPkgReceiver);
    }

    Broadcasts.BroadcastListener stickerPkgReceiver
            = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("action.sticker_pkg_changed".equals(action)) {
                reloadStickers();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Leaving mid-sort ends sort mode without saving. The action text returns to its normal
        // label, and datas is refilled from the snapshot taken when sorting began, discarding any
        // drops.
        if (dragMode) {
            dragMode ^= true;
            listView.setDragEnabled(dragMode);
            adapter.setEditMode(dragMode);
            titleBar.setPositiveText(R.string.pp);

            if (adapter != null) {
                datas.clear();

                datas.addAll(originalDatas);
                adapter.setItems(datas);
                adapter.notifyDataSetChanged();
            }
        }

        if (adapter != null) {
            // The adapter's progress indicator is dismissed on every pause, whether or not sorting
            // was active.
            adapter.dismissProgress();
        }
    }
}
