/*
 * Shows the market as a filterable, paged grid of goods cards, with a detail table of every quote
 * for one good. In server mode, initVirtual reads the on-disk grouped cache, then either fetches
 * the full table or runs a light signature probe. The probe repeats every four minutes from
 * renderVirtual and merges deltas into serverGrouped. Each frame rebuilds rowHits, catHits and
 * detailVHits, and onClickVirtual maps clicks through them, so clicks always use the last drawn
 * layout. dataVer and drawnVer are version stamps that tell the filter and count caches when to
 * recompute.
 */
package com.daldavik.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.GuildConfig;
import com.daldavik.ShopLog;
import com.daldavik.Toasts;

import java.util.ArrayList;

import net.minecraft.class_156;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/** 市场行情（全服版）：商品数据来自服务器，支持分类/字母筛选与分页 */
public class ShopMarketScreen extends ScaledScreen {
    /**
     * Screen restored by the back button (when not in detail mode) and by method_25419.
     */
    private final class_437 parent;
    /**
     * Set in initVirtual from the window size; listTop and listBottom bound the clipped card and
     * row area, and the rows-per-page maths.
     */
    private int pX, pY, pW, pH, listTop, listBottom;
    /**
     * drawnVer is the local-mode reload key compared in renderVirtual; handlers set it to -1 to
     * force a fresh ShopLog read on the next frame.
     */
    private class_342 search; private String query = ""; private int drawnVer=-1;

    // 详情
    private boolean detailMode; private String detailGoods="";
    /**
     * Local-mode grouped goods, refilled from ShopLog.grouped(query) when the drawnVer key
     * changes.
     */
    private java.util.List<ShopLog.Grouped> goodsRows = new ArrayList<>();
    /**
     * Quotes for detailGoods; it is replaced with a new list rather than edited, which is what
     * lets loadEntryFilter notice a change by identity.
     */
    private java.util.List<ShopLog.Entry> entryRows = new ArrayList<>();
    /**
     * The fifth value encodes the target: 5000+i is a server card, 0..n a local card, -1-i a
     * coordinate cell and -1000-i a port cell of rowsShownAll entry i.
     */
    private final java.util.List<int[]> rowHits = new ArrayList<>(); // {x,y,w,h,index}

    // 港口（来自官网 /api/ports）：名字 + 坐标，用来给每条价格标最近的港口
    private static final class Port { String name; int x, z; }
    /**
     * Static, so every instance of this screen shares one port list and its fetch time.
     */
    private static java.util.List<Port> PORTS = new java.util.ArrayList<>();
    private static long portsAt = 0;
    /**
     * Hit rectangles recorded while drawing and read back in onClickVirtual.
     */
    private int webBtnX,webBtnY,webBtnW, scanToggleX,scanToggleY,scanToggleW;
    private boolean serverMode; // true=全服版
    /**
     * loading blocks non-forced refreshes and probe starts; lastServerFetch only records the time
     * of the last refresh call.
     */
    private boolean loading; private long lastServerFetch;
    private boolean serverLoading; // 全量加载中（给清晰反馈，免得像没反应）

    // 拉港口坐标：10 分钟内且已有数据就不重拉
    private void loadPorts(){
        // The ten-minute skip applies only while PORTS is non-empty, so an empty list is
        // re-requested on every call.
        if(System.currentTimeMillis()-portsAt<600_000L && !PORTS.isEmpty()) return;
        // Stamped before the request, so screen rebuilds inside the window don't send duplicate
        // requests once data has arrived.
        portsAt=System.currentTimeMillis();
        Api.get("/api/ports", r->{
            // A failed reply keeps whatever list was there before.
            if(!r.ok) return;
            java.util.List<Port> list=new java.util.ArrayList<>();
            for(JsonElement el:r.array("ports")){ if(!el.isJsonObject()) continue;
                JsonObject o=el.getAsJsonObject();
                Port p=new Port();
                p.name=o.has("name")?o.get("name").getAsString():"";
                p.x=o.has("x")?o.get("x").getAsInt():0;
                p.z=o.has("z")?o.get("z").getAsInt():0;
                // Entries without a name are dropped; missing x or z default to 0.
                if(!p.name.isEmpty()) list.add(p); }
            // Swapped in as a whole new list, so readers see either the old or the new list, never
            // a half-filled one.
            PORTS=list;
        });
    }
    // 最近港口：「名字 距离m」，没有港口数据返回空串
    private String nearestPort(int x,int z){
        Port best=null; double bd=Double.MAX_VALUE;
        // Straight-line distance on the x/z plane; on a tie the earlier port wins. Example: port
        // at (100,0) and point (0,0) give 100.0.
        for(Port p:PORTS){ double d=Math.hypot(p.x-x,p.z-z); if(d<bd){ bd=d; best=p; } }
        if(best==null) return "";
        // The cast truncates, so 123.9 becomes "123m"; the click handler strips this " NNNm"
        // suffix to copy only the name.
        return best.name+" "+(long)bd+"m";
    }

    private long lastQueryAt = 0; // 最后一次输入的时间
    /**
     * Server-mode table; a full fetch replaces it and mergeDelta rebuilds it, and each of these
     * bumps dataVer.
     */
    private java.util.List<ShopLog.Grouped> serverGrouped = new ArrayList<>();

    // 增量同步探测
    private static final long PROBE_MS = 240_000L;
    private boolean probing; private long lastProbeAt;
    /**
     * Signature seen by a probe; it is written to GuildConfig only after the full fetch it
     * triggered succeeds.
     */
    private String pendingSig;

