// Stand-in for the product's servers (which can't be had): in-memory state used by the tests and the start command.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All server-side state of one Backend instance; every instance starts from the same seed. */
final class Store {

    static final class User {
        String loginName, id, nickName, sex = "", avatarUrl = "", signature = "", mobile = "";
        String passwordMd5;
        String activePlatform = "p1";
        boolean internal;
        boolean faceRequired;
        final List<String[]> platforms = new ArrayList<>(); // {platformId, platformName}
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

    final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    /** parent id -> children; every known node id is a key (leaves map to an empty list). */
    final Map<String, List<Org>> orgChildren = Collections.synchronizedMap(new HashMap<>());
    final Map<String, String> imageAnswers = Collections.synchronizedMap(new HashMap<>());
    final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<>());
    volatile String latestToken;
    private int nextUserId = 3;

    Store() {
        User a = newUser("student01", "u1", "张三", "13800000001", md5Upper("123456"));
        a.sex = "男";
        User b = newUser("facecheck", "u2", "李四", "13800000002", md5Upper("123456"));
        b.sex = "女";
        b.faceRequired = true;

        addOrg("131_1", new Org("131_2", "市教育局", false));
        addOrg("131_1", new Org("131_3", "市卫生局", true));
        addOrg("131_2", new Org("131_21", "第一中学", true));
        addOrg("131_2", new Org("131_22", "第二中学", true));
    }

    private void addOrg(String parent, Org child) {
        orgChildren.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        orgChildren.computeIfAbsent(child.id, k -> new ArrayList<>());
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
