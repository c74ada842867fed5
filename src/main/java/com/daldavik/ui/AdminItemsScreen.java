/*
 * Lists the item library fetched from /api/items and lets an admin pick a row, open ItemFormScreen
 * to add or edit, and delete with a two-click confirmation. initVirtual lays out the panel and
 * buttons, then calls load, which replaces items and clears the selection. The render, click and
 * scroll handlers all read the same items, selected and scroll state. Both a delete and
 * notifySaved end by calling load again, and closing returns to the parent screen.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.daldavik.Api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Item library admin: list of items with new/edit/delete. */
public class AdminItemsScreen extends ScaledScreen {

    /**
     * Screen that method_25419 switches back to when this one closes.
     */
    private final ScaledScreen parent;

    /**
     * Filled only by load; a row's index in this list is the value kept in selected.
     */
    private final List<ShopScreen.Item> items = new ArrayList<>();
    private int pX, pY, pW, pH = 230;
    private int listTop, listBottom;
    private double scroll;
    /**
     * Index into items, or -1 when nothing is picked; load resets it, so every reload drops the
     * selection.
     */
    private int selected = -1;
    /**
     * Armed by the first delete click, and cleared by the second click or by picking another row.
     */
    private boolean confirmDelete;
    private String status = "";
    private int statusColor = Theme.DIM;

    /**
     * Row height in pixels; the click index, the scroll range and the drawing loop all step by
     * this value.
     */
    private static final int ROW = 30;

    public AdminItemsScreen(ScaledScreen parent) {
        super(class_2561.method_43470("物品库"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        // Width is clamped to 240..420 with an 8px margin per side; a 300-wide screen gives pW 284
        // and pX 8. Height is clamped to 170..250, and pY centers the panel while keeping it at
        // least 4px from both edges.
        pW = Math.min(420, Math.max(240, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(250, Math.max(170, field_22790 - 8));
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        listTop = pY + 28;
        listBottom = pY + pH - 50;

        // Three equal buttons share pW-32 with two 4px gaps, so pW 420 gives btnW 124.
        int btnW = (pW - 48) / 3, fy = pY + pH - 44;
        method_37063(class_4185.method_46430(class_2561.method_43470("新增"), b -> openForm(null))
                .method_46434(pX + 16, fy, btnW, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("编辑"), b -> {
            // Editing needs a valid selection; without one the status line asks for a pick and the
            // form is not opened.
            if (selected >= 0 && selected < items.size()) openForm(items.get(selected));
            else { status = "先点一个物品"; statusColor = Theme.RED; }
        }).method_46434(pX + 16 + btnW + 4, fy, btnW, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("删除"), b -> del())
                .method_46434(pX + 16 + (btnW + 4) * 2, fy, btnW, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(pX + pW - 16 - 64, pY + pH - 22, 64, 18).method_46431());
        load();
    }

    private void load() {
        // Only a successful response changes the list; non-object entries are skipped, and items
        // is replaced only after the whole array is parsed.
        Api.get("/api/items", r -> {
            if (!r.ok) return;
            List<ShopScreen.Item> list = new ArrayList<>();
            for (JsonElement el : r.array("items")) if (el.isJsonObject()) list.add(ShopScreen.Item.from(el.getAsJsonObject()));
            items.clear();
            items.addAll(list);
            selected = -1;
        });
    }

    private void openForm(ShopScreen.Item it) {
        // A null item opens an empty form for a new entry; otherwise the selected item is passed
        // in, and this screen is the form's first argument.
        field_22787.method_1507(new ItemFormScreen(this, it));
    }

    private void del() {
        // The first valid click only arms the confirmation and names the item. The second sends
        // the delete request, disarming first so that a failed request again needs two clicks.
        if (selected < 0 || selected >= items.size()) {
            status = "先点一个物品"; statusColor = Theme.RED; return;
        }
        ShopScreen.Item it = items.get(selected);
        if (!confirmDelete) { // two-step confirmation
            confirmDelete = true;
            status = "再点一次「删除」确认删除 " + it.name;
            statusColor = Theme.RED;
            return;
        }
        confirmDelete = false;
        Api.adminDelete("/api/items/" + it.id, r -> {
            // Success reloads the list, which also clears the selection; failure shows r.message()
            // in red.
            if (r.ok) { status = "已删除 " + it.name; statusColor = Theme.GREEN; load(); }
            else { status = r.message(); statusColor = Theme.RED; }
        });
    }

    /** Shows a success message and reloads the list. */
    public void notifySaved(String msg) {
        status = msg; statusColor = Theme.GREEN; load();
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        super.renderVirtual(g, mouseX, mouseY, partial);
        g.method_25300(field_22793, "物品库（" + items.size() + "）", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);

        if (items.isEmpty()) {
            g.method_25300(field_22793, "还没有物品，点「新增」添加", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            g.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
            int y = listTop - (int) scroll;
            for (int i = 0; i < items.size(); i++) {
                ShopScreen.Item it = items.get(i);
                // Hover bounds are clamped to the list area, so a row that is partly scrolled out
                // reacts only in its visible part.
                boolean hover = mouseX >= pX + 8 && mouseX <= pX + pW - 8 && mouseY >= Math.max(y, listTop) && mouseY <= Math.min(y + ROW, listBottom);
                boolean sel = i == selected;
                Chrome.row(g, pX + 8, y, pX + pW - 8, y + ROW - 2, hover || sel, sel ? Theme.GOLD : Theme.LINE);
                // line 1: name + cost
                g.method_51433(field_22793, Text.trim(field_22793, "#" + it.id + "  " + it.name, pW - 120), pX + 16, y + 4, Theme.WHITE, false);
                // A cost type containing the special marker shows the special label; any other
                // value shows the normal one.
                String price = it.cost + " " + (it.costType.contains("特殊") ? "特殊" : "普通");
                g.method_51433(field_22793, price, pX + pW - 16 - field_22793.method_1727(price), y + 4, Theme.GOLD_LIGHT, false);
                // line 2: desc
                g.method_51433(field_22793, Text.trim(field_22793, it.desc, pW - 40), pX + 16, y + 16, Theme.DIM2, false);
                y += ROW;
            }
            g.method_44380();
        }

        if (!status.isEmpty()) {
            g.method_51433(field_22793, Text.trim(field_22793, status, pW - 90), pX + 16, pY + pH - 38, statusColor, false);
        }
    }

    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        if (button != 0 || mouseY < listTop || mouseY > listBottom) return false;
        // Maps the click height to a row by adding the scroll offset. With scroll 30, a click 45px
        // below listTop gives (45+30)/30 = 2, the third item.
        int idx = (int) ((mouseY - listTop + scroll) / ROW);
        if (idx < 0 || idx >= items.size()) return false;
        selected = idx;
        confirmDelete = false; // re-arm two-step delete on new selection
        status = "已选中 " + items.get(idx).name;
        statusColor = Theme.DIM;
        return true;
    }

    @Override
    protected boolean onScrollVirtual(double mouseX, double mouseY, double scrollY) {
        // The scroll range is the total row height minus the visible list height; 10 items (300px)
        // in a 172px list allow 0..128. Each wheel step moves 20px, and a list that already fits
        // returns false.
        int max = Math.max(0, items.size() * ROW - (listBottom - listTop));
        if (max <= 0) return false;
        scroll = Math.max(0, Math.min(max, scroll - scrollY * 20));
        return true;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
