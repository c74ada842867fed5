/*
 * Holds the client settings as one lazily created instance that Gson reads from and writes to
 * daldavik.json in the Fabric config directory. load() parses the file and falls back to defaults
 * when it is missing or unreadable. It then normalises a few fields and saves at once; get() calls
 * load() on first use. save() serialises the whole instance and skips the write when the JSON
 * matches the last text written. obf and deobf convert a password to and from its stored form.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.fabricmc.loader.api.FabricLoader;

/**
 * 客户端本地配置（文件：config/daldavik.json），保存到本机即可。
 *  - baseUrl：服务器地址（默认 DEFAULT_URL，可改）
 *  - token：登录会话令牌
 *  - adminToken：管理员登录令牌
 *  - syncSeconds：自动刷新间隔（秒，1~30）
 */
public final class GuildConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DEFAULT_URL = "http://203.0.113.10:3002";
    /**
     * Null until load() runs; get() triggers that load on first access.
     */
    private static GuildConfig instance;

    public String baseUrl = DEFAULT_URL;
    public String token = "";
    public String playerName = "";
    public String adminToken = "";
    public String adminName = "";
    public int syncSeconds = 2;

    public boolean uiBounds = false;

    // 记住用户偏好的筛选（下次打开回显）
    public int prefTab = 0;
    public String prefStatus = "全部";
    public String prefCountry = "全部";
    public String prefCategory = "全部";
    public String prefLevel = "全部";
    public String prefMine = "全部";
    public int prefSort = 0;
    public String pinnedTasks = "";      // 置顶任务
    public boolean showArchived = false;  // 显示已归档（默认不显示）

    public String lastBrief = "";
    public String savedUser = "";        // 记住的账号（启动时自动登录）
    public String savedPass = "";        // 记住的密码（混淆存储，见 obf/deobf）
    public boolean rememberPass = true;  // 记住密码（默认开）；自动登录读这份配置
    public String ledgerOwner = "";      // 账本所属角色
    public String lastBaseUrl = "";      // 上次连接的服务器地址（改了地址提示"旧账本可能不属于当前服务器"）
    public String shopSig = "";
    public long shopTs = 0;
    public long shopShops = 0;
    public int noticeReadFloor = 0;      // 已读公告 id 下限
    public int uiOpacity = 92;           // 窗口背景不透明度 0-100
    public int updateDelay = 5;          // 启动后首次检查更新的延迟（秒，默认 5）
    public long lastBalance = -1;        // 上次已知余额（-1=未知）
    public boolean balanceAutoLedger = false;  // 余额变动自动记账
    public boolean balQuery = true;      // 自动查余额
    public boolean voiceWhisper = true;  // 播报：私信
    public boolean voiceFriend  = true;  // 播报：好友
    public boolean voiceTask    = true;  // 播报：任务
    public boolean voiceMention = true;  // 播报：艾特
    public String reminders = "";        // 定时提醒持久化
    public boolean noticesCollapsed = false; // 收件箱折叠态
    public boolean newTaskSound = true;  // 新任务提示音
    public boolean voiceAlert = true;    // 语音提示总闸
    public String theme = "dark";        // UI 主题：dark / light，启动读入
    // 钱包筛选持久化（重启不回到空态）
    public int walletRange = 0; public int walletCat = 0; public int walletFlow = 0;
    public String walletQuery = "";
    public String walletStart = ""; public String walletEnd = "";
    public float uiScale = 0.8F;        // UI 大小：默认 0.8
    public boolean scaleTouched;        // 用户是否改过 uiScale

    /**
     * Gson uses this no-arg constructor, so fields missing from the file keep the initial values
     * declared above.
     */
    private GuildConfig() {}

    public static GuildConfig get() {
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        Path file = path();
        GuildConfig loaded = null;
        try {
            if (Files.exists(file)) {
                // An empty file makes fromJson return null, which falls through to the defaults
                // below.
                loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), GuildConfig.class);
            }
        } catch (Exception e) {
            com.daldavik.DaldaVikClient.LOGGER.warn("[DaldaVik] 读取配置失败: {}", e.toString());
            // 配置损坏时先备份再用默认值，免得后续 save() 把旧配置覆写丢失
            try {
                // The backup name carries the current millisecond time, e.g.
                // daldavik.json.bad-<millis>. A failed copy is ignored.
                Path bak = path().resolveSibling("daldavik.json.bad-" + System.currentTimeMillis());
                Files.copy(path(), bak);
                com.daldavik.DaldaVikClient.LOGGER.warn("[DaldaVik] 已备份损坏配置到 {}", bak.getFileName());
            } catch (Exception ignored) {}
        }
        if (loaded == null) loaded = new GuildConfig();
        // 用户没改过缩放时，把 1.0 换成默认的 0.8
        if (!loaded.scaleTouched && Math.abs(loaded.uiScale - 1.0f) < 0.01f) loaded.uiScale = 0.8f;
        if (loaded.baseUrl == null || loaded.baseUrl.isBlank()) loaded.baseUrl = DEFAULT_URL;
        while (loaded.baseUrl.endsWith("/")) loaded.baseUrl = loaded.baseUrl.substring(0, loaded.baseUrl.length() - 1);
        // Values outside 1..30, such as 0 or 45, reset to 2.
        if (loaded.syncSeconds < 1 || loaded.syncSeconds > 30) loaded.syncSeconds = 2;
        instance = loaded;
        // Saving right after load writes the normalised values back. lastSaved is still null then,
        // so the write always happens.
        save();
    }

    private static String lastSaved;
    public static void save() {
        try {
            // get() cannot recurse into load() here, because load() sets instance before calling
            // save().
            GuildConfig c = get();
            String json = GSON.toJson(c);
            // lastSaved is updated only after a successful write, so a failed write is retried on
            // the next save().
            if (json.equals(lastSaved)) return;  // 内容没变就不写盘
            Path file = path();
            Files.createDirectories(file.getParent());
            Files.writeString(file, json, StandardCharsets.UTF_8);
            lastSaved = json;
        } catch (Exception e) {
            com.daldavik.DaldaVikClient.LOGGER.warn("[DaldaVik] 保存配置失败: {}", e.toString());
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("daldavik.json");
    }

    /** 密码本地存储的最小混淆（防目视泄露，非强加密）：XOR + Base64。 */
    public static String obf(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            // Byte i is XORed with 90 + i % 7, so the key repeats every seven bytes (bytes 0 and 7
            // both use 90); the result is Base64-encoded.
            for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ (90 + i % 7));
            return Base64.getEncoder().encodeToString(b);
        } catch (Exception e) { return ""; }
    }

    public static String deobf(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            // Malformed Base64 throws and yields "". Applying the same XOR again restores the
            // original bytes, because XOR undoes itself.
            byte[] b = Base64.getDecoder().decode(s);
            for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ (90 + i % 7));
            return new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
}
