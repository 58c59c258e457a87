/*
 * Wraps an output stream and XORs every byte written with a repeating key, chosen by the byte's
 * position offset modulo the key length, starting at baseOffset. Array writes go through a private
 * 8192-byte buffer, so the caller's array is never handed to the native xor routine. A key length
 * of zero writes bytes unchanged and only counts them. getBytesProcessed reports the distance from
 * baseOffset.
 */
package ai.evroza.videochat;

import com.evbenex.library.securestorage.xor.XorJNI;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XorOutputStream extends FilterOutputStream {
	private byte[] key = null;
	private int keyLength = 0;
	private long offset = 0;
	private byte[] buffer = new byte[8192];
	private long baseOffset;
	private boolean passThrough = false;
	public boolean flag = false;
	public int count = 0;

	public XorOutputStream(OutputStream os, byte[] key, int keyOffset, int keyLength, int baseOffset) {
		super(os);
		this.keyLength = keyLength;
		this.key = new byte[this.keyLength];
		System.arraycopy(key, keyOffset, this.key, 0, keyLength);
		this.offset = baseOffset;
		this.baseOffset = baseOffset;
		this.passThrough = keyLength == 0;
	}

	public XorOutputStream(OutputStream os, byte[] key) {
		this(os, key, 0, key.length, 0);
	}

	public void setStartPosition(int pos) {
		if (baseOffset != offset) {
			throw new RuntimeException("stream already read! adjust start position will corrupt data: " + baseOffset + " --> " + offset);
		}
		baseOffset = pos;
		offset = pos;
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (passThrough) {
			offset += 1;
			out.write(oneByte);
			return;
		}
		buffer[0] = (byte) (oneByte & 0xFF);
		// The key byte depends on the absolute position, so single-byte and array writes can be
		// mixed without losing alignment.
		byte k = key[(int) (offset++ % keyLength)];
		buffer[0] ^= k;
		out.write(buffer, 0, 1);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (count <= 0) {
			return;
		}
		if (passThrough) {
			this.offset += count;
			out.write(buffer, offset, count);
			return;
		}
		int stop = offset + count;
		int pos = offset;
		while (pos < stop) {
			// For example, a 20000-byte write is processed as chunks of 8192, 8192 and 3616 bytes.
			count = Math.min(this.buffer.length, stop - pos);
			System.arraycopy(buffer, pos, this.buffer, 0, count);
			this.offset += XorJNI.xor(this.buffer, 0, count, key, this.offset, keyLength);
			out.write(this.buffer, 0, count);
			pos += count;
		}
	}

	/**
	 * Lowering baseOffset raises getBytesProcessed: with baseOffset 100 and offset 150 it reports
	 * 50, and after shifting back by 10 it reports 60.
	 */
	public void shiftBaseOffset(long shiftBack) {
		baseOffset -= shiftBack;
	}

	public long getBytesProcessed() {
		return offset - baseOffset;
	}
}
