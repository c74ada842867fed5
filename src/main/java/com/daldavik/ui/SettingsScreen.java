/*
 * Builds the settings panel from rows of selectable chips, one row per option, with a fixed strip
 * of action buttons below the scrollable rows. initVirtual recreates the rows and computes every
 * chip position from the current scroll offset. For this reason the scroll handler and
 * update-state changes re-run init instead of moving things at draw time. renderVirtual highlights
 * chips by asking isOn against the live config each frame. onClickVirtual hit-tests the same chip
 * rectangles and calls apply, which writes the chosen value into GuildConfig and saves it.
 */
package com.daldavik.ui;

import com.daldavik.GuildConfig;
import com.daldavik.MoneyLog;
import com.daldavik.Session;
import com.daldavik.Toasts;
import com.daldavik.UpdateCheck;
import com.daldavik.Updater;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Settings screen with chip selectors. */
public class SettingsScreen extends ScaledScreen {

    private final class_437 board;
    private int pX, pY, pW, pH;
    private int scroll, viewTop, viewBottom;

    private final List<Row> rows = new ArrayList<>();

    /**
     * y is the top of the row's chips; the label is drawn 12 px above it.
     */
    private static final class Row {
        String label; int y; final List<Chip> chips = new ArrayList<>();
    }
    /**
     * kind selects which setting isOn and apply touch; value is both the displayed text and the
     * key those switches match on.
     */
    private static final class Chip { String kind; String value; int x, y, w; }

    public SettingsScreen(class_437 board) {
        super(class_2561.method_43470("设置"));
        this.board = board;
    }

    /**
     * Each label must match a case in apply, otherwise the default there stores 1.5.
     */
    private static final String[] SCALE_LABELS = {"80%", "90%", "100%", "110%", "125%", "150%"};

    @Override
    protected void initVirtual() {
        rows.clear();
        GuildConfig.get();

        Row rowScale = new Row();
        rowScale.label = "界面比例（当前 " + Math.round(ScaledScreen.configuredScale() * 100.0F) + "%）";
        for (String s : SCALE_LABELS) rowScale.chips.add(chip("scale", s));
        rows.add(rowScale);

        Row rowTheme = new Row();
        rowTheme.label = "外观主题";
        rowTheme.chips.add(chip("theme", "深色"));
        rowTheme.chips.add(chip("theme", "浅色"));
        rows.add(rowTheme);

        Row rowOpacity = new Row();
        rowOpacity.label = "界面透明度";
        for (String s : new String[]{"实心", "92%", "80%", "60%", "40%"}) rowOpacity.chips.add(chip("opacity", s));
        rows.add(rowOpacity);

        Row rowSound = new Row();
        rowSound.label = "新任务提示音";
        rowSound.chips.add(chip("sound", "开"));
        rowSound.chips.add(chip("sound", "关"));
        rows.add(rowSound);

        Row rowVoice = new Row();
        rowVoice.label = "语音提示总开关（分类在「语音设置」）";
        rowVoice.chips.add(chip("voice", "开"));
        rowVoice.chips.add(chip("voice", "关"));
        rows.add(rowVoice);

        Row rowUi = new Row();
        rowUi.label = "UI 边界自检（洋红框，检查重叠用）";
        rowUi.chips.add(chip("uibounds", "开"));
        rowUi.chips.add(chip("uibounds", "关"));
        rows.add(rowUi);

        Row rowBal = new Row();
        rowBal.label = "余额自动查询（关掉后不再发 /bal）";
        rowBal.chips.add(chip("balquery", "开"));
        rowBal.chips.add(chip("balquery", "关"));
        rows.add(rowBal);

        int rowH = 34;
        int buttonsH = 114;
        // Desired panel height is the header, the rows, a gap and the button strip, e.g. 34 + 7×34
        // + 8 + 114 = 394 px.
        int desired = 34 + rows.size() * rowH + 8 + buttonsH;

        // Hug the screen with a min height, scroll if tall.
        pW = Math.min(380, Math.max(280, field_22789 - 20));
        pX = (field_22789 - pW) / 2;
        // Height is at least 240 and otherwise the smaller of the desired height and the screen
        // minus 8, e.g. 292 on a 300 px screen and 394 on a 500 px one.
        pH = Math.min(Math.max(desired, 240), Math.max(240, field_22790 - 8));
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        int contentTop = pY + 34;
        viewTop = contentTop;
        viewBottom = pY + pH - buttonsH;
        // Same content height formula as renderVirtual and onScrollVirtual; with pH 292 the view
        // is 144 px, so 244 px of rows allow a scroll of 100. Clamping here keeps a saved offset
        // valid after a resize.
        int maxScroll = Math.max(0, rows.size() * rowH + 6 - Math.max(1, viewBottom - viewTop));
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;

        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            r.y = contentTop + i * rowH + 12 - scroll;
            int cx = pX + 16;
            int rightEdge = pX + pW - 16;
            for (Chip c : r.chips) {
                // A chip is its text width plus 14 px padding. A chip that would cross the right
                // edge, other than the first in its row, shrinks to the space left, but never
                // below 24 px, so every chip stays on one line.
                c.w = field_22793.method_1727(c.value) + 14;
                if (cx + c.w > rightEdge && cx > pX + 16) {
                    c.w = Math.max(24, rightEdge - cx);
                }
                c.x = cx; c.y = r.y;
                cx += c.w + 4;
            }
        }

