/*
 * Holds the installed version number. It is read at startup and again on each update check from
 * current-version.json in the directory that contains the running code, and falls back to 0.0.0
 * when that file or location can't be read.
 */
package com.example.demo;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component
public class CurrentVersion {

    private String currentVersion;

    @PostConstruct
    public void init() {
        tryGettingCurrentVersion();
    }

    public void tryGettingCurrentVersion() {
        try {
            // The parent of the code location is the directory holding the jar or the classes
            // directory.
            Path basePath = Path.of(
                    CurrentVersion.class.getProtectionDomain().getCodeSource().getLocation().toURI()
            ).getParent();

            Path versionPath = basePath.resolve("current-version.json");
            // Trimming drops a trailing newline, so the value splits into clean dot-separated
            // parts.
            currentVersion = Files.readString(versionPath).trim();
        } catch (IOException | URISyntaxException e) {
            currentVersion = "0.0.0"; // Default versie als bestand ontbreekt
            System.err.println("Huidige versie niet gevonden. Standaardwaarde gebruikt.");
        }
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

}
