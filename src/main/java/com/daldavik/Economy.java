/*
 * Tracks the local player's money balance and a cache of other players' balances by sending bal
 * commands and reading the chat replies, and sends pay commands. Own queries go through request or
 * refresh into requestInternal, and queued names go through tickQueue into requestPlayer; both
 * pass the shared allowBalCmd gate before anything is sent. Replies go to parse, which uses the
 * awaitingSince and pendingName time windows to decide whether a line is a balance and whose it
 * is. tickQueue must be called repeatedly to drain the queue. The pay methods deduct from the
 * cached balance right away and run their callback after a short delay.
 */
package com.daldavik;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/** 经济系统：/bal 余额查询 + 发货/结算后扣款 + 余额预检。 */
public final class Economy {
    private Economy() {}

    // 直接抓余额数字（逗号分隔），用于兜底检测
    private static final Pattern NUM = Pattern.compile("(-?\\d[\\d,]*)");
    private static final Pattern HAS_DIGIT = Pattern.compile("\\d");

    /**
     * -1 means unknown; known() treats any negative value as unknown.
     */
    private static long balance = -1;
    /**
     * Time our own bal was sent; 0 means no reply is awaited.
     */
    private static long awaitingSince;
    private static long lastRequest;
    private static long lastRefresh;
    private static long lastAnyBal;
    /**
     * Set by parse when the server rejects the command, and cleared only by resetSupport.
     */
    private static boolean balUnsupported; // 服务器不支持 /bal → 停用余额查询
    // 全局余额查询限流：≥2.5s 才发一次 /bal（任意目标）
    private static boolean allowBalCmd() {
        // A true result also claims the 2.5s slot, so this is called only right before a command
        // is sent.
        if (balUnsupported) return false;
        if (!GuildConfig.get().balQuery) return false;
        long now = System.currentTimeMillis();
        // E.g. last send at 10,000 ms and now 12,000 ms: 2,000 < 2,500, so nothing is sent.
        if (now - lastAnyBal < 2500) return false;
        lastAnyBal = now;
        return true;
    }

    /** 重新允许 /bal 查询 */
    public static void resetSupport() { balUnsupported = false; }

    /** 其他玩家余额缓存：name → [balance, lastQueriedAt] */
    private static final Map<String, long[]> OTHERS = new ConcurrentHashMap<>();
    /** 待查队列 */
    private static final ArrayDeque<String> QUEUE = new ArrayDeque<>();
    private static long lastSend;
    /**
     * Player whose bal <name> reply is awaited; parse gives unlabelled replies to this name for
     * 5s.
     */
    private static String pendingName;
    private static long pendingSince;

    public static long balance() { return balance; }
    public static boolean known() { return balance >= 0; }
    public static String display() { return known() ? String.format("%,d", balance) : "?"; }

    /** 主动发送 /bal */
    public static void request() { requestInternal(false); }

    /** 加入其他玩家的余额待查队列；最多 20 个 */
    public static void enqueue(String name) {
        if (name == null || name.isEmpty()) return;
        // The local player is never queued; its balance comes through request instead.
        if (name.equalsIgnoreCase(Session.name)) return;
        String key = name.toLowerCase();
        // Names already in OTHERS, even as a -1 placeholder, are not queued again.
        if (QUEUE.stream().anyMatch(name::equalsIgnoreCase) || OTHERS.containsKey(key)) return;
        if (QUEUE.size() >= 20) return;
        QUEUE.addLast(name);
    }

    /** 间隔 ≥3s 才发一次 /bal <name> */
    public static void tickQueue() {
        if (QUEUE.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - lastSend < 3000L) return;
        // The name leaves the queue before requestPlayer runs, so if that call sends nothing the
        // name is not put back.
        String name = QUEUE.pollFirst();
        if (name == null) return;
        lastSend = now;
        requestPlayer(name);
    }

