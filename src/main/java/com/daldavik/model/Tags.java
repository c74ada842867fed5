/*
 * Parses the category, level and country lists from one JSON object and offers helpers for option
 * pickers. from reads each list through arr, which turns a missing or non-array key into an empty
 * array, so absent keys give empty lists. withAll and next are static helpers for cycling through
 * a list of option strings.
 */
package com.daldavik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** 标签。countries 是国家对象列表（含国王/管理员）。 */
public class Tags {
    public final List<String> categories = new ArrayList<>();
    public final List<String> levels = new ArrayList<>();
    public final List<Country> countries = new ArrayList<>();

    public static Tags from(JsonObject o) {
        Tags t = new Tags();
        for (JsonElement e : arr(o, "categories")) t.categories.add(e.getAsString());
        for (JsonElement e : arr(o, "levels")) t.levels.add(e.getAsString());
        // Object entries go through Country.from and string entries become a Country with only a
        // name; any other kind of element, such as a JSON null, is dropped.
        for (JsonElement e : arr(o, "countries")) {
            if (e.isJsonObject()) t.countries.add(Country.from(e.getAsJsonObject()));
            else if (e.isJsonPrimitive()) { // 兼容纯字符串国家
                Country c = new Country();
                c.name = e.getAsString();
                t.countries.add(c);
            }
        }
        return t;
    }

    private static JsonElement[] arr(JsonObject o, String key) {
        // A null object, a missing key or a non-array value all give a zero-length array, so the
        // loops in from simply run zero times.
        if (o == null || !o.has(key) || !o.get(key).isJsonArray()) return new JsonElement[0];
        JsonArray a = o.getAsJsonArray(key);
        JsonElement[] r = new JsonElement[a.size()];
        for (int i = 0; i < a.size(); i++) r[i] = a.get(i);
        return r;
    }

    public List<String> countryNames() {
        List<String> out = new ArrayList<>();
        // Countries whose name is null or empty are left out, so this list can be shorter than
        // countries.
        for (Country c : countries) if (c.name != null && !c.name.isEmpty()) out.add(c.name);
        return out;
    }

    public Country find(String name) {
        // Matching is exact and case-sensitive, and the first country with that name wins; null
        // means no match.
        for (Country c : countries) if (c.name.equals(name)) return c;
        return null;
    }

    /** 把一个选项列表在头部插入"全部"。 */
    public static List<String> withAll(List<String> opts) {
        List<String> out = new ArrayList<>();
        out.add("全部");
        out.addAll(opts);
        return out;
    }

    /** 在 options 中循环取 current 的下一个；current 不在列表中时取第一个。 */
    public static String next(List<String> options, String current) {
        // With no options there is nothing to cycle to, so current is returned unchanged.
        if (options.isEmpty()) return current;
        int i = options.indexOf(current);
        // indexOf gives -1 for a missing value, so (-1+1+size)%size is 0 and the first option is
        // picked; for [A,B,C] with current C, (2+1+3)%3 is 0, which wraps back to A.
        return options.get((i + 1 + options.size()) % options.size());
    }
}
