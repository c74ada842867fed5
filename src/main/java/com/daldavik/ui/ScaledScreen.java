/*
 * Gives subclasses a virtual GUI coordinate system scaled by the board's own uiScale setting.
 * method_25426 records the real size, replaces field_22789/field_22790 with the virtual size and a
 * centring offset, then calls initVirtual. The render path applies the same offset and scale to
 * the matrix stack, and the mouse handlers map positions back with toVXD/toVYD, offering them
 * first to a subclass hook and then to the base class. Toasts are drawn after the matrix is
 * restored, in real coordinates.
 */
package com.daldavik.ui;

import com.daldavik.GuildConfig;
import com.daldavik.Toasts;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * 按公会看板自身 UI 倍率缩放的界面基类。
 *
 * <p>本基类把坐标系切到按倍率换算后的“虚拟 GUI 尺寸”，
 * 子类继续用 initVirtual/renderVirtual 的 field_22789/field_22790 坐标写。</p>
 */
public abstract class ScaledScreen extends class_437 {

    private float scale = 1.0F;
    private float offX;
    private float offY;
    private int realW;
    private int realH;
    private boolean bgDrawn;

    protected ScaledScreen(class_2561 title) {
        super(title);
    }

    /** 公会看板自己的 UI 倍率；0 表示跟随 MC GUI 缩放，其它值覆盖。 */
    public static float configuredScale() {
        float s = GuildConfig.get().uiScale;
        // Zero or negative means no extra scaling (1.0); any other value is clamped to 0.75–1.75,
        // so 2.0 becomes 1.75 and 0.5 becomes 0.75.
        if (s <= 0) return 1.0F;
        return Math.max(0.75F, Math.min(1.75F, s));
    }

    @Override
    protected final void method_25426() {
        // realW and realH are kept separately because field_22789 and field_22790 are overwritten
        // with virtual values just below.
        if (field_22787 != null && field_22787.method_22683() != null) {
            realW = field_22787.method_22683().method_4486();
            realH = field_22787.method_22683().method_4502();
        } else {
            realW = field_22789;
            realH = field_22790;
        }
        scale = configuredScale();
        // Example: real 427×240 at scale 1.25 gives virtual 342×192; since 342 × 1.25 = 427.5,
        // offX = -0.25 centres the rounding overshoot, and offY = 0. Math.max(1, …) keeps both
        // sizes positive.
        field_22789 = Math.max(1, Math.round(realW / scale));
        field_22790 = Math.max(1, Math.round(realH / scale));
        offX = (realW - field_22789 * scale) / 2.0F;
        offY = (realH - field_22790 * scale) / 2.0F;
        initVirtual();
    }

    /** 在“虚拟 GUI 坐标系”中创建/定位控件。 */
    protected abstract void initVirtual();

    /** 看板倍率在设置中改变后，把当前界面重新按新倍率摆一遍。 */
    public void reapplyScale() {
        // Before the first init realW and realH are 0, so there is nothing to redo; afterwards the
        // stored real size is reused because the width fields now hold virtual values.
        if (realW <= 0 || realH <= 0) return;
        method_25423(realW, realH);
    }

