/*
 * Hashes strings, byte ranges, files and package signing certificates with MessageDigest and
 * renders the results as lowercase hex. Every synchronous helper goes through computeDigest, which
 * builds a fresh digest per call and returns null when the algorithm is missing; the hex wrappers
 * add toHex on top. File hashing runs in a task handed to ThreadDispatcher and reports back
 * through DigestCallback.
 */
package ai.evroza.videochat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {
    private static PackageManager packageManager;
    public DigestUtil() {
    }

    public static String md5(String content) {
        // getBytes() uses the platform default charset, so non-ASCII text can hash differently
        // here than in sha1Utf8 or md5StringBytes.
        return digestHex("MD5", content.getBytes());
    }

    public static String sha1(String content) {
        return digestHex("SHA1", content.getBytes());
    }

    public static String sha1Utf8(String content) {
        try {
            // Uses UTF-8 bytes; the default-charset branch runs only if the runtime rejects the
            // "utf8" charset name.
            return digestHex("SHA1", content.getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            return digestHex("SHA1", content.getBytes());
        }
    }

    public static String md5Bytes(byte[] bytes) {
        return digestHexRange("MD5", bytes, 0, bytes.length);
    }

    public static String md5Range(byte[] buffer, int offset, int len) {
        return digestHexRange("MD5", buffer, offset, len);
    }

    public static String sha1Bytes(byte[] bytes) {
        return digestHexRange("SHA1", bytes, 0, bytes.length);
    }

    public static byte[] sha1Raw(byte[] data) {
        return computeDigest("SHA1", data, 0, data.length);
    }

    public static byte[] sha1RawRange(byte[] buffer, int start, int len) {
        return computeDigest("SHA1", buffer, start, len);
    }

    private static String digestHex(String algo, byte[] bytes) {
        return digestHexRange(algo, bytes, 0, bytes.length);
    }

    private static String digestHexRange(String algo, byte[] bytes, int offset, int len) {
        byte[] digest = computeDigest(algo, bytes, offset, len);
        // If the algorithm is unavailable, the result is the decimal hashCode of the array object,
        // which arrays inherit from Object, not a digest of the contents.
        return digest != null ? toHex(digest) : String.valueOf(bytes.hashCode());
    }

    /**
     * offset and len must lie inside buffer, because MessageDigest.update throws for a bad range.
     * Only NoSuchAlgorithmException is turned into null.
     */
    private static byte[] computeDigest(String algo, byte[] buffer, int offset, int len) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algo);
            messageDigest.reset();
            messageDigest.update(buffer, offset, len);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static void md5File(String filename, DigestUtil.DigestCallback digestCall) {
        digestFileAsync("MD5", filename, digestCall);
    }

    private static void digestFileAsync(final String algo, final String filename, final DigestUtil.DigestCallback digestCall) {
        // With a null callback nothing is computed at all.
        if(digestCall == null) {
            return;
        }

        final File file = new File(filename);
        // A missing or unreadable file is reported at once, as onDigest with null, on the caller's
        // thread. Otherwise both callbacks are made from inside the dispatched task.
        if(file.exists() && file.canRead()) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    FileInputStream fis = null;
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance(algo);
                        messageDigest.reset();
                        fis = new FileInputStream(file);
                        byte[] data = new byte[4096];
                        // total is sampled once from available() before reading, so progress is
                        // measured against that estimate.
                        long total = (long)fis.available();
                        long current = 0L;
                        int read;
                        do {
                            read = fis.read(data);
                            if(read > 0) {
                                messageDigest.update(data, 0, read);
                                current += (long)read;
                                // Called after every chunk of up to 4096 bytes with the running
                                // count. A 10000-byte file read in full chunks reports 4096, 8192,
                                // then 10000.
                                digestCall.onProgress(filename, current, total);
                            }
                        } while(read > 0);

                        fis.close();
                        byte[] digest = messageDigest.digest();
                        digestCall.onDigest(filename, DigestUtil.toHex(digest));
                    } catch (Exception e) {
                        if(fis != null) {
                            try {
                                fis.close();
                            } catch (Exception ignored) {
                            }
                        }
                        // Any exception in the task, including one thrown by onProgress, closes
                        // the stream and reports null.
                        digestCall.onDigest(filename, null);
                    }
                }
            });
        } else {
            digestCall.onDigest(filename, null);
        }
    }

    public static String toHex(byte[] buffer) {
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < buffer.length; ++i) {
            // Masking turns the signed byte into 0..255. Values below 16 get a leading zero so
            // each byte is two hex digits, e.g. 10 becomes "0a" and 255 becomes "ff".
            int value = buffer[i] & 255;
            if(value < 16) {
                buf.append("0" + Integer.toHexString(value));
            } else if(value >= 16) {
                buf.append(Integer.toHexString(value));
            }
        }

        return buf.toString();
    }

    public static String signatureHash(String algo, String packageName, int index) {
        if(packageManager == null) {
            // The PackageManager is fetched once from AppContext and cached in the static field.
            packageManager = AppContext.getContext().getPackageManager();
        }

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // index picks one signing certificate. An unknown package, a missing signature array
            // or an out-of-range index all end in the catch and return null.
            return digestHex(algo, packageInfo.signatures[index].toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public static String sha1Signature(String packageName) {
        return signatureHash("SHA1", packageName, 0);
    }

    public static byte[] md5StringBytes(String str) {
        // Null or empty input gives null rather than the digest of zero bytes.
        if(TextUtils.isEmpty(str)) {
            return null;
        }

        byte[] bytes;
        try {
            bytes = str.getBytes("utf8");
        } catch (UnsupportedEncodingException e) {
            bytes = str.getBytes();
        }

        return computeDigest("MD5", bytes, 0, bytes.length);
    }

    public static byte[] sha1StringBytes(String str) {
        if(TextUtils.isEmpty(str)) {
            return null;
        }

        byte[] bytes;
        try {
            bytes = str.getBytes("utf8");
        } catch (UnsupportedEncodingException e) {
            bytes = str.getBytes();
        }

        return computeDigest("SHA1", bytes, 0, bytes.length);
    }

    public interface DigestCallback {
        void onProgress(String filename, long current, long total);

        void onDigest(String filename, String digest);
    }
}
