/*
 * Creates or edits a role: an ID, a display label, a set of task types, three permission toggles
 * and a list of manageable countries, sent to the admin API with the result reported back to
 * AdminRolesScreen. A null roleKey means create mode; otherwise the ID field is locked to roleKey
 * and load fills the rest from a role object. initVirtual rebuilds the inputs and the six
 * clickable chips on every layout while keeping typed text, and renderVirtual and onClickVirtual
 * share the chips and chipLabels lists by index. save builds the JSON body, and done then either
 * reloads the parent and closes or shows the error.
 */
package com.daldavik.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Json;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/** 新增/编辑角色：标识(新增时可编辑)、显示名、任务类型(多选)、权限开关、可管理国家。 */
public class RoleFormScreen extends ScaledScreen {

    private final AdminRolesScreen parent;
    private final String roleKey;          // null = 新增
    private final boolean editing;

    /**
     * Selected task type labels; clicks on the first three chips toggle entries, and load replaces
     * the whole list.
     */
    private final List<String> types = new ArrayList<>();
    /**
     * Permission toggles, set by load and flipped by chips 3, 4 and 5.
     */
    private boolean autoApprove, contribNormal, contribSpecial;

    private class_342 keyField, labelField, countryField;
    private String status = "";
    private int statusColor = Theme.DIM;
    private boolean busy;

    private int pX, pY, pW, pH = 210;
    /**
     * Each entry is the {x, y, width} of a chip 16 high: indices 0–2 are TYPE_OPTIONS and 3–5 are
     * the three toggles, with chipLabels holding the text at the same index.
     */
    private final List<int[]> chips = new ArrayList<>();   // {x, y, w}
    private final List<String> chipLabels = new ArrayList<>();

    /**
     * These strings are both shown on the chips and sent as the task type values, so changing one
     * changes what the server receives and what load matches against.
     */
    private static final String[] TYPE_OPTIONS = {"成员任务", "国家任务", "特殊任务"};

    public RoleFormScreen(AdminRolesScreen parent, String roleKey) {
        super(class_2561.method_43470("角色"));
        this.parent = parent;
        this.roleKey = roleKey;
        this.editing = roleKey != null;
    }

    /** 编辑时载入角色数据。 */
    public void load(JsonObject r) {
        // A null role leaves the form unchanged. labelField and countryField must already exist,
        // so this works only after initVirtual has run.
        if (r == null) return;
        // Json.str is given roleKey as its fallback for the label; each boolean flag counts as
        // false when its key is absent.
        labelField.method_1852(Json.str(r, "label", roleKey));
        autoApprove = r.has("autoApprove") && r.get("autoApprove").getAsBoolean();
        contribNormal = r.has("contribNormal") && r.get("contribNormal").getAsBoolean();
        contribSpecial = r.has("contribSpecial") && r.get("contribSpecial").getAsBoolean();
        types.clear();
        for (JsonElement e : Json.arr(r, "types")) types.add(e.getAsString());
        // Countries are joined with ASCII commas, so ["A","B"] becomes "A,B", which save splits
        // apart again.
        StringBuilder cc = new StringBuilder();
        for (JsonElement e : Json.arr(r, "manageCountries")) {
            if (cc.length() > 0) cc.append(',');
            cc.append(e.getAsString());
        }
        countryField.method_1852(cc.toString());
    }

