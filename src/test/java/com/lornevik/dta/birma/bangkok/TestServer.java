package com.lornevik.dta.birma.bangkok;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The music server of the track arrays, on 127.0.0.1:8089: serves what a test puts in it. */
final class TestServer {
    static final String ROOT = "http://127.0.0.1:8089";
    private static final Map<String, String[]> PAGES = new ConcurrentHashMap<String, String[]>();
    private static final Map<String, byte[]> BODIES = new ConcurrentHashMap<String, byte[]>();
    private static HttpServer server;

    private TestServer() {
    }

    /** Serves body at path with the given content type until the test JVM ends. */
    static synchronized void serve(String path, String type, byte[] body) throws IOException {
        // Synchronized with this null check, so the port is bound once however many tests serve
        // pages.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            server.createContext("/", exchange -> {
                String p = exchange.getRequestURI().getPath();
                byte[] data = BODIES.get(p);
                if (data == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", PAGES.get(p)[0]);
                    exchange.sendResponseHeaders(200, data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        // The type is stored before the body, so a request that already finds the body also finds
        // its type.
        PAGES.put(path, new String[] {type});
        BODIES.put(path, body);
    }
}
