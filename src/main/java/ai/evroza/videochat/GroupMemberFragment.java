/*
 * Lists a group's members and lets the user select some of them. The ids of selected members are
 * mirrored as avatar chips inside a search field. onCreate reads the group id and flags from the
 * arguments, and onCreateView builds the list, the header, the search field and the floating
 * button. When both editMode and canDelete are set, tapping rows toggles selection. Pressing the
 * floating button builds a confirmation message off the main thread, and confirming calls
 * addOrRemoveGroupManager for the selection. Success then closes the page or leaves edit mode. A
 * DataSetObserver keeps the empty view and header in step with the member adapter, and avatar
 * fetches run on a small executor that onDestroy shuts down.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GroupMemberFragment extends BaseContainerFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PreviewEditText.PreviewEditTextListener {

    /**
     * Read from the arguments. Rows toggle selection only when this and editMode are both true;
     * otherwise a tap opens the member.
     */
    boolean canDelete;

    private TextView headerText;
    private View headerView;
    ListView listView;
    GroupMemberAdapter.MemberList memberAdapter;
    View emptyView;
    private ImageButton backButton;
    FloatingActionButton fab = null;
    /**
     * editMode is the current state. editModeAllowed keeps the value from the arguments and
     * decides whether hideLoading and a successful request close the page or only leave edit mode.
     */
    boolean editMode, editModeAllowed;
    private String groupId;
    private Dialog progressDialog;
    /**
     * The list container, whose top margin follows the bottom edge of the search field.
     */
    private ViewGroup container = null;
    private PreviewEditText searchEditText;
    /**
     * Holds the ids of the selected members shown as chips in the search field.
     */
    private GroupMemberFragment.PreviewAdapter previewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, groupId stays null and every flag stays false.
        Bundle bundle = this.getArguments();
        if(bundle != null){
            groupId = bundle.getString("extra.group.id");
            editMode = bundle.getBoolean("extra.editmode");
            editModeAllowed = editMode;
            canDelete = bundle.getBoolean("extra.can_del");
          }
    }

    /**
     * memberAdapter must already exist, which is why onCreateView calls this only after creating
     * the adapter.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        memberAdapter.setSelectionMode(editMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with a null root, so the parent's layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.on, null);
        emptyView = view.findViewById(R.id.ahc);
        listView = ((ListView) view.findViewById(R.id.a5w));

            // The header is added before setAdapter. It shifts every list position by
            // getHeaderViewsCount, which is why click positions are reduced by that count later.
            headerView = inflater.inflate(R.layout.o_, listView, false);
            headerText = (TextView) headerView.findViewById(R.id.a1q);
            headerText.setText(getString(R.string.a2e));
            listView.addHeaderView(headerView);

        container = (ViewGroup) view.findViewById(R.id.rk);
        searchEditText = (PreviewEditText) view.findViewById(R.id.tg);
        previewAdapter = new PreviewAdapter(activity);
        searchEditText.setPerviewAdapter(previewAdapter);
        searchEditText.setPreviewEditTextChangeListener(this);
        // The search field can change height, for example as chips are added. Each time it lays
        // out, the list container is pushed down to the field's bottom edge and the floating
        // button is centred on that edge. For example, bottom 200 and button height 56 give a
        // button topMargin of 172.
        searchEditText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                if (null == linearParams) {
                    linearParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                }
                linearParams.topMargin = bottom;
                container.setLayoutParams(linearParams);
                // fab is only assigned further down in onCreateView, so this listener relies on
                // layout passes running after onCreateView returns.
                FrameLayout.LayoutParams linearParams2 = (FrameLayout.LayoutParams) fab.getLayoutParams();
                if (null == linearParams2) {
                    linearParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                }

                int height = fab.getHeight() > 0 ? fab.getHeight() : fab.b();
                linearParams2.topMargin = bottom - height / 2;
                fab.setLayoutParams(linearParams2);
            }
        });
        backButton = (ImageButton) view.findViewById(R.id.adx);
        backButton.setOnClickListener(this);
        fab = (FloatingActionButton) view.findViewById(R.id.axz);
        fab.setOnClickListener(this);
        // The observer is registered before setAdapter, so the adapter's first load already
        // updates the empty state.
        memberAdapter = new GroupMemberAdapter.MemberList(getActivity(), groupId);
        memberAdapter.registerDataSetObserver(dataObserver);
        listView.setAdapter(memberAdapter);
        listView.setOnItemClickListener(this);
        // Applies the starting edit mode, taken from the arguments, to the new adapter.
        setEditMode(editMode);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (memberAdapter != null) {
            // The adapter is detached before the observer is unregistered and the adapter
            // released.
            memberAdapter.detach();
            // The observer is unregistered so no empty-state update reaches a destroyed view. It
            // is kept for the next view.
            if (dataObserver != null) {
                memberAdapter.unregisterDataSetObserver(dataObserver);
            }
            memberAdapter.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor lives as long as the fragment, not the view, so it is shut down here rather
        // than in onDestroyView.
        executor.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Row taps are ignored while the page is paused. onResume restores the listener.
        listView.setOnItemClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void hideLoading() {
        // When in edit mode that the arguments did not request, this only leaves edit mode. In
        // every other case it closes the page.
        if (editMode && !editModeAllowed) {
            setEditMode(false);
        } else {
            presentDefault();
        }
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // Unlike GroupCallInviteFragment, closing here always calls pageFinish, because there is
        // no flag to skip it.
        ActivityTransition.pageFinish(activity);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null == listView) {
            return;
        }
        int headerViewsCount = listView.getHeaderViewsCount();
        // With a header present, position 0 is the header row and is ignored.
        if (position == 0 && headerViewsCount > 0) {
            return;
        }
        if (editMode && canDelete) {
            if (memberAdapter != null) {
                // Manager rows cannot be selected; the tap returns without changing anything.
                if (memberAdapter.isManagerAt(position)) {
                    return;
                }
                // Adapter indexes exclude the header. With one header, list position 3 becomes
                // adapter index 2.
                memberAdapter.toggleSelection(position - headerViewsCount);
                int count = memberAdapter.getSelectedCount();
                // The floating button is visible only while at least one member is selected.
                fab.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            if (memberAdapter != null) {
                memberAdapter.openMember(position - headerViewsCount);
            }
        }
        // After every handled tap, including one that opens a member, the chips are rebuilt from
        // the adapter's selection and the search text is cleared.
        previewAdapter.setMembers(memberAdapter.getSelectedIds());
        searchEditText.clearText();
    }

    @Override
    public void onSearchTextChanged(Editable s) {
        if (null == memberAdapter) {
            return;
        }
        // Scrolls to the top before filtering, so the filtered results are shown from the first
        // row.
        if (memberAdapter.getCount() > 0) {
            listView.setSelection(0);
        }
        memberAdapter.filterMembers(s.toString());
        // The header is visible only while the query is empty.
        if (TextUtils.isEmpty(s.toString())) {
            headerView.setVisibility(View.VISIBLE);
            fab.a(true);
        } else {
            headerView.setVisibility(View.GONE);
            if (fab.isShown()) {
                fab.b(true);
            }
        }
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(int position) {
        if (null == previewAdapter) {
            return;
        }
        // The item is read before removeItem, because removing it shifts later positions. The same
        // id is then toggled in the member list, so chips and selection stay in step, and the
        // header shows the new count.
        Object item = previewAdapter.getItem(position);
        previewAdapter.removeItem(position);
        if (null != memberAdapter) {
            memberAdapter.toggleSelection((String) item);
            int count = memberAdapter.getSelectedCount();
            fab.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            String text = getString(R.string.a3u, String.valueOf(count));
            headerText.setText(text);
        }
    }

    @Override
    public void onClear() {

    }

    @Override
    public String getPageName() {
        return "groupAddManager";
    }

    /**
     * Takes a snapshot of the selected ids and does nothing when there are none. Up to ten display
     * names are resolved on an IO thread, and the dialog is then shown on the main thread.
     */
    private void confirmRemoveMembers() {
        final List<String> members = memberAdapter.getSelectedIds();
        if (members == null || members.isEmpty()) {
            return;
        } else {
            final String[] names = members.toArray(new String[members.size()]);
            ThreadHelper.executeIo(new Runnable()
            {
                @Override
                public void run()
                {
                    ContactStore manager = ServiceLocator.getContactManager();
                    if (manager == null){
                        return;
                    }
                    final ContactEntry group = manager.getContact(groupId);
                    if(group == null){
                        return;
                    }
                    final StringBuilder builder = new StringBuilder();
                    // list at most 10 names in the confirmation message
                    int count = names.length > 10 ? 10 : names.length;
                    for (int i = 0; i < count; i++) {
                        ContactEntry entry = manager.getContact(names[i]);
                        if(entry != null){
                            builder.append(getDisplayName(group, entry));
                            // A separator is added after every listed name except the last.
                            if(count > 1 && i < count - 1)
                                builder.append(", ");
                        }
                    }
                    // For example, with 12 ids selected, 10 names are listed and then "..." is
                    // appended.
                    if(names.length > count) {
                        builder.append("...");
                    }
                    ThreadHelper.postToMain(new Runnable(){
                        @Override
                        public void run()
                        {
                            // The fragment may have lost its activity, or the activity may be
                            // finishing, by the time this runs. In that case no dialog is shown.
                            Activity activity = GroupMemberFragment.this.getActivity();
                            if (activity == null || activity.isFinishing()){
                                return;
                            }
                            AppDialog dialog = new AppDialog(activity);
                            dialog.setMessage(activity.getString(R.string.a2c, builder.toString()));
                            // The positive button has no listener. Only the negative button runs
                            // removeMembers.
                            dialog.setPositiveButton(R.string.bb, null);
                            dialog.setNegativeButton(R.string.kt, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeMembers();
                                }
                            });
                            DialogUtil.showDialog(dialog);
                        }
                    });

                }
            });
        }
    }

    /**
     * Only when group.remarkMap is non-null is the contact's customName tried, and then the group
     * remark for its account. Otherwise, or if both are empty, a masked form of the account is
     * used.
     */
    private String getDisplayName(ContactEntry group, ContactEntry entry)
    {
        String name = "";
        if(group.remarkMap != null){
            name = TextUtils.isEmpty(entry.customName) ? group.remarkMap.get(entry.account) : entry.customName;
        }
        if(TextUtils.isEmpty(name)){
            name = ArrayUtils.maskContactName(entry.account, entry);
        }
        return name;
    }

    private void removeMembers() {

        // The connectivity check runs before the progress dialog appears, so going offline only
        // shows a snackbar.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(listView, R.string.k4, Snackbar.LENGTH_SHORT);
            return;
        }

        // The dialog is created lazily and set to null after it is dismissed, so the next call
        // creates a new one.
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.b8e));
        }
        progressDialog.show();

        BackgroundTask task = new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                final AccountManager2 loginManager = ServiceLocator.getAccountManager();
                LoginEntry loginEntry = loginManager.getLoginEntry();
                if (loginEntry == null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(activity == null || activity.isFinishing()){
                                return;
                            }
                            DialogUtil.dismissDialog(progressDialog);
                            progressDialog = null;
                        }
                    });
                    ToastUtil.showSnackbar(listView, R.string.k4, Snackbar.LENGTH_SHORT);
                    return;
                }
                // The selection is read when the task runs, not when the dialog was built. It may
                // differ from the names the dialog listed.
                List<String> selectedList = memberAdapter.getSelectedIds();
                String[] selected = new String[selectedList.size()];
                selectedList.toArray(selected);
                // A one-element array lets the main-thread runnable read a result assigned inside
                // this runnable, because captured locals must be effectively final.
                final boolean[] success = {false};
                ContactStore manager = ServiceLocator.getContactManager();
                if(manager != null) {
                    try {
                        // Passes the group id, true and the selected ids to
                        // addOrRemoveGroupManager.
                        success[0] = manager.addOrRemoveGroupManager(groupId, true, selected);
                    } catch (ApiException e) {
                        // Status 830 dismisses the dialog, shows a long snackbar and returns
                        // before the main-thread post. Any other ApiException leaves success
                        // false, so the generic failure snackbar is shown.
                        if (e.statusNo == 830) {
                            DialogUtil.dismissDialog(progressDialog);
                            ToastUtil.showSnackbar(activity, R.string.v5, Snackbar.LENGTH_LONG);
                            return;
                        }
                    }
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(activity == null || activity.isFinishing()){
                            return;
                        }
                        DialogUtil.dismissDialog(progressDialog);
                        progressDialog = null;
                        // On success, the page closes if the arguments requested edit mode;
                        // otherwise it only leaves edit mode.
                        if (success[0]) {
                            if (editModeAllowed){
                                presentDefault();
                            } else {
                                setEditMode(false);
                            }
                        } else {
                            ToastUtil.showSnackbar(activity.getWindow().getDecorView(),
                                    R.string.ap5, Snackbar.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
        task.start();
    }
    /**
     * Adapter for the chips in the search field. Each item is a member id, and its avatar comes
     * from the contact store: first the cached thumbnail, otherwise one fetched on the executor.
     */
    class PreviewAdapter extends BaseAdapter {

        private List<String> members = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        private ContactStore manager;

        public PreviewAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            // The constructor starts a non-blocking load of the contact store.
            loadManager(false);
        }

        // Fetches the contact store in the background, optionally blocking until it is done.
        private void loadManager(boolean waitForResult) {
            // Once set, the store is never replaced. The latch is released whether or not a store
            // was found.
            if(manager != null) {
                return;
            }
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadHelper.execute(new Runnable(){
                @Override
                public void run()
                {
                    ContactStore manager = ServiceLocator.getContactManager();
                    // The store is assigned only while the field is still null, so a second load
                    // cannot overwrite it.
                    if(manager != null && PreviewAdapter.this.manager == null) {
                        PreviewAdapter.this.manager = manager;
                    }
                    latch.countDown();
                }
            });
            // Only the path in getView asks to wait, and it calls this from a background runnable,
            // so the main thread does not block here.
            if(waitForResult){
                try
                {
                    latch.await();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        public void removeItem(int position) {
            members.remove(position);
            notifyDataSetChanged();
        }

        /**
         * The contents are copied, so later changes to the caller's list do not change the chips.
         */
        public void setMembers(List<String> members) {
            this.members.clear();
            this.members.addAll(members);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;

            // Rows are reused through the ViewHolder stored as the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.h6, parent, false);
                holder = new ViewHolder();
                holder.avatar = (RoundCornerView) convertView.findViewById(R.id.acv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String name = (String) getItem(position);
            // If the store is not ready yet, it is loaded on a background thread, and the avatar
            // is then bound on the main thread, provided the activity is still alive.
            if(manager == null){
                ThreadHelper.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadManager(true);
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Activity currentActivity = getActivity();
                                if(currentActivity == null || currentActivity.isFinishing()){
                                    return;
                                }
                                loadAvatar(holder, name);
                            }
                        });
                    }
                });
            } else {
                loadAvatar(holder, name);
            }
            return convertView;
        }

        /**
         * The cached thumbnail is set straight away, even when it is null. Only on a cache miss is
         * a fetch queued on the executor, and the result is posted to the main thread only when a
         * bitmap was found.
         */
        private void loadAvatar(final ViewHolder holder, final String name) {
            Bitmap bitmap = null;
            if (manager != null) {
                bitmap = manager.getCachedRadiusThumb(name);
            }
            holder.avatar.setBitmap(bitmap);

            if(bitmap == null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        if (manager != null) {
                            bitmap = manager.getRadiusThumb(name);
                        }
                        if(bitmap != null) {
                            final Bitmap bmp = bitmap;
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if(activity == null || activity.isFinishing()){
                                        return;
                                    }
                                    holder.avatar.setBitmap(bmp);
                                }
                            });
                        }
                    }
                });
            }
        }

        class ViewHolder {
            RoundCornerView avatar;

            private ViewHolder() {}
        }

    }
    /**
     * The empty view is shown only once the adapter reports it has loaded, and the list is hidden
     * whenever it is empty. Before loading, the header shows the count in brackets; for example, 3
     * selected gives the text followed by "(3)".
     */
    public void updateEmptyState() {
        if (memberAdapter != null) {
            boolean empty = memberAdapter.getCount() == 0;
            int selectedSize = memberAdapter.getSelectedCount();
            boolean loaded = memberAdapter.isLoaded();
            if (loaded) {
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
            if (!loaded) {
                String headerTextStr = selectedSize > 0 ?
                        getString(R.string.a35) + "(" + selectedSize + ")" :
                        getString(R.string.a35);
                if (null != headerText) {
                    headerText.setText(headerTextStr);
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The floating button opens the confirmation dialog, and the back button closes the page.
        if (v == fab) {
            confirmRemoveMembers();
        } else if (v == backButton) {
            presentDefault();
        }
    }

    /**
     * Runs avatar fetches for the preview chips. It is shut down in onDestroy.
     */
    final TaskExecutor executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 1);

    /**
     * Both change and invalidation run updateEmptyState, so the empty view and header follow every
     * adapter notification.
     */
    private DataSetObserver dataObserver = new DataSetObserver(){
        @Override
        public void onChanged()
        {
            updateEmptyState();
        }
        @Override
        public void onInvalidated()
        {
            updateEmptyState();
        }
    };
}
