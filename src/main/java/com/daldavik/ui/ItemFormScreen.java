/*
 * Modal form for creating or editing a shop item, with three text boxes, a clickable chip that
 * switches between two cost types, and save and cancel buttons. A null editing item means create,
 * which posts to /api/items; otherwise the fields are prefilled and the result is put to
 * /api/items/ plus the item id. On success it tells the parent and returns to it; on failure it
 * shows the server message in red and stays open.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/** 物品"新增 / 编辑" 弹窗：名称、消耗、说明 + 类型开关。 */
public class ItemFormScreen extends ScaledScreen {

    private final AdminItemsScreen parent;
    private final ShopScreen.Item editing; // null = 新增

    private class_342 nameField, costField, descField;
    /**
     * Chooses the cost type string sent on save: true sends 特殊贡献点, false sends 普通贡献点.
     */
    private boolean special;

    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * Set while a request is pending so that repeated clicks on save send nothing more; done
     * clears it.
     */
    private boolean busy;
    /**
     * Panel and chip bounds are computed in initVirtual and reused for drawing, hover and click
     * tests; pH starts at 190 but initVirtual overwrites it.
     */
    private int pX, pY, pW, pH = 190, chipX, chipY, chipW;

    public ItemFormScreen(AdminItemsScreen parent, ShopScreen.Item editing) {
        super(class_2561.method_43470(editing == null ? "新增物品" : "编辑物品"));
        this.parent = parent;
        this.editing = editing;
    }

    @Override
    protected void initVirtual() {
        // Example: field_22789 = 400 gives pW = min(320, max(230, 384)) = 320 and pX = 40; at 200
        // the width holds at 230, so pX = -15.
        pW = Math.min(320, Math.max(230, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // 面板高度随窗口收缩，窗口够高时居中
        pH = Math.min(196, Math.max(150, field_22790 - 8));
        // Example: field_22790 = 300 gives pH = 196 and pY = max(4, min(52, 100)) = 52, centred;
        // at 160, pH = 152 and pY = max(4, min(4, 4)) = 4.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        int fx = pX + 16, fw = pW - 32;

        nameField = new ChromeEditBox(field_22793, fx, pY + 34, fw, 18, class_2561.method_43470("名称"));
        nameField.method_1880(30);
        nameField.method_47404(class_2561.method_43470("物品名称"));
        method_37063(nameField);

        costField = new ChromeEditBox(field_22793, fx, pY + 70, 90, 18, class_2561.method_43470("消耗"));
        // Nine characters keep any all-digit entry inside int range for parseInt in save.
        costField.method_1880(9);
        costField.method_47404(class_2561.method_43470("消耗数量"));
        method_37063(costField);

        descField = new ChromeEditBox(field_22793, fx, pY + 104, fw, 18, class_2561.method_43470("说明"));
        descField.method_1880(60);
        descField.method_47404(class_2561.method_43470("说明（可选）"));
        method_37063(descField);

        // Both chip labels are five characters long, so one width with 12 px of padding serves
        // either.
        chipW = field_22793.method_1727("普通贡献点") + 12;
        // The chip sits 10 px right of the 90-wide cost box and one pixel below its top, on the
        // same row.
        chipX = fx + 100;
        chipY = pY + 71;

        if (editing != null) {
            nameField.method_1852(editing.name);
            costField.method_1852(String.valueOf(editing.cost));
            descField.method_1852(editing.desc);
            // Any stored cost type that contains 特殊 shows as special; saving always writes back
            // one of the two fixed strings.
            special = editing.costType.contains("特殊");
        }

        // Example: pW = 320 gives fw = 288 and two 141-wide buttons with a 6 px gap, 26 px above
        // the panel bottom.
        int by = pY + pH - 26, half = (fw - 6) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("保存"),
                        b -> save()).method_46434(fx, by, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("取消"),
                        b -> method_25419()).method_46434(fx + half + 6, by, half, 20).method_46431());
    }

    private void save() {
        if (busy) return;
        String name = nameField.method_1882().trim();
        if (name.isEmpty()) { status = "请填写物品名称"; statusColor = Theme.RED; return; }
        int cost;
        // Non-numeric or empty input stops the save with a message and leaves busy false, so the
        // user can correct it and try again.
        try { cost = Integer.parseInt(costField.method_1882().trim()); }
        catch (Exception e) { status = "消耗数量要填数字"; statusColor = Theme.RED; return; }

        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("costType", special ? "特殊贡献点" : "普通贡献点");
        body.addProperty("cost", cost);
        body.addProperty("desc", descField.method_1882().trim());

        // busy stays true until the Api callback reaches done, so save ignores clicks in between.
        busy = true; status = "保存中…"; statusColor = Theme.GOLD;
        if (editing == null) {
            Api.adminPost("/api/items", body, r -> done(r, "已新增：" + name));
        } else {
            Api.adminPut("/api/items/" + editing.id, body, r -> done(r, "已保存：" + name));
        }
    }

    private void done(Api.Result r, String okMsg) {
        busy = false;
        // On success the parent gets the message and this screen closes back to it; on failure the
        // form stays filled for another attempt.
        if (r.ok) { parent.notifySaved(okMsg); method_25419(); }
        else { status = r.message(); statusColor = Theme.RED; }
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, field_22789, field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.renderVirtual(ctx, mouseX, mouseY, delta);
        int cx = field_22789 / 2;
        ctx.method_25300(field_22793, editing == null ? "新增物品" : "编辑物品", cx, pY + 8, Theme.GOLD_LIGHT);

        ctx.method_51433(field_22793, "名称", pX + 16, pY + 24, Theme.DIM2, false);
        ctx.method_51433(field_22793, "消耗", pX + 16, pY + 60, Theme.DIM2, false);
        ctx.method_51433(field_22793, "说明", pX + 16, pY + 94, Theme.DIM2, false);

        String chip = special ? "特殊贡献点" : "普通贡献点";
        // Hover uses the same 16-pixel-high rectangle as the click test in onClickVirtual.
        boolean hov = mouseX >= chipX && mouseX <= chipX + chipW && mouseY >= chipY && mouseY <= chipY + 16;
        Chrome.pill(ctx, chipX, chipY, chipX + chipW, chipY + 16, hov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        ctx.method_51433(field_22793, chip, chipX + 6, chipY + 4, Theme.GOLD_LIGHT, false);
        ctx.method_51433(field_22793, "（点此切换）", chipX + chipW + 4, chipY + 4, Theme.DIM2, false);

        if (!status.isEmpty()) {
            // Status text is trimmed to 24 px less than the panel width and drawn 42 px above the
            // panel bottom, just above the buttons.
            ctx.method_25300(field_22793, Text.trim(field_22793, status, pW - 24), cx, pY + pH - 42, statusColor);
        }
    }

    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only left clicks inside the chip toggle it; save reads the flag when building the body,
        // so nothing else needs updating.
        if (button == 0 && mouseX >= chipX && mouseX <= chipX + chipW && mouseY >= chipY && mouseY <= chipY + 16) {
            special = !special;
            return true;
        }
        return false;
    }

    /**
     * Closing always returns to the parent; both cancel and a successful save go through here.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
