/*
 * Converts byte arrays, ints and longs to and from lowercase hex text, always writing the most
 * significant byte or digit first. hexToBytes reverses toHexString and accepts either letter case.
 * bytesToInt and bytesToLong reverse intToBytes and longToBytes.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

public class HexCodec {
	static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String toHexString(byte[] bytes) {
		if (bytes == null) return "(null)";
		return toHexString(bytes, 0, bytes.length);
	}

	public static String toHexString(byte[] bytes, int offset, int len) {
		// The "(null)" marker is returned both for a null array and for a range that runs past the
		// end of the array.
		if (bytes == null || bytes.length < offset + len) return "(null)";
		char[] chars = new char[len * 2];
		int pos = offset;
		for (int i = 0; i < len; ++i) {
			int charIndex = i + i;
			// The high nibble is written first. The & 15 strips sign extension: byte 0xA5 is -91,
			// so >> 4 gives -6, and & 15 turns that into 10, which is 'a'.
			chars[charIndex] = HEX_DIGITS[(bytes[pos + i] >> 4) & 15];
			chars[charIndex + 1] = HEX_DIGITS[bytes[pos + i] & 15];
		}
		return new String(chars);
	}

	public static String intToHex(int value) {
		char[] chars = new char[8];
		for (int i = 0; i < chars.length; ++i) {
			// i = 0 takes bits 28 to 31, so leading zeros are kept: 0x1F becomes "0000001f".
			chars[i] = HEX_DIGITS[(value >> (7 - i) * 4) & 0xF];
		}
		return new String(chars);
	}

	public static byte[] intToBytes(int value) {
		byte[] result = new byte[4];
		for (int i = 0; i < result.length; ++i) {
			// Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
			result[i] = (byte)((value >> (3 - i) * 8) & 0xFF);
		}
		return result;
	}

	public static String longToHex(long value) {
		char[] chars = new char[16];
		for (int i = 0; i < chars.length; ++i) {
			chars[i] = HEX_DIGITS[(int)((value >> (15 - i) * 4) & 0xF)];
		}
		return new String(chars);
	}

	public static byte[] longToBytes(long value) {
		byte[] result = new byte[8];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (byte)((value >> (7 - i) * 8) & 0xFF);
		}
		return result;
	}

	public static long bytesToLong(byte[] bytes) {
		if (bytes == null || bytes.length == 0) return 0L;
		long result = 0;
		int cnt = bytes.length;
		// Only the first 8 bytes are read. A shorter array is right-aligned, so {1, 2} gives 258.
		if (cnt > 8) cnt = 8;
		for (int i = 0; i < cnt; ++i) {
			// The & 0xFF stops a negative byte from OR-ing ones into the upper bits.
			result = (result << 8) | ((int)bytes[i] & 0xFF);
		}
		return result;
	}

	public static int bytesToInt(byte[] bytes) {
		if (bytes == null || bytes.length == 0) return 0;
		int result = 0;
		int cnt = bytes.length;
		if (cnt > 4) cnt = 4;
		for (int i = 0; i < cnt; ++i) {
			result = (result << 8) | ((int)bytes[i] & 0xFF);
		}
		return result;
	}

	public static byte[] hexToBytes(String hexStr) {
		if (TextUtils.isEmpty(hexStr)) throw new RuntimeException("Bad input: null pointer");
		char[] symbols = hexStr.toCharArray();
		// Each byte needs two symbols, so an odd length such as "abc" is rejected.
		if (symbols == null || symbols.length % 2 == 1) throw new RuntimeException("Bad input: length == " + hexStr.length());
		byte[] out = new byte[hexStr.length() / 2];
		for (int i = 0; i < out.length; ++i) {
			// Byte i comes from symbols 2i and 2i+1: "1f" gives 0x10 | 0x0f = 31.
			int highDigit = (hexCharToInt(symbols[i << 1]) & 0xFF) << 4;
			int lowDigit  = (hexCharToInt(symbols[(i << 1) + 1]) & 0xFF);
			out[i] = (byte)(highDigit | lowDigit);
		}
		return out;
	}

	private static int hexCharToInt(char ch) {
		if (ch >= '0' && ch <= '9') return ch - '0';
		if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
		if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
		// This throws on the first non-hex symbol, so hexToBytes never returns a partly filled
		// array.
		throw new RuntimeException("Not a hex symbol");
	}
}
