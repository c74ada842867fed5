/*
 * Builds the form for posting a task, whose lower half changes with the chosen category. Each
 * category's extra fields come from TaskFieldDefs and are kept in metaDraft. Free-text fields use
 * edit boxes, and option fields are drawn as rows that open a popup list. Any change that alters
 * which widgets exist sets needRebuild, and renderVirtual then rebuilds the whole layout through
 * initVirtual. Before that, snapshot() copies the typed title, reward, deadline and QQ into the
 * keep* fields so the new boxes can be refilled. submit() checks the form, folds metaDraft into a
 * "label：value；" summary and POSTs it with the other fields to /api/tasks.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Economy;
import com.daldavik.Json;
import com.daldavik.Session;
import com.daldavik.TaskFieldDefs;
import com.daldavik.model.Tags;
import com.daldavik.model.Task;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/**
 * 发布任务。核心：**按分类出不同字段**（{@link TaskFieldDefs}），选啥分类就填啥，
 * 拼成「标签：值；」进 meta；肉体奴隶另加「区块数」，自动算奖励 = 区块数 × 单价。
 */
public class PostTaskScreen extends ScaledScreen {

    /**
     * Screen to return to on cancel or success; after a successful post it is also told the result
     * and refreshed.
     */
    private final BoardScreen board;
    private final Tags tags;

    /**
     * Filled once in the constructor: Session.taskTypes when it has entries, otherwise the single
     * "成员任务".
     */
    private final List<String> typeOptions = new ArrayList<>();
    private final List<String> levelOptions;
    private final List<String> categoryOptions;
    private final List<String> countryOptions;

    /**
     * Both start at index 0 of their option lists; each click of the type or level button replaces
     * the value with Tags.next's result.
     */
    private String type, level;
    private String category = "无";
    private String country = "无";

    /**
     * "无" means no contribution is sent; "1" to "5" are parsed as the contribAmount in submit.
     */
    private final List<String> contribOptions = new ArrayList<>();
    private String contrib = "无";
    /**
     * People needed; the button steps it 1→10 and then back to 1.
     */
    private int need = 1;

    /**
     * Insertion-ordered, so the meta object sent to the server keeps the order in which fields
     * were first filled. The template button and a category change replace or clear it.
     */
    private final Map<String, String> metaDraft = new LinkedHashMap<>(); // 已填的分类字段(含 work/payType 等规则值)

    // allDefs 为当前分类的全部字段，shownDefs 为套了当前规则后的字段（shownCount 再限制条数能塞下面板）
    private final List<TaskFieldDefs.F> allDefs = new ArrayList<>();
    /**
     * Rebuilt on every initVirtual from filterDefs(); only the first shownCount entries get rows
     * on the panel.
     */
    private final List<TaskFieldDefs.F> shownDefs = new ArrayList<>();
    /**
     * Boxes are created only for fields without options; option fields have no widget and are
     * drawn by renderVirtual.
     */
    private final List<class_342> metaBoxes = new ArrayList<>();        // 仅自由文本
    /**
     * di indexes shownDefs; the list is cleared and refilled every frame, so clicks test the
     * previous frame's geometry.
     */
    private final List<int[]> metaSelHits = new ArrayList<>();          // 选择字段整行可点 {x,y,w,h, idx}
    private final List<int[]> metaOpenHits = new ArrayList<>();         // 弹窗选项 {x,y,w,h, val(0=空/1..n=选项)}
    /**
     * Also reset to -1 on each rebuild, so a rebuild closes any open popup.
     */
    private int metaOpenIdx = -1;                                       // 当前展开的选择字段下标，-1=无

    /**
     * Null whenever the category has no field definitions; submit checks this before reading them.
     */
    private class_342 titleField;
    private class_342 rewardField;
    private class_342 deadlineField;
    private class_342 qqField;

    // 从我最近发布的任务里挑一条当模板套用（"套用最近发布"），不必每次从零填
    private final List<Task> templates = new ArrayList<>();
    /**
     * -1 until the first template is applied; applyTemplate then steps it 0,1,…,size-1 and wraps.
     */
    private int tplIndex = -1;

    /**
     * Null means nothing was snapshotted, and the new box keeps its default (for example today+7
     * for the deadline).
     */
    private String keepTitle, keepReward, keepDeadline, keepQq;      // 重建时保留表单值

    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * Set while a POST is in flight so repeated submit clicks do nothing until the response resets
     * it.
     */
    private boolean busy;
    /**
     * Raised by buttons and callbacks instead of rebuilding right away; the next renderVirtual
     * clears it and rebuilds.
     */
    private boolean needRebuild;

    /**
     * Panel rectangle computed in initVirtual and reused by the render and click code.
     */
    private int pX, pY, pW, pH;
    /**
     * fieldTop/fieldBottom bound the area for category fields; shownCount is how many of shownDefs
     * fit into it.
     */
    private int fieldTop, fieldBottom, shownCount;

