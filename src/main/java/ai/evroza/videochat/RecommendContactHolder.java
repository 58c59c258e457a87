/*
 * A row suggesting a contact to invite. It shows the nickname and signature and a photo loaded
 * from the system contacts, cached in lastSeenFeed's bitmap cache under the recommendation's hid.
 * A click on the row or the invite button shares an invite link: through WhatsApp when that
 * package is installed, otherwise by direct SMS with this row's hid.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.data.entry.RecommendEntry;
import com.dalveno.data.entry.SimpleContactEntry;

public class RecommendContactHolder extends BaseContactHolder implements View.OnClickListener {

    /**
     * The entry currently bound; the async photo callback compares against it by identity, so a
     * recycled row does not get another contact's picture.
     */
    private RecommendEntry recommend;

    public ImageView avatar;

    public TextView nameText;
    public TextView subtitleText;
    public Button inviteButton;

    public RecommendContactHolder(Activity activity, CallListFragment listFragment, LastSeenFeed lastSeenFeed, ContactManager contactManager, MessageStore messageStore, AppSettings appSettings, ViewGroup parent, int itemType, LayoutInflater inflater, int tabIndex) {
        super(activity, listFragment, lastSeenFeed, contactManager, messageStore, appSettings, parent, itemType, inflater, tabIndex);
        avatar = (ImageView) itemView.findViewById(R.id.cn);
        nameText = (TextView) itemView.findViewById(R.id.amr);
        subtitleText = (TextView) itemView.findViewById(R.id.mi);
        inviteButton = (Button) itemView.findViewById(R.id.bf);

        // Keeps the button label from scrolling sideways.
        inviteButton.setHorizontalScrollBarEnabled(false);
        inviteButton.setHorizontallyScrolling(false);
    }

    @Override
    public void bind(RecommendItem item, int position) {

        // A null item or entry returns early, leaving the previous contents and listeners on the
        // row.
        if (item == null || item.recommendEntry == null) {
            return;
        }
        recommend = item.recommendEntry;

        final SimpleContactEntry contact = recommend.contact;
        final RecommendEntry entry = recommend;

        if (contact != null) {

            nameText.setText(contact.nickname);
            subtitleText.setText(contact.signature);

            Bitmap bitmap = lastSeenFeed.bitmapCache.get(recommend.hid);

            if (bitmap != null) {
                avatar.setImageBitmap(bitmap);
            }

            // No cached bitmap: show the placeholder, load the photo on lastSeenFeed's task
            // runner, cache only a non-null result, and apply it on the main thread.
            if (bitmap == null) {
                // let's load the thmb
                avatar.setImageResource(R.drawable.av2);
                lastSeenFeed.taskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = SystemContactManager.loadContactPhoto(activity.getContentResolver(), contact.contactId, contact.photoId);
                        if (bitmap != null) {
                            lastSeenFeed.bitmapCache.put(entry.hid, bitmap);
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (recommend == entry) {
                                        avatar.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    }
                });
            }

        } else if (recommend.contact != null) {
            avatar.setImageResource(R.drawable.av2);
            subtitleText.setText(null);
            nameText.setText(recommend.contact.nickname);
        } else {
            // With no contact, the name shows the hid converted to an international number.
            avatar.setImageResource(R.drawable.av2);
            subtitleText.setText(null);
            nameText.setText(PhoneNumberHelper.hidToInternationalNumber(recommend.hid));
        }

        inviteButton.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        // The WhatsApp path sends no extras; the SMS path passes this row's hid under
        // "invite_to_hid".
        if (PackageHelper.isPackageInstalled(AppContext.getContext(), "com.whatsapp")) {
            ShareHelper2.shareInviteLink(activity, "position_call_tab", listFragment.getView(), "WHATSAPP", null);
        } else {
            Bundle extras = new Bundle();
            extras.putStringArray("invite_to_hid", new String[]{recommend.hid});
            ShareHelper2.shareInviteLink(activity, "position_call_tab", listFragment.getView(), "sms_direct", extras);
        }

    }
}
