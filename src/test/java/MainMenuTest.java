/*
 * Walks one phone through the main menu in a fixed order. It checks the submenu ids before and
 * after unlockedLevel is raised, continues into level 6 and ends it, passes the unlock notice, and
 * finishes at the new-game prompt. Progress is set by writing GameCanvas fields directly. Each
 * check relies on the steps before it, so the key presses cannot be reordered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the main menu's submenus, the "unlocked" notice a finished level leads to, the reset prompt. */
public class MainMenuTest {
    @Test
    public void submenusFollowProgressAndAnUnlockShowsItsNoticeAndNewGameAsksBeforeResetting() {
        Phone phone = Phone.start("game.jad");
        phone.toMainMenu();
        phone.key(Phone.FIRE);
        assertArrayEquals("quick play offers only missions while nothing is unlocked", new int[] {15}, (int[]) phone.get("GameCanvas.subMenuIds"));
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        assertArrayEquals(new int[] {21, 22, 23}, (int[]) phone.get("GameCanvas.subMenuIds"));
        phone.key(Phone.LEFT_SOFT);

        // Raising unlockedLevel to 6 changes what the first entry's submenu offers.
        phone.set("GameCanvas.unlockedLevel", 6);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertArrayEquals(new int[] {19, 20}, (int[]) phone.get("GameCanvas.subMenuIds"));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("continue plays the last unlocked level", phone.waitFor("GameMidlet.midletCanvas.currentState", 18, 15000));
        assertEquals(6, phone.getInt("GameBoard.currentLevel"));
        phone.sleep(1000);
        // After this write, the next wait expects the board to reach its results state, 18, within
        // three seconds.
        phone.set("GameBoard.instance.aiTurnDelay", 18);
        assertTrue("the level's results", phone.waitFor("GameBoard.instance.currentState", 18, 3000));
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor("GameBoard.instance.currentState", 25, 3000));
        phone.key(Phone.FIRE);
        assertTrue("leaving a level that unlocked modes shows the notice", phone.waitFor("GameMidlet.midletCanvas.currentState", 6, 5000));
        // A name is filled in while the notice shows. Leaving the notice clears the name to the
        // empty string and raises unlockedLevel from 6 to 7.
        assertTrue(((String) phone.get("GameCanvas.playerName")).length() > 0);
        phone.key(Phone.FIRE);
        // Fire and left soft are tried first, and nextState must still be 6 after them.
        phone.key(Phone.LEFT_SOFT);
        assertEquals("only the right soft key leaves the notice", 6, phone.getInt("GameCanvas.nextState"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 5, 5000));
        assertEquals("", phone.get("GameCanvas.playerName"));
        assertEquals(7, phone.getInt("GameCanvas.unlockedLevel"));

        // With progress saved, the second fire opens a prompt instead of resetting. Left soft sets
        // confirmed but keeps level 7. Only the three fire presses after it reset unlockedLevel to
        // 0 and queue state 18.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertFalse("new game with progress asks first", phone.getBoolean("GameMidlet.midletCanvas.confirmed"));
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.getBoolean("GameMidlet.midletCanvas.confirmed"));
        assertEquals(7, phone.getInt("GameCanvas.unlockedLevel"));
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, phone.getInt("GameCanvas.unlockedLevel"));
        assertEquals(18, phone.getInt("GameCanvas.nextState"));
    }
}
