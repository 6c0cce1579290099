// Stand-in for the app's backend at https://parcel-backend.example (port 443, loopback only): it
// issues challenges, seals parcels with AES-GCM under a key per session, signs receipts with its
// own HMAC and hands out a session's key for a matching receipt. Start: see README.md
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Backend {
    private static final String[] SIGNED_FIELDS = {
        "package", "version", "challenge", "expires_at", "session", "rooted", "fingerprint", "model", "android_id"
    };
    private final SecureRandom random = new SecureRandom();
    private final byte[] receiptKey = new byte[32];
    private final Map<String, JSONObject> issued = new ConcurrentHashMap<>();
    private final Map<String, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private final long lifetimeMillis;

    private Backend(long lifetimeMillis) {
        this.lifetimeMillis = lifetimeMillis;
        random.nextBytes(receiptKey);
    }

    public static void main(String[] args) throws Exception {
        start(5 * 60_000L);
        System.out.println("backend listening on https://parcel-backend.example:443");
    }

    /** Serves on 127.0.0.1:443; a challenge expires lifetimeMillis after it is issued. */
    public static HttpsServer start(long lifetimeMillis) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend/backend.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Backend backend = new Backend(lifetimeMillis);
        server.createContext("/api/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("GET /api/config")) {
                body = config().toString();
            } else if (route.equals("POST /api/parcel")) {
                body = parcel(readJson(exchange)).toString();
            } else if (route.equals("POST /api/key")) {
                body = key(readJson(exchange)).toString();
            } else {
                status = 404;
                body = "no such route";
            }
        } catch (Refusal e) {
            status = 403;
            body = e.getMessage();
        } catch (Exception e) {
            status = 400;
            body = "bad request: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject config() throws Exception {
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        JSONObject config = new JSONObject()
            .put("challenge", Base64.getEncoder().encodeToString(challenge))
            .put("expires_at", System.currentTimeMillis() + lifetimeMillis)
            .put("session", UUID.randomUUID().toString());
        issued.put(config.getString("session"), config);
        return config;
    }

    private JSONObject parcel(JSONObject request) throws Exception {
        String session = request.getString("session");
        JSONObject config = issued.get(session);
        if (config == null) {
            throw new Refusal("unknown session");
        }
        if (!config.getString("challenge").equals(request.getString("challenge"))
                || config.getLong("expires_at") != request.getLong("expires_at")) {
            throw new Refusal("challenge does not match the one issued");
        }
        if (System.currentTimeMillis() > config.getLong("expires_at")) {
            throw new Refusal("challenge expired");
        }
        if (request.getBoolean("rooted")) {
            throw new Refusal("rooted devices are refused");
        }
        byte[] key = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(request.toString().getBytes(StandardCharsets.UTF_8));
        sessionKeys.put(session, key);
        return new JSONObject()
            .put("parcel", Base64.getEncoder().encodeToString(sealed))
            .put("iv", Base64.getEncoder().encodeToString(iv))
            .put("receipt", receipt(request));
    }

    private JSONObject key(JSONObject request) throws Exception {
        byte[] key = sessionKeys.get(request.optString("session"));
        if (key == null) {
            throw new Refusal("unknown session");
        }
        byte[] expected = receipt(request).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, request.optString("receipt").getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal("receipt does not match the request");
        }
        return new JSONObject().put("key", Base64.getEncoder().encodeToString(key));
    }

    /** HMAC-SHA256 over the signed fields, one a line; a missing field counts as empty. */
    private String receipt(JSONObject request) throws Exception {
        StringBuilder signed = new StringBuilder();
        for (String field : SIGNED_FIELDS) {
            signed.append(field).append('=').append(request.optString(field, "")).append('\n');
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(receiptKey, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }
}
