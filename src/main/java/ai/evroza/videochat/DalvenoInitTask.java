/*
 * Loading this class touches the native library once; run only asserts it is off the UI thread.
 */
package ai.evroza.videochat;

import com.dalveno.jni.DalvenoAppNative;

public class DalvenoInitTask implements Runnable {

	static {
		//load DalvenoApp
        DalvenoAppNative.isLoaded();
	}

    @Override
    public void run() {
        ThreadHelper.ensureNonUiThread();
    }
}
