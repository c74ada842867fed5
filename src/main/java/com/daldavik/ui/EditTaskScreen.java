/*
 * Builds an edit form seeded from one Task: four buttons cycle type, level, category and country
 * through option lists prepared in the constructor, and four text fields hold title, reward,
 * deadline and description. Saving trims and validates the text, marks the screen busy, and sends
 * every field in a PUT to /api/tasks/{id}. The reply either shows an error in the status line, or
 * hands the returned task to onSaved and goes back to parent. The option lists and current
 * selections are filled in the constructor because initVirtual reads them to label the buttons.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Session;
import com.daldavik.model.Tags;
import com.daldavik.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Edit-task dialog: type/level/category/country cycle through their options, title/reward/deadline/description
 *  are text fields, and saving sends the whole task back to the server. */
public class EditTaskScreen extends ScaledScreen {
    private final class_437 parent;
    private final Task task;
    private final Tags tags;
    private final List<String> typeOptions = new ArrayList<>();
    private final List<String> levelOptions, categoryOptions, countryOptions;
    /**
     * Current selections read by save(); category and country hold "无" when the task has none, and
     * save() sends that as an empty string.
     */
    private String type, level, category, country;
    private class_342 titleField, rewardField, deadlineField, descField;
    private String status = "";
    private int statusColor = Theme.DIM;
    /**
     * True while a PUT is in flight; save() returns early on it, so repeated clicks send only one
     * request.
     */
    private boolean busy;
    private int panelX, panelY, panelW, panelH = 196;
    private final Consumer<Task> onSaved;

    public EditTaskScreen(class_437 parent, Task task, Tags tags, Consumer<Task> onSaved) {
        super(class_2561.method_43470("编辑任务"));
        this.parent = parent;
        this.task = task;
        this.tags = tags;
        this.onSaved = onSaved;
        // Falls back to the single type "成员任务" when Session.taskTypes is null or empty.
        if (Session.taskTypes != null && !Session.taskTypes.isEmpty()) typeOptions.addAll(Session.taskTypes);
        else typeOptions.add("成员任务");
        if (!typeOptions.contains(task.type)) typeOptions.add(task.type);                 // keep the task's current type selectable
        // Falls back to the one level "简单" when the tags define none, then adds the task's own
        // level if missing so the cycle can still reach it.
        levelOptions = new ArrayList<>(tags.levels.isEmpty() ? java.util.List.of("简单") : tags.levels);
        if (!levelOptions.contains(task.level)) levelOptions.add(task.level);
        // The first entry of each withAll list is replaced by "无", which stands for no category or
        // country here and in save().
        categoryOptions = Tags.withAll(tags.categories); categoryOptions.set(0, "无");
        countryOptions = Tags.withAll(tags.countryNames()); countryOptions.set(0, "无");
        type = task.type; level = task.level;
        category = task.category == null || task.category.isEmpty() ? "无" : task.category;
        country = task.country == null || task.country.isEmpty() ? "无" : task.country;
    }

