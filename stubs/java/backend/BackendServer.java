// Stand-in for the app's backend, which is not here: its API host (v1/..., yeepay/...), its update host
// (api/v1/update/...), the payment gateway's pages, Qiniu's upload URL and the APK download, all on one
// loopback server built on the JDK's own HTTP server. State lives in memory, seeded from
// stubs/backend.txt. SMS is a stand-in too: each code is printed as "SMS <mobile> <code>" and can be
// read through smsCode(mobile).
// Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer (port 8080, stubs/backend.txt)
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a JSON HTTP API on localhost over in-memory users and projects loaded from a
 * pipe-separated data file, plus an update check, an APK download, an image upload and two payment
 * gateway pages. Every request passes through the synchronized handle, which tries a pending
 * one-shot answer first, then the fixed paths, the update and gateway routes, and finally api or
 * yeepay with the user found by token. Answers take the form {success,data} or
 * {success:false,error:{code}}. A session begins at login or signup, which maps a fresh token to
 * the user. The gateway page only accepts a req that yeepay signed earlier in the same run.
 */
public class BackendServer {
    /**
     * Static, so every server in the JVM shares these codes and smsCode can read them without an
     * instance; each mobile keeps only its latest code, which keeps matching until a newer one
     * replaces it.
     */
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /**
     * When each mobile was last sent a code; sms uses this for its 60-second throttle.
     */
    private static final Map<String, Long> smsSentAt = new ConcurrentHashMap<>();
    /**
     * Made fresh on each JVM run, so a sign value from yeepay only verifies against this run's
     * gateway.
     */
    private static final String GATEWAY_SECRET = UUID.randomUUID().toString();
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer server;
    private final String base;
    /**
     * Project start and end hours in the data file are offsets from this moment, so a project's
     * state depends on when the server was launched.
     */
    private final long started = System.currentTimeMillis();
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Token to user; each login adds an entry and none is removed, so one user can hold several
     * valid tokens.
     */
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Project> projects = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Filled with random bytes in the constructor and served as the APK download.
     */
    private final byte[] apk = new byte[256 * 1024];
    private String latestVersion = "1.0", oldestVersion = "1.0";
    /**
     * One-shot override set by answerNext; a null answerPath means none is pending.
     */
    private int answerStatus;
    private String answerPath, answerBody;

    static class User {
        String mobile, password, nickname, avatar = "", realname = "", cardNo = "";
        String qiniuToken = UUID.randomUUID().toString();
        long balance;
        int backgroundType;
        boolean enable, authorizeAutoTransfer;
        Set<Integer> follows = new HashSet<>(), pledged = new HashSet<>(), prePledged = new HashSet<>();
    }

    /**
     * Money fields are whole yuan, and unit is the price of one share; pledgeLimit, prePledgeLimit
     * and recruitNumber count shares, not money.
     */
    static class Project {
        int slug, collections, hits, recruitNumber, pledgeLimit, prePledgeLimit, prePledgeCount;
        String name, brief, province, city, logo, intro, cover, video;
        long recruitMoney, recruitCompleteMoney, unit, start, end, pledgeSum, prePledgeSum;
    }

    public static void main(String[] args) throws IOException {
        // Optional arguments: the port, then the data file path.
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/backend.txt");
        System.out.println("Backend stand-in at " + backend.url());
    }

