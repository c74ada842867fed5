/*
 * Admin screen that lists every user returned by the admin users endpoint. The admin picks one
 * row, then can change that user's role to any role the server defines, open a profile editor, or
 * delete the account after a second click. initVirtual lays out the panel and buttons and starts
 * load. load fills users and roleLabels, which both the render pass and the click handler read.
 * The selected index, the confirmDelete flag and the status line are shared state that clicks and
 * request callbacks update.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Json;
import com.daldavik.Session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Admin ▸ 玩家管理：列出玩家，设置角色为配置内任意角色，删除账号。改资料走 UserEditScreen。 */
public class AdminUsersScreen extends ScaledScreen {
    /**
     * One row of the list as parsed in load; role holds the role code rather than its label, and
     * qq is empty when the server sent none.
     */
    private record User(String name, String role, String qq) {}

    private final ScaledScreen parent;
    private final List<User> users = new ArrayList<>();
    /** 角色码 → 显示名（从 /api/roles 读入）。 */
    private final Map<String, String> roleLabels = new LinkedHashMap<>();
    /**
     * Panel bounds and the list band are recomputed in initVirtual; scroll is the pixel offset of
     * the list, and ROW is the row height used both to draw rows and to map a click back to an
     * index.
     */
    private int pX, pY, pW, pH = 250, listTop, listBottom; private double scroll; private static final int ROW = 22;
    /**
     * Index into users, or -1 for none; every reader checks it against users.size() because a
     * reload can shrink the list.
     */
    private int selected = -1;
    /**
     * Armed by the first delete click and cleared by the second or by selecting a row, so a
     * pending confirmation never carries over to another user.
     */
    private boolean confirmDelete;
    private String status = ""; private int statusColor = Theme.DIM;

    public AdminUsersScreen(ScaledScreen parent) { super(class_2561.method_43470("玩家管理")); this.parent = parent; }

