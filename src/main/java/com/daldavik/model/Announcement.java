/*
 * Builds an Announcement from a JSON object: from copies id, title, content, date, author and
 * pinned into public fields through the Json helpers, passing a fallback of 0, empty string or
 * false for each.
 */
package com.daldavik.model;

import com.google.gson.JsonObject;
import com.daldavik.Json;

public class Announcement {
    public int id;
    public String title = "";
    public String content = "";
    public String date = "";
    public String author = "";
    public boolean pinned;

    public static Announcement from(JsonObject o) {
        Announcement a = new Announcement();
        a.id = Json.i(o, "id", 0);
        a.title = Json.str(o, "title", "");
        a.content = Json.str(o, "content", "");
        a.date = Json.str(o, "date", "");
        a.author = Json.str(o, "author", "");
        a.pinned = Json.b(o, "pinned", false);
        return a;
    }
}
