/*
 * Drives a group conversation screen: it trims and wires the title-bar menu, gates group voice
 * calls, shows group notices and the active-call badge, and tracks @-mentions typed into the input
 * box. Each mention is kept as a position entry in atInfoList; onFileProgress compares every new
 * text with mLastString to shift or drop entries, insertAtMention and insertMention add them, and
 * getMetaData turns them into a "ref" JSON array until onMetaSent clears it. loadFromIntent
 * registers the call-state and notice listeners and onPause removes them. Lookups run on worker
 * threads and UI changes are posted to the main thread, mostly after checking the activity is
 * still alive.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.ConversationInputBar;
import com.dalveno.ui.conversation.ConversationInputPanel;
import com.dalveno.ui.conversation.ConversationList;
import com.dalveno.ui.conversation.ConversationMessageTips;
import com.dalveno.ui.conversation.ConversationTopTips;
import com.dalveno.ui.conversation.bars.YCTitleBarMenuDialBtn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CallStateListener so the call manager can push call-state updates for this group,
 * which set the count on the dial button in the title bar.
 */
public class GroupConversationAtHandler extends ConversationInputHandler implements CallManager.CallStateListener {
    /**
     * Text the input box held at the previous change callback; null or empty counts as length 0.
     * Comparing against it gives the length change for each edit, and setting it before the code
     * rewrites the text makes a callback carrying that same text return at the equality check.
     */
    private String mLastString = null; // 记录上次输入框中的内容
    /**
     * One entry per mention in the current text, with positions kept in step with edits by
     * shiftAtInfos; emptied by onMetaSent once the metadata has gone out.
     */
    private ArrayList<FileChunk> atInfoList = new ArrayList<>(); // 记录@ 的相关信息

