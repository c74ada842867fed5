/*
 * Lets the user pick task filters from wrapping chips. The choices live in local fields seeded
 * from the BoardScreen and reach it through applyFilters only when "完成" is pressed. initVirtual
 * first measures the chip layout to size the panel, shrinking the metrics once if it does not fit;
 * buildLayout then records the chip and label positions that both rendering and click handling
 * read. Chips map to fields by section key through valueOf and setValue, except the archived
 * section, which reads and writes board.showArchived directly and so takes effect without "完成".
 */
package com.daldavik.ui;

import com.daldavik.model.Tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/** Wrapping chip dialog for all task filters; every option is shown as a chip that can be selected directly. */
public class FilterScreen extends ScaledScreen {
    private record Chip(int x, int y, int w, String key, String value) {}
    private record Section(String key, String label, List<String> options) {}
    private record Label(String text, int y) {}

    private final BoardScreen board;
    private final List<String> statusOptions = List.of("全部", "待接取", "进行中", "待确认完成", "待审批", "已完成", "已下架");
    private final List<String> archiveOptions = List.of("隐藏", "显示");
    private final List<String> mineOptions = List.of("全部", "我发布的", "我接取的", "待我审批");
    private final List<String> countryOptions, categoryOptions, levelOptions;

    /**
     * fav holds a chip label; the board keeps it as a boolean, converted in the constructor and in
     * the "完成" handler.
     */
    private String status, country, category, level, fav = "全部", mine;
    private final List<Chip> chips = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();

    private int panelX, panelY, panelW, panelH;
    /**
     * Layout metrics read by both measuring and building; initVirtual may replace them with a
     * compact set.
     */
    private int chipH = 15, gapX = 4, gapY = 4, labelH = 11, secGap = 6;

    public FilterScreen(BoardScreen board, Tags tags) {
        super(class_2561.method_43470("筛选"));
        this.board = board;
        this.countryOptions = Tags.withAll(tags.countryNames());
        this.categoryOptions = Tags.withAll(tags.categories);
        this.levelOptions = Tags.withAll(tags.levels);

        // Starts from the board's current filters, so closing without "完成" leaves those filters
        // unchanged.
        status = board.fStatus; country = board.fCountry; category = board.fCategory;
        level = board.fLevel; mine = board.fMine; fav = board.fFav ? "仅看星标" : "全部";

        sections.add(new Section("status", "状态", statusOptions));
        sections.add(new Section("mine", "归属", mineOptions));
        sections.add(new Section("country", "国家", countryOptions));
        sections.add(new Section("category", "分类", categoryOptions));
        sections.add(new Section("level", "级别", levelOptions));
        sections.add(new Section("fav", "收藏", List.of("全部", "仅看星标")));
        sections.add(new Section("archived", "已结束任务（完成 / 下架）", archiveOptions));
    }

    /**
     * Counts the six filters not at "全部" for the header badge; the archived toggle is not counted.
     */
    private int selectedCount() {
        int n = 0;
        if (!"全部".equals(status)) n++;
        if (!"全部".equals(mine)) n++;
        if (!"全部".equals(country)) n++;
        if (!"全部".equals(category)) n++;
        if (!"全部".equals(level)) n++;
        if (!"全部".equals(fav)) n++;
        return n;
    }

    @Override protected void initVirtual() {
        panelW = Math.min(430, Math.max(240, field_22789 - 16));
        panelX = (field_22789 - panelW) / 2;
        int contentH = measureHeight();
        int headerH = 30, footerH = 34;
        // If the normal metrics overflow field_22790 - 8, switch to the compact set once and
        // remeasure; panelH is capped at that height either way.
        if (headerH + contentH + footerH > field_22790 - 8) {
            chipH = 12; gapY = 3; gapX = 3; labelH = 10; secGap = 3;
            contentH = measureHeight();
        }
        panelH = Math.min(headerH + contentH + footerH, field_22790 - 8);
        panelY = Math.max(4, Math.min(field_22790 / 2 - panelH / 2, field_22790 - panelH - 4));
        buildLayout(panelY + 30);

        int by = panelY + panelH - 26;
        int half = (panelW - 44) / 2;
        method_37063(new ChromeButton(panelX + 16, by, half, 20, "重置", false, () -> {
            // Resets the six filter choices but leaves board.showArchived as it is.
            status = "全部"; mine = "全部"; country = "全部"; category = "全部"; level = "全部"; fav = "全部";
        }));
        method_37063(new ChromeButton(panelX + 16 + half + 6, by, half, 20, "完成", true, () -> {
            // Only here do the local choices reach the board.
            board.applyFilters(status, country, category, level, mine, "仅看星标".equals(fav));
            method_25419();
        }));
    }

