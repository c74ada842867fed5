/*
 * Keeps a per-character list of friend entries in a static list. The list is loaded lazily from a
 * JSON file and written back through Store after each change. The public actions request, accept,
 * cancelRequest, decline and removeFriend change the local entry and then notify the other player
 * with a tagged private message. That message goes directly as a "msg" command when the player
 * appears online, and otherwise through OfflinePm. handle parses the same tags from incoming
 * private lines and applies the matching change on this side. An entry's state is encoded by out
 * and since, and tick, called periodically, purges stale requests and resends undelivered tags;
 * version is bumped alongside most saves so views can tell when to refresh.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DaldaVik 游戏内双人好友系统。
 *
 *  - 好友请求 / 同意 / 拒绝 / 删除 全部走 msg <游戏ID> 私聊，消息里带结构化 token（「[GBF]REQ:xxx」等）。
 *  - 对方在线时直发 msg；不在线时经 OfflinePm 由服务器暂存。sent=false 的条目在对方上线后由 tick 补发 + toast。
 *  - 好友按角色存到 config/daldavik-friends-<游戏ID>.json，重连不丢。
 */
public final class Friends {

    /** 一条好友信息。 */
    public static final class Entry {
        /**
         * Every lookup compares this name case-insensitively, so "Steve" and "steve" address the
         * same entry.
         */
        public String name = "";
        /** 成为好友的时刻（毫秒）；=0 表示待确认（请求未被同意，不算真正的好友）。 */
        public long   since;
        /**
         * link only ever sets out to true together with since 0, so an out entry is always a
         * request still waiting on the other player.
         */
        public boolean out;   // true=我发起；false=对方发起
        public boolean sent = true;    // 该回执是否已送达对方（false=等他上线补发）
        public String note = "";       // 好友昵称/备注（显示名）；空=用游戏 ID
        /**
         * Set to the current time whenever link records a pending request, and reset to 0 on
         * confirmation.
         */
        public long   askedAt;         // 提出时间（ms）；待确认条目用它算 N 天后自动清理；=0 不参与自动清理
    }

    private Friends() {}

    private static final String TAG = "[GBF]";
    /**
     * Outgoing messages carry the sender's own session name after the colon, but handle takes the
     * sender from the text before the tag instead.
     */
    public static final String T_REQ = TAG + "REQ:";
    public static final String T_ACK = TAG + "ACK:";
    public static final String T_NO  = TAG + "NO:";
    /** 删除好友通知。 */
    public static final String T_DEL = TAG + "DEL:";

    private static final Logger LOG = LoggerFactory.getLogger("DaldaVik/Friends");
    private static final Gson GSON = Store.GSON;

    // —— 测试接缝（生产恒为 null，不影响运行）——
    public static Path testFile;
    public static Consumer<String> testToast;
    public static Predicate<String> testOnline;
    public static Consumer<String> testSend;        // 测试代替 msg 直发
    public static Runnable testVoice;                // 测试代替语音提示

    /**
     * Shared legacy file name, also used as the whole path when no session name is set.
     */
    private static final String FILE = "daldavik-friends.json";
    /** 已确认好友数上限。 */
    public static final int MAX_FRIENDS = 200;
    /** 提出的好友请求 N 天内未通过 → 自动清理。 */
    public static final int PENDING_DAYS = 7;

    /**
     * Shared state for every character session; it is touched from synchronized static methods, so
     * the class monitor guards it.
     */
    private static final List<Entry> LIST = new ArrayList<>();
    private static int version;
    /**
     * Set before the read, so a failed read is not retried until reload clears it.
     */
    private static boolean loaded;
    private static boolean dedupeOnLoad;
    private static int tickCount;

