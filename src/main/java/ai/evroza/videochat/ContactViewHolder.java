/*
 * Row holder that shows one MessageItem: a highlighted name, the avatar, a status line from the
 * message linked by the contact's call header uuid, voice and video call buttons, and a time icon
 * for the contact's local hour. bindItem stores the record, tags views for stale-result checks,
 * and fills each part, loading the linked message on a worker thread when it is not already
 * stored. A tap on the row opens a profile call log screen. A call button first runs permission
 * requests, then takes either a group-call path for ids matched by PhoneNumberHelper or a login
 * check. After the login check, the UI thread shows an optional confirm dialog, then sends the
 * call request and records analytics. The contact's time zone drives refreshTimeDisplay, which
 * sets the time icon and ConversationAdapter's call flag, and in one hour range reposts itself
 * every minute.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ai.evroza.videochat.FtsSearchEntry.MessageItem;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The same instance serves as click listener for the row, the voice button and the video button;
 * onClick tells them apart by identity.
 */
public class ContactViewHolder extends BaseContactViewHolder implements View.OnClickListener {
    /**
     * contact whose data is shown by current view holder
     */
    public MessageItem item;

    /**
     * avatar of contact associated with current view holder
     */
    public ImageView avatarView;

    public ImageView badgeView;

    /**
     * name of target contact associated with this view holder
     */
    public TextView nameView;
    /**
     * Id of the bound contact, copied from item in bindItem and read by the click, call and
     * time-zone code.
     */
    public String userId;
    private ImageView voiceButton;
    private ImageView videoButton;

    private ImageView statusIcon;
    private TextView statusView;

    private ImageView timeView;
    /**
     * The bound record; its msgId is used as the search text to highlight in the name.
     */
    private FtsRecord viewHolderData;

