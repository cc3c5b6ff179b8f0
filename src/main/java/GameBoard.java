/*
 * Runs one level of a turn-based board game. The constructor loads the map layers, and initLevel
 * builds the player Bomber, the Unit AIs and the MapObjects from per-level tables, then orders the
 * player and the AIs in a turn queue by their flags. Each frame, updateGameLogic runs a state
 * machine in which aiTurnDelay holds the requested state; a change runs finishAction for the old
 * state and handleEvent for the new one. Camera moves follow point paths, and every move calls
 * refreshView, which repaints a wrap-around tile buffer and rebuilds the depth-sorted list that
 * updateDisplayGameboard draws. Level state is static, so only one level is live at a time.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This class holds the per-level tables and the board state. Most of that state is static and
 * public, so every GameBoard object and every other class reads the same values.
 *
 * The turn-based board. It runs a per-frame state machine over the snake, the AIs, board objects
 * and level scripts.
 *
 * Camera positions are in pixels and map tiles are 20x20 pixels; the map is mapWidth by mapHeight
 * tiles.
 *
 * Most level state (map, snake, AIs, objects, script) is static, so every instance works on the
 * same level.
 */
public class GameBoard implements Constants {
	// Sub-pixel accuracy for movement calculations
	public static final int SUB_PIXEL_SIZE = 3;

	// Arc size used for missile target marker circle
	public static final int TARGET_FILL_ARC_WIDTH = 10;
	public static final int TARGET_FILL_ARC_HEIGHT = 10;
	/**
	 * Four times the fill size, 40 by 40 pixels. This is also the starting diameter of the pulsing
	 * circles in updateDisplayGameboard, which writes its sizes as literals.
	 */
	public static final int TARGET_DRAW_ARC_WIDTH = TARGET_FILL_ARC_WIDTH * 4;
	public static final int TARGET_DRAW_ARC_HEIGHT = TARGET_FILL_ARC_HEIGHT * 4;

	/**
	 * Nine pixels, the same side length as the squares updateDisplayGameboard draws for AI sight
	 * tiles and throw targets, which use the literal 9.
	 */
	public static final int AI_LINE_OF_SIGHT_SQUARE_SIZE = 9;

	// Camera movement settings
	public static final int MAX_CAM_OFFSET_X = 200;
	/**
	 * Same value as the 200-pixel camBorderOffsetX and camBorderOffsetY that initLevel and the
	 * state 7 entry write as literals, so the camera may run up to 200 pixels past each map edge.
	 */
	public static final int MAX_CAM_OFFSET_Y = 200;
	/**
	 * Twenty pixels per path point, the speed most travelCameraTo calls pass as a literal.
	 */
	public static final int TRAVEL_CAM_SPEED = 20;
	public static final int TRAVEL_CAM_ORIENTATION_SPEED = 5;
	/**
	 * The movement overlay draws 33-pixel squares inset 3 pixels from the cell corner, plus a
	 * second square one pixel further in, giving a two-pixel outline. These constants carry the
	 * same numbers.
	 */
	public static final int MOVEMENT_GRID_SIZE = 33;
	public static final int MOVEMENT_GRID_OFFSET = 3;
	/**
	 * One pixel more than the grid square, 34.
	 */
	public static final int UPPER_MOVEMENT_GRID_SIZE = MOVEMENT_GRID_SIZE + 1;
	public static final int UPPER_MOVEMENT_GRID_OFFSET = 3;

	// Missile directions (8 directions, clockwise from UP)
	public static final int MISSILE_UP = 0;
	/**
	 * Values step by two per flag of computeFullDirection. spawnProjectile writes exactly these
	 * numbers into frame2 of a kind-27 projectile, from flag 1 (0) through 9, 8, 12, 4, 6, 2 to
	 * flag 3 (14).
	 */
	public static final int MISSILE_UP_RIGHT = 2;
	public static final int MISSILE_RIGHT = 4;
	public static final int MISSILE_DOWN_RIGHT = 6;
	public static final int MISSILE_DOWN = 8;
	public static final int MISSILE_DOWN_LEFT = 10;
	public static final int MISSILE_LEFT = 12;
	public static final int MISSILE_UP_LEFT = 14;

	/**
	 * -1 in any tile layer means there is no tile. drawTile, redrawBufferTile and the depth queue
	 * all skip it.
	 */
	public static final int TILE_NONE = -1;
	/**
	 * Bit 0x10 of boundMapData. aStarSearch treats a destination that carries it as occupied, and
	 * the level 13 patch in loadLevel writes 16 into four cells.
	 */
	public static final int OBJECT_COLLISION = 0x10;
	/**
	 * Low four bits of tileLayerZ. Depth sorting adds them to the row of a tileLayer1 tile, so a
	 * tile in row 10 with height 2 sorts at (10 + 2 + 1) * 20 = 260.
	 */
	public static final int MASK_LAYERZ_HEIGHT = 0xF;

	public static final int TILE_CRAWLABLE = 0x10;
	/**
	 * Bit 0x20 of tileLayerZ. State 7 refuses kind-0 cards on such a tile, and state 13 does not
	 * let the player leave hiding (Bomber state 3) while standing on one.
	 */
	public static final int TILE_CANT_STANDUP = 0x20;
	/**
	 * Bit 0x40 of tileLayerZ. When the player stands on such a tile outside Bomber states 3 and 5,
	 * alertPercent and alertCooldown are set to 100 and every AI within 12 tiles is sent after the
	 * player.
	 */
	public static final int TILE_IR_SENSOR = 0x40;
	/**
	 * A tileLayerZ low nibble of 15. loadLevel clears visionMapData on the four neighbours of
	 * every such tile.
	 */
	public static final int TILE_EMPTY = 0xF;

	/*
	 * Level Files
	 */
	private final String[] levelFileNames = { "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin", "level01.bin", "level02.bin", "level03.bin", "level02.bin", "level05.bin", "level02.bin", "level07.bin", "level08.bin", "level09.bin", "level10.bin", "level05.bin", "level12.bin", };

	/**
	 * One row per level index. initLevel builds the player as new Bomber(p0, p1, p0, p2, p3). Rows
	 * 0 to 5 all load the tutorial file, and gameMode 3 redirects to rows 10 and 17. The first two
	 * values equal the trigger zone of the first script row of the same level in aiRoutes, for
	 * example 33, 3 on level 6.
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
	 * Level scripts, used in place as scriptArray. Row 0 holds one mode value that
	 * checkScriptTrigger reads, and every later row is {min gridX, min gridY, max gridX, max
	 * gridY, command, arguments}. A row fires when the player's grid position lies inside its
	 * zone. Bounds of -1 can never contain a grid position of zero or more, so those rows only run
	 * when state 3 walks the script in order. initLevel rewrites rows for gameModes 1 to 3, and
	 * the edits stay in these arrays for the life of the object.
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
	public static final byte AI_BOX = 2;
	public static final byte AI_RISHIKI = 3;
	public static final byte AI_VINCE = 4;
	public static final byte AI_METAL_GEAR = 5;
	/**
	 * unitType values 6, 7 and 9 are kept out of the turn queue by spawnAis and by the effect-6
	 * rebuild in state 11. advanceTurn skips 6 and 7, and a type-9 unit that attacks the player
	 * raises the full alarm.
	 */
	public static final byte AI_METAL_GEAR_LEFT_ARM = 6;
	public static final byte AI_METAL_GEAR_RIGHT_ARM = 7;
	public static final byte AI_GUARD_FLAMETHROWER = 8;
	public static final byte AI_CAMERA = 9;
	public static final byte AI_GUNCYPHER = 10;
	public static final byte AI_OCELOT = 11;
	public static final byte AI_LIQUID = 12;
	public static final byte AI_VENUS = 13;

	public static final byte AI_STATIONARY_POINT = -1;

	/**
	 * Level grid variables
	 */
	private final byte[][][] tileLayers;

	/**
	 * AI set swapped in by script command 9: six AIs with ids 0 to 5, one route row each. All six
	 * have 3 in the column passed to Unit as its fourth argument.
	 */
	private final byte[][] spawnData;

	/**
	 * Used as the kind of two level-14 rows of objectSpawnData, which initLevel hands to MapObject
	 * like any other kind.
	 */
	public static final int FAKE_IMAGE_SPR_DOOR_SIDE = 10000;

	/**
	 * Per level, rows of {x, y, kind} handed unchanged to new MapObject(x, y, kind). initLevel
	 * stores row n at objectArray[n + 5]. Kind-32 rows spawn only as guardRoutes allows, and a
	 * level whose table is { null } spawns no objects.
	 */
	private final int[][][] objectSpawnData;
	/**
	 * Per-level base score added by script command 8. It is zero on the six tutorial levels and
	 * rises to 30000 on level 17.
	 */
	private final int experienceThresholds[];
	/**
	 * Item ids picked up from kind-32 objects during this level. Command 8 counts them, and
	 * rollRewardCards turns them into granted cards.
	 */
	private Vector collectedItems;
	/**
	 * Pickup text that floats above the player while maxCharge counts up to 40.
	 */
	private String itemMessage;

	/**
	 * Per level, one row {gridX, gridY, item id, pickup index} for each kind-32 object. State 13
	 * matches the player's gridX and gridY against the first two columns to find the item. Ids 99
	 * to 102 are card packs in rollRewardCards, and the pickup index is what GameCanvas.itemLists
	 * records once the item is taken. A level with { null } has no pickups.
	 */
	private final int[][][] guardRoutes;
	/**
	 * Four vision cones of seven (row, column) offsets, one per facing. State 7 uses index 0, 1, 2
	 * and 3 for direction flags 1, 2, 4 and 8. computeVisionGrid doubles every offset, so cone 0's
	 * far point (-4, 0) lies 8 rows before the player.
	 */
	private final int[][][] cameraRoutes;
	/*
	 * Snake position data
	 */
	public static Bomber snake;

	public static int snakeTileColStart = 0;
	public static int snakeTileRowStart = 0;

	/* ===============================
	 * Board position state
	 * =============================== */

	public static short camX = 0;
	public static short camY = 0;
	/**
	 * Camera offset variables
	 * Camera movement variables
	 * Camera state flag
	 */
	public static short camOffsetX = 0;
	/**
	 * camOffsetX and camOffsetY hold the part of a requested camera move that moveCamera could not
	 * apply because camX or camY hit a clamp. centerCameraOn and the direction helpers zero them
	 * before moving.
	 */
	public static short camOffsetY = 0;
	/**
	 * How far camX and camY may go beyond the map edge. It is 200 after initLevel and on entering
	 * state 7, and 0 from leaving state 7 until the next entry.
	 */
	public static short camBorderOffsetX = 0;
	public static short camBorderOffsetY = 0;
	/**
	 * Screen origin of the board area, added to clips and tile positions. This class only reads
	 * it.
	 */
	public static short displayStartX = 0;
	public static short displayStartY = 0;

	/* ===============================
	 * Display settings
	 * =============================== */

	private static short displayWidth = 240;
	private static short displayHeight = 240;

	/* ===============================
	 * Offscreen board buffer
	 * =============================== */

    /**
     * Buffer size in 20-pixel tiles, with a spare tile on each axis: 240/20+2 = 14 wide, 240/20+2
     * = 14 high.
     */
	/**
	 * Evaluated once at class load with displayWidth 240, giving 240 / 20 + 2 = 14 tiles;
	 * BUFFER_TILE_HEIGHT is 240 / 20 + 2 = 14.
	 */
    /* size of buffered area, number of full tiles needed to cover board */
	public static final int BUFFER_TILE_WIDTH = displayWidth / 20 + 2;
	/**
	 * Both buffer sizes are worked out once, at class initialization, from displayWidth and
	 * displayHeight as set just above: 240 / 20 + 2 = 14 tiles wide and 240 / 20 + 2 = 14 tiles
	 * high. The display fields are not final, so later changes to them do not resize the buffer.
	 */
	public static final int BUFFER_TILE_HEIGHT = displayHeight / 20 + 2;

	/**
	 * A 20-pixel tile gives a buffer of 14 * 20 = 280 by 14 * 20 = 280 pixels.
	 */
    /* size of buffered area in pixels */
	public static final int BUFFER_PIXEL_WIDTH = BUFFER_TILE_WIDTH * 20;
	public static final int BUFFER_PIXEL_HEIGHT = BUFFER_TILE_HEIGHT * 20;

    /* Board Image Buffer */
	public static Image boardImageBuffer = null;
	/**
	 * Graphics for boardImageBuffer. Both are created lazily by updateTileBuffer and dropped
	 * together by releaseTileBuffer.
	 */
	public static GraphicsWrapper boardImageGraphics = null;

	/* ===============================
	 * Board scroll values
	 * =============================== */

    /* scroll offset of the camera inside the buffer and the remaining width/height */
	private int bufferOffsetX = 0;
	private int bufferOffsetY = 0;
	/**
	 * Example: camX 300 gives an offset of 300 % 280 = 20 and a remainder of 260, so the buffer is
	 * drawn once at x -20 and again at x 260.
	 */
	private int bufferRemainX = 0;
	private int bufferRemainY = 0;

    /* saved origin of image buffer, in tiles */
	private short bufferOriginX = (short) -BUFFER_TILE_WIDTH;
	/**
	 * Starting one full buffer before tile 0 makes the first updateTileBuffer call repaint the
	 * whole buffer. initLevel and unloadLevel reset both origins the same way.
	 */
	private short bufferOriginY = (short) -BUFFER_TILE_HEIGHT;

	/* ===============================
	 * Camera movement
	 * =============================== */

	private short camSpeedX = 0;
	/**
	 * Set to plus or minus 96 by the free camera in state 22, which moves 96 >> 3 = 12 pixels per
	 * frame; zero when no direction key is held.
	 */
	private short camSpeedY = 0;

	/**
	 * Camera centre points built by travelCameraTo and consumed one per frame by
	 * updateCameraTravel, starting at travelIndex. It is null when the camera is not traveling.
	 */
	private short[][] camPath = null;

	private int travelIndex = 0;

	/**
	 * True from a travelCameraTo call that built a path until updateCameraTravel uses the last
	 * point. States 5, 11 and 22 and the state 13 entry wait on it.
	 */
	public static boolean camIsTraveling = false;

	/* ===============================
	 * Game state
	 * =============================== */

	// Pending action flag
	private boolean hasPendingAction = false;
	/**
	 * Destination x of the last path travelCameraTo built. Together with animationFrame, which
	 * holds its y, it lets a repeated request for the same target leave the running path alone.
	 */
	private int gameState = 0;
	private int animationFrame = 0;
	/**
	 * Makes the next travelCameraTo rebuild the path even when the target equals the last one. It
	 * is cleared whenever a path is built.
	 */
	private boolean forceRetarget = false;

	/* ===============================
	 * General information
	 * =============================== */

	private static int animationTick = 0;

	// Current Level Index
	public static int currentLevel = 0;
	/**
	 * Arena index from the constructor in gameMode 3. spawnAis uses it to change the first spawn
	 * row's Unit argument: arena 0 to 11, 2 to 12, 3 to 13.
	 */
	public static int currentArenaLevel = 0;

    /**
     * Ancho del nivel en tiles
     */
    /* size in tiles of the current map (public variable) */
	public static int mapWidth = 0;
    /**
     * Largo del nivel en tiles
     */
	//Current Level Height
	public static int mapHeight = 0;

    /* tile layers of current map (public variable) */
	public static byte[][] tileLayer0 = null;
	public static byte[][] tileLayer1 = null;
	public static byte[][] tileLayer2 = null;
	// Per-tile flag layer
	public static byte[][] tileLayerZ = null;
	/**
	 * Per-tile movement flags read by aStarSearch. Bits 0x01, 0x02, 0x04 and 0x08 block a step
	 * between neighbouring tiles, and 0x10 marks an occupied tile.
	 */
	public static byte[][] boundMapData = null;

    /* wall flags per tile used for line of sight (public variable) */
	public static byte[][] visionMapData = null;

	/**
	 * Mirrors the last applyHidingLayer call. While true, the movement overlay and
	 * updateDisplayQueue treat tileLayer2 mats differently.
	 */
	private static boolean hidingActive = false;

	// Active scripting command buffer
	public static int[][] scriptArray;
	// Current script line pointer
	private int scriptIndex = 0;

    /**
     * Bandera de animación en una secuencia scripteada
     */
	// Script running state flag
	public static boolean isScriptActive = false;
	// Script waiting state flag
	private boolean isScriptWaiting = false;

	/**
	 * Holds the gameMode, not a count. 0 is the normal run, 1 to 3 change the scripts in
	 * initLevel, and states 3, 14 and 25 and spawnAis branch on 0, 3 and 4.
	 */
	int alertCounter = 0;
    /**
     *arreglo con los personajes del nivel
     */
	// Array of enemies
    /* array of enemies on the map */
	public static Unit[] AiArray;

    /**
     *arreglo con los objetos del nivel
     */
	// Array of board objects
    /* array of objects on the map */
	public static MapObject[] objectArray;

	/* Internal indices */
	// Control index
	private int activeAiIndex = -1;
	/**
	 * Visible tile window set by refreshView. Despite the names, hudX to cardIndex are rows and
	 * hudY to maxCol are columns; the level 13 overlay loops over them.
	 */
	private int hudX = 0;
	private int hudY = 0;

	private int cardIndex = 0;
	private int maxCol = 0;

	/**
	 * Visible area in pixels from refreshView, widened by one pixel: kills is the top, damageTaken
	 * the bottom, coinsCollected the left and bonusCount the right edge, despite the names. They
	 * are used to cull sprites and markers.
	 */
	private int kills = 0;
	private int damageTaken = 0;

	private int coinsCollected = 0;
	private int bonusCount = 0;

	/* ===============================
	 * Player movement tracking
	 * =============================== */

	public static int offsetX = 0;
	/**
	 * Sub-tile scroll, -(camY % 20), used to place tiles and overlays. It stays 0 while the camera
	 * is within the first tile.
	 */
	public static int offsetY = 0;

	/**
	 * Screen position of the first visible tile column as set by refreshView; lastTileY is the
	 * same for rows.
	 */
	private int lastTileX = 0;
	private int lastTileY = 0;

	/**
	 * Counts frames and wraps past 1000. The icon bob over a covered player uses frameCounter %
	 * 16.
	 */
	private int frameCounter = 0;
	/**
	 * Drives the pulsing circles. It is stepped by 2 modulo 40 on each drawn frame, giving
	 * diameters from 40 down to 2, and is reset to 0 when a target or state changes so the pulse
	 * restarts.
	 */
	private int actionTimer = 0;

	/**
	 * Depth-sorted draw list rebuilt by updateDisplayQueue. It is in ascending frame order, so
	 * earlier entries are drawn first and appear behind later ones.
	 */
	private Vector actionQueue;
	/**
	 * Frame of the current queue head, reset to 10000 before each rebuild. insertByDepth uses it
	 * to put a new smallest entry at the front without scanning.
	 */
	private int defaultDepth = 10000;

	// Flags for sub-transition
	private boolean isExitHandled = false;
	/**
	 * isEnterHandled is set while finishAction runs, and isExitHandled while handleEvent runs.
	 * updateGameLogic switches currentState only on a frame where both end false, so a handler
	 * that returns with its flag still set keeps the transition pending.
	 */
	private boolean isEnterHandled = false;

	// Inter-state state logic vars
	private int subState = 0;
	/**
	 * The state whose case runs. It is normally changed by the transition in updateGameLogic, but
	 * script commands 1 and 6 and their skip paths write it directly.
	 */
	private int currentState = 0;

	/**
	 * The requested next state, despite the name. Any code may set it, and the next
	 * updateGameLogic call performs the switch through the exit and entry handlers.
	 */
	private int aiTurnDelay = 2;
	/**
	 * State saved by script commands 1 and 6 before they force currentState to 2. It is restored
	 * when the camera pan or the wait ends.
	 */
	private int aiCount = 0;

	public boolean missionStarted = false;

	/**
	 * Sorted by ascending flags, so the head acts next. Each actor's layer is set to its 1-based
	 * position when placed.
	 */
	private Vector activeActors; // turn order queue
	public MenuScreen hud = null;
	/**
	 * The first player turn of a level draws six cards and later turns draw two.
	 */
	private boolean isDrawSixPending = true;
	/**
	 * The HUD is painted once before the board on the first drawn frame; after that hud.paint runs
	 * after the board every frame.
	 */
	private boolean hudDirty = true;

	/**
	 * The last constructed board. loadLevel reaches the level resources through it.
	 */
	public static GameBoard instance = null;

	/**
	 * Card id chosen in state 7, despite the name. State 8 reads this card's subtype and cost.
	 */
	private int alertDecayTimer;
    /**
     * Porcentaje de la alerta mostrado; en cada cuadro se acerca a alertCooldown.
     */
	public static int alertPercent = 0;

	/**
	 * Target value that alertPercent eases toward by one step per drawn frame. State 23 lowers it
	 * by three per unit of elapsed cost while no AI sees the player.
	 */
	private static int alertCooldown = 0;
	/**
	 * Latch that makes setAlert(true) play its sound and vibrate only once, until an alert ends
	 * with alertCooldown at 0 or below.
	 */
	private static boolean alertSoundPlayed = false;

	/**
	 * Frames left in a scripted wait set by command 6. While it is positive, updateGameLogic does
	 * nothing else.
	 */
	private int loadProgress = 0;
	/**
	 * Frames left in state 26; handleEvent sets it to 80.
	 */
	private int menuTimer = 0;

	/**
	 * Text built by script command 7 and drawn while state 26 runs.
	 */
	private String currentMessage = "";
	/**
	 * Level 12 countdown in cost units. State 23 subtracts elapsed cost and starts state 28 at 0
	 * or below, and finishAction resets it to 30 after state 28.
	 */
	private int frameDelay = 30;

	/**
	 * Pixel position of the level 12 train drawn with image 34 during state 28. A start x of 140
	 * puts its two hit columns at tiles 7 and 9.
	 */
	private int lastPlayerX = 140;
	private int lastPlayerY = 0;
	/**
	 * True after unloadLevel until a reload. Drawing and HUD updates stop, and the exit handler of
	 * state 3 or the state 4 restart reloads the level when they see it.
	 */
	private boolean boardHidden = false;

	/**
	 * Subdivision depth 4 gives 2^4 = 16 segments. With the end point, that fills all 17 rows of
	 * curvePoints.
	 */
	private int curveDepth = 4;

	private int[][] curvePoints = new int[17][2];
	private int curvePointCount = 0;
	/**
	 * The four Bezier control points of the current projectile path, despite the name.
	 * setCurvePath overwrites all four before subdividing.
	 */
	private int[][] cameraPoints = new int[][] { { 0, 0 }, { 60, 120 }, { 120, 120 }, { 240, 0 } };

	/**
	 * Target tiles for thrown cards as (row, column) pairs, -1 where unused; 24 ints hold 12
	 * tiles. computeVisionGrid fills it, and state 12 moves currentCard between even indices.
	 */
	private int[] cardValues;
	private int currentCard;

	/**
	 * False while state 12 lets the player pick a tile, and true from the throw until the
	 * projectile lands. handleEvent clears it on entry to state 12.
	 */
	private boolean hasAttackResolved;
	/**
	 * Chooses the throw type in state 12, despite the name. True, for subtype 27, gives a flat
	 * explosive kind-27 projectile; false, for subtype 26, gives a kind-25 one arcing 40 pixels
	 * high.
	 */
	private boolean canUndo;

	/**
	 * Card id of a subtype-10 card played in state 8. Ending the turn while it is set gives the
	 * player another turn at once and clears it.
	 */
	private int lastActorIndex;

	/**
	 * Total cost spent this level, despite the name. Command 8 subtracts five score points per
	 * unit.
	 */
	private int damageDealt;

	/**
	 * AIs killed this level, counted in advanceTurn. Each one is worth 300 in the command 8 score.
	 */
	private int collectedTreasureCount;

	/**
	 * Number of times the alarm went from below 100 to full. Each one costs 100 score points.
	 */
	private static int alarmCount = 0;

	/**
	 * Level score from command 8, also added to GameCanvas.playCount.
	 */
	private int chargeTime;
	/**
	 * Rise of the pickup text in pixels. At 40 nothing is shown; a pickup sets it to 0 and each
	 * drawn frame adds one.
	 */
	private int maxCharge;

	/**
	 * Makes the level 17 sound of script command 1 play only once per level.
	 */
	private boolean isBonusTriggered;
	/**
	 * Makes the sound on entering state 4 play only on the first entry per level.
	 */
	private boolean isAiTurn;
	/**
	 * Set by applyLevelUnlocks so its rewards are granted once per level, whichever of state 3 or
	 * the state 18 entry comes first.
	 */
	private boolean helpShown;

