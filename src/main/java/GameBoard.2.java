import java.io.DataInputStream;
import java.util.Vector;

public class GameBoard implements Constants, PSText {
	private final byte[][][] tileLayers;
	private final byte[][] spawnData;
	private final int[][][] objectSpawnData;
	private final int[] experienceThresholds;
	private Vector collectedItems;
	private final int[][][] guardRoutes;
	private final int[][][] cameraRoutes;
	public static Snake snake;

	public static short camBorderOffsetX = 0;
	public static short camBorderOffsetY = 0;

	/**
	 * One buffer tile per 20 pixels of display width plus two spare, e.g. a 240-pixel-wide display
	 * gives 240 / 20 + 2 = 14 tiles.
	 */
	public static final int BUFFER_TILE_WIDTH = (GameBoard.displayWidth / 20) + 2;
	public static final int BUFFER_TILE_HEIGHT = (GameBoard.displayHeight / 20) + 2;
	private int bufferOffsetX = 0;
	private int bufferOffsetY = 0;
	private int bufferRemainX = 0;
	private int bufferRemainY = 0;
	/**
	 * The buffer origin starts one whole buffer width to the left of the map; initLevel resets it
	 * to the same value.
	 */
	private short bufferOriginX = (short) -BUFFER_TILE_WIDTH;
	private short bufferOriginY = (short) -BUFFER_TILE_HEIGHT;

	private short camSpeedX = 0;
	private short camSpeedY = 0;
	private short[][] camPath = null;
	private int travelIndex = 0;
	public static boolean camIsTraveling = false;

	private boolean hasPendingAction = false;

	private int gameState = 0;
	private int animationFrame = 0;

	private boolean forceRetarget = false;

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
	private int scriptIndex = 0;
	private boolean isScriptWaiting = false;

	int alertCounter = 0;

	public static GameAI[] AiArray;
	public static GameBoardObject[] objectArray;
	private int activeAiIndex = -1;

	private int hudX = 0;
	private int hudY = 0;
	private int cardIndex = 0;
	private int maxCol = 0;

	private int kills = 0;
	private int damageTaken = 0;
	private int coinsCollected = 0;
	private int bonusCount = 0;
	private int lastTileX = 0;
	private int lastTileY = 0;
	private int moveCounter = 0;
	private int actionTimer = 0;

	private Vector actionQueue;
	private int defaultDepth = 10000;
	private boolean isExitHandled = false;
	private boolean isEnterHandled = false;
	private int subState = 0;

	private int currentState = 0;
	private int aiTurnDelay = 2;
	private int aiCount = 0;
	public boolean missionStarted = false;

	private Vector activeActors;
	private GameBoardHud hud = null;

	private boolean isDrawSixPending = true;
	private boolean hudDirty = true;
	public static GameBoard instance = null;
	private int loadProgress = 0;
	private int menuTimer = 0;
	private String currentMessage = "";
	private int frameDelay = 30;
	private int lastPlayerX = 140;
	private int lastPlayerY = 0;
	private boolean boardHidden = false;
	private int curveDepth = 4;
	private int[][] curvePoints = new int[17][2];
	private int curvePointCount = 0;
	private int[][] cameraPoints = new int[][] { { 0, 0 }, { 60, 120 }, { 120, 120 }, { 240, 0 } };
	private int[] cardValues;
	private int currentCard;
	private boolean hasAttackResolved;
	private boolean canUndo;
	private int lastActorIndex;
	private int damageDealt;
	private int collectedTreasureCount;
	private int chargeTime;
	private int maxCharge;
	private boolean isBonusTriggered;
	private boolean isAiTurn;
	private boolean helpShown;

