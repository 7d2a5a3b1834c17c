// Stand-in for every server the WowSearch app talks to: the API
// config host api.config.example, the content API with its images, files and pages
// (content.example), the HTTPS self-update server (updates.example) and the analytics upload
// (applog.example). Answers are computed from stubs/server/data and the request (Routes, Catalogue).
//
// Start by hand (as root: it listens on 80 and 443 of the loopback interface, until killed):
//   javac -d /tmp/stubbuild/classes $(find stubs/server/java -name '*.java')
//   java -cp /tmp/stubbuild/classes stubserver.StubServer      (or -cp target/test-classes after a Maven test-compile)
// Clients reach it with the run settings
//   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
// Options: -Dstubserver.dir=<work dir for key/trust stores and built APKs; default: the folder of a
//   -Djavax.net.ssl.trustStore=.../stub-truststore.jks, else target>,
//   -Dstubserver.data=<default stubs/server/data>, -Dstubserver.verbose=true (log requests; on in main).
//
// Content API paths, as named by the config (under api host content.example; the app's fallback
// assets/wowsearch/*/apiConfig.json use the same):
//   /api/home  /api/ads  /api/hotwords  /api/getid  /api/appupd  /api/videoupd  /api/eps  /api/vsegs
//   /api/<soft|game|video|picture>/search | nav | detail? | comments | comment | rate | related
//   /api/topics  /api/topic
// Other URLs: http://api.config.example/search/config2, https://updates.example/device/appupd,
//   http://applog.example/applog; on content.example /img/<key>?..&size=WxH, /files/apk|pic|seg|demo/...,
//   and HTML pages /play/, /src/, /promo/, /share/, /topic/, /weibo.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
    public static final String CONTENT = "http://content.example";
    public static final String CONFIG_URL = "http://api.config.example/search/config2";

    private static HttpServer http;
    private static HttpsServer https;
    private static Path data;
    private static Map<String, Build.Apk> apks;
    private static volatile Catalogue cat;
    private static volatile int apiVer;
    private static volatile boolean apiVerInContent;
    private static boolean verbose = Boolean.getBoolean("stubserver.verbose");
    private static final AtomicInteger UNID = new AtomicInteger();
    private static final String RUN = Long.toHexString(System.currentTimeMillis());

    static final List<String> REQUESTS = sync(), RANGES = sync(), ANALYTICS = sync(), APPUPD = sync(), VIDEOUPD = sync(), SELF_UPDATE = sync(), UNIDS = sync();
    static final List<Map<String, String>> COMMENTS = sync(), RATINGS = sync();
    private static final List<Mount> MOUNTS = new CopyOnWriteArrayList<>();
    private static final List<Fail> FAILS = sync();
    private static final List<Fail> HOLDS = sync();
    private static final CountDownLatch[] RELEASE = {new CountDownLatch(1)};

    private record Mount(String host, String prefix, HttpHandler handler) {}

    private static final class Fail {
        final String prefix;
        final int status;
        int left;
        /** For a cut: the body bytes sent before the connection drops; -1 otherwise. */
        int cut = -1;

        Fail(String prefix, int status, int left) { this.prefix = prefix; this.status = status; this.left = left; }

        boolean matches(String host, String path) { return left != 0 && (prefix.startsWith("/") ? path : host + path).startsWith(prefix); }
    }

    /** A reply cut short: part of the body was sent, and the connection is dropped. */
    static final class Cut extends IOException {
        Cut() { super("reply cut by the test"); }
    }

    private static <T> List<T> sync() { return Collections.synchronizedList(new ArrayList<>()); }

    private static <T> List<T> copy(List<T> l) {
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    private StubServer() {}

    /** Starts the HTTP (80) and HTTPS (443) listeners on the loopback interface once per JVM, on daemon threads. */
    public static synchronized void start() {
        if (http != null) return;
        try {
            data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data")).toAbsolutePath();
            HttpsConfigurator tls = new HttpsConfigurator(Build.tls(hostNames()));
            apks = Build.apks(data.resolve("apk"));
            load();
            InetAddress lo = InetAddress.getLoopbackAddress();
            HttpServer h = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            } catch (IOException e) {
                h.stop(0);
                throw e;
            }
            s.setHttpsConfigurator(tls);
            h.createContext("/", ex -> dispatch(ex, false));
            s.createContext("/", ex -> dispatch(ex, true));
            h.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
            s.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
            Thread t = daemon(() -> { h.start(); s.start(); }); // server threads inherit the daemon flag
            t.start();
            t.join();
            http = h;
            https = s;
            WeiboStandIn.mount();
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start (root needed for ports 80/443; are they free?): " + e, e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    }

    /** Host names for the certificate: every name in the hosts file, updates.example first. */
    private static List<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<>(List.of("updates.example"));
        Path f = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
        if (Files.exists(f))
            for (String line : Files.readAllLines(f)) {
                String[] w = line.replaceFirst("#.*", "").trim().split("\\s+");
                for (int k = 1; k < w.length; k++) if (!w[k].equals("localhost")) names.add(w[k]);
            }
        return new ArrayList<>(names);
    }

    private static void load() throws Exception {
        cat = new Catalogue(data, apks);
        apiVer = (int) Catalogue.num(cat.config, "apiver");
        apiVerInContent = false;
    }

    /**
     * Mounts an extra handler (e.g. the weibo OAuth stand-in) for a host (null: any host)
     * and path prefix, on both listeners; it comes before the built-in answers, longest prefix first.
     */
    public static void handle(String host, String pathPrefix, HttpHandler handler) {
        MOUNTS.add(new Mount(host == null ? null : host.toLowerCase(), pathPrefix, handler));
        MOUNTS.sort((a, b) -> b.prefix.length() - a.prefix.length());
    }

    /** Back to the data set's state: comments, ratings, counts, hot words, parts, apiver; clears logs and failures. Mounts stay. */
    public static synchronized void reset() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (List<?> l : List.of(REQUESTS, RANGES, ANALYTICS, APPUPD, VIDEOUPD, SELF_UPDATE, UNIDS, COMMENTS, RATINGS, FAILS, HOLDS)) l.clear();
        release();
    }

    /**
     * The next request whose path (or "host/path" when the prefix does not start with '/') starts
     * with the prefix is answered with this status, or, for status 0, closed with no reply.
     */
    public static void failNext(String prefix, int status) { fail(prefix, status, 1); }

    /** Like failNext for the next {@code times} matching requests (-1: until reset). */
    public static void fail(String prefix, int status, int times) { FAILS.add(new Fail(prefix, status, times)); }

    /**
     * The next request matching the prefix (as in failNext) is answered as usual, but its reply is
     * cut after {@code bytes} bytes of the body and the connection drops: a transfer broken off.
     */
    public static void cutNext(String prefix, int bytes) {
        Fail f = new Fail(prefix, 200, 1);
        f.cut = bytes;
        FAILS.add(f);
    }

    /** The next request matching the prefix (as in failNext) waits for release(), 20 s at most: a slow server. */
    public static void holdNext(String prefix) { HOLDS.add(new Fail(prefix, 200, 1)); }

    /** Lets the held requests go on. */
    public static void release() {
        synchronized (RELEASE) {
            RELEASE[0].countDown();
            RELEASE[0] = new CountDownLatch(1);
        }
    }

    /** Every request received, as "METHOD url" (url with scheme, Host header's name and raw query). */
    public static List<String> requests() { return copy(REQUESTS); }

    /** The requests that asked for a range, as "url range" (e.g. "http://content.example/files/... bytes=40960-"). */
    public static List<String> ranges() { return copy(RANGES); }

    /** The {@code data=} JSON texts posted to the analytics upload and accepted. */
    public static List<String> analyticsPosts() { return copy(ANALYTICS); }

    /** The {@code packages=} JSON texts posted to appupd. */
    public static List<String> appUpdRequests() { return copy(APPUPD); }

    /** The {@code videos=} JSON texts posted to videoupd. */
    public static List<String> videoUpdRequests() { return copy(VIDEOUPD); }

    /** The raw query strings of the self-update checks (package=&vcode=&edition=). */
    public static List<String> selfUpdateRequests() { return copy(SELF_UPDATE); }

    /** The unids handed out by getid. */
    public static List<String> issuedUnids() { return copy(UNIDS); }

    /** Comments stored: type, id, parent_id, comment, name, version_code, cid (the new comment's id). */
    public static List<Map<String, String>> postedComments() { return copy(COMMENTS); }

    /** Ratings received: type, id, rating, name, version_code. */
    public static List<Map<String, String>> postedRatings() { return copy(RATINGS); }

    /** The current rating (rounded mean of the stars) of an item, and its vote count; -1 for an unknown id. */
    public static int rating(String itemId) {
        Catalogue c = cat;
        synchronized (c) {
            return c.items.containsKey(itemId) ? c.rating(c.items.get(itemId)) : -1;
        }
    }

    public static long ratingCount(String itemId) {
        Catalogue c = cat;
        synchronized (c) {
            return c.items.containsKey(itemId) ? Catalogue.num(c.items.get(itemId), "rating_cnt") : -1;
        }
    }

    /** Publishes a new part of a video (first source); returns its seq. videoupd reports it from then on. */
    public static int addVideoPart(String videoId) {
        Catalogue c = cat;
        synchronized (c) {
            return c.addPart(videoId);
        }
    }

    /** Sets the config's apiver; content replies then carry it too, so the app's apiver check fires. */
    public static void setApiVer(int v) {
        apiVer = v;
        apiVerInContent = true;
    }

    static int apiVer() { return apiVer; }

    static boolean apiVerInContent() { return apiVerInContent; }

    static String newUnid() {
        String id = RUN + String.format("%06d", UNID.incrementAndGet());
        UNIDS.add(id);
        return id;
    }

    /** The trust store holding the HTTPS certificate (password changeit). */
    public static Path trustStore() { return Build.trustStore(); }

    /** A built APK of the data set by its data/apk dir name (e.g. "pocketnotes", "WowSearch"), or null. */
    public static Path apkFile(String name) {
        Build.Apk a = apks == null ? null : apks.get(name);
        return a == null ? null : Build.dir().resolve("stub-apk").resolve(a.file);
    }

    public static String apkMd5(String name) {
        Build.Apk a = apks == null ? null : apks.get(name);
        return a == null ? null : a.md5;
    }

    private static void dispatch(HttpExchange ex, boolean secure) throws IOException {
        try {
            String host = Req.host(ex, secure), path = ex.getRequestURI().getRawPath(), q = ex.getRequestURI().getRawQuery();
            String line = ex.getRequestMethod() + " " + (secure ? "https://" : "http://") + host + path + (q == null ? "" : "?" + q);
            synchronized (REQUESTS) {
                if (REQUESTS.size() >= 10000) REQUESTS.remove(0);
                REQUESTS.add(line);
            }
            if (verbose) System.err.println("stubserver: " + line);
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) RANGES.add(line.substring(line.indexOf(' ') + 1) + " " + range);
            if (take(HOLDS, host, path) != null) {
                CountDownLatch release;
                synchronized (RELEASE) {
                    release = RELEASE[0];
                }
                release.await(20, TimeUnit.SECONDS);
            }
            Fail f = take(FAILS, host, path);
            if (f != null && f.cut < 0 && f.status <= 0) {
                return; // refused: ex.close() with no reply sent drops the connection
            }
            for (Mount m : MOUNTS)
                if ((m.host == null || m.host.equals(host)) && path.startsWith(m.prefix) && f == null) {
                    m.handler.handle(ex);
                    return;
                }
            Req r = new Req(ex, secure);
            if (f != null && f.cut >= 0) r.cut = f.cut;
            if (f != null && f.cut < 0) r.error(f.status, "failure set by the test");
            else {
                Catalogue c = cat;
                synchronized (c) {
                    Routes.handle(r, c);
                }
            }
            r.flush();
        } catch (Cut c) {
            throw c; // the server closes the connection
        } catch (Exception e) {
            System.err.println("stubserver: " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private static Fail take(List<Fail> fails, String host, String path) {
        synchronized (fails) {
            for (Fail x : fails)
                if (x.matches(host, path)) {
                    x.left--;
                    return x;
                }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        start();
        System.err.println("stubserver: listening on the loopback interface, ports 80 and 443; data " + data
                + "; trust store " + trustStore() + " (changeit); APKs " + apks.keySet());
        Thread.currentThread().join();
    }
}
