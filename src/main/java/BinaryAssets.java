/**
 * Runs a grid-based enemy actor. It patrols a looping list of waypoints, switches to chasing or
 * searching toward a target tile, and attacks the player when the player's tile is among the cells
 * it watches. Each tick of update() first plays out any running animation, sliding an 8.8
 * fixed-point pixel position by one share per animation segment. Only after that animation ends
 * does it plan or take the next step. Paths come from GameLevel.findPath and are consumed from the
 * last index down to zero. Each occupied cell carries +16 in GameLevel.edgeFlags, which lets other
 * actors detect it and replan. The four static sheets must be assigned before the constructor
 * runs, because it builds its Animation from the sheet chosen by type.
 */
public final class BinaryAssets extends PositionedSprite {

    /**
     * Sheets shared by every actor of types 1 to 4; the constructor copies the one matching its
     * type into sheet.
     */
    public static ResourceLoader type1Sheet;
    public static ResourceLoader type2Sheet;
    public static ResourceLoader type3Sheet;
    public static ResourceLoader type4Sheet;

    public ResourceLoader sheet;
    public Animation animation;

    /**
     * The type's code table, read at attack (0 plus direction index), death (8), walking (10 plus
     * direction index) and standing (14 plus direction index); -1 marks an animation the type does
     * not have.
     */
    private byte[] frameCodes;

    private static final byte[] type1Codes = new byte[] { 4, 7, 5, 6, -1, -1, -1, -1, 26, 27, 0, 3, 1, 2, 18, 21, 19, 20 };
    private static final byte[] type2Codes = new byte[] { 2, 0, 3, 7, -1, -1, -1, -1, -1, -1, 10, 8, 11, 15, 10, 8, 11, 15 };
    private static final byte[] type3Codes = new byte[] { 2, 0, 3, 1, -1, -1, -1, -1, -1, -1, 10, 8, 11, 9, 10, 8, 11, 9 };
    private static final byte[] type4Codes = new byte[] { 10, 11, 9, 8, -1, -1, -1, -1, 27, 25, 7, 6, 5, 4, 2, 3, 0, 1 };

    /**
     * One list of seven (dx, dy) offsets per direction index, handed to GameLevel.collectReachable
     * to build the cells this actor watches for the current facing.
     */
    private final byte[][][] directionOffsets = new byte[][][] {
        {
            { -2, -2 }, { -2, -1 }, { -3, -1 }, { -4, 0 }, { -3, 1 }, { -2, 1 }, { -2, 2 }
        },
        
        {
            { 2, -2 }, { 1, -2 }, { 1, -3 }, { 0, -4 }, { -1, -3 }, { -1, -2 }, { -2, -2 }
        },
        
        {
            { 2, -2 }, { 2, -1 }, { 3, -1 }, { 4, 0 }, { 3, 1 }, { 2, 1 }, { 2, 2 }
        },
        
        {
            { 2, 2 }, { 1, 2 }, { 1, 3 }, { 0, 4 }, { -1, 3 }, { -1, 2 }, { -2, 2 }
        }
    };

    /**
     * Filled by fillNearbyCells as x, y pairs; the scans in attackIfAdjacent and tryAttackPlayer
     * stop at the first negative x, so the 24 bytes hold at most twelve cells.
     */
    public byte[] nearbyCells = new byte[24];
    private int hitWidth = 20;
    private int hitHeight = 20;
    /**
     * True while a walking animation plays, so each segment of it moves the position in
     * advanceRotation; attack and death animations leave it false.
     */
    private boolean stepping = false;
    /**
     * Pixel position in 8.8 fixed point, 10 pixels per cell: cell 3 starts at 30 << 8 = 7680.
     * fixedX follows cellY and fixedY follows cellX, as posX and posY do in the constructor.
     */
    private int fixedX;
    private int fixedY;

