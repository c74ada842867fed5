/*
 * A clickable widget that paints itself with Chrome.pill and a centred, width-trimmed label, and
 * runs the supplied callback when clicked.
 */
package com.daldavik.ui;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/** A rounded chrome button with optional gold primary treatment. */
public class ChromeButton extends class_339 {
    /**
     * Drawn on the button instead of the message handed to the superclass.
     */
    private final String label;
    private final boolean primary;
    private final Runnable action;

    public ChromeButton(int x, int y, int w, int h, String label, boolean primary, Runnable action) {
        super(x, y, w, h, class_2561.method_43470(label));
        this.label = label;
        this.primary = primary;
        this.action = action;
    }

    @Override
    protected void method_48579(class_332 g, int mx, int my, float pt) {
        class_327 font = class_310.method_1551().field_1772;
        // Primary buttons fill with gold and others with the soft pill colour, each switching to
        // its lighter variant while hovered.
        int fill = primary
                ? (method_49606() ? Theme.GOLD_LIGHT : Theme.GOLD)
                : (method_49606() ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        Chrome.pill(g, method_46426(), method_46427(), method_46426() + method_25368(),
                method_46427() + method_25364(), fill);
        // The label is trimmed to leave 4 pixels on each side and then centred; the vertical
        // centring assumes text 8 pixels high.
        String t = Text.trim(font, label, method_25368() - 8);
        g.method_51433(font, t,
                method_46426() + (method_25368() - font.method_1727(t)) / 2,
                method_46427() + (method_25364() - 8) / 2,
                primary ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT, false);
    }

    @Override
    public void method_25348(class_11909 event, boolean doubleClick) {
        // A null action makes the click do nothing.
        if (action != null) action.run();
    }

    @Override
    protected void method_47399(class_6382 output) {}
}
