/*
 * Keeps an in-memory list of private messages, newest first and capped at 300, backed by a JSON
 * file that is read lazily once and rewritten after each change. Chat lines and commands enter
 * through parseIncoming and recordCommand, and old game logs enter through importFromLogs. All of
 * these funnel into addAt, which drops marked or near-duplicate entries, inserts by timestamp,
 * trims and saves. Readers and markers walk the same list under the class lock, which guards the
 * list, the loaded flag, the version counter and the flush timestamp.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/** 私聊消息日志。最新在前、最多 300 条。 */
public final class ChatLog {

    /**
     * Reuses the Gson instance from Store, so any adapters or formatting configured there apply to
     * this file too.
     */
    private static final Gson GSON = Store.GSON;

    /** 测试覆写的存储文件；为 null 时退回默认路径。 */
    public static Path testFile = null;
    /**
     * Only save reads and updates this; flushNow flushes without touching it, and because it
     * starts at 0 the first save after startup always flushes.
     */
    private static long lastFlushAt = 0; // 上次刷盘时间，节流 IO

    /** 测试用回调。 */
    public static Consumer<String> testToast = null;
    /** 测试用回调。 */
    public static Runnable testVoice = null;

    /**
     * Enforced only in addAt, by removing from the tail, which is the oldest end; load keeps
     * however many entries survive its purge.
     */
    private static final int MAX = 300;

    /**
     * One stored message as serialized to JSON; every lookup in this class takes the peer from to
     * when out is set and from from otherwise.
     */
    public static final class Msg {
        public long time;
        public String from = "";   // 发送者
        public String to = "";     // 接收者
        public String text = "";
        public boolean out;        // 我发出去的
        /**
         * addAt copies out into this field, so outgoing messages start read and incoming ones
         * start unread.
         */
        public boolean read;       // 是否已读（对方消息才有意义）
    }

    /** 消息列表，最新在前。 */
    private static final List<Msg> LIST = new ArrayList<>();
    /**
     * Set before the file is read, so a missing or unreadable file is not retried until reload
     * resets it.
     */
    private static boolean loaded = false;
    private ChatLog() {}

    /**
     * testFile is checked on every call, so setting it redirects the next read or write without a
     * reload.
     */
    private static Path file() {
        if (testFile != null) return testFile;
        return FabricLoader.getInstance().getConfigDir().resolve("daldavik-messages.json");
    }

    /** 清空内存并强制重新加载。 */
    public static synchronized void reload() {
        // Clearing here means a missing file leaves the list empty instead of keeping stale
        // entries.
        LIST.clear();
        loaded = false;
        load();
    }

