/*
 * Downloads the image of one chat message, stores it in two cache slots and reports start,
 * progress and result to one ImageLoadListener. load is the entry point: it stores its arguments
 * in fields, checks the login state and calls downloadImage. downloadImage passes this object to
 * FileTransfer.downloadFile as its TransferListener, so the transfer reports back through
 * onProgress, onResponse or onFailure. If the request throws DeprecatedRequestException,
 * refreshUrlAndDownload fetches a new URL into the entry and the download is tried once more.
 * Another thread stops a transfer by setting the public cancelled flag, and onProgress then
 * throws; listener calls are posted through ThreadHelper.postToMain.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.io.InputStream;

public class ImageDownloadTask implements FileTransfer.TransferListener {
    AccountListener imageStore;
    MessageEntry entry;
    String cacheKey;
    ImageLoadListener listener;
    int mode;
    /**
     * onProgress reads this on each progress report; once it is true, the next report throws and
     * ends the transfer.
     */
    public boolean cancelled = false;

    @Override
    public void onResponse(int status, String url, InputStream is) {
        // Decoding and cache writes happen here, so this must not run on the UI thread.
        ThreadUtils.ensureNonUiThread();
        byte[] imageBytes = ResponseDecoder.readAll(is);
        // An empty or unreadable body returns without calling the listener, so no onResult is
        // delivered for it.
        if (imageBytes == null || imageBytes.length == 0) {
            if (DebugFlags.DEBUG) {
                Logger.info("down image success. but imageBytes is bad : " + url);
            }
            return;
        }
        if (DebugFlags.DEBUG) {
            Logger.info("down image success. is image : " +
                    BitmapUtil.isImage(imageBytes) + " ,image size : " + imageBytes.length + " ,down url : " + url);
        }

        boolean saveBitmap = imageStore.putBitmap(0, entry, imageBytes); //idea is save full image file
        // Slot 0 keeps the downloaded bytes. A copy scaled by PictureMessageCell.maxCellSize is
        // re-encoded as JPEG at quality 60 into slot 7, and slot 7 is what the listener receives.
        Bitmap fullBitmap = imageStore.getBitmapScaled(0, entry, PictureMessageCell.maxCellSize);

        if (fullBitmap != null) {
            byte[] renderdBytes = BitmapUtil.toByteArray(fullBitmap, Bitmap.CompressFormat.JPEG, 60);
            imageStore.putBitmap(7, entry, renderdBytes);
            Logger.info("rendering bitmap half type bytes " + renderdBytes.length);
        } else {
            // If the scaled decode fails, the original bytes go into slot 7, so reading from that
            // slot is still attempted.
            Logger.info("load full bitmap fail, use full bytes");
            imageStore.putBitmap(7, entry, imageBytes);
        }

        final Bitmap renderdBitmap = imageStore.getBitmap(7, entry);
        if (DebugFlags.DEBUG) {
            Logger.info("save bitmap success : " + saveBitmap + " ,fullBitmap : " + fullBitmap +
                    " ,renderdBitmap : " + renderdBitmap + " ,uuid : " + entry.uuid);
        }
        if (renderdBitmap != null) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(true, renderdBitmap, entry);
                }
            });
        } else {
            // When slot 7 cannot be read back, the slot 0 bytes are removed as well and a failure
            // is reported.
            imageStore.removeBitmap(0, entry);
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(false, null, entry);
                }
            });
        }
    }

    @Override
    public void onProgress(String url, final int status, final long read, final long total) {
        // Throwing from the progress callback is how a cancel stops a running transfer;
        // downloadImage rethrows RuntimeException, and load catches it and returns false.
        if (cancelled) {
            Logger.info("post runtime exception. url:" + url);
            throw new RuntimeException("task has cancelled.");
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // Status 0 reaches the listener as isDownload true, and any other status as false.
                if (status == 0) {
                    listener.onProgress(true, read, total);
                } else {
                    listener.onProgress(false, read, total);
                }
            }
        });
    }

    @Override
    public void onFailure(String url, int reason) {
        Logger.info("download failed: " + url + ", reason: " + reason);
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onResult(false, null, entry);
            }
        });
    }

    /**
     * Must run off the UI thread, because downloadImage and refreshUrlAndDownload check for that.
     * Returns true only when downloadFile returned without throwing, either on the first try or
     * after one URL refresh; the image itself arrives through onResponse.
     */
    public boolean load(final AccountListener store, final MessageEntry msgEntry, final String key, final ImageLoadListener listener, int mode) {
        this.imageStore = store;
        this.entry = msgEntry;
        this.cacheKey = key;
        this.listener = listener;
        this.mode = mode;
        // Reset so that a task reused after a cancel can run again.
        this.cancelled = false;
        LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        // Downloads go ahead only when logged in or when a saved login is ready.
        if (!(loginEntry != null && loginEntry.isLoggedIn()) && !StatsReporter.peekInstance().hasSavedCredential()) {
            Logger.error("not login, do not download image");
            return false;
        }

        if (cancelled) {
            Logger.info("full image load cancelled = " + msgEntry.uuid);
            return false;
        }

        // onStart is posted before the download begins, so the listener receives onStart even when
        // the download fails at once.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (ImageDownloadTask.this.listener != null) {
                    ImageDownloadTask.this.listener.onStart();
                }
            }
        });

        try {
            if (!downloadImage(msgEntry)) {
                Logger.info("download image fail == " + msgEntry.uuid);
                return false;
            }
            Logger.info("download image sound good == " + msgEntry.uuid);
            return true;
        } catch (DeprecatedRequestException urlException) {
            // The refresh is tried only once: if the second download also asks for a new URL, that
            // exception is swallowed and load returns false.
            Logger.info("got NeedUpdateUrl exception. try to update url.");
            if (refreshUrlAndDownload(msgEntry, this.cacheKey)) {
                // A cancel that arrives during the refresh stops the retry.
                if (cancelled) return false;
                try {
                    if (downloadImage(msgEntry)) {
                        return true;
                    }
                } catch (DeprecatedRequestException ex) {
                }
            }
        } catch (RuntimeException e) {
            // Catches the exception that onProgress throws after a cancel, as well as any other
            // runtime failure from the transfer.
            Logger.info("got download image fail message. e.msg:" + e.getMessage());
        }

        return false;
    }

    /**
     * request service api for down image .
     *
     * @return is down ok.
     */
    private boolean downloadImage(MessageEntry entry) throws DeprecatedRequestException {
        ThreadUtils.ensureNonUiThread();
        try {
            // Counts as success once downloadFile returns without throwing; the outcome of the
            // transfer itself reaches the listener callbacks.
            FileTransfer.downloadFile(ServiceLocator.getAccountManager().getLoginEntry(), entry.hypertext.url, this);
        } catch (final DeprecatedChatException chatException) {
            Logger.infoWithThrowable(chatException.getMessage(), chatException);
            return false;
        } catch (final DeprecatedRequestException requestException) {
            // DeprecatedRequestException is rethrown so that load can refresh the URL; other
            // checked exceptions become false.
            throw requestException;
        } catch (final RuntimeException ext) {
            throw ext;
        } catch (final Exception ex) {
            Logger.infoWithThrowable("failed to download image", ex);
            return false;
        }
        return true;
    }

    /**
     * request service api for get download
     */
    private boolean refreshUrlAndDownload(MessageEntry entry, String cacheKey) {
        ThreadUtils.ensureNonUiThread();
        try {
            // The sender id is converted with IdUtils; when that gives an empty string, the raw
            // senderHid is used instead.
            String selfHeuristicId = IdUtils.internationalNumberToHid(entry.senderHid);
            if (TextUtils.isEmpty(selfHeuristicId)) {
                selfHeuristicId = entry.senderHid;
            }
            String mimeType = entry.mimeType;
            // Doodle and location messages are requested as image/jpeg.
            if (mimeType.equals("application/doodle") || mimeType.equals("application/location")) {
                mimeType = "image/jpeg";
            }
            JsonResponse downloadResp = null;
            // The cache key is sent only for special accounts; every other account sends an empty
            // string.
            if (!ContactStore.isSpecialAccount(cacheKey)) {
                downloadResp = FileTransfer.fetchDownloadUrl(ServiceLocator.getAccountManager().getLoginEntry(), selfHeuristicId, entry.hypertext.fid, mimeType, "");
            } else {
                downloadResp = FileTransfer.fetchDownloadUrl(ServiceLocator.getAccountManager().getLoginEntry(), selfHeuristicId, entry.hypertext.fid, mimeType, cacheKey);
            }
            final JsonResponse.Download downloadRespInfo = downloadResp == null ? null : downloadResp.download;
            // The new size, url, fid and md5 are written into the entry itself, so the retry in
            // load downloads from the fresh url.
            if (downloadRespInfo != null) {
                entry.hypertext.size = downloadRespInfo.size;
                entry.hypertext.url = downloadRespInfo.url;
                entry.hypertext.fid = downloadRespInfo.fid;
                entry.hypertext.md5 = downloadRespInfo.md5;
            }
            final String url = downloadRespInfo == null ? "error! (info is null.)" : downloadRespInfo.url;
            Logger.info("new URL:" + url);
            // Succeeds only when the response has download info with a non-empty url.
            return downloadResp != null && downloadRespInfo != null
                    && !TextUtils.isEmpty(downloadRespInfo.url);
        } catch (DeprecatedChatException ex) {
            Logger.infoWithThrowable("need relogin", ex);
            return false;
        }
    }

    /**
     * ImageDownloadTask posts each of these calls through ThreadHelper.postToMain.
     */
    public interface ImageLoadListener {
        public void onStart();

        public void onProgress(boolean isDownload, long read, long total);

        public void onResult(boolean success, Bitmap bm, MessageEntry entry);
    }
}
