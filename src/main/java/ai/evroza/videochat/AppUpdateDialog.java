/*
 * Shows an app update prompt built from an UpdateRule and picks which of three buttons appear from
 * its updateType. Instances come only from create, which returns null when any argument is
 * missing; the constructor then wires the views and listeners. A button click tracks an analytics
 * event, may persist the FunctionConfigEntry through the ServerIndex callback, and sets
 * actionTaken. A dismissal with no prior click, while the dialog is not released, counts as remind
 * later: it tracks the event, persists the config and then calls release. release nulls every
 * field, and after that clicks do nothing, isUpdateForced is false and getUpdateType is -1.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalveno.data.entry.AppUpdateConfigEntry;
import com.dalveno.data.entry.FunctionConfigEntry;

import java.util.List;

/**
 * Update prompt whose buttons depend on updateInfo.updateType. Type 0 is the forced update.
 */
public class AppUpdateDialog extends AppDialog implements View.OnClickListener {

    private Context dialogContext;
    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView laterButton;
    private boolean actionTaken;
    private FunctionConfigEntry functionConfig;
    private AppUpdateConfigEntry updateConfig;
    private AppUpdateConfigEntry.UpdateRule updateInfo;
    private ServerIndex callback;

    private AppUpdateDialog(Context context, View view, FunctionConfigEntry functionConfigEntry, AppUpdateConfigEntry.UpdateRule updateInfo, ServerIndex callback) {
        super(context, view);
        this.dialogContext = context;
        this.callback = callback;
        this.functionConfig = functionConfigEntry;
        // subConfig must be an AppUpdateConfigEntry; otherwise this cast throws ClassCastException
        // and no dialog is built.
        this.updateConfig = (AppUpdateConfigEntry) functionConfigEntry.subConfig;
        this.updateInfo = updateInfo;
        setupViews();
    }

