/*
 * Shows a list of friends fetched through FacebookLogin, with each row's name, round avatar and an
 * add or invite button, and opens an invite dialog or a profile when the user taps. The
 * constructor looks up the contact manager on a background thread and starts loadFriends.
 * loadFriends fetches the list on its own thread, resolves profiles and portraits for entries
 * flagged deleted into friendCache, then swaps friends and friendCache on the main thread before
 * notifying the list. getView binds each row from the contact manager or friendCache, fills
 * missing names and avatars asynchronously, and checks the holder's account before writing.
 * Contact manager events reach onResult, which debounces a reload on a private handler thread;
 * release stops the pool, unregisters the listener and quits that thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FacebookFriendAdapter extends BaseAdapter implements ResultCallback, View.OnClickListener {
    /**
     * Used only for avatar thumbnail loads started by getView, so slow image work does not queue
     * behind the name lookups sent to ThreadDispatcher; release shuts it down.
     */
    final WorkerPool executor = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
    // syn with friends
    private List<FacebookLogin.FacebookFriend> friends = new ArrayList<FacebookLogin.FacebookFriend>();
    /**
     * Holds the server profile and avatar for friends whose deleted flag is set, keyed by
     * friendId; getView, onClick and openChatByAccount read it for those friends. It is replaced
     * as a whole on the main thread together with friends.
     */
    private Map<String, ContactLookup.ContactResult> friendCache = new HashMap<String, ContactLookup.ContactResult>();
    /**
     * Set on the main thread once any fetch attempt finishes, whether it worked or not; isLoaded
     * exposes it.
     */
    private boolean loaded = false;
    /**
     * Once true, later loadFriends calls skip the network fetch.
     */
    private boolean fetched = false;
    /**
     * Keeps fetch threads from overlapping: it is set under the friends lock and cleared only by
     * the runnable posted to the main thread.
     */
    private boolean loading = false;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Kept in a field so the positive button handler can read the remark EditText from the dialog
     * it belongs to.
     */
    private ConfirmDialog dialog;
    /**
     * Created on first use and reused for every later invite; it is dismissed when the invite
     * result is posted back.
     */
    private ProgressDialog progressDialog;
    /**
     * handler and workerThread are created by the first onResult call; refreshTask is reused so
     * removeCallbacks can cancel a reload that is still pending.
     */
    private Handler handler = null;
    private HandlerThread workerThread;
    private Runnable refreshTask = null;
    private ContactManager contactManager;

    public FacebookFriendAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);

        // Passing false keeps the UI thread from blocking, so the manager is assigned later on a
        // dispatcher thread; loadFriends waits for it before doing any work.
        ensureContactManager(false);

        // Fetch friend list immediately
        loadFriends();
    }

    /**
     * Returns at once when the manager is set; otherwise it posts a lookup that assigns the
     * manager and registers this adapter as listener. The second null check inside the task skips
     * registration when an earlier task already set the field. With sync true the caller blocks on
     * the latch. The latch is counted down even when getContactManager returns null, so the wait
     * also ends when no manager is found.
     */
    private void ensureContactManager(boolean sync) {
        if (contactManager != null) {
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager mgr = UserDataManager.getContactManager();
                if (mgr != null && contactManager == null) {
                    contactManager = mgr;
                    contactManager.registerListener(FacebookFriendAdapter.this, 25);
                }
                latch.countDown();
            }
        });

        if (sync) {
            try {
                // Any Throwable from the wait, interruption included, is printed and the caller
                // carries on, and contactManager may still be null at that point.
                latch.await();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public void loadFriends() {
        if (loading)
            return;

        // The unlocked check above is a quick exit. This re-check under the friends lock makes
        // sure only one caller sets loading and starts the fetch thread.
        synchronized (friends) {
            if (loading)
                return;
            loading = true;
        }

        PriorityThread thread = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // Blocks this fetch thread, not the UI thread, until the manager lookup has run,
                // because the rows rebuilt after the data swap depend on it.
                ensureContactManager(true);

                boolean success = false;
                try {
                    // Once fetched is true, this block is skipped and success stays false. A later
                    // call only runs the fallback post below, which redraws the current list
                    // without fetching again.
                    if (!fetched) {
                        final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                        final List<FacebookLogin.FacebookFriend> list = FacebookLogin.getFacebookFriends(loginEntry);
                        final Map<String, ContactLookup.ContactResult> contacts = new HashMap<String, ContactLookup.ContactResult>();
                        if (list != null) {
                            // Walks backwards so list.remove(i) never shifts an entry that has not
                            // been visited yet: removing index 3 of 5 leaves indices 0 to 2 where
                            // they were.
                            for (int i = list.size() - 1; i >= 0; i--) {
                                FacebookLogin.FacebookFriend friend = list.get(i);
                                // Entries with a null friend or an empty friendId are dropped.
                                // Entries that are not flagged deleted are kept without any
                                // lookup, and getView takes their details from the contact
                                // manager.
                                if (friend != null && !TextUtils.isEmpty(friend.friendId)) {
                                    if (friend.deleted) {
                                        ContactEntry contact = null;
                                        try {
                                            // A RuntimeException from the profile call is treated
                                            // like a missing profile, so the friend is removed
                                            // from the list below.
                                            contact = UserApi.getUserProfile(loginEntry, friend.friendId);
                                        } catch (RuntimeException e) {
                                            e.printStackTrace();
                                        }

                                        if (contact == null) {
                                            list.remove(i);
                                        } else {
                                            ContactLookup.ContactResult contactResult = new ContactLookup.ContactResult();
                                            contactResult.contact = contact;
                                            byte[] avatar = null;
                                            try {
                                                // A failed portrait fetch or a failed decode leaves
                                                // the avatar null but keeps the friend; the round
                                                // thumbnail is only built from a decoded bitmap.
                                                avatar = UserApi.getUserPortrait(loginEntry, friend.friendId);
                                            } catch (DeprecatedChatException e) {
                                                e.printStackTrace();
                                            }
                                            if (avatar != null) {
                                                Bitmap bimap = null;
                                                try {
                                                    bimap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                contactResult.avatar = bimap;
                                            }
                                            if (contactResult.avatar != null) {
                                                // The circle is sized to 45dp converted to pixels,
                                                // and getView shows it directly in the face view.
                                                contactResult.avatarThumb = ImageUtils.toCircle(contactResult.avatar,
                                                        ScreenUtils.dpToPxFloat(45));
                                            }
                                            contacts.put(friend.friendId, contactResult);
                                        }
                                    }
                                } else{
                                    list.remove(i);
                                }
                            }
                        }
                        // Set before the post so the fallback below is skipped. An ApiException
                        // from the login or list calls jumps past this line and leaves success
                        // false.
                        success = true;
                        // The list and map are built off the UI thread and handed over whole, so
                        // the adapter's data only changes on the main thread, next to
                        // notifyDataSetChanged.
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Returning here also leaves loading set, so later loadFriends
                                // calls return at once.
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                loaded = true;
                                fetched = true;
                                friends.clear();
                                friends.addAll(list);
                                friendCache.clear();
                                friendCache.putAll(contacts);
                                notifyDataSetChanged();
                                // Cleared last, after the swap and notify, so a reload requested
                                // in the meantime is refused until the new data is in place.
                                loading = false;
                            }
                        });
                    }
                } catch (ApiException e) {
                    // The error is written to the file log only when DebugConfig.enabled is set;
                    // either way the fallback below runs.
                    if (DebugConfig.enabled) {
                        FileLogger.info("Fetch facebook friends list error : " + e);
                    }
                }
                // Marks the list as loaded and redraws the existing data, so a failed or skipped
                // fetch still ends the loading state.
                if (!success) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            loaded = true;
                            notifyDataSetChanged();
                            loading = false;
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view is inflated and its children looked up once, then the
        // ViewHolder stored in the tag is reused.
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mc, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.faceView = (ContactFaceView) convertView.findViewById(R.id.axb);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.axe);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.axd);
            viewHolder.addButton = (Button) convertView.findViewById(R.id.ax_);
            viewHolder.inviteButton = (Button) convertView.findViewById(R.id.axa);
            viewHolder.actionRow = convertView.findViewById(R.id.axc);

            // The action row is shown and the subtitle hidden only at inflate time; later binds
            // never change them.
            viewHolder.actionRow.setVisibility(View.VISIBLE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final FacebookLogin.FacebookFriend friend = friends.get(position);

        // Stamped on the holder so the asynchronous callbacks below can tell whether the row has
        // been rebound to another friend.
        viewHolder.account = friend.friendId;

        // A tap on the row reaches the profile branch of onClick through the ViewHolder tag; the
        // buttons carry the friendId as their tag for the chat branch.
        convertView.setOnClickListener(this);

        viewHolder.addButton.setOnClickListener(this);
        viewHolder.addButton.setTag(friend.friendId);

        viewHolder.inviteButton.setOnClickListener(this);
        viewHolder.inviteButton.setTag(friend.friendId);

        // Friends flagged deleted take their contact from friendCache; others take it from the
        // contact manager's direct lookup.
        ContactEntry contact = friend.deleted ? friendCache.get(friend.friendId).contact :
                contactManager.getContactDirect(friend.friendId);

        bindActionButtons(viewHolder, contact, friend.friendId);

        // The avatar source follows the same split: the cached round thumbnail for flagged
        // friends, the manager's cached thumbnail otherwise.
        Bitmap face = friend.deleted ? friendCache.get(friend.friendId).avatarThumb :
                contactManager.getCachedRadiusThumb(friend.friendId);

        if (contact != null) {
            viewHolder.nameView.setText(contact.getMaskedDisplayName());
        } else {
            // With no contact yet, the name falls back to the masked friendId until the async
            // lookup below supplies one.
            viewHolder.nameView.setText(ContactHelper.maskContactName(friend.friendId, null));
        }
        viewHolder.faceView.setFaceBitmap(face);

        final ViewHolder viewHolder1 = viewHolder;
        {
            // Captured as finals so the runnables below know which parts were missing when the row
            // was bound.
            final boolean needContact = contact == null;
            final boolean needAvatar = face == null;

            // Name lookups go to ThreadDispatcher while avatar loads go to the executor pool.
            if (needContact) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {

                        final ContactEntry entry = needContact ? contactManager.getContact(friend.friendId) : null;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                // Drops a stale result: if the holder now shows friend B, a
                                // finished lookup for friend A does not touch the row.
                                if (!friend.friendId.equals(viewHolder1.account)) {
                                    return;
                                }

                                // A null lookup leaves the masked fallback name in place.
                                if (!needContact || entry == null) {
                                    return;
                                }
                                viewHolder1.nameView.setText(entry.getMaskedDisplayName());
                                // Rebinds the buttons because having a contact can change which
                                // branch bindActionButtons takes.
                                bindActionButtons(viewHolder1, entry, friend.friendId);
                            }
                        });
                    }
                });
            }
            if (needAvatar) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // getRadiusThumb runs on a pool thread, and its result is applied on the
                        // main thread only after the same stale-row check.
                        final Bitmap bitmap = needAvatar ? contactManager.getRadiusThumb(friend.friendId) : null;
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }

                                if (!friend.friendId.equals(viewHolder1.account)) {
                                    return;
                                }

                                if (!needAvatar || bitmap == null) {
                                    return;
                                }
                                viewHolder1.faceView.setFaceBitmap(bitmap);
                            }
                        });
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Picks one of four button states, checked in order. addContactTime is now minus the manager's
     * add time for the account, and the second branch fires when it falls within 30 * 60 * 1000 =
     * 1,800,000 ms. For example, an add 10 minutes ago gives 600,000 and selects the disabled
     * invite state labelled ff; a negative difference fails that branch.
     */
    private void bindActionButtons(ViewHolder viewHolder, ContactEntry contact, String account) {
        boolean noContact = contact == null;
        long addContactTime = System.currentTimeMillis() - contactManager.getAddTime(account);

        // A main contact or subscription gets a disabled invite button labelled fd, and the add
        // button is hidden.
        if (!noContact && (contactManager.isMainContact(contact.account) || contactManager.isSubscription(contact.account))) {
            viewHolder.inviteButton.setTextColor(activity.getResources().getColorStateList(R.color.j4));
            viewHolder.inviteButton.setBackgroundResource(R.drawable.gc);
            viewHolder.inviteButton.setText(R.string.fd);
            viewHolder.inviteButton.setEnabled(false);

            setViewVisibility(viewHolder.addButton, View.GONE);
            setViewVisibility(viewHolder.inviteButton, View.VISIBLE);
        } else if (addContactTime >= 0 && addContactTime < 30 * 60 * 1000) {
            viewHolder.inviteButton.setEnabled(false);
            viewHolder.inviteButton.setTextColor(activity.getResources().getColorStateList(R.color.j4));
            viewHolder.inviteButton.setBackgroundResource(R.drawable.gc);
            viewHolder.inviteButton.setText(R.string.ff);

            setViewVisibility(viewHolder.addButton, View.GONE);
            setViewVisibility(viewHolder.inviteButton, View.VISIBLE);
        } else if (!noContact && contact.addSource == 1) {
            viewHolder.addButton.setEnabled(true);
            viewHolder.addButton.setText(R.string.fg);
            viewHolder.addButton.setTextColor(activity.getResources().getColorStateList(R.color.iz));
            viewHolder.addButton.setBackgroundResource(R.drawable.g8);

            setViewVisibility(viewHolder.inviteButton, View.GONE);
            setViewVisibility(viewHolder.addButton, View.VISIBLE);
        } else {
            viewHolder.addButton.setEnabled(true);
            viewHolder.addButton.setTextColor(activity.getResources().getColorStateList(R.color.iz));
            viewHolder.addButton.setBackgroundResource(R.drawable.g8);
            viewHolder.addButton.setText(R.string.fc);

            setViewVisibility(viewHolder.inviteButton, View.GONE);
            setViewVisibility(viewHolder.addButton, View.VISIBLE);
        }
    }

    /**
     * Calls setVisibility only when the value actually changes, so repeated binds of a recycled
     * row skip needless updates.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    @Override
    public void onResult(final int eventType, final int entity, final String[] contacts) {
        if (handler == null) {
            // The handler thread is created on the first event only; loadFriends then runs on it
            // and starts its own fetch thread.
            workerThread = new HandlerThread("fb");
            workerThread.start();
            handler = new Handler(workerThread.getLooper());
        }
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) return;
                    loadFriends();
                }
            };
        }

        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 450);
    }

    /**
     * Stops the avatar pool, cancels any pending reload and quits the handler thread.
     * Unregistering runs on a dispatcher thread and uses the known manager, or looks one up if it
     * was never assigned.
     */
    public void release() {
        executor.shutdown();
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager mgr = contactManager != null ? contactManager : UserDataManager.getContactManager();
                if (mgr != null) {
                    mgr.unregisterListener(FacebookFriendAdapter.this);
                }
            }
        });
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }
    }

    @Override
    public void onClick(final View v) {
        // The two buttons carry a String friendId tag and open the invite flow; any other click is
        // a row whose tag is its ViewHolder and opens the profile.
        if (v.getId() == R.id.ax_ || v.getId() == R.id.axa) {
            // A missing, non-string or empty tag ends the click without any action.
            String account = "";
            if (v.getTag() instanceof String) {
                account = (String) v.getTag();
            }
            if (TextUtils.isEmpty(account)) {
                return;
            }

            openChatByAccount(account);
        } else {
            final ViewHolder viewHolder = (ViewHolder) v.getTag();

            if (viewHolder == null || TextUtils.isEmpty(viewHolder.account)) {
                return;
            }
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread. When the manager has no entry for the account, the
                    // cached contact and face from friendCache are saved locally first. If there
                    // is no cached contact, the profile is not opened.
                    ensureContactManager(true);
                    if (!contactManager.hasContactEntry(viewHolder.account)) {
                        ContactLookup.ContactResult cr = friendCache.get(viewHolder.account);
                        if (cr == null || cr.contact == null) {
                            return;
                        }

                        // Store the cached contact and face locally when missing
                        if (contactManager.getContact(viewHolder.account) == null) {
                            contactManager.saveContact(cr.contact);
                        }
                        if (contactManager.getFace(viewHolder.account) == null) {
                            contactManager.saveFaceBitmap(viewHolder.account, cr.avatar);
                        }
                    }

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }

                            // The profile is opened with the source label "FaceBook" only after
                            // checking the activity is still alive; the other arguments are passed
                            // as they stand.
                            ProfileFragment.openProfile(activity, viewHolder.account, false, "FaceBook", null, 1);
                        }
                    });
                }
            });
        }
    }

    /**
     * Finds the contact in the manager first and falls back to friendCache. When neither has it,
     * the account and its phone form are logged and nothing is opened; otherwise openChat runs on
     * the same dispatcher thread.
     */
    private void openChatByAccount(final String account) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactEntry contact = contactManager.getContact(account);
                if (contact == null) {
                    ContactLookup.ContactResult cr = friendCache.get(account);
                    if (cr == null) {
                        FileLogger.info("cannot find this account " + account + ", phone "
                                + PhoneNumberHelper.hidToInternationalNumber(account));
                        return;
                    }

                    contact = cr.contact;

                    if (contact == null) {
                        FileLogger.info("cannot find this account " + account + ", phone "
                                + PhoneNumberHelper.hidToInternationalNumber(account));
                        return;
                    }
                }

                openChat(activity, contact);
            }
        });
    }

    /**
     * Runs on a background thread. It tries a login without relogin, and if the login entry is
     * still missing or invalid it tries one silent login before giving up with a log line. It then
     * posts the remark dialog to the main thread.
     */
    private void openChat(final Context context, final ContactEntry contact) {
        LoginManager lm = LoginManager.peekInstance();
        lm.loginWithoutRelogin();
        LoginEntry entry = UserDataManager.getAccountManager().getLoginEntry();

        if (entry == null || !entry.isValid()) {
            LoginManager.peekInstance().loginSilently();
            entry = UserDataManager.getAccountManager().getLoginEntry();
            if (entry == null || !entry.isValid()) {
                FileLogger.info("relogin failed");
                return;
            }
        }

        // The dialog title is string fy formatted with the current user's own account name.
        final String account = UserDataManager.getAccountManager().getUserInfo().name;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                String title = activity.getString(R.string.fy, account);

                String defaultMessage = activity.getString(R.string.a7s);

                dialog = DialogHelper.buildEditTextDialog(activity, title, defaultMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, int which) {
                        if (dialog != null) {
                            // With no network, a message built for result code -1 is shown and the
                            // method returns before dismiss, so the remark dialog stays open.
                            if (!NetworkMonitor.isConnected()) {
                                showMessage(activity, DialogHelper.getResultMessage(activity, -1));
                                return;
                            }

                            // The remark is read before dismissing, then the invite is sent on a
                            // new PriorityThread while the shared progress dialog is shown.
                            final String remark = ((EditText) dialog.findViewById(R.id.qp)).getText().toString();
                            di.dismiss();

                            if (progressDialog == null) {
                                progressDialog = DialogHelper.createProgressDialog(context,
                                        context.getString(R.string.g_));
                            }
                            progressDialog.show();
                            PriorityThread thread = new PriorityThread(new Runnable() {
                                @Override
                                public void run() {
                                    inviteFriend(contact, remark);
                                }
                            });
                            thread.start();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog is shown only when the context is an Activity that is not finishing.
                if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Runs on the PriorityThread started from the dialog. It sends the friend request with a
     * source detail built from "FaceBook" and the contact's source detail and tag. On
     * ApiException, statusNo -33 shows a toast, any other status shows a message dialog, and the
     * code becomes -1.
     */
    private void inviteFriend(final ContactEntry contact, final String remark) {
        final LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        int code;
        try {
            String sourceDetail = ContactCodes.InviteInfo.buildByJson("FaceBook", contact.sourceDetail, contact.sourceTag);
            code = ContactApi.sendFriendRequest(loginEntry, contact.account, sourceDetail, remark);
        } catch (ApiException e) {
            if (e.statusNo == -33) {
                ToastUtil.showToast(activity, R.string.ru, -1);
            } else {
                showMessage(activity, DialogHelper.getResultMessage(activity, e.statusNo));
            }
            e.printStackTrace();
            code = -1;
        }
        // Copied into a final so the posted runnable can read it.
        final int statusCode = code;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                DialogUtils.dismissDialog(progressDialog);
                // Code 1 adds a contact entry, code 2 activates the contact, and codes 4 and 5
                // show a status message. Any other code, -1 included, only dismisses the progress
                // dialog.
                switch (statusCode) {
                    case 1:
                        ContactHelper.addContactEntry(contact, remark, 2, "FaceBook", contact.sourceDetail, contact.sourceTag);
                        break;
                    case 2:
                        ContactHelper.activateContact(loginEntry, contact, remark, "FaceBook", contact.sourceDetail, contact.sourceTag);
                        break;
                    case 4:
                    case 5:
                        showMessage(activity, DialogHelper.getStatusMessage(activity, (statusCode)));
                        break;
                }
            }
        });
    }

    /**
     * Callable from any thread, since it posts to the main thread. It checks both the adapter's
     * activity and the given context before showing the dialog, whose button only dismisses it.
     */
    private void showMessage(final Context context, final String message) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                Dialog dialog = DialogHelper.createMessageDialog(context, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * account is the key for the stale-row checks in getView's callbacks and for the profile
     * branch of onClick.
     */
    static class ViewHolder {
        public ContactFaceView faceView;
        public TextView nameView;
        public Button addButton;
        public Button inviteButton;
        public TextView subtitleView;
        public String account;
        public View actionRow;
    }
}
