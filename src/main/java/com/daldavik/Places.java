/*
 * Keeps a list of place names, persisted as JSON through Store, that grows and shrinks from game
 * messages. onMessage strips § formatting, adds the name from a territory line, otherwise removes
 * or adds a name from leave or join wording with a toast. Names are unique ignoring case, and
 * version counts changes.
 */
package com.daldavik;

import com.google.gson.reflect.TypeToken;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 地点表：根据游戏消息里的加入/离开提示自动增删，本地持久化。
 */
public final class Places {
	private static final String FILE = "daldavik-places.json";
	private static final List<String> LIST = new ArrayList<>();
	private static int version;
	private static boolean loaded;

	private Places() {}

	private static Path file() { return Store.config(FILE); }

	public static synchronized void load() {
		if (loaded) return;
		loaded = true;
		try {
			String raw = Store.readOrRecover(file());
			if (raw != null) {
				List<String> l = Store.GSON.fromJson(raw,
						new TypeToken<List<String>>() {}.getType());
				if (l != null) LIST.addAll(l);
			}
		} catch (Exception ignored) {}
	}

	private static synchronized void save() { Store.save(file(), Store.GSON.toJson(LIST)); }

	public static synchronized List<String> all() { load(); return new ArrayList<>(LIST); }
	public static synchronized int version() { return version; }

	public static synchronized void add(String name) {
		load();
		if (name == null || name.isBlank()) return;
		// Both ASCII and full-width bars are stripped before the 24-character limit, e.g. " A|B "
		// becomes "AB".
		name = name.replace("|", "").replace("｜", "").trim();
		if (name.isEmpty() || name.length() > 24) return;
		for (String n : LIST) if (n.equalsIgnoreCase(name)) return;
		LIST.add(name);
		version++; save();
	}

	public static synchronized void remove(String name) {
		load();
		if (name == null) return;
		if (LIST.removeIf(n -> n.equalsIgnoreCase(name))) { version++; save(); }
	}

	// "你拥有这个领土：菜市场" / "你在这个领土中被信任：菜市场" 此类格式 → 用正则抓地名
	private static final Pattern LAND_LINE =
			Pattern.compile("^(?:你拥有这个领土|你在这个领土中被信任|领土|国家|领地)\\s*[:：]\\s*(.+)$");

	/** 解析系统消息：识别领土行和加入/离开提示，自动增删地点 */
	public static synchronized boolean onMessage(String raw) {
		if (raw == null) return false;
		// Removes § plus the following character, e.g. "§a", before any matching.
		String t = raw.replaceAll("§.", "").trim();
		// 领土行：你拥有这个领土：菜市场 / ... 被信任：菜市场
		Matcher lm = LAND_LINE.matcher(t);
		if (lm.find()) {
			String n = lm.group(1).trim();
			// A rejected name falls through to the join and leave checks instead of returning.
			if (!n.isEmpty() && n.length() <= 24 && !n.contains("你")) { add(n); return true; }
		}
		if (!(t.contains("加入") || t.contains("离开") || t.contains("退出"))) return false;
		// 游戏自带的玩家上下线提示（xx 加入了游戏 / xx 退出了游戏）不是地点
		if (t.endsWith("加入了游戏") || t.endsWith("退出了游戏")) return false;
		// Leave is tried before join, so a line matching both removes the place.
		Matcher m = LEAVE.matcher(t);
		if (m.find()) { String n = m.group(1).trim(); if (!n.isEmpty() && !n.contains("你")) { remove(n); Toasts.push("已离开「"+n+"」，聊天频道已更新"); return true; } }
		m = JOIN.matcher(t);
		if (m.find()) { String n = m.group(1).trim(); if (!n.isEmpty() && !n.contains("你")) { add(n); Toasts.push("已加入「"+n+"」，聊天频道已更新"); return true; } }
		return false;
	}

	/**
	 * The capture takes up to 20 characters after the keyword, stopping at whitespace, a comma or
	 * a full stop, so "加入了公会A，欢迎" yields "公会A".
	 */
	private static final Pattern JOIN =
			Pattern.compile("(?:加入了|已加入|成功加入|成为了|成为了)\\s*([^\\s，,。]{1,20})");
	private static final Pattern LEAVE =
			Pattern.compile("(?:离开了|已离开|退出了|已退出|离开了)\\s*([^\\s，,。]{1,20})");
}
