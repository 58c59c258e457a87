/*
 * Renders a reminder message as a chat cell with a state-dependent title and icon, the reminder
 * time and the reminder body. A tap reloads the stored reminder on a background thread and then,
 * on the main thread, shows the dialog that fits its current state. A reminder that is missing or
 * deleted only produces a snackbar, and a deleted record is also removed from storage.
 * updateNameIcon repeats the same lookup and always shows the calendar permission dialog.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

public class ReminderCell extends ChatCellView  implements View.OnClickListener, View.OnLongClickListener {


    private Context context;
    private ViewGroup container;
    private TextView titleView;
    private TextView bodyView;
    private TextView timeView;
    private ContactFaceView avatarView2;


    public ReminderCell(Context context, LayoutInflater inflater, long msg_id) {
        // The constant 8 is passed to the base cell as this cell's type.
        super(context, inflater, 8, msg_id);
        this.context = context;
        View contentView =  inflater.inflate(R.layout.he,null);
        container = (ViewGroup) contentView.findViewById(R.id.sf);
        titleView = (TextView) contentView.findViewById(R.id.sk);
        bodyView = (TextView) contentView.findViewById(R.id.sg);
        timeView = (TextView) contentView.findViewById(R.id.sj);
        avatarView2 = (ContactFaceView) contentView.findViewById(R.id.si);
        setContentView(contentView);
        container.setOnClickListener(this);
        contentView.setOnLongClickListener(this);

    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry msg, int position, ContactManager manager,
                             MessageStore store, CircularDeque<MessageEntry> window, ContactEntry peerContact, Bitmap bitmapData, long safeWindow) {
        // Right mode is on only when a peer is known and sent the message. A null peer always
        // gives false, and onClick later reads that mode through cellMode.
        boolean right = true;
        if (peerContact == null) {
            right = false;
        } else {
            right = msg.senderHid.equals(peerContact.account);
        }


        this.setCellMode(right);
        this.bindCell(adapter, msg, position, manager, window, peerContact, bitmapData);
        int faceId = R.drawable.aw6;
        // Created reminders get a title that depends on who sent them; deleted and alarm states
        // each get a fixed title, and any unknown state gets a default title. Only the alarm state
        // switches the icon.
        if ("REMINDER_CREATED".equals(msg.alarm.state)) {
            if (right){
                titleView.setText(R.string.b74);
            } else {
                titleView.setText(R.string.b7h);
            }

        } else if ("REMINDER_MODIFIED".equals(msg.alarm.state)) {
            // title stays unchanged
        } else if ("REMINDER_DELETED".equals(msg.alarm.state)) {
            titleView.setText(R.string.b75);
        } else if ("REMINDER_ALARM".equals(msg.alarm.state)) {
            faceId = R.drawable.aw5;
            titleView.setText(R.string.b7i);
        } else {

            titleView.setText(R.string.b7g);

        }
        Bitmap bitmap = null;
        // A failed decode leaves the bitmap null, and that null is still passed to the face view.
        try{
            bitmap = BitmapFactory.decodeResource(context.getResources(), faceId);
        } catch (Throwable e){

        }
        avatarView2.setFaceBitmap(bitmap);
        timeView.setText(DateTimeUtils.formatDateTime((msg.alarm.time)));
        bodyView.setText(msg.alarm.body);
        return true;
    }

    @Override
    public void onClick(final View v) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CalendarAlarmManager manager = UserDataManager.getCalendarAlarmManager();
                // The stored alarm is read again, so the tap reflects any change made after the
                // message was bound; it reads msg.alarm through messageEntry.
                final AlarmEntry entry = manager.getAlarm(messageEntry.alarm.id);
                if (entry==null || "REMINDER_DELETED".equals(entry.state)) {
                    SnackbarUtils.showSnackbar(v,R.string.b75, -1);
                    // Only a record marked deleted is removed; a missing record leads to the
                    // snackbar alone.
                    if (entry != null && "REMINDER_DELETED".equals(entry.state)) {
                        manager.deleteAlarm(entry.id);
                    }
                    return;
                }
                final ContactEntry contact = UserDataManager.getContactManager().getContact(entry.title);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.info("alarmEntry.state:" + entry.state);
                        if ("REMINDER_CREATED".equals(entry.state)) {
                            // Right mode (sent by the peer) shows the notice. Otherwise the
                            // adapter may claim the tap through tryHandleCell; if it does not, the
                            // calendar permission dialog is shown.
                            if (cellMode != null && cellMode) {
                                AlarmDialogs.showAlarmNotice(activity, entry, contact);
                            } else {
                                if (conversationAdapter.tryHandleCell(ReminderCell.this))
                                    return;
                                AlarmDialogs.showCalendarPermissionDialog(activity, entry, contact);
                            }
                        } else if ("REMINDER_ALARM".equals(entry.state)) {
                            AlarmDialogs.showAlarmReminder(activity, entry, contact);
                        }
                    }
                });
            }
        });
        // Runs right after the lookup is queued, without waiting for its result.
        sendPending();
    }

    @Override
    public boolean onLongClick(View view) {
        // The donate action is offered only while the reward icon is visible; delete is always
        // offered.
        if (rewardIcon.getVisibility()==View.VISIBLE){
            showActionMenu(getContext(), messageEntry, MessageAction.DONATE, MessageAction.DELETE);
        }else {
            showActionMenu(getContext(), messageEntry, MessageAction.DELETE);
        }

        return true;
    }

    public void updateNameIcon() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CalendarAlarmManager manager = UserDataManager.getCalendarAlarmManager();
                final AlarmEntry entry = manager.getAlarm(messageEntry.alarm.id);
                // A missing alarm ends the work silently. Unlike onClick, a deleted state is not
                // checked here.
                if (entry==null) {
                    return;
                }
                final ContactEntry contact = UserDataManager.getContactManager().getContact(entry.title);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        AlarmDialogs.showCalendarPermissionDialog(activity, entry, contact);
                    }
                });
            }
        });
    }
}
