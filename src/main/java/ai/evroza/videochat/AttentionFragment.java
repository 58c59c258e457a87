/*
 * Shows the accounts the user follows, with a footer button that opens a contact picker to add
 * one. An OK result from the picker reloads the list. The adapter copies entries from the
 * attention manager on a background thread and swaps them in on the main thread. Each row is drawn
 * from the cached contact name and avatar, and a background fetch starts for whichever is missing.
 * Tapping a row's action icon asks for confirmation, removes the entry and reloads, while tapping
 * the rest of the row opens a detail screen.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.AttentionEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * Owns the list view, its footer button and the adapter, and reacts to the footer tap and to
 * results from the screens it starts.
 */
public class AttentionFragment extends BaseContainerFragment implements View.OnClickListener {
    private View rootView;

    private ListView listView;

    private AttentionAdapter adapter;

    private Button footerButton;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        // 标题
        titleBar.setTitle(R.string.ajs);

        // 返回键
        titleBar.setNavigationIcon(R.drawable.ah1);
        // The back arrow leaves this page through presentDefault, the same exit the base fragment
        // provides.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l3, container, false);
        listView = (ListView) rootView.findViewById(R.id.a5q);

        // The footer is inflated against the list view as parent but not attached, so its layout
        // params fit the ListView before addFooterView adds it.
        View footerView = inflater.inflate(R.layout.m7, listView, false);
        footerButton = (Button) footerView.findViewById(R.id.m7);
        footerButton.setOnClickListener(this);
        // On older Android versions, addFooterView had to be called before setAdapter, so this
        // order keeps the footer working there.
        listView.addFooterView(footerView);

