/*
 * Maps a JSON object to a Comment: from reads id, taskId, from, text and the long ts through the
 * Json helpers, passing fallbacks of zero or empty string.
 */
package com.daldavik.model;

import com.google.gson.JsonObject;
import com.daldavik.Json;

public class Comment {
    public int id, taskId;
    public String from = "", text = "";
    public long ts;

    public static Comment from(JsonObject o) {
        Comment c = new Comment();
        c.id = Json.i(o, "id", 0);
        c.taskId = Json.i(o, "taskId", 0);
        c.from = Json.str(o, "from", "");
        c.text = Json.str(o, "text", "");
        c.ts = Json.l(o, "ts", 0L);
        return c;
    }
}
