import java.util.Vector;

import javax.microedition.lcdui.Image;

// In-game scene: map layers, actors and the overlays drawn on top of them.
public final class GameEngine implements GameConstants {

    private Vector entities;
    private String floatText;
    private final int[][][] gridTable = null;
    public static Bomber player;
    public static short scrollX = 0;
    public static short scrollY = 0;
    public static short lastKeyCode = 0;
    public static short mapHeightPx = 0;
    /**
     * Viewport width in pixels; draw uses it, with lastKeyCode and mapHeightPx as the origin, for
     * most setClip calls.
     */
    private static short screenWidth = 176;
    private static short screenHeight = 220;
    /**
     * Static fields are read through the cast expression, so no instance is needed; with the
     * 176x220 viewport this gives 176/20+2 = 10 columns and 220/20+2 = 13 rows of 20-pixel tiles.
     */
    public static final int visibleCols = ((GameEngine) null).screenWidth / 20 + 2;
    public static final int visibleRows = ((GameEngine) null).screenHeight / 20 + 2;
    public static Image tileImage = null;
    private int cameraPadX;
    private int cameraPadY;
    private int drawOffsetX;
    private int drawOffsetY;
    private short elapsedTicks;
    private short firstRow;
    private short[][] collisionGrid;
    public static boolean isBusy = false;
    private static int animTick = 0;
    public static int enemyCount = 0;
    public static int keyCount = 0;
    public static int deathCount = 0;
    /**
     * Indexed [row][col] and bounded in draw by deathCount rows and keyCount columns; -1 marks an
     * empty cell, and the overlay tile pass paints only ids of 20 or more.
     */
    public static byte[][] backgroundTiles = (byte[][]) null;
    /**
     * Read together with blockLayer as a [row][col] grid in which -1 means an open cell; the
     * marker, box and player-icon tests all check it this way.
     */
    public static byte[][] appUrlBytes = (byte[][]) null;
    public static byte[][] blockLayer = (byte[][]) null;
    public static byte[][] itemLayer = (byte[][]) null;
    public static byte[][] animData = (byte[][]) null;
    private static boolean insideMode = false;
    public static boolean actionReady = false;
    /**
     * draw reads every slot without a null check, so each entry must be set while the scene is
     * shown.
     */
    public static Unit[] actors;
    /**
     * Slot 0, when non-null, is inserted into the depth-ordered draw queue on every frame.
     */
    public static LevelObject[] bombs;
    /**
     * cursorY, animPhase, attackRange and attackTimer bound the inclusive row and column range of
     * the overlay tile pass in draw.
     */
    private int cursorY;
    private int attackRange;
    private int animPhase;
    private int attackTimer;
    private int hitCount;
    private int invulnTimer;
    /**
     * ammo, fireDelay, hitCount and invulnTimer serve as the left, right, top and bottom pixel
     * bounds that actors must fall within to get markers or selection rings.
     */
    private int ammo;
    private int fireDelay;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private int drawStartX;
    private int drawStartY;
    /**
     * Phase for the bobbing icon above the player; draw folds it modulo 16 into a 0 to 4 pixel
     * lift.
     */
    private int anchorX;
    public int animPhase2;
    /**
     * Kept in ascending depth order by insertSorted; draw walks it twice, first for drawOverlay
     * and then for draw, so deeper actors paint over shallower ones.
     */
    private Vector drawQueue;
    /**
     * insertSorted treats this as the depth at the front of the queue: any actor at or below it
     * goes straight to index 0 and lowers it.
     */
    private int attackCooldown;
    private int subState;
    /**
     * Chooses the overlays draw adds: 11 target ring, 12 path markers, 13 or 22 grid boxes, 14
     * direction arrows, 22 reachable tiles, 26 dialog text, 7 touch enabling.
     */
    public int state;
    /**
     * When this is 27, draw paints only the HUD and skips the map.
     */
    private int nextState;
    private Vector activeSprites;
    private ItemMenuScreen hud;
    private boolean hudDirty;
    public static int alarmLevel = 0;
    /**
     * Target value that alarmLevel moves toward by one unit per drawn frame.
     */
    private static int alarmTimer = 0;
    private int bossPhase;
    private String message;
    /**
     * lightLevel and exitOffset give the world position of sprite 34, drawn when enemyCount is 12
     * and state is 28.
     */
    private int lightLevel;
    private int exitOffset;
    private boolean hidden;
    /**
     * Flattened (row, col) pairs; a pair whose row is -1 draws nothing.
     */
    private int[] keyStates;
    private int pathStep;
    private boolean confirmed;
    private int bonusCount;
    private int killCount;
    private static int bonusStars = 0;
    private int flashTimer;
    /**
     * Frame counter for floatText: the text rises one pixel per frame and stops once this reaches
     * 40.
     */
    private int eventIndex;

