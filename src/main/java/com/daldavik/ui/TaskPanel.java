/*
 * Shows one selected task as a side panel and lets the user act on it. Each render pass lays out a
 * header, a tab strip, the content of the current tab and a row of action buttons, and records the
 * tab and button hit areas in tabRects and btns. click tests the mouse against those recorded
 * areas, so it depends on a render having run first. scroll is clamped by limits computed in the
 * last render. onAction turns a button id into a request through Api, or into a screen change. Its
 * callbacks write the status line and may ask the BoardScreen to refresh.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Economy;
import com.daldavik.ProofViewer;
import com.daldavik.Session;
import com.daldavik.model.Comment;
import com.daldavik.model.Task;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * 右侧任务面板：三个 tab（详情 / 留言 / 证据），底部按任务状态和当前用户身份渲染操作按钮。
 */
public final class TaskPanel {

    /**
     * The task being shown; null makes render show only the placeholder hint and register no
     * buttons.
     */
    private Task task;
    /**
     * Text for the bottom status line, which is hidden while empty; statusColor is set alongside
     * it at each assignment.
     */
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * Set while a request started by onAction is outstanding; onAction ignores every click until
     * the callback clears it.
     */
    private boolean busy;

    // 说明区滚动
    private int descScroll;
    /**
     * Largest descScroll in pixels, recomputed by each render of the details tab and used by
     * scroll() as its upper clamp.
     */
    private int descMaxScroll;

    // 放弃 / 驳回 / 取消发布 需要二次点击确认
    private String pendingDanger;
    /**
     * Time in milliseconds of the first click that armed pendingDanger, compared against the 3000
     * ms window in onAction.
     */
    private long pendingAt;

    // tab 区
    private int tab;                 // 0 详情 / 1 留言 / 2 证据
    /**
     * Comments for the current task, replaced as a whole by each successful loadComments reply.
     */
    private final List<Comment> comments = new ArrayList<>();
    /**
     * Set true before the request goes out, so repeated renders of the comment tab do not request
     * again while a reply is pending; a failed reply leaves it true.
     */
    private boolean commentsLoaded;
    /**
     * Pixel offset of the comment list, kept as a double because scroll() subtracts dy * 18
     * directly.
     */
    private double commentScroll;
    private int commentMaxScroll;    // 同 descMaxScroll：渲染时算出，scroll() 按它夹住
    /**
     * Each entry is {x, y, width}; both render and click use a fixed vertical hit band of y-2 to
     * y+14.
     */
    private final List<int[]> tabRects = new ArrayList<>(); // x,y,w

    public Task getTask() { return task; }

    /** 换任务时清零说明区滚动位置和状态提示 */
    public void setTask(Task t) {
        // Scroll, status, the loaded comments and an armed danger click reset only when the task
        // id changes or either side is null, so reselecting the same task keeps the description
        // scroll position.
        if (t == null || task == null || t.id != task.id) {
            descScroll = 0; descMaxScroll = 0; status = "";
            commentsLoaded = false; comments.clear(); commentScroll = 0; commentMaxScroll = 0; pendingDanger = null;
        }
        // The new object is stored even when the id matches, so fresh field values replace the old
        // ones without resetting the view.
        task = t;
    }

    /** 原地更新任务数据——不动 tab / 滚动，只换字段 */
    public void refresh(Task t) { task = t; }

    // ======================================================================
    // 渲染
    // ======================================================================

    private record Btn(String id, String label, int x, int y, int w, int h, boolean primary) {
        /**
         * Edges are inclusive, so a button of width w accepts w+1 pixel columns.
         */
        boolean hit(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }
    /**
     * Rebuilt from scratch at the start of every render, so click only sees buttons from the
     * latest frame.
     */
    private final List<Btn> btns = new ArrayList<>();

