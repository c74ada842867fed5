/*
 * Lists friend entries from Friends.sorted() as scrollable rows, each showing the name, balance,
 * pending state and action pills, above an input row that is used either to add friends or to edit
 * a note. renderVirtual rebuilds rowHits and suggestHits every frame from what it drew.
 * onClickVirtual hit-tests against these arrays, matching rowHits index i to index i of a fresh
 * Friends.sorted() call, so clicks act on the last drawn layout. The input row has two modes that
 * share one rectangle and switch through visibility flags: nameField, addBtn and refreshBtn for
 * adding friends, and noteField, noteSave and noteCancel for notes. A note pill enters note mode,
 * and Save or Cancel leave it through restoreAddRow. Deleting a friend takes two clicks, tracked
 * in confirmDel.
 */
package com.daldavik.ui;

import com.daldavik.Economy;
import com.daldavik.Friends;
import com.daldavik.PlayerNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** Friends list: add / accept / cancel / remove, plus per-friend notes. */
public class FriendsScreen extends ScaledScreen {
    private final ScaledScreen parent;
    private int pX, pY, pW,
            pH = 230;

    private class_342 nameField;
    private String status = "输入对方昵称（大小写不敏感）";
    private int statusColor = Theme.DIM2;
    /**
     * Each entry holds row x, y, width and height, then action x and width, then note x and width.
     * The note slots stay 0 for pending rows.
     */
    private final List<int[]> rowHits = new ArrayList<>();
    // First click arms a confirm; second click on the same name deletes. Cleared on success.
    private String confirmDel = "";
    /**
     * The pixel offset of the list, kept between 0 and the overflow height by onScrollVirtual.
     */
    private double scroll;
    private int listTop, listBottom;
    private int lastVer = -1;

    /**
     * Replaced on every edit of nameField with up to 6 suggested names.
     */
    private List<String> suggest = new ArrayList<>();
    /**
     * Each entry holds x, y, width and height plus the index into suggest.
     */
    private final List<int[]> suggestHits = new ArrayList<>();
    /**
     * Empty means no note is being edited.
     */
    private String noteTarget = "";
    private class_342 noteField;
    private ChromeButton addBtn, refreshBtn, noteSave, noteCancel;

