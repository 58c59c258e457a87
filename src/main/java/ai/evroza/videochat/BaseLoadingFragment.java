/*
 * Base for container pages that show a single progress dialog while loading, and an error dialog
 * whose positive button opens a web page. Dialog work from other threads is posted through a
 * TaskRunner that is created in onCreate and released in onDestroy. Each posted task first checks
 * isActivityAlive. onDestroy dismisses and drops both dialogs.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 加载界面的基类，提供一个progress dialog
 */

public abstract class BaseLoadingFragment extends BaseContainerFragment {

    protected LoadingDialog progressDialog;
    /**
     * Created in onCreate, so the show methods must not be called before it.
     */
    private TaskRunner uiHandler;
    private ConfirmDialog errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.uiHandler = new TaskRunner(this);
    }

    protected void showErrorDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The activity can finish before the posted task runs.
                if (!isActivityAlive()) {
                    return;
                }
                // A new dialog is built on every call; the field keeps the latest one so onDestroy
                // can dismiss it.
                errorDialog = new ConfirmDialog(getActivity());
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.setMessage(R.string.am2);
                errorDialog.setPositiveButton(R.string.ac, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        openWebsite();
                    }
                });
                errorDialog.setNegativeButton(R.string.ae, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.dismissDialog(errorDialog);
                    }
                });
                // However the dialog is dismissed, the same field goes through
                // DialogUtils.dismissDialog.
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DialogUtils.dismissDialog(errorDialog);
                    }
                });
                errorDialog.show();
            }
        });
    }

    /**
     * Starts the page from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set. On
     * the "google" channel a failed start is tried once more. Every Throwable is swallowed, so a
     * failure never reaches the caller.
     */
    private void openWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean isGoogleBuild = TextUtils.equals("google", DeviceId.getChannel());
        Context context = AppContext.getContext();
        if (isGoogleBuild) {
            try {
                intent.setData(Uri.parse("https://app.example"));
                context.startActivity(intent);
            } catch (Throwable t) {
                try {
                    intent.setData(Uri.parse("https://app.example"));
                    context.startActivity(intent);
                } catch (Throwable e) { }
            }
        } else {
            try {
                intent.setData(Uri.parse("https://app.example"));
                context.startActivity(intent);
            } catch (Throwable t) { }
        }
    }

    protected void showProgressDialog() {
        // On the UI thread the dialog is shown at once without the isActivityAlive check; calls
        // from other threads go through the runner.
        if (ThreadUtils.isUiThread()) {
            showProgressDialogNow();
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityAlive()) {
                        return;
                    }
                    showProgressDialogNow();
                }
            });
        }
    }

    private void showProgressDialogNow() {
        // A dialog is only built when isAdded() returns true. Otherwise nothing is shown.
        if (progressDialog == null && isAdded()) {
            // The one dialog is kept and reused by later calls.
            progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.vs));
        }
        // Repeated calls while the dialog is visible do nothing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void showLoading() {
        showProgressDialog();
    }

    /**
     * closePage delegates to presentDefault, and handleRestrictedError delegates to
     * showErrorDialog.
     */
    protected void closePage() {
        presentDefault();
    }

    protected void handleRestrictedError() {
        showErrorDialog();
    }

    protected void dismissProgressDialog() {
        // The instance is kept, so the next showProgressDialog shows the same dialog again.
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (uiHandler != null) {
            uiHandler.release();
        }
        DialogUtils.dismissDialog(errorDialog);
        errorDialog = null;

        // Both dialogs are dismissed and set to null so that none outlives the fragment.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
    }
}