    /**
     * A chase tick whose moveCounter equals this value runs the attack check; resetMovement sets
     * moveCounter to 3 to match it.
     */
    public int triggerStep = 3;
    public int moveCounter = 0;
    /**
     * Holds 1, 2, 4 or 8; advanceRotation lowers y for 1, lowers x for 2, raises y for 4 and
     * raises x for 8.
     */
    public int facing = 0;
    public boolean needsReplan = false;
    
    private int drawX;
    private int drawY;
    private int spriteX;
    private int spriteY;
    public int lastDamage = -1;
    public int hitFlashTimer = 10;
    public int bonusPoints = 0;
    public int alertLevel = 0;
    public int stunTimer = 0;
    public int idleTimer = 0;

    public boolean canPursue = true;

    public boolean isMoving = false;
    public int cellX;
    public int cellY;

    /**
     * Holds the constructor's last argument and is not read elsewhere in this class.
     */
    public int routeId = -1;

    /**
     * Rows of x, y, facing and wait. A wait of -1 holds the post forever, 0 moves straight on, and
     * n stands for n planning ticks before heading to the next row.
     */
    private int[][] waypoints;
    private int waypointIndex = 0;

    private int waitCounter = 0;
    /**
     * Index of the next path step; paths are consumed from the last entry down, so -1 means the
     * path is used up.
     */
    public int pathIndex = 0;
    private int[][] pathSteps;

    public int type = 0;
    public int health = 0;
    public int maxHealth = 0;
    public int pauseTicks = 0;
    public int defaultPause = 2;
    /**
     * Cell distance within which a chasing actor attacks, or a walking actor notices the player.
     */
    private int sightRange = 0;
    /**
     * Ranges passed to GameCanvas.randomRange; the result is added to the inherited state after
     * each plan, pause or attack.
     */
    private int minDelay = 0;
    private int maxDelay = 0;
    private int minChaseDelay = 0;
    private int maxChaseDelay = 0;
    private int hitDamage = 0;

    /**
     * While positive, draw shows the sprite on two ticks out of every four and counts it down.
     */
    public int blinkTimer = 0;
    public boolean isActive = true;
    public boolean isChasing = false;
    public boolean isSearching = false;
    public boolean hasCaptured = false;
    public boolean isBlocked = false;
    /**
     * The target the current path was planned for; update replans whenever targetX or targetY
     * differs from it.
     */
    private int lastTargetY = -1;
    private int lastTargetX = -1;
    private int targetY = -1;
    private int targetX = -1;
    private boolean seenPlayer = false;
    private boolean wasChasing = false;
    public boolean isExploding = false;
    public boolean isWaiting = false;

    public BinaryAssets() {
    }

