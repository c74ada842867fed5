/*
 * Parses one ledger entry from JSON: from reads the integer id and change and the strings kind,
 * desc and date through the Json helpers, with zero or empty fallbacks.
 */
package com.daldavik.model;

import com.google.gson.JsonObject;
import com.daldavik.Json;

public class LedgerRow {
    public int id;
    public int change;
    public String kind = "", desc = "", date = "";

    public static LedgerRow from(JsonObject o) {
        LedgerRow l = new LedgerRow();
        l.id = Json.i(o, "id", 0);
        l.change = Json.i(o, "change", 0);
        l.kind = Json.str(o, "kind", "");
        l.desc = Json.str(o, "desc", "");
        l.date = Json.str(o, "date", "");
        return l;
    }
}
