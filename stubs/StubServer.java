package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in servers, not the real ones: one HTTPS server on loopback that plays the UIDAI resident
 * site (/offline-kyc, see UidaiSiteStub) and the verification gateway (/gateway/offline-aadhaar/,
 * see GatewayStub). Its key and certificate come from the key store named by the system
 * properties javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword, by default the one that
 * the build makes (target/stub-tls/keystore.p12); the resident it serves from
 * stubs/resident.properties.
 */
public class StubServer {

    private final HttpsServer server;
    public final GatewayStub gateway;

    public StubServer(int port, boolean askFaceMatch) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "stubpass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore", "target/stub-tls/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Properties resident = new Properties();
        try (InputStream in = new FileInputStream("stubs/resident.properties")) {
            resident.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        gateway = new GatewayStub(askFaceMatch);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/offline-kyc", new UidaiSiteStub(resident));
        server.createContext("/gateway/offline-aadhaar/", gateway);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Starts the stand-ins: port 443 unless an argument names another; with -Dzoop.stub.faceMatch=true
     * the gateway asks for a face match after each upload.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new StubServer(port, Boolean.getBoolean("zoop.stub.faceMatch"));
        System.out.println("Stand-ins listening on https://localhost:" + port);
    }
}
