/**
 * Holds the on-screen Hotspot instances and turns touch presses, drags and
 * releases on them into synthetic keyPressed/keyReleased calls on the game.
 */
public final class SpriteManager implements LayoutConstants2 {
    /**
     * This field is static, so every instance and the static tapKey share one game reference, and
     * each new SpriteManager replaces it.
     */
    static GameCanvas game;

    int slotCount = 0; // how many slots are occupied
    /**
     * Occupied slots are packed at indices 0 to slotCount - 1, in the order addSlot was called.
     */
    Hotspot[] slots = new Hotspot[30]; // holds the on-screen hotspot data

    /**
     * Maps a hotspot id to its slot index, or to -1 when no slot has that id; ids must be in the
     * range 0 to 77 or the array access throws.
     */
    int[] slotIndexByKey = new int[78]; // direct lookup by key id

    public SpriteManager(GameCanvas game) {
        this.game = game;

        // Every id starts unmapped, which addSlot and getSlot rely on.
        for (int i = 0; i < 78; i++) {
            slotIndexByKey[i] = -1;
        }
    }

    /**
     * Sends a press and, 60 ms later, a release of the same key. The sleep blocks the calling
     * thread, and an interrupted sleep is ignored so that the release is still sent.
     */
    private static void tapKey(int key) {
        game.keyPressed(key);
        try {
            Thread.sleep(60);
        } catch (Exception ex) {
        }
        game.keyReleased(key);
    }

    public final void pressSlot(int idx, int x, int y) {
        // Maps the value from Hotspot.press to a key code; a miss returns -1, and -1 or any value
        // above 17 sends nothing. Locked hotspots only press the key, which leaves it held until
        // releaseSlots sends the release; other hotspots tap it. Codes 48 to 57 are the characters
        // 0 to 9, 35 is # and 42 is *. Values 2 to 5 send the same keys as values 16, 10, 12 and
        // 14.
        switch (slots[idx].press(x, y)) {
            case 0:
                // For value 0 on a locked hotspot, -6 stays pressed until releaseSlots sends
                // keyReleased(-6).
                if (slots[idx].isLocked()) {
                    game.keyPressed(-6);
                } else {
                    tapKey(-6);
                }
                break;
            case 1:
                if (slots[idx].isLocked()) {
                    game.keyPressed(-7);
                } else {
                    tapKey(-7);
                }
                break;
            case 2:
                if (slots[idx].isLocked()) {
                    game.keyPressed(56);
                } else {
                    tapKey(56);
                }
                break;
            case 3:
                if (slots[idx].isLocked()) {
                    game.keyPressed(50);
                } else {
                    tapKey(50);
                }
                break;
            case 4:
                if (slots[idx].isLocked()) {
                    game.keyPressed(52);
                } else {
                    tapKey(52);
                }
                break;
            case 5:
                if (slots[idx].isLocked()) {
                    game.keyPressed(54);
                } else {
                    tapKey(54);
                }
                break;
            case 6:
                if (slots[idx].isLocked()) {
                    game.keyPressed(35);
                } else {
                    tapKey(35);
                }
                break;
            case 7:
                if (slots[idx].isLocked()) {
                    game.keyPressed(42);
                } else {
                    tapKey(42);
                }
                break;
            case 8:
                if (slots[idx].isLocked()) {
                    game.keyPressed(48);
                } else {
                    tapKey(48);
                }
                break;
            case 9:
                if (slots[idx].isLocked()) {
                    game.keyPressed(49);
                } else {
                    tapKey(49);
                }
                break;
            case 10:
                if (slots[idx].isLocked()) {
                    game.keyPressed(50);
                } else {
                    tapKey(50);
                }
                break;
            case 11:
                if (slots[idx].isLocked()) {
                    game.keyPressed(51);
                } else {
                    tapKey(51);
                }
                break;
            case 12:
                if (slots[idx].isLocked()) {
                    game.keyPressed(52);
                } else {
                    tapKey(52);
                }
                break;
            case 13:
                if (slots[idx].isLocked()) {
                    game.keyPressed(53);
                } else {
                    tapKey(53);
                }
                break;
            case 14:
                if (slots[idx].isLocked()) {
                    game.keyPressed(54);
                } else {
                    tapKey(54);
                }
                break;
            case 15:
                if (slots[idx].isLocked()) {
                    game.keyPressed(55);
                } else {
                    tapKey(55);
                }
                break;
            case 16:
                if (slots[idx].isLocked()) {
                    game.keyPressed(56);
                } else {
                    tapKey(56);
                }
                break;
            case 17:
                if (slots[idx].isLocked()) {
                    game.keyPressed(57);
                } else {
                    tapKey(57);
                }
                break;
        }
    }

