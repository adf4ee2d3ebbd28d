// Stand-in of the purchase verification server behind VRFYURL, which can't be had here.
// Like a licence server, it refuses every request: it never computes the signed answer.
package com.jalrorel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class VerificationServer {
    private static final byte[] REFUSAL = "refused".getBytes();

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    // on a free localhost port
    public VerificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(200, REFUSAL.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(REFUSAL);
                }
            }
        });
        server.start();
    }

    // the value for the config's VRFYURL
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
