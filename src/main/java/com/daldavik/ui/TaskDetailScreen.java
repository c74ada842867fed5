/*
 * Shows one task's fields, requirements and description in a panel, and builds a set of action
 * buttons from the task status, the logged-in user's role and two confirm flags. Each button
 * either opens another screen or sends a request through act, deleteTask or reload. These share
 * the busy flag, so only one request runs at a time. Their callbacks update the status text and
 * the held task, then rebuild the widgets so the buttons match the new state. initVirtual lays out
 * the buttons from the bottom up and sizes the description viewport from the rows used;
 * renderVirtual and onScrollVirtual then read the descTop, descBottom and descScroll it leaves
 * behind.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Economy;
import com.daldavik.ProofViewer;
import com.daldavik.Session;
import com.daldavik.TaskFieldDefs;
import com.daldavik.model.Tags;
import com.daldavik.model.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * 任务详情：完整字段 + 描述，按任务状态与当前用户权限动态出现操作按钮，
 * 以 POST 触达对应接口，操作成功后就地刷新。
 */
public class TaskDetailScreen extends ScaledScreen {

    private final class_437 parent;
    private Task task;
    /**
     * Message drawn just under the description viewport. Each request path sets it with a colour:
     * gold while pending, then green, red or dim.
     */
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * Set while a request is in flight; act, reload and deleteTask return at once while it is
     * true, so repeated clicks send nothing.
     */
    private boolean busy;
    /**
     * Two-click guards: the first click on 下架 or 取消发布 only sets the flag and rebuilds, which
     * relabels the button, and the second click calls deleteTask.
     */
    private boolean confirmDelete;
    private boolean confirmCancel;
    /**
     * Pixel offset into the combined meta and description lines; it is kept across rebuilds and
     * clamped again in initVirtual.
     */
    private int descScroll;
    private int descTop, descBottom;

    public TaskDetailScreen(class_437 parent, Task task) {
        super(class_2561.method_43470("任务详情"));
        this.parent = parent;
        this.task = task;
    }

    private int x1() { return 28; }
    private int x2() { return field_22789 - 28; }
    private int y1() { return 26; }
    private int y2() { return field_22790 - 26; }

    /**
     * Callback for the edit screen: it ignores null, swaps in the edited task and clears the
     * delete confirmation before rebuilding the buttons.
     */
    void updateTask(Task t) { if (t != null) { this.task = t; confirmDelete = false; method_41843(); } }

    /**
     * Tag set handed to the edit screen; a fresh empty Tags when this screen was not opened from a
     * BoardScreen.
     */
    Tags boardTags() {
        if (parent instanceof BoardScreen b) return b.tags();
        return new Tags();
    }

    /**
     * Shared by 下架 and 取消发布; sends a DELETE for the task id.
     */
    private void deleteTask() {
        if (busy) return;
        busy = true; status = "正在下架…"; statusColor = Theme.GOLD;
        Api.delete("/api/tasks/" + task.id, r -> {
            busy = false;
            // On failure, clear both confirm states and rebuild so the buttons read 下架 / 取消发布 again.
            if (!r.ok) { status = r.message(); statusColor = Theme.RED; confirmDelete = false; confirmCancel = false; method_41843(); return; }
            // On success the board behind is refreshed, when the parent is one, before returning
            // to it.
            if (parent instanceof BoardScreen b) b.refresh(true);
            field_22787.method_1507(parent);
        });
    }

