/*
 * Sets up a connection for a GET with no body: input only, and nothing is written after
 * connecting.
 */
package ai.evroza.videochat;

import java.net.HttpURLConnection;

class GetRequest extends BaseRequest {
	public GetRequest(DownloadManager manager, String uri, DownloadRequestListener listener, long timeout, long retryDelay, int cacheSize, int initialBuffer, int queueMax, NetworkConfig config) {
		super(manager, uri, listener, timeout, retryDelay, cacheSize, initialBuffer, queueMax, config);
		this.method = "GET";
		this.requestMethod = "GET";
	}

	@Override
	public void setupConnection(HttpURLConnection conn) {
		try {
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
		} catch (Throwable thrown) {
			// setRequestMethod declares ProtocolException; it is passed on unchanged but
			// unchecked, so this override needs no throws clause.
			throw rethrowUnchecked(thrown);
		}
	}

	@Override
	public void finishConnection(HttpURLConnection conn) {
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
