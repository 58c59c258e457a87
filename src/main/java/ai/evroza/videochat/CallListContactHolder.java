/*
 * A call-list row that shows a contact's avatar, masked name, online-state icon, the type and time
 * of the last call record, and a moon icon when the contact's local hour is outside 7 to 19. bind
 * fills what the caches already hold, then loads anything missing on a worker thread and posts it
 * back only while the avatar view's tag still holds the same hid. Taps open the profile or place
 * voice and video calls after permission checks. Numbers that pass isNumber802Or803 open group
 * call details instead of a 1:1 call. A long press offers deleting the contact's call logs.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CallListContactHolder extends BaseContactHolder implements View.OnClickListener, View.OnLongClickListener {

    //================= handle night mode
    public ImageView nightIcon;
    /**
     * Null until loadTimeZone finds a non-empty offset for the peer; refreshNightIcon does nothing
     * while it is null.
     */
    private TimeZone timeZone;
    /**
     * Given the peer's zone in applyTimeZone; refreshNightIcon only checks it for null and reads
     * the hour from a Calendar instead.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Posted on itemView by refreshNightIcon to fire at the next whole minute; bind removes it so
     * a recycled row stops ticking for the previous contact.
     */
    private Runnable timeRefresher = new Runnable() {
        @Override
        public void run() {
            refreshNightIcon();
        }
    };

    /**
     * Rebuilt on every bind with the current activity; startVoiceCall and startVideoCall submit
     * their login check to it and post the dialog step through it.
     */
    private TaskRunner actionExecutor;

    private ImageView voiceCallButton, videoCallButton;
    private ImageView messageTypeIcon;
    private TextView statusText;

    public ImageView avatarView;
    public ImageView levelIcon;
    public TextView nameText;


    public CallListContactHolder(Activity activity,
                                 CallListFragment listFragment,
                                 LastSeenFeed lastSeenFeed,
                                 WorkerPool workerPool,
                                 ContactManager contactManager,
                                 MessageStore messageStore,
                                 AppSettings appSettings,
                                 ViewGroup parent,
                                 int itemType,
                                 LayoutInflater inflater,
                                 int tabIndex) {
        super(activity, listFragment, lastSeenFeed, contactManager, messageStore, appSettings, parent, itemType, inflater, tabIndex);
        avatarView = (ImageView) itemView.findViewById(R.id.cn);
        levelIcon = (ImageView) itemView.findViewById(R.id.a0m);
        nameText = (TextView) itemView.findViewById(R.id.amr);

        voiceCallButton = (ImageView) itemView.findViewById(R.id.ag7);
        videoCallButton = (ImageView) itemView.findViewById(R.id.ag6);
        messageTypeIcon = (ImageView) itemView.findViewById(R.id.mh);
        statusText = (TextView) itemView.findViewById(R.id.mi);
        nightIcon = (ImageView) itemView.findViewById(R.id.acr);

    }

    /**
     * Hid of the bound item, read later by the click handlers, the night-icon refresh and
     * deleteRecord.
     */
    public String peerHid;

    @Override
    public void bind(final RecommendItem recommendItem, final int position) {
        // Set first, because loadTimeZone and the call paths below read peerHid rather than the
        // item.
        peerHid = recommendItem.label;

        // Stored under R.id.ayq so onClick can get the item back from the row view without a
        // field.
        itemView.setTag(R.id.ayq, recommendItem);

        bindContact(recommendItem);

        setVisibilityIfChanged(voiceCallButton, View.VISIBLE);
        voiceCallButton.setImageResource(R.drawable.hd);

        // Video is offered only when getUnsupportedReason returns 0; any other reason hides the
        // button for this row.
        if (VideoSupportUtils.getUnsupportedReason() == 0) {
            setVisibilityIfChanged(videoCallButton, View.VISIBLE);
            videoCallButton.setImageResource(R.drawable.he);
        } else {
            setVisibilityIfChanged(videoCallButton, View.GONE);
        }
        // The tag ties the icon to this hid; refreshNightIcon stops when the tag and peerHid
        // differ.
        nightIcon.setTag(peerHid);
        // Drops a refresh still pending from the row's previous binding, and the icon stays hidden
        // until a zone is loaded.
        itemView.removeCallbacks(timeRefresher);
        nightIcon.setVisibility(View.GONE);
        // Numbers that pass isNumber802Or803 never load a zone, so their night icon stays hidden.
        if (!PhoneNumberHelper.isNumber802Or803(peerHid)) {
            // It will refresh night mode data
            loadTimeZone(peerHid);
        }

        actionExecutor = new TaskRunner(activity);

        // One listener serves all four views; onClick tells them apart by identity.
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        voiceCallButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);
    }

    /**
     * Fills the row from synchronous caches first. If the thumb, the contact or the last call
     * message is missing, only the missing pieces are loaded on a worker thread and applied on the
     * main thread. One-element arrays let the anonymous runnables read these values, and let them
     * replace the call header uuid.
     */
    private void bindContact(final RecommendItem recommendItem) {
        final String hid = recommendItem.label;
        final Bitmap[] avatarBitmap = {contactManager.getCachedRadiusThumb(hid)};
        // The avatar tag is the staleness key: the main-thread callback below drops its results
        // once the row is bound to another hid.
        avatarView.setTag(hid);
        if (avatarBitmap[0] != null) {
            avatarView.setImageBitmap(avatarBitmap[0]);
        } else {
            // Placeholder when no thumb is cached, so a recycled row does not keep the previous
            // contact's picture.
            avatarView.setImageResource(R.drawable.av2);
        }

        final ContactEntry[] contact = {contactManager.getContactDirect(hid)};
        if(contact[0] != null){

            String name = ContactHelper.maskContactName(hid, contact[0]);

            nameText.setText(name);

            levelIcon.setImageResource(ContactHelper.getOnlineIcon(contact[0].stateCode));

            // The state icon shows only for stateCode above 0; zero or below hides it.
            setVisibilityIfChanged(levelIcon, (contact[0].stateCode > 0) ? View.VISIBLE : View.GONE);
        }

        // The call header uuid names the stored message for the last call; when it is empty, no
        // message is looked up here.
        final String[] callHeaderUuid = {messageStore.getCallHeaderUuid(hid)};
        MessageEntry message = null;
        if(!TextUtils.isEmpty(callHeaderUuid[0])){
            message = messageStore.loadStoredMessage(callHeaderUuid[0]);
        }
        final MessageEntry[] entry = {message};
        if(entry[0] != null){
            showMessageStatus(entry[0]);
        }

        // Any one missing piece starts the load; pieces already shown stay null in the worker and
        // are not reapplied.
        if (avatarBitmap[0] == null || contact[0] == null || entry[0] == null) {

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {

                    Bitmap bitmap = avatarBitmap[0] == null ? contactManager.getRadiusThumb(hid) : null;
                    ContactEntry entry1 = contact[0] == null ? contactManager.getContact(hid) : null;
                    MessageEntry loadedEntry = null;
                    if(entry[0] == null){
                        // No cached uuid: read it from the store, then try loadStoredMessage and
                        // fall back to loadMessage.
                        if(TextUtils.isEmpty(callHeaderUuid[0])){
                            callHeaderUuid[0] = messageStore.readCallHeaderUuid(hid);
                        }
                        loadedEntry = messageStore.loadStoredMessage(callHeaderUuid[0]);
                        if(loadedEntry == null){
                            loadedEntry = messageStore.loadMessage(callHeaderUuid[0]);
                        }
                    }
                    final MessageEntry shownEntry = loadedEntry;

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Results are dropped if the fragment's activity is gone or the row
                            // now shows another hid.
                            if (listFragment.isActivityGone() || !hid.equals(avatarView.getTag())) {
                                return;
                            }
                            if (bitmap != null) {
                                avatarView.setImageBitmap(bitmap);
                            }
                            if(entry1 != null){
                                // The name comes from getMaskedDisplayName here, and the state
                                // icon keeps what the first pass set.
                                nameText.setText(entry1.getMaskedDisplayName());
                            }
                            if(shownEntry != null) {
                                showMessageStatus(shownEntry);
                            }

                        }
                    });
                }
            });
        }
    }

    /**
     * Resets both text colours first, because a recycled row may still carry the type 4 colours.
     * Types 1 to 3 set an icon and a label; type 4 also paints both texts R.color.gh. Any other
     * type leaves the icon and status text as they were.
     */
    private void showMessageStatus(MessageEntry entry) {
        if (entry == null) {
            return;
        }
        statusText.setTextColor(activity.getResources().getColor(R.color.fg));
        nameText.setTextColor(activity.getResources().getColor(R.color.eu));
        if (DebugFlags.enabled) {
            FileLogger.info("entry = " + entry.toString());
        }
        switch (entry.type) {
            case 1:
                showMessageType(R.drawable.au_, R.string.b6, entry);
                break;
            case 2:
                showMessageType(R.drawable.au9, R.string.b8, entry);
                break;
            case 3:
                showMessageType(R.drawable.atw, R.string.b7, entry);
                break;
            case 4:
                statusText.setTextColor(activity.getResources().getColor(R.color.gh));
                nameText.setTextColor(activity.getResources().getColor(R.color.gh));
                showMessageType(R.drawable.aui, R.string.b5, entry);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the status as the type label, a comma and a space, then the entry's timestamp
     * formatted with its date by FormatUtils.
     */
    private void showMessageType(int iconId, int stringId, MessageEntry entry) {
        Drawable drawable = AppContext.getContext().getResources().getDrawable(iconId);
        messageTypeIcon.setImageDrawable(drawable);
        String msg = AppContext.getContext().getString(stringId) + ", " + FormatUtils.formatTimeWithDate(activity, entry.timestamp, false);
        if (DebugFlags.enabled) {
            FileLogger.info("entry timeStamp = " + entry.timestamp);
            FileLogger.info("entry timeStamp des = " + msg);
        }
        statusText.setText(msg);
    }

    /**
     * Three branches by view identity: the row opens the profile, and the two buttons start the
     * call flows.
     */
    @Override
    public void onClick(View view) {
        if (view == itemView) {// open contact profile
            // A missing or wrong tag, or an empty label, ends the tap without action.
            Object tag = view.getTag(R.id.ayq);
            RecommendItem recommendItem = null;
            if (tag instanceof RecommendItem) {
                recommendItem = (RecommendItem) tag;
            }
            if (recommendItem == null) {
                return;
            }
            final String hid = recommendItem.label;
            if (TextUtils.isEmpty(hid)) {
                return;
            }
            ViewUtils.disableClickTemporarily(view);
            Bundle extras = new Bundle();
            // The profile screen receives the hid under "key.value.hid" and present_flags 4.
            extras.putString("key.value.hid", hid);
            extras.putInt("present_flags", 4);
            DalvenoContainerActivity.presentFragmentWithAnim(activity, ProfileCallLogFragment.class, extras, 1);
        } else if (view == voiceCallButton) {
            // The holder registers with lastSeenFeed before asking. A true return from the request
            // means it is still pending, and the call then resumes from onPermissionResult with
            // code 1.
            lastSeenFeed.setPermissionListener(this);
            if (!PermissionChecker3.requestRecordAudio(listFragment, 1)) {
                // Numbers that pass isNumber802Or803 open group call details and log group
                // analytics instead of a 1:1 voice call.
                if (PhoneNumberHelper.isNumber802Or803(peerHid)) {
                    showGroupCallInvite();
                    Analytics.logNetworkEventWithParam("GroupCallAction", "Callinvite", "Voice_Calltab");
                    reportVoiceCall();
                } else {
                    startVoiceCall();
                }
            }
        } else if (view == videoCallButton) {
            lastSeenFeed.setPermissionListener(this);
            // Video needs the camera (code 16) and then audio (code 2048); a pending request stops
            // here, and onPermissionResult continues the chain with the matching code.
            if (!PermissionChecker3.requestCameraFragment(listFragment, 16)) {
                if (!PermissionChecker3.requestRecordAudioFragmentAlt(listFragment, 2048)) {
                    if (PhoneNumberHelper.isNumber802Or803(peerHid)) {
                        showGroupCallInvite();
                        Analytics.logNetworkEventWithParam("GroupCallAction", "Callinvite", "Video_Calltab");
                        reportVideoCall();
                    } else {
                        startVideoCall();
                    }
                }
            }
        }
    }

    /**
     * Reloads the peer's zone, then checks on actionExecutor that an account manager exists and is
     * logged in; if not, nothing happens and the user sees nothing. Otherwise it posts a step that
     * either asks for confirmation or starts the call right away.
     */
    private void startVideoCall() {
        loadTimeZone(peerHid);
        actionExecutor.submit(new TaskCallback() {

            @Override
            public void onExecute() {
                final UserProfileManager accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    return;
                }

                actionExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity1 = activity;
                        if (activity1 == null) {
                            return;
                        }

                        // The dialog appears only when lookupKeyword and needsMidnightCall both
                        // hold for this login and peer.
                        if (ConversationAdapter.lookupKeyword(peerHid) && ConversationAdapter.needsMidnightCall(activity1, loginEntry.hid, peerHid)) {
                            ConfirmDialog dialog = new ConfirmDialog(activity1);
                            dialog.setTitle(activity1.getResources().getString(R.string.sn));
                            dialog.setMessage(activity1.getResources().getString(R.string.sm));
                            dialog.setButtonStyle(1, 2);
                            dialog.setPositiveButton(activity1.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The positive button only saves the choice; it places no
                                    // call.
                                    ConversationAdapter.saveMidnightCall(activity1, loginEntry.hid, peerHid, true);
                                }
                            });
                            dialog.setNegativeButton(activity1.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The negative button saves the same choice and then places
                                    // the video call.
                                    ConversationAdapter.saveMidnightCall(activity1, loginEntry.hid, peerHid, true);
                                    responseVideoCall();
                                    Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_Calltab");
                                    reportVideoCall();
                                }
                            });
                            dialog.show();
                        } else {
                            responseVideoCall();
                            Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_Calltab");
                            reportVideoCall();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the "callType" and "usedFunctions" user properties, and logs the two matching events,
     * all with the value "video".
     */
    private void reportVideoCall() {
        String METHOD_VIDEO = "video";
        FirebaseAnalyticsTracker.getInstance().setUserProperty("callType", "call_type", METHOD_VIDEO);
        FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions", "used_functions", METHOD_VIDEO);

        Analytics.logAlternateEventWithParam(AppContext.getContext(), "call_type", "call_type", METHOD_VIDEO);
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "used_functions", "used_functions", METHOD_VIDEO);

    }


    /**
     * Same flow as startVideoCall: zone reload, login check on actionExecutor, an optional
     * confirmation dialog. It ends in responseVoiceCall and the voice analytics.
     */
    private void startVoiceCall() {
        loadTimeZone(peerHid);
        actionExecutor.submit(new TaskCallback() {

            @Override
            public void onExecute() {
                final UserProfileManager accountManager = UserDataManager.getAccountManager();
                if (accountManager == null) {
                    return;
                }

                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    return;
                }

                actionExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity1 = activity;
                        if (activity1 == null) {
                            return;
                        }

                        if (ConversationAdapter.lookupKeyword(peerHid) && ConversationAdapter.needsMidnightCall(activity1, loginEntry.hid, peerHid)) {
                            ConfirmDialog dialog = new ConfirmDialog(activity1);
                            dialog.setTitle(activity1.getResources().getString(R.string.sn));
                            dialog.setMessage(activity1.getResources().getString(R.string.sm));
                            dialog.setButtonStyle(1, 2);
                            dialog.setPositiveButton(activity1.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The positive button only saves the choice; it places no
                                    // call.
                                    ConversationAdapter.saveMidnightCall(activity1, loginEntry.hid, peerHid, true);
                                }
                            });
                            dialog.setNegativeButton(activity1.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The negative button saves the same choice and then places
                                    // the voice call.
                                    ConversationAdapter.saveMidnightCall(activity1, loginEntry.hid, peerHid, true);
                                    responseVoiceCall();
                                    Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_Calltab");
                                    reportVoiceCall();
                                }
                            });
                            dialog.show();
                        } else {
                            responseVoiceCall();
                            Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_Calltab");
                            reportVoiceCall();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the same two user properties and logs the same two events as reportVideoCall, with the
     * value "voice".
     */
    private void reportVoiceCall() {
        String METHOD_VOICE = "voice";
        FirebaseAnalyticsTracker.getInstance().setUserProperty("callType", "call_type", METHOD_VOICE);
        FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions", "used_functions", METHOD_VOICE);

        Analytics.logAlternateEventWithParam(AppContext.getContext(), "call_type", "call_type", METHOD_VOICE);
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "used_functions", "used_functions", METHOD_VOICE);
    }

    /**
     * The contact check runs on the window's decor view; if it fails, no group screen opens.
     */
    private void showGroupCallInvite() {
        if (!ContactHelper.checkContactAllowed(activity.getWindow().getDecorView(), peerHid)) {
            return;
        }
        GroupCallDetailFragment.showGroupCallDetails(activity, peerHid, 2, 1);
    }


    /**
     * Response voice action
     */
    private void responseVoiceCall() {
        // lastSeenFeed doubles as a throttle: a start goes ahead only while isStale is true. The
        // time is stamped before the worker runs, so a tap that arrives while isStale is false is
        // dropped.
        if (!lastSeenFeed.isStale()) {
            FileLogger.info("cant response action,return. voice call");
            return;
        }
        lastSeenFeed.setLastUpdated(System.currentTimeMillis());
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception is logged; a failed start shows nothing to the user.
                try {
                    // The contact and readiness checks run on the worker thread; the call starts
                    // as type 1 with both flags false.
                    if (!ContactHelper.checkContactAllowed(nameText, peerHid)) {
                        return;
                    }
                    if (!CallReadiness.checkCallReady(activity)) {
                        return;
                    }
                    CallHelper.startCallWithType(activity, peerHid, 1, false, false);
                } catch (Exception e) {
                    FileLogger.info("start voice call failed: " + e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Response video action
     */
    private void responseVideoCall() {
        // Same throttle as responseVoiceCall, sharing the one lastUpdated stamp, so a voice tap
        // also counts against a video tap.
        if (!lastSeenFeed.isStale()) {
            FileLogger.info("cant response action, return. video call");
            return;
        }
        lastSeenFeed.setLastUpdated(System.currentTimeMillis());
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs the contact and readiness checks, then startVoiceCallChecked; any
                    // exception is only logged.
                    if (!ContactHelper.checkContactAllowed(nameText, peerHid)) {
                        return;
                    }
                    if (!CallReadiness.checkCallReady(activity)) {
                        return;
                    }
                    CallHelper.startVoiceCallChecked(activity, peerHid, false);
                } catch (Exception e) {
                    FileLogger.info("start video call failed: " + e);
                    e.printStackTrace();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity1 = activity;
                            if (activity1 != null && !activity1.isFinishing()) {
                                return;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Codes match the requests in onClick. An empty result or a denial does nothing, and unknown
     * codes are ignored.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceCall();
                }
                break;
            case 16:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera granted: audio is requested next, and if that request is pending the
                    // video call waits for code 2048.
                    if (PermissionChecker3.requestRecordAudioFragmentAlt(listFragment, 2048)) {
                        return;
                    }
                    startVideoCall();
                }
                break;
            case 2048:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVideoCall();
                }
                break;
        }
    }

    //=============== Add night mode icon

    private void loadTimeZone(String targetHid) {
        // Needs a non-empty hid and a lastSeenFeed. The group-number test reads this.peerHid, not
        // targetHid. An empty zone string leaves the current zone and icon as they are.
        if (!TextUtils.isEmpty(targetHid) && lastSeenFeed != null) {
            if (PhoneNumberHelper.isNumber802Or803(this.peerHid)) {
                return;
            }
            String timeZone = lastSeenFeed.getTimeZone(targetHid);
            if (TextUtils.isEmpty(timeZone)) {
                return;
            }
            applyTimeZone(timeZone);
        }
    }

    private void applyTimeZone(String timeZone) {
        // The stored offset is put after "GMT": an offset of "+08:00" gives "GMT+08:00". Java's
        // TimeZone returns plain GMT for an ID it cannot parse.
        this.timeZone = TimeZone.getTimeZone(("GMT" + timeZone));
        timeFormat.setTimeZone(this.timeZone);
        refreshNightIcon();
    }

    /**
     * Shows the moon icon from 19:00 to 06:59 in the peer's zone and sets the call flag from 00:00
     * to 04:59. The check repeats each minute only during 19 to 23 and 5 to 6. Example: hour 3
     * shows the icon, sets the flag true and schedules nothing; hour 6 shows the icon, clears the
     * flag and schedules the next check.
     */
    private void refreshNightIcon() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (timeFormat == null || timeZone == null) {
            return;
        }
        Object tagObj = nightIcon.getTag();
        // The tag check stops a refresh meant for a previous binding from touching a recycled row.
        if (tagObj == null || !(tagObj instanceof String)) {
            return;
        }
        String user = (String) tagObj;
        if (!peerHid.equals(user)) {
            return;
        }
        if (PhoneNumberHelper.isNumber802Or803(peerHid)) {
            nightIcon.setVisibility(View.GONE);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Daytime hides the icon and schedules no further check, so the row stops refreshing until
        // it is bound again.
        if (hour >= 7 && hour < 19) {
            ConversationAdapter.setCallFlag(peerHid, false);
            nightIcon.setImageResource(0);
            nightIcon.setVisibility(View.GONE);
            return;
        } else {
            nightIcon.setVisibility(View.VISIBLE);
            nightIcon.setImageResource(R.drawable.afa);
        }
        if ((hour >= 0 && hour < 5) || hour == 24) {
            ConversationAdapter.setCallFlag(peerHid, true);
            return;
        } else {
            ConversationAdapter.setCallFlag(peerHid, false);
        }
        // Next check at the start of the coming minute: at 21:37:42.500, adding a minute gives
        // 21:38:42.500, zeroing seconds and millis gives 21:38:00.000, so the delay is 17500 ms.
        long curTime = cal.getTimeInMillis();
        cal.add(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // start to timer next check
        long nextTimerPoint = cal.getTimeInMillis();
        // Removing first keeps at most one refresher pending per row.
        itemView.removeCallbacks(timeRefresher);
        itemView.postDelayed(timeRefresher, (nextTimerPoint - curTime));
    }

    // delete records by click long click event
    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the row's click does not fire after it.
        showContextMenu(activity, ChatCellView.MessageAction.DELETE_ONLY);
        return true;
    }

    /**
     * Copies the actions, labels each with its text resource, and on a tap runs the choice on a
     * worker thread; only action id 12 deletes. The dialog is shown before it is returned.
     */
    private Dialog showContextMenu(Context context, ChatCellView.MessageAction... actionList) {
        final List<ChatCellView.MessageAction> photoMessageActionList = new ArrayList<>();
        for (ChatCellView.MessageAction item : actionList) {
            photoMessageActionList.add(item);
        }
        ListDialog listDialog = new ListDialog(context);
        List<String> list = new ArrayList<>();
        for (ChatCellView.MessageAction messageAction : photoMessageActionList) {
            list.add(AppContext.getContext().getString(messageAction.getTextRes()));
        }
        listDialog.setItems(list);
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (photoMessageActionList.get(position).getActionId() == 12) {
                            deleteRecord();
                        }
                    }
                });
            }
        });
        listDialog.show();
        return listDialog;
    }

    /**
     * Deletes every call log for peerHid on the calling thread; with no messageStore it does
     * nothing. Nothing here refreshes the list.
     */
    public void deleteRecord() {
        if (messageStore == null) {
            return;
        }
        messageStore.deleteCallLogs(peerHid);
    }
}
