package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCFastScroller;
import com.dalveno.cmp.YCListView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友选择
 */
public class ContactPickerFragment extends BaseContainerFragment implements AdapterView.OnItemClickListener {

    /**
     * Stays -1 when there are no args or no "extra.action" key; only the value 1 turns on picking
     * and the OK result.
     */
    private int action = -1;
    private View contentView4;
    private YCListView listView;
    private YCFastScroller fastScroller;
    private View emptyView;
    private ContactListAdapter adapter;
    private DataSetObserver observer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArgs();
        if (bundle != null) {
            action = bundle.getInt("extra.action", -1);
        }
    }

    @Override
    protected void setupTitleBar(final DalvenoContainerActivity containerActivity, AppBarLayout barLayout, YCTitleBar titleBar) {
        titleBar.setTitle(R.string.b8w);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView4 = inflater.inflate(R.layout.lo, container, false);
        listView = (YCListView) contentView4.findViewById(R.id.a5q);
        fastScroller = (YCFastScroller) contentView4.findViewById(R.id.ah5);
        emptyView = contentView4.findViewById(R.id.we);
        fastScroller.setListView(listView);
        adapter = new ContactListAdapter(activity, this);
        // Every data change re-derives both visibilities. With 0 rows the empty view shows and the
        // scroller hides, 14 rows hide the scroller, and 15 or more show it.
        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                updateVisibility();
            }

            @Override
            public void onInvalidated() {
                updateVisibility();
            }

            void updateVisibility() {
                // Reads the field once so the null check and the count use the same adapter.
                final ContactListAdapter localAdapter = adapter;
                if (localAdapter != null) {
                    final int itemCount = localAdapter.getCount();
                    setViewVisible(emptyView, (itemCount > 0) ? View.GONE : View.VISIBLE);

                    setViewVisible(fastScroller, (itemCount < 15) ? View.GONE : View.VISIBLE);
                }
            }
        };
        // Registered before the list is attached. The reload result is posted to the main thread
        // from a worker, so it runs after this method returns. The first notifyDataSetChanged
        // therefore always reaches the observer.
        adapter.registerDataSetObserver(observer);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return contentView4;
    }


    /**
     * Null views are ignored, and setVisibility is skipped when the value is already current.
     */
    private void setViewVisible(final View view, final int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }


    @Override
    public void presentDefault() {
        // In picking mode an OK result with an empty intent is set on every exit, including back
        // without a selection.
        if (action == 1) {
            setResultWithIntent(Activity.RESULT_OK, new Intent());
        }
        super.presentDefault();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.unregisterDataSetObserver(observer); // prevent observer leak
        // Detaching the adapter drops the list's reference to it, so the view tree no longer holds
        // the adapter.
        listView.setAdapter(null);
    }

    @Override
    public String getPageName() {
        return "pickerFriend";
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final ContactListAdapter localAdapter = adapter;
        final String hid = (localAdapter == null) ? null : localAdapter.getHidAt(position);

        if (!TextUtils.isEmpty(hid) && action == 1) {
            final Bundle bundle = new Bundle();
            bundle.putString("extra.hid", hid);
            bundle.putInt("extra.from", 2);
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, AttentionDetailFragment.class, bundle,
                    1, 1);
        }
    }


    // view holder to improve list view performance
    static class ViewHolder {
        String hid;  // hid bound to this row, the views' tags are also set to it
        RoundCornerView avatar;
        TextView nameView;
    }

    /**
     * Rows are contact hids in store order. Section letters come from the store separately and are
     * read only by index in getSectionTitle.
     */
    static class ContactListAdapter extends BaseAdapter implements YCFastScroller.SectionTitleProvider {

        final Activity activity;
        final ContactPickerFragment fragment;
        final LayoutInflater inflater;
        final CircularDeque<String> items = new CircularDeque<>();
        final List<Character> sectionLetters = new ArrayList<>();
        /**
         * Null until the first reload result is applied. It is set in the same main-thread step
         * that fills items, so getView, which runs only for existing rows, never sees it null.
         */
        ContactStore contacts;

        public ContactListAdapter(final Activity activity, final ContactPickerFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
            this.inflater = LayoutInflater.from(activity);
            // Loads asynchronously, so the adapter starts with zero rows.
            reloadContacts();
        }

        // reload all contacts keys
        public void reloadContacts() {
            // Store reads run on a worker thread; only the main-thread runnable below touches
            // adapter state.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactStore store = ServiceLocator.getContactManager();
                    // Without a store nothing is posted, the list stays empty, and no change is
                    // notified.
                    if (store == null) {
                        return;
                    }
                    // Six section keys are removed one after another from the main group's
                    // accounts. Each index is looked up in the array left by the previous step,
                    // and the same index is passed to decrementCountAt for the counts. Example:
                    // for [x, k1, k2], k1 is at 1; after it is removed k2 is also at 1, not 2.
                    // Reordering the steps changes the indexes.
                    final String[] groups = store.getGroupAccounts("contact.group.name.main_contact");
                    int remain = 0;
                    final int index1 = ArrayUtils.indexOfString(groups, ContactKeys.sectionKey1());
                    remain = index1;
                    final String[] groups1 = ArrayUtils.removeStringAt(groups, remain);
                    final int[] counts = ArrayUtils.decrementCountAt(store.getGroupLetterCounts("contact.group.name.main_contact"),
                            remain);
                    final int index2 = ArrayUtils.indexOfString(groups1, ContactKeys.sectionKey2());
                    remain = index2;
                    final String[] groups2 = ArrayUtils.removeStringAt(groups1, remain);
                    final int[] counts2 = ArrayUtils.decrementCountAt(counts, remain);
                    final int index3 = ArrayUtils.indexOfString(groups2, ContactKeys.sectionKey3());
                    remain = index3;
                    final String[] groups3 = ArrayUtils.removeStringAt(groups2, remain);
                    final int[] counts3 = ArrayUtils.decrementCountAt(counts2, remain);
                    final int index4 = ArrayUtils.indexOfString(groups3, ContactKeys.sectionKey4());
                    remain = index4;
                    final String[] groups4 = ArrayUtils.removeStringAt(groups3, remain);
                    final int[] counts4 = ArrayUtils.decrementCountAt(counts3, remain);
                    final int index5 = ArrayUtils.indexOfString(groups4, ContactKeys.sectionKey5());
                    remain = index5;
                    final String[] groups5 = ArrayUtils.removeStringAt(groups4, remain);
                    final int[] counts5 = ArrayUtils.decrementCountAt(counts4, remain);
                    final int index6 = ArrayUtils.indexOfString(groups5, ContactKeys.sectionKey6());
                    remain = index6;
                    final String[] accounts = ArrayUtils.removeStringAt(groups5, remain);
                    // Section letters are derived from the counts left after all six removals.
                    final List<Character> letters = store.getLetterList(ArrayUtils.decrementCountAt(counts5, remain));

                    // update UI with retrieved groups
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // A result arriving after the activity is gone is dropped, and the old
                            // rows stay untouched.
                            if (fragment == null || fragment.isActivityGone()) {
                                return;
                            }

                            final int size;

                            // The store, rows and letters are replaced together before the notify,
                            // so the list never mixes old and new data.
                            contacts = store;
                            items.clear();
                            sectionLetters.clear();

                            // add accounts
                            if (accounts != null && accounts.length > 0) {
                                final int len = accounts.length;
                                for (int i = 0; i < len; i++) {
                                    final String hid = accounts[i];
                                    items.add(hid);
                                }
                            }

                            // fill section letters
                            if (letters != null) {
                                size = letters.size();
                                for (int i = 0; i < size; ++i) {
                                    final Character letter = letters.get(i);
                                    sectionLetters.add(letter);
                                }
                            }
                            // Triggers the observer, which updates the empty view and the fast
                            // scroller.
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            // The item is the hid string.
            return getHidAt(position);
        }

        /**
         * A section of items appear the same first letter
         */
        @Override
        public String getSectionTitle(int section) {
            // Returns "" for an out-of-range section, a null letter, or a space.
            String letter = "";
            if (section >= 0 && section < sectionLetters.size()) {
                final Character firstLetter = sectionLetters.get(section);
                if (firstLetter != null && ' ' != firstLetter) {
                    letter = String.valueOf(firstLetter);
                }
            }
            return letter;
        }

        public String getHidAt(final int position) {
            // No bounds check here; callers pass positions below getCount().
            return items.get(position);
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout parameters defined in the cell's
         * layout file to the View.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ms, parent, false);
                holder = new ViewHolder();
                holder.avatar = (RoundCornerView) convertView.findViewById(R.id.cn);
                holder.nameView = (TextView) convertView.findViewById(R.id.amr);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // first, set undetermined view states (avatar will be updated after async load complete)
            final String hid = getHidAt(position);
            // The hid is stored in the holder and in both view tags before any async work. A late
            // load then checks the tag to tell whether this row was recycled for another contact.
            holder.hid = hid;
            holder.nameView.setTag(hid);
            holder.avatar.setTag(hid);

            // then, update contact display name and radius thumbnail UI
            final ContactEntry contact = contacts.getContactDirect(hid);
            if (contact != null) {
                holder.nameView.setText(contact.getMaskedDisplayName());
            } else {
                // Clears the name so a recycled row does not keep the previous contact's text.
                holder.nameView.setText("");
            }
            final Bitmap bitmap = contacts.getCachedRadiusThumb(hid);
            // The avatar is always set, so a recycled row's old avatar is replaced by the cached
            // value.
            holder.avatar.setBitmap(bitmap);

            // async load contact and thumbnail if necessary
            if (contact == null || bitmap == null) {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only the missing piece is loaded. The other result stays null and is
                        // skipped in the main-thread callback.
                        final ContactEntry loadedContact = (contact == null) ? contacts.getContact(hid) : null; // load contact on a worker thread
                        final Bitmap loadedBitmap = (bitmap == null) ? contacts.getRadiusThumb(hid) : null; // load bitmap on a worker thread.
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment == null || fragment.isActivityGone()) {
                                    return;
                                }

                                if (loadedContact != null) {
                                    final String holderHid = (String) holder.nameView.getTag();
                                    // If the row now shows another hid, the stale result is
                                    // dropped.
                                    if (hid.equals(holderHid)) {
                                        holder.nameView.setText(loadedContact.getMaskedDisplayName());
                                    }
                                }
                                if (loadedBitmap != null) {
                                    final String holderHid = (String) holder.avatar.getTag();
                                    if (hid.equals(holderHid)) {
                                        holder.avatar.setBitmap(loadedBitmap);
                                    }
                                }
                            }
                        });

                    }
                });
            }
            return convertView;
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            // The row id is the position, so ids do not follow a contact when the data changes.
            return position;
        }

    }
}