    public void render(class_332 g, class_327 f, int x, int y, int right, int bottom, int mx, int my) {
        btns.clear();
        if (task == null) {
            g.method_25300(f, "← 从左侧选一个任务", (x + right) / 2, (y + bottom) / 2, Theme.DIM2);
            return;
        }
        Chrome.panel(g, x, y, right, bottom);
        // The content area is inset 12 pixels on each side; pw is the width used for trimming and
        // wrapping below.
        int px = x + 12, rx = right - 12, pw = rx - px;

        // —— 标题 & 徽章 ——
        String st = task.status == null ? "" : task.status;
        // The title is trimmed to pw - badgeW - 10 so it stops short of the status badge, which is
        // placed against rx.
        int badgeW = f.method_1727(st) + 12;
        g.method_51433(f, Text.trim(f, task.title, pw - badgeW - 10), px, y + 8, Theme.GOLD_LIGHT, true);
        Chrome.badge(g, f, rx, y + 6, st, Theme.statusColor(task.status));

        // —— 任务编号 + 一句话元信息（一行讲完，省得行数太多把按钮挤没）——
        g.method_51433(f, Text.trim(f, "#" + task.id + "  " + task.metaLine(), pw), px, y + 24, Theme.DIM, false);

        // —— tabs ——
        int ty = y + 36;
        tabRects.clear();
        int tx = px;
        String[] tn = {"详情", "留言", "证据"};
        // The third tab only exists when the task has proof attached.
        int tabCount = task.hasProof ? 3 : 2;
        for (int i = 0; i < tabCount; i++) {
            // The width of the comment tab is measured with the count appended whenever comments
            // exist, e.g. with three comments it is measured as the label plus " 3".
            int w = tabWidth(f, i == 1 ? "留言" + (comments.size() > 0 ? " " + comments.size() : "") : tn[i]);
            tabRects.add(new int[] { tx, ty, w });
            // 留到画的时候再画文字，这里先只占位
            tx += w + 4;
        }
        // 画 tabs
        int cntCmt = tab == 1 ? comments.size() : 0;
        // The count is only added to the drawn label while tab 1 is active, but the width from the
        // loop above already reserves room for it.
        String[] tn2 = { "详情", "留言" + (cntCmt > 0 ? " " + cntCmt : ""), "证据" };
        for (int i = 0; i < tabRects.size(); i++) {
            int[] r = tabRects.get(i);
            boolean on = tab == i;
            // Same vertical band as the test in click(), so the hover highlight matches what a
            // click would select.
            boolean hit = mx >= r[0] && mx <= r[0] + r[2] && my >= ty - 2 && my <= ty + 14;
            g.method_51433(f, tn2[i], r[0] + 7, ty + 2, on ? Theme.GOLD_LIGHT : hit ? Theme.GOLD : Theme.DIM, false);
            // The active tab gets a 2-pixel underline in GOLD; a hovered inactive tab gets a
            // 1-pixel line in LINE.
            if (on) g.method_25294(r[0] + 2, ty + 13, r[0] + r[2] - 1, ty + 15, Theme.GOLD);
            else if (hit) g.method_25294(r[0] + 2, ty + 13, r[0] + r[2] - 1, ty + 14, Theme.LINE);
        }

        // —— tab 内容区 ——
        // 内容区下边界在 bottom-52，下面留给按钮区和状态行
        int cy = y + 52;
        // Tab content runs from y+52 to bottom-52; the 52 pixels below it hold the button row at
        // bottom-40 and the status line at bottom-12.
        int contentBottom = bottom - 52;
        if (tab == 1) {
            // Comments are fetched lazily, the first time the comment tab is rendered for a task.
            if (!commentsLoaded) loadComments();
            if (comments.isEmpty()) {
                g.method_51433(f, "还没有留言", px, cy + 2, Theme.DIM2, false);
            } else {
                // This call and the one at 141 bracket the comment drawing with bounds x+4 to
                // right-4 and cy to contentBottom-4.
                g.method_44379(x + 4, cy, right - 4, contentBottom - 4);
                // yy starts above cy by the scroll offset, so scrolling shifts every entry up.
                int yy = cy - (int) commentScroll;
                for (Comment c : comments) {
                    List<String> wrapped = Text.wrap(f, c.text, pw - 8);
                    // Each entry is a 12-pixel header, 10 pixels per wrapped line and 4 pixels of
                    // spacing; three wrapped lines give 12 + 30 + 4 = 46.
                    int bodyH = 12 + wrapped.size() * 10 + 4;
                    // Only entries overlapping the visible band are drawn, but yy advances for
                    // every entry so the total height is known afterwards.
                    if (yy + bodyH >= cy && yy <= contentBottom - 4) {
                        g.method_51433(f, Text.trim(f, c.from, pw - 60), px, yy, Theme.GOLD_LIGHT, false);
                        String when = fmt(c.ts);
                        // The timestamp is right-aligned so that it ends at rx.
                        g.method_51433(f, when, rx - f.method_1727(when), yy, Theme.DIM2, false);
                        int ly = yy + 12;
                        for (String l : wrapped) { g.method_51433(f, l, px, ly, Theme.WHITE, false); ly += 10; }
                    }
                    yy += bodyH;
                }
                // yy + commentScroll is where the list would end unscrolled, so the limit is the
                // overflow; e.g. a list ending at 250 with a visible bottom of 200 allows 50
                // pixels of scroll.
                commentMaxScroll = Math.max(0, yy + (int) commentScroll - (contentBottom - 4));
                g.method_44380();
            }
        } else if (tab == 2) {
            // 证据：提示点按钮看
            g.method_51433(f, "该任务提交完成时附带了截图证据", px, cy + 2, Theme.DIM, false);
            g.method_51433(f, "点下方「查看证据」用系统看图打开", px, cy + 14, Theme.DIM2, false);
        } else {
            // The two fields of each row split pw into halves, with a divider near the middle.
            int colW = pw / 2;
            int y0 = cy;
            g.method_25294(px + colW - 6, y0 - 2, px + colW - 5, y0 + 24, Theme.LINE);
            // 发布方：用户名 + 网络余额（懒加载，拿到后自然出现）
            Economy.enqueue(task.issuer);
            long bal = Economy.balanceOf(task.issuer);
            field(g, f, "发布", task.issuer + (bal >= 0 ? "（余额 " + String.format("%,d", bal) + "）" : ""), px, y0);
            field(g, f, "接取", task.accepter.isEmpty() ? "待定" : task.accepter, px + colW, y0, colW);
            y0 += 12;
            field(g, f, "奖励", task.reward, px, y0);
            field(g, f, "截止", task.deadline, px + colW, y0, colW);
            y0 += 16;
            // 说明区：占到内容区下边界，内容被裁切在里面
            g.method_25294(px, y0 - 5, rx, y0 - 4, Theme.LINE);
            g.method_44379(x + 4, y0, right - 4, contentBottom - 4);
            List<String> lines = Text.wrap(f, task.desc != null && !task.desc.isEmpty() ? task.desc : "（无任务说明）", pw);
            // visible is the height of the description band. For example, 20 wrapped lines (200
            // pixels) in a 120-pixel band give descMaxScroll = 80.
            int visible = (contentBottom - 4) - y0;
            descMaxScroll = Math.max(0, lines.size() * 10 - visible);
            int yy = y0 - descScroll;
            for (String l : lines) {
                // Lines outside the band are skipped, but yy still steps 10 pixels per line to
                // keep positions consistent.
                if (yy + 10 >= y0 && yy <= contentBottom - 4) g.method_51433(f, l, px, yy, Theme.DIM, false);
                yy += 10;
            }
            g.method_44380();
            // 评分画在说明区下面（裁切区外）
            if (task.ratingScore > 0) {
                String cmt = (task.ratingText != null && !task.ratingText.isEmpty()) ? "：" + Text.trim(f, task.ratingText, pw - 70) : "";
                g.method_51433(f, "评价 " + task.ratingScore + " 星" + cmt, px, contentBottom - 12, Theme.GOLD_LIGHT, false);
            }
        }

        // —— 操作按钮 ——
        //    tab=详情：该状态该用户可用的业务动作（接取/提交/审批…）
        //    tab=留言：只给留言相关的
        //    tab=证据：只给证据相关的
        List<Action> acts;
        // The comment and proof tabs get their own fixed buttons; only the details tab uses the
        // status-driven list from actions().
        if (tab == 1) {
            acts = new ArrayList<>();
            acts.add(new Action("writeComment", "写留言", true, false));
            acts.add(new Action("reloadComments", "刷新留言", false, false));
        } else if (tab == 2) {
            acts = new ArrayList<>();
            acts.add(new Action("proof", "查看证据", true, false));
            acts.add(new Action("pin", BoardScreen.isPinned(task.id) ? "取消置顶" : "置顶", false, false));
        } else {
            acts = actions();
        }
        // 一行最多 3 个按钮，超出的截断并追加「更多…」入口
        int maxBtns = 3;
        // Past three actions, the first three are kept and a fourth "detail" button is added, so
        // at most four buttons are shown; e.g. six actions become three plus "more".
        if (acts.size() > maxBtns) {
            acts = new ArrayList<>(acts.subList(0, maxBtns));
            acts.add(new Action("detail", "更多…", false, false));
        }
        // Buttons share pw - 8 evenly, capped at 96 each. With pw = 300, four buttons get 292 / 4
        // = 73 pixels. Two buttons would get 146, which the cap cuts to 96.
        int bw = Math.min(96, (pw - 8) / Math.max(1, acts.size())), gap = 4;
        for (int i = 0; i < acts.size(); i++) {
            Action a = acts.get(i);
            int bx = px + i * (bw + gap), by = bottom - 40;
            boolean hit = mx >= bx && mx <= bx + bw && my >= by && my <= by + 18;
            boolean primary = a.primary;
            // Danger actions pass Theme.RED and the others pass 0.
            Chrome.button(g, f, bx, by, bw, 18, a.label, hit, primary, a.danger ? Theme.RED : 0);
            // The recorded geometry is what click() tests, so drawing and hit testing cannot drift
            // apart.
            btns.add(new Btn(a.id, a.label, bx, by, bw, 18, primary));
        }
        if (!status.isEmpty())
            g.method_51433(f, Text.trim(f, status, pw), px, bottom - 12, statusColor, false);
    }

