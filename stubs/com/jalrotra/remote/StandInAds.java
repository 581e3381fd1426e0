package com.jalrotra.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad service (AdsBackend.service), doing the real token and paging work from a
 * data file: HTTPS on 127.0.0.1 with its own self-signed certificate. POST /oauth2/token gives each
 * anonymous grant a fresh token; POST /wix-data/v2/items/query needs an issued token in
 * Authorization and returns the limit/offset page of the data file's items (a JSON array, read on
 * each query, "{service}" replaced by this server's address); GET /banner/NAME serves the file
 * NAME beside the data file.
 */
public final class StandInAds implements java.io.Closeable {
    private final File data;
    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /** Starts serving, and makes this JVM's HttpsURLConnection trust it (until close). */
    public StandInAds(File data) throws Exception {
        this.data = data;
        AndroidTvCertFactory.Material material = AndroidTvCertFactory.INSTANCE.create();
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        keys.load(null, null);
        keys.setKeyEntry("ads", material.getKeyPair().getPrivate(), password, new Certificate[] {material.getCert()});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("ads", material.getCert());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), new SecureRandom());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) ->
                "127.0.0.1".equals(host) || oldVerifier.verify(host, session));
    }

    /** "https://127.0.0.1:PORT", for AdsBackend.service. */
    public String address() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/banner/") && "GET".equals(exchange.getRequestMethod())) {
                File file = new File(data.getParentFile(), new File(path.substring(8)).getName());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if (!"POST".equals(exchange.getRequestMethod())) { reply(exchange, 405, new byte[0]); return; }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject();
            if (path.equals("/oauth2/token")) {
                if (!"anonymous".equals(body.optString("grantType"))) { reply(exchange, 400, new byte[0]); return; }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                // Tokens issued here stay valid until close, and the reply carries only
                // access_token, whereas the real service's anonymous tokens expire and its token
                // reply also gives their lifetime.
                answer.put("access_token", token);
            } else if (path.equals("/wix-data/v2/items/query")) {
                if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                    reply(exchange, 401, new byte[0]);
                    return;
                }
                // Only paging is applied here, and any filter or sort in the query is ignored,
                // unlike the real data query, which applies them before it pages the results.
                JSONObject query = body.optJSONObject("query");
                JSONObject paging = query == null || query.optJSONObject("paging") == null ? new JSONObject() : query.getJSONObject("paging");
                int offset = paging.optInt("offset", 0);
                int end = offset + paging.optInt("limit", 50);
                String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
                JSONArray items = new JSONArray(text.replace("{service}", address()));
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(items.length(), end); i++) page.put(new JSONObject().put("data", items.get(i)));
                answer.put("dataItems", page);
            } else {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 400, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }
}
