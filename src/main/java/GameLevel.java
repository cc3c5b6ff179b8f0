/*
 * Runs one turn-based level. The constructor loads five tile layers from a resource and places the
 * player and actors; the host then calls update(keys) each frame and paint to draw. In update, a
 * change of nextState runs an exit step for the old state, then an enter step for the new one, and
 * only then commits the change. glideTo builds camera paths that advancePath plays one sample per
 * frame. updateView repaints only newly exposed tiles into a wrapping offscreen buffer and
 * rebuilds a depth-sorted sprite list. Per-level script rows fire when the player stands on their
 * cell, and static helpers share the map arrays for line of sight, reachability and A* search.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameLevel
        implements GameConstants {
    // dialog entries used by script steps, three values per dialog line
    private static int[][] cellTable =
            {
                    {148, 136, 0, 149, 136, 0, 150, 136, 0},
                    {151, 136, 0},
                    {152, 136, 0, 153, 136, 0},
                    {154, 136, 0},
                    {155, 136, 0, 156, 136, 0},
                    {157, 136, 0, 158, 136, 0},
                    {159, 136, 0},
                    {160, 147, 0, 161, 147, 0, 162, 147, 0},
                    {163, 137, 0, 164, 138, 1},
                    {165, 137, 0, 166, 138, 1},
                    {167, 139, 0},
                    {168, 137, 1, 169, 139, 0, 170, 137, 1},
                    {171, 139, 0, 172, 138, 1, 173, 137, 0},
                    {174, 138, 1},
                    {175, 138, 0},
                    {176, 139, 0, 177, 147, 1, 178, 137, 0, 179, 141, 1, 180, 139, 0, 181, 141, 1, 182, 147, 0, 183, 137, 1},
                    {184, 142, 1},
                    {185, 142, 1},
                    {186, 142, 1, 187, 141, 0, 188, 139, 1, 189, 141, 0, 190, 142, 1},
                    {191, 141, 0, 192, 137, 1},
                    {193, 139, 0},
                    {194, 140, 1, 195, 141, 0, 196, 138, 1, 197, 139, 0, 198, 141, 1},
                    {199, 143, 0, 200, 141, 1, 201, 140, 0, 202, 139, 1, 203, 140, 0, 204, 139, 1, 205, 140, 0, 206, 139, 1,
                            207, 140, 0, 208, 139, 1, 209, 140, 0},
                    {210, 147, 0},
                    {211, 139, 0, 212, 138, 1, 213, 137, 0, 214, 141, 1},
                    {222, 141, 0, 223, 137, 1},
                    {224, 142, 0, 225, 141, 1, 226, 142, 0, 227, 139, 1, 228, 141, 0},
                    {229, 141, 0, 230, 142, 1, 231, 142, 1, 232, 142, 1, 233, 145, 0, 234, 142, 1, 235, 145, 0, 236, 142, 1,
                            237, 141, 0, 238, 142, 1, 239, 141, 0, 240, 142, 1, 241, 141, 0, 242, 139, 1, 243, 141, 0, 244, 139, 1, 245,
                            141, 0, 246, 139, 1, 247, 141, 0}
            };
    /**
     * startLevel resets this. Only a type 7 script step sets it, when its message equals help
     * texts 66 and 68 joined with spaces.
     */
    public static boolean bonusUnlocked = false;
    private static int tilesAcross; //tiles across the buffered portion of the level
    private static int tilesDown; //tiles down the buffered portion of the level
    /**
     * Equals tilesAcross * 10, so map pixel x sits at x % bufferWidth in the buffer; renderTile's
     * slot choice and updateView's offsets both depend on this.
     */
    private static int bufferWidth; //offscreen image width
    private static int bufferHeight; //offscreen image height
    /**
     * updateView creates this once and then reuses it. Each map tile is painted into slot (column
     * % tilesAcross, row % tilesDown), so the image wraps like a ring on both axes instead of
     * shifting when the view scrolls.
     */
    private Image buffer; //offscreen image cache...
    private GraphicsWrapper painter; //...and painter
    private int bufOffsetX; //x offset of the view inside the wrapping buffer
    private int bufOffsetY; //y offset of the view inside the wrapping buffer
    /**
     * paint draws the buffer four times, at minus the offset and at the remainder on each axis, so
     * the wrapped halves meet at the screen edge.
     */
    private int bufRemainX; //buffer width right of the x offset
    private int bufRemainY; //buffer height below the y offset
    /**
     * Starts at -tilesAcross and -tilesDown so the first updateView treats every column and row as
     * new and fills the whole buffer; startLevel and release reset both for the same reason.
     */
    private short viewTileX; //position of the top-left tile on the screen
    private short viewTileY; //position of the top-left tile on the screen
    /**
     * Only state 16 sets these, to 48 or -48 while a direction key is held; the scroll step per
     * frame is the magnitude shifted right by three.
     */
    private short dirX; //x movement direction, pixels
    private short dirY; //y movement direction, pixels
    /**
     * Holds how far a scroll request went past the clamped range: positive past the far edge,
     * negative before zero. scroll spends it first when the motion reverses; centerOn, followActor
     * and state 16 reset it.
     */
    private static short fracX; //x scroll amount beyond the map edge
    private static short fracY; //y scroll amount beyond the map edge
    private static short viewWidth; //width of the view area on the screen
    private static short viewHeight; //height of the view area on the screen
    /**
     * scroll clamps this to 0..mapWidth * 10 - viewWidth. Drawing code subtracts it to turn map
     * pixels into screen pixels.
     */
    public static short scrollX; //global amount of x scrolling on the map
    public static short scrollY; //global amount of y scrolling on the map
    public static Player2 player; //player character object
    /**
     * Rows are {x, y} camera-centre samples built by glideTo; advancePath centres the view on one
     * per call and drops the array after the last.
     */
    private short[][] path; //movement path for automatic transportation
    private int pathIndex; //current index in the movement path
    public static boolean moving; //true if map scrolling is in progress
    /**
     * A type 1 script step sets this; advancePath clears it when the glide's last sample is
     * reached.
     */
    private boolean pendingEvent; //true while a script camera glide is in progress
    /**
     * Destination of the last glideTo. A repeated call for the same point is ignored unless
     * retarget is set, so a glide requested every frame isn't restarted.
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Every glideTo that builds a path clears this again.
     */
    private boolean retarget; //forces a new path even for the last target
    /**
     * Indexes levelFiles, levelStats, levelScripts and spawnData, which hold 12 entries each.
     */
    public static int levelIndex; //level descriptor table index
    public static int mapWidth; //width of the map in tiles
    public static int mapHeight; //height of the map in tiles
    /**
     * All five layers are indexed [row][column], row first; the code calls a cell's row tileX and
     * its column tileY. Nothing is drawn for a value of -1.
     */
    private static byte[][] terrain; //ground layer of the level
    public static byte[][] walls; //wall layer of the level
    private static byte[][] objects; //object layer of the level
    private static byte[][] cellFlags; //per-cell flag layer of the level
    /**
     * Bits 1, 2, 4 and 8 block the cell's side toward row-1, column-1, row+1 and column+1 in
     * hasLineOfSight and findPath. Bit 16 marks a cell that findPath won't step onto.
     */
    public static byte[][] edgeFlags; //walkable tiles and edges
    /**
     * setDoors adds one to every positive object id when this turns true and subtracts one when it
     * turns false, so it may only change through setDoors.
     */
    private static boolean doorsOpen; //true while the object layer is shown in its alternate frames
    /**
     * Current level's script. Row 0 holds one end-condition code: 0 none, 1 fail once any actor is
     * alerted, 2 clear once all actors are dead. Every later row is {row, column, type,
     * arguments...}, and runScript fires it when the player stands on that row and column.
     */
    private static int[][] script;
    /**
     * Starts at 1 because row 0 is the end condition; executeScriptStep adds one per executed
     * step.
     */
    private int scriptStep; //index of the next script step
    /**
     * runScript sets this when a step or the end condition is due. While it stays set, update
     * re-runs runScript at the top of each frame; executeScriptStep clears it.
     */
    public static boolean scriptWaiting; //true when a script step is due
    private boolean interrupted;
    /**
     * State 4 passes this back to startLevel when it restarts the level, so a restart keeps the
     * mode.
     */
    private int mode; //start mode; 0 moves on to the next level when finished
    /**
     * Sized from the highest actor index in the level's spawn rows; slot i holds the actor built
     * from the rows with index i.
     */
    public static BinaryAssets[] actors; //enemy objects array
    /**
     * Taken from the front of turnOrder on entering state 15; stays -1 until the first enemy turn.
     */
    private int actorIndex; //active enemy object's index
    private int tileTop;          //top tile shown
    private int tileLeft;         //leftmost tile shown
    private int tileBottom;       //bottom tile shown
    private int tileRight;        //rightmost tile shown
    /**
     * One pixel outside the visible tile range: tiles 2..16 give 19..161. A sprite exactly on the
     * edge tile still counts as in view, and goalX -1 fails the strict tests in paint.
     */
    private int boundTop;         //top render limit
    private int boundBottom;      //bottom render limit
    private int boundLeft;        //left render limit
    private int boundRight;       //right render limit
    /**
     * Negative remainder of the scroll, 0 to -9: scrollX 25 gives -5, the shift of the first
     * visible tile column.
     */
    private static int subTileX;  //x offset to paste tiles at
    private static int subTileY;  //y offset to paste tiles at
    /**
     * Wraps to 0 after passing 1000.
     */
    private int frameCounter;     //main loop frame counter
    /**
     * paint returns at once while this is set. State 7 sets it once the camera stops; any key in
     * state 7, or leaving state 7, clears it.
     */
    public boolean finished;      //true while painting is suspended
    private int idleTicks;        //frame counter for GUI animation
    /**
     * updateView rebuilds this. insertEffect keeps it in ascending depth, and paint runs update
     * and then draw over it in that order, so higher depths end up on top.
     */
    private Vector effects;//vector of currently visible objects in the map window
    /**
     * Reset to the sentinel 10000 with every rebuild; it lets insertEffect prepend without
     * scanning.
     */
    private int nearestDepth;     //smallest depth in the visible object list
    /**
     * Stays set while the enter step of a transition is unfinished. update then skips the exit
     * step on later frames and reruns only the enter step.
     */
    private boolean enterBusy;
    /**
     * Set as an exit step starts, and every exit case clears it. The enter step runs only once it
     * is clear.
     */
    private boolean exitBusy;     //level phase switching busy flags
    private int previousState;
    private int state;
    /**
     * update runs a transition whenever nextState differs from state. previousState keeps the
     * state just left, which dialogs, messages and look-around return to.
     */
    private int nextState;        //current, next and previous states
    /**
     * Types 1 and 6 store the running state here before forcing state to 2. The delay and glide
     * branches of update restore it when skipped, and the glide branch also restores it when the
     * path ends.
     */
    private int returnState;
    public boolean walking;
    /**
     * The front entry acts next. Entries are ordered by their turn value (the state field), lowest
     * first, and each entry's speed holds its 1-based position as last numbered.
     */
    private Vector turnOrder; //queue of units arranged by turn value
    private GameMenu hud;       //active GUI object
    private boolean firstMove;   //first turn of gameplay flag
    /**
     * True until the first paint, which paints the whole HUD once before the usual per-frame HUD
     * paint.
     */
    private boolean needsDraw;    //full HUD paint pending flag
    /**
     * The constructor sets this; loadLevelData reads resources through its class.
     */
    private static GameLevel instance;  //level object instance for singleton methods
    /**
     * Set when a card is confirmed in state 7; state 8 reads it for the type 2 check and for the
     * points it adds.
     */
    private int currentCard;      //active item ID (item table index)
    /**
     * paint moves this value one unit per frame toward flashTarget while it is above zero;
     * flash(true) sets both to 100.
     */
    private static int flashTimer;//shown gauge value
    /**
     * Items of type 5 and elapsed turns in state 17 lower this; anyThreat raises it back to 100
     * while the gauge runs.
     */
    private static int flashTarget;
    /**
     * Set by flash(true) so it vibrates only once until flash(false) sees a target of zero or
     * less.
     */
    private static boolean flashing;
    /**
     * update counts this down one per frame and does nothing else meanwhile.
     */
    private int delayTicks;//frames left of a script delay step
    private int messageTimer;     //frames the message title stays up
    private String message;       //dialog text buffer
    private boolean unloaded;     //true once the level data has been released
    /**
     * Set when an item of type 3 is used in state 8. The next end of turn, in the exit step of
     * state 13, then sends the player to state 5 for another turn instead of back into the queue.
     */
    private int pickupIndex;      //item whose effect grants an extra turn

    /**
     * Makes state 4 play its sound only on its first entry after startLevel.
     */
    private boolean introShown;
    /**
     * Pixel position of the goal marker, taken from the last type 5 script step with a position.
     * -1 keeps it hidden because it fails paint's strict bound test.
     */
    private int goalX;
    private int goalY;
    /**
     * One entry per levelIndex; several levels reuse one map file and differ only in script, start
     * and spawns.
     */
    private final String[] levelFiles =
            {
                    "tutorial.bin",
                    "tutorial.bin",
                    "tutorial.bin",
                    "tutorial.bin",
                    "level01.bin",
                    "level02.bin",
                    "level03.bin",
                    "level02.bin",
                    "level05.bin",
                    "level02.bin",
                    "level09.bin",
                    "level05.bin"
            };
    // player start cell and facing for each level
    private final int[][] levelStats =
            {
                    {21, 3, 1, 0},
                    {21, 3, 1, 0},
                    {21, 3, 1, 0},
                    {15, 5, 8, 0},
                    {33, 3, 1, 0},
                    {33, 9, 8, 0},
                    {21, 1, 8, 0},
                    {35, 31, 1, 0},
                    {29, 13, 1, 0},
                    {9, 1, 8, 1},
                    {23, 25, 2, 1},
                    {29, 13, 1, 1}
            };
    /**
     * One script per level, in the format described at script. Step types: 0 dialog (cellTable
     * index), 1 camera glide to the row and column given as fourth and fifth values, 5 end of
     * level, 6 delay in frames, 7 message built from help text indices.
     */
    private final int[][][] levelScripts =
            {
                    {
                            {1},
                            {21, 3, 0, 0},
                            {21, 3, 1, 5, 15},
                            {21, 3, 6, 30},
                            {21, 3, 1, 21, 3},
                            {21, 3, 7, 119, 120},
                            {5, 15, 5},
                            {-1, -1, 7, 119, 121},
                            {-1, -1, 0, 1},
                    },
                    {
                            {1},
                            {21, 3, 0, 2},
                            {21, 3, 1, 5, 15},
                            {21, 3, 6, 30},
                            {21, 3, 1, 21, 3},
                            {21, 3, 7, 119, 120},
                            {5, 15, 5},
                            {21, 3, 7, 119, 121},
                            {-1, -1, 0, 3},
                    },
                    {
                            {1},
                            {21, 3, 0, 4},
                            {21, 3, 1, 5, 15},
                            {21, 3, 6, 30},
                            {21, 3, 1, 21, 3},
                            {21, 3, 7, 119, 120},
                            {5, 15, 5},
                            {21, 3, 7, 119, 121},
                    },
                    {
                            {2},
                            {15, 5, 0, 5},
                            {15, 5, 7, 119, 120},
                            {-1, -1, 5},
                            {-1, -1, 7, 119, 121},
                            {-1, -1, 0, 6},

                    },
                    {
                            {0},
                            {33, 3, 0, 7},
                            {33, 3, 0, 8},
                            {33, 3, 1, 7, 3},
                            {33, 3, 6, 20},
                            {33, 3, 1, 33, 3},
                            {33, 3, 7, 119, 120},
                            {7, 3, 5},
                            {-1, -1, 0, 9},
                            {-1, -1, 7, 119, 121}
                    },
                    {
                            {2},
                            {33, 9, 0, 10},
                            {33, 9, 7, 119, 120},
                            {-1, -1, 1, 5, 15},
                            {-1, -1, 6, 30},
                            {5, 15, 5},
                            {-1, -1, 0, 11},
                            {-1, -1, 7, 119, 121}
                    },
                    {
                            {0},
                            {21, 1, 0, 12},
                            {21, 1, 1, 3, 41},
                            {21, 1, 6, 30},
                            {21, 1, 1, 21, 1},
                            {21, 1, 7, 119, 120},
                            {3, 41, 5},
                            {-1, -1, 7, 119, 121}
                    },
                    {
                            {0},
                            {35, 31, 0, 14},
                            {35, 31, 1, 11, 11},
                            {35, 31, 6, 30},
                            {35, 31, 1, 35, 31},
                            {35, 31, 7, 119, 120},
                            {11, 11, 5},
                            {-1, -1, 7, 119, 121}
                    },
                    {
                            {2},
                            {29, 13, 0, 15},
                            {29, 13, 1, 9, 13},
                            {29, 13, 6, 30},
                            {29, 13, 0, 16},
                            {29, 13, 1, 29, 13},
                            {29, 13, 7, 119, 120},
                            {-1, -1, 5},
                            {-1, -1, 7, 119, 121}
                    },
                    {
                            {0},
                            {9, 1, 0, 20},
                            {9, 1, 1, 27, 17},
                            {9, 1, 6, 30},
                            {9, 1, 1, 9, 1},
                            {9, 1, 7, 119, 120},
                            {27, 17, 5},
                            {27, 17, 0, 21},
                            {-1, -1, 7, 119, 121}

                    },
                    {
                            {0},
                            {23, 25, 0, 23},
                            {23, 25, 0, 24},
                            {23, 25, 7, 119, 120},
                            {5, 13, 5},
                            {-1, -1, 7, 119, 121}
                    },
                    {
                            {2},
                            {29, 13, 0, 25},
                            {29, 13, 1, 9, 13},
                            {29, 13, 0, 26},
                            {29, 13, 1, 29, 13},
                            {29, 13, 7, 119, 120},
                            {-1, -1, 5},
                            {-1, -1, 0, 27},
                            {-1, -1, 7, 119, 121}
                    }
            };
    // per level: actor index, actor type, position, facing and one more value;
    // rows with the same actor index are grouped into one actor
    private final byte[][][] spawnData =
            {
                    {
                            {0, 1, 11, 11, 4, -1}
                    },
                    {
                            {0, 1, 11, 11, 4, -1}
                    },
                    {
                            {0, 1, 11, 11, 4, -1}
                    },
                    {
                            {0, 1, 9, 11, 4, -1},
                            {1, 1, 13, 1, 4, -1}
                    },
                    {
                            {0, 1, 23, 5, 2, 1},
                            {0, 1, 23, 9, 4, 1},
                            {1, 1, 21, 25, 2, 1},
                            {1, 1, 21, 25, 8, 1},
                            {2, 1, 9, 25, 2, -1},
                            {3, 1, 11, 5, 4, 1},
                            {3, 1, 7, 5, 4, 1}
                    },
                    {
                            {0, 3, 23, 35, 2, 1},
                            {0, 3, 23, 29, 4, 1},
                            {1, 3, 25, 17, 4, 1},
                            {1, 3, 29, 17, 8, 1},
                            {2, 3, 13, 27, 8, 1},
                            {2, 3, 13, 33, 4, 1},
                            {3, 3, 9, 21, 8, 0},
                            {3, 3, 17, 21, 2, 0},
                            {3, 3, 17, 11, 1, 0},
                            {3, 3, 9, 11, 8, 0}
                    },
                    {
                            {0, 1, 13, 7, 8, -1},
                            {1, 2, 17, 15, 8, 2},
                            {1, 2, 17, 19, 8, 2},
                            {2, 2, 27, 27, 1, 1},
                            {2, 2, 23, 27, 8, 1},
                            {3, 1, 25, 41, 2, -1},
                            {4, 1, 13, 31, 8, 2},
                            {4, 1, 13, 35, 4, 2},
                            {5, 1, 7, 41, 4, 1},
                            {5, 1, 13, 41, 4, 1},
                    },
                    {
                            {0, 1, 21, 33, 1, 0},
                            {0, 1, 15, 33, 8, 0},
                            {0, 1, 15, 39, 4, 0},
                            {0, 1, 21, 39, 2, 0},
                            {1, 1, 25, 17, 4, 1},
                            {1, 1, 29, 17, 8, 1},
                            {2, 1, 31, 37, 2, 1},
                            {2, 1, 31, 31, 4, 1},
                            {3, 1, 17, 11, 1, 1},
                            {3, 1, 7, 11, 8, 1},
                            {3, 1, 7, 21, 4, 1},
                            {4, 1, 27, 47, 2, -1},
                            {5, 1, 7, 25, 4, -1}
                    },
                    {
                            {0, 4, 9, 13, 4, -1}
                    },
                    {
                            {0, 2, 17, 7, 8, 2},
                            {0, 2, 17, 3, 1, 2},
                            {1, 2, 25, 7, 1, 1},
                            {1, 2, 25, 3, 8, 1},
                            {2, 2, 9, 21, 8, 0},
                            {2, 2, 17, 21, 2, 0},
                            {2, 2, 17, 11, 1, 0},
                            {2, 2, 9, 11, 8, 0},
                            {3, 2, 29, 41, 2, -1},
                            {4, 2, 17, 41, 2, -1}
                    },
                    {
                            {0, 3, 13, 21, 8, 0},
                            {0, 3, 13, 29, 4, 0},
                            {0, 3, 17, 29, 2, 1},
                            {0, 3, 17, 21, 1, 0},
                            {1, 3, 27, 15, 1, 2},
                            {1, 3, 27, 7, 8, 2},
                            {2, 3, 17, 7, 8, 1},
                            {2, 3, 17, 9, 4, 1},
                            {2, 3, 17, 15, 4, 1},
                            {3, 3, 13, 15, 2, 1},
                            {3, 3, 13, 7, 4, 1}
                    },
                    {
                            {0, 4, 9, 13, 4, -1}
                    }
            };

    static {
        scrollX = 0;
        scrollY = 0;
        fracX = 0;
        fracY = 0;
        viewWidth = 128;
        viewHeight = 152;
        // With the 128 by 152 view: tilesAcross = 12 + 1 + 8/5 = 14 and tilesDown = 15 + 1 + 2/5 =
        // 16. The buffer is therefore 140 by 160 pixels, wider and taller than the view, so the
        // part scrolled out can be reused for the next tiles.
        tilesAcross = (viewWidth / 10) + 1 + (viewWidth % 10) / 5;
        tilesDown = (viewHeight / 10) + 1 + (viewHeight % 10) / 5;
        bufferWidth = tilesAcross * 10;
        bufferHeight = tilesDown * 10;
    }

    /**
     * state 0 with nextState 2 makes the first update run a transition into state 2, where the
     * level's opening script plays. startLevel needs the layers loaded first, because centerOn
     * reaches updateView, which reads them.
     */
    public GameLevel(int level, int state) {
        this.hud = null; //active GUI object
        this.firstMove = true;   //first turn of gameplay flag
        this.needsDraw = true;
        this.interrupted = false;
        this.actorIndex = -1;
        this.buffer = null; //offscreen image cache...
        this.painter = null; //...and painter
        this.bufOffsetX = 0;
        this.bufOffsetY = 0;
        this.bufRemainX = 0;
        this.bufRemainY = 0;
        // Negative view tiles make the first updateView repaint every buffer column: with x = 0
        // and viewTileX = -14, the right-scroll branch covers columns 0 to 13.
        this.viewTileX = (short) -tilesAcross; //position of the top-left tile on the screen
        this.viewTileY = (short) -tilesDown; //position of the top-left tile on the screen
        this.dirX = 0; //x movement direction, pixels
        this.dirY = 0; //y movement direction, pixels
        this.path = null; //movement path for automatic transportation
        this.pathIndex = 0; //current index in the movement path
        this.pendingEvent = false;
        this.mode = 0;
        this.tileTop = 0; //top tile shown
        this.tileLeft = 0; //leftmost tile shown
        this.tileBottom = 0; //bottom tile shown
        this.tileRight = 0; //rightmost tile shown
        this.frameCounter = 0; //main loop frame counter
        this.finished = false;
        this.idleTicks = 0;        //frame counter for GUI animation
        this.nearestDepth = 10000;
        this.enterBusy = false;
        this.exitBusy = false; //level phase switching busy flags
        this.previousState = 0;
        this.state = 0;
        this.nextState = 2;        //current, next and previous states
        this.returnState = 0;
        this.walking = false;
        this.turnOrder = null;
        this.delayTicks = 0;
        this.messageTimer = 0;
        this.message = "";       //dialog text buffer
        this.unloaded = false;
        this.pickupIndex = -1;

        this.introShown = false;

        this.goalX = -1;
        this.goalY = -1;
        moving = false;
        levelIndex = level;
        // Must come before loadLevelData, which opens the resource through instance's class.
        instance = this;
        moving = false;
        loadLevelData(levelFiles[levelIndex]);
        startLevel(state);
    }

    /**
     * Resource layout: one unsigned width byte, one unsigned height byte, then five layers of
     * height × width signed bytes, row by row, in the order terrain, walls, objects, cellFlags,
     * edgeFlags. Any exception ends loading silently, leaving the sizes and layers as far as they
     * were set; arrays allocated before a short read keep zeros.
     */
    private static void loadLevelData(String fileName) {
        try {
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(fileName));
            // read returns 0..255, so a map holds at most 255 tiles per side; at end of stream it
            // returns -1, and the array allocation below then throws into the catch.
            mapWidth = dataInputStream.read();
            mapHeight = dataInputStream.read();
            terrain = new byte[mapHeight][mapWidth]; //ground layer of the level
            walls = new byte[mapHeight][mapWidth]; //wall layer of the level
            objects = new byte[mapHeight][mapWidth]; //object layer of the level
            cellFlags = new byte[mapHeight][mapWidth]; //per-cell flag layer of the level
            edgeFlags = new byte[mapHeight][mapWidth]; //walkable tiles and edges
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    terrain[i][j] = dataInputStream.readByte();
                }
            }
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    walls[i][j] = dataInputStream.readByte();
                }
            }
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    objects[i][j] = dataInputStream.readByte();
                }
            }
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    cellFlags[i][j] = dataInputStream.readByte();
                }
            }
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    edgeFlags[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rebuilds everything in a fixed order: HUD and effects list, then player and turnOrder,
     * script and goal marker, actors, and only then centerOn. This order matters because centerOn
     * reaches updateView, which reads player, actors, effects and the layers.
     */
    private void startLevel(int startMode) {
        bonusUnlocked = false;
        hud = new GameMenu();
        hud.initLayout();
        effects = new Vector();
        firstMove = true;
        introShown = false;
        // From levelStats: the first value (start row) is passed twice, the second is the start
        // column and the third goes in as Player2's fourth argument; the fourth value isn't read
        // here.
        player = new Player2(levelStats[levelIndex][0], levelStats[levelIndex][1], levelStats[levelIndex][0], levelStats[levelIndex][2]);
        turnOrder = new Vector();
        turnOrder.addElement(player);
        // The player sits first with speed 1; buildActors appends actors with speeds 2, 3 and so
        // on.
        player.speed = turnOrder.size();
        mode = startMode;
        script = levelScripts[levelIndex];
        // Starts at 1 because row 0 holds a single value. A later type 5 step overrides an earlier
        // one; level 0's {5, 15, 5} gives goalX 150 and goalY 40.
        for (int i = 1; i < script.length; i++) {
            if (script[i][2] == 5) {
                if (script[i][1] > -1) {
                    this.goalX = script[i][1] * 10;
                    this.goalY = (script[i][0] - 1) * 10;
                } else {
                    this.goalX = -1;
                    this.goalY = -1;
                }
            }
        }
        scriptStep = 1;
        buildActors(spawnData[levelIndex]);
        viewTileX = (short) -tilesAcross;
        viewTileY = (short) -tilesDown;
        // Cleared before centerOn because updateView decides from it whether to open doors around
        // the player.
        doorsOpen = false;
        centerOn(player.posX, player.posY);
        player.updatePosition();
        updateView();
        // The HUD is sized and filled only after actors exists, one row per actor.
        hud.allocateRows(actors.length);
        hud.loadPlayer(player);
        hud.loadUnits(actors);
        player.bag.reshuffle();
    }

    /**
     * Groups consecutive spawn rows with the same actor index into one actor whose waypoints are
     * those rows' last four values. The array is sized from the last row's index, so rows must be
     * sorted by index with the largest last. Level 4's indices 0,0,1,1,2,3,3 give four actors:
     * actor 0 with two waypoints, actor 2 with one.
     */
    private void buildActors(byte[][] spawns) {
        GameLevel.actors = new BinaryAssets[spawns[spawns.length - 1][0] + 1];
        for (int i = 0; i < spawns.length; i++) {
            // A non-null slot means this row belongs to a group already built; the group's rows
            // were all taken when its first row was met.
            if (actors[spawns[i][0]] == null) {
                byte actorId = spawns[i][0];
                int count = 0;
                // Counting stops at the first row with another index, so only a contiguous run
                // forms a group.
                for (int j = i; j < spawns.length; j++) {
                    if (actorId != spawns[j][0]) {
                        break;
                    }
                    count++;
                }
                int[][] waypoints = new int[count][4];
                for (int k = i; k < i + count; k++) {
                    waypoints[k - i][0] = spawns[k][2];
                    waypoints[k - i][1] = spawns[k][3];
                    waypoints[k - i][2] = spawns[k][4];
                    waypoints[k - i][3] = spawns[k][5];
                }
                // Built from the group's first row: column 2 is passed twice, column 3 once, then
                // the type from column 1.
                GameLevel.actors[spawns[i][0]] = new BinaryAssets(spawns[i][2], spawns[i][3], spawns[i][2], spawns[i][1], waypoints, spawns[i][0]);
                turnOrder.addElement(actors[spawns[i][0]]);
                // Each actor's speed is its 1-based place in turnOrder after appending.
                actors[spawns[i][0]].speed = turnOrder.size();
            }
        }
    }

    /**
     * Drops the level's data and units so they can be collected. unloaded then makes paint and
     * refreshHud return early, and states 3 and 4 check it to reload. reshuffle runs first because
     * player is cleared below. The offscreen buffer stays; viewTileX/Y are reset so the next
     * updateView repaints it fully.
     */
    public final void release() {
        player.bag.reshuffle();
        hud = null;
        effects = null;
        terrain = null;
        walls = null;
        objects = null;
        cellFlags = null;
        edgeFlags = null;
        player = null;
        turnOrder = null;
        actors = null;
        flashTimer = 0;
        flashTarget = 0;
        path = null;
        GameLevel.moving = false;
        viewTileX = (short) -tilesAcross;
        viewTileY = (short) -tilesDown;
        unloaded = true;
        GraphicsWrapper.runGarbageCollector();
    }

    /**
     * Draws back to front: buffered tiles, sprite update pass, goal marker, the uncovered part of
     * the movement grid, sprite draw pass, grid parts behind walls or objects, then per-state
     * markers, floating numbers, the gauge and the HUD. Nothing is drawn after release or while
     * finished is set.
     */
    public final void paint(GraphicsWrapper graphicsWrapper) {
        if (unloaded || finished) {
            return;
        }
        if (needsDraw) {
            hud.paint(graphicsWrapper);
            needsDraw = false;
        }
        graphicsWrapper.setClip(0, 0, GameLevel.viewWidth, GameLevel.viewHeight);
        // With scrollX 25 the offset is 25 and the remainder 115. The copy at -25 shows buffer
        // columns 25 and up from screen x 0, and the copy at 115 wraps in buffer columns 0 to 12
        // at the right. Rows pair the same way, so four draws fill every corner.
        graphicsWrapper.drawImage(buffer, -bufOffsetX, -bufOffsetY);
        graphicsWrapper.drawImage(buffer, -bufOffsetX, bufRemainY);
        graphicsWrapper.drawImage(buffer, bufRemainX, -bufOffsetY);
        graphicsWrapper.drawImage(buffer, bufRemainX, bufRemainY);
        for (int i = 0; i < effects.size(); i++) {
            ((PositionedSprite) effects.elementAt(i)).update(graphicsWrapper);
        }
        // Strict comparisons against bounds set one pixel outside the view. goalX -1 fails because
        // boundLeft is at least -1, so a level without a goal shows no marker.
        if ((goalY > boundTop) && (goalY < boundBottom) && (goalX > boundLeft) && (goalX < boundRight)) {
            graphicsWrapper.setClip(goalX - scrollX, goalY - scrollY, 20, 20);
            graphicsWrapper.setColor(913393);
            graphicsWrapper.drawArc(goalX - scrollX + 2, goalY - scrollY + 2, 16, 16, 0, 360);
            graphicsWrapper.fillArc(goalX - scrollX + 7, goalY - scrollY + 7, 6, 6, 0, 360);
        }
        // Shows the movement grid while choosing a move (11) or while looking around after leaving
        // 11 (16).
        if (state == 11 || (state == 16 && previousState == 11)) {
            // Screen placement uses homeX/homeY minus twice half the shape size, while map tests
            // use originX/originY. Shape cell (i, j) maps to map row i*2 + originX + 1 and column
            // j*2 + originY; entries whose first value is -2 or less aren't drawn.
            int originCol = player.homeY - (player.shape.length >> 1) * 2;
            int originRow = player.homeX - (player.shape.length >> 1) * 2;
            graphicsWrapper.setClip(0, 0, GameLevel.viewWidth, GameLevel.viewHeight);
            for (int i = 0; i < player.shape.length; i++) {
                for (int j = 0; j < player.shape[i].length; j++) {
                    if (player.shape[i][j][0] > -2) {
                        final int row = (i * 2) + player.originX + 1;
                        final int col = (j * 2) + player.originY;
                        final int drawX = (j * 2 + originCol) * 10 - GameLevel.scrollX - GameLevel.subTileX;
                        final int drawY = (i * 2 + originRow - 1) * 10 - GameLevel.scrollY - GameLevel.subTileY;
                        // Colour priority: the chosen destination while Player2.nextState is 6,
                        // then the saved cell, then shape entries marked -1 in grey, then the
                        // default colour.
                        if (Player2.nextState == 6 && row == player.tileX && col == player.tileY) {
                            graphicsWrapper.setColor(913393);
                        } else if (row == player.savedX && col == player.savedY) {
                            graphicsWrapper.setColor(0xffffff);
                        } else if (player.shape[i][j][0] == -1) {
                            graphicsWrapper.setColor(0x444444);
                        } else {
                            graphicsWrapper.setColor(15659277);
                        }
                        // Draws the lower half of the 20×20 cell (the clip starts 10 lower) where
                        // no object covers it, or doors are open, and at least one of the two wall
                        // cells is empty; the next test does the upper half using the row above.
                        // The second grid loop uses the exact negation, so each half is drawn once
                        // per frame.
                        if ((GameLevel.objects[row][col] == -1 || GameLevel.doorsOpen) && (GameLevel.walls[row][col] == -1 || GameLevel.walls[row][col + 1] == -1)) {
                            graphicsWrapper.setClip(drawX + GameLevel.subTileX, drawY + GameLevel.subTileY + 10, 20, 10);
                            graphicsWrapper.drawRect(drawX + GameLevel.subTileX + 2, drawY + GameLevel.subTileY + 2, 16, 16);
                        }
                        if ((GameLevel.objects[row - 1][col] == -1 || GameLevel.doorsOpen) && (GameLevel.walls[row - 1][col] == -1 || GameLevel.walls[row - 1][col + 1] == -1)) {
                            graphicsWrapper.setClip(drawX + GameLevel.subTileX, drawY + GameLevel.subTileY, 20, 10);
                            graphicsWrapper.drawRect(drawX + GameLevel.subTileX + 2, drawY + GameLevel.subTileY + 2, 16, 16);
                        }
                    }
                }
            }
        }
        graphicsWrapper.setClip(0, 0, GameLevel.viewWidth, GameLevel.viewHeight);
        for (int i = 0; i < effects.size(); i++) {
            ((PositionedSprite) effects.elementAt(i)).draw(graphicsWrapper);
        }
        if (state == 11 || (state == 16 && previousState == 11)) {
            graphicsWrapper.setClip(0, 0, GameLevel.viewWidth, GameLevel.viewHeight);
            graphicsWrapper.setStrokeStyle(1);
            final int originCol = player.homeY - (player.shape.length >> 1) * 2;
            final int originRow = player.homeX - (player.shape.length >> 1) * 2;
            for (int i2 = 0; i2 < player.shape.length; ++i2) {
                for (int j2 = 0; j2 < player.shape[i2].length; ++j2) {
                    if (player.shape[i2][j2][0] > -2) {
                        final int row = i2 * 2 + player.originX + 1;
                        final int col = j2 * 2 + player.originY;
                        final int drawX = (j2 * 2 + originCol) * 10 - GameLevel.scrollX - GameLevel.subTileX;
                        final int drawY = (i2 * 2 + originRow - 1) * 10 - GameLevel.scrollY - GameLevel.subTileY;
                        if (Player2.nextState == 6 && row == player.tileX && col == player.tileY) {
                            graphicsWrapper.setColor(913393);
                        } else if (row == player.savedX && col == player.savedY) {
                            graphicsWrapper.setColor(0xffffff);
                        } else if (player.shape[i2][j2][0] == -1) {
                            graphicsWrapper.setColor(0x444444);
                        } else {
                            graphicsWrapper.setColor(15659277);
                        }
                        // Exact negation of the first loop's tests: these halves lie behind a wall
                        // or object, so they are drawn after the sprites to stay visible.
                        if ((GameLevel.objects[row][col] != -1 && !GameLevel.doorsOpen) || (GameLevel.walls[row][col] != -1 && GameLevel.walls[row][col + 1] != -1)) {
                            graphicsWrapper.setClip(drawX + GameLevel.subTileX, drawY + GameLevel.subTileY + 10, 20, 10);
                            graphicsWrapper.drawRect(drawX + GameLevel.subTileX + 2, drawY + GameLevel.subTileY + 2, 16, 16);
                        }
                        if ((GameLevel.objects[row - 1][col] != -1 && !GameLevel.doorsOpen) || (GameLevel.walls[row - 1][col] != -1 && GameLevel.walls[row - 1][col + 1] != -1)) {
                            graphicsWrapper.setClip(drawX + GameLevel.subTileX, drawY + GameLevel.subTileY, 20, 10);
                            graphicsWrapper.drawRect(drawX + GameLevel.subTileX + 2, drawY + GameLevel.subTileY + 2, 16, 16);
                        }
                    }
                }
            }
            // Restores the plain stroke set before this loop.
            graphicsWrapper.setStrokeStyle(0);
        }
        // While looking around, marks each on-screen living actor's footprint. footprint holds
        // (row, column) pairs, and negative rows are skipped. A filled 4×4 square means the cell
        // above or the cell to the right has neither wall nor object; an outline means both are
        // covered.
        if (state == 16) {
            graphicsWrapper.setClip(0, 0, 128, 160);
            graphicsWrapper.setColor(5915624);
            graphicsWrapper.setStrokeStyle(1);
            for (int i3 = 0; i3 < actors.length; ++i3) {
                if (actors[i3].alive && actors[i3].posX >= this.boundLeft && actors[i3].posX <= this.boundRight && actors[i3].posY >= this.boundTop && actors[i3].posY <= this.boundBottom) {
                    for (int k = 0; k < actors[i3].footprint.length; k += 2) {
                        if (actors[i3].footprint[k] > -1) {
                            if ((GameLevel.walls[actors[i3].footprint[k] - 1][actors[i3].footprint[k + 1]] == -1 && GameLevel.objects[actors[i3].footprint[k] - 1][actors[i3].footprint[k + 1]] == -1) || (GameLevel.walls[actors[i3].footprint[k]][actors[i3].footprint[k + 1] + 1] == -1 && GameLevel.objects[actors[i3].footprint[k]][actors[i3].footprint[k + 1] + 1] == -1)) {
                                graphicsWrapper.fillRect(actors[i3].footprint[k + 1] * 10 - GameLevel.scrollX + 10 - 2, (actors[i3].footprint[k] - 1) * 10 - GameLevel.scrollY + 10 - 2, 4, 4);
                            } else {
                                graphicsWrapper.drawRect(actors[i3].footprint[k + 1] * 10 - GameLevel.scrollX + 10 - 2, (actors[i3].footprint[k] - 1) * 10 - GameLevel.scrollY + 10 - 2, 4, 4);
                            }
                        }
                    }
                }
            }
            graphicsWrapper.setStrokeStyle(0);
        }
        // Red dot over each on-screen living actor whose reachable flag markReachable set.
        if (state == 11 || state == 12 || state == 16) {
            graphicsWrapper.setClip(0, 0, 128, 160);
            for (int i4 = 0; i4 < actors.length; ++i4) {
                if (actors[i4].alive && actors[i4].posX >= this.boundLeft && actors[i4].posX <= this.boundRight && actors[i4].posY >= this.boundTop && actors[i4].posY <= this.boundBottom && actors[i4].reachable) {
                    graphicsWrapper.setColor(16711680);
                    graphicsWrapper.fillArc(actors[i4].posX + 10 - GameLevel.scrollX - 2, actors[i4].posY - GameLevel.scrollY - 2, 5, 5, 0, 360);
                }
            }
        }
        // Four stripe bars frame the player in state 12, except while it animates or is in Player2
        // state 2.
        if (state == 12 && Player2.currentState != 2 && !player.animating) {
            final int markX = player.posX + 10 - 2 - GameLevel.scrollX;
            final int markY = player.posY - 12 - 2 - GameLevel.scrollY;
            graphicsWrapper.fillStripePattern(markX - 1, markY - 10, 1, 7, 4, 16777215);
            graphicsWrapper.fillStripePattern(markX - 1, markY + 10 - 2, 4, 7, 4, 16777215);
            graphicsWrapper.fillStripePattern(markX + 1 - 10, markY - 2, 2, 4, 7, 16777215);
            graphicsWrapper.fillStripePattern(markX + 10, markY - 2, 8, 4, 7, 16777215);
        }
        // Target marker during attack selection. idleTicks runs 2, 4, ... 18, 0, so ringSize runs
        // 18 down to 2 and back to 20: a ring that shrinks over ten paints around the actor picked
        // by targetIndex.
        if (state == 10 && !player.exploding) {
            hud.flagB = true;
            idleTicks += 2;
            idleTicks %= 20;
            int ringSize = 20 - idleTicks;
            graphicsWrapper.setClip(0, 0, 128, 160);
            graphicsWrapper.setColor(16743936);
            int targetX = actors[player.pathNodes[player.targetIndex]].posX;
            int targetY = actors[player.pathNodes[player.targetIndex]].posY;
            graphicsWrapper.fillArc(targetX + 10 - GameLevel.scrollX - 2, targetY - GameLevel.scrollY - 2, 5, 5, 0, 360);
            graphicsWrapper.drawArc(targetX + 10 - GameLevel.scrollX - (ringSize >> 1), targetY - GameLevel.scrollY - (ringSize >> 1), ringSize, ringSize, 0, 360);
        } else {
            hud.flagB = false;
        }
        // Markers appear only on marked actors, with '!' for alerted taking precedence over '?'
        // for curious.
        for (int i5 = 0; i5 < actors.length; ++i5) {
            if (actors[i5].alive) {
                int markX = actors[i5].posX + 5 - GameLevel.scrollX;
                int markY = actors[i5].posY - 15 - 5 - GameLevel.scrollY;
                if (actors[i5].marked) {
                    if (actors[i5].alerted) {
                        GameCanvas.textRenderer.drawText(graphicsWrapper, 0, "!", markX, markY, 41);
                    } else if (actors[i5].curious) {
                        GameCanvas.textRenderer.drawText(graphicsWrapper, 0, "?", markX, markY, 41);
                    }
                }
                // Floating number, drawn as its magnitude and rising one pixel per paint for ten
                // paints. paint itself advances popFrame, so the pop-up follows the paint rate.
                if (actors[i5].popFrame < 10) {
                    GameCanvas.textRenderer.setSpacing(1);
                    if (actors[i5].popValue < 0) {
                        GameCanvas.textRenderer.drawText(graphicsWrapper, 0, Integer.toString(-actors[i5].popValue), actors[i5].posX - GameLevel.scrollX, actors[i5].posY - GameLevel.scrollY - actors[i5].popFrame, 41);
                    } else {
                        GameCanvas.textRenderer.drawText(graphicsWrapper, 0, Integer.toString(actors[i5].popValue), actors[i5].posX - GameLevel.scrollX, actors[i5].posY - GameLevel.scrollY - actors[i5].popFrame, 41);
                    }
                    GameCanvas.textRenderer.resetSpacing();
                    actors[i5].popFrame++;
                }
            }
        }
        // Same floating number for the player, timed by idleTimer.
        if (player.idleTimer < 10) {
            GameCanvas.textRenderer.setSpacing(1);
            if (player.damage < 0) {
                GameCanvas.textRenderer.drawText(graphicsWrapper, 0, Integer.toString(-player.damage), player.posX - GameLevel.scrollX, player.posY - GameLevel.scrollY - player.idleTimer, 41);
            } else {
                GameCanvas.textRenderer.drawText(graphicsWrapper, 0, Integer.toString(player.damage), player.posX - GameLevel.scrollX, player.posY - GameLevel.scrollY - player.idleTimer, 41);
            }
            GameCanvas.textRenderer.resetSpacing();
            player.idleTimer++;
        }
        // Stripe above the player when its cell and the cell to its right both hold walls and the
        // player is in the visible sprite list.
        if (GameLevel.walls[player.tileX][player.tileY] != -1 && GameLevel.walls[player.tileX][player.tileY + 1] != -1 && effects.contains(player)) {
            graphicsWrapper.fillStripePattern(player.posX + 10 - 2 - GameLevel.scrollX, player.posY - 15 - 3 - GameLevel.scrollY, 4, 5, 3, 1329310);
        }
        // Example: flashTimer 100 with flashTarget 70 settles after 30 paints. Once flashTimer
        // reaches 0 this block stops running until flash(true).
        if (GameLevel.flashTimer > 0) {
            if (GameLevel.flashTimer > GameLevel.flashTarget) {
                GameLevel.flashTimer--;
            } else if (GameLevel.flashTimer < GameLevel.flashTarget) {
                GameLevel.flashTimer++;
            }
            hud.drawGauge(GameLevel.flashTimer);
        }
        if (state == 7) {
            hud.show();
        }
        hud.paint(graphicsWrapper);
        if (state == 20) {
            hud.drawTitle(message);
        }
        // finished stops further painting until a key in state 7, or leaving state 7, clears it,
        // so an idle menu causes no redraws.
        if (state == 7 && !moving) {
            finished = true;
        }
    }

    /**
     * Keeps effects in ascending depth: a new entry goes before the first entry whose depth is
     * equal or larger, or at the end. With depths [30, 50], 40 lands at index 1. A depth of 20
     * takes the fast path, goes first and becomes nearestDepth.
     */
    private void insertEffect(PositionedSprite effect) {
        int depth = effect.depth;
        if (depth <= nearestDepth) {
            effects.insertElementAt(effect, 0);
            nearestDepth = depth;
            return;
        }
        int i;
        for (i = 0; i < effects.size(); ++i) {
            if (depth <= ((PositionedSprite) effects.elementAt(i)).depth) {
                effects.insertElementAt(effect, i);
                break;
            }
        }
        // i equals the size only when no entry at least as deep was found.
        if (i == effects.size()) {
            effects.addElement(effect);
        }
    }

    /**
     * Each frame: count, recheck a waiting script, then three early exits (script delay, script
     * camera glide, transition), then the current state's handler, and last one camera path step.
     * keys is a bit mask; bits 0 to 9 are tested.
     */
    public final void update(int keys) {
        frameCounter++;
        if (frameCounter > 1000) {
            frameCounter = 0;
        }
        if (scriptWaiting) {
            runScript();
        }
        if (delayTicks > 0) {
            // Key bit 8 skips the delay and restores the saved state; after the decrement
            // delayTicks is -1, so the delay is over next frame. If the delay runs out instead,
            // state keeps the value the step gave it.
            if ((keys & (1 << 8)) != 0) {
                state = returnState;
                delayTicks = 0;
            }
            delayTicks--;
            return;
        }
        // Camera glide started by a type 1 step, played here by advancePath. The saved state comes
        // back when advancePath clears pendingEvent at the path's end; key bit 8 restores it at
        // once.
        if (pendingEvent && returnState != 2) {
            if ((keys & (1 << 8)) != 0) {
                state = returnState;
                pendingEvent = false;
            }
            advancePath();
            if (!pendingEvent) {
                state = this.returnState;
            }
            return;
        }
        // Transition: the exit step for the old state runs unless an enter step is still pending
        // from an earlier frame, and the state is committed only when both have finished.
        if (nextState != state) {
            if (!enterBusy) {
                exitBusy = true;
                switch (state) {
                    case 1: {
                        hud.clearEntries();
                        exitBusy = false;
                        break;
                    }
                    case 10: {
                        // Leaving target selection recentres on the player and drops the target
                        // list.
                        centerOn(player.posX, player.posY);
                        player.setDirection(player.direction);
                        idleTicks = 0;
                        player.pathNodes = null;
                        exitBusy = false;
                        break;
                    }
                    case 3: {
                        // State 3 released the level and moved levelIndex on before requesting
                        // state 2, so leaving it loads the next level with mode 0.
                        if (unloaded) {
                            loadLevelData(levelFiles[levelIndex]);
                            startLevel(0);
                            unloaded = false;
                        }
                        exitBusy = false;
                        break;
                    }
                    case 7: {
                        finished = false;
                        exitBusy = false;
                        break;
                    }
                    case 4: {
                        exitBusy = false;
                        break;
                    }
                    case 13: {
                        // Level music restarts on leaving the end-turn dialog unless the next
                        // state is the quit confirmation.
                        if (nextState != 19 && state != 19) {
                            GameCanvas.musicPlayer.playSound(0, GameConstants.frameCounts[levelIndex], -1);
                        }
                        hud.reset();
                        // Ending the turn: a pending extra-turn item redirects to state 5 so the
                        // player acts again; otherwise the player leaves turnOrder and is put back
                        // by its turn value.
                        if (nextState == 17) {
                            if (pickupIndex != -1) {
                                // Clears the extra turn for items of type 3, the only type state 8
                                // stores in pickupIndex.
                                if (GameCanvas.itemStatsTable[pickupIndex][4] == 3) {
                                    pickupIndex = -1;
                                }
                                nextState = 5;
                            } else {
                                turnOrder.removeElement(player);
                                // insertActorByTurn reads the first element, which a Vector can't
                                // give when empty, so a lone player is simply added.
                                if (turnOrder.isEmpty()) {
                                    turnOrder.addElement(player);
                                } else {
                                    insertActorByTurn(player);
                                }
                            }
                        }
                        exitBusy = false;
                        break;
                    }
                    case 15: {
                        // Ending an actor's turn: the front actor is re-queued by its turn value
                        // if it is still alive.
                        if (nextState == 17 && actors[actorIndex].alive) {
                            BinaryAssets actor = (BinaryAssets) turnOrder.firstElement();
                            turnOrder.removeElementAt(0);
                            insertActorByTurn(actor);
                        }
                        exitBusy = false;
                        break;
                    }
                    default: {
                        exitBusy = false;
                    }
                }
                // Runs after every exit attempt, finished or not, together with clearing held
                // keys.
                player.update(0);
                GameCanvas.clearKeys();
            }
            if (!exitBusy) {
                enterBusy = true;
                switch (nextState) {
                    case 1: {
                        GameCanvas.vibrate(200);
                        enterBusy = false;
                        break;
                    }
                    case 11: {
                        // Coming back from confirm (12), look-around (16) or a dialog (1) keeps
                        // the range already set. Otherwise the range comes from column 12 of the
                        // current item when its column 4 is 0, and is 3 for other items.
                        if (state != 12 && state != 16 && state != 1) {
                            if (GameCanvas.itemStatsTable[player.bag.current()][4] == 0) {
                                player.setRange(GameCanvas.itemStatsTable[player.bag.current()][12]);
                            } else {
                                player.setRange(3);
                            }
                        }
                        markReachable(10);
                        updateView();
                        idleTicks = 0;
                        // While a camera glide runs, enterBusy stays true: this enter step repeats
                        // every frame, and state 11 is committed only after the glide ends.
                        if (GameLevel.moving) {
                            advancePath();
                        } else {
                            enterBusy = false;
                        }
                        break;
                    }
                    case 2: {
                        enterBusy = false;
                        break;
                    }
                    case 4: {
                        if (!introShown) {
                            GameCanvas.musicPlayer.playSound(0, 5, 0);
                        }
                        introShown = true;
                        enterBusy = false;
                        break;
                    }
                    case 5: {
                        // State 5 waits for this glide to end before dealing cards in state 6.
                        glideTo(player.posX, player.posY, 30);
                        player.startTurn();
                        enterBusy = false;
                        break;
                    }
                    case 13: {
                        GameCanvas.musicPlayer.stop();
                        // retarget forces a fresh glide even when the player is at the last glide
                        // target.
                        retarget = true;
                        glideTo(player.posX, player.posY, 30);
                        hud.start();
                        enterBusy = false;
                        break;
                    }
                    case 15: {
                        actorIndex = ((BinaryAssets) turnOrder.firstElement()).index;
                        // An actor whose health is already 0 or below is reset before its turn;
                        // state 15 counts that value down.
                        if (actors[actorIndex].health <= 0) {
                            actors[actorIndex].reset();
                        }
                        // Glide speed grows with difficulty (30, 60 or 90 pixels per sample), so
                        // the camera reaches the actor in fewer frames.
                        glideTo(actors[actorIndex].posX, actors[actorIndex].posY, 30 * GameCanvas.difficulty);
                        enterBusy = false;
                        break;
                    }
                    case 16: {
                        markReachable(10);
                        fracX = 0;
                        fracY = 0;
                        retarget = true;
                        glideTo(player.posX, player.posY, 30);
                        idleTicks = 0;
                        enterBusy = false;
                        break;
                    }
                    case 7: {
                        hud.setMode(player.bag.current());
                        path = null;
                        GameLevel.moving = false;
                        retarget = true;
                        glideTo(player.posX, player.posY, 30);
                        enterBusy = false;
                        finished = false;
                        break;
                    }
                    case 10: {
                        // Copies the indices of actors flagged reachable into pathNodes; with none
                        // flagged, pathNodes keeps its previous value.
                        int[] candidates = new int[actors.length];
                        int count = 0;
                        for (int i = 0; i < actors.length; ++i) {
                            if (actors[i].reachable) {
                                candidates[count] = i;
                                ++count;
                            }
                        }
                        if (count > 0) {
                            player.pathNodes = new int[count];
                            for (int i = 0; i < count; ++i) {
                                player.pathNodes[i] = candidates[i];
                            }
                        }
                        player.targetIndex = 0;
                        player.exploding = false;
                        Player2.enterChase();
                        glideTo(player.posX, player.posY, 30);
                        idleTicks = 0;
                        enterBusy = false;
                        break;
                    }
                    case 18:
                    case 12:
                    case 8:
                    case 9:
                    case 17: {
                        enterBusy = false;
                        break;
                    }
                    case 20: {
                        // The message title stays up 48 frames; state 20 counts them down and then
                        // returns to previousState.
                        messageTimer = 48;
                        enterBusy = false;
                        break;
                    }
                    default: {
                        enterBusy = false;
                    }
                }
            }
            if (!enterBusy && !exitBusy) {
                previousState = state;
                state = nextState;
            }
            // Keys are dropped on the transition frame, so the new state's handler first sees
            // input on a later frame.
            GameCanvas.clearKeys();
            keys = 0;
        }
        if (nextState == state) {
            switch (state) {
                case 1: {
                    walking = false;
                    // Key bit 4 or 9 steps the dialog. When it has no more lines, control returns
                    // to previousState; coming from move confirm (12), it goes to the end-turn
                    // dialog if no attacks or cards are left, and to the menu otherwise.
                    if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        hud.advance();
                        if (hud.isIdle()) {
                            if (previousState == 12) {
                                if (player.attackCount == 0 || player.bag.size() == 0) {
                                    nextState = 13;
                                } else {
                                    nextState = 7;
                                }
                            } else {
                                nextState = previousState;
                            }
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    // Key bit 8 closes the dialog at once, with the same return rules.
                    if ((keys & (1 << 8)) != 0) {
                        hud.markIdle();
                        if (previousState == 12) {
                            if (player.attackCount == 0 || player.bag.size() == 0) {
                                nextState = 13;
                                break;
                            }
                            nextState = 7;
                            break;
                        } else {
                            nextState = previousState;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                case 2: {
                    walking = true;
                    // Key bit 8 skips the scene: the camera stops and recentres, and each step
                    // whose cell the player already occupies is passed over until a type 7 message
                    // step, which still runs. If none is found, turns begin in state 17 with the
                    // level music.
                    if ((keys & (1 << 8)) != 0) {
                        path = null;
                        GameLevel.moving = false;
                        centerOn(player.posX, player.posY);
                        while (runScript()) {
                            if (script[scriptStep][2] == 7) {
                                executeScriptStep();
                                return;
                            }
                            scriptStep++;
                        }
                        interrupted = false;
                        scriptWaiting = false;
                        GameCanvas.musicPlayer.playSound(0, GameConstants.frameCounts[levelIndex], -1);
                        nextState = 17;
                    }
                    // Once the camera is still, the next step runs if the player stands on its
                    // cell; otherwise turns begin.
                    if (!GameLevel.moving) {
                        if (runScript()) {
                            executeScriptStep();
                        } else {
                            GameCanvas.musicPlayer.playSound(0, GameConstants.frameCounts[levelIndex], -1);
                            nextState = 17;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    // Level end: the remaining script steps run one per frame with no cell check.
                    // A step may request another state (a dialog or message), which returns here
                    // through previousState.
                    if (scriptStep < script.length) {
                        executeScriptStep();
                        if (scriptStep >= script.length) {
                            walking = false;
                            break;
                        }
                    } else if (mode == 0 && levelIndex != 11) {
                        release();
                        // The full game advances. Demo mode advances only from levels below 4;
                        // beyond that, upsellFlag 0 shows state 21 and other values advance.
                        // unlockedLevel is clamped to the last index of GameConstants.indexesM.
                        // Example: demo at level 3 moves to 4, demo at level 4 shows state 21.
                        if (GameCanvas.demoMode == 0) {
                            levelIndex++;
                            GameCanvas.unlockedLevel = levelIndex;
                            if (levelIndex >= GameConstants.indexesM.length) {
                                GameCanvas.unlockedLevel = GameConstants.indexesM.length - 1;
                            }
                            nextState = 2;
                        } else if (GameCanvas.demoMode != 0 && levelIndex < 4) {
                            levelIndex++;
                            GameCanvas.unlockedLevel = levelIndex;
                            if (levelIndex >= GameConstants.indexesM.length) {
                                GameCanvas.unlockedLevel = GameConstants.indexesM.length - 1;
                            }
                            nextState = 2;
                        } else if (GameCanvas.upsellFlag == 0) {
                            nextState = 21;
                        } else {
                            levelIndex++;
                            GameCanvas.unlockedLevel = levelIndex;
                            if (levelIndex >= GameConstants.indexesM.length) {
                                GameCanvas.unlockedLevel = GameConstants.indexesM.length - 1;
                            }
                            nextState = 2;
                        }
                        // Saves after every branch, including the move to state 21.
                        GameCanvas.writeSave();
                        break;
                    } else {
                        GameCanvas.targetState = 4;
                        return;
                    }
                    break;
                }
                case 4: {
                    // Failure screen: key bit 8 restarts the same level with the same mode; key
                    // bit 9 asks for confirmation in state 19 with text 116.
                    if ((keys & (1 << 8)) != 0) {
                        message = " ";
                        release();
                        // release just set unloaded, so the reload below runs every time this
                        // branch is taken.
                        if (unloaded) {
                            loadLevelData(levelFiles[levelIndex]);
                            startLevel(mode);
                            unloaded = false;
                        }
                        nextState = 2;
                        break;
                    }
                    if ((keys & (1 << 9)) != 0) {
                        hud.setTextIndex(116);
                        nextState = 19;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (!moving) {
                        nextState = 6;
                        break;
                    }
                    break;
                }
                case 6: {
                    // Deals six cards on the level's first turn and two on each later turn, then
                    // selects a card for the menu.
                    if (firstMove) {
                        player.bag.fillHand(6);
                        firstMove = false;
                    } else {
                        player.bag.fillHand(2);
                    }
                    player.bag.next();
                    hud.setMode(player.bag.current());
                    nextState = 7;
                    break;
                }
                case 20: {
                    --messageTimer;
                    if (messageTimer <= 0) {
                        nextState = previousState;
                    }
                    break;
                }
                case 7: {
                    hud.show();
                    int selection;
                    if (keys != 0) {
                        finished = false;
                    }
                    // An empty bag hides the card and treats the menu as on selection 0.
                    if (player.bag.size() == 0) {
                        hud.hide();
                        selection = 0;
                    } else {
                        if (!GameMenu.hasSelection()) {
                            hud.setMode(player.bag.current());
                        }
                        selection = hud.nextSelection();
                    }
                    if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        if (!hud.isDone()) {
                            if (player.bag.size() != 0) {
                                currentCard = player.bag.current();
                                // HUD preview value: column 2, or minus column 5 for items whose
                                // column 4 is 2.
                                int offset = GameCanvas.itemStatsTable[currentCard][2];
                                if (GameCanvas.itemStatsTable[currentCard][4] == 2) {
                                    offset = -GameCanvas.itemStatsTable[currentCard][5];
                                }
                                hud.setScrollOffset(offset);
                                switch (selection) {
                                    // Selection 0 moves, 1 uses the card, and 2 goes to state 9,
                                    // which spends the card to delay the player's next turn.
                                    case 0: {
                                        nextState = 11;
                                        break;
                                    }
                                    case 1: {
                                        // Items with column 1 equal to 0 need a target. They are
                                        // refused with text 111 in Player2 state 2; otherwise
                                        // markReachable gets twice column 12 (3 gives range 6),
                                        // and text 110 is shown when no actor is reachable.
                                        if (GameCanvas.itemStatsTable[currentCard][1] == 0) {
                                            if (Player2.currentState == 2) {
                                                hud.setTextIndex(111);
                                                nextState = 18;
                                                break;
                                            }
                                            if (markReachable(GameCanvas.itemStatsTable[currentCard][12] << 1)) {
                                                nextState = 10;
                                                break;
                                            }
                                            hud.setTextIndex(110);
                                            nextState = 18;
                                            break;
                                        } else {
                                            nextState = 8;
                                            break;
                                        }
                                    }
                                    case 2: {
                                        nextState = 9;
                                        break;
                                    }
                                }
                            } else {
                                // Confirming with an empty bag ends the turn.
                                hud.hide();
                                hud.reset();
                                nextState = 13;
                            }
                        }
                        GameCanvas.clearKeys();
                    } else if ((keys & (1 << 6)) != 0) {
                        nextState = 16;
                        GameCanvas.clearKeys();
                    } else if ((keys & (1 << 8)) != 0) {
                        hud.clearScroll();
                        hud.start();
                        nextState = 13;
                        GameCanvas.clearKeys();
                    } else if (((keys & (1 << 3)) != 0) && !hud.isDone()) {
                        if (player.bag.size() != 0) {
                            player.bag.next();
                            hud.setMode(player.bag.current());
                        } else {
                            hud.hide();
                        }
                    } else if (((keys & (1 << 1)) != 0) && !hud.isDone()) {
                        if (player.bag.size() != 0) {
                            player.bag.previous();
                            hud.setMode(player.bag.current());
                        } else {
                            hud.hide();
                        }
                    }
                    GameCanvas.clearKeys();
                    break;
                }
                case 8: {
                    hud.show();
                    hud.setTextIndex(112);
                    if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        if (!hud.isDone()) {
                            // Column 4 chooses the effect: 5 lowers the gauge target by column 5
                            // and ends the flash at zero, 4 calls applyDamage with column 5 and
                            // then caps health at energy, and 3 stores the item for an extra turn.
                            if (GameCanvas.itemStatsTable[player.bag.current()][4] == 5) {
                                flashTarget -= GameCanvas.itemStatsTable[player.bag.current()][5];
                                if (flashTarget <= 0) {
                                    flashTarget = 0;
                                    flashTimer = 0;
                                    flash(false);
                                }
                            } else if (GameCanvas.itemStatsTable[player.bag.current()][4] == 4) {
                                player.applyDamage(GameCanvas.itemStatsTable[player.bag.current()][5], -1);
                                if (player.health > player.energy) {
                                    player.health = player.energy;
                                }
                            } else if (GameCanvas.itemStatsTable[player.bag.current()][4] == 3) {
                                pickupIndex = player.bag.current();
                            }
                            // Items of type 2 take column 5 off the player's turn value, floored
                            // at 0; other items add column 2 as points.
                            if (GameCanvas.itemStatsTable[currentCard][4] == 2) {
                                if (player.state >= GameCanvas.itemStatsTable[currentCard][5]) {
                                    player.state -= GameCanvas.itemStatsTable[currentCard][5];
                                } else {
                                    player.state = 0;
                                }
                            } else {
                                player.addPoints(GameCanvas.itemStatsTable[currentCard][2]);
                            }
                            player.bag.removeCurrent();
                            hud.hide();
                            if (player.bag.size() != 0) {
                                hud.setMode(player.bag.current());
                            } else {
                                hud.hide();
                            }
                            // Each used card costs one attack; with none left, or no cards left,
                            // the turn moves to the end-turn dialog.
                            player.attackCount--;
                            if (player.attackCount == 0 || player.bag.size() == 0) {
                                nextState = 13;
                            } else {
                                nextState = 7;
                            }
                            hud.clearScroll();
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    if ((keys & (1 << 8)) != 0) {
                        if (!hud.isDone()) {
                            nextState = 7;
                            hud.clearScroll();
                        }
                        GameCanvas.clearKeys();
                        break;
                    } else {
                        GameCanvas.clearKeys();
                        break;
                    }
                }
                case 9: {
                    hud.show();
                    hud.setTextIndex(113);
                    hud.setScrollOffset(3);
                    if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        if (!hud.isDone()) {
                            // Adds 3 to the player's turn value. State 17 counts turn values down,
                            // so a higher value means a later turn.
                            player.state += 3;
                            player.attackCount--;
                            player.bag.removeCurrent();
                            hud.hide();
                            if (player.bag.size() != 0) {
                                hud.setMode(player.bag.current());
                            }
                            if (player.attackCount == 0 || player.bag.size() == 0) {
                                nextState = 13;
                            } else {
                                nextState = 7;
                            }
                            hud.clearScroll();
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    if ((keys & (1 << 8)) != 0) {
                        if (!hud.isDone()) {
                            nextState = 7;
                            hud.clearScroll();
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    GameCanvas.clearKeys();
                    break;
                }
                case 10: {
                    // While the HUD is idle and the camera still, the camera glides to the
                    // selected actor; glideTo ignores the request while the target is unchanged.
                    if (!hud.isDone() && !moving) {
                        glideTo(actors[player.pathNodes[player.targetIndex]].posX, actors[player.pathNodes[player.targetIndex]].posY, 30);
                        // After an attack, checkGameOver returns true while animations or deaths
                        // are pending, which holds this state. Afterwards a due script step runs,
                        // or the turn goes on to the menu or the end-turn dialog.
                        if (player.exploding) {
                            if (checkGameOver()) {
                                return;
                            }
                            if (runScript()) {
                                executeScriptStep();
                            } else if (player.attackCount == 0 || player.bag.size() == 0) {
                                nextState = 13;
                            } else {
                                nextState = 7;
                            }
                        } else if (((keys & (1 << 3)) != 0) || ((keys & (1 << 2)) != 0)) {
                            idleTicks = 0;
                            player.targetIndex--;
                            if (player.targetIndex < 0) {
                                player.targetIndex = player.pathNodes.length - 1;
                            }
                        } else if (((keys & (1 << 1)) != 0) || ((keys & (1 << 0)) != 0)) {
                            idleTicks = 0;
                            player.targetIndex++;
                            if (player.targetIndex >= player.pathNodes.length) {
                                player.targetIndex = 0;
                            }
                        } else if (((keys & (1 << 5)) != 0) || ((keys & (1 << 8)) != 0)) {
                            Player2.enterIdle();
                            hud.clearScroll();
                            nextState = 7;
                        } else if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                            // Damage comes from column 11 rolls, each adding column 5 when the
                            // roll is at most column 6. With 3 rolls, column 6 = 50 and column 5 =
                            // 10, rolls of 20, 70 and 45 give 20 damage.
                            player.exploding = true;
                            player.addPoints(GameCanvas.itemStatsTable[player.bag.current()][2]);
                            player.attackCount--;
                            interactAt(player.tileX, player.tileY);
                            GameCanvas.vibrate(200);
                            facing(player.tileX, player.tileY, actors[player.pathNodes[player.targetIndex]].tileX, actors[player.pathNodes[player.targetIndex]].tileY);
                            player.beginAttack();
                            int damage = 0;
                            for (int j = 0; j < GameCanvas.itemStatsTable[player.bag.current()][11]; ++j) {
                                int atkRoll = GameCanvas.randomRange(0, 100);
                                if (atkRoll <= GameCanvas.itemStatsTable[player.bag.current()][6]) {
                                    damage += GameCanvas.itemStatsTable[player.bag.current()][5];
                                }
                            }
                            BinaryAssets target = actors[player.pathNodes[player.targetIndex]];
                            player.bag.current();
                            target.applyHit(damage, 0);
                            actors[player.pathNodes[player.targetIndex]].refresh();
                            player.bag.removeCurrent();
                            if (player.bag.size() != 0) {
                                hud.setMode(player.bag.current());
                            } else {
                                hud.hide();
                            }
                            hud.clearScroll();
                        }
                        GameCanvas.clearKeys();
                    }
                    break;
                }
                case 12: {
                    // Confirming a move: the camera stays just ahead of the player while its
                    // animation plays.
                    followActor(player.posX, player.posY, player.direction, 7);
                    player.update(0);
                    if (!player.animating && checkGameOver()) {
                        return;
                    }
                    int target = 0;
                    // collapsed flags the first living actor at distance 2 that canStep reaches in
                    // the player's direction, outside Player2 state 2. Key bit 5 then hits that
                    // actor for 50.
                    if (player.resetRequested || player.animating) {
                        player.collapsed = false;
                    } else {
                        player.collapsed = false;
                        if (Player2.currentState != 2) {
                            for (int j = 0; j < GameLevel.actors.length; ++j) {
                                if (GameLevel.actors[j].alive && GameLevel.distance(player.tileX, player.tileY, GameLevel.actors[j].tileX, GameLevel.actors[j].tileY) == 2 && canStep(player.tileX, player.tileY, GameLevel.actors[j].tileX, GameLevel.actors[j].tileY, player.direction)) {
                                    player.collapsed = true;
                                    target = j;
                                    break;
                                }
                            }
                        }
                    }
                    if ((keys & (1 << 5)) != 0) {
                        if (player.collapsed) {
                            GameCanvas.vibrate(200);
                            GameCanvas.vibrate(200);
                            player.collapsed = false;
                            actors[target].applyHit(50, 0);
                            actors[target].refresh();
                            GameCanvas.vibrate(200);
                            player.collide(target);
                        }
                        GameCanvas.clearKeys();
                    } else if (!player.animating && runScript()) {
                        executeScriptStep();
                    } else {
                        player.setDirection(keys);
                    }
                    markReachable(10);
                    // Key bit 8 returns to move selection. Key bits 4 or 9 spend the card (points
                    // and one attack) and end the action as state 8 does. Key bit 6 looks around.
                    if ((keys & (1 << 8)) != 0) {
                        nextState = 11;
                        break;
                    } else if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        player.addPoints(GameCanvas.itemStatsTable[player.bag.current()][2]);
                        player.attackCount--;
                        player.bag.removeCurrent();
                        if (player.bag.size() != 0) {
                            hud.setMode(player.bag.current());
                        } else {
                            hud.hide();
                        }
                        if (player.attackCount == 0 || player.bag.size() == 0) {
                            nextState = 13;
                        } else {
                            nextState = 7;
                        }
                        hud.clearScroll();
                        break;
                    } else {
                        if ((keys & (1 << 6)) != 0) {
                            nextState = 16;
                        }
                        break;
                    }
                }
                case 16: {
                    // Look-around waits for any camera glide to finish first.
                    if (moving) {
                        break;
                    }
                    boolean scrolled = false;
                    if (((keys & (1 << 3)) != 0) && !hud.isDone()) {
                        // Each held direction scrolls 48 >> 3 = 6 pixels per frame; two keys move
                        // diagonally.
                        dirX = 48;
                        scroll(dirX >> 3, 0);
                        scrolled = true;
                    }
                    if (((keys & (1 << 1)) != 0) && !hud.isDone()) {
                        dirX = -48;
                        scroll(-(-dirX >> 3), 0);
                        scrolled = true;
                    }
                    if (((keys & (1 << 2)) != 0) && !hud.isDone()) {
                        dirY = 48;
                        scroll(0, dirY >> 3);
                        scrolled = true;
                    }
                    if (((keys & (1 << 0)) != 0) && !hud.isDone()) {
                        dirY = -48;
                        scroll(0, -(-dirY >> 3));
                        scrolled = true;
                    }
                    if (!scrolled) {
                        dirX = 0;
                        dirY = 0;
                    }
                    // Edge overflow is dropped every frame, so pushing past a map edge leaves
                    // nothing to pay back.
                    fracX = 0;
                    fracY = 0;
                    if (((keys & (1 << 6)) != 0) || ((keys & (1 << 8)) != 0)) {
                        if (!hud.isDone()) {
                            // Returning to any state but the menu or end-turn dialog glides the
                            // camera back ahead of the player.
                            if (previousState != 7 && previousState != 13) {
                                retarget = true;
                                followActor(player.posX, player.posY, player.direction, 30);
                            }
                            nextState = previousState;
                        }
                    }
                    break;
                }
                case 11: {
                    followActor(player.posX, player.posY, player.direction, 7);
                    if ((keys & (1 << 8)) != 0) {
                        // Key bit 8 with no move spent cancels back to the menu. With moves spent
                        // and no target, the move is undone and the view recentres ahead of the
                        // player with followActor's offsets.
                        if (player.movesLeft == player.range) {
                            player.reset();
                            markReachable(10);
                            nextState = 7;
                            hud.clearScroll();
                            if (player.bag.size() != 0) {
                                hud.setMode(player.bag.current());
                            } else {
                                hud.hide();
                            }
                        } else if (!player.hasTarget) {
                            player.reset();
                            int posX = player.posX;
                            int posY = player.posY;
                            int dir = player.direction;
                            fracX = 0;
                            fracY = 0;
                            switch (dir) {
                                case 1: {
                                    centerOn(posX, posY - 30);
                                    break;
                                }
                                case 2: {
                                    centerOn(posX - 20, posY);
                                    break;
                                }
                                case 4: {
                                    centerOn(posX, posY + 10);
                                    break;
                                }
                                case 8: {
                                    centerOn(posX + 20, posY);
                                    break;
                                }
                            }
                            path = null;
                            GameLevel.moving = false;
                            markReachable(10);
                            GameCanvas.clearKeys();
                        }
                    } else if (((keys & (1 << 6)) != 0) && !player.animating) {
                        nextState = 16;
                    } else if ((keys & (1 << 5)) != 0) {
                        if (Player2.currentState == 2) {
                            player.enterDeath();
                            GameCanvas.vibrate(200);
                            interactAt(player.tileX, player.tileY);
                        }
                        GameCanvas.clearKeys();
                    }
                    player.update(keys);
                    if (!player.animating && Player2.nextState != 6) {
                        player.setDirection(player.direction);
                    }
                    if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        // Confirming needs the player to stop animating and to be in Player2 state
                        // 1 or 2.
                        if (!player.animating && (Player2.currentState == 1 || Player2.currentState == 2)) {
                            nextState = 12;
                        }
                        GameCanvas.clearKeys();
                    }
                    if (runScript() && !player.animating) {
                        executeScriptStep();
                        break;
                    }
                    break;
                }
                case 15: {
                    // Key bit 8 cycles difficulty 1, 2, 3, 1, which sets how many actor steps run
                    // per frame and how fast the camera glides to actors.
                    if ((keys & (1 << 8)) != 0) {
                        GameCanvas.difficulty++;
                        if (GameCanvas.difficulty > 3) {
                            GameCanvas.difficulty = 1;
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    // Actor steps run when the camera is idle, or when the actor's phase differs
                    // from phaseMax and it isn't done.
                    if (!moving || (actors[actorIndex].phase != actors[actorIndex].phaseMax && !actors[actorIndex].done)) {
                        for (int j = 0; j < GameCanvas.difficulty; ++j) {
                            if (actors[actorIndex].acting) {
                                player.update(0);
                                actors[actorIndex].tick();
                                actors[actorIndex].advanceTurn();
                                // A returning actor sends the camera gliding back to the player;
                                // otherwise the view snaps to the actor.
                                if (actors[actorIndex].returning) {
                                    glideTo(player.posX, player.posY, 30);
                                } else {
                                    centerOn(actors[actorIndex].posX, actors[actorIndex].posY);
                                }
                            } else {
                                if (checkGameOver()) {
                                    return;
                                }
                                if (actors[actorIndex].alive) {
                                    actors[actorIndex].health--;
                                }
                                if (actors[actorIndex].health <= 0) {
                                    nextState = 17;
                                    break;
                                } else {
                                    actors[actorIndex].phase = 3;
                                    actors[actorIndex].acting = true;
                                }
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 13: {
                    hud.showDialog = true;
                    if (!hud.isDone()) {
                        // nextCursor gives the highlighted choice. Without a confirm key, key bit
                        // 8 returns to the menu when attacks remain and the choice isn't 0, and
                        // key bit 6 looks around.
                        int choice = hud.nextCursor();
                        if (((keys & (1 << 4)) == 0) && ((keys & (1 << 9)) == 0)) {
                            if (((keys & (1 << 8)) != 0) && player.attackCount > 0) {
                                if (choice != 0) {
                                    if (player.bag.size() != 0) {
                                        hud.setMode(player.bag.current());
                                    } else {
                                        hud.hide();
                                    }
                                    nextState = 7;
                                    hud.showDialog = false;
                                }
                            } else if ((keys & (1 << 6)) != 0) {
                                nextState = 16;
                                hud.showDialog = false;
                            }
                        } else {
                            switch (choice) {
                                // Choice 1 ends the turn, adding 4 to the turn value when
                                // attackCount still equals jumps; choice 5 asks to quit.
                                case 1: {
                                    if (player.attackCount == player.jumps) {
                                        player.state += 4;
                                    }
                                    nextState = 17;
                                    hud.showDialog = false;
                                    player.bag.reset();
                                    break;
                                }
                                case 5: {
                                    hud.setTextIndex(116);
                                    nextState = 19;
                                    hud.showDialog = false;
                                    break;
                                }
                            }
                        }
                    }
                    GameCanvas.clearKeys();
                    break;
                }
                case 17: {
                    // Turn scheduler: the front entry's turn value is the time until it acts, and
                    // subtracting it from the player and every actor brings the front to 0.
                    // Example: front actor at 5 and player at 8 leave the actor at 0 and the
                    // player at 3, so the actor acts in state 15. Elapsed time drains the gauge
                    // target by 3 per unit while no threat is near.
                    PositionedSprite next = (PositionedSprite) turnOrder.firstElement();
                    if (next.state > 0) {
                        int delay = next.state;
                        if (flashTimer > 0 && !anyThreat()) {
                            flashTarget = flashTimer - (delay * 3);
                            if (flashTarget <= 0) {
                                flash(false);
                            }
                        }
                        player.state -= delay;
                        for (int j = 0; j < actors.length; ++j) {
                            actors[j].state -= delay;
                        }
                    }
                    // A player at 0 or below moves to the front and acts, winning a tie with the
                    // front actor.
                    if (player.state <= 0) {
                        turnOrder.removeElement(player);
                        turnOrder.insertElementAt(player, 0);
                        next = player;
                    }
                    if (!(next instanceof Player2)) {
                        turnOrder.firstElement();
                        nextState = 15;
                        break;
                    } else {
                        nextState = 5;
                        break;
                    }
                }
                case 18: {
                    // Key bit 8, 4 or 9 acknowledges the message and returns to the menu.
                    if (((keys & (1 << 8)) != 0) || ((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        if (!hud.isDone()) {
                            nextState = 7;
                            hud.clearScroll();
                            break;
                        }
                    }
                    break;
                }
                case 19: {
                    // Quit confirmed: demo builds go to state 21, others send the canvas to its
                    // state 4.
                    if (((keys & (1 << 4)) != 0) || ((keys & (1 << 9)) != 0)) {
                        if (GameCanvas.demoMode != 0) {
                            nextState = 21;
                        } else {
                            GameCanvas.targetState = 4;
                        }
                        break;
                    }
                    if ((keys & (1 << 8)) != 0) {
                        nextState = previousState;
                        break;
                    }
                    break;
                }
                case 21: {
                    // Key bit 8 leaves to the canvas's state 4. Key bit 9 in demoMode 2 asks the
                    // platform to open demoUrl; MIDP's platformRequest returns true when the
                    // MIDlet must exit first, so it is destroyed then. Exceptions are ignored.
                    if ((keys & (1 << 8)) != 0) {
                        GameCanvas.targetState = 4;
                        break;
                    }
                    if (((keys & (1 << 9)) != 0) && GameCanvas.demoMode == 2) {
                        try {
                            GameCanvas.trialMode = false;
                            GameCanvas.platformRequested = true;
                            boolean mustExit = GameCanvas.midlet.platformRequest(GameCanvas.demoUrl);
                            if (mustExit) {
                                GameCanvas.midlet.notifyDestroyed();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // One camera sample per frame, after the handlers, so a glide started this frame begins
        // moving at once.
        advancePath();
    }

    /**
     * Pushes player data and the state to the HUD, and actor data only while looking around. Does
     * nothing after release.
     */
    public final void refreshHud() {
        if (!unloaded) {
            hud.loadPlayer(player);
            if (state == 16) {
                hud.loadUnits(actors);
            }
            hud.setState(state);
        }
    }

    /**
     * Puts an actor after every entry with a lower or equal turn value, keeping turnOrder
     * ascending; turnOrder must not be empty. speed becomes the actor's 1-based place and is
     * renumbered for the entries passed. Example: values [2, 5, 9] and a new 5: passes 2 and 5
     * (speeds 1 and 2) and goes before 9 with speed 3. A value below the front goes first with
     * speed 1.
     */
    private void insertActorByTurn(PositionedSprite actor) {
        int turn = actor.state;
        PositionedSprite other = (PositionedSprite) turnOrder.firstElement();
        turnOrder.trimToSize();
        if (turn < other.state) {
            turnOrder.insertElementAt(actor, 0);
            actor.speed = 1;
            return;
        }
        int i;
        for (i = 0; i < turnOrder.size(); ++i) {
            other = (PositionedSprite) turnOrder.elementAt(i);
            if (turn < other.state) {
                turnOrder.insertElementAt(actor, i);
                actor.speed = i + 1;
                break;
            }
            other.speed = i + 1;
        }
        if (i == turnOrder.size()) {
            turnOrder.addElement(actor);
            actor.speed = i + 1;
        }
    }

    /**
     * Keeps scrollX within 0..mapWidth * 10 - viewWidth, storing any excess in fracX until motion
     * reverses; Y works the same way. Example for a map 40 tiles wide (limit 272): from 270, +10
     * clamps to 272 with fracX 8; -5 only lowers fracX to 3; another -5 makes fracX -2, which
     * moves scrollX to 270 and resets fracX.
     */
    private void scroll(int dx, int dy) {
        if (dx > 0) {
            if (fracX < 0) {
                fracX = (short) (fracX + dx);
                if (fracX > 0) {
                    scrollX = (short) (scrollX + fracX);
                    fracX = 0;
                }
            } else {
                scrollX = (short) (scrollX + dx);
                int overflow = scrollX - (mapWidth * 10 - viewWidth);
                if (overflow > 0) {
                    fracX = (short) (fracX + overflow);
                    scrollX -= overflow;
                }
            }
        } else if (dx < 0) {
            if (fracX > 0) {
                fracX = (short) (fracX + dx);
                if (fracX < 0) {
                    scrollX = (short) (scrollX + fracX);
                    fracX = 0;
                }
            } else {
                scrollX = (short) (scrollX + dx);
                if (scrollX < 0) {
                    fracX = (short) (fracX + scrollX);
                    scrollX = 0;
                }
            }
        }
        if (dy > 0) {
            if (fracY < 0) {
                fracY = (short) (fracY + dy);
                if (fracY > 0) {
                    scrollY = (short) (scrollY + fracY);
                    fracY = 0;
                }
            } else {
                scrollY = (short) (scrollY + dy);
                int overflow = scrollY - (mapHeight * 10 - viewHeight);
                if (overflow > 0) {
                    fracY = (short) (fracY + overflow);
                    scrollY -= overflow;
                }
            }
        } else if (dy < 0) {
            if (fracY > 0) {
                fracY = (short) (fracY + dy);
                if (fracY < 0) {
                    scrollY = (short) (scrollY + fracY);
                    fracY = 0;
                }
            } else {
                scrollY = (short) (scrollY + dy);
                if (scrollY < 0) {
                    fracY = (short) (fracY + scrollY);
                    scrollY = 0;
                }
            }
        }
        // Every scroll refreshes the tile range, buffer and sprite list.
        updateView();
    }

    /**
     * Scrolls so (centerX, centerY) sits at the view centre, 64 and 76 pixels from its top left.
     * Example: from scrollX 0, centerX 200 gives dx 136, which scroll then clamps to the map. Edge
     * overflow is cleared first so it doesn't absorb the move.
     */
    private void centerOn(int centerX, int centerY) {
        fracX = 0;
        fracY = 0;
        scroll(centerX - GameLevel.scrollX - (GameLevel.viewWidth >> 1), centerY - GameLevel.scrollY - (GameLevel.viewHeight >> 1));
    }

    // glides to a point a little ahead of the given position in the given direction
    private void followActor(int x, int y, int direction, int speed) {
        // Direction 1 aims 30 pixels above, 2 aims 20 to the left, 4 aims 10 below and 8 aims 20
        // to the right; any other value leaves the camera alone.
        fracX = 0;
        fracY = 0;
        switch (direction) {
            case 1: {
                glideTo(x, y - 30, speed);
                return;
            }
            case 2: {
                glideTo(x - 20, y, speed);
                return;
            }
            case 4: {
                glideTo(x, y + 10, speed);
                return;
            }
            case 8: {
                glideTo(x + 20, y, speed);
                break;
            }
        }
    }

    /**
     * Builds a camera path from the current view centre to (destX, destY). A Bresenham line is
     * stepped one pixel at a time along the longer axis, keeping one sample per speed pixels;
     * moving is then set and advancePath plays one sample per frame. Example: centre x 64,
     * destination 154, speed 30: difX 90 gives four slots, 80, 110, 140 and the forced 154.
     */
    private void glideTo(int destX, int destY, int speed) {
        int curX = GameLevel.scrollX + (GameLevel.viewWidth >> 1);
        int curY = GameLevel.scrollY + (GameLevel.viewHeight >> 1);
        int difX = destX - curX;
        int difY = destY - curY;
        int absDifX = Math.abs(difX);
        int absDifY = Math.abs(difY);
        // Already centred on the point: only the view is refreshed, and no path or moving flag
        // changes.
        if ((absDifX == 0) && (absDifY == 0)) {
            updateView();
            return;
        }
        if (!this.retarget) {
            if (destX == this.lastTargetX && destY == this.lastTargetY) {
                return;
            }
        }
        int stepX = sign(difX);
        int stepY = sign(difY);
        int error = absDifY >> 1;
        int error2 = absDifX >> 1;
        int x = curX;
        int y = curY;
        // Each path slot is written for two values of k, half the speed apart, and the later write
        // wins; with speed 1 every step is kept.
        int sampleStep = speed > 1 ? (speed >> 1) : 1;
        if (absDifX >= absDifY) {
            path = new short[(absDifX / speed) + 1][2];
            for (int k = 0; k < absDifX; ++k) {
                if ((error2 += absDifY) >= absDifX) {
                    error2 -= absDifX;
                    y += stepY;
                }
                x += stepX;
                if (k % sampleStep == 0) {
                    path[k / speed][0] = (short) x;
                    path[k / speed][1] = (short) y;
                }
            }
        } else {
            path = new short[(absDifY / speed) + 1][2];
            for (int k = 0; k < absDifY; ++k) {
                if ((error += absDifX) >= absDifY) {
                    error -= absDifY;
                    x += stepX;
                }
                y += stepY;
                if (k % sampleStep == 0) {
                    path[k / speed][0] = (short) x;
                    path[k / speed][1] = (short) y;
                }
            }
        }
        if (path != null) {
            pathIndex = 0;
            // The last slot is forced to the exact destination because the samples can stop up to
            // speed pixels short of it.
            path[path.length - 1][0] = (short) destX;
            path[path.length - 1][1] = (short) destY;
            this.lastTargetX = destX;
            this.lastTargetY = destY;
            this.retarget = false;
            GameLevel.moving = true;
        }
    }

    /**
     * Centres the view on the next sample on each call. After the last sample it clears moving,
     * path and pendingEvent, which ends the waits in update's glide branch and in states 5 and 16.
     */
    private void advancePath() {
        if (moving) {
            centerOn(path[pathIndex][0], path[pathIndex][1]);
            ++pathIndex;
            if (pathIndex >= path.length) {
                pathIndex = 0;
                GameLevel.moving = false;
                path = null;
                pendingEvent = false;
            }
        }
    }

    /**
     * Recomputes the visible tile range, refreshes player and actor positions, and makes the
     * buffer on first use. It also opens or closes doors around the player, repaints only the
     * columns and rows newly in the buffer, sets paint's four-copy offsets and rebuilds the sprite
     * list for the view.
     */
    private void updateView() {
        // Example: scrollX 25 gives tileLeft 2 and subTileX -5; tileRight is capped at the last
        // map column.
        this.tileLeft = GameLevel.scrollX / 10;
        this.tileRight = this.tileLeft + tilesAcross;
        if (this.tileRight >= mapWidth) {
            this.tileRight = GameLevel.mapWidth - 1;
        }
        GameLevel.subTileX = -(GameLevel.scrollX % 10);
        this.tileTop = GameLevel.scrollY / 10;
        this.tileBottom = this.tileTop + tilesDown;
        if (this.tileBottom >= mapHeight) {
            this.tileBottom = GameLevel.mapHeight - 1;
        }
        GameLevel.subTileY = -(GameLevel.scrollY % 10);
        player.updatePosition();
        for (int i = 0; i < actors.length; ++i) {
            actors[i].tick();
        }
        if (buffer == null) {
            buffer = Image.createImage(GameLevel.bufferWidth, GameLevel.bufferHeight);
        }
        if (painter == null) {
            painter = new GraphicsWrapper(buffer.getGraphics());
        }

        // Doors open when the player's cell or the cell one row up has an object. They close only
        // when the player's cell, the cell to its right and the two cells above those are all
        // clear.
        if (!doorsOpen) {
            if (objects[player.tileX][player.tileY] != -1) {
                setDoors(true);
            } else if (player.tileX - 1 > 0 && objects[player.tileX - 1][player.tileY] != -1) {
                setDoors(true);
            }
        }
        if (doorsOpen) {
            if (objects[player.tileX][player.tileY] == -1 && objects[player.tileX - 1][player.tileY] == -1 && objects[player.tileX - 1][player.tileY + 1] == -1 && objects[player.tileX][player.tileY + 1] == -1) {
                setDoors(false);
            }
        }
        int x = GameLevel.scrollX / 10;
        int y = GameLevel.scrollY / 10;

        // redraw the buffer columns that came into view
        if (x != viewTileX) {
            int col;
            int endCol;
            // Scrolling left, new columns run from x up to the old left edge, at most one view's
            // width; scrolling right, from the old right edge to the new one. Example: viewTileX 2
            // to x 3 repaints column 16 only, into the slot column 2 used.
            if (x < viewTileX) {
                col = x;
                endCol = viewTileX;
                if (x + tilesAcross < endCol) {
                    endCol = x + tilesAcross;
                }
            } else {
                col = viewTileX + tilesAcross;
                endCol = x + tilesAcross;
                if (x < 0) {
                    col += x;
                }
            }
            while (col != endCol) {
                int endRow = y + tilesDown;
                for (int row = y; row != endRow; ++row) {
                    renderTile(col, row);
                }
                ++col;
            }
            viewTileX = (short) x;
        }
        // redraw the buffer rows that came into view
        if (y != viewTileY) {
            int row;
            int endRow;
            if (y < viewTileY) {
                row = y;
                endRow = viewTileY;
                if (y + tilesDown < endRow) {
                    endRow = y + tilesDown;
                }
            } else {
                row = viewTileY + tilesDown;
                endRow = y + tilesDown;
                if (y < 0) {
                    row += y;
                }
            }
            while (row != endRow) {
                int endCol = x + tilesAcross;
                for (int col = x; col != endCol; ++col) {
                    renderTile(col, row);
                }
                ++row;
            }
            viewTileY = (short) y;
        }
        // The offsets are the scroll modulo the buffer size because renderTile stores column c at
        // (c % tilesAcross) * 10. For negative tile positions the buffer is read from its end.
        if (x < 0) {
            bufOffsetX = bufferWidth + scrollX;
        } else {
            bufOffsetX = scrollX % bufferWidth;
        }
        bufRemainX = bufferWidth - bufOffsetX;
        if (y < 0) {
            bufOffsetY = bufferHeight + scrollY;
        } else {
            bufOffsetY = scrollY % bufferHeight;
        }
        bufRemainY = bufferHeight - bufOffsetY;
        this.boundTop = this.tileTop * 10 - 1;
        this.boundBottom = this.tileBottom * 10 + 1;
        this.boundLeft = this.tileLeft * 10 - 1;
        this.boundRight = this.tileRight * 10 + 1;
        effects.removeAllElements();
        nearestDepth = 10000;
        // Only while the player is within the view bounds are the player and the walls and objects
        // in a 4 by 4 window around it added (rows baseRow-2..baseRow+1, columns
        // baseCol-1..baseCol+2); row 0 and column 0 are excluded.
        if ((player.posX >= boundLeft) && (player.posX <= boundRight) && (player.posY >= boundTop) && (player.posY <= boundBottom)) {
            insertEffect(player);
            int baseRow = player.posY / 10;
            int baseCol = player.posX / 10;
            for (int row = baseRow - 2; row < baseRow + 2; ++row) {
                for (int col = baseCol - 1; col < baseCol + 3; ++col) {
                    if (row > 0 && row < GameLevel.mapHeight && col > 0 && col < GameLevel.mapWidth) {
                        if (GameLevel.walls[row][col] != -1) {
                            // Wall depth is (row + low four bits of cellFlags + 1) * 10, so a wall
                            // sorts as if it stood that many rows lower; objects sort with depth
                            // 10000.
                            insertEffect(new PositionedSprite(col * 10, row * 10, (row + (GameLevel.cellFlags[row][col] & 0xf) + 1) * 10, GameLevel.walls[row][col]));
                        }
                        // Near the player, objects are left out while the movement grid shows with
                        // doors open; the loop below then adds only the objects around the shape's
                        // cells.
                        if ((state != 11 && (state != 16 || previousState != 11) || !doorsOpen) && GameLevel.objects[row][col] != -1) {
                            insertEffect(new PositionedSprite(col * 10, row * 10, 10000, GameLevel.objects[row][col]));
                        }
                    }
                }
            }
            if ((state == 11 || nextState == 11 || (state == 16 && previousState == 11)) && doorsOpen && player.shape != null) {
                for (int r = 0; r < player.shape.length; ++r) {
                    for (int s = 0; s < player.shape[r].length; ++s) {
                        if (player.shape[r][s][0] > -2) {
                            final int row = r * 2 + player.originX;
                            final int col = s * 2 + player.originY;
                            if (row >= viewTileY && row < viewTileY + GameLevel.tilesDown && col >= viewTileX && col < viewTileX + GameLevel.tilesAcross && row > 0 && row < GameLevel.mapHeight - 1 && col > 0 && col < GameLevel.mapWidth - 1) {
                                if (GameLevel.objects[row][col] != -1) {
                                    insertEffect(new PositionedSprite(col * 10, row * 10, 10000, GameLevel.objects[row][col]));
                                }
                                if (GameLevel.objects[row + 1][col] != -1) {
                                    insertEffect(new PositionedSprite(col * 10, (row + 1) * 10, 10000, GameLevel.objects[row + 1][col]));
                                }
                                if (GameLevel.objects[row][col + 1] != -1) {
                                    insertEffect(new PositionedSprite((col + 1) * 10, row * 10, 10000, GameLevel.objects[row][col + 1]));
                                }
                                if (GameLevel.objects[row + 1][col + 1] != -1) {
                                    insertEffect(new PositionedSprite((col + 1) * 10, (row + 1) * 10, 10000, GameLevel.objects[row + 1][col + 1]));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Each visible actor adds walls and objects from a 5 by 5 window around it, rows
        // baseRow-2..baseRow+2 and columns baseCol-1..baseCol+3.
        for (int k = 0; k < GameLevel.actors.length; ++k) {
            if ((GameLevel.actors[k].posX >= boundLeft) && (GameLevel.actors[k].posX <= boundRight) && (GameLevel.actors[k].posY >= boundTop) && (GameLevel.actors[k].posY <= boundBottom)) {
                insertEffect(GameLevel.actors[k]);
                PositionedSprite actor = GameLevel.actors[k];
                int baseRow = actor.posY / 10;
                int baseCol = actor.posX / 10;
                for (int row = baseRow - 2; row < baseRow + 3; ++row) {
                    for (int col = baseCol - 1; col < baseCol + 4; ++col) {
                        if (row > 0 && row < GameLevel.mapHeight && col > 0 && col < GameLevel.mapWidth) {
                            if (GameLevel.walls[row][col] != -1) {
                                insertEffect(new PositionedSprite(col * 10, row * 10, (row + (GameLevel.cellFlags[row][col] & 0xf) + 1) * 10, GameLevel.walls[row][col]));
                            }
                            if (GameLevel.objects[row][col] != -1) {
                                insertEffect(new PositionedSprite(col * 10, row * 10, 10000, GameLevel.objects[row][col]));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a tile id to one of five sources by range: 0-19 tilesA, 20-49 tilesB, 50-86 drawn with
     * primitives, 87-111 tilesC or edge lines, 112-121 tilesD. Other ids, including negative
     * bytes, draw nothing. row and col are used only by the 50-86 range to inspect neighbours.
     * clip sets a 10×10 clip first; renderTile passes false because it sets the clip itself.
     */
    public static void drawCell(GraphicsWrapper graphicsWrapper, int tile, final int cellX, final int cellY, final int row, final int col, final boolean clip) {
        int cellId;
        int sheet;
        if ((tile >= 0) && (tile < 20)) {
            cellId = tile;
            sheet = 0;
        } else if ((tile >= 20) && (tile < 50)) {
            cellId = (tile - 20);
            sheet = 1;
        } else if ((tile >= 50) && (tile < 87)) {
            cellId = (tile - 50);
            sheet = 2;
        } else if ((tile >= 87) && (tile < 112)) {
            cellId = (tile - 87);
            sheet = 3;
        } else {
            if ((tile < 112) || (tile >= 122)) {
                return;
            }
            cellId = (tile - 112);
            sheet = 4;
        }
        if (clip) {
            graphicsWrapper.setClip(cellX, cellY, 10, 10);
        }
        switch (sheet) {
            case 0: {
                graphicsWrapper.drawImage(GameCanvas.tilesA[cellId], cellX, cellY);
                break;
            }
            case 1: {
                graphicsWrapper.drawImage(GameCanvas.tilesB[cellId], cellX, cellY);
                break;
            }
            case 2: {
                graphicsWrapper.setColor(0);
                // Ids 50-86 fill black, or draw the level's sprite for even offsets of 16 or more
                // (ids 66, 68, ... 86). A one-pixel grey border is added on each side whose
                // neighbour isBlocked and holds no object, and on the left or right also where
                // both cells carry flag 7.
                if (cellId >= 15 && ((cellId % 2 == 0))) {
                    graphicsWrapper.drawImage(GameCanvas.sprites[GameConstants.tileDefinitions[levelIndex][2]], cellX, cellY);
                } else {
                    graphicsWrapper.fillRect(cellX, cellY, 10, 10);
                }
                graphicsWrapper.setColor(0x444444);
                if (col - 1 >= 0 && (isBlocked(row, col - 1, 50, 86) && objects[row][col - 1] == -1 || cellFlags[row][col - 1] == 7 && cellFlags[row][col] == 7)) {
                    graphicsWrapper.fillRect(cellX, cellY, 1, 10);
                }
                if (col + 1 < mapWidth && (isBlocked(row, col + 1, 50, 86) && objects[row][col + 1] == -1 || cellFlags[row][col + 1] == 7 && cellFlags[row][col] == 7)) {
                    graphicsWrapper.fillRect(cellX + 10 - 1, cellY, 1, 10);
                }
                if (row - 1 >= 0 && isBlocked(row - 1, col, 50, 86) && objects[row - 1][col] == -1) {
                    graphicsWrapper.fillRect(cellX, cellY, 10, 1);
                }
                if (row + 1 < mapHeight && isBlocked(row + 1, col, 50, 86) && objects[row + 1][col] == -1) {
                    graphicsWrapper.fillRect(cellX, cellY + 10 - 1, 10, 1);
                }
                break;
            }
            case 3: {
                // Ids 87-111 give offsets 0-24. Offsets 0, 1 and 17-24 are images, with 17-24
                // shifted down by 15 to tilesC[2..9]; 2-6 and 14-16 draw a two-colour line on the
                // right edge, 7-13 on the left. Example: id 95 is offset 8, a left-edge line.
                if ((cellId >= 0 && cellId <= 1) || cellId > 16) {
                    if (cellId > 16) {
                        cellId -= 15;
                    }
                    graphicsWrapper.drawImage(GameCanvas.tilesC[cellId], cellX, cellY);
                    break;
                }
                if ((cellId > 1 && cellId < 7) || (cellId > 13 && cellId < 17)) {
                    graphicsWrapper.setColor(3620168);
                    graphicsWrapper.fillRect(cellX + 10 - 2, cellY, 1, 10);
                    graphicsWrapper.setColor(6384769);
                    graphicsWrapper.fillRect(cellX + 10 - 1, cellY, 1, 10);
                    break;
                }
                if ((cellId >= 7) && (cellId <= 13)) {
                    graphicsWrapper.setColor(6384769);
                    graphicsWrapper.fillRect(cellX, cellY, 1, 10);
                    graphicsWrapper.setColor(3620168);
                    graphicsWrapper.fillRect(cellX + 1, cellY, 1, 10);
                    break;
                }
                break;
            }
            case 4: {
                graphicsWrapper.drawImage(GameCanvas.tilesD[cellId], cellX, cellY);
                break;
            }
        }
    }

    /**
     * True when the terrain or the wall at the cell holds an id from 0 to 49 or above 86, a drawn
     * tile outside the 50-86 range; empty -1 cells don't count.
     */
    private static boolean isBlocked(int row, int col, int blockMin, int blockMax) {
        if ((terrain[row][col] > -1 && terrain[row][col] < 50) || terrain[row][col] > 86 || (walls[row][col] > -1 && walls[row][col] < 50) || walls[row][col] > 86) {
            return true;
        }
        return false;
    }

    /**
     * Paints map tile (col, row) into buffer slot (col % tilesAcross, row % tilesDown); a negative
     * index counts back from the end. Terrain, walls and objects go in that order, so later layers
     * cover earlier ones, and an off-map tile is filled black. Example: column 16 lands in slot 2,
     * x 20.
     */
    private final void renderTile(final int col, final int row) {
        int cellX;
        if (col >= 0) {
            cellX = col % tilesAcross * 10;
        } else {
            cellX = (tilesAcross + col) * 10;
        }
        int cellY;
        if (row >= 0) {
            cellY = row % tilesDown * 10;
        } else {
            cellY = (tilesDown + row) * 10;
        }
        painter.setClip(cellX, cellY, 10, 10);
        painter.setColor(0);
        if (row >= 0 && col >= 0 && col < mapWidth && row < mapHeight) {
            if (terrain[row][col] != -1) {
                drawCell(painter, terrain[row][col], cellX, cellY, row, col, false);
            }
            if (walls[row][col] != -1) {
                drawCell(painter, walls[row][col], cellX, cellY, row, col, false);
            }
            if (objects[row][col] != -1) {
                drawCell(painter, objects[row][col], cellX, cellY, row, col, false);
            }
            return;
        }
        painter.fillRect(cellX, cellY, 10, 10);
    }

    /**
     * updateView creates both again on its next call.
     */
    public final void clearBuffer() {
        painter = null;
        buffer = null;
    }

    /**
     * Switches the object layer between its two frame sets: every positive id moves up one when
     * opening and down one when closing, so a door's two frames must be consecutive ids. Zero and
     * negative values stay, and changed cells inside the buffered tile range are repainted at
     * once. updateView calls it only when the value flips, which keeps the ids paired.
     */
    private void setDoors(boolean open) {
        for (int i = 0; i < objects.length; ++i) {
            for (int j = 0; j < objects[i].length; ++j) {
                if (objects[i][j] > 0) {
                    if (open) {
                        objects[i][j]++;
                    } else {
                        objects[i][j]--;
                    }
                    if (j >= viewTileX && j < viewTileX + tilesAcross) {
                        if (i >= viewTileY && i < viewTileY + tilesDown) {
                            renderTile(j, i);
                        }
                    }
                }
            }
        }

        GameLevel.doorsOpen = open;
    }

    /**
     * Picks the direction code toward (destX, destY), rows first, on the dominant axis: 1 lower
     * row, 4 higher row, 2 lower column, 8 higher column, matching followActor's offsets. Equal
     * gaps pick 8, 4, 8 or 2 by quadrant, and the same cell gives a random code. Example: (5, 5)
     * to (9, 6) gives 4; (5, 5) to (3, 3) gives 2.
     */
    public static int facing(final int curX, final int curY, final int destX, final int destY) {
        int difX = destX - curX;
        int difY = destY - curY;
        if (difX == 0) {
            if (difY == 0) {
                return 1 << GameCanvas.randomRange(0, 3);
            }
        }
        if (difX >= 0) {
            if (difY >= 0) {
                if (difX > difY) {
                    return 4;
                }
                return 8;
            } else {
                if (-difY > difX) {
                    return 2;
                }
                return 4;
            }
        } else {
            if (difY >= 0) {
                if (-difX > difY) {
                    return 1;
                }
                return 8;
            } else {
                if (-difX > -difY) {
                    return 1;
                }
                return 2;
            }
        }
    }

    private static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Tests whether (destX, destY), row first, lies in the cone the direction faces and can be
     * seen. Direction 1 needs a lower row with the row gap at least the column gap, 4 a higher
     * row, 2 a lower column with the column gap at least the row gap, and 8 a higher column. An
     * exact diagonal uses one sight line; other targets try two lines one cell apart, and either
     * suffices. The same cell or an unknown direction gives false.
     */
    public static boolean canStep(int curX, int curY, int destX, int destY, int direction) {
        int difY = destY - curY;
        int difX = destX - curX;
        int absDifY = Math.abs(difY);
        int absDifX = Math.abs(difX);
        if (absDifY == absDifX) {
            switch (direction) {
                case 1: {
                    if (difX >= 0 || absDifY > absDifX) {
                        return false;
                    }
                    break;
                }
                case 2: {
                    if (difY >= 0 || absDifX > absDifY) {
                        return false;
                    }
                    break;
                }
                case 4: {
                    if (difX <= 0 || absDifY > absDifX) {
                        return false;
                    }
                    break;
                }
                case 8: {
                    if (difY <= 0 || absDifX > absDifY) {
                        return false;
                    }
                    break;
                }
                default: {
                    return false;
                }
            }
            return hasLineOfSight(curX, curY, destX, destY);
        } else {
            switch (direction) {
                case 1: {
                    if (difX >= 0 || absDifY > absDifX) {
                        return false;
                    }
                    // Example: from (10, 10) to (6, 8) facing 1, the lines tried are (9, 10) to
                    // (6, 8) and (9, 11) to (6, 9).
                    return hasLineOfSight(curX - 1, curY, destX, destY) || hasLineOfSight(curX - 1, curY + 1, destX, destY + 1);
                }
                case 2: {
                    if (difY >= 0 || absDifX > absDifY) {
                        return false;
                    }
                    return hasLineOfSight(curX, curY, destX, destY) || hasLineOfSight(curX - 1, curY, destX - 1, destY);
                }
                case 4: {
                    if (difX <= 0 || absDifY > absDifX) {
                        return false;
                    }
                    return hasLineOfSight(curX, curY, destX - 1, destY) || hasLineOfSight(curX, curY + 1, destX - 1, destY + 1);
                }
                case 8: {
                    if (difY <= 0 || absDifX > absDifY) {
                        return false;
                    }
                    return hasLineOfSight(curX, curY + 1, destX, destY) || hasLineOfSight(curX - 1, curY + 1, destX - 1, destY);
                }
                default: {
                    return false;
                }
            }
        }
    }

    /**
     * Walks a Bresenham line, row first, and fails when a step crosses a blocked cell side. Moving
     * to a lower row needs bit 1 clear in the cell left and bit 4 clear in the cell entered; a
     * higher row is the reverse. Columns use bits 2 and 8 the same way, and a diagonal step checks
     * both crossings from the same cell. It fails when the line leaves the map and returns true on
     * reaching the end, including when start equals end.
     */
    private static boolean hasLineOfSight(final int x1, final int y1, int x2, int y2) {
        int curX = x1;
        int curY = y1;
        int difY = y2 - y1;
        int difX = x2 - x1;
        int absDifY = Math.abs(difY);
        int absDifX = Math.abs(difX);
        int stepY = sign(difY);
        int stepX = sign(difX);
        // For an exact diagonal, start and end both drop one row index when rows decrease and gain
        // one column index when columns increase.
        if (absDifY == absDifX) {
            if (stepX < 0) {
                --curX;
                --x2;
            }
            if (stepY > 0) {
                ++curY;
                ++y2;
            }
        }
        int refX = curX;
        int refY = curY;
        difY = y2 - curY;
        difX = x2 - curX;
        absDifY = Math.abs(difY);
        absDifX = Math.abs(difX);
        stepY = sign(difY);
        stepX = sign(difX);
        int error = absDifX >> 1;
        int error2 = absDifY >> 1;
        while (curX != x2 || curY != y2) {
            if (absDifY >= absDifX) {
                if ((error2 += absDifX) >= absDifY) {
                    error2 -= absDifY;
                    curX += stepX;
                }
                curY += stepY;
            } else {
                if ((error += absDifY) >= absDifX) {
                    error -= absDifX;
                    curY += stepY;
                }
                curX += stepX;
            }
            boolean crossing = false;
            if ((curY != refY) && (curX != refX)) {
                crossing = true;
            }
            if (curX != refX) {
                if (stepX < 0) {
                    if (curX + 1 >= mapHeight || (edgeFlags[curX + 1][refY] & 1) != 0 || (edgeFlags[curX][curY] & 4) != 0) {
                        return false;
                    }
                } else if (stepX > 0) {
                    if (curX - 1 < 0 || (edgeFlags[curX - 1][refY] & 4) != 0 || (edgeFlags[curX][curY] & 1) != 0) {
                        return false;
                    }
                }
                if (!crossing) {
                    refX = curX;
                }
            }

            if (curY != refY) {
                if (stepY < 0) {
                    if (curY + 1 >= mapWidth || (edgeFlags[refX][curY + 1] & 2) != 0 || (edgeFlags[curX][curY] & 8) != 0) {
                        return false;
                    }
                } else if (stepY > 0) {
                    if (curY - 1 < 0 || (edgeFlags[refX][curY - 1] & 8) != 0 || (edgeFlags[curX][curY] & 2) != 0) {
                        return false;
                    }
                }
                refY = curY;
                if (crossing) {
                    refX = curX;
                }
            }

        }
        return true;
    }

    /**
     * Fills out with (row, column) pairs of cells canStep accepts, after setting every byte to -1.
     * It tries up to four 2-cell steps along the sign of shape[3], up to two along shape[0] and
     * shape[6], and one step each at twice shape[1], [2], [4] and [5]. That is up to 12 pairs, so
     * out must hold 24 bytes when all pass; a null shape leaves out untouched.
     */
    public static void collectReachable(byte[][] shape, byte[] out, int x, int y, int direction) {
        if (shape != null) {
            for (int i = 0; i < out.length; ++i) {
                out[i] = -1;
            }
            int count = 0;
            for (int j = 1; j < 5; ++j) {
                if (canStep(x, y, x + (sign(shape[3][0]) * 2 * j), y + (sign(shape[3][1]) * 2 * j), direction)) {
                    out[count] = (byte) (x + (sign(shape[3][0]) * 2 * j));
                    out[count + 1] = (byte) (y + (sign(shape[3][1]) * 2 * j));
                    count += 2;
                }
            }
            for (int j = 1; j < 3; ++j) {
                if (canStep(x, y, x + (sign(shape[0][0]) * 2 * j), y + (sign(shape[0][1]) * 2 * j), direction)) {
                    out[count] = (byte) (x + (sign(shape[0][0]) * 2 * j));
                    out[count + 1] = (byte) (y + (sign(shape[0][1]) * 2 * j));
                    count += 2;
                }
                if (canStep(x, y, x + (sign(shape[6][0]) * 2 * j), y + (sign(shape[6][1]) * 2 * j), direction)) {
                    out[count] = (byte) (x + (sign(shape[6][0]) * 2 * j));
                    out[count + 1] = (byte) (y + (sign(shape[6][1]) * 2 * j));
                    count += 2;
                }
            }
            if (canStep(x, y, x + (shape[1][0] * 2), y + (shape[1][1] * 2), direction)) {
                out[count] = (byte) (x + (shape[1][0] * 2));
                out[count + 1] = (byte) (y + (shape[1][1] * 2));
                count += 2;
            }
            if (canStep(x, y, x + (shape[2][0] * 2), y + (shape[2][1] * 2), direction)) {
                out[count] = (byte) (x + (shape[2][0] * 2));
                out[count + 1] = (byte) (y + (shape[2][1] * 2));
                count += 2;
            }
            if (canStep(x, y, x + (shape[4][0] * 2), y + (shape[4][1] * 2), direction)) {
                out[count] = (byte) (x + (shape[4][0] * 2));
                out[count + 1] = (byte) (y + (shape[4][1] * 2));
                count += 2;
            }
            if (canStep(x, y, x + (shape[5][0] * 2), y + (shape[5][1] * 2), direction)) {
                out[count] = (byte) (x + (shape[5][0] * 2));
                out[count + 1] = (byte) (y + (shape[5][1] * 2));
            }
        }
    }

    /**
     * Calls push(pushX, pushY) on every living actor within Manhattan range of (x, y), skipping
     * alerted actors unless includeAlerted is true.
     */
    public static void wakeNear(int x, int y, int pushX, int pushY, int range, boolean includeAlerted) {
        for (int i = 0; i < GameLevel.actors.length; ++i) {
            if ((GameLevel.actors[i].alive) && (distance(x, y, GameLevel.actors[i].tileX, GameLevel.actors[i].tileY) <= range) && (includeAlerted || !GameLevel.actors[i].alerted)) {
                GameLevel.actors[i].push(pushX, pushY);
            }
        }
    }

    /**
     * True when a living actor within 8 tiles (Manhattan) reports isThreat; while the gauge runs,
     * such a threat refills flashTarget to 100. An actor that became alerted during isThreat sets
     * player.hasTarget.
     */
    public static boolean anyThreat() {
        boolean found = false;
        for (int i = 0; i < GameLevel.actors.length; ++i) {
            if (GameLevel.actors[i].alive && distance(player.tileX, player.tileY, GameLevel.actors[i].tileX, GameLevel.actors[i].tileY) <= 8) {
                boolean alerted = GameLevel.actors[i].alerted;
                if (GameLevel.actors[i].isThreat()) {
                    found = true;
                    if (GameLevel.flashTimer > 0) {
                        GameLevel.flashTarget = 100;
                    }
                }
                if (!alerted && GameLevel.actors[i].alerted) {
                    player.hasTarget = true;
                }
            }
        }
        return found;
    }

    /**
     * Passes (x, y) to interact on every living actor whose containsCell accepts it, so several
     * actors can react to one cell.
     */
    private static void interactAt(int x, int y) {
        for (int i = 0; i < GameLevel.actors.length; ++i) {
            if (GameLevel.actors[i].alive && GameLevel.actors[i].containsCell(x, y)) {
                GameLevel.actors[i].interact(x, y);
            }
        }
    }

    /**
     * Sets each living actor's reachable flag to whether it is within range (Manhattan, in tiles)
     * and inside the player's facing cone with a clear line, per canStep. Dead actors keep their
     * old flag. Returns whether any flag was set.
     */
    public static boolean markReachable(int range) {
        boolean any = false;
        for (int i = 0; i < GameLevel.actors.length; ++i) {
            if (GameLevel.actors[i].alive) {
                if (distance(player.tileX, player.tileY, GameLevel.actors[i].tileX, GameLevel.actors[i].tileY) <= range && canStep(player.tileX, player.tileY, GameLevel.actors[i].tileX, GameLevel.actors[i].tileY, player.direction)) {
                    GameLevel.actors[i].reachable = true;
                    any = true;
                } else {
                    GameLevel.actors[i].reachable = false;
                }
            }
        }
        return any;
    }

    /**
     * Manhattan distance in tiles: (2, 3) to (5, 7) is 3 + 4 = 7.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        return Math.abs(y1 - y2) + Math.abs(x1 - x2);
    }

    // A* search over the two-cell movement grid; nodes are {y, x, cost, estimate, total, parent key}
    public static int[][] findPath(int fromX, int fromY, int toX, int toY) {
        // Searches from (fromX, fromY) to (toX, toY), row first, moving two cells per step at cost
        // 2 with Manhattan distance as the estimate. Nodes are keyed row * 256 + column, and the
        // open table is scanned in full for the lowest total each round. The result lists {row,
        // column} from the goal back to the first step, cost / 2 entries without the start; it is
        // null when start equals goal or nothing connects them.
        Hashtable opened = new Hashtable();
        Hashtable closed = new Hashtable();
        short[] current = new short[6];
        short[] goal = new short[6];
        short key = 0;
        current[0] = (short) fromY;
        current[1] = (short) fromX;
        goal[0] = (short) toY;
        goal[1] = (short) toX;
        current[2] = 0;
        current[3] = (short) distance(fromX, fromY, toX, toY);
        current[5] = 0;
        current[4] = (short) (current[2] + current[3]);
        if (current[3] == 0) {
            return null;
        }
        opened.put(new Integer((current[1] << 8) + current[0]), current);
        while (!opened.isEmpty()) {
            short minSum = 10000;
            Enumeration nodes = opened.elements();
            while (nodes.hasMoreElements()) {
                final short[] node = (short[]) nodes.nextElement();
                // Ties between equal totals go to whichever node the Hashtable enumerates first,
                // an order Java doesn't specify.
                if (node[4] < minSum) {
                    minSum = node[4];
                    key = (short) ((node[1] << 8) + node[0]);
                }
            }
            Integer nodeId = new Integer(key);
            current = ((short[]) opened.get(nodeId));

            opened.remove(nodeId);
            closed.put(nodeId, current);
            if (current[0] == goal[0] && current[1] == goal[1]) {
                int[][] path;
                int length = (int) (current[2] >> 1);
                path = new int[length][2];

                for (int count = 0; count < path.length; count++) {
                    path[count][0] = current[1];
                    path[count][1] = current[0];
                    current = ((short[]) closed.get(new Integer(current[5])));
                }
                return path;
            }

            // A neighbour is skipped when an edge bit blocks the way or the landing cell has bit
            // 16. In the second case, an actor standing there with wait above 0 gets pathBlocked.
            for (int j = 0; j < 4; ++j) {
                boolean blocked = false;
                boolean portal = false;
                key = 0;

                final short[] next = new short[6];
                next[0] = current[0];
                next[1] = current[1];
                switch (j) {
                    case 0: {
                        if (next[0] - 2 >= 0 && (edgeFlags[next[1]][next[0]] & 2) == 0) {
                            if (next[0] - 2 >= 0 && (edgeFlags[next[1]][next[0] - 2] & 16) != 0) {
                                portal = true;
                            }
                        } else {
                            blocked = true;
                        }
                        next[0] -= 2;
                        break;
                    }
                    case 1: {
                        if (next[0] + 1 < GameLevel.mapWidth && (edgeFlags[next[1]][next[0] + 1] & 8) == 0) {
                            if (next[0] + 2 < GameLevel.mapWidth && (edgeFlags[next[1]][next[0] + 2] & 16) != 0) {
                                portal = true;
                            }
                        } else {
                            blocked = true;
                        }
                        next[0] += 2;
                        break;
                    }
                    case 2: {
                        if (next[1] + 2 < GameLevel.mapHeight && (edgeFlags[next[1]][next[0]] & 4) == 0) {
                            if (next[1] + 2 < GameLevel.mapHeight && (edgeFlags[next[1] + 2][next[0]] & 16) != 0) {
                                portal = true;
                            }
                        } else {
                            blocked = true;
                        }
                        next[1] += 2;
                        break;
                    }
                    case 3: {
                        if (next[1] - 1 >= 0 && (edgeFlags[next[1] - 1][next[0]] & 1) == 0) {
                            if (next[1] - 2 >= 0 && (edgeFlags[next[1] - 2][next[0]] & 16) != 0) {
                                portal = true;
                            }
                        } else {
                            blocked = true;
                        }
                        next[1] -= 2;
                        break;
                    }
                }

                if (portal) {
                    for (int k = 0; k < GameLevel.actors.length; ++k) {
                        if (GameLevel.actors[k].tileX == next[1] && GameLevel.actors[k].tileY == next[0]) {
                            if (GameLevel.actors[k].wait > 0) {
                                GameLevel.actors[k].pathBlocked = true;
                            }
                            break;
                        }
                    }
                }
                if (!blocked && !portal) {
                    Integer nextId = new Integer((next[1] << 8) + next[0]);
                    if (!closed.containsKey(nextId)) {
                        int dis = (short) distance(next[1], next[0], goal[1], goal[0]);
                        next[2] = (short) (current[2] + 2);
                        next[3] = (short) dis;
                        next[5] = (short) ((current[1] << 8) + current[0]);
                        next[4] = (short) (next[2] + next[3]);

                        // An open node is replaced only by a cheaper route; closed nodes aren't
                        // reopened.
                        final short[] existing = (short[]) opened.get(nextId);
                        if (existing == null) {
                            opened.put(nextId, next);
                        } else if (next[2] < existing[2]) {
                            opened.remove(nextId);
                            opened.put(nextId, next);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the level's end condition, then whether the player stands on the current step's cell.
     * It returns true and sets scriptWaiting when a step or a level clear is due, but runs and
     * advances nothing itself. Condition 1 fails the level once any actor is alerted and returns
     * false. Condition 2 clears it when no actor is alive, or on level 11 once actor 0 is dead.
     */
    private boolean runScript() {
        if (script[0][0] != 0) {
            boolean cleared = true;
            switch (script[0][0]) {
                case 1: {
                    for (int i = 0; i < actors.length; ++i) {
                        if (actors[i].alerted) {
                            nextState = 4;
                            return false;
                        }
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < actors.length; ++i) {
                        if (actors[i].alive) {
                            cleared = false;
                        }
                    }
                    if (GameLevel.levelIndex == 11 && !actors[0].alive) {
                        cleared = true;
                    }
                    if (cleared) {
                        nextState = 3;
                        scriptWaiting = true;
                        return true;
                    }
                    break;
                }
            }
        }
        if (scriptStep < script.length) {
            if (player.tileX == script[scriptStep][0] && player.tileY == script[scriptStep][1]) {
                scriptWaiting = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the current step by its type, then clears scriptWaiting and advances scriptStep, for
     * unknown types too. Types 1 and 6 store state in returnState and set state to 2 directly,
     * bypassing a transition's exit and enter steps; update's delay and glide branches hand the
     * state back.
     */
    private void executeScriptStep() {
        if (scriptStep < script.length) {
            switch (script[scriptStep][2]) {
                case 0: {
                    if (script[scriptStep][3] >= 0) {
                        hud.loadTextItems(cellTable[script[scriptStep][3]]);
                        nextState = 1;
                    }
                    break;
                }
                case 1: {
                    returnState = state;
                    state = 2;
                    glideTo(script[scriptStep][4] * 10, script[scriptStep][3] * 10, 30);
                    pendingEvent = true;
                    break;
                }
                case 5: {
                    nextState = 3;
                    break;
                }
                case 6: {
                    returnState = state;
                    state = 2;
                    delayTicks = script[scriptStep][3];
                    GameCanvas.clearKeys();
                    break;
                }
                case 7: {
                    message = "";
                    // Joins help texts at each value minus 53 with a trailing space. Example: {21,
                    // 3, 7, 119, 120} gives texts 66 and 67, which plays sound 3; 119 with 121
                    // gives texts 66 and 68, which plays sound 4 and sets bonusUnlocked.
                    for (int i = 3; i < script[scriptStep].length; i++) {
                        message = message + GameCanvas.helpTexts[script[scriptStep][i] - 53];
                        message += " ";
                    }
                    if (message.equals(GameCanvas.helpTexts[66] + " " + GameCanvas.helpTexts[67] + " ")) {
                        GameCanvas.musicPlayer.playSound(0, 3, 0);
                    } else if (message.equals(GameCanvas.helpTexts[66] + " " + GameCanvas.helpTexts[68] + " ")) {
                        GameCanvas.musicPlayer.playSound(0, 4, 0);
                        GameLevel.bonusUnlocked = true;
                    }
                    nextState = 20;
                    break;
                }
            }
        }
        scriptWaiting = false;
        ++scriptStep;
    }

    /**
     * With true, it vibrates once per flashing period and sets timer and target to 100. With
     * false, it ends the period only if the target is at or below zero, and clears every actor's
     * flash either way.
     */
    public static void flash(boolean on) {
        if (on) {
            if (!flashing) {
                GameCanvas.vibrate(200);
                flashing = true;
            }
            GameLevel.flashTimer = 100;
            GameLevel.flashTarget = 100;
        } else {
            if (GameLevel.flashTarget <= 0) {
                flashing = false;
            }
            for (int i = 0; i < GameLevel.actors.length; ++i) {
                GameLevel.actors[i].clearFlash();
            }
        }
    }

    public final int getState() {
        return state;
    }

    /**
     * Settles animations and deaths before play goes on. It returns true while the player or any
     * actor is still busy, and after handling one death or defeat, so callers return from update
     * and wait. It returns false only when the board is settled and the player is alive, after
     * rechecking the script.
     */
    private boolean checkGameOver() {
        boolean busy = false;
        player.update(0);
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].dying) {
                actors[i].advanceTurn();
                busy = true;
            }
            if (actors[i].busy > 0) {
                busy = true;
            }
        }
        if (!player.animating && !busy && player.flickerTimer <= 0) {
            for (int i = 0; i < actors.length; i++) {
                // The first living actor with deathTimer at or below zero is killed, removed from
                // turnOrder and brought into view, one per call.
                if (actors[i].alive && actors[i].deathTimer <= 0) {
                    actors[i].kill();
                    turnOrder.removeElement(actors[i]);
                    turnOrder.trimToSize();
                    centerOn(actors[i].posX, actors[i].posY);
                    return true;
                }
                actors[i].reachable = false;
            }
            // A player at zero health first enters the hit state; once Player2 is in state 13 the
            // level fails to state 4.
            if (player.health <= 0) {
                if (Player2.currentState != 13) {
                    player.enterHit();
                } else {
                    nextState = 4;
                }
                return true;
            }
            runScript();
            return false;
        }
        return true;
    }
}
