/*
 * Downloads a newer mod jar on a background daemon thread into an update folder under the config
 * directory, recording progress in the volatile fields state and pendingVersion; ready() is true
 * only when state holds the exact ready text. pendingJar finds the file again from the recorded
 * version, so scheduleInstallOnExit works only after a download succeeded in the same session.
 * Scheduling writes a PowerShell script and starts it without waiting; it polls until this
 * process's PID is gone, then removes the matching jars from mods and copies the new one in. Every
 * outcome is also shown to the player through Toasts.
 */
package com.daldavik;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动下载新版 jar 到 config/daldavik/update/；退出游戏后由脚本自动替换 mods 里的旧 jar。
 */
public final class Updater {
    private static final Logger LOG = LoggerFactory.getLogger("DaldaVik/Updater");
    private Updater() {}

    /** 当前状态文字（下载中 / 已就绪 / 失败原因等） */
    private static volatile String state = "";
    /** 已下载好的新版本号 */
    private static volatile String pendingVersion = "";

    public static String state() { return state; }
    public static String pendingVersion() { return pendingVersion; }
    /**
     * Must match the text set after a successful move exactly; scheduling later changes state, so
     * ready() turns false after that.
     */
    public static boolean ready() { return "已就绪".equals(state); }

    private static Path updateDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("daldavik").resolve("update");
    }

    /** 取已下载好的新版 jar（没有则 null） */
    public static Path pendingJar() {
        // Empty until a download finishes in this JVM.
        if (pendingVersion.isEmpty()) return null;
        Path p = updateDir().resolve("daldavik-" + pendingVersion + ".jar");
        // Also null if the file was deleted after downloading.
        return Files.exists(p) ? p : null;
    }

    /** 后台线程下载到 config/daldavik/update/，完成后弹一条提示 */
    public static void download(String version, String url) {
        if (version == null || version.isEmpty() || url == null || url.isEmpty()) {
            state = "下载地址为空"; Toasts.push("没拿到下载地址，请让腐竹在后台填上 jar 直链"); return;
        }
        // A second call while a download is running returns quietly, without a toast.
        if ("下载中".equals(state)) return; // 已有进行中
        state = "下载中";
        Toasts.push("开始下载 v" + version + "…");
        Thread t = new Thread(() -> {
            try {
                Path dir = updateDir();
                Files.createDirectories(dir);
                Path target = dir.resolve("daldavik-" + version + ".jar");
                // The body goes to a temporary name first, so a broken or rejected download never
                // sits under the final jar name.
                Path tmp = dir.resolve("download.tmp");
                HttpClient hc = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(15))
                        .followRedirects(HttpClient.Redirect.NORMAL) // 直链常有跳转；不跟 https → http 的降级跳转
                        .build();
                HttpResponse<InputStream> resp = hc.send(
                        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(3)).GET().build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                // Redirects are followed first; any final status outside 200 to 299, such as 404,
                // fails here.
                if (resp.statusCode() / 100 != 2) {
                    state = "下载失败 HTTP " + resp.statusCode();
                    Toasts.push("下载失败：HTTP " + resp.statusCode()); return;
                }
                try (InputStream in = resp.body()) {
                    // REPLACE_EXISTING overwrites a temporary file left by an earlier failed run.
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                long sz = Files.size(tmp);
                // Threshold is 50,000 bytes.
                if (sz < 50_000L) { // 太小说明下的不是 jar（多半是错误页/HTML）
                    state = "文件太小，可能不是 jar"; Toasts.push("下载的文件只有 " + sz + " 字节，可能不是 jar，已取消");
                    Files.deleteIfExists(tmp); return;
                }
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                // pendingVersion is set before state, so once ready() becomes true pendingJar can
                // already resolve the file.
                pendingVersion = version;
                state = "已就绪";
                Toasts.push("v" + version + " 下载完成（" + (sz / 1024) + " KB）· 退出游戏会自动换好");
            } catch (Throwable t2) {
                // Catches network and IO errors as well as a malformed URL from URI.create.
                state = "下载出错：" + t2.getClass().getSimpleName();
                Toasts.push("下载出错：" + t2.getMessage());
                LOG.warn("[DaldaVik] 下载失败", t2);
            }
        }, "DaldaVik-Updater");
        // Daemon, so an unfinished download does not keep the JVM alive when the game quits.
        t.setDaemon(true);
        t.start();
    }

    /**
     * 安排「退出游戏后」自动把新版 jar 换进 mods：写一个 powershell 脚本，它等当前进程结束
     * （文件锁释放）后删旧 daldavik jar、放新包，下次启动就是新版。
     */
    public static boolean scheduleInstallOnExit() {
        Path jar = pendingJar();
        if (jar == null) { Toasts.push("还没有下载好的新版"); return false; }
        try {
            Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
            Files.createDirectories(mods);
            // The PID is written into the script so it waits for this exact process to end.
            String pid = String.valueOf(ProcessHandle.current().pid());
            // PowerShell（Windows），隐藏窗口运行；轮询等本进程退出（最多 240 秒），
            // 再等 2 秒让文件锁释放，然后删旧包换进新包。
            String ps = "$ErrorActionPreference='SilentlyContinue'\n"
                    + "Start-Sleep -Seconds 2\n"
                    + "$pid0=" + pid + "\n"
                    + "for ($i=0; $i -lt 240; $i++) {\n"
                    + "  if (-not (Get-Process -Id $pid0)) { break }\n"
                    + "  Start-Sleep -Seconds 1\n"
                    + "}\n"
                    + "Start-Sleep -Seconds 2\n"
                    + "Get-ChildItem -LiteralPath '" + mods.toString().replace("'", "''")
                    + "' -Filter 'daldavik-*.jar' | ForEach-Object { Remove-Item -LiteralPath $_.FullName -Force }\n"
                    + "Copy-Item -LiteralPath '" + jar.toString().replace("'", "''")
                    + "' -Destination '" + mods.toString().replace("'", "''") + "' -Force\n"
                    + "Remove-Item -LiteralPath '" + jar.toString().replace("'", "''") + "' -Force\n";
            Path scriptFile = updateDir().resolve("install-update.ps1");
            Files.writeString(scriptFile, ps);
            // ExecutionPolicy Bypass lets the script file run under the local policy; the window
            // stays hidden.
            ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-WindowStyle", "Hidden", "-File", scriptFile.toString());
            pb.redirectErrorStream(true);
            // Output is thrown away so the child never blocks on a full pipe.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // start() does not wait; the script runs alongside the game and acts only after the
            // game exits.
            pb.start();
            state = "已排队安装";
            Toasts.push("已安排：退出游戏后自动替换成 v" + pendingVersion + "，下次启动即新版");
            return true;
        } catch (Throwable t) {
            LOG.warn("[DaldaVik] 安排安装失败", t);
            Toasts.push("安排自动安装失败：" + t.getMessage() + "（可手动把包里的 jar 放进 mods）");
            return false;
        }
    }
}
