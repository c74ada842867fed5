/*
 * Replays chat lines from the newest .log files in the game's logs folder through MoneyLog.parseAt
 * and counts how many it accepted. Each line's HH:MM:SS is combined with its file's modification
 * date to build an epoch-millisecond timestamp.
 */
package com.daldavik;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * 扫 logs 目录下最近的日志文件，把其中的交易消息补进流水账本。
 * （日志行只有时分秒，日期按日志文件的修改时间补。）
 */
public final class LogImporter {
	private LogImporter() {}

	// 行首时间戳 [HH:MM:SS]
	private static final Pattern TIME = Pattern.compile("^\\[(\\d{2}):(\\d{2}):(\\d{2})\\]");
	// 消息体：取 "]: " 之后的全文，跳过一个可选的 [..] 前缀
	private static final Pattern CHAT = Pattern.compile("\\]: (?:\\[.*?\\] )?([\\s\\S]*)$");

	public static int importLedger(int maxFiles) {
		Path logs = FabricLoader.getInstance().getGameDir().resolve("logs");
		if (!Files.isDirectory(logs)) return 0;
		int imported = 0;

		// 扫最近的 maxFiles 个日志文件
		List<Path> files = new ArrayList<>();
		try (var s = Files.list(logs)) {
			s.filter(p -> p.getFileName().toString().endsWith(".log")).forEach(files::add);
		} catch (IOException e) { return 0; }
		// Negating lastModified sorts descending, so the newest file is first.
		files.sort(Comparator.comparingLong(p -> -p.toFile().lastModified()));

		int done = 0;
		for (Path f : files) {
			// done is counted before the size check, so a skipped oversized file still uses one of
			// the maxFiles slots; maxFiles of 0 or less imports nothing.
			if (done++ >= maxFiles) break;
			// 这个日志的"日期"按它的修改时间算
			LocalDateTime dated = LocalDateTime.ofInstant(
					Instant.ofEpochMilli(f.toFile().lastModified()), ZoneId.systemDefault());
			try {
				// 超大文件（>8MB）跳过
				if (Files.size(f) > 8L * 1024 * 1024) continue;
				List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
				// 只看最后 400000 行
				if (lines.size() > 400000) lines = lines.subList(lines.size() - 400000, lines.size());
				for (String line : lines) {
					Matcher t = TIME.matcher(line);
					if (!t.find()) continue;
					Matcher c = CHAT.matcher(line);
					if (!c.find()) continue;
					String full = c.group(1);
					if (full == null || full.isEmpty()) continue;
					LocalTime lt = LocalTime.of(
							Integer.parseInt(t.group(1)), Integer.parseInt(t.group(2)), Integer.parseInt(t.group(3)));
					// For a file modified on day D and a line stamped [14:05:09], ts is D at
					// 14:05:09 in the system zone.
					long ts = LocalDateTime.of(dated.toLocalDate(), lt)
							.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
					// Exceptions from one line are dropped so a bad line cannot stop the scan.
					try { if (MoneyLog.parseAt(full, ts)) imported++; } catch (Throwable ignored) {}
				}
			} catch (IOException ignored) {}
		}
		return imported;
	}
}
