/*
 * Gathers wallpaper handles into static fields by reflection: the wallpaper system service
 * interface, the app's WallpaperManager, its static globals object and the globals method
 * getCurrentWallpaperLocked. initialize must run before any of these fields is read.
 */
package ai.evroza.videochat;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WallpaperHelper {
	static Object wallpaperService;
	static WallpaperManager wallpaperManager;
	static Object globals;
	static Method getCurrentWallpaperLockedMethod;

	public static void initialize() {
		IBinder wallpaper = ServiceManagerHelper.getService("wallpaper");
		Class<?> wallpaperStubClass = ClassLoaderUtil.findClass(ClassLoader.getSystemClassLoader(), "android.app.IWallpaperManager$Stub");
		Method asInterfaceMethod = ClassLoaderUtil.findMethod(wallpaperStubClass, "asInterface", IBinder.class);
		// The service proxy is built only when the binder, the stub class and asInterface were all
		// found; a failed call resets wallpaperService to null.
		if (wallpaper != null && wallpaperStubClass != null && asInterfaceMethod != null) {
			try {
				wallpaperService = asInterfaceMethod.invoke(null, wallpaper);
				FileLogger.info("obj: " + wallpaperService);
			} catch (Exception e) {
				wallpaperService = null;
			}
		}

		wallpaperManager = WallpaperManager.getInstance(AppContext.getContext());
		Class<?> wallpaperManagerClazz = ClassLoaderUtil.findClass(ClassLoader.getSystemClassLoader(), "android.app.WallpaperManager");
		Field globalsField = ClassLoaderUtil.findField(wallpaperManagerClazz, "sGlobals");

		try {
			// Any exception, including one from a null field, is swallowed and leaves globals at
			// its previous value.
			globalsField.setAccessible(true);
			globals = globalsField.get(null);
		} catch (Exception ignored) {
		}

		Class<?> globalsClazz = ClassLoaderUtil.findClass(ClassLoader.getSystemClassLoader(), "android.app.WallpaperManager$Globals");
		getCurrentWallpaperLockedMethod = ClassLoaderUtil.findMethod(globalsClazz, "getCurrentWallpaperLocked", Context.class);
	}
}