    private static Path file() {
        if (testFile != null) return testFile;
        // 按角色隔离：每个 MC 号一份独立好友列表。该角色首次读到时，
        // 若按名字隔离的文件不存在而旧共用 daldavik-friends.json 存在，就复制过来。
        Path dir = FabricLoader.getInstance().getConfigDir();
        // The locale-independent lowercase makes every capitalization of a name resolve to the
        // same file.
        String ign = Session.name == null ? "" : Session.name.trim().toLowerCase(java.util.Locale.ROOT);
        if (ign.isEmpty()) return dir.resolve(FILE);
        // Input is already lowercased, so any character outside a-z, 0-9, _ and - becomes "_". For
        // example, "Steve.X" maps to daldavik-friends-steve_x.json.
        Path p = dir.resolve("daldavik-friends-" + ign.replaceAll("[^a-z0-9_-]", "_") + ".json");
        try {
            Path legacy = dir.resolve(FILE);
            // The copy only runs when the per-character file is absent, so an existing file is
            // never overwritten; copy errors are swallowed and the per-character path is still
            // returned.
            if (!Files.exists(p) && Files.exists(legacy)) { Files.copy(legacy, p); LIST.clear(); }
        } catch (Exception ignore) {}
        return p;
    }

    /** 清空内存并从当前角色的文件重新加载。 */
    public static synchronized void reload() { LIST.clear(); loaded = false; dedupeOnLoad = false; load(); }

    /** 按游戏 ID（不分大小写）去重，只留第一条；有改动则保存。 */
    public static synchronized void dedupe() {
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        // Entries are scanned in list order, so the first spelling of each name survives and null
        // names are dropped; version is not bumped here.
        if (LIST.removeIf(e -> e.name == null || !seen.add(e.name.toLowerCase()))) save();
    }

