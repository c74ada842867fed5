/*
 * Builds the list of player names offered when picking a player. It merges names read from the
 * client's player list, a cached set fetched from the server and ChatLog.knownNames(), then
 * filters and ranks them against a typed query. suggest starts a throttled fetchRegistered, whose
 * callback refills REGISTERED later, so each call uses whatever the last successful fetch stored.
 */
package com.daldavik;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_640;

/** 选玩家名时的候选汇总：在线玩家 + 服务器注册玩家 + 本地聊天见过的人，按相关度排。 */
public final class PlayerNames {
    private PlayerNames() {}

    /**
     * Shared between the fetch callback and suggest; insertion order keeps the merged pool order
     * stable before sorting.
     */
    private static final Set<String> REGISTERED = new LinkedHashSet<>();
    /**
     * Starts at 0 so the first fetchRegistered call is never throttled.
     */
    private static long fetchedAt = 0;

    /** 在线玩家名（客户端 tab 列表，读不到就返回空）。 */
    public static List<String> online() {
        // Any failure while reading the client list is swallowed, so callers get the names
        // collected so far, possibly none.
        List<String> out = new ArrayList<>();
        try {
            class_310 client = class_310.method_1551();
            if (client.method_1562() != null) {
                for (class_640 e : client.method_1562().method_2880()) {
                    out.add(e.method_2966().name());
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 拉取服务器注册玩家名（限流，每 2 分钟一次）。 */
    public static void fetchRegistered() {
        if (System.currentTimeMillis() - fetchedAt < 120_000) return;
        // The timestamp is set before the response arrives, so even a failed request blocks
        // another try for 120 seconds.
        fetchedAt = System.currentTimeMillis();
        Api.get("/api/players", res -> {
            if (!res.ok) return;
            // Cleared only on an ok response, so a failed request keeps the previous names;
            // non-primitive array entries are skipped.
            REGISTERED.clear();
            for (var el : res.array("users")) if (el.isJsonPrimitive()) REGISTERED.add(el.getAsString());
        });
    }

    /** 综合建议：汇总在线、注册、聊天见过的名字，按 query 过滤排序后取前 {@code max} 个。 */
    public static List<String> suggest(String query, int max) {
        fetchRegistered();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);

        Set<String> pool = new LinkedHashSet<>();
        pool.addAll(online());
        pool.addAll(REGISTERED);
        pool.addAll(ChatLog.knownNames());
        // Only used by the sort to rank players currently in the list.
        Set<String> onlineSet = new LinkedHashSet<>(online());

        List<String> filtered = new ArrayList<>();
        for (String n : pool) {
            // The own session name is dropped case-insensitively; since startsWith implies
            // contains, the filter is effectively a substring match.
            if (n == null || n.isBlank() || n.equalsIgnoreCase(Session.name)) continue;
            String ln = n.toLowerCase(Locale.ROOT);
            if (q.isEmpty() || ln.startsWith(q) || ln.contains(q)) filtered.add(n);
        }
        // 前缀匹配优先，其次在线玩家，再按长度、字母序。
        filtered.sort((a, b) -> {
            String la = a.toLowerCase(Locale.ROOT), lb = b.toLowerCase(Locale.ROOT);
            // With query "al", prefix match "Alex" beats online "Kalani"; among non-prefix matches
            // an online name wins, then shorter, then lowercase order.
            boolean sa = !q.isEmpty() && la.startsWith(q), sb = !q.isEmpty() && lb.startsWith(q);
            if (sa != sb) return sa ? -1 : 1;
            boolean oa = onlineSet.contains(a), ob = onlineSet.contains(b);
            if (oa != ob) return oa ? -1 : 1;
            if (a.length() != b.length()) return a.length() - b.length();
            return la.compareTo(lb);
        });
        // When trimming, the result is a view backed by the filtered list.
        return filtered.size() > max ? filtered.subList(0, max) : filtered;
    }

    public static boolean isOnline(String name) {
        // Re-reads the client list on each call and ignores case.
        return online().stream().anyMatch(s -> s.equalsIgnoreCase(name));
    }
}