    /**
     * Puts the actor on grid x, y (pixel x from y, pixel y from x), picks stats and art by type,
     * faces the first waypoint and marks its cell occupied. Types other than 1 to 4 get no sheet
     * and no code table.
     */
    public BinaryAssets(int x, int y, int depth, int type, int[][] waypoints, int pauseTicks) {
        cellY = y;
        cellX = x;
        posX = y * 10;
        posY = x * 10;
        this.depth = depth * 10;

        this.type = type;
        if (this.type == 1) {
            imageIndex = 67;
            sheet = type1Sheet;
            frameCodes = type1Codes;
            this.maxHealth = 200;
            health = this.maxHealth;
            sightRange = 8;
            minDelay = 4;
            maxDelay = 5;
            minChaseDelay = 6;
            maxChaseDelay = 8;
            hitDamage = 60;
        } else if (this.type == 3) {
            imageIndex = 69;
            sheet = type3Sheet;
            frameCodes = type3Codes;
            this.maxHealth = 200;
            health = this.maxHealth;
            sightRange = 8;
            minDelay = 4;
            maxDelay = 5;
            minChaseDelay = 6;
            maxChaseDelay = 8;
            hitDamage = 60;
        } else if (this.type == 2) {
            imageIndex = 68;
            sheet = type2Sheet;
            frameCodes = type2Codes;
            this.maxHealth = 200;
            health = this.maxHealth;
            sightRange = 8;
            minDelay = 4;
            maxDelay = 5;
            minChaseDelay = 6;
            maxChaseDelay = 8;
            hitDamage = 60;
        } else if (this.type == 4) {
            // Type 4 starts out chasing and searching with the player's tile as target, so it
            // never patrols; update re-reads the player's tile on every idle tick.
            imageIndex = 70;
            sheet = type4Sheet;
            frameCodes = type4Codes;
            canPursue = false;
            this.maxHealth = 1000;
            health = this.maxHealth;
            targetX = GameLevel.player.tileX;
            targetY = GameLevel.player.tileY;
            sightRange = 8;
            minDelay = 4;
            maxDelay = 5;
            minChaseDelay = 6;
            maxChaseDelay = 8;
            hitDamage = 60;
            isChasing = true;
            isSearching = true;
        }
        // A new object has no Animation yet, so each actor gets its own, built on its type's
        // sheet.
        if (animation == null) {
            animation = new Animation(sheet);
        }

        this.waypoints = waypoints;
        this.routeId = pauseTicks;

        // beginMove needs animation and frameCodes set above; waypoints must have at least one
        // row.
        this.beginMove(waypoints[this.waypointIndex][2]);
        
        state = 0;
        this.waypointIndex = 0;
        this.waitCounter = 0;
        this.pathSteps = null;

        // Occupancy mark that moves with the actor in update and is removed in die.
        GameLevel.edgeFlags[x][y] += 16;

        this.updateScreenPosition();
        this.fillNearbyCells();

    }

    public final void draw(GraphicsWrapper g) {
        // Clips drawing to the current frame's sector size at the sprite's corner.
        g.setClip(spriteX, spriteY, sheet.getSectorX(animation.getFrameValue()), sheet.getSectorY(animation.getFrameValue()));

        if (blinkTimer > 0) {
            // Draws only when blinkTimer % 4 is 1 or 2: from 18 the sprite shows at 18 and 17,
            // hides at 16 and 15, and so on. This branch draws even when isActive is false, so a
            // dead actor blinks before it disappears.
            if ((blinkTimer % 4) != 0 && (blinkTimer % 4) != 3) {
                animation.setPosition(drawX, drawY);
                animation.draw(g);
            }
            blinkTimer--;
        } else {
            if (isActive) {
                animation.setPosition(drawX, drawY);
                animation.draw(g);
            }
        }
    }

    /**
     * Fills a shape in the level's colour at the actor's base, clipped like draw: a 16x10 or 16x14
     * rectangle for types 2 and 3, otherwise a 10x5 ellipse centred 10 pixels right of posX.
     */
    public final void update(GraphicsWrapper g) {
        g.setClip(spriteX, spriteY, sheet.getSectorX(animation.getFrameValue()), sheet.getSectorY(animation.getFrameValue()));

        g.setColor(GameConstants.colorValues[GameLevel.levelIndex]);

        if (isActive) {

            if (this.type == 2) {
                g.fillRect(posX - GameLevel.scrollX + 2, posY - GameLevel.scrollY - 2, 16, 10);
            } else if (this.type == 3) {
                g.fillRect((posX - GameLevel.scrollX) + 2, ((posY - GameLevel.scrollY) - 2) - 3, 16, 14);
            } else {
                g.fillArc(((posX + 10) - 5) - GameLevel.scrollX, (posY - GameLevel.scrollY) - 2, 10, 5, 0, 360);
            }
        }
    }

    /**
     * Matching moveCounter to triggerStep makes the next chase tick run the attack check;
     * needsReplan asks for a fresh facing decision.
     */
    public final void resetMovement() {
        this.moveCounter = 3;
        this.pauseTicks = defaultPause;
        this.needsReplan = true;
        this.isWaiting = false;
        hasCaptured = false;
        isWaiting = false;
    }

