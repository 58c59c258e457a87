package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the contact cards list or of the call list's recommendations. The row view is
 * inflated from the layout given last to the constructor; itemView and rootView both name it.
 * Card rows bind a ContactCardItem, recommendation rows a RecommendItem.
 */
public abstract class BaseContactHolder {

    protected Activity activity;
    protected LayoutInflater inflater;
    protected ViewGroup parent;
    protected int itemType;
    public final View itemView;
    protected View rootView;

    protected Activity hostActivity;

    protected Fragment fragment;
    protected ContactCardListAdapter adapter;
    protected ContactStore store;
    protected ContactStore contactStore;
    protected AppSettings settings;

    protected CallListFragment listFragment;
    protected LastSeenFeed lastSeenFeed;
    protected ContactManager contactManager;
    protected MessageStore messageStore;
    protected AppSettings appSettings;

    private BaseContactHolder(Activity activity, ViewGroup parent, int itemType, LayoutInflater inflater, int layoutRes) {
        this.activity = activity;
        this.hostActivity = activity;
        this.parent = parent;
        this.itemType = itemType;
        this.inflater = inflater;
        this.itemView = inflater.inflate(layoutRes, parent, false);
        this.rootView = itemView;
    }

    public BaseContactHolder(Activity activity, Fragment fragment, ContactCardListAdapter adapter, ContactStore store,
                             AppSettings settings, ViewGroup parent, int itemType, LayoutInflater inflater, int layoutRes) {
        this(activity, parent, itemType, inflater, layoutRes);
        this.fragment = fragment;
        this.adapter = adapter;
        this.store = store;
        this.contactStore = store;
        this.settings = settings;
    }

    public BaseContactHolder(Activity activity, CallListFragment listFragment, LastSeenFeed lastSeenFeed,
                             ContactManager contactManager, MessageStore messageStore, AppSettings appSettings,
                             ViewGroup parent, int itemType, LayoutInflater inflater, int layoutRes) {
        this(activity, parent, itemType, inflater, layoutRes);
        this.listFragment = listFragment;
        this.lastSeenFeed = lastSeenFeed;
        this.contactManager = contactManager;
        this.messageStore = messageStore;
        this.appSettings = appSettings;
    }

    /**
     * Sets the view's visibility only when it changes, so an unchanged row does no layout pass.
     */
    protected void setVisibilityIfChanged(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    protected void applyVisibility(View view, int visibility) {
        setVisibilityIfChanged(view, visibility);
    }

    public void bind(ContactCardItem item, int position) {
    }

    public void bind(RecommendItem item, int position) {
    }

    /**
     * A result for a request the row started; rows that start none ignore it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Page lifecycle passed on by the list; rows that hold nothing live ignore it. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onRelease() {
    }
}
