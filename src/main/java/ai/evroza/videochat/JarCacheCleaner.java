/*
 * Reaches the static jarCache map of whichever of two JarURLConnectionImpl classes the platform
 * has, so closeApkJarFiles can close cached JarFile objects whose URL ends in .apk and drop them
 * from the map. A map field stays null when its class or field is missing, and the cleanup then
 * skips it. enableStrictMode is separate: when DebugFlags.enabled is set on API 10 or later, it
 * installs StrictMode thread and VM policies that log each detected violation.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Holds the static jarCache maps of JarURLConnectionImpl, so cached .apk JarFiles
 * can be closed and removed.
 */
public class JarCacheCleaner {

	private static HashMap<URL, JarFile> jarCache;
	private static HashMap<URL, JarFile> legacyJarCache;

	static {
		// figure out "libcore.net.url.JarURLConnectionImpl"
		try {
			Class<?> JarURLConnectionImpl = Class.forName("libcore.net.url.JarURLConnectionImpl");
			Field jarCacheField = JarURLConnectionImpl.getDeclaredField("jarCache");
			jarCacheField.setAccessible(true);
			// Field.get returns the map object itself, so removals through this reference change
			// the very cache that JarURLConnectionImpl reads.
			jarCache = (HashMap<URL, JarFile>) jarCacheField.get(null);
		} catch (Exception e) {
			jarCache = null;
		}

		// figure out "org.apache.harmony.luni.internal.net.www.protocol.jar.JarURLConnectionImpl"
		try {
			Class<?> JarURLConnectionImpl = Class.forName("org.apache.harmony.luni.internal.net.www.protocol.jar.JarURLConnectionImpl");
			Field jarCacheField = JarURLConnectionImpl.getDeclaredField("jarCache");
			jarCacheField.setAccessible(true);
			legacyJarCache = (HashMap<URL, JarFile>) jarCacheField.get(null);
		} catch (Exception e) {
			legacyJarCache = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void enableStrictMode() {
		// Unless DebugFlags.enabled is set, this returns at once and no policy is installed.
		if (!DebugFlags.enabled) {
			return;
		}

		// The comparison is strict, so API 9 itself is skipped and policies are set only from API
		// 10 on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			try {
				ClassLoader cl = ClassLoader.getSystemClassLoader();
				// check that StrictMode is available
				Class<?> strictModeClass = cl.loadClass("android.os.StrictMode");
				if (strictModeClass != null) {
					final StrictMode.ThreadPolicy.Builder threadPolicy = new StrictMode.ThreadPolicy.Builder();
					// penaltyLog only logs violations; nothing is thrown and the process keeps
					// running.
					threadPolicy.detectAll().penaltyLog();
					StrictMode.setThreadPolicy(threadPolicy.build());

					final StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder();
					vmPolicy.detectAll().penaltyLog();
					StrictMode.setVmPolicy(vmPolicy.build());
				}
			} catch (ClassNotFoundException ignored) {
			} catch (SecurityException ignored) {
			} catch (IllegalArgumentException ignored) {
			}
		}

	}

	public static void closeApkJarFiles()
	{
		if (jarCache != null) {
			try {
				// Entries are removed through it.remove, so changing the map while iterating does
				// not throw ConcurrentModificationException.
				final Iterator<Map.Entry<URL,JarFile>> it = jarCache.entrySet().iterator();
				while (it.hasNext()) {
				    final Map.Entry<URL,JarFile> entry = it.next();
				    final URL entryKey = entry.getKey();
				    // Only keys whose full URL text ends in ".apk" are touched; every other entry
				    // stays cached.
				    if (entryKey != null && entryKey.toString().endsWith(".apk")) {
						FileLogger.info("Removing static hashmap entry for " + entryKey);
				    	try {
				    		JarFile val = entry.getValue();
				    		// close comes before remove, so if close throws, the entry stays in
				    		// the map and the loop moves on to the next one.
				    		val.close();
				    		it.remove();
				    	} catch (Exception e) {
				    		FileLogger.infoWithThrowable("Error removing hashmap entry for " + entryKey, e);
				    	}
				    }
				}
			} catch (Exception e2) {
				// don't crash here
			}
		}

		// Still processed when cleanup of the first map failed, since the outer catch above
		// swallows any Exception from it.
		if (legacyJarCache != null) {
			try {
				final Iterator<Map.Entry<URL,JarFile>> it = legacyJarCache.entrySet().iterator();
				while (it.hasNext()) {
				    final Map.Entry<URL,JarFile> entry = it.next();
				    final URL entryKey = entry.getKey();
				    if (entryKey != null && entryKey.toString().endsWith(".apk")) {
						FileLogger.info("Removing static hashmap entry for " + entryKey);
				    	try {
				    		JarFile val = entry.getValue();
				    		val.close();
				    		it.remove();
				    	} catch (Exception e) {
				    		FileLogger.infoWithThrowable("Error removing hashmap entry for " + entryKey, e);
				    	}
				    }
				}
			} catch (Exception e2) {
				// don't crash here
			}
		}
	}
}
