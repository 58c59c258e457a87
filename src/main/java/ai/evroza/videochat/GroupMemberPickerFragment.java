/*
 * Shows a searchable list of a group's members in a ListView that has one header row and is backed
 * by MemberListAdapter. The toolbar's search field is expanded from the start, and every query
 * change goes to the adapter's filter. A DataSetObserver then sets the visibility of the list, the
 * empty views and the header whenever the adapter's data changes. A loading indicator is shown
 * when the view is built, and hideLoading4 removes it for good. Back or collapsing the search
 * leaves an edit mode entered here, otherwise it closes the page; row taps go to the adapter with
 * the header offset removed.
 */
package ai.evroza.videochat;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GroupMemberPickerFragment extends BaseContainerFragment implements TextWatcher, AdapterView.OnItemClickListener {
    ListView listView;
    private TextView titleView;
    private View headerView;
    private SearchView searchView;
    private ImageView clearQueryButton;
    private MenuItem normalMenuItem;
    private MenuItem editMenuItem;
    View emptyView;
    public TextView emptyText;
    MemberListAdapter adapter;

    boolean editMode;
    boolean wasEditMode;
    boolean canDelete;
    boolean canAdd;

    private String groupId;
    private ViewGroup rootView;
    private FrameLayout loadingContainer;
    private ProgressBar progressBar;
    private boolean firstLoad = true;
    private Bundle arguments;
    /**
     * Reruns refreshEmptyState on every change or invalidation, so the empty views follow
     * filtering without extra calls.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            GroupMemberPickerFragment.this.refreshEmptyState();
        }

        @Override
        public void onInvalidated() {
            GroupMemberPickerFragment.this.refreshEmptyState();
        }
    };
    /**
     * -1 marks a color not yet read from resources; each color is loaded once on first use.
     */
    private int editBackgroundColor = -1;
    private int editStatusColor = -1;
    private int normalBackgroundColor = -1;
    private int normalStatusColor = -1;
    private MenuItem searchMenuItem;

    /**
     * The row count is read before updateState runs. While searching, no rows shows the search
     * empty view; otherwise no rows shows the empty text. The list hides whenever it has no rows,
     * and outside a search the header is shown with the R.string.a3a text.
     */
    public void refreshEmptyState() {
        if (adapter != null) {
            int size = adapter.getCount();
            adapter.updateState();

            boolean searching = adapter.isSearching();
            if (searching) {
                this.emptyView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
                this.emptyText.setVisibility(View.GONE);
            } else {
                this.emptyView.setVisibility(View.GONE);
                this.emptyText.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }

            listView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
            if (!searching) {
                String invitedStr = getString(R.string.a3a);
                if (titleView != null) {
                    titleView.setText(invitedStr);
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            arguments = args;
            groupId = args.getString("extra.group.id");
            editMode = args.getBoolean("extra.editmode");
            wasEditMode = this.editMode;
            canDelete = args.getBoolean("extra.can_del");
            // canAdd defaults to true when the argument is absent, while the other flags default
            // to false.
            canAdd = args.getBoolean("extra.can_add", true);
        }

        setupToolbar();
    }

    private void setupToolbar() {
        titleBar.inflateMenu(R.menu.d);
        titleBar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode && !wasEditMode) {
                    setEditMode(false);
                } else {
                    presentDefault();
                }
            }
        });

        // The search starts expanded, so the page opens ready to search.
        searchMenuItem = titleBar.getMenu().findItem(R.id.aw);
        searchMenuItem.expandActionView();
        // Collapsing the search acts like the back button: it leaves an edit mode entered here and
        // hides the keyboard, otherwise it closes the page.
        MenuUtil.setOnActionExpandListener(searchMenuItem, new MenuUtil.MenuItemCallback() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (editMode && !wasEditMode) {
                    setEditMode(false);
                    hideKeyboard();
                } else {
                    presentDefault();
                }

                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
        });
        this.searchView = (SearchView) MenuUtil.getActionView(searchMenuItem);
        // The clear button is kept hidden, because each query change and each layout pass hides it
        // again.
        this.clearQueryButton = (ImageView) this.searchView.findViewById(R.id.search_close_btn);

        this.searchView.onActionViewExpanded();
        this.searchView.setQueryHint(AppContext.getContext().getResources().getString(R.string.b6h));
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                if (adapter != null) {
                    clearQueryButton.setVisibility(View.GONE);
                    // Typing and submitting both filter at once; the observer then refreshes the
                    // empty state.
                    adapter.filter(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                if (adapter != null) {
                    clearQueryButton.setVisibility(View.GONE);
                    adapter.filter(s);
                }
                return false;
            }
        });
        this.searchView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (clearQueryButton.getVisibility() != View.GONE) {
                    clearQueryButton.setVisibility(View.GONE);
                }
            }
        });
        // Both items start hidden, and nothing in this fragment shows them again.
        this.normalMenuItem = titleBar.getMenu().findItem(R.id.ab);
        this.editMenuItem = titleBar.getMenu().findItem(R.id.an);
        this.normalMenuItem.setVisible(false);
        this.editMenuItem.setVisible(false);

        hideKeyboard();
    }

    /**
     * Errors from hiding the soft keyboard are ignored. The search view is then made non-focusable
     * and loses focus, so it cannot take focus again.
     */
    private void hideKeyboard() {
        if (searchView != null) {
            try {
                KeyboardUtils.hideSoftInput(searchView.findFocus());
            } catch (Exception e) {
            }
            searchView.setFocusable(false);
            searchView.clearFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.op, null);
        this.emptyView = rootView.findViewById(R.id.ahc);
        this.emptyText = (TextView) rootView.findViewById(R.id.a0x);
        this.listView = (ListView) rootView.findViewById(R.id.a5w);
        this.loadingContainer = (FrameLayout) rootView.findViewById(R.id.a95);
        this.progressBar = (ProgressBar) loadingContainer.findViewById(R.id.b25);

        // Added as a list header, it shifts every adapter position by one in click callbacks.
        this.headerView = inflater.inflate(R.layout.o_, this.listView, false);
        this.titleView = (TextView) headerView.findViewById(R.id.a1q);

        listView.addHeaderView(this.headerView);
        // The observer is registered before the adapter is attached, so the first data change
        // already updates the empty views.
        adapter = new MemberListAdapter(this.getActivity(), groupId, this, false, false);
        adapter.registerDataSetObserver(this.adapterObserver);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        showLoading();
        return rootView;
    }

    /**
     * The fields are nulled in finally even if a step throws, so later calls to this method or to
     * showLoading do nothing.
     */
    public void hideLoading4() {
        if (this.progressBar != null) {
            try {
                this.loadingContainer.setVisibility(View.GONE);
                this.progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                progressBar.setIndeterminateDrawable(null);
                progressBar.setAnimation(null);

                rootView.removeView(this.loadingContainer);
            } catch (Throwable th) {
            } finally {
                loadingContainer = null;
                progressBar = null;
            }
        }
    }

    public void showLoading() {
        // Does nothing once hideLoading4 has run.
        if (this.progressBar != null) {
            try {
                this.progressBar.setIndeterminate(true);
                this.progressBar.setVisibility(View.VISIBLE);
            } catch (Throwable th) {

            }
        }
    }

    @Override
    public void onDestroyView() {
        // The loading view comes down first; the adapter is then released, its observer removed
        // and the adapter destroyed, in that order.
        hideLoading4();
        super.onDestroyView();
        if (adapter != null) {
            adapter.release();

            // Unregisters before destroy. The observer is kept so a recreated view can register it again.
            if (adapterObserver != null)
                adapter.unregisterDataSetObserver(adapterObserver);

            adapter.destroy();
        }
    }

    private void setEditMode(boolean edit) {
        // The search is expanded again on every mode switch.
        this.searchMenuItem.expandActionView();
        this.editMode = edit;
        if (this.editMode) {
            // Edit mode uses its own navigation icon and colors; leaving it restores the normal
            // icon and colors but does not touch the menu items.
            this.titleBar.setNavigationIcon(R.drawable.apl);
            if (this.editBackgroundColor == -1) {
                this.editBackgroundColor = AppContext.getContext().getResources().getColor(R.color.gh);
            }
            this.titleBar.setBackgroundColor(this.editBackgroundColor);
            if (this.editStatusColor == -1) {
                this.editStatusColor = AppContext.getContext().getResources().getColor(R.color.g2);
            }
            setStatusBarColor(this.editStatusColor);
            editMenuItem.setVisible(false);
            normalMenuItem.setVisible(false);

        } else {
            this.titleBar.setNavigationIcon(R.drawable.ah1);
            if (this.normalBackgroundColor == -1) {
                this.normalBackgroundColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            this.titleBar.setBackgroundColor(normalBackgroundColor);
            if (this.normalStatusColor == -1) {
                this.normalStatusColor = AppContext.getContext().getResources().getColor(R.color.jd);
            }
            setStatusBarColor(this.normalStatusColor);
        }
        adapter.setEditMode(edit);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is set again in onResume.
        listView.setOnItemClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // listView is null until the view is built, so the listener is restored only after that.
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public String getPageName() {
        return "groupManager";
    }

    @Override
    public void hideLoading() {
        // Follows the same rule as the navigation button.
        if (editMode && !wasEditMode) {
            setEditMode(false);
        } else {
            presentDefault();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listView == null) return;
        // Positions include header rows. With one header, position 3 becomes adapter index 2, and
        // position 0 is the header itself and is ignored.
        int headerViews = listView.getHeaderViewsCount();
        if (position == 0 && headerViews > 0) {
            return;
        }

        adapter.handleItemClick(position - headerViews);
    }

    /**
     * Filtering is driven by the search view's query listener, so these TextWatcher callbacks are
     * left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
