/*
 * Keeps images and raw bytes under string keys in three tiers: a shared in-memory bitmap registry,
 * a small LRU map of MIME types, and a disk cache that init() opens. Readers check memory first,
 * then fall back to the disk cache and decode from its stream, storing the result in memory unless
 * told not to. Writers evict the key's memory and MIME entries, then write through a disk output
 * stream whose success or failure is reported with commit. Every disk operation except getSize
 * dereferences diskCache, which stays null until init() has run openDiskCache without error.
 */
package ai.evroza.videochat;

import android.util.LruCache;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.UUID;

public class ContactStoreProvider
{
	/**
	 * Suffix for the preference keys and the name of the private app directory, so instances with
	 * different names keep separate settings and files.
	 */
	String cacheName = "bitmap";

	Context context;
	CachingPreferences keyValueStore;

	/**
	 * Shared with other owners, so every access is wrapped in synchronized on this object.
	 */
	ImageCacheRegistry memoryCache = null;
	DiskCache diskCache = null;

	/**
	 * False means putBitmap writes PNG; jpegQuality is used only when this is true.
	 */
	boolean compressAsJpeg = false;
	int jpegQuality = 50;

	/**
	 * Default of 100 MiB, always replaced by the constructor argument.
	 */
	int maxDiskSize = 100*1024*1024;

	Bitmap.Config decodeConfig = Bitmap.Config.RGB_565;
	/**
	 * Shared across calls to loadBitmap, so changes made through setDecodeOptions apply to all
	 * later full decodes.
	 */
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	/**
	 * Android's LruCache counts each entry as size 1 by default, so this holds up to 2048
	 * key-to-MIME mappings.
	 */
	LruCache<String, String> mimeCache = new LruCache<String, String>(1024*2);

	public ContactStoreProvider(Context ctx, CachingPreferences store, String cacheName, int diskSize, ImageCacheRegistry memoryCache)
	{
		this.context = ctx;
		this.keyValueStore = store;
		this.cacheName = cacheName;
		this.maxDiskSize = diskSize;
		this.memoryCache = memoryCache;

		// Resets compression to PNG and decoding to RGB_565, ignoring whatever the field
		// initializers set.
		setCompressOptions(false, 50);
		setDecodeOptions(Bitmap.Config.RGB_565, true);
	}

	public void setCompressOptions(boolean asJpeg, int quality)
	{
		compressAsJpeg = asJpeg;
		jpegQuality = quality;
	}

	/**
	 * Mutates the shared decodeOptions object in place, so concurrent decodes in loadBitmap see
	 * the new settings.
	 */
	public void setDecodeOptions(Bitmap.Config config, boolean preferQuality)
	{
		decodeConfig = config;

		decodeOptions.inPreferQualityOverSpeed = preferQuality;
		decodeOptions.inPreferredConfig = decodeConfig;
		decodeOptions.inDither = true;
	}

	/**
	 * Failures are logged and swallowed, leaving diskCache null, so later disk reads would throw
	 * instead of init reporting the error.
	 */
	public void init()
	{
		try
		{
			this.openDiskCache();
		}
		catch(Throwable e)
		{
			FileLogger.infoWithThrowable("unable to load data", e);
			UserDataManager.logLoadError(e);
		}
	}

	/**
	 * Loads or creates per-name settings and persists them, so a reopened cache gets the same salt
	 * and file key as before. A version of 0 or below is set to 1.
	 */
	void openDiskCache()
	{
		int version = this.keyValueStore.getInt("bitmapcache.version" + cacheName, 0);
		if(version <= 0)
		{
			this.keyValueStore.putInt("bitmapcache.version" + cacheName, 1);
		}

		String dirSalt = this.keyValueStore.getString("bitmapcache.dir_salt" + cacheName, "");
		if(TextUtils.isEmpty(dirSalt))
		{
			// Created once and stored; later opens read the saved value instead.
			dirSalt = UUID.randomUUID().toString();
			this.keyValueStore.putString("bitmapcache.dir_salt" + cacheName, dirSalt);
		}

		byte[] fileKey = this.keyValueStore.getBytes("bitmapcache.file_key" + cacheName, (byte[])null);
		if(fileKey == null)
		{
			SecureRandom r = new SecureRandom();
			// 4096 random bytes from SecureRandom, generated only when no key is stored for this
			// cacheName.
			fileKey = new byte[4096];
			r.nextBytes(fileKey);

			this.keyValueStore.putBytes("bitmapcache.file_key" + cacheName, fileKey);
		}

		File storageDir = this.context.getDir(cacheName, Context.MODE_PRIVATE);
		// The new cache is built before the old one is closed, so diskCache is never left null
		// during a successful reopen.
		DiskCache diskCache = new DiskCache(storageDir, dirSalt, fileKey, maxDiskSize);
		FileLogger.info("cache dir: " + storageDir);

		if(this.diskCache != null)
		{
			this.diskCache.close();
			this.diskCache = null;
		}

		this.diskCache = diskCache;
	}

