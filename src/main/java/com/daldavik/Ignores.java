/*
 * Keeps an in-memory list of ignored names, each tagged as a chat or non-chat entry, loaded once
 * from a JSON file and rewritten after every change. Every public method except version loads
 * first, and all of them synchronize on the class; version counts set calls so callers can spot
 * changes by comparing it.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** 屏蔽列表，本地持久化。*/
public final class Ignores {
	private static final Gson GSON = Store.GSON;
	private static final String FILE = "daldavik-ignores.json";

	public static final class Entry {
		public String name = "";
		public boolean chat;   // true = 聊天屏蔽
	}

	private static final List<Entry> LIST = new ArrayList<>();
	/**
	 * Bumped on every set call even when nothing changes, e.g. un-ignoring a name that was never
	 * listed.
	 */
	private static int version;
	private static boolean loaded;
	/** 测试时重定向到的文件，为 null 时用配置目录 */
	public static Path testFile;

	private static Path file() {
		return testFile != null ? testFile
				: FabricLoader.getInstance().getConfigDir().resolve(FILE);
	}

	private Ignores() {}

	public static synchronized void load() {
		if (loaded) return;
		loaded = true;
		// A failed read or parse is swallowed and leaves the list empty; loaded is already true,
		// so it is never retried.
		try {
			Path p = file();
			if (Files.exists(p)) {
				List<Entry> l = GSON.fromJson(Store.readOrRecover(p), new TypeToken<List<Entry>>() {}.getType());
				if (l != null) LIST.addAll(l);
			}
		} catch (Exception ignored) {}
	}

	private static synchronized void save() {
		try { Store.save(file(), GSON.toJson(LIST)); } catch (Exception ignored) {}
	}

	public static synchronized List<Entry> all() { load(); return new ArrayList<>(LIST); }
	public static synchronized int version() { return version; }

	public static synchronized boolean isIgnored(String name, boolean chat) {
		load();
		for (Entry e : LIST) if (e.chat == chat && e.name.equalsIgnoreCase(name)) return true;
		return false;
	}

	/** 设置/取消某人的屏蔽 */
	public static synchronized void set(String name, boolean chat, boolean ignore) {
		load();
		if (name == null || name.isBlank()) return;
		// Dropping any existing match first, ignoring case, keeps at most one entry per name and
		// flag; ignore=true then re-adds it with the new spelling.
		LIST.removeIf(e -> e.chat == chat && e.name.equalsIgnoreCase(name));
		if (ignore) {
			Entry e = new Entry();
			e.name = name; e.chat = chat;
			LIST.add(e);
		}
		version++;
		save();
	}
}
