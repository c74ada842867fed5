/*
 * Lists players the user can search and act on, drawing names from the client's connected-player
 * list, the server's registered-user list and names known from the local chat log. initVirtual
 * lays out the panel and starts both refreshes; renderVirtual rebuilds the rows only when a key
 * over the query and the set sizes changes, then records each drawn row's hit box for
 * onClickVirtual. The ONLINE and REGISTERED sets and fetchedAt are static, so every instance
 * shares them and they outlast closing the screen. A single click is held in clickedName and
 * finished later by the tick handler, while a double click requests a balance instead.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.daldavik.Api;
import com.daldavik.ChatLog;
import com.daldavik.Economy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_640;

/** 公会公告板 · 找人：搜索玩家 → 一键发私信 / 查余额。
 *  在线玩家取自本端 playerlist；注册用户取自 /api/players（缓存 2 分钟）。 */
public class PlayerSearchScreen extends ScaledScreen {
    /**
     * One list entry; note is either a formatted positive balance or empty.
     */
    private static final class Row {
        String name; boolean online; boolean registered; String note = "";
    }

    private final class_437 parent;
    /**
     * listTop and listBottom bound the row area: rows start 52 below the panel top and stop 32
     * above its bottom, leaving room for the buttons and status line.
     */
    private int pX, pY, pW, pH, listTop, listBottom;
    private class_342 search;
    private String query = "";
    private String status = "";
    /**
     * Anything that changes what the list would show sets this to -1, so the key comparison in the
     * next render calls build().
     */
    private int drawnKey = -1;

    private final List<Row> rows = new ArrayList<>();
    /**
     * Each entry is {x, y, width, height, row index} for a row drawn in the last frame; it is
     * cleared every render, so clicks only match rows actually on screen.
     */
    private final List<int[]> rowHits = new ArrayList<>();
    /**
     * LinkedHashSet drops duplicate names and keeps insertion order.
     */
    private static final Set<String> ONLINE = new LinkedHashSet<>();
    private static final Set<String> REGISTERED = new LinkedHashSet<>();
    /**
     * Time of the last registered-user request; being static, the two-minute cache holds across
     * screen instances.
     */
    private static long fetchedAt = 0;
    private String clickedName;   // 单击的玩家，等过了双击间隔再开私信
    private long clickedAt;

    public PlayerSearchScreen(class_437 parent) {
        super(class_2561.method_43470("找人"));
        this.parent = parent;
    }

    @Override protected void initVirtual() {
        // Example: a 600-wide screen gives min(420, max(280, 580)) = 420; a 250-wide one gives
        // 280, so the panel can be wider than the screen.
        pW = Math.min(420, Math.max(280, field_22789 - 20));
        pH = Math.min(320, Math.max(200, field_22790 - 12));
        pX = (field_22789 - pW) / 2;
        pY = (field_22790 - pH) / 2;
        listTop = pY + 52;
        listBottom = pY + pH - 32;

        search = new ChromeEditBox(field_22793, pX + 14, pY + 26, pW - 28, 18, class_2561.method_43470("搜索"));
        search.method_47404(class_2561.method_43470("输入名字前几个字，如 Boo"));
        search.method_1852(query);
        // Each edit stores the text and invalidates the list.
        search.method_1863(q -> { query = q; drawnKey = -1; });
        method_37063(search);
        method_48265(search);

        method_37063(new ChromeButton(pX + 14, pY + pH - 26, 76, 20, "← 返回", false, () -> field_22787.method_1507(parent)));
        method_37063(new ChromeButton(pX + pW - 90, pY + pH - 26, 76, 20, "刷新在线", true, () -> {
            refreshOnline();
            status = "已刷新在线列表（" + ONLINE.size() + " 人）"; drawnKey = -1;
        }));

        refreshOnline();
        fetchRegistered();
    }

    private void refreshOnline() {
        // Cleared first so players who left disappear; any exception is swallowed and leaves the
        // set empty or partly filled.
        ONLINE.clear();
        try {
            class_310 mc = class_310.method_1551();
            if (mc.method_1562() != null) {
                for (class_640 pe : mc.method_1562().method_2880()) {
                    ONLINE.add(pe.method_2966().name());
                }
            }
        } catch (Throwable ignored) {}
    }

    private void fetchRegistered() {
        // Skips the request if the last one began under 120000 ms ago and the set has names; an
        // empty set always refetches, so an empty or failed result is retried on the next open.
        if (System.currentTimeMillis() - fetchedAt < 120_000 && !REGISTERED.isEmpty()) return;
        fetchedAt = System.currentTimeMillis();
        Api.get("/api/players", r -> {
            // On failure the previous REGISTERED contents are kept.
            if (!r.ok) return;
            REGISTERED.clear();
            // Non-primitive array entries are skipped.
            for (JsonElement el : r.array("users")) if (el.isJsonPrimitive()) REGISTERED.add(el.getAsString());
            drawnKey = -1;
        });
    }