    /**
     * The 14 pixels of padding pair with the label offset of r[0] + 7 in render, leaving 7 pixels
     * on each side.
     */
    private static int tabWidth(class_327 f, String label) { return f.method_1727(label) + 14; }

    private static String fmt(long ms) {
        // A non-positive timestamp shows as an empty string instead of an epoch date.
        if (ms <= 0) return "";
        LocalDateTime d = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Gives month-day hour:minute in the system time zone, with no year.
        return String.format("%02d-%02d %02d:%02d", d.getMonthValue(), d.getDayOfMonth(), d.getHour(), d.getMinute());
    }

    private void loadComments() {
        commentsLoaded = true;
        // The id is captured now so that the reply can be checked against whichever task is shown
        // when it arrives.
        final int forId = task.id;
        Api.get("/api/tasks/" + task.id + "/comments", res -> {
            // A reply for a task no longer shown is dropped; the shown task fetches its own.
            if (!res.ok || task == null || task.id != forId) return;
            List<Comment> fresh = new ArrayList<>();
            // Elements that are not JSON objects are skipped instead of failing the whole list.
            for (JsonElement e : res.array("comments"))
                if (e.isJsonObject()) fresh.add(Comment.from(e.getAsJsonObject()));
            comments.clear(); comments.addAll(fresh);
        });
    }

