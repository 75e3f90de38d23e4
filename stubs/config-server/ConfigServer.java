// Stand-in for the app's config server, which can't be had. It serves POST /bodyps/header_v2s.php,
// header_naver.php and header_tstore.php (network/ServerUrls) over HTTPS on localhost, logs the form
// each request carries, and replies with the JSON in stubs/config-server/config.json. Its key and certificate are
// made here with keytool (target/stub-tls.p12, never committed); clients trust them through tls().
// ./start runs it as `java stubs/config-server/ConfigServer.java PORTFILE`; the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ConfigServer {

    static final File KEYSTORE = new File("target/stub-tls.p12");
    static final String PASSWORD = "stand-in";

    /** The forms received, in order (also logged). */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /** The stand-in's key and certificate, made with keytool when missing; trusted by whoever uses this context. */
    public static SSLContext tls() throws Exception {
        if (!KEYSTORE.exists()) {
            KEYSTORE.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(),
                    "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Serves on localhost at {@code port} (0: any free one); the reply is read from {@code json} on each request. */
    public static HttpsServer start(int port, File json) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/bodyps/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            System.out.println("[config server] " + exchange.getRequestMethod() + " " + path + " form: " + form);
            received.add(form);
            boolean known = exchange.getRequestMethod().equals("POST")
                    && path.matches("/bodyps/header_(v2s|naver|tstore)\\.php");
            byte[] body = known ? Files.readAllBytes(json.toPath()) : new byte[0];
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Starts on a free port, writes the port to the file named first, and serves until killed. */
    public static void main(String[] args) throws Exception {
        HttpsServer server = start(0, new File("stubs/config-server/config.json"));
        System.out.println("[config server] listening on https://localhost:" + server.getAddress().getPort());
        Files.writeString(new File(args[0]).toPath(), String.valueOf(server.getAddress().getPort()));
    }
}
