/*
 * Handles every path in one context on a cached thread pool, so a response held on the release
 * latch does not block other requests. put stores bodies and content types and may replace them
 * while the server runs. Handler threads read them at the same time, which is why both maps are
 * concurrent. close releases any held response and then stops the server.
 */
package com.torvalin.lagubetrandpeto;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on loopback for the tests: serves the bodies put under a path, counts the
 * requests, and can hold a body's second half back until released.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Counts every request, including HEAD requests and 404 answers.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * One-shot: once counted down, a held response and any later ones for heldPath go straight
     * through.
     */
    final CountDownLatch release = new CountDownLatch(1);
    volatile String heldPath;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which put reads back into each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // Length -1 sends no body, so an unknown path gets a bare 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // A HEAD reply declares no body with -1, while a GET declares the full length even
            // when half of the body is held back.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    return;
                }
                // For the held path only the first half goes out: a 100-byte body sends 50 bytes,
                // flushes, then waits.
                int half = path.equals(heldPath) ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    // Waits at most 10 seconds; on timeout await returns false and the rest is
                    // written anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException | IOException e) {
                // An interrupt, or a client that has gone away, ends the exchange.
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        // The URL carries the bound port, so it works only while this server runs.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counted down before stopping, so a handler held on the latch finishes instead of waiting
        // out its timeout.
        release.countDown();
        server.stop(0);
    }
}
