/*
 * Runs a screen where the user types a member ID or a phone number and gets back at most one
 * matching contact. On create, the view builds the contact adapter off the main thread and
 * attaches it on the main thread; a submitted query goes through onQueryChanged and then
 * searchRemote. searchRemote works on a background thread and posts every result, dialog or empty
 * state back to the main thread. Shared fields tie the steps together: adapter, the
 * searchInProgress guard, phoneNumberWithCountryCode (read later by the invitation dialog) and the
 * dialogs list, which onDestroy empties. Dialogs are chosen by integer IDs, each handled by
 * showDialogSafely, createDialog and getDialogMessage.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ai.evroza.videochat.ContactLookup.ContactResult;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SearchFriendsFragment extends BaseContainerFragment {
    /**
     * Read from the "extra.member" argument; when it is non-empty, onCreateView submits it as the
     * first query.
     */
    String memberId;
    SearchView searchView;
    ViewGroup rootView;
    View emptyView;
    View loadingView;
    private ListView listView;
    private ContactSearchAdapter adapter;
    private ContactManager currentUser;
    /**
     * Written only by resolveContact, on the search thread, just before it looks up a contact that
     * is not the current account.
     */
    private String searchedKeyword = null;
    /**
     * Set and cleared only on the main thread, so a second submit during a search is dropped
     * rather than queued.
     */
    private boolean searchInProgress = false;
    /**
     * Holds every dialog this screen shows, including progress dialogs, so that onDestroy can
     * dismiss them; entries are removed only there.
     */
    private List<Dialog> dialogs = new ArrayList<>();
    /**
     * Set by resolveContact on the search thread, then read by the invitation dialog's positive
     * button on the main thread.
     */
    private String phoneNumberWithCountryCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        FileLogger.info("data:" + arguments);
        if (arguments != null) {
            memberId = arguments.getString("extra.member");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.sh, null);

        listView = (ListView) rootView.findViewById(R.id.a5t);
        listView.setScrollingCacheEnabled(false);
        listView.setAnimationCacheEnabled(false);

        loadingView = rootView.findViewById(R.id.ahc);
        emptyView = rootView.findViewById(R.id.a7);
        // The adapter needs currentUser, and loadCurrentUser blocks, so building it happens on a
        // worker thread and never holds up the main thread.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                //预先加载 currentUser，等待其完成
                loadCurrentUser(true);
                // currentUser can still be null here if the contact manager was unavailable or the
                // wait was interrupted.
                adapter = new ContactSearchAdapter(getActivity(), currentUser);
                // 该方法不一定在主线程中调用，所以需要放入主线程中
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Every adapter change shows the empty view when the count is zero, hides
                        // it otherwise, and always hides the loading view.
                        adapter.registerDataSetObserver(new DataSetObserver() {
                            @Override
                            public void onChanged() {
                                if (isActivityGone()) {
                                    return;
                                }
                                if (adapter != null) {
                                    if (adapter.getCount() > 0) {
                                        emptyView.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                    loadingView.setVisibility(View.GONE);
                                }
                            }
                        });
                        listView.setAdapter(adapter);
                    }
                });

            }
        });

        // Needs searchView, which setupTitleBar assigns; the true argument submits the query, so
        // it reaches onQueryTextSubmit and then onQueryChanged.
        if (!TextUtils.isEmpty(memberId)) {
            searchView.setQuery(memberId, true);
        }
        return rootView;
    }

    /**
     * With waitLoad true the caller blocks until the worker task has run; with false it returns at
     * once and currentUser is filled in later. Nothing happens when currentUser is already set.
     */
    private void loadCurrentUser(boolean waitLoad) {
        if (currentUser == null) {
            //异步方法
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactManager contactManager = UserDataManager.getContactManager();
                    // currentUser is assigned only while still null, so a value set in the
                    // meantime is kept.
                    if (contactManager != null) {
                        if (currentUser == null) {
                            currentUser = contactManager;
                        }
                    }
                    // Counted down on every path, including a null contact manager, so the await
                    // below cannot hang.
                    latch.countDown();
                }
            });
            // If the wait is interrupted, the error is printed and the method returns with
            // currentUser possibly still null.
            if (waitLoad) {
                try {
                    latch.await();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar toolbr) {
        this.titleBar = toolbr;
        titleBar.setNavigationIcon(R.drawable.ah1);
        // The back arrow only calls hideLoading here.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击title bar的返回
                hideLoading();
            }
        });

        // Clearing first keeps items from the title bar's earlier menu from staying beside the
        // ones inflated next, if this setup runs more than once.
        Menu menu = toolbr.getMenu();
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }

        toolbr.inflateMenu(R.menu.p);

        MenuItem item = toolbr.getMenu().findItem(R.id.b0v);
        searchView = (SearchView) MenuUtil.getActionView(item);
        // Expanding at once shows the search field open, with no icon to tap first.
        searchView.onActionViewExpanded();
        searchView.setQueryHint(context.getString(R.string.a__));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onQueryChanged(query);
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an empty text clears results; typing never starts a search, and only a
                // submit does.
                if (TextUtils.isEmpty(newText) && adapter != null) {
                    //如果搜索栏为空，则item list消失
                    adapter.clearItems();
                }
                return true;
            }
        });
        // The keyboard is hidden now and shown again 300 ms later; the delayed task bails out if
        // the activity is gone or the search view was never set.
        hideKeyboard();
        ThreadDispatcher.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                if (searchView == null) {
                    return;
                }
                showKeyboard();
            }
        }, 300);

        // INVISIBLE hides this other menu item's action view but keeps its space in the toolbar
        // layout.
        View view = toolbr.getMenu().findItem(R.id.b0u).getActionView();
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void presentDefault() {
        // Focus and keyboard are dropped before the base class presents the page.
        hideKeyboard();
        super.presentDefault();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with the keyboard hidden; only the delayed task in setupTitleBar
        // shows it.
        hideKeyboard();
    }

    /**
     * Exceptions from the keyboard helper are ignored so the focus is still cleared after it.
     */
    private void hideKeyboard() {
        if (searchView != null) {
            try {
                KeyboardUtils.hideKeyboard(searchView.findFocus());
            } catch (Exception e) { }

            // Making the view non-focusable stops it from taking focus back until showKeyboard
            // makes it focusable again.
            searchView.setFocusable(false);
            searchView.clearFocus();
        }
    }

    private void showKeyboard() {
        if (searchView != null) {
            // Undoes hideKeyboard's setFocusable(false); without it requestFocus would not give
            // the view focus.
            searchView.setFocusable(true);
            searchView.requestFocus();
            try {
                KeyboardUtils.showKeyboard(searchView.findFocus());
            } catch (Exception e) { }
        }
    }

    /**
     * Clears the results, hides the loading view and shows the empty view.
     */
    private void showEmptyState() {
        if (adapter != null) {
            adapter.clearItems();
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the outcome from length alone: an empty query shows a dialog; a query of up to five
     * characters is never sent to the server (for "12345", a phone-like string gives the
     * phone-number dialog and anything else the empty state); "123456" or longer goes to
     * searchRemote.
     */
    private void onQueryChanged(String q) {
        if (TextUtils.isEmpty(q)) {
            showDialogSafely(CONTACT_DIALOG_EMPTY_QUERY);
        } else if (q.length() <= 5) {
            if (ContactLookup.isPhoneNumber(q)) {
                showDialogSafely(CONTACT_DIALOG_PHONE_NUMBER);
            } else {
                showEmptyState();
            }
        } else {
            searchRemote(q);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then runs doSearch on its own PriorityThread. Every
     * UI reaction is posted back to the main thread.
     */
    private void searchRemote(final String keyword) {
        // The guard drops repeated submits until the finally block below posts the reset.
        if (searchInProgress) {
            return;
        }
        searchInProgress = true;
        final ProgressDialog progressDialog = new LoadingDialog(getActivity());
        progressDialog.setMessage(getString(R.string.b6l));
        progressDialog.setCancelable(false);
        progressDialog.show();
        dialogs.add(progressDialog);
        // doSearch runs inside try/finally, so the progress dialog is dismissed and the guard
        // reset even when doSearch returns early or throws.
        PriorityThread searchThread = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doSearch();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {

                        @Override
                        public void run() {
                            if (!isActivityGone()) {
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        DialogUtils.dismissDialog(progressDialog);
                                    }
                                }
                            }
                            // Reset outside the activity check, so a later search is allowed even
                            // when the activity went away mid-search.
                            searchInProgress = false;
                        }

                    });
                }
            }

            // Decides between two lookups. Keywords that ContactService does not treat as an ID
            // are parsed as phone numbers through resolveContact, and ID keywords are fetched
            // directly. Both then share the status handling and the display steps.
            public void doSearch() {
                final LoginEntry currentEntry = UserDataManager.getAccountManager().getCurrentEntry();
                // A missing or logged-out entry ends the search with the not-available dialog
                // before any lookup.
                if (currentEntry == null || !currentEntry.isLoggedIn()) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showDialogSafely(CONTACT_DIALOG_NOT_AVAILABLE);
                        }
                    });
                    return;
                }

                ContactResult result = null;
                if (!ContactService.isYcIdSearch(keyword)) {
                    result = resolveContact(currentEntry, true);
                    // A null result means resolveContact has already posted its own dialog or
                    // empty state.
                    if (result == null) {
                        //  resolveContact里已经处理
                        return;
                    } else {
                        // First pass with country code: -1 and -2 end with a dialog, and -3 clears
                        // the result so the lookup is retried below.
                        int status = result.status;
                        if (status == -1) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    showDialogSafely(CONTACT_DIALOG_NOT_AVAILABLE);
                                }
                            });
                            return;
                        }
                        if (status == -3) {
                            result = null;
                        }
                        if (status == -2) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    showDialogSafely(CONTACT_DIALOG_SERVER_ERROR);
                                }
                            });
                            return;
                        }
                    }
                    // The retry sends only the national number, after a -3 status; a -3 again is
                    // handled by the shared status checks further down.
                    if (result == null) {
                        //  不带国家码再搜索一遍
                        result = resolveContact(currentEntry, false);
                        if (result == null) {
                            //如果搜索出问题了
                            return;
                        }
                    }
                } else {
                    // Direct ID lookup; a result whose account equals the current account's hid
                    // ends in the add-self dialog.
                    result = ContactLookup.fetchContact(keyword);
                    if (result != null && result.contact != null) {
                        //使用YCID查询到的联系人，也打上source标签，值为YCIDSearch
                        result.contact.source = "YCIDSearch";
                    }
                    if (result != null && currentEntry != null && result.contact != null &&
                            result.contact.account != null && result.contact.account.equals(currentEntry.hid)) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                showDialogSafely(CONTACT_DIALOG_ADD_SELF);
                            }
                        });
                        return;
                    }
                }

                // Status checks shared by both paths: -1 gives the not-available dialog, -3 the
                // invitation dialog for phone-like keywords or the empty state otherwise, -2 the
                // server-error dialog; any other status falls through to display.
                int status = result.status;
                if (status == -1) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showDialogSafely(CONTACT_DIALOG_NOT_AVAILABLE);
                        }
                    });
                    return;
                }
                if (status == -3) {
                    if (ContactLookup.isPhoneNumber(keyword)) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                showDialogSafely(CONTACT_DIALOG_PHONE_NUMBER_INVITATION);
                            }
                        });
                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityGone()) {
                                    return;
                                }
                                showEmptyState();
                            }
                        });
                    }
                    return;
                }
                if (status == -2) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showDialogSafely(CONTACT_DIALOG_SERVER_ERROR);
                        }
                    });
                    return;
                }

                //强制更新Remark
                ContactManager contactManager = UserDataManager.getContactManager();
                // Always replaces customName with the remote comment when they differ, with null
                // stored as an empty string, so the row shows the current remark and not a cached
                // one.
                if (contactManager != null) {
                    String newRemark = contactManager.getRemoteComment(result.contact.account);
                    if(!TextUtils.equals(newRemark, result.contact.customName)) {
                        result.contact.customName = newRemark == null ? "" : newRemark;
                    }
                }

                // A final copy is needed because the anonymous Runnables below capture it.
                final ContactResult finalResult = result;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        // Reads adapter into a local once, so the null check and the calls use the
                        // same reference; the list is cleared so only this one result is shown.
                        ContactSearchAdapter searchAdapter = adapter;
                        if (searchAdapter != null) {
                            searchAdapter.clearItems();
                            searchAdapter.addItems(new ContactResult[]{
                                    finalResult
                            });
                        }
                    }
                });
                // The portrait loads on its own thread after the result is posted, so the row
                // appears first and the picture fills in later.
                PriorityThread thread = new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        // find portrait
                        byte[] portrait = null;
                        Bitmap avatar = null;
                        try {
                            // A DeprecatedChatException is printed and leaves portrait null, so no
                            // avatar is set.
                            portrait = UserApi
                                    .getUserPortrait(currentEntry,
                                            finalResult.contact.account);
                        } catch (DeprecatedChatException e) {
                            e.printStackTrace();
                        }

                        // If decoding throws, avatar stays null and is still assigned, so the
                        // check below stops before the thumbnail step.
                        if (portrait != null) {
                            try {
                                avatar = BitmapFactory.decodeByteArray(
                                        portrait, 0, portrait.length);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finalResult.avatar = avatar;
                        }

                        // Without an avatar there is no thumbnail and no redraw; the row keeps
                        // whatever it showed before.
                        if (finalResult.avatar == null) {
                            return;
                        }
                        // Builds a circular thumbnail at 45 dp on the same finalResult passed to
                        // addItems, then only asks the adapter to redraw.
                        finalResult.avatarThumb = ImageUtils.toCircle(
                                finalResult.avatar,
                                DisplayUtils.dpToPxFloat(45));

                        // 只更新adapter，不动result
                        ThreadDispatcher.postToMain(new Runnable() {

                            @Override
                            public void run() {
                                ContactSearchAdapter searchAdapter = adapter;
                                if (searchAdapter != null) {
                                    searchAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
                thread.start();
            }

            // Turns the keyword into an account hid through phone-number parsing, in the region
            // taken from the current account's hid. Returns null after posting its own UI response
            // on a parse failure, on a country code passing isTypeOne, or on the user's own
            // number.
            private ContactResult resolveContact(LoginEntry currentEntry, boolean considerPhoneNumber) {
                String currentRegion = PhoneNumberHelper
                        .getRegionForHid(currentEntry.hid);
                PhoneNumberParser phoneNumberUtil = PhoneNumberHelper
                        .getPhoneNumberUtil();
                PhoneNumberData.PhoneNumber2 phoneNumber;
                try {
                    phoneNumber = phoneNumberUtil.parse(keyword,
                            currentRegion);
                } catch (NumberParseException e) {
                    // On a parse failure, a phone-like keyword gets the phone-number dialog and
                    // anything else the empty state.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (ContactLookup.isPhoneNumber(keyword)) {
                                showDialogSafely(CONTACT_DIALOG_PHONE_NUMBER);
                            } else {
                                showEmptyState();
                            }
                        }
                    });
                    return null;
                }
                // Numbers whose country code passes isTypeOne are never looked up; they always go
                // straight to the invitation dialog.
                boolean validNumber = ContactTypeChecks.isTypeOne(phoneNumber.getCountryCode());
                // phoneNumberWithCountryCode is assigned before returning, so the invitation
                // dialog's positive button reads the number of this search.
                if (validNumber) {
                    phoneNumberWithCountryCode = "+" + phoneNumber.getCountryCode()
                            + phoneNumber.getNationalNumber();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showDialogSafely(CONTACT_DIALOG_PHONE_NUMBER_INVITATION);
                        }
                    });
                    return null;
                }
                String phoneNumberString = null;
                // With country code 1 and national number 5550100 this yields "+15550100" on the
                // first pass and "+5550100" on the retry; only the first pass stores the number,
                // so the invitation dialog keeps the full form.
                if (considerPhoneNumber) {
                    phoneNumberString = "+" + phoneNumber.getCountryCode()
                            + phoneNumber.getNationalNumber();
                    phoneNumberWithCountryCode = phoneNumberString;
                } else {
                    phoneNumberString = "+" + phoneNumber.getNationalNumber();
                }
                // The hid is compared with the current account's, so searching your own number
                // gives the add-self dialog and never a lookup.
                String hid = PhoneNumberHelper.internationalNumberToHid(phoneNumberString);
                FileLogger.info("phoneNumberString:" + phoneNumberString + ",hid:"+hid);
                if (!hid.equals(currentEntry.hid)) {
                    // 忽略自己
                    searchedKeyword = keyword;
                    return ContactLookup.fetchOrCreateContact(hid);
                } else {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            showDialogSafely(CONTACT_DIALOG_ADD_SELF);
                        }
                    });
                    return null;
                }
            }

        });
        searchThread.start();
    }

    /**
     * Dialog IDs passed to showDialogSafely; createDialog picks the buttons and getDialogMessage
     * picks the text for each.
     */
    public final static int CONTACT_DIALOG_NOT_AVAILABLE = 1;
    public final static int CONTACT_DIALOG_PHONE_NUMBER = 2;
    public final static int CONTACT_DIALOG_NEED_INVITE_FRIEND = 3;
    public final static int CONTACT_DIALOG_EMPTY_QUERY = 4;
    public final static int CONTACT_DIALOG_PHONE_NUMBER_INVITATION = 5;
    public final static int CONTACT_DIALOG_SERVER_ERROR = 6;
    public static final int CONTACT_DIALOG_UNKNOWN_ERROR = 7;
    public static final int CONTACT_DIALOG_ADD_SELF = 8;

    /**
     * Maps a dialog ID to its message string; CONTACT_DIALOG_UNKNOWN_ERROR and any unlisted ID
     * give an empty string.
     */
    protected String getDialogMessage(int id) {
        switch (id) {
            case CONTACT_DIALOG_NOT_AVAILABLE:
                return getString(R.string.b6d);

            case CONTACT_DIALOG_PHONE_NUMBER:
                return getString(R.string.b6g);

            case CONTACT_DIALOG_NEED_INVITE_FRIEND:
                return getString(R.string.b6i);

            case CONTACT_DIALOG_EMPTY_QUERY:
                return getString(R.string.b6f);

            case CONTACT_DIALOG_PHONE_NUMBER_INVITATION:
                return getString(R.string.b6p);

            case CONTACT_DIALOG_SERVER_ERROR:
                return getString(R.string.b6e);

            case CONTACT_DIALOG_UNKNOWN_ERROR:
                return "";
            case CONTACT_DIALOG_ADD_SELF: {
                return getString(R.string.b6m);
            }

        }
        return "";
    }


    /**
     * Does nothing when the fragment is detached or its activity is finishing. Any throwable from
     * building or showing the dialog is logged and not rethrown, so posted callbacks cannot crash
     * the main thread.
     */
    private void showDialogSafely(int id) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        try {
            createDialog(id);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed show dialog: " + id, e);
        }
    }

    @Deprecated
    protected Dialog createDialog(int id) {
        // Six IDs share one layout with a single OK button that only dismisses; they differ only
        // in the message from getDialogMessage.
        switch (id) {
            case CONTACT_DIALOG_NOT_AVAILABLE:
            case CONTACT_DIALOG_EMPTY_QUERY:
            case CONTACT_DIALOG_PHONE_NUMBER:
            case CONTACT_DIALOG_NEED_INVITE_FRIEND:
            case CONTACT_DIALOG_SERVER_ERROR:
            case CONTACT_DIALOG_ADD_SELF: {
                ConfirmDialog builder = new ConfirmDialog(getActivity(),
                        getString(R.string.b6d));
                builder.setButton(R.string.kt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }, false);
                builder.setMessage(getDialogMessage(id));
                dialogs.add(builder);
                builder.show();
                return builder;
            }
            // Invitation dialog: OK invites the number stored in phoneNumberWithCountryCode, the
            // negative button only dismisses, and each showing logs an analytics event.
            case CONTACT_DIALOG_PHONE_NUMBER_INVITATION: {
                ConfirmDialog builder = new ConfirmDialog(getActivity(),
                        getString(R.string.b6d));
                builder.setPositiveButton(R.string.kt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The activity check and the empty checks on number and hid make
                                // the click a silent no-op instead of sharing a bad invite.
                                if (!isActivityAlive()) {
                                    return;
                                }
                                if (TextUtils.isEmpty(phoneNumberWithCountryCode)) {
                                    return;
                                }
                                FileLogger.info("[mara] mPhoneNumberWithCountryCode:" + phoneNumberWithCountryCode);
                                String hid = PhoneNumberHelper.internationalNumberToHid(phoneNumberWithCountryCode);
                                if (TextUtils.isEmpty(hid)) {
                                    return;
                                }
                                Bundle extra = new Bundle();
                                // The target is sent as a one-element hid array under
                                // "invite_to_hid", together with the sharing channel and source
                                // position strings.
                                extra.putStringArray("invite_to_hid", new String[]{hid});
                                InviteShareHelper.shareInvite(context, "position_contact_search", rootView, "sms_direct", extra);
                            }
                        }, false);
                builder.setMessage(getDialogMessage(id));
                builder.setNegativeButton(R.string.bb,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }, false);

                dialogs.add(builder);
                builder.show();
                Analytics.logNetworkEventWithParam("User_invite", "Invite_show", "Add_friend_search");
                return builder;
            }
            // This case uses its own title string; its message is the empty string from
            // getDialogMessage.
            case CONTACT_DIALOG_UNKNOWN_ERROR: {
                ConfirmDialog builder = new ConfirmDialog(getActivity(),
                        getString(R.string.b6j));
                builder.setMessage(getDialogMessage(id));
                builder.setPositiveButton(R.string.kt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }, false);
                builder.show();
                dialogs.add(builder);
                return builder;
            }
        }
        // Any ID not handled above gets null and shows nothing.
        return null;
    }


    @Override
    public void onStop() {
        super.onStop();
        // The adapter is released at each stop, while the dialogs stay until onDestroy.
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses every dialog ever added, including ones already closed, then empties the list.
        if (dialogs != null && dialogs.size() > 0) {
            for (Dialog dialog : dialogs) {
                DialogUtils.dismissDialog(dialog);
            }
            dialogs.clear();
        }
    }

    @Override
    public String getPageName() {
        return "searchFriends";
    }
}
