/*
 * Drives one play screen with three parts. A state machine in enterState and exitState runs the
 * side effects of each state change. A camera scrolls the map in 20-pixel tiles. Per-frame culling
 * picks which sprites and overlay tiles get drawn. A camera move goes through scrollTo, which
 * builds a path of points, then through stepPath, which takes one point per call and passes it to
 * centerOn and scrollBy. scrollBy clamps to the map plus its margins and always ends in
 * updateViewport, which recomputes the visible tile window and rebuilds the draw queue. Scroll
 * position, map size and tile layers are static fields shared with the tile drawing helpers.
 */
import java.util.Vector;

public final class GameEngine implements GameConstants {
    private final byte[][][] tileData;
    private final byte[][] cells;
    private final int[][][] frameIndexes;
    private final int[][][] cellStates;
    public static Bomber player;
    public static short scrollX = 0;
    public static short scrollY = 0;
    /**
     * Holds the horizontal scroll that was pushed past the map edge, in pixels. It is positive
     * past the right edge and negative past the left. scrollBy pays it back before scrollX moves
     * again.
     */
    public static short cameraY = 0;
    /**
     * The vertical counterpart of cameraY: scroll held back past the top (negative) or bottom
     * (positive) edge.
     */
    public static short pendingScrollY = 0;
    /**
     * Extra pixels the view may scroll beyond each map edge. enterState(7) sets both margins to
     * 200 and exitState(7) resets them to 0.
     */
    public static short marginX = 0;
    public static short marginY = 0;
    public static short originX = 0;
    public static short originY = 0;
    private static short screenWidth = 176;
    private static short screenHeight = 220;
    /**
     * Set once at class load from the initial screen size: 176 / 20 + 2 = 10 columns and 220 / 20
     * + 2 = 13 rows. This is one tile of slack on each side, and it is also the size of the
     * wrapping buffer drawCell writes into.
     */
    public static final int visibleCols = screenWidth / 20 + 2;
    public static final int visibleRows = screenHeight / 20 + 2;
    /**
     * 13 rows * 20 = 260 pixels.
     */
    public static final int VIEW_HEIGHT = visibleRows * 20;
    public static Painter currentScreen = null;
    private int cameraPadX;
    private int cameraPadY;
    private short elapsedTicks;
    private short firstRow;
    private short goalX;
    /**
     * Camera path points as {x, y} pairs, filled by scrollTo and consumed by stepPath. It is null
     * when no path is pending.
     */
    private short[][] collisionGrid;
    /**
     * Index of the next path point stepPath will centre on.
     */
    private int frameCounter2;
    public static boolean isBusy = false;
    private boolean hasMoved;
    /**
     * deathTimer and pendingEvent hold the last target passed to scrollTo. A repeated request for
     * the same target is ignored unless active is true.
     */
    private int deathTimer;
    private int pendingEvent;
    /**
     * When true, scrollTo builds a new path even if the target matches the previous one. scrollTo
     * clears it after building.
     */
    private boolean active;
    private static int tileScroll = 0;
    public static int enemyCount = 0;
    /**
     * Used as the map width in tiles and deathCount as the map height in tiles. The right scroll
     * limit is keyCount * 20 - screenWidth.
     */
    public static int keyCount = 0;
    public static int deathCount = 0;
    /**
     * Tile layers indexed [row][col]. A value of -1 marks an empty cell in every layer that is
     * drawn.
     */
    public static byte[][] backgroundTiles = null;
    public static byte[][] appUrlBytes = null;
    public static byte[][] blockLayer = null;
    public static byte[][] itemLayer = null;
    private static boolean insideMode = false;
    public static int[][] clickArea;
    private int areaIndex;
    public int inputAction;
    public static Unit[] actors;
    public static LevelObject[] bombs;
    /**
     * attackRange..attackTimer and cursorY..animPhase hold the visible column and row ranges.
     * ammo, fireDelay, hitCount and invulnTimer are the same bounds in pixels, widened by one, and
     * buildDrawQueue culls against them.
     */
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
    private Vector activeSprites;
    private ItemMenuScreen hud;
    private int animTimer;
    private int transitionTimer;
    private int lightLevel;
    private int exitOffset;
    private boolean hidden;
    private boolean confirmed;
    private int gravityX;
    private boolean flagged;
    private boolean exitReached;