    /**
     * Turns a horizontal drag of at least 40 px into a tap of 54 (right) or 52 (left). The press
     * call re-bases the drag origin and resets state to 1, so a steady 100 px drag to the right
     * taps twice, at 40 px and at 80 px.
     */
    private void dragHorizontal(int id, int x, int y) {
        if (slotIndexByKey[id] == -1) {
            return;
        } else {
            if (slots[slotIndexByKey[id]].getDragDx() >= 40) {
                slots[slotIndexByKey[id]].press(x, y);
                tapKey(54);
                return;
            } else if (-slots[slotIndexByKey[id]].getDragDx() >= 40) {
                slots[slotIndexByKey[id]].press(x, y);
                tapKey(52);
                return;
            }
        }
    }

    /**
     * Vertical counterpart of dragHorizontal: a 40 px drag down taps 56 and a drag up taps 50,
     * re-basing in the same way.
     */
    private void dragVertical(int id, int x, int y) {
        if (slotIndexByKey[id] == -1) {
            return;
        } else {
            if (slots[slotIndexByKey[id]].getDragDy() >= 40) {
                slots[slotIndexByKey[id]].press(x, y);
                tapKey(56);
                return;
            } else if (-slots[slotIndexByKey[id]].getDragDy() >= 40) {
                slots[slotIndexByKey[id]].press(x, y);
                tapKey(50);
                return;
            }
        }
    }

    /**
     * type becomes the hotspot's lastValue, which a plain hotspot returns from press and which
     * pressSlot and releaseSlots switch on. key becomes its id, used for lookup and for the
     * gesture switch in dragSlots. The call is ignored once 30 slots exist or when the id is
     * already taken.
     */
    public final void addSlot(int x, int y, int w, int h, int type, int key) {
        if (slotCount >= 30 || slotIndexByKey[key] != -1) {
            return;
        }
        slots[slotCount] = new Hotspot(x, y, w, h, type, key);
        slotIndexByKey[key] = slotCount;
        slotCount++;
    }

    public final Hotspot getSlot(int key) {
        if (slotIndexByKey[key] == -1) {
            return null;
        }
        return slots[slotIndexByKey[key]];
    }

    public final void clearSlots() {
        // Unmaps each id before dropping its hotspot, so slotIndexByKey stays -1 for every id that
        // is not in a slot.
        for (int idx = 0; idx < slotCount; idx++) {
            slotIndexByKey[slots[idx].getId()] = -1;
            slots[idx] = null;
        }
        slotCount = 0;
        // Also empties Hotspot's static image and name arrays, which all hotspots share.
        Hotspot.clearCache();
    }

    public final void drawSlots(GraphicsWrapper g) {
        for (int idx = 0; idx < slotCount; idx++) {
            // Each Hotspot.draw leaves the clip at its own box, so after the loop the clip is the
            // last slot's rectangle.
            slots[idx].draw(g);
        }
    }

