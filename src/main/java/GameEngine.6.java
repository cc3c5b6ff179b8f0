/*
 * Maintains the scrolling view of a tile map and answers grid questions for the level held in
 * shared static state: the map layers, the player, the actors and the bombs. updateViewport2 first
 * runs steerPlayer, which may raise or lower every positive blockLayer value through adjustTrail.
 * It then redraws only the buffer cells that scrolling exposed and works out where the view wraps
 * inside the buffer. isLineClear walks a stepped line across wall bits in paletteData;
 * isDirectionClear, traceCorridor and findOpenExits build on it for sight and movement choices.
 * updateMonsters, updateVisibility and notifyMonsters use those checks to drive the actors and
 * bombs, sharing alarmLevel and alarmTimer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Every map layer, actor list and bomb list is static, so the static helpers below all act on the
 * one level currently loaded.
 */
public final class GameEngine implements GameConstants {

    private final byte[][][] tileData;

    private final byte[][] cells;
    private final int[][][] frameIndexes;
    private final int[] bonusTable;
    private Vector entities;
    private String floatText;
    private final int[][][] frameScripts;
    public static javax.microedition.lcdui.Image tileImage = null;
    public static Painter currentScreen = null;

    public static Bomber player;
    public static short scrollX = 0;
    public static short scrollY = 0;
    /**
     * Whole 20-pixel cells across the screen plus two spare ones, so a partly scrolled view still
     * has cells on both sides; a 240-pixel-wide screen would give 14 columns and a 280-pixel
     * buffer.
     */
    public static final int visibleCols = ((GameEngine) null).screenWidth / 20 + 2;
    public static final int visibleRows = ((GameEngine) null).screenHeight / 20 + 2;
    public static final int mapWidthPx = ((GameEngine) null).visibleCols * 20;
    public static final int VIEW_HEIGHT = ((GameEngine) null).visibleRows * 20;
    /**
     * cameraPadX is the buffer x where the view's left edge falls, and drawOffsetX is the width
     * from there to the buffer's right edge; the Y pair does the same vertically.
     */
    private int cameraPadX;
    private int cameraPadY;
    private int drawOffsetX;
    private int drawOffsetY;
    /**
     * Holds the first map column stored in the buffer; adjustTrail compares against it to decide
     * whether a changed cell is on screen.
     */
    private short elapsedTicks;
    /**
     * First map row stored in the buffer, paired with elapsedTicks.
     */
    private short firstRow;

    private short cachedRow;
    private boolean enabled;

    public static int keyCount = 0;
    public static int deathCount = 0;
    public static byte[][] blockLayer = (byte[][]) null;
    public static byte[][] itemLayer = (byte[][]) null;
    public static byte[][] paletteData = (byte[][]) null;
    /**
     * Records the mode that adjustTrail applied last: true after raising, false after lowering.
     */
    private static boolean insideMode = false;
    public static Unit[] actors;
    public static LevelObject[] bombs;

    /**
     * Set to 100 when the player stands on a cell whose itemLayer has bit 0x40; a positive value
     * makes any attack on the player also set alarmTimer.
     */
    public static int alarmLevel = 0;
    /**
     * While positive, updateMonsters sends every reachable actor in range after the player or away
     * from them.
     */
    private static int alarmTimer = 0;

