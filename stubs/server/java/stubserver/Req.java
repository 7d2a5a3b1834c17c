// Stand-in part: one request to the replacement servers (stubs/): its parsed query and
// form body, and the reply helpers (JSON, HTML, and files with Content-Length and Range/206).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final HttpExchange ex;
    final String method, host, path, rawQuery, body;
    final boolean https;
    /** Query parameters, then form fields of a urlencoded POST body (decoded leniently). */
    final Map<String, String> q = new LinkedHashMap<>();

    Req(HttpExchange ex, boolean https) throws IOException {
        this.ex = ex;
        this.https = https;
        method = ex.getRequestMethod();
        host = host(ex, https);
        path = ex.getRequestURI().getRawPath();
        rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parse(rawQuery);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(method) && (ct == null || ct.contains("urlencoded"))) parse(body);
    }

    static String host(HttpExchange ex, boolean https) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) h = https ? "updates.example" : "content.example";
        return h.replaceFirst(":\\d+$", "").toLowerCase();
    }

    private void parse(String s) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            q.put(decode(k), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a raw value with a stray '%': keep it as sent
        }
    }

    String p(String k) { return q.getOrDefault(k, ""); }

    int i(String k, int def) {
        try {
            return Integer.parseInt(p(k).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The raw value of a parameter sent unencoded (vsegs' url=): up to "&cn=s", or the next '&'. */
    String raw(String k) {
        String s = "&" + rawQuery;
        int a = s.indexOf("&" + k + "=");
        if (a < 0) return "";
        a += k.length() + 2;
        int b = s.indexOf("&cn=s", a);
        if (b < 0) b = s.indexOf('&', a);
        String v = s.substring(a, b < 0 ? s.length() : b);
        return v.contains("%3A") || v.contains("%2F") ? decode(v) : v;
    }

    String url() { return (https ? "https://" : "http://") + host + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery); }

    void json(int status, Object v) throws IOException {
        send(status, Json.write(v).getBytes(StandardCharsets.US_ASCII), "application/json; charset=UTF-8");
    }

    void error(int status, String msg) throws IOException {
        json(status, Json.obj("errcode", status, "errmsg", msg));
    }

    void html(String title) throws IOException {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        send(200, ("<html><head><title>" + t + "</title></head><body><h1>" + t + "</h1><p>Stub page for " + path
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    private int status;
    private byte[] reply;
    /** Body bytes to send before dropping the connection (StubServer.cutNext); -1 sends the whole reply. */
    int cut = -1;

    /** Keeps the reply; flush() sends it once the catalogue lock is released. */
    void send(int status, byte[] b, String type) {
        ex.getResponseHeaders().set("Content-Type", type);
        this.status = status;
        reply = b;
    }

    void flush() throws IOException {
        if (reply == null) error(500, "no reply");
        if ("HEAD".equals(method)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (cut >= 0 && cut < reply.length) {
            OutputStream os = ex.getResponseBody();
            os.write(reply, 0, cut);
            os.flush();
            throw new StubServer.Cut();
        }
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    /** A file reply: 200 with the whole file, or 206 with the asked range (bytes=N-, N-M, -K), or 416. */
    void file(byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.trim().startsWith("bytes=") || range.contains(",")) {
            send(200, b, type);
            return;
        }
        String[] se = range.trim().substring(6).split("-", -1);
        long from, to;
        try {
            if (se[0].isEmpty()) { from = b.length - Long.parseLong(se[1]); to = b.length - 1; }
            else { from = Long.parseLong(se[0]); to = se[1].isEmpty() ? b.length - 1 : Math.min(Long.parseLong(se[1]), b.length - 1); }
        } catch (NumberFormatException e) {
            send(200, b, type);
            return;
        }
        if (from < 0) from = 0;
        if (from >= b.length || to < from) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            send(416, new byte[0], type);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(b, (int) from, part, 0, part.length);
        send(206, part, type);
    }
}
