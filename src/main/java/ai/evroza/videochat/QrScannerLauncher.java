package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;
import com.evbenex.zxing.decode.CaptureActivity;

/**
 * Opens the QR scanner and acts on what it read: an in-app link is dispatched, one of the app's
 * own codes (a link with an "id") is verified with the server and opens the profile or the group it
 * points to, any other web link opens in the web page.
 */
public class QrScannerLauncher {

    /** The request code scan results come back with. */
    public static final int REQUEST_SCAN = 110;

    public static void launch(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            Intent intent = new Intent(activity, CaptureActivity.class);
            intent.putExtra("capture.activity.extra.title", activity.getString(R.string.am6));
            activity.startActivityForResult(intent, REQUEST_SCAN);
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("failed to present scan qr code activity", t);
        }
    }

    public static void startScan(Activity activity) {
        launch(activity);
    }

    public static void launchScanner(Activity activity) {
        launch(activity);
    }

    /** Acts on a code read from a picture. */
    public static void showResult(Activity activity, String text, boolean back) {
        handleScanResult(activity, text, back);
    }

    public static void handleScanResult(final Activity activity, final String text, boolean back) {
        if (back || activity == null || TextUtils.isEmpty(text)) {
            return;
        }
        final String code = text.trim();
        DeepLinkRouter router = DeepLinkRouter.parse(code);
        if (router != null) {
            router.dispatch(activity);
            return;
        }
        final Uri uri = Uri.parse(code);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            FileLogger.info("qr code not handled: " + code);
            return;
        }
        final String id = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(id)) {
            openWeb(activity, code);
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                QrCodeApi.QrVerifyEntry entry = null;
                try {
                    LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
                    String cc = uri.getQueryParameter("cc");
                    entry = QrCodeApi.verifyQrCode(login, id, uri.getHost(), cc == null ? "" : cc);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("qr code verify failed", e);
                }
                final QrCodeApi.QrVerifyEntry result = entry;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (result != null && result.valid == 1 && !TextUtils.isEmpty(result.targetId)
                                && result.type.endsWith("group")) {
                            // a group's code (normalgroup, calldetailsgroup): its chat, or its join page
                            DeepLinkRouter.parse("evbenex://ui/openGroup?groupHid=" + Uri.encode(result.targetId)
                                    + "&groupInviteUrl=" + Uri.encode(code)).dispatch(activity);
                        } else if (result != null && result.valid == 1 && !TextUtils.isEmpty(result.targetId)) {
                            ProfileFragment.openProfile(activity, result.targetId, true, null, null, 1);
                        } else {
                            openWeb(activity, code);
                        }
                    }
                });
            }
        });
    }

    /** Reads a QR code in a picture; null when the picture holds none. */
    public static QrDecodeResult decodeBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return TextUtils.isEmpty(result.getText()) ? null : new QrDecodeResult(result.getText());
        } catch (Exception e) {
            return null;
        }
    }

    private static void openWeb(Activity activity, String url) {
        DeepLinkRouter web = DeepLinkRouter.parse("evbenex://ui/web?url=" + Uri.encode(url));
        if (web != null) {
            web.dispatch(activity);
        }
    }
}
