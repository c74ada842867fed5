/*
 * Builds a form for the extra fields of one task category, with one row per field definition from
 * TaskFieldDefs.of. Text fields get edit boxes created at init, while option fields are drawn each
 * frame and record click rectangles in selectHits for onClickVirtual to read. Every edit writes
 * straight into the caller's draft map. Both the Done button and closing the screen run onSave and
 * then return to the parent screen.
 */
package com.daldavik.ui;

import com.daldavik.TaskFieldDefs;
import com.daldavik.Toasts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * 分类专属信息填报页：根据当前任务分类渲染对应字段。
 * 无选项的字段用输入框填写，带选项的字段点击循环切换。
 */
public class TaskFieldsScreen extends ScaledScreen {
    private final class_437 parent;
    private final String category;
    private final Map<String, String> draft;
    private final Runnable onSave;

    private int pX, pY, pW, pH;
    private final List<TaskFieldDefs.F> defs = new ArrayList<>();
    private final List<class_342> boxes = new ArrayList<>();
    /**
     * Each entry is {x, y, width, height, index into defs}. The list is refilled on every render
     * and then hit-tested on click.
     */
    private final List<int[]> selectHits = new ArrayList<>();

    public TaskFieldsScreen(class_437 parent, String category, Map<String, String> draft, Runnable onSave) {
        super(class_2561.method_43470("分类专属信息"));
        this.parent = parent;
        // A blank or null category becomes the "未分类" label, and that label is also the key passed
        // to TaskFieldDefs.of.
        this.category = (category == null || category.isBlank()) ? "未分类" : category;
        // The caller's map is kept, not copied, so typing, cycling and clearing all change it
        // directly.
        this.draft = draft;
        this.onSave = onSave;
    }

    @Override
    protected void initVirtual() {
        // Init can run more than once, so the lists are emptied first to avoid duplicate boxes.
        defs.clear(); boxes.clear();
        defs.addAll(TaskFieldDefs.of(category));

        // The panel width is the screen width minus 20, kept between 260 and 400. For example,
        // width 300 gives 280 and width 900 gives 400.
        pW = Math.min(400, Math.max(260, field_22789 - 20));
        // Three fields give 56 + 90 + 44 = 190. An empty list still counts as one row, and from
        // nine fields on the height is capped at 360.
        pH = Math.min(360, 56 + Math.max(1, defs.size()) * 30 + 44);
        pX = (field_22789 - pW) / 2;
        pY = (field_22790 - pH) / 2;
        int left = pX + 16;
        int labelW = 108;
        int boxW = pW - 32 - labelW;
        int y = pY + 44;
        for (TaskFieldDefs.F f : defs) {
            if (f.options != null && f.options.length > 0) {
                // 选项字段不建输入框，点击区域在渲染时记录
            } else {
                String val = draft.getOrDefault(f.k, "");
                // The y - 4 offset and height 18 match the row rectangle drawn for option fields,
                // so both kinds of row line up.
                class_342 box = new ChromeEditBox(field_22793, left + labelW, y - 4, boxW, 18,
                        class_2561.method_43470(f.label));
                box.method_1880(120);
                box.method_47404(class_2561.method_43470(f.ph == null || f.ph.isEmpty() ? f.label : f.ph));
                box.method_1852(val);
                // Each change stores the box text under the field key.
                box.method_1863(s -> draft.put(f.k, s));
                method_37063(box);
                boxes.add(box);
            }
            y += 30;
        }

        method_37063(new ChromeButton(pX + 16, pY + pH - 28, (pW - 44) / 2, 20, "完成", true, () -> {
            if (onSave != null) onSave.run();
            field_22787.method_1507(parent);
        }));
        method_37063(new ChromeButton(pX + 16 + (pW - 44) / 2 + 12, pY + pH - 28, (pW - 44) / 2, 20, "清空", false, () -> {
            // This empties the whole map, including option choices, not just the text boxes.
            draft.clear();
            for (class_342 b : boxes) b.method_1852("");
            Toasts.push("已清空本类信息");
        }));
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, field_22789, field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first, and the labels and option rows are drawn after them.
        super.renderVirtual(ctx, mouseX, mouseY, delta);
        ctx.method_25300(field_22793, category + "专属信息", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        ctx.method_25300(field_22793, "选填，填了会显示在任务卡与详情页", field_22789 / 2, pY + 22, Theme.DIM2);
        if (defs.isEmpty()) {
            ctx.method_25300(field_22793, "该分类没有专属字段（网站暂未定义）", field_22789 / 2, pY + pH / 2, Theme.DIM2);
            return;
        }
        selectHits.clear();
        // This layout must match initVirtual (left, labelW, boxW, start y + 44, step 30), or
        // labels will drift away from their edit boxes.
        int left = pX + 16;
        int labelW = 108;
        int boxW = pW - 32 - labelW;
        int y = pY + 44;
        for (TaskFieldDefs.F f : defs) {
            ctx.method_51433(field_22793, Text.trim(field_22793, f.label, labelW - 4), left, y + 1, Theme.DIM, false);
            if (f.options != null && f.options.length > 0) {
                String cur = draft.getOrDefault(f.k, "");
                String showCur = cur.isEmpty() ? "请选择" : cur;
                Chrome.row(ctx, left + labelW, y - 4, left + labelW + boxW, y + 14,
                        mouseX >= left + labelW && mouseX <= left + labelW + boxW && mouseY >= y - 4 && mouseY <= y + 14,
                        Theme.GOLD);
                ctx.method_51433(field_22793, Text.trim(field_22793, showCur, boxW - 10), left + labelW + 6, y,
                        cur.isEmpty() ? Theme.DIM2 : Theme.WHITE, false);
                selectHits.add(new int[]{left + labelW, y - 4, boxW, 18, defs.indexOf(f)});
            }
            y += 30;
        }
    }

    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubled) {
        // Only the primary button cycles options.
        if (button != 0) return false;
        // 选项字段点击循环切换
        for (int[] h : selectHits) {
            if (mouseX >= h[0] && mouseX <= h[0] + h[2] && mouseY >= h[1] && mouseY <= h[1] + h[3]) {
                int idx = h[4];
                if (idx < 0 || idx >= defs.size()) continue;
                TaskFieldDefs.F f = defs.get(idx);
                String cur = draft.getOrDefault(f.k, "");
                int hit = -1;
                for (int i = 0; i < f.options.length; i++) if (f.options[i].equals(cur)) { hit = i; break; }
                // An empty or unknown value gives hit -1, which selects the first option. With
                // options [A, B, C] and current value C, hit is 2 and next is 0, so clicking wraps
                // to A and never returns to empty.
                int next = (hit + 1) % f.options.length;
                draft.put(f.k, f.options[next]);
                return true;
            }
        }
        return false;
    }

    @Override
    public void method_25419() {
        // Closing saves too, so leaving the screen any way keeps the draft changes.
        if (onSave != null) onSave.run();
        field_22787.method_1507(parent);
    }
}
