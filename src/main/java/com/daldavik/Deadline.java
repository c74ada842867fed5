/*
 * Turns free-form deadline text into local epoch milliseconds and uses it to push at most one
 * toast per task for each reminder stage. check reads stage keys that GuildConfig stores as a
 * comma-separated string and adds keys for stages reached. It then drops keys whose tasks are
 * finished or absent and writes the set back only when it changed.
 */
package com.daldavik;

import com.daldavik.model.Task;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 任务截止日期解析 + 提醒判定。
 *
 * 支持的日期格式：
 *   1) ISO: yyyy-MM-dd / yyyy/M/d，可选 HH:mm
 *   2) 中文: M月d日 / M月d号，可选 HH:mm（参考今年）
 *   3) 多种空白、全角冒号均接受
 *
 * 解析结果为本地时区 epoch ms；解析失败返回 -1。
 */
public final class Deadline {

    // ISO yyyy-MM-dd 或 yyyy/M/d，可选 HH:mm
    private static final Pattern ISO = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2})[:：](\\d{2}))?");
    // 中文 M月d日
    private static final Pattern CN  = Pattern.compile("(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日(?:\\s*(\\d{1,2})[:：](\\d{2}))?");
    // 中文 M月d号
    private static final Pattern CN_HAO = Pattern.compile("(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*号?(?:\\s*(\\d{1,2})[:：](\\d{2}))?");

    /**
     * Upper bound of the two-hour stage; the lower bound is HALF_HOUR_MS, exclusive.
     */
    private static final long TWO_HOURS_MS = 2L * 3600_000L;
    private static final long HALF_HOUR_MS = 30L * 60_000L;

    private Deadline() {}

    /** 解析日期文本为本地 epoch ms；失败返回 -1。 */
    public static long parse(String s) {
        if (s == null) return -1;
        String t = s.trim();
        if (t.isEmpty()) return -1;
        Matcher m = ISO.matcher(t);
        if (m.find()) {
            try {
                int y = Integer.parseInt(m.group(1));
                int mo = Integer.parseInt(m.group(2));
                int d = Integer.parseInt(m.group(3));
                // A missing time defaults to 23:59, so a bare date counts as due at the end of
                // that day.
                int hh = m.group(4) == null ? 23 : Integer.parseInt(m.group(4));
                int mm = m.group(5) == null ? 59 : Integer.parseInt(m.group(5));
                return LocalDateTime.of(LocalDate.of(y, mo, d), LocalTime.of(hh, mm))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (Exception e) {}
        }
        m = CN.matcher(t);
        boolean found = m.find();
        if (!found) {
            // The day suffix is optional here, so "3月5" also matches; CN is tried first so its
            // groups take precedence.
            m = CN_HAO.matcher(t);
            found = m.find();
        }
        if (found) {
            try {
                int mo = Integer.parseInt(m.group(1));
                int d  = Integer.parseInt(m.group(2));
                int hh = m.group(3) == null ? 23 : Integer.parseInt(m.group(3));
                int mm = m.group(4) == null ? 59 : Integer.parseInt(m.group(4));
                int y = LocalDate.now().getYear();
                long ms = LocalDateTime.of(LocalDate.of(y, mo, d), LocalTime.of(hh, mm))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // 已过去 30 天以上视为下一年
                if (ms < System.currentTimeMillis() - 30L * 24 * 3600_000) {
                    ms = LocalDateTime.of(LocalDate.of(y + 1, mo, d), LocalTime.of(hh, mm))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                }
                return ms;
            } catch (Exception e) { return -1; }
        }
        return -1;
    }

    /**
     * 逐个任务检查是否该提醒，并 toast + 持久化已提醒键（防重复）。
     *
     * 每个任务按各自截止剩余时间决定：
     *   - (0, 30min]：发一条「30 分钟截止」提醒（仅一次）
     *   - (30min, 2h]：发一条「2 小时截止」提醒（仅一次）
     * 已完成/已下架/已拒绝的任务不再保留提醒键。
     *
     * 提醒键是 (taskId + 阶段) 而非 taskId，因为同一任务可以先后进入两个阶段。
     */
    public static boolean check(List<Task> tasks) {
        // A null or empty list returns before loading, so stored keys are not pruned on that call.
        if (tasks == null || tasks.isEmpty()) return false;
        long now = System.currentTimeMillis();
        Set<String> known = load();
        Set<String> originalKnown = new HashSet<>(known);
        Set<String> livingKeys = new HashSet<>();
        boolean changed = false;
        for (Task t : tasks) {
            String st = t.status == null ? "" : t.status;
            // Finished tasks contribute no living keys, so their stored keys are removed below.
            if ("已完成".equals(st) || "已下架".equals(st) || "已拒绝".equals(st)) continue;

            String key30 = t.id + "@30";
            String key120 = t.id + "@120";
            // Keys are registered before parsing, so a task with an unparseable deadline keeps any
            // keys it already has.
            livingKeys.add(key30); livingKeys.add(key120);

            long due = parse(t.deadline);
            if (due <= 0) continue;
            long remain = due - now;
            // Example: 20 minutes left gives 1200000 ≤ 1800000, so the 30-minute stage; 90 minutes
            // gives 5400000, inside (1800000, 7200000], so the 2-hour stage. A task first seen
            // with 20 minutes left never gets the 2-hour toast.
            if (remain <= HALF_HOUR_MS && remain > 0) {
                // Set.add returns false for a key already stored, which suppresses repeats across
                // calls because the keys are persisted.
                if (known.add(key30)) {
                    Toasts.push("任务 #" + t.id + " 还有 30 分钟截止：" + t.title);
                    changed = true;
                }
            } else if (remain <= TWO_HOURS_MS && remain > HALF_HOUR_MS) {
                if (known.add(key120)) {
                    Toasts.push("任务 #" + t.id + " 还有 2 小时截止：" + t.title);
                    changed = true;
                }
            }
        }
        // 清掉已经不在有效任务里的阶段键（任务被删除/已完成等）
        known.retainAll(livingKeys);
        // Also saves when keys were only removed.
        if (changed || !known.equals(originalKnown)) save(known);
        return changed;
    }

    private static Set<String> load() {
        Set<String> out = new HashSet<>();
        String s = GuildConfig.get().reminders;
        if (s == null || s.isEmpty()) return out;
        for (String part : s.split(",")) {
            if (!part.isBlank()) out.add(part.trim());
        }
        return out;
    }

    private static void save(Set<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (sb.length() > 0) sb.append(',');
            sb.append(k);
        }
        GuildConfig.get().reminders = sb.toString();
        GuildConfig.save();
    }
}
