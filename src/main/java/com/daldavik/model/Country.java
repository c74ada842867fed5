/*
 * Holds a country's name, king and admin list, parsed from JSON by from and shown by adminText,
 * which gives a one-line admin summary.
 */
package com.daldavik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.daldavik.Json;

import java.util.ArrayList;
import java.util.List;

public class Country {
    public String name = "";
    public String king = "";
    public List<String> admins = new ArrayList<>();

    public static Country from(JsonObject o) {
        Country c = new Country();
        c.name = Json.str(o, "name", "");
        c.king = Json.str(o, "king", "");
        // The admins list is read only when the key holds an array, and an element that
        // getAsString rejects is skipped on its own.
        if (o.has("admins") && o.get("admins").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("admins");
            for (int i = 0; i < a.size(); i++)
                try { c.admins.add(a.get(i).getAsString()); } catch (Exception ignore) {}
        }
        return c;
    }

    public String adminText() {
        // An empty list shows "—"; otherwise the names are joined with "、", so ["a","b"] gives
        // "a、b".
        return admins.isEmpty() ? "—" : String.join("、", admins);
    }
}
