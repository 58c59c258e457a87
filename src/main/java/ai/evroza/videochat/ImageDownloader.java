/*
 * Downloads one image through FileTransfer after making sure a login session exists, then stores
 * the bytes in the user social manager's cache under a key built from the owner id, the URL and
 * the preview suffix. startDownload records the URL, callback and owner id. downloadUrl then
 * passes this object to FileTransfer.downloadFile as its listener, and the outcome reaches the
 * DownloadListener2 callback through onResponse or onFailure. Both downloading and response
 * handling must run off the UI thread. A separate static helper fetches a user portrait directly.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.io.InputStream;

public class ImageDownloader implements FileTransfer.TransferListener {

    String ownerId;
    String url = null;
    DownloadListener2 callback = null;
    /**
     * When set to true from outside, startDownload returns false before any request is made.
     */
    public boolean cancelled = false;

    @Override
    public void onFailure(String urlToDownload, int id) {
        FileLogger.info("onFail:"+id);
        if(callback != null) callback.onResult(false);
    }

    @Override
    public void onResponse(int id, String urlToDownload, InputStream downloadInputStream) {
        ThreadUtils.ensureNonUiThread();
        FileLogger.info("download success: "+urlToDownload);
        // in here cache bytes we have just downloaded
        byte[] imageBytes = StreamUtils.readAll(downloadInputStream);
        // Empty or unreadable content is not cached, and in this case the callback gets no
        // onResult call.
        if (imageBytes == null || imageBytes.length == 0) {
            return;
        }

        String fullSizeCacheKey = UserDataManager.getUserSocialManager().buildUrlPhotoKey(ownerId, urlToDownload, UserPhotoManager.previewSuffix);
        UserDataManager.getUserSocialManager().cacheBytes(fullSizeCacheKey, imageBytes);
        if(callback != null)
            callback.onResult(true);
    }

    @Override
    public void onProgress(String s, int i, long l, long l1) {

    }

    public static interface DownloadListener2 {

        public void onResult(boolean success);
    }

    /**
     * return true if sucess
     * @param url
     * @param callback
     */
    public boolean startDownload(String url, DownloadListener2 callback, String id) {
        // These are stored before the login check because onResponse later needs ownerId to build
        // the cache key.
        this.url = url;
        this.callback = callback;
        this.ownerId = id;
        LoginEntry login = UserDataManager.getAccountManager().getCurrentLoginEntry();
        // With no current login, or one that is not logged in, a login without relogin is tried,
        // and if it fails nothing is downloaded.
        if (login == null || !login.isLoggedIn()) {
            boolean status = LoginManager.peekInstance().loginWithoutRelogin();
            if (!status) {
                FileLogger.error("not login, do not download image");
                return false;
            }
        }

        if (cancelled) {
            return false;
        }

        // A true result only means the request was handed to FileTransfer; whether the image
        // arrived is reported later through the callback.
        if (!downloadUrl(this.url)) {
            if (cancelled) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false if starting the transfer throws any exception; otherwise returns true, even
     * though the transfer itself may still fail through onFailure.
     */
    private boolean downloadUrl(String url) {
        ThreadUtils.ensureNonUiThread();
        FileLogger.info("item.mEntry.url:" + url);
        try {
            // do download image data from remote
            LoginEntry login = UserDataManager.getAccountManager().getCurrentLoginEntry();
            FileTransfer.downloadFile(login, url, this);
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable(e.getMessage(), e);
            return false;
        } catch (DeprecatedRequestException e) {
            return false;
        } catch (Exception e) {
            FileLogger.infoWithThrowable("failed to download image", e);
            return false;
        }
        return true;
    }

    /** The avatar image of hid for the signed-in user, or null when it cannot be fetched. */
    public static byte[] downloadBytes(String hid) {
        // The current login entry is passed as returned, without the null or logged-in check that
        // startDownload makes.
        LoginEntry login = UserDataManager.getAccountManager().getCurrentLoginEntry();
        try {
            return UserApi.getUserPortrait(login, hid);
        } catch (DeprecatedChatException e) {
            return null;
        }
    }
}
