/*
 * Binds one contact row of the group-member list. bind first fills the name and avatar from the
 * contact manager with what it returns at once. For each value that came back null it starts a
 * background load and posts the result to the main thread, where it is applied only if the row's
 * tag still holds the same contact id. In selection mode a checkbox mirrors the adapter's selected
 * set. Clicks either toggle selection and refresh the host's edit menu item, or open the member's
 * chat.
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

public class ContactItemView extends BaseItemView implements View.OnClickListener {
    /**
     * Position from the latest bind; onClick reports it to the adapter, so every rebind must
     * refresh it.
     */
    private int position;

    public TextView nameText;
    public TextView secondaryText;

    public TextView statusText;

    public String contactId;
    public String contactKey;

    public RoundCornerView avatarView;

    public TextView badgeText;
    public View rootView;
    public View contentArea;
    public View extraArea;

    public CheckBox checkBox;

    /**
     * Used only for thumbnail loads; contact entries load through ThreadDispatcher instead.
     */
    final WorkerPool imageExecutor;

    public ContactItemView(Activity act, GroupBlackListFragment par, GroupMembersAdapter mainAdapter, WorkerPool imgWorker, ContactManager cMgr,
                           ViewGroup container, int type, LayoutInflater lif, int vType) {
        super(act, par, mainAdapter, cMgr, container, type, lif, vType);
        this.rootView = this.itemView;
        this.nameText = (TextView) this.itemView.findViewById(R.id.tf);
        this.secondaryText = (TextView) this.itemView.findViewById(R.id.th);
        this.statusText = (TextView) this.itemView.findViewById(R.id.tj);
        this.avatarView = (RoundCornerView) this.itemView.findViewById(R.id.ta);
        this.badgeText = (TextView) this.itemView.findViewById(R.id.tb);
        this.contentArea = this.itemView.findViewById(R.id.te);
        this.extraArea = this.itemView.findViewById(R.id.ti);
        this.checkBox = (CheckBox) this.itemView.findViewById(R.id.t9);
        this.imageExecutor = imgWorker;
    }

    @Override
    public void bind(GroupMemberListItem item, final int position) {
        this.position = position;
        final ContactItem contactItem = (ContactItem) item;
        this.contactKey = contactItem.contactId;
        // Every bind resets the two areas to extra hidden and content shown, whatever state the
        // recycled view had.
        setVisibilityIfChanged(extraArea, View.GONE);
        setVisibilityIfChanged(contentArea, View.VISIBLE);

        this.contactId = contactItem.contactId;
        final String boundId = contactId;
        // The tag records which contact the view shows now. The delayed callbacks below compare
        // against it, so they drop results meant for an earlier binding of a recycled view.
        itemView.setTag(contactId);

        itemView.setOnClickListener(this);
        // Checkbox state is set on every bind, because a recycled view still carries the previous
        // contact's check and visibility.
        if (callback.selectionMode) {
            this.checkBox.setVisibility(View.VISIBLE);

            if (callback.selectedMembers.contains(contactId)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // the own account and the group owner cannot be selected
            if(callback.loginEntry != null && contactId.equals(callback.loginEntry.hid)) {
                checkBox.setVisibility(View.GONE);
            }else if(callback.groupEntry  != null && callback.groupEntry.owner.equals(contactId)){
                checkBox.setVisibility(View.GONE);
            }
        } else {
            this.checkBox.setVisibility(View.GONE);
        }

        // A null from either call counts as missing and starts a background load below. The row is
        // bound first with what came back, so a null entry shows an empty name until the load
        // finishes.
        ContactEntry entry = contactManager.getContactDirect(contactId);
        final Bitmap cachedBitmap = contactManager.getCachedRadiusThumb(contactId);
        bindName(entry, position);
        setAvatar(cachedBitmap);

        final boolean noBmpCache = (cachedBitmap == null);
        final boolean noNameCache = (entry == null);

        if (noNameCache) {
            // Contact lookup runs off the main thread. If it still returns null, the row is left
            // as it is.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry ent = noNameCache ? contactManager.getContact(boundId) : null;
                    if (!noNameCache || ent == null) {
                        return;
                    }
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Example: the row is bound to contact A, then scrolled and rebound to
                            // B before A's entry arrives. The tag is now B, so A's result is
                            // dropped instead of overwriting B's name.
                            if (!boundId.equals(itemView.getTag())) return;
                            if (noNameCache && ent != null) {
                                bindName(ent, position);
                            }
                        }
                    });
                }
            });
        }

        if (noBmpCache) {
            // Thumbnail load runs on imageExecutor. As with the name path, a null result does
            // nothing, and the tag is checked before the avatar is set.
            imageExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = noBmpCache ? contactManager.getRadiusThumb(boundId) : null;
                    if (!noBmpCache || bmp == null) {
                        return;
                    }
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!boundId.equals(itemView.getTag())) return;
                            if (noBmpCache && bmp != null)
                                setAvatar(bmp);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // In selection mode a tap toggles the item through the adapter. The host's edit item is
        // then shown only while at least one member is selected, and the adapter reloads so the
        // checkboxes reflect the new set.
        if (callback.selectionMode) {
            if (callback != null) {
                callback.onItemClicked(position);
                if(callback.getSelectedCount() > 0){
                    host.editItem.setVisible(true);
                }else {
                    host.editItem.setVisible(false);
                }
                callback.reload();
            }
        }else{
            if(callback != null){
                // Outside selection mode a tap opens the chat for the member at the bound
                // position.
                callback.openMemberChat(position);
            }
        }
    }

    private void setAvatar(Bitmap newBm) {
        avatarView.setBitmap(newBm);
    }

    /**
     * Name precedence when the group has a remark map: the contact's own customName if non-empty,
     * else the group remark for the contact's account, else the masked display name. Example:
     * customName empty and the map holding "Bob" for the account gives "Bob"; with no map entry
     * the masked name is used. Without a group or map the masked name is always used.
     */
    private void bindName(ContactEntry ContactEntry, int position) {
        if (ContactEntry != null) {
            String defaultName = ContactEntry.getMaskedDisplayName();
            String remarkName;
            if(callback.groupEntry != null && callback.groupEntry.remarkMap != null) {
                if(TextUtils.isEmpty(ContactEntry.customName)) {
                    remarkName = callback.groupEntry.remarkMap.get(ContactEntry.account);
                }else {
                    remarkName = ContactEntry.customName;
                }
            }else {
                remarkName = "";
            }

            String result = TextUtils.isEmpty(remarkName) ? defaultName : remarkName;

            nameText.setText(result);
            setVisibilityIfChanged(statusText, View.GONE);
        } else {
            // With no entry the text is set to null, which a TextView shows as empty, until the
            // background lookup in bind rebinds the name.
            String result = null;
            if(callback.groupEntry != null && callback.groupEntry.remarkMap != null && ContactEntry != null) {
                if(TextUtils.isEmpty(ContactEntry.customName)) {
                    result = callback.groupEntry.remarkMap.get(ContactEntry.account);
                }else {
                    result = ContactEntry.customName;
                }
            }
            nameText.setText(result);
            setVisibilityIfChanged(statusText, View.GONE);
        }
    }

}
