/*
 * Shows a QR code with a face image, name and tip loaded for a given hid and type, and lets the
 * user save or share a rendering of it or open a QR scanner. onCreateView reads the arguments,
 * binds the views and calls startLoading, which shows a progress dialog, arms a 30-second timeout
 * and asks GroupShareHelper to load the data. Results come back through QrCallback, whose UI work
 * is posted on taskQueue; the queue is started in present and stopped in onDestroyView. The
 * timedOut and qrReady flags tie the timeout, the load result and the menu together. Save and
 * share build a bitmap from qrView's drawing cache with a logo overlaid and pass it to
 * GroupShareHelper, which replies through onShareDone.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * QR code share/scan fragment.
 */

public class AccountQrCodeFragment extends BaseContainerFragment {

    /**
     * hid and type come from the fragment arguments; both are passed to loadQrInfo, and type also
     * picks the title.
     */
    private String hid;
    private String type;
    /**
     * Callback results are posted here rather than applied directly, so they only run within the
     * start/stop window set by present and onDestroyView.
     */
    private TaskQueue taskQueue = new TaskQueue(this);
    private QrCallback callback = new QrCallback() {
        @Override
        public void onQrLoaded(final QrInfo info) {
            // A result that arrives after QrTimeoutTask has run is dropped, because the timeout
            // has already dismissed the dialog and shown the error snackbar; startLoading clears
            // the flag for the next attempt.
            if (timedOut) {
                return;
            }
            //cancel timeout task
            handler.removeCallbacks(timeoutTask);

            // The timeout is removed before this post, so it cannot fire while the posted update
            // is still waiting in the queue.
            taskQueue.post(new Runnable() {
                @Override
                public void run() {

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // A null info counts as a load failure and shows the same snackbar as the
                    // timeout; no views change, so qrReady keeps its earlier value.
                    if (info == null) {
                        ToastUtil.showSnackbar(contentView, R.string.b4a, Snackbar.LENGTH_SHORT);
                        return;
                    }

                    if (info.face != null) {
                        faceView.setImageBitmap(info.face);
                        Logger.debug("updateFaceBitmap:" + faceView.getWidth());
                    }

                    if (!TextUtils.isEmpty(info.name)) {
                        nameView.setText(info.name);
                    }

                    // qrReady gates the save and share menu items and is set only when a QR bitmap
                    // arrived; a missing QR swaps the visible layout to noQrLayout.
                    if (info.qr != null) {
                        qrReady = true;
                        qrLayout.setVisibility(View.VISIBLE);
                        noQrLayout.setVisibility(View.GONE);
                        qrImage.setImageBitmap(info.qr);
                    } else {
                        qrReady = false;
                        qrLayout.setVisibility(View.GONE);
                        noQrLayout.setVisibility(View.VISIBLE);
                        ToastUtil.showSnackbar(contentView, R.string.b4a, Snackbar.LENGTH_SHORT);
                    }

                    if (!TextUtils.isEmpty(info.tip)) {
                        tipView.setText(info.tip);
                    }
                }
            });
        }

        @Override
        public void onShareDone(final ShareResult result) {
            taskQueue.post(new Runnable() {
                @Override
                public void run() {
                    // The drawing cache taken in buildQrBitmap is released and saving is cleared
                    // before the null check, so even a null result lets saveImage run again.
                    qrView.destroyDrawingCache();
                    saving = false;
                    if (result == null) {
                        return;
                    }
                    imageUri = result.imageUri;
                    Logger.debug("imageUri:" + imageUri);
                    // Only a successful result with a content: URI opens an ACTION_SEND chooser; a
                    // success with any other URI shows result.message in a long snackbar, and a
                    // failure shows a generic short one.
                    if (imageUri != null && imageUri.toString().startsWith("content:") && result.success) {
                        final Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        sharingIntent.setType("image/*");
                        final String shareText = AppContext.getInstance().getString(R.string.avk);
                        getHostActivity().startActivity(Intent.createChooser(sharingIntent, shareText));
                    } else {
                        if (result.success) {
                            ToastUtil.showSnackbar(contentView, getString(R.string.aka, result.message), Snackbar.LENGTH_LONG);
                        } else {
                            ToastUtil.showSnackbar(contentView, R.string.ku, Snackbar.LENGTH_SHORT);
                        }
                    }
                }
            });
        }
    };

