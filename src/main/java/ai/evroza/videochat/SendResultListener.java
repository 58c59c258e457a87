package ai.evroza.videochat;

/**
 * Callback receiving an untyped result. Each caller sets the meaning of resultCode.
 */
public interface SendResultListener {

	/**
	 * Delivers a result object together with a result code.
	 * @param result
	 * @param resultCode
	 */
	public void onResult(Object result, int resultCode);
}
