/*
 * Lets the user set a gender and a portrait photo before continuing, storing each change through
 * the account manager and refreshing the user's own contact profile. onCreateView reads the
 * conversation string, the profile and a portrait flag from the page arguments and fills the
 * views. The two menus lead either to a gender write or to a camera, gallery or crop activity
 * whose result arrives in onActivityResult. Permission prompts come back through
 * onRequestPermissionsResult. The continue action checks that both a gender and a face exist,
 * flushes pending edits, refreshes the profile and then, on the main thread, adds the chat room
 * and closes the page. Slow work runs through ThreadHelper.execute, and UI steps return via
 * ThreadHelper.postToMain.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveno.cmp.RoundCornerView;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The page result is always RESULT_OK, whether the page closes from the navigation icon, from
 * hideLoading or after a successful continue.
 */
public class ProfileEditFragment extends BaseContainerFragment {

    private LinearLayout rootView;
    private TextView genderText;
    private RoundCornerView avatarView;
    private ListDialog portraitMenu;
    private ListDialog genderMenu;
    /**
     * Read from the "key.conversation_string" argument and passed to addChatRoom once the profile
     * has been refreshed.
     */
    private String conversationString;
    /**
     * Profile from the "key.profile" argument. It may be null, in which case the gender menu loads
     * it from the account manager on first use. Gender codes 1 and 2 are the only values shown or
     * written here.
     */
    private ContactEntry profile;
    /**
     * Set to true on each gender pick, before the background write starts.
     */
    boolean genderChanged = false;
    /**
     * Progress dialog used only by the camera path. It is created lazily and set back to null once
     * dismissed, so the next capture builds a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to true by each path that stores a new face through updateFace.
     */
    private boolean portraitChanged;

    @Override
    protected int getPresentType() {
        return 1;
    }

