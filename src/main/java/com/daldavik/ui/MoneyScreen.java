/*
 * Shows the wallet ledger from MoneyLog as a filterable, scrollable list with totals, a statistics
 * popup, a detail popup, deletion and manual entry. initVirtual sizes the panel, restores the
 * saved filter once per instance and builds the controls. renderVirtual then draws each frame,
 * rebuilds the item list only when a filter key changes, and records hit rectangles that
 * onClickVirtual and onScrollVirtual read on the next input. The filter fields are shared by
 * drawing, totals and list building, and saveView writes them to GuildConfig after each change.
 * Setting needRebuild makes the next frame recreate all controls, and setting drawnKey to -1 marks
 * the list stale.
 */
package com.daldavik.ui;

import com.daldavik.Economy;
import com.daldavik.MoneyLog;
import com.daldavik.Session;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;

/** 钱包 · 账本：筛选、统计与手工记账。 */
public class MoneyScreen extends ScaledScreen {
    /**
     * Screen shown again by both back buttons.
     */
    private final class_437 parent;
    public MoneyScreen(class_437 parent) { super(class_2561.method_43470("钱包 · 账本")); this.parent = parent; }

    // 筛选状态
    private int rangeIdx = 0, catIdx = 0, flowIdx = 0;
    /**
     * Keyword from the search box; passNonTime matches it case-insensitively, and saveView stores
     * it with the view.
     */
    private String query = "";            // 关键词
    /** 金额范围过滤（0=不限）。 */
    private class_342 minField, maxField;
    /**
     * minAmt is re-parsed from minField on every frame and maxAmt is set to 0 every frame, so only
     * the minimum takes part in filtering.
     */
    private long minAmt, maxAmt;
    /** 精确日期（yyyy-MM-dd HH:mm），空=不限。 */
    private String startDate = "", endDate = "";
    /**
     * While true, the statistics popup is drawn over the list; its numbers come from computeStats,
     * which runs when the popup opens.
     */
    private boolean statsOpen;
    private int[] statsHit;                 // 「统计」按钮 [x,y,w,h]，点击开关统计
    private boolean detailOpen;            // 双击一条记录 → 弹窗看全部
    /**
     * Entry shown in the detail popup; it is cleared together with detailOpen.
     */
    private MoneyLog.Entry detailEntry;
    /**
     * Close, delete and back rectangles as [x, y, w, h], rewritten on every draw of the detail
     * popup and null before the first one.
     */
    private int[] detailCloseHit, detailDelHit, detailBackHit;
    private boolean split;                 // 宽屏侧栏
    /**
     * Row positions chosen in initVirtual; layBtnY also places the selected-count label above the
     * side buttons.
     */
    private int layAmtY, layDateY, layBtnY;
    // 弹窗位置与尺寸
    private int pW, pH, pX, pY;
    /**
     * Overwritten with 132 by initVirtual before any layout reads it.
     */
    private int leftW = 190;          // 侧栏宽
    /**
     * Layout anchors set in initVirtual: rightX is the table's left edge in the wide layout, and
     * the list is drawn between listTop and listBottom.
     */
    private int rightX, chipTop, listTop, listBottom;
    private class_342 search;
    private class_342 amountField, noteField;              // 手工记账：金额 + 备注
    /**
     * Guards the config restore, so later initVirtual calls, such as rebuilds after needRebuild,
     * keep the in-memory filter instead of reloading it.
     */
    private boolean viewRestored;         // 本次打开把上次条件捞回来过没
    /**
     * The sign typed in the amount box is stripped, so this flag alone decides the sign of a
     * manual record.
     */
    private boolean manualExpense;        // 手工记账方向：false=收入(+)，true=支出(-)

    /**
     * Hit rectangles refilled while drawing. Chips are stored as [x, y, w, group, option], where
     * group is 0 range, 1 category, 2 flow. Rows are stored as [x, y, w, h, item index]. Page
     * buttons are stored as [x, y, w, h, 0 up or 1 down].
     */
    private final List<int[]> chipHits = new ArrayList<>(), rowHits = new ArrayList<>(), pageHits = new ArrayList<>();
    /**
     * Scroll offset in pixels and its target; every frame copies the target into the offset, so
     * scrolling jumps without easing.
     */
    private double moneyScroll, moneyScrollTarget;
    /**
     * Sizes from the last drawn frame; the page bar, the scrollbar and the scroll handlers all
     * take the maximum offset as moneyContentH minus moneyViewH.
     */
    private int moneyContentH, moneyViewH, pageBarY;
    /**
     * The positions are indices into items, so buildItems empties the set whenever the list is
     * rebuilt.
     */
    private final Set<Integer> multiSel = new LinkedHashSet<>();   // 右键多选的行下标
    private boolean diagOpen;
    /**
     * While non-null, the delete confirmation is drawn and absorbs every click.
     */
    private MoneyLog.Entry confirmEntry;   // 待确认删除的记录
    /**
     * Index into items of the left-clicked or last right-clicked row; -1 means none.
     */
    private int selRow = -1;
    /**
     * Arms the two-click purge: the first click with misrecords present sets it, and the second
     * purges and clears it.
     */
    private boolean purgeConfirm;
    /**
     * Cancel and delete rectangles [x, y, w, h, 0 cancel or 1 delete], refilled only while the
     * confirmation is drawn.
     */
    private final List<int[]> confirmHits = new ArrayList<>();
    /**
     * Message line drawn just above the manual entry row; an empty string hides it.
     */
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * -1 marks the list stale, so the next frame's key comparison runs buildItems.
     */
    private int drawnKey = -1;            // 上次构建列表时的筛选 key
    /**
     * Flattened list with a header item before each day's records, newest first; row hit indices,
     * selRow and multiSel all point into it.
     */
    private List<Item> items = new ArrayList<>();

    /**
     * The index order matches quickRange: 0 is today since midnight Beijing time, then 24 hours, 3
     * days, 7 days and 30 days.
     */
    private static final String[] RANGE = {"今日","24h","3天","1周","1月"};
    /**
     * passNonTime maps indices 1 to 5 to the groups official, shop, player, bank and other; 0
     * keeps every group.
     */
    private static final String[] CATS = {"全部","官方","商店交易","玩家","领地存取","其他"};
    /**
     * Index 1 keeps amounts of zero or more, 2 keeps negative amounts, and 0 keeps both.
     */
    private static final String[] FLOW = {"全部","收入","支出"};

