/*
 * Checks what the client sets up at start: key bindings that open screens, the /gb, /gbpm and
 * /gbwho commands, and the key hint toast. All tests share one client backed by a backend.
 * noScreen closes any screen before each test. Only the hint test is ordered first, because it
 * depends on the first tick not having run yet. screenChanged reports whether a command's output
 * includes any screen switch.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 4: what starts from onInitializeClient — key bindings, /gb, /gbpm, /gbwho and the key hint toast. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
    static Game g;

    @BeforeAll
    static void start() { g = Game.withBackend(); }

    @BeforeEach
    void noScreen() { g.closeScreen(); }

    static boolean screenChanged(List<String> out) { return out.stream().anyMatch(l -> l.startsWith("[screen]")); }

    @Test
    @Order(1)
    void firstTickShowsTheKeyHintOnTheHudButNotUnderAModScreen() {
        assertEquals(List.of("[hud] (nothing)"), g.run("hud"));   // rendered before the first tick
        // The first "hud" call rendered before any tick; this second call shows the hint toast
        // that the first tick posted.
        assertTrue(g.run("hud").get(0).endsWith("按 O 打开面板（冲突可在 设置→按键 改，或输入 /gb）"));
        g.run("key key.daldavik.open");
        // With a mod screen open the HUD draws nothing, and the board draws the toast itself.
        assertEquals(List.of("[hud] (nothing)"), g.run("hud"));
        assertTrue(g.screenText().contains("按 O 打开面板"));   // the board draws the toasts itself
    }

    @Test
    void keyBindingsOpenTheirScreensOnlyWhenNoScreenIsOpen() {
        String[][] keys = {{"open", "BoardScreen"}, {"wallet", "MoneyScreen"}, {"chat", "MessagesScreen"},
                {"friends", "FriendsScreen"}, {"market", "ShopMarketScreen"}, {"settings", "SettingsScreen"}};
        for (String[] k : keys) {
            g.closeScreen();
            assertTrue(g.run("key key.daldavik." + k[0]).contains("[screen] " + k[1]), k[0]);
            // While a mod screen is open, neither the board key nor the screen's own key switches
            // screens.
            assertFalse(screenChanged(g.run("key key.daldavik.open")), k[0]);
            assertFalse(screenChanged(g.run("key key.daldavik." + k[0])), k[0]);
            assertEquals(k[1], g.screen().getClass().getSimpleName());
        }
    }

    @Test
    void gbOpensTheBoardAndGbIdFocusesThatTask() {
        assertTrue(g.run("cmd gb").contains("[screen] BoardScreen"));
        // A second /gb while the board is already open does not reopen it.
        assertFalse(screenChanged(g.run("cmd gb")));
        g.waitFor("共 2 个任务", 5000);   // its first load is done
        g.closeScreen();
        g.run("cmd gb 2");   // wide window: the task is shown in the preview pane
        g.waitFor("规模：中型；风格：石砖", 5000);
        g.closeScreen();
        // A missing id still opens the board, which shows a not-found notice.
        g.run("cmd gb 99");
        g.waitFor("找不到任务 #99（可能已删除）", 5000);
        g.closeScreen();
        g.run("size 400 300");   // narrow window: its detail screen opens
        g.run("cmd gb 2");
        g.waitForLine("[screen] TaskDetailScreen", 5000);
        // Restores the wide window, since later tests share this client.
        g.run("size 854 480");
    }

    @Test
    void gbpmOpensComposeAddressedToThePlayer() {
        assertTrue(g.run("cmd gbpm Alex").contains("[screen] ComposeScreen"));
        assertTrue(g.screenText().lines().anyMatch(l -> l.startsWith("[field]") && l.contains("\"Alex\"")));
    }

    @Test
    void gbwhoOpensPlayerSearchOnTopOfTheCurrentScreen() {
        g.run("cmd gb");
        assertTrue(g.run("cmd gbwho").contains("[screen] PlayerSearchScreen"));
        // Escape closes the search screen and returns to the board it was opened over.
        assertTrue(g.run("press escape").contains("[screen] BoardScreen"));
    }
}
