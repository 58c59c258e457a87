/*
 * Gets a picture either from a square camera screen or from the system image picker, chosen by the
 * "key.mode" intent extra, and shows it in a square preview. The flow is onCreate, then
 * openSquareCamera or openGallery, then onActivityResult. That method decodes the image on a
 * ThreadDispatcher worker and posts back to the main thread to display it. Saving copies the
 * drawing cache of the preview, writes it as a JPEG on a worker and finishes with RESULT_OK. The
 * bitmap and picturePath fields are written from worker threads and read on the main thread, and
 * finish and onDestroy recycle the bitmap. The lifecycle callbacks report session and page timing
 * under one fixed tag.
 */
package com.dalveno.camera;

import ai.evroza.videochat.FilePathResolver;
import ai.evroza.videochat.LoadingDialog;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.PictureUtils;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.LocaleHelper;
import ai.evroza.videochat.SessionTracker;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ViewUtils2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class SquarePicturePreviewActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult matches to pick a decode branch; any other code, or any
     * result other than RESULT_OK, cancels and finishes.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int SELECT_PHOTO_REQUEST = 2;

    /**
     * Default for the "key.mode" extra; any other value selects the gallery path in onCreate and
     * onClick.
     */
    private static final int MODE_CAMERA = 10;

    /**
     * Sized to a screen-wide square in onCreate; its drawing cache, not the decoded bitmap, is
     * what the save button writes out.
     */
    private ScaleImageView previewImage;
    private TextView actionButton;
    private TextView saveButton;
    private ImageView bannerImage;

    private int mode = MODE_CAMERA;
    /**
     * Set on the main thread in the camera branch and on a worker thread in the gallery branch.
     */
    private String picturePath;
    private ProgressDialog progressDialog;

    /**
     * Decoded image shown in the preview; finish recycles it, and onDestroy recycles it too if it
     * is still live.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LocaleHelper.wrapContext(this);
        setContentView(R.layout.sa);
        bannerImage = (ImageView)findViewById(R.id.aj_);
        // Width over height, e.g. 1080x1920 gives 0.5625 and the banner stays, while 1080x1800
        // gives 0.6 and the banner is hidden.
        float ratio = (float) ScreenUtils.getScreenWidth() / ScreenUtils.getScreenHeight();
        if(ratio > 0.58f){
            bannerImage.setVisibility(View.GONE);
        }
        previewImage = (ScaleImageView)findViewById(R.id.ani);
        previewImage.setDrawingCacheEnabled(true);
        // The cast requires a LinearLayout parent; setting height equal to width makes the preview
        // a square as wide as the screen.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)previewImage.getLayoutParams();
        params.width = ScreenUtils.getScreenWidth();
        params.height = params.width;

        mode = getIntent().getIntExtra("key.mode", MODE_CAMERA);

        actionButton = (TextView)findViewById(R.id.aj8);
        actionButton.setOnClickListener(this);

        if(mode == MODE_CAMERA) {
            actionButton.setText(R.string.ba);
        } else {
            actionButton.setText(R.string.a9);
        }

        saveButton = (TextView)findViewById(R.id.aj9);
        saveButton.setOnClickListener(this);

        // Non-cancelable so that a tap outside cannot dismiss it while a decode or save runs on a
        // worker.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.b8e));

        // The camera or picker is launched at once; this screen only shows content after its
        // result comes back.
        if(mode == MODE_CAMERA) {
            openSquareCamera();
        } else {
            openGallery();
        }
    }

    /**
     * All three overloads make the same ViewUtils2 call on the content root before delegating, so
     * any form of setContentView gets it.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewUtils2.setViewFlags(findViewById(android.R.id.content), 0);
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        ViewUtils2.setViewFlags(findViewById(android.R.id.content), 0);
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewUtils2.setViewFlags(findViewById(android.R.id.content), 0);
        super.setContentView(view, params);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Session start here pairs with scheduleSessionEnd in onStop, and the page timer in
        // onResume pairs with onPause, all under getPreviewTag.
        SessionTracker.getInstance().startSession(getPreviewTag());
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionTracker.getInstance().startPageTimer(getPreviewTag());
    }

    @Override
    protected void onPause() {
        super.onPause();

        SessionTracker.getInstance().endPageTimer(getPreviewTag());
    }

    @Override
    protected void onStop() {
        super.onStop();

        SessionTracker.getInstance().scheduleSessionEnd((getPreviewTag()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ScreenUtils.checkView(findViewById(android.R.id.content));
        previewImage = null;
        actionButton = null;
        saveButton = null;
        // Dismissing before dropping the reference keeps a showing dialog from outliving the
        // activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // Recycles only if finish has not already done so, which the isRecycled check detects.
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    private void openSquareCamera() {
        // Reuses the launching intent, so its extras, including "key.mode", are forwarded to
        // SquareCameraActivity.
        Intent intent = getIntent();
        intent.setClass(this, SquareCameraActivity.class);
        startActivityForResult(intent, CAMERA_REQUEST);
        PageAnimation.pageStart(SquarePicturePreviewActivity.this);
    }

    private void openGallery() {
        Intent intent = PictureUtils.createPickImageIntent();
        // A null intent means no picker is available; the snackbar is shown and the activity
        // finishes straight away.
        if(intent == null) {
            SnackbarUtils.showSnackbar(previewImage, R.string.b8d, -1);
            finish();
        } else {
            // A launch failure is only printed; the page animation still runs and the preview
            // stays empty.
            try {
                startActivityForResult(intent, SELECT_PHOTO_REQUEST);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            PageAnimation.pageStart(SquarePicturePreviewActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The camera result data is not read; the image is taken from
        // PictureUtils.getTempFilePath(false), the same call used when saving.
        if (CAMERA_REQUEST == requestCode && resultCode == RESULT_OK) {
            picturePath = PictureUtils.getTempFilePath(false);
            if (TextUtils.isEmpty(picturePath)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // The dialog is shown only in this branch; the gallery branch dismisses it only if
                // it is showing.
                if(progressDialog != null) {
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Decoded at full size with no sampling, unlike the gallery branch.
                        bitmap = BitmapFactory.decodeFile(picturePath);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the update if the activity began finishing while the
                                // decode ran.
                                if(!isFinishing()) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        if(previewImage != null) {
                                            previewImage.setImageBitmap(bitmap);
                                        }
                                    } else {
                                        // A null or recycled bitmap means the file could not be
                                        // decoded, so the caller gets RESULT_CANCELED.
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else if(SELECT_PHOTO_REQUEST == requestCode && resultCode == RESULT_OK) {
            final Uri uri;
            // Assumes data is non-null whenever the picker returned RESULT_OK.
            uri = data.getData();
            if (uri == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // On KitKat and later the URI is resolved with FilePathResolver and the
                    // application context; older versions use getPathFromUriSafe.
                    boolean useUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                    if (useUri) {
                        picturePath = FilePathResolver.getPath(AppContext.getContext(), uri);
                    } else {
                        picturePath = PictureUtils.getPathFromUriSafe(uri);
                    }

                    if (TextUtils.isEmpty(picturePath)) {
                        finishCanceledOnMain();
                        return;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so
                    // the sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picturePath, options);
                    // Only images larger than the screen in either dimension are subsampled. A
                    // 4000x3000 file on a 1080x1920 screen exceeds the width and gets a sample
                    // size above 1, while a 800x600 file decodes at 1. The larger of the two
                    // ratios wins.
                    if (options.outHeight > ScreenUtils.getScreenHeight() || options.outWidth > ScreenUtils.getScreenWidth()) {
                        options.inSampleSize = Math.max((int) (options.outHeight / ScreenUtils.getScreenHeight() + 0.5),
                                (int) (options.outWidth / ScreenUtils.getScreenWidth() + 0.5));
                    } else {
                        options.inSampleSize = 1;
                    }
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(picturePath, options);
                    if (bitmap == null) {
                        finishCanceledOnMain();
                        return;
                    }

                    // EXIF orientation comes from the file, not the decoded bitmap, so gallery
                    // photos are shown upright; any value other than ORIENTATION_NORMAL is passed
                    // to rotateByOrientation.
                    int orientation = ImageUtils.getExifOrientation(picturePath);
                    if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                        bitmap = ImageUtils.rotateByOrientation(bitmap, true, orientation);
                    }

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    if(previewImage != null) {
                                        previewImage.setImageBitmap(bitmap);
                                    }
                                } else {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                        }
                    });
                }
            });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The action button repeats the original source, taking another photo or picking
            // another image.
            case R.id.aj8:
                if(mode == MODE_CAMERA) {
                    openSquareCamera();
                } else {
                    openGallery();
                }
                break;
            case R.id.aj9:

                progressDialog.show();

                // The cache is read on the main thread, and only a copy of it goes to the worker. It
                // holds the square as shown, including any scaling done in ScaleImageView.
                final Bitmap shown = previewImage.getDrawingCache();
                final Bitmap cache = shown != null ? shown.copy(Bitmap.Config.ARGB_8888, false) : null;
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A null cache yields RESULT_CANCELED; otherwise any old temp file is
                        // deleted, the JPEG is written, and only RESULT_OK is set, with no data in
                        // the result.
                        if(cache != null) {
                            String tmpImg = PictureUtils.getTempFilePath(false);
                            File tmpFile = new File(tmpImg);
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }

                            ImageUtils.saveToFile(cache, tmpFile, Bitmap.CompressFormat.JPEG);
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // setResult and finish run even when the dialog check fails.
                                    if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        } else {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The image drawable is cleared before recycling so the view does not keep drawing a
        // recycled bitmap.
        if(bitmap != null && !bitmap.isRecycled()) {
            if(previewImage != null) {
                previewImage.setImageDrawable(null);
            }
            bitmap.recycle();
        }
        // Runs on every finish path, including back press and the cancel paths.
        PageAnimation.pageFinish(this);
    }

    /**
     * Constant tag that pairs the SessionTracker start and end calls.
     */
    private String getPreviewTag() {
        return "squarePicPreview";
    }

    /**
     * Used from worker threads, because setResult and finish have to run on the main thread.
     */
    private void finishCanceledOnMain() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
