/*
 * Customizes a one-to-one conversation screen: title bar menu items, input bar settings, the call
 * flow and handling of a call intent sent by the system. setupTitleBar sets peerRestricted, which
 * the menu listener and getExtra read later; refreshStatus sets friendStatus and isGroupChat,
 * which getExtra reads. Calls run in stages. startVoiceCall and startVideoCall check the
 * relationship and permissions, using request codes 1, 16 and 2048. onRequestPermissionsResult
 * then continues through startVoiceCall2 or startVideoCall2, which may first show a late-hour
 * confirmation before calling executeAction. Contact lookups run on background threads, and their
 * UI work is posted back to the main thread after checking that the activity is not finishing.
 */
package ai.evroza.videochat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.ConversationInputBar;
import com.dalveno.ui.conversation.ConversationInputPanel;
import com.dalveno.ui.conversation.ConversationList;
import com.dalveno.ui.conversation.ConversationMessageTips;
import com.dalveno.ui.conversation.ConversationTopTips;

import java.util.HashMap;
import java.util.Map;

public class ConversationMenuHandler extends ConversationInputHandler {
    /**
     * Set in setupTitleBar from the peer id. Until then it stays false, so getExtra and the voice
     * menu item treat the peer as unrestricted.
     */
    boolean peerRestricted = false;

    public ConversationMenuHandler(ConversationActivity activity, YCTitleBar titleBar, ConversationList conversationList, ConversationInputBar inputBar, ConversationInputPanel inputPanel, ConversationTopTips conversationTopTips, ConversationMessageTips conversationMessageTips) {
        super(activity, titleBar, conversationList, inputBar, inputPanel, conversationTopTips, conversationMessageTips);
    }

