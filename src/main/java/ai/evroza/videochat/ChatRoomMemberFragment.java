/*
 * Hosts the chat room member list. It reads the room id, the user's own id and optional initial
 * members from the fragment arguments. It then starts a HandlerThread named "loader", whose
 * Handler the adapter uses for paged member loading. The adapter is wired as the list's adapter,
 * click listener and scroll listener. onDestroyView detaches the adapter and quits the loader
 * thread.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class ChatRoomMemberFragment extends BaseContainerFragment {
    String roomId = null;
    String selfId = null;

    HandlerThread loaderThread = null;
    Handler handler = null;

    ListView listView = null;
    ChatRoomMemberAdapter adapter = null;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity act,
                                AppBarLayout abl, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.ax7);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                present(-1);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = container.getContext();
        final Bundle args = getArguments();
        roomId = args.getString("key.extras.chatroom_id");
        // presentDefault is called here, but the view is still built and returned below.
        if (TextUtils.isEmpty(roomId)) {
            FileLogger.error("failed to launch chat room member list");
            presentDefault();
        }

        selfId = args.getString("key.self_hid");

        // A new loader thread starts with each view creation; its looper is the only thread
        // loadMembers accepts.
        loaderThread = new HandlerThread("loader");
        loaderThread.start();
        handler = new Handler(loaderThread.getLooper());

        adapter = new ChatRoomMemberAdapter(context, handler, roomId, selfId);
        if (args.containsKey("key.extras.INITIAL_MEMBERS")) {
            // Initial members arrive as a Serializable Object[]. System.arraycopy throws
            // ArrayStoreException if any element is not a ContactEntry.
            Object[] initials = (Object[]) args.getSerializable("key.extras.INITIAL_MEMBERS");
            if (initials != null && initials.length > 0) {
                FileLogger.info("found " + initials.length + " initial member for room: " + roomId);
                ContactEntry[] entries = new ContactEntry[initials.length];
                System.arraycopy(initials, 0, entries, 0, initials.length);
                // Seeding through addMembers fills memberIdSet, so later pages won't duplicate
                // these entries. pageIndex still starts at 0.
                adapter.addMembers(entries);
            }
        }

        listView = (ListView) inflater.inflate(R.layout.dx, container, false);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(adapter);
        // The adapter's onScroll is the only place that schedules page loads, including the first
        // one.
        listView.setOnScrollListener(adapter);
        listView.setAdapter(adapter);

        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        adapter = null;

        // Quitting the looper discards load tasks still queued. loaderThread is always set,
        // because onCreateView creates it.
        loaderThread.quit();

    }

    @Override
    public String getPageName() {
        return "roomMemberList";
    }

    @Override
    protected int getPresentType() {
        return 1;
    }
}
