/*
 * Checks the remote channel's setup rules against a scripted TV. An SSLSocket subclass replays
 * framed TV messages and captures what the phone writes, and those bytes are decoded back into
 * messages for comparison. The handshake tests drive RemoteHandshake.negotiate over that socket.
 * The others call the channel's replyFor, observe, textMessage and controlReport directly to show
 * which reply, text edit or report each received message leads to.
 */
package com.jalrotra.remote;

import static org.junit.Assert.*;

import com.jalrotra.remote.RemoteMessage.*;
import com.jalrotra.remote.RemoteMessage.Error;
import java.io.*;
import java.util.*;
import javax.net.ssl.*;
import org.junit.Test;

public class ChannelRulesTest {
    private static final RemoteDeviceInfo TV = new RemoteDeviceInfo("BRAVIA", "Sony", 1, "", "", "");
    /**
     * CONFIGURE offers 0x2FF, and the tests expect it to be answered with 0x267.
     */
    private static final RemoteMessage SET_ACTIVE = new SetActive(1), STARTED = StartedNotification.INSTANCE,
            CONFIGURE = new Configure(0x2FF, TV);
    /**
     * One certificate material set is created for the class and shared by every channel the tests
     * build.
     */
    private static final AndroidTvCertFactory.Material MATERIAL = AndroidTvCertFactory.INSTANCE.create();

    private static AndroidTvRemoteChannel channel() {
        return new AndroidTvRemoteChannel("127.0.0.1", 6466, MATERIAL, "");
    }

    /** The TV's framed messages in, the phone's out. */
    static final class TvSocket extends SSLSocket {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream in;
        boolean closed;

        /**
         * Each message is encoded and framed, in order, into one buffer, so the channel reads them
         * as one stream and reaches end of input after the last.
         */
        TvSocket(RemoteMessage... fromTv) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (RemoteMessage m : fromTv) AndroidTvFraming.INSTANCE.writeFrame(b, m.encode());
            in = new ByteArrayInputStream(b.toByteArray());
        }

        /**
         * Reads back every frame the phone wrote, in order, until the captured bytes are used up;
         * a partial frame at the end would make readFrame throw.
         */
        List<RemoteMessage> replies() {
            ByteArrayInputStream r = new ByteArrayInputStream(out.toByteArray());
            List<RemoteMessage> got = new ArrayList<>();
            while (r.available() > 0) got.add(RemoteMessage.Companion.decode(AndroidTvFraming.INSTANCE.readFrame(r)));
            return got;
        }

