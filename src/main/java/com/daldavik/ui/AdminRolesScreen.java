/*
 * Shows an admin panel of roles loaded from /api/roles, with add, edit, delete and back buttons.
 * initVirtual lays out the panel and buttons, then calls reload, whose callback refills the roles
 * map and the parallel keys list. Rendering, clicks and scrolling all reach rows through keys, and
 * selected is an index into it that reload resets to -1. A delete needs two presses, tracked by
 * confirmDelete, and a successful one reloads with a green status message.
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

/** 角色管理：列表、新增、编辑、删除。 */
public class AdminRolesScreen extends ScaledScreen {

    private final ScaledScreen parent;

    /**
     * Roles by key, in the order the server's JSON listed them; keys repeats those keys so that a
     * row index maps to a role.
     */
    private final Map<String, JsonObject> roles = new LinkedHashMap<>();
    private final List<String> keys = new ArrayList<>();

    private int pX, pY, pW, pH = 240;
    private int listTop, listBottom;
    private double scroll;
    private int selected = -1;
    private boolean confirmDelete;

    private String status = "";
    private int statusColor = Theme.DIM;
    private static final int ROW = 26;

    public AdminRolesScreen(ScaledScreen parent) {
        super(class_2561.method_43470("角色管理"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        // Panel width is the screen width less 16, clamped to 240..440, so a width of 300 gives pW
        // 284 and pX 8. Height is clamped to 170..260, and pY centres the panel while keeping at
        // least 4 px of margin.
        pW = Math.min(440, Math.max(240, this.field_22789 - 16));
        pX = (this.field_22789 - pW) / 2;
        pH = Math.min(260, Math.max(170, this.field_22790 - 8));
        pY = Math.max(4, Math.min(this.field_22790 / 2 - pH / 2, this.field_22790 - pH - 4));
        listTop = pY + 28;
        listBottom = pY + pH - 48;

        // Three equal buttons share the width left after 16 px margins and two 4 px gaps; at pW
        // 440 each is 130 wide.
        int bw = (pW - 48) / 3;
        int by = pY + pH - 44;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("新增"),
                b -> this.field_22787.method_1507(new RoleFormScreen(this, null))
        ).method_46434(pX + 16, by, bw, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("编辑"),
                b -> editSelected()).method_46434(pX + 16 + bw + 4, by, bw, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("删除"),
                b -> del()).method_46434(pX + 16 + (bw + 4) * 2, by, bw, 18).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("返回"),
                b -> method_25419()).method_46434(pX + pW - 16 - 64, pY + pH - 22, 64, 18).method_46431());

