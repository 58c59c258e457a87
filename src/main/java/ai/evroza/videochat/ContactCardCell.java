/*
 * Shows a shared contact card in a conversation list, with a label, a display name, a status line
 * and an avatar. bindData first shows the default avatar and the card's own name. It then tries
 * the contact manager's cache for a better name and a round thumbnail. Whatever is still missing
 * is loaded on the activity's face-load executor and posted back to the main thread. The
 * container's tag holds the bound message, so a late result is dropped if the cell now shows
 * another message. Clicks open the name card, the user's own editor or a contact profile,
 * depending on the message type and the card's hid.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.lang.ref.WeakReference;

public class ContactCardCell extends BaseMessageCell implements View.OnClickListener, View.OnLongClickListener{

    private ViewGroup container;
    private TextView nameView;
    private TextView titleView;
    private TextView statusView;
    private ContactFaceView faceView;

    /**
     * Holds the decoded default avatar weakly, so the bitmap is shared across binds of this cell
     * and can be freed under memory pressure. When it has been cleared, bindData decodes it again.
     */
    private WeakReference<Bitmap> avatarRef = null;
    private Context context;

    public ContactCardCell(Context context, LayoutInflater inflater, long leftTime) {
        super(context, inflater, 7, leftTime);

        this.context = context;
        View theView = inflater.inflate(R.layout.hl, null);

        container = (ViewGroup) theView.findViewById(R.id.rs);

        nameView = (TextView) theView.findViewById(R.id.rx);
        titleView = (TextView) theView.findViewById(R.id.rw);
        statusView = (TextView) theView.findViewById(R.id.rt);
        faceView = (ContactFaceView) theView.findViewById(R.id.rv);

        setContentView(theView);

        faceView.setClickable(false);

        container.setOnClickListener(this);
        theView.setOnLongClickListener(this);
    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry entry, int rawPosition, ContactManager contactMgr,
                            MessageStore messageStore, CircularDeque<MessageEntry> messageQ,
                            ContactEntry contactEntry, Bitmap circleThumb, long timeNow) {
        // The cell is drawn as the user's own when the sender hid equals contactEntry.account. A
        // null contactEntry always gives the other side.
        setCellMode(null == contactEntry ? false : entry.senderHid.equals(contactEntry.account));
        bindCell(adapter, entry, rawPosition, contactMgr, messageQ, contactEntry, circleThumb);
        // The tag is the only link the posted main-thread update has to the message now shown; it
        // compares this tag's uuid with the uuid of the message it loaded for.
        container.setTag(entry);

        Bitmap defaultAvatar = avatarRef != null ? avatarRef.get() : null;
        if (null == defaultAvatar) {
            try {
                defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.av2);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // If decoding threw, a reference to null is stored, so the next bind tries the decode
            // again.
            avatarRef = new WeakReference<Bitmap>(defaultAvatar);
        }
        faceView.setFaceBitmap(defaultAvatar);

        // Type 24 cards take their name from nameCard and return before any vCard lookup, so they
        // never start background loading.
        if(24 == entry.type){
            nameView.setText(R.string.b64);
            titleView.setText(entry.nameCard.contactName);
            statusView.setText(R.string.b7n);
            return true;
        }

        // 普通名片
        if (SubscriptionHelper.isValidAccount(entry.vCard.hid)) {
            nameView.setText(R.string.az5);
        } else {
            nameView.setText(R.string.b7o);
        }
        titleView.setText(entry.vCard.nickname);
        statusView.setText(R.string.b7n);
        // With no hid there is nothing to look up, so the card keeps its own nickname and the
        // default avatar.
        if (TextUtils.isEmpty(entry.vCard.hid)) {
            return true;
        }

        // These are non-blocking cache reads. Each hit is shown at once and marks that part as
        // found.
        boolean foundName = false, foundThumb = false;
        if (null != contactMgr) {
            ContactEntry info = contactMgr.getContactDirect(entry.vCard.hid);
            if (null != info) {
                titleView.setText(info.getMaskedDisplayName());
                foundName = true;
            }
            Bitmap thumb = contactMgr.getCachedRadiusThumb(entry.vCard.hid);
            if (null != thumb) {
                faceView.setFaceBitmap(thumb);
                foundThumb = true;
            }
        }

        if (foundName && foundThumb) {
            return true;
        }

        // These flags limit the background task to the missing parts. For example, a cached name
        // with no thumbnail gives bFindContact false and bFindThumb true, so only the thumbnail is
        // loaded.
        final boolean bFindContact = !foundName;
        final boolean bFindThumb = !foundThumb;

        // Without a live activity or its executor, the cell keeps whatever the cache and the
        // default gave.
        if (null == activity || activity.isFinishing() || null == activity.mFaceLoadExecutor) {
            return true;
        }

        activity.mFaceLoadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager contactManager = UserDataManager.getContactManager();
                ChatManager chatManager = UserDataManager.getChatManager();
                if(contactManager != null){
                    // The profile refresh runs on every background pass, even when only the
                    // thumbnail is missing.
                    contactManager.refreshContactProfile(entry.vCard.hid);
                }

                ContactEntry contactEntry = null;
                if (bFindContact) {
                    contactEntry = null != contactManager ? contactManager.getContact(entry.vCard.hid) : null;
                }
                // The server profile is fetched only when the local store has no contact; a failed
                // fetch leaves the name unchanged.
                if (bFindContact && contactEntry == null) {
                    LoginEntry loginInfo = UserDataManager.getAccountManager().getLoginEntry();
                    try {
                        contactEntry = ProfileApi.getUserProfile(loginInfo, entry.vCard.hid);
                    } catch (DeprecatedChatException e) {
                        // the card keeps its current name
                    }
                }

                Bitmap contactAvatar = null;
                if (bFindThumb && null != contactManager) {
                    contactAvatar = contactManager.getRadiusThumb(entry.vCard.hid);
                }

                // Nothing is posted unless at least one missing part was found. Parts that were
                // already found are never overwritten by the callback.
                if ((bFindContact && null != contactEntry) || (bFindThumb && null != contactAvatar)) {
                    final boolean nameOK = bFindContact && null != contactEntry;
                    final boolean thumbOK = bFindThumb && null != contactAvatar;
                    final ContactEntry contact = contactEntry;
                    final Bitmap avatar = contactAvatar;

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // A recycled cell may have been rebound before this runs. If the tag's
                            // uuid no longer matches the message loaded for, the result is thrown
                            // away.
                            MessageEntry msgTag = (MessageEntry) container.getTag();
                            if (null == entry || null == msgTag || !TextUtils.equals(msgTag.uuid, entry.uuid)) {
                                return;
                            }

                            if (nameOK) {
                                titleView.setText(contact.getMaskedDisplayName());
                            }
                            if (thumbOK) {
                                faceView.setFaceBitmap(avatar);
                            }
                        }
                    });
                }
            }
        });

        return true;
    }

    @Override
    public void onClick(View v) {
        if (!LoginGuard.check()) return;
        // The uuid is captured at click time. The type 24 branch compares it with messageEntry on
        // the main thread, so a cell rebound meanwhile does not open the wrong card.
        final String uuid = messageEntry.uuid;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // messageEntry and contactEntry are the cell's fields, read on the worker thread
                // when the task runs, not at click time.
                if (null == contactEntry || null == messageEntry) {
                    return;
                }
                if (messageEntry.type == 24){
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (null == activity || activity.isFinishing()) {
                                return;
                            }
                            if (null == messageEntry || !uuid.equals(messageEntry.uuid)) {
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putInt("present_flags", 4);
                            bundle.putSerializable(NameCardFragment.EXTRA_NAME_CARD_ENTRY, messageEntry.nameCard);
                            DalvenoContainerActivity.presentFragmentWithAnim(activity, NameCardFragment.class, bundle, 1);
                        }
                    });
                } else if (messageEntry.type == 10) {
                    // A card whose hid equals contactEntry.account opens the editor for the user's
                    // own profile instead of a contact profile.
                    boolean openMeProfile = contactEntry.account.equals(messageEntry.vCard.hid);
                    if (openMeProfile) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DalvenoContainerActivity.presentFragmentWithAnim((Activity) context, MeEditorFragment.class, null, 1);
                            }
                        });
                    } else {
                        final String uid = messageEntry.vCard.hid;
                        ContactManager contactMgr = UserDataManager.getContactManager();
                        // The profile opens only when the contact exists in the local store;
                        // otherwise the click does nothing visible.
                        ContactEntry contact = null != contactMgr ? contactMgr.getContact(uid) : null;
                        if (null != contact) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    ProfileFragment.openProfile((Activity) context, uid, false, "VCard", null, 1);
                                }
                            });
                        }
                    }
                }
            }
        });
        // sendPending runs right after the task is queued, without waiting for it to finish.
        sendPending();
    }

    @Override
    public boolean onLongClick(View v) {
        if (!LoginGuard.check()) {
            return false;
        }
        // The donate action is offered only while the reward icon is visible; delete is always
        // offered.
        if (rewardIcon.getVisibility() == View.VISIBLE) {
            showActionMenu(getContext(), messageEntry, MessageAction.DONATE, MessageAction.DELETE);
        } else {
            showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        }
        return true;
    }

}