    // 详情筛选 + 格子卡片网格（分类/字母/页码）
    private int detailKind=0; private String letterSel="";
    /**
     * shownCache holds the filtered, sorted server list for the key
     * query|catIdx|letterSel|dataVer, so an unchanged frame skips filtering and sorting.
     */
    private java.util.List<ShopLog.Grouped> shownCache; private String shownCacheKey; private int dataVer;
    private java.util.Map<String,Integer> letterCounts; private int letterCountsVer=-1; // 字母计数缓存，免得每页每格扫全表
    /**
     * Counts goods per first letter in serverGrouped. The map is rebuilt only when dataVer has
     * moved, so each chip reads it instead of scanning the table.
     */
    private int letterCount(String L){
        // 任何异常都不能炸进渲染帧，统一降级成 -1（不带计数、不变灰）
        try{
            // The counts are rebuilt whenever serverGrouped is replaced or merged (dataVer).
            if(letterCounts==null||letterCountsVer!=dataVer){ letterCountsVer=dataVer;
                // Keys are whatever ItemIcons.firstLetter returns for each good, counted with a
                // null-safe increment.
                java.util.Map<String,Integer> m=new java.util.HashMap<>(); for(ShopLog.Grouped g:serverGrouped){ String fl=ItemIcons.firstLetter(g.goods); Integer c=m.get(fl); m.put(fl, c==null?1:c+1);} letterCounts=m; }
            Integer c=letterCounts.get(L); return c==null?0:c;
        }catch(Throwable ignored){ return -1; }
    }
    private static final String[] CATS={"全部","方块","食物","工具·武器","材料","其它"};
    /**
     * "#" sits at index 0; chip hit codes are 100 plus the index into this array.
     */
    private static final String[] LETTERS={"#","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    private int catIdx=0;
    private boolean needRebuild; // 切换分类后重建控件，刷新按钮选中态
    private double gridScroll;
    // 当前页码
    private int page=0;
    private double serverScroll;
    private String serverQuery="";

    public ShopMarketScreen(class_437 parent){ super(class_2561.method_43470("市场行情")); this.parent=parent; }
    /**
     * Lays out the panel and widgets. It runs on first open and again after each category rebuild,
     * so the data setup below must not reset state that is already loaded.
     */
    @Override protected void initVirtual(){
        // Example: width 400 gives pW = min(540, max(280, 376)) = 376 and pX = (400-376)/2 = 12.
        pW = Math.min(540, Math.max(280, field_22789-24)); // 按宽度自适应
        pH = Math.min(380, Math.max(240, field_22790-12));
        pX = (field_22789-pW)/2; pY = (field_22790-pH)/2;
        // 全服商品表常驻本地文件：先读盘秒开，要最新点「刷新行情」
        loadPorts(); // 拉港口坐标（带缓存）
        // search is null only before the first layout, so a rebuild keeps whatever data source the
        // user picked.
        if(search==null) serverMode=true; // 首次打开默认全服版，重建控件不改数据源
        // The disk cache is read only while the table is empty; dataVer++ invalidates the filter
        // and letter-count caches.
        if(serverGrouped.isEmpty()){ java.util.List<ShopLog.Grouped> disk=ShopLog.loadGroupedCache(); if(!disk.isEmpty()){ serverGrouped=disk; dataVer++; } }
        // With no data at all a forced full fetch runs; otherwise only the signature probe decides
        // whether anything is re-fetched.
        if(serverGrouped.isEmpty()) refreshServer(true); else probeStats(); // 已有盘上的就只轻量探一下（变了才拉全表）
        // Example: pH = 380 leaves a 198-pixel-tall list area.
        listTop = pY+100; listBottom = pY+pH-82;
        search = new ChromeEditBox(field_22793, pX+14, pY+26, pW-28, 18, class_2561.method_43470("搜索"));
        search.method_47404(class_2561.method_43470("搜商品名或店主"));
        // Restores the typed text after a rebuild, because the edit box is recreated.
        search.method_1852(query);
        // Any edit leaves detail mode; drawnVer = -1 makes local mode re-query on the next frame.
        search.method_1863(s -> { query=s; lastQueryAt=System.currentTimeMillis(); drawnVer=-1; detailMode=false; });
        method_37063(search);
        // 分页：上页/下页/首页/末页
        method_37063(new ChromeButton(pX+12,pY+pH-54,62,18,"◀ 上页",false,()->{page=Math.max(0,page-1);drawnVer=-1;}));
        // Incremented without an upper bound; renderGoodsList and renderServerGoods pull it back
        // to pages-1.
        method_37063(new ChromeButton(pX+80,pY+pH-54,62,18,"下页 ▶",false,()->{page++;drawnVer=-1;}));
        method_37063(new ChromeButton(pX+148,pY+pH-54,62,18,"首页",false,()->{page=0;drawnVer=-1;}));
        method_37063(new ChromeButton(pX+216,pY+pH-54,62,18,"末页",false,()->{page=9999;drawnVer=-1;})); // 夹到实际末页
        // Added only when its right edge stays 8 pixels inside the panel.
        if(pX+284+78<=pX+pW-8) method_37063(new ChromeButton(pX+284,pY+pH-54,78,18,"刷新行情",false,()->{page=0;refreshServer(true);drawnVer=-1;})); // 强制重拉
        // In detail mode the first press only returns to the grid; a second press leaves the
        // screen.
        method_37063(new ChromeButton(pX+12,pY+pH-28,78,20,"← 返回",false, ()->{ if(detailMode) detailMode=false; else field_22787.method_1507(parent); }));
        // 统计按钮：弹出市场全量统计覆盖层（供货/热门/均价）
        int statX=pX+pW-90-72-6;
        // 切换数据源（放得下才给）
        if(pX+96+78+6<=statX) method_37063(new ChromeButton(pX+96,pY+pH-28,78,20,"全服比价",false, ()->{ serverMode=!serverMode; detailMode=false; refreshServer(true); drawnVer=-1; }));
        // Opening the overlay clears stats and fetches anew; the callback stores the result even
        // if the overlay has been closed meanwhile.
        method_37063(new ChromeButton(statX,pY+pH-28,66,20,"统计",false, ()->{ statsOpen=!statsOpen; if(statsOpen){ statsLoading=true; stats=null; ShopLog.fetchStats(s->{ stats=s; statsLoading=false; drawnVer=-1; }); } }));
        int x2=pX+8;
        // Buttons are laid out left to right and stop at the first one that would pass pX+pW-10,
        // so a narrow panel shows only the leading categories.
        for(int i=0;i<CATS.length;i++){ final int ii=i; int w=field_22793.method_1727(CATS[i])+14; if(x2+w>pX+pW-10) break;
            // needRebuild makes the next frame recreate the buttons so the selected state follows
            // catIdx.
            method_37063(new ChromeButton(x2,pY+50,w,15,CATS[i],catIdx==i,()->{catIdx=ii;gridScroll=0;drawnVer=-1;needRebuild=true;})); x2+=w+4; }
        // 字母快筛行直接画成可点 chip（见 drawFilterChips）
    }

    private void refreshServer(){ refreshServer(false); }

    // 拉全服行情（不带query=全量，客户端筛）。force=强制出网，否则只记时间
    private void refreshServer(boolean force){
        // Does nothing outside server mode, and a non-forced call does nothing while a fetch is
        // running.
        if(!serverMode) return; if(loading && !force) return;
        lastServerFetch=System.currentTimeMillis();
        // A non-forced call only records the time.
        if(!force) return;
        // 主路拉分组表；拿不到再降级全量。query 只在客户端做精确匹配过滤
        final String reqQ=query; serverQuery=reqQ; loading=true; serverLoading=true;
        // An empty goods name requests the whole grouped table; a null reply means the grouped
        // endpoint failed.
        ShopLog.fetchGrouped("", gv->{
            if(gv==null){ // 分组表拿不到 → 降级全量端点
                // Fallback: fetch all entries and group them locally; no cache save or baseline
                // update happens on this path.
                ShopLog.searchServer("", entries->{ serverGrouped=ShopLog.groupOf(entries, ""); dataVer++; loading=false; serverLoading=false; drawnVer=-1; });
                return;
            }
            // 把全服商品表落盘本地（下次直接读盘秒开）
            serverGrouped=gv; dataVer++; loading=false; serverLoading=false; drawnVer=-1;
            // Saved off the render thread; gv is the same list just assigned, and an empty reply
            // is not written over the disk cache.
            if(!gv.isEmpty()) java.util.concurrent.CompletableFuture.runAsync(()->ShopLog.saveGroupedCache(gv));
            // 记下全量基线，让轻量探测只抓「基线之后」的增量
            GuildConfig gc=GuildConfig.get();
            // lastMaxTs and lastShops become the baseline that fetchDelta later starts from; zero
            // values leave the old baseline alone.
            if(ShopLog.lastMaxTs>0) gc.shopTs=ShopLog.lastMaxTs;
            if(ShopLog.lastShops>0) gc.shopShops=ShopLog.lastShops;
            // A signature is stored only here, after a successful full fetch, so a failed fetch
            // makes the next probe try again.
            if(pendingSig!=null){ gc.shopSig=pendingSig; pendingSig=null; }
            GuildConfig.save();
        });
    }

    @Override protected void renderBackgroundVirtual(class_332 g,int mouseX,int mouseY,float pt){
        Chrome.background(g,field_22789,field_22790); Chrome.panel(g,pX,pY,pX+pW,pY+pH);
    }
    /**
     * Per frame: apply any pending rebuild, draw widgets and chips, the title, and the local-mode
     * reload check, then the probe timer, the active list and, last, the stats overlay on top.
     */
    @Override protected void renderVirtual(class_332 g,int mx,int my,float pt){
        // Done before super.renderVirtual so the recreated buttons are drawn in this same frame.
        if(needRebuild){ needRebuild=false; method_37067(); initVirtual(); }
        super.renderVirtual(g,mx,my,pt);
        // Cleared before any list is drawn; every renderer adds the hit areas of what it actually
        // drew.
        rowHits.clear();
        if(detailMode){ drawDetailChips(g,mx,my); } else { drawFilterChips(g,mx,my); }
        String t = detailMode ? "「"+detailGoods+"」全部报价（"+entryRows.size()+"）"
            : serverMode ? ((query!=null&&!query.trim().isEmpty())?("精确匹配「"+query.trim()+"」"+cacheAgeLabel()):("全服比价（"+serverGrouped.size()+" 种）"+cacheAgeLabel()))
            : "市场行情 · 商品 "+goodsRows.size()+" 种（滚轮翻页）";
        g.method_51433(field_22793,t,pX+14,pY+8,Theme.GOLD_LIGHT,false);
        // 官网按钮：一键用浏览器打开
        String wl="官网更新 ↗"; int ww=field_22793.method_1727(wl)+12, wbx=pX+pW-14-ww;
        // Hover test over the same box the click handler uses (pY+6 to pY+20).
        boolean wh=mx>=wbx&&mx<=wbx+ww&&my>=pY+6&&my<=pY+20;
        Chrome.pill(g,wbx,pY+6,wbx+ww,pY+20,wh?Theme.PILL_SOFT_H:Theme.PILL_SOFT);
        g.method_51433(field_22793,wl,wbx+6,pY+9,Theme.GOLD_LIGHT,false);
        if(wh&&GuildConfig.get().uiOpacity>0);
        // Recorded each frame so the click handler follows the current width of the label.
        webBtnX=wbx; webBtnY=pY+6; webBtnW=ww; // 记命中，点击处理里接
        // The loading label starts 12 pixels after the title as trimmed to pW-200 and is itself
        // trimmed to end 10 pixels before the web button.
        if(serverMode && loading){ String ld="查询中…"; int lx=pX+14+field_22793.method_1727(Text.trim(field_22793,t,pW-200))+12; int lw=Math.max(40, webBtnX-10-lx); g.method_51433(field_22793,Text.trim(field_22793,ld,lw),lx,pY+8,Theme.DIM2,false); }
        if(!serverMode){
            // Local-mode change key combining the log version, query, category, letter and detail
            // good; server mode never uses it.
            int v=ShopLog.version()*31+query.hashCode()+(detailMode?7:0)+(catIdx*991)+letterSel.hashCode()+(detailMode?detailGoods.hashCode():0);
            if(v!=drawnVer){ drawnVer=v;
                // In local mode detail rows come from ShopLog.ofGoods without a network call.
                if(detailMode) entryRows=ShopLog.ofGoods(detailGoods); else goodsRows=ShopLog.grouped(query); }
        }
        // Runs only when idle (no fetch, no probe in flight) and at least PROBE_MS after the last
        // probe.
        if(serverMode && !loading && !probing && System.currentTimeMillis()-lastProbeAt>PROBE_MS) probeStats(); // 低频探测：每4分钟戳一下抓新变化
        if(detailMode) renderEntryList(g,mx,my);
        else if(serverMode) renderServerGoods(g,mx,my);
        else renderGoodsList(g,mx,my);
        if(statsOpen) drawStatsOverlay(g,mx,my);
    }

    // 统计覆盖层：市场全量 供货/状态/Top/均价
    private void drawStatsOverlay(class_332 g,int mx,int my){
        // Example: pW = 540 and pH = 380 give a 440 x 340 box centred in the panel.
        int sw=Math.min(440, pW-30), sh=Math.min(pH-30, 340), sx=pX+(pW-sw)/2, sy=pY+(pH-sh)/2;
        Chrome.panel(g,sx,sy,sx+sw,sy+sh);
        g.method_51433(field_22793,"市场全量统计",sx+14,sy+10,Theme.GOLD_LIGHT,false);
        String cl="✕"; int ccx=sx+sw-24, ccy=sy+8;
        boolean nh=mx>=ccx-4&&mx<=ccx+16&&my>=ccy-4&&my<=ccy+14;
        // Stored as {x, y, w, h}, which is what the first check in onClickVirtual reads.
        statsCloseHit=new int[]{ccx-4,ccy-4,24,18};
        Chrome.pill(g,ccx-4,ccy-4,ccx+16,ccy+14,nh?Theme.PILL_SOFT_H:Theme.PILL_SOFT);
        g.method_51433(field_22793,cl,ccx,ccy+1,nh?Theme.WHITE:Theme.DIM,false);
        int lx=sx+14, ly=sy+30;
        // While loading, only the placeholder is drawn, but the close button above stays
        // clickable.
        if(statsLoading||stats==null){ g.method_51433(field_22793,"统计中…",lx,ly+6,Theme.DIM,false); return; }
        ShopLog.Stats st=stats;
        String[][] rows={
          {"总货架", String.valueOf(st.total)},
          {"有货 / 缺货", st.inStock+" / "+st.oos},
          {"出售 / 收购", st.sell+" / "+st.buy},
          {"商品种类", String.valueOf(st.goods)},
          {"有店主", st.withOwner+"（"+(st.total>0?st.withOwner*100/st.total:0)+"%）"},
          {"平均单价", String.format("%,d",st.avgPrice)+" 云币"}
        };
        // Labels sit on the left and values are right-aligned to sx+sw-14 using the measured text
        // width.
        for(String[] r:rows){ g.method_51433(field_22793,r[0],lx,ly+6,Theme.DIM,false); g.method_51433(field_22793,r[1],sx+sw-14-field_22793.method_1727(r[1]),ly+6,Theme.WHITE,false); ly+=15; }
        ly+=2; g.method_25294(sx+12,ly,sx+sw-12,ly+1,Theme.LINE); ly+=8;
        // Example: st.top with 15 rows gives "TOP 10", while 7 rows gives plain "TOP".
        g.method_51433(field_22793,"热门商品 TOP"+(st.top.size()>10?" 10":""),lx,ly,Theme.GOLD_LIGHT,false); ly+=15;
        g.method_51433(field_22793,"商品",lx,ly,Theme.DIM2,false); g.method_51433(field_22793,"货架",sx+sw-150,ly,Theme.DIM2,false); g.method_51433(field_22793,"最低售",sx+sw-100,ly,Theme.DIM2,false); g.method_51433(field_22793,"最高收",sx+sw-50,ly,Theme.DIM2,false); ly+=13;
        // At most ten rows are drawn whatever st.top holds.
        int toplines=Math.min(10, st.top.size());
        for(int i=0;i<toplines;i++){ String[] r=st.top.get(i); String nm=Text.trim(field_22793,r[0],sx+sw-180-lx);
          g.method_51433(field_22793,nm,lx,ly+6,Theme.WHITE,false);
          g.method_51433(field_22793,r[1],sx+sw-150,ly+6,Theme.DIM,false);
          // A "0" price string is shown as a dash for both the lowest sell and the highest buy
          // columns.
          g.method_51433(field_22793,"0".equals(r[2])?"—":r[2],sx+sw-100,ly+6,Theme.GREEN,false);
          g.method_51433(field_22793,"0".equals(r[3])?"—":r[3],sx+sw-50,ly+6,Theme.GOLD,false);
          ly+=14; }
        g.method_51433(field_22793,"数据来源：Simall / s.eabal.com",sx+14,sy+sh-10,Theme.DIM2,false);
    }
    private int statsCloseHit[]=null;
    private boolean statsOpen,statsLoading; private com.daldavik.ShopLog.Stats stats;

    // 详情视图：全部/出售/收购 切换 chip
    private final java.util.List<int[]> detailVHits = new ArrayList<>(); // {x,y,w,h,kind}
    private static final String[] DETAIL_KINDS={"全部","出售","收购"};
    /**
     * Rebuilds rowsShownAll from entryRows for the chosen kind. The key changes when entryRows is
     * replaced by a new list object or detailKind changes, so repeat frames reuse the last result.
     */
    private int entryFilterKey=0; private void loadEntryFilter(){
        int k=System.identityHashCode(entryRows)*31+detailKind; if(k==entryFilterKey) return; entryFilterKey=k;
        rowsShownAll=new java.util.ArrayList<>();
        for(ShopLog.Entry e:entryRows){
            // detailKind 1 keeps sell quotes and 2 keeps buy quotes; 0 keeps all of them.
            if(detailKind==1&&!"出售".equals(e.kind)) continue;
            if(detailKind==2&&!"收购".equals(e.kind)) continue;
            rowsShownAll.add(e);
        }
    }

    /**
     * Draws the All/Sell/Buy chips in detail mode and records their rectangles with the kind index
     * as the fifth value.
     */
    private void drawDetailChips(class_332 g,int mx,int my){
        detailVHits.clear();
        int cx=pX+10, cy=pY+50, hC=16;
        for(int i=0;i<DETAIL_KINDS.length;i++){
            String txt=DETAIL_KINDS[i]; int w=field_22793.method_1727(txt)+14;
            boolean sel=detailKind==i;
            boolean hv=mx>=cx&&mx<=cx+w&&my>=cy&&my<=cy+hC;
            Chrome.pill(g,cx,cy,cx+w,cy+hC,sel?Theme.GOLD:(hv?Theme.PILL_SOFT_H:Theme.PILL_SOFT));
            g.method_51433(field_22793,txt,cx+7,cy+4,sel?Theme.BTN_TEXT_PRI:Theme.GOLD_LIGHT,false);
            // The fifth value is the new detailKind when clicked; loadEntryFilter picks up the
            // change on the next frame.
            detailVHits.add(new int[]{cx,cy,w,hC,i});
            cx+=w+4;
        }
    }

    // 首字母筛选 chips（# 表非 A-Z）
    private void drawFilterChips(class_332 g,int mx,int my){
        // Cleared even in detail mode, so letter chips from a previous frame cannot be clicked
        // there.
        catHits.clear();
        if(detailMode) return;
        int cx=pX+8, cy=pY+71, hC=13;
        for(int i=0;i<LETTERS.length;i++){
            int w=Math.max(11, field_22793.method_1727(LETTERS[i])+6);
            boolean sel=LETTERS[i].equals(letterSel);
            boolean hv=mx>=cx&&mx<=cx+w&&my>=cy&&my<=cy+hC;
            // The selected letter is never grayed; a -1 from letterCount (an error) is not 0, so
            // that chip also stays normal.
            boolean none=!sel&&letterCount(LETTERS[i])==0; // 该字开头的商品 0 种 → 置灰
            Chrome.pill(g,cx,cy,cx+w,cy+hC,sel?Theme.GOLD:(hv?Theme.PILL_SOFT_H:Theme.PILL_SOFT));
            g.method_51433(field_22793,LETTERS[i],cx+3,cy+3,sel?Theme.BTN_TEXT_PRI:(none?Theme.DIM2:Theme.DIM),false);
            // Code 100+i lets the click handler tell letter chips from category indexes below 100.
            catHits.add(new int[]{cx,cy,w,hC,100+i});
            cx+=w+2;
            // Stops once past pX+pW-16, so on narrow panels the later letters are not drawn and
            // can't be clicked.
            if(cx>pX+pW-16) break;
        }
    }

    private final java.util.List<int[]> catHits = new ArrayList<>();
    /**
     * Sorted list from the last local frame; local card hit codes index into it.
     */
    private java.util.List<ShopLog.Grouped> pageList = new ArrayList<>();

    /**
     * Local-mode grid. It filters and sorts goodsRows every frame, clamps the page, draws the
     * visible slice and records each card's absolute index for the click handler.
     */
    private void renderGoodsList(class_332 g,int mx,int my){
        if(goodsRows.isEmpty()){ g.method_25300(field_22793, ShopLog.all().isEmpty()?"还没有记录":"没有匹配的商品",pX+pW/2,(listTop+listBottom)/2-4,Theme.DIM2);
            g.method_25300(field_22793,"行情数据由服务器同步，稍等片刻或点「全服比价」",pX+pW/2,(listTop+listBottom)/2+10,Theme.DIM2); return; }
        // 分类/字母筛选后按 rank 排序，同 rank 按最低售价升序（无出售排最后）
        java.util.List<ShopLog.Grouped> list=new ArrayList<>();
        for(ShopLog.Grouped gg:goodsRows) if(passFilter(gg)) list.add(gg);
        list.sort((a,b)->{ int ra=ItemIcons.rank(a.goods), rb=ItemIcons.rank(b.goods);
            // Goods with no sell price (minSell <= 0) are ranked as MAX_VALUE, so within a rank
            // they come after every priced good.
            if(ra!=rb) return Integer.compare(ra,rb); double pa=a.minSell<=0?Double.MAX_VALUE:a.minSell,pb=b.minSell<=0?Double.MAX_VALUE:b.minSell; return Double.compare(pa,pb); });
        // 格子卡片网格：宽窗口 3 列，否则 2 列
        pageList=list;
        // Example: pW = 520 gives 3 columns, each (520-16-12)/3 = 164 pixels wide.
        int cols=pW>=520?3:2, pad=6, cardW=(pW-16-pad*(cols-1))/cols, cardH=50;
        int rows=Math.max(1,(listBottom-listTop)/(cardH+pad)), perPage=cols*rows;
        // Ceiling division with at least one page; example: 25 goods at 12 per page give 3 pages.
        // This clamp is what makes page++ and page = 9999 safe.
        int pages=Math.max(1,(list.size()+perPage-1)/perPage); page=Math.max(0,Math.min(page,pages-1));
        int s0=page*perPage, s1=Math.min(list.size(), s0+perPage);
        // Clips card drawing to the list area until the matching method_44380 call.
        g.method_44379(pX+8,listTop,pX+pW-8,listBottom);
        for(int i=s0;i<s1;i++){ int ci=i-s0, col=ci%cols, row=ci/cols;
            int x0=pX+8+col*(cardW+pad), y0=listTop+row*(cardH+pad);
            ShopLog.Grouped gg=list.get(i);
            boolean hov=mx>=x0&&mx<=x0+cardW&&my>=y0&&my<=y0+cardH;
            g.method_25294(x0,y0,x0+cardW,y0+cardH, hov?0x66FFD27A:0x33000000);
            g.method_25294(x0,y0,x0+cardW,y0+1,Theme.LINE); g.method_25294(x0,y0+cardH-1,x0+cardW,y0+cardH,Theme.LINE); // 描边防串
            g.method_25294(x0,y0,x0+1,y0+cardH,Theme.LINE); g.method_25294(x0+cardW-1,y0,x0+cardW,y0+cardH,Theme.LINE);
            IconLibrary.draw(g, gg.goods, x0+6, y0+9, 32); // 大图标
            g.method_51433(field_22793, Text.trim(field_22793, gg.goods, cardW-46), x0+44, y0+6, Theme.WHITE,false);
            String priceLine = gg.minSell<=0?"无出售":"最低 "+fmtPrice(gg.minSell); int prf = gg.minSell<=0?Theme.DIM2:Theme.GREEN;
            g.method_51433(field_22793, priceLine, x0+44, y0+15, prf, false);
            String buyLine = gg.buyCount>0?"收购 "+fmtPrice(gg.maxBuy):"无收购"; g.method_51433(field_22793, buyLine, x0+44, y0+28, gg.buyCount>0?Theme.GOLD_LIGHT:Theme.DIM2, false);
            g.method_51433(field_22793, gg.sellCount+" 售 · "+gg.buyCount+" 收", x0+44, y0+38, Theme.DIM, false);
            // The fifth value is the absolute list index, which is checked against pageList.size()
            // on click.
            rowHits.add(new int[]{x0,y0,cardW,cardH, i}); // 命中=选中格子→进详情
        }
        g.method_44380();
        String pgTxt="第 "+(page+1)+" / "+pages+" 页 · 共 "+list.size()+" 种";
        g.method_51433(field_22793,pgTxt,pX+pW-14-field_22793.method_1727(pgTxt),pY+pH-50,Theme.DIM2,false);
    }

    /**
     * Examples: 123456 gives "12.3万", 1500 gives "1,500", and 12.5 gives "12.50".
     */
    private static String fmtPrice(double v){ if(v>=100000) return String.format("%.1f万", v/10000); if(v==Math.rint(v)) return String.format("%,d",(long)v); return String.format("%,.2f", v); }

    // 物品分类：1方块 2食物 3工具·武器 4材料 5其它（查不到物品）
    private static final java.util.Map<String,Integer> CAT_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Memoises catOf0 per name in a shared concurrent map; null goes straight to 5 without
     * caching.
     */
    private static int catOf(String name){ if(name==null) return 5; Integer c=CAT_CACHE.get(name); if(c!=null) return c; int r=catOf0(name); CAT_CACHE.put(name,r); return r; }
    /**
     * The checks run in order and the first match wins, so a block item is category 1 even if a
     * later test would also match; a name with no item is 5.
     */
    private static int catOf0(String name){ class_1792 it=ItemIcons.find(name); if(it==null) return 5;
        // Each test is wrapped on its own so one failing lookup just falls through to the next
        // test.
        try{ if(it instanceof class_1747) return 1; }catch(Throwable ignored){}
        try{ if(it.method_57347().method_57832(class_9334.field_50075)) return 2; }catch(Throwable ignored){}
        try{ if(it.method_57347().method_57832(class_9334.field_50077)) return 3; }catch(Throwable ignored){}
        // Last chance for category 3: the string taken from the item's registry id is matched
        // against known names.
        try{ class_2960 id=class_7923.field_41178.method_10221(it); if(id!=null&&isWeaponOrWearable(id.method_12832())) return 3; }catch(Throwable ignored){}
        return 4; // 其余归「材料」
    }
    // 工具/武器/盔甲/坐骑装备：用注册路径命中
    private static boolean isWeaponOrWearable(String p){
        if(p==null||p.isEmpty()) return false;
        String[] exact={"bow","crossbow","arrow","spectral_arrow","tipped_arrow","shield","trident","fishing_rod","shears","mace","elytra","carrot_on_a_stick","warped_fungus_on_a_stick","brush"};
        for(String s:exact) if(p.equals(s)) return true;
        String[] suf={"_sword","_helmet","_chestplate","_leggings","_boots","_horse_armor","_spear","_dagger"};
        for(String s:suf) if(p.endsWith(s)) return true;
        return false;
    }

    /**
     * 增量合并：传进来的是变动商品的最新全量列表，按 goods 替换进本表，旧表里没动的原样保留；
     * 售/收数都为零的商品直接删掉整个组
     */
    private void mergeDelta(java.util.List<ShopLog.Grouped> delta){
        // LinkedHashMap keeps the old table order: a replaced good stays in its slot and a new
        // good is appended at the end.
        java.util.Map<String,ShopLog.Grouped> m=new java.util.LinkedHashMap<>();
        for(ShopLog.Grouped g:serverGrouped) if(g!=null&&g.goods!=null) m.put(g.goods,g);
        for(ShopLog.Grouped g:delta){
            // Entries with no name are skipped, so they can neither add nor remove a group.
            if(g==null||g.goods==null||g.goods.isEmpty()) continue;
            if(g.sellCount==0&&g.buyCount==0){ m.remove(g.goods); continue; }
            m.put(g.goods,g);
        }
        // A new list object, so shownCache and the letter counts see a new dataVer, not an edit in
        // place.
        serverGrouped=new java.util.ArrayList<>(m.values());
        dataVer++;
        // 合并后的快照立即落盘，下次直接秒开
        if(!serverGrouped.isEmpty()){ java.util.List<ShopLog.Grouped> snap=serverGrouped;
            // The snapshot reference is captured so the background save writes exactly this merged
            // list.
            java.util.concurrent.CompletableFuture.runAsync(()->ShopLog.saveGroupedCache(snap)); }
        drawnVer=-1;
    }

    /**
     * 低频探测：先拿市场签名，签名没变就啥也不做。
     * 变了：有基线和本地表 → 先抓 delta（needFull 或取不到才回退全量）；否则直接拉全量。
     */
    private void probeStats(){
        // Only one probe at a time; lastProbeAt is stamped now, so a failing probe still waits
        // PROBE_MS before the next try.
        if(probing) return;
        probing=true; lastProbeAt=System.currentTimeMillis();
        ShopLog.fetchStatsSig(sig->{
            probing=false;
            if(sig==null) return; // 探不到：下回再说
            GuildConfig gc=GuildConfig.get();
            // Skipped only when the signature matches and there is data; an empty table is always
            // re-fetched.
            if(sig.equals(gc.shopSig)&&!serverGrouped.isEmpty()) return; // 市场没变化，啥也不做
            // A delta needs a stored baseline timestamp and a local table to merge into; otherwise
            // the full fetch path is taken.
            if(gc.shopTs>0&&!serverGrouped.isEmpty()){
                ShopLog.fetchDelta(gc.shopTs, gc.shopShops, d->{
                    // pendingSig is set before the forced fetch so a successful full load records
                    // this signature.
                    if(ShopLog.lastNeedFull){ pendingSig=sig; refreshServer(true); return; } // 服务器要求全量
                    if(d==null||d.isEmpty()){ // delta取不到：干脆全量
                        pendingSig=sig; refreshServer(true); return;
                    }
                    mergeDelta(d);
                    // The baseline moves forward only when lastMaxTs is positive; the signature is
                    // saved right away, because the merge has already happened.
                    gc.shopTs=ShopLog.lastMaxTs>0?ShopLog.lastMaxTs:gc.shopTs; if(ShopLog.lastShops>0) gc.shopShops=ShopLog.lastShops; gc.shopSig=sig; GuildConfig.save();
                });
            } else {
                pendingSig=sig; refreshServer(true); // 没本地缓存：拉全量（成功后会记基线+签名）
            }
        });
    }
    // 标题后缀：更新中/校验中/缓存年龄
    private String cacheAgeLabel(){
        if(loading) return " · 更新中…";
        if(probing) return " · 校验更新…";
        long ageMs=ShopLog.groupedCacheAgeMs();
        // Long.MAX_VALUE from groupedCacheAgeMs means there is no age to show, so the suffix is
        // empty.
        if(ageMs==Long.MAX_VALUE) return "";
        // Example: 125 minutes gives "2 小时前"; anything under one minute is treated as just
        // updated.
        long ageMin=ageMs/60_000L;
        if(ageMin<=0) return " · 刚刚更新";
        if(ageMin<60) return " · 缓存 "+ageMin+" 分钟前";
        return " · 缓存 "+(ageMin/60)+" 小时前";
    }

    /** 商品精确匹配 + 字母段 + 分类过滤（本地快照，不联网） */
    private boolean passFilter(ShopLog.Grouped gg){
        // Exact match after trimming and lowercasing both sides; example: query " Stone " matches
        // goods "stone" but not "stone bricks".
        if(query!=null && !query.trim().isEmpty()){ String q=query.trim().toLowerCase(); String gn = gg.goods==null?"":gg.goods.trim().toLowerCase(); if(!gn.equals(q)) return false; }
        // An empty letterSel means no letter filter.
        if(letterSel!=null && !letterSel.isEmpty() && !letterSel.equals(ItemIcons.firstLetter(gg.goods))) return false;
        // Indexes 1 to 4 in CATS equal the catOf codes directly, and index 5 selects unknown
        // items.
        if(catIdx==0) return true; int c=catOf(gg.goods); if(catIdx==5) return c==5; return c==catIdx;
    }

    /** 全服商品卡片网格 + 分页；点卡片 → 详情（该商品的全部报价） */
    private java.util.List<ShopLog.Grouped> serverPageList = new ArrayList<>();
    /**
     * Server-mode grid. A loading or empty notice comes first; then the cached or rebuilt filtered
     * list is paged into 2 to 4 columns, and each card records 5000 plus its absolute index.
     */
    private void renderServerGoods(class_332 g,int mx,int my){
        // 加载中/空也先出提示，免得用户对着空白怀疑卡了
        if(serverLoading){ g.method_25300(field_22793,"正在从服务器读取全服行情…",pX+pW/2,(listTop+listBottom)/2,Theme.DIM2); return; }
        if(serverGrouped.isEmpty()){ g.method_25300(field_22793,"服务器还没有行情数据",pX+pW/2,(listTop+listBottom)/2-6,Theme.DIM2);
            g.method_25300(field_22793,"装了这个模组的玩家扫描商店后会自动上传",pX+pW/2,(listTop+listBottom)/2+10,Theme.DIM2); return; }
        // Including dataVer in the key means a full fetch or merge invalidates the cache even when
        // the filters are unchanged.
        String ck=query+"|"+catIdx+"|"+letterSel+"|"+dataVer; java.util.List<ShopLog.Grouped> l;
        if(shownCache!=null && ck.equals(shownCacheKey)){ l=shownCache; } else {
        l=new java.util.ArrayList<>(); for(ShopLog.Grouped gg:serverGrouped) if(passFilter(gg)) l.add(gg);
        // 按 rank 排前；同 rank 按最低售价
        l.sort((a,b)->{ int ra=ItemIcons.rank(a.goods), rb=ItemIcons.rank(b.goods); if(ra!=rb) return Integer.compare(ra,rb);
            double pa=a.minSell<=0?Double.MAX_VALUE:a.minSell, pb=b.minSell<=0?Double.MAX_VALUE:b.minSell; return Double.compare(pa,pb); });
            shownCache=l; shownCacheKey=ck;
        }
        serverPageList=l;
        // Only a non-empty search gets this notice; a category or letter with no goods just draws
        // an empty grid.
        if(l.isEmpty() && query!=null && !query.trim().isEmpty()){ // 精确匹配一个都没有：明确提示
            int midY=(listTop+listBottom)/2;
            g.method_25300(field_22793,"没有叫「"+query.trim()+"」的商品",pX+pW/2,midY-12,Theme.GOLD_LIGHT);
            g.method_25300(field_22793,"只做精确匹配 —— 请输完整商品名",pX+pW/2,midY+2,Theme.DIM2);
            g.method_25300(field_22793,"或清空搜索，用上面的分类/字母浏览",pX+pW/2,midY+16,Theme.DIM2);
            return;
        }
        // 列数按宽度 2~4 列
        int cols=pW>=520?4:(pW>=380?3:2), pad=5, cardW=(pW-16-pad*(cols-1))/cols, cardH=56;
        int rows=Math.max(1,(listBottom-listTop)/(cardH+pad)), perPage=cols*rows;
        // Example: a 198-pixel list fits 198/61 = 3 rows, so 4 columns hold 12 cards per page.
        int pages=Math.max(1,(l.size()+perPage-1)/perPage); page=Math.max(0,Math.min(page,pages-1));
        int s0=page*perPage, s1=Math.min(l.size(), s0+perPage);
        g.method_44379(pX+8,listTop,pX+pW-8,listBottom);
        for(int i=s0;i<s1;i++){ int ci=i-s0, col=ci%cols, row=ci/cols;
            int x0=pX+8+col*(cardW+pad), y0=listTop+row*(cardH+pad);
            ShopLog.Grouped gg=l.get(i); boolean hov=mx>=x0&&mx<=x0+cardW&&my>=y0&&my<=y0+cardH;
            g.method_25294(x0,y0,x0+cardW,y0+cardH, hov?0x66FFD27A:0x33000000);
            g.method_25294(x0,y0,x0+cardW,y0+1,Theme.LINE); g.method_25294(x0,y0+cardH-1,x0+cardW,y0+cardH,Theme.LINE); // 描边：细格子不串行
            g.method_25294(x0,y0,x0+1,y0+cardH,Theme.LINE); g.method_25294(x0+cardW-1,y0,x0+cardW,y0+cardH,Theme.LINE);
            IconLibrary.draw(g, gg.goods, x0+4, y0+4, 22); // 物品图标
            int tx = x0+30;
            g.method_51433(field_22793, Text.trim(field_22793, gg.goods, cardW-50), tx, y0+2, Theme.WHITE, false);
            // 最低出售：标签+价格
            g.method_51433(field_22793,"最低出售价", tx, y0+15, Theme.DIM2, false);
            String mn=gg.minSell<=0?"--":fmtPrice(gg.minSell);
            g.method_51433(field_22793,mn, x0+cardW-4-field_22793.method_1727(mn), y0+15, gg.minSell<=0?Theme.DIM2:Theme.GREEN, false);
            // 最高收购：标签+价格
            g.method_51433(field_22793,"最高收购价", tx, y0+25, Theme.DIM2, false);
            String mb=gg.buyCount>0?fmtPrice(gg.maxBuy):"--";
            g.method_51433(field_22793,mb, x0+cardW-4-field_22793.method_1727(mb), y0+25, gg.buyCount>0?Theme.GOLD_LIGHT:Theme.DIM2, false);
            // 底部：店数 · 库存
            String meta=(gg.sellCount+gg.buyCount)+" 家 · 库存 "+(gg.totalQty>0?String.format("%,d",gg.totalQty):"—");
            g.method_51433(field_22793, Text.trim(field_22793, meta, cardW-36), tx, y0+35, Theme.DIM, false);
            // 最近港口（有坐标且有港口数据才画）
            boolean hasCoord=(gg.x!=0||gg.z!=0);
            if(hasCoord){ String pn=nearestPort(gg.x,gg.z); if(!pn.isEmpty()) g.method_51433(field_22793,Text.trim(field_22793,"📍"+pn,cardW-36),tx,y0+44,Theme.GREEN,false); }
            // 整卡是命中区=点它→详情
            rowHits.add(new int[]{x0,y0,cardW,cardH, 5000+i});
        }
        g.method_44380();
        String pgTxt="第 "+(page+1)+" / "+pages+" 页 · 共 "+l.size()+" 种";
        g.method_51433(field_22793,pgTxt,pX+pW-14-field_22793.method_1727(pgTxt),pY+pH-50,Theme.DIM2,false);
    }
    private java.util.List<ShopLog.Entry> rowsShownAll = new ArrayList<>();
    /**
     * Detail table. It refreshes the kind filter, draws headers and one 24-pixel row per quote
     * until the next row would pass listBottom, and registers coordinate and port cells as hit
     * areas.
     */
    private void renderEntryList(class_332 g,int mx,int my){
        loadEntryFilter();
        // Drawn both while the live quote request is pending and when the good truly has no
        // quotes.
        if(rowsShownAll.isEmpty()){ g.method_25300(field_22793, serverMode?"服务器还没有该商品的记录":"这条商品没有报价",pX+pW/2,(listTop+listBottom)/2,Theme.DIM2); return; }
        boolean wide=pW>=520; // 宽窗口多露「最近港口/店主」列
        // 表头
        g.method_51433(field_22793,"物品",pX+12,listTop-11,Theme.DIM2,false);
        g.method_51433(field_22793,"类型",pX+134,listTop-11,Theme.DIM2,false); g.method_51433(field_22793,"单价",pX+160,listTop-11,Theme.DIM2,false); g.method_51433(field_22793,"库存",pX+212,listTop-11,Theme.DIM2,false); g.method_51433(field_22793,"坐标",pX+244,listTop-11,Theme.DIM2,false);
        if(wide){ g.method_51433(field_22793,"最近港口",pX+336,listTop-11,Theme.DIM2,false); g.method_51433(field_22793,"店主",pX+406,listTop-11,Theme.DIM2,false); }
        // The time column is aligned to the width of a sample label so the header lines up with
        // the right-aligned values.
        g.method_51433(field_22793,"时间",pX+pW-14-field_22793.method_1727("99 分钟前"),listTop-11,Theme.DIM2,false);
        g.method_25294(pX+12,listTop-2,pX+pW-12,listTop-1,Theme.LINE);
        // 操作提示
        g.method_51433(field_22793,"点坐标=复制坐标 · 点港口=复制港口名",pX+14,pY+pH-74,Theme.DIM2,false);
        g.method_44379(pX+8,listTop,pX+pW-8,listBottom);
        int y=listTop; int row=24;
        // There is no scrolling: rows past the list bottom are simply not drawn.
        for(ShopLog.Entry e:rowsShownAll){ if(y+row>listBottom) break;
            // Older than 7 days (604,800,000 ms) dims the row accent and colours the time red.
            boolean stale=(System.currentTimeMillis()-e.time>7*86400000L); // 超过 7 天算旧
            boolean hRow=mx>=pX+8&&mx<=pX+pW-8&&my>=y&&my<=y+22;
            Chrome.row(g,pX+8,y,pX+pW-8,y+22,hRow,stale?Theme.GRAY:Theme.GOLD);
            IconLibrary.draw(g, e.goods, pX+12, y+3, 16); // 物品图标
            g.method_51433(field_22793, Text.trim(field_22793, e.goods!=null&&!e.goods.isEmpty()?e.goods:"—",96), pX+32,y+6,Theme.WHITE,false);
            boolean isBuy="收购".equals(e.kind);
            String kt=isBuy?"收":"售";
            Chrome.pill(g,pX+134,y+3,pX+156,y+17,isBuy?Theme.PILL_SOFT_H:Theme.PILL_SOFT);
            g.method_51433(field_22793,kt,pX+140,y+6,isBuy?Theme.GOLD:Theme.GREEN,false);
            g.method_51433(field_22793,fmtPrice(e.price),pX+160,y+6,Theme.WHITE,false);
            g.method_51433(field_22793, e.qty>0?String.valueOf(e.qty):"—", pX+212,y+6,Theme.DIM,false);
            // 坐标：点=复制坐标
            String loc=(e.x==0&&e.z==0)?"—":(e.x+" "+e.y+" "+e.z);
            boolean locHov=mx>=pX+242&&mx<=pX+340&&my>=y&&my<=y+20;
            g.method_51433(field_22793, Text.trim(field_22793, loc, 96), pX+244, y+6, locHov?Theme.GOLD_LIGHT:(e.x==0&&e.z==0)?Theme.DIM2:Theme.WHITE, false);
            // Example: the entry at index 2 registers code -3; the click handler turns it back
            // with -1-idx.
            rowHits.add(new int[]{pX+242,y,98,20,-1-rowsShownAll.indexOf(e)}); // 坐标命中区
            if(wide){ // 最近港口：点=复制港口名
                String nn=(e.x==0&&e.z==0)?"":nearestPort(e.x,e.z);
                boolean portHov=mx>=pX+334&&mx<=pX+402&&my>=y&&my<=y+20;
                g.method_51433(field_22793, Text.trim(field_22793, nn.isEmpty()?"—":nn, 64), pX+336, y+6, portHov?Theme.GOLD_LIGHT:nn.isEmpty()?Theme.DIM2:Theme.GREEN, false);
                // Example: index 2 registers -1002; codes at or below -1000 are handled as port
                // cells before the coordinate check.
                rowHits.add(new int[]{pX+334,y,68,20,-1000-rowsShownAll.indexOf(e)});
                g.method_51433(field_22793, Text.trim(field_22793, ownerText(e), 46), pX+406, y+6, Theme.GOLD_LIGHT, false);
            }
            String aa=ago(e.time); g.method_51433(field_22793,aa,pX+pW-14-field_22793.method_1727(aa),y+6,stale?Theme.RED:Theme.DIM2,false);
            y+=row;
        }
        g.method_44380();
    }
    // 店主显示：没有 owner 但有 by 字段时显示登记人，两个都空显「未知」
    private String ownerText(ShopLog.Entry e){ if(e==null) return "—";
        boolean hasOwner = e.owner!=null && !e.owner.isBlank();
        boolean hasBy    = e.by!=null    && !e.by.isBlank();
        if(hasOwner) return e.owner;
        if(hasBy)    return "未知·"+e.by; // 登记人名 — 标「未知」前缀以示没有权威店主
        return "未知";
    }
    /**
     * Example: 5,400,000 ms ago gives "1 小时前"; more than a day shows whole days.
     */
    private String ago(long t){ long d=System.currentTimeMillis()-t; if(d<60_000) return "刚刚"; if(d<3_600_000) return (d/60_000)+" 分钟前"; if(d<86_400_000) return (d/3_600_000)+" 小时前"; return (d/86_400_000)+" 天前"; }

    /**
     * Hit tests run in priority order: the stats close button, detail kind chips, letter chips (a
     * second click on the selected letter clears it), the web button, then left-click rows. The
     * chip lists are copied before looping, and each handler returns true once it has consumed the
     * click.
     */
    @Override protected boolean onClickVirtual(double mx,double my,int b,boolean doubleClick){
        // 统计覆盖层：关闭按钮拦截
        if(statsOpen && b==0 && statsCloseHit!=null && mx>=statsCloseHit[0]&&mx<=statsCloseHit[0]+statsCloseHit[2]&&my>=statsCloseHit[1]&&my<=statsCloseHit[1]+statsCloseHit[3]){ statsOpen=false; statsCloseHit=null; drawnVer=-1; return true; }
        // 详情视图的 全部/出售/收购 chip
        for(int[] h:new ArrayList<>(detailVHits)){ if(detailMode&&b==0&&mx>=h[0]&&mx<=h[0]+h[2]&&my>=h[1]&&my<=h[1]+h[3]){ detailKind=h[4]; drawnVer=-1; return true; } }
        // 分类/字母 chip
        for(int[] h:new ArrayList<>(catHits)){ if(b==0&&mx>=h[0]&&mx<=h[0]+h[2]&&my>=h[1]&&my<=h[1]+h[3]){ if(h[4]<100){catIdx=h[4];} else { String L=LETTERS[h[4]-100]; letterSel=L.equals(letterSel)?"":L; } gridScroll=0; drawnVer=-1; return true; } }
        // 官网按钮命中
        if(b==0 && mx>=webBtnX&&mx<=webBtnX+webBtnW&&my>=webBtnY&&my<=webBtnY+14){
            // Any Throwable from the open call turns into a failure toast instead of reaching the
            // caller.
            try{ class_156.method_668().method_670(GuildConfig.get().baseUrl); Toasts.push("已在浏览器打开官网（可看任务/公告/更新）"); }catch(Throwable t){ Toasts.push("打开失败"); }
            return true;
        }
        // Everything below (cards, coordinates, ports) reacts only to button 0.
        if(b!=0) return false;
        // rowHits holds the rectangles from the last frame, so what can be clicked matches what
        // was drawn.
        for(int[] r:rowHits){ if(mx<r[0]||mx>r[0]+r[2]||my<r[1]||my>r[1]+r[3]) continue;
            int idx = r[4];
            // Checked before idx < 0, because port codes are negative too.
            if(idx <= -1000){ // 点最近港口：复制港口名
                int ei=-1000-idx; if(ei>=0&&ei<rowsShownAll.size()&&field_22787!=null){ ShopLog.Entry en=rowsShownAll.get(ei);
                    // Example: "名字 123m" becomes "名字"; a (0,0) entry or a missing port gives an
                    // empty string and a toast.
                    String port=(en.x==0&&en.z==0)?"":nearestPort(en.x,en.z).replaceFirst(" \\d+m$",""); // 去掉距离，只留港口名
                    if(port.isEmpty()) Toasts.push("这家店还没有最近港口信息");
                    else { field_22787.field_1774.method_1455(port); Toasts.push("已复制港口："+port); }
                }
                return true;
            }
            // Any remaining negative code is a coordinate cell.
            if(idx < 0){ // 点坐标：复制"x y z"
                int ei=-1-idx; if(ei>=0&&ei<rowsShownAll.size()){ ShopLog.Entry en=rowsShownAll.get(ei); String loc=(en.x==0&&en.z==0)?"":(en.x+" "+en.y+" "+en.z); if(!loc.isEmpty()&&field_22787!=null){field_22787.field_1774.method_1455(loc); Toasts.push("已复制坐标："+loc);} else Toasts.push("这家店没有坐标记录"); }
                return true;
            }
            // Only server mode uses codes of 5000 and up; the index is checked against the list
            // drawn in the last frame.
            if(serverMode && idx>=5000){ int si=idx-5000; // 全服卡片 → 详情（实时拉本商品）
                if(si>=0&&si<serverPageList.size()){
                    // entryRows is emptied at once so the old good's quotes are not shown while
                    // the live request runs.
                    detailGoods=serverPageList.get(si).goods; detailMode=true; entryRows=new ArrayList<>(); drawnVer=-1;
                    // 只保留与请求商品名完全一致的报价；回复晚到、已换了商品时丢弃
                    final String want=detailGoods;
                    // The reply is dropped if the user has moved to another good in the meantime.
                    ShopLog.searchServer(detailGoods,true,list->{ if(!java.util.Objects.equals(want,detailGoods)) return; java.util.List<ShopLog.Entry> own=new java.util.ArrayList<>();
                        String exact=detailGoods==null?"":detailGoods.trim();
                        // Only quotes whose trimmed name equals the requested one, ignoring case,
                        // are kept.
                        for(ShopLog.Entry e:list) if(e.goods!=null&&e.goods.trim().equalsIgnoreCase(exact)) own.add(e);
                        entryRows=own; drawnVer=-1; });
                    return true; }
            }
            // Local cards are plain non-negative indexes into pageList; the idx < 0 and >= 5000
            // cases have already returned.
            if(!detailMode && !serverMode && idx<pageList.size()){ detailGoods=pageList.get(idx).goods; detailMode=true; drawnVer=-1; return true; }
        }
        return false;
    }

    /**
     * Closing returns to the parent screen, even from detail mode.
     */
    @Override public void method_25419(){ field_22787.method_1507(parent); }
}
