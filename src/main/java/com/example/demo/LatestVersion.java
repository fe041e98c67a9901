/*
 * Fetches a JSON description of the newest release from the configured URL and keeps its version,
 * download URL and signature in fields that the getters return. tryGettingLatestVersion must be
 * called first; until then, and after a failed fetch, getLatestVersion returns null.
 */
package com.example.demo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LatestVersion {

    private final String latestVersionUrl;
    private final HttpClient client = HttpClient.newHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Overwritten by every successful fetch.
     */
    private String latestVersion;
    private String latestDownloadUrl;
    private String latestSignature;

    public LatestVersion(@Value("${updater.latest-version-url}") String latestVersionUrl) {
        this.latestVersionUrl = latestVersionUrl;
    }

    public void tryGettingLatestVersion() {
        try {
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(latestVersionUrl)).build();
            // A malformed body makes readTree throw a JsonProcessingException, which is an
            // IOException, so it also lands in the catch below.
            JsonNode json = mapper.readTree(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
            // path and textValue give null for a missing or non-text field instead of throwing.
            latestVersion = json.path("version").textValue();
            latestDownloadUrl = json.path("downloadUrl").textValue();
            latestSignature = json.path("signature").textValue();
        } catch (IOException | InterruptedException e) {
            latestVersion = null; // Geen update als de update server niet antwoordt
            System.err.println("Laatste versie niet opgehaald van " + latestVersionUrl + ".");
        }
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getLatestDownloadUrl() {
        return latestDownloadUrl;
    }

    public String getLatestSignature() {
        return latestSignature;
    }

}
