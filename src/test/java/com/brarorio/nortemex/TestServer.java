package com.brarorio.nortemex;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.server.MpServer;

/**
 * Starts the server stand-in (stubs/server) once per test JVM on the port that the surefire property
 * nortemex.server names, with its own data folder and a copy of the settings file that tests may edit.
 */
public final class TestServer {
    public static final File DIR = new File("target/test-server");
    public static final File SETTINGS = new File(DIR, "settings.properties");
    private static MpServer server;

    private TestServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        int port = URI.create(System.getProperty("nortemex.server")).getPort();
        DIR.mkdirs();
        resetSettings();
        try {
            server = MpServer.start(port, new File(DIR, "data"), SETTINGS);
        } catch (BindException alreadyRunning) {
            // Another Robolectric sandbox of this JVM started it already.
        }
    }

    public static void resetSettings() throws IOException {
        Files.copy(new File("stubs/server/settings.properties").toPath(), SETTINGS.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void setting(String key, String value) throws IOException {
        String text = new String(Files.readAllBytes(SETTINGS.toPath()), "UTF-8");
        text = text.replaceAll("(?m)^" + key + "=.*$", "") + "\n" + key + "=" + value + "\n";
        Files.write(SETTINGS.toPath(), text.getBytes("UTF-8"));
    }
}
