/*
 * Lets the user pick an image or video from a photo picker, a gallery, a document provider or the
 * camera, then sends the chosen file through a confirmation screen before passing its path to a
 * PickCallback. Each start method stores the calling fragment and launches an activity with a
 * request code. onActivityResult resolves a file path from that first result and opens
 * ConfirmPictureFragment in DalvenoContainerActivity under a follow-up code. The follow-up result
 * either hands the path to the callback or, when the path is empty, reopens the same source
 * through the stored fragment. A start method must therefore run before results arrive, because
 * startContainer and the retries use the fragment field, which the constructor leaves unset.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MediaChooser {

    /**
     * Receives every final result; while it is null, confirmed paths and picker lists are dropped
     * without notice.
     */
    private PickCallback callback;
    /**
     * Set by takePicture before the camera launches, and read on the 4097 result because the
     * camera writes to this file rather than returning it.
     */
    private File cameraImageFile = null;
    /**
     * Notified by deliverPath when it is given an empty path.
     */
    private VideoRecordFragment emptyListener;

    final FragmentActivity activity;
    /**
     * The fragment behind the latest pick. It launches the confirmation screen and relaunches a
     * source after an empty confirmation, and each start method overwrites it.
     */
    Fragment fragment;

    public interface PickCallback {
        /**
         * In the calls here, type is 1 for camera and photo-picker images and for deliverPath, 2
         * after a gallery confirmation, and is mapped from the confirm action after a document
         * pick. takeVideo is true only from deliverPath.
         */
        void onPathsSelected(int type, boolean fromCamera, boolean takeVideo, String... realPaths);
        void onPhotosSelected(boolean fromPhotoGallery, List photoItems);
    }

    public MediaChooser(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Must be forwarded by the host. Any result other than RESULT_OK, such as a cancel, ends the
     * flow with no callback and no retry.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            // image picked from the gallery
            case 4096: {
                if (data == null) return;
                Uri uri = data.getData();
                if (uri == null) return;

                String realPath;
                // Chooses the path resolver by API level, and FilePathResolver also takes the
                // application context.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    realPath = PictureUtils.getPathFromUri(uri);
                } else {
                    realPath = FilePathResolver.getPath(AppContext.get(), uri);
                }
                // Opens the confirmation screen with action 2, and its answer returns under 4099.
                startContainer(realPath, 4099, 2);
            }
            break;

            case 4099: {
                String filepath = data.getStringExtra("extra_picture_path");
                // An empty confirmed path sends the user back to the photo picker.
                if (TextUtils.isEmpty(filepath)) {
                    openPhotoPicker(this.fragment);
                    return;
                }
                if (callback != null) {
                    callback.onPathsSelected(1, false, false, filepath);
                }
            }
            break;

            // photo taken with the camera
            case 4097: {
                // The intent data is not read here, because the photo went to the file passed as
                // EXTRA_OUTPUT in takePicture.
                startContainer(cameraImageFile.getAbsolutePath(), 4098, 1);
            }
            break;

            case 4098: {
                String filepath = data.getStringExtra("extra_picture_path");
                PictureUtils.handleCapturedPicture(AppContext.get(), filepath);
                if (TextUtils.isEmpty(filepath)) {
                    // When no path comes back from confirmation, the camera is launched again with
                    // a new file.
                    requestCamera(this.fragment);
                    return;
                }
                if (callback != null) {
                    callback.onPathsSelected(1, false, false, filepath);
                }
            }
            break;         

            // photos chosen in the photo picker
            case 4100: {
                // The photo picker's Parcelable list is passed on unchanged, with fromPhotoGallery
                // false.
                ArrayList photoItems = data.getParcelableArrayListExtra("photoInfos");
                if (callback != null) {
                    callback.onPhotosSelected(false, photoItems);
                }
            }
            break;          

            case 4101: {
                if (data == null) return;
                Uri uri = data.getData();
                if (uri == null) return;

                String realPath;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    realPath = PictureUtils.getPathFromUri(uri);
                } else {
                    realPath = FilePathResolver.getPath(AppContext.get(), uri);
                }
                // Gallery picks are confirmed with action 3 under follow-up code 4102.
                startContainer(realPath, 4102, 3);
            }
            break;

            case 4102: {
                String filepath = data.getStringExtra("extra_picture_path");
                if (TextUtils.isEmpty(filepath)) {
                    // An empty confirmed path reopens the gallery.
                    pickFromGallery(this.fragment);
                    return;
                }
                if (callback != null) {
                    callback.onPathsSelected(2, false, false, filepath);
                }
            }
            break;

            // image or video picked from local media
            case 4103: {
                if (data == null) return;
                Uri uri = data.getData();
                if (uri == null) return;
                String realPath;
                if (DebugFlags.DEBUG) {
                    FileLogger.info("Pick uri : " + uri + " ,isMediaDocument : " + FilePathResolver.isMediaDocument(uri));
                }

                // Map document URIs to a content URI that can be queried for the mime type
                Uri contentUri = uri;
                // With document-provider support, realPath comes from FilePathResolver and
                // contentUri may be rewritten so the MIME query below has a URI it can ask.
                // Otherwise the picked URI itself is queried.
                if (DeviceInfo.isDocumentProviderSupported()) {
                    realPath = FilePathResolver.getPath(AppContext.get(), uri);
                    if (FilePathResolver.isDownloadsDocument(uri)) {
                        String docId = DocumentsHelper.getDocumentId(uri);
                        contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    } else if (FilePathResolver.isMediaDocument(uri)) {
                        String docId = DocumentsHelper.getDocumentId(uri);
                        // Media document ids take the form "kind:id", so "video:57" yields the
                        // kind "video". Only that kind is used here, and it selects the matching
                        // MediaStore collection; any other kind leaves the original URI.
                        String[] split = docId.split(":");
                        String type = split[0];
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                    }
                } else {
                    realPath = PictureUtils.getPathFromUri(uri);
                }

                ContentResolver contentResolver = AppContext.get().getContentResolver();
                final String[] projection = {MediaStore.Files.FileColumns.MIME_TYPE};
                int type;
                Cursor cursor = null;
                // Throwable is caught, so a null cursor, an empty result or a missing column all
                // end in the same snackbar, with no confirmation screen.
                try{
                    cursor = contentResolver.query(contentUri, projection, null, null, null);
                    cursor.moveToFirst();
                    String mimeType = cursor.getString(cursor.getColumnIndex(projection[0]));
                    AppContext.closeQuietly(cursor);
                    if (TextUtils.isEmpty(mimeType)) {
                        SnackbarUtils.showSnackbar(activity, R.string.k3, 0);
                        return;
                    }
                    // The MIME prefix sets the confirm action: "image/jpeg" gives 2, "video/mp4"
                    // gives 3, and anything else, such as "audio/mpeg", is rejected.
                    if (mimeType.startsWith("image")) {
                        type = 2;
                    } else if (mimeType.startsWith("video")) {
                        type = 3;
                    } else {
                        SnackbarUtils.showSnackbar(activity, R.string.k3, 0);
                        return;
                    }
                } catch(Throwable ex) {
                    if (DebugFlags.DEBUG) {
                        FileLogger.infoWithThrowable("Confirm media mimeType error", ex);
                    }
                    SnackbarUtils.showSnackbar(activity, R.string.k3, 0);
                    return;
                } finally {
                    AppContext.closeQuietly(cursor);
                }
                if (DebugFlags.DEBUG) {
                    FileLogger.info("Pick file path : " + realPath + " ,data uri : " + uri);
                }
                // The detected type goes in as extra_action, and the answer returns under 4104.
                startContainer(realPath, 4104, type);
            }
            break;

            case 4104: {
                // A null intent is treated as an empty path with action -1, which reopens the
                // document picker below.
                String filepath = data == null ? "" : data.getStringExtra("extra_picture_path");
                int action = data == null ? -1 : data.getIntExtra("extra_action", -1);
                int type;
                // The confirm action is mapped to the callback type: 2 (image) becomes 1 and 3
                // (video) becomes 2. Any other action reopens the picker before the path is even
                // checked.
                if (action == 2) {
                    type = 1;
                } else if (action == 3) {
                    type = 2;
                } else {
                    pickFromDocuments(this.fragment);
                    return;
                }
                if (TextUtils.isEmpty(filepath)) {
                    pickFromDocuments(this.fragment);
                    return;
                }
                if (callback != null) {
                     callback.onPathsSelected(type, false, false, filepath);
                }
            }
            break;
        }
    }

    public void setEmptyListener(VideoRecordFragment listener) {
        emptyListener = listener;
    }

    /**
     * An empty path asks the listener to start again, while a non-empty one is delivered as type 1
     * with takeVideo true. A null listener or callback is skipped.
     */
    public void deliverPath(String largeImage) {
        if(TextUtils.isEmpty(largeImage)) {
            if(emptyListener != null) emptyListener.checkAndStart();
        } else {
            if(callback != null) callback.onPathsSelected(1, false, true, largeImage);
        }
    }

    /**
     * Shows ConfirmPictureFragment inside the container activity. Its result is read through the
     * same keys, extra_picture_path and extra_action, and it comes back under the given
     * requestCode.
     */
    private void startContainer(String filepath, int requestCode, int type) {
        final Bundle args = new Bundle();
        args.putString("extra_picture_path", filepath);
        args.putInt("extra_action", type);
        args.putInt("present_flags", 0x2);
        Intent intent = new Intent(activity, DalvenoContainerActivity.class);
        // Keeps the intent inside this app's own package.
        intent.setPackage(activity.getPackageName());
        intent.putExtra("fragment_name", ConfirmPictureFragment.class.getName());
        if (args != null) {
            intent.putExtra("fragment_args", args);
        }
        try {
            FileLogger.info("start activity for result: " + intent + " by " + activity + " with request: 4098");
            // Launched from the stored fragment, so results reach that fragment's
            // onActivityResult. A failed launch is only logged, and no result will arrive.
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("failed to present activity with ", e);
        }
    }

    public void setCallback(PickCallback callback) {
        this.callback = callback;
    }

    public void openPhotoPicker(Fragment fragment) {
        showPhotoSelector(fragment, null);
    }

    public void openPhotoPicker(Fragment fragment, String receiver) {
        showPhotoSelector(fragment, receiver);
    }

    public void pickFromGallery(Fragment fragment) {
        startGalleryPick(fragment);
    }

    public void pickFromDocuments(Fragment fragment) {
        startDocumentPick(fragment);
    }

    public void requestCamera(Fragment fragment) {
        takePicture(fragment);
    }

    /**
     * Does nothing while the activity is finishing. When PictureUtils reports no pick intent, a
     * snackbar is shown instead.
     */
    private void showPhotoSelector(Fragment fragment, String receiver) {
        if (activity.isFinishing()) {
            return;
        }
        if (PictureUtils.getPickImageIntent() == null) {
            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.b8d, -1);
            return;
        }
        // Stored only after the checks pass, so a failed check leaves the previous fragment in
        // place.
        this.fragment = fragment;
        try {
            Bundle args = new Bundle();
            args.putInt("present_flags", 0x2);
            args.putInt("key.photo.pick.type", 1);
            // The picker is opened with pick type 1, and its list returns under 4100.
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim(fragment,
                    PhotoPickerFragment.class, args, 4100, 1);
        } catch (Exception e) {
            FileLogger.infoWithThrowable("failed pick image", e);
        }
    }

    /**
     * Uses the same guards as the photo selector, and the gallery result returns under 4101.
     */
    private void startGalleryPick(Fragment fragment) {
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = PictureUtils.createPickImageIntent();
        if (intent == null) {
            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.b8d, -1);
            return;
        }
        this.fragment = fragment;
        try {
            BaseCallActivity.putAnimExtras(intent, 2, 2);
            fragment.startActivityForResult(intent, 4101);
        } catch (Exception e) {
            FileLogger.infoWithThrowable("failed pick image", e);
        }
    }

    /**
     * Uses the same guards with PictureUtils' media intent, and the result returns under 4103,
     * where images and videos are told apart.
     */
    private void startDocumentPick(Fragment fragment) {
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = PictureUtils.createPickMediaIntent();
        if (intent == null) {
            SnackbarUtils.showSnackbar(activity.getWindow().getDecorView(), R.string.b8d, -1);
            return;
        }
        this.fragment = fragment;
        try {
            BaseCallActivity.putAnimExtras(intent, 2, 2);
            fragment.startActivityForResult(intent, 4103);
        } catch (Exception e) {
            FileLogger.infoWithThrowable("failed pick image", e);
        }
    }

    /**
     * Any existing file with the new UUID-based JPEG name is removed. The file is recorded before
     * launch so that the 4097 result can find it.
     */
    public void takePicture(Fragment fragment) {
        if (activity.isFinishing()) {
            return;
        }
        this.fragment = fragment;
        File dir = StorageDirs.getImageDir();
        String filename = UUID.randomUUID() + ".jpg";
        File photoFile = new File(dir, filename);
        if (photoFile.exists()) {
            photoFile.delete();
        }
        cameraImageFile = photoFile;
        try {
            Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            captureIntent.addCategory("android.intent.category.DEFAULT");
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            BaseCallActivity.putAnimExtras(captureIntent, 1, 1);
            fragment.startActivityForResult(captureIntent, 4097);
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logEventWithParam(AppContext.get(), "yc_permission", "camera", "take_picture_camera_per_error");
        }
    }
}
