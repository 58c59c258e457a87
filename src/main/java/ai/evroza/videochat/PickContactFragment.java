/*
 * Shows a searchable contact list and acts on the contact the user taps. Depending on the
 * arguments, a tap forwards a message or videos, sends a contact card after a confirmation dialog,
 * or (in multi-select forward mode) collects up to 10 contacts in a picker fragment and returns
 * them as the result. onCreate reads the arguments before onCreateView builds the list, so
 * sourceType and the preselected ids already decide the header, title and selection UI. The
 * adapter is built on a worker thread and attached on the main thread, with an observer that
 * switches the empty view, fast scroller and header between search and browse layouts. The adapter
 * and the picker fragment each hold selection state, and item clicks and the picker's callback
 * keep the two in step.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentTransaction;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.cmp.YCListView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.ArrayList;

public class PickContactFragment extends BaseContainerFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Text field inside the title bar's SearchView; it is assigned in setupTitleBar, and
     * clearSearchFocus relies on it.
     */
    EditText searchEditText;
    private View emptyView;
    private YCListView listView;
    private SelectableContactAdapter adapter;
    /**
     * Registered once the adapter is attached and unregistered in onDestroyView, so the fragment's
     * views are not touched after they are gone.
     */
    private DataSetObserver adapterObserver;
    /**
     * Header row added to the list; it is visible only for source type 3, and only while not
     * searching.
     */
    private LinearLayout headerLayout = null;
    private TextView headerText = null;
    private View newContactView;
    private YCFastScroller fastScroller = null;
    /**
     * Along with the two fields below, passed unchanged to MessageForwarder.forwardMessage on a
     * single-pick tap.
     */
    private String msgEntryUuid;
    private String shareMimeType;
    private String shareEntryDate;
    private boolean createMsg = false;
    /**
     * When non-empty, a tap forwards these videos instead of a message.
     */
    private String[] videoUuids;
    Context context = null;
    /**
     * Stays -1 when there are no arguments. It chooses the header, the title, what a tap does and
     * the exit animation.
     */
    private int sourceType = -1;
    /**
     * Read from the arguments only for source types 1 to 3; otherwise it stays empty.
     */
    private String peerHid = "";
    /**
     * Preselected keys from the arguments, given to both the adapter and the picker fragment so
     * that both start with the same selection.
     */
    private ArrayList<String> selectedIds;
    private LinearLayout selectionContainer;
    /**
     * Turns on multi-select mode with the picker fragment, instead of acting on a single tap.
     */
    private boolean forwardFromConversation = false;
    private ItemPickerFragment selectionFragment;

    /**
     * Keeps the adapter's checkmarks in step when the selection changes from the picker fragment's
     * side.
     */
    private ItemPickerFragment.ActionListener selectionListener = new ItemPickerFragment.ActionListener() {
        @Override
        public void onItemPicked(String key, int pickedCount) {
            if (adapter != null) {
                adapter.toggleSelection(key);
            }
            // A count of exactly 1 turns the picker's buttons off; other counts leave the buttons
            // as they are.
            if (pickedCount == 1 && selectionFragment != null) {
                selectionFragment.updateButtons(false);
            }
        }

        @Override
        public void onAction(int actionId) {
            // Any action id ends the picking and returns the selection.
            returnSelection();
        }
    };

    /**
     * Puts the forward flag, and the picker's selected keys if the picker exists, into the result
     * intent with RESULT_OK, then closes the page.
     */
    public void returnSelection() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_forward_message_from_conversation", forwardFromConversation);
        if (selectionFragment != null) {
            bundle.putStringArrayList("extra_all_selected", selectionFragment.getSelectedItems());
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResultWithIntent(Activity.RESULT_OK, intent);
        presentDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ow, null);
        emptyView = view.findViewById(R.id.ahc);
        listView = (YCListView) view.findViewById(R.id.a5w);
        View headerView = inflater.inflate(R.layout.ac, null);
        headerLayout = (LinearLayout) headerView.findViewById(R.id.ayp);
        headerText = (TextView) headerView.findViewById(R.id.amr);
        newContactView = headerLayout.findViewById(R.id.aym);
        newContactView.setOnClickListener(this);

        // The header is added as not selectable, so it never reaches onItemClick; its own click
        // listener in onClick handles it.
        listView.addHeaderView(headerView, null, false);
        if (sourceType == 3) {
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.GONE);
        }

        fastScroller = (YCFastScroller) view.findViewById(R.id.acz);
        fastScroller.setListView(listView);

        selectionContainer = (LinearLayout) view.findViewById(R.id.z2);

        // Source type 3 gets a different label and icon on the header row than all other sources.
        if (sourceType == 3) {
            bindHeader(newContactView, R.string.gy, R.drawable.alh, false);
        } else {
            bindHeader(newContactView, R.string.b8m, R.drawable.aw1, false);
        }

        // The adapter is built off the main thread. The activity is checked first because the
        // fragment may already be detached by the time this runs.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final Activity activity = PickContactFragment.this.activity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                adapter = new SelectableContactAdapter(UserDataManager.getContactManager(), activity, selectedIds, forwardFromConversation);
                // The list setup is posted back to the main thread because it touches views. It
                // checks the adapter again because onDestroyView may have cleared it in the
                // meantime.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }
                        if (adapter == null) {
                            return;
                        }
                        // In search mode, the empty view appears only when there are no results,
                        // and the scroller, index header text and (for source types 1 and 3) the
                        // header row are hidden. Outside search mode these come back, with the
                        // header row shown only for source type 3. Example: source 3 with a query
                        // that matches nothing gives a visible empty view and a hidden header row.
                        adapterObserver = new DataSetObserver() {
                            @Override
                            public void onChanged() {
                                if (adapter == null) {
                                    return;
                                }
                                if (adapter.isSearchMode()) {
                                    if (adapter.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                    }
                                    if (sourceType == 1
                                            || sourceType == 3) {
                                        headerLayout.setVisibility(View.GONE);
                                    }
                                    fastScroller.setVisibility(View.GONE);
                                    headerText.setVisibility(View.GONE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                    fastScroller.setVisibility(View.VISIBLE);
                                    headerText.setVisibility(View.VISIBLE);
                                    if (sourceType == 3) {
                                        headerLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        };
                        adapter.registerDataSetObserver(adapterObserver);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(PickContactFragment.this);
                        // The adapter is set as the scroll listener only if it implements the
                        // interface.
                        if (adapter instanceof AbsListView.OnScrollListener) {
                            listView.setOnScrollListener(adapter);
                        }
                    }
                });
            }
        });
        // Source type 3 uses its own title and navigation icon.
        if (titleBar != null && sourceType == 3) {
            titleBar.setNavigationIcon(R.drawable.apl);
            titleBar.setTitle(R.string.a0s);
        }

        // Multi-select forward mode puts the picker fragment into the selection container and
        // makes the container visible.
        if (forwardFromConversation) {
            selectionFragment = new ItemPickerFragment();
            selectionFragment.setItems(selectedIds);
            selectionFragment.setMode(1000);
            showFragment(R.id.z2, selectionFragment);
            selectionFragment.setActionListener(selectionListener);
            selectionContainer.setVisibility(View.VISIBLE);
            // The adapter may not exist yet because it is built asynchronously, so the preselected
            // ids from the arguments also count. The buttons are on if either source has a
            // selection.
            if ((adapter == null || adapter.getSelectedCount() <= 0) && (selectedIds == null || selectedIds.size() <= 0)) {
                selectionFragment.updateButtons(false);
            } else {
                selectionFragment.updateButtons(true);
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here so that every field is set before onCreateView uses them.
        Bundle bundle = getArguments();
        if (bundle != null) {
            sourceType = bundle.getInt("dalveno.extra_from", -1);
            if (sourceType == 1
                || sourceType == 2
                    || sourceType == 3) {
                peerHid = bundle.getString("dalveno.extra_peer_hid");
            }

            msgEntryUuid = bundle.getString("extra_msg_entry_uuid");
            shareMimeType = bundle.getString("share-target-mime-type");
            shareEntryDate = bundle.getString("share-target-entry-date");
            createMsg = bundle.getBoolean("share-create_msg", false);
            videoUuids = bundle.getStringArray("extra_video_uuid");
            selectedIds = bundle.getStringArrayList("extra_all_selected");
            forwardFromConversation = bundle.getBoolean("extra_forward_message_from_conversation", false);
        }

    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appbar, YCTitleBar titleBar) {
        // The navigation button clears focus from the search field before closing the page.
        titleBar.setTitle(R.string.b8w);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.clearFocus();
                searchEditText.clearFocus();
                presentDefault();
            }
        });
        Menu menu = titleBar.getMenu();
        // The existing menu is cleared before inflating, so a repeated setup does not add the menu
        // items twice.
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }
        this.titleBar.inflateMenu(R.menu.r);

        // The SearchView feeds each query change and submit to the adapter through queryListener.
        searchView = (SearchView) MenuUtil.getActionView(this.titleBar.getMenu().findItem(R.id.ah7));
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(AppContext.getContext().getResources().getString(R.string.a__));

        // Finds the SearchView's inner text field through the support library's own view id.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
    }

    @Override
    public String getPageName() {
        return "pickContact";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any open send-confirmation dialog when the page pauses.
        DialogUtils.dismissDialog(confirmDialog);
    }

    @Override
    public void onDestroyView() {
        // Drops the adapter and list references after cancelling the adapter's tasks. A pending
        // main-thread post from onCreateView then sees a null adapter and does nothing.
        if (adapter != null) {
            if (adapterObserver != null) {
                adapter.unregisterDataSetObserver(adapterObserver);
                adapterObserver = null;
            }
            adapter.cancelTasks();
            adapter = null;
            listView = null;
        }
        super.onDestroyView();
        // The picker fragment is removed after the base view teardown.
        removeSelectionFragment();
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // Source types 2 and 4 finish with one animation and type 3 with a downward one; any other
        // type adds none.
        if (sourceType == 2) {
            PageAnimation.pageFinish(getActivity());
        } else if (sourceType == 3) {
            PageAnimation.pageFinishDown(getActivity());
        } else if (sourceType == 4) {
            PageAnimation.pageFinish(getActivity());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() > 0)
            listView.setSelection(0);
        adapter.search(editable.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 256 shows a snackbar and closes on success. Request 258 comes from the contact
        // picker opened in onClick, and the chosen id is passed on as this activity's result.
        // Request 259 comes from openNewContact and closes with an extra finish animation.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            SnackbarUtils.showSnackbar(listView, R.string.b8v, -1);
            presentDefault();
        } else if (requestCode == 258) {
            if (resultCode == Activity.RESULT_OK) {
                final String selectContact = data.getStringExtra("extra.select.hid");
                Intent intent = new Intent();
                intent.putExtra("extra.select.hid", selectContact);
                getActivity().setResult(Activity.RESULT_OK, intent);
                presentDefault();
            }
        } else if (requestCode == 259) {
            if (resultCode == Activity.RESULT_OK) {
                presentDefault();
                PageAnimation.pageFinish(getActivity());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The contact key comes from the row's tag rather than its position, so the header row's
        // offset does not matter; a row without a holder is ignored.
        final SelectableContactAdapter.SelectableContactHolder holder = (SelectableContactAdapter.SelectableContactHolder) view.getTag();
        if (holder == null) {
            return;
        }

        // At most 10 contacts can be selected, but a contact already selected can still be toggled
        // when the cap is reached. Example: with 10 selected, tapping a new contact only shows a
        // snackbar, while tapping one of the 10 toggles it.
        if (forwardFromConversation) {
            int currentCount = selectionFragment != null ? selectionFragment.getSelectedCount() : 0;
            if (currentCount >= 10 && !selectionFragment.getSelectedItems().contains(holder.key)) {
                SnackbarUtils.showSnackbar(getActivity(), R.string.am7, 0);
            } else {
                if (adapter != null) {
                    adapter.toggleSelection(holder.key);
                }
                if (selectionFragment != null) {
                    selectionFragment.addItem(holder.key);
                }

                // The picker's buttons follow the adapter's selected count after the toggle.
                if (adapter != null && adapter.getSelectedCount() > 0) {
                    selectionFragment.updateButtons(true);
                } else {
                    selectionFragment.updateButtons(false);
                }
            }
            clearSearchFocus();
            return;
        }

        // The checks run in a fixed order. A pick-only flag confirms the contact. Otherwise,
        // videos are forwarded if there are any. Otherwise, source types other than 1 and 3
        // forward a message, and types 1 and 3 ask to send a contact card.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean("only.pick_contact", false)) {
            MessageForwarder.confirmContactSelection(getActivity(), holder.key);
        } else if (videoUuids != null && videoUuids.length > 0) {
            MessageForwarder.forwardVideos(getActivity(), holder.key, videoUuids);
            clearSearchFocus();
        } else if (sourceType != 1
                && sourceType != 3) {
            MessageForwarder.forwardMessage(getActivity(), holder.key, msgEntryUuid, createMsg, shareMimeType, shareEntryDate);
            clearSearchFocus();
        } else {
            // The argument order differs between the two types. For type 1, the peer's card goes
            // to the tapped contact, and the conversation with that contact then opens. For type
            // 3, the tapped contact's card goes to the peer.
            if (sourceType == 1) {
                showSendConfirm(sourceType, peerHid, holder.key);
                clearSearchFocus();
            } else if (sourceType == 3) {
                showSendConfirm(sourceType, holder.key, peerHid);
                clearSearchFocus();
            }
        }
    }

    /**
     * Moves focus from the search field to the list and hides the keyboard, so the next tap lands
     * on the list.
     */
    private void clearSearchFocus() {
        searchEditText.clearFocus();
        KeyboardUtils.hideKeyboard(searchEditText);
        listView.requestFocus();
    }

    /**
     * Returns the masked display name, or an empty string if the contact manager or the contact is
     * missing.
     */
    private String getDisplayName(String accountId) {
        ContactManager mgr =UserDataManager.getContactManager();
        ContactEntry entry = null;
        if (mgr != null) {
            entry = mgr.getContact(accountId);
        }
        return entry == null ? "" : entry.getMaskedDisplayName();
    }

    /**
     * The message text is built on a worker thread because it looks up a contact, and the dialog
     * is shown on the main thread. With source type 3 the text names the contact whose card is
     * sent; otherwise it names the recipient.
     */
    private void showSendConfirm(final int type, final String accountId, final String peerId) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final String message;
                if (sourceType == 3)
                    message = getResources().getString(R.string.a8u, getDisplayName(accountId));
                else
                    message = getResources().getString(R.string.axq, getDisplayName(peerId));
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        confirmDialog = new ConfirmDialog(activity);
                        confirmDialog.setMessage(message);
                        // Confirming sends the card; for type 1 it also opens the conversation
                        // with peerId, and then it closes the page. The negative button only
                        // dismisses the dialog.
                        confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyPeer(accountId, peerId);
                                if (type == 1) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("extra_from", 3);
                                    bundle.putString("extra_to_conversation_id", peerId);
                                    ConversationActivity.openConversationWithBundle(activity, peerId, bundle);
                                }
                                presentDefault();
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
     * Sends the card off the main thread. conversationAccountId is the recipient and
     * vcardAccountId is the contact whose card is sent.
     */
    private void notifyPeer(final String vcardAccountId, final String conversationAccountId) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                BusinessMessages.sendVCard(conversationAccountId, vcardAccountId);
            }
        });
    }

    /**
     * Fills the header row with an icon decoded from a drawable and a label from a string
     * resource. The video indicator is made INVISIBLE rather than GONE, so it keeps its layout
     * space.
     */
    private void bindHeader(View layout, int slavedId, int headerId, boolean showVideo) {
        RoundCornerView imgBg = (RoundCornerView) layout.findViewById(R.id.xl);
        Bitmap headerBitmap = BitmapFactory.decodeResource(getResources(), headerId);
        imgBg.setBitmap(headerBitmap);
        TextView tv = (TextView) layout.findViewById(R.id.aag);
        tv.setText(slavedId);
        ImageView vc = (ImageView) layout.findViewById(R.id.cb);
        vc.setVisibility(showVideo ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Kept in a field so that onPause can dismiss the dialog.
     */
    private ConfirmDialog confirmDialog = null;

    /**
     * Opens the new-contact screen with request code 259, passing the peer id, so that
     * onActivityResult can close this page when it finishes.
     */
    private void openNewContact() {
        Bundle bundle = new Bundle();
        bundle.putInt("dalveno.extra.from", 6);
        bundle.putString("dalveno.extra.data", peerHid);
        DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, SysContactFriendFragment.class, bundle, 259, 1);
    }

    @Override
    public void onClick(View view) {
        // For source type 3, a header tap needs the read-contacts permission before the
        // new-contact screen opens. Other sources open the contact picker with request code 258.
        if (view.getId() == R.id.aym) {
            if (sourceType == 3) {
                if (PermissionChecker3.requestReadContactsPermission(this, 2)) {
                    // a permission request is pending; onRequestPermissionsResult() continues
                    return;
                }
                openNewContact();
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("dalveno.extra_from", 1);
                bundle.putString("dalveno.extra_peer_hid", peerHid);
                DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(this, ContactPickFragment.class, bundle,
                        258, 1);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 continues the header tap that onClick put off for source type 3.
        if (requestCode == 2 && sourceType == 3) {
            openNewContact();
        }
    }

    SearchView searchView;

    /**
     * Both typing and submitting run a search. Returning false leaves the SearchView's default
     * handling in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            if (adapter != null) {
                adapter.search(query);
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            if (adapter != null) {
                adapter.search(newText);
            }
            return false;
        }
    };

    private void showFragment(int res, Fragment fragment) {
        // Does nothing once the activity is gone. Errors from commit, such as committing after the
        // state has been saved, are caught and printed, so view creation continues.
        if (isActivityGone()) {
            return;
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.ah, R.anim.ai);
        ft.replace(res, fragment);
        ft.setTransition(4099);
        try {
            ft.commit();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Removes the picker fragment when the view is destroyed. This commit is not guarded the way
     * the one in showFragment is.
     */
    private void removeSelectionFragment() {
        if (selectionFragment == null) {
            return;
        }
        FragmentTransaction ft =  getActivity().getSupportFragmentManager().beginTransaction();
        ft.remove(selectionFragment);
        ft.setTransition(4099);
        ft.commit();
    }
}
