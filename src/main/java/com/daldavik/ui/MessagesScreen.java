package com.daldavik.ui;

import com.daldavik.ChatFeed;
import com.daldavik.ChatLog;
import com.daldavik.Friends;
import com.daldavik.Ignores;
import com.daldavik.OfflinePm;
import com.daldavik.Places;
import com.daldavik.Session;
import com.daldavik.Toasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;

import org.lwjgl.glfw.GLFW;

public class MessagesScreen extends ScaledScreen {

    private static final class Conv {
        String name = ""; String last = ""; long time; int unread;
    }

    private static final int CONV_ROW = 38, MSG_ROW = 32;
    // 聊天内容里的链接：#编号 或 X Y Z 坐标
    private static final Pattern LINK = Pattern.compile("#(\\d{1,6})|(-?\\d{1,6}[\\s,]+-?\\d{1,3}[\\s,]+-?\\d{1,6})");
    private final BoardScreen parent;
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private String active;
    private class_342 input;
    private boolean noteOpen;
    private String noteTarget = "";
    private class_342 noteBox;
    private int noteSaveX, noteSaveY, noteCancelX, noteCancelY, noteW, noteH;
    private int nameHitX, nameHitY, nameHitW;
    // 弹窗布局
    private int pX, pY, pW, pH = 260;
    private int convTop, convBottom, msgTop, msgBottom;
    // 模式：分栏(宽) / 单栏(窄)
    private int splitX;
    private boolean split;
    private double convScroll;
    private int lastVer = -1;
    private class_342 search;
    private String filter = "";
    /** 频道：0=私聊(会话) 1..6=世界/交易/领地/国家/其它/系统 */
    private int channelIndex = 0;
    private final int[] chipX = new int[7];
    private final int[] chipWAt = new int[7];
    private int chipY, chipW;
    private double feedScroll;
    private final java.util.Set<String> collapsedDays = new java.util.HashSet<>();
    private final java.util.List<Object[]> dayHits = new java.util.ArrayList<>();
    private int feedCacheVer = -1;
    private java.util.List<ChatFeed.Entry> feedCache;
    private int lastFeedVer = -1, lastMsgVer = -1;
    private int latestX, latestY, latestW;
    private boolean mentionOnly;
    private int mentionX, mentionY, mentionW;
    private int ctxX, ctxY; private String ctxName;
    private String selPlace;
    private final java.util.List<Object[]> placeHits = new java.util.ArrayList<>();
    private final int[] hbX = new int[3], hbW = new int[3];
    private final String[] HB_LABEL = {"打赏", "屏私聊", "屏公屏"};
    private String[] hbLabelNow = HB_LABEL.clone();
    private int fabX, fabY, fabW;
    private int readAllX, readAllW, importX, importW;
    private double msgScroll;
    private static final java.util.Map<String, Double> SCROLL_MEMO = new java.util.concurrent.ConcurrentHashMap<>();
    private String exportMsg = "";
    private final List<Object[]> linkHits = new ArrayList<>();
    private ChatFeed.Entry msgCtx;
    private int msgCtxX, msgCtxY;
    private final List<long[]> msgHits = new ArrayList<>();
    private int backW;

