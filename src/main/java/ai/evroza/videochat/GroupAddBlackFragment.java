/*
 * Lets the user pick group members to add to a group's black list. A MemberSelectAdapter fills the
 * list, and in edit mode with delete rights a row tap toggles that member's selection. A
 * GroupMemberAdapter mirrors the selected accounts as avatar chips inside a PreviewEditText, and
 * typing there filters the member list. Every change to the member list reaches updateEmptyState
 * through the DataSetObserver. The delete button blacklists the selected accounts and then kicks
 * them on a background task. It then closes the page or leaves selection mode, depending on the
 * mode the page was opened in.
 */
package ai.evroza.videochat;

import android.app.Activity;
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

public class GroupAddBlackFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PreviewEditText.PreviewEditTextListener {
    private String groupId;
    MemberSelectAdapter memberList;
    ListView listView;
    View emptyView;
    /**
     * Current selection mode; setEditMode keeps it in step with the adapter's selection mode.
     */
    boolean editMode;
    /**
     * Mode passed in the arguments. Once a block succeeds, true closes the page, while false only
     * drops back to browsing.
     */
    boolean initialEditMode;
    private TextView headerText;
    private ViewGroup container = null;

    /**
     * Row taps toggle selection only when both this and editMode are true; otherwise they open a
     * chat.
     */
    boolean canDelete;

    FloatingActionButton fabDelete = null;
    private ImageButton backButton;

    private PreviewEditText previewEditText;
    private GroupMemberAdapter memberAdapter;

