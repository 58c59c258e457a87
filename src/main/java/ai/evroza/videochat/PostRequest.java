/*
 * Builds and sends an HTTP POST whose body is one of four kinds, chosen by bodyType: 1 text, 2 a
 * multipart form built from headers, 3 a byte-array slice, 4 a stream. A factory sets the body.
 * setupConnection then sets the method and content headers before connecting, finishConnection
 * writes the body, and updateDigest feeds the same body into a hash. The multipart text is built
 * once and cached, so the digest and the written bytes match.
 */
package ai.evroza.videochat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Map;

class PostRequest extends BaseRequest {
	/**
	 * Stays 0 until a factory sets it; with 0 no body is written and nothing is digested, though
	 * an output stream is still opened and closed.
	 */
	int bodyType = 0;
	String textBody;
	String multipartBody;
	byte[] bodyBytes = null;
	int bodyOffset;
	int bodyLength;
	InputStream bodyStream = null;
	String bodyContentType = null;
	Map<String, String> headers;
	long streamLength = -1L;

	private PostRequest(DownloadManager manager, String uri, DownloadRequestListener listener, long timeout, long retryDelay, int cacheSize, int initialBuffer, int queueMax, NetworkConfig config) {
		super(manager, uri, listener, timeout, retryDelay, cacheSize, initialBuffer, queueMax, config);
		this.method = "POST";
		this.requestMethod = "POST";
		this.hasBody = true;
	}

	public static PostRequest createText(DownloadManager manager, String url, String body, DownloadRequestListener listener, int bufferSize, int timeout, int retryCount, NetworkConfig config) {
		// Every factory fixes timeout 0 and retry delay -1; bufferSize, timeout and retryCount
		// fill the next three constructor slots in order.
		PostRequest req = new PostRequest(manager, url, listener, 0L, -1L, bufferSize, timeout, retryCount, config);
		req.bodyType = 1;
		req.textBody = body;
		return req;
	}

	public static PostRequest createBytes(DownloadManager manager, String url, byte[] data, int offset, int length, String contentType, DownloadRequestListener listener, int bufferSize, int timeout, int retryCount, NetworkConfig config) {
		PostRequest req = new PostRequest(manager, url, listener, 0L, -1L, bufferSize, timeout, retryCount, config);
		req.bodyType = 3;
		req.bodyBytes = data;
		req.bodyOffset = offset;
		req.bodyLength = length;
		req.bodyContentType = contentType;
		return req;
	}

	public static PostRequest createStream(DownloadManager manager, String url, InputStream stream, String contentType, long length, DownloadRequestListener listener, int bufferSize, int timeout, int retryCount, NetworkConfig config) {
		PostRequest req = new PostRequest(manager, url, listener, 0L, -1L, bufferSize, timeout, retryCount, config);
		req.bodyType = 4;
		req.bodyStream = stream;
		req.bodyContentType = contentType;
		req.streamLength = length;
		return req;
	}

	@Override
	public void setupConnection(HttpURLConnection conn) {
		try {
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			switch(this.bodyType) {
				case 3:
					conn.setRequestProperty("Content-Type", this.bodyContentType);
					break;
				case 4:
					conn.setRequestProperty("Content-Type", this.bodyContentType);
					conn.setRequestProperty("X-AutoEncoding", "false");
					// Chunked mode lets the stream be sent without a known length, in 128 KB
					// chunks; streamLength is not used for this.
					conn.setChunkedStreamingMode(131072);
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	@Override
	public void finishConnection(HttpURLConnection conn) {
		try {
			OutputStream out = conn.getOutputStream();
			switch(this.bodyType) {
				case 1:
					// getBytes() uses the platform default charset, and setupConnection sets no
					// Content-Type for text bodies.
					out.write(this.textBody.getBytes());
					break;
				case 2:
					out.write(this.buildMultipartBody().getBytes());
					break;
				case 3:
					// A null or empty array, or a length that is not positive, skips the write and
					// leaves an empty body.
					if (this.bodyBytes != null && this.bodyBytes.length > 0 && this.bodyLength > 0) {
						if (this.progressEnabled) {
							this.writeChunked(out, this.bodyBytes, this.bodyOffset, this.bodyLength);
						} else {
							out.write(this.bodyBytes, this.bodyOffset, this.bodyLength);
							out.flush();
						}
					}
					break;
				case 4:
					// Reads to the end of the stream and reports no progress; the body stream is
					// left open.
					this.copyStream(out);
					out.flush();
			}

			out.close();
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	// Writes the body in 4 KB pieces, reporting progress after each one.
	private void writeChunked(OutputStream out, byte[] data, int offset, int length) throws IOException {
		int end = offset + length;

		int pos;
		// Progress is reported after each flushed piece, as absolute positions that include
		// offset. Example: offset 0 and length 10000 write 4096, 4096 and 1808 bytes and report
		// 4096, 8192, then 10000 of 10000.
		for(pos = offset; pos < end; this.notifyProgress(this.progressTarget, 1, pos, end)) {
			int next = pos + 4096;
			if (next < end) {
				out.write(data, pos, 4096);
				pos = next;
			} else {
				out.write(data, pos, end - pos);
				pos = end;
			}

			out.flush();
		}

	}

	private void copyStream(OutputStream out) throws IOException {
		byte[] buf = new byte[4096];

		int bytesRead;
		while((bytesRead = this.bodyStream.read(buf)) != -1) {
			out.write(buf, 0, bytesRead);
		}

	}

	@Override
	protected void updateDigest(MessageDigest md) {
		switch(this.bodyType) {
		case 1:
			md.update(this.textBody.getBytes());
			break;
		case 2:
			md.update(this.buildMultipartBody().getBytes());
			break;
		case 3:
			// A null bodyContentType throws NullPointerException here, so byte bodies need a
			// content type to be hashed.
			md.update(this.bodyContentType.getBytes());
			md.update(this.bodyBytes, this.bodyOffset, this.bodyLength);
		}

	}

	@Override
	protected void setHeaders(HttpURLConnection conn) {
		super.setHeaders(conn);
		// Applies only when no text body is set and a field map exists; this boundary must match
		// the one buildMultipartBody writes.
		if (this.textBody == null && this.headers != null) {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------7d4a6d158c9");
		}

	}

	private String buildMultipartBody() {
		if (this.multipartBody == null) {
			StringBuilder body = new StringBuilder();

			// Keys and values are inserted as they are, with no escaping, in the map's iteration
			// order. Fields {a=1} give one part for a, then the closing boundary line with two
			// trailing dashes.
			for (Map.Entry<String, String> header : this.headers.entrySet()) {
				body.append("--").append("---------7d4a6d158c9").append("\r\n");
				body.append("Content-Disposition: form-data; name=\"" + header.getKey() + "\"\r\n\r\n");
				body.append(header.getValue());
				body.append("\r\n");
			}

			body.append("--").append("---------7d4a6d158c9").append("--");
			this.multipartBody = body.toString();
		}

		return this.multipartBody;
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
