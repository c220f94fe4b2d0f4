package com.renranor.datalock_resources.utils;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secure session with one drive and its message crypto, hex in and hex out.
 *
 * Handshake: a start message is "01" + an 8-byte random + a P-256 public key (65 bytes,
 * uncompressed). The side that receives it generates its own key, and both derive the master
 * secret from the ECDH shared secret, the start random and the drive's serial number. A finish
 * message is the sender's public key + the first 11 bytes of HMAC-SHA256(master, "finish" + that
 * key), so each side proves it holds the master. Session keys: the command key (app to drive) and the response key (drive to
 * app) are SHA-256(master, label, key index), 16 bytes of AES key and 8 bytes of nonce prefix,
 * as hex. A message is AES-GCM under such a key with the nonce prefix + the 4-byte counter, so it
 * decrypts only under the counter it was sent with.
 *
 * The secure handle that callers pass names the session; each instance holds one.
 */
public class CPPUtils implements Serializable {

    private static final String TAG = "DBTE";

    /**
     * Used only in log lines.
     */
    private final String deviceAddress;
    private String identity = "";
    private String serialNumber = "";
    private byte[] startRandom;
    /**
     * Not serialized. After deserialization it is null until generateKey runs, and publicKey or
     * computeMastersecret would fail before then.
     */
    private transient KeyPair keyPair;
    private byte[] peerPublicKey;
    private byte[] masterSecret;

