/*
 * Shows the sticker store list. onCreate starts a background "sticker-store" HandlerThread and
 * reads the page arguments. onCreateView builds a RecyclerView whose StickerStoreAdapter gets that
 * thread's handler and loads on it, registers the adapter as a sticker-manager listener, and
 * registers a receiver for package-change broadcasts. onDestroy reverses each of these: it quits
 * the thread, disposes the BillingManager, removes the listener and unregisters the receiver.
 * Activity results go to the BillingManager first, and settings flags are written off the main
 * thread through ThreadDispatcher.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;

public class StickerStoreFragment extends BaseContainerFragment {

    private ViewGroup contentView;
    private RecyclerView recyclerView;
    private FrameLayout progressContainer;
    private CircularProgressView progressView;
    private LinearLayout errorLayout;

    private LinearLayoutManager layoutManager;
    private BillingManager storeManager;
    private StickerStoreAdapter adapter;

    /**
     * Stays -1 unless the arguments carry "key.from". Value 1 marks the store as visited in
     * onCreate, and value 3 makes the positive button finish the host activity.
     */
    private int fromType = -1;
    /**
     * Created in onCreate, which runs before onCreateView, so handler is non-null when
     * initRecyclerView passes it to the adapter and posts the load.
     */
    HandlerThread handlerThread;
    Handler handler;


    @Override
    protected void attachPage(final DalvenoContainerActivity theActivity, AppBarLayout appBarLayout, YCTitleBar theTitleBar) {
        theTitleBar.setTitle(R.string.ps);
        theTitleBar.setNavigationIcon(R.drawable.ah1);
        theTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });
        theTitleBar.setPositiveText(R.string.pa);
        // With fromType 3 the host activity is finished, unless it is already finishing. Any other
        // value opens StickerManageFragment with "from" set to 2.
        theTitleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromType == 3) {
                    Activity activity = getHostActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putInt("from", 2);
                    DalvenoContainerActivity.presentFragmentWithAnim(getHostActivity(), StickerManageFragment.class, args, 1);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handlerThread = new HandlerThread("sticker-store");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The "key.from" lookup is guarded by containsKey so that fromType keeps -1 when the key
        // is absent, rather than getInt's default of 0.
        Bundle extras = getPageArguments();
        if (extras != null) {
            if (extras.containsKey("key.from")) {
                fromType = extras.getInt("key.from");
            }

            // A preview opens only when the flag is true and "extra_sticker_id" is non-empty. The
            // id is passed on under "extra.package.id".
            boolean enterPreview = extras.getBoolean("extra_start_sticker_preview", false);
            if (enterPreview) {
                String stickerId = extras.getString("extra_sticker_id", "");
                if (!TextUtils.isEmpty(stickerId)) {
                    Bundle args = new Bundle();
                    args.putString("extra.package.id", stickerId);
                    DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerPreviewFragment.class, args, 1);
                }
            }
        }

        // Only an entry with fromType 1 clears the store badge and marks the store visited.
        if (fromType == 1) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getUserSettings().setStickerStoreVisited(true);
                    UserDataManager.getUserSettings().setShowStickerStoreBadge(false);
                }
            });

        }
        storeManager = BillingManager.getInstance();

        // The new-package flag is cleared on every entry, whatever fromType is, and the broadcast
        // below then tells listeners that the flag changed.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getUserSettings().setHasNewStickerPackage(false);
            }
        });

        BroadcastHelper.send("action.has_new_pkg_changed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Quitting the looper drops any load still queued. The fields are nulled so that nothing
        // posts to a dead thread.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }

        if (storeManager != null) {
            storeManager.dispose();
        }

        // Removal runs on a worker thread, matching the addListener call made in onCreateView.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getStickerManager().removeListener(adapter);
            }
        });

        BroadcastHelper.unregister(packageChangeReceiver);
    }

    public BillingManager getStickerManager() {
        return storeManager;
    }


    /**
     * Must run after onCreate, because initRecyclerView reads handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();

        contentView = (ViewGroup) inflater.inflate(R.layout.f4, container, false);
        recyclerView = contentView.findViewById(R.id.ak3);
        progressContainer = contentView.findViewById(R.id.aeb);
        progressView = progressContainer.findViewById(R.id.ae8);
        errorLayout = contentView.findViewById(R.id.a7j);

        initRecyclerView(context);

        // Registered on a worker thread after initRecyclerView has created the adapter, so a
        // non-null adapter is added.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getStickerManager().addListener(adapter);
            }
        });

        // Paired with the unregister call in onDestroy.
        BroadcastHelper.register(packageChangeReceiver, "action.sticker_pkg_changed");

        return contentView;
    }


    private void initRecyclerView(Context context) {
        // An IndexOutOfBoundsException thrown during a layout pass is logged instead of
        // propagating. That pass is skipped and the app keeps running.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the progress and error views so that it can switch them itself once
        // load finishes on the handler thread.
        adapter = new StickerStoreAdapter(getHostActivity(), this, handler, recyclerView, progressContainer, progressView, errorLayout);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(adapter != null) {
                    adapter.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        // The spinner is made visible before the load is posted, so it shows while load runs on
        // the background thread.
        progressContainer.setVisibility(View.VISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter null check guards the posted task when it runs.
                if (adapter != null) {
                    adapter.load();
                }
            }
        });
    }

    /**
     * Handles only "action.sticker_pkg_changed". A removal list such as ["a","b"] is passed to the
     * adapter's removeCachedEntries, while a null or empty list changes nothing.
     */
    BroadcastHelper.IntentListener packageChangeReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if ("action.sticker_pkg_changed".equals(action)) {
                ArrayList<String> removePkgs = intent.getStringArrayListExtra("extra.sticker_favorite_remove_list");
                FileLogger.info(" removePkgs:" + removePkgs);
                if (removePkgs != null && removePkgs.size() > 0) {
                    adapter.removeCachedEntries(removePkgs);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent pintent) {
        // The BillingManager gets the result first. The base class handles it only when there is
        // no manager or the manager returns false.
        if (storeManager == null || !storeManager.onActivityResult(requestCode, resultCode, pintent)) {
            super.onActivityResult(requestCode, resultCode, pintent);
        }
    }

    @Override
    public String getPageName() {
        return "stickerStore";
    }

    /**
     * After the base handling, the host activity is also given a page-finish transition; the
     * navigation icon calls this method.
     */
    @Override
    public void presentDefault() {
        super.presentDefault();

        FragmentActivity theActivity = getHostActivity();
        if (theActivity != null) {
            ActivityTransition.pageFinish(theActivity);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        Analytics.logEventWithDuration(AppContext.getContext(), "ac_sticker_store_pageview", 1L);
    }

}
