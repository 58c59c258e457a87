package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 * Loads, saves and shares the QR code of an account or a group (AccountQrCodeFragment).
 */
public class GroupShareHelper {

    private static final int QR_SIZE = 600;

    private GroupShareHelper() {
    }

    public static void showGroupQrCode(Activity activity, String groupId, String type) {
        Bundle args = new Bundle();
        args.putString("dalveno.hid", groupId);
        args.putString("dalveno.type", type);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, AccountQrCodeFragment.class, args, 1);
    }

    /**
     * Asks the server for the code of hid (uc/qrcode/createqrcode) and draws it off the UI thread.
     * The callback gets null when there is no login or the request fails.
     */
    public static void loadQrInfo(Activity activity, final AccountQrCodeFragment.QrCallback callback,
                                  final String type, final String hid) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AccountQrCodeFragment.QrInfo info = null;
                LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                if (loginEntry != null && loginEntry.isLoggedIn()) {
                    try {
                        QrCodeApi.QrCodeEntry entry = QrCodeApi.createQrCode(loginEntry, hid, type);
                        if (entry != null) {
                            info = new AccountQrCodeFragment.QrInfo();
                            info.qr = QrCodeEncoder.createQrBitmap(entry.url, QR_SIZE, QR_SIZE, null, 1, 0);
                            fillProfile(info, loginEntry, hid);
                        }
                    } catch (Exception e) {
                        FileLogger.infoWithThrowable("load qr code failed: " + hid, e);
                        info = null;
                    }
                }
                callback.onQrLoaded(info);
            }
        });
    }

    private static void fillProfile(AccountQrCodeFragment.QrInfo info, LoginEntry loginEntry, String hid) {
        try {
            ContactEntry profile = UserApi.getUserProfile(loginEntry, hid);
            if (profile != null) {
                info.name = profile.getName();
            }
            byte[] face = UserApi.getUserPortrait(loginEntry, hid);
            if (face != null && face.length > 0) {
                info.face = BitmapFactory.decodeByteArray(face, 0, face.length);
            }
        } catch (RuntimeException e) {
            FileLogger.infoWithThrowable("load qr profile failed: " + hid, e);
        }
    }

    /**
     * Saves the image to the gallery; the result message names where it went.
     */
    public static void shareQrImage(final Activity activity, final Bitmap bitmap, final String name,
                                    final AccountQrCodeFragment.QrCallback callback) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AccountQrCodeFragment.ShareResult result = new AccountQrCodeFragment.ShareResult();
                Uri uri = insertImage(activity, bitmap, name);
                result.success = uri != null;
                result.message = uri != null ? uri.toString() : null;
                callback.onShareDone(result);
            }
        });
    }

    /**
     * Puts the image in the gallery and hands back its content uri for a share chooser.
     */
    public static void shareQr(final Activity activity, final Bitmap bitmap,
                               final AccountQrCodeFragment.QrCallback callback) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AccountQrCodeFragment.ShareResult result = new AccountQrCodeFragment.ShareResult();
                result.imageUri = insertImage(activity, bitmap, "qrcode-" + System.currentTimeMillis());
                result.success = result.imageUri != null;
                callback.onShareDone(result);
            }
        });
    }

    private static Uri insertImage(Activity activity, Bitmap bitmap, String title) {
        if (activity == null || bitmap == null) {
            return null;
        }
        try {
            String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, null);
            return url == null ? null : Uri.parse(url);
        } catch (Exception e) {
            FileLogger.infoWithThrowable("save qr image failed", e);
            return null;
        }
    }
}
