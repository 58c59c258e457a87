/*
 * Hosts a vertical list of recommended contacts to invite, with RecommendInviteAdapter driving
 * both the rows and the invite button. The fragment inflates the layout and hands the invite
 * button to the adapter, which then owns its click handling and label. A separate icon leaves the
 * screen through presentDefault. Each resume logs an invite-shown analytics event.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class RecommendFriendsFragment extends BaseContainerFragment implements View.OnClickListener {

    private RecyclerView recyclerView = null;
    private RecommendInviteAdapter adapter = null;
    private Button inviteButton;
    private ImageView inviteIcon;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.er, container, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.a5q);
        inviteButton = (Button) contentView.findViewById(R.id.a2x);
        inviteIcon = (ImageView) contentView.findViewById(R.id.ais);
        inviteIcon.setOnClickListener(this);
        // The adapter starts loading recommendations in its constructor, so the button must
        // already be found here.
        adapter = new RecommendInviteAdapter(getActivity(), inviteButton);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutMgr = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // An IndexOutOfBoundsException raised during layout is logged and swallowed
                // instead of crashing the screen, which leaves that layout pass incomplete.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable(
                            "meet a IOOBE in RecyclerView", e);
                }
            }
        };

        recyclerView.setLayoutManager(layoutMgr);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen logs the event again.
        Analytics.logNetworkEventWithParam("User_invite", "Invite_show", "New_user_invite");
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ais) {
            presentDefault();
        }
    }

    @Override
    public String getPageName() {
        return "recommendFriends";
    }

    @Override
    protected int getPresentType() {
        return 3;
    }
}
