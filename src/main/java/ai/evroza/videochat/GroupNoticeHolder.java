/*
 * Base holder for rows of the group notice list. The constructor wires the row's click and long
 * click to onItemClick2 and onItemLongClick, which subclasses override, and subclasses fill the
 * row through bind. showItemMenu lists NoticeAction choices and routes them to edit or delete.
 * Delete asks for confirmation, shows a progress dialog and runs the server delete on taskRunner.
 * This class never sets notice, groupId, activity or taskRunner, so the owner has to assign them
 * before those paths run.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class GroupNoticeHolder extends RecyclerView.ViewHolder {

    GroupNoticeEntry notice;
    String groupId;
    Activity activity;
    boolean isAdmin;
    TaskRunner taskRunner;

    ConfirmDialog dialog;
    LoadingDialog loadingDialog;

    /**
     * Menu entries for showItemMenu. textRes is the row label, and typeCode is the value its click
     * switch tests: 1 for delete and 2 for edit.
     */
    public enum NoticeAction {
        DELETE(R.string.jw, 1),
        EDIT(R.string.jy, 2);

        private int textRes;
        private int typeCode;

        NoticeAction(int textRes, int typeCode) {
            this.textRes = textRes;
            this.typeCode = typeCode;
        }

        public int getTextRes() {
            return textRes;
        }

        public int getType() {
            return typeCode;
        }
    }

    GroupNoticeHolder(View itemView) {
        super(itemView);
        // The listener fields are instance initializers, which Java runs before this constructor
        // body, so they are already set here.
        itemView.setOnLongClickListener(longClickListener);
        itemView.setOnClickListener(clickListener);
    }

    public abstract void bind(GroupNoticeEntry entry);

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClick2(v);
        }
    };

    /**
     * Default tap handling blocks repeat taps through ViewUtils.disableClickTemporarily and logs a
     * view event. Holders that override it skip both.
     */
    void onItemClick2(View view) {
        ViewUtils.disableClickTemporarily(view);
        Analytics.logNetworkEventWithParam("GroupNotice", "ViewNotice", "ClickList");
    }

    final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            onItemLongClick(v);
            // Returning true consumes the long press, so the platform does not also deliver a
            // click for it.
            return true;
        }
    };

    abstract void onItemLongClick(View view);

    Dialog showItemMenu(Context context, final NoticeAction... items2) {
        final List<NoticeAction> items = new ArrayList<>();
        // Copied into a list so the click handler can map a row position back to its action; the
        // labels are added in the same order.
        items.addAll(Arrays.asList(items2));
        ListDialog dialog = new ListDialog(context);

        List<String> strings = new ArrayList<>();
        for (NoticeAction i : items) {
            strings.add(AppContext.getContext().getString(i.getTextRes()));
        }

        dialog.setItems(strings);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type codes other than 1 and 2 do nothing.
                switch (items.get(position).getType()) {
                    case 1:
                        GroupNoticeHolder.this.onDeleteSelected();
                        break;
                    case 2:
                        GroupNoticeHolder.this.onEditSelected();
                        break;
                }
            }
        });
        dialog.show();
        return dialog;
    }

    public void onDeleteSelected() {
        // Without a bound notice there is nothing to delete or edit, so both entry points return
        // quietly.
        if (notice == null) {
            return;
        }
        showDeleteDialog();
    }

    public void onEditSelected() {
        if (notice == null) {
            return;
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override public void run() {
                NoticeEditFragment.open(activity, groupId, notice);
            }
        });
    }

    private void showDeleteDialog() {
        // Same confirm-then-progress flow as the detail page. Any earlier confirmation is
        // dismissed first, and the text comes from the host activity's resources.
        DialogUtils.dismissDialog(dialog);

        dialog = new ConfirmDialog(activity,
                activity.getResources().getString(R.string.a3d));
        dialog.setPositiveButton(R.string.jw, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(loadingDialog);
                loadingDialog = null;

                loadingDialog = DialogHelper.createProgressDialog(activity,
                        activity.getResources().getString(R.string.g_));
                loadingDialog.show();
                deleteNotice();
            }
        });
        dialog.setNegativeButton(R.string.fm, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
        dialog.show();
    }

    private void deleteNotice() {
        // On success the notice leaves the local store, a change broadcast goes out and a message
        // is shown, with no analytics event or navigation. On ApiException the store is untouched
        // and the status number picks the message. The progress dialog is closed in either case.
        taskRunner.submit(new TaskCallback() {
            @Override public void execute() {
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                try {
                    GroupNoticeManager.deleteNotice(loginEntry, groupId, notice.id);
                    UserDataManager.getGroupNoticeManager().removeNotice(groupId, notice);
                    GroupNoticeUtils.broadcastNoticeChanged(groupId);
                    SnackbarUtils.showSnackbar(activity, R.string.g9, Snackbar.LENGTH_SHORT);
                } catch (ApiException e) {
                    FileLogger.info(Log.getStackTraceString(e));
                    if (e.statusNo == -13) {
                        SnackbarUtils.showSnackbar(activity, R.string.a2z, Snackbar.LENGTH_SHORT);
                    } else if (e.statusNo == -34) {
                        SnackbarUtils.showSnackbar(activity, R.string.a3g, Snackbar.LENGTH_SHORT);
                    } else {
                        SnackbarUtils.showSnackbar(activity, R.string.n1, Snackbar.LENGTH_SHORT);
                    }
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }
        });
    }
}
