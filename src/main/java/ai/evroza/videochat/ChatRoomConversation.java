package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.ui.conversation.ConversationInputBar;
import com.dalveno.ui.conversation.ConversationInputPanel;
import com.dalveno.ui.conversation.ConversationList;
import com.dalveno.ui.conversation.ConversationMessageTips;
import com.dalveno.ui.conversation.ConversationTopTips;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat room conversation: calls are refused, the member menu shows only after joining, and
 * messages are cleared on pause unless in text input mode.
 */
public class ChatRoomConversation extends ConversationInputHandler {

    private boolean chatRoomResumed = false;
    private boolean textInputMode = false;

    public ChatRoomConversation(final ConversationActivity activity, YCTitleBar titleBar,
                         ConversationList conversationListView, ConversationInputBar inputBarController,
                         ConversationInputPanel inputPanel, ConversationTopTips topTipsController,
                         ConversationMessageTips messageTipsView) {
        super(activity, titleBar, conversationListView, inputBarController, inputPanel, topTipsController, messageTipsView);
    }


    @Override
    public void loadFromIntent(Intent intent) {
        super.loadFromIntent(intent);
        // Registered on every load and unregistered in onPause, so quit broadcasts are handled
        // only between the two.
        Broadcasts.register(quitReceiver, "dalveno.actions.ACTION_QUIT_CHAT_ROOM");
    }


