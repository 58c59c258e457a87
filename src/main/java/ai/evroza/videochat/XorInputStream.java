/*
 * Wraps an input stream and XORs each byte read with a repeating key, choosing the key byte by the
 * byte's position offset modulo the key length. The position starts at baseOffset and advances for
 * every byte read or skipped, which keeps the key aligned. getBytesProcessed reports the distance
 * from baseOffset. A key length of zero makes the stream a plain pass-through that still counts
 * bytes.
 */
package ai.evroza.videochat;

import com.evbenex.library.securestorage.xor.XorJNI;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends FilterInputStream {
	private byte[] key = null;
	private long   offset = 0;
	private int keyLength = 0;
	private boolean passThrough = false;
	public boolean flag = false;
	public int count = 0;
	private long baseOffset;

	public XorInputStream(InputStream is, byte[] key, int keyOffset, int keyLength, int baseOffset) {
		super(is);
		this.keyLength = keyLength;
		this.key = new byte[this.keyLength];
		// a null key means no encryption (pass-through)
		if (key != null) {
			System.arraycopy(key, keyOffset, this.key, 0, keyLength);
		}
		this.baseOffset = baseOffset;
		this.offset = baseOffset;
		this.passThrough = keyLength == 0;
	}

	public XorInputStream(InputStream is, byte[] key) {
		this(is, key, 0, key != null ? key.length : 0, 0);
	}

	/**
	 * Allowed only before any byte has moved offset, since moving both later would misalign the
	 * key for data already read.
	 */
	public void setStartPosition(int pos) {
		if (baseOffset != offset) {
			throw new RuntimeException("stream already read! adjust start position will corrupt data: " + baseOffset + " --> " + offset);
		}
		baseOffset = pos;
		offset = pos;
	}

	@Override
	public int read() throws IOException {
		int r = in.read();
		if (passThrough) {
			if (r >= 0) {
				offset += 1;
			}
			return r;
		}
		if (r < 0) {
			return -1;
		}
		// For example, with keyLength 4 and offset 6, key[2] is used and offset becomes 7.
		byte k = key[(int) (offset++ % keyLength)];
		return r >= 0 ? ((r ^ k) & 0xFF) : -1;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int r = in.read(buffer, offset, length);
		if (r <= 0) {
			return r;
		}
		if (passThrough) {
			this.offset += r;
			return r;
		}
		long startOffset = this.offset;
		this.offset += XorJNI.xor(buffer, offset, r, key, this.offset, keyLength);
		return r;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// Skipped bytes still advance offset, so later bytes use the key bytes for their own
		// positions.
		long r = in.skip(byteCount);
		if (r > 0) {
			offset += r;
		}
		return r;
	}

	public void shiftBaseOffset(long shiftBack) {
		baseOffset -= shiftBack;
	}

	public long getBytesProcessed() {
		return offset - baseOffset;
	}

	@Override
	public boolean markSupported() {
		// Rewinding the wrapped stream would not rewind offset, which would break key alignment.
		return false;
	}
}
