// Stand-in for the product's servers (which can't be had): in-memory state used by the tests and the start command.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All server-side state of one Backend instance; every instance starts from the same seed. */
final class Store {

    static final class User {
        String loginName, id, nickName, sex = "", avatarUrl = "", signature = "", mobile = "", tags = "";
        String passwordMd5;
        String activePlatform = "p1";
        boolean internal;
        boolean faceRequired;
        final List<String[]> platforms = new ArrayList<>(); // {platformId, platformName}
        /** The linked accounts the user can switch between, the user among them; empty when none. */
        List<User> accounts = Collections.emptyList();
    }

    static final class Org {
        final String id, name;
        final boolean leaf;

        Org(String id, String name, boolean leaf) {
            this.id = id;
            this.name = name;
            this.leaf = leaf;
        }
    }

    static final class Message {
        final String id, title, content, sourceType, businessId;
        final LocalDateTime createTime;
        boolean read;

        Message(String id, String title, String content, String sourceType, String businessId,
                LocalDateTime createTime, boolean read) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.sourceType = sourceType;
            this.businessId = businessId;
            this.createTime = createTime;
            this.read = read;
        }
    }

    static final class Order {
        final String id, number, title, type;
        final double price;
        int status; // 0 unpaid, 1 paid, 2 cancelled
        String ref; // what the order buys: a plan id, or "planId/courseId" for a course in a plan

        Order(String id, String number, String title, double price, int status, String type) {
            this.id = id;
            this.number = number;
            this.title = title;
            this.price = price;
            this.status = status;
            this.type = type;
        }
    }

    /** {category key, showTitle} in display order. */
    static final String[][] MESSAGE_CATEGORIES = {
        {"notification_msg", "系统通知"}, {"plan_msg", "培训计划"}, {"tip_msg", "学习提醒"}};

    final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    /** parent id -> children; every known node id is a key (leaves map to an empty list). */
    final Map<String, List<Org>> orgChildren = Collections.synchronizedMap(new HashMap<>());
    final Map<String, String> imageAnswers = Collections.synchronizedMap(new HashMap<>());
    final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<>());
    /** Uploaded avatar file name -> image bytes. */
    final Map<String, byte[]> avatars = Collections.synchronizedMap(new HashMap<>());
    /** login name -> category key -> messages; guarded by its own lock; users without an entry have none. */
    final Map<String, Map<String, List<Message>>> messages = new HashMap<>();
    /** login name -> orders; guarded by its own lock; users without an entry have none. */
    final Map<String, List<Order>> orders = new HashMap<>();
    /** web QR login uuid -> "scanned" or "logged_in:NAME"; guarded by its own lock. */
    final Map<String, String> webLogins = new HashMap<>();
    /** web QR login uuid -> when it was issued (ms); guarded by the lock on {@link #webLogins}. */
    final Map<String, Long> webLoginsIssued = new HashMap<>();
    /** face QR token -> "scanned:NAME" or "verified"; guarded by its own lock. */
    final Map<String, String> faceScans = new HashMap<>();
    /** plan id -> price of buying the plan, 0 = free. */
    final Map<String, Double> planPrices = new HashMap<>();
    /** course id -> price of buying the course alone, 0 = free. */
    final Map<String, Double> coursePrices = new HashMap<>();
    /** Chapter video file name -> size in bytes, served under /video/. */
    final Map<String, Integer> videos = Map.of(
        "chapter-1.mp4", 1_000_000, "chapter-2.mp4", 2_000_000, "chapter-3.mp4", 3_000_000);
    volatile String latestToken;
    private int nextUserId = 3;
    /** Guarded by the lock on {@link #orders}. */
    int nextOrderId = 3;

    Store() {
        User a = newUser("student01", "u1", "张三", "13800000001", md5Upper("123456"));
        a.sex = "男";
        User b = newUser("facecheck", "u2", "李四", "13800000002", md5Upper("123456"));
        b.sex = "女";
        b.faceRequired = true;
        a.platforms.add(new String[] {"p2", "继续教育平台"});
        User c = newUser("student02", null, "张三", "", md5Upper("123456"));
        a.accounts = c.accounts = List.of(a, c);

        addOrg("131_1", new Org("131_2", "市教育局", false));
        addOrg("131_1", new Org("131_3", "市卫生局", true));
        addOrg("131_2", new Org("131_21", "第一中学", true));
        addOrg("131_2", new Org("131_22", "第二中学", true));

        LocalDateTime now = LocalDateTime.now().withNano(0);
        addMessage("student01", "notification_msg", new Message("m1", "系统维护通知",
                "系统将于今晚22:00进行维护，请提前保存学习进度", "text", null, now.minusMinutes(5), false));
        addMessage("student01", "notification_msg", new Message("m2", "平台公告", "请查看最新的平台公告",
                "internal_url", "http://res.example/notice.html?from=msg", now.minusHours(2), false));
        addMessage("student01", "notification_msg", new Message("m3", "外部资讯", "推荐阅读一篇行业资讯",
                "external_url", "http://res.example/outside.html?x=1", now.minusDays(2), true));
        addMessage("student01", "notification_msg", new Message("m4", "订单待支付", "您有一个订单尚未支付",
                "order", "o1", now.minusDays(5), false));
        addMessage("student01", "plan_msg", new Message("m5", "新的培训计划", "您有新的培训计划，请及时学习",
                "text", null, now.minusDays(1), false));
        List<Order> own = orders.computeIfAbsent("student01", k -> new ArrayList<>());
        own.add(new Order("o1", "2026121700001", "安全生产培训计划", 120.0, 0, "plan"));
        own.add(new Order("o2", "2026121500002", "职业技能提升课程", 80.5, 1, "plan"));

        planPrices.put("p1", 0.0);
        planPrices.put("p2", 199.0);
        coursePrices.put("c1", 0.0);
        coursePrices.put("c2", 30.0);
    }

    private void addOrg(String parent, Org child) {
        orgChildren.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        orgChildren.computeIfAbsent(child.id, k -> new ArrayList<>());
    }

    private void addMessage(String loginName, String category, Message m) {
        messages.computeIfAbsent(loginName, k -> new HashMap<>()).computeIfAbsent(category, k -> new ArrayList<>()).add(m);
    }

    /** Creates and registers a user; the caller must hold the lock on {@link #users}. */
    User newUser(String loginName, String id, String nickName, String mobile, String passwordMd5) {
        User u = new User();
        u.loginName = loginName;
        u.id = id != null ? id : "u" + nextUserId++;
        u.nickName = nickName;
        u.mobile = mobile == null ? "" : mobile;
        u.passwordMd5 = passwordMd5 == null ? "" : passwordMd5.toUpperCase();
        u.platforms.add(new String[] {"p1", "默认平台"});
        users.put(loginName, u);
        return u;
    }

    static String md5Upper(String plain) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
