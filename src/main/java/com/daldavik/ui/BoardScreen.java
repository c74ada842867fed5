/*
 * Runs a tabbed guild board (tasks, countries, personal page, ranking, announcements) that loads
 * its data through Api calls, filters and sorts tasks on the client, and handles clicks,
 * scrolling, keys and periodic polling. refresh() sends several independent GET requests; each
 * callback swaps in a fresh list and balances a shared pending counter, and the loading/inflight
 * flags drop only when that counter returns to zero. The render methods write button and row
 * geometry into fields and hit lists on every frame, and onClickVirtual tests the pointer against
 * those values, so a click is resolved against the previous frame's layout. Filters, sort, archive
 * toggle and current tab are copied to GuildConfig by savePrefs and read back once by
 * restorePrefs. method_25393 counts ticks to run a cheap task poll, a deadline check, a session
 * refresh and a slower full reload.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.ChatLog;
import com.daldavik.Deadline;
import com.daldavik.Economy;
import com.daldavik.GuildConfig;
import com.daldavik.MoneyLog;
import com.daldavik.PendingPay;
import com.daldavik.Session;
import com.daldavik.Toasts;
import com.daldavik.UpdateCheck;
import com.daldavik.VoiceAlert;
import com.daldavik.model.Announcement;
import com.daldavik.model.Country;
import com.daldavik.model.LeaderRow;
import com.daldavik.model.LedgerRow;
import com.daldavik.model.Notice;
import com.daldavik.model.Tags;
import com.daldavik.model.Task;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Main board with tabs: Tasks (with a «selected preview» split pane on wide windows),
 * Countries, Me, Rank and Announcements.
 */
public class BoardScreen extends ScaledScreen {

    /**
     * Tab order is positional: index 0 is the task list, 1 countries, 2 the personal page, 3
     * ranking and 4 announcements. The switches in renderVirtual and contentHeight, the tab-2 and
     * tab-4 click branches and the left/right key cycling all depend on these indices, and the
     * array length sets the tab width split and the clamp used by jumpTab and restorePrefs.
     */
    private static final String[] TABS = {"任务", "国家", "我的", "排行", "公告"};
    /**
     * Vertical stride of one notice row. drawNoticeRow fills only NOTICE_STEP - 6 pixels, and the
     * notice click handler divides by this same stride to find the row index, so the two must
     * change together.
     */
    private static final int NOTICE_STEP = 44;
    /**
     * Lower bound for the announcements tab content height in contentHeight, so the scroll range
     * there is never less than this.
     */
    private static final int ANN_STEP = 62;
    /**
     * Formats the "同步于" sync time that updateStatusLine appends after each successful task load.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Screen handed back to method_1507 when method_25419 closes the board.
     */
    private final class_437 parent;
    /**
     * Snapshot from the last successful /api/tasks response. The callback builds a new list and
     * then swaps the contents, so a failed request keeps the previous tasks on screen.
     */
    private final List<Task> tasks = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Announcement> anns = new ArrayList<>();

    /**
     * Replaced as a whole by each successful /api/tags response. The filter, post and edit screens
     * receive the object current when they are opened, so a later reload does not reach a screen
     * that is already open.
     */
    private Tags tags = new Tags();
    private final List<LeaderRow> leaders = new ArrayList<>();

    /**
     * Status filter, compared by exact string against Task.status; "全部" disables it. Choosing
     * "已完成" or "已下架" here also shows archived rows while showArchived is off (see visibleTasks).
     */
    String fStatus = "全部";
    /** 国家筛选；「全部」表示不限 */
    String fCountry = "全部";
    /** 分类筛选；「全部」表示不限 */
    String fCategory = "全部";
    /** 难度筛选；「全部」表示不限 */
    String fLevel = "全部";
    /** 角色筛选：「我发布的」/「我接取的」/「待我审批」；「全部」表示不限 */
    String fMine = "全部";

    /**
     * Index into SORT_LABELS: 0 status rank, 1 deadline, 2 reward, 3 newest. It cycles through
     * onAction("sort") and is clamped when restored from config.
     */
    int sortMode;
    /**
     * When false, visibleTasks hides tasks whose status is "已完成" or "已下架". The value is persisted
     * as GuildConfig.showArchived.
     */
    boolean showArchived;

    /**
     * Labels are indexed by sortMode, so their order must match the cases of the switch in
     * visibleTasks.
     */
    private static final String[] SORT_LABELS = {"状态", "截止", "奖励", "最新"};

    /** 右下角版本号（来自模组元数据），只取一次缓存。 */
    private static final String VERSION = modVersion();

    /**
     * Any Throwable from the loader lookup collapses to "v?". A missing mod container also ends as
     * "v?", because orElse supplies "?" after the "v" prefix.
     */
    private static String modVersion() {
        try {
            return "v" + FabricLoader.getInstance().getModContainer("daldavik")
                    .map(mc -> mc.getMetadata().getVersion().getFriendlyString())
                    .orElse("?");
        } catch (Throwable t) {
            return "v?";
        }
    }

    /**
     * Holds at most five rows, because the /api/my/ledgers callback stops after five contribution
     * entries.
     */
    private final List<LedgerRow> ledgers = new ArrayList<>();

    /** Clickable spots (scaled px) tracked from last render */
    private int readAllX, readAllY, readAllW;
    /**
     * These x/y/width triples for the personal-card buttons are rewritten by renderMe on every
     * frame that shows tab 2. onClickVirtual reads them only while tab is 2.
     */
    private int profileX, profileY, profileW;
    private int shopX, shopY, shopW;
    private int setX, setY, setW;
    private int msgX, msgY, msgW;
    private int walletX, walletY, walletW;
    /**
     * A value of -1 means the stats endpoint has not given a number yet; updateStatusLine leaves
     * out any negative statistic.
     */
    private int statPlayers = -1, statOpen = -1, statDone = -1;
    /** 右上角快捷按钮 */
    private int mktHdrX, mktHdrY, mktHdrW;      // 市场
    /**
     * Set by both the wide and narrow header branches, so the wallet click area follows whichever
     * layout was drawn last.
     */
    private int wallHdrX, wallHdrY, wallHdrW;   // 钱包
    private int setHdrX, setHdrY, setHdrW;     // 设置
    /** 右上角互动：私聊 + 通知 */
    private int pmX, pmY, pmW0;                // 私聊按钮
    /**
     * The narrow header branch sets bellW0 to 0, and a zero width makes the click test skip the
     * button entirely.
     */
    private int bellX, bellY, bellW0;           // 通知按钮
    /** Admin-only shortcut — the whole hub lives behind one entry */
    private int adminX, adminY, adminW;
    /** "公告管理" button on the announcements tab */
    private int annAdminX, annAdminY, annAdminW;
    /** 当前标签页 */
    private int tab;

    /**
     * Mirrors the search box text. It is forced back to "" when the box is not created, so a term
     * typed earlier does not keep filtering once the window is too small for the box.
     */
    private String query = "";

    /**
     * Initial text shown until the first request callback replaces it through setStatus.
     */
    private String status = "正在连接服务器…";
    private int statusColor = Theme.GOLD;
    /**
     * True while any refresh request is outstanding. It picks the "加载中…" empty-state text, blocks
     * the tick-driven poll and slow reload, and stops initVirtual from starting another refresh.
     */
    private boolean loading;
    /** 是否有请求在飞 */
    private boolean inflight;
    /**
     * Number of refresh requests still in flight. A logged-in refresh adds seven (tasks,
     * announcements, tags, leaderboard, me, notices, ledgers) and a logged-out one adds four;
     * endReq clears the flags only when the count returns to 0.
     */
    private int pending;

    /**
     * Pixel offset shared by every tab's scrolled content. Tab switches reset it to 0, and
     * renderVirtual clamps it to [0, maxScroll()] every frame.
     */
    private double scroll;
    private int clearFilterW; // status-bar chip geometry
    private boolean dragScroll;
    private boolean compact;          // scaled space is small → compact layout
    /**
     * Placeholder geometry used before layout() first runs; layout() overwrites each of these from
     * the current size.
     */
    private int tabW = 64, rowH = 46, rowStep = 48, listTop = 58, topBtnX;
    private int updBadgeX, updBadgeY, updBadgeW;
    private int topBtnY, topBtnW;
    private int clearFxX, clearFxY, clearFxW;
    /**
     * Placeholder bottom-area positions, also recomputed by layout().
     */
    private int listBottom = 240, btnY = 250, statusY = 240;
    /**
     * Null when the window is below 430×220, so every use checks for null first.
     */
    private class_342 search;

    /** Self-scheduled tick counters (fast = one cheap poll, slow = one full reload) */
    private int fastTicks, slowTicks;
    /**
     * Set while a pollTasks request is outstanding, so a second poll is not started on top of it.
     */
    private boolean polling;
    private int pollFailures;   // consecutive failed polls → exponential backoff
    /**
     * Tick counter for the roughly ten-second session refresh in method_25393.
     */
    private int meTicks;
    /**
     * Tick counter for the roughly ten-second deadline check in method_25393.
     */
    private int deadlineTicks;
    private int noticeAnchorY;   // click target for the 站内通知 section header
    /** Keyboard-selected task index in the CURRENT visible task list (-1 = none) */
    private int navIndex = -1;

    /** «新任务」alert state */
    private String lastSig = "";
    /**
     * Highest task id seen so far. It stays 0 until the first load, and pollTasks requires it to
     * be above 0 before it plays the new-task alert, so the first data that arrives does not count
     * as new.
     */
    private int lastMaxTaskId;
    /**
     * Time of the last refresh that actually ran, used by refresh(false) to throttle calls.
     */
    private long lastRefreshMs;

    /** Cached clickable rects (scaled px), rebuilt in initVirtual */
    private final List<Hit> hits = new ArrayList<>();
    /** 「我接取的」行点击区：{x,y,w,h, taskId} */
    private final List<int[]> myTaskHits = new ArrayList<>();
    /** 待补付行：{x,y,w,h, taskId}（点击重新发起 pay 命令） */
    private final List<int[]> payHits = new ArrayList<>();

    // --- “星标收藏”：纯客户端，记在本机（收藏夹筛选 + 置顶 + ★前缀） ---
    /** 首次见到该任务的时间戳（taskId → epochMs），用于“新任务”高亮；纯客户端、内存级。 */
    private static final Map<Integer, Long> FIRST_SEEN = new ConcurrentHashMap<>();
    /** 想要定位到的任务 id（外部点击跳转时设置）；下次任务列表加载后打开其详情。 */
    public static int pendingFocusTask = 0;

    /**
     * Pinned task ids, held in a static set so every board instance shares them. savePins writes
     * them as comma-separated text to GuildConfig.pinnedTasks, and loadPins reads that text back.
     */
    private static final Set<Integer> PINNED = ConcurrentHashMap.newKeySet();

    static boolean isPinned(int id) { return PINNED.contains(id); }

    /**
     * Set.remove returns false when the id was absent, so the same call either unpins or pins.
     * Every toggle writes the config file right away.
     */
    static void togglePin(int id) {
        if (!PINNED.remove(id)) PINNED.add(id);
        savePins();
    }

    /**
     * Clears the set before parsing, so the text replaces the pins instead of adding to them.
     * Entries that fail to parse are skipped: " 3, x,7" gives {3, 7}.
     */
    public static void loadPins(String csv) {
        PINNED.clear();
        if (csv == null || csv.isEmpty()) return;
        for (String s : csv.split(",")) {
            try { PINNED.add(Integer.parseInt(s.trim())); } catch (Exception ignored) {}
        }
    }

    /**
     * The output order follows the concurrent set's iteration order, not a sorted order. An empty
     * set stores "", which loadPins reads back as no pins.
     */
    private static void savePins() {
        StringBuilder sb = new StringBuilder();
        for (int id : PINNED) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        GuildConfig.get().pinnedTasks = sb.toString();
        GuildConfig.save();
    }

    /** Wide window → right-hand detail preview pane */
    private boolean split;
    /** Computed list x-split (snapshot for the frame) */
    private int listX2 = 300;

    /**
     * Detail preview drawn to the right of the list when split is on; it also takes clicks and
     * scroll events over that area.
     */
    private final TaskPanel panel = new TaskPanel();
    /**
     * Id of the task shown in the preview or picked with the keyboard; 0 means nothing is
     * selected.
     */
    private int selId;

    /** Cached visible list — rebuilt only when the task set / filters change. */
    private List<Task> visCache;

    public BoardScreen(class_437 parent) {
        super(class_2561.method_43470("冒险者公会 · 任务公告板"));
        this.parent = parent;
    }

    // ----------------------------------------------------------------- layout

    private void layout() {
        // Compact mode starts when the scaled size is below 430×250. It shrinks row heights,
        // margins and labels throughout the screen.
        compact = field_22789 < 430 || field_22790 < 250;
        // 任务数/国家数随内容变长，按"数字 999"量宽；再按可用宽度自适应。
        int tw = Math.max(field_22793.method_1727("任务 999"), field_22793.method_1727("国家 999"));
        for (String t : TABS) tw = Math.max(tw, field_22793.method_1727(t));
        tw += 18; // two pill padding
        // Horizontal room left after the 8 px margins and the 4 px gaps between tabs. For
        // field_22789 = 400 with five tabs, avail = 400 - 16 - 16 = 368, so each tab is at most 73
        // px and never less than 40 px.
        int avail = field_22789 - 16 - (TABS.length - 1) * 4;
        tabW = Math.max(40, Math.min(tw, avail / TABS.length));
        rowH = compact ? 38 : 46;
        rowStep = rowH + 2;
        listTop = compact ? 52 : 58;
        listBottom = field_22790 - (compact ? 50 : 56);
        btnY = field_22790 - (compact ? 26 : 28);
        statusY = field_22790 - (compact ? 38 : 44);
        // Keeps at least 24 px of list height on very short windows, so the list bottom never
        // moves above its top.
        if (listBottom < listTop + 24) listBottom = listTop + 24;
        // 宽窗口：右侧分栏预览（≥600 缩放px）
        split = field_22789 >= 600;
        // The list takes 42% of the width, clamped to 250–420 px. For field_22789 = 800 that is
        // 336 px; below the split threshold it reaches field_22789 - 8.
        listX2 = split ? Math.max(250, Math.min(420, field_22789 * 42 / 100)) : field_22789 - 8;
    }

    /**
     * The list is narrowed to listX2 only on the task tab with split on; every other tab uses the
     * full width.
     */
    private int listRight() { return split && tab == 0 ? listX2 : field_22789 - 8; }

    /** 由详情页触发：以指定任务重开编辑器 */
    void openEditFor(Task t) {
        // After the editor finishes, its callback puts the edited task into the preview panel and
        // selects it, so the preview does not keep showing the old copy.
        field_22787.method_1507(new EditTaskScreen(this, t, tags, ed -> {
            panel.refresh(ed);
            selId = ed.id;
        }));
    }

    /** 由详情页触发：任务被删除后清掉侧栏选中/预览，避免悬挂坏选择 */
    void onTaskGone(int id) {
        // Clears the selection only if the deleted task is the one being previewed; other
        // deletions leave the preview alone.
        if (selId == id) { selId = 0; panel.setTask(null); }
    }

