/*
 * Lets the player spell a six-character code from a 27-symbol alphabet (A to Z plus '-') and, on
 * confirm, matches it against ItemCatalog.codes to unlock an item and show its details.
 * handleInput edits the code and switches between state 0 (editing, with the item table), state 1
 * (unknown-code message) and state 2 (notice shown on entry), or sets GameScreen.nextScreen to
 * leave. paint reads the same fields to draw a header bar and then the view for the current state.
 * drawX and drawY act as a moving pen: paint resets them, and each draw helper advances them in
 * call order. buttonPressed flags are set by input and cleared after the next paint, so a pressed
 * arrow shows for one frame.
 */
import javax.microedition.lcdui.Image;

/**
 * Screen where the player enters a six-letter code; a known code unlocks the
 * matching item, which is then shown in a detail panel.
 */
public final class NameEntryScreen implements GameConstants {

    /**
     * Painter from the latest paint call; every draw helper uses it, so they only work while paint
     * is running.
     */
    private Painter graphics;
    /**
     * Slot being edited, always 0 to 5; handleInput wraps it at both ends.
     */
    private int cursorIndex = 0;
    /**
     * Position in the alphabet string of the letter in the current slot. It is re-read with
     * indexOf whenever the cursor moves, so up and down continue from that slot's letter rather
     * than the previous slot's.
     */
    private int charIndex = 0;
    /**
     * 0 means editing, 1 means the unknown-code message, 2 means the notice; both paint and
     * handleInput branch on it.
     */
    private int state = 0;

    private int drawX = 0;
    private int drawY = 0;
    /**
     * The six code slots; each starts as 'A' and is reset to 'A' after a successful confirm.
     */
    private char[] nameChars;
    /**
     * Index into GameScreen.texts shown by drawMessage: 554 for the entry notice, 556 for an
     * unknown code.
     */
    private int messageKey = 0;
    /**
     * -1 means nothing to show; otherwise an index into ItemCatalog.items that drawInfoPanel
     * renders as a table row and card.
     */
    private int selectedItem = -1;
    /**
     * One-frame highlight flags: [0] left arrow, [1] right arrow, [2] arrow above the cursor, [3]
     * arrow below it.
     */
    private boolean[] buttonPressed = new boolean[]{false, false, false, false};
    /**
     * Size of image 52, used to place every item icon on the card regardless of which icon is
     * drawn.
     */
    private int iconWidth;
    private int iconHeight;
    /**
     * Size of image 68, used for the card clip, card centring and the height of the card panel.
     */
    private int panelWidth;
    private int panelHeight;


    public NameEntryScreen() {
        // When the shared notice flag is set the screen opens on message 554 instead of editing;
        // clearing the flag means later instances open straight into editing.
        if (GameScreen.showNotice) {
            this.state = 2;
            this.messageKey = 554;
            GameScreen.showNotice = false;
        }
        this.nameChars = new char[6];
        
        // Every slot starts at alphabet index 0, which matches the initial charIndex of 0 for slot
        // 0.
        for (int idx = 0; idx < 6; idx++) {
            this.nameChars[idx] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);
        }
        