    @Override
    public final void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        bgDrawn = false;   // 每帧重置，确保本帧背景只画一次
        int vmx = toVX(mouseX);
        int vmy = toVY(mouseY);
        // Matrix work is skipped within 0.001 of 1.0, where the offsets are 0 and virtual
        // coordinates equal real ones.
        boolean scaled = Math.abs(scale - 1.0F) > 0.001F;
        if (scaled) {
            g.method_51448().pushMatrix();
            // Translating and then scaling maps a virtual point v to off + v × scale, the inverse
            // of toVXD/toVYD.
            g.method_51448().translate(offX, offY);
            g.method_51448().scale(scale, scale);
        }
        // 背景在缩放后的坐标系内先画一次打底。
        if (!bgDrawn) {
            bgDrawn = true;
            // The background is drawn first so that renderVirtual draws widgets on top of it.
            renderBackgroundVirtual(g, vmx, vmy, delta);
        }
        renderVirtual(g, vmx, vmy, delta);
        drawUiBounds(g);
        if (scaled) g.method_51448().popMatrix();
        // 浮层放在整体缩放之外，保证 Toast 是屏幕级通知，不受面板坐标系影响。
        Toasts.render(g);
    }

    /**
     * UI 调试用：红框显示 Screen 级控件的实际命中区域（虚拟 GUI 坐标系内）。
     * 由配置项 uiBounds 控制。
     */
    private void drawUiBounds(class_332 g) {
        boolean on;
        // Any failure while reading the config counts as off.
        try { on = GuildConfig.get().uiBounds; } catch (Throwable t) { on = false; }
        if (!on) return;

        for (class_364 child : method_25396()) {
            // Only class_339 children whose field_22764 is true are outlined, each as four 1-pixel
            // edges of its box.
            if (!(child instanceof class_339 w) || !w.field_22764) continue;
            int x = w.method_46426();
            int y = w.method_46427();
            int r = x + w.method_25368();
            int b = y + w.method_25364();
            int c = 0xFFFF33CC;
            g.method_25294(x, y, r, y + 1, c);
            g.method_25294(x, b - 1, r, b, c);
            g.method_25294(x, y, x + 1, b, c);
            g.method_25294(r - 1, y, r, b, c);
        }
    }

    protected void renderVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
    }

    /** 背景统一在 method_25394 中经 renderBackgroundVirtual 绘制，这里不画。 */
    @Override
    public final void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    /** 子类画渐变背景/面板（虚拟 GUI 坐标系）。 */
    protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        // 默认不画
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        // The subclass hook sees the drag first; if it returns false, the base class gets a
        // rebuilt event in virtual coordinates, with the drag deltas divided by scale.
        if (onDragVirtual(toVXD(event.comp_4798()), toVYD(event.comp_4799()))) return true;
        // As in method_25402, the base class and its widgets get virtual coordinates (and deltas).
        return super.method_25403(new class_11909(toVXD(event.comp_4798()), toVYD(event.comp_4799()), event.comp_4800()), dragX / scale, dragY / scale);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (onReleaseVirtual(toVXD(event.comp_4798()), toVYD(event.comp_4799()))) return true;
        return super.method_25406(new class_11909(toVXD(event.comp_4798()), toVYD(event.comp_4799()), event.comp_4800()));
    }

    /** 子类的拖动/松手处理（坐标已换成虚拟 GUI 坐标）。 */
    protected boolean onDragVirtual(double mouseX, double mouseY) { return false; }
    protected boolean onReleaseVirtual(double mouseX, double mouseY) { return false; }

    @Override
    public final boolean method_25402(class_11909 event, boolean doubleClick) {
        // Click and scroll handling are final, so every subclass goes through this conversion;
        // onClickVirtual gets the button from the event and can consume the click before any
        // widget sees it.
        double vmx = toVXD(event.comp_4798());
        double vmy = toVYD(event.comp_4799());
        class_11909 vevent = new class_11909(vmx, vmy, event.comp_4800());
        if (onClickVirtual(vmx, vmy, event.method_74245(), doubleClick)) return true;
        return super.method_25402(vevent, doubleClick);
    }

    /** 子类的点击处理；坐标已经换算到虚拟 GUI 坐标系。 */
    protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        return false;
    }

    @Override
    public final boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        double vmx = toVXD(mouseX);
        double vmy = toVYD(mouseY);
        // The scroll hook receives only the vertical amount; horizontal scroll reaches the base
        // class alone.
        if (onScrollVirtual(vmx, vmy, scrollY)) return true;
        return super.method_25401(vmx, vmy, scrollX, scrollY);
    }

    /** 子类滚轮处理；坐标已经换算到虚拟 GUI 坐标系。 */
    protected boolean onScrollVirtual(double mouseX, double mouseY, double scrollY) {
        return false;
    }

    protected int toVX(double screenX) {
        // floor is used rather than a cast so that positions left of the offset round down, e.g.
        // -0.4 becomes -1 rather than 0. At scale 1.25 with offX -0.25, screen x 100 maps to 80.2
        // and then to 80.
        return (int) Math.floor(toVXD(screenX));
    }

    protected int toVY(double screenY) {
        return (int) Math.floor(toVYD(screenY));
    }

    protected double toVXD(double screenX) {
        return (screenX - offX) / scale;
    }

    protected double toVYD(double screenY) {
        return (screenY - offY) / scale;
    }
}