    /**
     * 本地账本归属检查：首次登录时记下账号；换了账号登录时提示一次，
     * 并把归属改为当前账号。
     */
    private void checkLedgerOwner() {
        // Three cases: not logged in does nothing, an empty owner records the current name, and a
        // different owner shows one toast and then adopts the current name. Any exception is
        // swallowed so board start-up goes on.
        try {
            if (!Session.isLoggedIn()) return;
            GuildConfig cfg = GuildConfig.get();
            if (cfg.ledgerOwner == null || cfg.ledgerOwner.isEmpty()) {
                cfg.ledgerOwner = Session.name;
                GuildConfig.save();
            } else if (!cfg.ledgerOwner.equals(Session.name)) {
                // 账号切换：给出提示，之后跟随当前账号
                Toasts.push("本地账本属于账号 " + cfg.ledgerOwner
                        + "，当前登录 " + Session.name + "（旧记录仍保留，可在「汇总」里查看）");
                cfg.ledgerOwner = Session.name;
                GuildConfig.save();
            }
        } catch (Throwable ignored) {}
    }

    /** 每日收支简报：每天首次打开板子时提示昨日收支。 */
    private void dailyBrief() {
        try {
            // Runs at most once per calendar day, keyed on the ISO date string. The date is saved
            // before the stats are read, so a day with no changes or a failed stats call is not
            // retried on that day.
            LocalDate today = LocalDate.now();
            if (today.toString().equals(GuildConfig.get().lastBrief)) return;
            GuildConfig.get().lastBrief = today.toString();
            GuildConfig.save();
            MoneyLog.Stats s = MoneyLog.statsBetween(
                    MoneyLog.startOfYesterday(),
                    MoneyLog.startOfToday());
            if (s.count == 0) return;   // 昨天没变动，不打扰
            // Income shows as "+amount" or "±0" when it is zero or less; expense is always shown
            // with a leading minus.
            Toasts.push("昨日收支：" + (s.income > 0 ? "+" + MoneyLog.fmtAmt(s.income) : "±0")
                    + " / -" + MoneyLog.fmtAmt(s.expense) + "（" + s.count + " 笔）");
        } catch (Throwable ignored) {}
    }

    /**
     * Clamps the index into the tab range, drops keyboard selection and scroll, and saves the new
     * tab.
     */
    void jumpTab(int idx) {
        navIndex = -1;
        tab = Math.max(0, Math.min(TABS.length - 1, idx));
        scroll = 0;
        savePrefs();
    }

    void openCompose(String recipient, String task) {
        field_22787.method_1507(new ComposeScreen(this, recipient, task));
    }

    /** 外部调用：打开指定任务的详情页 */
    void openDetailFor(Task t) {
        // Hands a new TaskDetailScreen for the given task to method_1507, with this board as its
        // parent.
        field_22787.method_1507(new TaskDetailScreen(this, t));
    }

    @Override
    protected void initVirtual() {
        // layout() must run first because the search box, the button widths and btnY below all
        // depend on compact and the sizes it sets. restorePrefs only acts on the first call for
        // this instance.
        layout();
        restorePrefs();
        Economy.refresh();
        Session.refreshFromServer();
        dailyBrief();
        // 换账号登录时提示并更新本地账本归属
        checkLedgerOwner();

        if (field_22789 >= 430 && field_22790 >= 220) {
            search = new ChromeEditBox(field_22793, field_22789 - 148, 9, 132, 14, class_2561.method_43470("搜索"));
            search.method_1858(false);
            search.method_1868(Theme.FIELD_TEXT);
            search.method_71503(false);
            search.method_1880(30);
            search.method_47404(class_2561.method_43470("搜索任务…"));
            search.method_1852(query);
            // Each edit to the search text also resets scroll, so a shorter filtered list does not
            // open scrolled past its end.
            search.method_1863(s -> { query = s == null ? "" : s; scroll = 0; });
            method_37063(search);
        } else {
            search = null;
            query = "";
        }

        // Bottom button row. Five equal buttons plus one wider post/login button share the width.
        // With compact on and field_22789 = 300: fit = (300 - 16 - 58 - 20) / 5 = 41, which is
        // below 46, so bw becomes 41 (the floor is 30).
        int pad = 8, gap = compact ? 4 : 6;
        int bw = compact ? 46 : 68;
        int loginW = compact ? 58 : 92;
        int n = 5;
        int fit = (field_22789 - pad * 2 - loginW - n * gap) / n;
        if (fit < bw) bw = Math.max(30, fit);
        int halfW = compact ? 46 : 76;

        // Button hit rects (rebuilt here, drawn in render)
        hits.clear();
        int x = pad;
        hits.add(new Hit("refresh", "刷新", x, btnY, bw, 20, false)); x += bw + gap;
        hits.add(new Hit("sort", sortLabel(), x, btnY, bw, 20, false)); x += bw + gap;
        hits.add(new Hit("filter", filterLabel(), x, btnY, bw, 20, false)); x += bw + gap;
        // The fourth slot is the archive toggle when buttons are at least 38 px wide; narrower
        // rows show a settings button there instead.
        if (bw >= 38) {
            hits.add(new Hit("arch", showArchived ? (compact ? "含历史" : "含已结束") : "历史", x, btnY, bw, 20, false));
            x += bw + gap;
        } else {
            hits.add(new Hit("set", "设置", x, btnY, bw, 20, false));
            x += bw + gap;
        }
        hits.add(new Hit("wallet", "钱包", x, btnY, bw, 20, false)); x += bw + gap;
        // The post or login button sits against the right edge but never to the left of where the
        // five buttons end, so the two groups do not overlap.
        int post = x;
        int postRight = field_22789 - pad - loginW;
        // Only the logged-in state gets "post", and only the logged-out state gets "auth".
        if (Session.isLoggedIn()) {
            hits.add(new Hit("post", compact ? "发布" : "发布任务", Math.max(post, postRight), btnY, loginW, 20, true));
        } else {
            hits.add(new Hit("auth", "登录", Math.max(post, postRight), btnY, loginW, 20, true));
        }

        // Requests data on init only when nothing is already loading and tasks are empty, or
        // notices are empty while logged in. This throttled call may be skipped if a refresh ran
        // less than 1.2 s ago.
        if (!loading && (tasks.isEmpty() || (Session.isLoggedIn() && notices.isEmpty()))) refresh();
    }

    private void onAction(String id) {
        switch (id) {
            case "refresh" -> refresh(true);
            case "post" -> field_22787.method_1507(new PostTaskScreen(this, tags));
            // The handler covers both states: logged in it clears the session and personal data
            // and reloads the public lists, logged out it opens LoginScreen.
            case "auth" -> {
                if (Session.isLoggedIn()) {
                    Session.clear();
                    notices.clear();
                    ledgers.clear();
                    setStatus("已退出登录", Theme.DIM);
                    refresh(true);
                } else {
                    field_22787.method_1507(new LoginScreen(this));
                }
            }
            case "wallet" -> field_22787.method_1507(new MoneyScreen(this));
            case "set" -> field_22787.method_1507(new SettingsScreen(this));
            // Flipping the archive toggle changes the visibleCached stamp, so the list is rebuilt
            // on the next frame.
            case "arch" -> {
                showArchived = !showArchived;
                scroll = 0;
                savePrefs();
                // Flip the toggle label in-place without waiting for the next layout
                for (Hit h : hits) if (h.id.equals("arch"))
                    h.label = showArchived ? (compact ? "含历史" : "含已结束") : "历史";
                setStatus(showArchived ? "已显示已完成 / 已下架的任务" : "已隐藏已完成 / 已下架的任务", Theme.DIM);
            }
            case "sort" -> {
                // Cycles through the four sort modes; the button label is updated in place because
                // hits are rebuilt only in initVirtual.
                sortMode = (sortMode + 1) % SORT_LABELS.length;
                scroll = 0;
                savePrefs();
                for (Hit h : hits) if (h.id.equals("sort")) h.label = sortLabel();
            }
            case "filter" -> {
                // With no tags loaded yet, a refresh is requested, but FilterScreen opens at once
                // with the current (possibly empty) tags object.
                if (tags.categories.isEmpty() && tags.countries.isEmpty()) refresh();
                field_22787.method_1507(new FilterScreen(this, tags));
            }
        }
    }

    /**
     * One bottom-bar button: id routes the click in onAction, label can be changed in place, and
     * primary selects the button style.
     */
    private static final class Hit {
        final String id;
        String label;
        final int x, y, w, h;
        final boolean primary;
        Hit(String id, String label, int x, int y, int w, int h, boolean primary) {
            this.id = id; this.label = label; this.x = x; this.y = y; this.w = w; this.h = h; this.primary = primary;
        }
        /**
         * Edges are inclusive on all four sides, so a point exactly on the border counts as
         * inside.
         */
        boolean inside(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    private String sortLabel() {
        // floorMod keeps the index valid even if sortMode were negative.
        String s = SORT_LABELS[Math.floorMod(sortMode, SORT_LABELS.length)];
        return compact ? s : "排序:" + s;
    }

    /** Sort helper: ISO yyyy-MM-dd or CN "5月15日" (current year) → epoch day; unparseable = late. */
    private long deadlineKey(Task t) {
        String d = t.deadline == null ? "" : t.deadline.trim();
        if (d.isEmpty()) return Long.MAX_VALUE;
        try {
            // 2026-07-10 / 2026/07/10
            String iso = d.length() >= 10 ? d.substring(0, 10) : d;
            iso = iso.replace('/', '-');
            return LocalDate.parse(iso).toEpochDay();
        } catch (Exception ignored) { }
        Matcher m = Pattern.compile("(\\d{1,2})[月/-](\\d{1,2})").matcher(d);
        if (m.find()) {
            try {
                return LocalDate.of(LocalDate.now().getYear(),
                        Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))).toEpochDay();
            } catch (Exception ignored) { }
        }
        return Long.MAX_VALUE;
    }

