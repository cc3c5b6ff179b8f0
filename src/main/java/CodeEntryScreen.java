/**
 * Lets the player spell a six-character code from the letters A–Z and a dash; a code that matches
 * an entry in ItemDatabase.names unlocks that item and raises its owned count, and the screen then
 * shows the item's stats and description. paint draws a header bar with a label and
 * GameCanvas.playCount. In mode 0 it goes on to draw an item table, the description and the letter
 * row; in modes 1 and 2 it covers the screen with the message strings[messageIndex]. handleInput
 * reads GameCanvas.keyBits according to mode, updates cursorPos, letterIndex and letters, and sets
 * pressedFlags, which drawLetterRow reads and clears on the next paint. drawTitle and
 * drawLetterRow use the graphics field that paint assigns, so they can only run after paint has
 * set it.
 */
public final class CodeEntryScreen implements Constants {
  
  /**
   * Selected slot in letters, kept in 0..5 by wrap-around in handleInput.
   */
  private int cursorPos = 0;
  /**
   * Position of letters[cursorPos] in the alphabet string, resynced whenever the cursor moves so
   * UP/DOWN step from the letter shown.
   */
  private int letterIndex = 0;
  /**
   * 0 is code entry, 1 shows the message for an unmatched code, and 2 shows the message set in the
   * constructor; paint and handleInput both branch on it.
   */
  private int mode = 0;
  /**
   * Running pen position, reset to 0,0 at the start of each paint.
   */
  private int drawX = 0;
  private int drawY = 0;
  private char[] letters;
  private int messageIndex = 0;
  /**
   * Slot in ItemDatabase.items of the last matched code, or -1 when there is none; the item row
   * and the description are drawn only when it is not -1.
   */
  private int itemIndex = -1;
  /**
   * Order is LEFT, RIGHT, UP, DOWN; a flag set by handleInput makes drawLetterRow draw the pressed
   * arrow image for one paint and then clear it.
   */
  private boolean[] pressedFlags = { false, false, false, false };
  private GraphicsWrapper graphics;
  private int titleWidth;

  
  
  public CodeEntryScreen() {
    
    // The flag is cleared as it is read, so only the next construction after it is set opens on
    // message 554 in mode 2.
    if (GameCanvas.cheatFlag) {
      mode = 2;
      messageIndex = 554;
      GameCanvas.cheatFlag = false;
    }
    
    letters = new char[6];
    
    // Every slot starts at the first alphabet character, which agrees with the initial letterIndex
    // of 0.
    for (int i = 0; i < 6; i++) 
      letters[i] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);
    