    public PostTaskScreen(BoardScreen board, Tags tags) {
        super(class_2561.method_43470("发布任务"));
        this.board = board;
        this.tags = tags;
        // A null or empty server list falls back to one built-in type, so typeOptions.get(0) below
        // always has an entry.
        if (Session.taskTypes != null && !Session.taskTypes.isEmpty()) typeOptions.addAll(Session.taskTypes);
        else typeOptions.add("成员任务");
        // Copied into a new list so index 0 exists even when the tag source has no levels.
        levelOptions = tags.levels.isEmpty() ? new ArrayList<>(List.of("简单")) : new ArrayList<>(tags.levels);
        categoryOptions = Tags.withAll(tags.categories);
        // Whatever Tags.withAll places at index 0 is replaced with "无", the starting value of
        // category. submit is refused while the category has no fields.
        categoryOptions.set(0, "无");   // 顶栏用"无"代"全部"；未选分类不允许发布（见 submit）
        countryOptions = Tags.withAll(tags.countryNames());
        countryOptions.set(0, "无");
        contribOptions.add("无");
        // Without contribNormal the only choice is "无", so no contribution fields are ever sent.
        if (Session.contribNormal) for (int i = 1; i <= 5; i++) contribOptions.add(String.valueOf(i));
        type = typeOptions.get(0);
        level = levelOptions.get(0);
    }

