/*
 * Holds level data and shared game state, and declares fields only. It has eighteen level file
 * names, eighteen four-value parameter rows and eighteen scripted step lists, all indexed by the
 * same level number. Around them sit static scroll, counter and layer fields and many instance
 * fields. The static fields start as null, false or zero and are shared across the whole program.
 * The three initialized tables are built once for each instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Level tables and game state.
 */
public final class GameEngine implements GameConstants {
    /**
     * Indexed by level number 0 to 17. The first six entries load the same file, and later entries
     * reuse files: indexes 7, 9 and 11 all name level02.bin. Levels that share a file still get
     * different rows in levelParams and frameScripts.
     */
    private final String[] levelFiles = {"tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "level01.bin", "level02.bin", "level03.bin", "level02.bin", "level05.bin", "level02.bin", "level07.bin", "level08.bin", "level09.bin", "level10.bin", "level05.bin", "level12.bin"};
    /**
     * One four-int row per level, in the same order as levelFiles, so both arrays must keep 18
     * entries in step. The first two values reappear as the opening coordinate pair of the
     * matching frameScripts entry. For example, row 6 is {33, 3, 1, 0} and script 6 opens with
     * {33, 3, 33, 3, ...}. The last value is only ever 0 or 1.
     */
    private final int[][] levelParams = {{21, 3, 1, 0}, {21, 3, 1, 0}, {21, 3, 1, 0}, {15, 5, 8, 0}, {21, 3, 1, 0}, {21, 3, 1, 0}, {33, 3, 1, 0}, {33, 9, 8, 0}, {21, 1, 8, 0}, {35, 31, 1, 0}, {29, 13, 1, 0}, {9, 1, 8, 1}, {69, 9, 8, 1}, {39, 6, 1, 0}, {23, 25, 2, 1}, {17, 1, 8, 0}, {29, 13, 1, 1}, {23, 11, 1, 0}};
    /**
     * One script per level, 18 in all. Each starts with a single-value row holding 0 to 3,
     * followed by steps of five to seven ints. Each step is a coordinate pair written twice (or -1
     * in all four slots), then a fifth value, then up to two more values. Wherever the fifth value
     * is 7 the next is 495: an earlier step in that script carries 496 and a later one carries
     * 497.
     */
    private final int[][][] frameScripts = {{{1}, {21, 3, 21, 3, 0, 0}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30}, {21, 3, 21, 3, 1, 21, 3}, {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 0, 1}}, {{1}, {21, 3, 21, 3, 0, 2}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30}, {21, 3, 21, 3, 1, 21, 3}, {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}, {5, 15, 5, 15, 0, 3}}, {{1}, {21, 3, 21, 3, 0, 4}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30}, {21, 3, 21, 3, 1, 21, 3}, {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}}, {{1}, {15, 5, 15, 5, 0, 5}, {15, 5, 15, 5, 1, 5, 15}, {15, 5, 15, 5, 6, 30}, {15, 5, 15, 5, 1, 21, 3}, {15, 5, 15, 5, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}}, {{2}, {21, 3, 21, 3, 0, 6}, {21, 3, 21, 3, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 7, 495, 497}}, {{0}, {21, 3, 21, 3, 0, 7}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30}, {21, 3, 21, 3, 1, 21, 3}, {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}, {21, 3, 21, 3, 0, 8}}, {{0}, {33, 3, 33, 3, 10, 9}, {33, 3, 33, 3, 0, 10}, {33, 3, 33, 3, 1, 23, 9}, {33, 3, 33, 3, 6, 20}, {33, 3, 33, 3, 1, 21, 27}, {33, 3, 33, 3, 6, 20}, {33, 3, 33, 3, 1, 7, 3}, {33, 3, 33, 3, 6, 20}, {33, 3, 33, 3, 1, 13, 17}, {33, 3, 33, 3, 6, 10}, {33, 3, 33, 3, 0, 11}, {33, 3, 33, 3, 1, 33, 3}, {33, 3, 33, 3, 7, 495, 496}, {25, 11, 25, 11, 0, 12}, {21, 29, 21, 29, 0, 13}, {7, 3, 7, 3, 5}, {-1, -1, -1, -1, 0, 14}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{3}, {33, 9, 33, 9, 0, 15}, {33, 9, 33, 9, 7, 495, 496}, {33, 9, 33, 9, 0, 50}, {-1, -1, -1, -1, 1, 5, 15}, {-1, -1, -1, -1, 6, 30}, {5, 15, 5, 15, 5}, {-1, -1, -1, -1, 0, 16}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{0}, {21, 1, 21, 1, 0, 17}, {21, 1, 21, 1, 1, 3, 41}, {21, 1, 21, 1, 6, 30}, {21, 1, 21, 1, 1, 21, 1}, {21, 1, 21, 1, 7, 495, 496}, {3, 41, 3, 41, 5}, {-1, -1, -1, -1, 0, 18}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{0}, {35, 31, 35, 31, 0, 19}, {35, 31, 35, 31, 1, 11, 11}, {35, 31, 35, 31, 6, 30}, {35, 31, 35, 31, 1, 35, 31}, {35, 31, 35, 31, 7, 495, 496}, {11, 11, 11, 11, 5}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{2}, {29, 13, 29, 13, 0, 20}, {29, 13, 29, 13, 1, 9, 13}, {29, 13, 29, 13, 6, 30}, {29, 13, 29, 13, 0, 21}, {29, 13, 29, 13, 1, 29, 13}, {29, 13, 29, 13, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 0, 23}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 0, 24}, {-1, -1, -1, -1, 8}}, {{0}, {9, 1, 9, 1, 0, 25}, {9, 1, 9, 1, 1, 27, 17}, {9, 1, 9, 1, 6, 30}, {9, 1, 9, 1, 1, 9, 1}, {9, 1, 9, 1, 7, 495, 496}, {27, 17, 27, 17, 0, 26}, {27, 17, 27, 17, 9}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 0, 27}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{0}, {69, 9, 69, 9, 0, 28}, {69, 9, 69, 9, 1, 9, 1}, {69, 9, 69, 9, 6, 30}, {69, 9, 69, 9, 1, 69, 9}, {69, 9, 69, 9, 7, 495, 496}, {9, 1, 9, 1, 5}, {-1, -1, -1, -1, 0, 29}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{2}, {39, 6, 39, 6, 10, 30}, {39, 6, 39, 6, 0, 31}, {39, 6, 39, 6, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{0}, {23, 25, 23, 25, 10, 33}, {23, 25, 23, 25, 0, 34}, {23, 25, 23, 25, 7, 495, 496}, {5, 13, 5, 13, 5}, {-1, -1, -1, -1, 0, 39}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{0}, {17, 1, 17, 1, 0, 40}, {17, 1, 17, 1, 1, 17, 55}, {17, 1, 17, 1, 6, 30}, {17, 1, 17, 1, 1, 17, 1}, {17, 1, 17, 1, 7, 495, 496}, {17, 55, 17, 55, 5}, {-1, -1, -1, -1, 0, 41}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{2}, {29, 13, 29, 13, 0, 42}, {29, 13, 29, 13, 1, 9, 13}, {29, 13, 29, 13, 0, 43}, {29, 13, 29, 13, 1, 29, 13}, {29, 13, 29, 13, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 0, 45}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}}, {{2}, {23, 11, 23, 11, 0, 46}, {23, 11, 23, 11, 1, 9, 11}, {23, 11, 23, 11, 6, 30}, {23, 11, 23, 11, 1, 23, 11}, {23, 11, 23, 11, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 0, 48}, {-1, -1, -1, -1, 7, 495, 497}}};
    private final byte[][][] tileData;
    private final byte[][] cells;
    private final int[][][] frameIndexes;
    private final int[] bonusTable;
    private Vector entities;
    private String floatText;
    private final int[][][] eventTable;
    private final int[][][] cellStates;
    public static Bomber player;
    public static short scrollX = 0, scrollY = 0;
    public static short cameraY = 0;
    public static short pendingScrollY = 0;
    public static short marginX = 0;
    /**
     * A short, so if it is incremented past 32767 it wraps to -32768. A comparison that assumes it
     * only grows would fail after the wrap.
     */
    public static short frameCounter = 0;
    public static short lastKeyCode = 0;
    public static short mapHeightPx = 0;
    /**
     * Read once during static initialization to size the visible tile grid. Assigning screenWidth
     * or screenHeight later leaves visibleCols, visibleRows and the fields derived from them
     * unchanged.
     */
    private static short screenWidth = 176;
    private static short screenHeight = 220;
    // Tiles are 20 pixels; two extra rows/columns cover partial scrolling
    public static final int visibleCols = screenWidth / 20 + 2;
    /**
     * 220 / 20 is 11 in integer division, plus 2 gives 13 rows; the width side gives 176 / 20 = 8,
     * plus 2 = 10 columns. These fields must stay declared after screenWidth and screenHeight,
     * since a static initializer naming a later field by simple name does not compile.
     */
    public static final int visibleRows = screenHeight / 20 + 2;
    /**
     * 10 columns times 20 pixels gives 200, and VIEW_HEIGHT likewise comes to 13 * 20 = 260. Both
     * depend only on screen size, not on the loaded level.
     */
    public static final int mapWidthPx = visibleCols * 20;
    public static final int VIEW_HEIGHT = visibleRows * 20;
    public static Image tileImage = null;
    public static Painter currentScreen = null;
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
    public static boolean isBusy = false;
    private boolean hasMoved;
    private int deathTimer;
    private int pendingEvent;
    private boolean active;
    private static int animTick = 0;
    public static int enemyCount = 0;
    public static int coinCount = 0;
    public static int keyCount = 0;
    public static int deathCount = 0;
    /**
     * These layer arrays stay null until assigned. Being static, they are shared by every
     * GameEngine instance.
     */
    public static byte[][] backgroundTiles = null;
    public static byte[][] appUrlBytes = null;
    public static byte[][] blockLayer = null;
    public static byte[][] itemLayer = null;
    public static byte[][] animData = null;
    public static byte[][] paletteData = null;
    private static boolean insideMode = false;
    public static int[][] clickArea;
    private int areaIndex;
    public static boolean pauseRequested = false;
    private boolean isJumping;
    public int inputAction;
    /**
     * Left null by this declaration, so code that indexes actors or bombs must run only after they
     * are assigned.
     */
    public static Unit[] actors;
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
    public static int offsetX = 0;
    public static int musicTrack = 0;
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
    private Vector activeSprites;
    private ItemMenuScreen hud;
    private boolean isSwimming;
    private boolean hudDirty;
    /**
     * Starts null. Being static, it refers to at most one engine at a time even if several are
     * constructed.
     */
    public static GameEngine instance = null;
    private int respawnTimer;
    public static int alarmLevel = 0;
    private static int alarmTimer = 0;
    private static boolean fadeActive = false;
    private int bossPhase;
    private int animTimer;
    private String message;
    private int spawnCount;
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
    private static int bonusStars = 0;
    private int flashTimer;
    private int eventIndex;
    private boolean isFlipped;
    private boolean flagged;
    private boolean exitReached;

}