    /**
     * Null when the contact has no stored time zone, which stops refreshTimeDisplay before it
     * touches the view.
     */
    private TimeZone timeZone;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * A single reused task, so refreshTimeDisplay can cancel a pending repost with removeCallbacks
     * before it schedules the next one.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshTimeDisplay();
        }
    };

    /**
     * Views are looked up once here and reused on every bind.
     */
    public ContactViewHolder(Activity activity, ChatDataSource dataSource, BaseFragment2 lifecycleState, LoginEntry loginInfo, MessageStore messageRepository, ContactManager imageCache, AppSettings connectionHelper, ViewGroup parent, int viewType, LayoutInflater inflater, int resId) {
        super(activity, dataSource, lifecycleState, loginInfo, messageRepository, imageCache, connectionHelper, parent, viewType, inflater, resId);

        avatarView = (ImageView) rootView.findViewById(R.id.cn);

        badgeView = (ImageView) rootView.findViewById(R.id.a0m);

        nameView = (TextView) rootView.findViewById(R.id.amr);

        voiceButton = (ImageView) rootView.findViewById(R.id.ag7);
        videoButton = (ImageView) rootView.findViewById(R.id.ag6);

        statusIcon = (ImageView) rootView.findViewById(R.id.mh);
        statusView = (TextView) rootView.findViewById(R.id.mi);

        timeView = (ImageView) rootView.findViewById(R.id.acr);
    }

    @Override
    public void bindItem(final FtsRecord ftsRecord, int position) {
        viewHolderData = ftsRecord;
        // The record's entry data must be a MessageItem, or this cast throws.
        item = (MessageItem) ftsRecord.entry.data;
        userId = item.contactId;
        // onClick reads this tag to find which item a row tap refers to.
        rootView.setTag(R.id.ayq, item);

        // name
        showItemName(item);

        // voice button
        applyVisibility(voiceButton, View.VISIBLE);
        voiceButton.setImageResource(R.drawable.hd);

        // video button
        if (VideoSupportUtils.getUnsupportedReason() == 0) {
            applyVisibility(videoButton, View.VISIBLE);
            videoButton.setImageResource(R.drawable.he);
        } else {
            applyVisibility(videoButton, View.GONE);
        }

        // refreshTimeDisplay compares this tag with userId and updates the icon only on a match;
        // the icon starts hidden on each bind, so a reused row loses the previous contact's icon.
        timeView.setTag(userId);
        timeView.setVisibility(View.GONE);
        // Ids matched by isNumber802Or803 get no time lookup, so their icon stays hidden.
        if (!PhoneNumberHelper.isNumber802Or803(userId)) {
            loadTimeZone(userId);
        }

        // bind click event
        rootView.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
    }

    private void showItemName(MessageItem item) {
        // Chooses which text to highlight. If the lower-cased title contains the key it is used;
        // otherwise non-empty content containing the key is used; otherwise the title again. For
        // example, with title "Anna", content "Hello there" and key "hello", the content is
        // highlighted and shown in nameView.
        String highlightKey = viewHolderData.msgId;
        if (item.title.toLowerCase().contains(highlightKey)) {
            SpannableStringBuilder nameBuilder = SearchTextUtils.highlightKeyword(item.title, highlightKey);
            nameView.setText(nameBuilder);
        } else {
            if (!TextUtils.isEmpty(item.content) && item.content.toLowerCase().contains(highlightKey)) {
                SpannableStringBuilder nameBuilder = SearchTextUtils.highlightKeyword(item.content, highlightKey);
                nameView.setText(nameBuilder);
            } else {
                SpannableStringBuilder nameBuilder = SearchTextUtils.highlightKeyword(item.title, highlightKey);
                nameView.setText(nameBuilder);
            }
        }

        final String contactId = item.contactId;
        // The tag lets the worker-thread message load below confirm that this view still belongs
        // to contactId.
        statusView.setTag(contactId);

        loadAvatar(contactId, avatarView, 0);

        // With no call header uuid, the status icon and text are cleared.
        final String uuid = messageRepository.getCallHeaderUuid(contactId);
        // With no call header uuid, the method returns here before any message lookup.
        if (TextUtils.isEmpty(uuid)) {
            statusIcon.setImageDrawable(null);
            statusView.setText("");
            return;
        }

        // A stored message is shown at once; otherwise the load runs on a worker and its result is
        // applied on the main thread, subject to the finished and tag checks.
        MessageEntry stored = messageRepository.loadStoredMessage(uuid);
        if (null != stored) {
            showLastMessage(stored);
        } else {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    final MessageEntry entry = messageRepository.loadMessage(uuid);

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (lifecycleState.isActivityFinished()) {
                                return;
                            }

                            if (contactId.equals(statusView.getTag())) {
                                if (null != entry) {
                                    showLastMessage(entry);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private void showLastMessage(MessageEntry entry) {
        if (entry == null) {
            return;
        }
        // Default colors are set first because a recycled row may still carry the type 4 colors.
        statusView.setTextColor(activity.getResources().getColor(R.color.fj));
        nameView.setTextColor(activity.getResources().getColor(R.color.fd));
        if (DebugFlags.DEBUG){
            FileLogger.info("entry = " + entry.toString());
        }
        // Types 1 to 4 each pick an icon and a label string, and type 4 also recolors both texts;
        // for example, type 2 shows au9 with string b8. Any other type leaves the icon and text
        // from the earlier bind.
        switch (entry.type) {
            case 1:
                showMessageStatus(R.drawable.au_, R.string.b6, entry);
                break;

            case 2: {
                showMessageStatus(R.drawable.au9, R.string.b8, entry);
                break;
            }

            case 3: {
                showMessageStatus(R.drawable.atw, R.string.b7, entry);
                break;
            }

            case 4: {
                statusView.setTextColor(activity.getResources().getColor(R.color.ga));
                nameView.setTextColor(activity.getResources().getColor(R.color.ga));
                showMessageStatus(R.drawable.aui, R.string.b5, entry);
                break;
            }

            default: {
                break;
            }
        }
    }

    private void showMessageStatus(int statusIconId, int statusViewId, MessageEntry entry) {
        Drawable icon = AppContext.getContext().getResources().getDrawable(statusIconId);
        statusIcon.setImageDrawable(icon);

        // The status text is the label, a comma and a space, then the timestamp formatted by
        // TimeFormatter with the date included.
        String description = AppContext.getContext().getString(statusViewId) + ", " + TimeFormatter.formatTimeWithDate(activity, entry.timestamp, true);
        if (DebugFlags.DEBUG) {
            FileLogger.info("entry timeStamp = " + entry.timestamp);
            FileLogger.info("entry timeStamp des = " + description);
        }
        this.statusView.setText(description);
    }

    @Override
    public void onClick(View view) {
        // The broadcast goes out for every click, including row taps that return early below.
        BroadcastHelper.send("fts.action.CLICK_HEADER");
        MessageItem item;

        if (view == rootView) {
            item = null;

            Object tag = view.getTag(R.id.ayq);
            if (tag != null && tag instanceof MessageItem) {
                item = (MessageItem) tag;
            }

            // A row without a MessageItem tag or a contact id opens nothing.
            if (item == null || TextUtils.isEmpty(item.contactId)) {
                return;
            }

            // Clicks on the row are briefly disabled, so a quick second tap does not open a second
            // screen.
            ViewUtils.disableClickTemporarily(view);

            Bundle argument = new Bundle();
            argument.putString("key.value.hid", item.contactId);
            // The contact id and a flags value of 4 are passed to ProfileCallLogFragment in the
            // bundle.
            argument.putInt("present_flags", 4);
            DalvenoContainerActivity.presentFragmentWithAnim(
                    activity,
                    ProfileCallLogFragment.class,
                    argument,
                    1
            );
        } else if (view == voiceButton) {
            // A true result from the permission request ends the click; the video button checks
            // the camera and then audio the same way.
            if (PermissionChecker3.requestRecordAudio(lifecycleState, 1)) {
                return;
            }

            // Ids matched by isNumber802Or803 go to the group call detail screen and are counted
            // as a voice invite, without the one-to-one call flow.
            if (PhoneNumberHelper.isNumber802Or803(userId)) {
                openChatScreen();
                Analytics.logNetworkEventWithParam(
                        "GroupCallAction",
                        "Callinvite",
                        "Voice_Calltab"
                );
                recordVoiceCall();
                return;
            }

            // Other ids use the one-to-one flow, which checks login on a worker thread before any
            // call is placed.
            startVoiceCall();
        } else if (view == videoButton) {
            if (PermissionChecker3.requestCameraFragment(lifecycleState, 16)) {
                return;
            }

            if (PermissionChecker3.requestRecordAudioFragmentAlt(lifecycleState, 2048)) {
                return;
            }

            if (PhoneNumberHelper.isNumber802Or803(userId)) {
                openChatScreen();
                Analytics.logNetworkEventWithParam(
                        "GroupCallAction",
                        "Callinvite",
                        "Video_Calltab"
                );
                recordVideoCall();
                return;
            }

            startVideoCall();
        }
    }

    private void startVideoCall() {
        // Refreshes the contact's time zone, and through refreshTimeDisplay the time icon and call
        // flag, before the call flow starts.
        loadTimeZone(userId);
        // The worker checks for a logged-in account; with no account manager or no login, nothing
        // is shown and no call is made.
        taskExecutor.submit(new TaskCallback() {
            @Override
            public void execute() {
                UserProfileManager userManager = UserDataManager.getAccountManager();
                if (userManager == null) {
                    return;
                }

                final LoginEntry account = userManager.getLoginEntry();
                if (null == account || !account.isLoggedIn()) {
                    return;
                }

                taskExecutor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        final Activity attachedActivity = activity;

                        if (null == attachedActivity) {
                            return;
                        }

                        // When both ConversationAdapter checks pass for this user, the call waits
                        // for a confirm dialog. Both buttons save the midnight-call flag as true,
                        // but only the positive button requests the call and records analytics.
                        if (ConversationAdapter.lookupKeyword(userId)
                                && ConversationAdapter.needsMidnightCall(attachedActivity, account.hid, userId)) {
                            ConfirmDialog dialog = new ConfirmDialog(attachedActivity);
                            dialog.setTitle(attachedActivity.getResources().getString(R.string.sn));
                            dialog.setMessage(attachedActivity.getResources().getString(R.string.sm));
                            dialog.setButtonStyle(1, 2);
                            dialog.setNegativeButton(attachedActivity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(attachedActivity, account.hid, userId, true);
                                }
                            });

                            dialog.setPositiveButton(attachedActivity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(attachedActivity, account.hid, userId, true);
                                    requestVideoCall();

                                    Analytics.logNetworkEventWithParam(
                                            "CallAction_1v1",
                                            "Callinvite",
                                            "Video_Calltab"
                                    );
                                    recordVideoCall();
                                }
                            });
                            dialog.show();
                        } else {
                            // Without the dialog, the call request and analytics run at once.
                            requestVideoCall();

                            Analytics.logNetworkEventWithParam(
                                    "CallAction_1v1",
                                    "Callinvite",
                                    "Video_Calltab"
                            );
                            recordVideoCall();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets two user properties and logs two events, each with the value "video".
     */
    private void recordVideoCall() {
        FirebaseAnalyticsTracker.getInstance().setUserProperty(
                "callType",
                "call_type",
                "video"
        );
        FirebaseAnalyticsTracker.getInstance().setUserProperty(
                "usedFunctions",
                "used_functions",
                "video"
        );
        Analytics.logAlternateEventWithParam(
                AppContext.getContext(),
                "call_type",
                "call_type",
                "video"
        );
        Analytics.logAlternateEventWithParam(
                AppContext.getContext(),
                "used_functions",
                "used_functions",
                "video"
        );
    }

    private void startVoiceCall() {
        // Same steps as startVideoCall, but requests a voice call and records the "voice"
        // analytics.
        loadTimeZone(userId);
        taskExecutor.submit(new TaskCallback() {
            @Override
            public void execute() {
                UserProfileManager userManager = UserDataManager.getAccountManager();
                if (userManager == null) {
                    return;
                }

                final LoginEntry account = userManager.getLoginEntry();
                if (null == account || !account.isLoggedIn()) {
                    return;
                }

                taskExecutor.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        final Activity attachedActivity = activity;
                        if (null == attachedActivity) {
                            return;
                        }

                        if (ConversationAdapter.lookupKeyword(userId)
                                && ConversationAdapter.needsMidnightCall(attachedActivity, account.hid, userId)) {
                            ConfirmDialog dialog = new ConfirmDialog(attachedActivity);
                            dialog.setTitle(attachedActivity.getResources().getString(R.string.sn));
                            dialog.setMessage(attachedActivity.getResources().getString(R.string.sm));
                            dialog.setButtonStyle(1, 2);
                            dialog.setNegativeButton(attachedActivity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(attachedActivity, account.hid, userId, true);
                                }
                            });

                            dialog.setPositiveButton(attachedActivity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(attachedActivity, account.hid, userId, true);
                                    requestVoiceCall();
                                    Analytics.logNetworkEventWithParam(
                                            "CallAction_1v1",
                                            "Callinvite",
                                            "Voice_Calltab"
                                    );
                                    recordVoiceCall();
                                }
                            });
                            dialog.show();
                        } else {
                            requestVoiceCall();
                            Analytics.logNetworkEventWithParam(
                                    "CallAction_1v1",
                                    "Callinvite",
                                    "Voice_Calltab"
                            );
                            recordVoiceCall();
                        }
                    }
                });
            }
        });
    }

    /**
     * Mirror of recordVideoCall with the value "voice".
     */
    private void recordVoiceCall() {
        FirebaseAnalyticsTracker.getInstance().setUserProperty(
                "callType",
                "call_type",
                "voice"
        );
        FirebaseAnalyticsTracker.getInstance().setUserProperty(
                "usedFunctions",
                "used_functions",
                "voice"
        );
        Analytics.logAlternateEventWithParam(
                AppContext.getContext(),
                "call_type",
                "call_type",
                "voice"
        );
        Analytics.logAlternateEventWithParam(
                AppContext.getContext(),
                "used_functions",
                "used_functions",
                "voice"
        );
    }

    private void openChatScreen() {
        // The group call detail screen opens only if ArrayUtils allows this contact, checked
        // against the window's decor view.
        if (!ArrayUtils.checkContactAllowed(activity.getWindow().getDecorView(), userId)) {
            return;
        }

        GroupCallDetailFragment.showGroupCallDetails(activity, userId, 2, 1);
    }

    private void requestVoiceCall() {
        FileLogger.info("cant response action,return. voice call");
        // canRespondToAction gates repeated requests; the time is recorded before the worker
        // starts, which updates the state that gate reads through dataSource.
        if (!dataSource.canRespondToAction()) {
            return;
        }
        dataSource.setLastActionTime(System.currentTimeMillis());
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a worker. The contact must be allowed and the activity ready for a
                    // call; any exception is logged rather than passed on.
                    if (!ArrayUtils.checkContactAllowed(nameView, userId)) {
                        return;
                    }

                    if (!ActivityStateChecker.checkCallReady(activity)) {
                        return;
                    }

                    final boolean asCaller = false;
                    final boolean needVideo = false;
                    // Call type 1, not as caller and without video.
                    AudioFocusState.startCallWithType(activity, userId, 1, asCaller, needVideo);
                } catch (Exception ex) {
                    FileLogger.info("start voice call failed: " + ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    private void requestVideoCall() {
        // Same gate and time stamp as requestVoiceCall; the rejection is logged here only when the
        // gate refuses.
        if (!dataSource.canRespondToAction()) {
            FileLogger.info("cant response action, return. video call");
            return;
        }

        dataSource.setLastActionTime(System.currentTimeMillis());
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ArrayUtils.checkContactAllowed(nameView, userId)) {
                        return;
                    }

                    if (!ActivityStateChecker.checkCallReady(activity)) {
                        return;
                    }

                    // Runs after the same contact and readiness checks as the voice path.
                    AudioFocusState.startVoiceCallChecked(activity, userId, false);
                } catch (Exception ex) {
                    FileLogger.info("start video call failed: " + ex);
                    ex.printStackTrace();
                } finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            final Activity currentActivity = activity;
                            if (currentActivity == null || currentActivity.isFinishing()) {
                                return;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * load time zone information of a contact
     *
     * @param userId {@link #userId}
     */
    private void loadTimeZone(final String userId) {
        // An empty id or a missing data source leaves the previous timeZone value unchanged.
        if (TextUtils.isEmpty(userId) || dataSource == null) {
            return;
        }

        if (PhoneNumberHelper.isNumber802Or803(this.userId)) {
            return;
        }

        String timeZone = dataSource.getTimeZone(userId);

        // A missing zone clears timeZone, so later refreshes do nothing until a zone is applied.
        if (TextUtils.isEmpty(timeZone)) {
            this.timeZone = null;
            return;
        }

        applyTimeZone(timeZone);
    }

    /**
     * apply time zone information to time format
     *
     * @param timeZone - current time zone of {@link #userId}
     */
    private void applyTimeZone(String timeZone) {
        // The stored value is appended to "GMT"; for example, "+8" becomes "GMT+8". Java's
        // TimeZone falls back to GMT for an ID it cannot parse.
        this.timeZone = TimeZone.getTimeZone("GMT" + timeZone);
        this.timeFormat.setTimeZone(this.timeZone);

        refreshTimeDisplay();
    }

    private void refreshTimeDisplay() {
        final Activity attachedActivity = activity;
        if (null == attachedActivity || attachedActivity.isFinishing()) {
            return;
        }

        // With no zone applied, the icon keeps the state bindItem left, which is hidden.
        if (null == timeFormat || null == timeZone) {
            return;
        }

        // A missing tag or a non-String tag also skips every update below.
        Object tag = timeView.getTag();
        // only update UI when current view holder is correctly bound to target item
        if (null != tag && tag instanceof String) {
            if (!userId.equals((String) tag)) {
                return;
            }

            if (PhoneNumberHelper.isNumber802Or803(userId)) {
                timeView.setVisibility(View.GONE);
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(timeZone);
            // The hour is read from the current time in the contact's zone.
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

            // Hours 0 to 4 show the icon and set the call flag; for example, 02:30 at the contact
            // shows the icon with the flag true. No repost is scheduled in this branch.
            if ((hourOfDay >= 0 && hourOfDay < 5) || hourOfDay == 24) {
                timeView.setVisibility(View.VISIBLE);
                timeView.setImageResource(R.drawable.afa);

                ConversationAdapter.setCallFlag(userId, true);
            } else if (hourOfDay >= 7 && hourOfDay < 19) {
                ConversationAdapter.setCallFlag(userId, false);

                timeView.setImageResource(0);
                timeView.setVisibility(View.GONE);
            } else {
                // Hours 5, 6 and 19 to 23 show the icon with the flag false, then schedule the
                // next refresh.
                timeView.setVisibility(View.VISIBLE);
                timeView.setImageResource(R.drawable.afa);

                ConversationAdapter.setCallFlag(userId, false);

                long oGMT08 = calendar.getTimeInMillis();
                // refresh again at the start of the next minute
                calendar.add(Calendar.MINUTE,1);
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MILLISECOND,0);
                // The delay runs to the next whole minute; for example, at 20:15:42.300 the
                // calendar moves to 20:16:00.000, which gives 17,700 ms.
                final long nextDelay = calendar.getTimeInMillis() - oGMT08;
                // Any pending refresh is removed first, so a rebind or a repeated call leaves only
                // one refresh scheduled.
                rootView.removeCallbacks(refreshTask);
                rootView.postDelayed(refreshTask, nextDelay);
            }
        }
    }
}
