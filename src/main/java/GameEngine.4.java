/*
 * Runs one level's turn-based play through a state machine driven once per tick by handleInput
 * with a bitmask of pressed keys. Each call first handles pending side work: a pause countdown,
 * dying bomb animations and path playback. It then commits any change from state to nextState
 * through the exitState and handleCommand hooks, runs the handler for the current state, and
 * finally calls stepPath. Handlers mostly set nextState rather than state, so most changes take
 * effect on the next call. The static fields (player, actors, bombs, itemLayer, clickArea, scroll
 * values) are level-wide data shared with other classes.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the live state of the level being played. Static members can be read and written by other
 * classes without an engine instance. Instance fields track the current turn, the menu flow and
 * timers local to this engine.
 */
public final class GameEngine implements GameConstants {
    private final byte[][][] tileData;
    private final byte[][] cells;
    private final int[][][] frameIndexes;
    private final int[] bonusTable;
    /**
     * Receives an Integer item id for each collectible the player picks up in movement state 13.
     */
    private Vector entities;
    /**
     * Pickup message built as a prefix text, a space and a name text whenever a collectible is
     * taken.
     */
    private String floatText;
    /**
     * Indexed as [level][entry][field]. Field 0 is matched against player.gridX, field 1 against
     * player.gridY, field 2 is an item id or one of the codes 99 to 102, and field 3 is the value
     * added to GameScreen.collectedItems.
     */
    private final int[][][] eventTable;
    /**
     * Four cell layers, chosen by player.direction (1, 2, 4 or 8 select layers 0 to 3) and passed
     * to findOpenExits when a thrown item looks for target cells.
     */
    private final int[][][] cellStates;
    public static Bomber player;
    public static short scrollX = 0;
    public static short scrollY = 0;
    public static short cameraY = 0;
    public static short pendingScrollY = 0;
    public static short marginX = 0;
    public static short frameCounter = 0;
    public static short lastKeyCode = 0;
    private static short screenHeight = 220;
    /**
     * Number of 20-pixel tile columns across screenWidth, plus 2 so a partly visible column at
     * each edge is still counted.
     */
    public static final int visibleCols = ((GameEngine) null).screenWidth / 20 + 2;
    /**
     * Pixel height of visibleRows tiles at 20 pixels each.
     */
    public static final int VIEW_HEIGHT = ((GameEngine) null).visibleRows * 20;
    public static Image tileImage = null;
    private int drawY;
    private int drawOffsetX;
    private int drawOffsetY;
    private short elapsedTicks;
    private short goalX;
    private short cachedRow;
    /**
     * Cleared to null together with isBusy whenever the camera or the player's move is
     * re-committed in states 2 and 13.
     */
    private short[][] collisionGrid;
    private int frameCounter2;
    /**
     * While true, states 5, 11, 20 and 22 hold back and wait instead of advancing. States 2 and 13
     * reset it to false.
     */
    public static boolean isBusy = false;
    private boolean hasMoved;
    private int deathTimer;
    /**
     * Not read or written in handleInput.
     */
    private int pendingEvent;
    private boolean active;
    private static int animTick = 0;
    public static int enemyCount = 0;
    public static int coinCount = 0;
    public static int deathCount = 0;
    /**
     * Per-cell bit flags indexed [gridX][gridY]. Bit 0x20 blocks item use and leaving a hiding
     * place. Bit 0x40 raises the alarm when the player leaves hiding on that cell.
     */
    public static byte[][] appUrlBytes = (byte[][]) null;
    public static byte[][] itemLayer = (byte[][]) null;
    /**
     * Scripted step rows walked by areaIndex. Column 4 holds the step type, and types 7 and 8 are
     * treated specially when steps are filtered or skipped.
     */
    public static int[][] clickArea;
    private int areaIndex;
    public static boolean actionReady = false;
    private boolean isJumping;
    public int inputAction;
    /**
     * Units other than the player. State 20 runs the turn of actors[attackDirection], and area
     * attacks scan every entry.
     */
    public static Unit[] actors;
    /**
     * Slot 0 holds the projectile in flight and is null when none flies. Slots 1 to 4 hold traps
     * the player places. Slots from 5 upwards hold level objects, where kind 32 is a collectible.
     */
    public static LevelObject[] bombs;
    /**
     * Index into actors of the unit whose turn state 20 is running.
     */
    private int attackDirection;
    private int markerX;
    private int markerY;
    private int markerWidth;
    private int markerHeight;
    private int markerFrame;
    private int markerDelay;
    public static int offsetX = 0;
    public static int musicTrack = 0;
    private int holdTimer;
    private int holdKey;
    private int anchorX;
    public int animPhase2;
    private int attackCooldown;
    private boolean handlingCommand;
    private boolean handlingAction;
    private int subState;
    /**
     * Current state. It changes only through the commit step at the top of handleInput, apart from
     * the direct resets to ammoCount.
     */
    public int state;
    /**
     * Requested state. When it differs from state, the next call runs the exit and enter hooks
     * before switching.
     */
    private int nextState;
    /**
     * State restored when the pause countdown or path playback is cancelled. A value of 2 also
     * stops path playback from taking over the tick.
     */
    private int ammoCount;
    public boolean dialogOpen;
    /**
     * Turn queue of actors including the player. State 23 takes the first element as the next to
     * act, and area attacks rebuild it with insertByDepth.
     */
    private Vector activeSprites;
    private ItemMenuScreen hud;
    /**
     * When set, the next player turn start in state 6 draws 6 cards instead of 2 and then clears
     * the flag.
     */
    private boolean isSwimming;
    private boolean hudDirty;
    /**
     * Holds the id of the item chosen in state 7, which state 8 uses to charge its cost.
     */
    private int respawnTimer;
    /**
     * Alarm strength. State 23 uses it to recompute alarmTimer, and leaving hiding on a 0x40 cell
     * sets both to 100.
     */
    public static int alarmLevel = 0;
    private static int alarmTimer = 0;
    private static boolean fadeActive = false;
    /**
     * Pause countdown. While it is above zero, handleInput returns early every tick after
     * decrementing it.
     */
    private int bossPhase;
    /**
     * Countdown for state 26, which returns to subState when it reaches zero.
     */
    private int lightLevel;
    private String message;
    /**
     * Countdown used on level 12. Each turn's energy drain is subtracted, and at zero or below the
     * wave state 28 starts.
     */
    private int eventCountdown;
    /**
     * The wave's position in pixels. State 28 advances sweepY by 20 each tick and converts both
     * values to grid cells.
     */
    private int sweepX;
    private int sweepY;
    private boolean hidden;
    /**
     * Flat list of (gridX, gridY) pairs of cells a thrown item can reach, filled by findOpenExits.
     * A first value of -1 means no cell was found, and unused pairs hold -1.
     */
    private int[] keyStates;
    /**
     * Even index into keyStates of the pair currently targeted in state 12.
     */
    private int pathStep;
    /**
     * Set once the throw in state 12 has been launched, after which state 12 only updates the
     * projectile and then finishes the action.
     */
    private boolean confirmed;
    /**
     * Chooses the variant of throw in state 12: set for effect 27 (arc height 0 and true passed to
     * fireProjectile), cleared for effect 26 (height 40 and false).
     */
    private boolean isHidden;
    /**
     * Stores the id of the last item of effect type 10 used in state 8.
     */
    private int gravityX;
    /**
     * Running total of the tick bonuses and energy granted by item use, conversions and
     * turn-ending bonuses.
     */
    private int bonusCount;
    private int messageTimer;
    /**
     * When false at level completion, buildStatusText runs before the next level is set up.
     */
    private boolean exitReached;

