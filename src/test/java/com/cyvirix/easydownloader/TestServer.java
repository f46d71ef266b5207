/*
 * Serves a fixed byte array over HTTP on a loopback port chosen by the system, for download tests
 * in the same package. Public fields change the behaviour per request: authentication,
 * Content-Disposition, honouring Range, a forced status for full requests, and a delay between
 * chunks. Because the handler runs on a cached thread pool and reads these fields on each request,
 * tests may change them between requests. Every Range request answered with 206 is recorded in
 * ranges206, which is thread-safe, so tests can check how a download was split.
 */
package com.cyvirix.easydownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** Test helper: serves data on 127.0.0.1, with Range (206) or without (200); 404 for paths with "missing". */
public class TestServer {

    public final byte[] data;
    public boolean ranges = true;
    public String disposition; // Content-Disposition value, or null
    public String credentials; // "user:password" required as Basic auth, or null
    public int delayMs;        // pause after each 1 KB written
    public int fullStatus;     // status for a request without Range (the full body), or 0 to serve it
    public final List<String> ranges206 = new CopyOnWriteArrayList<>(); // Range headers answered with 206
    private final HttpServer server;

    public TestServer(int size) throws IOException {
        data = new byte[size];
        // The content depends on the position, so bytes written at the wrong offset would not
        // compare equal to data.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + i / 251);
        // Port 0 lets the system pick a free port, and url() reads the port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (ex.getRequestURI().getPath().contains("missing")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // Compares the whole Authorization header with "Basic " plus the Base64 of
            // credentials. A missing or different header gets a 401 with a challenge and a short
            // body.
            if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
                byte[] body = "login required....".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(401, body.length);
                ex.getResponseBody().write(body);
                return;
            }
            if (disposition != null) ex.getResponseHeaders().add("Content-Disposition", disposition);
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only requests without a Range header get the forced status, with no body. Ranged
            // requests are still served normally.
            if (range == null && fullStatus != 0) {
                ex.sendResponseHeaders(fullStatus, -1);
                return;
            }
            int from = 0, to = data.length - 1;
            if (ranges && range != null) {
                // Expects the form "bytes=a-b". For example, "bytes=0-999" becomes from 0 and to
                // 999, which gives a 206 of 1000 bytes with Content-Range "bytes 0-999/3000" when
                // the data is 3000 bytes. An open-ended range such as "bytes=5-" would make r[1]
                // fail and end up in the catch.
                String[] r = range.substring(6).split("-");
                from = Integer.parseInt(r[0]);
                to = Integer.parseInt(r[1]);
                ranges206.add(range);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                ex.sendResponseHeaders(206, to - from + 1);
            } else {
                ex.sendResponseHeaders(200, data.length);
            }
            OutputStream os = ex.getResponseBody();
            // Writes the range in slices of up to 1024 bytes, flushing each one. For bytes 0 to
            // 2999 that is 1024, 1024 and 952, with delayMs slept after each slice.
            for (int i = from; i <= to; i += 1024) {
                os.write(data, i, Math.min(1024, to + 1 - i));
                os.flush();
                if (delayMs > 0) Thread.sleep(delayMs);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading (pause)
        } finally {
            ex.close();
        }
    }
}
