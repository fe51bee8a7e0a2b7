/*
 * Replacement server (stand-in, not the app's real backend): a small working stand-in for the app's
 * backend, its phone-verification service and its ads configuration/log service, on the JDK's own
 * HTTP server. It keeps in memory what the app sends and answers from it:
 *   POST /users/auth/{no}/token               tokens it issues (checked on later calls)
 *   PUT  /users/{no}                          registration (409: email taken by another number)
 *   POST /users/{no}/email, /users/{no}/gender
 *   GET  /users/{own}/blocklist, PUT|DELETE /users/{own}/blocklist/{num}
 *   GET  /users/{own}/contacts/{num}          details, spam score from how many users block it
 *   PUT  /users/{own}/phonebook               phonebook upload, answers luid/guid pairs
 *   GET  /user/{own}/search/{name}/{offset}   name search, paged (offset -1 = end)
 *   GET  /user/{own}/search/path/{target}     paths through uploaded phonebooks (BFS)
 *   PUT  /avatars/{no}/, GET /avatars/{num}[?thumbnail=true], POST /avatars
 *   PUT|GET|DELETE /calllog/{own}[/phonenumber/{n}|/calltype/{t}], POST /calllog/{own}/callentry
 *   POST /statLogger/...
 *   GET  /branding?res=..&redirect=false, GET /branding/{id}.png
 *   POST /pnv-v1/otp, POST /pnv-v1/verify     (codes readable through codeFor)
 *   GET  /ads.php?cc=.., GET /provider.php?..
 * The app reaches it through its custom host (AppPreferences sp_app_host = 4 and the
 * sp_host_custom_* URLs, all set to baseUrl(), branding to brandingUrl()); the fixed verification
 * and ads URLs follow sp_host_custom_base.
 * Tests: StubServer server = StubServer.start(); ... server.stop().
 * Alone: main(), port from the first argument (default: a free port); prints the URL.
 */