        // The adapter's constructor calls reload at once, so loading starts as soon as the view
        // exists, and a new adapter is built each time the view is recreated.
        adapter = new AttentionAdapter(activity, this);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == footerButton) {
            Bundle args = new Bundle();
            // The picker is started with request code 112, but onActivityResult never checks the
            // code, so any OK result that carries data triggers a reload.
            args.putInt("extra.action", 1);
            // 跳转到联系人选择界面
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, ContactPickerFragment.class, args, 112, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result with a null Intent is ignored, and a result that arrives before the view
        // was created is skipped through the adapter null check.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (adapter != null) {
                adapter.reload();
            }
        }
    }

    @Override
    public String getPageName() {
        return "attention";
    }

    /**
     * The row holder keeps the row's account in hid for the click handler, and the tags on the
     * name and avatar views let late background results detect recycled rows.
     */
    static class ViewHolder {
        String hid;
        ImageView avatarView;
        TextView nameView;
        ImageView actionView;
    }

    static class AttentionAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * This deque is only changed inside a main-thread runnable, and getCount reads it on the
         * main thread, so the count never changes between notifyDataSetChanged calls.
         */
        private final CircularDeque<AttentionEntry> entries = new CircularDeque<AttentionEntry>();
        /**
         * This field is set in the same main-thread step that fills entries. getView only runs
         * while the count is above zero, so it never sees this field as null.
         */
        private ContactManager contactManager;

        final Activity activity;
        final AttentionFragment fragment;
        final LayoutInflater inflater;

        public AttentionAdapter(Activity activity, AttentionFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
            this.inflater = LayoutInflater.from(activity);
            reload();
        }

        public void reload() {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    AttentionManager attentionManager = UserDataManager.getAttentionManager();
                    final ContactManager contactManager = UserDataManager.getContactManager();
                    // If either manager is missing, nothing is posted and the list keeps whatever
                    // it showed before.
                    if (attentionManager != null && contactManager != null) {
                        final CircularDeque<AttentionEntry> entries = attentionManager.getEntries();
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                AttentionAdapter.this.contactManager = contactManager;
                                // The adapter's own deque is cleared and refilled item by item, so
                                // a null or empty result from the manager leaves an empty list.
                                AttentionAdapter.this.entries.clear();
                                int size = entries == null ? 0 : entries.size();
                                for (int i=0; i<size; i++) {
                                    AttentionAdapter.this.entries.add(entries.get(i));
                                }
                                AttentionAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        public AttentionEntry getEntry(int position) {
            return entries.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.md, parent, false);
                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.cn);
                holder.nameView = (TextView) convertView.findViewById(R.id.amr);
                holder.actionView = (ImageView) convertView.findViewById(R.id.a1z);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // This final alias lets the background runnables below write into the same row views.
            final ViewHolder checkHolder = holder;
            AttentionEntry entry = getEntry(position);
            checkHolder.hid = entry.account;
            // The name and avatar views carry the account string for the stale-result check. The
            // action icon carries the whole entry for the delete dialog, and the row's own tag
            // stays the holder.
            checkHolder.nameView.setTag(entry.account);
            checkHolder.avatarView.setTag(entry.account);
            checkHolder.actionView.setTag(entry);
            checkHolder.actionView.setOnClickListener(this);
            // Both the icon and the whole row share the adapter as listener, and onClick tells
            // them apart by view id.
            convertView.setOnClickListener(this);
            final String accountId = entry.account;
            ContactEntry contact = contactManager.getContactDirect(entry.account);
            if (contact != null) {
                checkHolder.nameView.setText(contact.getMaskedDisplayName());
            } else {
                // Clearing the text stops a recycled row from showing the previous account's name.
                checkHolder.nameView.setText("");
            }

            Bitmap avatarBitmap = contactManager.getCachedRadiusThumb(entry.account);
            if (avatarBitmap != null) {
                checkHolder.avatarView.setImageBitmap(avatarBitmap);
            } else {
                // The placeholder likewise replaces a recycled row's old avatar until a real one
                // loads.
                checkHolder.avatarView.setImageResource(R.drawable.av2);
            }

            // If either the contact or the thumbnail is missing, getContact or getRadiusThumb is
            // tried on a background thread.
            if (contact == null || avatarBitmap == null) {
                // 处于尝试加载状态
                final ContactEntry finalContact = contact;
                final Bitmap finalBitmap = avatarBitmap;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only the missing piece is fetched, and the other result stays null, so
                        // the UI step below leaves that view alone.
                        final ContactEntry resultContact = finalContact == null ? contactManager.getContact(accountId) : null;
                        final Bitmap resultBitmap = finalBitmap == null ? contactManager.getRadiusThumb(accountId) : null;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Results that arrive after the hosting activity has gone are
                                // dropped.
                                if (fragment != null && !fragment.isActivityGone()) {
                                    if (resultContact != null) {
                                        String nameTag = (String) checkHolder.nameView.getTag();
                                        // Example: a row starts loading for account A, is scrolled
                                        // away and is reused for B. Its tag now reads B, so A's
                                        // late name is not written over B's.
                                        if (accountId.equals(nameTag)) {
                                            checkHolder.nameView.setText(resultContact.getMaskedDisplayName());
                                        }
                                    }

                                    if (resultBitmap != null) {
                                        String thumbTag = (String) checkHolder.avatarView.getTag();
                                        if (accountId.equals(thumbTag)) {
                                            checkHolder.avatarView.setImageBitmap(resultBitmap);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Only the action icon has this id. Any other click comes from a whole row, whose tag
            // is the ViewHolder.
            if (v.getId() == R.id.a1z) {
                final AttentionEntry entry = (AttentionEntry) v.getTag();
                ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                confirmDialog.setMessage(R.string.po);
                confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                AttentionManager attentionManager = UserDataManager.getAttentionManager();
                                if (attentionManager != null) {
                                    // Removal runs on a background thread, and reload then fetches
                                    // again and refreshes the list on the main thread.
                                    attentionManager.removeAttention(entry.account);
                                    reload();
                                }
                            }
                        });
                    }
                });
                // The negative button has no listener, so it only closes the dialog.
                confirmDialog.setNegativeButton(R.string.bb, null);
                confirmDialog.show();
            } else {
                // Click item
                ViewHolder holder = (ViewHolder) v.getTag();
                Bundle args = new Bundle();
                // The detail screen gets the row's account and a source value of 2. Its request
                // code 111 is not checked in onActivityResult, so any OK result with data reloads
                // this list.
                args.putString("extra.hid", holder.hid);
                args.putInt("extra.from", 2);
                DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, AttentionDetailFragment.class, args, 111, 1);
            }
        }
    }
}
