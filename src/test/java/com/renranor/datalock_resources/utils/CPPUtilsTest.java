/*
 * Runs both ends of the secure handshake with two CPPUtils objects, one acting as the drive and
 * one as the app, each using its own name as the key. A finish is accepted (0) by the session that
 * composed the matching start. A finish from another session, or a tampered one, is refused (-1).
 * Both sides then derive matching command and response keys for each counter. A message decrypts
 * only with the same counter and the matching command key.
 */
package com.renranor.datalock_resources.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CPPUtilsTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /** The drive's side runs the same class: it composes the start and answers the finish. */
    private final CPPUtils drive = new CPPUtils("drive");
    private final CPPUtils app = new CPPUtils(ADDRESS);

    /**
     * The order is: the drive composes its start; the app sets up state and identities, takes the
     * start, generates its key and master secret, and only then composes its finish.
     */
    private String handshake() {
        drive.setIdentitySerialNo("*", "0000A001", "drive");
        String start = drive.composeSecureStart("drive");
        app.initSecurestate(ADDRESS);
        app.setIdentity("*", ADDRESS);
        app.receiveSecureStart(start, ADDRESS);
        app.setIdentitySerialNo("*", "0000A001", ADDRESS);
        app.generateKey(ADDRESS);
        app.computeMastersecret(ADDRESS);
        return app.composeSecureFinish(ADDRESS);
    }

    @Test
    public void bothSidesOfTheHandshakeAgreeOnSessionKeys() {
        // 0 means accepted: the drive accepts the app's finish, and then the app accepts the
        // drive's.
        assertEquals(0, drive.receiveSecureFinish(handshake(), "drive"));
        assertEquals(0, app.receiveSecureFinish(drive.composeSecureFinish("drive"), ADDRESS));
        assertEquals(drive.computeSessionKeyIVCMD(3, "drive"), app.computeSessionKeyIVCMD(3, ADDRESS));
        assertEquals(drive.computeSessionKeyIVRSP(3, "drive"), app.computeSessionKeyIVRSP(3, ADDRESS));
        // The command and response keys differ, and a different counter gives a different key.
        assertNotEquals(app.computeSessionKeyIVCMD(3, ADDRESS), app.computeSessionKeyIVRSP(3, ADDRESS));
        assertNotEquals(app.computeSessionKeyIVCMD(3, ADDRESS), app.computeSessionKeyIVCMD(4, ADDRESS));
    }

    @Test
    public void aFinishFromAnotherSessionIsRefused() {
        String finish = handshake();
        CPPUtils other = new CPPUtils("other");
        other.setIdentitySerialNo("*", "0000A001", "other");
        // other composes a start of its own, so the app's finish belongs to a different session
        // and is refused.
        other.composeSecureStart("other");
        assertEquals(-1, other.receiveSecureFinish(finish, "other"));
        // Keeping the first 130 characters and overwriting the rest also gets -1.
        assertEquals(-1, drive.receiveSecureFinish(finish.substring(0, 130) + "0000000000000000000000", "drive"));
    }

    @Test
    public void aMessageDecryptsOnlyUnderItsCounter() {
        drive.receiveSecureFinish(handshake(), "drive");
        String key = app.computeSessionKeyIVCMD(1, ADDRESS);
        String sent = app.encryptMessage("17" + app.toHexString("Secret#12".getBytes()), 7, key, ADDRESS);
        // The "17" prefix and hex payload come back unchanged when decrypted with counter 7 and
        // the drive's matching command key.
        assertEquals("17" + app.toHexString("Secret#12".getBytes()), drive.decrypt(7, sent, "", drive.computeSessionKeyIVCMD(1, "drive")));
        // Counter 8 with the same key gives an empty string, and so does the response key with
        // counter 7.
        assertEquals("", drive.decrypt(8, sent, "", key));
        assertEquals("", drive.decrypt(7, sent, "", drive.computeSessionKeyIVRSP(1, "drive")));
    }
}