    // Releases map data and entities.
    public final void reset() {
        // hud.clearItems and player.owner.release dereference hud and player, so they run before
        // those fields are nulled; actors and bombs must be non-null here or their length reads
        // throw NullPointerException.
        this.hud.clearItems();
        this.entities = null;
        player.owner.release();
        this.hud = null;
        this.drawQueue = null;
        backgroundTiles = (byte[][]) null;
        appUrlBytes = (byte[][]) null;
        blockLayer = (byte[][]) null;
        itemLayer = (byte[][]) null;
        animData = (byte[][]) null;
        player = null;
        this.activeSprites = null;
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }
        actors = null;
        for (int i = 0; i < bombs.length; ++i) {
            bombs[i] = null;
        }
        bombs = null;
        alarmLevel = 0;
        alarmTimer = 0;
        this.collisionGrid = null;
        isBusy = false;
        // Set to minus the visible grid size, which is -10 and -13 with the default viewport.
        this.elapsedTicks = (short) (-visibleCols);
        this.firstRow = (short) (-visibleRows);
        this.bonusCount = 0;
        this.killCount = 0;
        bonusStars = 0;
        this.flashTimer = 0;
        this.bossPhase = 0;
        actionReady = false;
        // With hidden set, draw returns at once until something clears the flag.
        hidden = true;
        Painter.reset();
    }

    // Renders the current gameplay frame.
    public final void draw(Painter g) {
        if (this.hidden) {
            return;
        }
        // A flagged HUD is painted before the map and the flag cleared, so this early paint
        // happens once; the HUD is painted again at the end of every frame.
        if (hudDirty) {
            this.hud.paint(g);
            hudDirty = false;
        }
        if (this.nextState == 27) {
            g.setClip(lastKeyCode, mapHeightPx, screenWidth, screenHeight);
            this.hud.paint(g);
            return;
        }
        // A negative scroll means the camera sits past the map's left or top edge, so the clip
        // starts -scroll pixels in; e.g. scrollX = -12 gives a clip at lastKeyCode+12 that is 164
        // pixels wide.
        if (scrollY < 0 && scrollX < 0) {
            g.setClip(lastKeyCode - scrollX, mapHeightPx - scrollY, screenWidth + scrollX, screenHeight + scrollY);
        } else if (scrollX < 0) {
            g.setClip(lastKeyCode - scrollX, mapHeightPx, screenWidth + scrollX, screenHeight);
        } else if (scrollY < 0) {
            g.setClip(lastKeyCode, mapHeightPx - scrollY, screenWidth, screenHeight + scrollY);
        } else {
            g.setClip(lastKeyCode, mapHeightPx, screenWidth, screenHeight);
        }
        // The same image is blitted at all four combinations of the two x offsets and two y
        // offsets, so one image covers the viewport.
        g.drawImage(tileImage, -cameraPadX, -cameraPadY);
        g.drawImage(tileImage, -cameraPadX, drawOffsetY);
        g.drawImage(tileImage, drawOffsetX, -cameraPadY);
        g.drawImage(tileImage, drawOffsetX, drawOffsetY);
        // The clip goes back to the full viewport so the band left uncovered by a negative scroll
        // can be filled black.
        g.setClip(lastKeyCode, mapHeightPx, screenWidth, screenHeight);
        if (scrollX < 0) {
            g.setColor(0);
            g.fillRect(lastKeyCode, mapHeightPx, -scrollX, screenHeight);
        }
        if (scrollY < 0) {
            g.setColor(0);
            g.fillRect(lastKeyCode, mapHeightPx, screenWidth, -scrollY);
        }
        // Only when enemyCount is 13: advances animTick and repaints tiles with id 20 or more on
        // top of the map.
        if (enemyCount == 13) {
            animTick += 10;
            if (animTick >= Integer.MAX_VALUE) {
                animTick = 0;
            }
            int tileY = this.drawStartY;
            // Screen positions start at drawStartX/drawStartY and step 20 pixels per cell; the
            // bounds test lets the row and column window hang off the map without indexing outside
            // backgroundTiles.
            for (int row = this.cursorY; row <= this.animPhase; ++row) {
                int tileX = this.drawStartX;
                for (int col = this.attackRange; col <= this.attackTimer; ++col) {
                    if (row >= 0 && col >= 0 && row < deathCount && col < keyCount && backgroundTiles[row][col] != -1 && backgroundTiles[row][col] >= 20) {
                        drawTileImage(g, backgroundTiles[row][col], tileX + offsetX, tileY + offsetY);
                    }
                    tileX += 20;
                }
                tileY += 20;
            }
        }
        // Overlays run for the queue as it stands before bombs[0] is inserted below.
        for (int i = 0; i < this.drawQueue.size(); ++i) {
            Actor actor = (Actor) this.drawQueue.elementAt(i);
            actor.drawOverlay(g);
        }
        // First box pass, drawn before the actors: each visited entry stands for a 2x2 block of
        // tiles, and length>>1<<1 rounds half the grid to an even count, e.g. length 5 gives 4, so
        // baseCol = anchorY - 4.
        if (this.state == 13 || this.state == 22 && this.subState == 13) {
            int baseCol = player.anchorY - (player.visited.length >> 1 << 1);
            int baseRow = player.anchorX - (player.visited.length >> 1 << 1);
            g.setClip(lastKeyCode, mapHeightPx, screenWidth, screenHeight);
            for (int row = 0; row < player.visited.length; ++row) {
                for (int col = 0; col < player.visited[row].length; ++col) {
                    // Entries above -2 are drawn; the color is picked in order: the player's own
                    // cell during action states 6 or 7, then the saved cell, then a -1 entry, else
                    // the default.
                    if (player.visited[row][col][0] > -2) {
                        // Map cell from grid index: e.g. row 1 with gridOffsetX 3 gives cellRow
                        // 2+3+1 = 6; columns use gridOffsetY without the extra 1.
                        int cellRow = (row << 1) + player.gridOffsetX + 1;
                        int cellCol = (col << 1) + player.gridOffsetY;
                        // offsetX and offsetY are subtracted here and added back in the rectangle
                        // calls, so the net screen position depends on the scroll alone.
                        int x = ((col << 1) + baseCol) * 20 - scrollX - offsetX;
                        int y = ((row << 1) + baseRow - 1) * 20 - scrollY - offsetY;
                        if ((Bomber.actionState == 6 || Bomber.actionState == 7) && cellRow == player.gridX && cellCol == player.gridY) {
                            g.setColor(913393);
                        } else if (cellRow == player.savedGridX && cellCol == player.savedGridY) {
                            g.setColor(16777215);
                        } else if (player.visited[row][col][0] == -1) {
                            g.setColor(4473924);
                        } else {
                            g.setColor(15659277);
                        }
                        // The lower half is drawn in this pass only when its cell is open:
                        // blockLayer is -1 or insideMode is set, and at least one of the two
                        // appUrlBytes cells is -1.
                        if ((blockLayer[cellRow][cellCol] == -1 || insideMode) && (appUrlBytes[cellRow][cellCol] == -1 || appUrlBytes[cellRow][cellCol + 1] == -1)) {
                            // k = 0 and 1 draw rectangles inset one pixel apart for a 2-pixel
                            // border; the 40x20 clip at y+20 keeps only the lower half of the
                            // 40x40 box.
                            for (int k = 0; k < 2; ++k) {
                                g.setClip(x + offsetX, y + offsetY + 20, 40, 20);
                                g.drawRect(x + offsetX + 3 + k, y + offsetY + 3 + k, 33 - 2 * k, 33 - 2 * k);
                            }
                        }
                        // The upper half tests the row above, cellRow - 1, and clips to the top 20
                        // pixels.
                        if ((blockLayer[cellRow - 1][cellCol] == -1 || insideMode) && (appUrlBytes[cellRow - 1][cellCol] == -1 || appUrlBytes[cellRow - 1][cellCol + 1] == -1)) {
                            for (int k = 0; k < 2; ++k) {
                                g.setClip(x + offsetX, y + offsetY, 40, 20);
                                g.drawRect(x + offsetX + 3 + k, y + offsetY + 3 + k, 33 - 2 * k, 33 - 2 * k);
                            }
                        }
                    }
                }
            }
        }
        g.setClip(lastKeyCode, mapHeightPx, screenWidth, screenHeight);
        // bombs[0] enters the depth-ordered queue, along with whatever enqueueNearbyTiles adds,
        // before the actor pass so that it is sorted among them.
        if (bombs[0] != null) {
            this.insertSorted(bombs[0]);
            enqueueNearbyTiles(bombs[0]);
        }
        // Queue order is ascending depth, so later elements paint over earlier ones.
        for (int i = 0; i < this.drawQueue.size(); ++i) {
            Actor actor = (Actor) this.drawQueue.elementAt(i);
            actor.draw(g);
        }
        // Second box pass, over the actors; its tests at the halves are the exact negation of the
        // first pass, so each half-box is drawn in exactly one of the two passes.
        if (this.state == 13 || this.state == 22 && this.subState == 13) {
            g.setClip(lastKeyCode, mapHeightPx, screenWidth, screenHeight);
            g.setStrokeStyle(1);
            int baseCol = player.anchorY - (player.visited.length >> 1 << 1);
            int baseRow = player.anchorX - (player.visited.length >> 1 << 1);
            for (int row = 0; row < player.visited.length; ++row) {
                for (int col = 0; col < player.visited[row].length; ++col) {
                    if (player.visited[row][col][0] > -2) {
                        int cellRow = (row << 1) + player.gridOffsetX + 1;
                        int cellCol = (col << 1) + player.gridOffsetY;
                        int x = ((col << 1) + baseCol) * 20 - scrollX - offsetX;
                        int y = ((row << 1) + baseRow - 1) * 20 - scrollY - offsetY;
                        if ((Bomber.actionState == 6 || Bomber.actionState == 7) && cellRow == player.gridX && cellCol == player.gridY) {
                            g.setColor(913393);
                        } else if (cellRow == player.savedGridX && cellCol == player.savedGridY) {
                            g.setColor(16777215);
                        } else if (player.visited[row][col][0] == -1) {
                            g.setColor(4473924);
                        } else {
                            g.setColor(15659277);
                        }
                        if (blockLayer[cellRow][cellCol] != -1 && !insideMode || appUrlBytes[cellRow][cellCol] != -1 && appUrlBytes[cellRow][cellCol + 1] != -1) {
                            for (int k = 0; k < 2; ++k) {
                                g.setClip(x + offsetX, y + offsetY + 20, 40, 20);
                                g.drawRect(x + offsetX + 3 + k, y + offsetY + 3 + k, 33 - 2 * k, 33 - 2 * k);
                            }
                        }
                        if (blockLayer[cellRow - 1][cellCol] != -1 && !insideMode || appUrlBytes[cellRow - 1][cellCol] != -1 && appUrlBytes[cellRow - 1][cellCol + 1] != -1) {
                            for (int k = 0; k < 2; ++k) {
                                g.setClip(x + offsetX, y + offsetY, 40, 20);
                                g.drawRect(x + offsetX + 3 + k, y + offsetY + 3 + k, 33 - 2 * k, 33 - 2 * k);
                            }
                        }
                    }
                }
            }
            g.setStrokeStyle(0);
        }
        // Reachable-tile markers: with enemyCount 17 the loop stops after actors[0]; otherwise
        // each alive actor whose command is not 0, 3 or 4 and whose position lies within the
        // bounds widened by its margins is shown.
        if (this.state == 22) {
            g.setClip(0, 0, 176, 220);
            g.setColor(5915624);
            g.setStrokeStyle(1);
            for (int i = 0; i < actors.length && (enemyCount != 17 || i <= 0); ++i) {
                if (actors[i].alive && actors[i].command != 3 && actors[i].command != 4 && actors[i].command != 0
                        && actors[i].pixelX >= this.ammo - actors[i].marginLeft && actors[i].pixelX <= this.fireDelay + actors[i].marginRight
                        && actors[i].pixelY >= this.hitCount - actors[i].marginTop && actors[i].pixelY <= this.invulnTimer + actors[i].marginBottom) {
                    // Pairs are (row, col); a pair gives a 9x9 marker at (col*20 - scrollX + 16,
                    // (row-1)*20 - scrollY + 16), e.g. row 5, col 3 with no scroll gives (76, 96).
                    for (int t = 0; t < actors[i].reachableTiles.length; t += 2) {
                        if (actors[i].reachableTiles[t] > -1) {
                            // Filled when the tile above is empty in both layers or the tile to
                            // the right is empty in both; otherwise only outlined.
                            if (appUrlBytes[actors[i].reachableTiles[t] - 1][actors[i].reachableTiles[t + 1]] == -1 && blockLayer[actors[i].reachableTiles[t] - 1][actors[i].reachableTiles[t + 1]] == -1 || appUrlBytes[actors[i].reachableTiles[t]][actors[i].reachableTiles[t + 1] + 1] == -1 && blockLayer[actors[i].reachableTiles[t]][actors[i].reachableTiles[t + 1] + 1] == -1) {
                                g.fillRect(actors[i].reachableTiles[t + 1] * 20 - scrollX + 20 - 4, (actors[i].reachableTiles[t] - 1) * 20 - scrollY + 20 - 4, 9, 9 );
                            } else {
                                g.drawRect(actors[i].reachableTiles[t + 1] * 20 - scrollX + 20 - 4, (actors[i].reachableTiles[t] - 1) * 20 - scrollY + 20 - 4, 9, 9 );
                            }
                        }
                    }
                }
            }
            g.setStrokeStyle(0);
        }
        // Path markers use the same placement and fill rule as the reachable tiles; the pair whose
        // index equals pathStep gets the highlight color.
        if (this.state == 12 && !this.confirmed) {
            g.setClip(0, 0, 176, 220);
            g.setStrokeStyle(1);
            for (int i = 0; i < keyStates.length; i += 2) {
                if (i == this.pathStep) {
                    g.setColor(16743936);
                } else {
                    g.setColor(16711680);
                }
                if (keyStates[i] > -1) {
                    if (appUrlBytes[keyStates[i] - 1][keyStates[i + 1]] == -1 && blockLayer[keyStates[i] - 1][keyStates[i + 1]] == -1 || appUrlBytes[keyStates[i]][keyStates[i + 1] + 1] == -1 && blockLayer[keyStates[i]][keyStates[i + 1] + 1] == -1) {
                        g.fillRect(keyStates[i + 1] * 20 - scrollX + 20 - 4, (keyStates[i] - 1) * 20 - scrollY + 20 - 4, 9, 9 );
                    } else {
                        g.drawRect(keyStates[i + 1] * 20 - scrollX + 20 - 4, (keyStates[i] - 1) * 20 - scrollY + 20 - 4, 9 , 9 );
                    }
                }
            }
            g.setStrokeStyle(0);
        }
        // Pulsing ring on selectionLocked actors inside the bounds, without margins; animPhase2
        // steps by 2 modulo 40, so the ring size cycles from 40 down to 2 around a fixed 10-pixel
        // circle.
        if (this.state == 13 || this.state == 14 || this.state == 22) {
            g.setClip(0, 0, 176, 220);
            this.animPhase2 += 2;
            this.animPhase2 %= 40;
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i].alive && actors[i].pixelX >= this.ammo && actors[i].pixelX <= this.fireDelay && actors[i].pixelY >= this.hitCount && actors[i].pixelY <= this.invulnTimer && actors[i].selectionLocked) {
                    int size = 40 - this.animPhase2;
                    g.setColor(16743936);
                    g.fillArc(actors[i].pixelX + 20 - scrollX - (size >> 1), actors[i].pixelY - scrollY - (size >> 1), size, size, 0, 360);
                    g.drawArc(actors[i].pixelX + 20 - scrollX - 5, actors[i].pixelY - scrollY - 5, 10, 10, 0, 360);
                }
            }
        }
        // Sprite 36 is a sheet of 4 columns by 2 rows: the column is the direction index and row 1
        // is used when 1 << dir equals player.direction, e.g. direction 4 highlights dir 2; each
        // arrow sits 15 pixels up, left, down or right of the centre.
        if (this.state == 14 && Bomber.currentState != 2 && !player.attacking) {
            int frameHeight = GameScreen.spriteHeights[36] / 2;
            int frameWidth = GameScreen.spriteWidths[36] / 4;
            int x = player.pixelX + 20 - frameWidth / 2 - scrollX;
            int y = player.pixelY - 25 - frameHeight / 2 - scrollY;
            for (int dir = 0; dir < 4; ++dir) {
                int highlighted = 0;
                if (1 << dir == player.direction) {
                    highlighted = 1;
                }
                switch (dir) {
                    case 0:
                        g.setClip(x, y - 15, frameWidth, frameHeight);
                        g.drawImage(GameScreen.sprites[36], x, y - 15 - frameHeight * highlighted);
                        break;
                    case 1:
                        g.setClip(x - 15, y, frameWidth, frameHeight);
                        g.drawImage(GameScreen.sprites[36], x - 15 - frameWidth * dir, y - frameHeight * highlighted);
                        break;
                    case 2:
                        g.setClip(x, y + 15, frameWidth, frameHeight);
                        g.drawImage(GameScreen.sprites[36], x - frameWidth * dir, y + 15 - frameHeight * highlighted);
                        break;
                    case 3:
                        g.setClip(x + 15, y, frameWidth, frameHeight);
                        g.drawImage(GameScreen.sprites[36], x + 15 - frameWidth * dir, y - frameHeight * highlighted);
                }
            }
        }
        // The target comes from bombs through slotSnapshotAux when the player is idle, else from
        // actors through slotSnapshot, both indexed by targetItem; hasPendingItem is rewritten on
        // every frame.
        if (this.state == 11 && !player.stunned) {
            this.hud.hasPendingItem = true;
            this.animPhase2 += 2;
            this.animPhase2 %= 40;
            int size = 40 - this.animPhase2;
            int targetX = 0;
            int targetY;
            g.setClip(0, 0, 176, 220);
            g.setColor(16743936);
            if (player.idle) {
                targetX = bombs[player.slotSnapshotAux[player.targetItem]].pixelX;
                targetY = bombs[player.slotSnapshotAux[player.targetItem]].pixelY;
            } else {
                targetX = actors[player.slotSnapshot[player.targetItem]].pixelX;
                targetY = actors[player.slotSnapshot[player.targetItem]].pixelY;
            }
            g.drawArc(targetX + 20 - scrollX - 5, targetY - scrollY - 5, 10, 10, 0, 360);
            g.fillArc(targetX + 20 - scrollX - (size >> 1), targetY - scrollY - (size >> 1), size, size, 0, 360);
        } else {
            this.hud.hasPendingItem = false;
        }
        // World position (lightLevel, exitOffset) is turned into screen space by subtracting the
        // scroll.
        if (enemyCount == 12 && this.state == 28) {
            int x = this.lightLevel - scrollX;
            int y = this.exitOffset - scrollY;
            g.setClip(x, y, GameScreen.spriteWidths[34], GameScreen.spriteHeights[34]);
            g.drawImage(GameScreen.sprites[34], x, y);
        }
        // Per alive actor: sprite 29 shows its right half when chasingPlayer and its left half
        // when fleeing; sprite 30 is a 5-frame strip indexed by command and skipped at -1.
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].alive) {
                int x = actors[i].pixelX + 10 - scrollX;
                int y = actors[i].pixelY - 30 - GameScreen.spriteHeights[29] - scrollY;
                if (actors[i].selectable) {
                    if (actors[i].chasingPlayer) {
                        g.setClip(x, y, GameScreen.spriteWidths[29] / 2, GameScreen.spriteHeights[29]);
                        g.drawImage(GameScreen.sprites[29], x - GameScreen.spriteWidths[29] / 2, y);
                    } else if (actors[i].fleeing) {
                        g.setClip(x, y, GameScreen.spriteWidths[29] / 2, GameScreen.spriteHeights[29]);
                        g.drawImage(GameScreen.sprites[29], x, y);
                    }
                }
                x += 10;
                y = actors[i].pixelY - 30 - GameScreen.spriteHeights[30] - scrollY;
                if (actors[i].command != -1) {
                    g.setClip(x, y, GameScreen.spriteWidths[30] / 5, GameScreen.spriteHeights[30]);
                    g.drawImage(GameScreen.sprites[30], x - GameScreen.spriteWidths[30] / 5 * actors[i].command, y);
                }
                // hitTimer is advanced only here, so the damage number rises one pixel per drawn
                // frame for 40 frames; negative values are printed as their magnitude in font
                // style 0, others in style 7.
                if (actors[i].hitTimer < 40) {
                    GameScreen.menuFont.spacing = 1;
                    if (actors[i].damageDealt < 0) {
                        GameScreen.menuFont.drawText(g, 0, Integer.toString(-actors[i].damageDealt), actors[i].pixelX - scrollX, actors[i].pixelY - scrollY - actors[i].hitTimer, 41);
                    } else {
                        GameScreen.menuFont.drawText(g, 7, Integer.toString(actors[i].damageDealt), actors[i].pixelX - scrollX, actors[i].pixelY - scrollY - actors[i].hitTimer, 41);
                    }
                    GameScreen.menuFont.resetSpacing();
                    actors[i].hitTimer++;
                }
            }
        }
        // The player's damage number follows the same 40-frame rise and sign rule as the actors'.
        if (player.damageTimer < 40) {
            GameScreen.menuFont.spacing = 1;
            if (player.pendingDamage < 0) {
                GameScreen.menuFont.drawText(g, 0, Integer.toString(-player.pendingDamage), player.pixelX - scrollX, player.pixelY - scrollY - player.damageTimer, 41);
            } else {
                GameScreen.menuFont.drawText(g, 7, Integer.toString(player.pendingDamage), player.pixelX - scrollX, player.pixelY - scrollY - player.damageTimer, 41);
            }
            GameScreen.menuFont.resetSpacing();
            player.damageTimer++;
        }
        if (eventIndex < 40) {
            GameScreen.menuFont.spacing = 1;
            // Anchor 35 is used when the player is left of screen x 88, half the 176-pixel width,
            // and 37 otherwise.
            int anchor = 37;
            if (player.pixelX - scrollX < 88) {
                anchor = 35;
            }
            GameScreen.menuFont.drawText(g, 0, floatText, player.pixelX - scrollX, player.pixelY - scrollY - this.eventIndex, anchor);
            GameScreen.menuFont.resetSpacing();
            this.eventIndex++;
        }
        // The icon appears only when both appUrlBytes cells at the player's position and its right
        // neighbour are set and the player is queued for drawing.
        if (appUrlBytes[player.gridX][player.gridY] != -1 && appUrlBytes[player.gridX][player.gridY + 1] != -1 && this.drawQueue.contains(player)) {
            int iconHeight = GameScreen.spriteHeights[31];
            int iconWidth = GameScreen.spriteWidths[31];
            int x = player.pixelX + 20 - iconWidth / 2 - scrollX;
            int y = player.pixelY - 30 - iconHeight - scrollY;
            int bob;
            // Folds anchorX % 16 into a triangle wave of 0 to 8, then halves it; e.g. anchorX 27
            // gives 11, then 5, then a 2-pixel lift.
            if ((bob = this.anchorX % 16) > 8) {
                bob = 16 - bob;
            }
            bob /= 2;
            g.setClip(x, y - bob, iconWidth, iconHeight);
            g.drawImage(GameScreen.sprites[31], x, y - bob);
        }
        // While positive, the level moves one unit per frame toward alarmTimer before the gauge is
        // painted; a target of 0 lets it count down to 0 and stop.
        if (alarmLevel > 0) {
            if (alarmLevel > alarmTimer) {
                --alarmLevel;
            } else if (alarmLevel < alarmTimer) {
                ++alarmLevel;
            }
            this.hud.paintGauge(alarmLevel);
        }
        if (this.state == 7) {
            this.hud.enableTouch();
        }
        // The HUD is painted last so it covers the map and every overlay; the state-26 dialog goes
        // after it.
        this.hud.paint(g);
        if (this.state == 26) {
            this.hud.paintDialog(this.message);
        }
    }

    // Inserts an actor into the draw queue, keeping it ordered by depth.
    private void insertSorted(Actor actor) {
        int depth;
        // Fast path: an actor no deeper than the recorded front depth goes to index 0, and that
        // depth becomes the new front value.
        if ((depth = actor.depth) <= this.attackCooldown) {
            this.drawQueue.insertElementAt(actor, 0);
            this.attackCooldown = depth;
            return;
        }
        int index;
        // The linear scan inserts before the first element whose depth is at least this one's, so
        // equal depths go ahead of existing entries; e.g. for depths [3,7,9] a new 7 lands at
        // index 1.
        for (index = 0; index < this.drawQueue.size(); ++index) {
            if (depth <= ((Actor) this.drawQueue.elementAt(index)).depth) {
                this.drawQueue.insertElementAt(actor, index);
                break;
            }
        }
        // After an insertion the index is less than the grown size, so this append happens only
        // when the scan found no deeper element.
        if (index == this.drawQueue.size()) {
            this.drawQueue.addElement(actor);
        }
    }
}
