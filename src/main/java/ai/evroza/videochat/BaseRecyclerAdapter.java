/*
 * Generic RecyclerView adapter that holds a list of items, lets subclasses supply a layout per
 * view type and bind each item, and can add one footer row after the data. getItemCount and
 * getItemViewType add the footer slot while footerShown is set. onCreateViewHolder inflates either
 * the shared footer view or the subclass layout, and onBindViewHolder binds only data rows and
 * attaches a click handler. The inner BaseViewHolder caches child views by id and fills contact
 * names on a TaskQueue, dropping late results through a tag check on the TextView.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter<T>.BaseViewHolder> {
    protected Activity activity;
    private List<T> items = new ArrayList<>();
    private View footerView;
    private boolean footerShown;
    /**
     * The footer layout id also serves as the footer's view type, so a subclass view type equal to
     * this id would be treated as the footer.
     */
    private int footerLayoutRes;

    public BaseRecyclerAdapter(Activity activity) {
        this.activity = activity;

        footerLayoutRes = R.layout.rs;
    }

    /**
     * Stores the given list reference itself, so later addItems calls append to the caller's list;
     * must run on the UI thread.
     */
    public void setItems(List<T> ls) {
        ThreadUtils.ensureUiThread();

        items = ls;
        notifyDataSetChanged();
    }

    /**
     * Appends to whatever list setItems last stored and redraws every row.
     */
    public void addItems(List<T> ls) {
        ThreadUtils.ensureUiThread();

        items.addAll(ls);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * The footer goes at the current count, e.g. 5 data rows give an insertion at index 5; the
     * flag is set afterwards, so getItemCount still returns 5 during the notify call.
     */
    public void showFooter() {
        ThreadUtils.ensureUiThread();

        if (footerShown)
            return;

        notifyItemInserted(getItemCount());
        footerShown = true;
    }

    /**
     * Once the activity is no longer alive this returns and footerShown stays set; otherwise it
     * clears the flag and redraws the whole list rather than notifying a single removal.
     */
    public void hideFooter() {
        ThreadUtils.ensureUiThread();

        if (!footerShown)
            return;

        if (!ActivityState.isActivityAlive(activity))
            return;

        footerShown = false;
        notifyDataSetChanged();
    }

    public boolean isFooterShown() {
        return footerShown;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View newView;
        // Footer rows reuse the one view cached by createFooterView instead of inflating a new
        // one.
        if (viewType == footerLayoutRes) {
            newView = createFooterView(parent);
        } else {
            int layoutResId = getLayoutRes(viewType);
            // A subclass that returns 0 for a view type fails at once with a RuntimeException.
            if (0 == layoutResId) {
                throw new RuntimeException("error layout file name!");
            }
            newView = LayoutInflater.from(activity).inflate(layoutResId, parent, false);
        }

        BaseViewHolder itemHolder = new BaseViewHolder(newView);
        return itemHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Footer rows have nothing to bind; data rows are bound with the subclass view type from
        // getBaseItemViewType.
        if (getItemViewType(position) != footerLayoutRes) {
            // The click handler reports the position captured at bind time, which stays as is
            // until the row is bound again.
            final int finalPosition = position;
            final T item = items.get(finalPosition);
            bindView(holder, item, getBaseItemViewType(finalPosition));

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(finalPosition, getItemViewType(finalPosition), item);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer takes the slot just past the data, e.g. index 3 when three items are held.
        if (footerShown && position == getDataSize()) {
            return footerLayoutRes;
        }
        return getBaseItemViewType(position);
    }

    @Override
    public int getItemCount() {
        if (footerShown) {
            // A null list still yields one row for the footer.
            return (items == null) ? 1 : (1 + items.size());
        }
        return (items == null) ? 0 : items.size();
    }

    /**
     * Returns an empty string instead of reading resources once the activity is gone.
     */
    protected String getStringSafe(int id) {
        if (!ActivityState.isActivityAlive(activity))
            return "";
        else
            return activity.getString(id);
    }


    /**
     * Inflated once and kept for the adapter's lifetime, so every footer holder shares this same
     * view.
     */
    private View createFooterView(ViewGroup parent) {
        if (null == footerView) {
            footerView = LayoutInflater.from(activity).inflate(footerLayoutRes, parent, false);
        }
        return footerView;
    }

    /**
     * Defaults to RecyclerView.Adapter's own view type, 0, unless a subclass overrides it; this is
     * the type handed to bindView.
     */
    public int getBaseItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public int getDataSize() {
        return items == null ? 0 : items.size();
    }

    public abstract void bindView(BaseViewHolder holder, T item, int viewType);
    public void onItemClicked(int position, int viewType, T item) {}
    public abstract int getLayoutRes(int viewType);
    public void onAttached(){}
    public void onDetached() {}
    public void onLoadStart() {}
    public void onLoadFinish() {}
    public void onEmptyStateChanged() {}

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        /**
         * Maps view ids to found views so findView searches the item tree once per id; a null
         * result is stored too, but SparseArray returns null for it, so that id is searched again
         * next time.
         */
        private SparseArray<View> viewCache;

        /**
         * 需要检查有效性
         */
        private ContactManager contactCache;

        /**
         * Contact ids this holder has already fetched from the network; it belongs to the holder,
         * so each holder dedupes on its own.
         */
        private HashSet<String> requestedIds;

        /**
         * 需要检查有效性
         */
        private LoginEntry loginInfo;

        BaseViewHolder(View rootView) {
            super(rootView);

            this.rootView = rootView;
            viewCache = new SparseArray<>();
        }

        @SuppressWarnings("unchecked")
        protected <T extends View> T findView(int resid) {
            View v = viewCache.get(resid);

            if (null == v) {
                v = itemView.findViewById(resid);
                viewCache.put(resid, v);
            }

            return (T) v;
        }

        public BaseViewHolder setText2(int resId, CharSequence text) {
            TextView v = findView(resId);
            v.setText(text);
            return this;
        }

        public BaseViewHolder setImageResource2(int resId, int imgResId) {
            ImageView v = findView(resId);
            v.setImageResource(imgResId);
            return this;
        }

        public void setVisibility2(int resId, int visibility) {
            findView(resId).setVisibility(visibility);
        }

        /**
         * In debug builds a null loader or empty token throws; otherwise the call returns without
         * touching the view. The token is set as the TextView's tag, so a result that arrives
         * after the holder was rebound with another token is dropped by setTextIfTagMatches.
         */
        public BaseViewHolder setContactName(int resId, final String contactHid, final String uniqueToken, final TaskQueue safeLoader) {
            if (null == safeLoader) {
                if (DebugFlags.isDebug)
                    throw new RuntimeException("safeLoader can not be null, please check!");
                else
                    return this;
            }

            if (TextUtils.isEmpty(uniqueToken)) {
                if (DebugFlags.isDebug)
                    throw new RuntimeException("unique token can not be null!");
                else
                    return this;
            }

            final TextView tv = findView(resId);
            tv.setTag(uniqueToken);

            safeLoader.submit(new TaskCallback() {
                @Override
                public void doInBackground() {
                    if (null == contactCache) {
                        contactCache = UserDataManager.getContactManager();
                    }

                    if (null == contactCache) {
                        return;
                    }

                    // Tries getContactDirect first and falls back to getContact when it returns
                    // null.
                    ContactEntry contactEntry = contactCache.getContactDirect(contactHid);

                    if (null == contactEntry) {
                        contactEntry = contactCache.getContact(contactHid);
                    }

                    if (null != contactEntry) {
                        String displayName = ContactHelper.maskContactName(contactHid, contactEntry);
                        setTextIfTagMatches(displayName, safeLoader, tv, uniqueToken);
                    }


                    // 如果不是好友，则每次都要去尝试下载
                    if (contactCache.isMainContact(contactHid)) {
                        return;
                    }

                    // Contacts that are not main contacts reach this point on every bind; the set
                    // stops this holder from requesting the same one twice.
                    if (null == requestedIds) {
                        requestedIds = new HashSet<>();
                    }

                    if (requestedIds.contains(contactHid)) {
                        return;
                    }

                    UserProfileManager accountManager = UserDataManager.getAccountManager();
                    if (null == accountManager) {
                        return;
                    }

                    loginInfo = accountManager.getLoginEntry();

                    if (null == loginInfo) {
                        return;
                    }

                    try {
                        ContactEntry entry = UserProfileApi.getUserProfile(loginInfo, contactHid);
                        if (null == entry) {
                            return;
                        }

                        // The id is recorded only after a non-null profile, so an empty result is
                        // tried again on a later bind.
                        requestedIds.add(contactHid);
                        contactCache.saveContact(entry);

                        String displayName = ContactHelper.maskContactName(contactHid, entry);
                        setTextIfTagMatches(displayName, safeLoader, tv, uniqueToken);
                    } catch (DeprecatedChatException e) {
                        if (DebugFlags.isDebug) {
                            FileLogger.info("[YEE_WALLET] " + e.getMessage());
                        }
                    }
                }
            });

            return this;
        }

        /**
         * Runs through the loader on the UI thread and writes only while the activity is alive and
         * the view's tag still equals the token.
         */
        private void setTextIfTagMatches(final String text, TaskQueue safeLoader, final TextView v, final String uniqueToken) {
            safeLoader.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!ActivityState.isActivityAlive(activity))
                        return;

                    if (!TextUtils.equals((String) v.getTag(), uniqueToken))
                        return;

                    v.setText(text);
                }
            });
        }

        public void setTextColor(int resId, int colorId) {
            TextView v = findView(resId);
            // The color is resolved only while the activity is alive; otherwise the text color is
            // left as it was.
            if (ActivityState.isActivityAlive(activity)) {
                v.setTextColor(activity.getResources().getColor(colorId));
            }
        }
    }
}