    /**
     * Mirrors buildLayout's wrapping with y starting at 0, so the height is known before panelY is
     * set; the two must wrap the same way or the panel size won't match the chips.
     */
    private int measureHeight() {
        int maxX = panelX + panelW - 16;
        int maxW = maxX - (panelX + 16); int y = 0;
        for (Section s : sections) {
            y += labelH; int x = 0;
            for (String o : s.options()) {
                // A chip is its text width plus 14, i.e. 7 px padding on each side, where
                // rendering draws the text at x + 7.
                int w = field_22793.method_1727(o) + 14;
                // Wraps only when the line already holds a chip, so a chip wider than the row
                // still gets a line of its own.
                if (x > 0 && x + w > maxW) { y += chipH + gapY; x = 0; }
                x += w + gapX;
            }
            // Each section ends with its last chip row plus the row gap and the section gap.
            y += chipH + gapY + secGap;
        }
        return y;
    }

    /**
     * Records absolute positions starting from top; initVirtual calls it after panelY is known.
     */
    private void buildLayout(int top) {
        chips.clear(); labels.clear();
        int leftX = panelX + 16, rightX = panelX + panelW - 16;
        int y = top;
        for (Section s : sections) {
            labels.add(new Label(s.label(), y));
            y += labelH; int x = leftX;
            for (String o : s.options()) {
                int w = field_22793.method_1727(o) + 14;
                if (x > leftX && x + w > rightX) { x = leftX; y += chipH + gapY; }
                chips.add(new Chip(x, y, w, s.key(), o));
                x += w + gapX;
            }
            y += chipH + gapY + secGap;
        }
    }

    private String valueOf(String key) {
        return switch (key) {
            case "status" -> status;
            case "mine" -> mine;
            case "country" -> country;
            case "category" -> category;
            case "archived" -> board.showArchived ? "显示" : "隐藏";
            case "fav" -> fav;
            // Any other key, in practice "level", maps to level.
            default -> level;
        };
    }

    private void setValue(String key, String value) {
        switch (key) {
            case "status" -> status = value;
            case "mine" -> mine = value;
            case "country" -> country = value;
            case "category" -> category = value;
            // Writes straight to the board, unlike every other key.
            case "archived" -> board.showArchived = "显示".equals(value);
            case "fav" -> fav = value;
            default -> level = value;
        }
    }

    @Override protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, panelX, panelY, panelX + panelW, panelY + panelH);
    }

    @Override public void renderVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        super.renderVirtual(g, mouseX, mouseY, partial);
        g.method_25300(field_22793, "筛选任务", field_22789 / 2, panelY + 8, Theme.GOLD_LIGHT);
        int count = selectedCount();
        if (count > 0) {
            String badge = "已选 " + count + " 项";
            g.method_51433(field_22793, badge, panelX + panelW - 16 - field_22793.method_1727(badge), panelY + 8, Theme.GOLD, false);
        }

        for (Label l : labels)
            g.method_51433(field_22793, l.text(), panelX + 16, l.y(), Theme.DIM2, false);
        for (Chip c : chips) {
            // A chip is lit when its value equals its section's current value.
            boolean on = c.value().equals(valueOf(c.key()));
            boolean hover = mouseX >= c.x() && mouseX <= c.x() + c.w() && mouseY >= c.y() && mouseY <= c.y() + chipH;
            if (on) {
                Chrome.pill(g, c.x(), c.y(), c.x() + c.w(), c.y() + chipH, Theme.GOLD);
                g.method_51433(field_22793, c.value(), c.x() + 7, c.y() + 3, Theme.BTN_TEXT_PRI, false);
            } else {
                Chrome.pill(g, c.x(), c.y(), c.x() + c.w(), c.y() + chipH, hover ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, c.value(), c.x() + 7, c.y() + 3, hover ? Theme.GOLD_LIGHT : Theme.DIM, false);
            }
        }
    }

    @Override protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only the primary button counts; the first chip under the cursor wins, using the same
        // inclusive bounds as the hover test.
        if (button != 0) return false;
        for (Chip c : chips)
            if (mouseX >= c.x() && mouseX <= c.x() + c.w() && mouseY >= c.y() && mouseY <= c.y() + chipH) {
                setValue(c.key(), c.value()); return true;
            }
        return false;
    }

    @Override public void method_25419() { field_22787.method_1507(board); }
}
