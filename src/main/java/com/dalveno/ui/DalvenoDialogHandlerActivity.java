/*
 * Shows a single dialog chosen by the integer extra dalveno.extra.dailog_type and finishes once
 * that dialog goes away. Types 8 to 11 come from DialogFactory2, 20 is a call confirmation that
 * can launch DalvenoCallActivity, and 24 loads an alarm by the ID extra and shows its conversation
 * dialog; any other type finishes at once. presentDialog is the entry point. A static weak
 * reference to the newest instance lets a later dialog of type 8 to 11 close an earlier one, and
 * onDestroy clears that reference.
 */
package com.dalveno.ui;

import ai.evroza.videochat.AlarmDialogs;
import ai.evroza.videochat.BasePageActivity;
import ai.evroza.videochat.CalendarAlarmManager;
import ai.evroza.videochat.ConfirmDialog;
import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.DialogFactory2;
import ai.evroza.videochat.DialogUtils;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;

import java.lang.ref.WeakReference;

public class DalvenoDialogHandlerActivity extends BasePageActivity implements DialogInterface.OnDismissListener{

    /**
     * Weak, so a destroyed page is not kept alive; it is updated at the end of onCreate.
     */
    static WeakReference<DalvenoDialogHandlerActivity> instance;
    private ConfirmDialog dialog = null;
    private int dialogType = -1;

    public DalvenoDialogHandlerActivity() {
        super("dialog_handler");
    }

