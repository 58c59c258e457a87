/*
 * Status codes that LoginStatusListener.notifyEvent compares against the connection service's
 * code.
 */
package ai.evroza.videochat;

public class StatusCodes {
	public static int CODE_OFFLINE = 1000;
	public static int CODE_LOGIN_OK = 1001;
	public static int CODE_REGISTER_REQUIRED = 2001;
	public static int CODE_RELOGIN_REQUIRED = 2002;
	public static int CODE_LOGIN_FAILED_OTHER = 2003;
}
