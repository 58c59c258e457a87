/*
 * Stores images and raw bytes under string keys on disk, with an in-memory bitmap cache and a
 * mime-type cache in front of it. init must run before any other call: it sets up per-storageKey
 * values in the preferences and chooses an internal DiskStorage, an external one, or both. Reads
 * look in internal storage first and then external. Writes go to external storage when it exists,
 * otherwise internal. Each put and remove updates or drops that key's entries in both caches, and
 * each cache is only touched while holding its own lock.
 */
package ai.evroza.videochat;

import android.util.LruCache;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Callers must not use a bitmap from it after recycling it, because cached bitmaps are shared
 * between callers.
 */
public class BitmapStorage
{

    /**
     * Suffix added to every preference key and the name of the private internal directory, so
     * several instances keep their state apart.
     */
    final String storageKey;

    /**
     * External subdirectory name; when empty, a hash derived from storageKey is used as the
     * directory name instead.
     */
    final String externalDirName;

    final Context context;

    /**
     * Only 1 and 2 are tested: 1 never looks for external storage, and 2 leaves out the internal
     * directory when a removable volume was found.
     */
    final int storageType;

    final Preferences preferences;

    /**
     * Shared with callers and locked on for every access, so other users of the same cache object
     * must lock on it too.
     */
    final MemoryCache memoryCache;

    DiskStorage internalStorage;

    DiskStorage externalStorage;

    /**
     * Only putBitmap reads this and jpegQuality; putBytes and putStream write the bytes unchanged.
     */
    boolean useJpeg=false;

    int jpegQuality=50;

    /**
     * Key to the mime type decoded from the stored file, holding at most 2048 entries and guarded
     * by locking on itself.
     */
    LruCache<String,String> mimeTypeCache=new LruCache<String,String>(2048);

    /**
     * Only stores its arguments; no storage is usable until init has run.
     */
    public BitmapStorage(Context context, Preferences preferences, int storageType,
            String storageKey, String externalDirName, MemoryCache memoryCache)
    {
        super();
        this.context=context;
        this.preferences=preferences;
        this.storageType=storageType;
        this.storageKey=storageKey;
        this.externalDirName=externalDirName;
        this.memoryCache=memoryCache;
    }

    /**
     * Affects only later putBitmap calls; quality is passed through to BitmapUtil and is used only
     * when use_jpg is true.
     */
    public void setCompressOptions(boolean use_jpg, int quality)
    {
        useJpeg=use_jpg;
        jpegQuality=quality;
    }

    /**
     * Any failure is logged and reported through ServiceLocator instead of being thrown, so both
     * storages may stay null afterwards, and every lookup then returns null or false.
     */
    public void init()
    {
        try{
            this.initStorage();
        }catch(Throwable e){
            Logger.infoWithThrowable("unable to load data", e);
            ServiceLocator.logLoadError(e);
        }
    }

    void initStorage()
    {
        final String KEY_STORAGE_VERSION="bitmapstorage.version";
        final String KEY_DIR_SALT="bitmapstorage.dir_salt";
        final String KEY_FILE_KEY="bitmapstorage.file_key";
        final String FILE_KEY_ORIGIN="e9276d5fbbd3251f";
        // Stamps version 1 the first time; nothing here reads the version afterwards.
        if(preferences.getInt(KEY_STORAGE_VERSION + storageKey, 0) <= 0)
            preferences.putInt(KEY_STORAGE_VERSION + storageKey, 1);
        // A random UUID salt is made once per storageKey and reused on later runs, so the same
        // DiskStorage salt is used on every start.
        String key=preferences.getString(KEY_DIR_SALT + storageKey, "");
        if(TextUtils.isEmpty(key)){
            key=UUID.randomUUID().toString();
            preferences.putString(KEY_DIR_SALT + storageKey, key);
        }
        // 4096 random bytes are created once and saved, then handed to both DiskStorage instances.
        byte[] fileKey=preferences.getBytes(KEY_FILE_KEY + storageKey, null);
        if(fileKey == null){
            SecureRandom rn=new SecureRandom();
            fileKey=new byte[4096];
            rn.nextBytes(fileKey);
            preferences.putBytes(KEY_FILE_KEY + storageKey, fileKey);
        }
        // The same storageKey always gives the same hash, so the default external directory name
        // stays the same from run to run.
        String keyName=Md5Util.sha1(FILE_KEY_ORIGIN + storageKey);
        Pair2<Boolean,File> extPair=findExternalDir(keyName);
        boolean externalMounted=extPair.first;
        File externalDir=extPair.second;
        // The internal directory is opened for any storageType other than 2. For type 2 it is
        // opened only when no removable volume was seen at all; a removable but unmounted volume
        // counts as seen.
        if(storageType != 2 || !externalMounted)
        {
            File internalDir=context.getDir(storageKey, Context.MODE_PRIVATE);
            this.internalStorage=new DiskStorage(internalDir,key,fileKey);
        }
        // An external directory is returned only if it is removable and mounted, so this can be
        // set even when internal storage was also opened.
        if(null != externalDir){
            Logger.info("open external storage: " + externalDir);
            externalStorage=new DiskStorage(externalDir,key,fileKey);
        }else{
            if(storageType == 2)
                Logger.info("warning: external storage not mounted, data will not available for external only storage - "
                        + storageKey);
        }
        // With neither storage set, every read returns null and every write returns false.
        if(internalStorage == null && externalStorage == null)
            Logger.error("ERROR: no directory configured for bitmap storage: " + storageKey
                    + " on device: " + Build.DEVICE + ", program will fail");
    }