	/**
	 * Returns null for an empty key or a key not on disk, and "" when the entry exists but
	 * decoding reports no MIME type. Only non-empty types are remembered in mimeCache.
	 */
	public String getMimeType(String key)
	{
		if(TextUtils.isEmpty(key))
		{
			FileLogger.error("key is null");
			return null;
		}

		String type = null;
		synchronized (mimeCache)
		{
			type = mimeCache.get(key);
		}

		if(!TextUtils.isEmpty(type))
		{
			return type;
		}

		if(diskCache.contains(key) == false)
		{
			return null;
		}

		DiskCache dc = diskCache;

		InputStream is = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		try
		{
			is = dc.getStream(key);
			// Reads only the header to fill outMimeType and the dimensions; no pixel memory is
			// allocated.
			options.inJustDecodeBounds = true;
			try
			{
				BitmapFactory.decodeStream(is, null, options);
			}
			catch(Throwable e)
			{
				FileLogger.infoWithThrowable("decode bitmap error!", e);
			}

			AppContext.closeQuietly(is);
		}
		catch(Throwable e)
		{
			FileLogger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
			return null;
		}
		finally
		{
			AppContext.closeQuietly(is);
		}

		if(!TextUtils.isEmpty(options.outMimeType))
		{
			synchronized (mimeCache)
			{
				mimeCache.put(key, options.outMimeType);
			}

			return options.outMimeType;
		}

		return "";
	}

