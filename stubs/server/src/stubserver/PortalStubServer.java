/*
 * PortalStubServer: a stand-in of the hotel portal's REST server, the "/v1/" API that the app
 * reaches through api/RetrofitInterfaces.kt (base URL myPrefs.apiEndPoint, token in X-Api-Key).
 * The real portal can't be reached from here, so the app and its tests talk to this instead. It
 * answers every call of RetrofitInterfaces in the JSON shape api/ApiDataHandler.kt parses for the
 * caller's tag, keeps its state in memory (seeded from portal-seed.json, see data()) and applies
 * writes, so later reads see them. It also serves /images/** (uploaded photos, placeholders) for
 * an envEndPoint of "http://127.0.0.1:<port>". Loopback only; no persistence.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalStubServer {

    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern SEED_DATE = Pattern.compile("@(?:m(-?\\d+)/(\\d+)|(-?\\d+))(?: (\\d{1,2}):(\\d{2}))?");
    private static final Set<Integer> MANAGEMENT_DEPARTMENTS = Set.of(1, 6, 7, 9);
    private static final int MAX_FAILED_LOGINS = 5;
    private static final String[] LOGIN_USER = {"id", "username", "jobtitle_id", "language_id", "user_country_id",
            "department_id", "first_name", "last_name", "email", "phone", "profile_img", "onduty", "company_id", "primary_property_id"};
    private static final String[] EMPLOYEE = {"id", "first_name", "last_name", "suffix", "biography", "profile_img", "email",
            "phone", "department_id", "jobtitle_id", "DOB", "employment_start", "user_country_id"};
    private static final Set<String> USER_COLUMNS = Set.of("id", "username", "first_name", "last_name", "suffix", "email", "phone",
            "profile_img", "onduty", "active", "department_id", "jobtitle_id", "language_id", "user_country_id", "company_id",
            "primary_property_id", "biography", "DOB", "employment_start");

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** An answer other than 200: status code and message. */
    @SuppressWarnings("serial")
    private static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    /** One request: path segments after /v1/, query, body, and the user of the X-Api-Key token. */
    private record Req(String[] seg, Map<String, String> q, JsonObject body, JsonObject user) {
        int id(int i) { return Integer.parseInt(seg[i]); }
    }

    private PortalStubServer(int port) throws IOException {
        data = loadSeed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port), seeded from portal-seed.json. */
    public static PortalStubServer start(int port) throws IOException { return new PortalStubServer(port); }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/v1/"; }

    public void stop() { http.stop(0); }

    /** The live state (users, properties, desklogs, tokens...); synchronize on it to change it while serving. */
    public JsonObject data() { return data; }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    // ------------------------------------------------------------------ plumbing

    private static JsonObject loadSeed() throws IOException {
        try (InputStream in = PortalStubServer.class.getResourceAsStream("portal-seed.json")) {
            if (in == null) throw new IOException("portal-seed.json not found next to PortalStubServer");
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<Integer, ZoneId> zones = new HashMap<>();
            for (JsonElement p : seed.getAsJsonArray("properties"))
                zones.put(i(p.getAsJsonObject(), "id"), ZoneId.of(s(p.getAsJsonObject(), "time_zone_name")));
            return resolveDates(seed, zones, zones.get(i(seed.getAsJsonArray("properties").get(0).getAsJsonObject(), "id"))).getAsJsonObject();
        }
    }

    /**
     * Replaces "@<days>[ HH:mm]" and "@m<months>/<day>[ HH:mm]" strings with dates relative to today,
     * today in the zone of the row's property (the first property's for rows of none), as the app counts it.
     */
    private static JsonElement resolveDates(JsonElement e, Map<Integer, ZoneId> zones, ZoneId zone) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("property_id") && zones.containsKey(i(o, "property_id"))) zone = zones.get(i(o, "property_id"));
            for (String k : new ArrayList<>(o.keySet())) o.add(k, resolveDates(o.get(k), zones, zone));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i), zones, zone));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = SEED_DATE.matcher(e.getAsString());
            if (!m.matches()) return e;
            LocalDate day;
            if (m.group(1) != null) {
                YearMonth ym = YearMonth.now(zone).plusMonths(Integer.parseInt(m.group(1)));
                day = ym.atDay(Math.min(Integer.parseInt(m.group(2)), ym.lengthOfMonth()));
            } else day = LocalDate.now(zone).plusDays(Integer.parseInt(m.group(3)));
            return new JsonPrimitive(m.group(4) == null ? day.toString()
                    : day.atTime(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))).format(DT));
        }
        return e;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") && ex.getRequestMethod().equals("GET")) { serveImage(ex, path.toLowerCase()); return; }
            if (!path.startsWith("/v1/")) throw new ApiError(404, "not found");
            // "PUT users/#": the method, then the path with numeric segments (ids, "1,2") as "#"
            String[] seg = path.substring(4).split("/");
            StringBuilder shape = new StringBuilder(ex.getRequestMethod()).append(' ');
            for (int i = 0; i < seg.length; i++) shape.append(i > 0 ? "/" : "").append(seg[i].matches("[0-9,]+") ? "#" : seg[i]);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            JsonObject body = readBody(ex);
            synchronized (data) { out = route(shape.toString(), ex.getRequestHeaders().getFirst("X-Api-Key"), seg, q, body); }
        } catch (ApiError e) {
            code = e.code;
            out = obj("error", e.getMessage());
        } catch (NumberFormatException | JsonParseException | DateTimeParseException | IllegalStateException e) {
            code = 400;
            out = obj("error", "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            out = obj("error", String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.getResponseHeaders().set("Vary", "X-Api-Key");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** JSON bodies (all @Body parameters, Gson) and form bodies (@FormUrlEncoded, unused today). */
    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = new JsonObject();
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("x-www-form-urlencoded"))
            form(text).forEach(body::addProperty);
        else if (!text.isBlank()) {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) throw new ApiError(400, "body must be a JSON object");
            body = e.getAsJsonObject();
        }
        return body;
    }

    private JsonElement route(String shape, String token, String[] seg, Map<String, String> q, JsonObject b) {
        if (shape.equals("POST gateway/mobile_login")) return login(b);
        if (shape.equals("GET mobile_release_versions")) return releases(q);
        JsonObject user = token == null ? null : find("users", intOr(tokens().get(token), -1));
        if (user == null) throw new ApiError(401, "missing or unknown X-Api-Key");
        Req r = new Req(seg, q, b, user);
        // an inactive user may still read his own profile: the app logs out on active != 1
        if (i(user, "active") != 1 && !(shape.equals("GET users/#") && r.id(1) == i(user, "id")))
            throw new ApiError(401, "user is inactive");
        switch (shape) {
            case "POST gateway/mobile_logout": tokens().remove(token); return ok();
            case "PUT gateway/updateProperty": return updateProperty(r);
            case "PUT gateway/updateLanguage": user.addProperty("language_id", Integer.parseInt(need(b, "language_id"))); return ok();
            case "GET gateway/mobile_calendar": return calendarMonth(r);
            case "GET users/#": return profile(r);
            case "POST users/#/preferences": return preferences(r);
            case "PUT users/#": return updateProfile(r);
            case "PUT users/profile/photo": return photo(r);
            case "POST devices/login": return createDevice(r);
            case "DELETE devices/#": return deleteDevice(r);
            case "POST login":
                if (!need(b, "username").equalsIgnoreCase(s(user, "username")) || !sha1(need(b, "password")).equals(s(user, "password_sha1")))
                    throw new ApiError(401, "wrong password");
                return ok();
            case "POST agreements/#/accept": return acceptAgreements(r);
            case "GET agreements/#": return wrap(pick(mustFind("agreements", r.id(1)), "id", "name", "content"));
            case "POST onboarding/version": user.addProperty("onboarding_version", Integer.parseInt(need(b, "version"))); return ok();
            case "GET workorders": return list(r, "workorders", o -> pick(o, "id", "discription", "startdate"));
            case "GET desklogs/by_reply": return deskLogs(r);
            case "GET desklogs/#": return wrap(deskLogOut(visible(r, mustFind("desklogs", r.id(1))), zone(r)));
            case "POST desklogs": return postDeskLog(r);
            case "POST desklogs/#/read": markRead(visible(r, mustFind("desklogs", r.id(1))), i(user, "id")); return ok();
            case "POST desklogs/#/reply": return reply(r);
            case "GET news": return list(r, "news", this::newsOut);
            case "GET news/#": return wrap(newsOut(visible(r, mustFind("news", r.id(1)))));
            case "GET calendars/#": return wrap(calendarOut(visibleEvent(r, mustFind("calendars", r.id(1)))));
            case "GET directory/employees": return employees(r);
            case "GET directory/employees/#": return wrap(employeeOut(activeUser(r.id(2))));
            case "GET directory/properties": return directoryProperties();
            case "GET directory/properties/#": return wrap(propertyOut(mustFind("properties", r.id(2))));
            case "GET directory/vendors": return list(r, "vendors", this::vendorOut);
            case "GET directory/vendors/#": return wrap(vendorOut(visible(r, mustFind("vendors", r.id(2)))));
            default: throw new ApiError(404, "no route " + shape);
        }
    }

    // ------------------------------------------------------------------ gateway

    private JsonElement login(JsonObject b) {
        String username = need(b, "username"), hashed = s(b, "hashed_password"), plain = s(b, "password");
        JsonObject user;
        if (username.startsWith("@") && plain != null && plain.contains("|")) {
            // impersonation: "@<user>" with password "<manager username>|<manager password>"
            JsonObject admin = userByName(plain.substring(0, plain.indexOf('|')));
            if (admin == null || !isManagement(admin) || !sha1(plain.substring(plain.indexOf('|') + 1)).equals(s(admin, "password_sha1")))
                throw new ApiError(401, "invalid credentials");
            user = userByName(username.substring(1));
            if (user == null) throw new ApiError(401, "invalid credentials");
        } else {
            user = userByName(username);
            if (user == null) throw new ApiError(401, "invalid credentials");
            if (bool(user, "locked")) throw new ApiError(429, "account locked");
            // hashed_password: SHA-1 of the password, or (token login) a token issued to this user
            boolean ok = hashed != null && (hashed.equalsIgnoreCase(s(user, "password_sha1")) || i(user, "id") == intOr(tokens().get(hashed), -1));
            if (!ok) {
                int failed = intOr(user.get("failed_logins"), 0) + 1;
                user.addProperty("failed_logins", failed);
                if (failed >= MAX_FAILED_LOGINS) user.addProperty("locked", true);
                throw new ApiError(401, "invalid credentials");
            }
        }
        if (i(user, "active") != 1) throw new ApiError(401, "user is inactive");
        user.addProperty("failed_logins", 0);
        JsonArray properties = new JsonArray();
        for (JsonElement p : user.getAsJsonArray("properties")) {
            JsonObject prop = find("properties", p.getAsInt());
            if (prop != null) properties.add(pick(prop, "id", "name", "brand_icon", "time_zone_name"));
        }
        String token = newToken(), udid = s(b, "udid");
        tokens().addProperty(token, i(user, "id"));
        JsonObject device = null;
        for (JsonElement d : data.getAsJsonArray("devices"))
            if (udid != null && !udid.isEmpty() && udid.equals(s(d.getAsJsonObject(), "udid"))) device = d.getAsJsonObject();
        if (device == null) device = find("devices", intOr(user.get("device_id"), -1));
        JsonArray pending = new JsonArray();
        for (JsonElement a : data.getAsJsonArray("agreements"))
            if (!user.getAsJsonArray("accepted_agreements").contains(a.getAsJsonObject().get("id")))
                pending.add("id".equals(s(b, "limit_agreements")) ? pick(a.getAsJsonObject(), "id") : pick(a.getAsJsonObject(), "id", "name"));
        int current = currentProperty(user);
        return obj("device_registered", device == null ? "false" : String.valueOf(i(device, "id")), "token", token,
                "current_property", current, "onboarding_version", i(user, "onboarding_version"),
                "preferences", user.getAsJsonArray("preferences").deepCopy(), "properties", properties, "agreements", pending,
                "apps", apps(user, current), "user", pick(user, LOGIN_USER));
    }

    private JsonElement updateProperty(Req r) {
        int pid = Integer.parseInt(need(r.body, "primary_property_id"));
        if (!hasProperty(r.user, pid) || find("properties", pid) == null) throw new ApiError(403, "property not available to user");
        r.user.addProperty("current_property", pid);
        return obj("current_property", pid, "apps", apps(r.user, pid));
    }

    private JsonArray apps(JsonObject user, int propertyId) {
        JsonArray out = new JsonArray();
        JsonObject property = find("properties", propertyId);
        if (property != null) for (JsonElement id : property.getAsJsonArray("apps")) {
            JsonObject app = find("apps", id.getAsInt());
            if (app != null && (!bool(app, "management_only") || isManagement(user)))
                out.add(pick(app, "id", "name", "short_name", "url_mobile"));
        }
        return out;
    }

    private JsonElement releases(Map<String, String> q) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("mobile_release_versions"))
            if (q.get("os") == null || q.get("os").equalsIgnoreCase(s(e.getAsJsonObject(), "os"))) rows.add(e.getAsJsonObject());
        return page(sorted(rows, q.getOrDefault("order_by", "version_code DESC")), 1, intOr(q.get("limit"), 100), o -> o);
    }

    // ------------------------------------------------------------------ users, devices, agreements

    private JsonElement profile(Req r) {
        JsonObject user = mustFind("users", r.id(1)), out = new JsonObject();
        for (String c : r.q.getOrDefault("columns", "id,username,first_name,last_name,email,phone,onduty,active,profile_img").split(","))
            if (USER_COLUMNS.contains(c.trim())) out.add(c.trim(), orNull(user.get(c.trim())));
        return wrap(out);
    }

    private JsonElement preferences(Req r) {
        if (r.id(1) != i(r.user, "id")) throw new ApiError(403, "not your preferences");
        int pid = Integer.parseInt(need(r.body, "preference_id"));
        String value = need(r.body, "value");
        if (pid == 1 && !value.matches("[0-3]")) throw new ApiError(400, "on-duty preference is 0..3");
        if (pid == 2 && find("apps", Integer.parseInt(value)) == null) throw new ApiError(400, "no such app");
        if (pid != 1 && pid != 2) throw new ApiError(400, "unknown preference");
        JsonArray prefs = r.user.getAsJsonArray("preferences");
        for (JsonElement e : prefs) if (i(e.getAsJsonObject(), "id") == pid) { prefs.remove(e); break; }
        prefs.add(obj("id", pid, "value", value));
        return ok();
    }

    private JsonElement updateProfile(Req r) {
        JsonObject target = mustFind("users", r.id(1)), b = r.body;
        if (target != r.user && !isManagement(r.user)) throw new ApiError(403, "not your profile");
        if (b.has("email") && !need(b, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "invalid email");
        if (b.has("password") && need(b, "password").isBlank()) throw new ApiError(400, "empty password");
        boolean changed = false;
        for (String k : List.of("onduty", "email", "phone", "user_country_id", "password")) {
            if (!b.has(k)) continue;
            String v = need(b, k);
            switch (k) {
                case "onduty" -> target.addProperty(k, v.equals("1") ? 1 : 0);
                case "user_country_id" -> target.addProperty(k, Integer.parseInt(v));
                case "password" -> target.addProperty("password_sha1", sha1(v));
                default -> target.addProperty(k, v);
            }
            changed = true;
        }
        if (!changed) throw new ApiError(400, "nothing to update");
        return ok();
    }

    private JsonElement photo(Req r) {
        String text = need(r.body, "profile_img");
        byte[] bytes;
        int at = text.indexOf("base64,");
        try { bytes = Base64.getMimeDecoder().decode(text.substring(at < 0 ? 0 : at + 7)); }
        catch (IllegalArgumentException e) { throw new ApiError(400, "profile_img is not Base64"); }
        String ext = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "png"
                : bytes.length > 3 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8 ? "jpg" : null;
        if (ext == null) throw new ApiError(400, "profile_img is not a PNG or JPEG image");
        int n = intOr(r.user.get("photo_count"), 0) + 1;
        String path = "images/profiles/user_" + i(r.user, "id") + "_" + n + "." + ext;
        images.put("/" + path, bytes);
        r.user.addProperty("photo_count", n);
        r.user.addProperty("profile_img", path);
        return wrap(obj("profile_img", path, "thumb", obj("profile_img", path)));
    }

    private JsonElement createDevice(Req r) {
        String udid = r.body.has("udid") ? need(r.body, "udid") : "";
        JsonObject device = null;
        for (JsonElement d : data.getAsJsonArray("devices"))
            if (!udid.isEmpty() && udid.equals(s(d.getAsJsonObject(), "udid"))) device = d.getAsJsonObject();
        if (device == null) data.getAsJsonArray("devices").add(device = obj("id", nextId("devices")));
        for (String k : r.body.keySet()) if (!k.equals("id")) device.add(k, r.body.get(k));
        device.addProperty("owner", i(r.user, "id"));
        r.user.addProperty("device_id", i(device, "id"));
        return wrap(pick(device, "id"));
    }

    private JsonElement deleteDevice(Req r) {
        JsonObject device = mustFind("devices", r.id(1));
        if (i(device, "owner") != i(r.user, "id") && !isManagement(r.user)) throw new ApiError(403, "not your device");
        data.getAsJsonArray("devices").remove(device);
        for (JsonElement u : data.getAsJsonArray("users"))
            if (intOr(u.getAsJsonObject().get("device_id"), -1) == i(device, "id")) u.getAsJsonObject().add("device_id", JsonNull.INSTANCE);
        return ok();
    }

    private JsonElement acceptAgreements(Req r) {
        JsonArray accepted = r.user.getAsJsonArray("accepted_agreements");
        for (String id : r.seg[1].split(",")) {
            if (id.isEmpty()) continue;
            JsonPrimitive p = new JsonPrimitive(i(mustFind("agreements", Integer.parseInt(id)), "id"));
            if (!accepted.contains(p)) accepted.add(p);
        }
        return ok();
    }

    // ------------------------------------------------------------------ desk logs

    /** by_reply: ?active, ?filter_property, ?filter_date "from,to" / "from" ("0" = open), newest activity first, paged. */
    private JsonElement deskLogs(Req r) {
        int pid = propertyParam(r, "filter_property"), active = intOr(r.q.get("active"), 1);
        String[] range = r.q.getOrDefault("filter_date", "").split(",", -1);
        String from = bound(range[0]), to = range.length > 1 ? bound(range[1]) : null;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("desklogs")) {
            JsonObject log = e.getAsJsonObject();
            String day = s(log, "startdate").substring(0, 10);
            if (i(log, "property_id") == pid && i(log, "active") == active && (from == null || day.compareTo(from) >= 0)
                    && (to == null || day.compareTo(to) <= 0)) rows.add(log);
        }
        rows.sort(Comparator.comparing(PortalStubServer::lastActivity).thenComparing(o -> i(o, "id")).reversed());
        ZoneId zone = zone(r);
        return page(rows, intOr(r.q.get("page"), 1), intOr(r.q.get("limit"), 30), o -> deskLogOut(o, zone));
    }

    private static String bound(String date) {
        return date.isBlank() || date.equals("0") ? null : LocalDate.parse(date.trim()).toString();
    }

    private static String lastActivity(JsonObject log) {
        String last = s(log, "postdate");
        for (JsonElement rep : log.getAsJsonArray("replies"))
            if (s(rep.getAsJsonObject(), "postdate").compareTo(last) > 0) last = s(rep.getAsJsonObject(), "postdate");
        return last;
    }

    /** Stored times are the property's wall-clock times; ?time_zone converts them. */
    private JsonObject deskLogOut(JsonObject log, ZoneId zone) {
        ZoneId home = propertyZone(i(log, "property_id"));
        JsonObject out = pick(log, "id", "active", "headline", "body", "complaint_id", "read_by");
        out.add("post_by", poster(i(log, "post_by")));
        out.addProperty("postdate", convert(s(log, "postdate"), home, zone));
        out.addProperty("startdate", convert(s(log, "startdate"), home, zone));
        out.addProperty("last_activity", convert(lastActivity(log), home, zone));
        JsonElement by = log.get("deactivatedby");
        JsonObject deactivated = by == null || by.isJsonNull() ? null : poster(by.getAsInt());
        if (deactivated != null) deactivated.remove("profile_img");
        out.add("deactivatedby", orNull(deactivated));
        JsonArray replies = new JsonArray();
        for (JsonElement e : log.getAsJsonArray("replies")) {
            JsonObject rep = e.getAsJsonObject();
            replies.add(obj("post_by", poster(i(rep, "post_by")), "reply", s(rep, "reply"), "postdate", convert(s(rep, "postdate"), home, zone)));
        }
        out.add("replies", replies);
        return out;
    }

    private JsonElement postDeskLog(Req r) {
        String headline = need(r.body, "headline"), text = need(r.body, "body"), start = need(r.body, "startdate");
        if (headline.isBlank() || text.isBlank()) throw new ApiError(400, "headline and body are required");
        LocalDate startDay = LocalDate.parse(start.length() > 10 ? start.substring(0, 10) : start);
        int pid = currentProperty(r.user), uid = i(r.user, "id");
        JsonArray readBy = new JsonArray();
        readBy.add(uid);
        JsonObject log = obj("id", nextId("desklogs"), "property_id", pid, "active", 1, "headline", headline.trim(),
                "body", text.trim(), "post_by", uid, "postdate", LocalDateTime.now(propertyZone(pid)).format(DT),
                "startdate", startDay.atStartOfDay().format(DT), "deactivatedby", null, "complaint_id", null,
                "read_by", readBy, "replies", new JsonArray());
        data.getAsJsonArray("desklogs").add(log);
        return wrap(pick(log, "id"));
    }

    /** Body {"reply": ["text", ...]} (any key is taken if "reply" is missing); each text becomes a reply. */
    private JsonElement reply(Req r) {
        JsonObject log = visible(r, mustFind("desklogs", r.id(1)));
        if (i(log, "active") != 1) throw new ApiError(403, "desk log is closed");
        List<String> texts = new ArrayList<>();
        for (String k : r.body.has("reply") ? Set.of("reply") : r.body.keySet()) {
            JsonElement v = r.body.get(k);
            for (JsonElement t : v.isJsonArray() ? v.getAsJsonArray() : List.of(v))
                if (t.isJsonPrimitive() && !t.getAsString().isBlank()) texts.add(t.getAsString().trim());
        }
        if (texts.isEmpty()) throw new ApiError(400, "empty reply");
        String now = LocalDateTime.now(propertyZone(i(log, "property_id"))).format(DT);
        for (String t : texts) log.getAsJsonArray("replies").add(obj("post_by", i(r.user, "id"), "reply", t, "postdate", now));
        markRead(log, i(r.user, "id"));
        return ok();
    }

    private static void markRead(JsonObject log, int uid) {
        if (!log.getAsJsonArray("read_by").contains(new JsonPrimitive(uid))) log.getAsJsonArray("read_by").add(uid);
    }

    // ------------------------------------------------------------------ calendar

    /** The month of ?date: one row per occurrence (repeat_id 2 daily, 3 weekly, 4 monthly, 5 yearly) with day_from/day_to. */
    private JsonElement calendarMonth(Req r) {
        int pid = propertyParam(r, "property_id");
        String date = r.q.getOrDefault("date", LocalDate.now().toString());
        YearMonth month = YearMonth.from(LocalDate.parse(date.length() > 10 ? date.substring(0, 10) : date));
        LocalDateTime first = month.atDay(1).atStartOfDay(), last = month.atEndOfMonth().atTime(23, 59, 59);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("calendars")) {
            JsonObject ev = e.getAsJsonObject();
            if (i(ev, "property_id") != pid || !canSee(r.user, ev)) continue;
            LocalDateTime start = LocalDateTime.parse(s(ev, "start"), DT), end = LocalDateTime.parse(s(ev, "end"), DT);
            ChronoUnit unit = switch (i(ev, "repeat_id")) {
                case 2 -> ChronoUnit.DAYS; case 3 -> ChronoUnit.WEEKS; case 4 -> ChronoUnit.MONTHS; case 5 -> ChronoUnit.YEARS;
                default -> null;
            };
            LocalDateTime until = unit == null || s(ev, "repeat_end") == null ? start : LocalDateTime.parse(s(ev, "repeat_end"), DT);
            long length = ChronoUnit.SECONDS.between(start, end);
            for (int k = 0; k < 1000; k++) {
                LocalDateTime from = unit == null ? start : start.plus(k, unit), to = from.plusSeconds(length);
                if (from.isAfter(last) || from.isAfter(until)) break;
                if (!to.isBefore(first)) {
                    JsonObject row = calendarOut(ev);
                    row.addProperty("day_from", from.format(DT));
                    row.addProperty("day_to", to.format(DT));
                    rows.add(row);
                }
                if (unit == null) break;
            }
        }
        rows.sort(Comparator.comparing(o -> s(o, "day_from")));
        return page(rows, 1, Integer.MAX_VALUE, o -> o);
    }

    private JsonObject calendarOut(JsonObject ev) {
        JsonObject out = pick(ev, "id", "name", "description", "privacy", "department_id", "all_day", "type_id", "created",
                "start", "end", "repeat_id", "repeat_end");
        out.addProperty("post_by_name", fullName(i(ev, "post_by")));
        out.addProperty("post_by_profile_img", s(poster(i(ev, "post_by")), "profile_img"));
        return out;
    }

    /** Private events (privacy != 0) are seen by their poster only. */
    private static boolean canSee(JsonObject user, JsonObject ev) { return i(ev, "privacy") == 0 || i(ev, "post_by") == i(user, "id"); }

    private JsonObject visibleEvent(Req r, JsonObject ev) {
        if (!canSee(r.user, ev)) throw new ApiError(404, "no such event");
        return visible(r, ev);
    }

    // ------------------------------------------------------------------ news, directory, lists

    private JsonObject newsOut(JsonObject n) {
        JsonObject out = pick(n, "id", "headline", "postdate", "body", "type_id", "img", "weblink", "post_by");
        int edit = intOr(n.get("edit_by"), 0);
        out.addProperty("post_by_name", fullName(i(n, "post_by")));
        out.addProperty("edit_by", edit);
        out.addProperty("edit_by_name", fullName(edit));
        return out;
    }

    private JsonElement employees(Req r) {
        int pid = propertyParam(r, "property_id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("users"))
            if (i(e.getAsJsonObject(), "active") == 1 && hasProperty(e.getAsJsonObject(), pid)) rows.add(e.getAsJsonObject());
        rows.sort(Comparator.comparing((JsonObject o) -> s(o, "last_name")).thenComparing(o -> s(o, "first_name")));
        return page(rows, 1, Integer.MAX_VALUE, this::employeeOut);
    }

    /** The biography is sent under the requested column name "bio". */
    private JsonObject employeeOut(JsonObject u) {
        JsonObject out = pick(u, EMPLOYEE);
        out.add("bio", out.remove("biography"));
        JsonArray props = new JsonArray();
        for (JsonElement p : u.getAsJsonArray("properties")) {
            JsonObject prop = find("properties", p.getAsInt());
            if (prop != null) props.add(pick(prop, "id", "name", "brand_icon"));
        }
        out.add("user_properties", props);
        return out;
    }

    private JsonObject activeUser(int id) {
        JsonObject u = find("users", id);
        if (u == null || i(u, "active") != 1) throw new ApiError(404, "no such employee");
        return u;
    }

    private JsonElement directoryProperties() {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement p : data.getAsJsonArray("properties")) rows.add(p.getAsJsonObject());
        return page(rows, 1, Integer.MAX_VALUE, PortalStubServer::propertyOut);
    }

    private static JsonObject propertyOut(JsonObject p) {
        JsonObject out = p.deepCopy();
        out.remove("apps");
        return out;
    }

    /** The state is sent under the requested column name "state". */
    private JsonObject vendorOut(JsonObject v) {
        JsonObject out = v.deepCopy();
        out.add("state", orNull(out.remove("state_abbrev")));
        return out;
    }

    /** Rows of ?property_id (default: current; rows with a null property_id belong to all), ?order_by, ?limit. */
    private JsonElement list(Req r, String collection, Function<JsonObject, JsonObject> out) {
        int pid = propertyParam(r, "property_id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(collection)) {
            JsonElement p = e.getAsJsonObject().get("property_id");
            if (p == null || p.isJsonNull() || p.getAsInt() == pid) rows.add(e.getAsJsonObject());
        }
        return page(sorted(rows, r.q.getOrDefault("order_by", "id ASC")), 1, intOr(r.q.get("limit"), 100), out);
    }

    /** Rows of another property are not found. */
    private JsonObject visible(Req r, JsonObject row) {
        JsonElement p = row.get("property_id");
        if (p != null && !p.isJsonNull() && !hasProperty(r.user, p.getAsInt())) throw new ApiError(404, "not found");
        return row;
    }

    private static List<JsonObject> sorted(List<JsonObject> rows, String orderBy) {
        String[] parts = orderBy.trim().split("\\s+");
        Comparator<JsonObject> c = (a, b) -> {
            JsonElement x = orNull(a.get(parts[0])), y = orNull(b.get(parts[0]));
            if (x.isJsonNull() || y.isJsonNull()) return Boolean.compare(x.isJsonNull(), y.isJsonNull());
            if (x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()) return Double.compare(x.getAsDouble(), y.getAsDouble());
            return x.getAsString().compareTo(y.getAsString());
        };
        rows.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        return rows;
    }

    private static JsonElement page(List<JsonObject> rows, int page, int limit, Function<JsonObject, JsonObject> out) {
        if (page < 1 || limit < 1) throw new ApiError(400, "page and limit start at 1");
        JsonArray arr = new JsonArray();
        for (long k = (long) (page - 1) * limit; k < rows.size() && k < (long) page * limit; k++) arr.add(out.apply(rows.get((int) k)));
        return wrap(arr);
    }

    // ------------------------------------------------------------------ images

    private void serveImage(HttpExchange ex, String path) throws IOException {
        byte[] bytes = images.get(path);
        String type = path.endsWith(".jpg") ? "image/jpeg" : "image/png";
        if (bytes == null && (path.endsWith(".png") || path.endsWith(".jpg"))) {
            // a plain coloured square stands in for any seeded picture
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, 0x406080 + (path.hashCode() & 0x3f3f3f));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            bytes = png.toByteArray();
            type = "image/png";
        }
        if (bytes == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    // ------------------------------------------------------------------ helpers

    private JsonObject tokens() { return data.getAsJsonObject("tokens"); }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** SHA-1 as upper-case hex, the way models/LoginObject (DataHandler.convertToHexEncrypted) sends it. */
    static String sha1(String text) {
        try { return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private JsonObject find(String collection, int id) {
        for (JsonElement e : data.getAsJsonArray(collection)) if (i(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject mustFind(String collection, int id) {
        JsonObject o = find(collection, id);
        if (o == null) throw new ApiError(404, "no " + collection + " " + id);
        return o;
    }

    private int nextId(String collection) {
        int max = 0;
        for (JsonElement e : data.getAsJsonArray(collection)) max = Math.max(max, i(e.getAsJsonObject(), "id"));
        return max + 1;
    }

    private JsonObject userByName(String name) {
        for (JsonElement e : data.getAsJsonArray("users")) if (name.equalsIgnoreCase(s(e.getAsJsonObject(), "username"))) return e.getAsJsonObject();
        return null;
    }

    private static boolean isManagement(JsonObject user) { return MANAGEMENT_DEPARTMENTS.contains(i(user, "department_id")); }

    private static boolean hasProperty(JsonObject user, int pid) { return user.getAsJsonArray("properties").contains(new JsonPrimitive(pid)); }

    /** The property named by query parameter [name] (default: the user's current one); 403 if not his. */
    private static int propertyParam(Req r, String name) {
        int pid = intOr(r.q.get(name), currentProperty(r.user));
        if (!hasProperty(r.user, pid)) throw new ApiError(403, "property not available to user");
        return pid;
    }

    private static int currentProperty(JsonObject user) {
        int current = intOr(user.get("current_property"), -1);
        return hasProperty(user, current) ? current : i(user, "primary_property_id");
    }

    private ZoneId propertyZone(int pid) {
        JsonObject p = find("properties", pid);
        return p == null ? ZoneId.systemDefault() : ZoneId.of(s(p, "time_zone_name"));
    }

    private static ZoneId zone(Req r) {
        String tz = r.q.get("time_zone");
        try { return tz == null || tz.isBlank() ? null : ZoneId.of(tz); }
        catch (DateTimeException e) { throw new ApiError(400, "unknown time_zone " + tz); }
    }

    private static String convert(String dateTime, ZoneId from, ZoneId to) {
        if (to == null || to.equals(from)) return dateTime;
        return LocalDateTime.parse(dateTime, DT).atZone(from).withZoneSameInstant(to).toLocalDateTime().format(DT);
    }

    private JsonObject poster(int uid) {
        JsonObject u = find("users", uid);
        return obj("user_id", uid, "first_name", u == null ? "" : s(u, "first_name"), "last_name", u == null ? "" : s(u, "last_name"),
                "profile_img", u == null ? "" : s(u, "profile_img"));
    }

    private String fullName(int uid) {
        JsonObject u = find("users", uid);
        return u == null ? "" : s(u, "first_name") + " " + s(u, "last_name");
    }

    /** A JSON object from key, value pairs (values: JsonElement, String, Number, Boolean or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], kv[k + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[k + 1]));
        return o;
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.add(k, orNull(src.get(k)).deepCopy());
        return out;
    }

    private static JsonElement orNull(JsonElement e) { return e == null ? JsonNull.INSTANCE : e; }

    private static JsonObject wrap(JsonElement e) { return obj("data", e); }

    private static JsonObject ok() { return obj("success", true); }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null) throw new ApiError(400, "missing " + k);
        return v;
    }

    private static int i(JsonObject o, String k) { return intOr(o.get(k), 0); }

    private static boolean bool(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonPrimitive() && e.getAsBoolean(); }

    private static int intOr(JsonElement e, int fallback) { return e == null || e.isJsonNull() ? fallback : e.getAsInt(); }

    private static int intOr(String s, int fallback) { return s == null || s.isBlank() ? fallback : Integer.parseInt(s.trim()); }
}