    /**
     * Lays out the panel and recreates every control from the current state; it runs when the
     * screen opens and again whenever renderVirtual sees needRebuild. Example: field_22789 = 500
     * and field_22790 = 300 give pW = min(640, max(320, 480)) = 480 and pH = min(400, max(260,
     * 288)) = 288, so split is false because pH is under 300.
     */
    @Override
    protected void initVirtual() {
        // 弹窗尺寸按窗口大小夹在上下限之间
        pW = Math.min(640, Math.max(320, field_22789 - 20));
        pH = Math.min(400, Math.max(260, field_22790 - 12));
        pX = (field_22789 - pW)/2; pY = (field_22790 - pH)/2;
        // The wide layout needs pW of at least 470 and pH of at least 300; otherwise the
        // single-column layout with a bottom button row is used.
        split = pW >= 470 && pH >= 300;
        leftW = 132;       // 侧栏固定宽度
        rightX = split ? (pX + leftW + 8) : pX;   // 表格左边界（侧栏右侧）
        chipTop = pY + 25;
        // The wide layout fits the chips into two rows and raises the search box, so its list
        // starts 18 pixels higher.
        listTop = split ? pY + 112 : pY + 130;
        listBottom = pY + pH - 64;   // 给底部记账行与按钮留位
        // 打开面板时刷新余额
        Economy.refresh();

        // 首次进入时从配置恢复上次的搜索/筛选条件
        if (!viewRestored) {
            // Set first, so the restore runs at most once per screen instance.
            viewRestored = true;
            com.daldavik.GuildConfig vc = com.daldavik.GuildConfig.get();
            // rangeIdx may be -1, meaning custom dates; larger saved values are clamped to the
            // last quick range.
            rangeIdx = Math.max(-1, Math.min(RANGE.length - 1, vc.walletRange));
            catIdx = Math.max(0, Math.min(CATS.length - 1, vc.walletCat));
            flowIdx = Math.max(0, Math.min(FLOW.length - 1, vc.walletFlow));
            query = vc.walletQuery == null ? "" : vc.walletQuery;
            // A saved quick range is recomputed from the current time rather than read back, so
            // the window moves forward each time the screen opens. Saved custom dates are used
            // only when no chip was selected.
            if (rangeIdx >= 0) {
                startDate = fmtDateMs(quickRange(rangeIdx)[0]);
                endDate = "";
            } else {
                startDate = vc.walletStart == null ? "" : vc.walletStart;
                endDate = vc.walletEnd == null ? "" : vc.walletEnd;
            }
        }
        // While a quick range chip is selected, an empty start date is refilled from that range on
        // every rebuild, so clearing the dates also sets rangeIdx to -1.
        if (rangeIdx >= 0 && startDate.isEmpty()) {
            startDate = fmtDateMs(quickRange(rangeIdx)[0]);
            endDate = "";
        }

        // 搜索框位置随宽/窄布局调整
        search = new ChromeEditBox(field_22793, pX + 14, split ? pY + 76 : pY + 112, pW - 28, 16, class_2561.method_43470("搜索"));
        // Refilled from query because each rebuild creates a new box.
        search.method_47404(class_2561.method_43470("搜索玩家或说明")); search.method_1852(query);
        // Each keystroke resets the scroll to the top, marks the list stale and writes the view to
        // GuildConfig.
        search.method_1863(s -> { query = s; moneyScrollTarget = 0; moneyScroll = 0; drawnKey = -1; saveView(); });
        this.method_37063(search);

        // statX is where the minimum-amount box starts, just after the amount label; the date
        // buttons and the date label are placed relative to it.
        int statX = pX + 14 + field_22793.method_1727("金额") + 6;   // 标签后紧跟输入框
        int amtY = split ? pY + 58 : pY + 69;
        int dateY = split ? pY + 58 : pY + 84;
        int baseDX = split ? statX + 92 : statX + 88;          // 日期按钮起点
        this.layAmtY = amtY; this.layDateY = dateY;
        // A rebuild makes new fields, so the typed minimum, amount and note are carried over.
        String minT = minField == null ? "" : minField.method_1882(), amtT = amountField == null ? "" : amountField.method_1882(), noteT = noteField == null ? "" : noteField.method_1882();
        minField = new ChromeEditBox(field_22793, statX, amtY, 62, 15, class_2561.method_43470("最小金额"));
        minField.method_47404(class_2561.method_43470("最小")); minField.method_1852(minT); this.method_37063(minField);   // 只筛最小金额
        // 日期用按钮弹出日历选择
        int bw = split ? 82 : 88;
        // A picked start ending in " 23:59" is moved to " 00:00" of the same day, so a chosen
        // start covers the whole day. Any pick drops the quick range chip and triggers a rebuild,
        // so the button shows the short date.
        this.method_37063(new ChromeButton(baseDX, dateY, bw, 15, startDate.isEmpty() ? (split ? "开始" : "开始日期") : shortDate(startDate), false, () -> this.field_22787.method_1507(new com.daldavik.ui.DatePickerScreen(this, s -> { startDate = s.replace(" 23:59", " 00:00"); rangeIdx = -1; drawnKey = -1; this.needRebuild = true; saveView(); }, startDate))));
        // The end value is kept as picked; passFilter keeps entries whose time is not after it.
        this.method_37063(new ChromeButton(baseDX + bw + 6, dateY, bw, 15, endDate.isEmpty() ? (split ? "结束" : "结束日期") : shortDate(endDate), false, () -> this.field_22787.method_1507(new com.daldavik.ui.DatePickerScreen(this, s -> { endDate = s; rangeIdx = -1; drawnKey = -1; this.needRebuild = true; saveView(); }, endDate))));
        // Empties both bounds, which leaves only the non-time filters, and saves that state.
        this.method_37063(new ChromeButton(baseDX + bw + 6 + bw + 6, dateY, 24, 15, "清", false, () -> { startDate = ""; endDate = ""; rangeIdx = -1; drawnKey = -1; this.needRebuild = true; saveView(); }));
        // 手工记账：收入/支出切换 + 金额 + 备注 + 记一笔
        int recY = pY + pH - 52;
        // Flipping the direction needs a rebuild because the button's label and highlight are
        // fixed from manualExpense when it is created.
        this.method_37063(new ChromeButton(pX + 14, recY - 1, 54, 18, manualExpense ? "支出" : "收入", manualExpense, () -> { manualExpense = !manualExpense; this.needRebuild = true; }));
        amountField = new ChromeEditBox(field_22793, pX + 72, recY, 70, 16, class_2561.method_43470("金额"));
        amountField.method_47404(class_2561.method_43470("金额")); amountField.method_1852(amtT); this.method_37063(amountField);
        noteField = new ChromeEditBox(field_22793, pX + 146, recY, Math.max(80, pW - 250), 16, class_2561.method_43470("备注"));
        noteField.method_47404(class_2561.method_43470("备注（如：卖钻石）")); noteField.method_1852(noteT); this.method_37063(noteField);
        // 「记一笔」贴弹窗右边
        this.method_37063(new ChromeButton(pX + pW - 76, recY - 1, 62, 18, "记一笔", false, () -> {
            String a = amountField.method_1882().trim(), n = noteField.method_1882().trim();
            try {
                // Commas, plus signs and minus signs are removed and the absolute value taken, so
                // "-1,500" and "1500" both give 1500 and the sign comes from manualExpense only.
                // Zero is thrown into the same catch as non-numeric text, and that catch also
                // receives any exception from MoneyLog.add.
                long v = Math.abs(Long.parseLong(a.replace(",", "").replace("+", "").replace("-", "")));
                if (v == 0) throw new NumberFormatException();
                // An empty note falls back to the default remark. The kind "手工" is what the detail
                // popup and the table check to treat the note as the user's own remark.
                com.daldavik.MoneyLog.add(manualExpense ? -v : v, "手工", n.isEmpty() ? "手工记账" : n, "");
                // Empties the inputs and marks the list stale, so the new record shows on the next
                // frame.
                amountField.method_1852(""); noteField.method_1852(""); drawnKey = -1;
                setStatus("已记一笔 " + (manualExpense ? "-" : "+") + com.daldavik.MoneyLog.fmtAmt(v), manualExpense ? Theme.RED : Theme.GREEN);
            } catch (Exception e) { setStatus("金额要填数字（收入填正数，支出填负数）", Theme.RED); }
        }));

        // 宽屏侧栏：导入/清空/删除所选/清理误记/诊断/刷新/返回
        if (split) {
            int lx = pX + 8, lw = leftW - 12;
            // For example, pH = 400 gives pY + (374 / 2) - 72 = pY + 115.
            this.layBtnY = pY + (pH - 26)/2 - 72;   // 整组中心基准
            int y = this.layBtnY;
            this.method_37063(new ChromeButton(lx, y, lw, 18, "导入日志", false, () -> {
                // Imports from the last 7 days of logs; n is the number added, and zero gets the
                // dim "nothing to import" message.
                int n = com.daldavik.MoneyLog.importRecentLogs(7);
                setStatus(n > 0 ? "已导入 " + n + " 条" : "日志里没有可导入的收支", n > 0 ? Theme.GREEN : Theme.DIM);
                drawnKey = -1;
            })); y += 22;
            this.method_37063(new ChromeButton(lx, y, lw, 18, "清空账本", false, () -> {
                // Clearing the ledger also drops the row selection, since selRow would point at a
                // record that is gone.
                com.daldavik.MoneyLog.clear(); selRow = -1;
                setStatus("已清空账本", Theme.DIM); drawnKey = -1;
            })); y += 22;
            // Splits the column into two buttons with a 4-pixel gap.
            int bw2 = (lw - 4) / 2;
            this.method_37063(new ChromeButton(lx, y, bw2, 18, "删除所选", false, () -> {
                if (!multiSel.isEmpty()) {   // 优先：批量删除
                    int gone = 0;
                    // Iterates a copy so the set can be emptied afterwards. Indices outside items
                    // and header items, whose entry is null, are skipped and not counted, and
                    // these records are removed at once without a confirmation.
                    for (int idx : new ArrayList<>(multiSel)) if (idx >= 0 && idx < items.size() && items.get(idx).entry != null) { com.daldavik.MoneyLog.removeEntry(items.get(idx).entry); gone++; }
                    multiSel.clear(); selRow = -1; drawnKey = -1;
                    setStatus("已删除 " + gone + " 条", Theme.RED);
                } else if (selRow >= 0 && selRow < items.size() && items.get(selRow).entry != null) confirmEntry = items.get(selRow).entry;
                else setStatus("先点一条记录，或 Shift+点 多选", Theme.DIM);
            }));
            this.method_37063(new ChromeButton(lx + bw2 + 4, y, bw2, 18, "清理误记", false, () -> {
                // The count is taken fresh on each click; when none are found, nothing is armed.
                int n = com.daldavik.MoneyLog.countMisrecords();
                if (n <= 0) { setStatus("没有发现误记", Theme.DIM); return; }
                // The first click only arms purgeConfirm; the second click purges and disarms.
                if (!purgeConfirm) { purgeConfirm = true; setStatus("再点一次确认清理 " + n + " 条", Theme.RED); return; }
                int done = com.daldavik.MoneyLog.purgeMisrecords(); purgeConfirm = false;
                selRow = -1; drawnKey = -1; setStatus("已清理 " + done + " 条误记", Theme.GREEN);
            })); y += 22;
            // Toggles the diagnostics overlay, which replaces the list while it is open.
            this.method_37063(new ChromeButton(lx, y, bw2, 18, "诊断", false, () -> diagOpen = !diagOpen));
            // Refreshes the balance and marks the list stale so the next frame rebuilds it.
            this.method_37063(new ChromeButton(lx + bw2 + 4, y, bw2, 18, "刷新", true, () -> { Economy.refresh(); drawnKey = -1; setStatus("已刷新", Theme.DIM); }));
            this.method_37063(new ChromeButton(lx, pY + pH - 28, lw, 18, "← 返回", false, () -> this.field_22787.method_1507(parent)));
            return;
        }
        // 窄屏：底部按钮一行
        int by = pY + pH - 28;
        this.method_37063(new ChromeButton(pX + 12, by, 64, 20, "← 返回", false, () -> this.field_22787.method_1507(parent)));
        this.method_37063(new ChromeButton(pX + 82, by, 72, 20, "导入日志", false, () -> {
            int n = com.daldavik.MoneyLog.importRecentLogs(7);   // 捞回最近 7 天日志
            setStatus(n > 0 ? "已导入 " + n + " 条" : "日志里没有可导入的收支", n > 0 ? Theme.GREEN : Theme.DIM);
            drawnKey = -1;
        }));
        this.method_37063(new ChromeButton(pX + 160, by, 56, 20, "清空", false, () -> {
            com.daldavik.MoneyLog.clear(); selRow = -1;
            setStatus("已清空账本", Theme.DIM); drawnKey = -1;
        }));
        // 右侧从右往左：刷新 / 清理误记(带条数) / 删除所选 / 诊断；放不下时先隐去清理误记，再隐去诊断
        String misLbl = "清理误记 " + com.daldavik.MoneyLog.countMisrecords();
        // Buttons are packed right to left from refX with 6-pixel gaps, and none may start left of
        // minX, just past the three left-hand buttons. Example with pW = 320 and misW = 76: diagX
        // lands at pX + 22. Dropping the purge button gives delX = pX + 166 and diagX = pX + 104,
        // still under pX + 222, so diagnostics is hidden too.
        int rightW = 64, gap = 6, refX = pX + pW - 12 - rightW, misW = Math.max(76, field_22793.method_1727(misLbl) + 14), misX = refX - gap - misW, delW = 72, delX = misX - gap - delW;
        int diagW = 56, diagX = delX - gap - diagW, minX = pX + 216;
        if (diagX < minX + gap) {
            // misX = -1 and diagX = -1 are the hidden markers tested before those buttons are
            // added.
            delX = refX - gap - delW; diagX = delX - gap - diagW; misX = -1;
            if (diagX < minX + gap) diagX = -1;
        }
        if (diagX > 0)
            this.method_37063(new ChromeButton(diagX, by, diagW, 20, "诊断", false, () -> diagOpen = !diagOpen));
        // Same batch-or-confirm delete logic as the side column.
        this.method_37063(new ChromeButton(delX, by, delW, 20, "删除所选", false, () -> {
            if (!multiSel.isEmpty()) {   // 右键多选：批量删除
                int gone = 0;
                for (int idx : new ArrayList<>(multiSel)) if (idx >= 0 && idx < items.size() && items.get(idx).entry != null) { com.daldavik.MoneyLog.removeEntry(items.get(idx).entry); gone++; }
                multiSel.clear(); selRow = -1; drawnKey = -1;
                setStatus("已删除 " + gone + " 条", Theme.RED);
            } else if (selRow >= 0 && selRow < items.size() && items.get(selRow).entry != null)
                confirmEntry = items.get(selRow).entry;   // 弹窗里再确认删除
            else setStatus("先点一条记录选中它", Theme.DIM);
        }));
        // Same two-click purge as the side column; the armed message states the count first.
        if (misX > 0) this.method_37063(new ChromeButton(misX, by, misW, 20, misLbl, false, () -> {
            int n = com.daldavik.MoneyLog.countMisrecords();
            if (n <= 0) { setStatus("没有发现误记", Theme.DIM); return; }
            if (!purgeConfirm) { purgeConfirm = true; setStatus("将清理 " + n + " 条误记，再点一次确认", Theme.RED); return; }
            int done = com.daldavik.MoneyLog.purgeMisrecords(); purgeConfirm = false; selRow = -1; drawnKey = -1;
            setStatus("已清理 " + done + " 条误记", Theme.GREEN);
        }));
        this.method_37063(new ChromeButton(refX, by, rightW, 20, "刷新", true, () -> { Economy.refresh(); drawnKey = -1; setStatus("已刷新", Theme.DIM); }));   // 右端压满，对齐弹窗右边
    }

