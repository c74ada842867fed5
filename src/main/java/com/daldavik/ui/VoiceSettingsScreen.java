/*
 * Shows the voice-alert toggles as clickable rows and writes each change straight to GuildConfig.
 * initVirtual rebuilds one master row and four category rows, each holding a label, a
 * getter/setter pair over a config field and its hit box. renderVirtual draws the rows from the
 * live getter values. onClickVirtual uses the same boxes to flip a value, save the config and,
 * when the master switch turns on, preload the alert sounds. Category rows show as greyed whenever
 * the master switch is off.
 */
package com.daldavik.ui;

import com.daldavik.GuildConfig;
import com.daldavik.VoiceAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Per-category voice toggles. Turning the master switch off silences every alert.
 */
public class VoiceSettingsScreen extends ScaledScreen {

    /**
     * Pairs a row's text with lambdas over one config field; x, y and w are filled in by
     * initVirtual and reused for both drawing and hit-testing.
     */
    private static final class Row {
        String label, desc;
        boolean master;
        BooleanSupplier getter;
        Consumer<Boolean> setter;
        int x, y, w;
    }

    private final class_437 parent;
    private int pX, pY, pW, pH;
    private final List<Row> rows = new ArrayList<>();

    public VoiceSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("语音设置"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        pW = Math.min(340, Math.max(250, field_22789 - 16));
        pH = Math.min(300, Math.max(200, field_22790 - 16));
        pX = (field_22789 - pW) / 2;
        pY = (field_22790 - pH) / 2;

        // initVirtual runs again on each re-layout, so the list is cleared first to avoid
        // duplicate rows.
        rows.clear();
        // The lambdas capture this cfg instance, while rendering asks GuildConfig.get() again for
        // the master state.
        var cfg = GuildConfig.get();

        Row master = new Row();
        master.label = "语音提示总开关";
        master.desc = "关掉后所有提示音都不响";
        master.master = true;
        master.getter = () -> cfg.voiceAlert;
        master.setter = v -> cfg.voiceAlert = v;
        rows.add(master);

        Row whisper = new Row();
        whisper.label = "私聊提示音";
        whisper.desc = "收到悄悄话时响一声";
        whisper.getter = () -> cfg.voiceWhisper;
        whisper.setter = v -> cfg.voiceWhisper = v;
        rows.add(whisper);

        Row friend = new Row();
        friend.label = "好友申请提示音";
        friend.desc = "有人加你好友时";
        friend.getter = () -> cfg.voiceFriend;
        friend.setter = v -> cfg.voiceFriend = v;
        rows.add(friend);

        Row task = new Row();
        task.label = "新任务提示音";
        task.desc = "公告板出现新任务时";
        task.getter = () -> cfg.voiceTask;
        task.setter = v -> cfg.voiceTask = v;
        rows.add(task);

        Row mention = new Row();
        mention.label = "@ 提及提示音";
        mention.desc = "频道里有人叫你名字时";
        mention.getter = () -> cfg.voiceMention;
        mention.setter = v -> cfg.voiceMention = v;
        rows.add(mention);

        // Rows are 30 tall and spaced 36 apart, leaving a 6-unit gap; with pY = 20 they start at
        // 60, 96, 132, 168 and 204.
        int y = pY + 40;
        for (Row r : rows) {
            r.x = pX + 16;
            r.y = y;
            r.w = pW - 32;
            y += 36;
        }

        method_37063(new ChromeButton(pX + 16, pY + pH - 30, pW - 32, 20,
                "← 返回", false, () -> field_22787.method_1507(parent)));
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, field_22789, field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.renderVirtual(ctx, mouseX, mouseY, delta);
        ctx.method_25300(field_22793, "语音设置", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        ctx.method_25300(field_22793, "总开关关闭时，下面各项都不生效", field_22789 / 2, pY + 24, Theme.DIM2);

        for (Row r : rows) {
            boolean on = r.getter.getAsBoolean();
            // Greying only changes the label text and colour; the toggle still shows its own
            // stored value and stays clickable.
            boolean greyed = !r.master && !GuildConfig.get().voiceAlert;
            Chrome.row(ctx, r.x, r.y, r.x + r.w, r.y + 30, false, on ? Theme.GOLD : Theme.LINE);
            String name = r.label + (greyed ? "（总开关已关）" : "");
            ctx.method_51433(field_22793, name, r.x + 8, r.y + 4, greyed ? Theme.DIM2 : Theme.WHITE, false);
            ctx.method_51433(field_22793, r.desc, r.x + 8, r.y + 16, Theme.DIM2, false);

            // The pill width comes from the width of "开" plus 16 of padding and is right-aligned 6
            // inside the row.
            int kw = field_22793.method_1727("开") + 16;
            int kx = r.x + r.w - kw - 6;
            Chrome.pill(ctx, kx, r.y + 8, kx + kw, r.y + 24, on ? Theme.GOLD : Theme.PILL_SOFT);
            ctx.method_51433(field_22793, on ? "开" : "关", kx + 7, r.y + 12, on ? Theme.BTN_TEXT_PRI : Theme.DIM, false);
        }
    }

    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only the left button (0) toggles; other buttons are passed on unconsumed.
        if (button != 0) return false;
        for (Row r : rows) {
            // This is the same 30-high box drawn in renderVirtual, with inclusive edges.
            if (mouseX >= r.x && mouseX <= r.x + r.w && mouseY >= r.y && mouseY <= r.y + 30) {
                boolean next = !r.getter.getAsBoolean();
                r.setter.accept(next);
                // Each toggle is saved right away, so closing the screen needs no separate save
                // step.
                GuildConfig.save();
                // Sounds are preloaded only when the master switch goes from off to on, not for
                // category toggles.
                if (r.master && next) VoiceAlert.preload();
                return true;
            }
        }
        return false;
    }

    @Override
    public void method_25419() {
        // This matches the back button's action, so both routes return to the parent screen.
        field_22787.method_1507(parent);
    }
}
