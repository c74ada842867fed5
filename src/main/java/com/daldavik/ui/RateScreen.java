/*
 * Lets the user give a task a 1 to 5 star score and an optional line of text, then POSTs both to
 * that task's rate endpoint. initVirtual computes the star positions into starHits, which
 * renderVirtual and onClickVirtual both read, so drawn stars and click targets line up. On success
 * a toast is shown and the parent screen reopens; on failure busy is cleared and the server
 * message shown.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Toasts;
import com.daldavik.model.Task;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** 评价任务：分数 1-5 星 + 一句评价。 */
public class RateScreen extends ScaledScreen {
    private final ScaledScreen parent;
    private final Task task;
    /**
     * Starts at 5; clicks only ever set 1 to 5.
     */
    private int score = 5;
    private boolean busy;
    private class_342 textField;
    private String status = "点星选择分数，再写一句评价（可留空）";
    private int statusColor = Theme.DIM2;
    private int pX, pY, pW, pH = 150;

    private int starY, starW;
    /**
     * Left x of each star; all stars share starY, starW and a 16-pixel height.
     */
    private final int[] starHits = new int[5];

    public RateScreen(ScaledScreen parent, Task task) {
        super(class_2561.method_43470("评价任务"));
        this.parent = parent; this.task = task;
    }

    @Override protected void initVirtual() {
        pW = Math.max(170, Math.min(360, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pY = Math.max(6, field_22790 / 2 - pH / 2);

        starY = pY + 42;
        // Stars are at most 34 wide; pW = 170 gives (130 / 5) - 4 = 22, and stars are spaced starW
        // + 6 apart.
        starW = Math.min(34, (pW - 40) / 5 - 4);
        for (int i = 0; i < 5; i++) starHits[i] = pX + 20 + i * (starW + 6);

        textField = new ChromeEditBox(field_22793, pX + 20, pY + 72, pW - 40, 18, class_2561.method_43470("评价内容"));
        textField.method_1880(100);
        textField.method_47404(class_2561.method_43470("一句话评价（可留空，最多 100 字）"));
        method_37063(textField);

        int bw = (pW - 46) / 2, by = pY + pH - 30;
        method_37063(new ChromeButton(pX + 20, by, bw, 20, "提交评价", true, this::submit));
        method_37063(new ChromeButton(pX + 20 + bw + 6, by, bw, 20, "返回", false, this::method_25419));
    }

    private void submit() {
        if (busy) return;
        // busy stays true on success because the screen is left, blocking a duplicate submit in
        // between.
        busy = true;
        JsonObject b = new JsonObject();
        b.addProperty("score", score);
        // The trimmed text may be empty, which the prompt allows.
        b.addProperty("text", textField.method_1882().trim());
        status = "提交中…"; statusColor = Theme.GOLD;
        Api.post("/api/tasks/" + task.id + "/rate", b, r -> {
            if (r.ok) {
                Toasts.push("已评价任务 #" + task.id + "：" + score + " 星");
                field_22787.method_1507(parent);
            } else {
                busy = false; status = r.message(); statusColor = Theme.RED;
            }
        });
    }

    @Override protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override protected void renderVirtual(class_332 g, int mx, int my, float pt) {
        super.renderVirtual(g, mx, my, pt);
        g.method_25300(field_22793, "评价任务 #" + task.id, field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        g.method_25300(field_22793, Text.trim(field_22793, task.title, pW - 24), field_22789 / 2,
                pY + 20, Theme.DIM);
        g.method_51433(field_22793, "接取人：" + (task.accepter.isEmpty() ? "—" : task.accepter),
                pX + 20, pY + 30, Theme.DIM2, false);
        for (int i = 0; i < 5; i++) {
            // Stars below score are filled, so score 3 fills indices 0 to 2.
            boolean filled = i < score;
            boolean hov = mx >= starHits[i] && mx <= starHits[i] + starW && my >= starY && my <= starY + 16;
            Chrome.pill(g, starHits[i], starY, starHits[i] + starW, starY + 16,
                    filled ? Theme.GOLD : (hov ? Theme.PILL_SOFT_H : Theme.PILL_SOFT));
            g.method_25300(field_22793, "★", starHits[i] + starW / 2, starY + 4,
                    filled ? Theme.BTN_TEXT_PRI : Theme.DIM2);
        }
        g.method_51433(field_22793, score + " 星", pX + 20, starY + 20, Theme.GOLD_LIGHT, false);
        if (!status.isEmpty())
            g.method_51433(field_22793, Text.trim(field_22793, status, pW - 40),
                    pX + 20, pY + pH - 48, statusColor, false);
    }

    @Override protected boolean onClickVirtual(double x, double y, int b, boolean p) {
        if (b != 0) return false;
        for (int i = 0; i < 5; i++) {
            // Bounds are inclusive; clicking star i sets score to i + 1.
            if (x >= starHits[i] && x <= starHits[i] + starW && y >= starY && y <= starY + 16) {
                score = i + 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Closing without submitting returns to the parent.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