    /**
     * Reacts only to the group-notice-changed action, and only when the group id in the intent
     * matches this conversation's peer, by rebuilding the notice banner.
     */
    public final Broadcasts.BroadcastListener groupNoticeReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("dalveno.actions.ACTION_GROUP_NOTICE_CHANGED".equals(action)) {
                String groupId = intent.getStringExtra("extra.group.id");
                if (groupId.equals(peerId)) {
                    refreshGroupNotice();
                }
            }
        }
    };

    public GroupConversationAtHandler(ConversationActivity activity
    , YCTitleBar titleBar
    , ConversationList conversationList
    , ConversationInputBar inputBar
    , ConversationInputPanel inputPanel
    , ConversationTopTips topTips
    , ConversationMessageTips messageTips) {
        super(activity, titleBar, conversationList, inputBar, inputPanel, topTips, messageTips);
    }

    @Override
    public void setupTitleBar(YCTitleBar titleBar) {
        super.setupTitleBar(titleBar);

        // Removes two items from the menu, so that of the items handled below, only the settings
        // and dial entries stay reachable.
        titleBar.getMenu().removeItem(R.id.az);
        titleBar.getMenu().removeItem(R.id.b0);

        titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                switch (itemId) {
                    case R.id.ax: {
                        openGroupSettings();
                        break;
                    }
                    // Starts the voice call through executeAction, then records "voice" as both
                    // the call type and a used function in the tracker and in analytics.
                    case R.id.b1: {
                        executeAction(InputAction.INPUTACTION_VOICE_CALL, null);
                        ActionTracker.getInstance().setUserProperty("callType", "call_type", "voice");
                        ActionTracker.getInstance().setUserProperty("usedFunctions", "used_functions", "voice");
                        Analytics.logAlternateEventWithParam(AppContext.getContext(), "call_type", "call_type", "voice");
                        Analytics.logAlternateEventWithParam(AppContext.getContext(), "used_functions", "used_functions", "voice");
                        break;
                    }
                }
                // Returning false means the click is never reported as consumed, whichever item
                // was tapped.
                return false;
            }
        });
    }

    @Override
    protected void onAttachInputBar(final ConversationInputBar inputBar) {
        // Must be entered off the main thread; the input bar switch is posted back to the main
        // thread because it changes views.
        ThreadUtils.ensureNonUiThread();
        if (ServiceLocator.getContactManager() == null) return;

        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                inputBar.switchInputBar(1, 0, GroupConversationAtHandler.this);
            }
        });
    }

    /**
     * Runs the checks on an IO thread, then presents GroupDetailFragment on the main thread with
     * the peer contact's account as the group id. It stops quietly if the contact is not allowed,
     * the activity is gone, there is no peer contact or contact manager, or the user is not in the
     * group.
     */
    private void openGroupSettings() {
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                ConversationActivity theActivity = GroupConversationAtHandler.this.activity;
                if (!ArrayUtils.checkContactAllowed(theActivity.getWindow().getDecorView(), theActivity.mConversationId)) {
                    return;
                }

                if (GroupConversationAtHandler.this.activity == null || GroupConversationAtHandler.this.activity.isFinishing())
                    return;
                ContactEntry contactEntry = GroupConversationAtHandler.this.activity.mPeerContact;
                if (contactEntry == null) return;

                final String account = contactEntry.account;
                if (ServiceLocator.getContactManager() == null) {
                    FileLogger.info("unable to load contacts data");
                    return;
                }

                boolean isOK = isGroupAvailable();
                if (isOK) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure while presenting the fragment is caught and logged, so
                            // the settings tap cannot crash the screen.
                            try {
                                Bundle args = new Bundle();
                                args.putString("dalveno_extra_group_id", account);
                                args.putInt("present_flags", 4);
                                DalvenoContainerActivity.presentFragmentWithAnim(GroupConversationAtHandler.this.activity, GroupDetailFragment.class, args, 1);
                            } catch (Throwable ex) {
                                FileLogger.info("failed open group settings");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports whether the current user is still in this group, based on the groups list of the
     * contact manager. It returns false without a message when the peer contact or manager is
     * missing, and shows the not-a-member snackbar when the lookup says no.
     */
    private boolean isGroupAvailable() {
        if (activity.mPeerContact == null || ServiceLocator.getContactManager() == null)
            return false;

        boolean isOK = ServiceLocator.getContactManager().isInGroupsList(activity.mPeerContact.account);
        if (!isOK) {
            ToastUtil.showSnackbar(conversationList, R.string.b3p, -1);
        }
        return isOK;
    }

    /**
     * Gates run in order, and the first one that fails returns false, usually after a snackbar:
     * contact allowed, calls not disabled, calls not restricted, device ready for calls, then the
     * visibility check for the logged-in user. After that, an existing call with a positive active
     * count is joined directly if the current login is still a live member; otherwise the details
     * screen opens with 3. When no call is running it opens with 2.
     */
    @Override
    protected boolean startVoiceCall() {
        String account = activity.mPeerContact.account;

        if (!ArrayUtils.checkContactAllowed(activity.getWindow().getDecorView(), account))
            return false;

        if (ContactKeys.isCallDisabled(account)) {
            ToastUtil.showSnackbar(conversationList, R.string.k2, -1);
            return false;
        } else if (ContactKindCheckAlt.isCallRestricted(account)) {
            ToastUtil.showSnackbar(conversationList, R.string.b8h, -1);
            return false;
        } else if (!CallReadiness.checkCallReady(activity)) {
            return false;
        }

        LoginEntry myAccounts = ServiceLocator.getAccountManager().getCurrentLogin();
        if (myAccounts != null) {
            String loginHid = myAccounts.hid;
            boolean isMe = activity.mPeerContact.owner.equals(loginHid);
            boolean isMyAlias = activity.mPeerContact.aliases.contains(loginHid);

            // Applies only when the login is neither the owner nor one of the aliases. A blocked
            // contact gets its own message; otherwise the message embeds a timestamp formatted for
            // this contact and login.
            if (!isMe && !isMyAlias && ArrayUtils.isVisibleToLogin(activity.mPeerContact, myAccounts)) {
                if (ArrayUtils.isBlockedContact(activity.mPeerContact)) {
                    ToastUtil.showSnackbar(activity, activity.getString(R.string.a46), -1);
                } else {
                    String timestamp = ArrayUtils.formatTimestamp(activity, activity.mPeerContact, loginHid);
                    String message = activity.getString(R.string.i0, timestamp);
                    ToastUtil.showSnackbar(activity, message, -1);
                }
                return false;
            }
        }

        CallManager callManager = ServiceLocator.getCallRuntimeManager();
        if (callManager != null) {
            CallRuntimeEntry runtimeEntry = callManager.loadRuntimeEntry(account);
            if (runtimeEntry != null && runtimeEntry.activeCount > 0) {
                LoginEntry logonAccount = ServiceLocator.getAccountManager().getCurrentLogin();
                if (logonAccount != null && runtimeEntry.isMemberAlive(logonAccount.hid)) {
                    CallHelper.startCall(activity, account);
                } else {
                    GroupCallDetailFragment.showGroupCallDetails(activity, account, 3, 1);
                }
                return true;
            }
        }
        GroupCallDetailFragment.showGroupCallDetails(activity, account, 2, 1);
        return true;
    }

    @Override
    public void loadFromIntent(Intent intent) {
        super.loadFromIntent(intent);
        // Listener registration happens on a worker thread. It is paired with the removal in
        // onPause, and nothing else in this class registers them again.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                CallManager cm = ServiceLocator.getCallRuntimeManager();
                if (cm != null) cm.addCallListener(peerId, GroupConversationAtHandler.this);
                Broadcasts.register(groupNoticeReceiver, "dalveno.actions.ACTION_GROUP_NOTICE_CHANGED");
            }
        });
        queryGroupCallStatus();

        // Refreshes the group owner and then redraws the message list on the main thread. It also
        // syncs notices from the server and decides whether to pop up the latest one and rebuild
        // the banner.
        BackgroundTask backgroundTask = new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                ContactStore contactStore = ServiceLocator.getContactManager();
                if (contactStore != null) {
                    contactStore.refreshGroupOwner(peerId);
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            ConversationActivity c_activity = activity;
                            if (c_activity == null || c_activity.isFinishing())
                                return;
                            c_activity.mConversationAdapter.refresh();
                        }
                    });
                }

                // if notice is not seen, pop up notice dialog automatically
                LoginEntry myAccounts = ServiceLocator.getAccountManager().getCurrentLogin();
                if (myAccounts != null) {
                    final String account = peerAccount;
                    try {
                        // Fetches the notice list from the server and stores it, with a null reply
                        // stored as an empty list. On ApiException the trace is printed and the
                        // code goes on with whatever notices are already stored locally.
                        List<GroupNoticeEntry> remoteEntries = GroupNoticeManager.getNoticeList(myAccounts, account, 1);
                        if (remoteEntries == null) remoteEntries = new ArrayList<GroupNoticeEntry>();
                        ServiceLocator.getGroupNoticeManager().saveNotices(account, remoteEntries);
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }

                    final GroupNoticeEntry latestEntry = ServiceLocator.getGroupNoticeManager().getLatestNotice(account);
                    final GroupNoticeEntry seenEntry = ServiceLocator.getGroupNoticeManager().getLastPopupEntry(account);
                    if (latestEntry != null) {
                        // Pops up only when nothing has been shown yet or the last shown notice is
                        // older. For example, seen mtime 100 and latest 120 pop up, but 120 and
                        // 120 do not.
                        boolean shouldPopUp = (seenEntry == null || seenEntry.mtime < latestEntry.mtime);
                        if (shouldPopUp) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Activity c_activity = GroupConversationAtHandler.this.activity;
                                    if (c_activity == null || c_activity.isFinishing())
                                        return;
                                    ProgressDialogs.buildGroupNoticeDialog(activity, account, latestEntry).show();
                                    Analytics.logNetworkEventWithParam("GroupNotice", "ViewNotice", "GroupNotice");
                                }
                            });
                        }

                        GroupNoticeEntry pendingEntry = ServiceLocator.getGroupNoticeManager().getBlockEntry(account);
                        // Needs both a missing or older blocking entry and a seen entry that is
                        // missing or not newer. For example, pending 100, seen 120 and latest 120
                        // refresh; pending 120 and latest 120 do not.
                        boolean needRefresh = (pendingEntry == null || pendingEntry.mtime < latestEntry.mtime) && (seenEntry == null || seenEntry.mtime <= latestEntry.mtime);
                        if (needRefresh) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Activity c_activity = GroupConversationAtHandler.this.activity;
                                    if (c_activity == null || c_activity.isFinishing())
                                        return;
                                    refreshGroupNotice();
                                }
                            });
                        }
                    }
                }
            }
        });
        backgroundTask.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                CallManager cm = ServiceLocator.getCallRuntimeManager();
                if (cm != null) cm.removeCallListener(peerId, GroupConversationAtHandler.this);
                Broadcasts.unregister(groupNoticeReceiver);
            }
        });
    }

    /**
     * Skips the status query when the group is not cached, its own limit is 0, or its limit is
     * negative and the global limit is below 1. For example, a limit of -1 with a global limit of
     * 3 still queries, and -1 with 0 does not. Otherwise it seeds the badge from the locally
     * loaded runtime entry and then asks for the current call state.
     */
    private void queryGroupCallStatus() {
        // if query group call status needed.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactStore contacts = ServiceLocator.getContactManager();
                AppPreferences config = ServiceLocator.getGlobalConfig();
                if (contacts == null || config == null) return;

                ContactEntry cachedEntry = contacts.getContact(peerId);
                if (cachedEntry == null || cachedEntry.voiceCallLimit == 0 || (cachedEntry.voiceCallLimit < 1 && config.getGroupVoiceCallLimitCount() < 1)) {
                    if(DebugFlags.enabled){
                        FileLogger.info("Group voice call limit less than 1, ignore query call status : "+peerId
                                +" ,groupVoiceCallLimit : "+(cachedEntry == null? "null" : cachedEntry.voiceCallLimit)
                                +" ,globe groupVoiceCallLimit : "+ config.getGroupVoiceCallLimitCount());
                    }
                    return;
                }

                CallRuntimeEntry callRuntime = ServiceLocator.getCallRuntimeManager().loadRuntimeEntry(peerId);
                // The phase string passed here has no effect, since onCallStateChanged ignores it
                // and uses only the runtime entry.
                onCallStateChanged("CallCreated", callRuntime);
                CallCommands.currCallState(peerId);
            }
        });
    }

    @Override
    public void onCallStateChanged(String callPhase, final CallRuntimeEntry callRuntime) {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                MenuItem dialMenuItem = titleBar.getMenu().findItem(R.id.b1);

                YCTitleBarMenuDialBtn titlebarItem = (YCTitleBarMenuDialBtn) dialMenuItem.getActionView();
                if (titlebarItem == null)
                    return;
                if (callRuntime != null) {
                    titlebarItem.setAlert(callRuntime.activeCount);
                } else {
                    titlebarItem.setAlert(0);
                }
            }
        });
    }

    /**
     * Shows the banner when a latest notice exists and the last popped-up one is not newer.
     * Because the test is <= rather than the < used for the popup, a notice that has already
     * popped up with an equal mtime still stays in the banner.
     */
    void refreshGroupNotice() {
        final GroupNoticeEntry entry = ServiceLocator.getGroupNoticeManager().getLatestNotice(peerAccount);
        GroupNoticeEntry seenEntry = ServiceLocator.getGroupNoticeManager().getLastPopupEntry(peerAccount);
        final boolean visible = (entry != null && (seenEntry == null || seenEntry.mtime <= entry.mtime));
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                Activity c_activity = activity;
                if (c_activity == null || c_activity.isFinishing())
                    return;
                if (visible == false) {
                    topTips.setVisibilityAnimated(View.GONE);
                } else {
                    topTips.setEntry(entry);
                    topTips.setVisibilityAnimated(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void refreshStatus() {
        // For groups the friend flag means membership of the groups list. getExtra hands it to the
        // input bar under the disable-action key.
        friendStatus = ServiceLocator.getContactManager().isInGroupsList(peerId);
    }

    @Override
    public void onDraftChanged(String newDraft, String oldDraft) {
        // DO NOTHING
    }

    @Override
    public long getLatestMessageTime() {
        return 1;
    }

    @Override
    protected int getNotFriendMessageRes() {
        return R.string.b3p;
    }

    @Override
    public Object getExtra(int type) {
        // Builds a new map on every call, whatever the type argument is.
        Map<String, Object> extraMap = new HashMap<String, Object>();
        extraMap.put("config_key_keyboard_enter_send_message", sendOnEnterKey);
        extraMap.put("config_key_disable_action", friendStatus); // group status
        extraMap.put("config_key_disable_content", R.string.b3p);
        extraMap.put("config_key_show_input_method", activity.mShowKeyboardOnOpen);
        return extraMap;
    }

    /**
     * Entries without a member hid are never stored, so they cannot reach the metadata.
     */
    private void addAtInfo(final FileChunk item) {
        if (atInfoList == null || item == null || TextUtils.isEmpty(item.hid))
            return;

        atInfoList.add(item);
    }

    @Override
    public void onFileProgress(String string, int start, int before, int count) {
        super.onFileProgress(string, start, before, count);

        if (sending) return;
        if (!TextUtils.isEmpty(mLastString) && mLastString.equals(string)) {
            return;
        }

        final String strings = string;
        FileLogger.info("strings:" + strings + ", start:" + start + ",before:" + before + ", count :" + count);
        int length = strings.length();
        int lastLength = TextUtils.isEmpty(mLastString) ? 0 : mLastString.length();
        boolean delete = length < lastLength;

        FileLogger.info("length:" + length + ", lastLength:" + lastLength + ", mLastString:" + mLastString);
        final int index = start;
        boolean hasBackSpace = false;
        // Walks the list backwards so that removing entry i does not shift the ones still to be
        // visited.
        for (int i = atInfoList.size() - 1; i >= 0; i--) {
            FileChunk item = atInfoList.get(i);
            int currIndex = index;
            // For insertions at position 0, or at or before a mention's start, the position tested
            // is moved one left. For example, typing at 5 in front of a mention starting at 6
            // tests 4.
            if (!delete && (index == 0 || index <= item.start)) {
                currIndex = index - 1;
            }
            if (item.isInRange(currIndex)) {
                atInfoList.remove(i);
                if (!delete) {
                    continue;
                }
                FileLogger.info("remove   start:" + index + ", info.start:" + item.rangeStart + ", info.allLen:" + item.rangeLength);
                // A deletion at the last position of a mention's range removes the whole mention.
                // Take "hi @Bob " with rangeStart 3 and rangeLength 5: deleting the space gives
                // start 7, and 7+1 equals 3+5, so the text becomes "hi " plus "" = "hi ", the
                // cursor sits after "hi ", and the later entries shift by -5.
                if (index + 1 == item.rangeStart + item.rangeLength) {
                    // backSpace
                    String backText = strings.substring(item.rangeStart + item.rangeLength - 1);
                    String preText = strings.substring(0, item.start - 1);
                    String resultStr = preText + backText;
                    mLastString = resultStr;
                    InputBar inputBar = this.inputBar.getActiveInputBar();
                    if (inputBar != null) {
                        final EmojiconEditText inputEdit = inputBar.getInputEdit();
                        if (inputEdit != null) {
                            inputEdit.setText(resultStr);
                            inputEdit.setSelection(preText.length());
                            shiftAtInfos(start, -item.rangeLength);
                            hasBackSpace = true;
                        }
                    }

                    FileLogger.info("backText:" + backText + "----preText:" + preText + "----result:" + resultStr);
                }
            }
        }
        // Without a whole-mention removal, entries from the edit position move by the net length
        // change; typing one character before a mention moves it by +1.
        if (!hasBackSpace) {
            shiftAtInfos(start, length - lastLength);
        }

        FileLogger.info("meta: " + getMetaData());
        if (count > 0 && string != null) {
            // 输入一个@ 字符时
            if (RichUrlMessageUtils.isMentionAt(string, start)) {
                FileLogger.info("canShowAtSelectContact, string:" + string + ", start:" + start);
                // open the picker only when the group has more than one member
                ThreadHelper.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        ContactStore contactStore = ServiceLocator.getContactManager();
                        // More than one member must come back for the group before the picker
                        // opens.
                        if (contactStore != null && contactStore.getGroupMemberArray(peerId).length > 1) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Activity c_activity = activity;
                                    if (c_activity == null || c_activity.isFinishing())
                                        return;
                                    openAtContactPicker();
                                }
                            });
                        }
                    }
                });
            }
        }
        // After a whole-mention removal, mLastString already holds the rewritten text, so it is
        // left unchanged here.
        if (!hasBackSpace) {
            mLastString = string;
        }
    }

    private void openAtContactPicker() {
        Bundle data = new Bundle();
        data.putString("extra.group.id", peerAccount);
        data.putBoolean("extra.action.at", true);
        // Request code 512 is the one handleActivityResult matches, together with result code 256,
        // to read the chosen member.
        DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, GroupMemberListFragment.class, data, 512, 1);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // insertAtMention returns true only when the box is empty, and then this returns false at
        // once. After a real insertion it returns false, so the result also reaches the base
        // handler.
        if (requestCode == 512 && resultCode == 256) {
            String selectUserHid = data.getStringExtra("extra.action.at.result.user_hid"); // 返回@ 的人的name & hid
            String selectUserName = data.getStringExtra("extra.action.at.result.user_name");
            if (!TextUtils.isEmpty(selectUserName) && !TextUtils.isEmpty(selectUserHid) && inputBar != null) {
                InputBar inputBar = this.inputBar.getActiveInputBar();
                if (inputBar != null) {
                    final EmojiconEditText inputEdit = inputBar.getInputEdit();
                    final boolean success = insertAtMention(selectUserHid, selectUserName, inputEdit);
                    if (success) {
                        return false;
                    }
                }
            }
        }
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean insertAtMention(final String contactId, final String contactName, final EmojiconEditText inputEdit) {

        if (inputEdit != null) {
            final int selectStart = inputEdit.getSelectionStart() - 1;
            String originStr = inputEdit.getText().toString();
            if (TextUtils.isEmpty(originStr)) {
                showSoftInputDelayed(inputEdit);
                return true;
            }
            final int originStrLen = originStr.length();
            final FileChunk value = new FileChunk();
            value.title = contactName;
            value.hid = contactId;
            value.start = selectStart + 1; // +1 => 增加@ 的范围
            value.len = contactName.length();
            value.rangeStart = selectStart;
            value.rangeLength = contactName.length() + 2;
            String stringPre;
            String stringLater = "";
            FileLogger.info("originStrLen:" + originStrLen + ", start:" + selectStart);
            // checked is true only when the @ is the last character. remark always holds the old
            // text with the name and a space appended, wherever the cursor was.
            if (originStrLen > selectStart + 1) {
                value.remark = originStr + contactName + " "; // @ 后面添加空格键
                value.checked = false;
                stringPre = originStr.substring(0, selectStart + 1);
                stringLater = originStr.substring(selectStart + 1, originStrLen);
            } else {
                value.remark = originStr + contactName + " ";
                value.checked = true;
                stringPre = originStr.substring(0, originStrLen);
            }


            FileLogger.info("stringPre:" + stringPre + ", info.atStart:" + value.checked);
            addAtInfo(value);
            FileLogger.info("info:" + value.toJson());

            // Runs after the new entry has been added, so shiftStart is applied to it as well as
            // to the older entries.
            shiftAtInfos(selectStart + 1, contactName.length() + 1);
            String resultStr = stringPre + contactName + " " + stringLater; // 联系人之后加空格
            mLastString = resultStr;
            inputEdit.setText(resultStr);

            inputEdit.setSelection(selectStart + contactName.length() + 2); // + 2 => @ +空格

            showSoftInputDelayed(inputEdit);
        }
        return false;
    }

    private void shiftAtInfos(int index, int offset) {
        for (FileChunk info : atInfoList) {
            info.shiftStart(index, offset);
        }
    }

    /**
     * Appends "@", the name and a space to the end of the text, whatever the cursor position. For
     * "hi" with the cursor at 2, offset is 3, the text becomes "hi@Bob ", the cursor goes to
     * 3+2+3-1 = 7, and the entry has start 3 and rangeStart 2.
     */
    public boolean insertMention(final String contactId, final String contactName) {
        InputBar inputBar = this.inputBar.getActiveInputBar();
        if (inputBar != null) {
            final EmojiconEditText inputEdit = inputBar.getInputEdit();
            if (inputEdit != null) {
                int index = inputEdit.getSelectionStart() - 1;
                String strings = inputEdit.getText().toString() + "@";
                int offset = index < 0 ? 0 : strings.length() - 1;
                offset += 1;
                shiftAtInfos(offset, contactName.length() + 1);

                int length = strings.length();
                String stringPre = strings.substring(0, length);
                mLastString = stringPre + contactName + " ";
                inputEdit.setText(mLastString);
                inputEdit.setSelection(contactName.length() + 2 + offset - 1);

                // An already focused box gets the soft keyboard; otherwise it only asks for focus.
                if (inputEdit.isFocused()) {
                    showSoftInput(false);
                } else {
                    inputEdit.requestFocus();
                    inputEdit.findFocus();
                }


                final FileChunk value = new FileChunk();
                value.title = contactName;
                value.hid = contactId;
                value.start = offset;
                value.len = contactName.length();
                value.rangeStart = offset - 1;
                value.rangeLength = contactName.length() + 2;
                if (length == 0) {
                    value.checked = true;
                } else {
                    value.checked = false;
                }
                addAtInfo(value);
            }
        }

        return false;
    }

    private void showSoftInputDelayed(final EmojiconEditText inputEdit) {
        // Waits 100 ms before showing the keyboard and skips it if the activity is no longer alive
        // by then.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(activity)) return;
                KeyboardUtils.showKeyboard(inputEdit);
            }
        }, 100);
    }

    @Override
    protected boolean sendTextMessage(InputBar inputBar) {
        // sending is raised before the base send so that text-change callbacks caused by it are
        // ignored. Resetting mLastString afterwards makes the next edit count from length 0.
        sending = true;
        boolean result = super.sendTextMessage(inputBar);
        mLastString = "";
        return result;
    }

    @Override
    protected boolean sendRichUrl(InputBar inputBar) {
        sending = true;
        boolean result = super.sendRichUrl(inputBar);
        mLastString = "";
        return result;
    }

    @Override
    protected String getMetaData() {
        if (atInfoList == null || atInfoList.size() <= 0) {
            return "";
        }
        JSONObject globalJson = new JSONObject();
        JSONArray refArray = new JSONArray();
        for (int i = 0; i < atInfoList.size(); i++) {
            JSONObject itemJsonObject = atInfoList.get(i).toJson();
            if (itemJsonObject != null) {
                refArray.put(itemJsonObject);
            }
        }
        try {
            globalJson.put("ref", refArray);
        } catch (JSONException e) {
            return "";
        }
        String metaString = globalJson.toString();
        return metaString;
    }

    @Override
    protected void onMetaSent() {
        atInfoList.clear();
    }

    @Override
    protected boolean startVideoCall() {
        return true;
    }

    @Override
    protected boolean shouldListenRelation() {
        return true;
    }


}
