/*
 * Keeps the app's sticker state: favorites, a recent GIPHY/ history, the active sticker packages
 * and several pending-work queues, each held in memory and persisted in Preferences as a
 * pipe-joined id string. Ids carry a PKG/, UGC/ or GIPHY/ prefix; getStickerType, getPreviewKey
 * and getBytesKey map them to keys shared by the memory cache, disk cache and a weak byte-array
 * map. Server calls sign their URLs from the current LoginEntry and return what their
 * ResponseCallback left in a ResultHolder. onLogin loads the stored lists and sets the account
 * used in package file names; the sync methods fill queues that the upload, add, remove and
 * package-item methods drain.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.data.entry.MyPackageEntry;
import com.dalveno.data.entry.StickerReportDayEntry;
import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.data.entry.StoreDownloadEntry;
import com.dalveno.data.entry.StoreListEntry;
import com.dalveno.data.entry.store.StickerReportItem;
import com.dalveno.data.entry.store.StoreDetailItem;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.giffy.api.GifImage;
import com.dalveno.ui.giffy.api.GifInfo;
import com.dalveno.ui.sticker.store.MyPackageItem;

import java.io.BufferedInputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

public class StickerManager {
    /**
     * Base for every endpoint URL built below through UrlBuilder.joinUrl; it is read once, when
     * the class is initialised.
     */
    public static final String serverBaseUrl = HostConfig.getApiUrl();

    /**
     * Prefix lengths used to strip prefixes: PKG/ gives 4 and GIPHY/ gives 6, so getBytesKey turns
     * GIPHY/abc into the raw id abc.
     */
    private static final int PKG_PREFIX_LENGTH = "PKG/".length();
    private static final int GIPHY_PREFIX_LENGTH = "GIPHY/".length();
    private static final int UGC_PREFIX_LENGTH = "UGC/".length();

    /**
     * Key-value store that holds the persisted lists, flags, GifInfo records, download entries,
     * package details and report counters of this class.
     */
    final Preferences storage;
    /**
     * Cache that copyToPermanent writes favorite bytes into and that removeSticker drains back
     * into memCache; most lookups try memCache first and fall back to this one.
     */
    final BitmapStorage diskCache;
    /**
     * Cache that downloads write into and that writeBytes and deleteBytes touch; copyToPermanent
     * copies from it into diskCache.
     */
    final ContactStoreProvider memCache;

    public StickerManager(Preferences storage, BitmapStorage diskCache,
                          ContactStoreProvider memCache) {
        this.storage = storage;
        this.diskCache = diskCache;
        this.memCache = memCache;
    }

    /**
     * Set in onLogin's finally block even when loading threw, so after the first onLogin any later
     * call to loadStickerState returns at once.
     */
    boolean loaded = false;

    /**
     * Records the account's hid, which getTempPackageFile mixes into package file names, then
     * loads stored state; a null entry keeps the previous account. Any Throwable from loading is
     * logged and reported rather than thrown, and the instance is still marked loaded, so a failed
     * load is not retried by later logins.
     */
    void onLogin(LoginEntry entry) {
        if (entry != null) {
            this.userAccount = entry.hid;
        }

        try {
            loadStickerState();
        } catch (Throwable t) {
            Logger.errorWithThrowable("failed to load sticker data", t);
            ServiceLocator.logLoadError(t);
        } finally {
            this.loaded = true;
        }
    }

    /**
     * Loads favorites and the queues first, then the GIPHY/ history, whose loader also queues a
     * background metadata refresh.
     */
    void loadStickerState() {
        if (this.loaded) {
            return;
        }

        loadSavedLists();
        loadGiffyHistory();
    }

    /**
     * Pipe-joined copy of favoritesIds as persisted under key.sticker.favorites.fullList;
     * addFavorite and removeFavorite change both together under the favoritesIds lock.
     */
    private String favoritesIdString = "";

    /**
     * Favorite sticker ids in insertion order; getFavoriteIds, addFavorite and removeFavorite
     * synchronize on this object.
     */
    private final CellAdapter<String> favoritesIds = new CellAdapter<>();

    /**
     * Pipe-joined form of stickerPkgIds, persisted under key.sticker.sticker.pkg.List; a package
     * that finishes downloading is prepended.
     */
    private String stickerPkgListString = "";

    /**
     * Ids of packages active on this device, in display order; the list object is the lock used by
     * getActivePackageIds, setActivePackageOrder and the download and delete callbacks.
     */
    private List<String> stickerPkgIds = new ArrayList<>();

    /**
     * Rebuilds the in-memory lists from storage. When a stored string is empty, the matching list
     * and string are left as they were, so an empty stored value does not clear a list already
     * loaded.
     */
    private void loadSavedLists() {
        String stickerIdString;

        // load favorites
        stickerIdString = this.storage.get("key.sticker.favorites.fullList", "");
        // When the current favorites key is empty, the value under the second key is moved to the
        // current key and the second key is removed, so this fallback is needed only once.
        if (TextUtils.isEmpty(stickerIdString)) {
            stickerIdString = this.storage.get("dalveno.message.sticker.fullList", "");
            this.storage.put("key.sticker.favorites.fullList", stickerIdString);
            this.storage.remove("dalveno.message.sticker.fullList");
        }

        if (!TextUtils.isEmpty(stickerIdString)) {
            String[] ids = stickerIdString.split("\\|");
            this.favoritesIds.clear();
            if (ids != null && ids.length > 0) {
                StringBuilder builder = new StringBuilder();
                // Only ids that getStickerType accepts are kept, and the string is rebuilt from
                // them. Example: a stored "PKG/p/1|junk|GIPHY/x" yields the list [PKG/p/1,
                // GIPHY/x] and the string "PKG/p/1|GIPHY/x"; the leading pipe the loop adds is
                // dropped by substring(1).
                for (String id : ids) {
                    if (getStickerType(id) > 0) {
                        this.favoritesIds.addLast(id);
                        builder.append("|").append(id);
                    }
                }
                if (!this.favoritesIds.isEmpty()) {
                    this.favoritesIdString = builder.substring(1);
                } else {
                    this.favoritesIdString = "";
                }

            } else {
                this.favoritesIdString = "";
            }
        }

        Logger.info("favorites: " + this.favoritesIds.size() + " loaded.");

        // load sticker pkg ids
        stickerIdString = this.storage.get("key.sticker.sticker.pkg.List", "");
        // Package ids are taken as stored, without validation. String.split drops trailing empty
        // parts but keeps inner ones, so "a||b" gives a, an empty id and b; syncPackageItems skips
        // such empty ids.
        if (!TextUtils.isEmpty(stickerIdString)) {
            String[] ids = stickerIdString.split("\\|");
            this.stickerPkgIds.clear();
            if (ids != null && ids.length > 0) {
                for (String id : ids) {
                    this.stickerPkgIds.add(id);
                }
                this.stickerPkgListString = stickerIdString;
            } else {
                this.stickerPkgListString = "";
            }
        }

        // The upload, add, remove and download queues are restored the same way: the list receives
        // every split part and the string keeps the stored value unchanged.
        String uploadList = this.storage.get("key.need-upload_giffy-server-list", "");
        if (!TextUtils.isEmpty(uploadList)) {
            String[] ids = uploadList.split("\\|");
            this.needUploadList.clear();
            if (ids != null && ids.length > 0) {
                for (String id : ids) {
                    this.needUploadList.add(id);
                }
                this.needUploadString = uploadList;
            } else {
                this.needUploadString = "";
            }
        }


        String needAdd = this.storage.get("key.need-add-to-local-list", "");
        if (!TextUtils.isEmpty(needAdd)) {
            String[] ids = needAdd.split("\\|");
            this.needAddList.clear();
            if (ids != null && ids.length > 0) {
                for (String id : ids) {
                    this.needAddList.add(id);
                }
                this.needAddString = needAdd;
            } else {
                this.needAddString = "";
            }
        }

        String needRemove = this.storage.get("key.need-remove-from-local-list", "");
        if (!TextUtils.isEmpty(needRemove)) {
            String[] ids = needRemove.split("\\|");
            this.needRemoveList.clear();
            if (ids != null && ids.length > 0) {
                for (String id : ids) {
                    this.needRemoveList.add(id);
                }
                this.needRemoveString = needRemove;
            } else {
                this.needRemoveString = "";
            }
        }


        String needDownload = this.storage.get("key.need-download-package-from-net", "");
        if (!TextUtils.isEmpty(needDownload)) {
            String[] ids = needDownload.split("\\|");
            this.needDownloadList.clear();
            if (ids != null && ids.length > 0) {
                for (String id : ids) {
                    this.needDownloadList.add(id);
                }
                this.needDownloadString = needDownload;
            } else {
                this.needDownloadString = "";
            }
        }
    }

    /**
     * Returns a snapshot array taken under the list lock, so callers can iterate while favorites
     * change; an empty list gives an empty array.
     */
    public String[] getFavoriteIds() {
        synchronized (this.favoritesIds) {
            return this.favoritesIds.toArray(new String[this.favoritesIds.size()]);
        }
    }

    /**
     * Same as addFavorite(stickerId, null, true, false): the server is told through prepareSticker
     * before the sticker is stored locally.
     */
    public int addFavorite(String stickerId) {
        return addFavorite(stickerId, null);
    }

    public int addFavorite(String stickerId, StickerCallback callback) {
        return addFavorite(stickerId, callback, true);
    }

    public int addFavorite(String stickerId, StickerCallback callback, boolean removeToCache) {
        return addFavorite(stickerId, callback, removeToCache, false);
    }

    /**
     * Returns 200 when the id is a favorite afterwards, including when it already was, 0 when the
     * id is invalid or its bytes cannot be obtained, or any other status prepareSticker returned.
     * Steps run in this order: server registration when removeToCache is true, download into the
     * cache, copy to the disk cache, then the list update, so a sticker is listed only after its
     * bytes were available.
     */
    public int addFavorite(String stickerId, StickerCallback callback, boolean removeToCache, boolean isAutoAction) {
        if (this.isFavorite(stickerId)) {
            Logger.info("the sticker: " + stickerId + " exists");
            return 200;
        }

        int stickerType = getStickerType(stickerId);
        if (stickerType < 0) {
            return 0;
        }

        // With removeToCache true the server is updated first; any result other than 200 stops
        // here with that status. For a UGC/ id prepareSticker returns 0, so such ids are added
        // only with removeToCache false.
        if (removeToCache) {
            int favorStatus = prepareSticker(stickerId);
            if (favorStatus != 200) {
               return favorStatus;
            }
        }

        boolean available;

        // Automatic adds of GIPHY/ ids ask for TYPE_GIFFY_BYTES; every other case asks for
        // TYPE_STORE_STICKER_BYTES, whatever the id's kind.
        if (isAutoAction && stickerType == STICKER_TYPE_GIFFY) {
            available = downloadIfMissing(StickerManager.TYPE_GIFFY_BYTES, stickerId, null);
        } else {
            available = downloadIfMissing(StickerManager.TYPE_STORE_STICKER_BYTES, stickerId, null);
        }
        if (!available) {
            Logger.info("the sticker: [" + stickerId + "] could not be loaded, abort add to favorites");
            return 0;
        }

        // A failed copy to the disk cache is logged but does not stop the add; the id is listed
        // even though diskCache may not hold its bytes.
        if (!copyToPermanent(stickerId)) {
            Logger.info("could not copy sticker: [" + stickerId + "] to permanent storage, abort add to favorites");
        }

        // The list and the persisted string change together under the list lock; the id is removed
        // from the string through PipeListUtils before being appended, so it ends up last in it.
        synchronized (this.favoritesIds) {
            this.favoritesIds.addLast(stickerId);
            this.favoritesIdString = PipeListUtils.removeItem(this.favoritesIdString, stickerId);
            this.favoritesIdString = PipeListUtils.appendItem(this.favoritesIdString, stickerId);
            this.storage.put("key.sticker.favorites.fullList", this.favoritesIdString);

            return 200;
        }
    }

    /**
     * Removes from the server first, then locally.
     */
    public boolean removeFavorite(String stickerId) {
        return removeFavorite(stickerId, true);
    }

    /**
     * Returns false for an invalid id, or when removeToServer is true and the server does not
     * report success; in both cases local state is unchanged. Otherwise returns true, even if the
     * id was not a favorite.
     */
    public boolean removeFavorite(String stickerId, boolean removeToServer) {
        int stickerType = getStickerType(stickerId);
        if (stickerType < 0) {
            return false;
        }

        if (removeToServer) {
            boolean removeSuccess = removeFavoriteFromServer(stickerId);
            if (!removeSuccess) {
                return false;
            }
        }

        synchronized (this.favoritesIds) {
            // Scans from the end and removes only the last match, so if an id was listed twice one
            // copy stays.
            for (int i = this.favoritesIds.size() - 1; i >= 0; i--) {
                String thisStickerId = this.favoritesIds.get(i);
                if (stickerId.equals(thisStickerId)) {
                    this.favoritesIds.removeAt(i);
                    break;
                }
            }

            this.favoritesIdString = PipeListUtils.removeItem(this.favoritesIdString, stickerId);
            this.storage.put("key.sticker.favorites.fullList", this.favoritesIdString);
            // since already removed from favorite list, move to cache
        }
        // Runs outside the lock: moveToCache moves the sticker's bytes from diskCache back to
        // memCache, so an unfavorited sticker is no longer held by the disk cache.
        moveToCache(stickerId);
        return true;
    }

    /**
     * POSTs stickerid to the unfavor endpoint, signed with n and c parameters derived from the
     * server time, the server key and pid. Returns true for status 200 or 404, so an id the server
     * no longer has counts as removed; no login, a failure callback or unparsable JSON gives
     * false.
     */
    public boolean removeFavoriteFromServer(String stickerId) {

        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("le:" + le + ", return ");
            return false;
        }

        final ResultHolder holder = new ResultHolder();
        // FALSE is stored first so that a missing or unhandled response reads as failure.
        holder.getAndSet(Boolean.FALSE);

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/%s/unfavor?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam,
                        cParam));

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onResponse(int from, HttpResponse res) {
                // Only response sources 0 and 1 are parsed; any other source leaves the holder at
                // FALSE.
                if (from == 0 || from == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);
                    Logger.info("removeFavorWithServer jsonString:" + jsonString);

                    try {
                        JSONObject object = new JSONObject(jsonString);
                        JSONObject header = object.optJSONObject("responseHeader");
                        int statusNo = header.optInt("status");

                        if (statusNo == 200 || statusNo == 404) {
                            holder.getAndSet(Boolean.TRUE);
                        } else {
                            holder.getAndSet(Boolean.FALSE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                String jsonString = ResponseDecoder.readLines(res.stream);

                Logger.info("onFail jsonString:" + jsonString + ",reason:" + reason);
                holder.getAndSet(Boolean.FALSE);
            }
        };

        Logger.info("url:" + tmpUrl);
        String postContent = "stickerid=" + stickerId;
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, postContent, l, 32);

        return (Boolean) holder.get();
    }

    /**
     * Looks at the in-memory list only; storage is not consulted, so the answer is false for every
     * id until loadSavedLists has run.
     */
    public boolean isFavorite(String stickerId) {
        return this.favoritesIds.contains(stickerId);
    }

    /**
     * Cached copy of the persisted after-login sync flag; null until first set or read.
     * getServerStickerList reads this field directly.
     */
    private Boolean afterLoginSyncFlag = null;

    /**
     * Updates the field and persists it; setting true arms the single server fetch that
     * getServerStickerList makes.
     */
    public void setAfterLoginSync(boolean afterLoginSync) {
        afterLoginSyncFlag = afterLoginSync;

        storage.put("key.after-login-sync-favorites-flag", afterLoginSyncFlag.booleanValue());
        Logger.info("load:" + afterLoginSync);
    }

    /**
     * Reads storage on first use and keeps the value in the field for later calls.
     */
    public boolean isAfterLoginSync() {

        if (afterLoginSyncFlag == null) {
            afterLoginSyncFlag = storage.get("key.after-login-sync-favorites-flag", false);
        }

        return afterLoginSyncFlag;
    }

    /**
     * Registers a favorite with the server by kind: GIPHY/ ids send their cached or fetched
     * GifInfo through addGiffyHistoryFavor, PKG/ ids go through favorPackage with the full
     * prefixed id. Returns that call's status, or 0 for UGC/ ids, invalid ids, or a GIPHY/ id
     * whose metadata cannot be loaded. getGifInfo requires a non-UI thread.
     */
    private int prepareSticker(String stickerId) {
        int stickerType = getStickerType(stickerId);
        if (stickerType == STICKER_TYPE_GIFFY) {
            // Metadata is keyed by the raw id without the GIPHY/ prefix, while the server is sent
            // the prefixed id.
            String id = toRawId(stickerId);
            final GifInfo gifInfo = getGifInfo(id);

            Logger.info("got giffyId:" + stickerId + ", info:" + gifInfo);
            if (gifInfo != null) {
                return addGiffyHistoryFavor(gifInfo, stickerId);
            }
        } else if (stickerType == STICKER_TYPE_PACKAGE) {
            return favorPackage(stickerId);
        }
        return 0;
    }

    /**
     * Pipe-joined history, newest first, persisted under key.sticker.giffy.HISTORY_LIST.
     */
    String giffyHistoryString = "";

    /**
     * Raw GIPHY ids of recently used GIFs, newest at the front; the object is the lock for history
     * changes and snapshots.
     */
    final CellAdapter<String> giffyHistoryIds = new CellAdapter<>();

    private void loadGiffyHistory() {
        String stickerIdString = this.storage.get("key.sticker.giffy.HISTORY_LIST", "");
        if (!TextUtils.isEmpty(stickerIdString)) {

            String[] ids = stickerIdString.split("\\|");
            this.giffyHistoryIds.clear();
            if (ids != null && ids.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (String id : ids) {
                    if (!TextUtils.isEmpty(id)) {
                        this.giffyHistoryIds.addLast(id);
                        builder.append("|").append(id);
                    }

                    // The size is checked after each add, so loading stops at 65 ids: adding the
                    // 65th makes 65 > 64 true and breaks the loop. Empty parts are skipped and do
                    // not count.
                    if (this.giffyHistoryIds.size() > 64) {
                        break;
                    }
                }

                if (!this.giffyHistoryIds.isEmpty()) {
                    this.giffyHistoryString = builder.substring(1);
                } else {
                    this.giffyHistoryString = "";
                }
            } else {
                this.giffyHistoryString = "";
            }
        }

        Logger.info("giffy history: " + this.giffyHistoryIds.size());

        // The refresh runs on a ThreadHelper thread because refreshGifInfos calls
        // ensureNonUiThread and may make a network request.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                refreshGiffyHistory();
            }
        });
    }

    /**
     * Compares local favorites with the server's list and rewrites the pending queues; it adds or
     * removes no favorite itself. Example: local [A, B], server [B, C]: on the first sync A is
     * queued for upload, on later syncs A is queued for removal, and in both cases C is queued to
     * be added locally. When no server list is obtained the server side counts as empty.
     */
    public void syncFavoritesWithServer() {
        ThreadUtils.ensureNonUiThread();
        final List<String> fetchedList = getServerStickerList();
        final List<String> serverList = fetchedList != null ? fetchedList : new ArrayList<String>();
        String[] localArray = getFavoriteIds();
        final List<String> localList = new ArrayList<>();
        if (localArray != null && localArray.length > 0) {
            for (String id:localArray) {
                localList.add(id);
            }
        }
        Logger.info("localList:" + localList);
        Logger.info("serverList:" + serverList);

        //首次上报
        if (!hasUploadedLocal()) {
            Logger.info("try to upload old giffy sticker");

            setHasUploadedLocal(true);
            List<String> needToPostList = new ArrayList<>();
            for (String id : localList) {
                if (!serverList.contains(id)) {
                    needToPostList.add(id);
                }
            }
            Logger.info("needUploadlist:" + needToPostList);
            setNeedUploadList(needToPostList);
        } else {
            // After the first sync, local ids missing on the server are queued for removal, but
            // the queue is replaced only when such ids exist and a list was actually fetched, so a
            // failed fetch queues no removals.
            List<String> needToRemoveList = new ArrayList<>();
            for (String id : localList) {
                if (!serverList.contains(id)) {
                    needToRemoveList.add(id);
                }
            }
            Logger.info("needToRemoveList:" + needToRemoveList);
            if (needToRemoveList.size() > 0 && fetchedList != null) {
                setNeedRemoveList(needToRemoveList);
            }
        }

        // The add queue is replaced on every call, so a failed fetch leaves it empty.
        List<String> needAddToList = new ArrayList<>();
        for (String id : serverList) {
            if (!localList.contains(id)) {
                needAddToList.add(id);
            }
        }
        Logger.info("needAddToLocalList:" + needAddToList);
        setNeedAddList(needAddToList);
    }

    /**
     * Re-entry guard, set while the upload loop runs.
     */
    private boolean uploadingLocal = false;
    /**
     * Registers each queued id with the server through prepareSticker on the calling thread; ids
     * answered with 200 leave the queue and the rest stay for a later call.
     */
    public void uploadLocalToServer() {
        if (uploadingLocal) {
            Logger.info("is upload local to server now, break it.");
            return;
        }

        uploadingLocal = true;
        Logger.info("start upload local to server. mUploadPackageList=" + needUploadList.size());
        if (needUploadList != null && needUploadList.size() > 0) {
            List<String> finishList = new ArrayList<>();

            for (String id : needUploadList) {
                int status = prepareSticker(id);
                if (status == 200) {
                    finishList.add(id);
                }
            }
            // Removals happen after the loop because removeNeedUpload changes needUploadList, and
            // changing it during the for-each would throw ConcurrentModificationException.
            for (String id : finishList) {
                removeNeedUpload(id);
            }
        }

        uploadingLocal = false;
    }

    private boolean addingToLocal = false;
    /**
     * Drains the add queue on a ThreadHelper thread. Each id goes through addFavorite with
     * removeToCache false, so no server call is made for ids that came from the server's list, and
     * isAutoAction true, so GIPHY/ ids are fetched as TYPE_GIFFY_BYTES. Each successful add
     * broadcasts action.sticker_favorite_changed; failed ids stay queued.
     */
    public void addFavoritesToLocal() {
        if (addingToLocal) {
            Logger.info("is add favorites to local now, break it.");
            return;
        }

        addingToLocal = true;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                Logger.info("start add item to local. mNeedAddToLocalList=" + needAddList.size());
                if (needAddList != null && needAddList.size() > 0) {
                    List<String> removeLists = new ArrayList<>();
                    int count = 0;
                    for (String id : needAddList) {
                        int status = addFavorite(id, null, false, true);
                        Logger.info("add stickerId:" + id + "to favorites: status:" + status);
                        if (status == 200) {
                            count ++;
                            removeLists.add(id);
                            Broadcasts.send("action.sticker_favorite_changed");
                        }
                    }

                    Logger.info("count:" + count + ", removeList.size:" + removeLists.size());

                    // Dequeued after the loop for the same reason as in uploadLocalToServer:
                    // removeNeedAdd changes the list being iterated.
                    for (String id : removeLists) {
                        removeNeedAdd(id);
                    }
                }

                // The guard is cleared inside the worker, so another call can start only after
                // this pass ends.
                addingToLocal = false;
                Logger.info("finish add to local.");
            }
        });
    }

    private boolean syncingPackages = false;
    /**
     * Replaces the download queue with every package in the stored MyPackageEntry except those
     * whose download entry has status 4, the status downloadPackage stores after checkPackage
     * accepts a file. The entry is read from storage, not fetched; with none stored the queue is
     * emptied.
     */
    public void syncPackagesWithServer() {
        if (syncingPackages) {
            Logger.info("is sync package list with server, break it.");
            return;
        }
        syncingPackages = true;

        MyPackageEntry serverList = getMyPackages();

        Logger.info("start sync package with server. entry=" + serverList + ", isWifiNetwork:" + NetworkChecker.isWifi());

        List<String> list = new ArrayList<>();
        if (serverList != null) {
            List<MyPackageItem> itemList = serverList.items;
            if (itemList != null && itemList.size() > 0) {
                for (MyPackageItem item : itemList) {
                    StoreDownloadEntry downloadEntry = getDownloadEntry(item.packageId);
                    if (downloadEntry != null && downloadEntry.status == 4) {
                        continue;
                    }
                    list.add(item.packageId);
                }
            }
        }

        setNeedDownloadList(list);
        Logger.info("finish sync package item.");

        syncingPackages = false;
    }

    boolean syncingPackageItems = false;
    /**
     * Off Wi-Fi nothing is downloaded: the pending ids are broadcast with
     * action.sticker_pkg_changed in extra.sticker_favorite_added_list. On Wi-Fi each queued
     * package has its detail fetched and a download started, and active packages no longer queued
     * are deleted when the server marks them OFFLINE.
     */
    public void syncPackageItems() {
        if (syncingPackageItems) {
            return;
        }
        syncingPackageItems = true;
        if (!NetworkChecker.isWifi()) {
            if (needDownloadList.size() > 0) {
                Intent intent = new Intent();
                intent.setAction("action.sticker_pkg_changed");
                ArrayList<String> idList = new ArrayList<>();
                idList.addAll(needDownloadList);
                intent.putStringArrayListExtra("extra.sticker_favorite_added_list", idList);
                Broadcasts.send(intent);
            }
        } else {
            if (needDownloadList != null && needDownloadList.size() > 0) {
                Logger.info("start sync package item.size:" + needDownloadList.size());

                // The queue is copied in reverse, skipping nulls, so downloads start from the most
                // recently queued id and the loop below is unaffected by removeNeedDownload
                // changing the queue.
                List<String> needDownloadLists = new ArrayList<>();

                for (int i = needDownloadList.size() - 1; i >= 0; i--) {
                    String id = needDownloadList.get(i);
                    if (id != null) {
                        needDownloadLists.add(id);
                    }
                }

                // Active packages absent from the queue become deletion candidates; empty ids, as
                // from a stored "a||b", are skipped.
                List<String> removeLists = new ArrayList<>();
                for (int i = 0; i < stickerPkgIds.size(); i ++) {
                    String id = stickerPkgIds.get(i);
                    if (!TextUtils.isEmpty(id)) {
                        if (!needDownloadLists.contains(id)) {
                            removeLists.add(id);
                        }
                    }
                }

                int size = needDownloadLists.size();

                for (int i = 0; i < size; i ++) {
                    String id = needDownloadLists.get(i);

                    // A package already at status 4 is only dequeued.
                    StoreDownloadEntry downloadEntry = getDownloadEntry(id);
                    if (downloadEntry != null && downloadEntry.status == 4) {
                        removeNeedDownload(id);
                        continue;
                    }

                    StoreDetailEntry entry = fetchPackageDetail(id);
                    if (entry != null) {
                        savePackageDetail(id, entry);
                        // A fresh download entry is stored before downloading: status 2, the
                        // archive URL as filePath, the detail's size in downloaded (which
                        // downloadPackage uses as progress total and request end) and the version
                        // in errorCode, which the finished download compares with the stored
                        // detail's version to decide whether cached sticker bytes must be dropped.
                        downloadEntry = new StoreDownloadEntry();
                        downloadEntry.packageId = id;
                        downloadEntry.filePath = entry.url;
                        downloadEntry.downloaded = entry.size;
                        downloadEntry.total = 0;
                        downloadEntry.status = 2;
                        downloadEntry.errorCode = entry.version;
                        saveDownloadEntry(id, downloadEntry);
                        downloadEntry.downloaded = entry.size;
                        // viewGroup is null here, so needToast is false to skip the snackbar; the
                        // id is dequeued as soon as the call returns.
                        downloadPackage(null, entry.packageId, downloadEntry, -1, false);
                        removeNeedDownload(id);
                    }
                }

                // Deletion is requested only for packages whose detail status equals OFFLINE,
                // ignoring case; deletePackage then updates the active list.
                if (removeLists.size() > 0) {
                    for (int i = removeLists.size() - 1; i >= 0; i --) {
                        String id = removeLists.get(i);
                        StoreDetailEntry entry = fetchPackageDetail(id);
                        if (entry != null && "OFFLINE".equalsIgnoreCase(entry.status)) {
                            deletePackage(id);
                        }
                    }
                }
            }
        }

        syncingPackageItems = false;
    }

    private boolean removingFromLocal = false;
    /**
     * Applies the removal queue on a ThreadHelper thread with removeFavorite(id, false), so the
     * server is not called for ids it already lacks. Ids removed successfully leave the queue;
     * with an empty queue the guard is cleared at once.
     */
    public void removeFavoritesFromLocal() {
        if (!removingFromLocal) {
            removingFromLocal = true;
            if (needRemoveList != null && needRemoveList.size() > 0) {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<String> tmpList = new ArrayList<>();
                        // Iterates a copy, so removeNeedRemove or setNeedRemoveList can change the
                        // queue while this runs.
                        tmpList.addAll(needRemoveList);
                        List<String> removeLists = new ArrayList<>();
                        for (String id : tmpList) {
                            if (removeFavorite(id, false)) {
                                removeLists.add(id);
                            }
                        }

                        for (String id : removeLists) {
                            removeNeedRemove(id);
                        }
                        removingFromLocal = false;
                    }
                });
            } else {
                removingFromLocal = false;
            }
        }
    }

    /**
     * One-shot: the in-memory flag is cleared before the request, so only the first call after
     * setAfterLoginSync(true) reaches the network, and a failed request still uses up the flag.
     * Storage keeps its old value. Otherwise, or when the request fails, null is returned.
     */
    private List<String> getServerStickerList() {
        List<String> list = null;

        if (!afterLoginSyncFlag) {
            return list;
        }
        afterLoginSyncFlag = false;

        // Only the stickerId of each item is kept; a response whose items are null gives null, the
        // same as no response.
        StickerListResponse response = fetchServerList();
        if (response != null && response.items != null) {
            list = new ArrayList<>();
            for (StickerItem item : response.items) {
                list.add(item.stickerId);
            }
        }

        return list;
    }

    /**
     * Static, so every StickerManager in the process shares it; null until first read from
     * storage.
     */
    static Boolean hasUploadedLocalFlag;
    public boolean hasUploadedLocal() {

        if (hasUploadedLocalFlag == null) {
            hasUploadedLocalFlag = storage.get("key.has-upload_giffy-local-list", false);
        }

        return hasUploadedLocalFlag;
    }

    /**
     * Updates the shared field and storage together.
     */
    public void setHasUploadedLocal(boolean hasUpload) {
        hasUploadedLocalFlag = hasUpload;
        storage.put("key.has-upload_giffy-local-list", hasUploadedLocalFlag.booleanValue());
    }

    /**
     * Pipe-joined upload queue; null until loadSavedLists finds a stored value or
     * setNeedUploadList runs.
     */
    String needUploadString = null;
    List<String> needUploadList = new ArrayList<>();

    /**
     * Adopts the given list object as the queue, so later changes by the caller show through, and
     * persists it rebuilt as a pipe string; an empty list stores an empty string.
     */
    public void setNeedUploadList(List<String> list) {
        needUploadList = list;
        String string = "";
        for (String id:list) {
            string = PipeListUtils.appendItem(string, id);
        }
        needUploadString = string;
        storage.put("key.need-upload_giffy-server-list", needUploadString);
    }

    /**
     * Acts only when the persisted string contains the id as a substring; the list is then updated
     * by equals and the string through PipeListUtils, and the result is persisted.
     */
    public void removeNeedUpload(String stickerId) {
        if (needUploadString.contains(stickerId)) {
            needUploadString = PipeListUtils.removeItem(needUploadString, stickerId);
            needUploadList.remove(stickerId);
            storage.put("key.need-upload_giffy-server-list", needUploadString);
        }
    }

    /**
     * Queue of server favorites to add locally, drained by addFavoritesToLocal; same string and
     * list pairing as the upload queue.
     */
    String needAddString = null;
    List<String> needAddList = new ArrayList<>();

    /**
     * Same adoption and persistence as setNeedUploadList, under key.need-add-to-local-list.
     */
    public void setNeedAddList(List<String> list) {
        needAddList = list;
        String string = "";
        for (String id:list) {
            string = PipeListUtils.appendItem(string, id);
        }
        needAddString = string;
        storage.put("key.need-add-to-local-list", needAddString);
    }

    public void removeNeedAdd(String stickerId) {
        if (needAddString.contains(stickerId)) {
            needAddString = PipeListUtils.removeItem(needAddString, stickerId);
            needAddList.remove(stickerId);
            storage.put("key.need-add-to-local-list", needAddString);
        }
    }

    /**
     * Queue of favorites to drop locally, drained by removeFavoritesFromLocal.
     */
    String needRemoveString = null;
    List<String> needRemoveList = new ArrayList<>();

    /**
     * Same adoption and persistence as setNeedUploadList, under key.need-remove-from-local-list.
     */
    public void setNeedRemoveList(List<String> list) {
        needRemoveList = list;
        String string = "";
        for (String id:list) {
            string = PipeListUtils.appendItem(string, id);
        }
        needRemoveString = string;
        storage.put("key.need-remove-from-local-list", needRemoveString);
    }

    public void removeNeedRemove(String stickerId) {
        if (needRemoveString.contains(stickerId)) {
            needRemoveString = PipeListUtils.removeItem(needRemoveString, stickerId);
            needRemoveList.remove(stickerId);
            storage.put("key.need-remove-from-local-list", needRemoveString);
        }
    }

    /**
     * Queue of package ids still to download, drained by syncPackageItems and trimmed when a
     * download is verified.
     */
    String needDownloadString = null;
    List<String> needDownloadList = new ArrayList<>();

    /**
     * Same adoption and persistence as setNeedUploadList, under
     * key.need-download-package-from-net.
     */
    public void setNeedDownloadList(List<String> list) {
        needDownloadList = list;
        String string = "";
        for (String id:list) {
            string = PipeListUtils.appendItem(string, id);
        }
        needDownloadString = string;
        storage.put("key.need-download-package-from-net", needDownloadString);
    }

    /**
     * An id already queued is not queued twice, as in the stored string: removeNeedDownload takes
     * an id off the list only while the string holds it.
     */
    public void addNeedDownload(String id) {
        if (!needDownloadList.contains(id)) {
            needDownloadList.add(id);
        }
        needDownloadString = PipeListUtils.appendItem(needDownloadString, id);
        storage.put("key.need-download-package-from-net", needDownloadString);
    }

    /**
     * Empty ids are ignored; otherwise the same substring-guarded removal as the other queues.
     */
    public void removeNeedDownload(String stickerId) {
        if (TextUtils.isEmpty(stickerId)) {
            return;
        }

        if (needDownloadString.contains(stickerId)) {
            needDownloadString = PipeListUtils.removeItem(needDownloadString, stickerId);
            needDownloadList.remove(stickerId);
            storage.put("key.need-download-package-from-net", needDownloadString);
        }
    }

    /**
     * Returns the live queue, not a copy.
     */
    public List<String> getNeedDownloadList() {
        return needDownloadList;
    }

    /**
     * Refreshes stale or missing metadata for a snapshot of the history; returns refreshGifInfos's
     * result, so false also when nothing needed refreshing.
     */
    public boolean refreshGiffyHistory() {
        String[] ids = getGiffyHistory();
        return refreshGifInfos(ids);
    }

    public String[] getGiffyHistory() {
        synchronized (this.giffyHistoryIds) {
            return this.giffyHistoryIds.toArray(new String[this.giffyHistoryIds.size()]);
        }
    }

    /**
     * Moves the GIF to the front of the history and stores its GifInfo under GIFINFO_ITEM-<id>,
     * which loadGifInfo reads. Returns false for a null info or an empty id. The 65-id limit of
     * loadGiffyHistory is not applied here, so the in-memory list is trimmed only at the next
     * load.
     */
    public boolean addGiffyHistory(GifInfo gifInfo) {
        if (gifInfo == null || TextUtils.isEmpty(gifInfo.id)) {
            return false;
        }

        String id = gifInfo.id;

        synchronized (this.giffyHistoryIds) {
            int size = this.giffyHistoryIds.size();

            for (int i = 0; i < size; i++) {
                String tmpId = this.giffyHistoryIds.get(i);
                if (id.equals(tmpId)) {
                    this.giffyHistoryIds.removeAt(i);
                    break;
                }
            }

            this.giffyHistoryIds.addFirst(id);
            this.giffyHistoryString = PipeListUtils.removeItem(this.giffyHistoryString, gifInfo.id);
            this.giffyHistoryString = PipeListUtils.prependItem(this.giffyHistoryString, gifInfo.id);
            this.storage.put("key.sticker.giffy.HISTORY_LIST", this.giffyHistoryString);
            this.storage.put("key.sticker.giffy.GIFINFO_ITEM-" + gifInfo.id, gifInfo);

            return true;
        }
    }

    public GifInfo getGifInfo(String id) {
        return loadGifInfo(id, false);
    }

    /**
     * Returns stored metadata, refreshed from GiphyApi when connected and the stored copy is
     * missing, older than 15 days or dated in the future. Offline, a stale copy is returned as is.
     * When a refresh runs but finds no matching id, null is returned even though a stale copy was
     * read. cacheOnly true returns the stored value and allows the UI thread.
     */
    private GifInfo loadGifInfo(String id, boolean cacheOnly) {
        if (!cacheOnly) {
            ThreadUtils.ensureNonUiThread();
        }

        GifInfo gifInfo = null;
        try {
            // An entry that fails to deserialize is deleted, so the next read does not fail on it
            // again.
            gifInfo = (GifInfo) this.storage.get("key.sticker.giffy.GIFINFO_ITEM-" + id, (Externalizable) null);
        } catch (Throwable t) {
            Logger.info("failed to load existing gifinfo: " + id);
            this.storage.remove("key.sticker.giffy.GIFINFO_ITEM-" + id);
            gifInfo = null;
        }

        // nothing to do if cache only requested.
        if (cacheOnly) {
            return gifInfo;
        }

        boolean needRefresh = false;
        boolean updateStorage = false;

        final GifInfo oldGifInfo = gifInfo;
        if (gifInfo != null) {
            final long now = System.currentTimeMillis();
            // 1296000000 ms is 15 × 86400000 ms. Example: stored at day 0 and read at day 16,
            // timestamp + 15 days < now, so a refresh is needed; a timestamp ahead of now also
            // triggers one.
            if (gifInfo.timestamp > now || (gifInfo.timestamp + 1296000000L) < now) {
                needRefresh = true;
            }

            if (needRefresh && NetworkChecker.isCachedConnected()) {
                Logger.info("the gifInfo expired in 15 days, reload from server: "
                    + id + ", current: " + now + ", gifInfo: " + gifInfo.timestamp);
                gifInfo = null;
            }
        }

        if (gifInfo == null && NetworkChecker.isCachedConnected()) {
            GiphyInfo info = null;
            try {
                info = GiphyApi.fetchByIds(id);
            } catch (Throwable t) {
                Logger.infoWithThrowable("failed to load giffy id meta for: " + id, t);
            }
            if (info != null && info.gifs != null) {
                Logger.info("gifInfo for giphy: " + id + " loaded from network, " + info.gifs.size());
                // fetchByIds may return several gifs, so the one whose id matches is taken.
                for (GifInfo info2:info.gifs) {
                    if (id.equals(info2.id)) {
                        gifInfo = info2;
                        updateStorage = true;
                        break;
                    }
                }
            }
            if (updateStorage) {
                this.storage.put("key.sticker.giffy.GIFINFO_ITEM-" + id, gifInfo);
                // When the full-image URL changed, the cached bytes under
                // key.sticker.giffy.GIF_BYTES-<raw id>, the key getBytesKey builds for GIPHY/ ids,
                // are dropped from both caches so the next download fetches the new image.
                if (oldGifInfo != null &&
                    !TextUtils.equals(oldGifInfo.images.getFullImage().url, gifInfo.images.getFullImage().url)) {
                    String cacheId = "key.sticker.giffy.GIF_BYTES-" + id;
                    this.diskCache.remove(cacheId);
                    this.memCache.remove(cacheId);
                }
            }
        }

        if (gifInfo == null) {
            Logger.info("unable to load giffy meta data, failed");
        }

        return gifInfo;
    }

    /**
     * Batch form of loadGifInfo's refresh: ids missing, unreadable, stale or future-dated are
     * fetched in one GiphyApi call. Each returned GifInfo replaces the stored one, and cached
     * bytes are evicted when its full-image URL changed. Returns true only when that call returned
     * a gif list; false for no ids, nothing to refresh or a failed fetch.
     */
    public boolean refreshGifInfos(String ... ids) {
        ThreadUtils.ensureNonUiThread();
        if (ids == null || ids.length == 0) {
            return false;
        }

        final long now = System.currentTimeMillis();
        final CellAdapter<String> needRefreshList = new CellAdapter<>(ids.length);
        for (String id:ids) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }

            GifInfo gifInfo = null;
            try {
                gifInfo = (GifInfo) this.storage.get("key.sticker.giffy.GIFINFO_ITEM-" + id, (Externalizable) null);
            } catch (Throwable t) {
                Logger.info("failed to load existing gifinfo: " + id);
            }

            if (gifInfo != null) {
                if (gifInfo.timestamp > now || (gifInfo.timestamp + 1296000000L) < now) {
                    needRefreshList.add(id);
                }
            } else {
                // Unreadable entries arrive here as null and are refetched; unlike loadGifInfo,
                // they are not deleted first.
                needRefreshList.add(id);
            }
        }

        // now all gifInfo loaded. fetch remote data if any
        if (!needRefreshList.isEmpty()) {
            GiphyInfo info = null;
            try {
                info = GiphyApi.fetchByIds(needRefreshList.toArray(new String[needRefreshList.size()]));
            } catch (Throwable t) {
                Logger.infoWithThrowable("failed to load gif meta", t);
            }
            if (info != null && info.gifs != null) {
                GifInfo oldGifInfo;
                for (GifInfo gifInfo:info.gifs) {
                    oldGifInfo = null;
                    try {
                        oldGifInfo = (GifInfo) this.storage.get("key.sticker.giffy.GIFINFO_ITEM-" + gifInfo.id, (Externalizable) null);
                    } catch (Throwable t) {
                        // ignore
                    }
                    this.storage.put("key.sticker.giffy.GIFINFO_ITEM-" + gifInfo.id, gifInfo);

                    if (oldGifInfo != null &&
                        !TextUtils.equals(oldGifInfo.images.getFullImage().url, gifInfo.images.getFullImage().url)) {
                        String cacheId = "key.sticker.giffy.GIF_BYTES-" + gifInfo.id;
                        this.diskCache.remove(cacheId);
                        this.memCache.remove(cacheId);
                    }
                }

                Logger.info("needRefresh: " + needRefreshList.size() + ", refreshed: " + info.gifs);
                return true;
            }
        }

        return false;
    }

    /**
     * Serves trending GIFs from storage unless a refresh is due and the network is up. A refresh
     * stores TIME_STAMP and TRENDING_COUNT even when nothing came back, so an empty fetch stores a
     * count of 0. Returns the fresh array, null after an empty fetch, or the stored entries,
     * possibly as an empty array.
     */
    public GifInfo[] getTrendingGifs() {
        ThreadUtils.ensureNonUiThread();
        final long now = System.currentTimeMillis();
        long timeStamp = this.storage.get("key.sticker.giffy.TIME_STAMP", 0L);
        int size = this.storage.get("key.sticker.giffy.TRENDING_COUNT", 0);

        // The first test is true only when the count is 0 and the last fetch was under 60000 ms
        // ago. Example: a fetch at t stores count 0; a call at t+30 s refetches; at t+2 min the
        // second test finds t within the last 86400000 ms, so the stored empty list is returned
        // until a day has passed. With no stored time (0) the second test makes the first call
        // fetch.
        boolean needUpdate = ((timeStamp == 0 || size == 0) && now > timeStamp && now < timeStamp + 60000L);

        // update trending every day
        if (!needUpdate) {
            needUpdate = !(now >= timeStamp && timeStamp + 86400000L >= now);
        }

        // update now if has connection
        if (!needUpdate || !NetworkChecker.isCachedConnected()) {

            // The count is re-read; entries that no longer deserialize are skipped, so the array
            // can be shorter than the count.
            size = this.storage.get("key.sticker.giffy.TRENDING_COUNT", 0);
            final CellAdapter<GifInfo> gifInfoAdapter = new CellAdapter<>();
            for (int i = 0; i < size; i++) {
                GifInfo gifInfo = (GifInfo) this.storage.get("key.sticker.giffy.TRENDING_ENTRY-" + i, (Externalizable) null);
                if (gifInfo != null) {
                    gifInfoAdapter.addLast(gifInfo);
                }
            }

            return gifInfoAdapter.toArray(new GifInfo[gifInfoAdapter.size()]);
        }

        GiphyInfo info = null;

        try {
            info = GiphyApi.fetchTrending(30, "");
        } catch (Throwable t) {
            Logger.infoWithThrowable("failed to load trending gifs", t);
        }

        if (info == null || info.gifs.isEmpty()) {
            size = 0;
        } else {
            size = info.gifs.size();
        }

        this.storage.put("key.sticker.giffy.TIME_STAMP", now);
        this.storage.put("key.sticker.giffy.TRENDING_COUNT", size);

        for (int i = 0; i < size; i++) {
            GifInfo gifInfo = info.gifs.get(i);
            // Each trending GIF is also stored as a GIFINFO_ITEM, so loadGifInfo finds it without
            // a network call.
            this.storage.put("key.sticker.giffy.TRENDING_ENTRY-" + i, gifInfo);
            this.storage.put("key.sticker.giffy.GIFINFO_ITEM-" + gifInfo.id, gifInfo);
        }

        if (size > 0) {
            return info.gifs.toArray(new GifInfo[size]);
        } else {
            return null;
        }
    }

    /**
     * Downloads GIF bytes for a raw GIPHY id into memCache under cacheId. Returns false without
     * metadata and true at once when either cache already has cacheId. Progress and completion are
     * posted to the callback on the main thread; the result is what the response handler left in
     * the holder, FALSE by default.
     */
    private boolean downloadGifBytes(final String id, final String cacheId, final int type, final StickerCallback callback) {
        ThreadUtils.ensureNonUiThread();
        final GifInfo gifInfo = getGifInfo(id);
        if (gifInfo == null) {
            return false;
        }

        if (this.memCache.contains(cacheId)) {
            return true;
        }

        if (this.diskCache.contains(cacheId)) {
            return true;
        }

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Boolean.FALSE);

        ResponseCallback l = new ResponseCallback() {

            boolean debug = BuildInfo.isDebugBuild() && DalvenoApplication.debugEnabled;
            int lastReport = 0;

            @Override
            public void onProgress(String url, final int from, final long current, final long total) {

                // Percentage of bytes received; 512 of 2048 gives 25. A report goes out only when
                // the percentage rises, so a download sends at most 100 of them.
                int percentage = (int)((current * 100) / total);

                if (this.lastReport >= percentage) {
                    return;
                }

                this.lastReport = percentage;

                if (callback != null) {
                    // Cancellation is signalled by throwing a RuntimeException out of onProgress;
                    // isCancelled is asked with the request url, not the sticker id.
                    if (callback.isCancelled(url)) {
                        throw new RuntimeException("pause download task");
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (from != 1) {
                                callback.onProgress(id, type, true, current, total);
                            } else {
                                callback.onProgress(id, type, false, current, total);
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(int from, HttpResponse res) {

                if (from == 0 || from == 1) {

                    boolean done = false;
                    // save before check
                    synchronized (byteCache) {
                        byteCache.remove(cacheId);
                    }

                    try {
                        done = StickerManager.this.memCache.putStream(cacheId, new BufferedInputStream(res.stream, 32768));
                        holder.getAndSet(done);
                    } catch (Throwable t) {
                        done = false;
                        Logger.info("failed to save downloaded gif: " + cacheId);
                        StickerManager.this.memCache.remove(cacheId);
                    }

                    String mime = StickerManager.this.memCache.getMimeType(cacheId);
                    // An empty MIME type means the stored data is not a recognised image; it is
                    // deleted and the result forced to false.
                    if (TextUtils.isEmpty(mime)) {
                        // delete this image
                        StickerManager.this.memCache.remove(cacheId);
                        Logger.info("bad mime type for downloaded image: " + cacheId);
                        done = false;
                        holder.getAndSet(Boolean.FALSE);
                    }

                    if (callback != null) {
                        final boolean isFinished = done;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDone(id, type, isFinished);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {

                Logger.info("download giffy image failed: " + res.url);

                if (callback != null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDone(id, type, false);
                        }
                    });
                }

            }
        };

        String downloadUrl = null;
        // TYPE_GIFFY_PREVIEW is not downloaded at all. TYPE_GIFFY_BYTES uses the preview URL and,
        // when that is empty, falls through to the full-image URL that the store types use.
        switch (type) {
            case StickerManager.TYPE_GIFFY_PREVIEW:
                return false;
            case StickerManager.TYPE_GIFFY_BYTES:
            {
                downloadUrl = gifInfo.images.preview.url;
                if (!TextUtils.isEmpty(downloadUrl)) {
                    break;
                }
            }
            case StickerManager.TYPE_STORE_STICKER:
            case StickerManager.TYPE_STORE_STICKER_BYTES:
                downloadUrl = gifInfo.images.getFullImage().url;
                break;
            default:
                break;
        }

        // do request
        HttpClient client = HttpClient.getInstance();
        client.request(downloadUrl, l, -1L, -1L, 34);

        Object result = holder.get();

        if (result != null && (result instanceof Boolean)) {
            return (Boolean) result;
        } else {
            return false;
        }
    }

    /**
     * Fetches and stores the item's detail first, so a PKG/ download needs a logged-in user and a
     * server record; then downloads with TYPE_STICKER_STORE as the limit. The ApiException thrown
     * when offline becomes false.
     */
    private boolean downloadStoreSticker(String stickerId, final String rawCacheId, final int type, final StickerCallback callback) {
        final StoreDetailItem itemDetail = fetchStoreItemDetail(stickerId);
        if (itemDetail==null) {
            return false;
        }

        saveItemDetail(stickerId, itemDetail);

        try {
            return doDownloadSticker(stickerId, rawCacheId, type, callback, TYPE_STICKER_STORE);
        } catch (Throwable t) {
            Logger.infoWithThrowable("failed to download sticker: " + stickerId, t);
            return false;
        }
    }

    /**
     * Looks up one sticker with findbystickerid and returns the first element of response.info as
     * a StoreDetailItem. The holder starts empty, so no login, a code other than 200, an empty
     * array or a parse error all give null.
     */
    public StoreDetailItem fetchStoreItemDetail(String id) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return null;
        }

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);


        // make url
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/%s/findbystickerid?n=%s&c=%s&stickerids=%s",
                        URLEncoder.encode(le.hid), nParam, cParam, URLEncoder.encode(id)));


        final ResultHolder holder = new ResultHolder();

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, int type, long current, long total) {
            }

            @Override
            public void onResponse(int type, HttpResponse res) {

                // 不管是从缓存中获取还是从网络获取，都有可能走到这个地方
                if (type == 0 || type == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);
                    try {
                        JsonResponse resp = JsonResponse.parse(jsonString);
                        if (resp.header.responseCode == 200) {
                            Object object = resp.getResponse(1);
                            if(object != null && object instanceof JSONObject) {

                                JSONArray itemsArray = ((JSONObject) object).optJSONArray("info");
                                if (itemsArray.length() > 0) {
                                    JSONObject jsonItemObj = itemsArray.getJSONObject(0);
                                    StoreDetailItem it = StoreDetailItem.fromJson(jsonItemObj);
                                    if (it != null) {
                                        holder.getAndSet(it);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.info("got exception:" + e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                String jsonString = ResponseDecoder.readLines(res.stream);
                Logger.info("reason:" + reason + ", json:" + jsonString);
            }
        };

        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, l, -1L, -1L, 32);

        if (holder.get() != null && holder.get() instanceof StoreDetailItem) {
            return (StoreDetailItem)holder.get();
        }

        return null;
    }

    /**
     * UGC/ route: downloads without a detail lookup, with TYPE_STICKER_EVBENEX (3) as the limit.
     */
    private boolean downloadSticker(String stickerId, String cacheId, int type, StickerCallback callback) {
        try {
            return doDownloadSticker(stickerId, cacheId, type, callback, TYPE_STICKER_EVBENEX);
        } catch (Throwable t) {
            Logger.infoWithThrowable("failed to download sticker: " + stickerId, t);
            return false;
        }
    }

    /**
     * Downloads a PKG/ or UGC/ sticker from the downurl endpoint into memCache under cacheId.
     * Checks run in order: kind, cache hits (true with no network), connectivity (throws
     * ApiException with statusNo -1), then login (false). A kind that differs from limitType is
     * only logged.
     */
    private boolean doDownloadSticker(final String stickerId, final String cacheId, final int type,
        final StickerCallback callback, final int limitType) throws ApiException {
        ThreadUtils.ensureNonUiThread();
        final int stickerType = getStickerType(stickerId);
        if (stickerType != STICKER_TYPE_PACKAGE && stickerType != STICKER_TYPE_UGC) {
            Logger.info("bad type for sticker: " + stickerId + ", type = " + stickerType
                + ", limit = " + limitType);
            return false;
        }

        if (stickerType != limitType) {
            Logger.info("bad type for sticker: " + stickerId + ", type = " + stickerType
                + ", limit = " + limitType);
        }

        if (this.memCache.contains(cacheId)) {
            return true;
        }

        if (this.diskCache.contains(cacheId)) {
            return true;
        }

        ApiException apiException = new ApiException();
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return false;
        }

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        // make url
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
            String.format(Locale.ENGLISH, "/uc/sticker/%s/downurl?stickerid=%s&n=%s&c=%s",
                URLEncoder.encode(le.hid), URLEncoder.encode(stickerId), nParam, cParam));

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Boolean.FALSE);

        ResponseCallback l = new ResponseCallback() {

            boolean debug = BuildInfo.isDebugBuild() && DalvenoApplication.debugEnabled;
            int lastReport = 0;

            @Override
            public void onProgress(String url, final int from, final long current, final long total) {

                int percentage = (int)((current * 100) / total);

                if (this.lastReport >= percentage) {
                    return;
                }

                this.lastReport = percentage;

                if (callback != null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (from != 1) {
                                callback.onProgress(stickerId, type, true, current, total);
                            } else {
                                callback.onProgress(stickerId, type, false, current, total);
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(int from, HttpResponse res) {

                if (from == 0 || from == 1) {

                    // save before check
                    synchronized (byteCache) {
                        byteCache.remove(cacheId);
                    }

                    boolean done = false;
                    try {
                        StickerManager.this.memCache.putStream(cacheId, new BufferedInputStream(res.stream, 32768));
                        // Success is recorded once putStream returns without throwing; the MIME
                        // check below can still turn it into failure.
                        holder.getAndSet(Boolean.TRUE);
                        done = true;
                    } catch (Throwable t) {
                        Logger.info("failed to save downloaded sticker: " + cacheId);
                        StickerManager.this.memCache.remove(cacheId);
                    }

                    String mime = StickerManager.this.memCache.getMimeType(cacheId);
                    if (TextUtils.isEmpty(mime)) {
                        // delete this image
                        StickerManager.this.memCache.remove(cacheId);
                        Logger.info("bad mime type for downloaded image: " + cacheId);
                        done = false;
                        holder.getAndSet(Boolean.FALSE);
                    }

                    if (callback != null) {
                        final boolean isFinished = done;
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDone(stickerId, type, isFinished);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                Logger.info("download sticker image failed: " + res.url);

                if (callback != null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDone(stickerId, type, false);
                        }
                    });
                }

            }
        };

        // do request
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, l, -1L, -1L, 34);

        Object result = holder.get();

        if (result != null && (result instanceof Boolean)) {
            return (Boolean) result;
        } else {
            return false;
        }
    }


    /**
     * Receives progress and completion of downloads: downloadPackage passes the package id with
     * type 0, the sticker downloads pass the sticker id and resource type. Every call in this
     * class is posted to the main thread; isCancelled is consulted only by downloadGifBytes.
     */
    public interface StickerCallback {
        public void onDone(Object id, int type, boolean success);

        public void onProgress(Object id, int type, boolean success, long current, long total);

        public boolean isCancelled(Object id);
    }

    /**
     * Kind codes returned by getStickerType: PACKAGE 1, GIFFY 2, UGC 3. TYPE_STICKER_STORE and
     * TYPE_STICKER_EVBENEX reuse 1 and 3 as the limit argument of doDownloadSticker.
     */
    public static final int STICKER_TYPE_GIFFY = 2;

    public static final int STICKER_TYPE_UGC = 3;

    public static final int STICKER_TYPE_PACKAGE = 1;

    public static final int TYPE_STICKER_EVBENEX = 3;
    public static final int TYPE_STICKER_STORE = 1;

    /**
     * Adds the GIPHY/ prefix unless present: "abc" and "GIPHY/abc" both give "GIPHY/abc"; null or
     * empty gives null.
     */
    public static String toGiphyId(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        if (id.startsWith("GIPHY/")) {
            return id;
        }

        return "GIPHY/" + id;
    }

    /**
     * Adds the PKG/ prefix unless present: "abc" gives "PKG/abc"; null or empty gives null.
     */
    public static String toPackageId(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        if (id.startsWith("PKG/")) {
            return id;
        }

        return "PKG/" + id;
    }

    /**
     * Classifies by prefix: PKG/ 1, GIPHY/ 2, UGC/ 3, anything else -1 with an error log. Ids of
     * four characters or fewer, and null, are rejected first, so "PKG/" and "UGC/" alone give -1,
     * while "GIPHY/" alone (six characters) passes as 2 with an empty raw id.
     */
    public int getStickerType(String id) {

        if (id == null || id.length() <= 4) {
            return -1;
        }

        switch (id.charAt(0)) {
            case 'P':
            {
                if (id.startsWith("PKG/")) {
                    return STICKER_TYPE_PACKAGE;
                } else {
                    Logger.error("bad stickerId: " + id);
                    return -1;
                }
            }
            case 'U':
            {
                if (id.startsWith("UGC/")) {
                    return STICKER_TYPE_UGC;
                } else {
                    Logger.error("bad stickerId: " + id);
                    return -1;
                }
            }
            case 'G':
            {
                if (id.startsWith("GIPHY/")) {
                    return STICKER_TYPE_GIFFY;
                } else {
                    Logger.error("bad stickerId: " + id);
                    return -1;
                }
            }
            default:
                Logger.error("bad stickerId: " + id);
                return -1;
        }
    }

    /**
     * Resource types for the cache methods below: two GIPHY kinds keyed by getPreviewKey and two
     * store kinds keyed by getBytesKey.
     */
    public static final int TYPE_GIFFY_PREVIEW = 1;
    public static final int TYPE_GIFFY_BYTES = 2;
    public static final int TYPE_STORE_STICKER = 3;
    public static final int TYPE_STORE_STICKER_BYTES = 4;

    /**
     * Key combining resource type and full id: type 2 with "GIPHY/abc" gives "key.bmp.STICKER.2 |
     * GIPHY/abc". Invalid ids give an empty string, which the public cache methods below treat as
     * a reason to stop.
     */
    String getPreviewKey(int type, String id) {

        final int stickerType = getStickerType(id);

        if (stickerType <= 0) {
            return "";
        }

        return "key.bmp.STICKER." + type + " | " + id;
    }

    /**
     * Bytes key used when favorites move between caches; the type argument has no effect on
     * getBytesKey.
     */
    String getGifBytesKey(String id) {
        return getBytesKey(-1, id);
    }

    /**
     * Key for a sticker's full bytes, chosen by kind; type is ignored. PKG/ and UGC/ keep the
     * whole id, GIPHY/ drops its prefix: "GIPHY/abc" gives "key.sticker.giffy.GIF_BYTES-abc", the
     * same key loadGifInfo and refreshGifInfos evict by raw id.
     */
    String getBytesKey(int type, String id) {
        final int stickerType = getStickerType(id);

        switch (stickerType) {
            case STICKER_TYPE_PACKAGE:
                return "key.sticker.evbenex.GIF_BYTES-" + id;

            case STICKER_TYPE_GIFFY:
                return "key.sticker.giffy.GIF_BYTES-" + id.substring(GIPHY_PREFIX_LENGTH);

            case STICKER_TYPE_UGC:
                return "key.sticker.ugc.GIF_BYTES-" + id;

            default:
                return "";
        }
    }

    /**
     * Only GIPHY/ ids are stripped ("GIPHY/abc" gives "abc"); PKG/ and UGC/ ids come back
     * unchanged and invalid ids give an empty string.
     */
    public String toRawId(String id) {
        final int stickerType = getStickerType(id);

        if (stickerType < 0) {
            return "";
        }

        switch (stickerType) {
            case STICKER_TYPE_PACKAGE:
                return id;

            case STICKER_TYPE_GIFFY:
                return id.substring(GIPHY_PREFIX_LENGTH);

            case STICKER_TYPE_UGC:
                return id;

            default:
                return id;
        }
    }

    /**
     * Takes the segment between PKG/ and the next slash: "PKG/pack1/s7" gives "pack1". The prefix
     * is not checked, and a second slash is required; without it indexOf returns -1 and substring
     * throws StringIndexOutOfBoundsException.
     */
    public String getPackageIdOf(String stickerId) {
        final String rawStickerId = stickerId.substring(PKG_PREFIX_LENGTH);
        return rawStickerId.substring(0, rawStickerId.indexOf("/"));
    }

    /**
     * Copies a sticker's bytes from memCache to diskCache. Returns false for an invalid id or
     * bytes absent from memCache, and true when diskCache already has them. Weakly held bytes are
     * written directly while still reachable; otherwise memCache is streamed and the stream closed
     * after the copy.
     */
    boolean copyToPermanent(String id) {
        final String cacheId = getGifBytesKey(id);
        if (TextUtils.isEmpty(cacheId)) {
            return false;
        }

        if (!this.memCache.contains(cacheId)) {
            return false;
        }

        if (this.diskCache.contains(cacheId)) {
            return true;
        }

        final WeakReference<byte[]> ref;
        boolean result = false;

        synchronized (this.byteCache) {
            ref = this.byteCache.get(cacheId);
        }

        byte[] bytes = ref == null ? null : ref.get();
        if (bytes != null) {
            result = this.diskCache.putBytes(cacheId, bytes, 0, bytes.length);
        } else {

            InputStream is = this.memCache.openStream(cacheId);
            result = this.diskCache.putStream(cacheId, is);
            AppContext.closeQuietly(is);
        }

        return result;
    }

    /**
     * Moves bytes out of diskCache into memCache; removeFavorite calls it after unlisting a
     * sticker.
     */
    boolean moveToCache(String id) {
        return removeSticker(id, true);
    }

    /**
     * Needs the bytes in diskCache, else returns false. If memCache already has them, only the
     * disk copy is removed (when moveToCache is true) and true returned. Otherwise they are copied
     * into memCache from the weak byte map or a disk stream, the disk copy is removed when
     * moveToCache is true, and the copy's result is returned.
     */
    boolean removeSticker(String id, boolean moveToCache) {
        final String cacheId = getGifBytesKey(id);
        if (TextUtils.isEmpty(cacheId)) {
            return false;
        }

        if (!this.diskCache.contains(cacheId)) {
            return false;
        }

        if (this.memCache.contains(cacheId)) {
            if (moveToCache) {
                this.diskCache.remove(cacheId);
            }

            return true;
        }

        final WeakReference<byte[]> ref;
        boolean result = false;

        synchronized (this.byteCache) {
            ref = this.byteCache.get(cacheId);
        }

        byte[] bytes = ref == null ? null : ref.get();
        if (bytes != null) {
            result = this.memCache.putBytes(cacheId, bytes, 0, bytes.length);
        } else {

            InputStream is = this.diskCache.openStream(cacheId);
            result = this.memCache.putStream(cacheId, is);
            AppContext.closeQuietly(is);
        }

        if (moveToCache) {
            this.diskCache.remove(cacheId);
        }

        return result;
    }

    /**
     * Non-blocking lookup that downloads nothing and opens no archive. Preview types read the
     * in-memory bitmap getters under the preview key and TYPE_STORE_STICKER does the same under
     * the bytes key; TYPE_STORE_STICKER_BYTES builds a GifDrawable from weakly held bytes. Invalid
     * ids, other types or a miss give null.
     */
    public Drawable getDrawable(int type, String id) {

        final String previewKey = getPreviewKey(type, id);
        final String bytesKey = getBytesKey(type, id);

        if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
            return null;
        }

        switch (type) {
            case TYPE_GIFFY_PREVIEW:
            case TYPE_GIFFY_BYTES: {
                Bitmap memoryBitmap = this.memCache.getMemoryBitmap(previewKey);
                if (memoryBitmap == null) {
                    memoryBitmap = this.diskCache.getFromMemory(previewKey);
                }
                if (memoryBitmap != null) {
                    return new BitmapDrawable(AppContext.get().getResources(), memoryBitmap);
                }
                return null;
            }

            case TYPE_STORE_STICKER_BYTES: {
                // Returns null on the UI thread; getDrawableWithDownload is the path that can load
                // these bytes off it.
                if (ThreadUtils.isUiThread()) {
                    return null;
                }

                byte[] bytes = null;
                final WeakReference<byte[]> ref;

                synchronized (this.byteCache) {
                    ref = this.byteCache.get(bytesKey);
                }

                if (ref != null) {
                    bytes = ref.get();
                }

                // Bytes collected by the garbage collector, or never placed in byteCache, give
                // null.
                if (bytes == null) {
                    return null;
                }

                GifDrawable gifDrawable = null;
                GifDrawableBuilder builder = new GifDrawableBuilder();
                try {
                    gifDrawable = builder.from(bytes).setCache(true).build();
                } catch (Throwable t) {
                    Logger.infoWithThrowable(
                        "bad gif: " + bytes + ", length: " + bytes.length,
                        t);
                    gifDrawable = null;
                }

                return gifDrawable;
            }

            case TYPE_STORE_STICKER: {
                Bitmap memoryBitmap = this.memCache.getMemoryBitmap(bytesKey);
                if (memoryBitmap == null) {
                    memoryBitmap = this.diskCache.getFromMemory(bytesKey);
                }
                if (memoryBitmap != null) {
                    return new BitmapDrawable(AppContext.get().getResources(), memoryBitmap);
                }
                return null;
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Blocking lookup that must run off the UI thread. It tries memCache then diskCache and, for a
     * PKG/ sticker whose package is active and whose item is known, reads the image out of the
     * installed package archive and caches it in memCache. No network request is made; a miss
     * gives null.
     */
    public Drawable getDrawableWithDownload(int type, String id) {
        ThreadUtils.ensureNonUiThread();
        final String previewKey = getPreviewKey(type, id);
        final String bytesKey = getBytesKey(type, id);

        if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
            return null;
        }

        final int stickerType = getStickerType(id);
        // For PKG/ ids the stored package detail, the package's parsed JSON and the item record
        // are looked up once for every branch; file names from the JSON, when found, take
        // precedence over the item's.
        String packageId = stickerType == STICKER_TYPE_PACKAGE ? getPackageIdOf(id) : null;

        StoreDetailEntry entry = null;
        StoreDetailItem item = null;
        StickerPackage jsonPackage = null;
        Sticker stickerPj = null;
        if (stickerType == STICKER_TYPE_PACKAGE) {
            if (!TextUtils.isEmpty(packageId)) {
                entry = getPackageDetail(packageId);
                if (entry != null) {
                    jsonPackage = getPackageInfo(packageId, entry.version);
                    item = entry.findStickerById(id);
                }
                if (jsonPackage != null) {
                    stickerPj = jsonPackage.findSticker(id);
                }
            }
        }

        switch (type) {
            case TYPE_GIFFY_PREVIEW:
            case TYPE_GIFFY_BYTES: {
                Bitmap memoryBitmap = this.memCache.getBitmap(previewKey);
                if (memoryBitmap == null) {
                    memoryBitmap = this.diskCache.getBitmap(previewKey);
                }

                boolean packageActive = false;
                // packageId is null for non-PKG/ ids, so this scan leaves packageActive false for
                // them.
                String[] activeIds = getActivePackageIds();
                for (String tmp : activeIds) {
                    if (tmp.equals(packageId)) {
                        packageActive = true;
                        break;
                    }
                }

                if (stickerType == STICKER_TYPE_PACKAGE && memoryBitmap == null && packageActive && item != null) {
                    // PNG items read the JSON's thumbnail name, else the item's file name; GIF
                    // items get no preview here.
                    if (item.contentType.indexOf("png") >= 0) {
                        String fileName = stickerPj != null ? stickerPj.thumbnailName : item.fileName;
                        InputStream is = openPackageEntryQuiet(packageId, entry.version, fileName);
                        if (is != null) {
                            this.memCache.putStream(previewKey, is);
                            memoryBitmap = this.memCache.getBitmap(previewKey);
                            AppContext.closeQuietly(is);
                        }
                    }
                }

                if (memoryBitmap != null) {
                    return new BitmapDrawable(AppContext.get().getResources(), memoryBitmap);
                }

                return null;
            }
            case TYPE_STORE_STICKER_BYTES: {
                byte[] bytes = null;
                final WeakReference<byte[]> ref;

                synchronized (this.byteCache) {
                    ref = this.byteCache.get(bytesKey);
                }

                if (ref != null) {
                    bytes = ref.get();
                }

                if (bytes == null) {
                    bytes = this.memCache.getBytes(bytesKey);
                }
                if (bytes == null) {
                    bytes = this.diskCache.getBytes(bytesKey);
                }

                if (item != null) {
                    Logger.info("item.contentType:" + item.contentType + ",item.id:" + item.stickerId);
                }

                boolean packageActive = false;
                String[] activeIds = getActivePackageIds();
                for (String tmp : activeIds) {
                    if (tmp.equals(packageId)) {
                        packageActive = true;
                        break;
                    }
                }

                if (stickerType == STICKER_TYPE_PACKAGE && bytes == null && packageActive && item != null) {
                    // Only GIF items are read from the archive for this type, and the stream is
                    // opened under item.packageId.
                    if (item.contentType.indexOf("gif") >= 0) {
                        InputStream is = openPackageEntry(item.packageId, entry.version, item.fileName);
                        if (is != null) {
                            this.memCache.putStream(bytesKey, is);
                            bytes = this.memCache.getBytes(bytesKey);
                            AppContext.closeQuietly(is);
                        }
                    }
                }

                if (bytes == null) {
                    return null;
                }


                GifDrawable gifDrawable = null;
                GifDrawableBuilder builder = new GifDrawableBuilder();
                try {
                    gifDrawable = builder.from(bytes).setCache(true).build();
                } catch (Throwable t) {
                    Logger.infoWithThrowable(
                            "bad gif: " + bytes + ", length: " + bytes.length,
                            t);
                    gifDrawable = null;
                }

                // Bytes that decoded into a GifDrawable are kept in byteCache, which lets the
                // non-blocking getDrawable serve them while they stay reachable.
                if (gifDrawable != null) {
                    synchronized (this.byteCache) {
                        this.byteCache.put(bytesKey, new WeakReference<byte[]>(bytes));
                    }
                }

                return gifDrawable;
            }

            case TYPE_STORE_STICKER: {
                Bitmap memoryBitmap = this.memCache.getBitmap(bytesKey);
                if (memoryBitmap == null) {
                    memoryBitmap = this.diskCache.getBitmap(bytesKey);
                }

                boolean packageActive = false;
                String[] activeIds = getActivePackageIds();
                for (String tmp : activeIds) {
                    if (tmp.equals(packageId)) {
                        packageActive = true;
                        break;
                    }
                }

                if (item != null) {
                    Logger.info("item.contentType:" + item.contentType);
                }

                if (stickerType == STICKER_TYPE_PACKAGE && memoryBitmap == null && packageActive && item != null) {

                    if (item.contentType.indexOf("png") >= 0) {
                        String fileName = stickerPj != null ? stickerPj.imgName : item.fileName;
                        InputStream is = openPackageEntryQuiet(packageId, entry.version, fileName);
                        if (is != null) {
                            this.memCache.putStream(bytesKey, is);
                            memoryBitmap = this.memCache.getBitmap(bytesKey);
                            AppContext.closeQuietly(is);
                        }
                    }
                }

                if (memoryBitmap != null) {

                    return new BitmapDrawable(AppContext.get().getResources(), memoryBitmap);
                }

                return null;
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Returns raw cached bytes for a resource type, building the GIPHY preview on demand; null for
     * invalid ids, other types or a miss. May read package archives, so it can block.
     */
    public byte[] getBytes(int type, String id) {
        final String previewKey = getPreviewKey(type, id);
        final String bytesKey = getBytesKey(type, id);

        if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
            return null;
        }

        final int stickerType = getStickerType(id);
        String packageId = stickerType == STICKER_TYPE_PACKAGE ? getPackageIdOf(id) : null;

        StoreDetailEntry entry = null;
        StoreDetailItem item = null;
        StickerPackage jsonPackage = null;
        if (stickerType == STICKER_TYPE_PACKAGE) {
            if (!TextUtils.isEmpty(packageId)) {
                entry = getPackageDetail(packageId);
                if (entry != null) {
                    jsonPackage = getPackageInfo(packageId, entry.version);
                    item = entry.findStickerById(id);
                }
                if (jsonPackage != null) {
                    jsonPackage.findSticker(id);
                }
            }
        }

        switch (type) {
            case TYPE_GIFFY_PREVIEW: {
                // A missing preview is made from the full bytes: a bitmap sampled with argument
                // 256 from memCache or diskCache, compressed to JPEG at quality 25 and stored in
                // memCache under the preview key for the next call.
                byte[] bytes = this.memCache.getBytes(previewKey);
                if (bytes == null) {
                    Bitmap bitmap = this.memCache.loadSampledBitmap(bytesKey, false, 256);
                    if (bitmap == null) {
                        bitmap = this.diskCache.loadBitmapSampled(bytesKey, false, 256);
                    }
                    if (bitmap != null) {
                        bytes = BitmapUtil.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 25);
                        this.memCache.putBytes(previewKey, bytes, 0, bytes.length);
                    }
                }

                return bytes;
            }

            // Bytes of this type live under the preview key, where downloadIfMissing stores
            // TYPE_GIFFY_BYTES downloads.
            case TYPE_GIFFY_BYTES: {
                byte[] bytes = this.memCache.getBytes(previewKey);
                if (bytes == null) {
                    bytes = this.diskCache.getBytes(previewKey);
                }

                return bytes;
            }

            case TYPE_STORE_STICKER_BYTES:
            case TYPE_STORE_STICKER: {

                byte[] bytes = this.memCache.getBytes(bytesKey);
                if (bytes == null) {
                    bytes = this.diskCache.getBytes(bytesKey);
                }

                boolean packageActive = false;
                String[] activeIds = getActivePackageIds();
                for (String tmp : activeIds) {
                    if (tmp.equals(packageId)) {
                        packageActive = true;
                        break;
                    }
                }

                // Active PKG/ stickers missing from both caches are read from the archive when the
                // item is a GIF or PNG, then cached in memCache.
                if (stickerType == STICKER_TYPE_PACKAGE && bytes == null && packageActive && item != null) {
                    if (item.contentType.indexOf("gif") >= 0 || item.contentType.indexOf("png") >= 0) {
                        InputStream is = openPackageEntry(item.packageId, entry.version, item.fileName);
                        if (is != null) {
                            this.memCache.putStream(bytesKey, is);
                            bytes = this.memCache.getBytes(bytesKey);
                            AppContext.closeQuietly(is);
                        }
                    }
                }
                return bytes;
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Same lookup order as getBytes but returns a length: -1 for invalid ids or types, the
     * memCache length when positive, else the disk size. The preview case may build and cache the
     * JPEG preview just to measure it; with no source bitmap it returns memCache's length as read.
     */
    public int getSize(int type, String id) {

        final String previewKey = getPreviewKey(type, id);
        final String bytesKey = getBytesKey(type, id);

        if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
            return -1;
        }

        switch (type) {
            case TYPE_GIFFY_PREVIEW: {
                int size = this.memCache.getLength(previewKey);
                if (size > 0) {
                    return size;
                }

                Bitmap bitmap = this.memCache.loadSampledBitmap(bytesKey, false, 256);
                if (bitmap == null) {
                    bitmap = this.diskCache.loadBitmapSampled(bytesKey, false, 256);
                }
                if (bitmap != null) {
                    byte[] bytes = BitmapUtil.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 25);
                    this.memCache.putBytes(previewKey, bytes, 0, bytes.length);
                    size = bytes.length;
                }

                return size;
            }

            case TYPE_GIFFY_BYTES: {
                int size = this.memCache.getLength(previewKey);
                if (size <= 0) {
                    size = this.diskCache.getSize(previewKey);
                }
                return size;
            }

            case TYPE_STORE_STICKER:
            case TYPE_STORE_STICKER_BYTES: {

                int size = this.memCache.getLength(bytesKey);
                if (size <= 0) {
                    size = this.diskCache.getSize(bytesKey);
                }

                return size;
            }

            default:
                return -1;
        }
    }

    /**
     * Writes to memCache only: GIPHY types under the preview key, store types under the bytes key;
     * false for invalid ids or other types.
     */
    public boolean writeBytes(int type, String id, byte[] bytes, int offset, int length) {
        final String previewKey = getPreviewKey(type, id);
        final String bytesKey = getBytesKey(type, id);

        if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
            return false;
        }

        switch (type) {
            case TYPE_GIFFY_PREVIEW:
            case TYPE_GIFFY_BYTES: {
                return this.memCache.putBytes(previewKey, bytes, offset, length);
            }

            case TYPE_STORE_STICKER_BYTES:
            case TYPE_STORE_STICKER: {
                return this.memCache.putBytes(bytesKey, bytes, offset, length);
            }

            default: {
                return false;
            }
        }
    }

    /**
     * Removes from memCache only, keyed like writeBytes, so a favorite's disk copy stays in place.
     */
    public boolean deleteBytes(int type, String id) {
        final String previewKey = getPreviewKey(type, id);
        final String bytesKey = getBytesKey(type, id);

        if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
            return false;
        }

        switch (type) {
            case TYPE_GIFFY_PREVIEW:
            case TYPE_GIFFY_BYTES: {
                return this.memCache.remove(previewKey);
            }

            case TYPE_STORE_STICKER_BYTES:
            case TYPE_STORE_STICKER: {
                return this.memCache.remove(bytesKey);
            }

            default: {
                return false;
            }
        }
    }

    /**
     * Answers without a network call. For a PKG/ sticker whose archive exists, GIF bytes and store
     * images count as present because they can be read from it. Otherwise GIPHY types and
     * TYPE_STORE_STICKER check either cache, and TYPE_STORE_STICKER_BYTES needs a cached entry
     * whose MIME type is image/gif.
     */
    public boolean hasBytes(int type, String id) {
        final String previewKey = getPreviewKey(type, id);
        final String bytesKey = getBytesKey(type, id);

        if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
            return false;
        }

        if (getStickerType(id) == STICKER_TYPE_PACKAGE) {
            String packageId = getPackageIdOf(id);
            if (!TextUtils.isEmpty(packageId)) {
                StoreDetailEntry entry = getPackageDetail(packageId);
                if (entry != null) {
                    StoreDetailItem item = entry.findStickerById(id);

                    if (item != null) {
                        if (type == StickerManager.TYPE_STORE_STICKER_BYTES && item.contentType.indexOf("gif") >= 0) {
                            if (hasPackageFile(packageId, entry.version)) {
                                return true;
                            }
                        } else if (type == StickerManager.TYPE_STORE_STICKER && hasPackageFile(packageId, entry.version)) {
                            return true;
                        }
                    }
                }
            }
        }

        switch (type) {
            case TYPE_GIFFY_PREVIEW:
            case TYPE_GIFFY_BYTES:
            {
                boolean result = this.memCache.contains(previewKey);
                if (!result) {
                    result = this.diskCache.contains(previewKey);
                }
                return result;
            }

            case TYPE_STORE_STICKER:
            {
                boolean result = this.memCache.contains(bytesKey);
                if (!result) {
                    result = this.diskCache.contains(bytesKey);
                }
                return result;
            }

            case TYPE_STORE_STICKER_BYTES:
            {
                String mime = this.memCache.getMimeType(bytesKey);
                if (TextUtils.isEmpty(mime)) {
                    mime = this.diskCache.getMimeType(bytesKey);
                }
                return "image/gif".equals(mime);
            }

            default:
                return false;
        }
    }

    /**
     * Fetches a resource only when hasBytes reports it absent. Types 2, 3 and 4 are accepted;
     * preview type 1 and others return false. The key is the preview key for TYPE_GIFFY_BYTES and
     * the bytes key otherwise, and the route follows the id's kind. Returns true when bytes were
     * present or the download succeeded.
     */
    public boolean downloadIfMissing(int type, String id, StickerCallback callback) {
        ThreadUtils.ensureNonUiThread();
        switch (type) {
            case TYPE_GIFFY_BYTES:
            case TYPE_STORE_STICKER:
            case TYPE_STORE_STICKER_BYTES:
            {
                final String previewKey = getPreviewKey(type, id);
                final String bytesKey = getBytesKey(type, id);

                if (TextUtils.isEmpty(previewKey) || TextUtils.isEmpty(bytesKey)) {
                    return false;
                }

                boolean hasBytes = hasBytes(type, id);
                if (!hasBytes) {
                    Logger.info("sticker bytes: " + id + " not found, now load from network.");

                    int stickerType = getStickerType(id);
                    switch (stickerType) {
                        case STICKER_TYPE_PACKAGE:
                        {
                            String key = type != TYPE_GIFFY_BYTES ? bytesKey : previewKey;
                            if (downloadStoreSticker(id, key, type, callback)) {
                                return true;
                            }
                            break;
                        }
                        case STICKER_TYPE_GIFFY:
                        {
                            // Example: TYPE_GIFFY_BYTES for "GIPHY/abc" stores under
                            // "key.bmp.STICKER.2 | GIPHY/abc", while TYPE_STORE_STICKER_BYTES
                            // stores under "key.sticker.giffy.GIF_BYTES-abc".
                            String key = type != TYPE_GIFFY_BYTES ? bytesKey : previewKey;
                            if (downloadGifBytes(toRawId(id), key, type, callback)) {
                                return true;
                            }
                            break;
                        }
                        case STICKER_TYPE_UGC:
                        {
                            String key = type != TYPE_GIFFY_BYTES ? bytesKey : previewKey;
                            if (downloadSticker(id, key, type, callback)) {
                                return true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                return hasBytes;
            }

            default:
            {
                Logger.info("resource type: " + type + " not available, abort download");
                return false;
            }
        }
    }

    /**
     * Returns the stored download entry for a package, or null when absent or of another class.
     */
    public StoreDownloadEntry getDownloadEntry(String id) {
        String key = "sticker.store.download.item-PREFIX-" + id;
        Object object = this.storage.get(key, (Externalizable) null);
        if (object != null && (object instanceof StoreDownloadEntry)) {
            return (StoreDownloadEntry) object;
        }

        return null;
    }

    /**
     * Memory-only lookup of a preview that fetchPreviewBitmap cached under the same key.
     */
    public Bitmap getPreviewBitmap(String id) {
        String key = "key.sticker.item.PREVIEW_BYTES-" + id;
        Bitmap memoryBitmap = this.memCache.getMemoryBitmap(key);

        return memoryBitmap;
    }

    /**
     * Downloads a preview from url, stores the bytes in memCache under
     * key.sticker.item.PREVIEW_BYTES-<id> and returns the bitmap decoded from there; failures
     * leave the holder empty and return null.
     */
    public Bitmap fetchPreviewBitmap(String id, String url) {
        final ResultHolder holder = new ResultHolder();
        final String key = "key.sticker.item.PREVIEW_BYTES-" + id;

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onResponse(int type, HttpResponse res) {

                if (type == 0 || type == 1) {
                    byte[] bytes = ResponseDecoder.readAll(res.stream);
                    StickerManager.this.memCache.putBytes(key, bytes, 0, bytes.length);
                    Bitmap memoryBitmap = StickerManager.this.memCache.getBitmap(key);
                    holder.getAndSet(memoryBitmap);
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                // if failed, do nothing
            }
        };

        HttpClient client = HttpClient.getInstance();
        client.request(url, l, -1L, -1L, 32);

        return (Bitmap) holder.get();
    }

    public void saveDownloadEntry(String id, StoreDownloadEntry entry) {
        String key = "sticker.store.download.item-PREFIX-" + id;
        this.storage.put(key, entry);
    }

    public void removeDownloadEntry(String id) {
        String key = "sticker.store.download.item-PREFIX-" + id;
        this.storage.remove(key);
    }

    /**
     * Receivers of package download progress and results; downloadPackage and its callbacks
     * iterate this list.
     */
    private List<StickerCallback> listeners = new ArrayList<>();

    public void addListener(StickerCallback callback) {
        this.listeners.add(callback);
    }

    public void removeListener(StickerCallback callback) {
        this.listeners.remove(callback);
    }

    /**
     * Same as the full form with needToast true.
     */
    public void downloadPackage(View viewGroup, String packageId, StoreDownloadEntry downloadEntry, final int si) {
        downloadPackage(viewGroup, packageId, downloadEntry, si, true);
    }
    /**
     * Buys and downloads a package archive into the account-specific package file. Steps:
     * connectivity check, buyPackage (must return 200), a 5% progress report, queuing the id in
     * needDownloadList, where syncPackageItems picks it up while it stays there, then a request
     * for downloadEntry.filePath. Results go to every listener with the package id and type 0.
     * downloadEntry must hold filePath and downloaded, the archive size.
     */
    public void downloadPackage(final View viewGroup, final String packageId, StoreDownloadEntry downloadEntry, final int si, final boolean needToast) {

        if (!NetworkChecker.isConnected()) {
            if (needToast) {
                ToastUtil.showSnackbar(viewGroup, R.string.b6t, 0);
            }

            if (listeners != null && listeners.size() > 0) {
                for (final StickerCallback callback : listeners) {
                    if (callback != null) {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDone(packageId, 0, false);
                            }
                        });
                    }
                }
            }

            return;

        }

        // The source index si maps to an analytics label; an empty label skips the event.
        String downloadFrom = PanelKeyProvider.getSdfKey(si);
        if (!TextUtils.isEmpty(downloadFrom)) {
            Analytics.logEventWithParam(AppContext.get(), "sticker", "start_download_from", downloadFrom);
        }

        final StoreDownloadEntry entry = downloadEntry;
        final String finalPackageId = packageId;

        int resultCode = buyPackage(packageId);
        Logger.info("status" + resultCode + ", packageId:" + packageId);
        if (resultCode != 200) {
            // Status 644 sets the entry's status to 1 and tells listeners of failure; other
            // non-200 codes only log and return.
            if (resultCode == 644) {
                ToastUtil.showSnackbar(viewGroup, R.string.pf, 0);
                final StoreDownloadEntry downloadEntry2 = getDownloadEntry(packageId);
                if (downloadEntry2 != null) {
                    downloadEntry2.status = 1;
                    saveDownloadEntry(packageId, downloadEntry2);
                }

                if (listeners != null && listeners.size() > 0) {
                    for (final StickerCallback callback : listeners) {
                        if (callback != null) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDone(packageId, 0, false);
                                }
                            });
                        }
                    }
                }
            }

            Logger.info("download store package fail");
            return;
        }

        if (listeners != null && listeners.size() > 0) {
            for (final StickerCallback callback : listeners) {
                if (callback != null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // The first report claims 5% of the archive size: with downloaded
                                // 2000, current is 100 of 2000.
                                long current = entry.downloaded * 5 / 100;
                                callback.onProgress(finalPackageId, 0, true, current, entry.downloaded);
                            }
                        }
                    });
                }
            }
        }

        addNeedDownload(packageId);

        final ResultHolder holder = new ResultHolder();

        final int stickerSource = si;

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, final int type, long current, final long total) {

                int percentage = (int)((current * 100) / total);

                if (this.lastReport >= percentage) {
                    return;
                }

                this.lastReport = percentage;

                // Transfer progress is mapped into the 5%–95% band: current2 = 5% of total + 90%
                // of current. Example: total 1000 and current 500 give 50 + 450 = 500.
                final long current2 = (total * 5) / 100 + (current * 90) / 100;

                if (listeners != null && listeners.size() > 0) {
                    for (final StickerCallback callback : listeners) {
                        if (callback != null) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        if (type != 1) {
                                            callback.onProgress(finalPackageId, 0, true, current2, total);
                                        } else {
                                            callback.onProgress(finalPackageId, 0, false, current2, total);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }

            boolean debug = BuildInfo.isDebugBuild() && DalvenoApplication.debugEnabled;
            int lastReport = 0;

            @Override
            public void onResponse(int type, HttpResponse res) {

                Logger.info("download packageId:" + finalPackageId + " from net success, from:" + type);
                if (type == 0 || type == 1) {

                    // The detail is fetched again to learn the version that names the files;
                    // without it the response is handled as a failure.
                    StoreDetailEntry detailEntry = fetchPackageDetail(finalPackageId);
                    if (detailEntry != null) {
                        savePackageDetail(finalPackageId, detailEntry);
                    }
                    if (detailEntry == null) {
                        onFailure(type, res);
                        return;
                    }
                    // The .old and .temp names are hashed by getTempPackageFile together with
                    // account and version, so the suffix changes the hash rather than the
                    // extension. The stream goes to the temp file first and is renamed to the
                    // current name only when writing completed, so a partial download never takes
                    // the archive's name.
                    final File oldFile = getTempPackageFile(finalPackageId + ".old", detailEntry.version);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                    final File tempFile = getTempPackageFile(finalPackageId + ".temp", detailEntry.version);

                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    final boolean done = writeStreamToFile(res, finalPackageId, tempFile);
                    final File newFile = getTempPackageFile(finalPackageId, detailEntry.version);
                    if (newFile.exists()) {
                        newFile.renameTo(oldFile);
                    }

                    boolean result = false;
                    if (done) {
                        result = tempFile.renameTo(newFile);
                    }

                    if (oldFile.exists()) {
                        oldFile.delete();
                    }

                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    Logger.info("success:" + done + " check newFile=" + newFile.getAbsolutePath());
                    if (done && result) {
                        if (listeners != null && listeners.size() > 0) {
                            for (final StickerCallback callback : listeners) {
                                if (callback != null) {
                                    ThreadHelper.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                // 95% is reported before the MD5 check, which makes
                                                // up the last step.
                                                long current2 = (entry.downloaded * 95) / 100;
                                                callback.onProgress(finalPackageId, 0, true, current2, entry.downloaded);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        // The file's MD5 is computed and checkPackage asks the server to confirm
                        // it; only then is the package marked installed.
                        Md5Util.md5File(newFile.getAbsolutePath(), new Md5Util.DigestCallback() {
                            @Override
                            public void onProgress(String path, long current2, long total2) {

                            }

                            @Override
                            public void onDigest(String path, String md5) {

                                boolean packageIsValid = checkPackage(finalPackageId, md5);
                                if (packageIsValid) {
                                    // The parsed package JSON is dropped from packageInfoCache so
                                    // the next getPackageInfo reads the new archive.
                                    synchronized (packageInfoCache) {
                                        packageInfoCache.remove(finalPackageId);
                                    }

                                    final StoreDetailEntry entry = getPackageDetail(finalPackageId);
                                    if (entry != null) {
                                        StoreDownloadEntry downloadEntry = getDownloadEntry(finalPackageId);
                                        if (downloadEntry != null) {
                                            // errorCode holds the version recorded when the
                                            // download began; when the stored detail is newer, the
                                            // cached bytes of each listed sticker under both the
                                            // GIFFY_BYTES and STORE_STICKER_BYTES keys are deleted
                                            // from memCache on a background thread.
                                            if (entry.version > downloadEntry.errorCode) {
                                                ThreadHelper.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        List<StoreDetailItem> items = entry.stickers;
                                                        if (items != null && items.size() > 0) {
                                                            for (StoreDetailItem item : items) {
                                                                deleteBytes(StickerManager.TYPE_GIFFY_BYTES, item.stickerId);
                                                                deleteBytes(StickerManager.TYPE_STORE_STICKER_BYTES, item.stickerId);
                                                            }
                                                        }
                                                    }
                                                });
                                            }

                                            // Status 4 with the current version marks the package
                                            // installed; syncPackagesWithServer and
                                            // syncPackageItems skip packages in that state.
                                            downloadEntry.errorCode = entry.version;
                                            downloadEntry.status = 4;
                                            saveDownloadEntry(finalPackageId, downloadEntry);

                                            MyPackageEntry myPackageEntry = getMyPackages();
                                            if (myPackageEntry != null) {
                                                MyPackageItem myItem = entry.toPackageItem();
                                                myPackageEntry.items.add(myItem);
                                                saveMyPackages(myPackageEntry);
                                            }
                                        }
                                    }

                                    Intent intent = new Intent("action.sticker_pkg_changed");
                                    ArrayList<String> idList = new ArrayList<>();
                                    idList.add(finalPackageId);

                                    synchronized (stickerPkgIds) {
                                        // A new package goes to the front of the active list and
                                        // persisted string, while an already active one gets only
                                        // the broadcast. Either way it leaves the download queue
                                        // and action.sticker_pkg_changed is sent with its id in
                                        // the added-list extra.
                                        if (!stickerPkgIds.contains(finalPackageId)) {
                                            stickerPkgIds.add(0, finalPackageId);
                                            if (!stickerPkgListString.contains(finalPackageId)) {
                                                stickerPkgListString= PipeListUtils.prependItem(stickerPkgListString, finalPackageId);
                                            }
                                            Logger.info("mBuyStickerPkgList:" + stickerPkgListString);
                                            storage.put("key.sticker.sticker.pkg.List", stickerPkgListString);

                                            intent.putStringArrayListExtra("extra.sticker_favorite_added_list", idList);

                                        } else {
                                            intent.putStringArrayListExtra("extra.sticker_favorite_added_list", idList);
                                        }
                                        removeNeedDownload(finalPackageId);

                                        Broadcasts.send(intent);

                                    }

                                    String downloadDoneFrom = PanelKeyProvider.getDsKey(stickerSource);
                                    if (!TextUtils.isEmpty(downloadDoneFrom)) {
                                        Analytics.logEventWithParam(AppContext.get(), "sticker", "download_success_from", downloadDoneFrom);
                                    }

                                    if (listeners != null && listeners.size() > 0) {
                                        for (final StickerCallback callback : listeners) {
                                            if (callback != null) {
                                                ThreadHelper.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onDone(finalPackageId, 0, true);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                } else {
                                    // A rejected check sets status 1 and reports failure to
                                    // listeners.
                                    final StoreDownloadEntry downloadEntry2 = getDownloadEntry(finalPackageId);
                                    if (downloadEntry2 != null) {
                                        downloadEntry2.status = 1;
                                        saveDownloadEntry(finalPackageId, downloadEntry2);
                                    }

                                    if (listeners != null && listeners.size() > 0) {
                                        for (final StickerCallback callback : listeners) {
                                            if (callback != null) {
                                                ThreadHelper.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onDone(finalPackageId, 0, false);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        });

                        holder.getAndSet(Boolean.TRUE);
                    } else {
                        final StoreDownloadEntry downloadEntry2 = getDownloadEntry(finalPackageId);
                        if (downloadEntry2 != null) {
                            downloadEntry2.status = 1;
                            saveDownloadEntry(finalPackageId, downloadEntry2);
                        }

                        if (listeners != null && listeners.size() > 0) {
                            for (final StickerCallback callback : listeners) {
                                if (callback != null) {
                                    ThreadHelper.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onDone(finalPackageId, 0, false);
                                        }
                                    });
                                }
                            }
                        }
                    }

                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {

                Logger.info("download sticker package failed: " + res.url + ", reason:" + reason);

                if (needToast) {
                    ToastUtil.showSnackbar(viewGroup, R.string.pg, 0);
                }

                final StoreDownloadEntry downloadEntry2 = getDownloadEntry(finalPackageId);
                if (downloadEntry2 != null) {
                    downloadEntry2.status = 1;
                    saveDownloadEntry(finalPackageId, downloadEntry2);
                }

                if (listeners != null && listeners.size() > 0) {
                    for (final StickerCallback callback : listeners) {
                        if (callback != null) {
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDone(finalPackageId, 0, false);
                                }
                            });
                        }
                    }
                }
            }
        };

        HttpClient client = HttpClient.getInstance();
        // downloaded is passed as the end argument when positive, else -1.
        client.request(entry.filePath, l, 0L, entry.downloaded > 0 ? entry.downloaded : -1L, 2);
    }

    /**
     * Lazily loaded copy of the stored preview-page time; null until first read.
     */
    public Long lastPreviewTime = null;
    /**
     * 需要获取整个列表是否有更新的时间戳
     */
    public long getLastPreviewTime() {
        if (lastPreviewTime == null) {
            lastPreviewTime = storage.get("key.last-load-detail-from-net.previewpage.time", 0L);
        }
        return lastPreviewTime;
    }

    /**
     * Updates memory and storage together.
     */
    public void setLastPreviewTime(long time) {
        lastPreviewTime = time;

        storage.put("key.last-load-detail-from-net.previewpage.time", time);
    }

    /**
     * Fetches a package's detail from the detail endpoint; this class reads its version, url,
     * size, status and stickers. Null when not logged in, on failure or on a parse error.
     */
    public StoreDetailEntry fetchPackageDetail(String packageId) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return null;
        }

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        // make url
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/package/%s/detail?n=%s&c=%s&packageId=%s",
                        URLEncoder.encode(le.hid), nParam, cParam, URLEncoder.encode(packageId)));

        final ResultHolder holder = new ResultHolder();

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, int type, long current, long total) {
            }

            @Override
            public void onResponse(int type, HttpResponse res) {

                // 不管是从缓存中获取还是从网络获取，都有可能走到这个地方
                if (type == 0 || type == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        StoreDetailEntry entry = StoreDetailEntry.fromJson(jsonObject);
                        if (entry != null) {
                            holder.getAndSet(entry);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.info("got exception:" + e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                String jsonString = ResponseDecoder.readLines(res.stream);
                Logger.info("reason:" + reason + ", json:" + jsonString);
            }
        };

        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, l, -1L, -1L, 36);

        if (holder.get() != null && holder.get() instanceof StoreDetailEntry) {
            return (StoreDetailEntry)holder.get();
        }

        return null;
    }

    /**
     * Stores the detail under the package id and commits at once.
     */
    public void savePackageDetail(String packageId, StoreDetailEntry entry) {
        String key = "key.store.detail.item.prefix.KEY-" + packageId;
        this.storage.put(key, entry);

        this.storage.commit();
    }

    public StoreDetailEntry getPackageDetail(String packageId) {
        String key = "key.store.detail.item.prefix.KEY-" + packageId;
        return (StoreDetailEntry) this.storage.get(key, (Externalizable) null);
    }

    public void saveItemDetail(String itemId, StoreDetailItem itemDetail) {
        String key = "key.store.item.info.prefix.KEY-" + itemId;
        this.storage.put(key, itemDetail);

        this.storage.commit();
    }

    /**
     * Reads what saveItemDetail stored; pass the same sticker id given there.
     */
    public StoreDetailItem getItemDetail(String packageId) {
        String key = "key.store.item.info.prefix.KEY-" + packageId;
        return (StoreDetailItem) this.storage.get(key, (Externalizable) null);
    }

    /**
     * Copies the response stream to file in 4096-byte chunks and closes both streams. Returns true
     * only when the copy finished without IOException; a partial file is left on failure.
     */
    private boolean writeStreamToFile(HttpResponse res, String id, File file) {
        boolean result = false;

        InputStream inputStream = res.stream;
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }

            os.flush();

            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Account hid from onLogin; getTempPackageFile puts it in front of the hashed name, and before
     * login it contributes the text "null".
     */
    private String userAccount = null;

    /**
     * Account-independent archive name: sha1(packageId + version) + ".zip" in files/sticker, so
     * package p at version 3 hashes "p3". The directory is created when missing. loadPackageInfo
     * renames such a file to the account-specific name.
     */
    public File getPackageFile(String packageId, int version) {
        if (TextUtils.isEmpty(packageId)) {
            Logger.info("packageId:" + packageId);
        }

        File dir2 = AppContext.get().getFilesDir();
        File dir = new File(dir2, "sticker");
        if (!dir.exists()) {
            dir.mkdir();
        }

        String encodeFileName = Md5Util.sha1(packageId + version) + ".zip";

        return new File(dir, encodeFileName);
    }

    /**
     * Account-specific archive name used by downloads, reads and deletes: sha1(userAccount +
     * packageId + version) + ".zip". Example: account u1, package p, version 3 hashes "u1p3". An
     * empty packageId is only logged.
     */
    public File getTempPackageFile(String packageId, int version) {
        if (TextUtils.isEmpty(packageId)) {
            Logger.info("packageId:" + packageId);
        }

        File dir2 = AppContext.get().getFilesDir();
        File dir = new File(dir2, "sticker");
        if (!dir.exists()) {
            dir.mkdir();
        }

        String encodeFileName = Md5Util.sha1(userAccount + packageId + version) + ".zip";

        return new File(dir, encodeFileName);
    }

    /**
     * Snapshot of active package ids taken under the list lock.
     */
    public String[] getActivePackageIds() {
        synchronized (this.stickerPkgIds) {
            return this.stickerPkgIds.toArray(new String[this.stickerPkgIds.size()]);
        }
    }

    /**
     * Keeps the active packages in this order (My stickers' sort). Active packages missing from
     * the list follow in their old order; ids no longer active are skipped. The order kept is
     * broadcast to the open sticker panels.
     */
    public void setActivePackageOrder(List<String> orderedIds) {
        synchronized (this.stickerPkgIds) {
            ArrayList<String> ids = new ArrayList<>();
            for (String id : orderedIds) {
                if (this.stickerPkgIds.contains(id) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            for (String id : this.stickerPkgIds) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            this.stickerPkgIds.clear();
            this.stickerPkgIds.addAll(ids);
            // The pipe join matches the format loadSavedLists splits on.
            this.stickerPkgListString = TextUtils.join("|", ids);
            this.storage.put("key.sticker.sticker.pkg.List", this.stickerPkgListString);
            Intent intent = new Intent("action.sticker_pkg_order_changed");
            intent.putStringArrayListExtra("list", ids);
            Broadcasts.send(intent);
        }
    }

    /**
     * Takes a sticker id, not a package id: "PKG/p/1" is active when p is in the active list. Same
     * slash requirement as getPackageIdOf.
     */
    public boolean isPackageActive(String stickerId) {
        if (TextUtils.isEmpty(stickerId)) {
            return false;
        }
        String packageId = getPackageIdOf(stickerId);
        return this.stickerPkgIds.contains(packageId);
    }

    /**
     * Posts stickerid to favorpkg (prepareSticker passes the full PKG/ sticker id) and returns the
     * response code JsonResponse reports; 0 when not logged in or when no response was handled.
     */
    public static int favorPackage(String packageId) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("le:" + le + ", return ");
            return 0;
        }

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Integer.valueOf(0));

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/%s/favorpkg?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam,
                        cParam));

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onResponse(int from, HttpResponse res) {

                if (from == 0 || from == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);
                    Logger.info("upload package favor, jsonString:" + jsonString);
                    JsonResponse resp = JsonResponse.parse(jsonString);
                    holder.getAndSet(Integer.valueOf(resp.header.responseCode));
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                String jsonString = ResponseDecoder.readLines(res.stream);
                Logger.info("upload package favor failed, jsonString:" + jsonString);
            }
        };

        String postContent = "stickerid=" + packageId;
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, postContent, l, 32);

        return (Integer) holder.get();
    }


    /**
     * Opens one file inside the installed package archive; an IOException is printed and null
     * returned.
     */
    public InputStream openPackageEntry(String packageId, int version, String entryName) {
        InputStream is = null;
        try {
            is = openJarEntry(packageId, version, entryName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Same behavior as openPackageEntry.
     */
    public InputStream openPackageEntryQuiet(String packageId, int version, String entryName) {
        InputStream is = null;
        try {
            is = openJarEntry(packageId, version, entryName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Memory-only lookup of a preview that loadPackagePreview cached; the key joins
     * toPackageId(packageId) and fileName with no separator.
     */
    public Bitmap getPackagePreview(String packageId, String fileName) {
        final String key = "key.sticker.all.PREVIEW_BYTES-" + toPackageId(packageId) + fileName;
        Bitmap memoryBitmap = this.memCache.getMemoryBitmap(key);
        if (memoryBitmap == null) {
            memoryBitmap = this.diskCache.getFromMemory(key);
        }
        if (memoryBitmap != null) {
            return memoryBitmap;
        }
        return null;
    }

    /**
     * Returns a cached preview, or reads fileName from the archive of packageId and caches it. The
     * key is built from id, not packageId, so getPackagePreview finds it only when given that same
     * value.
     */
    public Bitmap loadPackagePreview(String packageId, int version, String id, String fileName) {
        final String key = "key.sticker.all.PREVIEW_BYTES-" + toPackageId(id) + fileName;
        Bitmap memoryBitmap = this.memCache.getBitmap(key);
        if (memoryBitmap == null) {
            memoryBitmap = this.diskCache.getBitmap(key);
        }
        if (memoryBitmap != null) {
            return memoryBitmap;
        }

        if (memoryBitmap == null) {
            InputStream is = null;
            try {
                is = openJarEntry(packageId, version, fileName);
                if (is != null) {
                    this.memCache.putStream(key, is);
                }
                memoryBitmap = this.memCache.getBitmap(key);
                return memoryBitmap;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppContext.closeQuietly(is);
            }
        }

        return null;
    }

    /**
     * Returns a package's avatar from either cache, or downloads avatarUrl, stores the bytes in
     * memCache and decodes a bitmap sampled for 32 dp. Null when not logged in or on failure.
     */
    public Bitmap getAvatarPreview(String packageId, String avatarUrl) {
        final String key = "key.sticker.all.avatar.PREVIEW_BYTES-" + toPackageId(packageId);
        Bitmap memoryBitmap = this.memCache.getBitmap(key);
        if (memoryBitmap == null) {
            memoryBitmap = this.diskCache.getBitmap(key);
        }
        if (memoryBitmap != null) {
            return memoryBitmap;
        }

        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return null;
        }

        final long ts = le.getServerTime();

        UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        final ResultHolder holder = new ResultHolder();

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, int type, long current, long total) {
            }

            @Override
            public void onResponse(int type, HttpResponse res) {

                if (type == 0 || type == 1) {
                    byte[] bytes = ResponseDecoder.readAll(res.stream);
                    StickerManager.this.memCache.putBytes(key, bytes, 0, bytes.length);
                    Bitmap memoryBitmap = StickerManager.this.memCache.loadSampledBitmap(key, true, DisplayUtils.dpToPx(32));
                    holder.getAndSet(memoryBitmap);
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                // if failed, do nothing
                Logger.info("reason:" + reason);
            }
        };

        HttpClient client = HttpClient.getInstance();
        client.request(avatarUrl, l, -1L, -1L, 32);

        Object object = holder.get();
        if (object != null && (object instanceof Bitmap)) {
            return (Bitmap) object;
        }

        return null;
    }

    /**
     * Parsed package JSON by package id only, not version; downloadPackage clears an id after a
     * verified download so a new version is reparsed.
     */
    private Map<String, StickerPackage> packageInfoCache = new HashMap<>();

    public StickerPackage getPackageInfo(String packageId, int version) {
        return loadPackageInfo(packageId, version, false);
    }

    /**
     * With cacheOnly false the map is consulted first; with true it is bypassed and the archive
     * reparsed. The JSON is the entry named "<packageId>.json". A file under the
     * account-independent name is first renamed to the account-specific one. On an exception
     * nothing is cached and null is returned.
     */
    public StickerPackage loadPackageInfo(String packageId, int version, boolean cacheOnly) {
        InputStream is = null;
        StickerPackage info = null;

        if (!cacheOnly) {
            synchronized (this.packageInfoCache) {
                info = packageInfoCache.get(packageId);
            }
        }

        if (info == null) {
           File file = getPackageFile(packageId, version);
           if (file.exists()) {
                file.renameTo(getTempPackageFile(packageId, version));
            }

            try {
                is = openJarEntry(packageId, version, packageId + ".json");
                Logger.info("is:" + is);
                info = StickerPackage.parsePackage(ResponseDecoder.readLines(is));

                synchronized (this.packageInfoCache) {
                    packageInfoCache.put(packageId, info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppContext.closeQuietly(is);
            }
        }

        return info;
    }

    /**
     * True when the account-specific archive exists as a regular file; its contents are not
     * checked.
     */
    public boolean hasPackageFile(String packageId, int version) {
        File pkgFile = getTempPackageFile(packageId, version);
        if (!pkgFile.exists() || !pkgFile.isFile()) {
            return false;
        }

        return true;
    }

    /**
     * Fetches the account's favorites list; null when not logged in, on failure or when the JSON
     * cannot be parsed.
     */
    public static StickerListResponse fetchServerList() {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("le:" + le + ", return ");
            return null;
        }

        final ResultHolder holder = new ResultHolder();

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/%s/list?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam,
                        cParam));

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onResponse(int from, HttpResponse res) {

                if (from == 0 || from == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);

                    StickerListResponse response = null;
                    try {
                        response = StickerListResponse.parse(new JSONObject(jsonString));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    holder.getAndSet(response);
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                // do nothing
            }
        };

        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, l, -1L, -1L, 32);

        Object object = holder.get();

        return object != null ? (StickerListResponse) object : null;
    }

    /**
     * Posts a GIPHY favorite with the full image's size, width, height and URL and an empty
     * thumbnail URL. Unlike the other server calls here, only response source 0 is parsed. Returns
     * 200 or 642 as sent, any other status as 0, and 0 when not logged in or nothing was parsed.
     */
    public static int addGiffyHistoryFavor(GifInfo info, String giffyId) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("le:" + le + ", return ");
            return 0;
        }

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Integer.valueOf(0));

        final GifImage image = info.images.getFullImage();

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/%s/favorgiphy?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam,
                        cParam));

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onResponse(int from, HttpResponse res) {

                if (from == 0) {
                    String jsonString = ResponseDecoder.readLines(res.stream);
                    Logger.info("giffyUploadGiphyFavorite jsonString:" + jsonString);

                    try {
                        JSONObject object = new JSONObject(jsonString);
                        JSONObject header = object.optJSONObject("responseHeader");
                        int statusNo = header.optInt("status");

                        if (statusNo == 200) {
                            holder.getAndSet(Integer.valueOf(statusNo));
                        } else if(statusNo == 642) {
                            holder.getAndSet(Integer.valueOf(statusNo));
                        } else {
                            holder.getAndSet(Integer.valueOf(0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                String jsonString = ResponseDecoder.readLines(res.stream);

                Logger.info("onFail jsonString:" + jsonString + ",reason:" + reason);
            }
        };

        final String giffyUrl = image.url;
        final String giffyThumbnailUrl = "";

        String postContent = String.format(Locale.ENGLISH, "stickerid=%s&size=%s&width=%s&height=%s&giphyUrl=%s&giphyThumbnailUrl=%s", giffyId,
                Integer.valueOf(image.size), Integer.valueOf(image.width), Integer.valueOf(image.height),
                giffyUrl, giffyThumbnailUrl);

        Logger.info("url:" + tmpUrl);
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, postContent, l, 36);

        return (Integer) holder.get();
    }

    /**
     * Store list as last saved by setStoreListCache; null when none.
     */
    public StoreListEntry getStoreListCache() {
        return (StoreListEntry) storage.get("key.prog.sticker_store_list_cache", (Externalizable) null);
    }

    public void setStoreListCache(StoreListEntry entry) {
        storage.put("key.prog.sticker_store_list_cache", entry);
    }

    /**
     * Fetches one page of the store list for pageSize, pageIndex and the preferred language, and
     * records the response's time through setListFetchTime when it has items. Null otherwise.
     */
    public StoreListEntry fetchStoreList(int size, int index) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("le:" + le + ", return ");
            return null;
        }

        final ResultHolder holder = new ResultHolder();

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        String lang = LocaleUtils.getPreferredLanguage();
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/package/%s/list?n=%s&c=%s&pageSize=%s&pageIndex=%s&loc=%s",
                        URLEncoder.encode(le.hid), nParam,
                        cParam, Integer.valueOf(size), Integer.valueOf(index), URLEncoder.encode(lang)));

        Logger.info("url:" + tmpUrl);
        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onResponse(int from, HttpResponse res) {

                if (from == 0 || from == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);

                    try {
                        StoreListEntry info = StoreListEntry.fromJson(jsonString);

                        if (info != null && info.items != null) {
                            holder.getAndSet(info);
                            setListFetchTime(Long.valueOf(info.time));
                            Logger.info("info.time:" + info.time);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                // do nothing
            }
        };

        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, l, -1L, -1L, 32);

        return (StoreListEntry) holder.get();
    }

    /**
     * Asks the server to confirm the MD5 of a downloaded archive. True only for status 200 with
     * response.info equal to SUCCESS; FALSE is preset, so any other outcome is false.
     */
    public static boolean checkPackage(String packageId, String md5) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return false;
        }

        final long ts = le.getServerTime();

        final String cParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String dParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        // make url
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/package/%s/check?n=%s&c=%s&packageId=%s&md5=%s",
                        URLEncoder.encode(le.hid), cParam,
                        dParam, URLEncoder.encode(packageId), md5));

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Boolean.FALSE);

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, int type, long current, long total) {

            }

            @Override
            public void onResponse(int type, HttpResponse res) {

                if (type == 0 || type == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(jsonString);
                        JSONObject header = object.optJSONObject("responseHeader");
                        int statusNo = header.optInt("status");

                        if (statusNo == 200) {
                            JSONObject response = object.optJSONObject("response");
                            String result = response.optString("info");
                            if ("SUCCESS".equals(result)) {
                                holder.getAndSet(Boolean.TRUE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
            }
        };

        Logger.info("url:" + tmpUrl);
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, l, -1L, -1L, 36);
        Object result = holder.get();

        if (result != null && (result instanceof Boolean)) {
            return (Boolean) result;
        } else {
            return false;
        }
    }

    /**
     * Registers the package with the account. Returns 200 when the status is 200 and info.status
     * is SUCCESS, ignoring case; another non-200 status as received; and 0 for no login, no
     * handled response, or 200 without SUCCESS. On success the stored MyPackageEntry gets the new
     * mtime, and one is created if none was stored.
     */
    public int buyPackage(String packageId) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return 0;
        }

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        // make url
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/package/%s/buy?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam, cParam));

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Integer.valueOf(0));

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, int type, long current, long total) {

            }

            @Override
            public void onResponse(int type, HttpResponse res) {

                if (type == 0 || type == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);
                    Logger.info("jsonString:" + jsonString);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(jsonString);
                        JSONObject header = object.optJSONObject("responseHeader");
                        int statusNo = header.optInt("status");

                        if (statusNo == 200) {
                            JSONObject response = object.optJSONObject("response");
                            JSONObject info = response.optJSONObject("info");
                            String status = info.optString("status");
                            long modifyTime = info.optLong("mtime");
                            Logger.info("buy list last modify mtime:" + modifyTime + ",st:" + status);
                            if ("SUCCESS".equalsIgnoreCase(status)) {
                                holder.getAndSet(Integer.valueOf(statusNo));

                                MyPackageEntry tmpEntry = getMyPackages();
                                Logger.info("22 buy list last modify entry:" + tmpEntry);
                                if (tmpEntry != null) {
                                    tmpEntry.mtime = modifyTime;
                                } else {
                                    tmpEntry = new MyPackageEntry();
                                    tmpEntry.mtime = modifyTime;
                                }
                                saveMyPackages(tmpEntry);
                            }
                        } else {
                            holder.getAndSet(Integer.valueOf(statusNo));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                Logger.info("buy fail reason:" + reason);
            }
        };

        String postContent = "packageId=" + URLEncoder.encode(packageId);
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, postContent, l, 32);

        Object object = holder.get();
        if (object != null && (object instanceof Integer)) {
            return ((Integer)object).intValue();
        }

        return 0;
    }

    /**
     * Fetches the account's package list, stores whatever MyPackageEntry.fromJson returned and
     * returns it; null on no login or failure. syncPackagesWithServer reads the stored copy
     * instead of calling this.
     */
    public MyPackageEntry fetchMyPackages() {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return null;
        }

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        // make url
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/package/%s/listmypkg?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam, cParam));
        Logger.info("url:" + tmpUrl);
        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Boolean.FALSE);

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, int type, long current, long total) {

            }

            @Override
            public void onResponse(int type, HttpResponse res) {

                if (type == 0 || type == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        MyPackageEntry entry = MyPackageEntry.fromJson(jsonObject);
                        Logger.info("entry:" + entry);
                        if (entry != null) {
                            Logger.info("entry.mtime:" + entry.mtime);
                        }
                        saveMyPackages(entry);
                        holder.getAndSet(entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
            }
        };

        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, l, -1L, -1L, 34);
        Object result = holder.get();

        if (result != null && (result instanceof MyPackageEntry)) {
            return (MyPackageEntry) result;
        } else {
            return null;
        }
    }

    /**
     * ts must not be null, since longValue unboxes it.
     */
    public void setListFetchTime(Long ts) {
        this.storage.put("key.sticker.store.get-list.time", ts.longValue());
    }

    public void saveMyPackages(MyPackageEntry entry) {
        this.storage.put("key.sticker.my.package-entry-from-net", entry);
    }

    /**
     * Stored MyPackageEntry, or null.
     */
    public MyPackageEntry getMyPackages() {
        return (MyPackageEntry) this.storage.get("key.sticker.my.package-entry-from-net", (Externalizable) null);
    }

    /**
     * Asks the server to delete a package. On status 200 it is removed from the active list, the
     * stored MyPackageEntry (with mtime updated), the download entries and the archive file, and
     * action.sticker_pkg_changed is broadcast with the remove-list extra. Returns true only for
     * status 200.
     */
    public boolean deletePackage(final String packageId) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("user not login, do not download stickers from evbenex");
            return false;
        }

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        // make url
        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/package/%s/delete?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam, cParam));

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Boolean.FALSE);

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onProgress(String url, int type, long current, long total) {

            }

            @Override
            public void onResponse(int type, HttpResponse res) {

                if (type == 0 || type == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);

                    JSONObject object = null;
                    try {
                        object = new JSONObject(jsonString);
                        JSONObject header = object.optJSONObject("responseHeader");
                        JSONObject response = object.optJSONObject("response");
                        int statusNo = header.optInt("status");

                        if (statusNo == 200) {
                            holder.getAndSet(Boolean.TRUE);
                            synchronized (stickerPkgIds) {
                                stickerPkgIds.remove(packageId);
                                stickerPkgListString = PipeListUtils.removeItem(stickerPkgListString, packageId);
                                storage.put("key.sticker.sticker.pkg.List", stickerPkgListString);
                                MyPackageEntry packageEntry = getMyPackages();
                                if (packageEntry != null) {
                                    JSONObject info = response.optJSONObject("info");
                                    long modifyTime = info.optLong("mtime");
                                    Logger.info("delete list last modify mtime:" + modifyTime);
                                    packageEntry.mtime = modifyTime;

                                    List<MyPackageItem> itemList = packageEntry.items;
                                    MyPackageItem deleteItem = null;
                                    if (itemList != null && itemList.size() > 0) {
                                        for (MyPackageItem item:itemList) {
                                            if (packageId.equals(item.packageId)) {
                                                deleteItem = item;
                                                break;
                                            }
                                        }

                                        if (deleteItem != null) {
                                            packageEntry.items.remove(deleteItem);
                                        }
                                    }
                                    saveMyPackages(packageEntry);
                                }

                                StoreDetailEntry entry = getPackageDetail(packageId);
                                if (entry != null) {
                                    removeDownloadEntry(packageId);
                                    File file = getTempPackageFile(packageId, entry.version);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }

                            Intent intent = new Intent("action.sticker_pkg_changed");
                            ArrayList<String> idList = new ArrayList<>();
                            idList.add(packageId);
                            intent.putStringArrayListExtra("extra.sticker_favorite_remove_list", idList);
                            Broadcasts.send(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
            }
        };

        String postContent = "packageId=" + URLEncoder.encode(packageId);
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, postContent, l, 34);
        Object result = holder.get();

        if (result != null && (result instanceof Boolean)) {
            return (Boolean) result;
        } else {
            return false;
        }
    }

    /**
     * Reads a zip entry through a jar URL of the form "jar:file:<archive path>!/<fileName>". The
     * path comes from the StickerManager that ServiceLocator holds. Throws IOException when the
     * archive or entry cannot be opened; callers close the returned stream.
     */
    public InputStream openJarEntry(String packageId, int version, String fileName) throws IOException {
        File pkgFile = ServiceLocator.getStickerManager().getTempPackageFile(packageId, version);
        URL url = new URL("jar:file:" + pkgFile.getAbsolutePath() + "!/" + fileName);
        JarURLConnection con = (JarURLConnection) url.openConnection();
        con.connect();

        return con.getJarFile().getInputStream(con.getJarEntry());
    }

    /**
     * Per-day send counters, stored under the formatted day.
     */
    public StickerReportDayEntry getReportDay(String day) {
        String key = "key.sticker.store.report.entry.list-" + day;
        return (StickerReportDayEntry) this.storage.get(key, (Externalizable) null);
    }

    public void saveReportDay(String day, StickerReportDayEntry entry) {
        String key = "key.sticker.store.report.entry.list-" + day;

        this.storage.put(key, entry);
    }

    /**
     * Serializes the update and save of a day's counters in recordSend.
     */
    Object reportLock = new Object();

    /**
     * Counts one send of id on the day of ts: an existing item gets value + 1 and the new time, a
     * new one starts at 1, and the day entry is created when absent, so two sends of one id on one
     * day leave value 2. Non-positive ts is ignored, and a stored entry whose day differs from the
     * key's day is left unchanged.
     */
    public void recordSend(long ts, String id) {

        if (ts <= 0) {
            Logger.info("time not valid, return");
            return;
        }

        String day = formatDay(ts);

        StickerReportDayEntry entry = getReportDay(day);
        StickerReportItem reportItem = null;
        StickerReportDayEntry realEntry = null;

        synchronized (this.reportLock) {
            if (entry != null) {
                if (day.equals(entry.day)) {
                    Map<String, StickerReportItem> items = entry.items;
                    if (items.containsKey(id)) {
                        reportItem = items.get(id);
                        reportItem.time = ts;
                        reportItem.value ++;
                    } else {
                        reportItem = new StickerReportItem();
                        reportItem.key = id;
                        reportItem.time = ts;
                        reportItem.value = 1;
                    }

                    entry.items.put(id, reportItem);

                    entry.timestamp = ts;
                    Logger.info("got day items, map.size:" + items.size());
                    saveReportDay(day, entry);
                }
            } else {
                Logger.info("cant find day item , try to create");
                realEntry = new StickerReportDayEntry();
                realEntry.day = day;
                realEntry.timestamp = ts;

                reportItem = new StickerReportItem();
                reportItem.key = id;
                reportItem.time = ts;
                reportItem.value = 1;

                realEntry.items.put(id, reportItem);

                Logger.info("create done, entry.list:");

                saveReportDay(day, realEntry);
            }
        }
    }

    /**
     * Formats ts as yyyy-MM-dd; this string keys the stored report entries.
     */
    private String formatDay(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        c.setTimeInMillis(ts);
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
        String day = simpledateformat.format(c.getTime());
        return day;
    }

    private static final long ONE_DAY_TIME = 24 * 60 * 60 * 1000L;

    /**
     * Uploads counters of up to the seven most recent days and discards older pending ones. The
     * span covers (currentTs - lastTime + one day) / one day days, by integer division. Example: a
     * last report 2.5 days ago gives 3 days, i = 0 to 2; 10 days ago gives 11, of which i = 0 to 6
     * are uploaded and 7 to 10 deleted unsent. With no previous report, seven days are taken.
     */
    public void reportPending(long currentTs) {
        if (currentTs <= 0) {
            return;
        }
        long lastTime = getLastReportTime();

        StickerReportDayEntry entry = null;


        List<String> nowLogList = new ArrayList<>();
        List<String> pendingLogList = new ArrayList<>();

        long dayDiff = 0L;
        if (lastTime > 0) {
            dayDiff = (currentTs - lastTime + ONE_DAY_TIME) / ONE_DAY_TIME;
            for (int i = 0; i < dayDiff; i ++) {
                long ts = currentTs - i * ONE_DAY_TIME;
                String day = formatDay(ts);
                if (i >= 7) {
                    pendingLogList.add(day);
                } else {
                    nowLogList.add(day);
                }
            }
        } else {
            for (int i = 0; i < 7; i ++) {
                long ts = currentTs - i * ONE_DAY_TIME;
                String day = formatDay(ts);
                nowLogList.add(day);
            }
        }

        if (nowLogList.size() > 0) {
            List<StickerReportDayEntry> entries = new ArrayList<>();
            for (String day:nowLogList) {
                entry = getReportDay(day);
                if (entry != null) {
                    entries.add(entry);
                }
            }

            boolean result;
            if (entries.size() > 0) {
                int size = entries.size();
                JSONObject postObject = new JSONObject();
                for (int i = 0; i < size; i ++) {
                    entry = entries.get(i);
                    try {
                        postObject = entry.toJson(postObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every day found goes into one JSON body built by passing the accumulated object
                // to each entry's toJson. The report time advances whether or not the upload
                // succeeds, but day entries are cleared only after a successful upload.
                result = uploadReport(postObject.toString());
                setLastReportTime(currentTs);

                if (result) {
                    for (String day:nowLogList) {
                        saveReportDay(day, null);
                    }
                }
            }
        }

        if (pendingLogList.size() > 0) {
            for (String day:pendingLogList) {
                saveReportDay(day, null);
            }
        }
    }

    /**
     * Lazily loaded last report time; 0 when none was stored.
     */
    public Long lastReportTime = null;

    public Long getLastReportTime() {
        if (lastReportTime == null) {
            lastReportTime = this.storage.get("key.prog.sticker_store.last.report-time", 0L);
        }
        return lastReportTime;
    }

    public void setLastReportTime(long ts) {
        lastReportTime = ts;

        this.storage.put("key.prog.sticker_store.last.report-time", lastReportTime.longValue());
    }

    /**
     * POSTs the JSON report to statisticspkg; true only when the response status is 200.
     */
    private boolean uploadReport(String jsonString) {
        LoginEntry le = ServiceLocator.getAccountManager().getLoginEntry();
        if (le == null || !le.isLoggedIn()) {
            Logger.info("le:" + le + ", return ");
            return false;
        }

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(Boolean.FALSE);

        final long ts = le.getServerTime();

        final String nParam = UrlBuilder.UrlCodec.encodeXor(ts, le.serverKey);
        final String cParam = UrlBuilder.UrlCodec.encodeXorPair(ts, le.pid, le.serverKey);

        final String tmpUrl = UrlBuilder.joinUrl(serverBaseUrl,
                String.format(Locale.ENGLISH, "uc/sticker/statistics/%s/statisticspkg?n=%s&c=%s",
                        URLEncoder.encode(le.hid), nParam,
                        cParam));

        ResponseCallback l = new ResponseCallback() {

            @Override
            public void onResponse(int from, HttpResponse res) {

                if (from == 0 || from == 1) {
                    String jsonString = ResponseDecoder.readLines(res.stream);
                    Logger.info("reportStickerSendData jsonString:" + jsonString);

                    try {
                        JSONObject object = new JSONObject(jsonString);
                        JSONObject header = object.optJSONObject("responseHeader");
                        int statusNo = header.optInt("status");

                        if (statusNo == 200) {
                            holder.getAndSet(Boolean.TRUE);
                        } else {
                            holder.getAndSet(Boolean.FALSE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse res) {
                String jsonString = ResponseDecoder.readLines(res.stream);

                Logger.info("reportStickerSendData jsonString:" + jsonString + ",reason:" + reason);
                holder.getAndSet(Boolean.FALSE);
            }
        };

        Logger.info("url:" + tmpUrl);
        HttpClient client = HttpClient.getInstance();
        client.request(tmpUrl, jsonString, l, 32);

        return (Boolean) holder.get();
    }

    /**
     * Drops every weak byte reference; bytes in memCache and diskCache are untouched.
     */
    public void clearByteCache() {
        synchronized (this.byteCache) {
            this.byteCache.clear();
        }
    }

    public void release() {
        // nothing for now
    }

    /**
     * Weakly held sticker bytes by bytes key, filled by getDrawableWithDownload and read by
     * getDrawable, copyToPermanent and removeSticker; the collector may clear an entry at any
     * time, and download responses remove a key before rewriting it. Accesses synchronize on the
     * map.
     */
    final HashMap<String, WeakReference<byte[]>> byteCache = new HashMap<>();
}
