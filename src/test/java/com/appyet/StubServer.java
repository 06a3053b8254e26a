package com.appyet;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/server.py, the stand-in for the app's outside servers, on the port the shipped
 * metadata names, once per test run.
 */
public class StubServer {
    public static final int PORT = 8321;
    public static final String BASE = "http://localhost:" + PORT;
    public static Process process;

    public static synchronized void start() throws Exception {
        if (process != null || listening()) {
            return;
        }
        process = new ProcessBuilder("python3", new File("stubs/server.py").getAbsolutePath(), String.valueOf(PORT)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Posts JSON to the server (a new article or tweet); returns the HTTP status.
     */
    public static int post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return connection.getResponseCode();
    }

    public static boolean listening() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