    @Override
    protected void initVirtual() {
        // The panel width is clamped to 240–340 and the height to 160–230, each taken from the
        // virtual size minus a margin. For a screen 200 high, pH = 192 and pY = max(4, min(4, 4))
        // = 4.
        pW = Math.min(340, Math.max(240, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(230, Math.max(160, field_22790 - 8));
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        int fx = pX + 16;
        int fw = pW - 32;
        int y = pY + 34;
        // 改窗口大小/倍率会重建控件：先记下已填（或 load 载入）的内容，建好后放回
        String keepKey = keyField == null ? "" : keyField.method_1882(), keepLabel = labelField == null ? "" : labelField.method_1882(),
                keepCountries = countryField == null ? "" : countryField.method_1882();
        keyField = new ChromeEditBox(field_22793, fx, y, fw, 18, class_2561.method_43470("角色ID"));
        keyField.method_1880(30);
        keyField.method_47404(class_2561.method_43470("角色ID（英文/数字/中文）"));
        // keepKey is restored first; in edit mode it is then overwritten with roleKey, so the ID
        // that save sends as "name" matches the role being edited.
        keyField.method_1852(keepKey);
        if (editing) {
            keyField.method_1852(roleKey);
            keyField.method_1888(false);   // 编辑不可改标识
        }
        method_37063(keyField);

        labelField = new ChromeEditBox(field_22793, fx, pY + 66, fw, 18, class_2561.method_43470("显示名"));
        labelField.method_1880(20);
        labelField.method_47404(class_2561.method_43470("显示名（如：部长）"));
        labelField.method_1852(keepLabel);
        method_37063(labelField);

        countryField = new ChromeEditBox(field_22793, fx, pY + 118, fw, 18, class_2561.method_43470("国家"));
        countryField.method_1880(80);
        countryField.method_47404(class_2561.method_43470("可管理国家，逗号分隔（可留空）"));
        countryField.method_1852(keepCountries);
        method_37063(countryField);

        // 任务类型药丸 + 权限开关，各占一行逐个排布
        chips.clear();
        chipLabels.clear();
        // Chips are laid out left to right, each as wide as its text plus 12 with a gap of 4, with
        // the type row at pY + 92 and the toggle row at pY + 146. Rows do not wrap, so a row's
        // width follows from the text widths alone.
        int cx = fx, cy = pY + 92;
        for (String t : TYPE_OPTIONS) {
            int w = field_22793.method_1727(t) + 12;
            chips.add(new int[]{cx, cy, w});
            chipLabels.add(t);
            cx += w + 4;
        }
        cx = fx;
        cy = pY + 146;
        // 权限开关：自动通过 / 普通贡献 / 特殊贡献
        for (String t : new String[]{"自动通过", "普通贡献", "特殊贡献"}) {
            int w = field_22793.method_1727(t) + 12;
            chips.add(new int[]{cx, cy, w});
            chipLabels.add(t);
            cx += w + 4;
        }

        // Save and Cancel share the bottom row, 26 above the panel's lower edge, each (fw - 6) / 2
        // wide with 6 between them.
        int by = pY + pH - 26;
        int half = (fw - 6) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("保存"), b -> save())
                .method_46434(fx, by, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("取消"), b -> method_25419())
                .method_46434(fx + half + 6, by, half, 20).method_46431());
    }

    private void save() {
        // Re-entry guard so a second click cannot send a duplicate request while one is pending.
        if (busy) return;
        String key = keyField.method_1882().trim();
        // Only the ID is required; an empty or whitespace-only ID stops here with a red message.
        if (key.isEmpty()) { status = "请填写角色ID"; statusColor = Theme.RED; return; }
        JsonObject data = new JsonObject();
        data.addProperty("name", key);
        // A blank label is sent as the ID itself.
        data.addProperty("label", labelField.method_1882().trim().isEmpty() ? key : labelField.method_1882().trim());
        JsonArray ta = new JsonArray();
        for (String t : types) ta.add(t);
        data.add("types", ta);
        data.addProperty("autoApprove", autoApprove);
        data.addProperty("contribNormal", contribNormal);
        data.addProperty("contribSpecial", contribSpecial);
        JsonArray ca = new JsonArray();
        // Countries are split on any run of ASCII commas, full-width commas or whitespace, so "A,
        // B，C" becomes ["A","B","C"] and an empty field gives an empty array. isBlank drops the
        // empty first piece that leading separators produce.
        for (String part : countryField.method_1882().split("[,，\\s]+")) {
            if (!part.isBlank()) ca.add(part.trim());
        }
        data.add("manageCountries", ca);

        busy = true;
        status = "保存中…";
        statusColor = Theme.GOLD;
        // Edits are sent with PUT to the path of the original roleKey and new roles with POST;
        // both report through done with a message naming the key.
        if (editing) {
            Api.adminPut("/api/roles/" + roleKey, data, r -> done(r, "已保存角色：" + key));
        } else {
            Api.adminPost("/api/roles", data, r -> done(r, "已新增角色：" + key));
        }
    }

