package im.crisp.client.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs the chat server stand-in (stubs/server.js, needs node and `npm ci --prefix stubs`) for a
 * test, and drives its support team's side over HTTP.
 */
public final class StubServer implements AutoCloseable {

    private final Process process;

    private final int port;

    private StubServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /**
     * Starts the stand-in on a free port and waits for its "LISTENING port" line.
     */
    public static StubServer start() throws IOException {
        // Resolved against the working directory, so the tests must run from the directory that
        // holds stubs/.
        final File script = new File("stubs/server.js").getAbsoluteFile();
        // Port 0 lets the operating system pick a free port; stderr goes to the test's own output
        // so server errors show there.
        final Process process = new ProcessBuilder("node", script.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("LISTENING ")) {
                // For example, "LISTENING 43125" gives port 43125.
                return new StubServer(process, Integer.parseInt(line.substring("LISTENING ".length()).trim()));
            }
        }
        // End of stdout before the line means the process exited without listening.
        process.destroy();
        throw new IOException("Stub server exited before listening (" + script + ")");
    }

    public int getPort() {
        return port;
    }

    /**
     * Base URL of its settings API, for the "im.crisp.client.SETTINGS_URL" meta-data.
     */
    public String getSettingsUrl() {
        return "http://127.0.0.1:" + port + "/client/website/";
    }

    /**
     * Sets the app's "im.crisp.client.SETTINGS_URL" meta-data to this stand-in, as an app's
     * manifest declares it.
     */
    public void setAsSettingsUrl(Context context) {
        // Robolectric's mutable package info changes the ApplicationInfo that the package manager
        // hands out; metaData is null when the manifest declares none.
        final ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("im.crisp.client.SETTINGS_URL", getSettingsUrl());
    }

    // Support team's side (a failed request fails the test)

    public String get(String path) {
        return request("GET", path, null);
    }

    public String post(String path, String json) {
        return request("POST", path, json);
    }

    public String delete(String path) {
        return request("DELETE", path, null);
    }

    private String request(String method, String path, String json) {
        try {
            return send(method, path, json);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private String send(String method, String path, String json) throws IOException {
        // A new connection for every request.
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Only post has a JSON body; get and delete pass null and send none.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status sends the request and waits for the response.
        final int status = connection.getResponseCode();
        // For error statuses the body is read from the error stream, since getInputStream throws
        // for them.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IOException(method + " " + path + " -> " + status + " " + body);
            }
            return body;
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Gives the process up to five seconds to exit after the normal stop before killing it.
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