    /**
     * A width of 0 means no column limit; the overload below then allows a fixed 120 pixels for
     * the value.
     */
    private void field(class_332 g, class_327 f, String label, String value, int x, int y) { field(g, f, label, value, x, y, 0); }
    private void field(class_332 g, class_327 f, String label, String value, int x, int y, int w) {
        g.method_51433(f, label, x, y, Theme.DIM2, false);
        int lw = f.method_1727(label) + 4, vx = x + lw;
        // With a column width, the value gets what is left after the label and 6 pixels, never
        // less than 20; a null or empty value shows a dash.
        int room = w > 0 ? w - lw - 6 : 120;
        g.method_51433(f, Text.trim(f, value == null || value.isEmpty() ? "—" : value, Math.max(20, room)), vx, y, Theme.WHITE, false);
    }

    /**
     * Names the pending action in the confirmation prompt; ids without a case get a generic label.
     */
    private static String dangerLabel(String id) {
        return switch (id) {
            case "abandon" -> "放弃任务";
            case "reject" -> "审批驳回";
            case "pubReject" -> "驳回提交";
            case "cancel" -> "取消发布";
            default -> "该操作";
        };
    }

    // ----------------------------------------------------------------------
    // 按钮清单：按任务状态和当前用户身份给动作
    // ----------------------------------------------------------------------

    private record Action(String id, String label, boolean primary, boolean danger) {}

