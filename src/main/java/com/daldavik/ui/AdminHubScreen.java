/*
 * Admin hub screen: lists six admin panels as clickable rows and opens the matching screen on a
 * left click, passing itself as parent. ENTRIES and DESCS are parallel arrays, and initVirtual
 * fills rowY so that renderVirtual and onClickVirtual use the same row positions. Rendering draws
 * each row with a hover highlight and shows the admin name only when Session.isAdminLoggedIn
 * holds. method_25419 passes parent to field_22787.method_1507.
 */
package com.daldavik.ui;

import com.daldavik.Session;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** 后台管理总入口：列出各管理面板（玩家 / 物品 / 账本 / 角色 / 标签 / 审计）。 */
public class AdminHubScreen extends ScaledScreen {
    private final ScaledScreen parent;

    private int pX, pY, pW, pH;

    /**
     * Index order matters: the switch in onClickVirtual maps each position to its screen, and
     * DESCS must hold the same number of entries in the same order.
     */
    private static final String[] ENTRIES = {
            "玩家管理", "物品库", "账本调整", "角色管理", "分类 / 级别 / 国家", "审计日志"
    };
    private static final String[] DESCS = {
            "查看玩家、改角色、改资料、删除账号",
            "新增 / 修改 / 删除兑换物品",
            "手动加减贡献点、查看最近流水",
            "新增 / 编辑 / 删除角色与权限",
            "增删分类级别、增删国家、改国王",
            "查看管理员操作记录",
    };
    /**
     * Filled in initVirtual and read by both render and click handling, so hover and click regions
     * always line up.
     */
    private final int[] rowY = new int[ENTRIES.length];

    public AdminHubScreen(ScaledScreen parent) {
        super(class_2561.method_43470("后台管理"));
        this.parent = parent;
    }

    @Override protected void initVirtual() {
        pW = Math.min(380, Math.max(250, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // The height is 40 of header, 42 per row and 34 for the button, which is 326 for six
        // entries, capped at field_22790 minus 8.
        pH = Math.min(40 + ENTRIES.length * 42 + 34, field_22790 - 8);
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        // Each row is 36 tall on a 42 step, leaving a 6-unit gap; the first row starts 34 below
        // the panel top, under the title and admin-name lines.
        for (int i = 0; i < ENTRIES.length; i++) rowY[i] = pY + 34 + i * 42;

        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(pX + 16, pY + pH - 26, pW - 32, 20).method_46431());
    }

    @Override protected void renderBackgroundVirtual(class_332 g, int mx, int my, float delta) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override protected void renderVirtual(class_332 g, int mx, int my, float delta) {
        super.renderVirtual(g, mx, my, delta);
        g.method_25300(field_22793, "后台管理", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        // The admin-name line is drawn only when Session.isAdminLoggedIn returns true.
        if (Session.isAdminLoggedIn())
            g.method_25300(field_22793, "管理员：" + Session.adminName, field_22789 / 2, pY + 20, Theme.DIM2);

        for (int i = 0; i < ENTRIES.length; i++) {
            int y = rowY[i];
            // The hover test uses the same rectangle as the click test in onClickVirtual, so the
            // highlight marks exactly the area that reacts to clicks.
            boolean hov = mx >= pX + 12 && mx <= pX + pW - 12 && my >= y && my <= y + 36;
            Chrome.row(g, pX + 12, y, pX + pW - 12, y + 36, hov, Theme.GOLD);
            g.method_51433(field_22793, ENTRIES[i], pX + 22, y + 5, Theme.WHITE, false);
            g.method_51433(field_22793, Text.trim(field_22793, DESCS[i], pW - 60), pX + 22, y + 19, Theme.DIM2, false);
            g.method_51433(field_22793, ">", pX + pW - 26, y + 14, hov ? Theme.GOLD : Theme.DIM2, false);
        }
    }

    @Override protected boolean onClickVirtual(double mx, double my, int button, boolean dbl) {
        if (button != 0) return false;
        for (int i = 0; i < ENTRIES.length; i++) {
            int y = rowY[i];
            if (mx >= pX + 12 && mx <= pX + pW - 12 && my >= y && my <= y + 36) {
                // Only button 0 reaches this point; the case number is the row index, so
                // reordering ENTRIES without updating these cases opens the wrong screen.
                switch (i) {
                    case 0 -> field_22787.method_1507(new AdminUsersScreen(this));
                    case 1 -> field_22787.method_1507(new AdminItemsScreen(this));
                    case 2 -> field_22787.method_1507(new AdminLedgerScreen(this));
                    case 3 -> field_22787.method_1507(new AdminRolesScreen(this));
                    case 4 -> field_22787.method_1507(new AdminTagsScreen(this));
                    // Index 5 falls to default, which opens the audit screen.
                    default -> field_22787.method_1507(new AdminAuditScreen(this));
                }
                return true;
            }
        }
        return false;
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
