/*
 * Read-only audit log screen: initVirtual lays out a centred panel, adds a back button and
 * requests /api/audit through Api.adminGet, whose callback fills rows. renderVirtual draws the
 * column headers and the visible slice of rows offset by scroll, and onScrollVirtual moves scroll
 * within the list height. method_25419 passes parent to field_22787.method_1507.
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

/** 后台：审计日志查看（只读）。 */
public class AdminAuditScreen extends ScaledScreen {
    private record Row(String time, String admin, String action, String detail) {}
    private final ScaledScreen parent;
    private final List<Row> rows = new ArrayList<>();

    private int pX, pY, pW, pH = 250, listTop, listBottom;
    private double scroll;
    private static final int ROW = 18;

    public AdminAuditScreen(ScaledScreen parent) {
        super(class_2561.method_43470("审计日志"));
        this.parent = parent;
    }

    @Override protected void initVirtual() {
        // pW is field_22789 minus 16, clamped to 240..460; with field_22789 at 300, pW is 284 and
        // pX is 8. pH is clamped to 170..270 the same way, and pY centres the panel but stays at
        // least 4 from either edge.
        pW = Math.min(460, Math.max(240, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(270, Math.max(170, field_22790 - 8));
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        listTop = pY + 30;
        listBottom = pY + pH - 28;

        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(pX + pW - 16 - 64, pY + pH - 24, 64, 18).method_46431());

        // A response whose ok is false is ignored, so rows keeps whatever it held before.
        Api.adminGet("/api/audit", r -> {
            if (!r.ok) return;
            // Rows are collected in tmp first and rows is replaced only after the loop ends, so if
            // parsing throws part-way, the old rows are left untouched.
            List<Row> tmp = new ArrayList<>();
            for (JsonElement e : r.array("rows")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                String admin = Json.str(o, "admin", "");
                // When an entry has no admin key value, the name key is used instead.
                if (admin.isEmpty()) admin = Json.str(o, "name", "");
                tmp.add(new Row(Json.str(o, "time", ""), admin,
                        Json.str(o, "action", ""), Json.str(o, "detail", "")));
            }
            rows.clear();
            rows.addAll(tmp);
        });
    }

    @Override protected void renderBackgroundVirtual(class_332 g, int mx, int my, float delta) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override protected void renderVirtual(class_332 g, int mx, int my, float delta) {
        super.renderVirtual(g, mx, my, delta);
        g.method_25300(field_22793, "审计日志（" + rows.size() + "）", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);

        g.method_51433(field_22793, "时间", pX + 16, listTop - 12, Theme.DIM2, false);
        g.method_51433(field_22793, "管理员", pX + 90, listTop - 12, Theme.DIM2, false);
        g.method_51433(field_22793, "操作", pX + 170, listTop - 12, Theme.DIM2, false);

        if (rows.isEmpty()) {
            g.method_25300(field_22793, "暂无日志", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
            return;
        }

        // Drawing is limited to the list band between method_44379 and method_44380; rows wholly
        // above listTop or below listBottom are skipped, but y still advances for them.
        g.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
        int y = listTop - (int) scroll;
        int idx = 0;
        for (Row row : rows) {
            if (y + ROW >= listTop && y <= listBottom) {
                // idx counts every row, visible or not, so the stripe stays on the same rows while
                // scrolling.
                if (idx % 2 == 0) g.method_25294(pX + 8, y, pX + pW - 8, y + ROW, Theme.ROW);
                g.method_51433(field_22793, Text.trim(field_22793, row.time(), 70), pX + 16, y + 3, Theme.DIM2, false);
                g.method_51433(field_22793, Text.trim(field_22793, row.admin(), 74), pX + 90, y + 3, Theme.GOLD_LIGHT, false);
                g.method_51433(field_22793, Text.trim(field_22793, row.action(), 90), pX + 170, y + 3, Theme.WHITE, false);
                // The detail column takes the rest of the panel width: at pW 460 it is 190 wide
                // from pX+262, ending 8 short of the right edge.
                g.method_51433(field_22793, Text.trim(field_22793, row.detail(), pW - 270), pX + 262, y + 3, Theme.DIM, false);
            }
            y += ROW;
            idx++;
        }
        g.method_44380();
    }

    @Override protected boolean onScrollVirtual(double mx, double my, double amount) {
        // max is the overflow of all rows past the visible band (pH - 58 tall); with pH 270 and 20
        // rows it is 20*18 - 212 = 148.
        int max = Math.max(0, rows.size() * ROW - (listBottom - listTop));
        if (max > 0) {
            // Each scroll step moves 20 units against amount, clamped to 0..max.
            scroll = Math.max(0, Math.min(max, scroll - amount * 20));
            return true;
        }
        // When the list fits, the scroll is reported as not handled.
        return false;
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