    /**
     * Builds the details-tab actions from the task status and the session user's relation to the
     * task. Status-flow actions are added first and generic ones after, so the cut at 305 drops
     * from the end.
     */
    private List<Action> actions() {
        List<Action> a = new ArrayList<>();
        String me = Session.name;
        String st = task.status == null ? "" : task.status;

        // —— 业务动作（业务流转先来）——
        if (Session.isLoggedIn() && "待接取".equals(st) && !task.issuedBy(me)) a.add(new Action("claim", "接取任务", true, false));
        if (Session.isLoggedIn() && "进行中".equals(st) && task.claimedBy(me)) {
            a.add(new Action("submit", "提交完成", true, false));
            a.add(new Action("abandon", "放弃", false, true));
        }
        if (Session.isLoggedIn() && "待确认完成".equals(st) && task.claimedBy(me)) a.add(new Action("withdraw", "撤回提交", false, false));
        if (Session.isLoggedIn() && "待确认完成".equals(st) && task.issuedBy(me)) {
            a.add(new Action("pubDone", "确认完成", true, false));
            a.add(new Action("pubReject", "驳回", false, true));
        }
        if (Session.isLoggedIn() && "待审批".equals(st) && Session.canManage(task.country)) {
            a.add(new Action("approve", "同意发布", true, false));
            a.add(new Action("reject", "审批驳回", false, true));
        }
        // Managers of the task's country can confirm completion directly, but only when they are
        // neither the issuer nor the claimant.
        if (Session.isLoggedIn() && ("进行中".equals(st) || "待确认完成".equals(st)) && Session.canManage(task.country) && !task.issuedBy(me) && !task.claimedBy(me))
            a.add(new Action("complete", "确认完成", true, false));
        // Managers may edit in any status except completed.
        if (Session.isLoggedIn() && Session.canManage(task.country) && !"已完成".equals(st))
            a.add(new Action("edit", "编辑", false, false));
        // 证据：有证据时可点查看
        if (task.hasProof) a.add(new Action("proof", "查看证据", false, false));
        // —— 通用动作（不依赖状态）——
        a.add(new Action("pin", BoardScreen.isPinned(task.id) ? "取消置顶" : "置顶", false, false));
        // Private messaging is offered only when there is an issuer name and it is not the current
        // user.
        if (Session.isLoggedIn() && !task.issuer.isEmpty() && !task.issuedBy(me))
            a.add(new Action("pm", "私聊", false, false));
        // 续期：未完成的任务都允许发布人延期
        if (Session.isLoggedIn() && task.issuedBy(me) && !"已完成".equals(st))
            a.add(new Action("extend", "续期+7天", false, false));
        // 评价：已完成且还没评过
        if (Session.isLoggedIn() && task.issuedBy(me) && "已完成".equals(st) && task.ratingScore == 0)
            a.add(new Action("rate", "评价", false, false));
        // 取消发布：待接取/待审批且还没人接，且发布人不是管理员
        boolean unclaimed = "待接取".equals(st) || "待审批".equals(st);
        // No accepter covers null, empty, and the placeholder text that render also shows for an
        // empty accepter.
        boolean noAccepter = task.accepter == null || task.accepter.isEmpty() || "待定".equals(task.accepter);
        // Issuers who can manage the task's country are not offered cancel here.
        if (Session.isLoggedIn() && task.issuedBy(me) && unclaimed && noAccepter && !Session.canManage(task.country))
            a.add(new Action("cancel", "取消发布", false, true));
        // 关闭任务：进行中/待确认完成时由发布人执行
        boolean canClose = "进行中".equals(st) || "待确认完成".equals(st);
        if (Session.isLoggedIn() && canClose && task.issuedBy(me)) a.add(new Action("close", "关闭任务", false, true));
        a.add(new Action("detail", "完整详情", false, false));
        // 最多保留 6 个
        while (a.size() > 6) a.remove(a.size() - 1);
        return a;
    }

    // ======================================================================
    // 交互
    // ======================================================================

