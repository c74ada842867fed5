/*
 * Shows one month as a Monday-first grid, reports a clicked day to onPick and then returns to
 * parent. ym is the only navigation state: the constructor sets it from initial or from the
 * current month, and the arrow pills move it by one month. renderVirtual and onClickVirtual each
 * recompute the same cell positions from ym, cellX, cellY and cellW, so a click resolves to the
 * day drawn at that spot.
 */
package com.daldavik.ui;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/** A small monthly calendar to pick a deadline date. Result is "YYYY-MM-DD 23:59". */
public class DatePickerScreen extends ScaledScreen {
    private final ScaledScreen parent;
    private final Consumer<String> onPick;
    private YearMonth ym;

    /**
     * Replaced in initVirtual; the initial 220 and 170 apply only before it runs.
     */
    private int pX, pY, pW = 220, pH = 170;
    private final int[] cellX = new int[7];
    private int cellY, cellW;
    private String hoverTip = "";

    public DatePickerScreen(ScaledScreen parent, Consumer<String> onPick, String initial) {
        super(class_2561.method_43470("选择日期"));
        this.parent = parent;
        this.onPick = onPick;
        YearMonth m = YearMonth.now();
        if (initial != null) {
            // Longer input is cut to its first 10 characters, the date part of this screen's own
            // output; anything that fails to parse leaves the current month.
            try { m = YearMonth.from(LocalDate.parse(initial.length() > 10 ? initial.substring(0, 10) : initial)); }
            catch (Exception ignored) {}
        }
        this.ym = m;
    }

    @Override
    protected void initVirtual() {
        pW = Math.max(190, Math.min(260, field_22789 - 16));
        pH = Math.max(140, Math.min(190, field_22790 - 8));
        pX = (field_22789 - pW) / 2;
        pY = Math.max(4, (field_22790 - pH) / 2);
        // Seven equal columns fill pW minus 24: pW 260 gives cellW 33, with the columns running
        // from pX + 12 to pX + 243.
        cellW = (pW - 24) / 7;
        for (int i = 0; i < 7; i++) cellX[i] = pX + 12 + i * cellW;
        cellY = pY + 52;
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 g, int mx, int my, float partial) {
        super.renderVirtual(g, mx, my, partial);

        g.method_25300(field_22793, ym.getYear() + " 年 " + ym.getMonthValue() + " 月",
                field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        // Prev / next month arrows
        Chrome.pill(g, pX + 10, pY + 20, pX + 34, pY + 34, Theme.PILL_SOFT);
        g.method_51433(field_22793, "◀", pX + 16, pY + 23, Theme.GOLD_LIGHT, false);
        Chrome.pill(g, pX + pW - 34, pY + 20, pX + pW - 10, pY + 34, Theme.PILL_SOFT);
        g.method_51433(field_22793, "▶", pX + pW - 28, pY + 23, Theme.GOLD_LIGHT, false);

        // Weekday header
        String[] wd = {"一", "二", "三", "四", "五", "六", "日"};
        for (int i = 0; i < 7; i++)
            g.method_51433(field_22793, wd[i], cellX[i] + cellW / 2 - 4, pY + 40, Theme.DIM2, false);

        // A month starting on Wednesday gives first 2, so day 6 has idx 7, which is row 1, column
        // 0.
        int first = ym.atDay(1).getDayOfWeek().getValue() - 1; // Mon=0
        int days = ym.lengthOfMonth();
        LocalDate today = LocalDate.now();
        for (int d = 1; d <= days; d++) {
            int idx = first + d - 1;
            int col = idx % 7, row = idx / 7;
            int x = cellX[col], y = cellY + row * 16;
            // Drawing stops before a row would reach the footer; with pH 190 the limit is pY +
            // 160, which fits rows 0 to 5.
            if (y + 14 > pY + pH - 30) break;
            LocalDate date = ym.atDay(d);
            boolean isToday = date.equals(today);
            boolean hov = mx >= x && mx <= x + cellW - 1 && my >= y && my <= y + 13;
            // Hover draws a gold pill and today alone a soft one; either way the number switches
            // to the button text colour.
            if (isToday || hov) {
                Chrome.pill(g, x, y, x + cellW - 1, y + 13, hov ? Theme.GOLD : Theme.PILL_SOFT);
            }
            // Two-digit numbers shift 5 px left instead of 3 to stay centred in the cell.
            g.method_51433(field_22793, String.valueOf(d), x + cellW / 2 - (d > 9 ? 5 : 3), y + 3,
                    isToday || hov ? Theme.BTN_TEXT_PRI : Theme.WHITE, false);
        }

        if (!hoverTip.isEmpty())
            g.method_25300(field_22793, hoverTip, field_22789 / 2, pY + pH - 26, Theme.DIM2);
        else
            g.method_25300(field_22793, "点日期即选中（默认 23:59 截止）", field_22789 / 2, pY + pH - 26, Theme.DIM2);

        // Cancel
        Chrome.pill(g, pX + pW - 70, pY + pH - 16, pX + pW - 12, pY + pH - 2, Theme.PILL_SOFT);
        g.method_51433(field_22793, "取消", pX + pW - 56, pY + pH - 13, Theme.GOLD_LIGHT, false);
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int button, boolean doubleClick) {
        if (button != 0) return false;
        if (my >= pY + 20 && my <= pY + 34) {
            // Each arrow moves one month, and YearMonth carries the change across year boundaries.
            if (mx >= pX + 10 && mx <= pX + 34) { ym = ym.minusMonths(1); return true; }
            if (mx >= pX + pW - 34 && mx <= pX + pW - 10) { ym = ym.plusMonths(1); return true; }
        }
        if (mx >= pX + pW - 70 && mx <= pX + pW - 12 && my >= pY + pH - 16 && my <= pY + pH - 2) {
            method_25419(); return true;
        }
        int first = ym.atDay(1).getDayOfWeek().getValue() - 1;
        int days = ym.lengthOfMonth();
        for (int d = 1; d <= days; d++) {
            int idx = first + d - 1;
            int col = idx % 7, row = idx / 7;
            int x = cellX[col], y = cellY + row * 16;
            if (mx >= x && mx <= x + cellW - 1 && my >= y && my <= y + 13) {
                LocalDate date = ym.atDay(d);
                // onPick gets the ISO text from LocalDate.toString before the switch back to
                // parent; with a null onPick the click only closes the screen.
                if (onPick != null) onPick.accept(date.toString() + " 23:59");
                method_25419();
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by Cancel and by a successful pick.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
