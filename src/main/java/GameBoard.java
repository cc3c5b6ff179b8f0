import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This class holds the per-level tables and the board state. Most of that state is static and
 * public, so every GameBoard object and every other class reads the same values.
 */
public class GameBoard implements Constants, PSText {
	// Sub-pixel accuracy for movement calculations
	public static final int SUB_PIXEL_SIZE = 3;

	// Arc size used for missile target marker circle
	public static final int TARGET_FILL_ARC_WIDTH = 10;
	public static final int TARGET_FILL_ARC_HEIGHT = 10;
	/**
	 * The outline circle is four times the filled marker: 10 * 4 = 40 pixels across.
	 */
	public static final int TARGET_DRAW_ARC_WIDTH = TARGET_FILL_ARC_WIDTH * 4;
	public static final int TARGET_DRAW_ARC_HEIGHT = TARGET_FILL_ARC_HEIGHT * 4;

	public static final int AI_LINE_OF_SIGHT_SQUARE_SIZE = 9;

	// Camera movement settings
	public static final int MAX_CAM_OFFSET_X = 200;
	public static final int MAX_CAM_OFFSET_Y = 200;
	public static final int TRAVEL_CAM_SPEED = 20;
	public static final int TRAVEL_CAM_ORIENTATION_SPEED = 5;
	public static final int MOVEMENT_GRID_SIZE = 33;
	public static final int MOVEMENT_GRID_OFFSET = 3;
	/**
	 * This is one larger than MOVEMENT_GRID_SIZE: 33 + 1 = 34.
	 */
	public static final int UPPER_MOVEMENT_GRID_SIZE = MOVEMENT_GRID_SIZE + 1;
	public static final int UPPER_MOVEMENT_GRID_OFFSET = 3;

	// Missile directions (8 directions, clockwise from UP)
	public static final int MISSILE_UP = 0;
	/**
	 * Directions step by two, so the eight directions run from 0 to 14.
	 */
	public static final int MISSILE_UP_RIGHT = 2;
	public static final int MISSILE_RIGHT = 4;
	public static final int MISSILE_DOWN_RIGHT = 6;
	public static final int MISSILE_DOWN = 8;
	public static final int MISSILE_DOWN_LEFT = 10;
	public static final int MISSILE_LEFT = 12;
	public static final int MISSILE_UP_LEFT = 14;

	public static final int TILE_NONE = -1;
	public static final int OBJECT_COLLISION = 0x10;
	/**
	 * This mask keeps the low four bits, a height from 0 to 15. The flag bits 0x10, 0x20 and 0x40
	 * lie above it, so a flag test and a height read do not overlap.
	 */
	public static final int MASK_LAYERZ_HEIGHT = 0xF;

	/**
	 * This is the same bit value as OBJECT_COLLISION.
	 */
	public static final int TILE_CRAWLABLE = 0x10;
	public static final int TILE_CANT_STANDUP = 0x20;
	public static final int TILE_IR_SENSOR = 0x40;
	/**
	 * This has the same value as MASK_LAYERZ_HEIGHT, with all four low bits set.
	 */
	public static final int TILE_EMPTY = 0xF;