    /**
     * Returns whether any removable volume was seen (first) and the directory to use, which is set
     * only for a removable and mounted volume (second, otherwise null).
     */
    private Pair2<Boolean,File> findExternalDir(String keyName)
    {
        Boolean foundExternal=false;
        File externalDir=null;
        // Type 1 reports no external volume and no directory, which makes initStorage use internal
        // storage only.
        if(storageType == 1)
            return new Pair2<Boolean,File>(foundExternal,externalDir);
        // The directory name passed here is externalDirName when set, else the hash, and a hash
        // subfolder is added below when externalDirName is set.
        File[] dirs=ExternalDirs.getDirs(
                context,
                TextUtils.isEmpty(externalDirName) ? keyName : externalDirName);
        if(dirs != null && dirs.length > 0){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // last known values carry over to the next dir when a query fails
                boolean isExternalStorageRemovable=false;
                String state=Environment.MEDIA_UNMOUNTED;
                for(File dir:dirs){
                    try{
                        isExternalStorageRemovable=Environment.isExternalStorageRemovable(dir);
                    }catch(Throwable e){
                        Logger.info("unable to get external storage state");
                    }
                    try{
                        state=Environment.getExternalStorageState(dir);
                    }catch(Throwable e){
                        Logger.info("unable to get external storage state");
                    }
                    Logger.info("check external: " + dir + " - isRemovable: "
                            + isExternalStorageRemovable + " - " + state);
                    // foundExternal becomes true even if the volume is not mounted, which is the
                    // flag initStorage tests for type 2.
                    if(isExternalStorageRemovable)
                        foundExternal=true;
                    // The first removable and mounted directory wins, and the loop stops there.
                    if(isExternalStorageRemovable && Environment.MEDIA_MOUNTED.equals(state)){
                        if(TextUtils.isEmpty(externalDirName))
                            externalDir=dir;
                        else
                            externalDir=new File(dir, keyName);
                        break;
                    }
                }
            }else{
                // Older platforms only give state for the primary external storage, so only
                // dirs[0] is checked.
                boolean isExternalStorageRemovable=false;
                String state=Environment.MEDIA_UNMOUNTED;
                try{
                    isExternalStorageRemovable=Environment.isExternalStorageRemovable();
                }catch(Throwable e){
                    Logger.info("unable to get external storage state");
                }
                try{
                    state=Environment.getExternalStorageState();
                }catch(Throwable e){
                    Logger.info("unable to get external storage state");
                }
                Logger.info("check external: " + dirs[0] + " - isRemovable: "
                        + isExternalStorageRemovable + " - " + state);
                if(isExternalStorageRemovable)
                    foundExternal=true;
                if(isExternalStorageRemovable && Environment.MEDIA_MOUNTED.equals(state))
                {
                    if(TextUtils.isEmpty(externalDirName))
                        externalDir=dirs[0];
                    else
                        externalDir=new File(dirs[0], keyName);
                }
            }
        }
        return new Pair2<Boolean,File>(foundExternal,externalDir);
    }

    /**
     * Returns null for an empty key, a key that is missing, or a read failure. Returns an empty
     * string when the file exists but the decoder gives no mime type; only non-empty results are
     * cached.
     */
    public String getMimeType(String key)
    {
        if(TextUtils.isEmpty(key)){
            Logger.error("key is null");
            return null;
        }
        String mimeType=null;
        synchronized(mimeTypeCache){
            mimeType=mimeTypeCache.get(key);
        }
        if(!TextUtils.isEmpty(mimeType))
            return mimeType;
        final DiskStorage dir;
        // Internal storage has priority, so a key stored in both places is read from internal.
        if(internalStorage != null && internalStorage.contains(key))
            dir=internalStorage;
        else if(externalStorage != null && externalStorage.contains(key))
            dir=externalStorage;
        else
            dir=null;
        if(dir == null){
            return null;
        }
        BitmapFactory.Options opt=new BitmapFactory.Options();
        InputStream is=null;
        try{
            is=dir.openRead(key);
            // Bounds-only decoding fills outMimeType and the size without allocating pixels; a
            // decode error is only logged and still gives an empty result.
            opt.inJustDecodeBounds=true;
            try{
                BitmapFactory.decodeStream(is,null,opt);
            }catch(Throwable e){
                Logger.infoWithThrowable("decode bitmap error!", e);
            }
            AppContext.closeQuietly(is);

        }catch(Throwable e){
            Logger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
            return null;
        }finally{
            AppContext.closeQuietly(is);
        }
        if(!TextUtils.isEmpty(opt.outMimeType)){
            synchronized(mimeTypeCache){
                mimeTypeCache.put(key,opt.outMimeType);
            }
            return opt.outMimeType;
        }
        return "";
    }

    /**
     * Checks only the memory cache, never the disk, and does not check whether the cached bitmap
     * was recycled.
     */
    public Bitmap getFromMemory(String key)
    {
        if(key == null){
            Logger.error("key is null");
            return null;
        }
        synchronized(memoryCache){
            return (Bitmap) memoryCache.get(key);
        }
    }

    public Bitmap getBitmap(String key)
    {
        return loadBitmap(key,false);
    }

    /**
     * With skipCache true, the memory cache is neither read nor filled, so each call decodes a new
     * bitmap from disk.
     */
    public Bitmap loadBitmap(String key, boolean skipCache)
    {
        if(key == null){
            Logger.error("key is null");
            return null;
        }
        // Disk reads and decoding block, so this must not run on the UI thread.
        ThreadUtils.ensureNonUiThread();
        Bitmap bmp=null;
        if(!skipCache){
            synchronized(memoryCache){
                bmp=(Bitmap) memoryCache.get(key);
            }
        }
        // A recycled cached bitmap is evicted and the key is loaded again from disk instead of
        // being returned.
        if(bmp != null){
            if(!bmp.isRecycled())
                return bmp;
            else{
                Logger.infoWithThrowable("ERROR! ERROR! managed bitmap be recycled outside, program might crash in near future: key="
                        + key + ", storage=" + this.storageKey, new Throwable());
                synchronized(memoryCache){
                    memoryCache.remove(key);
                }
            }
        }
        // Same lookup order as in getMimeType: internal first, then external.
        final DiskStorage dir;
        if(internalStorage != null && internalStorage.contains(key))
            dir=internalStorage;
        else if(externalStorage != null && externalStorage.contains(key))
            dir=externalStorage;
        else
            dir=null;
        if(dir == null){
            Logger.info("get storage bitmap dir not found : " + key);
            return null;
        }
        InputStream is=null;
        try{

            is=dir.openRead(key);
            try{
                // A decode error is only logged, which leaves bmp null, so the method returns null
                // without caching anything.
                bmp=BitmapFactory.decodeStream(is);
            }catch(Throwable e){
                Logger.infoWithThrowable("decode bitmap error!", e);
            }

            AppContext.closeQuietly(is);

        }catch(Throwable e){
            Logger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
            return null;
        }finally{
            AppContext.closeQuietly(is);
        }
        if(bmp != null && !skipCache){
            synchronized(memoryCache){
                memoryCache.put(key,bmp);
            }
        }
        return bmp;
    }

    /**
     * Cache entries use the key with maxSize appended, e.g. key "a" and maxSize 512 give "a512".
     * maxSize must be positive, because zero makes the division below throw an ArithmeticException
     * that nothing here catches.
     */
    public Bitmap loadBitmapSampled(String key, boolean skipCache, final int maxSize)
    {
        if(key == null){
            Logger.error("key is null");
            return null;
        }
        ThreadUtils.ensureNonUiThread();
        Bitmap bmp=null;
        if(!skipCache){
            synchronized(memoryCache){
                bmp=(Bitmap) memoryCache.get(key + maxSize);
            }
        }
        if(bmp != null){
            if(!bmp.isRecycled())
                return bmp;
            else{
                Logger.infoWithThrowable("ERROR! ERROR! managed bitmap be recycled outside, program might crash in near future: key="
                        + key + ", storage=" + this.storageKey, new Throwable());
                synchronized(memoryCache){
                    memoryCache.remove(key + maxSize);
                }
            }
        }
        final DiskStorage dir;
        if(internalStorage != null && internalStorage.contains(key))
            dir=internalStorage;
        else if(externalStorage != null && externalStorage.contains(key))
            dir=externalStorage;
        else
            dir=null;
        if(dir == null){
            return null;
        }
        BitmapFactory.Options opt=new BitmapFactory.Options();
        InputStream is=null;
        // Stays true, meaning no sampling, when the computed sample size is 1 or the bounds could
        // not be read.
        boolean tryFullRead=true;
        try{
            is=dir.openRead(key);
            // The first pass reads only the bounds and the mime type; the stream is then opened
            // again for the real decode.
            opt.inJustDecodeBounds=true;
            try{
                BitmapFactory.decodeStream(is,null,opt);
                bmp=BitmapFactory.decodeStream(is);
            }catch(Throwable e){
                Logger.infoWithThrowable("decode bitmap error!", e);
            }
            AppContext.closeQuietly(is);
        }catch(Throwable e){
            Logger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
            return null;
        }finally{
            AppContext.closeQuietly(is);
        }
        // A known mime type is cached here as a side effect, so a later getMimeType call needs no
        // disk read.
        if(!TextUtils.isEmpty(opt.outMimeType)){
            synchronized(mimeTypeCache){
                mimeTypeCache.put(key,opt.outMimeType);
            }
        }
        boolean boundsUnknown=opt.outHeight == -1 || opt.outWidth == -1;
        // Worked example: 4000x3000 with maxSize 1000 gives max(3000/1000, 4000/1000) = 4, so the
        // image decodes at a quarter size. 800x600 gives max(0, 0) clamped to 1.
        opt.inSampleSize=Math.max(
                Math.max(opt.outHeight / maxSize, opt.outWidth / maxSize),
                1);
        // Failed bounds are -1, which can still give a size above 1. In that case boundsUnknown
        // forces a full decode without the options.
        if(opt.inSampleSize != 1)
            tryFullRead=boundsUnknown;
        opt.inJustDecodeBounds=false;
        try{
            is=dir.openRead(key);
            try{
                // A full read decodes at full resolution, while otherwise opt applies inSampleSize
                // with inJustDecodeBounds already cleared.
                if(tryFullRead)
                    bmp=BitmapFactory.decodeStream(is);
                else
                    bmp=BitmapFactory.decodeStream(is,null,opt);
            }catch(Throwable e){
                Logger.infoWithThrowable("decode bitmap error!", e);
            }
        }catch(Throwable e){
            Logger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
            return null;
        }finally{
            AppContext.closeQuietly(is);
        }
        // A full-resolution result is also stored under the plain key, so getBitmap can reuse it;
        // a sampled one is stored only under the suffixed key.
        if(bmp != null && !skipCache){
            synchronized(memoryCache){
                memoryCache.put(key + maxSize,bmp);
                if(tryFullRead)
                    memoryCache.put(key,bmp);
            }
        }
        return bmp;
    }

    /**
     * Returns null for a null or missing key or a read failure. The array size is whatever
     * available() reports for the stream from openRead.
     */
    public byte[] getBytes(String key)
    {
        if(key == null){
            Logger.error("key is null");
            return null;
        }
        ThreadUtils.ensureNonUiThread();
        final DiskStorage dir;
        if(internalStorage != null && internalStorage.contains(key))
            dir=internalStorage;
        else if(externalStorage != null && externalStorage.contains(key))
            dir=externalStorage;
        else
            dir=null;
        if(dir == null){
            return null;
        }
        InputStream is=null;
        try{
            is=dir.openRead(key);
            // The buffer is sized from available() and filled by a single read call, so the result
            // depends on that stream reporting and returning all its bytes at once.
            byte[] bytes=new byte[is.available()];
            is.read(bytes);
            AppContext.closeQuietly(is);
            return bytes;
        }catch(Throwable e){
            Logger.errorWithThrowable("error: could not open for read", e);
            return null;
        }finally{
            AppContext.closeQuietly(is);
        }
    }

    /**
     * Returns -1 for a null or missing key or a failed open, otherwise the available() count of a
     * new stream.
     */
    public int getSize(String key)
    {
        if(key == null){
            Logger.error("key is null");
            return -1;
        }
        ThreadUtils.ensureNonUiThread();
        final DiskStorage dir;
        if(internalStorage != null && internalStorage.contains(key))
            dir=internalStorage;
        else if(externalStorage != null && externalStorage.contains(key))
            dir=externalStorage;
        else
            dir=null;
        if(dir == null){
            return -1;
        }
        InputStream is=null;
        try{
            is=dir.openRead(key);
            int size=is.available();
            return size;
        }catch(Throwable e){
            Logger.errorWithThrowable("error: could not open for read", e);
            return -1;
        }finally{
            AppContext.closeQuietly(is);
        }
    }

    /**
     * The caller owns the returned stream and must close it. Open errors give null without
     * logging.
     */
    public InputStream openStream(String key)
    {
        if(key == null){
            Logger.error("key is null");
            return null;
        }
        ThreadUtils.ensureNonUiThread();
        final DiskStorage dir;
        if(internalStorage != null && internalStorage.contains(key))
            dir=internalStorage;
        else if(externalStorage != null && externalStorage.contains(key))
            dir=externalStorage;
        else
            dir=null;
        if(dir == null){
            return null;
        }
        try{
            InputStream is=dir.openRead(key);
            return is;
        }catch(Throwable e){
            return null;
        }
    }

    /**
     * The memory cache is updated before the disk write and stays updated even if the write fails.
     * The stale mime entry is dropped because the encoding may differ.
     */
    public boolean putBitmap(String key, Bitmap bmp)
    {
        if(key == null || bmp == null){
            Logger.info("key is " + key + ", bmp is " + bmp);
            return false;
        }
        synchronized(memoryCache){
            memoryCache.put(key,bmp);
        }
        synchronized(mimeTypeCache){
            mimeTypeCache.remove(key);
        }
        final DiskStorage dir;
        // Writes prefer external storage, while reads prefer internal. An older copy under the
        // same key in internal storage will therefore still be found first by reads.
        if(externalStorage != null)
            dir=externalStorage;
        else
            dir=internalStorage;
        if(dir == null)
            return false;
        OutputStream os=null;
        Bitmap.CompressFormat fmt=null;
        try{
            // PNG is used unless setCompressOptions enabled JPEG, in which case jpegQuality is
            // passed to the encoder.
            os=dir.openWrite(key,true);
            if(useJpeg)
            {
                fmt=Bitmap.CompressFormat.JPEG;
                BitmapUtil.writeToStream(bmp,os,fmt,jpegQuality);
            }
            else
            {
                fmt=Bitmap.CompressFormat.PNG;
                BitmapUtil.writeToStream(bmp,os,fmt);
            }
            os.flush();
            return true;
        }catch(Exception e){
            // A failed write removes the disk entry, so no half-written file is left for later
            // reads.
            dir.remove(key);
        }finally{
            AppContext.closeQuietly(os);
        }
        return false;
    }

    /**
     * Returns false unless offset + length fits in the array and BitmapUtil.isImage accepts that
     * range. The bytes are stored as given, without decoding or caching a bitmap.
     */
    public boolean putBytes(String key, byte[] bmpBytes, int offset, int length)
    {
        // Example: a 100-byte array with offset 90 and length 20 needs 110 bytes, so it is
        // rejected.
        if(key == null || bmpBytes == null || bmpBytes.length < offset + length){
            Logger.info("key is " + key + ", bmpBytes is " + bmpBytes);
            return false;
        }
        if(!BitmapUtil.isImage(bmpBytes,offset,length)){
            Logger.info("input bytes for key: " + key + " seems not a image");
            return false;
        }
        final DiskStorage dir;
        if(externalStorage != null)
            dir=externalStorage;
        else
            dir=internalStorage;
        // Both caches are cleared before the null-directory check, so a failed put still
        // invalidates the key in memory.
        synchronized(memoryCache){
            memoryCache.remove(key);
        }
        synchronized(mimeTypeCache){
            mimeTypeCache.remove(key);
        }
        if(dir == null){
            Logger.info("put storage bitmap dir not found! : " + key);
            return false;
        }
        OutputStream os=null;
        try{
            os=dir.openWrite(key,true);
            os.write(bmpBytes,offset,length);
            os.flush();
            return true;
        }catch(Exception e){
            Logger.infoWithThrowable("write bitmap to storage error", e);
            dir.remove(key);
        }finally{
            AppContext.closeQuietly(os);
        }
        return false;
    }

    /**
     * Copies the stream to disk in 4096-byte chunks and always closes the input stream, whether
     * the copy succeeds or fails.
     */
    public boolean putStream(String key, InputStream is)
    {
        if(key == null || is == null){
            Logger.info("key= " + key + ", is= " + is);
            return false;
        }
        final DiskStorage dir;
        if(externalStorage != null)
            dir=externalStorage;
        else
            dir=internalStorage;
        synchronized(memoryCache){
            memoryCache.remove(key);
        }
        synchronized(mimeTypeCache){
            mimeTypeCache.remove(key);
        }
        if(dir == null)
            return false;
        final int READ_BUFFER_SIZE=4096;
        byte[] buff=new byte[READ_BUFFER_SIZE];
        OutputStream os=null;
        boolean written=false;
        try{
            os=dir.openWrite(key,true);
            if(os == null){
                Logger.info("could not open file stream for writing, need retry later: " + key);
                return false;
            }
            int readBytes=0;
            // The loop keeps copying only while read returns a positive count; end of stream (-1)
            // or a zero-length read ends it, and a zero read first pauses for 20 ms.
            do{
                readBytes=is.read(buff);
                if(readBytes > 0){
                    os.write(buff,0,readBytes);
                }else if(readBytes == 0){
                     try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
            }
            while(readBytes > 0);
            os.flush();
            written=true;
            return true;
        }catch(Exception e){
            Logger.infoWithThrowable("error", e);
        }finally{
            // a partially written entry is dropped
            AppContext.closeQuietly(os);
            // Removal is skipped when openWrite never returned a stream, so the write itself never
            // started.
            if(!written && os != null)
                dir.remove(key);
            AppContext.closeQuietly(is);
        }
        return false;
    }

    /**
     * Deletes from both storages and both caches. It returns true for any non-null key, whether or
     * not the key existed.
     */
    public boolean remove(String key)
    {
        if(key == null){
            Logger.error("key is null");
            return false;
        }
        synchronized(memoryCache){
            memoryCache.remove(key);
        }
        synchronized(mimeTypeCache){
            mimeTypeCache.remove(key);
        }
        if(externalStorage != null){
            externalStorage.remove(key);
        }
        if(internalStorage != null){
            internalStorage.remove(key);
        }
        return true;
    }

    /**
     * Checks the memory cache before the disk, so a bitmap that is only cached counts as present.
     * Unlike the other lookups, this one has no null-key check.
     */
    public boolean contains(String key)
    {
        synchronized(memoryCache){
            if(memoryCache.get(key) != null)
                return true;
        }
        if(internalStorage != null && internalStorage.contains(key))
            return true;
        if(externalStorage != null && externalStorage.contains(key))
            return true;
        return false;
    }

    /**
     * Clears the whole shared memory cache, including entries other users of that cache put there.
     * Disk data and the mime cache are kept.
     */
    public void clearMemory()
    {
        synchronized(memoryCache){
            memoryCache.clear();
        }
    }
}
