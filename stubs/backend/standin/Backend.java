// Stand-in for the product's servers (which can't be had): in-memory HTTP backend used by the tests and the start command.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** In-memory HTTP stand-in for the app's servers; routes by path only. */
public final class Backend {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** How long a web-login QR code can be used after it was issued. */
    private static final long WEB_LOGIN_LIFETIME_MS = 5 * 60_000;
    /** Where uploaded avatars are served from. */
    private static final String AVATAR_PATH = "/user/avatar/";

    private final Store store = new Store();
    private final Plans plans = new Plans(store);
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean videosStalled;
    private final Map<String, String> lastQueries = new ConcurrentHashMap<>();

    private Backend(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        Backend b = new Backend(server, executor);
        server.createContext("/", b::handle);
        server.setExecutor(executor);
        server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String smsCodeFor(String mobile) {
        return store.smsCodes.get(mobile);
    }

    public String imageAnswerFor(String loginName) {
        return store.imageAnswers.get(loginName);
    }

    /** The seconds of the chapter that the user's saved progress reached. */
    public int planProgress(String loginName, String chapterId) {
        return plans.progressOf(loginName, chapterId);
    }

    /** The query string of the last request to the path, "" when it had none. */
    public String lastQuery(String path) {
        return lastQueries.get(path);
    }

    public boolean hasUser(String loginName) {
        return store.users.containsKey(loginName);
    }

    public boolean isMessageRead(String loginName, String messageId) {
        synchronized (store.messages) {
            Store.Message m = findMessage(loginName, null, messageId);
            return m != null && m.read;
        }
    }

    /** Status of the user's order (0 unpaid, 1 paid, 2 cancelled), or -1 if there is no such order. */
    public int orderStatus(String loginName, String orderId) {
        synchronized (store.orders) {
            Store.Order o = findOrder(loginName, orderId);
            return o == null ? -1 : o.status;
        }
    }

    /** Issues a web-login QR code as the web page does, ageMillis ago; returns its uuid. */
    public String issueWebLogin(long ageMillis) {
        String uuid = "w" + randomHex(16);
        synchronized (store.webLogins) {
            store.webLoginsIssued.put(uuid, System.currentTimeMillis() - ageMillis);
        }
        return uuid;
    }

    /** State of a web QR login session: null if unknown, else "scanned" or "logged_in:NAME". */
    public String webLoginState(String uuid) {
        synchronized (store.webLogins) {
            return store.webLogins.get(uuid);
        }
    }

    /** State of a face QR token: null if unknown, else "scanned:NAME" or "verified". */
    public String faceScanState(String token) {
        synchronized (store.faceScans) {
            return store.faceScans.get(token);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8930;
        Backend b = start(port);
        System.out.println(b.url());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getPath().startsWith("/video/")) {
                serveVideo(ex, ex.getRequestURI().getPath().substring("/video/".length()));
                return;
            }
            int code = 200;
            JsonObject reply;
            try {
                String path = ex.getRequestURI().getPath();
                if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
                byte[] avatar = path.startsWith(AVATAR_PATH) ? store.avatars.get(path.substring(AVATAR_PATH.length())) : null;
                if (avatar != null) {
                    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    ex.sendResponseHeaders(200, avatar.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(avatar);
                    }
                    return;
                }
                Map<String, String> p = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                lastQueries.put(path, Objects.toString(ex.getRequestURI().getRawQuery(), ""));
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, p, files);
                else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), p);
                reply = "/user/update_user".equals(path) ? updateUser(p, files) : route(path, p);
                if (reply == null) {
                    code = 404;
                    reply = new JsonObject();
                    reply.addProperty("status", 404);
                    reply.addProperty("message", "not found");
                }
            } catch (RuntimeException e) {
                reply = fail("服务器内部错误");
            }
            byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    /** Text parts go to into, file parts (those with a filename) to files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> into, Map<String, byte[]> files) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) files.put(name.group(1), bytes);
            else into.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private JsonObject route(String path, Map<String, String> p) {
        switch (path) {
            case "/user/sign_in": return signIn(p);
            case "/training/getPlatformConfig": return platformConfig(p);
            case "/rongxue/sync_config": return syncConfig();
            case "/rongxue/verification_code": return verificationCode(p);
            case "/rongxue/sms_code": return smsCode(p);
            case "/user/sign_up": return signUp(p);
            case "/training/user_register": return userRegister(p);
            case "/training/get_organization_data": return organizations(p);
            case "/gpuserVerify/userfaceMatch": return faceMatch(p);
            case "/user/my_info": return myInfo(p);
            case "/user/change_password": return changePassword(p);
            case "/user/switch_platform": return switchPlatform(p);
            case "/user/update_mobile":
            case "/user/bind_mobile": return setMobile(p);
            case "/message/category": return messageCategories(p);
            case "/message/list": return messageList(p);
            case "/message/read": return messageRead(p);
            case "/message/info": return messageInfo(p);
            case "/payment/order_list": return orderList(p);
            case "/payment/cancel_order": return cancelOrder(p);
            case "/payment/create_plan_order": return createPlanOrder(p);
            case "/payment/select_course": return selectCourse(p);
            case "/payment/add_course_order": return addCourseOrder(p);
            case "/payment/get_pay_info": return payInfo(p);
            case "/payment/card_pay": return cardPay(p);
            case "/web/scan_login": return webScanLogin(p);
            case "/gpuserVerify/updateAppScanResult": return faceScan(p);
            case "/gpuserVerify/getUserFaceResult": return faceResult(p);
            default: return plans.route(path, p);
        }
    }

    // ---------------------------------------------------------------- chapter videos

    /** The bytes of a held video (see Store.videos), or null. */
    public byte[] videoBytes(String name) {
        Integer size = store.videos.get(name);
        if (size == null) return null;
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + name.length());
        return b;
    }

    /**
     * While on, each video sends its first 16 KB and then waits, like a stalled link, so a test can
     * act on a download that is under way.
     */
    public void stallVideos(boolean on) {
        videosStalled = on;
    }

    /** Serves a held video with Content-Length, from an offset for "Range: bytes=N-" (206). */
    private void serveVideo(HttpExchange ex, String name) throws IOException {
        byte[] bytes = videoBytes(name);
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from >= bytes.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        try (OutputStream os = ex.getResponseBody()) {
            for (int at = from; at < bytes.length; at += 16 * 1024) {
                while (videosStalled && at > from) Thread.sleep(5);
                os.write(bytes, at, Math.min(16 * 1024, bytes.length - at));
                os.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- endpoints

    private JsonObject signIn(Map<String, String> p) {
        Store.User u = store.users.get(arg(p, "login_name"));
        if (u == null) return fail("用户不存在");
        // A linked account (SwitchAccountActivity) signs in by its id without a password.
        boolean linked = arg(p, "password").isEmpty() && !u.accounts.isEmpty() && u.id.equals(arg(p, "id"));
        if (!linked && !u.passwordMd5.equalsIgnoreCase(arg(p, "password"))) return fail("密码错误");
        return userReply(u);
    }

    private JsonObject myInfo(Map<String, String> p) {
        Store.User u = store.users.get(arg(p, "login_name"));
        return u == null ? fail("用户不存在") : userReply(u);
    }

    /** Multipart: the fields sent are changed; an avatar file is kept here and served from AVATAR_PATH. */
    private JsonObject updateUser(Map<String, String> p, Map<String, byte[]> files) {
        Store.User u = store.users.get(arg(p, "login_name"));
        if (u == null) return fail("用户不存在");
        if (p.containsKey("sex") && !arg(p, "sex").matches("[MF]")) return fail("性别错误");
        byte[] avatar = files.get("avatar");
        if (avatar != null && avatar.length == 0) return fail("头像文件为空");
        synchronized (u) {
            if (p.containsKey("nick_name")) u.nickName = arg(p, "nick_name");
            if (p.containsKey("signature")) u.signature = arg(p, "signature");
            if (p.containsKey("sex")) u.sex = arg(p, "sex");
            if (p.containsKey("tags")) u.tags = arg(p, "tags");
            if (avatar != null) {
                String name = u.id + "_" + randomHex(8) + ".jpg";
                store.avatars.put(name, avatar);
                u.avatarUrl = url() + AVATAR_PATH + name;
            }
        }
        return userReply(u);
    }

    /** Both passwords come as MD5 upper case. */
    private JsonObject changePassword(Map<String, String> p) {
        Store.User u = store.users.get(arg(p, "login_name"));
        if (u == null) return fail("用户不存在");
        if (!u.passwordMd5.equalsIgnoreCase(arg(p, "old_pass"))) return fail("原密码错误");
        if (arg(p, "new_pass").isEmpty()) return fail("请输入新密码");
        u.passwordMd5 = arg(p, "new_pass").toUpperCase();
        return userReply(u);
    }

    private JsonObject switchPlatform(Map<String, String> p) {
        Store.User u = store.users.get(arg(p, "login_name"));
        if (u == null) return fail("用户不存在");
        for (String[] pl : u.platforms) {
            if (pl[0].equals(arg(p, "platform_id"))) {
                u.activePlatform = pl[0];
                return userReply(u);
            }
        }
        return fail("平台不存在");
    }

    /** update_mobile and bind_mobile: the SMS code sent to the new number, as sign_up checks it. */
    private JsonObject setMobile(Map<String, String> p) {
        String mobile = arg(p, "mobile");
        String sms = arg(p, "sms_code");
        if (mobile.isEmpty() || sms.isEmpty() || !sms.equals(store.smsCodes.get(mobile))) return fail("短信验证码错误");
        Store.User u = store.users.get(arg(p, "login_name"));
        if (u == null) return fail("用户不存在");
        u.mobile = mobile;
        return userReply(u);
    }

    private JsonObject platformConfig(Map<String, String> p) {
        Store.User u = store.users.get(arg(p, "login_name"));
        if (u == null) return fail("用户不存在");
        JsonArray data = new JsonArray();
        JsonObject face = new JsonObject();
        face.addProperty("name", "support_take_user_face");
        face.addProperty("configValue", u.faceRequired ? "是" : "否");
        data.add(face);
        return data(data);
    }

    private JsonObject syncConfig() {
        String token = randomHex(16);
        store.latestToken = token;
        JsonObject t = new JsonObject();
        t.addProperty("token", token);
        t.addProperty("savetime", System.currentTimeMillis());
        t.addProperty("expires", 7200);
        JsonObject r = ok();
        r.add("token", t);
        r.add("version", new JsonObject());
        return r;
    }

    private JsonObject verificationCode(Map<String, String> p) {
        String login = arg(p, "login_name");
        if (login.isEmpty()) return fail("请输入手机号");
        int a = 1 + RANDOM.nextInt(9), b = 1 + RANDOM.nextInt(9);
        store.imageAnswers.put(login, String.valueOf(a + b));
        String b64 = Base64.getEncoder().encodeToString(drawPng(a + "+" + b + "=?"));
        String token = store.latestToken;
        if (token != null && !token.isEmpty()) {
            int mid = b64.length() / 2;
            b64 = b64.substring(0, mid) + token + b64.substring(mid);
        }
        JsonObject v = new JsonObject();
        v.addProperty("code", b64);
        JsonObject r = ok();
        r.add("v_code", v);
        return r;
    }

    private JsonObject smsCode(Map<String, String> p) {
        String login = arg(p, "login_name");
        if (login.isEmpty()) return fail("请输入手机号");
        String answer = store.imageAnswers.get(login);
        if (answer == null || !answer.equals(arg(p, "identity_code"))) return fail("图形验证码错误");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        store.smsCodes.put(login, code);
        JsonObject r = ok();
        r.addProperty("code", code);
        return r;
    }

    private JsonObject signUp(Map<String, String> p) {
        String mobile = arg(p, "login_name");
        String sms = arg(p, "sms_code");
        String expected = store.smsCodes.get(mobile);
        if (mobile.isEmpty() || sms.isEmpty() || !sms.equals(expected)) return fail("短信验证码错误");
        synchronized (store.users) {
            if (store.users.containsKey(mobile)) return fail("用户已存在");
            String nick = arg(p, "nick_name");
            Store.User u = store.newUser(mobile, null, nick.isEmpty() ? mobile : nick, mobile, arg(p, "password"));
            JsonObject r = ok();
            r.add("userInfo", userJson(u));
            return r;
        }
    }

    private JsonObject userRegister(Map<String, String> p) {
        String orgId = arg(p, "org_id");
        if (orgId.isEmpty() || !store.orgChildren.containsKey(orgId)) return fail("请选择组织机构");
        JsonObject j;
        try {
            j = JsonParser.parseString(arg(p, "user_json")).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("用户信息格式错误");
        }
        String name = str(j, "name");
        if (name.isEmpty()) return fail("请输入用户名");
        synchronized (store.users) {
            if (store.users.containsKey(name)) return fail("用户名已存在");
            String real = str(j, "realName");
            store.newUser(name, null, real.isEmpty() ? name : real, str(j, "mobile"), str(j, "password"));
        }
        JsonObject r = ok();
        r.addProperty("message", "注册成功");
        return r;
    }

    private JsonObject organizations(Map<String, String> p) {
        String id = arg(p, "id");
        if (id.isEmpty()) id = arg(p, "root_id");
        List<Store.Org> children = store.orgChildren.get(id);
        if (children == null) return fail("组织机构不存在");
        JsonArray data = new JsonArray();
        synchronized (store.orgChildren) {
            for (Store.Org o : children) {
                JsonObject e = new JsonObject();
                e.addProperty("id", o.id);
                e.addProperty("name", o.name);
                e.addProperty("ifLeaf", o.leaf);
                data.add(e);
            }
        }
        return data(data);
    }

    private JsonObject faceMatch(Map<String, String> p) {
        if (!store.users.containsKey(arg(p, "login_name"))) return fail("用户不存在");
        if (arg(p, "faceImage").isBlank()) return fail("人脸图像为空");
        JsonObject r = ok();
        r.addProperty("message", "验证通过");
        return r;
    }

    private JsonObject messageCategories(Map<String, String> p) {
        String login = arg(p, "login_name");
        if (!store.users.containsKey(login)) return fail("用户不存在");
        JsonArray data = new JsonArray();
        synchronized (store.messages) {
            for (String[] c : Store.MESSAGE_CATEGORIES) {
                List<Store.Message> list = messagesOf(login, c[0]);
                int unread = 0;
                for (Store.Message m : list) if (!m.read) unread++;
                JsonObject e = new JsonObject();
                e.addProperty("title", c[1]);
                e.addProperty("showTitle", c[1]);
                e.addProperty("content", list.isEmpty() ? "暂无消息" : list.get(0).title);
                e.addProperty("newCount", unread);
                e.addProperty("createTime", list.isEmpty() ? "" : TIME.format(list.get(0).createTime));
                e.addProperty("type", c[0]);
                data.add(e);
            }
        }
        return data(data);
    }

    private JsonObject messageList(Map<String, String> p) {
        String login = arg(p, "login_name");
        if (!store.users.containsKey(login)) return fail("用户不存在");
        String category = arg(p, "category");
        if (!isCategory(category)) return fail("消息分类不存在");
        JsonArray data = new JsonArray();
        synchronized (store.messages) {
            for (Store.Message m : messagesOf(login, category)) data.add(messageJson(m));
        }
        return data(data);
    }

    private JsonObject messageRead(Map<String, String> p) {
        synchronized (store.messages) {
            Store.Message m = findMessage(arg(p, "login_name"), arg(p, "category"), arg(p, "id"));
            if (m == null) return fail("消息不存在");
            m.read = true;
        }
        return ok();
    }

    private JsonObject messageInfo(Map<String, String> p) {
        synchronized (store.messages) {
            Store.Message m = findMessage(arg(p, "login_name"), null, arg(p, "id"));
            if (m == null) return fail("消息不存在");
            return data(messageJson(m));
        }
    }

    private JsonObject orderList(Map<String, String> p) {
        String login = arg(p, "login_name");
        if (!store.users.containsKey(login)) return fail("用户不存在");
        int wanted;
        try {
            wanted = arg(p, "order_status").isEmpty() ? -1 : Integer.parseInt(arg(p, "order_status"));
        } catch (NumberFormatException e) {
            return fail("订单状态错误");
        }
        JsonArray list = new JsonArray();
        synchronized (store.orders) {
            List<Store.Order> all = new ArrayList<>(store.orders.getOrDefault(login, Collections.emptyList()));
            all.sort(Comparator.comparing((Store.Order o) -> o.number).reversed());
            for (Store.Order o : all) {
                if (wanted != -1 && o.status != wanted) continue;
                JsonObject e = new JsonObject();
                e.addProperty("orderId", o.id);
                e.addProperty("orderNumber", o.number);
                e.addProperty("title", o.title);
                e.addProperty("price", o.price);
                e.addProperty("status", o.status);
                e.addProperty("type", o.type);
                list.add(e);
            }
        }
        JsonObject r = ok();
        r.add("list", list);
        return r;
    }

    private JsonObject cancelOrder(Map<String, String> p) {
        synchronized (store.orders) {
            Store.Order o = findOrder(arg(p, "login_name"), arg(p, "order_id"));
            if (o == null) return fail("订单不存在");
            if (o.status != 0) return fail("订单不可取消");
            o.status = 2;
        }
        return ok();
    }

    private JsonObject createPlanOrder(Map<String, String> p) {
        String planId = arg(p, "plan_id");
        Double price = store.planPrices.get(planId);
        if (price == null) return fail("培训计划不存在");
        return orderReply(arg(p, "login_name"), "plan", planId, Plans.planName(planId), price);
    }

    /** Chooses a course of the plan's course choice at its listed price; a free one is chosen at once. */
    private JsonObject selectCourse(Map<String, String> p) {
        String login = arg(p, "login_name");
        String planId = arg(p, "plan_id");
        String courseId = arg(p, "course_id");
        if (!store.planPrices.containsKey(planId)) return fail("培训计划不存在");
        Map<String, Object> course = plans.unselectedCourse(login, planId, courseId);
        if (course == null) return fail("课程不存在");
        double price = ((Number) course.get("price")).doubleValue();
        if (price <= 0) plans.choose(login, planId, courseId);
        return orderReply(login, "plan_course", planId + "/" + courseId, (String) course.get("name"), price);
    }

    private JsonObject addCourseOrder(Map<String, String> p) {
        String courseId = arg(p, "id");
        Double price = store.coursePrices.get(courseId);
        if (price == null) return fail("课程不存在");
        return orderReply(arg(p, "login_name"), "course", courseId, Plans.courseName(courseId), price);
    }

    /**
     * The user's unpaid order for ref, made if there is none; no order (null) when there is nothing
     * to pay: the item is free or already paid.
     */
    private JsonObject orderReply(String login, String type, String ref, String title, double price) {
        Store.User u = store.users.get(login);
        if (u == null) return fail("用户不存在");
        JsonObject r = ok();
        if (price <= 0) {
            r.add("order", null);
            return r;
        }
        Store.Order order = null;
        synchronized (store.orders) {
            List<Store.Order> own = store.orders.computeIfAbsent(login, k -> new ArrayList<>());
            for (Store.Order o : own) {
                if (!type.equals(o.type) || !ref.equals(o.ref)) continue;
                if (o.status == 1) {
                    r.add("order", null);
                    return r;
                }
                if (o.status == 0) order = o;
            }
            if (order == null) {
                int n = store.nextOrderId++;
                order = new Store.Order("o" + n, LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                        + String.format("%05d", n), title, price, 0, type);
                order.ref = ref;
                own.add(order);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("orderId", order.id);
        o.addProperty("price", order.price);
        o.addProperty("platformId", u.activePlatform);
        o.addProperty("orderNumber", order.number);
        r.add("order", o);
        return r;
    }

    /** What the pay SDK takes for an unpaid order: Alipay's order string, or WeChat's pay request. */
    private JsonObject payInfo(Map<String, String> p) {
        String login = arg(p, "login_name");
        String info;
        synchronized (store.orders) {
            Store.Order o = findOrder(login, arg(p, "order_id"));
            if (o == null) return fail("订单不存在");
            if (o.status != 0) return fail("订单不可支付");
            String amount = String.format("%.2f", o.price);
            switch (arg(p, "pay_type")) {
                case "alipay":
                    info = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&version=1.0"
                            + "&biz_content={\"out_trade_no\":\"" + o.number + "\",\"total_amount\":\"" + amount
                            + "\",\"subject\":\"" + o.title + "\"}";
                    info += "&sign=" + Store.md5Upper(info);
                    break;
                case "weixin":
                    JsonObject w = new JsonObject();
                    w.addProperty("appid", "wx0000000000000000");
                    w.addProperty("partnerid", "1900000000");
                    w.addProperty("prepayid", "wx" + randomHex(24));
                    w.addProperty("package", "Sign=WXPay");
                    w.addProperty("noncestr", randomHex(32));
                    w.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    w.addProperty("sign", Store.md5Upper(o.number + amount + w.get("prepayid").getAsString()));
                    info = GSON.toJson(w);
                    break;
                default:
                    return fail("不支持的支付方式");
            }
        }
        JsonObject r = ok();
        r.addProperty("payInfo", info);
        return r;
    }

    /** The stand-in holds no valid activation card, so every card is refused. */
    private JsonObject cardPay(Map<String, String> p) {
        if (!store.users.containsKey(arg(p, "login_name"))) return fail("用户不存在");
        if (!store.planPrices.containsKey(arg(p, "plan_id"))) return fail("培训计划不存在");
        return fail("激活卡无效");
    }

    private JsonObject webScanLogin(Map<String, String> p) {
        String uuid = arg(p, "uuid");
        String step = arg(p, "step");
        synchronized (store.webLogins) {
            Long issued = store.webLoginsIssued.get(uuid);
            if (issued == null || System.currentTimeMillis() - issued > WEB_LOGIN_LIFETIME_MS) return fail("二维码已失效");
            String state = store.webLogins.get(uuid);
            if (state != null && state.startsWith("logged_in:")) return fail("二维码已使用");
            if ("scan".equals(step)) {
                store.webLogins.put(uuid, "scanned");
                return ok();
            }
            if (!"login".equals(step)) return fail("参数错误");
            if (!"scanned".equals(state)) return fail("请先扫码");
            String login = arg(p, "login_name");
            if (!store.users.containsKey(login)) return fail("用户不存在");
            store.webLogins.put(uuid, "logged_in:" + login);
        }
        JsonObject r = ok();
        r.addProperty("message", "登录成功");
        return r;
    }

    private JsonObject faceScan(Map<String, String> p) {
        String token = arg(p, "token");
        if (token.isEmpty()) return fail("二维码已失效");
        String login = arg(p, "login_name");
        if (!store.users.containsKey(login)) return fail("用户不存在");
        synchronized (store.faceScans) {
            store.faceScans.put(token, "scanned:" + login);
        }
        return ok();
    }

    private JsonObject faceResult(Map<String, String> p) {
        String token = arg(p, "token");
        synchronized (store.faceScans) {
            String state = store.faceScans.get(token);
            if (state == null || !state.startsWith("scanned:")) return fail("二维码已失效");
            if (arg(p, "faceImage").isEmpty()) return fail("人脸图像为空");
            store.faceScans.put(token, "verified");
        }
        JsonObject r = ok();
        r.addProperty("message", "验证通过");
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isCategory(String key) {
        for (String[] c : Store.MESSAGE_CATEGORIES) if (c[0].equals(key)) return true;
        return false;
    }

    /** The user's messages of one category, newest first; caller holds the lock on store.messages. */
    private List<Store.Message> messagesOf(String login, String category) {
        List<Store.Message> list = new ArrayList<>(
                store.messages.getOrDefault(login, Collections.emptyMap()).getOrDefault(category, Collections.emptyList()));
        list.sort(Comparator.comparing((Store.Message m) -> m.createTime).reversed());
        return list;
    }

    /** Finds a message by id in one category (or any if category is null); caller holds the lock on store.messages. */
    private Store.Message findMessage(String login, String category, String id) {
        for (Map.Entry<String, List<Store.Message>> e
                : store.messages.getOrDefault(login, Collections.emptyMap()).entrySet()) {
            if (category != null && !category.equals(e.getKey())) continue;
            for (Store.Message m : e.getValue()) if (m.id.equals(id)) return m;
        }
        return null;
    }

    /** Caller holds the lock on store.orders. */
    private Store.Order findOrder(String login, String id) {
        for (Store.Order o : store.orders.getOrDefault(login, Collections.emptyList())) if (o.id.equals(id)) return o;
        return null;
    }

    private static JsonObject messageJson(Store.Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("messageId", m.id);
        o.addProperty("title", m.title);
        o.addProperty("content", m.content);
        o.addProperty("createTime", TIME.format(m.createTime));
        o.addProperty("sourceType", m.sourceType);
        o.addProperty("businessId", m.businessId);
        o.addProperty("isRead", m.read);
        return o;
    }


    private JsonObject userReply(Store.User u) {
        JsonObject r = ok();
        r.add("userInfo", userJson(u));
        int unread = 0;
        synchronized (store.messages) {
            for (List<Store.Message> list : store.messages.getOrDefault(u.loginName, Collections.emptyMap()).values()) {
                for (Store.Message m : list) if (!m.read) unread++;
            }
        }
        JsonObject count = new JsonObject();
        count.addProperty("message", unread);
        r.add("count", count);
        return r;
    }

    private static JsonObject userJson(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("loginName", u.loginName);
        o.addProperty("id", u.id);
        o.addProperty("nickName", u.nickName);
        o.addProperty("sex", u.sex);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("signature", u.signature);
        o.addProperty("mobile", u.mobile);
        o.addProperty("activePlatform", u.activePlatform);
        o.addProperty("isInternal", u.internal);
        JsonArray platforms = new JsonArray();
        for (String[] pl : u.platforms) {
            JsonObject e = new JsonObject();
            e.addProperty("platformId", pl[0]);
            e.addProperty("platformName", pl[1]);
            platforms.add(e);
        }
        o.add("platform", platforms);
        JsonArray accounts = new JsonArray();
        for (Store.User a : u.accounts) {
            JsonObject e = new JsonObject();
            e.addProperty("id", a.id);
            e.addProperty("login_name", a.loginName);
            e.addProperty("avatar_url", a.avatarUrl);
            accounts.add(e);
        }
        o.add("accountList", accounts);
        return o;
    }

    private static byte[] drawPng(String text) {
        BufferedImage img = new BufferedImage(100, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(30, 60, 150));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(text, 10, 26);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String arg(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static String str(JsonObject j, String key) {
        return j.has(key) && j.get(key).isJsonPrimitive() ? j.get(key).getAsString().trim() : "";
    }

    private static String randomHex(int len) {
        StringBuilder sb = new StringBuilder(len);
        while (sb.length() < len) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return sb.toString();
    }

    static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("status", 0);
        r.addProperty("message", "");
        return r;
    }

    /** A success reply carrying the value as its data. */
    static JsonObject data(Object value) {
        JsonObject r = ok();
        r.add("data", GSON.toJsonTree(value));
        return r;
    }

    static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", 1);
        r.addProperty("message", message);
        return r;
    }
}