	/*
	 * Level Files
	 */
	private final String[] levelFileNames = { "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "level01.bin", "level02.bin", "level03.bin", "level02.bin", "level05.bin", "level02.bin", "level07.bin", "level08.bin", "level09.bin", "level10.bin", "level05.bin", "level12.bin", };

	/**
	 * There is one row per entry of levelFileNames, 18 in all, matched by index. The first two
	 * values of a row reappear as the leading pair in the matching aiRoutes block. For example,
	 * row 7 is {33, 9}, and aiRoutes[7] begins 33, 9.
	 */
	private final int[][] levelParams = { { 21, 3, 1, 0 }, // Tutorial maps
			{ 21, 3, 1, 0 }, { 21, 3, 1, 0 }, { 15, 5, 8, 0 }, { 21, 3, 1, 0 }, { 21, 3, 1, 0 },

			{ 33, 3, 1, 0 },
			{ 33, 9, 8, 0 }, { 21, 1, 8, 0 },

			{ 35, 31, 1, 0 }, { 29, 13, 1, 0 }, { 9, 1, 8, 1 },

			{ 69, 9, 8, 1 }, { 39, 6, 1, 0 }, { 23, 25, 2, 1 },

			{ 17, 1, 8, 0 },
			{ 29, 13, 1, 1 },
			{ 23, 11, 1, 0 },
	};

	/**
	 * This table has one block per level, at the same index as levelFileNames, with 18 blocks in
	 * all. Each block opens with a one-element row. In every later row the first four values
	 * either repeat a coordinate pair twice or are all -1.
	 */
	private final int[][][] aiRoutes = {
			{{ 1 },{ 21, 3, 21, 3, 0, 0 },{ 21, 3, 21, 3, 1, 5, 15 },{ 21, 3, 21, 3, 6, 30 },{ 21, 3, 21, 3, 1, 21, 3 },{ 21, 3, 21, 3, 7, 495, 496 },{ 5, 15, 5, 15, 5 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 0, 1 }},
			{{ 1 },{ 21, 3, 21, 3, 0, 2 },{ 21, 3, 21, 3, 1, 5, 15 },{ 21, 3, 21, 3, 6, 30 },{ 21, 3, 21, 3, 1, 21, 3 },{ 21, 3, 21, 3, 7, 495, 496 },{ 5, 15, 5, 15, 5 },{ 21, 3, 21, 3, 7, 495, 497 },{ 5, 15, 5, 15, 0, 3 }},
			{{ 1 },{ 21, 3, 21, 3, 0, 4 },{ 21, 3, 21, 3, 1, 5, 15 },{ 21, 3, 21, 3, 6, 30 },{ 21, 3, 21, 3, 1, 21, 3 },{ 21, 3, 21, 3, 7, 495, 496 },{ 5, 15, 5, 15, 5 },{ 21, 3, 21, 3, 7, 495, 497 }},
			{{ 1 },{ 15, 5, 15, 5, 0, 5 },{ 15, 5, 15, 5, 1, 5, 15 },{ 15, 5, 15, 5, 6, 30 },{ 15, 5, 15, 5, 1, 21, 3 },{ 15, 5, 15, 5, 7, 495, 496 },{ 5, 15, 5, 15, 5 },{ 21, 3, 21, 3, 7, 495, 497 }},
			{{ 2 },{ 21, 3, 21, 3, 0, 6 },{ 21, 3, 21, 3, 7, 495, 496 },{ -1, -1, -1, -1, 5 },{ -1, -1, -1, -1, 7, 495, 497 },},
			{{ 0 },{ 21, 3, 21, 3, 0, 7 },{ 21, 3, 21, 3, 1, 5, 15 },{ 21, 3, 21, 3, 6, 30 },{ 21, 3, 21, 3, 1, 21, 3 },{ 21, 3, 21, 3, 7, 495, 496 },{ 5, 15, 5, 15, 5 },{ 21, 3, 21, 3, 7, 495, 497 },{ 21, 3, 21, 3, 0, 8 }},
			{{ 0 },{ 33, 3, 33, 3, 10, 9 },{ 33, 3, 33, 3, 0, 10 },{ 33, 3, 33, 3, 1, 23, 9 },{ 33, 3, 33, 3, 6, 20 },{ 33, 3, 33, 3, 1, 21, 27 },{ 33, 3, 33, 3, 6, 20 },{ 33, 3, 33, 3, 1, 7, 3 },{ 33, 3, 33, 3, 6, 20 },{ 33, 3, 33, 3, 1, 13, 17 },{ 33, 3, 33, 3, 6, 10 },{ 33, 3, 33, 3, 0, 11 },{ 33, 3, 33, 3, 1, 33, 3 },{ 33, 3, 33, 3, 7, 495, 496 },{ 25, 11, 25, 11, 0, 12 },{ 21, 29, 21, 29, 0, 13 },{ 7, 3, 7, 3, 5 },{ -1, -1, -1, -1, 0, 14 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},
			{{ 3 },{ 33, 9, 33, 9, 0, 15 },{ 33, 9, 33, 9, 7, 495, 496 },{ 33, 9, 33, 9, 0, 50 },{ -1, -1, -1, -1, 1, 5, 15 },{ -1, -1, -1, -1, 6, 30 },{ 5, 15, 5, 15, 5 },{ -1, -1, -1, -1, 0, 16 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},
			{{ 0 },{ 21, 1, 21, 1, 0, 17 },{ 21, 1, 21, 1, 1, 3, 41 },{ 21, 1, 21, 1, 6, 30 },{ 21, 1, 21, 1, 1, 21, 1 },{ 21, 1, 21, 1, 7, 495, 496 },{ 3, 41, 3, 41, 5 },{ -1, -1, -1, -1, 0, 18 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},

			{{ 0 },{ 35, 31, 35, 31, 0, 19 },{ 35, 31, 35, 31, 1, 11, 11 },{ 35, 31, 35, 31, 6, 30 },{ 35, 31, 35, 31, 1, 35, 31 },{ 35, 31, 35, 31, 7, 495, 496 },{ 11, 11, 11, 11, 5 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},
			{{ 2 },{ 29, 13, 29, 13, 0, 20 },{ 29, 13, 29, 13, 1, 9, 13 },{ 29, 13, 29, 13, 6, 30 },{ 29, 13, 29, 13, 0, 21 },{ 29, 13, 29, 13, 1, 29, 13 },{ 29, 13, 29, 13, 7, 495, 496 },{ -1, -1, -1, -1, 5 },{ -1, -1, -1, -1, 0, 23 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 0, 24 },{ -1, -1, -1, -1, 8 },},
			{{ 0 },{ 9, 1, 9, 1, 0, 25 },{ 9, 1, 9, 1, 1, 27, 17 },{ 9, 1, 9, 1, 6, 30 },{ 9, 1, 9, 1, 1, 9, 1 },{ 9, 1, 9, 1, 7, 495, 496 },{ 27, 17, 27, 17, 0, 26 },{ 27, 17, 27, 17, 9 },{ -1, -1, -1, -1, 5 },{ -1, -1, -1, -1, 0, 27 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},

			{{ 0 },{ 69, 9, 69, 9, 0, 28 },{ 69, 9, 69, 9, 1, 9, 1 },{ 69, 9, 69, 9, 6, 30 },{ 69, 9, 69, 9, 1, 69, 9 },{ 69, 9, 69, 9, 7, 495, 496 },{ 9, 1, 9, 1, 5 },{ -1, -1, -1, -1, 0, 29 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},
			{{ 2 },{ 39, 6, 39, 6, 10, 30 },{ 39, 6, 39, 6, 0, 31 },{ 39, 6, 39, 6, 7, 495, 496 },{ -1, -1, -1, -1, 5 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},
			{{ 0 },{ 23, 25, 23, 25, 10, 33 },{ 23, 25, 23, 25, 0, 34 },{ 23, 25, 23, 25, 7, 495, 496 },{ 5, 13, 5, 13, 5 },{ -1, -1, -1, -1, 0, 39 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},

			{{ 0 },{ 17, 1, 17, 1, 0, 40 },{ 17, 1, 17, 1, 1, 17, 55 },{ 17, 1, 17, 1, 6, 30 },{ 17, 1, 17, 1, 1, 17, 1 },{ 17, 1, 17, 1, 7, 495, 496 },{ 17, 55, 17, 55, 5 },{ -1, -1, -1, -1, 0, 41 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},
			{{ 2 },{ 29, 13, 29, 13, 0, 42 },{ 29, 13, 29, 13, 1, 9, 13 },{ 29, 13, 29, 13, 0, 43 },{ 29, 13, 29, 13, 1, 29, 13 },{ 29, 13, 29, 13, 7, 495, 496 },{ -1, -1, -1, -1, 5 },{ -1, -1, -1, -1, 0, 45 },{ -1, -1, -1, -1, 7, 495, 497 },{ -1, -1, -1, -1, 8 },},
			{{ 2 },{ 23, 11, 23, 11, 0, 46 },{ 23, 11, 23, 11, 1, 9, 11 },{ 23, 11, 23, 11, 6, 30 },{ 23, 11, 23, 11, 1, 23, 11 },{ 23, 11, 23, 11, 7, 495, 496 },{ -1, -1, -1, -1, 5 },{ -1, -1, -1, -1, 0, 48 },{ -1, -1, -1, -1, 7, 495, 497 } },
	};

	// AI types
	public static final byte AI_GUARD = 1;
	/**
	 * AI type codes are bytes numbered from 1 to 13 with no gaps.
	 */
	public static final byte AI_BOX = 2;
	public static final byte AI_RISHIKI = 3;
	public static final byte AI_VINCE = 4;
	public static final byte AI_METAL_GEAR = 5;
	public static final byte AI_METAL_GEAR_LEFT_ARM = 6;
	public static final byte AI_METAL_GEAR_RIGHT_ARM = 7;
	public static final byte AI_GUARD_FLAMETHROWER = 8;
	public static final byte AI_CAMERA = 9;
	public static final byte AI_GUNCYPHER = 10;
	public static final byte AI_OCELOT = 11;
	public static final byte AI_LIQUID = 12;
	public static final byte AI_VENUS = 13;

	/**
	 * This value lies outside the AI type codes, which run from 1 to 13.
	 */
	public static final byte AI_STATIONARY_POINT = -1;

	private final byte[][][] tileLayers;

	private final byte[][] spawnData;

	public static final int FAKE_IMAGE_SPR_DOOR_SIDE = 10000;

	private final int[][][] objectSpawnData;
	private final int experienceThresholds[];
	private Vector collectedItems;
	private String itemMessage;

	private final int[][][] guardRoutes;
	private final int[][][] cameraRoutes;
	/*
	 * Snake position data
	 */
	public static Snake snake;

	public static int snakeTileColStart = 0;
	public static int snakeTileRowStart = 0;

	/* ===============================
	 * Board position state
	 * =============================== */

	public static short camX = 0;
	public static short camY = 0;
	public static short camOffsetX = 0;
	public static short camOffsetY = 0;
	public static short camBorderOffsetX = 0;
	public static short camBorderOffsetY = 0;
	public static short displayStartX = 0;
	public static short displayStartY = 0;

	/* ===============================
	 * Display settings
	 * =============================== */

	private static short displayWidth = 240;
	private static short displayHeight = 320;

	/* ===============================
	 * Offscreen board buffer
	 * =============================== */

	public static final int BUFFER_TILE_WIDTH = displayWidth / 20 + 2;
	/**
	 * Both buffer sizes are worked out once, at class initialization, from displayWidth and
	 * displayHeight as set just above: 240 / 20 + 2 = 14 tiles wide and 320 / 20 + 2 = 18 tiles
	 * high. The display fields are not final, so later changes to them do not resize the buffer.
	 */
	public static final int BUFFER_TILE_HEIGHT = displayHeight / 20 + 2;

	/**
	 * A 20-pixel tile gives a buffer of 14 * 20 = 280 by 18 * 20 = 360 pixels.
	 */
	public static final int BUFFER_PIXEL_WIDTH = BUFFER_TILE_WIDTH * 20;
	public static final int BUFFER_PIXEL_HEIGHT = BUFFER_TILE_HEIGHT * 20;

	public static Image boardImageBuffer = null;
	public static PSGraphics boardImageGraphics = null;

	/* ===============================
	 * Board scroll values
	 * =============================== */

	private int bufferOffsetX;
	private int bufferOffsetY;
	private int bufferRemainX;
	private int bufferRemainY;

	private short bufferOriginX;
	private short bufferOriginY;

	/* ===============================
	 * Camera movement
	 * =============================== */

	private short camSpeedX;
	private short camSpeedY;

	private short[][] camPath;

	private int travelIndex;

	/**
	 * This is static and shared by all boards, so a value left set carries into the next board
	 * unless it is cleared.
	 */
	public static boolean camIsTraveling = false;

	/* ===============================
	 * Game state
	 * =============================== */

	private boolean hasPendingAction;
	private int gameState;
	private int animationFrame;
	private boolean forceRetarget;

	/* ===============================
	 * General information
	 * =============================== */

	private static int animationTick = 0;

	public static int currentLevel = 0;
	public static int currentArenaLevel = 0;

	public static int mapWidth = 0;
	public static int mapHeight = 0;

	public static byte[][] tileLayer0 = null;
	public static byte[][] tileLayer1 = null;
	public static byte[][] tileLayer2 = null;
	public static byte[][] tileLayerZ = null;
	public static byte[][] boundMapData = null;

	public static byte[][] visionMapData = null;

	private static boolean hidingActive = false;

	public static int[][] scriptArray;
	private int scriptIndex;

	public static boolean isScriptActive = false;
	private boolean isScriptWaiting;

	int alertCounter;
	public static GameAI[] AiArray;

	public static GameBoardObject[] objectArray;

	/* Internal indices */
	private int activeAiIndex;
	private int hudX;
	private int hudY;

	private int attackPhaseCardIndex;
	private int maxCol;

	private int kills;
	private int damageTaken;

	private int coinsCollected;
	private int boardCounter;

	/* ===============================
	 * Player movement tracking
	 * =============================== */

	public static int offsetX = 0;
	public static int offsetY = 0;

	private int lastTileX;
	private int lastTileY;

	private int pendingSteps;
	private int actionTimer;

	private Vector actionQueue;
	private int defaultDepth;

	private boolean isExitHandled;
	private boolean isEnterHandled;

	private int subState;
	private int currentState;

	private int aiTurnDelay;
	private int aiCount;

	public boolean missionStarted;

	private Vector eventQueue;
	private GameBoardHud hud;
	private boolean boardHidden;
	private boolean hudHidden;

	/**
	 * Like the other static fields, this outlives any one board and keeps its value until it is
	 * reassigned.
	 */
	public static GameBoard instance = null;

	private int alertDecayTimer;
	public static int alertPercent = 0;

	private static int alertCooldown = 0;
	private static boolean alertTriggered = false;

	private int loadProgress;
	private int menuTimer;

	private String currentMessage;
	private int frameDelay;

	private int lastPlayerX;
	private int lastPlayerY;
	private boolean visionBlocked;

	private int visionTimer;

	private int[][] curvePoints;
	private int curveCount;
	private int[][] cameraPoints;

	private int[] cardValues;
	private int carryPreDirection;

	private boolean hasPendingRestartAlert;
	private boolean hasActiveGrenades;

	private int lastThrownWeaponCardIndex;

	private int currentAiIndex;

	private int alarmCount;

	private static int stageCounter = 0;

	private int visionCount;
	private int fogTimer;

	private boolean isPaused;
	private boolean isGameOver;
	private boolean isLoaded;

}
