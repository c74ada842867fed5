/*
 * Shows the signed-in user's exchange records, fetched from /api/my/exchange each time initVirtual
 * runs. The callback parses the rows array into Row records and then swaps them into rows.
 * renderVirtual draws that list with culling, and onScrollVirtual clamps scroll against the list's
 * total height.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Json;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Read-only list of the current user's own exchange records and their status. */
public class ExchangeScreen extends ScaledScreen {
    private final ScaledScreen parent;
    private record Row(String item, int cost, String costType, String status, String date) {}
    private final List<Row> rows = new ArrayList<>();

    private int panelX, panelY, panelW, panelH = 230;
    private int listTop, listBottom;
    /**
     * Pixel offset into the list, kept between 0 and the overflow height by onScrollVirtual.
     */
    private double scroll;
    /**
     * Row pitch; each row box is drawn 2 px shorter, leaving a gap between rows.
     */
    private static final int ROW = 26;

    public ExchangeScreen(ScaledScreen parent) {
        super(class_2561.method_43470("我的兑换"));
        this.parent = parent;
    }

    @Override protected void initVirtual() {
        panelW = Math.min(400, Math.max(230, field_22789 - 16));
        panelX = (field_22789 - panelW) / 2;
        panelH = Math.min(240, Math.max(150, field_22790 - 8));
        panelY = Math.max(4, Math.min(field_22790 / 2 - panelH / 2, field_22790 - panelH - 4));
        listTop = panelY + 28;
        listBottom = panelY + panelH - 32;
        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(panelX + 16, panelY + panelH - 26, panelW - 32, 20).method_46431());

        Api.get("/api/my/exchange", r -> {
            // On failure nothing changes, so the empty-list message stays.
            if (!r.ok) return;
            List<Row> parsed = new ArrayList<>();
            for (JsonElement el : r.array("rows")) {
                // Non-object entries are skipped, and missing fields fall back to empty strings or
                // 0.
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                parsed.add(new Row(Json.str(o, "item", ""), Json.i(o, "cost", 0), Json.str(o, "costType", ""),
                        Json.str(o, "status", ""), Json.str(o, "date", "")));
            }
            // Rows are replaced only after parsing finishes, so rendering never sees a half-built
            // list.
            rows.clear();
            rows.addAll(parsed);
        });
    }

    @Override protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, panelX, panelY, panelX + panelW, panelY + panelH);
    }

    @Override protected void renderVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        super.renderVirtual(g, mouseX, mouseY, partial);
        g.method_25300(field_22793, "我的兑换（" + rows.size() + "）", field_22789 / 2, panelY + 8, Theme.GOLD_LIGHT);

        if (rows.isEmpty()) {
            g.method_25300(field_22793, "还没有兑换记录", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
            return;
        }
        g.method_44379(panelX + 8, listTop, panelX + panelW - 8, listBottom);
        int y = listTop - (int) scroll;
        for (Row r : rows) {
            // Only rows overlapping listTop..listBottom are drawn; the others just advance y.
            if (y + ROW >= listTop && y <= listBottom) {
                // Status "待发放" colours the row and status text orange, any other status green.
                boolean pending = "待发放".equals(r.status());
                Chrome.row(g, panelX + 8, y, panelX + panelW - 8, y + ROW - 2, false,
                        pending ? Theme.ORANGE : Theme.GREEN);
                g.method_51433(field_22793, Text.trim(field_22793, r.item(), panelW - 150), panelX + 16, y + 4, Theme.WHITE, false);

                // Any cost type containing "特殊" is labelled "特殊", everything else "普通".
                String costLabel = r.cost() + " " + (r.costType().contains("特殊") ? "特殊" : "普通");
                // The cost is right-aligned 54 px left of where the right-aligned status text
                // ends.
                g.method_51433(field_22793, costLabel, panelX + panelW - 16 - field_22793.method_1727(costLabel) - 54, y + 4, Theme.GOLD_LIGHT, false);
                g.method_51433(field_22793, r.status(), panelX + panelW - 16 - field_22793.method_1727(r.status()), y + 4,
                        pending ? Theme.ORANGE : Theme.GREEN, false);

                g.method_51433(field_22793, r.date(), panelX + 16, y + 14, Theme.DIM2, false);
            }
            y += ROW;
        }
        g.method_44380();
    }

    @Override protected boolean onScrollVirtual(double mouseX, double mouseY, double scrollY) {
        // E.g. panelH 240 gives a 180 px view; 10 rows are 260 px, so max is 80, and one notch
        // with scrollY 1 moves 20 px.
        int total = rows.size() * ROW;
        int view = listBottom - listTop;
        int max = Math.max(0, total - view);
        // Returns false when the list fits, leaving the scroll event unconsumed.
        if (max > 0) { scroll = Math.max(0, Math.min(max, scroll - scrollY * 20)); return true; }
        return false;
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
