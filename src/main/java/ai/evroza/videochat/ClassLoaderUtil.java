package ai.evroza.videochat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers: look classes, fields and methods up (private ones included, through the
 * superclasses) and make them accessible; null when not found.
 */
public class ClassLoaderUtil {

    public static Class<?> loadClass(ClassLoader loader, String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (Throwable e) {
            FileLogger.info("class not found: " + name);
            return null;
        }
    }

    public static Class<?> loadClassQuietly(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Class<?> findClass(ClassLoader loader, String name) {
        return loadClassQuietly(loader, name);
    }

    public static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        return findMethod(cls, name, parameterTypes);
    }
}
