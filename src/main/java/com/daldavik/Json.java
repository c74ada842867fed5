/*
 * Null-tolerant getters over a Gson JsonObject: each returns the given default, an empty array or
 * null when the object is null, the key is missing, the value is JSON null, or conversion throws.
 */
package com.daldavik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** 轻量 JSON 小工具（基于 Gson）。*/
public final class Json {
	private Json() {}

	public static String str(JsonObject o, String key, String def) {
		try {
			if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
			// Conversion errors, e.g. getAsString on a nested object, are caught below and yield
			// def.
			return o.get(key).getAsString();
		} catch (Exception e) { return def; }
	}

	public static int i(JsonObject o, String key, int def) {
		try { if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def; return o.get(key).getAsInt(); }
		catch (Exception e) { return def; }
	}

	public static long l(JsonObject o, String key, long def) {
		try { if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def; return o.get(key).getAsLong(); }
		catch (Exception e) { return def; }
	}

	public static boolean b(JsonObject o, String key, boolean def) {
		try { if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def; return o.get(key).getAsBoolean(); }
		catch (Exception e) { return def; }
	}

	public static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		// Returns a fresh empty array rather than null so callers can loop without checks; adding
		// to it does not change o.
		return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : new JsonArray();
	}

	public static JsonObject obj(JsonObject o, String key) {
		try {
			if (o == null || !o.has(key) || !o.get(key).isJsonObject()) return null;
			return o.getAsJsonObject(key);
		} catch (Exception e) { return null; }
	}

	public static JsonElement el(JsonObject o, String key) {
		// Unlike obj, a key stored as JSON null comes back as a JsonNull element, not null.
		return (o != null && o.has(key)) ? o.get(key) : null;
	}
}
