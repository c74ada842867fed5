/*
 * Admin panel for three tag lists from /api/tags, switched by mode chips at the top: categories,
 * levels, and countries with their kings. mode picks which list is drawn, clicked and scrolled,
 * and which endpoint add and delete call. reload refills all three lists in one request and clears
 * the selection, and each successful add, king save or delete refreshes Session and then reloads.
 * A row click selects the row, or in the × column starts a two-click delete keyed by the row's
 * name. In country mode, selecting a row copies its king into kingField for saveKing to send.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Json;
import com.daldavik.Session;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/**
 * 标签管理：三种模式——分类 / 级别 / 国家。
 * 国家名带国王：列表里每行显示国家名 + 国王玩家名，选中后可编辑国王字段。
 * 保存国王后刷新 Session。
 */
public class AdminTagsScreen extends ScaledScreen {

    private final ScaledScreen parent;
    /**
     * Also chooses the list and the API path in add, del, rendering, clicks and maxScroll.
     */
    private int mode; // 0=分类 1=级别 2=国家

    // 数据
    private final List<String> categories = new ArrayList<>();
    private final List<String> levels = new ArrayList<>();
    /**
     * reload stores "" for a missing name or king, so neither element it adds is null.
     */
    private final List<String[]> countries = new ArrayList<>(); // [name, king]

    private class_342 addField;   // 新标签名
    private class_342 kingField;  // 国家模式：编辑国王
    private int selected = -1;
    private String confirmDelete;   // 第一次点 × 的那一行（名称），只有再点同一行才删除

    private String status = "";
    private int statusColor = Theme.DIM;
    private int pX, pY, pW, pH = 250, listTop, listBottom;
    private double scroll;
    /**
     * Each chip keeps its left x in the low 16 bits and its width in the high 16: x 40 and width
     * 38 are stored as 40 | 38 << 16 and read back with & 0xFFFF and >>> 16, so x must stay below
     * 65536.
     */
    private int[] modeChips = new int[MODE_LABELS.length]; // packed x|w<<16

    private static final int ROW = 20;
    private static final String[] MODE_LABELS = {"分类", "级别", "国家"};

    public AdminTagsScreen(ScaledScreen parent) { super(class_2561.method_43470("标签管理")); this.parent = parent; }

