/*
 * A six-state screen that lets the player pick one of three tabs, then edit how many copies of
 * each unlocked item go into GameCanvas.shuffleBag, auto-fill that bag at random, or trade owned
 * copies plus playCount for other items. update() reads GameCanvas.keyBits each frame and moves
 * between states, building the index lists the painters read. paint() draws a shared header and
 * tab strip for states 0 to 3, then hands off to paintList, paintSelectable or paintTitle. State,
 * page, selectedItem and typeTotals are shared between update and paint, so a list must be built
 * by update before its state is painted.
 */
import javax.microedition.lcdui.Image;

/**
 * The unqualified names used below, such as DECK_EDITOR_ICONS_WIDTH, DECK_EDITOR_ICONS_OFFSET,
 * defaultRect and altRect, are not declared in this class and come from the Constants and
 * LayoutConstants2 interfaces it implements.
 */
public final class UnitScreen implements Constants, LayoutConstants2 {
    private GraphicsWrapper graphics;
    /**
     * Highlighted tab on the state 0 screen, kept in 0..2 by wrap-around in update; confirming it
     * moves to state selectedIndex + 1.
     */
    private int selectedIndex = 0;
    /**
     * Screen state: 0 tab selection, 1 bag list editing, 2 auto-fill confirmation, 3 trade list, 4
     * message after a list action, 5 intro message. paint and update both branch on it.
     */
    private int state = 0;
    /**
     * Drawing pen position, reset to 0,0 at the start of every paint; the header leaves cursorY
     * below the tabs so the list painters continue from there.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Zero-based page of ten rows in the current list; kept equal to selectedItem / 10 by
     * selectNext, selectPrevious and the clamping after a trade.
     */
    private int page = 0;
    /**
     * Absolute index into listIndices (state 1) or selectableIndices (state 3), not an offset
     * within the page.
     */
    private int selectedItem = 0;
    /**
     * Copies in the bag per item kind 0..4, indexed by getKind(). Rebuilt from getCount() when
     * state 1 or 2 is entered and adjusted by one on each add or remove; getTotalCount sums it.
     */
    private int[] typeTotals;
    /**
     * Index into GameCanvas.strings of the text drawn by paintTitle in states 4 and 5.
     */
    private int titleKey = 0;
    private int listSize = 0;
    /**
     * ItemDatabase.items indexes of every unlocked item, in database order; listSize is its length
     * and listPageCount its page count.
     */
    private int[] listIndices;
    private int selectableCount = 0;
    /**
     * ItemDatabase.items indexes of items that are both unlocked and selectable, rebuilt by
     * refreshSelectable; selectableCount and selectablePageCount track its length and pages.
     */
    private int[] selectableIndices;
    private int listPageCount = 0;
    private int selectablePageCount = 0;
    /**
     * True from a completed trade until the confirm key dismisses its message, so that message
     * returns to state 3 instead of state 0.
     */
    private boolean awaitingResult = false;
    /**
     * Repeat throttle for held up and down keys: each move sets it to 2 and the move is only
     * repeated once it has counted back down to 0 or below.
     */
    private int frameDelay = 0;
    /**
     * Icon size comes from image 52 and card size from image 68, read once here; paintItem uses
     * them to place every card whatever its kind.
     */
    private int iconWidth;
    private int iconHeight;
    private int cellWidth;
    private int cellHeight;

    /**
     * Runs GameCanvas.loadGame(15) before reading any image sizes, then starts in state 0 unless
     * the intro message is due.
     */
    public UnitScreen() {
        GameCanvas.loadGame(15);
        // When hints are on, the screen opens on message 552 in state 5, and clearing the flag
        // keeps later constructions from showing it again until something sets it back.
        if (GameCanvas.hintsEnabled) {
            state = 5;
            titleKey = 552;
            GameCanvas.hintsEnabled = false;
        }
        // Five slots, one per item kind 0..4, matching the five kinds handled by paintItem and the
        // five totals drawn in the footer.
        typeTotals = new int[5];
        iconWidth = GameCanvas.imageWidths[52];
        iconHeight = GameCanvas.imageHeights[52];
        cellWidth = GameCanvas.imageWidths[68];
        cellHeight = GameCanvas.imageHeights[68];
    }

    /**
     * Rebuilds selectableIndices in two passes, the first to count matches so the array can be
     * sized exactly and the second to fill it with database indexes in order.
     */
    private void refreshSelectable() {
        int count = 0;
        selectableCount = 0;
        selectableIndices = null;
        for (int i = 0; i < ItemDatabase.items.length; i++) {
            if (ItemDatabase.items[i].isUnlocked() && ItemDatabase.items[i].isSelectable()) {
                selectableCount++;
            }
        }

        selectableIndices = new int[selectableCount];
        for (int i = 0; i < ItemDatabase.items.length; i++) {
            if (ItemDatabase.items[i].isUnlocked() && ItemDatabase.items[i].isSelectable()) {
                selectableIndices[count++] = i;
            }
        }

        // Page count rounds up: 23 items give 23 / 10 = 2, plus 1 for the remainder, so 3 pages; 0
        // items give 0 pages.
        selectablePageCount = selectableCount / 10;
        if (selectableCount % 10 != 0) {
            selectablePageCount++;
        }
    }

