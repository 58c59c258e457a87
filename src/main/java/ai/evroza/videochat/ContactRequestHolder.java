/*
 * Shows one contact request or recommendation card, using ContactManager caches for name, remark
 * and avatar, and loading whatever is missing off the main thread. bindItem stores the item label
 * as a view tag. Every later main-thread update compares that tag with the label it captured, so a
 * recycled view is never painted with another contact's data. item.count chooses which button is
 * shown and how it looks. A button tap runs acceptRequest on a worker thread, which either accepts
 * the contact directly through addFriend or asks for a message in showConfirmDialog and sends it
 * through sendRequest. The loading, error and verify dialogs are kept in fields and reused across
 * these calls.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.List;

public class ContactRequestHolder
        extends BaseCardHolder<CardModelType4, ChatHost>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * contactStore supplies cached and loaded contacts, request remarks and avatars, and it is
     * also the target of removeRecommendation.
     */
    private ContactManager contactStore;
    private ContactFaceView avatarView;
    private TextView nameView;
    private TextView remarkView;
    private Button primaryButton;
    private Button secondaryButton;
    private View facebookIcon;

    /**
     * Holds the last bound model. updateButtons and onClick read its count, and the long-press
     * removal passes it to data.removeItem.
     */
    private CardModelType4 item;
    private ConfirmDialog verifyDialog;
    private ConfirmDialog errorDialog;
    /**
     * loadingDialog is created lazily once and then reused; errorDialog is replaced on each error
     * after the old one is dismissed.
     */
    private ProgressDialog loadingDialog;

    public ContactRequestHolder(Context context,
                                ChatHost host,
                                ContactManager contactStore,
                                ViewGroup parent,
                                LayoutInflater inflater,
                                int layoutId) {
        super(context, host, parent, inflater, layoutId);
        this.contactStore = contactStore;

        avatarView = (ContactFaceView) itemView.findViewById(R.id.axb);
        nameView = (TextView) itemView.findViewById(R.id.axe);
        remarkView = (TextView) itemView.findViewById(R.id.axd);
        primaryButton = (Button) itemView.findViewById(R.id.ax_);
        secondaryButton = (Button) itemView.findViewById(R.id.axa);
        facebookIcon = itemView.findViewById(R.id.axc);

        // A tap on the card opens the profile and a long press offers removal. Both buttons share
        // one handler and are told apart by identity.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
    }

    @Override
    public void bindItem(CardModelType4 item, int position) {
        this.item = item;
        // The tag must be set before any background work starts, because the posted runnables
        // compare their captured label with it.
        itemView.setTag(R.id.ayq, item.label);
        // onClick reads the label from the clicked button's tag rather than from the item.
        primaryButton.setTag(item.label);
        secondaryButton.setTag(item.label);
        final String label = item.label;
        // Only this direct takeContactRequest result is used here; when it is empty,
        // getContactRequest is tried on a worker thread below.
        final String remark = contactStore.takeContactRequest(label);
        final boolean remarkEmpty = TextUtils.isEmpty(remark);
        final ContactEntry contact = contactStore.getContactDirect(label);
        final Bitmap bitmap = contactStore.getCachedRadiusThumb(label);
        // These flags decide which background work runs. For example, a cached contact with an
        // empty remark triggers only the remark lookup, and the cached entry is reused as is.
        final boolean needEntry = (null == contact);
        final boolean needAvatar = (null == bitmap);
        // Without a cached contact the name is cleared and left for the background load to fill.
        if (!needEntry) {
            nameView.setText(displayName(contact));
        } else {
            // Clearing the name keeps a recycled view from showing the previous contact while the
            // lookup runs.
            nameView.setText(null);
        }
        showRemark(remark);
        updateButtons();
        updateFacebookIcon(contact);
        if (!needAvatar) {
            avatarView.setFaceBitmap(bitmap);
        } else {
            // The face is cleared for the same reason, so the old avatar is not shown while a new
            // one loads.
            avatarView.setFaceBitmap(null);
        }
        // A worker task is scheduled only when the contact or the remark is missing; if both are
        // cached, nothing runs in the background.
        if (needEntry || remarkEmpty) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry entry =
                            (needEntry ? contactStore.getContact(label) : contact);
                    final String remarkFromRequest =
                            (remarkEmpty ? contactStore.getContactRequest(label) : null);
                    // A value counts as found only when a lookup was needed and returned
                    // something. If neither value is found, nothing is posted back.
                    final boolean entryFound = (needEntry && (null != entry));
                    final boolean remarkFound = (remarkEmpty && !TextUtils.isEmpty(remarkFromRequest));
                    if (entryFound || remarkFound) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Every posted UI update first checks whether the host activity is
                                // finishing, and drops the update if it is.
                                if (isHostFinished()) {
                                    return;
                                }
                                if (!label.equals(itemView.getTag(R.id.ayq))) { // wrong item
                                    return;
                                }
                                if (entryFound) {
                                    nameView.setText(displayName(entry));
                                    updateFacebookIcon(entry);
                                }
                                if (remarkFound) {
                                    showRemark(remarkFromRequest);
                                }
                            }
                        });
                    }
                }
            });
        }
        // Avatars load on the adapter's own taskQueue rather than ThreadDispatcher. The cast means
        // this holder only works when data is an AddFriendAdapter.
        if (needAvatar) {
            ((AddFriendAdapter) data).taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap1 = (needAvatar ? contactStore.getRadiusThumb(label) : bitmap);
                    final boolean bitmapFound = (needAvatar && (null != bitmap1));
                    if (bitmapFound) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isHostFinished()) {
                                    return;
                                }
                                if (!label.equals(itemView.getTag(R.id.ayq))) { // wrong item
                                    return;
                                }
                                if (bitmapFound) {
                                    avatarView.setFaceBitmap(bitmap1);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Prefers fallbackName and uses getMaskedDisplayName only when it is empty. A null contact
     * gives null, which clears the name view.
     */
    private String displayName(ContactEntry contact) {
        if (null == contact) {
            return null;
        }
        if (TextUtils.isEmpty(contact.fallbackName)) {
            return contact.getMaskedDisplayName();
        }
        return contact.fallbackName;
    }

    private void showRemark(String remark) {
        // An empty or null remark sets the view to GONE, so it takes no space in the card.
        if (!TextUtils.isEmpty(remark)) {
            remarkView.setText(remark);
            remarkView.setVisibility(View.VISIBLE);
        } else {
            remarkView.setText(null);
            remarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps item.count to button state. Counts 1 and 2 show only a disabled secondary button, each
     * with a different label. Count 3 shows an enabled primary button with one label. Any other
     * count, including 4, shows an enabled primary button with another label. Nothing changes
     * before an item is bound.
     */
    private void updateButtons() {
        if (null == item) {
            return;
        }
        if (item.count == 1) {
            secondaryButton.setTextColor(context.getResources().getColorStateList(R.color.j4));
            secondaryButton.setBackgroundResource(R.drawable.gc);
            secondaryButton.setText(R.string.fd);
            secondaryButton.setEnabled(false);
            setVisibilityIfChanged(primaryButton, View.GONE);
            setVisibilityIfChanged(secondaryButton, View.VISIBLE);
        } else if (item.count == 2) {
            secondaryButton.setEnabled(false);
            secondaryButton.setTextColor(context.getResources().getColorStateList(R.color.j4));
            secondaryButton.setBackgroundResource(R.drawable.gc);
            secondaryButton.setText(R.string.ff);
            setVisibilityIfChanged(primaryButton, View.GONE);
            setVisibilityIfChanged(secondaryButton, View.VISIBLE);
        } else if (item.count == 3) {
            primaryButton.setEnabled(true);
            primaryButton.setText(R.string.fg);
            final ColorStateList textColor1 = context.getResources().getColorStateList(R.color.iz);
            primaryButton.setTextColor(textColor1);
            primaryButton.setBackgroundResource(R.drawable.g8);
            setVisibilityIfChanged(secondaryButton, View.GONE);
            setVisibilityIfChanged(primaryButton, View.VISIBLE);
        } else {
            primaryButton.setEnabled(true);
            final ColorStateList textColor2 = context.getResources().getColorStateList(R.color.iz);
            primaryButton.setTextColor(textColor2);
            primaryButton.setBackgroundResource(R.drawable.g8);
            primaryButton.setText(R.string.fc);
            setVisibilityIfChanged(primaryButton, View.VISIBLE);
            setVisibilityIfChanged(secondaryButton, View.GONE);
        }
    }

    private void setVisibilityIfChanged(View view, int visibility) {
        // The visibility is set only when it actually differs from the current state.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    private void updateFacebookIcon(ContactEntry entry) {
        // A null entry leaves the icon as it was. The icon is visible only when source equals
        // "FaceBook" exactly, since equals is case-sensitive.
        if (null == entry) {
            return;
        }
        if ("FaceBook".equals(entry.source)) {
            facebookIcon.setVisibility(View.VISIBLE);
        } else {
            facebookIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == primaryButton || v == secondaryButton) {
            // The label comes from the button's own tag, set in bindItem. The analytics event
            // depends on count: 4 logs "recommend", 3 logs "request", and other counts log
            // nothing. It is logged right after the background accept is scheduled, before its
            // outcome is known.
            String tag = (String) v.getTag();
            acceptRequest(tag);
            if (item.count == 4) {
                Analytics.logAlternateEventWithParam(AppContext.getContext(), "newcontactadd", "newcontactadd_add", "recommend");
            } else if (item.count == 3) {
                Analytics.logAlternateEventWithParam(AppContext.getContext(), "newcontactadd", "newcontactadd_add", "request");
            }
        } else if (v == itemView) {
            String label = (String) itemView.getTag(R.id.ayq);
            // The profile is opened from the host's activity, using the label stored on the card.
            ProfileFragment.openProfile(data.getHost().getHostActivity(), label, true, null, null,
                    1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only itemView is registered for long clicks, so v is the card and its ayq tag holds the
        // label.
        String tag = (String) v.getTag(R.id.ayq);
        final ListDialog dialog = new ListDialog(context);
        List<String> opts = new ArrayList<String>();
        opts.add(context.getString(R.string.jw));
        dialog.setItems(opts);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (data instanceof ChatHost) {
                    // The item leaves the list on the main thread at once, while
                    // removeRecommendation runs on a worker.
                    data.removeItem(item);
                }
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        contactStore.removeRecommendation(tag);
                    }
                });
            }
        });
        dialog.show();
        // Returning true consumes the long press, so the click listener does not also fire.
        return true;
    }

    private void acceptRequest(String label) {
        // Both paths below do blocking lookups or network calls, so they run on this worker.
        // addFriend and showConfirmDialog therefore run off the main thread and post their dialogs
        // back to it.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final ContactEntry contact = contactStore.getContact(label);
                // If the contact cannot be found, the failure is only written to the file log and
                // nothing is shown to the user.
                if (null == contact) {
                    FileLogger.info("cannot find this account " + label + ", " +
                            "phone " + IdUtils.hidToInternationalNumber(label));
                    return;
                }
                // With addSource 1 the pending request is accepted directly, and a
                // notification-specific event is logged based on the host's extra-from value. With
                // any other addSource, the user is asked for a message and a new request is sent.
                if (contact.addSource == 1) {
                    addFriend(contact);
                    String extra = data.getHost().getExtraFrom();
                    if("evbenex_extra_from-recommend_notification".equals(extra)){
                        Analytics.logEventWithParam(AppContext.getContext(),"ycNotification","ycNotifyAddFriend","ycOppRecomNotifyAccepted");
                    } else if("evbenex_extra_from-3-days-untreated-recommend-notification".equals(extra)) {
                        Analytics.logEventWithParam(AppContext.getContext(),"ycNotification","ycNotifyAddFriend","yc3DaysUntreRecomNotifyAccepted");
                    }
                } else {
                    showConfirmDialog(context, contact);
                }
            }
        });
    }

    private void addFriend(final ContactEntry contact) {
        // check if in network
        if (!NetworkMonitor.isConnected()) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(context, DialogHelper.getResultMessage(
                            context,
                            -1
                    ));
                }
            });
            return;
        }
        // If the account is already in the profile's extraLabels or labels, a snackbar is shown
        // instead, with a different string for each list, and nothing is sent.
        ContactEntry profile = UserDataManager.getAccountManager().getProfile();
        int result = -1;
        if (null != profile) {
            if (null != profile.extraLabels) {
                if (profile.extraLabels.contains(contact.account)) {
                    SnackbarUtils.showSnackbar(parent,
                            R.string.ajg,
                            -1);
                    return;
                }
            }
            if (null != profile.labels) {
                if (profile.labels.contains(contact.account)) {
                    SnackbarUtils.showSnackbar(parent,
                            R.string.ajf,
                            -1);
                    return;
                }
            }
        }
        // show a progress dialog
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isHostFinished()) {
                    return;
                }
                if (null == loadingDialog) {
                    loadingDialog = DialogHelper.createProgressDialog(
                            context,
                            context.getString(R.string.g_)
                    );
                }
                loadingDialog.show();
            }
        });
        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        // An unknown contact source is recorded as "Other".
        final String source =
                contact.hasUnknownSource() ? "Other" : contact.source;
        try {
            String detail = ContactDetail.Builder.buildFromContact(contact);
            // result stays -1 unless acceptFriendRequest returns. On an ApiException, status -33
            // gives a snackbar and any other status gives an error dialog, and the switch then
            // hits default. Only a result of 1 adds the friend locally through
            // ContactHelper.addFriend.
            result = ContactApi.acceptFriendRequest(login, contact.account, detail);
        } catch (ApiException e) {
            if (e.statusNo == -33) {
                SnackbarUtils.showSnackbar(parent,
                        R.string.ru,
                        -1);
            } else {
                showErrorDialog(context, DialogHelper.getResultMessage(context, e.statusNo));
            }
        }
        switch (result) {
            case 1:
                ContactHelper.addFriend(login, contact, source, null);
                break;
            default:
                // do nothing
                break;
        }
        // dismiss the progress dialog
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isHostFinished()) {
                    return;
                }
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Can be called from any thread, since the work is posted to the main thread. Any open error
     * dialog is dismissed first, so at most one is showing. The new one is shown only when the
     * context is a non-finishing Activity, and any Throwable from show is caught and printed.
     */
    private void showErrorDialog(final Context context, final String msg) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isHostFinished()) {
                    return;
                }
                if (null != errorDialog && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = DialogHelper.createMessageDialog(context, msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                if (null != context
                        && context instanceof Activity
                        && !((Activity) context).isFinishing()) {
                    try {
                        errorDialog.show();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
    }

    private void showConfirmDialog(final Context context, final ContactEntry contact) {
        // Login is checked in two steps: loginWithoutRelogin runs first. If the login entry is
        // still missing or not logged in, loginSilently runs and the entry is checked again. A
        // second failure is only logged, and no dialog is shown.
        LoginManager.peekInstance().loginWithoutRelogin();
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();
        if (null == entry || !entry.isLoggedIn()) {
            LoginManager.peekInstance().loginSilently();
            entry = UserDataManager.getAccountManager().getLoginEntry();
            if (null == entry || !entry.isLoggedIn()) {
                FileLogger.info("relogin failed");
                return;
            }
        }
        // This is the same duplicate check as in addFriend, done before the message dialog is
        // built.
        ContactEntry profile = UserDataManager.getAccountManager().getProfile();
        if (null != profile) {
            if (null != profile.extraLabels) {
                if (profile.extraLabels.contains(contact.account)) {
                    SnackbarUtils.showSnackbar(parent,
                            R.string.ajg,
                            -1);
                    return;
                }
            }
            if (null != profile.labels) {
                if (profile.labels.contains(contact.account)) {
                    SnackbarUtils.showSnackbar(parent,
                            R.string.ajf,
                            -1);
                    return;
                }
            }
        }
        // With no profile, the name is empty and the dialog title is formatted with an empty name.
        final String name = (null != profile) ? profile.name : "";
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isHostFinished()) {
                    return;
                }
                Activity activity = (Activity) context;
                String title = activity.getString(R.string.fy, name);
                String hint = activity.getString(R.string.a7s);
                // On the positive button, the entered text is read before the dialog is dismissed,
                // the shared progress dialog is shown, and sendRequest runs on a new
                // PriorityThread because it blocks on the network.
                verifyDialog = DialogHelper.buildEditTextDialog(activity, title, hint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isHostFinished()) {
                            return;
                        }
                        if (null != verifyDialog) {
                            if (NetworkMonitor.isConnected()) {
                                final String text =
                                        ((EditText) verifyDialog.findViewById(R.id.qp)).getText().toString();
                                dialog.dismiss();
                                if (null == loadingDialog) {
                                    loadingDialog = DialogHelper.createProgressDialog(
                                            context, context.getString(R.string.g_)
                                    );
                                }
                                loadingDialog.show();
                                PriorityThread t = new PriorityThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendRequest(contact, text);
                                    }
                                });
                                t.start();
                            } else {
                                // When offline, the error for code -1 is shown and the early
                                // return skips the analytics below. Those events are therefore
                                // logged only after a send has started, or when verifyDialog is
                                // null.
                                showErrorDialog(
                                        ContactRequestHolder.this.context,
                                        DialogHelper.getResultMessage(
                                                ContactRequestHolder.this.context,
                                                -1
                                        )
                                );
                                return;
                            }

                        }
                        String extra = data.getHost().getExtraFrom();
                        if("evbenex_extra_from-recommend_notification".equals(extra)){
                            Analytics.logEventWithParam(AppContext.getContext(),"ycNotification","ycNotifyAddFriend","ycOneWayRecomNotifyAdded");
                        } else if("evbenex_extra_from-3-days-untreated-recommend-notification".equals(extra)){
                            Analytics.logEventWithParam(AppContext.getContext(),"ycNotification","ycNotifyAddFriend","yc3DaysUntreRecomNotifyAdded");
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog is shown only when the context is an Activity that is not finishing.
                if (null != context
                        && context instanceof Activity
                        && !((Activity) context).isFinishing()) {
                    verifyDialog.show();
                }
            }
        });
    }

    /**
     * Runs on the PriorityThread started from the verify dialog. It sends the entered text as the
     * request message, together with a detail built from the contact's source, sourceDetail and
     * sourceTag.
     */
    private void sendRequest(final ContactEntry contact, String text) {

        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        String source =
                contact.hasUnknownSource() ? "Other" : contact.source;
        int result = -1;

        try {
            String detail = ContactDetail.Builder.buildByJson(source, contact.sourceDetail, contact.sourceTag);
            result = ContactApi.sendFriendRequest(login, contact.account, detail, text);
        } catch (ApiException e) {
            e.printStackTrace();
            if (e.statusNo == -33) {
                SnackbarUtils.showSnackbar(parent,
                        R.string.ru,
                        -1);
            } else {
                showErrorDialog(context, DialogHelper.getResultMessage(context, e.statusNo));
            }
        }
        // The loading dialog is dismissed before the result is handled, including after an
        // exception.
        DialogUtils.dismissDialog(loadingDialog);

        // result stays -1 after an exception and falls to default. Result 2 activates the existing
        // contact, result 1 adds a new entry with status 2, and results 4 and 5 show the matching
        // status message.
        switch (result) {
            case 2:
                ContactHelper.activateContact(login, contact, text, source, contact.sourceDetail, contact.sourceTag);
                break;

            case 1:
                ContactHelper.addContactEntry(contact, text, 2, source, contact.sourceDetail, contact.sourceTag);
                break;

            case 4:
            case 5:
                showErrorDialog(context, DialogHelper.getStatusMessage(context, result));
                break;

            default:
                break;
        }
    }

    /**
     * Each posted UI runnable in this holder calls this first and skips its work while the host
     * activity is finishing.
     */
    private boolean isHostFinished() {
        return data.isActivityFinishing();
    }
}
