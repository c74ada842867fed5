/*
 * Sends private messages through the backend and polls for queued ones; each pulled message is
 * offered to Friends.handle in whisper-text form and, if not handled, saved to ChatLog, with one
 * toast and voice alert per batch.
 */
package com.daldavik;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 离线私聊：通过后端发送和拉取；拉到的消息先交给 Friends 处理，未被处理的存入聊天记录。
 */
public final class OfflinePm {
	private OfflinePm() {}

	private static volatile boolean inFlight;
	private static long nextAllowed;   // 拉取失败后 15 秒内不再拉

	public static void send(String to, String text) {
		JsonObject b = new JsonObject();
		b.addProperty("to", to);
		b.addProperty("text", text);
		Api.post("/api/pm/send", b, r -> {
			if (!r.ok) Toasts.push("离线私聊发送失败：" + r.message());
		});
	}

	/** 已登录且没有进行中的请求时才拉 */
	public static void poll() {
		if (!Session.isLoggedIn()) return;
		if (inFlight) return;
		if (System.currentTimeMillis() < nextAllowed) return;
		// Set before the request and cleared in the callback, inFlight keeps at most one pull
		// outstanding; a failure pushes nextAllowed 15 s ahead and a success clears it.
		inFlight = true;
		Api.get("/api/pm/pull", r -> {
			inFlight = false;
			if (!r.ok) { nextAllowed = System.currentTimeMillis() + 15000; return; }
			nextAllowed = 0;
			int count = 0;
			for (JsonElement e : r.array("messages")) {
				if (!e.isJsonObject()) continue;
				JsonObject o = e.getAsJsonObject();
				String from = o.has("from") ? o.get("from").getAsString() : "";
				String text = o.has("text") ? o.get("text").getAsString() : "";
				long ts = o.has("ts") ? o.get("ts").getAsLong() : System.currentTimeMillis();
				// Entries missing from or text are skipped; a missing ts falls back to the current
				// time.
				if (from.isEmpty() || text.isEmpty()) continue;
				// 按私聊格式交给 Friends.handle；未处理的存入聊天记录
				if (!Friends.handle(from + " 悄悄的对你说: " + text)) {
					ChatLog.importIncoming(from, text, ts);
					count++;
				}
			}
			if (count > 0) { Toasts.push("收到 " + count + " 条离线私聊"); VoiceAlert.whisper(); }
		});
	}
}
