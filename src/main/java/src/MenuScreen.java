/*
 * Draws the in-game HUD and its overlays on a 240 by 348 canvas, and keeps the selection state
 * behind them. Each frame, callers copy unit data into the slotData rows through loadUnit and
 * loadUnits, choose a screen with setState, and call paint. Paint branches on state to draw the
 * header, the unit stat boxes, the card bar with its carousel and card, option menus, dialogue
 * boxes, the stats page, the choice pager and the softkey bar, and it registers touch buttons on
 * GameMidlet.midletCanvas as it draws. Input flows the other way: getSelectedValue and nextItemId
 * read GameCanvas.keyBits through handleInput and clear them once a press is used. Animations
 * advance once per paint through counters such as blinkCounter, slideOffset, scrollAccum, scrollY,
 * shakeX and shakeY. Several option arrays and bar-phase flags are static, so every instance
 * shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScreen
implements Constants, LayoutConstants2
{
    private GraphicsWrapper graphics;
    /**
     * Action codes of the top-level list. handleInput switches on these values, and showMenu or
     * setOptionValues refills the array. The field is static so that the static setOptionValues
     * can rebuild it.
     */
    private static int[] optionValues = null;
    /**
     * Action codes of the submenu opened under the highlighted main row. The array is null while
     * no submenu is open, and getSelectedValue then reports 0.
     */
    private static int[] altOptionValues = null;
    /**
     * String-table indices of the labels for optionValues, parallel to it by index.
     */
    private static int[] optionPositions = null;
    /**
     * Label string indices for altOptionValues. drawAltOptionList reads this field directly
     * instead of taking it as a parameter.
     */
    private static int[] altOptionPositions = null;
    /**
     * Action codes of the card action list built by openItemMenu. The array is null when the
     * selected card has no list, and hasItems reports this.
     */
    private static int[] itemIds = null;
    /**
     * Label string indices parallel to itemIds; each one is 57 plus the action code.
     */
    private static int[] itemPositions = null;
    /**
     * Left x of the sliding menu. paint adds slideStep each frame until the value is clamped at
     * 12. drawItemList reuses the field as the x just right of the card.
     */
    private int slideOffset = 12;
    /**
     * Top y of the option list. paint sets it to 43 for the main menu, and drawItemList recomputes
     * it so the card action list sits above the card bar.
     */
    private int menuTop = 43;
    private int slideStep = 0;
    private int selectedIndex = 0;
    private int selectedSub = 0;
    /**
     * Which list has focus: -1 with no menu, 0 on the main list, and 3 once the options submenu
     * has been opened. handleInput's back key and the state-15 softkey label read it.
     */
    private int focusState = -1;
    private boolean subMenuOpen = false;
    /**
     * When set, paint runs the menu branch (pad panel, card bar and sliding menu) instead of the
     * held-key branch.
     */
    public boolean active = false;
    /**
     * Item ids of the unit's hand, copied by loadUnit. selectedItem indexes into it, and
     * layoutItems walks it to draw the carousel.
     */
    private Integer[] itemRefs;
    /**
     * Index into itemRefs of the highlighted card, taken from the owner's cursor. While it is -1,
     * drawItemList draws nothing.
     */
    private int selectedItem = -1;
    /**
     * Set by holdKey and cleared by releaseKey. While it is set, states 7, 8 and 10 show the card
     * detail, and the card action list is drawn.
     */
    private boolean keyHeld = false;
    /**
     * Current item id seen by the previous loadUnit call. The help text is rebuilt only when this
     * id changes.
     */
    private int lastItemId = -1;
    // per unit: [0] hp, [2] ammo, [3] max ammo, [6] item count, [7]/[8] screen position, [9]/[10] size, [15] kind
    private int[][] slotData;
    /**
     * Combined with state 11, this chooses between the item list and the message box for
     * strings[473].
     */
    public boolean waiting = false;
    /**
     * Screen selector set by setState. paint's drawing branches and both softkey switches test it.
     */
    private int state = 0;
    private int stateArg = 0;
    /**
     * Horizontal and vertical offsets accumulated by layoutItems while the carousel slides.
     * beginSlideIn and beginSlideOut reset them to 0.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    /**
     * Vertical offset of the direction pad panel from panelY. It moves by scrollStep per frame
     * while scrollBackDown or scrollBackUp is set.
     */
    private int scrollY = 0;
    private int scrollStep = 0;
    /**
     * Base y of the direction pad panel. openItemBar places it above the card bar, and
     * closeItemBar drops it to 270.
     */
    private int panelY = 0;
    /**
     * Direction of the carousel animation, chosen by beginSlideIn or beginSlideOut. layoutItems
     * and drawItemList read both flags.
     */
    private boolean slideIn = false;
    private boolean slideOut = false;
    /**
     * True while a slide runs. paint clears it when the menu reaches x 12, layoutItems clears it
     * after the final resting frame, and isAnimating exposes it.
     */
    private boolean animating = false;
    private int slotIconWidth = 0;
    private int iconSize = 0;
    private int cardIconWidth = 0;
    private int panelWidth = 0;
    private int rowHeight = 0;
    private int cardIconHeight = 0;
    private int lineHeight = 0;
    /**
     * Dialogue records of four elements each: a portrait image index or -1, the speaker string
     * index, one line of text, and a side flag.
     */
    private Vector entries;
    private int entryIndex = 0;
    /**
     * True when no dialogue is pending. paint draws the entry box for states 1 and 27 only while
     * this is false.
     */
    private boolean entriesDone = true;
    private int boxWidth = 0;
    private int boxHeight = 0;
    private int portraitWidth = 0;
    private int portraitHeight = 0;
    /**
     * Used as an RGB colour for the list frame and the selected row's left strip. drawItemList
     * sets it by card kind, and the menu branch of paint resets it to 255.
     */
    private int alpha = 255;
    private boolean showingMenu = false;
    /**
     * x of the large card while it slides. The value runs from -panelWidth up to 0 when the bar
     * opens and from 0 down to -panelWidth when it closes, moving by scrollStepSize per frame.
     */
    private int scrollAccum = 0;
    private int scrollStepSize = 0;
    /**
     * Vertical drop added to carousel tiles. It starts at rowHeight - 2 when the bar opens and at
     * 0 when it closes, then moves by scrollSpeed for each tile drawn.
     */
    private int targetOffset;
    private int scrollSpeed;
    /**
     * Set by loadUnit from Bomber.currentState: 3 or 7 sets isRangedItem, and 2 or 14 sets
     * isMeleeItem. Together they choose the state-13 softkey label and the centre icon frame.
     */
    private boolean isRangedItem = false;
    private boolean isMeleeItem = false;
    private boolean isLocked = false;
    /**
     * Width of the coloured strip left of the list rows: 5 for the main menu, 2 for the card
     * action list.
     */
    private int menuPadding = 0;
    /**
     * Bar-phase flags, static and so shared: scrollingUp while the card slides in, isIdle while
     * the bar is closed or closing, and scrollBackUp or scrollBackDown while the pad panel moves.
     */
    private static boolean scrollingUp = false;
    private static boolean isIdle = true;
    private static boolean scrollBackUp = false;
    private static boolean scrollBackDown = true;
    /**
     * Height of the top header, computed in drawHeader. drawSlot skips any box whose top is not
     * below it.
     */
    private int headerHeight = 0;
    /**
     * String index of the centred message drawn by drawTitle, and of the right-hand box drawn in
     * states 8 and 10.
     */
    private int titleKey;
    /**
     * Added to the top-right counter while hasScroll is set. For example, a value of 5 with a
     * delta of -8 gives -3, which is clamped and shown as 0 in font 9.
     */
    private int scrollDelta = 0;
    private boolean hasScroll = false;
    /**
     * Frame counter that cycles 0 to 7. Values under 4 form the visible half of each blink.
     */
    private int blinkCounter = 0;
    /**
     * Equip slot, 0 or 1, being chosen in state 9. While selecting is set, drawHeader blinks the
     * highlighted card in this slot.
     */
    private int selectedSlot = 0;
    /**
     * The two equipped item ids, with -1 for an empty slot. loadUnit points this field at the
     * unit's inventory array.
     */
    private int[] equipSlots = new int[2];
    /**
     * While set in state 9, drawHeader hides the item in selectedSlot and blinks the highlighted
     * hand card in its place.
     */
    private boolean selecting = false;
    private boolean isUnavailable = false;
    private boolean isEquipped = false;
    private int attack = 0;
    private int defense = 0;
    private int agility = 0;
    private int vitality = 0;
    private int spirit = 0;
    private int currentHp = 0;
    private int maxHp = 0;
    /**
     * Skill item ids shown by drawStatsPanel. skillScroll is the first one shown, and at most nine
     * are shown.
     */
    private int[] skillIds;
    private int skillScroll = 0;
    /**
     * Pages produced by loadChoices. drawChoiceList draws only the element at choiceIndex.
     */
    private String[] choices;
    private int choiceIndex = 0;
    /**
     * Which of the two choice tabs is showing: 0 or 1, wrapping in prevTab and nextTab.
     */
    private int tabIndex = 0;
    /**
     * Copied from the unit's shotFired. In state 13 the left softkey label strings[9] and its
     * background appear only while this is false.
     */
    private boolean canUse = true;
    private boolean isOwned = false;
    /**
     * Start of the current help-line interval, where 0 means not started. updateIdleTimer stamps
     * it and raises timeoutFlag after 2000 ms.
     */
    private long idleStartTime = 0L;
    private long currentTime = 0L;
    private boolean timeoutFlag = false;
    /**
     * Help text of the selected card, split into lines by loadUnit. drawItemCard shows
     * helpLines[lineIndex].
     */
    private String[] helpLines;
    private int lineIndex = 0;
    /**
     * Row count when the state-7 row buttons were last rebuilt. A different count makes
     * drawOptionList drop the old row buttons.
     */
    private int lastCount = 0;
    /**
     * Last submenu-open value seen by drawOptionList. A change clears row buttons 21 to 70 so the
     * hit areas match the new layout.
     */
    private boolean isConfirm = false;

    /**
     * loadLayout must run first because panelY depends on rowHeight. With rowHeight 40, panelY is
     * 348 - 40 - 28 - 44 = 236, the same position openItemBar sets.
     */
    public MenuScreen()
    {
        loadLayout();
        // Dialogue box size. drawEntryBox puts its top at 301 - 69 = 232.
        boxWidth = 228;
        boxHeight = 69;
        // Portrait size is taken from image 82. drawEntryBox places each speaker portrait above
        // the tab using this size.
        portraitWidth = GameCanvas.imageWidths[82];
        portraitHeight = GameCanvas.imageHeights[82];
        panelY = 348 - rowHeight - 28 - 44;
    }

    /**
     * Sets a preview delta for the top-right counter. paint adds the delta and switches to font 9
     * until clearScroll is called.
     */
    public final void setScrollDelta(int i)
    {
        scrollDelta = i;
        hasScroll = true;
    }

    public final void clearScroll()
    {
        hasScroll = false;
    }

    /**
     * Row 0 holds the player's unit from loadUnit, and rows 1 to n hold units from loadUnits, so n
     * must be at least the length of the units array. Besides the fields listed on slotData, [1]
     * holds a draw size, [4] and [5] the two numbers drawn in each stat box, [11] the maximum for
     * the box's health bar, [12] the unit's maximum health, [13] its facing, and [14] is zeroed on
     * each load.
     */
    public final void allocateSlots(int i)
    {
        slotData = new int[i + 1][16];
    }

    /**
     * Measures the time since the first call after a reset, with idleStartTime 0 meaning not
     * started. After more than 2000 ms it raises timeoutFlag, which drawItemCard consumes to
     * advance the help line and restart the timer.
     */
    private void updateIdleTimer()
    {
        if(idleStartTime == 0L)
            idleStartTime = System.currentTimeMillis();
        currentTime = System.currentTimeMillis();
        if(currentTime - idleStartTime > 2000L)
            timeoutFlag = true;
    }

    /**
     * Draws one frame. The order matters: unit boxes and the header come first, the state-specific
     * overlay next, and the softkey bar last so it covers the others. Touch buttons for the frame
     * are registered as each part is drawn.
     */
    public final void paint(GraphicsWrapper g)
    {
        // The blink phase advances once per paint and wraps at 8.
        blinkCounter++;
        if(blinkCounter == 8)
            blinkCounter = 0;
        graphics = g;
        // Each unit row is tested against the screen enlarged by that unit's own width and height,
        // so a sprite partly off screen still gets its box. Rows with no health are skipped.
        graphics.setClip(0, 0, 240, 348);
        for(int i = 1; i < slotData.length; i++)
        {
            if(slotData[i][0] > 0 && slotData[i][7] > -slotData[i][9] && slotData[i][7] < 240 + slotData[i][9] && slotData[i][8] > -slotData[i][10] && slotData[i][8] < 348 + slotData[i][10])
                drawSlot(slotData[i][7], slotData[i][8], slotData[i][9], slotData[i][10], slotData[i][0], slotData[i][11], slotData[i][6], slotData[i][4], slotData[i][5], slotData[i][13], i, slotData[i][15]);
        }

        // Row 0 is drawn after the other units and with index 0, so the player's box appears on
        // top and gets drawSlot's state-7 placement rule.
        drawSlot(slotData[0][7], slotData[0][8], slotData[0][9], slotData[0][10], slotData[0][0], slotData[0][11], slotData[0][6], slotData[0][4], slotData[0][5], slotData[0][13], 0, slotData[0][15]);
        // The top-right counter shows slot 0's field 4. While a scroll delta is set, it shows the
        // previewed sum, clamped at 0, in font 9.
        int value = slotData[0][4];
        int font = 8;
        int shown = value;
        if(hasScroll)
        {
            if((shown = value + scrollDelta) < 0)
                shown = 0;
            font = 9;
        }
        // Clips to one frame of the image-83 strip, then draws the whole strip shifted left by
        // that frame's offset so that only this frame shows. The same clip-and-shift pattern
        // selects frames from strips throughout the class.
        graphics.setClip(190, 7, Constants.HUD_ICON_COST_TURN_WIDTHS[0], 15);
        graphics.drawImage(GameCanvas.images[83], 190 - Constants.HUD_ICON_COST_TURN_OFFSETS[0], 7);
        GameCanvas.textRenderer.drawText(graphics, font, (new StringBuffer()).append("").append(shown).toString(), 190 + Constants.HUD_ICON_COST_TURN_WIDTHS[0] + 4, 22, 67);
        drawHeader();
        // In state 11 while waiting, the item list is drawn if the bar is idle; otherwise a boxed
        // message is drawn with its bottom edge at y 293.
        if(waiting && state == 11)
            if(isIdle)
            {
                drawItemList();
            } else
            {
                GameCanvas.textRenderer.spacing = 2;
                // The box is the wrapped text size plus 2, for text wrapped at 216 px, and 8 more
                // px of padding are added when it is filled.
                int msgHeight = GameCanvas.textRenderer.countLines(5, GameCanvas.strings[473], 216) + 2;
                int msgWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[473], 216) + 2;
                graphics.setClip(0, 0, 240, 348);
                graphics.setColor(0);
                graphics.fillRect(115 - msgWidth / 2, 293 - msgHeight - 8, msgWidth + 8, msgHeight + 8);
                graphics.setColor(0xffffff);
                graphics.drawRect(115 - msgWidth / 2, 293 - msgHeight - 8, (msgWidth + 8) - 1, (msgHeight + 8) - 1);
                GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[473], 120, 293 - (msgHeight + 8) / 2, msgWidth, 40);
                GameCanvas.textRenderer.resetSpacing();
            }
        // State 14 draws the pad panel and a message centred vertically at 174 plus half of slot
        // 0's height. It then registers a full-screen default button, locks button 9 and swaps
        // buttons 9 and 10.
        if(state == 14)
        {
            updateScroll();
            int centerY = 174 + slotData[0][10] / 2;
            GameCanvas.textRenderer.spacing = 2;
            graphics.setClip(0, 0, 240, 348);
            int msgHeight = GameCanvas.textRenderer.countLines(5, GameCanvas.strings[472], 216);
            int msgWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[472], 216);
            graphics.setColor(0);
            graphics.fillRect(120 - msgWidth / 2 - 4, centerY - msgHeight / 2 - 4, msgWidth + 8, msgHeight + 8);
            graphics.setColor(0xffffff);
            graphics.drawRect(120 - msgWidth / 2 - 4, centerY - msgHeight / 2 - 4, (msgWidth + 8) - 1, (msgHeight + 8) - 1);
            GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[472], 120, centerY, msgWidth, 160);
            GameCanvas.textRenderer.resetSpacing();
            GameMidlet.midletCanvas.addDefaultButton(0, 0, 240, 348, -1, 9, 3, 4, 2, 5);
            GameMidlet.midletCanvas.getButton(9).lock(true);
            GameMidlet.midletCanvas.swapButtons(9, 10);
        }
        if(state == 25)
            drawTitle();
        // States 8, 24, 9 and 10 share the idle item list. When the bar is not idle, states 8 and
        // 10 show the titleKey text in a box on the right half, wrapped at 108 px, and states 24
        // and 9 show it centred through drawTitle.
        if(state == 8 || state == 24 || state == 9 || state == 10)
        {
            if(isIdle)
            {
                drawItemList();
            } else
            if(state != 24 && state != 9)
            {
                GameCanvas.textRenderer.spacing = 2;
                int msgHeight = GameCanvas.textRenderer.countLines(5, GameCanvas.strings[titleKey], 108);
                int msgWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[titleKey], 108);
                graphics.setClip(0, 0, 240, 348);
                graphics.setColor(0);
                graphics.fillRect(116, 174 - msgHeight / 2 - 4, msgWidth + 8, msgHeight + 8);
                graphics.setColor(0xffffff);
                graphics.drawRect(116, 174 - msgHeight / 2 - 4, (msgWidth + 8) - 1, (msgHeight + 8) - 1);
                GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[titleKey], 120 + msgWidth / 2, 174 - msgHeight / 2, msgWidth, 144);
                GameCanvas.textRenderer.resetSpacing();
            } else
            {
                drawTitle();
            }
            // While a key is held in state 8 or 10, the card detail is drawn at x 0, and its help
            // line rotates every 2 s.
            if(keyHeld && (state == 8 || state == 10))
            {
                updateIdleTimer();
                drawItemCard(itemRefs[selectedItem].intValue(), 0, 348 - lineHeight - rowHeight - 35);
            }
        }
        // State 22 moves the pad panel itself, like updateScroll but with 290 as the fallback for
        // scrollBackUp, and then draws all four direction arrows.
        if(state == 22)
        {
            if(isIdle && slotData[0][2] > 0)
                drawItemList();
            // With scrollBackDown, the panel moves down by scrollStep per frame until scrollY
            // reaches rowHeight - 42; the test reduces to that because panelY appears on both
            // sides. When slot 0's field 2 is 0, panelY jumps to 270 instead.
            if(scrollBackDown && state == 22 && slotData[0][2] == 0)
                panelY = 270;
            else
            if(scrollBackDown && panelY + rowHeight - 30 - 12 > panelY + scrollY)
                scrollY += scrollStep;
            else
                scrollBackDown = false;
            // scrollBackUp keeps moving up while scrollY is 0 or more, so it stops one step below
            // 0. For example, a step of 3 starting from 0 ends at -3.
            if(scrollBackUp && state == 22 && slotData[0][2] == 0)
                panelY = 290;
            else
            if(scrollBackUp && panelY <= panelY + scrollY)
                scrollY -= scrollStep;
            else
                scrollBackUp = false;
            // The resting arrow frames 4 to 7 of image 84 are drawn first. Frames 0 to 3 are drawn
            // over them while keyBits 2, 8, 1 or 4 are set, highlighting the left, right, top or
            // bottom arrow, judging by where each is placed.
            graphics.setClip(240 - (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] + 2 + Constants.HUD_CAMERA_ARROWS_WIDTHS[4] + 1 + Constants.HUD_CAMERA_ARROWS_WIDTHS[5]), panelY + scrollY + 6 + 1 + 9, Constants.HUD_CAMERA_ARROWS_WIDTHS[4], 12);
            graphics.drawImage(GameCanvas.images[84], 240 - (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] + 2 + Constants.HUD_CAMERA_ARROWS_WIDTHS[4] + 1 + Constants.HUD_CAMERA_ARROWS_WIDTHS[5]) - Constants.HUD_CAMERA_ARROWS_OFFSETS[4], panelY + scrollY + 6 + 1 + 9);
            graphics.setClip(238 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] + 1, panelY + scrollY + 6 + 1 + 9, Constants.HUD_CAMERA_ARROWS_WIDTHS[5], 12);
            graphics.drawImage(GameCanvas.images[84], 238 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] + 1 - Constants.HUD_CAMERA_ARROWS_OFFSETS[5], panelY + scrollY + 6 + 1 + 9);
            graphics.setClip(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[6] / 2), panelY + scrollY, Constants.HUD_CAMERA_ARROWS_WIDTHS[6], 6);
            graphics.drawImage(GameCanvas.images[84], 240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] - Constants.HUD_CAMERA_ARROWS_OFFSETS[6] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[6] / 2), panelY + scrollY);
            graphics.setClip(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[7] / 2), panelY + scrollY + 30 + 2 + 6, Constants.HUD_CAMERA_ARROWS_WIDTHS[7], 6);
            graphics.drawImage(GameCanvas.images[84], 240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] - Constants.HUD_CAMERA_ARROWS_OFFSETS[7] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[7] / 2), panelY + scrollY + 30 + 2 + 6);
            if((GameCanvas.keyBits & 2) != 0)
            {
                graphics.setClip(240 - (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] + 2 + Constants.HUD_CAMERA_ARROWS_WIDTHS[0] + 1 + Constants.HUD_CAMERA_ARROWS_WIDTHS[1]), panelY + scrollY + 6 + 1 + 9, Constants.HUD_CAMERA_ARROWS_WIDTHS[0], 12);
                graphics.drawImage(GameCanvas.images[84], 240 - (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] + 2 + Constants.HUD_CAMERA_ARROWS_WIDTHS[0] + 1 + Constants.HUD_CAMERA_ARROWS_WIDTHS[1]) - Constants.HUD_CAMERA_ARROWS_OFFSETS[0], panelY + scrollY + 6 + 1 + 9);
            }
            if((GameCanvas.keyBits & 8) != 0)
            {
                graphics.setClip(238 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] + 1, panelY + scrollY + 6 + 1 + 9, Constants.HUD_CAMERA_ARROWS_WIDTHS[1], 12);
                graphics.drawImage(GameCanvas.images[84], 238 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] + 1 - Constants.HUD_CAMERA_ARROWS_OFFSETS[1], panelY + scrollY + 6 + 1 + 9);
            }
            if((GameCanvas.keyBits & 1) != 0)
            {
                graphics.setClip(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[2] / 2), panelY + scrollY, Constants.HUD_CAMERA_ARROWS_WIDTHS[2], 6);
                graphics.drawImage(GameCanvas.images[84], 240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] - Constants.HUD_CAMERA_ARROWS_OFFSETS[2] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[2] / 2), panelY + scrollY);
            }
            if((GameCanvas.keyBits & 4) != 0)
            {
                graphics.setClip(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[3] / 2), panelY + scrollY + 30 + 2 + 6, Constants.HUD_CAMERA_ARROWS_WIDTHS[3], 6);
                graphics.drawImage(GameCanvas.images[84], 240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] - Constants.HUD_CAMERA_ARROWS_OFFSETS[3] + (Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] / 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[3] / 2), panelY + scrollY + 30 + 2 + 6);
            }
            // Draws the centre icon and badge, then the panel's buttons. Button 10's top follows
            // the panel as it moves.
            graphics.setClip(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1], panelY + scrollY + 6 + 1, Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0], 30);
            graphics.drawImage(GameCanvas.images[85], 240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1], panelY + scrollY + 6 + 1);
            graphics.setClip(238 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] - Constants.HUD_ZERO_STAR_ICON_WIDTH[1], panelY + scrollY + 6 + 1, Constants.HUD_ZERO_STAR_ICON_WIDTH[1], 14);
            graphics.drawImage(GameCanvas.images[89], 238 - Constants.HUD_CAMERA_ARROWS_WIDTHS[5] - Constants.HUD_ZERO_STAR_ICON_WIDTH[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[0], panelY + scrollY + 6 + 1);
            GameMidlet.midletCanvas.addButton(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[0] + Constants.HUD_CAMERA_SPIN_ICON_WIDTH[1], panelY + scrollY + 6 + 1, Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] + 1, GameCanvas.images[85].getHeight(), 6, 10);
            GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
            GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 73);
            GameMidlet.midletCanvas.getButton(10).setTop(panelY + scrollY + 6 + 1);
            // Blinks a hint above the panel on the visible half of each blink cycle, while the bar
            // is open and scrollY is not negative.
            if(!isIdle && panelY <= panelY + scrollY && blinkCounter < 4)
                GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[490], 228, panelY + scrollY - 6, 240, 69);
        } else
        {
            // State 13 draws the pad panel and, while the bar is idle, the item list.
            if(state == 13)
            {
                updateScroll();
                if(isIdle)
                    drawItemList();
            }
            // State 4 draws a banner that joins two strings with a space.
            if(state == 4)
                drawMessage((new StringBuffer()).append(GameCanvas.strings[495]).append(" ").append(GameCanvas.strings[528]).toString());
            // Menu branch. Outside state 16 it draws the pad panel and the idle item list, and
            // stateArg 25 first forces the bar out of idle. State 16 instead shows strings[527]
            // centred at y 243.
            if(active)
            {
                if(state != 16)
                {
                    if(stateArg == 25)
                        isIdle = false;
                    updateScroll();
                    if(isIdle && slotData[0][2] > 0)
                        drawItemList();
                } else
                {
                    GameCanvas.textRenderer.spacing = 2;
                    int msgHeight = GameCanvas.textRenderer.countLines(5, GameCanvas.strings[527], 216);
                    int msgWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[527], 216);
                    graphics.setClip(0, 0, 240, 348);
                    graphics.setColor(0);
                    graphics.fillRect(120 - msgWidth / 2 - 4, 243 - msgHeight / 2 - 4, msgWidth + 8, msgHeight + 8);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(120 - msgWidth / 2 - 4, 243 - msgHeight / 2 - 4, (msgWidth + 8) - 1, (msgHeight + 8) - 1);
                    GameCanvas.textRenderer.spacing = 2;
                    GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[527], 120, 243, msgWidth, 160);
                    GameCanvas.textRenderer.resetSpacing();
                }
                // Slides the menu in. showMenu starts it at -144 with a step of 14, so the offsets
                // run -130, -116, and so on; after 12 frames the offset passes 12, is clamped
                // there, and the animation ends.
                if(slideOffset < 12)
                    slideOffset += slideStep;
                if(slideOffset >= 12)
                {
                    slideOffset = 12;
                    animating = false;
                }
                // Menu top and frame colour are reset every frame, undoing the values drawItemList
                // sets for the card action list.
                menuTop = 43;
                alpha = 255;
                if(showingMenu)
                {
                    GameCanvas.textRenderer.spacing = 2;
                    drawOptionList(selectedIndex, optionValues, optionPositions, subMenuOpen);
                    // The submenu is drawn starting one row below the highlighted main row.
                    if(subMenuOpen)
                        drawAltOptionList(selectedSub, altOptionValues, selectedIndex + 1);
                    GameCanvas.textRenderer.resetSpacing();
                }
            } else
            if(keyHeld && state == 7)
            {
                updateScroll();
                updateIdleTimer();
                drawItemList();
            }
            if(state == 1 && !entriesDone)
                drawEntryBox();
            // State 27 blanks the screen and draws a centred line before the dialogue box.
            if(state == 27 && !entriesDone)
            {
                graphics.setClip(0, 0, 240, 348);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 348);
                GameCanvas.textRenderer.spacing = 1;
                GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[535], 120, 174, 41);
                GameCanvas.textRenderer.resetSpacing();
                drawEntryBox();
            }
            if(state == 18)
                drawStatsPanel();
            if(state == 17)
                drawChoiceList();
            // State 29 blanks the screen and shows two upper-cased strings joined by '|'; the
            // second is GameCanvas.demoUrl.
            if(state == 29)
            {
                graphics.setClip(0, 0, 240, 348);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 348);
                GameCanvas.textRenderer.spacing = 1;
                GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append(GameCanvas.strings[566].toUpperCase()).append("|").append(GameCanvas.demoUrl.toUpperCase()).toString(), 120, 174, 228, 40);
                GameCanvas.textRenderer.resetSpacing();
            }
        }
        // The softkey bar is drawn only when the canvas's next state is 18. For each listed state,
        // the left background is drawn except in state 15 when focus is not 3 and slot 0's fields
        // 2 and 6 are not both positive, and in state 13 while canUse is true.
        if(GameCanvas.nextState == 18)
        {
            int rightX = 240 - (Constants.SOFTKEYS_IMAGE_WIDTHS[0] + 72);
            switch(state)
            {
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
                if((slotData[0][2] > 0 && slotData[0][6] > 0 || focusState == 3 || state != 15) && (state != 13 || !canUse))
                {
                    graphics.setClip(0, 316, 72, 35);
                    graphics.setColor(0);
                    graphics.fillRect(0, 316, 72, 35);
                    graphics.setClip(72, 316, Constants.SOFTKEYS_IMAGE_WIDTHS[1], 35);
                    graphics.drawImage(GameCanvas.images[41], 72 - Constants.SOFTKEYS_IMAGE_OFFSETS[1], 316);
                    graphics.setClip(4, 316, Constants.SOFTKEYS_IMAGE_WIDTHS[3], 35);
                    graphics.drawImage(GameCanvas.images[41], 0 - Constants.SOFTKEYS_IMAGE_OFFSETS[3] + 4, 316);
                }
                // The right background is left off in states 22 and 17, and in state 29 unless
                // demoMode is 2.
                if(state != 22 && state != 17 && (state != 29 || GameCanvas.demoMode == 2))
                {
                    graphics.setClip(rightX, 316, Constants.SOFTKEYS_IMAGE_WIDTHS[0], 35);
                    graphics.drawImage(GameCanvas.images[41], rightX - Constants.SOFTKEYS_IMAGE_OFFSETS[0], 316);
                    graphics.setClip(rightX + Constants.SOFTKEYS_IMAGE_WIDTHS[0], 316, 72, 35);
                    graphics.setColor(0);
                    graphics.fillRect(rightX + Constants.SOFTKEYS_IMAGE_WIDTHS[0], 316, 72, 35);
                    graphics.setClip(rightX + Constants.SOFTKEYS_IMAGE_WIDTHS[0] + 72 - (Constants.SOFTKEYS_IMAGE_WIDTHS[6] + 4), 316, Constants.SOFTKEYS_IMAGE_WIDTHS[6], 35);
                    graphics.drawImage(GameCanvas.images[41], rightX - Constants.SOFTKEYS_IMAGE_OFFSETS[6] + Constants.SOFTKEYS_IMAGE_WIDTHS[0] + 72 - (Constants.SOFTKEYS_IMAGE_WIDTHS[6] + 4), 316);
                }
                break;

            default:
                break;
            }
            graphics.setClip(0, 0, 240, 348);
            GameCanvas.textRenderer.spacing = 1;
            // Left labels are placed 8 px after the left softkey image with anchor 35, and right
            // labels 8 px before the right image with anchor 37, all at y 333.
            switch(state)
            {
            case 1:
            case 27:
                // While a further record of four elements remains, the right key shows strings[16];
                // on the last record it shows strings[14].
                if(entryIndex + 4 < entries.size() && entries.size() != 3)
                {
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[15], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[16], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                    break;
                }
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[15], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[14], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 2:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[15], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[8], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 4:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[20], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[10], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 7:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[10], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[13], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 8:
            case 11:
            case 12:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[9], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 9:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[9], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 10:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[9], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            // The right label depends on the mode loadUnit derived: strings[18] for ranged or for
            // neither mode, and strings[17] for melee.
            case 13:
                if(isRangedItem)
                {
                    if(!canUse)
                        GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[9], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[18], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                    break;
                }
                if(isMeleeItem)
                {
                    if(!canUse)
                        GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[9], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[17], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                    break;
                }
                if(!canUse)
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[9], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[18], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 14:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[19], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[17], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            // The left label is strings[6] inside the options submenu; otherwise it is
            // strings[12], shown only when slot 0's fields 2 and 6 are both non-zero.
            case 15:
                if(focusState == 3)
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                else
                if(slotData[0][2] != 0 && slotData[0][6] != 0)
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[12], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[13], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 16:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[13], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 17:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                break;

            case 18:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[10], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[16], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            // The left label gets a '-' suffix at difficulty 3 and a '+' suffix otherwise.
            case 20:
            case 23:
                {
                    String s = "";
                    String sign;
                    if(GameCanvas.difficultyLevel == 3)
                        sign = (new StringBuffer()).append(s).append("-").toString();
                    else
                        sign = (new StringBuffer()).append(s).append("+").toString();
                    GameCanvas.textRenderer.drawText(graphics, 2, (new StringBuffer()).append(GameCanvas.strings[22]).append(sign).toString(), 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[8], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                    break;
                }

            case 22:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                break;

            case 24:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[9], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            case 25:
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                break;

            // The right label appears only when demoMode is 2, matching the background condition
            // above.
            case 29:
                if(GameCanvas.demoMode == 2)
                    GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[21], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, 333, 37);
                GameCanvas.textRenderer.drawText(graphics, 2, GameCanvas.strings[10], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, 333, 35);
                break;

            default:
                break;
            }
            GameCanvas.textRenderer.resetSpacing();
            GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
            GameMidlet.midletCanvas.addButtonFromCodes(altRect);
            // Image 86 is four frames wide, so the centre icon selects a frame by shifting the
            // image left by multiples of iconW under a one-frame clip. Frame 1 is used for ranged,
            // frame 3 for melee when not yet equipped, and frame 0 when the snake has no slot 11.
            // In state 14, frame 2 is used when isLocked is set and isUnavailable is not.
            int iconW = GameCanvas.imageWidths[86] / 4;
            int iconH = GameCanvas.imageHeights[86];
            switch(state)
            {
            case 13:
                if(isRangedItem)
                {
                    graphics.setClip(120 - iconW / 2, 348 - iconH - (iconH / 2 - 7), iconW, iconH);
                    graphics.drawImage(GameCanvas.images[86], 120 - iconW - iconW / 2, 348 - iconH - (iconH / 2 - 7));
                    graphics.setClip(120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8, Constants.HUD_ZERO_STAR_ICON_WIDTH[0], 14);
                    graphics.drawImage(GameCanvas.images[89], 120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8);
                    break;
                }
                if(isMeleeItem)
                {
                    if(!isEquipped)
                    {
                        graphics.setClip(120 - iconW / 2, 348 - iconH - (iconH / 2 - 7), iconW, iconH);
                        graphics.drawImage(GameCanvas.images[86], 120 - iconW / 2 - iconW * 3, 348 - iconH - (iconH / 2 - 7));
                        graphics.setClip(120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8, Constants.HUD_ZERO_STAR_ICON_WIDTH[0], 14);
                        graphics.drawImage(GameCanvas.images[89], 120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8);
                    }
                    break;
                }
                if(GameBoard.snake.findSlot(11) == -1)
                {
                    graphics.setClip(120 - iconW / 2, 348 - iconH - (iconH / 2 - 7), iconW, iconH);
                    graphics.drawImage(GameCanvas.images[86], 120 - iconW / 2, 348 - iconH - (iconH / 2 - 7));
                    graphics.setClip(120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8, Constants.HUD_ZERO_STAR_ICON_WIDTH[0], 14);
                    graphics.drawImage(GameCanvas.images[89], 120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8);
                }
                break;

            case 14:
                if(!isUnavailable && isLocked)
                {
                    graphics.setClip(120 - iconW / 2, 348 - iconH - (iconH / 2 - 7), iconW, iconH);
                    graphics.drawImage(GameCanvas.images[86], 120 - iconW / 2 - iconW * 2, 348 - iconH - (iconH / 2 - 7));
                    graphics.setClip(120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8, Constants.HUD_ZERO_STAR_ICON_WIDTH[0], 14);
                    graphics.drawImage(GameCanvas.images[89], 120 + iconW / 2 - 2 * (Constants.HUD_ZERO_STAR_ICON_WIDTH[0] / 3), 348 - iconH - 8);
                }
                break;

            default:
                break;
            }
            // A 30 by 30 button is centred on the icon whatever frame was drawn. With iconW and
            // iconH both 24, it starts at x 120 - 12 - 3 = 105 and y 348 - 24 - 5 - 3 = 316.
            int buttonX = 120 - iconW / 2 - (30 - iconW) / 2;
            int buttonY = 348 - iconH - (iconH / 2 - 7) - (30 - iconH) / 2;
            GameMidlet.midletCanvas.addButton(buttonX, buttonY, 30, 30, 8, 12);
        }
    }

    /**
     * Runs the pad panel step for the state 13, 14 and 7 paths and the menu branch. It moves
     * scrollY as state 22 does, falling back to y 270 in both directions in state 15 when slot 0's
     * field 2 is 0. It raises button 10 to 20 px above the panel, draws the centre icon and badge,
     * and adds a hit area 10 px wider and 20 px taller than the badge.
     */
    private void updateScroll()
    {
        if(scrollBackDown && state == 15 && slotData[0][2] == 0)
            panelY = 270;
        else
        if(scrollBackDown && panelY + rowHeight - 30 - 12 > panelY + scrollY)
            scrollY += scrollStep;
        else
            scrollBackDown = false;
        if(scrollBackUp && state == 15 && slotData[0][2] == 0)
            panelY = 270;
        else
        if(scrollBackUp && panelY <= panelY + scrollY)
            scrollY -= scrollStep;
        else
            scrollBackUp = false;
        if(GameMidlet.midletCanvas.getButton(10) != null)
            GameMidlet.midletCanvas.getButton(10).setTop(panelY + scrollY + 6 + 1 - 20);
        graphics.setClip(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1], panelY + scrollY + 6 + 1, Constants.HUD_CAMERA_SPIN_ICON_WIDTH[1], 30);
        graphics.drawImage(GameCanvas.images[85], 240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0], panelY + scrollY + 6 + 1);
        graphics.setClip(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[1] + Constants.HUD_CAMERA_SPIN_ICON_WIDTH[1], panelY + scrollY + 6 + 1, Constants.HUD_ZERO_STAR_ICON_WIDTH[1], 14);
        graphics.drawImage(GameCanvas.images[89], 240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[0] + Constants.HUD_CAMERA_SPIN_ICON_WIDTH[1], panelY + scrollY + 6 + 1);
        GameMidlet.midletCanvas.addButton(240 - Constants.HUD_CAMERA_SPIN_ICON_WIDTH[0] - 2 - Constants.HUD_CAMERA_ARROWS_WIDTHS[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[1] - Constants.HUD_ZERO_STAR_ICON_WIDTH[0] + Constants.HUD_CAMERA_SPIN_ICON_WIDTH[1], panelY + scrollY + 6 + 1 - 20, GameCanvas.images[89].getWidth() + 10, GameCanvas.images[85].getHeight() + 20, 6, 10);
    }

    /**
     * Scales value/max to a pixel width through an integer percentage, truncating twice. For 250
     * of 500 on 48 px: 250*100/500 = 50, times 100 gives 5000, and 5000*48/10000 = 24. A zero
     * value returns 0 without dividing; a non-zero value needs a non-zero max, or the division
     * throws ArithmeticException.
     */
    private static int scaleValue(int value, int max, int width)
    {
        if(value != 0)
        {
            int scaled = value * 100 / max * 100;
            return scaled * width / 10000;
        }
        return 0;
    }

    /**
     * Copies the player's unit into row 0 on each call, with its position converted to screen
     * coordinates using GameBoard's camera. It also mirrors the unit's flags into the fields that
     * choose softkeys, icons and header equipment.
     */
    public final void loadUnit(Bomber unit)
    {
        slotData[0][14] = 0;
        slotData[0][0] = unit.health;
        slotData[0][1] = unit.owner.getDrawSize();
        slotData[0][2] = unit.cooldown;
        slotData[0][3] = unit.defaultCooldown;
        slotData[0][4] = unit.flags;
        slotData[0][5] = unit.layer;
        slotData[0][6] = unit.owner.handSize();
        slotData[0][7] = unit.worldX - GameBoard.camX;
        slotData[0][8] = unit.worldY - GameBoard.camY;
        slotData[0][9] = Bomber.sharedAssets.getSeqOffsetX(unit.animator.getAnimIndex());
        slotData[0][10] = Bomber.sharedAssets.getSeqOffsetY(unit.animator.getAnimIndex());
        slotData[0][11] = unit.maxHealth;
        slotData[0][13] = unit.direction;
        // Kind -1 keeps row 0 out of drawSlot's placement rule for kind 5.
        slotData[0][15] = -1;
        // Combat mode is read from the static Bomber.currentState, not from the unit passed in.
        isRangedItem = Bomber.currentState == 3 || Bomber.currentState == 7;
        isMeleeItem = Bomber.currentState == 2 || Bomber.currentState == 14;
        isUnavailable = unit.cancelFlag;
        isLocked = unit.canPunch;
        isEquipped = unit.trapPlaceFinished;
        canUse = unit.shotFired;
        selectedSlot = unit.nextSlotCounter;
        // The assignment shares the unit's array, so later changes to its inventory show in the
        // header without another call.
        equipSlots = unit.inventory;
        isOwned = unit.isSecondary;
        // With an empty hand, the previous itemRefs array stays in place.
        if(unit.owner.handSize() > 0)
        {
            itemRefs = new Integer[unit.owner.handSize()];
            unit.owner.copyHandTo(itemRefs);
        }
        // The help text is rebuilt only when the owner has a cursor and a current item that
        // differs from the one last seen, so the rotating line index survives frames where nothing
        // changed. itemRefs must contain the cursor index.
        if(unit.owner.cursor != -1 && unit.owner.getCurrent() != -1 && lastItemId != unit.owner.getCurrent())
        {
            selectedItem = unit.owner.cursor;
            lineIndex = 0;
            idleStartTime = 0L;
            GameCanvas.textRenderer.spacing = 1;
            String s = GameCanvas.strings[ItemDatabase.items[itemRefs[selectedItem].intValue()].getDescriptionKey()];
            // Effect type 2 adds the bonus percentage in front of the description. Effect type 1
            // on a kind-0 item adds damage, an ' x N' multiplier when N is above 1, and the
            // chance, with '|' between the parts.
            if(ItemDatabase.items[itemRefs[selectedItem].intValue()].getEffectType() == 2)
                s = (new StringBuffer()).append(GameCanvas.strings[500]).append(":").append(ItemDatabase.items[itemRefs[selectedItem].intValue()].getBonusPercent()).append("%|").append(s).toString();
            if(ItemDatabase.items[itemRefs[selectedItem].intValue()].getEffectType() == 1 && ItemDatabase.items[itemRefs[selectedItem].intValue()].getKind() == 0)
                s = (new StringBuffer()).append(GameCanvas.strings[498]).append(":").append(ItemDatabase.items[itemRefs[selectedItem].intValue()].getDamage()).append(ItemDatabase.items[itemRefs[selectedItem].intValue()].getMultiplier() > 1 ? (new StringBuffer()).append(" x ").append(ItemDatabase.items[itemRefs[selectedItem].intValue()].getMultiplier()).toString() : "").append("|").append(GameCanvas.strings[499]).append(":").append(ItemDatabase.items[itemRefs[selectedItem].intValue()].getChance()).append("%|").append(s).toString();
            // The text is split at panelWidth - 12, the same width drawItemCard uses to draw each
            // line.
            helpLines = GameCanvas.textRenderer.splitLines(4, s.toUpperCase(), panelWidth - 10 - 2, 5);
            GameCanvas.textRenderer.resetSpacing();
        }
        // These are updated on every call, so the next call rebuilds the text only after the
        // current item changes.
        lastItemId = unit.owner.getCurrent();
        selectedItem = unit.owner.cursor;
    }

    /**
     * Copies each unit i into row i + 1. Unit types 6, 7 and 9 are skipped and keep whatever their
     * rows held before, and type 5 is shifted left by half its sprite width.
     */
    public final void loadUnits(Unit units[])
    {
        for(int i = 0; i < units.length; i++)
        {
            if(units[i].unitType != 6 && units[i].unitType != 7 && units[i].unitType != 9)
            {
                slotData[i + 1][14] = 0;
                slotData[i + 1][12] = units[i].maxHealth;
                slotData[i + 1][0] = units[i].health;
                slotData[i + 1][1] = units[i].swayPattern.getDrawSize();
                slotData[i + 1][2] = units[i].combatMode;
                slotData[i + 1][3] = units[i].defaultMode;
                slotData[i + 1][4] = units[i].flags;
                slotData[i + 1][5] = units[i].layer;
                slotData[i + 1][6] = units[i].swayPattern.handSize();
                if(units[i].unitType == 5)
                    slotData[i + 1][7] = units[i].worldX - GameBoard.camX - units[i].sprites.getSeqOffsetX(units[i].anim.getAnimIndex()) / 2;
                else
                    slotData[i + 1][7] = units[i].worldX - GameBoard.camX;
                slotData[i + 1][8] = units[i].worldY - GameBoard.camY;
                slotData[i + 1][9] = units[i].sprites.getSeqOffsetX(units[i].anim.getAnimIndex());
                slotData[i + 1][10] = units[i].sprites.getSeqOffsetY(units[i].anim.getAnimIndex());
                slotData[i + 1][11] = units[i].maxHealth;
                slotData[i + 1][13] = units[i].facing;
                slotData[i + 1][15] = units[i].unitType;
            }
        }

    }

    /**
     * Draws the top-left header: an icon and name chosen by isOwned, a health bar scaled to 500,
     * the two equipment icons, and slot 0's field 2 over field 3 as text. paint calls this after
     * drawSlot, so the unit boxes use headerHeight from the previous frame, which is 0 on the
     * first.
     */
    private void drawHeader()
    {
        int iconW = GameCanvas.imageWidths[43];
        int iconH = GameCanvas.imageHeights[43];
        int smallLine = GameCanvas.textRenderer.getLineHeight(7);
        int bigLine = GameCanvas.textRenderer.getLineHeight(0);
        headerHeight = smallLine + 19;
        int x = 4 + iconW / 8;
        graphics.setClip(x, 5 + bigLine / 2, iconW, iconH);
        if(isOwned)
        {
            graphics.drawImage(GameCanvas.images[44], x, 5 + bigLine / 2);
            GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[467], x, 5, 19);
        } else
        {
            graphics.drawImage(GameCanvas.images[43], x, 5 + bigLine / 2);
            GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[466], x, 5, 19);
        }
        // The bar starts after the width of strings[466] in both cases, so its position does not
        // depend on isOwned.
        int barX = x + GameCanvas.textRenderer.getTextWidth(7, GameCanvas.strings[466]);
        // 500 health fills all 48 px and 250 fills 24; the filled rectangle is drawn 1 px narrower
        // than the computed fill.
        int fill = scaleValue(slotData[0][0], 500, 48);
        graphics.setClip(barX, 5, 48, 13);
        graphics.setColor(0);
        graphics.fillRect(barX, 5, 48, 13);
        graphics.setColor(0xcccccc);
        graphics.fillRect(barX, 5, fill - 1, 12);
        graphics.setColor(0);
        graphics.drawRect(barX, 5, 48, 13);
        graphics.setColor(0xffffff);
        graphics.drawRect(barX + 1, 6, 45, 10);
        graphics.setColor(0);
        graphics.drawRect(barX + 2, 7, 43, 8);
        // Each equipped slot occupies a cell HUD_EQUIP_ICON_WIDTH[1] wide, with the frame for the
        // item's kind centred in it.
        for(int slot = 0; slot < 2; slot++)
        {
            if(equipSlots[slot] != -1 && (state != 9 || !selecting || slot != selectedSlot))
            {
                graphics.setClip(barX + (Constants.HUD_EQUIP_ICON_WIDTH[1] / 2 - Constants.HUD_EQUIP_ICON_WIDTH[0 + ItemDatabase.items[equipSlots[slot]].getKind()] / 2) + slot * Constants.HUD_EQUIP_ICON_WIDTH[1], 19 - (6 - smallLine / 2), Constants.HUD_EQUIP_ICON_WIDTH[0 + ItemDatabase.items[equipSlots[slot]].getKind()], 12);
                graphics.drawImage(GameCanvas.images[90], barX + (Constants.HUD_EQUIP_ICON_WIDTH[1] / 2 - Constants.HUD_EQUIP_ICON_WIDTH[0 + ItemDatabase.items[equipSlots[slot]].getKind()] / 2) + slot * Constants.HUD_EQUIP_ICON_WIDTH[1] - Constants.HUD_EQUIP_ICON_OFFSET[0 + ItemDatabase.items[equipSlots[slot]].getKind()], 19 - (6 - smallLine / 2));
            }
        }

        // Blinks the highlighted hand card in the chosen slot during the first half of each blink
        // cycle.
        if(state == 9 && selecting && blinkCounter < 4)
        {
            graphics.setClip(barX + (Constants.HUD_EQUIP_ICON_WIDTH[1] / 2 - Constants.HUD_EQUIP_ICON_WIDTH[0 + ItemDatabase.items[itemRefs[selectedItem].intValue()].getKind()] / 2) + selectedSlot * Constants.HUD_EQUIP_ICON_WIDTH[1], 19 - (6 - smallLine / 2), Constants.HUD_EQUIP_ICON_WIDTH[0 + ItemDatabase.items[itemRefs[selectedItem].intValue()].getKind()], 12);
            graphics.drawImage(GameCanvas.images[90], barX + (Constants.HUD_EQUIP_ICON_WIDTH[1] / 2 - Constants.HUD_EQUIP_ICON_WIDTH[0 + ItemDatabase.items[itemRefs[selectedItem].intValue()].getKind()] / 2) + selectedSlot * Constants.HUD_EQUIP_ICON_WIDTH[1] - Constants.HUD_EQUIP_ICON_OFFSET[0 + ItemDatabase.items[itemRefs[selectedItem].intValue()].getKind()], 19 - (6 - smallLine / 2));
        }

        graphics.setClip(barX, smallLine + 20, 48, smallLine);
        GameCanvas.textRenderer.drawText(graphics, 7, (new StringBuffer()).append(slotData[0][2]).append("/").append(slotData[0][3]).toString(), barX + 48, 19, 21);
    }

    /**
     * Places a 20 by 29 stat box beside a unit sprite and fills it with a health bar and three
     * icon-and-number rows. The rows show itemCount and the values passed as iconX and iconY,
     * which callers take from fields 4 and 5.
     */
    private void drawSlot(int x, int y, int width, int height, int hp, int maxHp, int itemCount, int iconX, int iconY, int flag, int index, int kind)
    {
        int boxY = y - (height / 2 - 14);
        int boxX;
        // Facing 8 puts the box left of the sprite at x - 25, falling back to x + 45 when that is
        // off the left edge, so x 10 gives -15 and then 55. Other facings put it right at x +
        // width/2 + 5, or left at x - 25 when the box would pass 240.
        if(kind != 5)
        {
            if(flag == 8)
            {
                if((boxX = x - 25) > 240)
                    boxX = x - 5;
                else
                if(boxX < 0)
                    boxX = x + 40 + 5;
                // In state 7 the player's box is pushed right of the card panel so the card does
                // not cover it.
                if(index == 0 && state == 7 && boxX <= panelWidth)
                    boxX = panelWidth + width / 2;
            } else
            if((boxX = x + width / 2 + 5) + 20 > 240)
                boxX = x - 20 - 5;
            else
            if(boxX + 20 < 0)
                boxX = 0;
        } else
        {
            // Kind 5 always goes to the right and one box height lower.
            boxX = x + width / 2 + 20 + 5;
            boxY += 29;
        }
        // Vertical clamp: a box crossing the bottom moves up one box height, and a box above the
        // top is pinned to 0.
        if(boxY + 29 > 348)
            boxY -= 29;
        else
        if(boxY < 0)
            boxY = 0;
        // The box is drawn only when part of it is on screen and its top is below the header.
        if(boxX + 20 + 5 >= 0 && boxX <= 240 && boxY + 29 + 5 >= 0 && boxY <= 348)
        {
            if(boxY > headerHeight)
            {
                // Health bar example: 30 of 60 health fills 10 of the 20 px.
                int fill = scaleValue(hp, maxHp, 20);
                graphics.setClip(boxX, boxY, 20, 29);
                graphics.setColor(0);
                graphics.fillRect(boxX, boxY, 20, 29);
                graphics.setColor(0xffffff);
                graphics.fillRect(boxX, boxY, fill, 5);
                graphics.setColor(0);
                graphics.drawRect(boxX, boxY, 19, 5);
                graphics.setClip(boxX + 1, boxY + 5 + 8 - 8, Constants.HUD_ICONS_WIDTHS[2], 8);
                graphics.drawImage(GameCanvas.images[45], boxX + 1 - Constants.HUD_ICONS_OFFSETS[2], boxY + 5 + 8 - 8);
                GameCanvas.textRenderer.spacing = 1;
                GameCanvas.textRenderer.drawText(graphics, 2, (new StringBuffer()).append("").append(itemCount).toString(), boxX + 20 - 1, boxY + 5 + 8, 69);
                graphics.setClip(boxX + 1, boxY + 5 + 16 - 8, Constants.HUD_ICONS_WIDTHS[3], 8);
                graphics.drawImage(GameCanvas.images[45], boxX + 1 - Constants.HUD_ICONS_OFFSETS[3], boxY + 5 + 16 - 8);
                GameCanvas.textRenderer.drawText(graphics, 2, (new StringBuffer()).append("").append(iconX).toString(), boxX + 20 - 1, boxY + 5 + 16, 69);
                graphics.setClip(boxX + 1, boxY + 5 + 24 - 8, Constants.HUD_ICONS_WIDTHS[4], 8);
                graphics.drawImage(GameCanvas.images[45], boxX + 1 - Constants.HUD_ICONS_OFFSETS[4], boxY + 5 + 24 - 8);
                GameCanvas.textRenderer.drawText(graphics, 2, (new StringBuffer()).append("").append(iconY).toString(), boxX + 20 - 1, boxY + 5 + 24, 69);
                GameCanvas.textRenderer.resetSpacing();
            }
        }
    }

    /**
     * Opens the main menu. It resets through closeMenu, loads GAMEBOARD_MENU_MAIN with labels from
     * index 46, and starts the slide at x -(5 + 1 + 138) = -144 with a step of 2*144/20 = 14, at
     * least 1. It clears all buttons so drawOptionList registers fresh ones.
     */
    public final void showMenu()
    {
        closeMenu();
        menuPadding = 5;
        slideStep = 2 * (menuPadding + 1 + 138) / 20;
        if(slideStep == 0)
            slideStep = 1;
        slideOffset = -(menuPadding + 1 + 138);
        animating = true;
        itemIds = null;
        optionValues = new int[Constants.GAMEBOARD_MENU_MAIN.length];
        for(int i = 0; i < Constants.GAMEBOARD_MENU_MAIN.length; i++)
            optionValues[i] = Constants.GAMEBOARD_MENU_MAIN[i];

        optionPositions = new int[Constants.GAMEBOARD_MENU_MAIN.length];
        // Labels are indexed by each code's distance from the first code, so codes {3, 4, 6} get
        // string indices {46, 47, 49}.
        for(int i = 0; i < Constants.GAMEBOARD_MENU_MAIN.length; i++)
            optionPositions[i] = 46 + (optionValues[i] - optionValues[0]);

        altOptionValues = null;
        altOptionPositions = null;
        subMenuOpen = false;
        showingMenu = true;
        focusState = 0;
        GameMidlet.midletCanvas.clearButtons();
    }

    /**
     * Resets the menu fields to the closed state, drops the arrays including itemIds, and asks
     * GraphicsWrapper to collect garbage.
     */
    public final void closeMenu()
    {
        slideOffset = 0;
        menuTop = 0;
        slideStep = 0;
        optionValues = null;
        altOptionValues = null;
        optionPositions = null;
        altOptionPositions = null;
        selectedIndex = 0;
        selectedSub = 0;
        focusState = -1;
        subMenuOpen = false;
        showingMenu = false;
        itemIds = null;
        GraphicsWrapper.collectGarbage();
    }

    /**
     * Draws a list panel at slideOffset and menuTop: a frame in the alpha colour 2 px around a
     * black body, one row per code sized from image 46, and labels with live on/off or difficulty
     * suffixes. The highlighted row is redrawn in font 5 with the cursor. It also registers row
     * buttons in states 15 and 7.
     */
    private void drawOptionList(int selected, int values[], int labels[], boolean subOpen)
    {
        if(values != null)
        {
            int rowH = GameCanvas.imageHeights[46];
            int cursorW = GameCanvas.imageWidths[46] / 2;
            int lineH = GameCanvas.textRenderer.getLineHeight(4);
            int longest = 0;
            int longestIndex = 0;
            // Width follows the longest label by character count, with ties going to the later
            // row, measured with '__' appended as a margin.
            int listH = (values != null ? values.length : 1) * rowH;
            for(int n = 0; n < labels.length; n++)
                if(GameCanvas.strings[labels[n]].length() >= longest)
                {
                    longestIndex = n;
                    longest = GameCanvas.strings[labels[n]].length();
                }

            int textW = GameCanvas.textRenderer.getTextWidth(5, (new StringBuffer()).append(GameCanvas.strings[labels[longestIndex]]).append("__").toString());
            int listW = menuPadding + 1 + 6 + cursorW + textW;
            graphics.setColor(alpha);
            graphics.setClip(slideOffset, menuTop - 2, listW + 2, listH + 4);
            graphics.fillRect(slideOffset, menuTop - 2, listW + 2, listH + 4);
            graphics.setColor(alpha);
            graphics.setColor(0);
            graphics.setClip(slideOffset + menuPadding, menuTop, listW - menuPadding, listH);
            graphics.fillRect(slideOffset + menuPadding, menuTop, listW - menuPadding, listH);
            if(values != null)
            {
                // In state 7 a change in row count, and in any state a change in whether a submenu
                // is open, removes buttons 21 to 70 so hit areas from the previous layout cannot
                // fire.
                if(values.length != lastCount && state == 7)
                {
                    for(int b = 21; b < 46; b++)
                        GameMidlet.midletCanvas.removeButton(b);

                    for(int b = 46; b < 71; b++)
                        GameMidlet.midletCanvas.removeButton(b);

                    lastCount = values.length;
                }
                if(subOpen != isConfirm)
                {
                    isConfirm = subOpen;
                    for(int b = 21; b < 46; b++)
                        GameMidlet.midletCanvas.removeButton(b);

                    for(int b = 46; b < 71; b++)
                        GameMidlet.midletCanvas.removeButton(b);

                }
                for(int n = 0; n < values.length; n++)
                {
                    String s = GameCanvas.strings[labels[n]].toUpperCase();
                    // Codes 7, 6 and 8 append strings[1] or strings[2] depending on the effects,
                    // music and vibration switches. Code 4 appends the difficulty number.
                    if(values[n] == 7)
                        if(SoundPlayer.effectsOn)
                            s = (new StringBuffer()).append(GameCanvas.strings[labels[n]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s = (new StringBuffer()).append(GameCanvas.strings[labels[n]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[n] == 6)
                        if(SoundPlayer.musicOn)
                            s = (new StringBuffer()).append(GameCanvas.strings[labels[n]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s = (new StringBuffer()).append(GameCanvas.strings[labels[n]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[n] == 8)
                        if(GameCanvas.vibrationOn)
                            s = (new StringBuffer()).append(GameCanvas.strings[labels[n]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s = (new StringBuffer()).append(GameCanvas.strings[labels[n]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[n] == 4)
                        s = (new StringBuffer()).append(GameCanvas.strings[labels[n]].toUpperCase()).append(" ").append(GameCanvas.difficultyLevel).toString();
                    GameCanvas.textRenderer.drawText(graphics, 6, s, slideOffset + menuPadding + 1 + cursorW + 3, menuTop + rowH * n + (rowH / 2 - lineH / 2), 19);
                    // The arrow buttons sit 30 px above the card-bar row.
                    int buttonY = 348 - rowHeight;
                    buttonY -= 30;
                    int leftX = Constants.HUD_ARROW_BUTTONS_WIDTHS[2] / 2;
                    GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
                    GameMidlet.midletCanvas.addButtonFromCodes(altRect);
                    // In state 7, a full-screen button and the locked arrow buttons 4 and 5 are
                    // registered for each row.
                    if(state == 7)
                    {
                        GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 8);
                        GameMidlet.midletCanvas.addButton(leftX - (30 - Constants.HUD_ARROW_BUTTONS_WIDTHS[2]) / 2 - 15, buttonY - 1, 50, 40, 4, 4);
                        int rightX = 240 - Constants.HUD_ARROW_BUTTONS_WIDTHS[3] - Constants.HUD_ARROW_BUTTONS_WIDTHS[3] / 2;
                        GameMidlet.midletCanvas.addButton(rightX - (30 - Constants.HUD_ARROW_BUTTONS_WIDTHS[2]) / 2 - 15, buttonY - 1, 50, 40, 5, 5);
                        if(GameMidlet.midletCanvas.getButton(4) != null)
                            GameMidlet.midletCanvas.getButton(4).lock(true);
                        if(GameMidlet.midletCanvas.getButton(5) != null)
                            GameMidlet.midletCanvas.getButton(5).lock(true);
                    }
                    // While no submenu is open, each row gets a button with codes n + 26 and n +
                    // 21.
                    if(!subOpen && (state == 15 || state == 7))
                    {
                        GameMidlet.midletCanvas.addButton(slideOffset + menuPadding, menuTop + rowH * n, listW - menuPadding, rowH + 1, n + 26, n + 21);
                        if(state == 15)
                            GameMidlet.midletCanvas.getButton(n + 21).setLeft(slideOffset + menuPadding);
                    }
                }

                // Highlight: the selected row is redrawn in font 5 over black, with the left strip
                // in the frame colour.
                if(selected < values.length)
                {
                    String s1 = GameCanvas.strings[labels[selected]].toUpperCase();
                    if(values[selected] == 7)
                        if(SoundPlayer.effectsOn)
                            s1 = (new StringBuffer()).append(GameCanvas.strings[labels[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s1 = (new StringBuffer()).append(GameCanvas.strings[labels[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[selected] == 6)
                        if(SoundPlayer.musicOn)
                            s1 = (new StringBuffer()).append(GameCanvas.strings[labels[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s1 = (new StringBuffer()).append(GameCanvas.strings[labels[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[selected] == 8)
                        if(GameCanvas.vibrationOn)
                            s1 = (new StringBuffer()).append(GameCanvas.strings[labels[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s1 = (new StringBuffer()).append(GameCanvas.strings[labels[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[selected] == 4)
                        s1 = (new StringBuffer()).append(GameCanvas.strings[labels[selected]].toUpperCase()).append(" ").append(GameCanvas.difficultyLevel).toString();
                    graphics.setColor(alpha);
                    graphics.setClip(slideOffset, menuTop + rowH * selected, menuPadding, rowH);
                    graphics.fillRect(slideOffset, menuTop + rowH * selected, menuPadding, rowH);
                    graphics.setColor(0);
                    graphics.setClip(slideOffset + menuPadding, menuTop + rowH * selected, textW, rowH);
                    graphics.fillRect(slideOffset + menuPadding, menuTop + rowH * selected, textW, rowH);
                    GameCanvas.textRenderer.drawText(graphics, 5, s1, slideOffset + menuPadding + 1 + cursorW + 3, menuTop + rowH * selected + (rowH / 2 - lineH / 2), 19);
                    // A pending blink on the canvas is consumed once and turned into a
                    // keyPressed(-7) call.
                    if(GameMidlet.midletCanvas.blinking && !subOpen)
                    {
                        GameMidlet.midletCanvas.blinking = false;
                        GameMidlet.midletCanvas.keyPressed(-7);
                    }
                    // The cursor frame is hidden while the submenu has focus.
                    if(!subOpen)
                    {
                        graphics.setClip(slideOffset + menuPadding + 1, menuTop + rowH * selected, cursorW, rowH);
                        graphics.drawImage(GameCanvas.images[46], slideOffset + menuPadding + 1, menuTop + rowH * selected);
                    }
                }
            }
        }
    }

    /**
     * Draws the submenu panel rowOffset rows below menuTop, indented by the cursor width. Labels
     * come from altOptionPositions, widths are measured with '_OFF' appended, and row buttons use
     * codes n + 51 and n + 46. Only the three switch codes get suffixes here.
     */
    private void drawAltOptionList(int selected, int values[], int rowOffset)
    {
        if(values != null)
        {
            int rowH = GameCanvas.imageHeights[46];
            int cursorW = GameCanvas.imageWidths[46] / 2;
            int lineH = GameCanvas.textRenderer.getLineHeight(4);
            // With a row height of 20 and rowOffset 2, the submenu starts 40 px below menuTop.
            int offsetY = rowH * rowOffset;
            int longest = 0;
            int longestIndex = 0;
            int listH = (values != null ? values.length : 1) * rowH;
            for(int n = 0; n < altOptionPositions.length; n++)
                if(GameCanvas.strings[altOptionPositions[n]].length() >= longest)
                {
                    longestIndex = n;
                    longest = GameCanvas.strings[altOptionPositions[n]].length();
                }

            int textW = GameCanvas.textRenderer.getTextWidth(5, (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[longestIndex]]).append("_OFF").toString());
            int listW = menuPadding + 1 + 6 + cursorW + textW;
            graphics.setColor(alpha);
            graphics.setClip(slideOffset + cursorW, menuTop + offsetY - 2, listW + 2, listH + 4);
            graphics.fillRect(slideOffset + cursorW, menuTop + offsetY - 2, listW + 2, listH + 4);
            graphics.setColor(0);
            graphics.setClip(slideOffset + menuPadding + (cursorW - 1), menuTop + offsetY, listW - menuPadding, listH);
            graphics.fillRect(slideOffset + menuPadding, menuTop + offsetY, listW - menuPadding + (cursorW - 1), listH);
            if(values != null)
            {
                for(int n = 0; n < values.length; n++)
                {
                    String s = GameCanvas.strings[altOptionPositions[n]].toUpperCase();
                    if(values[n] == 7)
                        if(SoundPlayer.effectsOn)
                            s = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[n]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[n]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[n] == 6)
                        if(SoundPlayer.musicOn)
                            s = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[n]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[n]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[n] == 8)
                        if(GameCanvas.vibrationOn)
                            s = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[n]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[n]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    GameCanvas.textRenderer.drawText(graphics, 6, s, slideOffset + menuPadding + 1 + 2 * (cursorW - 1) + 3, menuTop + rowH * n + offsetY + (rowH / 2 - lineH / 2), 19);
                    if(state == 15 || state == 7)
                        GameMidlet.midletCanvas.addButton(slideOffset + menuPadding + cursorW - 1, menuTop + rowH * n + offsetY, listW - menuPadding, rowH + 1, n + 51, n + 46);
                }

                if(selected < values.length)
                {
                    String s1 = GameCanvas.strings[altOptionPositions[selected]].toUpperCase();
                    graphics.setClip(slideOffset + menuPadding + 1 + cursorW - 1, menuTop + rowH * selected + offsetY, cursorW, rowH);
                    graphics.drawImage(GameCanvas.images[46], slideOffset + menuPadding + 1 + cursorW - 1, menuTop + rowH * selected + offsetY);
                    if(values[selected] == 7)
                        if(SoundPlayer.effectsOn)
                            s1 = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s1 = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[selected] == 6)
                        if(SoundPlayer.musicOn)
                            s1 = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s1 = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    if(values[selected] == 8)
                        if(GameCanvas.vibrationOn)
                            s1 = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[1].toUpperCase()).toString();
                        else
                            s1 = (new StringBuffer()).append(GameCanvas.strings[altOptionPositions[selected]].toUpperCase()).append(" ").append(GameCanvas.strings[2].toUpperCase()).toString();
                    GameCanvas.textRenderer.drawText(graphics, 5, s1, slideOffset + menuPadding + 1 + 2 * (cursorW - 1) + 3, menuTop + rowH * selected + offsetY + (rowH / 2 - lineH / 2), 19);
                }
                // Any pending canvas blink is consumed here as a keyPressed(-7) call.
                if(GameMidlet.midletCanvas.blinking)
                {
                    GameMidlet.midletCanvas.blinking = false;
                    GameMidlet.midletCanvas.keyPressed(-7);
                }
            }
        }
    }

    /**
     * Draws a blinking bar at x 100, 80 px wide, with a fill of percent*79/100 px, so 50% gives
     * 39. The fill colour alternates every 4 frames, with strings[491] under the left end and the
     * percentage under the right end.
     */
    public final void drawProgressBar(int percent)
    {
        graphics.setClip(100, 5, 80, 13);
        graphics.setColor(0xff0000);
        graphics.fillRect(100, 5, 80, 13);
        graphics.setColor(0);
        graphics.fillRect(100, 5, 80, 13);
        if(blinkCounter < 4)
            graphics.setColor(0xff0000);
        else
            graphics.setColor(11480367);
        graphics.fillRect(100, 5, (percent * 79) / 100, 12);
        graphics.setColor(0);
        graphics.drawRect(100, 5, 80, 13);
        graphics.setColor(0xffffff);
        graphics.drawRect(101, 6, 77, 10);
        graphics.setColor(0);
        graphics.drawRect(102, 7, 75, 8);
        GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[491], 100, 19, 3);
        GameCanvas.textRenderer.drawText(graphics, 7, (new StringBuffer()).append(percent).append("%").toString(), 180, 19, 5);
    }

    /**
     * Starts the header blink of the chosen equip slot, which is used only in state 9.
     */
    public final void startSelecting()
    {
        selecting = true;
    }

    public final void stopSelecting()
    {
        selecting = false;
    }

    /**
     * Stores the stats-page values, copies the skill ids into a new array so later changes by the
     * caller do not show, and restarts skill scrolling. Null ids clear the list.
     */
    public final void setStats(int i, int j, int k, int l, int i1, int j1, int k1, int ids[])
    {
        attack = i;
        defense = j;
        agility = k;
        vitality = l;
        spirit = i1;
        currentHp = j1;
        maxHp = k1;
        skillScroll = 0;
        if(ids != null)
        {
            skillIds = new int[ids.length];
            for(int n = 0; n < ids.length; n++)
                skillIds[n] = ids[n];

            return;
        }
        skillIds = null;
    }

    /**
     * Zeroes the stats and drops the skill list. The list stays empty until setStats is called
     * again.
     */
    public final void clearStats()
    {
        attack = 0;
        defense = 0;
        agility = 0;
        vitality = 0;
        spirit = 0;
        currentHp = 0;
        maxHp = 0;
        skillIds = null;
        skillScroll = 0;
    }

    /**
     * Moves the skill window down one, clamped so the last nine stay visible: 12 skills allow
     * offsets 0 to 3. It needs setStats with skills first, and nine or fewer skills do not scroll.
     */
    public final void scrollSkillsDown()
    {
        if(skillIds.length > 9)
        {
            skillScroll++;
            if(skillScroll + 9 > skillIds.length)
                skillScroll = skillIds.length - 9;
        }
    }

    /**
     * Moves the skill window up one, clamped at 0. Like scrolling down, it needs a skill list and
     * does nothing for nine or fewer skills.
     */
    public final void scrollSkillsUp()
    {
        if(skillIds.length > 9)
        {
            skillScroll--;
            if(skillScroll < 0)
                skillScroll = 0;
        }
    }

    /**
     * Draws a full-screen page: a header band 40 px high, six label/value rows at y 60 to 160, the
     * skill count at 180, then up to nine skill names starting at y 200, one line apart. y follows
     * the rows so that it reaches 200 where the skill list begins.
     */
    private void drawStatsPanel()
    {
        GameCanvas.textRenderer.spacing = 1;
        int lineH = GameCanvas.textRenderer.getLineHeight(5);
        int y = 0;
        graphics.setClip(0, 0, 240, 348);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 348);
        graphics.setClip(0, 0, 240, 40);
        graphics.setColor(255);
        graphics.fillRect(0, 0, 240, 40);
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[529], 20, 20, 35);
        y += 60;
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[530], 20, 60, 19);
        GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append("").append(attack).toString(), 220, 60, 21);
        y += 20;
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[531], 20, 80, 19);
        GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append("").append(defense).toString(), 220, 80, 21);
        y += 20;
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[532], 20, 100, 19);
        GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append("").append(agility).toString(), 220, 100, 21);
        y += 20;
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[533], 20, 120, 19);
        GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append("").append(vitality).toString(), 220, 120, 21);
        y += 20;
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[534], 20, 140, 19);
        GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append("").append(spirit).toString(), 220, 140, 21);
        y += 20;
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[555], 20, 160, 19);
        GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append(currentHp).append("/").append(maxHp).toString(), 220, 160, 21);
        y += 20;
        int count;
        if(skillIds != null)
            count = skillIds.length;
        else
            count = 0;
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[546], 20, 180, 19);
        GameCanvas.textRenderer.drawText(graphics, 5, (new StringBuffer()).append("").append(count).toString(), 220, 180, 21);
        y += 20;
        graphics.setClip(0, 0, 240, 348);
        if(skillIds != null)
        {
            int end;
            // With more than nine skills, only skillScroll to skillScroll + 8 are shown, with an
            // up triangle at y 200 when scrolled and a down triangle under the last name while
            // more follow.
            if((end = skillIds.length) > 9)
            {
                end = skillScroll + 9;
                if(skillScroll > 0)
                {
                    graphics.setColor(0xffffff);
                    for(int n = 1; n <= 5; n++)
                        graphics.fillRect(225 - n - 1, 200 + (n - 1), n * 2 - 1, 1);

                }
            }
            for(int n = skillScroll; n < end; n++)
            {
                GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[ItemDatabase.items[skillIds[n]].getNameKey()].toUpperCase(), 120, y, 25);
                y += lineH;
            }

            if(skillIds.length > 9 && skillScroll + 9 < skillIds.length)
            {
                graphics.setColor(0xffffff);
                for(int n = 1; n <= 5; n++)
                    graphics.fillRect(225 - n - 1, y - (n - 1), n * 2 - 1, 1);

            }
        }
        GameCanvas.textRenderer.resetSpacing();
    }

    /**
     * Applies one key press to a list and returns the new index; a locked list comes back
     * unchanged. Bit 1 moves to the previous row and bit 4 to the next, both wrapping, so index 0
     * goes to the last row. Bits 0x10 or 0x200 activate the code at the index; otherwise bit 0x100
     * backs out. Each handled press clears keyBits so a second call in the same frame cannot act
     * on it again.
     */
    private int handleInput(int index, int values[], boolean locked)
    {
        if(!locked)
        {
            if((GameCanvas.keyBits & 1) != 0)
            {
                if(--index < 0)
                    index = values.length - 1;
                GameCanvas.clearKeyBits();
            } else
            if((GameCanvas.keyBits & 4) != 0)
            {
                index++;
                if(index > values.length - 1)
                    index = 0;
                GameCanvas.clearKeyBits();
            } else
            if((GameCanvas.keyBits & 0x10) == 0 && (GameCanvas.keyBits & 0x200) == 0)
            {
                if((GameCanvas.keyBits & 0x100) != 0)
                {
                    // Backing out of a submenu reloads the pause list (labels from 47) in state 16
                    // or the main list (labels from 46), drops the submenu and returns index 0.
                    if(focusState != 0)
                    {
                        subMenuOpen = false;
                        if(state == 16)
                            setOptionValues(Constants.GAMEBOARD_MENU_PAUSE, 47, subMenuOpen);
                        else
                            setOptionValues(Constants.GAMEBOARD_MENU_MAIN, 46, subMenuOpen);
                        altOptionValues = null;
                        altOptionPositions = null;
                        selectedSub = 0;
                        index = 0;
                        focusState = 0;
                    } else
                    {
                        subMenuOpen = false;
                    }
                    GameCanvas.clearKeyBits();
                }
            } else
            {
                switch(values[index])
                {
                // Code 3 opens the options submenu with labels from 54 and gives it focus.
                case 3:
                    focusState = 3;
                    subMenuOpen = true;
                    setOptionValues(Constants.GAMEBOARD_MENU_OPTIONS_MENU, 54, subMenuOpen);
                    break;

                case 4:
                    // Difficulty cycles 1, 2, 3, 1.
                    if(++GameCanvas.difficultyLevel > 3)
                        GameCanvas.difficultyLevel = 1;
                    break;

                case 6:
                    GameCanvas.soundPlayer.toggleMusic();
                    break;

                case 7:
                    GameCanvas.soundPlayer.toggleEffects();
                    if(SoundPlayer.effectsOn)
                        GameCanvas.soundPlayer.play(0, 13, 0);
                    break;

                case 8:
                    GameCanvas.toggleVibration();
                    if(GameCanvas.vibrationOn)
                        GameCanvas.vibrate(200);
                    break;

                default:
                    break;
                }
                GameCanvas.clearKeyBits();
            }
        }
        return index;
    }

    /**
     * Copies ids into the main or submenu arrays, and sets each label index to base plus that
     * code's distance from the first code.
     */
    private static void setOptionValues(int ids[], int base, boolean alt)
    {
        if(alt)
        {
            altOptionValues = new int[ids.length];
            for(int j = 0; j < ids.length; j++)
                altOptionValues[j] = ids[j];

            altOptionPositions = new int[ids.length];
            for(int j = 0; j < ids.length; j++)
                altOptionPositions[j] = base + (altOptionValues[j] - altOptionValues[0]);

            return;
        }
        optionValues = new int[ids.length];
        for(int j = 0; j < ids.length; j++)
            optionValues[j] = ids[j];

        optionPositions = new int[ids.length];
        for(int j = 0; j < ids.length; j++)
            optionPositions[j] = base + (optionValues[j] - optionValues[0]);

    }

    /**
     * Runs input for the current list and returns its highlighted code; the main list is locked
     * while a submenu is open. If code 3 opens the submenu in this call, the submenu input then
     * finds the key bits already cleared and returns its first code. If back closes the submenu,
     * altOptionValues is null and 0 is returned.
     */
    public final int getSelectedValue()
    {
        selectedIndex = handleInput(selectedIndex, optionValues, subMenuOpen);
        if(subMenuOpen)
        {
            selectedSub = handleInput(selectedSub, altOptionValues, false);
            if(altOptionValues != null)
                return altOptionValues[selectedSub];
            else
                return 0;
        } else
        {
            return optionValues[selectedIndex];
        }
    }

    /**
     * Caches image sizes for the card bar: the card icon from image 52, the slot icon width from
     * 60, the carousel tile from 73, and the card panel from 68.
     */
    public final void loadLayout()
    {
        cardIconWidth = GameCanvas.imageWidths[52];
        cardIconHeight = GameCanvas.imageHeights[52];
        slotIconWidth = GameCanvas.imageWidths[60];
        iconSize = GameCanvas.imageWidths[73];
        panelWidth = GameCanvas.imageWidths[68];
        rowHeight = GameCanvas.imageHeights[73];
        lineHeight = GameCanvas.imageHeights[68];
    }

    /**
     * Runs list input over the card action codes and returns the highlighted one; bits 2 or 8
     * reset the highlight to the first action. It needs itemIds to be set, which hasItems reports.
     */
    public final int nextItemId()
    {
        selectedIndex = handleInput(selectedIndex, itemIds, false);
        if((GameCanvas.keyBits & 2) != 0 || (GameCanvas.keyBits & 8) != 0)
            selectedIndex = 0;
        return itemIds[selectedIndex];
    }

    /**
     * True once openItemMenu has found an action list. closeMenu and showMenu reset it, and
     * because itemIds is static, every instance sees the same answer.
     */
    public static boolean hasItems()
    {
        return itemIds != null;
    }

    /**
     * Chooses the card's action list by kind. Kinds 0 and 2 use CARD_USE_MOVE and CARD_USE; kinds
     * 1 and 3 switch to CARD_EQUIP_MOVE for effect type 2; kind 4 with subtype 0 gets CARD_MOVE.
     * Any other kind leaves itemIds null after closeMenu.
     */
    public final void openItemMenu(int id)
    {
        closeMenu();
        switch(ItemDatabase.items[id].getKind())
        {
        case 0:
            setItemList(Constants.CARD_USE_MOVE, 57);
            break;

        case 1:
            if(ItemDatabase.items[id].getEffectType() == 2)
                setItemList(Constants.CARD_EQUIP_MOVE, 57);
            else
                setItemList(Constants.CARD_USE_MOVE, 57);
            break;

        case 3:
            if(ItemDatabase.items[id].getEffectType() == 2)
                setItemList(Constants.CARD_EQUIP_MOVE, 57);
            else
                setItemList(Constants.CARD_USE_MOVE, 57);
            break;

        case 2:
            setItemList(Constants.CARD_USE, 57);
            break;

        case 4:
            if(ItemDatabase.items[id].getSubType() == 0)
                setItemList(Constants.CARD_MOVE, 57);
            else
                setItemList(Constants.CARD_USE_MOVE, 57);
            break;

        default:
            break;
        }
    }

    /**
     * Copies the codes and sets each label index to 57 plus the code.
     */
    private static void setItemList(int ids[], int base)
    {
        itemIds = new int[ids.length];
        for(int j = 0; j < ids.length; j++)
            itemIds[j] = ids[j];

        itemPositions = new int[ids.length];
        for(int k = 0; k < ids.length; k++)
            itemPositions[k] = 57 + ids[k];

    }

    /**
     * Draws the card bar in one of three phases per frame. The card slides in while scrollingUp is
     * set and scrollAccum is below 0, and slides out while idle and scrollAccum is above
     * -panelWidth. When the bar is not idle, the full bar is drawn with arrows, the card at x 0
     * and the action list above it. Each phase lays out the carousel first.
     */
    private void drawItemList()
    {
        if(itemRefs == null || selectedItem == -1)
            return;
        int buttonY = 348 - rowHeight;
        buttonY -= 30;
        // Idle frames add the default buttons and a full-screen button with code 8.
        if(isIdle && state != 22)
        {
            GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
            GameMidlet.midletCanvas.addButtonFromCodes(altRect);
            GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 8);
        }
        // With panelWidth 100 and a step of 10, the card moves from -100 to 0 in ten frames, and
        // then this phase ends.
        if(scrollAccum < 0 && scrollingUp)
        {
            layoutItems(itemRefs);
            int id = itemRefs[selectedItem].intValue();
            drawItemCard(id, scrollAccum += scrollStepSize, 348 - lineHeight - rowHeight - 35);
            return;
        }
        if(scrollAccum > -panelWidth && isIdle)
        {
            layoutItems(itemRefs);
            int id = itemRefs[selectedItem].intValue();
            drawItemCard(id, scrollAccum -= scrollStepSize, 348 - lineHeight - rowHeight - 35);
            return;
        }
        if(!isIdle)
        {
            layoutItems(itemRefs);
            int leftX = Constants.HUD_ARROW_BUTTONS_WIDTHS[2] / 2;
            // Arrow frames 6 and 7 replace the normal frames on the side the carousel is sliding
            // toward.
            if(animating && slideIn)
            {
                graphics.setClip(leftX, buttonY, Constants.HUD_ARROW_BUTTONS_WIDTHS[6], 28);
                graphics.drawImage(GameCanvas.images[47], leftX - Constants.HUD_ARROW_BUTTONS_OFFSETS[6], buttonY);
            } else
            {
                graphics.setClip(leftX, buttonY, Constants.HUD_ARROW_BUTTONS_WIDTHS[2], 28);
                graphics.drawImage(GameCanvas.images[47], leftX - Constants.HUD_ARROW_BUTTONS_OFFSETS[2], buttonY);
            }
            int rightX = 240 - Constants.HUD_ARROW_BUTTONS_WIDTHS[3] - Constants.HUD_ARROW_BUTTONS_WIDTHS[3] / 2;
            if(animating && slideOut)
            {
                graphics.setClip(rightX, buttonY, Constants.HUD_ARROW_BUTTONS_WIDTHS[7], 28);
                graphics.drawImage(GameCanvas.images[47], rightX - Constants.HUD_ARROW_BUTTONS_OFFSETS[7], buttonY);
            } else
            {
                graphics.setClip(rightX, buttonY, Constants.HUD_ARROW_BUTTONS_WIDTHS[3], 28);
                graphics.drawImage(GameCanvas.images[47], rightX - Constants.HUD_ARROW_BUTTONS_OFFSETS[3], buttonY);
            }
            int id = itemRefs[selectedItem].intValue();
            drawItemCard(id, 0, 348 - lineHeight - rowHeight - 35);
            // The action list is placed right of the card with its bottom 4 px above the bar, and
            // framed in a colour chosen by card kind.
            slideOffset = panelWidth + 2;
            menuTop = 348 - rowHeight - 35 - (itemIds != null ? itemIds.length * GameCanvas.imageHeights[46] : 1) - 4;
            menuPadding = 2;
            switch(ItemDatabase.items[itemRefs[selectedItem].intValue()].getKind())
            {
            case 0:
                alpha = 16716947;
                break;

            case 1:
                alpha = 4312599;
                break;

            case 2:
                alpha = 16743936;
                break;

            case 3:
                alpha = 255;
                break;

            case 4:
                alpha = 0x444444;
                break;

            default:
                break;
            }
            GameCanvas.textRenderer.spacing = 2;
            if(keyHeld)
                drawOptionList(selectedIndex, itemIds, itemPositions, false);
            GameCanvas.textRenderer.resetSpacing();
        }
        // Reaching the end marks the bar as not idle and clears the phase flags. The early returns
        // above skip this while a card slide is still running.
        isIdle = false;
        scrollBackDown = false;
        scrollingUp = false;
        scrollBackUp = false;
    }

    /**
     * Starts opening the bar. When slot 0's field 2 is positive, the card slides in over steps of
     * panelWidth/10, and tiles rise from rowHeight - 2 by rowHeight/40 per tile, at least 1. In
     * every case the pad panel moves to 348 - rowHeight - 72 and scrolls up in steps of (rowHeight
     * - 2)/10, at least 1; rowHeight 40 gives a step of 3.
     */
    public final void openItemBar()
    {
        if(slotData[0][2] > 0)
        {
            scrollAccum = -panelWidth;
            scrollStepSize = panelWidth / 10;
            if(scrollStepSize == 0)
                scrollStepSize = 1;
            targetOffset = rowHeight - 2;
            scrollSpeed = rowHeight / 40;
            if(scrollSpeed == 0)
                scrollSpeed = 1;
            animating = true;
            scrollingUp = true;
            isIdle = false;
        }
        scrollStep = (rowHeight - 2) / 10;
        panelY = 348 - rowHeight - 28 - 44;
        if(scrollStep == 0)
            scrollStep = 1;
        scrollBackUp = true;
        scrollBackDown = false;
    }

    /**
     * Reverses openItemBar: the card slides from 0 to -panelWidth, tiles sink from 0, and the bar
     * becomes idle. The pad panel restarts from 270 and moves down.
     */
    public final void closeItemBar()
    {
        if(slotData[0][2] > 0)
        {
            scrollAccum = 0;
            scrollStepSize = panelWidth / 10;
            if(scrollStepSize == 0)
                scrollStepSize = 1;
            targetOffset = 0;
            scrollSpeed = rowHeight / 40;
            if(scrollSpeed == 0)
                scrollSpeed = 1;
            animating = true;
            isIdle = true;
            scrollingUp = false;
        }
        scrollStep = (rowHeight - 2) / 10;
        panelY = 270;
        if(scrollStep == 0)
            scrollStep = 1;
        scrollBackDown = true;
        scrollBackUp = false;
    }

    /**
     * Draws the large card: background and icon by kind, with separate icons for kind 3 subtypes
     * 4, 12 and 11. It adds the effect-type title from strings[57 + type], the value at the top
     * right, the name, and one help line. Kinds outside 0 to 4 leave both images null.
     */
    private void drawItemCard(int id, int x, int y)
    {
        Image background = null;
        Image icon = null;
        switch(ItemDatabase.items[id].getKind())
        {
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
            if(ItemDatabase.items[id].getSubType() == 4)
                icon = GameCanvas.images[53];
            else
            if(ItemDatabase.items[id].getSubType() == 12)
                icon = GameCanvas.images[54];
            else
            if(ItemDatabase.items[id].getSubType() == 11)
                icon = GameCanvas.images[55];
            else
                icon = GameCanvas.images[50];
            background = GameCanvas.images[65];
            break;

        case 4:
            icon = GameCanvas.images[49];
            background = GameCanvas.images[64];
            break;

        default:
            break;
        }
        GameCanvas.textRenderer.spacing = 1;
        int lineH = GameCanvas.textRenderer.getLineHeight(0);
        graphics.setClip(x, y, panelWidth, lineHeight);
        graphics.drawImage(background, x, y);
        graphics.drawImage(icon, x + (panelWidth / 2 - cardIconWidth / 2) - 1, y + (lineHeight - cardIconHeight) / 7 + 1);
        GameCanvas.textRenderer.spacing = 0;
        GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[57 + ItemDatabase.items[id].getEffectType()].toUpperCase());
        GameCanvas.textRenderer.drawText(graphics, 0, GameCanvas.strings[57 + ItemDatabase.items[id].getEffectType()].toUpperCase(), x + ((panelWidth - 2) / 2 - cardIconWidth / 2), y + (lineHeight - cardIconHeight) / 7 + 1, 19);
        GameCanvas.textRenderer.getTextWidth(0, (new StringBuffer()).append("").append(ItemDatabase.items[id].getValue()).toString());
        GameCanvas.textRenderer.drawText(graphics, 8, (new StringBuffer()).append("").append(ItemDatabase.items[id].getValue()).toString(), x + (panelWidth / 2 - cardIconWidth / 2) - 2 + cardIconWidth - 1, y + lineHeight / 3 + 4 - 1, 37);
        GameCanvas.textRenderer.getTextWidth(0, GameCanvas.strings[ItemDatabase.items[id].getNameKey()]);
        String s;
        // Names longer than 11 characters are cut to 11 and end with '.', so a 14-letter name
        // shows its first 11 letters and a dot.
        if((s = GameCanvas.strings[ItemDatabase.items[id].getNameKey()]).length() > 1)
            s = (new StringBuffer()).append(GameCanvas.strings[ItemDatabase.items[id].getNameKey()].substring(0, GameCanvas.strings[ItemDatabase.items[id].getNameKey()].length() > 11 ? 11 : GameCanvas.strings[ItemDatabase.items[id].getNameKey()].length())).append(GameCanvas.strings[ItemDatabase.items[id].getNameKey()].length() > 11 ? "." : "").toString();
        GameCanvas.textRenderer.drawText(graphics, 0, s, x + panelWidth / 2, y + lineHeight / 2 + lineH / 2, 41);
        GameCanvas.textRenderer.spacing = 1;
        // After 2 s the next help line is shown, wrapping to the first, and the timer restarts.
        // With a single line, only the flag is cleared.
        if(timeoutFlag)
        {
            if(helpLines.length > 1)
            {
                lineIndex++;
                if(lineIndex > helpLines.length - 1)
                    lineIndex = 0;
                idleStartTime = 0L;
            }
            timeoutFlag = false;
        }
        GameCanvas.textRenderer.drawText(graphics, 4, helpLines[lineIndex], x + 5, y + lineHeight / 2 + lineH + 1, panelWidth - 10 - 2, 19);
        GameCanvas.textRenderer.resetSpacing();
    }

    /**
     * Draws a small carousel tile 15 px above y. The background and centred icon are chosen by
     * kind as in drawItemCard, but from images 56 to 73.
     */
    private void drawItemIcon(int id, int x, int y)
    {
        y -= 15;
        Image background = null;
        Image icon = null;
        switch(ItemDatabase.items[id].getKind())
        {
        case 0:
            icon = GameCanvas.images[60];
            background = GameCanvas.images[73];
            break;

        case 1:
            icon = GameCanvas.images[56];
            background = GameCanvas.images[71];
            break;

        case 2:
            icon = GameCanvas.images[59];
            background = GameCanvas.images[72];
            break;

        case 3:
            if(ItemDatabase.items[id].getSubType() == 4)
                icon = GameCanvas.images[61];
            else
            if(ItemDatabase.items[id].getSubType() == 12)
                icon = GameCanvas.images[62];
            else
            if(ItemDatabase.items[id].getSubType() == 11)
                icon = GameCanvas.images[63];
            else
                icon = GameCanvas.images[58];
            background = GameCanvas.images[70];
            break;

        case 4:
            icon = GameCanvas.images[57];
            background = GameCanvas.images[69];
            break;

        default:
            break;
        }
        graphics.setClip(x, y, iconSize, rowHeight);
        graphics.drawImage(background, x, y);
        graphics.drawImage(icon, x + (iconSize / 2 - slotIconWidth / 2), y + 3);
    }

    /**
     * Lays out the hand as a row of up to six tiles across 240 px along an arch, and advances a
     * slide by one step per call. The highlighted card lands on position 2, the highest point, and
     * each position's case sets the start and end heights of the tile moving along the arch.
     * Positions are n + shift: shift 0 for six cards, 1 for three to five or more than six, and 2
     * for one or two.
     */
    private void layoutItems(Integer items[])
    {
        // The spare width beyond six tiles is split six ways. With iconSize 34, 36 px remain, so
        // gap and startX are both 6 and tiles are 40 px apart. A negative remainder gives a
        // negative gap and a startX of 0.
        int spacingTotal = 240 - 6 * iconSize;
        int gap = 0;
        int startX = 0;
        int shift = 0;
        int lowY = 0;
        int highY = 0;
        if(items.length >= 3 && items.length != 6)
            shift = 1;
        else
        if(items.length <= 2)
            shift = 2;
        if(items.length == 1)
        {
            shift = 2;
            slideIn = true;
            slideOut = false;
        }
        int current;
        // The first card drawn is chosen so the selected card reaches position 2. Five cards with
        // selection 0 start at card 4, which puts card 0 at position 2.
        if(items.length >= 3)
        {
            if((current = selectedItem - (2 - shift)) < 0)
                current += items.length;
        } else
        if(items.length == 2)
            current = selectedItem;
        else
        if(items.length == 1)
            current = selectedItem;
        else
        if((current = selectedItem - (1 - shift)) < 0)
            current += items.length;
        if(spacingTotal == 0)
        {
            gap = 0;
        } else
        if(spacingTotal > 0)
        {
            startX = gap = spacingTotal / 6;
        } else
        if(spacingTotal < 0)
            gap = -(Math.abs(spacingTotal) / 6);
        int fromX;
        int toX;
        int fromY;
        int toY;
        if(slideOut)
        {
            if(items.length == 2)
            {
                fromX = startX + (shift - 1) * (iconSize + gap) + iconSize / 2 * shift;
                toX = startX + (shift + 0) * (iconSize + gap) + iconSize / 2 * shift;
            } else
            {
                fromX = startX + (shift + 0) * (iconSize + gap) + iconSize / 2 * shift;
                toX = startX + (shift - 1) * (iconSize + gap) + iconSize / 2 * shift;
            }
            fromY = 348 - (rowHeight - rowHeight / 4) + 2;
            toY = 348 - (rowHeight - rowHeight / 2) + 2;
        } else
        {
            fromX = startX + (shift - 1) * (iconSize + gap) + iconSize / 2 * shift;
            toX = startX + (shift + 0) * (iconSize + gap) + iconSize / 2 * shift;
            fromY = 348 - (rowHeight - rowHeight / 2) + 2;
            toY = 348 - (rowHeight - rowHeight / 4) + 2;
        }
        // Per-call steps divide the travel by (rowHeight - 2)/4, so rowHeight must be at least 6.
        // With rowHeight 40 and a 40 px pitch, the divisor is 9, stepY is 10/9 = 1 and stepX is 4.
        // A slide-in continues while 330 + shakeY > 320, which takes ten calls and moves the tiles
        // 40 px, one pitch.
        int stepY = Math.abs(toY - fromY) / ((rowHeight - 2) / 4);
        int stepX = (toX - fromX) / ((rowHeight - 2) / 4);
        if(slideOut)
        {
            shakeX -= stepX;
            shakeY += stepY;
        } else
        {
            shakeX += stepX;
            shakeY -= stepY;
        }
        // With two cards the row does not slide sideways.
        if(items.length == 2)
            shakeX = 0;
        for(int n = 0; n < items.length; n++)
        {
            int posX;
            int nextX;
            if(slideOut)
            {
                if(items.length != 2)
                {
                    posX = startX + (n + shift) * (iconSize + gap) + iconSize / 2 * shift;
                    nextX = startX + (n - 1 + shift) * (iconSize + gap) + iconSize / 2 * shift;
                } else
                {
                    posX = startX + (n - 1 + shift) * (iconSize + gap) + iconSize / 2 * shift;
                    nextX = startX + (n + shift) * (iconSize + gap) + iconSize / 2 * shift;
                }
            } else
            {
                posX = startX + (n - 1 + shift) * (iconSize + gap) + iconSize / 2 * shift;
                nextX = startX + (n + shift) * (iconSize + gap) + iconSize / 2 * shift;
            }
            // A null entry ends the row.
            if(items[n] == null)
                break;
            // current wraps to the first card when it passes the end.
            if(current >= items.length)
                current = 0;
            switch(n + shift)
            {
            case 0:
                if(slideOut)
                {
                    lowY = 348 - (rowHeight - rowHeight / 2) + 2;
                    highY = 348 - (rowHeight - rowHeight / 2) + 2;
                    break;
                }
                highY = 348 - (rowHeight - rowHeight / 2) + 2;
                lowY = 348 - (rowHeight - rowHeight / 2) + 2;
                break;

            case 1:
                if(slideOut)
                {
                    highY = 348 - (rowHeight - rowHeight / 4) + 2;
                    lowY = 348 - (rowHeight - rowHeight / 2) + 2;
                    break;
                }
                lowY = 348 - (rowHeight - rowHeight / 4) + 2;
                highY = 348 - (rowHeight - rowHeight / 2) + 2;
                break;

            case 2:
                if(slideOut)
                {
                    highY = 348 - rowHeight + 2;
                    lowY = 348 - (rowHeight - rowHeight / 4) + 2;
                    break;
                }
                lowY = 348 - rowHeight + 2;
                highY = 348 - (rowHeight - rowHeight / 4) + 2;
                break;

            case 3:
                if(slideOut)
                {
                    highY = 348 - (rowHeight - rowHeight / 4) + 2;
                    lowY = 348 - rowHeight + 2;
                    break;
                }
                lowY = 348 - (rowHeight - rowHeight / 4) + 2;
                highY = 348 - rowHeight + 2;
                break;

            case 4:
                if(slideOut)
                {
                    if(items.length < 6)
                    {
                        lowY = 348 - (rowHeight - rowHeight / 4) + 2;
                        highY = 348 - (rowHeight - rowHeight / 2) + 2;
                        break;
                    }
                    lowY = 348 - (rowHeight - rowHeight / 4) + 2;
                    highY = 348 - (rowHeight - rowHeight / 4) + 2;
                    break;
                }
                if(items.length < 6)
                {
                    highY = 348 - (rowHeight - rowHeight / 4) + 2;
                    lowY = 348 - (rowHeight - rowHeight / 2) + 2;
                    break;
                }
                highY = 348 - (rowHeight - rowHeight / 4) + 2;
                lowY = 348 - (rowHeight - rowHeight / 4) + 2;
                break;

            case 5:
                if(slideOut)
                {
                    if(items.length < 6)
                    {
                        lowY = 348 - (rowHeight - rowHeight / 2) + 2;
                        highY = 348 - (rowHeight - rowHeight / 2) + 2;
                        break;
                    }
                    lowY = 348 - (rowHeight - rowHeight / 4) + 2;
                    highY = 348 - (rowHeight - rowHeight / 2) + 2;
                    break;
                }
                if(items.length < 6)
                {
                    highY = 348 - (rowHeight - rowHeight / 2) + 2;
                    lowY = 348 - (rowHeight - rowHeight / 2) + 2;
                    break;
                }
                highY = 348 - (rowHeight - rowHeight / 4) + 2;
                lowY = 348 - (rowHeight - rowHeight / 2) + 2;
                break;

            default:
                break;
            }
            if(items.length == 2)
                nextX = posX;
            // A single card is drawn in place, moved only by the rise or sink offset.
            if(items.length == 1)
            {
                animating = false;
                int id = items[current].intValue();
                int drawX = posX + iconSize / 2;
                int baseY = lowY;
                int drop;
                // targetOffset is shared by every tile drawn in the frame, so each tile moves it
                // again by scrollSpeed. It falls while the bar is opening until it goes below 0,
                // and rises while idle until it reaches 348.
                if(scrollingUp && targetOffset >= 0)
                    targetOffset = drop = targetOffset - scrollSpeed;
                else
                if(isIdle && targetOffset < 348)
                    targetOffset = drop = targetOffset + scrollSpeed;
                else
                    drop = 0;
                drawItemIcon(id, drawX, baseY + drop);
            } else
            if(slideIn && fromY + shakeY > toY && items.length != 1)
            {
                // During a slide-in, tiles at positions 1 and 2 follow the arch upward. With fewer
                // than five cards, the tile at position 1 is also drawn one row length further
                // right, so the wrap-around end of a short row is covered.
                if(n + shift <= 2 && n + shift != 0)
                {
                    drawItemIcon(items[current].intValue(), posX + shakeX, highY + shakeY);
                    if(items.length == 4 && n + shift == 1)
                        drawItemIcon(items[current].intValue(), posX + shakeX + items.length * (iconSize + gap), lowY + rowHeight / 4 - shakeY);
                    if(items.length < 4 && n + shift == 1)
                        drawItemIcon(items[current].intValue(), posX + shakeX + items.length * (iconSize + gap), lowY - shakeY);
                } else
                if(n + shift != 3 && n + shift != 5 && (n + shift != 4 || items.length > 5))
                {
                    if(n + shift == 4 || n + shift == 0)
                        drawItemIcon(items[current].intValue(), posX + shakeX, lowY);
                } else
                {
                    drawItemIcon(items[current].intValue(), posX + shakeX, highY - shakeY);
                }
            } else
            if(slideOut && fromY + shakeY < toY && items.length != 1)
            {
                // During a slide-out, the previous card (current - 1, wrapping to the last) is
                // drawn moving the other way by -shakeX. Six-card rows also draw positions 3 and 5
                // on the high curve.
                if(n + shift <= 2)
                {
                    drawItemIcon(items[current - 1 < 0 ? items.length - 1 : current - 1].intValue(), posX - shakeX, highY + shakeY);
                    if(items.length == 4 && n + shift <= 1)
                        drawItemIcon(items[current - 1 < 0 ? items.length - 1 : current - 1].intValue(), posX - shakeX + items.length * (iconSize + gap), lowY + rowHeight / 4 - shakeY);
                    if(items.length < 4 && n + shift <= 1)
                        drawItemIcon(items[current - 1 < 0 ? items.length - 1 : current - 1].intValue(), posX - shakeX + items.length * (iconSize + gap), lowY - shakeY);
                } else
                if(n + shift != 3 && (n + shift != 5 || items.length != 6) && (n + shift != 4 || items.length > 5))
                {
                    if(n + shift == 4 || n + shift == 5 && items.length <= 5)
                        drawItemIcon(items[current - 1 < 0 ? items.length - 1 : current - 1].intValue(), posX - shakeX, lowY);
                } else
                {
                    drawItemIcon(items[current - 1 < 0 ? items.length - 1 : current - 1].intValue(), posX - shakeX, highY - shakeY);
                }
                if((n + shift == 3 || n + shift == 5) && items.length == 6)
                    drawItemIcon(items[current - 1 < 0 ? items.length - 1 : current - 1].intValue(), posX - shakeX, highY - shakeY);
            } else
            {
                // Once the slide has finished, each tile is drawn at rest at nextX, with
                // duplicates one row length away on the wrap side, and the animation is marked
                // done.
                if(slideOut)
                {
                    if(n + shift != 1 || items.length > 4)
                    {
                        int id = items[current - 1 < 0 ? items.length - 1 : current - 1].intValue();
                        int drawX = nextX;
                        int baseY = lowY;
                        int drop;
                        if(scrollingUp && targetOffset >= 0)
                            targetOffset = drop = targetOffset - scrollSpeed;
                        else
                        if(isIdle && targetOffset < 348)
                            targetOffset = drop = targetOffset + scrollSpeed;
                        else
                            drop = 0;
                        drawItemIcon(id, drawX, baseY + drop);
                    }
                    if(items.length < 4 && n + shift <= 1 || items.length == 6 && n + shift == 0)
                    {
                        int id = items[current - 1 < 0 ? items.length - 1 : current - 1].intValue();
                        int drawX = nextX + items.length * (iconSize + gap);
                        int baseY = highY;
                        int drop;
                        if(scrollingUp && targetOffset >= 0)
                            targetOffset = drop = targetOffset - scrollSpeed;
                        else
                        if(isIdle && targetOffset < 348)
                            targetOffset = drop = targetOffset + scrollSpeed;
                        else
                            drop = 0;
                        drawItemIcon(id, drawX, baseY + drop);
                    }
                    if(items.length == 4 && n + shift <= 1 || items.length == 6 && n + shift == 0)
                    {
                        int id = items[current - 1 < 0 ? items.length - 1 : current - 1].intValue();
                        int drawX = nextX + items.length * (iconSize + gap);
                        int baseY = highY + rowHeight / 4;
                        int drop;
                        if(scrollingUp && targetOffset >= 0)
                            targetOffset = drop = targetOffset - scrollSpeed;
                        else
                        if(isIdle && targetOffset < 348)
                            targetOffset = drop = targetOffset + scrollSpeed;
                        else
                            drop = 0;
                        drawItemIcon(id, drawX, baseY + drop);
                    }
                } else
                if(n + shift == 5 && items.length <= 5)
                {
                    int id = items[current].intValue();
                    int drawX = nextX - items.length * (iconSize + gap);
                    int baseY = lowY;
                    int drop;
                    if(scrollingUp && targetOffset >= 0)
                        targetOffset = drop = targetOffset - scrollSpeed;
                    else
                    if(isIdle && targetOffset < 348)
                        targetOffset = drop = targetOffset + scrollSpeed;
                    else
                        drop = 0;
                    drawItemIcon(id, drawX, baseY + drop);
                } else
                {
                    int id = items[current].intValue();
                    int drawX = nextX;
                    int baseY = lowY;
                    int drop;
                    if(scrollingUp && targetOffset >= 0)
                        targetOffset = drop = targetOffset - scrollSpeed;
                    else
                    if(isIdle && targetOffset < 348)
                        targetOffset = drop = targetOffset + scrollSpeed;
                    else
                        drop = 0;
                    drawItemIcon(id, drawX, baseY + drop);
                }
                animating = false;
            }
            // Moves on to the next card for the next position.
            current++;
        }

    }

    /**
     * Starts a carousel step toward the next card. It clears the slide offsets so layoutItems
     * starts from the resting position, and restarts the help-line timer.
     */
    public final void beginSlideIn()
    {
        shakeX = 0;
        shakeY = 0;
        slideIn = true;
        slideOut = false;
        animating = true;
        idleStartTime = 0L;
    }

    /**
     * Starts a carousel step toward the previous card, with the same resets as beginSlideIn.
     */
    public final void beginSlideOut()
    {
        shakeX = 0;
        shakeY = 0;
        slideOut = true;
        slideIn = false;
        animating = true;
        idleStartTime = 0L;
    }

    public final boolean isAnimating()
    {
        return animating;
    }

    public final void holdKey()
    {
        keyHeld = true;
    }

    public final void releaseKey()
    {
        keyHeld = false;
    }

    /**
     * Draws a box centred at y 174 around strings[titleKey], wrapped at 216 px, with a 4 px margin
     * and a white border.
     */
    private void drawTitle()
    {
        GameCanvas.textRenderer.spacing = 2;
        int msgHeight = GameCanvas.textRenderer.countLines(5, GameCanvas.strings[titleKey], 216);
        int msgWidth = GameCanvas.textRenderer.getWrappedWidth(5, GameCanvas.strings[titleKey], 216);
        graphics.setClip(0, 0, 240, 348);
        graphics.setColor(0);
        graphics.fillRect(120 - msgWidth / 2 - 4, 174 - msgHeight / 2 - 4, msgWidth + 8, msgHeight + 8);
        graphics.setColor(0xffffff);
        graphics.drawRect(120 - msgWidth / 2 - 4, 174 - msgHeight / 2 - 4, (msgWidth + 8) - 1, (msgHeight + 8) - 1);
        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[titleKey], 120, 174, msgWidth, 160);
        GameCanvas.textRenderer.resetSpacing();
    }

    /**
     * Draws a horizontal banner 30 px high from y 159, with a black 15 px strip behind text
     * centred at y 174.
     */
    public final void drawMessage(String s)
    {
        graphics.setClip(0, 159, 240, 30);
        graphics.setColor(3421236);
        graphics.fillRect(0, 159, 240, 30);
        graphics.setColor(0);
        graphics.fillRect(0, 166, 240, 15);
        GameCanvas.textRenderer.spacing = 2;
        GameCanvas.textRenderer.drawText(graphics, 5, s, 120, 174, 40);
        GameCanvas.textRenderer.resetSpacing();
    }

    public final void setTitleKey(int i)
    {
        titleKey = i;
    }

    /**
     * Only stores the values. paint reads them on the next frame, and stateArg matters there only
     * when it is 25.
     */
    public final void setState(int state, int arg)
    {
        this.state = state;
        stateArg = arg;
    }

    /**
     * Builds dialogue records from triples of text string index, speaker string index and side
     * flag. Each text is upper-cased and split at 200 px, and each resulting line becomes one
     * four-element record that repeats the speaker and side. The portrait image index comes from
     * the speaker, or is -1 for speakers without one, so a text split into two lines gives eight
     * elements and two boxes.
     */
    public final void setEntries(int data[])
    {
        entries = new Vector();
        entryIndex = 0;
        for(int i = 0; i < data.length; i += 3)
        {
            String lines[] = GameCanvas.textRenderer.splitLines(7, GameCanvas.strings[data[i]].toUpperCase(), 200, 3);
            for(int j = 0; j < lines.length; j++)
            {
                switch(data[i + 1])
                {
                case 285:
                    entries.addElement(new Integer(76));
                    break;

                case 286:
                    entries.addElement(new Integer(78));
                    break;

                case 288:
                    entries.addElement(new Integer(75));
                    break;

                case 289:
                    entries.addElement(new Integer(82));
                    break;

                case 290:
                    entries.addElement(new Integer(79));
                    break;

                case 291:
                    entries.addElement(new Integer(80));
                    break;

                case 292:
                    entries.addElement(new Integer(81));
                    break;

                case 294:
                    entries.addElement(new Integer(77));
                    break;

                default:
                    entries.addElement(new Integer(-1));
                    break;
                }
                entries.addElement(new Integer(data[i + 1]));
                entries.addElement(lines[j]);
                entries.addElement(new Integer(data[i + 2]));
            }

        }

        // Marks the dialogue as pending so paint draws it in states 1 and 27.
        entriesDone = false;
    }

    /**
     * Empties and trims the record list and marks the dialogue done. The list must already exist
     * from setEntries.
     */
    public final void clearEntries()
    {
        entries.removeAllElements();
        entries.trimToSize();
        entryIndex = 0;
        entriesDone = true;
    }

    /**
     * Advances one record; past the last record it rewinds to 0 and marks the dialogue done.
     */
    public final void nextEntry()
    {
        entryIndex += 4;
        if(entryIndex >= entries.size())
        {
            entryIndex = 0;
            entriesDone = true;
        }
    }

    public final boolean isEntriesDone()
    {
        return entriesDone;
    }

    /**
     * Ends the dialogue without rewinding entryIndex.
     */
    public final void finishEntries()
    {
        entriesDone = true;
    }

    /**
     * Draws the current record: a 228 by 69 box ending at y 301 with a 2 px black edge, the line
     * of text, and a speaker tab on the top edge. Side 0 puts the tab on the left with its slope
     * to the right and the portrait above its left end. Any other side mirrors this on the right.
     */
    private void drawEntryBox()
    {
        int top = 301 - boxHeight;
        int lineH;
        int tabH = (lineH = GameCanvas.textRenderer.getLineHeight(7)) + 2;
        // The tab is the speaker name's width plus 12 px, and one line plus 2 px tall.
        int tabW = GameCanvas.textRenderer.getTextWidth(7, GameCanvas.strings[((Integer) entries.elementAt(entryIndex + 1)).intValue()].toUpperCase()) + 12;
        graphics.setColor(0);
        graphics.setClip(6, top, boxWidth, boxHeight);
        graphics.fillRect(6, top, boxWidth, boxHeight);
        graphics.setColor(3421236);
        graphics.setClip(8, top + 2, boxWidth - 4, boxHeight - 4);
        graphics.fillRect(8, top + 2, boxWidth - 4, boxHeight - 4);
        GameCanvas.textRenderer.drawText(graphics, 7, ((String) entries.elementAt(entryIndex + 2)).toUpperCase(), 18, top + (boxHeight / 2 - lineH * 3 / 2), 200, 19);
        if(((Integer) entries.elementAt(entryIndex + 3)).intValue() == 0)
        {
            graphics.setClip(6, top, tabW, tabH);
            graphics.setColor(0);
            graphics.fillRect(6, top, tabW, tabH);
            int edgeX = tabW + 6;
            graphics.setClip(edgeX, top, tabH, tabH);
            // The slope is built from one-pixel columns that fall in height from tabH to 1,
            // forming a right triangle.
            for(int n = tabH; n > 0; n--)
                graphics.fillRect(edgeX + (tabH - n), top, 1, n);

            int left = edgeX - tabW;
            GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[((Integer) entries.elementAt(entryIndex + 1)).intValue()].toUpperCase(), left + 6, top + tabH / 2, 35);
            if(((Integer) entries.elementAt(entryIndex)).intValue() != -1)
            {
                int portraitY = top - portraitHeight;
                graphics.setClip(left, portraitY, portraitWidth, portraitHeight);
                graphics.drawImage(GameCanvas.images[((Integer) entries.elementAt(entryIndex)).intValue()], left, portraitY);
            }
        } else
        {
            int right = 6 + boxWidth;
            graphics.setClip(right - tabW, top, tabW, tabH);
            graphics.setColor(0);
            graphics.fillRect(right - tabW, top, tabW, tabH);
            int edgeX = right - tabW;
            graphics.setClip(edgeX - tabH, top, tabH, tabH);
            for(int n = tabH; n > 0; n--)
                graphics.fillRect(edgeX - (tabH - n), top, 1, n);

            int textRight = edgeX + tabW;
            GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[((Integer) entries.elementAt(entryIndex + 1)).intValue()].toUpperCase(), textRight - 6, top + tabH / 2, 37);
            int portraitX = textRight - portraitWidth;
            if(((Integer) entries.elementAt(entryIndex)).intValue() != -1)
            {
                int portraitY = top - portraitHeight;
                graphics.setClip(portraitX, portraitY, portraitWidth, portraitHeight);
                graphics.drawImage(GameCanvas.images[((Integer) entries.elementAt(entryIndex)).intValue()], portraitX, portraitY);
            }
        }
    }

    /**
     * Draws a full-screen chooser: a title bar, left and right triangles (buttons 4 and 5) around
     * the tab title strings[537 + tabIndex], and a box 17 lines tall showing choices[choiceIndex].
     * Up and down triangles (buttons 3 and 2) appear only when an earlier or later page exists.
     * loadChoices must run first.
     */
    private void drawChoiceList()
    {
        GameCanvas.textRenderer.spacing = 1;
        GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[536].toUpperCase());
        int lineH = GameCanvas.textRenderer.getLineHeight(7);
        GameCanvas.textRenderer.getTextWidth(4, "0000000");
        graphics.setClip(0, 0, 240, 348);
        graphics.setColor(15659277);
        graphics.fillRect(0, 0, 240, 348);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 12);
        graphics.setColor(0);
        graphics.drawLine(0, 12, 240, 12);
        GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[536].toUpperCase(), 120, 6, 41);
        graphics.setColor(0);
        // Each side triangle is eight one-pixel rows mirrored about its centre line.
        for(int n = 0; n < 8; n++)
        {
            graphics.fillRect(n + 27, 27 + (lineH * 3 / 2 - 8) + 8 - n, 8 - n + 1, 1);
            graphics.fillRect(n + 27, 27 + (lineH * 3 / 2 - 8) + 8 + n, 8 - n + 1, 1);
        }

        GameMidlet.midletCanvas.addButton(19, 27, 30, 30, 4, 4);
        graphics.setColor(0);
        for(int n = 0; n < 8; n++)
        {
            graphics.fillRect(205, 27 + (lineH * 3 / 2 - 8) + 8 - n, 8 - n + 1, 1);
            graphics.fillRect(205, 27 + (lineH * 3 / 2 - 8) + 8 + n, 8 - n + 1, 1);
        }

        GameMidlet.midletCanvas.addButton(193, 27, 30, 30, 5, 5);
        graphics.setColor(0);
        graphics.setStrokeStyle(0);
        graphics.drawRect(40, 27, 160, lineH * 3);
        GameCanvas.textRenderer.drawText(graphics, 7, GameCanvas.strings[537 + tabIndex], 120, 27 + lineH * 3 / 2, 155, 160);
        int listTop = 27 + (15 + lineH * 3);
        graphics.setColor(0);
        graphics.drawRect(39, listTop - 1, 161, lineH * 17 + 1);
        if(choiceIndex > 0)
        {
            graphics.setColor(0);
            for(int n = 0; n < 8; n++)
            {
                graphics.fillRect(n + 213, listTop + 8 + n, 1, 8 - n + 1);
                graphics.fillRect(213 - n, listTop + 8 + n, 1, 8 - n + 1);
            }

            GameMidlet.midletCanvas.addButton(201, listTop, 30, 30, 3, 3);
        }
        GameCanvas.textRenderer.drawText(graphics, 7, choices[choiceIndex], 42, listTop + lineH / 2, 155, 19);
        int arrowY = listTop + (lineH * 17 - 8);
        if(choices.length > 1 && choiceIndex < choices.length - 1)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 348);
            for(int n = 0; n < 8; n++)
            {
                graphics.fillRect(n + 213, arrowY, 1, 8 - n + 1);
                graphics.fillRect(213 - n, arrowY, 1, 8 - n + 1);
            }

            GameMidlet.midletCanvas.addButton(201, arrowY - 8, 30, 30, 2, 2);
        }
        GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
        GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 8);
    }

    /**
     * The two tabs wrap, so 0 goes to 1. Pages are reloaded from strings[539 + tabIndex], which
     * also returns to the first page.
     */
    public final void prevTab()
    {
        tabIndex--;
        if(tabIndex < 0)
            tabIndex = 1;
        loadChoices(539 + tabIndex);
    }

    /**
     * The two tabs wrap, so 1 goes to 0. Pages are reloaded from strings[539 + tabIndex] and start
     * again at the first page.
     */
    public final void nextTab()
    {
        tabIndex++;
        if(tabIndex > 1)
            tabIndex = 0;
        loadChoices(539 + tabIndex);
    }

    /**
     * Steps back one page, clamped at the first; with a single page nothing moves.
     */
    public final void prevChoice()
    {
        if(choices.length > 1)
        {
            choiceIndex--;
            if(choiceIndex < 0)
                choiceIndex = 0;
        }
    }

    /**
     * Steps forward one page, clamped at the last; with a single page nothing moves.
     */
    public final void nextChoice()
    {
        if(choices.length > 1)
        {
            choiceIndex++;
            if(choiceIndex > choices.length - 1)
                choiceIndex = choices.length - 1;
        }
    }

    /**
     * Splits strings[i] at 150 px with letter spacing 1, and restarts at the first page.
     */
    public final void loadChoices(int i)
    {
        choiceIndex = 0;
        GameCanvas.textRenderer.spacing = 1;
        choices = GameCanvas.textRenderer.splitLines(7, GameCanvas.strings[i], 150, 16);
        GameCanvas.textRenderer.resetSpacing();
    }

    /**
     * Resets the tab and page and drops the pages. drawChoiceList needs loadChoices again before
     * state 17 is drawn.
     */
    public final void clearChoices()
    {
        choiceIndex = 0;
        tabIndex = 0;
        choices = null;
    }

    /**
     * Sets the highlighted main row. The value must be within the current list, because
     * getSelectedValue indexes optionValues with it.
     */
    public final void setSelectedIndex(int i)
    {
        selectedIndex = i;
    }

    public final void setSelectedSub(int i)
    {
        selectedSub = i;
    }
}