package com.norlenia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    /** The reply to an OTP request over the limit; equals the app's R.string.server_limit_excced. */
    public static final String LIMIT_MESSAGE = "Maximum request limit reached";

    /** Token lifetime, sent as expires_in (milliseconds, as text). */
    static final long TOKEN_LIFETIME = 60 * 60 * 1000L;
    /** OTP requests per number and request type ("sms", "call") within OTP_PERIOD. */
    static final int OTP_LIMIT = 3;
    static final long OTP_PERIOD = 60 * 60 * 1000L;
    /** A code stays valid this long and allows this many wrong tries. */
    static final long CODE_LIFETIME = 10 * 60 * 1000L;
    static final int CODE_TRIES = 5;
    /** Must match the salt the app signs OTP requests with (SMSService.generateSecretKey). */
    static final String PNV_SALT = "PNV_SALT_PLACEHOLDER";
    static final int SEARCH_PAGE = 10;
    static final int THUMBNAIL_SIZE = 100;
    /** The longest path (in hops) that path search and search levels follow. */
    static final int MAX_HOPS = 4;
    /** Ad providers (Constants.adsProviders) and the zones GoogleAdsController reads. */
    static final String[] AD_PROVIDERS = {"GoogleAds", "TapsellAds"};
    static final String[] AD_ZONES = {"home-calllog-bottom", "home-searchby-bottom",
            "home-blockview-bottom", "home-video", "phonebook-bottom", "search-header",
            "search-interstitial", "missedcallpopup-bottom", "callpopup-bottom", "profile",
            "profile-interstitial"};
    static final String[] AD_LIST_ZONES = {"home-calllog-list", "home-searchby-list",
            "home-blockview-list", "phonebook-list", "search-list"};

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;

    // ---- what the app sent ----
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, UserRecord> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> blockLists = new HashMap<>();
    private final Map<String, Map<Long, PhonebookContact>> phonebooks = new HashMap<>();
    private long nextGuid = 1000;
    private final Map<String, Avatar> avatars = new HashMap<>();
    private final Map<String, List<JsonObject>> socialImages = new HashMap<>();
    private final Map<String, List<JsonObject>> callLogs = new HashMap<>();
    private final List<JsonObject> statLogs = new ArrayList<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Deque<Long>> otpRequests = new HashMap<>();
    private final Map<String, Deque<Long>> searches = new HashMap<>();
    private int searchesPerMinute = 30;
    private int searchesPerDay = 300;
    private final List<Map<String, String>> adsLog = new ArrayList<>();

    static class Token {
        String number, email, deviceId, userAgent;
        long expiresAt;
    }

    static class UserRecord {
        String number, firstName, lastName, deviceId, location, countryCode, gender, email;
    }

    static class PhonebookContact {
        long guid;
        int luid;
        String firstName, lastName, name;
        List<String> numbers = new ArrayList<>();
        List<String> emails = new ArrayList<>();

        String displayName() {
            String full = join(firstName, lastName);
            return full.isEmpty() ? (name == null ? "" : name.trim()) : full;
        }
    }

    static class Avatar {
        byte[] data;
        String format;
        long modified;
    }

    static class Code {
        String code, sign;
        long issuedAt;
        int tries;
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts on 127.0.0.1 at a free port. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.start();
        server.baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Scheme, host and port, no trailing slash: the value of every sp_host_custom_* URL. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The branding URL (sp_host_custom_branding); the app appends ?res=..&redirect=false. */
    public String brandingUrl() {
        return baseUrl + "/branding";
    }

    /** The verification code last generated for a number (any format), or null. */
    public synchronized String codeFor(String number) {
        String key = findKey(codes.keySet(), digits(number));
        return key == null ? null : codes.get(key).code;
    }

    public synchronized boolean hasAvatar(String number) {
        return avatars.containsKey(number);
    }

    /** Changes the name-search limits: searches (first pages) per user per minute and per day. */
    public synchronized void setSearchLimits(int perMinute, int perDay) {
        searchesPerMinute = perMinute;
        searchesPerDay = perDay;
    }

    public synchronized List<JsonObject> statLogs() {
        return new ArrayList<>(statLogs);
    }

    public synchronized List<Map<String, String>> adsLog() {
        return new ArrayList<>(adsLog);
    }

    /** The social-image uploads (POST /avatars) sent for a user's number. */
    public synchronized List<JsonObject> socialUploads(String number) {
        return new ArrayList<>(socialImages.getOrDefault(number, new ArrayList<>()));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Replacement server at " + server.baseUrl());
        System.out.println("App settings: sp_app_host=4, sp_host_custom_base/_avatar/_call_log/_name_search="
                + server.baseUrl() + ", sp_host_custom_branding=" + server.brandingUrl());
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            Call call = new Call(ex);
            route(call);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, json("error", String.valueOf(e)));
            } catch (IOException ignored) {
                // the reply had begun already
            }
        } finally {
            ex.close();
        }
    }

    private void route(Call c) throws IOException {
        List<String> p = c.path;
        String first = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        switch (first) {
            case "users":
                if (n == 4 && p.get(1).equals("auth") && p.get(3).equals("token") && c.is("POST")) {
                    issueToken(c, p.get(2));
                    return;
                }
                if (n < 2 || authorized(c) == null) {
                    break;
                }
                String own = digits(p.get(1));
                if (n == 2 && c.is("PUT")) {
                    register(c, own);
                } else if (n == 3 && p.get(2).equals("email") && c.is("POST")) {
                    updateEmail(c, own);
                } else if (n == 3 && p.get(2).equals("gender") && c.is("POST")) {
                    updateGender(c, own);
                } else if (n == 3 && p.get(2).equals("blocklist") && c.is("GET")) {
                    blockList(c, own);
                } else if (n == 4 && p.get(2).equals("blocklist") && (c.is("PUT") || c.is("DELETE"))) {
                    blockOrUnblock(c, own, p.get(3));
                } else if (n == 4 && p.get(2).equals("contacts") && c.is("GET")) {
                    contactDetail(c, own, digits(p.get(3)));
                } else if (n == 3 && p.get(2).equals("phonebook") && c.is("PUT")) {
                    uploadPhonebook(c, own);
                } else {
                    notFound(c);
                }
                return;
            case "user":
                if (n < 4 || !p.get(2).equals("search") || !c.is("GET")) {
                    break;
                }
                if (authorized(c) == null) {
                    return;
                }
                if (n == 5 && p.get(3).equals("path")) {
                    pathSearch(c, digits(p.get(1)), digits(p.get(4)));
                } else if (n == 5) {
                    nameSearch(c, digits(p.get(1)), p.get(3), p.get(4));
                } else {
                    notFound(c);
                }
                return;
            case "avatars":
                if (n == 2 && c.is("GET")) {
                    avatar(c, digits(p.get(1)));
                } else if (n == 2 && c.is("PUT")) {
                    if (authorized(c) != null) {
                        uploadAvatar(c, digits(p.get(1)));
                    }
                } else if (n == 1 && c.is("POST")) {
                    if (authorized(c) != null) {
                        socialUpload(c);
                    }
                } else {
                    notFound(c);
                }
                return;
            case "calllog":
                if (n < 2 || authorized(c) == null) {
                    break;
                }
                callLog(c, digits(p.get(1)), p.subList(2, n));
                return;
            case "statLogger":
                statLog(c);
                return;
            case "branding":
                if (n == 1 && c.is("GET")) {
                    if (authorized(c) != null) {
                        brandingUrl(c);
                    }
                } else if (n == 2 && c.is("GET")) {
                    brandingImage(c, p.get(1));
                } else {
                    notFound(c);
                }
                return;
            case "pnv-v1":
                if (n == 2 && p.get(1).equals("otp") && c.is("POST")) {
                    requestOtp(c);
                } else if (n == 2 && p.get(1).equals("verify") && c.is("POST")) {
                    verifyOtp(c);
                } else {
                    notFound(c);
                }
                return;
            case "ads.php":
                adsConfig(c);
                return;
            case "provider.php":
                adsLog(c);
                return;
            default:
        }
        if (!c.replied) {
            notFound(c);
        }
    }

    // ------------------------------------------------------------------ tokens

    private synchronized void issueToken(Call c, String number) throws IOException {
        JsonObject body = c.jsonBody();
        Token token = new Token();
        token.number = digits(str(body, "xhhgsnk234get", number));
        token.email = str(body, "nckdaf2985jdjf", null);
        token.deviceId = str(body, "skjskf234673df", null);
        token.userAgent = str(body, "kfsrity345hvl", null);
        if (token.number.isEmpty()) {
            c.reply(400, json("error", "number required"));
            return;
        }
        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME;
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String value = hex(raw);
        tokens.put(value, token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", value);
        reply.addProperty("expires_in", String.valueOf(TOKEN_LIFETIME));
        c.reply(200, reply);
    }

    /** The token the Authorization header names, or null after replying 401. */
    private Token authorized(Call c) throws IOException {
        String value = c.header("Authorization");
        Token token;
        synchronized (this) {
            token = value == null ? null : tokens.get(value.trim());
        }
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            c.reply(401, json("error", "missing, unknown or expired token"));
            return null;
        }
        c.token = token;
        return token;
    }

    // ------------------------------------------------------------------ users

    private synchronized void register(Call c, String number) throws IOException {
        JsonObject body = c.jsonBody();
        String email = c.token.email;
        if (!isEmpty(email) && emailOwner(email, number) != null) {
            c.reply(409, json("error", "email already registered with another number"));
            return;
        }
        UserRecord user = users.get(number);
        if (user == null) {
            user = new UserRecord();
            user.number = number;
            users.put(number, user);
        }
        user.firstName = str(body, "first_name", user.firstName);
        user.lastName = str(body, "last_name", user.lastName);
        user.deviceId = str(body, "device_id", user.deviceId);
        user.location = str(body, "location", user.location);
        user.countryCode = str(body, "country_code", user.countryCode);
        user.gender = str(body, "gender", user.gender);
        if (!isEmpty(email)) {
            user.email = email;
        }
        c.reply(200, json("phone_number", number));
    }

    private String emailOwner(String email, String exceptNumber) {
        for (UserRecord user : users.values()) {
            if (email.equalsIgnoreCase(user.email) && !user.number.equals(exceptNumber)) {
                return user.number;
            }
        }
        return null;
    }

    /**
     * The email comes with the token (the app sends no body) and moves to this number, also before
     * it registers (the answer to a 409).
     */
    private synchronized void updateEmail(Call c, String number) throws IOException {
        if (isEmpty(c.token.email)) {
            c.reply(400, json("error", "the token carries no email"));
            return;
        }
        for (String other; (other = emailOwner(c.token.email, number)) != null; ) {
            users.get(other).email = null;
        }
        UserRecord user = users.get(number);
        if (user != null) {
            user.email = c.token.email;
        }
        c.reply(200, json("email", c.token.email));
    }

    private synchronized void updateGender(Call c, String number) throws IOException {
        UserRecord user = users.get(number);
        String gender = str(c.jsonBody(), "gender", null);
        if (user == null) {
            c.reply(404, json("error", "not registered"));
        } else if (!"M".equals(gender) && !"F".equals(gender)) {
            c.reply(400, json("error", "gender must be M or F"));
        } else {
            user.gender = gender;
            c.reply(200, json("gender", gender));
        }
    }

    // ------------------------------------------------------------------ block lists

    private synchronized void blockList(Call c, String own) throws IOException {
        JsonObject reply = new JsonObject();
        JsonArray list = new JsonArray();
        for (String number : blockLists.getOrDefault(own, new LinkedHashSet<>())) {
            list.add(number);
        }
        reply.add("blocked_phone_numbers", list);
        c.reply(200, reply);
    }

    private synchronized void blockOrUnblock(Call c, String own, String rawNumber) throws IOException {
        String number = digits(rawNumber);
        Map<String, String> form = c.formBody();
        // a number sent without normalizing gets the country prefix it came with
        String prefix = form.get("country_code");
        if ("false".equals(form.get("normalized")) && prefix != null && prefix.matches("\\d+")
                && !number.startsWith(prefix)) {
            number = prefix + number.replaceFirst("^0+", "");
        }
        if (number.isEmpty()) {
            c.reply(400, json("error", "no number"));
            return;
        }
        Set<String> list = blockLists.computeIfAbsent(own, k -> new LinkedHashSet<>());
        if (c.is("PUT")) {
            list.add(number);
        } else if (!list.remove(number)) {
            c.reply(404, json("error", "not blocked"));
            return;
        }
        c.reply(200, json("blocked_phone_number", number));
    }

    private int blockCount(String number) {
        int count = 0;
        for (Map.Entry<String, Set<String>> entry : blockLists.entrySet()) {
            if (!entry.getKey().equals(number) && findKey(entry.getValue(), number) != null) {
                count++;
            }
        }
        return count;
    }

    /** The share of the other registered users who block the number, 0 to 1. */
    private float spamScore(String number, int blockCount) {
        int others = 0;
        for (String user : users.keySet()) {
            if (!sameNumber(user, number)) {
                others++;
            }
        }
        return others == 0 ? 0f : Math.min(1f, blockCount / (float) others);
    }

    // ------------------------------------------------------------------ contact details

    private synchronized void contactDetail(Call c, String own, String number) throws IOException {
        JsonObject model = contactModel(number);
        if (model == null) {
            c.reply(404, json("error", "nothing known about " + number));
        } else {
            c.reply(200, model);
        }
    }

    /** ContactModel fields for a number, or null when nobody registered, saved or blocked it. */
    private JsonObject contactModel(String number) {
        UserRecord user = users.get(findKey(users.keySet(), number));
        String[] name = user != null && !join(user.firstName, user.lastName).isEmpty()
                ? new String[]{user.firstName, user.lastName} : phonebookName(number);
        Set<String> emails = new LinkedHashSet<>();
        if (user != null && !isEmpty(user.email)) {
            emails.add(user.email);
        }
        for (Map<Long, PhonebookContact> book : phonebooks.values()) {
            for (PhonebookContact contact : book.values()) {
                if (holds(contact, number)) {
                    emails.addAll(contact.emails);
                }
            }
        }
        int blocks = blockCount(number);
        if (user == null && name == null && blocks == 0) {
            return null;
        }
        JsonObject model = new JsonObject();
        model.addProperty("phoneNumber", user != null ? user.number : number);
        if (name != null) {
            model.addProperty("firstName", name[0]);
            model.addProperty("lastName", name[1]);
        }
        if (!emails.isEmpty()) {
            JsonArray list = new JsonArray();
            for (String email : emails) {
                list.add(email);
            }
            model.add("emailId", list);
        }
        model.addProperty("spamScore", spamScore(number, blocks));
        model.addProperty("blockCount", blocks);
        if (user != null && !isEmpty(user.location)) {
            model.addProperty("city", user.location);
        }
        if (user != null && !isEmpty(user.countryCode)) {
            model.addProperty("circle", user.countryCode);
        }
        return model;
    }

    /** The name most phonebooks give the number: {first, last}, or null. */
    private String[] phonebookName(String number) {
        Map<String, Integer> votes = new HashMap<>();
        Map<String, String[]> names = new HashMap<>();
        for (Map<Long, PhonebookContact> book : phonebooks.values()) {
            for (PhonebookContact contact : book.values()) {
                if (holds(contact, number) && !contact.displayName().isEmpty()) {
                    String key = contact.displayName().toLowerCase(Locale.ROOT);
                    votes.merge(key, 1, Integer::sum);
                    names.putIfAbsent(key, splitName(contact));
                }
            }
        }
        String best = null;
        for (Map.Entry<String, Integer> vote : votes.entrySet()) {
            if (best == null || vote.getValue() > votes.get(best)
                    || (vote.getValue().equals(votes.get(best)) && vote.getKey().compareTo(best) < 0)) {
                best = vote.getKey();
            }
        }
        return best == null ? null : names.get(best);
    }

    private static String[] splitName(PhonebookContact contact) {
        if (!join(contact.firstName, contact.lastName).isEmpty()) {
            return new String[]{nullToEmpty(contact.firstName), nullToEmpty(contact.lastName)};
        }
        String name = contact.displayName();
        int space = name.lastIndexOf(' ');
        return space < 0 ? new String[]{name, ""}
                : new String[]{name.substring(0, space).trim(), name.substring(space + 1)};
    }

    // ------------------------------------------------------------------ phonebook upload

    /**
     * Takes the contacts as UploadContactModel gives them (luid, guid, deltaType 1 add / 2 edit /
     * 3 delete, entries of category 1 phone, 2 email, 3 first name, 4 last name, 5 name), in an
     * object's array ("contact_entry" or the first array) or as a bare array; answers
     * {contact_entry:[{luid, guid}]} for the added and edited ones.
     */
    private synchronized void uploadPhonebook(Call c, String own) throws IOException {
        JsonArray contacts = c.jsonArrayBody("contact_entry");
        if (contacts == null) {
            c.reply(400, json("error", "no contacts"));
            return;
        }
        Map<Long, PhonebookContact> book = phonebooks.computeIfAbsent(own, k -> new LinkedHashMap<>());
        // numbers come in national form; they are kept as verified numbers are, with the prefix of
        // the uploader's registered country
        UserRecord uploader = users.get(own);
        String prefix = uploader == null || isEmpty(uploader.countryCode) ? ""
                : String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(uploader.countryCode));
        JsonArray answered = new JsonArray();
        for (JsonElement element : contacts) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            int luid = (int) num(item, -1, "luid");
            long guid = num(item, 0, "guid");
            int delta = (int) num(item, 1, "deltaType", "delta_type");
            PhonebookContact existing = book.get(guid);
            if (existing == null) {
                for (PhonebookContact contact : book.values()) {
                    if (contact.luid == luid) {
                        existing = contact;
                    }
                }
            }
            if (delta == 3) {
                if (existing != null) {
                    book.remove(existing.guid);
                }
                continue;
            }
            PhonebookContact contact = new PhonebookContact();
            contact.guid = existing != null ? existing.guid : nextGuid++;
            contact.luid = luid;
            readEntries(item, contact, prefix);
            book.put(contact.guid, contact);
            JsonObject pair = new JsonObject();
            pair.addProperty("luid", luid);
            pair.addProperty("guid", contact.guid);
            answered.add(pair);
        }
        JsonObject reply = new JsonObject();
        reply.add("contact_entry", answered);
        c.reply(200, reply);
    }

    private static void readEntries(JsonObject item, PhonebookContact contact, String prefix) {
        JsonArray entries = item.has("entries") && item.get("entries").isJsonArray()
                ? item.getAsJsonArray("entries") : new JsonArray();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            int category = (int) num(entry, 0, "_category", "category");
            String value = str(entry, "_value", str(entry, "value", null));
            if (isEmpty(value)) {
                continue;
            }
            switch (category) {
                case 1:
                    addNumber(contact, pnvNumber(value, prefix));
                    break;
                case 2:
                    contact.emails.add(value);
                    break;
                case 3:
                    contact.firstName = value;
                    break;
                case 4:
                    contact.lastName = value;
                    break;
                case 5:
                    contact.name = value;
                    break;
                default:
            }
        }
        for (String key : new String[]{"numbersList", "numbers"}) {
            if (item.has(key) && item.get(key).isJsonArray()) {
                for (JsonElement number : item.getAsJsonArray(key)) {
                    addNumber(contact, pnvNumber(number.getAsString(), prefix));
                }
            }
        }
    }

    private static void addNumber(PhonebookContact contact, String number) {
        String d = digits(number);
        if (!d.isEmpty() && !contact.numbers.contains(d)) {
            contact.numbers.add(d);
        }
    }

    private static boolean holds(PhonebookContact contact, String number) {
        for (String held : contact.numbers) {
            if (sameNumber(held, number)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ graph of who holds whom

    /** A phonebook number as a node: the registered user it matches, else itself. */
    private String node(String number) {
        String owner = findKey(phonebooks.keySet(), number);
        if (owner == null) {
            owner = findKey(users.keySet(), number);
        }
        return owner != null ? owner : number;
    }

    /** Undirected: a holds b in an uploaded phonebook, or b holds a. */
    private Map<String, Set<String>> graph() {
        Map<String, Set<String>> edges = new HashMap<>();
        for (Map.Entry<String, Map<Long, PhonebookContact>> book : phonebooks.entrySet()) {
            for (PhonebookContact contact : book.getValue().values()) {
                for (String number : contact.numbers) {
                    String other = node(number);
                    if (!other.equals(book.getKey())) {
                        edges.computeIfAbsent(book.getKey(), k -> new LinkedHashSet<>()).add(other);
                        edges.computeIfAbsent(other, k -> new LinkedHashSet<>()).add(book.getKey());
                    }
                }
            }
        }
        return edges;
    }

    /** Hops from the start to every node within MAX_HOPS (breadth-first). */
    private static Map<String, Integer> distances(Map<String, Set<String>> edges, String start) {
        Map<String, Integer> distance = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        distance.put(start, 0);
        queue.add(start);
        while (!queue.isEmpty()) {
            String at = queue.poll();
            int d = distance.get(at);
            if (d == MAX_HOPS) {
                continue;
            }
            for (String next : edges.getOrDefault(at, new LinkedHashSet<>())) {
                if (!distance.containsKey(next)) {
                    distance.put(next, d + 1);
                    queue.add(next);
                }
            }
        }
        return distance;
    }

    // ------------------------------------------------------------------ name search

    private synchronized void nameSearch(Call c, String own, String name, String offsetText) throws IOException {
        long offset;
        try {
            offset = Long.parseLong(offsetText);
        } catch (NumberFormatException e) {
            c.reply(400, json("error", "bad offset"));
            return;
        }
        String[] words = name.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (offset < 0 || words[0].isEmpty()) {
            c.reply(400, json("error", "bad query"));
            return;
        }
        // only a new search (its first page) counts against the limits
        if (offset == 0) {
            long now = System.currentTimeMillis();
            Deque<Long> times = searches.computeIfAbsent(own, k -> new ArrayDeque<>());
            while (!times.isEmpty() && times.peekFirst() < now - 24 * 60 * 60 * 1000L) {
                times.pollFirst();
            }
            int lastMinute = 0;
            for (long time : times) {
                if (time >= now - 60 * 1000L) {
                    lastMinute++;
                }
            }
            if (times.size() >= searchesPerDay) {
                c.reply(406, json("error", "daily search limit reached"));
                return;
            }
            if (lastMinute >= searchesPerMinute) {
                c.reply(429, json("error", "too many searches, try again in a minute"));
                return;
            }
            times.addLast(now);
        }

        // every name each number is known by: registered names and phonebook names
        Map<String, List<String[]>> known = new LinkedHashMap<>();
        for (UserRecord user : users.values()) {
            if (!join(user.firstName, user.lastName).isEmpty()) {
                known.computeIfAbsent(user.number, k -> new ArrayList<>())
                        .add(new String[]{nullToEmpty(user.firstName), nullToEmpty(user.lastName)});
            }
        }
        for (Map<Long, PhonebookContact> book : phonebooks.values()) {
            for (PhonebookContact contact : book.values()) {
                if (contact.displayName().isEmpty()) {
                    continue;
                }
                for (String number : contact.numbers) {
                    known.computeIfAbsent(node(number), k -> new ArrayList<>()).add(splitName(contact));
                }
            }
        }
        Map<String, Integer> distance = distances(graph(), own);
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> entry : known.entrySet()) {
            String number = entry.getKey();
            if (sameNumber(number, own) || !matchesAny(entry.getValue(), words)) {
                continue;
            }
            JsonObject model = contactModel(number);
            Integer hops = distance.get(number);
            // 1st: in the user's phonebook (or holds the user), 2nd, 3rd and further
            model.addProperty("level", hops == null ? MAX_HOPS : Math.min(hops, MAX_HOPS));
            found.add(model);
        }
        if (found.isEmpty()) {
            c.reply(404, json("error", "no one found by that name"));
            return;
        }
        found.sort(Comparator.comparingInt((JsonObject m) -> m.get("level").getAsInt())
                .thenComparing(m -> (str(m, "firstName", "") + " " + str(m, "lastName", "")).toLowerCase(Locale.ROOT))
                .thenComparing(m -> m.get("phoneNumber").getAsString()));
        if (offset >= found.size()) {
            c.reply(404, json("error", "no more results"));
            return;
        }
        int end = (int) Math.min(found.size(), offset + SEARCH_PAGE);
        JsonArray page = new JsonArray();
        for (JsonObject model : found.subList((int) offset, end)) {
            page.add(model);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("offset", end < found.size() ? end : -1);
        reply.add("contactDetail", page);
        c.reply(200, reply);
    }

    /** Every query word starts a word of one of the names. */
    private static boolean matchesAny(List<String[]> names, String[] words) {
        for (String[] name : names) {
            List<String> parts = Arrays.asList(join(name[0], name[1]).toLowerCase(Locale.ROOT).split("\\s+"));
            boolean all = true;
            for (String word : words) {
                boolean hit = false;
                for (String part : parts) {
                    hit |= part.startsWith(word);
                }
                all &= hit;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ path search

    private static final int PATHS_SHOWN = 3;

    private synchronized void pathSearch(Call c, String own, String targetNumber) throws IOException {
        Map<String, Set<String>> edges = graph();
        String target = node(targetNumber);
        Map<String, Integer> fromOwn = distances(edges, own);
        Integer hops = fromOwn.get(target);
        if (hops == null || hops == 0) {
            c.reply(404, json("error", "no path"));
            return;
        }
        // all shortest paths: walk back from the target through nodes one hop nearer
        List<List<String>> paths = new ArrayList<>();
        collectPaths(edges, fromOwn, target, new ArrayDeque<>(), paths);
        JsonArray shown = new JsonArray();
        for (List<String> path : paths.subList(0, Math.min(PATHS_SHOWN, paths.size()))) {
            JsonArray nodes = new JsonArray();
            for (int i = 0; i < path.size(); i++) {
                JsonObject model = contactModel(path.get(i));
                if (model == null) {
                    model = new JsonObject();
                    model.addProperty("phoneNumber", path.get(i));
                }
                model.addProperty("level", i);
                nodes.add(model);
            }
            shown.add(nodes);
        }
        JsonObject reply = new JsonObject();
        reply.add("paths", shown);
        reply.addProperty("other_paths", paths.size() - shown.size());
        c.reply(200, reply);
    }

    private static void collectPaths(Map<String, Set<String>> edges, Map<String, Integer> distance,
                                     String at, Deque<String> tail, List<List<String>> paths) {
        tail.addFirst(at);
        int d = distance.get(at);
        if (d == 0) {
            paths.add(new ArrayList<>(tail));
        } else {
            for (String previous : edges.getOrDefault(at, new LinkedHashSet<>())) {
                Integer pd = distance.get(previous);
                if (pd != null && pd == d - 1) {
                    collectPaths(edges, distance, previous, tail, paths);
                }
            }
        }
        tail.removeFirst();
    }

    // ------------------------------------------------------------------ avatars

    private synchronized void uploadAvatar(Call c, String number) throws IOException {
        byte[] file = c.multipartFile("file");
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (image == null) {
            c.reply(400, json("error", "part \"file\" must hold an image"));
            return;
        }
        Avatar avatar = new Avatar();
        avatar.data = file;
        avatar.format = file.length > 2 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8 ? "jpeg" : "png";
        avatar.modified = System.currentTimeMillis() / 1000 * 1000;
        avatars.put(number, avatar);
        c.reply(200, json("phone_number", number));
    }

    private void avatar(Call c, String number) throws IOException {
        Avatar avatar;
        synchronized (this) {
            avatar = avatars.get(findKey(avatars.keySet(), number));
        }
        if (avatar == null) {
            c.reply(404, json("error", "no avatar"));
            return;
        }
        String since = c.header("If-Modified-Since");
        c.ex.getResponseHeaders().set("Last-Modified", httpDate(avatar.modified));
        if (since != null) {
            try {
                long sinceMillis = ZonedDateTime.parse(since, HTTP_DATE).toInstant().toEpochMilli();
                if (avatar.modified <= sinceMillis) {
                    c.ex.sendResponseHeaders(304, -1);
                    c.replied = true;
                    return;
                }
            } catch (RuntimeException ignored) {
                // not a date: send the image
            }
        }
        byte[] data = avatar.data;
        if ("true".equals(c.query.get("thumbnail"))) {
            data = scale(ImageIO.read(new ByteArrayInputStream(data)), THUMBNAIL_SIZE, avatar.format);
        }
        c.reply(200, "image/" + avatar.format, data);
    }

    /** Fits the image into size x size, keeping its proportions (never enlarges it). */
    static byte[] scale(BufferedImage image, int size, String format) throws IOException {
        double factor = Math.min(1.0, size / (double) Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(image.getHeight() * factor));
        boolean jpeg = format.equals("jpeg");
        BufferedImage scaled = new BufferedImage(width, height,
                jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, jpeg ? "jpg" : "png", out);
        return out.toByteArray();
    }

    /** The social images of a contact, {phone_number, tokens, images}; kept per number. */
    private synchronized void socialUpload(Call c) throws IOException {
        JsonObject body = c.jsonBody();
        String number = digits(str(body, "phone_number", ""));
        if (number.isEmpty()) {
            c.reply(400, json("error", "phone_number required"));
            return;
        }
        socialImages.computeIfAbsent(number, k -> new ArrayList<>()).add(body);
        c.reply(200, json("phone_number", number));
    }

    // ------------------------------------------------------------------ call logs

    private synchronized void callLog(Call c, String own, List<String> rest) throws IOException {
        List<JsonObject> log = callLogs.computeIfAbsent(own, k -> new ArrayList<>());
        if (rest.isEmpty() && c.is("PUT")) {
            int added = 0;
            for (JsonObject entry : entries(c.jsonBody())) {
                if (find(log, entry) == null) {
                    JsonObject kept = new JsonObject();
                    kept.addProperty("phone_number", digits(str(entry, "phone_number", "")));
                    kept.addProperty("call_time", num(entry, 0, "call_time"));
                    kept.addProperty("call_type", num(entry, 0, "call_type"));
                    kept.addProperty("duration", num(entry, 0, "duration"));
                    copyIfPresent(entry, kept, "first_name");
                    copyIfPresent(entry, kept, "last_name");
                    log.add(kept);
                    added++;
                }
            }
            c.reply(200, json("response", added + " call entries backed up"));
        } else if (rest.isEmpty() && c.is("GET")) {
            long before = parseLong(c.query.get("call_time"), 0);
            int count = (int) parseLong(c.query.get("count"), 20);
            long type = parseLong(c.query.get("call_type"), -1);
            String number = c.query.containsKey("phone_number") ? digits(c.query.get("phone_number")) : null;
            List<JsonObject> page = new ArrayList<>();
            for (JsonObject entry : log) {
                long time = entry.get("call_time").getAsLong();
                if ((before <= 0 || time < before) && typeMatches(entry, type)
                        && (number == null || sameNumber(number, entry.get("phone_number").getAsString()))) {
                    page.add(entry);
                }
            }
            page.sort(Comparator.comparingLong((JsonObject e) -> e.get("call_time").getAsLong()).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject entry : page.subList(0, Math.max(0, Math.min(count, page.size())))) {
                list.add(entry);
            }
            JsonObject reply = new JsonObject();
            reply.add("call_entry", list);
            c.reply(200, reply);
        } else if (rest.size() == 1 && rest.get(0).equals("callentry") && c.is("POST")) {
            int removed = 0;
            for (JsonObject entry : entries(c.jsonBody())) {
                JsonObject kept = find(log, entry);
                if (kept != null) {
                    log.remove(kept);
                    removed++;
                }
            }
            c.reply(200, json("response", removed + " call entries deleted"));
        } else if (c.is("DELETE") && (rest.isEmpty() || rest.size() == 2)) {
            int before = log.size();
            if (rest.isEmpty()) {
                log.clear();
            } else if (rest.get(0).equals("phonenumber")) {
                String number = digits(rest.get(1));
                log.removeIf(e -> sameNumber(number, e.get("phone_number").getAsString()));
            } else if (rest.get(0).equals("calltype")) {
                long type = parseLong(rest.get(1), -1);
                log.removeIf(e -> typeMatches(e, type));
            } else {
                notFound(c);
                return;
            }
            c.reply(200, json("response", (before - log.size()) + " call entries deleted"));
        } else {
            notFound(c);
        }
    }

    private static List<JsonObject> entries(JsonObject body) {
        List<JsonObject> list = new ArrayList<>();
        if (body.has("call_entry") && body.get("call_entry").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("call_entry")) {
                if (element.isJsonObject()) {
                    list.add(element.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** The kept entry with the same time, type and number. */
    private static JsonObject find(List<JsonObject> log, JsonObject entry) {
        long time = num(entry, 0, "call_time");
        long type = num(entry, 0, "call_type");
        String number = digits(str(entry, "phone_number", ""));
        for (JsonObject kept : log) {
            if (kept.get("call_time").getAsLong() == time && kept.get("call_type").getAsLong() == type
                    && sameNumber(number, kept.get("phone_number").getAsString())) {
                return kept;
            }
        }
        return null;
    }

    /** -1 = every type; 7 = calls from numbers without a name (the app's "unknown" filter). */
    private static boolean typeMatches(JsonObject entry, long type) {
        if (type == 7) {
            return join(str(entry, "first_name", null), str(entry, "last_name", null)).isEmpty();
        }
        return type < 0 || entry.get("call_type").getAsLong() == type;
    }

    private static void copyIfPresent(JsonObject from, JsonObject to, String key) {
        String value = str(from, key, null);
        if (!isEmpty(value)) {
            to.addProperty(key, value);
        }
    }

    // ------------------------------------------------------------------ stat logs

    private synchronized void statLog(Call c) throws IOException {
        if (!c.is("POST") || c.path.size() < 2) {
            notFound(c);
            return;
        }
        String value = c.header("Authorization");
        Token token = value == null ? null : tokens.get(value.trim());
        JsonObject entry = new JsonObject();
        entry.addProperty("type", c.path.get(1));
        entry.addProperty("param", c.path.size() > 2 ? String.join("/", c.path.subList(2, c.path.size())) : null);
        entry.addProperty("number", token != null ? token.number : null);
        entry.addProperty("time", System.currentTimeMillis());
        entry.add("values", c.jsonBody());
        statLogs.add(entry);
        JsonObject reply = new JsonObject();
        reply.addProperty("logged", c.path.get(1));
        reply.addProperty("count", statLogs.size());
        c.reply(200, reply);
    }

    // ------------------------------------------------------------------ carrier branding

    /** Side in pixels of the branding image per screen density. */
    private static int brandingSize(String density) {
        switch (density == null ? "" : density) {
            case "ldpi":
                return 36;
            case "hdpi":
                return 72;
            case "xhdpi":
                return 96;
            case "xxhdpi":
                return 144;
            case "xxxhdpi":
                return 192;
            default:
                return 48;
        }
    }

    /** Replies the URL of the branding image of the caller's carrier (by registered country). */
    private synchronized void brandingUrl(Call c) throws IOException {
        String density = c.query.getOrDefault("res", "mdpi").replaceAll("[^a-z]", "");
        UserRecord user = users.get(c.token.number);
        String carrier = user != null && !isEmpty(user.countryCode)
                ? user.countryCode.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") : "default";
        String url = brandingUrl() + "/brand_" + carrier + "_" + (density.isEmpty() ? "mdpi" : density) + ".png";
        if ("false".equals(c.query.get("redirect"))) {
            c.reply(200, "text/plain; charset=utf-8", url.getBytes(StandardCharsets.UTF_8));
        } else {
            c.ex.getResponseHeaders().set("Location", url);
            c.ex.sendResponseHeaders(302, -1);
            c.replied = true;
        }
    }

    /** brand_{carrier}_{density}.png: a generated badge, coloured by carrier, sized by density. */
    private void brandingImage(Call c, String file) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("brand_([a-z0-9]+)_([a-z]+)\\.png").matcher(file);
        if (!m.matches()) {
            notFound(c);
            return;
        }
        int size = brandingSize(m.group(2));
        int hash = m.group(1).hashCode();
        Color colour = Color.getHSBColor((hash & 0xff) / 255f, 0.6f, 0.85f);
        BufferedImage image = new BufferedImage(size * 2, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colour);
        g.fillRoundRect(0, 0, size * 2, size, size / 2, size / 2);
        g.setColor(Color.WHITE);
        int bars = 2 + ((hash >>> 8) & 3);
        for (int i = 0; i < bars; i++) {
            int barHeight = size * (i + 1) / (bars + 1);
            g.fillRect(size / 4 + i * size / 3, size * 7 / 8 - barHeight, size / 5, barHeight);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        c.reply(200, "image/png", out.toByteArray());
    }

    // ------------------------------------------------------------------ verification

    /** Numbers as the verification service keys them: digits with the country prefix. */
    private static String pnvNumber(String mobileNo, String countryCode) {
        String d = digits(mobileNo);
        String trimmed = mobileNo == null ? "" : mobileNo.trim();
        if (trimmed.startsWith("+")) {
            return d;
        }
        if (trimmed.startsWith("00")) {
            return d.substring(2);
        }
        return digits(countryCode) + d.replaceFirst("^0+", "");
    }

    /** The app's sign: md5(md5("mobileNo=..&countryCode=..&t=" + UTC time) + salt). */
    static String sign(String mobileNo, String countryCode, long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return md5(md5("mobileNo=" + mobileNo + "&countryCode=" + countryCode + "&t="
                + format.format(new Date(time))) + PNV_SALT).trim();
    }

    private synchronized void requestOtp(Call c) throws IOException {
        Map<String, String> form = c.formBody();
        String mobileNo = form.get("mobileNo");
        String countryCode = form.get("countryCode");
        String type = form.getOrDefault("requestType", "sms");
        long time = parseLong(form.get("t"), -1);
        if (isEmpty(mobileNo) || isEmpty(countryCode) || time < 0) {
            c.reply(200, result(false, "mobileNo, countryCode and t are required"));
            return;
        }
        if (!sign(mobileNo, countryCode, time).equals(form.get("sign"))) {
            c.reply(200, result(false, "invalid signature"));
            return;
        }
        String number = pnvNumber(mobileNo, countryCode);
        long now = System.currentTimeMillis();
        Deque<Long> times = otpRequests.computeIfAbsent(number + "/" + type, k -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() < now - OTP_PERIOD) {
            times.pollFirst();
        }
        if (times.size() >= OTP_LIMIT) {
            c.reply(200, result(false, LIMIT_MESSAGE));
            return;
        }
        times.addLast(now);
        Code code = new Code();
        code.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        code.sign = form.get("sign");
        code.issuedAt = now;
        codes.put(number, code);
        c.reply(200, result(true, "call".equals(type) ? "a call will tell the code" : "the code was sent by SMS"));
    }

    private synchronized void verifyOtp(Call c) throws IOException {
        Map<String, String> form = c.formBody();
        String mobileNo = form.get("mobileNo");
        String key = isEmpty(mobileNo) ? null
                : findKey(codes.keySet(), pnvNumber(mobileNo, form.getOrDefault("countryCode", "")));
        Code code = key == null ? null : codes.get(key);
        boolean ok = false;
        String message;
        if (code == null) {
            message = "no code was requested for this number";
        } else if (System.currentTimeMillis() - code.issuedAt > CODE_LIFETIME) {
            codes.remove(key);
            message = "the code has expired";
        } else if (!code.sign.equals(form.get("sign"))) {
            message = "the request does not belong to the code's request";
        } else if (code.code.equals(form.get("otp"))) {
            codes.remove(key);
            ok = true;
            message = "verified";
        } else {
            if (++code.tries >= CODE_TRIES) {
                codes.remove(key);
            }
            message = "wrong code";
        }
        c.reply(200, result(ok, message));
    }

    private static JsonObject result(boolean ok, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", ok);
        reply.addProperty("message", message);
        return reply;
    }

    // ------------------------------------------------------------------ ads

    /**
     * One object per provider, each zone the app reads; Tapsell serves where Google's ads do not
     * (Iran), Google everywhere else. The version follows the content.
     */
    private void adsConfig(Call c) throws IOException {
        String cc = c.query.getOrDefault("cc", "").toUpperCase(Locale.ROOT);
        if (isEmpty(c.header("key"))) {
            c.reply(403, json("error", "key header required"));
            return;
        }
        if (!cc.matches("[A-Z]{2}")) {
            c.reply(400, json("error", "cc must be a two-letter country code"));
            return;
        }
        boolean iran = cc.equals("IR");
        JsonObject config = new JsonObject();
        for (int p = 0; p < AD_PROVIDERS.length; p++) {
            boolean google = p == 0;
            boolean enabled = google != iran;
            JsonObject provider = new JsonObject();
            int unit = 1;
            for (String zone : AD_ZONES) {
                provider.add(zone, adZone(google, p, unit++, enabled, zone.endsWith("interstitial") ? 3 : 0, 0));
            }
            for (String zone : AD_LIST_ZONES) {
                JsonArray list = new JsonArray();
                for (int position = 3; position <= 13; position += 5) {
                    list.add(adZone(google, p, unit++, enabled, 0, position));
                }
                provider.add(zone, list);
            }
            config.add(AD_PROVIDERS[p], provider);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("version", md5(config.toString()).substring(0, 8));
        for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
            reply.add(entry.getKey(), entry.getValue());
        }
        c.reply(200, reply);
    }

    private static JsonObject adZone(boolean google, int provider, int unit, boolean enabled, int clicks, int position) {
        JsonObject zone = new JsonObject();
        zone.addProperty("gaduId", google
                ? String.format(Locale.ROOT, "ca-app-pub-0000000000000000/%010d", unit)
                : String.format(Locale.ROOT, "%024x", provider * 1000L + unit));
        zone.addProperty("conectiontype", 0);
        zone.addProperty("isenable", enabled);
        zone.addProperty("click_count", clicks);
        zone.addProperty("position", position);
        zone.addProperty("log", enabled);
        return zone;
    }

    /** The ads log: apl, p (provider), adid, did, cc, eml, ph, nor (requests since last log). */
    private synchronized void adsLog(Call c) throws IOException {
        Map<String, String> entry = new LinkedHashMap<>(c.rawQuery);
        if (isEmpty(entry.get("p")) || isEmpty(entry.get("adid"))) {
            c.reply(400, "text/plain; charset=utf-8", "p and adid required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        entry.put("time", String.valueOf(System.currentTimeMillis()));
        adsLog.add(entry);
        c.reply(200, "text/plain; charset=utf-8", ("logged " + adsLog.size()).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One request: method, decoded path segments, query, headers and body. */
    static final class Call {
        final HttpExchange ex;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query;
        /** The query with '+' kept as '+' (the ads log puts raw numbers in it). */
        final Map<String, String> rawQuery;
        final byte[] body;
        Token token;
        boolean replied;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            for (String segment : ex.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment, true));
                }
            }
            String rawQueryText = ex.getRequestURI().getRawQuery();
            query = parseForm(rawQueryText, false);
            rawQuery = parseForm(rawQueryText, true);
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                body = out.toByteArray();
            }
        }

        boolean is(String method) {
            return ex.getRequestMethod().equalsIgnoreCase(method);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8).trim();
        }

        JsonObject jsonBody() {
            String text = text();
            if (text.startsWith("{")) {
                try {
                    return JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException ignored) {
                    // not JSON after all
                }
            }
            JsonObject object = new JsonObject();
            for (Map.Entry<String, String> pair : parseForm(text, false).entrySet()) {
                object.addProperty(pair.getKey(), pair.getValue());
            }
            return object;
        }

        /** A bare JSON array, or the named (else the first) array of a JSON object. */
        JsonArray jsonArrayBody(String name) {
            try {
                JsonElement element = JsonParser.parseString(text());
                if (element.isJsonArray()) {
                    return element.getAsJsonArray();
                }
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    if (object.has(name) && object.get(name).isJsonArray()) {
                        return object.getAsJsonArray(name);
                    }
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        if (entry.getValue().isJsonArray()) {
                            return entry.getValue().getAsJsonArray();
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // not JSON
            }
            return null;
        }

        Map<String, String> formBody() {
            String text = text();
            if (text.startsWith("{")) {
                Map<String, String> map = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : jsonBody().entrySet()) {
                    map.put(entry.getKey(), entry.getValue().isJsonPrimitive()
                            ? entry.getValue().getAsString() : entry.getValue().toString());
                }
                return map;
            }
            return parseForm(text, false);
        }

        /** The bytes of the named part of a multipart/form-data body, or null. */
        byte[] multipartFile(String name) {
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) {
                return null;
            }
            String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (headersEnd < 0 || next < 0) {
                    return null;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                if (headers.matches("(?is).*content-disposition:[^\\r\\n]*\\bname=\"?" + java.util.regex.Pattern.quote(name) + "\"?(;|\\s|$).*")) {
                    return Arrays.copyOfRange(body, headersEnd + 4, next);
                }
                start = next + 2;
            }
            return null;
        }

        void reply(int status, JsonObject object) throws IOException {
            reply(status, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
        }

        void reply(int status, String type, byte[] data) throws IOException {
            StubServer.reply(ex, status, type, data);
            replied = true;
        }
    }

    private static void reply(HttpExchange ex, int status, JsonObject object) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static void notFound(Call c) throws IOException {
        c.reply(404, json("error", "no such call: " + c.ex.getRequestMethod() + " " + c.ex.getRequestURI().getPath()));
    }

    // ------------------------------------------------------------------ small helpers

    static JsonObject json(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    static String str(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? fallback : value.getAsString();
    }

    /** The first of the keys that holds a number (or numeric text). */
    static long num(JsonObject object, long fallback, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value != null && value.isJsonPrimitive()) {
                try {
                    return value.getAsLong();
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    static long parseLong(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty() || text.equals("null");
    }

    static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    static String join(String first, String last) {
        return (nullToEmpty(first).trim() + " " + nullToEmpty(last).trim()).trim();
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /** Same number: equal digits, or one ends with the other's 7+ digits (local vs full form). */
    static boolean sameNumber(String a, String b) {
        String x = digits(a).replaceFirst("^0+", "");
        String y = digits(b).replaceFirst("^0+", "");
        if (x.equals(y)) {
            return !x.isEmpty();
        }
        String shorter = x.length() < y.length() ? x : y;
        String longer = shorter == x ? y : x;
        return shorter.length() >= 7 && longer.endsWith(shorter);
    }

    /** The key that is the same number, or null. */
    static String findKey(Iterable<String> keys, String number) {
        String near = null;
        for (String key : keys) {
            if (key.equals(number)) {
                return key;
            }
            if (near == null && sameNumber(key, number)) {
                near = key;
            }
        }
        return near;
    }

    static Map<String, String> parseForm(String text, boolean keepPlus) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), keepPlus);
            map.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1), keepPlus));
        }
        return map;
    }

    static String decode(String text, boolean keepPlus) {
        try {
            return URLDecoder.decode(keepPlus ? text.replace("+", "%2B") : text, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return text;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII));
            return hex(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    static String httpDate(long millis) {
        return HTTP_DATE.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }
}