    /**
     * Main draw method - renders title bar and menu options
     */
    public final void paint(GraphicsWrapper graphics) {
        // The pen is reset and the graphics object stored in a field because paintList,
        // paintSelectable, paintTitle and paintItem draw through this.graphics and continue from
        // the cursor position left here.
        cursorX = 0;
        cursorY = 0;
        this.graphics = graphics;
        GameCanvas.textRenderer.spacing = 1;

        // States 4 and 5 paint a full-screen message, so the header and tab strip are skipped for
        // them.
        if (state != 4 && state != 5) {
            // Draw title bar with stats
            String title = GameCanvas.strings[480];
            int titleWidth = GameCanvas.textRenderer.getTextWidth(4, title);
            // The play count is laid out in a space as wide as seven zero digits, so the header
            // does not shift as the number changes.
            String dummyNumber = "0000000";
            int numberWidth = GameCanvas.textRenderer.getTextWidth(4, dummyNumber);
            // Image 87 holds six tab frames side by side: frame i is tab i drawn normally and
            // frame i + 3 the same tab highlighted, so one frame is a sixth of its width.
            int arrowWidth = GameCanvas.imageWidths[87] / 6;
            int cardHeight = GameCanvas.imageHeights[87];

            // Draw title bar background
            graphics.setClip(cursorX, cursorY, 240, 348);
            graphics.drawImage(GameCanvas.images[40], cursorX, cursorY);
            graphics.setColor(0xffffff);
            graphics.fillRect(cursorX, cursorY, 240, 12);
            graphics.setColor(0);
            graphics.drawLine(cursorX, 12, 240, 12);
            cursorX += 2;

            // Draw first icon and label
            graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[0], 12);
            // Icons come from the sprite sheet in image 88: clipping to the icon's width and
            // drawing the sheet shifted left by its offset exposes only that icon.
            graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[0], cursorY);
            graphics.setClip(0, 0, 240, 348);
            graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
            cursorX += 2 + DECK_EDITOR_ICONS_WIDTH[0];
            graphics.drawLine(cursorX, cursorY, cursorX, 12);
            cursorX += 3;
            // Text is drawn at y 6, the vertical middle of the 12-pixel white bar filled above.
            GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[480], cursorX, 6, 35);

            // Draw second icon and the play count
            cursorX += titleWidth + 2 + DECK_EDITOR_ICONS_WIDTH[0];
            graphics.drawLine(cursorX, cursorY, cursorX, 12);
            cursorX += 3;
            graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[1], 12);
            graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[1], cursorY);
            // The pen skips the icon, a gap and the whole reserved number width, so the count is
            // positioned against the far end of that space.
            cursorX += DECK_EDITOR_ICONS_WIDTH[1] + 2 + numberWidth + 1;
            GameCanvas.textRenderer.drawText(graphics, 4, "" + GameCanvas.playCount, cursorX, 6, 37);
            graphics.setClip(0, 0, 240, 348);
            cursorX += DECK_EDITOR_ICONS_WIDTH[1];
            graphics.drawLine(cursorX, cursorY, cursorX, 12);
            // Leaves 6 pixels between the 12-pixel bar and the tab strip.
            cursorY += 18;

            // Draw menu tab area
            cursorX = 120 - (arrowWidth * 3 + 12) / 2;

            // Only the tab selection screen gets the side arrows and the touch areas for changing
            // tabs.
            if (state == 0) {
                // Vertical middle of the tab images, used as the tip row of both arrows.
                int arrowY = cursorY + (cardHeight >> 1) - 1;

                // Draw left arrow
                int leftArrowX = cursorX - 4 - (arrowWidth >> 1) - 8;
                // Each step draws one row above and one below the middle, starting i pixels
                // further right and 9 - i wide, so every row ends at leftArrowX + 9 and the tip
                // points left.
                for (int i = 0; i < 8; i++) {
                    graphics.fillRect(leftArrowX + i, arrowY - i, 8 - i + 1, 1);
                    graphics.fillRect(leftArrowX + i, arrowY + i, 8 - i + 1, 1);
                }

                // Draw right arrow
                int rightArrowX = cursorX + 3 * (6 + arrowWidth) + 6;
                // Rows here share the left edge rightArrowX and shrink to the right, so the tip
                // points right.
                for (int i = 0; i < 8; i++) {
                    graphics.fillRect(rightArrowX, arrowY - i, 8 - i + 1, 1);
                    graphics.fillRect(rightArrowX, arrowY + i, 8 - i + 1, 1);
                }

                // Touch areas are registered again on every paint in this state; update calls
                // clearButtons when it leaves state 0 so stale areas are not kept.
                GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
                GameMidlet.midletCanvas.addButtonFromCodes(altRect);
                GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 7);
                // 30 by 30 touch areas around each arrow give a larger target than the
                // 9-pixel-wide arrows themselves.
                GameMidlet.midletCanvas.addButton(leftArrowX - 11 + 1, arrowY - 15 + 1, 30, 30, 4, 4);
                GameMidlet.midletCanvas.addButton(rightArrowX - 11 + 1, arrowY - 15 + 1, 30, 30, 5, 5);
            }

            // Draw menu tabs
            for (int i = 0; i < 3; i++) {
                // Each tab is clipped to one frame width, with tabs spaced arrowWidth + 6 apart.
                graphics.setClip(cursorX + i * (6 + arrowWidth), cursorY, arrowWidth, cardHeight);

                // Drawing the strip shifted left by arrowWidth * (i + 3) exposes highlighted frame
                // i + 3 inside the clip; the normal branch shifts by arrowWidth * i to expose
                // frame i.
                if (i == selectedIndex) {
                    // Draw highlighted tab
                    graphics.drawImage(GameCanvas.images[87],
                            cursorX + i * (6 + arrowWidth) - (arrowWidth * i + arrowWidth * 3),
                            cursorY);

                    if (state == 0) {
                        // Strings 487 to 489 describe tabs 0 to 2, drawn in a box centred on the
                        // screen middle 120,174.
                        GameCanvas.textRenderer.drawText(
                                graphics, 4,
                                GameCanvas.strings[i + 487],
                                120, 174, 240, 40);
                    }
                } else {
                    // Draw normal tab
                    graphics.drawImage(GameCanvas.images[87],
                            cursorX + i * (6 + arrowWidth) - arrowWidth * i,
                            cursorY);
                }
            }

            // Draw total count for shuffle screen
            if (state == 1) {
                // Shows the bag total from getTotalCount against shuffleBag.capacity, e.g. 24/30,
                // to the right of the third tab.
                String countText = GameCanvas.strings[543] + " "
                        + getTotalCount() + "/"
                        + GameCanvas.shuffleBag.capacity;
                GameCanvas.textRenderer.drawText(
                        graphics, 4, countText,
                        cursorX + 3 * (6 + arrowWidth),
                        cursorY + cardHeight / 2,
                        240, 35);
            }

            // Moves the pen below the tab strip; the list painters start their tables at this
            // cursorY.
            cursorY += cardHeight + 6;
            graphics.setStrokeStyle(0);
        }

        // Draw shuffle bag list screen
        if (state == 1) {
            // paintList reads cursorY as left by the header, so it must run after the header code
            // above.
            paintList();
        }

        // Draw message screen
        if (state == 4) {
            // Shows the message picked by titleKey, set to 485, 486 or 503 by update.
            paintTitle();
        }

        // Draw auto-fill confirmation screen
        if (state == 2) {
            // State 2 only shows its heading and question text; auto-filling happens in update
            // when this screen is confirmed.
            GameCanvas.textRenderer.drawText(graphics, 4,
                    GameCanvas.strings[488].toUpperCase(),
                    120, cursorY, 24);
            GameCanvas.textRenderer.drawText(graphics, 4,
                    GameCanvas.strings[501].toUpperCase(),
                    120, 174, 228, 40);
            // Only the two default touch areas are registered here.
            GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
            GameMidlet.midletCanvas.addButtonFromCodes(altRect);
        }

        // Draw purchase screen
        if (state == 3) {
            paintSelectable();
        }

        // Draw intro message screen
        if (state == 5) {
            // State 5 uses the same full-screen painter as state 4; only titleKey differs.
            paintTitle();
        }

        // Undoes the spacing of 1 set at the top and any spacing changes made by paintItem.
        GameCanvas.textRenderer.resetSpacing();
    }

    /**
     * Handles one frame of input for the current state and may change state, rebuild lists, edit
     * the bag or save. Most branches clear the key bits after acting, while held up and down moves
     * return without clearing them so the movement repeats, throttled by frameDelay.
     */
    public final void update() {
        System.currentTimeMillis();

        switch (state) {
            // Menu tab selection screen
            case 0:
                // Bit 2 moves the tab back and bit 8 forward, both wrapping across 0..2.
                if ((GameCanvas.keyBits & 2) != 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 2;
                    }
                } else if ((GameCanvas.keyBits & 8) != 0) {
                    selectedIndex++;
                    if (selectedIndex > 2) {
                        selectedIndex = 0;
                    }
                } else if ((GameCanvas.keyBits & 16) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
                    // Tab 0 opens state 1, tab 1 state 2 and tab 2 state 3; the row cursor and
                    // page always start at 0.
                    state = selectedIndex + 1;
                    selectedItem = 0;
                    page = 0;

                    // States 1 and 2 both work on the unlocked list, built with a counting pass
                    // first so the array can be sized exactly.
                    if (state != 3) {
                        listSize = 0;
                        listIndices = null;
                        for (int i = 0; i < ItemDatabase.items.length; i++) {
                            if (ItemDatabase.items[i].isUnlocked()) {
                                listSize++;
                            }
                        }

                        // Totals are zeroed and recounted from the items' current counts, which
                        // also brings them back in line with the bag after an auto-fill.
                        for (int i = 0; i < typeTotals.length; i++) {
                            typeTotals[i] = 0;
                        }

                        listIndices = new int[listSize];
                        int idx = 0;
                        for (int i = 0; i < ItemDatabase.items.length; i++) {
                            if (ItemDatabase.items[i].isUnlocked()) {
                                listIndices[idx++] = i;
                                // Only positive counts are added, so an item with a count of 0 or
                                // less leaves its kind's total unchanged.
                                if (ItemDatabase.items[i].getCount() > 0) {
                                    typeTotals[ItemDatabase.items[i].getKind()] += ItemDatabase.items[i].getCount();
                                }
                            }
                        }

                        // Same rounding up as refreshSelectable: 10 items give 1 page and 11 give
                        // 2.
                        listPageCount = listSize / 10;
                        if ((listSize % 10) != 0) {
                            listPageCount++;
                        }
                    } else {
                        refreshSelectable();
                    }

                    GameCanvas.soundPlayer.play(0, 12, 0);
                    // Drops the tab screen's touch areas before the next state paints its own.
                    GameMidlet.midletCanvas.clearButtons();
                } else if ((GameCanvas.keyBits & 0x100) != 0) {
                    // Leaves this screen by giving the canvas state 5 to switch to.
                    GameCanvas.nextState = 5;
                }
                // Clears the key bits so one press is acted on only once.
                GameCanvas.clearKeyBits();
                break;

            // Shuffle bag management screen
            case 1:
                // Counted down every frame in this state whether or not a key is held, so a first
                // press after a pause moves at once.
                frameDelay--;

                // Returning without clearing the key bits leaves a held key in effect, so movement
                // repeats every other frame once frameDelay is reset to 2.
                if ((GameCanvas.keyBits & 1) != 0) {
                    if (frameDelay <= 0) {
                        selectPrevious();
                    }
                    return;
                } else if ((GameCanvas.keyBits & 4) != 0) {
                    if (frameDelay <= 0) {
                        selectNext();
                    }
                    return;
                } else if ((GameCanvas.keyBits & 8) != 0) {
                    // Add item to shuffle bag
                    int currentCount = ItemDatabase.items[listIndices[selectedItem]].getCount();
                    int maxLimit = ItemDatabase.items[listIndices[selectedItem]].getMax();
                    int available = ItemDatabase.items[listIndices[selectedItem]].getOwnedCount() - currentCount;

                    // An add needs room under the item's max, a spare owned copy and bag space:
                    // count 2, max 3, owned 2 gives available 0, so nothing is added.
                    if (currentCount < maxLimit && available > 0 && GameCanvas.shuffleBag.capacity > getTotalCount()) {
                        GameCanvas.soundPlayer.play(0, 13, 0);
                        // The kind total is raised together with the bag so getTotalCount stays
                        // equal to the bag size without recounting.
                        typeTotals[ItemDatabase.items[listIndices[selectedItem]].getKind()]++;
                        GameCanvas.shuffleBag.addTracked(listIndices[selectedItem]);
                    }

                    GameCanvas.clearKeyBits();
                    break;
                } else if ((GameCanvas.keyBits & 2) != 0) {
                    // Remove item from shuffle bag
                    int currentCount = ItemDatabase.items[listIndices[selectedItem]].getCount();
                    // Removal needs a copy in the bag and a total above 10, so this key never
                    // brings the bag below 10.
                    if (currentCount > 0 && getTotalCount() > 10) {
                        GameCanvas.soundPlayer.play(0, 13, 0);
                        typeTotals[ItemDatabase.items[listIndices[selectedItem]].getKind()]--;
                        GameCanvas.shuffleBag.removeItem(listIndices[selectedItem]);
                    }

                    GameCanvas.clearKeyBits();
                    break;
                } else if ((GameCanvas.keyBits & 16) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
                    // Confirming shows message 485; confirming that message saves the game and
                    // returns to the tabs.
                    titleKey = 485;
                    state = 4;
                } else if ((GameCanvas.keyBits & 0x100) != 0) {
                    // Backing out shows message 486; confirming it returns to the tabs without
                    // saving, while backing out of either message returns to the list.
                    titleKey = 486;
                    state = 4;
                } else {
                    // With no relevant key, the bits are left as they are.
                    return;
                }
                GameCanvas.clearKeyBits();
                break;

            // Auto-fill confirmation screen
            case 2:
                // Confirming rebuilds the bag from scratch; backing out returns to the tabs with
                // the bag unchanged.
                if ((GameCanvas.keyBits & 16) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
                    // Rebuild the shuffle bag: subtype 12 items first, then random picks
                    int totalCount = 0;
                    int totalLimit = 0;
                    // The bag is emptied before refilling, and the counts read below are used to
                    // decide how many copies still fit.
                    GameCanvas.shuffleBag.reset();

                    for (int i = 0; i < listIndices.length; i++) {
                        // Items of subtype 12 are placed first, each getting at least one copy
                        // whenever it has room and a spare owned copy.
                        if (ItemDatabase.items[listIndices[i]].getSubType() == 12) {
                            int currentCount = ItemDatabase.items[listIndices[i]].getCount();
                            int available = ItemDatabase.items[listIndices[i]].getOwnedCount() - currentCount;

                            if (currentCount < ItemDatabase.items[listIndices[i]].getMax() && available > 0) {
                                // At most the smaller of the spare copies and the item's max: 5
                                // spare with max 3 allows up to 3.
                                int addAmount = available >= ItemDatabase.items[listIndices[i]].getMax()
                                        ? ItemDatabase.items[listIndices[i]].getMax()
                                        : available;

                                int randomAdd = GameCanvas.randomInRange(1, addAmount);
                                for (int j = 1; j <= randomAdd; j++) {
                                    GameCanvas.shuffleBag.addTracked(listIndices[i]);
                                    totalCount++;
                                }
                            }
                        }
                        // Adds min(owned, max) for every unlocked item, giving the most copies the
                        // bag could hold; the fill loop stops there so it cannot keep picking
                        // items that are all full.
                        totalLimit += ItemDatabase.items[listIndices[i]].getOwnedCount() >= ItemDatabase.items[listIndices[i]].getMax()
                                ? ItemDatabase.items[listIndices[i]].getMax() : ItemDatabase.items[listIndices[i]].getOwnedCount();
                    }

                    // Fill remaining slots
                    while (totalCount < GameCanvas.shuffleBag.capacity && totalCount < totalLimit) {
                        // Picks any unlocked item at random and skips it if it is full or has no
                        // spare owned copy.
                        int randomIndex = GameCanvas.randomInRange(0, listIndices.length - 1);

                        if (ItemDatabase.items[listIndices[randomIndex]].getCount() <
                                ItemDatabase.items[listIndices[randomIndex]].getMax() &&
                                ItemDatabase.items[listIndices[randomIndex]].getOwnedCount() -
                                        ItemDatabase.items[listIndices[randomIndex]].getCount() > 0) {

                            int available = ItemDatabase.items[listIndices[randomIndex]].getOwnedCount()
                                    - ItemDatabase.items[listIndices[randomIndex]].getCount();
                            // Limited by both spare copies and room left under max: owned 5, count
                            // 1, max 3 gives available 4 and room 2, so up to 2 copies are added.
                            int addAmount = available >= ItemDatabase.items[listIndices[randomIndex]].getMax() - ItemDatabase.items[listIndices[randomIndex]].getCount()
                                    ? ItemDatabase.items[listIndices[randomIndex]].getMax() - ItemDatabase.items[listIndices[randomIndex]].getCount()
                                    : available;

                            int randomAdd = GameCanvas.randomInRange(1, addAmount);
                            for (int j = 1; j <= randomAdd; j++) {
                                GameCanvas.shuffleBag.addTracked(listIndices[randomIndex]);
                                totalCount++;

                                // Stops mid-batch once the bag reaches capacity; the while
                                // condition then ends the loop.
                                if (totalCount == GameCanvas.shuffleBag.capacity) {
                                    break;
                                }
                            }
                        }
                    }

                    // typeTotals is not updated here; it is recounted from item counts the next
                    // time state 1 or 2 is entered from the tabs.
                    state = 0;
                    GameMidlet.midletCanvas.clearButtons();
                } else if ((GameCanvas.keyBits & 0x100) != 0) {
                    // Backing out leaves the bag as it was.
                    state = 0;
                    GameMidlet.midletCanvas.clearButtons();
                }
                GameCanvas.clearKeyBits();
                break;

            // Purchase screen
            case 3:
                // Unlike state 1, frameDelay here only counts down while up or down is held.
                if ((GameCanvas.keyBits & 1) != 0) {
                    if (frameDelay <= 0) {
                        selectPrevious();
                    } else {
                        frameDelay--;
                    }
                    return;
                } else if ((GameCanvas.keyBits & 4) != 0) {
                    if (frameDelay <= 0) {
                        // Same stepping as selectNext for state 3: moves to the next page on
                        // crossing a ten-row boundary and wraps to the first row after the last.
                        selectedItem++;

                        if (selectedItem == page * 10 + 10) {
                            page++;
                        }

                        if (selectedItem > selectableCount - 1) {
                            selectedItem = 0;
                            page = 0;
                        }

                        frameDelay = 2;
                    } else {
                        frameDelay--;
                    }
                    return;
                } else if ((GameCanvas.keyBits & 16) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
                    // A trade needs a non-empty list and a play count at least equal to the
                    // selected item's cost; otherwise the keys are just cleared.
                    if (selectableCount > 0 && GameCanvas.playCount >= ItemDatabase.items[selectableIndices[selectedItem]].getCost()) {
                        int itemKey = ItemDatabase.items[selectableIndices[selectedItem]].getKey();
                        // Stays 0 when no item's number equals the key, so item 0 then receives
                        // the unlock and the extra copy.
                        int baseIndex = 0;

                        // Find the item whose id matches the key
                        for (int i = 0; i < ItemDatabase.items.length; i++) {
                            if (ItemDatabase.items[i].getNumber() == itemKey) {
                                baseIndex = i;
                                break;
                            }
                        }

                        // The matching item is unlocked and gains one owned copy.
                        ItemDatabase.items[baseIndex].unlock();
                        ItemDatabase.items[baseIndex].setOwnedCount(ItemDatabase.items[baseIndex].getOwnedCount() + 1);

                        // If every owned copy of the selected item is in the bag, one is taken out
                        // of the bag first, so its count does not exceed the owned count after the
                        // decrement below.
                        if (ItemDatabase.items[selectableIndices[selectedItem]].getOwnedCount() ==
                                ItemDatabase.items[selectableIndices[selectedItem]].getCount()) {
                            ItemDatabase.items[selectableIndices[selectedItem]].setCount(
                                    ItemDatabase.items[selectableIndices[selectedItem]].getCount() - 1);
                        }

                        // When the last owned copy is traded away the item is discarded.
                        if (ItemDatabase.items[selectableIndices[selectedItem]].getOwnedCount() <= 1) {
                            ItemDatabase.items[selectableIndices[selectedItem]].discard();
                        }

                        ItemDatabase.items[selectableIndices[selectedItem]].setOwnedCount(
                                ItemDatabase.items[selectableIndices[selectedItem]].getOwnedCount() - 1);
                        // The cost is read again after the owned count changed and subtracted from
                        // playCount.
                        GameCanvas.playCount -= ItemDatabase.items[selectableIndices[selectedItem]].getCost();

                        // Shows message 503 and marks the trade so confirming it returns to this
                        // list.
                        titleKey = 503;
                        awaitingResult = true;
                        // The list is rebuilt and the cursor pulled back if it now points past the
                        // end: 21 items with row 20 selected become 20 items, so row 19 on page 1.
                        refreshSelectable();
                        if (selectedItem > selectableCount - 1) {
                            selectedItem = selectableCount > 0 ? selectableCount - 1 : 0;
                            page = selectedItem / 10;
                        }
                        state = 4;
                    }
                    GameCanvas.clearKeyBits();
                    return;
                } else if ((GameCanvas.keyBits & 0x100) != 0) {
                    // Backing out of this list saves the game before returning to the tabs.
                    state = 0;
                    GameCanvas.saveGame();
                    GameCanvas.clearKeyBits();
                    GameMidlet.midletCanvas.clearButtons();
                    return;
                } else {
                    // With no relevant key, the bits are left as they are.
                    return;
                }

            // Message screen
            case 4:
                if ((GameCanvas.keyBits & 16) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
                    // After a trade, confirming goes back to the trade list instead of the tabs.
                    if (awaitingResult) {
                        state = 3;
                        awaitingResult = false;
                    } else {
                        // Only message 485 saves the game.
                        if (titleKey == 485) {
                            GameCanvas.saveGame();
                        }
                        state = 0;
                        GameMidlet.midletCanvas.clearButtons();
                    }
                    GameCanvas.clearKeyBits();
                    return;
                } else if ((GameCanvas.keyBits & 0x100) != 0) {
                    // Backing out of a message after a trade does nothing; otherwise it returns to
                    // the bag list.
                    if (!awaitingResult) {
                        state = 1;
                        GameMidlet.midletCanvas.clearButtons();
                    }
                    GameCanvas.clearKeyBits();
                    return;
                } else {
                    // Every other key is discarded while a message is shown.
                    GameCanvas.clearKeyBits();
                    return;
                }

            // Intro message screen
            case 5:
                // Confirming the intro message shows the tab screen.
                if ((GameCanvas.keyBits & 16) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
                    state = 0;
                } else if ((GameCanvas.keyBits & 0x100) != 0) {
                    // Backing out of the intro leaves the screen the same way as backing out of
                    // the tabs.
                    GameCanvas.nextState = 5;
                }
                GameCanvas.clearKeyBits();
                break;

            default:
                return;
        }
    }

    /**
     * Draws the shuffle bag list screen
     */
    private void paintList() {
        // Draws the bag list as a table of up to ten rows for the current page, a pager row,
        // per-kind totals, a preview card of the selected item and its description. Column widths
        // come from text widths and icon widths, so the layout follows the font and sprite sheet.
        cursorX = 0;

        // Columns are sized from the width of three and two zero digits in font 4, the widest
        // numbers they are laid out for.
        int colWidth = GameCanvas.textRenderer.getTextWidth(4, "000");
        int col1X = 120 + colWidth / 2;
        int colWidth2 = GameCanvas.textRenderer.getTextWidth(4, "00");
        int col2X = DECK_EDITOR_ICONS_WIDTH[6];
        int col3X = DECK_EDITOR_ICONS_WIDTH[5] + colWidth / 2;

        // Width of the highlight bar drawn behind the selected row.
        int totalWidth = colWidth + col1X + colWidth2 + col2X + col3X + 20;

        graphics.setClip(0, 0, 240, 348);
        graphics.setStrokeStyle(0);
        // The frame is 134 pixels high: 12 for the header row, 10 rows of 12 and 2 more.
        graphics.drawRect(cursorX, cursorY, 240, 134);
        graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);

        cursorX += colWidth + 4;
        // Each divider runs the full table height of 120 + 12 + 2.
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);
        cursorX += col1X + 4;
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);
        cursorX += colWidth2 + 4;
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);
        cursorX += col2X + 4;
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);

        graphics.setStrokeStyle(0);
        cursorX = 2 + colWidth / 2;

        GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[482], cursorX, cursorY + 6, 41);

        cursorX += 8 + colWidth / 2;
        GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[481], cursorX, cursorY + 6, 35);

        cursorX += col1X + 2 + (colWidth2 / 2 - DECK_EDITOR_ICONS_WIDTH[3] / 2);
        cursorY++;
        graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[3], 12);
        // Header icons are frames 3, 4 and 5 of the image 88 sheet, each centred over its column.
        graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[3], cursorY);

        cursorX += colWidth2 / 2 + DECK_EDITOR_ICONS_WIDTH[3] / 2 + 4 + (col2X / 2 - DECK_EDITOR_ICONS_WIDTH[4] / 2);
        graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[4], 12);
        graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[4], cursorY);

        cursorX += 4 + (col2X / 2 + DECK_EDITOR_ICONS_WIDTH[4] / 2) + (col3X / 2 - DECK_EDITOR_ICONS_WIDTH[5] / 2);
        graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[5], 12);
        graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[5], cursorY);

        graphics.setClip(0, 0, 240, 348);
        cursorX = 0;
        cursorY += 13;
        graphics.drawLine(cursorX, cursorY, 240, cursorY);

        int endIndex;
        // endIndex is the end of the page but no further than listSize: page 2 of 23 items gives
        // 30 > 23, so rows 20 to 22 are drawn.
        if ((endIndex = page * 10 + 10) > listSize) {
            endIndex = page * 10 + (listSize - page * 10);
        }

        for (int i = page * 10; i < endIndex; i++) {
            // The selected row gets a black bar and is drawn with fonts 5 and 12 and the icon
            // frames from 16 + kind; other rows use fonts 4 and 11 and frames from 6 + kind.
            if (i == selectedItem) {
                cursorX = 0;
                graphics.setColor(0);
                graphics.setClip(cursorX, cursorY, totalWidth, 12);
                graphics.fillRect(cursorX, cursorY, totalWidth, 12);
                cursorX += 2;

                GameCanvas.textRenderer.drawText(graphics, 5, ItemDatabase.items[listIndices[i]].getNumber() + "", cursorX, cursorY + 6, 35);

                cursorX += colWidth + 6;
                GameCanvas.textRenderer.drawText(graphics, 5,
                        GameCanvas.strings[ItemDatabase.items[listIndices[i]].getNameKey()].toUpperCase(),
                        cursorX, cursorY + 6, 35);

                cursorX += col1X + 2 + colWidth2 / 2;
                GameCanvas.textRenderer.drawText(graphics, 5, ItemDatabase.items[listIndices[i]].getValue() + "", cursorX, cursorY + 6, 41);

                cursorX += colWidth2 / 2 - 2 + (col2X - DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[listIndices[i]].getKind()] / 2);
                graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[16 + ItemDatabase.items[listIndices[i]].getKind()], 12);
                graphics.drawImage(GameCanvas.images[88],
                        cursorX - DECK_EDITOR_ICONS_OFFSET[16 + ItemDatabase.items[listIndices[i]].getKind()],
                        cursorY);

                cursorX += 6 + (col2X / 2 + DECK_EDITOR_ICONS_WIDTH[16 + ItemDatabase.items[listIndices[i]].getKind()] / 2)
                        + (col3X / 2 - DECK_EDITOR_ICONS_WIDTH[5] / 2);

                // Shows copies in the bag, the max and the spare owned copies: count 2, max 3 and
                // owned 3 give 2/3(1).
                GameCanvas.textRenderer.drawText(graphics, 12,
                        ItemDatabase.items[listIndices[i]].getCount() + "/" + ItemDatabase.items[listIndices[i]].getMax()
                                + "(" + (ItemDatabase.items[listIndices[i]].getOwnedCount() - ItemDatabase.items[listIndices[i]].getCount()) + ")",
                        cursorX, cursorY + 7, 35);
                cursorY += 12;
            } else {
                cursorX = 2;

                // Unselected rows are drawn without a background, starting 2 pixels in.
                GameCanvas.textRenderer.drawText(graphics, 4, ItemDatabase.items[listIndices[i]].getNumber() + "", cursorX, cursorY + 6, 35);

                cursorX += colWidth + 6;
                GameCanvas.textRenderer.drawText(graphics, 4,
                        GameCanvas.strings[ItemDatabase.items[listIndices[i]].getNameKey()].toUpperCase(),
                        cursorX, cursorY + 6, 35);

                cursorX += col1X + 2 + colWidth2 / 2;
                GameCanvas.textRenderer.drawText(graphics, 4, ItemDatabase.items[listIndices[i]].getValue() + "", cursorX, cursorY + 6, 41);

                cursorX += colWidth2 / 2 - 2 + (col2X - DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[listIndices[i]].getKind()] / 2);
                graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[listIndices[i]].getKind()], 12);
                graphics.drawImage(GameCanvas.images[88],
                        cursorX - DECK_EDITOR_ICONS_OFFSET[6 + ItemDatabase.items[listIndices[i]].getKind()],
                        cursorY);

                cursorX += 6 + (col2X / 2 + DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[listIndices[i]].getKind()] / 2)
                        + (col3X / 2 - DECK_EDITOR_ICONS_WIDTH[5] / 2);

                GameCanvas.textRenderer.drawText(graphics, 11,
                        ItemDatabase.items[listIndices[i]].getCount() + "/" + ItemDatabase.items[listIndices[i]].getMax()
                                + "(" + (ItemDatabase.items[listIndices[i]].getOwnedCount() - ItemDatabase.items[listIndices[i]].getCount()) + ")",
                        cursorX, cursorY + 7, 35);
                cursorY += 12;
            }
        }

        // Short pages are padded by 12 pixels per missing row so the pager sits at the same
        // height: 3 rows leave 7 missing, adding 84. A page with no rows gets no padding.
        if (page * 10 + 10 - endIndex < 10) {
            cursorY += (page * 10 + 10 - endIndex) * 12;
        }

        cursorX = 0;
        graphics.setClip(0, 0, 240, 348);
        graphics.setStrokeStyle(0);

        // Two short vertical lines mark off the page arrows at each end of the pager row.
        cursorX += col2X;
        graphics.drawLine(cursorX, cursorY + 1, cursorX, cursorY + 12 - 1);

        cursorX = 240 - col2X - 1;
        graphics.drawLine(cursorX, cursorY + 1, cursorX, cursorY + 12 - 1);

        // Rows widen 1, 3, 5, 7 going down, each centred on cursorX + 2, forming a triangle
        // pointing up.
        cursorX = col2X / 2 - 2;
        for (int i = 1; i <= 4; i++) {
            graphics.fillRect(cursorX + 4 - i - 1, cursorY + 4 + (i - 1), i * 2 - 1, 1);
        }

        // Rows narrow 7, 5, 3, 1 going down, forming a triangle pointing down.
        cursorX = 240 - col2X / 2 - 2;
        for (int i = 4; i > 0; i--) {
            graphics.fillRect(cursorX + 2 - i, cursorY + 8 - (i - 1), i * 2 - 1, 1);
        }

        // Pages are shown one-based: page 0 of 3 reads 1/3.
        GameCanvas.textRenderer.drawText(graphics, 11, page + 1 + "/" + listPageCount, 120, cursorY + 6, 41);
        cursorX = 0;
        cursorY += 12;
        graphics.drawLine(cursorX, cursorY, 240, cursorY);
        graphics.drawLine(cursorX, cursorY + GameCanvas.imageHeights[43], 240, cursorY + GameCanvas.imageHeights[43]);

        // Image 43 starts the totals strip, and the strip's height sets both border lines and the
        // icon row.
        graphics.setClip(cursorX, cursorY, GameCanvas.imageWidths[43], GameCanvas.imageHeights[43]);
        graphics.drawImage(GameCanvas.images[43], cursorX, cursorY);
        cursorX += GameCanvas.imageWidths[43] + 2;
        graphics.setClip(0, 0, 240, 348);
        graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);

        // Six dividers make five equal cells, one per item kind.
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(cursorX + i * (col2X + 8 + colWidth2), cursorY,
                    cursorX + i * (col2X + 8 + colWidth2),
                    cursorY + GameCanvas.imageHeights[43]);
        }

        cursorX += 2;

        // Each cell shows the kind's icon, frames 6 to 10, and its total from typeTotals.
        for (int i = 0; i < 5; i++) {
            graphics.setClip(cursorX + i * (col2X + 8 + colWidth2),
                    cursorY + (GameCanvas.imageHeights[43] / 2 - 6),
                    DECK_EDITOR_ICONS_WIDTH[i + 6], 12);
            graphics.drawImage(GameCanvas.images[88],
                    cursorX + i * (col2X + 8 + colWidth2)
                            - DECK_EDITOR_ICONS_OFFSET[i + 6],
                    cursorY + (GameCanvas.imageHeights[43] / 2 - 6));

            // Totals below 10 get a leading zero, so 7 shows as 07 and 12 as 12.
            GameCanvas.textRenderer.drawText(
                    graphics, 4,
                    (typeTotals[i] < 10 ? "0" : "") + typeTotals[i],
                    cursorX + i * (col2X + 8 + colWidth2) + col2X + colWidth2,
                    cursorY + (GameCanvas.imageHeights[43] / 2
                            - GameCanvas.textRenderer.getLineHeight(4) / 2),
                    80, 21);
        }

        cursorY += GameCanvas.imageHeights[43];
        graphics.setStrokeStyle(0);
        graphics.setClip(0, 0, 240, 348);
        // Splits the rest of the screen into the card half on the left and the description half on
        // the right.
        graphics.drawLine(120, cursorY, 120, 348);

        // Centres the card in the left half, whose middle is x 60.
        cursorX = 60 - cellWidth / 2;
        cursorY += 6;
        paintItem(listIndices[selectedItem], cursorX, cursorY);
        GameCanvas.textRenderer.spacing = 1;

        // The description can gain a prefix of stat lines before being drawn; the text box is 114
        // pixels wide starting at x 122.
        String description = GameCanvas.strings[ItemDatabase.items[listIndices[selectedItem]].getDescriptionKey()];
        // Items with effect type 2 get string 500 with their bonus percent first.
        if (ItemDatabase.items[listIndices[selectedItem]].getEffectType() == 2) {
            description = GameCanvas.strings[500] + ":" + ItemDatabase.items[listIndices[selectedItem]].getBonusPercent()
                    + "%|" + description;
        }
        // Kind 0 items with effect type 1 get damage, with " x multiplier" only when it exceeds 1,
        // and chance: damage 30, multiplier 2 and chance 15 read 30 x 2 and 15%.
        if (ItemDatabase.items[listIndices[selectedItem]].getEffectType() == 1
                && ItemDatabase.items[listIndices[selectedItem]].getKind() == 0) {
            description = GameCanvas.strings[498] + ":"
                    + ItemDatabase.items[listIndices[selectedItem]].getDamage()
                    + (ItemDatabase.items[listIndices[selectedItem]].getMultiplier() > 1
                    ? " x " + ItemDatabase.items[listIndices[selectedItem]].getMultiplier()
                    : "")
                    + "|" + GameCanvas.strings[499] + ":"
                    + ItemDatabase.items[listIndices[selectedItem]].getChance()
                    + "%|" + description;
        }

        cursorX = 122;
        GameCanvas.textRenderer.drawText(graphics, 4, description.toUpperCase(), cursorX, cursorY, 114, 18);

        // Touch areas are registered on each paint, including one covering the whole screen.
        GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
        GameMidlet.midletCanvas.addButtonFromCodes(altRect);
        GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 71);
    }

    /**
     * Draws a full-screen message chosen by titleKey
     */
    private void paintTitle() {
        // Clears the whole screen to black and draws the message in font 5, centred on 120,174.
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 348);
        graphics.fillRect(0, 0, 240, 348);
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[titleKey], 120, 174, 228, 40);
    }

    /**
     * Draws an item card preview
     */
    private void paintItem(int itemIndex, int x, int y) {
        // Draws one item card at x,y: kind picks the background and icon, then the effect label,
        // value and a shortened name are drawn on top.
        Image background = null;
        Image icon = null;

        // Each of kinds 0 to 4 has its own background and icon; kind 3 also varies its icon by
        // subtype.
        switch (ItemDatabase.items[itemIndex].getKind()) {
            case 0:
                icon = GameCanvas.images[52];
                background = GameCanvas.images[68];
                break;
            case 1:
                icon = GameCanvas.images[48];
                background = GameCanvas.images[66];
                break;
            case 2:
                icon = GameCanvas.images[51];
                background = GameCanvas.images[67];
                break;
            case 3:
                // Subtypes 4, 12 and 11 have their own icons; any other kind 3 subtype uses image
                // 50.
                if (ItemDatabase.items[itemIndex].getSubType() == 4) {
                    icon = GameCanvas.images[53];
                } else if (ItemDatabase.items[itemIndex].getSubType() == 12) {
                    icon = GameCanvas.images[54];
                } else if (ItemDatabase.items[itemIndex].getSubType() == 11) {
                    icon = GameCanvas.images[55];
                } else {
                    icon = GameCanvas.images[50];
                }
                background = GameCanvas.images[65];
                break;
            case 4:
                icon = GameCanvas.images[49];
                background = GameCanvas.images[64];
                break;
        }

        // Height of a line in font 0, used to centre the name vertically.
        int textHeight = GameCanvas.textRenderer.getLineHeight(0);

        graphics.setClip(x, y, cellWidth, cellHeight);
        graphics.drawImage(background, x, y);
        // The icon is centred across the card and set a seventh of the spare height down, using
        // the sizes from images 52 and 68 whatever kind is drawn.
        graphics.drawImage(icon, x + (cellWidth / 2 - iconWidth / 2) - 1, y + (cellHeight - iconHeight) / 7 + 1);

        // Card text is drawn with no extra spacing; the end of the method sets it back to 1.
        GameCanvas.textRenderer.spacing = 0;
        GameCanvas.textRenderer.getTextWidth(7,
                GameCanvas.strings[57 + ItemDatabase.items[itemIndex].getEffectType()]
                        .toUpperCase());
        // Strings from index 57 are labels per effect type, so effect type 2 uses string 59.
        GameCanvas.textRenderer.drawText(graphics, 7,
                GameCanvas.strings[57 + ItemDatabase.items[itemIndex].getEffectType()]
                        .toUpperCase(),
                x + ((cellWidth - 2) / 2
                        - iconWidth / 2),
                y + (cellHeight - iconHeight) / 7 + 1,
                19);
        GameCanvas.textRenderer.getTextWidth(8, ItemDatabase.items[itemIndex].getValue() + "");
        // The value is placed near the right edge of the icon, a third of the way down the card.
        GameCanvas.textRenderer.drawText(graphics, 8, ItemDatabase.items[itemIndex].getValue() + "", x + (cellWidth / 2 - iconWidth / 2) - 2 + iconWidth - 1, y + cellHeight / 3 + 4 - 1, 37);
        GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[ItemDatabase.items[itemIndex].getNameKey()]);

        // Names longer than 11 characters are cut and marked with a dot
        String itemName = GameCanvas.strings[ItemDatabase.items[itemIndex].getNameKey()];
        // Names over 11 characters keep their first 11 and get a dot: a 14-character name becomes
        // 11 characters plus ".". Shorter names come out unchanged.
        if (itemName.length() > 1) {
            itemName = GameCanvas.strings[ItemDatabase.items[itemIndex].getNameKey()].substring(0,
                    GameCanvas.strings[ItemDatabase.items[itemIndex].getNameKey()].length() > 11 ? 11
                            : GameCanvas.strings[ItemDatabase.items[itemIndex].getNameKey()].length())
                    + (GameCanvas.strings[ItemDatabase.items[itemIndex].getNameKey()].length() > 11 ? "." : "");
        }

        GameCanvas.textRenderer.drawText(graphics, 0,
                itemName,
                x + cellWidth / 2, y + cellHeight / 2 + textHeight / 2, 41);
        // Restores the spacing of 1 that the calling painter uses.
        GameCanvas.textRenderer.spacing = 1;
    }

    /**
     * Draws the purchasable item list (similar to paintList)
     */
    private void paintSelectable() {
        // Same table layout as paintList, but over selectableIndices and selectablePageCount, with
        // each item's cost in the last column instead of its counts.
        cursorX = 0;
        int colWidth = GameCanvas.textRenderer.getTextWidth(4, "000");
        int col1X = 120 + colWidth / 2;
        int colWidth2 = GameCanvas.textRenderer.getTextWidth(4, "00");
        int col2X = DECK_EDITOR_ICONS_WIDTH[6];
        int col3X = DECK_EDITOR_ICONS_WIDTH[5] + colWidth / 2;

        int totalWidth = colWidth + col1X + colWidth2 + col2X + col3X + 20;

        graphics.setClip(0, 0, 240, 348);
        graphics.setStrokeStyle(0);
        graphics.drawRect(cursorX, cursorY, 240, 134);
        graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);

        cursorX += colWidth + 4;
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);
        cursorX += col1X + 4;
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);
        cursorX += colWidth2 + 4;
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);
        cursorX += col2X + 4;
        graphics.drawLine(cursorX, cursorY, cursorX, cursorY + 120 + 12 + 2);

        graphics.setStrokeStyle(0);
        cursorX = 2 + colWidth / 2;

        GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[482], cursorX, cursorY + 6, 41);

        cursorX += 8 + colWidth / 2;
        GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[481], cursorX, cursorY + 6, 35);

        cursorX += col1X + 2 + (colWidth2 / 2 - DECK_EDITOR_ICONS_WIDTH[3] / 2);
        cursorY++;
        graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[3], 12);
        graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[3], cursorY);

        cursorX += colWidth2 / 2 + DECK_EDITOR_ICONS_WIDTH[3] / 2 + 4 + (col2X / 2 - DECK_EDITOR_ICONS_WIDTH[4] / 2);
        graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[4], 12);
        graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[4], cursorY);

        // The last header icon is frame 1 here instead of the frame 5 used by the bag list.
        cursorX += 4 + (col2X / 2 + DECK_EDITOR_ICONS_WIDTH[4] / 2) + (col3X / 2 - DECK_EDITOR_ICONS_WIDTH[1] / 2);
        graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[1], 12);
        graphics.drawImage(GameCanvas.images[88], cursorX - DECK_EDITOR_ICONS_OFFSET[1], cursorY);

        graphics.setClip(0, 0, 240, 348);
        cursorX = 0;
        cursorY += 13;
        graphics.drawLine(cursorX, cursorY, 240, cursorY);

        int endIndex;
        // Same clamp as in paintList: endIndex never passes selectableCount.
        if ((endIndex = page * 10 + 10) > selectableCount) {
            endIndex = page * 10 + (selectableCount - page * 10);
        }

        for (int i = page * 10; i < endIndex; i++) {
            // Selected and unselected rows differ as in paintList: black bar, fonts 5 and 12 and
            // frames from 16 + kind for the selected one.
            if (i == selectedItem) {
                cursorX = 0;
                graphics.setColor(0);
                graphics.setClip(cursorX, cursorY, totalWidth, 12);
                graphics.fillRect(cursorX, cursorY, totalWidth, 12);
                cursorX += 2;

                GameCanvas.textRenderer.drawText(graphics, 5, ItemDatabase.items[selectableIndices[i]].getNumber() + "", cursorX, cursorY + 6, 35);

                cursorX += colWidth + 6;
                GameCanvas.textRenderer.drawText(graphics, 5,
                        GameCanvas.strings[ItemDatabase.items[selectableIndices[i]].getNameKey()].toUpperCase(),
                        cursorX, cursorY + 6, 35);

                cursorX += col1X + 2 + colWidth2 / 2;
                GameCanvas.textRenderer.drawText(graphics, 5, ItemDatabase.items[selectableIndices[i]].getValue() + "", cursorX, cursorY + 6, 41);

                cursorX += colWidth2 / 2 - 2 + (col2X - DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[selectableIndices[i]].getKind()] / 2);
                graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[16 + ItemDatabase.items[selectableIndices[i]].getKind()], 12);
                graphics.drawImage(GameCanvas.images[88],
                        cursorX - DECK_EDITOR_ICONS_OFFSET[16 + ItemDatabase.items[selectableIndices[i]].getKind()],
                        cursorY);

                cursorX += 6 + (col2X / 2 + DECK_EDITOR_ICONS_WIDTH[16 + ItemDatabase.items[selectableIndices[i]].getKind()] / 2)
                        + (col3X / 2 - DECK_EDITOR_ICONS_WIDTH[5] / 2);

                // Only the cost is shown, the amount update subtracts from playCount on a trade.
                GameCanvas.textRenderer.drawText(graphics, 12, ItemDatabase.items[selectableIndices[i]].getCost() + "", cursorX, cursorY + 7, 35);
                cursorY += 12;
            } else {
                cursorX = 2;

                GameCanvas.textRenderer.drawText(graphics, 4, ItemDatabase.items[selectableIndices[i]].getNumber() + "", cursorX, cursorY + 6, 35);

                cursorX += colWidth + 6;
                GameCanvas.textRenderer.drawText(graphics, 4,
                        GameCanvas.strings[ItemDatabase.items[selectableIndices[i]].getNameKey()].toUpperCase(),
                        cursorX, cursorY + 6, 35);

                cursorX += col1X + 2 + colWidth2 / 2;
                GameCanvas.textRenderer.drawText(graphics, 4, ItemDatabase.items[selectableIndices[i]].getValue() + "", cursorX, cursorY + 6, 41);

                cursorX += colWidth2 / 2 - 2 + (col2X - DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[selectableIndices[i]].getKind()] / 2);
                graphics.setClip(cursorX, cursorY, DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[selectableIndices[i]].getKind()], 12);
                graphics.drawImage(GameCanvas.images[88],
                        cursorX - DECK_EDITOR_ICONS_OFFSET[6 + ItemDatabase.items[selectableIndices[i]].getKind()],
                        cursorY);

                cursorX += 6 + (col2X / 2 + DECK_EDITOR_ICONS_WIDTH[6 + ItemDatabase.items[selectableIndices[i]].getKind()] / 2)
                        + (col3X / 2 - DECK_EDITOR_ICONS_WIDTH[5] / 2);

                GameCanvas.textRenderer.drawText(graphics, 11, ItemDatabase.items[selectableIndices[i]].getCost() + "", cursorX, cursorY + 7, 35);
                cursorY += 12;
            }
        }

        // Pads short pages by 12 pixels per missing row so the pager stays in place.
        if (page * 10 + 10 - endIndex < 10) {
            cursorY += (page * 10 + 10 - endIndex) * 12;
        }

        cursorX = 0;
        graphics.setClip(0, 0, 240, 348);
        graphics.setStrokeStyle(0);

        cursorX += col2X;
        graphics.drawLine(cursorX, cursorY + 1, cursorX, cursorY + 12 - 1);

        cursorX = 240 - col2X - 1;
        graphics.drawLine(cursorX, cursorY + 1, cursorX, cursorY + 12 - 1);

        cursorX = col2X / 2 - 2;
        for (int i = 1; i <= 4; i++) {
            graphics.fillRect(cursorX + 4 - i - 1, cursorY + 4 + (i - 1), i * 2 - 1, 1);
        }

        cursorX = 240 - col2X / 2 - 2;
        for (int i = 4; i > 0; i--) {
            graphics.fillRect(cursorX + 2 - i, cursorY + 8 - (i - 1), i * 2 - 1, 1);
        }

        // With an empty list selectablePageCount is 0, so this reads 1/0.
        GameCanvas.textRenderer.drawText(graphics, 11, (page + 1) + "/" + selectablePageCount, 120, cursorY + 6, 41);
        cursorX = 0;
        cursorY += 12;
        graphics.drawLine(cursorX, cursorY, 240, cursorY);
        graphics.drawLine(cursorX, cursorY + GameCanvas.imageHeights[43], 240, cursorY + GameCanvas.imageHeights[43]);

        graphics.setClip(cursorX, cursorY, GameCanvas.imageWidths[43], GameCanvas.imageHeights[43]);
        graphics.drawImage(GameCanvas.images[43], cursorX, cursorY);
        cursorX += GameCanvas.imageWidths[43] + 2;
        graphics.setClip(0, 0, 240, 348);
        graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);

        for (int i = 0; i < 6; i++) {
            graphics.drawLine(cursorX + i * (col2X + 8 + colWidth2), cursorY,
                    cursorX + i * (col2X + 8 + colWidth2),
                    cursorY + GameCanvas.imageHeights[43]);
        }

        cursorX += 2;

        // typeTotals is not rebuilt when state 3 is entered, so these cells show the totals left
        // by the last bag screen.
        for (int i = 0; i < 5; i++) {
            graphics.setClip(cursorX + i * (col2X + 8 + colWidth2),
                    cursorY + (GameCanvas.imageHeights[43] / 2 - 6),
                    DECK_EDITOR_ICONS_WIDTH[i + 6], 12);
            graphics.drawImage(GameCanvas.images[88],
                    cursorX + i * (col2X + 8 + colWidth2)
                            - DECK_EDITOR_ICONS_OFFSET[i + 6],
                    cursorY + (GameCanvas.imageHeights[43] / 2 - 6));

            GameCanvas.textRenderer.drawText(
                    graphics, 4,
                    (typeTotals[i] < 10 ? "0" : "") + typeTotals[i],
                    cursorX + i * (col2X + 8 + colWidth2) + col2X + colWidth2,
                    cursorY + (GameCanvas.imageHeights[43] / 2
                            - GameCanvas.textRenderer.getLineHeight(4) / 2),
                    80, 21);
        }

        cursorY += GameCanvas.imageHeights[43];
        graphics.setStrokeStyle(0);
        graphics.setClip(0, 0, 240, 348);
        graphics.drawLine(120, cursorY, 120, 348);

        cursorX = 60 - cellWidth / 2;
        cursorY += 6;
        // The card and description are drawn only when the list has items, since
        // selectableIndices[selectedItem] needs at least one entry.
        if (selectableCount > 0) {
            paintItem(selectableIndices[selectedItem], cursorX, cursorY);
            GameCanvas.textRenderer.spacing = 1;

            String description = GameCanvas.strings[ItemDatabase.items[selectableIndices[selectedItem]].getDescriptionKey()];
            if (ItemDatabase.items[selectableIndices[selectedItem]].getEffectType() == 2) {
                description = GameCanvas.strings[500] + ":" + ItemDatabase.items[selectableIndices[selectedItem]].getBonusPercent()
                        + "%|" + description;
            }
            if (ItemDatabase.items[selectableIndices[selectedItem]].getEffectType() == 1
                    && ItemDatabase.items[selectableIndices[selectedItem]].getKind() == 0) {
                description = GameCanvas.strings[498] + ":"
                        + ItemDatabase.items[selectableIndices[selectedItem]].getDamage()
                        + (ItemDatabase.items[selectableIndices[selectedItem]].getMultiplier() > 1
                        ? " x " + ItemDatabase.items[selectableIndices[selectedItem]].getMultiplier()
                        : "")
                        + "|" + GameCanvas.strings[499] + ":"
                        + ItemDatabase.items[selectableIndices[selectedItem]].getChance()
                        + "%|" + description;
            }

            cursorX = 122;
            GameCanvas.textRenderer.drawText(graphics, 4, description.toUpperCase(), cursorX, cursorY, 114, 18);
        }

        // Same touch areas as the bag list, registered on each paint.
        GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
        GameMidlet.midletCanvas.addButtonFromCodes(altRect);
        GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 71);
    }

    /**
     * Calculates total items across all categories in shuffle bag
     */
    private int getTotalCount() {
        // Bag size as tracked in typeTotals; update uses it for the capacity check when adding and
        // the minimum of 10 when removing.
        int total = 0;
        for (int i = 0; i < typeTotals.length; i++) {
            total += typeTotals[i];
        }
        return total;
    }

    /**
     * Moves the cursor one row down in the list of the current state, turning the page on a
     * ten-row boundary and wrapping to the first row. Other states are ignored.
     */
    public final void selectNext() {
        switch (state) {
            case 1:
                selectedItem++;
                // Reaching the first row of the next page turns the page: on page 0, row 9 to 10
                // moves to page 1. For 23 items, row 22 to 23 passes the end and resets to row 0
                // on page 0.
                if (selectedItem == page * 10 + 10) {
                    page++;
                }
                if (selectedItem > listSize - 1) {
                    selectedItem = 0;
                    page = 0;
                }
                // Holds off the next repeat for two decrements of frameDelay.
                frameDelay = 2;
                return;
            case 3:
                selectedItem++;
                if (selectedItem == page * 10 + 10) {
                    page++;
                }
                if (selectedItem > selectableCount - 1) {
                    selectedItem = 0;
                    page = 0;
                }
                frameDelay = 2;
                return;
        }
    }

    /**
     * Moves the cursor one row up, turning back a page on a boundary and wrapping from the first
     * row to the last row on the last page.
     */
    public final void selectPrevious() {
        switch (state) {
            case 1:
                selectedItem--;
                // Dropping below the page's first row goes back a page: row 10 to 9 moves from
                // page 1 to page 0.
                if (selectedItem < page * 10) {
                    page--;
                }
                // On the first row of page 0 the page becomes -1 here and is set to the last page.
                if (page < 0) {
                    page = listPageCount - 1;
                }
                // Wrapping past row 0 lands on the last row: for 23 items, row 22 on page 2.
                if (selectedItem < 0) {
                    selectedItem = listSize - 1;
                    page = listPageCount - 1;
                }
                frameDelay = 2;
                return;
            case 3:
                selectedItem--;
                if (selectedItem < page * 10) {
                    page--;
                }
                if (page < 0) {
                    page = selectablePageCount - 1;
                }
                if (selectedItem < 0) {
                    selectedItem = selectableCount - 1;
                    page = selectablePageCount - 1;
                }
                frameDelay = 2;
                return;
        }
    }

    /**
     * True while the message after a trade is shown, until its confirm returns to the trade list.
     */
    public final boolean isAwaitingResult() {
        return awaitingResult;
    }
}
