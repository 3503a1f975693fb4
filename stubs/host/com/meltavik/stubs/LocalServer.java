// Base of the local stand-in servers: an HTTP server on 127.0.0.1 at a free port, no other address.
package com.meltavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class LocalServer {
    private HttpServer server;

    protected abstract void handle(HttpExchange ex) throws IOException;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    protected String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