    @Override
    public void onPause() {
        super.onPause();
        Broadcasts.unregister(quitReceiver);//离开群 不监听 退群事件
        chatRoomResumed = true;
        // Outside text input mode the room's messages are dropped on a background thread; the id
        // is read now, on pause.
        if (!textInputMode) {
            //退出愉快群时 清理一下
            final String chatRoomId = activity.mConversationId;
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        //清理 没进去的群
                        ServiceLocator.getChatManager().clearMessages(chatRoomId);//丢弃消息
                    } catch (Throwable t) {
                        // Failures are only logged and do not affect the pause.
                        Logger.infoWithThrowable("failed to clean not joined chatroom messages", t);
                    }
                }
            });
        }
    }


    Broadcasts.BroadcastListener quitReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            // A null intent maps to an empty action, so the check below fails without
            // dereferencing it.
            String msg = intent != null ? intent.getAction() : "";//如果离开了群，直接退出
            if ("dalveno.actions.ACTION_QUIT_CHAT_ROOM".equals(msg)) {
                ContactEntry roomAccount = (ContactEntry) intent.getSerializableExtra("key.room_account");
                // Only a quit for this room closes the screen; other rooms are ignored.
                if (roomAccount != null && roomAccount.account.equals(activity.mConversationId)) {
                    ServiceLocator.getChatManager().clearMessages(activity.mConversationId);
                    // finish() runs on the main thread; a failure there is only logged.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                activity.finish();
                            } catch (Throwable t) {
                                Logger.infoWithThrowable("failed to close message activity", t);
                            }
                        }
                    });
                }
            }
        }
    };

    long lastClickTimeMillis = 0L;

    @Override
    public void setupTitleBar(YCTitleBar titleBar) {
        super.setupTitleBar(titleBar);

        titleBar.getMenu().removeItem(R.id.az);
        titleBar.getMenu().removeItem(R.id.b0);
        titleBar.getMenu().removeItem(R.id.b1);
        //点返回 关闭页面
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        //点击菜单 进入成员列表
        titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.ax) {
                    openMemberList();
                }
                // Returns false for every item, including the member list item.
                return false;
            }
        });
        updateMenuVisibility(titleBar);
    }


    /***
     * 判断当前是否已经加入群  loading 状态不显示菜单
     */
    private void updateMenuVisibility(final YCTitleBar bar) {
        // Membership is looked up on an IO thread and applied on the main thread, where the
        // activity is checked again since it may have finished meanwhile.
        if (activity == null || activity.isFinishing() || bar== null) {
            return;
        }

        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                ChatRoomManager chatGroupMgr = ServiceLocator.getChattingRoomManager();
                // Without a room manager the menu item stays hidden and disabled.
                final boolean visible = chatGroupMgr != null ? chatGroupMgr.isJoined(peerId) : false;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity act = activity;
                        if (act == null || act.isFinishing() || bar == null) {
                            return;
                        }
                        Menu menu = bar.getMenu();
                        if (menu != null) {
                            MenuItem item = menu.findItem(R.id.ax);
                            if (item != null) {
                                item.setVisible(visible);
                                item.setEnabled(visible);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onAttachInputBar(ConversationInputBar bar) {
        // Runs off the UI thread; only the mode switch is posted to the main thread.
        ThreadUtils.ensureNonUiThread();

        ContactStore store = ServiceLocator.getContactManager();
        if (store == null) {
            return;
        }

        final boolean isGroupsContact = store.isInGroupsList(activity.mPeerContact.account);
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // Switches to text input only for contacts in the groups list; otherwise the mode
                // is left as is.
                if (isGroupsContact) {
                    switchInputMode(isGroupsContact);
                }
            }
        });
    }

    @Override
    public Object getExtra(int key) {
        // A new map on every call; key 2 adds the confirm title, key 1 hides the call button and
        // sets enter-to-send, and every key gets the disable flag and message.
        Map<String, Object> s = new HashMap<>();
        if (key == 2) {
            s.put("config_key_chatroom_confirm_title", activity.getString(R.string.ax3));
        } else if (key == 1) {
            s.put("config_key_show_call_btn", false);
            s.put("config_key_keyboard_enter_send_message", sendOnEnterKey);
        }
        s.put("config_key_disable_action", friendStatus);
        s.put("config_key_disable_content", R.string.b3p);
        return s;
    }

    @Override
    public boolean executeAction(InputAction action, InputBar source) {
        switch (action) {
            case INPUTACTION_VOICE_CALL:
                Logger.info("disabled, should not happen");
                return true;
            case INPUTACTION_CONFIRM_BUTTON_CLICKED:
                Logger.info("chat room confirm button clicked");
                return true;
            default:
                return super.executeAction(action, source);
        }
    }


    private void openMemberList() {
        // 800 ms debounce on elapsedRealtime, which wall-clock changes do not affect; 0 means no
        // earlier click.
        if (lastClickTimeMillis > 0 && SystemClock.elapsedRealtime() - lastClickTimeMillis < 800) {
            return;
        }
        lastClickTimeMillis = SystemClock.elapsedRealtime();

        ThreadUtils.ensureUiThread();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ContactEntry entry = activity.mPeerContact;
        if (entry == null) {
            return;
        }
        final String groupId = entry.account;
        final CircularDeque<String> recentMembers = new CircularDeque<>();
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {

                ContactStore contactStore = ServiceLocator.getContactManager();
                ChatRoomManager chatGroupMgr = ServiceLocator.getChattingRoomManager();
                // The member list opens only after the room is joined; otherwise the click does
                // nothing.
                if (contactStore != null && chatGroupMgr != null && chatGroupMgr.isJoined(groupId)) {
                    final ContactEntry entry = contactStore.getContact(groupId);

                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            args.putSerializable("key.room_account", entry);
                            args.putString("dalveno_extra_group_id", groupId);
                            if (!recentMembers.isEmpty()) {
                                args.putSerializable("key.recent_members", recentMembers.toArray(new String[recentMembers.size()]));
                            }

                            DalvenoContainerActivity.presentFragmentWithAnim(activity, RoomInformationFragment.class, args, 1);
                        }
                    });
                }

            }
        });
    }


    @Override
    protected boolean shouldListenRelation() {
        return false;
    }


    @Override
    protected boolean startVoiceCall() {
        Logger.error("call into chat room is not allowed");
        return true;
    }

    @Override
    protected boolean startVideoCall() {
        Logger.error("call into chat room is not allowed");
        return true;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    void switchInputMode(boolean textInput) {
        ThreadUtils.ensureUiThread();
        textInputMode = textInput;
        // friendStatus follows the mode; onPause uses textInputMode to decide whether messages are
        // cleared.
        friendStatus = textInput;
        if (textInputMode) {
            executeAction(InputAction.INPUTACTION_SWITCH_INPUTBAR_TO_TEXT, inputBar.getActiveInputBar());
        } else {
            executeAction(InputAction.INPUTACTION_SWITCH_INPUTBAR_TO_CONFIRM, inputBar.getActiveInputBar());
        }
    }


    @Override
    public void showMessageTips(int ra, int serverId) {
        // Message tips are shown only in text input mode.
        if (textInputMode) {
            super.showMessageTips(ra, serverId);
        }
    }

    @Override
    protected void refreshStatus() {
        ContactStore store = ServiceLocator.getContactManager();
        friendStatus = store.isInGroupsList(peerId);
    }

    @Override
    protected boolean sendTextMessage(InputBar source) {
        return super.sendTextMessage(source);
    }

    @Override
    protected boolean sendRichUrl(InputBar inputBar) {
        return super.sendRichUrl(inputBar);
    }

    @Override
    public long getLatestMessageTime() {
        return 3;
    }

    @Override
    protected int getNotFriendMessageRes() {
        return R.string.b3p;
    }
}
