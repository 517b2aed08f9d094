/*
 * Stand-in for the maker's server of the Master edition, which can't be had.
 *
 * A small working replacement written from the client's own code (app.sync.ApiClient,
 * SyncController, PassLogicClient, NewsFeed, ImageCache, WebCache and the screens that read the
 * replies). JDK only (com.sun.net.httpserver), no app classes. It keeps everything in memory:
 * users with what the client sent (encrypted pattern, sort table, aes key, restore key, lock
 * count), the slot quota regslot, devices, slots, groups, personal data and messages to the
 * user, plus the partner services and coupon codes of collaboration slots. It assigns ids and
 * "modified" stamps and answers each mode from what it holds. It never decrypts user data: those
 * values are opaque (personalsend's data key excepted: it stands in for the partner and opens it
 * with the partner's key).
 * E-mail and TOTP are plain stand-ins: a ticket counts as confirmed, the totp is not checked.
 *
 * Paths (all on one port, default 8765, system property passclip.port or the first argument):
 *   /api        the "ccc" API, every mode the client sends (POST body "&mode=..&k=v..")
 *   /web/...    small HTML pages for the page names the client opens
 *   /news/      the news feed (?json=get_category_posts&slug=...) and its post pages
 *   /images/... the icons of the partner services (solid placeholder squares)
 *   /passlogic  the PassLogic check (PassLogicClient.requestMessage)
 * PassLogic payloads (couponapply with the code "passlogic") are opened with the stand-in key
 * stubs/passlogic_private.pem, read at start from the working directory (the project root).
 */