    /**
     * Creates the buffer and its Painter on first use, and runs steerPlayer before any scroll
     * redraw, so cells that adjustTrail changes are redrawn against the range already buffered.
     */
    private void updateViewport2() {
        if (GameEngine.tileImage == null) {
            GameEngine.tileImage = javax.microedition.lcdui.Image.createImage(GameEngine.mapWidthPx, GameEngine.VIEW_HEIGHT);
        }
        if (GameEngine.currentScreen == null) {
            GameEngine.currentScreen = new Painter(GameEngine.tileImage.getGraphics());
        }
        this.steerPlayer();
        // tileImage wraps around as a buffer of visibleCols by visibleRows cells. Only columns and
        // rows newly exposed since the last call are redrawn, and elapsedTicks (the first column)
        // and firstRow record what the buffer holds.
        final int col = GameEngine.scrollX / 20;
        final int row = GameEngine.scrollY / 20;
        // Scrolling left redraws columns col up to the old first column, capped at one buffer
        // width; for example an old first column 5 and a new col 3 redraw columns 3 and 4.
        // Scrolling right redraws from the old last column plus one up to the new last one, so
        // with 14 visible columns a move from 5 to 7 redraws columns 19 and 20.
        if (col != this.elapsedTicks) {
            int from;
            int to;
            if (col < this.elapsedTicks) {
                from = col;
                to = this.elapsedTicks;
                if (col + GameEngine.visibleCols < to) {
                    to = col + GameEngine.visibleCols;
                }
            }
            else {
                from = this.elapsedTicks + GameEngine.visibleCols;
                to = col + GameEngine.visibleCols;
                if (col < 0) {
                    from += col;
                }
            }
            while (from != to) {
                // Each new column is drawn for every buffered row at the new row, so the row pass
                // below only has to handle rows that changed.
                for (int endRow = row + GameEngine.visibleRows, y = row; y != endRow; ++y) {
                    this.drawMapCell(from, y);
                }
                ++from;
            }
            // Updated only after drawing, so the stored range always matches what the buffer
            // holds.
            this.elapsedTicks = (short)col;
        }
        // Same scheme as the column pass, but for rows, drawing across the columns that are
        // already current.
        if (row != this.firstRow) {
            int from;
            int to;
            if (row < this.firstRow) {
                from = row;
                to = this.firstRow;
                if (row + GameEngine.visibleRows < to) {
                    to = row + GameEngine.visibleRows;
                }
            }
            else {
                from = this.firstRow + GameEngine.visibleRows;
                to = row + GameEngine.visibleRows;
                if (row < 0) {
                    from += row;
                }
            }
            while (from != to) {
                for (int endCol = col + GameEngine.visibleCols, x = col; x != endCol; ++x) {
                    this.drawMapCell(x, from);
                }
                ++from;
            }
            this.firstRow = (short)row;
        }
        // The scroll offset is reduced modulo the buffer size to find where the view starts in the
        // wrapped buffer; with a 280-pixel buffer and scrollX 300, cameraPadX is 20 and
        // drawOffsetX 260. A negative column adds the buffer width instead.
        this.cameraPadX = ((col < 0) ? (GameEngine.mapWidthPx + GameEngine.scrollX) : (GameEngine.scrollX % GameEngine.mapWidthPx));
        this.drawOffsetX = GameEngine.mapWidthPx - this.cameraPadX;
        this.cameraPadY = ((row < 0) ? (GameEngine.VIEW_HEIGHT + GameEngine.scrollY) : (GameEngine.scrollY % GameEngine.VIEW_HEIGHT));
        this.drawOffsetY = GameEngine.VIEW_HEIGHT - this.cameraPadY;
    }

    /**
     * Drops the buffer and its Painter; the next updateViewport2 call creates new ones.
     */
    public static void releaseImages() {
        GameEngine.currentScreen = null;
        GameEngine.tileImage = null;
    }

    /**
     * The player takes up the 2x2 block of cells at columns gridX-1..gridX and rows
     * gridY..gridY+1. A target is taken, and every positive block value raised, only while no
     * target is held and the player's cell or the one to its left is not -1. Values are lowered
     * again, and the target dropped, once all four cells read -1.
     */
    private void steerPlayer() {
        if (!GameEngine.player.hasTarget) {
            if (GameEngine.blockLayer[GameEngine.player.gridX][GameEngine.player.gridY] != -1) {
                this.adjustTrail(true);
                GameEngine.player.setTargetPoint(GameEngine.player.gridX, GameEngine.player.gridY);
            }
            else if (GameEngine.player.gridX - 1 > 0 && GameEngine.blockLayer[GameEngine.player.gridX - 1][GameEngine.player.gridY] != -1) {
                this.adjustTrail(true);
                GameEngine.player.setTargetPoint(GameEngine.player.gridX - 1, GameEngine.player.gridY);
            }
        }
        if (GameEngine.player.hasTarget && GameEngine.blockLayer[GameEngine.player.gridX][GameEngine.player.gridY] == -1 && GameEngine.blockLayer[GameEngine.player.gridX - 1][GameEngine.player.gridY] == -1 && GameEngine.blockLayer[GameEngine.player.gridX - 1][GameEngine.player.gridY + 1] == -1 && GameEngine.blockLayer[GameEngine.player.gridX][GameEngine.player.gridY + 1] == -1) {
            this.adjustTrail(false);
            GameEngine.player.hasTarget = false;
        }
    }