    private Dialog progressDialog;
    private View headerView;
    /**
     * Runs the background avatar downloads started by loadAvatar and is shut down in onDestroy.
     */
    final TaskExecutor executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 1);

    /**
     * Runs whenever the member adapter reports a change. The empty view is shown only while a
     * search yields zero rows, and the list is hidden whenever the adapter has zero rows. Outside
     * a search the header shows the base title plus the selection count, so 3 selected members
     * give the title followed by "(3)".
     */
    public void updateEmptyState() {
        if (memberList == null)
            return;

        int count = memberList.getCount();
        int selectedCount = memberList.getSelectedCount();
        boolean isSearching = memberList.isSearching();
        if (isSearching) {
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        listView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        if (!isSearching) {
            String headerTitle = selectedCount > 0 ? getString(R.string.a2b) + "(" + selectedCount + ")" : getString(R.string.a2b);
            if (headerText != null) {
                headerText.setText(headerTitle);
                headerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Last search query; an empty value means no filter.
     */
    private String filterText = "";
    /**
     * Registered on memberList in onCreateView and unregistered and nulled in onDestroy, so
     * adapter changes call updateEmptyState only while the list is alive.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onInvalidated() {
            updateEmptyState();
        }
    };

    // Reads the group id and the mode flags from the arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("extra.group.id");
            editMode = args.getBoolean("extra.editmode");
            initialEditMode = editMode;
            canDelete = args.getBoolean("extra.can_del");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.on, null);
        emptyView = view.findViewById(R.id.ahc);

        listView = (ListView) view.findViewById(R.id.a5w);

        // Inflated against the list without attaching it. Adding it as a header shifts every
        // adapter position by the header count, which onItemClick subtracts.
        headerView = inflater.inflate(R.layout.o_, listView, false);
        headerText = (TextView) headerView.findViewById(R.id.a1q);
        // Placeholder title until updateEmptyState writes the counted title.
        headerText.setText(getString(R.string.a2e));
        listView.addHeaderView(headerView);

        this.container = (ViewGroup) view.findViewById(R.id.rk);
        previewEditText = (PreviewEditText) view.findViewById(R.id.tg);
        memberAdapter = new GroupMemberAdapter(activity);
        previewEditText.setPerviewAdapter(memberAdapter);
        previewEditText.setPreviewEditTextChangeListener(this);
        // keep the list container and the button aligned below the edit text
        previewEditText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int
                    oldTop, int oldRight, int oldBottom) {
                // Pushes the list container down to the edit text's bottom edge, so the list
                // starts below the chips as the edit text grows; a bottom of 120 px gives a top
                // margin of 120.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) GroupAddBlackFragment.this.container.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                            .LayoutParams.MATCH_PARENT);
                }
                layoutParams.topMargin = bottom;
                GroupAddBlackFragment.this.container.setLayoutParams(layoutParams);

                layoutParams = (FrameLayout.LayoutParams) fabDelete.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                            .LayoutParams.WRAP_CONTENT);
                }
                // When the button is not measured yet, its height comes from b(). The button is
                // centred on the edit text's bottom edge, so a bottom of 120 and a height of 56
                // give a top margin of 92.
                int height = fabDelete.getHeight();
                if (height <= 0)
                    height = fabDelete.b();
                layoutParams.topMargin = bottom - height / 2;
                fabDelete.setLayoutParams(layoutParams);
            }
        });

        backButton = (ImageButton) view.findViewById(R.id.adx);
        backButton.setOnClickListener(this);

        fabDelete = (FloatingActionButton) view.findViewById(R.id.axz);
        fabDelete.setOnClickListener(this);
        // Needs groupId, which was read from the arguments in onCreate(Bundle).
        memberList = new MemberSelectAdapter(getActivity(), groupId);
        memberList.registerDataSetObserver(dataSetObserver);
        listView.setAdapter(memberList);
        listView.setOnItemClickListener(this);

        // Applies the mode from the arguments; it must run after memberList exists because
        // setEditMode writes to it.
        setEditMode(editMode);
        return view;
    }

    // Stops avatar loading and releases the member list.
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();

        if (memberList != null) {
            memberList.release();
            if (dataSetObserver != null) {
                memberList.unregisterDataSetObserver(dataSetObserver);
            }
            dataSetObserver = null;
            // Runs after the observer is detached, so this last notification no longer reaches
            // updateEmptyState.
            memberList.notifyListener();
        }
    }

    /**
     * Requires memberList to be non-null, so it may only run from onCreateView onward.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        memberList.setSelectionMode(editMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the list from calling back into the fragment after its views are gone.
        listView.setOnItemClickListener(null);
    }

    /**
     * Leaves selection mode if it was entered after the page opened; otherwise closes the page.
     */
    @Override
    public void hideLoading() {
        if (editMode
                && !initialEditMode) {
            setEditMode(false);
        } else {
            presentDefault();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listView == null)
            return;

        int headcount = listView.getHeaderViewsCount();
        // Position 0 is the header row when a header exists.
        if (position == 0 && headcount > 0)
            return;

        if (!editMode || !canDelete) {
            if (memberList != null) {
                // Adapter index is the list position minus the headers; with one header, tapping
                // position 3 opens member 2.
                memberList.openMemberChat(position - headcount);
            }
        } else {
            if (memberList != null) {
                // A disabled row returns early and leaves the chips and search text untouched.
                if (memberList.isDisabled(position))
                    return;

                memberList.toggleSelectAt(position - headcount);
                int selectedCount = memberList.getSelectedCount();
                // The delete button is visible only while at least one member is selected.
                fabDelete.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
            }
        }

        // Rebuilds the chips from the current selection and clears the typed search text.
        memberAdapter.setItems(memberList.getSelectedMembers());
        previewEditText.clearText();
    }

    /**
     * Blacklists the selected members and kicks them from the group.
     */
    private void blockSelectedMembers() {
        if (!NetworkChecker.isConnected()) {
            // Without a connection nothing is sent and no progress dialog is shown.
            ToastUtil.showSnackbar(listView, R.string.k4, -1);
            return;
        }

        // Created lazily; after each dismissal it is set to null, so the next call builds a fresh
        // dialog.
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.b8e));
        }
        progressDialog.show();
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                AccountManager2 am = ServiceLocator.getAccountManager();
                LoginEntry login = am.getLoginEntry();
                // Without a login the dialog is dismissed on the main thread and no request is
                // made.
                if (login == null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null
                                || activity.isFinishing()) {
                                return;
                            }

                            DialogUtil.dismissDialog(progressDialog);
                            progressDialog = null;
                        }
                    });

                    ToastUtil.showSnackbar(listView, R.string.k4, -1);
                    return;
                }

                // The same snapshot of selected accounts is passed to both the blacklist call and
                // the kick call.
                List<String> selectedMembers = memberList.getSelectedMembers();
                final String[] jidArray = new String[selectedMembers.size()];
                selectedMembers.toArray(jidArray);

                boolean success = false;

                ContactManager cm = ServiceLocator.getContactManager();
                if (cm != null) {
                    try {
                        // The true flag adds the accounts to the black list.
                        success = cm.addOrRemoveGroupBlacklist(groupId, true, jidArray);
                    } catch (ApiException ae) {
                        // Error code 830 ends the task with its own snackbar and skips the kick.
                        // Any other ApiException leaves success false and still goes on to the
                        // kick.
                        if (ae.errorCode == 830) {
                            DialogUtil.dismissDialog(progressDialog);

                            ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.v5, -1);
                            return;
                        }
                    }
                }

                try {
                    // A failed kick is reported as a failure. The event is logged only when the
                    // kick did not throw.
                    GroupApi.kickGroupMembers(login, groupId, jidArray);
                    Analytics.logNetworkEventWithParam("GroupAction", "ExitGroup", "Admin");
                } catch (ApiException ae) {
                    success = false;
                }

                // The result is true only if the blacklist call returned true and the kick did not
                // throw.
                final boolean ret = success;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // UI work is skipped if the activity is gone or finishing.
                        if (activity == null
                            || activity.isFinishing()) {
                            return;
                        }

                        DialogUtil.dismissDialog(progressDialog);
                        progressDialog = null;

                        if (ret) {
                            if (initialEditMode) {
                                presentDefault();
                            } else {
                                setEditMode(false);
                            }
                        } else {
                            ToastUtil.showSnackbar(activity.getWindow().getDecorView(), R.string.a2a, -1);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void presentDefault() {
        // Runs the base handling and then finishes the hosting page with its transition.
        super.presentDefault();
        ActivityTransition.pageFinish(activity);
    }

    @Override
    public void onClick(View view) {
        if (view == fabDelete) {
            blockSelectedMembers();
        } else if (view == backButton) {
            presentDefault();
        }
    }

    @Override
    public String getPageName() {
        return "groupAddBlack";
    }

    /**
     * Clearing the preview edit text needs no action here.
     */
    @Override
    public void onClear() {

    }

    @Override
    public void onItemClicked(int position) {
        if (memberAdapter != null) {
            String item = (String) memberAdapter.getItem(position);
            memberAdapter.removeItem(position);
            if (memberList != null) {
                memberList.toggleMember(item);
                int size = memberList.getSelectedCount();
                fabDelete.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
                String string = getString(R.string.a3u, new Object[]{String.valueOf(size)});
                headerText.setText(string);
            }
        }
    }

    /**
     * Chip adapter over the selected account ids; each view shows only the account's avatar.
     */
    class GroupMemberAdapter extends BaseAdapter {

        private Context context;
        private List<String> items = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * Contact manager looked up on a worker thread; it stays null until a loadMembers task has
         * run.
         */
        private ContactManager memberData;

        public GroupMemberAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            loadMembers(false);
        }

        /**
         * Fetches the contact manager on a worker thread. With forceSync the caller blocks on the
         * latch until the lookup ends. The constructor passes false, so the UI thread never waits.
         * The getView fallback passes true from a worker thread.
         */
        private void loadMembers(boolean forceSync) {
            if (memberData == null) {
                final CountDownLatch latch = new CountDownLatch(1);
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContactManager cm = ServiceLocator.getContactManager();
                        if (cm != null) {
                            // The constructor's task and a getView fallback can both be queued, so
                            // the first manager found is kept.
                            if (memberData == null) {
                                memberData = cm;
                            }
                        }
                        // Counted down even when no manager exists, so a waiting caller is always
                        // released.
                        latch.countDown();
                    }
                });

                if (forceSync) {
                    try {
                        latch.await();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void removeItem(int position) {
            items.remove(position);
            notifyDataSetChanged();
        }

        public void setItems(List<String> items) {
            this.items.clear();
            // Entries are copied into this adapter's own list, so it does not hold on to the
            // caller's list.
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AvatarHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.h6, parent, false);
                holder = new AvatarHolder();
                holder.avatarView = (RoundCornerView) convertView.findViewById(R.id.acv);
                convertView.setTag(holder);
            } else {
                holder = (AvatarHolder) convertView.getTag();
            }

            final String jid = (String) getItem(position);
            // If the manager is not ready, the worker waits for it and then loads the avatar on
            // the main thread, provided the activity is still alive.
            if (memberData == null) {
                final AvatarHolder holderCopy = holder;
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadMembers(true);
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Activity acty = getActivity();
                                if (acty == null || acty.isFinishing()) {
                                    return;
                                }

                                loadAvatar(holderCopy, jid);
                            }
                        });
                    }
                });
            } else {
                loadAvatar(holder, jid);
            }

            return convertView;
        }

        // Shows the cached thumbnail, or loads it in the background when missing.
        private void loadAvatar(final AvatarHolder holder, final String account) {
            Bitmap thumb = null;
            // A cached thumbnail is shown at once. A null value clears any bitmap left in a
            // recycled view. When nothing is cached, getRadiusThumb runs on the executor, and a
            // null result leaves the avatar blank.
            if (memberData != null) {
                thumb = memberData.getCachedRadiusThumb(account);
            }
            holder.avatarView.setBitmap(thumb);
            if (thumb == null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap img;
                        if (memberData != null) {
                            img = memberData.getRadiusThumb(account);
                        } else {
                            img = null;
                        }

                        if (img == null) {
                            return;
                        }

                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null
                                    || activity.isFinishing()) {
                                    return;
                                }

                                holder.avatarView.setBitmap(img);
                            }
                        });
                    }
                });
            }
        }

        class AvatarHolder {
            RoundCornerView avatarView;

            private AvatarHolder() {}
        }
    }

    /**
     * Scrolls to the top, then filters the member list. An empty query shows the header and calls
     * a(true) on the button. A non-empty query hides the header and calls b(true) when the button
     * is shown. The final notify refreshes the list, and through the observer it also refreshes
     * the empty state.
     */
    @Override
    public void onSearchTextChanged(Editable s) {
        if (memberList != null) {
            if (memberList.getCount() > 0) {
                listView.setSelection(0);
            }

            memberList.search(s.toString());
            filterText = s.toString();
            if (TextUtils.isEmpty(filterText)) {
                headerView.setVisibility(View.VISIBLE);
                fabDelete.a(true);
            } else {
                headerView.setVisibility(View.GONE);
                if (fabDelete.isShown()) {
                    fabDelete.b(true);
                }
            }

            memberList.notifyDataSetChanged();
        }
    }
}
