/*
 * Starts story level 6 once for the whole class and drives single enemies of AiArray through
 * Enemies' reflective calls. Each test checks the board after endTurn, or after one
 * prepareTurn/act pair. All tests share the one running level, so each works on a different enemy,
 * and the third puts its unit back. Bit 16 of boundMapData marks a tile as taken, and it must
 * follow any move made by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story level 6: an alerted guard walks its A* path toward the player; a guard out of health dies. */
public class EnemyFightTest {
    /**
     * One phone for every test, set by level6 before any of them runs.
     */
    private static Phone phone;

    @BeforeClass
    public static void level6() {
        phone = Enemies.startStoryLevel(6);
    }

    @Test
    public void aChasingGuardWalksItsPathTowardThePlayer() {
        int row = phone.getInt("GameBoard.snake.gridX");
        int col = phone.getInt("GameBoard.snake.gridY");
        Object guard = Enemies.enemy(phone, 3);   // patrols (11, 5) - (7, 5)
        // Manhattan distance before the chase, compared with the distance after the enemies' turn.
        int before = distance(guard, row, col);
        Enemies.call(guard, "requestChase", row, col);
        Enemies.endTurn(phone);
        assertTrue(distance(guard, row, col) < before);
        int[][] path = (int[][]) Enemies.field(guard, "path");
        // path holds the route goal first, so path[0] must be the player's tile.
        assertArrayEquals("the path ends on the player", new int[] {row, col}, path[0]);
    }

    @Test
    public void aGuardWithNoHealthLeftDiesLeavesTheTurnOrderAndFreesItsTile() {
        Object guard = Enemies.enemy(phone, 2);   // parked at (9, 25)
        byte[][] bound = (byte[][]) phone.get("GameBoard.boundMapData");
        // Bit 16 of the bound map shows the guard's tile as occupied before it dies.
        assertEquals(16, bound[9][25] & 16);
        Enemies.call(guard, "takeDamage", 250, 0, -1);
        assertEquals(-50, Enemies.intField(guard, "health"));
        // Alive, the turn order and the tile bit are checked only after endTurn has let the
        // enemies' turn run.
        Enemies.endTurn(phone);
        assertFalse((Boolean) Enemies.field(guard, "alive"));
        assertFalse(((Vector) phone.get("GameBoard.instance.activeActors")).contains(guard));
        // bound is the array read before the turn, so a cleared bit means the board's own array
        // was changed.
        assertEquals(0, bound[9][25] & 16);
    }

    @Test
    public void aType11UnitInReachButNotAdjacentStrikesAsWellAsShoots() {
        int row = phone.getInt("GameBoard.snake.gridX");
        int col = phone.getInt("GameBoard.snake.gridY");
        Object unit = Enemies.enemy(phone, 0);   // patrols far off at (23, 5)
        // The far patroller becomes a type 11 chaser only for this test. Its type, flags and post
        // are put back after the loop and before the assert, so a failing assert still leaves the
        // unit as it was.
        Enemies.set(unit, "unitType", 11);
        Enemies.set(unit, "chasingPlayer", true);
        boolean struck = false;
        // Each try: four rows above the player, facing it, at the start of a turn. A roll below 25
        // shoots (hurt), below 75 strikes, and the rest hold back (cornered).
        for (int i = 0; i < 40 && !struck; i++) {
            // Each try resets position, facing and the flags act reads, so every roll starts from
            // the same state.
            place(unit, row - 4, col);
            Enemies.set(unit, "facing", 4);
            Enemies.set(unit, "acting", false);
            Enemies.set(unit, "cornered", false);
            Enemies.set(unit, "hurt", false);
            Enemies.call(unit, "prepareTurn");
            Enemies.call(unit, "act");
            // A strike is an action without the shot's hurt flag; the loop stops at the first one.
            struck = (Boolean) Enemies.field(unit, "justActed") && !(Boolean) Enemies.field(unit, "hurt");
        }
        place(unit, 23, 5);
        Enemies.set(unit, "unitType", 1);
        Enemies.set(unit, "chasingPlayer", false);
        Enemies.set(unit, "hurt", false);
        assertTrue(struck);
    }

    private static void place(Object unit, int row, int col) {
        byte[][] bound = (byte[][]) phone.get("GameBoard.boundMapData");
        // The old tile loses its occupied bit before the new one gains it, so each unit keeps
        // exactly one bit. tileCol is the first index and tileRow the second, matching the (row,
        // col) arguments.
        bound[Enemies.intField(unit, "tileCol")][Enemies.intField(unit, "tileRow")] -= 16;
        Enemies.set(unit, "tileCol", row);
        Enemies.set(unit, "tileRow", col);
        bound[row][col] += 16;
    }

    private static int distance(Object guard, int row, int col) {
        // Manhattan distance in tiles from the guard to (row, col).
        return Math.abs(Enemies.intField(guard, "tileCol") - row) + Math.abs(Enemies.intField(guard, "tileRow") - col);
    }
}
