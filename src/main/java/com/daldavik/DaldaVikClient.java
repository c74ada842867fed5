/*
 * Wires up the client side at startup. It restores the session from the saved config, runs
 * one-time cleanup, loads local logs, then registers chat listeners, tick handlers, key bindings,
 * client commands and a HUD renderer. Incoming game messages pass through a chain of parsers
 * (friends, economy, wallet, private chat); the first that accepts the text ends handling, and
 * unclaimed text goes to ChatFeed. Tick handlers share static counters to run work every 40, 60 or
 * 1200 ticks. Commands post screen changes to ClientQueue, which the key-binding tick handler
 * drains each tick.
 */
package com.daldavik;

import com.google.gson.JsonObject;
import com.daldavik.ui.BoardScreen;
import com.daldavik.ui.ComposeScreen;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1792;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_465;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaldaVikClient implements ClientModInitializer {

    public static final String MOD_ID = "daldavik";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // 原版按键分类，可在原版按键设置里改键
    public static final class_304.class_11900 CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, "general"));
    /**
     * Assigned in onInitializeClient and polled by the key tick handler, so they stay null until
     * initialisation has run.
     */
    private static class_304 openKey, walletKey, chatKey, friendsKey, marketKey, settingsKey;

    /** 打开任务面板并定位到指定任务。 */
    public static void openTask(int id) {
        // The focus id is stored on the static field before the screen is built and shown, so it
        // is already set when BoardScreen opens.
        BoardScreen.pendingFocusTask = id;
        class_310.method_1551().method_1507(new BoardScreen(null));
    }

    /** 填好收信人，打开发信界面。 */
    public static void openPm(String player) {
        class_310.method_1551().method_1507(new ComposeScreen(null, player, ""));
    }

    /**
     * friendTick wraps back to 0 at 60, while updTick and maintTick only ever grow, and their
     * handlers test them with == and % respectively.
     */
    private static int friendTick;
    private static int updTick;
    private static int maintTick;

    /**
     * Text and wall-clock time of the latest message seen by the ALLOW_GAME listener.
     */
    private static String lastAllowRaw = "";
    private static long lastAllowAt;
    /**
     * Makes the open-key hint toast appear once per game run, on the first tick.
     */
    private static boolean keyHintShown;

    @Override
    public void onInitializeClient() {
        // The config is loaded first because every later step reads GuildConfig.get(); null fields
        // are turned into "" so the Session fields never hold null.
        GuildConfig.load();
        Session.token = GuildConfig.get().token == null ? "" : GuildConfig.get().token;
        Session.name = GuildConfig.get().playerName == null ? "" : GuildConfig.get().playerName;
        Session.adminToken = GuildConfig.get().adminToken == null ? "" : GuildConfig.get().adminToken;
        Session.adminName = GuildConfig.get().adminName == null ? "" : GuildConfig.get().adminName;
        // Runs after the Session fields are filled, because it returns early when
        // Session.isLoggedIn() is already true.
        autoLoginOnStart();  // 记住密码时启动即自动登录
        // 清理本地商店日志
        try { ShopLog.clearLocal(); } catch (Throwable ignored) {}
        // 换了服务器地址 → 提示旧账本可能不属于当前服务器，并记下当前地址
        try {
            GuildConfig c = GuildConfig.get();
            // Compares the previous address ignoring case. A first run with empty lastBaseUrl
            // shows no toast; a change from one host to another does. The current address is then
            // recorded and saved either way.
            if (c.lastBaseUrl != null && !c.lastBaseUrl.isEmpty() && !c.lastBaseUrl.equalsIgnoreCase(c.baseUrl)) {
                Toasts.push("服务器地址已从 " + c.lastBaseUrl + " 改为 " + c.baseUrl + "，旧账本可能不属于当前服务器");
            }
            c.lastBaseUrl = c.baseUrl; GuildConfig.save();
        } catch (Throwable ignored) {}
        JarCleanup.run();  // 清理旧版本残留 jar
        BoardScreen.loadPins(GuildConfig.get().pinnedTasks);
        com.daldavik.ui.Theme.apply("light".equalsIgnoreCase(GuildConfig.get().theme));
        ChatLog.load();
        MoneyLog.load();
        // Wrapped in try so a failure here cannot stop the listener and key registrations below.
        try { Friends.load(); Friends.dedupe(); } catch (Throwable ignored) {}
        try { VoiceAlert.preload(); } catch (Throwable ignored) {}

        // ============ 被动监听 ============
        // ALLOW_GAME：记下原始消息，交给钱包解析作备援；消息始终放行
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Every exception is swallowed and true is always returned, so parsing never blocks a
            // message from showing.
            try {
                String text = message.getString();
                lastAllowRaw = text;
                lastAllowAt = System.currentTimeMillis();
                MoneyLog.debugHook(text);
                MoneyLog.parse(text);
            } catch (Throwable ignored) {}
            return true;
        });
        // GAME：忽略动作条消息；依次交给好友、经济、钱包解析，都不认的再按私聊或系统消息处理
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action-bar) messages are ignored entirely.
            if (overlay) return;
            try {
                String text = message.getString();
                // 有待确认的支付时出现对方不在线/不同世界等失败提示 → 提醒重试
                if ((text.contains("不在线") || text.contains("未找到") || text.contains("不在同一")
                        || text.contains("不存在") || text.contains("无法转账"))
                        && !PendingPay.all().isEmpty()) {
                    Toasts.push("支付可能失败（对方不在线/不同世界），可在「我的」重试支付");
                }
                MoneyLog.debugHook(text);
                Places.onMessage(text);
                // Order matters: the first parser returning true ends handling, so text claimed by
                // Friends never reaches Economy, MoneyLog or ChatLog.
                if (Friends.handle(text)) return;   // 好友系统通知/申请
                if (Economy.parse(text)) return;    // 经济提示
                if (MoneyLog.parse(text)) return;   // 钱包金额通知
                // 私聊：新增消息时语音提醒；否则进系统消息流
                int msgs = ChatLog.size();
                if (ChatLog.parseIncoming(text)) { if (ChatLog.size() > msgs) VoiceAlert.whisper(); }
                else ChatFeed.onMessage(text);
            } catch (Throwable ignored) {}
        });

        // 自己发出的指令：记入聊天记录与钱包记录
        ClientSendMessageEvents.COMMAND.register(cmd -> {
            try { ChatLog.recordCommand(cmd); MoneyLog.recordCommand(cmd, Session.name); } catch (Throwable ignored) {}
        });

        // 每 60 tick：拉好友、离线私信
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                // At 20 ticks per second this polls friends and offline messages about every 3
                // seconds.
                if (++friendTick >= 60) { friendTick = 0; Friends.tick(); OfflinePm.poll(); }
            } catch (Throwable ignored) {}
        });
        // 到点检查一次客户端更新；有更新且没开界面时弹窗
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                // Converts seconds to ticks with a floor of 20. The default 5 gives 100 and 0
                // gives 20. Because updTick never resets and is tested with ==, the check runs
                // only once per session.
                int dmax = Math.max(20, GuildConfig.get().updateDelay * 20);  // 首检延迟(设置项，默认5s)
                if (++updTick == dmax) UpdateCheck.checkOnce();
                // Retried every tick until dismissed. Once the popup opens, field_1755 is no
                // longer null, so it is not opened again.
                if (UpdateCheck.hasUpdate() && !UpdateCheck.dismissed
                        && client.field_1755 == null && client.field_1724 != null) {
                    client.method_1507(new com.daldavik.ui.UpdatePopupScreen(null));
                }
            } catch (Throwable ignored) {}
        });
        // 逐 tick 扫描官方商店
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try { OfficialScan.tick(); } catch (Throwable ignored) {}
        });
        // 维护：每 40 tick（已连上服务器时）处理经济队列；每 1200 tick 全部落盘一次
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                // The economy queue runs every 40 ticks only while method_1562() is non-null; the
                // flush every 1200 ticks runs regardless.
                if (++maintTick % 40 == 0 && client.method_1562() != null) Economy.tickQueue();
                if (maintTick % 1200 == 0) { Store.flushAll(); }
            } catch (Throwable ignored) {}
        });
        // 退出游戏：全部落盘
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // All four flushes share one try, so an exception in an earlier flush skips the ones
            // after it.
            try { Store.flushAll(); ChatLog.flushNow(); ChatFeed.flushNow(); MoneyLog.flushNow(); } catch (Throwable ignored) {}
        });

        // ============ 快捷键（原版按键设置里可改）============
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.daldavik.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_O, CATEGORY));
        walletKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.daldavik.wallet", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, CATEGORY));
        chatKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.daldavik.chat", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, CATEGORY));
        friendsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.daldavik.friends", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, CATEGORY));
        marketKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.daldavik.market", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, CATEGORY));
        settingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.daldavik.settings", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs first in this handler, so work posted by the commands below executes on the
            // next client tick.
            ClientQueue.drain();
            while (friendsKey.method_1436()) if (client.field_1755 == null) client.method_1507(new com.daldavik.ui.FriendsScreen(null));
            while (marketKey.method_1436()) if (client.field_1755 == null) client.method_1507(new com.daldavik.ui.ShopMarketScreen(null));
            while (settingsKey.method_1436()) if (client.field_1755 == null) client.method_1507(new com.daldavik.ui.SettingsScreen(null));
            while (walletKey.method_1436()) if (client.field_1755 == null) client.method_1507(new com.daldavik.ui.MoneyScreen(null));
            while (chatKey.method_1436()) if (client.field_1755 == null) client.method_1507(new com.daldavik.ui.MessagesScreen(null));
            // 首次 tick 提示一次打开面板的按键
            if (!keyHintShown) { keyHintShown = true; try {
                Toasts.push("按 " + openKey.method_16007().getString()
                        + " 打开面板（冲突可在 设置→按键 改，或输入 /gb）");
            } catch (Throwable ignored) {} }
            // Every press is logged with the current screen's class name, even when no screen is
            // opened.
            while (openKey.method_1436()) {
                LOGGER.info("[DaldaVik] 按键触发，当前界面={}", client.field_1755 == null ? "无" : client.field_1755.getClass().getSimpleName());
                if (client.field_1755 == null) {
                    client.method_1507(new BoardScreen(null));
                }
            }
        });

        // ============ 客户端指令（/gb 打开面板）============
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Bare /gb opens the board; /gb <id> accepts integers of at least 1 and opens that
            // task. Returning 1 reports success to brigadier.
            dispatcher.register(ClientCommandManager.literal("gb")
                    .executes(ctx -> {
                        // The screen change is posted to ClientQueue instead of done inside the
                        // command callback, so it runs at the next drain.
                        ClientQueue.post(() -> {
                            if (class_310.method_1551().field_1755 == null)
                                class_310.method_1551().method_1507(new BoardScreen(null));
                        });
                        return 1;
                    })
                    .then(ClientCommandManager.argument("id", IntegerArgumentType.integer(1))
                            .executes(ctx -> {
                                int id = IntegerArgumentType.getInteger(ctx, "id");
                                ClientQueue.post(() -> openTask(id));
                                return 1;
                            })));
            // /gbtip：把当前容器界面里带商店字样的物品提示行输出到聊天和日志（最多 12 条）
            dispatcher.register(ClientCommandManager.literal("gbtip").executes(ctx -> {
                ClientQueue.post(() -> {
                    var mc = class_310.method_1551();
                    // Requires a class_465 screen; otherwise it sends an error line to the player
                    // and stops.
                    if (!(mc.field_1755 instanceof class_465<?> hs)) {
                        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
                                "§c先打开商店界面，把鼠标停在物品上再敲 /gbtip"), false);
                        return;
                    }
                    int n = 0; java.util.List<String> out = new java.util.ArrayList<>();
                    // For each non-empty slot, builds "name | tooltip line | …" and keeps it only
                    // if it contains a shop keyword. Scanning stops after 12 matches.
                    for (var sl : hs.method_17577().field_7761) {
                        var st = sl.method_7677();
                        if (st.method_7960()) continue;
                        java.util.List<String> lines = new java.util.ArrayList<>();
                        lines.add("物品名: " + st.method_7964().getString());
                        try {
                            for (var t : st.method_7950(class_1792.class_9635.method_59528(mc.field_1687),
                                    mc.field_1724, class_1836.class_1837.field_41070)) {
                                lines.add(t.getString());
                            }
                        } catch (Throwable e) { lines.add("解析失败: " + e); }
                        String all = String.join(" | ", lines);
                        if (all.contains("出售") || all.contains("收购") || all.contains("限制") || all.contains("额度") || all.contains("价格")) {
                            LOGGER.info("[GBTIP] " + all); out.add(all); n++;
                            if (n >= 12) break;
                        }
                    }
                    // 结果同时发给玩家
                    if (mc.field_1724 != null) {
                        if (out.isEmpty())
                            mc.field_1724.method_7353(class_2561.method_43470(
                                "§c没找到带「出售/收购/限制」的物品，可能不是官方商店界面"), false);
                        else {
                            for (String s : out) mc.field_1724.method_7353(class_2561.method_43470("§7[tip] §f" + s), false);
                            mc.field_1724.method_7353(class_2561.method_43470("§a已输出 " + out.size()
                                    + " 条；日志 logs/latest.log 搜 GBTIP"), false);
                        }
                    }
                });
                return 1;
            }));
            // /gbwho：打开玩家搜索界面
            dispatcher.register(ClientCommandManager.literal("gbwho").executes(ctx -> {
                  // Unlike the other commands, this passes the current screen as the new screen's
                  // parent.
                  ClientQueue.post(() -> class_310.method_1551().method_1507(
                          new com.daldavik.ui.PlayerSearchScreen(class_310.method_1551().field_1755)));
                  return 1;
              }));
            // /gbpm <玩家>：打开与其的私信
            dispatcher.register(ClientCommandManager.literal("gbpm")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word()).executes(ctx -> {
                        String p = StringArgumentType.getString(ctx, "player");
                        ClientQueue.post(() -> openPm(p));
                        return 1;
                    })));
        });

        // 自带缩放界面打开时不在 HUD 上画通知
        HudRenderCallback.EVENT.register((ctx, tick) -> {
            try {
                // Toasts are not drawn on the HUD while a ScaledScreen is open.
                if (class_310.method_1551().field_1755 instanceof com.daldavik.ui.ScaledScreen) return;
                Toasts.render(ctx);
            } catch (Throwable ignored) {}
        });

        LOGGER.info("[DaldaVik] 已加载，服务器地址：{}", GuildConfig.get().baseUrl);
    }

    /** 用记住的账号密码静默登录（不阻塞、不弹界面）。 */
    private void autoLoginOnStart() {
        try {
            com.daldavik.GuildConfig cfg = com.daldavik.GuildConfig.get();
            if (Session.isLoggedIn() || !cfg.rememberPass) return;
            String u = cfg.savedUser == null ? "" : cfg.savedUser.trim();
            String p = com.daldavik.GuildConfig.deobf(cfg.savedPass);
            if (u.isEmpty() || p.isEmpty()) return;
            JsonObject body = new JsonObject();
            body.addProperty("name", u); body.addProperty("pass", p);
            // Non-blocking: the callback applies the returned JSON to Session only on success. A
            // failed response is silently ignored, and exceptions while building the request are
            // logged.
            Api.post("/api/player/login", body, r -> {
                if (r.ok) {
                    Session.apply(r.json);
                    LOGGER.info("[DaldaVik] 已用记住的账号自动登录：{}", u);
                }
            });
        } catch (Throwable t) { LOGGER.warn("[DaldaVik] 自动登录失败: {}", t.toString()); }
    }
}
