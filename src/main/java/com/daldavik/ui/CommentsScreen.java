/*
 * Shows one task's comments in a centred panel, lets the user post a comment and delete their own.
 * initVirtual lays out the panel and widgets and calls reload, which fetches the list and replaces
 * it as a whole; a successful send or delete calls reload again. Each render pass positions the
 * rows from the scroll offset and rebuilds delHits, so clicks are tested against the layout of the
 * latest frame.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Session;
import com.daldavik.model.Comment;
import com.daldavik.model.Task;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;

import org.lwjgl.glfw.GLFW;

/** Task comments dialog, loaded from /api/tasks/{id}/comments. */
public class CommentsScreen extends ScaledScreen {
    private final ScaledScreen parent;
    private final Task task;
    private final List<Comment> list = new ArrayList<>();
    /**
     * Each entry is {x, y, width, height, comment id} for one visible delete mark, cleared and
     * refilled on every render.
     */
    private final List<int[]> delHits = new ArrayList<>();
    private class_342 input;
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * Set while a post is in flight, so further Enter presses or clicks on send are ignored until
     * the response clears it.
     */
    private boolean busy;

    /**
     * The initial height of 240 is replaced in initVirtual before anything is drawn.
     */
    private int pX, pY, pW, pH = 240;
    private int listTop, listBottom;
    private double scroll;

    public CommentsScreen(ScaledScreen parent, Task task) {
        super(class_2561.method_43470("任务留言"));
        this.parent = parent;
        this.task = task;
    }

