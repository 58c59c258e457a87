/*
 * Shows one contact's profile header above their call history, and lets the user message,
 * voice-call or video-call that contact. onCreateView reads the contact id, wires the list adapter
 * and buttons, and starts two background loads: name and avatar, and for most contacts the
 * contact's last-seen timezone, which drives a header clock that reschedules itself each minute.
 * Background results return through ThreadDispatcher.postToMain and are dropped once the activity
 * is gone. Call taps pass restriction, permission and midnight-mode checks before CallHelper is
 * reached. A broadcast listener, registered in onCreateView and removed in onDestroyView, reloads
 * the list when the call log changes.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.LastSeenEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoShowIconActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileCallLogFragment extends BaseContainerFragment implements View.OnClickListener {
    private ViewGroup rootView;
    private CallLogAdapter callLogAdapter;
    private TextView nameText;
    private TextView subtitleText;
    private ImageView avatarImage;
    private ViewGroup titleContainer;
    /**
     * Read from the "key.value.hid" argument; the adapter, both background loads, every call path
     * and the avatar screen are keyed on it.
     */
    private String contactId;
    private View voiceCallButton;
    private View videoCallButton;
    private View messageButton;
    /**
     * Used only by startVoiceCall and startVideoCall: execute runs the login lookup in onRun, and
     * post hands the dialog-or-call step back. It is built in onCreateView, so the call buttons
     * only work after that.
     */
    private TaskRunner taskQueue;
    private ImageView dayNightIcon;
    private TextView timeText;
    private ViewGroup clockContainer;
    /**
     * The 12/24-hour system setting as last seen; onResume rebinds the call list only when the
     * current setting differs from this.
     */
    private boolean is24HourFormat;

    @Override
    protected void initTitleBar(DalvenoContainerActivity activity, AppBarLayout outerContainer, YCTitleBar titleBar) {
        super.initTitleBar(activity, outerContainer, titleBar);

        // The navigation arrow leaves through presentDefault, the same exit used when the contact
        // id or contact manager is missing.
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        int color = activity.getResources().getColor(R.color.gx);
        setStatusBarColor(color);
    }

    @Override
    public String getPageName() {
        return "profileCallLogs";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Must run first because the adapter, loadContactInfo and loadLastSeen all read contactId.
        // On an empty id presentDefault is called, but view building still carries on with the
        // empty or null id.
        readArguments();
        rootView = (ViewGroup)inflater.inflate(R.layout.pe, viewGroup, false);

        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.ae7);
        // The adapter gets the contact id and this fragment; its loadCallLogs and unregister are
        // called from the broadcast listener and onDestroyView.
        callLogAdapter = new CallLogAdapter(contactId, getActivity(), this);
        recyclerView.setAdapter(callLogAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        nameText = (TextView)rootView.findViewById(R.id.ats);
        subtitleText = (TextView)rootView.findViewById(R.id.atz);
        avatarImage = (ImageView)rootView.findViewById(R.id.a1m);
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)rootView.findViewById(R.id.pa);
        titleContainer = (ViewGroup)rootView.findViewById(R.id.atr);
        voiceCallButton = rootView.findViewById(R.id.b1g);
        videoCallButton = rootView.findViewById(R.id.b1m);
        messageButton = rootView.findViewById(R.id.b1h);
        dayNightIcon = (ImageView)rootView.findViewById(R.id.acs);
        timeText = (TextView)rootView.findViewById(R.id.act);
        clockContainer = (ViewGroup)rootView.findViewById(R.id.acu);

        collapsingToolbarLayout.setContentScrimColor(getResources().getColor(R.color.f6));
        // Created before the buttons get their listeners, so startVoiceCall and startVideoCall
        // never see a null runner.
        taskQueue = new TaskRunner(activity);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DalvenoShowIconActivity.class);
                intent.putExtra("extra_string_account", contactId);
                startActivity(intent);
                // The page animation runs after startActivity so it applies to the transition into
                // the icon screen.
                PageAnimation.pageFinishRight(activity);
            }
        });
        // Started only after nameText, subtitleText, titleContainer and avatarImage are found,
        // because its main-thread callback writes into them.
        loadContactInfo();
        AppBarLayout appBarLayout = (AppBarLayout)rootView.findViewById(R.id.c9);
        // Shrink the name and its left padding while the header collapses
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // -1 marks "not yet read"; the scroll range is captured on the first offset callback
            // and reused for every later one.
            int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                final int MAX_TEXT_SIZE = 20;
                final int MAX_LEFT_MARGIN = 56;
                final int MIN_TEXT_SIZE = 16;
                final int MIN_LEFT_MARGIN = 16;
                float maxLeftMarginPx = ScreenUtils.dpToPxFloat(MAX_LEFT_MARGIN);
                float minLeftMarginPx = ScreenUtils.dpToPxFloat(MIN_LEFT_MARGIN);
                // verticalOffset runs from 0 (expanded) down to -totalScrollRange (collapsed), so
                // deltaLen is the remaining distance to full collapse: totalScrollRange when open,
                // 0 when collapsed. Only the last 140 pixels before collapse are interpolated.
                int deltaLen = totalScrollRange + verticalOffset;
                if (deltaLen >= 0 && deltaLen <= 140) {

                    // Integer steps of 35 pixels give 0 to 4, so the name moves between 16 and 20.
                    // Example: deltaLen 70 gives 70 / 35 = 2, size 18; deltaLen 139 gives 3, size
                    // 19; deltaLen 140 gives 4, size 20.
                    int deltaTextSize = deltaLen / 35;
                    nameText.setTextSize(MIN_TEXT_SIZE + deltaTextSize);

                    // The ratio goes from 0 when collapsed to 1 at 140 pixels away, so padding
                    // slides from the 56 dp margin down to the 16 dp one. Example: if the two
                    // margins come out as 112 and 32 pixels, deltaLen 70 gives ratio 0.5 and
                    // padding 112 - 0.5 * 80 = 72.
                    float ratio = deltaLen / 140f;
                    int leftMarginPx = (int)(maxLeftMarginPx - ratio * (maxLeftMarginPx - minLeftMarginPx));
                    titleContainer.setPadding(leftMarginPx, 0, 0, 0);
                }
                else {
                    // More than 140 pixels from collapse, the header is treated as open: full size
                    // 20 and the small 16 dp margin, which match the interpolated values at
                    // deltaLen 140.
                    nameText.setTextSize(MAX_TEXT_SIZE);
                    titleContainer.setPadding((int)minLeftMarginPx, 0, 0, 0);
                }
            }
        });

        // Initial hide the clock container
        clockContainer.setVisibility(View.INVISIBLE);

        // The last-seen fetch and the clock are skipped for ids that pass any of these three
        // number checks, so for them the clock container stays invisible.
        if (!PhoneNumberHelper.isNumber802Or803(this.contactId)
            && !PhoneNumberHelper.isNumber801(this.contactId)
            && !PhoneNumberHelper.isNumber809Strict(this.contactId)) {
            loadLastSeen(this.contactId);
        }

        voiceCallButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);

        // The action string here must match the one onReceive compares against, or the list never
        // reloads.
        BroadcastHelper.register(callLogReceiver, "action.dalveno_call_log_changed_action");

        // This is the baseline that onResume compares against to detect a change.
        is24HourFormat = DateFormat.is24HourFormat(DalvenoApplication.getAppContext());

        return rootView;
    }

    private void loadLastSeen(final String contId) {
        // With no connection or on 2G nothing is fetched, so timeZone stays null and the clock
        // remains hidden.
        if (!NetworkMonitor.isConnected() || NetworkMonitor.is2G()) {
            return;
        }

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the PriorityThread; a null result means no main-thread post at all.
                final LastSeenEntry entry = LastSeenFetcher.fetchLastSeen(contId, true);

                if (entry != null) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The activity can be cleared or finishing by the time this posted
                            // runnable runs, so applyLastSeen is skipped then.
                            Activity activity = ProfileCallLogFragment.this.activity;
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }

                            applyLastSeen(entry);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called on the main thread from loadLastSeen. It sets the zone and formatter that updateClock
     * needs, then starts the minute loop.
     */
    void applyLastSeen(LastSeenEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.timezone)) {
            return;
        }

        // entry.timezone is appended to "GMT" as an offset. If the result is not a zone ID that TimeZone
        // accepts, Java returns the GMT zone instead of failing. With a null or empty offset the
        // method returns before touching the fields, so the clock stays hidden unless a zone was
        // applied earlier.
        timeZone = TimeZone.getTimeZone("GMT" + entry.timezone);
        // The 24-hour setting is read once, at apply time. Locale.US fixes digits and the AM/PM
        // marker, so the 12-hour pattern yields text such as "7:05 PM".
        if (DateFormat.is24HourFormat(getActivity())) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        } else {
            timeFormat = new SimpleDateFormat("h:mm aa", Locale.US);
        }
        // The formatter renders in the contact's zone, not the device's, which is what makes the
        // shown time the contact's local time.
        timeFormat.setTimeZone(timeZone);

        updateClock();
    }

    /**
     * Both stay null until applyLastSeen succeeds, and updateClock returns early while either is
     * null.
     */
    TimeZone timeZone;
    SimpleDateFormat timeFormat;

    /**
     * One shared instance, reposted by updateClock each minute.
     */
    Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            updateClock();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Only rows of the call list are rebound on a change; timeFormat built by applyLastSeen
        // keeps the pattern chosen when it ran.
        boolean x = DateFormat.is24HourFormat(DalvenoApplication.getAppContext());
        if (x != is24HourFormat) {
            is24HourFormat = x;

            if (callLogAdapter != null) {
                callLogAdapter.notifyDataSetChanged();
            }
        }
    }

    private void updateClock() {
        Activity activity = this.activity;
        // Ends the loop quietly when the activity is gone or no zone has been applied yet; a
        // stopped loop is not reposted.
        if (activity == null || activity.isFinishing() || timeFormat == null || timeZone == null) {
            return;
        }

        // The container starts INVISIBLE in onCreateView and first shows here, after a zone has
        // been applied.
        clockContainer.setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        // Switching the calendar's zone makes HOUR_OF_DAY report the contact's local hour rather
        // than the device's.
        calendar.setTimeZone(timeZone);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Contact hours 7 to 18 show the day icon, 0 to 4 turn midnight mode on with the night
        // icon, and 5, 6 and 19 to 23 show a third icon with midnight mode off. The static
        // midnight flag set here is what startVoiceCall and startVideoCall read to decide on the
        // confirmation dialog. Example: contact hour 2 sets it to true.
        if (hour >= 7 && hour < 19) {
            ConversationAdapter.setMidnightMode(false);
            dayNightIcon.setImageResource(R.drawable.ad3);
        }
        else if ((hour >= 0 && hour < 5) || hour == 24) {
            ConversationAdapter.setMidnightMode(true);
            dayNightIcon.setImageResource(R.drawable.add);
        }
        else {
            ConversationAdapter.setMidnightMode(false);
            dayNightIcon.setImageResource(R.drawable.ad4);
        }

        // The formatter already carries the contact's zone, so the current instant formats as
        // their local time; toUpperCase keeps the marker in upper case.
        timeText.setText(timeFormat.format(new Date(System.currentTimeMillis())).toUpperCase());

        // Taken before the calendar is moved forward, so the delay below is measured from now.
        long nowMs = calendar.getTimeInMillis();

        // Schedule the next update at the start of the next minute
        calendar.add(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Example: at 10:15:42.300 the calendar becomes 10:16:00.000, so delta is 17,700 ms and
        // the next update lands on the minute boundary.
        long delta = calendar.getTimeInMillis() - nowMs;

        // Posting through the view runs the update on the main thread; each run schedules the
        // next, so the clock keeps ticking once started.
        clockContainer.postDelayed(clockUpdater, delta);
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // The "" default covers a missing key; with no arguments at all contactId stays null,
            // and TextUtils.isEmpty catches both cases.
            this.contactId = args.getString("key.value.hid", "");
        }
        if (TextUtils.isEmpty(this.contactId)) {
            presentDefault();
        }
    }

    private void loadContactInfo() {
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                ContactManager contactManager = ServiceLocator.getContactManager();
                if (contactManager != null) {
                    int screenWidth = ScreenUtils.getScreenWidth();
                    // The avatar is cropped to full screen width and the height of the km
                    // dimension to fill the header.
                    int targetHeight = AppContext.get().getResources().getDimensionPixelOffset(R.dimen.km);

                    final ContactEntry contactEntry = contactManager.getContactDirect(contactId);
                    boolean defaultIcon = false;
                    // Lookup order is cached face, then getFace, then the bundled drawable;
                    // defaultIcon is set for any bitmap not taken from the cache and is passed on
                    // to cropCenter.
                    Bitmap bitmap = contactManager.getCachedFace(contactId);
                    if (bitmap == null) {
                        bitmap = contactManager.getFace(contactId);
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(AppContext.get().getResources(), R.drawable.ama);
                        }
                        defaultIcon = true;
                    }
                    final Bitmap avatar = ImageUtils.cropCenter(bitmap, defaultIcon, screenWidth, targetHeight);

                    // Nothing is posted when both results are null; otherwise bindContact
                    // tolerates a null entry and only the avatar is set.
                    if (avatar != null || contactEntry != null) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityGone()) {
                                    return;
                                }
                                bindContact(contactEntry);
                                avatarImage.setImageBitmap(avatar);
                            }
                        });
                    }
                }
                else {
                    // Reached on the background thread when no contact manager is available.
                    presentDefault();
                }
            }
        }).start();
    }

    private void bindContact(ContactEntry contactEntry) {
        if (contactEntry == null) {
            return;
        }

        // Most contacts show the masked display name; ids passing the 802/803 check show the plain
        // name plus a right-hand badge when certified is above 0, and the badge is cleared
        // otherwise.
        String name = contactEntry.getMaskedDisplayName();
        if (PhoneNumberHelper.isNumber802Or803(contactEntry.account)) {
            name = contactEntry.getName();
            if (contactEntry.certified > 0) {
                Drawable icon = activity.getResources().getDrawable(ContactHelper.getOfflineIcon(contactEntry.certified));
                nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            }
            else {
                nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        // The stored name is shown as a labelled subtitle only when it is non-empty and differs
        // from the shown name, e.g. when masking changed it; otherwise the subtitle is removed
        // from layout.
        if (!TextUtils.isEmpty(contactEntry.name) && !contactEntry.name.equals(name)) {
            subtitleText.setText(getString(R.string.gi) + ": " + contactEntry.name);
            subtitleText.setVisibility(View.VISIBLE);
        }
        else {
            subtitleText.setVisibility(View.GONE);
        }
        nameText.setText(name);
    }

    /**
     * This receiver is registered in createView and unregistered in onDestroyView, and it reloads the
     * call log on each change broadcast.
     */
    BroadcastHelper.IntentListener callLogReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            // A null intent is treated as an empty action and ignored.
            String action = intent != null ? intent.getAction() : "";
            if (!"action.dalveno_call_log_changed_action".equals(action)) {
                return;
            }

            if (callLogAdapter != null) {
                callLogAdapter.loadCallLogs();
            }
        }
    };

    /**
     * Either check alone marks the contact as not callable; both call buttons test this first.
     */
    private boolean isRestrictedContact() {
        return AccountUtils.isCallDisabled(contactId) || AccountManager2.isCallDisabled(contactId);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Messaging needs no permission or restriction check and opens the conversation with the
        // keyboard flag set.
        if (v == messageButton) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("extra_action_show_keyboard", true);
            ConversationActivity.start(getActivity(), contactId, bundle);
        }
        else if (v == voiceCallButton) {
            // Restricted contacts cannot be called; only ids passing the 809 check get an
            // explanatory snackbar, others get no feedback.
            if (isRestrictedContact()) {
                if (PhoneNumberHelper.isNumber809(contactId)) {
                    SnackbarUtils.showSnackbar(rootView, R.string.k2, Snackbar.LENGTH_SHORT);
                }
                return;
            }
            // A true return ends this tap before any call starts.
            if (PermissionChecker3.requestRecordAudio(this, 1)) {
                return;
            }
            // Ids passing the 802/803 check open the group call screen instead of a one-to-one
            // call, and log the group event.
            if (PhoneNumberHelper.isNumber802Or803(contactId)) {
                startGroupCall();

                Analytics.logNetworkEventWithParam("GroupCallAction",
                    "Callinvite", "Voice_Calllog");
                logVoiceCallUsage();
            }
            else {
                startVoiceCall();
            }
        }
        else if (v == videoCallButton) {
            if (isRestrictedContact()) {
                if (PhoneNumberHelper.isNumber809(contactId)) {
                    SnackbarUtils.showSnackbar(rootView, R.string.k2, Snackbar.LENGTH_SHORT);
                }
                return;
            }

            // Camera is checked first, then audio; a true return from either ends this tap.
            if (PermissionChecker3.requestCameraFragment(this, 16)) {
                return;
            }

            if (PermissionChecker3.requestRecordAudioFragmentAlt(this, 2048)) {
                return;
            }
            if (PhoneNumberHelper.isNumber802Or803(contactId)) {
                startGroupCall();

                Analytics.logNetworkEventWithParam("GroupCallAction",
                    "Callinvite", "Video_Calllog");
                logVideoCallUsage();
            }
            else {
                startVideoCall();
            }
        }
    }

    /**
     * Looks up the logged-in user through taskQueue, then either starts the call or, during the
     * contact's midnight hours, asks first. Nothing happens if the account manager is missing or
     * the user is not logged in.
     */
    private void startVideoCall() {
        taskQueue.execute(new TaskCallback() {
            @Override
            public void onRun() {
                final UserProfileManager accountManager = ServiceLocator.getAccountManager();
                if (accountManager == null) {
                    return;
                }
                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    return;
                }
                taskQueue.post(new Runnable() {
                    @Override
                    public void run() {

                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // The dialog only appears when updateClock set midnight mode and
                        // needsMidnightCall holds for this user and contact pair. Both buttons
                        // record the choice with saveMidnightCall; only the negative button goes
                        // on to the call and the analytics.
                        if (ConversationAdapter.isMidnightMode()
                            && ConversationAdapter.needsMidnightCall(activity, loginEntry.hid, contactId)) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                            confirmDialog.setTitle(activity.getResources().getString(R.string.sn));
                            confirmDialog.setMessage(activity.getResources().getString(R.string.sm));
                            confirmDialog.setButtonMode(1, 2);
                            confirmDialog.setPositiveButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                }
                            });
                            confirmDialog.setNegativeButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                    runVideoCallCheck();

                                    Analytics.logNetworkEventWithParam("CallAction_1v1",
                                        "Callinvite", "Video_Calllog");
                                    logVideoCallUsage();
                                }
                            });
                            confirmDialog.show();

                        }
                        else {
                            runVideoCallCheck();

                            Analytics.logNetworkEventWithParam("CallAction_1v1",
                                "Callinvite", "Video_Calllog");
                            logVideoCallUsage();
                        }
                    }
                });
            }
        });
    }

    /**
     * Records "video" both as user properties and as two events, under the call-type and
     * used-functions keys.
     */
    private void logVideoCallUsage() {
        FirebaseAnalyticsTracker.getInstance().setUserProperty("callType", "call_type", "video");
        FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "video");
        Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "video");
        Analytics.logAlternateEventWithParam(AppContext.get(), "used_functions", "used_functions", "video");
    }

    /**
     * Same flow as startVideoCall, ending in runVoiceCallCheck and voice analytics.
     */
    private void startVoiceCall() {
        taskQueue.execute(new TaskCallback() {
            @Override
            public void onRun() {
                final UserProfileManager accountManager = ServiceLocator.getAccountManager();
                if (accountManager == null) {
                    return;
                }
                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    return;
                }

                taskQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        if (ConversationAdapter.isMidnightMode()
                            && ConversationAdapter.needsMidnightCall(activity, loginEntry.hid, contactId)) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                            confirmDialog.setTitle(activity.getResources().getString(R.string.sn));
                            confirmDialog.setMessage(activity.getResources().getString(R.string.sm));
                            confirmDialog.setButtonMode(1, 2);
                            confirmDialog.setPositiveButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                }
                            });
                            confirmDialog.setNegativeButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConversationAdapter.saveMidnightCall(activity, loginEntry.hid, contactId, true);
                                    runVoiceCallCheck();

                                    Analytics.logNetworkEventWithParam("CallAction_1v1",
                                        "Callinvite", "Voice_Calllog");
                                    logVoiceCallUsage();
                                }
                            });
                            confirmDialog.show();

                        }
                        else {
                            runVoiceCallCheck();

                            Analytics.logNetworkEventWithParam("CallAction_1v1",
                                "Callinvite", "Voice_Calllog");
                            logVoiceCallUsage();
                        }
                    }
                });
            }
        });
    }

    /**
     * Voice counterpart of logVideoCallUsage, sending "voice" under the same keys.
     */
    private void logVoiceCallUsage() {
        FirebaseAnalyticsTracker.getInstance().setUserProperty("callType", "call_type", "voice");
        FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "voice");
        Analytics.logAlternateEventWithParam(AppContext.get(), "call_type", "call_type", "voice");
        Analytics.logAlternateEventWithParam(AppContext.get(), "used_functions", "used_functions", "voice");
    }

    private void startGroupCall() {
        // The contact check gets the activity's decor view and contactId; a false result stops
        // here before the group call screen opens.
        if (!ContactHelper.checkContactAllowed(activity.getWindow().getDecorView(), contactId)) {
            return;
        }

        GroupCallDetailFragment.showGroupCallDetails(activity, contactId, 2, 1);
    }

    private void runVoiceCallCheck() {
        // The listener is detached while the background checks run, so repeated taps cannot start
        // overlapping calls.
        voiceCallButton.setOnClickListener(null);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ContactHelper.checkContactAllowed(rootView, contactId)) {
                        return;
                    }
                    if (!CallReadiness.checkCallReady(activity)) {
                        return;
                    }
                    // Reached only when both the contact check and the call readiness check pass.
                    CallHelper.startCallWithType(activity, contactId, 1, false, false);
                }
                finally {
                    // The finally block puts the listener back after every outcome, including
                    // early returns, unless the activity is gone by then.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }
                            voiceCallButton.setOnClickListener(ProfileCallLogFragment.this);
                        }
                    });
                }
            }
        });
    }

    private void runVideoCallCheck() {
        // Mirrors runVoiceCallCheck for the video button, detaching its listener until the
        // background work finishes.
        videoCallButton.setOnClickListener(null);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ContactHelper.checkContactAllowed(rootView, contactId)) {
                        return;
                    }
                    if (!CallReadiness.checkCallReady(activity)) {
                        return;
                    }
                    CallHelper.startVoiceCallChecked(activity, contactId, false);
                }
                finally {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }
                            videoCallButton.setOnClickListener(ProfileCallLogFragment.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter and the broadcast listener are released here, matching their setup in
        // onCreateView.
        if (callLogAdapter != null) {
            callLogAdapter.unregister();
        }
        BroadcastHelper.unregister(callLogReceiver);
    }
}
