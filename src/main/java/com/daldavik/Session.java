/*
 * Holds the logged-in account as shared static state: token, name, role and label, balances,
 * managed countries, allowed task types, country kings, and a separate admin-password session.
 * apply merges a server JSON object into these fields, saves token and name through GuildConfig,
 * reloads Friends when the name changes, and toasts role changes. refreshFromServer fetches
 * /api/me and hands it to apply, and clear resets everything. canManage reads the current fields,
 * so its answer follows the latest apply.
 */
package com.daldavik;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 当前登录会话（token + 余额 + 权限）。 */
public final class Session {
    public static String token = "";
    public static String name = "";
    public static String role = "member";   // member | admin
    public static String roleLabel = "普通成员";
    /** 本次登录是否已从服务器读到过角色（启动、退出登录后为 false，首次 apply 不提示权限变更）。 */
    private static boolean roleKnown;
    public static String qq = "";
    /**
     * Balances keep their previous values when an account object lacks these keys.
     */
    public static int normal = 0, special = 0;

    /** 该账户角色可管理的国家。 */
    public static List<String> manageCountries = new ArrayList<>();
    /** 角色定义里允许的任务类型（类型名列表）。 */
    public static List<String> taskTypes = new ArrayList<>();
    /** 角色定义里的 contribNormal 标志。 */
    public static boolean contribNormal = false;

    /** 每个国家的国王（国家名 → 国王游戏名）。 */
    public static Map<String, String> countryKings = new HashMap<>();

    // 管理员密码会话（与游戏登录独立）。
    public static String adminToken = "";
    public static String adminName = "";

    private Session() {}

    /**
     * Only a non-empty token counts; a name stored by applyNameOnly alone does not.
     */
    public static boolean isLoggedIn() { return token != null && !token.isEmpty(); }
    // 管理员身份看登录账户的角色，而不看管理员密码会话。
    public static boolean isAdmin() { return "admin".equals(role); }
    /**
     * Independent of isAdmin, which looks at the account role.
     */
    public static boolean isAdminLoggedIn() { return adminToken != null && !adminToken.isEmpty(); }

    public static void clearAdmin() {
        adminToken = ""; adminName = "";
        // Also blanks the persisted admin token so it is not restored from config.
        GuildConfig.get().adminToken = ""; GuildConfig.save();
    }

    /** 该国家是否归本会话管理（管理员一律可管；成员需有该国家权限或就是该国国王）。 */
    public static boolean canManage(String country) {
        // Checks run in order: not logged in denies everything, admin allows any country even
        // null, then explicit grants.
        if (!isLoggedIn()) return false;
        if (isAdmin()) return true;
        if (country == null || country.isEmpty()) return false;
        if (manageCountries.contains(country)) return true;
        String king = countryKings.get(country);
        // The king match is case-sensitive: king "Steve" with session name "steve" gives false.
        return king != null && !king.isEmpty() && king.equals(name);
    }

    public static void clear() {
        // Resetting roleKnown means the next apply after logout shows no permission-change toasts.
        token = ""; name = ""; role = "member"; roleLabel = "普通成员"; roleKnown = false; qq = ""; normal = 0; special = 0;
        // Fresh lists are assigned while countryKings is emptied in place.
        manageCountries = new ArrayList<>(); taskTypes = new ArrayList<>(); contribNormal = false; countryKings.clear();
        GuildConfig.get().token = ""; GuildConfig.get().playerName = ""; GuildConfig.save();
    }

    /** 只记住游戏名（不算登录）。 */
    public static void applyNameOnly(String n) {
        // The token is untouched, so isLoggedIn is unchanged.
        name = n;
        GuildConfig.get().playerName = n;
        GuildConfig.save();
    }

    /** 应用账户数据（如 /api/me 的返回）。roleDef = {label, manageCountries, types, contribNormal}。 */
    public static void apply(JsonObject b) {
        if (b == null) return;
        // Snapshots taken before any field is overwritten so changes can be compared afterwards.
        String oldLabel = roleLabel;
        List<String> oldManage = manageCountries == null ? new ArrayList<>() : new ArrayList<>(manageCountries);
        // Change toasts are only shown when a label was read from the server before this call.
        boolean hadLabel = roleKnown && roleLabel != null && !roleLabel.isEmpty();
        String oldName = name;

        // A field changes only when its key is present and not JSON null; otherwise the current
        // value stays.
        if (b.has("token") && !b.get("token").isJsonNull()) token = b.get("token").getAsString();
        if (b.has("name") && !b.get("name").isJsonNull()) name = b.get("name").getAsString();
        if (b.has("role") && !b.get("role").isJsonNull()) role = b.get("role").getAsString();
        if (b.has("qq") && !b.get("qq").isJsonNull()) qq = b.get("qq").getAsString();
        if (b.has("account") && b.get("account").isJsonObject()) {
            JsonObject a = b.getAsJsonObject("account");
            normal = Json.i(a, "normal", normal);
            special = Json.i(a, "special", special);
        }
        // roleDef replaces manageCountries and taskTypes wholesale; a missing array becomes an
        // empty list.
        if (b.has("roleDef") && b.get("roleDef").isJsonObject()) {
            JsonObject rd = b.getAsJsonObject("roleDef");
            roleLabel = Json.str(rd, "label", roleLabel);
            manageCountries = strList(rd, "manageCountries");
            taskTypes = strList(rd, "types");
            contribNormal = Json.b(rd, "contribNormal", contribNormal);
            roleKnown = true;
        }
        // Saved even when the payload carried no token or name, writing back the current values.
        GuildConfig.get().token = token;
        GuildConfig.get().playerName = name;
        GuildConfig.save();
        // 好友列表按账号分文件：换了账号就读该账号的那份
        if (!name.equalsIgnoreCase(oldName)) Friends.reload();

        // 权限发生变更时给 toast 提示。
        if (hadLabel) {
            if (roleLabel != null && !roleLabel.equals(oldLabel)) Toasts.push("权限变更：你现在是「" + roleLabel + "」");
            // Old grants [A, B] and new [B, C] produce "can manage C" then "no longer manage A".
            for (String c : manageCountries) if (!oldManage.contains(c)) Toasts.push("你现在可以管理「" + c + "」");
            for (String c : oldManage) if (!manageCountries.contains(c)) Toasts.push("你不再管理「" + c + "」");
        }
    }

    /** 后台刷新账户与权限，权限变化时由 apply 给出提示。 */
    public static void refreshFromServer() {
        // No request is made without a token.
        if (!isLoggedIn()) return;
        // Failed or empty responses are ignored; apply runs inside the callback.
        Api.get("/api/me", res -> { if (res.ok && res.json != null) apply(res.json); });
    }

    private static List<String> strList(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray arr = o.getAsJsonArray(key);
            // Elements that cannot be read as strings are skipped one by one rather than failing
            // the whole list.
            for (int i = 0; i < arr.size(); i++) try { out.add(arr.get(i).getAsString()); } catch (Exception ignored) {}
        }
        return out;
    }
}
