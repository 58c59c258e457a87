/*
 * Builds the chat room list screen: a ListView with an inflated header, a 20dp disabled footer
 * spacer, and ChatRoomListAdapter as both row source and item click listener. Each time the page
 * is entered, onEnter asks the adapter to load items through ThreadDispatcher. onDestroyView
 * detaches and drops the adapter, so the background load and the activity result forwarding both
 * check for null first.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * Lists chat rooms. ChatRoomListAdapter supplies the rows, handles item clicks and receives
 * activity results forwarded from this fragment.
 */
public class ChatRoomListFragment extends BaseContainerFragment {
    ListView listView = null;
    ChatRoomListAdapter adapter = null;
    private View headerView;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity act,
                                AppBarLayout abl, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.axi);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                present(1);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be non-null, and its context is cast to Activity below, so the
        // fragment has to sit in an Activity-backed container.
        final Context context = container.getContext();

        listView = (ListView) inflater.inflate(R.layout.dx, container, false);
        final Activity act = (Activity) context;
        adapter = new ChatRoomListAdapter(act);

        // blank spacer view at the bottom of the list
        AbsListView.LayoutParams p = new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(20));
        View header = new View(context);
        header.setLayoutParams(p);
        header.setEnabled(false);
        header.setBackgroundResource(R.drawable.ku);
        listView.addFooterView(header);
        // The header and footer are added before setAdapter, which older Android versions require.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.as, listView, false);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        // Positions passed to the adapter's click handler count the header row, so position 0 is
        // the header.
        listView.setOnItemClickListener(adapter);
        listView.setCacheColorHint(0);
        listView.setDivider(null);
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the fields after detaching makes onEnter's pending runnable and onActivityResult
        // skip their work once the view is gone.
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        adapter = null;
    }

    @Override
    public String getPageName() {
        return "roomList";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (adapter != null) {
            adapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getPresentType() {
        return 1;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // The field is copied to a local because onDestroyView may null it on the UI
                // thread while this runs.
                ChatRoomListAdapter current = adapter;
                if (current != null) {
                    current.loadItems();
                }
            }
        });
    }
}
