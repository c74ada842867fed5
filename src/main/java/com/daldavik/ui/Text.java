/*
 * Cleans and fits server-supplied text for drawing. safe strips § codes and control characters.
 * trim cuts a string to a width and adds an ellipsis, and wrap splits it into lines that fit a
 * width. Every width is measured with tr.method_1727. trim and wrap step by code point, so
 * surrogate pairs stay whole. wrapCached memoises wrap results in one shared static map.
 */
package com.daldavik.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 文本安全渲染：服务器发来的文本在进入 drawString 前清洗一次。
 */
public final class Text {
    private Text() {}

    /** 去掉 § 格式码与 ASCII 控制字符（0x00-0x1F、0x7F），其余字符（含中文/emoji）原样保留。 */
    public static String safe(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // § also consumes the next char; e.g. "a§cb" yields "ab", and a trailing § just ends
            // the loop.
            if (c == '§') { i++; continue; }      // 跳过 § 与下一个格式字符
            // Newlines fall below 0x20 and are dropped too, so text passed through safe wraps as a
            // single paragraph.
            if (c < 0x20 || c == 0x7F) continue;  // 清掉不可打印控制字符
            out.append(c);
        }
        return out.toString();
    }

    /** 按像素宽度截断、超出补 …。 */
    public static String trim(net.minecraft.class_327 tr, String s, int maxWidth) {
        if (s == null || s.isEmpty() || maxWidth <= 0) return "";
        if (tr.method_1727(s) <= maxWidth) return s;
        String ell = "…";
        int budget = maxWidth - tr.method_1727(ell);
        // When the ellipsis alone uses up maxWidth, only the ellipsis is returned, even if it is
        // wider than maxWidth.
        if (budget <= 0) return ell;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            // Measures the whole prefix plus the next code point rather than summing widths, and
            // stops at the first code point that would pass the budget.
            if (tr.method_1727(b.toString() + ch) > budget) break;
            b.append(ch);
            i += Character.charCount(cp);
        }
        return b + ell;
    }

    /** 带缓存版本：相同 (宽,文) 直接复用，最多保留 256 条（按访问顺序淘汰最旧的）。 */
    private static final Map<String, List<String>> WRAP_CACHE = new LinkedHashMap<>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<String>> e) { return size() > 256; }
    };
    public static List<String> wrapCached(net.minecraft.class_327 tr, String s, int maxWidth) {
        String key = maxWidth + "|" + (s == null ? "" : s);
        List<String> l = WRAP_CACHE.get(key);
        if (l != null) return l;
        l = wrap(tr, s, maxWidth);
        WRAP_CACHE.put(key, l);
        return l;
    }

    /**
     * 按像素宽度断行：保留段落的原始换行，每段内部按可用宽度逐字符切分。
     * 优先在空格处折行（且该处「词」较短才折，避免把长拉丁词拆散）。
     */
    public static List<String> wrap(net.minecraft.class_327 tr, String s, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty() || maxWidth <= 0) return out;
        // Limit -1 keeps trailing empty pieces, so "a\n" gives a final blank line and "\n\n" keeps
        // blank lines.
        for (String para : s.split("\n", -1)) {
            if (para.isEmpty()) { out.add(""); continue; }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < para.length(); ) {
                int cp = para.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                // The non-empty check lets a single code point wider than maxWidth sit alone on a
                // line instead of never being placed.
                if (line.length() > 0 && tr.method_1727(line.toString() + ch) > maxWidth) {
                    String cur = line.toString();
                    int sp = cur.lastIndexOf(' ');
                    // Breaks at the last space only if the tail from it is at most 12 chars. E.g.
                    // "hello wor" gives "hello" and carries "wor", and the space is dropped.
                    // Otherwise the whole line is emitted and the next starts empty.
                    if (sp > 0 && cur.length() - sp <= 12) {
                        out.add(cur.substring(0, sp));
                        line = new StringBuilder(cur.substring(sp + 1));
                    } else {
                        out.add(cur);
                        line = new StringBuilder();
                    }
                }
                line.append(ch);
                i += Character.charCount(cp);
            }
            if (line.length() > 0) out.add(line.toString());
        }
        return out;
    }
}