    /**
     * Wires both title bar actions: the navigation icon closes the page at once, and the positive
     * text runs the validation and save in continueJoining.
     */
    @Override
    public void initTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar bar) {
        super.initTitleBar(activity, appBarLayout, bar);
        bar.setTitle(R.string.avx);
        bar.setNavigationIcon(R.drawable.ah1);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });
        bar.setPositiveText(R.string.b3i);
        bar.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("continue joining...");
                continueJoining();
            }
        });
    }

    /**
     * Closing the page is the only effect of hiding the loading state here, so any caller that
     * ends loading also ends this page with RESULT_OK.
     */
    @Override
    public void hideLoading() {
        closePage();
    }

    private void closePage() {
        present(Activity.RESULT_OK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.dv, container, false);
        rootView.findViewById(R.id.att).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("portrait bar clicked");
                showPortraitMenu();
            }
        });

        rootView.findViewById(R.id.atq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("gender bar clicked");
                showGenderMenu();
            }
        });
        avatarView = (RoundCornerView) rootView.findViewById(R.id.adv);
        genderText = (TextView) rootView.findViewById(R.id.zs);

        // The page arguments are used without a null check, so the page must be opened with
        // arguments.
        Bundle bundle = getPageArguments();
        conversationString = bundle.getString("key.conversation_string");
        profile = (ContactEntry) bundle.getSerializable("key.profile");
        if (profile != null) {
            // Gender 1 and 2 each pick a label. Any other value leaves the layout's own text in
            // place.
            switch (profile.gender) {
                case 1:
                    genderText.setText(R.string.b9b);
                    break;
                case 2:
                    genderText.setText(R.string.b9a);
                    break;
            }

            // The stored face is loaded only when the arguments say one exists and a profile was
            // passed. The bitmap is fetched on a worker thread.
            if(bundle.getBoolean("key.has_portrait")) {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager2 manager = ServiceLocator.getAccountManager();
                        // With no account manager, no avatar is set and the view keeps its layout
                        // default.
                        if (manager == null) {
                            return;
                        }

                        Bitmap bitmap = manager.getFaceBitmap();
                        avatarView.setBitmap(bitmap);

                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Runs the save through four gates on a worker thread: the account manager is present, the
     * gender is 1 or 2, a face bitmap exists, and no pending edits remain after commitPending.
     * Each failing gate shows a snackbar and dismisses the progress dialog, so the dialog is
     * closed on every exit path.
     */
    protected void continueJoining() {
        final ProgressDialog dialog;
        if (activity == null) {
            return;
        }
        dialog = ProgressDialogs.createProgressDialog(activity, activity.getString(R.string.g_));
        dialog.show();
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                AccountManager2 accountManager = ServiceLocator.getAccountManager();
                if (accountManager == null) {
                    ToastUtil.showSnackbar(rootView, R.string.amq, Toast.LENGTH_SHORT);
                    DialogUtil.dismissDialog(dialog);
                    return;
                }

                // For example, gender 0 fails this test, and the gender prompt is shown before the
                // face is even considered.
                boolean genderValid = accountManager.getProfile().gender == 1
                        || accountManager.getProfile().gender == 2;
                boolean faceValid = accountManager.getFaceBitmap() != null;
                if (!genderValid) {
                    ToastUtil.showSnackbar(rootView, R.string.ax9, Toast.LENGTH_SHORT);
                    DialogUtil.dismissDialog(dialog);
                    return;
                }
                if (!faceValid) {
                    ToastUtil.showSnackbar(rootView, R.string.ax8, Toast.LENGTH_SHORT);
                    DialogUtil.dismissDialog(dialog);
                    return;
                }

                if (accountManager.isProfileDirty() || accountManager.isFaceDirty()) {
                    accountManager.commitPending();
                }
                // The dirty flags are checked again after commitPending. If either is still set,
                // the commit did not go through and the join stops with the generic error.
                if (accountManager.isProfileDirty() || accountManager.isFaceDirty()) {
                    ToastUtil.showSnackbar(rootView, R.string.amq, Toast.LENGTH_SHORT);
                    DialogUtil.dismissDialog(dialog);
                    return;
                }

                // A failed refresh, a missing contact manager and any thrown error all leave
                // success false and end on the same error snackbar.
                boolean success = false;
                try {
                    ContactManager contactManager = ServiceLocator.getContactManager();
                    if (contactManager != null) {
                        success = contactManager.refreshContactProfileFull(profile.account, true, true);
                    }
                } catch (Throwable e) {
                    Logger.infoWithThrowable("failed refresh account information for self", e);
                }
                if (success) {
                    // syncProfile and present touch the fragment and its activity, so they run on
                    // the main thread. The progress dialog is dismissed from the worker right
                    // after posting.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            syncProfile();
                            present(Activity.RESULT_OK);
                        }
                    });
                    DialogUtil.dismissDialog(dialog);
                    return;
                }
                ToastUtil.showSnackbar(rootView, R.string.amq, Toast.LENGTH_SHORT);
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * Adds the chat room for conversationString on a worker thread. Nothing waits for it, since
     * present is called right after this returns.
     */
    private void syncProfile() {
        if (activity == null) {
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getChattingRoomManager().addChatRoom(activity, conversationString);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Deletes any leftover temporary picture before the menu opens. The camera and gallery results
     * later read that same temp file path.
     */
    private void showPortraitMenu() {
        PictureUtils.deleteTempFile();
        final Activity act = activity;
        if (act == null || act.isFinishing()) {
            return;
        }

        // The menu is built once and cached. A click dismisses it and drops the reference so the
        // next open builds a fresh one; if the activity is finishing, the reference is kept.
        if (portraitMenu == null) {
            portraitMenu = new ListDialog(act);
            String takeStr = getResString(R.string.ra);
            String galleryStr = getResString(R.string.r_);
            List<String> items = new ArrayList<>();
            items.add(takeStr);
            items.add(galleryStr);

            portraitMenu.setItems(items);
            portraitMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Item 0 is the camera and item 1 the gallery, matching the order in which the
                    // labels were added.
                    if (position == 0) {
                        if (!act.isFinishing()) {
                            DialogUtil.dismissDialog(portraitMenu);
                            portraitMenu = null;
                        }
                        // A false return from a request helper is treated as no prompt being
                        // needed, so the next step runs at once. A true return waits for
                        // onRequestPermissionsResult with code 1 (camera), 2 (storage for camera)
                        // or 3 (storage for gallery), so camera access is checked before storage.
                        if (!PermissionHelper.requestCameraFragment(ProfileEditFragment.this, 1)) {
                            if (!PermissionHelper.requestWriteExternalStorageFragment(ProfileEditFragment.this, 2)) {
                                launchCamera();
                            }
                        }

                    } else if (position == 1) {
                        if (!act.isFinishing()) {
                            DialogUtil.dismissDialog(portraitMenu);
                            portraitMenu = null;
                        }
                        if (!PermissionHelper.requestWriteExternalStorageFragment(ProfileEditFragment.this, 3)) {
                            pickFromGallery();
                        }

                    }
                }
            });
        }
        portraitMenu.show();
    }

    /**
     * Starts the capture with request code 1003. A null intent does nothing, and a launch failure
     * shows an error snackbar instead of throwing.
     */
    private void launchCamera() {
        Intent intent = PictureUtils.createCaptureIntent(rootView);
        if (intent != null) {
            try {
                startActivityForResult(intent, 1003);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showSnackbar(rootView, R.string.b8d, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Prefers the intent from getPickImageIntent under code 1001 and falls back to
     * createPickImageIntent under code 1000. When both are null, an error snackbar is shown. The
     * two codes lead to different handling in onActivityResult.
     */
    private void pickFromGallery() {
        Intent intent = PictureUtils.getPickImageIntent();
        try {
            if (intent != null) {
                startActivityForResult(intent, 1001);
            } else {
                intent = PictureUtils.createPickImageIntent();
                if (intent != null) {
                    startActivityForResult(intent, 1000);
                } else {
                    ToastUtil.showSnackbar(rootView, R.string.b8d, Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built and cached like the portrait menu. A pick updates the label and profile.gender on the
     * main thread, then writes and commits the profile and refreshes the contact on a worker
     * thread.
     */
    private void showGenderMenu() {
        final Activity act = activity;
        if (act == null || act.isFinishing()) {
            return;
        }

        if (genderMenu == null) {
            genderMenu = new ListDialog(act);
            String maleStr = getResString(R.string.b9b);
            String femaleStr = getResString(R.string.b9a);
            List<String> items = new ArrayList<>();
            items.add(maleStr);
            items.add(femaleStr);

            genderMenu.setItems(items);
            genderMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!act.isFinishing()) {
                        DialogUtil.dismissDialog(genderMenu);
                        genderMenu = null;
                    }
                    // When no profile came in the arguments, the account manager's profile is used
                    // instead. If that is also missing, the pick is dropped with an error.
                    if (profile == null) {
                        AccountManager2 manager = ServiceLocator.getAccountManager();
                        profile = manager != null ? manager.getProfile() : null;
                        if (profile == null) {
                            ToastUtil.showSnackbar(rootView, R.string.amq, Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    genderChanged = true;
                    // Position maps to the stored code: 0 gives gender 1 and 1 gives gender 2, the
                    // same codes that onCreateView and continueJoining accept.
                    switch (position) {
                        case 0:
                            genderText.setText(R.string.b9b);
                            profile.gender = 1;
                            break;

                        case 1:
                            genderText.setText(R.string.b9a);
                            profile.gender = 2;
                            break;
                    }

                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            AccountManager2 accountManager = ServiceLocator.getAccountManager();
                            if (accountManager == null) {
                                return;
                            }

                            // updateProfile is followed by commitProfile, so the gender is written
                            // at once rather than left pending for continueJoining.
                            accountManager.updateProfile(profile);
                            accountManager.commitProfile();
                            ContactManager contactManager = ServiceLocator.getContactManager();
                            if (contactManager != null) {
                                contactManager.refreshContactProfileFull(profile.account, true, true);
                            }
                        }
                    });
                }
            });
        }
        genderMenu.show();
    }

    /**
     * Dispatches on the request codes set above: 1003 is the camera capture, 1001 and 1000 are the
     * two gallery intents, and 1002 is the crop. The result code is only logged; each branch
     * instead checks for a usable file or URI and returns quietly when none is found.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("request: " + requestCode + ", result: " + resultCode);
        Activity act = activity;
        if (act == null || act.isFinishing()) {
            return;
        }

        switch (requestCode) {
            case 1003:
                if (act.isFinishing()) {
                    return;
                }
                // The captured image is read back from the temp file path, not from the returned
                // intent.
                String camFile = PictureUtils.getTempFilePath(false);
                Uri camUri = !TextUtils.isEmpty(camFile) ? Uri.fromFile(new File(camFile)) : null;
                if (camUri == null) {
                    return;
                }

                final String path = FilePathResolver.getPath(act, camUri);
                if (progressDialog == null) {
                    progressDialog = ProgressDialogs.createProgressDialog(act, getResString(R.string.g_));
                }
                progressDialog.show();
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap;
                        // The first pass decodes only the bounds, to learn the height without
                        // allocating pixels.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);

                        // downsample so the decoded height is roughly 800px
                        if (options.outHeight > 800) {
                            // For example, a 2000px tall photo gives 2000 / 800 = 2.5, plus 0.5
                            // makes 3, so roughly a third of each dimension is decoded. Images up
                            // to 800px keep full size.
                            options.inSampleSize = (int) (options.outHeight / (float) 800 + 0.5);
                        } else {
                            options.inSampleSize = 1;
                        }
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(path, options);
                        if (bitmap == null) {
                            DialogUtil.dismissDialog(progressDialog);
                            progressDialog = null;
                            Logger.info("failed to load image file");
                            return;
                        }
                        // The EXIF rotation is applied and the result is written back over the
                        // same file as JPEG, so the crop step opens an upright image.
                        int ori = BitmapUtil.getExifOrientation(path);
                        if (ori != ExifInterface.ORIENTATION_NORMAL) {
                            bitmap = BitmapUtil.rotateByOrientation(bitmap, true, ori);
                        }
                        BitmapUtil.saveToFile(bitmap, new File(path), Bitmap.CompressFormat.JPEG);
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (act == null || act.isFinishing()) {
                                    return;
                                }
                                try {
                                    // The crop is launched from the activity, not the fragment. If
                                    // it cannot start, the photo is loaded with loadBitmap(path,
                                    // 500, 500) and stored as the face directly.
                                    Intent cropIntent = PictureUtils.createCropIntent(path);
                                    act.startActivityForResult(cropIntent, 1002);
                                } catch (Throwable th) {
                                    ThreadHelper.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap bitmap;
                                            bitmap = BitmapUtil.loadBitmap(path, 500, 500);
                                            if (bitmap != null) {
                                                ServiceLocator.getAccountManager().updateFace(bitmap);
                                                bitmap = ServiceLocator.getAccountManager().getFaceBitmap();
                                                avatarView.setBitmap(bitmap);
                                                portraitChanged = true;
                                                ServiceLocator.getAccountManager().commitFace();

                                            }
                                            PictureUtils.deleteTempFile();
                                        }
                                    });
                                } finally {
                                    // Runs whether the crop started or fell back, so the progress
                                    // dialog is dismissed once per capture. Dismiss errors are
                                    // swallowed, and the field is cleared for the next capture.
                                    if (!act.isFinishing() && progressDialog != null) {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Throwable th1) {
                                        }
                                        progressDialog = null;
                                    }
                                }
                            }
                        });
                    }
                });
                return;

            case 1000:
                // This fallback gallery path needs the URI in the returned data; without it
                // nothing happens. It skips the crop step and decodes straight to a scaled bitmap.
                final Uri pickedUri = data != null ? data.getData() : null;
                if (pickedUri == null) {
                    return;
                }

                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each face update reads back getFaceBitmap after updateFace, so the
                        // avatar shows the stored face rather than the raw decode; commitFace then
                        // saves it.
                        Bitmap bitmap = PictureUtils.decodeScaledBitmap(PictureUtils.getPathFromUri(pickedUri));
                        PictureUtils.deleteTempFile();
                        if (bitmap != null) {
                            ServiceLocator.getAccountManager().updateFace(bitmap);
                            avatarView.setBitmap(ServiceLocator.getAccountManager().getFaceBitmap());
                            portraitChanged = true;
                            ServiceLocator.getAccountManager().commitFace();
                        }
                    }
                });
                return;

            case 1001:
                // When the picker returns no data URI, the temp file path is tried instead.
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    String file = PictureUtils.getTempFilePath(false);
                    if (!TextUtils.isEmpty(file)) {
                        uri = Uri.fromFile(new File(file));
                    }
                }

                if (uri == null) {
                    return;
                }

                final String imagePath = FilePathResolver.getPath(act, uri);
                // Document and content URIs go to the crop screen under 1002, and other URIs are
                // decoded directly. Only a missing crop activity triggers the direct loadBitmap
                // fallback.
                if (DocumentsHelper.isDocumentUri(act, uri) || uri.getScheme().equals("content")) {
                    try {
                        Intent intent = PictureUtils.createCropIntent(imagePath);
                        startActivityForResult(intent, 1002);
                    } catch (ActivityNotFoundException e) {
                        ThreadHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = BitmapUtil.loadBitmap(imagePath, 500, 500);
                                if (bitmap != null) {
                                    ServiceLocator.getAccountManager().updateFace(bitmap);
                                    bitmap = ServiceLocator.getAccountManager().getFaceBitmap();
                                    avatarView.setBitmap(bitmap);
                                    portraitChanged = true;
                                    ServiceLocator.getAccountManager().commitFace();
                                }
                                PictureUtils.deleteTempFile();
                            }
                        });
                    }
                } else {
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = PictureUtils.decodeScaledBitmap(imagePath);
                            PictureUtils.deleteTempFile();
                            if (bitmap != null) {
                                ServiceLocator.getAccountManager().updateFace(bitmap);
                                bitmap = ServiceLocator.getAccountManager().getFaceBitmap();
                                avatarView.setBitmap(bitmap);
                                portraitChanged = true;
                                ServiceLocator.getAccountManager().commitFace();
                            }
                        }
                    });
                }
                return;

            case 1002:
                // The crop result carries its output path in the "image-path" extra. Missing data
                // or an empty path ends the flow here.
                final String cropFile = data != null ? data.getStringExtra("image-path") : "";
                if (TextUtils.isEmpty(cropFile)) {
                    return;
                }

                ThreadHelper.execute(new Runnable() {

                    @Override
                    public void run() {
                        Bitmap bmp = PictureUtils.decodeScaledBitmap(cropFile);
                        if (bmp == null) {
                            return;
                        }
                        // The image is scaled to 500 by 500 before storing. The temp file is
                        // deleted only when the decode succeeded.
                        bmp = BitmapUtil.zoom(bmp, true, 500, 500, 1);
                        PictureUtils.deleteTempFile();

                        if (bmp != null) {
                            Logger.info("user face updated");
                            ServiceLocator.getAccountManager().updateFace(bmp);
                            bmp = ServiceLocator.getAccountManager().getFaceBitmap();
                            avatarView.setBitmap(bmp);
                            portraitChanged = true;
                            ServiceLocator.getAccountManager().commitFace();
                        }
                    }
                });
                return;
        }
    }

    /**
     * Continues the permission chain started in showPortraitMenu. A camera grant (1) still needs
     * storage, so storage is requested next, and the camera starts here only if no prompt was
     * needed. A storage grant for the camera (2) starts it, and a storage grant for the gallery
     * (3) opens the picker. A denial or an empty result array stops the flow silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionHelper.requestWriteExternalStorageFragment(this, 2)) {
                        return;
                    }
                    launchCamera();
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                }
                break;
        }
    }

    /**
     * Returns a fixed page identifier that does not vary with the arguments.
     */
    @Override
    public String getPageName() {
        return "askProfile";
    }
}
