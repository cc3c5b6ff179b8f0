/*
 * Builds one level of a tile-based game and keeps its state. The constructor fills per-level
 * tables and stores the level index in the static enemyCount, which selects the row of every
 * per-level table. It then reads six equal-sized byte layers from a resource into static arrays
 * (loadLevelData). After that, initLevel creates the player, the HUD, the actors and the level
 * objects, with buildActors grouping the actor rows. Most level state is static, including the
 * layers, their dimensions, player, actors and bombs. Each new engine therefore replaces what the
 * previous one left there.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * The tile layers, their dimensions and the entity arrays are public static, so they are shared by
 * every instance and hold whatever the most recent constructor loaded.
 */
public final class GameEngine implements GameConstants {
    
//	--- shared fields ----------------------------------------------------
    private final byte[][][] tileData;
    private final byte[][] cells;
    /**
     * Per level, triples that initLevel reads as two coordinates and a kind for a LevelObject. A
     * level whose only entry is null gets no objects.
     */
    private final int[][][] frameIndexes;
    /**
     * Holds 18 values, the same count as the per-level tables tileData, frameIndexes and
     * eventTable.
     */
    private final int[] bonusTable;
    private Vector entities;
    /**
     * Per level, rows of four. The first two are matched against a kind-32 object's coordinates,
     * and the fourth is an id looked up in GameScreen.recordLists. Levels whose first entry is
     * null (0 to 5, 16 and 17) have no rows.
     */
    private final int[][][] eventTable;
    /**
     * Four groups of seven x/y offset pairs. Each group runs from one two-unit diagonal neighbour,
     * through a point four units out on one axis, to the opposite diagonal.
     */
    private final int[][][] cellStates;
    public static Bomber player;
    public static short scrollX;
    public static short marginX;
    public static short frameCounter;
    private static short screenWidth;
    /**
     * Derived once in the static block from the screen size in 20-pixel cells plus two.
     */
    public static final int visibleCols;
    public static final int visibleRows;
    private int cameraPadX;
    private int cameraPadY;
    private int drawOffsetX;
    private int drawOffsetY;
    private short elapsedTicks;
    private short firstRow;
    private short goalX;
    private short cachedRow;
    private short[][] collisionGrid;
    private int frameCounter2;
    public static boolean isBusy;
    private boolean hasMoved;
    private int deathTimer;
    private int pendingEvent;
    private boolean active;
    public static int enemyCount;
    public static int coinCount;
    public static int keyCount;
    public static int deathCount;
    /**
     * Each of the six layers below is indexed [row][column], with deathCount rows and keyCount
     * columns as read from the level file.
     */
    public static byte[][] backgroundTiles;
    public static byte[][] appUrlBytes;
    public static byte[][] blockLayer;
    public static byte[][] itemLayer;
    public static byte[][] animData;
    /**
     * Starts as a copy of animData, then has the neighbours of marked itemLayer cells set to 0.
     */
    public static byte[][] paletteData;
    private static boolean insideMode;
    /**
     * Aliases the level's row of frameScripts rather than copying it, so the writes initLevel
     * makes here change that shared table too.
     */
    public static int[][] clickArea;
    private int areaIndex;
    private boolean isJumping;
    public int inputAction;
    /**
     * Indexed by the group id from tileData, so a slot stays null if no row carries that id.
     */
    public static Unit[] actors;
    /**
     * The first five slots are left null. Each frameIndexes entry then takes slot 5 plus its
     * index, and one more slot stays null at the end.
     */
    public static LevelObject[] bombs;
    private int cursorX;
    private int cursorY;
    private int attackRange;
    private int animPhase;
    private int attackTimer;
    private int hitCount;
    private int invulnTimer;
    private int ammo;
    private int fireDelay;
    private int drawStartX;
    private int drawStartY;
    private int anchorX;
    public int animPhase2;
    private Vector drawQueue;
    private int attackCooldown;
    private boolean handlingCommand;
    private boolean handlingAction;
    private int subState;
    public int state;
    private int nextState;
    private int ammoCount;
    public boolean dialogOpen;
    /**
     * The player goes in first, then every actor that is drawn. Each slotIndex is the vector size
     * after adding, so slots count from 1.
     */
    private Vector activeSprites;
    private ItemMenuScreen hud;
    private boolean isSwimming;
    private boolean hudDirty;
    public static GameEngine instance;
    private int respawnTimer;
    private int bossPhase;
    private int animTimer;
    private String message;
    private int tickLimit;
    private int lightLevel;
    private int exitOffset;
    private boolean hidden;
    private int shakeTimer;
    private int[][] curvePoints;
    private int pointIndex;
    private int[][] controlPoints;
    private int[] keyStates;
    private int pathStep;
    private boolean confirmed;
    private boolean isHidden;
    private int gravityX;
    private int bonusCount;
    private int killCount;
    private int flashTimer;
    private int eventIndex;
    private boolean isFlipped;
    private boolean flagged;
    private boolean exitReached;
    
//	--- init & level loading ---------------------------------------------
    public GameEngine(int level, final int inputAction) {
        final int[][] pairs = { { 2 }, { 0, 45 } };
        this.tileData = new byte[][][] { { { 0, 1, 11, 11, 4, -1 } }, { { 0, 1, 11, 11, 4, -1 } },
                { { 0, 1, 11, 11, 4, -1 }, { 1, 1, 13, 1, 4, -1 } }, { { 0, 1, 9, 11, 4, -1 }, { 1, 1, 13, 1, 4, -1 } },
                { { 0, 1, 11, 11, 4, -1 } }, { { 0, 1, 11, 11, 4, -1 } },
                { { 0, 1, 23, 5, 2, 1 }, { 0, 1, 23, 9, 4, 1 }, { 1, 1, 21, 25, 2, 1 }, { 1, 1, 21, 25, 8, 1 },
                { 2, 1, 9, 25, 2, -1 }, { 3, 1, 11, 5, 4, 1 }, { 3, 1, 7, 5, 4, 1 }, { 4, 9, 13, 17, 4, -1 } },
                { { 0, 3, 23, 35, 2, 1 }, { 0, 3, 23, 29, 4, 1 }, { 1, 3, 25, 17, 4, 1 }, { 1, 3, 29, 17, 8, 1 },
                { 2, 3, 13, 27, 8, 1 }, { 2, 3, 13, 33, 4, 1 }, { 3, 3, 9, 21, 8, 0 }, { 3, 3, 17, 21, 2, 0 },
                { 3, 3, 17, 11, 1, 0 }, { 3, 3, 9, 11, 8, 0 } },
                { { 0, 1, 13, 7, 8, -1 }, { 1, 2, 17, 15, 8, 2 }, { 1, 2, 17, 19, 8, 2 }, { 2, 2, 27, 27, 1, 1 },
                { 2, 2, 23, 27, 8, 1 }, { 3, 1, 25, 41, 2, -1 }, { 4, 1, 13, 31, 8, 2 }, { 4, 1, 13, 35, 4, 2 },
                { 5, 1, 7, 41, 4, 1 }, { 5, 1, 13, 41, 4, 1 } },
                { { 0, 1, 21, 33, 1, 0 }, { 0, 1, 15, 33, 8, 0 }, { 0, 1, 15, 39, 4, 0 }, { 0, 1, 21, 39, 2, 0 },
                { 1, 1, 25, 17, 4, 1 }, { 1, 1, 29, 17, 8, 1 }, { 2, 1, 31, 37, 2, 1 }, { 2, 1, 31, 31, 4, 1 },
                { 3, 1, 17, 11, 1, 1 }, { 3, 1, 7, 11, 8, 1 }, { 3, 1, 7, 21, 4, 1 }, { 4, 1, 27, 47, 2, -1 },
                { 5, 1, 7, 25, 4, -1 }, { 6, 9, 13, 39, 4, -1 } }, { { 0, 4, 9, 13, 4, -1 } },
                { { 0, 1, 17, 7, 8, 2 }, { 0, 1, 17, 3, 1, 2 }, { 1, 1, 25, 7, 1, 1 }, { 1, 1, 25, 3, 8, 1 },
                { 2, 1, 9, 21, 8, 0 }, { 2, 1, 17, 21, 2, 0 }, { 2, 1, 17, 11, 1, 0 }, { 2, 1, 9, 11, 8, 0 },
                { 3, 1, 29, 41, 2, -1 }, { 4, 1, 17, 41, 2, -1 }, { 5, 9, 21, 27, 4, -1 } },
                { { 0, 1, 65, 15, 2, 1 }, { 0, 1, 51, 11, 8, 1 }, { 1, 1, 55, 5, 8, 1 }, { 1, 1, 63, 5, 4, 1 },
                { 1, 1, 63, 5, 8, 1 }, { 2, 1, 55, 15, 2, -1 }, { 3, 1, 49, 1, 8, -1 }, { 4, 1, 41, 5, 8, -1 },
                { 5, 1, 9, 13, 4, 1 }, { 5, 1, 9, 15, 8, 0 }, { 5, 1, 17, 15, 4, 0 }, { 5, 1, 17, 11, 2, 1 },
                { 6, 9, 9, 5, 4, -1 } },
                { { 0, 1, 9, 6, 4, -1 }, { 1, 1, 13, 8, 4, -1 }, { 2, 1, 17, 6, 4, -1 }, { 3, 1, 21, 8, 4, -1 },
                { 4, 1, 25, 6, 4, -1 }, { 5, 1, 29, 8, 4, -1 } },
                { { 0, 3, 13, 21, 8, 0 }, { 0, 3, 13, 29, 4, 0 }, { 0, 3, 17, 29, 2, 1 }, { 0, 3, 17, 21, 1, 0 },
                { 1, 3, 27, 15, 1, 2 }, { 1, 3, 27, 7, 8, 2 }, { 2, 3, 17, 7, 8, 1 }, { 2, 3, 17, 9, 4, 1 },
                { 2, 3, 17, 15, 4, 1 }, { 3, 3, 13, 15, 2, 1 }, { 3, 3, 13, 7, 4, 1 } },
                { { 0, 8, 15, 9, 2, 0 }, { 0, 8, 15, 11, 4, 1 }, { 0, 8, 19, 11, 4, 0 }, { 0, 8, 19, 13, 8, 1 },
                { 1, 10, 9, 23, 4, -1 }, { 2, 8, 13, 29, 2, 0 }, { 2, 8, 13, 21, 4, 2 }, { 3, 10, 7, 39, 4, -1 },
                { 4, 8, 13, 43, 2, 0 }, { 4, 8, 13, 37, 2, 2 }, { 5, 8, 11, 45, 4, 0 }, { 5, 8, 17, 45, 2, 2 },
                { 6, 10, 5, 47, 4, -1 } },
                { { 0, 4, 9, 13, 4, -1 }, { 1, 8, 9, 1, 4, -1 }, { 2, 8, 9, 23, 4, -1 }, { 3, 8, 17, 3, 8, -1 },
                { 4, 8, 15, 19, 2, -1 } }, { { 0, 5, 9, 11, 4, -1 }, { 1, 7, 9, 7, 4, -1 }, { 2, 6, 9, 15, 4, -1 } } };
        this.cells = new byte[][] { { 0, 3, 27, 25, 2, -1 }, { 1, 3, 23, 29, 2, -1 }, { 2, 3, 17, 15, 4, -1 }, { 3, 3, 19, 33, 4, -1 },
                { 4, 3, 13, 27, 8, -1 }, { 5, 3, 37, 17, 4, -1 } };
        this.frameIndexes = new int[][][] { { { 5, 15, 91 } }, { { 5, 15, 91 } }, { { 5, 15, 91 } }, { { 5, 15, 91 } }, { { 5, 15, 91 } }, { { 5, 15, 91 } },
                { { 25, 11, 91 }, { 23, 11, 28 }, { 21, 29, 91 }, { 19, 29, 28 }, { 7, 3, 91 }, { 7, 1, 28 }, { 23, 1, 32 },
                { 5, 21, 32 }, { 17, 29, 32 } },
                { { 5, 15, 91 }, { 15, 15, 22 }, { 21, 9, 22 }, { 19, 9, 22 }, { 31, 9, 22 }, { 21, 15, 22 }, { 23, 27, 23 },
                { 11, 15, 32 }, { 29, 13, 32 } },
                { { 3, 41, 91 }, { 10, 17, 19 }, { 14, 17, 20 }, { 10, 25, 19 }, { 14, 25, 20 }, { 19, 11, 32 }, { 23, 37, 32 },
                { 13, 39, 32 } },
                { { 11, 11, 91 }, { 15, 15, 22 }, { 21, 9, 22 }, { 19, 9, 22 }, { 31, 9, 22 }, { 21, 15, 22 }, { 23, 27, 23 },
                { 7, 31, 32 }, { 27, 51, 32 }, { 11, 3, 32 } },
                { { 11, 9, 92 }, { 9, 15, 92 }, { 7, 19, 92 }, { 11, 1, 92 }, { 19, 5, 92 }, { 15, 19, 92 }, { 25, 5, 92 },
                { 23, 23, 92 }, { 27, 23, 32 }, { 27, 1, 32 }, { 7, 1, 32 }, { 7, 23, 32 }, { 5, 11, 32 } },
                { { 27, 17, 91 }, { 15, 15, 22 }, { 21, 9, 22 }, { 19, 9, 22 }, { 31, 9, 22 }, { 21, 15, 22 }, { 23, 27, 23 },
                { 9, 9, 32 }, { 17, 27, 32 }, { 17, 1, 32 }, { 41, 17, 32 }, { 27, 45, 32 }, { 19, 25, 32 } },
                { { 9, 1, 91 }, { 65, 15, 32 }, { 41, 1, 32 }, { 35, 1, 32 }, { 29, 15, 32 }, { 13, 11, 32 }, { 13, 7, 32 },
                { 59, 9, 32 }, { 45, 9, 32 } }, { { 9, 8, 32 }, { 11, 8, 32 } },
                { { 11, 7, 21 }, { 9, 7, 21 }, { 15, 7, 22 }, { 19, 23, 22 }, { 21, 17, 23 }, { 21, 21, 10000 }, { 15, 21, 10000 },
                { 25, 3, 32 }, { 25, 19, 32 }, { 21, 29, 32 }, { 15, 25, 32 }, { 9, 23, 32 }, { 7, 13, 32 }, { 15, 7, 32 } },
                { { 17, 55, 91 }, { 15, 7, 32 }, { 13, 1, 32 }, { 17, 11, 32 }, { 9, 19, 32 }, { 7, 31, 32 }, { 21, 33, 32 },
                { 5, 43, 32 } }, { { 11, 9, 92 } }, { null } };
        this.bonusTable = new int[] { 0, 0, 0, 0, 0, 0, 5000, 6000, 7000, 8000, 9000, 10000, 12000, 14000, 16000, 18000, 20000, 30000 };
        this.eventTable = new int[][][] { { null }, { null }, { null }, { null }, { null }, { null },
                { { 23, 1, 99, 0 }, { 5, 21, 99, 1 }, { 17, 29, 99, 2 } }, { { 11, 15, 99, 0 }, { 29, 13, 99, 1 } },
                { { 19, 11, 100, 0 }, { 23, 37, 100, 1 }, { 13, 39, 100, 2 } },
                { { 7, 31, 100, 0 }, { 27, 51, 100, 1 }, { 11, 3, 99, 2 } },
                { { 27, 23, 101, 0 }, { 27, 1, 99, 1 }, { 7, 1, 100, 2 }, { 7, 23, 101, 3 }, { 5, 11, 101, 4 } },
                { { 9, 9, 100, 0 }, { 17, 27, 100, 1 }, { 17, 1, 99, 2 }, { 41, 17, 101, 3 }, { 27, 45, 101, 4 }, { 19, 25, 101, 5 } },
                { { 65, 15, 102, 0 }, { 41, 1, 102, 1 }, { 35, 1, 99, 2 }, { 29, 15, 101, 3 }, { 13, 11, 101, 4 }, { 13, 7, 100, 5 },
                { 59, 9, 102, 6 }, { 45, 9, 100, 7 } }, { { 9, 8, 102, 0 }, { 11, 8, 101, 1 } },
                { { 25, 3, 102, 0 }, { 25, 19, 99, 1 }, { 21, 29, 100, 2 }, { 15, 25, 101, 3 }, { 9, 23, 102, 4 }, { 7, 13, 100, 5 },
                { 15, 7, 101, 6 } },
                { { 13, 1, 99, 0 }, { 17, 11, 100, 1 }, { 9, 19, 101, 2 }, { 7, 31, 102, 3 }, { 21, 33, 102, 4 }, { 5, 43, 102, 5 } },
                { null }, { null } };
        this.cellStates = new int[][][] { { { -2, -2 }, { -2, -1 }, { -3, -1 }, { -4, 0 }, { -3, 1 }, { -2, 1 }, { -2, 2 } },
                { { 2, -2 }, { 1, -2 }, { 1, -3 }, { 0, -4 }, { -1, -3 }, { -1, -2 }, { -2, -2 } },
                { { 2, -2 }, { 2, -1 }, { 3, -1 }, { 4, 0 }, { 3, 1 }, { 2, 1 }, { 2, 2 } },
                { { 2, 2 }, { 1, 2 }, { 1, 3 }, { 0, 4 }, { -1, 3 }, { -1, 2 }, { -2, 2 } } };
        this.cameraPadX = 0;
        this.cameraPadY = 0;
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        this.elapsedTicks = (short) (-GameEngine.visibleCols);
        this.firstRow = (short) (-GameEngine.visibleRows);
        this.goalX = 0;
        this.cachedRow = 0;
        this.collisionGrid = null;
        this.frameCounter2 = 0;
        this.hasMoved = false;
        this.deathTimer = 0;
        this.pendingEvent = 0;
        this.active = false;
        this.areaIndex = 0;
        this.isJumping = false;
        this.inputAction = 0;
        this.cursorX = -1;
        this.cursorY = 0;
        this.attackRange = 0;
        this.animPhase = 0;
        this.attackTimer = 0;
        this.hitCount = 0;
        this.invulnTimer = 0;
        this.ammo = 0;
        this.fireDelay = 0;
        this.drawStartX = 0;
        this.drawStartY = 0;
        this.anchorX = 0;
        this.animPhase2 = 0;
        this.attackCooldown = 10000;
        this.handlingCommand = false;
        this.handlingAction = false;
        this.subState = 0;
        this.state = 0;
        this.nextState = 2;
        this.ammoCount = 0;
        this.dialogOpen = false;
        this.hud = null;
        this.isSwimming = true;
        this.hudDirty = true;
        this.bossPhase = 0;
        this.animTimer = 0;
        this.message = "";
        this.tickLimit = 30;
        this.lightLevel = 140;
        this.exitOffset = 0;
        this.hidden = false;
        this.shakeTimer = 4;
        this.curvePoints = new int[17][2];
        this.pointIndex = 0;
        this.controlPoints = new int[][] { { 0, 0 }, { 60, 120 }, { 120, 120 }, { 240, 0 } };
        this.keyStates = new int[24];
        this.pathStep = 0;
        this.confirmed = false;
        this.isHidden = false;
        this.gravityX = -1;
        this.bonusCount = 0;
        this.killCount = 0;
        this.flashTimer = 0;
        this.eventIndex = 40;
        this.isFlipped = false;
        this.flagged = false;
        this.exitReached = false;
        // Example: mode 3 with level 2 stores 2 in coinCount and loads level 10. buildActors later
        // uses that 2 to set a byte in level 10's first actor row.
        if (inputAction == 3) {
            // mode 3 remembers the requested level and maps it onto one of two fixed levels
            GameEngine.coinCount = level;
            level = level < 4 ? 10 : 17;
        }
        // The static instance must be set before loadLevelData, because the resource is opened
        // through GameEngine.instance.getClass().
        GameEngine.isBusy = false;
        GameEngine.enemyCount = level;
        GameEngine.instance = this;
        this.inputAction = inputAction;
        // enemyCount serves as the level index from here on and selects the file, the parameters
        // and every per-level table.
        loadLevelData(this.levelFiles[GameEngine.enemyCount]);
        this.initLevel(inputAction);
    }
    