        reload(null);
    }

    /**
     * ok is a success message that shows in green at once, before the request finishes; null
     * leaves the status alone. If the response fails, the old lists stay.
     */
    void reload(String ok) {
        Session.refreshFromServer();
        if (ok != null) { status = ok; statusColor = Theme.GREEN; }
        Api.get("/api/roles", res -> {
            if (!res.ok) return;
            JsonObject ro = res.object("roles");
            roles.clear(); keys.clear();
            if (ro != null) for (String k : ro.keySet()) {
                roles.put(k, ro.getAsJsonObject(k)); keys.add(k);
            }
            selected = -1;
        });
    }

    private void editSelected() {
        if (selected < 0 || selected >= keys.size()) { status = "先点一个角色"; statusColor = Theme.RED; return; }
        String key = keys.get(selected);
        RoleFormScreen f = new RoleFormScreen(this, key);
        // The form receives the role's JSON through load, after it has become the current screen.
        this.field_22787.method_1507(f); f.load(roles.get(key));
    }

    private void del() {
        if (selected < 0 || selected >= keys.size()) { status = "先点一个角色"; statusColor = Theme.RED; return; }
        String key = keys.get(selected);
        // The first press only sets the flag and warns. A row click clears the flag again, so the
        // confirming press has to come without choosing another role in between.
        if (!confirmDelete) { confirmDelete = true; status = "再点一次「删除」确认删除角色 " + key; statusColor = Theme.RED; return; }
        confirmDelete = false;
        Api.adminDelete("/api/roles/" + key, res -> {
            if (res.ok) reload("已删除角色：" + key);
            else { status = res.message(); statusColor = Theme.RED; }
        });
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, this.field_22789, this.field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.renderVirtual(ctx, mouseX, mouseY, delta);

        ctx.method_25300(this.field_22793, "角色管理（" + keys.size() + "）", this.field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);

        if (keys.isEmpty()) {
            ctx.method_25300(this.field_22793, "没有角色数据", this.field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            ctx.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
            // Rows start at listTop, shifted up by the scroll offset, and are cut to the list box
            // set just above until method_44380.
            int y = listTop - (int) scroll;
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                JsonObject r = roles.get(key);
                // The vertical hover test is clamped to the list box, so a partly hidden row only
                // reacts inside its visible part.
                boolean hover = mouseX >= pX + 8 && mouseX <= pX + pW - 8
                        && mouseY >= Math.max(y, listTop) && mouseY <= Math.min(y + ROW, listBottom);
                boolean sel = (i == selected);
                Chrome.row(ctx, pX + 8, y, pX + pW - 8, y + ROW - 2, hover || sel, sel ? Theme.GOLD : Theme.LINE);

                String title = Json.str(r, "label", key);
                String meta = "(" + key + ")";
                ctx.method_51433(this.field_22793, Text.trim(this.field_22793, title + "  " + meta, pW - 150), pX + 16, y + 3, Theme.WHITE, false);

                // The second line sums up the flags and the count of managed countries; a role
                // that manages 2 countries ends with 管2国.
                StringBuilder d = new StringBuilder();
                if (r.has("autoApprove") && r.get("autoApprove").getAsBoolean()) d.append("自通过 ");
                if (r.has("contribNormal") && r.get("contribNormal").getAsBoolean()) d.append("普通贡献 ");
                if (r.has("contribSpecial") && r.get("contribSpecial").getAsBoolean()) d.append("特殊贡献 ");
                int nc = Json.arr(r, "manageCountries").size();
                if (nc > 0) d.append("管").append(nc).append("国");
                ctx.method_51433(this.field_22793, Text.trim(this.field_22793, d.toString(), pW - 40), pX + 16, y + 14, Theme.DIM2, false);

                if (r.has("builtin") && r.get("builtin").getAsBoolean()) {
                    String buildin = "内置";
                    ctx.method_51433(this.field_22793, buildin, pX + pW - 16 - this.field_22793.method_1727(buildin), y + 3, Theme.DIM2, false);
                }
                y += ROW;
            }
            ctx.method_44380();
        }

        if (!status.isEmpty())
            ctx.method_51433(this.field_22793, Text.trim(this.field_22793, status, pW - 90), pX + 16, pY + pH - 38, statusColor, false);
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int button, boolean dc) {
        if (button != 0) return false;
        if (my >= listTop && my <= listBottom) {
            // The row comes from click height plus scroll: with scroll 0, a click 30 px below
            // listTop gives 30/26 = row 1. Clicks below the last row return false.
            int idx = (int) ((my - listTop + scroll) / ROW);
            if (idx >= 0 && idx < keys.size()) { selected = idx; confirmDelete = false; status = "已选中 " + keys.get(idx); statusColor = Theme.DIM; return true; }
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double amount) {
        // The limit is total row height less visible height. With pH 260 the list is 184 px tall,
        // so 10 roles (260 px) allow 76 px, and each wheel step moves 20 px.
        int max = Math.max(0, keys.size() * ROW - (listBottom - listTop));
        if (max > 0) { scroll = Math.max(0, Math.min(max, scroll - amount * 20)); return true; }
        return false;
    }

    @Override
    public void method_25419() { this.field_22787.method_1507(parent); }
}