    private LinearLayout noQrLayout;
    private LinearLayout qrLayout;
    private View qrView;
    private ImageView faceView;
    private TextView nameView;
    private ImageView qrImage;
    private TextView tipView;
    private TextView shareButton;
    private TextView saveButton;
    private Dialog loadingDialog;
    private Handler handler;
    private QrTimeoutTask timeoutTask;
    private Menu menu;
    private boolean saving = false;
    private boolean closeOnBack = true;
    private boolean timedOut = false;
    private boolean qrReady = false;
    private Uri imageUri = null;

    private MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Until a QR bitmap has loaded, both menu items only show a snackbar and report the
            // click as unhandled.
            if (!qrReady) {
                ToastUtil.showSnackbar(contentView, R.string.ak5, Snackbar.LENGTH_SHORT);
                return false;
            }

            switch (item.getItemId()) {
                case R.id.b29:
                    // When the helper returns true the save is not run here;
                    // onRequestPermissionsResult with the same code 4 calls saveImage once the
                    // permission is granted.
                    if (PermissionHelper.requestWriteExternalStorageFragment(AccountQrCodeFragment.this, 4)) {
                        return false;
                    }
                    saveImage();
                    return true;
                case R.id.b28:
                    shareQr();
                    return true;
                default:
                    return true;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.lq, container, false);
        Bundle bundle = getArgs();
        hid = bundle.getString("dalveno.hid");
        type = bundle.getString("dalveno.type");

        // With a missing hid or type, closeOnBack is cleared so presentDefault does not finish the
        // page, and the method returns before any view, dialog, handler or timeout task is set up.
        if (TextUtils.isEmpty(hid) || TextUtils.isEmpty(type)) {
            closeOnBack = false;
            presentDefault();
            return contentView;
        }

        // "normalgroup" and "calldetailsgroup" get their own titles; any other type gets the
        // default one.
        if ("normalgroup".equals(type)) {
            titleBar.setTitle(R.string.b4e);
        } else if ("calldetailsgroup".equals(type)) {
            titleBar.setTitle(R.string.b4c);
        } else {
            titleBar.setTitle(R.string.ak9);
        }

        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        setupMenu();

        noQrLayout = (LinearLayout) contentView.findViewById(R.id.wh);
        qrLayout = (LinearLayout) contentView.findViewById(R.id.aem);

        qrView = contentView.findViewById(R.id.b27);
        faceView = (ImageView) contentView.findViewById(R.id.xl);
        nameView = (TextView) contentView.findViewById(R.id.aag);
        qrImage = (ImageView) contentView.findViewById(R.id.aen);
        tipView = (TextView) contentView.findViewById(R.id.a4m);

