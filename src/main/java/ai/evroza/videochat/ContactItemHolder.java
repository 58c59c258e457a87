/*
 * Binds one contact row of the group member list. Name and avatar are first set from the contact
 * store's immediate lookups, and whatever came back null is then loaded in the background and
 * posted back to the main thread. The row's tag holds the bound contact id, and each posted update
 * is dropped when the tag no longer matches, so a recycled row never shows an earlier contact's
 * data. In edit mode a checkbox mirrors the adapter's selected set, and clicks toggle the
 * selection; otherwise clicks open the item at the bound position.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.library.entry.ContactEntry;

public class ContactItemHolder extends ListItemHolder implements View.OnClickListener {

    public View rowView;
    public TextView nameText;
    public TextView detailText;
    public TextView extraText;
    public RoundCornerView avatar;
    public TextView statusText;
    public View shareButton;
    public View loadingView;
    public CheckBox checkBox;
    public String contactId;
    public String itemKey;
    /**
     * Pool that runs avatar thumbnail loads; contact entry loads go through ThreadHelper instead.
     */
    final WorkerPool executor;
    /**
     * Adapter position from the last bind; onClick passes it to the adapter, so it has to be
     * refreshed on every bind.
     */
    private int position;

    public ContactItemHolder(Activity activity, GroupManagerFragment host, GroupManagerAdapter selection,
                             WorkerPool executor, ContactStore contactLoader, ViewGroup parent,
                             int viewType, LayoutInflater inflater, int layout) {
        super(activity, host, selection, contactLoader, parent, viewType, inflater, layout);
        this.executor = executor;
        rowView = this.itemView;
        nameText = (TextView) itemView.findViewById(R.id.tf);
        detailText = (TextView) itemView.findViewById(R.id.th);
        extraText = (TextView) itemView.findViewById(R.id.tj);
        avatar = (RoundCornerView) itemView.findViewById(R.id.ta);
        statusText = (TextView) itemView.findViewById(R.id.tb);
        shareButton = itemView.findViewById(R.id.te);
        loadingView = itemView.findViewById(R.id.ti);
        checkBox = (CheckBox) itemView.findViewById(R.id.t9);
    }

    /**
     * Resets per-row state, sets the tag and checkbox, binds from the immediate lookups, then
     * starts background loads for the pieces that were missing.
     */
    @Override
    public void bind(GroupMemberListItem item, int _position) {
        this.position = _position;
        // bind expects a ContactItem. Any other GroupMemberListItem throws ClassCastException.
        final ContactItem item2 = (ContactItem) item;

        itemKey = item2.contactId;

        // The holder may be recycled from another row, so loading and share visibility are reset
        // on every bind.
        setViewVisibility(loadingView, View.GONE);
        setViewVisibility(shareButton, View.VISIBLE);

        contactId = item2.contactId;
        // Captured copy for the background tasks, because the contactId field changes when the
        // holder is rebound before a load finishes.
        final String boundId = item2.contactId;

        // The tag is the staleness marker that the posted callbacks below compare against boundId.
        itemView.setTag(contactId);
        itemView.setOnClickListener(this);

        if (selection.editMode) {
            checkBox.setVisibility(View.VISIBLE);
            if (selection.selectedMembers.contains(contactId)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            // No checkbox is shown for the logged-in user's own row or for the row whose id equals
            // selection.contact.owner.
            if (selection.loginUser != null && contactId.equals(selection.loginUser.hid)) {
                checkBox.setVisibility(View.GONE);
            } else if (selection.contact != null && selection.contact.owner.equals(contactId)) {
                checkBox.setVisibility(View.GONE);
            }
        } else {
            checkBox.setVisibility(View.GONE);
        }

        // Immediate lookups; a null result for either one triggers the matching background load
        // below.
        final ContactEntry contact = contactLoader.getContactDirect(contactId);
        final Bitmap thumb = contactLoader.getCachedRadiusThumb(contactId);
        // Shows what is available now, even a null thumb or entry, and the background load
        // replaces it when it finishes.
        bindName(contact, _position);
        setAvatar(thumb);

        final boolean needAvatar = thumb == null;
        final boolean needEntry = contact == null;
        // The entry load runs on ThreadHelper, and its result is bound on the main thread only if
        // the row still shows boundId.
        if (needEntry) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry result = needEntry ? contactLoader.getContact(boundId) : null;
                    if (!needEntry || result == null) {
                        return;
                    }
                    final ContactEntry entryResult = result;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The row was rebound to another contact in the meantime, so this
                            // result is dropped.
                            if (!boundId.equals(itemView.getTag())) {
                                return;
                            }
                            if (needEntry && entryResult != null) {
                                bindName(entryResult, _position);
                            }
                        }
                    });
                }
            });
        }
        // The thumbnail load runs on the holder's executor pool, with the same tag check before
        // the avatar is set.
        if (needAvatar) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap result = needAvatar ? contactLoader.getRadiusThumb(boundId) : null;
                    if (!needAvatar || result == null) {
                        return;
                    }
                    final Bitmap avatarResult = result;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!boundId.equals(itemView.getTag())) {
                                return;
                            }
                            if (needAvatar && avatarResult != null) {
                                setAvatar(avatarResult);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * In edit mode this toggles the bound position, keeps the host's manage menu item visible only
     * while at least one member is selected, and reloads the adapter; otherwise it opens the item.
     */
    @Override
    public void onClick(View v) {
        if (selection.editMode) {
            if (selection != null) {
                selection.toggleItem(position);
                if (selection.selectedCount() > 0) {
                    host.manageMenuItem.setVisible(true);
                } else {
                    host.manageMenuItem.setVisible(false);
                }
                selection.reload();
            }
        } else {
            if (selection != null) {
                selection.openItem(position);
            }
        }
    }

    private void setAvatar(Bitmap thumb) {
        avatar.setBitmap(thumb);
    }

    /**
     * When selection.contact has a remarkMap, the entry's customName wins, then the remark mapped
     * from its account, then the masked display name. Example: customName empty and remarkMap
     * mapping the account to "Bob" shows "Bob"; with no remarkMap the masked name is shown.
     */
    private void bindName(ContactEntry contact, int _position) {
        if (contact != null) {
            String displayName = contact.getMaskedDisplayName();
            String remark = "";
            if ((selection.contact != null) && (selection.contact.remarkMap != null)) {
                remark = TextUtils.isEmpty(contact.customName) ?
                        selection.contact.remarkMap.get(contact.account) : contact.customName;
            }
            displayName = TextUtils.isEmpty(remark) ? displayName : remark;
            nameText.setText(displayName);
            setViewVisibility(extraText, View.GONE);
        } else {
            String displayName = null;
            if (selection.contact != null && selection.contact.remarkMap != null && contact != null) {
                displayName = TextUtils.isEmpty(contact.customName) ?
                        selection.contact.remarkMap.get(contact.account) : contact.customName;
            }
            nameText.setText(displayName);
            setViewVisibility(extraText, View.GONE);
        }
    }
}