    /**
     * The file holds a column count byte and a row count byte, then five full layers stored row by
     * row. Any read or indexing exception is caught and printed, which can leave the static layers
     * partly filled.
     */
    private static void loadLevelData(final String path) {
        try {
            final DataInputStream stream = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream(path));
            // read returns an unsigned value from 0 to 255, so each layer can be at most 255 by
            // 255.
            GameEngine.keyCount = stream.read();
            GameEngine.deathCount = stream.read();
            GameEngine.backgroundTiles = new byte[GameEngine.deathCount][GameEngine.keyCount];
            GameEngine.appUrlBytes = new byte[GameEngine.deathCount][GameEngine.keyCount];
            GameEngine.blockLayer = new byte[GameEngine.deathCount][GameEngine.keyCount];
            GameEngine.itemLayer = new byte[GameEngine.deathCount][GameEngine.keyCount];
            GameEngine.animData = new byte[GameEngine.deathCount][GameEngine.keyCount];
            GameEngine.paletteData = new byte[GameEngine.deathCount][GameEngine.keyCount];
            for (int i = 0; i < GameEngine.deathCount; ++i) {
                for (int j = 0; j < GameEngine.keyCount; ++j) {
                    GameEngine.backgroundTiles[i][j] = stream.readByte();
                }
            }
            for (int i = 0; i < GameEngine.deathCount; ++i) {
                for (int j = 0; j < GameEngine.keyCount; ++j) {
                    GameEngine.appUrlBytes[i][j] = stream.readByte();
                }
            }
            for (int i = 0; i < GameEngine.deathCount; ++i) {
                for (int j = 0; j < GameEngine.keyCount; ++j) {
                    GameEngine.blockLayer[i][j] = stream.readByte();
                }
            }
            for (int i = 0; i < GameEngine.deathCount; ++i) {
                for (int j = 0; j < GameEngine.keyCount; ++j) {
                    GameEngine.itemLayer[i][j] = stream.readByte();
                }
            }
            for (int i = 0; i < GameEngine.deathCount; ++i) {
                for (int j = 0; j < GameEngine.keyCount; ++j) {
                    GameEngine.animData[i][j] = stream.readByte();
                    // paletteData is copied while animData is read. The level-13 overrides below
                    // come after the copy, so paletteData keeps the file's values at those four
                    // cells.
                    GameEngine.paletteData[i][j] = GameEngine.animData[i][j];
                }
            }
            // Level 13 writes fixed values into four animData cells, which requires that level's
            // file to be at least 42 rows by 9 columns.
            if (GameEngine.enemyCount == 13) {
                GameEngine.animData[41][6] = 16;
                GameEngine.animData[41][8] = 16;
                GameEngine.animData[7][6] = 16;
                GameEngine.animData[7][8] = 16;
            }
            stream.close();
            // cells whose low nibble is 15 clear their four neighbours in the copied layer
            for (int i = 0; i < GameEngine.deathCount; ++i) {
                for (int j = 0; j < GameEngine.keyCount; ++j) {
                    // Masking with 0xf also catches negative bytes: -1 gives 15, and 0x2F gives
                    // 15. A marked cell on the layer's edge would index outside the array, and the
                    // handler below would catch the exception.
                    if ((GameEngine.itemLayer[i][j] & 0xf) == 15) {
                        GameEngine.paletteData[i - 1][j] = 0;
                        GameEngine.paletteData[i + 1][j] = 0;
                        GameEngine.paletteData[i][j + 1] = 0;
                        GameEngine.paletteData[i][j - 1] = 0;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the per-level runtime objects and then positions the camera. It depends on
     * loadLevelData having filled the layers for the same enemyCount.
     */
    private void initLevel(final int inputAction) {
        this.hud = new ItemMenuScreen();
        this.hud.loadSizes();
        this.drawQueue = new Vector();
        this.entities = new Vector();
        this.isSwimming = true;
        this.flagged = false;
        this.isFlipped = false;
        this.exitReached = false;
        // The player is built from the level's levelParams row, with the first value passed twice.
        this.player = new Bomber(this.levelParams[GameEngine.enemyCount][0], this.levelParams[GameEngine.enemyCount][1],
                this.levelParams[GameEngine.enemyCount][0], this.levelParams[GameEngine.enemyCount][2], this.levelParams[GameEngine.enemyCount][3]);
        (this.activeSprites = new Vector()).addElement(this.player);
        // The player is the first sprite, so its slotIndex is 1.
        this.player.slotIndex = this.activeSprites.size();
        this.inputAction = inputAction;
        this.clickArea = this.frameScripts[GameEngine.enemyCount];
        // Modes 2 and 3 take the else branch. Mode 1 edits clickArea, and any other mode starts at
        // area 1.
        if (inputAction != 2 && inputAction != 3) {
            if (inputAction == 1) {
                this.clickArea[0][0] = 1;
                int i;
                // Scans from row 1 for the first row whose column 4 is 0. No bound is checked, so
                // such a row must exist. Example: if rows 1 and 2 are non-zero there and row 3 is
                // 0, row 3 gets 49 and areaIndex becomes 3.
                for (i = 1; this.clickArea[i][4] != 0; ++i) {
                }
                this.clickArea[i][5] = 49;
                this.areaIndex = i;
                // Every later row with 0 in column 4 gets -1 in column 5, which leaves the first
                // such row as the only one marked 49.
                for (int n2 = i + 1; n2 < this.clickArea.length; ++n2) {
                    if (this.clickArea[n2][4] == 0) {
                        this.clickArea[n2][5] = -1;
                    }
                }
            }
            else {
                this.areaIndex = 1;
            }
        }
        else {
            this.clickArea[0][0] = 2;
            int j;
            // Finds the first row from 1 whose column 4 is 5 and sets its first four values to -1.
            // Like the scans below it, this loop relies on such a row being present.
            for (j = 1; this.clickArea[j][4] != 5; ++j) {
            }
            this.clickArea[j][0] = -1;
            this.clickArea[j][1] = -1;
            this.clickArea[j][2] = -1;
            this.clickArea[j][3] = -1;
            int k;
            // Finds the first row whose column 4 is 7, then steps back one row. That row gets 50
            // in column 5 and 0 in column 4, and becomes areaIndex.
            for (k = 1; this.clickArea[k][4] != 7; ++k) {}
            --k;
            this.clickArea[k][5] = 50;
            this.clickArea[k][4] = 0;
            // For level 7 only, the row two below that one also has its first four values set to
            // -1.
            if (GameEngine.enemyCount == 7) {
                this.clickArea[k + 2][0] = -1;
                this.clickArea[k + 2][1] = -1;
                this.clickArea[k + 2][2] = -1;
                this.clickArea[k + 2][3] = -1;
            }
            this.areaIndex = k;
        }
        this.buildActors(this.tileData[GameEngine.enemyCount]);
        // length stays 0 when the level's only frameIndexes entry is null, which leaves just the
        // six empty slots.
        int length = 0;
        if (this.frameIndexes[GameEngine.enemyCount][0] != null) {
            length = this.frameIndexes[GameEngine.enemyCount].length;
        }
        final LevelObject[] bombs = new LevelObject[5 + 1 + length];
        for (int l = 0; l < 5; ++l) {
            bombs[l] = null;
        }
        for (int n3 = 0; n3 < length; ++n3) {
            // Kind 32 is conditional and every other kind always creates an object. A level with
            // no event rows skips kind 32: the continue moves on to the next object, leaving its
            // slot null.
            switch (this.frameIndexes[GameEngine.enemyCount][n3][2]) {
                default: {
                    bombs[5 + n3] = new LevelObject(this.frameIndexes[GameEngine.enemyCount][n3][0], this.frameIndexes[GameEngine.enemyCount][n3][1], this.frameIndexes[GameEngine.enemyCount][n3][2]);
                    break;
                }
                case 32: {
                    if (this.eventTable[GameEngine.enemyCount][0] == null) {
                        continue;
                    }
                    // A record list of size 0 or 1 creates the object unconditionally. Both
                    // eventTable and recordLists are indexed by level minus 6, so this branch
                    // needs enemyCount of at least 6.
                    if (GameScreen.recordLists[GameEngine.enemyCount - 6].size() <= 1) {
                        bombs[5 + n3] = new LevelObject(this.frameIndexes[GameEngine.enemyCount][n3][0], this.frameIndexes[GameEngine.enemyCount][n3][1], this.frameIndexes[GameEngine.enemyCount][n3][2]);
                        break;
                    }
                    for (int n4 = 0; n4 < this.eventTable[GameEngine.enemyCount].length; ++n4) {
                        // The object is created when an event row at the same coordinates has an
                        // id that is absent from the record list. indexOf starts at 1, so element
                        // 0 is never matched. Example: on level 6 the object at (23, 1) matches
                        // event id 0, and it is skipped if Integer 0 is at index 1 or later.
                        if (this.eventTable[GameEngine.enemyCount][n4][0] == this.frameIndexes[GameEngine.enemyCount][n3][0] && this.eventTable[GameEngine.enemyCount][n4][1] == this.frameIndexes[GameEngine.enemyCount][n3][1] && GameScreen.recordLists[GameEngine.enemyCount - 6].indexOf(new Integer(this.eventTable[GameEngine.enemyCount][n4][3]), 1) == -1) {
                            bombs[5 + n3] = new LevelObject(this.frameIndexes[GameEngine.enemyCount][n3][0], this.frameIndexes[GameEngine.enemyCount][n3][1], this.frameIndexes[GameEngine.enemyCount][n3][2]);
                        }
                    }
                    break;
                }
            }
        }
        this.bombs = bombs;
        // Resets the two counters to the same negative values the constructor set, so they start
        // that way whenever initLevel runs.
        this.elapsedTicks = (short) (-GameEngine.visibleCols);
        this.firstRow = (short) (-GameEngine.visibleRows);
        GameEngine.insideMode = false;
        GameEngine.marginX = 200;
        GameEngine.frameCounter = 200;
        // The camera is centred on the player's pixel position before the draw position and the
        // viewport are refreshed.
        this.centerOn(this.player.pixelX, this.player.pixelY);
        this.player.syncDrawPosition();
        this.updateViewport();
        this.steerPlayer();
        // The HUD is given actors.length before the player and the units are bound to it.
        this.hud.allocateStats(this.actors.length);
        this.hud.bindItem(this.player);
        this.hud.bindUnits(this.actors);
        this.player.owner.refresh();
    }
    
    /**
     * The rows must be grouped by id, and the last row must hold the highest id, because the array
     * is sized from it. A later run whose id has already been seen is skipped by the null check.
     */
    private void buildActors(final byte[][] array) {
        this.actors = new Unit[array[array.length - 1][0] + 1];
        // In mode 3, coinCount (the originally requested level) overwrites byte 1 of the first
        // row: 0 gives 11, 2 gives 12 and 3 gives 13. Other values leave the row unchanged.
        if (this.inputAction == 3) {
            switch (GameEngine.coinCount) {
                case 0: {
                    array[0][1] = 11;
                    break;
                }
                case 2: {
                    array[0][1] = 12;
                    break;
                }
                case 3: {
                    array[0][1] = 13;
                    break;
                }
            }
        }
        for (int i = 0; i < array.length; ++i) {
            if (this.actors[array[i][0]] == null) {
                final byte b = array[i][0];
                int n = 0;
                // Counts the consecutive rows sharing this id. Example: level 6 starts with two
                // rows of id 0, so n is 2 and the Unit receives {23,5,2,1} and {23,9,4,1}.
                for (int j = i; j < array.length && b == array[j][0]; ++j) {
                    ++n;
                }
                final int[][] array2 = new int[n][4];
                for (int k = i; k < i + n; ++k) {
                    array2[k - i][0] = array[k][2];
                    array2[k - i][1] = array[k][3];
                    array2[k - i][2] = array[k][4];
                    array2[k - i][3] = array[k][5];
                }
                // Bytes 2 and 3 of the run's first row are passed as a position, with byte 2
                // repeated, and byte 1 and the group id are also passed.
                this.actors[array[i][0]] = new Unit(array[i][2], array[i][3], array[i][2], array[i][1], array2, array[i][0]);
                // Units whose unitType is 6, 7 or 9 are left out of activeSprites and get no
                // slotIndex.
                if (this.actors[array[i][0]].unitType != 6 && this.actors[array[i][0]].unitType != 7 && this.actors[array[i][0]].unitType != 9) {
                    this.activeSprites.addElement(this.actors[array[i][0]]);
                    this.actors[array[i][0]].slotIndex = this.activeSprites.size();
                }
            }
        }
    }

        static {
        GameEngine.scrollX = 0;
        GameEngine.marginX = 0;
        GameEngine.frameCounter = 0;
        GameEngine.screenWidth = 176;
        // Integer division: 176 / 20 is 8, so visibleCols is 10.
        visibleCols = GameEngine.screenWidth / 20 + 2;
        // visibleRows follows the same rule from screenHeight.
        visibleRows = GameEngine.screenHeight / 20 + 2;
        GameEngine.isBusy = false;
        GameEngine.enemyCount = 0;
        GameEngine.coinCount = 0;
        GameEngine.keyCount = 0;
        GameEngine.deathCount = 0;
        GameEngine.backgroundTiles = null;
        GameEngine.appUrlBytes = null;
        GameEngine.blockLayer = null;
        GameEngine.itemLayer = null;
        GameEngine.animData = null;
        GameEngine.paletteData = null;
        GameEngine.insideMode = false;
        // No instance exists until a constructor assigns one, and loadLevelData depends on that
        // assignment.
        GameEngine.instance = null;
    }
}