    /**
     * Advances the game by one tick for the key bitmask key. From its use in state 22: 8 scrolls
     * right, 2 left, 4 down and 1 up. Bits 0x10 and 0x200 confirm, 0x100 backs out, 0x40 opens the
     * free camera and 0x20 is the secondary action. Early returns skip the trailing stepPath call.
     */
    public final void handleInput(int key) {
        // Tick counter kept within 0 to 1000: after the call that raises it to 1001 it starts
        // again at 0.
        anchorX++;
        if (anchorX > 1000) {
            anchorX = 0;
        }
        if (actionReady) {
            isTurnOver();
        }
        // Pause: every tick returns here until the countdown runs out. The back key restores state
        // from ammoCount and zeroes the counter. The decrement below then still runs and leaves it
        // at -1, which also ends the pause.
        if (bossPhase > 0) {
            if ((key & 0x100) != 0) {
                state = ammoCount;
                bossPhase = 0;
            }
            bossPhase--;
            return;
        }
        // Death animation for bombs flagged dead. Kind 92 plays animation 1 and all others
        // animation 0. Once the animation reaches its last frame, the bomb is made not dead and
        // invisible, which frees its slot for state 8 to reuse.
        if (bombs != null) {
            for (int fx = 0; fx < bombs.length; fx++) {
                if (bombs[fx] != null && bombs[fx].dead) {
                    if (!bombs[fx].sprite.playing) {
                        switch (bombs[fx].kind) {
                            case 92:
                                bombs[fx].sprite.playRepeat(1, 0);
                                break;
                            default:
                                bombs[fx].sprite.playRepeat(0, 0);
                                break;
                        }
                    } else if (bombs[fx].sprite.isAtLastFrame()) {
                        bombs[fx].dead = false;
                        bombs[fx].visible = false;
                    }
                    bombs[fx].updateSprite();
                }
            }
        }
        // Path playback takes over the tick unless ammoCount is 2. The back key cancels it. When
        // stepPath finishes the path and hasMoved turns false, state falls back to ammoCount, and
        // the return skips the state handlers.
        if (hasMoved && ammoCount != 2) {
            if ((key & 0x100) != 0) {
                state = ammoCount;
                hasMoved = false;
            }
            stepPath();
            if (!hasMoved) {
                state = ammoCount;
            }
            return;
        }
        // Commit order: the old state's exit hook, then the new state's entry hook, and only if
        // neither flag is set is the switch made. A hook that leaves a flag set keeps nextState
        // pending, so the change is retried next tick. subState remembers the state being left.
        if (nextState != state) {
            if (!handlingCommand) {
                exitState(state);
            }
            if (!handlingAction) {
                handleCommand(nextState);
            }
            if (!handlingCommand && !handlingAction) {
                subState = state;
                state = nextState;
            }
            // The key that caused the change is dropped, so the new state's handler, which runs
            // below in this same call, does not act on it as well.
            GameScreen.clearKeys();
            key = 0;
        }
        if (nextState == state) {
            switch (state) {
                // Paged text: confirm turns the page and leaves once the list is empty, while back
                // empties it and leaves at once. The return goes to subState, except after state
                // 14, where the player goes back to the hand (7) if actions and cards remain, else
                // to the turn menu (15).
                case 1:
                    if ((key & 0x10) == 0 && (key & 0x200) == 0) {
                        if ((key & 0x100) != 0) {
                            hud.markListEmpty();
                            if (subState == 14) {
                                if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                                    nextState = 7;
                                } else {
                                    nextState = 15;
                                }
                            } else {
                                nextState = subState;
                            }
                        }
                        break;
                    }
                    hud.nextMenuPage();
                    if (hud.listEmpty) {
                        if (subState == 14) {
                            if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                                nextState = 7;
                            } else {
                                nextState = 15;
                            }
                        } else {
                            nextState = subState;
                        }
                    }
                    GameScreen.clearKeys();
                    break;
                // Scripted steps at level start. Back or isJumping skips them: the camera
                // recenters on the player, and while isTurnOver reports true, entries are passed
                // over by advancing areaIndex. The first entry of type 7 found is run instead.
                // Otherwise the level music starts and play moves to the turn scheduler, state 23.
                case 2:
                    if ((key & 0x100) != 0 || isJumping) {
                        collisionGrid = (short[][]) null;
                        isBusy = false;
                        centerOn(player.pixelX, player.pixelY);
                        while (isTurnOver()) {
                            if (clickArea[areaIndex][4] == 7) {
                                runCurrentStep();
                                return;
                            }
                            areaIndex++;
                        }
                        isJumping = false;
                        actionReady = false;
                        GameScreen.midiPlayer.play(1, musicIds[enemyCount], -1);
                        nextState = 23;
                    }
                    // Without a skip, each idle tick either runs the next step or, when none is
                    // left, starts the level music and moves to state 23.
                    if (!isBusy) {
                        if (isTurnOver()) {
                            runCurrentStep();
                        } else {
                            GameScreen.midiPlayer.play(1, musicIds[enemyCount], -1);
                            nextState = 23;
                        }
                    }
                    break;
                // End-of-level steps, run one per tick through areaIndex. When all are done,
                // inputAction 0 advances to the next level unless enemyCount is 17; any other case
                // returns to screen 5.
                case 3:
                    dialogOpen = false;
                    if (areaIndex < clickArea.length) {
                        // Step filter: inputAction 1, 2 or 3 runs only entries of type 7 or 8,
                        // inputAction 4 runs only type 7, and other values run every entry.
                        // Skipped entries just advance areaIndex.
                        if ((inputAction != 2 && inputAction != 1 && inputAction != 3
                                || clickArea[areaIndex][4] == 7 || clickArea[areaIndex][4] == 8)
                                && (inputAction != 4 || clickArea[areaIndex][4] == 7)) {
                            runCurrentStep();
                            break;
                        }
                        areaIndex++;
                        break;
                    }
                    // Level advance. enemyCount is used here to index levels, and stageIndex is
                    // the same value capped at VISITED_RECORD.length - 1. Demo mode advances only
                    // while enemyCount is below 6, then shows the state 29 offer when upSellFlag
                    // is 0. Every branch saves and resets ammo.
                    if (inputAction == 0 && enemyCount != 17) {
                        reset();
                        if (!exitReached) {
                            buildStatusText();
                        }
                        if (GameScreen.demoModeFlag == 0) {
                            enemyCount++;
                            GameScreen.stageIndex = enemyCount;
                            if (GameScreen.stageIndex >= VISITED_RECORD.length) {
                                GameScreen.stageIndex = VISITED_RECORD.length - 1;
                            }
                            nextState = 2;
                        } else if (GameScreen.demoModeFlag != 0 && enemyCount < 6) {
                            enemyCount++;
                            GameScreen.stageIndex = enemyCount;
                            if (GameScreen.stageIndex >= VISITED_RECORD.length) {
                                GameScreen.stageIndex = VISITED_RECORD.length - 1;
                            }
                            nextState = 2;
                        } else if (GameScreen.upSellFlag == 0) {
                            nextState = 29;
                        } else {
                            enemyCount++;
                            GameScreen.stageIndex = enemyCount;
                            if (GameScreen.stageIndex >= VISITED_RECORD.length) {
                                GameScreen.stageIndex = VISITED_RECORD.length - 1;
                            }
                            nextState = 2;
                        }
                        GameScreen.saveGame();
                        GameScreen.resetAmmo();
                        break;
                    }
                    GameScreen.nextScreen = 5;
                    return;
                // Back restarts the level from its scripted steps in state 2, reloading the level
                // file first when hidden is set. Bit 0x200 alone (not 0x10) asks to quit through
                // state 25 with text 483.
                case 4:
                    if ((key & 0x100) != 0) {
                        message = " ";
                        reset();
                        GameScreen.resetAmmo();
                        if (hidden) {
                            insertSorted(levelFiles[enemyCount]);
                            selectOption(inputAction);
                            hidden = false;
                        }
                        nextState = 2;
                        break;
                    }
                    if ((key & 0x200) != 0) {
                        hud.textId = 483;
                        nextState = 25;
                    }
                    break;
                // Waits for isBusy to clear before the player's turn begins in state 6.
                case 5:
                    if (!isBusy) {
                        nextState = 6;
                    }
                    break;
                // Start of the player's turn: cards are drawn into player.owner's hand, the cursor
                // moves to the next card and the HUD shows it before hand browsing in state 7.
                case 6:
                    if (isSwimming) {
                        player.owner.drawCards(6);
                        isSwimming = false;
                    } else {
                        player.owner.drawCards(2);
                    }
                    player.owner.nextCursor();
                    hud.openShop(player.owner.getSelected());
                    nextState = 7;
                    break;
                // Hand browsing. sector is the HUD area chosen for the selected card and stays 0
                // when the hand is empty. 0x40 opens the free camera, back opens the turn menu,
                // and left or right cycles the card with a sound unless the HUD is animating.
                case 7: {
                    hud.enableTouch();
                    int sector = 0;
                    if (player.owner.getHandSize() == 0) {
                        hud.disableTouch();
                    } else {
                        if (!ItemMenuScreen.hasShopItems()) {
                            hud.openShop(player.owner.getSelected());
                        }
                        sector = hud.getShopSelection();
                    }
                    if ((key & 0x10) == 0 && (key & 0x200) == 0) {
                        if ((key & 0x40) != 0) {
                            nextState = 22;
                            GameScreen.clearKeys();
                            break;
                        }
                        if ((key & 0x100) != 0) {
                            hud.endTouch();
                            hud.initMenu();
                            nextState = 15;
                            GameScreen.clearKeys();
                            break;
                        }
                        if ((key & 8) != 0 && !hud.animating) {
                            if (player.owner.getHandSize() != 0) {
                                GameScreen.midiPlayer.play(0, 18, 0);
                                player.owner.nextCursor();
                                hud.openShop(player.owner.getSelected());
                                hud.setScrollRight();
                                break;
                            }
                            hud.disableTouch();
                            break;
                        }
                        if ((key & 2) != 0 && !hud.animating) {
                            if (player.owner.getHandSize() != 0) {
                                GameScreen.midiPlayer.play(0, 18, 0);
                                player.owner.previousCursor();
                                hud.openShop(player.owner.getSelected());
                                hud.setScrollLeft();
                            } else {
                                hud.disableTouch();
                            }
                        }
                        break;
                    }
                    // Confirm with cards in hand. The cost shown to the HUD is the item's bonus, 0
                    // if skipNextTick is set, or minus its amount for effect 5. The sector then
                    // picks the action: 0 moves the player (state 13), 1 uses the item, 2 equips
                    // it (state 9) and 3 trades it for energy (state 10).
                    if (!hud.animating) {
                        if (player.owner.getHandSize() != 0) {
                            respawnTimer = player.owner.getSelected();
                            int bonus = player.skipNextTick ? 0 : ItemWeight.items[respawnTimer].bonus;
                            if (ItemWeight.items[respawnTimer].effectType == 5) {
                                bonus = -ItemWeight.items[respawnTimer].amount;
                            }
                            hud.startTouch(bonus);
                            switch (sector) {
                                case 0:
                                    nextState = 13;
                                    break;
                                case 1:
                                    if (ItemWeight.items[respawnTimer].useMode == 0) {
                                        // Directly used items (useMode 0) are refused with text
                                        // 475 when the player's cell has flag 0x20 or
                                        // Bomber.currentState is 2.
                                        if ((itemLayer[player.gridX][player.gridY] & 0x20) == 0
                                                && Bomber.currentState != 2) {
                                            if (ItemWeight.items[respawnTimer].effectType == 26) {
                                                // Throwing items (effects 26 and 27) take the cell
                                                // layer for the facing direction and collect the
                                                // reachable cells into keyStates. With none found
                                                // they show text 474 instead of entering cell
                                                // targeting (state 12).
                                                int[][] cellLayer = (int[][]) null;
                                                switch (player.direction) {
                                                    case 1:
                                                        cellLayer = cellStates[0];
                                                        break;
                                                    case 2:
                                                        cellLayer = cellStates[1];
                                                        break;
                                                    case 4:
                                                        cellLayer = cellStates[2];
                                                        break;
                                                    case 8:
                                                        cellLayer = cellStates[3];
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                findOpenExits(cellLayer, keyStates, player.gridX, player.gridY,
                                                        player.direction);
                                                if (keyStates[0] != -1) {
                                                    pathStep = 0;
                                                    isHidden = false;
                                                    nextState = 12;
                                                } else {
                                                    hud.textId = 474;
                                                    nextState = 24;
                                                }
                                                break;
                                            }
                                            if (ItemWeight.items[respawnTimer].effectType == 27) {
                                                int[][] cellLayer = (int[][]) null;
                                                switch (player.direction) {
                                                    case 1:
                                                        cellLayer = cellStates[0];
                                                        break;
                                                    case 2:
                                                        cellLayer = cellStates[1];
                                                        break;
                                                    case 4:
                                                        cellLayer = cellStates[2];
                                                        break;
                                                    case 8:
                                                        cellLayer = cellStates[3];
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                findOpenExits(cellLayer, keyStates, player.gridX, player.gridY,
                                                        player.direction);
                                                if (keyStates[0] != -1) {
                                                    pathStep = 0;
                                                    isHidden = true;
                                                    nextState = 12;
                                                } else {
                                                    hud.textId = 474;
                                                    nextState = 24;
                                                }
                                                break;
                                            }
                                            if (ItemWeight.items[respawnTimer].effectType == 25) {
                                                nextState = 8;
                                                break;
                                            }
                                            // Other direct items first check for targets within
                                            // twice the item's range. They go to targeting (state
                                            // 11) when updateVisibility reports true and show text
                                            // 474 otherwise.
                                            if (updateVisibility(ItemWeight.items[respawnTimer].range * 2)) {
                                                nextState = 11;
                                                break;
                                            }
                                            hud.textId = 474;
                                            nextState = 24;
                                            break;
                                        }
                                        hud.textId = 475;
                                        nextState = 24;
                                        break;
                                    }
                                    // Items with any other useMode are applied to the player in
                                    // state 8.
                                    if (ItemWeight.items[respawnTimer].useMode == 2) {
                                        nextState = 8;
                                        break;
                                    }
                                    nextState = 8;
                                    break;
                                case 2:
                                    // Effect 11 items cannot be equipped while Bomber.currentState
                                    // is 3 or 2.
                                    if (ItemWeight.items[respawnTimer].effectType == 11
                                            && (Bomber.currentState == 3 || Bomber.currentState == 2)) {
                                        hud.textId = 475;
                                        nextState = 24;
                                        break;
                                    }
                                    nextState = 9;
                                    break;
                                case 3:
                                    nextState = 10;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            hud.disableTouch();
                            hud.clearItems();
                            nextState = 15;
                        }
                    }
                    GameScreen.clearKeys();
                    break;
                }
                // Applies the selected item to the player on confirm, or returns to the hand on
                // back. The effect is chosen from the item's effectType.
                case 8:
                    hud.enableTouch();
                    hud.textId = 476;
                    if ((key & 0x10) == 0 && (key & 0x200) == 0 || hud.animating) {
                        if ((key & 0x100) != 0 && !hud.animating) {
                            nextState = 7;
                            hud.endTouch();
                        }
                    } else {
                        // Effect 13 lowers alarmTimer by the item amount. If it reaches zero or
                        // below, the alarm is cleared completely and fading is switched off.
                        if (ItemWeight.items[player.owner.getSelected()].effectType == 13) {
                            alarmTimer -= ItemWeight.items[player.owner.getSelected()].amount;
                            if (alarmTimer <= 0) {
                                alarmTimer = 0;
                                alarmLevel = 0;
                                setFading(false);
                            }
                        } else if (ItemWeight.items[player.owner.getSelected()].effectType == 12) {
                            // Effect 12 passes the amount to takeDamage with -1 and then caps
                            // health at maxHealth.
                            player.takeDamage(ItemWeight.items[player.owner.getSelected()].amount, -1);
                            if (player.health > player.maxHealth) {
                                player.health = player.maxHealth;
                            }
                        } else if (ItemWeight.items[player.owner.getSelected()].effectType == 7
                                && player.defaultCooldown <= 4) {
                            // Effect 7 raises both the per-turn action allowance and the remaining
                            // actions, but only while defaultCooldown is at most 4. For example, 4
                            // plus an amount of 2 gives 6, after which further effect 7 items add
                            // nothing.
                            player.defaultCooldown += ItemWeight.items[player.owner.getSelected()].amount;
                            player.cooldown += ItemWeight.items[player.owner.getSelected()].amount;
                            player.targetSlot = player.owner.getSelected();
                            player.comboRemaining = ItemWeight.items[player.owner.getSelected()].secondary;
                        } else if (ItemWeight.items[player.owner.getSelected()].effectType == 25) {
                            // Effect 25 places a trap of kind 26 on the player's cell in the first
                            // free slot among 1 to 4, with lifetime set to the item amount. When
                            // all four slots hold visible traps, nothing is placed.
                            for (int slot = 1; slot < 5; slot++) {
                                if (bombs[slot] == null || !bombs[slot].visible) {
                                    bombs[slot] = new LevelObject(player.gridX, player.gridY, 26);
                                    bombs[slot].lifetime = ItemWeight.items[player.owner.getSelected()].amount;
                                    break;
                                }
                            }
                        } else if (ItemWeight.items[player.owner.getSelected()].effectType == 10) {
                            gravityX = player.owner.getSelected();
                        }
                        // Cost: effect 5 items subtract their amount from energy, stopping at 0;
                        // every other item adds its bonus ticks, which are also tallied in
                        // bonusCount.
                        if (ItemWeight.items[respawnTimer].effectType == 5) {
                            if (player.energy >= ItemWeight.items[respawnTimer].amount) {
                                player.energy -= ItemWeight.items[respawnTimer].amount;
                            } else {
                                player.energy = 0;
                            }
                        } else {
                            player.accumulateTicks(ItemWeight.items[respawnTimer].bonus);
                            bonusCount += ItemWeight.items[respawnTimer].bonus;
                        }
                        // Effect 28 sets skipNextTick, which state 7 reads so that the next card's
                        // cost is shown as 0.
                        if (ItemWeight.items[player.owner.getSelected()].effectType == 28) {
                            player.skipNextTick = true;
                        }
                        // Effect 8 deals new cards using amount and secondary instead of
                        // discarding the used card.
                        if (ItemWeight.items[player.owner.getSelected()].effectType == 8) {
                            player.owner.dealHand(ItemWeight.items[player.owner.getSelected()].amount,
                                    ItemWeight.items[player.owner.getSelected()].secondary);
                        } else {
                            player.owner.discardSelected();
                        }
                        hud.disableTouch();
                        if (player.owner.getHandSize() != 0) {
                            hud.openShop(player.owner.getSelected());
                        } else {
                            hud.disableTouch();
                        }
                        // cooldown counts the actions left this turn. The rule repeated after each
                        // action: stay in the hand (7) while actions and cards remain, else go to
                        // the turn menu (15).
                        player.cooldown--;
                        if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                            nextState = 7;
                        } else {
                            nextState = 15;
                        }
                        hud.endTouch();
                    }
                    GameScreen.clearKeys();
                    break;
                case 9:
                    // Equip screen: text 478 when the chosen slot already holds an item, which
                    // confirming overwrites, and text 477 when it is empty.
                    if (player.inventory[player.nextSlotCounter] != -1) {
                        hud.textId = 478;
                    } else {
                        hud.textId = 477;
                    }
                    if ((key & 0x10) == 0 && (key & 0x200) == 0 || hud.animating) {
                        if ((key & 0x100) != 0 && !hud.animating) {
                            nextState = 7;
                            hud.endTouch();
                        } else if ((key & 2) != 0 && !hud.animating) {
                            // Left and right cycle the slot within 0 to slotCount - 1. For
                            // example, with 3 slots, left from 0 gives 2 and right from 2 gives 0.
                            player.nextSlotCounter--;
                            if (player.nextSlotCounter < 0) {
                                player.nextSlotCounter = player.slotCount - 1;
                            }
                        } else if ((key & 8) != 0 && !hud.animating) {
                            player.nextSlotCounter++;
                            if (player.nextSlotCounter > player.slotCount - 1) {
                                player.nextSlotCounter = 0;
                            }
                        }
                    } else {
                        // Confirm stores the item id in the slot. Effects 5, 9 and 15 also load
                        // repeats into inventoryLevels as charges used up later. The slot cursor
                        // returns to 0 for the next equip.
                        hud.confirmSlot();
                        player.cooldown--;
                        player.accumulateTicks(ItemWeight.items[player.owner.getSelected()].bonus);
                        bonusCount += ItemWeight.items[player.owner.getSelected()].bonus;
                        player.inventory[player.nextSlotCounter] = player.owner.getSelected();
                        if (ItemWeight.items[player.owner.getSelected()].effectType == 5
                                || ItemWeight.items[player.owner.getSelected()].effectType == 9
                                || ItemWeight.items[player.owner.getSelected()].effectType == 15) {
                            player.inventoryLevels[player.nextSlotCounter] =
                                    ItemWeight.items[player.owner.getSelected()].repeats;
                        }
                        player.owner.discardSelected();
                        hud.disableTouch();
                        player.nextSlotCounter = 0;
                        if (player.owner.getHandSize() != 0) {
                            hud.openShop(player.owner.getSelected());
                        } else {
                            hud.disableTouch();
                        }
                        if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                            nextState = 7;
                        } else {
                            nextState = 15;
                        }
                        hud.endTouch();
                    }
                    GameScreen.clearKeys();
                    break;
                // Trades the selected card for 3 energy, shown to the HUD with startTouch(3). It
                // uses one action and discards the card.
                case 10:
                    hud.enableTouch();
                    hud.textId = 479;
                    hud.startTouch(3);
                    if ((key & 0x10) == 0 && (key & 0x200) == 0 || hud.animating) {
                        if ((key & 0x100) != 0 && !hud.animating) {
                            nextState = 7;
                            hud.endTouch();
                        }
                    } else {
                        player.energy += 3;
                        bonusCount += 3;
                        player.cooldown--;
                        player.owner.discardSelected();
                        hud.disableTouch();
                        if (player.owner.getHandSize() != 0) {
                            hud.openShop(player.owner.getSelected());
                        }
                        if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                            nextState = 7;
                        } else {
                            nextState = 15;
                        }
                        hud.endTouch();
                    }
                    GameScreen.clearKeys();
                    break;
                case 11: {
                    // A held block item (effect 5) uses up a charge instead of attacking
                    int blockSlot = player.findSlot(5);
                    // blockItem is -1 when no effect 5 item is equipped, and the HUD is then not
                    // told of a block.
                    int blockItem = blockSlot != -1 ? player.inventory[blockSlot] : -1;
                    if (blockItem != -1) {
                        hud.startTouch(0);
                    }
                    // player.idle chooses which target list is active: slotSnapshotAux indexes
                    // bombs and slotSnapshot indexes actors. targetItem is the position in that
                    // list, and the camera pans to that target.
                    if (!hud.animating && !isBusy) {
                        if (player.idle) {
                            planPath(bombs[player.slotSnapshotAux[player.targetItem]].pixelX,
                                    bombs[player.slotSnapshotAux[player.targetItem]].pixelY, 20);
                        } else {
                            planPath(actors[player.slotSnapshot[player.targetItem]].pixelX,
                                    actors[player.slotSnapshot[player.targetItem]].pixelY, 20);
                        }
                        if (processTurn()) {
                            return;
                        }
                        // After an attack (actionDone), the next scripted step runs if one is
                        // pending; otherwise the usual rule returns to the hand or the turn menu.
                        if (player.actionDone) {
                            if (isTurnOver()) {
                                runCurrentStep();
                            } else if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                                nextState = 7;
                            } else {
                                nextState = 15;
                            }
                        } else if ((key & 8) == 0 && (key & 4) == 0) {
                            // Left or up selects the previous target, right or down the next, and
                            // 0x20 or back cancels to the hand. Confirm performs the attack.
                            if ((key & 2) == 0 && (key & 1) == 0) {
                                if ((key & 0x20) == 0 && (key & 0x100) == 0) {
                                    if ((key & 0x10) != 0 || (key & 0x200) != 0) {
                                        if (blockItem != -1) {
                                            player.inventoryLevels[blockSlot]--;
                                            if (player.inventoryLevels[blockSlot] == 0) {
                                                player.clearSlot(blockSlot);
                                            }
                                        } else {
                                            // An attack uses one action and adds its ticks. It
                                            // alerts nearby units by noise unless the item's
                                            // subType is 8.
                                            player.actionDone = true;
                                            player.accumulateTicks(ItemWeight.items[player.owner.getSelected()].bonus);
                                            bonusCount += ItemWeight.items[player.owner.getSelected()].bonus;
                                            player.cooldown--;
                                            if (8 != ItemWeight.items[player.owner.getSelected()].subType) {
                                                alertFromNoise(player.gridX, player.gridY);
                                            }
                                            // A bomb target is detonated where it lies, with its
                                            // lifetime passed to applyBlast, plus a sound and
                                            // vibration.
                                            if (player.idle) {
                                                player.performAction(directionWithTolerance(player.gridX, player.gridY,
                                                        bombs[player.slotSnapshotAux[player.targetItem]].row,
                                                        bombs[player.slotSnapshotAux[player.targetItem]].col, 0));
                                                bombs[player.slotSnapshotAux[player.targetItem]].kill();
                                                applyBlast(bombs[player.slotSnapshotAux[player.targetItem]].row,
                                                        bombs[player.slotSnapshotAux[player.targetItem]].col, 1,
                                                        bombs[player.slotSnapshotAux[player.targetItem]].lifetime, 4);
                                                GameScreen.midiPlayer.play(0, 9, 0);
                                                GameScreen.vibrate(200);
                                            } else {
                                                // An actor target plays a sound chosen by effect 19,
                                                // 23 or 27 and turns the player to face the target.
                                                switch (ItemWeight.items[player.owner.getSelected()].effectType) {
                                                    case 19:
                                                        GameScreen.midiPlayer.play(0, 14, 0);
                                                        GameScreen.vibrate(200);
                                                        break;
                                                    case 23:
                                                        GameScreen.midiPlayer.play(0, 16, 0);
                                                        GameScreen.vibrate(200);
                                                        break;
                                                    case 27:
                                                        GameScreen.midiPlayer.play(0, 17, 0);
                                                        GameScreen.vibrate(200);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                player.performAction(directionWithTolerance(player.gridX, player.gridY,
                                                        actors[player.slotSnapshot[player.targetItem]].tileCol,
                                                        actors[player.slotSnapshot[player.targetItem]].tileRow, 0));
                                                // Area of effect: hitList holds up to (radius + 1)²
                                                // unit indexes, with -1 for unused entries and the
                                                // chosen target first. For example, radius 1 allows
                                                // 4 entries.
                                                int radius = ItemWeight.items[player.owner.getSelected()].radius;
                                                int side = radius + 1;
                                                int count = side * side;
                                                int[] hitList = new int[count];
                                                for (int i = 0; i < count; i++) {
                                                    hitList[i] = -1;
                                                }
                                                hitList[0] = player.slotSnapshot[player.targetItem];
                                                int centerRow = actors[hitList[0]].tileRow;
                                                int centerCol = actors[hitList[0]].tileCol;
                                                // Extra targets are alive actors within radius * 2
                                                // tiles of the centre in both axes, reachable in a
                                                // clear line from the player, and not sharing the
                                                // centre's row or column. That rule also keeps the
                                                // centre target from being added twice.
                                                if (radius > 0) {
                                                    int next = 1;
                                                    int minRow = centerRow - radius * 2;
                                                    int minCol = centerCol - radius * 2;
                                                    int maxRow = centerRow + radius * 2;
                                                    int maxCol = centerCol + radius * 2;
                                                    for (int i = 0; i < actors.length && next < count; i++) {
                                                        if (actors[i].alive && actors[i].tileCol >= minCol
                                                                && actors[i].tileCol <= maxCol && actors[i].tileRow >= minRow
                                                                && actors[i].tileRow <= maxRow && isDirectionClear(player.gridX,
                                                                player.gridY, actors[i].tileCol, actors[i].tileRow,
                                                                directionBetween(player.gridX, player.gridY,
                                                                        actors[i].tileCol, actors[i].tileRow))
                                                                && actors[i].tileRow != centerRow
                                                                && actors[i].tileCol != centerCol) {
                                                            hitList[next] = i;
                                                            next++;
                                                        }
                                                    }
                                                }
                                                // Damage rolls repeats times, and each roll at or
                                                // below secondary on randomBetween(0, 100) adds
                                                // amount. For example, repeats 3, secondary 50 and
                                                // amount 10 yields 0, 10, 20 or 30.
                                                int damage = 0;
                                                for (int i = 0; i < ItemWeight.items[player.owner.getSelected()].repeats; i++) {
                                                    if (randomBetween(0, 100) <= ItemWeight.items[player.owner.getSelected()].secondary) {
                                                        // subType 6 adds one energy to every target for each
                                                        // successful roll.
                                                        if (ItemWeight.items[player.owner.getSelected()].subType == 6) {
                                                            for (int j = 0; j < count; j++) {
                                                                if (hitList[j] != -1) {
                                                                    actors[hitList[j]].energy++;
                                                                }
                                                            }
                                                        }
                                                        damage += ItemWeight.items[player.owner.getSelected()].amount;
                                                    }
                                                }
                                                if (ItemWeight.items[player.owner.getSelected()].subType == 6) {
                                                    // Energy changed: rebuild the turn order
                                                    activeSprites.removeElement(player);
                                                    activeSprites.trimToSize();
                                                    insertByDepth(player);
                                                    // Alive actors of unitType other than 6, 7 and 9 are
                                                    // first all removed and then reinserted with
                                                    // insertByDepth, so each takes a place matching its
                                                    // new energy.
                                                    for (int i = 0; i < actors.length; i++) {
                                                        if (actors[i].alive && actors[i].unitType != 6
                                                                && actors[i].unitType != 7 && actors[i].unitType != 9) {
                                                            activeSprites.removeElement(actors[i]);
                                                            activeSprites.trimToSize();
                                                        }
                                                    }
                                                    for (int i = 0; i < actors.length; i++) {
                                                        if (actors[i].alive && actors[i].unitType != 6
                                                                && actors[i].unitType != 7 && actors[i].unitType != 9) {
                                                            insertByDepth(actors[i]);
                                                        }
                                                    }
                                                    // queueIndex is renumbered from 1 in the rebuilt
                                                    // queue order.
                                                    int order = 1;
                                                    Enumeration enumeration = activeSprites.elements();
                                                    while (enumeration.hasMoreElements()) {
                                                        ((Actor) enumeration.nextElement()).queueIndex = order;
                                                        order++;
                                                    }
                                                }
                                                // Damage is doubled for subType 9 on actors with
                                                // instantCommand. subType 4 also plays the stand
                                                // animation on actors not lockedToCommands. subType
                                                // 7 knocks targets back in the player's facing
                                                // direction instead of alerting them.
                                                for (int i = 0; i < count; i++) {
                                                    if (hitList[i] != -1) {
                                                        if (ItemWeight.items[player.owner.getSelected()].subType == 9
                                                                && actors[hitList[i]].instantCommand) {
                                                            actors[hitList[i]].takeDamage(damage * 2, 0,
                                                                    ItemWeight.items[player.owner.getSelected()].subType);
                                                        } else {
                                                            actors[hitList[i]].takeDamage(damage, 0,
                                                                    ItemWeight.items[player.owner.getSelected()].subType);
                                                        }
                                                        if (ItemWeight.items[player.owner.getSelected()].subType == 4
                                                                && !actors[hitList[i]].lockedToCommands) {
                                                            actors[hitList[i]].playStandAnim();
                                                        }
                                                        if (ItemWeight.items[player.owner.getSelected()].subType == 7) {
                                                            actors[hitList[i]].moveDirection(player.direction);
                                                        } else {
                                                            actors[hitList[i]].alert();
                                                        }
                                                    }
                                                }
                                                // An equipped effect 9 item uses a charge, and the
                                                // slot is cleared at zero charges, to push every hit
                                                // actor one step in the player's direction.
                                                int pushSlot = player.findSlot(9);
                                                int pushItem = pushSlot != -1 ? player.inventory[pushSlot] : -1;
                                                if (pushItem != -1) {
                                                    player.inventoryLevels[pushSlot]--;
                                                    if (player.inventoryLevels[pushSlot] == 0) {
                                                        player.clearSlot(pushSlot);
                                                    }
                                                    for (int i = 0; i < count; i++) {
                                                        if (hitList[i] != -1) {
                                                            actors[hitList[i]].moveDirection(player.direction);
                                                        }
                                                    }
                                                }
                                            }
                                            player.owner.discardSelected();
                                            if (player.owner.getHandSize() != 0) {
                                                hud.openShop(player.owner.getSelected());
                                            } else {
                                                hud.disableTouch();
                                            }
                                            hud.endTouch();
                                        }
                                    }
                                } else {
                                    Bomber.clearTargets();
                                    hud.endTouch();
                                    nextState = 7;
                                }
                            } else {
                                // Next target. Moving past the end of the current list starts
                                // again at 0 and switches to the other list if it exists. For
                                // example, with 2 actors and 1 bomb the order is actor 0, actor 1,
                                // bomb 0, actor 0.
                                animPhase2 = 0;
                                player.targetItem++;
                                int length = (player.idle ? player.slotSnapshotAux : player.slotSnapshot).length;
                                if (player.targetItem >= length) {
                                    player.targetItem = 0;
                                    if (player.idle && player.slotSnapshot != null) {
                                        player.idle = false;
                                    } else if (!player.idle && player.slotSnapshotAux != null) {
                                        player.idle = true;
                                    }
                                }
                            }
                        } else {
                            // Previous target. Going below 0 moves to the last entry of the other
                            // list if it exists, otherwise to the last entry of the same list.
                            animPhase2 = 0;
                            player.targetItem--;
                            if (player.targetItem < 0) {
                                if (player.idle && player.slotSnapshot != null) {
                                    player.targetItem = player.slotSnapshot.length - 1;
                                    player.idle = false;
                                } else if (player.idle && player.slotSnapshot == null) {
                                    player.targetItem = player.slotSnapshotAux.length - 1;
                                } else if (!player.idle && player.slotSnapshotAux == null) {
                                    player.targetItem = player.slotSnapshot.length - 1;
                                } else {
                                    player.targetItem = player.slotSnapshotAux.length - 1;
                                    player.idle = true;
                                }
                            }
                        }
                        GameScreen.clearKeys();
                    }
                    break;
                }
                case 12:
                    // Each keyStates pair is (gridX, gridY). Grid X maps to pixel Y and grid Y to
                    // pixel X, as elsewhere in this method, so the camera pans to the targeted
                    // cell.
                    planPath(keyStates[pathStep + 1] * 20, keyStates[pathStep] * 20, 5);
                    if (!confirmed) {
                        // Move the target between the reachable cells, preferring the same line
                        boolean found = false;
                        // Right looks for a pair with the same first value and second value + 2,
                        // then any pair with second value + 2. For example, from (4, 6) it prefers
                        // (4, 8). Cells are 2 grid units apart.
                        if ((key & 8) != 0) {
                            for (int i = 1; i < keyStates.length; i += 2) {
                                if (keyStates[i - 1] == keyStates[pathStep] && keyStates[i] == keyStates[pathStep + 1] + 2) {
                                    found = true;
                                    pathStep = i - 1;
                                    break;
                                }
                            }
                            if (!found) {
                                for (int i = 1; i < keyStates.length; i += 2) {
                                    if (keyStates[i] == keyStates[pathStep + 1] + 2) {
                                        pathStep = i - 1;
                                        break;
                                    }
                                }
                            }
                        } else if ((key & 2) != 0) {
                            // Left, up and down mirror right: second value - 2, first value - 2
                            // and first value + 2. Pairs marked -1 are passed over, and the target
                            // stays put when no match is found.
                            for (int i = 1; i < keyStates.length; i += 2) {
                                if (keyStates[i] > -1 && keyStates[i - 1] == keyStates[pathStep]
                                        && keyStates[i] == keyStates[pathStep + 1] - 2) {
                                    found = true;
                                    pathStep = i - 1;
                                    break;
                                }
                            }
                            if (!found) {
                                for (int i = 1; i < keyStates.length; i += 2) {
                                    if (keyStates[i] > -1 && keyStates[i] == keyStates[pathStep + 1] - 2) {
                                        pathStep = i - 1;
                                        break;
                                    }
                                }
                            }
                        } else if ((key & 1) != 0) {
                            for (int i = 0; i < keyStates.length; i += 2) {
                                if (keyStates[i] > -1 && keyStates[i + 1] == keyStates[pathStep + 1]
                                        && keyStates[i] == keyStates[pathStep] - 2) {
                                    found = true;
                                    pathStep = i;
                                    break;
                                }
                            }
                            if (!found) {
                                for (int i = 0; i < keyStates.length; i += 2) {
                                    if (keyStates[i] > -1 && keyStates[i] == keyStates[pathStep] - 2) {
                                        pathStep = i;
                                        break;
                                    }
                                }
                            }
                        } else if ((key & 4) != 0) {
                            for (int i = 0; i < keyStates.length; i += 2) {
                                if (keyStates[i] > -1 && keyStates[i + 1] == keyStates[pathStep + 1]
                                        && keyStates[i] == keyStates[pathStep] + 2) {
                                    found = true;
                                    pathStep = i;
                                    break;
                                }
                            }
                            if (!found) {
                                for (int i = 0; i < keyStates.length; i += 2) {
                                    if (keyStates[i] > -1 && keyStates[i] == keyStates[pathStep] + 2) {
                                        pathStep = i;
                                        break;
                                    }
                                }
                            }
                        }
                        if ((key & 0x10) == 0 && (key & 0x200) == 0 || hud.animating) {
                            if ((key & 0x100) != 0 && !hud.animating) {
                                nextState = 7;
                                hud.endTouch();
                            }
                        } else {
                            // Confirm turns the player toward the cell and launches the projectile
                            // into bombs[0]. The throw's power is stored as bombs[0].lifetime from
                            // the item amount.
                            int dir = directionWithTolerance(player.gridX, player.gridY, keyStates[pathStep],
                                    keyStates[pathStep + 1], 0);
                            if (isHidden) {
                                player.performAction(dir);
                                startProjectileAnim(player.gridY * 20, player.gridX * 20 - 20,
                                        keyStates[pathStep + 1] * 20, keyStates[pathStep] * 20, 0, dir);
                                fireProjectile(player.gridX, player.gridY, keyStates[pathStep],
                                        keyStates[pathStep + 1], true);
                            } else {
                                player.performAction(directionWithTolerance(player.gridX, player.gridY,
                                        keyStates[pathStep], keyStates[pathStep + 1], 0));
                                startProjectileAnim(player.gridY * 20, player.gridX * 20 - 20,
                                        keyStates[pathStep + 1] * 20, keyStates[pathStep] * 20, 40, dir);
                                fireProjectile(player.gridX, player.gridY, keyStates[pathStep],
                                        keyStates[pathStep + 1], false);
                            }
                            bombs[0].lifetime = ItemWeight.items[player.owner.getSelected()].amount;
                            confirmed = true;
                        }
                    } else if (bombs[0] != null) {
                        // While the projectile exists, it is moved each tick. subType 3 items pass
                        // 3 to updateProjectile and others pass 4.
                        player.update(0);
                        if (ItemWeight.items[player.owner.getSelected()].subType == 3) {
                            updateProjectile(3);
                        } else {
                            updateProjectile(4);
                        }
                    } else {
                        // Once bombs[0] is null the throw is over: it uses an action, adds ticks
                        // and discards the card, then follows the same step, hand or menu rule as
                        // an attack.
                        if (processTurn()) {
                            return;
                        }
                        player.cooldown--;
                        player.accumulateTicks(ItemWeight.items[player.owner.getSelected()].bonus);
                        bonusCount += ItemWeight.items[player.owner.getSelected()].bonus;
                        player.owner.discardSelected();
                        hud.disableTouch();
                        if (player.owner.getHandSize() != 0) {
                            hud.openShop(player.owner.getSelected());
                        } else {
                            hud.disableTouch();
                        }
                        if (isTurnOver()) {
                            runCurrentStep();
                        } else if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                            nextState = 7;
                        } else {
                            nextState = 15;
                        }
                        hud.endTouch();
                    }
                    GameScreen.clearKeys();
                    break;
                case 13: {
                    if (Bomber.currentState == 7) {
                        // Free movement. The camera follows at speed 2 while Bomber.currentState
                        // is 7 and at 5 otherwise.
                        moveTowardAtSpeed(player.pixelX, player.pixelY, player.direction, 2);
                    } else {
                        moveTowardAtSpeed(player.pixelX, player.pixelY, player.direction, 5);
                    }
                    if ((key & 0x100) != 0) {
                        // Back when every move is used (movesUsed equals moveLimit, or
                        // altMovesUsed does in moveMode 3) commits the move and returns to the
                        // hand.
                        if (player.movesUsed == player.moveLimit
                                || player.moveMode == 3 && player.altMovesUsed == player.moveLimit) {
                            player.confirmMove();
                            updateVisibility(10);
                            nextState = 7;
                            hud.endTouch();
                            if (player.owner.getHandSize() != 0) {
                                hud.openShop(player.owner.getSelected());
                            } else {
                                hud.disableTouch();
                            }
                        } else if (!player.interrupted) {
                            // Back with moves left commits the partial move in place. Traps at the
                            // destination are made non-solid first, so committing does not set
                            // them off.
                            for (int slot = 1; slot < 5; slot++) {
                                if (bombs[slot] != null && bombs[slot].visible && bombs[slot].solid
                                        && player.destRow == bombs[slot].col && player.destCol == bombs[slot].row) {
                                    bombs[slot].solid = false;
                                }
                            }
                            player.confirmMove();
                            snapCamera(player.pixelX, player.pixelY, player.direction);
                            collisionGrid = (short[][]) null;
                            isBusy = false;
                            updateVisibility(10);
                            GameScreen.clearKeys();
                        }
                    } else if ((key & 0x40) != 0 && !player.moving) {
                        nextState = 22;
                    } else if ((key & 0x20) != 0) {
                        // 0x20 acts by Bomber.currentState. State 3 leaves hiding unless the cell
                        // has flag 0x20, and raises the alarm to 100 on a 0x40 cell. State 2 makes
                        // a noise that alerts nearby units. Any other state enters hiding unless
                        // an effect 11 item is equipped.
                        if (Bomber.currentState == 3) {
                            if ((itemLayer[player.gridX][player.gridY] & 0x20) == 0) {
                                player.exitHiding();
                                updateViewport();
                                if ((itemLayer[player.gridX][player.gridY] & 0x40) == 64) {
                                    alarmLevel = 100;
                                    alarmTimer = 100;
                                    notifyMonsters(player.gridX, player.gridY, player.gridX, player.gridY, 12, true);
                                }
                            }
                        } else if (Bomber.currentState == 2) {
                            player.makeNoise();
                            GameScreen.midiPlayer.play(0, 11, 0);
                            GameScreen.vibrate(200);
                            alertFromNoise(player.gridX, player.gridY);
                        } else if (player.findSlot(11) == -1) {
                            player.enterHiding();
                            updateViewport();
                        }
                        GameScreen.clearKeys();
                    }
                    player.update(key);
                    // Traps in slots 1 to 4: a solid trap on the player's cell goes off and stops
                    // the move there, with moves used reset. A trap at the destination that the
                    // player is not standing on becomes solid, so it goes off when the player
                    // reaches it.
                    for (int slot = 1; slot < 5; slot++) {
                        if (bombs[slot] != null && bombs[slot].visible) {
                            if (bombs[slot].solid) {
                                if (player.gridX == bombs[slot].row && player.gridY == bombs[slot].col) {
                                    player.pixelY = bombs[slot].row * 20;
                                    player.pixelX = bombs[slot].col * 20;
                                    bombs[slot].kill();
                                    applyBlast(bombs[slot].row, bombs[slot].col, 1, bombs[slot].lifetime, 4);
                                    GameScreen.midiPlayer.play(0, 9, 0);
                                    GameScreen.vibrate(200);
                                    player.movesUsed = 0;
                                    player.interrupted = true;
                                    player.haltMovement();
                                }
                            } else if (player.destRow == bombs[slot].col && player.destCol == bombs[slot].row
                                    && (player.gridY != bombs[slot].col || player.gridX != bombs[slot].row)) {
                                bombs[slot].solid = true;
                            }
                        }
                    }
                    updateScene();
                    // Pick up the level's collectibles the player steps on
                    for (int i = 5; i < bombs.length; i++) {
                        if (bombs[i] != null && bombs[i].visible && bombs[i].kind == 32 && player.gridX == bombs[i].row
                                && player.gridY == bombs[i].col) {
                            bombs[i].visible = false;
                            for (int entry = 0; entry < eventTable[enemyCount].length; entry++) {
                                if (eventTable[enemyCount][entry][1] == player.gridY
                                        && eventTable[enemyCount][entry][0] == player.gridX) {
                                    StringBuffer buffer;
                                    int textIndex;
                                    // Codes 99 to 102 use texts 521 to 524 as the prefix with text
                                    // 544. Any other value is an item id, shown with text 545 and
                                    // the item's name.
                                    switch (eventTable[enemyCount][entry][2]) {
                                        case 99:
                                            buffer = new StringBuffer().append(GameScreen.texts[521]).append(" ");
                                            textIndex = 544;
                                            break;
                                        case 100:
                                            buffer = new StringBuffer().append(GameScreen.texts[522]).append(" ");
                                            textIndex = 544;
                                            break;
                                        case 101:
                                            buffer = new StringBuffer().append(GameScreen.texts[523]).append(" ");
                                            textIndex = 544;
                                            break;
                                        case 102:
                                            buffer = new StringBuffer().append(GameScreen.texts[524]).append(" ");
                                            textIndex = 544;
                                            break;
                                        default:
                                            buffer = new StringBuffer().append(GameScreen.texts[545]).append(" ");
                                            textIndex = ItemWeight.items[eventTable[enemyCount][entry][2]].nameId;
                                            break;
                                    }
                                    floatText = buffer.append(GameScreen.texts[textIndex]).toString();
                                    // The value in field 3 is recorded only while the first
                                    // element of the level's list is smaller than the number of
                                    // entries for that level. The pickup also interrupts the move.
                                    if (((Integer) GameScreen.collectedItems[enemyCount - 6].firstElement()).intValue()
                                            < eventTable[enemyCount].length) {
                                        GameScreen.collectedItems[enemyCount - 6].addElement(
                                                new Integer(eventTable[enemyCount][entry][3]));
                                    }
                                    entities.addElement(new Integer(eventTable[enemyCount][entry][2]));
                                    messageTimer = 0;
                                    player.interrupted = true;
                                }
                            }
                        }
                    }
                    // A stationary player takes on the current direction unless Bomber.lastState
                    // is 6 or 7.
                    if (!player.moving && Bomber.lastState != 6 && Bomber.lastState != 7) {
                        player.applyDirection(player.direction);
                    }
                    // Confirm while stationary in Bomber.currentState 1, 3 or 2 ends the move and
                    // goes to state 14.
                    if ((key & 0x10) != 0 || (key & 0x200) != 0) {
                        if (!player.moving && (Bomber.currentState == 1 || Bomber.currentState == 3
                                || Bomber.currentState == 2)) {
                            nextState = 14;
                        }
                        GameScreen.clearKeys();
                    }
                    if (isTurnOver() && !player.moving) {
                        runCurrentStep();
                    }
                    break;
                }
                case 14: {
                    // After moving: the camera settles and the player updates without keys.
                    // processTurn can end the call once the player has stopped.
                    moveTowardAtSpeed(player.pixelX, player.pixelY, player.direction, 5);
                    player.update(0);
                    if (!player.moving && processTurn()) {
                        return;
                    }
                    int target = 0;
                    // A strike is possible only when the player has not struck, is not moving and
                    // is not in Bomber.currentState 2 or 3. The target is the first alive actor at
                    // distance 2 (one cell) in the facing direction with a clear line and aiState
                    // other than 4.
                    if (!player.struck && !player.moving) {
                        player.canStrike = false;
                        if (Bomber.currentState != 2 && Bomber.currentState != 3) {
                            for (int i = 0; i < actors.length; i++) {
                                if (actors[i].alive
                                        && tileDistance(player.gridX, player.gridY, actors[i].tileCol, actors[i].tileRow) == 2
                                        && isDirectionClear(player.gridX, player.gridY, actors[i].tileCol, actors[i].tileRow,
                                                player.direction)
                                        && actors[i].aiState != 4) {
                                    player.canStrike = true;
                                    target = i;
                                    break;
                                }
                            }
                        }
                    } else {
                        player.canStrike = false;
                    }
                    // 0x20 strikes that actor for 30 damage of type 4 and knocks it back, unless
                    // it is immune.
                    if ((key & 0x20) != 0) {
                        if (player.canStrike) {
                            GameScreen.midiPlayer.play(0, 15, 3);
                            GameScreen.vibrate(200);
                            GameScreen.vibrate(200);
                            if (!actors[target].immune) {
                                player.canStrike = false;
                                actors[target].takeDamage(30, 0, 4);
                                actors[target].moveDirection(player.direction);
                                GameScreen.vibrate(200);
                                player.attackUnit(target);
                            }
                        }
                        GameScreen.clearKeys();
                    } else if (!player.moving && isTurnOver()) {
                        runCurrentStep();
                    } else if (Bomber.currentState != 2) {
                        player.applyDirection(key);
                    }
                    // Back returns to movement (13), 0x40 opens the free camera, and confirm
                    // finishes the move action below.
                    updateVisibility(10);
                    if ((key & 0x100) != 0) {
                        nextState = 13;
                        break;
                    }
                    if ((key & 0x10) == 0 && (key & 0x200) == 0) {
                        if ((key & 0x40) != 0) {
                            nextState = 22;
                        }
                        break;
                    }
                    player.accumulateTicks(ItemWeight.items[player.owner.getSelected()].bonus);
                    bonusCount += ItemWeight.items[player.owner.getSelected()].bonus;
                    player.cooldown--;
                    player.owner.discardSelected();
                    if (player.owner.getHandSize() != 0) {
                        hud.openShop(player.owner.getSelected());
                    } else {
                        hud.disableTouch();
                    }
                    if (enemyCount == 14 && (inputAction == 0 || inputAction == 4)) {
                        // Rating depends on how far the player got from the goal cell
                        int distance;
                        if ((distance = tileDistance(player.gridX, player.gridY, 5, 13)) <= 8) {
                            hud.showLines(TextLists.lines[38]);
                        } else if (distance <= 16) {
                            hud.showLines(TextLists.lines[37]);
                        } else if (distance <= 24) {
                            hud.showLines(TextLists.lines[36]);
                        } else if (distance > 24) {
                            hud.showLines(TextLists.lines[35]);
                        }
                        nextState = 1;
                        hud.endTouch();
                        break;
                    }
                    if (player.cooldown != 0 && player.owner.getHandSize() != 0) {
                        nextState = 7;
                    } else {
                        nextState = 15;
                    }
                    hud.endTouch();
                    break;
                }
                case 15:
                    // Turn menu. Back reopens the hand when actions remain, a menu item is chosen
                    // and cards are held. 0x40 opens the free camera.
                    hud.turnMenuOpen = true;
                    if (!hud.animating) {
                        int choice = hud.getTurnMenuSelection();
                        if ((key & 0x10) == 0 && (key & 0x200) == 0) {
                            if ((key & 0x100) != 0 && player.cooldown > 0) {
                                if (choice != 0) {
                                    if (player.owner.getHandSize() == 0) {
                                        hud.disableTouch();
                                    } else {
                                        hud.openShop(player.owner.getSelected());
                                        nextState = 7;
                                        hud.turnMenuOpen = false;
                                    }
                                }
                            } else if ((key & 0x40) != 0) {
                                nextState = 22;
                                hud.turnMenuOpen = false;
                            }
                        } else {
                            // Choice 1 ends the turn. Choice 2 opens the paged view (17), and
                            // choice 5 asks to quit. Choices 3, 4, 6 and 8 only play a sound.
                            switch (choice) {
                                case 1:
                                    GameScreen.midiPlayer.play(0, 12, 0);
                                    // Ending a turn without using any action (cooldown still equal
                                    // to defaultCooldown) grants 4 energy.
                                    if (player.cooldown == player.defaultCooldown) {
                                        player.energy += 4;
                                        bonusCount += 4;
                                    }
                                    nextState = 23;
                                    hud.turnMenuOpen = false;
                                    player.owner.endTurn();
                                    break;
                                case 2:
                                    GameScreen.midiPlayer.play(0, 12, 0);
                                    nextState = 17;
                                    hud.turnMenuOpen = false;
                                    break;
                                case 3:
                                    GameScreen.midiPlayer.play(0, 12, 0);
                                    break;
                                case 4:
                                    GameScreen.midiPlayer.play(0, 13, 0);
                                    break;
                                case 5:
                                    GameScreen.midiPlayer.play(0, 12, 0);
                                    hud.textId = 483;
                                    nextState = 25;
                                    hud.turnMenuOpen = false;
                                    break;
                                case 6:
                                    GameScreen.midiPlayer.play(0, 13, 0);
                                    break;
                                case 8:
                                    GameScreen.midiPlayer.play(0, 13, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    GameScreen.clearKeys();
                    break;
                // Paged view: direction keys page the HUD, and back returns to the state it was
                // opened from.
                case 17:
                    if ((key & 2) != 0) {
                        hud.pageLeft();
                    } else if ((key & 8) != 0) {
                        hud.pageRight();
                    } else if ((key & 1) != 0) {
                        hud.pageUp();
                    } else if ((key & 4) != 0) {
                        hud.pageDown();
                    } else if ((key & 0x100) != 0) {
                        nextState = subState;
                    }
                    GameScreen.clearKeys();
                    break;
                // Up and down move the HUD selection. Back asks to quit and confirm proceeds to
                // the end-of-level steps (state 3).
                case 18:
                    if ((key & 1) != 0) {
                        hud.selectPrevious();
                    } else if ((key & 4) != 0) {
                        hud.selectNext();
                    } else if ((key & 0x100) != 0) {
                        hud.textId = 483;
                        nextState = 25;
                    } else if ((key & 0x10) != 0 || (key & 0x200) != 0) {
                        nextState = 3;
                    }
                    GameScreen.clearKeys();
                    break;
                case 20:
                    // Back during an enemy turn cycles gameSpeed through 1, 2 and 3. After 3 it
                    // goes back to 1.
                    if ((key & 0x100) != 0) {
                        GameScreen.gameSpeed++;
                        if (GameScreen.gameSpeed > 3) {
                            GameScreen.gameSpeed = 1;
                        }
                        GameScreen.clearKeys();
                        break;
                    }
                    // The tick is skipped while the unit waits, or has reached its target action
                    // state while isBusy is set.
                    if (isBusy && (actors[attackDirection].actionState == actors[attackDirection].targetState
                            || actors[attackDirection].waiting)) {
                        break;
                    }
                    // gameSpeed sub-steps run per tick, so higher speeds play the enemy turn
                    // faster.
                    for (int step = 0; step < GameScreen.gameSpeed; step++) {
                        // Before each action: processTurn may end the call, and an alive unit
                        // spends an action point and a card from swayPattern. At zero points the
                        // turn passes back to the scheduler (23); otherwise action state 3 starts.
                        if (!actors[attackDirection].turnStarted && !actors[attackDirection].shooting) {
                            if (processTurn()) {
                                return;
                            }
                            if (actors[attackDirection].alive) {
                                actors[attackDirection].actionPoints--;
                                actors[attackDirection].swayPattern.nextCursor();
                                actors[attackDirection].swayPattern.discardSelected();
                            }
                            if (actors[attackDirection].actionPoints <= 0) {
                                nextState = 23;
                                break;
                            }
                            actors[attackDirection].actionState = 3;
                            actors[attackDirection].turnStarted = true;
                        } else {
                            // During the action a trap under the unit goes off and resets its
                            // actionState to 0. The unit then thinks and moves, and the camera
                            // follows either the player or the unit.
                            for (int slot = 1; slot < 5; slot++) {
                                if (bombs[slot] != null && bombs[slot].visible && !bombs[slot].dead
                                        && actors[attackDirection].tileCol == bombs[slot].row
                                        && actors[attackDirection].tileRow == bombs[slot].col) {
                                    bombs[slot].kill();
                                    applyBlast(bombs[slot].row, bombs[slot].col, 1, bombs[slot].lifetime, 4);
                                    GameScreen.midiPlayer.play(0, 9, 0);
                                    GameScreen.vibrate(200);
                                    actors[attackDirection].actionState = 0;
                                }
                            }
                            player.update(0);
                            actors[attackDirection].think();
                            actors[attackDirection].advance();
                            updateScene();
                            if (actors[attackDirection].followsPlayer) {
                                planPath(player.pixelX, player.pixelY, 20);
                            } else {
                                centerOn(actors[attackDirection].pixelX, actors[attackDirection].pixelY);
                            }
                            // A shooting unit fires at the player's cell when no projectile exists
                            // and nothing is busy, with its shotDamage as the projectile's power.
                            // It stops shooting once the projectile is gone.
                            if (actors[attackDirection].shooting) {
                                if (bombs[0] == null) {
                                    if (!isBusy) {
                                        int dir = directionWithTolerance(actors[attackDirection].tileCol,
                                                actors[attackDirection].tileRow, player.gridX, player.gridY, 0);
                                        startProjectileAnim(actors[attackDirection].tileRow * 20,
                                                actors[attackDirection].tileCol * 20 - 10, player.gridY * 20,
                                                player.gridX * 20, 0, dir);
                                        fireProjectile(actors[attackDirection].tileCol, actors[attackDirection].tileRow,
                                                player.gridX, player.gridY, true);
                                        bombs[0].lifetime = actors[attackDirection].shotDamage;
                                    }
                                } else {
                                    updateProjectile(4);
                                    if (bombs[0] == null) {
                                        actors[attackDirection].shooting = false;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 22:
                    // Free camera. Each held direction scrolls 12 pixels per tick, since 96 >> 3
                    // is 12 and -(-(-96) >> 3) is -12. goalX and cachedRow fall back to 0 when no
                    // direction is held.
                    if (!isBusy) {
                        boolean scrolled = false;
                        if ((key & 8) != 0 && !hud.animating) {
                            this.goalX = 96;
                            scrollBy(this.goalX >> 3, 0);
                            scrolled = true;
                        }
                        if ((key & 2) != 0 && !hud.animating) {
                            this.goalX = -96;
                            scrollBy(-(-this.goalX >> 3), 0);
                            scrolled = true;
                        }
                        if ((key & 4) != 0 && !hud.animating) {
                            this.cachedRow = 96;
                            scrollBy(0, this.cachedRow >> 3);
                            scrolled = true;
                        }
                        if ((key & 1) != 0 && !hud.animating) {
                            this.cachedRow = -96;
                            scrollBy(0, -(-this.cachedRow >> 3));
                            scrolled = true;
                        }
                        if (!scrolled) {
                            this.goalX = 0;
                            this.cachedRow = 0;
                        }
                        cameraY = 0;
                        pendingScrollY = 0;
                        // 0x40 or back leaves to the state the camera was opened from. Unless that
                        // is 7 or 15, the camera snaps back to the player.
                        if (((key & 0x40) != 0 || (key & 0x100) != 0) && !hud.animating) {
                            if (subState != 7 && subState != 15) {
                                active = true;
                                moveTowardAtSpeed(player.pixelX, player.pixelY, player.direction, 20);
                            }
                            nextState = subState;
                        }
                    }
                    break;
                case 23: {
                    Actor lead;
                    // Turn scheduler. If the queue's first unit has energy left, that amount is
                    // taken from the player, every actor, an equipped effect 15 item's charges and
                    // the level 12 countdown. For example, 3 energy sets alarmTimer to alarmLevel
                    // - 9 when updateMonsters returns false.
                    if ((lead = (Actor) activeSprites.firstElement()).energy > 0) {
                        int drain = lead.energy;
                        if (alarmLevel > 0 && !updateMonsters()) {
                            alarmTimer = alarmLevel - drain * 3;
                            if (alarmTimer <= 0) {
                                setFading(false);
                            }
                        }
                        player.energy -= drain;
                        int drainSlot = player.findSlot(15);
                        int drainItem = drainSlot != -1 ? player.inventory[drainSlot] : -1;
                        if (drainItem != -1) {
                            player.inventoryLevels[drainSlot] -= drain;
                            if (player.inventoryLevels[drainSlot] <= 0) {
                                player.inventoryLevels[drainSlot] = 0;
                                player.clearSlot(drainSlot);
                            }
                        }
                        for (int i = 0; i < actors.length; i++) {
                            actors[i].energy -= drain;
                        }
                        if (enemyCount == 12) {
                            eventCountdown -= drain;
                            if (eventCountdown <= 0) {
                                nextState = 28;
                                return;
                            }
                        }
                    }
                    // A player out of energy is moved to the front of the queue, so the player
                    // acts next.
                    if (player.energy <= 0) {
                        activeSprites.removeElement(player);
                        activeSprites.insertElementAt(player, 0);
                        lead = player;
                    }
                    // The player's turn goes through state 5. Any other unit draws 2 cards and
                    // takes its turn in state 20.
                    if (lead instanceof Bomber) {
                        nextState = 5;
                        break;
                    }
                    Unit unit;
                    (unit = (Unit) activeSprites.firstElement()).swayPattern.drawCards(2);
                    unit.swayPattern.nextCursor();
                    nextState = 20;
                    break;
                }
                case 24:
                    // Waits for back or confirm while the HUD is idle, then returns to the hand.
                    if ((key & 0x100) == 0 && (key & 0x10) == 0 && (key & 0x200) == 0 || hud.animating) {
                        break;
                    }
                    nextState = 7;
                    hud.endTouch();
                    break;
                case 25:
                    // Quit confirmation. Back returns to subState. Confirm coming from state 18
                    // with inputAction 0 and enemyCount below 17 first advances and saves the
                    // level, as in state 3.
                    if ((key & 0x10) == 0 && (key & 0x200) == 0) {
                        if ((key & 0x100) != 0) {
                            nextState = subState;
                        }
                        break;
                    }
                    if (subState == 18 && inputAction == 0 && enemyCount < 17) {
                        if (GameScreen.demoModeFlag == 0) {
                            enemyCount++;
                            GameScreen.stageIndex = enemyCount;
                            if (GameScreen.stageIndex >= VISITED_RECORD.length) {
                                GameScreen.stageIndex = VISITED_RECORD.length - 1;
                            }
                        } else if (GameScreen.demoModeFlag != 0 && enemyCount < 6) {
                            enemyCount++;
                            GameScreen.stageIndex = enemyCount;
                            if (GameScreen.stageIndex >= VISITED_RECORD.length) {
                                GameScreen.stageIndex = VISITED_RECORD.length - 1;
                            }
                        }
                        GameScreen.saveGame();
                        GameScreen.resetAmmo();
                    }
                    // Then screen 6 when the ending is unlocked outside demo mode, the offer state
                    // 29 in demo mode, else screen 5.
                    if (GameScreen.endingUnlocked && GameScreen.demoModeFlag == 0) {
                        GameScreen.nextScreen = 6;
                        break;
                    }
                    if (GameScreen.demoModeFlag != 0) {
                        nextState = 29;
                        break;
                    }
                    GameScreen.nextScreen = 5;
                    break;
                case 26:
                    // Counts down and returns to subState when lightLevel reaches zero.
                    lightLevel--;
                    if (lightLevel <= 0) {
                        nextState = subState;
                    }
                    break;
                case 27:
                    // Paged text like state 1, but it always returns to subState.
                    if ((key & 0x10) == 0 && (key & 0x200) == 0) {
                        if ((key & 0x100) != 0) {
                            hud.markListEmpty();
                            nextState = subState;
                        }
                        break;
                    }
                    hud.nextMenuPage();
                    if (hud.listEmpty) {
                        nextState = subState;
                    }
                    GameScreen.clearKeys();
                    break;
                case 28: {
                    // A sweeping wave hits everything on its row once
                    int sweepRow = sweepY / 20 + 10;
                    int sweepCol = sweepX / 20;
                    if (!player.hitByWave && player.gridX == sweepRow
                            && (player.gridY == sweepCol || player.gridY == sweepCol + 2)) {
                        player.takeDamage(150, 0);
                        player.setPose(4);
                        player.hitByWave = true;
                    }
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].alive && !actors[i].hitByWave && actors[i].tileCol == sweepRow
                                && (actors[i].tileRow == sweepCol || actors[i].tileRow == sweepCol + 2)) {
                            actors[i].takeDamage(150, 0, -1);
                            actors[i].moveDirection(4);
                            actors[i].hitByWave = true;
                        }
                    }
                    if (processTurn()) {
                        return;
                    }
                    // The wave moves 20 pixels per tick with the camera 200 pixels ahead. It ends
                    // after sweepY passes deathCount * 20 + 200, for example 800 when deathCount
                    // is 30.
                    sweepY += 20;
                    centerOn(sweepX, sweepY + 200);
                    if (sweepY > deathCount * 20 + 200) {
                        nextState = 23;
                    }
                    break;
                }
                case 29:
                    // Offer screen: back returns to screen 5.
                    if ((key & 0x100) != 0) {
                        GameScreen.nextScreen = 5;
                        break;
                    }
                    // In demo mode 2, 0x200 hands upsellUrl to the platform. platformRequest
                    // returns true when the MIDlet must exit before the request can be served, and
                    // exceptions leave the game running.
                    if ((key & 0x200) != 0 && GameScreen.demoModeFlag == 2) {
                        boolean mustExit = false;
                        try {
                            GameScreen.exiting = true;
                            mustExit = ((MIDlet) GameScreen.midlet).platformRequest(GameScreen.upsellUrl);
                        } catch (Exception ex) {}
                        if (mustExit) {
                            ((MIDlet) GameScreen.midlet).notifyDestroyed();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after every state handler that did not return early.
        stepPath();
    }
}
