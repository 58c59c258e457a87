/*
 * Keeps the AES-CBC key and a separate IV for each direction, and wraps plain streams into
 * encrypting or decrypting ones. The first IVs are SHA-256 hashes of a string built from the
 * server timestamp, the key in hex and the rid, ending in 1 for reads and 0 for writes; the
 * ciphers use only the first 16 bytes of each hash. Once a stream is created, that direction's
 * digest is seeded with the IV in use and takes in message bytes, and updateReadDigest or
 * updateWriteDigest turns it into the next IV. A new IV is read only when the next stream is
 * created.
 */
package ai.evroza.videochat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class PushCipher {

    SecretKey key = null;
    byte[] keyBytes = new byte[32];
    /**
     * Replaced by 32-byte SHA-256 hashes in the constructor; the stream ciphers use bytes 0 to 15.
     */
    byte[] readIv = new byte[32];
    byte[] writeIv = new byte[32];

    MessageDigest readDigest = null;
    MessageDigest writeDigest = null;

    /**
     * readCount and writeCount count IV updates in each direction.
     */
    int readCount = 0;

    int writeCount = 0;

    public PushCipher(long rid, long serverTs, SecretKey authKey) {

        // create digests
        try {
            readDigest = MessageDigest.getInstance("SHA256");
            writeDigest = MessageDigest.getInstance("SHA256");
        } catch (Throwable thr) {
            FileLogger.info("unable to init push cipher");
        }

        key = authKey;
        // Own copy of the encoded key bytes, hex-encoded into both IV strings.
        keyBytes = authKey.getEncoded().clone();

        // init read vars
        String prefix = serverTs + HexCodec.toHexString(keyBytes) + rid + 1;
        // With serverTs 1700 and rid 42 the string is "1700", the key's hex, "42" and "1" joined;
        // since the left side is already a String, rid and 1 are appended as text, not added. The
        // write string differs only in its final 0.
        readDigest.reset();
        try {
            readDigest.update(prefix.getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if the UTF-8 name is rejected.
            readDigest.update(prefix.getBytes());
        }
        readIv = readDigest.digest();

        // init write vars
        String prefix2 = serverTs + HexCodec.toHexString(keyBytes) + rid + 0;
        writeDigest.reset();
        try {
            writeDigest.update(prefix2.getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            writeDigest.update(prefix2.getBytes());
        }
        writeIv = writeDigest.digest();
    }

    public InputStream createDecryptingStream(InputStream input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // init the cipher, input
        Cipher cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypts with the first 16 bytes of the current read IV, the AES block size.
        IvParameterSpec ivSpec2 = new IvParameterSpec(readIv, 0, 16);
        cipher2.init(Cipher.DECRYPT_MODE, key, ivSpec2);
        // Seeds the read digest with that IV, so the first updateReadDigest hashes the IV followed
        // by the received ciphertext.
        readDigest.reset();
        readDigest.update(readIv, 0, 16);
        return new CipherInputStream(input, cipher2);
    }

    public OutputStream createEncryptingStream(OutputStream output) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // init the cipher, output
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(writeIv, 0, 16);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        writeDigest.reset();
        writeDigest.update(writeIv, 0, 16);
        // Each array write is both encrypted and added to the write digest as plaintext; the first
        // updateWriteDigest after the stream is made hashes the IV plus those bytes, and later
        // ones start from an empty digest.
        return new CipherOutputStream(output, cipher) {

            @Override
            public void write(byte[] v, int off, int count) throws IOException {
                super.write(v, off, count);
                writeDigest.update(v, off, count);
            }
        };
    }


    /**
     * Hashes the read digest's contents plus the given ciphertext into the next read IV and leaves
     * the digest empty; the new IV is used when createDecryptingStream runs again.
     */
    public void updateReadDigest(byte[] ciphertext) {
        readCount++;
        readDigest.update(ciphertext);
        readIv = readDigest.digest();
        readDigest.reset();
    }

    /**
     * Turns the bytes written through the encrypting stream since the last update into the next
     * write IV and leaves the digest empty.
     */
    public void updateWriteDigest() {
        writeCount++;
        writeIv = writeDigest.digest();
        writeDigest.reset();
    }
}
