/*
 * Base for a single-choice list page: builds a title bar with a back arrow, a title and one save
 * menu item, fills a RadioListAdapter with LocaleUtils.SUPPORTED_LANGUAGES paired with labels from
 * a string array, and marks getInitialValue as selected. Taps only move the adapter's selection.
 * Subclasses decide in onSaveClicked what saving does, comparing against currentValue.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class SelectionListFragment extends BaseFragment {
    protected ListView listView = null;
    protected RadioListAdapter adapter = null;

    /**
     * Set only when getInitialValue returns a non-empty string; otherwise it stays null.
     */
    protected String currentValue = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupToolbar();

        View root = inflater.inflate(R.layout.a_, container, false);
        listView = (ListView) root.findViewById(R.id.a4s);
        adapter = new RadioListAdapter(activity, null, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(position);
            }
        });

        // This local shadows the field, which is assigned only inside the check.
        String currentValue = getInitialValue();
        if (!TextUtils.isEmpty(currentValue)) {
            this.currentValue = currentValue;
            adapter.setSelectedValue(currentValue);
        }

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // Runs after onCreateView, so the adapter already exists when the items are set.
        loadItems();
    }

    protected void onItemSelected(int position) {
        if (adapter != null) {
            String value = (String) adapter.getItem(position);
            adapter.setSelectedValue(value);
        }
    }

    protected void loadItems() {
        // Codes and labels are paired by position, so the string array must follow the order of
        // SUPPORTED_LANGUAGES.
        String[] values = getResources().getStringArray(R.array.f);
        if (adapter != null) {
            adapter.setData(LocaleUtils.SUPPORTED_LANGUAGES, values);
        }
    }

    private void setupToolbar() {

        // No toolbar setup happens without a live activity or a title bar.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (titleBar == null) {
            return;
        }

        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDefault();
            }
        });
        titleBar.setTitle(R.string.ayx);

        Menu menu = titleBar.getMenu();
        // Existing items are cleared first so a repeated setup does not add a second save item.
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }
        titleBar.inflateMenu(R.menu.s);
        titleBar.getMenu().findItem(R.id.abk).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onSaveClicked();
                // Returning false leaves the click unconsumed after onSaveClicked has run.
                return false;
            }
        });
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // The page transition runs after the base close.
        ActivityTransition.pageFinish(activity);
    }

    protected abstract String getInitialValue();

    protected abstract void onSaveClicked();
}
