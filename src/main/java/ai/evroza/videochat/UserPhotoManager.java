package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalveno.data.entry.UserPhotoListEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.Externalizable;
import java.util.Map;

/**
 * The photo album of the logged-in account: the photo list (server copy kept in the account's
 * store) and the downloaded photos, cached by owner, url and size suffix.
 */
public class UserPhotoManager {
    public static final String thumbnailSuffix = "-thumb";
    public static final String previewSuffix = "-preview";

    private static final String K_PHOTO_LIST = "photo.list-";
    private static final int THUMBNAIL_SIZE = 240;

    final CachingPreferences store;
    final ContactStoreProvider images;

    UserPhotoManager(CachingPreferences store, ContactStoreProvider images) {
        this.store = store;
        this.images = images;
    }

    private static LoginEntry login() {
        return UserDataManager.getAccountManager().getLoginEntry();
    }

    // ------------------------------------------------------------------ cache keys and images

    public String buildUrlPhotoKey(String owner, String url, String suffix) {
        return "photo-" + owner + "-" + DigestUtil.sha1Utf8(url == null ? "" : url) + suffix;
    }

    public String buildPhotoKey(String owner, PhotoItem item, String suffix) {
        return buildUrlPhotoKey(owner, item == null || item.photo == null ? "" : item.photo.url, suffix);
    }

    public String buildPhotoKey(String owner, UserApi.AlbumPhoto photo, String suffix) {
        return buildUrlPhotoKey(owner, photo == null ? "" : photo.url, suffix);
    }

    public boolean cacheBytes(String key, byte[] data) {
        return data != null && images.putBytes(key, data, 0, data.length);
    }

    public boolean cacheBitmap(String key, Bitmap bitmap) {
        return bitmap != null && images.putBitmap(key, bitmap);
    }

    public boolean hasBitmap(String key) {
        return images.contains(key);
    }

    public Bitmap getBitmap(String key) {
        return images.getMemoryBitmap(key);
    }

    public Bitmap getThumbnail(String key) {
        return images.loadSampledBitmap(key, false, THUMBNAIL_SIZE);
    }

    /**
     * The photo decoded to at most size pixels (the thumbnail size for small values).
     */
    public Bitmap getScaledBitmap(String key, int size) {
        return images.loadSampledBitmap(key, false, size > THUMBNAIL_SIZE ? size : THUMBNAIL_SIZE);
    }

    // ------------------------------------------------------------------ the photo list

    public UserPhotoListEntry getCachedPhotoList() {
        LoginEntry login = login();
        if (login == null) {
            return null;
        }
        Externalizable stored = store.getObject(K_PHOTO_LIST + login.hid, (Externalizable) null);
        return stored instanceof UserPhotoListEntry ? (UserPhotoListEntry) stored : new UserPhotoListEntry();
    }

    public void savePhotoList(UserPhotoListEntry list) {
        LoginEntry login = login();
        if (login == null || list == null) {
            return;
        }
        store.putObject(K_PHOTO_LIST + login.hid, list);
    }

    /**
     * The list as the server has it now, or null when it can't be read.
     */
    public UserPhotoListEntry getPhotoList() {
        LoginEntry login = login();
        if (login == null || !login.isLoggedIn()) {
            return null;
        }
        try {
            Map<Integer, Map<String, String>> map = UserApi.getPhotoList(login, login.hid);
            return map == null ? null : UserPhotoListEntry.fromMap(map);
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("read photo list failed", e);
            return null;
        }
    }

    public UserPhotoListEntry getUserPhotoList() {
        UserPhotoListEntry list = getPhotoList();
        return list != null ? list : getCachedPhotoList();
    }

    /**
     * Reads the list from the server and stores it.
     */
    public boolean refreshPhotoList() {
        UserPhotoListEntry list = getPhotoList();
        if (list == null) {
            return false;
        }
        savePhotoList(list);
        return true;
    }

    public UserApi.AlbumPhoto addPhoto(Bitmap photo) {
        try {
            return UserApi.addPhoto(login(), photo);
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("add photo failed", e);
            return null;
        }
    }

    public UserApi.AlbumPhoto uploadPhotoAt(Bitmap photo, int index) {
        try {
            return UserApi.replacePhoto(login(), photo, index);
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("replace photo failed", e);
            return null;
        }
    }

    public boolean deletePhoto(int index, String md5) {
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        try {
            return UserApi.deletePhoto(login(), index, md5);
        } catch (DeprecatedChatException e) {
            FileLogger.infoWithThrowable("delete photo failed", e);
            return false;
        }
    }
}