    @Override
    protected void initVirtual() {
        pW = Math.min(430, Math.max(240, this.field_22789 - 16));
        pX = (this.field_22789 - pW) / 2;
        pH = Math.min(260, Math.max(170, this.field_22790 - 8));
        pY = Math.max(4, Math.min(this.field_22790 / 2 - pH / 2, this.field_22790 - pH - 4));

        // 模式切换 chips（分类 / 级别 / 国家）
        int cx = pX + 16;
        for (int i = 0; i < MODE_LABELS.length; i++) {
            // A chip is its label width plus 14 px of padding, placed left to right from pX+16
            // with 4 px gaps.
            int w = this.field_22793.method_1727(MODE_LABELS[i]) + 14;
            modeChips[i] = cx; cx += w + 4;
            modeChips[i] |= (w << 16);
        }

        addField = new ChromeEditBox(this.field_22793, pX + 16, pY + 56, pW - 120, 18, class_2561.method_43470("新增"));
        addField.method_1880(12); addField.method_47404(class_2561.method_43470("名称")); this.method_37063(addField);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("添加"),
                b -> add()).method_46434(pX + pW - 96, pY + 56, 80, 18).method_46431());

        kingField = new ChromeEditBox(this.field_22793, pX + 16, pY + pH - 48, pW - 120, 18, class_2561.method_43470("国王"));
        kingField.method_1880(16); kingField.method_47404(class_2561.method_43470("国王玩家名")); this.method_37063(kingField);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("保存国王"), b -> saveKing()).method_46434(pX + pW - 96, pY + pH - 48, 80, 18).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("返回"),
                b -> method_25419()).method_46434(pX + pW - 16 - 64, pY + pH - 22, 64, 18).method_46431());

        // With pH 260 the list runs from pY+80 to pY+206, 126 px, leaving room for the chips and
        // the add row above and the king row below.
        listTop = pY + 80; listBottom = pY + pH - 54;
        reload();
    }

    private void reload() {
        Api.get("/api/tags", res -> {
            if (!res.ok) return;
            categories.clear(); levels.clear(); countries.clear();
            for (var e : res.array("categories")) categories.add(e.getAsString());
            for (var e : res.array("levels")) levels.add(e.getAsString());
            for (var e : res.array("countries")) {
                // Country entries that are not objects are skipped rather than failing the whole
                // load.
                if (!e.isJsonObject()) continue;
                var o = e.getAsJsonObject();
                countries.add(new String[]{Json.str(o, "name", ""), Json.str(o, "king", "")});
            }
            selected = -1;
            // 删到列表放得下时，旧的滚动位置不能把前几行藏在列表上方
            scroll = Math.min(scroll, maxScroll());
        });
    }

    private void add() {
        String name = addField.method_1882().trim();
        if (name.isEmpty()) { status = "请填写名称"; statusColor = Theme.RED; return; }
        // Mode 2 falls through to the country endpoint, and all three endpoints take the same
        // {"name": ...} body.
        String path = mode == 0 ? "/api/tags/category" : mode == 1 ? "/api/tags/level" : "/api/tags/country";
        JsonObject body = new JsonObject(); body.addProperty("name", name);
        Api.adminPost(path, body, res -> {
            // addField is cleared only on success, so after an error the typed name stays for
            // correction.
            if (res.ok) { Session.refreshFromServer(); status = "已添加：" + name; statusColor = Theme.GREEN; addField.method_1852(""); reload(); }
            else { status = res.message(); statusColor = Theme.RED; }
        });
    }

    /** 国家模式：保存当前选中国家的国王。 */
    private void saveKing() {
        // Needs country mode and a valid row. Both reload and a mode switch set selected to -1, so
        // a save right after either is refused here.
        if (mode != 2 || selected < 0 || selected >= countries.size()) { status = "先在国家列表里选一个国家"; statusColor = Theme.RED; return; }
        String name = countries.get(selected)[0];
        // A blank field is sent as an empty king string, and the country name goes into the path
        // as it is stored in the list.
        JsonObject body = new JsonObject(); body.addProperty("king", kingField.method_1882().trim());
        Api.adminPut("/api/tags/country/" + name, body, res -> {
            if (res.ok) { Session.refreshFromServer(); status = "已保存 " + name + " 的国王（角色权限已同步）"; statusColor = Theme.GREEN; reload(); }
            else { status = res.message(); statusColor = Theme.RED; }
        });
    }

    /**
     * idx is the clicked row, which may differ from the selected one. The first call arms
     * confirmDelete with that row's name, and only a next call on the same name sends the delete.
     */
    private void del(int idx) {
        if (mode == 2) {
            String name = countries.get(idx)[0];
            if (!name.equals(confirmDelete)) { confirmDelete = name; status = "再点一次 × 确认删除国家 " + name; statusColor = Theme.RED; return; }
            confirmDelete = null;
            Api.adminDelete("/api/tags/country/" + name, r -> afterDelete(r, name));
            return;
        }
        // Only modes 0 and 1 reach this point, because mode 2 returned above: mode 0 reads
        // categories and mode 1 reads levels.
        String name = mode == 0 ? categories.get(idx) : levels.get(idx);
        String path = mode == 0 ? "/api/tags/category/" + name : "/api/tags/level/" + name;
        if (!name.equals(confirmDelete)) { confirmDelete = name; status = "再点一次 × 确认删除 " + name; statusColor = Theme.RED; return; }
        confirmDelete = null;
        Api.adminDelete(path, r -> afterDelete(r, name));
    }

    /**
     * Shared by both delete paths: on success it refreshes Session and reloads, otherwise it shows
     * the server's message in red.
     */
    private void afterDelete(Api.Result r, String name) {
        if (r.ok) { Session.refreshFromServer(); status = "已删除：" + name; statusColor = Theme.GREEN; reload(); }
        else { status = r.message(); statusColor = Theme.RED; }
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, this.field_22789, this.field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.renderVirtual(ctx, mouseX, mouseY, delta);

        ctx.method_25300(this.field_22793, "分类 / 级别 / 国家", this.field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);

        // mode chips
        for (int i = 0; i < MODE_LABELS.length; i++) {
            int x = modeChips[i] & 0xFFFF;
            int w = modeChips[i] >>> 16;
            boolean active = mode == i;
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= pY + 28 && mouseY <= pY + 44;
            // The active chip is gold, a hovered one uses the hover pill colour, and the others
            // use the soft pill.
            int bg = active ? Theme.GOLD : (hover ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            Chrome.pill(ctx, x, pY + 28, x + w, pY + 44, bg);
            ctx.method_51433(this.field_22793, MODE_LABELS[i], x + 7, pY + 32,
                    active ? Theme.BTN_TEXT_PRI : (hover ? Theme.GOLD_LIGHT : Theme.DIM), false);
        }

        // items is null in country mode; each read of it below sits behind a mode != 2 branch,
        // with countries used in its place.
        List<String> items = mode == 0 ? categories : mode == 1 ? levels : null;
        int count = mode == 2 ? countries.size() : items.size();

        if (count == 0) {
            ctx.method_25300(this.field_22793, "还没有数据", this.field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            ctx.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
            int y = listTop - (int) scroll;
            for (int i = 0; i < count; i++) {
                // Hover bounds are clamped to the list box, so only the visible part of a partly
                // scrolled row counts.
                boolean hover = mouseX >= pX + 8 && mouseX <= pX + pW - 8
                        && mouseY >= Math.max(y, listTop) && mouseY <= Math.min(y + ROW, listBottom);
                boolean sel = (i == selected);
                Chrome.row(ctx, pX + 8, y, pX + pW - 8, y + ROW - 1, hover || sel, sel ? Theme.GOLD : Theme.LINE);

                String main = mode == 2 ? countries.get(i)[0] : items.get(i);
                ctx.method_51433(this.field_22793, Text.trim(this.field_22793, main, pW - 150), pX + 16, y + 3, Theme.WHITE, false);

                if (mode == 2) {
                    String king = countries.get(i)[1];
                    String sub = (king != null && !king.isEmpty()) ? "国王 " + king : "无国王";
                    // The king text is right-aligned to end 60 px before the panel edge, leaving
                    // the end of the row for the × drawn at pX+pW-26.
                    ctx.method_51433(this.field_22793, sub, pX + pW - 60 - this.field_22793.method_1727(sub), y + 3, Theme.DIM2, false);
                }

                ctx.method_51433(this.field_22793, "×", pX + pW - 26, y + 3, Theme.RED, false);
                y += ROW;
            }
            ctx.method_44380();
        }

        if (mode == 2) {
            ctx.method_51433(this.field_22793, "国王", pX + 16, pY + pH - 58, Theme.DIM2, false);
        }
        if (!status.isEmpty())
            ctx.method_51433(this.field_22793, Text.trim(this.field_22793, status, pW - 100), pX + 16, pY + pH - 34, statusColor, false);
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int button, boolean dc) {
        if (button != 0) return false;
        // Chips are tested before the list. A mode switch resets scroll, selection and any armed
        // delete, so an armed name cannot carry over into another list.
        for (int i = 0; i < MODE_LABELS.length; i++) {
            int x = modeChips[i] & 0xFFFF, w = modeChips[i] >>> 16;
            if (mx >= x && mx <= x + w && my >= pY + 28 && my <= pY + 44) {
                mode = i; scroll = 0; selected = -1; confirmDelete = null; return true;
            }
        }
        if (my >= listTop && my <= listBottom) {
            // Same row arithmetic as in drawing: with scroll 10, a click 45 px below listTop gives
            // 55/20 = row 2. Rows past count return false.
            int idx = (int) ((my - listTop + scroll) / ROW);
            int count = mode == 2 ? countries.size() : (mode == 0 ? categories.size() : levels.size());
            if (idx < 0 || idx >= count) return false;
            // The rightmost 34 px of the panel, which hold the ×, delete instead of select.
            // Choosing a row clears an armed delete.
            if (mx >= pX + pW - 34) { del(idx); return true; }
            selected = idx; confirmDelete = null;
            if (mode == 2 && kingField != null) kingField.method_1852(countries.get(idx)[1] == null ? "" : countries.get(idx)[1]);
            return true;
        }
        return false;
    }

    /** The current mode's list height less the visible height; 0 when the list fits. */
    private int maxScroll() {
        // For example, 10 rows of 20 px in a 126 px list give 74.
        return Math.max(0, (mode == 2 ? countries.size() : (mode == 0 ? categories.size() : levels.size())) * ROW - (listBottom - listTop));
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double amount) {
        int max = maxScroll();
        // Each wheel step moves 20 px, and a positive amount scrolls toward the top, clamped to
        // 0..max. The event is consumed only when the list is taller than its box.
        if (max > 0) { scroll = Math.max(0, Math.min(max, scroll - amount * 20)); return true; }
        return false;
    }

    @Override
    public void method_25419() { this.field_22787.method_1507(parent); }
}
