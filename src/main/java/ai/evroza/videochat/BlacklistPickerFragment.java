/*
 * Lets the user pick contacts and add them to the blacklist. The selection lives in
 * BlacklistPickerAdapter: a row tap toggles it (in edit mode with deletion allowed) or opens the
 * contact, and each handled tap then copies the selected keys into SelectedAvatarAdapter, which
 * shows them as avatars inside the search box. The confirm button runs submitSelection, which
 * sends the keys through updateBlacklist with true on a worker thread, reloads the adapter, then
 * returns to the main thread to dismiss the progress dialog and either close the page or leave
 * edit mode. A DataSetObserver on the list adapter keeps the header text and empty view in step
 * with the item count and selection. taskQueue fetches avatar thumbnails off the main thread and
 * is shut down in onDestroy.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.dalveno.cmp.PreviewEditText;
import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BlacklistPickerFragment extends BaseContainerFragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        PreviewEditText.PreviewEditTextListener
{
    /**
     * Holds the typed search text and, through selectedAdapter, the strip of selected avatars.
     */
    private PreviewEditText searchEditText;

    /**
     * The list's container; its top margin follows the bottom edge of the search box as that box
     * grows or shrinks.
     */
    private ViewGroup container = null;
    private ImageButton clearButton;
    /**
     * Shown only while at least one contact is selected; its vertical position is recomputed on
     * each search box layout.
     */
    FloatingActionButton confirmButton = null;

    /**
     * Mirror of contactAdapter's selected keys for the avatar strip; rows and avatars are kept in
     * step by copying after each tap.
     */
    private SelectedAvatarAdapter selectedAdapter;

    BlacklistPickerAdapter contactAdapter;

    View emptyView;
    ListView listView;

    /**
     * editMode is the current state; initialEditMode is fixed from the arguments and decides
     * whether leaving edit mode closes the page; canDelete gates selection toggling.
     */
    boolean editMode;
    boolean initialEditMode;
    boolean canDelete;

    private View headerView;
    private TextView headerText;

    private Dialog progressDialog;

    /**
     * Pool for thumbnail fetches queued by bindAvatar on a cache miss; shut down in onDestroy.
     */
    final WorkerPool taskQueue = new WorkerPool(
            new CircularDeque<Runnable>(),
            0,
            2,
            0,
            1
    );

    /**
     * Last search text, overwritten on every change from the search box.
     */
    private String searchText = "";

    /**
     * Registered on contactAdapter in onCreateView and unregistered in onDestroy; both change and
     * invalidation re-run refreshHeader.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshHeader();
        }

        @Override
        public void onInvalidated() {
            refreshHeader();
        }
    };

    /**
     * The do/while(false) lets the null-adapter check jump straight to the end. Searching with 0
     * items shows the empty view and hides the list; with no search and 0 items both are hidden.
     * Outside search, 3 selected gives the ajb string followed by "(3)", and 0 gives the ajb
     * string alone.
     */
    public void refreshHeader() {
        do {
            if (contactAdapter == null) break;

            final int itemCount = contactAdapter.getCount();

            final int selectCount = (contactAdapter == null ? 0 : contactAdapter.getSelectedCount());
            final boolean isSearching = contactAdapter.isSearchMode();

            // empty view is only shown while searching
            if (isSearching) {
                emptyView.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);
            }
            else {
                emptyView.setVisibility(View.GONE);
            }
            // The list hides whenever it is empty, independent of search mode.
            listView.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);

            // adjust header text
            if (!isSearching) {
                String headerSten = selectCount > 0
                        ? (getString(R.string.ajb) + "(" + selectCount +")")
                        : getString(R.string.ajb)
                        ;

                // Skips the text update when the header views have not been inflated yet.
                if (headerText != null) {
                    headerText.setText(headerSten);
                    headerView.setVisibility(View.VISIBLE);
                }
            }
            // end of adjust header text
        }
        while (false);
    }

    /**
     * Without arguments all three flags stay false, so the page opens in browse mode with deletion
     * off.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getBoolean("extra.editmode");
            initialEditMode = editMode;

            canDelete = args.getBoolean("extra.can_del");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle arg0) {
        // inflate main view
        View out = inflater.inflate(R.layout.os, null);
        emptyView = out.findViewById(R.id.ahc);
        listView = (ListView)out.findViewById(R.id.a5w);

        // Inflated against listView for its layout params but not attached, so addHeaderView can
        // add it; the header takes position 0, which onItemClick skips and subtracts.
        headerView = inflater.inflate(R.layout.o_, listView, false);
        headerText = (TextView)headerView.findViewById(R.id.a1q);
        headerText.setText(getString(R.string.a2e));
        listView.addHeaderView(headerView);

        // bind controls
        container = (ViewGroup)out.findViewById(R.id.rk);

        searchEditText = (PreviewEditText) out.findViewById(R.id.t4);
        selectedAdapter = new SelectedAvatarAdapter(activity);
        searchEditText.setPerviewAdapter(selectedAdapter);

        searchEditText.setPreviewEditTextChangeListener(this);

        // The listener reads confirmButton, which is assigned further down; layout passes run
        // after onCreateView returns, so it is set by then.
        searchEditText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)container.getLayoutParams();
                // The casts assume both views sit in a FrameLayout; missing params are replaced
                // with fresh ones.
                if (params == null) {
                    params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                }
                // Example: a search box bottom of 200 and a button height of 56 give the container
                // a top margin of 200 and the button 200 - 28 = 172, centring it on the edge.
                params.topMargin = bottom;
                container.setLayoutParams(params);

                FrameLayout.LayoutParams confirmParams = (FrameLayout.LayoutParams)confirmButton.getLayoutParams();
                if (confirmParams == null) {
                    confirmParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }

                int height = confirmButton.getHeight();
                // Before the button is measured its height reads 0, so the value from its own b()
                // method is used instead.
                if (height <= 0) {
                    height = confirmButton.b();
                }

                confirmParams.topMargin = bottom - (height / 2);
                confirmButton.setLayoutParams(confirmParams);
            }
        });

        clearButton = (ImageButton)out.findViewById(R.id.adx);
        clearButton.setOnClickListener(this);

        
        confirmButton = (FloatingActionButton) out.findViewById(R.id.axz);
        confirmButton.setOnClickListener(this);


        contactAdapter = new BlacklistPickerAdapter(getActivity());
        // The observer is attached before setAdapter so the first notification already refreshes
        // the header.
        contactAdapter.registerDataSetObserver(dataObserver);

        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(this);

        // end of bind controls

        setEditMode(editMode);

        return out;
    }

    /**
     * Forwards the flag to the adapter's check mode, so it must only run once contactAdapter
     * exists, which is from onCreateView on.
     */
    private void setEditMode(boolean b) {
        this.editMode = b;
        contactAdapter.setCheckMode(b);
    }

    /**
     * If edit mode is on but the page did not open in it, back only leaves edit mode; otherwise
     * the page closes.
     */
    @Override
    public void hideLoading() {
        if (editMode && !initialEditMode) {
            setEditMode(false);
            return;
        }
        presentDefault();
    }

    /**
     * Stops the ListView from calling back into this fragment after its views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        listView.setOnItemClickListener(null);
    }

    /**
     * After the base handling, calls ActivityTransition.pageFinish for the host activity.
     */
    @Override
    public void presentDefault() {
        super.presentDefault();
        ActivityTransition.pageFinish(activity);
    }

    /**
     * Nulling the observer after unregistering means the null check skips the unregister on any
     * later pass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        taskQueue.shutdown();
        if (contactAdapter != null) {
            contactAdapter.release();

            if (dataObserver != null) {
                contactAdapter.unregisterDataSetObserver(dataObserver);
            }
            dataObserver = null;
        }
    }

    /**
     * Positions count the header, so the adapter index is pos - headerCount; with one header, a
     * tap at pos 3 reaches adapter index 2.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapter, View view, int pos, long id)
    {
        if (listView == null) return;

        int headerCount = listView.getHeaderViewsCount();
        // Position 0 is the header only when one has been added.
        if (pos == 0 && headerCount > 0) return; // header

        if (editMode && canDelete) {
            // toggle
            if (contactAdapter != null) {
                // A locked row returns here, before any toggle and before the avatar strip is
                // synced.
                if (contactAdapter.isLockedAt(pos)) {
                    return;
                }
                contactAdapter.toggleAt(pos - headerCount);
                final int selectCount = contactAdapter.getSelectedCount();
                // The confirm button appears with the first selection and disappears when the
                // count falls back to 0.
                confirmButton.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);
            }

        }
        else {
            if (contactAdapter != null) {

                contactAdapter.openItem(pos - headerCount);
            }
        }

        // Runs after both branches, so the preview avatars always match the adapter's selection.
        // setNames notifies the preview's observer, which resizes the strip; relayout the box too.
        selectedAdapter.setNames(contactAdapter.getSelectedKeys());
        searchEditText.requestLayout();
    }

    @Override
    public String getPageName() {
        return null;
    }

    /**
     * The confirm button submits; the clear button just closes the page.
     */
    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            submitSelection();
        }
        else if (view == clearButton) {
            presentDefault();
        }
    }

    /**
     * Requires a network connection; otherwise only a snackbar is shown. The progress dialog is
     * created once on demand, and nulled after each dismissal so the next call builds a new one.
     */
    private void submitSelection() {
        if (!NetworkMonitor.isConnected()) {
            SnackbarUtils.showSnackbar(listView, R.string.k4, -1);
            return;
        }

        if (progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.b8e));
        }
        progressDialog.show();

        final PriorityThread work = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                final LoginEntry account = UserDataManager.getAccountManager().getCurrentLogin();
                // With no current login, the dialog is dismissed and the snackbar shown back on
                // the main thread.
                if (account == null) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The post can run after the page has gone, so it does nothing once
                            // the activity is missing or finishing.
                            if (activity == null || activity.isFinishing()) return;
                            DialogUtils.dismissDialog(progressDialog);
                            progressDialog = null;
                            SnackbarUtils.showSnackbar(listView, R.string.k4, -1);
                        }
                    });
                    return;
                }

                // The selected keys are copied into an array on the worker thread before the
                // request.
                final List<String> selected = contactAdapter.getSelectedKeys();
                String[] names = new String[selected.size()];
                selected.toArray(names);

                ContactManager contactService = UserDataManager.getContactManager();

                // A missing contact manager counts as a failure.
                boolean succeeded = contactService != null
                        ? contactService.updateBlacklist(account, true, names)
                        : false
                        ;

                // Reloads the list whether or not the update succeeded, before the result is
                // posted.
                contactAdapter.reload();

                final boolean succeeded_ = succeeded;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) return;

                        DialogUtils.dismissDialog(progressDialog);
                        progressDialog = null;

                        // On success, a page opened in edit mode closes; one switched into it
                        // later drops back to browse mode.
                        if (succeeded_) {
                            if (initialEditMode) {
                                presentDefault();
                            }
                            else {

                                setEditMode(false);
                            }
                        }
                        else {
                            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.fs, -1);
                        }
                    }
                });
            }
        });
        work.start();

    }

    // override PreviewEditTextListener
    @Override
    public void onSearchTextChanged(Editable editable) {
        if (contactAdapter != null) {
            if (contactAdapter.getCount() > 0) {
                listView.setSelection(0);
            }
            contactAdapter.setSearchKeyword(editable.toString());

            searchText = editable.toString();
            if (TextUtils.isEmpty(searchText)) {
                headerView.setVisibility(View.VISIBLE);
                confirmButton.a(true);
            }
            else {
                headerView.setVisibility(View.GONE);
                if (confirmButton.isShown()) {
                    confirmButton.b(true);
                }
            }

            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles a tap on an avatar in the preview strip. The name is read before removeAt, since
     * removing first would shift the index; toggling that name in contactAdapter deselects it,
     * then the confirm button and header count are updated from the new total.
     */
    @Override
    public void onItemClicked(int index) {
        if (selectedAdapter != null) {

            String stringAtIndex = (String)selectedAdapter.getItem(index);
            selectedAdapter.removeAt(index);

            BlacklistPickerAdapter toCall = contactAdapter;
            if (toCall != null) {
                toCall.toggleSelection(stringAtIndex);

                final int selectCount = toCall.getSelectedCount();
                confirmButton.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);

                // refresh header count
                String headerStr = getString(R.string.ajq, new Object[] { String.valueOf(selectCount)});
                headerText.setText(headerStr);
            }
        }
    }

    /**
     * Clearing the search box needs no extra work here.
     */
    @Override
    public void onClear() {
    }
    // end of override PreviewEditTextListener


    class SelectedAvatarAdapter extends BaseAdapter {

        /**
         * Filled by ensureService from a background task; null until a contact manager has been
         * found.
         */
        private ContactManager service;
        private Context context;
        private LayoutInflater inflater;

        /**
         * Order matches the avatar positions in the strip; replaced wholesale by setNames.
         */
        private List<String> selectedNames = new ArrayList<>();

        public SelectedAvatarAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            // An asynchronous lookup, so construction on the main thread does not block.
            ensureService(false);
        }

        /**
         * Does nothing once service is set. The lookup runs through ThreadDispatcher.execute and
         * counts the latch down whether or not a manager was found; with sync true the caller
         * waits for it, and an interrupt is printed, leaving service possibly still null.
         */
        private void ensureService(boolean sync) {
            if (service == null) {
                final CountDownLatch latch = new CountDownLatch(1);

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactManager serv = UserDataManager.getContactManager();
                        // Keeps the first manager found so a later lookup does not replace it.
                        if (serv != null && service == null) {
                            service = serv;
                        }
                        latch.countDown();
                    }
                });
                if (sync) {
                    try {
                        latch.await();
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * which must be a valid index; ArrayList.remove(int) throws otherwise.
         */
        public void removeAt(int which) {
            selectedNames.remove(which);
            notifyDataSetChanged();
        }

        /**
         * Copies the given names into this adapter's own list and redraws the strip.
         */
        public void setNames(List<String> names) {
            selectedNames.clear();
            selectedNames.addAll(names);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return selectedNames.size();
        }

        @Override
        public Object getItem(int i) {
            return selectedNames.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        /**
         * Rows are reused through the tag holder. Before the contact manager is known, a
         * background task waits for it and binds on the main thread, skipping the bind once the
         * activity is gone; afterwards binding happens directly.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            AvatarHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.h6, viewGroup, false);
                holder = new AvatarHolder();
                holder.avatar = (RoundCornerView)view.findViewById(R.id.acv);
                view.setTag(holder);
            }
            else {
                holder = (AvatarHolder)view.getTag();
            }

            final String name = (String)getItem(i);

            if (service == null) {
                final AvatarHolder holder_ = holder;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        ensureService(true);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null || getActivity().isFinishing()) return;
                                bindAvatar(holder_, name);
                            }
                        });
                    }
                });
            }
            else {
                bindAvatar(holder, name);
            }
            

            return view;
        }

        /**
         * Sets the cached thumbnail at once, null included, which clears an image left by a
         * recycled row, and records the bound name. On a cache miss the full thumbnail is fetched
         * on taskQueue and posted back.
         */
        private void bindAvatar(AvatarHolder holder, String name) {
            Bitmap thumb = null;
            if (service != null) {
                thumb = service.getCachedRadiusThumb(name);
            }
            holder.avatar.setBitmap(thumb);
            holder.boundName = name;

            if (thumb == null) {
                final AvatarHolder holder_ = holder;
                final String name_ = name;
                taskQueue.execute(new Runnable() {
                    @Override
                    public void run() {

                        Bitmap thumb_ = null;
                        if (service != null) {
                            thumb_ = service.getRadiusThumb(name_);
                        }
                        if (thumb_ != null) {
                            final Bitmap thumb2 = thumb_;
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null || activity.isFinishing()) return;
                                    // Example: a row bound to key1 and then recycled for key2 has
                                    // boundName key2, so key1's late thumbnail is dropped.
                                    if (!name_.equals(holder_.boundName)) return;
                                    holder_.avatar.setBitmap(thumb2);
                                }
                            });
                        }

                    }
                });
            }
        }


        /**
         * Holds the avatar view and the name it currently shows, which late thumbnail results are
         * checked against.
         */
        class AvatarHolder {
            RoundCornerView avatar;
            String boundName;

            private AvatarHolder() {}
        }
    }

}