    /**
     * One tick. A running animation is advanced first. Once idle, the actor either follows a chase
     * or search path or walks its waypoint route. Any exception ends the tick silently.
     */
    public final void update() {

        try {

            if (isMoving) {
                animation.advance();

                // At sub-index 0 of a running animation, a walking actor moves one share further.
                if (animation.getSubIndex() == 0 && animation.isRunning()) {
                    if (stepping) {
                        advanceRotation();
                    }
                    updateScreenPosition();
                }

                // When the animation has finished, beginMove restores the standing pose if it was
                // not a walk; stepping is cleared in either case.
                if (!animation.isRunning()) {
                    isMoving = false;

                    if (!stepping) {
                        beginMove(facing);
                    }
                    
                    stepping = false;
                }
                updateScreenPosition();
            }

            if (!isMoving) {
                if (isChasing || isSearching) {
                    if (this.type == 4) {
                        this.targetX = GameLevel.player.tileX;
                        this.targetY = GameLevel.player.tileY;
                    }

                    // Re-plan when the target has changed
                    if (lastTargetY != targetY || lastTargetX != targetX) {
                        findPath(this.targetX, this.targetY);
                        lastTargetY = targetY;
                        lastTargetX = targetX;
                    }

                    if (isChasing) {
                        GameLevel.wakeNear(cellX, cellY,
                                GameLevel.player.tileX,
                                GameLevel.player.tileY,
                                8,
                                false);
                    }

                    // Follow path
                    if (pathSteps != null) {
                        // Step movement
                        if (moveCounter == triggerStep) {
                            
                            // isBlocked, set when another actor collides with this one, suppresses
                            // the attack for this tick.
                            if (isChasing && !isBlocked) {
                                // Player in range + facing
                                if (GameLevel.distance(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY) <= sightRange &&
                                    GameLevel.canStep(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY, facing)) {

                                    // Attack
                                    GameLevel.flash(true);

                                    GameLevel.wakeNear(cellX, cellY,
                                            GameLevel.player.tileX,
                                            GameLevel.player.tileY,
                                            10,
                                            true);

                                    // Turns toward the player before choosing the attack code, so
                                    // the animation matches that direction.
                                    facing = GameLevel.facing(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY);

                                    // Attack animation
                                    playCode(toDirectionIndex(facing) + 0, 3);
                                    hasCaptured = true;
                                    GameLevel.player.applyDamage(hitDamage, 0);

                                    isWaiting = true;
                                    moveCounter = 0;
                                    needsReplan = false;
                                    // The attack also zeroes moveCounter, so no path step is taken
                                    // until it is raised again.
                                    state += GameCanvas.randomRange(minChaseDelay, maxChaseDelay);
                                }
                            }
                        }

                        // Every branch below zeroes moveCounter, so the step block that reads
                        // pathSteps[pathIndex] never runs with -1.
                        if (pathIndex == -1) {
                            if (this.type == 4) {
                                // force repath as we're already here
                                lastTargetY = -1;
                                lastTargetX = -1;

                                this.targetX = GameLevel.player.tileX;
                                this.targetY = GameLevel.player.tileY;

                                moveCounter = 0;
                            } else if (!this.attackIfAdjacent()) {
                                if (isSearching) {
                                    clearTarget();
                                    moveCounter = 0;
                                    pauseTicks = 0;
                                    state += GameCanvas.randomRange(minDelay, maxDelay);
                                } else if (GameLevel.distance(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY) > sightRange) {
                                    isChasing = false;
                                    isSearching = true;
                                    moveCounter = 0;
                                    pauseTicks = 0;
                                    state += GameCanvas.randomRange(minDelay, maxDelay);
                                } else {
                                    moveCounter = 0;
                                }
                            } else {
                                moveCounter = 0;
                            }
                        }

                        if (moveCounter > 0) {
                            facing = GameLevel.facing(cellX, cellY, pathSteps[pathIndex][0], pathSteps[pathIndex][1]);
                            fillNearbyCells();

                            // The player counts as seen only when this actor is not blocked, is
                            // within sightRange, and canStep passes for the facing toward the last
                            // target; otherwise the walk goes on.
                            if (isBlocked ||
                                GameLevel.distance(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY) > sightRange ||
                                !GameLevel.canStep(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY,
                                        GameLevel.facing(cellX, cellY, lastTargetX, lastTargetY))) {
                                // continue - nothing nearby
                            } else {
                                // Player in sight: start chasing
                                GameLevel.flash(true);

                                GameLevel.wakeNear(cellX, cellY,
                                        GameLevel.player.tileX,
                                        GameLevel.player.tileY,
                                        12,
                                        true);

                                isChasing = true;
                                beginMove(GameLevel.facing(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY));
                                fillNearbyCells();

                                moveCounter = 0;
                                return;
                            }

                            // blocking collision
                            if ((GameLevel.edgeFlags[pathSteps[pathIndex][0]][pathSteps[pathIndex][1]] & 16) != 0) {
                                BinaryAssets[] enemies = GameLevel.actors;
                                
                                collisionLoop:
                                {   
                                    for (int i = 0; i < enemies.length; ++i) {
                                        if (enemies[i].isActive && enemies[i].cellX == pathSteps[pathIndex][0]
                                                && enemies[i].cellY == pathSteps[pathIndex][1]) {
                                            // Only an actor that still has steps ahead (pathIndex
                                            // > 0) is flagged as blocked; the scan stops at the
                                            // first actor on that cell.
                                            if (enemies[i].pathIndex > 0) {
                                                enemies[i].isBlocked = true;
                                            }
                                            break collisionLoop;
                                        }
                                    }
                                }

                                moveCounter = 0;
                                // Replans from the current cell to the same target and waits for
                                // the next tick.
                                findPath(this.targetX, this.targetY);
                                return;
                            }

                            // reached player
                            if ((pathSteps[pathIndex][0] == GameLevel.player.tileX &&
                                 pathSteps[pathIndex][1] == GameLevel.player.tileY)) {
                                moveCounter = 0;
                                return;
                            }

                            // Moves the occupancy mark to the new cell. The fixed position starts
                            // at the old cell, so the walk animation slides from there.
                            GameLevel.edgeFlags[cellX][cellY] -= 16;
                            fixedX = cellY * 10 << 8;
                            fixedY = cellX * 10 << 8;
                            cellX = pathSteps[pathIndex][0];
                            cellY = pathSteps[pathIndex][1];
                            GameLevel.edgeFlags[cellX][cellY] += 16;

                            pathIndex--; // progress by one
                            moveCounter--;
                            
                            // startRotation plays the walk and sets stepping; the direct
                            // advanceRotation call applies its first share of movement this tick.
                            startRotation();
                            advanceRotation();

                            fillNearbyCells();
                            attackIfAdjacent();

                            // While chasing within 8 cells, the target tracks the player's new
                            // tile, which triggers a replan on the next idle tick.
                            if (isChasing && isWithinRange(GameLevel.player.tileX, GameLevel.player.tileY)) {
                                setChaseTarget(GameLevel.player.tileX, GameLevel.player.tileY);
                            }

                            updateScreenPosition();
                            return;
                        }

                        // With no step to take, the actor faces the player if within 8 cells and
                        // canStep allows it, otherwise it keeps its current facing, then pauses.
                        if (needsReplan) {
                            isBlocked = false;
                            if (GameLevel.distance(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY) <= 8
                                    && GameLevel.canStep(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY,
                                            GameLevel.facing(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY))) {
                                beginMove(GameLevel.facing(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY));
                                fillNearbyCells();
                                attackIfAdjacent();
                            } else {
                                beginMove(facing);
                            }
                            needsReplan = false;
                            state += GameCanvas.randomRange(minDelay, maxDelay);
                        }
                    } else {
                        // With no path yet, one is planned and the actor pauses before using it.
                        findPath(this.targetX, this.targetY);
                        moveCounter = 0;
                        needsReplan = false;
                        state += GameCanvas.randomRange(minDelay, maxDelay);
                    }

                } else {
                    // Waypoint movement
                    if (cellX == this.waypoints[this.waypointIndex][0] &&
                        cellY == this.waypoints[this.waypointIndex][1] &&
                        this.waypoints[this.waypointIndex][3] == -1) {

                        beginMove(this.waypoints[this.waypointIndex][2]);
                        fillNearbyCells();
                        moveCounter = 0;
                        needsReplan = false;
                        state += GameCanvas.randomRange(minDelay, maxDelay);

                        return;
                    }

                    // A pending replan at rest turns the actor to the waypoint's facing when it
                    // stands on the waypoint, otherwise to its current facing.
                    if (moveCounter == 0 && needsReplan) {
                        if (cellX == this.waypoints[this.waypointIndex][0] &&
                            cellY == this.waypoints[this.waypointIndex][1]) {
                            if (facing != this.waypoints[this.waypointIndex][2]) {
                                beginMove(this.waypoints[this.waypointIndex][2]);
                                fillNearbyCells();
                                attackIfAdjacent();
                            }
                        } else {
                            beginMove(facing);
                        }
                        state += GameCanvas.randomRange(minDelay, maxDelay);
                        needsReplan = false;
                    }

                    // Waypoint logic
                    if (cellX == this.waypoints[this.waypointIndex][0] &&
                        cellY == this.waypoints[this.waypointIndex][1]) {
                        if (this.waypoints[this.waypointIndex][3] == 0) {
                            beginMove(this.waypoints[this.waypointIndex][2]);
                            fillNearbyCells();
                            attackIfAdjacent();
                            waitCounter = 0;
                            this.waypointIndex++;
                            
                            if (this.waypointIndex >= this.waypoints.length) {
                                this.waypointIndex = 0;
                            }
                            
                            findPath(this.waypoints[this.waypointIndex][0], this.waypoints[this.waypointIndex][1]);
                        } else if (waitCounter < this.waypoints[this.waypointIndex][3]) {
                            beginMove(this.waypoints[this.waypointIndex][2]);
                            fillNearbyCells();
                            attackIfAdjacent();

                            if (pathSteps != null) {
                                pathSteps = null;
                            }
                            waitCounter++;

                            moveCounter = 0;
                            pauseTicks = 0;
                        } else if (pathSteps == null) {
                            waitCounter = 0;
                            this.waypointIndex++;
                            if (this.waypointIndex >= this.waypoints.length) {
                                this.waypointIndex = 0;
                            }
                            findPath(this.waypoints[this.waypointIndex][0], this.waypoints[this.waypointIndex][1]);
                        }
                    } else if (pathSteps == null) {
                        waitCounter = 0;
                        this.waypointIndex++;

                        if (this.waypointIndex >= this.waypoints.length) {
                            this.waypointIndex = 0;
                        }
                        findPath(this.waypoints[this.waypointIndex][0], this.waypoints[this.waypointIndex][1]);
                    }

                    if (pathSteps != null) {
                        if (moveCounter > 0) {

                            // blocking collision
                            if ((GameLevel.edgeFlags[pathSteps[pathIndex][0]][pathSteps[pathIndex][1]] & 16) != 0) {
                                moveCounter = 0;
                                findPath(this.waypoints[this.waypointIndex][0], this.waypoints[this.waypointIndex][1]);
                                return;
                            }

                            facing = GameLevel.facing(cellX, cellY, pathSteps[pathIndex][0], pathSteps[pathIndex][1]);
                            fillNearbyCells();

                            // If the player is among the nearby cells, attackIfAdjacent has
                            // already started the chase, so the patrol step is cancelled and the
                            // actor pauses.
                            if (attackIfAdjacent()) {
                                beginMove(facing);
                                needsReplan = false;
                                moveCounter = 0;
                                state += GameCanvas.randomRange(minDelay, maxDelay);
                                return;
                            }

                            // Same cell handover as in the chase branch: the mark moves and the
                            // slide starts from the old cell.
                            GameLevel.edgeFlags[cellX][cellY] -= 16;
                            fixedX = cellY * 10 << 8;
                            fixedY = cellX * 10 << 8;
                            cellX = pathSteps[pathIndex][0];
                            cellY = pathSteps[pathIndex][1];

                            GameLevel.edgeFlags[cellX][cellY] += 16;
                            pathIndex--;
                            moveCounter--;

                            startRotation();
                            advanceRotation();

                            fillNearbyCells();
                            attackIfAdjacent();
                            updateScreenPosition();
                        }
                    } else {
                        // Without a path the patrol just pauses.
                        moveCounter = 0;
                        needsReplan = false;
                        state += GameCanvas.randomRange(minDelay, maxDelay);
                    }
                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * Moves 20 pixels, split evenly over the frame's segment count: with 4 segments each call adds
     * 5120 / 4 = 1280, which is 5 pixels. Only the y moves (1 and 4) update depth. Calls outside a
     * walk just clear stepping.
     */
    private void advanceRotation() {

        if (!isMoving || !stepping) {
            stepping = false;
            return;
        }

        if (animation.isRunning()) {
            switch (facing) {
                case 1:
                    fixedY -= 5120 / sheet.getSectorCount(animation.getFrameValue());
                    posY = fixedY >> 8;
                    depth = posY;
                    break;
                case 2:
                    fixedX -= 5120 / sheet.getSectorCount(animation.getFrameValue());
                    posX = fixedX >> 8;
                    break;
                case 4:
                    fixedY += 5120 / sheet.getSectorCount(animation.getFrameValue());
                    posY = fixedY >> 8;
                    depth = posY;
                    break;
                case 8:
                    fixedX += 5120 / sheet.getSectorCount(animation.getFrameValue());
                    posX = fixedX >> 8;
                    break;
            }
        }
    }

    /**
     * Drops the old path before the collector runs, so its array can be reclaimed. A null result
     * zeroes the counters, and the other code then treats the actor as pathless.
     */
    private void findPath(int tileX, int tileY) {
        pathSteps = null;
        GraphicsWrapper.runGarbageCollector();

        pathSteps = GameLevel.findPath(cellX, cellY, tileX, tileY);
        if (pathSteps == null) {
            moveCounter = 0;
            needsReplan = false;
            return;
        }

        // Starts at the last entry, since steps are taken from the end toward index 0.
        pathIndex = pathSteps.length - 1;
    }

    private void fillNearbyCells() {
        GameLevel.collectReachable(directionOffsets[toDirectionIndex(facing)], nearbyCells, cellX, cellY, facing);
    }

    /**
     * Ignored while inactive, without a code table, or while an animation runs, so a turn
     * requested mid-animation is dropped. The standing code plays with 0 loops and is stopped
     * right away, showing a pose rather than running it.
     */
    private void beginMove(int facing) {
        if (!isActive || animation.isRunning() || frameCodes == null) {
            return;
        }

        this.facing = facing;

        int downIdx = toDirectionIndex(this.facing);
        
        animation.playLoop(frameCodes[downIdx + 14], 0);
        animation.stop();

        updateScreenPosition();
    }

    /**
     * Selects the walking code for the current facing; stepping lets advanceRotation move the
     * actor during it.
     */
    private void startRotation() {
        playCode(toDirectionIndex(facing) + 10, 0);
        stepping = true;
    }

    /**
     * Starts an 18-tick blink and chases the player if within 10 cells.
     */
    public final void checkPlayerNearby() {
        blinkTimer = 18;
        if (GameLevel.distance(cellX, cellY, GameLevel.player.tileX, GameLevel.player.tileY) <= 10) {
            setChaseTarget(GameLevel.player.tileX, GameLevel.player.tileY);
        }
    }

    /**
     * Code 8 is 26 for type 1 and 27 for type 4, while types 2 and 3 hold -1 there, so playCode
     * shows no death animation for them. The cell's mark is removed, and isActive false stops
     * drawing once the blink ends.
     */
    public final void die() {
        health = 0;
        moveCounter = 0;
        pauseTicks = 0;
        
        playCode(8, 0);
        blinkTimer = 18;
        GameLevel.edgeFlags[cellX][cellY] -= 16;
        isExploding = false;
        isChasing = false;
        wasChasing = true;
        isActive = false;
    }

    /**
     * Centres the sprite on posX + 10 and lifts it by three fifths of its height. For width 20,
     * height 30, posX 50, posY 40 and zero scroll, spriteX = 50 - 10 + 10 = 50 and spriteY = 40 -
     * 18 = 22.
     */
    public final void updateScreenPosition() {
        int spriteWidth = sheet.getSectorX(animation.getFrameValue());
        int spriteHeight = sheet.getSectorY(animation.getFrameValue());
        
        spriteX = (posX - GameLevel.scrollX - (spriteWidth >> 1)) + 10;
        spriteY = (posY - ((spriteHeight / 5) * 3)) - GameLevel.scrollY;
        
        drawX = spriteX;
        drawY = spriteY;
    }

    /**
     * Scans x, y pairs up to the end or the first negative x; finding the player's tile starts a
     * chase toward it. tryAttackPlayer below does the same for callers outside this class.
     */
    private boolean attackIfAdjacent() {
        for (int cellIdx = 0; cellIdx < nearbyCells.length && nearbyCells[cellIdx] > -1; cellIdx += 2) {
            if (nearbyCells[cellIdx] == GameLevel.player.tileX && nearbyCells[cellIdx + 1] == GameLevel.player.tileY) {
                setChaseTarget(GameLevel.player.tileX, GameLevel.player.tileY);
                
                return true;
            }
        }
        return false;
    }

    public final boolean tryAttackPlayer() {
        for (int cellIdx = 0; cellIdx < nearbyCells.length && nearbyCells[cellIdx] > -1; cellIdx += 2) {
            if (nearbyCells[cellIdx] == GameLevel.player.tileX && nearbyCells[cellIdx + 1] == GameLevel.player.tileY) {
                setChaseTarget(GameLevel.player.tileX, GameLevel.player.tileY);
                return true;
            }
        }
        return false;
    }

    /**
     * Skips codes past the table or marked -1; otherwise sets isMoving so update advances the
     * animation until it stops.
     */
    private void playCode(int code, int loops) {
        if (code >= frameCodes.length || frameCodes[code] == -1) {
            return;
        }
        isMoving = true;
        animation.playLoop(frameCodes[code], loops);
        updateScreenPosition();
    }

    /**
     * Uses a fixed radius of 8, not sightRange.
     */
    public final boolean isWithinRange(int x, int y) {
        return (GameLevel.distance(cellX, cellY, x, y) <= 8);
    }

    /**
     * Ignored while chasing or inactive, so a chase is never downgraded to a search here.
     */
    public final void setSearchTarget(int x, int y) {
        if (isChasing || !isActive) {
            return;
        }
        if (!seenPlayer) {
            seenPlayer = true;
        }
        isSearching = true;
        targetX = x;
        targetY = y;
    }

    public final void setChaseTarget(int x, int y) {
        if (isActive) {
            if (!wasChasing) {
                wasChasing = true;
            }
            
            isChasing = true;
            targetX = x;
            targetY = y;
        }
    }

    /**
     * With both flags cleared, update runs the waypoint route. The null path makes it plan a new
     * route, moving to the next row unless the actor is on the current one.
     */
    public final void clearTarget() {
        wasChasing = false;
        seenPlayer = false;
        isChasing = false;
        isSearching = false;
        pathSteps = null;
    }

    /**
     * Only lowers health and, at zero or below, halts the counters; die is a separate call. For
     * example, 200 health and a hit of 60 leaves 140.
     */
    public final void takeDamage(int damage, int hitType) {
        this.lastDamage = damage;
        hitFlashTimer = 0;
        health -= this.lastDamage;

        if (health <= 0) {
            moveCounter = 0;
            pauseTicks = 0;
        }
    }

}
