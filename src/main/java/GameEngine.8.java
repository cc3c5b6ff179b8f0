/*
 * Runs one level's scripted flow and turn logic. runCurrentStep walks the clickArea step list, one
 * step per call: it shows dialogs, moves the player, switches state, scores the level or resets
 * it, and leaves requests in nextState. processTurn advances units every call, sets off bombs that
 * actors stand on, and removes at most one dead actor per call. setFading raises or lowers a
 * shared static alarm and counts raises in bonusStars, which the scoring step subtracts.
 * pickSpawnIndices and buildStatusText turn the level's results, selected by enemyCount, into item
 * rewards and unlock text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameEngine implements GameConstants {
    /**
     * Grid passed to loadCells when scripted action 9 resets the level.
     */
    private final byte[][] cells;
    private final int[][][] frameIndexes;
    /**
     * Indexed by enemyCount and added as a flat term in the action-8 score.
     */
    private final int[] bonusTable;
    /**
     * Integer codes read by pickSpawnIndices: item ids, or 99..102 for three random picks; its
     * size also feeds the record update and HUD.
     */
    private Vector entities;
    /**
     * Only the length of the row for enemyCount is read, as the total that the record counter and
     * HUD compare against.
     */
    private final int[][][] eventTable;
    private final int[][][] cellStates;
    public static Bomber player;
    public static Image tileImage = null;
    public static Painter currentScreen = null;
    private short elapsedTicks;
    public static boolean isBusy = false;
    private boolean hasMoved;
    private boolean active;
    public static int enemyCount = 0;
    /**
     * Script steps: column 4 is the action code, columns 5 and 6 its arguments; action 7 reads
     * every entry from 5 to the end.
     */
    public static int[][] clickArea;
    /**
     * Position in clickArea; runCurrentStep increments it on every call, even past the end.
     */
    private int areaIndex;
    public static boolean actionReady = false;
    public static Unit[] actors;
    public static LevelObject[] bombs;
    public int state;
    private int nextState;
    /**
     * Holds the value of state saved by actions 1 and 6 before state is forced to 2.
     */
    private int ammoCount;
    private Vector activeSprites;
    private ItemMenuScreen hud;
    public static int alarmLevel = 0;
    private static int alarmTimer = 0;
    private static boolean fadeActive = false;
    private int bossPhase;
    private String message;
    private int bonusCount;
    private int killCount;
    /**
     * Raised by setFading and charged at 100 points each in the action-8 score.
     */
    private static int bonusStars = 0;
    /**
     * Despite its name, holds the level score computed in action 8 before it is added to
     * Game.score.
     */
    private int flashTimer;
    /**
     * Latches so the enemyCount 17 match cue in action 1 plays only once.
     */
    private boolean isFlipped;
    private boolean exitReached;

    // Runs the scripted step at areaIndex and advances to the next one.
    private void runCurrentStep() {
        int stepAction;
        // Once areaIndex runs past the script, the switch is skipped but the flags below are still
        // cleared and the index still grows.
        if (areaIndex < clickArea.length) {
            stepAction = clickArea[areaIndex][4];
            switch (stepAction) {
                case 0:
                    // A negative dialog id makes the step silent and leaves nextState unchanged.
                    if (clickArea[areaIndex][5] >= 0) {
                        Game.midiPlayer.play(0, 8, 0);
                        Game.vibrate(200);
                        hud.paintDialog(Dialogs.texts[clickArea[areaIndex][5]]);
                        nextState = 1;
                    }
                    break;
                case 1:
                    // Keeps the current state so it can be restored after the forced state 2.
                    ammoCount = state;
                    state = 2;
                    // Cell arguments are scaled by 20 pixels, column 6 as x and column 5 as y; a
                    // step with 3 and 4 asks for a path to (60, 80) with step 20.
                    planPath(clickArea[areaIndex][6] * 20, clickArea[areaIndex][5] * 20, 20);
                    if (enemyCount == 17) {
                        // The cue fires only when this step's target cell equals the frameScripts
                        // entry at the same index for enemyCount 17.
                        if (frameScripts[enemyCount][areaIndex][6] == clickArea[areaIndex][6]
                                && frameScripts[enemyCount][areaIndex][5] == clickArea[areaIndex][5]) {

                            if (!isFlipped) {

                                isFlipped = true;
                                Game.midiPlayer.play(1, 6, 0);
                                Game.vibrate(200);
                            }
                        }
                    }
                    // Records that a scripted move was issued this step.
                    hasMoved = true;
                    break;
                case 5:
                    nextState = 3;
                    break;
                case 6:
                    ammoCount = state;
                    state = 2;
                    // Column 5 is taken as the new bossPhase, and pending keys are dropped so
                    // input buffered before the switch is not acted on.
                    bossPhase = clickArea[areaIndex][5];
                    Game.clearKeys();
                    break;
                case 7:
                    // the step's remaining entries are string ids joined into a message
                    message = "";
                    int index;
                    for (index = 5; index < clickArea[areaIndex].length; index++) {
                        message += Game.strings[clickArea[areaIndex][index]];
                        // Every id adds a trailing space, so ids for "A" and "B" give "A B "; the
                        // comparisons below include that trailing space for this reason.
                        message = (message += " ");
                    }
                    // The joined text picks one of two music cues; any other text plays nothing
                    // but still requests state 26.
                    if (message.equals(Game.strings[495] + " " + Game.strings[496] + " ")) {
                        Game.midiPlayer.play(1, 3, 0);
                    } else if (message.equals(Game.strings[495] + " " + Game.strings[497] + " ")) {
                        Game.midiPlayer.play(1, 4, 0);
                    }
                    nextState = 26;
                    break;
                case 8:
                    // (enemyCount - 6) / 100 is integer division, so the multiplier stays 1 for
                    // enemyCount 6 through 105. With killCount 4, a table value of 500, bonusStars
                    // 1 and bonusCount 10 this gives 1200 + 500 - 150 = 1550.
                    flashTimer = killCount * 300 * (1 + (enemyCount - 6) / 100) + bonusTable[enemyCount] - (bonusStars * 100 + bonusCount * 5);
                    Game.score += flashTimer;
                    // The first element of the record list for this level grows by entities.size()
                    // only while it is below the level's eventTable row length; it is not clamped,
                    // so one update can carry it past that length.
                    if (((Integer) Game.recordLists[enemyCount - 6].firstElement()).intValue() < eventTable[enemyCount].length) {
                        Vector recordVector = Game.recordLists[enemyCount - 6];

                        recordVector.setElementAt(new Integer(((Integer) (Game.recordLists[enemyCount - 6].elementAt(0))).intValue() + entities.size()), 0);
                    }
                    // pickSpawnIndices runs here as an argument, so computing the summary also
                    // unlocks the rewarded items and raises their counts.
                    hud.setItems(bonusCount, killCount, bonusStars, flashTimer, Game.score, entities.size()
                            , eventTable[enemyCount].length, pickSpawnIndices());
                    nextState = 18;
                    break;
                case 9:
                    // Clearing the sprite list first lets the player be re-added below as its only
                    // member.
                    activeSprites.removeAllElements();
                    for (index = 0; index < actors.length; index++) {
                        // Only living actors get die(), so an actor already dead is not processed
                        // twice.
                        if (actors[index].alive) {
                            actors[index].die();
                        }
                    }

                    loadCells(cells);
                    player.queuedMoves = 0;
                    activeSprites.addElement(player);
                    // Writes 2 into the first script row before the viewport and HUD are rebound
                    // to the reset actors.
                    clickArea[0][0] = 2;
                    updateViewport();
                    hud.allocateStats(actors.length);
                    hud.bindItem(player);
                    hud.bindUnits(actors);
                    nextState = 23;
                    break;
                case 10:
                    // Same dialog as action 0 but without sound or vibration, requesting state 27
                    // instead.
                    if (clickArea[areaIndex][5] >= 0) {
                        hud.paintDialog(Dialogs.texts[clickArea[areaIndex][5]]);
                        nextState = 27;
                    }
                    break;
                default:
                    break;
            }
        }
        // Cleared after every step, run or skipped, so the next step waits for actionReady to be
        // set again.
        actionReady = false;
        areaIndex++;
    }

    /**
     * Raises the alarm when fading is true; otherwise lets it end and clears every actor's target.
     */
    public static void setFading(boolean fading) {
        if (fading) {
            // The cue and vibration play only on the first raise while fadeActive is still false.
            if (!fadeActive) {
                Game.midiPlayer.play(0, 7, 0);
                Game.vibrate(200);
                fadeActive = true;
            }
            // A raise is counted in bonusStars only when the alarm was below its maximum, so
            // repeated calls at 100 add nothing.
            if (alarmLevel < 100) {
                bonusStars++;
            }
            // Both values are reset to 100 on every raise, restarting the alarm duration.
            alarmLevel = 100;
            alarmTimer = 100;
        } else {
            // Fading ends only after alarmTimer has run down to zero; the target clearing below
            // runs whether or not it ends.
            if (alarmTimer <= 0) {
                fadeActive = false;
            }
            for (int index = 0; index < actors.length; index++) {
                actors[index].clearTarget();
            }
        }
    }

    // Returns true while actions are still running or the turn ended early.
    private boolean processTurn() {
        int actorIndex;
        boolean actionActive = false;
        // The player is updated before any actor so actor actions see its current state.
        player.updateState(0);
        for (actorIndex = 0; actorIndex < actors.length; actorIndex++) {
            // Actors of type 6 or 7 are skipped for acting, waiting, deaths and selection unlocks
            // throughout this method.
            if (actors[actorIndex].unitType != 6 && actors[actorIndex].unitType != 7) {
                if (actors[actorIndex].acting) {
                    actors[actorIndex].act();
                    actionActive = true;
                }
                if (actors[actorIndex].ticksWaiting > 0) {
                    actionActive = true;
                }
            }
        }

        // Bomb checks, deaths and the end-of-turn call run only once the player has stopped
        // attacking and no actor is acting or waiting.
        if (!player.attacking && !actionActive) {
            for (actorIndex = 0; actorIndex < actors.length; actorIndex++) {
                if (actors[actorIndex].unitType != 9) {
                    // Bomb slots 1 to 4 are scanned; slot 0 is never checked here, and actors of
                    // type 9 never set off bombs.
                    for (int bombIndex = 1; bombIndex < 5; bombIndex++) {
                        if (bombs[bombIndex] != null && bombs[bombIndex].visible && !bombs[bombIndex].dead) {
                            // The actor's tileCol is compared with the bomb's row and its tileRow
                            // with the bomb's col, and the same row, col pair is passed to
                            // applyBlast.
                            if (actors[actorIndex].tileCol == bombs[bombIndex].row && actors[actorIndex].tileRow == bombs[bombIndex].col) {
                                bombs[bombIndex].kill();
                                applyBlast(bombs[bombIndex].row, bombs[bombIndex].col, 1, bombs[bombIndex].lifetime, 4);
                                Game.midiPlayer.play(0, 9, 0);
                                Game.vibrate(200);
                                // Clearing pendingSteps stops the actor's remaining movement after
                                // it sets off the bomb.
                                actors[actorIndex].pendingSteps = 0;
                            }
                        }
                    }
                }
                if (actors[actorIndex].unitType != 6 && actors[actorIndex].unitType != 7) {
                    // Only the first dead actor found is removed per call; the early return leaves
                    // later actors, the player health check and isTurnOver for the next call.
                    if (actors[actorIndex].alive && actors[actorIndex].health <= 0) {
                        actors[actorIndex].die();
                        killCount++;
                        activeSprites.removeElement(actors[actorIndex]);
                        activeSprites.trimToSize();
                        centerOn(actors[actorIndex].pixelX, actors[actorIndex].pixelY);
                        return true;
                    }
                    // Actors before the dead one, and every actor when none died, have their
                    // selection lock released.
                    actors[actorIndex].selectionLocked = false;
                }
            }

            if (player.health <= 0) {
                // A dead player is stunned first; only once Bomber.currentState is 13 is state 4
                // requested.
                if (Bomber.currentState != 13) {
                    player.startStun();
                } else {
                    nextState = 4;
                }
                return true;
            } else {
                // Reached only when every step is finished and the player is alive; returning
                // false tells the caller the turn is over.
                isTurnOver();
            }
            return false;
        } else {
            return true;
        }
    }

    // Codes 99..102 stand for three random entries of category (code - 99); 102 allows repeats.
    private int[] pickSpawnIndices() {
        int currentSpawn;
        int i;
        // An empty entities list returns null, so the HUD receives null rather than an empty
        // array.
        if (entities.size() > 0) {
            // Starting all three slots at -1 makes them equal, which forces the distinct-draw loop
            // below to run.
            int[] tempSpawns = new int[]{-1, -1, -1};
            Object tempUndep = null;
            Object tempDep = null;
            int tempSpawnCon = 0;
            int tempSpawnCount = 0;
            Vector[] possibleSpawns = new Vector[4];
            int[] listSpawnCount = new int[4];
            // Four buckets, one per category 0 to 3; item categories are used directly as bucket
            // indexes.
            for (i = 0; i < 4; i++) {
                possibleSpawns[i] = new Vector(0);
                listSpawnCount[i] = 0;
            }
            // Only items marked available can be drawn; their catalog indexes are stored as
            // Integers.
            for (i = 0; i < ItemCatalog.items.length; i++) {
                if (ItemCatalog.items[i].available) {
                    listSpawnCount[ItemCatalog.items[i].category]++;
                    possibleSpawns[ItemCatalog.items[i].category].addElement(new Integer(i));
                }
            }
            // The first pass only sizes the result: a 99..102 code takes three slots and any other
            // code takes one, so [5, 100, 12] needs 5 slots.
            for (int i2 = 0; i2 < entities.size(); i2++) {
                currentSpawn = ((Integer) entities.elementAt(i2)).intValue();
                switch (currentSpawn) {
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                        tempSpawnCount += 3;
                        break;
                    default:
                        tempSpawnCount += 1;
                        break;
                }
            }
            int[] preSpawn = new int[tempSpawnCount];
            int tempSpawnConNum = 0;
            for (int j = 0; j < entities.size(); j++) {
                currentSpawn = ((Integer) entities.elementAt(j)).intValue();
                int k;
                switch (currentSpawn) {
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                        // Codes 99, 100 and 101 draw from categories 0 to 2 and redraw all three
                        // until they are pairwise different; code 102 draws from category 3 with
                        // repeats allowed.
                        if (102 != currentSpawn) {
                            while (tempSpawns[0] == tempSpawns[1] ||
                                    tempSpawns[1] == tempSpawns[2] ||
                                    tempSpawns[2] ==
                                            tempSpawns[0]) {
                                for (k = 0; k < 3; k++) {
                                    // Game.randomInt is given 0 and the bucket size minus one as
                                    // its range for the index of each draw.
                                    tempSpawns[k] = ((Integer) possibleSpawns[currentSpawn - 99].elementAt(Game.randomInt(0, listSpawnCount[currentSpawn - 99] - 1))).intValue();
                                }
                            }
                        } else {
                            for (k = 0; k < 3; k++) {
                                tempSpawns[k] = ((Integer) possibleSpawns[currentSpawn - 99].elementAt(Game.randomInt(0, listSpawnCount[currentSpawn - 99] - 1))).intValue();
                            }
                        }
                        // Each drawn item is unlocked if needed, its count raised by one, and its
                        // id stored in draw order.
                        for (k = 0; k < 3; k++) {
                            if (!ItemCatalog.items[tempSpawns[k]].unlocked) {
                                ItemCatalog.items[tempSpawns[k]].unlock();
                            }
                            ItemCatalog.items[tempSpawns[k]].count = ItemCatalog.items[tempSpawns[k]].count + 1;
                            preSpawn[tempSpawnConNum] = tempSpawns[k];
                            tempSpawnConNum++;
                            // Resetting to -1 makes the next 99..101 code start its distinct-draw
                            // loop again instead of reusing these picks.
                            tempSpawns[k] = -1;
                        }
                        break;
                    default:
                        // A plain code is taken as a catalog index and rewarded once, without an
                        // availability check.
                        if (!ItemCatalog.items[currentSpawn].unlocked) {
                            ItemCatalog.items[currentSpawn].unlock();
                        }
                        ItemCatalog.items[currentSpawn].count = ItemCatalog.items[currentSpawn].count + 1;
                        preSpawn[tempSpawnConNum] = currentSpawn;
                        tempSpawnConNum++;
                        break;
                }
            }
            return preSpawn;
        }
        return null;
    }

    // Appends the unlocks earned on the current level to the status text.
    private void buildStatusText() {
        // Set on every call, whatever the value of enemyCount.
        exitReached = true;
        // Each case adds unlock notices to Game.playerName as "|"-separated entries and sets
        // Game.listChanged; values outside 6 to 17 add nothing.
        switch (enemyCount) {
            case 6:
                // Only this branch assigns instead of appending, so the first item unlock replaces
                // any earlier text.
                if (Game.itemCount == 0) {
                    Game.itemCount++;

                    Game.listChanged = true;
                    // The number shown is the unlock level minus 6 plus 1; an ITEM_UNLOCK_LEVELS
                    // entry of 8 is shown as 3.
                    Game.playerName = Game.strings[33] + "|" + Game.strings[493] +
                            " " + (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1]
                            - 6 + 1);
                }
                if (Game.statCount == 0) {
                    Game.statCount++;

                    Game.listChanged = true;
                    // A separator is added only when text already exists, so the first entry has
                    // no leading "|".
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 7:
                // Each range, defense, item and stat counter advances at most one step per call,
                // up to the cap or unlock level for this case.
                if (Game.rangeCount < 2) {
                    Game.rangeCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[522];
                }
                // The table is indexed with itemCount - 1, so itemCount and statCount must already
                // be at least 1 when enemyCount is 7 or higher.
                if (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] < 7) {
                    Game.itemCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[33] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] -
                                    6 + 1);
                }
                if (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] < 7) {
                    Game.statCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 8:
                // Marks the hint as shown when enemyCount is 8; it adds no text.
                if (!Game.hintShown) {

                    Game.hintShown = true;
                }
                if (Game.defenseCount < 1) {
                    Game.defenseCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[35] + "|" + Game.strings[547];
                }
                if (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] < 8) {
                    Game.itemCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[33] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] -
                                    6 + 1);
                }
                if (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] < 8) {
                    Game.statCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 9:
                if (Game.rangeCount < 3) {
                    Game.rangeCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[523];
                }
                if (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] < 9) {
                    Game.itemCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[33] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] -
                                    6 + 1);
                }
                if (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] < 9) {
                    Game.statCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 10:
                if (Game.defenseCount < 2) {
                    Game.defenseCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[35] + "|" +
                            Game.strings[548];
                }
                break;
            case 11:
                if (Game.rangeCount < 4) {
                    Game.rangeCount++;
                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[524];
                }
                if (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] < 11) {
                    Game.itemCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[33] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] -
                                    6 + 1);
                }
                if (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] < 11) {
                    Game.statCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 12:
                if (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] < 12) {
                    Game.itemCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[33] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] -
                                    6 + 1);
                }
                if (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] < 12) {
                    Game.statCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 13:
                if (Game.defenseCount < 3) {
                    Game.defenseCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[35] + "|" +
                            Game.strings[549];
                }
                // With enemyCount 13 the item counter is not advanced; only defense and stat
                // notices can be added.
                if (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] < 13) {
                    Game.statCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 14:
                // Values 14 and 16 add no notices.
                break;
            case 15:
                if (Game.defenseCount < 4) {
                    Game.defenseCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[35] + "|" +
                            Game.strings[550];
                }
                if (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] < 15) {
                    Game.itemCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[33] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.ITEM_UNLOCK_LEVELS[Game.itemCount - 1] -
                                    6 + 1);
                }
                if (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] < 15) {
                    Game.statCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[34] + "|" +
                            Game.strings[493] + " " +
                            (GameConstants.STAT_UNLOCK_LEVELS[Game.statCount - 1] -
                                    6 + 1);
                }
                break;
            case 16:
                break;
            case 17:
                // The last case raises only the defense counter, to at most 5.
                if (Game.defenseCount < 5) {
                    Game.defenseCount++;

                    Game.listChanged = true;
                    if (!Game.playerName.equals("")) {
                        Game.playerName += "|";
                    }
                    Game.playerName += Game.strings[35] + "|" +
                            Game.strings[551];
                }
                break;
        }
    }
}
