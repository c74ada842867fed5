/*
 * Admin screen for announcements: two text fields and a button post a new one, each listed row has
 * pin and delete buttons, and another button ends the admin session. initVirtual builds the
 * widgets and calls reload, which replaces list from the announcements endpoint, and every
 * successful write calls reload again. The busy flag lets only one write request be outstanding at
 * a time. status and statusColor report the outcome of the last action.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Session;
import com.daldavik.model.Announcement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Admin ▸ 公告管理：发布新公告、置顶/取消置顶、删除，以及退出管理员登录。 */
public class AnnouncementAdminScreen extends ScaledScreen {
    private final class_437 parent;
    /**
     * Holds announcements in server order; rows, clicks and maxScroll all index into it by
     * position.
     */
    private final List<Announcement> list = new ArrayList<>();
    private class_342 titleField, contentField;
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * busy blocks new writes until the pending one answers; loading shows a placeholder instead of
     * the list while a fetch runs.
     */
    private boolean busy, loading;
    private double scroll;

    private int pX, pY, pW, pH = 280, listTop, listBottom;
    /**
     * Row height in pixels; each row holds a title line and a date line.
     */
    private static final int ROW = 30;

    public AnnouncementAdminScreen(class_437 parent) { super(class_2561.method_43470("公告管理")); this.parent = parent; }

