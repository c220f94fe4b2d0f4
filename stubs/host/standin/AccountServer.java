/*
 * A stand-in for the app's account web service (UACService.svc/webHttp/...) and its sign-in page
 * (Account/Login), for the tests and the start command. It is NOT the real service: it keeps its
 * users, drives and tokens in memory, loaded from a plain data file (accounts.txt beside this file,
 * whose top describes the format), and computes every answer from the request and that data.
 * Each answer carries the "check-sum" header (lower-case hex SHA-256 of the UTF-8 body) that the
 * app checks. Only the JDK is used, so it runs as a single-file program:
 *     java stubs/host/standin/AccountServer.java
 * (port: -Daccount.port, else env ACCOUNT_PORT, else 8089; data: -Daccount.data, else
 * stubs/host/standin/accounts.txt relative to the working directory). It listens on 127.0.0.1 only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountServer {

    static final long ACCESS_SECONDS = 3600;
    static final long REFRESH_SECONDS = 30L * 24 * 3600;
    static final String V2 = "/UACService.svc/webHttp/v2/";

    /** The drive policy elements, in answer order. */
    static final List<String> POLICY = List.of("AdminUnlockRequired", "AllowUnlock", "DriveResetRequired",
            "OfflineMode", "DriveAdminPassword", "DriveUserPassword", "AllowedOfflineUnlocksNumber",
            "InactivityAutolock", "IsReadOnly", "LockOverrideMode", "ProhibitRememberPassword",
            "ProhibitTouchFaceID", "RmEnforced", "StepAwayAutolock");
    static final Set<String> TRUE_FALSE = Set.of("AdminUnlockRequired", "AllowUnlock", "DriveResetRequired",
            "OfflineMode", "LockOverrideMode");
    static final Set<String> ONE_ZERO = Set.of("IsReadOnly", "ProhibitRememberPassword", "ProhibitTouchFaceID",
            "RmEnforced", "StepAwayAutolock");
    static final Set<String> NUMBERS = Set.of("AllowedOfflineUnlocksNumber", "InactivityAutolock");

    static final class User {
        String email, password;
        boolean temporary;
        final List<Drive> drives = new ArrayList<>();
    }

    static final class Drive {
        String id, name, uuid, serial, hash;
        final Map<String, String> policy = new LinkedHashMap<>();
    }

    static final class Session {
        String email, access, refresh;
        long accessExpiry, refreshExpiry;
    }

    private final Set<String> domains = new HashSet<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private String countryCode = "";
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final List<String> operationLog = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private long clockOffset;
    private boolean verbose;
    private HttpServer server;
    private ExecutorService executor;

    public AccountServer(Path dataFile, int port) throws IOException {
        this.requestedPort = port;
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                load(line.split("\\|", -1));
            } catch (RuntimeException e) {
                throw new IOException(dataFile + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    private void load(String[] f) {
        switch (f[0]) {
            case "country":
                need(f, 2);
                countryCode = f[1].strip();
                break;
            case "domain":
                need(f, 2);
                domains.add(f[1].strip().toLowerCase(Locale.ROOT));
                break;
            case "user": {
                need(f, 4);
                User u = new User();
                u.email = f[1].strip();
                u.password = f[2];
                u.temporary = bool(f[3]);
                users.put(key(u.email), u);
                break;
            }
            case "drive": {
                if (f.length < 6) {
                    throw new IllegalArgumentException("a drive line needs at least 6 fields");
                }
                User u = users.get(key(f[1]));
                if (u == null) {
                    throw new IllegalArgumentException("no user line before this drive for " + f[1]);
                }
                Drive d = new Drive();
                d.id = f[2];
                d.name = f[3];
                d.uuid = f[4];
                d.serial = f[5];
                if (d.id.length() != 8 || d.serial.isEmpty() || d.serial.length() > 16) {
                    throw new IllegalArgumentException("DeviceID must be 8 characters, the serial 1 to 16");
                }
                d.hash = driveHash(d.serial);
                for (String name : POLICY) {
                    d.policy.put(name, "");
                }
                for (int i = 6; i < f.length; i++) {
                    int eq = f[i].indexOf('=');
                    String name = eq < 0 ? f[i] : f[i].substring(0, eq).strip();
                    if (eq < 0 || !d.policy.containsKey(name)) {
                        throw new IllegalArgumentException("not a policy Key=Value: " + f[i]);
                    }
                    d.policy.put(name, policyValue(name, f[i].substring(eq + 1).strip()));
                }
                u.drives.add(d);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private static void need(String[] f, int count) {
        if (f.length != count) {
            throw new IllegalArgumentException("a " + f[0] + " line has " + count + " fields");
        }
    }

    private static boolean bool(String s) {
        return switch (s.strip().toLowerCase(Locale.ROOT)) {
            case "true", "1" -> true;
            case "false", "0" -> false;
            default -> throw new IllegalArgumentException("not true/false: " + s);
        };
    }

    /** The value as the answer carries it; "" stays "" (not set). */
    private static String policyValue(String name, String v) {
        if (v.isEmpty()) {
            return "";
        } else if (TRUE_FALSE.contains(name)) {
            return String.valueOf(bool(v));
        } else if (ONE_ZERO.contains(name)) {
            return bool(v) ? "1" : "0";
        } else if (NUMBERS.contains(name)) {
            return String.valueOf(Integer.parseInt(v));
        }
        return v;
    }

    private static String key(String email) {
        return email == null ? "" : email.strip().toLowerCase(Locale.ROOT);
    }

    /** Lower-case hex SHA-1 of "UAC_DI_1_0|" + serial, the app's driveHash. */
    static String driveHash(String serial) {
        return hex("SHA-1", "UAC_DI_1_0|" + serial);
    }

    static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- life cycle and test API ----

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Moves the server's clock (used for token expiry) forward. */
    public synchronized void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    public synchronized List<String> operationLog() {
        return List.copyOf(operationLog);
    }

    public synchronized List<String> resetRequests() {
        return List.copyOf(resetRequests);
    }

    /** The user's current password, or null for an unknown user. */
    public synchronized String password(String email) {
        User u = users.get(key(email));
        return u == null ? null : u.password;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), false);
            String token = bearer(ex.getRequestHeaders().getFirst("Authorization"));
            String xml = null;
            if (path.equals("/UACService.svc/webHttp/CheckDomain")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                xml = checkDomain(q.get("email"), host == null || host.isBlank() ? baseUrl() : "http://" + host + "/");
            } else if (path.equals("/Account/Login")) {
                status = signInPage(ex, q);
                return;
            } else if (path.equals(V2 + "RequestIp")) {
                String body = requestIp() + "\n" + ex.getRemoteAddress().getAddress().getHostAddress() + "\n";
                send(ex, status = 200, "text/plain; charset=utf-8", body);
                return;
            } else if (path.startsWith(V2)) {
                xml = switch (path.substring(V2.length())) {
                    case "CheckUser" -> checkUser(q, token);
                    case "RefreshToken" -> refreshToken(q);
                    case "ResetPassword" -> resetPassword(q);
                    case "ChangePassword" -> changePassword(q, token);
                    case "CheckDriveStatus" -> checkDriveStatus(q, token);
                    case "OperationLog" -> operationLog(q, token);
                    default -> null;
                };
            }
            if (xml == null) {
                send(ex, status = 404, "text/plain; charset=utf-8", "Not found\n");
            } else {
                send(ex, status = 200, "text/xml; charset=utf-8", xml);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Error: " + e + "\n");
        } finally {
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + status);
            }
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("check-sum", hex("SHA-256", body));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    /** Query or form parameters; lenient: a value that is not valid %-encoding is taken as it is. */
    static Map<String, String> parse(String raw, boolean plusIsSpace) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            map.putIfAbsent(decode(name, plusIsSpace), eq < 0 ? "" : decode(pair.substring(eq + 1), plusIsSpace));
        }
        return map;
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String bearer(String header) {
        return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).strip() : "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String answer(String root, boolean ok, String message) {
        return "<" + root + ">" + el("Ok", String.valueOf(ok)) + el("Message", message) + "</" + root + ">";
    }

    // ---- the service ----

    synchronized String checkDomain(String email, String reachedAt) {
        String e = key(email);
        boolean known = e.contains("@") && domains.contains(e.substring(e.indexOf('@') + 1));
        return "<CheckDomainAnswer>" + el("ServerAddress", known ? reachedAt : "") + "</CheckDomainAnswer>";
    }

    synchronized String requestIp() {
        return countryCode;
    }

    /** Null when the access token is valid for the login, else the message to answer. */
    private String tokenError(String token, String login) {
        Session s = byAccess.get(token);
        if (s == null || !s.email.equals(key(login))) {
            return "Invalid token";
        }
        return now() >= s.accessExpiry ? "AccessTokenExpired" : null;
    }

    private Session newSession(String email) {
        Session s = new Session();
        s.email = key(email);
        s.access = randomToken();
        s.refresh = randomToken();
        s.accessExpiry = now() + ACCESS_SECONDS;
        s.refreshExpiry = now() + REFRESH_SECONDS;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return s;
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    synchronized String checkUser(Map<String, String> q, String token) {
        String login = q.getOrDefault("login", "");
        String error = tokenError(token, login);
        if (error != null) {
            return answer("CheckUserAnswer", false, error);
        }
        User u = users.get(key(login));
        StringBuilder sb = new StringBuilder("<CheckUserAnswer>").append(el("Ok", "true"))
                .append(el("Message", "Welcome " + u.email)).append(el("IsTemporaryPassword", String.valueOf(u.temporary)))
                .append("<EnabledDrives>");
        for (Drive d : u.drives) {
            sb.append("<CheckUserDriveInfo>").append(el("DeviceID", d.id)).append(el("DeviceName", d.name))
                    .append(el("DeviceUUID", d.uuid)).append(el("DriveSerialNumber", d.serial)).append("</CheckUserDriveInfo>");
        }
        return sb.append("</EnabledDrives></CheckUserAnswer>").toString();
    }

    synchronized String refreshToken(Map<String, String> q) {
        Session s = byRefresh.get(q.getOrDefault("refreshToken", ""));
        if (s == null || !s.access.equals(q.get("accessToken")) || now() >= s.refreshExpiry) {
            return "<TokenResult><AccessToken></AccessToken><RefreshToken></RefreshToken><Ok>false</Ok></TokenResult>";
        }
        byAccess.remove(s.access);
        byRefresh.remove(s.refresh);
        Session n = newSession(s.email);
        return "<TokenResult>" + el("AccessToken", n.access) + el("RefreshToken", n.refresh) + el("Ok", "true") + "</TokenResult>";
    }

    synchronized String resetPassword(Map<String, String> q) {
        String login = q.getOrDefault("login", "");
        User u = users.get(key(login));
        if (u == null) {
            return answer("ResetPasswordAnswer", false, "Unknown user");
        }
        resetRequests.add(u.email);
        return answer("ResetPasswordAnswer", true, "A password reset e-mail was sent to " + login + ".");
    }

    synchronized String changePassword(Map<String, String> q, String token) {
        String login = q.getOrDefault("login", "");
        String error = tokenError(token, login);
        if (error != null) {
            return answer("ChangePasswordAnswer", false, error);
        }
        User u = users.get(key(login));
        if (!u.password.equals(q.get("oldPassword"))) {
            return answer("ChangePasswordAnswer", false, "The current password is not correct.");
        }
        String newPassword = q.getOrDefault("newPassword", "");
        if (newPassword.isEmpty()) {
            return answer("ChangePasswordAnswer", false, "The new password is empty.");
        }
        u.password = newPassword;
        u.temporary = false;
        return answer("ChangePasswordAnswer", true, "Your password was changed.");
    }

    synchronized String checkDriveStatus(Map<String, String> q, String token) {
        String login = q.getOrDefault("login", "");
        String error = tokenError(token, login);
        String hash = q.getOrDefault("driveHash", "").toLowerCase(Locale.ROOT);
        Drive drive = null;
        if (error == null) {
            for (Drive d : users.get(key(login)).drives) {
                if (d.hash.equals(hash)) {
                    drive = d;
                }
            }
        }
        if (drive == null) {
            return answer("CheckDriveStatusAnswer", false, error != null ? error : "Unknown drive");
        }
        StringBuilder sb = new StringBuilder("<CheckDriveStatusAnswer>").append(el("Ok", "true"));
        drive.policy.forEach((name, value) -> sb.append(el(name, value)));
        return sb.append("</CheckDriveStatusAnswer>").toString();
    }

    synchronized String operationLog(Map<String, String> q, String token) {
        String login = q.getOrDefault("login", "");
        String error = tokenError(token, login);
        if (error != null) {
            return answer("OperationLogAnswer", false, error);
        }
        operationLog.add(login + "|" + q.getOrDefault("driveHash", "") + "|" + q.getOrDefault("operationName", "")
                + "|" + q.getOrDefault("lat", "") + "|" + q.getOrDefault("long", "") + "|" + q.getOrDefault("operationStatus", ""));
        return "<OperationLogAnswer><Ok>true</Ok></OperationLogAnswer>";
    }

    /** Account/Login: GET shows the form, POST checks it and sends the browser back to the schema. */
    private int signInPage(HttpExchange ex, Map<String, String> q) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("GET")) {
            send(ex, 200, "text/html; charset=utf-8", form(q.getOrDefault("email", ""), q.getOrDefault("schema", ""), ""));
            return 200;
        } else if (!method.equals("POST")) {
            send(ex, 405, "text/plain; charset=utf-8", "Method not allowed\n");
            return 405;
        }
        Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
        String email = f.getOrDefault("email", "");
        String schema = f.getOrDefault("schema", "");
        if (schema.isEmpty()) {
            send(ex, 400, "text/html; charset=utf-8", form(email, schema, "The return address (schema) is missing."));
            return 400;
        }
        Session s = signIn(email, f.getOrDefault("password", ""));
        if (s == null) {
            send(ex, 200, "text/html; charset=utf-8", form(email, schema, "Incorrect e-mail or password."));
            return 200;
        }
        String params = "dl.access.token=" + encode(s.access) + "&dl.refresh.token=" + encode(s.refresh)
                + "&dl.message=" + encode("Signed in");
        int hash = schema.indexOf('#');
        String head = hash < 0 ? schema : schema.substring(0, hash);
        ex.getResponseHeaders().set("Location", head + (head.contains("?") ? "&" : "?") + params
                + (hash < 0 ? "" : schema.substring(hash)));
        send(ex, 302, "text/html; charset=utf-8", "");
        return 302;
    }

    synchronized Session signIn(String email, String password) {
        User u = users.get(key(email));
        return u == null || !u.password.equals(password) ? null : newSession(u.email);
    }

    private static String form(String email, String schema, String message) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>\n"
                + "<h1>Sign in</h1>\n" + (message.isEmpty() ? "" : "<p class=\"message\">" + esc(message) + "</p>\n")
                + "<form method=\"post\" action=\"Login\">\n"
                + "<label>E-mail <input type=\"email\" name=\"email\" value=\"" + esc(email) + "\"></label>\n"
                + "<label>Password <input type=\"password\" name=\"password\"></label>\n"
                + "<input type=\"hidden\" name=\"schema\" value=\"" + esc(schema) + "\">\n"
                + "<button type=\"submit\">Sign in</button>\n</form>\n</body></html>\n";
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("account.port");
        if (port == null || port.isBlank()) {
            port = System.getenv("ACCOUNT_PORT");
        }
        Path data = Path.of(System.getProperty("account.data", "stubs/host/standin/accounts.txt"));
        AccountServer server = new AccountServer(data, port == null || port.isBlank() ? 8089 : Integer.parseInt(port.strip()));
        server.verbose = true;
        server.start();
        System.out.println("Account stand-in listening on " + server.baseUrl() + " with data " + data.toAbsolutePath());
    }
}
