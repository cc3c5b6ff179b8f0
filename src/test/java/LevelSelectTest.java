/*
 * Sets the counts and flags the menus read, opens the first entry to check which submenu ids
 * appear, then opens each of the three lists and compares their level ids. With gunCount 2 and
 * knifeCount 1 the arena id stays out. Once bonusUnlocked and weaponCount are set, all three lists
 * open, and the last list's second row starts a level (state 18).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the sneak, kill-all and arena lists hold only what is unlocked, and a row starts its level. */
public class LevelSelectTest {
    @Test
    public void listsShowOnlyUnlockedLevelsAndConfirmPlaysTheChosenOne() {
        Phone phone = Phone.start("game.jad");
        phone.toMainMenu();
        phone.set("GameCanvas.gunCount", 2);
        phone.set("GameCanvas.knifeCount", 1);
        phone.key(Phone.FIRE);
        assertArrayEquals("arena stays out while it is locked", new int[] {15, 16, 17}, (int[]) phone.get("GameCanvas.subMenuIds"));
        phone.key(Phone.LEFT_SOFT);
        phone.set("GameCanvas.bonusUnlocked", true);
        phone.set("GameCanvas.weaponCount", 2);

        // Expected ids per list; list i sits i + 1 rows down in the submenu and sets listMode to i
        // + 1.
        int[][] lists = {{6, 7}, {6}, {0, 1}};
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.FIRE);
            phone.key(Phone.DOWN, i + 1);
            phone.key(Phone.FIRE);
            assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 7, 3000));
            assertEquals(i + 1, phone.getInt("GameMidlet.midletCanvas.listMode"));
            assertArrayEquals(lists[i], (int[]) phone.get("GameCanvas.menuIds"));
            // The last list stays open for the row choice below.
            if (i < 2) {
                phone.key(Phone.LEFT_SOFT);
                assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 5, 3000));
            }
        }
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        // nextState is read at once, before waitFor sees the switch; selectedSlot 1 is the second
        // row.
        assertEquals(18, phone.getInt("GameCanvas.nextState"));
        assertEquals(1, phone.getInt("GameMidlet.midletCanvas.selectedSlot"));
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 18, 15000));
    }
}