        public InputStream getInputStream() { return in; } public OutputStream getOutputStream() { return out; }
        /**
         * close only records the call, so tests can assert whether setup closed the socket; the
         * methods below do nothing or return defaults, so no TLS takes place.
         */
        public void close() { closed = true; } public void setSoTimeout(int t) {}
        public void setTcpNoDelay(boolean b) {} public void setKeepAlive(boolean b) {}
        public String[] getSupportedCipherSuites() { return null; }
        public String[] getEnabledCipherSuites() { return null; } public void setEnabledCipherSuites(String[] s) {}
        public String[] getSupportedProtocols() { return null; } public String[] getEnabledProtocols() { return null; }
        public void setEnabledProtocols(String[] s) {} public SSLSession getSession() { return null; }
        public void addHandshakeCompletedListener(HandshakeCompletedListener l) {}
        public void removeHandshakeCompletedListener(HandshakeCompletedListener l) {} public void startHandshake() {}
        public void setUseClientMode(boolean b) {} public boolean getUseClientMode() { return true; }
        public void setNeedClientAuth(boolean b) {} public boolean getNeedClientAuth() { return false; }
        public void setWantClientAuth(boolean b) {} public boolean getWantClientAuth() { return false; }
        public void setEnableSessionCreation(boolean b) {} public boolean getEnableSessionCreation() { return true; }
    }

    @Test
    public void handshakeAnswersConfigureThenSetActiveAndPingsAtAnyStage() {
        // Pings come before, between and after the setup messages, and each is expected to be
        // answered in place with its own val1.
        TvSocket s = new TvSocket(new PingRequest(1, 0), CONFIGURE, new PingRequest(2, 0), SET_ACTIVE,
                new PingRequest(3, 0), STARTED);
        AndroidTvRemoteChannel c = channel();
        RemoteHandshake.negotiate(s, c);
        List<RemoteMessage> r = s.replies();
        // The reply's own device info is copied into the expected Configure, so only its 0x267
        // value and its position are checked; StartedNotification draws no reply.
        assertEquals(List.of(new PingResponse(1), new Configure(0x267, ((Configure) r.get(1)).getDeviceInfo()),
                new PingResponse(2), new SetActive(0x267), new PingResponse(3)), r);
        assertEquals(0x267, c.negotiatedFeatures);
        // A completed handshake leaves the socket open.
        assertFalse(s.closed);
    }

    @Test
    public void handshakeFailsAndClosesOnOutOfOrderSetupOrError() {
        // There are three scripts: a SetActive before the Configure, a Configure offering 0x265,
        // and an Error after the Configure; each must fail with the same message and close the
        // socket.
        for (RemoteMessage[] tv : new RemoteMessage[][] {{SET_ACTIVE, CONFIGURE, SET_ACTIVE, STARTED},
                {new Configure(0x265, TV), SET_ACTIVE, STARTED}, {CONFIGURE, new Error(true, null), SET_ACTIVE, STARTED}}) {
            TvSocket s = new TvSocket(tv);
            IOException e = assertThrows(IOException.class, () -> RemoteHandshake.negotiate(s, channel()));
            assertEquals("TV did not complete remote control setup", e.getMessage());
            assertTrue(s.closed);
        }
    }

    @Test
    public void channelAnswersPingsAndSetupOnlyAfterAUsableConfigure() {
        AndroidTvRemoteChannel c = channel();
        // A ping is answered even before any Configure, and its val2 of 4 is not echoed.
        assertEquals(new PingResponse(9), c.replyFor(new PingRequest(9, 4)));
        assertThrows(IOException.class, () -> c.replyFor(SET_ACTIVE));
        // 0x05 is refused, and the SetActive that follows still throws, so a refused Configure
        // does not make the channel usable.
        assertThrows(IOException.class, () -> c.replyFor(new Configure(0x05, TV)));
        assertThrows(IOException.class, () -> c.replyFor(SET_ACTIVE));
        assertEquals(0x267, ((Configure) c.replyFor(CONFIGURE)).getCode1());
        assertEquals(new SetActive(0x267), c.replyFor(SET_ACTIVE));
        // StartedNotification needs no reply, which replyFor shows by returning null.
        assertNull(c.replyFor(STARTED));
    }

    private static RemoteMessage edit(int ime, int field) {
        // This is the batch that textMessage("abc") is expected to produce, tagged with the given
        // IME and field counters.
        return new ImeBatchEdit(ime, field, List.of(new RemoteEditInfo(1, new RemoteImeObject(3, 3, "abc"))));
    }

    @Test
    public void observedImeStateAndVolumeFeedTextAndReport() {
        AndroidTvRemoteChannel c = channel();
        // Text cannot be sent before any Configure, nor after one without the IME feature.
        assertNull(c.textMessage("abc"));
        c.replyFor(new Configure(0x2FB, TV)); // 0x263: no IME bit 4
        assertNull(c.textMessage("abc"));
        c.replyFor(CONFIGURE);
        RemoteMessage tvEdit = new ImeBatchEdit(50, 60, List.of());
        c.observe(new ImeKeyInject(new RemoteAppInfo(7, "", ""), new RemoteTextFieldStatus(9, "", 0, 0, 0, "")));
        c.observe(tvEdit);
        // Both counters come from the ImeKeyInject, even though the TV's batch edit carrying 50
        // and 60 arrived after it.
        assertEquals(edit(7, 9), c.textMessage("abc"));
        c.observe(new ImeKeyInject(new RemoteAppInfo(8, "", ""), null));
        c.observe(tvEdit);
        // With no text field status, the field counter falls back to the batch edit's 60, while
        // the app counter 8 still comes from the key inject.
        assertEquals(edit(8, 60), c.textMessage("abc"));
        c.observe(new ImeKeyInject(null, null));
        c.observe(new ImeShowRequest(true, new RemoteTextFieldStatus()));
        c.observe(tvEdit);
        // With both ImeKeyInject parts null, the IME counter 50 comes from the batch edit, and the
        // field counter is 0 rather than 60 after the ImeShowRequest with a default status.
        assertEquals(edit(50, 0), c.textMessage("abc"));
        assertTrue(c.controlReport().startsWith("The box has not reported its volume."));
        c.observe(new SetVolumeLevel(7, 30, true));
        // The report reflects the last SetVolumeLevel observed, shown as level over max with the
        // mute flag.
        assertTrue(c.controlReport().startsWith("Box-reported volume: 7/30. Muted: true."));
    }
}
