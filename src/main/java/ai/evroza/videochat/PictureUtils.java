/*
 * Helpers for picking, capturing, previewing, cropping and saving pictures. A single temp file in
 * the wallpaper directory, named from the package name, is the output target of every capture and
 * preview intent, so each new request reuses the same file. Saved bitmaps go to the image
 * directory as JPEGs and are announced to the media scanner so galleries show them. Screenshot
 * capture draws views on the main thread and hands the bitmap to a background thread, which saves
 * it through saveBitmap.
 */
package ai.evroza.videochat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalveno.camera.FullScreenPicturePreviewActivity;
import com.dalveno.camera.SquarePicturePreviewActivity;
import com.dalveno.library.entry.LoginEntry;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PictureUtils {

    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Returns false when storage is not writable, the directory is absent, no file exists, or
     * deletion fails. The file name must stay the same as in getTempFilePath.
     */
    public static boolean deleteTempFile() {
        boolean deleted = false;

        if (!StorageUtil.isExternalStorageWritable()) {
            return deleted;
        }

        File dir = StorageDirs.getWallpaperDir();
        if (dir == null || !dir.exists()) {
            return deleted;
        }

        String tempFileName = AppInfo.getPackageName2() + "_tmp_file_name";
        File file = new File(dir, tempFileName);
        if (file.exists()) {
            deleted = file.delete();
        }

        return deleted;
    }

    /**
     * Creates the wallpaper directory if needed. An existing temp file is returned whatever
     * createNew is. When the file is absent, createNew true creates an empty file and false
     * returns null. Null also comes back when storage is not writable, the directory cannot be
     * made, or creation fails.
     */
    public static String getTempFilePath(boolean createNew) {
        if (!StorageUtil.isExternalStorageWritable()) {
            return null;
        }

        File dir = StorageDirs.getWallpaperDir();
        boolean ready = dir.exists();

        if (!ready) {
            ready = dir.mkdirs();
        }

        if (!ready) {
            return null;
        }

        String tempFileName = AppInfo.getPackageName2() + "_tmp_file_name";
        File file = new File(dir, tempFileName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        try {
            if (createNew && file.createNewFile()) {
                return file.getAbsolutePath();
            }

        } catch (IOException e) {
            Logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * Reads the MediaStore DATA column of the first row and returns it only if that file exists. A
     * null uri, no rows, a missing file or any query error all give null.
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = null;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = AppContext.getContext().getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);

                if (!fileExists(path)) {
                    path = null;
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            AppContext.closeQuietly(cursor);
        }

        return path;
    }

    public static Intent getPickImageIntent() {
        return createPickImageIntent();
    }

    /**
     * Returns null when AppInfo.canResolveIntent reports that no activity can handle the pick.
     */
    public static Intent createPickImageIntent() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (AppInfo.canResolveIntent(AppContext.getContext(), i)) {
            return i;
        } else {
            return null;
        }
    }

    public static Intent createPickVideoIntent(){
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
        if (AppInfo.canResolveIntent(AppContext.getContext(), i)){
            return  i;
        }else {
            return null;
        }
    }

    public static Intent createPickMediaIntent(){
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (BuildChecker.isKitKatOrLater()) {
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" } );
        } else {
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/* video/*");
        }
        if (AppInfo.canResolveIntent(AppContext.getContext(), i)){
            return  i;
        }else {
            return null;
        }
    }

    /**
     * When no temp path is available, a snackbar is shown on coverView and null is returned. The
     * preview activity gets the temp file URI as EXTRA_OUTPUT and key.mode 20, while the Alt
     * variants pass 10 instead.
     */
    public static Intent createFullScreenPreviewIntent(View coverView) {
        String path = getTempFilePath(true);
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showSnackbar(coverView, R.string.iz, -1);
            return null;
        }

        Uri outputUri = Uri.fromFile(new File(path));
        Intent fullIntent = new Intent(AppContext.getContext(), FullScreenPicturePreviewActivity.class);
        fullIntent.putExtra("key.mode", 20);
        fullIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return fullIntent;
    }

    public static Intent createSquarePreviewIntent(View coverView) {
        String path = getTempFilePath(true);
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showSnackbar(coverView, R.string.iz, -1);
            return null;
        }

        Uri outputUri = Uri.fromFile(new File(path));
        Intent squareIntent = new Intent(AppContext.getContext(), SquarePicturePreviewActivity.class);
        squareIntent.putExtra("key.mode", 20);
        squareIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return squareIntent;
    }

    /**
     * The camera app writes the photo to the shared temp file, which the preview intents also use
     * as their target.
     */
    public static Intent createCaptureIntent(View coverView) {
        String path = getTempFilePath(true);
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showSnackbar(coverView, R.string.iz, -1);
            return null;
        }

        Uri outputUri = Uri.fromFile(new File(path));
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return i;
    }

    public static Intent createFullScreenPreviewAltIntent(View coverView) {
        String path = getTempFilePath(true);
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showSnackbar(coverView, R.string.iz, -1);
            return null;
        }

        Uri outputUri = Uri.fromFile(new File(path));
        Intent fullIntent = new Intent(AppContext.getContext(), FullScreenPicturePreviewActivity.class);
        fullIntent.putExtra("key.mode", 10);
        fullIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return fullIntent;
    }

    public static Intent createSquarePreviewAltIntent(View coverView) {
        String path = getTempFilePath(true);
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showSnackbar(coverView, R.string.iz, -1);
            return null;
        }

        Uri outputUri = Uri.fromFile(new File(path));
        Intent squareIntent = new Intent(AppContext.getContext(), SquarePicturePreviewActivity.class);
        squareIntent.putExtra("key.mode", 10);
        squareIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return squareIntent;
    }

    /**
     * Treats the last path segment of imageUri as an image id and loads the mini thumbnail row
     * whose IMAGE_ID matches it. Returns null for a null uri, when no such row exists, or when
     * loading fails.
     */
    public static Bitmap getThumbnailBitmap(Uri imageUri) {
        if (imageUri == null) {
            return null;
        }
        Logger.info("source uri: " + imageUri);
        ContentResolver cr = AppContext.getContext().getContentResolver();
        String thumbnailId = findThumbnailId(cr, imageUri.getLastPathSegment());
        if (thumbnailId == null) {
            return null;
        }
        imageUri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailId);
        Logger.info("new uri: " + imageUri);
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
        } catch (FileNotFoundException e) {
            Logger.error(e.getMessage());
            bitmap = null;
        } catch (IOException e) {
            Logger.info(e.getMessage());
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns the _ID from the first row whose image id matches and whose kind is MINI_KIND. No
     * row or any query error gives null.
     */
    private static String findThumbnailId(ContentResolver cr, String imageId) {
        Cursor cursor = null;
        try {
            cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Thumbnails._ID},
                    MediaStore.Images.Thumbnails.IMAGE_ID + "=? AND " + MediaStore.Images.Thumbnails.KIND + "="
                            + MediaStore.Images.Thumbnails.MINI_KIND, new String[]{imageId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            AppContext.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Returns null for a missing file; otherwise passes 500 by 500 to BitmapUtil.loadBitmap, the
     * same size the crop intent asks for.
     */
    public static Bitmap decodeScaledBitmap(String filePath) {
        if (!PictureUtils.fileExists(filePath)) {
            return null;
        }

        return BitmapUtil.loadBitmap(filePath, 500, 500);
    }

    /**
     * Unlike getPathFromUri, returns the DATA column as stored without checking that the file
     * exists, and catches any Throwable.
     */
    public static String getPathFromUriSafe(Uri uri) {
        String result = null;
        Cursor cursor = null;
        try {
            //get file path
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = AppContext.getContext().getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            }

        } catch (Throwable e) {
            Logger.errorWithThrowable(e.getMessage(), e);

        } finally {
            AppContext.closeQuietly(cursor);
        }

        return result;
    }

    /**
     * Asks CropImage for a square 1:1 crop scaled to 500 by 500, with return-data set to false.
     */
    public static Intent createCropIntent(String path) {
        Intent intent = new Intent(AppContext.getContext(), CropImage.class);

        intent.putExtra("image-path", path);

        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", false);

        return intent;
    }

    public static void saveBitmap(Context context, Bitmap bitmap, View coverView) {
        saveBitmapAndNotify(context, bitmap, coverView, false);
    }

    /**
     * The bitmap must be non-null. The method writes a mutable RGB_565 copy and leaves the
     * caller's bitmap untouched. The file name carries the current time from TimeZoneInfo, and
     * when the image directory is missing or is not a directory the file goes to the external
     * storage root instead. Only a successful save is scanned. The result message is shown on the
     * main thread, through TopSnackBarHelper when notifyMode is true and ToastUtil otherwise.
     */
    public static void saveBitmapAndNotify(final Context context, Bitmap bitmap, final View coverView, final boolean notifyMode) {
        final Bitmap copyBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        String fileName = "EvroZa-Drawing-" + TimeZoneInfo.formatNow() + ".jpg";
        Logger.info("Save message to " + fileName);
        final File imageDir = StorageDirs.getImageDir();

        File file = new File(imageDir, fileName);
        if (!imageDir.exists() || !imageDir.isDirectory()) {
            file = new File(Environment.getExternalStorageDirectory(), fileName);
        }
        final boolean saved = BitmapUtil.saveToFile(copyBitmap, file, Bitmap.CompressFormat.JPEG, 100);

        final String path = file.getAbsolutePath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (saved) {
            scanMediaFile(context, path);
        }
        // Recycled only after the file is written and any scan is requested; nothing below touches
        // the copy.
        copyBitmap.recycle();
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                String saveSuccess = context.getString(R.string.a0c) + path;
                String saveFail = context.getString(R.string.ku);
                if (notifyMode) {
                    TopSnackBarHelper.showSnackBar(coverView, saved ? saveSuccess : saveFail, -1);
                } else {
                    ToastUtil.showSnackbar(coverView, saved ? saveSuccess : saveFail, -1);
                }
                Logger.info("show toast, saveSuccess: " + saveSuccess + ", saveFail: " + saveFail);
            }
        });
    }

    /**
     * A photo the camera flow confirmed is announced to the media scanner so the gallery shows it.
     */
    public static void handleCapturedPicture(Context context, String path) {
        if (fileExists(path)) {
            scanMediaFile(context, path);
        }
    }

    /**
     * Sends the media scanner broadcast with a file URI for path, so path must be non-null.
     */
    public static void scanMediaFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Requires a logged-in account. Without one, it shows a snackbar on the main thread and
     * returns without capturing. The capture runs on the main thread and the save on a background
     * thread.
     */
    public static void captureScreenshot(final Context context, final View view, final TextView tv) {
        final LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    String saveFail = context.getString(R.string.kv);
                    ToastUtil.showSnackbar(view, saveFail, -1);
                }
            });
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {

                // The target is a square whose side is the screen width minus 16 dp, truncated to
                // whole pixels, minus another 8 pixels. At width 1080 and density 3 that is 1080 -
                // 48 - 8 = 1024.
                final Bitmap bitmap = Bitmap.createBitmap((DisplayUtils.getScreenWidth() - (int) (DisplayUtils.getDensity() * 16) - 8),
                        (DisplayUtils.getScreenWidth() - (int) (DisplayUtils.getDensity() * 16) - 8), Bitmap.Config.RGB_565);
                Canvas mCanvas = new Canvas(bitmap);

                // The drawing cache is enabled and built only for this copy, then destroyed and
                // disabled so the view returns to its normal state.
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap viewCache = view.getDrawingCache();
                if (viewCache != null) {
                    // The view is shifted left by 8 dp plus 2 pixels and up by 2 pixels, so at
                    // density 3 it lands at x - 26, y - 2.
                    mCanvas.drawBitmap(viewCache, view.getX() - 1 * 8 * DisplayUtils.getDensity() - 2,
                            view.getY() - 2, new Paint(Paint.FILTER_BITMAP_FLAG));
                }
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(false);

                // The text view is drawn on top only when it has text, at its own position with no
                // offset.
                if (tv != null && tv.getText().length() > 0) {
                    Logger.info("Drawing text info");
                    tv.setDrawingCacheEnabled(true);
                    Bitmap tvCache = tv.getDrawingCache();
                    if (tvCache != null) {
                        mCanvas.drawBitmap(tvCache, tv.getX(), tv.getY(), new Paint(Paint.FILTER_BITMAP_FLAG));
                    }
                    tv.setDrawingCacheEnabled(false);
                }
                // Saving runs off the main thread, and saveBitmap posts its own result message
                // back to the main thread.
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmap(context, bitmap, view);
                    }
                });
            }
        });
    }
}
