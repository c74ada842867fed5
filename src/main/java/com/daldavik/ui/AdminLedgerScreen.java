/*
 * Sends a signed point change for one player to /api/ledgers/contribution and shows recent
 * contribution entries from /api/ledgers in a scrollable list. The player, amount and note fields,
 * plus a drawn chip toggled by clicking, supply the request body built in submit. A busy flag
 * blocks a second submit until the callback runs. load fills rows after init and after each
 * successful submit. Rendering, scrolling and the chip hit test all use the layout values set in
 * initVirtual.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Json;
import com.daldavik.Session;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/**
 * Ledger adjustment: apply +/- points (contribution "普通贡献点" or special
 * "特殊贡献点") to a player with a note, and list the recent contribution entries.
 */
public class AdminLedgerScreen extends ScaledScreen {

    private final ScaledScreen parent;

    private class_342 playerField, amountField, descField;
    /**
     * False means the normal point kind. Only a click on the chip flips it, and submit turns it
     * into the kind string.
     */
    private boolean special;
    private final List<Row> rows = new ArrayList<>();
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * True from sending a request until its callback runs, so repeated clicks cannot post twice.
     */
    private boolean busy;

    private int pX, pY, pW, pH = 250;
    private int listTop, listBottom;
    private double scroll;
    /**
     * Chip hit box, 16px tall. renderVirtual draws it and onClickVirtual tests it with the same
     * bounds.
     */
    private int chipX, chipY, chipW;

    private static final int ROW = 18;

    /**
     * One contribution entry as shown in the list; missing JSON fields fall back to empty text or
     * 0.
     */
    private record Row(String player, int change, String desc, String date) {}

