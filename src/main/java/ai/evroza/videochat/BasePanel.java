/*
 * Base for views that show one BlockedListItem at a list position. The constructor stores the
 * activity, list fragment, adapter and contact store for subclasses and inflates layoutResId into
 * rootView without attaching it to container. Subclasses fill the view in bind.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePanel {

    protected final Activity activity;
    protected final BlockedListFragment controller;
    protected BlockedListAdapter presenter;
    protected ContactStore model;
    protected LayoutInflater inflater;

    public ViewGroup container;
    public View rootView;

    public BasePanel(Activity activity, BlockedListFragment controller, BlockedListAdapter presenter, ContactStore model, ViewGroup container, int rootViewId, LayoutInflater inflater, int layoutResId) {
        this.activity = activity;
        this.presenter = presenter;
        this.controller = controller;
        this.model = model;
        this.inflater = inflater;
        this.container = container;
        this.rootView = this.inflater.inflate(layoutResId, this.container, false);
    }

    /**
     * Touches the view only when its visibility differs from the requested value, and ignores a
     * null view.
     */
    protected void setViewVisibilityIfChanged(View view, int sgn) {
        if (view != null && view.getVisibility() != sgn) {
            view.setVisibility(sgn);
        }
    }

    public abstract void bind(BlockedListItem item, int position);
}
