// Stand-in for the product's servers (which can't be had): the training plans, courses, chapters and
// study progress of the backend stand-in, used by the tests and the start command.
package standin;

import static standin.Backend.arg;
import static standin.Backend.data;
import static standin.Backend.fail;
import static standin.Backend.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Plans of student01 with their courses, chapters and the progress saved per user and chapter. */
final class Plans {
    private static final String[][] PLANS = {
            // id, name, start, end, paid, course id, course name, unselected tips
            {"p1", "安全生产培训计划", "2026-01-01", "2027-12-31", "true", "c1", "安全生产法规", "请在2027-12-31前完成选课"},
            {"p2", "职业技能提升计划", "2026-06-01", "2027-06-30", "false", "c2", "职业技能基础", null},
            {"p3", "消防安全培训计划", "2025-01-01", "2025-12-31", "true", "c3", "消防安全知识", null},
    };
    private static final String[][] CLASSIFIES = {{"k1", "安全类"}, {"k2", "技能类"}, {"k3", "管理类"}};
    // id, title, duration in seconds, keynote
    private static final String[][] CHAPTERS = {
            {"ch1", "第一章 总则", "600", ""},
            {"ch2", "第二章 安全责任", "900", "[{\"time\":0,\"url\":\"http://res.example/keynote/1.png\"},{\"time\":60,\"url\":\"http://res.example/keynote/2.png\"}]"},
            {"ch3", "第三章 事故处理", "750", ""},
    };

    private final Store store;
    /** "user/chapter" -> seconds watched. */
    private final Map<String, Integer> progress = new HashMap<>();
    /** "user/plan/course" of the courses that a user chose in a plan. */
    private final Set<String> chosen = new HashSet<>();

    Plans(Store store) {
        this.store = store;
        progress.put("student01/ch1", 600);
        progress.put("student01/ch2", 120);
    }

    JsonObject route(String path, Map<String, String> p) {
        if (!path.startsWith("/plan/") && !path.startsWith("/gpuserVerify/")) return null;
        String user = arg(p, "login_name");
        if (!store.users.containsKey(user)) return fail("用户不存在");
        String[] plan = plan(user, arg(p, path.startsWith("/plan/") ? "plan_id" : "trainplanId"));
        switch (path) {
            case "/gpuserVerify/getCourseTakeTimes": return plan == null ? fail("计划不存在") : data(faceTimes(arg(p, "sectionId")));
            case "/gpuserVerify/getUserAppFaceResult":
                if (plan == null) return fail("计划不存在");
                return arg(p, "faceImage").isEmpty() ? fail("人脸图像为空") : ok();
            case "/plan/list": return data(plans(user));
            case "/plan/info": return plan == null ? fail("计划不存在") : data(info(user, plan));
            case "/plan/unselected_courses": return plan == null ? fail("计划不存在") : unselected(user, plan, p);
            case "/plan/unselected_courses_category": return plan == null ? fail("计划不存在") : data(classifies());
            case "/plan/chapters":
                if (plan == null) return fail("计划不存在");
                return paid(plan) ? data(chapters(user, plan[0])) : fail(UNPAID);
            case "/plan/save_progress": return saveProgress(user, plan, p);
            case "/plan/check_play_status": return checkPlayStatus(plan);
            default: return null;
        }
    }

    private static final String UNPAID = "培训计划未购买，请先购买";

    private static boolean paid(String[] plan) {
        return Boolean.parseBoolean(plan[4]);
    }

    /** The name of a plan, or null. */
    static String planName(String id) {
        for (String[] plan : PLANS) if (plan[0].equals(id)) return plan[1];
        return null;
    }

    /** The name of a plan's own course, or null. */
    static String courseName(String id) {
        for (String[] plan : PLANS) if (plan[5].equals(id)) return plan[6];
        return null;
    }

    private static String[] plan(String user, String id) {
        if (!"student01".equals(user)) return null;
        for (String[] plan : PLANS) if (plan[0].equals(id)) return plan;
        return null;
    }

    /** The seconds of a chapter at which the player asks for face verification. */
    private static List<String> faceTimes(String chapter) {
        return chapter.endsWith("ch3") ? List.of("30", "90") : List.of();
    }