    public AdminLedgerScreen(ScaledScreen parent) {
        super(class_2561.method_43470("账本调整"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        // Width is clamped to 240..440 and height to 180..270, and the panel stays at least 4px
        // inside the screen.
        pW = Math.min(440, Math.max(240, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(270, Math.max(180, field_22790 - 8));
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        int x = pX + 16, fw = pW - 32;
        playerField = new ChromeEditBox(field_22793, x, pY + 34, 120, 18, class_2561.method_43470("玩家"));
        playerField.method_1880(16);
        playerField.method_47404(class_2561.method_43470("玩家名"));
        method_37063(playerField);

        amountField = new ChromeEditBox(field_22793, x + 126, pY + 34, 70, 18, class_2561.method_43470("数量"));
        // Nine characters always fit in int range (999999999 or -99999999 at most), so parsing can
        // fail only on text that is not an integer.
        amountField.method_1880(9);
        amountField.method_47404(class_2561.method_43470("±数量"));
        method_37063(amountField);

        // points-type chip toggle next to amount
        chipW = field_22793.method_1727("普通贡献点") + 12;
        // The amount field ends at x+196, so the chip sits 6px to its right.
        chipX = x + 202;
        chipY = pY + 35;

        descField = new ChromeEditBox(field_22793, x, pY + 62, fw - 70, 18, class_2561.method_43470("说明"));
        descField.method_1880(40);
        descField.method_47404(class_2561.method_43470("说明（如：完成活动奖励）"));
        method_37063(descField);

        method_37063(class_4185.method_46430(class_2561.method_43470("提交"), b -> submit())
                .method_46434(x + fw - 64, pY + 62, 64, 18).method_46431());

        listTop = pY + 92;
        // The list fills the space between the form rows and the status line.
        listBottom = pY + pH - 26;

        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(pX + pW - 16 - 64, pY + pH - 22, 64, 18).method_46431());
        load();
    }

    private void load() {
        Api.adminGet("/api/ledgers", r -> {
            if (!r.ok) return;
            java.util.List<Row> list = new java.util.ArrayList<>();
            JsonObject b = r.json;
            // If the reply has no contribution array, rows is cleared rather than keeping the old
            // entries.
            if (b != null && b.has("contribution")) {
                for (JsonElement el : r.array("contribution")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    list.add(new Row(Json.str(o, "player", ""), Json.i(o, "change", 0),
                            Json.str(o, "desc", ""), Json.str(o, "date", "")));
                    if (list.size() >= 40) break; // keep at most 40 entries
                }
            }
            rows.clear();
            rows.addAll(list);
        });
    }

    private void submit() {
        // Checks run in order (busy, player, integer, nonzero), and each failed check stops with a
        // red status.
        if (busy) return;
        String player = playerField.method_1882().trim();
        if (player.isEmpty()) { status = "请填写玩家名"; statusColor = Theme.RED; return; }
        int change;
        // parseInt accepts a leading + or -, so "+5" and "-3" both pass; blanks and decimals land
        // in the catch.
        try { change = Integer.parseInt(amountField.method_1882().trim()); }
        catch (Exception e) { status = "数量要填整数（可负数）"; statusColor = Theme.RED; return; }
        if (change == 0) { status = "数量不能为 0"; statusColor = Theme.RED; return; }

        JsonObject body = new JsonObject();
        body.addProperty("player", player);
        body.addProperty("change", change);
        body.addProperty("kind", special ? "特殊贡献点" : "普通贡献点");
        body.addProperty("desc", descField.method_1882().trim());
        // The client's local date in ISO year-month-day form.
        body.addProperty("date", LocalDate.now().toString());
        // Records the admin name held in Session as the author.
        body.addProperty("by", Session.adminName);

        busy = true;
        status = "提交中…"; statusColor = Theme.GOLD;
        Api.adminPost("/api/ledgers/contribution", body, r -> {
            busy = false;
            if (r.ok) {
                // A change of 5 shows "+5"; a negative change already carries its own minus sign.
                status = "已记录：" + player + " " + (change > 0 ? "+" : "") + change;
                statusColor = Theme.GREEN;
                // Only the amount and note are cleared, so the same player can get another entry
                // right away.
                amountField.method_1852("");
                descField.method_1852("");
                load();
            } else {
                status = r.message();
                statusColor = Theme.RED;
            }
        });
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        super.renderVirtual(g, mouseX, mouseY, partial);
        g.method_25300(field_22793, "账本调整", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        g.method_51433(field_22793, "玩家", pX + 16, pY + 24, Theme.DIM2, false);
        g.method_51433(field_22793, "数量", pX + 142, pY + 24, Theme.DIM2, false);
        g.method_51433(field_22793, "说明", pX + 16, pY + 52, Theme.DIM2, false);

        // points-type chip toggle
        String chipText = special ? "特殊贡献点" : "普通贡献点";
        // Hovering picks the lighter pill color; the bounds match the click test in
        // onClickVirtual.
        boolean ch = mouseX >= chipX && mouseX <= chipX + chipW && mouseY >= chipY && mouseY <= chipY + 16;
        Chrome.pill(g, chipX, chipY, chipX + chipW, chipY + 16, ch ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, chipText, chipX + 6, chipY + 4, Theme.GOLD_LIGHT, false);

        // recent ledger header
        g.method_51433(field_22793, "最近贡献流水", pX + 16, listTop - 12, Theme.DIM, false);

        if (rows.isEmpty()) {
            g.method_25300(field_22793, "暂无流水", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            g.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
            int y = listTop - (int) scroll;
            for (Row row : rows) {
                // Rows outside the visible list are skipped but y still advances, so later rows
                // keep their positions.
                if (y + ROW >= listTop && y <= listBottom) {
                    g.method_51433(field_22793, Text.trim(field_22793, row.player(), 110), pX + 16, y + 2, Theme.WHITE, false);
                    // Zero and positive changes get a plus sign and green, negatives get red; the
                    // amount is right-aligned to end at pX+130.
                    String amt = (row.change() >= 0 ? "+" : "") + row.change();
                    g.method_51433(field_22793, amt, pX + 130 - field_22793.method_1727(amt), y + 2,
                            row.change() >= 0 ? Theme.GREEN : Theme.RED, false);
                    g.method_51433(field_22793, Text.trim(field_22793, row.desc(), pW - 210), pX + 140, y + 2, Theme.DIM, false);
                    g.method_51433(field_22793, row.date(), pX + pW - 16 - field_22793.method_1727(row.date()), y + 2, Theme.DIM2, false);
                }
                y += ROW;
            }
            g.method_44380();
        }

        if (!status.isEmpty()) {
            g.method_51433(field_22793, Text.trim(field_22793, status, pW - 100), pX + 16, pY + pH - 34, statusColor, false);
        }
    }

    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only a left click inside the chip toggles the kind; every other click returns false.
        if (button == 0 && mouseX >= chipX && mouseX <= chipX + chipW && mouseY >= chipY && mouseY <= chipY + 16) {
            special = !special;
            return true;
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mouseX, double mouseY, double scrollY) {
        // The same 20px-per-step scrolling, clamped to 0..(rows×18 − list height). load keeps at
        // most 40 rows, so the content is at most 720px tall.
        int max = Math.max(0, rows.size() * ROW - (listBottom - listTop));
        if (max <= 0) return false;
        scroll = Math.max(0, Math.min(max, scroll - scrollY * 20));
        return true;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
