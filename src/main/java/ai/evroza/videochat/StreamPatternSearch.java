/*
 * Finds the first occurrence of a byte pattern in a stream while reading it one byte at a time,
 * without pushing bytes back into the stream. When a byte equals the pattern's first byte, the
 * following bytes are read ahead into a ByteWindow sized to the pattern. On a mismatch the window
 * is rewound, so those bytes are served again as the next candidates. readByteWithBuffer decides
 * whether each byte comes from the window or the stream, and indexOf can copy the bytes it walks
 * past into rawData.
 */
package ai.evroza.videochat;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 流式模板查找算法功能。类似于C语言string.h的strstr
 * 
 */
public class StreamPatternSearch {

	/**
	 * Returns the offset of the match, counted from the first byte read. It returns -1 when
	 * nothing is found within maxRead bytes, where a negative maxRead means no limit, and the
	 * stream's negative result at end of input. For example, searching "SSH_" in
	 * "SSH-2.0-OpenSSH_7.4" reads ahead "SH-" at offset 0 and fails on '-'. It then serves those
	 * three bytes again as offsets 1 to 3 and finally matches at offset 12. rawData, when given,
	 * needs room for rawStart plus the returned offset plus the pattern length.
	 */
	public static int indexOf(InputStream in, byte[] pattern, int maxRead,
			byte[] rawData, int rawStart) throws IOException {
		final byte[] buf = new byte[pattern.length];

		final ByteWindow window = new ByteWindow(new byte[pattern.length]);
		// The constructor leaves limit at the buffer length, which would make the empty buffer
		// look full of readable zero bytes; reset marks it empty.
		window.reset();

		int b1, b2;
		int i, j;

		for (i = 0; i < maxRead || maxRead < 0; ++i) {
			b1 = readByte(in, window);

			if (b1 < 0) {
				return b1;
			}

			if (rawData != null) {
				rawData[rawStart + i] = (byte) (b1);
			}

			if (b1 == (pattern[0] & 0xff)) // 首字节相同时再比较其余字节
			{
				// Moves the unread lookahead bytes to the front and sets pos to 0, so rest is 0
				// and a mismatch replays every lookahead byte from the start. The lookahead never
				// holds more than pattern.length - 1 bytes, so the window cannot overflow.
				System.arraycopy(window.buf, window.pos, window.buf, 0, window.limit - window.pos);
				window.setRange(0, window.limit - window.pos);
				int rest = window.getPos();
				boolean matched = true;

				// Gives up when the match would end past maxRead. With maxRead 200 and a four-byte
				// pattern, a first-byte hit at offset 198 gives 198 + 3 = 201 > 200 and returns
				// -1.
				if (maxRead >= 0 && i + pattern.length - 1 > maxRead) {
					return -1;
				}

				for (j = 0; j < pattern.length - 1; ++j) {
					b2 = readByteWithBuffer(in, window, true);

					if (b2 < 0) {
						return b2;
					}

					if (b2 != (pattern[j + 1] & 0xff)) {
						matched = false;
						break;
					}
				}

				if (matched) {
					if (rawData != null) {
						// On a match the lookahead bytes never pass through the outer loop, so the
						// pattern's remaining bytes are written after offset i here.
						System.arraycopy(pattern, 1, rawData, rawStart + i + 1, pattern.length - 1);
					}
					return i;
				} else {
					// Rewinds so the outer loop reads the lookahead bytes again, each getting its
					// own offset and rawData slot.
					window.setPos(rest);
				}
			}
		}

		return -1;
	}

	static int readByte(InputStream in, ByteWindow window) throws IOException {
		return readByteWithBuffer(in, window, false);
	}

	/**
	 * Serves buffered bytes first and, outside a lookahead, empties the window once they run out. Bytes read from the
	 * stream are stored only when toBuffer is set. They are then read back at once, so pos stays
	 * level with limit.
	 */
	static int readByteWithBuffer(InputStream in, ByteWindow window,
			boolean toBuffer) throws IOException {
		int b;
		if (!window.hasRemaining()) {
			b = in.read();
			if (b < 0) {
				return b;
			}

			if (toBuffer) {
				window.write((byte) b);
				window.read();
			}
		} else {
			b = window.read();

			if (!toBuffer && !window.hasRemaining()) {
				window.reset();
			}
		}

		return b;
	}

	/**
	 * Prints offsets for sample inputs; for example, the first three searches yield 12, 19 and 17.
	 */
	public static void main(String[] args) throws IOException {
		final byte rawData[] = new byte[2048];
		int pos1 = indexOf(new ByteArrayInputStream("SSH-2.0-OpenSSH_7.4\r\n".getBytes()), "SSH_".getBytes(), 200, rawData, 0);
		int pos2 = indexOf(new ByteArrayInputStream("SSH-2.0-OpenSSH_7.4\r\n".getBytes()), "\r\n".getBytes(), 200, rawData, 0);
		int pos3 = indexOf(new ByteArrayInputStream("SSH-2.0-OpenSSH_7.4\r\n".getBytes()), ".4".getBytes(), 200, rawData, 0);
		System.out.println("res " + pos1 + " and " + pos2 + " and " + pos3);

		int pos4 = indexOf(new ByteArrayInputStream("POST /upload? HTTP/1.1\r\nHost: upload.example\r\nConnection: close\r\n\r\n".getBytes()), "\r\n".getBytes(), 200, rawData, 0);
		int pos5 = indexOf(new ByteArrayInputStream("POST /upload? HTTP/1.1\r\nHost: upload.example\r\nConnection: close\r\n\r\n".getBytes()), ": c".getBytes(), 200, rawData, 0);
		int pos6 = indexOf(new ByteArrayInputStream("POST /upload? HTTP/1.1\r\nHost: upload.example\r\nConnection: close\r\n\r\n".getBytes()), "\r\nC".getBytes(), 200, rawData, 0);
		int pos7 = indexOf(new ByteArrayInputStream("POST /upload? HTTP/1.1\r\nHost: upload.example\r\nConnection: close\r\n\r\n".getBytes()), "\r\n\r\n".getBytes(), 200, rawData, 0);
		System.out.println("res " + pos4 + " and " + pos5 + " and " + pos6 + " and " + pos7);
	}

	/**
	 * Fixed buffer with a read position and a limit. Bytes between pos and limit are unread, and
	 * write appends at limit and throws EOFException once limit reaches the buffer length.
	 */
	static class ByteWindow {
		byte buf[];
		int pos, limit;

		public int getPos() {
			return pos;
		}

		public void setPos(int p) {
			pos = p;
		}

		public boolean hasRemaining() {
			return pos < limit;
		}

		public boolean hasSpace() {
			return limit < buf.length;
		}

		public int read() {
			if (hasRemaining()) {
				return buf[pos++] & 0xff;
			} else {
				return -1;
			}
		}

		public void write(byte b) throws EOFException {
			if (!hasSpace()) {
				throw new EOFException();
			}

			buf[limit++] = b;
		}

		public void setRange(int start, int len) {
			this.pos = start;
			this.limit = len;
		}
		
		public void reset() {
			setRange(0, 0);
		}

		public ByteWindow(byte[] buf) {
			this.buf = buf;
			this.limit = buf.length;
		}
	}

}
