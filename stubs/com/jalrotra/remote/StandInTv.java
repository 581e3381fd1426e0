package com.jalrotra.remote;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the Android TV box: does the real protocol work over TLS on this machine, pairing
 * on port 6467 and remote control on port 6466, with one self-signed certificate on both.
 */
public final class StandInTv implements Closeable {
    private static final AndroidTvFraming F = AndroidTvFraming.INSTANCE;
    private static final int FEATURES = 0x27F;

    private final String name;
    private final PrintStream log;
    private final AndroidTvCertFactory.Material material = AndroidTvCertFactory.INSTANCE.create();
    private final SSLServerSocket pairingServer;
    private final SSLServerSocket remoteServer;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Paired clients are held only in memory for the life of this object, whereas a real TV
     * remembers paired remotes across restarts.
     */
    private final Set<String> paired = ConcurrentHashMap.newKeySet();
    private final List<SSLSocket> links = new CopyOnWriteArrayList<>();
    private final Timer pings = new Timer("tv-pings", true);
    private final SecureRandom random = new SecureRandom();
    private volatile String code;
    /**
     * The volume starts at a fixed 10 of 100, unmuted, instead of reporting a real device's
     * volume, and changes only through the three volume keys handled in key.
     */
    private int level = 10, max = 100;
    private boolean muted;

    public StandInTv(String name, PrintStream log) throws Exception {
        this.name = name;
        this.log = log;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("tv", material.getKeyPair().getPrivate(), new char[0], new Certificate[] {material.getCert()});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        // Any client certificate passes TLS; pairing and the remote port decide what it is worth.
        TrustManager anyClient = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
        pairingServer = listen(context, 6467, false, this::pairing);
        remoteServer = listen(context, 6466, true, this::remote);
    }

    public String name() { return name; }

    public String code() { return code; }

    public String next(long timeoutMs) throws InterruptedException {
        return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void drop() {
        for (SSLSocket s : links) quietClose(s);
        links.clear();
    }

    public void sendError() {
        for (SSLSocket s : links) {
            try { send(s, new RemoteMessage.Error(true, null)); } catch (IOException ignored) {}
        }
    }

    @Override public void close() {
        quietClose(pairingServer);
        quietClose(remoteServer);
        drop();
        pings.cancel();
    }

    private void event(String line) {
        if (log != null) log.println("tv: " + line);
        events.add(line);
    }

    /** Pairing asks for the client certificate; the remote port requires it. */
    private SSLServerSocket listen(SSLContext context, int port, boolean need, Consumer<SSLSocket> session)
            throws IOException {
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        if (need) server.setNeedClientAuth(true); else server.setWantClientAuth(true);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        daemon(() -> {
            try {
                while (true) {
                    SSLSocket s = (SSLSocket) server.accept();
                    daemon(() -> session.accept(s));
                }
            } catch (IOException closed) {
                // The server socket was closed.
            }
        });
        return server;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-tv");
        t.setDaemon(true);
        t.start();
    }

    private static X509Certificate peer(SSLSocket s) {
        try {
            return (X509Certificate) s.getSession().getPeerCertificates()[0];
        } catch (Exception none) {
            return null;
        }
    }

    private static String id(X509Certificate cert) throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    // ---- pairing port ----

    private void pairing(SSLSocket s) {
        try (s) {
            s.startHandshake();
            X509Certificate client = peer(s);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String shown = null; // this session's code
            while (true) {
                OuterMessage m = OuterMessage.Companion.decode(F.readFrame(in));
                switch (m.getEffectiveType()) {
                    case PAIRING_REQUEST: {
                        ByteArrayOutputStream ack = new ByteArrayOutputStream();
                        ProtoWireKt.writeStringField(ack, 1, name);
                        F.writeFrame(out, outer(200, 11, ack.toByteArray()));
                        break;
                    }
                    case OPTIONS:
                        F.writeFrame(out, outer(200, 20, new Options(List.of(new Options.Encoding(3, 6)),
                                List.of(), RoleType.INPUT).encode()));
                        break;
                    case CONFIGURATION: {
                        // The last 4 hex digits are random; the first 2 are the secret's first
                        // byte, which lets the phone tell a mistyped code before sending it.
                        String tail = String.format("%04X", random.nextInt(1 << 16));
                        shown = client == null ? String.format("%02X", random.nextInt(256)) + tail
                                : String.format("%02X", expected(client, tail)[0]) + tail;
                        code = shown;
                        F.writeFrame(out, outer(200, 31, new byte[0]));
                        event("code " + shown);
                        break;
                    }
                    case SECRET: {
                        byte[] secret = m.getSecret().getSecret();
                        if (client != null && shown != null && MessageDigest.isEqual(secret, expected(client, shown))) {
                            paired.add(id(client));
                            ByteArrayOutputStream ack = new ByteArrayOutputStream();
                            ProtoWireKt.writeBytesField(ack, 1, secret);
                            F.writeFrame(out, outer(200, 41, ack.toByteArray()));
                            event("paired");
                        } else {
                            F.writeFrame(out, outer(OuterStatus.BAD_SECRET.getWire(), 0, null));
                        }
                        break;
                    }
                    default:
                        F.writeFrame(out, outer(OuterStatus.ERROR.getWire(), 0, null));
                }
            }
        } catch (Exception ended) {
            // The client hung up or sent garbage; the session ends.
        }
    }

    /** OuterMessage bytes: protocol_version 2, [status], and [payload] as field [field] when given. */
    private static byte[] outer(int status, int field, byte[] payload) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ProtoWireKt.writeVarintField(o, 1, 2);
        ProtoWireKt.writeVarintField(o, 2, status);
        if (payload != null) ProtoWireKt.writeBytesField(o, field, payload);
        return o.toByteArray();
    }

