/*
 * Keeps the HUD and menu state between frames and draws it, with paint acting as both renderer and
 * animation tick. Game code pushes data in first: allocRows sizes the rowData table,
 * setRowFromItem and loadRows fill it from the player and the other characters, setState picks the
 * screen-state code, and methods such as openPanel, startEntry, startExit, buildMenu and loadPage
 * prepare the panels and pages. paint then dispatches on screenState and the panel flags to the
 * private draw helpers, and many helpers advance positions such as panelX, slideOffset, scrollPos
 * and offsetX on every call, so an animation moves one step per paint. Option input is polled
 * separately through currentOptionValue and currentItemValue, which read Game.keys and clear the
 * keys they handle. Sprite frames are drawn by clipping to one frame and shifting the whole image
 * so that frame falls inside the clip, on a fixed 240 by 307 screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Draws the in-game HUD, the option panels, the item cards and the
 * full-screen text pages, and keeps their state between frames.
 *
 * <p>Row 0 of {@link #rowData} holds the player's values; rows 1..n
 * hold the values of the other characters.
 */
public final class MenuScreen implements Layout {

    /** Current drawing target. */
    private Painter canvas;

    // ======================================================
    // slide-in option panel state
    // ======================================================

    /** Option codes of the root list. */
    public static int[] optionValues = null;
    /** Option codes of the settings list. */
    public static int[] subOptionValues = null;
    /** Text indices of the labels in {@link #optionValues}. */
    public static int[] optionY = null;
    /** Text indices of the labels in {@link #subOptionValues}. */
    public static int[] subOptionY = null;

    /** Action codes for the selected item. */
    public static int[] itemList = null;
    /** Text indices of the labels in {@link #itemList}. */
    public static int[] itemY = null;

    /** Slide-in panel position. */
    private int panelX = 12, panelY = 38;
    /**
     * Pixels added to panelX per frame while the option panel slides in; openPanel sets it to 2 *
     * (padding + 139) / 20, which is 14 for padding 5, so the panel travels from -144 to its clamp
     * at 12 in twelve frames.
     */
    private int scrollStep = 0;

    /** Currently-highlighted index in the root option list. */
    private int optionIndex = 0;
    /** Currently-highlighted index in the sub-option list. */
    private int subOptionIndex = 0;
    /** 0 for the root list, 3 while the settings list is open, -1 when closed. */
    private int focusState = -1;

    /**
     * True while the settings sub-list is shown; it freezes the root list in handleOption, makes
     * drawOptionList stop before drawing the root pointer, and makes updateSlide draw the
     * sub-list.
     */
    private boolean subMenuOpen = false;
    /** True while the side panel is open and accepting input. */
    public boolean panelActive = false;

    // ======================================================
    // side panel card state
    // ======================================================

    private Integer[] itemIds;
    /**
     * Position of the selected item within itemIds, copied from the player's inventory; -1 means
     * nothing is selected, and showDetailPanel then draws nothing.
     */
    private int selectedIndex = -1;
    /**
     * Set through setMenuOpen; gates the item action list in panelPos, the selected card in
     * screens 8 and 10, and the card branch for screen 7 in paint.
     */
    private boolean menuOpen = false;
    /**
     * Value of the player's inventory.currentItem() seen on the previous setRowFromItem call; the
     * description is rewrapped only when the current value differs from it.
     */
    private int lastSelectedIndex = -1;

    /**
     * One row of 16 ints per character: 0 health, 1 inventory capacity, 2 power, 3 max power, 4
     * gold, 5 experience, 6 inventory size, 7 and 8 screen position, 9 and 10 sprite frame size,
     * 11 max health, 13 facing, 15 type; column 12 is written only for other characters and column
     * 14 is zeroed on each copy.
     */
    private int[][] rowData;

    /** Whether screen 11 shows its overlay. */
    public boolean bannerShown = false;

    // ======================================================
    // state + animation
    // ======================================================

    /** Current screen-state code. */
    private int screenState = 0;
    /**
     * Counter passed with setState; while the option panel is active outside screen 16, paint
     * clears the shared scrollingDown flag when this equals 25.
     */
    private int stateCounter = 0;

    /**
     * Horizontal and vertical offsets accumulated by layoutItems during a strip slide, one step
     * per frame; enterSlideLeft and enterSlideRight reset both to 0.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /** data-card slide offset. */
    private int slideOffset = 0;
    /**
     * Per-frame change of slideOffset, set to (cardHeight - 2) / 10 and raised to 1 if that is 0.
     */
    private int slideStep = 0;
    /**
     * Base y of the side panel; the constructor and startEntry set it to 307 - cardHeight - 58,
     * while startExit and the power-0 cases in drawSidePanel and drawBottomPanel set it to 243.
     */
    private int panelTop = 0;

    /**
     * Direction of the current item-strip slide, set by enterSlideLeft or enterSlideRight;
     * layoutItems also forces slidingLeft for a one-item strip.
     */
    private boolean slidingLeft = false;
    private boolean slidingRight = false;
    /**
     * True while a slide runs; updateSlide clears it when the panel reaches x 12, and layoutItems
     * clears it once a resting or single-item strip is drawn.
     */
    public boolean animating = false;

    // ======================================================
    // text / layout measurement
    // ======================================================

    private int labelW = 0;
    /**
     * Cached frame sizes filled by loadDimensions: cardWidth and cardHeight come from image 73 and
     * size the strip icons, buttonWidth and buttonHeight come from image 68 and size the large
     * item card, iconW and iconH come from image 52, labelW from image 60.
     */
    private int cardWidth = 0;
    private int iconW = 0;
    private int buttonWidth = 0;
    private int cardHeight = 0;
    private int iconH = 0;
    private int buttonHeight = 0;

    // ======================================================
    // message rows (screens 1 and 27)
    // ======================================================

    private Vector menuItems;
    /**
     * Index in menuItems of the first element of the record on screen; records are four elements
     * long, so advanceMenu steps it by 4.
     */
    private int menuCursor = 0;
    /**
     * True when no message row should show; paint draws screens 1 and 27 only while it is false.
     */
    public boolean listEmpty = true;

    /**
     * Fixed 228 by 61 message box, plus the size of image 82, which is used to place the portrait
     * above the box.
     */
    private int popupWidth = 0;
    private int popupHeight = 0;
    private int iconBoxW = 0;
    private int iconBoxH = 0;

    /**
     * Fill colour behind option lists; updateSlide resets it to 0xff each frame, and panelPos
     * replaces it with the item category colour for the action list.
     */
    private int paintColor = 0xff;
    /**
     * Set by openPanel and cleared by closePanel; updateSlide draws the option lists only while it
     * is true.
     */
    private boolean hasSubMenu = false;

    /**
     * X of the large item card during its horizontal slide: -buttonWidth when fully out at the
     * left, 0 at rest.
     */
    private int scrollPos = 0;

    /**
     * scrollStepSize is the card's per-frame x step (buttonWidth / 10, at least 1); animPos is the
     * vertical drop applied to strip icons and animStep its step (cardHeight / 40, at least 1).
     */
    private int scrollStepSize, animPos, animStep;

    // ======================================================
    // flags copied from the player
    // ======================================================

    /** Set from the player's action type. */
    private boolean isTypeA = false;
    /**
     * True when the player's action type is 2 or 14; drawHudIcons and drawBottomBar use it to pick
     * the screen-13 hint and right label.
     */
    private boolean isTypeB = false;

    /**
     * Left margin of the option box in pixels: 5 for the root panel from openPanel, 2 for the item
     * action list from panelPos.
     */
    private int padding = 0;

    /**
     * Shared static flags for the entry and exit animations: scrollingUp and scrollingDown drive
     * the card and strip, slidingUp and slidingDown drive the side panel. scrollingDown and
     * slidingDown start true, and showDetailPanel clears all four once neither animation phase
     * returns early.
     */
    private static boolean scrollingUp = false;
    private static boolean scrollingDown = true;
    private static boolean slidingUp = false;
    private static boolean slidingDown = true;

    /** Bottom of the header; popups are only drawn below it. */
    private int headerBottom = 0;
    /** Text index shown by drawNamedBox and drawCompactBox. */
    public int titleKey;

    // ======================================================
    // value-delta (for live stat preview)
    // ======================================================

    private int scrollDelta = 0;
    /**
     * True between setScrollDelta and clearScrollDelta; drawCounter then adds scrollDelta to the
     * shown value and switches to font 9.
     */
    private boolean deltaActive = false;
    /**
     * Frame counter that cycles 0 to 7 in paint; anything drawn only while it is below 4 blinks on
     * for four frames and off for four.
     */
    private int blinkFrame = 0;

    /**
     * Slot 0 or 1 into which an item is being placed, and the item ids held in the two equipped
     * slots with -1 for an empty slot; after setRowFromItem choiceIds refers to the player's own
     * equipped array.
     */
    private int selectedSlot = 0;
    private int[] choiceIds = new int[2];

    /**
     * Set by setSelecting; in screen 9 drawHeader then hides the icon in selectedSlot and blinks
     * the selected item there instead.
     */
    private boolean selecting = false;

    // ======================================================
    // state flags / stats
    // ======================================================

    private boolean itemFlag = false;
    /**
     * Flags copied from the player by setRowFromItem: flagB, canEquip and itemFlag choose the
     * action hints in drawHudIcons, hideOptions hides the left soft key in screen 13, and
     * highlighted swaps the header icon and label.
     */
    private boolean flagB = false;
    private boolean canEquip = false;
    private boolean hideOptions = true;
    private boolean highlighted = false;

    /**
     * Values shown on the stats page, copied by setStats and zeroed by clearStats.
     */
    private int attackStat = 0;
    private int defenseStat = 0;
    private int speedStat = 0;
    private int hitStat = 0;
    private int dodgeStat = 0;
    private int currentCount = 0;
    private int maxCount = 0;
    /**
     * Private copy of the item ids listed on the stats page, and the index of the first of the
     * nine visible rows.
     */
    private int[] listItems;
    private int listScroll = 0;

    // ======================================================
    // help-page paging / timers
    // ======================================================

    private String[] menuLabels;
    /**
     * Pages of wrapped help text from loadPage, the page on screen, and the tab (0 or 1) that
     * picks both the title text 537 + tabIndex and the body text 539 + tabIndex.
     */
    private int menuIndex = 0;
    private int tabIndex = 0;

    /**
     * Start and latest time in milliseconds for the description line timer; a timerStart of 0
     * means the timer is not running and the next updateTextTimer call starts it.
     */
    private long timerStart = 0L;
    private long timerNow = 0L;
    private boolean textScrollDue = false;
    /**
     * Description lines built in setRowFromItem and shown one at a time on the item card;
     * lineIndex selects the line.
     */
    private String[] wrappedLines;
    private int lineIndex = 0;

    // ======================================================
    // construction
    // ======================================================

    public MenuScreen() {
        // loadDimensions must run before panelTop is computed, since the formula reads cardHeight;
        // for a cardHeight of 60 the panel top is 307 - 60 - 14 - 44 = 189.
        loadDimensions();
        loadImageSizes();
        panelTop = 307 - cardHeight - 14 - 44;
    }

    /** Show a pending change next to the counter. */
    public final void setScrollDelta(int delta) {
        // The delta is added to the base value only for display; nothing in rowData changes.
        scrollDelta = delta;
        deltaActive = true;
    }

    /** Stop showing the last value delta. */
    public final void clearScrollDelta() {
        deltaActive = false;
    }

    /** Load the fixed sizes of the hint boxes. */
    private void loadImageSizes() {
        // Fixed size of the message box in drawMenuRow, and the size of the portrait frame image
        // 82.
        popupWidth = 228;
        popupHeight = 61;
        iconBoxW = Game.imageWidths[82];
        iconBoxH = Game.imageHeights[82];
    }

    /** Allocate the row table for {@code extraRows} extra rows. */
    public final void allocRows(int extraRows) {
        // Row 0 is the player and loadRows writes row i + 1 for character i, so extraRows must be
        // at least the length of the array later passed to loadRows.
        rowData = new int[1 + extraRows][16];
    }

    /** Advance the live-text banner timer. */
    private void updateTextTimer() {
        // A zero start means the timer is idle; the first call after a reset starts the two-second
        // wait.
        if (timerStart == 0L) {
            timerStart = System.currentTimeMillis();
        }
        timerNow = System.currentTimeMillis();
        // Once two seconds have passed the flag stays set until drawItemCardAt consumes it,
        // advances the description line and sets timerStart back to 0, which restarts the wait.
        if (timerNow - timerStart > 2000L) {
            textScrollDue = true;
        }
    }

    // ======================================================
    // main paint entry
    // ======================================================

    /**
     * Draw the current screen state into {@code c} and advance
     * the blink-frame counter.
     */
    public final void paint(Painter c) {
        // The blink counter runs 0 to 7 and wraps, advancing once per paint call.
        blinkFrame++;
        if (blinkFrame == 8) {
            blinkFrame = 0;
        }
        // Every helper draws through this field, so it must be set before any of them runs; the
        // full-screen clip undoes whatever clip the last frame left behind.
        canvas = c;
        canvas.setClip(0, 0, 240, 307);

        // The order sets the layering: popups of other characters first, then the player's popup,
        // then the counter and header above them.
        drawAllPopups();
        drawSelectedPopup();
        drawMainCounter();
        drawHeader();

        // Screen 11 shows its overlay only when bannerShown is set: the card strip during the exit
        // animation, otherwise the centred message box.
        if (bannerShown && screenState == 11) {
            if (scrollingDown) {
                showDetailPanel();
            } else {
                drawMessageBox();
            }
        }
        // Screen 14 draws the side panel with the centred text box over it.
        if (screenState == 14) {
            drawSidePanel();
            drawTextBox();
        }
        if (screenState == 25) {
            drawNamedBox();
        }
        // Screens 8, 24, 9 and 10 show the card strip while scrollingDown is set, then a centred
        // title box for 24 and 9 or the compact box for 8 and 10.
        if (screenState == 8 || screenState == 24
            || screenState == 9 || screenState == 10) {
            if (scrollingDown) {
                showDetailPanel();
            } else if (screenState == 24 || screenState == 9) {
                drawNamedBox();
            } else {
                drawCompactBox();
            }
            // In screens 8 and 10 with the item menu open, the description timer runs and the
            // selected card is drawn on top.
            if (menuOpen && (screenState == 8 || screenState == 10)) {
                updateTextTimer();
                drawSelectedCard();
            }
        }
        // Screen 22 draws the bottom button panel in place of every overlay in the else branch;
        // the strip shows only while it is exiting and the player has power.
        if (screenState == 22) {
            if (scrollingDown && rowData[0][2] > 0) {
                showDetailPanel();
            }
            drawBottomPanel();
        } else {
            // Screen 13 draws the side panel and, during the exit animation, the strip.
            if (screenState == 13) {
                drawSidePanel();
                if (scrollingDown) {
                    showDetailPanel();
                }
            }
            // Screen 4 shows the banner with texts 495 and 528 joined by a space.
            if (screenState == 4) {
                drawBanner(Game.texts[495] + " "
                    + Game.texts[528]);
            }
            // While the option panel is active, screen 16 shows the secondary box and other
            // screens the side panel, and updateSlide then moves and draws the option list over
            // either.
            if (panelActive) {
                if (screenState != 16) {
                    // A counter of 25 clears the shared scrollingDown flag before the side panel
                    // is drawn, which also skips the detail-panel call just below.
                    if (stateCounter == 25) {
                        scrollingDown = false;
                    }
                    drawSidePanel();
                    if (scrollingDown && rowData[0][2] > 0) {
                        showDetailPanel();
                    }
                } else {
                    drawSecondaryBox();
                }
                updateSlide();
            } else if (menuOpen && screenState == 7) {
                drawSidePanel();
                updateTextTimer();
                showDetailPanel();
            }
            // Message rows for screens 1 and 27 show only while listEmpty is false, so advanceMenu
            // running past the end hides them.
            if (screenState == 1 && !listEmpty) {
                drawMenuRow();
            }
            if (screenState == 27 && !listEmpty) {
                drawDialog();
            }
            if (screenState == 18) {
                drawStatsPage();
            }
            if (screenState == 17) {
                drawListScreen();
            }
            if (screenState == 29) {
                drawHelpScreen();
            }
        }

        // bottom soft-key bar
        if (Game.state == 18) {
            // Soft keys and action hints draw last, over every screen, but only while Game.state
            // is 18.
            drawBottomBar();
            drawHudIcons();
        }
    }