        int btnY = viewBottom + 8;
        // Two columns with 16 px outer margins and a 12 px gap, e.g. pW 380 gives 168 px buttons.
        int bw = (pW - 44) / 2;
        // ── 主操作放在固定底部，滚动区只放选项 ──
        method_37063(new ChromeButton(pX + 16, btnY, bw, 20, "语音设置", false,
                () -> field_22787.method_1507(new VoiceSettingsScreen(this))));
        method_37063(new ChromeButton(pX + 16 + bw + 12, btnY, bw, 20, "打开网站", false, () -> {
            // Opens the configured base URL with the platform handler; any throwable is reported
            // in a toast showing the URL.
            try { class_156.method_668().method_670(GuildConfig.get().baseUrl); Toasts.push("已在浏览器打开网站"); }
            catch (Throwable t) { Toasts.push("打开失败：" + GuildConfig.get().baseUrl); }
        }));
        method_37063(new ChromeButton(pX + 16, btnY + 26, bw, 20, "导入账本", false, () -> {
            int imported = MoneyLog.importRecentLogs(7);
            // The toast depends only on the count the import returns.
            Toasts.push(imported > 0 ? "已导入 " + imported + " 条账单" : "日志里没有可导入的账单");
        }));
        method_37063(new ChromeButton(pX + 16 + bw + 12, btnY + 26, bw, 20, "自检测试", false,
                () -> field_22787.method_1507(new SelfTestScreen(this))));

