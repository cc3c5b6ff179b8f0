/*
 * Drives a shop screen with seven modes held in state: a two-item main menu (0), a two-item
 * submenu (1), a paged sell list of unlocked items (2), a carousel of card packs bought with
 * playCount points (3), a carousel of three offered items bought one at a time (4), a confirm or
 * notice page keyed by a string index (5), and a notice shown once after construction (6).
 * handleInput reads GameCanvas.keyBits each call and changes state and the shared selection,
 * scroll and quantity fields. It writes item ownership, points and cooldowns back to ItemDatabase
 * and GameCanvas, and saves after each purchase or sale. render then draws the header and menu
 * tiles and hands the body to one draw method per state, registering button areas with
 * midletCanvas as it goes. The two carousels share the slotScrollingLeft and slotScrollingRight
 * flags, which input sets and the draw methods advance and clear frame by frame.
 */
import javax.microedition.lcdui.Image;

public final class ShopScreen implements Constants, LayoutConstants2 {

  /**
   * Target set at the start of each render call; the private draw helpers draw through it, so they
   * only work when called from inside render.
   */
  private GraphicsWrapper      graphics;
  /**
   * Main-menu choice, 0 or 1; confirming it enters state menuIndex + 1.
   */
  private int                  menuIndex;
  /**
   * Submenu choice, 0 or 1; confirming it enters state submenuIndex + 3.
   */
  private int                  submenuIndex;
  /**
   * Current mode, 0 to 6; render and handleInput both branch on it, and any other value draws only
   * the header and menu row and ignores input.
   */
  private int                  state;
  /**
   * Running pen position; render resets both coordinates to 0 and each draw step advances them, so
   * the body methods start where the menu row ends.
   */
  private int                  drawX;
  private int                  drawY;
  /**
   * Page of ten rows in the sell list that holds selectedItem.
   */
  private int                  pageIndex;
  /**
   * In state 2 an index into validItems; in state 4 an index into GameCanvas.equippedItems.
   */
  private int                  selectedItem;
  /**
   * Pack shown in the centre of the state-3 carousel, 0 to stageLevel - 1; it also indexes
   * CARD_PACK_POINT_PRICE, GameCanvas.cooldowns and slotItems.
   */
  private int                  selectedSlot;
  /**
   * Index into GameCanvas.strings shown by drawMessage; in state 5 its value also picks which
   * state confirm and cancel return to, and 515 marks a pending sale.
   */
  private int                  key;
  private int                  itemCount;
  /**
   * ItemDatabase indices of unlocked items in database order, rebuilt by buildItemList; itemCount
   * is its length.
   */
  private int[]                validItems;
  /**
   * Number of ten-row pages, rounded up.
   */
  private int                  pages;
  /**
   * For each of the four groups, the ItemDatabase indices of available items; slotItemCounts holds
   * each row's length.
   */
  private int[][]              slotItems;
  private int[]                slotItemCounts;
  /**
   * True while the state-3 purchase popup is shown; input then only dismisses it.
   */
  private boolean              dropHover;
  /**
   * How many copies of the selected item the next sale removes; defaults to 1 when any copy is
   * sellable, else 0.
   */
  private int                  dropQuantity;
  /**
   * The three items drawn for a pack; each entry is reset to -1 once granted.
   */
  private int[]                dropSelection;
  private String               dropText;
  /**
   * Slide animation of the pack carousel: input sets a target offset in pixels and a step of one
   * twentieth of it, and drawShopCards moves the offset toward the target and clears the direction
   * flag once it is reached.
   */
  private int                  slotScrollStep;
  private int                  slotScrollOffset;
  private int                  slotScrollTarget;
  private boolean              slotScrollingLeft;
  private boolean              slotScrollingRight;
  /**
   * Sizes copied from images 94, 52 and 68 by loadMetrics; they stay 0 until a choice is confirmed
   * in state 0.
   */
  private int                  slideCardW;
  private int                  slideCardH;
  private int                  slideCardIconW;
  private int                  slideCardIconH;
  private int                  slotCardIconW;
  private int                  slotCardIconH;
  private int                  equipScrollStep;
  private int                  equipScrollOffset;
  private int                  equipScrollTarget;
  /**
   * Counts down once per handleInput call in state 2 and paces repeated up and down moves.
   */
  private int                  equipScrollCooldown;

  /**
   * Starts in the main menu with nothing selected; the item lists stay null until a menu choice
   * builds them.
   */
  public ShopScreen() {
    menuIndex = 0;
    submenuIndex = 0;
    state = 0;
    drawX = 0;
    drawY = 0;
    pageIndex = 0;
    selectedItem = 0;
    selectedSlot = 0;
    key = 0;
    itemCount = 0;
    validItems = null;
    pages = 0;
    slotItems = null;
    slotItemCounts = null;
    dropHover = false;
    dropQuantity = 1;
    // All three entries are equal, so the distinct-draw loop in state 3 runs at least once on the
    // first purchase.
    dropSelection = new int[] {
        -1, -1, -1
    };
    slotScrollStep = 0;
    slotScrollOffset = 0;
    slotScrollTarget = 0;
    slotScrollingLeft = false;
    slotScrollingRight = false;
    slideCardW = 0;
    slideCardH = 0;
    equipScrollStep = 0;
    equipScrollOffset = 0;
    equipScrollTarget = 0;
    equipScrollCooldown = 0;
    // A pending unlock flag opens the screen on the notice page for string 553 instead of the
    // menu; the flag is cleared so the notice appears only once.
    if (GameCanvas.unlockFlag) {
      state = 6;
      key = 553;
      GameCanvas.unlockFlag = false;
    }
  }

  /**
   * Rebuilds validItems in two passes: it counts unlocked items first so the array is sized
   * exactly, then fills it in database order. pages rounds itemCount up to whole tens, so 23 items
   * give 2 full pages plus 1, that is 3, and 0 items give 0 pages.
   */
  private void buildItemList() {
    itemCount = 0;
    // Drops the old array before collecting garbage so it can be reclaimed before the new one is
    // allocated.
    validItems = null;
    GraphicsWrapper.collectGarbage();
    for (int i = 0; i < ItemDatabase.items.length; i++) {
      if (ItemDatabase.items[i].isUnlocked()) {
        itemCount++;
      }
    }

    validItems = new int[itemCount];
    for (int i = 0, j = 0; i < ItemDatabase.items.length; i++) {
      if (ItemDatabase.items[i].isUnlocked()) {
        validItems[j++] = i;
      }
    }

    pages = itemCount / 10;
    if (itemCount % 10 != 0) {
      pages++;
    }
  }

  /**
   * Caches the sizes drawItemCard and the carousels lay out with: image 52 for the icon box, 68
   * for the item card and 94 for the pack card.
   */
  private void loadMetrics() {
    slideCardIconW = GameCanvas.imageWidths[52];
    slideCardIconH = GameCanvas.imageHeights[52];
    slotCardIconW = GameCanvas.imageWidths[68];
    slotCardIconH = GameCanvas.imageHeights[68];
    slideCardW = GameCanvas.imageWidths[94];
    slideCardH = GameCanvas.imageHeights[94];
  }

