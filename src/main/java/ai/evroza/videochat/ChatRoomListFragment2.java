/*
 * Shows the chat room list: onCreateView inflates the layout, attaches a ChatListAdapter with a
 * fault-tolerant vertical layout manager, starts a room-list refresh through ThreadHelper and
 * subscribes to two change sources. The draft-changed broadcast and the ContactStore listener
 * callback (onResult) both lead only to chatListAdapter.scheduleRefresh. onStart and onResume pass
 * through to the adapter's holders, and onDestroy undoes both subscriptions and tears the adapter
 * down. The loading view is one-shot: once hidden, its references are dropped, so it cannot be
 * shown again.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

public class ChatRoomListFragment2 extends BaseContainerFragment
        implements ResultCallback {
    private ViewGroup rootView;
    private ChatListAdapter chatListAdapter;
    private RecyclerView recyclerView;
    private View loadingView;
    private CircularProgressView progressView;
    private CallStatsReporter callStats;

    /**
     * Created in onCreate. onCreateView and onDestroy both submit work to it, so onCreate must
     * have run before either of them.
     */
    private TaskQueue uiHandler;
    RecyclerView.LayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new TaskQueue(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.m6, container, false);
        loadingView = rootView.findViewById(R.id.ayu);
        progressView = (CircularProgressView) rootView.findViewById(R.id.ayt);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.ays);

        Bundle arguments = getArguments();
        chatListAdapter = new ChatListAdapter(getActivity(), this, arguments);
        recyclerView.setAdapter(chatListAdapter);

        // Any Throwable thrown by the default layout pass is logged and dropped, not only index
        // errors. Nothing from a layout failure reaches the caller.
        layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable e) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        // Each draft change only schedules an adapter refresh. onDestroy unregisters this
        // receiver.
        Broadcasts.register(broadcastReceiver, "action.dalveno_draft_changed_action");
        // Runs refreshRoomList(true) through ThreadHelper, so both the room-list fetch and the
        // group-info refresh are requested while the view is being built.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                refreshRoomList(true);
                GuideUtils.markFunctionEntered("fi_chatroom");
            }
        });
        uiHandler.submit(new TaskCallback() {
            @Override
            public void run() {
                ContactStore contactStore = ServiceLocator.getContactManager();
                if (contactStore != null) {
                    // Lets ContactStore report back through onResult, which schedules an adapter
                    // refresh. onDestroy unregisters the listener through the same queue.
                    contactStore.registerListener(ChatRoomListFragment2.this, 0x19);
                }
            }
        });

        return rootView;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, final YCTitleBar titleBar) {
        titleBar.setTitle(R.string.axi);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                present(1);
            }
        });
        titleBar.setPositiveIcon(R.drawable.abn);
        titleBar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("extra_from_to_chat_room_enter_profile_fragment",
                        "from.chatroom.to.self.enter.profile.fragment");
                DalvenoContainerActivity.presentFragmentWithAnim(containerActivity, ChatRoomProfileFragment.class, args, 2);
            }
        });
    }

    /**
     * With fromNetwork false, only the group info is refreshed; with true, the room list is
     * fetched as well. Nothing happens while the manager is unavailable. callStats is looked up on
     * the first call and then kept.
     */
    void refreshRoomList(boolean fromNetwork) {
        ChatRoomManager chattingRoomManager = ServiceLocator.getChattingRoomManager();
        if (callStats == null) {
            callStats = ServiceLocator.getCallRuntimeManager();
        }
        if (chattingRoomManager != null) {
            if (fromNetwork) {
                chattingRoomManager.refreshChatRoomList();
            }
            chattingRoomManager.refreshGroupInfo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (chatListAdapter != null) {
            chatListAdapter.startHolders();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatListAdapter != null) {
            chatListAdapter.resumeHolders();
        }
    }

    @Override
    public void onDestroy() {
        // Hides and detaches the loading view if it still exists; when it is already gone, this
        // call does nothing.
        hideLoadingView();
        if (chatListAdapter != null) {
            chatListAdapter.pauseHolders();
            chatListAdapter.destroy();
        }
        Broadcasts.unregister(broadcastReceiver);
        // The unregistration is submitted as a CleanupTask just before cancelAll is called on the
        // same queue.
        uiHandler.submit(new CleanupTask() {
            @Override
            public void run() {
                ContactStore cs = ServiceLocator.getContactManager();
                if (cs != null) {
                    cs.unregisterListener(ChatRoomListFragment2.this);
                }
            }
        });
        uiHandler.cancelAll();
        super.onDestroy();
    }

    /**
     * The references are cleared in finally. So even when hiding or removal throws, later calls to
     * this method and to showLoadingView do nothing.
     */
    public void hideLoadingView() {
        if (loadingView != null) {
            try {
                loadingView.setVisibility(View.GONE);
                if (progressView != null) {
                    progressView.stop();
                }
                rootView.removeView(loadingView);
            } catch (Throwable e) {

            } finally {
                progressView = null;
                loadingView = null;
            }
        }
    }

    /**
     * Has an effect only while the loading view still exists, that is, before hideLoadingView has
     * run. Errors while showing it are ignored.
     */
    public void showLoadingView() {
        if (loadingView != null) {
            try {
                loadingView.setVisibility(View.VISIBLE);
                if (progressView != null) {
                    progressView.start();
                }
            } catch (Throwable e) {

            }
        }
    }

    private BroadcastListener broadcastReceiver = new BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            if (chatListAdapter != null) {
                chatListAdapter.scheduleRefresh();
            }
        }
    };

    /**
     * The mask, task type and ids are not looked at. Any ContactStore result just schedules a list
     * refresh.
     */
    @Override
    public void onResult(int mask, int taskType, String[] id) {
        if (chatListAdapter != null) {
            chatListAdapter.scheduleRefresh();
        }
    }

    @Override
    public String getPageName() {
        return "mainRoom";
    }

}
