package ai.evroza.videochat;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

/**
 * Holds one shared byte table loaded from assets plus two start positions derived from it. All
 * state is static, so every caller sees the last table set.
 */
public class SpellDictionary {

	static byte[] data;

	// start of the client-to-server and server-to-client tables inside data
	static int c2sOffset = -1;
	static int s2cOffset = -1;

	static SecureRandom random = new SecureRandom();

	/**
	 * Caching for {@link #mixLength(int,int)}
	 */
	static final int[] offsetCache = new int[2048];
	static {
		Arrays.fill(offsetCache, -1);
	}

	public synchronized static boolean load(Context context) {
		// Returns early only when the table and both offsets are set. A failed earlier load leaves
		// them unset, so the next call tries again.
		if (data != null && c2sOffset >= 0 && s2cOffset >= 0) {
			return true;
		}

		byte[] decrypted = null;
		InputStream in = null;
		AssetManager assets = context.getAssets();
		Certificate cert = AppInfo.getSigningCertificate();
		// Without a signing certificate the encrypted asset is never read, and the plaintext asset
		// is the only source.
		if (cert != null) {
			try {
				in = assets.open("spellchecker.bin");

				// decrypt the dictionary to memory
				PublicKey key = cert.getPublicKey();
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				try {
					// in.available() is passed as the input length, so the whole asset is expected
					// to be readable from that figure.
					CertDecryptor.decrypt(in, in.available(), out, key);
					decrypted = out.toByteArray();
				} catch (Throwable e) {
					Logger.error("ERROR, ERROR! could not decrypt certification, program is modified by third party, will not working");
					try {
						Logger.error("The APK is resigned with: " + Md5Util.sha1Signature(AppInfo.getPackageName2())
								+ ", decode cert: " + Md5Util.sha1Bytes(cert.getEncoded()));
					} catch (CertificateEncodingException e1) {
					}
				} finally {
					AppContext.closeQuietly(in);
				}

			} catch (Throwable e) {
				if (DebugFlags.DEBUG && in != null) {
					Logger.info("error loading: spellchecker.bin, ignored", e);
				}
			} finally {
				AppContext.closeQuietly(in);
			}
		}

		// Reached when decryption threw or the certificate was missing. The plaintext asset then
		// takes its place.
		if (decrypted == null) {
			// something went wrong, try plaintext dictionary
			Logger.info("decrypt failed. now try again with plaintext");
			try {
				in = assets.open("spellchecker.dat");
				decrypted = StreamUtils.readAll(in);
			} catch (Throwable e) {
				Logger.info("error loading: spellchecker.dat", e);
			} finally {
				AppContext.closeQuietly(in);
			}
		}

		return setDictionary(decrypted);
	}

	static synchronized boolean setDictionary(byte[] dictionary) {
		// Anything under 32767 bytes is rejected before any assignment, so earlier state stays
		// untouched.
		if (dictionary == null || dictionary.length < 32767) {
			Logger.info("bad dictionary: " + (dictionary == null ? "null" : dictionary.length) + "");
			return false;
		}
		boolean success = true;
		byte[] md5 = Md5Util.sha1RawRange(dictionary, 9528 - 1, 14886);

		int len = md5.length;
		// The last four hash bytes form an unsigned 32-bit value. It is held in a long so it never
		// goes negative before the modulo.
		long offset = (((long) (md5[len - 4] & 255)) << 24) | (((long) (md5[len - 3] & 255)) << 16) | (((long) (md5[len - 2] & 255)) << 8) | 
				((long) (md5[len - 1] & 255));

		// c2s falls in 0..16380 and s2c in 0..10246.
		int c2s = (int) (offset % (16382 - 1));
		int s2c = (int) (offset % (10248 - 1));
		data = dictionary;
		c2sOffset = c2s;
		s2cOffset = s2c;

		return success;
	}

	/**
	 * A 16-byte address with this fixed 4-byte prefix and eight zero bytes becomes its last four
	 * bytes. Any other input, null included, comes back unchanged.
	 */
	public static byte[] normalizeAddress(byte[] bs) {
		if (bs != null && bs.length == 16) {
			if (bs[0] == 0 && bs[1] == 100 && bs[2] == -1 && bs[3] == -101) {
				boolean isSmallIP = true;
				for (int i = 4; i < 12; i++) {
					if (bs[i] != 0) {
						isSmallIP = false;
						break;
					}
				}

				if (isSmallIP) {
					byte[] ipv4 = new byte[4];
					System.arraycopy(bs, bs.length - 4, ipv4, 0, ipv4.length);
					return ipv4;
				}
			}
		}
		return bs;
	}

