/*
 * Asks the server's version endpoint through Api.get, keeps the returned version, download URL and
 * notes in static fields, and compares that version with the loaded mod's own version to set the
 * pending flag and push toasts. checkOnce runs the request at most once per session, while force
 * repeats it and also reports when nothing is newer. installNow relies on url having been filled
 * by an earlier check: it turns url into a server-relative path, downloads the jar bytes, and
 * either moves them over the running mod jar in one step or leaves a ".new" file plus a batch
 * script to run after the game closes. Install progress is reported only through the volatile
 * installStatus text. compare orders versions by numeric parts first, then by beta status, then by
 * beta number.
 */
package com.daldavik;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;

/**
 * 客户端自更新检测：开局时查版本号，落后就提示。
 */
public final class UpdateCheck {

    /** 最新版本号 */
    public static String latest = "";
    /** 下载地址 */
    public static String url = "";
    /** 更新内容 */
    public static String notes = "";
    /**
     * Guards checkOnce; it is set before the request starts, so a failed first check is not
     * retried automatically.
     */
    private static boolean done;
    /**
     * Epoch milliseconds of the most recent doCheck call, written before the request is sent.
     */
    private static long lastAt;
    /** 是否已确认有新版（决定挂件是否显示） */
    private static boolean pending;
    public static volatile boolean dismissed;

    private UpdateCheck() {
    }

    /** 只自动检查一次（设置里的“立即检查”走 force） */
    public static void checkOnce() {
        // Marking done before calling doCheck means a second call returns at once, even while the
        // first request is still running or after it failed.
        if (done) return;
        done = true;
        doCheck(false);
    }

    /** 立即再检（按钮触发） */
    public static void force() {
        doCheck(true);
    }

    public static boolean hasUpdate() {
        return pending;
    }

    private static void doCheck(boolean manual) {
        lastAt = System.currentTimeMillis();
        Api.get("/api/mod/version", r -> {
            // Fields are changed only after a non-empty version arrives, so a failed or empty
            // reply keeps the previous latest, url and notes.
            if (!r.ok || r.json == null) return; // 网络失败或无数据：安静
            String v = r.json.has("version") ? r.json.get("version").getAsString() : "";
            if (v == null || v.isEmpty()) return;
            latest = v;
            url = r.json.has("url") ? r.json.get("url").getAsString() : "";
            // 后台可远程修改 updateDelay（1-300），不同才保存
            if (r.json.has("delay")) {
                try {
                    int d = r.json.get("delay").getAsInt();
                    // Only values from 1 to 300 that differ from the stored delay are saved: 0 or
                    // 400 is ignored, and an equal value avoids a needless config write.
                    if (d >= 1 && d <= 300 && d != GuildConfig.get().updateDelay) {
                        GuildConfig.get().updateDelay = d;
                        GuildConfig.save();
                    }
                } catch (Throwable ignored) {}
            }
            notes = r.json.has("notes") ? r.json.get("notes").getAsString() : "";
            String cur = modVersion();
            // Example: server "1.6.2" against current "1.6.1" gives a positive result, so pending
            // becomes true and one or two toasts are shown.
            if (compare(v, cur) > 0) {
                pending = true;
                String msg = "发现新版本 " + v + "（当前 " + cur + "）"
                        + (url != null && !url.isEmpty() ? "下载：" + url : "去群文件下载");
                Toasts.push(msg);
                if (notes != null && !notes.isEmpty()) Toasts.push("更新内容：" + notes);
            } else {
                pending = false;
                // Automatic checks stay silent when up to date; only the manual path confirms it.
                if (manual) Toasts.push("已是最新版本 " + cur + (notes != null && !notes.isEmpty() ? "（" + notes + "）" : ""));
            }
        });
    }

    /** 一键更新结果 */
    public static volatile String installStatus = "";

