import java.util.Vector;

public class GameBoard implements Constants, PSText {

    private final int[][][] objectSpawnData;
    private final int[] experienceThresholds;
    private Vector collectedItems;
    public static Snake snake;
    public static int currentLevel = 0;
    int alertCounter;
    public static GameAI[] AiArray;
    public static GameBoardObject[] objectArray;
    private int currentState;
    private int aiTurnDelay;
    private Vector activeActors;
    public static int alertPercent = 0;
    private static int alertCooldown = 0;
    private static boolean alertSoundPlayed = false;
    private int collectedTreasureCount;
    private static int alarmCount = 0;
    private boolean helpShown;

    /**
     * Raising the alert saturates alertPercent and restarts the cooldown at 100 on every call.
     * Lowering it only resets the sound latch once alertCooldown has reached zero, but every AI is
     * told to drop its alert either way.
     */
    public static void setAlert(boolean state) {
        if (state) {
            // The sound and vibration fire once per alert episode. alertSoundPlayed stays set
            // until a lowering call arrives with the cooldown run out.
            if (!alertSoundPlayed) {
                PSCanvas.soundManager.play(0, 7, 0);
                PSCanvas.setVibration(200);
                alertSoundPlayed = true;
            }
            // An alarm is counted only when the alert was not already full, so repeated raises
            // during one alert add a single alarm.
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
                AiArray[i].setAlertOff();
            }
        }
    }

    public int getCurrentState() {
        return this.currentState;
    }

    // Returns true while animations are still running or a death has to be handled first.
    private boolean advanceTurn() {
        // busy collects AI work still in progress. The turn may only resolve when neither the
        // snake nor any AI is animating or showing a hit.
        boolean busy = false;
        snake.update(0);
        for (int i = 0; i < AiArray.length; i++) {
            // AIs of type 6 and 7 are left out of the animation and hit checks, and later out of
            // the death check, so they never hold up a turn.
            if (AiArray[i].type == 6 || AiArray[i].type == 7) {
                continue;
            }
            if (AiArray[i].isAnimated) {
                AiArray[i].update();
                busy = true;
            }
            if (AiArray[i].isHit > 0) {
                busy = true;
            }
        }
        // Collisions, deaths and script triggers are resolved only when nothing is moving.
        // Otherwise the call reports busy and the next call tries again.
        if (!snake.isAnimated && !busy) {
            for (int i = 0; i < AiArray.length; i++) {
                if (AiArray[i].type != 9) {
                    // Only object slots 1 to 4 can be set off by an AI standing on them. Slot 0
                    // and higher slots are never checked here. AIs of type 9 never trigger them.
                    for (int j = 1; j < 5; j++) {
                        // The isExploding check keeps an object that is already blowing up from
                        // being triggered a second time by another AI on the same tile.
                        if ((objectArray[j] != null) && objectArray[j].isAlive && !objectArray[j].isExploding) {
                            if ((AiArray[i].tileRow == objectArray[j].tileRow) && (AiArray[i].tileCol == objectArray[j].tileCol)) {
                                objectArray[j].explode();
                                applyBlastDamage(objectArray[j].tileRow, objectArray[j].tileCol, 1, objectArray[j].objectDamage, 4);
                                PSCanvas.soundManager.play(0, 9, 0);
                                PSCanvas.setVibration(200);
                                // Zeroing the remaining moves ends the triggering AI's movement
                                // for this turn.
                                AiArray[i].moveNumberLeft = 0;
                            }
                        }
                    }
                }
                if (AiArray[i].type != 6
                        && AiArray[i].type != 7) {
                    // This check runs after the blast, so an AI killed by its own trigger dies in
                    // this same pass. Only one death is handled per call: the early return leaves
                    // other dead AIs for a later call.
                    if (AiArray[i].isAlive && (AiArray[i].lifeNumberLeft <= 0)) {
                        AiArray[i].die();
                        this.collectedTreasureCount++;
                        // The dead AI is dropped from activeActors, and the camera is centred on
                        // its last position.
                        this.activeActors.removeElement(AiArray[i]);
                        this.activeActors.trimToSize();
                        centerCameraOn(AiArray[i].posX, AiArray[i].posY);
                        return true;
                    }
                    AiArray[i].isTargetable = false;
                }
            }
            // Snake state 13 is not sent into die() again. It only sets aiTurnDelay to 4, and the
            // turn still reports busy.
            if (snake.lifeNumberLeft <= 0) {
                if (Snake.currentState != 13) {
                    snake.die();
                } else {
                    aiTurnDelay = 4;
                }
                return true;
            }
            // The script trigger runs only on a fully settled turn with no death to handle.
            checkScriptTrigger();
            return false;
        } else {
            return true;
        }
    }

    // Grants the collected cards; a card pack (99-102) yields three random cards of that pack.
    private int[] rollRewardCards() {
        // Returns null when nothing was collected. Otherwise the array lists every card granted,
        // in collection order.
        if (this.collectedItems.size() > 0) {
            int[] pickedCards = {-1, -1, -1};
            int cardPackNames = 0;
            int collectedItem;
            Vector[] unlockedCardPacks = new Vector[4];
            int[] unlockedCardPacksNumber = new int[4];
            // Items 99 to 102 map to packs 0 to 3, matching these four lists. Only cards flagged
            // by getIsToBuyFind are candidates for a pack.
            for (int i = 0; i < 4; i++) {
                unlockedCardPacks[i] = new Vector<Integer>(0);
                unlockedCardPacksNumber[i] = 0;
            }
            for (int i = 0; i < CardSet.CARD_LIST.length; i++) {
                if (CardSet.CARD_LIST[i].getIsToBuyFind()) {
                    unlockedCardPacksNumber[CardSet.CARD_LIST[i].getCardPack()]++;
                    unlockedCardPacks[CardSet.CARD_LIST[i].getCardPack()].addElement(new Integer(i));
                }
            }
            // First pass sizes the result. A pack item gives three cards and any other item gives
            // one. Example: collected {5, 100} gives an array of length 4.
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
                        // For packs 99 to 101 the three picks are redrawn until all differ. That
                        // pack must therefore hold at least three candidate cards, or this loop
                        // never ends. Pack 102 accepts repeated picks.
                        if (102 != collectedItem) {
                            // all three picks must differ
                            while ((pickedCards[0] == pickedCards[1])
                                    || ((pickedCards[1] == pickedCards[2]))
                                    || ((pickedCards[2] == pickedCards[0]))) {
                                for (int j = 0; j < pickedCards.length; j++) {
                                    pickedCards[j] = ((Integer) unlockedCardPacks[collectedItem - 99].elementAt((PSCanvas.getRandom(0, unlockedCardPacksNumber[collectedItem - 99] - 1))));
                                }
                            }
                        } else {
                            for (int j = 0; j < pickedCards.length; j++) {
                                pickedCards[j] = ((Integer) unlockedCardPacks[collectedItem - 99].elementAt((PSCanvas.getRandom(0, unlockedCardPacksNumber[collectedItem - 99] - 1))));
                            }
                        }
                        for (int j = 0; j < pickedCards.length; j++) {
                            if (!CardSet.CARD_LIST[pickedCards[j]].getIsUnlocked()) {
                                CardSet.CARD_LIST[pickedCards[j]].setUnlock();
                            }
                            // A card is unlocked the first time it is granted, and its owned count
                            // rises by one on every grant, duplicates included.
                            CardSet.CARD_LIST[pickedCards[j]].setCardsOwnAmount(CardSet.CARD_LIST[pickedCards[j]].getCardsOwnAmount() + 1);
                            result[cardPackNames] = pickedCards[j];
                            cardPackNames++;
                            // Resetting to -1 makes the three slots equal again, so the uniqueness
                            // loop runs afresh for the next pack item.
                            pickedCards[j] = -1;
                        }
                        break;
                    default:
                        // Any other item value is used directly as a CARD_LIST index.
                        if (!CardSet.CARD_LIST[collectedItem].getIsUnlocked()) {
                            CardSet.CARD_LIST[collectedItem].setUnlock();
                        }
                        CardSet.CARD_LIST[collectedItem].setCardsOwnAmount(CardSet.CARD_LIST[collectedItem].getCardsOwnAmount() + 1);
                        result[cardPackNames] = collectedItem;
                        cardPackNames++;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Called when a level is completed. Each counter below only rises past the value this level
     * grants, so replaying a level adds nothing. Unlock messages build up in unlockedText, joined
     * by "|".
     */
    private void applyLevelUnlocks() {
        this.helpShown = true;
        switch (currentLevel) {
            case 6:
                // Level 6 opens the first sneak and kill levels. The sneak message assigns
                // unlockedText rather than appending, so it starts a fresh message. The displayed
                // number is the table value minus 5; for example, a value of 7 is shown as level
                // 2.
                if (PSCanvas.unlockedLevelsSneak == 0) {
                    PSCanvas.unlockedLevelsSneak++;
                    PSCanvas.isUnlockElement = true;
                    PSCanvas.unlockedText = PSCanvas.textArray[33] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] - 6 + 1);
                }
                if (PSCanvas.unlockedLevelsKillAll == 0) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 7:
                // Card packs open at levels 7, 9 and 11, raising the count to 2, 3 and 4.
                if (PSCanvas.unlockedPacksNumber < 2) {
                    PSCanvas.unlockedPacksNumber++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[545] + " " + PSCanvas.textArray[544] + "|" + PSCanvas.textArray[522];
                }
                // From here on, the next sneak level is unlocked only while the newest unlocked
                // one is below the level just completed. This indexing requires
                // unlockedLevelsSneak of at least 1, which completing level 6 provides.
                if (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] < 7) {
                    PSCanvas.unlockedLevelsSneak++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[33] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] - 6 + 1);
                }
                if (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] < 7) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 8:
                if (!PSCanvas.isArenaModeUnlocked) {
                    PSCanvas.isArenaModeUnlocked = true;
                }
                // Arena levels open one at a time at levels 8, 10, 13, 15 and 17, up to five.
                if (PSCanvas.unlockedArenaModeLevels < 1) {
                    PSCanvas.unlockedArenaModeLevels++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[35] + "|" + PSCanvas.textArray[547];
                }
                if (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] < 8) {
                    PSCanvas.unlockedLevelsSneak++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[33] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] - 6 + 1);
                }
                if (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] < 8) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 9:
                if (PSCanvas.unlockedPacksNumber < 3) {
                    PSCanvas.unlockedPacksNumber++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[545] + " " + PSCanvas.textArray[544] + "|" + PSCanvas.textArray[523];
                }
                if (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] < 9) {
                    PSCanvas.unlockedLevelsSneak++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[33] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] - 6 + 1);
                }
                if (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] < 9) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 10:
                if (PSCanvas.unlockedArenaModeLevels < 2) {
                    PSCanvas.unlockedArenaModeLevels++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[35] + "|" + PSCanvas.textArray[548];
                }
                break;
            case 11:
                if (PSCanvas.unlockedPacksNumber < 4) {
                    PSCanvas.unlockedPacksNumber++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[545] + " " + PSCanvas.textArray[544] + "|" + PSCanvas.textArray[524];
                }
                if (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] < 11) {
                    PSCanvas.unlockedLevelsSneak++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[33] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] - 6 + 1);
                }
                if (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] < 11) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 12:
                if (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] < 12) {
                    PSCanvas.unlockedLevelsSneak++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[33] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] - 6 + 1);
                }
                if (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] < 12) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 13:
                if (PSCanvas.unlockedArenaModeLevels < 3) {
                    PSCanvas.unlockedArenaModeLevels++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[35] + "|" + PSCanvas.textArray[549];
                }
                // Level 13 advances only the kill levels. Levels 14 and 16 unlock nothing.
                if (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] < 13) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 14:
                break;
            case 15:
                if (PSCanvas.unlockedArenaModeLevels < 4) {
                    PSCanvas.unlockedArenaModeLevels++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[35] + "|" + PSCanvas.textArray[550];
                }
                if (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] < 15) {
                    PSCanvas.unlockedLevelsSneak++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[33] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_SNEAK[PSCanvas.unlockedLevelsSneak - 1] - 6 + 1);
                }
                if (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] < 15) {
                    PSCanvas.unlockedLevelsKillAll++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[34] + "|" + PSCanvas.textArray[493] + " " + (LEVELS_KILL[PSCanvas.unlockedLevelsKillAll - 1] - 6 + 1);
                }
                break;
            case 16:
                break;
            case 17:
                if (PSCanvas.unlockedArenaModeLevels < 5) {
                    PSCanvas.unlockedArenaModeLevels++;
                    PSCanvas.isUnlockElement = true;
                    if (!PSCanvas.unlockedText.equals("")) {
                        PSCanvas.unlockedText += "|";
                    }
                    PSCanvas.unlockedText += PSCanvas.textArray[35] + "|" + PSCanvas.textArray[551];
                }
                break;
        }
    }
}
