package ai.evroza.videochat;

/**
 * 消息类型
 *
 */

public class MessageTypes {
	/**
	 * Only 1, 4, 5, 6, 7, 8 and 10 are accepted; 2, 3 and 9 are not.
	 */
	public static boolean isValidType(int type) {
		return type == 1 ||
				type == 4 ||
				type == 5 ||
				type == 6 ||
				type == 7 ||
				type == 8 ||
				type == 10;
	}
}