    /** 持久化当前搜索/筛选到 GuildConfig。 */
    private void saveView() {
        // Copies all six filter values, turning nulls into empty strings, and saves them. Any
        // Throwable is swallowed, so a config failure cannot interrupt the click or keystroke that
        // called this.
        try {
            com.daldavik.GuildConfig vc = com.daldavik.GuildConfig.get();
            vc.walletRange = rangeIdx; vc.walletCat = catIdx; vc.walletFlow = flowIdx;
            vc.walletQuery = query == null ? "" : query; vc.walletStart = startDate == null ? "" : startDate; vc.walletEnd = endDate == null ? "" : endDate;
            com.daldavik.GuildConfig.save();
        } catch (Throwable ignored) {}
    }

    /**
     * The message stays until the next setStatus call. The invalid-filter check repeats its
     * message every frame while the condition holds.
     */
    private void setStatus(String s, int color) { status = s; statusColor = color; }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Draws the backdrop and then the panel frame at the geometry computed in initVirtual.
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Controls are recreated here, at the start of a frame, while click callbacks only set the
        // flag.
        if (needRebuild) { needRebuild = false; method_37067(); initVirtual(); }   // 按钮文字随状态变化：重建控件
        super.renderVirtual(g, mouseX, mouseY, partialTick);   // 绘制控件
        chipHits.clear(); rowHits.clear();

        String title = "钱包 · 账本";
        g.method_51433(field_22793, title, pX + 14, pY + 8, Theme.GOLD_LIGHT, false);
        int tx = pX + 14 + field_22793.method_1727(title) + 10;   // 版本号跟在标题右边
        String ver = "v" + com.daldavik.UpdateCheck.modVersion() + (com.daldavik.UpdateCheck.isBeta(com.daldavik.UpdateCheck.modVersion()) ? "（测试版）" : "");
        g.method_51433(field_22793, ver, tx, pY + 8, Theme.DIM2, false);
        int headerRight = tx + field_22793.method_1727(ver) + 14;   // 统计按钮要避让版本号
        // netTotal is called without this screen's filters. The balance comes from Economy and
        // shows "?" until it is known.
        long net = com.daldavik.MoneyLog.netTotal();
        // 左：当前云币；右：本地账本净资产
        String balLine = com.daldavik.Economy.known()
            ? "当前云币 " + String.format("%,d", com.daldavik.Economy.balance()) : "当前云币 ?";
        String netLine = "净资产 " + (net >= 0 ? "+" : "") + String.format("%,d", net);
        float cs = 1.18f;   // 顶栏主信息放大显示
        // Widths are scaled by cs and truncated, so the pill fits the enlarged text; for example,
        // a 100-pixel string becomes 118.
        int bw1 = (int) (field_22793.method_1727(balLine) * cs), nw1 = (int) (field_22793.method_1727(netLine) * cs);
        // The chip is right-aligned 14 pixels inside the panel on its top edge. Its width holds 13
        // pixels of padding, the balance, an 18-pixel divider gap, the net line and 13 more
        // pixels.
        int chipW = bw1 + 18 + nw1 + 26, chipH = 20, chipX = pX + pW - 14 - chipW, chipY = pY;
        Chrome.pill(g, chipX, chipY, chipX + chipW, chipY + chipH, Theme.PILL_SOFT);
        Matrix3x2fStack stack = g.method_51448();
        // Each scaled label gets its own push and pop, so the scale does not carry into later
        // drawing.
        stack.pushMatrix(); stack.translate(chipX + 13, chipY + 4); stack.scale(cs, cs);
        g.method_51433(field_22793, balLine, 0, 0, Theme.WHITE, false);
        stack.popMatrix();
        // The divider sits in the middle of the 18-pixel gap, 9 pixels after the balance text.
        int sepx = chipX + 13 + bw1 + 9;
        g.method_25294(sepx, chipY + 5, sepx + 1, chipY + chipH - 5, Theme.LINE);
        stack.pushMatrix(); stack.translate(chipX + 13 + bw1 + 18, chipY + 4); stack.scale(cs, cs);
        g.method_51433(field_22793, netLine, 0, 0, net >= 0 ? Theme.GREEN : Theme.RED, false);
        stack.popMatrix();
        // 「统计」按钮：胶囊底，悬停发亮
        String sLabel = "统计"; int sbw = field_22793.method_1727(sLabel) + 12;
        int sbx = chipX - 8 - sbw, sby = pY + 5;
        if (sbx < headerRight + 10) sbx = headerRight + 10;   // 避让版本号
        boolean shov = mouseX >= sbx && mouseX <= sbx + sbw && mouseY >= sby && mouseY <= sby + 14;
        Chrome.pill(g, sbx, sby, sbx + sbw, sby + 14, shov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);   // 胶囊药丸，随主题
        g.method_51433(field_22793, sLabel, sbx + 6, sby + 3, shov ? Theme.GOLD : Theme.GOLD_LIGHT, false);
        // Stored for the next click, which toggles the popup.
        statsHit = new int[]{sbx, sby, sbw, 14};

        // 筛选胶囊行
        if (split) {
            // Range and flow share the first row, with flow starting 8 pixels after the last range
            // chip; categories take the second row.
            int cx = pX + 14;
            int endA = drawChipsAt(g, mouseX, mouseY, "range", "周期", RANGE, rangeIdx, cx, pY + 21);
            drawChipsAt(g, mouseX, mouseY, "flow", "收支", FLOW, flowIdx, endA + 8, pY + 21);
            drawChipsAt(g, mouseX, mouseY, "cat", "分类", CATS, catIdx, cx, pY + 39);   // 第二行常驻
        } else {
            // Narrow layout: one row per group, 15 pixels apart.
            int y = chipTop;
            drawChips(g, mouseX, mouseY, "range", "周期", RANGE, rangeIdx, y);
            drawChips(g, mouseX, mouseY, "cat", "分类", CATS, catIdx, y + 15);
            drawChips(g, mouseX, mouseY, "flow", "收支", FLOW, flowIdx, y + 30);
        }
        // 金额/日期标签
        int ry = split ? pY + 61 : pY + 72;
        int lx2 = pX + 14, dy2 = split ? pY + 61 : pY + 87;   // 日期标签贴日期按钮左侧
        g.method_51433(field_22793, "金额", lx2, ry, Theme.DIM2, false);
        // The x works out to statX + 66, a little left of the first date button placed in
        // initVirtual.
        g.method_51433(field_22793, "日期", lx2 + field_22793.method_1727("金额") + 6 + 92 - 26, dy2, Theme.DIM2, false);

        // 统计
        long since = rangeStart();
        // agg is [income, expense as a positive number, count] for the entries that pass every
        // filter.
        long[] agg = filteredTotals(since);
        // Example: incomes of 500 and 200 and an expense of -300 give earn 700, expense 300 and
        // profit +400.
        long expense = agg[1], earn = agg[0], profit = agg[0] - agg[1];
        // 统计行：超出弹窗右边界时截断
        int rw2 = pX + pW - 14;
        int ly2 = split ? pY + 94 : pY + 100;
        int ax = pX + 14;
        // Each drawStat returns the x for the next stat, 14 pixels past its own text.
        ax = drawStat(g, "总收入 " + String.format("%,d", earn), ax, ly2, Theme.GREEN, rw2);
        ax = drawStat(g, "总支出 " + String.format("%,d", expense), ax, ly2, Theme.RED, rw2);
        ax = drawStat(g, "净利润 " + (profit >= 0 ? "+" : "") + String.format("%,d", profit), ax, ly2, profit >= 0 ? Theme.GREEN : Theme.RED, rw2);
        drawStat(g, "共 " + agg[2] + " 笔", ax, ly2, Theme.DIM2, rw2);
        // Trimmed to the panel width minus both margins.
        if (!status.isEmpty()) g.method_51433(field_22793, Text.trim(field_22793, status, pW - 28), pX + 14, pY + pH - 66, statusColor, false);

        minAmt = parseAmt(minField.method_1882());   // 只筛最小金额（最大栏已隐藏）
        maxAmt = 0;

        // 列表上方分隔线
        g.method_25294(pX + 12, listTop - 2, pX + pW - 12, listTop - 1, Theme.LINE);
        // 筛选合法性硬校验：开始日期>结束日期 / 最小金额>最大金额 → 红字提示且不重建列表，别闷头错筛成空表
        boolean badDate = !startDate.isEmpty() && !endDate.isEmpty()
                && parseDateMs(startDate) > 0 && parseDateMs(endDate) > 0
                && parseDateMs(startDate) > parseDateMs(endDate);
        boolean badAmt = minAmt > 0 && maxAmt > 0 && minAmt > maxAmt;
        // 筛选条件或账本版本变化时重建列表
        int key = (int) (com.daldavik.MoneyLog.version() * 31 + rangeIdx * 7 + catIdx * 13 + flowIdx * 17 + query.hashCode() + (since/1000) + minAmt*19 + maxAmt*23 + startDate.hashCode()*29 + endDate.hashCode()*31);
        if (badDate || badAmt) { setStatus(badDate ? "开始日期不能晚于结束日期" : "最小金额不能大于最大金额", Theme.RED); }
        else if (key != drawnKey) { drawnKey = key; buildItems(since); }