    public static DalvenoDialogHandlerActivity getInstance() {
        return instance != null ? instance.get() : null;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        dialogType = intent.getIntExtra("dalveno.extra.dailog_type", -1);

        if(8 == dialogType
                || 9 ==dialogType
                || 10 ==dialogType
                || 11 ==dialogType){
            dialog = DialogFactory2.createDialog(this,dialogType, null);
            dialog.setOnDismissListener(this);
            dialog.show();
            // instance is reassigned only at the end of onCreate, so this still returns the
            // previous handler. That handler is finished only when it also shows type 8 to 11,
            // which leaves one such dialog on screen.
            DalvenoDialogHandlerActivity activity = getInstance();
            if(activity != null && !activity.isFinishing()) {
                int previousType = activity.getDialogType();
                if(8 == previousType || 9 == previousType
                        ||10 ==previousType || 11 ==previousType) {
                    activity.finish();
                }
            }
        }else if(20 ==dialogType) {
            dialog = createCallConfirmDialog(intent);
            dialog.setOnDismissListener(this);
            dialog.show();
        }else if(24 == dialogType) {
            // A missing or empty ID finishes the page immediately.
            String id = intent.getStringExtra("ID");
            if(!TextUtils.isEmpty(id)) {
                showAlarmDialog(id);
            }else{
                finish();
            }
        }else{
            finish();
        }

        instance = new WeakReference<>(this);
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public Integer getStatusBarViewId()
    {
        return null;
    }

    public int getDialogType(){
        return dialogType;
    }

    @Override
    protected String getPageName() {
        return "dialogHandler";
    }

    private void showAlarmDialog(final String id) {
        // The alarm and contact lookups run through ThreadDispatcher.execute, and the dialog
        // itself is posted to the main thread. Every path that cannot show it finishes through
        // finishOnUiThread, and the dialog's dismiss callback does the same.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final CalendarAlarmManager manager = UserDataManager.getAlarmManager();
                if(manager == null) {
                    finishOnUiThread();
                    return;
                }
                final AlarmEntry entry = manager.getAlarm(id);
                if(entry != null) {
                    final ContactManager contactManager = UserDataManager.getContactManager();
                    // The contact is looked up by the alarm's title and may be null.
                    final ContactEntry contactEntry = contactManager != null ? contactManager.getContact(entry.title) : null;
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The page may have finished while the lookup ran; in that case the
                            // dialog is skipped.
                            if(isFinishing()){
                                return;
                            }
                            AlarmDialogs.showAlarmConversationDialog(DalvenoDialogHandlerActivity.this, entry, contactEntry, new AlarmDialogs.DismissCallback() {
                                @Override
                                public void onDismiss() {
                                    finishOnUiThread();
                                }
                            });
                        }
                    });
                }else {
                   finishOnUiThread();
                }
            }
        });
    }

    /**
     * Any dismissal of a dialog registered with this listener closes the page.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Posts finish to the main thread so background callbacks can close the page.
     */
    private void finishOnUiThread() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * NEW_TASK lets any context, not only an Activity, start this page. dailogArgs are merged flat
     * into the extras after the type, so keys such as ID or intent.extra.peer_hid are read
     * directly, and a same-named key in the bundle would replace the type.
     */
    public static void presentDialog(Context context, int dailogType, Bundle dailogArgs) {
        Intent intent = new Intent(context, DalvenoDialogHandlerActivity.class);
        intent.putExtra("dalveno.extra.dailog_type", dailogType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(dailogArgs != null) {
            intent.putExtras(dailogArgs);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the reference only when it still points here, so destroying an older handler
        // leaves a newer one reachable.
        if(getInstance() == this) {
            clearInstance();
        }

        DialogUtils.dismissDialog(dialog);
        dialog = null;
    }

    /**
     * Appends the contact name in parentheses to the view's current text; "Alarm" becomes
     * "Alarm(Team)" for a contact named Team. Nothing happens when the remark is missing or not a
     * valid hid, when no contact manager exists, or when the contact or its name is absent, and
     * calling it twice appends twice.
     */
    public static void appendContactName(final TextView textView, final AlarmEntry alarm) {
        if(textView == null || alarm == null || alarm.remark == null) {
            return;
        }
        if(!ContactManager.isValidHid(alarm.remark)){
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final ContactManager manager = UserDataManager.getContactManager();
                if(manager == null) {
                    return;
                }
                final ContactEntry entry = manager.getContact(alarm.remark);
                if(entry == null || entry.name == null){
                    return;
                }
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The text is read on the main thread when the post runs, so edits
                            // made during the lookup are kept.
                            String beforeString = textView.getText().toString();
                            textView.setText(beforeString + "(" + entry.name + ")");
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Outside taps do not cancel this dialog. The positive button opens DalvenoCallActivity as an
     * outgoing phone call for the same peer and sender hids, stamped with the current
     * elapsedRealtime, and a failed start is only logged. The negative button has no listener of
     * its own.
     */
    private ConfirmDialog createCallConfirmDialog(Intent intent) {
        final String peerHid = intent.getStringExtra("intent.extra.peer_hid");
        final String senderHid = intent.getStringExtra("intent.extra.sender_hid");
        ConfirmDialog dialog = new ConfirmDialog(DalvenoDialogHandlerActivity.this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(R.string.b4s);
        dialog.setPositiveButton(R.string.b4r, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DalvenoDialogHandlerActivity.this, DalvenoCallActivity.class);
                intent.putExtra("intent.extra.peer_hid", peerHid);
                intent.putExtra("intent.extra.sender_hid", senderHid);
                intent.putExtra("intent.extra.type", "type.phone");
                intent.putExtra("intent.extra.startup_type", "intent.extra.startup.calling");
                // CLEAR_TOP reuses a call page already in the task by clearing the pages above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("intent.extra.speed_time", SystemClock.elapsedRealtime());
                intent.putExtra("intent.extra.speed_type", "sTCalling");
                try {
                    startActivity(intent);
                    PageAnimation.pageStartDown(DalvenoDialogHandlerActivity.this);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("error: could not start activity: " + intent, e);
                }
            }
        });
        dialog.setNegativeButton(R.string.bb, null);
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 closes this page once its result returns; other codes are ignored.
        if(requestCode == 1) {
            finish();
        }
    }
}
