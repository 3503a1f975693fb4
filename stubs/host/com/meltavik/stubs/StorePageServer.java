// Stands in for the app store's details page that update.AppPlatform reads the latest app version from.
package com.meltavik.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GET / answers a page that names the version twice: once as the store-data block
 * ({@code key: 'ds:N', ... data:[...]} whose array's second item is the version, read by
 * AppPlatform.parseGoogle) and once as {@code "det-othinfo-data">V<version></div>} (parseQQ).
 * Binds 127.0.0.1 only.
 */
public class StorePageServer extends LocalServer {
    private volatile String version;
    private final AtomicInteger requests = new AtomicInteger();

    /** @param version like "1.2.3" */
    public StorePageServer(String version) {
        this.version = version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** How many times the page was asked for. */
    public int requests() {
        return requests.get();
    }

    /** "http://127.0.0.1:PORT/", the page's address. */
    public String url() {
        return address() + "/";
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            requests.incrementAndGet();
            if (!"/".equals(ex.getRequestURI().getPath())) {
                byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
                return;
            }
            String v = version;
            String page = "<!doctype html><html><head><title>Meltavik</title></head><body>\n"
                    + "<div class=\"det-othinfo-data\">V" + v + "</div>\n"
                    + "<script>AF_initDataCallback({key: 'ds:5', hash: '1', data:[null,\"" + v + "\",null], sideChannel: {}});</script>\n"
                    + "</body></html>\n";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }
}