    @Override protected void initVirtual() {
        // Panel width is field_22789 - 16 clamped to 220..380; e.g. 300 gives panelW 284 and
        // panelX 8.
        panelW = Math.min(380, Math.max(220, field_22789 - 16));
        panelX = (field_22789 - panelW) / 2;
        panelH = Math.min(196, Math.max(150, field_22790 - 8));
        // Centres the panel vertically but keeps at least 4 px between it and the top and bottom
        // edges.
        panelY = Math.max(4, Math.min(field_22790 / 2 - panelH / 2, field_22790 - panelH - 4));
        // Two columns with 16 px side margins and a 12 px gap: with panelW 284, half = 120, lx =
        // 24 and rx = 156, so the right column ends at 276, 16 px inside the panel.
        int half = (panelW - 44) / 2, lx = panelX + 16, rx = lx + half + 12;
        int y = panelY + 30;
        // Each cycling button advances its value with Tags.next and rewrites its own label, so the
        // label always shows the value save() will send.
        method_37063(class_4185.method_46430(class_2561.method_43470("类型: " + type), b ->
                { type = Tags.next(typeOptions, type); b.method_25355(class_2561.method_43470("类型: " + type)); }
        ).method_46434(lx, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("级别: " + level), b ->
                { level = Tags.next(levelOptions, level); b.method_25355(class_2561.method_43470("级别: " + level)); }
        ).method_46434(rx, y, half, 20).method_46431());
        y += 24;
        method_37063(class_4185.method_46430(class_2561.method_43470("分类: " + category), b ->
                { category = Tags.next(categoryOptions, category); b.method_25355(class_2561.method_43470("分类: " + category)); }
        ).method_46434(lx, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("国家: " + country), b ->
                { country = Tags.next(countryOptions, country); b.method_25355(class_2561.method_43470("国家: " + country)); }
        ).method_46434(rx, y, half, 20).method_46431());
        y += 26;
        titleField = new ChromeEditBox(field_22793, lx, y, panelW - 32, 18, class_2561.method_43470("任务名称")); titleField.method_1880(40); titleField.method_1852(task.title); method_37063(titleField); y += 24;
        rewardField = new ChromeEditBox(field_22793, lx, y, half, 18, class_2561.method_43470("奖励")); rewardField.method_1880(60); rewardField.method_1852(task.reward); method_37063(rewardField);
        deadlineField = new ChromeEditBox(field_22793, rx, y, half, 18, class_2561.method_43470("截止")); deadlineField.method_1880(20); deadlineField.method_1852(task.deadline); method_37063(deadlineField); y += 24;
        descField = new ChromeEditBox(field_22793, lx, y, panelW - 32, 18, class_2561.method_43470("任务说明")); descField.method_1880(200); descField.method_1852(task.desc); method_37063(descField);

        int by = panelY + panelH - 28;
        int bw = (panelW - 44) / 2;
        // Centres the two buttons with a 6 px gap: with panelW 284, bw = 120 and the offset is
        // (284 - 32 - 240 - 6) / 2 = 3, so save starts at x 27 and cancel at 153.
        method_37063(class_4185.method_46430(class_2561.method_43470("保存"), b -> save())
                .method_46434(panelX + 16 + (panelW - 32 - bw * 2 - 6) / 2, by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("取消"), b -> method_25419())
                .method_46434(panelX + 16 + (panelW - 32 - bw * 2 - 6) / 2 + bw + 6, by, bw, 20).method_46431());
    }

    private void save() {
        if (busy) return;
        String title = titleField.method_1882().trim();
        String desc = descField.method_1882().trim();
        String reward = rewardField.method_1882().trim();
        String deadline = deadlineField.method_1882().trim();
        // Checks run in order and stop at the first failure, whose message goes to the status
        // line; the description may be empty.
        if (title.isEmpty()) { fail("任务名称不能为空"); return; }
        if (reward.isEmpty()) { fail("奖励不能为空"); return; }
        if (deadline.isEmpty()) { fail("截止时间不能为空"); return; }
        if (hasBadChar(title) || hasBadChar(desc) || hasBadChar(reward)) { fail("内容不能包含 < > & \" ' ` \\ 等特殊字符"); return; }
        // busy is set only after validation passes, so a rejected form can be corrected and saved
        // again at once.
        busy = true; status = "保存中…"; statusColor = Theme.GOLD;

        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("type", type); body.addProperty("level", level);
        body.addProperty("title", title); body.addProperty("desc", desc);
        body.addProperty("reward", reward); body.addProperty("deadline", deadline);
        // The "无" placeholder becomes an empty string, matching how the constructor turns an empty
        // category or country into "无".
        body.addProperty("category", category.equals("无") ? "" : category);
        body.addProperty("country", country.equals("无") ? "" : country);

        // The callback clears busy on both outcomes; on failure the screen stays open showing the
        // server's message.
        Api.put("/api/tasks/" + task.id, body, r -> {
            busy = false;
            if (!r.ok) { fail(r.message()); return; }
            var taskJson = r.object("task");
            // onSaved gets a new Task parsed from the reply, not the local task, and is skipped
            // when the reply carries no task object.
            if (taskJson != null && onSaved != null) onSaved.accept(Task.from(taskJson));
            field_22787.method_1507(parent);   // return to the previous screen
        });
    }

    /**
     * matches() must cover the whole string, so the leading and trailing .* make this a contains
     * test; the doubled escaping puts a single backslash in the class.
     */
    private static boolean hasBadChar(String s) { return s.matches(".*[<>&\"'`\\\\].*"); }

    private void fail(String m) { status = m; statusColor = Theme.RED; }

    @Override protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, panelX, panelY, panelX + panelW, panelY + panelH);
    }

    @Override public void renderVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        super.renderVirtual(g, mouseX, mouseY, partial);
        g.method_25300(field_22793, "编辑任务 #" + task.id, field_22789 / 2, panelY + 10, Theme.GOLD_LIGHT);
        // The status line sits 42 px above the panel bottom, just over the button row at 28, and
        // is trimmed to panelW - 24.
        if (!status.isEmpty())
            g.method_25300(field_22793, Text.trim(field_22793, status, panelW - 24), field_22789 / 2, panelY + panelH - 42, statusColor);
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