    public static AppUpdateDialog create(Context context, int viewRes, FunctionConfigEntry functionConfigEntry, AppUpdateConfigEntry.UpdateRule updateInfo, ServerIndex callback) {
        // Callers must check for null, because any missing argument or a zero layout id yields no
        // dialog rather than an exception.
        if(context == null || functionConfigEntry == null || updateInfo == null || viewRes == 0 || callback == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(viewRes, null);
        return new AppUpdateDialog(context, view, functionConfigEntry, updateInfo, callback);
    }

    private void setupViews() {
        // The title and content views are looked up only when their text is non-empty, so those
        // fields stay null otherwise.
        if(!TextUtils.isEmpty(updateInfo.title)) {
            titleView = (TextView) findViewById(R.id.atn);
            titleView.setText(updateInfo.title);
            titleView.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(updateInfo.content)) {
            contentView = (TextView) findViewById(R.id.atm);
            // Scrolling movement lets long content scroll inside the text view.
            contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
            contentView.setText(updateInfo.content);
            contentView.setVisibility(View.VISIBLE);
        }

        confirmButton = (TextView) findViewById(R.id.a2t);
        cancelButton = (TextView) findViewById(R.id.afo);
        laterButton = (TextView) findViewById(R.id.a24);

        // Taps outside the prompt do not close it.
        setCanceledOnTouchOutside(false);
        // Button sets by type: 0 shows only confirm, 1 shows confirm and cancel, 3 shows confirm
        // and cancel with cancel relabeled, and any other value, such as 2, shows all three.
        switch(updateInfo.updateType) {
            case 0:
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(this);
                break;

            case 1:
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);
                break;

            case 3:
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(R.string.ae);
                confirmButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);
                break;

            default:
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                laterButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);
                laterButton.setOnClickListener(this);
                break;
        }

        // Runs on every dismissal, including the one that release triggers; actionTaken separates
        // closes caused by a button from all others.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(dialog != null) {
                    if (functionConfig != null && updateInfo != null) {
                        // No button was pressed, so the close counts as remind later: the event is
                        // tracked and the config is persisted through ThreadHelper.execute.
                        if (!actionTaken) {
                            final int updateType = updateInfo.updateType;
                            ThreadHelper.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if(updateInfo != null && dialogContext != null) {
                                        AppUpdateManager.UpdateAnalytics.trackRemindLaterClick(updateInfo,dialogContext);
                                    }
                                    callback.saveFunctionConfig(functionConfig);

                                    // release is posted back through postToMain only after the
                                    // save has returned.
                                    ThreadHelper.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            release();
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // After release both fields are null, so clicks on a released dialog do nothing.
        if (functionConfig == null || updateInfo == null) {
            return;
        }

        boolean saveConfig = false;
        // Confirm always opens the update URLs and always persists the config, because updateInfo
        // is already known to be non-null here.
        if (v.getId() == R.id.a2t) {
            if(updateInfo != null) {
                AppUpdateManager.openUpdateUrl(dialogContext, updateInfo.marketUrl, updateInfo.updateUrl, updateInfo.downloadUrl);
                saveConfig = true;
            }
            if (updateInfo.updateType == 2
                    || updateInfo.updateType == 1) {
                saveConfig = true;
            }
            // Setting the flag stops the dismiss listener from also tracking remind later and
            // saving a second time.
            actionTaken = true;
            if(updateInfo != null && dialogContext != null) {
                AppUpdateManager.UpdateAnalytics.trackInstantUpdateClick(updateInfo,dialogContext);
            }
        } else if (v.getId() == R.id.afo) {
            // For type 3 the cancel button persists nothing, so the stored config stays as it was.
            if (updateInfo.updateType != 3) {
                saveConfig = true;
            }
            actionTaken = true;
            if(updateInfo != null && dialogContext != null) {
                AppUpdateManager.UpdateAnalytics.trackRemindLaterClick(updateInfo,dialogContext);
            }
        } else if (v.getId() == R.id.a24) {
            actionTaken = true;
            if(updateInfo != null && dialogContext != null) {
                AppUpdateManager.UpdateAnalytics.trackIgnoreClick(updateInfo,dialogContext);
            }
            saveConfig = true;
        }

        // Saving is handed to ThreadHelper.execute rather than run inside the click handler.
        if(saveConfig) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    callback.saveFunctionConfig(functionConfig);
                }
            });
        }
        // A type 0 prompt stays open after any click, so confirming still leaves it on screen;
        // every other type is dismissed here.
        if(updateInfo.updateType != 0) {
            DialogUtil.dismissDialog(this);
        }

    }

    public Context getDialogContext() {
        return dialogContext;
    }

    /**
     * Dismisses the dialog first if it is still showing, then drops every reference. A second call
     * finds nothing showing and only nulls the fields again.
     */
    public void release() {

        if(isShowing()) {
            DialogUtil.dismissDialog(this);
        }
        dialogContext = null;
        functionConfig = null;
        updateConfig = null;
        updateInfo = null;
        titleView = null;
        contentView = null;
        confirmButton = null;
        cancelButton = null;
        laterButton = null;
        callback = null;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, for every update type.
        super.onBackPressed();

        // For a forced prompt, back also notifies every registered CallStateListener: the list is
        // copied and the registry cleared before any callback, then onCallHangup runs from the
        // last listener to the first.
        if(isUpdateForced()) {
            List<CallStateListener> stateListenerList = WeakListManager.getInstance().getAllListeners();
            WeakListManager.getInstance().clearListeners();
            if(stateListenerList != null && !stateListenerList.isEmpty()) {
                for (int i = stateListenerList.size() - 1; i >= 0; i--) {
                    CallStateListener listener = stateListenerList.get(i);
                    listener.onCallHangup();
                }
            }

            release();
        }
    }

    /**
     * Becomes false after release, because release nulls dialogContext and updateInfo.
     */
    public boolean isUpdateForced() {
        return dialogContext != null && updateInfo != null
                && updateInfo.updateType == 0;
    }

    /**
     * Returns -1 once release has cleared updateInfo.
     */
    public int getUpdateType() {
        return updateInfo == null ? -1 : updateInfo.updateType;
    }
}