    public final void releaseSlots(int x, int y) {
        for (int idx = 0; idx < slotCount; idx++) {
            // Decides by each slot's lastValue. For plain hotspots that is the constructor value;
            // for sloped ones it is the value from their latest press.
            switch (slots[idx].getLastValue()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    // Releases every key pressSlot can send, which ends any hold left by a locked
                    // hotspot. Keys 50, 52, 54 and 56 are released twice, and the whole set
                    // repeats for each slot with a value in this range.
                    game.keyReleased(50);
                    game.keyReleased(56);
                    game.keyReleased(52);
                    game.keyReleased(54);
                    game.keyReleased(-6);
                    game.keyReleased(-7);
                    game.keyReleased(35); // pound
                    game.keyReleased(42); // star
                    game.keyReleased(48); // 0
                    game.keyReleased(49); // 1
                    game.keyReleased(50); // 2
                    game.keyReleased(51); // 3
                    game.keyReleased(52); // 4
                    game.keyReleased(53); // 5
                    game.keyReleased(54); // 6
                    game.keyReleased(55); // 7
                    game.keyReleased(56); // 8
                    game.keyReleased(57); // 9
                    break;
                case 18:
                    // Confirms with a tap of -7 only when the release is still inside the slot and
                    // the game's dialogChoice is 0 (for value 18) or 1 (for value 19).
                    if (game.dialogChoice == 0 && slots[idx].contains(x, y)) {
                        tapKey(-7);
                    }
                    break;
                case 19:
                    if (game.dialogChoice == 1 && slots[idx].contains(x, y)) {
                        tapKey(-7);
                    }
                    break;
                case 20:
                    if (slots[idx].contains(x, y)) {
                        // The first release on an unselected option moves game.selectedOption to
                        // it, and a release on the option already selected taps -7; values 20 to
                        // 25 map to options 0 to 5.
                        if (game.selectedOption != 0) {
                            game.selectedOption = 0;
                        } else {
                            tapKey(-7);
                        }
                        if (slots[idx] != null) {
                            slots[idx].release();
                        }
                        // Returning here skips the remaining slots, so the slots after this one
                        // are not released on this call.
                        return;
                    }
                    break;
                case 21:
                    if (slots[idx].contains(x, y)) {
                        if (game.selectedOption != 1) {
                            game.selectedOption = 1;
                        } else {
                            tapKey(-7);
                        }
                        if (slots[idx] != null) {
                            slots[idx].release();
                        }
                        return;
                    }
                    break;
                case 22:
                    if (slots[idx].contains(x, y)) {
                        if (game.selectedOption != 2) {
                            game.selectedOption = 2;
                        } else {
                            tapKey(-7);
                        }
                        if (slots[idx] != null) {
                            slots[idx].release();
                        }
                        return;
                    }
                    break;
                case 23:
                    if (slots[idx].contains(x, y)) {
                        if (game.selectedOption != 3) {
                            game.selectedOption = 3;
                        } else {
                            tapKey(-7);
                        }
                        if (slots[idx] != null) {
                            slots[idx].release();
                        }
                        return;
                    }
                    break;
                case 24:
                    if (slots[idx].contains(x, y)) {
                        if (game.selectedOption != 4) {
                            game.selectedOption = 4;
                        } else {
                            tapKey(-7);
                        }
                        if (slots[idx] != null) {
                            slots[idx].release();
                        }
                        return;
                    }
                    break;
                case 25:
                    if (slots[idx].contains(x, y)) {
                        if (game.selectedOption != 5) {
                            game.selectedOption = 5;
                        } else {
                            tapKey(-7);
                        }
                        if (slots[idx] != null) {
                            slots[idx].release();
                        }
                        return;
                    }
            }
            // Every slot that does not return early goes back to state 0.
            if (slots[idx] != null) {
                slots[idx].release();
            }
        }
    }