    @Override
    protected void initVirtual() {
        // Windows narrower than 440 or shorter than 260 use narrower buttons and at most two per
        // row.
        boolean compact = field_22789 < 440 || field_22790 < 260;
        List<Action> actions = actions();
        int gap = 6, btnW = compact ? 78 : 92;
        // Buttons per row is the smaller of the mode cap and what fits in the panel less 20 px,
        // never under 1. At width 480: (424-20)/98 = 4. At width 400 in compact mode: (344-20)/84
        // = 3, capped to 2.
        int perRow = Math.max(1, Math.min(compact ? 2 : 4,
                (x2() - x1() - 20) / (btnW + gap)));
        // Ceiling division: 7 actions at 4 per row give 2 rows.
        int rows = (actions.size() + perRow - 1) / perRow;

        // 动作区受窗口约束 + 描述可视区最小高度；按钮过多时折叠末尾
        int maxActRows = Math.max(1, ((y2() - 26 - (y1() + 108)) / 24) + 1);
        if (rows > maxActRows) {
            // One row is allowed, plus one for each 24 px between y1+108 and the bottom row; at
            // height 300 that is (248-134)/24 + 1 = 5. When there are too many rows, keep
            // maxActRows*perRow-1 actions but at least one full row, e.g. 2 rows of 4 keep 7. The
            // dropped ones come off the end of the list, where 刷新 and 返回 sit.
            int cap = Math.max(perRow, maxActRows * perRow - 1);
            if (cap < actions.size()) {
                actions = new ArrayList<>(actions.subList(0, cap));
                rows = (actions.size() + perRow - 1) / perRow;
            }
        }
        // Rows stack upward from the bottom row at y2-26, each 24 px above the last, but never
        // above y1+40.
        int actTop = y2() - 26 - (rows - 1) * 24;
        if (actTop < y1() + 40) actTop = y1() + 40;

        int idx = 0;
        for (int r = 0; r < rows; r++) {
            int inRow = Math.min(perRow, actions.size() - r * perRow);
            int totalW = inRow * btnW + (inRow - 1) * gap;
            // Each row is centred on its own, so a short last row sits in the middle.
            int sx = (field_22789 - totalW) / 2;
            for (int c = 0; c < inRow; c++) {
                Action a = actions.get(idx++);
                // The lambda captures this Action, so each button runs the runnable it was built
                // with; labels stay fixed until the next rebuild.
                method_37063(class_4185.method_46430(class_2561.method_43470(a.label),
                        b -> a.run.run()).method_46434(sx, actTop + r * 24, btnW, 20).method_46431());
                sx += btnW + gap;
            }
        }
        // The viewport top sits 90 px above the panel bottom, held between y1+96 and y1+128. At
        // height 300, y2-90 = 184 is capped to 154; at height 200 it is raised to 122.
        descTop = Math.min(y1() + 128, Math.max(y1() + 96, y2() - 90));
        // Each extra button row takes 24 px off the viewport. The 46 px gap leaves room for the
        // status line drawn at descBottom + 8, 12 px above the top button row.
        descBottom = y2() - 46 - Math.max(0, rows - 1) * 24;
        // Keeps at least a 12 px viewport when many button rows squeeze it.
        if (descBottom < descTop + 12) descBottom = descTop + 12;
        // Clamps the kept scroll to the new overflow: 20 lines (200 px) in a 50 px viewport allow
        // up to 150.
        descScroll = Math.max(0, Math.min(descScroll,
                Math.max(0, (metaLines().size() + descLines().size()) * 10 - (descBottom - descTop))));
    }

    private List<String> descLines() {
        // A null or empty description shows a placeholder line; text wraps to the panel width less
        // 24 px.
        String d = (task.desc != null && !task.desc.isEmpty()) ? task.desc : "（无任务说明）";
        return Text.wrap(field_22793, d, x2() - x1() - 24);
    }