    /**
     * The constructor already starts serving, so the returned server is live.
     */
    public static BackendServer start(int port, String dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    /** The last SMS code sent to this mobile. */
    public static String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private BackendServer(int port, String dataFile) throws IOException {
        // Reading the bound port back lets port 0 work: the system picks a free port and url()
        // reports the real one.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        random.nextBytes(apk);
        // Record kinds by first field:
        // user|mobile|password|nickname|balance|realname|cardNo|backgroundType|level, where level
        // 2 enables the user and 3 also authorizes auto transfer; project has 20 fields with start
        // and end in hours from launch; update|latest|oldest sets the versions. Blank lines, #
        // lines and unknown kinds are skipped.
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so a project line ending with an empty
            // video still yields f[19]; "a||" splits into three fields, not one.
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) {
                User u = new User();
                u.mobile = f[1];
                u.password = f[2];
                u.nickname = f[3];
                u.balance = Long.parseLong(f[4]);
                u.realname = f[5];
                u.cardNo = f[6];
                u.backgroundType = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
                // Level 1 gives neither flag, 2 gives enable only, 3 gives both.
                u.enable = Integer.parseInt(f[8]) >= 2;
                u.authorizeAutoTransfer = Integer.parseInt(f[8]) >= 3;
                users.put(u.mobile, u);
            } else if (f[0].equals("project")) {
                Project p = new Project();
                p.slug = Integer.parseInt(f[1]);
                p.name = f[2];
                p.brief = f[3];
                p.province = f[4];
                p.city = f[5];
                p.logo = f[6];
                p.collections = Integer.parseInt(f[7]);
                p.hits = Integer.parseInt(f[8]);
                p.recruitMoney = Long.parseLong(f[9]);
                p.recruitCompleteMoney = Long.parseLong(f[10]);
                p.unit = Long.parseLong(f[11]);
                p.recruitNumber = Integer.parseInt(f[12]);
                p.pledgeLimit = Integer.parseInt(f[13]);
                p.prePledgeLimit = Integer.parseInt(f[14]);
                // Hours become milliseconds from launch: -1 means recruiting began an hour before
                // startup, 24 means a day after it.
                p.start = started + Long.parseLong(f[15]) * 3600000L;
                p.end = started + Long.parseLong(f[16]) * 3600000L;
                p.intro = f[17];
                p.cover = f[18];
                p.video = f[19];
                projects.put(p.slug, p);
            } else if (f[0].equals("update")) {
                setVersions(f[1], f[2]);
            }
        }
        // Any exception from handle becomes a 500 carrying the exception text, and the server
        // keeps serving.
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public String url() {
        return base;
    }

    /** The version the update service offers, and the oldest one that may still be used. */
    public synchronized void setVersions(String latest, String oldestUsable) {
        latestVersion = latest;
        oldestVersion = oldestUsable;
    }

