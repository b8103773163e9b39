/*
 * Stand-in for the app's backend, which can't be had: a small working replacement server (JDK
 * com.sun.net.httpserver). It listens on 127.0.0.1, port 443 with TLS and port 80 in plain HTTP,
 * both serving the same routes: the JSON API (optionally behind a /{locale} segment such as
 * /en_US/api/...) and generated images. Data lives in memory (see Store), sessions are kept by
 * cookie. Tests call start() once and reset() between tests; main() runs it standalone.
 *
 * System properties: backend.httpsPort (443), backend.httpPort (80), backend.keystore
 * (target/stub.p12, PKCS12, password changeit), backend.data (stubs/server/data.json),
 * backend.minVersion (overrides the data file's minimum app version), backend.address (127.0.0.1).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Backend {
    static final String COOKIE = "SESSION";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Store store;
    private static final Map<String, Session> SESSIONS = new HashMap<String, Session>();
    private static final List<HttpServer> SERVERS = new ArrayList<HttpServer>();

    private Backend() {
    }

    static final class Session {
        String token;
        Integer userId;
    }

    /** One request as the router sees it: path segments after the locale, and the merged query/form parameters. */
    static final class Request {
        final List<String> segments;
        final Map<String, List<String>> params;
        private String sessionId;
        private boolean newSession;

        Request(List<String> segments, Map<String, List<String>> params, String sessionId) {
            this.segments = segments;
            this.params = params;
            this.sessionId = sessionId;
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            List<String> v = params.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        /** The cookie's session; with create, a new one (and cookie) when there is none. */
        Session session(boolean create) {
            Session s = sessionId == null ? null : SESSIONS.get(sessionId);
            if (s == null && create) {
                sessionId = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
                s = new Session();
                SESSIONS.put(sessionId, s);
                newSession = true;
            }
            return s;
        }
    }

    // ---- public API ----

    /** Starts both listeners (idempotent). Listener threads are daemons; the call returns at once. */
    public static synchronized void start() {
        if (!SERVERS.isEmpty()) return;
        synchronized (LOCK) {
            if (store == null) store = Store.load(System.currentTimeMillis());
        }
        final int httpsPort = Integer.getInteger("backend.httpsPort", 443);
        final int httpPort = Integer.getInteger("backend.httpPort", 80);
        final Exception[] failure = new Exception[1];
        // The JDK's dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread starter = new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress lo = InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1"));
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                    HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
                    for (HttpServer s : Arrays.asList(https, http)) {
                        s.createContext("/", new Handler());
                        s.setExecutor(EXECUTOR);
                        s.start();
                        SERVERS.add(s);
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        }, "backend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            stop();
            throw new IllegalStateException("backend could not start: " + failure[0], failure[0]);
        }
    }

    /** Reloads the starting data (times are offsets from now) and drops every session. */
    public static synchronized void reset() {
        synchronized (LOCK) {
            store = Store.load(System.currentTimeMillis());
            SESSIONS.clear();
        }
    }

    /** Stops both listeners (for tools; tests normally leave the server running). */
    public static synchronized void stop() {
        for (HttpServer s : SERVERS) s.stop(0);
        SERVERS.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend listening on 127.0.0.1:" + Integer.getInteger("backend.httpsPort", 443)
                + " (https) and :" + Integer.getInteger("backend.httpPort", 80) + " (http)");
        Thread.currentThread().join();
    }

    // ---- accessors for tests ----

    /** Install referrers received by /api/analytics/handle, oldest first. */
    public static List<String> analyticsReferrers() {
        synchronized (LOCK) {
            List<String> out = new ArrayList<String>();
            for (String[] a : store().analytics) out.add(a[1]);
            return out;
        }
    }

    /** Push registration ids (gcmId parameter) received by /api/analytics/handle, oldest first. */
    public static List<String> analyticsPushIds() {
        synchronized (LOCK) {
            List<String> out = new ArrayList<String>();
            for (String[] a : store().analytics) out.add(a[0]);
            return out;
        }
    }

    /** User ids a joke was sent to through /api/share-joke since the last reset. */
    public static List<Integer> jokeShareReceivers(String jokeSlug) {
        synchronized (LOCK) {
            List<Integer> out = new ArrayList<Integer>();
            for (Store.Share s : store().shares) if (!s.seed && s.joke.equals(jokeSlug)) out.addAll(s.to);
            return out;
        }
    }

    /** E-mail addresses invited through /api/contacts/invite since the last reset. */
    public static List<String> invitedEmails() {
        synchronized (LOCK) {
            List<String> out = new ArrayList<String>();
            for (String[] i : store().invites) out.add(i[1]);
            return out;
        }
    }

    /** The id of the user with this e-mail, or null. */
    public static Integer userId(String email) {
        synchronized (LOCK) {
            Store.User u = store().userByEmail(email);
            return u == null ? null : u.id;
        }
    }

    public static List<Integer> friendIds(int userId) {
        synchronized (LOCK) {
            List<Integer> ids = store().friendIds(userId);
            Collections.sort(ids);
            return ids;
        }
    }

    /** Pending request from one user to another. */
    public static boolean friendRequestPending(int from, int to) {
        synchronized (LOCK) {
            return store().requests.containsKey(from + ">" + to);
        }
    }

    /** Followed news source ids of a user (empty when never saved). */
    public static List<Integer> followedSourceIds(int userId) {
        synchronized (LOCK) {
            Store.User u = store().users.get(userId);
            return u == null || u.media == null ? new ArrayList<Integer>() : new ArrayList<Integer>(u.media);
        }
    }

    private static Store store() {
        if (store == null) store = Store.load(System.currentTimeMillis());
        return store;
    }

    // ---- HTTP plumbing ----

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "backend-worker");
            t.setDaemon(true);
            return t;
        }
    });

    /** Key from backend.keystore; made with the JDK's keytool when the file is missing. */
    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("backend.keystore", "target/stub.p12"));
        char[] pass = "changeit".toCharArray();
        if (!file.isFile()) makeKeystore(file);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void makeKeystore(File file) throws IOException, InterruptedException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=www.sportsapp.example", "-ext", "SAN=dns:www.sportsapp.example,dns:graph.facebook.com",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        if (p.waitFor() != 0 || !file.isFile()) throw new IOException("keytool could not make " + file);
    }

    private static final class Handler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                if (path == null || path.isEmpty()) path = "/";
                // An optional leading locale segment: /en_US/api/... is /api/...
                if (path.matches("/[a-z]{2}_[A-Z]{2}(/.*)?")) path = path.length() > 6 ? path.substring(6) : "/";
                if (Images.isImage(path) && !path.startsWith("/api/")) {
                    send(ex, 200, Images.contentType(path), Images.render(path), null);
                    return;
                }
                Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                byte[] body = readAll(ex.getRequestBody());
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (body.length > 0 && (ct == null || ct.toLowerCase().contains("form-urlencoded"))) {
                    parseForm(new String(body, "UTF-8"), params);
                }
                List<String> segments = new ArrayList<String>();
                for (String s : path.split("/")) if (!s.isEmpty()) segments.add(s);
                Request req = new Request(segments, params, cookie(ex));
                JSONObject res;
                synchronized (LOCK) {
                    res = new Api(store(), req, System.currentTimeMillis()).handle();
                }
                String cookie = req.newSession ? COOKIE + "=" + req.sessionId + "; Path=/" : null;
                if (res == null && !path.startsWith("/api/") && "GET".equals(ex.getRequestMethod())) {
                    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path
                            + "</title></head><body><h1>" + path.replace("<", "&lt;") + "</h1></body></html>";
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"), cookie);
                    return;
                }
                int status = res == null ? 404 : 200;
                if (res == null) res = Api.fail("No se encontró el recurso solicitado.");
                send(ex, status, "application/json; charset=utf-8", res.toString().getBytes("UTF-8"), cookie);
            } catch (Exception e) {
                e.printStackTrace();
                byte[] b = ("{\"error\":true,\"errorMessage\":\"Error interno del servidor.\"}").getBytes("UTF-8");
                send(ex, 500, "application/json; charset=utf-8", b, null);
            } finally {
                ex.close();
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String cookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers) {
            for (String part : h.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) return p.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    private static void parseForm(String s, Map<String, List<String>> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(k)) into.put(k, new ArrayList<String>());
            into.get(k).add(v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
