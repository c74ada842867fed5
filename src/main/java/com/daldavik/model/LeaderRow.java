/*
 * Parses one leaderboard entry from JSON: from reads name and completed through the Json helpers,
 * with empty-string and zero fallbacks.
 */
package com.daldavik.model;

import com.google.gson.JsonObject;
import com.daldavik.Json;

public class LeaderRow {
    public String name = "";
    public int completed;

    public static LeaderRow from(JsonObject o) {
        LeaderRow l = new LeaderRow();
        l.name = Json.str(o, "name", "");
        l.completed = Json.i(o, "completed", 0);
        return l;
    }
}
