/*
 * Treats null, empty and whitespace-only text as blank, where trim strips every character up to
 * U+0020.
 */
package ai.evroza.videochat;

/**
 * 
 * 字符串使用的工具类
 * 
 */
public class StringUtils {

	
	/**
	 * 判断是否为null、空串或只含空白
	 */
	public static boolean isBlank(String text) {
		if (text == null || text.length() == 0) {
			return true;
		}

		return text.trim().length() == 0;
	}

}