    public boolean click(double mx, double my, BoardScreen screen) {
        // Tabs are tested before buttons. indexOf matches the same array instance, which yields
        // its tab index.
        for (int[] r : tabRects)
            if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] - 2 && my <= r[1] + 14) { tab = tabRects.indexOf(r); return true; }
        // Tests the buttons recorded by the last render.
        for (Btn b : btns) {
            if (b.hit(mx, my)) { onAction(b.id, screen); return true; }
        }
        // False lets the caller pass the click elsewhere.
        return false;
    }

    /**
     * Without a task there is nothing to scroll, so the event is not consumed.
     */
    public boolean scroll(double dy) {
        if (task == null) return false;
        // Each unit of dy moves 18 pixels; a positive dy lowers the offset, and the result is
        // clamped to 0..commentMaxScroll.
        if (tab == 1) { commentScroll = Math.min(commentMaxScroll, Math.max(0, commentScroll - dy * 18)); return true; }
        // Every tab other than 1 moves the description offset.
        descScroll = (int) Math.min(descMaxScroll, Math.max(0, descScroll - dy * 18));
        return true;
    }

    /**
     * Dispatches a button id. Actions that need a request either post through the shared path at
     * the end or send their own request and return.
     */
    private void onAction(String id, BoardScreen screen) {
        if (busy) return;
        // 危险动作二次点击确认（3 秒内再点一次）
        if (id.equals("abandon") || id.equals("reject") || id.equals("pubReject") || id.equals("cancel")) {
            long now = System.currentTimeMillis();
            if (!id.equals(pendingDanger) || now - pendingAt > 3000) {
                pendingDanger = id; pendingAt = now;
                status = "再点一次确认「" + dangerLabel(id) + "」"; statusColor = Theme.RED;
                return;
            }
            // Cleared so that a third click has to arm again.
            pendingDanger = null;
        }
        // Callbacks use acted for the task they act on, because the panel may have switched to
        // another task by the time the reply arrives.
        final Task acted = task;   // 回调回来时面板可能已换了任务：结果只记在这个任务上
        // needPost stays null for actions handled inside the switch; those return before the
        // shared request.
        String needPost = null;
        String okMsg = null;
        JsonObject body = new JsonObject();

        // 普通状态流转动作只记下 POST 路径和成功提示，统一在下面发送
        switch (id) {
            case "claim" -> { needPost = "/api/tasks/" + task.id + "/claim"; okMsg = "已接取任务"; }
            case "submit" -> { needPost = "/api/tasks/" + task.id + "/submit-complete"; okMsg = "已提交，等待确认"; }
            case "abandon" -> { needPost = "/api/tasks/" + task.id + "/abandon"; okMsg = "已放弃任务"; }
            case "withdraw" -> { needPost = "/api/tasks/" + task.id + "/withdraw"; okMsg = "已撤回"; }
            case "pubDone" -> { needPost = "/api/tasks/" + task.id + "/complete-by-publisher"; okMsg = "已确认完成"; }
            case "pubReject" -> { needPost = "/api/tasks/" + task.id + "/reject-by-publisher"; okMsg = "已驳回"; }
            case "approve" -> {
                needPost = "/api/tasks/" + task.id + "/approve"; okMsg = "已同意发布";
                // 任务带有贡献度时一并提交
                if (task.contribAmount > 0) {
                    body.addProperty("contribType", "普通贡献度");
                    body.addProperty("contribAmount", task.contribAmount);
                }
            }
            case "reject" -> { needPost = "/api/tasks/" + task.id + "/reject"; okMsg = "已驳回"; }
            case "complete" -> { needPost = "/api/tasks/" + task.id + "/complete"; okMsg = "已确认完成"; }
            case "close" -> {
                // 关闭任务：带默认 reason 单独请求，成功后刷新列表
                busy = true;
                status = "关闭中…"; statusColor = Theme.GOLD;
                body.addProperty("reason", "发布人关闭");
                // Unlike the shared path, success here only refreshes the list and does not
                // replace the panel's task.
                Api.post("/api/tasks/" + task.id + "/close", body, res -> {
                    busy = false;
                    if (res.ok) {
                        status = "任务已关闭"; statusColor = Theme.GREEN;
                        if (screen != null) screen.refresh(true);
                    } else {
                        status = res.message(); statusColor = Theme.RED;
                    }
                });
                return;
            }
            case "cancel" -> {
                // 取消发布：直接 DELETE 任务
                busy = true;
                status = "取消中…"; statusColor = Theme.GOLD;
                // On success, the list is refreshed and the screen is told the acted-on id is
                // gone.
                Api.delete("/api/tasks/" + task.id, res -> {
                    busy = false;
                    if (res.ok) {
                        status = "已取消发布"; statusColor = Theme.GREEN;
                        if (screen != null) { screen.refresh(true); screen.onTaskGone(acted.id); }
                    } else {
                        status = res.message(); statusColor = Theme.RED;
                    }
                });
                return;
            }
            case "edit" -> { if (screen != null) screen.openEditFor(task); return; }
            case "writeComment" -> {
                // 弹专用留言对话框
                class_310.method_1551().method_1507(new CommentsScreen(screen, task));
                // Marked unloaded so that the next render of the comment tab fetches again after
                // the dialog closes.
                commentsLoaded = false; // 发完回来再拉一次
                return;
            }
            // The fetch starts immediately, and the status reports the refresh before any reply
            // arrives.
            case "reloadComments" -> { commentsLoaded = false; loadComments(); status = "留言已刷新"; statusColor = Theme.DIM; return; }
            case "comment" -> {
                // Opens the same dialog as writeComment but only when a screen is present, and
                // leaves the loaded comments as they are.
                if (screen != null) class_310.method_1551().method_1507(new CommentsScreen(screen, task));
                return;
            }
            case "proof" -> {
                // 交给 ProofViewer 读取证据并打开
                ProofViewer.open(task.id);
                status = "正在读取证据…"; statusColor = Theme.GOLD;
                return;
            }
            // The status is read back after the toggle, so it reports the new pin state.
            case "pin" -> { BoardScreen.togglePin(task.id); if (screen != null) screen.refresh(true); status = BoardScreen.isPinned(task.id) ? "已置顶" : "已取消置顶"; statusColor = Theme.GREEN; return; }
            case "pm" -> {
                // 打开私信写页，收件人预填为发布方（task.issuer），正文预填引用一行
                if (screen != null) screen.openCompose(task.issuer, "关于任务 #" + task.id + "《" + task.title + "》");
                return;
            }
            case "extend" -> {
                // 续期 7 天
                busy = true; status = "续期中…"; statusColor = Theme.GOLD;
                // Always asks for exactly 7 days.
                JsonObject eb = new JsonObject(); eb.addProperty("days", 7);
                Api.post("/api/tasks/" + task.id + "/extend", eb, res -> {
                    busy = false;
                    if (res.ok) { status = "已续期 7 天（若已过期会自动重新上架）"; statusColor = Theme.GREEN; if (screen != null) screen.refresh(true); }
                    else { status = res.message(); statusColor = Theme.RED; }
                });
                return;
            }
            case "rate" -> { class_310.method_1551().method_1507(new RateScreen(screen, task)); return; }
            case "detail" -> { if (screen != null) screen.openDetailFor(task); return; }
        }
        // Ids that match no case end here without any request.
        if (needPost == null) return;
        // Set before posting so that clicks during the request are dropped by the check at 330.
        busy = true;
        status = "处理中…"; statusColor = Theme.GOLD;
        final String path = needPost;
        final String msg = okMsg;
        Api.post(path, body, res -> {
                busy = false;
                if (res.ok) {
                    JsonObject t = res.object("task");
                    // If the response has no task object, the current task is kept and the acted-on
                    // one stands in below. The panel takes the new task only while it still shows
                    // that task. The list refresh still runs.
                    Task done = t != null ? Task.from(t) : acted;
                    if (t != null && task != null && task.id == done.id) task = done;
                    // Completing as publisher also calls Economy.payAndTrack with the task's
                    // accepter and its reward key; the completion callback does nothing.
                    if (id.equals("pubDone")) Economy.payAndTrack(done.id, done.title, done.accepter, BoardScreen.rewardKey(done), () -> {});
                    status = msg; statusColor = Theme.GREEN;
                    if (screen != null) {
                        screen.refresh(true);
                        // 接取成功后自动打开给发布方的私信
                        if (id.equals("claim") && !done.issuer.isEmpty())
                            screen.openCompose(done.issuer, "我接取了任务 #" + done.id + "《" + done.title + "》，有问题随时沟通～");
                    }
                } else {
                    // On failure the server message replaces the "processing" text and the task is
                    // left unchanged.
                    status = res.message(); statusColor = Theme.RED;
                }
        });
    }
}