    /**
     * Pushes the player, units and current state to the HUD. It is skipped while hidden is set,
     * which exitState(3) clears after loading a level.
     */
    public final void syncHud() {
        if (!hidden) {
            hud.setPlayer(player);
            hud.setUnits(actors);
            hud.setState(state, subState);
        }
    }

    /**
     * Runs the entry side effects for newState, while state still holds the state being left. That
     * is why several cases branch on state. handlingCommand stays true for the duration.
     */
    private void enterState(int newState) {
        handlingCommand = true;
        switch (newState) {
            case 4:
                // flagged keeps the state-4 music from restarting on later entries.
                if (!flagged) {
                    GameScreen.midiPlayer.play(1, 5, 0);
                }
                flagged = true;
                break;
            case 5:
                scrollTo(player.posX, player.posY, 20);
                player.activate();
                break;
            case 7:
                hud.show();
                // Preselects the player's current weapon type in the HUD item list.
                hud.selectItem(player.weapon.getType());
                collisionGrid = null;
                isBusy = false;
                // Lets the camera move up to 200 pixels past every map edge while this state is
                // active.
                marginX = 200;
                marginY = 200;
                active = true;
                scrollTo(player.posX, player.posY, 20);
                break;
            case 8:
                hud.close();
                handlingCommand = false;
                // falls through
            case 9:
                hud.clear();
                hud.close();
                break;
            case 10:
                hud.close();
                handlingCommand = false;
                // falls through
            case 24:
                hud.close();
                break;
            case 11: {
                hud.close();
                // Two passes: first collect the indices of flagged actors into an array sized for
                // the worst case, then copy exactly unitCount of them into the snapshot.
                int[] unitIndexes = new int[actors.length];
                int unitCount = 0;
                player.idle = false;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].flagged) {
                        unitIndexes[unitCount] = i;
                        unitCount++;
                    }
                }
                if (unitCount > 0) {
                    player.slotSnapshot = new int[unitCount];
                    for (int i = 0; i < unitCount; i++) {
                        player.slotSnapshot[i] = unitIndexes[i];
                    }
                } else {
                    // With no flagged actors there is no unit snapshot, and the player is marked
                    // idle instead.
                    player.idle = true;
                }
                int objectCount = 0;
                // The same two-pass collection for non-null, active bombs. If none are active,
                // slotSnapshotAux keeps whatever value it had; exitState(11) nulls it.
                int[] objectIndexes = new int[bombs.length];
                for (int i = 0; i < bombs.length; i++) {
                    if (bombs[i] != null && bombs[i].active) {
                        objectIndexes[objectCount] = i;
                        objectCount++;
                    }
                }
                if (objectCount > 0) {
                    player.slotSnapshotAux = new int[objectCount];
                    for (int i = 0; i < objectCount; i++) {
                        player.slotSnapshotAux[i] = objectIndexes[i];
                    }
                }
                player.targetItem = 0;
                player.actionDone = false;
                player.fire();
                scrollTo(player.posX, player.posY, 20);
                animPhase2 = 0;
                break;
            }
            case 12:
                confirmed = false;
                break;
            case 13:
                if (state == 7) {
                    hud.close();
                }
                // Coming from states 14, 22 or 1, no state is saved. Otherwise a kind-0 weapon
                // saves its item value and any other kind saves 3.
                if (state != 14 && state != 22 && state != 1) {
                    if (ItemTable.items[player.weapon.getType()].kind == 0) {
                        player.saveState(ItemTable.items[player.weapon.getType()].value);
                    } else {
                        player.saveState(3);
                    }
                }
                updateVisibility(10);
                updateViewport();
                animPhase2 = 0;
                if (isBusy) {
                    // a scroll is running: take its first step right away
                    stepPath();
                    return;
                }
                break;
            case 15:
                SoundPlayer.stopChannel(1);
                // States 22 and 17 skip hud.close() on the way into 15.
                if (state != 22 && state != 17) {
                    hud.close();
                }
                active = true;
                scrollTo(player.posX, player.posY, 20);
                hud.refresh();
                break;
            case 17:
                hud.showMessage(539);
                break;
            case 18:
                if (inputAction == 0 && !exitReached) {
                    buildStatusText();
                }
                break;
            case 20:
                // Focuses the first sprite in activeSprites. Its slot indexes actors. A unit at
                // zero or negative hit points is activated before the camera scrolls to it.
                cursorX = ((Unit) activeSprites.firstElement()).slot;
                if (actors[cursorX].hitPoints <= 0) {
                    actors[cursorX].activate();
                }
                // The step size grows with GameScreen.scrollSpeed, so the path has fewer points
                // and the scroll finishes in fewer stepPath calls.
                scrollTo(actors[cursorX].posX, actors[cursorX].posY, 20 * GameScreen.scrollSpeed);
                break;
            case 22:
                if (state != 13 && state != 14 && state != 15) {
                    hud.close();
                }
                updateVisibility(10);
                // Drops any held overshoot before scrolling, so the camera starts from an
                // in-bounds position.
                cameraY = 0;
                pendingScrollY = 0;
                active = true;
                scrollTo(player.posX, player.posY, 20);
                animPhase2 = 0;
                break;
            case 26:
                animTimer = 80;
                break;
            default:
                break;
        }
        handlingCommand = false;
    }

    /**
     * Runs the exit side effects for oldState. nextState is read in several cases to tell where
     * control is going. Every exit ends by resetting the player's action to 0 and asking for a
     * repaint.
     */
    private void exitState(int oldState) {
        handlingAction = true;
        switch (oldState) {
            case 1:
                hud.dismiss();
                break;
            case 3:
                if (hidden) {
                    // enemyCount indexes levelFiles and LEVEL_MUSIC, so it acts as the current
                    // level number here.
                    loadLevel(levelFiles[enemyCount]);
                    startLevel(0);
                    hidden = false;
                }
                break;
            case 4:
                break;
            case 7:
                marginX = 0;
                marginY = 0;
                break;
            case 11:
                // Snaps the camera straight onto the player, with no stepped path, and clears both
                // snapshots built by enterState(11).
                centerOn(player.posX, player.posY);
                player.face(player.direction);
                animPhase2 = 0;
                player.slotSnapshot = null;
                player.slotSnapshotAux = null;
                break;
            case 15:
                // Level music resumes only when neither the state being left to nor the current
                // state is 25 or 17.
                if (nextState != 25 && state != 25 && state != 17 && nextState != 17) {
                    GameScreen.midiPlayer.play(1, GameConstants.LEVEL_MUSIC[enemyCount], -1);
                }
                hud.leave();
                if (nextState == 23) {
                    // While gravityX holds an item index, the move to state 23 is redirected to
                    // state 5. A kind-10 item is cleared first.
                    if (gravityX != -1) {
                        if (ItemTable.items[gravityX].kind == 10) {
                            gravityX = -1;
                        }
                        nextState = 5;
                    } else {
                        // Removes the player and reinserts it so activeSprites stays ordered by
                        // depth. insertByDepth reads the first element, so the empty case is
                        // handled here first.
                        activeSprites.removeElement(player);
                        if (activeSprites.isEmpty()) {
                            activeSprites.addElement(player);
                        } else {
                            insertByDepth(player);
                        }
                    }
                }
                break;
            case 17:
                hud.finish();
                break;
            case 20:
                // Moves the focused unit from the front of the list back to its depth position,
                // but only when going to state 23 and the unit is still active.
                if (nextState == 23 && actors[cursorX].active) {
                    Unit unit = (Unit) activeSprites.firstElement();
                    activeSprites.removeElementAt(0);
                    if (activeSprites.isEmpty()) {
                        activeSprites.addElement(unit);
                    } else {
                        insertByDepth(unit);
                    }
                }
                break;
            case 25:
                break;
            case 27:
                hud.dismiss();
                break;
            case 28:
                player.hasMoved = false;
                for (int i = 0; i < actors.length; i++) {
                    actors[i].markedForRemoval = false;
                }
                lightLevel = 140;
                exitOffset = 0;
                transitionTimer = 30;
                break;
            default:
                break;
        }
        handlingAction = false;
        player.setAction(0);
        GameScreen.requestRepaint();
    }

    // Keeps the sprite list sorted by depth and numbers the entries it passes.
    private void insertByDepth(Actor actor) {
        // Requires a non-empty list, because firstElement throws on an empty Vector. An actor
        // whose depth is below the first entry's goes to the front with order 1. Otherwise it is
        // placed before the first entry with a strictly greater depth, so equal depths stay in
        // insertion order. For depths [10, 20, 30], a new 20 lands at index 2 with order 3.
        int depth = actor.depth;
        Actor first = (Actor) activeSprites.firstElement();
        activeSprites.trimToSize();
        if (depth >= first.depth) {
            int index;
            for (index = 0; index < activeSprites.size(); index++) {
                Actor other = (Actor) activeSprites.elementAt(index);
                if (depth < other.depth) {
                    activeSprites.insertElementAt(actor, index);
                    actor.order = index + 1;
                    break;
                }
                other.order = index + 1;
            }
            // Reaching the end of the loop means no deeper entry was found, so the actor is
            // appended with order equal to the list size.
            if (index != activeSprites.size()) {
                return;
            }
            activeSprites.addElement(actor);
            actor.order = index + 1;
        } else {
            activeSprites.insertElementAt(actor, 0);
            actor.order = 1;
        }
    }

    /**
     * Moves the view by dx and dy pixels, keeping scrollX within [-marginX, keyCount * 20 -
     * screenWidth + marginX]. Any excess goes into cameraY, and the same happens vertically with
     * pendingScrollY. Held overshoot must be paid back by moving the other way before scrollX
     * moves again.
     */
    private void scrollBy(int dx, int dy) {
        if (dx > 0) {
            if (cameraY < -marginX) {
                cameraY += dx;
                if (cameraY > 0) {
                    scrollX += cameraY;
                    cameraY = 0;
                }
            } else {
                scrollX += dx;
                // Example with 30 columns and marginX 0: the limit is 600 - 176 = 424. At scrollX
                // 420, dx 10 gives 430, so 6 goes into cameraY and scrollX is set back to 424.
                int overflow = scrollX - (keyCount * 20 - screenWidth + marginX);
                if (overflow > 0) {
                    cameraY += overflow;
                    scrollX -= overflow;
                }
            }
        } else if (dx < 0) {
            if (cameraY > marginX) {
                cameraY += dx;
                if (cameraY < 0) {
                    scrollX += cameraY;
                    cameraY = 0;
                }
            } else {
                scrollX += dx;
                // Example with marginX 0: at scrollX 5, dx -8 gives -3, so cameraY becomes -3 and
                // scrollX is held at 0.
                if (scrollX < -marginX) {
                    cameraY += scrollX;
                    scrollX = (short) -marginX;
                }
            }
        }
        if (dy > 0) {
            if (pendingScrollY < -marginY) {
                pendingScrollY += dy;
                if (pendingScrollY > 0) {
                    scrollY += pendingScrollY;
                    pendingScrollY = 0;
                }
            } else {
                scrollY += dy;
                int overflow = scrollY - (deathCount * 20 - screenHeight + marginY);
                if (overflow > 0) {
                    pendingScrollY += overflow;
                    scrollY -= overflow;
                }
            }
        } else if (dy < 0) {
            if (pendingScrollY > marginY) {
                pendingScrollY += dy;
                if (pendingScrollY < 0) {
                    scrollY += pendingScrollY;
                    pendingScrollY = 0;
                }
            } else {
                scrollY += dy;
                if (scrollY < -marginY) {
                    pendingScrollY += scrollY;
                    scrollY = (short) -marginY;
                }
            }
        }
        updateViewport();
    }

    /**
     * Resets held overshoot, then scrolls so that x sits 20 pixels left of the horizontal centre
     * and y at the vertical centre. For example, x 200 gives a requested scrollX of 200 - 88 + 20
     * = 132 before clamping.
     */
    private void centerOn(int x, int y) {
        cameraY = 0;
        pendingScrollY = 0;
        scrollBy(x - scrollX - (screenWidth >> 1) + 20, y - scrollY - (screenHeight >> 1));
    }

    /**
     * Direction values 1, 2, 4 and 8 offset the target by 60 up, 40 left, 20 down and 40 right.
     * Any other value only clears the held overshoot.
     */
    private void centerBeside(int x, int y, int direction) {
        cameraY = 0;
        pendingScrollY = 0;
        switch (direction) {
            case 1:
                centerOn(x, y - 60);
                break;
            case 2:
                centerOn(x - 40, y);
                break;
            case 4:
                centerOn(x, y + 20);
                break;
            case 8:
                centerOn(x + 40, y);
                break;
            default:
                break;
        }
    }

    /**
     * Same offsets as centerBeside, but it moves the camera through a stepped path instead of
     * jumping.
     */
    private void scrollBeside(int x, int y, int direction, int step) {
        cameraY = 0;
        pendingScrollY = 0;
        switch (direction) {
            case 1:
                scrollTo(x, y - 60, step);
                break;
            case 2:
                scrollTo(x - 40, y, step);
                break;
            case 4:
                scrollTo(x, y + 20, step);
                break;
            case 8:
                scrollTo(x + 40, y, step);
                break;
            default:
                break;
        }
    }

    // Builds a stepped path from the current view centre to the target, played back by stepPath().
    private void scrollTo(int targetX, int targetY, int step) {
        // The start point uses the same centre convention as centerOn, so replaying a path point
        // through centerOn lands exactly on it.
        int startX = scrollX + (screenWidth >> 1) - 20;
        int startY = scrollY + (screenHeight >> 1);
        // When the view already sits past an edge, the target is shifted by that amount and kept
        // far enough inside that the clamped view can reach it.
        if (scrollX < -marginX) {
            targetX += -marginX + scrollX;
            if (targetX < marginX + (screenWidth >> 1) - 20) {
                targetX = marginX + (screenWidth >> 1) - 20;
            }
        }
        if (scrollY < -marginY) {
            targetY += -marginY + scrollY;
            if (targetY < marginY + (screenHeight >> 1)) {
                targetY = marginY + (screenHeight >> 1);
            }
        }
        if (scrollX + screenWidth > keyCount * 20 + marginX) {
            targetX -= scrollX + screenWidth - keyCount * 20 - marginX;
            if (targetX + screenWidth - (screenWidth >> 1) > keyCount * 20 + marginX - 20) {
                targetX = keyCount * 20 + marginX - (screenWidth >> 1) - 20;
            }
        }
        if (scrollY + screenHeight > deathCount * 20 + marginY) {
            targetY -= scrollY + screenHeight - deathCount * 20 - marginY;
            if (targetY + screenHeight - (screenHeight >> 1) > deathCount * 20 + marginY) {
                targetY = deathCount * 20 + marginY - (screenHeight >> 1);
            }
        }
        int deltaX = targetX - startX;
        int deltaY = targetY - startY;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        if (absX == 0 && absY == 0) {
            updateViewport();
            return;
        }
        if (!active && targetX == deathTimer && targetY == pendingEvent) {
            return;
        }
        // A Bresenham line walk along the longer axis. The shorter axis steps whenever the error
        // accumulator passes the longer length. The walk starts at half the length, which rounds
        // to the nearest pixel.
        int stepX = signOf(deltaX);
        int stepY = signOf(deltaY);
        int errorY = absY >> 1;
        int errorX = absX >> 1;
        int pathX = startX;
        int pathY = startY;
        if (absX >= absY) {
            // One slot per step pixels. A point is written every step / 2 iterations to slot i /
            // step, so each slot ends with the point at i = k * step + step / 2. For absX 50 and
            // step 20, that gives 3 slots holding i = 10, 30 and 40.
            collisionGrid = new short[absX / step + 1][2];
            for (int i = 0; i < absX; i++) {
                errorX += absY;
                if (errorX >= absX) {
                    errorX -= absX;
                    pathY += stepY;
                }
                pathX += stepX;
                if (i % (step > 1 ? step >> 1 : 1) == 0) {
                    collisionGrid[i / step][0] = (short) pathX;
                    collisionGrid[i / step][1] = (short) pathY;
                }
            }
        } else {
            collisionGrid = new short[absY / step + 1][2];
            for (int i = 0; i < absY; i++) {
                errorY += absX;
                if (errorY >= absY) {
                    errorY -= absY;
                    pathX += stepX;
                }
                pathY += stepY;
                if (i % (step > 1 ? step >> 1 : 1) == 0) {
                    collisionGrid[i / step][0] = (short) pathX;
                    collisionGrid[i / step][1] = (short) pathY;
                }
            }
        }
        if (collisionGrid != null) {
            frameCounter2 = 0;
            // The last slot is always overwritten with the exact target, so the path ends on it
            // whatever the rounding.
            collisionGrid[collisionGrid.length - 1][0] = (short) targetX;
            collisionGrid[collisionGrid.length - 1][1] = (short) targetY;
            deathTimer = targetX;
            pendingEvent = targetY;
            active = false;
            isBusy = true;
        }
    }

    /**
     * Call once per frame while isBusy is set. Each call centres on one path point. After the last
     * point it drops the path and clears isBusy and hasMoved.
     */
    private void stepPath() {
        if (isBusy) {
            centerOn(collisionGrid[frameCounter2][0], collisionGrid[frameCounter2][1]);
            frameCounter2++;
            if (frameCounter2 >= collisionGrid.length) {
                frameCounter2 = 0;
                isBusy = false;
                collisionGrid = null;
                hasMoved = false;
            }
        }
    }

    /**
     * Derives the visible tile window with one extra tile on each side, clamped to the last column
     * and row. The window is published to the actors and tile buffer, then the draw queue is
     * rebuilt from it.
     */
    private void updateViewport() {
        int tileShiftX;
        // Near or past the left edge, the window starts at column 0 and drawStartX shifts the
        // drawing right by the negative scroll. For example, scrollX -10 gives columns 0..9 with
        // drawStartX 10.
        if (scrollX < 20) {
            attackRange = 0;
            attackTimer = attackRange + (screenWidth + scrollX) / 20 + 1;
            drawStartX = -scrollX;
            tileShiftX = 0;
        } else {
            // Example: scrollX 65 gives first column 2, last column 2 + 8 + 2 = 12 and a sub-tile
            // shift of -5. The culling bounds are then 39 and 241 pixels.
            attackRange = scrollX / 20 - 1;
            attackTimer = attackRange + screenWidth / 20 + 2;
            if (attackTimer >= keyCount) {
                attackTimer = keyCount - 1;
            }
            drawStartX = originX - 20;
            tileShiftX = -(scrollX % 20);
        }
        // offsetX and musicTrack publish the sub-tile pixel shift for the horizontal and vertical
        // axes.
        offsetX = tileShiftX;
        int tileShiftY;
        if (scrollY < 20) {
            cursorY = 0;
            animPhase = cursorY + (screenHeight + scrollY) / 20 + 1;
            drawStartY = -scrollY;
            tileShiftY = 0;
        } else {
            cursorY = scrollY / 20 - 1;
            animPhase = cursorY + screenHeight / 20 + 2;
            if (animPhase >= deathCount) {
                animPhase = deathCount - 1;
            }
            drawStartY = originY - 20;
            tileShiftY = -(scrollY % 20);
        }
        musicTrack = tileShiftY;
        player.refreshView();
        for (int i = 0; i < actors.length; i++) {
            actors[i].updateView();
        }
        refreshTiles();
        hitCount = cursorY * 20 - 1;
        invulnTimer = animPhase * 20 + 1;
        ammo = attackRange * 20 - 1;
        fireDelay = attackTimer * 20 + 1;
        buildDrawQueue();
    }

    private void buildDrawQueue() {
        drawQueue.removeAllElements();
        attackCooldown = 10000;
        // The player and the overlay tiles around it are queued only while the player's position
        // lies inside the widened viewport bounds.
        if (player.posX >= ammo && player.posX <= fireDelay && player.posY >= hitCount && player.posY <= invulnTimer) {
            enqueue(player);
            int row = player.posY / 20;
            int col = player.posX / 20;
            // A 4-by-4 cell window from two rows above to one below and from one column left to
            // two right. Row 0 and column 0 are excluded by the r > 0 and c > 0 checks.
            for (int r = row - 2; r < row + 2; r++) {
                for (int c = col - 1; c < col + 3; c++) {
                    if (r > 0 && r < deathCount && c > 0 && c < keyCount) {
                        if (appUrlBytes[r][c] != -1) {
                            // Overlay tiles from appUrlBytes get (row + low four bits of itemLayer
                            // + 1) * 20 as their third argument. Block tiles get 10000.
                            enqueue(new Actor(c * 20, r * 20, (r + (itemLayer[r][c] & 0xf) + 1) * 20, appUrlBytes[r][c]));
                        }
                        // Block tiles are always queued here unless insideMode is on and the state
                        // is 13, or 22 with subState 13. In that case only the visited cells below
                        // supply them.
                        if ((state != 13 && (state != 22 || subState != 13) || !insideMode) && blockLayer[r][c] != -1) {
                            enqueue(new Actor(c * 20, r * 20, 10000, blockLayer[r][c]));
                        }
                    }
                }
            }
            if ((state == 13 || nextState == 13 || state == 22 && subState == 13) && insideMode && player.visited != null) {
                for (int i = 0; i < player.visited.length; i++) {
                    for (int j = 0; j < player.visited[i].length; j++) {
                        // Each visited entry above -2 stands for a 2-by-2 group of cells starting
                        // at (i * 2 + gridOffsetX, j * 2 + gridOffsetY). The upper bounds of
                        // keyCount - 1 and deathCount - 1 keep the +1 neighbours inside the
                        // layers.
                        if (player.visited[i][j][0] > -2) {
                            int r = (i << 1) + player.gridOffsetX;
                            int c = (j << 1) + player.gridOffsetY;
                            if (r >= firstRow && r < firstRow + visibleRows && c >= elapsedTicks && c < elapsedTicks + visibleCols && r > 0 && r < deathCount - 1
                                    && c > 0 && c < keyCount - 1) {
                                if (blockLayer[r][c] != -1) {
                                    enqueue(new Actor(c * 20, r * 20, 10000, blockLayer[r][c]));
                                }
                                if (blockLayer[r + 1][c] != -1) {
                                    enqueue(new Actor(c * 20, (r + 1) * 20, 10000, blockLayer[r + 1][c]));
                                }
                                if (blockLayer[r][c + 1] != -1) {
                                    enqueue(new Actor((c + 1) * 20, r * 20, 10000, blockLayer[r][c + 1]));
                                }
                                if (blockLayer[r + 1][c + 1] != -1) {
                                    enqueue(new Actor((c + 1) * 20, (r + 1) * 20, 10000, blockLayer[r + 1][c + 1]));
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < actors.length; i++) {
            // Each actor's on-screen test is widened by its own area extents, so large sprites
            // still get queued while partly outside the window.
            if (actors[i].posX >= ammo - actors[i].areaX && actors[i].posX <= fireDelay + actors[i].areaWidth && actors[i].posY >= hitCount - actors[i].areaHeight
                    && actors[i].posY <= invulnTimer + actors[i].areaY) {
                enqueue(actors[i]);
                enqueueNearbyTiles(actors[i]);
            }
        }
        // The loop starts at 1, so bombs[0] is never queued here.
        for (int i = 1; i < bombs.length; i++) {
            if (bombs[i] != null && bombs[i].posX >= ammo - bombs[i].health && bombs[i].posX <= fireDelay + bombs[i].score
                    && bombs[i].posY >= hitCount - bombs[i].delay && bombs[i].posY <= invulnTimer + bombs[i].points) {
                // Objects of type 91 are drawn only while clickArea[0][0] is 0 or 1.
                if (bombs[i].typeId == 91 && clickArea[0][0] != 0 && clickArea[0][0] != 1) {
                    continue;
                }
                enqueue(bombs[i]);
                enqueueNearbyTiles(bombs[i]);
            }
        }
    }

    /**
     * Queues the overlay and block tiles in a 5-by-5 window around the actor, from two rows above
     * to two below and from one column left to three right. Unlike the player's window, it applies
     * no insideMode filter.
     */
    private void enqueueNearbyTiles(Actor actor) {
        int row = actor.posY / 20;
        int col = actor.posX / 20;
        for (int r = row - 2; r < row + 3; r++) {
            for (int c = col - 1; c < col + 4; c++) {
                if (r > 0 && r < deathCount && c > 0 && c < keyCount) {
                    if (appUrlBytes[r][c] != -1) {
                        enqueue(new Actor(c * 20, r * 20, (r + (itemLayer[r][c] & 0xf) + 1) * 20, appUrlBytes[r][c]));
                    }
                    if (blockLayer[r][c] != -1) {
                        enqueue(new Actor(c * 20, r * 20, 10000, blockLayer[r][c]));
                    }
                }
            }
        }
    }

    /**
     * Tile numbers select one of five sprite sheets for the current level: 0-19, 20-49, 50-86,
     * 87-111 and 112-121. Any other value draws nothing. Each sheet stacks 20-pixel frames
     * vertically, so the clip shows one frame. For example, tile 55 uses sheet 2, frame 5, and is
     * drawn at y - 100.
     */
    public static void drawTileImage(Painter painter, int tile, int x, int y) {
        int imageIndex;
        if (tile >= 0 && tile < 20) {
            imageIndex = GameConstants.TILE_TYPES[enemyCount][0];
        } else if (tile >= 20 && tile < 50) {
            tile -= 20;
            imageIndex = GameConstants.TILE_TYPES[enemyCount][1];
            if (enemyCount == 13) {
                // On level 13, second-sheet tiles are shifted by tileScroll and wrap within
                // screenHeight + 20 pixels.
                y = (y + tileScroll) % (screenHeight + 20) - 20;
            }
        } else if (tile >= 50 && tile < 87) {
            tile -= 50;
            imageIndex = GameConstants.TILE_TYPES[enemyCount][2];
        } else if (tile >= 87 && tile < 112) {
            tile -= 87;
            imageIndex = GameConstants.TILE_TYPES[enemyCount][3];
        } else {
            if (tile < 112 || tile >= 122) {
                return;
            }
            tile -= 112;
            imageIndex = GameConstants.TILE_TYPES[enemyCount][4];
        }
        int frameOffset = tile * 20;
        painter.setClip(x, y, 20, 20);
        painter.drawImage(GameScreen.sprites[imageIndex], x, y - frameOffset);
    }

    // Draws one map cell into the wrapping tile buffer; cells outside the map are filled black.
    private static void drawCell(int col, int row) {
        // Map coordinates wrap into a visibleCols by visibleRows buffer. A negative index maps
        // from the end, so column -1 goes to slot 9.
        int x = (col >= 0 ? col % visibleCols : visibleCols + col) * 20;
        int y = (row >= 0 ? row % visibleRows : visibleRows + row) * 20;
        currentScreen.setClip(x, y, 20, 20);
        currentScreen.setColor(0);
        if (row >= 0 && col >= 0 && col < keyCount && row < deathCount) {
            // Layers are drawn bottom to top: background, then overlay, then block, so later
            // layers cover earlier ones.
            if (backgroundTiles[row][col] != -1) {
                drawTileImage(currentScreen, backgroundTiles[row][col], x, y);
            }
            if (appUrlBytes[row][col] != -1) {
                drawTileImage(currentScreen, appUrlBytes[row][col], x, y);
            }
            if (blockLayer[row][col] != -1) {
                drawTileImage(currentScreen, blockLayer[row][col], x, y);
            }
            return;
        }
        currentScreen.fillRect(x, y, 20, 20);
    }
}
