// Stand-in backend, part 2 (stands in for the mod's own backend): the task board and its flow (api.md 3.6 and 4),
// proofs, comments, notices, leaderboard and stats, announcements, the contribution ledger, welfare items and exchange.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Board {
    private Board() {}

    private static final List<String> EDIT_FIELDS = List.of("type", "level", "title", "desc", "reward", "deadline", "category", "country");
    private static final long COMMENT_LIFE = 3L * 24 * 3600 * 1000;

    static void register(Server s) {
        Db db = s.db;
        s.route("GET", "/api/tasks", r -> { expire(db); return Db.reply("tasks", copy(db.tasks)); });
        s.route("POST", "/api/tasks", r -> post(db, r));
        s.route("GET", "/api/tasks/{id}", r -> { expire(db); return taskReply(find(db.tasks, r.param(0), "任务不存在")); });
        s.route("PUT", "/api/tasks/{id}", r -> edit(db, r));
        s.route("DELETE", "/api/tasks/{id}", r -> remove(db, r));
        s.route("GET", "/api/tasks/{id}/proof", r -> {
            byte[] b = db.proofs.get(id(find(db.tasks, r.param(0), "任务不存在")));
            if (b == null) throw new Server.Fail(404, "该任务没有证据图片");
            return new Server.Binary((b[0] & 0xFF) == 0x89 ? "image/png" : b[0] == 'R' ? "image/webp" : "image/jpeg", b);
        });
        s.route("GET", "/api/tasks/{id}/comments", r -> {
            int id = id(find(db.tasks, r.param(0), "任务不存在"));
            purgeComments(db);
            return Db.reply("comments", copy(db.comments.stream().filter(c -> c.get("taskId").getAsInt() == id).toList()));
        });
        s.route("POST", "/api/tasks/{id}/comments", r -> comment(db, r));
        s.route("POST", "/api/tasks/{id}/{action}", r -> act(db, r));
        s.route("DELETE", "/api/comments/{id}", r -> {
            JsonObject u = r.user(), c = find(db.comments, r.param(0), "留言不存在");
            if (!same(Db.str(c, "from"), Db.str(u, "name"))) throw new Server.Fail(403, "只能删除自己的留言");
            db.comments.remove(c);
            return null;
        });

        s.route("GET", "/api/notices", r -> { String me = Db.str(r.user(), "name"); return Db.reply("notices", mine(db.notices, "recipient", me)); });
        s.route("POST", "/api/notices/read", r -> {
            String me = Db.str(r.user(), "name");
            for (JsonObject n : db.notices) if (same(Db.str(n, "recipient"), me)) n.addProperty("read", true);
            return null;
        });
        s.route("GET", "/api/leaderboard", r -> leaderboard(db));
        s.route("GET", "/api/stats", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("players", db.users.size());
            o.addProperty("open", db.tasks.stream().filter(t -> "待接取".equals(Db.str(t, "status"))).count());
            o.addProperty("done", db.tasks.stream().filter(t -> "已完成".equals(Db.str(t, "status"))).count());
            return o;
        });

        s.route("GET", "/api/announcements", r -> {
            List<JsonObject> l = new ArrayList<>(db.announcements);
            l.sort(Comparator.comparing((JsonObject a) -> !flag(a, "pinned")).thenComparing(a -> -id(a)));
            return Db.reply("announcements", copy(l));
        });
        s.route("POST", "/api/announcements", r -> {
            String admin = r.admin(), title = r.str("title").trim();
            if (title.isEmpty()) throw new Server.Fail(400, "公告标题不能为空");
            JsonObject a = new JsonObject();
            a.addProperty("id", db.nextId("announcements"));
            a.addProperty("title", title);
            a.addProperty("content", r.str("content"));
            a.addProperty("date", Db.date());
            a.addProperty("author", admin);
            a.addProperty("pinned", flag(r.body, "pinned"));
            db.announcements.add(a);
            db.audit(admin, "发布公告", title);
            return null;
        });
        s.route("PUT", "/api/announcements/{id}/pin", r -> {
            String admin = r.admin();
            JsonObject a = find(db.announcements, r.param(0), "公告不存在");
            a.addProperty("pinned", !flag(a, "pinned"));
            db.audit(admin, flag(a, "pinned") ? "置顶公告" : "取消置顶公告", Db.str(a, "title"));
            return null;
        });
        s.route("DELETE", "/api/announcements/{id}", r -> {
            String admin = r.admin();
            JsonObject a = find(db.announcements, r.param(0), "公告不存在");
            db.announcements.remove(a);
            db.audit(admin, "删除公告", Db.str(a, "title"));
            return null;
        });

        s.route("GET", "/api/my/ledgers", r -> Db.reply("contribution", mine(db.ledgers, "player", Db.str(r.user(), "name"))));
        s.route("GET", "/api/ledgers", r -> { r.admin(); return Db.reply("contribution", copy(db.ledgers)); });
        s.route("POST", "/api/ledgers/contribution", r -> {
            String admin = r.admin(), kind = r.str("kind");
            JsonObject u = db.findUser(r.str("player").trim());
            if (u == null) throw new Server.Fail(404, "玩家不存在");
            int change = r.integer("change");
            if (change == 0) throw new Server.Fail(400, "数量不能为 0");
            ledger(db, u, kind, change, r.str("desc"), admin);
            db.audit(admin, "调整贡献", Db.str(u, "name") + " " + (change > 0 ? "+" : "") + change + " " + kind);
            return null;
        });

        s.route("GET", "/api/items", r -> Db.reply("items", copy(db.items)));
        s.route("POST", "/api/items", r -> {
            String admin = r.admin();
            if (r.str("name").isBlank()) throw new Server.Fail(400, "物品名称不能为空");
            JsonObject it = new JsonObject();
            it.addProperty("id", db.nextId("items"));
            itemFields(it, r);
            db.items.add(it);
            db.audit(admin, "新增物品", Db.str(it, "name"));
            return null;
        });
        s.route("PUT", "/api/items/{id}", r -> {
            String admin = r.admin();
            JsonObject it = find(db.items, r.param(0), "物品不存在");
            itemFields(it, r);
            db.audit(admin, "修改物品", Db.str(it, "name"));
            return null;
        });
        s.route("DELETE", "/api/items/{id}", r -> {
            String admin = r.admin();
            JsonObject it = find(db.items, r.param(0), "物品不存在");
            db.items.remove(it);
            db.audit(admin, "删除物品", Db.str(it, "name"));
            return null;
        });
        s.route("POST", "/api/ledgers/welfare/request", r -> welfare(db, r));
        s.route("GET", "/api/my/exchange", r -> Db.reply("rows", mine(db.exchanges, "player", Db.str(r.user(), "name"))));
    }

    private static Object post(Db db, Server.Req r) {
        JsonObject u = r.user(), rd = Accounts.roleDef(db, u);
        String me = Db.str(u, "name"), title = r.str("title").trim();
        if (title.isEmpty()) throw new Server.Fail(400, "任务名称不能为空");
        JsonObject t = new JsonObject();
        t.addProperty("id", db.nextId("tasks"));
        for (String f : EDIT_FIELDS) t.addProperty(f, r.str(f));
        t.addProperty("title", title);
        t.addProperty("qq", r.body.has("qq") ? r.str("qq") : Db.str(u, "qq"));
        t.addProperty("need", Math.max(1, Math.min(10, r.integer("need"))));
        t.add("meta", r.body.has("meta") && r.body.get("meta").isJsonObject() ? r.body.getAsJsonObject("meta") : new JsonObject());
        int contrib = flag(rd, "contribNormal") ? Math.max(0, Math.min(5, r.integer("contribAmount"))) : 0;
        t.addProperty("contribType", contrib > 0 ? "普通贡献度" : "");
        t.addProperty("contribAmount", contrib);
        boolean open = flag(rd, "autoApprove") || Accounts.canManage(db, u, r.str("country"));
        t.addProperty("status", open ? "待接取" : "待审批");
        t.addProperty("issuer", me);
        t.addProperty("accepter", "");
        t.addProperty("claimerQQ", "");
        t.addProperty("claimBy", "");
        t.add("helpers", new JsonArray());
        t.addProperty("createdAt", System.currentTimeMillis());
        t.addProperty("completedAt", 0L);
        t.addProperty("hasProof", false);
        db.tasks.add(t);
        if (!open) for (JsonObject m : new ArrayList<>(db.users.values()))
            if (Accounts.canManage(db, m, r.str("country"))) notify(db, Db.str(m, "name"), t, me, "待审批任务", "发布了任务", "，等待审批");
        return taskReply(t);
    }

    private static Object edit(Db db, Server.Req r) {
        JsonObject u = r.user(), t = find(db.tasks, r.param(0), "任务不存在");
        if (!same(Db.str(u, "name"), Db.str(t, "issuer")) && !Accounts.canManage(db, u, Db.str(t, "country")))
            throw new Server.Fail(403, "你没有权限编辑该任务");
        if ("已完成".equals(Db.str(t, "status"))) throw new Server.Fail(400, "已完成的任务不能编辑");
        for (String f : EDIT_FIELDS) if (r.body.has(f)) t.addProperty(f, r.str(f));
        return taskReply(t);
    }

    private static Object remove(Db db, Server.Req r) {
        JsonObject u = r.user(), t = find(db.tasks, r.param(0), "任务不存在");
        String st = Db.str(t, "status"), acc = Db.str(t, "accepter");
        boolean manager = !"已完成".equals(st) && Accounts.canManage(db, u, Db.str(t, "country"));
        boolean issuer = same(Db.str(u, "name"), Db.str(t, "issuer")) && List.of("待接取", "待审批").contains(st)
                && (acc.isEmpty() || "待定".equals(acc));
        if (!manager && !issuer) throw new Server.Fail(403, "你没有权限下架该任务");
        int id = id(t);
        db.tasks.remove(t);
        db.comments.removeIf(c -> c.get("taskId").getAsInt() == id);
        db.proofs.remove(id);
        return null;
    }

    /** The task flow of api.md section 4: each action from its states, by its users. */
    private static Object act(Db db, Server.Req r) {
        JsonObject u = r.user(), t = find(db.tasks, r.param(0), "任务不存在");
        String me = Db.str(u, "name"), st = Db.str(t, "status"), issuer = Db.str(t, "issuer"), acc = Db.str(t, "accepter");
        boolean isIssuer = same(me, issuer), isAcc = same(me, acc), manager = Accounts.canManage(db, u, Db.str(t, "country"));
        switch (r.param(1)) {
            case "claim" -> {
                state(st, "待接取");
                allow(!isIssuer, "不能接取自己发布的任务");
                t.addProperty("accepter", me);
                t.addProperty("claimerQQ", Db.str(u, "qq"));
                t.addProperty("status", "进行中");
                notify(db, issuer, t, me, "任务被接取", "接取了你的任务", "");
            }
            case "submit-complete" -> {
                state(st, "进行中");
                allow(isAcc, "只有接取人可以提交完成");
                t.addProperty("status", "待确认完成");
                notify(db, issuer, t, me, "任务提交完成", "提交了任务", "的完成，请确认");
            }
            case "abandon" -> {
                state(st, "进行中");
                allow(isAcc, "只有接取人可以放弃任务");
                t.addProperty("accepter", "");
                t.addProperty("claimerQQ", "");
                t.addProperty("status", "待接取");
                notify(db, issuer, t, me, "任务被放弃", "放弃了任务", "，任务回到待接取");
            }
            case "withdraw" -> {
                state(st, "待确认完成");
                allow(isAcc, "只有接取人可以撤回提交");
                t.addProperty("status", "进行中");
                notify(db, issuer, t, me, "撤回提交", "撤回了任务", "的完成提交");
            }
            case "complete-by-publisher" -> {
                state(st, "待确认完成");
                allow(isIssuer, "只有发布人可以确认完成");
                complete(db, t, me);
            }
            case "reject-by-publisher" -> {
                state(st, "待确认完成");
                allow(isIssuer, "只有发布人可以驳回完成");
                t.addProperty("status", "进行中");
                notify(db, acc, t, me, "完成被驳回", "驳回了任务", "的完成，任务退回进行中");
            }
            case "approve" -> {
                state(st, "待审批");
                allow(manager, "你不能审批该国家的任务");
                if (r.body.has("contribAmount")) {
                    int amount = Math.max(0, r.integer("contribAmount"));
                    t.addProperty("contribType", amount > 0 ? "普通贡献度" : "");
                    t.addProperty("contribAmount", amount);
                }
                t.addProperty("status", "待接取");
                notify(db, issuer, t, me, "审批通过", "同意发布了你的任务", "");
            }
            case "reject" -> {
                state(st, "待审批");
                allow(manager, "你不能审批该国家的任务");
                t.addProperty("status", "已拒绝");
                notify(db, issuer, t, me, "审批驳回", "驳回了你的任务", "");
            }
            case "complete" -> {
                state(st, "进行中", "待确认完成");
                allow(manager && !isIssuer && !isAcc, "你不能确认该任务完成");
                complete(db, t, me);
            }
            case "close" -> {
                state(st, "进行中", "待确认完成");
                allow(isIssuer, "只有发布人可以关闭任务");
                t.addProperty("closeReason", r.str("reason"));
                t.addProperty("status", "已下架");
                notify(db, acc, t, me, "任务已关闭", "关闭了任务", "");
            }
            case "extend" -> {
                allow(isIssuer, "只有发布人可以续期");
                if ("已完成".equals(st)) throw new Server.Fail(400, "已完成的任务不能续期");
                int days = r.integer("days");
                if (days <= 0) throw new Server.Fail(400, "续期天数无效");
                LocalDate d = day(Db.str(t, "deadline"));
                t.addProperty("deadline", (d == null ? LocalDate.now() : d).plusDays(days).toString());
                if ("已下架".equals(st) && "已过期".equals(Db.str(t, "closeReason"))) {
                    t.remove("closeReason");
                    t.addProperty("status", "待接取");
                }
            }
            case "rate" -> {
                state(st, "已完成");
                allow(isIssuer, "只有发布人可以评价");
                if (t.has("rating")) throw new Server.Fail(400, "该任务已评价过");
                int score = r.integer("score");
                if (score < 1 || score > 5) throw new Server.Fail(400, "评分须为 1-5 星");
                JsonObject rt = new JsonObject();
                rt.addProperty("score", score);
                rt.addProperty("text", r.str("text"));
                rt.addProperty("by", me);
                t.add("rating", rt);
            }
            default -> throw new Server.Fail(404, "接口不存在：POST " + r.path);
        }
        return taskReply(t);
    }

    /** Ends a task as 已完成 and awards its contribution to the claimer, once. */
    private static void complete(Db db, JsonObject t, String by) {
        t.addProperty("status", "已完成");
        t.addProperty("completedAt", System.currentTimeMillis());
        String acc = Db.str(t, "accepter");
        int amount = t.has("contribAmount") ? t.get("contribAmount").getAsInt() : 0;
        JsonObject u = db.findUser(acc);
        boolean award = amount > 0 && u != null && !flag(t, "awarded");
        if (award) {
            t.addProperty("awarded", true);
            ledger(db, u, Db.str(t, "contribType"), amount, "完成任务 #" + id(t) + "《" + Db.str(t, "title") + "》", by);
        }
        notify(db, acc, t, by, "任务已完成", "确认了任务", award ? "完成，贡献度 +" + amount + " 已发放" : "完成");
    }

    private static Object comment(Db db, Server.Req r) {
        JsonObject u = r.user(), t = find(db.tasks, r.param(0), "任务不存在");
        String me = Db.str(u, "name"), text = r.str("text").trim();
        if (text.isEmpty() || text.length() > 300) throw new Server.Fail(400, "留言须为 1-300 字");
        purgeComments(db);
        JsonObject c = new JsonObject();
        c.addProperty("id", db.nextId("comments"));
        c.addProperty("taskId", id(t));
        c.addProperty("from", me);
        c.addProperty("text", text);
        c.addProperty("ts", System.currentTimeMillis());
        db.comments.add(c);
        notify(db, Db.str(t, "issuer"), t, me, "新留言", "在任务", "留言：" + text);
        notify(db, Db.str(t, "accepter"), t, me, "新留言", "在任务", "留言：" + text);
        return null;
    }

    private static Object welfare(Db db, Server.Req r) {
        JsonObject u = r.user();
        int itemId = r.integer("itemId");
        JsonObject it = db.items.stream().filter(i -> id(i) == itemId).findFirst()
                .orElseThrow(() -> new Server.Fail(404, "物品不存在"));
        int cost = it.get("cost").getAsInt();
        String type = Db.str(it, "costType"), name = Db.str(it, "name");
        if (cost <= 0) throw new Server.Fail(400, "该物品暂未开放兑换");
        if (u.getAsJsonObject("account").get(type.contains("特殊") ? "special" : "normal").getAsInt() < cost)
            throw new Server.Fail(400, "贡献点不足");
        ledger(db, u, type, -cost, "兑换 " + name, Db.str(u, "name"));
        JsonObject x = new JsonObject();
        x.addProperty("id", db.nextId("exchanges"));
        x.addProperty("player", Db.str(u, "name"));
        x.addProperty("itemId", itemId);
        x.addProperty("item", name);
        x.addProperty("cost", cost);
        x.addProperty("costType", type);
        x.addProperty("status", "待发放");
        x.addProperty("date", Db.date());
        db.exchanges.add(0, x);
        return null;
    }

    /** Adds change to the user's 普通 or 特殊 points (贡献度 counts as 贡献点) and writes the ledger row, newest first. */
    private static void ledger(Db db, JsonObject u, String kind, int change, String desc, String by) {
        boolean special = kind.contains("特殊");
        JsonObject a = u.getAsJsonObject("account");
        String f = special ? "special" : "normal";
        a.addProperty(f, a.get(f).getAsInt() + change);
        JsonObject row = new JsonObject();
        row.addProperty("id", db.nextId("ledgers"));
        row.addProperty("player", Db.str(u, "name"));
        row.addProperty("change", change);
        row.addProperty("kind", special ? "特殊贡献点" : "普通贡献点");
        row.addProperty("desc", desc);
        row.addProperty("date", Db.date());
        row.addProperty("by", by);
        db.ledgers.add(0, row);
    }

    /** A notice to one player, newest first; none to the actor or to nobody. */
    private static void notify(Db db, String to, JsonObject t, String from, String title, String before, String after) {
        JsonObject u = db.findUser(to);
        if (u == null || same(to, from)) return;
        JsonObject n = new JsonObject();
        n.addProperty("id", db.nextId("notices"));
        n.addProperty("recipient", Db.str(u, "name"));
        n.addProperty("taskId", id(t));
        n.addProperty("title", title);
        n.addProperty("content", before + "《" + Db.str(t, "title") + "》" + after);
        n.addProperty("from", from);
        n.addProperty("type", "任务");
        n.addProperty("date", Db.date());
        n.addProperty("read", false);
        db.notices.add(0, n);
    }

    private static JsonObject leaderboard(Db db) {
        Map<String, Integer> done = new LinkedHashMap<>();
        for (JsonObject t : db.tasks)
            if ("已完成".equals(Db.str(t, "status")) && !Db.str(t, "accepter").isEmpty()) done.merge(Db.str(t, "accepter"), 1, Integer::sum);
        JsonArray a = new JsonArray();
        done.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getKey());
            o.addProperty("completed", e.getValue());
            a.add(o);
        });
        return Db.reply("leaderboard", a);
    }

    /** Marks 待接取 tasks whose yyyy-MM-dd deadline has passed as 已下架 (extend lists them again). */
    private static void expire(Db db) {
        LocalDate today = LocalDate.now();
        for (JsonObject t : db.tasks) {
            LocalDate d = day(Db.str(t, "deadline"));
            if ("待接取".equals(Db.str(t, "status")) && d != null && d.isBefore(today)) {
                t.addProperty("status", "已下架");
                t.addProperty("closeReason", "已过期");
            }
        }
    }

    private static void purgeComments(Db db) {
        long cut = System.currentTimeMillis() - COMMENT_LIFE;
        db.comments.removeIf(c -> c.get("ts").getAsLong() < cut);
    }

    private static void itemFields(JsonObject it, Server.Req r) {
        if (r.body.has("name")) it.addProperty("name", r.str("name").trim());
        if (r.body.has("costType") || !it.has("costType"))
            it.addProperty("costType", r.str("costType").contains("特殊") ? "特殊贡献点" : "普通贡献点");
        if (r.body.has("cost") || !it.has("cost")) it.addProperty("cost", r.integer("cost"));
        if (r.body.has("desc") || !it.has("desc")) it.addProperty("desc", r.str("desc"));
    }

    private static void state(String st, String... allowed) {
        if (!List.of(allowed).contains(st)) throw new Server.Fail(400, "任务当前状态为「" + st + "」，不能进行此操作");
    }

    private static void allow(boolean ok, String message) { if (!ok) throw new Server.Fail(403, message); }

    private static JsonObject find(List<JsonObject> list, String id, String missing) {
        for (JsonObject o : list) if (Db.str(o, "id").equals(id)) return o;
        throw new Server.Fail(404, missing);
    }

    private static int id(JsonObject o) { return o.get("id").getAsInt(); }

    private static boolean same(String a, String b) { return !a.isEmpty() && a.equalsIgnoreCase(b); }

    private static boolean flag(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    private static LocalDate day(String s) {
        try { return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s); } catch (Exception e) { return null; }
    }

    /** Replies carry copies, since they are written out after the data lock is released. */
    private static JsonArray copy(List<JsonObject> list) { return Db.array(list).deepCopy(); }

    private static JsonArray mine(List<JsonObject> list, String field, String me) {
        return copy(list.stream().filter(o -> same(Db.str(o, field), me)).toList());
    }

    private static JsonObject taskReply(JsonObject t) { return Db.reply("task", t.deepCopy()); }
}