	public GameBoard(int viewWidth, int viewHeight, int levelIndex, int gameMode) {
		// One table per level, indexed by currentLevel. Each row is {AI id, value passed to GameAI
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
		// Rows are {x, y, object kind}, one table per level. A table holding only {null} means the
		// level has no objects.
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
		// is the id looked up in PSCanvas.foundItems.
		this.guardRoutes = new int[][][] { { null }, { null }, { null }, { null }, { null },
				{ null },

				{ { 23, 1, 99, 0 }, { 5, 21, 99, 1 }, { 17, 29, 99, 2 } },
				{ { 11, 15, 99, 0 }, { 29, 13, 99, 1 } },
				{ { 19, 11, 100, 0 }, { 23, 37, 100, 1 }, { 13, 39, 100, 2 } },
				{ { 7, 31, 100, 0 }, { 27, 51, 100, 1 }, { 11, 3, 99, 2 } },
				{ { 27, 23, 101, 0 }, { 27, 1, 99, 1 }, { 7, 1, 100, 2 }, { 7, 23, 101, 3 }, { 5, 11, 101, 4 } },
				{ { 9, 9, 100, 0 }, { 16, 27, 100, 1 }, { 17, 1, 99, 2 }, { 41, 17, 101, 3 }, { 27, 45, 101, 4 },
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
		// Arena mode maps arena levels 0-3 onto board 10 and all later ones onto board 17. The
		// arena index is kept in currentArenaLevel so spawnAis can still tell the levels apart.
		if (gameMode == 3) {
			currentArenaLevel = levelIndex;
			if (levelIndex < 4) {
				levelIndex = 10;
			} else {
				levelIndex = 17;
			}
		}

		camIsTraveling = false;
		currentLevel = levelIndex;
		// This must be set before loadLevel, which calls instance.getClass() to open the resource.
		instance = this;
		this.alertCounter = gameMode;
		this.loadLevel(levelFileNames[currentLevel]);
		this.initLevel(gameMode);
	}

	public void loadLevel(String fileName) {
		try {
			DataInputStream stream = new DataInputStream(
					instance.getClass().getResourceAsStream(fileName));
			// Width and height are one unsigned byte each. The five layers that follow are stored
			// row-major, each mapHeight * mapWidth bytes, in the order read below. For example, a
			// 20 x 15 map takes 2 + 5 * 300 bytes.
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
					// Vision starts as a copy of the bound layer, so the level-13 overrides below
					// change only boundMapData, not visionMapData.
					visionMapData[row][col] = boundMapData[row][col];
				}
			}

			if (currentLevel == 13) {
				boundMapData[41][6] = 16;
				boundMapData[41][8] = 16;
				boundMapData[7][6] = 16;
				boundMapData[7][8] = 16;
			}

			stream.close();

			// Any tile whose Z low four bits are all set clears vision on its four neighbours.
			// Such tiles must not lie on the map edge, or the neighbour index falls outside the
			// array.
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

	public void initLevel(int gameMode) {
		this.hud = new GameBoardHud();
		this.hud.initCardsSize();
		this.actionQueue = new Vector();
		this.collectedItems = new Vector();
		this.isDrawSixPending = true;
		this.isAiTurn = false;
		this.isBonusTriggered = false;
		this.helpShown = false;
		snake = new Snake(levelParams[currentLevel][0], levelParams[currentLevel][1], levelParams[currentLevel][0],
				levelParams[currentLevel][2], levelParams[currentLevel][3]);
		this.activeActors = new Vector();
		this.activeActors.addElement(snake);
		// Initiative numbers are 1-based positions in activeActors, so the snake is always 1.
		snake.initiativeTurnNumber = this.activeActors.size();
		this.alertCounter = gameMode;
		// This is a reference, not a copy. The writes below change aiRoutes[currentLevel] itself,
		// and those changes stay for later boards on the same level.
		scriptArray = aiRoutes[currentLevel];
		int index;
		int next;
		if (gameMode != 2 && gameMode != 3) {
			if (gameMode == 1) {
				scriptArray[0][0] = 1;

				// There is no bound check: the table must contain a row after row 0 whose column 4
				// is 0. That row gets 49 and becomes the starting script row, and every later row
				// with column 4 equal to 0 is disabled with -1.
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
			scriptArray[0][0] = 2;
			// Modes 2 and 3 require a row with column 4 equal to 5, which gets its first four
			// values blanked. They also require a row with column 4 equal to 7. The row just
			// before that one is rewritten to column 4 = 0 and column 5 = 50, and scripting starts
			// there.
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

			--index;
			scriptArray[index][5] = 50;
			scriptArray[index][4] = 0;
			// Level 7 also blanks the row two after the starting row.
			if (currentLevel == 7) {
				scriptArray[index + 2][0] = -1;
				scriptArray[index + 2][1] = -1;
				scriptArray[index + 2][2] = -1;
				scriptArray[index + 2][3] = -1;
			}

			this.scriptIndex = index;
		}

		this.spawnAis(tileLayers[currentLevel]);
		int objectCount = 0;
		if (this.objectSpawnData[currentLevel][0] != null) {
			objectCount = this.objectSpawnData[currentLevel].length;
		}

		// Slots 0-4 are reserved and left null, and spawned objects go at index + 5. For example,
		// 9 spawn rows give 14 slots.
		objectArray = new GameBoardObject[objectCount + 1 + 4];

		for (index = 0; index < 5; ++index) {
			objectArray[index] = null;
		}

		for (index = 0; index < objectCount; ++index) {
			// Kind 32 objects spawn only on levels that have guard rows; otherwise their slot
			// stays null. Guard rows exist only from level 6 on, which keeps currentLevel - 6 from
			// going negative.
			switch (this.objectSpawnData[currentLevel][index][2]) {
				case 32:
					if (this.guardRoutes[currentLevel][0] != null) {
						// Once the found list has more than one entry, an object spawns only if a
						// guard row at the same x,y has an id not found from index 1 onward.
						// Element 0 of the list is never searched.
						if (PSCanvas.foundItems[currentLevel - 6].size() > 1) {
							for (next = 0; next < this.guardRoutes[currentLevel].length; ++next) {
								if (this.guardRoutes[currentLevel][next][0] == this.objectSpawnData[currentLevel][index][0]
										&& this.guardRoutes[currentLevel][next][1] == this.objectSpawnData[currentLevel][index][1]
										&& PSCanvas.foundItems[currentLevel - 6].indexOf(
										new Integer(this.guardRoutes[currentLevel][next][3]), 1) == -1) {
									objectArray[index + 5] = new GameBoardObject(
											this.objectSpawnData[currentLevel][index][0],
											this.objectSpawnData[currentLevel][index][1],
											this.objectSpawnData[currentLevel][index][2]);
								}
							}
						} else {
							objectArray[index + 5] = new GameBoardObject(this.objectSpawnData[currentLevel][index][0],
									this.objectSpawnData[currentLevel][index][1],
									this.objectSpawnData[currentLevel][index][2]);
						}
					}
					break;
				default:
					objectArray[index + 5] = new GameBoardObject(this.objectSpawnData[currentLevel][index][0],
							this.objectSpawnData[currentLevel][index][1],
							this.objectSpawnData[currentLevel][index][2]);
			}
		}

		this.bufferOriginX = (short) (-BUFFER_TILE_WIDTH);
		this.bufferOriginY = (short) (-BUFFER_TILE_HEIGHT);
		hidingActive = false;
		camBorderOffsetX = 200;
		camBorderOffsetY = 200;
		this.centerCameraOn(snake.posX, snake.posY);
		snake.updateDisplayPositions();
		this.refreshView();
		this.updateSnakeHiding();
		// The stats array is sized after spawnAis, so it includes every AI slot, even types kept
		// out of activeActors.
		this.hud.createPlayersStatsArray(AiArray.length);
		this.hud.updateSnakeStatus(snake);
		this.hud.updateAIStatus(AiArray);
		snake.deck.shuffleDeck();
	}

	private void spawnAis(byte[][] spawns) {
		// The array length is the last row's id + 1. This relies on the ascending grouping of the
		// spawn rows.
		AiArray = new GameAI[spawns[spawns.length - 1][0] + 1];
		int aiType;
		// In arena mode, column 1 of the first row is overwritten for arena levels 0, 2 and 3;
		// other levels keep the table value. The table belongs to this instance, so the change
		// lasts only for this board.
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
			// Only the first row of each id creates an AI. Later rows with the same id are
			// consumed as its route and skipped here because the slot is already filled.
			if (AiArray[spawns[index][0]] == null) {
				aiType = spawns[index][0];
				int count = 0;

				// count the consecutive route entries that belong to this AI
				for (int scan = index; scan < spawns.length && aiType == spawns[scan][0]; ++count) {
					++scan;
				}

				// Each route entry takes columns 2-5 of one row. For example, three rows with id 1
				// give a 3 x 4 route.
				int[][] route = new int[count][4];

				for (int entry = index; entry < index + count; ++entry) {
					route[entry - index][0] = spawns[entry][2];
					route[entry - index][1] = spawns[entry][3];
					route[entry - index][2] = spawns[entry][4];
					route[entry - index][3] = spawns[entry][5];
				}

				AiArray[spawns[index][0]] = new GameAI(spawns[index][2], spawns[index][3], spawns[index][2], spawns[index][1], route, spawns[index][0]);
				// Types 6, 7 and 9 get no initiative turn, so they are never added to
				// activeActors.
				if (AiArray[spawns[index][0]].type != 6 && AiArray[spawns[index][0]].type != 7 && AiArray[spawns[index][0]].type != 9) {
					this.activeActors.addElement(AiArray[spawns[index][0]]);
					AiArray[spawns[index][0]].initiativeTurnNumber = this.activeActors.size();
				}
			}
		}

	}

}