        // 诊断覆盖层：显示最近收到的相关聊天，帮定位「为什么不记账」
        if (diagOpen) {
            // RING lines are drawn 11 pixels apart until the next one would pass listBottom. The
            // method then returns before the table, page bar, stats, detail and confirmation are
            // drawn.
            g.method_51433(field_22793, "诊断：最近收到的相关聊天（" + com.daldavik.MoneyLog.RING.size() + "）", pX + 14, listTop - 2, Theme.GOLD, false);
            int dy = listTop + 12;
            for (String line : com.daldavik.MoneyLog.RING) { if (dy + 10 > listBottom) break; g.method_51433(field_22793, com.daldavik.ui.Text.trim(field_22793, line, pW - 28), pX + 14, dy, Theme.DIM2, false); dy += 11; }
            if (com.daldavik.MoneyLog.RING.isEmpty()) g.method_25300(field_22793, "还没收到任何含金额的聊天", pX + pW/2, (listTop + listBottom) / 2, Theme.DIM2);
            return;
        }
        // The message separates three cases: an empty ledger, a quick range that excludes
        // everything, and other filters. Only the stats overlay is drawn on top.
        if (items.isEmpty()) {
            int total = com.daldavik.MoneyLog.all().size();
            String tip1, tip2;
            if (total == 0) { tip1 = "账本里还没有记录"; tip2 = "商店买/卖、转账、打赏会自动记；也可在下面「记一笔」"; }
            else if (rangeIdx >= 0 && rangeIdx < RANGE.length) {
                tip1 = "「" + RANGE[rangeIdx] + "」没有记录（账本共 " + total + " 条）";
                tip2 = "点「1月」或清空日期，看更早的记录";
            } else { tip1 = "暂无符合筛选条件的账单记录"; tip2 = "试着放宽分类/收支/时间/金额条件，或清空搜索词"; }
            g.method_25300(field_22793, tip1, pX + pW/2, (listTop + listBottom) / 2 - 4, Theme.DIM2);
            g.method_25300(field_22793, tip2, pX + pW/2, (listTop + listBottom) / 2 + 10, Theme.DIM2);
            if (statsOpen) drawStatsOverlay(g, mouseX, mouseY);
            return;
        }
        // Wide path: the table, the selection count, the page bar and a divider, then the
        // overlays, with the confirmation drawn last so it covers the rest.
        if (split) { drawTable(g, mouseX, mouseY);
            // 「已选 N 条」显示在侧栏按钮组上方
            if (!multiSel.isEmpty()) g.method_51433(field_22793, "已选 " + multiSel.size() + " 条", pX + 8, layBtnY - 13, Theme.GREEN, false);
            // The page bar sits 20 pixels above listBottom here and 18 in the narrow layout.
            pageBarY = listBottom - 20; drawPageBar(g, mouseX, mouseY);
            g.method_25294(rightX - 8, listTop, rightX - 7, listBottom, Theme.LINE);   // 分隔线到记录区底
            if (statsOpen) drawStatsOverlay(g, mouseX, mouseY);
            if (detailOpen) drawDetailOverlay(g, mouseX, mouseY);
            drawConfirm(g, mouseX, mouseY); return; }

