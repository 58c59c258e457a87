package com.evbenex.library.securestorage.xor;

public class XorJNI {

    /**
     * XORs length bytes of buffer from offset with the key stream that starts at key position keyPos:
     * buffer[offset + i] ^= key[(keyPos + i) % keyLength]. Returns the number of bytes processed
     * (length), or 0 when there is no usable key or range.
     */
    public static int xor(byte[] buffer, int offset, int length, byte[] key, long keyPos, int keyLength) {
        if (buffer == null || key == null || length <= 0 || offset < 0 || offset + length > buffer.length) {
            return 0;
        }
        int keyLen = Math.min(keyLength, key.length);
        if (keyLen <= 0) {
            return 0;
        }
        int k = (int) (((keyPos % keyLen) + keyLen) % keyLen);
        for (int i = 0; i < length; i++) {
            buffer[offset + i] ^= key[k];
            if (++k == keyLen) {
                k = 0;
            }
        }
        return length;
    }
}
