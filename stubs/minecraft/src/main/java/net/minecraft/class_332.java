// Stand-in for Minecraft's DrawContext (class_332): draws nothing, but records each string drawn with its
// on-screen position and size (after the matrix stack), leaving out text wholly outside the current scissor box,
// and each widget rendered with its on-screen box.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    public record Drawn(String text, int x, int y, int color, int w, int h) {}
    /** A widget rendered at this box; order = how many strings were drawn before it. */
    public record Widget(class_339 widget, int x, int y, int w, int h, int order) {}

    /** Every string drawn so far, in drawing order. */
    public final List<Drawn> texts = new ArrayList<>();
    public final List<Widget> widgets = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public Matrix3x2fStack method_51448() { return matrices; }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        Vector2f a = matrices.transformPosition(x, y, new Vector2f());
        Vector2f b = matrices.transformPosition(x + font.method_1727(text), y + 9, new Vector2f());
        int[] s = scissors.peek();
        if (s != null && (b.x <= s[0] || a.x >= s[2] || b.y <= s[1] || a.y >= s[3])) return;
        texts.add(new Drawn(text, Math.round(a.x), Math.round(a.y), color, Math.round(b.x - a.x), Math.round(b.y - a.y)));
    }

    void widget(class_339 w, int x, int y, int width, int height) {
        Vector2f a = matrices.transformPosition(x, y, new Vector2f());
        Vector2f b = matrices.transformPosition(x + width, y + height, new Vector2f());
        widgets.add(new Widget(w, Math.round(a.x), Math.round(a.y), Math.round(b.x - a.x), Math.round(b.y - a.y), texts.size()));
    }

    public void method_25303(class_327 font, String text, int x, int y, int color) {
        method_51433(font, text, x, y, color, true);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Vector2f a = matrices.transformPosition(x1, y1, new Vector2f());
        Vector2f b = matrices.transformPosition(x2, y2, new Vector2f());
        int[] box = {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)};
        int[] s = scissors.peek();
        if (s != null) box = new int[] {Math.max(box[0], s[0]), Math.max(box[1], s[1]), Math.min(box[2], s[2]), Math.min(box[3], s[3])};
        scissors.push(box);
    }

    public void method_44380() { scissors.pop(); }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {}
    public void method_51427(class_1799 stack, int x, int y) {}
    public void method_70845(class_2960 texture, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {}
}