    /**
     * Reward sort key: commas are removed and the first run of digits is used, so "1,200 云币" gives
     * 1200. No digits at all gives -1, which places the task last in the descending reward sort.
     */
    static long rewardKey(Task t) {
        Matcher m = Pattern.compile("(\\d+)").matcher(
                t.reward == null ? "" : t.reward.replace(",", ""));
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /** "清除筛选"按钮要显示的筛选项名称（取首个生效的；无生效返回空串）。 */
    String activeFilterName() {
        if (!"全部".equals(fCategory)) return fCategory;
        if (!"全部".equals(fStatus)) return fStatus;
        if (!"全部".equals(fCountry)) return fCountry;
        if (!"全部".equals(fLevel)) return fLevel;
        if (!"全部".equals(fMine)) return fMine;
        if (fFav) return "收藏";
        return "";
    }

    boolean fFav; // 收藏夹筛选（客户端 ★，非后端字段）

    /**
     * Counts the five string filters. Outside compact mode one or more active filters show "筛选·"
     * plus the first active name from activeFilterName; compact mode shows just "筛选*".
     */
    private String filterLabel() {
        int on = 0;
        if (!"全部".equals(fStatus)) on++;
        if (!"全部".equals(fCountry)) on++;
        if (!"全部".equals(fCategory)) on++;
        if (!"全部".equals(fLevel)) on++;
        if (!"全部".equals(fMine)) on++;
        if (on == 0) return "筛选";
        String name = activeFilterName();
        if (name.isEmpty()) return compact ? "筛选*" : "筛选(" + on + ")";
        return (compact ? "筛选*" : "筛选·" + name);
    }

    /** FilterScreen callback */
    void applyFilters(String status, String country, String category, String level, String mine) {
        applyFilters(status, country, category, level, mine, this.fFav);
    }

    /** FilterScreen callback（含收藏开关） */
    void applyFilters(String status, String country, String category, String level, String mine, boolean fav) {
        this.fFav = fav;
        this.fStatus = status == null ? "全部" : status;
        this.fCountry = country == null ? "全部" : country;
        this.fCategory = category == null ? "全部" : category;
        this.fLevel = level == null ? "全部" : level;
        this.fMine = mine == null ? "全部" : mine;
        scroll = 0;
        savePrefs();
    }

    /** API action callback → message at bottom status */
    void notify(String msg, int color) {
        setStatus(msg, color);
        // The toast keeps the message visible after the status line is overwritten by the next
        // refresh.
        Toasts.push(msg);   // the status line is rewritten by the next refresh
    }

    Tags tags() {
        return tags;
    }

    // ----------------------------------------------------------------- loading

    private void startReq() {
        // Paired with endReq; every refresh request calls this before Api.get, and its callback
        // calls endReq as its first step.
        pending++;
        loading = true;
        inflight = true;
    }

    private void endReq() {
        // Never lets the counter go below zero, so an extra endReq cannot leave the flags stuck.
        if (pending > 0) pending--;
        if (pending == 0) { loading = false; inflight = false; }
    }

    /** Lightweight /api/stats call — 全站玩家数 / 开放 / 已完成，用于状态栏 */
    private void loadStats() {
        // Lightweight status-bar stats. A missing key becomes -1 and is then left out of the line;
        // a failed or malformed response leaves the old numbers in place.
        Api.get("/api/stats", r -> {
            if (!r.ok || r.json == null) return;
            try {
                statPlayers = r.json.has("players") ? r.json.get("players").getAsInt() : -1;
                statOpen = r.json.has("open") ? r.json.get("open").getAsInt() : -1;
                statDone = r.json.has("done") ? r.json.get("done").getAsInt() : -1;
                updateStatusLine();   // re-render with the new numbers
            } catch (Throwable ignored) { }
        });
    }

    private void updateStatusLine() {
        StringBuilder sb = new StringBuilder();
        // Example output: "共 12 个任务 · 同步于 14:05 · 全站 30 人 · 开放 5 · 已完成 7", where the last three
        // parts appear only once the stats are non-negative.
        sb.append("共 ").append(tasks.size()).append(" 个任务")
                .append(" · 同步于 ").append(LocalTime.now().format(TIME));
        if (statPlayers >= 0) sb.append(" · 全站 ").append(statPlayers).append(" 人");
        if (statOpen >= 0) sb.append(" · 开放 ").append(statOpen);
        if (statDone >= 0) sb.append(" · 已完成 ").append(statDone);
        setStatus(sb.toString(), Theme.DIM);
    }

    private void setStatus(String s, int color) {
        status = s;
        statusColor = color;
    }

    /**
     * 并行拉取任务、公告、标签、排行榜（已登录时另拉个人信息、通知、贡献记录），
     * 每个请求独立回调。
     */
    void refresh() { refresh(false); }

    void refresh(boolean force) {
        // 节流：非强制刷新时，两次全量刷新间隔 < 1.2s 直接跳过（防连点）。
        long now = System.currentTimeMillis();
        // A non-forced call within 1200 ms of the last refresh that ran returns without sending
        // anything. Forced calls always go ahead and also reset the timer.
        if (!force && now - lastRefreshMs < 1200L) return;
        lastRefreshMs = now;

        startReq();
        Api.get("/api/tasks", r -> {
            endReq();
            if (r.ok) {
                // Builds the new list first and skips any array element that is not an object,
                // then replaces the contents of tasks.
                List<Task> loaded = new ArrayList<>();
                for (JsonElement e : r.array("tasks")) {
                    if (e.isJsonObject()) loaded.add(Task.from(e.getAsJsonObject()));
                }
                tasks.clear();
                tasks.addAll(loaded);
                // Refreshing lastSig here means the next poll compares against what was just
                // loaded and does not trigger a second full refresh for the same data.
                lastSig = signature(tasks);
                // 新任务高亮：记录首次见到时间（已在表中的保留原时间）
                long nowMs = System.currentTimeMillis();
                // putIfAbsent keeps the first time a task was seen across reloads, which drives
                // the 15-minute "新" marker. Once the map grows past 800 entries, only ids missing
                // from the current list are dropped.
                for (Task t : tasks) FIRST_SEEN.putIfAbsent(t.id, nowMs);
                if (FIRST_SEEN.size() > 800) FIRST_SEEN.keySet().removeIf(id -> tasks.stream().noneMatch(t -> t.id == id));   // 防无限增长：只丢已不在表中的
                // keep detail pane in sync after background refresh
                boolean matched = false;
                // Pushes the reloaded copy of the selected task into the preview; matched records
                // whether the selection still exists.
                if (selId > 0) for (Task t : tasks) if (t.id == selId) { panel.refresh(t); matched = true; break; }
                ensureCountryInit();
                // 外部点击跳转过来时，打开对应任务详情
                if (pendingFocusTask > 0) {
                    int wantId = pendingFocusTask;
                    pendingFocusTask = 0;
                    Task found = null;
                    for (Task t : tasks) if (t.id == wantId) { found = t; break; }
                    if (found == null) {
                        notify("找不到任务 #" + wantId + "（可能已删除）", Theme.RED);
                    } else if (split) {
                        tab = 0; selId = found.id; panel.setTask(found); matched = true;
                    } else {
                        field_22787.method_1507(new TaskDetailScreen(this, found));
                    }
                }
                // lastMaxTaskId only ever rises, so a list that shrinks after deletions does not
                // lower the bar for the new-task alert.
                int mx = maxId(tasks);
                if (mx > lastMaxTaskId) lastMaxTaskId = mx;
                loadStats();   // dynamic 全站 player count for the status line
                updateStatusLine();
                // Runs after the focus handling, which may have set matched. A selection that is
                // no longer in the list is cleared together with the preview.
                if (selId > 0 && !matched) {
                    selId = 0;
                    panel.setTask(null);
                    setStatus("选中的任务已不存在或已下架", Theme.DIM2);
                }
            } else {
                setStatus("读取任务失败：" + r.message(), Theme.RED);
            }
        });
        startReq();
        Api.get("/api/announcements", r -> {
            endReq();
            if (r.ok) {
                List<Announcement> loaded = new ArrayList<>();
                for (JsonElement e : r.array("announcements")) {
                    if (e.isJsonObject()) loaded.add(Announcement.from(e.getAsJsonObject()));
                }
                anns.clear();
                anns.addAll(loaded);
            }
        });
        startReq();
        Api.get("/api/tags", r -> {
            endReq();
            if (r.ok) {
                // Besides replacing tags, this rebuilds Session.countryKings from scratch, so
                // countries that no longer report a king lose their entry.
                tags = Tags.from(r.json);
                // Rebuild the local countryKings map from the server's per-country king.
                Session.countryKings.clear();
                for (Country c : tags.countries)
                    if (c.king != null && !c.king.isEmpty())
                        Session.countryKings.put(c.name, c.king);
                ensureCountryInit();
            }
        });
        startReq();
        Api.get("/api/leaderboard", r -> {
            endReq();
            if (r.ok) {
                List<LeaderRow> loaded = new ArrayList<>();
                for (JsonElement e : r.array("leaderboard")) {
                    if (e.isJsonObject()) loaded.add(LeaderRow.from(e.getAsJsonObject()));
                }
                leaders.clear();
                leaders.addAll(loaded);
            }
        });
        // Personal data is requested only with a login; logged-out refreshes leave notices and
        // ledgers as they are.
        if (Session.isLoggedIn()) {
            startReq();
            Api.get("/api/me", r -> {
                endReq();
                if (r.ok) {
                    Session.apply(r.json);
                } else if (r.status == 401) {
                    Session.clear();
                    notices.clear();
                    setStatus("登录已过期，请重新登录", Theme.RED);
                }
            });
            startReq();
            Api.get("/api/notices", r -> {
                endReq();
                if (r.ok) {
                    List<Notice> loaded = new ArrayList<>();
                    for (JsonElement e : r.array("notices")) {
                        if (e.isJsonObject()) loaded.add(Notice.from(e.getAsJsonObject()));
                    }
                    notices.clear();
                    notices.addAll(loaded);
                }
            });
            startReq();
            Api.get("/api/my/ledgers", r -> {
                endReq();
                if (r.ok) {
                    List<LedgerRow> rows = new ArrayList<>();
                    for (JsonElement e : r.array("contribution")) {
                        if (!e.isJsonObject()) continue;
                        rows.add(LedgerRow.from(e.getAsJsonObject()));
                        if (rows.size() >= 5) break;
                    }
                    ledgers.clear();
                    ledgers.addAll(rows);
                }
            });
        }
    }

    // ----------------------------------------------------------------- model

    private static int statusRank(String s) {
        if (s == null) return 9;
        return switch (s) {
            case "待接取" -> 0;
            case "进行中" -> 1;
            case "待确认完成" -> 2;
            case "待审批" -> 3;
            case "已完成" -> 4;
            case "已拒绝" -> 8;
            case "已下架" -> 7;
            default -> 5;
        };
    }

    /** 缓存版可见列表：任务集合或筛选项变化时才重建。 */
    private long visStamp = -1L;
    private List<Task> visibleCached() {
        // The stamp mixes the task list's hashCode (element hashes, per the List contract) with
        // every filter string, the query, the sort mode, the pin count and the two toggles. If any
        // of these changes the list is rebuilt; clearFilters also sets visCache to null to force a
        // rebuild.
        long st = tasks.hashCode() * 31L + fStatus.hashCode()
                + fCountry.hashCode() * 7L + fCategory.hashCode() * 13L + fLevel.hashCode() * 17L
                + fMine.hashCode() * 19L
                + (query == null ? 0 : query.hashCode()) * 23L + sortMode * 29L + PINNED.size()
                + (fFav ? 911 : 0) + (showArchived ? 1301 : 0);
        if (visCache == null || st != visStamp) { visCache = visibleTasks(); visStamp = st; }
        return visCache;
    }

    private List<Task> visibleTasks() {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Task> out = new ArrayList<>();
        for (Task t : tasks) {
            // Archived tasks stay hidden while showArchived is off, unless the status filter
            // itself asks for "已完成" or "已下架".
            boolean archived = "已完成".equals(t.status) || "已下架".equals(t.status);
            if (archived && !showArchived) {
                // Even if "show archived" is off, honor an explicit status filter
                if (!"已完成".equals(fStatus) && !"已下架".equals(fStatus)) continue;
            }
            if (!"全部".equals(fStatus) && !fStatus.equals(t.status)) continue;
            if (fFav && !PINNED.contains(t.id)) continue;
            if (!"全部".equals(fCountry) && !fCountry.equals(t.country)) continue;
            if (!"全部".equals(fCategory) && !fCategory.equals(t.category)) continue;
            if (!"全部".equals(fLevel) && !fLevel.equals(t.level)) continue;
            // 角色筛选：我发布的 / 我接取的 / 待我审批（需具备本国管理权限）
            if ("我发布的".equals(fMine) && !t.issuedBy(Session.name)) continue;
            if ("我接取的".equals(fMine) && !t.claimedBy(Session.name)) continue;
            if ("待我审批".equals(fMine)
                    && !("待审批".equals(t.status) && Session.canManage(t.country))) continue;
            // The query is lower-cased with Locale.ROOT and matched as a substring of title,
            // issuer, country, category and type joined by spaces.
            if (!q.isEmpty()) {
                String blob = (t.title + " " + t.issuer + " " + t.country + " " + t.category + " " + t.type)
                        .toLowerCase(Locale.ROOT);
                if (!blob.contains(q)) continue;
            }
            out.add(t);
        }
        // Pinned tasks always come first; the chosen order applies inside the pinned and unpinned
        // groups, and equal keys fall back to the higher id first.
        Comparator<Task> pinned = Comparator.comparingInt(t -> PINNED.contains(t.id) ? 0 : 1);
        Comparator<Task> cmp;
        switch (sortMode) {
            case 1 -> cmp = Comparator.comparingLong(this::deadlineKey).thenComparing(t -> -t.id); // 截止 升序
            case 2 -> cmp = Comparator.comparingLong(BoardScreen::rewardKey).reversed().thenComparing(t -> -t.id); // 奖励 降序
            case 3 -> cmp = Comparator.comparingInt((Task t) -> -t.id); // 最新 降序
            default -> cmp = Comparator.comparingInt((Task t) -> statusRank(t.status)).thenComparing(t -> -t.id); // 默认：状态
        }
        out.sort(pinned.thenComparing(cmp));
        return out;
    }

    // ----------------------------------------------------------------- render

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float delta) {
        Chrome.background(g, field_22789, field_22790);
        if (search != null) {
            // The search frame is drawn 4 px wider than the box on each side so the box sits
            // inside it.
            int ex = field_22789 - 152, ey = 7, ew = 140, eh = 18;
            g.method_25294(ex, ey, ex + ew, ey + eh, Theme.FIELD_BG);
            g.method_25294(ex, ey, ex + ew, ey + 1, Theme.FIELD_LINE);
            g.method_25294(ex, ey + eh - 1, ex + ew, ey + eh, Theme.HEADER_LINE);
            // 搜索框左右边框
            g.method_25294(ex, ey, ex + 1, ey + eh, Theme.PANEL_EDGE);
            g.method_25294(ex + ew - 1, ey, ex + ew, ey + eh, Theme.PANEL_EDGE);
        }
    }