    @Override protected void initVirtual() {
        pW = Math.min(420, Math.max(240, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(300, Math.max(180, field_22790 - 8));
        // Same rule as the user screen: centred, but at least 4 pixels from the top and bottom.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        int fx = pX + 16, fw = pW - 32;
        titleField = new ChromeEditBox(field_22793, fx, pY + 28, fw, 18, class_2561.method_43470("公告标题"));
        titleField.method_1880(40);
        titleField.method_47404(class_2561.method_43470("公告标题"));
        method_37063(titleField);
        contentField = new ChromeEditBox(field_22793, fx, pY + 50, fw, 18, class_2561.method_43470("公告内容"));
        contentField.method_1880(300);
        contentField.method_47404(class_2561.method_43470("公告内容"));
        method_37063(contentField);

        method_37063(class_4185.method_46430(class_2561.method_43470("发布公告"), b -> create())
                .method_46434(pX + pW - 16 - 80, pY + 72, 80, 20).method_46431());
        // Clears the admin session and notifies the board if the parent is one, then closes this
        // screen back to the parent.
        method_37063(class_4185.method_46430(class_2561.method_43470("退出管理员"), b -> {
            Session.clearAdmin();
            BoardScreen board = board();
            if (board != null) board.notify("已退出管理员登录", Theme.DIM);
            method_25419();
        }).method_46434(fx, pY + 72, 90, 20).method_46431());

        // The list starts below the form, the button row and the admin name line drawn at pY + 88.
        listTop = pY + 100;
        listBottom = pY + pH - 14;
        reload();
    }

    private BoardScreen board() {
        // Returns null for any other parent, so the logout notice is simply skipped there.
        return parent instanceof BoardScreen b ? b : null;
    }

    private void reload() {
        // loading is cleared in the callback before the ok check, so a failed fetch shows its
        // error over the previous or empty list rather than leaving the placeholder up.
        loading = true;
        Api.get("/api/announcements", r -> {
            loading = false;
            if (!r.ok) { fail(r.message()); return; }
            List<Announcement> next = new ArrayList<>();
            for (var e : r.array("announcements")) if (e.isJsonObject()) next.add(Announcement.from(e.getAsJsonObject()));
            list.clear();
            list.addAll(next);
            // 删到列表放得下时，旧的滚动位置不能把前几行藏在列表上方
            scroll = Math.min(scroll, maxScroll());
        });
    }

    private void create() {
        // Drops clicks while another write is running; both fields are trimmed and must be
        // non-empty before anything is sent.
        if (busy) return;
        String title = titleField.method_1882().trim();
        String content = contentField.method_1882().trim();
        if (title.isEmpty() || content.isEmpty()) { fail("标题和内容都不能为空"); return; }
        busy = true;
        this.status = "发布中…";
        statusColor = Theme.GOLD;
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("content", content);
        // New announcements are always posted unpinned; pinning is a separate request.
        o.addProperty("pinned", false);
        Api.adminPost("/api/announcements", o, r -> {
            // busy is reset before the ok check, so a failed post can be retried, and the fields
            // are cleared only on success, keeping typed text after an error.
            busy = false;
            if (!r.ok) { fail(r.message()); return; }
            titleField.method_1852("");
            contentField.method_1852("");
            ok("已发布");
            reload();
        });
    }

    private void togglePin(Announcement a) {
        if (busy) return;
        busy = true;
        // Sends an empty body; the status text is picked from a.pinned as it was before the
        // request, so an item that was pinned reports being unpinned.
        Api.adminPut("/api/announcements/" + a.id + "/pin", new JsonObject(), r -> {
            busy = false;
            if (!r.ok) { fail(r.message()); return; }
            ok(a.pinned ? "已取消置顶" : "已置顶");
            reload();
        });
    }

    private void remove(Announcement a) {
        if (busy) return;
        busy = true;
        Api.adminDelete("/api/announcements/" + a.id, r -> {
            busy = false;
            if (!r.ok) { fail(r.message()); return; }
            ok("已删除");
            reload();
        });
    }

    /**
     * Status setters: green for success, red for failure.
     */
    private void ok(String s) { status = s; statusColor = Theme.GREEN; }
    private void fail(String s) { status = s; statusColor = Theme.RED; }

    @Override protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override public void renderVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        super.renderVirtual(g, mouseX, mouseY, delta);
        g.method_25300(field_22793, "公告管理", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        g.method_51433(field_22793, Text.trim(field_22793, "管理员：" + Session.adminName, pW - 32), pX + 16, pY + 88, Theme.DIM2, false);

        if (loading) {
            g.method_25300(field_22793, "加载中…", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else if (list.isEmpty()) {
            g.method_25300(field_22793, "暂无公告，可在上方发布", field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            g.method_44379(pX + 12, listTop, pX + pW - 12, listBottom);
            int y = listTop - (int) scroll;
            int i = 0;
            for (Announcement a : list) {
                // Rows wholly outside the clipped band are skipped but still advance y, keeping
                // later rows at their scrolled positions.
                if (y + ROW < listTop || y > listBottom) { y += ROW; i++; continue; }
                boolean hover = mouseX >= pX + 12 && mouseX <= pX + pW - 12
                        && mouseY >= Math.max(y, listTop) && mouseY <= Math.min(y + ROW, listBottom);
                Chrome.row(g, pX + 12, y, pX + pW - 12, y + ROW - 2, hover, a.pinned ? Theme.GOLD : Theme.LINE);
                String prefix = a.pinned ? "【置顶】" : "";
                g.method_51433(field_22793, Text.trim(field_22793, prefix + a.title, pW - 190), pX + 20, y + 4, a.pinned ? Theme.GOLD_LIGHT : Theme.WHITE, false);
                g.method_51433(field_22793, a.date, pX + 20, y + 16, Theme.DIM2, false);

                int btnW = 52;
                // Two 52-pixel buttons with an 8-pixel gap end 16 pixels from the right edge; for
                // pW 420, pin spans pX+292..pX+344 and delete spans pX+352..pX+404. onClickVirtual
                // uses the same numbers.
                int actX = pX + pW - 16 - btnW * 2 - 8;
                boolean pinHover = mouseX >= actX && mouseX <= actX + btnW && mouseY >= y && mouseY <= y + ROW - 2;
                Chrome.button(g, field_22793, actX, y + 5, btnW, 18, a.pinned ? "取消置顶" : "置顶", pinHover, false);

                int delX = pX + pW - 16 - btnW;
                boolean delHover = mouseX >= delX && mouseX <= delX + btnW && mouseY >= y && mouseY <= y + ROW - 2;
                Chrome.button(g, field_22793, delX, y + 5, btnW, 18, "删除", delHover, false);

                y += ROW;
                i++;
            }
            g.method_44380();
        }

        if (!status.isEmpty())
            g.method_51433(field_22793, Text.trim(field_22793, status, pW - 32), pX + 16, pY + pH - 12, statusColor, false);
    }

    @Override protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean consumed) {
        // Ignores any button but 0, and any click outside the list band's vertical and horizontal
        // bounds.
        if (button != 0 || mouseY < listTop || mouseY > listBottom || mouseX < pX + 12 || mouseX > pX + pW - 12) return false;
        // Row index as in the user list: offset from listTop plus scroll, divided by ROW; indexes
        // past the end are ignored.
        int idx = (int) ((mouseY - listTop + scroll) / ROW);
        if (idx < 0 || idx >= list.size()) return false;
        Announcement a = list.get(idx);
        int btnW = 52;
        int pinX = pX + pW - 16 - btnW * 2 - 8;
        int delX = pX + pW - 16 - btnW;
        // Hit zones are the buttons' columns over the full row height, taller than the drawn
        // 18-pixel buttons; clicks elsewhere on the row do nothing.
        if (mouseX >= pinX && mouseX <= pinX + btnW) { togglePin(a); return true; }
        if (mouseX >= delX && mouseX <= delX + btnW) { remove(a); return true; }
        return false;
    }

    /** The list's height less the visible height; 0 when it fits. */
    private int maxScroll() { return Math.max(0, list.size() * ROW - (listBottom - listTop)); }

    @Override protected boolean onScrollVirtual(double mouseX, double mouseY, double v) {
        int max = maxScroll();
        // Unlike the user list, the wheel only scrolls while the pointer is over the list band.
        if (max > 0 && mouseY >= listTop && mouseY <= listBottom) {
            scroll = Math.max(0, Math.min(max, scroll - v * 20));
            return true;
        }
        return false;
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