    @Override protected void initVirtual() {
        // Width is clamped to 240..440 with an 8-pixel margin on each side; for a 300-wide screen
        // pW is min(440, max(240, 284)) = 284 and pX is 8.
        pW = Math.min(440, Math.max(240, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(270, Math.max(170, field_22790 - 8));
        // Centres the panel vertically but keeps it at least 4 pixels from both edges; with height
        // 200 and pH 192, both bounds give pY = 4.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        // The list ends 52 pixels above the panel bottom, leaving room for the role pills and the
        // status line; the buttons sit in the last 24 pixels.
        listTop = pY + 28; listBottom = pY + pH - 52;
        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(pX + pW - 16 - 64, pY + pH - 24, 64, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("删除账号"), b -> deleteSelected())
                .method_46434(pX + 16, pY + pH - 24, 76, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("改资料"), b -> {
            // Requires a selection in range; otherwise only the status line changes and no screen
            // is opened.
            if (selected >= 0 && selected < users.size()) field_22787.method_1507(new UserEditScreen(this, users.get(selected).name()));
            else { status = "先点一个玩家"; statusColor = Theme.RED; }
        }).method_46434(pX + 16 + 80, pY + pH - 24, 64, 20).method_46431());
        // Reloads on every init, so coming back from UserEditScreen refreshes the list.
        load();
    }

    private void load() {
        // The users and roles requests run independently and may finish in either order; until
        // roles arrive, rows show raw role codes through the getOrDefault fallbacks.
        Api.adminGet("/api/users", r -> {
            if (!r.ok) { status = r.message(); statusColor = Theme.RED; return; }
            // Rows are parsed into a fresh list and swapped in at once; non-object entries are
            // skipped, and a missing role defaults to member.
            List<User> next = new ArrayList<>();
            for (var el : r.array("users")) if (el.isJsonObject()) {
                var u = el.getAsJsonObject();
                next.add(new User(Json.str(u, "name", ""), Json.str(u, "role", "member"),
                        Json.str(u, "qq", "")));
            }
            users.clear(); users.addAll(next);
            // 删到列表放得下时，旧的滚动位置不能把前几行藏在列表上方
            scroll = Math.min(scroll, maxScroll());
        });
        // A failed or malformed roles response keeps the previous labels; otherwise the map is
        // rebuilt in the server's key order, which sets the order of the role pills, with the code
        // as label when none is given.
        Api.get("/api/roles", r -> {
            if (!r.ok) return;
            JsonObject defs = r.object("roles"); if (defs == null) return;
            roleLabels.clear();
            for (String k : defs.keySet()) {
                JsonObject d = defs.getAsJsonObject(k);
                roleLabels.put(k, Json.str(d, "label", k));
            }
        });
    }

    /** 二段确认的删除。 */
    private void deleteSelected() {
        // Checks the selection first, so a stale index after a reload only produces a hint.
        if (selected < 0 || selected >= users.size()) { status = "先点一个玩家"; statusColor = Theme.RED; return; }
        User u = users.get(selected);
        if (!confirmDelete) { confirmDelete = true; status = "再点一次「删除账号」确认删除 " + u.name(); statusColor = Theme.RED; return; }
        confirmDelete = false;
        // u was captured before the request, so the status names the deleted user even if the
        // selection changes meanwhile; on success the selection is cleared and the list reloaded.
        Api.adminDelete("/api/users/" + u.name(), r -> {
            if (r.ok) { status = "已删除 " + u.name(); statusColor = Theme.GREEN; selected = -1; load(); }
            else { status = r.message(); statusColor = Theme.RED; }
        });
    }

    private void setRole(String role) {
        if (selected < 0 || selected >= users.size()) return;
        User u = users.get(selected);
        JsonObject b = new JsonObject(); b.addProperty("role", role);
        Api.adminPut("/api/users/" + u.name() + "/role", b, r -> {
            // On success the session is refreshed from the server and the list reloaded; the
            // status shows the role's label when one is known, else its code.
            if (r.ok) { Session.refreshFromServer(); status = "已把 " + u.name() + " 设为 " + roleLabels.getOrDefault(role, role); statusColor = Theme.GREEN; load(); }
            else { status = r.message(); statusColor = Theme.RED; }
        });
    }

    @Override protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override protected void renderVirtual(class_332 g, int mouseX, int mouseY, float d) {
        super.renderVirtual(g, mouseX, mouseY, d);
        g.method_25300(field_22793, "玩家管理（" + users.size() + "）", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);

        if (users.isEmpty()) {
            g.method_25300(field_22793, "没有玩家数据", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            // Rows are clipped to the list band, so a partly scrolled row is cut at the edges
            // instead of being drawn over the header or toolbar.
            g.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
            int y = listTop - (int) scroll;
            for (int i = 0; i < users.size(); i++) {
                User u = users.get(i);
                // Hover counts only the visible part of the row, clamped to the band, so a row
                // scrolled half out does not light up from outside the list.
                boolean hover = mouseX >= pX + 8 && mouseX <= pX + pW - 8
                        && mouseY >= Math.max(y, listTop) && mouseY <= Math.min(y + ROW, listBottom);
                boolean sel = i == selected;
                Chrome.row(g, pX + 8, y, pX + pW - 8, y + ROW - 2, hover || sel,
                        sel ? Theme.GOLD : Theme.statusColor("已完成"));
                Avatars.draw(g, u.name(), pX + 14, y + 4, 14);
                g.method_51433(field_22793, Text.trim(field_22793, u.name(), pW - 200), pX + 34, y + 4, Theme.WHITE, false);
                String rt = roleLabels.getOrDefault(u.role(), u.role());
                // The role label is right-aligned 70 pixels left of the inner edge, leaving that
                // space for the QQ text, which is right-aligned to the edge.
                g.method_51433(field_22793, rt, pX + pW - 16 - field_22793.method_1727(rt) - 70, y + 4, Theme.GOLD_LIGHT, false);
                if (!u.qq().isEmpty()) {
                    String qqText = "QQ " + u.qq();
                    g.method_51433(field_22793, qqText, pX + pW - 16 - field_22793.method_1727(qqText), y + 4, Theme.DIM2, false);
                }
                y += ROW;
            }
            g.method_44380();
        }

        // 角色切换工具栏：仅在选中玩家时出现。
        if (selected >= 0 && selected < users.size()) {
            g.method_51433(field_22793, "设置角色：", pX + 16, listBottom + 4, Theme.DIM2, false);
            int pillY = listBottom + 16;
            int rx = pX + 16;
            for (var entry : roleLabels.entrySet()) {
                String labelTxt = entry.getValue();
                int pw = field_22793.method_1727(labelTxt) + 12;
                // Wraps to a new 18-pixel line when a pill would pass the right inner edge, but
                // never for the first pill on a line, so a single over-wide label still gets a
                // place. onClickVirtual repeats this exact layout, so both must change together.
                if (rx > pX + 16 && rx + pw > pX + pW - 16) { rx = pX + 16; pillY += 18; }
                boolean hover = mouseX >= rx && mouseX <= rx + pw && mouseY >= pillY && mouseY <= pillY + 14;
                boolean active = entry.getKey().equals(users.get(selected).role());
                Chrome.pill(g, rx, pillY, rx + pw, pillY + 14, active ? Theme.GOLD : (hover ? Theme.PILL_SOFT_H : Theme.PILL_SOFT));
                g.method_51433(field_22793, labelTxt, rx + 6, pillY + 3, active ? Theme.BTN_TEXT_PRI : (hover ? Theme.GOLD_LIGHT : Theme.DIM), false);
                rx += pw + 4;
            }
        }

        if (!status.isEmpty()) g.method_51433(field_22793, Text.trim(field_22793, status, pW - 32), pX + 16, pY + pH - 38, statusColor, false);
    }

    @Override protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean consumed) {
        // Only button 0 is handled; pills are tested before rows, and a pill hit returns true at
        // once.
        if (button != 0) return false;
        // 先判断角色胶囊点击。
        if (selected >= 0 && selected < users.size()) {
            int pillY = listBottom + 16;
            int rx = pX + 16;
            for (var entry : roleLabels.entrySet()) {
                int pw = field_22793.method_1727(entry.getValue()) + 12;
                if (rx > pX + 16 && rx + pw > pX + pW - 16) { rx = pX + 16; pillY += 18; }
                if (mouseX >= rx && mouseX <= rx + pw && mouseY >= pillY && mouseY <= pillY + 14) {
                    setRole(entry.getKey());
                    return true;
                }
                rx += pw + 4;
            }
        }
        // 列表点击选中玩家。
        if (mouseY >= listTop && mouseY <= listBottom) {
            // Maps the click to a row through the scroll offset; with listTop 32, scroll 30 and
            // mouseY 60, (60 - 32 + 30) / 22 = 2, the third user. A click below the last row gives
            // an index past the end and is ignored.
            int idx = (int) ((mouseY - listTop + scroll) / ROW);
            if (idx >= 0 && idx < users.size()) {
                // Selecting a row disarms any pending delete confirmation.
                selected = idx; confirmDelete = false; status = "已选中 " + users.get(idx).name(); statusColor = Theme.DIM;
                return true;
            }
        }
        return false;
    }

    /** The list's height less the visible height; 0 when it fits. */
    private int maxScroll() { return Math.max(0, users.size() * ROW - (listBottom - listTop)); }

    @Override protected boolean onScrollVirtual(double mouseX, double mouseY, double v) {
        int max = maxScroll();
        // The wheel moves 20 pixels per unit, clamped to 0..max; with scroll 10 and v = 1 the
        // result is max(0, -10) = 0. When the list fits, the event is not consumed.
        if (max > 0) { scroll = Math.max(0, Math.min(max, scroll - v * 20)); return true; }
        return false;
    }

    /**
     * Closing returns to the parent screen given at construction.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