    @Override
    public void renderVirtual(class_332 g, int mx, int my, float delta) {
        if (search != null) search.method_1862(tab == 0);

        super.renderVirtual(g, mx, my, delta);

        // Clamped every frame because contentHeight changes as data arrives or filters change, and
        // an old offset could point past the new end.
        double maxScroll = maxScroll();
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;

        // header
        g.method_51433(field_22793, compact ? "公会任务板" : "冒险者公会 · 任务公告板", 10, 8, Theme.GOLD_LIGHT, true);

        int tx = 8;
        // Tabs are laid left to right with a stride of tabW + 4 starting at x = 8; the click
        // handler walks the same stride, so both must stay in step.
        for (int i = 0; i < TABS.length; i++) {
            boolean on = tab == i;
            if (on) g.method_25294(tx + 8, 46, tx + tabW - 8, 48, Theme.GOLD);
            int fg = on ? Theme.TAB_TEXT_ON : Theme.DIM2;
            // Show counts for the task / 国家 tabs when the window is roomy
            String label = TABS[i];
            if (!compact) {
                if (i == 0) label = "任务 " + tasks.size();
                else if (i == 1) label = "国家 " + tags.countries.size();
            }
            g.method_25300(field_22793, Text.trim(field_22793, label, tabW - 4), tx + tabW / 2, 34, fg);
            if (i == tab)
                g.method_25294(tx + tabW / 2 - 2, 27, tx + tabW / 2 + 1, 29, Theme.GOLD);
            // Unread badge on tab 2; unreadNotices runs twice here, once for the check and once
            // for the drawn number.
            if (i == 2 && Session.isLoggedIn() && unreadNotices() > 0) {
                int bx = tx + tabW - 8;
                Chrome.pill(g, bx - 3, 27, bx + 8, 37, Theme.BADGE_RED);
                g.method_51433(field_22793, String.valueOf(unreadNotices()), bx, 28, Theme.TEXT_ON_RED, false);
            }
            tx += tabW + 4;
        }

        // Right side (wide window): quick buttons + login identity when it fits
        if (field_22789 >= 640) {
            String user = Session.isLoggedIn()
                    ? (Session.name.length() > 10 ? Session.name.substring(0, 10) : Session.name)
                            + "（" + Session.roleLabel + "）"
                    : "未登录 · 仅可浏览公开任务";
            int uy = 31;
            int rx = field_22789 - 10;
            if (Session.isAdminLoggedIn()) {
                String label = "后台";
                int w = field_22793.method_1727(label) + 12;
                adminX = rx - w; adminY = uy; adminW = w;
                boolean hot = mx >= adminX && mx <= adminX + w && my >= adminY && my <= adminY + 14;
                Chrome.pill(g, adminX, adminY, adminX + w, adminY + 14,
                        hot ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, label, adminX + 6, adminY + 3, Theme.GOLD_LIGHT, false);
                rx = adminX - 6;
            } else {
                adminW = 0;
            }
            // 设置（右上角）
            {
                String sgear = "设置";
                int sw = field_22793.method_1727(sgear) + 12;
                setHdrX = rx - sw; setHdrY = uy; setHdrW = sw;
                boolean hele = mx >= setHdrX && mx <= setHdrX + sw && my >= uy && my <= uy + 14;
                Chrome.pill(g, setHdrX, uy, setHdrX + sw, uy + 14, hele ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, sgear, setHdrX + 6, uy + 3, Theme.GOLD_LIGHT, false);
                rx = setHdrX - 6;
            }
            // 钱包（右上角常驻）
            {
                String mlabel = "钱包";
                int mw = field_22793.method_1727(mlabel) + 12;
                wallHdrX = rx - mw; wallHdrY = uy; wallHdrW = mw;
                boolean hw = mx >= wallHdrX && mx <= wallHdrX + mw && my >= uy && my <= uy + 14;
                Chrome.pill(g, wallHdrX, uy, wallHdrX + mw, uy + 14, hw ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, mlabel, wallHdrX + 6, uy + 3, Theme.GOLD_LIGHT, false);
                rx = wallHdrX - 6;
            }
            // 市场入口（钱包左侧，绿色突出）
            {
                String mklabel = "市场";
                int mkw = field_22793.method_1727(mklabel) + 12;
                mktHdrX = rx - mkw; mktHdrY = uy; mktHdrW = mkw;
                boolean hm = mx >= mktHdrX && mx <= mktHdrX + mkw && my >= uy && my <= uy + 14;
                Chrome.pill(g, mktHdrX, uy, mktHdrX + mkw, uy + 14, hm ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, mklabel, mktHdrX + 6, uy + 3, Theme.GREEN, false);
                rx = mktHdrX - 6;
            }
            // 私聊（市场左侧）
            {
                int unread = ChatLog.unread();
                String plabel = unread > 0 ? "私聊 " + unread : "私聊";
                int pw = field_22793.method_1727(plabel) + 12;
                pmX = rx - pw; pmY = uy; pmW0 = pw;
                boolean hpm = mx >= pmX && mx <= pmX + pw && my >= uy && my <= uy + 14;
                Chrome.pill(g, pmX, uy, pmX + pw, uy + 14, hpm ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, plabel, pmX + 6, uy + 3, unread > 0 ? Theme.GOLD : Theme.GOLD_LIGHT, false);
                rx = pmX - 6;
            }
            // 通知（私聊左侧；有未读给计数）
            {
                int bn = unreadNotices();
                String blabel = bn > 0 ? "通知 " + bn : "通知";
                int bw = field_22793.method_1727(blabel) + 12;
                bellX = rx - bw; bellY = uy; bellW0 = bw;
                boolean hb = mx >= bellX && mx <= bellX + bw && my >= uy && my <= uy + 14;
                Chrome.pill(g, bellX, uy, bellX + bw, uy + 14, hb ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, blabel, bellX + 6, uy + 3, bn > 0 ? Theme.GOLD : Theme.GOLD_LIGHT, false);
                rx = bellX - 6;
            }
            // 模组更新提示徽章（有徽章文字时出现在通知左侧；点击开下载页）
            {
                // An empty badge text means no update badge: its width is set to 0 so the click
                // test skips it, and rx stays where it was.
                String ulabel = UpdateCheck.badgeText();
                if (!ulabel.isEmpty()) {
                    int uw = field_22793.method_1727(ulabel) + 14;
                    updBadgeX = rx - uw; updBadgeY = uy; updBadgeW = uw;
                    boolean hov = mx >= updBadgeX && mx <= updBadgeX + uw && my >= uy && my <= uy + 14;
                    Chrome.pill(g, updBadgeX, uy, updBadgeX + uw, uy + 14,
                            hov ? Theme.GOLD : Theme.PILL_SOFT);
                    g.method_51433(field_22793, ulabel, updBadgeX + 7, uy + 3,
                            hov ? Theme.BTN_TEXT_PRI : Theme.GOLD, false);
                    rx = updBadgeX - 6;
                } else updBadgeW = 0;
            }
            if (Session.isLoggedIn()) {
                Avatars.draw(g, Session.name, rx - 14, uy, 14);
                rx -= 20;
            }
            // Space left between the end of the tabs and the leftmost header button. The identity
            // text is drawn only when at least 60 px remain, and below 150 px it is cut back to
            // the login name, for example rx = 500 with five 64 px tabs gives rmax = 500 - 10 -
            // 348 - 10 = 132.
            int rmax = rx - 10 - (8 + TABS.length * (tabW + 4)) - 10;
            // If width limited, show shortened name
            if (rmax >= 60) {
                String show = user;
                if (rmax < 150 && Session.isLoggedIn()) {
                    String n2 = Session.name;
                    show = n2.length() > 10 ? n2.substring(0, 10) : n2;
                }
                String trimmed = Text.trim(field_22793, show, rmax);
                g.method_51433(field_22793, trimmed, rx - field_22793.method_1727(trimmed), 34,
                        Session.isLoggedIn() ? Theme.DIM : Theme.DIM2, false);
            }
        } else {
            // 窄窗：私聊 / 钱包 / 设置；空间不足时缩短标签，设置放不下则省略
            adminW = 0; mktHdrW = 0; bellW0 = 0; updBadgeW = 0;   // 宽窗才画的入口：窄窗不留命中区
            int y = 31;
            int unread = ChatLog.unread();
            int tabsEnd = 8 + TABS.length * (tabW + 4);
            int room = field_22789 - 8 - tabsEnd - 4;
            String lbl = unread > 0 ? "私聊" + unread : "私聊";
            String wlbl = "钱包";
            int pad = 12;
            int pmw = field_22793.method_1727(lbl) + pad;
            int wmw = field_22793.method_1727(wlbl) + pad;
            int setw = field_22793.method_1727("设置") + pad;
            // full is the width needed for all three buttons and two is the width for chat plus
            // wallet. Settings is drawn only when room >= full; when room < two the labels shrink
            // to one character with 8 px padding.
            int full = pmw + wmw + setw + 12;
            int two = pmw + wmw + 6;
            String pmShort = unread > 0 ? "聊" + unread : "聊";
            String wmShort = "钱";
            boolean haveSet = room >= full;
            boolean tight = room < two;
            int padC = tight ? 8 : pad;
            String pm = tight ? pmShort : lbl;
            String wm = tight ? wmShort : wlbl;
            String setLbl = tight ? "设" : "设置";
            int pmW = field_22793.method_1727(pm) + padC;
            int wmW = field_22793.method_1727(wm) + padC;
            int setWw = field_22793.method_1727(setLbl) + padC;
            // 总宽（放不下设置时只绘私聊+钱包，避免溢出）
            int totalW = pmW + wmW + 6 + (haveSet ? setWw + 6 : 0);
            // Settings left out means setHdrW = 0, which disables its click test.
            if (!haveSet) setHdrW = 0;
            int startX = field_22789 - 8 - totalW;
            pmX = startX; pmY = y; pmW0 = pmW;
            boolean hp = mx >= pmX && mx <= pmX + pmW && my >= y && my <= y + 14;
            Chrome.pill(g, pmX, y, pmX + pmW, y + 14, hp ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, pm, pmX + padC / 2, y + 3, unread > 0 ? Theme.GOLD : Theme.GOLD_LIGHT, false);
            int bbx = startX + pmW + 6;
            wallHdrX = bbx; wallHdrY = y; wallHdrW = wmW;
            boolean hb = mx >= bbx && mx <= bbx + wmW && my >= y && my <= y + 14;
            Chrome.pill(g, bbx, y, bbx + wmW, y + 14, hb ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, wm, bbx + padC / 2, y + 3, Theme.GOLD_LIGHT, false);
            // 设置（第3个，放得下才画）
            int sbx = bbx + wmW + 6;
            if (haveSet) {
                setHdrX = sbx; setHdrY = y; setHdrW = setWw;
                boolean hs = mx >= sbx && mx <= sbx + setWw && my >= y && my <= y + 14;
                Chrome.pill(g, sbx, y, sbx + setWw, y + 14, hs ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, setLbl, sbx + padC / 2, y + 3, Theme.GOLD_LIGHT, false);
            }
        }

        // top accent hairline under the header
        g.method_25294(8, 52, field_22789 - 8, 53, Theme.HEADER_LINE);
        // 顶线游光：随时间由左向右扫一道光
        {
            // The highlight sweeps right at 1 px per 12 ms and wraps after travel pixels. With
            // field_22789 = 600: sw = 100 and travel = 584 + 200 = 784, so one pass takes about
            // 9.4 s, clipped to the area between the margins.
            long t = System.currentTimeMillis();
            int sw = Math.min(120, Math.max(40, field_22789 / 6));
            int travel = Math.max(1, (field_22789 - 16) + sw * 2);
            int hx = 8 - sw + (int) ((t / 12L) % travel);
            int lx1 = Math.max(8, hx), lx2 = Math.min(field_22789 - 8, hx + sw);
            if (lx2 > lx1) {
                g.method_25294(lx1, 52, lx2, 53, Theme.SHIMMER);
                g.method_25294(lx1, 51, lx2, 52, Theme.SHIMMER_SOFT);
            }
        }

        // Each tab renderer sets these widths again only when its button is drawn, so a button
        // from a previous tab cannot catch clicks.
        clearFxW = 0; topBtnW = 0;   // 各页渲染时按需重新给出命中区
        switch (tab) {
            case 0 -> renderTasks(g, mx, my);
            case 1 -> renderCountries(g, mx, my);
            case 2 -> renderMe(g, mx, my);
            case 3 -> renderRank(g);
            default -> renderAnn(g);
        }
        // 列表底部羽化，避免一刀切硬边
        g.method_25296(8, listBottom - 18, listRight(), listBottom, Theme.FADE_FROM, Theme.FADE_TO);
        // 右侧选中预览分栏（宽窗 + 任务页）
        if (split && tab == 0) {
            panel.render(g, field_22793, listX2 + 6, listTop, field_22789 - 8, listBottom, mx, my);
        }
        // 底栏渐变背景 + 分隔线
        g.method_25296(0, statusY - 8, field_22789, field_22790, Theme.STATUS_TOP, Theme.STATUS_BOTTOM);
        g.method_25294(0, statusY - 8, field_22789, statusY - 7, Theme.HEADER_LINE);

        // action buttons
        for (Hit h : hits) {
            Chrome.button(g, field_22793, h.x, h.y, h.w, h.h, h.label, h.inside(mx, my), h.primary);
            if (h.inside(mx, my)) {
                String tip = switch (h.id) {
                    case "refresh" -> "重新拉取任务列表";
                    case "sort" -> "点击切换排序：状态 / 奖励 / 时间 / 等级";
                    case "filter" -> "按国家、分类、难度筛选";
                    case "arch" -> "显示或隐藏已完成、已下架的任务";
                    case "wallet" -> "打开钱包与账本";
                    case "post" -> "发布新任务";
                    case "auth" -> Session.isLoggedIn() ? "点一下退出登录" : "登录账号";
                    default -> "";
                };
                if (!tip.isEmpty()) {
                    int tw = field_22793.method_1727(tip) + 10;
                    // The tooltip's x is clamped so it stays at least 4 px inside both screen
                    // edges.
                    int hxT = Math.max(4, Math.min(field_22789 - tw - 4, h.x));
                    int ty = h.y - 15;
                    g.method_25294(hxT, ty, hxT + tw, ty + 13, 0xF0141210);
                    g.method_51433(field_22793, tip, hxT + 5, ty + 3, Theme.GOLD_LIGHT, false);
                }
            }
        }

        // 快捷键提示（横向留余量时显示）
        String keyHint = field_22789 >= 700
                ? "R 刷新  F 筛选  M 菜单  ←→ 切页  ↑↓ 选择  Enter 打开  ESC 关闭"
                : "ESC 关闭";
        int kw = field_22793.method_1727(keyHint), vw = field_22793.method_1727(VERSION);
        g.method_51433(field_22793, keyHint, field_22789 - 8 - vw - 10 - kw, statusY, Theme.DIM2, false);
        g.method_51433(field_22793, VERSION, field_22789 - 8 - vw, statusY, Theme.GOLD_LIGHT, false);
        // 底栏一键清除筛选（有生效筛选时显示）
        String curFilter = activeFilterName();
        int fx = 8;
        if (!curFilter.isEmpty()) {
            String chip = "筛选:" + curFilter + "  ✕清除";
            int cw = field_22793.method_1727(chip) + 10;
            boolean hc = mx >= 8 && mx <= 8 + cw && my >= statusY - 4 && my <= statusY + 11;
            Chrome.pill(g, 8, statusY - 4, 8 + cw, statusY + 11, hc ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, chip, 13, statusY, hc ? Theme.GOLD_LIGHT : Theme.GOLD, false);
            clearFilterW = cw;
            fx = 8 + cw + 8;
        } else clearFilterW = 0;
        // The status text gets whatever width is left between the chip and the key hint plus
        // version label.
        String shown = Text.trim(field_22793, status, field_22789 - vw - kw - fx - 24);
        g.method_51433(field_22793, shown, fx, statusY, statusColor, false);
    }

    // --------------------------------------------------------------- tab views

    private int unreadNotices() {
        // Counts a notice as unread only if it is not flagged read and its id is above the locally
        // saved noticeReadFloor, so ids the client already marked stay read even if the server
        // reports them unread.
        int n = 0;
        // 只数 id 大于本地"读过光标"且未标 read 的
        int cursor = GuildConfig.get().noticeReadFloor;
        for (Notice x : notices) if (!x.read && x.id > cursor) n++;
        return n;
    }

    /** 把当前所有通知标为已读并通知服务器（点击"全部已读"/进入「我的」页时调用） */
    private void markNoticesRead() {
        // 先把本地光标推到当前最大 id
        int cursor = GuildConfig.get().noticeReadFloor;
        for (Notice x : notices) {
            x.read = true;
            if (x.id > cursor) cursor = x.id;
        }
        GuildConfig.get().noticeReadFloor = cursor;
        GuildConfig.save();
        // 再通知服务器（结果忽略）
        Api.post("/api/notices/read", new JsonObject(), r -> { });
    }

    /**
     * 当前是否有任一筛选生效（用于"空态"是否提供一键清除）。
     * 根据 prefXxx 字段与收藏开关判断。
     */
    private boolean hasAnyFilter() {
        // Reads the persisted pref fields rather than the live filter fields; savePrefs and
        // clearFilters keep the two in step.
        GuildConfig cfg = GuildConfig.get();
        return !"全部".equals(emptyToAll(cfg.prefStatus))
            || !"全部".equals(emptyToAll(cfg.prefCountry))
            || !"全部".equals(emptyToAll(cfg.prefCategory))
            || !"全部".equals(emptyToAll(cfg.prefLevel))
            || !"全部".equals(emptyToAll(cfg.prefMine))
            || fFav;
    }

    /** 一键清除所有筛选（"清除筛选"按钮调用）。 */
    private void clearFilters() {
        // Clears the stored prefs to "" (which emptyToAll reads back as "全部"), resets the live
        // filters and the favourites toggle, updates the filter button label, saves, and drops the
        // cached list.
        GuildConfig cfg = GuildConfig.get();
        cfg.prefStatus = "";
        cfg.prefCountry = "";
        cfg.prefCategory = "";
        cfg.prefLevel = "";
        cfg.prefMine = "";
        fStatus = "全部"; fCountry = "全部"; fCategory = "全部"; fLevel = "全部"; fMine = "全部"; fFav = false;
        for (Hit h : hits) if (h.id.equals("filter")) h.label = filterLabel();
        GuildConfig.save();
        scroll = 0;
        visCache = null;   // 筛选变化，下次重算列表
    }

    /** 任务列表；为空时显示空态文案，有筛选时附带"清除筛选"按钮。 */
    private void renderTasks(class_332 g, int mx, int my) {
        List<Task> list = visibleCached();
        // An empty list shows loading text while requests are pending, otherwise a no-results
        // message; a centred clear button is added only when loading has finished and a filter is
        // active.
        if (list.isEmpty()) {
            drawEmpty(g, loading ? "加载中…" : "没有符合条件的任务");
            // 仅"已加载完成但确实没数据"时才给一键清除
            if (!loading && hasAnyFilter()) {
                String cl = "清除筛选";
                clearFxW = field_22793.method_1727(cl) + 16;
                int bx = (8 + listRight()) / 2 - clearFxW / 2;
                int by = (listTop + listBottom) / 2 + 12;
                clearFxX = bx; clearFxY = by;
                Chrome.pill(g, bx, by, bx + clearFxW, by + 16, Theme.GOLD);
                g.method_51433(field_22793, cl, bx + 8, by + 4, Theme.BTN_TEXT_PRI, false);
            }
            return;
        }
        int right = listRight();
        g.method_44379(8, listTop, right, listBottom);
        int y = listTop - (int) scroll;
        for (int i = 0; i < list.size(); i++) {
            // Only rows that overlap the visible band are drawn, but y advances for every row so
            // the positions match the click formula (y - listTop + scroll) / rowStep.
            if (y + rowH >= listTop && y <= listBottom) {
                drawTaskRow(g, list.get(i), y, i, mx, my);
            }
            y += rowStep;
        }
        g.method_44380();
        // The back-to-top pill appears once the list is scrolled more than 4 px; its rectangle
        // feeds the click handler.
        if (scroll > 4) {
            topBtnW = field_22793.method_1727("↑ 顶部") + 14;
            topBtnX = listRight() - topBtnW - 8;
            topBtnY = listBottom - 20;
            Chrome.pill(g, topBtnX, topBtnY, topBtnX + topBtnW, topBtnY + 15, Theme.PILL_SOFT);
            g.method_51433(field_22793, "↑ 顶部", topBtnX + 7, topBtnY + 4, Theme.GOLD_LIGHT, false);
        }
        drawScrollbar(g);
    }

