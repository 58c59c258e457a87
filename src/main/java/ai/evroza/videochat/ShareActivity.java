/*
 * Shows a contact list with two header cards, and shares content chosen by the caller's arguments
 * with the contact that is tapped or picked. onCreateView reads those arguments into fields. Each
 * picker gets the fields copied back into a fresh bundle and is started for a result, which
 * returns through onActivityResult under request code 4352. When the arguments flag forwarding
 * from a conversation, taps add contacts to a selection bar fragment, and its action runs
 * shareMessages on a worker thread. Otherwise a single tap looks up the contact off the main
 * thread, then sends, forwards or shows a snackbar according to fromType.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentTransaction;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.ArrayList;
import java.util.PriorityQueue;

public class ShareActivity extends BaseContainerFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    ListView listView = null;
    ContactAdapter contactAdapter = null;
    private View shareToContactButton;
    private View shareToGroupButton;
    private String entryUuid;
    private String mimeType;
    private String entryDate;
    private boolean createMsg = false;
    private String[] videoUuids;
    /**
     * Stays -1 when the arguments are missing or lack the key; the values 1 and 3 pick special
     * paths in handleContactClick, and the pickers receive 1, 2 or 4.
     */
    private int fromType = -1;
    private String peerHid;
    private View emptyView;
    private SearchView searchView;
    private LinearLayout headerView = null;
    private LinearLayout searchContainer;
    /**
     * Switches between multi-select mode (rows toggle into the selection bar) and single-tap
     * sending; a picker result can change it later.
     */
    private boolean forwardFromConversation = false;
    private LoginEntry ownContact;
    /**
     * Filled only from the arguments, and replaced in shareMessages by the filtered queue that
     * removeUnsendable returns.
     */
    private PriorityQueue<MessageEntry> pendingMessages;
    private LoadingDialog progressDialog;
    private ItemPickerFragment selectionBar;
    /**
     * A pick toggles that id's check in the adapter; when the reported selection equals 1 the
     * bar's buttons are turned off. The bar's action ignores its mode and always runs
     * shareMessages.
     */
    private ItemPickerFragment.ActionListener selectionListener = new ItemPickerFragment.ActionListener() {
        @Override
        public void onItemPicked(String uuid, int selection) {
            if (contactAdapter != null) {
                contactAdapter.toggleChecked(uuid);
            }

            if (selection == 1) {
                if (selectionBar != null) {
                    selectionBar.updateButtons(false);
                }
            }

        }

        @Override
        public void onAction(int mode) {
            shareMessages();
        }
    };
    /**
     * Set only from a picker result, and read with the adapter's checked count to decide whether
     * the selection bar's buttons are enabled.
     */
    private ArrayList<String> selectedUuids;

    /**
     * Must be called on the main thread, because showProgress asserts it. The worker thread reads
     * the bar's selection, filters both collections and shares them, then posts the outcome back.
     * For example, with 5 pending messages of which 2 are unsendable, and 4 recipients of which 1
     * is unshareable, removedMessages is 2 and unavailables is 1.
     */
    public void shareMessages() {
        showProgress(R.string.a1b);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                MultiMsgShare shareUtils = new MultiMsgShare();
                ArrayList<String> selected = null;
                if (selectionBar != null) {
                    selected = selectionBar.getSelectedItems();
                }
                // With nothing selected, only the progress dialog is dismissed; nothing is sent
                // and the page stays open.
                if (selected == null || selected.size() == 0) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(progressDialog);
                        }
                    });
                    return;
                }
                // Both counts are taken before filtering, because the filter calls hand back new
                // collections and the originals' sizes are lost.
                final int before = pendingMessages.size();
                final int nbSelected = selected.size();
                pendingMessages = shareUtils.removeUnsendable(pendingMessages);
                selected = shareUtils.removeUnshareable(selected);

                // A null filtered queue counts as zero remaining, so every original message counts
                // as removed.
                int after = pendingMessages == null ? 0 : pendingMessages.size();
                final int removedMessages = before - after;
                final int unavailables = nbSelected - (selected == null ? 0 : selected.size());
                // Sharing goes ahead with whatever survived filtering; the counts above only
                // choose which feedback is shown afterward.
                MultiMsgShare.ShareResult result = shareUtils.shareMessages(selected, pendingMessages);

                if (DebugFlags.enabled) {
                    FileLogger.error("[wq]shareMessages:" + result.toString());
                }

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissDialog(progressDialog);
                        // Unshareable recipients are reported first. The all-removed message needs
                        // removedMessages non-zero, so an empty original queue (0 == 0) falls
                        // through to closing at once.
                        if (unavailables != 0) {
                            SnackbarUtils.showSnackbar(activity, activity.getString(R.string.a19, "" + unavailables), -1);
                            finishDelayed();
                        } else if (removedMessages != 0 && removedMessages == before) {
                            // nothing left to send
                            SnackbarUtils.showSnackbar(activity, R.string.am8, -1);
                            finishDelayed();
                        } else {
                            presentDefault();
                        }
                    }
                });

            }
        });
    }

    /**
     * Leaves any snackbar on screen for 1500 ms before closing the page through presentDefault.
     */
    private void finishDelayed() {
        ThreadDispatcher.executeDelayed(new Runnable() {
            @Override
            public void run() {
                ShareActivity.this.presentDefault();
            }
        }, 1500);
    }

    /**
     * The dialog is created once and then reused, so its text comes from the first res passed;
     * later calls only show it again if it is hidden. Nothing happens once the activity is no
     * longer alive.
     */
    private void showProgress(int res) {
        ThreadUtils.ensureUiThread();
        if (!isActivityAlive()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(activity, getString(res));
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Dismisses the progress dialog so it does not outlive the view, and hides the selection bar
     * fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DialogUtils.dismissDialog(progressDialog);
        removeSelectionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ae, null);
        listView = (ListView) root.findViewById(R.id.a5r);
        listView.setOnItemClickListener(this);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View headerfileView = inflater.inflate(R.layout.af, null);
        headerView = (LinearLayout) headerfileView.findViewById(R.id.ayp);
        shareToContactButton = headerView.findViewById(R.id.ayg);
        shareToGroupButton = headerView.findViewById(R.id.aym);

        listView.addHeaderView(headerfileView, null, false);
        emptyView = root.findViewById(R.id.ahc);
        searchContainer = (LinearLayout) root.findViewById(R.id.z2);

        shareToContactButton.setOnClickListener(this);
        shareToGroupButton.setOnClickListener(this);

        // Arguments are read after the views are bound. The forwarded queue is an unchecked cast
        // of a serializable extra.
        Bundle bundle = getArguments();
        if (bundle != null) {
            entryUuid = bundle.getString("extra_msg_entry_uuid");
            mimeType = bundle.getString("share-target-mime-type");
            entryDate = bundle.getString("share-target-entry-date");
            createMsg = bundle.getBoolean("share-create_msg", false);
            videoUuids = bundle.getStringArray("extra_video_uuid");
            fromType = bundle.getInt("dalveno.extra_from", -1);
            peerHid = bundle.getString("dalveno.extra_peer_hid");
            pendingMessages = (PriorityQueue<MessageEntry>) bundle.getSerializable("extra_forward_message_key");
            forwardFromConversation = bundle.getBoolean("extra_forward_message_from_conversation", false);
        }

        // Both cards are bound with bold false, so their third image stays invisible.
        bindShareCard(shareToContactButton, R.string.b3f, R.drawable.al9, false);
        bindShareCard(shareToGroupButton, R.string.b8m, R.drawable.aw1, false);

        // In search mode the header is hidden, and the empty view shows only when the search has
        // no rows. Outside search mode the header is shown and the empty view hidden.
        contactAdapter = new ContactAdapter(getActivity(), forwardFromConversation);
        contactAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ContactAdapter ca = contactAdapter;
                if (ca != null && ca.isSearchMode()) {
                    if (ca.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    headerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        });

        listView.setAdapter(contactAdapter);

        // The selection bar exists only in forwarding mode; otherwise selectionBar stays null, and
        // later code checks for that.
        if (forwardFromConversation) {
            setupSelectionBar();
        }
        return root;
    }

    /**
     * The fragment is created and placed into the search container only on the first call. Later
     * calls refresh its items from selectedUuids and recompute the button state: enabled when the
     * adapter has checked rows or the last picker result was non-empty.
     */
    private void setupSelectionBar() {
        if (selectionBar == null) {
            selectionBar = new ItemPickerFragment();
            showFragment(R.id.z2, selectionBar);
            selectionBar.setMode(1002);
            selectionBar.setActionListener(selectionListener);
        }

        selectionBar.setItems(selectedUuids);
        searchContainer.setVisibility(View.VISIBLE);
        if (contactAdapter.getCheckedCount() > 0 || (selectedUuids != null && selectedUuids.size() > 0)) {
            selectionBar.updateButtons(true);
        } else {
            selectionBar.updateButtons(false);
        }
    }

    /**
     * The third image uses INVISIBLE rather than GONE when not bold, so the card's layout keeps
     * its space.
     */
    private void bindShareCard(View card, int title, int icon, boolean bold) {
        RoundCornerView imageView = (RoundCornerView) card.findViewById(R.id.xl);
        imageView.setBitmap(BitmapFactory.decodeResource(getResources(), icon));
        TextView textView = (TextView) card.findViewById(R.id.aag);
        textView.setText(title);
        ImageView icon2 = (ImageView) card.findViewById(R.id.cb);
        icon2.setVisibility(bold ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public String getPageName() {
        return "conversationShare";
    }

    /**
     * Back navigation clears the search focus before closing. Items already in the title bar's
     * menu are cleared before the search menu is inflated. The search view kept here is used later
     * by row taps and back navigation, so this setup must run before them.
     */
    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout rootView, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.jz);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareActivity.this.searchView.clearFocus();
                ShareActivity.this.presentDefault();
            }
        });
        Menu menu = titleBar.getMenu();
        if (menu != null) {
            int size = menu.size();
            if (size > 0) {
                menu.clear();
            }
        }
        toolbar.inflateMenu(R.menu.r);
        searchView = (SearchView) MenuUtil.getActionView(toolbar.getMenu().findItem(R.id.ah7));
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(AppContext.getContext().getResources().getString(R.string.a__));
    }

    /**
     * shareToContactButton opens PickContactFragment through openGroupPicker, and
     * shareToGroupButton opens ContactPickFragment through openContactPicker.
     */
    @Override
    public void onClick(View v) {
        if (v == shareToContactButton) {
            openGroupPicker();
        } else if (v == shareToGroupButton) {
            openContactPicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 4352 || resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data != null) {
            Bundle bd1 = data.getExtras();
            if (bd1 != null) {
                forwardFromConversation = bd1.getBoolean("extra_forward_message_from_conversation");
                selectedUuids = (ArrayList<String>) bd1.getSerializable("extra_all_selected");
            }
            // In forwarding mode the picker's full selection replaces selectedUuids, and is pushed
            // into both the bar and the adapter's checked set before redrawing.
            if (forwardFromConversation) {
                setupSelectionBar();
                contactAdapter.setCheckedNames(selectedUuids);
                contactAdapter.notifyDataSetChanged();
            } else {
                // The picked id goes back to this screen's caller as its result, and the page
                // closes. With fromType 1 only the id is returned. Otherwise the original entry
                // uuid is added, plus all picker extras when the arguments asked only to pick a
                // contact.
                String conversationId = data.getStringExtra("extra.select.hid");
                Intent intent = new Intent();
                if (fromType == 1) {
                    intent.putExtra("extra.select.hid", conversationId);
                } else {
                    Bundle bundle = getArguments();
                    if (bundle != null && bundle.getBoolean("only.pick_contact", false)) {
                        intent.putExtras(data.getExtras());
                    }
                    intent.putExtra("extra_to_conversation_id", conversationId);
                    intent.putExtra("extra_msg_entry_uuid", entryUuid);
                }
                getActivity().setResult(Activity.RESULT_OK, intent);
                presentDefault();
            }
        }
    }

    /**
     * Starts from a copy of the arguments, then overwrites it with the current field values and
     * the bar's selection, so the picker sees the latest state. A fromType of 1 passes through
     * with the peer id; any other value is sent as 4.
     */
    private void openGroupPicker() {

        Bundle bundle = new Bundle();
        Bundle bundle1 = getArguments();
        if (bundle1 != null) {
            bundle.putAll(bundle1);
        }
        bundle.putString("extra_msg_entry_uuid", entryUuid);
        bundle.putString("share-target-mime-type", mimeType);
        bundle.putString("share-target-entry-date", entryDate);
        bundle.putBoolean("share-create_msg", createMsg);
        bundle.putStringArray("extra_video_uuid", videoUuids);
        bundle.putBoolean("extra_forward_message_from_conversation", forwardFromConversation);
        if (selectionBar != null) {
            bundle.putStringArrayList("extra_all_selected", selectionBar.getSelectedItems());
        }
        if (fromType == 1) {
            bundle.putInt("dalveno.extra_from", fromType);
            bundle.putString("dalveno.extra_peer_hid", peerHid);
        } else {
            bundle.putInt("dalveno.extra_from", 4);
        }
        DalvenoContainerActivity.presentFragmentForResultWithAnim(getActivity(), PickContactFragment.class, bundle, 4352, 1);
    }

    /**
     * Same bundle as openGroupPicker, except that a fromType other than 1 is sent as 2, and
     * ContactPickFragment is opened.
     */
    private void openContactPicker() {
        Bundle bundle = new Bundle();
        Bundle bundle1 = getArguments();
        if (bundle1 != null) {
            bundle.putAll(bundle1);
        }
        bundle.putString("extra_msg_entry_uuid", entryUuid);
        bundle.putString("share-target-mime-type", mimeType);
        bundle.putString("share-target-entry-date", entryDate);
        bundle.putBoolean("share-create_msg", createMsg);
        bundle.putStringArray("extra_video_uuid", videoUuids);
        bundle.putBoolean("extra_forward_message_from_conversation", forwardFromConversation);
        if (selectionBar != null) {
            bundle.putStringArrayList("extra_all_selected", selectionBar.getSelectedItems());
        }
        if (fromType == 1) {
            bundle.putInt("dalveno.extra_from", 1);
            bundle.putString("dalveno.extra_peer_hid", peerHid);
        } else {
            bundle.putInt("dalveno.extra_from", 2);
        }
        DalvenoContainerActivity.presentFragmentForResultWithAnim(getActivity(), ContactPickFragment.class, bundle, 4352, 1);
    }



    /**
     * i counts header rows, so only positions inside the adapter range are handled. With one
     * header, i=0 is the header and is ignored, while i=3 maps to adapter position 2.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        int j = listView.getHeaderViewsCount();
        if (i >= j && i < j + contactAdapter.getCount()) {
            int position = i - j;
            final String hid = contactAdapter.getNameAt(position);
            handleContactClick(hid, forwardFromConversation);
        }
    }

    /**
     * The contact lookup, the one-time fetch of the login config and the snapshot of the bar's
     * count all run on a worker thread. The decision and all UI changes run on the main thread.
     * ownContact is cached once it is non-null.
     */
    private void handleContactClick(final String contactName, final boolean isMultiSelect) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final ContactEntry entry;
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager != null) {
                    entry = contactManager.getContact(contactName);
                } else {
                    entry = null;
                }

                if (ownContact == null) {
                    ownContact = UserDataManager.getAccountManager().getGlobalConfig();
                }
                final String name = (entry == null ? "" : entry.getMaskedDisplayName());
                final int count = (selectionBar == null ? 0 : selectionBar.getSelectedCount());
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // A contact that isVisibleToLogin reports true for is not shared with; the
                        // else branch shows a blocked or timestamp snackbar instead. A missing
                        // entry or login config goes down the sharing path.
                        if (ownContact == null || entry == null || !ContactHelper.isVisibleToLogin(entry, ownContact)) {
                            // A contact already in the bar passes the limit check even with 10
                            // picked, so its adapter check can still be toggled.
                            if (isMultiSelect) {
                                // at most 10 recipients can be picked
                                if (count >= 10 && !selectionBar.getSelectedItems().contains(contactName)) {
                                    SnackbarUtils.showSnackbar(getActivity(), R.string.am7, 0);
                                } else {
                                    if (contactAdapter != null) {
                                        contactAdapter.toggleChecked(contactName);
                                    }
                                    if (selectionBar != null) {
                                        selectionBar.addItem(contactName);
                                    }
                                    if ((contactAdapter != null && contactAdapter.getCheckedCount() > 0) ||
                                            (selectedUuids != null && selectedUuids.size() > 0)) {
                                        selectionBar.updateButtons(true);
                                    } else {
                                        selectionBar.updateButtons(false);
                                    }
                                }
                            } else {
                                // fromType 1 passes the stored peer as sendMessageTo's peer and
                                // the tapped contact as its contact.
                                Bundle bundle = getArguments();
                                if (fromType == 1) {
                                    sendMessageTo(peerHid, contactName);
                                } else if (fromType == 3) {
                                    // the chat's contact card: the picked contact's card goes to the peer
                                    sendMessageTo(contactName, peerHid);
                                } else {
                                    // When the arguments ask only to pick a contact, the pick is
                                    // confirmed rather than sent. Otherwise any video ids take
                                    // precedence over the single message entry.
                                    if (bundle != null && bundle.getBoolean("only.pick_contact", false)) {
                                        MessageForwarder.confirmContactSelection(getActivity(), contactName);
                                    } else {
                                        if (videoUuids != null && videoUuids.length > 0) {
                                            MessageForwarder.forwardVideos(getActivity(), contactName, videoUuids);
                                        } else {
                                            MessageForwarder.forwardMessage(getActivity(), contactName, entryUuid, createMsg, mimeType, entryDate);
                                        }
                                    }
                                }
                            }
                            searchView.clearFocus();
                        } else {
                            if (ContactHelper.isBlockedContact(entry)) {
                                SnackbarUtils.showSnackbar(activity, activity.getString(R.string.a1a, name), -1);

                            } else {
                                // The time text is formatted for this entry relative to the own
                                // login's hid.
                                String timeText = ContactHelper.formatTimestamp(activity, entry, ownContact.hid);
                                SnackbarUtils.showSnackbar(activity, activity.getString(R.string.i0, timeText), -1);
                            }
                            searchView.clearFocus();
                        }
                    }
                });
            }
        });
    }

    /**
     * Kept in a field so onPause can dismiss a dialog that is still open.
     */
    private ConfirmDialog confirmDialog = null;
    @Override
    public void onPause() {
        super.onPause();
        DialogUtils.dismissDialog(confirmDialog);
    }

    /**
     * The parameter peerHid shadows the field of the same name. The name lookup and the message
     * text are built off the main thread. The dialog is built only if the activity is still
     * present and not finishing.
     */
    private void sendMessageTo(final String peerHid, final String contactId) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                String name = ShareActivity.this.contactName(contactId);
                final String text = getResources().getString(R.string.axq, name);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        confirmDialog = new ConfirmDialog(activity);
                        confirmDialog.setMessage(text);
                        confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The card is sent on a worker thread. The conversation with
                                // contactId opens and this page closes immediately, without
                                // waiting for the send to finish.
                                ThreadDispatcher.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        BusinessMessages.sendVCard(contactId, peerHid);
                                    }
                                });

                                Bundle bundle = new Bundle();
                                bundle.putInt("extra_from", 3);
                                bundle.putString("extra_to_conversation_id", contactId);
                                ConversationActivity.openConversationWithBundle(activity, contactId, bundle);
                                ShareActivity.this.presentDefault();
                            }
                        });
                        confirmDialog.setNegativeButton(R.string.bb, null);
                        confirmDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Returns the masked display name, or "" when the contact manager or the contact is missing.
     */
    private String contactName(String contactUuid) {
        final ContactEntry entry;
        ContactManager contactManager = UserDataManager.getContactManager();
        if (contactManager != null) {
            entry = contactManager.getContact(contactUuid);
        } else {
            entry = null;
        }
        final String name = (entry == null ? "" : entry.getMaskedDisplayName());
        return  name;
    }

    /**
     * Runs the base close first, then the finish animation, but only while an activity is still
     * attached.
     */
    @Override
    public void presentDefault() {
        super.presentDefault();
        Activity activity = getActivity();
        if (activity != null) {
            PageAnimation.pageFinish(activity);
        }
    }

    /**
     * Both a submit and every text change run the adapter search; returning false leaves the
     * search view's default handling in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            contactAdapter.search(s.toString());
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            contactAdapter.search(newText.toString());
            return false;
        }
    };

    /**
     * Skips the transaction when the activity is gone. Committing while allowing state loss avoids
     * the exception that a normal commit throws after the state has been saved; any other error is
     * printed and ignored.
     */
    private void showFragment(int containerId, Fragment fragment) {
        if(isActivityGone()) {
            return;
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.ah, R.anim.ai);
        ft.replace(containerId, fragment);
        ft.setTransition(4099);
        try {
            ft.commitAllowingStateLoss();
        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    /**
     * Hides the bar rather than removing it, so the selectionBar reference stays set.
     */
    private void removeSelectionBar() {
        if (selectionBar == null) {
            return;
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.hide(selectionBar);
        ft.setTransition(4099);
        ft.commitAllowingStateLoss();
    }
}
