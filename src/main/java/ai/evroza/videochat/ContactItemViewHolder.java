/*
 * Contact row in a transaction detail: bind shows the item's stored thumbnail, title and value at
 * once, then fetches a better avatar and a display name off the UI thread and posts them back.
 * Work goes to the TaskQueue passed in, or to ThreadHelper when that is null. The item is stored
 * as the view tag and the result is applied only while the tag still equals it, so a recycled row
 * does not show data fetched for a different item.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

public class ContactItemViewHolder extends BaseWalletViewHolder {

    private TextView nameView;
    private TextView subtitleView;
    private ImageView avatarView;
    /**
     * Kept here because the five-argument super call used by this class leaves the base taskRunner
     * null.
     */
    private TaskQueue taskRunner2;
    private DetailItem currentItem;

    public ContactItemViewHolder(Activity activity, TaskQueue taskQueue, RecyclerView.Adapter callback, ViewGroup container,
                                LayoutInflater inflater, int layoutId) {
        super(activity, callback, container, inflater, layoutId);
        taskRunner2 = taskQueue;

        nameView = (TextView) itemView.findViewById(R.id.b44);
        avatarView = (ImageView) itemView.findViewById(R.id.b42);
        subtitleView = (TextView) itemView.findViewById(R.id.b43);
    }

    @Override
    public void bind(DetailItem item, int pos) {
        itemView.setTag(R.id.ayq, item);
        this.currentItem = item;
        avatarView.setImageBitmap(item.thumbBitmap);
        nameView.setText(item.title);
        subtitleView.setText(item.value);
        loadAvatar();
    }

    private void loadAvatar() {
        final DetailItem item = currentItem;
        // Without a contact id nothing is fetched and the thumbnail set in bind stays.
        if (TextUtils.isEmpty(item.contactId)) {
            return;
        }
        if (taskRunner2 != null) {
            taskRunner2.post(new SafeTask() {
                @Override
                public void execute() {
                    loadContactThumb(item);
                }
            });
        } else {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    loadContactThumb(item);
                }
            });
        }
    }

    private void loadContactThumb(final DetailItem item) {
        ContactStore contactM = ServiceLocator.getContactManager();
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        String name = "";
        // A name is looked up only when the row has no value text: remote comment first, then the
        // local contact, then the server profile; a DeprecatedChatException from that request
        // leaves the name empty.
        if (TextUtils.isEmpty(item.value)) {
            name = contactM.getRemoteComment(item.contactId);
            if (TextUtils.isEmpty(name)) {
                ContactEntry contactEntry = contactM.getContact(item.contactId);
                if (contactEntry == null) {
                    name = "";
                    try {
                        name = UserApi.getUserProfile(loginEntry, item.contactId).getMaskedDisplayName();
                    } catch (DeprecatedChatException ex) {
                    }
                } else {
                    name = contactEntry.getMaskedDisplayName();
                }
            }
        }
        // Bitmap lookup order: cached round thumb, then getRadiusThumb, then the downloaded
        // portrait decoded and made circular at 45 dp.
        Bitmap bmp = contactM.getCachedRadiusThumb(item.contactId);

        if (bmp == null) {
            bmp = contactM.getRadiusThumb(item.contactId);
        }
        if (bmp == null) {
            byte[] portrait = null;
            try {
                portrait = UserApi.getUserPortrait(loginEntry, item.contactId);
            } catch (DeprecatedChatException ex) {
            }
            if (portrait != null) {
                Bitmap portraitBitmap = BitmapFactory.decodeByteArray(portrait, 0, portrait.length);
                Logger.debug("rebuild thumb for: " + portraitBitmap);
                bmp = BitmapUtil.toCircle(portraitBitmap, DisplayUtils.dpToPxFloat(45));
            }
        }
        postResult(item, name, bmp);
    }

    private void postResult(final DetailItem item, final String name, final Bitmap bmp) {
        if (taskRunner2 != null) {
            taskRunner2.postToUi(new Runnable() {
                @Override
                public void run() {
                    applyResult(item, bmp, name);
                }
            });
        } else {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    applyResult(item, bmp, name);
                }
            });
        }
    }

    /**
     * Runs on the UI thread, posted by postResult.
     */
    private void applyResult(DetailItem item, Bitmap bmp, String name) {
        DetailItem pick = (DetailItem) itemView.getTag(R.id.ayq);
        // The tag holds the item last bound; if the row was rebound meanwhile, this result belongs
        // to another item and is dropped.
        if (item == null || !item.equals(pick)) {
            return;
        }
        if (bmp != null) {
            avatarView.setImageBitmap(bmp);
        } else {
            // With no bitmap found, the default drawable replaces the thumbnail shown by bind.
            avatarView.setImageResource(R.drawable.av2);
        }
        if (!TextUtils.isEmpty(name)) {
            // The subtitle is overwritten only when the bound item has no value of its own,
            // matching the condition under which the name was fetched.
            if (TextUtils.isEmpty(currentItem.value)) {
                subtitleView.setText(name);
            }
        }
    }
}