    /**
     * Runs at most once until reload; size and knownNames call it, but unread, markRead, all and
     * the add path do not, so they work on whatever is already in memory.
     */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            Path p = file();
            if (!Files.exists(p)) return;
            String j = Files.readString(p, StandardCharsets.UTF_8);
            // Gson yields null for empty content, and the null check below then leaves the list as
            // it is.
            List<Msg> l = GSON.fromJson(j, new TypeToken<List<Msg>>(){}.getType());
            if (l != null) {
                LIST.clear();
                int purged = 0;
                for (Msg m : l) {
                    // The peer is the recipient for outgoing entries and the sender for incoming
                    // ones.
                    String peer = m.out ? m.to : m.from;
                    // 历史脏数据清理：
                    // 1) 含有 [GBF] 标记的消息
                    // 2) 对端为空，或为「你/我/you/me」
                    // 3) 与已载入的前 4 条同向、同文且时间差在 5s 内的重复
                    if (m.text != null && m.text.contains("[GBF]")) { purged++; continue; }
                    // Trimming first makes padded names such as " me " count as self-words and be
                    // purged.
                    String peerTr = peer == null ? "" : peer.trim();
                    if (peerTr.isEmpty() || peerTr.equals("你") || peerTr.equals("我")
                        || peerTr.equalsIgnoreCase("you") || peerTr.equalsIgnoreCase("me")) { purged++; continue; }
                    boolean dup = false;
                    // Compares against indices 0 to 3 of the list being rebuilt, which are the
                    // first four entries kept from the file; unlike addAt, the peer is not
                    // compared. Example: if a kept head entry is incoming "hi" at 100000 and a
                    // later incoming "hi" is at 103000, the 3000 ms gap is under 5000, so the
                    // later one is purged.
                    for (int i = 0; i < Math.min(4, LIST.size()); i++) {
                        Msg p2 = LIST.get(i);
                        if (p2.out != m.out) continue;
                        if (!p2.text.equals(m.text)) continue;
                        // The absolute difference is used, so the stored order of the two entries
                        // does not matter.
                        if (Math.abs(p2.time - m.time) < 5000) { dup = true; break; }
                    }
                    if (dup) { purged++; continue; }
                    LIST.add(m);
                }
                // The file is rewritten only when something was dropped, so loading a clean file
                // leaves it untouched.
                if (purged > 0) save();
            }
        } catch (Exception ignore) {}
    }

    /** 立即写盘并刷盘。 */
    public static synchronized void flushNow() {
        // Writes and flushes unconditionally, without the 800 ms throttle; any Throwable is
        // swallowed.
        try { Store.save(file(), GSON.toJson(LIST)); Store.flush(file()); } catch (Throwable ignore) {}
    }

    /**
     * Rewrites the whole list on every mutation; exceptions are swallowed, so on a disk error
     * memory and file differ until a later save succeeds.
     */
    private static synchronized void save() {
        try {
            Store.save(file(), GSON.toJson(LIST));
            // 节流：800ms 内连续保存只刷一次盘
            long now = System.currentTimeMillis();
            // Example: after a flush at time T, a save at T+500 only writes, while a save at T+900
            // is more than 800 ms later, so it flushes and becomes the new reference.
            if (now - lastFlushAt > 800) { lastFlushAt = now; Store.flush(file()); }
        } catch (Exception ignore) {}
    }

    /**
     * The list is copied, but the Msg objects are shared, so a caller that edits a field changes
     * the stored entry without triggering a save.
     */
    public static synchronized List<Msg> all() { return new ArrayList<>(LIST); }

    /** 已知玩家名单（去重、按最近出现顺序），最多 40 个。 */
    public static synchronized List<String> knownNames() {
        // Walking newest first into a LinkedHashSet keeps each name at its most recent position;
        // names that differ only in case stay as separate entries.
        load();
        var set = new LinkedHashSet<String>();
        for (Msg m : LIST) {
            String n = m.out ? m.to : m.from;
            if (n != null && !n.isBlank()) set.add(n);
            // The check follows the add, so the result holds at most 40 names.
            if (set.size() >= 40) break;
        }
        return new ArrayList<>(set);
    }

    public static synchronized int size() { load(); return LIST.size(); }

    /** 未读消息数（仅收到的、未读的）。 */
    public static synchronized int unread() {
        int n = 0;
        for (Msg m : LIST) if (!m.out && !m.read) n++;
        return n;
    }

    /** 标记与某人的对话为已读。 */
    public static synchronized void markRead(String name) {
        // Matching is case-insensitive and against the sender only, so outgoing entries are never
        // changed.
        if (name == null) return;
        boolean chg = false;
        for (Msg m : LIST) {
            if (!m.out && !m.read && name.equalsIgnoreCase(m.from)) { m.read = true; chg = true; }
        }
        // Saves only when at least one entry flipped.
        if (chg) save();
    }

    /** 某人未读数。 */
    public static synchronized int unreadFrom(String name) {
        int n = 0;
        // A null name makes the condition false for every entry, giving 0.
        for (Msg m : LIST) if (!m.out && !m.read && name != null && name.equalsIgnoreCase(m.from)) n++;
        return n;
    }

    /** 全部标记已读。 */
    public static synchronized void markAllRead() {
        // The counter is bumped and the file saved even when nothing was unread; the counter lives
        // only in memory and restarts at 0.
        version++; // 每次全部已读递增版本号
        for (Msg m : LIST) m.read = true;
        save();
    }

    /** 清空全部消息并落盘。 */
    public static synchronized void clear() {
        // loaded is left as it is, so a later load call does not bring back the old entries from
        // the file.
        LIST.clear(); save();
    }

    /** 全部已读的版本号；每次调用 {@link #markAllRead} 后递增。 */
    public static synchronized int version() { return version; }
    private static int version = 0;

    private static synchronized void add(String from, String to, String text, boolean out) {
        addAt(from, to, text, out, System.currentTimeMillis());
    }

    /**
     * Central insert path: turns null fields into empty strings so the equals calls here and in
     * load never see null, then filters, deduplicates, inserts in time order, trims and saves.
     */
    private static synchronized void addAt(String from, String to, String text, boolean out, long time) {
        if (text != null && text.contains("[GBF]")) return;
        Msg m = new Msg();
        // A zero or negative timestamp is replaced by the current time.
        m.time = time > 0 ? time : System.currentTimeMillis();
        m.from = from == null ? "" : from;
        m.to = to == null ? "" : to;
        m.text = text == null ? "" : text;
        m.out = out;
        m.read = out; // 自己发的视为已读；收到的默认未读
        // 去重：最近 3 条中方向、文本、对端相同且 2s 内的算重复
        for (int i = 0; i < Math.min(3, LIST.size()); i++) {
            Msg p = LIST.get(i);
            if (p.out != out) continue;
            if (!p.text.equals(m.text)) continue;
            String pp = p.out ? p.to : p.from;
            String np = out ? m.to : m.from;
            if (!pp.equalsIgnoreCase(np)) continue;
            if (m.time - p.time < 2000) return;
        }
        // The list stays newest first: an entry goes before the first one that is not newer (an
        // imported older one lands further down), and the trim below removes the oldest from the end.
        int at = 0;
        while (at < LIST.size() && LIST.get(at).time > m.time) at++;
        // Example: existing times 9000, 7000, 5000 and a new 7000 stop the scan at index 1, so an
        // equal timestamp goes before the existing entry.
        LIST.add(at, m);
        while (LIST.size() > MAX) LIST.remove(LIST.size() - 1);
        // Each insert rewrites the file, so a log import of many lines saves once per message,
        // with flushes throttled.
        save();
    }

    /** 记录由我发出的私聊命令：msg/tell/w/whisper 目标 内容。 */
    public static void recordCommand(String command) {
        // The verb is compared as given, so a command text that still starts with "/" is not
        // recorded.
        if (command == null) return;
        // The limit of 3 keeps the body with its inner spaces: "tell Alex see you soon" gives
        // "tell", "Alex" and "see you soon".
        String[] parts = command.trim().split("\\s+", 3);
        if (parts.length < 3) return;
        String verb = parts[0].toLowerCase();
        if (!(verb.equals("msg") || verb.equals("tell") || verb.equals("w") || verb.equals("whisper"))) return;
        if (parts[2].contains("[GBF]")) return; // 不记录带 [GBF] 标记的内容
        add(Session.name, parts[1], parts[2], true);
    }

    // 聊天行解析：兼容格式 "[部门]? 玩家 悄悄地对 我 说：内容"
    private static final Pattern WHISPER =
        Pattern.compile("^(.+?) *悄悄[的地]对 *(.+?) *说 *[:：] *(.*)$");
    // 英文私聊：You whisper to Name: / Name whispers to you:
    private static final Pattern WHISPER_OUT_EN =
        Pattern.compile("^(?:You|you) +whispers? +to +(.+?) *: *(.*)$");
    /**
     * The reluctant sender group takes the shortest prefix before "whisper(s) to you", so "Alex
     * whispers to you: hi" yields "Alex" and "hi".
     */
    private static final Pattern WHISPER_IN_EN =
        Pattern.compile("^(.+?) +whispers? +to +you *: *(.*)$");

    /** 解析一条聊天行并记录私聊；识别到他人发来的私聊（含被屏蔽者）时返回 true。 */
    public static boolean parseIncoming(String text) {
        // The formats are tried in a fixed order: Chinese pattern, English outgoing, English
        // incoming, fixed markers, arrow form, keyword fallback. The first one that matches
        // decides, and true is returned only for incoming messages, including those from ignored
        // senders, which are not stored.
        if (text == null) return false;
        String line = text.trim();
        if (line.isEmpty()) return false;
        // With no session name, isSelf recognises only the literal self-words.
        String me = Session.name == null ? "" : Session.name;
        String lower = line.toLowerCase();
        var w = WHISPER.matcher(line);
        // Once this pattern matches, no later format is tried, even when neither side is self.
        if (w.find()) {
            String a = w.group(1).trim();
            String b = w.group(2).trim();
            String content = w.group(3).trim();
            // a 为自己时视为发出；仅 b 为自己且 a 不是自己时才算收到。
            boolean selfA = isSelf(a, me);
            boolean selfB = isSelf(b, me);
            // This is checked before selfB, so a line where both sides are self-words is stored as
            // outgoing.
            if (selfA && !b.isEmpty()) {
                add(me, b, content, true);
                return false;
            }
            if (selfB && !selfA) {
                if (Ignores.isIgnored(a, false)) return true; // 黑名单：不记录
                add(a, me, content, false);
                return true;
            }
            return false;
        }
        // 英文：You whispers to Name: / Name whispers to you:
        var wo = WHISPER_OUT_EN.matcher(line);
        if (wo.find()) {
            add(me, wo.group(1).trim(), wo.group(2).trim(), true);
            return false;
        }
        var wi = WHISPER_IN_EN.matcher(line);
        if (wi.find()) {
            String from = wi.group(1).trim();
            if (Ignores.isIgnored(from, false)) return true; // 黑名单：不记录
            add(from, me, wi.group(2).trim(), false);
            return true;
        }
        // indexOf must be greater than 0, so there has to be text before the marker; cleanName
        // then keeps the last word of that text as the sender.
        for (String mk : new String[]{"whispers to you: ", "whispers to you:", "悄悄地对你说：", "悄悄地对你说:"}) {
            int idx = line.indexOf(mk);
            if (idx <= 0) continue;
            String from = cleanName(line.substring(0, idx));
            if (isSelf(from, me)) return false;
            add(from, me, line.substring(idx + mk.length()).trim(), false);
            return true;
        }
        // 箭头格式：[部门] 发送者 → 接收者: 内容
        int arrow = line.indexOf('→');
        int arrowLen = 1;
        if (arrow < 0) { arrow = line.indexOf("->"); arrowLen = 2; }
        if (arrow > 0) {
            String left = line.substring(0, arrow);
            String right = line.substring(arrow + arrowLen);
            // Example: "[Guild] Alex → me: hi" gives right " me: hi", a colon at 3, receiver "me"
            // and content "hi", so it is stored as incoming from Alex. With no colon after
            // position 0, the receiver is empty and the whole right side becomes content.
            int colon = findSep(right);
            String receiver = colon > 0 ? cleanName(right.substring(0, colon)) : "";
            String content = colon > 0 ? right.substring(colon + 1).trim() : right.trim();
            String sender = cleanName(left);
            boolean receiverSelf = isSelf(receiver, me);
            boolean senderSelf = isSelf(sender, me);
            if (receiverSelf && !senderSelf) {
                if (Ignores.isIgnored(sender, false)) return true; // 黑名单：不记录
                add(sender, me, content, false);
                return true;
            }
            // Reached only when the receiver is not self, so an outgoing entry may be stored with
            // an empty recipient.
            if (senderSelf) {
                add(me, receiver, content, true);
                return false;
            }
            // Neither side is self here; lower makes the English phrase case-insensitive.
            if (line.contains("给你") || line.contains("向我")
                || lower.contains("to you")) {
                if (Ignores.isIgnored(sender, false)) return true; // 黑名单：不记录
                add(sender, me, content, false); // private fallback
                return true;
            }
            return false;
        }
        // 含「私聊/whisper」且含「给你/向我/发来/to you」：发送者未知，整行记一条
        if ((line.contains("私聊") || lower.contains("whisper"))
            && (line.contains("给你") || line.contains("向我") || line.contains("发来")
                || lower.contains("to you"))) {
            // The sender is unknown, so it is stored as an empty string and the whole line becomes
            // the text.
            add("", me, line, false);
            return true;
        }
        return false;
    }

    /** 导入一条我发出的私聊，时间取当前时刻。 */
    public static void importOutgoing(String to, String text) {
        try {
            // Errors from addAt are swallowed, so a bad import never reaches the caller.
            addAt(Session.name == null ? "" : Session.name, to, text, true, System.currentTimeMillis());
        } catch (Throwable ignore) {}
    }

    /** 导入一条收到的私聊，保留给定时间戳。 */
    public static void importIncoming(String from, String text, long time) {
        try {
            // A non-positive time is replaced by the current time in addAt.
            addAt(from, Session.name == null ? "" : Session.name, text, false, time);
        } catch (Throwable ignore) {}
    }

    /** 从 logs 目录里最近修改的 fileLimit 个 .log 文件导入私聊记录，返回成功写入的条数。 */
    public static int importFromLogs(int fileLimit) {
        // Reads the logs folder under the game directory and sorts by modification time, newest
        // first, so fileLimit picks the most recent files; a fileLimit of 0 or less reads none.
        Path log = FabricLoader.getInstance().getGameDir().resolve("logs");
        if (!Files.isDirectory(log)) return 0;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> st = Files.list(log)) {
            st.filter(p -> p.getFileName().toString().endsWith(".log")).forEach(files::add);
        } catch (Exception ignored) { return 0; }
        files.sort((a, b) -> Long.compare(b.toFile().lastModified(), a.toFile().lastModified()));
        int imported = 0, scannedF = 0;
        for (Path f : files) {
            // The counter rises before the size and read checks, so skipped files still count
            // toward fileLimit.
            if (scannedF++ >= fileLimit) break;
            // Every line in a file is dated with the file's last-modified day; only the time of
            // day comes from the line itself.
            LocalDateTime fileDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.toFile().lastModified()), ZoneId.systemDefault());
            List<String> lines;
            // Files larger than 8 MiB are skipped.
            try { if (Files.size(f) > 8 * 1024 * 1024) continue; lines = Files.readAllLines(f, StandardCharsets.UTF_8); }
            catch (Exception ignored) { continue; }
            for (String ln : lines) {
                // Example: "[12:34:56] [x/INFO]: text" gives 12:34:56 and, after the first "]: ",
                // the text "text".
                var m = Pattern.compile("^\\[(\\d{2}):(\\d{2}):(\\d{2})\\]").matcher(ln);
                if (!m.find()) continue;
                int bi = ln.indexOf("]: ");
                if (bi < 0) continue;
                String text = ln.substring(bi + 3);
                long ts = LocalDateTime.of(fileDate.toLocalDate(),
                    LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // importOne reports true after calling addAt, so lines that addAt drops as
                // duplicates or marked are still counted.
                try { if (importOne(text, ts)) imported++; } catch (Throwable ignore) {}
            }
        }
        return imported;
    }

    /** 解析一条日志记录并按方向写入收件箱。
     *  只认中文私聊回显（X 悄悄地对 Y 说 / X 悄悄地对你说）。 */
    private static boolean importOne(String text, long ts) {
        String me = Session.name == null ? "" : Session.name;
        var w = WHISPER.matcher(text.trim());
        if (w.find()) {
            // Both names pass through cleanName rather than a plain trim, so a prefix like
            // "[Guild] Alex" becomes "Alex".
            String a = cleanName(w.group(1)), b = cleanName(w.group(2)), c = w.group(3).trim();
            if (isSelf(a, me) && !b.isEmpty()) { addAt(me, b, c, true, ts);  return true; }
            if (isSelf(b, me) && !isSelf(a, me))    { addAt(a, me, c, false, ts); return true; }
        }
        // Unlike parseIncoming, a self sender moves on to the next marker instead of ending the
        // method.
        for (String mk : new String[]{"悄悄地对你说：", "悄悄地对你说:"}) {
            int idx = text.indexOf(mk);
            if (idx <= 0) continue;
            String from = cleanName(text.substring(0, idx));
            if (isSelf(from, me)) continue;
            String content = text.substring(idx + mk.length()).trim();
            addAt(from, me, content, false, ts);
            return true;
        }
        return false;
    }

    /** 名字 {@code r} 是否为本人：「你/我/you/me」或等于当前角色名；null 与空串不算。 */
    private static boolean isSelf(String r, String me) {
        if (r == null) return false;
        String s = r.trim();
        if (s.isEmpty()) return false;
        if (s.equals("你") || s.equals("我")) return true;
        if (s.equalsIgnoreCase("you") || s.equalsIgnoreCase("me")) return true;
        // Example: me "Alex" and r " alex " gives true; an empty me matches only the self-words.
        return me != null && !me.isEmpty() && s.equalsIgnoreCase(me);
    }

    /** 内容分隔符：英文冒号「:」与全角冒号「：」中较靠前的一个。 */
    private static int findSep(String right) {
        int ascii = right.indexOf(':');
        int cjk = right.indexOf('：');
        if (ascii < 0) return cjk;
        if (cjk < 0) return ascii;
        return Math.min(ascii, cjk);
    }

    /** 清玩家名：去掉格式符与两端标点 */
    private static String normPeer(String n) {
        if (n == null) return "";
        return n.replaceAll("§.", "").trim()
            .replaceAll("^[^\\\\p{L}\\\\p{N}_\\\\u4e00-\\\\u9fa5]+", "")
            .replaceAll("[^\\\\p{L}\\\\p{N}_\\\\u4e00-\\\\u9fa5]+$", "");
    }

    /** 从「[部门] 发送者」或「系统 (Name) →」等前缀里抽出最后一个类似玩家名的词 */
    private static String cleanName(String raw) {
        // Brackets and colons turn into spaces and the last remaining word wins: "【公会】Alex" and
        // "系统 (Alex)" both give "Alex", and text with no words gives "".
        String s = raw.replaceAll("§.", "").replaceAll("[\\[\\]【】()（）<>《》:：]", " ").trim();
        String best = "";
        for (String w : s.split("\\s+")) {
            if (w.isEmpty()) continue;
            if (w.equals("私聊") || w.equals(" whispers")) continue;
            best = w;
        }
        return best;
    }
}
