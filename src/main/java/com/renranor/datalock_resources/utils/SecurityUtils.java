package com.renranor.datalock_resources.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.ErrorCallback;
import com.renranor.datalock_resources.StringResourceIds;
import com.renranor.datalock_resources.ble.BleActivity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityUtils {

    /**
     * Connection retries offered since the last answer that got through; callers reset it to 0 on
     * each success.
     */
    public static int retryCount = 0;

    /**
     * After three Retry taps the dialog offers only OK, until a caller sets retryCount back to 0.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * True when the "check-sum" header is the SHA-256 of the body, in hex. A missing header fails.
     */
    public static boolean verifyChecksum(String body, String checkSum) {
        if (body == null || checkSum == null) {
            return false;
        }
        // bytesToHex gives lower case, so the comparison ignores case to accept an upper-case
        // header.
        return checkSum.equalsIgnoreCase(digest("SHA-256", body));
    }

    /**
     * The drive hash that the server knows a drive by: SHA-1 of the text, in lower-case hex.
     */
    public static String sha1Hex(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Naming the charset "UTF-8" as a string throws the checked UnsupportedEncodingException,
        // hence the throws clause.
        return bytesToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
    }

    private static String digest(String algorithm, String text) {
        try {
            return bytesToHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps a negative byte to two digits, for example (byte) -1 gives "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Upper- or lower-case hex, spaces ignored.
     */
    public static byte[] hexToBytes(String hex) {
        String digits = hex.replace(" ", "");
        // For example, "0A 1b" gives {0x0a, 0x1b}. With an odd digit count the last digit is
        // dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The text whose bytes the hex gives, in the platform charset.
     */
    public static String hexToString(String hex) {
        // The platform charset is UTF-8 on Android.
        return new String(hexToBytes(hex));
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        // copyOf pads with zeros up to the combined length, then the second array fills that tail.
        // A 16-byte IV plus 32 cipher bytes gives 48.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Eight characters '0' and '1', the most significant bit first.
     */
    public static String byteToBinary(byte b) {
        // For example, 5 gives "00000101" and (byte) 0xA0 gives "10100000". The mask stops sign
        // extension, and %8s pads on the left.
        return String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0');
    }

    /**
     * The address without its colons, as preference keys hold it.
     */
    public static String stripColons(String address) {
        // For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        return address.replace(":", "");
    }

    /**
     * A drive name as screens show it; never null.
     */
    public static String displayName(String deviceName) {
        return deviceName == null ? "" : deviceName;
    }

    /**
     * The last character of a drive name: "p" marks a drive in offline mode.
     */
    public static String getKeyCheckChar(String deviceName) {
        // For example, "Drive12p" gives "p". A null or empty name gives "".
        return deviceName == null || deviceName.isEmpty() ? "" : deviceName.substring(deviceName.length() - 1);
    }

    /**
     * True when the password is acceptable: neither one character repeated nor a run of
     * consecutive characters (such as 1234567 or abcdefg, up or down).
     */
    public static boolean isStrongPassword(String password) {
        boolean repeated = true;
        boolean ascending = true;
        boolean descending = true;
        for (int i = 1; i < password.length(); i++) {
            // The step is the difference of char codes. So "1234567", "7654321" and "aaaa" fail,
            // while "1235" passes. An empty or one-character password skips the loop and fails.
            int step = password.charAt(i) - password.charAt(i - 1);
            repeated &= step == 0;
            ascending &= step == 1;
            descending &= step == -1;
        }
        return !(repeated || ascending || descending);
    }

    public static boolean canUseBiometrics(Context context) {
        // Any status other than BIOMETRIC_SUCCESS, such as nothing enrolled, gives false.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Encrypts a token for storage with AES under this install's key; Base64 of IV and cipher
     * text.
     */
    public static String aesEncryptString(String text) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call makes the same token encrypt differently each time. decrypt
            // reads the IV back from the front of the result.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, storageKey(), new IvParameterSpec(iv));
            // The layout is 16 IV bytes, then the cipher text. For example, a 20-byte token pads
            // to 32, giving 48 bytes, which is 64 Base64 characters.
            return Base64.encodeToString(concatBytes(iv, cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.logWarning("SecurityUtils", e.getMessage());
            return "";
        }
    }

    /**
     * Reverses aesEncryptString; "" for "" or for text that does not decrypt under this key.
     */
    public static String decrypt(String text) throws IllegalBlockSizeException {
        if (text == null || text.isEmpty()) {
            return "";
        }
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV. The rest is the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, storageKey(), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.logWarning("SecurityUtils", e.getMessage());
            return "";
        }
    }

    private static SecretKeySpec storageKey() throws NoSuchAlgorithmException {
        Context context = BleActivity.getAppContext();
        String key = PreferenceStore.getString(context, "STORAGE_KEY");
        // The first use makes a 256-bit key and stores it under STORAGE_KEY, and later calls reuse
        // it. If the key is cleared, strings stored earlier no longer decrypt.
        if (key.isEmpty()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            PreferenceStore.putString(context, "STORAGE_KEY", key);
        }
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }

    /**
     * An alert with one button, whose text defaults to OK.
     */
    public static void showAlert(String title, String message, String buttonText, boolean cancelable, Context context) {
        // A null listener means the button only dismisses the alert.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonText == null ? context.getString(StringResourceIds.Alert_Ok) : buttonText, null)
                .show();
    }

    /**
     * Tells the user that a request failed and, until MAX_RETRIES retries have been offered since
     * the last success, offers to send it again through the callback.
     */
    public static void handleConnectionError(Activity activity, VolleyError error, ErrorCallback callback) {
        // A finishing activity can no longer show a window, so no alert appears.
        if (activity.isFinishing()) {
            return;
        }
        // A NoConnectionError, or an error without a message, shows the no-internet text.
        String message = error instanceof NoConnectionError || error.getMessage() == null
                ? activity.getString(StringResourceIds.Alert_No_Internet_Message) : error.getMessage();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringResourceIds.Alert_Connection_Error_Title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(StringResourceIds.Alert_Ok, null);
        // A retry is counted when Retry is tapped, not when it is shown. So at most three are
        // offered until a caller resets the count.
        if (retryCount < MAX_RETRIES) {
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The count goes up before onRetry, so a failure raised during the retry
                    // already sees the new count.
                    retryCount++;
                    callback.onRetry();
                }
            });
        }
        builder.show();
    }
}
