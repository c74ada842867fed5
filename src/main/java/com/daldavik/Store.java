/*
 * Persists JSON text to disk, coalescing a burst of saves for one path into a single write about
 * 1.2 seconds after the first save of that burst. save records the latest text per path and
 * schedules one delayed flush. flush writes through a sibling .tmp file, keeps a .bak copy of the
 * previous file and then moves the temp file into place. The static maps are shared across callers
 * by path. readOrRecover is the read side and copies an unreadable file aside before returning
 * null.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/** 统一的磁盘写入入口。带防抖、原子写（tmp+rename）、损坏文件自动备份。 */
public final class Store {
    /**
     * HTML escaping is off, so characters such as < > = are written literally in the
     * pretty-printed output.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    /**
     * Latest unsaved text per path; a later save overwrites an earlier one, so only the newest
     * text is written.
     */
    private static final Map<Path, String> PENDING = new ConcurrentHashMap<>();
    private static final Map<Path, Long> LAST = new ConcurrentHashMap<>();
    /**
     * Marks paths that already have a delayed flush queued, so a burst schedules only one.
     */
    private static final Map<Path, Boolean> SCHEDULED = new ConcurrentHashMap<>();

    private Store() {}

    public static Path config(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve(name);
    }

    /** 排队保存（1.2 秒防抖合并连续写入）。 */
    public static void save(Path path, String json) {
        PENDING.put(path, json);
        LAST.put(path, System.currentTimeMillis());
        // Only the first save since the last flush gets past this; later saves just replace
        // PENDING.
        if (SCHEDULED.putIfAbsent(path, Boolean.TRUE) != null) return;
        try {
            ClientQueue.post(() -> { });
        } catch (Throwable ignored) {
        }
        CompletableFuture.delayedExecutor(1200, TimeUnit.MILLISECONDS).execute(() -> flush(path));
    }

    public static void flush(Path path) {
        // Cleared before the write, so a save that arrives during the write schedules a fresh
        // flush.
        SCHEDULED.remove(path);
        String json = PENDING.remove(path);
        // Null when flushAll or an earlier flush already wrote this path; the delayed task then
        // does nothing.
        if (json == null) return;
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            if (Files.exists(path)) {
                Path bak = path.resolveSibling(path.getFileName() + ".bak");
                // A failed backup copy is ignored so that it does not block the save itself.
                try { Files.copy(path, bak, StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) { }
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // Falls back to a plain replace when the file system rejects an atomic move.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            DaldaVikClient.LOGGER.warn("[DaldaVik] 保存失败 {}: {}", path.getFileName(), e.toString());
        }
    }

    public static void flushAll() {
        // The concurrent map's key set tolerates flush removing entries during this loop.
        for (Path p : PENDING.keySet()) flush(p);
    }

    /** 读文件；损坏时备份旧文件并返回 null。 */
    public static String readOrRecover(Path path) {
        try {
            // A missing file yields null, just like a damaged one, but nothing is copied.
            if (!Files.exists(path)) return null;
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            try {
                // Only read errors reach here, such as bytes that are not valid UTF-8; the file is
                // copied to a timestamped sibling and left where it is.
                Path bad = path.resolveSibling(path.getFileName() + ".bad-" + System.currentTimeMillis());
                Files.copy(path, bad, StandardCopyOption.REPLACE_EXISTING);
                DaldaVikClient.LOGGER.warn("[DaldaVik] 文件损坏已备份: {}", bad.getFileName());
            } catch (Exception ignored) { }
            return null;
        }
    }
}