    private static List<Map<String, Object>> plans(String user) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (!"student01".equals(user)) return list;
        for (String[] plan : PLANS) {
            list.add(Map.of("id", plan[0], "name", plan[1], "start_time", plan[2], "end_time", plan[3]));
        }
        return list;
    }

    private Map<String, Object> info(String user, String[] plan) {
        Map<String, Object> info = new HashMap<>();
        info.put("id", plan[0]);
        info.put("name", plan[1]);
        info.put("show_price", true);
        info.put("paid", paid(plan));
        List<Map<String, Object>> courses = new ArrayList<>();
        courses.add(Map.of("id", plan[5], "name", plan[6], "class_hour", 3, "price", 0, "required", true));
        for (Map<String, Object> c : choice(plan[0])) if (isChosen(user, plan[0], c)) courses.add(c);
        info.put("courses", courses);
        info.put("exams", List.of(Map.of("id", "e" + plan[0], "name", plan[1] + "考试", "start_time", plan[2], "end_time", plan[3])));
        return info;
    }

    private static List<Map<String, Object>> classifies() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] c : CLASSIFIES) list.add(Map.of("id", c[0], "name", c[1]));
        return list;
    }

    /**
     * The 23 courses to choose in p1: course n is required when n % 3 == 0, classify k(n % 3 + 1);
     * course 1 is free.
     */
    private static List<Map<String, Object>> choice(String planId) {
        List<Map<String, Object>> courses = new ArrayList<>();
        for (int n = 1; "p1".equals(planId) && n <= 23; n++) {
            boolean required = n % 3 == 0;
            courses.add(Map.of("id", "u" + n, "name", (required ? "必修课程" : "选修课程") + n, "class_hour", n * 7 % 10 + 1,
                    "price", n == 1 ? 0 : n * 10.5, "required", required, "classify", "k" + (n % 3 + 1)));
        }
        return courses;
    }

    private synchronized boolean isChosen(String user, String planId, Map<String, Object> course) {
        return chosen.contains(user + "/" + planId + "/" + course.get("id"));
    }

    /** A course of the plan that the user has not chosen yet, or null. */
    Map<String, Object> unselectedCourse(String user, String planId, String courseId) {
        String[] plan = plan(user, planId);
        if (plan == null) return null;
        for (Map<String, Object> c : choice(planId)) {
            if (c.get("id").equals(courseId) && !isChosen(user, planId, c)) return c;
        }
        return null;
    }

    synchronized void choose(String user, String planId, String courseId) {
        chosen.add(user + "/" + planId + "/" + courseId);
    }

    /** A page of the plan's courses that the user has not chosen yet. */
    private JsonObject unselected(String user, String[] plan, Map<String, String> p) {
        String classify = arg(p, "classify_id");
        String required = arg(p, "required");
        List<Map<String, Object>> courses = choice(plan[0]).stream()
                .filter(c -> !isChosen(user, plan[0], c))
                .filter(c -> classify.isEmpty() || classify.equals(c.get("classify")))
                .filter(c -> required.isEmpty() || required.equals(String.valueOf(c.get("required"))))
                .collect(Collectors.toList());
        sort(courses, "price", arg(p, "fee_sort"));
        sort(courses, "class_hour", arg(p, "hour_sort"));
        int size = Integer.parseInt(arg(p, "page_size").isEmpty() ? "10" : arg(p, "page_size"));
        int from = Math.min(courses.size(), (Math.max(1, Integer.parseInt(arg(p, "page"))) - 1) * size);
        Map<String, Object> data = new HashMap<>();
        if (plan[7] != null) data.put("unselect_tips", plan[7]);
        data.put("unselected_course", courses.subList(from, Math.min(courses.size(), from + size)));
        return data(data);
    }

    private static void sort(List<Map<String, Object>> courses, String key, String order) {
        Comparator<Map<String, Object>> byKey = Comparator.comparingDouble(c -> ((Number) c.get(key)).doubleValue());
        if ("ascend".equals(order)) courses.sort(byKey);
        if ("descend".equals(order)) courses.sort(byKey.reversed());
    }

    private List<Map<String, Object>> chapters(String user, String planId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] c : CHAPTERS) {
            String id = "p1".equals(planId) ? c[0] : planId + c[0];
            int seconds = watched(user, id);
            int duration = Integer.parseInt(c[2]);
            String status = seconds >= duration ? "completed" : seconds > 0 ? "incomplete" : "not attempted";
            list.add(Map.of("id", id, "title", c[1], "duration", String.format("%02d:%02d", duration / 60, duration % 60),
                    "video", "http://video.example/video/chapter-" + (list.size() + 1) + ".mp4", "keynote", c[3],
                    "study_progress", Map.of("status", status, "progress", Math.min(seconds, duration))));
        }
        return list;
    }

    private synchronized int watched(String user, String chapter) {
        return progress.getOrDefault(user + "/" + chapter, 0);
    }

    private synchronized JsonObject saveProgress(String user, String[] plan, Map<String, String> p) {
        if (plan == null) return fail("计划不存在");
        String chapter = arg(p, "chapter_id");
        int seconds = Integer.parseInt(arg(p, "seconds").isEmpty() ? "0" : arg(p, "seconds"));
        progress.merge(user + "/" + chapter, seconds, Math::max);
        return ok();
    }

    /** Playing is refused in a plan not paid and once the plan's study period is over. */
    private static JsonObject checkPlayStatus(String[] plan) {
        if (plan == null) return fail("计划不存在");
        if (!paid(plan)) return fail(UNPAID);
        if (LocalDate.parse(plan[3]).isBefore(LocalDate.now())) return fail("培训计划已结束，无法继续学习");
        return ok();
    }

    int progressOf(String user, String chapter) {
        return watched(user, chapter);
    }
}
