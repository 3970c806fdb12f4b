/*
 * Stand-in for the app's backend, used in tests and local runs; not the real backend.
 * One HTTPS server answers every backend call the app makes (all its host names resolve to it, see
 * build/certs.sh) and does the work on its own in-memory state: users, sessions, wallets with their
 * balances and access packets, pending recharges, free-drinks promotions, loyalty points, vouchers and
 * policy codes (from data.json beside it), operator messages and provider payments. Payment providers
 * answer unpaid: only a test's own call (the /test/ paths, open only with --test-key) marks a payment paid.
 * Run: stubs/backend/run.sh. Tests: BackendServer.Handle.start().
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Gson G = new Gson();
    private static final String STALE = "You must be logged out by your previous App installation";
    private static final String HASH = "A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5"; // 16 filler bytes: the app never checks the hash

    // Fixed data, read from data.json.
    static class Data {
        int maxWallets;
        boolean appUpgradeAvailable;
        JsonObject conditions, privacy, generic;
        JsonArray braintreeMethods;
        List<Merchant> merchants;
        List<Voucher> vouchers;
        List<Policy> policies;
        List<User> users;
    }

    static class Merchant {
        long id, decimalPlaces;
        String name, country, currency;
        int scaleFactor, maxBalance;
        byte[] nfcKey, nfcAck;
        int[] rechargeSizes;
        List<String> paymentMethods;
        Card fidelityCard;
    }

    static class Card {
        int status, rechargeRule, collectionType, collectionRule, currencyUnit, points, threshold, reward;
    }

    static class Voucher {
        String uuid, expires;
        long merchantId;
        int amount;
        boolean used;
    }

    static class Policy {
        String code, expires;
        long merchantId;
        Long locationCode, machineId;
        int policy;
        List<String> group;
    }

    // State.
    static class User {
        long id;
        String email, password, firstName, lastName, birthDate, gender, mobileUid, firebaseToken, createdAt;
        boolean conditionsAccepted, privacyAccepted;
        List<JsonObject> messages = new ArrayList<>();
    }

    static class Wallet {
        int id, balance, policy, tx, points;
        int[] promo = new int[6]; // promotion type, counter, value (100 free drinks), price, machine, item
        long location, machine, promoEnd; // promotion end, epoch seconds; 0 without a promotion
        User user;
        Merchant m;
        String createdAt;
        Set<String> seen = new HashSet<>();
        List<Recharge> recharges = new ArrayList<>();
        List<long[]> moves = new ArrayList<>(); // {time ms, signed amount}
    }

    static class Recharge {
        long id, creationDate;
        int type; // 1 operator recharge, 2 operator refund, 3 P2P, 4 loyalty reward
        long amount;
        boolean used, reported;
        String emailSender;
    }

    static class Payment {
        String ref, provider;
        Wallet w;
        long amount;
        boolean paid, credited;
    }

    static class Session {
        User user;
        String mobileUid;
    }

    static class Http extends RuntimeException {
        final int status;
        final String body;

        Http(int status, String message) {
            super(message);
            this.status = status;
            this.body = o("message", message).toString();
        }
    }

    static class Reply {
        final int status;
        final Object body;
        final String location;

        Reply(int status, Object body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    class Req {
        final HttpExchange ex;
        final Matcher m;
        final String body;
        private JsonObject json;

        Req(HttpExchange ex, Matcher m, String body) {
            this.ex = ex;
            this.m = m;
            this.body = body;
        }

        long id(int group) {
            return Long.parseLong(m.group(group));
        }

        JsonObject json() {
            if (json == null) json = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            return json;
        }

        String s(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        long l(String key) {
            String v = s(key);
            return v == null ? 0 : new BigDecimal(v).longValue();
        }

        Session session() {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            if (h == null) h = ex.getRequestHeaders().getFirst("XAuth");
            Session s = h == null ? null : sessions.get(h.replaceFirst("^Bearer ", ""));
            if (s == null || !users.containsValue(s.user)) throw new Http(401, "Unauthorized");
            return s;
        }

        Wallet wallet(Session s, long id) {
            Wallet w = wallets.get((int) id);
            return w != null && w.user == s.user ? w : null;
        }
    }

    private final Path dataFile;
    private final String testKey;
    private final List<Object[]> routes = new ArrayList<>();
    private Data data;
    private Map<Long, Merchant> merchants;
    private Map<String, Voucher> vouchers;
    private Map<String, Policy> policies;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Wallet> wallets = new LinkedHashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private long nextId;
    private HttpsServer server;

    public BackendServer(Path dataFile, String testKey) throws IOException {
        this.dataFile = dataFile;
        this.testKey = testKey;
        reset();
        // Matched on method and path: every host name of the code (and the unused Constants host) reaches this server.
        on("POST", "/uaa/user/registration.*", this::register);
        on("POST", "/uaa/oauth/token", this::login);
        on("GET", "/uaa/user/info", this::userInfo);
        on("POST", "/uaa/logout", this::logout);
        on("PUT", "/uaa/user/password", this::changePassword);
        on("DELETE", "/wallet/v1/user/(\\d+)", this::deleteUser);
        on("POST", "/wallet/v5/accounts", this::activate);
        on("PUT", "/wallet/v4/users/(\\d+)/(user-conditions|privacy|user-conditions-and-privacy)/(true|false)", this::accept);
        on("GET", "/braintree/v2/payment/type/(\\d+)", this::paymentTypes);
        on("GET", "/wallet/v5/accounts/(\\d+)/fidelity-card", r -> card(own(r)));
        on("GET", "/wallet/v5/accounts/(\\d+)/fidelity-card/recharges", this::loyaltyRecharges);
        on("GET", "/wallet/v1/accounts/activity/(\\d+)", this::monthly);
        on("POST", "/wallet/v3/accounts/(\\d+)/qrCode", this::qrCode);
        on("POST", "/wallet/v3/accounts/(\\d+)/policy/qrcode", this::policy);
        on("POST", "/wallet/v5/accounts/(\\d+)/requests", this::sync);
        on("POST", "/wallet/v3/accounts/transactions/recovery/(\\d+)", this::sync);
        on("POST", "/wallet/v1/accounts/notification/token", this::firebaseToken);
        on("POST", "/wallet/v1/accounts/(\\d+)/notification", this::operatorMessage);
        on("POST", "/wallet/v3/accounts/p2p/send/(\\d+)", this::p2pSend);
        on("POST", "/wallet/v3/accounts/p2p/receive/(\\d+)/recharge/(\\d+)", this::p2pReceive);
        on("GET", "/braintree/v1/(?:paypal/|satispay/)?recharges/merchant/(\\d+)", this::rechargeSizes);
        on("GET", "/braintree/v1/token/(\\d+)", this::braintreeToken);
        on("GET", "/braintree/v1/paymentMethods/(\\d+)", this::braintreeMethods);
        on("POST", "/braintree/v3/checkout", this::braintreeCheckout);
        on("GET", "/uaa/paypal/checkout", r -> PAYPAL_PAGE);
        on("POST", "/braintree/v1/paypal/payment/create", this::paypalCreate);
        on("POST", "/braintree/v3/paypal/payment/execute", this::paypalExecute);
        on("POST", "/braintree/v1/satispay/checkout", this::satispayCheckout);
        on("POST", "/braintree/v3/satispay/balance", this::satispayBalance);
        on("POST", "/braintree/v1/zeta/checkout", this::zetaCheckout);
        on("POST", "/braintree/v3/zeta/balance", this::zetaBalance);
        on("GET", "/uaa/zeta/(pay/[^/]+|success|failure)", this::zetaPage);
        on("GET", "/braintree/v1/stripe/public-key/(\\d+)", this::stripeKey);
        on("POST", "/braintree/v1/stripe/payment", this::stripePayment);
        on("POST", "/braintree/v1/stripe/balance", this::stripeBalance);
        on("POST", "/braintree/v1/stripe/ephemeral-key", this::stripeEphemeralKey);
        on("GET", "/v1/info", this::machineInfo);
        on("GET|POST", "/test/(paid|recharge|promotion|user|reset)/?(.*)", this::admin);
    }

    private void on(String method, String path, Handler h) {
        routes.add(new Object[]{Pattern.compile(method), Pattern.compile(path), h});
    }

    /** Back to the data file's state: no sessions, wallets or payments, only its users. */
    public synchronized void reset() throws IOException {
        data = G.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
        merchants = new HashMap<>();
        vouchers = new HashMap<>();
        policies = new HashMap<>();
        data.merchants.forEach(m -> merchants.put(m.id, m));
        data.vouchers.forEach(v -> vouchers.put(v.uuid, v));
        data.policies.forEach(p -> policies.put(p.code, p));
        users.clear();
        sessions.clear();
        wallets.clear();
        payments.clear();
        nextId = 1000;
        data.users.forEach(this::addUser);
    }

    /** Test-only: a provider payment (or a Braintree nonce) counts as paid from now on. */
    public synchronized void markPaid(String ref) {
        payments.computeIfAbsent(ref, k -> new Payment()).paid = true;
    }

    // ---------- users and sessions ----------

    private void addUser(User u) {
        u.id = nextId++;
        u.createdAt = LocalDateTime.now().toString();
        if (u.messages == null) u.messages = new ArrayList<>();
        users.put(u.id, u);
    }

    private User userByEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(String.valueOf(email))) return u;
        return null;
    }

    /** A session is stale once its user has logged in from another app installation. */
    private static boolean stale(Session s) {
        return !Objects.equals(s.mobileUid, s.user.mobileUid);
    }

    Object register(Req r) {
        String email = r.s("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) return o("message", "KO", "error", "101");
        if (userByEmail(email) != null) return o("message", "KO", "error", "100");
        if (r.s("password") == null || !r.s("password").equals(r.s("matchingPassword")))
            return o("message", "KO", "error", "102");
        User u = new User();
        u.email = email;
        u.password = r.s("password");
        u.firstName = r.s("firstName");
        u.lastName = r.s("lastName");
        u.birthDate = r.s("birthDate");
        u.gender = r.s("gender");
        addUser(u);
        return o("message", "success");
    }

    Object login(Req r) {
        User u = userByEmail(r.s("email"));
        if (u == null || !u.password.equals(r.s("password"))) throw new Http(401, "Bad credentials");
        Session s = new Session();
        s.user = u;
        s.mobileUid = r.s("mobileUid");
        u.mobileUid = s.mobileUid;
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        return o("access_token", token, "token_type", "bearer");
    }

    Object userInfo(Req r) {
        User u = r.session().user;
        JsonArray list = new JsonArray();
        for (Wallet w : walletsOf(u))
            list.add(o("balance", w.balance, "accountNumber", w.id, "accountId", w.id, "merchantId", w.m.id,
                    "locationCode", w.location, "endPromotion", end(w), "createdAt", w.createdAt, "devicePacketV1", packet40(w),
                    "devicePacketV2", packet63(w), "merchantInfo", merchantInfo(w.m)));
        return o("userInfo", o("id", u.id, "email", u.email, "firstName", u.firstName, "lastName", u.lastName,
                "gender", u.gender, "birthDate", u.birthDate, "userName", u.email), "wallets", list);
    }

    Object logout(Req r) {
        r.session();
        sessions.remove(r.ex.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", ""));
        return o("result", "OK");
    }

    Object changePassword(Req r) {
        User u = r.session().user;
        if (r.l("userId") != u.id) return o("message", "KO", "error", "102");
        if (r.s("newPassword") == null || !r.s("newPassword").equals(r.s("confirmPassword")))
            return o("message", "KO", "error", "100");
        if (!u.password.equals(r.s("oldPassword"))) return o("message", "KO", "error", "101");
        u.password = r.s("newPassword");
        return o("message", "OK");
    }

    Object deleteUser(Req r) {
        User u = r.session().user;
        if (r.id(1) != u.id) return o("status", "KO");
        users.remove(u.id);
        wallets.values().removeIf(w -> w.user == u);
        sessions.values().removeIf(s -> s.user == u);
        return o("status", "OK");
    }

    Object accept(Req r) {
        User u = r.session().user;
        if (r.id(1) != u.id) return "KO";
        boolean value = Boolean.parseBoolean(r.m.group(3));
        if (!r.m.group(2).equals("privacy")) u.conditionsAccepted = value;
        if (!r.m.group(2).equals("user-conditions")) u.privacyAccepted = value;
        return "OK";
    }

    Object firebaseToken(Req r) {
        User u = r.session().user;
        if (r.l("userId") != u.id) return "KO";
        u.firebaseToken = r.s("registrationToken");
        return "OK";
    }

    // ---------- wallets ----------

    private List<Wallet> walletsOf(User u) {
        List<Wallet> list = new ArrayList<>();
        for (Wallet w : wallets.values())
            if (w.user == u) list.add(w);
        return list;
    }

    /** The caller's wallet named by the path's first number; 404 when it is not one of theirs. */
    private Wallet own(Req r) {
        Wallet w = r.wallet(r.session(), r.id(1));
        if (w == null) throw new Http(404, "Wallet not found");
        return w;
    }

    Object activate(Req r) {
        Session s = r.session();
        if (stale(s)) throw new Http(409, STALE);
        Merchant m = merchants.get(Long.parseLong(r.s("merchantId"), 16));
        if (m == null) throw new Http(404, "Merchant not found");
        long location = Long.parseLong(r.s("locationCode"), 16);
        Wallet w = null;
        for (Wallet x : walletsOf(s.user))
            if (x.m == m && x.location == location) w = x;
        int status = 200;
        if (w == null) {
            if (walletsOf(s.user).size() >= data.maxWallets)
                throw new Http(409, "Max number of allowed wallets is: " + data.maxWallets);
            w = new Wallet();
            w.id = (int) nextId++;
            w.user = s.user;
            w.m = m;
            w.location = location;
            w.createdAt = LocalDateTime.now().toString();
            wallets.put(w.id, w);
            status = 201;
        }
        w.machine = r.s("machineId") == null ? 0 : Long.parseLong(r.s("machineId"), 16);
        User u = s.user;
        JsonObject account = o("createdAt", w.createdAt, "lastModified", LocalDateTime.now().toString(), "id", w.id,
                "accountNumber", w.id, "merchantId", m.id, "locationCode", w.location, "defaultAccount", "false",
                "enabled", true, "balance", w.balance, "discount", 0, "machineId", w.machine,
                "userProfile", o("id", u.id, "email", u.email, "birthDate", u.birthDate, "gender", u.gender,
                        "createdAt", u.createdAt, "lastModified", u.createdAt, "userId", u.id, "firstName", u.firstName,
                        "lastName", u.lastName, "userName", u.email, "merchantCompanyName", m.name));
        JsonArray pending = new JsonArray();
        for (Recharge c : w.recharges)
            if (c.type == 3 && !c.used) pending.add(recharge(c));
        return new Reply(status, o("account", account, "devicePacketV1", packet40(w), "devicePacketV2", packet63(w),
                "fidelityCardActive", m.fidelityCard != null && m.fidelityCard.status == 1, "fidelityCard", card(w),
                "rechargeResponseList", pending, "merchantInfo", merchantInfo(m)), null);
    }

    /** E12 and E13: applies the uploaded machine packets, then redeems operator recharges, refunds and rewards. */
    Object sync(Req r) {
        Session s = r.session();
        Wallet w = own(r);
        if (stale(s)) throw new Http(409, STALE);
        JsonArray requests = r.json().getAsJsonArray("selfBlueRequests");
        if (requests != null)
            for (JsonElement e : requests) {
                JsonObject q = e.getAsJsonObject();
                JsonElement time = q.get("mobileTimestampCreated");
                apply(w, q.has("devicePacket") && !q.get("devicePacket").isJsonNull() ? q.get("devicePacket").getAsString() : null,
                        time == null || time.isJsonNull() ? System.currentTimeMillis() : time.getAsLong());
            }
        if (w.promoEnd != 0 && (w.promo[1] == 0 || w.promoEnd * 1000 <= System.currentTimeMillis())) { // used up or over: it ends
            w.promo = new int[6];
            w.promoEnd = 0;
            w.tx++;
        }
        JsonArray list = new JsonArray();
        for (Recharge c : new ArrayList<>(w.recharges)) {
            if (!c.used && c.type != 3) {
                c.used = true;
                credit(w, c.amount, "bonus");
            }
            if (!c.used || !c.reported) list.add(recharge(c));
            c.reported = c.used;
        }
        User u = s.user;
        return o("devicePacketV1", packet40(w), "devicePacketV2", packet63(w), "endPromotion", end(w), "rechargeResponseList", list,
                "walletInfo", info(w), "appUpgrade", o("available", data.appUpgradeAvailable), "generic", data.generic,
                "userCondition", o("id", data.conditions.get("id"), "accepted", u.conditionsAccepted, "url", data.conditions.get("url")),
                "privacy", o("id", data.privacy.get("id"), "accepted", u.privacyAccepted, "url", data.privacy.get("url")),
                "fidelityCard", card(w));
    }

    /** One machine packet (40 or 63 bytes, AccessPacketParser40/63 layouts), counted once. */
    private void apply(Wallet w, String p, long time) {
        if (p == null || !p.matches("[0-9A-Fa-f]{80}|[0-9A-Fa-f]{126}") || p.toUpperCase().startsWith("FFFFFFFFFFFFFFFFFFFF")
                || !w.seen.add(p.toUpperCase()))
            return;
        boolean short40 = p.length() == 80;
        int account = hex(p, short40 ? 0 : 18, 6);
        int flags = hex(p, short40 ? 6 : 30, 2);
        int merchant = hex(p, short40 ? 22 : 2, 4);
        int location = hex(p, short40 ? 38 : 16, 2) & 0x3F;
        if (account != w.id || merchant != w.m.id || location != w.location) return;
        if (!short40 && w.promo[0] != 0 && hex(p, 44, 2) != 0) w.promo[1] = Math.min(w.promo[1], hex(p, 46, 2)); // as the machine spent it
        int type = flags & 0x07;
        int price = short40 || type == 2 ? hex(p, short40 ? 30 : 40, 4) : hex(p, 50, 4); // as getCorrectedPrice
        long amount = (long) price * w.m.scaleFactor;
        if (type == 1) {
            credit(w, -amount, "purchase");
        } else if (type >= 2 && type <= 4) {
            credit(w, amount, type == 2 ? "cash" : "bonus");
        } else {
            return;
        }
        w.moves.get(w.moves.size() - 1)[0] = time;
    }

    private void credit(Wallet w, long amount, String kind) {
        w.balance += amount;
        w.moves.add(new long[]{System.currentTimeMillis(), amount});
        w.tx++;
        Card c = w.m.fidelityCard;
        if (c == null || c.status != 1 || c.threshold <= 0) return;
        int rule = c.rechargeRule; // 0 purchases, 1 any top-up, 2 cash top-ups, 3 card top-ups
        boolean topUp = kind.equals("cash") || kind.equals("card") || kind.equals("topup");
        if (rule == 0 ? !kind.equals("purchase") : rule == 1 ? !topUp : rule == 2 ? !kind.equals("cash") : !kind.equals("card"))
            return;
        long units = c.currencyUnit == 0 ? 1 : c.currencyUnit == 1 ? Math.abs(amount) / (long) Math.pow(10, w.m.decimalPlaces) : Math.abs(amount);
        w.points += units * c.points;
        while (w.points >= c.threshold) {
            w.points -= c.threshold;
            addRecharge(w, 4, c.reward, null);
        }
    }

    private Recharge addRecharge(Wallet w, int type, long amount, String sender) {
        Recharge c = new Recharge();
        c.id = nextId++;
        c.type = type;
        c.amount = amount;
        c.emailSender = sender;
        c.creationDate = System.currentTimeMillis();
        w.recharges.add(c);
        return c;
    }

    private boolean fits(Wallet w, long amount) {
        return amount > 0 && w.balance + amount <= w.m.maxBalance;
    }

    Object paymentTypes(Req r) {
        Wallet w = own(r);
        return o("paymentMethods", w.m.paymentMethods, "maxCharge", Math.max(0, w.m.maxBalance - w.balance));
    }

    Object loyaltyRecharges(Req r) {
        JsonArray list = new JsonArray();
        for (Recharge c : own(r).recharges)
            if (c.type == 4) list.add(o("amount", c.amount, "date", c.creationDate));
        return o("recharges", list);
    }

    Object monthly(Req r) {
        long recharges = 0, expenses = 0;
        for (long[] move : own(r).moves)
            if (YearMonth.from(java.time.Instant.ofEpochMilli(move[0]).atZone(ZoneId.systemDefault())).equals(YearMonth.now())) {
                if (move[1] > 0) recharges += move[1];
                else
                    expenses -= move[1];
            }
        return o("recharges", recharges, "expenses", expenses);
    }

    Object qrCode(Req r) {
        Session s = r.session();
        Wallet w = own(r);
        Voucher v = vouchers.get(r.s("uuid"));
        int error = stale(s) ? 206 : v == null ? 204 : v.merchantId != w.m.id ? 205 : v.used ? 201
                : expired(v.expires) ? 203 : !fits(w, v.amount) ? 202 : 0;
        if (error != 0) return o("error", "Voucher refused", "errorCode", error);
        v.used = true;
        credit(w, v.amount, "topup");
        return o("devicePacketV1", packet40(w), "devicePacketV2", packet63(w), "error", "", "walletInfo", info(w), "errorCode", 0);
    }

    Object policy(Req r) {
        Session s = r.session();
        Wallet w = own(r);
        if (stale(s)) throw new Http(409, STALE);
        Policy p = policies.get(r.s("encryptedPolicy"));
        String status = p == null ? "INVALID_CODE" : p.merchantId != w.m.id ? "INVALID_MERCHANT"
                : p.locationCode != null && p.locationCode != w.location ? "INVALID_LOCATION_CODE"
                : expired(p.expires) ? "EXPIRED_CODE"
                : p.group != null && !p.group.contains(s.user.email) ? "INVALID_GROUP"
                : p.machineId != null && p.machineId != w.machine ? "INVALID_MACHINE" : "OK";
        if (!status.equals("OK")) return o("status", status);
        w.policy = p.policy;
        w.tx++;
        return o("devicePacketV1", packet40(w), "devicePacketV2", packet63(w), "status", status);
    }

    Object operatorMessage(Req r) {
        Wallet w = own(r);
        String attachment = r.s("attachment");
        w.user.messages.add(o("walletId", w.id, "type", r.l("type"), "title", r.s("title"), "description", r.s("description"),
                "attachmentLength", attachment == null ? 0 : attachment.length(), "date", System.currentTimeMillis()));
        return new Reply(201, o("status", "OK"), null);
    }

    Object p2pSend(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.id(1));
        if (w == null) return o("status", "WALLET_NOT_FOUND");
        if (stale(s)) throw new Http(409, STALE);
        long amount = r.l("amount");
        String text = r.s("text");
        User to = userByEmail(r.s("email"));
        Wallet target = null;
        if (to != null)
            for (Wallet x : walletsOf(to))
                if (x.m == w.m && (target == null || x.location == w.location)) target = x;
        String status = text != null && text.length() > 200 ? "MESSAGE_TEXT_NOT_VALID" : to == null ? "RECEIVER_NOT_FOUND"
                : to == s.user ? "RECEIVER_CANNOT_RECEIVE_P2P" : target == null ? "RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT"
                : amount <= 0 || amount > w.balance ? "INSUFFICIENT_CREDIT" : "OK";
        if (!status.equals("OK")) return o("status", status);
        credit(w, -amount, "p2p");
        Recharge c = addRecharge(target, 3, amount, s.user.email);
        return o("id", c.id, "amount", amount, "used", 0, "status", "OK", "devicePacketV1", packet40(w),
                "devicePacketV2", packet63(w), "walletInfo", info(w), "senderEmail", s.user.email, "creationDate", c.creationDate);
    }

    Object p2pReceive(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.id(1));
        long id = r.id(2);
        if (w == null) return o("id", id, "status", "WALLET_NOT_FOUND");
        if (stale(s)) throw new Http(409, STALE);
        Recharge c = null;
        for (Recharge x : w.recharges)
            if (x.id == id && x.type == 3 && !x.used) c = x;
        if (c == null) return o("id", id, "status", "PENDING_RECHARGE_NOT_FOUND");
        if (!fits(w, c.amount)) return o("id", id, "status", "RECEIVER_WALLET_CANNOT_BE_RECHARGED");
        c.used = c.reported = true;
        credit(w, c.amount, "p2p");
        return o("id", id, "amount", c.amount, "used", 1, "status", "OK", "devicePacketV1", packet40(w),
                "devicePacketV2", packet63(w), "walletInfo", info(w), "senderEmail", c.emailSender, "creationDate", c.creationDate);
    }

    // ---------- payment providers (billing services: unpaid unless a test marked the payment paid) ----------

    Object rechargeSizes(Req r) {
        r.session();
        Merchant m = merchants.get(r.id(1));
        return m == null ? o("status", "KO", "error", 105) : o("status", "OK", "error", 0, "recharges", m.rechargeSizes);
    }

    /** The common refusals: 106 no such wallet, 105 provider not enabled, 108 stale session, 103 over the limit. */
    private Integer refusal(Session s, Wallet w, String provider, Long amount) {
        int e = w == null ? 106 : !w.m.paymentMethods.contains(provider) ? 105 : stale(s) ? 108
                : amount != null && !fits(w, amount) ? 103 : 0;
        return e == 0 ? null : e;
    }

    private Payment newPayment(String provider, String prefix, Wallet w, long amount) {
        Payment p = new Payment();
        p.ref = prefix + nextId++;
        p.provider = provider;
        p.w = w;
        p.amount = amount;
        payments.put(p.ref, p);
        return p;
    }

    /** The provider's payment for this wallet, or null. */
    private Payment payment(String ref, String provider, Wallet w) {
        Payment p = ref == null ? null : payments.get(ref);
        return p != null && provider.equals(p.provider) && p.w == w ? p : null;
    }

    private JsonObject paid(Wallet w, Payment p) {
        p.credited = true;
        credit(w, p.amount, "card");
        return o("status", "OK", "devicePacketV1", packet40(w), "devicePacketV2", packet63(w), "walletInfo", info(w));
    }

    private static JsonObject ko(int error) {
        return o("status", "KO", "error", error, "errorMessage", "error " + error);
    }

    Object braintreeToken(Req r) {
        Session s = r.session();
        Integer e = refusal(s, r.wallet(s, r.id(1)), "BRAINTREE", null);
        return e != null && e != 108 ? ko(e) : o("token", "standin-client-token-" + UUID.randomUUID(), "status", "OK", "error", 0);
    }

    Object braintreeMethods(Req r) {
        Session s = r.session();
        Integer e = refusal(s, r.wallet(s, r.id(1)), "BRAINTREE", null);
        return e != null && e != 108 ? ko(e) : o("payments", data.braintreeMethods, "status", "OK", "error", 0);
    }

    Object braintreeCheckout(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        Integer e = refusal(s, w, "BRAINTREE", r.l("amount"));
        if (e != null) return ko(e);
        boolean allowed = false;
        for (JsonElement m : data.braintreeMethods)
            allowed |= m.getAsJsonObject().get("paymentMethodType").getAsString().equals(r.s("paymentType"));
        if (!allowed) return ko(101);
        Payment p = payments.get(String.valueOf(r.s("paymentMethodNonce")));
        if (p == null || !p.paid || p.credited || p.provider != null)
            return ko(102); // declined
        p.provider = "BRAINTREE";
        p.w = w;
        p.amount = r.l("amount");
        return paid(w, p);
    }

    Object paypalCreate(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        Integer e = refusal(s, w, "PAYPAL", r.l("amount"));
        return e != null ? o("status", String.valueOf(e)) : o("status", "OK", "paymentId", newPayment("PAYPAL", "PAYID-", w, r.l("amount")).ref);
    }

    Object paypalExecute(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        Integer e = refusal(s, w, "PAYPAL", null);
        Payment p = payment(r.s("payPalId"), "PAYPAL", w);
        String status = e != null ? String.valueOf(e) : p == null ? "113" : p.credited ? "116" : !p.paid ? "102"
                : !fits(w, p.amount) ? "103" : null;
        return status != null ? o("status", status) : paid(w, p);
    }

    Object satispayCheckout(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        Integer e = refusal(s, w, "SATISPAY", r.l("amount"));
        if (e == null && (r.s("phoneNumber") == null || !r.s("phoneNumber").matches("\\+\\d{8,15}"))) e = 114;
        return e != null ? ko(e) : o("status", "OK", "chargeId", newPayment("SATISPAY", "SAT-", w, r.l("amount")).ref);
    }

    Object satispayBalance(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        Payment p = payment(r.s("chargeId"), "SATISPAY", w);
        int e = w != null && stale(s) ? 108 : p == null ? 113 : p.credited ? 116
                : !p.paid ? 112 : !fits(w, p.amount) ? 103 : 0;
        return e != 0 ? ko(e) : paid(w, p);
    }

    Object zetaCheckout(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        long amount = w == null ? 0 : new BigDecimal(String.valueOf(r.s("amount")).replace(',', '.')).movePointRight((int) w.m.decimalPlaces).longValue();
        Integer e = refusal(s, w, "ZETA", amount);
        if (e != null) return ko(e);
        Payment p = newPayment("ZETA", "ZETA-", w, amount);
        return o("status", "OK", "redirectUserTo", "https://payments.example/uaa/zeta/pay/" + p.ref, "transactionId", p.ref);
    }

    Object zetaBalance(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        Payment p = payment(r.s("transactionId"), "ZETA", w);
        int e = w != null && stale(s) ? 108 : p == null ? 123 : p.credited ? 124
                : !p.paid || !fits(w, p.amount) ? 121 : 0;
        return e != 0 ? ko(e) : paid(w, p);
    }

    /** The provider page the app opens; it sends the WebView on to the success or failure address the app waits for. */
    Object zetaPage(Req r) {
        String what = r.m.group(1);
        if (what.startsWith("pay/")) {
            Payment p = payments.get(what.substring(4));
            String to = p != null && p.paid ? "success" : "failure";
            return new Reply(302, "", "https://payments.example/uaa/zeta/" + to + "?transactionId=" + what.substring(4));
        }
        return "<html><body><p>Zeta payment " + what + "</p></body></html>";
    }

    Object stripeKey(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.id(1));
        Integer e = refusal(s, w, "STRIPE", null);
        return e != null ? ko(e) : o("status", "OK", "pk", "pk_test_standin_" + w.m.id);
    }

    Object stripePayment(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        // The caller sends the amount in whole units (the spinner's value).
        long amount = w == null ? 0 : r.l("amount") * (long) Math.pow(10, w.m.decimalPlaces);
        Integer e = refusal(s, w, "STRIPE", amount);
        if (e != null) return ko(e);
        Payment p = newPayment("STRIPE", "pi_standin_", w, amount);
        return o("status", "OK", "clientSecret", p.ref + "_secret_" + UUID.randomUUID().toString().substring(0, 8),
                "paymentId", p.ref, "requiresAction", false);
    }

    Object stripeBalance(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        Payment p = payment(r.s("paymentId"), "STRIPE", w);
        int e = w != null && stale(s) ? 108 : p == null ? 129 : p.credited ? 131
                : !p.paid ? 127 : !fits(w, p.amount) ? 103 : 0;
        return e != 0 ? ko(e) : paid(w, p);
    }

    Object stripeEphemeralKey(Req r) {
        Session s = r.session();
        Wallet w = r.wallet(s, r.l("accountId"));
        if (w == null) return ko(106);
        long now = System.currentTimeMillis() / 1000;
        JsonArray objects = new JsonArray();
        objects.add(o("type", "customer", "id", "cus_standin_" + w.id));
        return o("status", "OK", "ek", o("id", "ephkey_standin_" + nextId++, "object", "ephemeral_key",
                "associated_objects", objects, "created", now, "expires", now + 3600, "livemode", false,
                "secret", "ek_test_" + UUID.randomUUID().toString().replace("-", "")));
    }

    Object machineInfo(Req r) {
        String q = String.valueOf(r.ex.getRequestURI().getQuery());
        String tag = q.replaceFirst("^.*tag=([0-9A-Fa-f]+).*$", "$1");
        StringBuilder names = new StringBuilder();
        for (Wallet w : wallets.values())
            if (tag.matches("[0-9A-Fa-f]+") && w.machine == Long.parseLong(tag, 16) && names.indexOf(w.m.name) < 0)
                names.append("<li>").append(w.m.name).append("</li>");
        return "<html><body><h1>Machine " + tag.replaceAll("[^0-9A-Fa-f]", "") + "</h1><ul>" + names + "</ul></body></html>";
    }

    // ---------- test-only paths: need the key given with --test-key ----------

    Object admin(Req r) throws IOException {
        if (testKey == null || !testKey.equals(r.ex.getRequestHeaders().getFirst("X-Test-Key")))
            throw new Http(404, "no such call");
        String arg = r.m.group(2);
        switch (r.m.group(1)) {
            case "paid":
                markPaid(arg);
                return o("status", "OK");
            case "recharge": { // an operator recharge (type 1) or refund (type 2), pending until the next sync
                Wallet w = wallets.get((int) r.l("accountId"));
                if (w == null) throw new Http(404, "Wallet not found");
                return o("rechargeId", addRecharge(w, (int) r.l("type"), r.l("amount"), null).id);
            }
            case "promotion": { // a promotion in the wallet's packets from its next answer on, until used up or over
                Wallet w = wallets.get((int) r.l("accountId"));
                if (w == null) throw new Http(404, "Wallet not found");
                String[] keys = {"type", "counter", "value", "price", "machine", "item"};
                for (int i = 0; i < keys.length; i++) w.promo[i] = (int) r.l(keys[i]);
                w.promoEnd = r.l("end");
                w.tx++;
                return o("status", "OK");
            }
            case "user": {
                User u = userByEmail(arg);
                if (u == null) throw new Http(404, "User not found");
                JsonObject j = G.toJsonTree(u).getAsJsonObject();
                j.remove("password");
                JsonArray list = new JsonArray();
                for (Wallet w : walletsOf(u)) {
                    JsonObject x = info(w);
                    x.addProperty("points", w.points);
                    x.addProperty("policy", w.policy);
                    x.add("recharges", G.toJsonTree(w.recharges));
                    list.add(x);
                }
                j.add("wallets", list);
                return j;
            }
            default:
                reset();
                return o("status", "OK");
        }
    }

    // ---------- answers ----------

    private static JsonObject info(Wallet w) {
        return o("balance", w.balance, "merchantId", w.m.id, "locationCode", w.location, "accountNumber", w.id);
    }

    private static JsonObject merchantInfo(Merchant m) {
        return o("country", m.country, "companyName", m.name, "scaleFactor", m.scaleFactor, "nfcKey", m.nfcKey,
                "nfcAck", m.nfcAck, "currency", m.currency, "decimalPlaces", m.decimalPlaces);
    }

    private static JsonObject card(Wallet w) {
        Card c = w.m.fidelityCard != null ? w.m.fidelityCard : new Card();
        return o("rechargeRule", c.rechargeRule, "collectionType", c.collectionType, "collectionRule", c.collectionRule,
                "currencyUnit", c.currencyUnit, "points", c.points, "walletPoints", w.points, "threshold", c.threshold,
                "reward", c.reward, "status", c.status);
    }

    private static JsonObject recharge(Recharge c) {
        return o("type", c.type, "amount", c.amount, "used", c.used, "rechargeId", c.id, "creationDate", c.creationDate,
                "emailSender", c.emailSender);
    }

    /** 40-byte access packet as AccessPacketParser40 reads it; bytes 20-23 (unread by the app) carry the balance in machine units. */
    static String packet40(Wallet w) {
        StringBuilder b = new StringBuilder();
        hex(b, w.id, 3);
        hex(b, 0x80 | (w.tx & 0x0F) << 3, 1); // enabled, packet number, type 0
        hex(b, w.tx, 3);
        hex(b, w.promo[2], 1);                // promotion value
        hex(b, 0, 3);                         // device id
        hex(b, w.m.id, 2);
        hex(b, 0, 4);                         // item code, item price
        hex(b, w.machine, 2);
        hex(b, w.policy << 6 | (int) w.location & 0x3F, 1);
        hex(b, units(w), 4);
        return b.append(HASH).toString();
    }

    /** 63-byte access packet as AccessPacketParser63 reads it. */
    static String packet63(Wallet w) {
        StringBuilder b = new StringBuilder();
        hex(b, 0x0A, 1);                      // firmware version
        hex(b, w.m.id, 2);
        hex(b, 0, 3);                         // device id
        hex(b, w.machine, 2);
        hex(b, w.policy << 6 | (int) w.location & 0x3F, 1);
        hex(b, w.id, 3);
        hex(b, w.tx, 3);
        hex(b, 0x80 | (w.tx & 0x0F) << 3, 1);
        hex(b, Math.min(0xFFFF, units(w)), 2);
        hex(b, 0, 4);                         // item code and price
        for (int i = 0; i < 6; i++) hex(b, w.promo[i], i < 3 ? 1 : 2); // promotion fields
        b.append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"))); // date/time 1, 6 BCD bytes
        hex(b, 0, 6);                         // date/time 2
        hex(b, 0, 4);                         // reserved
        return b.append(HASH).toString();
    }

    /** The promotion end (seconds) the answers carry, null without one. */
    private static Long end(Wallet w) {
        return w.promoEnd == 0 ? null : w.promoEnd;
    }

    private static long units(Wallet w) {
        return Math.max(0, w.balance) / Math.max(1, w.m.scaleFactor);
    }

    private static void hex(StringBuilder b, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) b.append(String.format("%02X", (value >> (8 * i)) & 0xFF));
    }

    private static int hex(String p, int from, int chars) {
        return Integer.parseInt(p.substring(from, from + chars), 16);
    }

    private static boolean expired(String date) {
        return date != null && LocalDate.parse(date).isBefore(LocalDate.now());
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return j;
    }

    /**
     * Unlike PayPal's checkout.js, whose button takes the buyer through PayPal's own approval
     * before it calls onAuthorize, this page draws a plain button that calls onAuthorize as soon
     * as payment() gives an id. It passes the fixed payerID STANDIN and has no approval step.
     * request.post here only posts with fetch and rejects on any status outside 2xx.
     */
    private static final String PAYPAL_PAGE = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
            + "<script>/* Stand-in for PayPal's checkout.js: the two calls the app's injected script makes. */"
            + "var paypal={request:{post:function(u,d,o){return fetch(u,{method:'POST',headers:o.headers,body:o.body})"
            + ".then(function(r){if(!r.ok)throw new Error('HTTP '+r.status);return r.json();});}},"
            + "Button:{render:function(c,sel){var b=document.createElement('button');b.textContent='PayPal';"
            + "b.onclick=function(){Promise.resolve(c.payment()).then(function(id){if(id)c.onAuthorize({paymentID:id,payerID:'STANDIN'},{});});};"
            + "document.querySelector(sel).appendChild(b);}}};</script></head>"
            + "<body><div id=\"paypal-button-container\"></div></body></html>";

    // ---------- HTTPS ----------

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json", location = null, out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object res = null;
            boolean found = false;
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(ex.getRequestURI().getPath());
                if (m.matches() && ((Pattern) route[0]).matcher(ex.getRequestMethod()).matches()) {
                    synchronized (this) {
                        res = ((Handler) route[2]).handle(new Req(ex, m, body));
                    }
                    found = true;
                    break;
                }
            }
            if (!found) throw new Http(404, "no such call");
            if (res instanceof Reply) {
                status = ((Reply) res).status;
                location = ((Reply) res).location;
                res = ((Reply) res).body;
            }
            if (res instanceof String) {
                out = (String) res;
                type = out.startsWith("<") ? "text/html" : "text/plain";
            } else {
                out = G.toJson(res);
            }
        } catch (Http e) {
            status = e.status;
            out = e.body;
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            status = 400;
            out = o("message", "Bad request: " + e).toString();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = o("message", e.toString()).toString();
        }
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + status);
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close"); // as the app asks: no client reuses a connection the server closes
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public void start(String address, int port, Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Options: --address (127.0.0.1), --port (443), --data (stubs/backend/data.json), --keystore (target/certs/backend.p12), --test-key. */
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        String key = opt.get("--test-key");
        BackendServer server = new BackendServer(Paths.get(opt.getOrDefault("--data", "stubs/backend/data.json")), key);
        int port = Integer.parseInt(opt.getOrDefault("--port", "443"));
        server.start(opt.getOrDefault("--address", "127.0.0.1"), port, Paths.get(opt.getOrDefault("--keystore", "target/certs/backend.p12")), "changeit".toCharArray());
        System.out.println("READY " + port);
        System.out.flush();
        if (key != null) // started by a test JVM: end with it (its end closes our stdin)
            new Thread(() -> {
                try {
                    while (System.in.read() >= 0) {
                    }
                } catch (IOException ignored) {
                }
                System.exit(0);
            }).start();
    }

    /** Test side: starts the stand-in as its own JVM once per test JVM (reset for each later caller), and calls its test-only paths. */
    public static final class Handle {
        private final String key;

        private Handle(String key) {
            this.key = key;
        }

        public static synchronized Handle start() throws Exception {
            String key = System.getProperty("stubs.backend.key"); // a system property: shared by Robolectric's class loaders
            if (key != null) {
                Handle h = new Handle(key);
                h.call("POST", "reset", null);
                return h;
            }
            key = UUID.randomUUID().toString();
            Path certs = Paths.get(System.getProperty("javax.net.ssl.trustStore")).toAbsolutePath().getParent();
            ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), BackendServer.class.getName(),
                    "--data", Paths.get("stubs", "backend", "data.json").toAbsolutePath().toString(),
                    "--keystore", certs.resolve("backend.p12").toString(), "--test-key", key,
                    "--address", InetAddress.getByName("api.example").getHostAddress()); // where the test JVM's hosts file points
            pb.redirectError(certs.resolveSibling("backend-stand-in.log").toFile());
            Process p = pb.start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.startsWith("READY")) {
                p.destroy();
                throw new IllegalStateException("backend stand-in did not start: see target/backend-stand-in.log");
            }
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            System.setProperty("stubs.backend.key", key);
            return new Handle(key);
        }

        /** Marks a provider payment paid: a Braintree nonce, PayPal paymentId, Satispay chargeId, Zeta transactionId or Stripe paymentId. */
        public void markPaid(String ref) throws IOException {
            call("POST", "paid/" + ref, null);
        }

        /** Adds an operator recharge (type 1) or refund (type 2) to a wallet; returns its recharge id. */
        public long addRecharge(long walletId, int type, long amount) throws IOException {
            return call("POST", "recharge", o("accountId", walletId, "type", type, "amount", amount).toString()).get("rechargeId").getAsLong();
        }

        /** Grants a wallet a promotion as the 63-byte packet holds it (value 100: free drinks), ending at end (epoch seconds). */
        public void addPromotion(long walletId, int type, int counter, int value, int price, int machine, int item, long end) throws IOException {
            call("POST", "promotion", o("accountId", walletId, "type", type, "counter", counter, "value", value, "price", price,
                    "machine", machine, "item", item, "end", end).toString());
        }

        /** The stand-in's state of one user (no password): ids, accepted terms, Firebase token, messages, wallets. */
        public JsonObject user(String email) throws IOException {
            return call("GET", "user/" + email, null);
        }

        /** Test set-up through the stand-in's ordinary calls: the access token of a user logged in from this installation id. */
        public String login(String email, String password, String mobileUid) throws IOException {
            return api("POST", "https://vending.backend.example/uaa/oauth/token", null,
                    o("email", email, "password", password, "mobileUid", mobileUid).toString()).get("access_token").getAsString();
        }

        /** Test set-up: one ordinary call with a bearer token (null for none); the JSON answer. */
        public JsonObject api(String method, String url, String token, String body) throws IOException {
            return send(method, url, token == null ? null : "Authorization", "Bearer " + token, body);
        }

        private JsonObject call(String method, String path, String body) throws IOException {
            return send(method, "https://backend.example/test/" + path, "X-Test-Key", key, body);
        }

        private static JsonObject send(String method, String url, String header, String value, String body) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (header != null) c.setRequestProperty(header, value);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() / 100 != 2) throw new IOException("stand-in answered " + c.getResponseCode() + " to " + url);
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
    }
}