        shareButton = (TextView) contentView.findViewById(R.id.b2h);
        shareButton.setText(getString(R.string.am4).toUpperCase());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera request code 16 matches the case in onRequestPermissionsResult that opens
                // the scanner once the permission is granted.
                if (PermissionHelper.requestCameraForActivity(getHostActivity(), 16)) {
                    return;
                }
                openScanner();
            }
        });

        saveButton = (TextView) contentView.findViewById(R.id.b2a);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button runs startLoading again, reloading the QR info and restarting the
                // timeout.
                startLoading();
            }
        });

        // The dialog, handler and timeout task must exist before startLoading, which uses all
        // three.
        loadingDialog = DialogUtil.createProgressDialog(activity, getString(R.string.b4g));
        handler = new Handler();
        timeoutTask = new QrTimeoutTask(getHostActivity(), loadingDialog);

        startLoading();

        return contentView;
    }

    /**
     * set up menu item click listener
     */
    public void setupMenu() {
        // The null check makes repeated calls inflate and wire the menu only once.
        if (menu == null) {
            titleBar.inflateMenu(R.menu.j);

            menu = titleBar.getMenu();
            MenuItem save = menu.findItem(R.id.b29);
            MenuItem share = menu.findItem(R.id.b28);
            if (save != null) {
                save.setOnMenuItemClickListener(menuListener);
            }
            if (share != null) {
                share.setOnMenuItemClickListener(menuListener);
            }
        }

    }


    private void startLoading() {
        ThreadUtils.ensureUiThread();
        loadingDialog.show();
        timedOut = false;
        // 30 * 1000L gives 30000 ms before QrTimeoutTask dismisses the dialog and marks the load
        // as timed out.
        handler.postDelayed(timeoutTask, 30 * 1000L);
        GroupShareHelper.loadQrInfo(getHostActivity(), callback, type, hid);
    }


    private void saveImage() {
        CharSequence name = nameView.getText();
        // saving blocks a second save until onShareDone clears it, and an empty name means no name
        // has been shown yet, so nothing is saved.
        if (saving || TextUtils.isEmpty(name)) {
            return;
        }
        saving = true;
        Bitmap bitmap = buildQrBitmap();
        GroupShareHelper.shareQrImage(getHostActivity(), bitmap, name.toString(), callback);
    }

    private void shareQr() {
        Bitmap qrBitmap = buildQrBitmap();
        GroupShareHelper.shareQr(getHostActivity(), qrBitmap, callback);
        //analytics
        ActionTracker.getInstance().setUserProperty("inviteActions", "invite_actions", "share");
        Analytics.logAlternateEventWithParam(AppContext.getInstance(), "invited_friends", "invited_friends", "share");
    }


    private Bitmap buildQrBitmap() {
        // The cache enabled here is released in onShareDone once the save or share reply arrives.
        qrView.setDrawingCacheEnabled(true);

        Resources resources = getResources();
        Bitmap logo = BitmapFactory.decodeResource(resources, R.drawable.ab3);
        // The logo decoded from resources is overlaid on the current rendering of qrView, which
        // holds the face, name and QR image.
        return QrCodeEncoder.overlayLogo(qrView.getDrawingCache(), logo);
    }


    @Override
    public void hideLoading() {
        presentDefault();
    }

    @Override
    public void presentDefault() {
        super.presentDefault();
        // closeOnBack is false only when the arguments lacked hid or type; otherwise going back
        // also finishes the host activity's page.
        if (closeOnBack) {
            ActivityTransition.pageFinish(activity);
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4:
                // The length check covers a cancelled request that returns empty results.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage();
                }
                break;
            case 16:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScanner();
                }
                break;
        }
    }

    /**
     * Start QR code scanner activity.
     */
    private void openScanner() {

        QrScannerLauncher.launch(getHostActivity());
        //analytics
        Analytics.logAlternateEventWithParam(AppContext.getInstance(), "QRcode", "scanQRcode", "MyQRcode");
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 110 is handled; other codes go to the superclass alone.
        if (requestCode == 110) {
            String result = null;
            boolean qrBack = false;
            if (intent != null) {
                result = intent.getStringExtra("result");
                // When the qrBack extra is true, the scan result is neither handled nor logged as
                // a non-QR scan.
                qrBack = intent.getBooleanExtra("capture.activity.extra.rect.qrcode.back", false);
                if (!qrBack) {
                    QrScannerLauncher.handleScanResult(activity, result, qrBack);
                }
            }
            // A null intent also reaches this branch, so a scan that returned nothing is logged
            // together with the device model.
            if (result == null && !qrBack) {
                //analytics
                Analytics.logAlternateEventWithParam(getHostActivity(), "QRcode", "scanQRcode", "NonQRcode:" + Build.MODEL);
            }

        }
    }

    @Override
    public void present(final int presentType) {
        super.present(presentType);
        if (taskQueue != null) {
            taskQueue.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (taskQueue != null) {
            taskQueue.stop();
        }
    }

    @Override
    public String getPageName() {
        return "accountQrCode";
    }

    public interface QrCallback {
        void onQrLoaded(QrInfo info);

        void onShareDone(ShareResult result);
    }

    /**
     * Every field is optional: onQrLoaded applies face and qr only when non-null, and name and tip
     * only when non-empty.
     */
    public static class QrInfo {
        public java.lang.String name;
        public Bitmap face;
        public Bitmap qr;
        public java.lang.String tip;
    }

    public static class ShareResult {
        public boolean success;
        public Uri imageUri;
        public java.lang.String message;
    }

    /**
     * As a non-static inner class, the task can set the fragment's timedOut flag directly.
     */
    class QrTimeoutTask implements Runnable {
        private Activity activity;
        private Dialog dialog;

        public QrTimeoutTask(Activity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // If the activity is gone or finishing, the task does nothing and timedOut stays
            // false, so a late result is still applied.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (dialog != null && dialog.isShowing()) {
                DialogHelper.dismissDialog(dialog);
            }

            // The same message as a failed load, followed by timedOut, which makes onQrLoaded
            // ignore any later result.
            ToastUtil.showSnackbar(activity, R.string.b4a, Snackbar.LENGTH_SHORT);
            timedOut = true;
        }

    }
}
