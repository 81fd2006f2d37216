/*
 * Test fixture that starts serving as soon as it is constructed; serve registers content by
 * request path, and every request goes through answer, which looks that path up. The maps are
 * concurrent because the test thread writes them while the server's handler thread may read them.
 */
package com.renrorel.suaraayamhutanpikatan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1:8000, where the playlist's track URLs point; a test says what
 * each file name serves, with which Content-Type. Anything else is 404.
 */
final class TrackServer implements AutoCloseable {
    static final String BASE = "http://localhost:8000/";

    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    TrackServer() throws IOException {
        // The port is fixed, so a second instance, or anything else already bound to 8000, makes
        // create throw.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Serves body at BASE + name. */
    TrackServer serve(String name, String type, byte[] body) {
        // A leading slash is added to match getPath(): "a.mp3" answers "/a.mp3"; serving a name
        // again replaces it.
        types.put("/" + name, type);
        bodies.put("/" + name, body);
        return this;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        if (body == null) {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // An empty body gives length 0, which makes the server send it chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }
}