        boolean hasUpdate = UpdateCheck.hasUpdate();
        boolean readyUpd = Updater.ready();
        // Label priority: a downloaded update, then an available one, then an active download,
        // otherwise a manual check showing the installed version.
        String uLabel;
        if (readyUpd) uLabel = "v" + Updater.pendingVersion() + " 已下载 · 点此安装（退出后自动换）";
        else if (hasUpdate) uLabel = "新版本 v" + UpdateCheck.latest + " · 点此一键更新";
        else if ("下载中".equals(Updater.state())) uLabel = "正在下载 v" + UpdateCheck.latest + "…";
        else uLabel = "检查更新 v" + UpdateCheck.modVersion()
                + (UpdateCheck.isBeta(UpdateCheck.modVersion()) ? "（测试版）" : "");
        method_37063(new ChromeButton(pX + 16, btnY + 78, pW - 32, 18, uLabel,
                hasUpdate || readyUpd, () -> {
                    // State is read again at click time rather than captured from the label. The
                    // screen is then re-initialised so the label follows the new state.
                    if (Updater.ready()) Updater.scheduleInstallOnExit();
                    else if (UpdateCheck.hasUpdate()) Updater.download(UpdateCheck.latest, UpdateCheck.url);
                    else UpdateCheck.force();
                    method_41843();
                }));
        // Logged-in players get logout and done side by side; otherwise done spans the full width.
        if (Session.isLoggedIn()) {
            method_37063(new ChromeButton(pX + 16, btnY + 52, bw, 20, "退出登录", false, () -> {
                Session.clear();
                GuildConfig g = GuildConfig.get();
                // Clears the stored token and player name and saves, in addition to clearing the
                // session.
                g.token = ""; g.playerName = ""; GuildConfig.save();
                if (board != null) field_22787.method_1507(board);
            }));
            method_37063(new ChromeButton(pX + 16 + bw + 12, btnY + 52, bw, 20, "完成", true,
                    () -> field_22787.method_1507(board)));
        } else {
            method_37063(new ChromeButton(pX + 16, btnY + 52, pW - 32, 20, "完成", true,
                    () -> field_22787.method_1507(board)));
        }
    }

    private Chip chip(String kind, String value) {
        Chip c = new Chip();
        c.kind = kind;
        c.value = value;
        return c;
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, field_22789, field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    /**
     * Starts empty, and the compared string always ends in true or false, so the first frame
     * always triggers a rebuild.
     */
    private String lastUpdState = "";

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Rebuild the widgets when the updater state changes so the update label stays current.
        String st = Updater.state() + UpdateCheck.hasUpdate();
        if (!st.equals(lastUpdState)) { lastUpdState = st; method_41843(); }
        super.renderVirtual(ctx, mouseX, mouseY, delta);
        ctx.method_25300(field_22793, "设置", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        GuildConfig cfg = GuildConfig.get();

        int total = rows.size() * 34 + 6;
        int viewH = Math.max(1, viewBottom - viewTop);

        // Clip the rows to the scroll area.
        ctx.method_44379(pX + 8, viewTop - 4, pX + pW - 8, viewBottom);
        for (Row r : rows) {
            ctx.method_51433(field_22793, r.label, pX + 16, r.y - 12, Theme.DIM2, false);
            for (Chip c : r.chips) {
                // Highlighting reads the live config each frame, so a click shows at once without
                // a rebuild.
                boolean active = isOn(cfg, c);
                boolean hovered = mouseX >= c.x && mouseX <= c.x + c.w && mouseY >= c.y && mouseY <= c.y + 16;
                // Always-soft pill so the control reads as pressable, with hover.
                Chrome.pill(ctx, c.x, c.y, c.x + c.w, c.y + 16,
                        active ? Theme.GOLD : (hovered ? Theme.PILL_SOFT_H : Theme.PILL_SOFT));
                ctx.method_51433(field_22793, c.value, c.x + 7, c.y + 4,
                        active ? Theme.BTN_TEXT_PRI : (hovered ? Theme.GOLD_LIGHT : Theme.DIM), false);
            }
        }

        if (total > viewH) {
            int barX = pX + pW - 7;
            // The thumb is proportional to the visible share, e.g. view 144 and content 244 give
            // an 84 px thumb on a 60 px track, placed at 60×scroll/100.
            int thumbH = Math.max(18, viewH * viewH / total);
            int track = viewH - thumbH;
            int max = Math.max(1, total - viewH);
            int thumbY = viewTop + (int) ((long) track * scroll / max);
            ctx.method_25294(barX, viewTop, barX + 3, viewBottom, Theme.PILL_SOFT);
            ctx.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, Theme.GOLD);
        }

        ctx.method_44380();
    }

    private boolean isOn(GuildConfig cfg, Chip c) {
        switch (c.kind) {
            case "scale": {
                // A chip is active when the rounded scale percent equals its label, e.g. 1.25
                // gives "125%"; a scale not in the list highlights no chip.
                int cur = Math.round(ScaledScreen.configuredScale() * 100.0F);
                return c.value.equals(cur + "%");
            }
            case "theme": return c.value.equals("浅色") == Theme.light;
            case "opacity": {
                int cfgPct = cfg.uiOpacity;
                int val = switch (c.value) {
                    case "实心" -> 100;
                    case "92%" -> 92;
                    case "80%" -> 80;
                    case "60%" -> 60;
                    // Only the 40% chip reaches this default arm in this row.
                    default -> 40;
                };
                return cfgPct == val;
            }
            case "sound": return c.value.equals("开") == cfg.newTaskSound;
            case "voice": return c.value.equals("开") == cfg.voiceAlert;
            case "balquery": return c.value.equals("开") == cfg.balQuery;
            case "uibounds": return c.value.equals("开") == cfg.uiBounds;
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mouseX, double mouseY, double amount) {
        int total = rows.size() * 34 + 6;
        int viewH = Math.max(1, viewBottom - viewTop);
        int max = Math.max(0, total - viewH);
        // Reports the scroll as unhandled when everything already fits.
        if (max <= 0) return false;
        scroll = (int) Math.max(0.0, Math.min(max, scroll - amount * 18.0));
        // Chip positions are baked in during init, so the new offset takes effect only after
        // re-initialising.
        method_41843();
        return true;
    }

    @Override
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        // Only the primary button selects chips.
        if (button != 0) {
            return false;
        }
        // Chips scrolled above or below the clipped area are still positioned there, so clicks
        // outside it are ignored to keep hidden chips from reacting.
        if (mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        for (Row r : rows) {
            for (Chip c : r.chips) {
                if (mouseX >= c.x && mouseX <= c.x + c.w && mouseY >= c.y && mouseY <= c.y + 16) {
                    apply(c);
                    return true;
                }
            }
        }
        return false;
    }

    private void apply(Chip c) {
        GuildConfig cfg = GuildConfig.get();
        switch (c.kind) {
            case "scale":
                // The scale flag is set together with the new value before saving.
                cfg.scaleTouched = true;
                float newScale = switch (c.value) {
                    case "80%" -> 0.8f;
                    case "90%" -> 0.9f;
                    case "100%" -> 1.0f;
                    case "110%" -> 1.1f;
                    case "125%" -> 1.25f;
                    default -> 1.5f;
                };
                cfg.uiScale = newScale;
                GuildConfig.save();
                reapplyScale();
                break;
            case "theme":
                // The theme is switched first, and the stored name is then derived from the
                // resulting Theme.light.
                Theme.apply(c.value.equals("浅色"));
                cfg.theme = Theme.light ? "light" : "dark";
                GuildConfig.save();
                break;
            case "opacity":
                int pct = switch (c.value) {
                    case "实心" -> 100;
                    case "92%" -> 92;
                    case "80%" -> 80;
                    case "60%" -> 60;
                    default -> 40;
                };
                cfg.uiOpacity = pct;
                GuildConfig.save();
                break;
            case "uibounds":
                cfg.uiBounds = c.value.equals("开");
                GuildConfig.save();
                Toasts.push(cfg.uiBounds ? "已开启 UI 边界（洋红框）" : "已关闭 UI 边界");
                break;
            case "sound":
                cfg.newTaskSound = c.value.equals("开");
                GuildConfig.save();
                break;
            case "voice":
                cfg.voiceAlert = c.value.equals("开");
                GuildConfig.save();
                break;
            case "balquery":
                cfg.balQuery = c.value.equals("开");
                GuildConfig.save();
                break;
        }
    }

    @Override
    public void method_25419() {
        // With no board to return to, closing leaves this screen open.
        if (board != null) field_22787.method_1507(board);
    }
}
