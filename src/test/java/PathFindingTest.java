import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * Path finding (GameBoard.aStarSearch) on a 7x7 edge map: units step two tiles at a time, walls
 * are edge bits, an occupied tile (0x10) is never entered; the route comes back goal first
 * without the start.
 */
public class PathFindingTest {

    @Before
    public void openGround() {
        GameBoard.mapWidth = 7;
        GameBoard.mapHeight = 7;
        GameBoard.boundMapData = new byte[7][7];
        GameBoard.AiArray = new Unit[0];
        for (int i = 0; i < 7; i++) {
            GameBoard.boundMapData[0][i] |= 0x01; // nothing above row 1
            GameBoard.boundMapData[i][6] |= 0x08; // nothing right of column 5
        }
    }

    @Test
    public void theRouteIsStraightOnOpenGroundAndGoesRoundAWall() {
        int[][] path = GameBoard.aStarSearch(5, 1, 5, 5, false);
        assertArrayEquals(new int[][] {{5, 5}, {5, 3}}, path);

        GameBoard.boundMapData[5][2] |= 0x08; // a wall right of the start
        path = GameBoard.aStarSearch(5, 1, 5, 5, false);
        assertEquals(4, path.length);
        assertArrayEquals(new int[] {5, 5}, path[0]);
        assertArrayEquals("the only way out is up", new int[] {3, 1}, path[3]);
    }

    @Test
    public void aWalledInStartOrAnOccupiedWayOutHasNoRoute() {
        GameBoard.boundMapData[5][2] |= 0x08;
        GameBoard.boundMapData[3][1] |= 0x10; // someone stands on the only way out
        assertNull(GameBoard.aStarSearch(5, 1, 5, 5, false));
        GameBoard.boundMapData[3][1] = 0;
        GameBoard.boundMapData[4][1] |= 0x01; // a wall above the start
        assertNull(GameBoard.aStarSearch(5, 1, 5, 5, false));
    }
}