    /** 一键更新：从后台下载新 jar，覆盖当前运行中的 mod jar */
    public static void installNow() {
        installStatus = "正在下载新版本…";
        // Null when url is blank or does not reduce to a path starting with "/".
        String path = downloadPath();
        if (path == null) {
            installStatus = "后台没有配置下载地址";
            return;
        }
        Api.download(path, null, bytes -> {
            // Anything under 1024 bytes, or no bytes at all, is treated as a failed download.
            if (bytes == null || bytes.length < 1024) {
                installStatus = "下载失败，请稍后再试";
                return;
            }
            try {
                var mc = FabricLoader.getInstance().getModContainer("daldavik");
                Path modJar = null;
                // The first origin path of the mod container is taken as the running jar.
                if (mc.isPresent() && !mc.get().getOrigin().getPaths().isEmpty()) {
                    modJar = mc.get().getOrigin().getPaths().get(0);
                }
                // The parent folder is needed because the new file is written next to the current
                // jar.
                if (modJar == null || modJar.getParent() == null) {
                    installStatus = "找不到当前模组文件，请手动下载";
                    return;
                }
                Path dir = modJar.getParent();
                String newName = jarName(path);

                // 新 jar 先写在旁边，再一步换上（jar 被占用时会失败）；不就地改写正在运行的 jar
                Path incoming = dir.resolve(newName + ".new");
                Files.write(incoming, bytes);
                try {
                    // ATOMIC_MOVE either replaces the jar completely or throws; a locked file or a
                    // file system without atomic moves lands in the catch and falls back to the
                    // script.
                    Files.move(incoming, modJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    installStatus = "已覆盖当前模组，重启游戏即可生效";
                    return;
                } catch (Throwable locked) {
                    // 覆盖失败：改为关游戏后再换
                }
                // 旁边放新 jar + 写一个「关游戏双击」脚本
                Path bat = FabricLoader.getInstance()
                        .getGameDir().resolve("更新模组.bat");
                // Resolves to the same file as modJar, rebuilt from its file name for the script.
                Path old = dir.resolve(modJar.getFileName().toString());
                // Final name the new jar gets once the script moves it out of its ".new" name.
                Path cur = dir.resolve(newName);
                // CRLF line endings for cmd; code page 65001 lets the UTF-8 text print correctly;
                // the script deletes the old jar, moves the new one into place, then reports
                // whether the old file survived the delete because it was still in use.
                String script = "@echo off\r\n"
                        + "chcp 65001 >nul\r\n"
                        + "echo 正在更新 冒险者公会...\r\n"
                        + "del /q \"" + batSafe(old) + "\"\r\n"
                        + "move /y \"" + batSafe(incoming) + "\" \"" + batSafe(cur) + "\"\r\n"
                        + "if exist \"" + batSafe(old) + "\" (\r\n"
                        + "  echo 旧的 jar 还被占用：请先完全关闭游戏/启动器再运行本脚本\r\n"
                        + ") else (\r\n"
                        + "  echo 更新完成，可以启动游戏了。\r\n"
                        + ")\r\n"
                        + "pause\r\n";
                // Written as UTF-8 to match the code page the script switches to.
                Files.writeString(bat, script, StandardCharsets.UTF_8);
                installStatus = "已下载到 mods/" + newName + ".new\n"
                        + "请关闭游戏后双击游戏目录里的「更新模组.bat」完成替换";
            } catch (Throwable t) {
                installStatus = "更新失败：" + t.getMessage();
            }
        });
    }

    /** url 以后台地址开头时去掉前缀；只接受以 / 开头的路径，否则返回 null。 */
    private static String downloadPath() {
        // Example: with baseUrl B and url B + "/files/a.jar" the result is "/files/a.jar"; a full
        // URL that does not start with B keeps its scheme and returns null.
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()) return null;
        String base = GuildConfig.get().baseUrl;
        if (u.startsWith(base)) u = u.substring(base.length());
        if (u.startsWith("/")) return u;
        return null;
    }

    private static String batSafe(Path p) {
        // Doubles every % so cmd does not treat parts of a path as variable references.
        return p.toString().replace("%", "%%");
    }

    /** 从下载路径取文件名：.../daldavik-1.6.2.jar -> daldavik-1.6.2.jar */
    private static String jarName(String path) {
        // Takes the text after the last "/": "/files/mod-2.0.jar" gives "mod-2.0.jar", while
        // "/dl?id=3" is not a jar name and falls back to a name built from latest.
        String n = path.substring(path.lastIndexOf('/') + 1);
        if (n.isEmpty() || !n.toLowerCase().endsWith(".jar")) {
            n = "daldavik-" + (latest != null && !latest.isEmpty() ? latest : "new") + ".jar";
        }
        // 安全字符：保留文字/点/横/加号
        return n.replaceAll("[^\\w.\\-+]", "_");
    }

    /** 手动打开下载页（备用） */
    public static void openDownload() {
        // Falls back to the configured base address when no download URL has been received.
        String target = (url != null && !url.isEmpty()) ? url : GuildConfig.get().baseUrl;
        try {
            class_156.method_668().method_670(target);
            Toasts.push("已在浏览器打开下载页：" + target);
        } catch (Throwable t) {
            Toasts.push("打开失败，请手动访问：" + target);
        }
    }

    /** 写给挂件标签的文字；不需要更新时返回空串 */
    public static String badgeText() {
        return pending && latest != null && !latest.isEmpty() ? "更新 " + latest : "";
    }

    // ====== 版本号工具 ======

    public static String modVersion() {
        // Returns an empty string when the container is missing or the lookup throws; compare then
        // treats that empty version as all zeros.
        try {
            return FabricLoader.getInstance()
                    .getModContainer("daldavik")
                    .map(mc -> mc.getMetadata().getVersion().getFriendlyString())
                    .orElse("");
        } catch (Throwable t) {
            return "";
        }
    }

    /** 是否内测版（版本号含 beta） */
    public static boolean isBeta(String v) {
        return v != null && v.toLowerCase().contains("beta");
    }

    private static int betaNum(String v) {
        if (v == null) return 0;
        // Case-insensitive, with an optional separator: "1.2-beta3" gives 3, "1.2.BETA_10" gives
        // 10, and plain "1.2-beta" gives 0.
        Matcher m = Pattern.compile("(?i)beta[.\\-_]?(\\d+)").matcher(v);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** 比较版本：数字优先；数字相同时 内测版(beta) 永远低于 正式版；都是 beta 比 beta 序号；负数=a更旧 */
    public static int compare(String a, String b) {
        // Drops everything from "beta" onward so only the numeric part is compared: "1.6.2-beta3"
        // becomes "1.6.2-".
        String na = a == null ? "" : a.replaceAll("(?i)beta.*$", "");
        String nb = b == null ? "" : b.replaceAll("(?i)beta.*$", "");
        // Keeps only digits and dots, so "v1.7" becomes "1.7"; an empty string splits to a single
        // empty part.
        String[] x = na.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = nb.replaceAll("[^0-9.]", "").split("\\.");
        int n = Math.max(x.length, y.length);
        for (int i = 0; i < n; i++) {
            // Missing or empty parts count as 0, so "1.6" equals "1.6.0".
            int xi = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int yi = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        boolean ab = isBeta(a), bb = isBeta(b);
        // Example: "1.6.2-beta3" against "1.6.2" has equal numbers, so the beta one returns -1.
        if (ab != bb) return ab ? -1 : 1; // 内测版更旧
        // "beta2" against "beta10" compares 2 with 10 and returns a negative value.
        if (ab) return Integer.compare(betaNum(a), betaNum(b)); // 都是 beta：序号大的更新
        return 0;
    }
}
