/*
 * Parses a notice from JSON: from reads the integer ids, the five text fields and the read flag
 * through the Json helpers, passing zero, empty-string or false fallbacks for each key.
 */
package com.daldavik.model;

import com.google.gson.JsonObject;
import com.daldavik.Json;

public class Notice {
    public int id, taskId;
    public String title = "", content = "", from = "", type = "", date = "";
    public boolean read;

    public static Notice from(JsonObject o) {
        Notice n = new Notice();
        n.id = Json.i(o, "id", 0);
        n.taskId = Json.i(o, "taskId", 0);
        n.title = Json.str(o, "title", "");
        n.content = Json.str(o, "content", "");
        n.from = Json.str(o, "from", "");
        n.type = Json.str(o, "type", "");
        n.date = Json.str(o, "date", "");
        n.read = Json.b(o, "read", false);
        return n;
    }
}