    @Override
    protected void initVirtual() {
        // Asks Economy to refresh so the balance check in submit has a figure to compare against.
        Economy.request();
        // Width is clamped to 250–400. With a 600-wide screen: min(400, max(250, 584)) = 400, and
        // pX = (600-400)/2 = 100.
        pW = Math.min(400, Math.max(250, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(470, Math.max(300, field_22790 - 8));
        // Height 300 gives pH = min(470, max(300, 292)) = 300 and pY = max(4, min(150-150,
        // 300-300-4)) = 4. This keeps a 4 px margin top and bottom where possible.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        // Two columns with a 12 px gap: for pW = 400, half = (400-44)/2 = 178, lx = pX+16 and rx =
        // lx+190.
        int half = (pW - 44) / 2, lx = pX + 16, rx = lx + half + 12, ry = pY + 26;
        method_37063(class_4185.method_46430(
                class_2561.method_43470("类型: " + type), b -> { type = Tags.next(typeOptions, type); b.method_25355(class_2561.method_43470("类型: " + type)); }).method_46434(lx, ry, half, 20).method_46431());
        method_37063(class_4185.method_46430(
                class_2561.method_43470("级别: " + level), b -> { level = Tags.next(levelOptions, level); b.method_25355(class_2561.method_43470("级别: " + level)); }).method_46434(rx, ry, half, 20).method_46431());
        method_37063(class_4185.method_46430(
                class_2561.method_43470("分类: " + category), b -> {
                    category = Tags.next(categoryOptions, category);
                    b.method_25355(class_2561.method_43470("分类: " + category));
                    // The snapshot must run before the fields are cleared, and metaDraft is
                    // emptied because the new category has different keys.
                    snapshot(); metaDraft.clear();
                    // 切大类时清掉与大类绑定的值（如面议），别把上个大类的内容带过去
                    if ("面议".equals(keepReward)) keepReward = "";
                    needRebuild = true;                          // 分类变 → 字段全变，重建
                }).method_46434(lx, ry + 26, half, 20).method_46431());
        method_37063(class_4185.method_46430(
                class_2561.method_43470("国家: " + country), b -> { country = Tags.next(countryOptions, country); b.method_25355(class_2561.method_43470("国家: " + country)); }).method_46434(rx, ry + 26, half, 20).method_46431());
        // 普通贡献度：仅 Session.contribNormal 时有 1..5 可选
        method_37063(class_4185.method_46430(
                class_2561.method_43470("贡献: " + contrib), b -> { contrib = Tags.next(contribOptions, contrib); b.method_25355(class_2561.method_43470("贡献: " + contrib)); }).method_46434(lx, ry + 52, half, 20).method_46431());
        // QQ 与"贡献"同一行（右栏）
        qqField = new ChromeEditBox(field_22793, rx, ry + 52 + 1, half, 18, class_2561.method_43470("QQ"));
        // Limits input to 12 characters.
        qqField.method_1880(12);
        final String ownQq = Session.qq == null ? "" : Session.qq.trim();
        qqField.method_47404(class_2561.method_43470(ownQq.isEmpty() ? "联系 QQ" : "账号 QQ：" + ownQq));
        // A snapshotted QQ wins unless it is blank; otherwise the session's QQ, trimmed, is filled
        // in.
        qqField.method_1852((keepQq == null || keepQq.trim().isEmpty()) ? ownQq : keepQq);
        method_37063(qqField);

        // The title, reward and deadline boxes exist only for categories that TaskFieldDefs knows.
        // Otherwise they stay null, the submit button reads "请先选择分类", and the lower area shows a
        // hint.
        if (!TaskFieldDefs.of(category).isEmpty()) {                 // 选了分类 → 标题/奖励/期限
            titleField = new ChromeEditBox(field_22793, lx, ry + 78 + 1, pW - 32, 18, class_2561.method_43470("任务名称"));
            titleField.method_1880(40);
            titleField.method_47404(class_2561.method_43470("任务名称"));
            if (keepTitle != null) titleField.method_1852(keepTitle);
            method_37063(titleField);

            final int fy = ry + 104; // 奖励/期限行
            final int calW = 44;
            final boolean perChunk = TaskFieldDefs.perChunk(category);
            // 发布只要「奖励」一个金额；肉体奴隶改成只读"自动 = 区块数×单价"
            rewardField = new ChromeEditBox(field_22793, lx, fy + 1, half, 18, class_2561.method_43470("奖励"));
            rewardField.method_1880(60);
            rewardField.method_47404(class_2561.method_43470(perChunk ? "自动 = 区块数 × 单价" : "奖励（如 1000 云币）"));
            // In per-chunk categories the reward box is locked with the same setter applyJobRules
            // uses, and renderVirtual fills it from chunks × price.
            if (perChunk) rewardField.method_1888(false);
            if (keepReward != null) rewardField.method_1852(keepReward);
            method_37063(rewardField);

            // A deadline is on by default; only an explicit "无" stored under hasDeadline turns it
            // off.
            boolean hasDl = !"无".equals(metaDraft.getOrDefault("hasDeadline", ""));
            final int tgW = 40, dlW = half - calW - tgW - 10;
            deadlineField = new ChromeEditBox(field_22793, rx + tgW + 4, fy + 1, dlW, 18, class_2561.method_43470("完成期限"));
            deadlineField.method_1880(20);
            // With no snapshot, the default is seven days from today in ISO form, e.g. 2024-03-01
            // → "2024-03-08".
            deadlineField.method_1852(keepDeadline != null ? keepDeadline : LocalDate.now().plusDays(7).toString());
            deadlineField.method_47404(class_2561.method_43470("完成期限"));
            // 有期/无期切换；无期时隐藏期限输入框和日历按钮
            method_37063(new ChromeButton(rx, fy + 1, tgW, 18, hasDl ? "有期" : "无期", !hasDl, () -> {
                // Toggle flips between "有" and "无". Because the deadline box and calendar button
                // are added only when hasDl is true, the layout has to be rebuilt.
                boolean cur = "无".equals(metaDraft.getOrDefault("hasDeadline", ""));
                metaDraft.put("hasDeadline", cur ? "有" : "无");
                snapshot();                                          // 记下已填值
                needRebuild = true;                                  // → initVirtual 重建（同 hasPlace/hasTime 的做法）
            }));
            if (hasDl) {
                method_37063(deadlineField);
                method_37063(new ChromeButton(rx + half - calW, fy + 1, calW, 18, "日历", false, () -> {
                    // The form is snapshotted before switching screens so the other boxes can be
                    // refilled when this screen is initialised again.
                    snapshot();
                    field_22787.method_1507(new DatePickerScreen(PostTaskScreen.this, d -> {
                        // The picked date goes both into the current box and into keepDeadline, so
                        // it survives if the widgets are recreated.
                        if (deadlineField != null) deadlineField.method_1852(d);
                        keepDeadline = d;
                    }, deadlineField.method_1882()));
                }));
            } else {
                // Clearing keepDeadline means that turning the deadline back on later starts from
                // an empty box, not today+7.
                keepDeadline = ""; // 无期限 → 提交时发「无期限」
            }
            // fieldTop sits 30 px below the reward row. Without a category the field area starts
            // higher because that row is absent.
            fieldTop = fy + 26 + 4;
        } else {
            titleField = null; rewardField = null; deadlineField = null;
            fieldTop = ry + 78 + 6;
        }
        // Leaves 64 px at the bottom for the status line and the two button rows.
        fieldBottom = pY + pH - 64;

        // Must run after rewardField is created, because it writes into it and can override the
        // snapshotted reward with "面议".
        applyJobRules();   // 薪资规则：注入文本、控可编辑
        metaBoxes.clear();
        allDefs.clear(); allDefs.addAll(TaskFieldDefs.of(category));   // 该分类的全部字段（完整编辑用）
        metaOpenIdx = -1;
        shownDefs.clear(); shownDefs.addAll(filterDefs());
        // 按面板实际高度算能塞几行；每行 24px，向下取整避免和底部按钮重叠
        int maxRows = Math.max(0, (fieldBottom - fieldTop) / 24);
        // With pY = 4 and pH = 300: fieldBottom = 240 and fieldTop = 164, so (240-164)/24 = 3
        // rows; fields beyond that are reached through the overflow button.
        shownCount = Math.min(shownDefs.size(), Math.max(0, maxRows));
        final int lblW = 96, boxW = pW - 32 - lblW;
        int y = fieldTop;
        for (int di = 0; di < shownCount; di++) {
            TaskFieldDefs.F d = shownDefs.get(di);
            if (d.options == null || d.options.length == 0) {   // 仅自由文本走输入框；选择字段 render+点击出弹窗
                class_342 box = new ChromeEditBox(field_22793, lx + lblW, y - 4, boxW, 18, class_2561.method_43470(d.label));
                box.method_1880(120);
                box.method_47404(class_2561.method_43470(d.ph != null && !d.ph.isEmpty() ? d.ph : d.label));
                // The box is filled from metaDraft, and its responder writes every edit back, so
                // metaDraft always holds the current text.
                box.method_1852(metaDraft.getOrDefault(d.k, ""));
                // Copies the key into a local for the responder lambda.
                String key = d.k;
                box.method_1863(v -> metaDraft.put(key, v));
                method_37063(box);
                metaBoxes.add(box);
            }
            // Rows advance by 24 px whether or not a widget was added, so option rows drawn in
            // renderVirtual line up with the same y values.
            y += 24;   // 下一行
        }

        int baseY = pY + pH - 28;
        method_37063(class_4185.method_46430(class_2561.method_43470("需要人数: " + need), b -> {
            // Wraps after 10, which matches the 1–10 clamp applied again in submit.
            need = (need >= 10) ? 1 : need + 1;
            b.method_25355(class_2561.method_43470("需要人数: " + need));
        }).method_46434(lx, baseY - 24, 96, 18).method_46431());
        if (!shownDefs.isEmpty()) {
            // Shows how many fields didn't fit (e.g. 7 fields with 3 rows → "还有 4 项…"), or "完整编辑"
            // when all are visible.
            String tail = shownDefs.size() > shownCount
                    ? "还有 " + (shownDefs.size() - shownCount) + " 项…" : "完整编辑";
            method_37063(new ChromeButton(lx + 102, baseY - 24, 96, 18, tail, false, () -> {
                    snapshot();                                          // 记下已填值，回来重建时仍在
                    // The full editor receives this screen and the same metaDraft map.
                    field_22787.method_1507(new TaskFieldsScreen(PostTaskScreen.this, category, metaDraft, null)); }));
        }
        method_37063(new ChromeButton(pX + pW - 16 - 96, baseY - 24, 96, 18, "套用最近发布", false, this::applyTemplate));
        // Captured when the layout is built. A category change triggers a rebuild, so the button
        // label and enabled state follow it.
        boolean canSubmit = !allDefs.isEmpty();      // 必须先选分类，且分类下有对应字段
        method_37063(new ChromeButton(lx, baseY, half, 20, canSubmit ? "提交" : "请先选择分类", canSubmit, () -> { if (!canSubmit) { fail("未分类不能发布：请先点上面的「分类」选择一项"); return; } submit(); }));
        method_37063(new ChromeButton(lx + half + 12, baseY, half, 20, "取消", false, this::method_25419));
    }

    /** 当前选的分类是不是"招工"—— 才套面议/无时地规则。 */
    private boolean isJob() { return category != null && category.contains("招工"); }

    /** 招工：薪资面议 → 去总价；无时地 → 去地点/时间 两栏（应用时）。 */
    private List<TaskFieldDefs.F> filterJobDefs(List<TaskFieldDefs.F> src) {
        // The three rules read the rule values stored in metaDraft: hasPlace "无" drops place,
        // hasTime "无" drops time, and payType "面议" drops total.
        boolean noWhere = "无".equals(metaDraft.getOrDefault("hasPlace", ""));
        boolean noWhen = "无".equals(metaDraft.getOrDefault("hasTime", ""));
        boolean negotiable = "面议".equals(metaDraft.getOrDefault("payType", ""));
        List<TaskFieldDefs.F> out = new ArrayList<>();
        for (TaskFieldDefs.F f : src) {
            if ("place".equals(f.k) && noWhere) continue;
            if ("time".equals(f.k) && noWhen) continue;
            if ("total".equals(f.k) && negotiable) continue;
            out.add(f);
        }
        return out;
    }

    /** 薪资：面议 → 注入文本、控可编辑；非面议 → 清掉「面议」恢复可填（应用时）。 */
    private void applyJobRules() {
        // Only applies to job categories, and only once a reward box exists.
        if (!isJob() || rewardField == null) return;
        if ("面议".equals(metaDraft.getOrDefault("payType", ""))) {
            // keepReward is set too, so the next rebuild refills "面议" instead of an earlier typed
            // amount.
            keepReward = "面议"; rewardField.method_1852("面议"); rewardField.method_1888(false);
        } else {
            rewardField.method_1888(true);
            // Only the exact text "面议" is cleared when leaving negotiable pay; any other typed
            // amount is kept.
            if ("面议".equals(rewardField.method_1882())) { rewardField.method_1852(""); keepReward = ""; }
        }
    }

    /** 建筑：效果图「无」→ 去掉它来源（应用时）。 */
    private List<TaskFieldDefs.F> filterBuildDefs(List<TaskFieldDefs.F> src) {
        // Drops the ref field only when hasRef is set to "无".
        boolean noRef = "无".equals(metaDraft.getOrDefault("hasRef", ""));
        List<TaskFieldDefs.F> out = new ArrayList<>();
        for (TaskFieldDefs.F f : src) {
            if ("ref".equals(f.k) && noRef) continue;
            out.add(f);
        }
        return out;
    }

    /**
     * 当前分类实际显示哪些字段。肉体奴隶：选「地图画」才出维度/地图数，否则只出区块数。
     */
    private List<TaskFieldDefs.F> filterDefs() {
        List<TaskFieldDefs.F> src = TaskFieldDefs.of(category);
        // Checks run in order: a category containing "招工" gets only the job rules, even if it also
        // contains a building word.
        if (isJob()) return filterJobDefs(src);                                  // 去面议/无时地两栏
        if (category != null && (category.contains("建造") || category.contains("建筑"))) return filterBuildDefs(src); // 去效果图
        if (!TaskFieldDefs.perChunk(category)) return src;
        // 只看工作类型：要不要地图数由它决定；提交时再统一把总价按最终区块数重算。
        boolean map = metaDraft.getOrDefault("work", "").contains("地图画");
        List<TaskFieldDefs.F> out = new ArrayList<>();
        for (TaskFieldDefs.F f : src) {
            if ("price".equals(f.k)) {                                       // 标签随模式：区块=区块单价，地图画=每幅画单价
                // The price field is replaced with a new definition that keeps the key "price" and
                // changes only the label and placeholder.
                out.add(map ? new TaskFieldDefs.F("price", "每幅画单价", "如：1000（云币/幅）")
                        : new TaskFieldDefs.F("price", "每区块单价", "如：200（云币/区块）"));
                continue;
            }
            // Map mode shows dim and maps and hides chunks; chunk mode does the reverse.
            if ("dim".equals(f.k) || "maps".equals(f.k)) { if (map) out.add(f); continue; }   // 维度/地图数：仅地图画模式有
            if ("chunks".equals(f.k)) { if (!map) out.add(f); continue; }    // 区块数：仅按区块模式手填
            out.add(f);
        }
        return out;
    }

    /** 切换"工作类型/支付模式/有无时地/有无效果图"→ 重建以刷新可见字段 + 注入面议/控可编辑（须先快照）。 */
    private void onMetaChanged(String k) {
        // Only these rule keys change which fields or reward state are visible. Other option picks
        // are just stored and need no rebuild.
        if ("work".equals(k) || "hasPlace".equals(k) || "hasTime".equals(k)
                || "payType".equals(k) || "hasRef".equals(k)) {
            snapshot();
            needRebuild = true;
        }
    }

    /** 重建前快照标题/奖励/期限/QQ 的值，重建后仍在。须在改了影响可见性的表单后先存。 */
    private void snapshot() {
        // A box that doesn't exist records null, so the next initVirtual leaves that box at its
        // default.
        keepTitle = titleField == null ? null : titleField.method_1882();
        keepReward = rewardField == null ? null : rewardField.method_1882();
        keepDeadline = deadlineField == null ? null : deadlineField.method_1882();
        keepQq = qqField == null ? null : qqField.method_1882();
    }

    /** 按当前分类的全部字段，把已填的拼成紧凑文本「标签：值；…」作为 desc。
     *  肉体奴隶另算：区块数（已填就用）、总价 = 区块数×单价。 */
    private String buildDescFromMeta() {
        StringBuilder sb = new StringBuilder();
        // Walks allDefs, not shownDefs; submit has already dropped the values of fields the job and
        // build rules hide. Labels come from TaskFieldDefs.of, so the renamed price labels from
        // filterDefs never appear here.
        for (TaskFieldDefs.F f : allDefs) {
            String v = metaDraft.get(f.k);
            // Blank values are skipped, so with place "主城" and time "周六" filled the result is
            // "地点：主城；时间：周六".
            if (v == null || v.isBlank()) continue;
            if (sb.length() > 0) sb.append("；");
            sb.append(f.label).append("：").append(v.trim());
        }
        if (TaskFieldDefs.perChunk(category)) {
            // For per-chunk categories the chunk count is worked out from metaDraft. With 4 chunks
            // the text gets "区块数：4（1024 格）", using 256 blocks per 16×16 chunk.
            int chunks = TaskFieldDefs.resolveChunks(metaDraft);
            if (chunks > 0) {
                long total = TaskFieldDefs.priceOf(chunks, metaDraft.get("price"));
                if (sb.length() > 0) sb.append("；");
                sb.append("区块数：").append(chunks).append("（").append(chunks * 256).append(" 格）");
                // These writes change metaDraft itself. Because submit builds the meta object
                // after this call, chunksTotal and total are sent too.
                metaDraft.put("chunksTotal", String.valueOf(chunks));       // 同步进 meta，留底
                if (total > 0) { sb.append("；总价：").append(total).append(" 云币"); metaDraft.put("total", String.valueOf(total)); }
            }
        }
        return sb.toString();
    }

    /** 拉我最近发布的任务当模板（本地筛 issuer==我）。 */
    private void loadTemplates() {
        // Runs only while no templates are cached; once loaded, the list is reused and never
        // fetched again.
        if (!templates.isEmpty()) return;
        // The request is asynchronous, so the click that starts it applies nothing. A later click
        // finds the list filled.
        Api.get("/api/tasks", r -> {
            if (!r.ok) { fail(r.message()); return; }
            List<Task> mine = new ArrayList<>();
            for (JsonElement e : r.array("tasks")) {
                if (!e.isJsonObject()) continue;
                Task t = Task.from(e.getAsJsonObject());
                // The full task list is filtered locally to tasks whose issuer matches
                // Session.name.
                if (t.issuedBy(Session.name)) mine.add(t);
            }
            // Sorted by descending id, so the first template applied is the highest-numbered, e.g.
            // #42 before #17.
            mine.sort((a, b) -> Integer.compare(b.id, a.id));    // id 大的在前
            templates.clear(); templates.addAll(mine);
            tplIndex = -1;
        });
    }

    /** 套用最近发布：类型/级别/分类/国家/人数/meta/标题/奖励/期限/QQ 全部复填。 */
    private void applyTemplate() {
        // The first click only starts loading and shows a waiting status.
        if (templates.isEmpty()) { loadTemplates(); status = "正在读取最近发布…"; statusColor = Theme.DIM; return; }
        // Each click moves to the next template and wraps: with 3 templates the index goes
        // 0,1,2,0.
        tplIndex = (tplIndex + 1) % templates.size();
        Task t = templates.get(tplIndex);
        type = t.type; level = t.level;
        // An empty category or country in the template keeps the current selection.
        if (!t.category.isEmpty()) category = t.category;
        if (!t.country.isEmpty()) country = t.country;
        need = Math.max(1, t.need);
        // Template meta replaces the draft entirely, including rule keys such as payType or
        // hasDeadline.
        metaDraft.clear(); metaDraft.putAll(t.meta);
        // Values go into the keep* fields because the boxes are rebuilt from them on the next
        // frame.
        keepTitle = t.title; keepReward = t.reward; keepDeadline = t.deadline; keepQq = t.qq;
        status = "已套用：#" + t.id + "《" + t.title + "》（" + (tplIndex + 1) + "/" + templates.size() + "）";
        statusColor = Theme.GOLD_LIGHT;
        needRebuild = true;   // 重建：分类/meta/字段数可能都变了
    }

    private void submit() {
        if (busy) return;
        // All four boxes must exist; the title, reward and deadline boxes are missing when no
        // category with fields is selected.
        if (titleField == null || rewardField == null || deadlineField == null || qqField == null) { fail("请先选择「分类」，再填写任务"); return; }  // 任一为空 fail
        String title = titleField.method_1882().trim();
        String reward = rewardField.method_1882().trim();
        String deadline = deadlineField.method_1882().trim();
        String qq = qqField.method_1882().trim();
        if (title.isEmpty()) { fail("请填写任务名称"); return; }
        if (reward.isEmpty()) { fail("请填写奖励（填数字，如 1000）"); return; }
        // With the deadline turned off, the box text is ignored and the fixed text "无期限" is sent.
        if ("无".equals(metaDraft.getOrDefault("hasDeadline", ""))) deadline = "无期限";   // 无期限 → 固定发
        if (deadline.isEmpty()) { fail("请选择完成期限（或用「日历」按钮挑日期）"); return; }
        if (qq.isEmpty()) { fail("请填写联系 QQ"); return; }
        // 规则隐藏的栏目（无地点/无时间/面议/无参考图）不随 desc 和 meta 发布；按区块计价的隐藏栏另有折算，不动
        List<TaskFieldDefs.F> shown = filterDefs();
        if (!TaskFieldDefs.perChunk(category)) for (TaskFieldDefs.F f : allDefs) if (!shown.contains(f)) metaDraft.remove(f.k);
        String desc = buildDescFromMeta();
        // An empty summary blocks posting; at least one category field must have a value.
        if (desc.isEmpty()) { fail(allDefs.isEmpty() ? "请先选择「分类」，再填写对应字段" : "请至少填写一项分类字段"); return; }
        // hasBadChar checks the title, summary and reward, but not the QQ or the meta values.
        if (hasBadChar(title) || hasBadChar(desc) || hasBadChar(reward)) { fail("内容不能包含 < > & \" ' ` \\ 等特殊字符"); return; }
        long amt = Economy.extractAmount(reward);
        // Checked only when an amount was found in the reward and Economy already knows the
        // balance. For example, a reward of 12000 against a smaller balance fails with "奖励
        // 12,000".
        if (amt > 0 && Economy.known() && Economy.balance() < amt) { fail("云币不足：奖励 " + String.format("%,d", amt) + "，当前余额 " + Economy.display()); return; }

        // Setting busy before the POST stops a second submit until the callback resets it.
        busy = true; status = "提交中…"; statusColor = Theme.GOLD;
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("level", level);
        body.addProperty("title", title);
        body.addProperty("desc", desc);                      // 按分类拼好的紧凑概况
        body.addProperty("reward", reward);
        body.addProperty("deadline", deadline);
        body.addProperty("qq", qq);
        // "无" is the no-choice marker in the option lists and is sent as an empty string.
        body.addProperty("category", category.equals("无") ? "" : category);
        body.addProperty("country", country.equals("无") ? "" : country);
        // Clamped to 1–10 again even though the button already keeps it in that range.
        body.addProperty("need", Math.max(1, Math.min(10, need)));
        if (!metaDraft.isEmpty()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, String> en : metaDraft.entrySet())
                if (en.getValue() != null && !en.getValue().isBlank()) m.addProperty(en.getKey(), en.getValue().trim());
            if (m.size() > 0) body.add("meta", m);
        }
        if (!contrib.equals("无")) {
            body.addProperty("contribType", "普通贡献度");
            // Safe to parse because, apart from "无", contribOptions only holds "1"–"5".
            body.addProperty("contribAmount", Integer.parseInt(contrib));
        }
        Api.post("/api/tasks", body, r -> {
            // Cleared before checking the result so a failed request can be resubmitted.
            busy = false;
            if (!r.ok) { fail(r.message()); return; }
            // 按返回的任务状态提示
            JsonObject nt = r.object("task");
            String ntStatus = nt == null ? "" : Json.str(nt, "status", "");
            String note = "已发布";
            // The status returned on the new task picks the message; any other or missing status
            // gives the plain "已发布".
            if ("待审批".equals(ntStatus)) note = "已提交，等待管理员/国王审批";
            else if ("待接取".equals(ntStatus)) note = "发布成功，已上架";
            board.notify(note, Theme.GREEN);
            board.refresh(true);
            // Success goes straight back to the board; on failure the form stays open with its
            // status line.
            field_22787.method_1507(board);
        });
    }

    /**
     * True when the string contains any of < > & " ' ` or a backslash; the doubled escape stands
     * for one backslash inside the character class.
     */
    private static boolean hasBadChar(String s) { return s.matches(".*[<>&\"'`\\\\].*"); }

    /**
     * Only sets the red status line; the form keeps its values.
     */
    private void fail(String m) { status = m; statusColor = Theme.RED; }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    public void renderVirtual(class_332 g, int mx, int my, float pt) {
        // The pending rebuild runs before any drawing, so this frame already shows the new widgets
        // and fills shownDefs and shownCount again.
        if (needRebuild) { needRebuild = false; method_41843(); }   // 分类变 → 重建字段
        super.renderVirtual(g, mx, my, pt);
        g.method_25300(field_22793, "发布任务", field_22789 / 2, pY + 9, Theme.GOLD_LIGHT);

        // Hit areas are rebuilt during drawing so clicks match what was drawn last.
        metaSelHits.clear(); metaOpenHits.clear();
        if (allDefs.isEmpty()) {   // 还没选分类 → 留大片空白 + 提示去顶栏选「分类」
            int mid = (fieldTop + fieldBottom) / 2 - 12;
            g.method_25300(field_22793, "请先选择「分类」（点上面的「分类: 无」切换）", field_22789 / 2, mid, Theme.GOLD_LIGHT);
            g.method_25300(field_22793, "选好后这里直接出现对应字段", field_22789 / 2, mid + 13, Theme.DIM2);
            g.method_25300(field_22793, "例：招工类 → 招什么工/人数/地点/时间/结算；黑奴类 → 区块数/单价（自动算总价）",
                    field_22789 / 2, mid + 26, Theme.DIM2);
        } else {
            final int lblW = 96, boxW = pW - 32 - lblW;
            int y = fieldTop;
            for (int di = 0; di < shownCount; di++) {
                TaskFieldDefs.F f = shownDefs.get(di);
                // Labels are cut to fit the 96 px label column.
                g.method_51433(field_22793, Text.trim(field_22793, f.label, lblW - 4), pX + 16, y, Theme.DIM, false);  // 左侧标签
                if (f.options != null && f.options.length > 0) {       // 选择字段 → 整行条（同奖励按钮风格）
                    String cur = metaDraft.getOrDefault(f.k, "");
                    String disp = cur.isEmpty() ? "点击选择" : cur;
                    int bx = pX + 16 + lblW, by = y - 4, bh = 18;
                    // Hover uses the same rectangle that is stored as the hit area below.
                    boolean hov = mx >= bx && mx <= bx + boxW && my >= by && my <= by + bh;
                    Chrome.row(g, bx, by, bx + boxW, by + bh, hov, Theme.GOLD);
                    g.method_51433(field_22793, Text.trim(field_22793, disp, boxW - 10), bx + 6, y, cur.isEmpty() ? Theme.DIM2 : Theme.WHITE, false);
                    metaSelHits.add(new int[]{bx, by, boxW, bh, di});
                }
                y += 24;   // 输入框在 y-4 处
            }
            // 打开的选择字段 → 选项弹窗（整行按钮堆叠，类似原生 select 下拉，文字不变形）
            if (metaOpenIdx >= 0 && metaOpenIdx < shownCount) {
                TaskFieldDefs.F f = shownDefs.get(metaOpenIdx);
                if (f.options != null && f.options.length > 0) {
                    // Row 0 is the "请选择" entry that clears the value; option i is at row i+1,
                    // matching the click code's options[i-1].
                    String[] opt = new String[f.options.length + 1];
                    opt[0] = "请选择";
                    System.arraycopy(f.options, 0, opt, 1, f.options.length);
                    int bx = pX + 16 + lblW, by = fieldTop + metaOpenIdx * 24, bw = boxW;
                    // The list starts 14 px below the row's text line with 16 px rows: 3 options
                    // give 4 rows and a box 4×16+2 = 66 px tall.
                    int rh = 16, dy = by + 14;                          // 行高，紧凑避免压下级框
                    g.method_25294(bx, dy, bx + bw, dy + opt.length * rh + 2, 0xFF1A1510);
                    g.method_25294(bx, dy, bx + bw, dy + 1, Theme.GOLD);
                    g.method_25294(bx, dy + opt.length * rh + 1, bx + bw, dy + opt.length * rh + 2, Theme.GOLD);
                    g.method_25294(bx, dy, bx + 1, dy + opt.length * rh + 2, Theme.GOLD);
                    g.method_25294(bx + bw - 1, dy, bx + bw, dy + opt.length * rh + 2, Theme.GOLD);
                    String cur = metaDraft.getOrDefault(f.k, "");
                    for (int i = 0; i < opt.length; i++) {
                        // Each row's hit area starts 3 px above its text so the text sits centred
                        // in the 16 px band.
                        int ry = dy + 1 + i * rh, ry1 = ry - 3;          // 文字居整行中央，条目变矮→间隙小
                        // Row 0 counts as selected when the field is empty.
                        boolean sel = i == 0 ? cur.isEmpty() : opt[i].equals(cur);
                        boolean hov = mx >= bx && mx <= bx + bw && my >= ry1 && my <= ry1 + rh;
                        if (hov) g.method_25294(bx + 1, ry1, bx + bw - 1, ry1 + rh, Theme.PILL_SOFT_H);
                        g.method_51433(field_22793, Text.trim(field_22793, opt[i], bw - 12), bx + 6, ry,
                                hov ? Theme.GOLD : (sel ? Theme.GOLD_LIGHT : (i == 0 ? Theme.DIM : Theme.WHITE)), false);
                        metaOpenHits.add(new int[]{bx, ry1, bw, rh, i});
                    }
                }
            }

            // 肉体奴隶：总价 = 区块数 × 单价（随输入刷新）
            if (TaskFieldDefs.perChunk(category)) {
                int chunks = TaskFieldDefs.resolveChunks(metaDraft);
                long total = TaskFieldDefs.priceOf(chunks, metaDraft.get("price"));
                // The computed total replaces the reward text only while the reward box isn't
                // focused, and only when it differs, so typing there is not overwritten each
                // frame.
                if (total > 0 && rewardField != null && !rewardField.method_25370()) {     // 总价变 → 刷进「奖励」（不抢焦点）
                    String ts = String.valueOf(total);
                    if (!ts.equals(rewardField.method_1882())) rewardField.method_1852(ts);
                    metaDraft.put("total", ts);
                }
                // 1 区块=16×16 格；1 地图画=8×8=64 区块
                String info = chunks <= 0
                        ? "1 区块 = 16×16 格 ｜ 1 幅地图画 = 8×8 = 64 区块"
                        : "共 " + chunks + " 个区块（" + (chunks * 256) + " 格）" + (total > 0 ? " · 总价 " + String.format("%,d", total) + " 云币" : "");
                // y is the row after the last shown field; the line is skipped when it would cross
                // fieldBottom.
                if (y + 10 <= fieldBottom)
                    g.method_51433(field_22793, Text.trim(field_22793, info, pW - 32), pX + 16, y + 2, Theme.GOLD_LIGHT, false);
            }
        }

        // Status sits between the field area and the two button rows.
        if (!status.isEmpty())
            g.method_25300(field_22793, Text.trim(field_22793, status, pW - 24), field_22789 / 2, pY + pH - 42, statusColor);
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int button, boolean d) {
        // Only the left button is handled; other buttons fall through to the default handling.
        if (button != 0) return false;
        // While a popup is open every left click is consumed: a click on an option sets the value,
        // and a click anywhere else just closes the list.
        if (metaOpenIdx >= 0) {                                  // 弹窗展开中：点选项 或 点外面关闭
            // Iterates a copy, since the handling below may lead to a rebuild.
            for (int[] h : new ArrayList<>(metaOpenHits)) {
                if (mx >= h[0] && mx <= h[0] + h[2] && my >= h[1] && my <= h[1] + h[3]) {
                    if (metaOpenIdx >= 0 && metaOpenIdx < shownDefs.size()) {
                        TaskFieldDefs.F f = shownDefs.get(metaOpenIdx);
                        // Row 0 stores an empty string rather than removing the key, and the empty
                        // value is later left out of desc and meta.
                        if (h[4] == 0) metaDraft.put(f.k, "");
                        else if (h[4] > 0 && h[4] <= f.options.length) metaDraft.put(f.k, f.options[h[4] - 1]);
                        // Rule keys such as work or payType trigger a snapshot and rebuild; other
                        // keys are only stored.
                        onMetaChanged(f.k);                     // 切类型/支付模式 → 重建刷新字段/面议
                    }
                    metaOpenIdx = -1; return true;
                }
            }
            metaOpenIdx = -1; return true;                       // 点弹窗外 → 关闭
        }
        for (int[] h : new ArrayList<>(metaSelHits)) {           // 关闭态：点选择字段 → 展开
            // h[4] is the index into shownDefs recorded when the row was drawn; it opens that
            // field's popup on the next frame.
            if (mx >= h[0] && mx <= h[0] + h[2] && my >= h[1] && my <= h[1] + h[3]) { metaOpenIdx = h[4]; return true; }
        }
        return false;
    }

    /**
     * Closing, including the cancel button, returns to the board without posting anything.
     */
    @Override
    public void method_25419() { field_22787.method_1507(board); }
}
