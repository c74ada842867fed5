/*
 * Keeps the UI colours as mutable static ints that drawing code reads when it renders. apply sets
 * the mode flag, PANE_TINT and BUBBLE_OUT, then fills every other colour field from darkPalette or
 * lightPalette. The static block runs apply(false) on first use of the class, so the dark set is
 * in place before outside code can read anything. A mode switch shows up in whatever is drawn
 * after it, with nothing to notify. statusColor maps status strings onto whichever palette is
 * current.
 */
package com.daldavik.ui;

/** 界面配色：深色/浅色两套调色板，由 apply 切换。 */
public final class Theme {
    private Theme() {}

    /**
     * Records the mode last passed to apply. Assigning it directly does not swap any colours.
     */
    public static boolean light;

    /** 背景内框色调。 */
    public static int PANE_TINT = 0x14000000; // 深色 0x14000000 · 浅色 0x0E000000

    /** 聊天气泡“我发出”的淡底色。 */
    public static int BUBBLE_OUT = 0x44246A8B;

    /**
     * These start at 0 and get values only from darkPalette or lightPalette, both reached only
     * through apply.
     */
    public static int BG;
    public static int BG_TOP;
    public static int BG_BOTTOM;
    public static int VIGNETTE;
    public static int PANEL;
    public static int PANEL_TOP;
    public static int PANEL_BOTTOM;
    public static int PANEL_EDGE;
    public static int PANEL_EDGE_BTM;
    public static int PANEL_GLOW;
    public static int CORNER;
    public static int ROW;
    public static int ROW_ALT;
    public static int ROW_HOVER;
    public static int ROW_TOP;
    public static int ROW_BOTTOM;
    public static int ROW_HOVER_TOP;
    public static int ROW_HOVER_BOTTOM;
    public static int ROW_TOP_LINE;
    public static int ROW_SEP;
    public static int LINE;
    public static int HEADER_LINE;
    public static int SHIMMER;
    public static int SHIMMER_SOFT;
    public static int GLOW;
    public static int BORDER;
    // 文本色不要硬编码成浅色：浅色主题需要深色字才看得见。
    public static int WHITE;
    public static int DIM;
    public static int DIM2;
    public static int GOLD;
    public static int GOLD_LIGHT;
    public static int GREEN;
    public static int BLUE;
    public static int ORANGE;
    public static int PURPLE;
    public static int RED;
    public static int GRAY;
    public static int TAB_ON;
    public static int TAB_OFF;
    public static int TAB_ON_BG;
    public static int TAB_OFF_BG;
    public static int TAB_TEXT_ON;
    public static int PILL_BG;
    public static int PILL_SOFT;
    public static int PILL_SOFT_H;
    public static int BADGE_RED;
    public static int TEXT_ON_RED;
    public static int NEW_BG;
    public static int NEW_TEXT;
    public static int FIELD_BG;
    public static int FIELD_BORDER;
    public static int FIELD_LINE;
    public static int FIELD_LINE_SOFT;
    public static int FIELD_TEXT;
    public static int STATUS_TOP;
    public static int STATUS_BOTTOM;
    public static int STATUS_LINE;
    public static int FADE_FROM;
    public static int FADE_TO;

    public static int BTN_PRI_TOP;
    public static int BTN_PRI_BOTTOM;
    public static int BTN_PRI_TOP_H;
    public static int BTN_PRI_BOTTOM_H;
    public static int BTN_SEC_TOP;
    public static int BTN_SEC_BOTTOM;
    public static int BTN_SEC_TOP_H;
    public static int BTN_SEC_BOTTOM_H;
    public static int BTN_TEXT_PRI;
    public static int BTN_TEXT_SEC;
    public static int BTN_TEXT_SEC_H;

    public static int SCROLL_TRACK;
    public static int SCROLL_THUMB;

    static {
        apply(false);
    }

    /**
     * The branches order their steps differently but reach the same kind of state. Neither palette
     * method writes PANE_TINT or BUBBLE_OUT, so the order does not matter. Repeated calls with the
     * same flag just rewrite identical values.
     */
    public static void apply(boolean lightMode) {
        light = lightMode;
        if (lightMode) {
            PANE_TINT = 0x0E000000;
            BUBBLE_OUT = 0x55A8C4E0;
            lightPalette();
        } else {
            darkPalette();
            PANE_TINT = 0x14000000;
            BUBBLE_OUT = 0x44246A8B;
        }
    }

