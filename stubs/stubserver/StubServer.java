/*
 * Stand-in for the Britezo SDK's backend, which is not served: a small HTTPS server (JDK only) that
 * answers every path the SDK calls. It listens on port 443 at the address the API host resolves to (the
 * hosts file that mkcert.sh writes, given to the JVM with -Djdk.net.hosts.file, maps the host and its
 * region-prefixed names there), with the self-signed certificate mkcert.sh makes at build time. Each
 * answer is computed from the request: the sign checked with the app key, "time" echoed, "data"
 * encrypted the way the SDK's decrypt and ApiRequestSender.decodeChannels read it; users, sessions,
 * orders, invites and bindings are kept in memory while it runs; /flowsdk bodies are recorded and printed.
 *
 * Settings, passed on start (else the system property "stubserver.<name>"): the host app's own values
 * Britezo_API_HOST, Britezo_APP_ID, Britezo_APP_KEY (the sign key), Britezo_SECRET_KEY (the AES key) and
 * Britezo_KEY_PREFIX (two characters); regions ("us:US,eu:DE": region code and its country, one per
 * region-prefixed name in ./hostnames), products ("gold_100:1,vip:2": product id and type, 1 consumable,
 * 2 non-consumable, 3 subscription), notifyUrl ("1": the backend notifies the game server itself),
 * keystore (server.p12 from mkcert.sh), keystorePass and port.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static StubServer instance;

    /** Starts the server once per JVM with these settings; later calls return the running one. */
    public static synchronized StubServer startOnce(Map<String, ?> settings) throws IOException, GeneralSecurityException {
        if (instance == null) {
            StubServer server = new StubServer(settings);
            server.start();
            instance = server;
        }
        return instance;
    }

    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class User {
        final String uid;
        final String region;
        final String country;
        String token;

        User(String uid, String region, String country) {
            this.uid = uid;
            this.region = region;
            this.country = country;
        }
    }

    private static final class Order {
        final String sn;
        final String uid;
        final String productId;
        final String ext;
        String purchaseToken;
        long paidAt;
        boolean notified;

        Order(String sn, String uid, String productId, String ext) {
            this.sn = sn;
            this.uid = uid;
            this.productId = productId;
            this.ext = ext;
        }
    }

    private static final class Invite {
        final String code;
        final String uid;
        final String name;

        Invite(String code, String uid, String name) {
            this.code = code;
            this.uid = uid;
            this.name = name;
        }
    }

    private static final class Binding {
        final String uid;
        final Invite invite;
        boolean valid;

        Binding(String uid, Invite invite) {
            this.uid = uid;
            this.invite = invite;
        }
    }

    private final Map<String, ?> settings;
    private final String host;
    private final String appId;
    private final String appKey;
    private final byte[] secretKey;
    private final String prefix;
    private final List<String[]> regions = new ArrayList<>();
    private final Map<String, Integer> products = new LinkedHashMap<>();
    private final boolean notifyUrl;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private long orderSeq;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> purchaseTokens = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final Map<String, Binding> bindings = new HashMap<>(); // key: device id
    private final Map<String, List<Map<String, Object>>> flows = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();

    private StubServer(Map<String, ?> settings) {
        this.settings = settings;
        host = setting("Britezo_API_HOST", "");
        appId = setting("Britezo_APP_ID", "");
        appKey = setting("Britezo_APP_KEY", "");
        secretKey = setting("Britezo_SECRET_KEY", "").getBytes(StandardCharsets.UTF_8);
        prefix = setting("Britezo_KEY_PREFIX", "");
        if (host.isEmpty() || appId.isEmpty() || appKey.isEmpty() || prefix.length() != 2
                || (secretKey.length != 16 && secretKey.length != 24 && secretKey.length != 32)) {
            throw new IllegalArgumentException("stubserver: Britezo_API_HOST, Britezo_APP_ID and Britezo_APP_KEY are needed, "
                    + "Britezo_SECRET_KEY of 16, 24 or 32 bytes and Britezo_KEY_PREFIX of two characters");
        }
        for (String region : setting("regions", "us:US,eu:DE").split(",")) {
            regions.add(region.trim().split(":", 2));
        }
        for (String product : setting("products", "").split(",")) {
            String[] p = product.trim().split(":", 2);
            if (p.length == 2) products.put(p[0], Integer.valueOf(p[1].trim()));
        }
        notifyUrl = setting("notifyUrl", "1").equals("1");
    }

    private String setting(String name, String fallback) {
        Object value = settings.get(name);
        return value != null ? value.toString() : System.getProperty("stubserver." + name, fallback);
    }

    private void start() throws IOException, GeneralSecurityException {
        char[] pass = setting("keystorePass", "stubserver").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(setting("keystore", "server.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByName(host);
        server = HttpsServer.create(new InetSocketAddress(address, Integer.parseInt(setting("port", "443"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        log("listening on https://" + host + " at " + address.getHostAddress() + ":" + server.getAddress().getPort());
    }

    /** The parameters of each request to this /flowsdk path so far, in order. */
    public synchronized List<Map<String, Object>> flows(String path) {
        return new ArrayList<>(flows.getOrDefault(path, List.of()));
    }

    /** A test's own call: the next `times` requests to this path answer 503. */
    public synchronized void failNext(String path, int times) {
        failures.put(path, times);
    }

    private static void log(String line) {
        System.out.println("[stubserver] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Map<String, Object> params = params(exchange);
            Map<String, Object> content;
            synchronized (this) {
                content = route(path, params);
            }
            reply.put("code", 0);
            reply.put("msg", "ok");
            reply.put("content", content);
        } catch (Refused e) {
            status = e.status;
            reply.put("code", status);
            reply.put("msg", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply.put("code", status);
            reply.put("msg", String.valueOf(e));
        }
        if (!path.startsWith("/flowsdk/")) log(exchange.getRequestHeaders().getFirst("Host") + path + " -> " + status
                + (status == 200 ? "" : " " + reply.get("msg")));
        byte[] body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string's and the body's parameters; the body is JSON or a form. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("json") || body.startsWith("{")) {
            if (!body.isEmpty()) params.putAll((Map<String, Object>) Json.parse(body));
        } else {
            form(body, params);
        }
        return params;
    }

    private static void form(String text, Map<String, Object> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> route(String path, Map<String, Object> p) {
        Integer left = failures.get(path);
        if (left != null && left > 0) {
            failures.put(path, left - 1);
            throw new Refused(503, "failure set by the test");
        }
        checkSign(p);
        if (path.startsWith("/flowsdk/")) {
            flows.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
            log(path + " " + Json.write(p));
            return new LinkedHashMap<>();
        }
        switch (path) {
            case "/sdk/user/token": return userToken(p);
            case "/sdk/user/info": return userInfo(p);
            case "/sdk/user/inviteInfo": return inviteInfo(p);
            case "/sdk/user/getInvites": return getInvites(p);
            case "/sdk/user/bind": return bind(p);
            case "/sdk/user/validInvite": return validInvite(p);
            case "/sdk/api/order": return order(p);
            case "/sdk/api/productTypes": return map("products", products);
            case "/sdk/api/modNotify": return modNotify(p);
            default:
                if (path.startsWith("/sdk/api/response/")) return verify(p);
                throw new Refused(404, "no such path");
        }
    }

    // region protocol

    /** As ApiRequestSender.signParams: md5 of key=value of the non-null parameters by key, then the app key. */
    private void checkSign(Map<String, Object> p) {
        if (!appId.equals(String.valueOf(p.get("app_id")))) throw new Refused(403, "app_id unknown");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(p).entrySet()) {
            if (e.getValue() != null && !e.getKey().equals("sign")) sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(appKey);
        if (!md5(sb.toString()).equals(p.get("sign"))) throw new Refused(403, "sign invalid");
        if (str(p.get("time")).isEmpty()) throw new Refused(400, "time missing");
        if (p.containsKey("package") && !decrypt(p.get("package")).equals("," + str(p.get("did")))) {
            throw new Refused(403, "package does not match did");
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secretKey, "AES"));
        return cipher;
    }

    /** As the SDK's encrypt: prefix + base64(AES("<sender>_^value_^seconds")); decodeChannels reads it. */
    private String encrypt(String value) {
        String text = appId + "_^" + value + "_^" + System.currentTimeMillis() / 1000;
        try {
            return prefix + Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value inside a text the SDK's encrypt made. */
    private String decrypt(Object encrypted) {
        String s = str(encrypted);
        if (!s.startsWith(prefix)) throw new Refused(403, "not encrypted with the app's key");
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s.substring(prefix.length())));
            String[] parts = new String(bytes, StandardCharsets.UTF_8).split("_\\^", 3);
            if (parts.length == 3) return parts[1];
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // answered below
        }
        throw new Refused(403, "not encrypted with the app's key");
    }

    /** The user the token names: a ticket "x:" + encrypt("uid&appId") the SDK made, or a session the server gave. */
    private User user(Map<String, Object> p) {
        String token = str(p.get("token"));
        String uid;
        if (token.startsWith("x:")) {
            String ticket = decrypt(token.substring(2));
            int amp = ticket.lastIndexOf('&');
            if (amp <= 0 || !ticket.substring(amp + 1).equals(appId)) throw new Refused(401, "ticket invalid");
            uid = ticket.substring(0, amp);
        } else {
            uid = sessions.get(token);
            if (uid == null) throw new Refused(401, "token unknown");
        }
        return users.computeIfAbsent(uid, k -> {
            String did = str(p.get("did"));
            String[] region = regions.get(Math.floorMod((did.isEmpty() ? k : did).hashCode(), regions.size()));
            return new User(k, region[0], region.length > 1 ? region[1] : "");
        });
    }

    // endregion

    // region paths

    private Map<String, Object> userToken(Map<String, Object> p) {
        User u = user(p);
        return map("api_region", u.region, "country", u.country, "firebase_custom_token", customToken(u),
                "time", Long.valueOf(str(p.get("time"))));
    }

    /** A custom token in the form sign-in services use: a JWT with the uid claim, signed with the app key. */
    private String customToken(User u) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String head = b64.encodeToString(Json.write(map("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(Json.write(map("iss", host, "aud", appId, "uid", u.uid, "iat", now, "exp", now + 3600))
                .getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return head + "." + body + "." + b64.encodeToString(mac.doFinal((head + "." + body).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> userInfo(Map<String, Object> p) {
        User u = user(p);
        if (str(p.get("id_token")).isEmpty()) throw new Refused(401, "id_token missing");
        if (u.token == null) {
            u.token = randomString(32);
            sessions.put(u.token, u.uid);
        }
        // data: the request time and status 1, as UserInfoRequester checks it
        return map("api_region", u.region, "country", u.country, "token", u.token, "data", encrypt(str(p.get("time")) + ",1"));
    }

    private Map<String, Object> inviteInfo(Map<String, Object> p) {
        User u = user(p);
        Invite invite = new Invite(randomString(10), u.uid, inviteName(p));
        invites.put(invite.code, invite);
        // data: "<campaign>_^<af_sub1>" for the invite link; the campaign's part after '+' names the invite
        return map("data", invite.name + "+" + invite.code + "_^" + u.uid, "type", str(p.get("type")), "ext", str(p.get("ext")));
    }

    private static String inviteName(Map<String, Object> p) {
        String name = str(p.get("name"));
        return name.isEmpty() ? "default" : name;
    }

    private Map<String, Object> getInvites(Map<String, Object> p) {
        User u = user(p);
        String name = inviteName(p);
        long count = bindings.values().stream().filter(b -> b.valid && b.invite.uid.equals(u.uid) && b.invite.name.equals(name)).count();
        return map("data", encrypt(u.uid + "," + count + "," + str(p.get("time"))));
    }

    /** data: encrypt("<campaign>,<af_sub1>,<media_source>,<device id>") from the invited device's attribution. */
    private Map<String, Object> bind(Map<String, Object> p) {
        User u = user(p);
        String data = decrypt(p.get("data"));
        String[] f = data.split(",", -1);
        if (f.length < 4) throw new Refused(400, "data invalid");
        String did = f[f.length - 1];
        String media = f[f.length - 2];
        String inviter = f[f.length - 3];
        String campaign = data.substring(0, data.length() - did.length() - media.length() - inviter.length() - 3);
        Invite invite = invites.get(campaign.substring(campaign.indexOf('+') + 1));
        if (invite == null || !invite.uid.equals(inviter) || !(media.equals("invite") || media.equals("share"))) {
            throw new Refused(404, "invite unknown");
        }
        Binding bound = bindings.get(did);
        if (bound != null && bound.invite != invite) throw new Refused(409, "device already bound");
        if (bound == null) bindings.put(did, new Binding(u.uid, invite));
        return map("inviter", invite.uid, "type", str(p.get("type")));
    }

    /** data: encrypt("<device id>") of a bound device; the binding then counts for the inviter. */
    private Map<String, Object> validInvite(Map<String, Object> p) {
        User u = user(p);
        Binding binding = bindings.get(decrypt(p.get("data")));
        if (binding == null || !binding.uid.equals(u.uid)) throw new Refused(404, "device not bound");
        binding.valid = true;
        return map("inviter", binding.invite.uid);
    }

    private Map<String, Object> order(Map<String, Object> p) {
        User u = user(p);
        String productId = str(p.get("product_id"));
        Integer type = products.get(productId);
        if (type == null) throw new Refused(404, "product unknown");
        // The order number starts with the user's region, where buildOrderUrl sends its notify
        String sn = u.region + System.currentTimeMillis() + String.format("%04d", ++orderSeq % 10000);
        Order order = new Order(sn, u.uid, productId, str(p.get("ext")));
        orders.put(sn, order);
        return map("order_sn", sn, "product_id", productId, "product_type", type, "ext", order.ext,
                "data", encrypt(sn + "," + productId + "," + str(p.get("time"))));
    }

    /** /sdk/api/response/<handler>: the store purchase of an order, answered as PurchaseVerifier reads it. */
    private Map<String, Object> verify(Map<String, Object> p) {
        String productId = str(p.get("product_id"));
        String token = str(p.get("purchase_token"));
        String sn = str(p.get("order_sn"));
        Order order = orders.get(sn.isEmpty() ? purchaseTokens.getOrDefault(token, "") : sn);
        int type = products.getOrDefault(productId, 0);
        int status = 0;
        boolean genuine = true;
        try {
            decrypt(p.get("data"));
        } catch (Refused e) {
            genuine = false;
        }
        if (genuine && order != null && order.productId.equals(productId) && !token.isEmpty()
                && order.sn.equals(purchaseTokens.getOrDefault(token, order.sn))
                && (order.purchaseToken == null || order.purchaseToken.equals(token))) {
            order.purchaseToken = token;
            purchaseTokens.put(token, order.sn);
            if (order.paidAt == 0) order.paidAt = System.currentTimeMillis();
            // 1: paid and handed over (by the backend's notify, or already notified), 2: paid, the client hands it over
            status = notifyUrl || order.notified ? 1 : 2;
        }
        long expires = status != 0 && type == 3 ? order.paidAt + 30L * 24 * 3600 * 1000 : 0;
        boolean effect = status != 0 && (type == 2 || expires > System.currentTimeMillis());
        // data: product type, status, request time, expiry, effect
        return map("data", encrypt(type + "," + status + "," + str(p.get("time")) + "," + expires + "," + (effect ? 1 : 0)),
                "has_notify_url", notifyUrl, "ext", order != null ? order.ext : "", "order_sn", order != null ? order.sn : sn);
    }

    private Map<String, Object> modNotify(Map<String, Object> p) {
        Order order = orders.get(str(p.get("order_sn")));
        if (order == null || order.paidAt == 0) throw new Refused(404, "order not paid");
        order.notified = true;
        return map("order_sn", order.sn);
    }

    // endregion

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    private String randomString(int size) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
