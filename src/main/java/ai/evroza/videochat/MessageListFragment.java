/*
 * Shows a list of search-result message records in a RecyclerView and accepts data whether or not
 * its view exists yet: setMessages and updateMessages store the list and a flag, and createView
 * replays whichever was called last once the adapter is built. Load-more is offered only for page
 * type 1; pulling up sends a broadcast asking for more messages, and the matching loaded
 * broadcast, received through a listener registered in createView and removed in onDestroyView,
 * stops the loading indicator. The rich-URL and text maps are shared with other code through their
 * getters.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.dalveno.library.entry.RichUrlEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListFragment extends BaseFragment2 {
    // true 表示当前数据是通过 updateMessages 设置的
    private boolean fromCache = false;

    /**
     * Kept across view recreation; null after clearMessages, in which case createView replays
     * nothing.
     */
    private List<FtsRecord> items;

    private ChatDataSource adapter;

    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private TextView emptyView;

    private Map<Long, RichUrlEntry> richUrlEntries = new HashMap<>();

    private TaskRunner actionHandler;
    private Map<Long, String> textByMsgId = new HashMap<>();

    private int pageType = -1;
    private int totalCount;

    public static MessageListFragment newInstance(int pageType) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_PAGE_TYPE", pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces the whole list and clears the fromCache flag; items must not be null once the view
     * exists, because isEmpty is called on it for the empty view.
     */
    public void setMessages(List<FtsRecord> items, int totalCount) {
        this.fromCache = false;
        this.items = items;
        this.totalCount = totalCount;
        if (adapter != null) {
            adapter.setItems(this.items);
        }
        if (emptyView != null) {
            emptyView.setVisibility(this.items.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // 只有 pageType 为 1 的页面支持加载更多；totalCount 为100的倍数且大于0时，认为还可以加载更多
        if (refreshLayout != null && pageType == 1) {
            // For example 200 keeps load-more on, 150 turns it off, and 0 passes this test but is
            // then turned off by the greater-than-zero check.
            if (totalCount % 100 != 0) {
                refreshLayout.setEnableLoadMore(false);
            } else {
                refreshLayout.setEnableLoadMore(this.totalCount > 0);
            }
        }
    }

    /**
     * Unlike setMessages, this goes through the adapter's updateItems and leaves totalCount and
     * the load-more setting untouched.
     */
    public void updateMessages(List<FtsRecord> items) {
        this.fromCache = true;
        this.items = items;
        if (adapter != null) {
            adapter.updateItems(items);
        }
        if (emptyView != null) {
            emptyView.setVisibility(this.items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the empty view instead of showing it, and leaves items null so refreshItem ignores
     * calls and a later createView replays nothing.
     */
    public void clearMessages() {
        this.items = null;
        if (adapter != null) {
            adapter.setItems(new ArrayList<>());
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects arguments set through newInstance; if the key is absent the page type becomes 0.
        pageType = getArguments().getInt("KEY_PAGE_TYPE", 0);
        rootView = (ViewGroup) inflater.inflate(R.layout.lu, container, false);
        recyclerView = rootView.findViewById(R.id.az4);
        refreshLayout = rootView.findViewById(R.id.afi);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                // Only sends a request broadcast; the loading indicator stays until
                // moreMsgReceiver sees MORE_MSG_LOADED.
                BroadcastHelper.send("fts.action.SHOW_MORE_MSG");
            }
        });
        emptyView = rootView.findViewById(R.id.wi);

        actionHandler = new TaskRunner(this);
        adapter = new ChatDataSource(getActivity(), this, actionHandler);
        // These run before the replay below, so that setMessages can still turn load-more back on for page
        // type 1.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
        // Replays data that arrived before the view existed, now that the adapter, empty view and
        // refresh layout are set.
        if (items != null) {
            if (fromCache) {
                updateMessages(items);
            } else {
                setMessages(items, totalCount);
            }
        }
        recyclerView.requestFocus();
        recyclerView.setAdapter(adapter);

        // IndexOutOfBoundsException from onLayoutChildren is logged and swallowed here instead of propagating.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    BroadcastHelper.send("fts.action.USER_SCROLL");
                }
            }
        });
        // 注册广播，接收更多消息加载完成的事件
        BroadcastHelper.register(moreMsgReceiver, "fts.action.MORE_MSG_LOADED");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastHelper.unregister(moreMsgReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter and richUrlEntries are released in a task handed to
        // ThreadDispatcher.execute, after onDestroy returns, so getRichUrlEntries can return null
        // from then on.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter = null;
                }
                richUrlEntries.clear();
                richUrlEntries = null;
            }
        });
        recyclerView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing before the adapter exists or while items is null or empty; otherwise asks the
     * adapter to rebind that position.
     */
    public void refreshItem(int position) {
        if (adapter == null) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * 接收"更多消息已加载"事件，并在主线程通知刷新控件.
     */
    private BroadcastHelper.IntentListener moreMsgReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            // A null action is mapped to an empty string because switching on a null String throws
            // NullPointerException.
            String action = intent.getAction() == null ? "" : intent.getAction();
            FileLogger.info("onIntentArrival,action:" + action);
            switch (action) {
                case "fts.action.MORE_MSG_LOADED":
                    // The refresh layout is only touched inside the posted runnable, which reads
                    // the field when it runs.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadMore();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the live map, not a copy, so changes made by callers are seen here; it is null once
     * the onDestroy task has run.
     */
    public Map<Long, RichUrlEntry> getRichUrlEntries() {
        return richUrlEntries;
    }

    public Map<Long, String> getTextByMsgId() {
        return textByMsgId;
    }

}
