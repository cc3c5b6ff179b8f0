/*
 * Runs the board-level logic of a grid game on shared static state: the `field` cell grid, the
 * `player`, and the `monsters` and `objects` arrays. `findPath` runs an A* search over that grid
 * in steps of two cells, treating wall bits and occupied cells as blocked. Thrown objects follow a
 * cubic Bézier curve: call `impulsePoints` (which fills `curve` via `linear` and `beze`), then
 * `throwObject`, then `stepThrow` once per tick until the landing. When the flight ends, `blast`
 * applies damage in a square and recurses for chain reactions. `isOverObject` checks the trigger
 * rectangles in `schemes` and sets `nextBoard` and `actionReady`.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameEngine implements GameConstants {
    private final byte[][][] animData = null;
    private final int[][][] scene = null;
    private final int[][][] cellTables = null;

    /**
     * The player's `tileX` and `tileY` use the same doubled grid as `field`, so neighbouring cells
     * differ by 2.
     */
    public static Bomber player;

    // scroll offset
    public static short scrollX = 0;

    // screen dimensions
    private static short width = 176;
    private static short height = 220;

    // visible columns
    public static final int VISIBLE_COLS = ((GameEngine) null).width / 20 + 2;

    public static Image bombs;

    private int counter2;
    private int cnt1;
    /**
     * `isOverObject` treats a value of 16 or 17 as a special case in scheme mode 2.
     */
    public static int counter = 0;
    /**
     * In `findPath` this serves as the column count of `field`; moves to the right must stay below
     * it.
     */
    public static int keyCount = 0;
    /**
     * In `findPath` this serves as the row count of `field`; moves downward must stay below it.
     */
    public static int deathCount = 0;
    /**
     * Cell flags indexed [y][x]: bits 1, 2, 4 and 8 block up, left, down and right moves, and bit
     * 16 marks a cell as occupied.
     */
    public static byte[][] field;
    // trigger rectangles: minY, minX, maxY, maxX
    public static int[][] schemes;
    /**
     * Row of `schemes` whose rectangle `isOverObject` tests against the player's tile.
     */
    private int currentScheme;
    /**
     * Set to true, and never cleared here, whenever `isOverObject` returns true.
     */
    public static boolean actionReady = false;
    /**
     * Scanned by `findPath`, `blast`, `updateBombs` and `isOverObject`; these loops assume no
     * entry is null.
     */
    public static Unit[] monsters;
    /**
     * Slot 0 holds the object currently in flight between `throwObject` and `stepThrow`.
     */
    public static LevelObject[] objects;
    /**
     * Board code chosen by `isOverObject`: 4, 3 or 23, depending on the scheme mode.
     */
    private int nextBoard;
    /**
     * Recursion depth given to `beze`; depth L yields 2^L + 1 curve points.
     */
    private int level;
    /**
     * Sampled flight points as [x][y] pairs, written by `beze` and `linear` and read by
     * `stepThrow`.
     */
    private int[][] curve;
    /**
     * Shared cursor: a write position while the curve is built, then the current flight step.
     */
    private int index;
    /**
     * Four cubic Bézier control points as [x][y]; rows 0 and 3 are the ends.
     */
    private int[][] movePartsBezier;

    /**
     * A* search over the field grid. Returns the cells of the path from the
     * destination back towards the start, or null if there is none.
     */
    public static int[][] findPath(int startY, int startX, int endY, int endX, boolean avoidPlayer) {
        // Both tables are keyed by (y << 8) + x, which keeps keys distinct while x is below 256.
        Hashtable open = new Hashtable();
        Hashtable close = new Hashtable();
        KPath start = new KPath();
        KPath dest = new KPath();
        int smi = 0;

        // The score counts path length in cells, so each two-cell move adds 2.
        start.x = startX;
        start.y = startY;
        dest.x += endX;
        dest.y = endY;
        start.score = 0;
        // The Manhattan distance is the heuristic; a zero distance means there is nothing to
        // search.
        int distance = manhDist(startY, startX, endY, endX);
        start.minscore = distance;
        start.parent = null;
        start.fscore();
        // start and destination coincide
        if (distance == 0) {
            return null;
        }
        // Only the start enters the open set; all other states enter as neighbours of expanded
        // states.
        open.put(new Integer((start.y << 8) + start.x), start);

        while (!open.isEmpty()) {
            // find the open state with the lowest total
            int minscore = 10000;
            // Linear scan for the lowest total; on ties the first one enumerated wins, so the
            // order depends on the Hashtable.
            for (Enumeration enu = open.elements(); enu.hasMoreElements();) {
                KPath candidate = (KPath) enu.nextElement();
                if (candidate.total < minscore) {
                    minscore = candidate.total;
                    smi = (candidate.y << 8) + candidate.x;
                }
            }

            // The chosen state moves from open to closed before expansion, so it is never expanded
            // twice.
            Integer smint = new Integer(smi);
            KPath sm = (KPath) open.get(smint);

            open.remove(smint);
            close.put(smint, sm);
            // reached the destination: walk back along the parents
            if (sm.x == dest.x && sm.y == dest.y) {
                // The score grows by 2 per move, so score >> 1 is the number of moves. For a score
                // of 6 the path gets 3 cells: the destination and two more, following parent links
                // back. The start itself is left out.
                int len = sm.score >> 1;
                int[][] path = new int[len][2];
                for (int p = 0; p < path.length; p++) {
                    path[p][0] = sm.y;
                    path[p][1] = sm.x;
                    sm = sm.parent;
                }
                return path;
            }
            // iterate on all possible moves
            for (int s = 0; s < 4; s++) {
                // `steps` marks a blocked move (wall, border or player). `saveme` marks a target
                // cell flagged occupied; such a cell is skipped as well.
                int steps = 0;
                int saveme = 0;
                smi = 0;
                KPath mv = new KPath();
                mv.x = sm.x;
                mv.y = sm.y;
                switch (s) {
                case 0:
                    // left
                    if (mv.x - 2 < 0 || (field[mv.y][mv.x] & 2) != 0) // wall
                        steps = 1;
                    else {
                        // The occupied bit is tested on the landing cell two cells away, not the
                        // adjacent one.
                        if (mv.x - 2 >= 0 && (field[mv.y][mv.x - 2] & 16) != 0) // occupied
                            saveme = 1;

                    }
                    // The coordinate changes even when the move is blocked; the flags stop the
                    // move from being used.
                    mv.x -= 2;
                    break;

                case 1:
                    // right
                    if (mv.x + 1 >= keyCount || (field[mv.y][mv.x + 1] & 8) != 0) // wall
                        steps = 1;
                    else {
                        // The right-wall test reads the cell one to the right, unlike the left
                        // test, which reads the current cell.
                        if (mv.x + 2 < keyCount && (field[mv.y][mv.x + 2] & 16) != 0) // occupied
                            saveme = 1;

                    }
                    mv.x += 2;
                    break;

                case 2:
                    // down
                    if (mv.y + 2 >= deathCount || (field[mv.y][mv.x] & 4) != 0) // wall
                        steps = 1;
                    else {
                        // The down-wall test reads the current cell, while the up test reads the
                        // cell one row above.
                        if (mv.y + 2 < deathCount && (field[mv.y + 2][mv.x] & 16) != 0) // occupied
                            saveme = 1;

                    }
                    mv.y += 2;
                    break;

                case 3:
                    // up
                    if (mv.y - 1 < 0 || (field[mv.y - 1][mv.x] & 1) != 0) // wall
                        steps = 1;
                    else {
                        // All four directions share the same occupied test: bit 16 on the landing
                        // cell.
                        if (mv.y - 2 >= 0 && (field[mv.y - 2][mv.x] & 16) != 0) // occupied
                            saveme = 1;
                    }
                    mv.y -= 2;
                    break;
                }
                // avoid the player
                if (avoidPlayer && mv.x == player.tileX && mv.y == player.tileY) {
                    steps = 1;
                }

                // When the path runs into an occupied cell, the first monster standing there gets
                // `anjumena` set if its `hand` is positive; the move is still dropped.
                if (saveme != 0) {
                    for (int c = 0; c < monsters.length; c++) {
                        if (monsters[c].tileY == mv.y
                                && monsters[c].tileX == mv.x) {
                            if (monsters[c].hand > 0) {
                                monsters[c].anjumena = true;
                            }
                            break;
                        }
                    }
                }

                // Only moves with no block or occupant become candidate states.
                if (steps == 0 && saveme == 0) {
                    // A fresh key is built here because `smint` still refers to the expanded
                    // state.
                    smint = new Integer((mv.y << 8) + mv.x);
                    // skip cells that are already closed
                    if (close.containsKey(smint)) {
                        continue;
                    }

                    int mv_mindistance = manhDist(mv.y, mv.x, dest.y, dest.x);
                    // The new state's own score starts at the default, so it ends up as the
                    // parent's score plus 2.
                    mv.score += sm.score + 2;

                    mv.minscore = mv_mindistance;
                    mv.parent = sm;
                    mv.fscore();

                    // A cell already in the open set keeps whichever state reached it with the
                    // lower score.
                    KPath is = (KPath) open.get(smint);
                    // not in open list yet
                    if (is == null) {
                        open.put(smint, mv);
                    } else {
                        // keep the more promising path
                        if (mv.score < is.score) {
                            // The old entry is removed before the new state is stored under the
                            // same key.
                            open.remove(smint);
                            open.put(smint, mv);
                        }
                    }

                }
            }
        }
        // The open set ran dry without reaching the destination.
        return null;
    }

    /**
     * Returns a value from `start` to `end` inclusive, using a new `Random` on each call. For
     * example, `nextInt(3, 5)` gives 3 plus a remainder modulo 3, so 3, 4 or 5.
     */
    public static int nextInt(int start, int end) {
        return start + (Math.abs(new Random().nextInt()) % (1 + end - start));
    }

    /**
     * Resets the write cursor and subdivides the current control points. It then writes the end
     * point at `index`, because `beze` only records the first point of each leaf segment. Depth L
     * gives 2^L leaves and the end point lands in row 2^L. `stepThrow` reads row 16 and divides by
     * 17, which fits depth 4.
     */
    private void linear() {
        index = 0;
        beze(movePartsBezier, level);
        curve[index][0] = movePartsBezier[3][0];
        curve[index][1] = movePartsBezier[3][1];
    }

    // divide and interpolate
    private void beze(int[][] controlPoints, int level) {
        // Splits the cubic at its midpoint and recurses on both halves. At depth zero it appends
        // only the segment's first point to `curve`. Any exception, such as running past the end
        // of `curve`, is printed and the rest of that branch is dropped.
        try {
            if (level <= 0) {
                curve[index][0] = controlPoints[0][0];
                curve[index][1] = controlPoints[0][1];
                index++;
            } else {
                int p[][] = new int[4][2];
                int q[][] = new int[4][2];
                // divide to two groups
                p[0][0] = controlPoints[0][0];
                p[0][1] = controlPoints[0][1];
                // Midpoint subdivision in integer arithmetic. For x values 0, 30, 60, 90 the left
                // half gets 0, 15, 30, 45 and the right half gets 45, 60, 75, 90.
                p[1][0] = (controlPoints[0][0] + controlPoints[1][0]) / 2;
                p[1][1] = (controlPoints[0][1] + controlPoints[1][1]) / 2;
                p[2][0] = (controlPoints[0][0] + controlPoints[1][0] * 2 + controlPoints[2][0]) / 4;
                p[2][1] = (controlPoints[0][1] + controlPoints[1][1] * 2 + controlPoints[2][1]) / 4;
                p[3][0] = (controlPoints[0][0] + controlPoints[1][0] * 3 + controlPoints[2][0] * 3 + controlPoints[3][0]) / 8;
                p[3][1] = (controlPoints[0][1] + controlPoints[1][1] * 3 + controlPoints[2][1] * 3 + controlPoints[3][1]) / 8;
                // Both halves share the split point, so consecutive leaves join without a gap.
                q[0][0] = p[3][0];
                q[0][1] = p[3][1];
                q[1][0] = (controlPoints[1][0] + controlPoints[2][0] * 2 + controlPoints[3][0]) / 4;
                q[1][1] = (controlPoints[1][1] + controlPoints[2][1] * 2 + controlPoints[3][1]) / 4;
                q[2][0] = (controlPoints[2][0] + controlPoints[3][0]) / 2;
                q[2][1] = (controlPoints[2][1] + controlPoints[3][1]) / 2;
                q[3][0] = controlPoints[3][0];
                q[3][1] = controlPoints[3][1];
                // partition
                beze(p, level - 1);
                // The left half is recursed first, so points are appended in order from start to
                // end.
                beze(q, level - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    // direction bits: 1 up, 2 left, 4 down, 8 right
    private void impulsePoints(int startX, int startY, int endX, int endY, int arc, int direction) {

        // Row 0 is moved 20 pixels along the throw direction (below), so the flight begins beside
        // the thrower. Row 3 stays exactly at the target.
        movePartsBezier[0][0] = startX;
        movePartsBezier[0][1] = startY;

        movePartsBezier[3][0] = endX;
        movePartsBezier[3][1] = endY;
        // Combined values are sums of single bits; values such as 0 or 5 leave the start unmoved.
        switch (direction) {
        case 1: // dir up
            movePartsBezier[0][1] -= 20;
            break;
        case 2: // dir left
            movePartsBezier[0][0] -= 20;
            break;
        case 3: // dir up/left
            movePartsBezier[0][0] -= 20;
            movePartsBezier[0][1] -= 20;
            break;
        case 4: // dir down
            movePartsBezier[0][1] += 20;
            break;
        case 6: // dir down/left
            movePartsBezier[0][0] -= 20;
            movePartsBezier[0][1] += 20;
            break;
        case 8: // dir right
            movePartsBezier[0][0] += 20;
            break;
        case 9: // dir up/right
            movePartsBezier[0][0] += 20;
            movePartsBezier[0][1] -= 20;
            break;
        case 12: // dir down/right
            movePartsBezier[0][0] += 20;
            movePartsBezier[0][1] += 20;
            break;
        }

        // The inner control points sit at one third and two thirds of the horizontal distance, so
        // the x spacing is even.
        if (movePartsBezier[3][0] > movePartsBezier[0][0]) {
            movePartsBezier[1][0] = movePartsBezier[0][0] + (movePartsBezier[3][0] - movePartsBezier[0][0]) / 3;
            movePartsBezier[2][0] = movePartsBezier[0][0] + (movePartsBezier[3][0] - movePartsBezier[0][0]) * 2 / 3;
        } else if (movePartsBezier[3][0] < movePartsBezier[0][0]) {
            movePartsBezier[1][0] = movePartsBezier[0][0] - (movePartsBezier[0][0] - movePartsBezier[3][0]) / 3;
            movePartsBezier[2][0] = movePartsBezier[0][0] - (movePartsBezier[0][0] - movePartsBezier[3][0]) * 2 / 3;
        } else {
            movePartsBezier[1][0] = movePartsBezier[0][0];
            movePartsBezier[2][0] = movePartsBezier[0][0];
        }

        // The y values also sit at one third and two thirds, but the first inner point has `arc`
        // subtracted here.
        if (movePartsBezier[3][1] > movePartsBezier[0][1]) {
            movePartsBezier[1][1] = movePartsBezier[0][1] + (movePartsBezier[3][1] - movePartsBezier[0][1]) / 3
                    - arc;
            movePartsBezier[2][1] = movePartsBezier[0][1] + (movePartsBezier[3][1] - movePartsBezier[0][1]) * 2 / 3;
        } else if (movePartsBezier[3][1] < movePartsBezier[0][1]) {
            movePartsBezier[1][1] = movePartsBezier[0][1] - (movePartsBezier[0][1] - movePartsBezier[3][1]) / 3
                    - arc;
            movePartsBezier[2][1] = movePartsBezier[0][1] - (movePartsBezier[0][1] - movePartsBezier[3][1]) * 2 / 3;
        } else {
            movePartsBezier[1][1] = movePartsBezier[0][1] - arc;
            movePartsBezier[2][1] = movePartsBezier[0][1];
        }
        // This lifts the second inner point by the same `arc`, so both inner points rise by it.
        // For example, from (0,100) to (90,100) with arc 30, the inner points become (30,70) and
        // (60,70).
        movePartsBezier[2][1] -= arc;
        // The curve is rebuilt right away, so `throwObject` and `stepThrow` see points matching
        // these control values.
        linear();
    }

    /**
     * Places the flying object in `objects[0]` and starts it at the curve start. It needs
     * `impulsePoints` to have run first, because it reads `movePartsBezier` row 0. An unaimed
     * throw uses kind 25; an aimed throw uses kind 27 with a facing frame.
     */
    private void throwObject(int fromX, int fromY, int toX, int toY, boolean aimed) {
        if (!aimed) {
            objects[0] = new LevelObject(toX, toY, 25);
        } else {
            // The direction uses the same bit code as `impulsePoints`: 1 up, 2 left, 4 down, 8
            // right, with sums for diagonals.
            int direction = dir(fromX, fromY, toX, toY, 0);
            objects[0] = new LevelObject(toX, toY, 27);
            // pick the frames facing the throw direction
            switch (direction) {
            // Each facing starts on an even frame, and `stepThrow` toggles it with the next odd
            // frame. A direction not listed here keeps the frame set by the constructor.
            case 1:
                objects[0].frame = 0;
                break;
            case 2:
                objects[0].frame = 12;
                break;
            case 3:
                objects[0].frame = 14;
                break;
            case 4:
                objects[0].frame = 8;
                break;
            case 6:
                objects[0].frame = 10;
                break;
            case 8:
                objects[0].frame = 4;
                break;
            case 9:
                objects[0].frame = 2;
                break;
            case 12:
                objects[0].frame = 6;
                break;
            }
        }
        // `movePartsBezier[0]` is also `curve[0]`, because the first leaf writes control point 0.
        objects[0].drawX = movePartsBezier[0][0];
        objects[0].drawY = movePartsBezier[0][1];
        objects[0].baseY = objects[0].drawY;
        index = 0;
    }

    /**
     * Advances the flight by one curve point per call. Once the points run out, an unexploded
     * explosive is detonated with the given blast kind; a non-explosive object is cleared from
     * slot 0.
     */
    private void stepThrow(int blastKind) {
        // The index is raised before the bounds test, so the first call shows point 1; point 0 was
        // already placed by `throwObject`.
        index++;
        if (index < curve.length) {
            objects[0].drawX = curve[index][0];
            objects[0].drawY = curve[index][1];
            // `baseY` follows a straight line from the first to the 17th point, giving a ground
            // track under the arc. The step is rounded before it is scaled: with y values 100 and
            // 134 the step is 34/17 = 2, so index 5 gives 110.
            objects[0].baseY = curve[0][1] + (curve[16][1] - curve[0][1]) / 17 * index;
            if (objects[0].type != 25) {
                // alternate between the two frames of the direction
                if (objects[0].frame % 2 == 0) {
                    // Each call switches between the even frame and the odd frame after it.
                    objects[0].frame++;
                    return;
                }
                objects[0].frame--;
                return;
            }
            // type 25 changes its frame over the flight
            if (index >= 0 && index <= 1 || index >= 15 && index <= 16) {
                // Frames 0 to 3 rise toward the middle of the flight and fall back toward the
                // ends; only the ranges 0 to 16 are covered.
                objects[0].frame = 0;
                return;
            }
            if (index >= 2 && index <= 3 || index >= 13 && index <= 14) {
                objects[0].frame = 1;
                return;
            }
            if (index >= 4 && index <= 6 || index >= 10 && index <= 12) {
                objects[0].frame = 2;
                return;
            }
            if (index >= 7 && index <= 9) {
                objects[0].frame = 3;
                return;
            }
        } else {
            // An explosive detonates once, with a radius of 1, its own `power` and the caller's
            // `kind`, plus sound and a 200 ms vibration. After that it stays in slot 0.
            if (objects[0].explosive && !objects[0].exploded) {
                objects[0].explode();
                blast(objects[0].tileY, objects[0].tileX, 1, objects[0].power, blastKind);
                GameMIDlet.midiPlayer.play(0, 9, 0);
                GameMIDlet.vibrate(200);
                return;
            }
            // A non-explosive object leaves slot 0 when it lands. An exploded explosive stays, and
            // later calls do nothing to it.
            if (!objects[0].explosive) {
                objects[0] = null;
            }
        }
    }

    /**
     * Damages everything inside a square of ±2·radius tiles, which with radius 1 means the centre
     * and the eight cells around it. It then sets off armed explosives in range by calling itself
     * again.
     */
    private void blast(int y, int x, int radius, int damage, int kind) {
        int minX = x - radius * 2;
        int minY = y - radius * 2;
        int maxX = x + radius * 2;
        int maxY = y + radius * 2;
        // The player is hit only when `status` is 0. No line-of-sight test applies to the player,
        // unlike monsters and objects.
        if (player.tileY >= minY && player.tileY <= maxY && player.tileX >= minX && player.tileX <= maxX
                && player.status == 0) {
            player.damage(damage, 0);
            if (kind == 4) {
                player.knockBack(directionBetween(y, x, player.tileY, player.tileX));
            }
        }
        // A monster is hit if it is alive, not shielded, and either reachable by `isPathClear`
        // from the centre or standing on the centre. Kind 4 knocks it away from the blast; every
        // other kind makes it recoil instead.
        for (int m = 0; m < monsters.length; m++) {
            if (monsters[m].alive && monsters[m].tileY >= minY && monsters[m].tileY <= maxY
                    && monsters[m].tileX >= minX && monsters[m].tileX <= maxX
                    && (isPathClear(y, x, monsters[m].tileY, monsters[m].tileX,
                            directionBetween(y, x, monsters[m].tileY, monsters[m].tileX))
                    || monsters[m].tileX == x && monsters[m].tileY == y) && !monsters[m].shielded) {
                monsters[m].damage(damage, 0, kind);
                if (kind == 4) {
                    monsters[m].knockBack(directionBetween(y, x, monsters[m].tileY, monsters[m].tileX));
                } else {
                    monsters[m].recoil();
                }
            }
        }
        // chain reaction on other armed objects in range
        for (int o = 0; o < objects.length; o++) {
            // Only armed, unexploded explosives in range with a clear path, or on the centre, take
            // part in the chain.
            if (objects[o] != null && objects[o].explosive && objects[o].armed && !objects[o].exploded
                    && objects[o].tileY >= minY && objects[o].tileY <= maxY
                    && objects[o].tileX >= minX && objects[o].tileX <= maxX
                    && (isPathClear(y, x, objects[o].tileY, objects[o].tileX,
                            directionBetween(y, x, objects[o].tileY, objects[o].tileX))
                    || objects[o].tileX == x && objects[o].tileY == y)) {
                // `explode()` runs before the nested blast, so the nested blast sees this object
                // as exploded.
                objects[o].explode();
                // Chained blasts always use kind 4 and radius 1, so a chain knocks targets back
                // whatever the first blast kind was.
                blast(objects[o].tileY, objects[o].tileX, 1, objects[o].power, 4);
                GameMIDlet.midiPlayer.play(0, 9, 0);
                GameMIDlet.vibrate(200);
            }
        }
    }

    // gates are told whether the player or a living monster stands on them
    private static void updateBombs() {
        // The state is recomputed from scratch on every call: each object's `reverse` starts as
        // false and is set only if something stands on it now.
        for (int b = 0; b < objects.length; b++) {
            boolean reverse = false;
            if (objects[b] != null) {
                // Kind 22 counts its own tile and the cell below it (tileY + 2).
                if (objects[b].type == 22) {
                    if (player.tileX == objects[b].tileX && player.tileY == objects[b].tileY
                            || player.tileX == objects[b].tileX && player.tileY == objects[b].tileY + 2) {
                        reverse = true;
                    }
                    for (int m = 0; m < monsters.length; m++) {
                        if (monsters[m].alive && (monsters[m].tileX == objects[b].tileX && monsters[m].tileY == objects[b].tileY
                                || monsters[m].tileX == objects[b].tileX && monsters[m].tileY == objects[b].tileY + 2)) {
                            reverse = true;
                        }
                    }
                } else {
                    // Objects other than 22 and 23 are skipped and their `reverse` state is left
                    // unchanged.
                    if (objects[b].type != 23) {
                        continue;
                    }
                    // Kind 23 counts its own tile and the cell to its left (tileX - 2).
                    if (player.tileX == objects[b].tileX && player.tileY == objects[b].tileY
                            || player.tileX == objects[b].tileX - 2 && player.tileY == objects[b].tileY) {
                        reverse = true;
                    }
                    for (int m = 0; m < monsters.length; m++) {
                        if (monsters[m].alive && (monsters[m].tileX == objects[b].tileX && monsters[m].tileY == objects[b].tileY
                                || monsters[m].tileX == objects[b].tileX - 2 && monsters[m].tileY == objects[b].tileY)) {
                            reverse = true;
                        }
                    }
                }
                // `setReverse` is called for every kind 22 and kind 23 object, including with
                // false, so leaving the tile clears the state.
                objects[b].setReverse(reverse);
            }
        }
    }

    /**
     * Returns true when the board should act, either through a scheme mode or because the player
     * stands in the current trigger rectangle. The first entry of row 0 of `schemes` is read as a
     * mode (1, 2 or 3); 0 means no mode.
     */
    public final boolean isOverObject() {
        if (schemes[0][0] != 0) {
            boolean cleared = true;
            switch (schemes[0][0]) {
            // Mode 1: if any monster has `search` set, this returns false with `nextBoard` set to
            // 4, so the rectangle test is skipped.
            case 1:
                for (int m = 0; m < monsters.length; m++) {
                    if (monsters[m].search) {
                        nextBoard = 4;
                        return false;
                    }
                }
                break;
            // Mode 2 finishes when every monster is dead. With `counter` at 16 or 17, the death of
            // monster 0 alone is enough.
            case 2:
                for (int m = 0; m < monsters.length; m++) {
                    if (monsters[m].alive) {
                        cleared = false;
                    }
                }
                // This override makes `cleared` true even when other monsters are still alive.
                if (counter == 16 && !monsters[0].alive) {
                    cleared = true;
                }
                if (counter == 17 && !monsters[0].alive) {
                    cleared = true;
                }
                if (cleared) {
                    nextBoard = 3;
                    actionReady = true;
                    return true;
                }
                break;
            // Mode 3 finishes when every monster is dead. The current rectangle and the next one
            // shrink to the player's tile, the mode is cleared, and `nextBoard` becomes 23. This
            // needs `currentScheme + 1` to be a valid row.
            case 3:
                for (int m = 0; m < monsters.length; m++) {
                    if (monsters[m].alive) {
                        cleared = false;
                    }
                }
                if (cleared) {
                    schemes[currentScheme][0] = player.tileY;
                    schemes[currentScheme][1] = player.tileX;
                    schemes[currentScheme][2] = player.tileY;
                    schemes[currentScheme][3] = player.tileX;
                    schemes[currentScheme + 1][0] = player.tileY;
                    schemes[currentScheme + 1][1] = player.tileX;
                    schemes[currentScheme + 1][2] = player.tileY;
                    schemes[currentScheme + 1][3] = player.tileX;
                    // Clearing the mode makes later calls use only the rectangle test below.
                    schemes[0][0] = 0;
                    nextBoard = 23;
                    return true;
                }
                break;
            }
        }
        // Rectangle bounds are inclusive, and the length check keeps `currentScheme` inside
        // `schemes`.
        if (currentScheme < schemes.length && player.tileY >= schemes[currentScheme][0]
                && player.tileX >= schemes[currentScheme][1]
                && player.tileY <= schemes[currentScheme][2] && player.tileX <= schemes[currentScheme][3]) {
            actionReady = true;
            return true;
        }
        return false;
    }
}
