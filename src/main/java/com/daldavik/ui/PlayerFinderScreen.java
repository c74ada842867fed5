/*
 * Lists the players in the current connection's player list, filtered by a search box and sorted
 * by name, and lets a row be left-clicked to start a /msg or right-clicked to copy the name.
 * refreshList fills the names, pings and friends lists at matching indices, and renderVirtual
 * draws them. Each frame renderVirtual also rebuilds rowHits from the drawn rows, and
 * onClickVirtual maps a click back to an index through them. scroll is a fractional row offset
 * lowered by onScrollVirtual and capped in renderVirtual.
 */
package com.daldavik.ui;

import com.daldavik.Friends;
import com.daldavik.Toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_640;

/**
 * 找玩家：只显示当前服务器在线的玩家，从客户端自己的玩家列表读取。
 */
public class PlayerFinderScreen extends ScaledScreen {
    private final ScaledScreen parent;
    private int pX, pY, pW, pH, listTop, listBottom;
    private class_342 search;

    private final List<String> names = new ArrayList<>();
    private final List<Integer> pings = new ArrayList<>();
    private final List<Boolean> friends = new ArrayList<>();
    /**
     * Each entry is {x, y, width, height, index} of a row drawn in the last frame.
     */
    private final List<int[]> rowHits = new ArrayList<>();
    private double scroll;
    private String emptyHint = "没有匹配的在线玩家";

    public PlayerFinderScreen(ScaledScreen parent) {
        super(class_2561.method_43470("找玩家"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        pW = Math.max(240, Math.min(430, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.max(180, Math.min(300, field_22790 - 8));
        pY = Math.max(4, (field_22790 - pH) / 2);
        listTop = pY + 52;
        listBottom = pY + pH - 30;

        search = new ChromeEditBox(field_22793, pX + 16, pY + 26, pW - 32, 18, class_2561.method_43470("玩家名"));
        search.method_47404(class_2561.method_43470("输入名字前几个字母，例如 ab"));
        search.method_1880(16);
        // Every edit resets scrolling to the top and reruns the filter.
        search.method_1863(s -> { scroll = 0; refreshList(); });
        method_37063(search);

        method_37063(new ChromeButton(pX + 16, pY + pH - 24, 60, 18, "← 返回", false, this::method_25419));
        method_37063(new ChromeButton(pX + pW - 76, pY + pH - 24, 60, 18, "刷新", false, this::refreshList));
        refreshList();
    }

    private void refreshList() {
        names.clear(); pings.clear(); friends.clear();
        // With no search box yet the query is empty, so no player is filtered out.
        String q = search == null ? "" : search.method_1882().trim().toLowerCase();
        class_310 mc = class_310.method_1551();
        // With no connection the lists stay cleared and only the hint changes.
        if (mc.method_1562() == null) {
            emptyHint = "未连接服务器";
            return;
        }
        // Sorted as a copy, so the order of the connection's own collection is left alone.
        List<class_640> online = new ArrayList<>(mc.method_1562().method_2880());
        online.sort((a, b) -> a.method_2966().name().compareToIgnoreCase(b.method_2966().name()));
        for (class_640 player : online) {
            String name = player.method_2966().name();
            String low = name.toLowerCase();
            // This keeps any name whose lowercase form contains the query; for example ab keeps
            // Abby and Kabob.
            if (!q.isEmpty() && !low.startsWith(q) && !low.contains(q)) continue;
            names.add(name);
            pings.add(player.method_2959());
            friends.add(Friends.isFriend(name));
        }
        emptyHint = q.isEmpty() ? "服务器在线列表为空" : "没有名字包含「" + q + "」的在线玩家";
    }

    @Override
    protected void renderBackgroundVirtual(class_332 c, int mx, int my, float pt) {
        Chrome.background(c, field_22789, field_22790);
        Chrome.panel(c, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 c, int mx, int my, float pt) {
        super.renderVirtual(c, mx, my, pt);
        Chrome.iconBubble(c, pX + 16, pY + 8, Theme.GOLD);
        c.method_25303(field_22793, "在线玩家（" + names.size() + "）", pX + 30, pY + 7, Theme.GOLD);
        c.method_25303(field_22793, "左键私聊 · 右键复制名字", pX + pW - 150, pY + 7, Theme.DIM2);

        rowHits.clear();
        int rowH = 20;
        // Example: pH=300 makes the list 218px tall, and 218/22 gives 9 visible rows; with 20
        // players maxScroll is 11.
        int visible = Math.max(1, (listBottom - listTop) / (rowH + 2));
        int total = names.size();
        double maxScroll = Math.max(0, total - visible);
        // The upper limit is applied here because onScrollVirtual only clamps at zero.
        if (scroll > maxScroll) scroll = maxScroll;
        int start = (int) Math.floor(scroll);
        // rowHits was already cleared above, so clicks on an empty list hit nothing.
        if (total == 0) {
            c.method_25300(field_22793, emptyHint, field_22789 / 2, (listTop + listBottom) / 2, Theme.DIM2);
            return;
        }
        c.method_44379(pX + 8, listTop, pX + pW - 8, listBottom);
        // The fractional part of scroll shifts rows up; for example scroll 2.5 starts at row 2,
        // drawn 11px above listTop.
        int y = listTop - (int) ((scroll - start) * (rowH + 2));
        for (int idx = start; idx < total && y < listBottom; idx++, y += rowH + 2) {
            boolean hov = mx >= pX + 10 && mx <= pX + pW - 10 && my >= y && my <= y + rowH;
            Chrome.row(c, pX + 10, y, pX + pW - 10, y + rowH, hov, Theme.LINE);
            c.method_51433(field_22793, Text.trim(field_22793, names.get(idx), pW - 150), pX + 18, y + 6, Theme.WHITE, false);
            int right = pX + pW - 18;
            // Laid out right to left: the friend tag is right-aligned at pX+pW-18, then a 10px
            // gap, then the ping ends where the tag began.
            if (friends.get(idx)) {
                String tag = "好友";
                right -= field_22793.method_1727(tag);
                c.method_51433(field_22793, tag, right, y + 6, Theme.GREEN, false);
                right -= 10;
            }
            String ping = pings.get(idx) + "ms";
            int pingX = right - field_22793.method_1727(ping);
            c.method_51433(field_22793, ping, pingX, y + 6, Theme.DIM2, false);
            rowHits.add(new int[]{pX + 10, y, pW - 20, rowH, idx});
        }
        c.method_44380();
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int btn, boolean dbl) {
        for (int[] hit : rowHits) {
            // The row's vertical range is cut to the list area, so a partly hidden row reacts only
            // where it is visible.
            if (mx >= hit[0] && mx <= hit[0] + hit[2] && my >= Math.max(hit[1], listTop) && my <= Math.min(hit[1] + hit[3], listBottom)) {
                int idx = hit[4];
                // The list may have been refreshed since the frame that recorded this index.
                if (idx < 0 || idx >= names.size()) return true;
                String name = names.get(idx);
                if (btn == 1) { // 右键复制名字
                    class_310.method_1551().field_1774.method_1455(name);
                    Toasts.push("已复制玩家名：" + name);
                    return true;
                }
                if (btn == 0) {
                    // Opens a class_408 screen holding /msg, the name and a trailing space, ready
                    // for the message text.
                    class_310.method_1551().method_1507(new class_408("/msg " + name + " ", false));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double amount) {
        // A positive amount moves toward the top; the lower bound is zero.
        scroll = Math.max(0, scroll - amount);
        return true;
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
