/*
 * Manages changes to the user's photo album: adding a photo from the camera or gallery, replacing
 * the photo at a position, and deleting one. The public entry points check runtime permissions and
 * launch camera, gallery or crop activities through the host fragment. The host must forward
 * results into onActivityResult and onRequestPermissionsResult, which resume each flow by its
 * request code. Each finished image is scaled to 500 by 500 and stored with an action code in the
 * pending fields. uploadTask then runs on a new PriorityThread and calls the social manager.
 * Results come back on the main thread, where listener receives the refreshed list and the shared
 * progress dialog is dismissed.
 */
package ai.evroza.videochat;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalveno.data.entry.UserPhotoEntry;
import com.dalveno.data.entry.UserPhotoListEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.List;

public class UserPhotoUploader {
    /**
     * Supplies the list for openPhotoViewer and receives each refreshed list after an upload or
     * delete. Callbacks arrive on the main thread, and only while the host's activity is alive.
     */
    public interface UserPhotoListListener {
        UserPhotoListEntry getPhotoList();
        void onPhotoListChanged(UserPhotoListEntry list);
    }

    /**
     * Every activity and permission request is started through this fragment, so every result code
     * handled below comes back through it.
     */
    BaseContainerFragment host;
    UserPhotoListListener listener;
    /**
     * Image waiting for uploadTask. It stays set after a run, so the retry dialog can send it
     * again.
     */
    private Bitmap pendingBitmap;
    /**
     * Stays -1 until the first operation; after that, 0 means add, 1 means replace at photoIndex,
     * and 2 means delete photoIndex with pendingKey, as switched on in uploadTask.
     */
    private int pendingAction = -1;
    /**
     * Position sent to the server for replace and delete. The replace paths store the caller's
     * index plus one, while deletePhoto stores its index unchanged.
     */
    private int photoIndex = -1;
    /**
     * Sent with photoIndex to deletePhoto; only action 2 reads it.
     */
    private String pendingKey;
    /**
     * Runs on its own PriorityThread and reads the pending fields when it runs, so callers set
     * them before start(). Every UI step is posted to the main thread and returns early once the
     * host's activity is no longer alive.
     */
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            FileLogger.info("adding user photo to server");
            // Nothing runs before an action is chosen. Add and replace also need a bitmap, but
            // delete does not.
            if (pendingAction == -1 || (pendingBitmap == null && pendingAction != 2))
                return;