    /** Answers the next request whose path ends with this one with this status and body instead. */
    public synchronized void answerNext(String path, int status, String body) {
        answerPath = path;
        answerStatus = status;
        answerBody = body;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        // Read once up front because both the upload and POST form parsing need the bytes, and the
        // stream can only be consumed once.
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (answerPath != null && path.endsWith(answerPath)) {
            send(exchange, answerStatus, "text/html; charset=UTF-8", answerBody.getBytes(StandardCharsets.UTF_8));
            answerPath = null;
            return;
        }
        if (path.equals("/upload")) {
            upload(exchange, body);
            return;
        }
        if (path.equals("/download/pretz.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        // POST body fields are added after the query, so on a shared key the body wins.
        if (exchange.getRequestMethod().equals("POST")) params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        Matcher version = Pattern.compile("/api/v1/update/pretz/version/(.*)").matcher(path);
        if (version.matches()) {
            JsonObject latest = new JsonObject();
            latest.addProperty("version", latestVersion);
            latest.addProperty("downloadUrl", base + "/download/pretz.apk");
            JsonObject answer = new JsonObject();
            // The client may run when its version is at least the oldest usable one; client "1.2"
            // against oldest "1.10" compares 2 with 10, gives -8, so enable is false.
            answer.addProperty("enable", compareVersions(version.group(1), oldestVersion) >= 0);
            answer.add("lastest", latest);
            sendJson(exchange, 200, answer);
            return;
        }
        if (path.startsWith("/gateway/")) {
            gateway(exchange, path, params);
            return;
        }
        // The user-name part of the Basic header is used as the token; a missing header or an
        // unknown token leaves user null.
        User user = tokens.get(basicAuthUser(exchange));
        JsonObject answer = path.startsWith("/v1/") ? api(path.substring(4), params, user) : null;
        // The 16 strips "/yeepay/gateway/", leaving just the step name.
        if (answer == null && path.startsWith("/yeepay/gateway/") && user != null) answer = yeepay(path.substring(16), user);
        if (answer == null) {
            // No user gives 401 with code 1001; a known user on an unknown path gives 404 with
            // code 1000, including /v1/ paths that api left unanswered.
            sendJson(exchange, user == null ? 401 : 404, error(user == null ? 1001 : 1000));
        } else {
            sendJson(exchange, 200, answer);
        }
    }

    /** Answers null for an unknown path, or for one that needs a user when there is none. */
    private JsonObject api(String path, Map<String, String> p, User user) {
        String mobile = p.get("mobile");
        // The account named by the mobile parameter, used only by the public routes that precede
        // the user check.
        User known = mobile == null ? null : users.get(mobile);
        switch (path) {
            case "login":
                // An unknown mobile and a wrong password give the same code, 1101.
                if (known == null || !known.password.equals(p.get("password"))) return error(1101);
                return ok(login(known));
            case "sms/send-register-code":
                return known != null ? error(1601) : sms(mobile);
            case "sms/send-forget-code":
                return known == null ? error(1603) : sms(mobile);
            case "signup":
                if (known != null) return error(1201);
                // Requires a code sent earlier to this mobile, normally by sms/send-register-code.
                if (!codeMatches(mobile, p.get("sms_code"))) return error(1202);
                User u = new User();
                u.mobile = mobile;
                u.password = p.get("password");
                u.nickname = p.get("nickname");
                users.put(mobile, u);
                return ok(login(u));
            case "forget":
                if (known == null) return error(1401);
                if (!codeMatches(mobile, p.get("sms_code"))) return error(1402);
                known.password = p.get("password");
                return ok(null);
            case "projects":
                JsonArray list = new JsonArray();
                for (Project project : projects.values()) list.add(summary(project));
                return ok(list);
        }
        // This pattern accepts exactly one segment after "project/", so action paths fall through;
        // detail is public, and user only sets the is-flags. A non-numeric or unknown slug gives
        // 1000.
        Matcher detail = Pattern.compile("project/([^/]+)").matcher(path);
        if (detail.matches()) {
            Project project = project(detail.group(1));
            return project == null ? error(1000) : ok(detail(project, user));
        }
        // Everything after this line needs a logged-in user.
        if (user == null) return null;
        Matcher action = Pattern.compile("project/([^/]+)/(pledge|pre-pledge|collection/add|collection/remove)").matcher(path);
        if (action.matches()) return projectAction(action.group(2), action.group(1), p, user);
        switch (path) {
            case "user/info":
                JsonObject info = new JsonObject();
                info.addProperty("nickname", user.nickname);
                info.addProperty("avatar", user.avatar);
                info.addProperty("mobile", user.mobile);
                info.addProperty("qiniuToken", user.qiniuToken);
                return ok(info);
            case "user/fund/info":
                JsonObject fund = new JsonObject();
                fund.addProperty("availableAmount", money(user.balance));
                return ok(fund);
            case "user/project/info/all":
                JsonObject all = new JsonObject();
                all.add("collection_projects", userProjects(user.follows));
                all.add("pre_pledge_projects", userProjects(user.prePledged));
                return ok(all);
            case "user/modify-avatar":
                user.avatar = p.get("avatar");
                return ok(null);
            case "user/modify-password":
                if (!user.password.equals(p.get("old_password"))) return error(1503);
                // A missing new password or one that differs from the confirmation gives 1504.
                if (p.get("new_password") == null || !p.get("new_password").equals(p.get("confirm_password"))) {
                    return error(1504);
                }
                user.password = p.get("new_password");
                return ok(null);
            case "sms/send-investor-certification-code":
            case "sms/send-pledge-code":
                return sms(user.mobile);
            case "user/investor-certification":
                // The checks run in order, so an enabled user gets 1514 even with a bad code or
                // card number.
                if (user.enable) return error(1514);
                if (!codeMatches(user.mobile, p.get("sms_code"))) return error(1513);
                if (!validIdCard(p.get("card_no"))) return error(1515);
                user.realname = p.get("realname");
                user.cardNo = p.get("card_no");
                user.backgroundType = Integer.parseInt(p.get("background_type"));
                return ok(null);
            case "user/investor/info":
                // An empty real name means certification never happened.
                if (user.realname.isEmpty()) return error(1506);
                JsonObject investor = new JsonObject();
                investor.addProperty("realname", user.realname);
                investor.addProperty("backgroundType", user.backgroundType);
                investor.addProperty("cardNo", user.cardNo);
                investor.addProperty("enable", user.enable);
                investor.addProperty("authorizeAutoTransfer", user.authorizeAutoTransfer);
                return ok(investor);
        }
        return null;
    }

    private JsonObject projectAction(String action, String slug, Map<String, String> p, User user) {
        Project project = project(slug);
        switch (action) {
            case "collection/add":
            case "collection/remove":
                // A non-numeric slug gives 1713, while a numeric slug with no project gives 1711.
                if (!slug.matches("\\d+")) return error(1713);
                if (project == null) return error(1711);
                boolean add = action.equals("collection/add");
                // Only a real change is applied and counted; adding a followed project gives 1714,
                // removing an unfollowed one gives 1712.
                if (add != user.follows.contains(project.slug)) {
                    if (add) user.follows.add(project.slug); else user.follows.remove(project.slug);
                    project.collections += add ? 1 : -1;
                    return ok(null);
                }
                return error(add ? 1714 : 1712);
            case "pledge":
                if (project == null) return error(1701);
                long money = amount(p.get("money"));
                if (money < 0) return error(1703);
                if (!codeMatches(user.mobile, p.get("sms_code"))) return error(1702);
                if (!user.authorizeAutoTransfer) return error(1707);
                if (state(project) != 4) return error(1706);
                if (user.pledged.contains(project.slug)) return error(1705);
                // Example: recruitMoney 1000, recruitCompleteMoney 400, pledgeSum 200, unit 100
                // leaves 4 shares; with pledgeLimit 3, 300 passes, 250 fails the modulus and 400
                // exceeds min(3, 4).
                long remaining = (project.recruitMoney - project.recruitCompleteMoney - project.pledgeSum) / project.unit;
                if (money == 0 || money % project.unit != 0 || money / project.unit > Math.min(project.pledgeLimit, remaining)) {
                    return error(1708);
                }
                // Balance is checked last, so an amount breaking the share rules reports 1708 even
                // when the user cannot afford it.
                if (money > user.balance) return error(1704);
                user.balance -= money;
                project.pledgeSum += money;
                user.pledged.add(project.slug);
                return ok(null);
            // Pre-pledges only record intent before recruiting (state 3): no SMS code is needed
            // and the balance is untouched.
            default: // pre-pledge
                if (project == null) return error(1721);
                long preMoney = amount(p.get("money"));
                if (preMoney < 0) return error(1722);
                if (user.prePledged.contains(project.slug)) return error(1723);
                if (state(project) != 3) return error(1724);
                if (!user.authorizeAutoTransfer) return error(1725);
                // Example: unit 100, recruitNumber 10, prePledgeLimit 5 allows 100 to 500 in steps
                // of 100; 600 gives 1726.
                if (preMoney == 0 || preMoney % project.unit != 0
                        || preMoney / project.unit > Math.min(project.recruitNumber, project.prePledgeLimit)) {
                    return error(1726);
                }
                project.prePledgeSum += preMoney;
                project.prePledgeCount++;
                user.prePledged.add(project.slug);
                return ok(null);
        }
    }

    /** The payment gateway's first half: what the app posts to the gateway's page. */
    private JsonObject yeepay(String step, User user) {
        // register needs a certified real name, and every other step needs a registered (enabled)
        // user, so an unknown step gives 1802 rather than null for a user who is not enabled.
        if (step.equals("register") ? user.realname.isEmpty() : !user.enable) return error(1802);
        if (!step.equals("register") && !step.equals("authorize-auto-transfer")) return null;
        // req is Base64 of "step|mobile", and sign binds it to this run's secret; gateway later
        // decodes both halves.
        String req = Base64.getEncoder().encodeToString((step + "|" + user.mobile).getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("url", base + "/gateway/" + step);
        data.addProperty("req", req);
        data.addProperty("sign", sign(req));
        return ok(data);
    }

    /** The payment gateway's page: a POST of req and sign completes that step for the user. */
    private void gateway(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
        String req = p.get("req");
        // No req gives an empty field array, which fails the length check below and leads to the
        // failure callback.
        String[] fields = req == null ? new String[0] : new String(Base64.getDecoder().decode(req), StandardCharsets.UTF_8).split("\\|");
        User user = fields.length == 2 ? users.get(fields[1]) : null;
        String callback = "kptapp://yeepay-failed";
        // Success needs a known mobile, a matching signature and a page path naming the same step
        // as req, so a register req posted to the authorize page fails.
        if (user != null && sign(req).equals(p.get("sign")) && path.equals("/gateway/" + fields[0])) {
            if (fields[0].equals("register")) {
                user.enable = true;
                callback = "kptapp://yeepay-register-success";
            } else if (user.enable) {
                user.authorizeAutoTransfer = true;
                callback = "kptapp://yeepay-authorize-auto-transfer-success";
            }
        }
        // Always 200: the outcome is carried by the kptapp callback URL, which the script follows
        // at once and the link offers as a fallback.
        String page = "<html><body><a id=\"back\" href=\"" + callback + "\">返回</a>"
                + "<script>location.href='" + callback + "';</script></body></html>";
        send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Qiniu's upload URL: stores the bytes for the holder of an upload token and answers their key. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        for (User u : users.values()) {
            // The header must be exactly "UpToken " followed by some user's qiniuToken; the first
            // matching user wins.
            if (auth != null && auth.equals("UpToken " + u.qiniuToken)) {
                String key = "avatar-" + UUID.randomUUID() + ".jpg";
                uploads.put(key, body);
                JsonObject answer = new JsonObject();
                answer.addProperty("key", key);
                sendJson(exchange, 200, answer);
                return;
            }
        }
        sendJson(exchange, 401, error(1001));
    }

    private JsonObject login(User u) {
        // A fresh token on every call, so earlier tokens for the same user stay valid.
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        JsonObject data = new JsonObject();
        data.addProperty("avatar", u.avatar);
        data.addProperty("token", token);
        data.addProperty("nickname", u.nickname);
        data.addProperty("mobile", u.mobile);
        return data;
    }

    private JsonObject sms(String mobile) {
        Long last = smsSentAt.get(mobile);
        long now = System.currentTimeMillis();
        // Example: a code sent at time t blocks another until t+60 s; a retry at t+59 s gives
        // 1605.
        if (last != null && now - last < 60000) return error(1605);
        // Zero-padded to six digits, so 42 becomes "000042".
        String code = String.format("%06d", random.nextInt(1000000));
        smsSentAt.put(mobile, now);
        smsCodes.put(mobile, code);
        System.out.println("SMS " + mobile + " " + code);
        return ok(null);
    }

    private static boolean codeMatches(String mobile, String code) {
        // Compares against the latest code for that mobile, whatever route sent it; a missing code
        // never matches.
        return code != null && code.equals(smsCodes.get(mobile));
    }

    private int state(Project p) {
        long now = System.currentTimeMillis();
        // 3 before start, 4 from start until end, 5 from end on; a project with start -1 and end
        // 24 hours is 4 right after launch.
        return now < p.start ? 3 : now < p.end ? 4 : 5;
    }

    private Project project(String slug) {
        // A non-numeric slug gives null without a lookup.
        return slug.matches("\\d+") ? projects.get(Integer.parseInt(slug)) : null;
    }

    private JsonObject summary(Project p) {
        JsonObject json = new JsonObject();
        json.addProperty("slug", p.slug);
        json.addProperty("name", p.name);
        json.addProperty("brief", p.brief);
        // Province and city are joined with a single space.
        json.addProperty("location", p.province + " " + p.city);
        json.addProperty("logo", p.logo);
        json.addProperty("collections", p.collections);
        json.addProperty("hits", p.hits);
        json.addProperty("state", state(p));
        json.addProperty("recruitMoney", money(p.recruitMoney));
        json.addProperty("recruitCompleteMoney", money(p.recruitCompleteMoney));
        json.addProperty("pledgeSum", money(p.pledgeSum));
        json.addProperty("prePledgeSum", money(p.prePledgeSum));
        json.addProperty("recruitStartTime", time(p.start));
        return json;
    }

    private JsonObject detail(Project p, User user) {
        // Starts from the summary, so detail carries every summary field plus these.
        JsonObject json = summary(p);
        json.addProperty("recruitNumber", p.recruitNumber);
        json.addProperty("recruitUnitMoney", money(p.unit));
        json.addProperty("pledgeLimit", p.pledgeLimit);
        json.addProperty("prePledgeLimit", p.prePledgeLimit);
        json.addProperty("isCollected", user != null && user.follows.contains(p.slug));
        json.addProperty("isPledged", user != null && user.pledged.contains(p.slug));
        json.addProperty("isPrePledged", user != null && user.prePledged.contains(p.slug));
        json.addProperty("recruitEndTime", time(p.end));
        json.addProperty("prePledgeCount", p.prePledgeCount);
        json.addProperty("intro", p.intro);
        JsonArray videos = new JsonArray();
        // The videos array holds one entry when a video URL is set, and is empty otherwise.
        if (!p.video.isEmpty()) {
            JsonObject video = new JsonObject();
            video.addProperty("coverImage", p.cover);
            video.addProperty("url", p.video);
            videos.add(video);
        }
        json.add("videos", videos);
        return json;
    }

    private JsonArray userProjects(Set<Integer> slugs) {
        JsonArray list = new JsonArray();
        // Walks projects in load order rather than set order, and writes slug as a string, unlike
        // summary.
        for (Project p : projects.values()) {
            if (!slugs.contains(p.slug)) continue;
            JsonObject json = new JsonObject();
            json.addProperty("slug", String.valueOf(p.slug));
            json.addProperty("state", state(p));
            json.addProperty("name", p.name);
            json.addProperty("location_province", p.province);
            json.addProperty("location_city", p.city);
            json.addProperty("logo", p.logo);
            list.add(json);
        }
        return list;
    }

    /** A mainland ID number: 15 digits, or 17 digits and a check character that must match. */
    private static boolean validIdCard(String id) {
        // 18-character numbers also accept a lowercase x as the check character.
        if (id == null || !id.matches("\\d{15}|\\d{17}[\\dXx]")) return false;
        if (id.length() == 15) return true;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        // The weighted digit sum mod 11 picks the expected check character; a remainder of 2, for
        // example, requires X.
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /**
     * Compares dot-separated parts numerically, padding the shorter with zeros, so "1.0" equals
     * "1" and "1.10" is above "1.9"; a non-numeric part throws NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) return d;
        }
        return 0;
    }

    /** A whole amount of money, or -1 when it is not one. */
    private static long amount(String money) {
        // One to twelve digits only, so "1.5", "-3" and "" give -1, while "0" passes and is
        // rejected by the callers' zero checks.
        return money != null && money.matches("\\d{1,12}") ? Long.parseLong(money) : -1;
    }

    private static String money(long yuan) {
        // Amounts are whole yuan, so 25 is written as "25.00".
        return yuan + ".00";
    }

    private static String time(long millis) {
        // A new formatter on each call because SimpleDateFormat is not thread-safe; 0 formats as
        // "Thu, 1 Jan 1970 00:00:00".
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String sign(String req) {
        try {
            // SHA-256 of req followed by the secret, written as 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((req + GATEWAY_SECRET).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String basicAuthUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return "";
        String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        // Only the part before the first colon is kept; the password is ignored.
        return pair.split(":", 2)[0];
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            // A pair without '=' gets an empty value, and a later duplicate key overwrites an
            // earlier one.
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        // When data is null the field is left out entirely rather than written as null.
        if (data != null) answer.add("data", data);
        return answer;
    }

    private static JsonObject error(int code) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.add("error", err);
        return answer;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A zero length selects chunked encoding in the JDK server, which still ends cleanly
        // because the stream closes right after the write.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
