/*
 * Exercises pairing and the remote channel against StandInTv on loopback, with pairing on port
 * 6467 and remote control on 6466. It also covers the encrypted pairing store and the encoding of
 * pairing messages. The first test reads the TV's certificate through one bare connection, pairs
 * by the code the TV shows, and uses the returned fingerprint to open the remote channel. await
 * consumes the TV's log lines in order, so each awaited line must come after the one before it.
 * closeTv shuts any TV a test started.
 */
package com.jalrotra.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Only tests that start a TV set this; it stays null otherwise, which closeTv allows.
     */
    private StandInTv tv;

    @After
    public void closeTv() {
        if (tv != null) tv.close();
    }

    @Test
    public void pairsByCodeThenConnectsOnlyToThatTvWithThePairedCertificate() throws Exception {
        tv = new StandInTv("Living room", null);
        AndroidTvCertFactory.Material phone = AndroidTvCertFactory.INSTANCE.create();
        X509Certificate tvCert;
        // This handshake exists only to capture the TV's certificate, which is later compared with
        // the fingerprint that pairing returns.
        try (SSLSocket s = new AndroidTvSocketFactory(phone, "").connect("127.0.0.1", 6467)) {
            tvCert = (X509Certificate) s.getSession().getPeerCertificates()[0];
        }
        AndroidTvPairing pairing = new AndroidTvPairing("127.0.0.1", 6467, phone);
        pairing.start();
        String code = tv.code();
        // Same last 4 characters, different first byte: the check byte must reject it.
        String wrong = String.format("%02X", Integer.parseInt(code.substring(0, 2), 16) ^ 1) + code.substring(2);
        // A refused code gives null, and the same pairing object must still accept the right code
        // afterwards, so a refusal must not end the session.
        assertNull(pairing.secretFor(wrong));
        byte[] secret = pairing.secretFor(code);
        assertNotNull(secret);
        String fingerprint = pairing.finish(secret);
        // The fingerprint must match the certificate seen in the first handshake, which ties the
        // pairing to that TV.
        assertEquals(AndroidTvSocketFactory.fingerprint(tvCert), fingerprint);
        await("paired");

        AndroidTvRemoteChannel channel = new AndroidTvRemoteChannel("127.0.0.1", 6466, phone, fingerprint);
        // This callback does nothing; the one passed on the second connect counts down when the TV
        // ends the link.
        channel.connect(t -> Unit.INSTANCE);
        await("connected");
        channel.close();
        // The same channel connects again, is ready, and reports the TV ending that link.
        CountDownLatch ended = new CountDownLatch(1);
        channel.connect(t -> { ended.countDown(); return Unit.INSTANCE; });
        await("connected");
        assertTrue(channel.isReady());
        tv.drop();
        assertTrue(ended.await(10, TimeUnit.SECONDS));

        // A wrong fingerprint must make connect itself throw.
        assertThrows(Exception.class,
                () -> new AndroidTvRemoteChannel("127.0.0.1", 6466, phone, "00").connect(t -> Unit.INSTANCE));
        // A certificate the TV never paired must also be turned away, even with the right
        // fingerprint; the TV's "refused" line confirms this happened on the TV side.
        AndroidTvCertFactory.Material stranger = AndroidTvCertFactory.INSTANCE.create();
        assertThrows(Exception.class,
                () -> new AndroidTvRemoteChannel("127.0.0.1", 6466, stranger, fingerprint).connect(t -> Unit.INSTANCE));
        await("refused");
    }

    @Test
    public void storeGivesBackThePairingAndNullWhenMissingOrDamaged() throws Exception {
        StandInKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        assertNull(PairingStore.load(context));
        AndroidTvCertFactory.Material phone = AndroidTvCertFactory.INSTANCE.create();
        TvDevice device = new TvDevice("Living room", "192.168.1.20", 6466);
        assertTrue(PairingStore.save(context, device, phone, "ab12"));
        Object[] loaded = PairingStore.load(context);
        assertEquals(device, loaded[0]);
        AndroidTvCertFactory.Material material = (AndroidTvCertFactory.Material) loaded[1];
        assertArrayEquals(phone.getCert().getEncoded(), material.getCert().getEncoded());
        assertArrayEquals(phone.getKeyPair().getPrivate().getEncoded(), material.getKeyPair().getPrivate().getEncoded());
        assertEquals("ab12", loaded[2]);

        // Flipping one bit in the middle of the stored file must make load return null rather than
        // throw, so damaged data reads the same as no pairing.
        File file = new File(context.getNoBackupFilesDir(), "paired-tv-v1.enc");
        byte[] bytes = Files.readAllBytes(file.toPath());
        bytes[bytes.length / 2] ^= 1;
        Files.write(file.toPath(), bytes);
        assertNull(PairingStore.load(context));
    }

    @Test
    public void pairingMessagesRoundTripAndUseTheProtocolFields() throws Exception {
        Options.Encoding hex6 = new Options.Encoding(3, 6);
        OuterMessage options = OuterMessage.Companion.options(new Options(List.of(hex6), List.of(), RoleType.INPUT), OuterStatus.OK);
        // version 2, status 200, field 20 { input_encodings {3, 6}, preferred_role 1 }
        assertEquals("0802" + "10c801" + "a20108" + "0a0408031006" + "1801", hex(options.encode()));
        OuterMessage[] all = {
            options,
            OuterMessage.Companion.options(new Options(List.of(hex6), List.of(new Options.Encoding(3, 4)), RoleType.OUTPUT), OuterStatus.OK),
            OuterMessage.Companion.configuration(new Configuration(hex6, RoleType.INPUT), OuterStatus.BAD_CONFIGURATION),
            OuterMessage.Companion.secret(new Secret(new byte[] {1, 2, 3}), OuterStatus.OK),
            OuterMessage.Companion.pairingRequest(new PairingRequest("com.jalrotra.remote", "Phone"), OuterStatus.OK),
        };
        // Every message, including one with a non-OK status, must come back equal after encode
        // then decode.
        for (OuterMessage m : all) assertEquals(m, OuterMessage.Companion.decode(m.encode()));
        // The decoded type is still CONFIGURATION even though the status is BAD_CONFIGURATION.
        assertEquals(OuterType.CONFIGURATION, OuterMessage.Companion.decode(all[2].encode()).getEffectiveType());
    }

    /**
     * Skips unrelated TV lines until one equals line; a null from next after 10 s fails with the
     * awaited line named.
     */
    private void await(String line) throws InterruptedException {
        for (String got = tv.next(10000); !line.equals(got); got = tv.next(10000)) {
            assertNotNull("TV never said " + line, got);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        // Formatter treats a negative byte as unsigned, so (byte) 0xC8 prints "c8" and each byte
        // gives exactly two lowercase digits.
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