    /** 动作菜单 */
    private List<Action> actions() {
        List<Action> a = new ArrayList<>();
        String me = Session.name;
        // A null status becomes empty, so every status comparison below simply fails.
        String s = task.status == null ? "" : task.status;

        // Logged-out users see only login, proof if present, refresh and back, since every other
        // entry needs a session.
        if (!Session.isLoggedIn()) {
            a.add(new Action("登录", () -> field_22787.method_1507(new LoginScreen(this))));
        }
        if (Session.isLoggedIn() && "待接取".equals(s) && !task.issuedBy(me)) {
            a.add(new Action("接取任务", () -> act("/api/tasks/" + task.id + "/claim", "已接取任务，去吧！")));
        }
        if (Session.isLoggedIn() && !task.issuer.isEmpty() && !task.issuedBy(me)) {
            a.add(new Action("私聊发布人", () -> field_22787.method_1507(
                    new ComposeScreen(this, task.issuer, "关于任务 #" + task.id + "《" + task.title + "》"))));
        }
        if (Session.isLoggedIn() && "进行中".equals(s) && task.claimedBy(me)) {
            a.add(new Action("提交完成", () -> act("/api/tasks/" + task.id + "/submit-complete",
                    "已提交，等待发布人/管理员确认")));
            a.add(new Action("放弃任务", () -> act("/api/tasks/" + task.id + "/abandon",
                    "已放弃任务，任务回到待接取")));
        }
        if (Session.isLoggedIn() && "待确认完成".equals(s) && task.claimedBy(me)) {
            a.add(new Action("撤回提交", () -> act("/api/tasks/" + task.id + "/withdraw",
                    "已撤回，任务回到进行中")));
        }
        if (Session.isLoggedIn() && "待确认完成".equals(s) && task.issuedBy(me)) {
            a.add(new Action("确认完成", () -> act("/api/tasks/" + task.id + "/complete-by-publisher",
                    "已确认完成，贡献度已发放")));
            a.add(new Action("驳回完成", () -> act("/api/tasks/" + task.id + "/reject-by-publisher",
                    "已驳回，任务退回进行中")));
        }
        if (Session.isLoggedIn() && "待审批".equals(s) && Session.canManage(task.country)) {
            // The body is built along with the list, so it carries the task's contribAmount at
            // that moment; contribution fields are sent only when the amount is positive.
            JsonObject body = new JsonObject();
            if (task.contribAmount > 0) { body.addProperty("contribType", "普通贡献度"); body.addProperty("contribAmount", task.contribAmount); }
            a.add(new Action("同意发布", () -> act("/api/tasks/" + task.id + "/approve", body, "已同意发布")));
            a.add(new Action("审批驳回", () -> act("/api/tasks/" + task.id + "/reject", "已驳回该任务")));
        }
        // The publisher confirm needs issuedBy(me) and this manager confirm excludes it, so 确认完成
        // is never listed twice; the two hit different endpoints.
        if (Session.isLoggedIn() && ("进行中".equals(s) || "待确认完成".equals(s))
                && Session.canManage(task.country) && !task.issuedBy(me) && !task.claimedBy(me)) {
            a.add(new Action("确认完成", () -> act("/api/tasks/" + task.id + "/complete", "已确认完成，贡献度已发放")));
        }
        // Managers of the task's country may edit or remove any task not yet 已完成; the edit screen
        // reports back through updateTask.
        if (Session.isLoggedIn() && Session.canManage(task.country) && !"已完成".equals(s)) {
            a.add(new Action("编辑", () -> field_22787.method_1507(
                    new EditTaskScreen(this, task, boardTags(), this::updateTask))));
            a.add(new Action(confirmDelete ? "确认下架?" : "下架", () -> {
                if (confirmDelete) deleteTask();
                else { confirmDelete = true; status = "再次点击「确认下架?」将删除该任务"; statusColor = Theme.RED; method_41843(); }
            }));
        }
        // Counts as unaccepted only in 待接取 or 待审批 with no real accepter (null, empty or 待定).
        boolean notAccepted = ("待接取".equals(s) || "待审批".equals(s))
                && (task.accepter == null || task.accepter.isEmpty() || "待定".equals(task.accepter));
        if (Session.isLoggedIn() && task.issuedBy(me) && !"已完成".equals(s)) {
            a.add(new Action("续期+7天", () -> act("/api/tasks/" + task.id + "/extend", daysBody(7), "已续期 7 天")));
        }
        if (Session.isLoggedIn() && task.issuedBy(me) && "已完成".equals(s) && task.ratingScore == 0) {
            a.add(new Action("评价", () -> field_22787.method_1507(new RateScreen(this, task))));
        }
        // Issuers who are not managers cancel here; an issuer who manages the country sees 下架
        // instead, and both end in deleteTask.
        if (Session.isLoggedIn() && task.issuedBy(me) && notAccepted && !Session.canManage(task.country)) {
            a.add(new Action(confirmCancel ? "确认取消?" : "取消发布", () -> {
                if (confirmCancel) deleteTask();
                else { confirmCancel = true; status = "再次点击「确认取消?」将取消该任务"; statusColor = Theme.RED; method_41843(); }
            }));
        }
        if (task.hasProof) {
            a.add(new Action("查看证据", () -> ProofViewer.open(task.id)));
        }
        if (Session.isLoggedIn()) {
            a.add(new Action("留言", () -> field_22787.method_1507(new CommentsScreen(this, task))));
        }
        // Refresh and back are added for everyone, always last.
        a.add(new Action("刷新", this::reload));
        a.add(new Action("返回", this::method_25419));
        return a;
    }

    private static JsonObject daysBody(int days) {
        JsonObject o = new JsonObject(); o.addProperty("days", days); return o;
    }

    /**
     * Endpoints without parameters post an empty JSON object.
     */
    private void act(String path, String okMsg) { act(path, new JsonObject(), okMsg); }

    private void act(String path, JsonObject body, String okMsg) {
        if (busy) return;
        busy = true; status = "处理中…"; statusColor = Theme.GOLD;
        Api.post(path, body, r -> {
            busy = false;
            if (r.ok) {
                // If the reply carries the updated task, it replaces the held one; otherwise the
                // old copy stays and only the status changes.
                JsonObject t = r.object("task");
                if (t != null) task = Task.from(t);
                // Runs after the replacement, so payment uses the accepter and reward key of the
                // returned task; the completion callback does nothing.
                if (path.endsWith("/complete-by-publisher")) Economy.payAndTrack(task.id, task.title, task.accepter, BoardScreen.rewardKey(task), () -> {});
                status = okMsg; statusColor = Theme.GREEN;
                method_41843();
            } else {
                // Failure only shows the message; the buttons are not rebuilt.
                status = r.message(); statusColor = Theme.RED;
            }
        });
    }