        this.iconWidth = GameScreen.imageWidths[52];
        this.iconHeight = GameScreen.imageHeights[52];
        this.panelWidth = GameScreen.imageWidths[68];
        this.panelHeight = GameScreen.imageHeights[68];
    }


    /**
     * Starts the pen at the origin each frame, so drawHeader always begins at the top-left and
     * leaves drawY just below the bar for drawInfoPanel. States 1 and 2 draw the same way; they
     * differ only in how handleInput reacts.
     */
    public final void paint(Painter painter) {
        this.drawY = 0;
        this.drawX = 0;
        this.graphics = painter;
        // Style 1 is the default; drawItemCard switches to style 0 and back to 1 when it finishes.
        GameScreen.font.style = 1;
        this.drawHeader();
        
        if (this.state == 0) {
            this.drawInfoPanel();
        }
        
        if (this.state == 1) {
            this.drawMessage();
        }
        
        if (this.state == 2) {
            this.drawMessage();
        }
        
        GameScreen.font.flush();
    }


    /**
     * Reads GameScreen.keys. The if/else chains act on at most one key per call, and the keys are
     * cleared afterwards, so each press gives one step.
     */
    public final void handleInput() {
        switch (this.state) {
            case 0:
                // Bit 2 moves the cursor left. From slot 0 it wraps to slot 5, then charIndex is
                // re-read from that slot's letter.
                if ((GameScreen.keys & 2) != 0) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = 5;
                    }
                    this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(this.nameChars[this.cursorIndex]);
                    this.buttonPressed[0] = true;
                    GameScreen.sound.play(0, 13, 0);
                } else if ((GameScreen.keys & 8) != 0) {
                    ++this.cursorIndex;
                    if (this.cursorIndex > 5) {
                        this.cursorIndex = 0;
                    }
                    this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(this.nameChars[this.cursorIndex]);
                    this.buttonPressed[1] = true;
                    GameScreen.sound.play(0, 13, 0);
                } else if ((GameScreen.keys & 1) != 0) {
                    --this.charIndex;
                    if (this.charIndex < 0) {
                        this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1;
                    }
                    this.nameChars[this.cursorIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(this.charIndex);
                    this.buttonPressed[2] = true;
                    GameScreen.sound.play(0, 13, 0);
                } else if ((GameScreen.keys & 4) != 0) {
                    ++this.charIndex;
                    if (this.charIndex > "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1) {
                        this.charIndex = 0;
                    }
                    this.nameChars[this.cursorIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(this.charIndex);
                    this.buttonPressed[3] = true;
                    GameScreen.sound.play(0, 13, 0);
                } else if ((GameScreen.keys & '\u0010') != 0 || (GameScreen.keys & 512) != 0) {
                    // The cursor goes to slot 0 before confirmName so charIndex can be re-read
                    // afterwards. That gives 0 after a success, because the slots are reset, and
                    // slot 0's kept letter after a failure.
                    this.cursorIndex = 0;
                    this.confirmName();
                    this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(this.nameChars[this.cursorIndex]);
                } else if ((GameScreen.keys & 256) != 0) {
                    GameScreen.nextScreen = 5;
                }

                GameScreen.clearKeys();
                break;
            // The unknown-code message goes back to editing on either confirm or back, so the
            // entered code is kept for correction.
            case 1:
                if ((GameScreen.keys & '\u0010') != 0 || (GameScreen.keys & 512) != 0) {
                    this.state = 0;
                } else if ((GameScreen.keys & 256) != 0) {
                    this.state = 0;
                }

                GameScreen.clearKeys();
                break;
            // The notice goes back to editing on confirm, but on back it leaves the screen without
            // editing.
            case 2:
                if ((GameScreen.keys & '\u0010') != 0 || (GameScreen.keys & 512) != 0) {
                    this.state = 0;
                } else if ((GameScreen.keys & 256) != 0) {
                    GameScreen.nextScreen = 5;
                }

                GameScreen.clearKeys();
        }

    }


    // Looks up the entered code (up to the first '-'); unknown codes show message 556.
    private void confirmName() {
        // The code is read from the six slots as typed; letters after the first '-' are dropped,
        // so "AB-CDE" is looked up as "AB".
        String nameText = new String(this.nameChars);

        boolean found = false;
        int idx = nameText.indexOf("-");
        if (idx != -1) {
            nameText = nameText.substring(0, idx);
        }

        // Linear search in table order; the first equal entry wins, and its codeItems entry gives
        // the item index.
        for (idx = 0; idx < ItemCatalog.codes.length; ++idx) {
            if (nameText.equals(ItemCatalog.codes[idx])) {
                found = true;
                this.selectItem(ItemCatalog.codeItems[idx]);
                break;
            }
        }

        // On a miss, any previously shown item is cleared and the message screen opens; the slots
        // keep their letters.
        if (!found) {
            this.selectedItem = -1;
            this.state = 1;
            this.messageKey = 556;
            return;
        }

        // Slots reset to 'A' only after a hit. Confirming the same code again therefore needs it
        // retyped, and each hit increments owned again through selectItem.
        for (idx = 0; idx < this.nameChars.length; ++idx) {
            this.nameChars[idx] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);
        }

    }


    /**
     * Fills the top 12 pixels white over background image 40 and underlines them. From left to
     * right it draws icon frame 0, a dotted divider, label 557, a divider, icon frame 1, the score
     * and a final divider. It leaves drawY at 14: the 12-pixel bar plus a 2-pixel gap.
     */
    private void drawHeader() {
        int labelWidth = GameScreen.font.stringWidth(1, GameScreen.texts[557]);
        // Width reserved for the score is that of seven digits, so the score column and the final
        // divider stay at a fixed position.
        int valueWidth = GameScreen.font.stringWidth(1, "0000000");
        this.graphics.setClip(this.drawX, this.drawY, 176, 220);
        this.graphics.drawImage(GameScreen.images[40], this.drawX, this.drawY);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(this.drawX, this.drawY, 176, 12);
        this.graphics.setColor(0);
        this.graphics.drawLine(this.drawX, 12, 176, 12);
        this.drawX += 2;
        // Sheet image 88 holds several frames side by side. Clipping to one frame's width and
        // shifting the image left by that frame's offset shows only that frame; this
        // clip-and-offset pattern is used throughout.
        this.graphics.setClip(this.drawX, this.drawY, GameConstants.iconFrameWidths[0], 12);
        this.graphics.drawImage(GameScreen.images[88], this.drawX - GameConstants.iconFrameOffsets[0], this.drawY);
        // The clip is restored to the full 176x220 screen after each framed draw so later lines
        // and text are not cut.
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setStrokeStyle(Painter.DOTTED);
        this.drawX += 2 + GameConstants.iconFrameWidths[0];
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, 12);
        this.drawX += 3;
        GameScreen.font.drawString(this.graphics, 1, GameScreen.texts[557], this.drawX, 6, 35);
        this.drawX += 2 + labelWidth + GameConstants.iconFrameWidths[0];
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, 12);
        this.drawX += 3;
        this.graphics.setClip(this.drawX, this.drawY, GameConstants.iconFrameWidths[1], 12);
        this.graphics.drawImage(GameScreen.images[88], this.drawX - GameConstants.iconFrameOffsets[1], this.drawY);
        this.graphics.setClip(0, 0, 176, 220);
        // The pen jumps past the reserved seven-digit width before the score is drawn, so the
        // score is placed at the end of that space.
        this.drawX += GameConstants.iconFrameWidths[1] + 2 + valueWidth + 1;
        GameScreen.font.drawString(this.graphics, 1, new StringBuffer().append("").append(GameScreen.score).toString(), this.drawX, 6, 37);
        this.drawX += GameConstants.iconFrameWidths[1];
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, 12);
        this.drawY += 14;
    }


    /**
     * Draws a table of a caption row and a data row, then a panel split at x=88 with the item card
     * on the left and its description on the right, then the name-entry row. The data row, card
     * and description appear only when selectedItem is set, but the pen moves the same either way,
     * so the layout does not shift.
     */
    private void drawInfoPanel() {
        this.drawX = 0;
        int nameColWidth = GameScreen.font.stringWidth(1, "000");
        // The title column is half the width of the screen plus half the number column, minus 17.
        // If "000" measured 18, it would be 88+9-17 = 80.
        int titleColWidth = 88 + nameColWidth / 2;
        titleColWidth -= 17;
        int levelColWidth = GameScreen.font.stringWidth(1, "00");
        int typeColWidth = GameConstants.iconFrameWidths[6];
        int countColWidth = GameConstants.iconFrameWidths[5] + nameColWidth / 2;
        // Width of the black band behind the data row: all five column widths plus 20.
        int rowWidth = nameColWidth + titleColWidth + levelColWidth + typeColWidth + countColWidth + 20;
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setStrokeStyle(Painter.SOLID);
        // 26 pixels: a 14-pixel caption row plus a 12-pixel data row.
        this.graphics.drawRect(this.drawX, this.drawY, 176, 26);
        this.graphics.setStrokeStyle(Painter.DOTTED);
        this.drawX += nameColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.drawX += titleColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.drawX += levelColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.drawX += typeColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.graphics.setStrokeStyle(Painter.SOLID);
        this.drawX = 2 + nameColWidth / 2;
        GameScreen.font.drawString(this.graphics, 1, GameScreen.texts[482], this.drawX, this.drawY + 6, 41);
        this.drawX += 8 + nameColWidth / 2;
        GameScreen.font.drawString(this.graphics, 1, GameScreen.texts[481], this.drawX, this.drawY + 6, 35);
        this.drawX += titleColWidth + 2 + (levelColWidth / 2 - GameConstants.iconFrameWidths[3] / 2);
        // Icons sit 1 pixel lower than the text; the later +13 completes the 14-pixel caption row.
        ++this.drawY;
        this.graphics.setClip(this.drawX, this.drawY, GameConstants.iconFrameWidths[3], 12);
        this.graphics.drawImage(GameScreen.images[88], this.drawX - GameConstants.iconFrameOffsets[3], this.drawY);
        this.drawX += levelColWidth / 2 + GameConstants.iconFrameWidths[3] / 2 + 4 + (typeColWidth / 2 - GameConstants.iconFrameWidths[4] / 2);
        this.graphics.setClip(this.drawX, this.drawY, GameConstants.iconFrameWidths[4], 12);
        this.graphics.drawImage(GameScreen.images[88], this.drawX - GameConstants.iconFrameOffsets[4], this.drawY);
        this.drawX += 4 + typeColWidth / 2 + GameConstants.iconFrameWidths[4] / 2 + (countColWidth / 2 - GameConstants.iconFrameWidths[5] / 2);
        this.graphics.setClip(this.drawX, this.drawY, GameConstants.iconFrameWidths[5], 12);
        this.graphics.drawImage(GameScreen.images[88], this.drawX - GameConstants.iconFrameOffsets[5], this.drawY);
        this.graphics.setClip(0, 0, 176, 220);
        this.drawX = 0;
        this.drawY += 13;
        this.graphics.drawLine(this.drawX, this.drawY, 176, this.drawY);
        this.drawX = 0;
        this.graphics.setColor(0);
        // The data row is filled black under a clip of rowWidth, then the dividers are redrawn in
        // white so they show on the fill.
        this.graphics.setClip(this.drawX, this.drawY, rowWidth, 12);
        this.graphics.fillRect(this.drawX, this.drawY, rowWidth, 12);
        this.graphics.setColor(16777215);
        this.graphics.setStrokeStyle(Painter.DOTTED);
        this.drawX += nameColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.drawX += titleColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.drawX += levelColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.drawX += typeColWidth + 4;
        this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 12 + 12 + 2);
        this.graphics.setStrokeStyle(Painter.SOLID);
        this.graphics.setColor(0);
        if (this.selectedItem != -1) {
            this.drawX = 0;
            this.drawX += 2;
            GameScreen.font.drawString(this.graphics, 2, new StringBuffer().append("").append(ItemCatalog.items[this.selectedItem].number).toString(), this.drawX, this.drawY + 6, 35);
            this.drawX += 6 + nameColWidth;
            GameScreen.font.drawString(this.graphics, 2, GameScreen.texts[ItemCatalog.items[this.selectedItem].nameText].toUpperCase(), this.drawX, this.drawY + 6, 35);
            this.drawX += titleColWidth + 2 + levelColWidth / 2;
            GameScreen.font.drawString(this.graphics, 2, new StringBuffer().append("").append(ItemCatalog.items[this.selectedItem].level).toString(), this.drawX, this.drawY + 6, 41);
            this.drawX += levelColWidth / 2 - 2 + (typeColWidth - GameConstants.iconFrameWidths[6 + ItemCatalog.items[this.selectedItem].type] / 2);
            this.graphics.setClip(this.drawX, this.drawY, GameConstants.iconFrameWidths[16 + ItemCatalog.items[this.selectedItem].type], 12);
            this.graphics.drawImage(GameScreen.images[88], this.drawX - GameConstants.iconFrameOffsets[16 + ItemCatalog.items[this.selectedItem].type], this.drawY);
            this.drawX += 6 + typeColWidth / 2 + GameConstants.iconFrameWidths[16 + ItemCatalog.items[this.selectedItem].type] / 2 + (countColWidth / 2 - GameConstants.iconFrameWidths[5] / 2);
            // Counts are shown as used/limit(owned-used); for example used 2, limit 5 and owned 3
            // give "2/5(1)".
            GameScreen.font.drawString(this.graphics, 2, new StringBuffer().append(ItemCatalog.items[this.selectedItem].used).append("/").append(ItemCatalog.items[this.selectedItem].limit).append("(").append(ItemCatalog.items[this.selectedItem].owned - ItemCatalog.items[this.selectedItem].used).append(")").toString(), this.drawX, this.drawY + 7, 35);
        }
        this.drawY += 12;
        this.drawX = 0;
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setStrokeStyle(Painter.SOLID);
        this.graphics.drawLine(this.drawX, this.drawY, 176, this.drawY);
        this.graphics.setStrokeStyle(Painter.DOTTED);
        this.graphics.setClip(0, 0, 176, 220);
        // The dotted divider at x=88 splits the panel area into a card half and a text half,
        // running panelHeight+2 pixels down.
        this.graphics.drawLine(88, this.drawY, 88, this.drawY + this.panelHeight + 2);
        if (this.selectedItem != -1) {
            // 44 is the middle of the left half (0 to 88), so the card is centred there.
            this.drawX = 44 - this.panelWidth / 2;
            this.drawY += 2;
            this.drawItemCard(this.selectedItem, this.drawX, this.drawY);
            String description = GameScreen.texts[ItemCatalog.items[this.selectedItem].descriptionText];
            // Category 2 items get text 500 and the effect percent put before the description;
            // effectPercent 15 gives "<text 500>:15%|" followed by the description.
            if (ItemCatalog.items[this.selectedItem].category == 2) {
                description = new StringBuffer().append(GameScreen.texts[500]).append(":").append(ItemCatalog.items[this.selectedItem].effectPercent).append("%|").append(description).toString();
            }

            if (ItemCatalog.items[this.selectedItem].category == 1 && ItemCatalog.items[this.selectedItem].type == 0) {
                // Category 1, type 0 items get amount and hit lines put in front. " x N" is added
                // only when repeatCount is above 1, so amount 40, repeat 3 and hit 80 give "<text
                // 498>:40 x 3|<text 499>:80%|" followed by the description.
                description = new StringBuffer().append(GameScreen.texts[498]).append(":").append(ItemCatalog.items[this.selectedItem].amount).append(ItemCatalog.items[this.selectedItem].repeatCount > 1 ? new StringBuffer().append(" x ").append(ItemCatalog.items[this.selectedItem].repeatCount).toString() : "").append("|").append(GameScreen.texts[499]).append(":").append(ItemCatalog.items[this.selectedItem].hitPercent).append("%|").append(description).toString();
            }

            // The -2 cancels the +2 above, and the +22 is undone after the text box. drawY ends on
            // the divider line in both branches, so the bottom line below lands in the same place.
            this.drawY -= 2;
            this.drawX = 94;
            this.drawY += 22;
            GameScreen.font.drawTextBox(this.graphics, 1, description.toUpperCase(), this.drawX, this.drawY, 70, 18);
            this.drawY -= 22;
        }
        this.drawX = 0;
        this.drawY += this.panelHeight + 2;
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setStrokeStyle(Painter.SOLID);
        this.graphics.drawLine(this.drawX, this.drawY, 176, this.drawY);
        this.drawY += 2;
        this.drawX = 88;
        // The code row is centred on x=88, the middle of the screen.
        this.drawNameRow(this.drawX, this.drawY);
    }


    /**
     * Blacks out the whole screen, including the header just drawn, and centres message messageKey
     * in a 172x40 box at the screen centre.
     */
    private void drawMessage() {
        this.graphics.setColor(0);
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.fillRect(0, 0, 176, 220);
        GameScreen.font.drawTextBox(this.graphics, 2, GameScreen.texts[this.messageKey].toUpperCase(), 88, 110, 172, 40);
    }


    /**
     * Chooses a background and icon by item type 0 to 4. Type 3 picks among three icons by subtype
     * (4, 12, 11) with image 50 for any other subtype. It then draws the category caption (text
     * 57+category), the level in font 4 and a shortened name.
     */
    private void drawItemCard(int index, int xOffset, int yOffset) {
        int cardX = xOffset;
        int cardY = yOffset;
        Image icon = null;
        Image background = null;
        switch (ItemCatalog.items[index].type) {
            case 0:
                icon = GameScreen.images[52];
                background = GameScreen.images[68];
                break;
            case 1:
                icon = GameScreen.images[48];
                background = GameScreen.images[66];
                break;
            case 2:
                icon = GameScreen.images[51];
                background = GameScreen.images[67];
                break;
            case 3:
                if (ItemCatalog.items[index].subtype == 4) {
                    icon = GameScreen.images[53];
                } else if (ItemCatalog.items[index].subtype == 12) {
                    icon = GameScreen.images[54];
                } else if (ItemCatalog.items[index].subtype == 11) {
                    icon = GameScreen.images[55];
                } else {
                    icon = GameScreen.images[50];
                }

                background = GameScreen.images[65];
                break;
            case 4:
                icon = GameScreen.images[49];
                background = GameScreen.images[64];
        }

        this.graphics.setClip(cardX, cardY, this.panelWidth, this.panelHeight);
        this.graphics.drawImage(background, cardX, cardY);
        // The icon is centred horizontally 1 pixel left of the middle. Vertically it sits a
        // seventh of the spare height below the card top, plus 1.
        this.graphics.drawImage(icon, cardX + (this.panelWidth / 2 - this.iconWidth / 2) - 1, cardY + (this.panelHeight - this.iconHeight) / 7 + 1);
        GameScreen.font.style = 0;
        GameScreen.font.stringWidth(0, GameScreen.texts[57 + ItemCatalog.items[index].category].toUpperCase());
        GameScreen.font.drawString(this.graphics, 0, GameScreen.texts[57 + ItemCatalog.items[index].category].toUpperCase(), cardX + (this.panelWidth - 2) / 2 - this.iconWidth / 2, cardY + (this.panelHeight - this.iconHeight) / 7 + 1, 19);
        GameScreen.font.stringWidth(4, new StringBuffer().append("").append(ItemCatalog.items[index].level).toString());
        GameScreen.font.drawString(this.graphics, 4, new StringBuffer().append("").append(ItemCatalog.items[index].level).toString(), cardX + (this.panelWidth / 2 - this.iconWidth / 2) - 2 + this.iconWidth - 1, cardY + this.panelHeight / 3 + 4 - 1, 37);
        GameScreen.font.stringWidth(0, GameScreen.texts[ItemCatalog.items[index].nameText]);
        // Names longer than ten characters are cut and marked with a dot.
        String title;
        // For example, a 13-character name keeps its first 10 characters and gains a trailing '.';
        // names of up to 10 characters are left as they are.
        if ((title = GameScreen.texts[ItemCatalog.items[index].nameText]).length() > 1) {
            title = new StringBuffer().append(GameScreen.texts[ItemCatalog.items[index].nameText].substring(0, GameScreen.texts[ItemCatalog.items[index].nameText].length() > 10 ? 10 : GameScreen.texts[ItemCatalog.items[index].nameText].length())).append(GameScreen.texts[ItemCatalog.items[index].nameText].length() > 10 ? "." : "").toString();
        }

        GameScreen.font.drawString(this.graphics, 0, title, cardX + this.panelWidth / 2, cardY + this.panelHeight / 2 + 4, 41);
        this.graphics.setColor(0);
        // Restores style 1, which paint and the other helpers expect.
        GameScreen.font.style = 1;
    }


    /**
     * Draws the code as six letters between a left and a right arrow, centred on xOffset. The slot
     * under the cursor gets a black box, a larger font and arrows above and below it. Each arrow
     * uses its pressed frame when its buttonPressed flag is set, then clears the flag so the
     * highlight lasts only one paint.
     */
    private void drawNameRow(int xOffset, int yOffset) {
        int charWidth = GameScreen.font.stringWidth(1, "W");
        // Centres the row by moving left half of the estimated width: two arrows, six letters,
        // five 10-pixel gaps, 12 pixels of arrow padding and two extra letter widths. With arrow
        // width 8 and letter width 10 that is (16+60+50+12+20)/2 = 79, so the row starts at 88-79
        // = 9.
        xOffset -= (2 * GameConstants.arrowFrameWidths[6] + charWidth * this.nameChars.length + 10 * (this.nameChars.length - 1) + 12 + 2 * charWidth) / 2;
        int rowY = yOffset;
        int lineHeight = GameScreen.font.getHeight(1);
        rowY += 14;
        if (this.buttonPressed[0]) {
            this.drawSlot6(xOffset, rowY + (lineHeight - 6));
            this.buttonPressed[0] = false;
        } else {
            this.drawSlot2(xOffset, rowY + (lineHeight - 6));
        }

        // Moves the pen past the left arrow to the centre of the first letter, since letters are
        // drawn centred on xOffset.
        xOffset += GameConstants.arrowFrameWidths[6] + 6 + charWidth / 2;

        for (int idx = 0; idx < this.nameChars.length; ++idx) {
            if (idx == this.cursorIndex) {
                if (this.buttonPressed[2]) {
                    this.drawSlot4(xOffset - GameConstants.arrowFrameWidths[4] / 2, rowY - 12 - 2);
                    this.buttonPressed[2] = false;
                } else {
                    this.drawSlot0(xOffset - GameConstants.arrowFrameWidths[4] / 2, rowY - 12 - 2);
                }

                this.graphics.setColor(0);
                // The black box is two letters wide and two lines tall, so the cursor slot stands
                // out from the other letters.
                this.graphics.setClip(xOffset - charWidth, rowY, 2 * charWidth, 2 * lineHeight);
                this.graphics.fillRect(xOffset - charWidth, rowY, 2 * charWidth, 2 * lineHeight);
                GameScreen.font.drawString(this.graphics, 2, new StringBuffer().append("").append(this.nameChars[idx]).toString(), xOffset, rowY + lineHeight / 2, 25);
                if (this.buttonPressed[3]) {
                    this.drawSlot5(xOffset - GameConstants.arrowFrameWidths[4] / 2, rowY + 2 + 2 * lineHeight);
                    this.buttonPressed[3] = false;
                } else {
                    this.drawSlot1(xOffset - GameConstants.arrowFrameWidths[4] / 2, rowY + 2 + 2 * lineHeight);
                }
            } else {
                GameScreen.font.drawString(this.graphics, 1, new StringBuffer().append("").append(this.nameChars[idx]).toString(), xOffset, rowY + lineHeight / 2, 25);
            }

            // Each letter centre is 10 + 1.5 letter widths after the previous one.
            xOffset += 10 + charWidth / 2 + charWidth;
        }

        // Takes back most of the last step and adds 6 to place the right arrow after the final
        // letter.
        xOffset -= 10 + charWidth;
        xOffset += 6;
        if (this.buttonPressed[1]) {
            this.drawSlot7(xOffset, rowY + (lineHeight - 6));
            this.buttonPressed[1] = false;
        } else {
            this.drawSlot3(xOffset, rowY + (lineHeight - 6));
        }

    }


    /**
     * Pressed left arrow: frame 6 of arrow sheet image 47, shown with the same clip-and-offset
     * method as the header icons.
     */
    private void drawSlot6(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[6], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[6], y);
    }


    /**
     * Pressed right arrow, frame 7.
     */
    private void drawSlot7(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[7], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[7], y);
    }


    /**
     * Pressed arrow above the cursor, frame 4.
     */
    private void drawSlot4(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[4], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[4], y);
    }


    /**
     * Pressed arrow below the cursor, frame 5.
     */
    private void drawSlot5(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[5], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[5], y);
    }


    /**
     * Normal left arrow, frame 2.
     */
    private void drawSlot2(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[2], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[2], y);
    }


    /**
     * Normal right arrow, frame 3.
     */
    private void drawSlot3(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[3], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[3], y);
    }


    /**
     * Normal arrow above the cursor, frame 0.
     */
    private void drawSlot0(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[0], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[0], y);
    }


    /**
     * Normal arrow below the cursor, frame 1.
     */
    private void drawSlot1(int x, int y) {
        this.graphics.setClip(x, y, GameConstants.arrowFrameWidths[1], 12);
        this.graphics.drawImage(GameScreen.images[47], x - GameConstants.arrowFrameOffsets[1], y);
    }


    /**
     * Called by confirmName on a code match. It unlocks the item, adds one to owned and records
     * the item so the next paint shows its row and card.
     */
    private void selectItem(int itemIndex) {
        ItemCatalog.items[itemIndex].unlock();
        ++ItemCatalog.items[itemIndex].owned;
        this.selectedItem = itemIndex;
    }
}