	/**
	 * Looks only in memory and never touches disk, so it is usable where the disk methods'
	 * non-UI-thread check would fail.
	 */
	public Bitmap getMemoryBitmap(String key)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return null;
		}

		Bitmap bmp;
		synchronized (memoryCache)
		{
			bmp = (Bitmap) memoryCache.get(key);
		}

		return bmp;
	}

	public Bitmap getBitmap(String key)
	{
		return loadBitmap(key, false);
	}

	/**
	 * The image at url, downloaded and stored on a cache miss; only bytes that are an image are
	 * kept. Must run off the UI thread.
	 */
	public Bitmap getImage(String url)
	{
		if(TextUtils.isEmpty(url))
		{
			return null;
		}
		Bitmap bmp = getBitmap(url);
		if(bmp != null)
		{
			return bmp;
		}
		byte[] bytes = FileApi.downloadBytes(url);
		// A download that is not an image is never stored, so the second getBitmap then finds
		// nothing on disk and returns null.
		if(ImageUtils.isImage(bytes))
		{
			putBytes(url, bytes, 0, bytes.length);
		}
		return getBitmap(url);
	}

	/**
	 * With ignoreMemory true, the memory registry is neither read nor filled, so each call decodes
	 * a fresh bitmap from disk.
	 */
	public Bitmap loadBitmap(String key, boolean ignoreMemory)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return null;
		}

		ThreadUtils.ensureNonUiThread();

		Bitmap bmp = null;

		if(ignoreMemory == false)
		{
			synchronized (memoryCache)
			{
				bmp = (Bitmap) memoryCache.get(key);
			}

			// A recycled bitmap cannot be drawn, so it is dropped from memory and the method falls
			// through to decode again from disk.
			if(bmp != null && bmp.isRecycled() == false)
			{
				return bmp;
			}
			else if(bmp != null)
			{
				FileLogger.infoWithThrowable("ERROR! ERROR! managed bitmap be recycled outside, program might crash in near future: " + "key=" + key + ", storage=" + cacheName, new Throwable());
				synchronized (memoryCache)
				{
					memoryCache.remove(key);
				}
			}
		}

		if(diskCache.contains(key) == false)
		{
			return null;
		}

		DiskCache dc = diskCache;

		InputStream is = null;
		try
		{
			is = dc.getStream(key);
			// Resets the flag because decodeOptions is shared and must yield pixels here.
			decodeOptions.inJustDecodeBounds = false;
			try
			{
				bmp = BitmapFactory.decodeStream(is, null, decodeOptions);
			}
			catch(Throwable e)
			{
				FileLogger.infoWithThrowable("decode bitmap error!", e);
			}

			AppContext.closeQuietly(is);
		}
		catch(Throwable e)
		{
			FileLogger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
			return null;
		}
		finally
		{
			AppContext.closeQuietly(is);
		}

		if(bmp != null && ignoreMemory == false)
		{
			synchronized (memoryCache)
			{
				memoryCache.put(key, bmp);
			}
		}

		return bmp;
	}

	/**
	 * Memory entries are stored under key + size as a string, e.g. "avatar" + 256 gives
	 * "avatar256", so each requested size is cached apart from the full-size entry. The file is
	 * read twice: once for bounds, once for pixels.
	 */
	public Bitmap loadSampledBitmap(String key, boolean ignoreMemory, int size)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return null;
		}

		ThreadUtils.ensureNonUiThread();

		Bitmap bmp = null;

		if(ignoreMemory == false)
		{
			synchronized (memoryCache)
			{
				bmp = (Bitmap) memoryCache.get(key + size);
			}

			if(bmp != null && bmp.isRecycled() == false)
			{
				return bmp;
			}
			else if(bmp != null)
			{
				FileLogger.infoWithThrowable("ERROR! ERROR! managed bitmap be recycled outside, program might crash in near future: " + "key=" + key + ", storage=" + cacheName, new Throwable());
				synchronized (memoryCache)
				{
					memoryCache.remove(key + size);
				}
			}
		}

		if(diskCache.contains(key) == false)
		{
			return null;
		}

		DiskCache dc = diskCache;

		InputStream is = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		try
		{
			is = dc.getStream(key);

			options.inJustDecodeBounds = true;
			try
			{
				BitmapFactory.decodeStream(is, null, options);
			}
			catch(Throwable e)
			{
				FileLogger.infoWithThrowable("decode bitmap error!", e);
			}

			AppContext.closeQuietly(is);
		}
		catch(Throwable e)
		{
			FileLogger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
			return null;
		}
		finally
		{
			AppContext.closeQuietly(is);
		}

		if(!TextUtils.isEmpty(options.outMimeType))
		{
			synchronized (mimeCache)
			{
				mimeCache.put(key, options.outMimeType);
			}
		}

		// decode at full size when the bounds are unknown or no downsampling is needed
		boolean keepSize = false;
		if((size < 0) || (options.outHeight == -1 || options.outWidth == -1))
		{
			keepSize = true;
		}

		// The factor is the larger of height and width divided by size, at least 1. E.g. 1024x768
		// with size 256 gives max(4, 3) = 4, decoding at 256x192. With size 2000 both quotients
		// are 0, so it stays 1 and keepSize is set.
		options.inSampleSize = Math.max(Math.max(options.outHeight / size, options.outWidth / size), 1);
		if(options.inSampleSize == 1)
		{
			keepSize = true;
		}

		options.inJustDecodeBounds = false;
		try
		{
			is = dc.getStream(key);

			try
			{
				if(keepSize)
				{
					bmp = BitmapFactory.decodeStream(is);
				}
				else
				{
					bmp = BitmapFactory.decodeStream(is, null, options);
				}
			}
			catch(Throwable e)
			{
				FileLogger.infoWithThrowable("decode bitmap error!", e);
			}
		}
		catch(Throwable e)
		{
			FileLogger.errorWithThrowable("error: could not open for read, or decode bitmap failed", e);
			return null;
		}
		finally
		{
			AppContext.closeQuietly(is);
		}

		if(bmp != null && ignoreMemory == false)
		{
			synchronized (memoryCache)
			{
				memoryCache.put(key + size, bmp);
				// A full-size decode also serves plain-key lookups from loadBitmap and
				// getMemoryBitmap.
				if(keepSize)
				{
					memoryCache.put(key, bmp);
				}
			}
		}

		return bmp;
	}

	/**
	 * Reads the whole entry into memory; returns null for a null key, a missing key, or any read
	 * error.
	 */
	public byte[] getBytes(String key)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return null;
		}

		ThreadUtils.ensureNonUiThread();

		if(diskCache.contains(key) == false)
		{
			return null;
		}

		DiskCache dc = diskCache;

		InputStream is = null;
		byte[] retbytes = null;

		try
		{
			is = dc.getStream(key);
			// The entry is read until the end of the stream.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int n;
			while((n = is.read(buff)) != -1)
			{
				bos.write(buff, 0, n);
			}
			retbytes = bos.toByteArray();

			AppContext.closeQuietly(is);
		}
		catch(Throwable e)
		{
			FileLogger.errorWithThrowable("error: could not open for read", e);
			return null;
		}
		finally
		{
			AppContext.closeQuietly(is);
		}

		return retbytes;
	}

	/**
	 * Counts bytes by reading the whole stream rather than asking for a stored length, so the cost
	 * grows with entry size. It returns -1 for a null key, a missing key, or a read error.
	 */
	public int getLength(String key)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return -1;
		}

		ThreadUtils.ensureNonUiThread();

		if(diskCache.contains(key) == false)
		{
			return -1;
		}

		DiskCache dc = diskCache;
		InputStream is = null;

		try
		{
			is = dc.getStream(key);
			int retLen = 0;
			byte[] buff = new byte[4096];
			int n;
			while((n = is.read(buff)) != -1)
			{
				retLen += n;
			}

			return retLen;
		}
		catch(Throwable e)
		{
			FileLogger.errorWithThrowable("error: could not open for read", e);
			return -1;
		}
		finally
		{
			AppContext.closeQuietly(is);
		}
	}

	/**
	 * The caller owns the returned stream and must close it. Open errors are swallowed and give
	 * null, the same as a missing key.
	 */
	public InputStream openStream(String key)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return null;
		}

		ThreadUtils.ensureNonUiThread();

		if(diskCache.contains(key) == false)
		{
			return null;
		}

		DiskCache dc = diskCache;
		InputStream is = null;

		try
		{
			is = dc.getStream(key);
			return is;
		}
		catch(Throwable e)
		{
		}

		return null;
	}

	/**
	 * Stores the bitmap in memory before writing to disk, so it stays readable from memory even if
	 * the disk write fails.
	 */
	public boolean putBitmap(String key, Bitmap bmp)
	{
		if(key == null || bmp == null)
		{
			FileLogger.info("key is " + key + ", bmp is " + bmp);
			return false;
		}

		synchronized (memoryCache)
		{
			memoryCache.put(key, bmp);
		}

		synchronized (mimeCache)
		{
			mimeCache.remove(key);
		}

		DiskCache dc = diskCache;
		OutputStream os = null;
		boolean success = false;

		try
		{
			// The output stream must go back through commit with the outcome, so the finally block
			// reports success only after the compress and flush finished.
			os = dc.openOutputStream(key, true);
			if(compressAsJpeg)
			{
				ImageUtils.writeToStream(bmp, os, Bitmap.CompressFormat.JPEG, jpegQuality);
			}
			else
			{
				ImageUtils.writeToStream(bmp, os, Bitmap.CompressFormat.PNG);
			}

			os.flush();

			success = true;
			return true;
		}
		catch(Exception e)
		{
			dc.remove(key);
		}
		finally
		{
			if(os != null)
			{
				dc.commit(os, success);
			}

			AppContext.closeQuietly(os);
		}

		return false;
	}

	public boolean putBytes(String key, byte[] bmpBytes, int offset, int len)
	{
		// Rejects a range that runs past the array, e.g. length 10 with offset 4 and len 8 gives
		// 12, which is more than 10.
		if(key == null || bmpBytes == null || bmpBytes.length < offset + len)
		{
			FileLogger.info("key is " + key + ", bmpBytes is " + bmpBytes);
			return false;
		}

		if(ImageUtils.isImage(bmpBytes, offset, len) == false)
		{
			FileLogger.info("input bytes for key: " + key + " seems not a image");
			return false;
		}

		OutputStream os = null;
		DiskCache dc = diskCache;
		boolean success = false;

		// Evicting the memory and MIME entries first keeps a decoded copy of the old bytes from
		// being served after the overwrite.
		synchronized (memoryCache)
		{
			memoryCache.remove(key);
		}

		synchronized (mimeCache)
		{
			mimeCache.remove(key);
		}

		try
		{
			os = dc.openOutputStream(key, true);
			if(os == null)
			{
				FileLogger.info("could not open file stream for writing, need retry later: " + key);
				return false;
			}

			os.write(bmpBytes, offset, len);
			os.flush();

			success = true;
			return true;
		}
		catch(Exception e)
		{
			FileLogger.infoWithThrowable("error", e);
			return false;
		}

		finally
		{
			if(os != null)
			{
				dc.commit(os, success);
				// A write that was opened but failed is both committed as unsuccessful and
				// removed, so no partial entry is left under the key.
				if(!success)
				{
					dc.remove(key);
				}
			}

			AppContext.closeQuietly(os);
		}
	}

	/**
	 * Copies from the caller's stream to disk, and the caller's stream is passed to closeQuietly
	 * in finally, so callers should not expect to reuse it.
	 */
	public boolean putStream(String key, InputStream is)
	{
		if(key == null || is == null)
		{
			FileLogger.info("key= " + key + ", is= " + is);
			return false;
		}

		DiskCache dc = diskCache;

		synchronized (memoryCache)
		{
			memoryCache.remove(key);
		}

		synchronized (mimeCache)
		{
			mimeCache.remove(key);
		}

		OutputStream os = null;
		byte[] buff = new byte[4096];
		int ret = -1;
		boolean success = false;

		try
		{
			os = dc.openOutputStream(key, true);
			if(os == null)
			{
				FileLogger.info("could not open file stream for writing, need retry later: " + key);
				return false;
			}

			do
			{
				ret = is.read(buff);
				if(ret > 0)
				{
					os.write(buff, 0, ret);
				}
				else if(ret == 0)
				{
					try
					{
						Thread.sleep(20);
					}
					catch(Exception e)
					{
					}
				}
			}
			while(ret > 0);

			os.flush();

			success = true;
			return true;
		}
		catch(Exception e)
		{
			FileLogger.infoWithThrowable("error", e);
			return false;
		}

		finally
		{
			if(os != null)
			{
				dc.commit(os, success);
				if(!success)
				{
					dc.remove(key);
				}
			}

			AppContext.closeQuietly(is);
		}
	}

	/**
	 * Clears all three tiers; always returns true after a non-null key, whatever the disk removal
	 * did.
	 */
	public boolean remove(String key)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return false;
		}

		synchronized (memoryCache)
		{
			memoryCache.remove(key);
		}

		synchronized (mimeCache)
		{
			mimeCache.remove(key);
		}

		diskCache.remove(key);
		return true;
	}

	public boolean putMemoryBitmap(String key, Bitmap bmp)
	{
		if(key == null)
		{
			FileLogger.error("key is null");
			return false;
		}

		if(bmp == null)
		{
			FileLogger.error("bad bmp for cache");
			return false;
		}

		synchronized (memoryCache)
		{
			memoryCache.put(key, bmp);
		}

		synchronized (mimeCache)
		{
			mimeCache.remove(key);
			return true;
		}
	}

	/**
	 * True if either tier has the key; a bitmap found only in memory counts even when no disk
	 * entry exists.
	 */
	public boolean contains(String key)
	{
		synchronized (memoryCache)
		{
			if(memoryCache.get(key) != null)
			{
				return true;
			}
		}

		if(diskCache.contains(key))
		{
			return true;
		}

		return false;
	}

	public void clear() throws IOException
	{
		diskCache.flush();
	}

	/**
	 * Returns 0 before init has opened the disk cache.
	 */
	public long getSize()
	{
		if(diskCache == null)
		{
			return 0;
		}

		return diskCache.size();
	}

	/**
	 * Reports an IOException from the disk cache as false instead of rethrowing it.
	 */
	public boolean trimToSize(int target)
	{
		try
		{
			diskCache.trimToSize(target);
			return true;
		}
		catch (IOException e)
		{
			FileLogger.infoWithThrowable("failed to trim cache to: " + target + ", " + diskCache, e);
			return false;
		}
	}
}
