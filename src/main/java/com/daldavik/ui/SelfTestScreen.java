/*
 * Runs a list of client health checks and shows each result as a row in a centred, scrollable
 * panel. initVirtual sizes the panel, adds a re-run button and a back button, then calls run. run
 * performs the local checks synchronously through add, which times each one. It then starts the
 * HTTP probes through probe, whose Api callbacks later fill in their rows. The shared rows list is
 * written by run, add and those callbacks, and renderVirtual and onScrollVirtual read it every
 * frame.
 */
package com.daldavik.ui;

import com.daldavik.Api;
import com.daldavik.GuildConfig;
import com.daldavik.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** 单独自检 / 模拟测试页：接口连通 + 关键流程，逐项自动检测并展示结果（带滚动）。 */
public class SelfTestScreen extends ScaledScreen {

    private final ScaledScreen parent;
    private final List<String[]> rows = new ArrayList<>(); // icon, label, detail, status flag (1 ok, 0 fail, 2 pending)
    private int pX, pY, pW, pH = 230, listTop, listBottom;
    private double scroll;
    private boolean running;

    public SelfTestScreen(ScaledScreen parent) {
        super(class_2561.method_43470("自检测试"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        // Width is clamped to 220–440 px with an 8 px margin, e.g. a 300 px screen gives 284, and
        // a 200 px screen still gives 220.
        pW = Math.max(220, Math.min(440, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.max(150, Math.min(260, field_22790 - 8));
        // Centres the panel vertically but keeps 4 px below it; the outer max wins, so the top
        // margin is kept even when the panel is taller than the screen.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        listTop = pY + 30;
        listBottom = pY + pH - 40;
        method_37063(class_4185.method_46430(class_2561.method_43470("重新检测"), b -> run())
                .method_46434(pX + 16, pY + pH - 26, 80, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(pX + pW - 16 - 56, pY + pH - 26, 56, 18).method_46431());
        run();
    }

    private void run() {
        // The flag is cleared at the end of this synchronous method, before any probe reply
        // arrives, so a re-run can start while probes are still pending.
        if (running) return;
        running = true;
        // Clearing the list drops every pending row array, which is how a re-run discards replies
        // from the previous run.
        rows.clear();
        // 本地项
        add("配置读取", () -> GuildConfig.get() != null, null);
        add("配置目录可写", () -> {
            try {
                Path p = FabricLoader.getInstance().getConfigDir().resolve("daldavik-selftest.tmp");
                Files.writeString(p, "ok");
                Files.deleteIfExists(p);
                return true;
            } catch (Exception e) { return false; }
        }, null);
        // The detail text is computed when run builds the row, not after the check, and it is
        // shown whether or not the check passes.
        add("登录状态", () -> Session.isLoggedIn(), Session.isLoggedIn() ? Session.name : "未登录（可浏览）");
        add("界面尺寸", () -> field_22789 > 100 && field_22790 > 100, field_22789 + "×" + field_22790);
        // This check always passes; its row only reports whether the 600 px two-column width is
        // reached.
        add("双栏模式", () -> true, field_22789 >= 600 ? "开启" : "关闭（窄屏单栏）");
        // 网络项（异步）
        probe("服务器任务接口", "/api/tasks");
        probe("服务器公告接口", "/api/announcements");
        // 授权接口仅在登录后检测
        if (Session.isLoggedIn()) probe("我的资料接口", "/api/me");
        running = false;
    }

    private interface Check { boolean run(); }

    private void add(String label, Check check, String detailOnOk) {
        long t0 = System.currentTimeMillis();
        boolean ok;
        // Any throwable, including errors, becomes a failed row, so one bad check does not stop
        // the remaining rows from being added.
        try { ok = check.run(); } catch (Throwable e) { ok = false; }
        long ms = System.currentTimeMillis() - t0;
        // A non-null detailOnOk replaces the timing in both the pass and fail cases; the elapsed
        // milliseconds appear only when it is null.
        rows.add(new String[]{ok ? "✓" : "✗", label, detailOnOk != null ? detailOnOk : ms + "ms", ok ? "1" : "0"});
    }

    private void probe(String label, String path) {
        long t0 = System.currentTimeMillis();
        // Reserves a pending row now. The callback later replaces exactly this row, so the order
        // of the rows matches the order of the calls; once a re-run has cleared it, a late reply
        // is dropped.
        String[] pending = {"…", label, "检测中…", "2"};
        rows.add(pending);
        Api.get(path, r -> {
            long ms = System.currentTimeMillis() - t0;
            // On failure the server message is shown, with the round-trip time measured from when
            // the row was reserved.
            String detail = r.ok ? "OK · " + ms + "ms" : (r.message() + " · " + ms + "ms");
            int idx = rows.indexOf(pending);
            if (idx >= 0) rows.set(idx, new String[]{r.ok ? "✓" : "✗", label, detail, r.ok ? "1" : "0"});
        });
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, field_22789, field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.renderVirtual(ctx, mouseX, mouseY, delta);
        ctx.method_25300(field_22793, "自检 / 模拟测试", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        // 列表（可滚动）
        ctx.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
        // Rows are 14 px apart and shifted up by the scroll offset; the scissor above hides rows
        // that fall outside listTop..listBottom.
        int y = listTop - (int) scroll;
        for (String[] r : rows) {
            int col = "1".equals(r[3]) ? Theme.GREEN : ("0".equals(r[3]) ? Theme.RED : Theme.GOLD);
            ctx.method_51433(field_22793, r[0], pX + 14, y + 2, col, false);
            ctx.method_51433(field_22793, Text.trim(field_22793, r[1], pW - 150), pX + 28, y + 2, Theme.WHITE, false);
            // The detail is right-aligned to 16 px inside the panel: a 90 px wide text starts at
            // pX+pW-106, and wider text is trimmed and capped at 130 px.
            ctx.method_51433(field_22793, Text.trim(field_22793, r[2], 130), pX + pW - 16 - Math.min(130, field_22793.method_1727(r[2])), y + 2, Theme.DIM2, false);
            y += 14;
        }
        ctx.method_44380();
    }

    @Override
    protected boolean onScrollVirtual(double mouseX, double mouseY, double amount) {
        int content = rows.size() * 14;
        int visible = listBottom - listTop;
        // Positive wheel amounts scroll toward the top. The offset stays between 0 and content
        // minus visible height, e.g. 8 rows (112 px) in an 80 px list allow at most 32.
        scroll = Math.max(0.0, Math.min(Math.max(0, content - visible), scroll - amount * 18.0));
        return true;
    }

    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
