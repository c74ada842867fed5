/*
 * A text input that turns off the stock frame and paints its own background and one-pixel border,
 * gold while focused, then draws the normal field content shifted 2 pixels down.
 */
package com.daldavik.ui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** A flat, bordered text box styled as input chrome. */
public class ChromeEditBox extends class_342 {
    public ChromeEditBox(class_327 font, int x, int y, int w, int h, class_2561 msg) {
        super(font, x, y, w, h, msg);
        // Disables the stock frame so that only the one drawn in the render method appears.
        method_1858(false);
        method_1868(Theme.FIELD_TEXT);
        method_71503(false);
    }

    @Override
    public void method_48579(class_332 g, int mx, int my, float pt) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        // The background and frame reach 2 pixels past the widget on the left and right and 1
        // pixel above and below.
        int edge = method_25370() ? Theme.GOLD : Theme.FIELD_BORDER;
        // field body
        g.method_25294(x - 2, y - 1, x + w + 2, y + h + 1, Theme.FIELD_BG);
        // border
        g.method_25294(x - 2, y - 1, x + w + 2, y, edge);
        g.method_25294(x - 2, y + h, x + w + 2, y + h + 1, edge);
        g.method_25294(x - 2, y - 1, x - 1, y + h + 1, edge);
        g.method_25294(x + w + 1, y - 1, x + w + 2, y + h + 1, edge);
        // shift the text down to center it vertically
        g.method_51448().pushMatrix();
        g.method_51448().translate(0.0F, 2.0F);
        super.method_48579(g, mx, my, pt);
        // Popping restores the transform, so the 2-pixel shift affects only this field's content.
        g.method_51448().popMatrix();
    }
}
