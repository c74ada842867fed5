/*
 * Records wallet income and spending from several sources. Chat lines pass through parse, which
 * cleans them, drops the second delivery of the same line and hands them to capture. capture runs
 * classify and stores the result through addAt. recordCommand and expectTip book the player's own
 * /pay at once and keep it in PAYS, so a later server receipt confirms it and a failure notice
 * removes it. importRecentLogs feeds old lines through parseAt while saving is held back.
 * misrecords runs classify again over stored notes to find entries that no longer count. Every
 * change bumps version.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 钱包流水账本：从聊天里的服务器金额提示、自己的 /pay、日志导入和手工记账收集收支。
 * Entries are stored newest first by time, capped at MAX, and persisted as JSON. All list
 * access is synchronized on the class.
 */
public final class MoneyLog {
    private MoneyLog() {
    }

    /**
     * Serialized by Gson field by field. load and addAt turn null strings into "", so the rest of
     * the class calls equals on them without null checks.
     */
    public static final class Entry {
        /**
         * Epoch milliseconds: the current time, or the log time given to parseAt.
         */
        public long time;
        public double amount;       // 正数收入，负数支出
        public String kind = "";    // 商店出售/商店购买/官方出售/官方购买/转账/打赏/领地存入/领地取出/手工/其他
        public String note = "";    // 服务器原文；手工记录为备注
        public String who = "";     // 对方（商店出售为买家）
        public String item = "";    // 商店行的物品名
    }

    /** 一段时间内的收支汇总；expense 为正数。 */
    public static final class Stats {
        /**
         * expense adds the negation of each negative amount, so it stays positive. A zero amount
         * counts as income.
         */
        public double income, expense;
        public int count;
    }

    /**
     * 诊断用：最近收到的含金额聊天，最新在前，不落盘。Concurrent so the overlay can iterate it
     * while lines arrive.
     */
    public static final Deque<String> RING = new ConcurrentLinkedDeque<>();

    private static final Gson GSON = Store.GSON;
    private static final String FILE = "daldavik-money.json";
    /**
     * Cap on LIST; once it is exceeded, entries are removed from the tail, which holds the oldest.
     */
    private static final int MAX = 5000;
    /**
     * Cap on RING; debugHook drops the oldest lines from its tail.
     */
    private static final int RING_MAX = 30;
    // 自己的 /pay 在这段时间内等服务器回执（确认、失败回滚、打赏改标）
    private static final long PAY_WINDOW = 15_000;

    /**
     * Kept newest first by time: load sorts it, and addAt inserts at the matching position.
     */
    private static final List<Entry> LIST = new ArrayList<>();
    /**
     * Bumped on every change to LIST or to an entry in it, so a screen can compare it with the
     * value it saw last and redraw.
     */
    private static int version;
    private static boolean loaded;
    /**
     * Time of the last disk flush in save, used for its throttle.
     */
    private static long lastFlushAt;
    // 日志导入期间不逐条保存，结束时保存一次
    private static boolean importing;

    // 同一行会经 ALLOW_GAME 和 GAME 各来一次：记下上一行和它的结果
    private static String lastText = "";
    private static long lastAt;
    /**
     * Result returned for a repeated line, so both deliveries of one line report the same thing.
     */
    private static boolean lastResult;

    /** 自己发出、还没等到服务器回执的支付。 */
    private static final class Pay {
        /**
         * The entry already placed in LIST; a receipt edits this same instance and a failure
         * removes it by identity.
         */
        Entry e;
        String to;
        /**
         * Positive amount paid, compared exactly with the amount in a receipt.
         */
        double n;
        long at;
    }

    /**
     * Appended in send order, so the last element is the newest pay; capture rolls back that one
     * on a failure notice.
     */
    private static final List<Pay> PAYS = new ArrayList<>();

    private static Path file() {
        return Store.config(FILE);
    }