    /**
     * Adds or subtracts 1 from every positive blockLayer entry and leaves zero and negative
     * entries unchanged. Because of the byte cast, 127 plus 1 becomes -128, and that value is not
     * lowered later. Changed cells inside the buffered range are redrawn at once.
     */
    private void adjustTrail(final boolean densityMode) {
        for (int i = 0; i < GameEngine.blockLayer.length; ++i) {
            for (int j = 0; j < GameEngine.blockLayer[i].length; ++j) {
                if (GameEngine.blockLayer[i][j] > 0) {
                    if (densityMode) {
                        final byte[] line = GameEngine.blockLayer[i];
                        final int index = j;
                        final byte value = (byte)(line[index] + 1);
                        line[index] = value;
                    }
                    else {
                        final byte[] line = GameEngine.blockLayer[i];
                        final int index = j;
                        final byte value = (byte)(line[index] - 1);
                        line[index] = value;
                    }
                    // Here the first index is tested against the buffered rows and the second
                    // against the buffered columns, and drawMapCell receives them as (j, i).
                    if (j >= this.elapsedTicks && j < this.elapsedTicks + GameEngine.visibleCols && i >= this.firstRow && i < this.firstRow + GameEngine.visibleRows) {
                        this.drawMapCell(j, i);
                    }
                }
            }
        }
        GameEngine.insideMode = densityMode;
    }

    /**
     * Returns a single bit for the larger axis of the offset: 4 for positive x, 1 for negative x,
     * 8 for positive y and 2 for negative y. For example dx 3 and dy -5 give 2. Equal non-negative
     * offsets give 8, and equal offsets in the same place give a random power of two chosen with
     * GameScreen.randomInt.
     */
    public static int directionBetween(final int sourceX, final int sourceY, final int targetX, final int targetY) {
        final int x = targetX - sourceX;
        final int y = targetY - sourceY;
        if (x == 0 && y == 0) {
            return 1 << GameScreen.randomInt(0, 3);
        }
        if (x >= 0) {
            if (y >= 0) {
                if (x > y) {
                    return 4;
                }
                return 8;
            }
            else {
                if (-y > x) {
                    return 2;
                }
                return 4;
            }
        }
        else if (y >= 0) {
            if (-x > y) {
                return 1;
            }
            return 8;
        }
        else {
            if (-x > -y) {
                return 1;
            }
            return 2;
        }
    }

    /**
     * Works like directionBetween, but when the absolute offsets differ by no more than gridSize
     * it returns two bits ORed together: 12 is 4|8, 6 is 4|2, 9 is 1|8 and 3 is 1|2. With gridSize
     * 1, (5,4) gives 12 while (5,2) gives 4. A zero x gives 8 or 2, so (0,0) yields 2.
     */
    public static int directionWithTolerance(final int sourceX, final int sourceY, final int targetX, final int targetY, final int gridSize) {
        final int x = targetX - sourceX;
        final int y = targetY - sourceY;
        if (x > 0) {
            if (y > 0) {
                if (x >= y - gridSize && x <= y + gridSize) {
                    return 12;
                }
                if (x > y) {
                    return 4;
                }
                return 8;
            }
            else if (y < 0) {
                if (-x >= y - gridSize && -x <= y + gridSize) {
                    return 6;
                }
                if (-y > x) {
                    return 2;
                }
                return 4;
            }
            else {
                return 4;
            }
        }
        else if (x < 0) {
            if (y > 0) {
                if (-x >= y - gridSize && -x <= y + gridSize) {
                    return 9;
                }
                if (-x > y) {
                    return 1;
                }
                return 8;
            }
            else if (y < 0) {
                if (-x >= -y - gridSize && -x <= -y + gridSize) {
                    return 3;
                }
                if (-x > -y) {
                    return 1;
                }
                return 2;
            }
            else {
                return 1;
            }
        }
        else {
            if (y > 0) {
                return 8;
            }
            return 2;
        }
    }