    titleWidth = GameCanvas.imageWidths[68];
    
  }

  public final void paint(GraphicsWrapper g) {
    
    drawX = 0;
    drawY = 0;
    
    graphics = g;
    
    GameCanvas.textRenderer.spacing = 1;
    String infoLabel = GameCanvas.strings[557];
    int infoLabelWidth = GameCanvas.textRenderer.getTextWidth(4, infoLabel);
    // The width of seven zero digits reserves a fixed field for the play count, so the following
    // positions do not depend on the count's own width.
    String extraLabel = "0000000";
    int extraWidth = GameCanvas.textRenderer.getTextWidth(4, extraLabel);
    
    graphics.setClip(drawX, drawY, 240, 348);
    graphics.drawImage(GameCanvas.images[40], drawX, drawY);
    graphics.setColor(16777215);
    graphics.fillRect(drawX, drawY, 240, 12);
    graphics.setColor(0);
    graphics.drawLine(drawX, 12, 240, 12);
    
    drawX += 2;
    // Clipping to DECK_EDITOR_ICONS_WIDTH[0] and shifting the image left by the matching offset
    // shows only that one icon from the strip in image 88; the other icon draws use the same
    // technique.
    graphics.setClip(drawX, drawY, DECK_EDITOR_ICONS_WIDTH[0], 12);
    graphics.drawImage(GameCanvas.images[88], drawX - DECK_EDITOR_ICONS_OFFSET[0], drawY);
    // The clip is widened again before the divider so the line is not cut to the icon's box.
    graphics.setClip(0, 0, 240, 348);
    graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
    
    drawX += 2 + DECK_EDITOR_ICONS_WIDTH[0];
    graphics.drawLine(drawX, drawY, drawX, 12);
    
    drawX += 3;
    GameCanvas.textRenderer.drawText(graphics, 4, infoLabel, drawX, 6, 35);
    
    drawX += infoLabelWidth + 2 + DECK_EDITOR_ICONS_WIDTH[0];
    graphics.drawLine(drawX, drawY, drawX, 12);
    
    drawX += 3;
    graphics.setClip(drawX, drawY, DECK_EDITOR_ICONS_WIDTH[1], 12);
    graphics.drawImage(GameCanvas.images[88], drawX - DECK_EDITOR_ICONS_OFFSET[1], drawY);
    
    drawX += DECK_EDITOR_ICONS_WIDTH[1] + 2 + extraWidth + 1;
    GameCanvas.textRenderer.drawText(graphics, 4, new StringBuffer().append("").append(GameCanvas.playCount).toString(), drawX, 6, 37);
    graphics.setClip(0, 0, 240, 348);
    
    drawX += DECK_EDITOR_ICONS_WIDTH[1];
    graphics.drawLine(drawX, drawY, drawX, 12);
    
    // The body starts 18 px down, below the 12-px header bar.
    drawY += 18;

    if (mode == 0) {

      drawX = 0;
      
      String xRectString = "000";
      int xRectStringWidth = GameCanvas.textRenderer.getTextWidth(4, xRectString);
      int xRectHalfStringWidth = xRectStringWidth / 2;
      // Column widths come from the widths of "000" and "00" so that three- and two-digit numbers
      // fit; e.g. a "000" 18 px wide gives a half-width of 9 and a name column of 129.
      int xRectWidth = 120 + xRectHalfStringWidth;
      
      String xRectSmallerString = "00";
      int xRectSmallerStringWidth = GameCanvas.textRenderer.getTextWidth(4, xRectSmallerString);
      int widthSmaller = DECK_EDITOR_ICONS_WIDTH[6];
      
      int widthBetween = DECK_EDITOR_ICONS_WIDTH[5] + xRectHalfStringWidth;
      
      // The sum of all columns plus 20 sets the width of the black fill behind the data row.
      int xRectTotal = xRectStringWidth + xRectWidth + xRectSmallerStringWidth + widthSmaller + widthBetween + 20;
      
      
      graphics.setClip(0, 0, 240, 348);
      
      graphics.setStrokeStyle(0);
      // The box is 26 px tall, enough for two 12-px rows and a 2-px gap.
      graphics.drawRect(drawX, drawY, 240, 26);
      graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
      
      // Each divider sits at the running sum of the column widths plus 4 px of padding; the data
      // row repeats the same sequence so its dividers line up with these.
      drawX += xRectStringWidth + 4;
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      drawX += xRectWidth + 4;
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      drawX += xRectSmallerStringWidth + 4;
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      drawX += widthSmaller + 4;
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      graphics.setStrokeStyle(0);
      
      drawX = 2 + xRectHalfStringWidth;
      String boxLabel2 = GameCanvas.strings[482];
      GameCanvas.textRenderer.drawText(graphics, 4, boxLabel2, drawX, drawY + 6, 41);
      
      drawX += 8 + xRectHalfStringWidth;
      String boxLabel1 = GameCanvas.strings[481];
      GameCanvas.textRenderer.drawText(graphics, 4, boxLabel1, drawX, drawY + 6, 35);
      
      // Centres icon 3 in the "00" column by taking half the column width minus half the icon
      // width.
      drawX += xRectWidth + 2 + (xRectSmallerStringWidth / 2 - DECK_EDITOR_ICONS_WIDTH[3] / 2);
      // Icons sit one pixel lower; the following +13 together with this +1 moves down 14 px in
      // total.
      drawY++;
      graphics.setClip(drawX, drawY, DECK_EDITOR_ICONS_WIDTH[3], 12);
      graphics.drawImage(GameCanvas.images[88], drawX - DECK_EDITOR_ICONS_OFFSET[3], drawY);
      
      drawX += xRectSmallerStringWidth / 2 + DECK_EDITOR_ICONS_WIDTH[3] / 2 + 4 + (widthSmaller / 2 - DECK_EDITOR_ICONS_WIDTH[4] / 2);
      graphics.setClip(drawX, drawY, DECK_EDITOR_ICONS_WIDTH[4], 12);
      graphics.drawImage(GameCanvas.images[88], drawX - DECK_EDITOR_ICONS_OFFSET[4], drawY);
      
      drawX += 4 + (widthSmaller / 2 + DECK_EDITOR_ICONS_WIDTH[4] / 2) + (widthBetween / 2 - DECK_EDITOR_ICONS_WIDTH[5] / 2);
      graphics.setClip(drawX, drawY, DECK_EDITOR_ICONS_WIDTH[5], 12);
      graphics.drawImage(GameCanvas.images[88], drawX - DECK_EDITOR_ICONS_OFFSET[5], drawY);
      
      graphics.setClip(0, 0, 240, 348);
      drawX = 0;
      drawY += 13;
      
      graphics.drawLine(drawX, drawY, 240, drawY);
      drawX = 0;
      
      graphics.setColor(0);
      // fill viewing window
      graphics.setClip(drawX, drawY, xRectTotal, 12);
      graphics.fillRect(drawX, drawY, xRectTotal, 12);
      
      graphics.setColor(16777215);
      graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
      
      drawX += xRectStringWidth + 4;
      // divider 1 ("|")
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      drawX += xRectWidth + 4;
      // divider 2
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      drawX += xRectSmallerStringWidth + 4;
      // divider 3
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      drawX += widthSmaller + 4;
      // divider 4
      graphics.drawLine(drawX, drawY, drawX, drawY + 12 + 12 + 2);
      
      graphics.setStrokeStyle(0);
      graphics.setColor(0);
             
      if (itemIndex != -1) {
        
        drawX = 0;
        drawX += 2;
        // Item cells: number, upper-case name, value, an icon chosen as 16 + getKind(), then
        // "count/max(owned − count)", e.g. count 2, max 3, owned 5 gives "2/3(3)".
        GameCanvas.textRenderer.drawText(graphics, 5, new StringBuffer().append("").append(ItemDatabase.items[itemIndex].getNumber()).toString(), drawX, drawY + 6, 35);
        drawX += xRectStringWidth + 6;

        GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[ItemDatabase.items[itemIndex].getNameKey()].toUpperCase(), drawX, drawY + 6, 35);
        drawX += xRectWidth + 2 + xRectSmallerStringWidth / 2;
        
        
        GameCanvas.textRenderer.drawText(graphics, 5, new StringBuffer().append("").append(ItemDatabase.items[itemIndex].getValue()).toString(), drawX, drawY + 6, 41);
        drawX += xRectSmallerStringWidth / 2 - 2 + (widthSmaller - DECK_EDITOR_ICONS_WIDTH[16 + ItemDatabase.items[itemIndex].getKind()] / 2);
        graphics.setClip(drawX, drawY, DECK_EDITOR_ICONS_WIDTH[16 + ItemDatabase.items[itemIndex].getKind()], 12);
        graphics.drawImage(GameCanvas.images[88], drawX - DECK_EDITOR_ICONS_OFFSET[16 + ItemDatabase.items[itemIndex].getKind()], drawY);
        drawX += 6 + (widthSmaller / 2 + DECK_EDITOR_ICONS_WIDTH[16 + ItemDatabase.items[itemIndex].getKind()] / 2) + (widthBetween / 2 - DECK_EDITOR_ICONS_WIDTH[5] / 2);
        GameCanvas.textRenderer.drawText(graphics, 12, new StringBuffer().append("").append(ItemDatabase.items[itemIndex].getCount()).append("/").append(ItemDatabase.items[itemIndex].getMax()).append("(").append(ItemDatabase.items[itemIndex].getOwnedCount() - ItemDatabase.items[itemIndex].getCount()).append(")").toString(), drawX, drawY + 7, 35);
      }
      
      
      
      drawY += 12;
      drawX = 0;
      graphics.setClip(0, 0, 240, 348);
      graphics.setStrokeStyle(0);
      graphics.drawLine(drawX, drawY, 240, drawY);
      
      if (itemIndex != -1) {
        drawX = 60 - titleWidth / 2;
        drawY += 6;
        
        // Effect type 2 prefixes the bonus percentage, and effect type 1 with kind 0 prefixes
        // damage and chance; a single item cannot match both tests, so at most one prefix is
        // added.
        String s = GameCanvas.strings[ItemDatabase.items[itemIndex].getDescriptionKey()];
        
        if (ItemDatabase.items[itemIndex].getEffectType() == 2)  
          s = new StringBuffer()
              .append(GameCanvas.strings[500])
              .append(":")
              .append(ItemDatabase.items[itemIndex].getBonusPercent())
              .append("%|")
              .append(s)
              .toString();
        
        // The multiplier is shown only above 1, e.g. damage 40, multiplier 2, chance 15 gives ":40
        // x 2|" then ":15%|" before the description; the "|" separators go to drawText with the
        // rest of the text.
        if (ItemDatabase.items[itemIndex].getEffectType() == 1 && ItemDatabase.items[itemIndex].getKind() == 0) 
          s = new StringBuffer()
              .append(GameCanvas.strings[498])
              .append(":")
              .append(ItemDatabase.items[itemIndex].getDamage())
              .append(ItemDatabase.items[itemIndex].getMultiplier() > 1 ? " x " + ItemDatabase.items[itemIndex].getMultiplier() : "")
              .append("|")
              .append(GameCanvas.strings[499])
              .append(":")
              .append(ItemDatabase.items[itemIndex].getChance())
              .append("%|")
              .append(s)
              .toString();
        
        drawX = 126;
        // The 34-px offset is only for this call and is taken off again straight after.
        drawY += 34;
        GameCanvas.textRenderer.drawText(graphics, 4, s.toUpperCase(), drawX, drawY, 102, 18);
        drawY -= 34;
      }

      drawX = 0;
      // The separator and the letter row use fixed y positions; the centre x of 120 is half the
      // 240-px width.
      drawY = 181;
      graphics.setClip(0, 0, 240, 348);
      graphics.setStrokeStyle(0);
      graphics.drawLine(drawX, drawY, 240, drawY);     
      drawY = 201;
      drawX = 120;
      drawLetterRow(drawX, drawY);
      
    }

    // Modes 1 and 2 still draw the header first, but drawTitle fills the whole 240×348 area black
    // over it.
    if (mode == 1)
      drawTitle();

    if (mode == 2)
      drawTitle();

    // Undoes the spacing of 1 set at the start of paint.
    GameCanvas.textRenderer.resetSpacing();

  }

  public final void handleInput() {

    switch (mode) {

      case 0:

        // The else-if chain handles only one key per call, in the order LEFT, RIGHT, UP, DOWN,
        // confirm, back.
        if ((GameCanvas.keyBits & 2) != 0) {
          // "LEFT"
          cursorPos--;

          // Wraps around, so LEFT from slot 0 goes to slot 5.
          if (cursorPos < 0)
            cursorPos = 5;

          letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(letters[cursorPos]);
          pressedFlags[0] = true;
          GameCanvas.soundPlayer.play(0, 13, 0);
        } else if ((GameCanvas.keyBits & 8) != 0) {
          // "RIGHT"
          cursorPos++;

          if (cursorPos > 5)
            cursorPos = 0;

          letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(letters[cursorPos]);
          pressedFlags[1] = true;
          GameCanvas.soundPlayer.play(0, 13, 0);
        } else if ((GameCanvas.keyBits & 1) != 0) {
          // "UP"
          letterIndex--;

          // The 27-character alphabet wraps both ways: UP from 'A' gives '-', and DOWN from '-'
          // gives 'A'.
          if (letterIndex < 0)
            letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1;

          letters[cursorPos] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(letterIndex);
          pressedFlags[2] = true;
          GameCanvas.soundPlayer.play(0, 13, 0);
        } else if ((GameCanvas.keyBits & 4) != 0) {
          // "DOWN"
          letterIndex++;

          if (letterIndex > "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1)
            letterIndex = 0;

          letters[cursorPos] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(letterIndex);
          pressedFlags[3] = true;
          GameCanvas.soundPlayer.play(0, 13, 0);
        } else if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
          // "ENTER"
          cursorPos = 0;
          
          boolean found = false;
          String code;
          int dashIndex;
          
          // the first dash ends the entered code
          if ((dashIndex = (code = new String(letters)).indexOf("-")) != -1)
            code = code.substring(0, dashIndex);     

          int index = 0;

          // Linear scan in which the first name that matches wins; nameIndices maps that name's
          // position to its slot in items.
          while (index < ItemDatabase.names.length) {
            
            if (!code.equals(ItemDatabase.names[index])) {
              index++;
              continue;
            }
            
            found = true;           
            int slot = ItemDatabase.nameIndices[index];    

            // Confirming the same code again unlocks it again and adds one to the owned count each
            // time.
            ItemDatabase.items[slot].unlock();

            ItemDatabase.items[slot].setOwnedCount(ItemDatabase.items[slot].getOwnedCount() + 1);

            itemIndex = slot;
            
            break;
          }

          // After an unmatched code the letters are kept for editing and message 556 is shown;
          // after a matched code every letter goes back to 'A'.
          if (!found) {
            
            // invalid code entered
            itemIndex = -1;
            mode = 1;
            messageIndex = 556;
          } else {
            
            // (re)set letters
            for (int i = 0; i < letters.length; i++) 
              letters[i] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);

          }
          // Resyncs letterIndex with slot 0 in both branches, since the cursor was reset.
          letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(letters[cursorPos]);
        } else if ((GameCanvas.keyBits & 256) != 0) { 
          GameCanvas.nextState = 5;
        }

        // Clearing the bits in every mode keeps one press from being handled on later calls.
        GameCanvas.clearKeyBits();

        return;

      // In message mode 1, confirm and back both return to code entry.
      case 1:
        if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0)
          mode = 0;
        else if ((GameCanvas.keyBits & 256) != 0)
          mode = 0;

        GameCanvas.clearKeyBits();

        return;

      // In mode 2, confirm returns to code entry, while back changes GameCanvas.nextState as back
      // does in mode 0.
      case 2:
        if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0)
          mode = 0;
        else if ((GameCanvas.keyBits & 256) != 0) {
          GameCanvas.nextState = 5;
        }

        GameCanvas.clearKeyBits();
        return;

    }
  }

  /**
   * Fills the whole screen black and draws strings[messageIndex] in upper case at 120,174, the
   * centre of the 240×348 area.
   */
  private void drawTitle() {    
    graphics.setColor(0);
    graphics.setClip(0, 0, 240, 348);
    graphics.fillRect(0, 0, 240, 348);
    GameCanvas.textRenderer.drawText(graphics, 5, GameCanvas.strings[messageIndex].toUpperCase(), 120, 174, 236, 40);
  }

  /**
   * Lays out a left arrow, the six letters and a right arrow around centerX, with up and down
   * arrows only around the selected letter; touch slots 4, 3, 2 and 5 (left, up, down, right) are
   * registered only when the unpressed image is drawn.
   */
  private void drawLetterRow(int centerX, int drawY) {
    
    // Together with the +34 below, the row moves down 19 px in total, so a call with 201 draws at
    // 220.
    drawY -= 15;   
    
    int letterWidth = GameCanvas.textRenderer.getTextWidth(4, "W");
    // Six letter widths plus five gaps of 10 px; e.g. a letterWidth of 10 gives 110.
    int rowWidth = letterWidth * letters.length + 10 * (letters.length - 1);
    // Starts the left arrow at centerX minus half of both arrows, the row, 12 px of padding and
    // two extra letter widths.
    int x = (centerX - (2 * HUD_ARROW_BUTTONS_WIDTHS[6] + rowWidth + 12 + letterWidth * 2) / 2);
    
    int letterHeight = GameCanvas.textRenderer.getLineHeight(4);
    drawY += 34;    
    
    int pos;
    if (pressedFlags[0]) {
      pos = (letterHeight - 14);
      graphics.setClip(x, drawY + pos, HUD_ARROW_BUTTONS_WIDTHS[6], 28);
      graphics.drawImage(GameCanvas.images[47], x - HUD_ARROW_BUTTONS_OFFSETS[6], drawY + pos);
      pressedFlags[0] = false;
    } else {
      pos = (letterHeight - 14);
      graphics.setClip(x, drawY + pos, HUD_ARROW_BUTTONS_WIDTHS[2], 28);
      graphics.drawImage(GameCanvas.images[47], x - HUD_ARROW_BUTTONS_OFFSETS[2], drawY + pos);
      GameMidlet.midletCanvas.buttons.addSlot(x, drawY + pos, 30, 30, 4, 4);
      GameMidlet.midletCanvas.buttons.getSlot(4).setLeft(x);
      GameMidlet.midletCanvas.buttons.getSlot(4).setTop(drawY + pos);
    }
    
    // Moves x to the centre of the first letter; the letters are drawn around a centre x.
    x += HUD_ARROW_BUTTONS_WIDTHS[6] + 6 + letterWidth / 2;
    
    for (int idx = 0; idx < letters.length; idx++) {
      // Only the selected slot gets arrows and a black box letterWidth*2 by letterHeight*2 with
      // the letter in font 5; the other slots use font 4.
      if (idx == cursorPos) {
        if (pressedFlags[2]) {
          pos = x - HUD_ARROW_BUTTONS_WIDTHS[4] / 2;
          // The 28-px up arrow ends 6 px above the box, and the down arrow starts 6 px below the
          // bottom of the box.
          int buttonY = drawY - 28 - 6;
          graphics.setClip(pos, buttonY, HUD_ARROW_BUTTONS_WIDTHS[4], 28);
          graphics.drawImage(GameCanvas.images[47], pos - HUD_ARROW_BUTTONS_OFFSETS[4], buttonY);
          pressedFlags[2] = false;
        } else {
          pos = x - HUD_ARROW_BUTTONS_WIDTHS[4] / 2;
          int buttonY = drawY - 28 - 6;
          graphics.setClip(pos, buttonY, HUD_ARROW_BUTTONS_WIDTHS[0], 28);
          graphics.drawImage(GameCanvas.images[47], pos - HUD_ARROW_BUTTONS_OFFSETS[0], buttonY);
          GameMidlet.midletCanvas.buttons.addSlot(pos, buttonY, 30, 30, 3, 3);
          GameMidlet.midletCanvas.buttons.getSlot(3).setLeft(pos);
          GameMidlet.midletCanvas.buttons.getSlot(3).setTop(buttonY);
        }
        
        graphics.setColor(0);
        graphics.setClip(x - letterWidth, drawY, letterWidth * 2, letterHeight * 2);
        graphics.fillRect(x - letterWidth, drawY, letterWidth * 2, letterHeight * 2);
        GameCanvas.textRenderer.drawText(graphics, 5, new StringBuffer().append("").append(letters[idx]).toString(), x, drawY + letterHeight / 2, 25);
        
        if (pressedFlags[3]) {
          pos = x - HUD_ARROW_BUTTONS_WIDTHS[4] / 2;
          int buttonY = drawY + 6 + letterHeight * 2;
          graphics.setClip(pos, buttonY, HUD_ARROW_BUTTONS_WIDTHS[5], 28);
          graphics.drawImage(GameCanvas.images[47], pos - HUD_ARROW_BUTTONS_OFFSETS[5], buttonY);
          pressedFlags[3] = false;
        } else {
          pos = x - HUD_ARROW_BUTTONS_WIDTHS[4] / 2;
          int buttonY = drawY + 6 + letterHeight * 2;
          graphics.setClip(pos, buttonY, HUD_ARROW_BUTTONS_WIDTHS[1], 28);
          graphics.drawImage(GameCanvas.images[47], pos - HUD_ARROW_BUTTONS_OFFSETS[1], buttonY);
          GameMidlet.midletCanvas.buttons.addSlot(pos, buttonY, 30, 30, 2, 2);
          GameMidlet.midletCanvas.buttons.getSlot(2).setLeft(pos);
          GameMidlet.midletCanvas.buttons.getSlot(2).setTop(buttonY);
        }
      } else
        GameCanvas.textRenderer.drawText(graphics, 4, new StringBuffer().append("").append(letters[idx]).toString(), x, drawY + letterHeight / 2, 25);
      
      // Each step advances 10 px plus one and a half letter widths from centre to centre.
      x += 10 + letterWidth / 2 + letterWidth;
    }
    
    // Takes back the last step's letterWidth + 10, which leaves x at the right edge of the last
    // letter, then adds a 6-px gap for the right arrow.
    x -= letterWidth + 10;
    x += 6;
    
    if (pressedFlags[1]) {
      pos = (letterHeight - 14);
      graphics.setClip(x, drawY + pos, HUD_ARROW_BUTTONS_WIDTHS[7], 28);
      graphics.drawImage(GameCanvas.images[47], x - HUD_ARROW_BUTTONS_OFFSETS[7], drawY + pos);
      pressedFlags[1] = false;
    } else {
      pos = (letterHeight - 14);
      graphics.setClip(x, drawY + pos, HUD_ARROW_BUTTONS_WIDTHS[3], 28);
      graphics.drawImage(GameCanvas.images[47], x - HUD_ARROW_BUTTONS_OFFSETS[3], drawY + pos);
      GameMidlet.midletCanvas.buttons.addSlot(x, drawY + pos, 30, 30, 5, 5);
      GameMidlet.midletCanvas.buttons.getSlot(5).setLeft(x);
      GameMidlet.midletCanvas.buttons.getSlot(5).setTop(drawY + pos);
      return;
    }
  }

}