    public CPPUtils(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Clears the whole state so the next handshake starts from nothing. This class does not use
     * the handle.
     */
    public void initSecurestate(String handle) {
        identity = "";
        serialNumber = "";
        startRandom = null;
        keyPair = null;
        peerPublicKey = null;
        masterSecret = null;
    }

    public void setIdentity(String identity, String handle) {
        this.identity = identity;
    }

    /**
     * The serial number is hashed into the master secret, so it must be set before
     * computeMastersecret and must match the drive's.
     */
    public void setIdentitySerialNo(String identity, String serialNumber, String handle) {
        this.identity = identity;
        this.serialNumber = serialNumber;
    }

    /**
     * A new random and key of this side, as a start message.
     */
    public String composeSecureStart(String handle) {
        // A new random for every start message. It is hashed into the master secret.
        startRandom = new byte[8];
        new SecureRandom().nextBytes(startRandom);
        generateKey(handle);
        // 1 + 8 + 65 = 74 bytes, or 148 hex characters.
        return "01" + toHexString(startRandom) + toHexString(publicKey());
    }

    /**
     * Takes the other side's start message: its random and public key.
     */
    public void receiveSecureStart(String startData, String handle) {
        // Byte 0 is the 01 tag and is not checked. Bytes 1 to 8 are the random and bytes 9 to 73
        // the public key.
        byte[] start = fromHexString(startData);
        startRandom = Arrays.copyOfRange(start, 1, 9);
        peerPublicKey = Arrays.copyOfRange(start, 9, 74);
    }

    public void generateKey(String handle) {
        try {
            // The key pair comes from the ECDH provider, so agreement, generator and key factory
            // share one provider.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", KeyAgreement.getInstance("ECDH").getProvider());
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void computeMastersecret(String handle) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            // Byte 0 of the peer key (the 04 prefix) is skipped. Bytes 1 to 32 are X and 33 to 64
            // are Y, read as unsigned.
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(peerPublicKey, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(peerPublicKey, 33, 65)));
            // The curve comes from this side's own key, so the peer key is read as a P-256 point.
            ECParameterSpec curve = ((ECPublicKey) keyPair.getPublic()).getParams();
            agreement.doPhase(KeyFactory.getInstance("EC", agreement.getProvider())
                    .generatePublic(new ECPublicKeySpec(point, curve)), true);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash order (shared secret, start random, serial) must match the drive's.
            digest.update(agreement.generateSecret());
            digest.update(startRandom);
            digest.update(serialNumber.getBytes(StandardCharsets.UTF_8));
            masterSecret = digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String composeSecureFinish(String handle) {
        // 65 + 11 = 76 bytes, or 152 hex characters.
        byte[] key = publicKey();
        return toHexString(key) + toHexString(finishMac(key));
    }

    /**
     * Checks the other side's finish message; 0 when it proves the same master secret, -1 when
     * not. A side that has not received a start message takes the other side's key from it.
     */
    public int receiveSecureFinish(String finishData, String handle) {
        byte[] finish = fromHexString(finishData);
        // 76 is the 65-byte key plus the 11-byte MAC. Bytes beyond 76 are ignored.
        if (finish.length < 76) {
            return -1;
        }
        byte[] key = Arrays.copyOf(finish, 65);
        // The side that sent the start has no peer key yet, so it takes this key and derives the
        // master secret now. Its key pair from composeSecureStart must still be held.
        if (peerPublicKey == null) {
            peerPublicKey = key;
            computeMastersecret(handle);
        }
        // The side that received the start also checks that the key matches the one from the
        // start. MessageDigest.isEqual takes the same time whichever bytes differ.
        boolean valid = Arrays.equals(key, peerPublicKey)
                && MessageDigest.isEqual(finishMac(key), Arrays.copyOfRange(finish, 65, 76));
        return valid ? 0 : -1;
    }

    /**
     * Label "CMD" here and "RSP" for responses, so the two directions get different keys.
     */
    public String computeSessionKeyIVCMD(int keyIndex, String handle) {
        return sessionKey("CMD", keyIndex);
    }

    public String computeSessionKeyIVRSP(int keyIndex, String handle) {
        return sessionKey("RSP", keyIndex);
    }

    public void printSecureState(String handle) {
        Logger.logDebug(TAG, deviceAddress + " : identity " + identity + ", start " + (startRandom != null)
                + ", key " + (keyPair != null) + ", peer " + (peerPublicKey != null) + ", master " + (masterSecret != null));
    }

    /**
     * Encrypts a hex message under a session key and its counter; the result is hex.
     */
    public String encryptMessage(String hexMessage, int counter, String sessionKey, String deviceAddress) {
        try {
            // Any failure is logged and gives "".
            return toHexString(cipher(Cipher.ENCRYPT_MODE, counter, sessionKey).doFinal(fromHexString(hexMessage)));
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.logWarning(TAG, "encryptMessage: " + e.getMessage());
            return "";
        }
    }

    /**
     * Decrypts a hex message sent under the session key with the counter; "" when it does not
     * decrypt. The firmware version is not part of the scheme.
     */
    public String decrypt(int counter, String hexMessage, String firmwareVersion, String sessionKey) {
        try {
            // An altered message, wrong key or wrong counter fails the tag check and gives "".
            return toHexString(cipher(Cipher.DECRYPT_MODE, counter, sessionKey).doFinal(fromHexString(hexMessage)));
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    /**
     * The 8 bytes that 16 hex characters give, as a packet to send.
     */
    public byte[] toPacket(String hex) {
        return fromHexString(hex);
    }

    public byte[] fromHexString(String hex) {
        return SecurityUtils.hexToBytes(hex);
    }

    public byte[] toBytes(String hex) {
        return SecurityUtils.hexToBytes(hex);
    }

    public String toHexString(byte[] bytes) {
        return SecurityUtils.bytesToHex(bytes);
    }

    private byte[] publicKey() {
        ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
        // 04, then X and Y at 32 bytes each: 65 bytes.
        return SecurityUtils.concatBytes(new byte[]{4}, SecurityUtils.concatBytes(unsigned32(point.getAffineX()), unsigned32(point.getAffineY())));
    }

    private static byte[] unsigned32(BigInteger value) {
        // toByteArray can add a sign byte or drop leading zeros, so the value is right-aligned in
        // 32 bytes. For example, a 33-byte array loses its leading 00, and a 31-byte array gets
        // one leading zero.
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return fixed;
    }

    private byte[] finishMac(byte[] publicKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(masterSecret, "HmacSHA256"));
            mac.update("finish".getBytes(StandardCharsets.UTF_8));
            // Cut to 11 bytes, the MAC length in the finish message.
            return Arrays.copyOf(mac.doFinal(publicKey), 11);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sessionKey(String label, int keyIndex) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(masterSecret);
            digest.update(label.getBytes(StandardCharsets.UTF_8));
            // Only the low 8 bits of keyIndex count, so 256 derives the same key as 0.
            digest.update((byte) keyIndex);
            // 24 bytes: bytes 0 to 15 are the AES key and 16 to 23 the nonce prefix, 48 hex
            // characters in all.
            return toHexString(Arrays.copyOf(digest.digest(), 24));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, int counter, String sessionKey) throws GeneralSecurityException {
        byte[] key = SecurityUtils.hexToBytes(sessionKey);
        // The 8-byte prefix, then the counter big-endian, for 12 bytes. For example, counter 1
        // ends in 00 00 00 01.
        byte[] nonce = ByteBuffer.allocate(12).put(key, 16, 8).putInt(counter).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag makes the ciphertext 16 bytes longer than the message.
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
