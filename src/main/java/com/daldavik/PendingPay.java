/*
 * Stores a to-pay list of task, payee and amount entries in a config JSON file, loaded lazily once
 * and saved after each change. add keeps one entry per taskId, markPaid strikes an entry matching
 * a payment, and remove drops a task; all methods synchronize on the class and version counts
 * changes.
 */
package com.daldavik;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** 待支付清单：按任务记下收款人和金额，同人同金额付款后划掉。本地持久化。*/
public final class PendingPay {
	private static final Gson GSON = Store.GSON;
	private static final String FILE = "daldavik-pending.json";

	public static final class Entry {
		public int taskId;
		public String title = "";
		public String to = "";
		public long amount;
		public long ts;
	}

	private static final List<Entry> LIST = new ArrayList<>();
	private static int version;
	private static boolean loaded;

	private PendingPay() {}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve(FILE);
	}

	public static synchronized void load() {
		if (loaded) return;
		loaded = true;
		// A read or parse failure is logged and the list stays empty; loaded is already true, so
		// no retry happens.
		try {
			Path p = file();
			if (Files.exists(p)) {
				List<Entry> l = GSON.fromJson(Store.readOrRecover(p), new TypeToken<List<Entry>>() {}.getType());
				if (l != null) LIST.addAll(l);
			}
		} catch (Exception e) {
			DaldaVikClient.LOGGER.warn("[DaldaVik] 读取待支付失败: {}", e.toString());
		}
	}

	private static synchronized void save() {
		try {
			Store.save(file(), GSON.toJson(LIST));
		} catch (Exception e) {
			DaldaVikClient.LOGGER.warn("[DaldaVik] 保存待支付失败: {}", e.toString());
		}
	}

	public static synchronized List<Entry> all() { load(); return new ArrayList<>(LIST); }
	public static synchronized int version() { return version; }

	public static synchronized void add(int taskId, String title, String to, long amount) {
		load();
		// Non-positive amounts and empty payees are rejected before any entry is touched.
		if (amount <= 0 || to == null || to.isEmpty()) return;
		for (Entry e : LIST) {
			// An existing entry for the same task is updated in place, keeping its list position
			// but refreshing ts.
			if (e.taskId == taskId) {
				e.to = to; e.amount = amount; e.title = title == null ? "" : title; e.ts = System.currentTimeMillis();
				version++; save();
				return;
			}
		}
		Entry e = new Entry();
		e.taskId = taskId; e.title = title == null ? "" : title; e.to = to; e.amount = amount; e.ts = System.currentTimeMillis();
		LIST.add(e);
		version++; save();
	}

	/** 同人同金额→划掉最近加入的一条 */
	public static synchronized boolean markPaid(String to, long amount) {
		load();
		// Scanning from the end removes the last matching entry in list order: with two entries to
		// the same name for 500, the later one goes. Names compare case-sensitively here.
		for (int i = LIST.size() - 1; i >= 0; i--) {
			Entry e = LIST.get(i);
			if (e.to.equals(to) && e.amount == amount) {
				LIST.remove(i);
				version++; save();
				return true;
			}
		}
		return false;
	}

	public static synchronized void remove(int taskId) {
		load();
		// version and the file change only when something was actually removed.
		if (LIST.removeIf(e -> e.taskId == taskId)) { version++; save(); }
	}

	public static synchronized long total() {
		load();
		long s = 0;
		for (Entry e : LIST) s += e.amount;
		return s;
	}
}
