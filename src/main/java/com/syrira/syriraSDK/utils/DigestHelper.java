package com.syrira.syriraSDK.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestHelper {

    /**
     * SHA-256 of the bytes as lowercase hex, e.g. 64 characters for any input.
     */
    public static String hash(byte[] bytes) {
        try {
            // A fresh MessageDigest per call, since one instance must not be shared across
            // threads.
            return ColorCodeDecoder.toHexString(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // every Android and Java runtime provides SHA-256
            throw new IllegalStateException(e);
        }
    }
}
