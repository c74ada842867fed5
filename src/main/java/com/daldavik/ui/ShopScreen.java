/*
 * Shows a scrollable list of redeemable items loaded from /api/items and lets the player request
 * one through the welfare request endpoint, after which an administrator grants it. initVirtual
 * computes the panel and list bounds and starts the load, renderVirtual draws rows from the shared
 * items list and scroll offset, and onClickVirtual maps a click back to a row index with the same
 * ROW height and scroll, so drawing and hit-testing must keep identical geometry. The busy flag
 * stops a second request until the first callback returns, and a successful request refreshes
 * session points from /api/me.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Json;
import com.daldavik.Session;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** 福利兑换：从物品库兑换，走 welfare/request 等待管理员发放。 */
public class ShopScreen extends ScaledScreen {
    private final class_437 parent;
    private final List<Item> items = new ArrayList<>();
    private String status = "";
    private int statusColor = Theme.DIM;
    private boolean busy, loading;
    private double scroll;

    private int pX, pY, pW;
    private int pH = 240;
    private int exX, exY, exW;
    private int listTop, listBottom;
    private static final int ROW = 36;

    public static final class Item {
        public int id;
        public String name = "";
        public String costType = "普通贡献点";
        public int cost;
        public String desc = "";

        /**
         * Missing keys fall back to defaults, so an item without a cost gets 0, which buy rejects
         * as not yet open for exchange.
         */
        static Item from(JsonObject o) {
            Item i = new Item();
            i.id = Json.i(o, "id", 0);
            i.name = Json.str(o, "name", "");
            i.costType = Json.str(o, "costType", "普通贡献点");
            i.cost = Json.i(o, "cost", 0);
            i.desc = Json.str(o, "desc", "");
            return i;
        }
    }

