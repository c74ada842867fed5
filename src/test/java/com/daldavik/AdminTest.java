/*
 * Drives the admin back office through the in-game UI and checks each write directly in the
 * backend's database. The backend starts with three users. All tests share one static Game and
 * depend on their @Order. The first test logs in as admin, and later hub visits use the token it
 * stores. Later tests change players, roles and tags, and the audit test expects each of those
 * writes to be logged. The last test puts a player token in the admin slot to show that admin
 * endpoints refuse it without ending the player's session.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 5, the admin back office (J28): 管理员登录, then the hub's players, roles, tags and audit log. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest {
    /**
     * One game for the whole class, so the screen, session and database state left by one test is
     * what the next test starts from.
     */
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.withBackend();
        g.user("Alex", "alexpw", "10000");
        g.user("Bob", "bobpw", "10000");
        g.user("Carl", "carlpw", "10000");
        g.run("key key.daldavik.open");
        // Waiting for the board's task count means its first load has finished before the first
        // test clicks on it.
        g.waitFor("共 2 个任务", 5000);
    }

    /** From the board: 后台 → the hub entry. */
    static void hub(String entry) {
        // Closing first makes the open key bring up the board itself rather than act on whatever
        // screen the previous step left open.
        g.closeScreen();
        g.run("key key.daldavik.open");
        g.clickText("后台");
        g.run("click " + entry);
    }

    @Test
    @Order(1)
    void adminLoginFromTheLoginScreenOpensAnnouncementAdmin() {
        g.clickText("登录");
        g.run("click 管理员登录");
        g.fillField(0, "admin");
        g.fillField(1, "secret");
        g.clickText("登录");
        g.waitForLine("[screen] AnnouncementAdminScreen", 5000);
        // The token saved in GuildConfig must map to the admin account, and it must not be a
        // player token, so an admin login never creates a player session.
        assertEquals("admin", g.backend.db.adminTokens.get(GuildConfig.get().adminToken));
        assertFalse(g.backend.db.playerTokens.containsKey(Session.adminToken));
    }

    @Test
    @Order(2)
    void playersGetARoleAndNewQqAndPassword() {
        hub("玩家管理");
        g.waitFor("普通成员", 5000);   // users and role labels loaded
        g.clickText("Alex");
        g.clickText("管理员");
        g.waitFor("已把 Alex 设为 管理员", 5000);
        g.run("click 改资料");
        g.fillField(0, "888888");
        g.fillField(1, "newpw");
        g.run("click 保存");
        g.waitFor("QQ / 密码已更新", 5000);
        JsonObject alex = g.backend.db.findUser("Alex");
        // Role, QQ and password are joined into one string so a failed assertion shows all three
        // fields at once.
        assertEquals("admin 888888 newpw", alex.get("role").getAsString() + " " + alex.get("qq").getAsString() + " " + alex.get("pass").getAsString());
    }

    @Test
    @Order(3)
    void deletingAPlayerTakesTwoClicksAndAListThatFitsAgainShowsItsFirstRow() {
        // Seven more users make ten in all, which is more than the list's band can show, so the
        // list has to scroll.
        String[] more = {"Dan", "Eve", "Finn", "Gus", "Hal", "Ivy", "Jon"};
        for (String n : more) g.user(n, "pw", "");
        hub("玩家管理");
        g.waitFor("玩家管理（10）", 5000);
        g.run("scroll Alex -5");   // to the bottom of a list taller than its band
        g.clickText("Jon");
        g.run("click 删除账号");
        // The first click only arms the delete and shows the confirm prompt; the account is still
        // in the database.
        assertTrue(g.screenText().contains("再点一次「删除账号」确认删除 Jon"));
        assertTrue(g.backend.db.users.containsKey("jon"));
        // Removing Dan through Ivy between the two clicks leaves Alex, Bob, Carl and Jon. After
        // Jon goes, three rows remain, and they fit the band again.
        synchronized (g.backend.db) { for (int i = 0; i < 6; i++) g.backend.db.users.remove(more[i].toLowerCase()); }   // by another admin
        g.run("click 删除账号");
        g.waitFor("已删除 Jon", 5000);
        assertNull(g.backend.db.findUser("Jon"));
        // The list was scrolled to the bottom before it shrank, so seeing Alex proves the scroll
        // is reset and the first row is drawn.
        assertTrue(g.waitFor("玩家管理（3）", 5000).contains("Alex"));
    }

    @Test
    @Order(4)
    void rolesAreAddedEditedAndDeleted() {
        hub("角色管理");
        g.run("click 新增");
        g.fillField(0, "minister");
        g.fillField(1, "部长");
        g.fillField(2, "大明，北境");
        g.clickText("国家任务");
        g.clickText("自动通过");
        g.run("click 保存");
        g.waitFor("已新增角色：minister", 5000);
        // The saved role splits the countries typed with a full-width comma into an array, keeps
        // only the ticked task type, and is not builtin.
        assertEquals("{\"label\":\"部长\",\"types\":[\"国家任务\"],\"autoApprove\":true,\"contribNormal\":false,\"contribSpecial\":false,"
                + "\"manageCountries\":[\"大明\",\"北境\"],\"builtin\":false}", g.backend.db.roles.get("minister").toString());
        hub("角色管理");   // a fresh list: a reload still under way would drop the selection
        g.waitFor("部长  (minister)", 5000);
        g.clickText("部长  (minister)");
        g.run("click 编辑");
        // Resizing while editing must keep the form bound to minister. The label typed afterwards
        // has to reach field 1, and the countries must survive, as the assertion at 113 checks.
        g.run("size 900 500");   // the form is laid out again while editing
        g.fillField(1, "大臣");
        g.run("click 保存");
        g.waitFor("已保存角色：minister", 5000);
        // Restores the default window size, which the later tests assume.
        g.run("size 854 480");
        JsonObject minister = g.backend.db.roles.getAsJsonObject("minister");
        assertEquals("大臣 [\"大明\",\"北境\"]", minister.get("label").getAsString() + " " + minister.get("manageCountries"));
        hub("角色管理");
        g.waitFor("大臣  (minister)", 5000);
        g.clickText("大臣  (minister)");
        g.run("click 删除");
        // The second click confirms the delete that the first click armed.
        g.run("click 删除");
        g.waitFor("已删除角色：minister", 5000);
        assertFalse(g.backend.db.roles.has("minister"));
    }

    @Test
    @Order(5)
    void tagsAreAddedAndDeletedAndACountryGetsItsKing() {
        hub("分类 / 级别 / 国家");
        g.waitFor("招工类", 5000);
        g.fillField(0, "钓鱼类");
        g.run("click 添加");
        g.waitFor("已添加：钓鱼类", 5000);
        g.clickText("级别");
        g.waitFor("困难", 5000);
        // Screen lines read like "[text] x,y label". Splitting on a space or comma gives the x of
        // the first "×" at index 1, and del adds the y of a named row at index 2. For example,
        // "[text] 300,120 ×" gives x "300".
        String text = g.screenText(), x = text.lines().filter(l -> l.endsWith(" ×")).findFirst().orElseThrow().split("[ ,]")[1];
        java.util.function.Function<String, String> del = name -> "clickat " + x + " "
                + text.lines().filter(l -> l.endsWith(" " + name)).findFirst().orElseThrow().split("[ ,]")[2];
        g.run(del.apply("普通"));   // arms 普通 alone
        // Arming 普通 and then clicking × on 困难 moves the arm instead of deleting. That is why only
        // 困难 is removed and the levels end as 简单 and 普通.
        g.run(del.apply("困难"));   // × on the 困难 row, twice
        assertTrue(g.screenText().contains("再点一次 × 确认删除 困难"));
        g.run(del.apply("困难"));
        g.waitFor("已删除：困难", 5000);
        g.waitFor(() -> !g.screenText().contains(" 困难"), 5000);   // reloaded, so the selection below stays
        g.clickText("国家");
        g.clickText("北境");
        g.fillField(1, "carl");
        g.run("click 保存国王");
        g.waitFor("已保存 北境 的国王（角色权限已同步）", 5000);
        assertTrue(g.backend.db.tags.getAsJsonArray("categories").toString().contains("钓鱼类"));
        assertEquals("[\"简单\",\"普通\"]", g.backend.db.tags.getAsJsonArray("levels").toString());
        assertEquals("Carl", g.backend.db.tags.getAsJsonArray("countries").get(1).getAsJsonObject().get("king").getAsString());
    }

    @Test
    @Order(6)
    void theAuditLogListsEveryAdminWrite() {
        hub("审计日志");
        // The header count has to equal db.audit's size, so the wait ends only once every logged
        // entry is loaded.
        String s = g.waitFor("审计日志（" + g.backend.db.audit.size() + "）", 5000);
        // One action per admin write made by tests 2 to 5; the single QQ/password save is expected
        // under both 改资料 and 改密码.
        for (String action : new String[]{"设角色", "改资料", "改密码", "删除账号", "新增角色", "修改角色", "删除角色", "添加分类", "删除级别", "设国王"})
            assertTrue(s.contains(action), action);
    }

    @Test
    @Order(7)
    void aPlayerIsRefusedByAdminLoginAndAdminEndpointsWithoutBeingLoggedOut() {
        g.closeScreen();
        g.run("key key.daldavik.open");
        g.clickText("登录");
        g.fillField(0, "Carl");
        g.fillField(1, "carlpw");
        g.run("press enter");
        g.waitFor("Carl（普通成员）", 5000);
        g.clickText("公告");
        g.clickText("公告管理");
        // Leaving the admin session means the next login is a fresh admin attempt, which a
        // player's credentials must fail.
        g.run("click 退出管理员");
        g.clickText("管理");
        g.fillField(0, "Carl");
        g.fillField(1, "carlpw");
        g.clickText("登录");
        g.waitFor("管理员账号或密码错误", 5000);
        Session.adminToken = Session.token;   // a player token where an admin token belongs
        hub("玩家管理");
        g.waitFor("需要管理员登录", 5000);
        // The refused admin call must leave Carl's player session in place.
        assertTrue(Session.isLoggedIn());
        assertEquals("Carl", Session.name);
    }
}