    private void done(Api.Result r, String msg) {
        // On success the parent is reloaded with the message before method_25419 hands control
        // back to it; on failure the form stays open with its input intact.
        busy = false;
        if (r.ok) {
            parent.reload(msg);
            method_25419();
        } else {
            status = r.message();
            statusColor = Theme.RED;
        }
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        super.renderVirtual(g, mouseX, mouseY, delta);
        int cx = field_22789 / 2;
        g.method_25300(this.field_22793, editing ? "编辑角色" : "新增角色", cx, pY + 8, Theme.GOLD_LIGHT);
        g.method_51433(this.field_22793, "角色ID", pX + 16, pY + 24, Theme.DIM2, false);
        g.method_51433(this.field_22793, "显示名", pX + 16, pY + 56, Theme.DIM2, false);
        g.method_51433(this.field_22793, "任务类型", pX + 16, pY + 82, Theme.DIM2, false);
        g.method_51433(this.field_22793, "权限开关", pX + 16, pY + 138, Theme.DIM2, false);
        g.method_51433(this.field_22793, "国家", pX + 16, pY + 108, Theme.DIM2, false);

        for (int i = 0; i < chips.size(); i++) {
            int[] c = chips.get(i);
            String lbl = chipLabels.get(i);
            boolean sel;
            // Selection follows from the chip index: type chips check membership in types, and
            // later chips read the matching toggle.
            if (i < TYPE_OPTIONS.length) sel = types.contains(lbl);
            else if (i == TYPE_OPTIONS.length) sel = autoApprove;
            else if (i == TYPE_OPTIONS.length + 1) sel = contribNormal;
            else sel = contribSpecial;
            // Hover and click both test an inclusive box, so the right and bottom edges count as
            // inside.
            boolean hov = mouseX >= c[0] && mouseX <= c[0] + c[2] && mouseY >= c[1] && mouseY <= c[1] + 16;
            Chrome.pill(g, c[0], c[1], c[0] + c[2], c[1] + 16,
                    sel ? Theme.GOLD : (hov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT));
            g.method_51433(this.field_22793, lbl, c[0] + 6, c[1] + 4,
                    sel ? Theme.BTN_TEXT_PRI : (hov ? Theme.GOLD_LIGHT : Theme.DIM), false);
        }

        if (!status.isEmpty()) {
            // The status text sits just above the button row, trimmed to the panel width minus 24.
            g.method_25300(this.field_22793, Text.trim(field_22793, status, pW - 24), cx, pY + pH - 42, statusColor);
        }
    }

    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only button 0 toggles chips. Other buttons and misses return false, so ScaledScreen
        // passes the click on to the widgets.
        if (button != 0) return false;
        for (int i = 0; i < chips.size(); i++) {
            int[] c = chips.get(i);
            if (mouseX < c[0] || mouseX > c[0] + c[2] || mouseY < c[1] || mouseY > c[1] + 16) continue;
            String lbl = chipLabels.get(i);
            if (i < TYPE_OPTIONS.length) {
                if (types.contains(lbl)) types.remove(lbl); else types.add(lbl);
            } else if (i == TYPE_OPTIONS.length) autoApprove = !autoApprove;
            else if (i == TYPE_OPTIONS.length + 1) contribNormal = !contribNormal;
            else contribSpecial = !contribSpecial;
            // The first chip hit consumes the click, so one click toggles at most one chip.
            return true;
        }
        return false;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
