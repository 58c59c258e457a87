/*
 * Shows the contact list page in a container activity: a toolbar with back and search, a
 * RecyclerView fed by ContactCardListAdapter, and a fast scroller shown only for long lists. The
 * adapter and a TaskRunner are created with the view, and both are released in onDestroyView.
 * bindFacebookAccount drives an AccountKitLogin flow: it stores the account id and name from the
 * login result, and on success opens the Facebook friend page and uploads them in the background.
 * Activity results go to the login helper first and then to the adapter.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.cmp.YCFastScroller;
import com.dalveno.fts.ui.YCFtsActivity;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.HashSet;

public class ContactListFragment extends BaseContainerFragment {

    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private YCFastScroller fastScroller;

    private ContactCardListAdapter adapter;
    /**
     * Created on the first bindFacebookAccount call and reused after that; cleared in
     * onDestroyView so later activity results skip it.
     */
    private AccountKitLogin facebookLogin = null;
    private TaskRunner handler = new TaskRunner(this);

    /**
     * Filled by onLoginResult and read by the upload in onSuccess.
     */
    private String userId;
    private String userName;

    private HashSet<String> selectedKeys = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar is set up in onCreate, so it relies on the base class's activity and
        // titleBar fields already being set. It does nothing if the activity is missing or
        // finishing.
        setupToolbar();
    }

    private void setupToolbar() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.ah1);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation icon leaves the page through presentDefault.
                    presentDefault();
                }
            });

            titleBar.setTitle(R.string.gr);


            titleBar.setPositiveIcon(R.drawable.ah3);
            titleBar.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same full-text search activity as the call list's search bar, with
                    // the same page transition.
                    final FragmentActivity hostActivity = getHostActivity();
                    Intent searchIntent = new Intent(hostActivity, YCFtsActivity.class);
                    startActivityIntent(searchIntent);
                    ActivityTransition.pageStart(hostActivity);
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.p8, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.az4);
        fastScroller = (YCFastScroller) rootView.findViewById(R.id.az3);

        adapter = new ContactCardListAdapter(getHostActivity(), this, handler);
        recyclerView.setAdapter(adapter);

        // Unlike the call list, this layout manager logs and drops any Throwable thrown while
        // laying out children, not only IndexOutOfBoundsException.
        LinearLayoutManager manager = new LinearLayoutManager(getHostActivity(), 1, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    FileLogger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                } catch (Throwable e) {
                    FileLogger.debugWithThrowable("meet a UNKNOWN in RecyclerView", e);
                }
            }
        };
        recyclerView.setLayoutManager(manager);
        // Only onChanged is overridden, so the scroller's visibility updates after
        // notifyDataSetChanged but not after item-range notifications.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (isPageGone()) {
                    return;
                }

                // The scroller appears only above 15 friend items: 16 shows it and 15 hides it.
                // Visibility is set only when it actually changes.
                if (adapter != null && adapter.getFriendItemCount() > 15) {
                    if (fastScroller.getVisibility() != View.VISIBLE) {
                        fastScroller.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fastScroller.getVisibility() != View.GONE) {
                        fastScroller.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The scroller is bound to the list after the adapter and layout manager are in place.
        fastScroller.setRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Released and set to null so the observer and the result forwarding below skip it once
        // the view is gone.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (handler != null) {
            handler.cancel();
        }

        recyclerView = null;
        facebookLogin = null;
    }

    @Override
    public String getPageName() {
        return "mainContact";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login helper sees the result first and the adapter second; each is skipped when
        // null.
        if(facebookLogin != null){
            facebookLogin.handleActivityResult(requestCode, resultCode, data);
        }
        if (adapter != null) {
            adapter.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    public void bindFacebookAccount(){
        if(facebookLogin == null){
            // Created lazily. Each call still resets the message and callback before starting.
            facebookLogin = new AccountKitLogin(this);
        }
        facebookLogin.setMessage(getString(R.string.iv));
        facebookLogin.setCallback(new AccountKitLogin.Callback() {

            @Override
            public void onLoginResult(AccountKitResult result) {
                // A null result or a result without an account leaves the stored id and name
                // unchanged.
                if (result == null || result.getAccount() == null) {
                    return;
                }

                userId = result.getAccount().getUserId();
                userName = result.getAccount().getUserName();
            }

            @Override
            public void onError(SdkLoginException error) {
                // Error, cancel and failure each show a different snackbar anchored to the list.
                SnackbarUtils.showSnackbar(ContactListFragment.this.recyclerView, R.string.it, -1);
            }

            @Override
            public void onCancel() {
                SnackbarUtils.showSnackbar(ContactListFragment.this.recyclerView, R.string.is, -1);
            }

            @Override
            public void onSuccess() {
                DalvenoContainerActivity.presentFragmentWithAnim(getHostActivity(), FacebookFriendFragment.class, null, 1);
                Analytics.logEventWithParam(AppContext.get(), "yc_main_contact", "actions", "a_bind_facebook_success");

                FacebookHelper.syncProfilePicture();

                // The upload runs through ThreadDispatcher with the id and name captured by
                // onLoginResult; an ApiException is only printed.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AccountApi.uploadFacebookAccount(userId, userName);
                        } catch (ApiException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                SnackbarUtils.showSnackbar(ContactListFragment.this.recyclerView, R.string.iu, -1);
            }

            @Override
            public boolean isCancelable() {
                // Lets the user cancel the login flow.
                return true;
            }
        });

        facebookLogin.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the adapter only; this fragment makes no permission
        // requests of its own.
        if (adapter != null) {
            adapter.dispatchPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