    /** SHA-256 over client modulus and exponent, TV modulus and exponent, then the code's last 2 bytes. */
    private byte[] expected(X509Certificate client, String shown) throws Exception {
        RSAPublicKey c = (RSAPublicKey) client.getPublicKey();
        RSAPublicKey tv = (RSAPublicKey) material.getCert().getPublicKey();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (BigInteger n : new BigInteger[] {c.getModulus(), c.getPublicExponent(), tv.getModulus(), tv.getPublicExponent()}) {
            byte[] b = n.toByteArray();
            digest.update(b, b.length > 1 && b[0] == 0 ? 1 : 0, b.length > 1 && b[0] == 0 ? b.length - 1 : b.length);
        }
        int tail = Integer.parseInt(shown.substring(shown.length() - 4), 16);
        digest.update(new byte[] {(byte) (tail >> 8), (byte) tail});
        return digest.digest();
    }

    // ---- remote port ----

    private void remote(SSLSocket s) {
        TimerTask ping = null;
        try (s) {
            s.startHandshake();
            X509Certificate client = peer(s);
            if (client == null || !paired.contains(id(client))) {
                event("refused");
                return;
            }
            links.add(s);
            ping = new TimerTask() {
                int n;
                @Override public void run() {
                    try { send(s, new RemoteMessage.PingRequest(++n, 0)); } catch (IOException e) { cancel(); }
                }
            };
            pings.schedule(ping, 5000, 5000);
            // The device info sent here is fixed and does not describe any real hardware.
            send(s, new RemoteMessage.Configure(FEATURES, new RemoteDeviceInfo(name, "Stand-in", 1, "1",
                    "com.google.android.tv.remote.service", "5.2")));
            InputStream in = s.getInputStream();
            while (true) {
                RemoteMessage m = RemoteMessage.Companion.decode(F.readFrame(in));
                if (m instanceof RemoteMessage.Configure) {
                    int active = FEATURES & ((RemoteMessage.Configure) m).getCode1();
                    send(s, new RemoteMessage.SetActive(active != 0 ? active : FEATURES));
                } else if (m instanceof RemoteMessage.SetActive) {
                    send(s, RemoteMessage.StartedNotification.INSTANCE);
                    send(s, new RemoteMessage.ImeKeyInject(new RemoteAppInfo(1, "", "com.google.android.tvlauncher"),
                            new RemoteTextFieldStatus(1, "", 0, 0, 0, "")));
                    send(s, volume());
                    event("connected");
                } else if (m instanceof RemoteMessage.KeyInject) {
                    key(s, (RemoteMessage.KeyInject) m);
                } else if (m instanceof RemoteMessage.ImeBatchEdit) {
                    List<RemoteEditInfo> edits = ((RemoteMessage.ImeBatchEdit) m).getEditInfo();
                    event("text \"" + (edits.isEmpty() ? "" : edits.get(0).getTextFieldStatus().getValue()) + "\"");
                }
                // PingResponse and anything else is just read.
            }
        } catch (Exception ended) {
            // The link ended: the client hung up, or drop() closed it.
        } finally {
            if (ping != null) ping.cancel();
            links.remove(s);
        }
    }

    private void key(SSLSocket s, RemoteMessage.KeyInject k) throws IOException {
        int wire = k.getKeyCode().getWire();
        RemoteDirection direction = k.getDirection();
        event("key " + wire + " " + direction.name());
        // Keys other than volume up (24), volume down (25) and mute (164) only produce an event,
        // while a real TV would act on them, for example by moving focus or opening apps.
        if ((wire != 24 && wire != 25 && wire != 164)
                || (direction != RemoteDirection.SHORT && direction != RemoteDirection.START_LONG)) return;
        RemoteMessage.SetVolumeLevel report;
        synchronized (this) {
            if (wire == 24) level = Math.min(max, level + 1);
            else if (wire == 25) level = Math.max(0, level - 1);
            else muted = !muted;
            report = volume();
        }
        send(s, report);
        event("volume " + report.getVolumeLevel() + "/" + report.getVolumeMax() + " muted " + report.getVolumeMuted());
    }

    private synchronized RemoteMessage.SetVolumeLevel volume() {
        return new RemoteMessage.SetVolumeLevel(level, max, muted);
    }

    private static void send(SSLSocket s, RemoteMessage m) throws IOException {
        synchronized (s) {
            F.writeFrame(s.getOutputStream(), m.encode());
        }
    }

    private static void quietClose(Closeable c) {
        try { c.close(); } catch (IOException ignored) {}
    }
}
