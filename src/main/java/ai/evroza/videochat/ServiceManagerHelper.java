/*
 * Resolves the hidden ServiceManager class through the system class loader once, in the static
 * initializer, and offers a lookup of a system service binder by name.
 */
package ai.evroza.videochat;

import android.os.IBinder;

import java.lang.reflect.Method;

public final class ServiceManagerHelper {
	static final Class<?> serviceManagerClass;
	static final Method getServiceMethod;
	static final Method addServiceMethod;
	static final Method addServiceIsolatedMethod;
	static final Method checkServiceMethod;
	static final Method listServicesMethod;

	static {
		// Each handle is resolved once per process; only checkServiceMethod is used by code in
		// this class.
		serviceManagerClass = ClassLoaderUtil.findClass(ClassLoader.getSystemClassLoader(), "android.os.ServiceManager");
		getServiceMethod = ClassLoaderUtil.findMethod(serviceManagerClass, "getService", String.class);
		addServiceMethod = ClassLoaderUtil.findMethod(serviceManagerClass, "addService", String.class, IBinder.class);
		addServiceIsolatedMethod = ClassLoaderUtil.findMethod(serviceManagerClass, "addService", String.class, IBinder.class, Boolean.TYPE);
		checkServiceMethod = ClassLoaderUtil.findMethod(serviceManagerClass, "checkService", String.class);
		listServicesMethod = ClassLoaderUtil.findMethod(serviceManagerClass, "listServices", new Class[0]);
	}

	public static IBinder getService(String serviceName) {
		// Uses checkService, not getService. Returns null when that method was not found, or after
		// printing the stack trace when the reflective call throws.
		if (checkServiceMethod != null) {
			try {
				return (IBinder)checkServiceMethod.invoke(null, serviceName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
