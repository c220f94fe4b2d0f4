package com.renranor.datalock_resources.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecurityUtils {

    /**
     * True when the "check-sum" header is the SHA-256 of the body, in hex. A missing header fails.
     */
    public static boolean verifyChecksum(String body, String checkSum) {
        if (body == null || checkSum == null) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            return checkSum.equalsIgnoreCase(bytesToHex(digest));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