    private void build() {
        rows.clear();
        // A null or blank query becomes "", which matches every name.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        Set<String> names = new LinkedHashSet<>();
        // Online and registered names match the query anywhere, case-insensitively; chat-log names
        // match only as a prefix, so "boo" finds an online "MrBoom" but not a chat-log-only one.
        for (String n : ONLINE) if (q.isEmpty() || n.toLowerCase(Locale.ROOT).startsWith(q) || n.toLowerCase(Locale.ROOT).contains(q)) names.add(n);
        for (String n : REGISTERED) if (q.isEmpty() || n.toLowerCase(Locale.ROOT).startsWith(q) || n.toLowerCase(Locale.ROOT).contains(q)) names.add(n);
        // 本地聊天记录出现过的名字
        for (String n : ChatLog.knownNames()) if (q.isEmpty() || n.toLowerCase(Locale.ROOT).startsWith(q)) names.add(n);

        // The set holds each name once, so a player found in several sources gets a single row.
        for (String n : names) {
            Row r = new Row();
            r.name = n; r.online = ONLINE.contains(n); r.registered = REGISTERED.contains(n);
            long bal = Economy.balanceOf(n);
            // Only a positive balance produces a note; with an English default locale 12345
            // renders as "余额 12,345".
            r.note = bal > 0 ? "余额 " + String.format("%,d", bal) : "";
            rows.add(r);
        }
        // Online players first, then case-insensitive alphabetical order.
        rows.sort((a, b) -> (a.online != b.online) ? (a.online ? -1 : 1) : a.name.compareToIgnoreCase(b.name));
    }

    @Override protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override protected void renderVirtual(class_332 g, int mx, int my, float pt) {
        super.renderVirtual(g, mx, my, pt);
        rowHits.clear();
        g.method_51433(field_22793, "找人 · 在线 " + ONLINE.size() + " / 注册 " + REGISTERED.size(), pX + 14, pY + 8, Theme.GOLD_LIGHT, false);
        if (!status.isEmpty()) g.method_51433(field_22793, Text.trim(field_22793, status, pW - 28), pX + 14, pY + pH - 40, Theme.DIM2, false);

        // The key changes with the query text or either set's size; a swap that keeps both sizes
        // equal only shows up after drawnKey is reset.
        int key = query.hashCode() * 31 + ONLINE.size() * 7 + REGISTERED.size() * 13;
        for (Row r : rows) if (r.note.isEmpty() && Economy.balanceOf(r.name) > 0) drawnKey = -1;   // 余额回执到了：重建备注
        if (key != drawnKey) { drawnKey = key; build(); }

        if (rows.isEmpty()) {
            g.method_25300(field_22793, query.isEmpty() ? "输入名字前几个字开始搜索" : "没有匹配的玩家",
                    pX + pW / 2, (listTop + listBottom) / 2, Theme.DIM2);
            return;
        }
        g.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
        int y = listTop;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Each row takes a 22-pixel slot (20 high plus a 2-pixel gap); rows that would pass
            // listBottom are neither drawn nor given a hit box.
            if (y + 22 > listBottom) break;
            boolean hov = mx >= pX + 8 && mx <= pX + pW - 8 && my >= y && my <= y + 20;
            Chrome.row(g, pX + 8, y, pX + pW - 8, y + 20, hov, r.online ? Theme.GREEN : Theme.GOLD);
            Avatars.draw(g, r.name, pX + 12, y + 3, 14);
            g.method_51433(field_22793, r.name, pX + 32, y + 6, r.online ? Theme.WHITE : Theme.DIM, false);
            int right = pX + pW - 14;
            if (r.online) {
                Chrome.pill(g, pX + 150, y + 4, pX + 186, y + 16, Theme.PILL_SOFT);
                g.method_51433(field_22793, "在线", pX + 156, y + 7, Theme.GREEN, false);
            } else if (r.registered) {
                Chrome.pill(g, pX + 150, y + 4, pX + 186, y + 16, Theme.PILL_SOFT);
                g.method_51433(field_22793, "注册", pX + 156, y + 7, Theme.DIM, false);
            }
            if (!r.note.isEmpty()) g.method_51433(field_22793, r.note,
                    right - field_22793.method_1727(r.note), y + 6, Theme.GOLD_LIGHT, false);
            // The index i ties this box back to rows for the click handler.
            rowHits.add(new int[]{pX + 8, y, pW - 16, 20, i});
            y += 22;
        }
        g.method_44380();
    }

    @Override protected boolean onClickVirtual(double x, double y, int b, boolean doubleClick) {
        if (b != 0) return false;
        for (int[] h : rowHits) {
            // Bounds are inclusive; boxes are 20 high and 22 apart, so they never overlap.
            if (x >= h[0] && x <= h[0] + h[2] && y >= h[1] && y <= h[1] + h[3]) {
                int i = h[4];
                // Skips a box whose index no longer fits rows.
                if (i < 0 || i >= rows.size()) continue;
                Row r = rows.get(i);
                // A double click cancels the pending single click, so no message screen opens.
                if (doubleClick) { // 双击 → 查余额
                    clickedName = null;
                    Economy.requestPlayer(r.name);
                    status = "正在查询 " + r.name + " 的余额…";
                } else {
                    // A single click opens a message to that player with an empty body, on the first tick
                    // after the double-click interval, so a second click can still ask the balance.
                    clickedName = r.name; clickedAt = System.currentTimeMillis();
                }
                return true;
            }
        }
        return false;
    }

    @Override public void method_25393() {
        // Waits 250 ms after the single click before acting.
        if (clickedName == null || System.currentTimeMillis() - clickedAt < 250) return;
        String n = clickedName; clickedName = null;
        // Opens the message screen with this screen as its parent, the clicked name as recipient
        // and an empty body.
        field_22787.method_1507(new ComposeScreen(this, n, ""));
    }

    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