            switch (pendingAction) {
                case 0:{
                    UserApi.AlbumPhoto photo = ServiceLocator.getUserSocialManager().addPhoto(pendingBitmap);
                    // A null reply and a reply with success false both count as failure, and both
                    // lead to the retry dialog.
                    boolean success = (photo != null && photo.success);
                    if (success) {
                        LoginEntry entry = ServiceLocator.getAccountManager().getLoginEntry();
                        // The uploaded bitmap is cached under the preview key built from the
                        // logged-in user's hid and the returned photo, so that key maps to this
                        // bitmap right away.
                        String key = ServiceLocator.getUserSocialManager().buildPhotoKey(entry.hid, photo, UserPhotoManager.previewSuffix);
                        ServiceLocator.getUserSocialManager().cacheBitmap(key, pendingBitmap);
                        Broadcasts.send("dalveno.action.ACTION_USER_PHOTO_LIST_CHANGED");
                        // The list is fetched on this worker thread, before the post, so the
                        // main-thread task only hands it to listener and closes the dialog.
                        final UserPhotoListEntry list = ServiceLocator.getUserSocialManager().getPhotoList();
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityState.isActivityAlive(host.getActivity()))
                                    return;
                                if (listener != null)
                                    listener.onPhotoListChanged(list);
                                DialogUtils.dismissDialog(progressDialog);
                            }
                        });

                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityState.isActivityAlive(host.getActivity()))
                                    return;
                                DialogUtils.dismissDialog(progressDialog);
                                // The retry dialog reruns uploadTask with the same pendingAction
                                // and pendingBitmap.
                                showRetryDialog();
                            }
                        });
                    }
                    break;
                }
                case 1:{
                    // Replace sends photoIndex, which the replace paths set to the caller's index
                    // plus one.
                    UserApi.AlbumPhoto photo = ServiceLocator.getUserSocialManager().uploadPhotoAt(pendingBitmap, photoIndex);
                    boolean success = (photo != null && photo.success);
                    if (success) {
                        // The cached list is patched in place: the entry whose order matches the
                        // returned index gets the new url and md5, the list is saved, and listener
                        // receives it. A freshly fetched list follows below, so listener can be
                        // called twice for one replace.
                        final UserPhotoListEntry cachedList = ServiceLocator.getUserSocialManager().getCachedPhotoList();
                        if (cachedList != null) {
                            List<UserPhotoEntry> photos = cachedList.photos;
                            if (photos != null) {
                                UserPhotoEntry entry = findPhotoEntry(photo, photos);
                                if (entry != null) {
                                    entry.url = photo.url;
                                    entry.md5 = photo.md5;
                                    ServiceLocator.getUserSocialManager().savePhotoList(cachedList);

                                    ThreadDispatcher.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!ActivityState.isActivityAlive(host.getActivity()))
                                                return;
                                            if (listener != null)
                                                listener.onPhotoListChanged(cachedList);
                                        }
                                    });
                                }
                            }
                        }
                        Broadcasts.send("dalveno.action.ACTION_USER_PHOTO_LIST_CHANGED");
                        final UserPhotoListEntry list = ServiceLocator.getUserSocialManager().getPhotoList();
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityState.isActivityAlive(host.getActivity()))
                                    return;
                                if (listener != null)
                                    listener.onPhotoListChanged(list);
                                DialogUtils.dismissDialog(progressDialog);
                            }
                        });

                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!ActivityState.isActivityAlive(host.getActivity()))
                                    return;
                                DialogUtils.dismissDialog(progressDialog);
                                showRetryDialog();
                            }
                        });
                    }
                    break;
                }
                case 2:{
                    // Delete offers no retry. On success the fetched list is saved before it goes
                    // to listener, and a null list skips both steps.
                    boolean success = ServiceLocator.getUserSocialManager().deletePhoto(photoIndex, pendingKey);
                    if (success) {
                        Broadcasts.send("dalveno.action.ACTION_USER_PHOTO_LIST_CHANGED");
                        final UserPhotoListEntry list = ServiceLocator.getUserSocialManager().getPhotoList();
                        if (list != null) {
                            ServiceLocator.getUserSocialManager().savePhotoList(list);
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityState.isActivityAlive(host.getActivity()))
                                        return;
                                    if (listener != null)
                                        listener.onPhotoListChanged(list);
                                }
                            });
                        }
                    }
                    // This runs whether or not the delete succeeded, so the dialog closes in both
                    // cases.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityState.isActivityAlive(host.getActivity()))
                                return;
                            DialogUtils.dismissDialog(progressDialog);
                        }
                    });
                    break;
                }
            }
        }
    };
    /**
     * Created on first need and then reused by every flow. Each start dismisses and shows it
     * again, and each end posts a dismiss.
     */
    ProgressDialog progressDialog = null;
    /**
     * pendingIndex keeps the caller's index while a camera-flow permission request is out, and
     * pendingPhotoIndex keeps it while a gallery storage request is out. onRequestPermissionsResult
     * reads them back.
     */
    private int pendingIndex = -1;
    private int pendingPhotoIndex = -1;

    public UserPhotoUploader(BaseContainerFragment host) {
        this.host = host;
    }

    /**
     * Must be set before openPhotoViewer, which calls listener without a null check; the upload
     * paths do check for null.
     */
    public void setListener(UserPhotoListListener listener) {
        this.listener = listener;
    }

    public void takePhoto() {
        takePhoto(true);
    }

    /**
     * With checks on, a true return from a request helper means a request was sent, so the call
     * stops here. onRequestPermissionsResult then continues through code 3 (camera) and code 6
     * (storage) and calls back with checks off.
     */
    public void takePhoto(boolean checkPermission) {
        if (checkPermission) {
            if (PermissionHelper.requestCameraFragment(host, 3))
                return;
            if (PermissionHelper.requestWriteExternalStorageFragment(host, 6))
                return;
        }

        // The camera writes to the temp file that code 1004 reads back. A null intent or a failed
        // launch ends the flow without any message.
        Intent intent = PictureUtils.createCaptureIntent(host.getView());
        if (intent != null)
            try {
                host.startActivityForResult(intent, 1004);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void pickPhoto() {
        pickPhoto(true);
    }

    /**
     * The storage request uses code 4. The pick intent reports back as 1006 and the fallback
     * intent as 1008, and a snackbar appears when neither intent can be built.
     */
    public void pickPhoto(boolean checkPermission) {
        if (checkPermission && PermissionHelper.requestWriteExternalStorageFragment(host, 4))
            return;
        Intent intent = PictureUtils.getPickImageIntent();
        try {
            if (intent != null) {
                host.startActivityForResult(intent, 1006);
            } else {
                intent = PictureUtils.createPickImageIntent();
                if (intent != null) {
                    host.startActivityForResult(intent, 1008);
                } else {
                    SnackbarUtils.showSnackbar(host.getActivity(), R.string.b8d, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openPhotoViewer(int selectIndex) {
        Bundle bundle = new Bundle();
        // Sends the listener's current list and the chosen position to UserPhotoPreviewFragment
        // through the bundle.
        bundle.putSerializable("extra.user-photo-list", listener.getPhotoList());
        bundle.putInt("extra.select-index", selectIndex);
        bundle.putInt("present_flags", 2);
        DalvenoContainerActivity.presentFragment(host.getActivity(), UserPhotoPreviewFragment.class, bundle);
    }

    public void deletePhoto(int index, String key) {
        // Index 0 and negative indexes are ignored, so deletePhoto(0, key) changes nothing.
        if (index <= 0)
            return;

        photoIndex = index;
        pendingKey = key;
        pendingAction = 2;

        // The existing dialog is dismissed first; a new one is created only on first use, then
        // shown. All flows share this one instance.
        DialogUtils.dismissDialog(progressDialog);
        if (progressDialog == null)
            progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
        progressDialog.show();
        // The thread reads the photoIndex, pendingKey and pendingAction values set above.
        new PriorityThread(uploadTask).start();
    }

    public void replaceWithCamera(int i) {
        replaceWithCamera(i, true);
    }

    /**
     * pendingIndex is stored before returning on either permission request, so codes 1001 (camera)
     * and 1003 (storage) can resume with it. photoIndex is one above the caller's index:
     * replaceWithCamera(2) uploads to position 3.
     */
    public void replaceWithCamera(int index, boolean checkPermission) {
        if (checkPermission) {
            if (PermissionHelper.requestCameraFragment(host, 1001)) {
                pendingIndex = index;
                return;
            } else if (PermissionHelper.requestWriteExternalStorageFragment(host, 1003)) {
                pendingIndex = index;
                return;
            }
        }

        pendingIndex = index;
        photoIndex = index + 1;
        Intent intent = PictureUtils.createCaptureIntent(host.getView());
        if (intent != null)
            try {
                // The result arrives as 1009, which fixes the capture's rotation and crops it
                // under 1010.
                host.startActivityForResult(intent, 1009);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void replaceWithGallery(int index) {
        replaceWithGallery(index, true);
    }

    public void replaceWithGallery(int index, boolean checkPermission) {
        // pendingPhotoIndex is stored only when storage request 1002 is sent. Otherwise photoIndex
        // becomes index plus one, and the pick result arrives as 1011, or as 1013 for the fallback
        // intent.
        if (checkPermission && PermissionHelper.requestWriteExternalStorageFragment(host, 1002)) {
            pendingPhotoIndex = index;
            return;
        }

        photoIndex = index + 1;
        Intent intent = PictureUtils.getPickImageIntent();
        try {
            if (intent != null) {
                host.startActivityForResult(intent, 1011);
            } else {
                intent = PictureUtils.createPickImageIntent();
                if (intent != null) {
                    host.startActivityForResult(intent, 1013);
                } else {
                    SnackbarUtils.showSnackbar(host.getActivity(), R.string.b8d, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for every request code handled here and false for any other, so the host can
     * pass unknown codes on. The cases decide from data and the temp file, not from resultCode.
     * Codes 1004 to 1008 end in an add (action 0), and codes 1009 to 1013 end in a replace (action
     * 1).
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        switch (requestCode) {
            case 1004:{
                FileLogger.info("request photo take picture");
                if (host.isActivityGone())
                    return true; // ignore

                uri = null;
                // The capture result is read from the temp file path, not from data.
                String filePath = PictureUtils.getTempFilePath(false);
                if (!TextUtils.isEmpty(filePath)) {
                    uri = Uri.fromFile(new File(filePath));
                }
                if (uri == null)
                    return true;

                final String path = FilePathResolver.getPath(host.getActivity(), uri);

                if (progressDialog == null)
                    progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                progressDialog.show();
                // Decoding, rotating and rewriting the file run off the main thread while the
                // dialog is showing.
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap;
                        BitmapFactory.Options mOptions = new BitmapFactory.Options();
                        // The first pass reads only the dimensions, without allocating pixels, to
                        // choose a sample size.
                        mOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, mOptions);
                        // Heights over 800 are sampled down by the rounded ratio. For 3000, 3.75
                        // plus 0.5 is truncated to 4; for 1000, 1.75 is truncated to 1.
                        if (mOptions.outHeight > 800) {
                            mOptions.inSampleSize = (int) (mOptions.outHeight / 800f + 0.5);
                        } else {
                            mOptions.inSampleSize = 1;
                        }
                        mOptions.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(path, mOptions);
                        // If the file can't be decoded, the dialog just closes and nothing is
                        // uploaded.
                        if (bitmap == null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityState.isActivityAlive(host.getActivity()))
                                        return;
                                    DialogUtils.dismissDialog(progressDialog);
                                }
                            });

                        } else {
                            final Bitmap bm;
                            // The pixels are turned to match the EXIF orientation and written back
                            // to the same path as JPEG, so both the cropper and the fallback load
                            // read an upright image.
                            int orientation = ImageUtils.getExifOrientation(path);
                            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                                bm = ImageUtils.rotateByOrientation(bitmap, true, orientation);
                            } else {
                                bm = bitmap;
                            }
                            ImageUtils.saveToFile(bm, new File(path), Bitmap.CompressFormat.JPEG);

                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityState.isActivityAlive(host.getActivity()))
                                        return;

                                    try {
                                        // Cropping starts only while the host is attached, and its
                                        // result comes back as 1005.
                                        if (host.isAttachedToUi()) {
                                            Intent intent2 = PictureUtils.createCropIntent(path);
                                            host.startActivityForResult(intent2, 1005);
                                        }
                                    } catch (ActivityNotFoundException e) {
                                        // Without a crop activity, the file is loaded at 500 by
                                        // 500 on a worker thread and queued as an add. postUpload
                                        // reopens the dialog on the main thread.
                                        ThreadDispatcher.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                Bitmap photo = ImageUtils.loadBitmap(path, 500, 500);
                                                if (photo != null) {
                                                    postUpload(photo, 0);
                                                }
                                                PictureUtils.deleteTempFile();
                                            }
                                        });
                                    } finally {
                                        // The dialog closes here in every case, including when
                                        // cropping starts.
                                        DialogUtils.dismissDialog(progressDialog);
                                    }
                                }
                            });
                        }
                    }
                });
                return true;
            }
            case 1005:{
                // This is the crop result for an add. The cropped file's path comes in the
                // image-path extra, and missing data, an empty path or a failed decode end the
                // flow quietly.
                if (data == null)
                    return true;
                String fileUrl = data.getStringExtra("image-path");
                if (TextUtils.isEmpty(fileUrl))
                    return true;

                Bitmap bitmap = PictureUtils.decodeScaledBitmap(fileUrl);
                if (bitmap == null)
                    return true;

                // The image is scaled to 500 by 500 before upload, and the temp capture file is
                // deleted whether or not scaling worked.
                Bitmap photo = ImageUtils.zoom(bitmap, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if (photo != null) {
                    DialogUtils.dismissDialog(progressDialog);
                    if (progressDialog == null) {
                        progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                    }
                    progressDialog.show();

                    // The pending fields are set before start() because uploadTask reads them on
                    // its own thread.
                    pendingBitmap = photo;
                    pendingAction = 0;
                    new PriorityThread(uploadTask).start();
                }
                return true;
            }
            case 1006:{
                // This is the pick result for an add. Some pickers return no data, so the temp
                // file path is tried next.
                uri = null;
                if (data != null)
                    uri = data.getData();

                if (uri == null) {
                    String filePath = PictureUtils.getTempFilePath(false);
                    if (!TextUtils.isEmpty(filePath)) {
                        uri = Uri.fromFile(new File(filePath));
                    }
                }

                if (uri == null)
                    return true;

                String path = FilePathResolver.getPath(host.getActivity(), uri);
                // Document and content URIs go through cropping with result 1007. Other URIs skip
                // cropping and are queued as an add. If no cropper exists, the picked image is
                // queued uncropped.
                boolean needCrop = DocumentsHelper.isDocumentUri(host.getActivity(), uri) || uri.getScheme().equals("content");
                if (needCrop) {
                    try {
                        Intent intent = PictureUtils.createCropIntent(path);
                        host.startActivityForResult(intent, 1007);
                    } catch (ActivityNotFoundException e) {
                        Bitmap bitmap = PictureUtils.decodeScaledBitmap(path);
                        PictureUtils.deleteTempFile();
                        if (bitmap != null)
                            postUpload(ImageUtils.zoom(bitmap, true, 500, 500, 1), 0);
                    }
                } else {
                    Bitmap bitmap = PictureUtils.decodeScaledBitmap(path);
                    PictureUtils.deleteTempFile();
                    if (bitmap != null)
                        postUpload(ImageUtils.zoom(bitmap, true, 500, 500, 1), 0);
                }
                return true;
            }
            case 1007:{
                // This is the crop result from the gallery add flow, handled the same way as 1005.
                if (data == null)
                    return true;
                String fileUrl = data.getStringExtra("image-path");
                if (TextUtils.isEmpty(fileUrl))
                    return true;

                Bitmap bitmap = PictureUtils.decodeScaledBitmap(fileUrl);
                if (bitmap != null) {
                    Bitmap photo = ImageUtils.zoom(bitmap, true, 500, 500, 1);
                    PictureUtils.deleteTempFile();
                    if (photo != null) {
                        pendingBitmap = photo;

                        DialogUtils.dismissDialog(progressDialog);
                        if (progressDialog == null)
                            progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                        progressDialog.show();

                        pendingAction = 0;
                        new PriorityThread(uploadTask).start();
                    }
                }
                return true;
            }
            case 1008:{
                // This is the fallback pick result. The path is resolved with getPathFromUri
                // instead of FilePathResolver, and no crop is offered.
                if (data == null)
                    return true;
                uri = data.getData();
                Bitmap bitmap = PictureUtils.decodeScaledBitmap(PictureUtils.getPathFromUri(uri));
                PictureUtils.deleteTempFile();
                if (bitmap == null)
                    return true;

                Bitmap photo = ImageUtils.zoom(bitmap, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if (photo != null) {
                    pendingBitmap = photo;

                    DialogUtils.dismissDialog(progressDialog);
                    if (progressDialog == null)
                        progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                    progressDialog.show();

                    pendingAction = 0;
                    new PriorityThread(uploadTask).start();
                }

                return true;
            }
            case 1009:{
                final String originPath;

                // Replacing by camera follows 1004 on originPath, but crops under 1010 and queues
                // action 1 when no cropper exists.
                FileLogger.info("request replace photo via camera");
                if (host.isActivityGone())
                    return true; // ignore

                String filePath = PictureUtils.getTempFilePath(false);
                if (!TextUtils.isEmpty(filePath))
                    uri = Uri.fromFile(new File(filePath));

                if (uri == null)
                    return true;
                originPath = FilePathResolver.getPath(host.getActivity(), uri);
                if (progressDialog == null)
                    progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                progressDialog.show();
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap;
                        BitmapFactory.Options mOptions = new BitmapFactory.Options();
                        mOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(originPath, mOptions);
                        if (mOptions.outHeight > 800) {
                            mOptions.inSampleSize = (int) (mOptions.outHeight / 800f + 0.5);
                        } else {
                            mOptions.inSampleSize = 1;
                        }
                        mOptions.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(originPath, mOptions);
                        if (bitmap != null) {
                            final Bitmap bm;
                            int orientation = ImageUtils.getExifOrientation(originPath);
                            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                                bm = ImageUtils.rotateByOrientation(bitmap, true, orientation);
                            } else {
                                bm = bitmap;
                            }
                            ImageUtils.saveToFile(bm, new File(originPath), Bitmap.CompressFormat.JPEG);
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityState.isActivityAlive(host.getActivity()))
                                        return;

                                    try {
                                        Intent intent = PictureUtils.createCropIntent(originPath);
                                        host.startActivityForResult(intent, 1010);
                                    } catch (ActivityNotFoundException e) {
                                        ThreadDispatcher.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // postUpload drops a null bitmap, so if the load
                                                // fails nothing is uploaded.
                                                postUpload(ImageUtils.loadBitmap(originPath, 500, 500), 1);
                                                PictureUtils.deleteTempFile();
                                            }
                                        });
                                    } finally {
                                        // The dialog is closed whether the crop started or the
                                        // fallback ran.
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!ActivityState.isActivityAlive(host.getActivity()))
                                                    return;
                                                DialogUtils.dismissDialog(progressDialog);
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ActivityState.isActivityAlive(host.getActivity()))
                                        return;
                                    DialogUtils.dismissDialog(progressDialog);
                                }
                            });
                        }
                    }
                });
                return true;
            }
            case 1010:{
                // This is the crop result for a replace. It is handled like 1005 but sets action
                // 1, so uploadTask uploads at photoIndex.
                if (data == null)
                    return true;
                String fileUrl = data.getStringExtra("image-path");
                if (TextUtils.isEmpty(fileUrl))
                    return true;

                Bitmap bitmap = PictureUtils.decodeScaledBitmap(fileUrl);
                if (bitmap == null)
                    return true;

                Bitmap photo = ImageUtils.zoom(bitmap, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if (photo != null) {
                    pendingBitmap = photo;

                    DialogUtils.dismissDialog(progressDialog);
                    if (progressDialog == null)
                        progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                    progressDialog.show();

                    pendingAction = 1;
                    new PriorityThread(uploadTask).start();
                }
                return true;
            }
            case 1011:{
                // This is the gallery pick for a replace, with the same decisions as 1006. Crop
                // results come back under 1012, and uncropped images are queued as action 1.
                uri = null;
                if (data != null)
                    uri = data.getData();

                if (uri == null) {
                    String filePath = PictureUtils.getTempFilePath(false);
                    if (!TextUtils.isEmpty(filePath)) {
                        uri = Uri.fromFile(new File(filePath));
                    }
                }

                if (uri == null)
                    return true;

                String path = FilePathResolver.getPath(host.getActivity(), uri);
                boolean needCrop = DocumentsHelper.isDocumentUri(host.getActivity(), uri) || uri.getScheme().equals("content");
                if (needCrop) {
                    try {
                        Intent intent = PictureUtils.createCropIntent(path);
                        host.startActivityForResult(intent, 1012);
                    } catch (ActivityNotFoundException e) {
                        Bitmap bitmap = PictureUtils.decodeScaledBitmap(path);
                        PictureUtils.deleteTempFile();
                        if (bitmap != null)
                            postUpload(ImageUtils.zoom(bitmap, true, 500, 500, 1), 1);
                    }
                } else {
                    Bitmap bitmap = PictureUtils.decodeScaledBitmap(path);
                    PictureUtils.deleteTempFile();
                    if (bitmap != null)
                        postUpload(ImageUtils.zoom(bitmap, true, 500, 500, 1), 1);
                }
                return true;
            }
            case 1012:{
                // This is the crop result from the gallery replace flow.
                if (data == null)
                    return true;
                String fileUrl = data.getStringExtra("image-path");
                if (TextUtils.isEmpty(fileUrl))
                    return true;

                Bitmap bitmap = PictureUtils.decodeScaledBitmap(fileUrl);
                if (bitmap == null)
                    return true;

                Bitmap photo = ImageUtils.zoom(bitmap, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if (photo != null) {
                    pendingBitmap = photo;

                    DialogUtils.dismissDialog(progressDialog);
                    if (progressDialog == null) {
                        progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                    }
                    progressDialog.show();

                    pendingAction = 1;
                    new PriorityThread(uploadTask).start();
                }
                return true;
            }
            case 1013:{
                // This is the fallback pick for a replace, handled like 1008 but with action 1.
                if (data == null)
                    return true;
                uri = data.getData();
                Bitmap bitmap = PictureUtils.decodeScaledBitmap(PictureUtils.getPathFromUri(uri));
                PictureUtils.deleteTempFile();
                if (bitmap == null)
                    return true;

                Bitmap photo = ImageUtils.zoom(bitmap, true, 500, 500, 1);
                PictureUtils.deleteTempFile();
                if (photo != null) {
                    pendingBitmap = photo;

                    DialogUtils.dismissDialog(progressDialog);
                    if (progressDialog == null) {
                        progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                    }
                    progressDialog.show();

                    pendingAction = 1;
                    new PriorityThread(uploadTask).start();
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Scans the list in order for the first entry whose order equals the index the server
     * returned. Returns null when none matches or the list is empty.
     */
    private UserPhotoEntry findPhotoEntry(UserApi.AlbumPhoto photo, List<UserPhotoEntry> list) {
        UserPhotoEntry entry = null;
        for (int i = 0; i < list.size(); i ++) {
            UserPhotoEntry item = list.get(i);
            if (item.order == photo.index) {
                entry = item;
                break;
            }
        }
        return entry;
    }

    /**
     * Hands a finished image to uploadTask from any thread, because the pending fields and the
     * dialog are changed inside a main-thread post. A null photo returns at once and leaves the
     * dialog as it is.
     */
    private void postUpload(final Bitmap photo, final int action) {
        if (photo == null)
            return;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!ActivityState.isActivityAlive(host.getActivity()))
                    return;
                pendingBitmap = photo;
                pendingAction = action;
                DialogUtils.dismissDialog(progressDialog);
                if (progressDialog == null)
                    progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                progressDialog.show();
                new PriorityThread(uploadTask).start();
            }
        });
    }

    /**
     * Shown only after a failed add or replace. The positive button reruns uploadTask with the
     * pending fields unchanged; the negative button has no listener, so nothing is rerun.
     */
    private void showRetryDialog() {
        ConfirmDialog dialog = new ConfirmDialog(host.getActivity());
        dialog.setMessage(R.string.ak1);
        dialog.setPositiveButton(R.string.ak2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissDialog(progressDialog);
                if (progressDialog == null)
                    progressDialog = DialogHelper.createProgressDialog(host.getActivity(), AppContext.getInstance().getResources().getString(R.string.g_));
                progressDialog.show();

                new PriorityThread(uploadTask).start();
            }
        });
        dialog.setNegativeButton(R.string.bb, null);
        dialog.show();
    }

    /**
     * Resumes flows that were paused for permissions; a denied or empty result goes no further.
     * Camera grants (3, 1001) go on to request storage (6, 1003) before the flow continues with
     * checks off. Codes not listed return false.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionHelper.requestWriteExternalStorageFragment(host, 6))
                        return true;

                    takePhoto(false);
                }
                return true;
            }
            case 6: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(false);
                }
                return false;
            }
            case 1001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionHelper.requestWriteExternalStorageFragment(host, 1003))
                        return true;

                    // pendingIndex was saved by replaceWithCamera before it sent the request.
                    replaceWithCamera(pendingIndex, false);
                }
                return true;
            }
            case 1002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Called with checks on, so the storage check runs again before the picker
                    // starts.
                    replaceWithGallery(pendingPhotoIndex);
                }
                return true;
            }
            case 1003: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    replaceWithCamera(pendingIndex, false);
                }
                return true;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhoto(false);
                }
                return true;
            }
        }
        return false;
    }
}