    /** 查询指定玩家余额（60s 内查过则跳过） */
    public static void requestPlayer(String name) {
        if (name == null || name.isEmpty()) return;
        long[] cached = OTHERS.get(name.toLowerCase());
        if (cached != null && System.currentTimeMillis() - cached[1] < 60_000) return;
        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.method_1562() == null) return;
            if (!allowBalCmd()) return;
            // The placeholder stops repeat queries for 60s and lets matchKnownName find the name
            // as a key before any reply arrives.
            OTHERS.put(name.toLowerCase(), new long[]{-1L, System.currentTimeMillis()});
            pendingName = name;
            pendingSince = System.currentTimeMillis();
            mc.method_1562().method_45730("bal " + name);
        } catch (Throwable ignored) {}
    }

    /** 取缓存的其他玩家余额；未知 → -1 */
    public static long balanceOf(String name) {
        if (name == null) return -1;
        long[] v = OTHERS.get(name.toLowerCase());
        return v == null ? -1 : v[0];
    }

    /** 强制刷新余额（绕过 10s 节流，自身 1.2s 节流） */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // force skips requestInternal's 10s limit, but allowBalCmd's 2.5s gate still applies.
        if (now - lastRefresh < 1200) return;
        lastRefresh = now;
        requestInternal(true);
    }

    private static void requestInternal(boolean force) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.method_1562() == null) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastRequest < 10_000) return; // 10s 节流
        if (!allowBalCmd()) return; // 配置关 / 服务器不支持 / 全局限流 → 直接不发
        lastRequest = now;
        awaitingSince = now;
        try {
            mc.field_1724.field_3944.method_45730("bal");
        } catch (Throwable t) {
            // 发送失败（无会话等）→ 复位，免得永远卡在等待状态
            awaitingSince = 0;
            lastRequest = 0;
            lastRefresh = 0;
        }
    }

    /** 尝试解析余额回执。返回 true = 是余额回执。
     *  宽识别：明确关键词直接信；无关键词但处于等待 /bal 期间，按
     *  "含数字+货币词/短数字回执" 兜底捕获。 */
    public static boolean parse(String text) {
        if (text == null) return false;
        // 服务器不支持 bal（插件命令不存在）→ 自动降级，避免无限重试刷屏
        if ((text.contains("未知或不完整") || text.contains("Unknown or incomplete")) && text.toLowerCase().contains("bal")) {
            if (!balUnsupported) {
                balUnsupported = true;
                Toasts.push("服务器不支持 /bal 查询，已自动关闭余额查询");
            }
            return false;
        }
        if (text.isEmpty()) return false;
        // 必须含数字才可能是余额，避免无关文本的兜底误捕
        if (!HAS_DIGIT.matcher(text).find()) return false;
        String t = text.trim();
        // The unlabelled-reply fallback is open for 4s after our own /bal is sent, and while a
        // /bal <name> is pending (below); awaitingSince of 0 means no request is outstanding.
        boolean waiting = awaitingSince > 0 && (System.currentTimeMillis() - awaitingSince < 4000);
        String lt = t.toLowerCase();
        // Currency words alone count only while our own /bal or a /bal <name> is awaited.
        boolean pending = pendingName != null && System.currentTimeMillis() - pendingSince < 5000;
        // "余额" or "balance" always counts, but the looser currency words count only inside a
        // request window.
        boolean hasKw = t.contains("余额") || lt.contains("balance") || ((waiting || pending)
                && (t.contains("金币") || t.contains("云币") || lt.contains("coins") || lt.contains("money")));
        // Matches a short line made of one number, e.g. "$12,500" passes, while "Rank 3 of 10"
        // fails because a second number follows.
        boolean balLine = t.contains("余额") || t.matches("^[^0-9]{0,6}[$¥￥]?[0-9][0-9,]*(\\.[0-9]+)?[^0-9]{0,6}$");
        if (!hasKw && !((waiting || pending) && balLine)) return false;
        long v = extractAmount(t);
        // Lines with no number, or with a negative first number, are rejected.
        if (v < 0) return false;
        // 判别是本地玩家余额还是其他玩家的
        boolean containsSelf = t.contains("你") || t.contains("您");
        boolean containsOtherName = matchKnownName(t) != null || t.contains("的余额");
        // Other-player readings are tried before the local one: a named player without 你/您 first,
        // then a named player who is not the local name, then a pending bal <name>.
        if (containsOtherName && !containsSelf) {
            String name = matchKnownName(t);
            if (name != null) OTHERS.put(name.toLowerCase(), new long[]{v, System.currentTimeMillis()});
            pendingName = null; pendingSince = 0;
            return true;
        }
        String matched = matchKnownName(t);
        if (matched != null && !containsSelf) {
            OTHERS.put(matched.toLowerCase(), new long[]{v, System.currentTimeMillis()});
            pendingName = null; pendingSince = 0;
            return true;
        }
        if (matched != null && !matched.equalsIgnoreCase(Session.name)) {
            OTHERS.put(matched.toLowerCase(), new long[]{v, System.currentTimeMillis()});
            pendingName = null; pendingSince = 0;
            return true;
        }
        // 有 pendingName 且未超时 → 按其他玩家解读
        if (pending) {
            OTHERS.put(pendingName.toLowerCase(), new long[]{v, System.currentTimeMillis()});
            pendingName = null; pendingSince = 0;
            return true;
        }
        // 本地余额解读
        long prev = GuildConfig.get().lastBalance;
        balance = v;
        awaitingSince = 0;
        // 离线期间余额变动自动记账：有上次余额 + 差值在合理区间（≤ max(100万, 上次×5)）+ 90s 内无其他记录
        if (GuildConfig.get().balanceAutoLedger && containsSelf && prev > 0 && v != prev) {
            long diff = v - prev;
            long cap = Math.max(1_000_000L, prev * 5);
            if (Math.abs(diff) <= cap && !MoneyLog.recent(90_000L)) {
                MoneyLog.addAuto(diff, "其他", "余额变动（离线期间）：" + (diff > 0 ? "+" : "") + String.format("%,d", diff));
                Toasts.push("余额变动 " + (diff > 0 ? "+" : "") + String.format("%,d", diff) + "（已记账）");
            }
        }
        // Saved so the next session has a balance to compare against.
        GuildConfig.get().lastBalance = v;
        GuildConfig.save();
        return hasKw || waiting;
    }

    /** 文本中匹配已知的其他玩家名（OTHERS keys、pendingName 或 QUEUE items） */
    private static String matchKnownName(String text) {
        for (String key : OTHERS.keySet()) {
            // Uses a substring test on lowercase keys, so the first key found anywhere in the line
            // wins.
            if (text.toLowerCase().contains(key)) return key;
        }
        if (pendingName != null && text.toLowerCase().contains(pendingName.toLowerCase()))
            return pendingName;
        for (String k : QUEUE) {
            if (text.toLowerCase().contains(k.toLowerCase())) return k;
        }
        return null;
    }

    /** 从 bal 消息里取第一个数字（逗号分隔的余额）；取不到 → -1 */
    public static long extractAmount(String text) {
        if (text == null) return -1;
        Matcher m = NUM.matcher(text);
        if (!m.find()) return -1;
        try {
            // Commas are thousands separators and are removed before parsing.
            String raw = m.group(1).replace(",", "");
            if (raw.contains(".")) {
                return (long) Double.parseDouble(raw);
            }
            return Long.parseLong(raw);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** 余额是否足以支付 cost（未知余额放行） */
    public static boolean canAfford(long cost) {
        // An unknown balance lets any cost through.
        return !known() || balance >= cost;
    }

    /** 本地玩家支付并记录欠款 */
    public static void payAndTrack(int billId, String buyerUuid, String targetName, long amount, Runnable after) {
        class_310 mc = class_310.method_1551();
        if (amount <= 0 || targetName == null || targetName.isEmpty() || mc.field_1724 == null) {
            // In this early case the callback runs on the caller's thread, while the delayed path
            // runs it on the executor's thread.
            after.run();
            return;
        }
        // The debt is recorded before sending, so it stays recorded even if the send fails.
        PendingPay.add(billId, buyerUuid, targetName, amount);
        try {
            mc.field_1724.field_3944.method_45730("pay " + targetName + " " + amount);
            Toasts.push("已尝试支付 " + amount + " 给 " + targetName + "（若失败可在「我的」重试）");
        } catch (Throwable t) {
            Toasts.push("支付命令发送失败，已记录欠款 " + amount + " → " + targetName);
        }
        // E.g. 500 - 800 gives -300, which known() then treats as unknown, and display shows "?".
        balance = known() ? balance - amount : -1L;
        // 800ms 后执行回调
        CompletableFuture.delayedExecutor(800, TimeUnit.MILLISECONDS)
                .execute(after);
    }

    /** 3 参数版（不记录欠款） */
    public static void payThen(String targetName, long amount, Runnable after) {
        class_310 mc = class_310.method_1551();
        // Unlike payAndTrack this also skips the payment when the balance is known to be too low,
        // and records no debt.
        if (amount <= 0 || targetName == null || targetName.isEmpty() || mc.field_1724 == null || !canAfford(amount)) {
            after.run();
            return;
        }
        try { mc.field_1724.field_3944.method_45730("pay " + targetName + " " + amount); }
        catch (Throwable t) { after.run(); return; }
        balance = known() ? balance - amount : -1L;
        CompletableFuture.delayedExecutor(600, TimeUnit.MILLISECONDS)
                .execute(after);
    }
}
