/*
 * Checks whether external storage is mounted; a Throwable from the state query is logged and
 * reported as not mounted.
 */
package ai.evroza.videochat;

import android.os.Environment;

/**
 * 
 * 外部存储使用的工具类
 * 
 */
public class StorageUtils {

	
	/**
	 * 判断外部存储是否已经安装
	 */
	public static boolean isExternalStorageMounted() {
		String state;
		try {
			state = Environment.getExternalStorageState();
		} catch (Throwable e) {
			FileLogger.errorWithThrowable("Get external storage state error.", e);
			return false;
		}

		return Environment.MEDIA_MOUNTED.equals(state);
	}

}