    @Override
    public void setupTitleBar(YCTitleBar titleBar) {
        super.setupTitleBar(titleBar);
        //CALL BUTTON HANDLING
        peerRestricted = PhoneNumberHelper.isNumber809(peerId);
        // The R.id.b0 item starts a video call (see the listener below). It is removed for a
        // restricted peer or when video is unsupported; R.id.ax is removed in every case.
        if(peerRestricted||!VideoSupportUtils.isSupported()) {
            titleBar.getMenu().removeItem(R.id.b0);
        }
        titleBar.getMenu().removeItem(R.id.ax);

        // Special accounts get an empty menu, though the click listener is still installed.
        if(AccountUtils.isSpecialAccount(peerId)) {
            titleBar.getMenu().clear();
        }
        titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returns false for every item, so the click is never reported as consumed.
                switch(menuItem.getItemId()) {
                    case R.id.az:
                        openPeerProfile();
                        break;
                    case R.id.b1:
                        //voice call
                        if (peerRestricted) {
                            SnackbarUtils.showSnackbar(activity,R.string.k2, -1);
                        } else {
                            startVoiceCall2();
                        }

                        break;
                    case R.id.b0:
                        startVideoCall2();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void startVoiceCall2() {
        // The confirmation dialog appears only when late-hour mode is on and the adapter says this
        // peer should see it. Otherwise the call action and analytics events run at once.
        if (ConversationAdapter.isMidnightMode() && ConversationAdapter.shouldShowMidnightCall(activity, peerId)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setTitle(activity.getResources().getString(R.string.sn));
            confirmDialog.setMessage(activity.getResources().getString(R.string.sm));
            confirmDialog.setButtonStyle(1, 2);
            // The positive button only records the late-hour call for this peer and does not start
            // a call.
            confirmDialog.setPositiveButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConversationAdapter.recordMidnightCall(activity, peerId, true);
                }
            });
            confirmDialog.setNegativeButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button records the late-hour call, then starts the voice call
                    // and logs the same events as the direct branch below.
                    ConversationAdapter.recordMidnightCall(activity, peerId, true);
                    executeAction(InputAction.INPUTACTION_VOICE_CALL, null);
                    Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_Message");
                    FirebaseAnalyticsTracker.getInstance().setUserProperty("callType","call_type","voice");
                    FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions","used_functions","voice");
                    Analytics.logAlternateEventWithParam(AppContext.getContext(),"call_type","call_type","voice");
                    Analytics.logAlternateEventWithParam(AppContext.getContext(),"used_functions","used_functions","voice");
                }
            });
            confirmDialog.show();
            return;
        } else {
            executeAction(InputAction.INPUTACTION_VOICE_CALL, null);
            Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Voice_Message");
            FirebaseAnalyticsTracker.getInstance().setUserProperty("callType","call_type","voice");
            FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions","used_functions","voice");
            Analytics.logAlternateEventWithParam(AppContext.getContext(),"call_type","call_type","voice");
            Analytics.logAlternateEventWithParam(AppContext.getContext(),"used_functions","used_functions","voice");
        }
    }

    private void startVideoCall2() {
        // Same flow as startVoiceCall2, but it issues the video call action and logs video values.
        if (ConversationAdapter.isMidnightMode() && ConversationAdapter.shouldShowMidnightCall(activity, peerId)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setTitle(activity.getResources().getString(R.string.sn));
            confirmDialog.setMessage(activity.getResources().getString(R.string.sm));
            confirmDialog.setButtonStyle(1, 2);
            confirmDialog.setPositiveButton(activity.getResources().getString(R.string.sk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConversationAdapter.recordMidnightCall(activity, peerId, true);
                }
            });
            // Only this button starts the video call; the positive button above just records the
            // late-hour call.
            confirmDialog.setNegativeButton(activity.getResources().getString(R.string.sl), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConversationAdapter.recordMidnightCall(activity, peerId, true);
                    executeAction(InputAction.INPUTACTION_VIDEO_CALL, null);
                    Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Video_Message");
                    FirebaseAnalyticsTracker.getInstance().setUserProperty("callType","call_type","video");
                    FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions","used_functions","video");
                    Analytics.logAlternateEventWithParam(AppContext.getContext(),"call_type","call_type","video");
                    Analytics.logAlternateEventWithParam(AppContext.getContext(),"used_functions","used_functions","video");
                }
            });
            confirmDialog.show();
            return;
        } else {
            executeAction(InputAction.INPUTACTION_VIDEO_CALL, null);
            Analytics.logNetworkEventWithParam("CallAction_1v1", "Callinvite", "Video_Message");
            FirebaseAnalyticsTracker.getInstance().setUserProperty("callType","call_type","video");
            FirebaseAnalyticsTracker.getInstance().setUserProperty("usedFunctions","used_functions","video");
            Analytics.logAlternateEventWithParam(AppContext.getContext(),"call_type","call_type","video");
            Analytics.logAlternateEventWithParam(AppContext.getContext(),"used_functions","used_functions","video");
        }
    }

    @Override
    public void attachInputBar(ConversationInputBar inputBar) {
        super.attachInputBar(inputBar);
        // The input bar is hidden for special accounts, matching the cleared title bar menu.
        if(AccountUtils.isSpecialAccount(peerAccount)) {
            inputBar.setVisibility(View.GONE);
        }
    }



    @Override
    public Object getExtra(int configType) {
        // The activity is read once into a local. The peer contact is used only while the activity
        // is alive; otherwise peerInfo stays null.
        ConversationActivity activity = this.activity;
        ContactEntry peerInfo = null;
        if (activity != null && !activity.isFinishing()) {
            peerInfo = activity.mPeerContact;
        }

        Map<String, Object> extra = new HashMap<>();
        // Type 1 carries button and keyboard flags, and type 3 carries the peer's dynamic menu.
        // These are the same numbers onAttachInputBar passes as the first argument of
        // switchInputBar. Other types get only the shared keys below.
        if (configType == 1) {
            if (peerRestricted) {
                // This key is only ever set to false; unrestricted peers leave it out.
                extra.put("config_key_show_call_btn", false);
            }
            if (peerInfo!=null && peerInfo.hasMenu()) {
                extra.put("config_key_show_dynamic_menu_btn", true);
            }
            extra.put("config_key_keyboard_enter_send_message", sendOnEnterKey);
        } else if (configType == 3){
            if (peerInfo!=null && peerInfo.hasMenu()) {
                extra.put("config_key_dynamic_menu", peerInfo.dynamicMenu);
            }
        }
        // isGroupChat and friendStatus come from the latest refreshStatus run.
        if(isGroupChat) {
            extra.put("config_key_disable_content", R.string.ajd);
        } else {
            extra.put("config_key_disable_content", R.string.b63);
        }
        extra.put("config_key_disable_action", friendStatus);
        extra.put("config_key_show_input_method", activity.mShowKeyboardOnOpen);
        return extra;
    }

    @Override
    public void loadFromIntent(Intent intent) {
        super.loadFromIntent(intent);
        // Runs after super.loadFromIntent, which presumably sets peerId, since peerId is logged
        // and checked right after this call.
        handleIntent(intent);

        FileLogger.info("mThePeerAccount:" + peerId);
        // The subscription menu is refreshed on a background thread only for a valid account that
        // is not the user's own.
        if (!AccountUtils.isSelfAccount(peerId) && SubscriptionHelper.isValidAccount(peerId)) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    SubscriptionHelper.refreshSubscriptionMenu(peerId);
                }
            });
        }
    }

    void handleIntent(Intent intent) {
        // A null intent is skipped; showSystemCallDialog itself does not check the intent for
        // null.
        if (intent == null)
            return;

        //check if there is any call from system
        showSystemCallDialog(intent, activity);
    }

    public void showSystemCallDialog(Intent intent, final ConversationActivity activity) {
        FileLogger.info("show system call dialog");
        if (activity == null||activity.isFinishing())
            return;
        // The conversation id is captured on the calling thread, so the background work reads it
        // without touching the activity.
        final String conversationId = activity.mConversationId;
        // Nothing happens unless the intent asks for a system call to the peer.
        if (intent.getBooleanExtra("extra_action_call_peer_by_system", false)) {
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    ContactStore manager = UserDataManager.getContactManager();
                    if (manager == null)
                        return;

                    boolean isMainContact = manager.isMainContact(conversationId);
                    boolean hasComment = manager.hasRemoteComment(conversationId);
                    final ContactEntry entry = manager.getContact(conversationId);
                    final Bitmap bitmap = manager.getFace(conversationId);
                    // Three outcomes. With a remote comment and a main contact, the dial prompt is
                    // posted to the main thread. With a remote comment but no main contact,
                    // nothing happens. With no comment, a "called" message is sent.
                    if (hasComment) {
                        if (isMainContact&&entry!=null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing())
                                        return;
                                    dialPhone(entry, bitmap);
                                }
                            });
                        }
                    } else {
                        addContactEntry(conversationId);

                    }

                }
            }).start();

        }
    }

    @Override
    protected void onAttachInputBar(final ConversationInputBar inputBar) {
        // Must be called off the UI thread; the input bar switch itself is posted to the main
        // thread.
        ThreadUtils.ensureNonUiThread();
        if (UserDataManager.getContactManager() == null)
            return;

        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                ConversationActivity activity = ConversationMenuHandler.this.activity;
                if (activity == null || activity.isFinishing())
                    return;
                final ContactEntry peerInfo = activity.mPeerContact;
                FileLogger.info("peerInfo:" + peerInfo+", hasMenu:"+(peerInfo != null && peerInfo.hasMenu()));
                // Peers with a dynamic menu get input bar mode 3; all other peers get mode 1.
                if (peerInfo != null&&peerInfo.hasMenu()) {
                    inputBar.switchInputBar(3, 0, ConversationMenuHandler.this);
                } else {
                    inputBar.switchInputBar(1, 0, ConversationMenuHandler.this);
                }
            }
        });

    }

    private void openPeerProfile() {
        // Must start on the UI thread. The contact checks then run on an IO thread, and the
        // profile opens back on the main thread.
        ThreadUtils.ensureUiThread();
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                ConversationActivity a = activity;
                if (a == null || a.isFinishing())
                    return;

                //check is this account a contact or not
                boolean isMainContact = ContactHelper.isMarkedContact(a.mConversationId);
                boolean inSecondContactList = ContactHelper.isInSecondaryList(a.mConversationId);
                boolean allowVoiceCall = ContactHelper.checkContactAllowed(conversationList, a.mConversationId);
                // The profile opens if the peer is a marked contact, is in the secondary list, or
                // passes the allowed check; it stays closed only when all three are false.
                if (!isMainContact && !inSecondContactList && !allowVoiceCall) {
                    return;
                }

                final ContactEntry peerInfo = a.mPeerContact;
                if (peerInfo == null)
                    return;

                // The account is captured here, so the main-thread task opens the profile for this
                // account even if the activity's peer contact changes later.
                final String hashId = peerInfo.account;
                //check if we have contacts loaded
                if (UserDataManager.getContactManager() == null) {
                    FileLogger.info("unable to load contacts data");
                    return;
                }

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_from", "from.message");
                        ProfileFragment.openProfile(activity, hashId, false, null, bundle, 1);
                    }
                });
            }
        });
    }

    @Override
    protected boolean startVoiceCall() {
        // Dereferences mPeerContact directly, so it requires that the peer contact is already
        // loaded.
        final String hashId = activity.mPeerContact.account;
        final ConversationActivity a = activity;
        boolean allowVoiceCall = ContactHelper.checkContactAllowed(conversationList, hashId);
        if (!allowVoiceCall)
            return false;

        // Returns true while the permission request is pending. Case 1 of
        // onRequestPermissionsResult then resumes through startVoiceCall2.
        if(PermissionChecker3.requestRecordAudioForActivity(a, 1)) {
            //permission not granted yet
            return true;
        }

        //check block or account restriction
        if(AccountUtils.isBlockedAccount(hashId)) {
            SnackbarUtils.showSnackbar(conversationList,R.string.k2, -1);
            return false;
        }

        if (AccountManager2.isRestrictedAccount(hashId)) {
            SnackbarUtils.showSnackbar(conversationList, R.string.b8h, -1);
            return false;
        }

        if(!CallReadiness.checkCallReady(a)) {
            return false;
        }

        AudioFocusState.startCall(a, hashId);
        return true;
    }

    @Override
    protected boolean startVideoCall() {
        Analytics.logEventWithParam(AppContext.getContext(), "DirectCall", "DirectVideoCall", "ConversCallVideo");
        final String hashId = activity.mPeerContact.account;
        boolean allowVoiceCall = ContactHelper.checkContactAllowed(conversationList, hashId);
        final ConversationActivity a = activity;
        if (!allowVoiceCall)
            return false;
        // Camera is requested first, with code 16. Once it is granted, case 16 requests audio with
        // code 2048 before the call resumes.
        if(PermissionChecker3.requestCameraForActivity(a, 16)) {
            //permission not granted yet
            return true;
        }
        if(PermissionChecker3.requestRecordAudioActivityAlt(a, 2048)) {
            //permission not granted yet
            return true;
        }

        if(AccountUtils.isBlockedAccount(hashId)) {
            SnackbarUtils.showSnackbar(conversationList,R.string.k2, -1);
            return false;
        }

        if (AccountManager2.isRestrictedAccount(hashId)) {
            SnackbarUtils.showSnackbar(conversationList, R.string.b8h, -1);
            return false;
        }

        if(!CallReadiness.checkCallReady(a)) {
            return false;
        }

        // This is the video path, yet it calls AudioFocusState.startVoiceCall, unlike
        // startVoiceCall which calls startCall.
        AudioFocusState.startVoiceCall(a, hashId);
        return true;
    }

    private void dialPhone(final ContactEntry contact, Bitmap bitmap){
        // The peer's account is converted to an international number for the tel: URI of the dial
        // intent.
        String phoneNumber = PhoneNumberHelper.hidToInternationalNumber(contact.account);

        final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNumber));
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Whether the intent resolves is checked on a background thread. With no app to
                // handle it, no dialog is shown.
                if(!PackageHelper.canResolveIntent(AppContext.getContext(), dialIntent)) {
                    //no phone app available
                    return;
                }

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final ConversationActivity a = activity;
                        if (a == null || a.isFinishing())
                            return;

                        ConfirmDialog confirmDialog = new ConfirmDialog(a);

                        String buttonOne = a.getResources().getString(R.string.b9)+"\n"+  a.getResources().getString(R.string.b1);
                        confirmDialog.setMessage(buttonOne);

                        confirmDialog.setNegativeButtonRes(R.string.kt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed only while the activity is alive. Any
                                // failure to start the dialer is swallowed, so this button never
                                // throws.
                                if (!a.isFinishing()) {
                                    dialog.dismiss();
                                }
                                try {
                                    a.startActivity(dialIntent);
                                } catch (Throwable ignored) {

                                }

                            }
                        });

                        confirmDialog.setPositiveButtonRes(R.string.bb, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!a.isFinishing()) {
                                    dialog.dismiss();
                                }
                                // The "called" message is sent on a background thread, after the
                                // dialog is dismissed.
                                ThreadDispatcher.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        addContactEntry(contact.account);
                                    }
                                });
                            }
                        });

                        confirmDialog.show();
                    }
                });
            }
        });



    }

    private void addContactEntry(final String un) {
        // Sends nothing when no login is current.
        LoginEntry login = UserDataManager.getAccountManager().getCurrentLogin();
        if (login != null) {
            PeerStateManager.sendCalledMessage(login, un);
        }
    }

    @Override
    protected void refreshStatus() {

        boolean isContact = false;
        boolean isGroupChat = false;
        ContactStore contactManager = UserDataManager.getContactManager();
        if (contactManager != null) {
            ContactEntry self = UserDataManager.getAccountManager().getSelfContact();
            if (self != null) {
                // Because && binds before ||, a peer counts as a contact if it is a subscription,
                // or if it is a main contact that is not in the user's extraLabels.
                isContact = contactManager.isMainContact(peerId) && !self.extraLabels.contains(peerId)
                        || contactManager.isSubscription(peerId);
                // Example: a main contact listed in extraLabels and not a subscription gives
                // isContact false and isGroupChat true.
                isGroupChat = contactManager.isMainContact(peerId)
                        && self.extraLabels.contains(peerId);
            } else {
                // With no self contact, only subscription status counts and isGroupChat stays
                // false.
                isContact = contactManager.isSubscription(peerId);
            }
        }

        this.friendStatus = isContact;
        this.isGroupChat = isGroupChat;

    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles request codes first; only codes it leaves unhandled reach the
        // switch below.
        if(super.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            //already handled
            return true;
        }

        switch (requestCode) {
            case 1:
                //need to deal RECORD_AUDIO permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceCall2();
                    return true;
                }
                break;
            case 16:
                //need to deal CAMERA permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After the camera is granted, audio is requested next. A pending request
                    // returns true and waits for code 2048; otherwise the video call resumes at
                    // once.
                    if (PermissionChecker3.requestRecordAudioActivityAlt(activity, 2048)) {
                        return true;
                    } else {
                        startVideoCall2();
                        return true;
                    }
                }
                break;
            case 2048:
                //audio permission for video call
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If audio is denied, execution falls into the default case and the method
                    // returns false.
                    startVideoCall2();
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    @Override
    protected boolean shouldListenRelation() {
        return true;
    }

    @Override
    public long getLatestMessageTime() {
        // Always returns 0 instead of a message timestamp.
        return 0L;
    }
}