	/**
	 * Arena mode maps arenas 0 to 3 onto level 10 and the others onto level 17. instance is set
	 * before loadLevel because loadLevel loads the resource through it, and the display size is
	 * set before initLevel centres the camera.
	 */
	public GameBoard(int viewWidth, int viewHeight, int levelIndex, int gameMode) {
		// One table per level, indexed by currentLevel. Each row is {AI id, value passed to Unit
		// as its fourth argument, x, y, then two more route values}. Rows must be grouped by AI id
		// in ascending order, because spawnAis sizes AiArray from the last row's id.
		this.tileLayers = new byte[][][] { { { 0, 1, 11, 11, 4, -1 } }, { { 0, 1, 11, 11, 4, -1 } },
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
						{ 5, 1, 7, 25, 4, -1 }, { 6, 9, 13, 39, 4, -1 } },
				{ { 0, 4, 9, 13, 4, -1 } },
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
						{ 4, 8, 15, 19, 2, -1 } },
				{ { 0, 5, 9, 11, 4, -1 }, { 1, 7, 9, 7, 4, -1 }, { 2, 6, 9, 15, 4, -1 } } };
		this.spawnData = new byte[][] { { 0, 3, 27, 25, 2, -1 }, { 1, 3, 23, 29, 2, -1 }, { 2, 3, 17, 15, 4, -1 },
				{ 3, 3, 19, 33, 4, -1 }, { 4, 3, 13, 27, 8, -1 }, { 5, 3, 37, 17, 4, -1 } };
		this.objectSpawnData = new int[][][] { { { 5, 15, 91 } }, { { 5, 15, 91 } }, { { 5, 15, 91 } },
				{ { 5, 15, 91 } }, { { 5, 15, 91 } }, { { 5, 15, 91 } },

				{ { 25, 11, 91 }, { 23, 11, 28 }, { 21, 29, 91 }, { 19, 29, 28 }, { 7, 3, 91 }, { 7, 1, 28 },
						{ 23, 1, 32 }, { 5, 21, 32 }, { 17, 29, 32 } },
				{ { 5, 15, 91 }, { 15, 15, 22 }, { 21, 9, 22 }, { 19, 9, 22 }, { 31, 9, 22 }, { 21, 15, 22 },
						{ 23, 27, 23 }, { 11, 15, 32 }, { 29, 13, 32 } },
				{ { 3, 41, 91 }, { 10, 17, 19 }, { 14, 17, 20 }, { 10, 25, 19 }, { 14, 25, 20 }, { 19, 11, 32 },
						{ 23, 37, 32 }, { 13, 39, 32 } },
				{ { 11, 11, 91 }, { 15, 15, 22 }, { 21, 9, 22 }, { 19, 9, 22 }, { 31, 9, 22 }, { 21, 15, 22 },
						{ 23, 27, 23 }, { 7, 31, 32 }, { 27, 51, 32 }, { 11, 3, 32 } },
				{ { 11, 9, 92 }, { 9, 15, 92 }, { 7, 19, 92 }, { 11, 1, 92 }, { 19, 5, 92 }, { 15, 19, 92 },
						{ 25, 5, 92 }, { 23, 23, 92 }, { 27, 23, 32 }, { 27, 1, 32 }, { 7, 1, 32 }, { 7, 23, 32 },
						{ 5, 11, 32 } },
				{ { 27, 17, 91 }, { 15, 15, 22 }, { 21, 9, 22 }, { 19, 9, 22 }, { 31, 9, 22 }, { 21, 15, 22 },
						{ 23, 27, 23 }, { 9, 9, 32 }, { 17, 27, 32 }, { 17, 1, 32 }, { 41, 17, 32 }, { 27, 45, 32 },
						{ 19, 25, 32 } },
				{ { 9, 1, 91 }, { 65, 15, 32 }, { 41, 1, 32 }, { 35, 1, 32 }, { 29, 15, 32 }, { 13, 11, 32 },
						{ 13, 7, 32 }, { 59, 9, 32 }, { 45, 9, 32 } },
				{ { 9, 8, 32 }, { 11, 8, 32 } },
				{ { 11, 7, 21 }, { 9, 7, 21 }, { 15, 7, 22 }, { 19, 23, 22 }, { 21, 17, 23 }, { 21, 21, 10000 },
						{ 15, 21, 10000 }, { 25, 3, 32 }, { 25, 19, 32 }, { 21, 29, 32 }, { 15, 25, 32 },
						{ 9, 23, 32 }, { 7, 13, 32 }, { 15, 7, 32 } },
				{ { 17, 55, 91 }, { 15, 7, 32 }, { 13, 1, 32 }, { 17, 11, 32 }, { 9, 19, 32 }, { 7, 31, 32 },
						{ 21, 33, 32 }, { 5, 43, 32 } },
				{ { 11, 9, 92 } },
				{ null } };
		this.experienceThresholds = new int[] { 0, 0, 0, 0, 0, 0, 5000, 6000, 7000, 8000, 9000, 10000, 12000, 14000,
				16000, 18000, 20000, 30000 };
		// A row whose x and y match a kind-32 object controls whether that object spawns. Column 3
		// is the id looked up in GameCanvas.itemLists.
		this.guardRoutes = new int[][][] { { null }, { null }, { null }, { null }, { null },
				{ null },

				{ { 23, 1, 99, 0 }, { 5, 21, 99, 1 }, { 17, 29, 99, 2 } },
				{ { 11, 15, 99, 0 }, { 29, 13, 99, 1 } },
				{ { 19, 11, 100, 0 }, { 23, 37, 100, 1 }, { 13, 39, 100, 2 } },
				{ { 7, 31, 100, 0 }, { 27, 51, 100, 1 }, { 11, 3, 99, 2 } },
				{ { 27, 23, 101, 0 }, { 27, 1, 99, 1 }, { 7, 1, 100, 2 }, { 7, 23, 101, 3 }, { 5, 11, 101, 4 } },
				{ { 9, 9, 100, 0 }, { 17, 27, 100, 1 }, { 17, 1, 99, 2 }, { 41, 17, 101, 3 }, { 27, 45, 101, 4 },
						{ 19, 25, 101, 5 } },
				{ { 65, 15, 102, 0 }, { 41, 1, 102, 1 }, { 35, 1, 99, 2 }, { 29, 15, 101, 3 }, { 13, 11, 101, 4 },
						{ 13, 7, 100, 5 }, { 59, 9, 102, 6 }, { 45, 9, 100, 7 } },
				{ { 9, 8, 102, 0 }, { 11, 8, 101, 1 } },
				{ { 25, 3, 102, 0 }, { 25, 19, 99, 1 }, { 21, 29, 100, 2 }, { 15, 25, 101, 3 }, { 9, 23, 102, 4 },
						{ 7, 13, 100, 5 }, { 15, 7, 101, 6 } },
				{ { 13, 1, 99, 0 }, { 17, 11, 100, 1 }, { 9, 19, 101, 2 }, { 7, 31, 102, 3 }, { 21, 33, 102, 4 },
						{ 5, 43, 102, 5 } },
				{ null },
				{ null } };
		// Cone 3, for flag 8, has its far point at (0, 4), which becomes eight columns ahead after
		// doubling.
		this.cameraRoutes = new int[][][] { { { -2, -2 }, { -2, -1 }, { -3, -1 }, { -4, 0 }, { -3, 1 }, { -2, 1 },
				{ -2, 2 } }, { { 2, -2 }, { 1, -2 }, { 1, -3 }, { 0, -4 }, { -1, -3 }, { -1, -2 }, { -2, -2 } },
				{ { 2, -2 }, { 2, -1 }, { 3, -1 }, { 4, 0 }, { 3, 1 }, { 2, 1 }, { 2, 2 } },
				{ { 2, 2 }, { 1, 2 }, { 1, 3 }, { 0, 4 }, { -1, 3 }, { -1, 2 }, { -2, 2 } } };
		this.cardValues = new int[24];
		this.currentCard = 0;
		this.hasAttackResolved = false;
		this.canUndo = false;
		this.lastActorIndex = -1;
		this.damageDealt = 0;
		this.collectedTreasureCount = 0;
		this.chargeTime = 0;
		this.maxCharge = 40;
		this.isBonusTriggered = false;
		this.isAiTurn = false;
		this.helpShown = false;
		// Example: arena 2 plays level 10, and spawnAis changes the first AI's Unit argument to
		// 12.
		if (gameMode == 3) {
			currentArenaLevel = levelIndex;
			if (levelIndex < 4) {
				levelIndex = 10;
			} else {
				levelIndex = 17;
			}
		}

		displayWidth = (short) viewWidth;
		displayHeight = (short) viewHeight;
		camIsTraveling = false;
		currentLevel = levelIndex;
		instance = this;
		// The game mode is kept in alertCounter; initLevel stores it again.
		this.alertCounter = gameMode;
		this.loadLevel(levelFileNames[currentLevel]);
		this.initLevel(gameMode);
	}

	/**
	 * Reads an unsigned byte width and height, then five full layers in row-major order: three
	 * tile layers, the height and flag layer tileLayerZ, and the movement flags, which also seed
	 * visionMapData. A read error is printed and leaves the arrays partly filled.
	 */
	public void loadLevel(String fileName) {
		try {
			DataInputStream stream = new DataInputStream(
					instance.getClass().getResourceAsStream(fileName));
			// read() returns 0 to 255, so a map is at most 255 tiles each way. aStarSearch's (y <<
			// 8) + x keys rely on x staying below 256.
			mapWidth = stream.read();
			mapHeight = stream.read();
			tileLayer0 = new byte[mapHeight][mapWidth];
			tileLayer1 = new byte[mapHeight][mapWidth];
			tileLayer2 = new byte[mapHeight][mapWidth];
			tileLayerZ = new byte[mapHeight][mapWidth];
			boundMapData = new byte[mapHeight][mapWidth];
			visionMapData = new byte[mapHeight][mapWidth];

			int row;
			int col;
			for (row = 0; row < mapHeight; ++row) {
				for (col = 0; col < mapWidth; ++col) {
					tileLayer0[row][col] = stream.readByte();
				}
			}

			for (row = 0; row < mapHeight; ++row) {
				for (col = 0; col < mapWidth; ++col) {
					tileLayer1[row][col] = stream.readByte();
				}
			}

			for (row = 0; row < mapHeight; ++row) {
				for (col = 0; col < mapWidth; ++col) {
					tileLayer2[row][col] = stream.readByte();
				}
			}

			for (row = 0; row < mapHeight; ++row) {
				for (col = 0; col < mapWidth; ++col) {
					tileLayerZ[row][col] = stream.readByte();
				}
			}

			for (row = 0; row < mapHeight; ++row) {
				for (col = 0; col < mapWidth; ++col) {
					boundMapData[row][col] = stream.readByte();
					// The vision copy is taken here, before the level 13 patch below, so that
					// patch affects movement and not sight.
					visionMapData[row][col] = boundMapData[row][col];
				}
			}

			// Level 13 marks four cells as occupied for pathfinding with the 0x10 bit.
			if (currentLevel == 13) {
				boundMapData[41][6] = 16;
				boundMapData[41][8] = 16;
				boundMapData[7][6] = 16;
				boundMapData[7][8] = 16;
			}

			stream.close();

			// Every tile whose tileLayerZ low nibble is 15 opens sight on its four neighbours by
			// zeroing all their wall bits.
			for (row = 0; row < mapHeight; ++row) {
				for (col = 0; col < mapWidth; ++col) {
					if ((tileLayerZ[row][col] & 15) == 15) {
						visionMapData[row - 1][col] = 0;
						visionMapData[row + 1][col] = 0;
						visionMapData[row][col + 1] = 0;
						visionMapData[row][col - 1] = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Order matters here. The turn queue must exist before spawnAis appends to it, AiArray and
	 * objectArray must exist before refreshView walks them, and the buffer origins are reset so
	 * the first refresh repaints everything.
	 */
	public void initLevel(int gameMode) {
		this.hud = new MenuScreen();
		this.hud.loadLayout();
		this.actionQueue = new Vector();
		this.collectedItems = new Vector();
		this.isDrawSixPending = true;
		this.isAiTurn = false;
		this.isBonusTriggered = false;
		this.helpShown = false;
		// The player is the first entry of the queue, with layer 1.
		snake = new Bomber(levelParams[currentLevel][0], levelParams[currentLevel][1], levelParams[currentLevel][0],
				levelParams[currentLevel][2], levelParams[currentLevel][3]);
		this.activeActors = new Vector();
		this.activeActors.addElement(snake);
		snake.layer = this.activeActors.size();
		this.alertCounter = gameMode;
		// scriptArray is the level's aiRoutes table itself, so every edit below and in
		// checkScriptTrigger changes that table.
		scriptArray = aiRoutes[currentLevel];
		int index;
		int next;
		// Modes 0 and 4 run the script from row 1. Mode 1 starts at the first command-0 row, makes
		// it show entry 49, and sets the entry of every later command-0 row to -1, which
		// runScriptCommand skips.
		if (gameMode != 2 && gameMode != 3) {
			if (gameMode == 1) {
				// Mode 1 sets row 0 to 1, so checkScriptTrigger sends play to state 4 whenever an
				// AI chases.
				scriptArray[0][0] = 1;

				// Finds the first row after row 0 with command 0; the scan expects one to exist.
				for (index = 1; scriptArray[index][4] != 0; ++index) {
					;
				}

				scriptArray[index][5] = 49;
				this.scriptIndex = index;

				for (next = index + 1; next < scriptArray.length; ++next) {
					if (scriptArray[next][4] == 0) {
						scriptArray[next][5] = -1;
					}
				}
			} else {
				this.scriptIndex = 1;
			}
		} else {
			// Modes 2 and 3 end the level when every AI is dead (row 0 mode 2). The first
			// command-5 row gets -1 bounds so its zone no longer ends the level, and the row
			// before the first command-7 row becomes a command-0 row showing entry 50, where the
			// script starts.
			scriptArray[0][0] = 2;
			for (index = 1; scriptArray[index][4] != 5; ++index) {
				;
			}

			scriptArray[index][0] = -1;
			scriptArray[index][1] = -1;
			scriptArray[index][2] = -1;
			scriptArray[index][3] = -1;

			for (index = 1; scriptArray[index][4] != 7; ++index) {
				;
			}

			// Example: level 0's first command-7 row is row 5, so row 4, a camera pan, becomes
			// {21, 3, 21, 3, 0, 50, 3} and scriptIndex starts at 4.
			--index;
			scriptArray[index][5] = 50;
			scriptArray[index][4] = 0;
			// Level 7 also disables the zone of the row two past the new start.
			if (currentLevel == 7) {
				scriptArray[index + 2][0] = -1;
				scriptArray[index + 2][1] = -1;
				scriptArray[index + 2][2] = -1;
				scriptArray[index + 2][3] = -1;
			}

			this.scriptIndex = index;
		}

		this.spawnAis(tileLayers[currentLevel]);
		// Slot 0 holds the projectile, slots 1 to 4 hold objects placed by subtype-25 cards, and
		// spawned objects start at slot 5.
		int objectCount = 0;
		if (this.objectSpawnData[currentLevel][0] != null) {
			objectCount = this.objectSpawnData[currentLevel].length;
		}

		// Example: nine spawn rows give 9 + 1 + 4 = 14 slots.
		objectArray = new MapObject[objectCount + 1 + 4];

		// The loop bound of 5 clears slots 0 to 4.
		for (index = 0; index < 5; ++index) {
			objectArray[index] = null;
		}

		for (index = 0; index < objectCount; ++index) {
			switch (this.objectSpawnData[currentLevel][index][2]) {
				case 32:
					// Kind-32 objects only exist on levels with pickup rows, so currentLevel - 6
					// is only evaluated from level 6 on. Once GameCanvas.itemLists for the level
					// holds more than its count entry, only pickups whose index is not found from
					// position 1 on are created; with nothing recorded, all are created.
					if (this.guardRoutes[currentLevel][0] != null) {
						if (GameCanvas.itemLists[currentLevel - 6].size() > 1) {
							for (next = 0; next < this.guardRoutes[currentLevel].length; ++next) {
								if (this.guardRoutes[currentLevel][next][0] == this.objectSpawnData[currentLevel][index][0]
										&& this.guardRoutes[currentLevel][next][1] == this.objectSpawnData[currentLevel][index][1]
										&& GameCanvas.itemLists[currentLevel - 6].indexOf(
										new Integer(this.guardRoutes[currentLevel][next][3]), 1) == -1) {
									objectArray[index + 5] = new MapObject(
											this.objectSpawnData[currentLevel][index][0],
											this.objectSpawnData[currentLevel][index][1],
											this.objectSpawnData[currentLevel][index][2]);
								}
							}
						} else {
							objectArray[index + 5] = new MapObject(this.objectSpawnData[currentLevel][index][0],
									this.objectSpawnData[currentLevel][index][1],
									this.objectSpawnData[currentLevel][index][2]);
						}
					}
					break;
				default:
					objectArray[index + 5] = new MapObject(this.objectSpawnData[currentLevel][index][0],
							this.objectSpawnData[currentLevel][index][1],
							this.objectSpawnData[currentLevel][index][2]);
			}
		}

		// Origins one buffer before tile 0 force a full repaint on the first updateTileBuffer
		// call.
		this.bufferOriginX = (short) (-BUFFER_TILE_WIDTH);
		this.bufferOriginY = (short) (-BUFFER_TILE_HEIGHT);
		hidingActive = false;
		// The camera may run 200 pixels past the map while it centres on the player.
		camBorderOffsetX = 200;
		camBorderOffsetY = 200;
		this.centerCameraOn(snake.worldX, snake.worldY);
		snake.syncDrawPosition();
		this.refreshView();
		this.updateSnakeHiding();
		// HUD slots are sized to AiArray, so the HUD must be reloaded whenever AiArray is
		// replaced, as script command 9 does.
		this.hud.allocateSlots(AiArray.length);
		this.hud.loadUnit(snake);
		this.hud.loadUnits(AiArray);
		snake.owner.shuffle();
	}

	/**
	 * Builds AiArray from rows {id, Unit argument, x, y, route value, route value}. Rows of one id
	 * must be consecutive, and the last row's id sizes the array. Each group's rows become that
	 * Unit's route of {x, y, value, value}.
	 */
	private void spawnAis(byte[][] spawns) {
		// Example: level 6's last row has id 4, so AiArray gets five slots.
		AiArray = new Unit[spawns[spawns.length - 1][0] + 1];
		int aiType;
		// Arena mode rewrites the first row's Unit argument by arena index; arena 1 keeps the
		// table value.
		if (this.alertCounter == 3) {
			switch (currentArenaLevel) {
				case 0:
					spawns[0][1] = 11;
					break;
				case 1:
				default:
					break;
				case 2:
					spawns[0][1] = 12;
					break;
				case 3:
					spawns[0][1] = 13;
			}
		}

		for (int index = 0; index < spawns.length; ++index) {
			// Only the first row of each id builds a Unit; later rows of the same id find the slot
			// already filled.
			if (AiArray[spawns[index][0]] == null) {
				aiType = spawns[index][0];
				int count = 0;

				// count the consecutive route entries that belong to this AI
				for (int scan = index; scan < spawns.length && aiType == spawns[scan][0]; ++count) {
					++scan;
				}

				// Example: level 6 id 0 has two rows, so its route holds {23, 5, 2, 1} and {23, 9,
				// 4, 1}.
				int[][] route = new int[count][4];

				for (int entry = index; entry < index + count; ++entry) {
					route[entry - index][0] = spawns[entry][2];
					route[entry - index][1] = spawns[entry][3];
					route[entry - index][2] = spawns[entry][4];
					route[entry - index][3] = spawns[entry][5];
				}

				AiArray[spawns[index][0]] = new Unit(spawns[index][2], spawns[index][3], spawns[index][2], spawns[index][1], route, spawns[index][0]);
				// Types 6, 7 and 9 get no place in the turn queue. Every other Unit is appended,
				// with layer set to its 1-based position.
				if (AiArray[spawns[index][0]].unitType != 6 && AiArray[spawns[index][0]].unitType != 7 && AiArray[spawns[index][0]].unitType != 9) {
					this.activeActors.addElement(AiArray[spawns[index][0]]);
					AiArray[spawns[index][0]].layer = this.activeActors.size();
				}
			}
		}

	}

    public void unloadLevel() {
    	this.hud.clearStats();
    	this.collectedItems = null;
        snake.owner.shuffle();
		hud = null;
		actionQueue = null;
		tileLayer0 = null;
		tileLayer1 = null;
		tileLayer2 = null;
		tileLayerZ = null;
		boundMapData = null;
		this.snake = null;
		activeActors = null;
		for(int i=0; i<AiArray.length; i++) {
			AiArray[i] = null;
		}
		AiArray = null;
		
		for(int i=0; i<objectArray.length; i++) {
			objectArray[i] = null;
		}
		objectArray = null;
		
		alertPercent = 0;
		alertCooldown = 0;
		camPath = null;
		camIsTraveling = false;
		bufferOriginX = (short) -BUFFER_TILE_WIDTH;
		bufferOriginY = (short) -BUFFER_TILE_HEIGHT;
				
		damageDealt = 0;
		collectedTreasureCount = 0;
		alarmCount = 0;
		chargeTime = 0;
		loadProgress = 0;
		isScriptActive = false;
		boardHidden = true;
		GraphicsWrapper.collectGarbage();
    }
    
    
    public void updateDisplayGameboard(GraphicsWrapper graphicsEngine) {
        if(boardHidden)
            return;
        if( currentState==29 ) {
            this.hud.paint(graphicsEngine);
            return ;
        }
        if(hudDirty) {
            this.hud.paint(graphicsEngine);
            this.hudDirty = false;
        }
        do {
            if( aiTurnDelay==27 ) {
                graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
                this.hud.paint(graphicsEngine);
                break;
            }

            if( camY < 0 && camX <0) {
            	graphicsEngine.setClip(displayStartX - camX, displayStartY - camY, displayWidth + camX , displayHeight + camY );
            }
            else if ( camX < 0){
            	graphicsEngine.setClip(displayStartX - camX, displayStartY, displayWidth + camX , displayHeight);
            }
            else if ( camY < 0){
            	graphicsEngine.setClip(displayStartX, displayStartY - camY, displayWidth , displayHeight + camY);
            }
            else {
            	graphicsEngine.setClip(displayStartX, displayStartY, displayWidth , displayHeight);
            }
            
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(-bufferOffsetX),
            		(-bufferOffsetY) );
            
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(-bufferOffsetX),
            		(bufferRemainY) );
            
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(bufferRemainX),
            		(-bufferOffsetY) );
            
            graphicsEngine.drawImage(
            		boardImageBuffer, 
            		(bufferRemainX),
            		(bufferRemainY) );
            
            graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
            
            if(camX<0) {
            	graphicsEngine.setColor(0); // negro
            	graphicsEngine.fillRect( displayStartX,  displayStartY, -camX, displayHeight);
            }
            if(camY<0) {
            	graphicsEngine.setColor(0); // negro
            	graphicsEngine.fillRect( displayStartX, displayStartY, displayWidth, -camY);
            }
            
            // Nivel 13: los tiles de tileLayer0 con indice >= 20 se dibujan encima del buffer
            do {
            	if(currentLevel != 13) break;
            	
            	if( (animationTick+=10)>=Integer.MAX_VALUE)
            		animationTick=0;
            	
            	int pixelY=lastTileY; 
            	for(int i=hudX; i<=cardIndex; i++) {
            		int pixelX=lastTileX;
            		for(int j=hudY; j<=maxCol; j++) {
            			if( i>=0 && j>=0 && i<mapHeight && j<mapWidth
            					&& tileLayer0[i][j]!=-1 && tileLayer0[i][j]>=20 )
            				drawTile(graphicsEngine, tileLayer0[i][j], pixelX+offsetX, pixelY+offsetY );
            			pixelX+= 20;
            		}
            		pixelY+= 20;
            	}
            } while(false);
            
            for(int loopIndex = 0; loopIndex < actionQueue.size(); loopIndex++) {
                ((Sprite)actionQueue.elementAt(loopIndex)).update(graphicsEngine);
            }

            int baseCol;
            int baseRow;
            int boardRow;
            int boardCol;
            int drawX;
            int drawY;
            
            // Area de movimiento de snake, primera pasada: celdas no tapadas, antes de los sprites
            do {
                if( currentState!=13 && (currentState!=22 || subState!=13)  )
                    break;
                baseCol = snake.anchorY - (   ( snake.visited.length>>1)<<1 );
                baseRow = snake.anchorX - (   ( snake.visited.length>>1)<<1 );

                graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
                
                /// Cada celda de snake.moveArray cubre 2x2 tiles
                for( int i =0; i< snake.visited.length; i++) {
                	for( int j =0; j<snake.visited[i].length; j++) {
                		if(snake.visited[i][j][0] <= -2) continue;
                		boardRow =  (i<<1) + snake.gridOffsetX + 1;
                		boardCol = (j<<1) + snake.gridOffsetY;
                		
                		drawX = ( (j<<1) + baseCol) * 20 - camX - offsetX;
                		drawY = ( (i<<1) + baseRow - 1) * 20 - camY - offsetY;
                		
                		if( (Bomber.requestedState==6 || Bomber.requestedState==7) && boardRow==snake.gridX && boardCol==snake.gridY )
                			graphicsEngine.setColor(0x0DEFF1);
                		else if( boardRow ==snake.savedGridX && boardCol==snake.savedGridY )
                			graphicsEngine.setColor(0xFFFFFF);
                		else if(snake.visited[i][j][0]==-1)
                			graphicsEngine.setColor(0x444444);
                		else
                			graphicsEngine.setColor(0xEEF10D);
                		
                		do {
                			if( (tileLayer2[boardRow][boardCol]!=-1 && hidingActive==false) || (tileLayer1[boardRow][boardCol]!=-1 && tileLayer1[boardRow][boardCol+1]!=-1) )
                				break;
                			
                			int k=0;
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY + 20,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX + offsetX + 3+k,
                						drawY + offsetY + 3+k,
                						33 -k*2,
                						33 -k*2
                					);
                				k++;
                			}
                		} while(false);
                		
                		do {
                			if( (tileLayer2[boardRow-1][boardCol]!=-1 && hidingActive==false) || (tileLayer1[boardRow-1][boardCol]!=-1 && tileLayer1[boardRow-1][boardCol+1]!=-1) )
                				break;
                			
                			int k=0;
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX+offsetX + 3+k,
                						drawY+offsetY + 3+k,
                						33-k*2,
                						33-k*2
                					);
                				k++;
                			}
                		} while(false);
                	}
                }
            }while(false);
            
            graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
            
            if( objectArray[0]!=null ) {
                insertByDepth(objectArray[0]);
                refillDisplayQueue(objectArray[0]);
            }
            
            for( int loopIndex = 0; loopIndex < actionQueue.size(); loopIndex ++) {
                ((Sprite) actionQueue.elementAt(loopIndex)).draw(graphicsEngine);
            }
            
            // Segunda pasada: celdas tapadas por muros, encima de los sprites
            do {
            	if( currentState!=13 && (currentState!=22 || subState!=13) )
                    break;
            	
            	graphicsEngine.setClip(displayStartX, displayStartY, displayWidth, displayHeight);
                graphicsEngine.setStrokeStyle(1);
                baseCol = snake.anchorY - ( ( snake.visited.length>>1)<<1 );
                baseRow = snake.anchorX - ( (snake.visited.length>>1)<<1 );
                
                for( int i =0; i< snake.visited.length; i++) {
                	for( int j =0; j<snake.visited[i].length; j++) {
                		if(snake.visited[i][j][0] <= -2) continue;
                		boardRow =  (i<<1) + snake.gridOffsetX + 1;
                		boardCol = (j<<1) + snake.gridOffsetY;
                		
                		drawX = ( (j<<1) + baseCol) * 20 - camX - offsetX;
                		drawY = ( (i<<1) + baseRow - 1) * 20 - camY - offsetY;
                		
                		if( (Bomber.requestedState==6 || Bomber.requestedState==7) && boardRow==snake.gridX && boardCol==snake.gridY )
                			graphicsEngine.setColor(0x0DEFF1);
                		else if( boardRow ==snake.savedGridX && boardCol==snake.savedGridY )
                			graphicsEngine.setColor(0xFFFFFF);
                		else if(snake.visited[i][j][0]==-1)
                			graphicsEngine.setColor(0x444444);
                		else
                			graphicsEngine.setColor(0xEEF10D);
                		
                		do {
                			if( (tileLayer2[boardRow][boardCol]==-1 || hidingActive) && (tileLayer1[boardRow][boardCol]==-1 || tileLayer1[boardRow][boardCol+1]==-1) )
                				break;
                			
                			int k=0;
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY + 20,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX + offsetX + 3+k,
                						drawY + offsetY + 3+k,
                						33 -k*2,
                						33 -k*2
                					);
                				k++;
                			}
                		} while(false);
                		
                		do {
                			if( (tileLayer2[boardRow-1][boardCol]==-1 || hidingActive) && (tileLayer1[boardRow-1][boardCol]==-1 || tileLayer1[boardRow-1][boardCol+1]==-1) )
                				break;
                			
                			int k=0;
                			while( k<2 ) {
                				graphicsEngine.setClip(
                                		drawX+offsetX, 
                                		drawY + offsetY,
                                		40,
                                		20);
                				
                				graphicsEngine.drawRect(
                						drawX+offsetX + 3+k,
                						drawY+offsetY + 3+k,
                						33-k*2,
                						33-k*2
                					);
                				k++;
                			}
                		} while(false);
                	}
                }
                
                graphicsEngine.setStrokeStyle(0);
                
            }while(false);

            // Campo de vision de los enemigos visibles
            do {
            	if( currentState!=22 )  break;
        
                graphicsEngine.setClip(0, 0, 240, 320);
                graphicsEngine.setColor(0x5A43E8);
                graphicsEngine.setStrokeStyle(1);
                
                for( int i=0; i<AiArray.length; i++) {
                	if( currentLevel == 17 && i>0 )
                		break;
                	 
                	if( !AiArray[i].alive || AiArray[i].command==3 || AiArray[i].command==4 || AiArray[i].command==0) {
                		continue;
                	}
                	
                	if( AiArray[i].worldX< coinsCollected -AiArray[i].areaX || AiArray[i].worldX>bonusCount+AiArray[i].areaWidth ||    AiArray[i].worldY< kills - AiArray[i].areaHeight  || AiArray[i].worldY>damageTaken+AiArray[i].areaY ) {
                		continue;
                	}
                	for( int j=0; j<AiArray[i].reachableTiles.length; j+=2 ) {
                		if( AiArray[i].reachableTiles[j]<=-1  )
                			continue;
                		
                		if( (tileLayer1[ AiArray[i].reachableTiles[j]-1 ][ AiArray[i].reachableTiles[j+1]]==-1 &&  tileLayer2[ AiArray[i].reachableTiles[j]-1 ][ AiArray[i].reachableTiles[j+1]]==-1 ) || (tileLayer1[ AiArray[i].reachableTiles[j] ][ AiArray[i].reachableTiles[j+1]+1]==-1 && tileLayer2[ AiArray[i].reachableTiles[j] ][ AiArray[i].reachableTiles[j+1]+1]==-1 )) {
                			graphicsEngine.fillRect(
                					AiArray[i].reachableTiles[j+1] * 20 - camX + 20-4,
                					(AiArray[i].reachableTiles[j]-1) * 20 - camY + 20-4,
                					9,
                					9
                			);
                		}
                		else {
                			graphicsEngine.drawRect(
                					AiArray[i].reachableTiles[j+1] * 20 - camX + 20-4,
                					(AiArray[i].reachableTiles[j]-1) * 20 - camY + 20-4,
                					9,
                					9
                			);
                		}
                	}
                }
                
                graphicsEngine.setStrokeStyle(0);
            } while(false);
            
            do {
            	if( currentState!=12 || this.hasAttackResolved == true )
            		break;
                	graphicsEngine.setClip(0, 0, 240, 320);
                    graphicsEngine.setStrokeStyle(1);
                    
                    for( int i=0; i<cardValues.length; i+=2) {
                    	if (i == currentCard)
                    		graphicsEngine.setColor(0xFF8000);
                    	else
                    		graphicsEngine.setColor(0xFF0000);
                    		
                    	if( cardValues[i]<=-1)
                    		continue;
                    	if( (tileLayer1[ cardValues[i]-1 ][ cardValues[i+1]]==-1 &&  tileLayer2[ cardValues[i]-1 ][ cardValues[i+1]]==-1 ) || (tileLayer1[ cardValues[i] ][ cardValues[i+1]+1]==-1 && tileLayer2[ cardValues[i] ][ cardValues[i+1]+1]==-1 )) {
                    		graphicsEngine.fillRect(
                    				cardValues[i+1] * 20 - camX + 20-4,
                    				(cardValues[i]-1) * 20 - camY + 20-4,
                    				9,
                    				9
                    		);
                    	}
                    	else {
                    		graphicsEngine.drawRect(
                    				cardValues[i+1] * 20 - camX + 20-4,
                    				(cardValues[i]-1) * 20 - camY + 20-4,
                    				9,
                    				9
                    		);
                    	}
                    }
                    graphicsEngine.setStrokeStyle(0);
            } while (false);
            
            do {
                /**
                 * Marca pulsante sobre los enemigos visibles que se pueden tomar como objetivo
                 */
            	if( currentState!=13 && currentState!=14 && currentState!=22)
            		break;
            	
            	graphicsEngine.setClip(0, 0,240, 320);
           	
            	actionTimer += 2;
            	actionTimer %= 40;
            	
            	for(int i=0; i<AiArray.length; i++) {
            		if( !AiArray[i].alive || AiArray[i].worldX<coinsCollected || AiArray[i].worldX>bonusCount || AiArray[i].worldY< kills || AiArray[i].worldY>damageTaken || AiArray[i].selectionLocked==false )
            			continue;
            		int j = 40 - actionTimer;
            		graphicsEngine.setColor(0xFF8000);
            		graphicsEngine.drawCircle(
            				(AiArray[i].worldX + 20 )- camX - (j>>1) ,
            				AiArray[i].worldY  - camY - (j>>1) ,
            				(j) ,
            				(j) ,
            				0,
            				 360);
            		
            		graphicsEngine.fillCircle(
            				AiArray[i].worldX + 20 - camX - 5,
            				AiArray[i].worldY - camY - 5,
            				10,
            				10,
            				0,
            				360
            			);
            	}
            	
            } while(false);
            
            do {
            /// Flechas de direccion alrededor de snake; la de facingDirection se resalta
            	if( currentState!=14 || Bomber.currentState==2 || snake.attacking==true)
            		break;
            	
            	int cursorHeight = GameCanvas.imageHeights[36]/2;
            	int cursorWidth = GameCanvas.imageWidths[36]/4;
            	int cursorX =
            		snake.worldX + 20 - cursorWidth/2 - camX ;
            	int heightOffset =
            		snake.worldY - 25  - cursorHeight/2 - camY ;
            	
            	for(int direction=0; direction<4; direction++) {
            		int highlight=0;
            		if( (1<<direction) == snake.direction)
            			highlight=1;
            		switch(direction) {
            			case 0:
            				graphicsEngine.setClip( cursorX, heightOffset-0xf, cursorWidth, cursorHeight);
			    			graphicsEngine.drawImage(
			    					GameCanvas.images[36],
			    			        cursorX,
			    			        heightOffset-0xf - (cursorHeight*highlight)
			    			);	
            			break;
            			case 1:
            				graphicsEngine.setClip(cursorX - 0xf, heightOffset, cursorWidth, cursorHeight);
            				graphicsEngine.drawImage(
			    					GameCanvas.images[36],
			    			        cursorX - 0xf - (cursorWidth*direction),
			    			        heightOffset - (cursorHeight*highlight)
			    					);
            			break;
            			case 2:
            				graphicsEngine.setClip(cursorX, heightOffset+0xf, cursorWidth, cursorHeight);
			    			graphicsEngine.drawImage(
			    					GameCanvas.images[36],
			    			        cursorX - (cursorWidth*direction),
			    			        heightOffset + 0xf - (cursorHeight*highlight)
			    			);
            			break;
            			case 3:
            				graphicsEngine.setClip(cursorX+0xf,heightOffset, cursorWidth, cursorHeight);
            				graphicsEngine.drawImage(
			    					GameCanvas.images[36],
			    			        cursorX+0xf -(cursorWidth*direction),
			    			        heightOffset - (cursorHeight*highlight)
			    			);
            			break;
            			default:
            			break;
            		}
            	}
            	
            } while(false);
            
            do {
            /// Cursor sobre el objetivo actual del ataque (objeto o AI)
            	if( currentState!=11 || snake.actionDone )
            	{
            		hud.waiting = false;
            		break;
            	}
            	hud.waiting = true;
            	actionTimer += 2;
            	actionTimer %= 40;
            	
            	int k=actionTimer;
            	k = 40 - k;
            	
            	graphicsEngine.setClip(0, 0, 240, 320);
	            graphicsEngine.setColor(0xFF8000);
	            
	            int targetX;
	            int targetY;
				if( snake.idle == true) {
					targetX = objectArray[ snake.slotSnapshotAux[ snake.targetItem] ].worldX; 
					targetY = objectArray[ snake.slotSnapshotAux[ snake.targetItem] ].worldY; 
				}else {
					targetX = AiArray[ snake.slotSnapshot[ snake.targetItem] ].worldX;
					targetY = AiArray[ snake.slotSnapshot[ snake.targetItem] ].worldY;
				}
				graphicsEngine.fillCircle(
						targetX + 20 - camX - 5,
						targetY - camY - 5,
						10,
						10,
						0,360
				);
				graphicsEngine.drawCircle(
						targetX + 20 - camX - (k>>1),
						targetY - camY - (k>>1),
						k,
						k,
						0, 360
				);		
            } while (false);
            
            do {
                if( currentLevel==12 && currentState==28) {
                	int k = lastPlayerX - camX;
                	int l = lastPlayerY - camY;
                	
                	graphicsEngine.setClip(k, l, GameCanvas.imageWidths[34], GameCanvas.imageHeights[34]);
                	graphicsEngine.drawImage(GameCanvas.images[34], k, l);
                }
                
                for(int i=0; i<AiArray.length; i++) {
                	if(AiArray[i].alive==false) 
                		continue;
                	int k=  AiArray[i].worldX + 10 - camX;
                	int l=  AiArray[i].worldY - 30 - GameCanvas.imageHeights[29] - camY;
                	
                	if( AiArray[i].selectable==true ) {
                    	if(AiArray[i].chasingPlayer) {
                    		graphicsEngine.setClip(k, l, GameCanvas.imageWidths[29]/2, GameCanvas.imageHeights[29]);
                            graphicsEngine.drawImage(
                    			GameCanvas.images[29],
                    			k -  (GameCanvas.imageWidths[29]/2),
                    			l
                    		);
                		}
                		else if ( AiArray[i].fleeing  ) {
                			graphicsEngine.setClip(k, l, GameCanvas.imageWidths[29]/2, GameCanvas.imageHeights[29]);
                            graphicsEngine.drawImage(
                    			GameCanvas.images[29],
                    			k,
                    			l
                    		);
                		}
                    }
                	k+= 10;
                	l=  AiArray[i].worldY - 30 - GameCanvas.imageHeights[30] - camY;
                	
                	if( AiArray[i].command!=-1) {
                		graphicsEngine.setClip(k, l, GameCanvas.imageWidths[30]/5, GameCanvas.imageHeights[30]);
	            		graphicsEngine.drawImage(
			    			GameCanvas.images[30],
			    			k - ( (GameCanvas.imageWidths[30]/5) * AiArray[i].command),
			    			l
			    		);
                	}
                	if( AiArray[i].hitTimer<40) {
                		GameCanvas.textRenderer.spacing = 1;
                		if( AiArray[i].damageDealt<0)
                			GameCanvas.textRenderer.drawText(
            					graphicsEngine,
            					13,
            					Integer.toString(-AiArray[i].damageDealt),
        						AiArray[i].worldX - camX, 
        						AiArray[i].worldY - camY - AiArray[i].hitTimer,
        						41
            				);
                		else 
                			GameCanvas.textRenderer.drawText(
                					graphicsEngine,
                					14,
                					Integer.toString(AiArray[i].damageDealt),
            						AiArray[i].worldX - camX, 
            						AiArray[i].worldY - camY - AiArray[i].hitTimer,
            						41
                				);
                		GameCanvas.textRenderer.resetSpacing();
                		AiArray[i].hitTimer++;
                	}
                }
                
                if(snake.damageTimer<40) {
            		GameCanvas.textRenderer.spacing = 1;
            		if( snake.pendingDamage<0)
            			GameCanvas.textRenderer.drawText(
        					graphicsEngine,
        					13,
        					Integer.toString(-snake.pendingDamage),
    						snake.worldX - camX, 
    						snake.worldY - camY - snake.damageTimer,
    						41
        				);
            		else 
            			GameCanvas.textRenderer.drawText(
            					graphicsEngine,
            					14,
            					Integer.toString(snake.pendingDamage),
        						snake.worldX - camX, 
        						snake.worldY - camY - snake.damageTimer,
        						41
            				);
            		GameCanvas.textRenderer.resetSpacing();
            		snake.damageTimer++;
            	}
                
                if( maxCharge<40) {
                	GameCanvas.textRenderer.spacing = 1;
                	int anchor = 37;
                	if( snake.worldX - camX < 120)
                		anchor = 35;
                	GameCanvas.textRenderer.drawText(
                			graphicsEngine,
                			7,
            				itemMessage,
            				snake.worldX  - camX,
            				snake.worldY  - camY - maxCharge,
            				anchor 
            		);
                	GameCanvas.textRenderer.resetSpacing();
                	maxCharge++;
                }
                
                // Icono que sube y baja sobre snake cuando esta detras de tileLayer1
                if(  tileLayer1[snake.gridX][snake.gridY]!=-1 && tileLayer1[snake.gridX][snake.gridY+1]!=-1  && actionQueue.contains(snake) ) {
                	int iconHeight= GameCanvas.imageHeights[31];
                	int iconWidth= GameCanvas.imageWidths[31];
                	int k =  snake.worldX + 20 - (iconWidth/2) - camX;
                	int l =  snake.worldY - 30 - (iconHeight) - camY;
                	
                	int j;
                	// Folds frameCounter%16 into a triangle 0..8..0 and halves it, giving a 0-4
                	// pixel bob. Example: 12 becomes 16-12 = 4, then 2.
                	if( (j=frameCounter%16) >8) {
        				j = 16 - j;
        			}
                	j = j /2;
        			
                	graphicsEngine.setClip( k , l-j , iconWidth , iconHeight );
                	graphicsEngine.drawImage(
                			GameCanvas.images[31],
	    			        k,
	    			        l-j
	    			);	
                }
            }while(false);

            if( currentState==7) {
                hud.holdKey();
            }
            this.hud.paint(graphicsEngine);
            if(alertPercent>0) {
            	if( alertPercent > alertCooldown)
            		alertPercent--;
            	else if ( alertPercent < alertCooldown)
            		alertPercent++;
            	hud.drawProgressBar(alertPercent);
            }
            
            if(currentState==26) {
            	hud.drawMessage(currentMessage);
            }
        } while(false);
    }
    
    
    private void insertByDepth(Sprite actor) {
        int depth;
        if ((depth = actor.frame) <= defaultDepth) {
            actionQueue.insertElementAt(actor, 0);
            defaultDepth = depth;
            return;
        }
        
        int j;
        for (j = 0; j < actionQueue.size(); j++) {
            if (depth <= ((Sprite) actionQueue.elementAt(j)).frame) {
                actionQueue.insertElementAt(actor, j);
                break;
            }
        }

        if (j == actionQueue.size()) {
            actionQueue.addElement(actor);
        }
    }

	public void updateGameLogic(int keyState) {

		frameCounter++;
		if (frameCounter > 1000) {
			frameCounter = 0;
		}

		if (isScriptActive) {
			checkScriptTrigger();
		}

		if (loadProgress > 0) {
			if ((keyState & 0x100) != 0) {
				currentState = aiCount;
				loadProgress = 0;
			}
			loadProgress--;
			return;
		}

		if (objectArray != null) {
			for (int k = 0; k < objectArray.length; k++) {
				if (objectArray[k] != null) {
					if (objectArray[k].dead) {
						if (!objectArray[k].sprite.isActive()) {
							switch (objectArray[k].spriteIndex) {
							case 92: {
								objectArray[k].sprite.startLoop(1, 0);
								break;
							}
							default: {
								objectArray[k].sprite.startLoop(0, 0);
								break;
							}
							}
						} else if (objectArray[k].sprite.atEnd()){
							objectArray[k].dead = false;
							objectArray[k].visible = false;
						}
						objectArray[k].update();
					}
				}
			}
		}

		if (hasPendingAction && aiCount != 2 ) {
			if ((keyState & 0x100) != 0) {
				currentState = aiCount;
				hasPendingAction = false;
			}
			
			updateCameraTravel();

			if(!hasPendingAction){
				currentState = aiCount;
			}
			return;
		}

		if (aiTurnDelay != currentState) {
			if (!isExitHandled) {
				finishAction(currentState);
			}
			if (!isEnterHandled) {
				handleEvent(aiTurnDelay);
			}
			if (!isExitHandled && !isEnterHandled) {
				subState = currentState;
				currentState = aiTurnDelay;
			}
			GameCanvas.clearKeyBits();
			keyState = 0;
		}

		if (aiTurnDelay == currentState) {
			switch (currentState) {
			case 1: { // Info window
				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {

					hud.nextEntry();
					if (hud.isEntriesDone()) {
						if (subState == 14) {
							if (snake.cooldown == 0
									|| snake.owner.handSize() == 0) {
								aiTurnDelay = 15;
							} else {
								aiTurnDelay = 7;
							}
						} else {
							aiTurnDelay = subState;
						}
					}
					GameCanvas.clearKeyBits();
				} else if ((keyState & 0x100) != 0) {
					hud.finishEntries();
					if (subState == 14) {
						if (snake.cooldown == 0
								|| snake.owner.handSize() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}
					} else {
						aiTurnDelay = subState;
					}
				}
				break;
			}
			case 2: {// Level start script
				if ((keyState & 0x100) != 0) {
					camPath = null;
					camIsTraveling = false;
					centerCameraOn(snake.worldX, snake.worldY);
					while (checkScriptTrigger()) {
						if (scriptArray[scriptIndex][4] == 7) {
							runScriptCommand();
							return;
						} else {
							scriptIndex++;
						}
					}
					isScriptActive = false;
					isScriptWaiting = false;
					GameCanvas.soundPlayer.play(1, LEVELS_MUSIC[currentLevel], -1);
					aiTurnDelay = 23;
				}
				if (!camIsTraveling) {
					if (checkScriptTrigger()) {
						runScriptCommand();
						break;
					} else {
						GameCanvas.soundPlayer.play(1,
								Constants.LEVELS_MUSIC[currentLevel], -1);
						aiTurnDelay = 23;
						break;
					}
				}
				break;

			}
			case 3: {// State: Level Logic Processing
				// Handle script execution based on level objective status
				int alertValue;
				missionStarted = false;
				if (scriptIndex < scriptArray.length) {
					alertValue = alertCounter;

					boolean shouldSkipPre = (alertValue == 2 || alertValue == 1 || alertValue == 3)
							&& !(scriptArray[scriptIndex][4] == 7 || scriptArray[scriptIndex][4] == 8);

					if (alertValue == 4) {
						shouldSkipPre = !(scriptArray[scriptIndex][4] == 7);
					}
					
					if (!shouldSkipPre) {
						runScriptCommand();
					} else {
						scriptIndex++;
					}
				} else {
					// Handle end of level script and progression
					alertValue = alertCounter;
					// Level 17 or a nonzero alertCounter leaves for GameCanvas state 5 without
					// advancing.
					if (alertValue == 0 && currentLevel != 17) {
						unloadLevel();
						if (!helpShown) {
							applyLevelUnlocks();
						}
						
						int mode = GameCanvas.demoMode;
						if (mode == 0) {
							currentLevel++;
							GameCanvas.unlockedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								GameCanvas.unlockedLevel = Constants.LEVELS.length - 1;
							}
							aiTurnDelay = 2;
						} else if (mode != 0 && currentLevel < 6) {
							currentLevel++;
							GameCanvas.unlockedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								GameCanvas.unlockedLevel = Constants.LEVELS.length - 1;
							}
							aiTurnDelay = 2;
						} else if (GameCanvas.upsellValue == 0) {
							aiTurnDelay = 29;
						} else {
							currentLevel++;
							GameCanvas.unlockedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								GameCanvas.unlockedLevel = Constants.LEVELS.length - 1;
							}
							aiTurnDelay = 2;
						}
						GameCanvas.saveGame();
						GameCanvas.resetCooldowns();
					} else {
						GameCanvas.nextState = 5;
						return;
					}
				}
				break;
			}
			case 4: { // State: Restart prompt
				if ((keyState & 0x100) != 0) {
					currentMessage = " ";
					unloadLevel();
					GameCanvas.resetCooldowns();
					if (boardHidden) {
						loadLevel(levelFileNames[currentLevel]);
						initLevel(alertCounter);
						boardHidden = false;
					}
					aiTurnDelay = 2;
				} else if ((keyState & 0x200) != 0) {
					hud.setTitleKey(483);
					aiTurnDelay = 25;
				}
				break;
			}
			case 5: { // State: Wait for camera before player turn
				if (!camIsTraveling) {
					aiTurnDelay = 6;
				}
				break;
			}
			case 6: { // State: New Turn Init
				if (isDrawSixPending) {
					snake.owner.draw(6);
					isDrawSixPending = false;
				} else {
					snake.owner.draw(2);
				}
				snake.owner.next();
				hud.openItemMenu(snake.owner.getCurrent());
				aiTurnDelay = 7;
				break;
			}
			case 7: { // State: Card Menu
				hud.holdKey();
				int menuOption = 0;

				if (snake.owner.handSize() == 0) {
					hud.releaseKey();
				} else {
					if (!MenuScreen.hasItems()) {
						hud.openItemMenu(snake.owner.getCurrent());
					}
					menuOption = hud.nextItemId();
				}

				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {
					if (!hud.isAnimating()) {
						if (snake.owner.handSize() != 0) {
							alertDecayTimer = snake.owner.getCurrent();
							int cost;
							if (snake.skipNextTick) {
								cost = 0;
							} else {
								cost = ItemDatabase.items[alertDecayTimer]
										.getValue();
							}
							// Subtype 5 previews a cost reduction
							if (ItemDatabase.items[alertDecayTimer]
									.getSubType() == 5) {
								cost = -ItemDatabase.items[alertDecayTimer]
										.getDamage();
							}
							hud.setScrollDelta(cost);
							// Validate action based on menu option
							switch (menuOption) {
							case 0: {
								aiTurnDelay = 13;
								break;
							}
							case 1: {
								if (ItemDatabase.items[alertDecayTimer]
										.getKind() == 0) {
									if ((tileLayerZ[snake.gridX][snake.gridY] & 0x20) == 0
											&& Bomber.currentState != 2) {
										if (ItemDatabase.items[alertDecayTimer]
												.getSubType() == 26) {
											int[][] visionCone = null;
											// Select vision grid based
											// on facing
											switch (snake.direction) {
											case 1: {
												visionCone = cameraRoutes[0];
												break;
											}
											case 2: {
												visionCone = cameraRoutes[1];
												break;
											}
											case 4: {
												visionCone = cameraRoutes[2];
												break;
											}
											case 8: {
												visionCone = cameraRoutes[3];
												break;
											}
											}
											// Calculate visible cells within
											// cone
											computeVisionGrid(visionCone,
													cardValues, snake.gridX,
													snake.gridY,
													snake.direction);
											if (cardValues[0] != -1) {
												currentCard = 0;
												canUndo = false;
												aiTurnDelay = 12;
												break;
											}
											hud.setTitleKey(474);
											aiTurnDelay = 24;
										} else if (ItemDatabase.items[alertDecayTimer]
												.getSubType() == 27) {
											int[][] visionCone = null;
											switch (snake.direction) {
											case 1: {
												visionCone = cameraRoutes[0];
												break;
											}
											case 2: {
												visionCone = cameraRoutes[1];
												break;
											}
											case 4: {
												visionCone = cameraRoutes[2];
												break;
											}
											case 8: {
												visionCone = cameraRoutes[3];
												break;
											}
											}
											computeVisionGrid(visionCone,
													cardValues, snake.gridX,
													snake.gridY,
													snake.direction);
											if (cardValues[0] != -1) {
												currentCard = 0;
												canUndo = true;
												aiTurnDelay = 12;
												break;
											}
											hud.setTitleKey(474);
											aiTurnDelay = 24;
										} else if (ItemDatabase.items[alertDecayTimer]
												.getSubType() == 25) {
											aiTurnDelay = 8;
										} else if (checkSnakeSeeingAI(ItemDatabase.items[alertDecayTimer]
												.getAttackRange() << 1)) {
											aiTurnDelay = 11;
										} else {
											hud.setTitleKey(474);
											aiTurnDelay = 24;
										}
									} else {
										hud.setTitleKey(475);
										aiTurnDelay = 24;
									}
								} else if (ItemDatabase.items[alertDecayTimer]
										.getKind() == 2) {
									aiTurnDelay = 8;
								} else {
									aiTurnDelay = 8;
								}
								break;
							}
							case 2: {
								if (ItemDatabase.items[alertDecayTimer]
										.getSubType() == 11) {
									if (Bomber.currentState == 3
											|| Bomber.currentState == 2) {
										hud.setTitleKey(475);
										aiTurnDelay = 24;
										break;
									}
								}
								aiTurnDelay = 9;
								break;
							}
							case 3: {
								aiTurnDelay = 10;
								break;
							}
							default:
								break;
							}
						} else {
							hud.releaseKey();
							hud.closeMenu();
							aiTurnDelay = 15;
						}
					}
					GameCanvas.clearKeyBits();
				} else if ((keyState & 0x40) != 0) {
					aiTurnDelay = 22;
					GameCanvas.clearKeyBits();
				} else if ((keyState & 0x100) != 0) {
					hud.clearScroll();
					hud.showMenu();
					aiTurnDelay = 15;
					GameCanvas.clearKeyBits();
				} else if ((keyState & 8) != 0) {
					if (!hud.isAnimating()) {
						if (snake.owner.handSize() != 0) {
							GameCanvas.soundPlayer.play(0, 18, 0);
							snake.owner.next();
							hud.openItemMenu(snake.owner.getCurrent());
							hud.beginSlideOut();
						} else {
							hud.releaseKey();
						}
					}
				} else if ((keyState & 2) != 0) {
					if (!hud.isAnimating()) {
						if (snake.owner.handSize() != 0) {
							GameCanvas.soundPlayer.play(0, 18, 0);
							snake.owner.previous();
							hud.openItemMenu(snake.owner.getCurrent());
							hud.beginSlideIn();
						} else {
							hud.releaseKey();
						}
					}
				}
				break;
			}
			case 8: { // State: Tactics Execution
				hud.holdKey();
				hud.setTitleKey(476);
				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isAnimating()) {

					if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 13) {
						alertCooldown -= ItemDatabase.items[snake.owner
								.getCurrent()].getDamage();
						if (alertCooldown <= 0) {
							alertCooldown = 0;
							alertPercent = 0;
							setAlert(false);
						}
					} else if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 12) {
						snake.takeDamage(
								ItemDatabase.items[snake.owner.getCurrent()]
										.getDamage(), -1);
						if (snake.health > snake.maxHealth) {
							snake.health = snake.maxHealth;
						}
					} else if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 7) {
						// Only applies while the action limit is at most 4
						if (snake.defaultCooldown <= 4) {
						snake.defaultCooldown += ItemDatabase.items[snake.owner
								.getCurrent()].getDamage();
						snake.cooldown += ItemDatabase.items[snake.owner
								.getCurrent()].getDamage();
										snake.targetSlot = snake.owner.getCurrent();
								snake.comboRemaining = ItemDatabase.items[snake.owner
										.getCurrent()].getChance();
						}
					} else if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 25) {
						for (int i = 1; i < 5; i++) {
							if (objectArray[i] == null
									|| !objectArray[i].visible) {
								objectArray[i] = new MapObject(
										snake.gridX, snake.gridY, 26);
								objectArray[i].timer = ItemDatabase.items[snake.owner
										.getCurrent()].getDamage();
								break;
							}
						}
					} else if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 10) {
						lastActorIndex = snake.owner.getCurrent();
					}

					if (ItemDatabase.items[alertDecayTimer].getSubType() == 5) {
						if (snake.flags >= ItemDatabase.items[alertDecayTimer]
								.getDamage()) {
							snake.flags -= ItemDatabase.items[alertDecayTimer]
									.getDamage();
						} else {
							snake.flags = 0;
						}
					} else {
						snake.accumulateTicks(ItemDatabase.items[alertDecayTimer]
								.getValue());
						damageDealt += ItemDatabase.items[alertDecayTimer]
								.getValue();
					}

					if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 28) {
						snake.skipNextTick = true;
					}

					if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 8) {
						snake.owner.dealHand(
								ItemDatabase.items[snake.owner.getCurrent()]
										.getDamage(),
								ItemDatabase.items[snake.owner.getCurrent()]
										.getChance());
					} else {
						snake.owner.removeCurrent();
					}

					hud.releaseKey();

					if (snake.owner.handSize() != 0) {
						hud.openItemMenu(snake.owner.getCurrent());
					} else {
						hud.releaseKey();
					}

					snake.cooldown--;
					if (snake.cooldown == 0
							|| snake.owner.handSize() == 0) {
						aiTurnDelay = 15;
					} else {
						aiTurnDelay = 7;
					}
					hud.clearScroll();
				} else if ((keyState & 0x100) != 0) {
					if (!hud.isAnimating()) {
						aiTurnDelay = 7;
						hud.clearScroll();
					}
				}
				GameCanvas.clearKeyBits();
				break;
			}
			case 9: { // Equip
				if (snake.inventory[snake.nextSlotCounter] != -1) {
					hud.setTitleKey(478);
				} else {
					hud.setTitleKey(477);
				}
				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isAnimating()) {

					hud.stopSelecting();
					snake.cooldown--;

					snake.accumulateTicks(ItemDatabase.items[snake.owner
							.getCurrent()].getValue());
					damageDealt += ItemDatabase.items[snake.owner
							.getCurrent()].getValue();
					snake.inventory[snake.nextSlotCounter] = snake.owner
							.getCurrent();
					if (ItemDatabase.items[snake.owner.getCurrent()]
							.getSubType() == 5
							|| ItemDatabase.items[snake.owner.getCurrent()]
									.getSubType() == 9
							|| ItemDatabase.items[snake.owner.getCurrent()]
									.getSubType() == 15) {
						snake.inventoryLevels[snake.nextSlotCounter] = ItemDatabase.items[snake.owner
								.getCurrent()].getMultiplier();
					}
					snake.owner.removeCurrent();

					hud.releaseKey();
					snake.nextSlotCounter = 0;

					if (snake.owner.handSize() != 0) {
						hud.openItemMenu(snake.owner.getCurrent());
					} else {
						hud.releaseKey();
					}

					if (snake.cooldown == 0
							|| snake.owner.handSize() == 0) {
						aiTurnDelay = 15;
					} else {
						aiTurnDelay = 7;
					}
					hud.clearScroll();

				} else if ((keyState & 0x100) != 0) {
					if (!hud.isAnimating()) {
						aiTurnDelay = 7;
						hud.clearScroll();
					}
				} else if ((keyState & 2) != 0) {
					if (!hud.isAnimating()) {
						snake.nextSlotCounter--;
						if (snake.nextSlotCounter < 0) {
							snake.nextSlotCounter = snake.slotCount - 1;
						}
					}
				} else if ((keyState & 8) != 0) {
					if (!hud.isAnimating()) {
						snake.nextSlotCounter++;
						if (snake.nextSlotCounter > snake.slotCount - 1) {
							snake.nextSlotCounter = 0;
						}
					}
				}
				GameCanvas.clearKeyBits();
				break;
			}
			case 10: { // Use card for a fixed cost of 3
				hud.holdKey();
				hud.setTitleKey(479);
				hud.setScrollDelta(3);
				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isAnimating()) {

					snake.flags += 3;
					damageDealt += 3;
					snake.cooldown--;
					snake.owner.removeCurrent();
					hud.releaseKey();
					if (snake.owner.handSize() != 0) {
						hud.openItemMenu(snake.owner.getCurrent());
					}
					if (snake.cooldown == 0
							|| snake.owner.handSize() == 0) {
						aiTurnDelay = 15;
					} else {
						aiTurnDelay = 7;
					}
					hud.clearScroll();
				} else if ((keyState & 0x100) != 0) {
					if (!hud.isAnimating()) {
						aiTurnDelay = 7;
						hud.clearScroll();
					}
				}
				GameCanvas.clearKeyBits();
				break;
			}
			case 11: { // Aim/Shoot
				int targetIdx = -1;
				int targetInvIdx = snake.findSlot(5);
				if (targetInvIdx != -1) {
					targetIdx = snake.inventory[targetInvIdx];
				}
				if (targetIdx != -1) {
					hud.setScrollDelta(0);
				}

				if (!hud.isAnimating() && !camIsTraveling) {

					if (snake.idle) {
						travelCameraTo(
								objectArray[snake.slotSnapshotAux[snake.targetItem]].worldX,
								objectArray[snake.slotSnapshotAux[snake.targetItem]].worldY,
								20);
					} else {
						travelCameraTo(
								AiArray[snake.slotSnapshot[snake.targetItem]].worldX,
								AiArray[snake.slotSnapshot[snake.targetItem]].worldY,
								20);
					}

					if (advanceTurn()) {
						return;
					}

					if (snake.actionDone) {

						if (checkScriptTrigger()) {
							runScriptCommand();
						} else if (snake.cooldown == 0
								|| snake.owner.handSize() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}

					} else if ((keyState & 8) != 0
							|| (keyState & 4) != 0) {
						actionTimer = 0;
						snake.targetItem--;
						if (snake.targetItem < 0) {

							if (snake.idle && snake.slotSnapshot != null) {
								snake.targetItem = (snake.slotSnapshot.length - 1);
								snake.idle = false;
							} else if (snake.idle
									&& snake.slotSnapshot == null) {
								snake.targetItem = (snake.slotSnapshotAux.length - 1);
							} else if (!snake.idle
									&& snake.slotSnapshotAux == null) {
								snake.targetItem = (snake.slotSnapshot.length - 1);
							} else {
								snake.targetItem = (snake.slotSnapshotAux.length - 1);
								snake.idle = true;
							}

						}
					} else if ((keyState & 2) != 0
							|| (keyState & 1) != 0) {
						actionTimer = 0;
						snake.targetItem++;
						int listLen = (snake.idle) ? snake.slotSnapshotAux.length
								: snake.slotSnapshot.length;
						if (snake.targetItem >= listLen) {
							snake.targetItem = 0;
							if (snake.idle
									&& snake.slotSnapshot != null) {
								snake.idle = false;
							} else if (!snake.idle
									&& snake.slotSnapshotAux != null) {
								snake.idle = true;
							}
						}
					} else if ((keyState & 0x20) != 0
							|| (keyState & 0x100) != 0) {
						Bomber.resetRequestedState();
						hud.clearScroll();
						aiTurnDelay = 7;
					} else if (((keyState & 0x10) != 0) ||
							   ((keyState & 0x200) != 0)) {
						if (targetIdx != -1) {
							snake.inventoryLevels[targetInvIdx]--;
							if (snake.inventoryLevels[targetInvIdx] == 0) {
								snake.clearSlot(targetInvIdx);
							}
						} else {
							snake.actionDone = true;
							snake.accumulateTicks(ItemDatabase.items[snake.owner
									.getCurrent()].getValue());
							damageDealt += ItemDatabase.items[snake.owner
									.getCurrent()].getValue();
							snake.cooldown--;
							if (8 != ItemDatabase.items[snake.owner
									.getCurrent()].getCardEffect()) {
								checkAiHearing(snake.gridX, snake.gridY);
							}

							if (snake.idle) {
								snake.performAction(computeFullDirection(
										snake.gridX,
										snake.gridY,
										objectArray[snake.slotSnapshotAux[snake.targetItem]].tileY,
										objectArray[snake.slotSnapshotAux[snake.targetItem]].tileX,
										0));

								objectArray[snake.slotSnapshotAux[snake.targetItem]]
										.kill();

								applyBlastDamage(
										objectArray[snake.slotSnapshotAux[snake.targetItem]].tileY,
										objectArray[snake.slotSnapshotAux[snake.targetItem]].tileX,
										1,
										objectArray[snake.slotSnapshotAux[snake.targetItem]].timer,
										4);
								GameCanvas.soundPlayer.play(0, 9, 0);
								GameCanvas.vibrate(200);
							} else {

								switch (ItemDatabase.items[snake.owner
										.getCurrent()].getSubType()) {
								case 19: {
									GameCanvas.soundPlayer.play(0, 14, 0);
									GameCanvas.vibrate(200);
									break;
								}
								case 23: {
									GameCanvas.soundPlayer.play(0, 16, 0);
									GameCanvas.vibrate(200);
									break;
								}
								case 27: {
									GameCanvas.soundPlayer.play(0, 17, 0);
									GameCanvas.vibrate(200);
									break;
								}
								}


								snake.performAction(computeFullDirection(
										snake.gridX,
										snake.gridY,
										AiArray[snake.slotSnapshot[snake.targetItem]].tileCol,
										AiArray[snake.slotSnapshot[snake.targetItem]].tileRow,
										0));

								int aoe = ItemDatabase.items[snake.owner.getCurrent()]
										.getAreaOfEffect();
								int[] hitTargets = new int[(aoe + 1) * (aoe + 1)];
								for (int i = 0; i < hitTargets.length; i++) {
									hitTargets[i] = -1;
								}
								hitTargets[0] = snake.slotSnapshot[snake.targetItem];
								int centerX = AiArray[hitTargets[0]].tileRow;
								int centerY = AiArray[hitTargets[0]].tileCol;
								if (aoe > 0) {
									int j = 1;
									int minX = centerX - 2 * aoe;
									int minY = centerY - 2 * aoe;
									int maxX = centerX + 2 * aoe;
									int maxY = centerY + 2 * aoe;
									for (int i = 0; i < AiArray.length && j < hitTargets.length; i++) {
										if (AiArray[i].alive
												&& AiArray[i].tileCol >= minY
												&& AiArray[i].tileCol <= maxY
												&& AiArray[i].tileRow >= minX
												&& AiArray[i].tileRow <= maxX
												&& lineOfSight(
														snake.gridX,
														snake.gridY,
														AiArray[i].tileCol,
														AiArray[i].tileRow,
														computeDirection(
																snake.gridX,
																snake.gridY,
																AiArray[i].tileCol,
																AiArray[i].tileRow))
												&& AiArray[i].tileRow != centerX
												&& AiArray[i].tileCol != centerY) {
											hitTargets[j] = i;
											j++;
										}
									}
								}
								int damage = 0;

								for (int i = 0; i < ItemDatabase.items[snake.owner
										.getCurrent()].getMultiplier(); i++) {

									int roll = getRandom(0, 100);
									if (roll <= ItemDatabase.items[snake.owner
											.getCurrent()]
											.getChance()) {
										if (ItemDatabase.items[snake.owner.getCurrent()]
												.getCardEffect() == 6) {
											for (int j = 0; j < hitTargets.length; j++) {
												if (hitTargets[j] != -1) {
													AiArray[hitTargets[j]].flags++;
												}
											}
										}
										damage += ItemDatabase.items[snake.owner
												.getCurrent()]
												.getDamage();
									}
								}
								if (ItemDatabase.items[snake.owner
										.getCurrent()].getCardEffect() == 6) {
									activeActors.removeElement(snake);
									activeActors.trimToSize();
									insertIntoTurnQueue(snake);
									for (int i = 0; i < AiArray.length; i++) {
										if (AiArray[i].alive
												&& AiArray[i].unitType != 6
												&& AiArray[i].unitType != 7
												&& AiArray[i].unitType != 9) {
											activeActors
													.removeElement(AiArray[i]);
											activeActors.trimToSize();
										}

									}

									for (int i = 0; i < AiArray.length; i++) {
										if (AiArray[i].alive
												&& AiArray[i].unitType != 6
												&& AiArray[i].unitType != 7
												&& AiArray[i].unitType != 9) {
											insertIntoTurnQueue(AiArray[i]);
										}
									}
									int turnNumber = 1;
									Enumeration element = activeActors
											.elements();
									while (element.hasMoreElements()) {
										((Sprite) element
												.nextElement()).layer = turnNumber;
										turnNumber++;
									}
								}

								for (int j = 0; j < hitTargets.length; j++) {
									if (hitTargets[j] != -1) {
										if (ItemDatabase.items[snake.owner
												.getCurrent()]
												.getCardEffect() == 9
												&& AiArray[hitTargets[j]].instantCommand) {
											AiArray[hitTargets[j]].takeDamage(
													damage << 1,
													0,
													ItemDatabase.items[snake.owner
															.getCurrent()]
															.getCardEffect());
										} else {
											AiArray[hitTargets[j]].takeDamage(
													damage,
													0,
													ItemDatabase.items[snake.owner
															.getCurrent()]
															.getCardEffect());
										}
										if (ItemDatabase.items[snake.owner
												.getCurrent()]
												.getCardEffect() == 4) {
											if (!AiArray[hitTargets[j]].lockedToCommands) {
												AiArray[hitTargets[j]].playStandAnim();
											}
										}
										if (ItemDatabase.items[snake.owner
												.getCurrent()]
												.getCardEffect() == 7) {
											AiArray[hitTargets[j]].moveDirection(
													snake.direction);
										} else {
											AiArray[hitTargets[j]].alert();
										}
									}
								}
								int index = snake.findSlot(9);
								int cardId = -1;
								if (index != -1) {
									cardId = snake.inventory[index];
								}
								if (cardId != -1) {
									snake.inventoryLevels[index]--;
									if (snake.inventoryLevels[index] == 0) {
										snake.clearSlot(index);
									}
									for (int i = 0; i < hitTargets.length; i++) {
										if (hitTargets[i] != -1) {
											AiArray[hitTargets[i]]
													.moveDirection(
															snake.direction);
										}
									}
								}

							}
							snake.owner.removeCurrent();
							if (snake.owner.handSize() != 0) {
								hud.openItemMenu(snake.owner
										.getCurrent());
							} else {
								hud.releaseKey();
							}
							hud.clearScroll();
						}
					}
					GameCanvas.clearKeyBits();
				}
				break;
			}
			case 12: { // Select target tile in the vision grid
				travelCameraTo(cardValues[currentCard + 1] * 20,
						cardValues[currentCard] * 20, 5);
				if (!hasAttackResolved) {
					boolean targetFound = false;
					int n = 0;
					if ((keyState & 8) != 0) {
						for (n = 1; n < cardValues.length; n += 2) {
							if (cardValues[n - 1] == cardValues[currentCard]
									&& cardValues[n] == cardValues[currentCard + 1] + 2) {
								targetFound = true;
								currentCard = n - 1;
								break;
							}
						}
						if (!targetFound) {
							for (n = 1; n < cardValues.length; n += 2) {
								if (cardValues[n] == cardValues[currentCard + 1] + 2) {
									currentCard = n - 1;
									break;
								}
							}
						}
					} else if ((keyState & 2) != 0) {
						for (n = 1; n < cardValues.length; n += 2) {
							if (cardValues[n] > -1
									&& cardValues[n - 1] == cardValues[currentCard]
									&& cardValues[n] == cardValues[currentCard + 1] - 2) {
								targetFound = true;
								currentCard = n - 1;
								break;
							}
						}
						if (!targetFound) {
							for (n = 1; n < cardValues.length; n += 2) {
								if (cardValues[n] > -1
										&& cardValues[n] == cardValues[currentCard + 1] - 2) {
									currentCard = n - 1;
									break;
								}
							}
						}
					} else if ((keyState & 1) != 0) {
						for (n = 0; n < cardValues.length; n += 2) {
							if (cardValues[n] > -1
									&& cardValues[n + 1] == cardValues[currentCard + 1]
									&& cardValues[n] == cardValues[currentCard] - 2) {
								targetFound = true;
								currentCard = n;
								break;
							}
						}
						if (!targetFound) {
							for (n = 0; n < cardValues.length; n += 2) {
								if (cardValues[n] > -1
										&& cardValues[n] == cardValues[currentCard] - 2) {
									currentCard = n;
									break;
								}
							}
						}
					} else if ((keyState & 4) != 0) {
						for (n = 0; n < cardValues.length; n += 2) {
							if (cardValues[n] > -1
									&& cardValues[n + 1] == cardValues[currentCard + 1]
									&& cardValues[n] == cardValues[currentCard] + 2) {
								targetFound = true;
								currentCard = n;
								break;
							}
						}
						if (!targetFound) {
							for (n = 0; n < cardValues.length; n += 2) {
								if (cardValues[n] > -1
										&& cardValues[n] == cardValues[currentCard] + 2) {
									currentCard = n;
									break;
								}
							}
						}
					}

					if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)
							&& !hud.isAnimating()) {
						int targetDir = computeFullDirection(snake.gridX,
								snake.gridY, cardValues[currentCard],
								cardValues[currentCard + 1], 0);
						if (canUndo) {
							snake.performAction(targetDir);
							setCurvePath(snake.gridY * 20, snake.gridX
									* 20 - 20, cardValues[currentCard + 1] * 20,
									cardValues[currentCard] * 20, 0, targetDir);

							spawnProjectile(snake.gridX, snake.gridY,
									cardValues[currentCard],
									cardValues[currentCard + 1], true);

						} else {
							snake.performAction(computeFullDirection(snake.gridX,
									snake.gridY, cardValues[currentCard],
									cardValues[currentCard + 1], 0));
							setCurvePath(snake.gridY * 20, snake.gridX
									* 20 - 20, cardValues[currentCard + 1] * 20,
									cardValues[currentCard] * 20, 40, targetDir);

							spawnProjectile(snake.gridX, snake.gridY,
									cardValues[currentCard],
									cardValues[currentCard + 1], false);

						}
						objectArray[0].timer = ItemDatabase.items[snake.owner
								.getCurrent()].getDamage();
						hasAttackResolved = true;
					} else if ((keyState & 0x100) != 0) {
						if (!hud.isAnimating()) {
							aiTurnDelay = 7;
							hud.clearScroll();
						}
					}
				} else {
					if (objectArray[0] != null) {
						snake.updateState(0);
						if (ItemDatabase.items[snake.owner.getCurrent()]
								.getCardEffect() == 3) {
							advanceProjectile(3);
						} else {
							advanceProjectile(4);
						}

					} else {
						if (advanceTurn()) {
							return;
						}
						snake.cooldown--;
						snake.accumulateTicks(ItemDatabase.items[snake.owner
								.getCurrent()].getValue());
						damageDealt += ItemDatabase.items[snake.owner
								.getCurrent()].getValue();
						snake.owner.removeCurrent();
						hud.releaseKey();
						if (snake.owner.handSize() != 0) {
							hud.openItemMenu(snake.owner.getCurrent());
						} else {
							hud.releaseKey();
						}
						if (checkScriptTrigger()) {
							runScriptCommand();
						} else if (snake.cooldown == 0
								|| snake.owner.handSize() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}

						hud.clearScroll();
					}
				}
				GameCanvas.clearKeyBits();
				break;
			}
			case 13: { // Move
				if (Bomber.currentState == 7) {
					travelCameraInDirection(snake.worldX,
							snake.worldY, snake.direction, 2);
				} else {
					travelCameraInDirection(snake.worldX,
							snake.worldY, snake.direction, 5);
				}
				if ((keyState & 0x100) != 0) {
					if (snake.ammo == snake.maxAmmo
							|| (snake.savedState == 3 && (snake.ammoBackup == snake.maxAmmo))) {
						snake.restoreState();
						checkSnakeSeeingAI(10);
						aiTurnDelay = 7;
						hud.clearScroll();
						if (snake.owner.handSize() != 0) {
							hud.openItemMenu(snake.owner.getCurrent());
						} else {
							hud.releaseKey();
						}
					} else if (!snake.shotFired) {
						for (int i = 1; i < 5; i++) {
							if (objectArray[i] != null
									&& objectArray[i].visible
									&& objectArray[i].flag) {
								if (snake.savedGridY == objectArray[i].tileX
										&& snake.savedGridX == objectArray[i].tileY) {
									objectArray[i].flag = false;
								}
							}
						}

						snake.restoreState();
						centerCameraInDirection(snake.worldX, snake.worldY,
								snake.direction);

						camPath = null;
						camIsTraveling = false;
						checkSnakeSeeingAI(10);

						GameCanvas.clearKeyBits();
					}

				} else if ((keyState & 0x40) != 0
						&& !snake.attacking) {
					aiTurnDelay = 22;
				} else if ((keyState & 0x20) != 0) {
					if (Bomber.currentState == 3) {
						if ((tileLayerZ[snake.gridX][snake.gridY] & 0x20) == 0) {
							snake.exitHiding();
							refreshView();
							if ((tileLayerZ[snake.gridX][snake.gridY] & 0x40) == 64) {
								alertPercent = 100;
								alertCooldown = 100;
								alertAiAround(snake.gridX, snake.gridY,
										snake.gridX, snake.gridY, 12, true);
							}
						}
					} else if (Bomber.currentState == 2) {
						snake.enterTrap();
						GameCanvas.soundPlayer.play(0, 11, 0);
						GameCanvas.vibrate(200);
						checkAiHearing(snake.gridX, snake.gridY);
					} else {
						if (snake.findSlot(11) == -1) {
							snake.enterHiding();
							refreshView();
						}
					}
					GameCanvas.clearKeyBits();
				}
				
				snake.updateState(keyState);

				for (int i = 1; i < 5; i++) {
					if (objectArray[i] != null && objectArray[i].visible) {
						
						if (objectArray[i].flag) {
							
							if (snake.gridX == objectArray[i].tileY
									&& snake.gridY == objectArray[i].tileX) {
								snake.worldY = objectArray[i].tileY * 20;
								snake.worldX = objectArray[i].tileX * 20;

								objectArray[i].kill();

								applyBlastDamage(
										objectArray[i].tileY,
										objectArray[i].tileX, 1,
										objectArray[i].timer,
										4);
								GameCanvas.soundPlayer.play(0, 9, 0);
								GameCanvas.vibrate(200);
								snake.ammo = 0;
								snake.shotFired = true;
								snake.recomputeReach();
								
							}
						} else {
							if (snake.savedGridY == objectArray[i].tileX
									&& snake.savedGridX == objectArray[i].tileY
									&& !(snake.gridY == objectArray[i].tileX && snake.gridX == objectArray[i].tileY)) {
								objectArray[i].flag = true;
							}
							

						}
					}
				}

				updateDoorStates();
				for (int i = 5; i < objectArray.length; i++) {
					if (objectArray[i] != null) {
						if (objectArray[i].visible) {
							if (objectArray[i].spriteIndex == 32) {
								if (snake.gridX == objectArray[i].tileY
										&& snake.gridY == objectArray[i].tileX) {
									objectArray[i].visible = false;
									for (int j = 0; j < guardRoutes[currentLevel].length; j++) {

										if (guardRoutes[currentLevel][j][1] == snake.gridY
												&& guardRoutes[currentLevel][j][0] == snake.gridX) {
											switch (guardRoutes[currentLevel][j][2]) {
											case 99: {
												itemMessage = (GameCanvas.strings[521] + " " + GameCanvas.strings[544]);
												break;
											}
											case 100: {
												itemMessage = (GameCanvas.strings[522] + " " + GameCanvas.strings[544]);
												break;
											}
											case 101: {
												itemMessage = (GameCanvas.strings[523] + " " + GameCanvas.strings[544]);
												break;
											}
											case 102: {
												itemMessage = (GameCanvas.strings[524] + " " + GameCanvas.strings[544]);
												break;
											}
											default: {
												itemMessage = (GameCanvas.strings[545] + " " + GameCanvas.strings[ItemDatabase.items[guardRoutes[currentLevel][j][2]]
														.getNameKey()]);
												break;
											}
											}
											int length = ((Integer) GameCanvas.itemLists[currentLevel - 6]
													.firstElement()).intValue();
											if (length < guardRoutes[currentLevel].length) {
												GameCanvas.itemLists[currentLevel - 6]
														.addElement(new Integer(
																guardRoutes[currentLevel][j][3]));
											}

											collectedItems
													.addElement(new Integer(
															guardRoutes[currentLevel][j][2]));
											maxCharge = 0;

											snake.shotFired = true;
										}
									}
								}
							}
						}
					}
				}

				if (!snake.attacking && Bomber.requestedState != 6
						&& Bomber.requestedState != 7) {
					snake.setDirection(snake.direction);
				}

				if (((keyState & 0x10) != 0 || (keyState & 0x200) != 0)) {
					if (!snake.attacking
							&& (Bomber.currentState == 1
									|| Bomber.currentState == 3 || Bomber.currentState == 2)) {
						aiTurnDelay = 14;
					}
					GameCanvas.clearKeyBits();
				}
				
				if (!snake.attacking && checkScriptTrigger()) {
					runScriptCommand();
				}

				break;
			}
			case 14: { // Facing and punch after moving
				boolean canPunch = false;
				travelCameraInDirection(snake.worldX,
						snake.worldY, snake.direction, 5);
				snake.updateState(0);
				if (!snake.attacking && advanceTurn()) {
					return;
				}
				int punchIDX = 0;
				if (snake.cancelFlag || snake.attacking) {
					snake.canPunch = false;
				} else {
					snake.canPunch = canPunch;
					if ((Bomber.currentState != 2)
							&& (Bomber.currentState != 3)) {
						for (int i = 0; i < AiArray.length; i++) {
							if (AiArray[i]
									.alive
									&& manhattanDistance(snake.gridX, snake.gridY,
											AiArray[i].tileCol,
											AiArray[i].tileRow) == 2
									&& lineOfSight(
											snake.gridX,
											snake.gridY,
											AiArray[i].tileCol,
											AiArray[i].tileRow,
											snake.direction)
									&& AiArray[i].command != 4) {
								canPunch = true;
								punchIDX = i;
								snake.canPunch = canPunch;
								break;
							}
						}
					}
				}

				if ((keyState & 0x20) != 0) {
					if (snake.canPunch) {
						GameCanvas.soundPlayer.play(0, 15, 3);
						GameCanvas.vibrate(200);
						GameCanvas.vibrate(200);
						if (!AiArray[punchIDX].stepping) {
							snake.canPunch = false;
							AiArray[punchIDX].takeDamage(30, 0, 4);
							AiArray[punchIDX].moveDirection(snake.direction);
							GameCanvas.vibrate(200);
							snake.placeItem(punchIDX);
						}
					}
					GameCanvas.clearKeyBits();
				} else if (!snake.attacking && (checkScriptTrigger())) {
					runScriptCommand();
				} else if (Bomber.currentState != 2) {
					snake.setDirection(keyState);
				}

				checkSnakeSeeingAI(10);

				if ((keyState & 0x100) != 0) {
					aiTurnDelay = 13;
				} else if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0 ) {
					
					snake.accumulateTicks(ItemDatabase.items[snake.owner
					                                	.getCurrent()].getValue());
					damageDealt += ItemDatabase.items[snake.owner
							.getCurrent()].getValue();

					snake.cooldown--;
					snake.owner.removeCurrent();
					if (snake.owner.handSize() != 0) {
						hud.openItemMenu(snake.owner.getCurrent());
					} else {
						hud.releaseKey();

					}

					if (currentLevel == 14
							&& (alertCounter == 0 || alertCounter == 4)) {

						int dist = manhattanDistance(snake.gridX, snake.gridY, 5, 13);
												
						if(dist <= 8){
							hud.setEntries(FrameTable.spriteData[38]);
						} else if (dist <= 16) {
							hud.setEntries(FrameTable.spriteData[37]);
						} else if (dist <= 24) {
							hud.setEntries(FrameTable.spriteData[36]);
						} else if (dist > 24) {
							hud.setEntries(FrameTable.spriteData[35]);
						}
						

						aiTurnDelay = 1;

						hud.clearScroll();
					} else {
						if (snake.cooldown == 0
								|| snake.owner.handSize() == 0) {
							aiTurnDelay = 15;
						} else {
							aiTurnDelay = 7;
						}
						hud.clearScroll();

					}
				} else if ((keyState & 0x40) != 0) {
					aiTurnDelay = 22;
				}
				break;
			}
			case 15: { // End of turn menu
				hud.active = true;
				if (!hud.isAnimating()) {
					int menuOption = hud.getSelectedValue();
					if ((keyState & 0x10) != 0
							|| (keyState & 0x200) != 0) {
						switch (menuOption) {
						case 1: {
							GameCanvas.soundPlayer.play(0, 12, 0);
							if (snake.cooldown == snake.defaultCooldown) {
								snake.flags += 4;
								damageDealt += 4;
							}
							aiTurnDelay = 23;
							hud.active = false;
							snake.owner.resetCursor();
							break;
						}
						case 2: {
							GameCanvas.soundPlayer.play(0, 12, 0);
							aiTurnDelay = 17;
							hud.active = false;
							break;
						}
						case 3: {
							GameCanvas.soundPlayer.play(0, 12, 0);
							break;
						}
						case 5: {
							GameCanvas.soundPlayer.play(0, 12, 0);
							hud.setTitleKey(483);
							aiTurnDelay = 25;
							hud.active = false;
							break;
						}
						case 4:
						case 6:
						case 8: {
							GameCanvas.soundPlayer.play(0, 13, 0);
							break;
						}
						}
					} else if ((keyState & 0x100) != 0
							&& snake.cooldown > 0) {
						if (menuOption != 0) {
							if (snake.owner.handSize() != 0) {
								hud.openItemMenu(snake.owner
										.getCurrent());
								aiTurnDelay = 7;
								hud.active = false;
							} else {
								hud.releaseKey();
							}
						}
					} else if ((keyState & 0x40) != 0) {
						aiTurnDelay = 22;
						hud.active = false;
					}

				}
				GameCanvas.clearKeyBits();
				break;
			}
			case 17: { // Help pages
				if ((keyState & 2) != 0) {
					hud.nextTab();
				} else if ((keyState & 8) != 0) {
					hud.prevTab();
				} else if ((keyState & 1) != 0) {
					hud.prevChoice();
				} else if ((keyState & 4) != 0) {
					hud.nextChoice();
				} else if ((keyState & 0x100) != 0) {
					aiTurnDelay = subState;
				}
				GameCanvas.clearKeyBits();
				break;
			}
			case 18: { // Results
				if ((keyState & 1) != 0) {
					hud.scrollSkillsUp();
				} else if ((keyState & 4) != 0) {
					hud.scrollSkillsDown();
				} else if ((keyState & 0x100) != 0) {
					hud.setTitleKey(483);
					aiTurnDelay = 25;
				} else if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {
					aiTurnDelay = 3;
				}
				GameCanvas.clearKeyBits();
				break;
			}
			case 20: { // AI turn
				if ((keyState & 0x100) != 0) {
					if (++GameCanvas.difficultyLevel > 3) {
						GameCanvas.difficultyLevel = 1;
					}
					GameCanvas.clearKeyBits();
					break;
				}
				if (camIsTraveling
						&& (AiArray[activeAiIndex].pendingSteps == AiArray[activeAiIndex].attackDelay || AiArray[activeAiIndex].moved)) {
					break;
				}
				// This loop variable shadows the field frameDelay, so the level 12 countdown used
				// in state 23 is untouched here. The body runs GameCanvas.difficultyLevel sub-steps per
				// frame.
				for (int frameDelay = 0; frameDelay < GameCanvas.difficultyLevel; frameDelay++) {
					if (AiArray[activeAiIndex].turnReady
							|| AiArray[activeAiIndex].hurt) {
						for (int i = 1; i < 5; i++) {
							if (objectArray[i] != null
									&& objectArray[i].visible
									&& !objectArray[i].dead
									&& AiArray[activeAiIndex].tileCol == objectArray[i].tileY
									&& AiArray[activeAiIndex].tileRow == objectArray[i].tileX) {
								objectArray[i].kill();
								applyBlastDamage(objectArray[i].tileY,
										objectArray[i].tileX, 1,
										objectArray[i].timer,
										4);
								GameCanvas.soundPlayer.play(0, 9, 0);
								GameCanvas.vibrate(200);
								AiArray[activeAiIndex].pendingSteps = 0;
							}
						}

						snake.updateState(0);
						AiArray[activeAiIndex].updateScreenPos();
						AiArray[activeAiIndex].act();
						updateDoorStates();
						if (AiArray[activeAiIndex].justActed) {
							travelCameraTo(snake.worldX, snake.worldY, 20);
						} else {
							centerCameraOn(
									AiArray[activeAiIndex].worldX,
									AiArray[activeAiIndex].worldY);
						}

						if (AiArray[activeAiIndex].hurt) {
							if (objectArray[0] == null) {
								if (!camIsTraveling) {
									int targetDir = computeFullDirection(
											AiArray[activeAiIndex].tileCol,
											AiArray[activeAiIndex].tileRow,
											snake.gridX, snake.gridY, 0);

									setCurvePath(
											AiArray[activeAiIndex].tileRow * 20,
											AiArray[activeAiIndex].tileCol * 20
													- 10, snake.gridY * 20,
											snake.gridX * 20, 0, targetDir);
									spawnProjectile(
											AiArray[activeAiIndex].tileCol,
											AiArray[activeAiIndex].tileRow,
											snake.gridX, snake.gridY, true);
									objectArray[0].timer = AiArray[activeAiIndex].bounty;
								}
							} else {
								advanceProjectile(4);
								if (objectArray[0] == null) {
									AiArray[activeAiIndex].hurt = false;
								}
							}
						}
					} else {

						if (advanceTurn()) {
							return;
						}
						if (AiArray[activeAiIndex].alive) {
							AiArray[activeAiIndex].combatMode--;
							AiArray[activeAiIndex].swayPattern.next();
							AiArray[activeAiIndex].swayPattern.removeCurrent();
						}
						if(AiArray[activeAiIndex].combatMode <= 0){
							aiTurnDelay = 23;
							break;
						}
						AiArray[activeAiIndex].pendingSteps = 3;
						AiArray[activeAiIndex].turnReady = true;
					}
				}
				break;
			}
			case 22: { // Free camera
				if (!camIsTraveling) {
					boolean buttonPressed = false;
					if (((keyState & 8) != 0) && !hud.isAnimating()) {
						camSpeedX = 96;
						moveCamera(camSpeedX >> 3, 0);

						buttonPressed = true;
					}
					if (((keyState & 2) != 0) && !hud.isAnimating()) {
						camSpeedX = -96;
						moveCamera(-((-camSpeedX) >> 3), 0);
						buttonPressed = true;
					}
					if (((keyState & 4) != 0) && !hud.isAnimating()) {
						camSpeedY = 96;
						moveCamera(0, camSpeedY >> 3);
						buttonPressed = true;
					}
					if (((keyState & 1) != 0) && !hud.isAnimating()) {
						camSpeedY = -96;
						moveCamera(0, -((-camSpeedY) >> 3));
						buttonPressed = true;
					}

					if (!buttonPressed) {
						camSpeedX = 0;
						camSpeedY = 0;
					}
					camOffsetX = 0;
					camOffsetY = 0;

					if (((keyState & 0x40) != 0 || (keyState & 0x100) != 0)
							&& !hud.isAnimating()) {
						if (subState != 7 && subState != 15) {
							forceRetarget = true;
							travelCameraInDirection(snake.worldX,
									snake.worldY, snake.direction,
									20);

						}
						aiTurnDelay = subState;
					}
				}
				break;
			}
			case 23: { // Turn order processing
				Sprite currentActor = (Sprite) activeActors
						.firstElement();
				
				if (currentActor.flags > 0) {

					int costDelta = currentActor.flags;
					
					if ((alertPercent > 0)) {
						if (!checkAiSeeingSnake()) {
							alertCooldown = alertPercent - (costDelta * 3);
							if (alertCooldown <= 0) {
								setAlert(false);
							}
						}
					}
					snake.flags -= costDelta;

					int equipIndex = snake.findSlot(15);
					int cardId = -1;
					if (equipIndex != -1) {
						cardId = snake.inventory[equipIndex];
					}
					if (cardId != -1) {
						snake.inventoryLevels[equipIndex] -= costDelta;
						if (snake.inventoryLevels[equipIndex] <= 0) {
							snake.inventoryLevels[equipIndex] = 0;
							snake.clearSlot(equipIndex);
						}
					}

					for (int i = 0; i < AiArray.length; i++) {
						AiArray[i].flags -= costDelta;
					}

					if(currentLevel == 12){frameDelay -= costDelta; if(frameDelay<=0){aiTurnDelay = 28; return;}}
				}

				if (snake.flags <= 0) {
					activeActors.removeElement(snake);
					activeActors.insertElementAt(snake, 0);
					currentActor = snake;
				}

				if (!(currentActor instanceof Bomber)) {

					Unit nextActor = (Unit) activeActors
							.firstElement();
					nextActor.swayPattern.draw(2);
					nextActor.swayPattern.next();
					aiTurnDelay = 20;
				} else {
					aiTurnDelay = 5;
				}
				break;
			}
			case 24: { // Message display
				if (((keyState & 0x100) != 0 || (keyState & 0x10) != 0 || (keyState & 0x200) != 0)
						&& !hud.isAnimating()) {
					aiTurnDelay = 7;
					hud.clearScroll();
				}
				break;
			}
			case 25: { // Quit confirmation
				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {
					if (subState == 18 && alertCounter == 0 && currentLevel < 17) {

						int mode = GameCanvas.demoMode;
						if (mode == 0) {
							currentLevel++;
							GameCanvas.unlockedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								GameCanvas.unlockedLevel = Constants.LEVELS.length - 1;
							}
						} else if (mode != 0 && currentLevel < 6) {
							currentLevel++;
							GameCanvas.unlockedLevel = currentLevel;
							if (currentLevel >= Constants.LEVELS.length) {
								GameCanvas.unlockedLevel = Constants.LEVELS.length - 1;
							}
						}
						GameCanvas.saveGame();
						GameCanvas.resetCooldowns();
					}
					if (GameCanvas.pendingSave
							&& GameCanvas.demoMode == 0) {
						GameCanvas.nextState = 6;
					} else if (GameCanvas.demoMode != 0) {
						aiTurnDelay = 29;
					} else {
						GameCanvas.nextState = 5;
					}
				} else if ((keyState & 0x100) != 0) {
					aiTurnDelay = subState;
				}
				break;
			}
			case 26: { // Timed pause
				menuTimer--;
				if (menuTimer <= 0) {
					aiTurnDelay = subState;
				}
				break;
			}
			case 27: { // Dialog
				if ((keyState & 0x10) != 0
						|| (keyState & 0x200) != 0) {

					hud.nextEntry();
					if (hud.isEntriesDone()) {
						aiTurnDelay = subState;
					}
					GameCanvas.clearKeyBits();
				} else if ((keyState & 0x100) != 0) {
					hud.finishEntries();
					aiTurnDelay = subState;
				}
				break;
			}
			case 28: { // Train collision
				int targetRow = lastPlayerY / 20 + 10;
				int trainColLeft = lastPlayerX / 20;
				int trainColRight = trainColLeft + 2;
				if (!snake.hitByTrain && snake.gridX == targetRow && (snake.gridY == trainColLeft || snake.gridY == trainColRight)) {
					snake.takeDamage(150, 0);
					snake.tryJump(4);
					snake.hitByTrain = true;
				}
				for (int i = 0; i < AiArray.length; i++) {
					if (AiArray[i].alive) {
						if (!AiArray[i].markedForRemoval && AiArray[i].tileCol == targetRow && (AiArray[i].tileRow == trainColLeft || AiArray[i].tileRow == trainColRight)) {
							AiArray[i].takeDamage(150, 0, -1);
							AiArray[i].moveDirection(4);
							AiArray[i].markedForRemoval = true;
						}
					}
				}
				if (advanceTurn())
					return;
				lastPlayerY += 20;

				centerCameraOn(lastPlayerX, lastPlayerY + 200);

				if (lastPlayerY > 200 + mapHeight * 20) {
					aiTurnDelay = 23;
				}
				break;
			}
			case 29: { // Demo end screen
				if ((keyState & 0x100) != 0) {
					GameCanvas.nextState = 5;
				} else if ((keyState & 0x200) != 0
						&& GameCanvas.demoMode == 2) {
					try {
						GameCanvas.exitingToStore = true;
						((MIDlet) GameCanvas.midlet).platformRequest(GameCanvas.demoUrl);
						Thread.sleep(500);
						((MIDlet) GameCanvas.midlet).notifyDestroyed();
					} catch (Exception e) {}
					((MIDlet) GameCanvas.midlet).notifyDestroyed();
				}
				break;
			}
			}
		}

		updateCameraTravel();
	}
	
	public void updateGameHud() {
		if(!boardHidden) {
			hud.loadUnit(snake);
			hud.loadUnits(AiArray);
			hud.setState(currentState, subState);
		}
	}
	
	private void handleEvent(int eventId) {

		isExitHandled = true;
		
		switch(eventId) {
		case 4 :
			if(!isAiTurn) {
				GameCanvas.soundPlayer.play(1, 5, 0);
			}
			isAiTurn = true;
			break;
		case 5 :
			travelCameraTo(snake.worldX, snake.worldY, 20);
			snake.updateCooldown();
			break;
		case 7 :
			hud.openItemBar();
			hud.openItemMenu(snake.owner.getCurrent());
			camPath = null;
			camIsTraveling = false;
			camBorderOffsetX = 200;
			camBorderOffsetY = 200;
			forceRetarget = true;
			travelCameraTo(snake.worldX, snake.worldY, 20);
			break;
		case 8 :
			hud.closeItemBar();
			isExitHandled = false;
		case 9 :
			hud.startSelecting();
			hud.closeItemBar();
			break;
	    case 10 :
	    	hud.closeItemBar();
	    	isExitHandled = false;
	    case 24 :
	    	hud.closeItemBar();
	    	break;
	    case 11:
			hud.closeItemBar();
			int[] tempTargetArray = new int[AiArray.length];
			int targetArrayLength = 0;
			
			snake.idle = false;
			
			for(int i = 0; i < AiArray.length; i++) {
				if(AiArray[i].selectionLocked) {
					tempTargetArray[targetArrayLength] = i;
					targetArrayLength++;
				}				
			}
			
			if(targetArrayLength > 0) {
				snake.slotSnapshot = new int[targetArrayLength];
				for(int i = 0; i < targetArrayLength; i++) {
					snake.slotSnapshot[i] = tempTargetArray[i];
				}						
			} else {
				snake.idle = true;
			}
			
			int tempTargetObjectListLength  = 0;
			int[] tempTargetObjectArray = new int[objectArray.length];
			for(int i = 0; i < objectArray.length; i++) {
				
				if(objectArray[i] != null) {					
					if(objectArray[i].isHit) {
						tempTargetObjectArray[tempTargetObjectListLength] = i;
						tempTargetObjectListLength ++;
					}
				}
			}
			
			if(tempTargetObjectListLength > 0) {
				snake.slotSnapshotAux = new int[tempTargetObjectListLength];
				for(int i = 0; i < tempTargetObjectListLength ; i++) {
					snake.slotSnapshotAux[i] = tempTargetObjectArray[i];
				} 
			}
									
			snake.targetItem = 0;
			snake.actionDone = false;
			snake.fire();
			
			travelCameraTo(snake.worldX, snake.worldY, 20);
			actionTimer = 0;
			break;
	    case 12:
			hasAttackResolved = false;
			break;
		case 13:
			
			if(currentState == 7) {
				hud.closeItemBar();
			}
			
			if(currentState != 14  && currentState != 22 && currentState != 1) {				
				if(ItemDatabase.items[snake.owner.getCurrent()].getSubType() == 0) {					
					snake.beginTurn(ItemDatabase.items[snake.owner.getCurrent()].getAttackRange());				
				} else {					
					snake.beginTurn(3);
				}
			}
		
			checkSnakeSeeingAI(10);
			refreshView();
			actionTimer = 0;
			if(camIsTraveling) {
				updateCameraTravel();
			} else {
				isExitHandled = false;
			}
			return;
		case 15:
			SoundPlayer.stopChannel(1);
			if(currentState != 22 && currentState != 17) {
				hud.closeItemBar();
			}
			forceRetarget = true;
			travelCameraTo(snake.worldX, snake.worldY, 20);
			hud.showMenu();
			break;
		case 17:
			hud.loadChoices(539);
			break;
		case 18:
			if(alertCounter == 0 && !helpShown) {
				applyLevelUnlocks();
			}
			isExitHandled = false;
			return;
		case 20:						
			// The head of activeActors must be a Unit here, or the cast fails.
			activeAiIndex = ((Unit)activeActors.firstElement()).routeIndex;
			if(AiArray[activeAiIndex].combatMode <= 0) {
				AiArray[activeAiIndex].prepareTurn();
			}
			travelCameraTo(AiArray[activeAiIndex].worldX, AiArray[activeAiIndex].worldY, 20 * GameCanvas.difficultyLevel);
			break;
		case 22:
			
			if(currentState != 13 && currentState != 14 && currentState != 15) {
				hud.closeItemBar();
			}
			checkSnakeSeeingAI(10);
			camOffsetX = 0;
			camOffsetY = 0;
			forceRetarget = true;
			travelCameraTo(snake.worldX, snake.worldY, 20);
			actionTimer = 0;
			break;
		case 26:
			menuTimer = 80;
			break;
		}		
		isExitHandled = false;
	}
	
	private void finishAction(int eventId) {
		
		isEnterHandled = true;
		
		switch(eventId) {
		case 1:
			hud.clearEntries();
			isEnterHandled = false;
			break;
		case 3:
			if(boardHidden) {
				loadLevel(levelFileNames[currentLevel]);
				initLevel(0);
				boardHidden = false;
			}
			isEnterHandled = false;	
			break;
		case 4:
			isEnterHandled = false;
			break;
		case 7:
			camBorderOffsetX = 0;
			camBorderOffsetY = 0;
			isEnterHandled = false;
			break;
		case 11:
			centerCameraOn(snake.worldX, snake.worldY);
			snake.setDirection(snake.direction);
			actionTimer = 0;
			snake.slotSnapshot = null;
			snake.slotSnapshotAux = null;
			isEnterHandled = false;	
			break;
		case 15:
			if(aiTurnDelay != 25 && currentState != 25 && currentState != 17 && aiTurnDelay != 17) {				
				int levelMusic = LEVELS_MUSIC[currentLevel]; 
				GameCanvas.soundPlayer.play(1, levelMusic, -1);
			}			
			hud.closeMenu();
			if(aiTurnDelay == 23) {
				if(lastActorIndex != -1) {
					// lastActorIndex is used as a card index into ItemDatabase.items.
					int lastCard = lastActorIndex;
					
					if(ItemDatabase.items[lastCard].getSubType() == 10) {
						lastActorIndex = -1;
					}					
					aiTurnDelay = 5;
				} else {
					activeActors.removeElement(snake);
					if(activeActors.isEmpty()) {
						activeActors.addElement(snake);
					} else {
						insertIntoTurnQueue(snake);
					}
				}
			}			
			isEnterHandled = false;	
			break;
		case 17:
			hud.clearChoices();
			isEnterHandled = false;	
			break;
		case 20:
			if(aiTurnDelay == 23 && AiArray[activeAiIndex].alive) {
				Unit nextAi = (Unit) activeActors.firstElement();
				activeActors.removeElementAt(0);
				if(activeActors.isEmpty()) {
					activeActors.addElement(nextAi);
				} else {
					insertIntoTurnQueue(nextAi);
				}
			}
			isEnterHandled = false;
			break;
		case 25:
			isEnterHandled = false;	
			break;
		case 27:
			hud.clearEntries();
			isEnterHandled = false;
			break;
		case 28:
			snake.hitByTrain = false;			
			for(int i = 0; i < AiArray.length; i++) {
				AiArray[i].markedForRemoval = false;
			}
			lastPlayerX = 140;
			lastPlayerY = 0;
        	frameDelay = 30;
			isEnterHandled = false;	
			break;
		default:
			isEnterHandled = false;	
			break;			
		}
		snake.updateState(0);
		GameCanvas.clearKeyBits();		
	}
	
	// Inserts the actor into the turn queue ordered by its current cost and renumbers the turns before it
	private void insertIntoTurnQueue(Sprite actor) {
		int snakeInitiativeCost = actor.flags;
		Sprite firstElement = (Sprite) activeActors.firstElement();
		activeActors.trimToSize();
		if (snakeInitiativeCost < firstElement.flags) {
			activeActors.insertElementAt(actor, 0);
			actor.layer = 1;
		} else {
			int i;
			for (i = 0; i < activeActors.size(); i++) {
				Sprite currentElement = (Sprite) activeActors.elementAt(i);
				if (snakeInitiativeCost < currentElement.flags) {					
					activeActors.insertElementAt(actor, i);
					actor.layer = i + 1;
					break;
				} else {
					currentElement.layer = i + 1;
				}
			}
			
			if(i == activeActors.size()) {
				activeActors.addElement(actor);
				actor.layer = i + 1;
			}
		}	
	}
	
	public void moveCamera(int horiz, int vert) {
		
		int distX;
		if(horiz > 0) {
			if(camOffsetX < -camBorderOffsetX) {
				camOffsetX += horiz;
				if(camOffsetX > 0) {
					camX += camOffsetX;
					camOffsetX = 0;
				}
			} else {
				camX += horiz;
				distX = camX - (mapWidth * 20 - displayWidth + camBorderOffsetX);
				if(distX > 0) {
					camOffsetX += distX;
					camX -= distX;
				}
			}
		} else if (horiz < 0) {
			if(camOffsetX > camBorderOffsetX) {
				camOffsetX += horiz;
				if(camOffsetX < 0) {
					camX += camOffsetX;
					camOffsetX = 0;
				}
			} else {
				camX += horiz;
				if(camX < -camBorderOffsetX) {
					camOffsetX += camX;
					camX = (short)-camBorderOffsetX;
				}
			}
		}
		
		int distY;
		if(vert > 0) {
			if(camOffsetY < -camBorderOffsetY) {
				camOffsetY += vert;
				if(camOffsetY > 0) {
					camY += camOffsetY;
					camOffsetY = 0;
				}
			} else {
				camY += vert;
				distY = camY - (mapHeight * 20 - displayHeight + camBorderOffsetY);
				if(distY > 0) {
					camOffsetY += distY;
					camY -= distY;
				}
			}
		} else if (vert < 0) {
			if(camOffsetY > camBorderOffsetY) {
				camOffsetY += vert;
				if(camOffsetY < 0) {
					camY += camOffsetY;
					camOffsetY = 0;
				}
			} else {
				camY += vert;
				if(camY < -camBorderOffsetY) {
					camOffsetY += camY;
					camY = (short)-camBorderOffsetY;
				}
			}
		}

		refreshView();
	}
	
	private void centerCameraOn(int destX, int destY) {
		camOffsetX = 0;
		camOffsetY = 0;
		moveCamera((destX - camX - (displayWidth >> 1)) + 20, destY - camY - (displayHeight >> 1));	
	}

	private void centerCameraInDirection(int srcX, int srcY, int dir) {
		camOffsetX = 0;
		camOffsetY = 0;
		switch(dir) {
		case 8 :
			centerCameraOn(srcX + 40 , srcY);					
			break;		
		case 2 :
			centerCameraOn(srcX - 40 , srcY);
			break;		
		case 1 :
			centerCameraOn(srcX, srcY - 60);
			break;		
		case 4 :
			centerCameraOn(srcX, srcY + 60);
			break;		
		}		
	}
	
	private void travelCameraInDirection(int srcX, int srcY, int dir, int speed) {
		camOffsetX = 0;
		camOffsetY = 0;
		switch(dir) {
		case 8 :
			travelCameraTo(srcX + 40 , srcY, speed);
			break;		
		case 2 :
			travelCameraTo(srcX - 40 , srcY, speed);
			break;		
		case 1 :
			travelCameraTo(srcX, srcY - 60, speed);
			break;		
		case 4 :
			travelCameraTo(srcX, srcY + 60, speed);
			break;		
		}
	}
	
	private void travelCameraTo(int destX, int destY, int speed) {
		int startX = camX + (displayWidth >> 1) - 20;
		int startY = camY + (displayHeight >> 1);
		// Keep the destination inside the map plus its border offsets
		if(camX < -camBorderOffsetX) {
			destX += -camBorderOffsetX + camX;
			if(destX < (displayWidth >> 1) + camBorderOffsetX - 20) {
				destX = (displayWidth >> 1) + camBorderOffsetX - 20;
			}
		}
		
		if(camY < -camBorderOffsetY) {
			destY += -camBorderOffsetY + camY;
			if(destY < (displayHeight >> 1) + camBorderOffsetY) {
				destY = (displayHeight >> 1) + camBorderOffsetY;
			}
		}
		
		if(camX + displayWidth > mapWidth * 20 + camBorderOffsetX) {
			destX -= camX + displayWidth - mapWidth * 20 - camBorderOffsetX;
			if(destX + displayWidth - (displayWidth >> 1) > mapWidth * 20 + camBorderOffsetX - 20) {
				destX = mapWidth * 20 + camBorderOffsetX - (displayWidth >> 1) - 20;
			}
		}
				
		if(camY + displayHeight > mapHeight * 20 + camBorderOffsetY) {
			
			destY -= camY + displayHeight - mapHeight * 20 - camBorderOffsetY;
			if(destY + displayHeight - (displayHeight >> 1)  > mapHeight * 20 + camBorderOffsetY) {
				destY = mapHeight * 20 + camBorderOffsetY - (displayHeight >> 1);
			}
		}
		
		int deltaX = destX - startX;
		int deltaY = destY - startY;

		int absDeltaX = Math.abs(deltaX);
		int absDeltaY = Math.abs(deltaY);
				
		if(absDeltaX == 0 && absDeltaY == 0) {
			refreshView();
			return;
		}
		
		if(forceRetarget || (destX != gameState || destY != animationFrame)) {

			int stepX = sign(deltaX);
			int stepY = sign(deltaY);
						
			int runningEndY = absDeltaY >> 1;
			int runningEndX = absDeltaX >> 1;
			
			int startX1 = startX;
			int startY1 = startY;
									
			// Walk a line towards the destination, storing one camera point per 'speed' pixels
			if (absDeltaX >= absDeltaY) {
				camPath = new short[(absDeltaX / speed) + 1][2];			
				for (int i = 0; i < absDeltaX; i++) {
					runningEndX += absDeltaY;
					if (runningEndX >= absDeltaX) {
						runningEndX -= absDeltaX;
						startY1 += stepY;
					}
					startX1 += stepX;				
					if(i % (speed > 1? speed >> 1 : 1) == 0 ) {
						camPath[i / speed][0] = (short) (startX1);
						camPath[i / speed][1] = (short) (startY1);
					}
				}
			} else {
				camPath = new short[(absDeltaY / speed) + 1][2];			
				for (int i = 0; i < absDeltaY; i++) {
					runningEndY += absDeltaX;
					if (runningEndY >= absDeltaY) {
						runningEndY -= absDeltaY;
						startX1 += stepX;
					}
					startY1 += stepY;
					if(i % (speed > 1? speed >> 1 : 1) == 0 ) {
						camPath[i / speed][0] = (short) (startX1);
						camPath[i / speed][1] = (short) (startY1);
					}
				}
			}

			if (camPath != null) {
				travelIndex = 0;
				camPath[camPath.length - 1][0] = (short) destX;
				camPath[camPath.length - 1][1] = (short) destY;
				gameState = destX;
				animationFrame = destY;
				forceRetarget = false;
				camIsTraveling = true;
			}
		}
	}
	
	private void updateCameraTravel() {
		
		if(camIsTraveling) {
			centerCameraOn(camPath[travelIndex][0], camPath[travelIndex][1]);
			travelIndex++;
			if(travelIndex >= camPath.length) {
				travelIndex = 0;
				camIsTraveling = false;
				camPath = null;
				hasPendingAction = false;						
			}
		}
		
	}
	
	private void refreshView() {
		if(camX < 20) {
			hudY = 0;
			maxCol = hudY + (displayWidth + camX) / 20 + 1;			
			lastTileX = -camX;
			offsetX = 0;
		} else {
			hudY = (camX / 20) - 1;
			maxCol = hudY + (displayWidth / 20) + 2;
			if(maxCol >= mapWidth) {
				maxCol = mapWidth - 1;
			}			
			lastTileX = displayStartX - 20;
			offsetX = -(camX % 20);
		}
				
		if(camY < 20) {
			hudX = 0;
			cardIndex = hudX + (displayHeight + camY) / 20 + 1;			
			lastTileY = -camY;
			offsetY = 0;
		} else {
			 hudX = (camY / 20) - 1;
			 cardIndex = hudX + (displayHeight / 20) + 2;
			 if(cardIndex >= mapHeight) {
				 cardIndex = mapHeight - 1;
			 }
			 lastTileY = displayStartY - 20;
			 offsetY = -(camY % 20);
		}
		
		snake.syncDrawPosition();
		
		for(int i = 0; i < AiArray.length; i++) {
			AiArray[i].updateScreenPos();
		}		
		
		updateTileBuffer();
		
		// Visible area in pixels, one pixel wider on each side
		kills = hudX * 20 - 1;
		damageTaken = cardIndex * 20 + 1;
		coinsCollected = hudY * 20 - 1;
		bonusCount = maxCol * 20 + 1;
		
		updateDisplayQueue();
	}
	
	public void updateDisplayQueue() {
		
		actionQueue.removeAllElements();
		defaultDepth = 10000;
		
		if(snake.worldX >= coinsCollected && snake.worldX <= bonusCount && snake.worldY >= kills && snake.worldY <= damageTaken) {
			insertByDepth(snake);
			int startY = snake.worldY / 20;
			int startX = snake.worldX / 20;
			
			for(int y = startY - 2; y < startY + 2; y++) {
				for(int x = startX - 1; x < startX + 3; x++) {
					if(y > 0 && y < mapHeight && x > 0 && x < mapWidth) {
						if(tileLayer1[y][x] != -1) {
							insertByDepth(new Sprite(x * 20, y * 20, (y + (tileLayerZ[y][x] & 0x0F) + 1) * 20, tileLayer1[y][x]));
						
						}
						if(!((currentState == 13 || (currentState == 22 && subState == 13)) && hidingActive)) {
							if(tileLayer2[y][x] != -1) {
								insertByDepth(new Sprite(x * 20, y * 20, 10000, tileLayer2[y][x]));
							}
						}
					}
				}				
			}			
			
			if((currentState == 13 || aiTurnDelay == 13 || (currentState == 22 && subState == 13)) && hidingActive) {
				if(snake.visited != null) {
					for(int y = 0; y < snake.visited.length; y++) {
						for(int x = 0; x < snake.visited[y].length; x++) {
							if(snake.visited[y][x][0] > -2) {
								int realY = (y << 1) + snake.gridOffsetX;
								int realX = (x << 1) + snake.gridOffsetY;
								
								if(realY >= bufferOriginY && realY < bufferOriginY + BUFFER_TILE_HEIGHT && realX >= bufferOriginX && realX < bufferOriginX + BUFFER_TILE_WIDTH && realY > 0 && realY < mapHeight - 1 && realX > 0 && realX < mapWidth - 1) {
									if(tileLayer2[realY][realX] != -1) {
										insertByDepth(new Sprite(realX * 20, realY * 20, 10000, tileLayer2[realY][realX]));
									}
									if(tileLayer2[realY + 1][realX] != -1) {
										insertByDepth(new Sprite(realX * 20, (realY + 1) * 20, 10000, tileLayer2[realY + 1][realX]));
									}
									if(tileLayer2[realY][realX + 1] != -1) {
										insertByDepth(new Sprite((realX + 1) * 20, realY * 20, 10000, tileLayer2[realY][realX + 1]));
									}
									if(tileLayer2[realY + 1][realX + 1] != -1) {
										insertByDepth(new Sprite((realX + 1) * 20, (realY + 1) * 20, 10000, tileLayer2[realY + 1][realX + 1]));
									}
								}
							}
						}
					}
				}		
			}
		}
		
		for(int i = 0; i < AiArray.length; i++) {			
			if(AiArray[i].worldX >= coinsCollected - AiArray[i].areaX && AiArray[i].worldX <= bonusCount + AiArray[i].areaWidth && AiArray[i].worldY >= kills - AiArray[i].areaHeight && AiArray[i].worldY <= damageTaken + AiArray[i].areaY) {
				insertByDepth(AiArray[i]);
				refillDisplayQueue(AiArray[i]);
			}			
		}
		
		for(int i = 1; i < objectArray.length; i++) {			
			if(objectArray[i] != null) {
				if(objectArray[i].worldX >= coinsCollected - objectArray[i].hit && objectArray[i].worldX <= bonusCount + objectArray[i].speed && objectArray[i].worldY >= kills - objectArray[i].range && objectArray[i].worldY <= damageTaken + objectArray[i].priority) {
					if(objectArray[i].spriteIndex == 91) {
						if(scriptArray[0][0] == 0 || scriptArray[0][0] == 1) {
							insertByDepth(objectArray[i]);
							refillDisplayQueue(objectArray[i]);
						}					
					} else {
						insertByDepth(objectArray[i]);
						refillDisplayQueue(objectArray[i]);
					}
				}	
			}
		}		
	}
	
	public void refillDisplayQueue(Sprite el) {
		int startY = el.worldY / 20;
		int startX = el.worldX / 20;
		
		for(int y = startY - 2; y < startY + 3; y++) {
			for(int x = startX - 1; x < startX + 4; x++) {
				if(y > 0 && y < mapHeight && x > 0 && x < mapWidth) {
					if(tileLayer1[y][x] != -1) {
						insertByDepth(new Sprite(x * 20, y * 20, (y + (tileLayerZ[y][x] & 0x0F) + 1) * 20, tileLayer1[y][x]));
					}
					if(tileLayer2[y][x] != -1) {
						insertByDepth(new Sprite(x * 20, y * 20, 10000, tileLayer2[y][x]));
					}
				}
			}				
		}
	}
	
	public static void drawTile(GraphicsWrapper g, int tileValue, int positionX, int positionY) {

		int yOffset, srcId;
		
		if(tileValue >= 0 && tileValue < 20) {
			srcId = LEVELS_IMAGES[currentLevel][0];
		} else if(tileValue >= 20 && tileValue < 50) {
			tileValue -= 20;
			srcId = LEVELS_IMAGES[currentLevel][1];
			
			if(currentLevel == 13) {
				positionY = ((positionY + animationTick) % (displayHeight + 20)) - 20;
			}
			
		} else if(tileValue >= 50 && tileValue < 87) {
			tileValue -= 50;
			srcId = LEVELS_IMAGES[currentLevel][2];
		} else if(tileValue >= 87 && tileValue < 112) {
			tileValue -= 87;
			srcId = LEVELS_IMAGES[currentLevel][3];
		} else if(tileValue >= 112 && tileValue < 122) {
			tileValue -= 112;
			srcId = LEVELS_IMAGES[currentLevel][4];
		} else {
			return;
		}

		// Tiles are stacked vertically in the source image
		yOffset = tileValue * 20;
		g.setClip(positionX, positionY, 20, 20);
		g.drawImage(GameCanvas.images[srcId], positionX, positionY - yOffset);
	}

    // redraws the buffer cell of map tile (tx, ty); tiles outside the map are filled black
    private static void redrawBufferTile(int tx, int ty) {
        int rx = 0;
        if (tx >= 0) {
            rx = (tx % BUFFER_TILE_WIDTH) * 20;
        } else {
            rx = (BUFFER_TILE_WIDTH + tx) * 20;
        }

        int ry = 0;
        if (ty >= 0) {
            ry = (ty % BUFFER_TILE_HEIGHT) * 20;
        } else {
            ry = (BUFFER_TILE_HEIGHT + ty) * 20;
        }
        boardImageGraphics.setClip(rx, ry, 20, 20);
        boardImageGraphics.setColor(0);
        if ((ty < 0) || (tx < 0) || (tx >= mapWidth) || (ty >= mapHeight)) {
            boardImageGraphics.fillRect(rx, ry, 20, 20);
        } else {
            if (tileLayer0[ty][tx] != -1) {
                drawTile(boardImageGraphics, tileLayer0[ty][tx], rx, ry);
            }
            if (tileLayer1[ty][tx] != -1) {
                drawTile(boardImageGraphics, tileLayer1[ty][tx], rx, ry);
            }
            if (tileLayer2[ty][tx] != -1) {
                drawTile(boardImageGraphics, tileLayer2[ty][tx], rx, ry);
            }
        }
    }

    /* creates and fills background buffer image. player & other objects not here. */
    public void updateTileBuffer() {
        if (boardImageBuffer == null) {
            boardImageBuffer =
                    Image.createImage(BUFFER_PIXEL_WIDTH, BUFFER_PIXEL_HEIGHT);
        }
        if (boardImageGraphics == null) {
            boardImageGraphics = new GraphicsWrapper(boardImageBuffer.getGraphics());
        }

        updateSnakeHiding();

        int tx = camX / 20;
        int ty = camY / 20;

        if (tx != bufferOriginX) {
            int x0, x1;
            if (tx < bufferOriginX) {
                x0 = tx;
                x1 = bufferOriginX;
                if (tx + BUFFER_TILE_WIDTH < x1) {
                    x1 = tx + BUFFER_TILE_WIDTH;
                }
            } else {
                x0 = bufferOriginX + BUFFER_TILE_WIDTH;
                x1 = tx + BUFFER_TILE_WIDTH;
                if (tx < 0) {
                    x0 += tx;
                }
            }

            for (int i = x0; i != x1; i++) {
                int c0 = ty + BUFFER_TILE_HEIGHT;
                for (int j = ty; j != c0; j++) {
                    redrawBufferTile(i, j);
                }
            }
            bufferOriginX = (short) tx;
        }

        if (ty != bufferOriginY) {
            int y0, y1;
            if (ty < bufferOriginY) {
                y0 = ty;
                y1 = bufferOriginY;
                if (ty + BUFFER_TILE_HEIGHT < y1) {
                    y1 = ty + BUFFER_TILE_HEIGHT;
                }
            } else {
                y0 = bufferOriginY + BUFFER_TILE_HEIGHT;
                y1 = ty + BUFFER_TILE_HEIGHT;
                if (ty < 0) {
                    y0 += ty;
                }
            }
            for (int j = y0; j != y1; j++) {
                int r0 = tx + BUFFER_TILE_WIDTH;
                for (int i = tx; i != r0; i++) {
                    redrawBufferTile(i, j);
                }
            }

            bufferOriginY = (short) ty;
        }

        if (tx < 0) {
            bufferOffsetX = BUFFER_PIXEL_WIDTH + camX;
        } else {
            bufferOffsetX = camX % BUFFER_PIXEL_WIDTH;
        }
        bufferRemainX = BUFFER_PIXEL_WIDTH - bufferOffsetX;

        if (ty < 0) {
            bufferOffsetY = BUFFER_PIXEL_HEIGHT + camY;
        } else {
            bufferOffsetY = camY % BUFFER_PIXEL_HEIGHT;
        }
        bufferRemainY = BUFFER_PIXEL_HEIGHT - bufferOffsetY;
    }

    public static void releaseTileBuffer() {
        boardImageGraphics = null;
        boardImageBuffer = null;
    }

    /* tests if Snake should be hidden or not. Deals with mats. */
    private void updateSnakeHiding() {
        if (!snake.hasTarget) {
            //place on mat (mid way)
            if (tileLayer2[snake.gridX][snake.gridY] != -1) {
                applyHidingLayer(true);
                snake.setTargetPoint(snake.gridX, snake.gridY);
            } else if ((snake.gridX - 1 > 0)
                    && (tileLayer2[snake.gridX - 1][snake.gridY] != -1)) {
                //snake on top half of 2 tile high mat
                applyHidingLayer(true);
                snake.setTargetPoint(snake.gridX - 1, snake.gridY);
            }
        }
        if (snake.hasTarget
                && (tileLayer2[snake.gridX][snake.gridY] == -1)
                && (tileLayer2[snake.gridX - 1][snake.gridY] == -1)
                && (tileLayer2[snake.gridX - 1][snake.gridY + 1] == -1)
                && (tileLayer2[snake.gridX][snake.gridY + 1] == -1)) {
            applyHidingLayer(false);
            snake.hasTarget = false;
        }
    }

    /* hides or shows snake state */
    private void applyHidingLayer(boolean state) {
        for (int j = 0; j < tileLayer2.length; j++) {
            for (int i = 0; i < tileLayer2[j].length; i++) {
                if (tileLayer2[j][i] > 0) {
                    if (state) {
                        tileLayer2[j][i]++;
                    } else {
                        tileLayer2[j][i]--;
                    }
                    // redraw tile if it's been changed and is currently on-screen 
                    // in order to see changes straight away
                    if ((i >= bufferOriginX &&
                            i < bufferOriginX + BUFFER_TILE_WIDTH) &&
                            (j >= bufferOriginY &&
                            j < bufferOriginY + BUFFER_TILE_HEIGHT)) {
                        redrawBufferTile(i, j);
                    }
                }
            }
        }
        hidingActive = state;
    }

    // direction flag from (ox, oy) towards (dx, dy); random when both points are equal
    public static int computeDirection(int ox, int oy, int dx, int dy) {
        int dirx = dx - ox;
        int diry = dy - oy;
        int dir = 0;
        if (dirx == 0 && diry == 0) {
            dir = (1 << GameCanvas.randomInRange(0, 3));
        } else if (dirx >= 0) {
            if (diry >= 0) {
                if (dirx > diry) {
                    dir = 4;
                } else {
                    dir = 8;
                }
            } else {
                if ((-diry) > dirx) {
                    dir = 2;
                } else {
                    dir = 4;
                }
            }
        } else {
            if (diry >= 0) {
                if ((-dirx) > diry) {
                    dir = 1;
                } else {
                    dir = 8;
                }
            } else {
                if ((-dirx) > (-diry)) {
                    dir = 1;
                } else {
                    dir = 2;
                }
            }
        }
        return dir;
    }

    // direction flags including diagonals, within tolerance tol
    public static int computeFullDirection(int ox, int oy, int dx, int dy, int tol) {
        int dirx = dx - ox;
        int diry = dy - oy;
        if (dirx > 0) {
            if (diry > 0) {
                if (dirx >= diry - tol && dirx <= diry + tol) {
                    return 12;
                } else {
                    if (dirx > diry) {
                        return 4;
                    } else {
                        return 8;
                    }
                }
            } else if (diry < 0) {
                if ((-dirx) >= diry - tol && (-dirx) <= diry + tol) {
                    return 6;
                } else {
                    if ((-diry) > dirx) {
                        return 2;
                    } else {
                        return 4;
                    }
                }
            } else {
                return 4;
            }
        } else if (dirx < 0) {
            if (diry > 0) {
                if ((-dirx) >= diry - tol && (-dirx) <= diry + tol) {
                    return 9;
                } else {
                    if ((-dirx) > diry) {
                        return 1;
                    } else {
                        return 8;
                    }
                }
            } else if (diry < 0) {
                if ((-dirx) >= (-diry) - tol && (-dirx) <= (-diry) + tol) {
                    return 3;
                } else {
                    if ((-dirx) > (-diry)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } else {
                return 1;
            }
        } else {
            if (diry > 0) {
                return 8;
            } else {
                return 2;
            }
        }
    }

    public static int sign(int val) {
        if (val > 0) {
            return 1;
        } else if (val < 0) {
            return -1;
        }
        return 0;
    }

    // walks a Bresenham line until blocked, recording every second tile reached into pts
    public static void lineOfSight(int x0, int y0, int x1, int y1, int[] pts) {
        int qx = x0;
        int qy = y0;
        int dy = y1 - y0;
        int dx = x1 - x0;
        int absdy = Math.abs(dy);
        int absdx = Math.abs(dx);
        int exdy = sign(dy);
        int exdx = sign(dx);

        if (absdy == absdx) {
            if (exdx < 0) {
                qx -= 1;
                x1 -= 1;
            }
            if (exdy > 0) {
                qy += 1;
                y1 += 1;
            }
        }

        int lastx = qx;
        int lasty = qy;

        dy = y1 - qy;
        dx = x1 - qx;
        absdy = Math.abs(dy);
        absdx = Math.abs(dx);
        exdy = sign(dy);
        exdx = sign(dx);

        int prror = absdx / 2;
        int prxor = absdy / 2;
        while (qx != x1 || qy != y1) {
            if (absdy >= absdx) {
                prxor += absdx;
                if (prxor >= absdy) {
                    prxor -= absdy;
                    qx += exdx;
                }
                qy += exdy;
            } else {
                prror += absdy;
                if (prror >= absdx) {
                    prror -= absdx;
                    qy += exdy;
                }
                qx += exdx;
            }

            boolean cornercutx = false;
            if (qy != lasty && qx != lastx) {
                cornercutx = true;
            }
            if (qx != lastx) {
                if (exdx < 0) {
                    if (qx + 1 >= mapHeight) {
                        break;
                    } else if ((visionMapData[qx + 1][lasty] & 1) != 0 || (visionMapData[qx][qy] & 4) != 0) {
                        break;
                    }
                } else if (exdx > 0) {
                    if (qx - 1 < 0) {
                        break;
                    } else if ((visionMapData[qx - 1][lasty] & 4) != 0 || (visionMapData[qx][qy] & 1) != 0) {
                        break;
                    }
                }
                if (!cornercutx) {
                    lastx = qx;
                }
            }
            if (qy != lasty) {
                if (exdy < 0) {
                    if (qy + 1 >= mapWidth) {
                        break;
                    } else if ((visionMapData[lastx][qy + 1] & 2) != 0 || (visionMapData[qx][qy] & 8) != 0) {
                        break;
                    }
                } else if (exdy > 0) {
                    if (qy - 1 < 0) {
                        break;
                    } else if ((visionMapData[lastx][qy - 1] & 8) != 0 || (visionMapData[qx][qy] & 2) != 0) {
                        break;
                    }
                }
                lasty = qy;
                if (cornercutx) {
                    lastx = qx;
                }
            }

            int ry = qy;
            int rx = qx;
            boolean record = false;
            if ((((qy - y0) & 1) == 0) && (((qx - x0) & 1) == 0)) {
                record = true;
            } else if (((((qy - 1) - y0) & 1) == 0) && (((qx - x0) & 1) == 0)) {
                record = true;
                ry = qy - 1;
            } else if (((((qy - 1) - y0) & 1) == 0) && (((qx + 1 - x0) & 1) == 0)) {
                record = true;
                ry = qy - 1;
                rx = qx + 1;
            } else if ((((qy - y0) & 1) == 0) && (((qx + 1 - x0) & 1) == 0)) {
                record = true;
                rx = qx + 1;
            }
            if (record) {
                if (ry == y0 && rx == x0) {
                    continue;
                }
                for (int i = 0; i < pts.length; i += 2) {
                    if (pts[i] == -1) {
                        pts[i] = rx;
                        pts[i + 1] = ry;
                        i = pts.length;
                    } else if (pts[i] == rx && pts[i + 1] == ry) {
                        i = pts.length;
                    }
                }
            }
        }
    }

    // line of sight limited to the half plane the viewer faces (dir)
    public static boolean lineOfSight(int x0, int y0, int x1, int y1, int dir) {
        int dy = y1 - y0;
        int dx = x1 - x0;
        int absdy = Math.abs(dy);
        int absdx = Math.abs(dx);

        if (absdy == absdx) {
            switch (dir) {
                case 1:
                    if (dx < 0 && absdy <= absdx) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                case 4:
                    if (dx > 0 && absdy <= absdx) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                case 2:
                    if (dy < 0 && absdx <= absdy) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                case 8:
                    if (dy > 0 && absdx <= absdy) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (dir) {
                case 1:
                    if (dx < 0 && absdy <= absdx) {
                        if (lineOfSight(x0 - 1, y0, x1, y1)) {
                            return true;
                        } else if (lineOfSight(x0 - 1, y0 + 1, x1, y1 + 1)) {
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (dx > 0 && absdy <= absdx) {
                        if (lineOfSight(x0, y0, x1 - 1, y1)) {
                            return true;
                        } else if (lineOfSight(x0, y0 + 1, x1 - 1, y1 + 1)) {
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (dy < 0 && absdx <= absdy) {
                        if (lineOfSight(x0, y0, x1, y1)) {
                            return true;
                        } else if (lineOfSight(x0 - 1, y0, x1 - 1, y1)) {
                            return true;
                        }
                    }
                    break;
                case 8:
                    if (dy > 0 && absdx <= absdy) {
                        if (lineOfSight(x0, y0 + 1, x1, y1)) {
                            return true;
                        } else if (lineOfSight(x0 - 1, y0 + 1, x1 - 1, y1)) {
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    // Bresenham line of sight; true if no wall blocks the line
    public static boolean lineOfSight(int x0, int y0, int x1, int y1) {
        int qx = x0;
        int qy = y0;
        int dy = y1 - y0;
        int dx = x1 - x0;
        int absdy = Math.abs(dy);
        int absdx = Math.abs(dx);
        int exdy = sign(dy);
        int exdx = sign(dx);

        if (absdy == absdx) {
            if (exdx < 0) {
                qx -= 1;
                x1 -= 1;
            }
            if (exdy > 0) {
                qy += 1;
                y1 += 1;
            }
        }

        int lastx = qx;
        int lasty = qy;

        dy = y1 - qy;
        dx = x1 - qx;
        absdy = Math.abs(dy);
        absdx = Math.abs(dx);
        exdy = sign(dy);
        exdx = sign(dx);

        int prror = absdx / 2;
        int prxor = absdy / 2;
        while (qx != x1 || qy != y1) {
            if (absdy >= absdx) {
                prxor += absdx;
                if (prxor >= absdy) {
                    prxor -= absdy;
                    qx += exdx;
                }
                qy += exdy;
            } else {
                prror += absdy;
                if (prror >= absdx) {
                    prror -= absdx;
                    qy += exdy;
                }
                qx += exdx;
            }


            boolean cornercutx = false;
            if (qy != lasty && qx != lastx) {
                cornercutx = true;
            }
            if (qx != lastx) {
                if (exdx < 0) {
                    if (qx + 1 >= mapHeight) {
                        return false;
                    } else if ((visionMapData[qx + 1][lasty] & 1) != 0 || (visionMapData[qx][qy] & 4) != 0) {
                        return false;
                    }
                } else if (exdx > 0) {
                    if (qx - 1 < 0) {
                        return false;
                    } else if ((visionMapData[qx - 1][lasty] & 4) != 0 || (visionMapData[qx][qy] & 1) != 0) {
                        return false;
                    }
                }
                if (!cornercutx) {
                    lastx = qx;
                }
            }
            if (qy != lasty) {
                if (exdy < 0) {
                    if (qy + 1 >= mapWidth) {
                        return false;
                    } else if ((visionMapData[lastx][qy + 1] & 2) != 0 || (visionMapData[qx][qy] & 8) != 0) {
                        return false;
                    }
                } else if (exdy > 0) {
                    if (qy - 1 < 0) {
                        return false;
                    } else if ((visionMapData[lastx][qy - 1] & 8) != 0 || (visionMapData[qx][qy] & 2) != 0) {
                        return false;
                    }
                }
                lasty = qy;
                if (cornercutx) {
                    lastx = qx;
                }
            }
        }
        return true;
    }

    public static void computeVisionGrid(int vision[][], int[] pts, int x0, int y0, int dir) {
        if (vision == null) {
            return;
        }

        try {
            for (int i = 0; i < pts.length; i++) {
                pts[i] = -1;
            }

            lineOfSight(x0, y0, x0 + (vision[3][0] << 1),
                    y0 + (vision[3][1] << 1), pts);
            lineOfSight(x0, y0, x0 + (vision[0][0] << 1),
                    y0 + (vision[0][1] << 1), pts);
            lineOfSight(x0, y0, x0 + (vision[6][0] << 1),
                    y0 + (vision[6][1] << 1), pts);

            int pi = 0;
            while (pts[pi] != -1) {
                pi++;
            }
            if (lineOfSight(x0, y0, x0 + (vision[1][0] << 1),
                    y0 + (vision[1][1] << 1), dir)) {
                pts[pi] = x0 + (vision[1][0] << 1);
                pts[pi + 1] = y0 + (vision[1][1] << 1);
                pi += 2;
            }
            if (lineOfSight(x0, y0, x0 + (vision[2][0] << 1),
                    y0 + (vision[2][1] << 1), dir)) {
                pts[pi] = x0 + (vision[2][0] << 1);
                pts[pi + 1] = y0 + (vision[2][1] << 1);
                pi += 2;
            }
            if (lineOfSight(x0, y0, x0 + (vision[4][0] << 1),
                    y0 + (vision[4][1] << 1), dir)) {
                pts[pi] = x0 + (vision[4][0] << 1);
                pts[pi + 1] = y0 + (vision[4][1] << 1);
                pi += 2;
            }
            if (lineOfSight(x0, y0, x0 + (vision[5][0] << 1),
                    y0 + (vision[5][1] << 1), dir)) {
                pts[pi] = x0 + (vision[5][0] << 1);
                pts[pi + 1] = y0 + (vision[5][1] << 1);
            }
        } catch (Exception ex) {
            // errors (e.g. a full point list) are ignored
        }
    }

    // set which AI has to go to ALERT mode (alert-status)

    public static void alertAiAround(int ox, int oy, int px, int py, int dist, boolean alertAll) {
        int i = 0;
        while (i < AiArray.length) {
            if (AiArray[i].alive) {
                if (manhattanDistance(ox, oy, AiArray[i].tileCol, AiArray[i].tileRow) <= dist) {
                    if (alertAll || (!AiArray[i].chasingPlayer)) {
                        AiArray[i].requestChase(px, py);
                    }
                }
            }
            i++;
        }
    }

// check for enemies around the Snake and alert them

    public static boolean checkAiSeeingSnake() {
        boolean caught = false;
        for (int i = 0; i < AiArray.length; i++) {
            if (AiArray[i].alive && AiArray[i].command != 3 &&
                    AiArray[i].command != 4 &&
                    AiArray[i].command != 0) {
                if (manhattanDistance(
                        snake.gridX,
                        snake.gridY,
                        AiArray[i].tileCol,
                        AiArray[i].tileRow) <= 8) {
                    boolean isAlertedBefore = AiArray[i].chasingPlayer;
                    if (AiArray[i].attackPlayerIfReachable()) {
                        caught = true;
                        if (AiArray[i].unitType == 9)
                        {
                            setAlert(true);
                            alertAiAround(AiArray[i].tileCol, AiArray[i].tileRow, snake.gridX, snake.gridY, 12, true);
                        } else if (alertPercent > 0) {
                            alertCooldown = 100;
                        }
                    }
                    if (!isAlertedBefore && AiArray[i].chasingPlayer) {
                        snake.shotFired = true;
                    }
                    if (alertCooldown > 0) {
                        int sound = snake.findSlot(15);
                        if (sound != -1) {
                            sound = snake.inventory[sound];
                        } else {
                            sound = -1;
                        }
                        if ((sound == -1) && (Bomber.currentState != 3) && (Bomber.currentState != 7)) {
                            if (AiArray[i].isReachable(snake.gridX, snake.gridY)) {
                                if (AiArray[i].chasingPlayer) {
                                    AiArray[i].requestChase(snake.gridX, snake.gridY);
                                } else {
                                    AiArray[i].requestFlee(snake.gridX, snake.gridY);
                                }
                            }
                        }
                    }
                }
            }
        }
        //Alarm tile
        if ((tileLayerZ[snake.gridX][snake.gridY] & 0x40) == 0x40) {
            if ((Bomber.currentState != 5) && (Bomber.currentState != 3)) {
                alertPercent = 100;
                alertCooldown = 100;
                alertAiAround(snake.gridX, snake.gridY, snake.gridX, snake.gridY, 12, true);
            }
        }
        // being seen uses up equipment 11
        if (caught) {
            if (snake.findSlot(11) != -1) {
                snake.clearSlot(snake.findSlot(11));
            }
        }
        return caught;
    }

    // check for enemies around and check if they can hear Snake

    public static void checkAiHearing(int ox, int oy) {
        for (int i = 0; i < AiArray.length; i++) {
            if (AiArray[i].alive) {
                int sound = snake.findSlot(15);
                if (sound != -1) {
                    sound = snake.inventory[sound];
                } else {
                    sound = -1;
                }
                if ((sound == -1) &&
                        (AiArray[i].isReachable(ox, oy))) {
                    System.out.println("set Caution from sound/knock");
                    AiArray[i].requestFlee(ox, oy);
                }
            }
        }
    }

    public static boolean checkSnakeSeeingAI(int distForTargeting) {
        boolean ai_seen = false;
        for (int i = 0; i < AiArray.length; i++) {
            if (AiArray[i].alive) {
                if (manhattanDistance(
                        snake.gridX,
                        snake.gridY,
                        AiArray[i].tileCol,
                        AiArray[i].tileRow) <= distForTargeting &&
                        lineOfSight(
                        snake.gridX,
                        snake.gridY,
                        AiArray[i].tileCol,
                        AiArray[i].tileRow,
                        snake.direction)) {
                    ai_seen = true;
                    AiArray[i].selectionLocked = true;
                } else {
                    AiArray[i].selectionLocked = false;
                }
            }
        }
        for (int i = 0; i < objectArray.length; i++) {
            if (objectArray[i] != null && objectArray[i].attacking) {
                if (manhattanDistance(
                        snake.gridX,
                        snake.gridY,
                        objectArray[i].tileY,
                        objectArray[i].tileX) <= 10 &&
                        lineOfSight(
                        snake.gridX,
                        snake.gridY,
                        objectArray[i].tileY,
                        objectArray[i].tileX,
                        snake.direction)) {
                    ai_seen = true;
                    objectArray[i].isHit = true;
                } else {
                    objectArray[i].isHit = false;
                }
            }
        }
        return ai_seen;
    }

    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        int dist = Math.abs(y1 - y2) + Math.abs(x1 - x2);
        return dist;
    }

    /**
     * Contains the best route to get from one point to another. Each pair
     * of indexes each represent a different point along this 'best' path.
     * Figures out the least costly path between (startRow,startCol) and (goalRow,goalCol).
     * @return int 2d array indicating the points along the route, goal first,
     * or null if no route could be found.
     */
    public static int[][] aStarSearch(int startRow, int startCol, int goalRow,
            int goalCol, boolean include_snake)
    {

        Hashtable youngTree = new Hashtable(); // children; nodes pending exploration
        Hashtable matureTree = new Hashtable(); // parents; nodes already expanded
        LinkedNode currentNode = new LinkedNode(); // node we want to expand
        LinkedNode newNode; // node generated when expanding currentNode
        LinkedNode goalNode = new LinkedNode(); // target node, which leads to final solution
        int child = 0; // key for the child

        // set up the goal and the starting spot
        currentNode.x = startCol;
        currentNode.y = startRow;
        goalNode.x += goalCol;
        goalNode.y = goalRow;
        currentNode.dx = 0;
        currentNode.dy = manhattanDistance(startRow, startCol, goalRow, goalCol);
        if (currentNode.dy == 0) {
            return null;  // Special case: start is end of path.
        }
        currentNode.next = null;
        currentNode.updateTotal();

        //  put the starting node in the young tree
        youngTree.put( new Integer((currentNode.y<<8)+(currentNode.x)), currentNode );

        // loop until the youngTree is empty (path not found) or goal
        // is found, in which case we return out of the search loop
        while ( !youngTree.isEmpty() )
        {
            // find the lowest cost node on the youngTree to expand next
            int lowest_total = 10000;
            for ( Enumeration e = youngTree.elements(); e.hasMoreElements(); )
            {
                LinkedNode obj;
                obj = (LinkedNode) e.nextElement();
                if ( obj.total < lowest_total )
                {
                    lowest_total = obj.total;
                    child = (obj.y<<8)+(obj.x);
                }

            }

            //move the node to be expanded from the youngTree to the matureTree
            Integer key = new Integer(child);
            currentNode = (LinkedNode) youngTree.get(key);
            youngTree.remove(key);
            matureTree.put(key, currentNode);

            // if the goal has been reached, we're DONE
            if ( (currentNode.x == goalNode.x) &&
                    (currentNode.y == goalNode.y) )
            {
                //the path has been found; return it
                int[][] finalpath = new int[currentNode.dx>>1][2];
                for ( int i=0; i < finalpath.length; i++ ) {
                    //set the first row's 'row' to the current row in the path;
                    //repeat for the column, and repeat i times for each node in the path
                    finalpath[i][0] = currentNode.y;
                    finalpath[i][1] = currentNode.x;

                    //move to the next node
                    currentNode = currentNode.next;
                }

                //return the resulting optimal path
                return finalpath;
            }

            //check each direction for this node.
            //EXPAND the node in every direction possible.
            for ( int direction=0; direction<4; direction++ )
            {
                // use this variable to indicate that a child doesn't
                // need to be considered due to a wall or the map edge
                boolean no_go = false;
                boolean moveAI = false;
                child = 0;

                // create a new node ... say that this is the child we
                // we are considering from this parent
                newNode = new LinkedNode();
                newNode.x = currentNode.x;
                newNode.y = currentNode.y;

                // adjust the child's position (move to next node) according
                // to the direction we are considering
                switch( direction )
                {
                    case 0: //LEFT
                        if( newNode.x - 2 < 0 ||
                                (boundMapData[newNode.y][newNode.x] & 0x02) != 0 )no_go = true;
                        else if( newNode.x - 2 >= 0
                                && (boundMapData[newNode.y][newNode.x - 2] & 0x10) != 0 ) moveAI = true;
                        newNode.x -= 2;
                        break;
                    case 1: //RIGHT
                        if( newNode.x + 1 >= mapWidth ||
                                (boundMapData[newNode.y][newNode.x+1] & 0x08) != 0 )no_go = true;
                        else if( newNode.x +2<mapWidth
                                && (boundMapData[newNode.y][newNode.x + 2] & 0x10) != 0 ) moveAI = true;
                        newNode.x += 2;
                        break;
                    case 2: //DOWN
                        if( newNode.y + 2 >= mapHeight ||
                                (boundMapData[newNode.y][newNode.x] & 0x04)!=0 )no_go = true;
                        else if( newNode.y+2<mapHeight
                                && (boundMapData[newNode.y + 2][newNode.x] & 0x10) != 0 ) moveAI = true;
                        newNode.y += 2;
                        break;
                    case 3: //UP
                        if( newNode.y - 1 < 0 ||
                                (boundMapData[newNode.y-1][newNode.x] & 0x01)!=0 )no_go = true;
                        else if( newNode.y-2 >= 0
                                && (boundMapData[newNode.y - 2][newNode.x] & 0x10) != 0 ) moveAI = true;
                        newNode.y -= 2;
                        break;

                    default:
                        break;
                }

                // when asked to, treat the snake's tile as blocked
                if ((include_snake==true)&&(newNode.x == snake.gridY)&&(newNode.y == snake.gridX)) {
                    no_go = true;
                }

                // an AI stands on the next tile: if it follows a path, make it move on
                if ( moveAI==true )
                {
                    for ( int p=0; p<AiArray.length; p++ )
                    {
                        if ( AiArray[p].tileCol==newNode.y
                                && AiArray[p].tileRow==newNode.x )
                        {
                            if ( AiArray[p].pathStep<=0 ) ;
                            else AiArray[p].cornered = true;
                            break;
                        }
                    }
                }

                // never consider expanding a node that is blocked or
                // occupied by an AI
                if ( (no_go==false)&&(moveAI==false) )
                {
                    Integer newkey = new Integer((newNode.y<<8)+(newNode.x));
                    if ( !matureTree.containsKey(newkey) ) // if its not an mature child...
                    {
                        //calculate the child's "h" (estimated cost to the goal)
                        int Tcost = manhattanDistance(newNode.y, newNode.x,
                                goalNode.y, goalNode.x);

                        //put the child's cost and parent values in the child
                        newNode.dx += (currentNode.dx+2);
                        newNode.dy = Tcost;
                        newNode.next = currentNode;
                        newNode.updateTotal(); // incorporate both costs
                                                // into the total cost

                        //search for the new child in the young
                        // tree; if it isn't there, then add it
                        LinkedNode tempNode;
                        tempNode = (LinkedNode) youngTree.get(newkey);
                        if ( tempNode == null )
                        {
                            youngTree.put(newkey,newNode);
                        }

                        else
                        {
                            // It is there, so if the new child is
                            // cheaper than the one already in the
                            // youngTree, replace the latter with the
                            // former.
                            if ( newNode.dx < tempNode.dx )
                            {
                                youngTree.remove(newkey);
                                youngTree.put(newkey, newNode);
                            }
                        }
                    }
                }
            }
        }

        //function will only be here if it could not find a path
        return null;
    }

    public static int getRandom(int from, int to)
    {
       return from+Math.abs( new Random().nextInt() ) % ((to+1)-from);
    }

    //Determines the points along a bezier curve.  Subdivides the curve
    // into 2^subdiv_level segments and stores the first point of each
    // segment in the 'curvePoints' array
    private void subdivideCurve( int[][] cPoints, int subdiv_level )
    {
        try
        {
            if (subdiv_level <= 0)
            {
                //We have subdivided the initial curve into a couple tiny
                // straight line segments.  Add the first point of this
                // segment and return.
                curvePoints[curvePointCount][0] = cPoints[0][0];
                curvePoints[curvePointCount][1] = cPoints[0][1];
                curvePointCount++;
                return;
            }

            //2 subcurves will be created from the curve represented by cPoints.
            int[][] subcurve1 = new int[4][2];      //left sub-curve
            int[][] subcurve2 = new int[4][2];      //right sub-curve

            //set the control points of the subcurves
            subcurve1[0][0] = cPoints[0][0];
            subcurve1[0][1] = cPoints[0][1];
            subcurve1[1][0] = (cPoints[0][0] + cPoints[1][0]) / 2;
            subcurve1[1][1] = (cPoints[0][1] + cPoints[1][1]) / 2;
            subcurve1[2][0] =
            (cPoints[0][0] + 2 * cPoints[1][0] + cPoints[2][0]) / 4;
            subcurve1[2][1] =
            (cPoints[0][1] + 2 * cPoints[1][1] + cPoints[2][1]) / 4;
            subcurve1[3][0] =
            (cPoints[0][0] + 3 * cPoints[1][0] + 3 * cPoints[2][0] + cPoints[3][0]) / 8;
            subcurve1[3][1] =
            (cPoints[0][1] + 3 * cPoints[1][1] + 3 * cPoints[2][1] + cPoints[3][1]) / 8;

            subcurve2[0][0] = subcurve1[3][0];
            subcurve2[0][1] = subcurve1[3][1];
            subcurve2[1][0] =
            (cPoints[1][0] + 2 * cPoints[2][0] + cPoints[3][0]) / 4;
            subcurve2[1][1] =
            (cPoints[1][1] + 2 * cPoints[2][1] + cPoints[3][1]) / 4;
            subcurve2[2][0] = (cPoints[2][0] + cPoints[3][0]) / 2;
            subcurve2[2][1] = (cPoints[2][1] + cPoints[3][1]) / 2;
            subcurve2[3][0] = cPoints[3][0];
            subcurve2[3][1] = cPoints[3][1];

            //Now subdivide each sub-curve.
            subdivideCurve(subcurve1,subdiv_level-1);
            subdivideCurve(subcurve2,subdiv_level-1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Sets up an array representing a bezier curve for a projectile from
    // the start coords to the end coords, raised by 'height'.  The points
    // are found by recursive subdivision of the curve.

    private void setCurvePath( int startx, int starty, int endx, int endy,
            int height, int direction )
    {
        //the end points of the curve
        cameraPoints[0][0] = startx;
        cameraPoints[0][1] = starty;
        cameraPoints[3][0] = endx;
        cameraPoints[3][1] = endy;

        // shift the start point according to the direction
        switch ( direction )
        {
            case 1: // north
                cameraPoints[0][1] -= 20;
                break;
            case 4: // south
                cameraPoints[0][1] += 20;
                break;
            case 8: // east
                cameraPoints[0][0] += 20;
                break;
            case 2: // west
                cameraPoints[0][0] -= 20;
                break;
            case 9: // north-east
                cameraPoints[0][0] += 20;
                cameraPoints[0][1] -= 20;
                break;
            case 3: // north-west
                cameraPoints[0][0] -= 20;
                cameraPoints[0][1] -= 20;
                break;
            case 12: // south-east
                cameraPoints[0][0] += 20;
                cameraPoints[0][1] += 20;
                break;
            case 6: // south-west
                cameraPoints[0][0] -= 20;
                cameraPoints[0][1] += 20;
                break;

        }

        // Set the adjusted control points of the 'cameraPoints' curve.
        if ( cameraPoints[3][0] > cameraPoints[0][0] )
        {
            cameraPoints[1][0] =
            cameraPoints[0][0] + (cameraPoints[3][0] - cameraPoints[0][0]) / 3;
            cameraPoints[2][0] =
            cameraPoints[0][0] + (cameraPoints[3][0] - cameraPoints[0][0]<<1) / 3;
        }
        else if ( cameraPoints[3][0] < cameraPoints[0][0] )
        {
            cameraPoints[1][0] =
            cameraPoints[0][0] - (cameraPoints[0][0] - cameraPoints[3][0]) / 3;
            cameraPoints[2][0] =
            cameraPoints[0][0] - (cameraPoints[0][0] - cameraPoints[3][0]<<1) / 3;
        }
        else
        {
            cameraPoints[1][0] = cameraPoints[0][0];
            cameraPoints[2][0] = cameraPoints[0][0];
        }
        if ( cameraPoints[3][1] > cameraPoints[0][1] )
        {
            cameraPoints[1][1] =
            cameraPoints[0][1] +
            (cameraPoints[3][1] - cameraPoints[0][1]) / 3 - height;
            cameraPoints[2][1] =
            cameraPoints[0][1] +
            (cameraPoints[3][1] - cameraPoints[0][1]<<1) / 3 - height;
        }
        else if ( cameraPoints[3][1] < cameraPoints[0][1] )
        {
            cameraPoints[1][1] =
            cameraPoints[0][1] -
            (cameraPoints[0][1] - cameraPoints[3][1]) / 3 - height;
            cameraPoints[2][1] =
            cameraPoints[0][1] -
            (cameraPoints[0][1] - cameraPoints[3][1]<<1) / 3 - height;
        }
        else
        {
            cameraPoints[1][1] = cameraPoints[0][1] - height;
            cameraPoints[2][1] = cameraPoints[0][1] - height;
        }

        // Determine and store the points in curvePoints that make up
        // our nice bezier curve for the movement of the projectile.
        curvePointCount = 0;
        subdivideCurve(cameraPoints, curveDepth);
        curvePoints[curvePointCount][0] = cameraPoints[3][0];
        curvePoints[curvePointCount][1] = cameraPoints[3][1];
    }

    //Sets up the array for a new projectile.
    //The first x,y coordinates of the path are set as well
    private void spawnProjectile( int tilerow, int tilecol,
            int nxt_row, int nxt_col,boolean explosive_behaviour )
    {
        int i=0;

        if ( explosive_behaviour==false )
        {
            // Since this is a whole new projectile, setup a new array.
            objectArray[0] = new MapObject(nxt_row, nxt_col,
                    25);
        }
        else
        {
            // check out the direction the original missile traveled
            i = computeFullDirection( tilerow,tilecol, nxt_row,nxt_col,0 );
            objectArray[0] = new MapObject(nxt_row, nxt_col,
                    27);
            switch( i )
            {
                case 1: // north
                    objectArray[0].frame2 = 0;
                    break;
                case 9: // north-east
                    objectArray[0].frame2 = 2;
                    break;
                case 8: // east
                    objectArray[0].frame2 = 4;
                    break;
                case 12: // south-east
                    objectArray[0].frame2 = 6;
                    break;
                case 4: // south
                    objectArray[0].frame2 = 8;
                    break;
                case 6: // south-west
                    objectArray[0].frame2 = 10;
                    break;
                case 2: // west
                    objectArray[0].frame2 = 12;
                    break;
                case 3: // north-west
                    objectArray[0].frame2 = 14;
                    break;
                default: break;
            }
        }

        //initialize the starting position variables. The projectile is now "born"
        objectArray[0].worldX = cameraPoints[0][0];
        objectArray[0].worldY = cameraPoints[0][1];
        objectArray[0].frame = objectArray[0].worldY;
        curvePointCount=0;
    }

    //Advances the projectile along its course by resetting the upperleft
    // x,y coordinates of its path and changing its frame animation
    private void advanceProjectile( int force )
    {
        curvePointCount++;
        if (curvePointCount < curvePoints.length)
        {
            // the projectile or falling rubble is still in midair, so
            // change its x and y coords according to the next point
            // in its curve.
            objectArray[0].worldX = curvePoints[curvePointCount][0];
            objectArray[0].worldY = curvePoints[curvePointCount][1];
            objectArray[0].frame = curvePoints[0][1] +
                    (( curvePoints[16][1]-curvePoints[0][1] ) / 17 )
                    * curvePointCount; // proportionate amount to move up/down

            if ( objectArray[0].spriteIndex == 25 )
            {
                //Set the current frame to the proper frame of rotation depending
                // on where on the curve the projectile is.
                if ( (curvePointCount>=0  && curvePointCount<=1 )
                        || (curvePointCount>=15 && curvePointCount<=16) )
                {
                    //The 1st 2, and last two points.
                    objectArray[0].frame2 = 0;
                }
                else if ( (curvePointCount>=2 && curvePointCount<=3 )
                        || (curvePointCount>=13 && curvePointCount<=14) )
                {
                    //The 3rd and 4th, and 14th and 15th points.
                    objectArray[0].frame2 = 1;
                }
                else if ( (curvePointCount>=4 && curvePointCount<=6 )
                        || (curvePointCount>=10 && curvePointCount<=12) )
                {
                    //5th,6th, and 7th, and 11th, 12th, and 13th points.
                    objectArray[0].frame2 = 2;
                }
                else if ( (curvePointCount>=7&&curvePointCount<=9) )
                {
                    //points 8 to 10 of the curve.
                    objectArray[0].frame2 = 3;
                }
            }
            else
            {
                //its falling rubble
                if ( objectArray[0].frame2%2==0 )
                {
                    objectArray[0].frame2++;
                }
                else
                {
                    objectArray[0].frame2--;
                }
            }
        }
        else
        {
            // the projectile has landed: blow it up, and remove it once
            // its explosion is over
            if ( objectArray[0].visible
                    && objectArray[0].dead==false )
            {
                objectArray[0].kill();
                applyBlastDamage( objectArray[0].tileY, objectArray[0].tileX,
                        1, objectArray[0].timer, force );
                GameCanvas.soundPlayer.play( 0, 9,
                        0 );
                GameCanvas.vibrate(200);
            }

            else if ( objectArray[0].visible==false ) objectArray[0] = null;
        }
    }

    private void applyBlastDamage(int trow, int tcol, int radius,
            int damage_value, int force)
    {
        int right_x = tcol + 2;
        int left_x = tcol - 2;
        int top_y = trow - 2;
        int bottom_y = trow + 2;

        // handle snake
        if ( (snake.gridX>=top_y)&&(snake.gridX<=bottom_y)
                && (snake.gridY>=left_x)&&(snake.gridY<=right_x)
                && snake.blinkTimer==0 )
        {
            snake.takeDamage( damage_value, 0 );
            if ( force==4 ) snake.tryJump(
                    computeDirection( trow, tcol, snake.gridX, snake.gridY ) );
        }

        // handle AIs
        for ( int x1=0; x1<AiArray.length; x1++ )
        {
            if ( AiArray[x1].alive )
            {
                if ( (AiArray[x1].tileCol>=top_y)&&
                        (AiArray[x1].tileCol<=bottom_y)
                        && (AiArray[x1].tileRow>=left_x)&&
                        (AiArray[x1].tileRow<=right_x) )
                {
                    if ( ( lineOfSight( trow, tcol, AiArray[x1].tileCol,
                            AiArray[x1].tileRow,
                            computeDirection( trow, tcol,
                                    AiArray[x1].tileCol, AiArray[x1].tileRow ) )
                            || ((AiArray[x1].tileRow==tcol&&AiArray[x1].tileCol==trow)) )
                            && AiArray[x1].stepping==false )
                    {
                        AiArray[x1].takeDamage( damage_value, 0, force );
                        if ( force==4 )	AiArray[x1].moveDirection(
                                computeDirection( trow, tcol,
                                        AiArray[x1].tileCol, AiArray[x1].tileRow ));
                        else AiArray[x1].alert();
                    }
                }
            }
        }

        // Next, go through all the objectArray to see which ones will be
        // effected by the blast.
        for ( int x=0; x<objectArray.length; x++ )
        {
            if ( objectArray[x]==null ) continue;
            if ( objectArray[x].visible )
            {
                if ( (objectArray[x].attacking)&&
                        (objectArray[x].dead==false) )
                {
                    if ( (objectArray[x].tileY>=top_y)
                            && (objectArray[x].tileY<=bottom_y)
                            && (objectArray[x].tileX>=left_x)
                            && (objectArray[x].tileX<=right_x) )
                    {
                        // check for line of sight
                        if( lineOfSight( trow, tcol, objectArray[x].tileY,
                                objectArray[x].tileX,
                                computeDirection( trow, tcol, objectArray[x].tileY,
                                        objectArray[x].tileX ) )
                                || ((objectArray[x].tileX==tcol&&objectArray[x].tileY==trow)) )
                        {
                            // something blew up! This may cause a chain reaction.
                            objectArray[x].kill();
                            applyBlastDamage( objectArray[x].tileY,
                                    objectArray[x].tileX, 1,
                                    objectArray[x].timer, 4 );
                            GameCanvas.soundPlayer.play( 0, 9,
                                    0 );
                            GameCanvas.vibrate(200);
                        }
                    }
                }
            }
        }
    }

    /** Opens the doors in objectArray that the snake or a living AI stands
     * in or next to, and closes the others. */
    private static void updateDoorStates()
    {
        for (int i=0; i<objectArray.length; i++)
        {
            boolean open = false;

            if (objectArray[i]==null) continue;
            if (objectArray[i].spriteIndex==22)
            {
                if( (snake.gridY==objectArray[i].tileX &&
                        snake.gridX==objectArray[i].tileY)
                        || (snake.gridY==objectArray[i].tileX &&
                                snake.gridX==objectArray[i].tileY+2) )
                {
                    open=true;
                }

                for (int j=0; j<AiArray.length; j++)
                {
                    if ( AiArray[j].alive && ((AiArray[j].tileRow==
                            objectArray[i].tileX && AiArray[j].tileCol==
                                    objectArray[i].tileY )
                                    // check for doors north/south
                                    || (AiArray[j].tileRow==objectArray[i].tileX &&
                                            AiArray[j].tileCol==objectArray[i].tileY+2)) )
                    {
                        open=true;
                    }
                }

                objectArray[i].setBlocking(open);

            }
            else if (objectArray[i].spriteIndex==23)
            {
                if( (snake.gridY==objectArray[i].tileX &&
                        snake.gridX==objectArray[i].tileY)
                        || (snake.gridY==objectArray[i].tileX-2 &&
                                snake.gridX==objectArray[i].tileY) )
                {
                    open=true;
                }

                for( int j=0; j<AiArray.length; j++ )
                {
                    if ( AiArray[j].alive
                            && ((AiArray[j].tileRow==objectArray[i].tileX &&
                                    AiArray[j].tileCol==objectArray[i].tileY)
                                    // check for doors east/west
                                    || (AiArray[j].tileRow==objectArray[i].tileX-2 &&
                                            AiArray[j].tileCol==objectArray[i].tileY)) )
                    {
                        open=true;
                    }
                }

                objectArray[i].setBlocking(open);
            }
        }
    }

    /** Returns true if a scripted event should start, because of a
     * level condition or because the snake stepped into the zone of the
     * current script entry */
    final boolean checkScriptTrigger()
    {
        int x;
        boolean conditions_met=true;

        //check to see if some special sequence should be considered
        if ( scriptArray[0][0] != 0 )
        {
            switch ( scriptArray[0][0] )
            {
                case 1:
                    for ( int a=0; a<AiArray.length; a++ )
                    {
                        // make sure no AIs are on high alert
                        if ( AiArray[a].chasingPlayer )
                        {
                            aiTurnDelay = 4;
                            return false;
                        }
                    }
                    break;
                case 2: //if there are ai's, then don't start any script
                    // check to see if there are any AIs alive
                    for ( x=0; x<AiArray.length; x++ )
                    {
                        if ( AiArray[x].alive ) conditions_met=false;
                    }
                    if ( currentLevel==16 && (!AiArray[0].alive) )
                    {
                        conditions_met=true;
                    }
                    if ( currentLevel==17 && (!AiArray[0].alive) )
                    {
                        conditions_met=true;
                    }
                    if ( conditions_met )
                    {
                        aiTurnDelay=3;
                        isScriptActive = true;
                        return true;
                    }
                    break;
                case 3:
                    for ( x=0; x<AiArray.length; x++ )
                    {
                        if ( AiArray[x].alive ) conditions_met=false;
                    }
                    if ( conditions_met )
                    {
                        //shrink the current and the next trigger zone to the snake's tile
                        scriptArray[scriptIndex][0] = snake.gridX;
                        scriptArray[scriptIndex][1] = snake.gridY;
                        scriptArray[scriptIndex][2] = snake.gridX;
                        scriptArray[scriptIndex][3] = snake.gridY;
                        scriptArray[scriptIndex+1][0] = snake.gridX;
                        scriptArray[scriptIndex+1][1] = snake.gridY;
                        scriptArray[scriptIndex+1][2] = snake.gridX;
                        scriptArray[scriptIndex+1][3] = snake.gridY;
                        scriptArray[0][0] = 0;
                        aiTurnDelay = 23;
                        return true;
                    }
            }
        }

        if ( scriptIndex>=scriptArray.length ) return false;
        if ( ( snake.gridX >= scriptArray[scriptIndex][0] )
                && ( snake.gridY >= scriptArray[scriptIndex][1] )
                && ( snake.gridX <= scriptArray[scriptIndex][2] )
                && ( snake.gridY <= scriptArray[scriptIndex][3] ) )
        {
            isScriptActive=true;
            return true;
        }
        else return false;
    }

    /** Performs the event of the current script entry and moves on to
     the next entry.
     @see GameBoard#scriptArray */
    private void runScriptCommand()
    {
        int i;

        if ( scriptIndex < scriptArray.length  )
        {
            switch ( scriptArray[scriptIndex][4] )
            {
                case 0:
                    if ( scriptArray[scriptIndex][5]>=0 )
                    {
                        // interupt the game and show a word or two
                        GameCanvas.soundPlayer.play( 0, 8,
                                0 );
                        GameCanvas.vibrate(200);
                        hud.setEntries( FrameTable.spriteData[scriptArray[scriptIndex][5]] );
                        aiTurnDelay=1;
                    }
                    break;
                case 1:
                    //pause the game and scroll the camera to the scripted tile
                    aiCount = currentState;
                    currentState = 2;
                    travelCameraTo( scriptArray[scriptIndex][6]*20,
                            scriptArray[scriptIndex][5]*20,
                            20 );
                    if ( (currentLevel==17)&&
                            ( aiRoutes[currentLevel][scriptIndex][6]==
                                scriptArray[scriptIndex][6])&&
                                (aiRoutes[currentLevel][scriptIndex][5]==
                                    scriptArray[scriptIndex][5])&&!isBonusTriggered )
                    {
                        //on level 17, play the find sound once for this camera target
                        isBonusTriggered = true;
                        GameCanvas.soundPlayer.play( 1, 6,
                                0 );
                        GameCanvas.vibrate(200);
                    }
                    hasPendingAction = true;
                    break;
                case 5:
                    aiTurnDelay=3;
                    break;
                case 6:
                    aiCount = currentState;
                    currentState = 2;
                    loadProgress = scriptArray[scriptIndex][5];
                    GameCanvas.clearKeyBits();

                    break;
                case 7:
                    //build the message from the listed text entries
                    currentMessage="";
                    for ( int y=5; y<scriptArray[scriptIndex].length; y++ )
                    {
                        currentMessage = currentMessage +
                                GameCanvas.strings[ scriptArray[scriptIndex][y] ];
                        currentMessage = currentMessage + " ";
                    }
                    if ( currentMessage.equals(
                            GameCanvas.strings[495]+" "
                                    +GameCanvas.strings[496]+" "
                    )==true )
                    {
                        GameCanvas.soundPlayer.play( 1, 3,
                                0 );
                    }
                    else if ( currentMessage.equals(
                            GameCanvas.strings[495]+" "
                                    +GameCanvas.strings[497]+" "
                    )==true )
                    {
                        GameCanvas.soundPlayer.play( 1, 4,
                                0 );
                    }

                    aiTurnDelay = 26;
                    break;
                case 8:
                    chargeTime = ( (collectedTreasureCount*
                            300*
                            ( 1+((currentLevel-6)/100) ))+experienceThresholds[currentLevel] )
                            -( (alarmCount*100)+(damageDealt
                                    *(5)) );
                    GameCanvas.playCount += chargeTime;

                    //see if you're increasing your item intake
                    if ( (Integer)GameCanvas.itemLists[currentLevel-
                                                      6].firstElement()<guardRoutes[currentLevel].length )
                    {
                        GameCanvas.itemLists[currentLevel-6]
                                            .setElementAt( new Integer(
                                                    ((Integer)GameCanvas.itemLists[currentLevel-
                                                                                  6].elementAt(0)).intValue()
                                                                                  +collectedItems.size()),
                                                                                  0
                         );
                    }

                    hud.setStats(damageDealt, collectedTreasureCount,
                            alarmCount, chargeTime,GameCanvas.playCount,
                            collectedItems.size(),
                            guardRoutes[currentLevel].length,
                            rollRewardCards()
                    );
                    alertPercent = 0;
                    aiTurnDelay = 18;
                    break;

                case 9:
                    activeActors.removeAllElements();
                    for (i=0; i<AiArray.length; i++)
                    {
                        if (AiArray[i].alive) AiArray[i].die();
                    }
                    spawnAis(spawnData);
                    snake.flags=0;
                    activeActors.addElement(snake);
                    scriptArray[0][0] = 2;
                    refreshView();
                    hud.allocateSlots( AiArray.length );
                    hud.loadUnit( snake );
                    hud.loadUnits( AiArray );
                    aiTurnDelay = 23;
                    break;

                case 10:
                    if ( scriptArray[scriptIndex][5]>=0 )
                    {
                        hud.setEntries( FrameTable.spriteData[scriptArray[scriptIndex][5]] );
                        aiTurnDelay = 27;
                    }
                    break;
                default: break;
            }
        }
        isScriptActive=false;
        scriptIndex++;
    }

    public static void setAlert(boolean state) {
        if (state) {
            if (!alertSoundPlayed) {
                GameCanvas.soundPlayer.play(0, 7, 0);
                GameCanvas.vibrate(200);
                alertSoundPlayed = true;
            }
            if (alertPercent < 100) {
                alarmCount++;
            }
            alertPercent = 100;
            alertCooldown = 100;
        } else {
            if (alertCooldown <= 0) {
                alertSoundPlayed = false;
            }
            for (int i = 0; i < AiArray.length; i++) {
                AiArray[i].clearTarget();
            }
        }
    }

    public int getCurrentState() {
        return this.currentState;
    }

    // Returns true while animations are still running or a death has to be handled first.
    private boolean advanceTurn() {
        boolean busy = false;
        snake.updateState(0);
        for (int i = 0; i < AiArray.length; i++) {
            if (AiArray[i].unitType == 6 || AiArray[i].unitType == 7) {
                continue;
            }
            if (AiArray[i].acting) {
                AiArray[i].act();
                busy = true;
            }
            if (AiArray[i].ticksWaiting > 0) {
                busy = true;
            }
        }
        if (!snake.attacking && !busy) {
            for (int i = 0; i < AiArray.length; i++) {
                if (AiArray[i].unitType != 9) {
                    for (int j = 1; j < 5; j++) {
                        if ((objectArray[j] != null) && objectArray[j].visible && !objectArray[j].dead) {
                            if ((AiArray[i].tileCol == objectArray[j].tileY) && (AiArray[i].tileRow == objectArray[j].tileX)) {
                                objectArray[j].kill();
                                applyBlastDamage(objectArray[j].tileY, objectArray[j].tileX, 1, objectArray[j].timer, 4);
                                GameCanvas.soundPlayer.play(0, 9, 0);
                                GameCanvas.vibrate(200);
                                AiArray[i].pendingSteps = 0;
                            }
                        }
                    }
                }
                if (AiArray[i].unitType != 6
                        && AiArray[i].unitType != 7) {
                    if (AiArray[i].alive && (AiArray[i].health <= 0)) {
                        AiArray[i].die();
                        this.collectedTreasureCount++;
                        this.activeActors.removeElement(AiArray[i]);
                        this.activeActors.trimToSize();
                        centerCameraOn(AiArray[i].worldX, AiArray[i].worldY);
                        return true;
                    }
                    AiArray[i].selectionLocked = false;
                }
            }
            if (snake.health <= 0) {
                if (Bomber.currentState != 13) {
                    snake.startStun();
                } else {
                    aiTurnDelay = 4;
                }
                return true;
            }
            checkScriptTrigger();
            return false;
        } else {
            return true;
        }
    }

    // Grants the collected cards; a card pack (99-102) yields three random cards of that pack.
    private int[] rollRewardCards() {
        if (this.collectedItems.size() > 0) {
            int[] pickedCards = {-1, -1, -1};
            int cardPackNames = 0;
            int collectedItem;
            Vector[] unlockedCardPacks = new Vector[4];
            int[] unlockedCardPacksNumber = new int[4];
            for (int i = 0; i < 4; i++) {
                unlockedCardPacks[i] = new Vector<Integer>(0);
                unlockedCardPacksNumber[i] = 0;
            }
            for (int i = 0; i < ItemDatabase.items.length; i++) {
                if (ItemDatabase.items[i].isAvailable()) {
                    unlockedCardPacksNumber[ItemDatabase.items[i].getGroup()]++;
                    unlockedCardPacks[ItemDatabase.items[i].getGroup()].addElement(new Integer(i));
                }
            }
            for (int i = 0; i < this.collectedItems.size(); i++) {
                collectedItem = ((Integer) this.collectedItems.elementAt(i));
                switch (collectedItem) {
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                        cardPackNames = cardPackNames + 3;
                        break;
                    default:
                        cardPackNames++;
                }
            }
            int[] result = new int[cardPackNames];
            cardPackNames = 0;
            for (int i = 0; i < this.collectedItems.size(); i++) {
                collectedItem = ((Integer) this.collectedItems.elementAt(i));
                switch (collectedItem) {
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                        if (102 != collectedItem) {
                            // all three picks must differ
                            while ((pickedCards[0] == pickedCards[1])
                                    || ((pickedCards[1] == pickedCards[2]))
                                    || ((pickedCards[2] == pickedCards[0]))) {
                                for (int j = 0; j < pickedCards.length; j++) {
                                    pickedCards[j] = ((Integer) unlockedCardPacks[collectedItem - 99].elementAt((GameCanvas.randomInRange(0, unlockedCardPacksNumber[collectedItem - 99] - 1))));
                                }
                            }
                        } else {
                            for (int j = 0; j < pickedCards.length; j++) {
                                pickedCards[j] = ((Integer) unlockedCardPacks[collectedItem - 99].elementAt((GameCanvas.randomInRange(0, unlockedCardPacksNumber[collectedItem - 99] - 1))));
                            }
                        }
                        for (int j = 0; j < pickedCards.length; j++) {
                            if (!ItemDatabase.items[pickedCards[j]].isUnlocked()) {
                                ItemDatabase.items[pickedCards[j]].unlock();
                            }
                            ItemDatabase.items[pickedCards[j]].setOwnedCount(ItemDatabase.items[pickedCards[j]].getOwnedCount() + 1);
                            result[cardPackNames] = pickedCards[j];
                            cardPackNames++;
                            pickedCards[j] = -1;
                        }
                        break;
                    default:
                        if (!ItemDatabase.items[collectedItem].isUnlocked()) {
                            ItemDatabase.items[collectedItem].unlock();
                        }
                        ItemDatabase.items[collectedItem].setOwnedCount(ItemDatabase.items[collectedItem].getOwnedCount() + 1);
                        result[cardPackNames] = collectedItem;
                        cardPackNames++;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    private void applyLevelUnlocks() {
        this.helpShown = true;
        switch (currentLevel) {
            case 6:
                if (GameCanvas.gunCount == 0) {
                    GameCanvas.gunCount++;
                    GameCanvas.pendingSave = true;
                    GameCanvas.playerName = GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " " + (LEVELS_SNEAK[GameCanvas.gunCount - 1] - 6 + 1);
                }
                if (GameCanvas.knifeCount == 0) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 7:
                if (GameCanvas.stageLevel < 2) {
                    GameCanvas.stageLevel++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[545] + " " + GameCanvas.strings[544] + "|" + GameCanvas.strings[522];
                }
                if (LEVELS_SNEAK[GameCanvas.gunCount - 1] < 7) {
                    GameCanvas.gunCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " " + (LEVELS_SNEAK[GameCanvas.gunCount - 1] - 6 + 1);
                }
                if (LEVELS_KILL[GameCanvas.knifeCount - 1] < 7) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 8:
                if (!GameCanvas.bonusUnlocked) {
                    GameCanvas.bonusUnlocked = true;
                }
                if (GameCanvas.weaponCount < 1) {
                    GameCanvas.weaponCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[35] + "|" + GameCanvas.strings[547];
                }
                if (LEVELS_SNEAK[GameCanvas.gunCount - 1] < 8) {
                    GameCanvas.gunCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " " + (LEVELS_SNEAK[GameCanvas.gunCount - 1] - 6 + 1);
                }
                if (LEVELS_KILL[GameCanvas.knifeCount - 1] < 8) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 9:
                if (GameCanvas.stageLevel < 3) {
                    GameCanvas.stageLevel++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[545] + " " + GameCanvas.strings[544] + "|" + GameCanvas.strings[523];
                }
                if (LEVELS_SNEAK[GameCanvas.gunCount - 1] < 9) {
                    GameCanvas.gunCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " " + (LEVELS_SNEAK[GameCanvas.gunCount - 1] - 6 + 1);
                }
                if (LEVELS_KILL[GameCanvas.knifeCount - 1] < 9) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 10:
                if (GameCanvas.weaponCount < 2) {
                    GameCanvas.weaponCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[35] + "|" + GameCanvas.strings[548];
                }
                break;
            case 11:
                if (GameCanvas.stageLevel < 4) {
                    GameCanvas.stageLevel++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[545] + " " + GameCanvas.strings[544] + "|" + GameCanvas.strings[524];
                }
                if (LEVELS_SNEAK[GameCanvas.gunCount - 1] < 11) {
                    GameCanvas.gunCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " " + (LEVELS_SNEAK[GameCanvas.gunCount - 1] - 6 + 1);
                }
                if (LEVELS_KILL[GameCanvas.knifeCount - 1] < 11) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 12:
                if (LEVELS_SNEAK[GameCanvas.gunCount - 1] < 12) {
                    GameCanvas.gunCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " " + (LEVELS_SNEAK[GameCanvas.gunCount - 1] - 6 + 1);
                }
                if (LEVELS_KILL[GameCanvas.knifeCount - 1] < 12) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 13:
                if (GameCanvas.weaponCount < 3) {
                    GameCanvas.weaponCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[35] + "|" + GameCanvas.strings[549];
                }
                if (LEVELS_KILL[GameCanvas.knifeCount - 1] < 13) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 14:
                break;
            case 15:
                if (GameCanvas.weaponCount < 4) {
                    GameCanvas.weaponCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[35] + "|" + GameCanvas.strings[550];
                }
                if (LEVELS_SNEAK[GameCanvas.gunCount - 1] < 15) {
                    GameCanvas.gunCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[33] + "|" + GameCanvas.strings[493] + " " + (LEVELS_SNEAK[GameCanvas.gunCount - 1] - 6 + 1);
                }
                if (LEVELS_KILL[GameCanvas.knifeCount - 1] < 15) {
                    GameCanvas.knifeCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[34] + "|" + GameCanvas.strings[493] + " " + (LEVELS_KILL[GameCanvas.knifeCount - 1] - 6 + 1);
                }
                break;
            case 16:
                break;
            case 17:
                if (GameCanvas.weaponCount < 5) {
                    GameCanvas.weaponCount++;
                    GameCanvas.pendingSave = true;
                    if (!GameCanvas.playerName.equals("")) {
                        GameCanvas.playerName += "|";
                    }
                    GameCanvas.playerName += GameCanvas.strings[35] + "|" + GameCanvas.strings[551];
                }
                break;
        }
    }

}