    /** 懒加载。已好友 since>0；待确认 since=0。 */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            Path f = file();
            if (Files.exists(f)) {
                // Store.readOrRecover supplies the text; a file holding JSON null makes disk null
                // and adds nothing.
                List<Entry> disk = GSON.fromJson(Store.readOrRecover(f),
                        new TypeToken<List<Entry>>() {}.getType());
                if (disk != null) LIST.addAll(disk);
            }
        } catch (Exception e) { LOG.warn("[DaldaVik] 读取好友失败: {}", e.toString()); }
        // 把同名的多条收敛成一条
        dedupeOnLoad();
    }

    /** 加载时若有同名重复，留「已加>待对方同意>待我处理」最优的一条，写回文件。 */
    private static synchronized void dedupeOnLoad() {
        if (dedupeOnLoad) return; dedupeOnLoad = true;
        // A LinkedHashMap keeps each name at the position of its first appearance while the
        // best-ranked entry replaces its value.
        Map<String, Entry> best = new LinkedHashMap<>();
        for (Entry e : LIST) {
            String k = e.name == null ? "" : e.name.toLowerCase(java.util.Locale.ROOT);
            if (k.isEmpty()) continue;
            Entry cur = best.get(k);
            // Strict less-than keeps the earlier entry on a tie; for example, an incoming request
            // "Alex" (rank 2) followed by a friend "alex" (rank 0) leaves only the friend.
            if (cur == null || rank(e) < rank(cur)) best.put(k, e);
        }
        // Entries with an empty key are skipped, so any such entry or any duplicate makes the
        // sizes differ, and the rewrite then drops all of them.
        if (best.size() != LIST.size()) { LIST.clear(); LIST.addAll(best.values()); version++; save(); }
    }

    private static synchronized void save() {
        // Failures are only logged, so the in-memory list stays changed even when the disk write
        // fails.
        try { Store.save(file(), GSON.toJson(LIST)); Store.flush(file()); } catch (Exception e) { LOG.warn("[DaldaVik] 保存好友失败: {}", e.toString()); }
    }

    /** 设置好友昵称/备注（显示名）；空串=清除、回到只按游戏 ID。 */
    public static synchronized void setNote(String name, String note) {
        load();
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(name)) {
            String s = note == null ? "" : note.trim();
            // The limit counts UTF-16 chars; a 20-char note keeps its first 16.
            if (s.length() > 16) s = s.substring(0, 16);  // 上限 16
            e.note = s; version++; save(); return;
        }
    }

    /** 取某好友的备注；没有则空串。 */
    public static synchronized String noteOf(String name) {
        load();
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(name)) return e.note == null ? "" : e.note.trim();
        return "";
    }

    /** 显示名：有备注=「备注（游戏ID）」，无=游戏 ID。 */
    public static String display(Entry e) {
        if (e == null) return "";
        String n = e.note == null ? "" : e.note.trim();
        // For example, note "Bob" on entry "Steve" gives "Bob（Steve）", and a blank note gives
        // "Steve".
        return n.isEmpty() ? e.name : n + "（" + e.name + "）";
    }

    /** 版本号（好友数据每次变化 ++，用来判断是否需要刷新列表）。 */
    public static synchronized int version() { return version; }

    /** 好友列表：已加好友 → 待对方同意 → 待我处理。组内按备注/ID 不分大小写排序。 */
    public static synchronized List<Entry> sorted() {
        load();
        List<Entry> out = new ArrayList<>(LIST);
        out.sort((a, b) -> {
            int ra = rank(a), rb = rank(b);
            if (ra != rb) return Integer.compare(ra, rb);
            // A blank note falls back to the game ID, so notes and IDs are ordered together within
            // each rank group.
            String na = a.note != null && !a.note.isBlank() ? a.note : a.name;
            String nb = b.note != null && !b.note.isBlank() ? b.note : b.name;
            return String.CASE_INSENSITIVE_ORDER.compare(na, nb);
        });
        return out;
    }

    /**
     * 排序 rank（小的在上）：0=已加好友、1=待对方同意（我发起）、2=待我处理（对方发起）。
     * out==false && since>0 才算好友。
     */
    private static int rank(Entry e) { return (e.since > 0 && !e.out) ? 0 : (e.out ? 1 : 2); }

    /**
     * A new list holding the same Entry objects, so callers can reorder it without touching LIST.
     */
    public static synchronized List<Entry> all() { load(); return new ArrayList<>(LIST); }

    public static synchronized boolean isFriend(String n) {
        load();
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(n) && !e.out && e.since > 0) return true;   // 已确认好友；我发的待确认(out=true)不算
        return false;
    }
    public static synchronized boolean isPendingOut(String n) {
        load();
        // Any out entry counts here, because out entries never have since above zero.
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(n) && e.out) return true;
        return false;
    }

    /** 已确认好友数（不含待确认）。 */
    public static synchronized int friendCount() {
        load();
        int c = 0;
        for (Entry e : LIST) if (!e.out && e.since > 0) c++;
        return c;
    }

    /**
     * 清理超期的待确认好友请求（提出 {@value #PENDING_DAYS} 天未通过）。
     * 只清 since=0（待确认）且超期的；已加好友永不自动删。返回清了几条。
     */
    public static synchronized int purgeExpired() {
        load();
        long limit = PENDING_DAYS * 24L * 3600_000L, now = System.currentTimeMillis();
        int before = LIST.size();
        // Entries with askedAt 0 never expire; for example, a request made 8 days ago (691,200,000
        // ms) exceeds the 604,800,000 ms limit and is removed.
        LIST.removeIf(e -> e.since == 0 && e.askedAt > 0 && (now - e.askedAt) > limit);
        int removed = before - LIST.size();
        if (removed > 0) { version++; save(); }
        return removed;
    }

    /**
     * 待确认好友请求还剩几天自动清理，UI 要显示。
     * @return >0=还剩 N 天（向上取整）；0=已到期；-1=没有该待确认条目或无提出时间(不显示)
     */
    public static synchronized int pendingDaysLeft(String n) {
        load();
        long limitMs = PENDING_DAYS * 24L * 3600_000L, now = System.currentTimeMillis();
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(n) && e.since <= 0) {
            if (e.askedAt <= 0) return -1;                                  // 无提出时间，不显示天数
            // For example, a request asked 1.5 days ago leaves 5.5 days, which rounds up to 6;
            // this uses the same limit as purgeExpired, so 0 means the next purge will remove it.
            long left = limitMs - (now - e.askedAt);
            if (left <= 0) return 0;
            return (int) Math.ceil(left / 86_400_000d);
        }
        return -1;
    }

    /** 待我处理（对方发的、还没同意）数量。 */
    public static synchronized int pendingInCount() {
        load();
        int c = 0;
        // Counts entries with out false and since 0, the same test isPendingIn uses for a single
        // name.
        for (Entry e : LIST) if (!e.out && e.since == 0) c++;
        return c;
    }

    /** 待我通过：对方提出好友请求（已收到、未同意）。 */
    public static synchronized boolean isPendingIn(String n) {
        load();
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(n) && !e.out && e.since == 0) return true;
        return false;
    }

    /** 记一条待确认请求：out=true→我发起(待对方同意)；out=false→对方发起(待我同意)。since 都为 0。 */
    private static synchronized void addFriend(String n, boolean out) { link(n, out, false); }

    /** confirmed=true 标为已加好友（since=now，受 {@link #MAX_FRIENDS} 限制）；否则按 out 记为待确认（since=0）。 */
    private static synchronized void link(String n, boolean out, boolean confirmed) {
        load();
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(n)) {              // 已有同名(不论方向)：同意=确认为好友；重复请求=重置为待确认
            boolean wasFriend = !e.out && e.since > 0;
            if (wasFriend) return;                                          // 已加好友，绝不降级成待确认
            if (confirmed) {                                                // 同意：待处理→已加好友
                // Only the confirm path checks the cap; a full list toasts and leaves the entry
                // unchanged, which accept detects through isFriend.
                if (!wasFriend && friendCount() >= MAX_FRIENDS) { toast("好友已满（" + MAX_FRIENDS + " 人），先删几个再加"); return; }
                e.out = false; e.since = System.currentTimeMillis(); e.askedAt = 0;
            } else if (out) { e.out = true; e.since = 0; e.askedAt = System.currentTimeMillis(); }      // 我发请求=待对方同意
            else { e.out = false; e.since = 0; e.askedAt = System.currentTimeMillis(); }                // 对方发起：待我处理
            // A repeated request in either direction refreshes askedAt, which restarts the expiry
            // window.
            version++; save(); return;
        }
        // With no existing entry, the same cap applies before a confirmed entry is created.
        if (confirmed && friendCount() >= MAX_FRIENDS) { toast("好友已满（" + MAX_FRIENDS + " 人），先删几个再加"); return; }
        Entry e = new Entry(); e.name = n;
        if (confirmed) { e.out = false; e.since = System.currentTimeMillis(); e.askedAt = 0; }
        else if (out) { e.out = true; e.since = 0; e.askedAt = System.currentTimeMillis(); }
        else { e.out = false; e.since = 0; e.askedAt = System.currentTimeMillis(); }
        LIST.add(e); version++; save();
    }

    /** 设置该条回执是否已送达对方。不存在该好友则不改任何条目。 */
    private static synchronized void markSent(String n, boolean v) {
        load();
        // Every matching entry is updated, and version and the file are written even when no entry
        // matches.
        for (Entry e : LIST) if (e.name.equalsIgnoreCase(n)) e.sent = v;
        version++; save();
    }

    /** 定时 tick：① 每 5 次清理超期的待确认请求；② 未送达回执在对方上线时补发 + toast。 */
    public static synchronized void tick() {
        load();
        tickCount++;
        // Expiry runs only on every fifth call, so its toast appears at most that often.
        if (tickCount % 5 == 0) {
            int n = purgeExpired();
            if (n > 0) toast(n + " 条好友申请超过 " + PENDING_DAYS + " 天已自动清理");
        }
        boolean changed = false;
        for (Entry e : LIST) {
            // The online check runs only for entries still marked undelivered.
            if (e.sent || !online(e.name)) continue;
            // An out entry resends the request tag and any other entry resends the acceptance,
            // both built from the current session name.
            if (e.out) { send("msg " + e.name + " " + T_REQ + Session.name); toast("好友申请已补发给 " + e.name); }
            else { send("msg " + e.name + " " + T_ACK + Session.name); toast("已通知 " + e.name + " 你同意了好友申请"); }
            // The entry is marked delivered right after send, which returns no status.
            e.sent = true; changed = true;
        }
        if (changed) { version++; save(); }
    }

    /** 删好友/取消待请求。不在列表里则什么都不做（version 不动）。 */
    private static synchronized void remove(String n) {
        load();
        // removeIf deletes every entry with the name in any letter case.
        if (LIST.removeIf(e -> e.name.equalsIgnoreCase(n))) { version++; save(); }
    }

    // —— 在线判定（测试注入可覆盖）——
    public static boolean online(String n) {
        // The injected predicate receives the trimmed name and bypasses the client lookups
        // entirely.
        if (testOnline != null) return n != null && testOnline.test(n.trim());
        try {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // Any Throwable below also yields false, so a player who cannot be looked up is
            // treated as offline and reached through OfflinePm.
            if (mc.method_1562() == null || n == null) return false;
            String nn = n.trim();
            // 快路径：按名字直接取
            if (mc.method_1562().method_2874(nn) != null) return true;
            // 兜底：遍历 tab 列表按 name() 不分大小写比对
            for (net.minecraft.class_640 pe : mc.method_1562().method_2880()) {
                try {
                    // Each entry has its own catch, so one failing entry does not end the scan.
                    var p = pe.method_2966();
                    if (p != null && p.name() != null && p.name().equalsIgnoreCase(nn)) return true;
                } catch (Throwable ignore) {}
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    /**
     * Without the test hook, messages go to Toasts.push.
     */
    private static void toast(String m) { if (testToast != null) testToast.accept(m); else Toasts.push(m); }
    /** 被加待同意时语音叫一声（测试注入可覆盖）。 */
    private static void voice() {
        if (testVoice != null) { testVoice.run(); return; }
        // Any failure of the voice alert is swallowed so the friend entry is still recorded.
        try { VoiceAlert.friendRequest(); } catch (Throwable t) { /* 语音出问题也不影响加好友 */ }
    }
    /** 以玩家身份发送一条服务器命令。 */
    private static void send(String cmd) {
        if (testSend != null) { testSend.accept(cmd); return; }
        try {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // When the player or its connection field is null, the command is dropped without
            // error.
            if (mc.field_1724 != null && mc.field_1724.field_3944 != null) mc.field_1724.field_3944.method_45730(cmd);
        } catch (Throwable ignored) {}   // 发送失败静默忽略
    }

    // —— 动作：对方在线走 msg 直发，不在线经服务器暂存 ——
    /** 发好友申请：本地记为待对方同意，在线直发 msg，不在线经 OfflinePm 暂存。 */
    public static void request(String n) {
        if (Session.name == null || Session.name.isBlank()) { toast("请先登录，再加好友"); return; }
        // Comparing against the session name ignores case, so "steve" cannot befriend "Steve".
        if (n == null || n.isBlank() || Session.name.equalsIgnoreCase(n)) { toast("不能加自己为好友"); return; }
        if (isFriend(n)) { toast(n + " 已经是你的好友了"); return; }
        if (isPendingOut(n)) { toast("已经向 " + n + " 发过申请，等对方同意（再点按钮可取消）"); return; }
        // An earlier incoming request from the same player turns this click into acceptance, so
        // both sides end up confirmed.
        if (isPendingIn(n)) { accept(n); return; }   // 对方已申请过 → 直接同意
        addFriend(n, true);   // 记下「我向 n 发了申请」（待对方同意，out=true）
        // Both direct and stored delivery mark the entry delivered; only a failing OfflinePm.send
        // leaves sent false so tick resends once the player is online.
        if (online(n)) { send("msg " + n + " " + T_REQ + Session.name); markSent(n, true); toast("已向 " + n + " 发送好友申请（对方需要用同款模组）"); }
        else { try { OfflinePm.send(n, T_REQ + Session.name); markSent(n, true); toast(n + " 不在线，申请已通过服务器暂存，他上线就能收到"); } catch (Throwable t) { markSent(n, false); toast(n + " 不在线，暂存失败，他上线时自动补发"); } }
    }
    /** 同意对方的好友申请 → 双方互为好友。对方不在线时通知经服务器暂存。 */
    public static void accept(String n) {
        link(n, false, true);   // 标为已加好友 → out=false,since=now
        // isFriend is false only when link refused because the list is full, so no acknowledgement
        // is sent then.
        if (!isFriend(n)) return;   // 好友已满：link 已提示，不回执
        if (online(n)) { send("msg " + n + " " + T_ACK + Session.name); markSent(n, true); toast("已同意 " + n + " 的好友申请"); }
        else { try { OfflinePm.send(n, T_ACK + Session.name); markSent(n, true); toast(n + " 不在线，同意通知已通过服务器暂存"); } catch (Throwable t) { markSent(n, false); toast(n + " 不在线，暂存失败，他上线时自动补发"); } }
    }
    /** 取消自己发出的请求（对方不在线时经服务器暂存）。 */
    public static void cancelRequest(String n) {
        // The local entry is removed before notifying, and the toast shows whether or not the
        // stored message succeeded.
        remove(n);
        if (online(n)) { send("msg " + n + " " + T_NO + Session.name); } else { try { OfflinePm.send(n, T_NO + Session.name); } catch (Throwable t) {} }
        toast("已取消对 " + n + " 的好友申请");
    }
    /** 拒绝对方的请求（同样服务器离线暂存）。 */
    public static void decline(String n) {
        // Same order as cancelRequest: drop locally, then send the NO tag directly or through
        // OfflinePm.
        remove(n);
        if (online(n)) { send("msg " + n + " " + T_NO + Session.name); } else { try { OfflinePm.send(n, T_NO + Session.name); } catch (Throwable t) {} }
        toast("已拒绝 " + n + " 的好友申请");
    }

    /** 删除好友 / 取消待确认请求。待确认→发「取消申请」NO；已是好友→发「删除通知」DEL。在线直发、不在线服务器暂存；本地都移除。 */
    public static void removeFriend(String n) {
        // Both states are read before remove erases the entry; a name in neither state falls to
        // the else branch and sends DEL.
        boolean wasFriend = isFriend(n);
        boolean wasPending = isPendingOut(n) || isPendingIn(n);
        remove(n);
        boolean on = online(n);
        if (wasPending && !wasFriend) {
            if (on) send("msg " + n + " " + T_NO + Session.name); else { try { OfflinePm.send(n, T_NO + Session.name); } catch (Throwable t) {} }
            toast("已取消与 " + n + " 的好友申请");
        } else {
            if (on) send("msg " + n + " " + T_DEL + Session.name); else { try { OfflinePm.send(n, T_DEL + Session.name); } catch (Throwable t) {} }
            toast("已删除好友 " + n + "（已通知对方）");
        }
    }

    /** 收到私聊时调用：解析 token 更新好友。不含 [GBF] 或找不到发信人时返回 false（让其他处理继续）；否则吞掉该行返回 true。 */
    public static synchronized boolean handle(String msg) {
        if (msg == null || !msg.contains("[GBF]")) return false;
        String s = msg.trim();
        String hit = null;
        // The tag used is the last one in the line, while parseFrom reads the sender from the text
        // before the first one.
        int at = s.lastIndexOf("[GBF]");
        hit = at >= 0 ? s.substring(at) : null;
        if (hit == null) return false;
        String from = parseFrom(s, hit);
        // Returning false when no sender is found leaves the line to other handlers.
        if (from.isEmpty()) return false;
        if (hit.startsWith(T_REQ)) {                   // 对方向我提好友请求 → 记为「待我同意」(since=0，不算好友)，再语音叫一声
            // Mutual requests are confirmed at once, and the acknowledgement is sent only if the
            // cap did not block the confirmation.
            if (isPendingOut(from)) { link(from, false, true); if (isFriend(from)) { send("msg " + from + " " + T_ACK + Session.name); toast(from + " 也想加你，已互相成为好友"); } }
            else if (isFriend(from)) send("msg " + from + " " + T_ACK + Session.name);
            else { addFriend(from, false); toast("「" + from + "」想加你为好友 · 打开 聊天 → 好友 页点同意"); voice(); }
            return true;
        }
        if (hit.startsWith(T_ACK)) {                   // 对方同意了我的请求（只认我确实发过的）
            // A repeated acknowledgement from an existing friend is swallowed without a toast.
            if (isFriend(from)) return true;
            if (!isPendingOut(from)) { toast(from + " 发来了好友确认，但你没有发过申请（已忽略）"); return true; }
            link(from, false, true); toast(from + " 已同意你的好友申请"); return true;
        }
        // A NO tag from a name with no pending entry, or from a confirmed friend, changes nothing.
        if (hit.startsWith(T_NO))  {                    // 对方拒绝/取消了请求 → 清本地
            if (isPendingOut(from)) { remove(from); toast(from + " 拒绝了你的好友申请"); }
            else if (isPendingIn(from)) { remove(from); toast(from + " 取消了好友申请"); }
            return true;
        }
        if (hit.startsWith(T_DEL)) {
            // DEL only removes confirmed friends, so it cannot erase a pending request.
            if (isFriend(from)) { remove(from); toast(from + " 已将你从好友里移除"); }
            return true;
        }
        // Tags with an unknown suffix are still consumed so the line is not shown as chat.
        return true;
    }

    /**
     * 从私聊行里解析发信人游戏 ID。
     *
     * 取第一个 [GBF] 左侧的部分（[GBF] 在行首时取整行），去掉「悄悄对你说：」之类的提示词
     * 和 [..] / 【..】 形式的短标签，再取最后一段名字。
     */
    private static String parseFrom(String s, String hit) {
        if (s == null) return "";
        int at = s.indexOf(TAG);
        // An index of 0 (tag at line start) and -1 (no tag) both keep the whole line.
        String lo = at > 0 ? s.substring(0, at) : s;
        // For example, "Steve悄悄对你说：[GBF]REQ:Steve" leaves "Steve悄悄对你说：", the prompt pattern turns
        // it into "Steve ", and trimming gives "Steve".
        lo = lo.replaceAll("(?i)(悄悄(地)?)?对?\\s*你?\\s*说\\s*[:：]?", " ")
               .replaceAll("\\s*(\\[[^\\]]{0,12}\\]|【[^】]{0,12}】)\\s*", " ")       // 「[对你说]」「【私信】」等整段提示
               .trim().replaceAll("^[:：\\s]+|[:：\\s]+$", "");
        String name = readNameLast(lo);
        // Runs only when the first scan finds nothing; joining across whitespace can merge
        // filler-only pieces into one segment that passes the filter.
        if (name.isEmpty()) name = readNameLast(lo.replaceAll("\\s+", ""));   // 去空格再扫一次
        return name;
    }

    /** 先取最后一段「拉丁/数字/下划线」名；没有则取最后一段不全由「你/我/他/她/悄/对/说/的/了」组成的汉字段。 */
    private static String readNameLast(String lo) {
        if (lo == null || lo.isBlank()) return "";
        // Latin runs take priority over Han runs; a run longer than 16 splits into chunks, so
        // "abcdefghijklmnopqrst" yields "abcdefghijklmnop" then "qrst", and "qrst" is returned.
        java.util.regex.Matcher mEn = java.util.regex.Pattern.compile("[A-Za-z0-9_]{1,16}").matcher(lo);
        String lastEn = "";
        while (mEn.find()) lastEn = mEn.group();
        if (!lastEn.isEmpty()) return lastEn;
        // The class covers the CJK Unified Ideographs from U+4E00 to U+9FA5 in runs of up to 8.
        java.util.regex.Matcher mZh = java.util.regex.Pattern.compile("[一-龥]{1,8}").matcher(lo);
        String lastZh = "";
        while (mZh.find()) {
            String seg = mZh.group();
            // 去掉常见虚词/代词后为空的段不算名字
            String strip = seg.replaceAll("[你我他她悄说的对了]", "");
            // A segment made only of the listed pronoun and particle characters is skipped, so the
            // last segment with any other character wins.
            if (strip.isEmpty()) continue;
            lastZh = seg;
        }
        return lastZh;
    }
}
