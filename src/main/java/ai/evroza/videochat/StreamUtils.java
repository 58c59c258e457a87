/*
 * Reads a whole stream into memory, either as text lines or as raw bytes. Both methods return null
 * when an IOException occurs and log it only in debug builds. They leave closing the stream to the
 * caller.
 */
package ai.evroza.videochat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 
 * 流的工具类
 * 
 */
public class StreamUtils {

	
	/**
	 * 从输入流中按行读取文本
	 */
	public static String readLines(InputStream in) {
		if (in == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		// Uses the platform default charset. Each line gains a single '\n', so "a\r\nb" becomes
		// "a\nb\n".
		BufferedReader br = new BufferedReader(new InputStreamReader(in));

		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			if (DebugFlags.DEBUG) {
				FileLogger.errorWithThrowable("error reading: " + in, e);
			}
			return null;
		}

		return sb.toString();
	}

	public static byte[] readAll(InputStream in) {
		return readBytes(in, -1);
	}

	/**
	 * 将输入流中的内容读出来，读取总量超过maxSize（大于0时）即停止
	 */
	public static byte[] readBytes(InputStream in, int maxSize) {
		ByteArrayOutputStream baos = null;
		byte[] buf = new byte[2048];
		int len, total = 0;
		try {
			baos = new ByteArrayOutputStream();
			// A read of 0 bytes neither adds data nor stops the loop; only a negative result ends
			// it.
			do {
				len = in.read(buf);
				if (len > 0) {
					baos.write(buf, 0, len);
					total += len;

					// The limit is checked only after a whole chunk, so the result can exceed
					// maxSize. With maxSize 3000 and full 2048-byte reads, reading stops at 4096
					// bytes. A total exactly equal to maxSize does not stop the loop.
					if (maxSize > 0 && maxSize < total) {
						break;
					}
				}
			} while (len >= 0);
		} catch (IOException e) {
			if (DebugFlags.DEBUG) {
				FileLogger.errorWithThrowable("error reading: " + in, e);
			}
			return null;
		}

		return baos.toByteArray();
	}
}
