/*
 * Lists Facebook friends through FacebookFriendAdapter in a ListView, with a header that shares an
 * invite. A DataSetObserver waits until the adapter reports itself loaded, then hides the spinner
 * and shows the empty view only when there are no rows. onDestroy releases and detaches the
 * adapter, unregisters the observer and clears the spinner.
 */
package ai.evroza.videochat;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.CircularProgressView;
import com.dalveno.ui.DalvenoContainerActivity;

public class FacebookFriendFragment extends BaseContainerFragment {
    private View rootView;
    private ListView listView;
    private View emptyView;
    private CircularProgressView progressView;
    private FacebookFriendAdapter adapter;
    private DataSetObserver dataObserver;

    public String getPageName() {
        return "facebookFriend";
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.oi, container, false);
        this.listView = (ListView) this.rootView.findViewById(R.id.xo);
        // Inflated with the list as parent but not attached, so the header gets the list's layout
        // params. addHeaderView runs before setAdapter, which older platform versions require.
        View headerView = inflater.inflate(R.layout.ob, this.listView, false);
        this.listView.addHeaderView(headerView);
        headerView.findViewById(R.id.aya).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On success this logs the same invite-success and invited-friends events as the
                // add-friend page; a failed share logs nothing.
                ShareHelper2.shareInviteWithCallback(FacebookFriendFragment.this.activity, "position_add_friend", v, "FACEBOOK", null, new ShareHelper2.ShareCallback() {
                    public void onShareFinished(String shareTo, boolean success) {
                        if (success) {
                            Analytics.logAlternateEventWithParam(AppContext.get(), "newcontactadd",
                                    "newcontactadd_invite_success", "newcontactadd_invite_facebook");
                            ActionTracker.getInstance().setUserProperty("inviteActions", "invite_actions", "friend");
                            Analytics.logAlternateEventWithParam(AppContext.get(), "invited_friends",
                                    "invited_friends", "friend");
                        }

                    }
                });
            }
        });
        // If the view is created again while the fragment lives, the previous adapter is
        // unregistered and released before a new one replaces it, so the old observer stops
        // firing.
        if (this.adapter != null) {
            if (this.dataObserver != null) {
                this.adapter.unregisterDataSetObserver(this.dataObserver);
            }

            this.adapter.release();
        }

        this.adapter = new FacebookFriendAdapter(this.getActivity());
        this.dataObserver = new DataSetObserver() {
            public void onChanged() {
                this.updateEmptyState();
            }

            public void onInvalidated() {
                this.updateEmptyState();
            }

            // Does nothing until isLoaded() is true, so notifications during loading keep the
            // spinner up. Example: loaded with 0 rows shows emptyView; loaded with 5 rows hides
            // it.
            void updateEmptyState() {
                if (FacebookFriendFragment.this.adapter != null && FacebookFriendFragment.this.adapter.isLoaded()) {
                    FacebookFriendFragment.this.hideProgress();
                    if (FacebookFriendFragment.this.adapter.isEmpty()) {
                        FacebookFriendFragment.this.emptyView.setVisibility(View.VISIBLE);
                    } else {
                        FacebookFriendFragment.this.emptyView.setVisibility(View.GONE);
                    }
                }

            }
        };
        this.adapter.registerDataSetObserver(this.dataObserver);
        this.listView.setAdapter(this.adapter);
        // emptyView must be assigned before the adapter's first notification, because
        // updateEmptyState dereferences it.
        this.emptyView = this.rootView.findViewById(R.id.xp);
        this.progressView = (CircularProgressView) this.rootView.findViewById(R.id.xn);
        return this.rootView;
    }

    protected void setupTitleBar(DalvenoContainerActivity hostActivity, AppBarLayout appBar, YCTitleBar toolBar) {
        toolBar.setTitle(R.string.aya);
        toolBar.setNavigationIcon(R.drawable.ah1);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FacebookFriendFragment.this.presentDefault();
            }
        });
    }

    /**
     * The adapter is released and then unregistered, and the list's adapter is set to null so the
     * ListView drops its reference. hideProgress does nothing if loading already finished.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.adapter != null) {
            this.adapter.release();
            if (this.dataObserver != null) {
                this.adapter.unregisterDataSetObserver(this.dataObserver);
            }

            this.adapter = null;
        }

        if (this.listView != null) {
            this.listView.setAdapter(null);
            this.listView = null;
        }

        this.hideProgress();
    }

    /**
     * progressView is nulled after the first call, so later calls, including the one from onDestroy(), do
     * nothing and the spinner cannot return.
     */
    private void hideProgress() {
        if (this.progressView != null) {
            this.progressView.stopAnimation();
            this.progressView.clearAnimation();
            this.progressView.setVisibility(View.GONE);
            this.progressView = null;
        }

    }
}
