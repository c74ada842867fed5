/*
 * Downloads a task's proof image with the session token and writes it to the Fabric config
 * directory. It then tries to open the file in the desktop's default program and reports each
 * outcome as a toast.
 */
package com.daldavik;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** 查看任务证据：从服务器下载原图，保存到 config 目录并用系统默认程序打开。 */
public final class ProofViewer {
    private ProofViewer() {}

    public static void open(int taskId) {
        Toasts.push("正在读取任务 #" + taskId + " 的证据…");
        Api.download("/api/tasks/" + taskId + "/proof", Session.token, bytes -> {
            // A null or empty body is treated as a failed download.
            if (bytes == null || bytes.length == 0) {
                Toasts.push("证据读取失败（可能没权限或图片已删除）");
                return;
            }
            try {
                String ext = ".jpg";
                // The extension comes from the leading bytes: the PNG signature gives .png, RIFF
                // "R" with "W" at offset 8 gives .webp, anything else .jpg.
                if (bytes.length > 8 && (bytes[0] & 0xFF) == 0x89 && (bytes[1] & 0xFF) == 0x50) ext = ".png";
                else if (bytes.length > 12 && (bytes[0] & 0xFF) == 0x52 && (bytes[8] & 0xFF) == 0x57) ext = ".webp";
                // One file per task id, so downloading the same task again overwrites it.
                Path file = FabricLoader.getInstance().getConfigDir().resolve("daldavik-proof-" + taskId + ext);
                Files.write(file, bytes);
                boolean opened = false;
                // Failure to open is swallowed so the save still counts, and the toast then shows
                // the saved path instead.
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                        Desktop.getDesktop().open(file.toFile());
                        opened = true;
                    }
                } catch (Throwable ignored) {}
                Toasts.push(opened ? "已打开任务 #" + taskId + " 的证据图" : "证据已保存：config/" + file.getFileName());
            } catch (Throwable t) {
                Toasts.push("证据保存失败：" + t.getClass().getSimpleName());
            }
        });
    }
}
