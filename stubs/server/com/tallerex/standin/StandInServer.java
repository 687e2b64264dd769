// Stands in for the app's REST backend, its payment pages and the IP-to-country service, on 127.0.0.1.
package com.tallerex.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers each request from one in-memory State, routed while holding the server's lock, so the
 * data lasts only until reset() or until a new server is started, and tests change it directly
 * through the hook methods. Unlike the services it imitates, it listens only on 127.0.0.1. It
 * presents a self-signed certificate, which start() makes the whole JVM trust by setting the
 * javax.net.ssl trust store properties. Verification codes are written to phone.log rather than
 * delivered to a phone.
 */
public class StandInServer {
    public static final String DIR = System.getProperty("standin.dir", "target/standin");
    static final String HOSTS = "stubs/server/hosts", PASS = "standin", KEY = "com.tallerex.standin.stop";

    private static StandInServer instance;

    public volatile State state;
    volatile boolean paid;
    private final Api api = new Api(this);
    private final Random random = new Random();
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService pool;

    /** Starts the stand-in once per class loader; a copy left running by another class loader is stopped first. */
    public static synchronized StandInServer start() {
        if (instance != null) return instance;
        Object previous = System.getProperties().get(KEY);
        if (previous instanceof Runnable) ((Runnable) previous).run();
        try {
            Path dir = Paths.get(DIR);
            Files.createDirectories(dir);
            makeCertificate(dir);
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASS);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            StandInServer s = new StandInServer();
            s.listen(dir);
            System.getProperties().put(KEY, (Runnable) s::stop);
            instance = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    /** With the argument "cert", only makes the certificate and trust store (the build does this before the tests start). */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("cert")) {
            Files.createDirectories(Paths.get(DIR));
            makeCertificate(Paths.get(DIR));
            return;
        }
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443 and http://127.0.0.1:80 (host names in " + HOSTS + ")");
        Thread.currentThread().join();
    }

    /** Host names of the hosts mapping, which the certificate must name. */
    static List<String> hostNames() throws Exception {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get(HOSTS))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            names.addAll(Arrays.asList(f).subList(Math.min(1, f.length), f.length));
        }
        return new ArrayList<>(names);
    }

    /** A key pair and certificate for every mapped name (made with keytool when the names change), and a trust store holding it. */
    static void makeCertificate(Path dir) throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String n : hostNames()) san.append(",dns:").append(n);
        Path sanFile = dir.resolve("san.txt"), keys = dir.resolve("server.p12"), trust = dir.resolve("trust.p12"), cer = dir.resolve("server.cer");
        if (Files.exists(trust) && Files.exists(sanFile) && new String(Files.readAllBytes(sanFile), StandardCharsets.UTF_8).equals(san.toString())) return;
        for (Path p : new Path[]{keys, trust, cer}) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.voip.example, O=Stand-in", "-ext", san.toString(), "-keystore", keys.toString(), "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", "standin", "-keystore", keys.toString(), "-storepass", PASS, "-file", cer.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer.toString(), "-keystore", trust.toString(),
                "-storetype", "PKCS12", "-storepass", PASS);
        Files.write(sanFile, san.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    private void listen(Path dir) throws Exception {
        state = new State();
        Files.write(dir.resolve("phone.log"), new byte[0]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        initJsse(ctx);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    /**
     * Loads the JDK's TLS classes with only the JDK's providers in place: Robolectric puts Conscrypt first, and
     * Conscrypt rejects the binary EC curves that those classes enumerate once, which would break server TLS.
     */
    private static synchronized void initJsse(SSLContext ctx) {
        Provider[] all = Security.getProviders();
        List<Integer> moved = new ArrayList<>();
        for (int i = 0; i < all.length; i++)
            if (!all[i].getClass().getModule().isNamed()) {
                Security.removeProvider(all[i].getName());
                moved.add(i);
            }
        try {
            ctx.createSSLEngine();
        } finally {
            for (int i : moved) Security.insertProviderAt(all[i], i + 1);
        }
    }

    public synchronized void stop() {
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
        if (instance == this) instance = null;
    }

    // ---- hooks for test code ----

    /** Restores the seed state. */
    public synchronized void reset() throws Exception {
        state = new State();
        paid = false;
    }

    /** Switches the billing service between unpaid (the default) and paid. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The last verification code sent to a phone, by SMS or call, or null. */
    public synchronized String lastCode(String phoneDigits) {
        String d = State.digits(phoneDigits);
        for (int i = state.codes.size() - 1; i >= 0; i--) {
            State.Code c = state.codes.get(i);
            if (!d.isEmpty() && (c.phone.endsWith(d) || d.endsWith(c.phone))) return c.code;
        }
        return null;
    }

    /** A verified account with the starting credit. */
    public synchronized State.Account createAccount(String email, String password, String first, String last) {
        State.Account a = state.newAccount(email, password, first, last);
        a.verified = true;
        return a;
    }

    /** Gives the account a live number of the country (ISO3) with incoming SMS on; returns the PackageRegistrationID. */
    public synchronized String grantNumber(String email, String didIso3) {
        for (JsonElement e : state.list("products")) {
            JsonObject prod = e.getAsJsonObject();
            State.Pkg p = api.newPackage(state.account(email), prod, "");
            if (!p.didIso3.equalsIgnoreCase(didIso3) || !state.enable(p)) continue;
            p.smsSupported = p.smsEnabled = true;
            state.packages.add(p);
            return p.id;
        }
        throw new IllegalArgumentException("No number in stock for " + didIso3);
    }

    /** What the phone switch reports when an outgoing call request ends: bills the call and adds it to the history. */
    public synchronized State.CallRow completeCall(int requestId, int seconds) {
        return api.completeCall(requestId, seconds);
    }

    /** A call from a phone to one of the numbers (DID), added to its owner's history; 0 seconds = unanswered. */
    public synchronized State.CallRow incomingCall(String did, String from, int seconds) {
        return api.incomingCall(did, from, seconds);
    }

    /** An SMS from a phone to one of the numbers (DID); null when the number does not take SMS. */
    public synchronized State.Sms incomingSms(String did, String from, String text) {
        State.Pkg p = state.pkgByDid(did);
        if (p == null || !p.smsSupported || !p.smsEnabled) return null;
        return api.addSms(p.did, "0", State.digits(from), p.did, text);
    }

    // ---- used by Api ----

    /** "Sends" a verification code as a phone would show it: into the state and a line of phone.log. */
    synchronized String sendCode(String phone, String kind, String accountId, boolean byCall) {
        State.Code c = new State.Code();
        c.phone = phone;
        c.kind = kind;
        c.accountId = accountId;
        c.code = String.format("%04d", random.nextInt(10000));
        state.codes.add(c);
        String line = State.now() + (byCall ? " CALL to +" + phone + ": your verification code is " : " SMS to +" + phone + ": your verification code is ") + c.code + "\n";
        try {
            Files.write(Paths.get(DIR, "phone.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return c.code;
    }

    /** The API's own address as the app sees it (AppParams API_PROD_TallerexURL). */
    String base() {
        return "https://" + state.appParams.get("API_PROD_TallerexURL");
    }

    // ---- HTTP ----

    static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8", location;
        byte[] body = new byte[0];

        Reply(int status, String type, String text) {
            this.status = status;
            this.type = type;
            body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            JsonObject o = new JsonObject();
            o.addProperty("ErrorCode", f.code);
            o.addProperty("Description", f.getMessage());
            reply = new Reply(f.status, "application/json; charset=utf-8", o.toString());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private Reply route(Req r) throws Exception {
        String first = r.seg(0).toLowerCase(Locale.ROOT);
        if (first.equals("api")) {
            Object o = api.call(r);
            return o instanceof JsonElement ? new Reply(200, "application/json; charset=utf-8", o.toString()) : new Reply(200, "text/plain", (String) o);
        }
        if (first.equals("pay")) return api.payPage(r.seg(1));
        if (first.equals("media")) {
            byte[] b = state.media.get(r.seg(1).replace(".wav", ""));
            if (b == null) throw new Fail(404, 12, "No such recording");
            Reply rep = new Reply(200, "audio/wav", "");
            rep.body = b;
            return rep;
        }
        if (first.equals("invoice")) return html(api.invoiceHtml(r.seg(1)));
        if (first.equals("ip2c.php")) return new Reply(200, "application/json", api.externalIp(r).toString());
        if (first.equals("appfinal.aspx")) {
            boolean ok = "success".equalsIgnoreCase(r.query("status"));
            return html(page(ok ? "Payment complete" : "Payment not completed", ok ? "Thank you, your payment was accepted." : "The payment was not completed. Nothing was charged."));
        }
        if (r.path.equalsIgnoreCase("/account/AppPasswordReminder.aspx")) return html(api.passwordReminder(r));
        String name = r.seg(r.segs.size() - 1).toLowerCase(Locale.ROOT);
        JsonObject pages = state.seed.getAsJsonObject("pages");
        if (pages.has(name)) return html(page(name.replace('_', ' '), pages.get(name).getAsString()));
        throw new Fail(404, 12, "Not found: " + r.path);
    }

    static String page(String title, String text) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h2>"
                + title + "</h2><p>" + text + "</p></body></html>";
    }

    static Reply html(String text) {
        return new Reply(200, "text/html; charset=utf-8", text);
    }

    /** A parsed request: path segments (decoded), query, body and the Basic credentials. */
    static final class Req {
        final String method, path, host, ip, contentType;
        final List<String> segs = new ArrayList<>();
        final byte[] raw;
        final String[] auth;
        private final String query;
        JsonObject body;

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            query = ex.getRequestURI().getRawQuery();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            ip = ex.getRemoteAddress().getAddress().getHostAddress();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            boolean form = path.toLowerCase(Locale.ROOT).contains("/users/login/");
            for (String s : path.split("/"))
                if (!s.isEmpty()) segs.add(URLDecoder.decode(form ? s : s.replace("+", "%2B"), "UTF-8"));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(bo);
            raw = bo.toByteArray();
            auth = basic(ex.getRequestHeaders().getFirst("Authorization"));
        }

        String seg(int i) {
            return i < segs.size() ? segs.get(i) : "";
        }

        String query(String key) throws Exception {
            if (query != null)
                for (String kv : query.split("&")) {
                    String[] p = kv.split("=", 2);
                    if (p[0].equalsIgnoreCase(key)) return p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "";
                }
            return "";
        }

        String text() {
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(raw)).toString();
            } catch (Exception e) {
                return new String(raw, StandardCharsets.ISO_8859_1);
            }
        }

        JsonObject json() {
            if (body == null) {
                try {
                    JsonElement e = com.google.gson.JsonParser.parseString(text());
                    body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (Exception e) {
                    body = new JsonObject();
                }
            }
            return body;
        }

        /** A body value as text, its key matched without case; "" when absent. */
        String s(String key) {
            for (String k : json().keySet())
                if (k.equalsIgnoreCase(key) && !json().get(k).isJsonNull()) return json().get(k).getAsString();
            return "";
        }

        private static String[] basic(String header) {
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            try {
                String b64 = header.substring(6).trim();
                String pair = new String(java.util.Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
                int i = pair.indexOf(':');
                return i < 0 ? null : new String[]{pair.substring(0, i), pair.substring(i + 1)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
