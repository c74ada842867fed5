/*
 * Lets the user pick up to 10 administrators for one Country from the names returned by GET
 * /api/players, then PUTs the picked set to /api/country/<name>/admins. selected starts as a copy
 * of country.admins and changes only through toggle. loadPlayers fills players asynchronously, and
 * loading holds back the list until it answers. Rows are drawn and hit-tested with the same
 * geometry, built from ROW, listTop/listBottom and scroll, over visiblePlayers(), which filters by
 * query.
 */
package com.daldavik.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Session;
import com.daldavik.model.Country;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** 从服务器玩家列表里勾选国家管理员，最多 10 名。 */
public class CountryAdminsScreen extends ScaledScreen {
    /**
     * Row pitch in px: rows are drawn 16 tall with a 2 px gap, and the click and scroll maths
     * divide or multiply by this value.
     */
    private static final int ROW = 18;

    private final BoardScreen board;
    private final Country country;

    private final List<String> players = new ArrayList<>();
    /**
     * Insertion-ordered and duplicate-free, so the saved list keeps existing admins first and then
     * new picks in click order.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private String query = "";
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * busy stays true from the PUT until its callback, making save a no-op meanwhile.
     */
    private boolean busy;
    private boolean loading;
    /**
     * Pixel offset into the list, kept within 0..max by onScrollVirtual.
     */
    private double scroll;

    private int pX, pY, pW, pH = 240;
    private int listTop, listBottom;

    public CountryAdminsScreen(BoardScreen board, Country country) {
        super(class_2561.method_43470("国家管理员"));
        this.board = board;
        this.country = country;
        // Edits go to this copy; country.admins is rewritten only after a successful save.
        this.selected.addAll(country.admins);
    }

    @Override
    protected void initVirtual() {
        pW = Math.min(360, Math.max(220, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // pH clamps to 170–250; at 250 the band from listTop to listBottom is 170 px, about nine
        // rows.
        pH = Math.min(250, Math.max(170, field_22790 - 8));
        pY = Math.max(4, Math.min((field_22790 / 2) - (pH / 2), field_22790 - pH - 4));
        listTop = pY + 46;
        listBottom = pY + pH - 34;

        int by = pY + pH - 26;
        // The buttons are centred in the inner width: pW 360 gives bw 158, a 322 px pair inside
        // 328 px, so the first button starts at pX + 19.
        int bw = (pW - 44) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("保存"), b -> save())
                .method_46434(pX + 16 + ((pW - 32 - (bw * 2 + 6)) / 2), by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("取消"), b -> method_25419())
                .method_46434(pX + 16 + ((pW - 32 - (bw * 2 + 6)) / 2) + bw + 6, by, bw, 20).method_46431());

        // Every initVirtual call starts a new fetch.
        loadPlayers();
    }

    private void loadPlayers() {
        loading = true;
        Api.get("/api/players", res -> {
            loading = false;
            // On failure the message shows in red and players keeps its previous contents.
            if (!res.ok) {
                status = res.message();
                statusColor = Theme.RED;
                return;
            }
            List<String> list = new ArrayList<>();
            for (JsonElement el : res.array("users")) {
                // Entries that getAsString rejects are skipped through the caught exception, and
                // empty names are dropped.
                try {
                    String name = el.getAsString();
                    if (!name.isEmpty()) list.add(name);
                } catch (Exception ignored) {
                }
            }
            list.sort(String::compareToIgnoreCase);
            players.clear();
            players.addAll(list);
        });
    }