    private void drawTaskRow(class_332 g, Task t, int y, int idx, int mx, int my) {
        int right = listRight();
        // Hover is tested against the row clipped to the list area, so a partly hidden row does
        // not react to the pointer outside the list.
        boolean hover = mx >= 8 && mx <= right && my >= Math.max(y, listTop)
                && my <= Math.min(y + rowH, listBottom);
        // A row is highlighted either as the preview selection (split on) or as the
        // keyboard-navigated row on the task tab.
        boolean selected = (split && t.id == selId) || (tab == 0 && idx == navIndex);
        int accent = Theme.statusColor(t.status);
        boolean terminal = "已完成".equals(t.status) || "已下架".equals(t.status);
        Chrome.row(g, 8, y, right, y + rowH, hover || selected, terminal ? Theme.GRAY : accent);
        if (selected) {
            g.method_25294(8, y, right, y + 1, Theme.GOLD);
            g.method_25294(8, y + rowH - 1, right, y + rowH, Theme.GOLD);
        }
        // 发布者头像
        Avatars.draw(g, t.issuer, 12, y + 4, 14);
        boolean pinned = isPinned(t.id);
        String idTag = (pinned ? "★" : "") + "#" + t.id;
        int tx = 30;
        // 「新」：按客户端首次见到该任务的时间计算（15 分钟内）
        Long first = FIRST_SEEN.get(t.id);
        // "新" appears for 15 minutes after this client first saw the task id; that time is kept in
        // FIRST_SEEN for the whole session.
        boolean fresh = first != null && System.currentTimeMillis() - first < 15 * 60_000L;
        if (fresh) {
            int fw = field_22793.method_1727("新") + 6;
            Chrome.pill(g, tx, y + 3, tx + fw, y + 13, Theme.NEW_BG);
            g.method_51433(field_22793, "新", tx + 3, y + 4, Theme.NEW_TEXT, false);
            tx += fw + 4;
        }
        g.method_51433(field_22793, idTag, tx, y + 4, pinned ? Theme.GOLD : (hover ? Theme.GOLD : Theme.DIM2), false);
        int idw = field_22793.method_1727(idTag) + 5;
        String status = t.status == null ? "" : t.status;
        int badgeW = field_22793.method_1727(status) + 12;
        // Line 1: title + status badge (narrow window → status badge on line 2 right)
        boolean narrow = right < 360;
        int titleMax = narrow ? Math.max(40, right - 20 - (tx + idw))
                : Math.max(30, right - 20 - badgeW - (tx + idw) - 6);
        g.method_51433(field_22793, Text.trim(field_22793, t.title, titleMax), tx + idw, y + 4,
                terminal ? Theme.DIM : Theme.WHITE, false);
        // Status badge: right of line 1 normally; narrow → right of line 2
        int badgeY = narrow ? y + 15 : y + 3;
        // small status-colored marker left of the badge
        g.method_25294(right - 8 - badgeW - 6, badgeY + 3, right - 8 - badgeW - 3,
                badgeY + 6, terminal ? Theme.GRAY : accent);
        Chrome.badge(g, field_22793, right - 8, badgeY, status, terminal ? Theme.GRAY : accent);
        // Line 2: meta line (country/category/level/type), allow ellipsis
        String meta = t.metaLine();
        int maxMeta = narrow ? right - 18 - 10 - badgeW : right - 30 - 6;
        g.method_51433(field_22793, Text.trim(field_22793, meta, maxMeta), 15, y + 16, Theme.DIM, false);
        // non-compact only: line 3 with deadline / issuer / accepter
        if (!compact) {
            String dline = "截止 " + (t.deadline == null || t.deadline.isEmpty() ? "—" : t.deadline);
            int dw = field_22793.method_1727(dline);
            g.method_51433(field_22793, dline, right - 12 - dw, y + 30, Theme.DIM2, false);
            StringBuilder ppl = new StringBuilder();
            ppl.append("发布 ").append(t.issuer.isEmpty() ? "—" : t.issuer);
            ppl.append("   接取 ").append(t.accepter.isEmpty() ? "待定" : t.accepter);
            if (t.contribAmount > 0) ppl.append("   贡献 +").append(t.contribAmount);
            g.method_51433(field_22793, Text.trim(field_22793, ppl.toString(), right - 36 - dw - 8),
                    15, y + 30, Theme.DIM2, false);
        }
    }

    /** 我接取了、仍"进行中/待确认完成"的任务（供「我的」页用） */
    private List<Task> myAcceptedTasks() {
        // Only tasks this session has claimed that are "进行中" or "待确认完成", in status-rank order with
        // newer ids first.
        List<Task> out = new ArrayList<>();
        for (Task t : tasks) {
            if (!t.claimedBy(Session.name)) continue;
            String s = t.status == null ? "" : t.status;
            if ("进行中".equals(s) || "待确认完成".equals(s)) out.add(t);
        }
        out.sort(Comparator.comparingInt((Task t) -> statusRank(t.status)).thenComparing(t -> -t.id));
        return out;
    }