    /**
     * Assigns every palette field for dark mode. A new colour field must be set here and in
     * lightPalette, or it keeps the last mode's value, or 0 before any write.
     */
    private static void darkPalette() {
        BG = 0xF0171310; BG_TOP = 0xFF0E0B08; BG_BOTTOM = 0xFF1B150E; VIGNETTE = 0x30000000;
        PANEL = 0xF01F1913; PANEL_TOP = 0xF21C1610; PANEL_BOTTOM = 0xF2241B12;
        PANEL_EDGE = 0x55C9A24B; PANEL_EDGE_BTM = 0x33C9A24B; PANEL_GLOW = 0x88E0B96A; CORNER = 0xCCE0B96A;
        ROW = 0xCC241D15; ROW_ALT = 0xCC1E1811; ROW_HOVER = 0xEE33291C;
        ROW_TOP = 0xE6251E15; ROW_BOTTOM = 0xE61D1710; ROW_HOVER_TOP = 0xF03A2E1D; ROW_HOVER_BOTTOM = 0xF02B2216;
        ROW_TOP_LINE = 0x55E0B96A; ROW_SEP = 0x22120E08; LINE = 0x66C9A24B; HEADER_LINE = 0x33C9A24B;
        SHIMMER = 0x99E0B96A; SHIMMER_SOFT = 0x33E0B96A; GLOW = 0x33E0B96A;
        BORDER = 0x55C9A24B;
        WHITE = 0xFFF4EEDF; DIM = 0xFFD4C8A8; DIM2 = 0xFFB4A88D;
        GOLD = 0xFFC9A24B; GOLD_LIGHT = 0xFFE0B96A; GREEN = 0xFF7FB07F; BLUE = 0xFF7FA0C8;
        ORANGE = 0xFFD9A85A; PURPLE = 0xFFB49BD0; RED = 0xFFC97A6A; GRAY = 0xFF8A8A8A;
        TAB_ON = 0xFF2B2318; TAB_OFF = 0x661A1510; TAB_ON_BG = 0xE62E2416; TAB_OFF_BG = 0x551A1510;
        TAB_TEXT_ON = 0xFFFFE3A8; PILL_BG = 0x66120E08; PILL_SOFT = 0x662E2416; PILL_SOFT_H = 0xCC3A2E1D;
        BADGE_RED = 0xFF8E3B2F; TEXT_ON_RED = 0xFFFFF0E0; NEW_BG = 0x99C9A24B; NEW_TEXT = 0xFF241D12;
        FIELD_BG = 0xCC140F0A; FIELD_BORDER = 0x806B5836; FIELD_LINE = 0x88C9A24B;
        FIELD_LINE_SOFT = 0x33C9A24B; FIELD_TEXT = 0xFFF4EEDF;
        STATUS_TOP = 0x88000000; STATUS_BOTTOM = 0xDD000000; STATUS_LINE = 0x33C9A24B;
        FADE_FROM = 0x001A130D; FADE_TO = 0xEE1A130D;
        BTN_PRI_TOP = 0xFFD9B662; BTN_PRI_BOTTOM = 0xFFB98F3F; BTN_PRI_TOP_H = 0xFFF0CC80; BTN_PRI_BOTTOM_H = 0xFFD9AE55;
        BTN_SEC_TOP = 0xFF2A2115; BTN_SEC_BOTTOM = 0xFF1D1710; BTN_SEC_TOP_H = 0xFF3C2F1E; BTN_SEC_BOTTOM_H = 0xFF2C2317;
        BTN_TEXT_PRI = 0xFF241D12; BTN_TEXT_SEC = 0xFFD4C8A8; BTN_TEXT_SEC_H = 0xFFE0B96A;
        SCROLL_TRACK = 0x33120E08; SCROLL_THUMB = 0xCCE0B96A;
    }

