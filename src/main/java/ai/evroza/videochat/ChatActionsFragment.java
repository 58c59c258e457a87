/*
 * Shows a grid of chat actions for one conversation peer, whose id comes from the fragment
 * arguments, and runs the action the user taps. onCreateView posts loadConfigs on a TaskRunner.
 * loadConfigs reads the donate config, works out which actions apply to the peer, then rebuilds
 * the shared entries list and hands it to the adapter. onItemClick maps the tapped entry's action
 * type to a handler. Handlers that need a runtime permission request it first and resume in
 * onRequestPermissionsResult by request code. The wallet handlers unlock the wallet, check the
 * account on a background thread, then show dialogs on the main thread; onDestroy dismisses those
 * dialogs.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.ArrayList;

/**
 * Grid positions map one-to-one onto the entries list, so onItemClick reads entries.get(position)
 * directly.
 */
public class ChatActionsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Static, so it is shared by every instance. When true, the next rebuild in loadConfigs skips
     * the photo and camera entries, and that rebuild resets it to false.
     */
    public static boolean suppressPhotoEntry = false;
    /**
     * The display order comes from the entryTypes array, not from the order of these constants;
     * onItemClick switches on these values to choose a handler.
     */
    public enum ActionType {
        LUCKYPAKET_TYPE,
        TRANSFER_TYPE,
        PHOTO_TYPE,
        CAMERA_TYPE,
        LOCATION_TYPE,
        EVENT_TYPE,
        CONTACT_TYPE,
        FILE_TYPE,
        CONTRACT_TYPE
    }

    private GridView gridView = null;
    private Activity hostActivity = null;
    /**
     * Stays null when the fragment has no arguments; onItemClick and openPeerPage then return
     * without acting, because TextUtils.isEmpty treats null as empty.
     */
    private String peerId = null;
    private TaskRunner uiTaskRunner;
    private IconListAdapter adapter = null;
    private boolean transferEnabled = true;
    private boolean luckyPacketEnabled = true;
    /**
     * Set to the inverse of walletSetupDone during a rebuild and copied into the transfer entry's
     * ackReceived flag.
     */
    private boolean cameraEnabled = false;
    /**
     * Mirrors the config's contract-first-use flag. It is written by loadConfigs, by the
     * background task in showTransfer, and by the first option of the transfer dialog.
     */
    private boolean walletSetupDone = false;
    /**
     * Holds the location-services dialog shown by openLocationPicker and openLocationPage, so that
     * onDestroy can dismiss it.
     */
    private ConfirmDialog loginDialog = null;
    private LoadingDialog loadingDialog = null;
    private ConfirmDialog contractDialog = null;
    private ConfirmDialog transferDialog = null;
    /**
     * Rebuilt on each config load and passed to the adapter; clearTransferFlag and showContract
     * read or edit its records later.
     */
    private ArrayList<DeliveryRecord> entries = new ArrayList<>();
    /**
     * Public and assigned from outside this class; openCamera does nothing while it is null.
     */
    public VideoRecordFragment cameraHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gg, container, false);
        Bundle args = getArguments();
        if (args != null) {
            peerId = args.getString("extras.key.peer");
        }

        // The runner must exist before loadEntries runs, because loadEntries posts on it and its
        // callbacks post further work to it.
        uiTaskRunner = new TaskRunner(this);
        gridView = (GridView) rootView.findViewById(R.id.a1j);
        // Captured once here. Later checks use this reference, while some handlers call
        // getActivity() again instead.
        hostActivity = getActivity();
        adapter = new IconListAdapter(hostActivity);
        gridView.setAdapter(adapter);
        // The adapter is attached before loading starts because the posted rebuild ends with
        // adapter.setItems.
        loadEntries();
        gridView.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Reads the config, sets the peer-dependent flags, then posts the list rebuild so it runs
     * through the same runner. If getDonateConfig returns null, nothing is posted and the grid
     * stays empty.
     */
    private final TaskCallback loadConfigs = new TaskCallback() {
        public void onTask() {
            final DonateConfig config = ServiceLocator.getDonateConfig();
            if (config != null) {
                final boolean useWallet = config.isWalletEnabled();
                walletSetupDone = config.isContractFirstUse();
                final boolean isGlomail = IdUtils.isGlomail(peerId);
                final boolean isKnownContact = ContactState.isKnownContact(peerId);

                // Transfer is offered only when the peer is not a system account, not an official
                // account and not a glomail id.
                if (!IdUtils.isSystemAccount(peerId)
                        && !IdUtils.isOfficialAccount(peerId)
                        && !isGlomail) {
                    transferEnabled = true;
                } else {
                    transferEnabled = false;
                }

                // The red packet entry is hidden only for glomail peers.
                if (isGlomail) {
                    luckyPacketEnabled = false;
                } else {
                    luckyPacketEnabled = true;
                }

                // The rebuild and all writes to entries and the adapter happen inside this posted
                // Runnable, after the flags above are set.
                uiTaskRunner.post(new Runnable() {
                    public void run() {
                        // The host may have gone away between the post and the run, so the rebuild
                        // stops early.
                        if (!ActivityState.isActivityAlive(hostActivity)) {
                            return;
                        }

                        if (useWallet && !isGlomail) {
                            luckyPacketEnabled = true;
                        }

                        // With walletSetupDone false this gives true; that value is then copied
                        // into the transfer entry's ackReceived flag.
                        if (!walletSetupDone) {
                            cameraEnabled = true;
                        } else {
                            cameraEnabled = false;
                        }
                        if ((hostActivity == null) || hostActivity.isFinishing()) {
                            return;
                        }
                        // Clearing first means a second load replaces the list rather than
                        // appending duplicate entries.
                        entries.clear();
                        // iconIds, labelIds and entryTypes are parallel arrays of nine items, so
                        // index i gives one action's icon, label and type.
                        for (int i = 0; i < iconIds.length; i++) {
                            if (entryTypes[i].equals(ActionType.LUCKYPAKET_TYPE) && !luckyPacketEnabled) {
                                continue;
                            }
                            if (entryTypes[i].equals(ActionType.TRANSFER_TYPE) && !transferEnabled) {
                                continue;
                            }
                            // photo and camera entries never carry the badge
                            if (entryTypes[i].equals(ActionType.PHOTO_TYPE)
                                    || entryTypes[i].equals(ActionType.CAMERA_TYPE)) {
                                // Photo and camera entries are kept only for a glomail peer who is
                                // not a known contact, while suppressPhotoEntry is false. For
                                // example, an unknown glomail peer gets both entries, and any
                                // non-glomail peer gets neither.
                                if (!isGlomail || isKnownContact || suppressPhotoEntry) {
                                    continue;
                                }
                                // The record's fields are reused: retryCount holds the icon
                                // resource, sequence the label resource, pushInfo the action type
                                // and ackReceived the badge flag.
                                DeliveryRecord record = new DeliveryRecord();
                                record.retryCount = iconIds[i];
                                record.sequence = labelIds[i];
                                record.pushInfo = entryTypes[i];
                                record.ackReceived = false;
                                entries.add(record);
                                continue;
                            }
                            DeliveryRecord record = new DeliveryRecord();
                            record.retryCount = iconIds[i];
                            record.sequence = labelIds[i];
                            record.pushInfo = entryTypes[i];
                            // Only the transfer entry can carry the flag, and only when
                            // cameraEnabled is true, which happens when walletSetupDone is false.
                            if (entryTypes[i].equals(ActionType.TRANSFER_TYPE)) {
                                record.ackReceived = cameraEnabled;
                            } else {
                                record.ackReceived = false;
                            }
                            // The location entry is added only when Play Services is available;
                            // every other remaining type is always added.
                            if (entryTypes[i].equals(ActionType.LOCATION_TYPE)) {
                                if (PlayServices.checkPlayServices()) {
                                    entries.add(record);
                                }
                            } else {
                                entries.add(record);
                            }
                        }
                        // The suppression applies to one rebuild only.
                        suppressPhotoEntry = false;
                        // the last collected entry is not shown in the panel
                        entries.remove(entries.size() - 1);
                        adapter.setItems(entries);
                    }
                });
            }
        }
    };

    /**
     * Called only from onCreateView; the work runs whenever the runner executes the posted
     * callback.
     */
    private void loadEntries() {
        uiTaskRunner.post(loadConfigs);
    }


    /**
     * Each dialog field is dismissed and cleared, the wallet unlock callback is dropped, and the
     * task runner is released. Clearing uiTaskRunner also keeps this block from releasing it
     * twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtil.dismissDialog(loginDialog);
        loginDialog = null;
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;
        DialogUtil.dismissDialog(contractDialog);
        contractDialog = null;
        DialogUtil.dismissDialog(transferDialog);
        transferDialog = null;
        TransactionUiHelper.clearWalletCallback();
        if (uiTaskRunner != null) {
            uiTaskRunner.release();
            uiTaskRunner = null;
        }
    }

    /**
     * Index i here must line up with labelIds[i] and entryTypes[i]; all three arrays hold nine
     * items in the same order.
     */
    private final int[] iconIds = {
            R.drawable.cf,  R.drawable.c9,   R.drawable.cd,
            R.drawable.cb,  R.drawable.c_, R.drawable.cc,
            R.drawable.chat_action_red_packet, R.drawable.chat_action_transfer, R.drawable.ca
    };
    private final int[] labelIds = {
            R.string.kq,
            R.string.b0n,
            R.string.a63,
            R.string.b7g,
            R.string.b7m,
            R.string.a0_,
            R.string.atp,
            R.string.att,
            R.string.b7l,
    };

    /**
     * Because contract is the last item, it is the entry that loadConfigs removes after building
     * the list.
     */
    private final ActionType[] entryTypes = {
            ActionType.PHOTO_TYPE,
            ActionType.CAMERA_TYPE,
            ActionType.LOCATION_TYPE,
            ActionType.EVENT_TYPE,
            ActionType.CONTACT_TYPE,
            ActionType.FILE_TYPE,
            ActionType.LUCKYPAKET_TYPE,
            ActionType.TRANSFER_TYPE,
            ActionType.CONTRACT_TYPE,
    };

    /**
     * Opens the peer page with the peer id. It uses a local getActivity() that shadows the field,
     * and returns early when the host is finishing or the peer id is empty.
     */
    private void openPeerPage() {
        Activity hostActivity = getActivity();
        if (hostActivity == null || hostActivity.isFinishing() || TextUtils.isEmpty(peerId)) {
            return;
        }
        Bundle args = new Bundle();
        // The origin value 3 is passed through unchanged to the opened page.
        args.putInt("dalveno.extra_from", 3);
        args.putString("dalveno.extra_peer_hid", peerId);
        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, ShareActivity.class, args, 1);
        ActivityTransition.pageStartUp(getActivity());
    }

    private void checkReminderPermission(Activity hostActivity) {
        // A true result means a calendar permission request was issued; the reminder editor then
        // opens from onRequestPermissionsResult under code 32772 once access is granted.
        if (PermissionHelper.requestWriteCalendarFragment(this, 32772)) {
            return;
        }
        openReminder(hostActivity);
    }

    /**
     * Opens the alarm editor for a result, keyed by the peer id as the thread id, and logs a
     * reminder-click analytics event.
     */
    private void openReminder(Activity hostActivity) {
        Bundle alarmParams = new Bundle();
        alarmParams.putString("dalveno.alarm_thread_id", peerId);
        alarmParams.putInt("dalveno.alarm_finish_anim", 3);
        DalvenoContainerActivity.presentFragmentForResultWithAnim(hostActivity, AlarmEditFragment.class, alarmParams, 0, 2);
        Analytics.logEventWithParam(AppContext.getContext(), "evbenexReminder","clickMsgReminder","evbenex");
    }

    /**
     * Shares its body with openLocationPage except for the host source: this one takes the field
     * hostActivity, which need not be a ConversationActivity.
     */
    private void openLocationPicker(Activity hostActivity) {
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }

        // When location services are off, a dialog is shown and stored in loginDialog instead of
        // opening the search page.
        if (!LocationHelper.isLocationEnabled(AppContext.getContext())) {
            loginDialog = ProgressDialogs.showLocationDialog(hostActivity);
            return;
        }
        Bundle args = new Bundle();
        args.putString("key_peer_hid_location_fragment", peerId);
        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, LocationSearchFragment.class, args, 2);
    }

    /**
     * Asks for any openable document through the system chooser, using request code 1001.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // startActivityForResult can throw, for example when no activity handles the intent, so
        // the failure is shown as a toast and logged instead of crashing.
        try {
            startActivityForResult(Intent.createChooser(
                    intent, getString(R.string.a0e)), 1001);
        } catch (Exception e) {
            Toast.makeText(AppContext.getContext(),
                    R.string.a0b, Toast.LENGTH_SHORT).show();
            FileLogger.errorWithThrowable("failed to open file picker", e);
        }
    }

    /**
     * Each case acts only when the first grant result is GRANTED. An empty result array, as when
     * the request is cancelled, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 32772:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openReminder(hostActivity);
                }
                break;
            case 32769:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After the location grant, the helper is asked again. If it issues another
                    // request, this result is dropped and handling waits for the next callback.
                    if (PermissionHelper.requestFineLocationFragment(this, 32769)) {
                        return;
                    }
                    if(PlayServices.checkPlayServices()) {
                        // Goes to openLocationPage, which requires a ConversationActivity host,
                        // not to openLocationPicker, which requestLocation uses.
                        openLocationPage();
                    }
                }
                break;

            case 32:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ConversationActivity hostActivity = (ConversationActivity) getActivity();
                    // Media preloading starts before the liveness check, so it runs even when the
                    // host is finishing; the input actions then repeat what sendPhoto does.
                    MediaLoader.getInstance().preload();
                    if (hostActivity == null || hostActivity.isFinishing()) {
                        return;
                    }
                    hostActivity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, hostActivity.mInputBar.getActiveInputBar());
                    hostActivity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_QUICKLY_SEND_PICTURE, hostActivity.mInputBar.getActiveInputBar());
                }
                break;

            // Resumes pickFile after storage access is granted.
            case 32771:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                }
                break;
        }
    }

    /**
     * The cast requires the host to be a ConversationActivity; any other host throws a
     * ClassCastException.
     */
    private void openLocationPage() {
        ConversationActivity hostActivity = (ConversationActivity) getActivity();
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }

        if (!LocationHelper.isLocationEnabled(AppContext.getContext())) {
            loginDialog = ProgressDialogs.showLocationDialog(hostActivity);
            return;
        }

        Bundle args = new Bundle();
        args.putString("key_peer_hid_location_fragment", peerId);
        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, LocationSearchFragment.class, args, 2);
    }

    /**
     * Ignores taps while the host is finishing or the peer id is empty, otherwise dispatches on
     * the tapped entry's action type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if ((hostActivity == null) || hostActivity.isFinishing()
                || TextUtils.isEmpty(peerId)) {
            return;
        }
        DeliveryRecord record = entries.get(position);
        switch (record.pushInfo) {
            case LUCKYPAKET_TYPE:
                showRedPacket();
                break;
            case TRANSFER_TYPE:
                showTransfer();
                break;
            case PHOTO_TYPE:
                sendPhoto();
                break;
            case CAMERA_TYPE:
                openCamera();
                break;
            case LOCATION_TYPE:
                requestLocation();
                break;
            case EVENT_TYPE:
                checkReminderPermission(hostActivity);
                break;
            case CONTACT_TYPE:
                openPeerPage();
                break;
            case FILE_TYPE:
                pickFile();
                break;
            case CONTRACT_TYPE:
                // Contract taps within 500 ms of the last accepted one are dropped.
                if (isDoubleClick()) {
                    return;
                }
                showContract();
                break;
        }
    }

    /**
     * Uses request code 32769. When permission is already held, the picker opens only if Play
     * Services is available.
     */
    private void requestLocation() {
        if(PermissionHelper.requestFineLocationFragment(this, 32769)) {
            return;
        }
        if(PlayServices.checkPlayServices()) {
            openLocationPicker(hostActivity);
        }
    }

    /**
     * Logs the File analytics event on a background thread before the permission check, so it is
     * recorded on every tap, including ones that end up waiting for a grant.
     */
    private void pickFile() {
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                Analytics.logEventWithParam(AppContext.getContext(), "message", "message_ui_actions", "File");
            }
        });
        if (PermissionHelper.requestReadExternalStorageFragment(this, 32771)) {
            return;
        }
        openFilePicker();
    }

    /**
     * The storage permission is checked before the host, so a request under code 32 can be issued
     * even while the host is finishing; its result continues in onRequestPermissionsResult.
     */
    private void sendPhoto() {
        ConversationActivity hostActivity = (ConversationActivity) getActivity();
        if (PermissionHelper.requestReadExternalStorageFragment(this, 32)) {
            return;
        }
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        // These two actions run in the same order as in the permission-result path: scroll to the
        // latest message if no panel is open, then toggle quick picture sending on the active
        // input bar.
        hostActivity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_SCROLL_TO_LATEST_IF_NO_PANEL, hostActivity.mInputBar.getActiveInputBar());
        hostActivity.mInputResponder.executeAction(ConversationInputHandler.InputAction.INPUTACTION_TOGGLE_QUICKLY_SEND_PICTURE, hostActivity.mInputBar.getActiveInputBar());
    }

    private void openCamera() {
        if (cameraHandler != null) {
            cameraHandler.checkAndStart();
        }
    }

    /**
     * Opens the wallet unlock flow. Only a ready wallet continues, and the packet type depends on
     * whether the peer is a group.
     */
    private void showRedPacket() {
        TransactionUiHelper.openWallet(hostActivity, new TransactionUiHelper.WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean walletReady) {
                final Activity activity = hostActivity;

                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (walletReady) {
                    // Group peers get a bottom dialog offering the RANDOM and SPLIT packet types,
                    // while one-to-one peers go straight to a SINGLE packet; each choice opens the
                    // same send page with present_flags 34.
                    if (IdUtils.isGroup(peerId)) {
                        ProgressDialogs.buildBottomDialog(activity,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle args = new Bundle();
                                        args.putInt("present_flags", 34);
                                        args.putString("extra.peer.id", peerId);
                                        args.putString("extra.package.type", "RANDOM");
                                        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, SendRedPackageFragment.class, args, 2);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle args = new Bundle();
                                        args.putInt("present_flags", 34);
                                        args.putString("extra.peer.id", peerId);
                                        args.putString("extra.package.type", "SPLIT");
                                        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, SendRedPackageFragment.class, args, 2);
                                    }
                                }
                        ).show();
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("present_flags", 34);
                        args.putString("extra.peer.id", peerId);
                        args.putString("extra.package.type", "SINGLE");
                        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, SendRedPackageFragment.class, args, 2);
                    }
                }
            }
        });
        // These reports run on every tap, independent of the unlock outcome delivered to the
        // callback.
        WalletReporter.reportSimple("RPSendEntryClick", "PRSendEntryConversation");
        ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "redPacket");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "used_functions", "used_functions", "redPacket");
    }

    /**
     * Unlocks the wallet, then checks the account on a background task before choosing between the
     * transfer option dialog and a tip dialog.
     */
    private void showTransfer() {
        TransactionUiHelper.openWallet(hostActivity, new TransactionUiHelper.WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean walletReady) {
                if (!ActivityState.isActivityAlive(hostActivity)) {
                    return;
                }
                if (walletReady) {
                    // The loading dialog is shown through a main-thread post, and every exit path
                    // below dismisses it.
                    showLoading();
                    new BackgroundTask(new Runnable() {
                        @Override
                        public void run() {
                            final DonateConfig config = ServiceLocator.getDonateConfig();
                            // With no config the dismissal is posted to the main thread; the two
                            // account checks below dismiss directly from the background thread.
                            if (config == null) {
                                ThreadHelper.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtil.dismissDialog(loadingDialog);
                                    }
                                });
                                return;
                            }
                            walletSetupDone = config.isContractFirstUse();
                            AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
                            if (accountManager2 == null) {
                                DialogUtil.dismissDialog(loadingDialog);
                                return;
                            }
                            LoginEntry entry = accountManager2.getLoginEntry();
                            if (entry == null) {
                                DialogUtil.dismissDialog(loadingDialog);
                                return;
                            }
                            // The result has three states. Null only closes the loading dialog,
                            // true shows the option dialog, and false shows the tip dialog stored
                            // in transferDialog for onDestroy.
                            final Boolean checked = config.checkUnlinkedInvite(entry, hostActivity,peerId);
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {

                                    if (!ActivityState.isActivityAlive(hostActivity)) {
                                        return;
                                    }
                                    DialogUtil.dismissDialog(loadingDialog);
                                    if (checked == null) {
                                        return;
                                    }
                                    if (checked) {
                                        ProgressDialogs.buildOptionDialog(hostActivity, walletSetupDone, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Choosing contract transfer clears the transfer
                                                    // entry's badge, then records contract first use in
                                                    // both the config and walletSetupDone.
                                                    clearTransferFlag();
                                                    DonateConfig donateConfig = ServiceLocator.getDonateConfig();
                                                    if (donateConfig == null) {
                                                        return;
                                                    }
                                                    donateConfig.setContractFirstUse(true);
                                                    walletSetupDone = true;
                                                    boolean isContractFirstEnter = donateConfig.isContractFirstEnter();
                                                    ContractTransferTracker.logEvent("btn_trans_cont_click", "btn_trans_cont_click");
                                                    // Until contract first enter is recorded, the
                                                    // introduction page opens instead of the contract
                                                    // creation page.
                                                    if(!isContractFirstEnter){
                                                        donateConfig.openPgIntroduce(hostActivity, peerId);
                                                        return;
                                                    }
                                                    Bundle params = new Bundle();
                                                    params.putInt("present_flags", 34);
                                                    params.putString("extra.peer.id", peerId);
                                                    DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, ContractCreateFragment.class, params, 2);
                                                }
                                            },
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The plain transfer option always opens the
                                                    // transfer-via-contact page, without changing any
                                                    // flags.
                                                    ContractTransferTracker.logEvent("btn_trans_click","btn_trans_click");
                                                    Bundle params = new Bundle();
                                                    params.putInt("present_flags", 34);
                                                    params.putString("extra.peer.id", peerId);
                                                    DalvenoContainerActivity.presentFragmentWithAnim(hostActivity, TransferViaContactFragment.class, params, 2);
                                                }
                                            }
                                        ).show();
                                    } else {
                                        transferDialog = ProgressDialogs.showTipDialog(hostActivity);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        // Reported on every tap, like the red packet reports.
        WalletReporter.reportSimple("YeeWalletInternalTransferEntryClick", "FromConversation");
        ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "transfer");
        Analytics.logAlternateEventWithParam(AppContext.getContext(), "used_functions", "used_functions", "transfer");
    }

    /**
     * Clears the badge on the first transfer entry only, then has the adapter redraw. If no
     * transfer entry exists, the loop changes nothing and the redraw still happens.
     */
    private void clearTransferFlag() {
        for (DeliveryRecord record : entries) {
            if (ActionType.TRANSFER_TYPE.equals(record.pushInfo)) {
                record.ackReceived = false;
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Starts at 0, so the first contract tap is always accepted.
     */
    private long lastClickTime;

    /**
     * Returns true when the time since the last accepted tap is under 500 ms, and updates
     * lastClickTime only on accepted taps. Example: accepted at 1000, tap at 1300 gives 300, so it
     * is rejected; tap at 1600 gives 600, so it is accepted and the stored time becomes 1600.
     * Math.abs keeps a clock that moves backward from blocking taps.
     */
    protected boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = Math.abs(time - lastClickTime);
        if (timeD < 500) {
            return true;
        } else {
            lastClickTime = time;
        }
        return false;
    }
    /**
     * Posted to the main thread, and does nothing once the fragment is no longer alive.
     */
    private void showLoading() {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isFragmentAlive(ChatActionsFragment.this)) {
                    return;
                }
                // The dialog is created once, with an empty message, and reused by later calls; it
                // is shown only when it is not already visible.
                if (loadingDialog == null) {
                    loadingDialog = ProgressDialogs.createProgressDialog(getActivity(), "");
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }
    /**
     * Follows the showTransfer flow but checks fragment liveness rather than activity liveness,
     * and shows the option dialog with a false flag.
     */
    private void showContract() {
        TransactionUiHelper.openWallet(hostActivity, new TransactionUiHelper.WalletUnlockCallback() {
            @Override
            public void onUnlocked(boolean walletReady) {
                if (!ActivityState.isFragmentAlive(ChatActionsFragment.this)) {
                    return;
                }
                if (walletReady) {
                    showLoading();
                    new BackgroundTask(new Runnable() {

                        @Override
                        public void run() {
                            // Unlike showTransfer, a missing config dismisses the loading dialog
                            // directly on the background thread and leaves walletSetupDone as it
                            // is.
                            final DonateConfig config = ServiceLocator.getDonateConfig();
                            if (config == null) {
                                DialogUtil.dismissDialog(loadingDialog);
                                return;
                            }
                            AccountManager2 accountManager2 = ServiceLocator.getAccountManager();
                            if (accountManager2 == null) {
                                DialogUtil.dismissDialog(loadingDialog);
                                return;
                            }
                            LoginEntry entry = accountManager2.getLoginEntry();
                            if (entry == null) {
                                DialogUtil.dismissDialog(loadingDialog);
                                return;
                            }

                            // Passes getActivity() rather than the stored host; null, true and
                            // false lead to the same three outcomes as in showTransfer.
                            final Boolean checked = config.checkUnlinkedInvite(entry, getActivity(), peerId);

                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityState.isFragmentAlive(ChatActionsFragment.this)) {
                                        return;
                                    }
                                    DialogUtil.dismissDialog(loadingDialog);
                                    if (checked == null) {
                                        return;
                                    }
                                    if (checked) {
                                        // The config update and the dialog are posted as two
                                        // separate tasks, so the option dialog is shown only after
                                        // the flag check has run.
                                        uiTaskRunner.post(new TaskCallback() {
                                            @Override
                                            public void onTask() {
                                                // Reads whichever entry is currently last in the
                                                // list. When transfer is offered, that is the
                                                // transfer entry, whose flag mirrors cameraEnabled.
                                                if (entries.get(entries.size()-1).ackReceived) {
                                                    DonateConfig cf = ServiceLocator.getDonateConfig();
                                                    if (cf != null) {
                                                        cf.setContractFirstUse(true);
                                                    }
                                                }
                                                uiTaskRunner.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isActivityAlive()) {
                                                            return;
                                                        }
                                                        // Both buttons check the stored host again, because
                                                        // the dialog can outlive it, and then open their
                                                        // page through getActivity().
                                                        ProgressDialogs.buildOptionDialog(hostActivity, false, new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        if (!isActivityAlive()) {
                                                                            return;
                                                                        }
                                                                        Bundle params = new Bundle();
                                                                        params.putInt("present_flags", 34);
                                                                        params.putString("extra.peer.id", peerId);
                                                                        DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), ContractCreateFragment.class, params, 2);
                                                                    }
                                                                },
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        if (!isActivityAlive()) {
                                                                            return;
                                                                        }
                                                                        Bundle params = new Bundle();
                                                                        params.putInt("present_flags", 34);
                                                                        params.putString("extra.peer.id", peerId);
                                                                        DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), TransferViaContactFragment.class, params, 2);
                                                                    }
                                                                }
                                                        ).show();
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // Kept in contractDialog so that onDestroy can dismiss it.
                                        contractDialog = ProgressDialogs.showWarningDialog(getActivity());
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        // Reported on every contract tap that passes the double-click guard, whatever the unlock
        // outcome.
        WalletReporter.reportSimple("YeeWalletInternalTransferEntryClick", "FromConversation");
    }

    /**
     * Checks only the host captured in onCreateView, not the fragment's current attachment.
     */
    protected boolean isActivityAlive() {
        return hostActivity != null && !hostActivity.isFinishing();
    }

}