        // 单列自画行
        int rx2 = pX + pW - 8;
        pageBarY = listBottom - 18;
        // 纵滚：日期标题与记录行一起滚，翻页条固定在滚动区之下
        moneyViewH = Math.max(20, pageBarY - 2 - listTop);
        moneyContentH = 0; for (Item it : items) moneyContentH += it.header ? 16 : 20;
        double maxS = Math.max(0, moneyContentH - moneyViewH);
        // Clamped on every frame because the list may have shrunk since the target was set.
        moneyScrollTarget = Math.max(0, Math.min(maxS, moneyScrollTarget));
        if (moneyScroll > maxS) moneyScroll = maxS;
        moneyScroll = moneyScrollTarget;
        int off = (int) Math.round(moneyScroll);
        // Drawing from here to method_44380 is clipped to the list area above the page bar.
        g.method_44379(pX + 8, listTop, rx2, pageBarY - 2);
        int y = listTop - off;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            int rowH = it.header ? 16 : 20;
            // Rows wholly above the view are skipped but still advance y; the loop stops at the
            // first row that starts below the view.
            if (y + rowH < listTop) { y += rowH; continue; }
            if (y > pageBarY - 2) break;
            if (it.header) {
                g.method_51433(field_22793, it.label, pX + 14, y + 3, Theme.GOLD, false);
                g.method_25294(pX + 14, y + 14, rx2 - 6, y + 15, Theme.LINE);
            } else {
                MoneyLog.Entry e = it.entry;
                boolean hov = mouseX >= pX+8 && mouseX <= rx2 && mouseY >= y && mouseY <= y + 19;
                boolean sel = i == selRow;
                if (hov || sel) Chrome.row(g, pX + 8, y, rx2, y + 19, true, Theme.GOLD);   // 记录行：悬停/已选淡金
                if (sel) g.method_25294(pX + 8, y, pX + 11, y + 19, Theme.GOLD);   // 左金条标记已选
                // typeOfKind labels the record from its kind and the sign of its amount.
                // Non-negative records get the soft pill and green text, negative ones the hover
                // pill and red text.
                String typeName = com.daldavik.MoneyLog.typeOfKind(e.kind, e.amount);
                boolean plus = e.amount >= 0;
                int tw = field_22793.method_1727(typeName) + 10;
                Chrome.pill(g, pX + 12, y + 3, pX + 12 + tw, y + 16, plus ? Theme.PILL_SOFT : Theme.PILL_SOFT_H);   // 类型胶囊，随主题
                g.method_51433(field_22793, typeName, pX + 17, y + 6, plus ? Theme.GREEN : Theme.RED, false);
                // The note gets the width left after the pill, amount and time, with at least 40
                // pixels.
                String note = Text.trim(field_22793, e.note, Math.max(40, rx2 - pX - 120));
                g.method_51433(field_22793, note, pX + 18 + tw, y + 6, Theme.WHITE, false);
                String amt = (plus ? "+" : "") + com.daldavik.MoneyLog.fmtAmt(e.amount);
                // The amount ends 60 pixels before the right edge, leaving room for the time that
                // starts at rx2 - 56.
                int arX1 = rx2 - 60 - field_22793.method_1727(amt);
                g.method_51433(field_22793, amt, arX1, y + 6, plus ? Theme.GREEN : Theme.RED, false);
                String time = fmtTime(e.time);
                g.method_51433(field_22793, time, rx2 - 56, y + 6, Theme.DIM2, false);
                // Stores the index into items, which means the same thing as in the wide table.
                rowHits.add(new int[]{pX + 8, y, rx2 - pX - 16, 19, i});
            }
            y += rowH;
        }
        g.method_44380();
        // The scrollbar and page bar are drawn after the clip ends, so they stay visible.
        drawScrollbarMini(g, maxS, off);
        drawPageBar(g, mouseX, mouseY);   // 翻页条在滚动区之下
        drawConfirm(g, mouseX, mouseY);
        if (statsOpen) drawStatsOverlay(g, mouseX, mouseY);
        if (detailOpen) drawDetailOverlay(g, mouseX, mouseY);   // 详情压在最上层
    }

    /** 统计大弹窗：近 7 天 / 近 30 天 / 全部，以及买家与物品排名。 */
    private int[] statsCloseHit;
    private final List<String[]> statsLines = new ArrayList<>();   // [周期, 收入, 支出, 净]
    private final List<String[]> statsWho = new ArrayList<>(), statsItem = new ArrayList<>();   // 买家排名 / 物品排名
    /** 置位后下一帧重建控件。 */
    private boolean needRebuild;
    /**
     * Fills the popup's three lists from the whole ledger: totals for 7 days, 30 days and all
     * time, then the top six buyers and top six items by number of trades. It runs only when the
     * popup opens, so the figures are a snapshot until it is reopened.
     */
    private void computeStats() {
        statsLines.clear();
        long now = System.currentTimeMillis();
        long[] a7 = periodStats(now - 7L*24*3600*1000);
        long[] a30 = periodStats(now - 30L*24*3600*1000);
        long[] all = periodStats(0);
        // periodStats returns cost as a negative sum, so -a7[1] shows a positive expense and a7[0]
        // + a7[1] is the net. For example, 700 income and -300 cost give 700, 300 and 400.
        statsLines.add(new String[]{"近 7 天", fmt(a7[0]), fmt(-a7[1]), fmt(a7[0] + a7[1])});
        statsLines.add(new String[]{"近 30 天", fmt(a30[0]), fmt(-a30[1]), fmt(a30[0] + a30[1])});
        statsLines.add(new String[]{"全部", fmt(all[0]), fmt(-all[1]), fmt(all[0] + all[1])});
        // 买家排名：商店出售 & 对方像玩家名（前 6）
        statsWho.clear();
        java.util.Map<String, long[]> who = new java.util.LinkedHashMap<>();
        for (com.daldavik.MoneyLog.Entry e : com.daldavik.MoneyLog.all()) {
            // Only shop-sale entries whose peer passes isPlayerName are counted; the amount column
            // sums absolute amounts.
            if (!"商店出售".equals(e.kind)) continue;
            String w = e.who == null ? "" : e.who.trim();
            if (!isPlayerName(w)) continue;
            long[] c = who.computeIfAbsent(w, k -> new long[]{0, 0});
            c[0]++; c[1] += Math.abs(e.amount);
        }
        java.util.List<java.util.Map.Entry<String, long[]>> wl = new java.util.ArrayList<>(who.entrySet());
        // Sorted by trade count, highest first. List.sort is stable, so ties keep the order in
        // which names first appeared in MoneyLog.all().
        wl.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        for (int i = 0; i < Math.min(6, wl.size()); i++) {
            var en = wl.get(i);
            statsWho.add(new String[]{en.getKey(), en.getValue()[0] + " 笔", fmt(en.getValue()[1])});
        }
        // 物品排名：商店出售 & 商店购买（从记录的物品或备注里解析品名，前 6）
        statsItem.clear();
        java.util.Map<String, long[]> itm = new java.util.LinkedHashMap<>();
        for (com.daldavik.MoneyLog.Entry e : com.daldavik.MoneyLog.all()) {
            String k0 = e.kind;   // 只算真「商店交易」
            if (!"商店出售".equals(k0) && !"商店购买".equals(k0)) continue;
            // Prefers the stored item field and falls back to itemOf on the note; entries that
            // yield an empty name are skipped.
            String it = e.item != null && !e.item.isEmpty() ? e.item : com.daldavik.MoneyLog.itemOf(e.note);
            if (it.isEmpty()) continue;
            long[] c = itm.computeIfAbsent(it, k -> new long[]{0, 0});
            c[0]++; c[1] += Math.abs(e.amount);
        }
        java.util.List<java.util.Map.Entry<String, long[]>> il = new java.util.ArrayList<>(itm.entrySet());
        il.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        for (int i = 0; i < Math.min(6, il.size()); i++) {
            var en = il.get(i);
            statsItem.add(new String[]{en.getKey(), en.getValue()[0] + " 笔", fmt(en.getValue()[1])});
        }
    }
    /**
     * Rejects blanks, the dash placeholder, strings made only of digits, dots and commas, and four
     * fixed shop and currency words; anything else counts as a player name.
     */
    private static boolean isPlayerName(String s) {
        if (s == null || s.isBlank() || s.equals("—")) return false;
        if (s.matches("[0-9\\.,]+")) return false;   // 纯数字不是玩家名
        return !(s.equals("商店") || s.equals("商店信息") || s.equalsIgnoreCase("shop") || s.equalsIgnoreCase("coins"));
    }
    /**
     * Groups digits with the default locale's separator; drawStatsOverlay parses this output back.
     */
    private String fmt(long v) { return String.format("%,d", v); }
    /** 自 since 起（忽略日期筛选）的 [收入, 支出(负数)]。 */
    private long[] periodStats(long since) {
        // Applies the amount, category, flow and keyword filters but neither the dates nor since,
        // so the popup follows the current chips and search. Income sums the non-negative amounts,
        // and cost sums the negative ones and stays negative.
        long cost = 0, income = 0;
        for (com.daldavik.MoneyLog.Entry e : com.daldavik.MoneyLog.all()) {
            if (e.time < since || !passNonTime(e)) continue;
            if (e.amount >= 0) income += e.amount; else cost += e.amount;
        }
        return new long[]{income, cost};
    }
    /** 金额/分类/收支/关键词过滤（不含时间）。 */
    private boolean passNonTime(com.daldavik.MoneyLog.Entry e) {
        // Amounts are compared by absolute value, so the minimum applies to incomes and expenses
        // alike; a bound of 0 means no bound.
        double abs = Math.abs(e.amount);
        if (minAmt > 0 && abs < minAmt) return false;
        if (maxAmt > 0 && abs > maxAmt) return false;
        // Category 5 falls to the default branch and keeps only group "other"; groupOfKind decides
        // each entry's group.
        if (catIdx > 0) { String g = com.daldavik.MoneyLog.groupOfKind(e.kind);
            boolean keep = switch (catIdx) {
                case 1 -> g.equals("official"); case 2 -> g.equals("shop"); case 3 -> g.equals("player");
                case 4 -> g.equals("bank"); default -> g.equals("other");
            }; if (!keep) return false; }
        if (flowIdx == 1 && e.amount < 0) return false;
        if (flowIdx == 2 && e.amount >= 0) return false;
        // The match is case-insensitive over the note, peer, type label and amount, both as raw
        // digits and as fmtAmt text. For example, "150" matches an amount of 1500 through "1500".
        // An empty keyword keeps everything.
        String kw = query == null ? "" : query.trim().toLowerCase();
        if (!kw.isEmpty()) { String note = e.note == null ? "" : e.note.toLowerCase(), who = e.who == null ? "" : e.who.toLowerCase();
            String type = com.daldavik.MoneyLog.typeOfKind(e.kind, e.amount).toLowerCase();
            String rawAmt = String.valueOf(Math.abs(e.amount)), fmtAmt = com.daldavik.MoneyLog.fmtAmt(Math.abs(e.amount)).toLowerCase();
            boolean amtHit = rawAmt.contains(kw) || fmtAmt.contains(kw);
            if (!note.contains(kw) && !who.contains(kw) && !type.contains(kw) && !amtHit) return false; }
        return true;
    }
    /** 当前筛选下的 [收入, 支出, 笔数]。 */
    private long[] filteredTotals(long since) {
        // Unlike periodStats, this adds expenses as positive numbers, and the third element counts
        // the entries that passed.
        long cost = 0, income = 0; int n = 0;
        for (com.daldavik.MoneyLog.Entry e : com.daldavik.MoneyLog.all()) {
            if (!passFilter(e, since)) continue;
            if (e.amount >= 0) income += e.amount; else cost += -e.amount;
            n++;
        }
        return new long[]{income, cost, n};
    }
    private boolean passFilter(com.daldavik.MoneyLog.Entry e, long since) {
        // since comes from rangeStart as 0, so this first test only drops negative times. Both
        // date bounds are inclusive and are ignored when parseDateMs fails. The end bound is the
        // first millisecond of the chosen minute.
        if (e.time < since) return false;
        if (!startDate.isEmpty()) { long ds = parseDateMs(startDate); if (ds > 0 && e.time < ds) return false; }   // 精确开始
        if (!endDate.isEmpty()) { long de = parseDateMs(endDate); if (de > 0 && e.time > de) return false; }   // 精确结束
        return passNonTime(e);
    }

    private void drawDetailOverlay(class_332 g, int mouseX, int mouseY) {
        // Draws the modal for detailEntry on a dimmed screen: fixed fields, then the wrapped note
        // or server text, then delete and back buttons. The hit rectangles are rewritten on every
        // draw. Delete only hands the entry to the confirmation.
        if (this.detailEntry == null) return;
        MoneyLog.Entry e = this.detailEntry;
        int w = Math.min(360, pW - 24), h = Math.min(pH - 24, 300), x = pX + (pW - w) / 2, y = pY + (pH - h) / 2;
        g.method_25294(0, 0, field_22789, field_22790, 0x99000000);   // 暗底
        Chrome.panel(g, x, y, x + w, y + h);
        g.method_51433(field_22793, "账本记录", x + 14, y + 10, Theme.GOLD_LIGHT, false);
        int cx = x + w - 24;
        boolean closeHov = mouseX >= cx - 4 && mouseX <= cx + 16 && mouseY >= y + 4 && mouseY <= y + 18;
        detailCloseHit = new int[]{cx - 4, y + 4, 20, 16};
        Chrome.pill(g, cx - 4, y + 4, cx + 16, y + 18, closeHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, "✕", cx, y + 7, closeHov ? Theme.WHITE : Theme.DIM, false);
        boolean plus = e.amount >= 0;
        String[][] rows = {{"时间", fmtTimeBeijing(e.time)},
                {"类型", com.daldavik.MoneyLog.typeOfKind(e.kind, e.amount)},
                {"金额", (plus ? "+" : "") + com.daldavik.MoneyLog.fmtAmt(e.amount) + " 云币"},
                {"对方", e.who != null && !e.who.isEmpty() ? e.who : "—"},
                {"账号", Session.name != null && !Session.name.isEmpty() ? Session.name : "—"}};
        int yy = y + 30;
        for (String[] r : rows) {
            g.method_51433(field_22793, r[0], x + 14, yy, Theme.DIM2, false);
            int col = "金额".equals(r[0]) ? (plus ? Theme.GREEN : Theme.RED) : Theme.WHITE;
            g.method_51433(field_22793, Text.trim(field_22793, r[1], w - 96), x + 64, yy, col, false);
            yy += 15;
        }
        yy += 4;
        g.method_25294(x + 12, yy, x + w - 12, yy + 1, Theme.LINE); yy += 8;
        // 手工记录显示备注，其它显示服务器原文
        boolean manual = "手工".equals(e.kind);
        g.method_51433(field_22793, manual ? "备注" : "服务器原文", x + 14, yy, Theme.DIM2, false);
        yy += 14;
        String body = e.note != null && !e.note.isEmpty() ? e.note : manual ? "（没填备注）" : "（这条记录没有保存原文）";
        for (String line : Text.wrap(field_22793, body, w - 28)) {
            // Lines stop 30 pixels above the popup's bottom, so they never reach the buttons at
            // 24.
            if (yy + 10 > y + h - 30) break;
            g.method_51433(field_22793, line, x + 14, yy, Theme.DIM, false);
            yy += 11;
        }
        int by = y + h - 24;
        boolean delHov = mouseX >= x + 14 && mouseX <= x + 70 && mouseY >= by && mouseY <= by + 18;
        detailDelHit = new int[]{x + 14, by, 56, 18};
        Chrome.pill(g, x + 14, by, x + 70, by + 18, delHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, "删除", x + 34, by + 5, delHov ? Theme.RED : Theme.GOLD_LIGHT, false);
        int backX = x + w - 14 - 56;
        boolean backHov = mouseX >= backX && mouseX <= backX + 56 && mouseY >= by && mouseY <= by + 18;
        detailBackHit = new int[]{backX, by, 56, 18};
        Chrome.pill(g, backX, by, backX + 56, by + 18, backHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, "返回", backX + 20, by + 5, Theme.GOLD_LIGHT, false);
    }

    private void drawStatsOverlay(class_332 g, int mouseX, int mouseY) {
        // Draws the statistics popup from the lists computeStats filled: the period table, the
        // buyer and item rankings, and official quota readings. Each section stops adding rows
        // once the next would pass 14 pixels above the popup's bottom. The size is at most 400 by
        // 470, capped by the panel minus 24.
        int w = Math.min(400, pW - 24), h = Math.min(pH - 24, 470), x = pX + (pW - w) / 2, y = pY + (pH - h) / 2;
        g.method_25294(x - 2, y - 2, x + w + 2, y + h + 2, Theme.PANEL_EDGE); Chrome.panel(g, x, y, x + w, y + h);
        g.method_51433(field_22793, "收支统计", x + 14, y + 10, Theme.GOLD_LIGHT, false);
        String label = "✕"; int cx = x + w - 24;
        boolean closeHov = mouseX >= cx - 4 && mouseX <= cx + 16 && mouseY >= y + 4 && mouseY <= y + 18;
        statsCloseHit = new int[]{cx - 4, y + 4, 20, 14};
        Chrome.pill(g, cx - 4, y + 4, cx + 16, y + 18, closeHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, label, cx, y + 7, closeHov ? Theme.WHITE : Theme.DIM, false);
        // Right edges of the income, expense and net columns.
        int cIn = x + w - 168, cOut = x + w - 94, cNet = x + w - 14;
        int yy = y + 32;
        g.method_51433(field_22793, "周期", x + 14, yy, Theme.DIM2, false);
        rightText(g, "收入", cIn, yy, Theme.DIM2); rightText(g, "支出", cOut, yy, Theme.DIM2); rightText(g, "净", cNet, yy, Theme.DIM2);
        yy += 14;
        for (int i = 0; i < 3 && i < statsLines.size(); i++) {
            String[] r = statsLines.get(i);
            g.method_51433(field_22793, r[0], x + 14, yy, Theme.WHITE, false);
            // r[2] already holds a positive expense, so the minus sign is added only for display.
            rightText(g, "+" + r[1], cIn, yy, Theme.GREEN);
            rightText(g, "-" + r[2], cOut, yy, Theme.RED);
            // The net is read back from text by keeping only its digits and sign, whatever digit
            // grouping the default locale gave fmt.
            long p = Long.parseLong(r[3].replaceAll("[^\\p{Nd}-]", ""));
            rightText(g, (p >= 0 ? "+" : "") + r[3], cNet, yy, p >= 0 ? Theme.GREEN : Theme.RED);
            yy += 14;
        }
        yy += 6;
        g.method_25294(x + 12, yy, x + w - 12, yy + 1, Theme.LINE); yy += 8;
        // 买家排名（商店出售 + 对方像玩家）
        g.method_51433(field_22793, "买家排名（商店出售）", x + 14, yy, Theme.GOLD_LIGHT, false);
        rightText(g, "笔数", x + w - 94, yy, Theme.DIM2); rightText(g, "金额", x + w - 14, yy, Theme.DIM2); yy += 14;
        if (statsWho.isEmpty()) { g.method_51433(field_22793, "还没有记录到对方名字", x + 14, yy, Theme.DIM2, false); yy += 14; }
        for (String[] r : statsWho) { if (yy + 12 > y + h - 14) break;
            g.method_51433(field_22793, Text.trim(field_22793, r[0], w - 140), x + 14, yy, Theme.WHITE, false);
            rightText(g, r[1], x + w - 94, yy, Theme.DIM); rightText(g, r[2], x + w - 14, yy, Theme.GOLD); yy += 14; }
        yy += 6;
        g.method_25294(x + 12, yy, x + w - 12, yy + 1, Theme.LINE); yy += 8;
        // 物品排名
        g.method_51433(field_22793, "物品排名（商店交易）", x + 14, yy, Theme.GOLD_LIGHT, false);
        rightText(g, "笔数", x + w - 94, yy, Theme.DIM2); rightText(g, "金额", x + w - 14, yy, Theme.DIM2); yy += 14;
        if (statsItem.isEmpty()) { g.method_51433(field_22793, "还没有解析到物品名", x + 14, yy, Theme.DIM2, false); }
        for (String[] r : statsItem) { if (yy + 12 > y + h - 14) break;
            g.method_51433(field_22793, Text.trim(field_22793, r[0], w - 140), x + 14, yy, Theme.WHITE, false);
            rightText(g, r[1], x + w - 94, yy, Theme.DIM); rightText(g, r[2], x + w - 14, yy, Theme.GOLD); yy += 14; }
        yy += 6;
        g.method_25294(x + 12, yy, x + w - 12, yy + 1, Theme.LINE); yy += 8;
        // 官方额度：读 OfficialScan 采集结果，已卖/上限
        g.method_51433(field_22793, "官方额度", x + 14, yy, Theme.GOLD_LIGHT, false);
        rightText(g, "已卖/上限", x + w - 14, yy, Theme.DIM2); yy += 14;
        java.util.List<com.daldavik.OfficialScan.Reading> ofs = com.daldavik.OfficialScan.readings();
        if (ofs.isEmpty()) { g.method_51433(field_22793, "打开一次官方商店界面后自动采集", x + 14, yy, Theme.DIM2, false); yy += 14; }
        for (com.daldavik.OfficialScan.Reading r : ofs) {
            if (yy + 12 > y + h - 14) break;
            // Product names and prices come from OfficialScan.readings().
            String nameR = r.product + "   出售 " + com.daldavik.MoneyLog.fmtAmt(r.price);
            g.method_51433(field_22793, Text.trim(field_22793, nameR, w - 150), x + 14, yy, Theme.WHITE, false);
            // Shows used/limit without decimals and turns red once used reaches the limit.
            rightText(g, String.format("%.0f/%.0f", r.used, r.limit), x + w - 14, yy, r.used >= r.limit ? Theme.RED : Theme.GREEN); yy += 14;
        }
    }

    /**
     * Draws s so that its right end lands on rightEdge.
     */
    private void rightText(class_332 g, String s, int rightEdge, int y, int color) { g.method_51433(field_22793, s, rightEdge - field_22793.method_1727(s), y, color, false); }
    private int drawStat(class_332 g, String s, int x, int y, int color, int maxRight) {
        // Trims s when it would cross maxRight, keeping at least 20 pixels. It returns the x where
        // the next stat starts, 14 pixels past this one.
        if (x + field_22793.method_1727(s) > maxRight) s = Text.trim(field_22793, s, Math.max(20, maxRight - x));
        g.method_51433(field_22793, s, x, y, color, false);
        return x + field_22793.method_1727(s) + 14;
    }

    private int drawChipsAt(class_332 g, int mouseX, int mouseY, String key, String label, String[] opts, int sel, int startX, int y) {
        // Draws a label and one unwrapped row of chips from startX and records each chip in
        // chipHits. It returns the x just past the last chip plus its 4-pixel gap, so another
        // group can follow on the same row.
        int cx = startX; g.method_51433(field_22793, label, cx, y + 3, Theme.DIM2, false);
        int x = cx + field_22793.method_1727(label) + 6;
        for (int i = 0; i < opts.length; i++) {
            int w = field_22793.method_1727(opts[i]) + 12;
            boolean active = i == sel;
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 14;
            Chrome.pill(g, x, y, x + w, y + 14, active ? Theme.GOLD : hover ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, opts[i], x + 6, y + 3, active ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT, false);
            // The key becomes the group number the click handler branches on: "range" 0, "cat" 1,
            // anything else 2.
            chipHits.add(new int[]{x, y, w, key.equals("range")?0:key.equals("cat")?1:2, i});
            x += w + 4;
        }
        return x;
    }
    /** 侧栏筛选区底部 Y。 */
    private int chipsEndY() {
        // Computes, without drawing, the bottom y of a side-column chip block: range chips wrapped
        // by simChips, one 14-pixel line per category, then flow chips.
        int lx2 = pX + 8, right = pX + leftW - 8, y = pY + 26;
        int ey = simChips("周期", RANGE, y, lx2, right) + 4;
        ey += CATS.length * 14;                            // 分类逐行
        return simChips("收支", FLOW, ey + 4, lx2, right);   // 返回收支块底
    }
    private int simChips(String label, String[] opts, int y, int lx2, int right) {
        // Repeats the wrapping arithmetic of drawChipsW without drawing. A chip starts a new
        // 16-pixel row when it would cross right and is not first on its row, so an over-wide chip
        // still sits alone. Returns the bottom of the last row.
        int x = lx2 + field_22793.method_1727(label) + 6, sx = x, sy = y;
        for (String o : opts) { int w = field_22793.method_1727(o) + 12; if (x + w > right && x > sx) { x = sx; sy += 16; } x += w + 4; }
        return sy + 16;
    }
    private int drawChipsW(class_332 g, int mouseX, int mouseY, String key, String label, String[] opts, int sel, int y, int lx2, int right) {
        // Wrapping version of drawChipsAt bounded by right. Wrapped chips line up under the first
        // chip after the label, and the return value is the bottom y of the block.
        int cx = lx2; g.method_51433(field_22793, label, cx, y + 3, Theme.DIM2, false);
        int x = cx + field_22793.method_1727(label) + 6, sx = x, sy = y;
        for (int i = 0; i < opts.length; i++) {
            int w = field_22793.method_1727(opts[i]) + 12;
            if (x + w > right && x > sx) { x = sx; sy += 16; }
            boolean ac = i == sel, hov = mouseX >= x && mouseX <= x + w && mouseY >= sy && mouseY <= sy + 14;
            Chrome.pill(g, x, sy, x + w, sy + 14, ac ? Theme.GOLD : hov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, opts[i], x + 6, sy + 3, ac ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT, false);
            chipHits.add(new int[]{x, sy, w, key.equals("range")?0:key.equals("cat")?1:2, i});
            x += w + 4;
        }
        return sy + 16;
    }
    /** 宽屏表格：时间/类型/目标/详情/金额，裁剪 + 滚动。 */
    private void drawTable(class_332 g, int mouseX, int mouseY) {
        // Draws the wide table: a header, then record items only, in 21-pixel rows clipped between
        // the header and 24 pixels above listBottom. It sets the shared scroll sizes from the
        // table, so the page bar and the wheel use them.
        int x0 = rightX + 6, xRight = pX + pW - 20, tw = xRight - x0;
        int rowH = 21, headH = 16, colTime = 58, colType = 40, colPeer = 58, colAmt = 70;
        // The description column takes what the fixed columns and 16 pixels of gaps leave, at
        // least 40. For example, pW = 640 gives tw = 474 and colDesc = 474 - 226 - 16 = 232.
        int colDesc = Math.max(40, tw - (colTime+colType+colPeer+colAmt) - 16);
        int hy = listTop; g.method_25294(x0, hy, xRight, hy + headH, Theme.PANE_TINT);   // 表头底浅色染
        String[] hdr = {"时间(北京)","类型","目标","详情","金额"};
        int[] hw = {colTime, colType, colPeer, colDesc, colAmt};
        int hx = x0 + 4; for (int i = 0; i < hdr.length; i++) {
            // The amount header is right-aligned inside its column to line up with the
            // right-aligned amounts.
            if (i == hdr.length - 1) g.method_51433(field_22793, hdr[i], hx + colAmt - field_22793.method_1727(hdr[i]) - 4, hy + 3, Theme.GOLD_LIGHT, false);
            else g.method_51433(field_22793, hdr[i], hx, hy + 3, Theme.GOLD_LIGHT, false);
            hx += hw[i] + 4;
        }
        g.method_25294(x0, hy + headH - 1, xRight, hy + headH, Theme.LINE);
        // 主表只显示账单记录，跳过日期分组标题
        List<com.daldavik.MoneyLog.Entry> rows = new ArrayList<>();
        List<Integer> rowIdx = new ArrayList<>();
        // rowIdx maps each table row back to its position in items, so selRow, multiSel and row
        // hits share indices with the narrow layout.
        for (int i = 0; i < items.size(); i++) { Item it = items.get(i); if (!it.header && it.entry != null) { rows.add(it.entry); rowIdx.add(i); } }
        int ty = hy + headH + 2, tbottom = listBottom - 24;
        int tViewH = Math.max(20, tbottom - ty), tContentH = rows.size() * rowH;
        moneyViewH = tViewH; moneyContentH = tContentH;
        double tMax = Math.max(0, tContentH - tViewH);
        // Same clamp as the narrow path; the content height is the row count times 21.
        moneyScrollTarget = Math.max(0, Math.min(tMax, moneyScrollTarget)); moneyScroll = moneyScrollTarget;
        int offset = (int) Math.round(moneyScroll);
        g.method_44379(x0, ty, xRight, tbottom);   // 滚动裁剪
        int y = ty - offset; rowHits.clear();
        for (int n = 0; n < rows.size(); n++) {
            com.daldavik.MoneyLog.Entry e = rows.get(n);
            if (y + rowH < ty) { y += rowH; continue; }
            if (y > tbottom) break;
            boolean hv = mouseX >= x0 && mouseX <= xRight && mouseY >= y && mouseY <= y + rowH;
            boolean sel = rowIdx.get(n) == selRow;
            boolean mark = multiSel.contains(rowIdx.get(n));   // 多选标记（绿条+浅绿底，与金悬停区分）
            // Drawing order: zebra stripe on odd rows, then the hover or selection tint, then the
            // green multi-select wash. The gold selection bar comes last so it covers the green
            // bar.
            if (n % 2 == 1) g.method_25294(x0, y, xRight, y + rowH, 0x14FFFFFF);   // 斑马纹
            if (hv || sel) Chrome.row(g, x0, y, xRight, y + rowH, true, Theme.GOLD);   // 表格行悬停/已选淡金
            if (mark) { g.method_25294(x0, y, xRight, y + rowH, 0x3A00D46A); g.method_25294(x0, y, x0 + 4, y + rowH, Theme.GREEN); }   // 多选：浅绿底+绿条
            if (sel) g.method_25294(x0, y, x0 + 4, y + rowH, Theme.GOLD);
            boolean plus = e.amount >= 0; String type = com.daldavik.MoneyLog.typeOfKind(e.kind, e.amount);
            int cx = x0 + 4;
            g.method_51433(field_22793, fmtTimeBeijing(e.time), cx, y + 6, Theme.DIM, false);
            cx += colTime + 4;
            g.method_51433(field_22793, Text.trim(field_22793, type, colType), cx, y + 6, plus ? Theme.GREEN : Theme.RED, false);
            cx += colType + 4;
            g.method_51433(field_22793, Text.trim(field_22793, (e.who == null || e.who.isEmpty()) ? "—" : e.who, colPeer), cx, y + 6, Theme.WHITE, false);
            cx += colPeer + 4;
            // 详情列：优先记录的物品名，其次从备注解析
            String itemName = e.item == null ? "" : e.item;
            if (itemName.isEmpty()) itemName = com.daldavik.MoneyLog.itemOf(e.note);
            if (itemName.isEmpty() && "手工".equals(e.kind) && e.note != null) itemName = e.note;   // 手工记账：备注填在详情列
            g.method_51433(field_22793, Text.trim(field_22793, itemName.isEmpty() ? "—" : itemName, colDesc), cx, y + 6, Theme.WHITE, false);
            cx += colDesc + 4;
            String amtStr = (plus ? "+" : "") + com.daldavik.MoneyLog.fmtAmt(e.amount);
            g.method_51433(field_22793, amtStr, cx + colAmt - field_22793.method_1727(amtStr) - 4, y + 6, plus ? Theme.GREEN : Theme.RED, false);
            g.method_25294(x0 + 4, y + rowH - 1, xRight - 4, y + rowH, 0x22FFFFFF);   // 行分隔细线
            // Stores the items index, not the table row number.
            rowHits.add(new int[]{x0, y, tw, rowH, rowIdx.get(n)});
            y += rowH;
        }
        g.method_44380();
    }

    /** 时间按北京时间（东八区）显示。 */
    private String fmtTimeBeijing(long ms) {
        // Formats as month-day hour:minute in Asia/Shanghai, the same zone parseDateMs, fmtDateMs
        // and quickRange use.
        return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.of("Asia/Shanghai"))
                .format(java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm"));
    }

    private void drawChips(class_332 g, int mouseX, int mouseY, String key, String label, String[] opts, int sel, int y) {
        // Chip row for the narrow layout at pX + 14, recording hits like drawChipsAt but returning
        // no position.
        int cx = pX + 14; g.method_51433(field_22793, label, cx, y + 3, Theme.DIM2, false);
        int x = cx + field_22793.method_1727(label) + 6;
        for (int i = 0; i < opts.length; i++) {
            int w = field_22793.method_1727(opts[i]) + 12;
            boolean active = i == sel;
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 14;
            Chrome.pill(g, x, y, x + w, y + 14, active ? Theme.GOLD : hover ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, opts[i], x + 6, y + 3, active ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT, false);
            chipHits.add(new int[]{x, y, w, key.equals("range")?0:key.equals("cat")?1:2, i});
            x += w + 4;
        }
    }

    /** 金额输入解析 → long（支持逗号）。空/非法 = 0。 */
    private long parseAmt(String s) {
        // Strips commas, then every character other than digits and '-', and returns the absolute
        // value. For example, "1,2a3" gives 123. Anything that still fails to parse, such as
        // overflow or "5-", gives 0.
        if (s == null || s.isBlank()) return 0;
        try { return Math.abs(Long.parseLong(s.trim().replace(",", "").replaceAll("[^0-9-]", ""))); }
        catch (Exception e) { return 0; }
    }
    /** yyyy-MM-dd 或 yyyy-MM-dd HH:mm → 毫秒（东八区）；解析失败 -1。 */
    private long parseDateMs(String s) {
        // Pads a 10-character date or a 16-character date-time to ISO form with seconds, so
        // "yyyy-MM-dd HH:mm" becomes "yyyy-MM-ddTHH:mm:00", and reads it in Asia/Shanghai. Other
        // lengths go to the parser unchanged, and any failure returns -1.
        try {
            s = s.trim().replace(" ", "T");
            if (s.length() == 10) s += "T00:00"; else if (s.length() == 16) s += ":00";
            return java.time.LocalDateTime.parse(s).atZone(java.time.ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        } catch (Exception e) { return -1; }
    }
    /** 按钮显示用：只留月-日 时:分。 */
    private String shortDate(String s) { return s.length() >= 16 ? s.substring(5, 16) : (s.length() >= 10 ? s.substring(5, 10) : s); }
    /** 起始时间恒为 0；时间筛选由开始/结束日期负责。 */
    private long rangeStart() { return 0; }
    /** 按「今日/24h/3天/1周/1月」生成时间窗（当前时间往前推）。 */
    private long[] quickRange(int i) {
        // Index 0 starts at today's midnight in Asia/Shanghai. Indices 1 to 3 subtract 24 hours, 3
        // days and 7 days, and 4 or any other index subtracts 30 days. Callers here use only the
        // start.
        long now = System.currentTimeMillis();
        // 「今日」=北京时间今天 00:00 → 现在；24h/3天/1周/1月 =往前推
        if (i == 0) {
            java.time.ZoneId bj = java.time.ZoneId.of("Asia/Shanghai");
            long todayStart = java.time.LocalDate.now(bj).atStartOfDay(bj).toInstant().toEpochMilli();
            return new long[]{todayStart, now};
        }
        long h = 3600000L, d = 24*h;
        long start = switch (i) { case 1 -> 24*h; case 2 -> 3*d; case 3 -> 7*d; default -> 30*d; };
        return new long[]{now - start, now};
    }
    /**
     * Produces the "yyyy-MM-dd HH:mm" form that parseDateMs and shortDate read back.
     */
    private String fmtDateMs(long ms) { return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.of("Asia/Shanghai")).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }
    private void buildItems(long since) {
        // Filters the whole ledger with passFilter and sorts it newest first. A header is inserted
        // before each entry whose dayLabelStatic label differs from the previous entry's. multiSel
        // is emptied first because its indices refer to the old list.
        multiSel.clear();
        // 按当前筛选取记录，按时间倒序，每天前插一个日期标题
        List<com.daldavik.MoneyLog.Entry> list = new ArrayList<>();
        for (com.daldavik.MoneyLog.Entry e : com.daldavik.MoneyLog.all()) if (passFilter(e, since)) list.add(e);
        list.sort((a, b) -> Long.compare(b.time, a.time));   // 最新在上

        items = new ArrayList<>(); String lastLabel = null;
        for (com.daldavik.MoneyLog.Entry e : list) {
            String lab = com.daldavik.MoneyLog.dayLabelStatic(e.time);
            if (!lab.equals(lastLabel)) { lastLabel = lab; Item dh = new Item(); dh.header = true; dh.label = lab; items.add(dh); }
            Item it = new Item(); it.entry = e; items.add(it);
        }
    }

    private String fmtTime(long ms) {
        // Uses the system default zone and LocalTime.toString, which omits zero seconds: 09:05:00
        // prints as "09:05" and 09:05:07 as "09:05:07".
        return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalTime().toString();
    }

    /** 翻页条：上翻 | 滚动进度 | 下翻；内容不溢出时只显示条数。 */
    private void drawPageBar(class_332 g, int mouseX, int mouseY) {
        // With no overflow, it shows only the record count and leaves pageHits empty, so page
        // clicks do nothing. Otherwise it draws the up and down buttons and the scroll percentage;
        // for example, offset 35 of a maximum of 70 shows 50%.
        pageHits.clear();
        long count = items.stream().filter(it -> !it.header).count();   // 日期标题行不算条数
        double maxS = Math.max(0, moneyContentH - moneyViewH);
        if (maxS <= 0) {
            g.method_51433(field_22793, "共 " + count + " 条", pX + 14, pageBarY + 4, Theme.DIM2, false);
            return;
        }
        String up = "◀ 上翻", down = "下翻 ▶";
        int uw = field_22793.method_1727(up) + 14, dw = field_22793.method_1727(down) + 14, by = pageBarY;
        boolean upHov = mouseX >= pX + 14 && mouseX <= pX + 14 + uw && mouseY >= by && mouseY <= by + 14;
        Chrome.pill(g, pX + 14, by, pX + 14 + uw, by + 14, upHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, up, pX + 20, by + 3, Theme.GOLD_LIGHT, false);
        pageHits.add(new int[]{pX + 14, by, uw, 14, 0});
        int dx = pX + pW - 14 - dw;
        boolean downHov = mouseX >= dx && mouseX <= dx + dw && mouseY >= by && mouseY <= by + 14;
        Chrome.pill(g, dx, by, dx + dw, by + 14, downHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, down, dx + 6, by + 3, Theme.GOLD_LIGHT, false);
        pageHits.add(new int[]{dx, by, dw, 14, 1});
        int pct = (int) Math.round(moneyScroll * 100.0 / maxS);
        g.method_25300(field_22793, "共 " + count + " 条 · 已滚到 " + pct + "%", pX + pW / 2, by + 4, Theme.GOLD);
    }

    /**
     * Index and time of the last left-click on a row; a second click on the same index within 600
     * ms counts as a double-click.
     */
    private int lastRowIdx = -1; private long lastRowAt = 0;   // 双击检测
    /**
     * All four edges count as inside.
     */
    private static boolean hit(int[] r, double mx, double my) { return mx >= r[0] && mx <= r[0]+r[2] && my >= r[1] && my <= r[1]+r[3]; }
    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        // 详情弹窗模式：只响应弹窗内 关闭/删除/返回，其它点击一律拦截
        if (detailOpen) {
            if (detailCloseHit != null && hit(detailCloseHit, mouseX, mouseY)) { detailOpen = false; detailEntry = null; return true; }
            if (detailBackHit != null && hit(detailBackHit, mouseX, mouseY)) { detailOpen = false; detailEntry = null; return true; }
            if (detailDelHit != null && hit(detailDelHit, mouseX, mouseY) && detailEntry != null) {
                confirmEntry = detailEntry; detailOpen = false; detailEntry = null; return true;   // 转二次确认
            }
            return true;
        }
        // 统计按钮
        if (statsOpen && statsCloseHit != null && hit(statsCloseHit, mouseX, mouseY)) { statsOpen = false; return true; }
        // Opening recomputes the popup's data; closing keeps the old lists until the next open.
        if (statsHit != null && hit(statsHit, mouseX, mouseY)) { statsOpen = !statsOpen; if (statsOpen) computeStats(); return true; }
        // 保险：确认框因刷新消失时，清掉悬空态别再挡住整屏点击
        if (confirmEntry != null && confirmHits.isEmpty()) confirmEntry = null;
        // 确认弹窗模式：取消/删除
        if (confirmEntry != null) { for (int[] h : confirmHits) if (hit(h, mouseX, mouseY)) {
            // h[4] is 1 for delete. Both buttons close the dialog, and clicks outside them are
            // swallowed.
            if (h[4] == 1) { com.daldavik.MoneyLog.removeEntry(confirmEntry); setStatus("已删除 1 条记录", Theme.RED); drawnKey = -1; }
            confirmEntry = null; return true; } return true; }   // 弹窗开着时拦截点击，防穿透误选/误删
        // Chip hits are tested 16 pixels tall, slightly more than the drawn 14.
        for (int[] c : chipHits) if (mouseX >= c[0] && mouseX <= c[0]+c[2] && mouseY >= c[1] && mouseY <= c[1]+16) {
            // A range chip becomes concrete dates: the start comes from quickRange, the end is
            // cleared, and a rebuild relabels the date buttons. Category and flow changes need
            // only the list refresh.
            if (c[3] == 0) { rangeIdx = c[4]; startDate = fmtDateMs(quickRange(c[4])[0]); endDate = ""; this.needRebuild = true; setStatus("时间：" + RANGE[c[4]], Theme.DIM); }
            else if (c[3] == 1) { catIdx = c[4]; setStatus("分类：" + CATS[c[4]], Theme.DIM); }
            else { flowIdx = c[4]; setStatus("收支：" + FLOW[c[4]], Theme.DIM); }
            drawnKey = -1; moneyScrollTarget = 0; moneyScroll = 0; saveView(); return true;   // 切筛选归顶+存
        }
        for (int[] p : pageHits) if (hit(p, mouseX, mouseY)) {
            // One page is the view height minus 20, at least 20; with moneyViewH = 46 each click
            // moves 26 pixels.
            double maxS = Math.max(0, moneyContentH - moneyViewH), step = Math.max(20, moneyViewH - 20);
            moneyScrollTarget = p[4] == 0 ? Math.max(0, moneyScrollTarget - step) : Math.min(maxS, moneyScrollTarget + step); moneyScroll = moneyScrollTarget; return true;
        }
        // Button 1 toggles the row in multiSel, since remove returns false when the row is absent,
        // and moves selRow there.
        for (int[] r : rowHits) if (hit(r, mouseX, mouseY)) {
            // 右键 → 多选切换
            if (button == 1) { if (!multiSel.remove(r[4])) multiSel.add(r[4]); selRow = r[4]; setStatus("已选 " + multiSel.size() + " 条（右键可增减）", Theme.GOLD); return true; }
            // 左键：单击选中这一条，600ms 内再点同一行打开详情
            long now = System.currentTimeMillis();
            // A left click drops the multi-selection and selects only this row.
            multiSel.clear();
            selRow = r[4];
            if (r[4] == lastRowIdx && now - lastRowAt < 600) {
                int idx = r[4];
                if (idx >= 0 && idx < items.size() && items.get(idx).entry != null) { detailEntry = items.get(idx).entry; detailOpen = true; }
                // Resetting this makes a third quick click start a new pair instead of reopening
                // the popup.
                lastRowIdx = -1;
            }
            else { lastRowIdx = r[4]; lastRowAt = now; setStatus("双击看详情 · 右键多选 · 底部「删除所选」批量删", Theme.DIM); }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double d) {
        if (mx < pX+8 || mx > pX+pW-8 || my < listTop || my > listBottom) return false;
        // 无内容溢出则不处理
        double maxS = Math.max(0, moneyContentH - moneyViewH);
        if (maxS <= 0) return false;
        moneyScrollTarget = Math.max(0, Math.min(maxS, moneyScrollTarget - d * 40));
        moneyScroll = moneyScrollTarget;
        return true;
    }

    /** 右侧细滚动条指示（内容>视口才绘）。offset 由主渲染时传入。 */
    private void drawScrollbarMini(class_332 g, double maxS, int offset) {
        // The thumb length is view squared over content, at least 16. For example, view 46 and
        // content 116 give 2116 / 116 = 18, leaving 28 pixels of travel, and offset 35 of 70 puts
        // the thumb 14 pixels down. A maxS above 0 means moneyContentH is larger than moneyViewH,
        // so the division never has a zero divisor.
        if (maxS <= 0) return;
        int bx = pX + pW - 8, by = listTop, bottom = listBottom - 20;   // 底部留给翻页条
        // 滑块长度=视口/内容比，再按滚动位置平移
        int th = Math.max(16, moneyViewH * moneyViewH / moneyContentH);
        int play = Math.max(1, moneyViewH - th);
        int sy = by + (int) (play * (offset / maxS));
        g.method_25294(bx, by, bx + 3, bottom, Theme.PILL_SOFT);       // 深色胶囊槽
        g.method_25294(bx, sy, bx + 3, sy + th, Theme.GOLD);            // 金滑块
    }

    private void drawConfirm(class_332 g, int mouseX, int mouseY) {
        // Drawn only while confirmEntry is set, centred on the whole screen over a dim layer. The
        // button rectangles are rebuilt on each draw, so onClickVirtual can tell from confirmHits
        // whether the dialog is on screen.
        if (confirmEntry == null) return;
        confirmHits.clear();
        int w = 260, h = 96, x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        g.method_25294(0, 0, field_22789, field_22790, 0x99000000);   // 暗底
        Chrome.panel(g, x, y, x + w, y + h);
        g.method_25300(field_22793, "删除这条记录？", x + w/2, y + 10, Theme.GOLD);
        String note = confirmEntry.note == null ? "" : confirmEntry.note;
        g.method_25300(field_22793, Text.trim(field_22793, note, w - 30), x + w/2, y + 28, Theme.WHITE);
        String amt = (confirmEntry.amount >= 0 ? "+" : "") + com.daldavik.MoneyLog.fmtAmt(confirmEntry.amount);
        g.method_25300(field_22793, amt + " · " + fmtTime(confirmEntry.time), x + w/2, y + 44, Theme.DIM2);
        int bwm = (w - 44) / 2, bx1 = x + 16, bx2 = bx1 + bwm + 12, by = y + h - 26;
        boolean hover1 = mouseX >= bx1 && mouseX <= bx1+bwm && mouseY >= by && mouseY <= by+18;
        boolean hover2 = mouseX >= bx2 && mouseX <= bx2+bwm && mouseY >= by && mouseY <= by+18;
        // 取消 / 确认 都用胶囊药丸
        Chrome.pill(g, bx1, by, bx1+bwm, by+18, hover1 ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);   // 取消：常态深色，悬停亮
        g.method_51433(field_22793, "取消", bx1 + (bwm - field_22793.method_1727("取消")) / 2, by + 5, Theme.DIM, false);
        confirmHits.add(new int[]{bx1, by, bwm, 18, 0});
        Chrome.pill(g, bx2, by, bx2+bwm, by+18, hover2 ? Theme.RED : Theme.PILL_SOFT_H);   // 确认删除：红字，悬停变红底
        g.method_51433(field_22793, "删除", bx2 + (bwm - field_22793.method_1727("删除")) / 2, by + 5, Theme.RED, false);
        confirmHits.add(new int[]{bx2, by, bwm, 18, 1});
    }

    /**
     * A list entry: header items carry only a day label and record items only a ledger entry, so a
     * null entry marks a header.
     */
    private static final class Item { boolean header; String label; com.daldavik.MoneyLog.Entry entry; }
}
