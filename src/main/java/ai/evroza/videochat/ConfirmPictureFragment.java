/*
 * Shows a picked picture, GIF or video frame so the user can accept or reject it, and returns the
 * choice to the host activity as a result intent. onCreateView reads the action and the file path
 * from the arguments and hands loading to ThreadHelper.execute. loadImage or loadVideoFrame then
 * decodes the file and posts the finished drawable or bitmap back through ThreadHelper.postToMain.
 * While loading, they set the tooLarge and invalidVideo flags, which confirm reads later, so a
 * pick that fails a size check is still shown but cannot be confirmed. Both buttons finish the
 * activity with result -1, which is Activity.RESULT_OK.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

public class ConfirmPictureFragment extends BaseFragment implements View.OnClickListener{
    private ImageView imageView;
    private ImageButton cancelButton;
    private ImageButton confirmButton;
    private TextView durationText;
    private String picturePath = null;
    /**
     * Stays 1 when the fragment has no arguments; in that case nothing is loaded and picturePath
     * stays null.
     */
    private int action = 1;
    /**
     * Set by the loaders when a file goes over a size or dimension limit; confirm then refuses to
     * return the path.
     */
    private boolean tooLarge = false;
    /**
     * Set only when reading the video fails; confirm then warns but still returns the path.
     */
    private boolean invalidVideo = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.s0,null);
        imageView = (ImageView) view.findViewById(R.id.ani);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cancelButton = (ImageButton) view.findViewById(R.id.zo);
        cancelButton.setOnClickListener(this);
        confirmButton = (ImageButton) view.findViewById(R.id.zp);
        confirmButton.setOnClickListener(this);

        // The arguments should carry "extra_action" and "extra_picture_path"; a missing action
        // reads as 0, which takes the picture branch.
        Bundle bundle = getArguments();
        if (bundle!=null){
            action = bundle.getInt("extra_action");
            picturePath = bundle.getString("extra_picture_path");
            View headerView = view.findViewById(R.id.aug);
            headerView.setVisibility(View.VISIBLE);
            // action 3 is a video; other actions show a picture
            if (action == 3) {
                // durationText is looked up only here, so it stays null for pictures and the
                // duration update in loadVideoFrame has nothing to write to.
                durationText = (TextView) view.findViewById(R.id.vt);
            } else {
                // The header is first made visible and then removed for pictures, so only videos
                // keep it in the layout.
                view.removeView(headerView);
            }
            // The runnable reads the fields action and picturePath, so both must be set before
            // this call.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    if (action == 3) {
                        loadVideoFrame();
                    } else {
                        loadImage();
                    }
                }
            });
        }

        Activity activity = getActivity();
        // The status bar colour changes only when the host is that container activity; any other
        // host keeps its colour.
        if (activity instanceof DalvenoContainerActivity) {
            Resources resources = activity.getResources();
            ((DalvenoContainerActivity) activity).setStatusBarColorAndSave(resources.getColor(R.color.gx));
        }
        return view;
    }

    private void loadImage() {
        // inJustDecodeBounds makes decodeFile read only the header, filling outMimeType and the
        // size without allocating pixels, so the type check is cheap.
        BitmapFactory.Options opti = new BitmapFactory.Options();
        Bitmap bitmap = null;
        Bitmap targetBitmap = null;
        opti.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(picturePath, opti);
        } catch (Throwable e) {
            Logger.infoWithThrowable("decode file failed", e);
            return;
        }
        boolean isLoaded = false;
        // GIFs get an animated drawable; if the file is not a GIF or the GIF fails to decode,
        // isLoaded stays false and the file is loaded below as a still bitmap.
        if (opti.outMimeType != null && opti.outMimeType.equals("image/gif")) {
            File file = new File(picturePath);
            // The limit is 5,000,000 bytes; a 6 MB GIF is still shown, but tooLarge blocks
            // confirm.
            if (file.length() > 5000000L) {
                ToastUtil.showSnackbar(imageView, R.string.e9, 0);
                tooLarge = true;
            }
            final GifDrawable gifDrawable = loadGif();
            if (gifDrawable != null) {
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        // The runnable runs later, so the activity may have finished by then; this
                        // check keeps it from touching a closed screen.
                        if (activity != null && !activity.isFinishing() && gifDrawable != null) {
                            if (imageView != null) {
                                imageView.setImageDrawable(gifDrawable);
                            }
                        }
                    }
                });
                isLoaded = true;
            }
        }

        if (!isLoaded) {
            // The EXIF orientation is read from the original file, then applied to the copy loaded
            // with the 1024 by 1024 arguments.
            int exifOrientation = BitmapUtil.getExifOrientation(picturePath);
            bitmap = BitmapUtil.loadBitmap(picturePath, 1024, 1024);
            // orientation 1 needs no rotation
            if (exifOrientation != 1) {
                targetBitmap = BitmapUtil.rotateByOrientation(bitmap, true, exifOrientation);
            } else {
                targetBitmap = bitmap;
            }
            final Bitmap shownBitmap = targetBitmap;
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    // The bitmap is also checked for recycling, because it could be recycled
                    // between posting and running.
                    if (activity != null && !activity.isFinishing() && shownBitmap != null && !shownBitmap.isRecycled()) {
                        if (imageView != null) {
                            imageView.setImageBitmap(shownBitmap);
                        }
                    }
                }
            });
        }
    }

    private void loadVideoFrame() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(picturePath);
            // Integer.valueOf throws if the width or height key is missing, which lands in the
            // catch below and marks the video invalid.
            int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            frame = retriever.getFrameAtTime();
            File file = new File(picturePath);
            // Any one of three limits marks the video too large: more than 500,000,000 bytes, or a
            // width or height over 1280. For example, a 1920 by 1080 video fails on width even
            // when the file is small.
            if (file.length() > 500000000L || width > 1280 || height > 1280) {
                ToastUtil.showSnackbar(imageView, R.string.apj, 0);
                tooLarge = true;
            }

            final Bitmap finalFrame = frame;
            // The duration is parsed before posting, so a missing duration also goes to the catch
            // and no frame is shown.
            final long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && finalFrame != null && !finalFrame.isRecycled()) {
                        if (imageView != null) {
                            imageView.setImageBitmap(finalFrame);
                        }
                        if (durationText != null) {
                            durationText.setText(FileFormatter.formatDuration(duration));
                        }
                    }
                }
            });
        } catch (Throwable e) {
            if (DebugFlags.DEBUG) {
                Logger.infoWithThrowable("Handler video path error", e);
            }
            ToastUtil.showSnackbar(imageView, R.string.api, 0);
            invalidVideo = true;
        } finally {
            // The retriever is released on both the success and the failure path.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns null instead of throwing when the GIF cannot be decoded, and loadImage takes null as
     * the cue to load a still image.
     */
    private GifDrawable loadGif() {
        GifDrawable gifDrawable = null;
        try {
            gifDrawable = new GifDrawableBuilder().from(picturePath).setAnimated(true).build();
        } catch (Throwable e) {
            Logger.debug("failed to decode gif: " + picturePath);
        }
        return gifDrawable;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zo:
                finishWithAction();
                break;
            case R.id.zp:
                confirm();
                break;
        }
    }

    /**
     * Used by the cancel button: it returns the action without a picture path.
     */
    private void finishWithAction() {
        Intent intent = new Intent();
        intent.putExtra("extra_action", action);
        this.getActivity().setResult(-1,intent);
        this.getActivity().finish();
    }

    private void confirm() {
        // Videos and pictures each get their own too-large message, the same one the matching
        // loader showed.
        if (tooLarge) {
            if (action == 3) {
                ToastUtil.showSnackbar(imageView, R.string.apj, 0);
            } else {
                ToastUtil.showSnackbar(imageView, R.string.e9, 0);
            }
            return;
        }
        if (invalidVideo && action == 3) {
            ToastUtil.showSnackbar(imageView, R.string.api, 0);
        }
        // Reached for valid picks and for invalid videos, and returns both the action and the
        // path.
        Intent intent = new Intent();
        intent.putExtra("extra_action", action);
        intent.putExtra("extra_picture_path", picturePath);
        this.getActivity().setResult(-1,intent);
        this.getActivity().finish();
    }

    @Override
    public String getPageName() {
        return "confirmPicture";
    }
}