    @Override
    protected void initVirtual() {
        // Width is the screen width minus 16, clamped to 160..430; a screen 500 wide gives 430 and
        // pX = 35.
        pW = Math.max(160, Math.min(430, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(260, Math.max(170, field_22790 - 8));
        // Centres the panel but keeps a 4-pixel margin: on a screen 300 high, pH = 260 and pY =
        // min(150 - 130, 300 - 260 - 4) = 20.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        // The list runs from below the two header lines to 56 pixels above the panel bottom,
        // leaving room for the status line, the back button and the input row.
        listTop = pY + 30;
        listBottom = pY + pH - 56;

        input = new ChromeEditBox(field_22793, pX + 16, pY + pH - 30, Math.max(60, pW - 104), 18,
                class_2561.method_43470("留言"));
        input.method_1880(300);
        input.method_47404(class_2561.method_43470("写点什么…（最多 300 字）"));
        method_37063(input);
        method_37063(new ChromeButton(pX + pW - 16 - 72, pY + pH - 30, 72, 20,
                "发送", true, this::send));
        method_37063(new ChromeButton(pX + 16, pY + pH - 54, 56, 16,
                "返回", false, this::method_25419));
        // Until the response arrives the list is empty and the placeholder text is shown.
        reload();
    }

    private void reload() {
        Api.get("/api/tasks/" + task.id + "/comments", r -> {
            // On failure the existing list stays as it is and only the status line reports the
            // error.
            if (!r.ok) { status = r.message(); statusColor = Theme.RED; return; }
            List<Comment> fresh = new ArrayList<>();
            for (JsonElement el : r.array("comments")) {
                if (!el.isJsonObject()) continue;
                // Comments whose positive timestamp is at least 259,200,000 ms (3 days) old are
                // skipped; a timestamp of zero or less is kept.
                Comment cm = Comment.from(el.getAsJsonObject());
                // 3-day retention: hide comments older than that by the client clock.
                if (cm.ts > 0 && System.currentTimeMillis() - cm.ts >= 3L * 24 * 60 * 60 * 1000) continue;
                fresh.add(cm);
            }
            // The old list is replaced only after parsing finishes, and the view jumps back to the
            // top.
            list.clear();
            list.addAll(fresh);
            scroll = 0;
        });
    }

    private void send() {
        // Ignored while a post is pending or before initVirtual has created the box.
        if (busy || input == null) return;
        String text = input.method_1882().trim();
        if (text.isEmpty()) { status = "留言不能为空"; statusColor = Theme.RED; return; }
        // Rejects text containing <, >, &, a double or single quote, a backtick or a backslash
        // before anything is sent.
        if (text.matches(".*[<>&\"'`\\\\].*")) {
            status = "留言不能包含 < > & \" ' 等字符"; statusColor = Theme.RED; return;
        }
        busy = true;
        status = "发送中…"; statusColor = Theme.GOLD;
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        Api.post("/api/tasks/" + task.id + "/comments", body, r -> {
            // busy is cleared first so the user can retry after either outcome.
            busy = false;
            if (r.ok) {
                input.method_1852("");
                status = "已发送"; statusColor = Theme.GREEN;
                reload();
            } else {
                status = r.message(); statusColor = Theme.RED;
            }
        });
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 g, int mx, int my, float pt) {
        super.renderVirtual(g, mx, my, pt);
        g.method_25300(field_22793, "任务 #" + task.id + " 留言（" + list.size() + "）",
                field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        g.method_25300(field_22793, "留言仅保留 3 天，过期自动清除",
                field_22789 / 2, pY + 20, Theme.DIM2);

        // When the list is empty no hit regions exist, so no delete click can match.
        delHits.clear();
        if (list.isEmpty()) {
            g.method_25300(field_22793, "还没有留言", field_22789 / 2,
                    (listTop + listBottom) / 2, Theme.DIM2);
        } else {
            g.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
            // Rows start at the list top shifted up by the scroll offset and are clipped to the
            // list area.
            int draw = listTop - (int) scroll;
            for (Comment cm : list) {
                List<String> lines = Text.wrap(field_22793, cm.text, pW - 60);
                // A row is a 16-pixel header plus 10 per wrapped line, so a two-line comment is 36
                // high, followed by a 6-pixel gap.
                int h = 16 + lines.size() * 10;
                // Rows entirely outside the list area are not drawn but still advance draw, so the
                // rows after them stay in the right place.
                if (draw + h >= listTop && draw <= listBottom) {
                    // Avatar + author + time
                    Avatars.draw(g, cm.from, pX + 12, draw + 2, 14);
                    g.method_51433(field_22793, Text.trim(field_22793, cm.from, pW - 140),
                            pX + 32, draw + 2, Theme.GOLD_LIGHT, false);
                    String when = fmt(cm.ts);
                    g.method_51433(field_22793, when, pX + pW - 16 - field_22793.method_1727(when),
                            draw + 2, Theme.DIM2, false);
                    // Delete own comments
                    if (cm.from.equals(Session.name)) {
                        int dx = pX + pW - 22;
                        g.method_51433(field_22793, "\u00d7", dx, draw + 2, Theme.RED, false);
                        // The hit box starts 4 pixels left of the mark, spans 16 by 12 from the
                        // row top and carries the comment id used by the delete call.
                        delHits.add(new int[]{dx - 4, draw, 16, 12, cm.id});
                    }
                    int ty = draw + 14;
                    for (String ln : lines) {
                        g.method_51433(field_22793, ln, pX + 32, ty, Theme.WHITE, false);
                        ty += 10;
                    }
                }
                draw += h + 6;
            }
            g.method_44380();
        }
        if (!status.isEmpty())
            g.method_51433(field_22793, Text.trim(field_22793, status, pW - 120),
                    pX + 80, pY + pH - 46, statusColor, false);
    }

    private static String fmt(long ts) {
        // A non-positive timestamp shows no time; any other formats as month-day hour:minute in
        // the system time zone.
        if (ts <= 0) return "";
        LocalDateTime ldt = Instant.ofEpochMilli(ts)
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
        return String.format("%02d-%02d %02d:%02d", ldt.getMonthValue(), ldt.getDayOfMonth(),
                ldt.getHour(), ldt.getMinute());
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int button, boolean consumed) {
        // Only the left button is handled; the first hit box containing the point sends the delete
        // and consumes the click.
        if (button != 0) return false;
        for (int[] hit : delHits)
            if (mx >= hit[0] && mx <= hit[0] + hit[2] && my >= hit[1] && my <= hit[1] + hit[3]) {
                Api.delete("/api/comments/" + hit[4], r -> {
                    if (r.ok) { status = "已删除留言"; statusColor = Theme.GREEN; reload(); }
                    else { status = r.message(); statusColor = Theme.RED; }
                });
                return true;
            }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double deltaY) {
        int total = 0;
        // Uses the same row size as rendering: 16 header + lines×10 + 6 gap = 22 + lines×10.
        for (Comment cm : list) total += 22 + Text.wrap(field_22793, cm.text, pW - 60).size() * 10;
        int max = Math.max(0, total - (listBottom - listTop));
        if (max > 0) {
            // Each wheel step moves 20 pixels, clamped to 0..max; 300 pixels of content in a list
            // area 174 high gives a max of 126.
            scroll = Math.max(0, Math.min(max, scroll - deltaY * 20));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        // Enter sends only while the input box has focus; otherwise the key goes to the default
        // handling.
        if (key.comp_4795() == GLFW.GLFW_KEY_ENTER || key.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { // Enter
            if (input != null && input.method_25370()) { send(); return true; }
        }
        return super.method_25404(key);
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen, and the back button goes through this as well.
        field_22787.method_1507(parent);
    }
}