package passclip.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public final class PassClipServer {
    public static final int DEFAULT_PORT = 8765;
    /** The stand-in PassLogic private key (see readPassLogicKey). */
    private static final String PASSLOGIC_KEY = "stubs/passlogic_private.pem";
    /** Version of the data format this server keeps; the client warns when it is above its own. */
    static final String DATA_VERSION = "1.0.0";
    /** Slot quota of a new user. */
    static final String DEFAULT_REGSLOT = "100";
    /** Seconds a partner service keeps its login protection lifted after a keyreq. */
    static final int LOGIN_PROTECT_SECONDS = 60;

    // Error codes: none is an accepted code of any mode.
    static final String E_PARAM = "400", E_USER = "403", E_NOT_FOUND = "404", E_MODE = "405",
            E_CONFLICT = "409", E_QUOTA = "413";

    /** Parameters of the envelope; everything else a write sends is stored as it came. */
    private static final Set<String> ENVELOPE = Set.of("mode", "uid", "totp", "device_id");
    private static final Set<String> MODES = Set.of("ticketcreate", "ticketread", "usercreate", "userread",
            "userwrite", "deviceread", "devicewrite", "devicedelete", "sync", "serviceread", "appwrite", "appdelete",
            "appindex", "groupwrite", "groupdelete", "groupindex", "personalwrite", "couponapply", "recouponapply",
            "genepass", "keyreq", "personalsend");
    /** Modes that may come without a registered uid. */
    private static final Set<String> PUBLIC_MODES = Set.of("getserver", "ticketcreate", "ticketread",
            "usercreate", "genepass", "personalsend");

    private static final class User {
        String uid, email, totpSecret, pattern, sorttable, aeskey, restorekey = "", lockcount = "0",
                regslot = DEFAULT_REGSLOT, modified;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Set<String> removedDevices = new HashSet<>();
        final Map<String, Map<String, String>> apps = new LinkedHashMap<>();
        final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        Map<String, String> personal;
        final List<String> messages = new ArrayList<>();
    }

    private static final class Device {
        String osId = "", displayName = "", pushAll = "", token = "", status = "success";
    }

    private static final class Ticket {
        String session, email, act, uid, halfKey, halfKeyHash;
        boolean confirmed;
    }

    private static final class Service {
        String id, name, code, noticeDate;
        /** The partner's RSA key pair: slots get the public half to encrypt what they send it. */
        KeyPair keys;
        final List<Map<String, String>> inbox = new ArrayList<>();
    }

    private static final class Coupon {
        String code, serviceId, email, usedBy;
    }

    private static final class News {
        String id, date, title, body;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Coupon> coupons = new LinkedHashMap<>();
    private final List<News> news = new ArrayList<>();
    private final Set<String> passLogicChecks = new HashSet<>();
    private PrivateKey passLogicKey;
    private long lastStamp = System.currentTimeMillis() / 1000;
    private long appSeq, groupSeq, serviceSeq, newsSeq;

    private HttpServer http;
    private ExecutorService executor;
    private int port;

    // ───────────────────────────── start / stop ─────────────────────────────

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0]
                : System.getProperty("passclip.port", String.valueOf(DEFAULT_PORT)));
        PassClipServer server = new PassClipServer().start(port);
        System.out.println("Server stand-in listening on " + server.baseUrl() + " (API " + server.apiUrl() + ")");
    }

    /** Starts listening on the loopback address; port 0 takes a free port (see {@link #port()}). */
    public synchronized PassClipServer start(int port) throws IOException {
        passLogicKey = readPassLogicKey();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        this.port = http.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    public String apiUrl() {
        return baseUrl() + "api";
    }

    // ─────────────── what partners and the news desk do (no client mode for it) ───────────────

    /** Registers a partner service of collaboration slots; returns its app_service_id. */
    public synchronized String addService(String name) {
        Service s = new Service();
        s.id = String.valueOf(++serviceSeq);
        s.name = name;
        s.code = digits(6);
        s.noticeDate = String.valueOf(System.currentTimeMillis() / 1000);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            s.keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        services.put(s.id, s);
        return s.id;
    }

    /** A partner hands out a coupon code for its service, bound to an e-mail address (or null for any). */
    public synchronized String issueCoupon(String serviceId, String email) {
        if (!services.containsKey(serviceId)) throw new IllegalArgumentException("no service " + serviceId);
        Coupon c = new Coupon();
        c.code = alnum(12);
        c.serviceId = serviceId;
        c.email = email;
        coupons.put(c.code, c);
        return c.code;
    }

    /** What personalsend delivered to a service: maps of uid, ssid, key, info (opaque). */
    public synchronized List<Map<String, String>> inbox(String serviceId) {
        return new ArrayList<>(services.get(serviceId).inbox);
    }

    /** Posts a news item to the feed (category passclip-info); returns its id. */
    public synchronized String addNews(String title, String body) {
        News n = new News();
        n.id = String.valueOf(++newsSeq);
        n.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        n.title = title;
        n.body = body;
        news.add(n);
        return n.id;
    }

    /** A message to a user, sent with the next sync (the app shows it as a toast). */
    public synchronized void addMessage(String uid, String body) {
        users.get(uid).messages.add(body);
    }

    /** A remote command for a device (devicelock, dataerasure, appreset), told once by deviceread. */
    public synchronized void setDeviceStatus(String uid, String deviceId, String status) {
        users.get(uid).devices.get(deviceId).status = status;
    }

    /**
     * The RSA private key (PKCS#8 PEM) that opens PassLogic QR payloads: the private half of the
     * stand-in key pair whose public half is stubs/passlogic_public.pem, read from the project root.
     */
    private static PrivateKey readPassLogicKey() throws IOException {
        String pem = new String(Files.readAllBytes(Paths.get(PASSLOGIC_KEY)), StandardCharsets.US_ASCII);
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (GeneralSecurityException e) {
            throw new IOException(PASSLOGIC_KEY + ": " + e.getMessage(), e);
        }
    }

    // ───────────────────────────── HTTP ─────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api") || path.equals("/api/")) {
                if (!ex.getRequestMethod().equals("POST")) {
                    send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String reply = json(api(parseBody(body)));
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/web/")) {
                String page = webPage(path.substring(5).replaceAll("/+$", ""), parseQuery(query));
                sendPage(ex, page);
            } else if (path.equals("/news") || path.equals("/news/")) {
                String feed = newsFeed(parseQuery(query));
                if (feed == null) send(ex, 404, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", feed.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/news/")) {
                sendPage(ex, newsPage(path.substring(6).replaceAll("/+$", "")));
            } else if (path.startsWith("/images/")) {
                byte[] png = image(path.substring(8));
                if (png == null) send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", png);
            } else if (path.equals("/passlogic") || path.startsWith("/passlogic/")) {
                send(ex, 200, "application/json; charset=utf-8", passLogicCheck(query).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendPage(HttpExchange ex, String page) throws IOException {
        if (page == null) send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The client's body is not URL-encoded: drop the leading "&", split on "&" and each pair on
     * its first "=", decode nothing. "data" (couponapply's raw QR query) is always last and takes
     * the rest of the body, "&" and "=" included.
     */
    static Map<String, String> parseBody(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        String rest = body.startsWith("&") ? body.substring(1) : body;
        while (!rest.isEmpty()) {
            if (rest.startsWith("data=")) {
                p.put("data", rest.substring(5));
                break;
            }
            int amp = rest.indexOf('&');
            String pair = amp < 0 ? rest : rest.substring(0, amp);
            rest = amp < 0 ? "" : rest.substring(amp + 1);
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return p;
    }

    /** A URL query (pages, news), decoded the usual way. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        if (query == null) return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ───────────────────────────── the ccc API ─────────────────────────────

    synchronized Map<String, Object> api(Map<String, String> p) {
        String mode = p.getOrDefault("mode", "");
        if (mode.equals("getserver")) {
            // One cluster: every uid lives here, so the client never needs to resend elsewhere.
            return ok("401", map("url", apiUrl()));
        }
        // A signed call carries uid and totp (the totp is not checked); its uid must be a user here.
        if (!MODES.contains(mode)) return error(E_MODE, "Unknown mode: " + mode);
        String uid = p.getOrDefault("uid", "");
        User u = users.get(uid);
        boolean signedCall = !uid.isEmpty() && p.containsKey("totp");
        if (u == null && (signedCall || !PUBLIC_MODES.contains(mode))) {
            return error(E_USER, "Unknown user");
        }
        switch (mode) {
            case "ticketcreate": return ticketCreate(u, p);
            case "ticketread": return ticketRead(u, p);
            case "usercreate": return userCreate(p);
            case "userread": return ok("201", map("user", userJson(u)));
            case "userwrite": return userWrite(u, p);
            case "deviceread": return deviceRead(u, p);
            case "devicewrite": return deviceWrite(u, p);
            case "devicedelete": return deviceDelete(u, p);
            case "sync": return sync(u, p);
            case "serviceread": return serviceRead(p);
            case "appwrite": return appWrite(u, p);
            case "appdelete": return appDelete(u, p);
            case "appindex": return appIndex(u, p);
            case "groupwrite": return groupWrite(u, p);
            case "groupdelete": return groupDelete(u, p);
            case "groupindex": return groupIndex(u, p);
            case "personalwrite": return personalWrite(u, p);
            case "couponapply": return couponApply(u, p);
            case "recouponapply": return recouponApply(u, p);
            case "genepass": return genePass(p);
            case "keyreq": return keyReq(u, p);
            case "personalsend": return personalSend(u, p);
            default: throw new IllegalStateException(mode);
        }
    }

    private Map<String, Object> ticketCreate(User caller, Map<String, String> p) {
        String email = p.getOrDefault("email", ""), act = p.getOrDefault("act", "");
        if (email.isEmpty()) return missing("email");
        User owner = userByEmail(email);
        switch (act) {
            case "activate":
                if (owner != null) return error(E_CONFLICT, "This e-mail address is already registered");
                break;
            case "login":
                if (owner == null) return error(E_NOT_FOUND, "No user has this e-mail address");
                break;
            case "reset":
                if (caller == null || owner != caller) return error(E_NOT_FOUND, "This is not the user's e-mail address");
                break;
            default:
                return error(E_PARAM, "Unknown act: " + act);
        }
        Ticket t = new Ticket();
        t.session = hex(16);
        t.email = email;
        t.act = act;
        t.uid = owner != null ? owner.uid : null;
        if (act.equals("activate")) {
            // Half of the new user's AES key (the client appends 16 characters of its own) and the
            // TOTP secret the user keeps.
            t.halfKey = alnum(16);
            t.halfKeyHash = md5Hex(t.halfKey);
        }
        tickets.put(t.session, t);
        return ok("051", map("session_id", t.session));
    }

    private Map<String, Object> ticketRead(User caller, Map<String, String> p) {
        String email = p.getOrDefault("email", ""), act = p.getOrDefault("act", "");
        Ticket t = tickets.get(p.getOrDefault("session_id", ""));
        if (t == null || !t.email.equalsIgnoreCase(email) || !t.act.equals(act)
                || (caller != null && !caller.uid.equals(t.uid))) {
            return error(E_NOT_FOUND, "No such ticket");
        }
        // Stand-in for the mail round trip: the ticket counts as confirmed.
        t.confirmed = true;
        switch (act) {
            case "login": {
                tickets.remove(t.session);
                User u = users.get(t.uid);
                if (u == null) return error(E_NOT_FOUND, "No user has this e-mail address");
                return ok("053", map("uid", u.uid, "clusterurl", apiUrl(), "half_key_hash", u.totpSecret));
            }
            case "activate":
                return ok("053", map("clusterurl", apiUrl(), "half_key", t.halfKey, "half_key_hash", t.halfKeyHash));
            default:
                tickets.remove(t.session);
                return ok("053", map());
        }
    }

    private Map<String, Object> userCreate(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        Ticket t = tickets.get(p.getOrDefault("session_id", ""));
        if (t == null || !t.act.equals("activate") || !t.confirmed || !t.email.equalsIgnoreCase(email)) {
            return error(E_NOT_FOUND, "No confirmed sign-up ticket for this e-mail address");
        }
        if (!t.halfKeyHash.equals(p.get("half_key_hash"))) return error(E_PARAM, "half_key_hash is not the ticket's");
        for (String k : new String[] {"pattern", "sorttable", "aeskey"}) {
            if (p.getOrDefault(k, "").isEmpty()) return missing(k);
        }
        if (userByEmail(email) != null) return error(E_CONFLICT, "This e-mail address is already registered");
        User u = new User();
        u.uid = hex(16);
        u.email = email;
        u.totpSecret = t.halfKeyHash;
        u.pattern = p.get("pattern");
        u.sorttable = p.get("sorttable");
        u.aeskey = p.get("aeskey");
        u.modified = stamp();
        users.put(u.uid, u);
        tickets.remove(t.session);
        // The reserved groups every account starts with (list filters All and Favorite, the default
        // group), fixed and not deletable, in plain_ fields that the client encrypts and writes back.
        String[] reserved = {"All", "Favorite", "Default"};
        for (int i = 0; i < reserved.length; i++) {
            Map<String, String> group = new LinkedHashMap<>();
            group.put("group_identify", reserved[i]);
            group.put("plain_group_name", b64(reserved[i]));
            group.put("plain_group_option_edit1", b64("000"));
            group.put("plain_group_color", b64("00B050"));
            group.put("plain_group_index", b64(String.valueOf(i)));
            group.put("modified", u.modified);
            u.groups.put(reserved[i], group);
        }
        // Coupons partners issued to this address before it signed up.
        List<String> codes = new ArrayList<>();
        for (Coupon c : coupons.values()) {
            if (c.usedBy == null && email.equalsIgnoreCase(c.email)) codes.add(c.code);
        }
        return ok("054", map("uid", u.uid, "codelist", codes));
    }

    private Map<String, Object> userWrite(User u, Map<String, String> p) {
        if (p.containsKey("lockcount") && !p.get("lockcount").matches("\\d+")) return error(E_PARAM, "lockcount is not a number");
        if (p.containsKey("email")) {
            User other = userByEmail(p.get("email"));
            if (p.get("email").isEmpty()) return missing("email");
            if (other != null && other != u) return error(E_CONFLICT, "This e-mail address is already registered");
            u.email = p.get("email");
        }
        if (p.containsKey("lockcount")) u.lockcount = p.get("lockcount");
        if (p.containsKey("pattern")) u.pattern = p.get("pattern");
        if (p.containsKey("sorttable")) u.sorttable = p.get("sorttable");
        if (p.containsKey("aeskey")) u.aeskey = p.get("aeskey");
        if (p.containsKey("restorekey")) u.restorekey = p.get("restorekey");
        u.modified = stamp();
        return ok("101", map("user", userJson(u)));
    }

    private Map<String, Object> userJson(User u) {
        return map("pattern", u.pattern, "sorttable", u.sorttable, "aeskey", u.aeskey, "restorekey", u.restorekey,
                "lockcount", u.lockcount, "regslot", u.regslot, "primarymail", u.email, "modified", u.modified,
                "data_version", DATA_VERSION);
    }

    private Map<String, Object> deviceRead(User u, Map<String, String> p) {
        String id = p.getOrDefault("device_id", "");
        if (id.isEmpty()) return missing("device_id");
        Device d = u.devices.get(id);
        if (d == null && u.removedDevices.contains(id)) {
            // Taken off the account: the app resets itself.
            return ok("073", "The device was removed from this account", map());
        }
        if (d == null || !d.osId.equals(p.getOrDefault("os_id", ""))) {
            return ok("072", "The device is not registered with this OS id", map());
        }
        String status = d.status;
        d.status = "success";
        return ok("070", map("displayname", d.displayName, "status", status));
    }

    private Map<String, Object> deviceWrite(User u, Map<String, String> p) {
        String id = p.getOrDefault("device_id", "");
        if (id.isEmpty()) return missing("device_id");
        Device d = u.devices.computeIfAbsent(id, k -> new Device());
        u.removedDevices.remove(id);
        if (p.containsKey("os_id")) d.osId = p.get("os_id");
        if (p.containsKey("displayname")) d.displayName = p.get("displayname");
        if (p.containsKey("push_all")) d.pushAll = p.get("push_all");
        if (p.containsKey("device_token")) d.token = p.get("device_token");
        return ok("075", map("device_id", id));
    }

    private Map<String, Object> deviceDelete(User u, Map<String, String> p) {
        String id = p.getOrDefault("device_id", "");
        if (u.devices.remove(id) == null) return error(E_NOT_FOUND, "No such device");
        u.removedDevices.add(id);
        return ok("077", map());
    }

    /** What changed at or after the client's timestamp ("-1": everything), with the totals. */
    private Map<String, Object> sync(User u, Map<String, String> p) {
        long since;
        try {
            since = Long.parseLong(p.getOrDefault("timestamp", "-1"));
        } catch (NumberFormatException e) {
            return error(E_PARAM, "timestamp is not a number");
        }
        List<Object> apps = new ArrayList<>(), groups = new ArrayList<>();
        for (Map<String, String> a : u.apps.values()) if (Long.parseLong(a.get("modified")) >= since) apps.add(a);
        for (Map<String, String> g : u.groups.values()) if (Long.parseLong(g.get("modified")) >= since) groups.add(g);
        Map<String, Object> data = map("timestamp", stamp(),
                "appscount", String.valueOf(u.apps.size()), "groupscount", String.valueOf(u.groups.size()),
                "user", userJson(u), "apps", apps, "groups", groups);
        // Personal data overwrites the client's, so it goes only when it changed.
        if (u.personal != null && Long.parseLong(u.personal.get("modified")) >= since) data.put("personal", u.personal);
        if (!u.messages.isEmpty()) {
            List<Object> messages = new ArrayList<>();
            for (String body : u.messages) messages.add(map("body", body));
            data.put("message", messages);
            u.messages.clear();
        }
        return ok("081", data);
    }

    private Map<String, Object> serviceRead(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (String id : indexed(p, "app_service_id")) {
            Service s = services.get(id);
            if (s != null) list.add(map("app_service_id", s.id, "notice_date", s.noticeDate, "code", s.code));
        }
        return ok("040", map("services", list));
    }

    private Map<String, Object> appWrite(User u, Map<String, String> p) {
        String id = p.getOrDefault("app_id", "");
        if (!id.isEmpty() && !u.apps.containsKey(id)) return error(E_NOT_FOUND, "No such slot: " + id);
        if (id.isEmpty()) {
            if (quotaReached(u)) return error(E_QUOTA, "The slot limit (" + u.regslot + ") is reached");
            id = String.valueOf(++appSeq);
        }
        // The slot is what the client sent, as it sent it; a light field left out is empty.
        Map<String, String> app = fields(p);
        app.put("app_id", id);
        app.put("modified", stamp());
        u.apps.put(id, app);
        return ok("111", map("apps", map("app_id", id,
                "app_group_identify", app.getOrDefault("app_group_identify", ""), "modified", app.get("modified"))));
    }

    private Map<String, Object> appDelete(User u, Map<String, String> p) {
        String id = p.getOrDefault("app_id", "");
        if (u.apps.remove(id) == null) return ok("123", "No such slot (already deleted)", map());
        return ok("121", map());
    }

    private Map<String, Object> appIndex(User u, Map<String, String> p) {
        List<String> ids = indexed(p, "app_id");
        for (String id : ids) if (!u.apps.containsKey(id)) return error(E_NOT_FOUND, "No such slot: " + id);
        String modified = stamp();
        for (int i = 0; i < ids.size(); i++) {
            Map<String, String> app = u.apps.get(ids.get(i));
            String group = p.getOrDefault("app_group_identify[" + i + "]", "");
            if (group.isEmpty()) app.remove("app_group_identify");
            else app.put("app_group_identify", group);
            for (String k : new String[] {"app_index", "app_group_index", "app_option_favorite"}) {
                if (p.containsKey(k + "[" + i + "]")) app.put(k, p.get(k + "[" + i + "]"));
            }
            app.put("modified", modified);
        }
        return ok("151", map("apps", map("modified", modified)));
    }

    private Map<String, Object> groupWrite(User u, Map<String, String> p) {
        String id = p.getOrDefault("group_identify", "");
        if (!id.isEmpty() && !u.groups.containsKey(id)) return error(E_NOT_FOUND, "No such group: " + id);
        if (id.isEmpty()) id = String.valueOf(++groupSeq);
        Map<String, String> group = fields(p);
        group.put("group_identify", id);
        group.put("modified", stamp());
        u.groups.put(id, group);
        return ok("1801", map("groups", map("group_identify", id, "modified", group.get("modified"))));
    }

    private Map<String, Object> groupDelete(User u, Map<String, String> p) {
        String id = p.getOrDefault("group_identify", "");
        if (u.groups.remove(id) == null) return ok("1813", "No such group (already deleted)", map());
        // Its slots go back to the default group.
        String modified = stamp();
        for (Map<String, String> app : u.apps.values()) {
            if (id.equals(app.get("app_group_identify"))) {
                app.remove("app_group_identify");
                app.put("modified", modified);
            }
        }
        return ok("1811", map());
    }

    private Map<String, Object> groupIndex(User u, Map<String, String> p) {
        List<String> ids = indexed(p, "group_identify");
        for (String id : ids) if (!u.groups.containsKey(id)) return error(E_NOT_FOUND, "No such group: " + id);
        String modified = stamp();
        for (int i = 0; i < ids.size(); i++) {
            Map<String, String> group = u.groups.get(ids.get(i));
            if (p.containsKey("group_index[" + i + "]")) group.put("group_index", p.get("group_index[" + i + "]"));
            group.put("modified", modified);
        }
        return ok("1831", map("groups", map("modified", modified)));
    }

    private Map<String, Object> personalWrite(User u, Map<String, String> p) {
        Map<String, String> personal = fields(p);
        personal.put("modified", stamp());
        u.personal = personal;
        return ok("2011", map("personal", map("modified", personal.get("modified"))));
    }

    /**
     * A partner's coupon code (with the user's e-mail) makes a collaboration slot; the code
     * "passlogic" (with the QR payload as data) makes a PassLogic slot. The new slot carries
     * plain_ fields, which the client encrypts and writes back with appwrite.
     */
    private Map<String, Object> couponApply(User u, Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        if (code.equals("passlogic")) return passLogicCoupon(u, p.getOrDefault("data", ""));
        Coupon c = coupons.get(code);
        if (c == null) return error(E_NOT_FOUND, "Unknown code");
        String email = p.getOrDefault("email", "");
        if (c.email != null && !c.email.equalsIgnoreCase(email)) return error(E_CONFLICT, "The code was issued for another e-mail address");
        if (c.usedBy != null) return error(E_CONFLICT, "The code was already used");
        if (quotaReached(u)) return error(E_QUOTA, "The slot limit (" + u.regslot + ") is reached");
        Service s = services.get(c.serviceId);
        Map<String, String> app = new LinkedHashMap<>();
        app.put("app_id", String.valueOf(++appSeq));
        app.put("app_type", "collaboration");
        app.put("app_service_id", s.id);
        app.put("app_ssid", hex(8));
        app.put("app_notice_date", s.noticeDate);
        app.put("modified", stamp());
        app.put("plain_app_name", b64(s.name));
        if (!email.isEmpty()) app.put("plain_app_account", b64(email));
        app.put("plain_app_image", b64(serviceImage(s)));
        // Where the slot sends personal data (personalsend, no uid: this server stands in for the
        // partner) and the partner's public key it encrypts the data key with.
        app.put("plain_app_personalinfo_url", b64(apiUrl()));
        app.put("plain_app_public_pem", b64("-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(s.keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n"));
        u.apps.put(app.get("app_id"), app);
        c.usedBy = u.uid;
        return ok("141", map("apps", List.of(app), "service", map("app_service_id", s.id, "name", s.name)));
    }

    /** The QR payload: comma-separated Base64 RSA blocks, as PassLogicClient.parseServiceData reads it. */
    private Map<String, Object> passLogicCoupon(User u, String data) {
        StringBuilder plain = new StringBuilder();
        for (String chunk : decode(data).replaceAll("\\s", "+").split(",")) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, passLogicKey);
                plain.append(new String(rsa.doFinal(Base64.getDecoder().decode(chunk)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A block that does not open is left out, as the client does.
            }
        }
        if (plain.length() == 0) return error(E_PARAM, "The PassLogic code can't be read");
        if (quotaReached(u)) return error(E_QUOTA, "The slot limit (" + u.regslot + ") is reached");
        Map<String, String> app = new LinkedHashMap<>();
        app.put("app_id", String.valueOf(++appSeq));
        app.put("app_type", "passlogic");
        app.put("modified", stamp());
        // The payload is one key=value pair a line; the slot takes its fields as the Local
        // edition's PassLogicClient.parseServiceData fills them.
        Map<String, String> fields = new HashMap<>();
        for (String line : plain.toString().split("\r?\n")) {
            int separator = line.indexOf('=');
            if (separator >= 0) fields.put(line.substring(0, separator).trim(), line.substring(separator + 1));
        }
        String name = fields.getOrDefault("extra2", "");
        app.put("plain_app_name", b64(name.isEmpty() ? "PassLogic" : name));
        app.put("plain_app_account", b64(fields.getOrDefault("description", "")));
        app.put("plain_app_option_totp_display", b64(fields.getOrDefault("prefix", "")));
        app.put("plain_app_loginprotect_url", b64(fields.getOrDefault("extra1", "")));
        app.put("plain_app_option_loginprotect", b64(fields.getOrDefault("suffix", "")));
        app.put("plain_app_image", b64("https://img.vendor.example/collaboration/partner/partner.png"));
        app.put("plain_app_totp_parameters", b64(plain.toString()));
        u.apps.put(app.get("app_id"), app);
        return ok("141", map("apps", List.of(app)));
    }

    /** The user's collaboration slot again, with the service's current name and image. */
    private Map<String, Object> recouponApply(User u, Map<String, String> p) {
        Map<String, String> app = findSlot(u, p.getOrDefault("app_service_id", ""), p.getOrDefault("app_ssid", ""));
        if (app == null) return error(E_NOT_FOUND, "No such collaboration slot");
        Service s = services.get(app.get("app_service_id"));
        Map<String, String> copy = new LinkedHashMap<>(app);
        copy.put("plain_app_name", b64(s.name));
        copy.put("plain_app_image", b64(serviceImage(s)));
        return ok("241", map("apps", List.of(copy)));
    }

    private Map<String, Object> keyReq(User u, Map<String, String> p) {
        Map<String, String> app = findSlot(u, p.getOrDefault("app_service_id", ""), p.getOrDefault("ssid", ""));
        if (app == null) return error(E_NOT_FOUND, "No such collaboration slot");
        return ok("020", map("service", map("app_service_id", app.get("app_service_id"),
                "login_protect_second", String.valueOf(LOGIN_PROTECT_SECONDS))));
    }

    /** Sent to the slot's personal-info address without a uid: the slot's owner is found by service and ssid. */
    private Map<String, Object> personalSend(User u, Map<String, String> p) {
        Map<String, String> app = null;
        for (User owner : u != null ? List.of(u) : users.values()) {
            app = findSlot(owner, p.getOrDefault("app_service_id", ""), p.getOrDefault("ssid", ""));
            if (app != null) {
                u = owner;
                break;
            }
        }
        if (app == null) return error(E_NOT_FOUND, "No such collaboration slot");
        if (p.getOrDefault("key", "").isEmpty() || p.getOrDefault("info", "").isEmpty()) return missing("key/info");
        // The data key (an MD5 hex) must open with the partner's private key.
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, services.get(app.get("app_service_id")).keys.getPrivate());
            String key = new String(rsa.doFinal(Base64.getDecoder().decode(p.get("key"))), StandardCharsets.UTF_8);
            if (!key.matches("[0-9A-Fa-f]{32}")) return error(E_PARAM, "The key is not a data key");
        } catch (Exception e) {
            return error(E_PARAM, "The key can't be opened with the service's key");
        }
        Map<String, String> item = new LinkedHashMap<>();
        item.put("uid", u.uid);
        item.put("ssid", app.get("app_ssid"));
        item.put("key", p.get("key"));
        item.put("info", p.get("info"));
        services.get(app.get("app_service_id")).inbox.add(item);
        return ok("000", map());
    }

    private Map<String, String> findSlot(User u, String serviceId, String ssid) {
        if (!services.containsKey(serviceId)) return null;
        for (Map<String, String> app : u.apps.values()) {
            if (serviceId.equals(app.get("app_service_id")) && ssid.equals(app.get("app_ssid"))) return app;
        }
        return null;
    }

    // ───────────────────────────── genepass ─────────────────────────────

    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz", UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
            DIGITS = "0123456789", SYMBOLS = "-@.!_";
    /** The syllables the grid shows as kana (two letters a cell). */
    private static final List<String> KANA = new ArrayList<>();
    static {
        for (char c : "kstnhmrgzdbp".toCharArray()) for (char v : "aiueo".toCharArray()) KANA.add("" + c + v);
        Collections.addAll(KANA, "ya", "yu", "yo", "wa", "wo");
    }
    /** Character classes of the client's pattern mask (ApiClient.makePattern). */
    private static final Map<Character, String> MASK = Map.of('a', "aeiou", 'A', "AEIOU",
            'b', "bcdfghjklmnpqrstvwxyz", 'B', "BCDFGHJKLMNPQRSTVWXYZ", '0', DIGITS, '-', SYMBOLS, '$', "#$%&*+=?");
    /** 25 grid cells of two characters. */
    private static final int RAND_LENGTH = 50;

    /**
     * Policy: password of len characters from the classes set to "1" (one of each at least) and
     * rand, the filler of the 5×5 grid, from the same classes; kana gives romaji syllables.
     * Seed: only rand, following the class mask of the password, from a generator seeded by the
     * password's hash, so one password always gets the same filler.
     */
    private Map<String, Object> genePass(Map<String, String> p) {
        if (p.containsKey("seed")) {
            String mask = p.getOrDefault("pattern", "");
            if (mask.isEmpty()) return missing("pattern");
            for (char c : mask.toCharArray()) if (!MASK.containsKey(c)) return error(E_PARAM, "Unknown pattern class: " + c);
            String seed = p.get("seed");
            Random r = new Random(seed.matches("[0-9A-Fa-f]+") ? new BigInteger(seed, 16).longValue() : seed.hashCode());
            StringBuilder rand = new StringBuilder();
            for (int i = 0; i < RAND_LENGTH; i++) rand.append(pick(MASK.get(mask.charAt(i % mask.length())), r));
            return ok("030", map("rand", rand.toString()));
        }
        int len;
        try {
            len = Integer.parseInt(p.getOrDefault("len", ""));
        } catch (NumberFormatException e) {
            return error(E_PARAM, "len is not a number");
        }
        if (len < 1 || len > 256) return error(E_PARAM, "len is out of range");
        String password, rand;
        if ("1".equals(p.get("kana"))) {
            StringBuilder pw = new StringBuilder(), rd = new StringBuilder();
            while (pw.length() < len) pw.append(KANA.get(random.nextInt(KANA.size())));
            while (rd.length() < RAND_LENGTH) rd.append(KANA.get(random.nextInt(KANA.size())));
            password = pw.substring(0, len);
            rand = rd.toString();
        } else {
            List<String> classes = new ArrayList<>();
            if ("1".equals(p.get("lc"))) classes.add(LOWER);
            if ("1".equals(p.get("uc"))) classes.add(UPPER);
            if ("1".equals(p.get("num"))) classes.add(DIGITS);
            if ("1".equals(p.get("mark"))) classes.add(SYMBOLS);
            if (classes.isEmpty()) return error(E_PARAM, "The policy allows no characters");
            String all = String.join("", classes);
            List<Character> pw = new ArrayList<>();
            for (String cls : classes) if (pw.size() < len) pw.add(pick(cls, random));
            while (pw.size() < len) pw.add(pick(all, random));
            Collections.shuffle(pw, random);
            StringBuilder b = new StringBuilder();
            for (char c : pw) b.append(c);
            password = b.toString();
            StringBuilder rd = new StringBuilder();
            while (rd.length() < RAND_LENGTH) rd.append(pick(all, random));
            rand = rd.toString();
        }
        StringBuilder hex = new StringBuilder();
        for (byte x : password.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", x));
        return ok("030", map("password", hex.toString(), "rand", rand));
    }

    private static char pick(String chars, Random r) {
        return chars.charAt(r.nextInt(chars.length()));
    }

    // ───────────────────────── news, pages, images, PassLogic check ─────────────────────────

    /** The feed as NewsFeed reads it (WordPress JSON API's get_category_posts); null: unknown request. */
    private synchronized String newsFeed(Map<String, String> q) {
        if (!"get_category_posts".equals(q.get("json"))) return null;
        List<Object> posts = new ArrayList<>();
        if ("passclip-info".equals(q.get("slug"))) {
            for (int i = news.size() - 1; i >= 0; i--) {
                News n = news.get(i);
                posts.add(map("id", n.id, "date", n.date, "title", n.title, "url", baseUrl() + "news/" + n.id));
            }
        }
        return json(map("status", "ok", "count", String.valueOf(posts.size()), "posts", posts));
    }

    private synchronized String newsPage(String id) {
        for (News n : news) if (n.id.equals(id)) return html(n.title, "<p>" + n.date + "</p><p>" + esc(n.body) + "</p>");
        return null;
    }

    /** Titles of the pages the client opens under baseUrl/webUrl. */
    private static final Map<String, String> PAGES = new LinkedHashMap<>();
    static {
        String[][] pages = {{"support", "Support"}, {"userpolicy", "Terms of use"}, {"passclip_l_tos", "Terms of service"},
                {"staffcredit", "Staff credits"}, {"howitworks", "How it works"}, {"privacy-policy", "Privacy policy"},
                {"security", "Security"}, {"help_android", "Help"}, {"help_for_passclip_l", "Help"},
                {"help_for_passclip_l/pattern", "What is a pattern"}, {"guidance/2.3.0/TrialStart.html", "Getting started"},
                {"guidance/2.3.0/TrialPatternSet.html", "Setting the pattern"},
                {"guidance/2.3.0/SignupFinished.html", "Sign-up finished"}, {"mailForm.php", "Contact"},
                {"slotlogin.php", "Slot login"}};
        for (String[] page : pages) PAGES.put(page[0], page[1]);
    }

    private String webPage(String name, Map<String, String> q) {
        if (name.equals("collaboForm.php")) {
            // The app takes over at ?action=done and calls android_post(), whose alert it parses.
            return html("Collaboration", "<form onsubmit=\"location.href='collaboForm.php?action=done';return false;\">"
                    + "<p>E-mail <input id=\"email\" type=\"email\"></p>"
                    + "<p>Code <input id=\"code\" value=\"" + esc(q.getOrDefault("code", "")) + "\"></p>"
                    + "<p><button type=\"submit\">Register</button></p></form>"
                    + "<script>function android_post(){alert('pl_collabo_email='"
                    + "+encodeURIComponent(document.getElementById('email').value)+'&pl_collabo_code='"
                    + "+encodeURIComponent(document.getElementById('code').value));}</script>");
        }
        String title = PAGES.get(name);
        return title == null ? null : html(title, "<p>A page of the local server stand-in.</p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String serviceImage(Service s) {
        return baseUrl() + "images/service-" + s.id + ".png";
    }

    private static final Pattern IMAGE = Pattern.compile("service-(\\d+)(?:@(\\d+))?\\.png");

    /** A service's icon at the scale the client asks for ("@300" = 3×): a solid square of its colour. */
    private synchronized byte[] image(String name) throws IOException {
        Matcher m = IMAGE.matcher(name);
        if (!m.matches() || !services.containsKey(m.group(1))) return null;
        int scale = m.group(2) != null ? Integer.parseInt(m.group(2)) : 100;
        int size = Math.max(1, Math.min(48 * scale / 100, 480));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Integer.parseInt(m.group(1)) * 0.618f) % 1f, 0.6f, 0.8f);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** PassLogicClient.requestMessage: the check URL of a PassLogic slot (its query names the registration). */
    private synchronized String passLogicCheck(String query) {
        Map<String, Object> r;
        if (query == null || query.isEmpty()) {
            r = map("code", "30400", "message", "No registration given", "message_ja", "登録情報がありません");
        } else {
            boolean first = passLogicChecks.add(query);
            r = map("code", "30210", "message", first ? "Registered" : "Already registered",
                    "message_ja", first ? "登録しました" : "登録済みです");
        }
        return json(map("PassLogic:Response", r));
    }

    // ───────────────────────────── helpers ─────────────────────────────

    private static Map<String, Object> ok(String code, Map<String, Object> data) {
        return ok(code, "OK", data);
    }

    private static Map<String, Object> ok(String code, String message, Map<String, Object> data) {
        return map("ccc", map("code", code, "message", message, "data", data));
    }

    private static Map<String, Object> error(String code, String message) {
        return map("ccc", map("code", code, "message", message, "data", map()));
    }

    private static Map<String, Object> missing(String name) {
        return error(E_PARAM, "Missing parameter: " + name);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The parameters a write stores: all but the envelope. */
    private static Map<String, String> fields(Map<String, String> p) {
        Map<String, String> m = new LinkedHashMap<>(p);
        m.keySet().removeAll(ENVELOPE);
        return m;
    }

    /** Values of name[0], name[1], ... up to the first missing index. */
    private static List<String> indexed(Map<String, String> p, String name) {
        List<String> list = new ArrayList<>();
        for (int i = 0; p.containsKey(name + "[" + i + "]"); i++) list.add(p.get(name + "[" + i + "]"));
        return list;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private static boolean quotaReached(User u) {
        return u.apps.size() >= Integer.parseInt(u.regslot);
    }

    /**
     * A new "modified" stamp: epoch seconds (the client shows the sync timestamp as a time), never
     * falling; sync sends again what was stamped in the second of the client's timestamp.
     */
    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000, lastStamp);
        return lastStamp;
    }

    private String stamp() {
        return String.valueOf(nextStamp());
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private String alnum(int n) {
        String chars = DIGITS + LOWER + UPPER;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(pick(chars, random));
        return b.toString();
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(pick(DIGITS, random));
        return b.toString();
    }

    private static String md5Hex(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** JSON with every scalar as a string (the client reads them so). */
    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                string(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else {
            string(b, v == null ? "" : String.valueOf(v));
        }
    }

    private static void string(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }
}
