/*
 * Shows a GIF message as a still thumbnail first, then replaces it with an animated drawable. Once
 * the thumbnail comes from the cache, the full GIF bytes are decoded on a handler thread and the
 * result is set on the picture view on the main thread. Binding stops and drops the previous
 * message's drawable; onResume, onPause and detaching start or stop the current one. The decode
 * task and its main-thread step both compare bindedUuid with the uuid captured when the task was
 * built, so a cell rebound meanwhile discards the stale GIF.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

public class GifMessageCell extends PictureMessageCell {

    /**
     * Taken from the adapter on each bind; when null, onResult falls back to ThreadHelper's
     * internal handler.
     */
    Handler uiHandler = null;
    GifDrawable gifDrawable = null;
    Runnable loadTask2 = null;

    public GifMessageCell(Context context, LayoutInflater inflater, long activityInstanceId) {
        super(context, inflater, 12, activityInstanceId,
                0,
                7);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != gifDrawable) {
            gifDrawable.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != gifDrawable) {
            gifDrawable.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != gifDrawable) {
            gifDrawable.stop();
        }
    }

    @Override
    public boolean bindData(ConversationAdapter uiContext, MessageEntry messageEntry, int position, ContactManager messageProvider,
                            MessageStore keyValueStore, CircularDeque<MessageEntry> messageStore,
                            ContactEntry contactEntry, Bitmap self, long activityInstanceId) {
        uiHandler = uiContext.uiHandler;
        // The previous message's animation is stopped and dropped before the base class rebinds,
        // so it cannot keep playing in the reused view.
        if (null != gifDrawable) {
            gifDrawable.stop();
        }
        gifDrawable = null;
        return super.bindData(uiContext, messageEntry, position,
                messageProvider, keyValueStore, messageStore, contactEntry, self, activityInstanceId);
    }

    @Override
    public Bitmap loadThumbnail(MessageStore provider, MessageEntry cb) {
        Bitmap bitmap = provider.getBitmapScaled(0, cb, maxCellSize);
        if (null != bitmap) {
            byte[] thumbJpg = BitmapUtil.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 60);
            provider.putBitmap(thumbnailCacheType, cb, thumbJpg);
        }
        return provider.getBitmap(thumbnailCacheType, cb);
    }

    @Override
    public void onResult(boolean fromCache, Bitmap resource, MessageEntry kv) {
        //  UI works here
        ThreadUtils.ensureUiThread();
        // On the first result, the progress overlay hides for received messages, for own messages
        // with subType 2, and for any message with subType 5.
        if (!imageLoaded) {
            boolean isAdminGroup = isCellModeOn();
            if (!isAdminGroup
                    || isAdminGroup && messageEntry.subType == 2
                    || messageEntry.subType == 5) {
                setVisibilityIfChanged(progressContainer, View.GONE);
            }
        }
        // Only a cached thumbnail starts the GIF load; other results just drop the weak reference.
        if (fromCache) {
            imageLoaded = true;

            cachedBitmap = new WeakReference<Bitmap>(resource);
            pictureView.setScaleType(scaleType);
            pictureView.setImageBitmap(resource);
            pictureView.setBackgroundResource(0); // clear

            if (null == uiHandler) {
                uiHandler = ThreadHelper.getInternalHandler();
            }

            // Captured so the task can tell whether the cell has been rebound.
            final String uuid = bindedUuid;
            loadTask2 = new Runnable() {
                @Override
                public void run() {
                    if (!imageLoaded) {
                        return;
                    }

                    if (!uuid.equals(bindedUuid)) {
                        return;
                    }

                    AccountListener store = messageStore;
                    if (null == store) {
                        return;
                    }
                    MessageEntry entry = store.loadMessage(uuid);
                    if (null == entry) {
                        Logger.info("unable to load message " + uuid);
                        return;
                    }

                    // Raw GIF bytes from source 0, the same index loadThumbnail scales.
                    byte[] gifBytes = store.getBitmapBytes(0, entry);
                    if (null == gifBytes) {
                        Logger.info("unable to load gif bytes");
                        return;
                    }

                    GifDrawableBuilder builder = new GifDrawableBuilder();

                    GifDrawable drawable = null;
                    try {
                        // An IOException abandons the animation and leaves the thumbnail showing.
                        drawable = builder.from(gifBytes).setAnimated(true).build();
                    } catch (IOException ie) {
                        Logger.info("unable to decode gif " + uuid + ": " + ie);
                        return;
                    }

                    if (null != drawable) {
                        final GifDrawable drawableCopy = drawable;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because the cell may be rebound
                                // while decoding.
                                if (!uuid.equals(bindedUuid)) {
                                    return;
                                }
                                gifDrawable = drawableCopy;
                                pictureView.setImageDrawable(drawableCopy);
                                // Starts the animation from its first frame.
                                drawableCopy.seekTo(0);
                                pictureView.setBackgroundResource(0);
                            }
                        });
                    }
                }
            };
            uiHandler.removeCallbacks(loadTask2);
            // postAtFrontOfQueue runs the load ahead of other work queued on that handler.
            uiHandler.postAtFrontOfQueue(loadTask2);
        } else {
            cachedBitmap = null;
        }
    }
}