    public FriendsScreen(ScaledScreen parent) {
        super(class_2561.method_43470("好友"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        pW = Math.max(220, Math.min(420, this.field_22789 - 16));
        pX = (this.field_22789 - pW) / 2;
        pH = Math.max(170, Math.min(260, this.field_22790 - 8));
        pY = Math.max(4, (this.field_22790 - pH) / 2);
        listTop = pY + 26;
        // The list stops 84 pixels above the panel bottom, which leaves room for the status line
        // at pH - 76, the input row at pH - 54 and the back button at pH - 28.
        listBottom = pY + pH - 84;

        this.nameField = new ChromeEditBox(this.field_22793, pX + 16, pY + pH - 54, pW - 150, 20,
                class_2561.method_43470("玩家昵称"));
        this.nameField.method_47404(class_2561.method_43470("对方游戏昵称"));
        this.nameField.method_1880(20);
        this.nameField.method_1863(s -> this.suggest = PlayerNames.suggest(s, 6));
        this.method_37063(nameField);
        // The add button sends the trimmed name as typed and does not change the status line
        // itself.
        this.addBtn = new ChromeButton(pX + pW - 126, pY + pH - 54, 50, 20, "添加", true,
                () -> Friends.request(this.nameField.method_1882().trim()));
        this.method_37063(this.addBtn);
        this.refreshBtn = new ChromeButton(pX + pW - 70, pY + pH - 54, 54, 20, "刷新", false, () -> {
            Friends.reload();
            this.status = "已刷新好友列表（待处理 " + Friends.pendingInCount() + " 条）";
            this.statusColor = Theme.DIM;
        });
        this.method_37063(this.refreshBtn);
        // The note field occupies the same rectangle as nameField, and only one of them is visible
        // at a time.
        this.noteField = new ChromeEditBox(this.field_22793, pX + 16, pY + pH - 54, pW - 150, 20,
                class_2561.method_43470("备注"));
        this.noteField.method_47404(class_2561.method_43470("给这个好友起个备注（留空=清除）"));
        this.noteField.method_1880(16);
        this.noteField.field_22764 = false;
        this.method_37063(this.noteField);
        // With no target, nothing is saved, but the screen still leaves note mode. Blank text is
        // reported as a cleared note.
        this.noteSave = new ChromeButton(pX + pW - 126, pY + pH - 54, 50, 20, "保存", true, () -> {
            if (!this.noteTarget.isEmpty()) {
                Friends.setNote(this.noteTarget, this.noteField.method_1882());
                this.status = "已保存备注："
                        + (this.noteField.method_1882().isBlank() ? "（已清除）" : this.noteField.method_1882());
                this.statusColor = Theme.GREEN;
            }
            this.noteTarget = "";
            this.noteField.field_22764 = false;
            this.noteSave.field_22764 = false;
            this.noteCancel.field_22764 = false;
            this.restoreAddRow();
        });
        this.noteSave.field_22764 = false;
        this.method_37063(this.noteSave);
        this.noteCancel = new ChromeButton(pX + pW - 70, pY + pH - 54, 54, 20, "取消", false, () -> {
            this.noteTarget = "";
            this.noteField.field_22764 = false;
            this.noteSave.field_22764 = false;
            this.noteCancel.field_22764 = false;
            this.restoreAddRow();
        });
        this.noteCancel.field_22764 = false;
        this.method_37063(this.noteCancel);
        this.method_37063(new ChromeButton(pX + 16, pY + pH - 28, 60, 20, "← 返回", false, () -> this.method_25419()));
    }

    /** Re-show the normal add-friend row (used when leaving note editing mode). */
    private void restoreAddRow() {
        // Each widget is null-checked before its visibility is changed.
        if (this.addBtn != null) this.addBtn.field_22764 = true;
        if (this.refreshBtn != null) this.refreshBtn.field_22764 = true;
        if (this.nameField != null) this.nameField.field_22764 = true;
        if (this.noteCancel != null) this.noteCancel.field_22764 = false;
    }

    @Override
    protected void renderBackgroundVirtual(net.minecraft.class_332 g, int mx, int my, float td) {
        Chrome.background(g, this.field_22789, this.field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(net.minecraft.class_332 g, int mx, int my, float td) {
        super.renderVirtual(g, mx, my, td);

        Chrome.iconBubble(g, pX + 16, pY + 8, Theme.GOLD);
        int pending = Friends.pendingInCount();
        String head = "好友（" + Friends.all().size() + "）"
                + (pending > 0 ? " · 待处理 " + pending + " 条" : "");
        // The header turns green when there are incoming requests waiting.
        g.method_25303(this.field_22793, Text.trim(this.field_22793, head, pW - 44), pX + 30, pY + 7,
                pending > 0 ? Theme.GREEN : Theme.GOLD);

        List<Friends.Entry> list = Friends.sorted();
        this.rowHits.clear();
        if (list.isEmpty()) {
            g.method_25300(this.field_22793, "还没有好友", this.field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
            g.method_25300(this.field_22793, "输入对方昵称点「添加」，对方同意后成为好友",
                    this.field_22789 / 2, (listTop + listBottom) / 2 + 12, Theme.DIM2);
        } else {
            // Row drawing is clipped to the list rectangle until method_44380 is called, so
            // scrolled rows cannot spill over the header or the input row.
            g.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
            int y = listTop - (int) this.scroll;
            for (Friends.Entry f : list) {
                // since == 0 marks a request that is not yet accepted, out marks one this player
                // sent, and sent separates a delivered request from one queued while offline.
                String st = f.since == 0L ? (f.out ? (f.sent ? "待对方同意" : "待发送(离线)") : "对方申请中") : "好友";
                if (f.since == 0L) {
                    int days = Friends.pendingDaysLeft(f.name);
                    // Zero days adds a suffix saying the request expires today, and negative
                    // values add no suffix.
                    if (days == 0) st += "（今天到期）";
                    else if (days > 0) st += "（剩 " + days + " 天）";
                }
                Chrome.row(g, pX + 10, y, pX + pW - 10, y + 20, false, f.since == 0L ? Theme.GOLD : Theme.LINE);
                g.method_51433(this.field_22793,
                        Text.trim(this.field_22793, Friends.display(f), Math.max(40, pW - 230)), pX + 18, y + 6,
                        f.note != null && !f.note.isBlank() ? Theme.GOLD_LIGHT : Theme.WHITE, false);
                long bal = Economy.balanceOf(f.name);
                // A negative balance means none is known yet, so the row invites a click, which
                // requests it.
                if (bal >= 0L) {
                    String bs = "余额 " + String.format("%,d", bal);
                    g.method_51433(this.field_22793, bs, pX + pW - 210, y + 6, Theme.GREEN, false);
                } else {
                    g.method_51433(this.field_22793, "点名字查余额", pX + pW - 210, y + 6, Theme.DIM2, false);
                }
                int stX = pX + pW - 140;
                int actionRight = pX + pW - 10;
                String actionLabel = f.since == 0 && !f.out ? "同意"
                        : f.since == 0 ? "取消" : confirmDel.equalsIgnoreCase(f.name) ? "确认?" : "删除";

                // The status column is sized by the unconfirmed action label.
                String baseLabel = f.since == 0 && !f.out ? "同意" : f.since == 0 ? "取消" : "删除";
                // The status column is sized from the unconfirmed label, so it does not shift when
                // the label turns into the confirm prompt.
                int baseW = Math.max(46, this.field_22793.method_1727(baseLabel) + 18);
                int actionW = Math.max(46, this.field_22793.method_1727(actionLabel) + 18);
                int noteW = f.since != 0 ? Math.max(40, this.field_22793.method_1727("备注") + 16) : 0;
                // Example: with pW 420, baseW 46 and noteW 40, maxStW is 410 - 46 - 44 - 6 - 280 =
                // 34, which is above the floor of 30.
                int maxStW = Math.max(30, actionRight - baseW - (f.since != 0 ? noteW + 4 : 0) - 6 - stX);
                g.method_51433(this.field_22793, Text.trim(this.field_22793, st, maxStW), stX, y + 6,
                        f.since == 0 ? Theme.GOLD_LIGHT : Theme.DIM2, false);

                int actionX = actionRight - actionW;
                boolean hov = mx >= actionX && mx <= actionX + actionW && my >= y + 2 && my <= y + 18;
                Chrome.pill(g, actionX, y + 2, actionX + actionW, y + 18, hov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(this.field_22793, actionLabel, actionX + (actionW - this.field_22793.method_1727(actionLabel)) / 2,
                        y + 6, "同意".equals(actionLabel) ? Theme.GREEN : Theme.RED, false);
                // Hit slots 6 and 7 stay 0 for pending rows, which have no note pill.
                int[] hit = new int[] { pX + 10, y, pW - 20, 20, actionX, actionW, 0, 0 };
                if (f.since != 0) {
                    int noteX = actionX - noteW - 4;
                    boolean nbHov = mx >= noteX && mx <= noteX + noteW && my >= y + 2 && my <= y + 18;
                    Chrome.pill(g, noteX, y + 2, noteX + noteW, y + 18, nbHov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                    g.method_51433(this.field_22793, "备注", noteX + 8, y + 6, Theme.GOLD_LIGHT, false);
                    hit[6] = noteX;
                    hit[7] = noteW;
                }
                this.rowHits.add(hit);
                // The 22-pixel step (a 20-pixel row plus a 2-pixel gap) must match the 22 used in
                // onScrollVirtual.
                y += 22;
            }
            g.method_44380();
        }
        this.suggestHits.clear();
        // Suggestions appear only while the name field has focus. They are drawn as a popup just
        // above the input row.
        if (!this.suggest.isEmpty() && this.nameField != null && this.nameField.method_25370()) {
            int ih = 12;
            int ph = this.suggest.size() * ih + 4;
            int sx = pX + 16;
            int sw = pW - 150;
            // Example: 6 suggestions give ph 76, so the popup ends 2 pixels above the field.
            int sy = pY + pH - 54 - ph - 2;
            Chrome.panel(g, sx, sy, sx + sw, sy + ph);
            for (int i = 0; i < this.suggest.size(); i++) {
                String s = this.suggest.get(i);
                int yy = sy + 2 + i * ih;
                boolean hov = mx >= sx + 2 && mx <= sx + sw - 2 && my >= yy && my <= yy + ih;
                if (hov) g.method_25294(sx + 2, yy, sx + sw - 2, yy + ih, Theme.PILL_SOFT_H);
                boolean online = PlayerNames.isOnline(s);
                g.method_51433(this.field_22793, Text.trim(this.field_22793, s, sw - 46), sx + 6, yy + 1,
                        online ? Theme.WHITE : Theme.DIM, false);
                if (online) g.method_51433(this.field_22793, "在线", sx + sw - 28, yy + 1, Theme.GREEN, false);
                this.suggestHits.add(new int[] { sx + 2, yy, sw - 4, ih, i });
            }
        }
        if (!status.isEmpty())
            g.method_51433(this.field_22793, Text.trim(this.field_22793, status, pW - 40), pX + 16, pY + pH - 76,
                    statusColor, false);
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int btn, boolean doubleClick) {
        if (btn != 0)
            return false;
        // Click a name suggestion → fill the field.
        for (int[] sh : this.suggestHits) {
            if (mx >= sh[0] && mx <= sh[0] + sh[2] && my >= sh[1] && my <= sh[1] + sh[3]) {
                int i = sh[4];
                // The index is rechecked because suggest may have been replaced since the frame
                // that recorded it.
                if (i >= 0 && i < this.suggest.size()) {
                    String picked = this.suggest.get(i);
                    this.nameField.method_1852(picked);
                    this.nameField.method_25365(true);
                    // Suggestions are refreshed for the picked name, so the popup reflects the new
                    // text.
                    this.suggest = PlayerNames.suggest(picked, 6);
                    this.status = "已填入 " + picked + "，点「添加」发送申请";
                    this.statusColor = Theme.GOLD_LIGHT;
                }
                return true;
            }
        }
        // Row action: 同意 / 取消 / 删除.
        List<Friends.Entry> list = Friends.sorted();
        // Both sizes bound the loop because the freshly fetched list may differ from the one that
        // was drawn.
        for (int i = 0; i < this.rowHits.size() && i < list.size(); i++) {
            int[] r = this.rowHits.get(i);
            // The row's vertical range is clipped to the list area, so the hidden part of a partly
            // scrolled row cannot be clicked.
            boolean row = mx >= r[0] && mx <= r[0] + r[2] && my >= Math.max(r[1], listTop) && my <= Math.min(r[1] + r[3], listBottom);
            int noteX = r.length > 6 ? r[6] : 0;
            int noteW = r.length > 7 ? r[7] : 0;
            // The note pill is tested before the action pill, and only accepted friends have a
            // non-zero note width.
            if (row && noteW > 0 && mx >= noteX && mx <= noteX + noteW) {
                this.noteTarget = list.get(i).name;
                this.noteField.method_1852(list.get(i).note == null ? "" : list.get(i).note);
                this.noteField.field_22764 = true;
                this.noteSave.field_22764 = true;
                this.noteCancel.field_22764 = true;
                this.method_48265(this.noteField);
                if (this.addBtn != null) this.addBtn.field_22764 = false;
                if (this.refreshBtn != null) this.refreshBtn.field_22764 = false;
                if (this.nameField != null) this.nameField.field_22764 = false;
                this.status = "给 " + this.noteTarget + " 设置备注（留空=清除）";
                this.statusColor = Theme.GOLD_LIGHT;
                return true;
            }
            // The action hit area is widened by 2 pixels on each side of the pill.
            boolean hit = my >= r[1] && my <= r[1] + r[3] && mx >= r[4] - 2 && mx <= r[4] + r[5] + 2;
            Friends.Entry e = list.get(i);
            if (row && hit) {
                if (e.since == 0 && !e.out) { Friends.accept(e.name); this.status = "已同意 " + e.name + " 的好友申请"; this.statusColor = Theme.GREEN; }
                else if (e.since == 0) { Friends.cancelRequest(e.name); this.status = "已取消对 " + e.name + " 的申请"; this.statusColor = Theme.DIM2; }
                else {
                    // Arm-then-confirm: two distinct clicks are needed to delete.
                    if (!confirmDel.equalsIgnoreCase(e.name)) {
                        confirmDel = e.name;
                        this.status = "再点一次「确认?」才会删除 " + e.name;
                        this.statusColor = Theme.RED;
                        return true;
                    }
                    Friends.removeFriend(e.name);
                    confirmDel = "";
                    this.status = "已删除好友 " + e.name;
                    this.statusColor = Theme.RED;
                }
                return true;
            }
            if (row) {
                // A click elsewhere on a row shows a hint for pending entries. For friends it
                // requests the balance, which Economy.balanceOf supplies on later frames.
                if (e.since == 0) { this.status = e.out ? "已向 " + e.name + " 发送申请" : "点右侧「同意」接受 " + e.name + " 的申请"; this.statusColor = Theme.GOLD_LIGHT; }
                else { Economy.requestPlayer(e.name); this.status = "正在查询 " + e.name + " 的余额…"; this.statusColor = Theme.DIM; }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double delta) {
        // The maximum offset is the entry count times 22 minus the list height, e.g. 10 friends
        // and a 150-pixel list allow 70 pixels, and each unit of delta moves the list 18 pixels.
        this.scroll = Math.max(0, Math.min(Math.max(0, Friends.all().size() * 22 - (listBottom - listTop)),
                this.scroll - delta * 18));
        return true;
    }

    @Override
    public void method_25419() {
        // Leaving the screen returns to the screen that opened it.
        this.field_22787.method_1507(this.parent);
    }
}