    private void reload() {
        if (busy) return;
        busy = true; status = "正在刷新…"; statusColor = Theme.GOLD;
        Api.get("/api/tasks/" + task.id, r -> {
            busy = false;
            if (!r.ok) {
                status = r.message(); statusColor = Theme.RED;
                // A 404 means the task is gone, so return to the parent; other errors keep this
                // screen open.
                if (r.status == 404) field_22787.method_1507(parent);
                return;
            }
            if (r.json != null && r.json.has("task") && r.json.get("task").isJsonObject()) {
                task = Task.from(r.json.getAsJsonObject("task"));
                status = "已刷新"; statusColor = Theme.DIM;
                method_41843();
            } else {
                // A success reply without a task object is treated as a removed task and also
                // leaves the screen.
                status = "该任务已不存在或已取消"; statusColor = Theme.RED;
                field_22787.method_1507(parent);
            }
        });
    }

    // ---------- 渲染 ----------

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, x1(), y1(), x2(), y2());
        // Three-pixel stripe down the panel's left edge in the status colour.
        g.method_25294(x1(), y1(), x1() + 3, y2(), Theme.statusColor(task.status));
    }

    @Override
    public void renderVirtual(class_332 g, int mx, int my, float pt) {
        super.renderVirtual(g, mx, my, pt);
        int left = x1() + 14, right = x2() - 14;

        // 标题 + 状态
        g.method_51433(field_22793, "#" + task.id + "  " + Text.trim(field_22793, task.title, x2() - x1() - 110),
                left, y1() + 10, Theme.GOLD_LIGHT, true);
        // The title is trimmed to the panel width less 110 px, leaving room for the status pill on
        // the right.
        String stTxt = task.status == null ? "" : task.status;
        // The pill is the status text width plus 6 px padding on each side, right-aligned to the
        // content edge.
        int stW = field_22793.method_1727(stTxt) + 12;
        g.method_25294(right - stW, y1() + 8, right, y1() + 21, Theme.PILL_BG);
        g.method_51433(field_22793, stTxt, right - stW + 6, y1() + 11, Theme.statusColor(task.status), false);

        // 两列字段网格
        int clmW = (x2() - x1()) / 2;
        // The second column starts at the panel midpoint; field trims each value to half the panel
        // less 40 px so the columns do not overlap.
        int c1 = left, c2 = x1() + clmW;
        int y = y1() + 32, row = 12;
        field(g, "类型", task.type, c1, y); field(g, "级别", task.level, c2, y); y += row;
        field(g, "分类", task.category, c1, y); field(g, "国家", task.country, c2, y); y += row;
        field(g, "发布人", task.issuer, c1, y); field(g, "接取人", task.accepter.isEmpty() ? "待定" : task.accepter, c2, y); y += row;
        field(g, "奖励", task.reward, c1, y); field(g, "截止时间", task.deadline, c2, y); y += row;
        field(g, "贡献度", task.contribAmount > 0 ? "+" + task.contribAmount + " 点" : "无", c1, y);
        field(g, "联系QQ", task.qq, c2, y); y += row;
        field(g, "需要人数", task.need > 1 ? task.need + " 人" : "单人", c1, y);
        field(g, "接取截止", (task.claimBy != null && !task.claimBy.isEmpty()) ? task.claimBy : task.deadline, c2, y);
        // The collaborator row appears only for multi-person tasks or when helpers exist; y then
        // advances one more row, moving the separator and heading down.
        if (task.need > 1 || !task.helpers.isEmpty()) { y += row;
            field(g, "协作人", task.helpers.isEmpty() ? "（暂无协作人）" : String.join("、", task.helpers), c1, y); }

        // 任务要求（结构化 meta）+ 描述
        g.method_25294(left, y + 4, right, y + 5, Theme.LINE);   // 紧跟字段网格（有协作人行时下移一行）
        g.method_51433(field_22793, "任务说明", left, y + 10, Theme.GOLD, false);
        g.method_25294(x1() + 4, y + 21, x2() - 4, y + 22, Theme.LINE);
        // Everything drawn until the matching call after the loop is clipped to the viewport
        // between descTop and descBottom.
        g.method_44379(x1() + 4, descTop, x2() - 4, descBottom);
        List<String> lines = new ArrayList<>(metaLines());
        lines.addAll(descLines());
        // Lines start at descTop shifted up by the scroll offset, 10 px apart; only those
        // overlapping the viewport are drawn.
        int y0 = descTop - descScroll;
        for (String l : lines) {
            if (y0 + 10 >= descTop && y0 <= descBottom)
                g.method_51433(field_22793, l, left, y0, Theme.DIM, false);
            y0 += 10;
        }
        g.method_44380();

        // An empty status draws nothing; the text sits 8 px below the viewport.
        if (!status.isEmpty()) {
            g.method_51433(field_22793, status, x1() + 10, descBottom + 8, statusColor, false);
        }
    }

    /** 结构化任务要求（meta），用于详情展示；按区块计量的分类附带合计与预计总价 */
    private List<String> metaLines() {
        List<String> out = new ArrayList<>();
        // Without meta the list is empty, so the description starts at the viewport top with no
        // heading.
        if (task == null || task.meta == null || task.meta.isEmpty()) return out;
        out.add("── 任务要求 ──");
        // Per-chunk categories add the unit note and, when resolveChunks gives a positive count,
        // the total: 4 chunks print as 4 个区块（1024 格）. The price line appears only for a positive
        // total, with grouping, so 12345 shows as 12,345.
        if (TaskFieldDefs.perChunk(task.category)) {
            out.add("· 计量：1 区块 = 16×16 格（256 格）｜1 幅地图画 = 8×8 = 64 区块");
            Map<String, String> m = task.meta;
            int n = TaskFieldDefs.resolveChunks(m);
            if (n > 0) {
                out.add("· 合计：" + n + " 个区块（" + (n * 256) + " 格）");
                long total = TaskFieldDefs.priceOf(n, m.get("price"));
                if (total > 0) out.add("· 预计总价：" + String.format("%,d", total) + " 云币");
            }
        }
        // Known meta keys map to display labels and unknown keys show as the raw key; lines follow
        // the order of task.meta, not this table.
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("place", "地点"); labels.put("size", "尺寸"); labels.put("style", "风格");
        labels.put("ref", "参考/蓝图"); labels.put("mat", "材料谁出"); labels.put("done", "期望完工");
        labels.put("check", "验收标准"); labels.put("crop", "作物/动物"); labels.put("amount", "数量");
        labels.put("target", "目标"); labels.put("gear", "装备要求"); labels.put("risk", "风险说明");
        labels.put("loot", "战利品归属"); labels.put("from", "起点"); labels.put("to", "终点");
        labels.put("goods", "货物"); labels.put("route", "推荐路线"); labels.put("brief", "剧情/场景");
        labels.put("role", "角色要求"); labels.put("time", "时间"); labels.put("flow", "流程要点");
        for (Map.Entry<String, String> e : task.meta.entrySet()) {
            String label = labels.getOrDefault(e.getKey(), e.getKey());
            out.add("· " + label + "：" + e.getValue());
        }
        // A trailing blank line separates the requirements from the description.
        out.add("");
        return out;
    }

    private void field(class_332 g, String label, String value, int x, int y) {
        g.method_51433(field_22793, label, x, y, Theme.DIM2, false);
        // The value starts 4 px after the label; null or empty values show a dash.
        int lw = field_22793.method_1727(label) + 4;
        g.method_51433(field_22793, Text.trim(field_22793, value == null || value.isEmpty() ? "—" : value,
                (x2() - x1()) / 2 - 40), x + lw, y, Theme.WHITE, false);
    }

    // ---------- 滚动 ----------

    @Override
    protected boolean onScrollVirtual(double mx, double my, double dir) {
        // Uses the same overflow as the clamp in initVirtual; with nothing to scroll, the event is
        // not consumed.
        int max = Math.max(0, (metaLines().size() + descLines().size()) * 10 - (descBottom - descTop));
        // Each notch moves 18 px, and a positive dir scrolls up. From 0 with dir -1 the offset
        // becomes 18; it always stays within 0..max.
        if (max > 0) { descScroll = (int) Math.max(0, Math.min(max, descScroll - dir * 18)); return true; }
        return false;
    }

    /**
     * Label and handler pair; the list is rebuilt on every layout, so labels follow the confirm
     * flags.
     */
    private static final class Action {
        final String label; final Runnable run;
        Action(String l, Runnable r) { label = l; run = r; }
    }

    /**
     * Closing goes back to the parent screen; the 返回 action calls this too.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
