package ru.talriria.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Digest {
    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes
     */
    public static String digest(String text) {
        try {
            final byte[] hash = MessageDigest.getInstance("MD5")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder result = new StringBuilder();
            for (byte b : hash)
                result.append(String.format("%02x", b & 0xFF));
            return(result.toString());
        } catch (NoSuchAlgorithmException exc) {
            // Java platforms are required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(exc);
        }
    } // digest
};
