/*
 * Maps a task's JSON object to a Task and offers checks and a summary line used for display. from
 * reads the flat string and number fields through the Json helpers, then parses helpers, meta,
 * rating and proof in separate try blocks, so a bad value in one of these leaves the others and
 * everything read earlier intact. claimedBy and issuedBy compare a user name with accepter and
 * issuer, open checks status, and metaLine joins the non-empty descriptive fields.
 */
package com.daldavik.model;

import com.google.gson.JsonObject;
import com.daldavik.Json;

public class Task {
    public int id;
    public String type = "", level = "", title = "", desc = "", reward = "",
            issuer = "", accepter = "", deadline = "", status = "",
            category = "", country = "", contribType = "", qq = "",
            claimerQQ = "", claimBy = "", map = "";
    /** 所需接单人数，至少为 1。 */
    public int need = 1;
    public java.util.List<String> helpers = new java.util.ArrayList<>();
    public java.util.Map<String, String> meta = new java.util.LinkedHashMap<>();
    public int contribAmount;
    public long createdAt, completedAt;
    public boolean hasProof;
    public int ratingScore;
    public String ratingText = "", ratingBy = "";

    public static Task from(JsonObject o) {
        Task t = new Task();
        t.id = Json.i(o, "id", 0);
        t.type = Json.str(o, "type", "");
        t.level = Json.str(o, "level", "");
        t.title = Json.str(o, "title", "");
        t.desc = Json.str(o, "desc", "");
        t.reward = Json.str(o, "reward", "");
        t.issuer = Json.str(o, "issuer", "");
        t.accepter = Json.str(o, "accepter", "");
        t.deadline = Json.str(o, "deadline", "");
        t.status = Json.str(o, "status", "");
        t.category = Json.str(o, "category", "");
        t.country = Json.str(o, "country", "");
        t.contribType = Json.str(o, "contribType", "");
        t.qq = Json.str(o, "qq", "");
        t.claimerQQ = Json.str(o, "claimerQQ", "");
        t.claimBy = Json.str(o, "claimBy", "");
        t.map = Json.str(o, "map", "");
        // A need of 0 or a negative number such as -3 becomes 1, which keeps the at-least-one rule
        // stated on the field.
        t.need = Math.max(1, Json.i(o, "need", 1));
        try {
            com.google.gson.JsonElement he = o.get("helpers");
            // JSON null entries are skipped; if an entry makes getAsString throw, the loop stops
            // there but the helpers added before it stay.
            if (he != null && he.isJsonArray())
                for (com.google.gson.JsonElement x : he.getAsJsonArray())
                    if (x != null && !x.isJsonNull()) t.helpers.add(x.getAsString());
        } catch (Exception ignore) {}
        try {
            com.google.gson.JsonElement me = o.get("meta");
            if (me != null && me.isJsonObject())
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> en : me.getAsJsonObject().entrySet()) {
                    if (en.getValue() == null || en.getValue().isJsonNull()) continue;
                    // Primitive values are stored as their string form and objects or arrays as
                    // their JSON text; null and blank values are left out, and the LinkedHashMap
                    // keeps the order the keys arrive in.
                    String v = en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : en.getValue().toString();
                    if (v != null && !v.isBlank()) t.meta.put(en.getKey(), v);
                }
        } catch (Exception ignore) {}
        t.contribAmount = Json.i(o, "contribAmount", 0);
        t.createdAt = Json.l(o, "createdAt", 0L);
        t.completedAt = Json.l(o, "completedAt", 0L);
        // The rating is a nested object with score, text and by; when it is absent or not an
        // object, the three rating fields keep 0 and empty strings.
        try {
            com.google.gson.JsonElement re = o.get("rating");
            if (re != null && re.isJsonObject()) {
                JsonObject r = re.getAsJsonObject();
                t.ratingScore = Json.i(r, "score", 0);
                t.ratingText = Json.str(r, "text", "");
                t.ratingBy = Json.str(r, "by", "");
            }
        } catch (Exception ignore) {}
        try {
            t.hasProof = Json.b(o, "hasProof", false);
            // Without an explicit true hasProof flag, a non-empty proofImg string also counts as
            // proof, so {"proofImg":"x"} gives true.
            if (!t.hasProof) {
                com.google.gson.JsonElement p = o.get("proofImg");
                t.hasProof = p != null && !p.isJsonNull() && !p.getAsString().isEmpty();
            }
        } catch (Exception ignore) {}
        return t;
    }

    public boolean claimedBy(String uname) {
        // A null or empty name never matches; otherwise the comparison ignores case, so "Bob"
        // matches an accepter of "bob".
        return uname != null && !uname.isEmpty() && uname.equalsIgnoreCase(accepter);
    }

    public boolean issuedBy(String uname) {
        return uname != null && !uname.isEmpty() && uname.equalsIgnoreCase(issuer);
    }

    /**
     * Only the exact status "待接取" counts as open; every other status, including empty, gives
     * false.
     */
    public boolean open() { return "待接取".equals(status); }

    /**
     * Starts with type, or "任务" when type is empty, then appends each non-empty part after " · ";
     * type "", level "A" and reward "10" give "任务 · A · 奖励: 10".
     */
    public String metaLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(type.isEmpty() ? "任务" : type);
        if (!level.isEmpty()) sb.append(" · ").append(level);
        if (!category.isEmpty()) sb.append(" · ").append(category);
        if (!country.isEmpty()) sb.append(" · ").append(country);
        if (!reward.isEmpty()) sb.append(" · 奖励: ").append(reward);
        return sb.toString();
    }
}