    public final void dragSlots(int x, int y) {
        for (int idx = 0; idx < slotCount; idx++) {
            // A move inside a pressed or dragging slot records its offset from the press point. A
            // move outside releases the slot, so its drag offsets read 0 afterwards.
            if (slots[idx].contains(x, y)) {
                if (slots[idx].getState() != 0) {
                    slots[idx].drag(x, y);
                }
            } else {
                slots[idx].release();
            }
            // Gestures are chosen by the slot's id, not its value, and they read the offset stored
            // just above. After one axis fires, press resets state to 1, so getDragDx and
            // getDragDy read 0 and the other axis cannot fire in the same call; for id 8 this
            // gives horizontal precedence.
            switch (slots[idx].getId()) {
                case 6:
                    dragVertical(6, x, y);
                    break;
                case 7:
                    dragHorizontal(7, x, y);
                    break;
                case 8:
                    dragHorizontal(8, x, y);
                    dragVertical(8, x, y);
                    break;
                case 9:
                    // Releases 50, 52, 54 and 56 on every move, then presses again at the current
                    // point. Sliding across a sloped hotspot from one triangle to another
                    // therefore swaps which of those keys is held or tapped.
                    game.keyReleased(50);
                    game.keyReleased(52);
                    game.keyReleased(54);
                    game.keyReleased(56);
                    if (slots[idx].contains(x, y)) {
                        pressSlot(idx, x, y);
                    }
                    break;
                case 72:
                    // Horizontal drags of 40 px tap 54 or 52, as in dragHorizontal. Vertical drags
                    // need only 10 px and step the card shop selection forward when moving down
                    // and back when moving up.
                    if (slots[idx].getDragDx() >= 40) {
                        slots[idx].press(x, y);
                        tapKey(54);
                    } else if (-slots[idx].getDragDx() >= 40) {
                        slots[idx].press(x, y);
                        tapKey(52);
                    }

                    if (slots[idx].getDragDy() >= 10) {
                        System.out.println("++");
                        slots[idx].press(x, y);
                        game.cardShopScreen.selectNext();
                    } else if (-slots[idx].getDragDy() >= 10) {
                        slots[idx].press(x, y);
                        game.cardShopScreen.selectPrevious();
                    }
                    break;
                case 71:
                    // Same as id 72, except that the vertical steps move the deck editor
                    // selection.
                    if (slots[idx].getDragDx() >= 40) {
                        slots[idx].press(x, y);
                        tapKey(54);
                    } else if (-slots[idx].getDragDx() >= 40) {
                        slots[idx].press(x, y);
                        tapKey(52);
                    }

                    if (slots[idx].getDragDy() >= 10) {
                        System.out.println("++");
                        slots[idx].press(x, y);
                        game.deckEditorScreen.selectNext();
                    } else if (-slots[idx].getDragDy() >= 10) {
                        slots[idx].press(x, y);
                        game.deckEditorScreen.selectPrevious();
                    }
                    break;
                case 73:
                    // Uses a 5 px threshold and a 12 unit moveCamera step each time it is crossed.
                    // If move events arrive every 5 px, a 20 px drag to the right re-bases at 5,
                    // 10, 15 and 20 px and calls moveCamera(12, 0) four times.
                    if (slots[idx].getDragDx() >= 5) {
                        slots[idx].press(x, y);
                        GameBoard cam = GameCanvas.session;
                        cam.moveCamera(12, 0);
                    } else if (-slots[idx].getDragDx() >= 5) {
                        slots[idx].press(x, y);
                        GameBoard cam = GameCanvas.session;
                        cam.moveCamera(-12, 0);
                    }

                    if (slots[idx].getDragDy() >= 5) {
                        slots[idx].press(x, y);
                        GameBoard cam = GameCanvas.session;
                        cam.moveCamera(0, 12);
                    } else if (-slots[idx].getDragDy() >= 5) {
                        slots[idx].press(x, y);
                        GameBoard cam = GameCanvas.session;
                        cam.moveCamera(0, -12);
                    }
                    break;
            }
        }
    }
}