  /**
   * Draws the whole screen each frame in a fixed order: header bar with the points total, the row
   * of menu tiles, the body for the current state, and finally any popup. Later draws cover
   * earlier ones, so the dropHover popup has to come after drawShopCards.
   */
  public final void render(GraphicsWrapper graphics) {
    drawX = 0;
    drawY = 0;
    this.graphics = graphics;
    GameCanvas.textRenderer.spacing = 1;
    // The widths of the header label and of a seven-digit count reserve room, so the points field
    // keeps its place as the number changes.
    int playWidth = GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[516]);
    int playCountWidth = GameCanvas.textRenderer.getTextWidth(4, "0000000");
    // Image 93 is a strip of eight equal frames; the first four are plain tiles and the last four
    // are the highlighted ones.
    int menuW = GameCanvas.imageWidths[93] / 8;
    int menuH = GameCanvas.imageHeights[93];
    graphics.setClip(drawX, drawY, 240, 348);
    graphics.drawImage(GameCanvas.images[40], drawX, drawY);
    graphics.setColor(0xffffff);
    graphics.fillRect(drawX, drawY, 240, 12);
    graphics.setColor(0);
    graphics.drawLine(drawX, 12, 240, 12);
    drawX += 2;
    // The clip windows one icon out of the image-88 sheet: the sheet is drawn shifted left by that
    // icon's offset, so only that icon lands inside the clip.
    graphics.setClip(drawX, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[0], 12);
    graphics.drawImage(GameCanvas.images[88], drawX - Constants.DECK_EDITOR_ICONS_OFFSET[0],
        drawY);
    graphics.setClip(0, 0, 240, 348);
    // Header separators use the inverted stroke style until it is reset to 0 after the menu row.
    graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
    drawX += 2 + Constants.DECK_EDITOR_ICONS_WIDTH[0];
    graphics.drawLine(drawX, drawY, drawX, 12);
    drawX += 3;
    GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[516], drawX, 6, 35);
    drawX += playWidth + 2 + Constants.DECK_EDITOR_ICONS_WIDTH[0];
    graphics.drawLine(drawX, drawY, drawX, 12);
    drawX += 3;
    graphics.setClip(drawX, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[1], 12);
    graphics
        .drawImage(GameCanvas.images[88], drawX - Constants.DECK_EDITOR_ICONS_OFFSET[1], drawY);
    // Advances past the icon and the reserved seven-digit width before the count is drawn.
    drawX += Constants.DECK_EDITOR_ICONS_WIDTH[1] + 2 + playCountWidth + 1;
    GameCanvas.textRenderer.drawText(graphics, 4,
        (new StringBuffer()).append("").append(GameCanvas.playCount).toString(), drawX, 6, 37);
    graphics.setClip(0, 0, 240, 348);
    drawX += Constants.DECK_EDITOR_ICONS_WIDTH[1];
    graphics.drawLine(drawX, drawY, drawX, 12);
    // Menu tiles start 18 pixels down, 6 below the 12-pixel header.
    drawY += 18;
    // Centres four tiles with three 6-pixel gaps: with menuW 40 this gives 120 - (160 + 18) / 2 =
    // 31.
    drawX = 120 - ((menuW * 4) + 18) / 2;
    int arrowSize;
    // The arrows bracket the two main tiles in state 0 and all four tiles in state 1, so the right
    // arrow's x uses 2 or 4 tile widths.
    if (state == 0) {
      arrowSize = (drawX - (menuW >> 1) - 12);
      int arrowLeftY = drawY + (menuH >> 1) - 1;
      int arrowRightX = drawX + (menuW + 6) * 2 + 6;
      int arrowRightY = drawY + (menuH >> 1) - 1;
      // Each loop draws eight mirrored row pairs whose width shrinks from 9 to 2 pixels. The left
      // triangle keeps its right edge fixed, so it points left; the right one keeps its left edge
      // fixed, so it points right.
      for (int i = 0; i < 8; i++) {
        graphics.fillRect(arrowSize + i, arrowLeftY - i, 8 - i + 1, 1);
        graphics.fillRect(arrowSize + i, arrowLeftY + i, 8 - i + 1, 1);
      }

      for (int i = 0; i < 8; i++) {
        graphics.fillRect(arrowRightX, arrowRightY - i, 8 - i + 1, 1);
        graphics.fillRect(arrowRightX, arrowRightY + i, 8 - i + 1, 1);
      }

      GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
      GameMidlet.midletCanvas.addButtonFromCodes(altRect);
      GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 7);
      // These 30 by 30 areas around each arrow are larger than the 9-pixel triangles and carry
      // codes 4 and 5.
      GameMidlet.midletCanvas.addButton(arrowSize - 11 + 1, arrowLeftY - 15 + 1, 30, 30, 4, 4);
      GameMidlet.midletCanvas.addButton(arrowRightX - 11 + 1, arrowRightY - 15 + 1, 30, 30, 5, 5);
    } else if (state == 1) {
      arrowSize = (drawX - (menuW >> 1) - 12);
      int arrowLeftY = drawY + (menuH >> 1) - 1;
      int arrowRightX = drawX + (menuW + 6) * 4 + 6;
      int arrowRightY = drawY + (menuH >> 1) - 1;
      for (int i = 0; i < 8; i++) {
        graphics.fillRect(arrowSize + i, arrowLeftY - i, 8 - i + 1, 1);
        graphics.fillRect(arrowSize + i, arrowLeftY + i, 8 - i + 1, 1);
      }

      for (int i = 0; i < 8; i++) {
        graphics.fillRect(arrowRightX, arrowRightY - i, 8 - i + 1, 1);
        graphics.fillRect(arrowRightX, arrowRightY + i, 8 - i + 1, 1);
      }

      GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
      GameMidlet.midletCanvas.addButtonFromCodes(altRect);
      GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 7);
      GameMidlet.midletCanvas.addButton(arrowSize - 11 + 1, arrowLeftY - 15 + 1, 30, 30, 4, 4);
      GameMidlet.midletCanvas.addButton(arrowRightX - 11 + 1, arrowRightY - 15 + 1, 30, 30, 5, 5);
    }
    // Draws tiles 0 and 1; the highlighted tile takes its frame from the second half of the strip
    // and the others from the first half.
    for (int i = 0; i < 2; i++) {
      graphics.setClip(drawX + i * (menuW + 6), drawY, menuW, menuH);
      if (i == menuIndex) {
        graphics.drawImage(GameCanvas.images[93],
            drawX + i * (menuW + 6) - (i * menuW + menuW * 4), drawY);
        // This condition holds only when state is 1 and menuIndex is 0, so the extra tiles 2 and 3
        // appear only in the submenu.
        if (((menuIndex + 1 == 1) || (state == 3) || (state == 4))
            && (state == 1)) {
          for (int j = 2; j < 4; j++) {
            if ((submenuIndex + 2 == j) && (state != 0)) {
              graphics.setClip(drawX + j * (menuW + 6), drawY, menuW, menuH);
              graphics.drawImage(GameCanvas.images[93],
                  drawX + j * (menuW + 6) - (j * menuW + menuW * 4), drawY);
              if (state == 1) {
                // The caption for the chosen submenu tile is string j + 517, that is 519 or 520.
                GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[j + 517],
                    120, 174, 240, 40);
              }
            } else {
              graphics.setClip(drawX + j * (menuW + 6), drawY, menuW, menuH);
              graphics.drawImage(GameCanvas.images[93],
                  drawX + j * (menuW + 6) - j * menuW, drawY);
            }
          }

        }
        // In state 0 the caption of the highlighted main tile is string 517 or 518.
        if (state == 0) {
          GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[i + 517], 120, 174,
              240, 40);
        }
      } else {
        graphics.drawImage(GameCanvas.images[93],
            drawX + i * (menuW + 6) - i * menuW, drawY);
      }
    }

    // drawY now marks the top of the body area, 6 pixels under the tiles, where every body method
    // starts.
    drawY += menuH + 6;
    graphics.setStrokeStyle(0);
    graphics.setClip(0, 0, 240, 348);
    graphics.drawLine(0, drawY, 240, drawY);
    if (state == 2) {
      drawItemList();
    }
    if (state == 5) {
      drawMessage();
    }
    if (state == 3) {
      drawShopCards();
      if (dropHover) {
        // Full-screen popup listing the items received from the purchase
        String dropText = this.dropText;
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 348);
        graphics.fillRect(0, 0, 240, 348);
        GameCanvas.textRenderer.drawText(graphics, 5, dropText.toUpperCase(), 120, 174,
            228, 161);
        GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
        GameMidlet.midletCanvas.addButtonFromCodes(altRect);
      }
    }
    if (state == 4) {
      drawSlotCards();
    }
    // The constructor's notice reuses the same full-screen message page as state 5.
    if (state == 6) {
      drawMessage();
    }
    GameCanvas.textRenderer.resetSpacing();
  }

  /**
   * Processes one frame's key bits for the current state. Most branches clear the bits afterwards,
   * so one press acts once. Every change of state clears the canvas buttons, so the next render
   * registers only the new page's areas.
   */
  public final void handleInput() {
    // Reused below as the random group index for the offered items.
    int multiplier = 0;
    switch (state) {
      case 0: // '\0'
        // Bits 2 and 8 cycle the choice backwards and forwards with wraparound; 0x10 or 0x200
        // confirms; 0x100 hands control back by setting GameCanvas.nextState to 5.
        if ((GameCanvas.keyBits & 2) != 0) {
          menuIndex--;
          if (menuIndex < 0) {
            menuIndex = 1;
          }
        } else if ((GameCanvas.keyBits & 8) != 0) {
          menuIndex++;
          if (menuIndex > 1) {
            menuIndex = 0;
          }
        } else if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
          // Choice 0 enters the submenu (state 1) and choice 1 the sell list (state 2); the
          // selection and page restart at the top.
          state = menuIndex + 1;
          selectedItem = 0;
          pageIndex = 0;
          if (state == 2) {
            loadMetrics();
            buildItemList();
            // The default quantity is 1 when owned minus getCount is positive, so at least one
            // copy can be sold, and 0 otherwise.
            if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
                - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
              dropQuantity = 1;
            } else {
              dropQuantity = 0;
            }
          } else {
            // Entering the submenu rebuilds the per-group lists of available items, which both the
            // pack draws and the offered-item draw below read.
            loadMetrics();
            slotItemCounts = null;
            slotItems = null;
            GraphicsWrapper.collectGarbage();
            slotItems = new int[4][];
            slotItemCounts = new int[4];
            for (int i = 0; i < 4; i++) {
              slotItemCounts[i] = 0;
            }

            // The first pass counts items per group so each row can be sized exactly; getGroup has
            // to return 0 to 3 here.
            for (int i = 0; i < ItemDatabase.items.length; i++) {
              if (ItemDatabase.items[i].isAvailable()) {
                slotItemCounts[ItemDatabase.items[i].getGroup()]++;
              }
            }
            for (int i = 0; i < 4; i++) {
              int index = 0;
              slotItems[i] = new int[slotItemCounts[i]];
              for (int j = 0; j < ItemDatabase.items.length; j++) {
                if (ItemDatabase.items[j].isAvailable()
                    && ItemDatabase.items[j].getGroup() == i) {
                  slotItems[i][index] = j;
                  index++;
                }
              }
            }
            // Only when cooldownsReady is set is a new trio of offered items drawn, from one
            // random group below stageLevel. The flag is then cleared, so the same trio persists
            // across visits.
            if (GameCanvas.cooldownsReady) {
              multiplier = GameCanvas.randomInRange(0, GameCanvas.stageLevel - 1);
              // Redraws all entries until entries 0, 1 and 2 are pairwise different, which needs
              // at least three items in the chosen group.
              for (; (GameCanvas.equippedItems[0] == GameCanvas.equippedItems[1])
                  || (GameCanvas.equippedItems[1] == GameCanvas.equippedItems[2])
                  || (GameCanvas.equippedItems[2] == GameCanvas.equippedItems[0]);) {
                for (int i = 0; i < GameCanvas.equippedItems.length; i++) {
                  GameCanvas.equippedItems[i] = slotItems[multiplier]
                      [GameCanvas.randomInRange(0, slotItemCounts[multiplier] - 1)];
                }
              }
              GameCanvas.cooldownsReady = false;
            }
          }
          GameCanvas.soundPlayer.play(0, 12, 0);
          GameMidlet.midletCanvas.clearButtons();
        } else if ((GameCanvas.keyBits & 0x100) != 0) {
          GameCanvas.nextState = 5;
        }
        GameCanvas.clearKeyBits();
        break;

      case 1: // '\001'
        if ((GameCanvas.keyBits & 2) != 0) {
          submenuIndex--;
          if (submenuIndex < 0) {
            submenuIndex = 1;
          }
        } else if ((GameCanvas.keyBits & 8) != 0) {
          submenuIndex++;
          if (submenuIndex > 1) {
            submenuIndex = 0;
          }
        } else if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
          // Submenu choice 0 opens the pack carousel (state 3) and choice 1 the offered items
          // (state 4).
          state = submenuIndex + 3;
          GameCanvas.soundPlayer.play(0, 12, 0);
          GameMidlet.midletCanvas.clearButtons();
        } else
        if ((GameCanvas.keyBits & 0x100) != 0) {
          // Cancel returns to the main menu with the submenu choice reset.
          state = 0;
          submenuIndex = 0;
          GameMidlet.midletCanvas.clearButtons();
        }
        GameCanvas.clearKeyBits();
        break;

      case 2: // '\002'
        // Decremented on every call: after a move sets it to 2, the next move happens two calls
        // later. Bits 1 and 4 are not cleared here, so a held key keeps repeating at that pace.
        equipScrollCooldown--;
        if ((GameCanvas.keyBits & 1) != 0) {
          if (equipScrollCooldown <= 0) {
            selectedItem--;
            // Paging example with 23 items: from item 10 on page 1, a step back gives 9, which is
            // below 10, so page 0. From item 0 the index becomes -1 and wraps to item 22 on the
            // last page, 2.
            if (selectedItem < pageIndex * 10) {
              pageIndex--;
            }
            if (pageIndex < 0) {
              pageIndex = pages - 1;
            }
            if (selectedItem < 0) {
              selectedItem = itemCount - 1;
              pageIndex = pages - 1;
            }
            if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
                - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
              dropQuantity = 1;
            } else {
              dropQuantity = 0;
            }
            equipScrollCooldown = 2;
          }
        } else if ((GameCanvas.keyBits & 4) != 0) {
          if (equipScrollCooldown <= 0) {
            selectedItem++;
            // Crossing into the next block of ten moves the page on; stepping past the last item
            // wraps to item 0, page 0.
            if (selectedItem == pageIndex * 10 + 10) {
              pageIndex++;
            }
            if (selectedItem > itemCount - 1) {
              selectedItem = 0;
              pageIndex = 0;
            }
            if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
                - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
              dropQuantity = 1;
            } else {
              dropQuantity = 0;
            }
            equipScrollCooldown = 2;
          }
        } else if ((GameCanvas.keyBits & 8) != 0) {
          // Bit 8 raises the quantity only while owned - getCount - dropQuantity stays positive,
          // so it tops out at owned - getCount; bit 2 lowers it but never below 1.
          if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
              - ItemDatabase.items[validItems[selectedItem]].getCount()
              - dropQuantity > 0) {
            GameCanvas.soundPlayer.play(0, 13, 0);
            dropQuantity++;
          }
          GameCanvas.clearKeyBits();
        } else if ((GameCanvas.keyBits & 2) != 0) {
          GameCanvas.soundPlayer.play(0, 13, 0);
          if (dropQuantity > 1) {
            dropQuantity--;
          }
          GameCanvas.clearKeyBits();
        } else
        if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
          // Confirm opens the message page for string 515 only when something can be sold; the
          // sale itself waits for confirmation in state 5.
          if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
              - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
            key = 515;
            state = 5;
          }
          GameCanvas.clearKeyBits();
          GameMidlet.midletCanvas.clearButtons();
        } else
        if ((GameCanvas.keyBits & 0x100) != 0) {
          state = 0;
          GameCanvas.clearKeyBits();
          GameMidlet.midletCanvas.clearButtons();
        }
        break;

      case 3: // '\003'
        if (!dropHover) {
          if ((GameCanvas.keyBits & 2) != 0) {
            selectedSlot--;
            if (selectedSlot < 0) {
              selectedSlot = GameCanvas.stageLevel - 1;
            }
            slotScrollingRight = false;
            slotScrollingLeft = true;
            // Left: the carousel slides right by 120 plus half a card, in steps of a twentieth;
            // with slideCardW 80 the target is 160 and the step is 8.
            slotScrollStep = (120 + slideCardW / 2) / 20;
            slotScrollOffset = 0;
            slotScrollTarget = 120 + slideCardW / 2;
          } else if ((GameCanvas.keyBits & 8) != 0) {
            selectedSlot++;
            if (selectedSlot > GameCanvas.stageLevel - 1) {
              selectedSlot = 0;
            }
            slotScrollingRight = true;
            slotScrollingLeft = false;
            // Right: the target is negative and a tenth of a card shorter, for example -(120 + 40
            // - 8) = -152 with a step of 7 for an 80-pixel card.
            slotScrollStep = (120 + slideCardW / 2 - slideCardW / 10) / 20;
            slotScrollOffset = 0;
            slotScrollTarget = -(120 + slideCardW / 2 - slideCardW / 10);
          } else
          if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
            GameMidlet.midletCanvas.clearButtons();
            // A pack is bought only with enough points and a positive cooldowns count for that
            // slot. With enough points but a zero count nothing happens, and too few points shows
            // message 541.
            if (GameCanvas.playCount >= CARD_PACK_POINT_PRICE[selectedSlot]
                && GameCanvas.cooldowns[selectedSlot] > 0) {
              dropText = (new StringBuffer()).append(GameCanvas.strings[526]).append("| |").toString();
              // Slots other than 3 draw three distinct items from the slot's group; slot 3 draws
              // three independently, so repeats can occur.
              if (selectedSlot != 3) {
                for (; (dropSelection[0] == dropSelection[1])
                    || (dropSelection[1] == dropSelection[2])
                    || (dropSelection[2] == dropSelection[0]);) {
                  for (int l = 0; l < dropSelection.length; l++) {
                    dropSelection[l] = slotItems[selectedSlot]
                        [GameCanvas.randomInRange(0, slotItemCounts[selectedSlot] - 1)];
                  }
                }
              } else {
				for (int k = 0; k < dropSelection.length; k++) {
					dropSelection[k] =
						slotItems[selectedSlot][GameCanvas.randomInRange(0, slotItemCounts[selectedSlot] - 1)];
                }
              }
              // Each drawn item is unlocked if needed, gains one owned copy and is appended to the
              // popup text with a '|' after it, then its entry is set back to -1 so the next
              // distinct-draw loop starts from equal values.
              for (int i = 0; i < dropSelection.length; i++) {
                if (!ItemDatabase.items[dropSelection[i]].isUnlocked()) {
                  ItemDatabase.items[dropSelection[i]].unlock();
                }
                ItemDatabase.items[dropSelection[i]]
                    .setOwnedCount(ItemDatabase.items[dropSelection[i]].getOwnedCount() + 1);
                dropText = (new StringBuffer()).append(dropText)
                    .append(GameCanvas.strings[ItemDatabase.items[dropSelection[i]].getNameKey()])
                    .append("|").toString();
                dropSelection[i] = -1;
              }

              // Points and the slot's remaining count drop together, then the popup is raised and
              // the game saved.
              GameCanvas.playCount -= CARD_PACK_POINT_PRICE[selectedSlot];
              GameCanvas.cooldowns[selectedSlot]--;
              dropHover = true;
              GameCanvas.saveGame();
            } else if (GameCanvas.playCount < CARD_PACK_POINT_PRICE[selectedSlot]) {
              state = 5;
              key = 541;
            }
          } else
          if ((GameCanvas.keyBits & 0x100) != 0) {
            state = 1;
            GameMidlet.midletCanvas.clearButtons();
          }
        } else if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0
            || (GameCanvas.keyBits & 0x100) != 0) {
          dropHover = false;
        }
        GameCanvas.clearKeyBits();
        break;

      case 4: // '\004'
        if ((GameCanvas.keyBits & 2) != 0) {
          selectedItem--;
          if (selectedItem < 0) {
            // The selection cycles over three positions, the length of dropSelection.
            selectedItem = dropSelection.length - 1;
          }
          slotScrollingRight = false;
          slotScrollingLeft = true;
          // Uses the same slide maths as the pack carousel but based on the item card width; the
          // direction flags are shared with state 3, while the offset uses the equip fields.
          equipScrollStep =
              (120 + slotCardIconW / 2 - slotCardIconW / 10) / 20;
          equipScrollOffset = 0;
          equipScrollTarget =
              120 + slotCardIconW / 2 - slotCardIconW / 10;
        } else if ((GameCanvas.keyBits & 8) != 0) {
          selectedItem++;
          if (selectedItem > dropSelection.length - 1) {
            selectedItem = 0;
          }
          slotScrollingRight = true;
          slotScrollingLeft = false;
          equipScrollStep =
              (120 + slotCardIconW / 2 - slotCardIconW / 10) / 20;
          equipScrollOffset = 0;
          equipScrollTarget =
              -(120 + slotCardIconW / 2 - slotCardIconW / 10);
        } else
        if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
          // Buying needs an offered entry other than -1 and points of at least its full price. It
          // grants one copy, takes the price, marks the entry -1 and saves. An entry of -1 ignores
          // confirm, and too few points shows message 542.
          if (GameCanvas.equippedItems[selectedItem] != -1
              && GameCanvas.playCount
              >= ItemDatabase.items[GameCanvas.equippedItems[selectedItem]].getPrice()) {
            if (!ItemDatabase.items[GameCanvas.equippedItems[selectedItem]].isUnlocked()) {
              ItemDatabase.items[GameCanvas.equippedItems[selectedItem]].unlock();
            }
            ItemDatabase.items[GameCanvas.equippedItems[selectedItem]].setOwnedCount(
                ItemDatabase.items[GameCanvas.equippedItems[selectedItem]].getOwnedCount() + 1);
            GameCanvas.playCount -=
                ItemDatabase.items[GameCanvas.equippedItems[selectedItem]].getPrice();
            GameCanvas.equippedItems[selectedItem] = -1;
            GameCanvas.saveGame();
          } else if (GameCanvas.equippedItems[selectedItem] != -1 && GameCanvas.playCount
              < ItemDatabase.items[GameCanvas.equippedItems[selectedItem]].getPrice()) {
            key = 542;
            state = 5;
          }
          GameMidlet.midletCanvas.clearButtons();
        } else
        if ((GameCanvas.keyBits & 0x100) != 0) {
          state = 1;
          selectedItem = 0;
          GameMidlet.midletCanvas.clearButtons();
        }
        GameCanvas.clearKeyBits();
        break;

      case 5: // '\005'
        if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
          // Only key 515 carries an action on confirm: the sale of dropQuantity copies of the
          // selected item.
          if (key == 515) {
            // Sell the chosen quantity of the selected item
            int index = validItems[selectedItem];
            ItemDatabase.items[index]
                .setOwnedCount(ItemDatabase.items[index].getOwnedCount() - dropQuantity);
            // An item with zero in both getCount and its owned count is discarded.
            if (ItemDatabase.items[index].getCount() == 0
                && ItemDatabase.items[index].getOwnedCount() == 0) {
              ItemDatabase.items[index].discard();
            }
            // Pays a tenth of the price per copy, dividing before multiplying: a price of 95 and 2
            // copies give 9 * 2 = 18 points.
            GameCanvas.playCount += ItemDatabase.items[index].getPrice() / 10 * dropQuantity;
            // The list is rebuilt because the sold item may have left the unlocked set; an empty
            // list sends the screen back to the main menu after saving.
            buildItemList();
            if (itemCount == 0) {
              selectedItem = 0;
              pageIndex = 0;
              GameCanvas.saveGame();
              state = 0;
              GameMidlet.midletCanvas.clearButtons();
              GameCanvas.clearKeyBits();
              break;
            }
            // When the sold item has no owned copies left, the selection steps back one with the
            // same page and wrap rules as a backward move, so it stays inside a list that may now
            // be one shorter.
            if (ItemDatabase.items[index].getOwnedCount() == 0
                && selectedItem > 0) {
              selectedItem--;
              if (selectedItem < pageIndex * 10) {
                pageIndex--;
              }
              if (pageIndex < 0) {
                pageIndex = pages - 1;
              }
              if (selectedItem < 0) {
                selectedItem = itemCount - 1;
                pageIndex = pages - 1;
              }
            }
            // The quantity resets to the default for whichever item is now selected.
            if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
                - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
              dropQuantity = 1;
            } else {
              dropQuantity = 0;
            }
            if (selectedItem < 0) {
              selectedItem = itemCount - 1;
            }
            GameCanvas.saveGame();
            state = 2;
          } else if (key == 541) {
            state = 3;
          } else if (key == 542) {
            state = 4;
          } else {
            state = 0;
          }
          GameMidlet.midletCanvas.clearButtons();
        } else
        if ((GameCanvas.keyBits & 0x100) != 0) {
          // Cancelling a sale restores the default quantity and returns to the list without
          // changing ownership.
          if (key == 515) {
            if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
                - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
              dropQuantity = 1;
            } else {
              dropQuantity = 0;
            }
            state = 2;
          } else if (key == 541) {
            state = 3;
          } else if (key == 542) {
            state = 4;
          } else {
            selectedItem = 0;
            state = 0;
          }
          GameMidlet.midletCanvas.clearButtons();
        }
        GameCanvas.clearKeyBits();
        break;

      case 6: // '\006'
        // Confirm leaves the notice for the main menu; cancel leaves the screen the same way as in
        // state 0.
        if ((GameCanvas.keyBits & 0x10) != 0 || (GameCanvas.keyBits & 0x200) != 0) {
          state = 0;
          GameMidlet.midletCanvas.clearButtons();
        } else
        if ((GameCanvas.keyBits & 0x100) != 0) {
          GameCanvas.nextState = 5;
          GameMidlet.midletCanvas.clearButtons();
        }
        GameCanvas.clearKeyBits();
        break;

      default:
        break;
    }
  }

  /**
   * Draws the sell table: a header row of column labels and icons, up to ten 12-pixel rows for the
   * current page, and a pager row. Below it, the selected item's card fills the left half and its
   * description the right half.
   */
  private void drawItemList() {
    drawX = 0;
    // Column widths come from text sizes. The number column fits three digits, the name column is
    // 80 plus half that width, the type column is the width of string 524, the price column fits
    // four digits, and the quantity column is its icon plus half the number width. totalW sums
    // them plus 20.
    int numW = GameCanvas.textRenderer.getTextWidth(4, "000");
    int menuH = 80 + numW / 2;
    int itemH = GameCanvas.textRenderer.getTextWidth(4, GameCanvas.strings[524]);
    int costW = GameCanvas.textRenderer.getTextWidth(4, "0000");
    int amountW = DECK_EDITOR_ICONS_WIDTH[27]
        + numW / 2;
    int totalW = numW
        + menuH + itemH + costW + amountW + 20;
    graphics.setClip(0, 0, 240, 348);
    graphics.setStrokeStyle(0);
    // The outer box is 134 pixels high: 12 for the header, 120 for ten rows and 2 spare; the four
    // separators span the same height.
    graphics.drawRect(drawX, drawY, 240, 134);
    graphics.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
    drawX += numW + 4;
    graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
    drawX += menuH + 4;
    graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
    drawX += itemH + 4;
    graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
    drawX += costW + 4;
    graphics.drawLine(drawX, drawY, drawX, drawY + 120 + 12 + 2);
    graphics.setStrokeStyle(0);
    drawX = 2 + numW / 2;
    GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[482], drawX, drawY + 6, 41);
    drawX += 8 + numW / 2;
    GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[481], drawX, drawY + 6, 35);
    drawX += menuH + 2 + (itemH / 2 - Constants.DECK_EDITOR_ICONS_WIDTH[26] / 2);
    drawY++;
    graphics.setClip(drawX, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[26], 12);
    graphics
        .drawImage(GameCanvas.images[88], drawX - Constants.DECK_EDITOR_ICONS_OFFSET[26], drawY);
    drawX += itemH / 2 + Constants.DECK_EDITOR_ICONS_WIDTH[26] / 2 + 4 + (costW / 2 - Constants.DECK_EDITOR_ICONS_WIDTH[1] / 2);
    graphics.setClip(drawX, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[1], 12);
    graphics
        .drawImage(GameCanvas.images[88], drawX - Constants.DECK_EDITOR_ICONS_OFFSET[1], drawY);
    drawX += 4 + (costW / 2 + Constants.DECK_EDITOR_ICONS_WIDTH[1] / 2)
        + (amountW / 2 - Constants.DECK_EDITOR_ICONS_WIDTH[27] / 2);
    graphics.setClip(drawX, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[27], 12);
    graphics
        .drawImage(GameCanvas.images[88], drawX - Constants.DECK_EDITOR_ICONS_OFFSET[27], drawY);
    graphics.setClip(0, 0, 240, 348);
    drawX = 0;
    drawY += 13;
    graphics.drawLine(drawX, drawY, 240, drawY);
    int endIdx;
    // endIdx is the smaller of the page end and itemCount, since the first branch reduces to
    // itemCount; page 2 of 23 items ends at 23, not 30.
    if (pageIndex * 10 + 10 > itemCount) {
      endIdx = pageIndex * 10 + (itemCount - pageIndex * 10);
    } else {
      endIdx = pageIndex * 10 + 10;
    }
    String prtString;
    for (int i = pageIndex * 10; i < endIdx; i++) {
      // The selected row gets a filled black band across totalW and the alternate fonts 5 and 12;
      // its quantity cell shows the live dropQuantity instead of the default.
      if (i == selectedItem) {
        drawX = 0;
        graphics.setColor(0);
        graphics.setClip(drawX, drawY, totalW, 14);
        graphics.fillRect(drawX, drawY, totalW, 14);
        drawX += 2;
        GameCanvas.textRenderer.drawText(graphics, 5,
            (new StringBuffer()).append("").append(ItemDatabase.items[validItems[i]].getNumber())
                .toString(),
            drawX, drawY + 6, 35);
        drawX += numW + 6;
        // Names longer than 12 characters are cut to 12 and marked with a trailing dot; strings of
        // length 0 or 1 are used unchanged.
        if ((prtString = GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()])
            .length() > 1) {
          prtString = (new StringBuffer())
              .append(GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()].substring(
                  0, GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()]
                    .length() <= 12 ? GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()]
                    .length() : 12))
              .append(GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()]
                  .length() <= 12 ? "" : ".").toString();
        }
        GameCanvas.textRenderer.drawText(graphics, 5, prtString, drawX, drawY + 6, 35);
        drawX += menuH + 2 + itemH / 2;
        GameCanvas.textRenderer.drawText(graphics, 5,
            GameCanvas.strings[521 + ItemDatabase.items[validItems[i]].getGroup()], drawX, drawY + 6,
            41);
        drawX += itemH / 2 + 4 + costW / 2;
        // The price column shows price / 10, the same amount a sale pays per copy.
        GameCanvas.textRenderer.drawText(graphics, 5,
            (new StringBuffer()).append("").append(ItemDatabase.items[validItems[i]].getPrice() / 10)
                .toString(),
            drawX, drawY + 6, 41);
        drawX += 8 + costW / 2 + (amountW / 2 - Constants.DECK_EDITOR_ICONS_WIDTH[27] / 2);
        // The quantity cell reads chosen/remaining(getCount), where remaining is owned - getCount
        // - chosen; owned 5, count 1 and chosen 2 give 2/2(1).
        GameCanvas.textRenderer.drawText(graphics, 12, (new StringBuffer()).append(dropQuantity)
            .append("/").append(ItemDatabase.items[validItems[i]].getOwnedCount()
                - ItemDatabase.items[validItems[i]].getCount() - dropQuantity)
            .append("(").append(ItemDatabase.items[validItems[i]].getCount()).append(")")
            .toString(), drawX, drawY + 7, 35);
        drawY += 12;
      } else {
        drawX = 2;
        GameCanvas.textRenderer.drawText(graphics, 4,
            (new StringBuffer()).append("").append(ItemDatabase.items[validItems[i]].getNumber())
                .toString(),
            drawX, drawY + 6, 35);
        drawX += numW + 6;
        if ((prtString = GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()])
            .length() > 1) {
          prtString = (new StringBuffer())
              .append(GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()].substring(
                  0, GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()]
                    .length() <= 12 ? GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()]
                    .length() : 12))
              .append(GameCanvas.strings[ItemDatabase.items[validItems[i]].getNameKey()]
                  .length() <= 12 ? "" : ".").toString();
        }
        GameCanvas.textRenderer.drawText(graphics, 4, prtString, drawX, drawY + 6, 35);
        drawX += menuH + 2 + itemH / 2;
        GameCanvas.textRenderer.drawText(graphics, 4,
            GameCanvas.strings[521 + ItemDatabase.items[validItems[i]].getGroup()], drawX, drawY + 6,
            41);
        drawX += itemH / 2 + 4 + costW / 2;
        GameCanvas.textRenderer.drawText(graphics, 4,
            (new StringBuffer()).append("").append(ItemDatabase.items[validItems[i]].getPrice() / 10)
                .toString(),
            drawX, drawY + 6, 41);
        drawX += 8 + costW / 2 + (amountW / 2 - Constants.DECK_EDITOR_ICONS_WIDTH[27] / 2);
        // Unselected rows show the default quantity: 1 if any copy is sellable, else 0.
        int modCount;
        if (ItemDatabase.items[validItems[i]].getOwnedCount()
            - ItemDatabase.items[validItems[i]].getCount() > 0) {
          modCount = 1;
        } else {
          modCount = 0;
        }
        GameCanvas.textRenderer.drawText(graphics, 11, (new StringBuffer()).append(modCount)
            .append("/").append(ItemDatabase.items[validItems[i]].getOwnedCount()
                - ItemDatabase.items[validItems[i]].getCount() - modCount)
            .append("(").append(ItemDatabase.items[validItems[i]].getCount()).append(")")
            .toString(), drawX, drawY + 7, 35);
        drawY += 12;
      }
    }

    // Pads for missing rows so the pager stays at a fixed height: a last page with 3 rows adds 7 *
    // 12 = 84 pixels, and a page with no rows adds nothing.
    if (pageIndex * 10 + 10 - endIdx < 10) {
      drawY += (pageIndex * 10 + 10 - endIdx) * 12;
    }
    drawX = 0;
    graphics.setClip(0, 0, 240, 348);
    graphics.setStrokeStyle(0);
    drawX += costW;
    graphics.drawLine(drawX, drawY + 1, drawX, (drawY + 12) - 1);
    drawX = 240 - costW - 1;
    graphics.drawLine(drawX, drawY + 1, drawX, (drawY + 12) - 1);
    drawX = costW / 2 + 2;
    // Two small four-row triangles flank the pager; the left one widens downward and the right one
    // narrows downward.
    for (int i = 1; i <= 4; i++) {
      graphics.fillRect((drawX - i) - 1, (drawY + 4) + (i - 1), i * 2 - 1, 1);
    }

    drawX = 240 - costW / 2;
    for (int i = 4; i > 0; i--) {
      graphics.fillRect(drawX - i, (drawY + 8) - (i - 1), i * 2 - 1, 1);
    }

    // The page label is 1-based, so the last of three pages reads 3/3.
    GameCanvas.textRenderer.drawText(graphics, 11,
        (new StringBuffer()).append(pageIndex + 1).append("/").append(pages).toString(), 120,
        drawY + 6, 41);
    drawX = 0;
    drawY += 12;
    graphics.drawLine(drawX, drawY, 240, drawY);
    graphics.setStrokeStyle(0);
    graphics.setClip(0, 0, 240, 348);
    // A vertical rule splits the lower area at x 120: the card is centred on x 60, and the text
    // starts at x 126 with width 102.
    graphics.drawLine(120, drawY, 120, 348);
    drawX = 60 - slotCardIconW / 2;
    drawY += 6;
    drawItemCard(validItems[selectedItem], drawX, drawY);
    int i = ItemDatabase.items[validItems[selectedItem]].getDescriptionKey();
    String skillString = GameCanvas.strings[i];
    // Effect type 2 prefixes a bonus-percent line. Effect type 1 on kind 0 prefixes damage, with '
    // x n' only when the multiplier exceeds 1, followed by a chance line. Lines are joined with
    // '|'.
    if (ItemDatabase.items[validItems[selectedItem]].getEffectType() == 2) {
      skillString = (new StringBuffer())
          .append(GameCanvas.strings[500]).append(":")
          .append(ItemDatabase.items[validItems[selectedItem]].getBonusPercent()).append("%|")
          .append(skillString).toString();
    }
    if (ItemDatabase.items[validItems[selectedItem]].getEffectType() == 1
        && ItemDatabase.items[validItems[selectedItem]].getKind() == 0) {
      skillString = (new StringBuffer())
          .append(GameCanvas.strings[498]).append(":")
          .append(ItemDatabase.items[validItems[selectedItem]].getDamage())
          .append(ItemDatabase.items[validItems[selectedItem]].getMultiplier() <= 1 ? ""
              : (new StringBuffer()).append(" x ")
                  .append(ItemDatabase.items[validItems[selectedItem]].getMultiplier()).toString())
          .append("|").append(GameCanvas.strings[499]).append(":")
          .append(ItemDatabase.items[validItems[selectedItem]].getChance()).append("%|")
          .append(skillString).toString();
    }
    drawX = 126;
    GameCanvas.textRenderer.drawText(graphics, 4, skillString.toUpperCase(), drawX, drawY, 102,
        18);
    GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
    GameMidlet.midletCanvas.addButtonFromCodes(altRect);
    GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 72);
  }

  /**
   * Draws three pack cards, previous, selected and next, with wraparound over stageLevel slots.
   * Each card has a title, the pack image, a price row and a remaining-count row. The two arrow
   * buttons follow at the bottom.
   */
  private void drawShopCards() {
	int fontH = GameCanvas.textRenderer.getLineHeight(4);
    int slot = 0;
    drawX = 0;
    // Card centres start a little left of the screen edge and advance by half a card plus 120
    // minus a tenth of a card. With slideCardW 80 the centres are -32, 120 and 272, so only the
    // middle card is fully visible.
    int cardX = 0 - slideCardW / 2 + slideCardW / 10;
    for (int k = 0; k < 3; k++) {
      switch (k) {
        case 0:
          // Slot 0 wraps backward to stageLevel - 1, and the last slot wraps forward to 0.
          slot = ((selectedSlot - 1) < 0 ? (GameCanvas.stageLevel - 1) : selectedSlot - 1);
          break;

        case 1:
          slot = selectedSlot;
          break;

        case 2:
          slot = ((selectedSlot + 1) == GameCanvas.stageLevel ? 0 : selectedSlot + 1);
          break;
      }
      // While sliding, the offset is checked once per card, so it can advance up to three steps
      // per render. Each card shows the slot one position toward the previous selection, so the
      // old arrangement appears to slide away; reaching the target clears the flag and zeroes the
      // offset.
      if (slotScrollingLeft) {
        if (cardX + slotScrollOffset < cardX + slotScrollTarget) {
          slotScrollOffset += slotScrollStep;
          slot++;
          if (slot > (GameCanvas.stageLevel - 1)) {
            slot = 0;
          }
        } else {
          slotScrollingLeft = false;
          slotScrollOffset = 0;
        }
      }
      if (slotScrollingRight) {
        if (cardX + slotScrollOffset > cardX + slotScrollTarget) {
          slotScrollOffset -= slotScrollStep;
          slot--;
          if (slot < 0) {
            slot = GameCanvas.stageLevel - 1;
          }
        } else {
          slotScrollingRight = false;
          slotScrollOffset = 0;
        }
      }
      // Vertically centres the card plus its two 12-pixel rows around y 174, then lifts the title
      // 20 pixels above that.
      drawY = 174 - (slideCardH + 24) / 2;
      drawY -= 20;
      GameCanvas.textRenderer.drawText(graphics, 4, GameCanvas.strings[slot + 521],
          cardX + slotScrollOffset, drawY, 25);
      drawY += fontH + 6;
      int cardLeft = cardX - slideCardW / 2;
      graphics.setClip(cardLeft + slotScrollOffset, drawY, slideCardW, slideCardH);
      graphics.drawImage(GameCanvas.images[slot + 94], cardLeft + slotScrollOffset, drawY);
      drawY += slideCardH;
      graphics.setStrokeStyle(0);
      graphics.setClip(0, 0, 240, 348);
      graphics.drawRect(cardLeft + slotScrollOffset, drawY, slideCardW - 1, 12);
      graphics.setClip(cardLeft + slotScrollOffset + 6, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[1], 12);
      graphics.drawImage(GameCanvas.images[88], cardLeft + slotScrollOffset + 6
          - Constants.DECK_EDITOR_ICONS_OFFSET[1], drawY);
      GameCanvas.textRenderer.drawText(graphics, 4,
          (new StringBuffer()).append("").append(CARD_PACK_POINT_PRICE[slot]).toString(), cardLeft + slotScrollOffset
              + (slideCardW - 6), drawY + 6, 37);
      drawY += 12;
      graphics.setClip(0, 0, 240, 348);
      graphics.drawRect(cardLeft + slotScrollOffset, drawY, slideCardW - 1, 12);
      graphics.setClip(cardLeft + slotScrollOffset + 6, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[26], 12);
      graphics.drawImage(GameCanvas.images[88], cardLeft + slotScrollOffset + 6
          - Constants.DECK_EDITOR_ICONS_OFFSET[26], drawY);
      String countText;
      // The remaining count is shown with two digits, so 7 reads 07; zero shows string 525
      // instead.
      if (GameCanvas.cooldowns[slot] > 0) {
        countText = (new StringBuffer())
            .append("")
            .append((GameCanvas.cooldowns[slot] < 10 ? "0" : ""))
              .append(GameCanvas.cooldowns[slot])
              .toString();
      } else {
          countText = GameCanvas.strings[525];
      }
      GameCanvas.textRenderer.drawText(graphics, 4, countText, cardLeft + slotScrollOffset + slideCardW - 6,
          drawY + 6, 37);
      cardX = cardLeft + (slideCardW + 120 - slideCardW / 10);
    }

    // Arrow buttons sit at y 278; their images show frame 6 or 7 while the matching slide runs,
    // and frame 2 or 3 otherwise.
    drawY = 278;
    drawX = 6;
    GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
    GameMidlet.midletCanvas.addButtonFromCodes(altRect);
    GameMidlet.midletCanvas.addButton(drawX - (30 - HUD_ARROW_BUTTONS_WIDTHS[3]) / 2, drawY - 1, 30, 30, 4, 4);
    GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 72);
    if (slotScrollingLeft) {
      drawButtonHighlight(drawX, drawY);
    } else {
      drawButtonIdle(drawX, drawY);
    }
    drawX = 234 - HUD_ARROW_BUTTONS_WIDTHS[3];
    GameMidlet.midletCanvas.addButton(drawX - (30 - HUD_ARROW_BUTTONS_WIDTHS[3]) / 2, drawY - 1, 30, 30, 5, 5);
    if (slotScrollingRight) {
      drawButtonPressed(drawX, drawY);
    } else {
      drawButtonDisabled(drawX, drawY);
    }
  }

  /**
   * Runs the same carousel as drawShopCards over the entries of GameCanvas.equippedItems, using
   * the item card size and the equip scroll fields. An entry of -1 draws image 64 and string 525
   * in place of a card and a price.
   */
  private void drawSlotCards() {
    int slot = 0;
    drawX = 0;
    int cardX = 0 - slotCardIconW / 2 + slotCardIconW / 10;
    for (int k = 0; k < 3; k++) {
      switch (k) {
        case 0:
          slot =
              ((selectedItem - 1) < 0 ? (GameCanvas.equippedItems.length - 1) : selectedItem - 1);
          break;

        case 1:
          slot = selectedItem;
          break;

        case 2:
          slot = ((selectedItem + 1) == GameCanvas.equippedItems.length ? 0 : selectedItem + 1);
          break;
      }
      if (slotScrollingLeft) {
        if (cardX + equipScrollOffset < cardX + equipScrollTarget) {
          equipScrollOffset += equipScrollStep;
          slot++;
          if (slot > (GameCanvas.equippedItems.length - 1)) {
            slot = 0;
          }
        } else {
          slotScrollingLeft = false;
          equipScrollOffset = 0;
        }
      }
      if (slotScrollingRight) {
        if (cardX + equipScrollOffset > cardX + equipScrollTarget) {
          equipScrollOffset -= equipScrollStep;
          slot--;
          if (slot < 0) {
            slot = GameCanvas.equippedItems.length - 1;
          }
        } else {
          slotScrollingRight = false;
          equipScrollOffset = 0;
        }
      }
      // Centres the card and its single 12-pixel price row on y 174.
      drawY = 174 - (slotCardIconH + 12) / 2;
      int cardLeft = cardX - slotCardIconW / 2;
      if (GameCanvas.equippedItems[slot] != -1) {
        drawItemCard(GameCanvas.equippedItems[slot], cardLeft + equipScrollOffset, drawY);
      } else {
        graphics.setClip(cardLeft + equipScrollOffset, drawY, slotCardIconW, slotCardIconH);
        graphics.drawImage(GameCanvas.images[64], cardLeft + equipScrollOffset, drawY);
      }
      drawY += slotCardIconH;
      graphics.setStrokeStyle(0);
      graphics.setClip(0, 0, 240, 348);
      graphics.drawRect(cardLeft + equipScrollOffset, drawY, slotCardIconW - 1, 12);
      graphics.setClip(cardLeft + equipScrollOffset + 6, drawY, Constants.DECK_EDITOR_ICONS_WIDTH[1], 12);
      graphics.drawImage(GameCanvas.images[88], cardLeft + equipScrollOffset + 6
          - Constants.DECK_EDITOR_ICONS_OFFSET[1], drawY);
      String priceText;
      if (GameCanvas.equippedItems[slot] != -1) {
        priceText = (new StringBuffer())
            .append("").append(ItemDatabase.items[GameCanvas.equippedItems[slot]].getPrice())
            .toString();
      } else {
        priceText = GameCanvas.strings[525];
      }
      GameCanvas.textRenderer.drawText(graphics, 4, priceText, cardLeft + equipScrollOffset
          + (slotCardIconW - 6), drawY + 6, 37);
      cardX = cardLeft + (slotCardIconW + 120 - slotCardIconW / 10);
    }

    drawY = 278;
    drawX = 6;
    GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
    GameMidlet.midletCanvas.addButtonFromCodes(altRect);
    GameMidlet.midletCanvas.addButton(drawX - (30 - HUD_ARROW_BUTTONS_WIDTHS[3]) / 2, drawY - 1, 30, 30, 4, 4);
    GameMidlet.midletCanvas.addButton(0, 0, 240, 348, -1, 72);
    if (slotScrollingLeft) {
      drawButtonHighlight(drawX, drawY);
    } else {
      drawButtonIdle(drawX, drawY);
    }
    drawX = 234 - HUD_ARROW_BUTTONS_WIDTHS[3];
    GameMidlet.midletCanvas.addButton(drawX - (30 - HUD_ARROW_BUTTONS_WIDTHS[3]) / 2, drawY - 1, 30, 30, 5, 5);
    if (slotScrollingRight) {
      drawButtonPressed(drawX, drawY);
    } else {
      drawButtonDisabled(drawX, drawY);
    }
  }

  /**
   * Blanks the whole screen to black and shows string key centred at 120, 174; no other content is
   * drawn on this page.
   */
  private void drawMessage() {
    graphics.setColor(0);
    graphics.setClip(0, 0, 240, 348);
    graphics.fillRect(0, 0, 240, 348);
    GameCanvas.textRenderer
        .drawText(graphics, 5, GameCanvas.strings[key], 120, 174, 228, 40);
    GameMidlet.midletCanvas.addButtonFromCodes(defaultRect);
    GameMidlet.midletCanvas.addButtonFromCodes(altRect);
  }

  /**
   * Draws one item card at x, y: a background and icon chosen by kind, the effect-type label and
   * value over the icon, the name cut to 11 characters below, and in state 4 a description cut to
   * 43 characters. Kind 3 picks its icon by getSubType, falling back to image 50.
   */
  private void drawItemCard(int itemId, int x, int y) {
    Image icon = null;
    Image cardImage = null;
    GameCanvas.textRenderer.spacing = 1;
    switch (ItemDatabase.items[itemId].getKind()) {
      case 0: // '\0'
        icon = GameCanvas.images[52];
        cardImage = GameCanvas.images[68];
        break;

      case 1: // '\001'
        icon = GameCanvas.images[48];
        cardImage = GameCanvas.images[66];
        break;

      case 2: // '\002'
        icon = GameCanvas.images[51];
        cardImage = GameCanvas.images[67];
        break;

      case 3: // '\003'
        if (ItemDatabase.items[itemId].getSubType() == 4) {
          icon = GameCanvas.images[53];
        } else if (ItemDatabase.items[itemId].getSubType() == 12) {
          icon = GameCanvas.images[54];
        } else if (ItemDatabase.items[itemId].getSubType() == 11) {
          icon = GameCanvas.images[55];
        } else {
          icon = GameCanvas.images[50];
        }
        cardImage = GameCanvas.images[65];
        break;

      case 4: // '\004'
        icon = GameCanvas.images[49];
        cardImage = GameCanvas.images[64];
        break;
    }
    int fontH = GameCanvas.textRenderer.getLineHeight(0);
    // The clip limits all later drawing to the card's box, slotCardIconW by slotCardIconH.
    graphics.setClip(x, y, slotCardIconW, slotCardIconH);
    graphics.drawImage(cardImage, x, y);
    // Centres the icon using the image-52 size for every kind and sets it one seventh of the spare
    // height down, plus 1.
    graphics.drawImage(icon,
        (x + (slotCardIconW / 2 - slideCardIconW / 2)) - 1,
        (y + (slotCardIconH - slideCardIconH) / 7) + 1);
    GameCanvas.textRenderer.spacing = 0;
    GameCanvas.textRenderer.getTextWidth(7,
        GameCanvas.strings[57 + ItemDatabase.items[itemId].getEffectType()].toUpperCase());
    // The effect label is string 57 plus the item's effect type, in upper case.
    GameCanvas.textRenderer.drawText(graphics, 7,
        GameCanvas.strings[57 + ItemDatabase.items[itemId].getEffectType()].toUpperCase(),
        x + ((slotCardIconW - 2) / 2 - slideCardIconW / 2),
        (y + (slotCardIconH - slideCardIconH) / 7) + 1, 19);
    GameCanvas.textRenderer.getTextWidth(8,
        (new StringBuffer()).append("").append(ItemDatabase.items[itemId].getValue()).toString());
    GameCanvas.textRenderer.drawText(graphics, 8,
        (new StringBuffer()).append("").append(ItemDatabase.items[itemId].getValue()).toString(),
          (x + (slotCardIconW / 2 - slideCardIconW / 2) - 2) + slideCardIconW - 1,
        ((y + slotCardIconH / 3) + 4) - 1, 37);
    GameCanvas.textRenderer.getTextWidth(0,
        GameCanvas.strings[ItemDatabase.items[itemId].getNameKey()]);
    String ustring;
    ustring = GameCanvas.strings[ItemDatabase.items[itemId].getNameKey()];
    // Names longer than 11 characters are cut and end with a dot; names of length 0 or 1 are kept
    // as they are.
    if (ustring.length() > 1) {
      ustring = (new StringBuffer())
          .append(GameCanvas.strings[ItemDatabase.items[itemId].getNameKey()].substring(
              0, (GameCanvas.strings[ItemDatabase.items[itemId].getNameKey()].length() <= 11
                  ? GameCanvas.strings[ItemDatabase.items[itemId].getNameKey()].length() : 11)))
              .append((GameCanvas.strings[ItemDatabase.items[itemId].getNameKey()].length() <= 11
                  ? "" : ".")).toString();
    }
    GameCanvas.textRenderer.drawText(graphics, 0, ustring, x + slotCardIconW / 2, y
        + slotCardIconH / 2 + fontH / 2, 41);
    GameCanvas.textRenderer.spacing = 1;
    // Only the state-4 carousel adds a description on the card, since the sell list shows it in
    // its own panel.
    if (state == 4) {
      GameCanvas.textRenderer.spacing = 1;
      String skillString = GameCanvas.strings[ItemDatabase.items[itemId].getDescriptionKey()];
      if (ItemDatabase.items[itemId].getEffectType() == 2) {
        skillString = (new StringBuffer())
            .append(GameCanvas.strings[500]).append(":")
            .append(ItemDatabase.items[itemId].getBonusPercent()).append("%|").append(skillString)
            .toString();
      }
      if (ItemDatabase.items[itemId].getEffectType() == 1
          && ItemDatabase.items[itemId].getKind() == 0) {
        skillString = (new StringBuffer())
            .append(GameCanvas.strings[498]).append(":")
            .append(ItemDatabase.items[itemId].getDamage())
            .append(ItemDatabase.items[itemId].getMultiplier() <= 1 ? ""
                : (new StringBuffer()).append(" x ")
                    .append(ItemDatabase.items[itemId].getMultiplier()).toString())
            .append("|").append(GameCanvas.strings[499]).append(":")
            .append(ItemDatabase.items[itemId].getChance()).append("%|")
            .append(skillString).toString();
      }
      // Descriptions over 43 characters are cut to 43 and end with ' ...'.
      if (skillString.length() > 1) {
        skillString = (new StringBuffer()).append(skillString.substring(
            0, skillString.length() <= 43 ? skillString.length() : 43))
            .append(skillString.length() <= 43 ? "" : " ...").toString();
      }
      GameCanvas.textRenderer.drawText(graphics, 4, skillString.toUpperCase(), x
          + (slotCardIconW - slideCardIconW) / 2, y + slotCardIconH / 2 + fontH + 1,
          slideCardIconW, 18);
      GameCanvas.textRenderer.resetSpacing();
    }
  }

  /**
   * Each arrow helper clips to one 28-pixel-high frame of the image-47 sheet and shifts the sheet
   * left by that frame's offset; this one uses frame 6.
   */
  private void drawButtonHighlight(int x, int y) {
    graphics.setClip(x, y, Constants.HUD_ARROW_BUTTONS_WIDTHS[6], 28);
    graphics.drawImage(GameCanvas.images[47], x - Constants.HUD_ARROW_BUTTONS_OFFSETS[6], y);
  }

  /**
   * Uses frame 7 of the image-47 sheet.
   */
  private void drawButtonPressed(int x, int y) {
    graphics.setClip(x, y, Constants.HUD_ARROW_BUTTONS_WIDTHS[7], 28);
    graphics.drawImage(GameCanvas.images[47], x - Constants.HUD_ARROW_BUTTONS_OFFSETS[7], y);
  }

  /**
   * Uses frame 2 of the image-47 sheet.
   */
  private void drawButtonIdle(int x, int y) {
    graphics.setClip(x, y, Constants.HUD_ARROW_BUTTONS_WIDTHS[2], 28);
    graphics.drawImage(GameCanvas.images[47], x - Constants.HUD_ARROW_BUTTONS_OFFSETS[2], y);
  }

  /**
   * Uses frame 3 of the image-47 sheet.
   */
  private void drawButtonDisabled(int x, int y) {
    graphics.setClip(x, y, Constants.HUD_ARROW_BUTTONS_WIDTHS[3], 28);
    graphics.drawImage(GameCanvas.images[47], x - Constants.HUD_ARROW_BUTTONS_OFFSETS[3], y);
  }

  /**
   * Moves the sell-list selection forward one with the same paging and wrap rules as state 2
   * input, but without the repeat cooldown, then resets the quantity default; it expects at least
   * one entry in validItems.
   */
  public final void selectNext() {
    selectedItem++;
    if (selectedItem == pageIndex * 10 + 10) {
      pageIndex++;
    }
    if (selectedItem > itemCount - 1) {
      selectedItem = 0;
      pageIndex = 0;
    }
    if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
        - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
      dropQuantity = 1;
    } else {
      dropQuantity = 0;
    }
  }

  /**
   * Backward counterpart of selectNext; from item 0 it wraps to the last item on the last page.
   */
  public final void selectPrevious() {
    selectedItem--;
    if (selectedItem < pageIndex * 10) {
      pageIndex--;
    }
    if (pageIndex < 0) {
      pageIndex = pages - 1;
    }
    if (selectedItem < 0) {
      selectedItem = itemCount - 1;
      pageIndex = pages - 1;
    }
    if (ItemDatabase.items[validItems[selectedItem]].getOwnedCount()
        - ItemDatabase.items[validItems[selectedItem]].getCount() > 0) {
      dropQuantity = 1;
    } else {
      dropQuantity = 0;
    }
  }
}
