package ai.evroza.videochat;

import java.lang.reflect.Method;

/**
 * Reflection helpers that answer null instead of throwing.
 */
public final class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    public static Class<?> loadClass(ClassLoader loader, String className) {
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className, false, loader);
        } catch (Throwable t) {
            FileLogger.info("class not found: " + className);
            return null;
        }
    }

    /** Finds a method declared by the class or a superclass, hidden ones included, made accessible. */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
