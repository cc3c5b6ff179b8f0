/*
 * Writes a small map file to the test classes folder and loads it through GameBoard.loadLevel on a
 * board built without any constructor. The test then checks each static layer that loadLevel
 * fills. A second test loads every shipped map and checks its byte length against width and
 * height. load sets currentLevel before loadLevel, and the level-13 check shows that the level
 * number changes what gets marked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Level loading (GameBoard.loadLevel): a map file is its width, its height and five row-major
 * layers; the sight layer is the edge layer with the edges round each hollow tile opened.
 */
public class LevelLoadTest {

    /** Loads the file as the board of the given level (a board object without its level set up). */
    private static void load(String file, int level) throws Exception {
        // Unsafe.allocateInstance creates the GameBoard without running its constructor.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        GameBoard.instance = (GameBoard) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, GameBoard.class);
        GameBoard.currentLevel = level;
        GameBoard.instance.loadLevel(file);
    }

    @Test
    public void layersAreReadInOrderRowByRowAndSightOpensRoundAHollowTile() throws Exception {
        // 5 wide, 4 high: floor r*5+c, walls 40+, overlay 80+, height 15 (hollow) at row 1 col 2
        // only, edges 1+.
        byte[] map = new byte[2 + 5 * 20];
        map[0] = 5;
        map[1] = 4;
        for (int i = 0; i < 20; i++) {
            // Layer starts: floor at 2, walls at 22, overlay at 42, height at 62, edges at 82.
            map[2 + i] = (byte) i;
            map[22 + i] = (byte) (40 + i);
            map[42 + i] = (byte) (80 + i);
            map[82 + i] = (byte) (1 + i);
        }
        // Index 7 of the height layer is row 1, col 2, since 7 = 1 * 5 + 2.
        map[62 + 7] = 15;
        // Written to the classpath root that getResource("/") names, the folder holding the
        // compiled tests.
        File dir = new File(LevelLoadTest.class.getResource("/").toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, "layers.bin"));
        out.write(map);
        out.close();

        load("layers.bin", 0);
        assertEquals(5, GameBoard.mapWidth);
        assertEquals(4, GameBoard.mapHeight);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 5; c++) {
                int i = r * 5 + c;
                assertEquals(i, GameBoard.tileLayer0[r][c]);
                assertEquals(40 + i, GameBoard.tileLayer1[r][c]);
                assertEquals(80 + i, GameBoard.tileLayer2[r][c]);
                assertEquals(i == 7 ? 15 : 0, GameBoard.tileLayerZ[r][c]);
                assertEquals(1 + i, GameBoard.boundMapData[r][c]);
            }
        }
        // The four neighbours of hollow tile (1, 2), at (0, 2), (1, 1), (1, 3) and (2, 2), get all
        // their edges cleared, while the tile keeps its own 8. Row 3 is out of reach and equals
        // the edge layer.
        assertArrayEquals(new byte[] {1, 2, 0, 4, 5}, GameBoard.visionMapData[0]);
        assertArrayEquals(new byte[] {6, 0, 8, 0, 10}, GameBoard.visionMapData[1]);
        assertArrayEquals(new byte[] {11, 12, 0, 14, 15}, GameBoard.visionMapData[2]);
        assertArrayEquals(GameBoard.boundMapData[3], GameBoard.visionMapData[3]);
    }

    @Test
    public void everyShippedMapIsWholeAndLevel13BlocksItsFourPatchedTiles() throws Exception {
        String[] files = {"tutorial.bin", "level01.bin", "level02.bin", "level03.bin", "level05.bin",
            "level07.bin", "level08.bin", "level09.bin", "level10.bin", "level12.bin"};
        // Each file must hold exactly 2 + 5 * width * height bytes, counted by reading to the end.
        for (int i = 0; i < files.length; i++) {
            load(files[i], 0);
            InputStream in = GameBoard.class.getResourceAsStream(files[i]);
            int size = 0;
            while (in.read() != -1) {
                size++;
            }
            assertEquals(files[i], 2 + 5 * GameBoard.mapWidth * GameBoard.mapHeight, size);
        }
        // Loaded as level 13, level08.bin gets four tiles set to the occupied bit 16 alone in the
        // bound map but not in the vision map, so they stop movement but not sight.
        load("level08.bin", 13);
        int[][] patched = {{41, 6}, {41, 8}, {7, 6}, {7, 8}};
        for (int i = 0; i < patched.length; i++) {
            assertEquals(16, GameBoard.boundMapData[patched[i][0]][patched[i][1]]);
            assertEquals(0, GameBoard.visionMapData[patched[i][0]][patched[i][1]] & 16);
        }
    }
}
