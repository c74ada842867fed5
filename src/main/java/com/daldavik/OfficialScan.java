/*
 * While a class_465 screen is open, reads the tooltips of its slots' items and keeps, per product
 * from PRODUCTS, the latest sell limit X/Y and sell price. tick drives it: a new screen clears the
 * map and waits 400 ms, then scans run at most every 1500 ms. readings and hasData expose the map,
 * which stays filled after the screen closes until another one opens.
 */
package com.daldavik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * 打开容器界面时扫其中的物品，提取重点物品的「玩家出售限制 X/Y」和当前售价，按物品存着。
 */
public final class OfficialScan {
	private OfficialScan() {}

	public static final String[] PRODUCTS = {
			"大豆","玉米","茄子","蘑菇","水稻","水晶番茄","金锭","铁锭"};

	public static final class Reading {
		public String product = "";
		public String name = "";      // 物品原名
		public double price;          // 出售价
		public double used, limit;    // 玩家出售限制 X/Y
		public long time;
	}

	/**
	 * Keyed by product, so a later slot of the same product overwrites an earlier one in the same
	 * scan; insertion order is kept for readings.
	 */
	private static final Map<String, Reading> MAP = new LinkedHashMap<>();
	private static Object lastScreen;
	private static long nextScan;

	public static void tick() {
		class_310 mc = class_310.method_1551();
		// Resetting lastScreen here makes reopening even the same screen object count as new.
		if (!(mc.field_1755 instanceof class_465<?> scr)) { lastScreen = null; return; }
		long now = System.currentTimeMillis();
		if (mc.field_1755 != lastScreen) {
			MAP.clear(); lastScreen = mc.field_1755; nextScan = now + 400; return;
		}
		if (now < nextScan) return;
		nextScan = now + 1500;
		scan(scr, mc, now);
	}

	private static void scan(class_465<?> scr, class_310 mc, long now) {
		for (class_1735 sl : scr.method_17577().field_7761) {
			class_1799 st = sl.method_7677();
			if (st.method_7960()) continue;
			String product = matchProduct(st.method_7964().getString());
			if (product == null) continue;
			// 物品 tooltip 文本
			List<String> lines;
			try {
				lines = st.method_7950(class_1792.class_9635.method_59528(mc.field_1687), mc.field_1724,
						class_1836.class_1837.field_41070).stream().map(class_2561::getString).toList();
			} catch (Throwable t) { continue; }
			String joined = String.join("\n", lines);
			Matcher lm = LIMIT.matcher(joined);
			// Items without a limit line are skipped even if they show a price.
			if (!lm.find()) continue;   // 必须有出售限制才是商店物品
			Reading r = new Reading();
			r.product = product;
			r.name = st.method_7964().getString();
			r.used = num(lm.group(1));
			r.limit = num(lm.group(2));
			Matcher pm = PRICE.matcher(joined);
			// Price text like 1,234.5 becomes 1234.5 via num; no price match stores 0.
			r.price = pm.find() ? num(pm.group(1)) : 0;
			r.time = now;
			MAP.put(product, r);
		}
	}

	private static final Pattern PRICE = Pattern.compile("出售\\s*[:：]\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)");
	private static final Pattern LIMIT = Pattern.compile("玩家出售限制\\s*[:：]\\s*(\\d+)\\s*/\\s*(\\d+)");

	private static double num(String s) {
		try { return Double.parseDouble(s.replace(",", "")); } catch (Exception e) { return 0; }
	}

	/** 物品名包含某个重点物品名就算匹配 */
	private static String matchProduct(String name) {
		if (name == null) return null;
		// The first match in PRODUCTS order wins, so a name containing two products maps to the
		// earlier one.
		for (String p : PRODUCTS) if (name.contains(p)) return p;
		return null;
	}

	public static List<Reading> readings() { return new ArrayList<>(MAP.values()); }
	public static boolean hasData() { return !MAP.isEmpty(); }
}
