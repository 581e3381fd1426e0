/*
 * Runs the setup exchange on a connected TLS socket. It reads framed messages, decodes them,
 * reports each to the channel, and answers Configure, then SetActive, replying to pings at any
 * point. It returns normally only when StartedNotification arrives after both earlier replies,
 * leaving the socket open with a longer read timeout. An out-of-order message, an Error, a
 * Configure without bit 0x02, 63 messages without completion, or any I/O failure closes the socket
 * and throws.
 */
package com.jalrotra.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

public final class RemoteHandshake {
    public static void negotiate(SSLSocket socket, AndroidTvRemoteChannel channel) {
        try {
            // A 10-second read timeout makes a silent TV fail readFrame with a timeout instead of
            // blocking setup forever.
            socket.setSoTimeout(10000);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            try {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                AndroidTvFraming f = AndroidTvFraming.INSTANCE;
                // stage is 0 before Configure, 1 after Configure is answered, and 2 after
                // SetActive is answered. feature holds the masked code that both replies echo
                // back.
                int stage = 0, feature = 0;
                // At most 63 messages are read before giving up.
                for (int i = 1; i < 64; i++) {
                    RemoteMessage message = RemoteMessage.Companion.decode(f.readFrame(in));
                    channel.observe(message);
                    // Message types not tested below are only passed to observe and skipped.
                    if (message instanceof RemoteMessage.Configure) {
                        // For example, a code of 0x0F masked with 0x267 gives 0x07; bit 0x02 is
                        // set, so setup continues. The value reaches the channel even when the
                        // check below fails.
                        feature = ((RemoteMessage.Configure) message).getCode1() & 0x267;
                        channel.negotiatedFeatures = feature;
                        if ((feature & 0x02) == 0) {
                            break;
                        }
                        stage = 1;
                        f.writeFrame(out, new RemoteMessage.Configure(feature, new RemoteDeviceInfo(
                                "Android phone", "1SubTV", 1, "1", "com.jalrotra.remote", "1.0.23")).encode());
                    } else if (message instanceof RemoteMessage.SetActive) {
                        // A SetActive that arrives before Configure was answered aborts setup.
                        if (stage == 0) {
                            break;
                        }
                        stage = 2;
                        f.writeFrame(out, new RemoteMessage.SetActive(feature).encode());
                    } else if (message instanceof RemoteMessage.StartedNotification) {
                        if (stage != 2) {
                            break;
                        }
                        // The session keeps a 16-second read timeout, and the socket stays open
                        // for the caller.
                        socket.setSoTimeout(16000);
                        return;
                    } else if (message instanceof RemoteMessage.PingRequest) {
                        // Pings are answered at any stage by echoing val1 and do not advance
                        // stage.
                        f.writeFrame(out, new RemoteMessage.PingResponse(
                                ((RemoteMessage.PingRequest) message).getVal1()).encode());
                    } else if (message instanceof RemoteMessage.Error) {
                        break;
                    }
                }
                throw new IOException("TV did not complete remote control setup");
            } catch (Throwable e) {
                // The socket is closed on every failure, including the IOException above. Errors
                // from close are ignored, so the original Throwable is the one rethrown.
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
        } catch (Throwable e) {
            // The original Throwable, checked or not, reaches the caller unwrapped.
            throw rethrow(e);
        }
    }

    // Passes checked exceptions on to the caller without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