	/**
	 * Obfuscates a port with a value taken from the dictionary
	 */
	public static int encodePort(int port, InetSocketAddress serverSocketAddr, boolean fromClient) {
		if (serverSocketAddr == null || serverSocketAddr.isUnresolved()) {
			throw new IllegalArgumentException("server address not resolved: " + serverSocketAddr);
		}
		
		final byte[] serverIP = serverSocketAddr.getAddress().getAddress();
		final int serverPort = serverSocketAddr.getPort();
		//Mini IP Converter
		final byte[] miniIP = normalizeAddress(serverIP);
		// The hash input is the hex address, the server port, then 1 for client or 2 for server,
		// joined with no separators.
		byte[] md5 = Md5Util.sha1StringBytes((HexCodec.toHexString(miniIP)) + "" + serverPort + "" + (fromClient ? 1 : 2));
		// Last two hash bytes give 0..65535 before reduction to the table length.
		int offset = ((md5[md5.length - 2] & 0xFF) << 8) | (md5[md5.length - 1] & 0xFF);
		int shortDelta;
		if (fromClient) {
			offset %= (16364 - 1);
			// Reads two bytes big-endian. The highest index is 16380 + 16362 + 1 = 32743, inside
			// the 32767-byte minimum. Needs a loaded table.
			shortDelta = data[c2sOffset + offset] & 0xFF;
			shortDelta = (shortDelta << 8) | (data[c2sOffset + offset + 1] & 0xFF);
		} else {
			offset %= 16141;
			shortDelta = data[s2cOffset + offset] & 0xFF;
			shortDelta = (shortDelta << 8) | (data[s2cOffset + offset + 1] & 0xFF);
		}
		// XOR undoes itself: encoding the result again with the same address and direction gives
		// the original port. The result is masked to 16 bits.
		return (port ^ shortDelta) & 0xFFFF;
	}

	/**
	 * Returns the dictionary index derived from the server address and the port.
	 */
	public static int computeIndex(int porti, InetSocketAddress serverSocketAddr, boolean fromClient) {
		if (serverSocketAddr == null || serverSocketAddr.isUnresolved()) {
			throw new IllegalArgumentException("server address not resolved: " + serverSocketAddr);
		}
		
		final byte[] serverip = serverSocketAddr.getAddress().getAddress();
		final int finalip = serverSocketAddr.getPort();
		final byte[] miniip = normalizeAddress(serverip);
		// Same input as encodePort with the port's low 16 bits appended, so each port gets its own
		// position.
		byte[] md5 = Md5Util.sha1StringBytes(HexCodec.toHexString(miniip) + "" + finalip + ""
				+ (fromClient ? 1 : 2) + "" + (porti & 0xFFFF));
		int offset = ((md5[md5.length - 2] & 0xFF) << 8) | (md5[md5.length - 1] & 0xFF);
		offset &= 0xFFFF;
		if (fromClient) {
			offset %= (16364 - 1);
		} else {
			offset %= 16141;
		}
		return offset;
	}

	/**
	 * Returns (delta + obfLen) % 32768. Delta is a per-length value in 0..65535, cached for len
	 * below 2048. Negative input gives -1.
	 */
	public static int mixLength(int len, int obfLen) {
		if (len < 0 || obfLen < 0) {
			Logger.info("bad args: len=" + len + ", obf=" + obfLen);
			return -1;
		}

		int delta;
		// cache the derived delta per length
		synchronized (offsetCache) {
			if (len < offsetCache.length) {
				delta = offsetCache[len];
			} else {
				delta = -1;
			}
			// -1 marks an empty slot. Real deltas are never negative, so the two cannot collide.
			if (delta == -1) {
				byte[] md5 = Md5Util.sha1StringBytes(len + "c684a7e4");
				int channel = ((md5[md5.length - 2] & 0xFF) << 8) | (md5[md5.length - 1] & 0xFF);
				delta = 0xFFFF & (channel & 0x0000FFFF);
				// cache for later calls
				if (len < offsetCache.length) {
					offsetCache[len] = delta;
				}
			}
		}

		// With delta 40000 and obfLen 100, this gives 40100 % 32768 = 7332.
		return (delta + obfLen) % 32768;
	}

	public static int randomShort() {
		return (random.nextInt(65536) & 0xFFFF);
	}

	public static String randomToken() {
		return randomString(128);
	}

	public static String randomString(int len) {
		// Length is drawn from 0..len-1, so the result can be empty. len must be positive or
		// nextInt throws.
		len = random.nextInt(len);
		StringBuilder builder = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			// Characters come from the 26 code points starting at space, that is space through
			// '9'.
			builder.append((char) (' ' + random.nextInt(26)));
		}
		return builder.toString();
	}

	public static byte[] getC2SDict() {
		if (data == null || c2sOffset < 0) {
			Logger.error("failed to load c2s dict: " + data + ", offsetC2S: " + c2sOffset);
			return null;
		}
		// Copies 16363 bytes. With c2sOffset at most 16380 this ends by 32743, within the size
		// check.
		byte[] c2sDict = new byte[16364 - 1];
		System.arraycopy(data, c2sOffset, c2sDict, 0, c2sDict.length);
		return c2sDict;
	}

	public static byte[] getS2CDict() {
		if (data == null || s2cOffset < 0) {
			Logger.error("failed to load s2c dict: " + data + ", offsetS2C: " + s2cOffset);
			return null;
		}
		byte[] s2cDict = new byte[16141];
		System.arraycopy(data, s2cOffset, s2cDict, 0, s2cDict.length);
		return s2cDict;
	}

	public static byte[] copyDictionary() {
		if (data == null) {
			Logger.error("failed to load udp dict: " + data);
			return null;
		}
		// Returns a copy, so callers cannot alter the shared table.
		return data.clone();
	}

	public static byte[] getUdpPrefix() {
		if (data == null) {
			Logger.error("failed to load udp dict: " + data);
			return null;
		}
		// Copies the first 32647 bytes. setDictionary guarantees at least 32767.
		byte[] packet = new byte[32648 - 1];
		System.arraycopy(data, 0, packet, 0, packet.length);
		return packet;
	}

}