    /**
     * Light counterpart of darkPalette, assigning the same set of fields.
     */
    private static void lightPalette() {
        BG = 0xFFF7F6F2; BG_TOP = 0xFFF9F8F4; BG_BOTTOM = 0xFFEDEAE2; VIGNETTE = 0x12000000;
        PANEL = 0xFFFFFFFF; PANEL_TOP = 0xFFFFFFFF; PANEL_BOTTOM = 0xFFFAF8F2;
        PANEL_EDGE = 0x44A89E88; PANEL_EDGE_BTM = 0x22B9AF97; PANEL_GLOW = 0x33C9A24B; CORNER = 0x66C9A24B;
        ROW = 0xFFFFFFFF; ROW_ALT = 0xFFFAF8F3; ROW_HOVER = 0xFFFFF6E3;
        ROW_TOP = 0xFFFFFFFF; ROW_BOTTOM = 0xFFF8F6F0; ROW_HOVER_TOP = 0xFFFFF7E6; ROW_HOVER_BOTTOM = 0xFFFCF0D6;
        ROW_TOP_LINE = 0x66C9A24B; ROW_SEP = 0x1A000000; LINE = 0x66A89E88; HEADER_LINE = 0x55A89E88;
        SHIMMER = 0x66C9A24B; SHIMMER_SOFT = 0x22C9A24B; GLOW = 0x22C9A24B;
        BORDER = 0x44B9AF97;
        WHITE = 0xFF2B2620; DIM = 0xFF6B6459; DIM2 = 0xFF8A8275;
        GOLD = 0xFF9A7220; GOLD_LIGHT = 0xFF7A5A18; GREEN = 0xFF3F7A46; BLUE = 0xFF3C6390;
        ORANGE = 0xFFB0742A; PURPLE = 0xFF6F4E9C; RED = 0xFFA2453A; GRAY = 0xFF8A857A;
        TAB_ON = 0xFFFFFFFF; TAB_OFF = 0x00000000; TAB_ON_BG = 0xFFFFFFFF; TAB_OFF_BG = 0x00000000;
        TAB_TEXT_ON = 0xFF7A5A18; PILL_BG = 0x14000000; PILL_SOFT = 0x1A000000; PILL_SOFT_H = 0x33C9A24B;
        BADGE_RED = 0xFFC0453A; TEXT_ON_RED = 0xFFFFF5F0; NEW_BG = 0xCCD9B25F; NEW_TEXT = 0xFF2B2620;
        FIELD_BG = 0xFFFFFFFF; FIELD_BORDER = 0xFFB9A574; FIELD_LINE = 0xFFCFC7B4;
        FIELD_LINE_SOFT = 0x66CFC7B4; FIELD_TEXT = 0xFF2B2620;
        STATUS_TOP = 0xF2F7F5EF; STATUS_BOTTOM = 0xFFEDEAE0; STATUS_LINE = 0x55A89E88;
        FADE_FROM = 0x00F5F4F0; FADE_TO = 0xEEF5F4F0;
        BTN_PRI_TOP = 0xFFE0B96A; BTN_PRI_BOTTOM = 0xFFC9A24B; BTN_PRI_TOP_H = 0xFFEECB80; BTN_PRI_BOTTOM_H = 0xFFD9B25F;
        BTN_SEC_TOP = 0xFFFFFFFF; BTN_SEC_BOTTOM = 0xFFF2EFE7; BTN_SEC_TOP_H = 0xFFFFFCF3; BTN_SEC_BOTTOM_H = 0xFFF7F2E4;
        BTN_TEXT_PRI = 0xFF2B2620; BTN_TEXT_SEC = 0xFF5E574C; BTN_TEXT_SEC_H = 0xFF7A5A18;
        SCROLL_TRACK = 0x14000000; SCROLL_THUMB = 0xCCC9A24B;
    }

    /**
     * Returns the current palette's value at call time, so a caller that stores the int keeps the
     * old colour after apply. Null and unknown statuses give DIM, and both 已拒绝 and 已下架 give RED.
     */
    public static int statusColor(String status) {
        if (status == null) return DIM;
        switch (status) {
            case "待接取": return GREEN;
            case "进行中": return BLUE;
            case "待确认完成": return ORANGE;
            case "已完成": return GRAY;
            case "待审批": return PURPLE;
            case "已拒绝": return RED;
            case "已下架": return RED;
            default: return DIM;
        }
    }
}
