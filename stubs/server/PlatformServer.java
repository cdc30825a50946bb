/*
 * PlatformServer: a stand-in for the SDK platform's account and payment server, which can't be had
 * here. Everything is in memory (users, tokens, SMS/e-mail codes, captchas, orders, reports) and is
 * lost when it stops. JDK only; the JSON is written by hand.
 *
 * Start it in-process:  PlatformServer s = PlatformServer.start(18765);  ...  s.stop();
 *                       (port 0 picks a free port, read it back with s.port())
 * Start it alone:       java stubs/server/PlatformServer.java 18765 [appSecret]
 *
 * Every signed request must carry sign = MD5-uppercase(appSecret + k1 + v1 + k2 + v2 ...), keys
 * sorted ascending, "sign" left out, values URL-decoded - exactly WebApi.buildSign. The secret
 * defaults to the manifest's GGOD_APPSECRET. Answers are HTTP 200 with
 * {"success":..,"code":..,"msg":..,"message":..,"data":..} (the SDK reads "msg").
 *
 * Paths (case-insensitive; base ServerConfig.serverUrl unless noted):
 *   GET  /                                 200 "ok" (UrlChecker probe)
 *   internal/config                        login config from the public `config` map / configSuccess / configData / configDown
 *   internal/checkVersion                  success (update offered) when version < latestVersion
 *   internal/sendSms, internal/checkPhoneToken   device-check SMS code: send / verify
 *   internal/checkPhoneIsBind              phone bound to the username ("" if none)
 *   oauth2/login                           username (login_type 1), phone (2) or box (code+bbs_user_id)
 *   oauth2/register                        creates (or claims a random-member) account
 *   Oauth2/randomMember                    creates a random account, returns username + password
 *   oauth2/getCodeImage                    captcha PNG as a data URI for the uuid
 *   oauth2/checkMobile                     success iff the string is a mobile number
 *   oauth2/sendMobileVerifyCodeV2, oauth2/mobileVerifyCodeLogin   SMS login (creates new users; an existing one gets password "0")
 *   oauth2/refreshAccessToken, oauth2/logout, oauth2/bbsLogin
 *   personal/sendSmsV2 (type 0 bind, 3 find pwd), personal/bindPhone, personal/sendEmail,
 *   personal/findPwdForPhone, personal/findPwdForEmail, personal/config (red dot)
 *   user/me, user/identity                 account info + phone popup flag / real-name check
 *   PayMulti/createOrder, pay/unifiedCheck order (unpaid until markPaid) / 201 paid, 202 unpaid
 *   data/{install,login,level,create_role,phone_bind_popup,quick_verification}   recorded
 *   api/security/uc_position, Api/Data/anti_addiction/package_id/N  (jhServerUrl, unsigned)
 *   GET 39login/images/{x,y}/1_03.png, 39login/images/float_normal.png   placeholder PNGs
 *   GET store/index, usercenter/..., center/forgetpassword               small HTML pages
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PlatformServer {

    public static final String DEFAULT_SECRET = "hy_local_secret";
    public static final String DEFAULT_APP_ID = "10001";

    // ---- switches a test may change -------------------------------------------------------

    /** Answer of internal/config: false gives success:false (the SDK then uses its fallback). */
    public volatile boolean configSuccess = true;
    /** The next this many internal/config requests get HTTP 500, as from a channel address that is down. */
    public volatile int configDown = 0;
    /** false: internal/config answers success without its data object. */
    public volatile boolean configData = true;
    /** data of internal/config, keys as InitResultCallback reads them. */
    public final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** app_id every request carrying one must have; null accepts any. */
    public volatile String appId = DEFAULT_APP_ID;
    /** user/me is_show_phone_popup (only for users without a bound phone). */
    public volatile boolean showPhonePopup = false;
    /** personal/config is_red (float button red dot). */
    public volatile boolean redDot = false;
    /** internal/checkVersion offers an update when the client's version is lower than this; null = never. */
    public volatile String latestVersion = null;
    public volatile String updateTitle = "New version";
    public volatile String updateContent = "A new version is available.";
    public volatile String updateUrl = "http://127.0.0.1/download/game.apk";
    /** api/security/uc_position: side (1 left, other right as FloatButtonDialog reads it) and y ratio. */
    public volatile int ucPosition = 1;
    public volatile String ucY = "0.3";
    /** false: api/security/uc_position answers success:false (the SDK then uses its default place). */
    public volatile boolean ucPositionSuccess = true;
    /** Api/Data/anti_addiction: data, data2, msg2 (msg2 left out when null). */
    public volatile boolean antiAddiction = false;
    public volatile boolean antiAddictionExtra = false;
    public volatile String antiMsg = null;
    /** SMS sends without a correct picture code get code 401 (the SDK then fetches a captcha). */
    public volatile boolean smsCaptchaRequired = false;
    /** user/identity also checks the ID number's check digit. */
    public volatile boolean checkIdentityChecksum = true;
    /** Phone shown on center/forgetpassword. */
    public volatile String servicePhone = "4000000000";
    /** Placeholder picture colours (RGB). */
    public volatile int logoLandscapeColor = 0x2F6FD0;
    public volatile int logoPortraitColor = 0x2F6FD0;
    public volatile int floatIconColor = 0xFF8A00;
    /** Print every request on the console (on when launched from main). */
    public volatile boolean log = false;

    // ---- state -----------------------------------------------------------------------------

    private static final long CODE_TTL_MS = 10 * 60 * 1000L;

    private static final class User {
        String id, username, passHash, phone, email, boxId, realName, idNumber;
        boolean realNamed, claimed = true;
        long created = System.currentTimeMillis() / 1000;
    }

    private static final class Code {
        String code;
        long expires;
    }

    private static final class Order {
        String id, userId, amount, productId, productName, appOrderId, serverId, roleId, roleName, extra;
        long created = System.currentTimeMillis() / 1000;
        boolean paid;
    }

    private final String secret;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersById = new LinkedHashMap<String, User>();
    private final Map<String, User> byUsername = new HashMap<String, User>();
    private final Map<String, User> byPhone = new HashMap<String, User>();
    private final Map<String, User> byEmail = new HashMap<String, User>();
    private final Map<String, User> byBox = new HashMap<String, User>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Code> codes = new HashMap<String, Code>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private int nextUserId = 100001;
    private int nextOrder = 1;

    private HttpServer http;
    private ExecutorService executor;

    private interface Api {
        String call(Map<String, String> p);
    }

    private final Map<String, Api> signed = new HashMap<String, Api>();

    public PlatformServer() {
        this(DEFAULT_SECRET);
    }

    public PlatformServer(String appSecret) {
        this.secret = appSecret == null ? DEFAULT_SECRET : appSecret;
        config.put("devicelogin", "0");
        config.put("simulator_register", "0");
        config.put("show_terms", "0");
        config.put("show_real", "0");
        config.put("new_local_mobile_login", false);
        config.put("is_captcha", false);
        config.put("is_alert_terms", false);
        config.put("activity_exchange_num", 0);
        config.put("is_show_bubbles", false);
        config.put("fast_login_type", "2");
        config.put("first_login_type", "2");
        config.put("new_login_type", new ArrayList<Integer>(Arrays.asList(1, 3)));
        config.put("action", "0");

        signed.put("internal/config", p -> configSuccess ? ok("ok", configData ? config : null) : fail(500, "config unavailable"));
        signed.put("internal/checkversion", this::checkVersion);
        signed.put("internal/sendsms", p -> isPhone(p.get("phone")) ? sendCode(p.get("phone"), "device check") : fail(400, "invalid phone number"));
        signed.put("internal/checkphonetoken", p -> useCode(p.get("phone"), p.get("token")) ? ok("verified", null) : fail(400, "wrong or expired code"));
        signed.put("internal/checkphoneisbind", this::checkPhoneIsBind);
        signed.put("oauth2/login", this::login);
        signed.put("oauth2/register", this::register);
        signed.put("oauth2/randommember", this::randomMember);
        signed.put("oauth2/getcodeimage", this::codeImage);
        signed.put("oauth2/checkmobile", p -> isPhone(p.get("phone")) ? ok("mobile number", null) : fail(400, "not a mobile number"));
        signed.put("oauth2/sendmobileverifycodev2", this::sendLoginSms);
        signed.put("oauth2/mobileverifycodelogin", this::smsLogin);
        signed.put("oauth2/refreshaccesstoken", this::refreshToken);
        signed.put("oauth2/logout", this::logout);
        signed.put("personal/sendsmsv2", this::sendSmsV2);
        signed.put("personal/bindphone", this::bindPhone);
        signed.put("personal/sendemail", this::sendEmail);
        signed.put("personal/findpwdforphone", p -> resetPassword(p, false));
        signed.put("personal/findpwdforemail", p -> resetPassword(p, true));
        signed.put("personal/config", p -> userOf(p) == null ? badToken() : ok("ok", obj("is_red", redDot)));
        signed.put("user/me", this::me);
        signed.put("user/identity", this::identity);
        signed.put("paymulti/createorder", this::createOrder);
        signed.put("pay/unifiedcheck", this::checkOrder);
        for (String r : new String[]{"install", "login", "level", "create_role", "phone_bind_popup", "quick_verification"}) {
            final String path = "data/" + r;
            signed.put(path, p -> record(path, p));
        }
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    public static PlatformServer start(int port) throws IOException {
        return start(port, DEFAULT_SECRET);
    }

    public static PlatformServer start(int port, String appSecret) throws IOException {
        PlatformServer s = new PlatformServer(appSecret);
        s.listen(port);
        return s;
    }

    public synchronized void listen(int port) throws IOException {
        // Binds to the loopback address only, so only processes on this machine can reach it,
        // unlike a platform server that devices reach over the network.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "PlatformServer");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:18765/", what ServerConfig.serverUrl / jhServerUrl should be. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        PlatformServer s = start(port, args.length > 1 ? args[1] : DEFAULT_SECRET);
        s.log = true;
        System.out.println("PlatformServer listening on " + s.baseUrl() + " (app secret \"" + s.secret + "\")");
        Thread.currentThread().join();
    }

    // ---- test API ------------------------------------------------------------------------------

    /** Adds an account (phone may be null) and returns its user id. */
    public String addUser(String username, String password, String phone) {
        return addUser(username, password, phone, null);
    }

    public synchronized String addUser(String username, String password, String phone, String email) {
        if (byUsername.containsKey(username)) throw new IllegalArgumentException("username taken: " + username);
        if (phone != null && byPhone.containsKey(phone)) throw new IllegalArgumentException("phone taken: " + phone);
        User u = newUser(username, clientForm(password));
        if (phone != null) bindPhoneTo(u, phone);
        if (email != null) {
            u.email = email.toLowerCase();
            byEmail.put(u.email, u);
        }
        return u.id;
    }

    /** Last SMS or e-mail code sent to that phone or address (kept after use), or null. */
    public synchronized String lastCode(String phoneOrEmail) {
        return phoneOrEmail == null ? null : lastCodes.get(phoneOrEmail.toLowerCase());
    }

    /** The text of the captcha picture issued for this uuid (until it is checked), or null. */
    public synchronized String captchaCode(String uuid) {
        return captchas.get(uuid);
    }

    /** Marks an order paid; false if there is no such order. */
    public synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) return false;
        o.paid = true;
        return true;
    }

    public synchronized boolean isPaid(String orderId) {
        Order o = orders.get(orderId);
        return o != null && o.paid;
    }

    /** Id of the newest order, or null. */
    public synchronized String lastOrderId() {
        String last = null;
        for (String id : orders.keySet()) last = id;
        return last;
    }

    /** A copy of an account (by user id, username or phone): user_id, username, phone, email, realname ("1"/"0"), claimed. */
    public synchronized Map<String, String> user(String idOrNameOrPhone) {
        User u = findUser(idOrNameOrPhone);
        if (u == null) return null;
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("user_id", u.id);
        m.put("username", u.username);
        m.put("phone", u.phone);
        m.put("email", u.email);
        m.put("realname", u.realNamed ? "1" : "0");
        m.put("claimed", u.claimed ? "1" : "0");
        return m;
    }

    /** Reports received on a data/... path (each a copy of the request parameters). */
    public synchronized List<Map<String, String>> reports(String path) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : reports) {
            if (path.equalsIgnoreCase(r.get("_path"))) out.add(new LinkedHashMap<String, String>(r));
        }
        return out;
    }

    /** The sign WebApi.buildSign would make for these parameters with this server's secret. */
    public String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder(secret);
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (!"sign".equals(e.getKey())) sb.append(e.getKey()).append(e.getValue());
        }
        return md5Upper(sb.toString());
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            String key = path.toLowerCase();
            Map<String, String> p = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) parseForm(body, p);
            if (log) System.out.println("[PlatformServer] " + ex.getRequestMethod() + " /" + path + " " + p);

            if (key.isEmpty()) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (key.startsWith("39login/images/")) {
                byte[] png = picture(key);
                if (png == null) send(ex, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", png);
            } else if (key.equals("store/index") || key.startsWith("usercenter") || key.equals("center/forgetpassword")) {
                send(ex, 200, "text/html;charset=UTF-8", page(key, p).getBytes(StandardCharsets.UTF_8));
            } else if (key.equals("api/security/uc_position")) {
                json(ex, !ucPositionSuccess ? fail(500, "position unavailable")
                        : ok("ok", obj("default_uc_position", String.valueOf(ucPosition), "default_uc_y", ucY)));
            } else if (key.startsWith("api/data/anti_addiction")) {
                Map<String, Object> r = obj("success", true, "data", antiAddiction, "data2", antiAddictionExtra);
                if (antiMsg != null) r.put("msg2", antiMsg);
                json(ex, toJson(r));
            } else if (key.equals("oauth2/bbslogin")) {
                String refused = p.containsKey("sign") ? checkSign(key, p) : null;
                json(ex, refused != null ? refused : bbsLogin(p));
            } else if (key.equals("internal/config") && configDown > 0) {
                configDown--;
                send(ex, 500, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            } else if (signed.containsKey(key)) {
                String refused = checkSign(key, p);
                if (refused != null) {
                    json(ex, refused);
                } else {
                    String answer;
                    synchronized (this) {
                        answer = signed.get(key).call(p);
                    }
                    json(ex, answer);
                }
            } else {
                byte[] b = fail(404, "no such path: /" + path).getBytes(StandardCharsets.UTF_8);
                send(ex, 404, "application/json;charset=UTF-8", b);
            }
        } catch (IllegalArgumentException e) {
            json(ex, fail(400, "bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String checkSign(String path, Map<String, String> p) {
        String given = p.get("sign");
        if (given == null || given.isEmpty()) return fail(403, "missing sign");
        String expected = sign(p);
        if (!expected.equalsIgnoreCase(given)) {
            System.out.println("[PlatformServer] bad sign on " + path + ": got " + given + ", expected " + expected);
            return fail(403, "sign error");
        }
        String app = appId;
        if (app != null && p.containsKey("app_id") && !app.equals(p.get("app_id"))) return fail(403, "unknown app_id");
        return null;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    // ---- handlers (called under the server lock) -----------------------------------------------

    private String checkVersion(Map<String, String> p) {
        String latest = latestVersion;
        if (latest == null || compareVersions(p.get("version"), latest) >= 0) return fail(204, "already the latest version");
        return ok("update available", obj("title", updateTitle, "content", updateContent, "update_url", updateUrl, "version", latest));
    }

    private String checkPhoneIsBind(Map<String, String> p) {
        User u = findUser(p.get("username"));
        if (u == null) return fail(404, "account does not exist");
        return ok("ok", obj("phone", u.phone == null ? "" : u.phone));
    }

    private String login(Map<String, String> p) {
        if (p.containsKey("bbs_user_id")) return boxLogin(p);
        User u;
        if ("2".equals(p.get("login_type"))) {
            String phone = str(p, "phone");
            u = byPhone.get(phone);
            if (u == null) u = byUsername.get(phone);
        } else {
            u = byUsername.get(str(p, "username"));
        }
        if (u == null) return fail(404, "account does not exist");
        if (!hash(u.id, str(p, "password")).equals(u.passHash)) return fail(400, "wrong password");
        return ok("login success", loginData(u, false, ""));
    }

    private String boxLogin(Map<String, String> p) {
        String boxId = str(p, "bbs_user_id");
        if (boxId.isEmpty() || str(p, "code").isEmpty()) return fail(400, "box login needs code and bbs_user_id");
        User u = byBox.get(boxId);
        String password = "0"; // an existing account's password is not known: the SDK's "no password" marker
        boolean isNew = u == null;
        if (isNew) {
            password = randomPassword();
            String name = "box" + boxId.replaceAll("[^A-Za-z0-9]", "");
            while (byUsername.containsKey(name)) name = name + random.nextInt(10);
            u = newUser(name, clientForm(password));
            u.boxId = boxId;
            byBox.put(boxId, u);
        }
        return ok("login success", loginData(u, isNew, password));
    }

    private String bbsLogin(Map<String, String> p) {
        synchronized (this) {
            if (p.containsKey("bbs_user_id")) return boxLogin(p);
            User u = userOf(p);
            return u == null ? badToken() : ok("ok", obj("user_id", u.id, "username", u.username));
        }
    }

    private String register(Map<String, String> p) {
        String name = str(p, "username");
        String pw = str(p, "password");
        if (!name.matches("[A-Za-z0-9]{6,20}") || name.matches("[0-9]+")) {
            return fail(400, "username must be 6-20 letters or digits and not only digits");
        }
        if (pw.isEmpty()) return fail(400, "password is empty");
        if (Boolean.TRUE.equals(config.get("is_captcha")) && !"1".equals(p.get("is_fast"))
                && !useCaptcha(p.get("uuid"), p.get("captcha"))) {
            return fail(401, "wrong picture code");
        }
        User u = byUsername.get(name);
        if (u != null && u.claimed) return fail(409, "username already exists");
        if (u == null) {
            u = newUser(name, null);
        }
        u.passHash = hash(u.id, pw);
        u.claimed = true;
        return ok("register success", obj("user_id", u.id, "username", u.username));
    }

    private String randomMember(Map<String, String> p) {
        String name;
        do {
            name = "hy" + (10000000 + random.nextInt(90000000));
        } while (byUsername.containsKey(name));
        String password = randomPassword();
        User u = newUser(name, clientForm(password));
        u.claimed = false;
        return ok("ok", obj("username", name, "password", password));
    }

    private String codeImage(Map<String, String> p) {
        String uuid = str(p, "uuid");
        if (uuid.isEmpty()) return fail(400, "uuid is empty");
        String code = digits(4);
        captchas.put(uuid, code);
        String image = "data:image/png;base64," + Base64.getEncoder().encodeToString(captchaPng(code));
        return ok("ok", obj("image", image, "uuid", uuid));
    }

    private String sendLoginSms(Map<String, String> p) {
        String phone = p.get("phone");
        if (!isPhone(phone)) return fail(400, "invalid phone number");
        String refused = captchaGate(p);
        return refused != null ? refused : sendCode(phone, "login");
    }

    private String smsLogin(Map<String, String> p) {
        String phone = p.get("phone");
        if (!isPhone(phone)) return fail(400, "invalid phone number");
        if (!useCode(phone, p.get("verify_code"))) return fail(400, "wrong or expired code");
        User u = byPhone.get(phone);
        if (u == null) u = byUsername.get(phone);
        String password = "0"; // an existing account's password is not known: the SDK's "no password" marker
        boolean isNew = u == null;
        if (isNew) {
            password = randomPassword();
            u = newUser(phone, clientForm(password));
            bindPhoneTo(u, phone);
        }
        return ok("login success", loginData(u, isNew, password));
    }

    private String refreshToken(Map<String, String> p) {
        User u = userOf(p);
        if (u == null) return badToken();
        tokens.remove(p.get("access_token"));
        return ok("ok", obj("access_token", newToken(u)));
    }

    private String logout(Map<String, String> p) {
        // WebApi.logout sends the user id (SdkConfig.userId) under the name "username".
        User u = findUser(p.get("username"));
        if (u == null) return fail(404, "account does not exist");
        revokeTokens(u);
        return ok("logged out", null);
    }

    private String sendSmsV2(Map<String, String> p) {
        String phone = p.get("phone");
        if (!isPhone(phone)) return fail(400, "invalid phone number");
        String type = str(p, "type");
        if (type.equals("0") && byPhone.containsKey(phone)) return fail(409, "phone already bound to an account");
        if (type.equals("3") && !byPhone.containsKey(phone)) return fail(404, "phone not bound to any account");
        String refused = captchaGate(p);
        return refused != null ? refused : sendCode(phone, type.equals("3") ? "find password" : type.equals("0") ? "bind phone" : "type " + type);
    }

    private String bindPhone(Map<String, String> p) {
        User u = userOf(p);
        if (u == null) return badToken();
        String phone = p.get("phone");
        if (!isPhone(phone)) return fail(400, "invalid phone number");
        User other = byPhone.get(phone);
        if (other != null && other != u) return fail(409, "phone already bound to an account");
        if (!useCode(phone, p.get("code"))) return fail(400, "wrong or expired code");
        bindPhoneTo(u, phone);
        return ok("phone bound", obj("phone", phone));
    }

    private String sendEmail(Map<String, String> p) {
        String email = str(p, "email").toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(400, "invalid e-mail address");
        if ("2".equals(p.get("type")) && !byEmail.containsKey(email)) return fail(404, "e-mail not bound to any account");
        return sendCode(email, "e-mail type " + str(p, "type"));
    }

    private String resetPassword(Map<String, String> p, boolean byMail) {
        String target = byMail ? str(p, "email").toLowerCase() : str(p, "phone");
        String pw = str(p, "newpwd");
        if (!pw.equals(str(p, "newpwd2"))) return fail(400, "passwords differ");
        if (pw.length() < 6 || pw.length() > 20) return fail(400, "password must be 6-20 characters");
        User u = byMail ? byEmail.get(target) : byPhone.get(target);
        if (u == null) return fail(404, byMail ? "e-mail not bound to any account" : "phone not bound to any account");
        if (!useCode(target, p.get("code"))) return fail(400, "wrong or expired code");
        // newpwd arrives in clear text; store it the way login will send it (MD5 upper).
        u.passHash = hash(u.id, clientForm(pw));
        u.claimed = true;
        revokeTokens(u);
        return ok("password reset", null);
    }

    private String me(Map<String, String> p) {
        User u = userOf(p);
        if (u == null) return badToken();
        return ok("ok", obj("user_id", u.id, "username", u.username, "phone", u.phone == null ? "" : u.phone,
                "isbindphone", u.phone != null ? "1" : "0", "isidentity", u.realNamed ? "1" : "0",
                "createDate", String.valueOf(u.created), "is_show_phone_popup", showPhonePopup && u.phone == null));
    }

    private String identity(Map<String, String> p) {
        User u = userOf(p);
        if (u == null) return badToken();
        String name = str(p, "name").trim();
        String id = str(p, "identity").trim().toUpperCase();
        if (name.isEmpty()) return fail(400, "name is empty");
        if (!validId(id)) return fail(400, "invalid ID number");
        u.realName = name;
        u.idNumber = id;
        u.realNamed = true;
        return ok("real-name verification passed", obj("isidentity", "1"));
    }

    private String createOrder(Map<String, String> p) {
        User u = userOf(p);
        if (u == null) return badToken();
        String uid = str(p, "user_id");
        if (!uid.isEmpty() && !uid.equals(u.id)) return fail(403, "access_token does not belong to user_id");
        if (str(p, "product_id").isEmpty() || str(p, "account").isEmpty()) return fail(400, "product_id and account are required");
        Order o = new Order();
        o.id = String.format("HY%d%06d", o.created, nextOrder++);
        o.userId = u.id;
        o.amount = str(p, "account");
        o.productId = str(p, "product_id");
        o.productName = str(p, "product_name");
        o.appOrderId = str(p, "app_order_id");
        o.serverId = str(p, "server_id");
        o.roleId = str(p, "role_id");
        o.roleName = str(p, "role_name");
        o.extra = str(p, "extra");
        orders.put(o.id, o);
        return ok("order created", obj("order_id", o.id, "create_date", String.valueOf(o.created), "amount", o.amount));
    }

    private String checkOrder(Map<String, String> p) {
        Order o = orders.get(str(p, "order_id"));
        if (o == null) return fail(404, "order not found");
        String data = toJson(obj("order_id", o.id, "paid", o.paid));
        return o.paid ? envelope(true, 201, "paid", data) : envelope(true, 202, "order not paid", data);
    }

    private String record(String path, Map<String, String> p) {
        Map<String, String> r = new LinkedHashMap<String, String>(p);
        r.put("_path", path);
        reports.add(r);
        return ok("ok", null);
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private User newUser(String username, String clientPassword) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = username;
        if (clientPassword != null) u.passHash = hash(u.id, clientPassword);
        usersById.put(u.id, u);
        byUsername.put(username, u);
        return u;
    }

    private void bindPhoneTo(User u, String phone) {
        if (u.phone != null) byPhone.remove(u.phone);
        u.phone = phone;
        byPhone.put(phone, u);
    }

    private User findUser(String key) {
        if (key == null) return null;
        User u = usersById.get(key);
        if (u == null) u = byUsername.get(key);
        if (u == null) u = byPhone.get(key);
        return u;
    }

    private User userOf(Map<String, String> p) {
        String uid = tokens.get(str(p, "access_token"));
        return uid == null ? null : usersById.get(uid);
    }

    private String newToken(User u) {
        String t = hex(bytes(16));
        tokens.put(t, u.id);
        return t;
    }

    private void revokeTokens(User u) {
        Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(u.id)) it.remove();
        }
    }

    private Map<String, Object> loginData(User u, boolean isNew, String password) {
        return obj("user_id", u.id, "username", u.username, "access_token", newToken(u),
                "isbindphone", u.phone != null ? "1" : "0", "isidentity", u.realNamed ? "1" : "0",
                "createDate", String.valueOf(u.created), "is_new", isNew, "password", password);
    }

    private String sendCode(String target, String purpose) {
        Code c = new Code();
        c.code = digits(6);
        c.expires = System.currentTimeMillis() + CODE_TTL_MS;
        String key = target.toLowerCase();
        codes.put(key, c);
        lastCodes.put(key, c.code);
        // No SMS or e-mail goes out: the code is only printed here and kept for useCode and
        // lastCode, where a real platform would deliver it to the phone or address.
        System.out.println("[PlatformServer] code " + c.code + " sent to " + target + " (" + purpose + ")");
        return ok("code sent", null);
    }

    /** True and consumed when code is the current, unexpired code for target. */
    private boolean useCode(String target, String code) {
        if (target == null || code == null) return false;
        Code c = codes.get(target.toLowerCase());
        if (c == null || c.expires < System.currentTimeMillis() || !c.code.equals(code.trim())) return false;
        codes.remove(target.toLowerCase());
        return true;
    }

    private String captchaGate(Map<String, String> p) {
        String cap = p.get("captcha");
        if (cap != null && !cap.isEmpty()) return useCaptcha(p.get("uuid"), cap) ? null : fail(401, "wrong picture code");
        return smsCaptchaRequired ? fail(401, "picture code required") : null;
    }

    /** A captcha is good for one check, right or wrong. */
    private boolean useCaptcha(String uuid, String answer) {
        if (uuid == null || answer == null) return false;
        String code = captchas.remove(uuid);
        return code != null && code.equalsIgnoreCase(answer.trim());
    }

    private String hash(String userId, String clientPassword) {
        return sha256(userId + ":" + clientPassword);
    }

    /** What LoginManager sends for a typed password: MD5 upper, unless it already is 32 chars. */
    private static String clientForm(String password) {
        return password.length() == 32 ? password : md5Upper(password);
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1[3-9][0-9]{9}");
    }

    private boolean validId(String id) {
        if (!id.matches("[0-9]{17}[0-9X]")) return false;
        if (!checkIdentityChecksum) return true;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        if (i >= parts.length) return 0;
        try {
            return Integer.parseInt(parts[i].replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String randomPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String str(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    static String md5Upper(String s) {
        return hex(digest("MD5", s)).toUpperCase();
    }

    static String sha256(String s) {
        return hex(digest("SHA-256", s));
    }

    private static byte[] digest(String alg, String s) {
        try {
            return MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ---- JSON ------------------------------------------------------------------------------------

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String ok(String msg, Object data) {
        return envelope(true, 200, msg, data == null ? null : toJson(data));
    }

    private static String fail(int code, String msg) {
        return envelope(false, code, msg, null);
    }

    private static String badToken() {
        return fail(1001, "access_token invalid or expired, please log in again");
    }

    private static String envelope(boolean success, int code, String msg, String dataJson) {
        String m = esc(msg);
        return "{\"success\":" + success + ",\"code\":" + code + ",\"msg\":" + m + ",\"message\":" + m
                + (dataJson == null ? "" : ",\"data\":" + dataJson) + "}";
    }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof String) return esc((String) v);
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            synchronized (v) {
                for (Object o : ((Map<?, ?>) v).entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    if (sb.length() > 1) sb.append(',');
                    sb.append(esc(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
                }
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection || v instanceof Object[] || v instanceof int[]) {
            List<Object> items = new ArrayList<Object>();
            if (v instanceof Collection) items.addAll((Collection<?>) v);
            else if (v instanceof Object[]) items.addAll(Arrays.asList((Object[]) v));
            else for (int i : (int[]) v) items.add(i);
            StringBuilder sb = new StringBuilder("[");
            for (Object o : items) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(o));
            }
            return sb.append(']').toString();
        }
        return esc(v.toString());
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---- pictures --------------------------------------------------------------------------------

    private byte[] picture(String key) {
        if (key.equals("39login/images/x/1_03.png")) return solidPng(240, 60, logoLandscapeColor);
        if (key.equals("39login/images/y/1_03.png")) return solidPng(120, 120, logoPortraitColor);
        if (key.equals("39login/images/float_normal.png")) return solidPng(64, 64, floatIconColor);
        return null;
    }

    static byte[] solidPng(int w, int h, int rgb) {
        int[] px = new int[w * h];
        Arrays.fill(px, rgb);
        return png(w, h, px);
    }

    // 3x5 digit glyphs, row by row
    private static final String[] GLYPHS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** The code drawn in dark blocky digits on a light background. */
    static byte[] captchaPng(String code) {
        int scale = 4, pad = 6, w = pad * 2 + code.length() * 4 * scale, h = pad * 2 + 5 * scale;
        int[] px = new int[w * h];
        Arrays.fill(px, 0xEEF2F7);
        for (int d = 0; d < code.length(); d++) {
            String g = GLYPHS[code.charAt(d) - '0'];
            for (int gy = 0; gy < 5; gy++) {
                for (int gx = 0; gx < 3; gx++) {
                    if (g.charAt(gy * 3 + gx) != '1') continue;
                    for (int y = 0; y < scale; y++) {
                        for (int x = 0; x < scale; x++) {
                            px[(pad + gy * scale + y) * w + pad + (d * 4 + gx) * scale + x] = 0x223355;
                        }
                    }
                }
            }
        }
        return png(w, h, px);
    }

    /** 8-bit RGB PNG from 0xRRGGBB pixels. */
    static byte[] png(int w, int h, int[] px) {
        byte[] raw = new byte[h * (1 + w * 3)];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        def.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
            (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- web pages (loaded by StoreWebView, UserCenterView, FindPwdWebPage) -----------------------

    private synchronized String page(String key, Map<String, String> p) {
        StringBuilder b = new StringBuilder();
        if (key.equals("store/index")) {
            Order o = orders.get(str(p, "orderId"));
            b.append("<h3>Checkout</h3>");
            if (o == null) {
                b.append("<p>Order not found.</p>");
            } else {
                b.append(row("Order", o.id)).append(row("Product", o.productName + " (" + o.productId + ")"))
                 .append(row("Amount", o.amount)).append(row("Status", o.paid ? "paid" : "waiting for payment"));
            }
            b.append(button("Close", "closeWebView", "''"));
        } else if (key.equals("center/forgetpassword")) {
            b.append("<h3>Find password</h3><p>Call customer service to recover your account.</p>")
             .append(row("Service phone", servicePhone))
             .append(button("Call", "startCallPhone", "'{\"phone\":\"" + servicePhone.replaceAll("[^0-9+]", "") + "\"}'"))
             .append(button("Back", "startLoginOut", "''"))
             .append("<script>window.android && window.android.startTitle('{\"title\":\"Find password\"}')</script>");
        } else {
            User u = userOf(p);
            b.append("<h3>User center</h3>");
            if (u == null) {
                b.append("<p>Session expired, please log in again.</p>");
            } else {
                b.append(row("Account", u.username)).append(row("User id", u.id))
                 .append(row("Phone", u.phone == null ? "not bound" : u.phone))
                 .append(row("Real name", u.realNamed ? "verified" : "not verified"));
            }
            b.append(button("Close", "close", "''")).append(button("Switch account", "logout", "''"));
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Platform</title></head><body style=\"font-family:sans-serif\">" + b + "</body></html>";
    }

    private static String row(String label, String value) {
        return "<p><b>" + html(label) + ":</b> " + html(value) + "</p>";
    }

    private static String button(String label, String jsMethod, String arg) {
        return "<button onclick=\"window.android &amp;&amp; window.android." + jsMethod + "(" + html(arg) + ")\">"
                + html(label) + "</button> ";
    }

    private static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