    public MessagesScreen(BoardScreen parent) {
        super(class_2561.method_43470("私聊"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        pW = Math.min(560, Math.max(240, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // 高度按屏幕高夹在 170..300 之间
        pH = Math.min(300, Math.max(170, field_22790 - 8));
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        // 分栏布局：左会话（约 42%），右消息
        split = true;
        splitX = pX + Math.max(130, (int) (pW * 0.42));
        // 频道标签栏
        chipY = pY + 28;
        int cx = pX + 8;
        String[] labs = {"私聊", "世界", "交易", "领地", "国家", "其它", "系统"};
        // 超出可用宽时按比例等比收缩
        int avail = Math.max(120, splitX - pX - 16);
        int total = 0;
        for (int i = 0; i < chipX.length; i++) total += field_22793.method_1727(labs[i]) + 12 + 2;
        double scale = total > avail ? (double) avail / total : 1.0;
        for (int i = 0; i < chipX.length; i++) {
            int w = (int) Math.round((field_22793.method_1727(labs[i]) + 12) * scale);
            chipX[i] = cx; chipWAt[i] = w; cx += w + 2;
        }
        convTop = pY + 72;
        convBottom = pY + pH - 70;
        // 右上角「已读 / 导入」（右对齐）
        readAllW = field_22793.method_1727("已读") + 14;
        readAllX = pX + pW - 10 - readAllW;
        importW = field_22793.method_1727("导入") + 14;
        importX = readAllX - 6 - importW;
        // 搜索栏按左栏宽
        int searchW = split ? Math.max(80, splitX - pX - 16) : pW - 16;
        placeHits.clear(); // 清掉旧的领地命中区
        search = new ChromeEditBox(field_22793, pX + 8, pY + 46, searchW, 18, class_2561.method_43470("搜索会话"));
        search.method_47404(class_2561.method_43470("搜索名字或聊天内容"));
        search.method_1880(30);
        search.method_1852(this.filter);
        search.method_1863(t -> { this.filter = t == null ? "" : t.trim(); buildConvs(); });
        (this).method_37063(search);

        msgTop = pY + 60;
        msgBottom = pY + pH - 70;
        buildConvs();
        if (active == null && !convs.isEmpty()) {
            active = convs.keySet().iterator().next();
            if (active != null && !active.isEmpty() && msgScroll == 0) {
                Double sd = SCROLL_MEMO.get(active.toLowerCase(Locale.ROOT));
                msgScroll = sd != null ? sd : Double.MAX_VALUE / 4;
            }
        }
        ChatLog.markAllRead();  // 进入消息页=全部已读，角标清零

        int ix = rightX() + 6;
        int iw = Math.max(80, pX + pW - 12 - ix - 70);
        // 输入框与发送按钮同一行、底边对齐
        input = new ChromeEditBox(field_22793, ix, pY + pH - 56, iw, 20, class_2561.method_43470("消息"));
        input.method_1880(200);
        input.method_47404(class_2561.method_43470("输入消息，回车发送"));
        (this).method_37063(input);

        // 备注对话框（居中）
        noteBox = new ChromeEditBox(field_22793, pX + pW / 2 - 110, pY + pH / 2 - 8, 220, 18, class_2561.method_43470("备注"));
        noteBox.method_47404(class_2561.method_43470("给这个好友起个备注（留空=清除）"));
        noteBox.method_1880(16);
        noteBox.field_22764 = false;
        (this).method_37063(noteBox);

        int sx = pX + pW - 12 - 62;
        // 发送按钮按 input 底对齐：底 = (pY+pH-56)+20。
        (this).method_37063(new ChromeButton(sx, pY + pH - 56, 62, 20, "发送 →", true,
                this::send));

        // 底栏按钮（从右往左）：找玩家、好友(带角标)、导出、返回
        int pendingIn = Friends.pendingInCount();
        int rw = Math.min(58, Math.max(48, (pW - 24 - 12) / 4));
        int fr = pX + pW - 12;
        String friendsLabel = pendingIn > 0 ? "好友·" + pendingIn : "好友";
        (this).method_37063(new ChromeButton(fr - rw, pY + pH - 30, rw, 20, "找玩家", false,
                () -> field_22787.method_1507(new PlayerSearchScreen(this))));
        (this).method_37063(new ChromeButton(fr - (rw + 4) - rw, pY + pH - 30, rw, 20, friendsLabel, pendingIn > 0,
                () -> field_22787.method_1507(new FriendsScreen(this))));
        (this).method_37063(new ChromeButton(fr - 2 * (rw + 4) - rw, pY + pH - 30, rw, 20, "↓ 导出", false,
                () -> { exportLog(); Toasts.push(exportMsg); }));
        (this).method_37063(new ChromeButton(fr - 3 * (rw + 4) - rw, pY + pH - 30, rw, 20, "← 返回", false,
                this::method_25419));
    }

    // 消息右键菜单（复制消息/坐标/数字 · 私聊/打赏/好友 · 删除）
    private void drawMsgMenu(class_332 g, int mx, int my) {
        if (msgCtx == null) return;
        String[] items = {"复制消息", "复制坐标", "复制数字", "私聊此玩家", "打赏此玩家", "加好友/取消", "删除此条"};
        int mw = 96, rh = 14, mh = items.length * rh + 4;
        int ctxMx = Math.min(msgCtxX, pX + pW - mw - 4), ctxMy = Math.min(msgCtxY, pY + pH - mh - 4);
        Chrome.panel(g, ctxMx, ctxMy, ctxMx + mw, ctxMy + mh);
        for (int i = 0; i < items.length; i++) {
            int iy = ctxMy + 2 + i * rh;
            boolean hv = mx >= ctxMx && mx <= ctxMx + mw && my >= iy && my <= iy + rh;
            if (hv) g.method_25294(ctxMx + 1, iy, ctxMx + mw - 1, iy + rh, Theme.PILL_SOFT_H);
            g.method_51433(field_22793, items[i], ctxMx + 6, iy + 3, i == 6 ? Theme.RED : Theme.GOLD_LIGHT, false);
        }
    }
    private boolean clickMsgMenu(double mx, double my) {
        if (msgCtx == null) return false;
        String[] items = {"复制消息", "复制坐标", "复制数字", "私聊此玩家", "打赏此玩家", "加好友/取消", "删除此条"};
        int mw = 96, rh = 14, mh = items.length * rh + 4;
        int ctxMx = Math.min(msgCtxX, pX + pW - mw - 4), ctxMy = Math.min(msgCtxY, pY + pH - mh - 4);
        for (int i = 0; i < items.length; i++) {
            int iy = ctxMy + 2 + i * rh;
            if (mx >= ctxMx && mx <= ctxMx + mw && my >= iy && my <= iy + rh) {
                ChatFeed.Entry be = msgCtx; msgCtx = null;
                switch (i) {
                    case 0 -> { field_22787.field_1774.method_1455(be.text == null ? "" : be.text); Toasts.push("已复制整条消息"); }
                    case 1 -> {
                        java.util.regex.Matcher c = LINK.matcher(be.text == null ? "" : be.text);
                        String cs = null; while (c.find()) { String s = c.group(); if (!s.startsWith("#")) { cs = s; } }
                        if (cs != null) { field_22787.field_1774.method_1455(cs); Toasts.push("已复制坐标：" + cs); }
                        else Toasts.push("这条消息里没有坐标");
                    }
                    case 2 -> {
                        java.util.regex.Matcher dm = java.util.regex.Pattern.compile("\\d{1,9}").matcher(be.text == null ? "" : be.text);
                        String num = dm.find() ? dm.group() : null;
                        if (num != null) { field_22787.field_1774.method_1455(num); Toasts.push("已复制数字：" + num); }
                        else Toasts.push("这条消息里没有数字");
                    }
                    case 3 -> field_22787.method_1507(new ComposeScreen(this, be.from == null ? "" : be.from, ""));
                    case 4 -> field_22787.method_1507(new TipScreen(this, be.from == null ? "" : be.from));
                    case 5 -> { String to = be.from == null ? "" : be.from; if (Friends.isFriend(to) || Friends.isPendingOut(to)) Friends.removeFriend(to); else Friends.request(to); }
                    case 6 -> { ChatFeed.remove(be); Toasts.push("已删除这条本地记录"); }
                }
                return true;
            }
        }
        msgCtx = null; return false;
    }

    /** 右侧区域左边界 */
    private int rightX() { return split ? splitX + 4 : pX + 8; }
    private int rightW() { return pX + pW - 8 - rightX(); }

    private void buildConvs() {
        convs.clear(); convCacheVer = -1;   // 列表缓存随之失效（导入等不改 ChatLog.version）
        for (ChatLog.Msg m : ChatLog.all()) {
            String key = m.out ? m.to : m.from;
            if (key == null || key.isEmpty()) continue;
            String q = filter == null ? "" : filter.toLowerCase();
            if (!q.isEmpty() && !key.toLowerCase().contains(q)
                    && (m.text == null || !m.text.toLowerCase().contains(q))) continue;
            Conv c = convs.get(key);
            if (c == null) { c = new Conv(); c.name = key; c.last = m.text; c.time = m.time; convs.put(key, c); }
            if (!m.out && !m.read) c.unread++;
        }
        // 按最近活跃排序
        java.util.List<java.util.Map.Entry<String, Conv>> es = new java.util.ArrayList<>(convs.entrySet());
        es.sort((a, b) -> Long.compare(b.getValue().time, a.getValue().time));
        convs.clear();
        for (java.util.Map.Entry<String, Conv> e : es) convs.put(e.getKey(), e.getValue());
    }

    /** 频道 → 服务器发言指令前缀；私聊/其它/系统没有指令 */
    private static String channelCmd(int idx) {
        switch (idx) {
            case 1: return "global ";
            case 2: return "tc ";
            case 3: return "land chat ";
            case 4: return "nations chat ";
            default: return null;
        }
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    private void sendCmd(String cmd) {
        if (cmd == null || cmd.isBlank()) return;
        cmd = Text.safe(cmd).trim();
        try { if (field_22787.field_1724 != null && field_22787.field_1724.field_3944 != null)
            field_22787.field_1724.field_3944.method_45730(cmd); } catch (Throwable ignore) {}
    }

    private void send() {
        if ((active == null && channelCmd(channelIndex) == null) || input == null) return;
        String to = active;
        String msg = input.method_1882().trim();
        if (msg.isEmpty() || field_22787.field_1724 == null) return;
        // 公共频道：走频道指令，并在本地记录回显
        String ch = channelCmd(channelIndex);
        if (ch != null) {
            field_22787.field_1724.field_3944.method_45730(ch + msg);
            ChatFeed.onMessage("[" + ChatFeed.CHANNELS[channelIndex - 1] + "] " + Session.name + "：" + msg);
        } else if (Friends.online(to)) {
            // 在线：直接发 msg
            field_22787.field_1724.field_3944.method_45730("msg " + Text.safe(to) + " " + Text.safe(msg));
        } else {
            // 离线：本地暂存，等对方上线自动送达
            OfflinePm.send(to, msg);
            ChatLog.importOutgoing(to, msg); // 本地回显
            Toasts.push(to + " 不在线，消息已暂存，等他上线自动送达");
        }
        input.method_1852("");
        buildConvs();
        // 发送后记住当前滚动位置
        rememberScroll();
    }

    // ---------- 渲染 ----------
    @Override
    protected void renderVirtual(class_332 g, int mx, int my, float pt) {
        drawBottomBar(g);
        linkHits.clear(); placeHits.clear(); msgHits.clear(); dayHits.clear(); expandHits.clear(); // 命中区每帧重建，没画出的部分不留旧的
        int lv = ChatLog.version();
        if (lv != lastVer) {
            lastVer = lv; buildConvs();
            if (active == null && !convs.isEmpty()) active = convs.keySet().iterator().next();
            if (msgScroll > 1e9) msgScroll = Double.MAX_VALUE / 4;
        }
        super.renderVirtual(g, mx, my, pt); // 先画控件（搜索框/按钮）

        // 左栏标题
        int lt = split ? pX + 16 : pX + 8 + field_22793.method_1727("← 会话") + 18;
        Chrome.iconBubble(g, lt, pY + 8, Theme.GOLD);
        g.method_25303(field_22793, "私聊", lt + 14, pY + 7, Theme.GOLD);

        // 频道标签
        String[] labs = {"私聊", "世界", "交易", "领地", "国家", "其它", "系统"};
        if (channelIndex < 0 || channelIndex >= labs.length) channelIndex = 0;
        for (int i = 0; i < chipX.length; i++) {
            boolean sel = channelIndex == i;
            int w = chipWAt[i];
            boolean hv = mx >= chipX[i] && mx <= chipX[i] + w && my >= chipY && my <= chipY + 14;
            Chrome.pill(g, chipX[i], chipY, chipX[i] + w, chipY + 14, sel ? Theme.GOLD : (hv ? Theme.PILL_SOFT_H : Theme.PILL_SOFT));
            g.method_51433(field_22793, labs[i], chipX[i] + 4, chipY + 3, sel ? Theme.BTN_TEXT_PRI : Theme.DIM, false);
        }

        // 领地频道：额外一行「发言领地」标签（点击选中）
        if (channelIndex == 3) {
            int tx = pX + 10, ty = pY + 66;
            g.method_51433(field_22793, "发言领地：", pX + 10, ty + 3, Theme.DIM2, false);
            int lxp = tx + field_22793.method_1727("发言领地：") + 6;
            // 候选：本地记录 + ChatFeed 里出现过的
            java.util.LinkedHashSet<String> places = new java.util.LinkedHashSet<>();
            places.addAll(Places.all()); places.addAll(ChatFeed.places());
            if (!filter.isEmpty() && filter.trim().length() >= 2 && !places.contains(filter.trim())) {
                String add = "＋添加 " + filter.trim();
                int aw = field_22793.method_1727(add) + 12;
                if (lxp + aw < pX + pW - 12) {
                    Chrome.pill(g, lxp, ty, lxp + aw, ty + 14, Theme.PILL_SOFT_H);
                    g.method_51433(field_22793, Text.trim(field_22793, add, aw - 8), lxp + 5, ty + 3, Theme.GOLD, false);
                    placeHits.add(new Object[]{lxp, ty, aw, filter.trim(), "add"});
                }
            }
            for (String pl : places) {
                int w = field_22793.method_1727(pl) + 12;
                if (lxp + w > pX + pW - 12) break;
                boolean sel = pl.equals(selPlace);
                Chrome.pill(g, lxp, ty, lxp + w, ty + 14, sel ? Theme.GOLD : Theme.PILL_SOFT);
                g.method_51433(field_22793, Text.trim(field_22793, pl, w - 8), lxp + 5, ty + 3, sel ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT, false);
                placeHits.add(new Object[]{lxp, ty, w, pl, "sel"});
                lxp += w + 4;
            }
        }

        // @我 / 已读 / 导入
        String mLab = "@我"; mentionW = field_22793.method_1727(mLab) + 14; mentionX = importX - 6 - mentionW; mentionY = chipY;
        Chrome.pill(g, mentionX, mentionY, mentionX + mentionW, mentionY + 14, mentionOnly ? Theme.GOLD : Theme.PILL_SOFT);
        g.method_51433(field_22793, mLab, mentionX + 7, mentionY + 3, mentionOnly ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT, false);
        boolean ha2 = mx >= readAllX && mx <= readAllX + readAllW && my >= chipY && my <= chipY + 14;
        Chrome.pill(g, readAllX, chipY, readAllX + readAllW, chipY + 14, ha2 ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, "已读", readAllX + 7, chipY + 3, Theme.GOLD_LIGHT, false);
        boolean hi = mx >= importX && mx <= importX + importW && my >= chipY && my <= chipY + 14;
        Chrome.pill(g, importX, chipY, importX + importW, chipY + 14, hi ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, "导入", importX + 7, chipY + 3, Theme.GOLD_LIGHT, false);

        // 顶部分隔线
        g.method_25294(pX + 16, pY + 22, pX + pW - 16, pY + 23, Theme.LINE);
        // 单栏「返回会话列表」按钮
        if (!split && active != null) {
            int bw = field_22793.method_1727("← 会话") + 12;
            boolean hb2 = mx >= pX + 8 && mx <= pX + 8 + bw && my >= pY + 3 && my <= pY + 17;
            Chrome.pill(g, pX + 8, pY + 3, pX + 8 + bw, pY + 17, hb2 ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, "← 会话", pX + 14, pY + 7, Theme.GOLD_LIGHT, false);
            backW = bw;
        } else backW = 0;
        if (channelIndex > 0) { renderFeed(g, convTop + (channelIndex == 3 ? 16 : 0), convBottom); drawMsgMenu(g, mx, my); return; } // 领地频道：让出发言地点行
        // 左会话列表
        g.method_25294(pX + 6, convTop - 6, splitX - 6, convBottom + 2, Theme.PANE_TINT);
        renderConvList(g, mx, my, convTop, convBottom);
        // 分割线
        g.method_25294(splitX, chipY + 16, splitX + 1, pY + pH - 28, Theme.LINE);
        renderMessages(g);
        if (ctxName != null) {
            String[] items = {"打赏", "屏蔽私聊", "屏蔽公屏", Friends.isFriend(ctxName) ? "删除好友" : "加好友"};
            g.method_25294(ctxX - 2, ctxY - 2, ctxX + 94, ctxY + items.length * 14 + 2, Theme.PANEL);
            for (int i = 0; i < items.length; i++) {
                int tyi = ctxY + i * 14;
                boolean hi2 = false;
                if (hi2) Chrome.pill(g, ctxX, tyi, ctxX + 92, tyi + 14, Theme.PILL_SOFT_H);
                g.method_51433(field_22793, items[i], ctxX + 5, tyi + 3, hi2 ? Theme.GOLD_LIGHT : Theme.DIM, false);
            }
        }
        if (noteOpen) drawNoteDialog(g, mx, my);
    }

    /** 底边操作栏背景 */
    private void drawBottomBar(class_332 g) {
        g.method_25294(pX + 1, pY + pH - 60, pX + pW - 1, pY + pH - 1, Theme.PANEL_BOTTOM);
        g.method_25294(pX + 8, pY + pH - 60, pX + pW - 8, pY + pH - 59, Theme.LINE);
    }

    /** 频道记录的总高度，与 renderFeed 逐条的 lh 一致（超过 3 行未展开时只画 3 行，外加「展开」行）。 */
    private int feedHeight(java.util.List<ChatFeed.Entry> list) {
        int total = 0;
        for (int i = 0; i < list.size(); i++) { int n = Text.wrapCached(field_22793, list.get(i).text, pW - 140).size();
            total += 16 + (n > 3 && !expanded.contains(list.get(i).time * 1000L + i) ? 3 : n) * 10 + 8 + (n > 3 ? 11 : 0); }
        return total;
    }

    /** 当前频道的记录，按 @我 与搜索过滤；ChatFeed、频道或过滤条件变了才重建（绘制、滚轮、右键共用）。 */
    private java.util.List<ChatFeed.Entry> feedEntries() {
        String ch = ChatFeed.CHANNELS[channelIndex - 1];
        int ver = ChatFeed.version() * 31 + channelIndex * 7 + (filter == null ? 0 : filter.hashCode()) + (mentionOnly ? 999331 : 0);
        if (feedCacheVer != ver || feedCache == null) {
            feedCacheVer = ver;
            feedCache = new java.util.ArrayList<>();
            String q = filter == null ? "" : filter.trim().toLowerCase();
            for (ChatFeed.Entry e : ChatFeed.all()) {
                if (!ch.equals(e.channel) || (mentionOnly && !e.mentioned)) continue;
                if (!q.isEmpty() && !(e.from + "\n" + e.text).toLowerCase().contains(q)) continue;   // 搜索：发言人或内容
                feedCache.add(e);
            }
        }
        return feedCache;
    }

    /** 频道记录（复用 ChatFeed，按频道过滤，带头像+时间戳） */
    private void renderFeed(class_332 g, int fTop, int fBottom) {
        int fv = ChatFeed.version();
        if (fv != lastFeedVer) { lastFeedVer = fv; if (feedScroll < 24) feedScroll = 0; }
        latestW = 0;

        String ch = ChatFeed.CHANNELS[channelIndex - 1];
        java.util.List<ChatFeed.Entry> list = feedEntries();

        int total = feedHeight(list);
        double maxS = Math.max(0, total - Math.max(1, fBottom - fTop - (channelIndex == 3 ? 16 : 0)));
        if (feedScroll > maxS) feedScroll = maxS;

        if (list.isEmpty()) {
            g.method_25300(field_22793, "「" + ch + "」频道还没有记录", field_22789 / 2, (fTop + fBottom) / 2, Theme.DIM2);
            g.method_25300(field_22793, "收到该频道消息后会自动出现在这里", field_22789 / 2, (fTop + fBottom) / 2 + 12, Theme.DIM2);
            return;
        }
        msgHits.clear(); expandHits.clear();
        g.method_44379(pX + 8, fTop, pX + pW - 8, fBottom);
        int y = fTop + 2 - (int) feedScroll;
        for (int idx = 0; idx < list.size(); idx++) {
            ChatFeed.Entry en = list.get(idx);
            java.util.List<String> lines = Text.wrapCached(field_22793, en.text, pW - 140);
            long key = en.time * 1000L + idx;
            boolean ex = expanded.contains(key);
            boolean over = lines.size() > 3;
            java.util.List<String> show = (over && !ex) ? lines.subList(0, 3) : lines;
            int lh = 16 + show.size() * 10 + 8 + (over ? 11 : 0);
            if (y + lh >= fTop && y <= fBottom) {
                String from = en.from == null || en.from.isEmpty() ? ch : en.from;
                if (en.mentioned) g.method_25294(pX + 4, y + 2, pX + 7, y + lh - 4, Theme.GOLD);
                Avatars.draw(g, from, pX + 10, y + 4, 12);   // 消息左侧放头像
                String ftm = fmt(en.time);
                g.method_51433(field_22793, ftm, pX + pW - 12 - field_22793.method_1727(ftm), y + 3, Theme.DIM2, false);
                g.method_51433(field_22793, Text.trim(field_22793, from, 90), pX + 28, y + 3, Theme.GOLD_LIGHT, false);
                int ly = y + 17;
                String q = filter == null ? "" : filter.trim().toLowerCase(); // 本地搜索命中行黄底高亮
                for (String line : show) {
                    if (!q.isEmpty()) {
                        int i = line.toLowerCase().indexOf(q);
                        if (i >= 0) { int hx = field_22793.method_1727(line.substring(0, i)); int ww = field_22793.method_1727(line.substring(i, i + q.length()));
                            g.method_25294(pX + 28 + hx, ly - 1, pX + 28 + hx + ww, ly + 9, 0x66FFD166); } }
                    g.method_51433(field_22793, line, pX + 28, ly, Theme.WHITE, false);
                    ly += 10;
                }
                if (over) {
                    String tg = ex ? "▴ 收起" : "▾ 展开（共 " + lines.size() + " 行）";
                    g.method_51433(field_22793, tg, pX + 28, ly, Theme.GOLD_LIGHT, false);
                    expandHits.add(new long[]{key, pX + 28, ly, field_22793.method_1727(tg)});
                }
                msgHits.add(new long[]{idx, pX + 8, y, pW - 16, lh});
            }
            y += lh;
        }
        g.method_44380();
        if (feedScroll > 4) {
            latestW = field_22793.method_1727("↓ 最新") + 12; latestX = pX + pW - 12 - latestW; latestY = pY + pH - 72;
            Chrome.pill(g, latestX, latestY, latestX + latestW, latestY + 14, Theme.GOLD);
            g.method_51433(field_22793, "↓ 最新", latestX + 6, latestY + 3, Theme.BTN_TEXT_PRI, false);
        } else latestW = 0;
    }

    /** 玩家是否在线（读服务器在线列表） */
    private static boolean isOnline(String name) {
        try {
            var mc = class_310.method_1551();
            if (mc.method_1562() == null || name == null || name.isEmpty()) return false;
            return mc.method_1562().method_2874(name) != null;
        } catch (Throwable t) { return false; }
    }
    // 长消息展开状态（键 = 时间*1000+序号）及其点击区
    private final java.util.Set<Long> expanded = new java.util.HashSet<>();
    private final java.util.List<long[]> expandHits = new java.util.ArrayList<>();

    // 会话列表按版本缓存（别每帧重扫 ChatLog）
    private int convCacheVer = -1;
    private java.util.List<Conv> convCache = new java.util.ArrayList<>();
    private java.util.List<Conv> convListNow() {
        int key = ChatLog.version() * 31 + (filter == null ? 0 : filter.hashCode());
        if (key == convCacheVer) return convCache;
        convCacheVer = key; convCache = convListBuild(); return convCache;
    }
    private java.util.List<Conv> convListBuild() {
        java.util.LinkedHashMap<String, Conv> map = new java.util.LinkedHashMap<>();
        String q = filter == null ? "" : filter.toLowerCase();
        for (ChatLog.Msg m : ChatLog.all()) {
            String with = m.out ? m.to : m.from;
            if (with == null || with.isEmpty()) continue;
            if (!q.isEmpty() && !with.toLowerCase().contains(q) && (m.text == null || !m.text.toLowerCase().contains(q))) continue;
            String key = with.toLowerCase();
            Conv c = map.get(key);
            if (c == null) { c = new Conv(); c.name = with; c.last = m.text == null ? "" : m.text; c.time = m.time; }
            if (!m.out && !m.read) c.unread++;
            map.put(key, c);
        }
        java.util.List<Conv> list = new java.util.ArrayList<>(map.values());
        list.sort((a, b) -> Long.compare(b.time, a.time));
        return list;
    }

    private void renderConvList(class_332 g, int mx, int my, int top, int bottom) {
        int x0 = pX + 8, x1 = split ? splitX - 4 : pX + pW - 8;
        java.util.List<Conv> list0 = convListNow();
        double mxs = Math.max(0, list0.size() * CONV_ROW - (bottom - top));
        if (convScroll > mxs) convScroll = mxs; if (convScroll < 0) convScroll = 0;
        g.method_44379(x0, top, x1, bottom);
        int y = top - (int) convScroll;
        java.util.List<Conv> list = convListNow();
        if (list.isEmpty()) {
            // 兜底1：忽略搜索过滤的完整会话列表
            String keep = filter; filter = "";
            list = convListNow();
            filter = keep;
        }
        if (list.isEmpty() && active != null && !active.isEmpty()) {
            Conv fake = new Conv(); fake.name = active; list.add(fake);
        }
        g.method_51433(field_22793, "会话 " + list.size(), x0 + 4, top - 12, Theme.DIM2, false);
        if (list.isEmpty()) g.method_51433(field_22793, "暂无会话记录", x0 + 6, top + 6, Theme.DIM2, false);
        for (Conv c : list) {
            if (y + CONV_ROW >= top && y <= bottom) {
                boolean hi = mx >= x0 && mx <= x1 && my >= Math.max(y, top) && my <= Math.min(y + CONV_ROW, bottom);
                boolean on = active != null && c.name.equalsIgnoreCase(active);
                // 选中：金描边 + 左侧 3px 金条
                Chrome.row(g, x0, y, x1, y + CONV_ROW - 2, hi || on,
                        on ? Theme.GOLD : Theme.LINE);
                if (on) g.method_25294(x0, y, x0 + 3, y + CONV_ROW - 2, Theme.GOLD);
                Avatars.draw(g, c.name, x0 + 4, y + 9, 20);   // 头像
                // 在线点
                g.method_25294(x0 + 2, y + 7, x0 + 6, y + 11, isOnline(c.name) ? Theme.GREEN : Theme.GRAY);
                // 名字在上、预览在下
                g.method_51433(field_22793, Text.trim(field_22793, c.name, x1 - x0 - 90), x0 + 34, y + 6, Theme.WHITE, false);
                boolean isF = Friends.isFriend(c.name);
                if (Ignores.isIgnored(c.name, false)) {
                    String bl = "已屏蔽"; int bw3 = field_22793.method_1727(bl) + 8;
                    Chrome.pill(g, x1 - bw3 - 6, y + 4, x1 - 6, y + 15, 0x55200000);
                    g.method_51433(field_22793, bl, x1 - bw3 - 2, y + 6, Theme.RED, false);
                }
                String trimmed = Text.trim(field_22793, c.name, (x1 - x0) - 130);
                int nw = field_22793.method_1727(trimmed);
                String tag = isF ? "好友" : "临时";
                int tw = field_22793.method_1727(tag) + 8;
                int tx0 = x0 + 34 + nw + 6;
                if (tx0 + tw < x1 - 40) {
                    Chrome.pill(g, tx0, y + 4, tx0 + tw, y + 15, isF ? 0x55342A10 : 0x33000000);
                    g.method_51433(field_22793, tag, tx0 + 4, y + 6, isF ? Theme.GOLD_LIGHT : Theme.DIM2, false);
                }
                g.method_51433(field_22793, Text.trim(field_22793, c.last, x1 - x0 - 84), x0 + 30, y + 19, Theme.DIM2, false);
                String ts = fmt(c.time);
                g.method_51433(field_22793, ts, x1 - 6 - field_22793.method_1727(ts), y + 6, Theme.DIM2, false);
                // 右上角「⋯」更多按钮
                boolean mh = mx >= x1 - 18 && mx <= x1 - 2 && my >= y + 2 && my <= y + 18;
                g.method_51433(field_22793, "⋯", x1 - 16, y + 5, mh ? Theme.GOLD : Theme.DIM2, false);
                if (c.unread > 0) {
                    String us = String.valueOf(c.unread);
                    int uw = field_22793.method_1727(us) + 8;
                    Chrome.pill(g, x1 - 6 - uw, y + 18, x1 - 6, y + 30, Theme.BADGE_RED);
                    g.method_51433(field_22793, us, x1 - 2 - field_22793.method_1727(us), y + 20, Theme.TEXT_ON_RED, false);
                }
            }
            y += CONV_ROW;
        }
        g.method_44380();
    }

    // 屏蔽/解除（公屏走 chatignore，私聊走 ignore）——会话菜单与标题按钮共用
    private void toggleIgnore(String name, boolean chat) {
        if (name == null || name.isEmpty()) return;
        boolean cur = Ignores.isIgnored(name, chat);
        Ignores.set(name, chat, !cur);
        if (cur) { sendCmd("unignore " + name); Toasts.push("已取消屏蔽 " + name + (chat ? " 的公屏" : " 的私聊")); }
        else { sendCmd((chat ? "chatignore " : "ignore ") + name); Toasts.push("已屏蔽 " + name + (chat ? " 的公屏" : " 的私聊")); }
    }

    private void switchConv(String name) {
        if (active != null && !active.isEmpty()) SCROLL_MEMO.put(active.toLowerCase(Locale.ROOT), msgScroll);
        active = name;
        ChatLog.markRead(active);
        Double sd = SCROLL_MEMO.get(name == null ? "" : name.toLowerCase(Locale.ROOT));
        msgScroll = sd != null ? sd : Double.MAX_VALUE / 4;
    }

    /** 会话的总高度，与 renderMessages 的气泡排版一致：日期行 14，组首条多 11 的名字行，气泡宽 78%，折叠的日子只算日期行。 */
    private int threadHeight(java.util.List<ChatLog.Msg> cur, int width) {
        int total = 0; String lastDay = null, prevS = null;
        for (ChatLog.Msg m : cur) {
            String day = dayLabel(m.time), s = m.out ? "\u0000me" : (m.from == null ? "" : m.from.toLowerCase());
            boolean hdr = !day.equals(lastDay) || !s.equals(prevS); prevS = s;
            if (!day.equals(lastDay)) { lastDay = day; total += 14; }
            if (collapsedDays.contains(day)) continue;
            total += (hdr ? 11 : 0) + Math.max(14, Math.max(1, Text.wrapCached(field_22793, m.text == null ? "" : m.text, (int) (width * 0.78) - 14).size()) * 10 + 6) + 6;
        }
        return total;
    }

    /** 与 active 来往的消息（绘制与滚轮共用）。 */
    private java.util.List<ChatLog.Msg> threadMessages() {
        java.util.List<ChatLog.Msg> cur = new java.util.ArrayList<>();
        for (ChatLog.Msg m : ChatLog.all()) {
            String with = m.out ? m.to : m.from;
            if (active != null && active.equalsIgnoreCase(with)) cur.add(m);
        }
        return cur;
    }

    private void renderMessages(class_332 g) {
        dayHits.clear();
        // 消息版本变化：接近顶端时归零
        int mv = ChatLog.version();
        if (mv != lastMsgVer) { lastMsgVer = mv; if (msgScroll < 24) msgScroll = 0; }
        // 点「名字+备注」可编辑备注（好友才能改）
        linkHits.clear();
        int vv = ChatLog.version();
        if (vv != lastVer) {
            lastVer = vv; buildConvs();
            if (active == null && !convs.isEmpty()) active = convs.keySet().iterator().next();
            if (msgScroll > 1e9) msgScroll = Double.MAX_VALUE / 4;
        }
        int hx = rightX();
        // 在线点
        if (active != null && !active.isEmpty()) g.method_25294(hx - 6, pY + 10, hx - 2, pY + 14, isOnline(active) ? Theme.GREEN : Theme.GRAY);
        String to1 = active == null ? "" : active;
        String tag1 = Friends.isFriend(to1) ? "好友" : "临时对话";
        // 名字宽度上限要给右侧 打赏/屏私聊/屏公屏 与加好友按钮留位
        int hbTotal = 0;
        if (!to1.isEmpty()) {
            for (int i = 0; i < 3; i++) hbTotal += field_22793.method_1727(hbLabelNow[i]) + 12 + 4;
            hbTotal += 6;
        }
        String fab = Friends.isFriend(to1) ? "已是好友" : Friends.isPendingOut(to1) ? "取消申请" : "＋加好友";
        int fabSlot = to1.isEmpty() ? 0 : field_22793.method_1727(fab) + 12 + 8;
        int tagW = field_22793.method_1727(tag1) + 10;
        int nameCap = Math.max(40, rightW() - hbTotal - fabSlot - tagW - 8);
        field_22793.method_1727(Text.trim(field_22793, to1, nameCap));
        // 有备注时显示「备注（名字）」
        String nt = Friends.noteOf(to1);
        String toL = nt.isEmpty() ? to1 : (nt + "（" + to1 + "）");
        int nwD = field_22793.method_1727(Text.trim(field_22793, toL, nameCap));
        nameHitX = hx; nameHitY = pY + 4; nameHitW = Math.max(64, nwD + 10);
        int mxh = 0, myh = 0; try { mxh = toVX(field_22787.field_1729.method_1603()); myh = toVY(field_22787.field_1729.method_1604()); } catch (Throwable ignore) {}
        boolean hov = mxh >= nameHitX && mxh <= nameHitX + nameHitW && myh >= nameHitY && myh <= nameHitY + 14;
        g.method_51433(field_22793, Text.trim(field_22793, toL, nameCap), hx, pY + 7, hov ? Theme.GOLD : Theme.GOLD_LIGHT, false);
        if (hov && !noteOpen && Friends.isFriend(to1)) g.method_51433(field_22793, "（点击改备注）", hx, pY + 20, Theme.DIM2, false);
        // 名字右侧：好友/临时标签
        int ntx = hx + nwD + 8; boolean isF = Friends.isFriend(to1);
        g.method_51433(field_22793, tag1, ntx, pY + 7, isF ? Theme.GOLD : Theme.DIM2, false);
        fabW = 0;
        for (int i = 0; i < 3; i++) { hbW[i] = 0; } // 先清空命中区
        // 屏蔽按钮直出：显示状态（绿=已屏蔽）
        if (!to1.isEmpty()) {
            int tot = 0; for (int i = 0; i < 3; i++) tot += field_22793.method_1727(HB_LABEL[i]) + 12 + 4;
            int bx2 = pX + pW - 10 - tot;
            for (int i = 0; i < 3; i++) {
                if (i > 0 && active != null && Ignores.isIgnored(active, i == 2)) hbLabelNow[i] = i == 2 ? "已屏公" : "已屏蔽";
                else if (i > 0) hbLabelNow[i] = HB_LABEL[i];
                int w = field_22793.method_1727(hbLabelNow[i]) + 12;
                // 太靠左（会压住名字）就不画
                if (bx2 > hx + nwD + 100) {
                    Chrome.pill(g, bx2, pY + 4, bx2 + w, pY + 18, Theme.PILL_SOFT);
                    g.method_51433(field_22793, hbLabelNow[i], bx2 + 6, pY + 7, i > 0 && Ignores.isIgnored(to1, i == 2) ? Theme.GREEN : Theme.GOLD_LIGHT, false);
                    hbX[i] = bx2; hbW[i] = w;
                }
                bx2 += w + 4;
            }
        }
        // 非好友：标题行「加好友 / 取消申请」按钮
        if (!to1.isEmpty() && !isF) {
            boolean pending = Friends.isPendingOut(to1);
            String lab = Friends.isFriend(to1) ? "已是好友" : pending ? "取消申请" : "＋加好友";
            fabW = field_22793.method_1727(lab) + 12;
            // 屏蔽按钮组的左缘
            int fr = pX + pW - 10 - Math.max(0, hbTotal - 6);
            fabX = Math.min(hx + nwD + 8 + field_22793.method_1727(tag1) + 10, fr - 6 - fabW); fabY = pY + 4;
            boolean hf = false; // 无 hover 高亮
            Chrome.pill(g, fabX, fabY, fabX + fabW, fabY + 14, pending ? Theme.PILL_SOFT : (hf ? Theme.GOLD : Theme.PILL_SOFT));
            g.method_51433(field_22793, lab, fabX + 6, fabY + 3, pending ? Theme.DIM2 : (hf ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT), false);
        }
        int msgR = pX + pW - 8;
        g.method_25294(hx, pY + 27, msgR, pY + 28, Theme.LINE);

        java.util.List<ChatLog.Msg> cur = threadMessages();
        if (cur.isEmpty()) { g.method_25300(field_22793, "还没有消息", (hx + msgR) / 2, (msgTop + msgBottom) / 2, Theme.DIM2); return; }
        // 计算总高度（复用已算好的换行，免重复 wrap）
        int total = threadHeight(cur, msgR - hx);
        double maxScroll = Math.max(0, total - Math.max(1, msgBottom - msgTop));
        if (msgScroll > 1e9) msgScroll = maxScroll;
        msgScroll = Math.max(0, Math.min(maxScroll, msgScroll));

        // 聊天框底壳（渐变暗壳+描边，减轻平面感）
        int vT = msgTop, vB = msgBottom;
        g.method_44379(hx, vT, msgR, vB);
        g.method_25296(hx, vT, msgR, vB, -233565680, -300937459);       // 底壳渐变
        g.method_25294(hx, vT, hx + 1, vB, 0x55C9A24B);                  // 左侧金描边
        g.method_25294(msgR - 1, vT, msgR, vB, 0x33C9A24B);              // 右侧描边
        g.method_25294(hx, vT, msgR, vT + 1, Theme.LINE);
        int y = msgTop - (int) msgScroll;
        String lastDay2 = null; int i = 0; String prevSender = null;
        for (ChatLog.Msg m : cur) {
            String day = dayLabel(m.time);
            boolean newDay = !day.equals(lastDay2);
            String send = m.out ? "\u0000me" : (m.from == null ? "" : m.from.toLowerCase());
            boolean showHdr = newDay || !send.equals(prevSender);
            prevSender = send;
            if (newDay) {
                lastDay2 = day;
                boolean col = collapsedDays.contains(day);
                if (y + 16 >= vT && y <= vB) {                          // 日期条只在视口内画
                    g.method_25294(hx, y + 6, msgR, y + 7, Theme.LINE);
                    String lab = (col ? "▸ " : "▾ ") + day + (col ? "（已折叠）" : "");
                    int lw = field_22793.method_1727(lab);
                    g.method_25296(hx + 4, y + 1, hx + 12 + lw, y + 13, Theme.PANEL_TOP, Theme.PANEL_BOTTOM);
                    g.method_51433(field_22793, lab, hx + 8, y + 3, col ? Theme.GOLD : Theme.DIM2, false);
                    dayHits.add(new Object[]{hx + 4, y + 1, lw + 10, day});
                }
                y += 14;
            }
            if (collapsedDays.contains(day)) continue; // 折叠：跳过该日所有消息的绘制与命中
            int bw = (int) ((msgR - hx) * 0.78);
            java.util.List<String> lines = Text.wrapCached(field_22793, m.text == null ? "" : m.text, bw - 14);
            if (lines.isEmpty()) lines = java.util.List.of("");
            int w = 0;
            for (String ln : lines) w = Math.max(w, field_22793.method_1727(ln));
            w = Math.min(bw, w + 14);
            int bh = Math.max(14, lines.size() * 10 + 6);
            // 连续同人只在首条气泡上方显示一次名字，换人或换天才重起
            int extra = showHdr ? 11 : 0;
            int lh = extra + bh + 6;
            if (y + lh >= vT && y <= vB) {     // 视口裁切
            // 消息气泡
            int avSz2 = 14;
            int bubbleY = y + extra;
            int bubbleX = m.out ? msgR - 4 - w : hx + avSz2 + 8;
            if (m.out) {
                Chrome.pill(g, bubbleX, bubbleY, bubbleX + w, bubbleY + bh, 0x3AC9A24B);
                g.method_25294(bubbleX + w - 2, bubbleY, bubbleX + w, bubbleY + bh, 0x99C9A24B);
            } else {
                Chrome.pill(g, bubbleX, bubbleY, bubbleX + w, bubbleY + bh, Theme.PILL_SOFT);
                g.method_25294(bubbleX, bubbleY, bubbleX + 2, bubbleY + bh, 0x99C9A24B);
            }
            // 头像只在每组首条旁画，靠气泡外沿
            if (showHdr) {
                int avX = m.out ? msgR - 4 - avSz2 : hx + 2, avY = y;
                try { String nm = (Session.name != null && !Session.name.isEmpty()) ? Session.name : "我";
                    Avatars.drawRinged(g, m.out ? nm : m.from, avX, avY, avSz2); }
                catch (Throwable t) { g.method_25294(avX, avY, avX + avSz2, avY + avSz2, Theme.PILL_SOFT); }
                String nm2 = m.out ? "我" : (m.from == null ? "" : m.from);
                // 名字截到固定宽度：自己的靠右，对方的靠左
                String nlab = Text.trim(field_22793, nm2, 90);
                if (m.out) g.method_51433(field_22793, nlab, msgR - 4 - avSz2 - 6 - field_22793.method_1727(nlab), avY + 3, Theme.DIM, false);
                else g.method_51433(field_22793, nlab, hx + avSz2 + 8, avY + 3, Theme.GOLD_LIGHT, false);
            }
            int ly = bubbleY + 4;
            for (String ln : lines) { g.method_51433(field_22793, ln, bubbleX + 7, ly, Theme.WHITE, false); ly += 10; }
            String hhmm = fmt(m.time);
            if (m.out) g.method_51433(field_22793, hhmm, bubbleX - 6 - field_22793.method_1727(hhmm), bubbleY + bh - 9, Theme.DIM2, false);
            else g.method_51433(field_22793, hhmm, bubbleX + w + 6, bubbleY + bh - 9, Theme.DIM2, false);
            // 链接命中区：每个匹配占一行（高 10）
            java.util.regex.Matcher mm = LINK.matcher(m.text == null ? "" : m.text);
            int ty2 = bubbleY + 4;
            while (mm.find()) {
                String tok = mm.group(); boolean task = tok.startsWith("#");
                linkHits.add(new Object[]{bubbleX + 7, ty2, field_22793.method_1727(tok), 10,
                        task ? "task" : "coord", task ? mm.group(1) : tok});
                ty2 += 10;
            }
            }
            y += lh;
            i++;
        }
        g.method_44380();
    }

    /** drawLinkedHi：本地搜索时把关键词黄底高亮 */
    private void drawLinkedHi(class_332 g, String text, int x, int y, int maxW) {
        String q = filter == null ? "" : filter.trim().toLowerCase();
        if (q.isEmpty() || (text == null) || !text.toLowerCase().contains(q)) {
            drawLinked(g, text, x, y, maxW); return;
        }
        java.util.List<String> lines = Text.wrapCached(field_22793, text, maxW);
        int ly = y;
        for (String line : lines) {
            int i = line.toLowerCase().indexOf(q);
            if (i >= 0) { int hx = field_22793.method_1727(line.substring(0, i)); int ww = field_22793.method_1727(line.substring(i, i + q.length()));
                g.method_25294(x + hx, ly - 1, x + hx + ww, ly + 9, 0x66FFD166); }
            g.method_51433(field_22793, line, x, ly, Theme.WHITE, false);
            ly += 10;
        }
    }

    /** 带点击链接的文本：#编号/坐标标金色+下划线，可点（点任务跳任务，点坐标复制） */
    private void drawLinked(class_332 g, String text, int x, int y, int maxW) {
        String s = Text.trim(field_22793, text == null ? "" : text, maxW);
        java.util.regex.Matcher mm = LINK.matcher(s);
        int cx = x, last = 0;
        while (mm.find()) {
            if (mm.start() > last) { String seg = s.substring(last, mm.start()); g.method_51433(field_22793, seg, cx, y, Theme.WHITE, false); cx += field_22793.method_1727(seg); }
            String tok = mm.group();
            boolean task = tok.startsWith("#");
            int w = field_22793.method_1727(tok);
            g.method_51433(field_22793, tok, cx, y, Theme.GOLD, false);
            g.method_25294(cx, y + 9, cx + w, y + 10, Theme.GOLD);
            if (y >= msgTop && y <= msgBottom) // 只收视口内命中
                linkHits.add(new Object[]{cx, y, w, 10, task ? "task" : "coord", task ? mm.group(1) : tok});
            cx += w; last = mm.end();
        }
        if (last < s.length()) g.method_51433(field_22793, s.substring(last), cx, y, Theme.WHITE, false);
    }

    /** 按天的分组标签：今天/昨天/MM-dd/yyyy-MM-dd */
    private static String dayLabel(long ms) {
        java.time.LocalDate d = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime().toLocalDate();
        java.time.LocalDate today = java.time.LocalDate.now();
        if (d.equals(today)) return "今天";
        if (d.equals(today.minusDays(1))) return "昨天";
        if (d.getYear() == today.getYear()) return String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth());
        return String.format("%04d-%02d-%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    private static String fmt(long ms) {
        java.time.LocalDateTime d = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime();
        boolean today = d.toLocalDate().equals(java.time.LocalDate.now());
        return today ? String.format("%02d:%02d", d.getHour(), d.getMinute())
                : String.format("%02d-%02d %02d:%02d", d.getMonthValue(), d.getDayOfMonth(), d.getHour(), d.getMinute());
    }

    @Override
    protected boolean onClickVirtual(double mxD, double myD, int btn, boolean dbl) {
        if (clickMsgMenu(mxD, myD)) return true;
        if (btn == 1) {
            if (mxD >= pX + 8 && mxD <= (channelIndex > 0 ? pX + pW - 8 : splitX - 4) && myD >= convTop && myD <= convBottom) {
                for (long[] d : new java.util.ArrayList<>(msgHits))
                    if (mxD >= d[1] && mxD <= d[1] + d[3] && myD >= d[2] && myD <= d[2] + d[4]) {
                        int ix = (int) d[0]; if (feedCache != null && ix >= 0 && ix < feedCache.size()) { msgCtx = feedCache.get(ix); msgCtxX = (int) mxD; msgCtxY = (int) myD; return true; }
                    }
                int idx = (int) ((myD - convTop + (int) convScroll) / CONV_ROW);
                java.util.List<Conv> ls = convListNow();
                if (idx >= 0 && idx < ls.size()) { ctxName = ls.get(idx).name; ctxX = (int) mxD; ctxY = (int) myD; return true; }
            }
            return false;
        }
        if (ctxName != null) {
            String[] items = {"打赏", "屏蔽私聊", "屏蔽公屏", "加好友/取消"};
            for (int i = 0; i < items.length; i++) {
                int tyi = ctxY + i * 14;
                if (mxD >= ctxX && mxD <= ctxX + 92 && myD >= tyi && myD <= tyi + 14) {
                    String nm = ctxName; ctxName = null;
                    if (i == 0) field_22787.method_1507(new TipScreen(this, nm));
                    else if (i == 1) toggleIgnore(nm, false);
                    else if (i == 2) toggleIgnore(nm, true);
                    else if (!Friends.isFriend(nm) && !Friends.isPendingOut(nm)) Friends.request(nm);
                    else Friends.removeFriend(nm);
                    return true;
                }
            }
        }
        ctxName = null;
        if (btn != 0) return false;
        for (Object[] ph : new java.util.ArrayList<>(placeHits)) {
            int bx = (int) ph[0], by = (int) ph[1], bw = (int) ph[2];
            if (mxD >= bx && mxD <= bx + bw && myD >= by && myD <= by + 14) {
                String val = (String) ph[3];
                boolean add = ph.length > 4 && "add".equals(ph[4]);
                if (add) { Places.add(val); Toasts.push("已添加领地/国家：" + val); filter = ""; if (search != null) search.method_1852(""); }
                selPlace = val; // 点一下=选中（单选），不回填输入框
                return true;
            }
        }
        // 日期折叠：点日期分组标题切换展开/收起
        for (Object[] dh : new java.util.ArrayList<>(dayHits))
            if (mxD >= (int) dh[0] && mxD <= (int) dh[0] + (int) dh[2] && myD >= (int) dh[1] && myD <= (int) dh[1] + 13) {
                String day = (String) dh[3]; if (!collapsedDays.remove(day)) collapsedDays.add(day); return true;
            }
        for (long[] ex : new java.util.ArrayList<>(expandHits))
            if (mxD >= ex[1] && mxD <= ex[1] + ex[3] && myD >= ex[2] - 2 && myD <= ex[2] + 10) {
                long key = ex[0]; if (!expanded.remove(key)) expanded.add(key); return true;
            }
        if (latestW > 0 && mxD >= latestX && mxD <= latestX + latestW && myD >= latestY && myD <= latestY + 14) { feedScroll = 0; return true; }
        for (int i = 0; i < chipX.length; i++) {
            if (mxD >= chipX[i] && mxD <= chipX[i] + chipWAt[i] && myD >= chipY && myD <= chipY + 14) {
                channelIndex = i; msgCtx = null; feedScroll = 0;
                if (input != null) input.method_1862(i == 0 || i == 3 || (i < 5 && channelCmd(i) != null)); // 能发言的频道才可编辑
                return true;
            }
        }
        // 名字头按钮点击：打赏/屏私聊/屏公屏
        for (int i = 0; i < 3; i++)
            if (hbW[i] > 0 && mxD >= hbX[i] && mxD <= hbX[i] + hbW[i] && myD >= pY + 4 && myD <= pY + 18 && active != null) {
                if (i == 0) field_22787.method_1507(new TipScreen(this, active));
                else toggleIgnore(active, i == 2);
                return true;
            }
        // 备注对话框
        if (noteOpen) {
            if (mxD >= noteSaveX && mxD <= noteSaveX + 80 && myD >= noteSaveY && myD <= noteSaveY + 18) {
                Friends.setNote(noteTarget, noteBox.method_1882());
                Toasts.push(noteBox.method_1882().isBlank() ? "已清除 " + noteTarget + " 的备注" : "已保存备注：" + noteBox.method_1882());
                noteOpen = false; noteBox.field_22764 = false;
                return true;
            }
            if (mxD >= noteCancelX && mxD <= noteCancelX + 80 && myD >= noteCancelY && myD <= noteCancelY + 18) {
                noteOpen = false; noteBox.field_22764 = false; return true;
            }
            return true; // 备注框内点击不穿透
        }
        // 点名字+备注区 → 打开备注框（好友才行）
        if (active != null && mxD >= nameHitX && mxD <= nameHitX + nameHitW && myD >= nameHitY && myD <= nameHitY + 14) {
            if (Friends.isFriend(active)) { noteTarget = active; noteOpen = true; noteBox.method_1852(Friends.noteOf(active)); noteBox.field_22764 = true; method_48265(noteBox); }
            else Toasts.push("加为好友后才能设置备注");
            return true;
        }
        // 头条「加好友」按钮
        if (fabW > 0 && mxD >= fabX && mxD <= fabX + fabW && myD >= fabY && myD <= fabY + 14 && active != null) {
            if (Friends.isFriend(active)) Toasts.push(active + " 已经是你的好友了（可在好友页删除）");
            else if (Friends.isPendingOut(active)) Friends.cancelRequest(active); // 再点=取消申请
            else Friends.request(active);
            return true;
        }
        if (mentionW > 0 && mxD >= mentionX && mxD <= mentionX + mentionW && myD >= mentionY && myD <= mentionY + 14) { mentionOnly = !mentionOnly; feedScroll = 0; return true; }
        if (mxD >= readAllX && mxD <= readAllX + readAllW && myD >= chipY && myD <= chipY + 14) { ChatLog.markAllRead(); buildConvs(); return true; }
        if (mxD >= importX && mxD <= importX + importW && myD >= chipY && myD <= chipY + 14) {
            int n = ChatLog.importFromLogs(6); buildConvs();
            Toasts.push(n > 0 ? "已从日志导入 " + n + " 条私聊" : "日志里没找到私聊记录"); return true;
        }
        // 单栏返回按钮
        if (!split && active != null && backW > 0 && mxD >= pX + 8 && mxD <= pX + 8 + backW && myD >= pY + 3 && myD <= pY + 17) { active = null; return true; }
        // 消息里的可点链接（坐标复制 / 任务跳转）
        for (Object[] hl : linkHits) {
            int x = (int) hl[0], y = (int) hl[1], w = (int) hl[2], h = (int) hl[3];
            if (mxD >= x && mxD <= x + w && myD >= y && myD <= y + h) {
                if ("task".equals(hl[4]))
                    com.daldavik.DaldaVikClient.openTask(Integer.parseInt((String) hl[5]));
                else
                    field_22787.field_1774.method_1455((String) hl[5]); // 坐标复制
                return true;
            }
        }
        // 单栏模式：只有在会话列表里才能点进会话
        boolean inConv = (split || active == null);
        int x0 = pX + 8, x1 = split ? splitX - 4 : pX + pW - 8;
        if (inConv && mxD >= x0 && mxD <= x1 && myD >= convTop && myD <= convBottom) {
            int idx = (int) ((myD - convTop + convScroll) / CONV_ROW);
            java.util.List<Conv> list = convListNow();
            if (list.isEmpty() && active != null && !active.isEmpty()) {
                Conv fake = new Conv(); fake.name = active; list.add(fake);
            }
            if (idx >= 0 && idx < list.size()) { switchConv(list.get(idx).name); buildConvs(); return true; }
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double dy) {
        if (channelIndex > 0) {
            int total = feedHeight(feedEntries());
            feedScroll = Math.max(0, Math.min(Math.max(0, total - Math.max(1, convBottom - convTop - (channelIndex == 3 ? 16 : 0))), feedScroll - dy * 20));
            return true;
        }
        if (split && mx < splitX) {
            convScroll = Math.max(0, Math.min(Math.max(0, convListNow().size() * CONV_ROW - (convBottom - convTop)),
                    convScroll - dy * 20));
            return true;
        }
        // 消息列表滚动
        int total = 0; String lastDay = null;
        for (ChatLog.Msg m : ChatLog.all()) {
            String with = m.out ? m.to : m.from;
            if (active == null || !active.equalsIgnoreCase(with)) continue;
            total++; String d = dayLabel(m.time);
            if (!d.equals(lastDay)) { lastDay = d; total += 0; }
        }
        int total2 = 0; String lastDay2 = null;
        for (ChatLog.Msg m : ChatLog.all()) {
            String with = m.out ? m.to : m.from;
            if (active == null || !active.equalsIgnoreCase(with)) continue;
            String d = dayLabel(m.time);
            if (!d.equals(lastDay2)) { lastDay2 = d; total2 += 1; }
        }
        // 高度沿用 renderMessages 的排版
        int h = threadHeight(threadMessages(), pX + pW - 8 - rightX());
        msgScroll = Math.max(0, Math.min(Math.max(0, h - (msgBottom - msgTop)), msgScroll - dy * 20));
        rememberScroll(); return true;
    }

    /** 记下当前会话的滚动位置 */
    private void rememberScroll() {
        if (active == null || active.isEmpty()) return;
        SCROLL_MEMO.put(active.toLowerCase(Locale.ROOT), msgScroll);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if ((event.comp_4795() == GLFW.GLFW_KEY_ENTER || event.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) && this.input != null && this.input.method_25370() && this.input.method_1885()) {
            send(); return true;
        }
        return super.method_25404(event);
    }

    private void exportLog() {
        try {
            java.nio.file.Path out = FabricLoader.getInstance().getConfigDir().resolve("daldavik-chat-export.txt");
            StringBuilder sb = new StringBuilder();
            for (ChatLog.Msg m : ChatLog.all()) {
                java.time.LocalDateTime t = java.time.Instant.ofEpochMilli(m.time).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime();
                sb.append(String.format("%04d-%02d-%02d %02d:%02d:%02d  %s  %s  %s%n",
                        t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(),
                        m.out ? "发出" : "收到", m.out ? m.to : m.from, m.text));
            }
            java.nio.file.Files.writeString(out, sb.toString(), java.nio.charset.StandardCharsets.UTF_8);
            exportMsg = "已导出 " + ChatLog.all().size() + " 条到 config 目录";
        } catch (Throwable t) {
            exportMsg = "导出失败：" + t.getClass().getSimpleName();
        }
    }

    @Override
    public void method_25419() { rememberScroll(); field_22787.method_1507(parent); } // 关页前记一次位置，重开接着读

    private void drawNoteDialog(class_332 g, int mx, int my) {
        if (!noteOpen || noteBox == null) return;
        noteBox.field_22764 = true;
        noteW = 260; noteH = 86;
        int dx = (field_22789 - noteW) / 2, dy = (field_22790 - noteH) / 2;
        g.method_25294(0, 0, field_22789, field_22790, 0x99000000);
        Chrome.panel(g, dx, dy, dx + noteW, dy + noteH);
        g.method_25300(field_22793, "给 " + noteTarget + " 改备注", dx + noteW / 2, dy + 8, Theme.GOLD);
        g.method_25300(field_22793, "留空并保存 = 清除备注", dx + noteW / 2, dy + 22, Theme.DIM2);
        noteBox.method_46421(dx + 20);
        noteBox.method_46419(dy + 38);
        noteSaveX = dx + 20; noteSaveY = dy + 62;
        noteCancelX = dx + noteW - 20 - 80; noteCancelY = dy + 62;
        Chrome.pill(g, noteSaveX, noteSaveY, noteSaveX + 80, noteSaveY + 18, Theme.PILL_SOFT_H);
        g.method_25300(field_22793, "保存", noteSaveX + 40, noteSaveY + 5, Theme.GREEN);
        Chrome.pill(g, noteCancelX, noteCancelY, noteCancelX + 80, noteCancelY + 18, Theme.PILL_SOFT);
        g.method_25300(field_22793, "取消", noteCancelX + 40, noteCancelY + 5, Theme.DIM);
    }

}
