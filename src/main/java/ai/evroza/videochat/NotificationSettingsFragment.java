/*
 * Shows and edits the app's notification settings: a resident-notification toggle, a reset action,
 * and three sections (messages, groups, calls), each with a sound row and a category row, plus an
 * alert-priority row for messages and groups. Current values are read on a worker thread through
 * ThreadDispatcher.execute and then posted to the main thread, where each update first checks
 * isActivityGone. For messages and groups, the settings are saved in AppSettings and the system
 * notification channel is rebuilt by deleting every channel with that prefix and creating a custom
 * one. Call settings go only to the "CallsSet" shared preferences. The three ringtone URI fields
 * are shared by refreshSummaries, pickRingtone and applyRingtone, and the string "none" in them
 * marks a silent choice.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;

public class NotificationSettingsFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance. This class only reads it and resets it to false,
     * in the resident-row branch of onClick, where a true value bumps the missed-call count once.
     */
    public static boolean showResidentTips = false;

    /**
     * Each row is a View holding a SwitchCompat. The switch is made non-clickable and
     * non-focusable so a tap reaches the row's listener (this fragment), which flips the switch
     * itself.
     */
    private View vibrateRow;
    private SwitchCompat vibrateSwitch;

    private View notificationRow;
    private SwitchCompat notificationSwitch;

    private View residentRow;
    private SwitchCompat residentSwitch;

    private View resetRow;
    private SwitchCompat resetSwitch;
    private View resetDivider;

    /**
     * The three sections reuse the same child ids (o4, o5, o6, o3), so every lookup below must be
     * scoped to its section view rather than the root.
     */
    private View messagesSection;
    private TextView messagesSectionTitle;
    private View messagesSoundRow;
    private TextView messagesSoundTitle;
    private TextView messagesSoundValue;
    private SwitchCompat messagesSoundSwitch;
    private View messagesCategoryRow;
    private TextView messagesCategoryTitle;
    private TextView messagesCategoryValue;
    private SwitchCompat messagesCategorySwitch;
    private View messagesAlertRow;
    private TextView messagesAlertTitle;
    private TextView messagesAlertValue;
    private SwitchCompat messagesAlertSwitch;

    private View groupsSection;
    private TextView groupsSectionTitle;
    private View groupsSoundRow;
    private TextView groupsSoundTitle;
    private TextView groupsSoundValue;
    private SwitchCompat groupsSoundSwitch;
    private View groupsCategoryRow;
    private TextView groupsCategoryTitle;
    private TextView groupsCategoryValue;
    private SwitchCompat groupsCategorySwitch;
    private View groupsAlertRow;
    private TextView groupsAlertTitle;
    private TextView groupsAlertValue;
    private SwitchCompat groupsAlertSwitch;

    private View callsSection;
    private TextView callsSectionTitle;
    private View callsSoundRow;
    private TextView callsSoundTitle;
    private TextView callsSoundValue;
    private SwitchCompat callsSoundSwitch;
    private View callsCategoryRow;
    private TextView callsCategoryTitle;
    private TextView callsCategoryValue;
    private SwitchCompat callsCategorySwitch;

    /**
     * An empty or null value means nothing is known yet, "none" means the user picked silent, and
     * any other value is a URI string. Worker threads write these fields and pickRingtone reads
     * them on the main thread.
     */
    private String messagesRingtoneUri;
    private String groupsRingtoneUri;
    private String callsRingtoneUri;

    /**
     * Set from the page arguments. When true, turning the resident switch on does not consume
     * showResidentTips or bump the missed-call count.
     */
    private boolean fromResidentTips = false;

    /**
     * Kept so that opening a new reset dialog first dismisses the old one, and so onDestroyView
     * can dismiss it.
     */
    private ConfirmDialog confirmDialog = null;
    /**
     * Stays null until setupMenu inflates the menu, which stops the menu being inflated twice.
     */
    private Menu optionsMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews runs before the arguments are read. It only starts background loads that do
        // not depend on fromResidentTips.
        View rootView = inflater.inflate(R.layout.or, container, false);
        bindViews(rootView);
        Bundle bundle = getPageArguments();
        if (bundle != null) {
            // getBoolean yields false when the key is absent, so an ordinary entry keeps the
            // default behaviour.
            fromResidentTips = bundle.getBoolean("from_click_resident_notification_tips");
        }
        return rootView;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity parent, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        // The navigation button calls presentDefault rather than a plain back action, and the
        // title bar menu is attached at the end.
        titleBar.setTitle(R.string.a_c);
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
        setupMenu();
    }

    /**
     * Safe to call more than once, because it inflates only while optionsMenu is null. It uses the
     * titleBar field rather than the parameter passed to setupTitleBar.
     */
    public void setupMenu() {
        if (optionsMenu == null) {
            titleBar.inflateMenu(R.menu.h);
            optionsMenu = titleBar.getMenu();
            MenuItem item = optionsMenu.findItem(R.id.b2_);
            if (item != null) {
                item.setOnMenuItemClickListener(menuItemListener);
            }
        }
    }

    /**
     * Returns true for every item, so the click is consumed even for ids that match no case. Only
     * R.id.b2_ does anything, and it opens the reset confirmation.
     */
    private MenuItem.OnMenuItemClickListener menuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.b2_:
                    confirmReset();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Asks for confirmation and then, on a worker thread, resets the stored notification settings
     * and marks both message and group channels as high priority. It deletes all channels before
     * creating the defaults, so the fresh defaults replace the old ones, and then calls
     * refreshSummaries. That call must stay inside the worker block because refreshSummaries
     * asserts it is not on the UI thread.
     */
    private void confirmReset() {
        DialogUtils.dismissDialog(confirmDialog);
        confirmDialog = new ConfirmDialog(getHostActivity());
        confirmDialog.setMessage(R.string.ab2);
        confirmDialog.setPositiveButton(R.string.ab1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may outlive the screen. This returns early when the activity
                        // is already gone, so no settings or channels are touched.
                        if (isActivityGone())
                            return;
                        AppSettings appSettings = UserDataManager.getUserSettings();
                        if (appSettings != null) {
                            appSettings.resetNotificationSettings();
                            appSettings.setMessageChannelPriority(true);
                            appSettings.setGroupChannelPriority(true);
                        }
                        NotificationHelper.deleteAllChannels();
                        NotificationChannels.createDefaultChannels(getHostActivity());
                        refreshSummaries();
                    }
                });
            }
        });
        confirmDialog.setNegativeButton(R.string.bb, null);
        confirmDialog.show();
    }

    /**
     * Finds every row, sets its fixed titles, routes each row tap to onClick, and starts the
     * background loads that fill in the switches and summary texts.
     */
    private void bindViews(View rootView) {
        vibrateRow = rootView.findViewById(R.id.b39);
        ((TextView) vibrateRow.findViewById(R.id.amr)).setText(R.string.oa);
        vibrateSwitch = (SwitchCompat) vibrateRow.findViewById(R.id.aku);
        vibrateSwitch.setClickable(false);
        vibrateSwitch.setFocusable(false);
        vibrateRow.setOnClickListener(this);
        // Settings are read off the main thread, and only the resulting boolean is posted back.
        // The posted block skips the UI update if the activity has gone in the meantime.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings appSettings = UserDataManager.getUserSettings();
                // When there are no user settings yet the switch shows as off.
                final boolean enabled = appSettings != null ? appSettings.isEnabledAudioNotify() : false;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone())
                            return;
                        vibrateSwitch.setChecked(enabled);
                    }
                });
            }
        });

        notificationRow = rootView.findViewById(R.id.b3b);
        ((TextView) notificationRow.findViewById(R.id.amr)).setText(R.string.ob);
        notificationSwitch = (SwitchCompat) notificationRow.findViewById(R.id.aku);
        notificationSwitch.setClickable(false);
        notificationSwitch.setFocusable(false);
        notificationRow.setOnClickListener(this);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings appSettings = UserDataManager.getUserSettings();
                // The key "Notification" is read here, while a tap on this row writes under a
                // different key in onClick.
                final boolean value = appSettings != null ? appSettings.isVibraNotifyEnabled("Notification") : false;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone())
                            return;
                        notificationSwitch.setChecked(value);
                    }
                });
            }
        });

        // These two rows and two neighbouring views are hidden right after being wired. Their
        // background loads above still run and still set the hidden switches.
        vibrateRow.setVisibility(View.GONE);
        rootView.findViewById(R.id.aj3).setVisibility(View.GONE);
        notificationRow.setVisibility(View.GONE);
        rootView.findViewById(R.id.au8).setVisibility(View.GONE);

        residentRow = rootView.findViewById(R.id.b3_);
        ((TextView) residentRow.findViewById(R.id.amr)).setText(R.string.og);
        ((TextView) residentRow.findViewById(R.id.ak_)).setText(R.string.of);
        residentSwitch = (SwitchCompat) residentRow.findViewById(R.id.aku);
        residentSwitch.setClickable(false);
        residentSwitch.setFocusable(false);
        // The resident switch state is loaded further down, once every row has been bound.
        residentRow.setOnClickListener(this);

        // The reset row and its divider are hidden. The same confirmReset is reached from the
        // title bar menu item.
        resetRow = rootView.findViewById(R.id.b37);
        resetDivider = rootView.findViewById(R.id.ab2);
        ((TextView) resetRow.findViewById(R.id.amr)).setText(R.string.amx);
        resetSwitch = (SwitchCompat) resetRow.findViewById(R.id.aku);
        // The reset row is an action, not a toggle, so its switch is hidden.
        resetSwitch.setVisibility(View.GONE);
        resetSwitch.setClickable(false);
        resetSwitch.setFocusable(false);
        resetRow.setVisibility(View.GONE);
        resetDivider.setVisibility(View.GONE);
        resetRow.setOnClickListener(this);

        messagesSection = rootView.findViewById(R.id.b38);
        messagesSectionTitle = (TextView) messagesSection.findViewById(R.id.o4);
        messagesSoundRow = messagesSection.findViewById(R.id.o5);
        messagesSoundTitle = (TextView) messagesSoundRow.findViewById(R.id.amr);
        messagesSoundValue = (TextView) messagesSoundRow.findViewById(R.id.ak_);
        messagesSoundSwitch = (SwitchCompat) messagesSoundRow.findViewById(R.id.aku);
        messagesCategoryRow = messagesSection.findViewById(R.id.o6);
        messagesCategoryTitle = (TextView) messagesCategoryRow.findViewById(R.id.amr);
        messagesCategoryValue = (TextView) messagesCategoryRow.findViewById(R.id.ak_);
        messagesCategorySwitch = (SwitchCompat) messagesCategoryRow.findViewById(R.id.aku);
        messagesAlertRow = messagesSection.findViewById(R.id.o3);
        messagesAlertTitle = (TextView) messagesAlertRow.findViewById(R.id.amr);
        messagesAlertValue = (TextView) messagesAlertRow.findViewById(R.id.ak_);
        messagesAlertSwitch = (SwitchCompat) messagesAlertRow.findViewById(R.id.aku);
        // Section and row titles come from fixed strings. The sound and category rows show a value
        // text instead of a switch, while the alert rows keep a visible switch that holds the
        // channel priority.
        messagesSectionTitle.setText(R.string.ab0);
        messagesSoundTitle.setText(R.string.aaw);
        messagesCategoryTitle.setText(R.string.aay);
        messagesAlertTitle.setText(R.string.aau);
        messagesAlertValue.setText(R.string.aat);
        messagesSoundSwitch.setVisibility(View.GONE);
        messagesSoundSwitch.setClickable(false);
        messagesSoundSwitch.setFocusable(false);
        messagesCategorySwitch.setVisibility(View.GONE);
        messagesCategorySwitch.setClickable(false);
        messagesCategorySwitch.setFocusable(false);
        messagesAlertSwitch.setClickable(false);
        messagesAlertSwitch.setFocusable(false);
        messagesSoundRow.setOnClickListener(this);
        messagesCategoryRow.setOnClickListener(this);
        messagesAlertRow.setOnClickListener(this);

        groupsSection = rootView.findViewById(R.id.b36);
        groupsSectionTitle = (TextView) groupsSection.findViewById(R.id.o4);
        groupsSoundRow = groupsSection.findViewById(R.id.o5);
        groupsSoundTitle = (TextView) groupsSoundRow.findViewById(R.id.amr);
        groupsSoundValue = (TextView) groupsSoundRow.findViewById(R.id.ak_);
        groupsSoundSwitch = (SwitchCompat) groupsSoundRow.findViewById(R.id.aku);
        groupsCategoryRow = groupsSection.findViewById(R.id.o6);
        groupsCategoryTitle = (TextView) groupsCategoryRow.findViewById(R.id.amr);
        groupsCategoryValue = (TextView) groupsCategoryRow.findViewById(R.id.ak_);
        groupsCategorySwitch = (SwitchCompat) groupsCategoryRow.findViewById(R.id.aku);
        groupsAlertRow = groupsSection.findViewById(R.id.o3);
        groupsAlertTitle = (TextView) groupsAlertRow.findViewById(R.id.amr);
        groupsAlertValue = (TextView) groupsAlertRow.findViewById(R.id.ak_);
        groupsAlertSwitch = (SwitchCompat) groupsAlertRow.findViewById(R.id.aku);
        groupsSectionTitle.setText(R.string.aaz);
        groupsSoundTitle.setText(R.string.aaw);
        groupsCategoryTitle.setText(R.string.aay);
        groupsAlertTitle.setText(R.string.aau);
        groupsAlertValue.setText(R.string.aat);
        groupsSoundSwitch.setVisibility(View.GONE);
        groupsSoundSwitch.setClickable(false);
        groupsSoundSwitch.setFocusable(false);
        groupsCategorySwitch.setVisibility(View.GONE);
        groupsCategorySwitch.setClickable(false);
        groupsCategorySwitch.setFocusable(false);
        groupsAlertSwitch.setClickable(false);
        groupsAlertSwitch.setFocusable(false);
        groupsSoundRow.setOnClickListener(this);
        groupsCategoryRow.setOnClickListener(this);
        groupsAlertRow.setOnClickListener(this);

        // The calls section has only a sound row and a category row. Call priority is not shown.
        callsSection = rootView.findViewById(R.id.b35);
        callsSectionTitle = (TextView) callsSection.findViewById(R.id.o4);
        callsSoundRow = callsSection.findViewById(R.id.o5);
        callsSoundTitle = (TextView) callsSoundRow.findViewById(R.id.amr);
        callsSoundValue = (TextView) callsSoundRow.findViewById(R.id.ak_);
        callsSoundSwitch = (SwitchCompat) callsSoundRow.findViewById(R.id.aku);
        callsCategoryRow = callsSection.findViewById(R.id.o6);
        callsCategoryTitle = (TextView) callsCategoryRow.findViewById(R.id.amr);
        callsCategoryValue = (TextView) callsCategoryRow.findViewById(R.id.ak_);
        callsCategorySwitch = (SwitchCompat) callsCategoryRow.findViewById(R.id.aku);
        callsSectionTitle.setText(R.string.aar);
        callsSoundTitle.setText(R.string.aas);
        callsCategoryTitle.setText(R.string.aay);
        callsSoundSwitch.setVisibility(View.GONE);
        callsSoundSwitch.setClickable(false);
        callsSoundSwitch.setFocusable(false);
        callsCategorySwitch.setVisibility(View.GONE);
        callsCategorySwitch.setClickable(false);
        callsCategorySwitch.setFocusable(false);
        callsSoundRow.setOnClickListener(this);
        callsCategoryRow.setOnClickListener(this);

        // The alert rows are made visible only when the device supports them. Otherwise they keep
        // whatever visibility the layout gives them.
        if (DeviceInfo.supportsAlertRows()) {
            messagesAlertRow.setVisibility(View.VISIBLE);
            groupsAlertRow.setVisibility(View.VISIBLE);
        }

        // Loads the resident switch state from AppSettings, defaulting to off when there are no
        // settings.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings appSettings = UserDataManager.getUserSettings();
                final boolean enabled = appSettings != null ? appSettings.isShowNotification() : false;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone())
                            return;
                        residentSwitch.setChecked(enabled);
                    }
                });
            }
        });

        // refreshSummaries calls ThreadUtils.ensureNonUiThread, so it is started from a worker
        // thread here rather than run inline.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone())
                    return;
                refreshSummaries();
            }
        });
    }

    /**
     * Works out the sound name, vibrate flag and priority for each section on the calling worker
     * thread, then posts a single UI update. It takes one of three paths: no settings (everything
     * on, no sound names), channel-capable devices (read the system channels and copy them back
     * into AppSettings), and older devices (read AppSettings and the CallsSet preferences). It
     * also refreshes the messagesRingtoneUri, groupsRingtoneUri and callsRingtoneUri fields that
     * pickRingtone later uses.
     */
    private void refreshSummaries() {
        ThreadUtils.ensureNonUiThread();
        AppSettings appSettings = UserDataManager.getUserSettings();
        CharSequence messagesSound;
        CharSequence groupsSound;
        CharSequence callsSound;
        boolean messagesVibrate;
        boolean groupsVibrate;
        boolean callsVibrate;
        boolean messageChannelHighPriority;
        boolean groupChannelHighPriority;
        if (appSettings != null) {
            // On channel-capable devices the system channels hold the current state, because the
            // user can change them outside the app.
            if (DeviceInfo.supportsNotificationChannels()) {
                NotificationManager notificationManager = NotificationHelper.getNotificationManager(AppContext.getAppContext());
                if (notificationManager != null) {
                    messagesSound = null;
                    groupsSound = null;
                    messagesVibrate = true;
                    groupsVibrate = true;
                    // These defaults apply when no channel matches a name. A missing channel
                    // therefore shows as high priority, vibrating, with no sound name.
                    int messageChannelImportance = NotificationManager.IMPORTANCE_HIGH;
                    int groupChannelImportance = NotificationManager.IMPORTANCE_HIGH;
                    List<NotificationChannel> notificationChannelList = notificationManager.getNotificationChannels();
                    for (NotificationChannel channel : notificationChannelList) {
                        CharSequence channelName = channel.getName();
                        Uri soundUri = channel.getSound();
                        boolean vibration = channel.shouldVibrate();
                        int importance = channel.getImportance();
                        // Channels are matched by their localized display name against two fixed
                        // strings. Other channels are ignored, and if two channels share a name
                        // the later one in the list wins.
                        if (!TextUtils.isEmpty(channelName) && channelName.equals(AppContext.getAppContext().getString(R.string.aaj))) {
                            // A channel with no sound shows the ab4 label, and the field is set to
                            // "none" so that pickRingtone preselects silent.
                            messagesSound = soundUri != null ? queryRingtoneName(getHostActivity(), soundUri)
                                    : AppContext.getAppContext().getResources().getString(R.string.ab4);
                            messagesRingtoneUri = soundUri != null ? soundUri.toString() : "none";
                            messagesVibrate = vibration;
                            messageChannelImportance = importance;
                        } else if (!TextUtils.isEmpty(channelName) && channelName.equals(AppContext.getAppContext().getString(R.string.aai))) {
                            groupsSound = soundUri != null ? queryRingtoneName(getHostActivity(), soundUri)
                                    : AppContext.getAppContext().getResources().getString(R.string.ab4);
                            groupsRingtoneUri = soundUri != null ? soundUri.toString() : "none";
                            groupsVibrate = vibration;
                            groupChannelImportance = importance;
                        }
                    }
                    // For example, a messages channel at IMPORTANCE_DEFAULT (3) does not equal
                    // IMPORTANCE_HIGH (4), so the messages alert switch turns off.
                    messageChannelHighPriority = messageChannelImportance == NotificationManager.IMPORTANCE_HIGH;
                    groupChannelHighPriority = groupChannelImportance == NotificationManager.IMPORTANCE_HIGH;
                    SharedPreferences sharedPreferences = AppContext.getAppContext()
                            .getSharedPreferences("CallsSet", Context.MODE_MULTI_PROCESS);
                    // With no stored call ringtone, this falls back to the system default ringtone
                    // URI.
                    callsRingtoneUri = sharedPreferences.getString("CallsRingtone",
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                    callsVibrate = sharedPreferences.getBoolean("CallsVibrateSwitch", true);
                    // Copies the channel state into AppSettings, so later channel rebuilds in
                    // onClick, applyRingtone and saveAlertSetting start from what the system
                    // currently holds.
                    appSettings.setVibraNotifyEnabled("Messages", messagesVibrate);
                    appSettings.setVibraNotifyEnabled("Groups", groupsVibrate);
                    appSettings.setMessageChannelPriority(messageChannelHighPriority);
                    appSettings.setGroupChannelPriority(groupChannelHighPriority);
                    appSettings.setMessageCustomRingtone(messagesRingtoneUri);
                    appSettings.setGroupCustomRingtone(groupsRingtoneUri);
                } else {
                    messagesSound = null;
                    groupsSound = null;
                    messagesVibrate = true;
                    groupsVibrate = true;
                    callsVibrate = true;
                    messageChannelHighPriority = true;
                    groupChannelHighPriority = true;
                }
                // On this path the calls sound label is left null, so it shows the aav text even
                // though callsRingtoneUri was read above.
                callsSound = null;
            } else {
                // On devices without channels, AppSettings and the CallsSet preferences are the
                // only source.
                messagesRingtoneUri = appSettings.getMessageCustomRingtone();
                groupsRingtoneUri = appSettings.getGroupCustomRingtone();
                messagesVibrate = appSettings.isVibraNotifyEnabled("Messages");
                groupsVibrate = appSettings.isVibraNotifyEnabled("Groups");
                messageChannelHighPriority = appSettings.isMessageChannelPriority();
                groupChannelHighPriority = appSettings.isGroupChannelPriority();
                SharedPreferences sharedPreferences = AppContext.getAppContext()
                        .getSharedPreferences("CallsSet", Context.MODE_MULTI_PROCESS);
                callsRingtoneUri = sharedPreferences.getString("CallsRingtone",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                callsVibrate = sharedPreferences.getBoolean("CallsVibrateSwitch", true);
                // Each URI is resolved the same way: empty gives null, which later shows aav;
                // "none" gives the ab4 label; anything else is looked up by queryRingtoneName,
                // which may also return null.
                if (!TextUtils.isEmpty(messagesRingtoneUri)) {
                    if ("none".equals(messagesRingtoneUri)) {
                        messagesSound = AppContext.getAppContext().getResources().getString(R.string.ab4);
                    } else {
                        Uri uri = Uri.parse(messagesRingtoneUri);
                        messagesSound = queryRingtoneName(getHostActivity(), uri);
                    }
                } else {
                    messagesSound = null;
                }
                if (!TextUtils.isEmpty(groupsRingtoneUri)) {
                    if ("none".equals(groupsRingtoneUri)) {
                        groupsSound = AppContext.getAppContext().getResources().getString(R.string.ab4);
                    } else {
                        Uri uri = Uri.parse(groupsRingtoneUri);
                        groupsSound = queryRingtoneName(getHostActivity(), uri);
                    }
                } else {
                    groupsSound = null;
                }
                if (!TextUtils.isEmpty(callsRingtoneUri)) {
                    if ("none".equals(callsRingtoneUri)) {
                        callsSound = AppContext.getAppContext().getResources().getString(R.string.ab4);
                    } else {
                        Uri uri = Uri.parse(callsRingtoneUri);
                        callsSound = queryRingtoneName(getHostActivity(), uri);
                    }
                } else {
                    callsSound = null;
                }
            }
        } else {
            messagesSound = null;
            groupsSound = null;
            callsSound = null;
            messagesVibrate = true;
            groupsVibrate = true;
            callsVibrate = true;
            messageChannelHighPriority = true;
            groupChannelHighPriority = true;
        }
        // The anonymous Runnable can capture only final locals, so each result is copied once
        // here.
        final CharSequence finalMessagesSound = messagesSound;
        final CharSequence finalGroupsSound = groupsSound;
        final CharSequence finalCallsSound = callsSound;
        final boolean finalMessagesVibrate = messagesVibrate;
        final boolean finalGroupsVibrate = groupsVibrate;
        final boolean finalCallsVibrate = callsVibrate;
        final boolean finalMessageChannelHighPriority = messageChannelHighPriority;
        final boolean finalGroupChannelHighPriority = groupChannelHighPriority;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                // The screen may have closed while the channels and content providers were being
                // queried.
                if (isActivityGone())
                    return;

                // A vibrating setting shows the ab7 text and a non-vibrating one shows ab6.
                // openCategory uses the same labels for option 0 and for other options.
                if (finalMessagesVibrate) {
                    messagesCategoryValue.setText(R.string.ab7);
                } else {
                    messagesCategoryValue.setText(R.string.ab6);
                }

                if (finalGroupsVibrate) {
                    groupsCategoryValue.setText(R.string.ab7);
                } else {
                    groupsCategoryValue.setText(R.string.ab6);
                }

                if (finalCallsVibrate) {
                    callsCategoryValue.setText(R.string.ab7);
                } else {
                    callsCategoryValue.setText(R.string.ab6);
                }

                // A null or empty sound name, for example from a failed lookup, falls back to the
                // aav text.
                if (!TextUtils.isEmpty(finalMessagesSound)) {
                    messagesSoundValue.setText(finalMessagesSound);
                } else {
                    messagesSoundValue.setText(R.string.aav);
                }
                if (!TextUtils.isEmpty(finalGroupsSound)) {
                    groupsSoundValue.setText(finalGroupsSound);
                } else {
                    groupsSoundValue.setText(R.string.aav);
                }

                if (!TextUtils.isEmpty(finalCallsSound)) {
                    callsSoundValue.setText(finalCallsSound);
                } else {
                    callsSoundValue.setText(R.string.aav);
                }
                // The alert switches show the priority flags. The calls section has no such
                // switch.
                messagesAlertSwitch.setChecked(finalMessageChannelHighPriority);
                groupsAlertSwitch.setChecked(finalGroupChannelHighPriority);
            }
        });
    }

    /**
     * Every toggle row flips its switch on the main thread at once, then saves the new value on a
     * worker thread. The sound rows open the ringtone picker, and the category rows open a choice
     * dialog.
     */
    @Override
    public void onClick(View v) {
        if (v == vibrateRow) {
            final boolean checked = !vibrateSwitch.isChecked();
            vibrateSwitch.setChecked(checked);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    AppSettings appSettings = UserDataManager.getUserSettings();
                    if (appSettings != null) {
                        appSettings.setEnabledAudioNotify(checked);
                        // Deleting every channel after an audio change means no channel keeps the
                        // old sound setting.
                        NotificationHelper.deleteAllChannels();
                    }
                }
            });
        } else if (v == notificationRow) {
            final boolean checked = !notificationSwitch.isChecked();
            notificationSwitch.setChecked(checked);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    AppSettings appSettings = UserDataManager.getUserSettings();
                    if (appSettings != null) {
                        // Writes under the key "key.prog.notification_enabled_vibra_notify", not
                        // the "Notification" key read in bindViews.
                        appSettings.setVibraNotifyEnabled("key.prog.notification_enabled_vibra_notify", checked);
                        NotificationHelper.deleteAllChannels();
                    }
                }
            });
        } else if (v == residentRow) {
            final boolean checked = !residentSwitch.isChecked();
            residentSwitch.setChecked(checked);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This call runs before any setting is stored. Any Throwable from it, or
                        // from the steps after it, is swallowed, which skips the remaining steps
                        // while the switch keeps its new state.
                        NotificationService.factory.create(ServiceInteractor.getBinder("dalveno.notification")).setEnabled(checked);
                        // For example, with showResidentTips true, fromResidentTips false and the
                        // switch turned on, the flag is cleared and the missed-call count rises by
                        // one. A second toggle does nothing here.
                        if (!fromResidentTips && checked && showResidentTips) {
                            showResidentTips = false;
                            CallManager callManager = UserDataManager.getCallRuntimeManager();
                            if (callManager != null) {
                                callManager.setMissedCallCount(callManager.getMissedCallCount() + 1);
                            }
                        }
                        AppSettings appSettings = UserDataManager.getUserSettings();
                        if (appSettings != null) {
                            appSettings.setShowNotification(checked);
                            // The broadcast goes out only when settings exist to hold the new
                            // value.
                            BroadcastHelper.send("action.dalveno_call_list_resident_notification_tips_bar");
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } else if (v == resetRow) {
            confirmReset();
        } else if (v == messagesSoundRow) {
            pickRingtone(1000);
        } else if (v == messagesCategoryRow) {
            openCategory(getHostActivity(), "Messages");
        } else if (v == messagesAlertRow) {
            // Stores the new message priority, then rebuilds the messages channel with it.
            // Vibration and ringtone are read back from AppSettings so the new channel keeps them.
            final boolean checked = !messagesAlertSwitch.isChecked();
            messagesAlertSwitch.setChecked(checked);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
                    // A call counts as active when the call activity exists, is not finishing and
                    // is resumed. While in a call, the rebuilt channel gets no sound.
                    boolean inCall = activity != null && !activity.isFinishing() && activity.isResumed();

                    boolean vibrationHint = true;
                    boolean soundHint = true;
                    AppSettings appSettings = UserDataManager.getUserSettings();
                    String customRingtoneUri = null;
                    if (appSettings != null) {
                        appSettings.setMessageChannelPriority(checked);
                        vibrationHint = appSettings.isVibraNotifyEnabled("Messages");
                        soundHint = !inCall && appSettings.isEnabledAudioNotify();
                        customRingtoneUri = appSettings.getMessageCustomRingtone();
                    }
                    // Once a system channel is created, the app cannot change its sound, vibration
                    // or importance, so the channel is deleted and recreated with the new values.
                    NotificationChannels.deleteChannelsByPrefix("Messages");
                    NotificationChannels.createCustomChannel(getHostActivity(), "Messages",
                            vibrationHint, soundHint, customRingtoneUri, checked);
                }
            });
        } else if (v == groupsSoundRow) {
            pickRingtone(1001);
        } else if (v == groupsCategoryRow) {
            openCategory(getHostActivity(), "Groups");
        } else if (v == groupsAlertRow) {
            // Same steps as the messages alert row, applied to the groups settings and the
            // "Groups" channel prefix.
            final boolean checked = !groupsAlertSwitch.isChecked();
            groupsAlertSwitch.setChecked(checked);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
                    boolean inCall = activity != null && !activity.isFinishing() && activity.isResumed();

                    boolean vibrationHint = true;
                    boolean soundHint = true;
                    AppSettings appSettings = UserDataManager.getUserSettings();
                    String customRingtoneUri = null;
                    if (appSettings != null) {
                        appSettings.setGroupChannelPriority(checked);
                        vibrationHint = appSettings.isVibraNotifyEnabled("Groups");
                        soundHint = !inCall && appSettings.isEnabledAudioNotify();
                        customRingtoneUri = appSettings.getGroupCustomRingtone();
                    }
                    NotificationChannels.deleteChannelsByPrefix("Groups");
                    NotificationChannels.createCustomChannel(getHostActivity(), "Groups",
                            vibrationHint, soundHint, customRingtoneUri, checked);
                }
            });
        } else if (v == callsSoundRow) {
            pickRingtone(1002);
        } else if (v == callsCategoryRow) {
            openCategory(getHostActivity(), "Calls");
        }
    }

    // request codes: 1000 messages, 1001 groups, 1002 calls
    private void pickRingtone(int type) {
        // Builds a ringtone picker intent with the current choice preselected. With no stored
        // value, the system default notification URI is preselected. With "none", the existing URI
        // is null, so the picker shows silent as selected. Calls use the ringtone type and
        // default, while messages and groups use the notification type and default. Any other code
        // launches nothing, and exceptions (for example, no picker activity available) are only
        // logged.
        try {
            Uri current = Settings.System.DEFAULT_NOTIFICATION_URI;
            switch (type) {
                case 1000: {
                    if (!TextUtils.isEmpty(messagesRingtoneUri)) {
                        if ("none".equals(messagesRingtoneUri)) {
                            current = null;
                        } else {
                            current = Uri.parse(messagesRingtoneUri);
                        }
                    }
                    break;
                }
                case 1001: {
                    if (!TextUtils.isEmpty(groupsRingtoneUri)) {
                        if ("none".equals(groupsRingtoneUri)) {
                            current = null;
                        } else {
                            current = Uri.parse(groupsRingtoneUri);
                        }
                    }
                    break;
                }
                // The calls case is the last in the switch, so it needs no break.
                case 1002: {
                    if (!TextUtils.isEmpty(callsRingtoneUri)) {
                        if ("none".equals(callsRingtoneUri)) {
                            current = null;
                        } else {
                            current = Uri.parse(callsRingtoneUri);
                        }
                    }
                }
            }
            // The request code is passed as-is to startActivityForResult, and onActivityResult
            // routes on it.
            if (type == 1002) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current);
                startActivityForResult(intent, type);
            } else if (type == 1000 || type == 1001) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current);
                startActivityForResult(intent, type);
            }
        } catch (Exception e) {
            FileLogger.infoWithThrowable("[wq] pick ringtone failed !!!", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks change nothing. A null picked URI on RESULT_OK means the user chose
        // silent, and applyRingtone stores it as "none".
        if (resultCode == Activity.RESULT_OK) {
            Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            applyRingtone(pickedUri, requestCode);
        }
    }

    /**
     * On a worker thread, it records the picked URI in the matching field, shows its name, and
     * saves it. Messages and groups store it in AppSettings and rebuild their channel with the
     * current vibration, in-call sound rule and priority. Calls write it to the CallsSet
     * preferences with commit, which writes synchronously on this worker thread.
     */
    private void applyRingtone(final Uri uri, final int requestCode) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings appSettings = UserDataManager.getUserSettings();
                if (requestCode == 1000) {
                    if (uri == null) {
                        messagesRingtoneUri = "none";
                    } else {
                        messagesRingtoneUri = uri.toString();
                    }
                    DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
                    boolean inCall = activity != null && !activity.isFinishing() && activity.isResumed();
                    boolean vibrationHint = true;
                    boolean soundHint = true;
                    boolean importantHint = true;
                    if (appSettings != null) {
                        // An empty string clears the stored custom ringtone instead of saving it.
                        if (!TextUtils.isEmpty(messagesRingtoneUri))
                            appSettings.setMessageCustomRingtone(messagesRingtoneUri);
                        else
                            appSettings.clearMessageCustomRingtone();
                        vibrationHint = appSettings.isVibraNotifyEnabled("Messages");
                        soundHint = !inCall && appSettings.isEnabledAudioNotify();
                        importantHint = appSettings.isMessageChannelPriority();
                    }
                    // The label update is posted to the main thread, while the channel is rebuilt
                    // here. The rebuild passes the field value, so a silent pick creates the
                    // channel with "none".
                    showRingtoneName(getHostActivity(), uri, requestCode);
                    NotificationChannels.deleteChannelsByPrefix("Messages");
                    NotificationChannels.createCustomChannel(getHostActivity(), "Messages",
                            vibrationHint, soundHint, messagesRingtoneUri, importantHint);
                } else if (requestCode == 1001) {
                    // Same steps as the messages branch, applied to the groups field, settings and
                    // channel.
                    if (uri == null) {
                        groupsRingtoneUri = "none";
                    } else {
                        groupsRingtoneUri = uri.toString();
                    }
                    DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
                    boolean inCall = activity != null && !activity.isFinishing() && activity.isResumed();
                    boolean vibrationHint = true;
                    boolean soundHint = true;
                    boolean importantHint = true;
                    if (appSettings != null) {
                        if (!TextUtils.isEmpty(groupsRingtoneUri))
                            appSettings.setGroupCustomRingtone(groupsRingtoneUri);
                        else
                            appSettings.clearGroupCustomRingtone();
                        vibrationHint = appSettings.isVibraNotifyEnabled("Groups");
                        soundHint = !inCall && appSettings.isEnabledAudioNotify();
                        importantHint = appSettings.isGroupChannelPriority();
                    }
                    showRingtoneName(getHostActivity(), uri, requestCode);
                    NotificationChannels.deleteChannelsByPrefix("Groups");
                    NotificationChannels.createCustomChannel(getHostActivity(), "Groups",
                            vibrationHint, soundHint, groupsRingtoneUri, importantHint);
                } else if (requestCode == 1002) {
                    // Call ringtones have no channel to rebuild here. Only the preference is
                    // written.
                    if (uri == null) {
                        callsRingtoneUri = "none";
                    } else {
                        callsRingtoneUri = uri.toString();
                    }
                    showRingtoneName(getHostActivity(), uri, requestCode);
                    SharedPreferences preferences = AppContext.getAppContext()
                            .getSharedPreferences("CallsSet", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("CallsRingtone", callsRingtoneUri);
                    editor.commit();
                }
            }
        });
    }

    /**
     * Picks the label for a just-chosen ringtone: a null URI (silent) gives ab4, and a failed or
     * empty name lookup gives aav. The lookup runs on the caller's thread, and only the setText is
     * posted to the main thread.
     */
    private void showRingtoneName(Context context, Uri uri, final int requestCode) {
        CharSequence name = context.getString(R.string.ab4);
        if (uri != null) {
            name = queryRingtoneName(context, uri);
            if (TextUtils.isEmpty(name)) {
                name = context.getString(R.string.aav);
            }
        }
        final CharSequence finalName = name;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (requestCode == 1000) {
                    messagesSoundValue.setText(finalName);
                } else if (requestCode == 1001) {
                    groupsSoundValue.setText(finalName);
                } else if (requestCode == 1002) {
                    callsSoundValue.setText(finalName);
                }
            }
        });
    }

    private CharSequence queryRingtoneName(Context context, Uri uri) {
        Cursor cursor = null;
        String name = null;
        try {
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                String[] projection = new String[]{MediaStore.Audio.Media.TITLE};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String[] projection = new String[]{OpenableColumns.DISPLAY_NAME};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read, and only the single projected column at index 0.
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            FileLogger.info("[wq] get ringtone name failed !!!," + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Opens the choice dialog for one section. When an option is chosen, it saves the choice in
     * the background, sets the section's label right away (option 0 gives ab7, any other gives
     * ab6), and dismisses the dialog. An empty tag opens nothing, and a tag other than the three
     * known ones is saved but changes no label.
     */
    private void openCategory(Activity ctx, String tag) {
        if (TextUtils.isEmpty(tag))
            return;
        final VibrateChoiceDialog dialog = new VibrateChoiceDialog(ctx, tag);
        dialog.setOptionListener(new VibrateChoiceDialog.OptionListener() {
            @Override
            public void onOptionChosen(int option, String selected) {
                saveAlertSetting(tag, option);
                switch (tag) {
                    case "Messages":
                        if (option == 0) {
                            messagesCategoryValue.setText(R.string.ab7);
                        } else {
                            messagesCategoryValue.setText(R.string.ab6);
                        }
                        break;
                    case "Groups":
                        if (option == 0) {
                            groupsCategoryValue.setText(R.string.ab7);
                        } else {
                            groupsCategoryValue.setText(R.string.ab6);
                        }
                        break;
                    case "Calls":
                        if (option == 0) {
                            callsCategoryValue.setText(R.string.ab7);
                        } else {
                            callsCategoryValue.setText(R.string.ab6);
                        }
                        break;
                }
                DialogUtils.dismissDialog(dialog);
            }
        });
        DialogUtils.showDialog(dialog);
    }

    /**
     * Calls store only the vibrate flag in the CallsSet preferences, where option 0 means true.
     * Every other tag updates AppSettings and rebuilds that tag's channel.
     */
    private void saveAlertSetting(final String tag, final int option) {
        if (TextUtils.isEmpty(tag))
            return;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                switch (tag) {
                    case "Calls": {
                        SharedPreferences preferences = AppContext.getAppContext()
                                .getSharedPreferences("CallsSet", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = preferences.edit();
                        // commit writes synchronously, which is acceptable on this worker thread.
                        editor.putBoolean("CallsVibrateSwitch", option == 0);
                        editor.commit();
                        break;
                    }
                    default: {
                        DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
                        boolean inCall = activity != null && !activity.isFinishing() && activity.isResumed();
                        boolean vibrationHint = true;
                        boolean soundHint = true;
                        boolean importantHint = true;
                        String customRingtoneUri = null;
                        AppSettings appSettings = UserDataManager.getUserSettings();
                        if (appSettings != null) {
                            // The flag is written and then read back, so the channel uses exactly
                            // what AppSettings stored.
                            appSettings.setVibraNotifyEnabled(tag, option == 0);
                            vibrationHint = appSettings.isVibraNotifyEnabled(tag);
                            soundHint = !inCall && appSettings.isEnabledAudioNotify();
                            // Tags other than Messages and Groups keep a null ringtone and high
                            // importance for the rebuilt channel.
                            if (tag.equals("Messages")) {
                                customRingtoneUri = appSettings.getMessageCustomRingtone();
                                importantHint = appSettings.isMessageChannelPriority();
                            } else if (tag.equals("Groups")) {
                                customRingtoneUri = appSettings.getGroupCustomRingtone();
                                importantHint = appSettings.isGroupChannelPriority();
                            }
                        }
                        // The channel is deleted and recreated because its vibration cannot be
                        // changed once it exists.
                        NotificationChannels.deleteChannelsByPrefix(tag);
                        NotificationChannels.createCustomChannel(getHostActivity(), tag,
                                vibrationHint, soundHint, customRingtoneUri, importantHint);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getInstance is checked before use because it can return null. Both dialogs are dismissed
        // so neither is left attached after the view is gone.
        if (AppUpdateManager.getInstance() != null)
            AppUpdateManager.getInstance().dismissDialog(activity);
        DialogUtils.dismissDialog(confirmDialog);
    }

    @Override
    public String getPageName() {
        return "settings";
    }
}
