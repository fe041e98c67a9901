/*
 * Runs the update check end to end against a local HTTP server. Setup writes a public key and the
 * installed version into the app folder and serves a release description and a jar, and each test
 * then checks which files the update check leaves behind. A newer, correctly signed release must
 * be installed, while an equal or older version, a wrong signature or an unreachable server must
 * change nothing.
 */
package com.example.demo;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// UpdaterService, CurrentVersion and LatestVersion as the program joins them, against an update
// server served here. The folder of the classes (target/) is the app's folder, cleared after each test.
class UpdaterServiceTest {

    /**
     * The same bytes are served as /app.jar and signed in publish, so a valid signature covers
     * exactly what is downloaded.
     */
    private final byte[] jar = "nieuwe app.jar".getBytes();
    /**
     * Counts requests to /app.jar, showing that versions that are not newer are rejected before
     * any download.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private Path dir;
    private KeyPair keys;
    private HttpServer server;
    private String latest;
    private UpdaterService updater;

    @BeforeEach
    void setUp() throws Exception {
        // getLocation is the classes folder, and its parent is the app folder.
        dir = Path.of(UpdaterService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // PEM text: the MIME encoder wraps the Base64 of the X.509-encoded key into lines between
        // the header and footer.
        Files.writeString(dir.resolve("publicKey.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        // The installed version is a bare string, and 1.0.2 is the baseline every published
        // version is compared against.
        Files.writeString(dir.resolve("current-version.json"), "1.0.2");
        Files.deleteIfExists(dir.resolve("app.jar"));
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // latest is read at request time, so publish can change the answer between checks.
        server.createContext("/latest-version.json", exchange -> send(exchange, latest.getBytes()));
        server.createContext("/app.jar", exchange -> {
            downloads.incrementAndGet();
            send(exchange, jar);
        });
        server.start();
        updater = new UpdaterService(new LatestVersion(url("/latest-version.json")), new CurrentVersion());
    }

    @AfterEach
    void tearDown() throws Exception {
        server.stop(0);
        for (String name : new String[] {"app.jar", "current-version.json", "publicKey.pem"}) {
            Files.deleteIfExists(dir.resolve(name));
        }
    }

    @Test
    void installsNewerVersionWithValidSignature() throws Exception {
        publish("1.0.3", keys.getPrivate());
        updater.checkForUpdates();

        assertThat(dir.resolve("app.jar")).hasBinaryContent(jar);
        assertThat(dir.resolve("current-version.json")).hasContent("1.0.3");
    }

    @Test
    void writesNothingWithoutValidNewerVersion() throws Exception {
        publish("1.0.2", keys.getPrivate());
        updater.checkForUpdates();
        publish("1.0.1", keys.getPrivate());
        updater.checkForUpdates();
        assertThat(downloads).hasValue(0);

        // Signed with a fresh, unrelated key, so verification against publicKey.pem fails even
        // though 1.0.3 is newer.
        publish("1.0.3", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        updater.checkForUpdates();
        assertUnchanged();

        // With the server down the fetch fails and the catch path in LatestVersion runs.
        server.stop(0);
        updater.checkForUpdates();
        assertUnchanged();
    }

    private void assertUnchanged() {
        assertThat(dir.resolve("app.jar")).doesNotExist();
        assertThat(dir.resolve("current-version.json")).hasContent("1.0.2");
    }

    private void publish(String version, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(jar);
        // Built by string concatenation with the three fields LatestVersion reads; the signature
        // is standard Base64.
        latest = "{\"version\": \"" + version + "\", \"downloadUrl\": \"" + url("/app.jar")
                + "\", \"signature\": \"" + Base64.getEncoder().encodeToString(signature.sign()) + "\"}";
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
