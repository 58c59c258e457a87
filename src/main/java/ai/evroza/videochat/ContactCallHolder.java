/*
 * Binds one contact row in the contact card list and turns taps into opening the profile, a voice
 * call or a video call. bind fills in the name, avatar and online badge from cached data first. A
 * background load follows, and its result is applied only if the view's tag still names the same
 * contact. bind also creates the TaskRunner that the call paths need. A call tap first clears
 * runtime permissions, then looks up or fetches the contact's time zone, sets a late-night flag
 * through applyTimeZone, and in the posted UI step either calls at once or asks for confirmation
 * first.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OnlineStateEntry;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactCallHolder extends BaseContactHolder implements View.OnClickListener {
    /**
     * Set from item.subtitle on each bind. The call paths, applyTimeZone and both launch helpers
     * read it when they run, so they act on whichever contact this holder was bound to last.
     */
    public String contactId;
    public ImageView voiceButton;
    public ImageView videoButton;
    public ImageView avatarView;
    public TextView nameView;
    private TextView onlineView;
    /**
     * Replaced with a new TaskRunner on every bind. startVoiceCall and startVideoCall dereference
     * it, so bind must have run before any call tap or permission result reaches them.
     */
    private TaskRunner callQueue;
    /**
     * Used only for the avatar load. Name loads and call launches go through ThreadDispatcher
     * instead.
     */
    final WorkerPool executor;

    /**
     * Child views are looked up once in the rootView supplied by the base class. bind later
     * changes only their content and listeners.
     */
    public ContactCallHolder(Activity activity, ContactListFragment fragment, ContactCardListAdapter adapter, WorkerPool executor, ContactStore store, AppSettings settings, ViewGroup parent, int spanCount, LayoutInflater inflater, int cardType) {
        super(activity, fragment, adapter, store, settings, parent, spanCount, inflater, cardType);
        this.avatarView = (ImageView) this.rootView.findViewById(R.id.cn);
        this.nameView = (TextView) this.rootView.findViewById(R.id.amr);
        this.voiceButton = (ImageView) this.rootView.findViewById(R.id.ag4);
        this.videoButton = (ImageView) this.rootView.findViewById(R.id.ag5);
        this.onlineView = (TextView) this.rootView.findViewById(R.id.abq);
        this.executor = executor;
    }

    @Override
    public void bind(final ContactCardItem item, int viewType) {
        // The subtitle is used as the contact id throughout. It is also the tag that the async
        // name and avatar loads compare against before writing.
        this.contactId = item.subtitle;
        // Keeps the item on the row so onClick can read it back from the tag rather than from a
        // field.
        this.rootView.setTag(R.id.ayq, item);
        bindContactName(item);
        bindAvatar(item);
        // Special accounts get no call buttons (8 is View.GONE). Otherwise voice is always shown
        // (0 is View.VISIBLE), and video is shown only when getUnsupportedReason returns 0.
        if (AccountManager2.isSpecialAccount(this.contactId)) {
            applyVisibility(this.voiceButton, 8);
            applyVisibility(this.videoButton, 8);
        } else {
            applyVisibility(this.voiceButton, 0);
            this.voiceButton.setImageResource(R.drawable.hd);
            if (VideoSupportUtils.getUnsupportedReason() == 0) {
                applyVisibility(this.videoButton, 0);
                this.videoButton.setImageResource(R.drawable.he);
            } else {
                applyVisibility(this.videoButton, 8);
            }
        }
        // One listener serves all three views, and onClick tells them apart by identity.
        this.rootView.setOnClickListener(this);
        this.voiceButton.setOnClickListener(this);
        this.videoButton.setOnClickListener(this);
        bindOnlineState(item);
        this.callQueue = new TaskRunner(this.hostActivity);
    }

    @Override
    public void onClick(View view) {
        if (view == this.rootView) {
            final ContactCardItem contactItem;
            // A missing tag, or a tag of another type, leaves contactItem null, and the tap then
            // does nothing.
            Object tag = view.getTag(R.id.ayq);
            if (tag instanceof ContactCardItem) {
                contactItem = (ContactCardItem) tag;
            } else {
                contactItem = null;
            }
            if (contactItem != null && !TextUtils.isEmpty(contactItem.subtitle)) {
                // Items with span size 2 are also removed from the new-friends list on a
                // background thread. That work stops early if the activity is gone, and the
                // profile opens without waiting for it.
                if (contactItem.spanSize == 2) {
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = hostActivity;
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            ContactStore store = ServiceLocator.getContactManager();
                            if (store != null) {
                                store.removeNewFriends(true, new String[]{contactItem.subtitle});
                            }
                        }
                    });
                }
                ViewUtils.disableClickTemporarily(view);
                ProfileFragment.openProfile(this.hostActivity, contactItem.subtitle, true, "", null, 1);
            }
        } else if (view == this.voiceButton) {
            // Registers this holder with the adapter as the permission listener before asking,
            // because a granted request comes back through onPermissionResult.
            this.adapter.setPermissionListener(this);
            // A true return means a request was made, and the call resumes in onPermissionResult
            // under code 1. A false return starts the call right away.
            if (!PermissionChecker3.requestRecordAudio(this.fragment, 1)) {
                startVoiceCall();
            }
        } else if (view == this.videoButton) {
            this.adapter.setPermissionListener(this);
            // Video needs two grants in order: camera (code 16), then audio (code 2048). Because
            // of short-circuiting, the audio check is reached only once the camera check returns
            // false. onPermissionResult repeats the audio step after a camera grant.
            if (!PermissionChecker3.requestCameraFragment(this.fragment, 16) && !PermissionChecker3.requestRecordAudioFragmentAlt(this.fragment, 2048)) {
                startVideoCall();
            }
        }
    }

    // Flags the contact when it is between midnight and 5 am in the contact's time zone
    private void applyTimeZone(String response, boolean apiResult) {
        try {
            String timeZone;
            JSONObject obj = new JSONObject(response);
            // With apiResult the response is a JSON object whose value for the last key iterated
            // wins: for example, an object holding one key with value +3 yields +3. Otherwise the
            // stored string is itself parsed as JSON and read through its tz field, which gives
            // null when that field is absent.
            if (apiResult) {
                timeZone = null;
                if (obj.length() > 0) {
                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext()) {
                        timeZone = obj.getString(iter.next());
                    }
                }
            } else {
                timeZone = obj.optString("tz", null);
            }
            // A null or empty zone writes no flag, so the contact keeps whatever value it had
            // before.
            if (!TextUtils.isEmpty(timeZone)) {
                // The value is appended to GMT, so +8 becomes the ID GMT+8. Java's TimeZone falls
                // back to GMT for an ID it cannot parse.
                TimeZone zone = TimeZone.getTimeZone("GMT" + timeZone);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(zone);
                // HOUR_OF_DAY, so the value is 0–23.
                int i = calendar.get(Calendar.HOUR_OF_DAY);
                // Traced: hour 3 fails the 7–18 test, then fails (i < 0 or i >= 5), so it sets
                // true. Hours 6 and 22 pass the second test and set false. The net result is true
                // only for hours 0 through 4.
                if (i >= 7 && i < 19) {
                    ConversationAdapter.setCallFlag(this.contactId, false);
                } else if ((i < 0 || i >= 5) && i != 24) {
                    ConversationAdapter.setCallFlag(this.contactId, false);
                } else {
                    ConversationAdapter.setCallFlag(this.contactId, true);
                }
            }
        } catch (JSONException e) {
            // A malformed response only prints the stack trace, and no flag is written.
            e.printStackTrace();
        }
    }

    /**
     * Queues the lookup step on callQueue. It needs a valid login, takes the stored time zone or
     * fetches one from the server, and updates the late-night flag. It then posts a step that
     * re-checks the activity and either launches the call or shows a confirmation first.
     */
    private void startVoiceCall() {
        this.callQueue.enqueue(new TaskCallback() {
            @Override
            public void call() {
                final LoginEntry loginEntry;
                UserProfileManager profileManager = ServiceLocator.getAccountManager();
                if (profileManager != null) {
                    loginEntry = profileManager.getLoginEntry();
                    // Without an account manager or a valid login the callback ends quietly, and
                    // no call or dialog follows.
                    if (loginEntry != null && loginEntry.isValid()) {
                        String timeZone = ServiceLocator.getContactManager().getContactTimeZone(contactId);
                        if (TextUtils.isEmpty(timeZone)) {
                            String serverTimeZone;
                            try {
                                // The server is asked only when nothing is stored locally. On
                                // ApiException the error is printed and applyTimeZone is given an
                                // empty response instead, and the flow still continues to the
                                // posted step.
                                serverTimeZone = ConfigApi.fetchTimeZone(loginEntry, contactId);
                                applyTimeZone(serverTimeZone, true);
                            } catch (ApiException e) {
                                e.printStackTrace();
                                applyTimeZone("", true);
                            }
                        } else {
                            applyTimeZone(timeZone, false);
                        }
                        // Posted after applyTimeZone has run, so the flag is already written when
                        // this step starts. The activity is checked again because it may have
                        // finished in the meantime.
                        callQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                final Activity activity = hostActivity;
                                if (activity != null && !activity.isFinishing()) {
                                    // The call goes straight through unless both lookupKeyword and
                                    // needsMidnightCall are true for this contact and the login's
                                    // hid.
                                    if (!ConversationAdapter.lookupKeyword(contactId) || !ConversationAdapter.needsMidnightCall(activity, loginEntry.hid, contactId)) {
                                        launchVoiceCall();
                                        reportVoiceCall();
                                    } else {
                                        ConfirmDialog dialog = new ConfirmDialog(activity);
                                        dialog.setTitle(activity.getResources().getString(R.string.sn));
                                        dialog.setMessage(activity.getResources().getString(R.string.sm));
                                        dialog.setButtonColors(1, 2);
                                        // Both buttons record the choice through saveMidnightCall.
                                        // Only the negative button then launches and reports the
                                        // call.
                                        dialog.setPositiveButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                            }
                                        });
                                        dialog.setNegativeButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                                launchVoiceCall();
                                                reportVoiceCall();
                                            }
                                        });
                                        dialog.show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Logs one voice invite made from the contacts list, and sets the call_type and used_functions
     * user properties to voice on both trackers.
     */
    private void reportVoiceCall() {
        Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_Contacts");
        ActionTracker.getInstance().setUserProperty("callType", "call_type", "voice");
        ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "voice");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "call_type", "call_type", "voice");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "used_functions", "used_functions", "voice");
    }

    /**
     * Follows the same flow as startVoiceCall, with the same login check, time-zone lookup, flag
     * update and posted step, but ends in launchVideoCall and reportVideoCall.
     */
    private void startVideoCall() {
        this.callQueue.enqueue(new TaskCallback() {
            @Override
            public void call() {
                UserProfileManager profileManager = ServiceLocator.getAccountManager();
                if (profileManager != null) {
                    final LoginEntry loginEntry = profileManager.getLoginEntry();
                    if (loginEntry != null && loginEntry.isValid()) {
                        String timeZone = ServiceLocator.getContactManager().getContactTimeZone(contactId);
                        if (TextUtils.isEmpty(timeZone)) {
                            try {
                                timeZone = ConfigApi.fetchTimeZone(loginEntry, contactId);
                                applyTimeZone(timeZone, true);
                            } catch (ApiException e) {
                                e.printStackTrace();
                                applyTimeZone("", true);
                            }
                        } else {
                            applyTimeZone(timeZone, false);
                        }
                        callQueue.post(new Runnable() {
                            @Override
                            public void run() {
                                final Activity activity = hostActivity;
                                if (activity != null && !activity.isFinishing()) {
                                    // Same condition as the voice path: the confirmation dialog
                                    // appears only when both checks return true.
                                    if (!ConversationAdapter.lookupKeyword(contactId) || !ConversationAdapter.needsMidnightCall(activity, loginEntry.hid, contactId)) {
                                        launchVideoCall();
                                        reportVideoCall();
                                    } else {
                                        ConfirmDialog dialog = new ConfirmDialog(activity);
                                        dialog.setTitle(activity.getResources().getString(R.string.sn));
                                        dialog.setMessage(activity.getResources().getString(R.string.sm));
                                        dialog.setButtonColors(1, 2);
                                        dialog.setPositiveButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                            }
                                        });
                                        // As in the voice path, only this button goes on to start
                                        // and report the video call. The other button just saves
                                        // the choice.
                                        dialog.setNegativeButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                                launchVideoCall();
                                                reportVideoCall();
                                            }
                                        });
                                        dialog.show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Video counterpart of reportVoiceCall, logging the same events with video in place of voice.
     */
    private void reportVideoCall() {
        Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Video_Contacts");
        ActionTracker.getInstance().setUserProperty("callType", "call_type", "video");
        ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "video");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "call_type", "call_type", "video");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "used_functions", "used_functions", "video");
    }

    /**
     * Starts the voice call on a background thread if the adapter's timing check allows it.
     * Otherwise it only logs that the tap was refused.
     */
    private void launchVoiceCall() {
        if (this.adapter.isRefreshDue()) {
            // The time is stamped before the work is queued, so a second tap is judged against
            // this new time. The stamp lives in the adapter, so any holder that uses the same
            // adapter sees it.
            this.adapter.setLastUpdateTime(System.currentTimeMillis());
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The call starts only if the contact is allowed and the activity is
                        // ready. Exceptions are logged.
                        if (!ContactHelper.checkContactAllowed(onlineView, contactId) || !ActivityStateChecker.checkCallReady(hostActivity)) {
                            return;
                        }
                        CallHelper.startCallWithType(hostActivity, contactId, 1, false, false);
                    } catch (Exception e) {
                        FileLogger.info("start voice call failed: " + e);
                        e.printStackTrace();
                    }
                }
            });
            return;
        }
        FileLogger.info("cant response action,return. voice call");
    }

    /**
     * Shows a masked name from the direct lookup at once. If that lookup finds no contact, a
     * background getContact follows, and its masked display name replaces the text only if
     * nameView's tag still holds this id. This way a recycled row never shows another contact's
     * name.
     */
    private void bindContactName(final ContactCardItem item) {
        ContactEntry contact = this.contactStore.getContactDirect(item.subtitle);
        this.nameView.setTag(item.subtitle);
        String name = ContactHelper.maskContactName(item.subtitle, contact);
        this.nameView.setText(name);
        if (contact == null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry contact = contactStore.getContact(item.subtitle);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (contact != null && item.subtitle.equals(nameView.getTag())) {
                                nameView.setText(contact.getMaskedDisplayName());
                            }
                        }
                    });
                }
            });
        }
    }

    private void bindAvatar(final ContactCardItem item) {
        Bitmap bm;
        // System accounts use a bundled drawable. Everyone else uses the cached rounded thumbnail,
        // which may be null.
        if (AccountUtils.isSystemAccount(item.subtitle)) {
            bm = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.ahx);
        } else {
            bm = this.contactStore.getCachedRadiusThumb(item.subtitle);
        }
        this.avatarView.setTag(item.subtitle);
        this.avatarView.setImageBitmap(bm);
        // A null bitmap shows the av2 placeholder, then loads the thumbnail on executor. The
        // result is applied only if avatarView's tag still matches, the same guard as in
        // bindContactName.
        if (bm == null) {
            this.avatarView.setImageResource(R.drawable.av2);
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bm = contactStore.getRadiusThumb(item.subtitle);
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (bm != null && item.subtitle.equals(avatarView.getTag())) {
                                avatarView.setImageBitmap(bm);
                            }
                        }
                    });
                }
            });
        }
    }

    private void bindOnlineState(ContactCardItem item) {
        // The badge is updated only when debugEnabled is set, and otherwise keeps whatever
        // visibility it had. A null state counts as offline.
        if (DalvenoApplication.debugEnabled) {
            OnlineStateEntry state = this.contactStore.getOnlineState(item.subtitle);
            if (state == null || !state.online) {
                this.onlineView.setVisibility(View.GONE);
            } else {
                this.onlineView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same timing check and stamp as launchVoiceCall. It returns without starting if the
     * contact check or the activity check fails, and logs any exception.
     */
    private void launchVideoCall() {
        if (this.adapter.isRefreshDue()) {
            this.adapter.setLastUpdateTime(System.currentTimeMillis());
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!ContactHelper.checkContactAllowed(onlineView, contactId) || !ActivityStateChecker.checkCallReady(hostActivity)) {
                            return;
                        }
                        CallHelper.startVoiceCallChecked(hostActivity, contactId, false);
                    } catch (Exception e) {
                        FileLogger.info("start video call failed: " + e);
                        e.printStackTrace();
                    } finally {
                        // A UI callback is posted on every path
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                final Activity activity = hostActivity;
                                if (activity != null && !activity.isFinishing()) {
                                    return;
                                }
                            }
                        });
                    }
                }
            });
            return;
        }
        FileLogger.info("cant response action, return. video call");
    }

    /**
     * Resumes the call that a permission request paused. A result counts as granted only when the
     * array is non-empty and its first entry is 0 (PERMISSION_GRANTED); a denial or an empty array
     * ends the flow. Unknown request codes are ignored.
     */
    public void onPermissionResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startVoiceCall();
                    return;
                }
                return;
            case 2048:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startVideoCall();
                    return;
                }
                return;
            case 16:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    // Audio may already be granted, in which case the request returns false and
                    // the video call starts at once. Otherwise the flow waits for code 2048.
                    if (!PermissionChecker3.requestRecordAudioFragmentAlt(this.fragment, 2048)) {
                        startVideoCall();
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
