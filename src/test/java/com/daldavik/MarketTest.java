package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 7, J24: the server-wide market price browser (ShopMarketScreen) over the backend's shop endpoints. */
class MarketTest {
    static Game g;

    @BeforeAll
    static void start() throws Exception {
        // No network: names resolve only from an empty hosts file, so the icon site fails at once, as offline.
        Path hosts = Files.createTempFile("hosts", "");
        System.setProperty("jdk.net.hosts.file", hosts.toString());
        // The game's item registry (in Chinese) knows bread and iron ingots, not the rest of the seed's goods.
        class_7923.field_41178.add(class_2960.method_60655("minecraft", "bread"), new class_1792("面包", class_9334.field_50075));
        class_7923.field_41178.add(class_2960.method_60655("minecraft", "iron_ingot"), new class_1792("铁锭"));
        g = Game.withBackend();
        shop("钻石镐", 300);
    }

    /** A sell offer put straight into the backend, as a report from a player's client would. */
    static void shop(String goods, double price) {
        JsonObject e = new JsonObject();
        e.addProperty("goods", goods);
        e.addProperty("price", price);
        e.addProperty("qty", 1);
        e.addProperty("owner", "Erin");
        e.addProperty("kind", "出售");
        e.addProperty("dim", "minecraft:overworld");
        e.addProperty("oos", false);
        e.addProperty("ts", System.currentTimeMillis());
        for (String f : List.of("x", "y", "z")) e.addProperty(f, 400);
        e.addProperty("by", "Erin");
        g.backend.db.shop.add(e);
    }

    static long goods() { return g.backend.db.shop.stream().map(e -> e.get("goods").getAsString()).distinct().count(); }

    /** Opens the market and waits until its loads (the full table, then the change probe) are done. */
    static String open() {
        g.run("key key.daldavik.market");
        g.waitFor(() -> !g.screenText().contains("…") && !GuildConfig.get().shopSig.isEmpty(), 10000);
        return g.screenText();
    }

    /** Clicks the 钻石 card until its quotes open: the first opening of the market loads the table twice. */
    static void openDiamondCard() {
        g.waitFor(() -> {
            g.run("click 3 家 · 库存 42");
            return g.screenText().contains("「钻石」全部报价");
        }, 5000);
    }

    @BeforeEach
    void noScreen() { g.closeScreen(); }

    @Test
    void cardsShowPricesNearestPortAndIconsFallingBackToTheLetterTile() {
        open();
        String s = g.waitFor("📍东湾港 69m", 5000);   // the ports load on their own
        assertTrue(s.contains("全服比价（" + goods() + " 种）"), s);
        for (String t : List.of("钻石", "95.50", "3 家 · 库存 42", "📍东湾港 69m", "下界石英", "1.50")) assertTrue(s.contains(t), t);
        List<String> tiles = s.lines().filter(l -> l.matches("\\[text] \\d+,\\d+ \\S")).map(l -> l.substring(l.lastIndexOf(' ') + 1)).toList();
        assertTrue(tiles.containsAll(List.of("钻", "下")), tiles.toString());   // no icon from the site: letter tiles
        assertFalse(tiles.contains("面") || tiles.contains("铁"), tiles.toString());   // known items: the game's own icon
    }

    @Test
    void aCardShowsItsQuotesAndARowCopiesItsCoordinatesOrPort() {
        open();
        openDiamondCard();
        String s = g.waitFor("「钻石」全部报价（3）", 5000);
        assertTrue(s.contains("100 64 -200") && s.contains("340 70 15") && s.contains("Carol"), s);
        g.run("click 收购");
        s = g.screenText();
        assertTrue(s.contains("-50 65 60") && !s.contains("100 64 -200"), s);
        assertTrue(g.run("click -50 65 60").contains("[clipboard] -50 65 60"));
        assertTrue(g.run("click 主城港 78m").contains("[clipboard] 主城港"));   // the port's name alone
    }

    @Test
    void categoryAndLetterChipsFilterTheCards() {
        open();
        openDiamondCard();   // a card's quotes first: their chips must not shadow the categories afterwards
        g.run("click ← 返回");
        g.run("click 食物");
        String s = g.screenText();
        assertTrue(s.contains("共 1 种") && s.contains("面包") && !s.contains("铁锭"), s);
        g.run("click 全部");
        g.run("click T");
        s = g.screenText();
        assertTrue(s.contains("共 1 种") && s.contains("铁锭"), s);
        g.run("click X");
        s = g.screenText();
        assertTrue(s.contains("共 2 种") && s.contains("下界合金锭") && s.contains("下界石英"), s);
    }

    @Test
    void refreshStatsAndTheSiteButton() {
        open();
        shop("南瓜", 5);
        g.run("click 刷新行情");
        g.waitFor("全服比价（" + goods() + " 种）", 5000);
        g.run("click 统计");
        List<String> lines = g.waitFor("热门商品", 5000).lines().toList();
        int at = lines.indexOf(lines.stream().filter(l -> l.endsWith(" 总货架")).findFirst().orElseThrow());
        assertTrue(lines.get(at + 1).endsWith(" " + g.backend.db.shop.size()), lines.get(at + 1));
        g.run("click ✕");
        assertTrue(g.run("click 官网更新").contains("[open] " + g.backend.baseUrl()));
    }

    @Test
    void theSearchMatchesTheWholeNameOnly() {
        open();
        g.run("click 搜商品名或店主");
        g.run("type 钻");
        assertTrue(g.screenText().contains("没有叫「钻」的商品"));
        g.run("type 石");
        String s = g.screenText();
        assertTrue(s.contains("精确匹配「钻石」") && s.contains("共 1 种") && !s.contains("钻石镐"), s);
    }
}
