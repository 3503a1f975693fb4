// Stands in for the cloud object storage (Aliyun OSS) that the app's OSS client lists and downloads from:
// path-style GET /<bucket>?... (list) and GET /<bucket>/<key> (object), served from local folders.
package com.meltavik.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each subfolder of root is a bucket; each file under it (at any depth) is an object whose key is
 * its path relative to the bucket, with '/' separators. Listing honours prefix, marker and
 * max-keys. Binds 127.0.0.1 only.
 */
public class OssServer extends LocalServer {
    private final File root;
    private final AtomicLong requestIds = new AtomicLong();

    public OssServer(File root) {
        this.root = root;
    }

    /** "http://127.0.0.1:PORT", the endpoint to give the OSS client. */
    public String endpoint() {
        return address();
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        // No signature or Authorization header is checked here, whereas OSS rejects unsigned
        // requests to a private bucket with 403.
        try {
            ex.getResponseHeaders().set("x-oss-request-id", String.valueOf(requestIds.incrementAndGet()));
            String path = ex.getRequestURI().getPath();
            String rest = path.startsWith("/") ? path.substring(1) : path;
            int slash = rest.indexOf('/');
            String bucket = slash < 0 ? rest : rest.substring(0, slash);
            String key = slash < 0 ? "" : rest.substring(slash + 1);
            File bucketDir = new File(root, bucket);
            // Only GET is answered, so HEAD, PUT and DELETE all get 405 in this stub, whereas OSS
            // serves those methods.
            if (!"GET".equals(ex.getRequestMethod())) {
                error(ex, 405, "MethodNotAllowed", "Only GET is served", bucket, key);
            } else if (bucket.isEmpty() || !bucketDir.isDirectory()) {
                error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.", bucket, key);
            } else if (key.isEmpty()) {
                list(ex, bucket, bucketDir, query(ex.getRequestURI().getRawQuery()));
            } else {
                File file = new File(bucketDir, key);
                if (!file.isFile() || !file.getCanonicalPath().startsWith(bucketDir.getCanonicalPath() + File.separator)) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.", bucket, key);
                } else {
                    object(ex, file);
                }
            }
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, String bucket, File dir, Map<String, String> q) throws IOException {
        String prefix = q.getOrDefault("prefix", "");
        String marker = q.getOrDefault("marker", "");
        int maxKeys = 100;
        try {
            if (q.containsKey("max-keys")) maxKeys = Integer.parseInt(q.get("max-keys"));
        } catch (NumberFormatException ignored) {
        }
        List<String> keys = new ArrayList<>();
        collect(dir, "", keys);
        Collections.sort(keys);
        List<String> page = new ArrayList<>();
        boolean truncated = false;
        for (String k : keys) {
            // A delimiter parameter is ignored, so keys in subfolders are listed in full and no
            // CommonPrefixes are returned, unlike OSS.
            if (!k.startsWith(prefix) || k.compareTo(marker) <= 0) continue;
            if (page.size() == maxKeys) {
                truncated = true;
                break;
            }
            page.add(k);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        xml.append("<Name>").append(esc(bucket)).append("</Name>");
        xml.append("<Prefix>").append(esc(prefix)).append("</Prefix>");
        xml.append("<Marker>").append(esc(marker)).append("</Marker>");
        xml.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
        xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) xml.append("<NextMarker>").append(esc(page.get(page.size() - 1))).append("</NextMarker>");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (String k : page) {
            File f = new File(dir, k);
            xml.append("<Contents>");
            xml.append("<Key>").append(esc(k)).append("</Key>");
            xml.append("<LastModified>").append(iso.format(new Date(f.lastModified()))).append("</LastModified>");
            xml.append("<ETag>&quot;").append(etag(f)).append("&quot;</ETag>");
            xml.append("<Type>Normal</Type>");
            xml.append("<Size>").append(f.length()).append("</Size>");
            xml.append("<StorageClass>Standard</StorageClass>");
            xml.append("</Contents>");
        }
        xml.append("</ListBucketResult>");
        send(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private void object(HttpExchange ex, File file) throws IOException {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", rfc822.format(new Date(file.lastModified())));
        // A Range header is ignored and the whole file is sent with 200, whereas OSS answers a
        // valid range with 206 and only those bytes.
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()), "\"" + etag(file) + "\"");
    }

    private void error(HttpExchange ex, int status, String code, String message, String bucket, String key) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + esc(message) + "</Message><BucketName>" + esc(bucket) + "</BucketName><Key>" + esc(key)
                + "</Key><RequestId>" + ex.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8), null);
    }

    private void send(HttpExchange ex, int status, String type, byte[] body, String etag) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (etag != null) ex.getResponseHeaders().set("ETag", etag);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void collect(File dir, String prefix, List<String> keys) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, prefix + f.getName() + "/", keys);
            else if (f.isFile()) keys.add(prefix + f.getName());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Upper-case hex MD5 of the file, as OSS gives for simple uploads. */
    private static String etag(File f) throws IOException {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) sb.append(String.format("%02X", b & 0xFF));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
