/*
 * Contact picker that builds a ContactGroupAdapter on a worker thread and binds it to the list on
 * the main thread. The list is filtered from the title-bar SearchView or the text watcher. Tapping
 * a contact looks it up off the main thread. It then shows a warning when
 * ContactHelper.isVisibleToLogin holds, toggles the contact in a selection bar
 * (forward-from-conversation mode, at most 10 new picks), or passes it to MessageForwarder or a
 * confirmation dialog depending on the arguments. In selection mode, returnSelection sends the
 * chosen ids back as an OK result. Work keeps moving between ThreadDispatcher.execute and
 * postToMain, so adapter and loginEntry are written on worker threads and read on the main thread.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dalveno.cmp.YCFastScroller;
import com.dalveno.cmp.YCListView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;

public class ContactPickFragment extends BaseContainerFragment implements TextWatcher, AdapterView.OnItemClickListener {
    Context context = null;

    /**
     * This and the next four fields come from the arguments in onCreate and are used only by the
     * non-selecting tap path.
     */
    private String msgEntryUuid;
    private String shareMimeType;
    private String shareEntryDate;
    private boolean createMsg = false;
    private String[] videoUuids;
    /**
     * Stays -1 when absent; the value 1 both makes onCreate read peerHid and sends taps to the
     * confirmation dialog.
     */
    private int fromType = -1;
    private String peerHid = "";
    /**
     * Fetched lazily on a worker thread on the first tap, then cached for later taps.
     */
    private LoginEntry loginEntry;
    /**
     * Built anew for each confirmation; onStop dismisses whichever one was shown last.
     */
    private ConfirmDialog confirmDialog = null;

    private YCListView listView;
    private View emptyView;
    private YCFastScroller fastScroller = null;

    private DataSetObserver dataObserver;
    private ContactGroupAdapter adapter;
    private LinearLayout selectedLayout;
    /**
     * Ids chosen before this screen opened; they seed both the adapter and the selection bar.
     */
    private ArrayList<String> allSelected;
    private boolean forwardFromConversation = false;

    private ItemPickerFragment selectedBar;
    /**
     * Keeps the list in step with the bar: every bar button returns the selection, and each item
     * change in the bar toggles the same id in the adapter.
     */
    private ItemPickerFragment.ActionListener selectedListener = new ItemPickerFragment.ActionListener() {
        @Override
        public void onAction(int btnId) {
            returnSelection();
        }

        @Override
        public void onItemPicked(String itemId, int newCount) {
            if (adapter != null) adapter.toggleSelection(itemId);
            if (newCount == 1 && selectedBar != null) selectedBar.updateButtons(
                    false);
        }
    };

    public void returnSelection() {
        // The result carries the mode flag and, when the bar exists, its current ids;
        // presentDefault then closes the page with its finish animation.
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_forward_message_from_conversation", forwardFromConversation);
        if (selectedBar != null) bundle.putStringArrayList("extra_all_selected",
                selectedBar.getSelectedItems());

        Intent ret = new Intent();
        ret.putExtras(bundle);
        setResultWithIntent(Activity.RESULT_OK, ret);
        presentDefault();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.fromType = args.getInt("dalveno.extra_from", -1);
            // peerHid is read only for fromType 1; otherwise it keeps its initial empty string.
            if (fromType == 1) {
                this.peerHid = args.getString("dalveno.extra_peer_hid");
            }

            this.msgEntryUuid = args.getString("extra_msg_entry_uuid");
            this.shareMimeType = args.getString("share-target-mime-type");
            this.shareEntryDate = args.getString("share-target-entry-date");
            this.createMsg = args.getBoolean("share-create_msg", false);
            this.videoUuids = args.getStringArray("extra_video_uuid");
            this.allSelected = args.getStringArrayList("extra_all_selected");
            this.forwardFromConversation = args.getBoolean(
                    "extra_forward_message_from_conversation", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.ox, null);
        this.emptyView = ret.findViewById(R.id.ahc);
        this.listView = (YCListView) ret.findViewById(R.id.a5w);

        // lazy init adapter
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                adapter = new ContactGroupAdapter(UserDataManager.getContactManager(),
                        getActivity(), allSelected, forwardFromConversation);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityAlive() && adapter != null) {
                            bindAdapter(adapter);
                            dataObserver = new DataSetObserver() {
                                @Override
                                public void onChanged() {
                                    if (adapter == null) {
                                        return;
                                    }
                                    if (adapter.isSearching()) {
                                        if (adapter.isEmpty()) {
                                            emptyView.setVisibility(View.VISIBLE);
                                        } else {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                        fastScroller.setVisibility(View.GONE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                        fastScroller.setVisibility(View.VISIBLE);
                                    }
                                }
                            };
                            adapter.registerDataSetObserver(dataObserver);
                        }
                    }
                });
            }
        });

        // Assigned synchronously, so it is set before the observer can fire: the posted
        // main-thread runnable cannot run until onCreateView returns.
        fastScroller = (YCFastScroller) ret.findViewById(R.id.acz);
        fastScroller.setListView(listView);

        selectedLayout = (LinearLayout) ret.findViewById(R.id.z2);
        // The selection bar exists only in forward-from-conversation mode; elsewhere selectedBar
        // stays null.
        if (forwardFromConversation) {
            selectedBar = new ItemPickerFragment();
            selectedBar.setItems(allSelected);
            selectedBar.setMode(1001);
            replaceFragment(R.id.z2, selectedBar);

            selectedBar.setActionListener(selectedListener);
            // The adapter is built on a worker thread and may still be null here; in that case
            // only the preselected ids decide the initial button state.
            if ((adapter != null && adapter.getSelectedCount() > 0) || (allSelected != null && allSelected.size() > 0)) {
                selectedBar.updateButtons(true);
            } else {
                selectedBar.updateButtons(false);
            }
        }
        return ret;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBar,
                                 YCTitleBar titleBar) {
        // The existing menu is cleared before inflating, so repeated setup does not add duplicate
        // items.
        titleBar.setTitle(R.string.b8c);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.clearFocus();
                presentDefault();
            }
        });
        Menu menu = titleBar.getMenu();
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }
        this.titleBar.inflateMenu(R.menu.r);
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.titleBar.getMenu().findItem(R.id.ah7));
        this.searchView.setOnQueryTextListener(this.queryListener);
    }

    SearchView searchView;
    /**
     * Change and submit both filter the adapter and return false, which leaves the SearchView's
     * default handling in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            if (adapter != null) {
                adapter.search(s);
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            if (adapter != null) {
                adapter.search(s);
            }
            return false;
        }
    };

    @Override
    public void onDestroy() {
        // The observer is removed before clearTasks, so no change callbacks reach the views after
        // the adapter's work stops.
        if (this.adapter != null) {
            if (this.dataObserver != null) {
                this.adapter.unregisterDataSetObserver(this.dataObserver);
                this.dataObserver = null;
            }
            this.adapter.clearTasks();
        }

        super.onDestroy();
        // Runs after super.onDestroy and uses a state-loss-tolerant commit, because state may
        // already be saved by now.
        removeSelectedBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // release the dialogs
        DialogUtils.dismissDialog(this.confirmDialog);
    }

    /**
     * Scroll and long-click listeners are set only when the adapter implements those interfaces;
     * otherwise they are set to null so no listener from an earlier binding stays.
     */
    private void bindAdapter(BaseAdapter contactAdapter) {
        this.listView.setAdapter(contactAdapter);
        this.listView.setOnItemClickListener(this);
        if (contactAdapter instanceof AbsListView.OnScrollListener) {
            this.listView.setOnScrollListener((AbsListView.OnScrollListener) contactAdapter);
        } else {
            this.listView.setOnScrollListener(null);
        }
        if (contactAdapter instanceof AdapterView.OnItemLongClickListener) {
            this.listView.setOnItemLongClickListener(
                    (AdapterView.OnItemLongClickListener) contactAdapter);
        } else {
            this.listView.setOnItemLongClickListener(null);
        }

    }

    @Override
    public String getPageName() {
        return "pickGroup";
    }

    @Override
    public void presentDefault() {
        super.presentDefault();

        // The page animation runs after super.presentDefault, on the same activity.
        Activity activity = getActivity();
        PageAnimation.pageFinish(activity);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (this.adapter == null) {
            return;
        }

        // Jumps to the top before filtering, only when the list has rows, so the filtered results
        // start in view.
        if (this.adapter.getCount() > 0) {
            this.listView.setSelection(0);
        }
        this.adapter.search(s.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 256 with an OK result shows a confirmation and closes the page; posting defers
        // the snackbar until after presentDefault has run.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    SnackbarUtils.showSnackbar(listView, R.string.b8v, -1);
                }
            });
            presentDefault();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on every row's tag being a ContactViewHolder; its boundName is used as the
        // contact id.
        ContactGroupAdapter.ContactViewHolder holder = (ContactGroupAdapter.ContactViewHolder) view.getTag();
        onContactClicked(holder.boundName, forwardFromConversation);
    }

    /**
     * The lookup and the lazy login fetch run on a worker thread; all UI decisions are made in the
     * posted main-thread runnable.
     */
    private void onContactClicked(final String contactHid, final boolean selecting) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry contact = null;
                ContactManager manager = UserDataManager.getContactManager();
                if (manager != null) {
                    contact = manager.getContact(contactHid);
                }
                if (loginEntry == null) loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                final ContactEntry entryCopy = contact;
                final String displayName = (contact == null ? "" : contact.getMaskedDisplayName());
                // The bar count is read on the worker thread before posting, so the limit check
                // uses that earlier value.
                final int count = (selectedBar != null ? selectedBar.getSelectedCount() : 0);

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        boolean isVisibleContact = (loginEntry != null && entryCopy != null &&
                                ContactHelper.isVisibleToLogin(entryCopy, loginEntry));
                        // A contact for which isVisibleToLogin holds is never selected or
                        // forwarded: blocked contacts get a warning with their name, others a
                        // warning with a formatted timestamp.
                        if (isVisibleContact) {
                            if (ContactHelper.isBlockedContact(entryCopy)) {
                                String warning = activity.getString(
                                        R.string.a1a, displayName);
                                SnackbarUtils.showSnackbar(activity, warning, -1);
                            } else {
                                String timestamp = ContactHelper.formatTimestamp(activity,
                                        entryCopy, loginEntry.hid);
                                String warning = activity.getString(
                                        R.string.i0, timestamp);
                                SnackbarUtils.showSnackbar(activity, warning, -1);
                            }
                            searchView.clearFocus();
                            return;
                        }

                        if (selecting) {
                            // New picks stop at 10: with 10 ids in the bar, tapping an eleventh
                            // shows a snackbar, while tapping one of the ten still reaches the
                            // toggle.
                            if (count >= 10 && !selectedBar.getSelectedItems().contains(contactHid)) {
                                SnackbarUtils.showSnackbar(getActivity(), R.string.am7, 0);
                            } else {
                                if (adapter != null) adapter.toggleSelection(contactHid);
                                if (selectedBar != null) selectedBar.addItem(contactHid);
                                // Buttons are enabled only while the adapter reports at least one
                                // selected row.
                                if (adapter != null && adapter.getSelectedCount() > 0) {
                                    selectedBar.updateButtons(true);
                                } else {
                                    selectedBar.updateButtons(false);
                                }
                            }
                        } else {
                            // The first matching case wins: pick-only mode confirms the contact,
                            // then video ids are forwarded, then fromType 1 opens the confirmation
                            // dialog, and otherwise the message is forwarded.
                            Bundle bundle = getArguments();
                            if (bundle != null && bundle.getBoolean("only.pick_contact", false)) {
                                MessageForwarder.confirmContactSelection(getActivity(), contactHid);
                            } else if (videoUuids != null && videoUuids.length > 0) {
                                MessageForwarder.forwardVideos(getActivity(), contactHid, videoUuids);
                            } else if (1 == fromType) {
                                confirmContactSelection(ContactPickFragment.this.fromType,
                                        ContactPickFragment.this.peerHid, contactHid);
                            } else {
                                MessageForwarder.forwardMessage(getActivity(), contactHid, msgEntryUuid,
                                        createMsg, shareMimeType, shareEntryDate);
                            }
                        }
                        searchView.clearFocus();
                    }
                });
            }
        });

    }

    /**
     * The third argument receives the tapped contact's id. It is used both to look up the name and
     * as the returned "extra.select.hid" value.
     */
    private void confirmContactSelection(final int fromType,
                                         final String peerHid,
                                         final String peerName) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry entry = null;
                ContactManager manager = UserDataManager.getContactManager();
                if (manager != null) {
                    entry = manager.getContact(peerName);
                }
                final ContactEntry entry0 = entry;

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        confirmDialog = new ConfirmDialog(activity);
                        // A contact missing from the manager still gets a dialog, with an empty
                        // name.
                        String displayName = entry0 == null ? "" : entry0.name;
                        String warning = getResources().getString(R.string.axq, displayName);
                        confirmDialog.setMessage(warning);
                        confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirm, the vCard is sent in the background, then the result
                                // is set and the activity finishes; the negative button only
                                // closes the dialog.
                                notifyContactSelected(peerHid, peerName);
                                Intent intent = new Intent();
                                intent.putExtra("extra.select.hid", peerName);
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            }
                        });
                        confirmDialog.setNegativeButton(R.string.bb, null);
                        confirmDialog.show();
                    }
                });
            }
        });
    }

    private void notifyContactSelected(final String peerHid, final String peerName) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Arguments are passed as (peerName, peerHid), the reverse of this method's
                // parameter order.
                BusinessMessages.sendVCard(peerName, peerHid);
            }
        });
    }

    private void replaceFragment(int replacementId, Fragment replacement) {
        // Skipped when the activity is gone; a failing commit is printed and swallowed, so the bar
        // may silently not appear.
        if (isActivityGone()) return;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.ah, R.anim.ai);
        transaction.replace(replacementId, replacement);
        transaction.setTransition(4099);
        try {
            transaction.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void removeSelectedBar() {
        if (selectedBar == null || isActivityGone()) return;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(selectedBar);
        transaction.setTransition(4099);
        transaction.commitAllowingStateLoss();
    }
}
