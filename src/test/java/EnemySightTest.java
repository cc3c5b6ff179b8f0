/*
 * Calls GameBoard's sight routines directly on a blank 20x20 vision map, with no running phone,
 * and sets wall bits or doors by hand. openFloor replaces the static map before each test, so
 * walls from one test never reach the next. Given a fifth argument, lineOfSight also takes the
 * viewer's facing. computeVisionGrid writes the seen tiles into a flat array of (row, col) pairs.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * What an enemy sees (GameBoard.lineOfSight, computeVisionGrid) on an open 20x20 floor: walls and
 * closed doors are edge bits of GameBoard.visionMapData (1 top, 2 left, 4 bottom, 8 right);
 * points are (row, col).
 */
public class EnemySightTest {
    @Before
    public void openFloor() {
        // The sight routines read the static map size, so it must match the new array.
        GameBoard.mapWidth = 20;
        GameBoard.mapHeight = 20;
        GameBoard.visionMapData = new byte[20][20];
    }

    @Test
    public void aWallBitOnTheLineBlocksSightBothWays() {
        assertTrue(GameBoard.lineOfSight(5, 1, 5, 9));
        // Bit 2 is the left edge of (5, 5), which the line along row 5 crosses in either
        // direction.
        GameBoard.visionMapData[5][5] = 2;
        assertFalse(GameBoard.lineOfSight(5, 1, 5, 9));
        assertFalse(GameBoard.lineOfSight(5, 9, 5, 1));
        assertTrue("a wall off the line", GameBoard.lineOfSight(7, 1, 7, 9));
    }

    @Test
    public void anEnemySeesOnlyTheHalfPlaneItFaces() {
        // Facing 8 sees toward larger columns and facing 1 toward smaller rows, so (3, 9) is
        // hidden from facing 8 but seen from facing 1.
        assertTrue(GameBoard.lineOfSight(9, 9, 9, 15, 8));
        assertFalse("behind", GameBoard.lineOfSight(9, 9, 9, 3, 8));
        assertFalse("beside", GameBoard.lineOfSight(9, 9, 3, 9, 8));
        assertTrue(GameBoard.lineOfSight(9, 9, 3, 9, 1));
    }

    @Test
    public void theVisionConeStopsAtAWall() {
        // Unit's fan of seven (row, col) offsets for facing 8, doubled by computeVisionGrid
        int[][] fan = {{2, 2}, {1, 2}, {1, 3}, {0, 4}, {-1, 3}, {-1, 2}, {-2, 2}};
        // Room for twelve pairs. Doubling (0, 4) from (9, 9) gives (9, 17), and doubling (2, 2)
        // gives (13, 13).
        int[] seen = new int[24];
        GameBoard.computeVisionGrid(fan, seen, 9, 9, 8);
        assertTrue(sees(seen, 9, 17) && sees(seen, 13, 13) && !sees(seen, 9, 7));
        // A left-edge wall on (9, 13) cuts the ray along row 9, so (9, 11) is still seen. seen is
        // reused here, so the second call has to overwrite the pairs the first one wrote.
        GameBoard.visionMapData[9][13] = 2;
        GameBoard.computeVisionGrid(fan, seen, 9, 9, 8);
        assertTrue(sees(seen, 9, 11));
        assertFalse(sees(seen, 9, 13) || sees(seen, 9, 17));
    }

    private static boolean sees(int[] seen, int row, int col) {
        // Steps two ints at a time, one pair per seen tile.
        for (int i = 0; i < seen.length; i += 2) {
            if (seen[i] == row && seen[i + 1] == col) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void closedDoorsBlockSightAndOpenOnesLetItThrough() {
        // Blank image size tables, set before any MapObject is created.
        GameCanvas.imageWidths = new int[101];
        GameCanvas.imageHeights = new int[101];
        MapObject northSouth = new MapObject(5, 5, 22);
        MapObject eastWest = new MapObject(13, 13, 23);
        // Here setBlocking(true) is what lets sight through a door, and false closes it again.
        assertFalse(GameBoard.lineOfSight(3, 5, 9, 5));
        assertFalse(GameBoard.lineOfSight(13, 9, 13, 17));
        northSouth.setBlocking(true);
        eastWest.setBlocking(true);
        assertTrue(GameBoard.lineOfSight(3, 5, 9, 5));
        assertTrue(GameBoard.lineOfSight(13, 9, 13, 17));
        northSouth.setBlocking(false);
        assertFalse("closed again", GameBoard.lineOfSight(3, 5, 9, 5));
    }
}
