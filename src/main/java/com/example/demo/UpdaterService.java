/*
 * Polls for a newer release and installs it next to the running code. Each run reloads the latest
 * and current versions and compares them part by part. Only when the latest is newer does it
 * download the jar, check its SHA256withRSA signature against publicKey.pem, and then write
 * app.jar and the new version number into the same directory CurrentVersion reads. That version
 * file is what stops the same release being fetched again.
 */
package com.example.demo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UpdaterService {

    private final LatestVersion latestVersion;
    private final CurrentVersion currentVersion;
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * This is the same directory CurrentVersion derives, so the version file written here is the
     * one it reads back.
     */
    private final Path basePath;

    public UpdaterService(LatestVersion latestVersion, CurrentVersion currentVersion) throws URISyntaxException {
        this.latestVersion = latestVersion;
        this.currentVersion = currentVersion;

        basePath = Path.of(UpdaterService.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).getParent();
    }

    /**
     * fixedDelay counts from the end of one run, so a slow download postpones the next check
     * instead of overlapping it.
     */
    @Scheduled(fixedDelay = 30000)
    public void checkForUpdates() {
        System.out.println("UpdaterService draait...");
        // Both are reloaded before comparing, so the version file written by an earlier install is
        // picked up and that release isn't downloaded again.
        latestVersion.tryGettingLatestVersion();
        currentVersion.tryGettingCurrentVersion();

        // Only a newer version is installed, so a feed that offers an older signed jar can't roll back.
        if (latestVersion.getLatestVersion() != null && isNewer(latestVersion.getLatestVersion(), currentVersion.getCurrentVersion())) {
            System.out.println("Nieuwe versie gevonden: " + latestVersion.getLatestVersion());
            downloadNewAppJar(latestVersion.getLatestDownloadUrl());
        } else {
            System.out.println("Geen update nodig. Huidige versie: " + currentVersion.getCurrentVersion());
        }
    }

    // Compares the parts between the dots, as numbers where both parts are numbers; a missing part
    // counts as 0.
    private static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\."), currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            String a = i < latestParts.length ? latestParts[i] : "0", b = i < currentParts.length ? currentParts[i] : "0";
            // Numeric parts compare by value, so 1.0.10 beats 1.0.9 because 10 > 9, where a string
            // compare would rank "10" below "9"; BigInteger accepts parts of any length.
            int order = a.matches("\\d+") && b.matches("\\d+") ? new BigInteger(a).compareTo(new BigInteger(b)) : a.compareTo(b);
            if (order != 0) {
                return order > 0;
            }
        }
        // Equal versions, including 1.0 against 1.0.0, are not newer.
        return false;
    }

    private void downloadNewAppJar(String downloadUrl) {
        try {
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(downloadUrl)).build();
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            byte[] jarData = response.body();

            // A failed check returns before anything is written, so app.jar and the version file
            // stay as they were.
            if (!verifySignature(jarData, latestVersion.getLatestSignature())) {
                System.out.println("Ongeldige handtekening. Update geweigerd.");
                return;
            }

            Files.write(basePath.resolve("app.jar"), jarData);

            // The version is written after the jar, so if writing the jar throws, the old version
            // remains and the next run tries again.
            Files.writeString(basePath.resolve("current-version.json"), latestVersion.getLatestVersion());

            System.out.println("Nieuwe app.jar opgeslagen. Updater blijft draaien tot volgende check...");

        } catch (Exception e) {
            // Any failure, such as malformed Base64 or a missing key file, leaves the scheduled
            // run as an unchecked exception.
            throw new RuntimeException("Fout bij downloaden of verifiëren van app.jar", e);
        }
    }

    private boolean verifySignature(byte[] jarData, String base64Signature) throws Exception {
        byte[] signatureBytes = Base64.getDecoder().decode(base64Signature);
        PublicKey publicKey = loadPublicKey();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(jarData);
        boolean result = signature.verify(signatureBytes);
        System.out.println("Verificatie gelukt? " + result);
        return result;
    }


    private PublicKey loadPublicKey() throws Exception {
        Path filePath = basePath.resolve("publicKey.pem");

        if (!Files.exists(filePath)) {
            throw new FileNotFoundException("publicKey.pem niet gevonden.");
        }

        if (!Files.isReadable(filePath)) {
            throw new IOException("publicKey.pem is niet leesbaar.");
        }

        // Strips the PEM armour and all whitespace, leaving only the Base64 body of the X.509 key.
        String key = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8)
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");

        byte[] decoded = Base64.getDecoder().decode(key);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);

        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

}
