/*
 * Checks the wire codec at three levels: RemoteMessage encode and decode, the length-prefixed
 * frames of AndroidTvFraming, and WireCompat.write, whose framed output is read back the way the
 * TV would read it. WireCompat's compatibility mode is static state, so an @After hook turns it
 * off after each test.
 */
package com.jalrotra.remote;

import static com.jalrotra.remote.RemoteDirection.*;
import static org.junit.Assert.*;

import com.jalrotra.remote.RemoteMessage.*;
import com.jalrotra.remote.RemoteMessage.Error;
import java.io.*;
import java.util.*;
import org.junit.After;
import org.junit.Test;

public class CodecTest {
    private static RemoteMessage key(int code, RemoteDirection d) {
        return new KeyInject(new RemoteKeyCode(code), d);
    }

    private static RemoteMessage decode(byte[] b) {
        return RemoteMessage.Companion.decode(b);
    }

    /** What the TV reads after send's WireCompat.write. */
    private static List<RemoteMessage> sent(RemoteMessage m, byte[] given) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WireCompat.write(out, m, given);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        List<RemoteMessage> tv = new ArrayList<>();
        while (in.available() > 0) tv.add(decode(AndroidTvFraming.INSTANCE.readFrame(in)));
        return tv;
    }

    @After
    public void compatibilityOff() {
        WireCompat.setCompatibilityMode(false);
    }

    @Test
    public void everyChannelMessageRoundTripsAndTruncationFails() {
        RemoteTextFieldStatus field = new RemoteTextFieldStatus(9, "hi", 1, 2, 0, "Search");
        for (RemoteMessage m : new RemoteMessage[] {
                new Configure(0x27F, new RemoteDeviceInfo("BRAVIA", "Sony", 1, "1", "com.sony", "2.0")),
                new SetActive(0x267), new Error(true, key(300, SHORT)), StartedNotification.INSTANCE,
                new PingRequest(5, 300), new PingResponse(5), key(24, START_LONG),
                new ImeKeyInject(new RemoteAppInfo(7, "YouTube", "com.yt"), field),
                new ImeBatchEdit(7, 9, List.of(new RemoteEditInfo(1, new RemoteImeObject(2, 2, "hé")),
                        new RemoteEditInfo(2, new RemoteImeObject(0, 1, "x")))),
                new ImeShowRequest(true, field), new ImeShowRequest(false, null), new SetVolumeLevel(7, 100, true)}) {
            // ImeShowRequest(false, null) also round-trips, because decode sets the flag from
            // whether field 2 was present.
            assertEquals(m, decode(m.encode()));
        }
        byte[] ping = new PingRequest(5, 6).encode();
        // 0x9A 0x06 is the varint 0x1A + 6 × 128 = 794; 794 >> 3 gives field 99, and 794 & 7 gives
        // wire type 2.
        byte[] both = {(byte) 0x9A, 0x06, 0, 0, 0, 0, 0, 0, 0}; // field 99, length 0, then the ping
        System.arraycopy(ping, 0, both, 3, ping.length);
        // Only the empty field 99 remains, so the first field number seen is reported.
        assertEquals(new Unknown(99), decode(Arrays.copyOf(both, 3)));
        // The unknown field is skipped, and the ping after it decides the type.
        assertEquals(new PingRequest(5, 6), decode(both));
        // Dropping the last byte truncates the ping body, which must throw rather than decode.
        assertThrows(IOException.class, () -> decode(Arrays.copyOf(ping, ping.length - 1)));
    }

    @Test
    public void profileFrameReachesTheTvAsKeyInject288Short() throws IOException {
        ProfileMessage profile = new ProfileMessage();
        assertEquals(List.of(key(288, SHORT)), sent(profile, profile.encode()));
    }

    @Test
    public void framingUsesTwoLengthBytesOver127AndEndsAtTruncation() {
        byte[] payload = new byte[200];
        Arrays.fill(payload, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AndroidTvFraming.INSTANCE.writeFrame(out, payload);
        byte[] framed = out.toByteArray();
        // As a varint, 200 gives its low seven bits 0x48 plus the continuation bit, which is 0xC8,
        // then 200 >> 7 = 1.
        assertArrayEquals(new byte[] {(byte) 0xC8, 0x01}, Arrays.copyOf(framed, 2));
        assertArrayEquals(payload, AndroidTvFraming.INSTANCE.readFrame(new ByteArrayInputStream(framed)));
        assertThrows(EOFException.class, () -> AndroidTvFraming.INSTANCE.readFrame(
                new ByteArrayInputStream(Arrays.copyOf(framed, framed.length - 1))));
    }

    @Test
    public void compatibilityModeSendsShortVolumeKeysAsALongPress() throws IOException {
        // given is a different message from the one passed, so a PingResponse(77) arriving shows
        // that WireCompat sent the given bytes rather than frames built from the message.
        byte[] given = new PingResponse(77).encode();
        List<RemoteMessage> passed = List.of(new PingResponse(77));
        assertEquals(passed, sent(key(24, SHORT), given));
        WireCompat.setCompatibilityMode(true);
        for (int k : new int[] {24, 25, 164}) {
            // In compatibility mode a short press of 24, 25 or 164 becomes a start-long and
            // end-long pair.
            assertEquals(List.of(key(k, START_LONG), key(k, END_LONG)), sent(key(k, SHORT), given));
        }
        // A different key, an already long press and a message that is not a key are all left to
        // the given bytes.
        for (RemoteMessage m : new RemoteMessage[] {key(19, SHORT), key(24, START_LONG),
                new SetVolumeLevel(24, 0, false)}) {
            assertEquals(passed, sent(m, given));
        }
    }
}