    // ======================================================
    // panel helpers
    // ======================================================

    /** Render the slide-in card panel. */
    private void drawSidePanel() {
        // The downward condition reduces to slideOffset < cardHeight - 42, so the panel moves by
        // slideStep until the offset reaches or passes that limit; with cardHeight 62 and step 6
        // it goes 0, 6, 12, 18, 24 and stops past the limit of 20. Screen 15 with no power pins
        // the panel at 243 instead.
        if (slidingDown && screenState == 15 && rowData[0][2] == 0) {
            panelTop = 243;
        } else if (slidingDown && panelTop + cardHeight - 30 - 12
            > panelTop + slideOffset) {
            slideOffset += slideStep;
        } else {
            slidingDown = false;
        }
        // Upward motion runs while slideOffset is at least 0, so it ends one step below zero;
        // screen 15 with no power again pins the top at 243.
        if (slidingUp && screenState == 15 && rowData[0][2] == 0) {
            panelTop = 243;
        } else if (slidingUp
            && panelTop <= panelTop + slideOffset) {
            slideOffset -= slideStep;
        } else {
            slidingUp = false;
        }

        // Each clip exposes one frame of a strip image, and the image is drawn shifted left so
        // that frame lands inside the clip: a PAD_WIDTHS[1]-wide, 30-high frame of image 85, then
        // a 14-high key frame of image 89 beside it.
        canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2
            - Layout.ARROW_WIDTHS[1], panelTop + slideOffset + 6 + 1,
            Layout.PAD_WIDTHS[1], 30);
        canvas.drawImage(Game.images[85],
            240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] - Layout.PAD_WIDTHS[0],
            panelTop + slideOffset + 6 + 1);

        canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1]
            - Layout.KEY_WIDTHS[1] + Layout.PAD_WIDTHS[1], panelTop + slideOffset
            + 6 + 1, Layout.KEY_WIDTHS[1], 14);
        canvas.drawImage(Game.images[89],
            240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] - Layout.KEY_WIDTHS[1]
            - Layout.KEY_WIDTHS[0] + Layout.PAD_WIDTHS[1],
            panelTop + slideOffset + 6 + 1);
    }

    /** Render the bottom button bar for the side panel. */
    private void drawBottomPanel() {
        // Same slide rules as drawSidePanel, with screen 22 as the pinned case.
        if (slidingDown && screenState == 22
            && rowData[0][2] == 0) {
            panelTop = 243;
        } else if (slidingDown && panelTop + cardHeight - 30 - 12 > panelTop + slideOffset) {
            slideOffset += slideStep;
        } else {
            slidingDown = false;
        }

        if (slidingUp && screenState == 22 && rowData[0][2] == 0) {
            panelTop = 243;
        } else if (slidingUp && panelTop <= panelTop + slideOffset) {
            slideOffset -= slideStep;
        } else {
            slidingUp = false;
        }

        // Arrow frames of image 84 around the pad, each clipped to its ARROW_WIDTHS entry and
        // shifted by its ARROW_OFFSETS entry; entries 4 to 7 are drawn every frame.
        canvas.setClip(240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[4] + 1 + Layout.ARROW_WIDTHS[5]),
            panelTop + slideOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[4], 12);
        canvas.drawImage(Game.images[84],
            (240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[4] + 1 + Layout.ARROW_WIDTHS[5]))
            - Layout.ARROW_OFFSETS[4], panelTop + slideOffset + 6 + 1 + 9);

        canvas.setClip(238 - Layout.ARROW_WIDTHS[5] + 1, panelTop + slideOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[5], 12);
        canvas.drawImage(Game.images[84], (238 - Layout.ARROW_WIDTHS[5] + 1) - Layout.ARROW_OFFSETS[5], panelTop + slideOffset + 6 + 1 + 9);

        canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5]
            + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[6] / 2),
            panelTop + slideOffset, Layout.ARROW_WIDTHS[6], 6);
        canvas.drawImage(Game.images[84],
            240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5] - Layout.ARROW_OFFSETS[6]
            + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[6] / 2), panelTop + slideOffset);
        canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5] + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[7] / 2), panelTop + slideOffset + 30 + 2
            + 6, Layout.ARROW_WIDTHS[7], 6);
        canvas.drawImage(Game.images[84], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5] - Layout.ARROW_OFFSETS[7]
            + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[7] / 2),
            panelTop + slideOffset + 30 + 2 + 6);
        // While key bit 2, 8, 1 or 4 is set, frame 0, 1, 2 or 3 of image 84 is drawn over the
        // matching arrow position.
        if ((Game.keys & 2) != 0) {
            canvas.setClip(240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[0] + 1 + Layout.ARROW_WIDTHS[1]),
                panelTop + slideOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[0], 12);
            canvas.drawImage(Game.images[84],
                240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[0] + 1 + Layout.ARROW_WIDTHS[1]) - Layout.ARROW_OFFSETS[0], panelTop + slideOffset + 6 + 1 + 9);
        }
        if ((Game.keys & 8) != 0) {
            canvas.setClip(238 - Layout.ARROW_WIDTHS[1] + 1, panelTop + slideOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[1], 12);
            canvas.drawImage(Game.images[84], (238 - Layout.ARROW_WIDTHS[1] + 1) - Layout.ARROW_OFFSETS[1], panelTop + slideOffset + 6 + 1 + 9);
        }

        if ((Game.keys & 1) != 0) {
            canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[2] / 2), panelTop + slideOffset, Layout.ARROW_WIDTHS[2], 6);
            canvas.drawImage(Game.images[84],
                240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] - Layout.ARROW_OFFSETS[2]
                + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[2] / 2), panelTop + slideOffset);
        }
        if ((Game.keys & 4) != 0) {
            canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[3] / 2), panelTop + slideOffset + 30
                + 2 + 6, Layout.ARROW_WIDTHS[3], 6);
            canvas.drawImage(Game.images[84], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] - Layout.ARROW_OFFSETS[3] + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[3] / 2), panelTop
                + slideOffset + 30 + 2 + 6);
        }

        // The pad frame of image 85 and the key frame of image 89 are drawn after the arrows so
        // they sit on top.
        canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1],
            panelTop + slideOffset + 6 + 1, Layout.PAD_WIDTHS[0], 30);
        canvas.drawImage(Game.images[85], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1],
            panelTop + slideOffset + 6 + 1);
        canvas.setClip(238 - Layout.ARROW_WIDTHS[5] - Layout.KEY_WIDTHS[1],
            panelTop + slideOffset + 6 + 1, Layout.KEY_WIDTHS[1], 14);
        canvas.drawImage(Game.images[89], 238 - Layout.ARROW_WIDTHS[5]
            - Layout.KEY_WIDTHS[1] - Layout.KEY_WIDTHS[0],
            panelTop + slideOffset + 6 + 1);

        // blinking hint above the panel
        if (!scrollingDown && panelTop <= panelTop + slideOffset && blinkFrame < 4) {
            // The hint blinks above the panel only once the exit flag is cleared and while
            // slideOffset is not negative.
            Game.font.drawWrapped(canvas, 7, Game.texts[490], 228, panelTop + slideOffset - 6, 240, 69);
        }
    }

    /**
     * Map a fraction {@code value/maxv} onto a scalar
     * {@code scale}. Returns 0 if value is 0.
     */
    private static int scaleByRatio(int value, int maxv, int scale) {
        int result = scale;
        if (value != 0) {
            // Integer steps truncate the percentage first: 250 of 500 on a scale of 48 gives 25000
            // / 500 = 50, then 5000 * 48 / 10000 = 24, while 1 of 500 gives 100 / 500 = 0 and so
            // 0. A value above maxv gives more than scale, and a maxv of 0 with a non-zero value
            // throws ArithmeticException.
            int f1 = value * 100;

            int f2 = f1 / maxv;

            int f3 = f2 * 100;
            return f3 * result / 10000;
        } else {
            return 0;
        }
    }

    /** Copy the player's state into row 0. */
    public final void setRowFromItem(Player item) {
        // Column 12 is not written for the player; drawPopup reads max health from column 11.
        rowData[0][14] = 0;
        rowData[0][0] = item.health;
        rowData[0][1] = item.inventory.capacity();
        rowData[0][2] = item.power;
        rowData[0][3] = item.maxPower;
        rowData[0][4] = item.gold;
        rowData[0][5] = item.experience;
        rowData[0][6] = item.inventory.size();
        // Columns 7 and 8 hold screen coordinates, the world position minus the camera.
        rowData[0][7] = item.worldX
            - World.cameraX;
        rowData[0][8] = item.worldY
            - World.cameraY;
        rowData[0][9] = Player.sprite.frameWidth(item.animation.frame);
        rowData[0][10] = Player.sprite.frameHeight(item.animation.frame);
        rowData[0][11] = item.maxHealth;
        rowData[0][13] = item.facing;
        // Type -1 marks the player row; drawPopup gives type 5 its own placement, so -1 keeps the
        // player on the normal path.
        rowData[0][15] = -1;
        // Action types 3 and 7 set isTypeA, 2 and 14 set isTypeB; any other type leaves both
        // false.
        isTypeA = (Player.actionType == 3 || Player.actionType == 7);
        isTypeB = (Player.actionType == 2 || Player.actionType == 14);
        itemFlag = item.holdingItem;
        canEquip = item.canEquip;
        flagB = item.interacting;
        hideOptions = item.optionsHidden;
        selectedSlot = item.selectedSlot;
        // This assigns the player's array itself, so later changes to the player's equipped ids
        // show in the header without another copy.
        choiceIds = item.equipped;
        highlighted = item.highlighted;

        // The id array is rebuilt only for a non-empty inventory; with an empty one the previous
        // array stays in place.
        if (item.inventory.size() > 0) {
            itemIds = new Integer[item.inventory.size()];
            item.inventory.copyInto(itemIds);
        }

        // The description is rebuilt only when an item is selected and the current item changed
        // since the last call; a rebuild also returns to the first line and restarts the timer.
        if (item.inventory.selected != -1
            && item.inventory.currentItem() != -1
            && lastSelectedIndex != item.inventory.currentItem()) {
            selectedIndex = item.inventory.selected;
            lineIndex = 0;
            timerStart = 0L;
            // Font mode 1 is set while wrapping, the same mode drawItemCardAt uses when it draws
            // these lines.
            Game.font.mode = 1;

            // The description is prefixed with stat lines separated by '|': kind 2 adds one chance
            // line, and kind 1 in category 0 adds a damage line and an accuracy line, so at most
            // one prefix applies.
            String text = Game.texts[Items.all[itemIds[selectedIndex].intValue()].descriptionKey];

            int kind = Items.all[itemIds[selectedIndex].intValue()].kind;
            if (kind == 2) {
                text = Game.texts[500] + ":"
                    + Items.all[itemIds[selectedIndex].intValue()].chance + "%|" + text;
            }
            // For damage 12, hits 3 and accuracy 80 the prefix reads text 498 + ':12 x 3|' + text
            // 499 + ':80%|'; with one hit the ' x n' part is left out.
            if (Items.all[itemIds[selectedIndex].intValue()].kind == 1
                && Items.all[itemIds[selectedIndex].intValue()].category == 0) {
                text = Game.texts[498] + ":"
                    + Items.all[itemIds[selectedIndex].intValue()].damage
                    + (Items.all[itemIds[selectedIndex].intValue()].hits
                    > 1
                    ? (" x " + Items.all[itemIds[selectedIndex].intValue()].hits) : "") + "|"
                    + Game.texts[499] + ":"
                    + Items.all[itemIds[selectedIndex].intValue()].accuracy
                    + "%|" + text;
            }

            // Wrapped to the card's text width, buttonWidth - 12, the same width drawItemCardAt
            // passes to drawWrapped.
            wrappedLines = Game.font.wrapText(4,
                text.toUpperCase(),
                buttonWidth - 10 - 2,
                5);

            Game.font.resetMode();
        }
        // Both fields update on every call, even when no rewrap happened, so the next call
        // compares against the latest item.
        lastSelectedIndex = item.inventory.currentItem();
        selectedIndex = item.inventory.selected;
    }

    /** Copy the other characters into rows {@code 1..N}. */
    public final void loadRows(Npc[] items) {
        // Types 6, 7 and 9 are skipped and their rows keep whatever they held; rows still at 0
        // health are not drawn by drawAllPopups.
        for (int i = 0; i < items.length; i++) {
            if (items[i].type == 6
                || items[i].type == 7 || items[i].type == 9) {
                // skip
            } else {
                // Row i + 1 matches array index i even when earlier characters were skipped, so
                // rows line up with the caller's array.
                rowData[i + 1][14] = 0;
                rowData[i + 1][12] = items[i].maxHealth;
                rowData[i + 1][0] = items[i].health;
                rowData[i + 1][1] = items[i].inventory.capacity();
                rowData[i + 1][2] = items[i].power;
                rowData[i + 1][3] = items[i].maxPower;
                rowData[i + 1][4] = items[i].gold;
                rowData[i + 1][5] = items[i].experience;
                rowData[i + 1][6] = items[i].inventory.size();
                // Type 5 positions are moved left by half the frame width; drawPopup places type 5
                // popups differently too.
                if (items[i].type == 5) {
                    rowData[i + 1][7] = items[i].worldX
                        - World.cameraX
                        - items[i].sprite.frameWidth
                        (items[i].animation.frame) / 2;
                } else {
                    rowData[i + 1][7] = items[i].worldX
                        - World.cameraX;
                }
                rowData[i + 1][8] = items[i].worldY
                    - World.cameraY;
                rowData[i + 1][9] = items[i].sprite
                    .frameWidth(items[i].animation.frame);
                rowData[i + 1][10] = items[i].sprite
                    .frameHeight(items[i].animation.frame);
                rowData[i + 1][11] = items[i].maxHealth;
                rowData[i + 1][13] = items[i].facing;
                rowData[i + 1][15] = items[i].type;
            }
        }
    }

    /**
     * Draw the top-left status: icon and label, health bar,
     * equipped slots and the power counter.
     */
    private void drawHeader() {
        // The header is sized from image 43 and two font heights; headerBottom becomes 19 plus the
        // font-7 height, and drawPopup skips any popup whose top is not below it.
        int iconW = Game.imageWidths[43];
        int iconH = Game.imageHeights[43];
        int textH = Game.font.getHeight(7);
        int textW = Game.font.getHeight(0);
        headerBottom = 19 + textH;
        // The icon starts one eighth of its width in from x 4.
        int x = 4 + iconW / 8;
        canvas.setClip(x, 5 + textW / 2, iconW, iconH);
        if (highlighted) {
            canvas.drawImage(Game.images[44], x,
                5 + textW / 2);
            Game.font.drawString(canvas, 7,
                Game.texts[467], x, 5, 19);
        } else {
            canvas.drawImage(Game.images[43], x,
                5 + textW / 2);
            Game.font.drawString(canvas, 7,
                Game.texts[466], x, 5, 19);
        }

        // The bar starts after the width of text 466 even when text 467 is drawn, so the bar does
        // not shift when the label changes.
        x += Game.font.stringWidth(7, Game.texts[466]);
        // Health is scaled against a fixed 500 onto 48 pixels: 250 health fills 24.
        int fill = scaleByRatio(rowData[0][0], 500, 48);
        canvas.setClip(x, 5, 48, 13);
        canvas.setColor(0);
        canvas.fillRect(x, 5, 48, 13);
        canvas.setColor(0x00CCCCCC);
        // The fill is one pixel narrower than its scaled width and 12 high, then three nested
        // outlines frame it.
        canvas.fillRect(x, 5, fill - 1, 12);
        canvas.setColor(0);
        canvas.drawRect(x, 5, 48, 13);
        canvas.setColor(0xffffff);
        canvas.drawRect(x + 1, 6, 45, 10);
        canvas.setColor(0);
        canvas.drawRect(x + 2, 7, 43, 8);

        // Equipped icons are frames of image 90 chosen by item category and centred in slots
        // SLOT_WIDTHS[1] wide; in screen 9 while selecting, the target slot's icon is left out so
        // the blinking one below replaces it.
        for (int i = 0; i < 2; i++) {
            if (choiceIds[i] != -1
                && (screenState != 9 || !selecting || i != selectedSlot)) {
                canvas.setClip(x
                    + (Layout.SLOT_WIDTHS[1] / 2 - Layout.SLOT_WIDTHS[0 + Items.all[choiceIds[i]].category] / 2)
                    + i * Layout.SLOT_WIDTHS[1], 19 - (6 - textH / 2),
                    Layout.SLOT_WIDTHS[0 + Items.all[choiceIds[i]].category], 12);
                canvas.drawImage(Game.images[90], x
                    + (Layout.SLOT_WIDTHS[1] / 2 - Layout.SLOT_WIDTHS[0 + Items.all[choiceIds[i]].category] / 2)
                    + i * Layout.SLOT_WIDTHS[1] - Layout.SLOT_OFFSETS[0
                    + Items.all[choiceIds[i]].category], 19 - (6 - textH / 2));
            }
        }

        // In the first half of the blink cycle the selected inventory item is drawn in the target
        // slot, so it flashes there.
        if (screenState == 9 && selecting && blinkFrame < 4) {
            canvas.setClip(x
                + (Layout.SLOT_WIDTHS[1] / 2
                - Layout.SLOT_WIDTHS[0 + Items.all[itemIds[selectedIndex].intValue()].category]
                / 2)
                + selectedSlot * Layout.SLOT_WIDTHS[1], 19 - (6 - textH / 2),
                Layout.SLOT_WIDTHS[0 + Items.all[itemIds[selectedIndex].intValue()].category], 12);
            canvas.drawImage(Game.images[90], x
                + (Layout.SLOT_WIDTHS[1] / 2
                - Layout.SLOT_WIDTHS[0 + Items.all[itemIds[selectedIndex].intValue()].category]
                / 2)
                + selectedSlot * Layout.SLOT_WIDTHS[1]
                - Layout.SLOT_OFFSETS[0 + Items.all[itemIds[selectedIndex].intValue()].category], 19 - (6 - textH / 2));
        }

        // Power shows as current/max below the bar.
        canvas.setClip(x, 20 + textH, 48, textH);
        Game.font.drawString(canvas, 7,
            rowData[0][2] + "/" + rowData[0][3],
            x + 48, 19, 21);
    }

    /** Draw the counter at the top right, including any pending delta. */
    private void drawCounter(int delta) {
        // The parameter carries the base value; with a pending delta the sum is clamped at 0 and
        // drawn in font 9, so 30 with a delta of -50 shows 0.
        int font = 8;
        int max = delta;

        if (deltaActive) {
            max += scrollDelta;
            if (max < 0) {
                max = 0;
            }
            font = 9;
        }
        canvas.setClip(190, 7, Layout.COUNTER_ICON_WIDTHS[0], 15);
        canvas.drawImage(Game.images[83], 190 - Layout.COUNTER_ICON_OFFSETS[0], 7);
        Game.font.drawString(canvas, font, "" + max, 190 + Layout.COUNTER_ICON_WIDTHS[0] + 4, 22, 67);
    }

    /** Draw the counter for the player's row. */
    private void drawMainCounter() {
        drawCounter(rowData[0][4]);
    }

    /** Draw one row's value popup next to its character. */
    private void drawPopup(int x, int y, int width, int height,
                           int health, int maxHealth, int itemCount, int gold,
                           int experience, int facing, int index, int type) {
        // The popup is 20 by 29 and starts vertically at y - (height / 2 - 14); horizontal
        // placement depends on type and facing.
        int popupY = y - (height / 2 - 14);
        int popupX = 0;
        // Facing 8 puts the popup 25 pixels left of x, falling back to x - 5 past 240 or x + 45
        // below 0; other facings put it right of the sprite at x + width / 2 + 5, or 25 left of x
        // if its right edge would pass 240.
        if (type != 5) {
            if (facing == 8) {
                popupX = x - 25;
                if (popupX > 240) {
                    popupX = x - 5;
                } else if (popupX < 0) {
                    popupX = x + 40 + 5;
                }
                // The player's popup in screen 7 is pushed right of the large card when it would
                // land within the card's width.
                if (index == 0 && screenState == 7
                    && popupX <= buttonWidth) {
                    popupX = buttonWidth + width / 2;
                }
            } else {
                popupX = x + width / 2 + 5;
                if (popupX + 20 > 240) {
                    popupX = x - 20 - 5;
                } else if (popupX + 20 < 0) {
                    popupX = 0;
                }
            }
        } else {
            // Type 5 sits further right by 20 and lower by one popup height.
            popupX = x + width / 2 + 20 + 5;
            popupY = y - (height / 2 - 14) + 29;
        }
        // A popup running below 307 moves up by its own height; one above the top is pinned to 0.
        if (popupY + 29 > 307) {
            popupY -= 29;
        } else if (popupY < 0) {
            popupY = 0;
        }
        // Only popups at least partly on screen are drawn.
        if (popupX + 20 + 5 >= 0
            && popupX <= 240
            && popupY + 29 + 5 >= 0
            && popupY <= 307) {
            // Popups that would overlap the header are skipped.
            if (popupY > headerBottom) {
                int barWidth = scaleByRatio(health, maxHealth, 20);
                canvas.setClip(popupX, popupY, 20, 29);
                canvas.setColor(0);
                canvas.fillRect(popupX, popupY, 20, 29);

                canvas.setColor(0xffffff);
                canvas.fillRect(popupX, popupY, barWidth, 5);
                canvas.setColor(0);
                canvas.drawRect(popupX, popupY, 19, 5);

                // Three rows, each a frame of image 45 (frames 2, 3 and 4) with a number
                // right-aligned at popupX + 19: item count, gold and experience, 8 pixels apart
                // below the 5-pixel health bar.
                canvas.setClip(popupX + 1, popupY + 5 + 8 - 8, Layout.STAT_ICON_WIDTHS[2], 8);
                canvas.drawImage(Game.images[45],
                    popupX + 1 - Layout.STAT_ICON_OFFSETS[2], popupY + 5 + 8 - 8);
                Game.font.mode = 1;
                Game.font.drawString(canvas, 2,
                    "" + itemCount, popupX + 20 - 1, popupY + 5 + 8,
                    69);

                canvas.setClip(popupX + 1, popupY + 5 + 16 - 8,
                    Layout.STAT_ICON_WIDTHS[3], 8);
                canvas.drawImage(Game.images[45],
                    popupX + 1 - Layout.STAT_ICON_OFFSETS[3],
                    popupY + 5 + 16 - 8);
                Game.font.drawString(canvas, 2,
                    "" + gold, popupX + 20 - 1, popupY + 5 + 16,
                    69);

                canvas.setClip(popupX + 1, popupY + 5 + 24 - 8,
                    Layout.STAT_ICON_WIDTHS[4], 8);
                canvas.drawImage(Game.images[45],
                    popupX + 1 - Layout.STAT_ICON_OFFSETS[4],
                    popupY + 5 + 24 - 8);
                Game.font.drawString(canvas, 2,
                    "" + experience, popupX + 20 - 1, popupY + 5 + 24,
                    69);

                Game.font.resetMode();
            }
        }
    }

    /** Draw the popup for the player's row only. */
    private void drawSelectedPopup() {
        // Passing index 0 enables the screen-7 rule in drawPopup that keeps the player's popup
        // clear of the card.
        drawPopup(rowData[0][7], rowData[0][8], rowData[0][9],
            rowData[0][10], rowData[0][0], rowData[0][11],
            rowData[0][6], rowData[0][4],
            rowData[0][5], rowData[0][13], 0,
            rowData[0][15]);
    }

    /** Draw popups for every other row that is on screen. */
    private void drawAllPopups() {
        // Row 0 is skipped here; a row is drawn when its health is positive and its position lies
        // within one frame size outside the 240 by 307 screen on every side.
        for (int i = 1; i < rowData.length; i++) {
            if (rowData[i][0] > 0
                && rowData[i][7] > -rowData[i][9]
                && rowData[i][7] < 240 + rowData[i][9]
                && rowData[i][8] > -rowData[i][10]
                && rowData[i][8] < 307 + rowData[i][10]) {
                drawPopup(rowData[i][7],
                    rowData[i][8], rowData[i][9],
                    rowData[i][10],
                    rowData[i][0],
                    rowData[i][11],
                    rowData[i][6],
                    rowData[i][4],
                    rowData[i][5],
                    rowData[i][13], i,
                    rowData[i][15]);
            }
        }
    }

    // ======================================================
    // option panel
    // ======================================================

    /** Open the side option panel with the root option list. */
    public final void openPanel() {
        // closePanel first clears every buffer, then the root list is rebuilt; panelX starts at
        // minus the panel width, 144 for padding 5, so updateSlide slides it in from the left.
        closePanel();
        padding = 5;
        scrollStep = 2 * (padding + 1 + 138) / 20;
        if (scrollStep == 0) {
            scrollStep = 1;
        }
        panelX = -(padding + 1 + 138);
        animating = true;
        itemList = null;
        optionValues = new int[Layout.ROOT_OPTIONS.length];
        for (int i = 0; i < Layout.ROOT_OPTIONS.length; i++) {
            optionValues[i] = Layout.ROOT_OPTIONS[i];
        }
        optionY = new int[Layout.ROOT_OPTIONS.length];
        for (int i = 0; i < Layout.ROOT_OPTIONS.length; i++) {
            // The label text index is 46 plus the code's distance from the first code, so
            // consecutive codes map to consecutive texts.
            optionY[i] = 46 + (optionValues[i] - optionValues[0]);
        }
        subOptionValues = null;
        subOptionY = null;
        subMenuOpen = false;
        hasSubMenu = true;
        focusState = 0;
    }

    /** Reset every panel buffer to blank. */
    public final void closePanel() {
        // panelActive, animating, padding and paintColor are not touched here.
        panelX = 0;
        panelY = 0;
        scrollStep = 0;
        optionValues = null;
        subOptionValues = null;
        optionY = null;
        subOptionY = null;
        optionIndex = 0;
        subOptionIndex = 0;
        focusState = -1;
        subMenuOpen = false;
        hasSubMenu = false;
        itemList = null;
        Painter.reset();
    }

    /** Draw the root option list. */
    private void drawOptionList(int highlight, int[] codes,
                                int[] labelBase, boolean sliced) {
        if (codes == null) {
            return;
        }

        // Rows are as tall as image 46, and half its width is the pointer column.
        int padHeight = Game.imageHeights[46];
        int marginW = Game.imageWidths[46] / 2;

        int cellHeight = padHeight;
        int fontH = Game.font.getHeight(4);

        int maxLen = 0;
        int maxIdx = 0;
        int w = 0;
        int maxGlyphs = 0;
        int h = cellHeight * (codes != null ? codes.length : 1);

        // The longest label by character count sets the width, later entries winning ties; its
        // font-5 width plus the width of two underscores gives maxGlyphs.
        for (int i = 0; i < labelBase.length; i++) {
            String s = Game.texts[labelBase[i]];
            if (s.length() >= maxLen) {
                maxIdx = i;
                maxLen = s.length();
            }
        }
        maxGlyphs = Game.font.stringWidth(5,
            Game.texts[labelBase[maxIdx]] + "__");
        w = padding + 1 + 6 + marginW + maxGlyphs;

        // box background
        canvas.setColor(paintColor);
        // An outer box in paintColor with 2 pixels of margin on the right, top and bottom, then a
        // black inner box starting at the padding, which leaves a coloured strip on the left.
        canvas.setClip(panelX, panelY - 2, w + 2, h + 4);
        canvas.fillRect(panelX, panelY - 2, w + 2, h + 4);

        canvas.setColor(paintColor);
        canvas.setColor(0);
        canvas.setClip(panelX + padding, panelY, w
            - padding, h);
        canvas.fillRect(panelX + padding, panelY,
            w - padding, h);

        // labels
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                String label = Game.texts[labelBase[i]].toUpperCase();
                // Codes 7, 6 and 8 append text 1 or text 2 depending on whether music, sound or
                // vibration is on; code 4 appends the current setting level.
                if (codes[i] == 7) {
                    if (Audio.musicOn) {
                        label = Game.texts[labelBase[i]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[labelBase[i]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (codes[i] == 6) {
                    if (Audio.soundOn) {
                        label = Game.texts[labelBase[i]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[labelBase[i]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (codes[i] == 8) {
                    if (Game.vibrationOn) {
                        label = Game.texts[labelBase[i]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[labelBase[i]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (codes[i] == 4) {
                    label = Game.texts[labelBase[i]].toUpperCase()
                        + " " + Game.settingLevel;
                }
                Game.font.drawString(canvas, 6, label,
                    panelX + padding + 1 + marginW + 3,
                    panelY + cellHeight * i
                    + (cellHeight / 2 - fontH / 2), 19);
            }

            // The highlighted row is redrawn over the plain list with the same label rules, a
            // coloured block in the padding column, a black backing as wide as the widest label,
            // and font 5 in place of font 6.
            if (highlight < codes.length) {
                String label = Game.texts[labelBase[highlight]].toUpperCase();
                if (codes[highlight] == 7) {
                    if (Audio.musicOn) {
                        label = Game.texts[labelBase[highlight]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[labelBase[highlight]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (codes[highlight] == 6) {
                    if (Audio.soundOn) {
                        label = Game.texts[labelBase[highlight]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[labelBase[highlight]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (codes[highlight] == 8) {
                    if (Game.vibrationOn) {
                        label = Game.texts[labelBase[highlight]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[labelBase[highlight]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (codes[highlight] == 4) {
                    label = Game.texts[labelBase[highlight]].toUpperCase()
                        + " " + Game.settingLevel;
                }
                canvas.setColor(paintColor);
                canvas.setClip(panelX,
                    panelY + cellHeight * highlight, padding, cellHeight);
                canvas.fillRect(panelX,
                    panelY + cellHeight * highlight, padding, cellHeight);

                canvas.setColor(0);
                canvas.setClip(panelX + padding,
                    panelY + cellHeight * highlight,
                    maxGlyphs, cellHeight);
                canvas.fillRect(panelX + padding,
                    panelY + cellHeight * highlight,
                    maxGlyphs, cellHeight);

                Game.font.drawString(canvas, 5, label,
                    panelX + padding + 1 + marginW + 3,
                    panelY + cellHeight * highlight + (cellHeight / 2 - fontH / 2), 19);

                // With the sub-list open the root pointer is not drawn, so only the sub-list shows
                // the image 46 pointer.
                if (sliced) {
                    return;
                }

                canvas.setClip(panelX + padding + 1,
                    panelY + cellHeight * highlight, marginW,
                    padHeight);
                canvas.drawImage(Game.images[46],
                    panelX + padding + 1,
                    panelY + cellHeight * highlight);
            }
        }
    }

    /** Draw the sub option list next to the root option at {@code highlight}. */
    private void drawSubOptionList(int cursor, int[] values,
                                   int highlight) {
        if (values == null) {
            return;
        }

        int cellH, marginW, textH;
        // Same cell size as the root list; offsetY places the sub-list level with root row
        // highlight, and updateSlide passes 1 + optionIndex so it starts one row below the
        // selected root option.
        cellH = Game.imageHeights[46];
        marginW = Game.imageWidths[46] / 2;
        int rowH = cellH;
        textH = Game.font.getHeight(4);
        int offsetY = rowH * highlight;
        String str = null;
        int maxLen = 0;
        int w, h, textW, maxGlyphs;
        w = 0;
        maxGlyphs = 0;
        h = rowH * (values != null ? values.length : 1);

        // Width comes from the subOptionY field rather than a parameter, so loadOptionData must
        // have filled it with the same length as values; w briefly holds the longest label's
        // index.
        for (int i = 0; i < subOptionY.length; i++) {
            String s = Game.texts[subOptionY[i]];
            int len = s.length();
            if (len >= maxLen) {
                w = i;
                maxLen = len;
            }
        }

        // The widest label plus '_OFF' in font 5 sets the box width.
        textW = Game.font.stringWidth(5,
            Game.texts[subOptionY[w]] + "_OFF");
        w = padding + 1 + 6 + marginW + textW;

        canvas.setColor(paintColor);
        // The sub-list box starts marginW pixels right of the panel's x.
        canvas.setClip(panelX + marginW,
            panelY + offsetY - 2, w + 2, h + 4);
        canvas.fillRect(panelX + marginW,
            panelY + offsetY - 2, w + 2, h + 4);

        canvas.setColor(0);
        canvas.setClip(panelX + padding
            + (marginW - 1), panelY +
            offsetY, w - padding, h);

        canvas.fillRect(panelX + padding, panelY + offsetY,
            (w - padding + (marginW - 1)), h);

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                String label = Game.texts[subOptionY[i]].toUpperCase();
                if (values[i] == 7) {
                    if (Audio.musicOn) {
                        label = Game.texts[subOptionY[i]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[subOptionY[i]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (values[i] == 6) {
                    if (Audio.soundOn) {
                        label = Game.texts[subOptionY[i]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[subOptionY[i]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (values[i] == 8) {
                    if (Game.vibrationOn) {
                        label = Game.texts[subOptionY[i]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[subOptionY[i]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                Game.font.drawString(canvas, 6, label,
                    panelX + padding + 1 + 2
                    * (marginW - 1) + 3,
                    panelY + cellH * i + offsetY + (cellH / 2
                    - textH / 2), 19);
            }
            // The cursor row gets the image 46 pointer and a font-5 label; unlike the root list,
            // no backing is repainted behind it.
            if (cursor < values.length) {
                str = Game.texts[subOptionY[cursor]].toUpperCase();
                canvas.setClip(panelX + padding + 1
                    + marginW - 1, panelY + cellH
                    * cursor + offsetY, marginW, cellH);
                canvas.drawImage(Game.images[46], panelX + padding + 1
                    + marginW - 1, panelY + cellH
                    * cursor + offsetY);
                String label = str;
                if (values[cursor] == 7) {
                    if (Audio.musicOn) {
                        label = Game.texts[subOptionY[cursor]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[subOptionY[cursor]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (values[cursor] == 6) {
                    if (Audio.soundOn) {
                        label = Game.texts[subOptionY[cursor]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[subOptionY[cursor]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                if (values[cursor] == 8) {
                    if (Game.vibrationOn) {
                        label = Game.texts[subOptionY[cursor]].toUpperCase()
                            + " " + Game.texts[1].toUpperCase();
                    } else {
                        label = Game.texts[subOptionY[cursor]].toUpperCase()
                            + " " + Game.texts[2].toUpperCase();
                    }
                }
                Game.font.drawString(canvas, 5, label,
                    panelX + padding + 1 + 2
                    * (marginW - 1) + 3,
                    panelY + cellH * cursor + offsetY + (cellH / 2
                    - textH / 2), 19);
            }
        }
    }

    /** Tick one frame of the panel slide-in animation. */
    private void updateSlide() {
        // Advance by scrollStep until x 12, then clamp and end the animation; from -144 with step
        // 14 the panel reaches 10 after eleven frames and is clamped on the twelfth.
        if (panelX < 12) {
            panelX += scrollStep;
        }
        if (panelX >= 12) {
            panelX = 12;
            animating = false;
        }
        // panelY and paintColor are reset each frame because panelPos changes both for the item
        // action list, which shares drawOptionList.
        panelY = 38;
        paintColor = 0xff;
        // Font mode 2 applies to both lists and is restored afterwards.
        if (hasSubMenu) {
            Game.font.mode = 2;
            drawOptionList(optionIndex, optionValues, optionY,
                subMenuOpen);
            if (subMenuOpen) {
                drawSubOptionList(subOptionIndex, subOptionValues,
                    1 + optionIndex);
            }
            Game.font.resetMode();
        }
    }

    // ======================================================
    // progress bar
    // ======================================================

    /** Render the red progress bar with the given percentage. */
    public final void drawProgress(int percent) {
        canvas.setClip(100, 5, 80, 11);
        canvas.setColor(0x00ff0000);
        canvas.fillRect(100, 5, 80, 11);

        canvas.setColor(0);
        canvas.fillRect(100, 5, 80, 11);

        // The bar alternates between two colours with the blink cycle and fills percent * 79 / 100
        // pixels, so 50 percent fills 39.
        if (blinkFrame < 4) {
            canvas.setColor(0x00ff0000);
        } else {
            canvas.setColor(0x00af2d2f);
        }
        canvas.fillRect(100, 5, percent * 79 / 100, 10);

        canvas.setColor(0);
        canvas.drawRect(100, 5, 80, 11);
        canvas.setColor(0xffffff);
        canvas.drawRect(101, 6, 77, 8);
        canvas.setColor(0);
        canvas.drawRect(102, 7, 75, 6);

        // Text 491 is drawn under the left end and the percentage under the right end.
        Game.font.drawString(canvas, 7, Game.texts[491], 100, 17, 3);
        Game.font.drawString(canvas, 7, percent + "%", 180, 17, 5);
    }

    public final void setSelecting() {
        selecting = true;
    }

    public final void clearSelecting() {
        selecting = false;
    }

    // ======================================================
    // stats page  (screen state 18)
    // ======================================================

    /** Copy the element stats and item list for the stats page. */
    public final void setStats(int attackStat, int defenseStat,
                               int speedStat, int hitStat, int dodgeStat,
                               int currentCount, int maxCount, int[] items) {
        // The stats are stored as given; items is copied element by element so later changes to
        // the caller's array do not reach the page, and the list scroll restarts at 0.
        this.attackStat = attackStat;
        this.defenseStat = defenseStat;
        this.speedStat = speedStat;
        this.hitStat = hitStat;
        this.dodgeStat = dodgeStat;
        this.currentCount = currentCount;
        this.maxCount = maxCount;
        this.listScroll = 0;
        if (items != null) {
            this.listItems = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                this.listItems[i] = items[i];
            }
        } else {
            this.listItems = null;
        }
    }

    public final void clearStats() {
        attackStat = 0;
        defenseStat = 0;
        speedStat = 0;
        hitStat = 0;
        dodgeStat = 0;
        currentCount = 0;
        maxCount = 0;
        listItems = null;
        listScroll = 0;
    }

    /**
     * Scrolling applies only to lists longer than nine and is clamped so the window ends on the
     * last item: with 12 items the first visible row is at most 3. setStats must have supplied a
     * non-null array.
     */
    public final void scrollListDown() {
        if (listItems.length > 9) {
            listScroll++;
            if (listScroll + 9 > listItems.length) {
                listScroll = listItems.length - 9;
            }
        }
    }

    /**
     * Clamped at 0; lists of nine or fewer do not move.
     */
    public final void scrollListUp() {
        if (listItems.length > 9) {
            listScroll--;
            if (listScroll < 0) {
                listScroll = 0;
            }
        }
    }

    /**
     * Full black page with a 20-pixel header bar and text 529, then seven label rows 10 pixels
     * apart from y 30 with values at x 230, then the item list below them.
     */
    private void drawStatsPage() {
        Game.font.mode = 1;
        int lineH = Game.font.getHeight(5);
        int y = 30;
        canvas.setClip(0, 0, 240, 307);
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 307);

        canvas.setClip(0, 0, 240, 20);
        canvas.setColor(0xff);
        canvas.fillRect(0, 0, 240, 20);

        Game.font.drawString(canvas, 5, Game.texts[529],
            10, 10, 35);

        Game.font.drawString(canvas, 5, Game.texts[530],
            10, y, 19);
        Game.font.drawString(canvas, 5, "" + attackStat, 230,
            y, 21);
        y += 10;
        Game.font.drawString(canvas, 5, Game.texts[531],
            10, y, 19);
        Game.font.drawString(canvas, 5, "" + defenseStat, 230,
            y, 21);
        y += 10;
        Game.font.drawString(canvas, 5, Game.texts[532],
            10, y, 19);
        Game.font.drawString(canvas, 5, "" + speedStat, 230,
            y, 21);
        y += 10;
        Game.font.drawString(canvas, 5, Game.texts[533],
            10, y, 19);
        Game.font.drawString(canvas, 5, "" + hitStat, 230,
            y, 21);
        y += 10;
        Game.font.drawString(canvas, 5, Game.texts[534],
            10, y, 19);
        Game.font.drawString(canvas, 5, "" + dodgeStat, 230,
            y, 21);
        y += 10;
        Game.font.drawString(canvas, 5, Game.texts[555],
            10, y, 19);
        Game.font.drawString(canvas, 5, currentCount + "/"
            + maxCount, 230, y, 21);
        y += 10;

        // count is the number of listed items, 0 when there is no list.
        int count;
        if (listItems != null) {
            count = listItems.length;
        } else {
            count = 0;
        }

        Game.font.drawString(canvas, 5, Game.texts[546],
            10, y, 19);
        Game.font.drawString(canvas, 5, "" + count, 230,
            y, 21);
        y += 10;

        canvas.setClip(0, 0, 240, 307);
        if (listItems != null) {
            int end;

            // Up to nine names fit; longer lists show the window from listScroll and, when
            // scrolled, an up marker at y 100 built from five rows 1, 3, 5, 7 and 9 pixels wide
            // centred on x 223.
            if (listItems.length <= 9) {
                end = count;
            } else {
                end = listScroll + 9;
                if (listScroll > 0) {
                    canvas.setColor(0xffffff);
                    for (int i = 1; i <= 5; i++) {
                        canvas.fillRect(225 - i - 1, 100
                            + (i - 1), 2 * i - 1, 1);
                    }
                }
            }
            // Each name is the item's nameKey text in capitals, centred on x 120, one font-5 line
            // apart.
            for (int i = listScroll; i < end; i++) {
                Game.font.drawString(canvas, 5,
                    Game.texts[Items.all[listItems[i]].nameKey].toUpperCase(), 120, y, 25);
                y += lineH;
            }
            // When items remain below the window a down marker is drawn, widest at the top and
            // narrowing to a point at the y after the last name.
            if (listItems.length > 9
                && listScroll + 9 < listItems.length) {
                canvas.setColor(0xffffff);
                for (int i = 1; i <= 5; i++) {
                    canvas.fillRect(225 - i - 1, y
                        - (i - 1), 2 * i - 1, 1);
                }
            }
        }
        Game.font.resetMode();
    }

    // ======================================================
    // option handling
    // ======================================================

    /** Read keys and step the option-list cursor. */
    private int handleOption(int idx, int[] list, boolean subMenu) {
        // Acts only when subMenu is false; currentOptionValue passes subMenuOpen for the root
        // list, so the root list ignores keys while the settings list is open. Each handled key
        // calls Game.clearKeys, so one press moves the cursor once.
        if (!subMenu) {
            // Key bit 1 moves up and bit 4 moves down, both wrapping: up from 0 goes to the last
            // index, down from the last goes to 0.
            if ((Game.keys & 1) != 0) {
                idx--;
                if (idx < 0) {
                    idx = list.length - 1;
                }
                Game.clearKeys();
            } else if ((Game.keys & 4) != 0) {
                idx++;
                if (idx > list.length - 1) {
                    idx = 0;
                }
                Game.clearKeys();
            } else if ((Game.keys & 0x10) != 0
                || (Game.keys & 0x200) != 0) {
                // Key bits 0x10 or 0x200 act on the highlighted code: 3 opens the settings list
                // labelled from text 54, 4 cycles the setting level through 1, 2, 3, and 6, 7 and
                // 8 toggle sound, music and vibration; other codes change nothing here.
                switch (list[idx]) {
                    default:
                        break;
                    case 3:
                        focusState = 3;
                        subMenuOpen = true;
                        loadOptionData(Layout.SETTINGS_OPTIONS, 54,
                            subMenuOpen);
                        break;
                    case 4:
                        Game.settingLevel++;
                        if (Game.settingLevel > 3) {
                            Game.settingLevel = 1;
                        }
                        break;
                    case 6:
                        Game.sound.toggleSound();
                        break;
                    case 7:
                        // Music that has just been turned on starts playing at once.
                        Game.sound.toggleMusic();
                        if (Audio.musicOn) {
                            Game.sound.play(0, 13, 0);
                        }
                        break;
                    case 8:
                        Game.toggleVibration();
                        if (Game.vibrationOn) {
                            Game.vibrate(200);
                        }
                        break;
                }
                Game.clearKeys();
            } else if ((Game.keys & 0x100) != 0) {
                // Key bit 0x100 goes back: with the settings list open (focusState not 0) the root
                // list is rebuilt, from PAUSE_OPTIONS and text 47 in screen 16 or ROOT_OPTIONS and
                // text 46 otherwise, the sub-list is dropped and focus returns to the root; on the
                // root list it only clears subMenuOpen.
                if (focusState != 0) {
                    subMenuOpen = false;
                    if (screenState == 16) {
                        loadOptionData(Layout.PAUSE_OPTIONS,
                            47, subMenuOpen);
                    } else {
                        loadOptionData(Layout.ROOT_OPTIONS,
                            46, subMenuOpen);
                    }
                    subOptionValues = null;
                    subOptionY = null;
                    subOptionIndex = 0;
                    // Back is handled during the sub-list call, so this 0 is stored into
                    // subOptionIndex by currentOptionValue.
                    idx = 0;
                    focusState = 0;
                } else {
                    subMenuOpen = false;
                }
                Game.clearKeys();
            }
        }
        return idx;
    }

    /** Rebuild the option or sub-option value arrays. */
    private static void loadOptionData(int[] values, int y,
                                       boolean subMenu) {
        // Labels map to texts as base + (code - first code), so codes running consecutively use
        // consecutive texts from base; the sub-list and root list fill separate static arrays.
        if (subMenu) {
            subOptionValues = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                subOptionValues[i] = values[i];
            }
            subOptionY = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                subOptionY[i] = y + (subOptionValues[i] - subOptionValues[0]);
            }
        } else {
            optionValues = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                optionValues[i] = values[i];
            }
            optionY = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                optionY[i] = y + (optionValues[i] - optionValues[0]);
            }
        }
    }

    /** Read the currently-highlighted option value. */
    public final int currentOptionValue() {
        // The root list is polled first with subMenuOpen as its freeze flag; if that opens the
        // settings list the keys are already cleared, so the sub-list call just returns its first
        // code. While a sub-list is open its code is returned, or 0 once back has closed it.
        optionIndex = handleOption(optionIndex,
            optionValues, subMenuOpen);
        if (subMenuOpen) {
            subOptionIndex = handleOption(subOptionIndex,
                subOptionValues, false);
            if (subOptionValues != null) {
                return subOptionValues[subOptionIndex];
            }
            return 0;
        }
        return optionValues[optionIndex];
    }

    /** Cache sprite widths/heights that the per-frame paths need. */
    public final void loadDimensions() {
        // Public so the sizes can be refreshed; the constructor calls it before anything reads
        // cardHeight.
        iconW = Game.imageWidths[52];
        iconH = Game.imageHeights[52];
        labelW = Game.imageWidths[60];
        cardWidth = Game.imageWidths[73];
        buttonWidth = Game.imageWidths[68];
        cardHeight = Game.imageHeights[73];
        buttonHeight = Game.imageHeights[68];
    }

    /** Place the item action list and draw it in the item's colour. */
    private void panelPos() {
        // The action list is placed just right of the large card and stacked so its last row ends
        // 19 pixels above 307 - cardHeight: panelY = 307 - cardHeight - 15 - rows * row height -
        // 4.
        panelX = buttonWidth + 2;
        panelY = 307 - cardHeight - 15
            - (itemList != null ? itemList.length * Game.imageHeights[46] : 1) - 4;
        padding = 2;

        // Categories 0 to 4 pick the list colour; any other category keeps the colour already set,
        // which updateSlide resets to 0xff each frame.
        switch (Items.all[itemIds[selectedIndex].intValue()].category) {
            case 0:
                paintColor = 0xff1493;
                break;
            case 1:
                paintColor = 0x41ce17;
                break;
            case 2:
                paintColor = 0xff7e00;
                break;
            case 3:
                paintColor = 0x000000ff;
                break;
            case 4:
                paintColor = 0x444444;
                break;
        }
        Game.font.mode = 2;
        // The list is drawn only while the item menu is open, with the option cursor as the
        // highlight.
        if (menuOpen) {
            drawOptionList(optionIndex, itemList, itemY, false);
        }
        Game.font.resetMode();
    }

    /** Read the currently-highlighted item-menu value. */
    public final int currentItemValue() {
        // handleOption checks only bits 1, 4, 0x10, 0x200 and 0x100, so bits 2 and 8 are still set
        // afterwards and reset the cursor to the first action; itemList must be non-null.
        optionIndex = handleOption(optionIndex,
            itemList, false);
        if ((Game.keys & 2) != 0 || (Game.keys & 8) != 0) {
            optionIndex = 0;
        }
        return itemList[optionIndex];
    }

    /** Return true while the item menu is open. */
    public static boolean hasItems() {
        return itemList != null;
    }

    /** Load the action list for item {@code idx}. */
    public final void showItemDetail(int idx) {
        // closePanel clears every list first, so a category outside 0 to 4 leaves itemList null
        // and hasItems false.
        closePanel();
        // Categories 1 and 3 use the kind-2 action set for kind 2 items, category 4 uses the plain
        // set for subtype 0, category 2 has its own set, and the rest use ITEM_ACTIONS; every set
        // takes its labels from base 57.
        switch (Items.all[idx].category) {
            case 0:
                loadItemData(Layout.ITEM_ACTIONS, 57);
                break;
            case 1:
                if (Items.all[idx].
                        kind == 2) {
                    loadItemData(Layout.ITEM_ACTIONS_KIND_2, 57);
                    break;
                }
                loadItemData(Layout.ITEM_ACTIONS, 57);
                break;
            case 2:
                loadItemData(Layout.ITEM_ACTIONS_CATEGORY_2, 57);
                break;
            case 3:
                if (Items.all[idx].
                        kind == 2) {
                    loadItemData(Layout.ITEM_ACTIONS_KIND_2, 57);
                    break;
                }
                loadItemData(Layout.ITEM_ACTIONS, 57);
                break;
            case 4:
                if (Items.all[idx].
                        subtype == 0) {
                    loadItemData(Layout.ITEM_ACTIONS_PLAIN, 57);
                    break;
                }
                loadItemData(Layout.ITEM_ACTIONS, 57);
                break;
        }
    }

    /**
     * Unlike loadOptionData, each label index here is the base plus the action code itself, not
     * its distance from the first code.
     */
    private static void loadItemData(int[] values, int base) {
        itemList = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            itemList[i] = values[i];
        }
        itemY = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            itemY[i] = base + values[i];
        }
    }

    /** Draw the highlighted left arrow. */
    private void drawSixthButton(int x, int y) {
        // Four arrow frames of image 47, 14 pixels high: entries 2 and 3 are drawn at rest, 6 and
        // 7 while the strip slides left or right.
        canvas.setClip(x, y, Layout.PAGE_ARROW_WIDTHS[6], 14);
        canvas.drawImage(Game.images[47],
            x - Layout.PAGE_ARROW_OFFSETS[6], y);
    }

    /** Draw the highlighted right arrow. */
    private void drawSeventhButton(int x, int y) {
        canvas.setClip(x, y, Layout.PAGE_ARROW_WIDTHS[7], 14);
        canvas.drawImage(Game.images[47],
            x - Layout.PAGE_ARROW_OFFSETS[7], y);
    }

    /** Draw the left arrow. */
    private void drawSecondButton(int x, int y) {
        canvas.setClip(x, y, Layout.PAGE_ARROW_WIDTHS[2], 14);
        canvas.drawImage(Game.images[47],
            x - Layout.PAGE_ARROW_OFFSETS[2], y);
    }

    /** Draw the right arrow. */
    private void drawThirdButton(int x, int y) {
        canvas.setClip(x, y, Layout.PAGE_ARROW_WIDTHS[3], 14);
        canvas.drawImage(Game.images[47],
            x - Layout.PAGE_ARROW_OFFSETS[3], y);
    }

    /** Show the item strip and the card of the selected item. */
    private void showDetailPanel() {
        // Three phases share the static flags: while scrollPos < 0 and scrollingUp the card slides
        // in from the left, while scrollPos > -buttonWidth and scrollingDown it slides out, and
        // otherwise the resting strip, arrows, card and action list are drawn. Each animation
        // phase returns early, so the flags are cleared only once neither applies.
        if (itemIds != null
            && selectedIndex != -1) {
            // The arrows sit on the strip's top line, one card height above the bottom edge.
            int baseY = 307 - cardHeight;
            if (scrollPos < 0 && scrollingUp) {
                layoutItems(itemIds);
                scrollCardLeft
                    (itemIds[selectedIndex].intValue());
                return;
            }
            if (scrollPos > -buttonWidth
                && scrollingDown) {
                layoutItems(itemIds);
                scrollCardRight(itemIds[selectedIndex].intValue
                    ());
                return;
            }
            // When the exit has finished (scrollingDown with the card fully out) nothing is drawn
            // here and the flags are cleared below.
            if (!scrollingDown) {
                layoutItems(itemIds);
                if (animating && slidingLeft) {
                    drawSixthButton
                        (Layout.PAGE_ARROW_WIDTHS[2]
                        / 2, baseY);
                } else {
                    drawSecondButton
                        (Layout.PAGE_ARROW_WIDTHS[2]
                        / 2, baseY);
                }
                if (animating && slidingRight) {
                    drawSeventhButton(240 - Layout.PAGE_ARROW_WIDTHS[3]
                        - Layout.PAGE_ARROW_WIDTHS[3] / 2,
                        baseY);
                } else {
                    drawThirdButton(240 - Layout.PAGE_ARROW_WIDTHS[3]
                        - Layout.PAGE_ARROW_WIDTHS[3] / 2,
                        baseY);
                }
                // Card first, then panelPos draws the action list over it.
                drawItemCardStatic(itemIds[selectedIndex].
                    intValue());
                panelPos();
            }
            scrollingDown = false;
            slidingDown = false;
            scrollingUp = false;
            slidingUp = false;
        }
    }

    /** Start sliding the item card and the side panel in. */
    public final void startEntry() {
        // The card and strip animate only when the player has power; the side panel slide starts
        // either way. For buttonWidth 100 the card moves 10 pixels a frame from -100 and reaches 0
        // after ten frames.
        if (rowData[0][2] > 0) {
            scrollPos = -buttonWidth;
            scrollStepSize = buttonWidth / 10;
            if (scrollStepSize == 0) {
                scrollStepSize = 1;
            }
            // The strip drop counts down from cardHeight - 2 toward 0, so the icons rise into
            // place.
            animPos = cardHeight - 2;
            animStep = cardHeight / 40;
            if (animStep == 0) {
                animStep = 1;
            }
            animating = true;
            scrollingUp = true;
            scrollingDown = false;
        }
        // The side panel restarts from the constructor's top and moves through the slidingUp
        // branch of drawSidePanel.
        slideStep = (cardHeight - 2) / 10;
        panelTop = 307 - cardHeight - 14 - 44;
        if (slideStep == 0) {
            slideStep = 1;
        }
        slidingUp = true;
        slidingDown = false;
    }

    /** Start sliding the item card and the side panel out. */
    public final void startExit() {
        // Mirror of startEntry: the card starts at 0 and moves left until it reaches -buttonWidth,
        // the drop counts up from 0 toward 307, and the panel restarts from 243 moving down.
        if (rowData[0][2] > 0) {
            scrollPos = 0;
            scrollStepSize = buttonWidth / 10;
            if (scrollStepSize == 0) {
                scrollStepSize = 1;
            }
            animPos = 0;
            animStep = cardHeight / 40;
            if (animStep == 0) {
                animStep = 1;
            }
            animating = true;
            scrollingDown = true;
            scrollingUp = false;
        }
        slideStep = (cardHeight - 2) / 10;
        panelTop = 243;
        if (slideStep == 0) {
            slideStep = 1;
        }
        slidingDown = true;
        slidingUp = false;
    }

    /** Move the card one step right and draw it. */
    private void scrollCardLeft(int idx) {
        scrollPos += scrollStepSize;
        drawItemCardAt(idx, scrollPos, 307
            - buttonHeight - cardHeight - 15);
    }

    /** Move the card one step left and draw it. */
    private void scrollCardRight(int idx) {
        scrollPos -= scrollStepSize;
        drawItemCardAt(idx, scrollPos, 307
            - buttonHeight - cardHeight - 15);
    }

    private void drawSelectedCard() {
        // Drawn at x 0 at the same height as the sliding card.
        drawItemCardAt(itemIds[selectedIndex], 0,
            307 - buttonHeight - cardHeight - 15);
    }

    /** draw the item card at (x,y) */
    private void drawItemCardAt(int idx, int x, int y) {
        int ax = x;
        int ay = y;
        Image refImg = null;
        Image selImg = null;
        // Category picks the card background and icon; category 3 chooses among four icons by
        // subtype 4, 12, 11 or any other.
        switch (Items.all[idx].category) {
            case 0:
                selImg = Game.images[52];
                refImg = Game.images[68];
                break;
            case 1:
                selImg = Game.images[48];
                refImg = Game.images[66];
                break;
            case 2:
                selImg = Game.images[51];
                refImg = Game.images[67];
                break;
            case 3:
                if (Items.all[idx].subtype == 4) {
                    selImg = Game.images[53];
                } else if (Items.all[idx].subtype == 12) {
                    selImg = Game.images[54];
                } else if (Items.all[idx].subtype == 11) {
                    selImg = Game.images[55];
                } else {
                    selImg = Game.images[50];
                }
                refImg = Game.images[65];
                break;
            case 4:
                selImg = Game.images[49];
                refImg = Game.images[64];
                break;
        }
        // Mode 1 for the card, then mode 0 for the kind label and value; textH is font 0's height
        // and places the name and description.
        Game.font.mode = 1;
        int textH = Game.font.getHeight(0);
        // Clipping to the card keeps the icon and text inside buttonWidth by buttonHeight.
        canvas.setClip(ax, ay, buttonWidth, buttonHeight);
        canvas.drawImage(refImg, ax, ay);
        canvas.drawImage(selImg, ax + (buttonWidth / 2
            - iconW / 2) - 1, ay
            + (buttonHeight - iconH) / 7 + 1);
        Game.font.mode = 0;
        Game.font.stringWidth(0, Game.texts[57 + Items.all[idx].kind].
            toUpperCase());
        Game.font.drawString(canvas, 0,
            Game.texts[57 + Items.all[idx].kind].toUpperCase(),
            ax + ((buttonWidth - 2) / 2 - iconW / 2),
            ay + (buttonHeight - iconH) / 7 + 1, 19);
        Game.font.stringWidth(0, "" + Items.all[idx].value);
        Game.font.drawString(canvas, 8, "" + Items.all[idx].value, ax + (buttonWidth / 2 - iconW / 2) - 2
            + iconW - 1, ay + (buttonHeight - iconH) / 7 + 1, 21);

        Game.font.stringWidth(0,
            Game.texts[Items.all[idx].nameKey]);
        String s = Game.texts[Items.all[idx].nameKey];
        // Names longer than 11 characters are cut to 11 and end with a dot, so a 14-character name
        // shows 11 characters and '.'; names of 0 or 1 character are kept as they are.
        if (s.length() > 1) {
            s = Game.texts[Items.all[idx].nameKey].substring(0,
                Game.texts[Items.all[idx].nameKey].length() > 11
                    ? 11 : Game.texts[Items.all[idx].nameKey].length())
                + (Game.texts[Items.all[idx].nameKey].length() > 11
                ? "." : "");
        }
        // The name is centred on the card's middle, half a line below its vertical centre.
        Game.font.drawString(canvas, 0, s,
            ax + buttonWidth / 2,
            ay + buttonHeight / 2 + textH / 2, 41);
        Game.font.mode = 1;
        // Each two-second tick shows the next description line, wrapping to 0: with three lines
        // the order is 0, 1, 2, 0. A single line stays put and the timer is not restarted.
        if (textScrollDue) {
            if (wrappedLines.length > 1) {
                lineIndex++;
                if (lineIndex > wrappedLines.length - 1) {
                    lineIndex = 0;
                }
                timerStart = 0L;
            }
            textScrollDue = false;
        }
        // The current line is drawn below the name at x + 5, wrapped at buttonWidth - 12.
        Game.font.drawWrapped(canvas, 4,
            wrappedLines[lineIndex],
            ax + 5,
            ay + buttonHeight / 2
                + textH + 1, buttonWidth
                - 10 - 2, 19);

        Game.font.resetMode();
    }

    /** draw the static card of the currently selected item */
    private void drawItemCardStatic(int idx) {
        drawItemCardAt(idx, 0,
            307 - buttonHeight - cardHeight - 15);
    }

    /** draw item icon */
    private void drawItemIcon(int idx, int x, int y) {
        Image refImg = null;
        Image selImg = null;
        // Strip icons use the smaller card images: a cardWidth by cardHeight background with the
        // icon centred on it 3 pixels from the top.
        switch (Items.all[idx].category) {
            case 0:
                selImg = Game.images[60];
                refImg = Game.images[73];
                break;
            case 1:
                selImg = Game.images[56];
                refImg = Game.images[71];
                break;
            case 2:
                selImg = Game.images[59];
                refImg = Game.images[72];
                break;
            case 3:
                if (Items.all[idx].subtype == 4) {
                    selImg = Game.images[61];
                } else if (Items.all[idx].subtype == 12) {
                    selImg = Game.images[62];
                } else if (Items.all[idx].subtype == 11) {
                    selImg = Game.images[63];
                } else {
                    selImg = Game.images[58];
                }
                refImg = Game.images[70];
                break;
            case 4:
                selImg = Game.images[57];
                refImg = Game.images[69];
                break;
        }
        canvas.setClip(x, y, cardWidth, cardHeight);
        canvas.drawImage(refImg, x, y);
        canvas.drawImage(selImg, x
            + (cardWidth / 2 - labelW / 2),
            y + 3);
    }

    /** Lay out and draw the strip of item icons, animating a slide to the left or right. */
    private void layoutItems(Integer[] ids) {
        // The strip assumes six slots across 240 pixels; the selected item sits in slot 2, its
        // neighbours fill slots on either side, and slotShift moves shorter strips right by
        // slotShift slots plus slotShift half-cards.
        int freeSpace = 240 - 6 * cardWidth;
        int itemSpace = 0;
        int startX = 0;
        int slotShift = 0;
        int slotY = 0;
        int otherSlotY = 0;
        // slotShift is 0 for six items, 2 for one or two, and 1 for any other count; a single item
        // also forces slidingLeft.
        if (ids.length >= 3 && ids.length != 6) {
            slotShift = 1;
        } else if (ids.length <= 2) {
            slotShift = 2;
        }
        if (ids.length == 1) {
            slotShift = 2;
            slidingLeft = true;
            slidingRight = false;
        }
        int itemIndex;
        // For three or more items the first item drawn is selectedIndex - (2 - slotShift),
        // wrapped, so the selected item lands where i + slotShift is 2: with five items and
        // selection 0, slots 1 to 5 show items 4, 0, 1, 2, 3.
        if (ids.length >= 3) {
            itemIndex = selectedIndex - (2 - slotShift);
            if (itemIndex < 0) {
                itemIndex += ids.length;
            }
        } else if (ids.length == 2) {
            itemIndex = selectedIndex;
        } else if (ids.length == 1) {
            itemIndex = selectedIndex;
        } else {
            itemIndex = selectedIndex - (1 - slotShift);
            if (itemIndex < 0) {
                itemIndex += ids.length;
            }
        }
        // Spare width is split into six gaps; with cardWidth 36 the spare 24 gives gaps of 4 and
        // slot k starts at 4 + 40k. Cards too wide for six slots give a negative gap and no start
        // margin.
        if (freeSpace == 0) {
            itemSpace = 0;
        } else if (freeSpace > 0) {
            itemSpace = freeSpace / 6;
            startX = itemSpace;
        } else if (freeSpace < 0) {
            itemSpace = -(Math.abs(freeSpace) / 6);
        }

        int fromX;
        int toX;
        int fromY;
        int toY;
        // fromX/toX and fromY/toY are the start and end of the slide, used only to size the steps;
        // the vertical part spans the difference between the half-card and quarter-card drops.
        if (slidingRight) {
            if (ids.length == 2) {
                fromX = startX + (-1 + slotShift)
                    * (cardWidth + itemSpace)
                    + cardWidth / 2 * slotShift;
                toX = startX + (0 + slotShift) * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
            } else {
                fromX = startX + (0 + slotShift) * (cardWidth + itemSpace)
                    + cardWidth / 2 * slotShift;
                toX = startX + (-1 + slotShift)
                    * (cardWidth + itemSpace)
                    + cardWidth / 2 * slotShift;
            }
            fromY = 307 - (cardHeight
                - cardHeight / 4) + 2;
            toY = 307 - (cardHeight
                - cardHeight / 2) + 2;
        } else {
            fromX = startX + (-1 + slotShift) * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
            toX = startX + (0 + slotShift) * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
            fromY = 307 - (cardHeight - cardHeight / 2) + 2;
            toY = 307 - (cardHeight - cardHeight / 4) + 2;
        }

        // The slide is split into (cardHeight - 2) / 4 steps: with cardHeight 42 that is 10 steps,
        // the drops of 32 and 21 differ by 11 so stepY is 1, and stepX is a tenth of the slot
        // pitch.
        int stepY = Math.abs(toY - fromY) / ((cardHeight
            - 2) / 4);
        int stepX = (toX - fromX) / ((cardHeight
            - 2) / 4);
        // Offsets accumulate on every call, so each paint moves the strip one step; the slide
        // branches below compare fromY + offsetY with toY to tell when the slide is over.
        if (slidingRight) {
            offsetX -= stepX;
            offsetY += stepY;
        } else {
            offsetX += stepX;
            offsetY -= stepY;
        }
        // Two-item strips do not move sideways.
        if (ids.length == 2) {
            offsetX = 0;
        }
        // slotX and altSlotX are x positions one slot apart for item i; which is the start and
        // which the end depends on the slide direction, and two-item strips reverse them.
        for (int i = 0; i
            < ids.length; i++) {
            int slotX;
            int altSlotX;
            if (slidingRight) {
                if (ids.length != 2) {
                    slotX = startX + (i + slotShift)
                        * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
                    altSlotX = startX + (i - 1 + slotShift)
                        * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
                } else {
                    slotX = startX + (i - 1 + slotShift)
                        * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
                    altSlotX = startX + (i + slotShift) * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
                }
            } else {
                slotX = startX + (i - 1 + slotShift)
                    * (cardWidth + itemSpace)
                    + cardWidth / 2 * slotShift;
                altSlotX = startX + (i + slotShift) * (cardWidth + itemSpace) + cardWidth / 2 * slotShift;
            }
            // A null entry stops the loop and leaves the remaining slots undrawn.
            if (ids[i] == null) {
                return;
            }
            // itemIndex wraps to 0 at the end, so the strip cycles through the inventory.
            if (itemIndex >= ids.length) {
                itemIndex = 0;
            }

            // slotY is the slot's drop at rest and otherSlotY its drop at the start of the slide:
            // slot 2 sits highest at 307 - cardHeight + 2, its neighbours a quarter card lower and
            // the outer slots half a card lower, so the strip forms an arc.
            switch (i + slotShift) {
                case 0:
                    if (slidingRight) {
                        slotY = 307 - (cardHeight - cardHeight / 2) + 2;
                        otherSlotY = 307 - (cardHeight - cardHeight / 2) + 2;
                    } else {
                        otherSlotY = 307 - (cardHeight - cardHeight / 2) + 2;
                        slotY = 307 - (cardHeight - cardHeight / 2) + 2;
                    }
                    break;
                case 1:
                    if (slidingRight) {
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                        slotY = 307 - (cardHeight
                            - cardHeight / 2) + 2;
                    } else {
                        slotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 2) + 2;
                    }
                    break;
                case 2:
                    if (slidingRight) {
                        otherSlotY = 307 - (cardHeight) + 2;
                        slotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                    } else {
                        slotY = 307 - (cardHeight) + 2;
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                    }
                    break;
                case 3:
                    if (slidingRight) {
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                        slotY = 307 - (cardHeight) + 2;
                    } else {
                        slotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                        otherSlotY = 307 - (cardHeight) + 2;
                    }
                    break;
                // With six items slot 4 is an inner neighbour, so it stays a quarter card down
                // rather than half.
                case 4:
                    if (slidingRight) {
                        if (ids.length < 6) {
                            slotY = 307 - (cardHeight
                                - cardHeight / 4) + 2;
                            otherSlotY = 307 - (cardHeight
                                - cardHeight / 2) + 2;
                        } else {
                            slotY = 307 - (cardHeight
                                - cardHeight / 4) + 2;
                            otherSlotY = 307 - (cardHeight
                                - cardHeight / 4) + 2;
                        }
                    } else if (ids.length < 6) {
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                        slotY = 307 - (cardHeight
                            - cardHeight / 2) + 2;
                    } else {
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                        slotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                    }
                    break;
                case 5:
                    if (slidingRight) {
                        if (ids.length < 6) {
                            slotY = 307 - (cardHeight
                                - cardHeight / 2) + 2;
                            otherSlotY = 307 - (cardHeight
                                - cardHeight / 2) + 2;
                        } else {
                            slotY = 307 - (cardHeight
                                - cardHeight / 4) + 2;
                            otherSlotY = 307 - (cardHeight
                                - cardHeight / 2) + 2;
                        }
                    } else if (ids.length < 6) {
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 2) + 2;
                        slotY = 307 - (cardHeight
                            - cardHeight / 2) + 2;
                    } else {
                        otherSlotY = 307 - (cardHeight
                            - cardHeight / 4) + 2;
                        slotY = 307 - (cardHeight
                            - cardHeight / 2) + 2;
                    }
                    break;
            }

            // Two-item strips use one x for both positions.
            if (ids.length == 2) {
                altSlotX = slotX;
            }

            // A single item takes this branch instead of any slide: it is drawn half a card right
            // of its slot with the entry or exit drop, and animating is cleared.
            if (ids.length == 1) {
                animating = false;
                int itemId = ids[itemIndex];
                int drawX = slotX + cardWidth / 2;
                int drawY = slotY;
                int drop;
                // The drop moves by animStep on each icon drawn rather than each frame, because
                // animPos is a field updated per call; during entry it falls while at least 0,
                // during exit it grows while below 307, and otherwise there is no drop.
                if (scrollingUp && animPos >= 0) {
                    animPos = drop = animPos - animStep;
                } else if (scrollingDown && animPos < 307) {
                    animPos = drop = animPos + animStep;
                } else {
                    drop = 0;
                }
                drawItemIcon(itemId, drawX, drawY + drop);
            } else if (slidingLeft && fromY
                + offsetY > toY
                && ids.length != 1) {
                // Left slide in progress: offsetY falls each frame, so slots 1 and 2 rise from
                // their start drop while slots 3, 5 and, with five or fewer items, 4 sink along
                // the arc; slot 0 and slot 4 of a six-item strip only move sideways.
                if (i + slotShift <= 2
                    && i + slotShift != 0) {
                    drawItemIcon
                        (ids[itemIndex].intValue(),
                            slotX
                                + offsetX,
                            otherSlotY + offsetY);
                    // For strips of four or fewer, the slot-1 item is drawn again one strip width
                    // further right, a quarter card lower when there are exactly four, so it also
                    // appears at the far end.
                    if (ids.length == 4
                        && i + slotShift == 1) {
                        drawItemIcon
                            (ids[itemIndex].intValue(),
                                slotX + offsetX
                                    + ids.length
                                    * (cardWidth + itemSpace), slotY + cardHeight / 4 - offsetY);
                    }
                    if (ids.length < 4
                        && i + slotShift == 1) {
                        drawItemIcon(ids[itemIndex].
                                intValue(),
                            slotX + offsetX
                                + ids.length
                                * (cardWidth + itemSpace), slotY - offsetY);
                    }
                } else if (i + slotShift == 3
                    || i + slotShift == 5
                    || (i + slotShift == 4
                    && ids.length <= 5)) {
                    drawItemIcon
                        (ids[itemIndex].intValue(),
                            slotX + offsetX,
                            otherSlotY - offsetY);
                } else if (i + slotShift == 4
                    || i + slotShift == 0) {
                    drawItemIcon(ids[itemIndex].
                            intValue(),
                        slotX + offsetX, slotY);
                }
            } else if (slidingRight
                && fromY + offsetY < toY
                && ids.length != 1) {
                // Right slide in progress: each slot draws the item before itemIndex, wrapping to
                // the last item, at slotX - offsetX, with the vertical motion mirroring the left
                // slide.
                if (i + slotShift <= 2) {
                    drawItemIcon
                        (ids[itemIndex - 1
                        < 0
                        ? ids.length - 1
                        : itemIndex - 1].
                            intValue(),
                            slotX - offsetX,
                            otherSlotY + offsetY);
                    if (ids.length == 4
                        && i + slotShift <= 1) {
                        drawItemIcon
                            (ids[itemIndex - 1
                            < 0
                            ? ids.length - 1
                            : itemIndex - 1].
                                intValue(),
                                slotX - offsetX
                                    + ids.length
                                    * (cardWidth + itemSpace), slotY + cardHeight / 4 - offsetY);
                    }
                    if (ids.length < 4
                        && i + slotShift <= 1) {
                        drawItemIcon
                            (ids[itemIndex - 1
                            < 0
                            ? ids.length - 1
                            : itemIndex - 1].
                                intValue(),
                                slotX - offsetX
                                    + ids.length
                                    * (cardWidth + itemSpace), slotY - offsetY);
                    }
                } else if (i + slotShift == 3
                    || (i + slotShift == 5
                    && ids.length == 6)
                    || (i + slotShift == 4
                    && ids.length <= 5)) {
                    drawItemIcon
                        (ids[itemIndex - 1
                        < 0
                        ? ids.length - 1
                        : itemIndex - 1].
                            intValue(),
                            slotX - offsetX,
                            otherSlotY - offsetY);
                } else if (i + slotShift == 4
                    || (i + slotShift == 5
                    && ids.length <= 5)) {
                    drawItemIcon
                        (ids[itemIndex - 1
                        < 0
                        ? ids.length - 1
                        : itemIndex - 1].
                            intValue(),
                            slotX - offsetX, slotY);
                }
                // Six-item strips also draw slots 3 and 5 on the sinking path.
                if ((i + slotShift == 3 || i + slotShift == 5)
                    && ids.length == 6) {
                    drawItemIcon
                        (ids[itemIndex - 1
                        < 0
                        ? ids.length - 1
                        : itemIndex - 1].
                            intValue(),
                            slotX - offsetX,
                            otherSlotY - offsetY);
                }
            } else {
                // No slide running: the resting strip is drawn with the entry or exit drop, then
                // animating is cleared.
                if (slidingRight) {
                    // After a right slide each slot shows the item before itemIndex at altSlotX,
                    // except slot 1 of a strip of four or fewer; the extra copies below fill the
                    // far end of short strips and of six-item strips.
                    if (i + slotShift != 1
                        || ids.length > 4) {
                        int itemId = ids[itemIndex - 1
                        < 0
                        ? ids.length - 1
                        : itemIndex - 1].
                            intValue();
                        int drawX = altSlotX;
                        int drawY = slotY;
                        int drop;
                        if (scrollingUp
                            && animPos >= 0) {
                            animPos = drop = animPos - animStep;
                        } else if (scrollingDown
                            && animPos < 307) {
                            animPos = drop = animPos + animStep;
                        } else {
                            drop = 0;
                        }
                        drawItemIcon(itemId, drawX, drawY + drop);
                    }
                    if ((ids.length < 4
                        && i + slotShift <= 1)
                        || (ids.length == 6
                        && i + slotShift == 0)) {
                        int itemId = ids[itemIndex - 1
                        < 0
                        ? ids.length - 1
                        : itemIndex - 1].
                            intValue();
                        int drawX = altSlotX +
                            ids.length
                                * (cardWidth + itemSpace);
                        int drawY = otherSlotY;
                        int drop;
                        if (scrollingUp
                            && animPos >= 0) {
                            animPos = drop = animPos - animStep;
                        } else if (scrollingDown
                            && animPos < 307) {
                            animPos = drop = animPos + animStep;
                        } else {
                            drop = 0;
                        }
                        drawItemIcon(itemId, drawX, drawY + drop);
                    }
                    if ((ids.length == 4
                        && i + slotShift <= 1)
                        || (ids.length == 6
                        && i + slotShift == 0)) {
                        int itemId = ids[itemIndex - 1
                        < 0
                        ? ids.length - 1
                        : itemIndex - 1].
                            intValue();
                        int drawX = altSlotX +
                            ids.length
                                * (cardWidth + itemSpace);
                        int drawY = otherSlotY + cardHeight / 4;
                        int drop;
                        if (scrollingUp
                            && animPos >= 0) {
                            animPos = drop = animPos - animStep;
                        } else if (scrollingDown
                            && animPos < 307) {
                            animPos = drop = animPos + animStep;
                        } else {
                            drop = 0;
                        }
                        drawItemIcon(itemId, drawX, drawY + drop);
                    }
                } else if (i + slotShift == 5
                    && ids.length <= 5) {
                    // After a left slide, slot 5 of a strip of five or fewer is moved back one
                    // strip width so it appears at the left end.
                    int itemId = ids[itemIndex].intValue();
                    int drawX = altSlotX -
                        ids.length * (cardWidth + itemSpace);
                    int drawY = slotY;
                    int drop;
                    if (scrollingUp && animPos >= 0) {
                        animPos = drop = animPos - animStep;
                    } else if (scrollingDown
                        && animPos
                        < 307) {
                        animPos = drop = animPos + animStep;
                    } else {
                        drop = 0;
                    }
                    drawItemIcon(itemId, drawX, drawY + drop);
                } else {
                    // Every other slot shows its own item at altSlotX.
                    int itemId = ids[itemIndex].intValue();
                    int drawX = altSlotX;
                    int drawY = slotY;
                    int drop;
                    if (scrollingUp && animPos >= 0) {
                        animPos = drop = animPos - animStep;
                    } else if (scrollingDown
                        && animPos
                        < 307) {
                        animPos = drop = animPos + animStep;
                    } else {
                        drop = 0;
                    }
                    drawItemIcon(itemId, drawX, drawY + drop);
                }
                // Clearing animating here ends the arrow highlight in showDetailPanel once the
                // strip is at rest.
                animating = false;
            }
            itemIndex++;
        }
    }

    /** Start sliding the item strip left. */
    public final void enterSlideLeft
            () {
        // Starting a slide also restarts the two-second description timer.
        offsetX = 0;
        offsetY = 0;
        slidingLeft = true;
        slidingRight = false;
        animating = true;
        timerStart = 0L;
    }

    /** Start sliding the item strip right. */
    public final void enterSlideRight() {
        offsetX = 0;
        offsetY = 0;
        slidingRight = true;
        slidingLeft = false;
        animating = true;
        timerStart = 0L;
    }

    /** set open menu flag */
    public final void setMenuOpen() {
        menuOpen = true;
    }

    /** clear open menu flag */
    public final void clearMenuOpen
            () {
        menuOpen = false;
    }

    /** Draw the action-key hint for the current screen. */
    private void drawHudIcons() {
        // Image 86 holds four hint frames of equal width; with the clip at 120 - x / 2, drawing
        // the image k frames further left shows frame k, so type A uses frame 1, type B frame 3,
        // the default frame 0 and screen 14 frame 2. A key frame of image 89 is drawn to the right
        // of each hint.
        int x = Game.imageWidths[86] / 4;
        int y = Game.imageHeights[86];
        switch (screenState) {
            case 13:
                if (isTypeA) {
                    canvas.setClip(120 - x / 2, 307
                            - y - (y / 2 - 7), x,
                        y);
                    canvas.drawImage(Game.images[86],
                        120 - x - x / 2,
                        307 - y
                            - (y / 2 - 7));
                    canvas.setClip(120 + x / 2
                            - 2 * (Layout.KEY_WIDTHS[0]
                            / 3), 307 -
                            y - 8,
                        Layout.KEY_WIDTHS[0], 14);
                    canvas.drawImage
                        (Game.images[89],
                            120 + x / 2
                                - 2 * (Layout.KEY_WIDTHS[0]
                                / 3), 307 - y
                                - 8);
                    return;
                }
                // Type B shows its hint only while flagB is false; with flagB set nothing is
                // drawn.
                if (isTypeB) {
                    if (!flagB) {
                        canvas.setClip(120 - x / 2, 307
                                - y - (y / 2 - 7),
                            x, y);
                        canvas.drawImage(Game.images[86],
                            120 - x / 2
                                - 3 * x,
                            307 - y - (y / 2
                                - 7));
                        canvas.setClip(120 + x / 2
                                - 2 * (Layout.KEY_WIDTHS[0]
                                / 3), 307 -
                                y - 8,
                            Layout.KEY_WIDTHS[0], 14);
                        canvas.drawImage
                            (Game.images[89],
                                120 + x / 2
                                    - 2 * (Layout.KEY_WIDTHS[0]
                                    / 3), 307 -
                                    y - 8);
                        return;
                    }
                    break;
                }
                // With neither type set, the hint appears only when World.objects.find(11) returns
                // -1.
                if (World.objects.find(11) ==
                    -1) {
                    canvas.setClip(120 - x / 2, 307
                            - y - (y / 2 - 7), x,
                        y);
                    canvas.drawImage(Game.images[86],
                        120 - x / 2, 307 - y
                            - (y / 2 - 7));
                    canvas.setClip(120 + x / 2
                            - 2 * (Layout.KEY_WIDTHS[0]
                            / 3), 307 - y
                            - 8, Layout.KEY_WIDTHS[0], 14);
                    canvas.drawImage
                        (Game.images[89],
                            120 + x / 2
                                - 2 * (Layout.KEY_WIDTHS[0]
                                / 3), 307 - y
                                - 8);
                    break;
                }
                break;
            case 14:
                // Screen 14 shows frame 2 only when the player can equip and itemFlag is false.
                if (!itemFlag
                    && canEquip) {
                    canvas.setClip(120 - x / 2, 307
                            - y - (y / 2 - 7), x,
                        y);
                    canvas.drawImage(Game.images[86],
                        120 - x / 2 - 2 * x,
                        307 - y - (y / 2
                            - 7));
                    canvas.setClip(120 + x / 2
                            - 2 * (Layout.KEY_WIDTHS[0]
                            / 3), 307 - y - 8,
                        Layout.KEY_WIDTHS[0], 14);
                    canvas.drawImage(Game.images[89],
                        120 + x / 2 - 2
                            * (Layout.KEY_WIDTHS[0] / 3),
                        307 - y - 8);
                    return;
                }
                break;
        }
    }

    /** Draw the soft-key bar and its labels. */
    private void drawBottomBar() {
        // The right soft-key block starts at 240 - (SOFTKEY_WIDTHS[0] + 72): a frame of image 41,
        // then a 72-pixel black area with frame 6 near its right end.
        int baseX = Layout.SOFTKEY_WIDTHS[0] + 72;
        baseX = 240 - baseX;
        switch (screenState) {
            default:
                break;
            case 1:
            case 2:
            case 4:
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
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
                // && binds tighter than ||, so the left block shows when power and inventory are
                // both positive, or the settings list is open, or the screen is not 15, provided
                // screen 13 also has its options shown.
                if ((rowData[0][2]
                    > 0 && rowData[0][6]
                    > 0 || focusState
                    == 3 || screenState
                    != 15)
                    && (screenState
                    != 13 || !hideOptions)) {
                    // Left block: a 72-pixel black area with frame 1 of image 41 at its right edge
                    // and frame 3 at x 4.
                    canvas.setClip(0, 287,
                        72, 20);
                    canvas.setColor(0);
                    canvas.fillRect(0, 287,
                        72, 20);

                    canvas.setClip(72, 287, Layout.SOFTKEY_WIDTHS[1], 20);
                    canvas.drawImage(Game.images[41], 72 - Layout.SOFTKEY_OFFSETS[1], 287);

                    canvas.setClip(4, 287, Layout.SOFTKEY_WIDTHS[3], 20);
                    canvas.drawImage(Game.images[41], (0 - Layout.SOFTKEY_OFFSETS[3]) + 4, 287);
                }
                // The right block is left out in screens 22 and 17, and in 29 unless infoMode is
                // 2.
                if (screenState != 22
                    && screenState != 17
                    && (screenState != 29
                    || Game.infoMode == 2)) {
                    canvas.setClip(baseX, 287, Layout.SOFTKEY_WIDTHS[0], 20);
                    canvas.drawImage(Game.images[41],
                        baseX - Layout.SOFTKEY_OFFSETS[0], 287);

                    canvas.setClip(baseX + Layout.SOFTKEY_WIDTHS[0],
                        287, 72, 20);
                    canvas.setColor(0);
                    canvas.fillRect(baseX
                            + Layout.SOFTKEY_WIDTHS[0],
                        287, 72, 20);

                    canvas.setClip(baseX +
                            Layout.SOFTKEY_WIDTHS[0] +
                            72 - (Layout.SOFTKEY_WIDTHS[6] + 4),
                        287, Layout.SOFTKEY_WIDTHS[6], 20);
                    canvas.drawImage(Game.images[41],
                        (baseX -
                            Layout.SOFTKEY_OFFSETS[6]) +
                            Layout.SOFTKEY_WIDTHS[0]
                            + 72 - (Layout.SOFTKEY_WIDTHS[6] + 4), 287);
                }
                break;
        }
        // Full clip again before the labels, which sit at y 297, left labels just after frame 3
        // and right labels just before frame 6.
        canvas.setClip(0, 0, 240, 307);

        Game.font.mode = 1;
        int yAnchor = 297;
        switch (screenState) {
            case 1:
            case 27:
                // The right label is text 14 when the current record is the last one or the vector
                // holds exactly three elements, and text 16 otherwise.
                if (menuCursor + 4 >= menuItems.size()
                    || menuItems.size() == 3) {
                    Game.font.drawString(canvas, 2,
                        Game.texts[15], 0 +
                            Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                    Game.font.drawString(canvas, 2,
                        Game.texts[14], 240 -
                            Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                } else {
                    Game.font.drawString(canvas, 2,
                        Game.texts[15], 0 +
                            Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                    Game.font.drawString(canvas, 2,
                        Game.texts[16], 240 -
                            Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                }
                break;
            case 2:
                Game.font.drawString(canvas, 2,
                    Game.texts[15], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[8], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 4:
                Game.font.drawString(canvas, 2,
                    Game.texts[20], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[10], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 7:
                Game.font.drawString(canvas, 2,
                    Game.texts[10], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[13], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 8:
            case 11:
            case 12:
                Game.font.drawString(canvas, 2,
                    Game.texts[9], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[5], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 9:
                Game.font.drawString(canvas, 2,
                    Game.texts[9], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[5], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 10:
                Game.font.drawString(canvas, 2,
                    Game.texts[9], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[5], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 13:
                // Screen 13 shows the left label only with options shown; the right label is text
                // 17 for type B and text 18 otherwise.
                if (isTypeA) {
                    if (!hideOptions) {
                        Game.font.drawString(canvas,
                            2, Game.texts[9],
                            0 + Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                    }
                    Game.font.drawString(canvas, 2,
                        Game.texts[18], 240
                            - Layout.SOFTKEY_WIDTHS[6] - 8,
                        yAnchor, 37);
                } else if (isTypeB) {
                    if (!hideOptions) {
                        Game.font.drawString(canvas,
                            2, Game.texts[9],
                            0 + Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                    }
                    Game.font.drawString(canvas, 2,
                        Game.texts[17], 240
                            - Layout.SOFTKEY_WIDTHS[6] - 8,
                        yAnchor, 37);
                } else {
                    if (!hideOptions) {
                        Game.font.drawString(canvas,
                            2, Game.texts[9],
                            0 + Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                    }
                    Game.font.drawString(canvas, 2,
                        Game.texts[18], 240
                            - Layout.SOFTKEY_WIDTHS[6] - 8,
                        yAnchor, 37);
                }
                break;
            case 14:
                Game.font.drawString(canvas, 2,
                    Game.texts[19], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[17], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 15:
                // Screen 15's left label is text 6 while the settings list is open, text 12 when
                // power and inventory are both non-zero, and absent otherwise.
                if (focusState == 3) {
                    Game.font.drawString(canvas, 2,
                        Game.texts[6], 0 +
                            Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                } else if (rowData[0][2]
                    != 0 && rowData[0][6]
                    != 0) {
                    Game.font.drawString(canvas, 2,
                        Game.texts[12], 0
                            + Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                }
                Game.font.drawString(canvas, 2,
                    Game.texts[13], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 16:
                Game.font.drawString(canvas, 2,
                    Game.texts[6], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[13], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 17:
                Game.font.drawString(canvas, 2,
                    Game.texts[6], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                break;
            case 18:
                Game.font.drawString(canvas, 2,
                    Game.texts[10], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[16], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 20:
            case 23:
                String s1 = "";
                // The level label gets '-' at level 3 and '+' below it; handleOption cycles the
                // level through 1, 2 and 3.
                if (Game.settingLevel == 3) {
                    s1 = s1 +
                        "-";
                } else {
                    s1 = s1 +
                        "+";
                }
                Game.font.drawString(canvas, 2,
                    Game.texts[22] + s1, 0
                        + Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[8], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 22:
                Game.font.drawString(canvas, 2,
                    Game.texts[6], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                break;
            case 24:
                Game.font.drawString(canvas, 2,
                    Game.texts[9], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[5], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 25:
                Game.font.drawString(canvas, 2,
                    Game.texts[6], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                Game.font.drawString(canvas, 2,
                    Game.texts[5], 240 -
                        Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                break;
            case 29:
                // Screen 29 adds the right label only in infoMode 2, matching the right block
                // drawn above.
                if (Game.infoMode == 2) {
                    Game.font.drawString(canvas, 2,
                        Game.texts[21], 240 -
                            Layout.SOFTKEY_WIDTHS[6] - 8, yAnchor, 37);
                }
                Game.font.drawString(canvas, 2,
                    Game.texts[10], 0 +
                        Layout.SOFTKEY_WIDTHS[3] + 8, yAnchor, 35);
                break;
        }
        Game.font.resetMode();
    }

    /** draw center message box */
    private void drawMessageBox() {
        // Text 473 is wrapped to at most 216 pixels, and its size plus 2 sizes a black box with a
        // white 1-pixel outline whose bottom edge sits at y 267.
        Game.font.mode = 2;
        int h = Game.font.wrappedHeight(5,
            Game.texts[473], 216) + 2;
        int w = Game.font.wrappedWidth(5,
            Game.texts[473], 216) + 2;
        canvas.setClip(0, 0, 240, 307);

        canvas.setColor(0);
        // The box is 8 pixels wider and taller than the text and starts at 115 - w / 2, so it is
        // centred about x 119.
        canvas.fillRect(115 - w / 2, 267 - h - 8,
            8 + w, 8 + h);
        canvas.setColor(0xffffff);
        canvas.drawRect(115 - w / 2, 267 - h - 8,
            8 + w - 1, 8 + h - 1);
        Game.font.drawWrapped(canvas, 5,
            Game.texts[473], 120, 267 - (8 + h) / 2,
            w, 40);
        Game.font.resetMode();
    }

    /** draw center text box */
    private void drawTextBox() {
        // The box is centred on x 120 and on y 153 plus half the player's frame height.
        int baseY = 153 + rowData[0][10] / 2;

        Game.font.mode = 2;
        canvas.setClip(0, 0, 240, 307);

        int h = Game.font.wrappedHeight(5,
            Game.texts[472], 216);
        int w = Game.font.wrappedWidth(5,
            Game.texts[472], 216);
        canvas.setColor(0);
        // The box is 8 pixels larger than the text on each axis, a 4-pixel margin on every side.
        canvas.fillRect(120 - w / 2 - 4, baseY
            - h / 2 - 4, 8 + w, 8 + h);
        canvas.setColor(0xffffff);
        canvas.drawRect(120 - w / 2 - 4, baseY
                - h / 2 - 4,
            8 + w - 1,
            8 + h - 1);
        Game.font.drawWrapped(canvas, 5,
            Game.texts[472], 120, baseY, w, 160);
        Game.font.resetMode();
    }

    /** draw named box */
    private void drawNamedBox() {
        // Same centred box as drawTextBox but at y 153, with the text chosen by titleKey.
        Game.font.mode = 2;
        int h = Game.font.wrappedHeight(5,
            Game.texts[titleKey], 216);
        int w = Game.font.wrappedWidth(5,
            Game.texts[titleKey], 216);
        canvas.setClip(0, 0, 240, 307);
        canvas.setColor(0);
        canvas.fillRect(120 - w / 2 - 4, 153
            - h / 2 - 4, 8 + w, 8 + h);
        canvas.setColor(0xffffff);
        canvas.drawRect(120 - w / 2 - 4, 153
                - h / 2 - 4,
            8 + w - 1,
            8 + h - 1);
        Game.font.drawWrapped(canvas, 5,
            Game.texts[titleKey], 120, 153, w, 160);
        Game.font.resetMode();
    }

    /** draw secondary box */
    private void drawSecondaryBox() {
        // Text 527 in the same kind of box, centred at y 247 near the bottom of the screen.
        Game.font.mode = 2;
        int h, w;
        h = Game.font.wrappedHeight(5,
            Game.texts[527], 216);
        w = Game.font.wrappedWidth(5,
            Game.texts[527], 216);
        canvas.setClip(0, 0, 240, 307);
        canvas.setColor(0);
        canvas.fillRect(120 - w / 2 - 4, 247
            - h / 2 - 4, 8 + w, 8 + h);
        canvas.setColor(0xffffff);
        canvas.drawRect(120 - w / 2 - 4, 247
                - h / 2 - 4,
            8 + w - 1,
            8 + h - 1);
        Game.font.mode = 2;
        Game.font.drawWrapped(canvas, 5,
            Game.texts[527], 120, 247, w, 160);
        Game.font.resetMode();
    }

    /** draw compact box */
    private void drawCompactBox() {
        // Narrow variant: text wrapped at 108 pixels in a box whose left edge is fixed at x 116,
        // so it extends right of the screen centre.
        Game.font.mode = 2;
        int h = Game.font.wrappedHeight(5,
            Game.texts[titleKey], 108);
        int w = Game.font.wrappedWidth(5,
            Game.texts[titleKey], 108);
        canvas.setClip(0, 0, 240, 307);
        canvas.setColor(0);
        canvas.fillRect(116, 153 - h / 2 - 4,
            8 + w, 8 + h);
        canvas.setColor(0xffffff);
        canvas.drawRect(116, 153 - h / 2 - 4,
            8 + w - 1, 8 + h - 1);
        // The text is drawn about x 120 + w / 2, the middle of the box's text area.
        Game.font.drawWrapped(canvas, 5,
            Game.texts[titleKey], 120 + w / 2, 153
                - h / 2, w, 144);
        Game.font.resetMode();
    }

    // ======================================================
    // info banner
    // ======================================================

    public final void drawBanner(String text) {
        // A 30-pixel grey strip from y 138 with a 15-pixel black band inside it; the text is drawn
        // at x 120, y 153.
        canvas.setClip(0, 138, 240, 30);
        canvas.setColor(0x00343434);
        canvas.fillRect(0, 138, 240, 30);
        canvas.setColor(0);
        canvas.fillRect(0, 145, 240, 15);
        Game.font.mode = 2;
        Game.font.drawString(canvas, 5, text, 120, 153, 40);
        Game.font.resetMode();
    }

    /**
     * The page code selects the screen in paint and drawBottomBar; paint reads counter while the
     * option panel is active.
     */
    public final void setState(int page, int counter) {
        screenState = page;
        stateCounter = counter;
    }

    // ======================================================
    // message rows (screens 1 and 27)
    // ======================================================

    public final void buildMenu(int[] spec) {
        // spec holds triples of text index, speaker code and side flag. Each text is wrapped in
        // font 7 at 200 pixels and every line becomes a four-element record: portrait image index
        // (-1 when the speaker code has none), speaker code, the line, side flag.
        menuItems = new Vector();
        menuCursor = 0;
        for (int i = 0; i < spec.length; i += 3) {
            String[] lines = Game.font.wrapText(7,
                Game.texts[spec[i]].toUpperCase(), 200, 3);
            for (int j = 0; j < lines.length; j++) {
                switch (spec[i + 1]) {
                    default:
                        menuItems.addElement(new Integer(-1));
                        break;

                    case 285:
                        menuItems.addElement(new Integer(76));
                        break;

                    case 286:
                        menuItems.addElement(new Integer(78));
                        break;

                    case 288:
                        menuItems.addElement(new Integer(75));
                        break;

                    case 289:
                        menuItems.addElement(new Integer(82));
                        break;

                    case 290:
                        menuItems.addElement(new Integer(79));
                        break;

                    case 291:
                        menuItems.addElement(new Integer(80));
                        break;

                    case 292:
                        menuItems.addElement(new Integer(81));
                        break;

                    case 294:
                        menuItems.addElement(new Integer(77));
                        break;
                }
                menuItems.addElement(new Integer(spec[i + 1]));
                menuItems.addElement(lines[j]);
                menuItems.addElement(new Integer(spec[i + 2]));
            }
        }
        // Building a list shows it at once.
        listEmpty = false;
    }

    /**
     * buildMenu must have run first, since the vector is created there.
     */
    public final void clearMenu() {
        menuItems.removeAllElements();
        menuItems.trimToSize();
        menuCursor = 0;
        listEmpty = true;
    }

    /**
     * Steps one record; past the end it wraps to 0 and sets listEmpty, which hides the rows.
     */
    public final void advanceMenu() {
        menuCursor += 4;
        if (menuCursor >= menuItems.size()) {
            menuCursor = 0;
            listEmpty = true;
        }
    }

    /**
     * Hides the rows without clearing them or moving the cursor.
     */
    public final void endMenu() {
        listEmpty = true;
    }

    /**
     * The box is popupWidth by popupHeight at x 6 with its bottom at 275, a grey inner area inset
     * by 2, and the record's line in font 7 from x 18; a name tab runs along its top edge and the
     * portrait sits above it on the side given by the record's flag.
     */
    private void drawMenuRow() {
        int x, y, textH;
        x = 0;

        y = 275 - popupHeight;
        int iconY;
        textH = Game.font.getHeight(7);
        iconY = textH + 2;
        int w;

        // Tab width is the speaker name's width plus 12; the speaker code itself is the text index
        // of the name.
        w = Game.font.stringWidth(7,
            Game.texts[
                ((Integer) menuItems.elementAt(menuCursor + 1)).
                    intValue()].toUpperCase()) + 12;

        canvas.setColor(0);
        canvas.setClip(6, y, popupWidth,
            popupHeight);
        canvas.fillRect(6, y, popupWidth,
            popupHeight);

        canvas.setColor(0x00343434);
        canvas.setClip(6 + 2,
            y + 2,
            popupWidth -
                4, popupHeight - 4);
        canvas.fillRect(6 + 2,
            y + 2,
            popupWidth -
                4, popupHeight - 4);

        // The line starts one and a half font heights above the box's vertical middle.
        Game.font.drawWrapped(canvas, 7,
            ((String) menuItems.
                elementAt(menuCursor + 2)).toUpperCase(), 18,
            y + (popupHeight / 2 - textH * 3 / 2), 200, 19);

        // Flag 0 puts the tab and portrait at the left; any other value puts them at the right
        // end.
        if (((Integer) menuItems.
            elementAt(menuCursor + 3)).
            intValue() == 0) {
            canvas.setClip(6, y, w, iconY);
            canvas.setColor(0);
            canvas.fillRect(6, y, w, iconY);

            x = 6 + w;
            canvas.setClip(x, y,
                iconY, iconY);
            // A triangle textH + 2 high tapers off the tab's end: each column is one pixel shorter
            // than the one before, giving the tab a sloped edge.
            for (int i = iconY; i > 0; i--) {
                canvas.fillRect(x + (iconY - i), y,
                    1, i);
            }

            // x returns to the box's left edge for the name and portrait.
            x = x - w;
            Game.font.drawString(canvas, 7,
                Game.texts[(
                    (Integer) menuItems.
                        elementAt(menuCursor
                            + 1)).intValue()].
                    toUpperCase(), x +
                    6,
                y + iconY / 2, 35);

            if (((Integer) menuItems.
                elementAt(
                    menuCursor)).intValue() !=
                -1) {
                // The portrait sits directly above the box, iconBoxH pixels up.
                y -= iconBoxH;
                canvas.setClip(x, y,
                    iconBoxW, iconBoxH);
                canvas.drawImage(Game.images[(
                        (Integer) menuItems.
                            elementAt(
                                menuCursor)).
                        intValue()], x, y);
            }
        } else {
            // Mirror of the left case: the tab ends at the box's right edge, the slope falls away
            // to the left, and the portrait is aligned to the right end.
            x = 6 + popupWidth;
            canvas.setClip(x - w, y, w, iconY);
            canvas.setColor(0);
            canvas.fillRect(x - w, y, w, iconY);

            x -= w;
            canvas.setClip(x - iconY, y,
                iconY, iconY);
            for (int i = iconY; i > 0; i--) {
                canvas.fillRect(x - (iconY - i), y,
                    1, i);
            }

            x = x + w;
            Game.font.drawString(canvas, 7,
                Game.texts[(
                    (Integer) menuItems.
                        elementAt(menuCursor
                            + 1)).intValue()].
                    toUpperCase(), x -
                    6,
                y + iconY / 2, 37);

            // The portrait's left edge is iconBoxW pixels in from the right end.
            x = x - iconBoxW;
            if (((Integer) menuItems.
                elementAt(
                    menuCursor)).intValue() !=
                -1) {
                y -= iconBoxH;
                canvas.setClip(x, y,
                    iconBoxW, iconBoxH);
                canvas.drawImage(Game.images[(
                        (Integer) menuItems.
                            elementAt(
                                menuCursor)).
                        intValue()], x, y);
            }
        }
    }

    // ======================================================
    // page-list screen  (state 17)
    // ======================================================

    private void drawListScreen() {
        // Requires loadPage first. A full-screen background, a 12-pixel white title bar with text
        // 536, left and right tab arrows beside a dotted box showing the tab title 537 + tabIndex,
        // and below it a box 17 lines tall with the current page of menuLabels and up and down
        // markers.
        Game.font.mode = 1;
        Game.font.stringWidth(4, Game.texts[536].
            toUpperCase());
        int textH = Game.font.getHeight(7);
        Game.font.stringWidth(4,
            "0000000");
        int boxY;

        canvas.setClip(0, 0, 240, 307);
        canvas.setColor(0x00eef10d);
        canvas.fillRect(0, 0, 240, 307);

        canvas.setColor(0xffffff);
        canvas.fillRect(0, 0, 240, 12);
        canvas.setColor(0);
        canvas.drawLine(0, 12, 240, 12);

        Game.font.drawString(canvas, 4,
            Game.texts[536].toUpperCase(), 120, 6,
            41);

        canvas.setColor(0);
        // Each arrow is rows of widths 9 down to 2 above and below the tab box's centre line at 27
        // + 3 * textH / 2; the left one keeps its right edge at x 35 so it points left.
        for (int i = 0; i < 8; i++) {
            canvas.fillRect(27 + i, 27
                    + (3 * textH /
                    2 - 8) + 8 -
                    i, 8 - i +
                    1, 1);
            canvas.fillRect(27 + i, 27
                    + (3 * textH /
                    2 - 8) + 8 +
                    i, 8 - i +
                    1, 1);
        }

        canvas.setColor(0);
        // The right arrow keeps its left edge at x 205 and narrows toward the right, so it points
        // right.
        for (int i = 0; i < 8; i++) {
            canvas.fillRect(205, 27 +
                    (3 * textH / 2 - 8) + 8 - i,
                8 - i + 1, 1);
            canvas.fillRect(205, 27 +
                    (3 * textH / 2 - 8) + 8 + i,
                8 - i + 1, 1);
        }

        canvas.setColor(0);
        canvas.setStrokeStyle(Painter.DOTTED);
        canvas.drawRect(40, 27, 160,
            3 * textH);
        Game.font.drawWrapped(canvas, 7,
            Game.texts[537 + tabIndex], 120, 27
                + 3 * textH / 2, 155, 160);

        // The page box starts 15 pixels below the tab box.
        boxY = 27 + 15 + 3 * textH;

        canvas.setColor(0);
        canvas.drawRect(39, boxY - 1, 161,
            17 * textH + 1);

        // Up marker when a previous page exists: columns at 213 ± i whose bottoms line up at boxY
        // + 16 and whose heights shrink outward, forming a point at the top.
        if (menuIndex > 0) {
            canvas.setColor(0);
            for (int i = 0; i < 8; i++) {
                canvas.fillRect(213 + i, boxY + 8 +
                    i, 1, 8 -
                    i + 1);
                canvas.fillRect(213 - i, boxY + 8 +
                    i, 1, 8 -
                    i + 1);
            }
        }

        Game.font.drawWrapped(canvas, 7,
            menuLabels[menuIndex], 42,
            boxY + textH / 2, 155, 19);
        boxY += 17 * textH - 8;
        // Down marker when another page follows, at boxY + 17 * textH - 8: columns hang from the
        // same y and shrink outward, pointing down.
        if (menuLabels.length > 1
            && menuIndex < menuLabels.length - 1) {
            canvas.setColor(0);
            canvas.setClip(0, 0, 240,
                307);
            for (int i = 0; i < 8; i++) {
                canvas.fillRect(213 + i, boxY, 1, 8 - i +
                    1);
                canvas.fillRect(213 - i, boxY, 1, 8 - i +
                    1);
            }
        }
    }

    // ======================================================
    // screen 27
    // ======================================================

    private void drawDialog() {
        // Blanks the screen, draws text 535 centred at y 153, then the current message row on top;
        // paint calls it only while listEmpty is false.
        canvas.setClip(0, 0, 240, 307);
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 307);

        Game.font.mode = 1;
        Game.font.drawString(canvas, 7,
            Game.texts[535],
            240 / 2, 153, 41);
        Game.font.resetMode();
        drawMenuRow();
    }

    /**
     * tabIndex steps through 0 and 1 with wrap-around; loading page 539 + tabIndex also returns to
     * its first page. nextDialogTab steps the other way.
     */
    public final void showDialogTab() {
        tabIndex--;
        if (tabIndex < 0) {
            tabIndex = 1;
        }
        loadPage(539 + tabIndex);
    }

    public final void nextDialogTab() {
        tabIndex++;
        if (tabIndex > 1) {
            tabIndex = 0;
        }
        loadPage(539 + tabIndex);
    }

    /**
     * Pages move only when there is more than one, clamped at both ends without wrapping.
     */
    public final void prevPage() {
        if (menuLabels.length > 1) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 0;
            }
        }
    }

    /**
     * Stops at the last page.
     */
    public final void nextPage() {
        if (menuLabels.length > 1) {
            menuIndex++;
            if (menuIndex > menuLabels.length - 1) {
                menuIndex = menuLabels.length - 1;
            }
        }
    }

    /**
     * The text is wrapped in font mode 1 and font 7 at 150 pixels; each element of the result is
     * shown as one page, starting from the first.
     */
    public final void loadPage(int subCategory) {
        menuIndex = 0;
        Game.font.mode = 1;
        menuLabels = Game.font.wrapText(7,
            Game.texts[subCategory], 150, 16);
        Game.font.resetMode();
    }

    /**
     * After this menuLabels is null, so loadPage must run before drawListScreen or the page
     * methods.
     */
    public final void resetList() {
        menuIndex = 0;
        tabIndex = 0;
        menuLabels = null;
    }

    // ======================================================
    // text page  (screen state 29)
    // ======================================================

    private void drawHelpScreen() {
        // Black page with text 566 and Game.message joined by '|' in capitals, wrapped to 228
        // pixels and drawn at the screen centre, x 120 and y 153.
        canvas.setClip(0, 0, 240, 307);
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 307);

        Game.font.mode = 1;
        Game.font.drawWrapped(canvas, 5,

            Game.texts[566].toUpperCase()
                + "|" + Game.message.toUpperCase(),
            240 / 2, 153, 228, 40);
        Game.font.resetMode();
    }
}