    private List<String> visiblePlayers() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        // A blank query returns players itself rather than a copy; otherwise the match is a
        // case-insensitive substring, so " Al " matches Alex and Sally.
        if (q.isEmpty()) return players;
        List<String> out = new ArrayList<>();
        for (String name : players) {
            if (name.toLowerCase(Locale.ROOT).contains(q)) out.add(name);
        }
        return out;
    }

    private void toggle(String name) {
        Session.refreshFromServer();
        if (selected.contains(name)) {
            selected.remove(name);
            status = "已取消：" + name;
        } else {
            // Removal is always allowed, but adding stops at 10 with a red status, and the early
            // return keeps the colour from being reset to DIM2.
            if (selected.size() >= 10) {
                status = "国家管理员最多 10 人";
                statusColor = Theme.RED;
                return;
            }
            selected.add(name);
            status = "已选择：" + name;
        }
        statusColor = Theme.DIM2;
    }

    private void save() {
        if (busy) return;
        busy = true;
        status = "保存中…";
        statusColor = Theme.GOLD;
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        for (String name : selected) arr.add(name);
        body.add("admins", arr);
        // The body is {"admins": [...]} in selected's order.
        Api.put("/api/country/" + country.name + "/admins", body, res -> {
            busy = false;
            if (!res.ok) {
                status = res.message();
                statusColor = Theme.RED;
                return;
            }
            // Only on success is the selection copied into the country, the board notified with
            // the count and refreshed, and the board shown; on failure the screen stays open with
            // busy cleared.
            country.admins.clear();
            country.admins.addAll(selected);
            board.notify("「" + country.name + "」管理员已更新（" + selected.size() + " 人）", Theme.GREEN);
            board.refresh(true);
            field_22787.method_1507(board);
        });
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    public void renderVirtual(class_332 g, int mx, int my, float pt) {
        super.renderVirtual(g, mx, my, pt);
        g.method_25300(field_22793, "国家管理员 · " + country.name, field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        String userLine = "国王：" + (country.king.isEmpty() ? "未设置" : country.king)
                + "    已选：" + selected.size() + "/10";
        g.method_25300(field_22793, Text.trim(field_22793, userLine, pW - 24), field_22789 / 2, pY + 22, Theme.DIM);

        // While loading, or when no players came back, the early return also skips the status
        // line.
        if (loading) {
            g.method_25300(field_22793, "加载玩家列表…", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
            return;
        }
        if (players.isEmpty()) {
            g.method_25300(field_22793, "没有可任命的玩家", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
            return;
        }

        // Rows are drawn between method_44379 and method_44380, which are given the list
        // rectangle.
        g.method_44379(pX + 12, listTop, pX + pW - 12, listBottom);
        List<String> shown = visiblePlayers();
        // y advances for every row, drawn or not, so row positions match onClickVirtual's (my -
        // listTop + scroll) / ROW.
        int y = listTop - (int) scroll;
        int idx = 0;
        for (String name : shown) {
            if (y + ROW >= listTop && y <= listBottom) {
                boolean on = selected.contains(name);
                // Hover is tested only against the part of the row inside the list band.
                boolean hov = mx >= pX + 12 && mx <= pX + pW - 12 && my >= Math.max(y, listTop) && my <= Math.min(y + ROW, listBottom);
                Chrome.row(g, pX + 12, y, pX + pW - 12, y + ROW - 2, hov, on ? Theme.GOLD : Theme.LINE);
                g.method_51433(field_22793, on ? "✓" : "·", pX + 20, y + 4, on ? Theme.GOLD_LIGHT : Theme.DIM2, false);
                g.method_51433(field_22793, Text.trim(field_22793, name, pW - 90), pX + 34, y + 4, on ? Theme.WHITE : Theme.DIM, false);
                if (on) g.method_51433(field_22793, "管理员", pX + pW - 56, y + 4, Theme.GOLD, false);
            }
            y += ROW;
            idx++;
        }
        g.method_44380();

        if (!status.isEmpty()) {
            g.method_25300(field_22793, Text.trim(field_22793, status, pW - 24), field_22789 / 2, pY + pH - 40, statusColor);
        }
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int button, boolean doubleClick) {
        if (button != 0 || my < listTop || my > listBottom || mx < pX + 12 || mx > pX + pW - 12) return false;
        // Scroll 40 and a click 5 px under listTop give (5 + 40) / 18 = 2, the third shown name; a
        // click in a row's 2 px gap counts as that row.
        int row = (int) ((my - listTop + scroll) / ROW);
        List<String> shown = visiblePlayers();
        if (row >= 0 && row < shown.size()) {
            toggle(shown.get(row));
            return true;
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double dy) {
        // Example: 20 names give a total of 360, and a 170 px band gives max 190. Each wheel unit
        // moves 20 px, and only the vertical position of the pointer is checked.
        int total = visiblePlayers().size() * ROW;
        int vis = listBottom - listTop;
        int max = Math.max(0, total - vis);
        if (max > 0 && my >= listTop && my <= listBottom) {
            scroll = Math.max(0, Math.min(max, scroll - dy * 20));
            return true;
        }
        return false;
    }

    /**
     * Leaving here discards selection changes, since country.admins is touched only by a
     * successful save.
     */
    @Override
    public void method_25419() { field_22787.method_1507(board); }
}