    private static int signOf(final int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    // Walks the line like isLineClear and records every cell at an even offset from the source
    // that it reaches before hitting a wall.
    private static void traceCorridor(final int sourceX, final int sourceY, int targetX, int targetY, final int[] candidates) {
        // candidates holds (col,row) pairs, with -1 marking a free slot; new cells go into the
        // first free pair and cells already listed are skipped.
        int col = sourceX;
        int row = sourceY;
        final int dr = targetY - sourceY;
        final int dc = targetX - sourceX;
        final int absRows = Math.abs(dr);
        final int absCols = Math.abs(dc);
        final int rowSign = signOf(dr);
        final int colSign = signOf(dc);
        // On an exact diagonal, both ends shift one column left when heading toward lower columns
        // and one row down when heading toward higher rows, so the span stays diagonal;
        // isLineClear applies the same shift.
        if (absRows == absCols) {
            if (colSign < 0) {
                --col;
                --targetX;
            }
            if (rowSign > 0) {
                ++row;
                ++targetY;
            }
        }
        int lastCol = col;
        int lastRow = row;
        final int spanRows = Math.abs(targetY - row);
        final int spanCols = Math.abs(targetX - col);
        final int rowStep = signOf(targetY - row);
        final int colStep = signOf(targetX - col);
        // The error terms start at half the span, so minor-axis steps fall at rounded points. For
        // 4 rows and 2 columns, the row error goes 2, 4, 2, 4, 2, and the column advances on the
        // first and third steps.
        int colError = spanCols >> 1;
        int rowError = spanRows >> 1;
        while (col != targetX || row != targetY) {
            if (spanRows >= spanCols) {
                rowError += spanCols;
                if (rowError >= spanRows) {
                    rowError -= spanRows;
                    col += colStep;
                }
                row += rowStep;
            }
            else {
                colError += spanRows;
                if (colError >= spanCols) {
                    colError -= spanCols;
                    row += rowStep;
                }
                col += colStep;
            }
            // On a diagonal step, lastCol is held back until the row check, so the row crossing is
            // tested from the old column and the column crossing from the old row.
            final boolean diagonalStep = row != lastRow && col != lastCol;
            if (col != lastCol) {
                if (colStep < 0) {
                    // Uses the same wall rules and limits as isLineClear, but reaching a wall just
                    // ends the trace, and the cells already recorded stay.
                    if (col + 1 >= GameEngine.deathCount || (GameEngine.paletteData[col + 1][lastRow] & 0x1) != 0x0 || (GameEngine.paletteData[col][row] & 0x4) != 0x0) {
                        return;
                    }
                }
                else if (colStep > 0 && (col - 1 < 0 || (GameEngine.paletteData[col - 1][lastRow] & 0x4) != 0x0 || (GameEngine.paletteData[col][row] & 0x1) != 0x0)) {
                    return;
                }
                if (!diagonalStep) {
                    lastCol = col;
                }
            }
            if (row != lastRow) {
                if (rowStep < 0) {
                    if (row + 1 >= GameEngine.keyCount || (GameEngine.paletteData[lastCol][row + 1] & 0x2) != 0x0 || (GameEngine.paletteData[col][row] & 0x8) != 0x0) {
                        return;
                    }
                }
                else if (rowStep > 0 && (row - 1 < 0 || (GameEngine.paletteData[lastCol][row - 1] & 0x8) != 0x0 || (GameEngine.paletteData[col][row] & 0x2) != 0x0)) {
                    return;
                }
                lastRow = row;
                if (diagonalStep) {
                    lastCol = col;
                }
            }
            int candidateRow = row;
            int candidateCol = col;
            boolean aligned = false;
            // When the reached cell is at an odd offset, the first of three neighbors with even
            // offsets is used instead: the row above, the row above and one column right, then one
            // column right. From source (10,10), reaching (11,10) records (12,10).
            if (((row - sourceY) & 0x1) != 0x0 || ((col - sourceX) & 0x1) != 0x0) {
                if (((row - 1 - sourceY) & 0x1) == 0x0 && ((col - sourceX) & 0x1) == 0x0) {
                    --candidateRow;
                    aligned = true;
                }
                else if (((row - 1 - sourceY) & 0x1) == 0x0 && ((col + 1 - sourceX) & 0x1) == 0x0) {
                    --candidateRow;
                    ++candidateCol;
                    aligned = true;
                }
                else if (((row - sourceY) & 0x1) == 0x0 && ((col + 1 - sourceX) & 0x1) == 0x0) {
                    ++candidateCol;
                    aligned = true;
                }
            }
            else {
                aligned = true;
            }
            // The source cell itself is never recorded, and when every slot is full and no match
            // is found the cell is dropped.
            if (aligned && (candidateRow != sourceY || candidateCol != sourceX)) {
                for (int j = 0; j < candidates.length; j += 2) {
                    if (candidates[j] == -1) {
                        candidates[j] = candidateCol;
                        candidates[j + 1] = candidateRow;
                        break;
                    }
                    if (candidates[j] == candidateCol && candidates[j + 1] == candidateRow) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Succeeds only when the target lies in the quarter that direction faces, meaning the sign on
     * the larger axis matches; diagonals belong to two directions. Any other value, such as 12,
     * and a target equal to the source, return false.
     */
    public static boolean isDirectionClear(final int sourceX, final int sourceY, final int targetX, final int targetY, final int direction) {
        final int dy = targetY - sourceY;
        final int dx = targetX - sourceX;
        final int absY = Math.abs(dy);
        final int absX = Math.abs(dx);
        if (absY == absX) {
            switch (direction) {
                case 4: {
                    if (dx > 0 && absY <= absX) {
                        return isLineClear(sourceX, sourceY, targetX, targetY);
                    }
                    break;
                }
                case 8: {
                    if (dy > 0 && absX <= absY) {
                        return isLineClear(sourceX, sourceY, targetX, targetY);
                    }
                    break;
                }
                case 2: {
                    if (dy < 0 && absX <= absY) {
                        return isLineClear(sourceX, sourceY, targetX, targetY);
                    }
                    break;
                }
                case 1: {
                    if (dx < 0 && absY <= absX) {
                        return isLineClear(sourceX, sourceY, targetX, targetY);
                    }
                    break;
                }
            }
        }
        else {
            // Off the diagonal, two parallel lines one cell apart are tried, and either one being
            // clear is enough. For direction 4 from (0,0) to (5,2), the lines (0,0)-(4,2) and
            // (0,1)-(4,3) are tested.
            switch (direction) {
                case 4: {
                    if (dx > 0 && absY <= absX) {
                        return isLineClear(sourceX, sourceY, targetX - 1, targetY) || isLineClear(sourceX, sourceY + 1, targetX - 1, targetY + 1);
                    }
                    break;
                }
                case 8: {
                    if (dy > 0 && absX <= absY) {
                        return isLineClear(sourceX, sourceY + 1, targetX, targetY) || isLineClear(sourceX - 1, sourceY + 1, targetX - 1, targetY);
                    }
                    break;
                }
                case 2: {
                    if (dy < 0 && absX <= absY) {
                        return isLineClear(sourceX, sourceY, targetX, targetY) || isLineClear(sourceX - 1, sourceY, targetX - 1, targetY);
                    }
                    break;
                }
                case 1: {
                    if (dx < 0 && absY <= absX) {
                        return isLineClear(sourceX - 1, sourceY, targetX, targetY) || isLineClear(sourceX - 1, sourceY + 1, targetX, targetY + 1);
                    }
                    break;
                }
            }
        }
        return false;
    }

    // Steps along the line between the two cells; wall bits in paletteData block the way.
    public static boolean isLineClear(final int sourceX, final int sourceY, int targetX, int targetY) {
        // Returns true once the walk reaches the target without a blocked crossing, so a target
        // equal to the source is always clear.
        int col = sourceX;
        int row = sourceY;
        final int dr = targetY - sourceY;
        final int dc = targetX - sourceX;
        final int absRows = Math.abs(dr);
        final int absCols = Math.abs(dc);
        final int rowSign = signOf(dr);
        final int colSign = signOf(dc);
        if (absRows == absCols) {
            if (colSign < 0) {
                --col;
                --targetX;
            }
            if (rowSign > 0) {
                ++row;
                ++targetY;
            }
        }
        int lastCol = col;
        int lastRow = row;
        final int spanRows = Math.abs(targetY - row);
        final int spanCols = Math.abs(targetX - col);
        final int rowStep = signOf(targetY - row);
        final int colStep = signOf(targetX - col);
        int colError = spanCols >> 1;
        int rowError = spanRows >> 1;
        while (col != targetX || row != targetY) {
            if (spanRows >= spanCols) {
                rowError += spanCols;
                if (rowError >= spanRows) {
                    rowError -= spanRows;
                    col += colStep;
                }
                row += rowStep;
            }
            else {
                colError += spanRows;
                if (colError >= spanCols) {
                    colError -= spanCols;
                    row += rowStep;
                }
                col += colStep;
            }
            final boolean diagonalStep = row != lastRow && col != lastCol;
            // Entering a higher column is blocked by bit 0x4 of the cell left behind or bit 0x1 of
            // the new cell, and a lower column by the opposite pair. deathCount acts as the column
            // limit for col + 1.
            if (col != lastCol) {
                if (colStep < 0) {
                    if (col + 1 >= GameEngine.deathCount || (GameEngine.paletteData[col + 1][lastRow] & 0x1) != 0x0 || (GameEngine.paletteData[col][row] & 0x4) != 0x0) {
                        return false;
                    }
                }
                else if (colStep > 0 && (col - 1 < 0 || (GameEngine.paletteData[col - 1][lastRow] & 0x4) != 0x0 || (GameEngine.paletteData[col][row] & 0x1) != 0x0)) {
                    return false;
                }
                if (!diagonalStep) {
                    lastCol = col;
                }
            }
            // Rows follow the same rule with bits 0x8 (higher-row side) and 0x2 (lower-row side),
            // and keyCount acts as the row limit.
            if (row != lastRow) {
                if (rowStep < 0) {
                    if (row + 1 >= GameEngine.keyCount || (GameEngine.paletteData[lastCol][row + 1] & 0x2) != 0x0 || (GameEngine.paletteData[col][row] & 0x8) != 0x0) {
                        return false;
                    }
                }
                else if (rowStep > 0 && (row - 1 < 0 || (GameEngine.paletteData[lastCol][row - 1] & 0x8) != 0x0 || (GameEngine.paletteData[col][row] & 0x2) != 0x0)) {
                    return false;
                }
                lastRow = row;
                if (diagonalStep) {
                    lastCol = col;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing when dirs is null. Otherwise it clears candidates to -1 and traces corridors
     * two cells out along dirs[3], dirs[0] and dirs[6]. It then appends the points two cells out
     * along dirs[1], dirs[2], dirs[4] and dirs[5] that isDirectionClear accepts for the given
     * facing.
     */
    public static void findOpenExits(final int[][] dirs, final int[] candidates, final int sourceX, final int sourceY, final int direction) {
        if (dirs != null) {
            for (int i = 0; i < candidates.length; ++i) {
                candidates[i] = -1;
            }
            traceCorridor(sourceX, sourceY, sourceX + dirs[3][0] * 2, sourceY + dirs[3][1] * 2, candidates);
            traceCorridor(sourceX, sourceY, sourceX + dirs[0][0] * 2, sourceY + dirs[0][1] * 2, candidates);
            traceCorridor(sourceX, sourceY, sourceX + dirs[6][0] * 2, sourceY + dirs[6][1] * 2, candidates);
            // traceCorridor fills whole pairs from the start, so the first -1 is at an even index;
            // the scan has to find a free slot there before anything is appended.
            int next = 0;
            while (candidates[next] != -1) {
                ++next;
            }
            if (isDirectionClear(sourceX, sourceY, sourceX + dirs[1][0] * 2, sourceY + dirs[1][1] * 2, direction)) {
                candidates[next] = sourceX + dirs[1][0] * 2;
                candidates[next + 1] = sourceY + dirs[1][1] * 2;
                next += 2;
            }
            if (isDirectionClear(sourceX, sourceY, sourceX + dirs[2][0] * 2, sourceY + dirs[2][1] * 2, direction)) {
                candidates[next] = sourceX + dirs[2][0] * 2;
                candidates[next + 1] = sourceY + dirs[2][1] * 2;
                next += 2;
            }
            if (isDirectionClear(sourceX, sourceY, sourceX + dirs[4][0] * 2, sourceY + dirs[4][1] * 2, direction)) {
                candidates[next] = sourceX + dirs[4][0] * 2;
                candidates[next + 1] = sourceY + dirs[4][1] * 2;
                next += 2;
            }
            if (isDirectionClear(sourceX, sourceY, sourceX + dirs[5][0] * 2, sourceY + dirs[5][1] * 2, direction)) {
                candidates[next] = sourceX + dirs[5][0] * 2;
                candidates[next + 1] = sourceY + dirs[5][1] * 2;
            }
        }
    }

    /**
     * Each living actor within range steps of the source, by Manhattan distance, is sent toward
     * the target. Actors already chasing are passed over unless bypassException is set.
     */
    public static void notifyMonsters(final int sourceX, final int sourceY, final int targetX, final int targetY, final int range, final boolean bypassException) {
        for (int i = 0; i < GameEngine.actors.length; ++i) {
            if (GameEngine.actors[i].alive && manhattanDistance(sourceX, sourceY, GameEngine.actors[i].tileCol, GameEngine.actors[i].tileRow) <= range && (bypassException || !GameEngine.actors[i].chasingPlayer)) {
                GameEngine.actors[i].requestChase(targetX, targetY);
            }
        }
    }

    /**
     * Only living actors within 8 steps of the player, whose command is not 0, 3 or 4, act here.
     * The return value reports whether any of them attacked.
     */
    public static boolean updateMonsters() {
        boolean attacked = false;
        for (int i = 0; i < GameEngine.actors.length; ++i) {
            if (GameEngine.actors[i].alive && GameEngine.actors[i].command != 3 && GameEngine.actors[i].command != 4 && GameEngine.actors[i].command != 0 && manhattanDistance(GameEngine.player.gridX, GameEngine.player.gridY, GameEngine.actors[i].tileCol, GameEngine.actors[i].tileRow) <= 8) {
                // Kept from before the attack call, so an actor that starts chasing during this
                // update can be spotted, and that marks player.shotFired.
                final boolean chasingPlayer = GameEngine.actors[i].chasingPlayer;
                if (GameEngine.actors[i].attackPlayerIfReachable()) {
                    attacked = true;
                    // An attack by unit type 9 starts the fade and sends every actor within 12
                    // steps of that unit toward the player, even those already chasing; other
                    // attacks restart alarmTimer only while alarmLevel is positive.
                    if (GameEngine.actors[i].unitType == 9) {
                        setFading(true);
                        notifyMonsters(GameEngine.actors[i].tileCol, GameEngine.actors[i].tileRow, GameEngine.player.gridX, GameEngine.player.gridY, 12, true);
                    }
                    else if (GameEngine.alarmLevel > 0) {
                        GameEngine.alarmTimer = 100;
                    }
                }
                if (!chasingPlayer && GameEngine.actors[i].chasingPlayer) {
                    GameEngine.player.shotFired = true;
                }
                if (GameEngine.alarmTimer > 0) {
                    // The reaction is skipped when slot 15 is found and holds a value other than
                    // -1, or while Bomber.state is 3 or 7.
                    final int slot = GameEngine.player.findSlot(15);
                    final int slotValue = (slot != -1) ? GameEngine.player.inventory[slot] : -1;
                    if (slotValue == -1) {
                        if (Bomber.state != 3 && Bomber.state != 7) {
                            if (GameEngine.actors[i].isReachable(GameEngine.player.gridX, GameEngine.player.gridY)) {
                                if (GameEngine.actors[i].chasingPlayer) {
                                    GameEngine.actors[i].requestChase(GameEngine.player.gridX, GameEngine.player.gridY);
                                }
                                else {
                                    GameEngine.actors[i].requestFlee(GameEngine.player.gridX, GameEngine.player.gridY);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Standing on an itemLayer cell with bit 0x40, outside Bomber.state 5 and 3, raises both
        // alarm values to 100 and calls every actor within 12 steps.
        if ((GameEngine.itemLayer[GameEngine.player.gridX][GameEngine.player.gridY] & 0x40) == 0x40 && Bomber.state != 5 && Bomber.state != 3) {
            GameEngine.alarmLevel = 100;
            GameEngine.alarmTimer = 100;
            notifyMonsters(GameEngine.player.gridX, GameEngine.player.gridY, GameEngine.player.gridX, GameEngine.player.gridY, 12, true);
        }
        // After any attack, the item found by findSlot(11) is cleared from the player.
        if (attacked && GameEngine.player.findSlot(11) != -1) {
            GameEngine.player.clearSlot(GameEngine.player.findSlot(11));
        }
        return attacked;
    }

    /**
     * Every living actor that can reach the noise is sent away from it, unless the player's slot
     * 15 holds a value; the slot lookup gives the same answer for every actor.
     */
    private static void alertFromNoise(final int targetX, final int targetY) {
        for (int i = 0; i < GameEngine.actors.length; ++i) {
            if (GameEngine.actors[i].alive) {
                final int slot = GameEngine.player.findSlot(15);
                final int slotValue = (slot != -1) ? GameEngine.player.inventory[slot] : -1;
                if (slotValue == -1 && GameEngine.actors[i].isReachable(targetX, targetY)) {
                    System.out.println("set Caution from sound/knock");
                    GameEngine.actors[i].requestFlee(targetX, targetY);
                }
            }
        }
    }

    /**
     * Marks each living actor as selectionLocked when it is within viewRadius and in line along
     * the player's facing, and clears the flag otherwise. Floating bombs use a fixed range of 10
     * and set active in the same way. Returns true if anything was seen.
     */
    public static boolean updateVisibility(final int viewRadius) {
        boolean seen = false;
        for (int i = 0; i < GameEngine.actors.length; ++i) {
            if (GameEngine.actors[i].alive) {
                if (manhattanDistance(GameEngine.player.gridX, GameEngine.player.gridY, GameEngine.actors[i].tileCol, GameEngine.actors[i].tileRow) <= viewRadius && isDirectionClear(GameEngine.player.gridX, GameEngine.player.gridY, GameEngine.actors[i].tileCol, GameEngine.actors[i].tileRow, GameEngine.player.direction)) {
                    GameEngine.actors[i].selectionLocked = true;
                    seen = true;
                }
                else {
                    GameEngine.actors[i].selectionLocked = false;
                }
            }
        }
        for (int j = 0; j < GameEngine.bombs.length; ++j) {
            if (GameEngine.bombs[j] != null && GameEngine.bombs[j].floating) {
                // The bomb's row is passed as the x coordinate and its col as the y coordinate, in
                // both the distance and the line check.
                if (manhattanDistance(GameEngine.player.gridX, GameEngine.player.gridY, GameEngine.bombs[j].row, GameEngine.bombs[j].col) <= 10 && isDirectionClear(GameEngine.player.gridX, GameEngine.player.gridY, GameEngine.bombs[j].row, GameEngine.bombs[j].col, GameEngine.player.direction)) {
                    GameEngine.bombs[j].active = true;
                    seen = true;
                }
                else {
                    GameEngine.bombs[j].active = false;
                }
            }
        }
        return seen;
    }

    /**
     * Sum of the absolute axis differences; (1,2) and (4,0) are 5 apart.
     */
    public static int manhattanDistance(final int x1, final int y1, final int x2, final int y2) {
        return Math.abs(y1 - y2) + Math.abs(x1 - x2);
    }
}
