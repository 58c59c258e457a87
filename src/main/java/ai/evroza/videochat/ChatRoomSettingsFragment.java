/*
 * Shows one settings row whose switch turns a forced chat-room flag on and off, and hides that row
 * when the chat-room manager reports chat rooms as disabled. Settings reads and writes run on a
 * worker through ThreadHelper.execute, and view changes that depend on their results are posted
 * back with ThreadHelper.postToMain. A tap on the row goes to confirmDisableChatRooms, which may
 * show a confirmation dialog before disableAllChatRooms flips the switch, saves the new value and
 * sends a broadcast. The row's visibility is checked at start and again on each chatroom-entrance
 * broadcast, through a listener registered in initViews and unregistered in onDestroy.
 */
package ai.evroza.videochat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomSettingsFragment extends BaseFragment implements View.OnClickListener {

    private View chatRoomRow;
    private SwitchCompat chatRoomSwitch;

    /**
     * Set when confirmDisableChatRooms shows its dialog; both dialog buttons reset it to null.
     */
    private AppDialog confirmDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.oj, container, false);
        initViews(contentView);
        return contentView;
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity parent, AppBarLayout appBar, YCTitleBar ab) {
        ab.setTitle(R.string.a16);
        ab.setNavigationIcon(R.drawable.ah1);
        ab.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    private void initViews(View contentView) {
        {
            chatRoomRow = contentView.findViewById(R.id.b2s);
            ((TextView) chatRoomRow.findViewById(R.id.amr)).setText(R.string.axi);
            TextView summary = (TextView) chatRoomRow.findViewById(R.id.ak_);
            summary.setText(R.string.axc);
            summary.setMaxLines(2);
            chatRoomSwitch = (SwitchCompat) chatRoomRow.findViewById(R.id.aku);
            // The switch takes neither clicks nor focus, so taps reach the row's listener and the
            // switch changes only in code.
            chatRoomSwitch.setClickable(false);
            chatRoomSwitch.setFocusable(false);
            chatRoomRow.setOnClickListener(this);

            // Reads the saved flag on a worker; with no UserSettings available the switch defaults
            // to on. The result is applied on the main thread and skipped if the activity is
            // already gone.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    boolean enable = true;
                    UserSettings settings = UserDataManager.getUserSettings();
                    if (settings != null) {
                        enable = settings.isForceEnableChatroom();
                    }
                    final boolean enabled = enable;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityGone()) {
                                return;
                            }
                            chatRoomSwitch.setChecked(enabled);
                        }
                    });
                }
            });
            refreshChatRoomRow();
            // Removed again in onDestroy; until then every entrance-changed broadcast re-runs
            // refreshChatRoomRow.
            Broadcasts.register(chatRoomReceiver, "dalveno.actions.ACTION_CHATROOM_ENTRANCE_CHANGED");
        }
    }

    /**
     * Decides on a worker whether chat rooms are supported and, if not, hides the row on the main
     * thread. This method only hides the row; nothing in this class makes it visible again.
     */
    private void refreshChatRoomRow() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                boolean  supportChatRoom;
                ChatRoomManager mgr = UserDataManager.getChattingRoomManager();
                // A missing manager counts as supported, so the row is hidden only when a manager
                // exists and isChatRoomEnabled returns false.
                supportChatRoom = mgr == null || mgr.isChatRoomEnabled();
                Logger.info("chatRoom_suppotChatRoom_settings:" + supportChatRoom);
                if (!supportChatRoom) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            chatRoomRow.setVisibility(View.GONE);
                        }
                    });

                }
            }
        });
    }


    /**
     * Toggles rather than always disabling: the new value is the opposite of the switch's current
     * state, captured once so the view update and the saved setting use the same value.
     */
    private void disableAllChatRooms() {
        final boolean enable = !chatRoomSwitch.isChecked();
        // Posted to the main thread because this method is also called from the worker task in
        // confirmDisableChatRooms.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                chatRoomSwitch.setChecked(enable);
            }
        });
        // Saves the flag and then broadcasts the change even when no UserSettings is available;
        // the analytics event is logged only when the new value is off.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                UserSettings settings = UserDataManager.getUserSettings();
                if (settings != null) {
                    settings.setForceEnableChatroom(enable);
                }
                Broadcasts.send("ad_controller_chat_room_state_changed");
                if (!enable){
                    Analytics.logEventWithParam(AppContext.get(), "chatroom_new", "ChatRoomCloseAllSwitch", "1");
                }
            }
        });
    }

    /**
     * Turning the switch on happens at once. Turning it off first looks on a worker for chat-room
     * entries whose updated flag is set, and asks for confirmation only if there is at least one.
     */
    private void confirmDisableChatRooms() {
        //开
        if(chatRoomSwitch.isChecked()) {
            // Only the worker task below adds to or reads this list.
            final List<ContactEntry> entries = new ArrayList<>();
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntry[] chatRooms;
                    try {
                        AccountManager2 accountMgr = ServiceLocator.getAccountManager2();
                        ChatRoomManager mgr = UserDataManager.getChattingRoomManager();
                        ContactStore cs = ServiceLocator.getContactStore();
                        if (accountMgr == null || mgr == null || cs == null) {
                            return;
                        }
                        chatRooms = mgr.getChatRoomEntries();
                    } catch (Exception e) {
                        Logger.info("failed to load profile info");
                        chatRooms = null;
                    }
                    ContactEntry[] groups = chatRooms;
                    if (groups == null) {
                        groups = new ContactEntry[0];
                    }
                    // Example: with three entries of which only the second has updated set,
                    // entries ends with one element and the dialog is shown.
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i].updated) {
                            entries.add(groups[i]);
                        }
                    }
                    if (entries.size() > 0) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog needs a live activity; if it is gone, neither a
                                // dialog nor a toggle happens.
                                if (!isActivityAlive()) {
                                    return;
                                }

                                confirmDialog = new AppDialog(activity, getResources().getString(R.string.axd));
                                confirmDialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        confirmDialog = null;
                                    }
                                }, 2);
                                confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming starts ChatRoomCleaner.checkJoinedRoomsAsync
                                        // and then toggles; cancelling leaves the switch on.
                                        ChatRoomCleaner.checkJoinedRoomsAsync();
                                        disableAllChatRooms();
                                        confirmDialog = null;
                                    }
                                }, 3);
                                confirmDialog.show();
                            }
                        });
                    } else {
                        // No updated entries, so the toggle runs straight from this worker thread;
                        // disableAllChatRooms posts its own view update.
                        disableAllChatRooms();
                    }
                }
            });
        }
        else {
            disableAllChatRooms();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == chatRoomRow) {
            confirmDisableChatRooms();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initViews; any dialog AppUpdateManager shows for this
        // activity is also dismissed when an instance exists.
        Broadcasts.unregister(chatRoomReceiver);
        if (AppUpdateManager.getInstance() != null) {
            AppUpdateManager.getInstance().dismissDialog(activity);
        }
    }

    @Override
    public String getPageName() {
        return "settings";
    }

    Broadcasts.BroadcastListener chatRoomReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            // A null intent or any action other than the entrance change is ignored.
            if (intent == null)
                return;

            if ("dalveno.actions.ACTION_CHATROOM_ENTRANCE_CHANGED".equals(intent.getAction())) {
                refreshChatRoomRow();
            }
        }
    };
}