    private void renderMe(class_332 g, int mx, int my) {
        // The click lists are rebuilt on each render of this tab, so clicks are matched against
        // the rows of the last drawn frame.
        myTaskHits.clear();
        payHits.clear();
        // 自动已读：进入「我的」页（有未读时）即把通知全标为已读
        if (unreadNotices() > 0) markNoticesRead();
        if (!Session.isLoggedIn()) {
            drawEmpty(g, "登录后可查看个人贡献度 / 站内通知");
            return;
        }
        g.method_44379(8, listTop, field_22789 - 8, listBottom);
        int y = listTop - (int) scroll;
        // Profile card
        int ch = compact ? 76 : 58;
        g.method_25294(12, y, field_22789 - 12, y + ch, Theme.PANEL);
        g.method_25294(12, y, 15, y + ch, Theme.GOLD);
        if (compact) {
            // 窄窗口：每行单独一条，避免按钮之间互相截断
            g.method_51433(field_22793, "玩家：" + Session.name + "（" + Session.roleLabel + "）", 22, y + 7, Theme.WHITE, false);
            g.method_51433(field_22793, "贡献 " + Session.normal + " · QQ " + (Session.qq.isEmpty() ? "—" : Session.qq), 22, y + 23, Theme.GOLD_LIGHT, false);
            String mng = Session.manageCountries.isEmpty() ? "—" : String.join("、", Session.manageCountries);
            g.method_51433(field_22793, Text.trim(field_22793, "可管理：" + mng, field_22789 - 44), 22, y + 39, Theme.DIM2, false);
            g.method_51433(field_22793, Text.trim(field_22793, "登录名：" + Session.name, field_22789 - 44), 22, y + 55, Theme.DIM2, false);
        } else {
            g.method_51433(field_22793, "玩家：" + Session.name, 22, y + 7, Theme.WHITE, false);
            g.method_51433(field_22793, "角色：" + Session.roleLabel, 230, y + 7, Theme.DIM, false);
            g.method_51433(field_22793, "普通贡献点：" + Session.normal, 22, y + 22, Theme.GOLD_LIGHT, false);
            g.method_51433(field_22793, "联系 QQ：" + (Session.qq.isEmpty() ? "未填写" : Session.qq), 230, y + 22, Theme.DIM, false);
            String mng = Session.manageCountries.isEmpty() ? "—" : String.join("、", Session.manageCountries);
            g.method_51433(field_22793, "可管理国家：" + mng, 22, y + 37, Theme.DIM2, false);
        }
        // 卡片右上角按钮：编辑资料 / 福利兑换 / 设置 / 私信 / 钱包（从右往左）
        {
            String elab = "编辑资料";
            int ew = field_22793.method_1727(elab) + 12;
            profileW = ew;
            profileX = field_22789 - 22 - ew;
            profileY = y + 4;
            boolean he = mx >= profileX && mx <= profileX + ew && my >= profileY && my <= profileY + 12;
            Chrome.pill(g, profileX, profileY, profileX + ew, profileY + 12, he ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, elab, profileX + 6, profileY + 2, Theme.GOLD_LIGHT, false);
            String shl = "福利兑换";
            int sw = field_22793.method_1727(shl) + 12;
            int sx = profileX - 6 - sw;
            shopW = sw; shopX = sx; shopY = profileY;
            boolean hs = mx >= sx && mx <= sx + sw && my >= shopY && my <= shopY + 12;
            Chrome.pill(g, sx, shopY, sx + sw, shopY + 12, hs ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, shl, sx + 6, shopY + 2, Theme.GOLD_LIGHT, false);
            String etxt = "设置";
            int gw = field_22793.method_1727(etxt) + 12;
            int gx = sx - 6 - gw;
            setW = gw; setX = gx; setY = shopY;
            boolean he2 = mx >= gx && mx <= gx + gw && my >= setY && my <= setY + 12;
            Chrome.pill(g, gx, setY, gx + gw, setY + 12, he2 ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            g.method_51433(field_22793, etxt, gx + 6, setY + 2, Theme.GOLD_LIGHT, false);
            // 私信（设置左侧）
            {
                int unread = ChatLog.unread();
                String plabel = unread > 0 ? "私信 " + unread : "私信";
                int pw = field_22793.method_1727(plabel) + 12;
                msgW = pw;
                msgX = gx - 6 - pw; msgY = setY;
                boolean hm = mx >= msgX && mx <= msgX + pw && my >= msgY && my <= msgY + 12;
                Chrome.pill(g, msgX, msgY, msgX + pw, msgY + 12, hm ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, plabel, msgX + 6, msgY + 2, unread > 0 ? Theme.GOLD : Theme.GOLD_LIGHT, false);
            }
            // 钱包（私信左侧）
            {
                String wlab = "钱包";
                int ww = field_22793.method_1727(wlab) + 12;
                walletW = ww;
                walletX = msgX - 6 - ww; walletY = msgY;
                boolean hw = mx >= walletX && mx <= walletX + ww && my >= walletY && my <= walletY + 12;
                Chrome.pill(g, walletX, walletY, walletX + ww, walletY + 12, hw ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                g.method_51433(field_22793, wlab, walletX + 6, walletY + 2, Theme.GOLD_LIGHT, false);
            }
        }
        int yy = y + ch + 8;
        // 待支付奖励（本地补付单）
        int payBlockH = 0;
        // Unpaid rewards are listed first: at most four rows, then an "…还有 N 笔" line for the rest.
        // Each drawn row records {x, y, w, h, taskId} for the click that retries the payment.
        List<PendingPay.Entry> pays = PendingPay.all();
        if (!pays.isEmpty()) {
            int payAnchor = yy;
            Chrome.sectionTitle(g, field_22793, "待支付奖励（" + pays.size() + "）共 "
                    + String.format("%,d", PendingPay.total()) + " 云币", 14, payAnchor, Theme.RED);
            int py = payAnchor + 14;
            int shown = 0;
            for (PendingPay.Entry pe : pays) {
                if (shown >= 4) { g.method_51433(field_22793, "…还有 " + (pays.size() - shown) + " 笔", 20, py + 1, Theme.DIM2, false); py += 12; break; }
                boolean h = mx >= 12 && mx <= field_22789 - 12 && my >= py && my <= py + 18;
                Chrome.row(g, 12, py, field_22789 - 12, py + 18, h, Theme.RED);
                g.method_51433(field_22793, "#" + pe.taskId, 20, py + 4, Theme.DIM2, false);
                g.method_51433(field_22793, Text.trim(field_22793, pe.title, field_22789 - 300), 58, py + 4, Theme.WHITE, false);
                String amt = MoneyLog.fmtAmt(pe.amount);
                g.method_51433(field_22793, amt, field_22789 - 210 - field_22793.method_1727(amt), py + 4, Theme.RED, false);
                g.method_51433(field_22793, "→ " + pe.to, field_22789 - 200, py + 4, Theme.GOLD_LIGHT, false);
                g.method_51433(field_22793, "点我补付", field_22789 - 92, py + 4,
                        h ? Theme.GOLD : Theme.DIM2, false);
                payHits.add(new int[]{12, py, field_22789 - 24, 18, pe.taskId});
                py += 20;
                shown++;
            }
            // Height of the pay block including its title and a 6 px gap; the sections below are
            // shifted down by this amount.
            payBlockH = py - payAnchor + 6;
        }
        // 我接取的任务（进行中 / 待确认完成 — 从全量任务里筛，点击跳详情）
        int myTasksH = payBlockH;
        // At most six claimed tasks are drawn, with an overflow hint after them. myTasksH ends up
        // as the combined height of the pay and claimed-task blocks.
        List<Task> mine = myAcceptedTasks();
        if (!mine.isEmpty()) {
            int anchorY = yy + payBlockH;
            Chrome.sectionTitle(g, field_22793, "我接取的任务（" + mine.size() + "）", 14, anchorY, Theme.GOLD);
            int ty = anchorY + 14;
            int shown = 0;
            for (Task t : mine) {
                if (shown >= 6) break;
                boolean h = mx >= 12 && mx <= field_22789 - 12 && my >= ty && my <= ty + 18;
                Chrome.row(g, 12, ty, field_22789 - 12, ty + 18, h, Theme.statusColor(t.status));
                String head = "#" + t.id;
                g.method_51433(field_22793, head, 20, ty + 4, Theme.DIM2, false);
                int hw = field_22793.method_1727(head) + 6;
                String st = t.status == null ? "" : t.status;
                int sw = field_22793.method_1727(st) + 8;
                g.method_51433(field_22793, Text.trim(field_22793, t.title, field_22789 - 70 - hw - sw),
                        20 + hw, ty + 4, Theme.WHITE, false);
                g.method_51433(field_22793, st, field_22789 - 22 - field_22793.method_1727(st), ty + 4,
                        Theme.statusColor(t.status), false);
                myTaskHits.add(new int[]{12, ty, field_22789 - 24, 18, t.id});
                ty += 20;
                shown++;
            }
            if (mine.size() > 6) {
                g.method_51433(field_22793, "…还有 " + (mine.size() - shown) + " 个，可用「筛选 → 我接取的」查看全部", 20, ty + 1, Theme.DIM2, false);
                ty += 12;
            }
            myTasksH = payBlockH + (ty - anchorY + 6);
        }

        // 站内通知：标题行（可折叠）+ 通知行
        yy += myTasksH;
        boolean collapsed = GuildConfig.get().noticesCollapsed;
        // Stored so that clicks on the header toggle folding and the notice-row hit formula starts
        // from the same y.
        noticeAnchorY = yy;
        String noticeHdr = collapsed ? "▶ 站内通知（" + notices.size() + "）" : "▼ 站内通知（" + notices.size() + "）";
        // 整个标题行点击可折叠，全部已读按钮独立保留
        Chrome.sectionTitle(g, field_22793, noticeHdr, 14, yy, Theme.GOLD);
        // “全部已读”按钮（仅有未读时显示）
        String allRead = "全部已读";
        int arw = field_22793.method_1727(allRead) + 10;
        readAllW = arw;
        readAllX = field_22789 - 20 - arw;
        readAllY = yy - 2;
        // The "全部已读" pill is drawn only with unread notices, and its click branch checks the same
        // condition.
        if (unreadNotices() > 0) {
            Chrome.pill(g, readAllX, readAllY, readAllX + arw, readAllY + 12, Theme.PILL_SOFT);
            g.method_51433(field_22793, allRead, readAllX + 5, readAllY + 2, Theme.GOLD_LIGHT, false);
        }
        yy += 14;

        int i = 0;
        // Expanded: one row per notice at NOTICE_STEP intervals, or "暂无通知" when empty. Collapsed:
        // only 2 px of spacing is added.
        if (!collapsed) {
            for (Notice nt : notices) {
                drawNoticeRow(g, nt, yy, i++, mx, my);
                yy += NOTICE_STEP;
            }
            if (notices.isEmpty()) g.method_51433(field_22793, "暂无通知", 20, yy + 4, Theme.DIM2, false);
            else yy += 4;
        } else {
            yy += 2;
        }

        // Recent contribution changes, at most five. Positive or zero changes are prefixed with
        // "+" and shown green, negative ones red.
        if (!ledgers.isEmpty()) {
            Chrome.sectionTitle(g, field_22793, "最近贡献变动", 14, yy, Theme.GOLD);
            yy += 14;
            int j = 0;
            for (LedgerRow l : ledgers) {
                int rh = 18;
                g.method_25294(12, yy, field_22789 - 12, yy + rh - 2,
                        j % 2 == 0 ? Theme.ROW : Theme.ROW_ALT);
                g.method_51433(field_22793, Text.trim(field_22793, l.desc, field_22789 - 150), 20, yy + 4, Theme.DIM, false);
                String ch2 = (l.change >= 0 ? "+" : "") + l.change;
                g.method_51433(field_22793, ch2, field_22789 - 22 - field_22793.method_1727(ch2), yy + 4,
                        l.change >= 0 ? Theme.GREEN : Theme.RED, false);
                g.method_51433(field_22793, l.date, field_22789 - 60 - field_22793.method_1727(l.date), yy + 4, Theme.DIM2, false);
                yy += rh;
                j++;
            }
        }
        g.method_44380();
        if (scroll > 4) {
            topBtnW = field_22793.method_1727("↑ 顶部") + 14;
            topBtnX = listRight() - topBtnW - 8;
            topBtnY = listBottom - 20;
            Chrome.pill(g, topBtnX, topBtnY, topBtnX + topBtnW, topBtnY + 15, Theme.PILL_SOFT);
            g.method_51433(field_22793, "↑ 顶部", topBtnX + 7, topBtnY + 4, Theme.GOLD_LIGHT, false);
        }
        drawScrollbar(g);
    }

    /** 通知行高度 = NOTICE_STEP (44)，留 6px 间隙 */
    private void drawNoticeRow(class_332 g, Notice n, int y, int idx, int mx, int my) {
        // Row body is NOTICE_STEP - 6 = 38 px, leaving a 6 px gap that the click handler also
        // leaves out.
        int h = NOTICE_STEP - 6;
        boolean hover = mx >= 12 && mx <= field_22789 - 12 && my >= Math.max(y, listTop)
                && my <= Math.min(y + h, listBottom);
        int accent = n.read ? Theme.DIM2 : Theme.GOLD;
        Chrome.row(g, 12, y, field_22789 - 12, y + h, hover, accent);
        // 标题 + 日期
        g.method_51433(field_22793, Text.trim(field_22793, n.title, field_22789 - 160), 20, y + 4, Theme.WHITE, false);
        int dw = field_22793.method_1727(n.date);
        g.method_51433(field_22793, n.date, field_22789 - 22 - dw, y + 4, Theme.DIM2, false);
        // 内容摘要
        String content = noticeText(n);
        g.method_51433(field_22793, Text.trim(field_22793, content, field_22789 - 60), 20, y + 16, Theme.DIM, false);
    }

    /** 通知摘要：以「来源：内容」开头，过长的末尾理由段截短，总长不超过 80 字。 */
    private static String noticeText(Notice n) {
        String s = n.content == null ? "" : n.content.trim();
        if (s.isEmpty()) return n.type == null ? "" : n.type;
        // 内容已以来源开头时，不再加一层「X：」
        boolean subjectFirst = !n.from.isEmpty() && (s.startsWith(n.from + "：") || s.startsWith(n.from + ":")
                || s.startsWith(n.from + " ") || s.startsWith(n.from + "在"));
        String text = s;
        if (!subjectFirst && !n.from.isEmpty()) text = n.from + "：" + s;
        else if (!subjectFirst) text = s;
        // 末尾「：理由…」段过长时只留动作 + 一小段引用
        int colon = Math.max(text.lastIndexOf('：'), text.lastIndexOf(':'));
        if (colon > 0 && colon < text.length() - 1 && text.length() > 46) {
            String action = text.substring(0, colon + 1);
            String reason = text.substring(colon + 1).trim();
            if (reason.length() > 24) text = action + reason.substring(0, 24) + "…";
        }
        if (text.length() > 80) text = text.substring(0, 80) + "…";
        return text;
    }

    /** 公告条目自适应高度 = 标题 + 折行内容 + 间距 */
    private int annHeight(Announcement a) {
        // Height = 18 px for the title line + 10 px per wrapped content line (at least one) + 8 px
        // padding; three wrapped lines give 56 px. renderAnn and contentHeight each add a 6 px gap
        // after it.
        int contentW = field_22789 - 60;
        int lines = Math.max(1, Text.wrap(field_22793, a.content == null ? "" : a.content, contentW).size());
        return 18 + lines * 10 + 8;
    }

    private void renderAnn(class_332 g) {
        Chrome.sectionTitle(g, field_22793, "公会公告（" + anns.size() + "）", 14, listTop, Theme.GOLD);
        // The button is shown to everyone; its click opens the announcement admin screen for
        // admins and the admin login otherwise.
        String ab = Session.isAdminLoggedIn() ? "公告管理" : "管理";
        int bw = field_22793.method_1727(ab) + 12;
        annAdminX = field_22789 - 16 - bw; annAdminY = listTop - 2; annAdminW = bw;
        Chrome.pill(g, annAdminX, annAdminY, annAdminX + bw, annAdminY + 12, Theme.PILL_SOFT);
        g.method_51433(field_22793, ab, annAdminX + 6, annAdminY + 2, Theme.GOLD_LIGHT, false);
        int top2 = listTop + 14;
        if (anns.isEmpty()) {
            g.method_25300(field_22793, loading ? "加载中…" : "暂无公告", field_22789 / 2, (top2 + listBottom) / 2, Theme.DIM2);
            return;
        }
        g.method_44379(8, top2, field_22789 - 8, listBottom);
        int y = top2 - (int) scroll;
        int i = 0;
        for (Announcement a : anns) {
            int h = annHeight(a);
            g.method_25294(12, y, field_22789 - 12, y + h,
                    i % 2 == 0 ? Theme.ROW : Theme.ROW_ALT);
            g.method_25294(12, y, 15, y + h, a.pinned ? Theme.GOLD : Theme.LINE);
            String title = (a.pinned ? "【置顶】" : "") + a.title;
            g.method_51433(field_22793, Text.trim(field_22793, title, field_22789 - 160), 20, y + 5,
                    a.pinned ? Theme.GOLD_LIGHT : Theme.WHITE, false);
            int dw = field_22793.method_1727(a.date);
            g.method_51433(field_22793, a.date, field_22789 - 22 - dw, y + 5, Theme.DIM2, false);
            List<String> lines = Text.wrap(field_22793, a.content == null ? "" : a.content, field_22789 - 60);
            int ly = y + 18;
            for (String line : lines) {
                g.method_51433(field_22793, line, 20, ly, Theme.DIM, false);
                ly += 10;
            }
            y += h + 6;
            i++;
        }
        g.method_44380();
        if (scroll > 4) {
            topBtnW = field_22793.method_1727("↑ 顶部") + 14;
            topBtnX = listRight() - topBtnW - 8;
            topBtnY = listBottom - 20;
            Chrome.pill(g, topBtnX, topBtnY, topBtnX + topBtnW, topBtnY + 15, Theme.PILL_SOFT);
            g.method_51433(field_22793, "↑ 顶部", topBtnX + 7, topBtnY + 4, Theme.GOLD_LIGHT, false);
        }
        drawScrollbar(g);
    }

    /**
     * Expanded countries, keyed by name; "全部展开" fills it from tags.countries and "全部收起" clears it.
     */
    private final Set<String> expandedCountries = new HashSet<>();
    private boolean countriesInit;   // ensureCountryInit 是否已首次完成
    /** 国家卡片色条循环色板 */
    private static final int[] COLORS = {
            0xFF6D5B3E, 0xFF4E6A52, 0xFF3F5C7A, 0xFF6B4A6E, 0xFF7A5A3A, 0xFF4A6B6B, 0xFF7A4A4A, 0xFF55607A,
    };
    /** 「未标注」兜底组（国家字段为空的任务）。 */
    private static final Country UNASSIGNED = new Country();
    static { UNASSIGNED.name = "未标注"; }
    /** 国家筛选模式（子标签页）。 */
    private int cMode;      // 0=全部, 1=我的国家, 2=有任务
    private static final String[] C_MODE_LABELS = {"全部", "我的国家", "有任务"};
    /** 排序：0=任务数 降序, 1=名称。 */
    private int cSort;
    private static final String[] C_SORT_LABELS = {"任务数", "名称"};

    /** 某国家在任务里的匹配判定（未标注=国家字段为空）。 */
    private static boolean inCountry(Country c, Task t) {
        // The sentinel matches null or empty countries; a real country needs an exact name match.
        if (c == UNASSIGNED) return t.country == null || t.country.isEmpty();
        return t.country != null && c.name.equals(t.country);
    }
    /** 仅当存在未标注任务时才展示"未标注"组。 */
    private boolean hasUnassigned() {
        for (Task t : tasks) if (t.country == null || t.country.isEmpty()) return true;
        return false;
    }
    /** 国家列表内容区起点（子标签行下方） */
    private int countryTop = 74;

    /** 国家与任务数据都到位后，只标记一次初始化完成（幂等）。 */
    private void ensureCountryInit() {
        // Sets the flag once, and only when both countries and tasks have arrived; the tasks and
        // tags callbacks both call it because either one may finish last.
        if (countriesInit) return;
        if (tags.countries.isEmpty() || tasks.isEmpty()) return;  // 数据未齐，下一轮再试
        countriesInit = true;
    }

    /** 国家筛选后实际渲染列表（含未标注兜底）。 */
    private List<Country> countryList() {
        // Works on a copy of tags.countries. Mode 1 keeps countries this session can manage, mode
        // 2 keeps those with at least one task, and mode 0 keeps all.
        List<Country> list = new ArrayList<>(tags.countries);
        // 筛选：「我的国家」只留我能管理的；「有任务」只留至少有 1 个任务的
        if (cMode == 1) {
            list.removeIf(c -> !Session.canManage(c.name));
        } else if (cMode == 2) {
            list.removeIf(c -> countTasks(c) == 0);
        }
        // 排序：我能管理的置顶 → 次选（任务数 降序 / 名称 字典序）
        Comparator<Country> secondary = cSort == 1 ? Comparator.comparing(c -> c.name)
                : Comparator.<Country>comparingInt(c -> -countTasks(c)).thenComparing(c -> c.name);
        // Countries the session can manage come first; then tasks descending with name as
        // tie-break, or name alone when cSort is 1.
        list.sort(Comparator.<Country>comparingInt(c -> Session.canManage(c.name) ? 0 : 1)
                .thenComparing(secondary));
        // The "未标注" group is added last, only when some task has no country and the mode is not
        // "我的国家".
        if (hasUnassigned() && cMode != 1) list.add(UNASSIGNED);
        return list;
    }

    /** 滚动布局辅助：国家卡片与展开后任务行的 y 与占位高度 */
    private record CRow(int y, int h, boolean header, Country c, Task t) {}

    /**
     * Positions already include the scroll offset, so renderCountries and the click handler walk
     * the same list and land on the same rows. An expanded country adds its task rows (or one
     * placeholder) plus 4 px.
     */
    private List<CRow> countryRows() {
        List<CRow> rows = new ArrayList<>();
        int y = countryTop - (int) scroll;     // 滚动作用在内容区起点
        for (Country c : countryList()) {
            rows.add(new CRow(y, 34, true, c, null));
            y += 34;
            if (expandedCountries.contains(c.name)) {
                boolean any = false;
                for (Task t : tasks) {
                    if (!inCountry(c, t)) continue;
                    any = true;
                    rows.add(new CRow(y, 20, false, c, t));
                    y += 20;
                }
                if (!any) {
                    rows.add(new CRow(y, 16, false, c, null));
                    y += 16;
                }
                y += 4;
            }
        }
        return rows;
    }

    /** 展开后内容总高（用于滚动条/最大滚动）= 卡片 34 + 任务 20 + 空 16 + 间距 4。 */
    private int countryContentHeight() {
        // Same sums as countryRows without positions: an expanded country with 3 tasks adds 34 +
        // 60 + 4 = 98 px. The result is at least 1.
        int h = 0;
        for (Country c : countryList()) {
            h += 34;
            if (expandedCountries.contains(c.name)) {
                int n = countTasks(c);
                h += n == 0 ? 16 + 4 : n * 20 + 4;
            }
        }
        return Math.max(1, h);
    }

    private void renderCountries(class_332 g, int mx, int my) {
        // Without any country tags, only an empty-state message is drawn, even if tasks exist.
        if (tags.countries.isEmpty()) {
            drawEmpty(g, loading ? "加载中…" : "没有国家标注（可在网页后台添加）");
            return;
        }
        // 国家子标签行：筛选模式 + 排序 + 全部展开/收起
        countryTop = listTop + 18;
        int cx = 10, ty = listTop + 1;
        // The sub-tab strip: three filter-mode pills, a sort toggle, and an expand/collapse-all
        // pill. The click handler recomputes the same widths from the same labels to find which
        // one was hit.
        for (int i = 0; i < C_MODE_LABELS.length; i++) {
            String lbl = C_MODE_LABELS[i];
            int w = field_22793.method_1727(lbl) + 12;
            boolean on = cMode == i;
            boolean h = mx >= cx && mx <= cx + w && my >= ty && my <= ty + 14;
            Chrome.pill(g, cx, ty, cx + w, ty + 14, on ? Theme.GOLD : (h ? Theme.PILL_SOFT_H : Theme.PILL_SOFT));
            g.method_51433(field_22793, lbl, cx + 6, ty + 3, on ? Theme.BTN_TEXT_PRI : (h ? Theme.GOLD_LIGHT : Theme.DIM), false);
            cx += w + 4;
        }
        // 排序切换
        String sortLbl = "排序:" + C_SORT_LABELS[cSort];
        int sbw = field_22793.method_1727(sortLbl) + 12;
        boolean sh = mx >= cx && mx <= cx + sbw && my >= ty && my <= ty + 14;
        Chrome.pill(g, cx, ty, cx + sbw, ty + 14, sh ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, sortLbl, cx + 6, ty + 3, sh ? Theme.GOLD_LIGHT : Theme.DIM, false);
        cx += sbw + 4;
        // 全部展开 / 收起
        String exLbl = expandedCountries.isEmpty() ? "全部展开" : "全部收起";
        int ebw = field_22793.method_1727(exLbl) + 12;
        boolean eh = mx >= cx && mx <= cx + ebw && my >= ty && my <= ty + 14;
        Chrome.pill(g, cx, ty, cx + ebw, ty + 14, eh ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        g.method_51433(field_22793, exLbl, cx + 6, ty + 3, eh ? Theme.GOLD_LIGHT : Theme.DIM, false);

        if (countryList().isEmpty()) {
            g.method_25300(field_22793, "没有符合条件的国家", (8 + listRight()) / 2, (countryTop + listBottom) / 2, Theme.DIM2);
            return;
        }
        g.method_44379(8, countryTop, field_22789 - 8, listBottom);
        for (CRow r : countryRows()) {
            Country c = r.c();
            boolean hover = mx >= 8 && mx <= field_22789 - 8 && my >= Math.max(r.y(), countryTop)
                    && my <= Math.min(r.y() + r.h(), listBottom);
            if (r.header()) {
                int total = countTasks(c);
                int active = countActive(c);
                int done = countDone(c);
                boolean open = expandedCountries.contains(c.name);
                // The "未标注" group uses a neutral line colour and a plain block in place of an
                // avatar, since it has no king.
                int accent = c == UNASSIGNED ? Theme.LINE : COLORS[Math.floorMod(c.name.hashCode(), COLORS.length)];
                Chrome.row(g, 8, r.y(), field_22789 - 8, r.y() + r.h(), hover, accent);
                // 国王头像；「未标注」组没有国王 → 画色块代替
                if (c == UNASSIGNED) {
                    g.method_25294(14, r.y() + 8, 26, r.y() + 20, accent);
                } else {
                    Avatars.draw(g, c.king, 12, r.y() + 6, 14);
                }
                // 国家名
                g.method_51433(field_22793, (open ? "▾ " : "▸ ") + c.name, 30, r.y() + 5,
                        Theme.GOLD_LIGHT, true);
                // 描述行（国王 / 任务统计 / 管理员 或 未标注说明）
                String stat;
                if (c == UNASSIGNED) {
                    stat = "没有国家标注 · 共 " + total + " 个（可在网页后台补国家）";
                } else {
                    int adminSize = c.admins == null ? 0 : c.admins.size();
                    stat = "国王 " + (c.king.isEmpty() ? "—" : c.king)
                            + " · 任务 " + total + " · 在办 " + active + " · 完成 " + done
                            + " · 管理员 " + adminSize;
                }
                g.method_51433(field_22793, Text.trim(field_22793, stat, field_22789 - 160), 30,
                        r.y() + 19, Theme.DIM, false);
                // 可管理的国家 → 右侧显示「任命」按钮
                boolean canMng = Session.canManage(c.name);
                int mbw = canMng ? field_22793.method_1727("任命") + 12 : 0;
                if (mbw > 0) {
                    int mbx = field_22789 - 14 - mbw, mby = r.y() + 9;
                    boolean mh = mx >= mbx && mx <= mbx + mbw && my >= r.y() && my <= r.y() + r.h();
                    Chrome.pill(g, mbx, mby, mbx + mbw, mby + 12, mh ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
                    g.method_51433(field_22793, "任命", mbx + 6, mby + 2, Theme.GOLD_LIGHT, false);
                }
            } else if (r.t() == null) {
                g.method_51433(field_22793, "暂无任务", 32, r.y() + 4, Theme.DIM2, false);
            } else {
                Task t = r.t();
                g.method_25294(20, r.y(), field_22789 - 12, r.y() + r.h() - 2,
                        hover ? Theme.ROW_HOVER : Theme.ROW);
                int accent = Theme.statusColor(t.status);
                g.method_25294(20, r.y(), 23, r.y() + r.h() - 2, accent);
                g.method_51433(field_22793, "#" + t.id, 28, r.y() + 3, Theme.DIM2, false);
                int idw = field_22793.method_1727("#" + t.id) + 6;
                String st = t.status == null ? "" : t.status;
                int sw = field_22793.method_1727(st) + 10;
                g.method_51433(field_22793, Text.trim(field_22793, t.title, field_22789 - 60 - idw - sw), 28 + idw, r.y() + 3, Theme.WHITE, false);
                g.method_51433(field_22793, st, field_22789 - 18 - field_22793.method_1727(st), r.y() + 3, accent, false);
            }
        }
        g.method_44380();
        if (scroll > 4) {
            topBtnW = field_22793.method_1727("↑ 顶部") + 14;
            topBtnX = listRight() - topBtnW - 8;
            topBtnY = listBottom - 20;
            Chrome.pill(g, topBtnX, topBtnY, topBtnX + topBtnW, topBtnY + 15, Theme.PILL_SOFT);
            g.method_51433(field_22793, "↑ 顶部", topBtnX + 7, topBtnY + 4, Theme.GOLD_LIGHT, false);
        }
        drawScrollbar(g);
    }

    /** 该国已完成的任务数。 */
    private int countDone(Country c) {
        int n = 0;
        for (Task t : tasks) if (inCountry(c, t) && "已完成".equals(t.status)) n++;
        return n;
    }
    /** 该国处于"可执行"（待接取/进行中/待确认完成）的任务数。 */
    private int countActive(Country c) {
        int n = 0;
        for (Task t : tasks) {
            if (!inCountry(c, t)) continue;
            String s = t.status == null ? "" : t.status;
            if ("待接取".equals(s) || "进行中".equals(s) || "待确认完成".equals(s)) n++;
        }
        return n;
    }

    /**
     * Total tasks matching the country through inCountry; it feeds the card stats, the "有任务"
     * filter and the task-count sort.
     */
    private int countTasks(Country c) {
        int n = 0;
        for (Task t : tasks) if (inCountry(c, t)) n++;
        return n;
    }

    /**
     * Rank numbers come from list order; the top three are shown in gold, and row shading
     * alternates by rank.
     */
    private void renderRank(class_332 g) {
        if (leaders.isEmpty()) {
            drawEmpty(g, loading ? "加载中…" : "暂无完成记录");
            return;
        }
        int rowH = compact ? 20 : 24;
        g.method_44379(8, listTop, field_22789 - 8, listBottom);
        int y = listTop - (int) scroll;
        int rank = 1;
        for (LeaderRow l : leaders) {
            g.method_25294(8, y, field_22789 - 8, y + rowH - 2,
                    rank % 2 == 0 ? Theme.ROW : Theme.ROW_ALT);
            g.method_51433(field_22793, "#" + rank, 16, y + 5, rank <= 3 ? Theme.GOLD : Theme.DIM2, false);
            Avatars.draw(g, l.name, 36, y + Math.max(0, (rowH - 14) / 2), 14);
            g.method_51433(field_22793, Text.trim(field_22793, l.name, field_22789 - 170), 56, y + 5, Theme.WHITE, false);
            String count = l.completed + " 个";
            g.method_51433(field_22793, count, field_22789 - 20 - field_22793.method_1727(count), y + 5, Theme.DIM, false);
            y += rowH;
            rank++;
        }
        g.method_44380();
        if (scroll > 4) {
            topBtnW = field_22793.method_1727("↑ 顶部") + 14;
            topBtnX = listRight() - topBtnW - 8;
            topBtnY = listBottom - 20;
            Chrome.pill(g, topBtnX, topBtnY, topBtnX + topBtnW, topBtnY + 15, Theme.PILL_SOFT);
            g.method_51433(field_22793, "↑ 顶部", topBtnX + 7, topBtnY + 4, Theme.GOLD_LIGHT, false);
        }
        drawScrollbar(g);
    }

    private void drawEmpty(class_332 g, String msg) {
        // Centred within the list area, so with the split preview the message sits over the list
        // column only.
        int cx = (8 + listRight()) / 2;
        g.method_25300(field_22793, msg, cx, (listTop + listBottom) / 2, Theme.DIM2);
    }

    private int contentHeight() {
        // Scrollable height for each tab. On the task tab 12 visible tasks with rowStep 48 give
        // 576 px, and an empty list still counts as one row.
        return switch (tab) {
            case 0 -> Math.max(1, visibleCached().size()) * rowStep;
            case 1 -> countryContentHeight() + 18;   // + 子标签行 + 顶部留白
            case 2 -> {
                // For tab 2 this estimates the height from the same counts and caps renderMe uses:
                // up to 4 pay rows and 6 claimed rows, the notice rows or the collapsed gap, and
                // the ledger block.
                int h = (compact ? 84 : 66) + 14;   // card + "站内通知" header
                List<Task> mine = myAcceptedTasks();
                int pays = PendingPay.all().size();
                if (pays > 0) h += 14 + Math.min(4, pays) * 20 + (pays > 4 ? 12 : 0) + 6; // 待支付奖励块
                if (!mine.isEmpty()) h += 14 + Math.min(6, mine.size()) * 20 + (mine.size() > 6 ? 12 : 0) + 6; // 我接取的任务块
                h += GuildConfig.get().noticesCollapsed ? 4 : Math.max(1, notices.size()) * NOTICE_STEP;
                h += ledgers.isEmpty() ? 0 : 18 + ledgers.size() * 18;
                yield h;
            }
            case 3 -> Math.max(1, leaders.size()) * (compact ? 20 : 24);
            default -> {
                int h = 14;
                for (Announcement a : anns) h += annHeight(a) + 6;
                yield Math.max(ANN_STEP, h);
            }
        };
    }

    private double maxScroll() {
        // With field_22790 = 300 in normal mode the view is 244 - 58 = 186 px, so 576 px of
        // content scrolls at most 390 px.
        return Math.max(0, contentHeight() - (listBottom - listTop));
    }

    private void drawScrollbar(class_332 g) {
        double max = maxScroll();
        if (max <= 0) return;
        int right = listRight(), x = right - 6;
        int trackH = listBottom - listTop;
        g.method_25294(x, listTop, x + 3, listBottom, Theme.SCROLL_TRACK);
        // Thumb height is the visible share of the track, at least 16 px: 186 / 576 of a 186 px
        // track is about 60 px. Its top moves in proportion to scroll / max.
        int thumbH = Math.max(16, (int) (trackH * ((double) (listBottom - listTop) / contentHeight())));
        int thumbY = listTop + (int) ((trackH - thumbH) * (scroll / max));
        // 圆角滑块
        Chrome.pill(g, x - 1, thumbY, x + 4, thumbY + thumbH, Theme.SCROLL_THUMB);
    }

    // ----------------------------------------------------------------- input

    @Override
    protected boolean onClickVirtual(double mx, double my, int btn, boolean doubleClick) {
        // 底栏清除筛选按钮
        if (btn == 0 && clearFilterW > 0 && mx >= 8 && mx <= 8 + clearFilterW && my >= statusY - 4 && my <= statusY + 11) {
            // The chip clears the filters, rebuilds the visible list at once, and forces a reload.
            clearFilters(); visibleCached(); refresh(true); setStatus("已清除筛选，显示全部任务", Theme.GOLD_LIGHT); return true;
        }
        // 滚动条拖拽
        if (btn == 0 && my >= listTop && my <= listBottom && mx >= listRight() - 10 && mx <= listRight()) {
            dragScroll = true; double max = Math.max(1, maxScroll());
            scroll = Math.max(0, Math.min(max, (my - listTop) / Math.max(1, listBottom - listTop) * max)); return true;
        }
        // 右键快速接取（任务页鼠标所在的行）
        if (btn == 1) {
            if (my >= listTop && my <= listBottom && tab == 0 && mx >= 8 && mx <= listRight()) {
                int idx = (int) ((my - listTop + scroll) / rowStep); var vis = visibleCached();
                if (idx >= 0 && idx < vis.size()) { quickClaim(vis.get(idx)); return true; }
            }
            return false;
        }
        if (btn != 0) return false;
        // 清除筛选按钮（空态内嵌）
        if (clearFxW > 0 && mx >= clearFxX && mx <= clearFxX + clearFxW && my >= clearFxY && my <= clearFxY + 16) {
            clearFilters();
            return true;
        }
        // 回到顶部
        if (topBtnW > 0 && mx >= topBtnX && mx <= topBtnX + topBtnW
                && my >= topBtnY && my <= topBtnY + 15) {
            scroll = 0;
            return true;
        }
        // 市场入口（顶栏右上）
        if (mktHdrW > 0 && mx >= mktHdrX && mx <= mktHdrX + mktHdrW && my >= mktHdrY && my <= mktHdrY + 14) {
            field_22787.method_1507(new ShopMarketScreen(this)); return true;
        }
        // 钱包入口（顶栏右上，始终可见）
        if (wallHdrW > 0 && mx >= wallHdrX && mx <= wallHdrX + wallHdrW && my >= wallHdrY && my <= wallHdrY + 14) {
            field_22787.method_1507(new MoneyScreen(this)); return true;
        }
        // 设置
        if (setHdrW > 0 && mx >= setHdrX && mx <= setHdrX + setHdrW && my >= setHdrY && my <= setHdrY + 14) {
            field_22787.method_1507(new SettingsScreen(this)); return true;
        }
        // 私聊（顶栏右上）
        if (pmW0 > 0 && mx >= pmX && mx <= pmX + pmW0 && my >= pmY && my <= pmY + 14) {
            if (Session.isLoggedIn()) field_22787.method_1507(new MessagesScreen(this));
            else field_22787.method_1507(new LoginScreen(this));
            return true;
        }
        // 模组更新提示徽章
        if (updBadgeW > 0 && mx >= updBadgeX && mx <= updBadgeX + updBadgeW && my >= updBadgeY && my <= updBadgeY + 14) {
            UpdateCheck.openDownload();
            return true;
        }
        // 通知（顶栏右上）→ 跳「我的」页
        if (bellW0 > 0 && mx >= bellX && mx <= bellX + bellW0 && my >= bellY && my <= bellY + 14) {
            // The notice button goes to tab 2, whose render then marks unread notices read.
            tab = 2; scroll = 0; savePrefs(); return true;
        }
        // Admin-only shortcut → full management hub
        if (adminW > 0 && mx >= adminX && mx <= adminX + adminW
                && my >= adminY && my <= adminY + 14) {
            field_22787.method_1507(new AdminHubScreen(this));
            return true;
        }
        for (Hit h : hits) {
            if (h.inside(mx, my)) {
                onAction(h.id);
                return true;
            }
        }
        // tabs
        int tx = 8;
        for (int i = 0; i < TABS.length; i++) {
            if (mx >= tx && mx <= tx + tabW && my >= 28 && my <= 49) {
                if (tab != i) {
                    tab = i;
                    scroll = 0;
                    savePrefs();   // 记住上次打开的标签页
                }
                return true;
            }
            tx += tabW + 4;
        }
        // task list rows
        if (my >= listTop && my <= listBottom && tab == 0) {
            // 右侧预览拦截点击
            if (split && mx > listRight()) {
                if (panel.click(mx, my, this)) return true;
                return false;
            }
            int idx = (int) ((my - listTop + scroll) / rowStep);
            List<Task> list = visibleCached();
            if (idx >= 0 && idx < list.size()) {
                Task t = list.get(idx);
                // A wide window shows the task in the preview; otherwise it opens the detail
                // screen.
                if (split) {
                    selId = t.id;
                    panel.setTask(t);
                } else {
                    field_22787.method_1507(new TaskDetailScreen(this, t));
                }
                return true;
            }
        }
        // 公告管理（公告页顶部按钮）
        if (tab == 4 && annAdminW > 0 && mx >= annAdminX && mx <= annAdminX + annAdminW
                && my >= annAdminY && my <= annAdminY + 12) {
            field_22787.method_1507(Session.isAdminLoggedIn()
                    ? new AnnouncementAdminScreen(this) : new AdminLoginScreen(this));
            return true;
        }
        // "站内通知"标题行 → 折叠/展开（整行可点）
        if (tab == 2 && my >= noticeAnchorY - 2 && my <= noticeAnchorY + 12
                && mx >= 10 && mx <= field_22789 - 10) {
            GuildConfig c = GuildConfig.get();
            c.noticesCollapsed = !c.noticesCollapsed;
            GuildConfig.save();
            return true;
        }
        // 待支付奖励 → 点击把该笔重新发起 pay 命令
        if (tab == 2 && !payHits.isEmpty()) {
            // Resends the payment by passing "pay <to> <amount>" to method_45730 for the entry
            // whose taskId matches the row. The entry stays in PendingPay; a Throwable only
            // changes the status line.
            for (int[] ph : payHits) {
                if (mx >= ph[0] && mx <= ph[0] + ph[2] && my >= ph[1] && my <= ph[1] + ph[3]) {
                    for (PendingPay.Entry pe : PendingPay.all()) {
                        if (pe.taskId != ph[4]) continue;
                        try {
                            field_22787.field_1724.field_3944.method_45730("pay " + pe.to + " " + pe.amount);
                            setStatus("已重新尝试支付 " + pe.amount + " → " + pe.to, Theme.GOLD);
                        } catch (Throwable t) {
                            setStatus("支付命令发送失败", Theme.RED);
                        }
                        break;
                    }
                    return true;
                }
            }
        }
        // 「我的」页「我接取的任务」行 → 打开该任务详情
        if (tab == 2 && !myTaskHits.isEmpty()) {
            // Opens detail only if the task is still in the loaded list; the click is consumed
            // either way.
            for (int[] mh : myTaskHits) {
                if (mx >= mh[0] && mx <= mh[0] + mh[2] && my >= mh[1] && my <= mh[1] + mh[3]) {
                    Task found = null;
                    for (Task t : tasks) if (t.id == mh[4]) { found = t; break; }
                    if (found != null) field_22787.method_1507(new TaskDetailScreen(this, found));
                    return true;
                }
            }
        }
        // 「我的」页「设置」按钮
        if (tab == 2 && setW > 0 && mx >= setX && mx <= setX + setW
                && my >= setY && my <= setY + 12) {
            field_22787.method_1507(new SettingsScreen(this));
            return true;
        }
        // 「我的」页「私信」按钮
        if (tab == 2 && msgW > 0 && mx >= msgX && mx <= msgX + msgW
                && my >= msgY && my <= msgY + 12) {
            field_22787.method_1507(new MessagesScreen(this));
            return true;
        }
        // 「我的」页「钱包」按钮
        if (tab == 2 && walletW > 0 && mx >= walletX && mx <= walletX + walletW
                && my >= walletY && my <= walletY + 12) {
            field_22787.method_1507(new MoneyScreen(this));
            return true;
        }
        // 「我的」页「福利兑换」按钮
        if (tab == 2 && shopW > 0 && Session.isLoggedIn() && mx >= shopX && mx <= shopX + shopW
                && my >= shopY && my <= shopY + 12) {
            field_22787.method_1507(new ShopScreen(this));
            return true;
        }
        // 「我的」页「编辑资料」按钮
        if (tab == 2 && profileW > 0 && Session.isLoggedIn() && mx >= profileX && mx <= profileX + profileW
                && my >= profileY && my <= profileY + 12) {
            field_22787.method_1507(new ProfileScreen(this));
            return true;
        }
        // 「我的」页「全部已读」按钮
        if (tab == 2 && readAllW > 0 && unreadNotices() > 0
                && my >= readAllY && my <= readAllY + 12
                && mx >= readAllX && mx <= readAllX + readAllW) {
            markNoticesRead();
            setStatus("已将全部通知标为已读", Theme.DIM);
            return true;
        }
        // 「我的」页「站内通知」行 → 打开对应任务详情
        if (my >= listTop && my <= listBottom && tab == 2 && Session.isLoggedIn()
                && !GuildConfig.get().noticesCollapsed) {
            int ny = noticeAnchorY + 14;  // "站内通知" header 下方第一行
            int idx = (int) ((my - ny) / NOTICE_STEP);
            if (idx >= 0 && idx < notices.size()) {
                int rowY = ny + idx * NOTICE_STEP;
                if (my >= rowY && my <= rowY + NOTICE_STEP - 6) {
                    Notice nt = notices.get(idx);
                    Task target = null;
                    for (Task t : tasks) if (t.id == nt.taskId) { target = t; break; }
                    if (target != null) field_22787.method_1507(new TaskDetailScreen(this, target));
                    else setStatus("该通知对应的任务已不存在", Theme.DIM2);
                    return true;
                }
            }
        }
        // country sub-tabs
        if (tab == 1 && my >= listTop && my < listTop + 16) {
            int cx = 10;
            for (int i = 0; i < C_MODE_LABELS.length; i++) {
                int w = field_22793.method_1727(C_MODE_LABELS[i]) + 12;
                if (mx >= cx && mx <= cx + w) { cMode = i; scroll = 0; return true; }
                cx += w + 4;
            }
            int sbw = field_22793.method_1727("排序:" + C_SORT_LABELS[cSort]) + 12;
            if (mx >= cx && mx <= cx + sbw) { cSort = (cSort + 1) % C_SORT_LABELS.length; scroll = 0; return true; }
            cx += sbw + 4;
            String exLbl = expandedCountries.isEmpty() ? "全部展开" : "全部收起";
            int ebw = field_22793.method_1727(exLbl) + 12;
            if (mx >= cx && mx <= cx + ebw) {
                if (expandedCountries.isEmpty()) { for (Country c : tags.countries) expandedCountries.add(c.name); }
                else expandedCountries.clear();
                scroll = 0; return true;
            }
            return false;
        }
        // country accordion (遍历展开后的行，已含滚动偏移)
        if (my >= countryTop && my <= listBottom && tab == 1) {
            for (CRow r : countryRows()) {
                if (my < r.y() || my > r.y() + r.h()) continue;
                Country c = r.c();
                if (r.header()) {
                    // 可管理国家的「任命」入口：点它直接进任命面板
                    int mbw = Session.canManage(c.name) ? field_22793.method_1727("任命") + 12 : 0;
                    if (mbw > 0) {
                        int mbx = field_22789 - 14 - mbw;
                        if (mx >= mbx && mx <= mbx + mbw) {
                            field_22787.method_1507(new CountryAdminsScreen(this, c));
                            return true;
                        }
                    }
                    if (expandedCountries.contains(c.name)) expandedCountries.remove(c.name);
                    else expandedCountries.add(c.name);
                    return true;
                }
                if (r.t() != null) {
                    // 点击任务行：宽窗切到任务页右侧预览，否则打开详情
                    Task t = r.t();
                    if (split) { selId = t.id; panel.setTask(t); tab = 0; scroll = 0; }
                    else field_22787.method_1507(new TaskDetailScreen(this, t));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onScrollVirtual(double mx, double my, double sy) {
        // With the preview shown, wheel events over it go to the panel. Otherwise each wheel unit
        // moves the list 26 px, clamped, and events outside the list band are not handled.
        if (split && tab == 0 && mx > listRight() && my >= listTop && my <= listBottom) {
            return panel.scroll(sy);
        }
        double max = maxScroll();
        if (max <= 0 || my < listTop || my > listBottom) return false;
        scroll = Math.max(0, Math.min(max, scroll - sy * 26));
        return true;
    }

    // ----------------------------------------------------------------- polling

    /** One tick ≈ 50 ms; poll interval from config (syncSeconds) */
    @Override
    public void method_25393() {
        super.method_25393();
        // Interval in ticks = syncSeconds × 20 (at least 1 s). Consecutive poll failures multiply
        // it by 1, 2, 4 or 8: with syncSeconds = 5, two failures turn 100 ticks into 400.
        int n = Math.max(1, GuildConfig.get().syncSeconds) * 20;
        // Failure backoff: every consecutive failure doubles the interval (max ×8)
        int mul = 1 << Math.min(pollFailures, 3);
        int nEff = n * mul;
        fastTicks++;
        slowTicks++;
        meTicks++;
        deadlineTicks++;
        // Fast: one lightweight task snapshot → only enqueue a full refresh on change
        if (fastTicks >= nEff) {
            fastTicks = 0;
            // The cheap poll is skipped while a full refresh or another poll is still pending.
            if (!loading && !polling && !inflight) pollTasks();
        }
        // Deadline check every 200 ticks (~10s)
        if (deadlineTicks >= 200) {
            deadlineTicks = 0;
            // Deadline.check runs every 200 ticks on the current tasks; a true result plays the
            // ping.
            if (Deadline.check(tasks)) playPing();
        }
        // /api/me refresh every 200 ticks (~10s) while logged in
        if (meTicks >= 200) {
            meTicks = 0;
            if (Session.isLoggedIn()) Session.refreshFromServer();
        }
        // Slow safety net: 15× interval full reload (announcements/leaderboard/me/tags…)
        if (slowTicks >= nEff * 15) {
            slowTicks = 0;
            if (!loading) refresh();
        }
    }

    /**
     * Fetches the task list and compares its signature with lastSig; only a difference triggers a
     * forced full refresh. Failures raise pollFailures up to 4, and a success resets it.
     */
    private void pollTasks() {
        polling = true;
        Api.get("/api/tasks", r -> {
            polling = false;
            if (!r.ok) {
                pollFailures = Math.min(pollFailures + 1, 4);
                return;
            }
            pollFailures = 0; // 成功即清零，恢复正常拉取
            List<Task> loaded = new ArrayList<>();
            for (JsonElement e : r.array("tasks")) {
                if (e.isJsonObject()) loaded.add(Task.from(e.getAsJsonObject()));
            }
            String sig = signature(loaded);
            if (sig.equals(lastSig)) return;
            // 有变化：记新签名，若有新 id 给提示，再触发全量刷新
            lastSig = sig;
            int newMax = maxId(loaded);
            // New ids play a sound and voice alert, but only once some ids are already known
            // (lastMaxTaskId > 0); any other change just reports an update.
            if (newMax > lastMaxTaskId && lastMaxTaskId > 0) {
                playPing();
                VoiceAlert.newTask();
                setStatus("有新任务发布！正在同步…", Theme.GOLD_LIGHT);
            } else {
                setStatus("检测到更新，正在同步…", Theme.GOLD);
            }
            refresh(true);
        });
    }

    private static int maxId(List<Task> list) {
        // Returns 0 for an empty list, which pollTasks never treats as newer.
        int mx = 0;
        for (Task t : list) if (t.id > mx) mx = t.id;
        return mx;
    }

    private static String signature(List<Task> list) {
        // Count followed by id, status, accepter, contribution, title, level, deadline and reward
        // for each task in list order. A change in any of these, or in the order, alters the
        // string; changes to other fields do not.
        StringBuilder sb = new StringBuilder();
        sb.append(list.size());
        for (Task t : list) {
            sb.append('|').append(t.id).append(':').append(t.status).append(':')
                    .append(t.accepter).append(':').append(t.contribAmount).append(':')
                    .append(t.title).append(':').append(t.level).append(':')
                    .append(t.deadline).append(':').append(t.reward);
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------- prefs

    private boolean prefsRestored;

    /** 恢复上次打开的标签页和任务筛选/排序/归档开关 */
    private void restorePrefs() {
        // Reads config only on the first call for this instance, so later initVirtual calls keep
        // the filters already in memory.
        if (prefsRestored) return;
        prefsRestored = true;
        GuildConfig c = GuildConfig.get();
        tab = Math.max(0, Math.min(TABS.length - 1, c.prefTab));
        fStatus = emptyToAll(c.prefStatus);
        fCountry = emptyToAll(c.prefCountry);
        fCategory = emptyToAll(c.prefCategory);
        fLevel = emptyToAll(c.prefLevel);
        fMine = emptyToAll(c.prefMine);
        sortMode = Math.max(0, Math.min(SORT_LABELS.length - 1, c.prefSort));
        showArchived = c.showArchived;
    }

    /**
     * Maps null or "" to the "全部" sentinel, which is how cleared prefs are stored on disk.
     */
    private static String emptyToAll(String s) { return s == null || s.isEmpty() ? "全部" : s; }

    /** 记住当前标签页 / 筛选 / 排序 / 归档开关（切换或改筛选时立刻落盘） */
    private void savePrefs() {
        // Writes tab, filters, sort and archive toggle and saves at once; tab switches, filter
        // changes and closing all call it.
        GuildConfig c = GuildConfig.get();
        c.prefTab = tab;
        c.prefStatus = fStatus;
        c.prefCountry = fCountry;
        c.prefCategory = fCategory;
        c.prefLevel = fLevel;
        c.prefMine = fMine;
        c.prefSort = sortMode;
        c.showArchived = showArchived;
        GuildConfig.save();
    }

    private void playPing() {
        // Respects the newTaskSound setting; any Throwable while playing is swallowed.
        if (!GuildConfig.get().newTaskSound) return;
        try {
            field_22787.method_1483().method_4873(
                    class_1109.method_4758(class_3417.field_14627, 0.6F));
        } catch (Throwable ignored) { }
    }

    /** 右键快速接取（含登录/待接取/非发布人守卫，成功后打开给发布人的私聊） */
    private void quickClaim(Task t) {
        // Checks login, "待接取" status and that the user is not the issuer before posting the claim.
        // On success it notifies, pings, force-refreshes and opens a prefilled message to the
        // issuer when one is known.
        if (!Session.isLoggedIn()) { setStatus("请先登录后再接取任务", Theme.RED); return; }
        if (!"待接取".equals(t.status)) { setStatus("该任务当前不可接取（" + t.status + "）", Theme.DIM2); return; }
        if (t.issuedBy(Session.name)) { setStatus("不能接取自己发布的任务", Theme.RED); return; }
        setStatus("正在接取 #" + t.id + "…", Theme.GOLD);
        Api.post("/api/tasks/" + t.id + "/claim", new JsonObject(), r -> {
            if (r.ok) {
                notify("已接取：" + t.title + "（可私聊发布人沟通）", Theme.GREEN);
                playPing();
                refresh(true);
                if (!t.issuer.isEmpty()) openCompose(t.issuer, "我接取了任务 #" + t.id + "《" + t.title + "》，有问题随时沟通～");
            } else setStatus(r.message(), Theme.RED);
        });
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // 搜索框在焦点里时输入优先
        if (search != null && search.method_25370()) return super.method_25404(input);
        int key = input.comp_4795();
        // Task-tab row navigation (select row, keep scroll in view)
        if ((key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) && tab == 0) { // up / down
            var vis = visibleCached();
            if (!vis.isEmpty()) {
                int d = key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
                navIndex = Math.max(0, Math.min(vis.size() - 1, navIndex + d));
                selId = vis.get(navIndex).id;
                int itemY = navIndex * rowStep;
                int view = listBottom - listTop;
                if (itemY < scroll) scroll = itemY;
                else if (itemY + rowStep > scroll + view) scroll = itemY + rowStep - view;
                return true;
            }
        }
        // Enter → 打开当前行；空格 → 快速接取当前行
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) && tab == 0) {
            var vis = visibleCached();
            if (navIndex >= 0 && navIndex < vis.size()) {
                Task t = vis.get(navIndex);
                if (key == GLFW.GLFW_KEY_SPACE) { quickClaim(t); return true; }
                selId = t.id;
                if (split) { panel.setTask(t); }
                else field_22787.method_1507(new TaskDetailScreen(this, t));
                return true;
            }
        }
        // ← → 切换标签页
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) { // left / right
            // Adding TABS.length - 1 is a modular step back, so left from tab 0 wraps to tab 4 and
            // right from tab 4 wraps to tab 0.
            tab = (tab + (key == GLFW.GLFW_KEY_RIGHT ? 1 : TABS.length - 1)) % TABS.length;
            scroll = 0;
            savePrefs();
            return true;
        }
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) { // up / down — otherwise scroll the list
            if (tab == 0) {
                var vis = visibleCached();
                if (!vis.isEmpty()) {
                    int d = key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
                    navIndex = Math.max(0, Math.min(vis.size() - 1, navIndex < 0 ? 0 : navIndex + d));
                    double itemY = navIndex * rowStep;
                    double view = listBottom - listTop;
                    if (itemY < scroll) scroll = itemY;
                    else if (itemY + rowStep > scroll + view) scroll = itemY + rowStep - view;
                    scroll = Math.max(0, Math.min(maxScroll(), scroll));
                    return true;
                }
            }
            // Other tabs, or an empty task list, scroll by 26 px per key press, clamped to the
            // scroll range.
            int amt = key == GLFW.GLFW_KEY_DOWN ? 26 : -26;
            scroll = Math.max(0, Math.min(maxScroll(), scroll + amt));
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter — open currently-navigated task detail
            if (tab == 0 && navIndex >= 0) {
                var vis = visibleCached();
                if (navIndex < vis.size()) {
                    Task t = vis.get(navIndex);
                    if (split) { selId = t.id; panel.setTask(t); }
                    else field_22787.method_1507(new TaskDetailScreen(this, t));
                    return true;
                }
            }
        }
        // R refresh, F filter (match bottom button behavior)
        if (key == GLFW.GLFW_KEY_R) {
            refresh(true);
            return true;
        }
        if (key == GLFW.GLFW_KEY_F) {
            field_22787.method_1507(new FilterScreen(this, tags));
            return true;
        }
        if (key == GLFW.GLFW_KEY_M) { // M 功能菜单
            field_22787.method_1507(new MenuScreen(this));
            return true;
        }
        return super.method_25404(input);
    }

    public void method_25419() {
        // Saves the current tab and filters before handing parent to method_1507.
        savePrefs();   // ensure the current tab/filters are persisted on close
        field_22787.method_1507(parent);
    }
}