    public ShopScreen(class_437 parent) {
        super(class_2561.method_43470("福利兑换"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        // Width is clamped to 230..400 while leaving 8 px on each side when there is room, e.g.
        // 300 available gives pW 284 and pX 8.
        pW = Math.min(400, Math.max(230, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(260, Math.max(170, field_22790 - 8));
        // Centres the panel vertically but keeps a 4 px bottom margin, and the outer max keeps 4
        // px at the top even when pH is taller than the space.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        listTop = pY + 40;
        listBottom = pY + pH - 14;
        reload();
    }

    private void reload() {
        loading = true;
        // The callback swaps in a freshly built list only on success, so a failed load keeps the
        // previous items and shows the error in the status line; entries that are not objects are
        // skipped.
        Api.get("/api/items", r -> {
            loading = false;
            if (!r.ok) { fail(r.message()); return; }
            List<Item> a = new ArrayList<>();
            for (JsonElement e : r.array("items")) if (e.isJsonObject()) a.add(Item.from(e.getAsJsonObject()));
            items.clear(); items.addAll(a);
        });
    }

    private void buy(Item it) {
        if (busy) return;
        // This check runs before busy is set, so a rejected item never locks the screen.
        if (it.cost <= 0) { fail("该物品暂未开放兑换"); return; }
        busy = true; status = "兑换中…"; statusColor = Theme.GOLD;
        JsonObject body = new JsonObject(); body.addProperty("itemId", it.id);
        Api.post("/api/ledgers/welfare/request", body, r -> {
            // busy is cleared before checking the result so a failed request can be retried.
            busy = false;
            if (!r.ok) { fail(r.message()); return; }
            status = "兑换成功：" + it.name + "（待管理员发放）"; statusColor = Theme.GREEN;
            // Refreshes the session so the points header shows the server's current totals; a
            // failed refresh silently keeps the old values.
            Api.get("/api/me", rr -> { if (rr.ok) Session.apply(rr.json); });
        });
    }

    private void fail(String m) { status = m; statusColor = Theme.RED; }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, field_22789, field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    public void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.renderVirtual(ctx, mouseX, mouseY, delta);

        ctx.method_25300(field_22793, "福利兑换", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        // Special points appear only when above zero.
        String pts = "我的贡献点：" + Session.normal + "（普通）" + (Session.special > 0 ? " / " + Session.special + "（特殊）" : "");
        ctx.method_25300(field_22793, Text.trim(field_22793, pts, pW - 24), field_22789 / 2, pY + 22,
                Theme.DIM);

        // 我的兑换
        String exLabel = "我的兑换"; exW = field_22793.method_1727(exLabel) + 12;
        exX = pX + pW - 12 - exW; exY = pY + 6;
        boolean exHov = mouseX >= exX && mouseX <= exX + exW && mouseY >= exY && mouseY <= exY + 12;
        Chrome.pill(ctx, exX, exY, exX + exW, exY + 12, exHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        ctx.method_51433(field_22793, exLabel, exX + 6, exY + 2, Theme.GOLD_LIGHT, false);

        if (loading) {
            ctx.method_25300(field_22793, "加载中…", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else if (items.isEmpty()) {
            ctx.method_25300(field_22793, "物品库还没有可兑换的物品", field_22789 / 2,
                    (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            ctx.method_44379(pX + 12, listTop, pX + pW - 12, listBottom);
            // Rows start at listTop shifted up by the scroll offset; rows wholly outside the list
            // are skipped but y still advances, keeping later rows aligned.
            int y = listTop - (int) scroll; int idx = 0;
            for (Item it : items) {
                if (y + ROW < listTop || y > listBottom) { y += ROW; idx++; continue; }
                int btnW = 52, btnX = pX + pW - 16 - btnW;
                // Hover is limited to the visible part of a row so a partly clipped row cannot
                // react outside the list.
                boolean hov = mouseX >= pX + 12 && mouseX <= pX + pW - 12 && mouseY >= Math.max(y, listTop) && mouseY <= Math.min(y + ROW, listBottom);
                Chrome.row(ctx, pX + 12, y, pX + pW - 12, y + ROW - 2, hov, Theme.LINE);
                ctx.method_51433(field_22793, Text.trim(field_22793, it.name, pW - 120), pX + 20, y + 4, Theme.WHITE, false);
                // Any costType containing 特殊 is shown as special points, and every other value as
                // normal points.
                String cost = it.cost + " " + (it.costType.contains("特殊") ? "特殊贡献点" : "普通贡献点");
                ctx.method_51433(field_22793, Text.trim(field_22793, cost, pW - 120), pX + 20, y + 16, Theme.GOLD_LIGHT, false);
                if (!it.desc.isEmpty())
                    ctx.method_51433(field_22793, Text.trim(field_22793, it.desc, pW - 40), pX + 20, y + 26, Theme.DIM2, false);
                boolean bhov = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= y && mouseY <= y + ROW - 2;
                Chrome.button(ctx, field_22793, btnX, y + 9, btnW, 18, "兑换", bhov, true);
                y += ROW; idx++;
            }
            ctx.method_44380();
        }
        if (!status.isEmpty())
            ctx.method_25300(field_22793, Text.trim(field_22793, status, pW - 24),
                    field_22789 / 2, pY + pH - 20, statusColor);
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int btn, boolean doubleClick) {
        // exW stays 0 until the first render sets the button position, so clicks before that are
        // ignored.
        if (btn == 0 && exW > 0 && mx >= exX && mx <= exX + exW && my >= exY && my <= exY + 12) {
            field_22787.method_1507(new ExchangeScreen(this)); return true;
        }
        if (btn == 0 && my >= listTop && my <= listBottom && mx >= pX + 12 && mx <= pX + pW - 12) {
            // Inverts the render layout: with scroll 50, a click 30 px below listTop gives (30 +
            // 50) / 36 = 2, the third row.
            int idx = (int) ((my - listTop + scroll) / ROW);
            if (idx >= 0 && idx < items.size()) {
                int btnW = 52, btnX = pX + pW - 16 - btnW;
                if (mx >= btnX && mx <= btnX + btnW) { buy(items.get(idx)); return true; }
            }
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double v) {
        // Maximum scroll is content height minus list height, e.g. 10 items give 360 - 200 = 160
        // for a 200 px list; each wheel step moves 20 px within 0..max.
        int max = Math.max(0, items.size() * ROW - (listBottom - listTop));
        if (max > 0 && my >= listTop && my <= listBottom) {
            scroll = Math.max(0, Math.min(max, scroll - v * 20));
            return true;
        }
        return false;
    }

    /**
     * Closing returns to the screen that opened this one.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