    /**
     * Runs only once; loaded is set before reading, as in the siblings. Never throws: the caller
     * at start-up is outside any try.
     */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            // A null result means there is nothing to read, and the ledger starts empty.
            String json = Store.readOrRecover(file());
            if (json == null) return;
            List<Entry> saved = GSON.fromJson(json, new TypeToken<List<Entry>>() {
            }.getType());
            if (saved == null) return;
            for (Entry e : saved) {
                if (e == null) continue;
                // Fills blanks left by older or hand-edited JSON.
                if (e.kind == null) e.kind = "";
                if (e.note == null) e.note = "";
                if (e.who == null) e.who = "";
                if (e.item == null) e.item = "";
                LIST.add(e);
            }
            // Descending time restores the newest-first order regardless of file order.
            LIST.sort((a, b) -> Long.compare(b.time, a.time));
            while (LIST.size() > MAX) LIST.remove(LIST.size() - 1);
        } catch (Throwable e) {
            // Entries added before a parse error stay in LIST; loaded is already true, so no retry
            // follows.
            DaldaVikClient.LOGGER.warn("[DaldaVik] 读取账本失败: {}", e.toString());
        }
    }

    /** 立即写盘并刷盘。 */
    public static synchronized void flushNow() {
        try {
            Store.save(file(), GSON.toJson(LIST));
            // Unlike save, this always flushes, with no throttle.
            Store.flush(file());
        } catch (Throwable ignored) {
        }
    }

    private static synchronized void save() {
        try {
            Store.save(file(), GSON.toJson(LIST));
            // 节流：800ms 内连续保存只刷一次盘
            long now = System.currentTimeMillis();
            // Throttle example: saves at 0, 500 and 900 ms flush at 0 and 900, because 900 − 0 >
            // 800, but skip the flush at 500. The file is still written on each call.
            if (now - lastFlushAt > 800) {
                lastFlushAt = now;
                Store.flush(file());
            }
        } catch (Exception e) {
            DaldaVikClient.LOGGER.warn("[DaldaVik] 保存账本失败: {}", e.toString());
        }
    }

    public static synchronized int version() {
        return version;
    }

    /**
     * Returns a shallow copy: callers iterate it freely and hand entries back to removeEntry.
     */
    public static synchronized List<Entry> all() {
        load();
        // A new list, so callers can iterate while parse adds entries; the entries themselves are
        // shared.
        return new ArrayList<>(LIST);
    }

    /** 清空账本（连同待确认的支付）并落盘。 */
    public static synchronized void clear() {
        load();
        LIST.clear();
        // Pending pays go too, so a late receipt cannot edit an entry that is no longer in LIST.
        PAYS.clear();
        version++;
        save();
    }

    /**
     * Matches the same instance, or any entry with equal time, amount, kind and note, as in
     * ChatFeed.remove.
     */
    public static synchronized void removeEntry(Entry target) {
        load();
        if (target == null) return;
        // Field equality lets an entry reloaded or copied elsewhere still match; every match is
        // removed.
        if (LIST.removeIf(e -> e == target || (e.time == target.time && e.amount == target.amount
                && e.kind.equals(target.kind) && e.note.equals(target.note)))) {
            version++;
            save();
        }
    }

    /** 记一笔（手工记账等），时间取当前时刻。 */
    public static synchronized void add(double amount, String kind, String note, String who) {
        addAt(amount, kind, note, who, "", System.currentTimeMillis());
    }

    /** 自动记账（离线期间余额变动），没有对方。 */
    public static synchronized void addAuto(double amount, String kind, String note) {
        add(amount, kind, note, "");
    }

    /**
     * Inserts at the position that keeps the list newest first, since imported entries carry
     * old times; the oldest entries beyond MAX are dropped.
     */
    private static Entry addAt(double amount, String kind, String note, String who, String item, long time) {
        load();
        Entry e = new Entry();
        e.time = time;
        e.amount = amount;
        e.kind = kind == null ? "" : kind;
        e.note = note == null ? "" : note;
        e.who = who == null ? "" : who;
        e.item = item == null ? "" : item;
        int i = 0;
        while (i < LIST.size() && LIST.get(i).time > time) i++;
        LIST.add(i, e);
        while (LIST.size() > MAX) LIST.remove(LIST.size() - 1);
        version++;
        // During an import the caller saves once at the end.
        if (!importing) save();
        return e;
    }

    /** 账本净额：全部记录金额之和（不看筛选）。 */
    public static synchronized long netTotal() {
        load();
        double s = 0;
        for (Entry e : LIST) s += e.amount;
        // Summed as double, then rounded to the nearest whole unit.
        return Math.round(s);
    }

    /** 最近 ms 毫秒内是否有记录（不算未来时间的记录）。 */
    public static synchronized boolean recent(long ms) {
        load();
        long now = System.currentTimeMillis();
        for (Entry e : LIST) {
            // Entries with a future time are skipped. Example: with a log stamp a little ahead of
            // the clock, the next older entry decides instead.
            if (e.time > now) continue;
            // Newest first: the first entry at or before now decides.
            return now - e.time <= ms;
        }
        return false;
    }

    /** [from, to) 之间的收入、支出（正数）和笔数。 */
    public static synchronized Stats statsBetween(long from, long to) {
        load();
        Stats s = new Stats();
        for (Entry e : LIST) {
            // Half-open range: an entry exactly at `to` belongs to the next period.
            if (e.time < from || e.time >= to) continue;
            if (e.amount >= 0) s.income += e.amount;
            else s.expense -= e.amount;
            s.count++;
        }
        return s;
    }

    /** 本地时区今天零点（毫秒）。 */
    public static long startOfToday() {
        ZoneId z = ZoneId.systemDefault();
        // Midnight in the system zone, so the result follows daylight-saving changes.
        return LocalDate.now(z).atStartOfDay(z).toInstant().toEpochMilli();
    }

    /** 本地时区昨天零点（毫秒）。 */
    public static long startOfYesterday() {
        ZoneId z = ZoneId.systemDefault();
        return LocalDate.now(z).minusDays(1).atStartOfDay(z).toInstant().toEpochMilli();
    }

    /** 日期分组标题：今天 / 昨天 / yyyy-MM-dd。 */
    public static String dayLabelStatic(long time) {
        ZoneId z = ZoneId.systemDefault();
        LocalDate d = Instant.ofEpochMilli(time).atZone(z).toLocalDate();
        LocalDate today = LocalDate.now(z);
        if (d.equals(today)) return "今天";
        if (d.equals(today.minusDays(1))) return "昨天";
        return d.toString();
    }

    /** 千分位金额，保留符号；有小数时两位。 */
    public static String fmtAmt(double v) {
        // Whole values print without decimals: -1234.0 gives "-1,234" and 1234.5 gives "1,234.50".
        return v == Math.rint(v) ? String.format("%,d", (long) v) : String.format("%,.2f", v);
    }

    /** 表格「类型」列的短标签（不超过 4 个字）。 */
    public static String typeOfKind(String kind, double amount) {
        // A zero amount is treated as income.
        boolean in = amount >= 0;
        if (kind == null) return in ? "收入" : "支出";
        return switch (kind) {
            case "商店出售" -> "出售";
            case "商店购买" -> "购买";
            case "转账" -> in ? "转入" : "转出";
            case "打赏" -> in ? "收到打赏" : "打赏";
            // These kinds are short enough to show as they are.
            case "官方出售", "官方购买", "领地存入", "领地取出", "手工" -> kind;
            default -> in ? "收入" : "支出";
        };
    }

    /** MoneyScreen 的分类：official / shop / player / bank / other。 */
    public static String groupOfKind(String kind) {
        if (kind == null) return "other";
        // Checks run by prefix in this order; any kind that matches none, including 手工 and 其他,
        // falls into "other".
        if (kind.startsWith("官方")) return "official";
        if (kind.startsWith("商店")) return "shop";
        if (kind.equals("转账") || kind.equals("打赏")) return "player";
        if (kind.startsWith("领地")) return "bank";
        return "other";
    }

    // 「16 个 铁锭」「铁锭 x16」「物品: 铁锭」
    private static final Pattern ITEM_N = Pattern.compile("(\\d+)\\s*(?:个|件|组|x|×|\\*)\\s*([^\\s，,。！!:：()（）\\[\\]]{1,24})");
    private static final Pattern ITEM_X = Pattern.compile("([^\\s，,。]{1,24})\\s*[x×*]\\s*\\d+");
    private static final Pattern ITEM_KV = Pattern.compile("物品\\s*[:：]\\s*(\\S+)");

    /** 从商店行里取物品名；取不到返回 ""。 */
    public static String itemOf(String note) {
        if (note == null) return "";
        // Removes § together with the character after it, so colour codes do not split item names.
        String t = note.replaceAll("§.", "");
        // Tries the three patterns in turn. "卖出 16 个 铁锭" gives 铁锭 from the count-first form; "铁锭
        // x16" matches only the second pattern; "物品: 铁锭" matches only the third.
        Matcher m = ITEM_N.matcher(t);
        if (m.find()) return m.group(2);
        m = ITEM_X.matcher(t);
        if (m.find()) return m.group(1);
        m = ITEM_KV.matcher(t);
        return m.find() ? m.group(1) : "";
    }

    // ============ 诊断 ============

    private static final Pattern DIGIT = Pattern.compile("\\d");
    /**
     * debugHook keeps only lines with both a digit and one of these words.
     */
    private static final Pattern MONEYISH = Pattern.compile(
            "云币|金币|coins?|money|元|[$¥￥]|转账|支付|付款|购买|出售|收购|花费|获得|收到|存入|取出|扣除",
            Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Keeps recent money-looking lines in RING, accepted or not, to show why nothing was
     * recorded. Each line arrives twice (ALLOW_GAME, GAME), so a repeat of the head is skipped.
     */
    public static synchronized void debugHook(String text) {
        try {
            if (text == null) return;
            String t = text.replaceAll("§.", "").trim();
            if (!DIGIT.matcher(t).find() || !MONEYISH.matcher(t).find()) return;
            if (t.length() > 200) t = t.substring(0, 200);
            String head = RING.peekFirst();
            // Each ring line starts with "HH:mm:ss " (9 characters), so substring(9) compares only
            // the text against the new line.
            if (head != null && head.substring(9).equals(t)) return;
            RING.addFirst(LocalTime.now().format(HMS) + " " + t);
            while (RING.size() > RING_MAX) RING.pollLast();
        } catch (Throwable ignored) {
        }
    }

    // ============ 识别服务器金额提示 ============

    /** classify 的结果。 */
    private static final class Parsed {
        double amount;
        String kind, who, item;
    }

    /**
     * classify tries these three in order, and the first match in the text gives the amount. "你花费了
     * 1,200 云币" is caught by AMT_CUR as 1,200.
     */
    private static final Pattern AMT_CUR = Pattern.compile(
            "(\\d[\\d,]*(?:\\.\\d+)?)\\s*(?:云币|金币|coins?|money|元)", Pattern.CASE_INSENSITIVE);
    private static final Pattern AMT_SIGN = Pattern.compile("[$¥￥]\\s*(\\d[\\d,]*(?:\\.\\d+)?)");
    /**
     * Lets up to four non-digits sit between the verb and the number, as in "支付了 50".
     */
    private static final Pattern AMT_VERB = Pattern.compile("(?:花费|支付|转账|售价|价格)\\D{0,4}?(\\d[\\d,]*(?:\\.\\d+)?)");
    // 收入词先判：「Bob 向你转账」「Alice 从你的商店购买了…你获得了」
    private static final Pattern IN = Pattern.compile(
            "向你|给你|你(?:获得|得到|收到)|收到|到账|入账|卖出|售出|出售了|取出|从你的商店|from your shop|paid you|received|earned|added to",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern OUT = Pattern.compile(
            "花费|支付|付款|扣除|扣款|消耗|购买|买了|转账给|向\\s*\\S{1,16}?\\s*转账|发送到|发送给|存入|sent to|paid|spent|bought|taken from",
            Pattern.CASE_INSENSITIVE);
    // 对方：介词后的名字，或「名字 向你/从你…」
    private static final Pattern WHO_AFTER = Pattern.compile(
            "(?:向|给|从|来自|发送到|转给|\\bto\\s|\\bfrom\\s)\\s*([A-Za-z0-9_]{2,16})", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHO_BEFORE = Pattern.compile(
            "([A-Za-z0-9_]{2,16})\\s*(?:向你|给你|从你|转给你|paid you|bought)", Pattern.CASE_INSENSITIVE);
    // 玩家聊天（频道标签或 <名字>）和私聊不是金额提示
    private static final Pattern CHAT = Pattern.compile("^(?:\\[(?:世界|交易|G|国家|领地|末地|地狱)\\]|<[^>]{1,24}>)");
    /**
     * Catches arrows to a name followed by a colon, the shape of private messages.
     */
    private static final Pattern WHISPER = Pattern.compile("悄悄|whisper|(?:→|->)[^:：]{0,24}[:：]", Pattern.CASE_INSENSITIVE);
    private static final Pattern LAND = Pattern.compile("领地|领土");
    private static final Pattern OFFICIAL = Pattern.compile("官方|系统商店|服务器商店");
    /**
     * Used twice: classify rejects these lines, and capture treats them as a failed /pay.
     */
    private static final Pattern FAIL = Pattern.compile("不在线|未找到|不在同一|不存在|无法转账|不足|离线|无法向|失败");

    /** 去格式符，去掉日志里的 [System] [CHAT] 前缀。 */
    private static String clean(String s) {
        if (s == null) return "";
        String t = s.replaceAll("§.", "").trim();
        // Prefixes appear in lines read from log files; live chat usually lacks them, and both
        // then give the same text for duplicate checks.
        if (t.startsWith("[System] ")) t = t.substring(9).trim();
        if (t.startsWith("[CHAT] ")) t = t.substring(7).trim();
        return t;
    }

    private static double num(String s) {
        // Removes thousands separators: "1,200.5" gives 1200.5. Bad text throws, and every caller
        // catches it.
        return Double.parseDouble(s.replace(",", ""));
    }

    private static String findWho(Pattern p, String t) {
        Matcher m = p.matcher(t);
        while (m.find()) {
            String w = m.group(1);
            // A bad candidate moves on to the next match instead of ending the search, so "from
            // you … from Bob" still yields Bob.
            if (w.matches("\\d+")) continue;
            if (w.equalsIgnoreCase("shop") || w.equalsIgnoreCase("coins") || w.equalsIgnoreCase("money")
                    || w.equalsIgnoreCase("you") || w.equalsIgnoreCase("your") || w.equalsIgnoreCase("me")
                    || w.equalsIgnoreCase("the")) continue;
            return w;
        }
        return "";
    }

    /**
     * 判断一行是否为一笔收支：要有金额和方向词。Shared by parse, parseAt and the misrecord check,
     * so it reads nothing but the text.
     */
    private static Parsed classify(String t) {
        if (t == null || t.isEmpty() || !DIGIT.matcher(t).find()) return null;
        // Player chat and whispers often quote numbers and money words, so they are removed before
        // amount matching.
        if (t.contains("[GBF]") || CHAT.matcher(t).find() || WHISPER.matcher(t).find()) return null;
        // 失败提示（「余额不足，无法购买…」）不是一笔收支
        if (FAIL.matcher(t).find()) return null;
        Matcher m = AMT_CUR.matcher(t);
        if (!m.find()) {
            m = AMT_SIGN.matcher(t);
            if (!m.find()) {
                m = AMT_VERB.matcher(t);
                if (!m.find()) return null;
            }
        }
        double v;
        try { v = num(m.group(1)); } catch (Exception e) { return null; }
        // Rejects zero and NaN together, since NaN fails every comparison.
        if (!(v > 0)) return null;
        boolean in = IN.matcher(t).find();
        if (!in && !OUT.matcher(t).find()) return null;
        // Spending is stored as a negative amount.
        if (!in) v = -v;
        Parsed p = new Parsed();
        p.amount = v;
        // A name after a preposition wins; WHO_BEFORE is used only when that finds nothing.
        p.who = findWho(WHO_AFTER, t);
        if (p.who.isEmpty()) p.who = findWho(WHO_BEFORE, t);
        String lower = t.toLowerCase();
        boolean product = false;
        for (String s : OfficialScan.PRODUCTS) if (t.contains(s)) { product = true; break; }
        // Kind is decided in this order: land bank, official, shop, named transfer, other. For
        // land, a negative amount means money went in (存入). A product name counts as official only
        // for income with no partner and no shop word.
        if (LAND.matcher(t).find() && (t.contains("存") || t.contains("取"))) p.kind = v < 0 ? "领地存入" : "领地取出";
        else if (OFFICIAL.matcher(t).find() || (v > 0 && product && p.who.isEmpty()
                && !t.contains("商店") && !lower.contains("shop"))) p.kind = v < 0 ? "官方购买" : "官方出售";
        else if (t.contains("商店") || lower.contains("shop")) p.kind = v < 0 ? "商店购买" : "商店出售";
        else if (!p.who.isEmpty() || t.contains("转账")) p.kind = "转账";
        else p.kind = "其他";
        // Item names are looked up only for shop and official trades.
        p.item = p.kind.startsWith("商店") || p.kind.startsWith("官方") ? itemOf(t) : "";
        return p;
    }

    /**
     * 解析一条游戏消息；是金额提示（已记账）时返回 true。The same line delivered again within
     * a second (ALLOW_GAME then GAME) returns the earlier result and adds nothing.
     */
    public static synchronized boolean parse(String text) {
        try {
            String t = clean(text);
            if (t.isEmpty()) return false;
            long now = System.currentTimeMillis();
            // The same cleaned text within one second is treated as the second delivery: it gives
            // the earlier result and nothing is stored again.
            if (t.equals(lastText) && now - lastAt < 1000) return lastResult;
            lastText = t;
            lastAt = now;
            lastResult = capture(t, now);
            return lastResult;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean capture(String t, long now) {
        load();
        // Pays older than PAY_WINDOW expire, so a late failure or receipt no longer touches them.
        PAYS.removeIf(p -> now - p.at > PAY_WINDOW);
        // 支付失败提示：撤回最近一笔未确认的 /pay，这行仍交给聊天处理
        if (FAIL.matcher(t).find() && !PAYS.isEmpty()) {
            Pay p = PAYS.remove(PAYS.size() - 1);
            if (LIST.remove(p.e)) {
                version++;
                save();
            }
            return false;
        }
        Parsed p = classify(t);
        if (p == null) return false;
        // Only outgoing transfers can be receipts for our own /pay.
        if ("转账".equals(p.kind) && p.amount < 0) {
            // 服务器回执：并入自己那笔 /pay，不再另记一条
            for (Pay pay : PAYS) {
                // Amounts must be equal. A receipt with no name matches any pay of that amount,
                // starting from the oldest in PAYS.
                if (pay.n != -p.amount || (!p.who.isEmpty() && !p.who.equalsIgnoreCase(pay.to))) continue;
                PAYS.remove(pay);
                // A tip keeps its own note; a plain transfer takes the server's wording instead of
                // the command text.
                if (!"打赏".equals(pay.e.kind)) pay.e.note = t;
                if (pay.e.who.isEmpty()) pay.e.who = pay.to;
                PendingPay.markPaid(pay.to, Math.round(pay.n));
                version++;
                save();
                return true;
            }
            // A spend to a named player with no matching /pay is still reported to PendingPay
            // before being recorded.
            if (!p.who.isEmpty()) PendingPay.markPaid(p.who, Math.round(-p.amount));
        }
        addAt(p.amount, p.kind, t, p.who, p.item, now);
        return true;
    }

    /** 记下自己发出的 /pay 名字 金额（不带斜杠），等服务器回执确认。 */
    public static synchronized void recordCommand(String cmd, String self) {
        if (cmd == null) return;
        String c = cmd.trim();
        if (c.startsWith("/")) c = c.substring(1);
        // The split limit of 3 keeps the rest of the command in a[2]. "pay Bob 1,000" gives 1000.
        // Extra words make num fail, and nothing is recorded.
        String[] a = c.split("\\s+", 3);
        if (a.length < 3 || !a[0].equalsIgnoreCase("pay")) return;
        // A pay to oneself is not booked.
        if (self != null && a[1].equalsIgnoreCase(self)) return;
        double n;
        try { n = num(a[2].trim()); } catch (Exception e) { return; }
        if (!(n > 0)) return;
        long now = System.currentTimeMillis();
        Pay p = new Pay();
        // Booked right away with the command as its note; misrecords skips notes starting with
        // "/".
        p.e = addAt(-n, "转账", "/" + c, a[1], "", now);
        p.to = a[1];
        p.n = n;
        p.at = now;
        PAYS.add(p);
    }

    /** 打赏：把刚发出的那笔 /pay 改记为「打赏」；没有的话另记一条。 */
    public static synchronized void expectTip(String to, long amount, String note) {
        load();
        long now = System.currentTimeMillis();
        for (Pay p : PAYS) {
            // Only a plain transfer to the same player, with the same amount and still inside the
            // window, becomes a tip.
            if (now - p.at <= PAY_WINDOW && p.to.equalsIgnoreCase(to) && p.n == amount && "转账".equals(p.e.kind)) {
                p.e.kind = "打赏";
                p.e.note = note == null ? "" : note;
                version++;
                save();
                return;
            }
        }
        Pay p = new Pay();
        // With no matching pay the tip is booked now and queued in PAYS, so the server receipt
        // merges into it instead of adding a second entry.
        p.e = addAt(-amount, "打赏", note, to, "", now);
        p.to = to == null ? "" : to;
        p.n = amount;
        p.at = now;
        PAYS.add(p);
    }

    // ============ 日志导入 ============

    /** 从最近 n 个日志文件补进账本，返回新增条数。 */
    public static synchronized int importRecentLogs(int n) {
        load();
        int added;
        importing = true;
        try {
            added = LogImporter.importLedger(n);
        } finally {
            // Reset in finally, so an exception from the importer does not leave later adds
            // unsaved.
            importing = false;
        }
        if (added > 0) save();
        return added;
    }

    /**
     * 按日志时间记一行；已记过的（同金额、同原文或同对方、前后 5 秒内）跳过。Returns true only
     * when an entry was added.
     */
    public static synchronized boolean parseAt(String text, long ts) {
        load();
        String t = clean(text);
        Parsed p = classify(t);
        if (p == null) return false;
        // 日志日期取文件修改时间：零点前写的行会落到「明天」，退回一天
        if (ts > System.currentTimeMillis() + 60_000) ts -= 86_400_000L;
        for (Entry e : LIST) {
            // Entries more than 5 s apart or with a different amount are never duplicates;
            // otherwise the same note or the same partner marks the line as already recorded.
            if (Math.abs(e.time - ts) > 5000 || e.amount != p.amount) continue;
            if (e.note.equals(t) || (!p.who.isEmpty() && p.who.equalsIgnoreCase(e.who))) return false;
        }
        addAt(p.amount, p.kind, t, p.who, p.item, ts);
        return true;
    }

    // ============ 误记清理 ============

    /**
     * 误记：金额为 0、按现行规则不算收支的服务器原文，或与已保留记录 2 秒内完全重复。Notes that
     * are not server text (manual, tips, /pay commands, balance changes) are not re-checked.
     */
    private static Set<Entry> misrecords() {
        load();
        // Identity-based, so two equal-looking duplicates can be told apart and only the older
        // ones marked.
        Set<Entry> bad = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Entry> kept = new ArrayList<>();
        for (Entry e : LIST) {
            // These notes come from the player or the client, not the server, so classify is not
            // applied to them.
            boolean own = e.note.isEmpty() || "手工".equals(e.kind) || "打赏".equals(e.kind)
                    || e.note.startsWith("/") || e.note.startsWith("余额变动");
            boolean mis = e.amount == 0 || Double.isNaN(e.amount) || (!own && classify(e.note) == null);
            // kept is newest first and e is older than all of it, so scan from its tail
            for (int i = kept.size() - 1; !mis && i >= 0 && kept.get(i).time - e.time <= 2000; i--) {
                Entry k = kept.get(i);
                mis = k.amount == e.amount && k.kind.equals(e.kind) && k.note.equals(e.note);
            }
            if (mis) bad.add(e);
            else kept.add(e);
        }
        return bad;
    }

    public static synchronized int countMisrecords() {
        return misrecords().size();
    }

    public static synchronized int purgeMisrecords() {
        Set<Entry> bad = misrecords();
        if (bad.isEmpty()) return 0;
        // 按实例删除：重复的几条只留最新的一条
        LIST.removeIf(bad::contains);
        version++;
        save();
        return bad.size();
    }
}
