package ai.evroza.videochat;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * My red packets: the received ("recv") or sent ("sent") history with its per-coin summary, paged
 * by RedPacketListAdapter. The title button switches between received and sent.
 */
public class RedPacketListFragment extends BaseContainerFragment implements SwipeRefreshLayout.OnRefreshListener {
    private String recordType = "recv";
    private TaskRunner taskRunner;
    private RedPacketListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private View loadingView;

    public String getRecordType() {
        return recordType;
    }

    @Override
    public String getPageName() {
        return "YCRedPacketListFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskRunner = new TaskRunner(this);
        Bundle args = getArguments();
        if (args != null && "sent".equals(args.getString("extra.record.type"))) {
            recordType = "sent";
        }
    }

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.attachPage(activity, appBarLayout, titleBar);
        titleBar.setTitle(R.string.wallet_my_red_packets);
        titleBar.setPositiveText(R.string.wallet_red_packets_switch);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordType = "recv".equals(recordType) ? "sent" : "recv";
                createAdapter();
                adapter.refresh();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.wallet_red_packet_list, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.wallet_red_packet_refresh);
        listView = (RecyclerView) view.findViewById(R.id.wallet_red_packet_items);
        emptyView = view.findViewById(R.id.wallet_red_packet_empty);
        loadingView = view.findViewById(R.id.wallet_red_packet_loading);
        layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        refreshLayout.setOnRefreshListener(this);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (adapter != null) {
                    adapter.loadMoreIfNeeded(refreshLayout, layoutManager, newState);
                }
            }
        });
        createAdapter();
        adapter.refresh();
        return view;
    }

    private void createAdapter() {
        if (adapter != null) {
            adapter.release();
            taskRunner = new TaskRunner(this);
        }
        adapter = new RedPacketListAdapter(getActivity(), recordType, this, UserDataManager.getWalletManager(), taskRunner);
        listView.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /** Back closes the page; hideLoading here only hides the spinner when a page of the list has loaded. */
    @Override
    public void handleBackPressed() {
        super.hideLoading();
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    public void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }
}
