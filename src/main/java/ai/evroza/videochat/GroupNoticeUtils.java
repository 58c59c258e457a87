/*
 * Static helpers shared by the notice screens and list rows. broadcastNoticeChanged announces a
 * change for one group under extra.group.id. canManageNotice checks whether the signed-in user is
 * the group's owner or appears in its aliases. loadNoticeHeader builds the publisher line and
 * avatar on a worker, then sets the views through a posted runnable.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;

public class GroupNoticeUtils {
    public static void broadcastNoticeChanged(String groupId) {
        Intent intent = new Intent();
        intent.setAction("dalveno.actions.ACTION_GROUP_NOTICE_CHANGED");
        intent.putExtra("extra.group.id", groupId);
        BroadcastHelper.sendBroadcast(intent);
    }

    public static boolean canManageNotice(String groupId) {
        ThreadUtils.ensureBackgroundThread();

        ContactManager contactManager = UserDataManager.getContactManager();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        // A missing contact manager or an unknown group gives false.
        if (contactManager == null) return false;

        ContactEntry groupEntry = contactManager.getContact(groupId);
        if (groupEntry == null) return false;
        // True for the group's owner or for any id listed in its aliases.
        if (loginEntry.hid.equals(groupEntry.owner) || groupEntry.aliases.contains(loginEntry.hid)) {
            return true;
        }
        return false;
    }

    /**
     * The contact's own customName beats the group remark, and the masked display name is used
     * only when both are empty. If the contact is unknown, whatever the remark lookup gave is
     * returned, or the empty string if the group or its remark map is missing.
     */
    public static String getDisplayName(ContactManager contactManager, String contactId, String groupId) {
        String name = "";
        // Try to get remark name first.
        ContactEntry groupEntry = contactManager.getContact(groupId);
        if (groupEntry != null && groupEntry.remarkMap != null) {
            name = groupEntry.remarkMap.get(contactId);
        }

        ContactEntry contactEntry = contactManager.getContact(contactId);
        if (contactEntry != null) {
            if (!TextUtils.isEmpty(contactEntry.customName)) {
                name = contactEntry.customName;
            }
            if (TextUtils.isEmpty(name)) {
                name = contactEntry.getMaskedDisplayName();
            }
        }
        return name;
    }

    public static void loadNoticeHeader(final Context context, final GroupNoticeEntry entry, final String groupId, final ImageView avatarView, final TextView infoView) {
        ThreadDispatcher.execute(new Runnable() {
            @Override public void run() {
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) {
                    return;
                }
                String maskedName = getDisplayName(contactManager, entry.publisherHid, groupId);
                // The line is the publisher's name, a middle dot, then the formatted mtime.
                final String info = maskedName + " \u00b7 " + TimeFormatter.formatChatTime(context, entry.mtime);
                final Bitmap bitmap = contactManager.getRadiusThumb(entry.publisherHid);

                // Views are touched only in the posted runnable. A null thumbnail leaves the
                // current avatar in place.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override public void run() {
                        if (bitmap != null) {
                            avatarView.setImageBitmap(bitmap);
                        }
                        infoView.setText(info);
                    }
                });
            }
        });
    }
}
