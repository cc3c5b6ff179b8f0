/*
 * Runs a shop screen as a state machine in `state`: a two-button top bar (0), a second two-way
 * choice (1), a paged list of unlocked items (2), a carousel of category packs (3), a three-slot
 * offer selector (4), and full-screen messages (5, 6). `handleInput` reads
 * `GameScreen.pressedKeys` once per call and moves between states. `show` repaints the bar and
 * then the view for the current state, so the draw helpers depend on the fields that input has
 * set. Entering states 2 to 4 from state 0 first calls `loadMetrics` and then either
 * `refreshVisibleItems` or `buildItemGroups`, which the later drawing and purchases depend on.
 * Purchases change `ItemTable` stock, `GameScreen.gold` and `GameScreen.stock`, and then call
 * `GameScreen.saveGame`.
 */
import javax.microedition.lcdui.Image;

public final class ShopScreen2 implements GameConstants {

	/**
	 * Replaced on every `show` call; all the draw helpers paint through it, so they are only valid
	 * while `show` is running.
	 */
	private Painter graphics;
	/**
	 * Highlighted top-bar button, 0 or 1; confirming in state 0 turns it into state 1 or 2.
	 */
	private int selection = 0;
	/**
	 * Highlighted second-row button in state 1, 0 or 1; confirming turns it into state 3 or 4.
	 */
	private int menuIndex = 0;
	/**
	 * Screen mode: 0 top bar, 1 second choice, 2 item list, 3 category carousel, 4 slot selector,
	 * 5 message with a follow-up, 6 opening message.
	 */
	private int state = 0;
	private int drawX = 0;
	private int drawY = 0;
	/**
	 * Zero-based page of the item list, four rows per page; it is kept in step with `index` by the
	 * navigation code.
	 */
	private int page = 0;
	/**
	 * In state 2 this is a position in `visibleItems`; in state 4 it is a slot position that wraps
	 * over the length of `selectedItems`.
	 */
	private int index = 0;
	/**
	 * Category shown in the middle of the carousel; it wraps within 0 to `GameScreen.categoryCount
	 * - 1`.
	 */
	private int slot = 0;
	/**
	 * String index shown by `drawMessage`. In state 5 it also chooses where confirm or back lead:
	 * 515 returns to the list, 541 to state 3, 542 to state 4, and any other value to state 0.
	 */
	private int pendingMessage = 0;
	private int itemCount = 0;
	/**
	 * Indices into `ItemTable.items` for the unlocked items, in table order; `refreshVisibleItems`
	 * rebuilds it.
	 */
	private int[] visibleItems;
	private int pageCount = 0;
	/**
	 * For each of the four groups, the table indices of the items that are for sale; `groupSizes`
	 * holds the length of each row.
	 */
	private int[][] itemGroups;
	private int[] groupSizes;
	/**
	 * Set by `purchaseItems`. While it is true, state 3 draws `pendingText` over the carousel, and
	 * the next confirm or back key only clears it.
	 */
	private boolean confirming = false;
	/**
	 * Units chosen for the highlighted list item. It is 1 when at least one unit is available and
	 * 0 otherwise, and it is capped at stock minus sold.
	 */
	private int quantity = 1;
	/**
	 * Scratch picks for `purchaseItems`. They are reset to -1 after each use, so all three start
	 * out equal and the loop that enforces distinct picks always runs at least once.
	 */
	private int[] selectedItems = { -1, -1, -1 };
	private String pendingText;

	/**
	 * Animation state for the category carousel. `scrolling` and `scrollingBack` are shared with
	 * the slot selector, which uses the `*2` fields below.
	 */
	private int scrollStep = 0;
	private int scrollPos = 0;
	private int scrollTarget = 0;
	private boolean scrollingBack = false;
	private boolean scrolling = false;
	public int slotWidth = 0;
	public int slotHeight = 0;
	private int labelWidth;
	private int labelHeight;
	private int cardWidth;
	private int cardHeight;
	private int scrollStep2 = 0;
	private int scrollPos2 = 0;
	private int scrollTarget2 = 0;

	/**
	 * Key-repeat counter for list navigation while a key stays held; see state 2 in `handleInput`.
	 */
	private int frameTimer = 0;

	/**
	 * Starts in state 6 with message 553 when `GameScreen.introPending` is set, and clears that
	 * flag so the message is shown on only one construction.
	 */
	public ShopScreen2() {
		if (GameScreen.introPending) {
			this.state = 6;
			this.pendingMessage = 553;
			GameScreen.introPending = false;
		}

	}

	/**
	 * Makes two passes over the table: the first counts the unlocked items so the array can be
	 * sized exactly, and the second fills it. The page count is then rounded up, so 9 items give 9
	 * / 4 = 2 plus one partial page, making 3.
	 */
	private void refreshVisibleItems() {

		this.itemCount = 0;
		this.visibleItems = null;

		int i1;
		int i2;

		Painter.flush();

		for (i2 = 0; i2 < ItemTable.items.length; i2++) {
			if (ItemTable.items[i2].unlocked) {
				this.itemCount++;
			}
		}

		this.visibleItems = new int[this.itemCount];
		i2 = 0;

		for (i1 = 0; i1 < ItemTable.items.length; i1++) {
			if (ItemTable.items[i1].unlocked) {
				this.visibleItems[i2++] = i1;
			}
		}

		this.pageCount = this.itemCount / 4;
		if (this.itemCount % 4 != 0) {
			this.pageCount++;
		}

		Painter.flush();

		// Pauses the calling thread for 100 ms; an interrupt only prints the trace, and the method
		// still returns normally.
		try {
			Thread.sleep(100L);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Counts the for-sale items per group and then fills each group's row in table order; `group`
	 * must be 0 to 3 or the counting step throws `ArrayIndexOutOfBoundsException`. When a reroll
	 * is pending, it also draws new shop slots from one category.
	 */
	private void buildItemGroups() {
		int i1;
		int i2;

		this.groupSizes = null;
		this.itemGroups = null;

		Painter.flush();

		this.itemGroups = new int[4][];
		this.groupSizes = new int[4];

		for (i1 = 0; i1 < 4; i1++) {
			this.groupSizes[i1] = 0;
		}

		for (i1 = 0; i1 < ItemTable.items.length; i1++) {
			if (ItemTable.items[i1].forSale) {
				this.groupSizes[ItemTable.items[i1].group]++;
			}
		}

		for (i1 = 0; i1 < 4; i1++) {
			i2 = 0;
			this.itemGroups[i1] = new int[this.groupSizes[i1]];

			for (int i3 = 0; i3 < ItemTable.items.length; i3++) {
				if (ItemTable.items[i3].forSale && ItemTable.items[i3].group == i1) {
					this.itemGroups[i1][i2] = i3;
					i2++;
				}
			}
		}

		if (GameScreen.rerollPending) {
			// fill the shop slots with three distinct items from one random category
			int category = GameScreen.randomInt(0, GameScreen.categoryCount - 1);

			while (GameScreen.shopSlots[0] == GameScreen.shopSlots[1] ||
					GameScreen.shopSlots[1] == GameScreen.shopSlots[2] ||
					GameScreen.shopSlots[2] == GameScreen.shopSlots[0]) {
				for (int i4 = 0; i4 < GameScreen.shopSlots.length; i4++) {
					GameScreen.shopSlots[i4] = this.itemGroups[category][GameScreen.randomInt(0, this.groupSizes[category] - 1)];
				}
			}

			GameScreen.rerollPending = false;
		}

		Painter.flush();

		try {
			Thread.sleep(100L);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Caches sprite sizes: sprite 52 for the label, sprite 68 for the item card and sprite 94 for
	 * a carousel panel. `drawItem` and the two carousels position everything from these, so this
	 * must run before states 2 to 4 are drawn.
	 */
	private void loadMetrics() {
		this.labelWidth = GameScreen.spriteWidths[52];
		this.labelHeight = GameScreen.spriteHeights[52];

		this.cardWidth = GameScreen.spriteWidths[68];
		this.cardHeight = GameScreen.spriteHeights[68];

		this.slotWidth = GameScreen.spriteWidths[94];
		this.slotHeight = GameScreen.spriteHeights[94];
	}

	/**
	 * `drawX` and `drawY` are reset here because every draw helper adds to them as it lays out
	 * from top to bottom; the category bar is always drawn first, and below it `drawY` tells the
	 * state view where to start.
	 */
	public final void show(Painter painter) {
		this.drawX = 0;
		this.drawY = 0;
		this.graphics = painter;

		GameScreen.menuFont.spacing = 1;

		this.drawCategoryBar();

		if (this.state == 2) {
			this.drawItemList();
		}

		if (this.state == 5) {
			this.drawMessage();
		}

		if (this.state == 3) {
			this.drawCarousel();

			if (this.confirming) {
				this.drawTitle(this.pendingText);
			}
		}

		if (this.state == 4) {
			this.drawSlotSelector();
		}

		if (this.state == 6) {
			this.drawMessage();
		}

		GameScreen.menuFont.resetSpacing();
	}

	/**
	 * Keys are cleared after nearly every branch so that one press acts once. The exception is the
	 * two list-scroll bits in state 2, which return with the keys still set so a held key keeps
	 * repeating.
	 */
	public final void handleInput() {
		switch (this.state) {
			case 0:
				if ((GameScreen.pressedKeys & 2) != 0) {
					this.selection--;

					if (this.selection < 0) {
						this.selection = 1;
					}

				} else if ((GameScreen.pressedKeys & 8) != 0) {
					this.selection++;

					if (this.selection > 1) {
						this.selection = 0;
					}

				} else if ((GameScreen.pressedKeys & 16) != 0
						|| (GameScreen.pressedKeys & 512) != 0) {
					// Selection 0 leads to state 1 and selection 1 leads to the item list, state
					// 2. `index` and `page` are reset so the list opens on its first row.
					this.state = this.selection + 1;
					this.index = 0;
					this.page = 0;

					if (this.state == 2) {
						this.loadMetrics();
						this.refreshVisibleItems();

						// Reads `visibleItems[0]`, so at least one item must be unlocked before
						// the list is entered.
						if (ItemTable.items[this.visibleItems[this.index]].stock -
								ItemTable.items[this.visibleItems[this.index]].sold > 0) {
							this.quantity = 1;
						} else {
							this.quantity = 0;
						}
					} else {
						this.loadMetrics();
						this.buildItemGroups();
					}

					GameScreen.midiPlayer.play(0, 12, 0);
				} else if ((GameScreen.pressedKeys & 256) != 0) {
					GameScreen.nextScreen = 5;
				}

				GameScreen.clearKeys();
				break;
			case 1:

				if ((GameScreen.pressedKeys & 2) != 0) {
					this.menuIndex--;

					if (this.menuIndex < 0) {
						this.menuIndex = 1;
					}
				} else if ((GameScreen.pressedKeys & 8) != 0) {
					this.menuIndex++;

					if (this.menuIndex > 1) {
						this.menuIndex = 0;
					}
				} else if ((GameScreen.pressedKeys & 16) != 0
						|| (GameScreen.pressedKeys & 512) != 0) {
					this.state = this.menuIndex + 3;

					GameScreen.midiPlayer.play(0, 12, 0);
				} else if ((GameScreen.pressedKeys & 256) != 0) {
					this.state = 0;
					this.menuIndex = 0;
				}

				GameScreen.clearKeys();
				break;
			case 2:

				// Counts down on every call in state 2. A move sets it to 4, and the next move
				// needs it at 0 or below, so a held key moves the cursor once every four calls.
				this.frameTimer--;

				if ((GameScreen.pressedKeys & 1) != 0) {
					if (this.frameTimer <= 0) {
						this.index--;

						// Example: `page` 1 and `index` moving from 4 to 3 goes below the first
						// row of page 1 (row 4), so `page` becomes 0.
						if (this.index < this.page * 4) {
							this.page--;
						}

						// Moving back from `index` 0 makes `page` -1, so `page` jumps to the last
						// page, and then `index` jumps to the last item on the next check.
						if (this.page < 0) {
							this.page = this.pageCount - 1;
						}

						if (this.index < 0) {
							this.index = this.itemCount - 1;
							this.page = this.pageCount - 1;
						}

						if (ItemTable.items[this.visibleItems[this.index]].stock -
								ItemTable.items[this.visibleItems[this.index]].sold > 0) {
							this.quantity = 1;
						} else {
							this.quantity = 0;
						}

						this.frameTimer = 4;
					}

					return;
				}

				if ((GameScreen.pressedKeys & 4) != 0) {
					if (this.frameTimer <= 0) {
						this.index++;

						// Reaching the first row of the next page (`page*4 + 4`) turns the page;
						// running past the last item goes back to item 0 on page 0.
						if (this.index == this.page * 4 + 4) {
							this.page++;
						}

						if (this.index > this.itemCount - 1) {
							this.index = 0;
							this.page = 0;
						}

						if (ItemTable.items[this.visibleItems[this.index]].stock -
								ItemTable.items[this.visibleItems[this.index]].sold > 0) {
							this.quantity = 1;
						} else {
							this.quantity = 0;
						}

						this.frameTimer = 4;
					}

					return;
				}

				if ((GameScreen.pressedKeys & 8) != 0) {

					// Raises the quantity only while another unit is left. With stock 5 and 2
					// sold, it stops at 3.
					if (ItemTable.items[this.visibleItems[this.index]].stock -
							ItemTable.items[this.visibleItems[this.index]].sold -
							this.quantity > 0) {
						GameScreen.midiPlayer.play(0, 13, 0);
						this.quantity++;
					}

					GameScreen.clearKeys();
					break;
				}

				if ((GameScreen.pressedKeys & 2) != 0) {
					// The sound plays even when the quantity is already at its minimum of 1 and
					// does not change.
					GameScreen.midiPlayer.play(0, 13, 0);

					if (this.quantity > 1) {
						this.quantity--;
					}

					GameScreen.clearKeys();
					break;
				}

				if ((GameScreen.pressedKeys & 16) != 0
						|| (GameScreen.pressedKeys & 512) != 0) {

					// Confirming opens message 515 only when a unit is available; state 5 then
					// performs the consume when confirm is pressed again.
					if (ItemTable.items[this.visibleItems[this.index]].stock -
							ItemTable.items[this.visibleItems[this.index]].sold > 0) {
						this.pendingMessage = 515;
						this.state = 5;
					}

					GameScreen.clearKeys();
					break;
				}

				if ((GameScreen.pressedKeys & 256) != 0) {
					this.state = 0;
					GameScreen.clearKeys();
				}

				break;
			case 3:

				if (!this.confirming) {
					if ((GameScreen.pressedKeys & 2) != 0) {
						this.slot--;

						if (this.slot < 0) {
							this.slot = GameScreen.categoryCount - 1;
						}

						this.startScrollLeft();
					} else if ((GameScreen.pressedKeys & 8) != 0) {
						this.slot++;

						if (this.slot > GameScreen.categoryCount - 1) {
							this.slot = 0;
						}

						this.startScrollRight();
					} else if ((GameScreen.pressedKeys & 16) != 0
							|| (GameScreen.pressedKeys & 512) != 0) {

						// A pack needs enough gold and a pack count above zero. A shortfall of
						// gold shows message 541, while enough gold with an empty count does
						// nothing.
						if (GameScreen.gold >= prices[this.slot] &&
								GameScreen.stock[this.slot] > 0) {
							this.purchaseItems();
							GameScreen.saveGame();
						} else if (GameScreen.gold < prices[this.slot]) {
							this.state = 5;
							this.pendingMessage = 541;
						}
					} else if ((GameScreen.pressedKeys & 256) != 0) {
						this.state = 1;
					}
				} else if ((GameScreen.pressedKeys & 16) != 0
						|| (GameScreen.pressedKeys & 512) != 0
						|| (GameScreen.pressedKeys & 256) != 0) {
					this.confirming = false;
				}

				GameScreen.clearKeys();
				break;
			case 4:

				if ((GameScreen.pressedKeys & 2) != 0) {
					this.index--;

					if (this.index < 0) {
						this.index = this.selectedItems.length - 1;
					}

					this.startScrollUp();
				} else if ((GameScreen.pressedKeys & 8) != 0) {
					this.index++;

					if (this.index > this.selectedItems.length - 1) {
						this.index = 0;
					}

					this.startScrollDown();
				} else if ((GameScreen.pressedKeys & 16) != 0
						|| (GameScreen.pressedKeys & 512) != 0) {
					// Slot value -1 marks an empty slot, and empty slots ignore confirm. Otherwise
					// the item's full `price` is compared with gold, and a shortfall shows message
					// 542.
					if (GameScreen.shopSlots[this.index] != -1 &&
							GameScreen.gold >= ItemTable.items[GameScreen.shopSlots[this.index]].price) {
						this.sellItem();
						GameScreen.saveGame();
					} else if (GameScreen.shopSlots[this.index] != -1 &&
							GameScreen.gold < ItemTable.items[GameScreen.shopSlots[this.index]].price) {
						this.pendingMessage = 542;
						this.state = 5;
					}
				} else if ((GameScreen.pressedKeys & 256) != 0) {
					this.state = 1;
					this.index = 0;
				}

				GameScreen.clearKeys();
				break;
			case 5:

				if ((GameScreen.pressedKeys & 16) != 0
						|| (GameScreen.pressedKeys & 512) != 0) {
					// Message 515 consumes `quantity` units of the highlighted item. If its stock
					// reaches 0 and it is not the first row, the cursor steps back one row, using
					// the same page rules as list navigation.
					if (this.pendingMessage == 515) {
						int i2 = this.visibleItems[this.index];
						this.consumeItem(i2);

						if (ItemTable.items[i2].stock == 0 && this.index > 0) {
							this.index--;

							if (this.index < this.page * 4) {
								this.page--;
							}

							if (this.page < 0) {
								this.page = this.pageCount - 1;
							}

							if (this.index < 0) {
								this.index = this.itemCount - 1;
								this.page = this.pageCount - 1;
							}
						}

						if (ItemTable.items[this.visibleItems[this.index]].stock -
								ItemTable.items[this.visibleItems[this.index]].sold > 0) {
							this.quantity = 1;
						} else {
							this.quantity = 0;
						}

						if (this.index < 0) {
							this.index = this.itemCount - 1;
						}

						GameScreen.saveGame();
						this.state = 2;
					} else if (this.pendingMessage == 541) {
						this.state = 3;
					} else if (this.pendingMessage == 542) {
						this.state = 4;
					} else {
						this.state = 0;
					}
				} else if ((GameScreen.pressedKeys & 256) != 0) {
					// Backing out of message 515 returns to the list and recomputes the quantity,
					// so an abandoned choice does not carry over.
					if (this.pendingMessage == 515) {
						this.state = 2;
						if (ItemTable.items[this.visibleItems[this.index]].stock -
								ItemTable.items[this.visibleItems[this.index]].sold > 0) {
							this.quantity = 1;
						} else {
							this.quantity = 0;
						}
					} else if (this.pendingMessage == 541) {
						this.state = 3;
					} else if (this.pendingMessage == 542) {
						this.state = 4;
					} else {
						this.index = 0;
						this.state = 0;
					}
				}

				GameScreen.clearKeys();
				break;
			case 6:

				// In the opening message, confirm enters the shop at state 0, while back sets
				// `GameScreen.nextScreen` to 5 without entering it.
				if ((GameScreen.pressedKeys & 16) != 0
						|| (GameScreen.pressedKeys & 512) != 0) {
					this.state = 0;
				} else if ((GameScreen.pressedKeys & 256) != 0) {
					GameScreen.nextScreen = 5;
				}

				GameScreen.clearKeys();
		}
	}

	/**
	 * Lays out the header from left to right by adding each element's width to `drawX`, then draws
	 * the two top buttons and, in state 1, the two second-row buttons.
	 */
	private void drawCategoryBar() {
		int i1 = GameScreen.menuFont.getTextWidth(1, GameScreen.strings[516]);
		int goldWidth = GameScreen.menuFont.getTextWidth(1, "0000000");
		// Sprite 93 is a strip of eight equal frames. Frame f is placed at x by drawing the strip
		// at x minus f times `buttonWidth`, and the `fillRect` just before each draw covers that
		// same cell.
		int buttonWidth = GameScreen.spriteWidths[93] / 8;
		int buttonHeight = GameScreen.spriteHeights[93];

		this.graphics.fillRect(this.drawX, this.drawY, 176, 220);
		this.graphics.drawImage(GameScreen.sprites[40], this.drawX, this.drawY);
		this.graphics.setColor(0xFFFFFF);
		this.graphics.drawRect(this.drawX, this.drawY, 176, 12);
		this.graphics.setColor(0);
		this.graphics.drawLine(this.drawX, 12, 176, 12);
		this.drawX += 2;
		this.graphics.fillRect(this.drawX, this.drawY, labelWidths[0], 12);
		this.graphics.drawImage(GameScreen.sprites[88], this.drawX -
				labelOffsets[0], this.drawY);
		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setPaint(Painter.colorLight);
		this.drawX += 2 + labelWidths[0];
		this.graphics.drawLine(this.drawX, this.drawY, this.drawX, 12);
		this.drawX += 3;
		GameScreen.menuFont.drawText(this.graphics, 1, GameScreen.strings[516],
				this.drawX, 6, 35);
		this.drawX += 2 + i1 + labelWidths[0];
		this.graphics.drawLine(this.drawX, this.drawY, this.drawX, 12);
		this.drawX += 3;
		this.graphics.fillRect(this.drawX, this.drawY, labelWidths[1], 12);
		this.graphics.drawImage(GameScreen.sprites[88], this.drawX -
				labelOffsets[1], this.drawY);
		this.drawX += labelWidths[1] + 2 + goldWidth + 1;
		// The gold value is drawn at the right end of a field as wide as "0000000", since `drawX`
		// has already been moved past that field.
		GameScreen.menuFont.drawText(this.graphics, 1, "" + GameScreen.gold,
				this.drawX, 6, 37);
		this.graphics.fillRect(0, 0, 176, 220);
		this.drawX += labelWidths[1];
		this.graphics.drawLine(this.drawX, this.drawY, this.drawX, 12);
		this.drawY += 15;
		// Centres a row that could hold four buttons with three 6-pixel gaps on x = 88. With a
		// `buttonWidth` of 30, that is 88 - (120 + 18) / 2 = 19.
		this.drawX = 88 - (4 * buttonWidth + 18) / 2;

		for (int i3 = 0; i3 < 2; i3++) {
			this.graphics.fillRect(this.drawX + i3 * (buttonWidth + 6), this.drawY,
					buttonWidth, buttonHeight);

			if (i3 == this.selection) {
				// Shifting by `buttonWidth*(i3 + 4)` shows frame `i3 + 4`, so frames 4 to 7 are
				// the highlighted versions of frames 0 to 3.
				this.graphics.drawImage(GameScreen.sprites[93],
						this.drawX + i3 * (buttonWidth + 6) - (buttonWidth * i3 + 4 *
						buttonWidth),
						this.drawY);

				// This condition only holds when `state` is 1 and `selection` is 0, so the
				// second-row buttons, their frames 2 and 3, and the help text `strings[519 +
				// menuIndex]` appear only in state 1.
				if ((this.selection + 1 == 1 || this.state == 3 || this.state == 4) &&
						this.state == 1) {
					for (int i2 = 2; i2 < 4; i2++) {
						if (this.menuIndex + 2 == i2 && this.state != 0) {
							this.graphics.fillRect(this.drawX + i2 * (buttonWidth + 6),
									this.drawY, buttonWidth, buttonHeight);
							this.graphics.drawImage(GameScreen.sprites[93],
									this.drawX + i2 * (buttonWidth + 6) -
									(buttonWidth * i2 + 4 * buttonWidth),
									this.drawY);

							if (this.state == 1) {
								GameScreen.menuFont.drawText(this.graphics, 1,
										GameScreen.strings[517 +
										i2], 88, 110, 176, 40);
							}
						} else {
							this.graphics.fillRect(this.drawX + i2 * (buttonWidth + 6),
									this.drawY, buttonWidth, buttonHeight);
							this.graphics.drawImage(GameScreen.sprites[93],
									this.drawX + i2 * (buttonWidth + 6) -
									buttonWidth * i2, this.drawY);
						}
					}
				}

				// In state 0 the highlighted top button's help text is `strings[517]` or
				// `strings[518]`, drawn centred at (88, 110).
				if (this.state == 0) {
					GameScreen.menuFont.drawText(this.graphics, 1,
							GameScreen.strings[517 + i3], 88, 110, 176, 40);
				}
			} else {
				this.graphics.drawImage(GameScreen.sprites[93],
						this.drawX + i3 * (buttonWidth + 6) - buttonWidth * i3,
						this.drawY);
			}
		}
		this.drawY += buttonHeight + 3;
		this.graphics.setPaint(Painter.colorDark);
		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.drawLine(0, this.drawY, 176, this.drawY);
	}

	/**
	 * Draws a header box holding four 12-pixel rows, the current page of rows, a page footer with
	 * two arrows, and then the highlighted item's card and description side by side.
	 */
	private void drawItemList() {
		this.drawX = 0;
		int number = GameScreen.menuFont.getTextWidth(1, "000");
		// Column widths are derived from sample text: `number` fits three digits, the name column
		// is 58 + number/2 - 17, the group and price columns fit `strings[524]` and four digits,
		// and `i6` is the full width of a highlighted row.
		int i2 = 58 + number / 2;
		i2 -= 17;
		int i3 = GameScreen.menuFont.getTextWidth(1, GameScreen.strings[524]);
		int i4 = GameScreen.menuFont.getTextWidth(1, "0000");
		int i5 = labelWidths[27] + number / 2;
		int i6 = number + i2 + i3 + i4 + i5 + 20;
		int i7 = 0;

		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setPaint(Painter.colorDark);
		// 62 pixels is 12 for the header, plus 48 for four 12-pixel rows, plus 2.
		this.graphics.drawBox(this.drawX, this.drawY, 176, 62);
		this.graphics.setPaint(Painter.colorLight);
		this.drawX += number + 4;
		this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 48 +
				12 + 2);
		this.drawX += i2 + 4;
		this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 48 +
				12 + 2);
		this.drawX += i3 + 4;
		this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 48 +
				12 + 2);
		this.drawX += i4 + 4;
		this.graphics.drawLine(this.drawX, this.drawY, this.drawX, this.drawY + 48 +
				12 + 2);
		this.graphics.setPaint(Painter.colorDark);
		this.drawX = 2 + number / 2;
		GameScreen.menuFont.drawText(this.graphics, 1, GameScreen.strings[482],
				this.drawX, this.drawY + 6, 41);
		this.drawX += 8 + number / 2;
		GameScreen.menuFont.drawText(this.graphics, 1, GameScreen.strings[481],
				this.drawX, this.drawY + 6, 35);
		this.drawX += i2 + 2 + (i3 / 2 - labelWidths[26] / 2);
		this.drawY++;
		this.graphics.fillRect(this.drawX, this.drawY, labelWidths[26], 12);
		this.graphics.drawImage(GameScreen.sprites[88], this.drawX -
				labelOffsets[26], this.drawY);
		this.drawX += i3 / 2 + labelWidths[26] / 2 + 4 + (i4 / 2 - labelWidths[1] /
				2);
		this.graphics.fillRect(this.drawX, this.drawY, labelWidths[1], 12);
		this.graphics.drawImage(GameScreen.sprites[88], this.drawX -
				labelOffsets[1], this.drawY);
		this.drawX += 4 + (i4 / 2 + labelWidths[1] / 2) + (i5 / 2 - labelWidths[27] /
				2);
		this.graphics.fillRect(this.drawX, this.drawY, labelWidths[27], 12);
		this.graphics.drawImage(GameScreen.sprites[88], this.drawX -
				labelOffsets[27], this.drawY);
		this.graphics.fillRect(0, 0, 176, 220);
		this.drawX = 0;
		this.drawY += 13;
		this.graphics.drawLine(this.drawX, this.drawY, 176, this.drawY);
		int i12;

		// The exclusive end row is clamped to `itemCount`. For example, 9 items on page 2 give
		// rows 8 to 8, and the end is 9.
		if ((i12 = this.page * 4 + 4) > this.itemCount) {
			i12 = this.page * 4 + (this.itemCount - this.page * 4);
		}

		for (int i30 = this.page * 4; i30 < i12; i30++) {
			if (i30 == this.index) {
				this.drawX = 0;
				this.graphics.setColor(0);
				this.graphics.fillRect(this.drawX, this.drawY, i6, 14);
				this.graphics.drawRect(this.drawX, this.drawY, i6, 14);
				this.drawX += 2;
				GameScreen.menuFont.drawText(this.graphics, 2, ""
						+ ItemTable.items[this.visibleItems[i30]].number, this.drawX,
						this.drawY + 6, 35);
				this.drawX += 6 + number;

				String string;

				// Names longer than one character are cut to eight characters followed by "."; an
				// 11-character name keeps its first eight. Names of eight characters or fewer are
				// left whole.
				if ((string = GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex])
						.length() > 1) {
					string = GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
							.substring(
									0,
									GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
											.length() > 8 ? 8
											: GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
													.length())
							+ (GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
									.length() > 8 ? "."
									: "");
				}

				GameScreen.menuFont
						.drawText(this.graphics, 2, string, this.drawX, this.drawY + 6, 35);
				this.drawX += i2 + 2 + i3 / 2;
				GameScreen.menuFont.drawText(
						this.graphics,
						2,
						GameScreen.strings[521 +
						ItemTable.items[this.visibleItems[i30]].group], this.drawX,
						this.drawY + 6, 41);
				this.drawX += i3 / 2 + 4 + i4 / 2;
				// The price is shown divided by 10, which is the same per-unit amount that
				// `consumeItem` adds to gold.
				GameScreen.menuFont.drawText(this.graphics, 2, ""
						+ ItemTable.items[this.visibleItems[i30]].price / 10, this.drawX,
						this.drawY + 6, 41);
				this.drawX += 8 + i4 / 2 + (i5 / 2 - labelWidths[27] / 2);
				// The format is chosen/left/(sold). With stock 5, 2 sold and `quantity` 1, it
				// reads "1/2(2)".
				GameScreen.menuFont.drawText(this.graphics, 2, this.quantity + "/" +
						(ItemTable.items[this.visibleItems[i30]].stock -
								ItemTable.items[this.visibleItems[i30]].sold - this.quantity) +
						"(" +
						ItemTable.items[this.visibleItems[i30]].sold + ")", this.drawX,
						this.drawY + 6, 35);
			} else {
				this.drawX = 2;
				GameScreen.menuFont.drawText(this.graphics, 1, ""
						+ ItemTable.items[this.visibleItems[i30]].number,
						this.drawX, this.drawY + 6, 35);
				this.drawX += 6 + number;

				String string;

				if ((string = GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex])
						.length() > 1) {
					string = GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
							.substring(
									0,
									GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
											.length() > 8 ? 8
											: GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
													.length())
							+ (GameScreen.strings[ItemTable.items[this.visibleItems[i30]].nameIndex]
									.length() > 8 ? "."
									: "");
				}

				GameScreen.menuFont
						.drawText(this.graphics, 1, string, this.drawX, this.drawY + 6, 35);
				this.drawX += i2 + 2 + i3 / 2;
				GameScreen.menuFont.drawText(
						this.graphics,
						1,
						GameScreen.strings[521 +
						ItemTable.items[this.visibleItems[i30]].group], this.drawX,
						this.drawY + 6, 41);
				this.drawX += i3 / 2 + 4 + i4 / 2;
				GameScreen.menuFont.drawText(this.graphics, 1, ""
						+ ItemTable.items[this.visibleItems[i30]].price / 10, this.drawX,
						this.drawY + 6, 41);
				this.drawX += 8 + i4 / 2 + (i5 / 2 - labelWidths[27] / 2);
				// Rows that are not highlighted assume one unit is chosen whenever any unit is
				// available.
				int canBuy = ItemTable.items[this.visibleItems[i30]].stock -
						ItemTable.items[this.visibleItems[i30]].sold > 0 ? 1 : 0;
				GameScreen.menuFont.drawText(this.graphics, 1, canBuy + "/" +
						(ItemTable.items[this.visibleItems[i30]].stock -
								ItemTable.items[this.visibleItems[i30]].sold - canBuy) +
						"(" +
						ItemTable.items[this.visibleItems[i30]].sold + ")", this.drawX,
						this.drawY + 7, 35);
			}

			this.drawY += 12;
		}

		// Pads `drawY` for the empty rows of a short last page, so the footer stays in place. With
		// 9 items on page 2 there are 3 empty rows, which adds 36.
		if (this.page * 4 + 4 - i12 < 4) {
			this.drawY += (this.page * 4 + 4 - i12) * 12;
		}
		this.drawX = 0;
		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setPaint(Painter.colorDark);
		this.drawX += i4;
		this.graphics.drawLine(this.drawX, this.drawY + 1, this.drawX, this.drawY +
				12 - 1);
		this.drawX = 176 - i4 - 1;
		this.graphics.drawLine(this.drawX, this.drawY + 1, this.drawX, this.drawY +
				12 - 1);
		this.drawX = i4 / 2 + 2;

		int i49;

		// page arrows drawn as stacked one-pixel rows
		for (i49 = 1; i49 <= 4; i49++) {
			this.graphics.drawRect(this.drawX - i49 - 1, this.drawY + 4 + (i49 - 1),
					2 * i49 - 1, 1);
		}

		this.drawX = 176 - i4 / 2;

		for (i49 = 4; i49 > 0; i49--) {
			this.graphics.drawRect(this.drawX - i49, this.drawY + 8 - (i49 - 1),
					2 * i49 - 1, 1);
		}
		GameScreen.menuFont.drawText(this.graphics, 1, this.page + 1 + "/" +
				this.pageCount, 88, this.drawY + 6, 41);
		this.drawX = 0;
		this.drawY += 12;
		this.graphics.drawLine(this.drawX, this.drawY, 176, this.drawY);
		this.graphics.setPaint(Painter.colorDark);
		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.drawLine(88, this.drawY, 88, 220);
		// The card is centred in the left half of the screen, at x = 44, and the description is
		// wrapped into a 70-pixel column starting at x = 94.
		this.drawX = 44 - this.cardWidth / 2;
		this.drawY += 3;
		this.drawItem(this.visibleItems[this.index], this.drawX, this.drawY);

		int descIndex = ItemTable.items[this.visibleItems[this.index]].descIndex;
		String description = GameScreen.strings[descIndex];

		// Type-2 effects put `bonusPercent` in front of the description. Type-1 effects on kind 0
		// put the amount (with " x n" when `stackCount` is over 1) and the chance in front. The
		// parts are joined with "|".
		if (ItemTable.items[this.visibleItems[this.index]].effectType == 2) {
			description = GameScreen.strings[500] + ":" +
					ItemTable.items[this.visibleItems[this.index]].bonusPercent + "%|" +
					description;
		}

		if (ItemTable.items[this.visibleItems[this.index]].effectType == 1) {
			if (ItemTable.items[this.visibleItems[this.index]].kind == 0) {
				description = GameScreen.strings[498] + ":" +
						ItemTable.items[this.visibleItems[this.index]].amount +
						(ItemTable.items[this.visibleItems[this.index]].stackCount > 1 ?
								" x " +
								ItemTable.items[this.visibleItems[this.index]].stackCount : "")
						+
						"|" +
						GameScreen.strings[499] + ":" +
						ItemTable.items[this.visibleItems[this.index]].chance + "%|" +
						description;
			}
		}

		this.drawX = 94;
		GameScreen.menuFont.drawText(this.graphics, 1, description.toUpperCase(),
				this.drawX, this.drawY, 70, 18);
	}

	/**
	 * Draws three panels for the previous, current and next category, wrapping at both ends, and
	 * then the two bottom buttons that reflect the scroll direction.
	 */
	private void drawCarousel() {
		int lineHeight = GameScreen.menuFont.getLineHeight(1);
		int i2 = 0;
		int i3 = 0;
		Object unused = null;
		this.drawX = 0;
		// Each panel is placed 88 + slotWidth - slotWidth/10 pixels after the previous one. With a
		// `slotWidth` of 60, the centres fall at -24, 88 and 200, so the middle panel is centred
		// and the side panels are partly off screen.
		int i6 = 0 - this.slotWidth / 2 + this.slotWidth / 10;

		for (int i7 = 0; i7 < 3; i7++) {
			switch (i7) {
				case 0:
					i3 = (this.slot - 1 < 0
							? GameScreen.categoryCount
							: this.slot) - 1;
					break;
				case 1:
					i3 = this.slot;
					break;
				case 2:
					i3 = this.slot + 1 == GameScreen.categoryCount ? 0 : this.slot + 1;
			}

			// while sliding, each panel shows the neighbouring category
			if (this.scrolling) {
				// The check runs once for each panel, so `scrollPos` can advance up to three steps
				// in one frame. While the slide lasts, each panel shows the category one after its
				// final one, because `slot` has already been changed.
				if (i6 + this.scrollPos < i6 + this.scrollTarget) {
					this.scrollPos += this.scrollStep;
					i3++;

					if (i3 > GameScreen.categoryCount - 1) {
						i3 = 0;
					}
				} else {
					this.scrolling = false;
					this.scrollPos = 0;
				}
			}

			if (this.scrollingBack) {
				if (i6 + this.scrollPos > i6 + this.scrollTarget) {
					this.scrollPos -= this.scrollStep;

					if (--i3 < 0) {
						i3 = GameScreen.categoryCount - 1;
					}
				} else {
					this.scrollingBack = false;
					this.scrollPos = 0;
				}
			}

			this.drawY = 110 - (this.slotHeight + 24) / 2;
			GameScreen.menuFont.drawText(this.graphics, 1,
					GameScreen.strings[521 + i3], i6 + this.scrollPos, this.drawY, 25);
			this.drawY += 3 + lineHeight;
			int i10 = i6 - this.slotWidth / 2;
			this.graphics.fillRect(i10 + this.scrollPos, this.drawY, this.slotWidth,
					this.slotHeight);
			this.graphics.drawImage(GameScreen.sprites[94 + i3], i10 + this.scrollPos,
					this.drawY);

			this.drawY += this.slotHeight;
			this.graphics.setPaint(Painter.colorDark);
			this.graphics.fillRect(0, 0, 176, 220);
			this.graphics.drawBox(i10 + this.scrollPos, this.drawY, this.slotWidth -
					1, 12);
			this.graphics.fillRect(i10 + this.scrollPos + 6, this.drawY, labelWidths[1],
					12);
			this.graphics.drawImage(GameScreen.sprites[88], i10 + this.scrollPos + 6 -
					labelOffsets[1], this.drawY);
			GameScreen.menuFont.drawText(this.graphics, 1, "" + prices[0 + i3],
					i10 + this.scrollPos + (this.slotWidth - 6),
					this.drawY + 6, 37);
			this.drawY += 12;
			this.graphics.fillRect(0, 0, 176, 220);
			this.graphics.drawBox(i10 + this.scrollPos, this.drawY, this.slotWidth -
					1, 12);
			this.graphics.fillRect(i10 + this.scrollPos + 6, this.drawY,
					labelWidths[26], 12);
			this.graphics.drawImage(
					GameScreen.sprites[88], i10 + this.scrollPos + 6 -
					labelOffsets[26], this.drawY);
			// Stock counts below 10 get a leading zero, so 7 is shown as "07"; a count of zero
			// shows `strings[525]` instead.
			String string = GameScreen.stock[0 + i3] > 0
					?
					"" + (GameScreen.stock[0 + i3] < 10 ? "0" : "") +
					GameScreen.stock[0 + i3]
					:
					GameScreen.strings[525];
			GameScreen.menuFont.drawText(this.graphics, 1, string,
					i10 + this.scrollPos + this.slotWidth - 6, this.drawY + 6, 37);
			i6 = i10 + (88 + this.slotWidth -
					this.slotWidth / 10);
		}

		this.drawY = 183;
		this.drawX = 6;

		// The left button shows its alternate frame while `scrolling` is set, and the right button
		// shows its alternate frame while `scrollingBack` is set.
		if (this.scrolling) {
			this.drawButtonLeft(this.drawX, this.drawY);
		} else {
			this.drawButtonCenter(this.drawX, this.drawY);
		}

		this.drawX = 170 - buttonWidths[3];

		if (this.scrollingBack) {
			this.drawButtonRight(this.drawX, this.drawY);
		} else {
			this.drawButtonMiddle(this.drawX, this.drawY);
		}
	}

	/**
	 * Works like `drawCarousel`, but over `GameScreen.shopSlots` with card-sized panels. A slot
	 * holding -1 is drawn as a blank card with `strings[525]` in place of a price.
	 */
	private void drawSlotSelector() {
		int i4 = 0;
		int i1 = 0;
		this.drawX = 0;
		int i5 = 0 - this.cardWidth / 2 + this.cardWidth / 10;

		for (int i6 = 0; i6 < 3; i6++) {
			switch (i6) {
				case 0:
					i1 = (this.index - 1 < 0 ? GameScreen.shopSlots.length : this.index) - 1;
					break;
				case 1:
					i1 = this.index;
					break;
				case 2:
					i1 = this.index + 1 == GameScreen.shopSlots.length ? 0 : this.index + 1;
			}

			if (this.scrolling) {
				if (i5 + this.scrollPos2 < i5 + this.scrollTarget2) {
					this.scrollPos2 += this.scrollStep2;
					i1++;

					if (i1 > GameScreen.shopSlots.length - 1) {
						i1 = 0;
					}
				} else {
					this.scrolling = false;
					this.scrollPos2 = 0;
				}
			}

			if (this.scrollingBack) {
				if (i5 + this.scrollPos2 >= i5 + this.scrollTarget2) {
					// The backward slide moves one pixel further per step than the forward slide
					// and continues until the target is passed, not just reached.
					this.scrollPos2 -= this.scrollStep2 + 1;

					if (--i1 < 0) {
						i1 = GameScreen.shopSlots.length - 1;
					}
				} else {
					this.scrollingBack = false;
					this.scrollPos2 = 0;
				}
			}

			this.drawY = 110 - (this.cardHeight + 12) / 2;
			int i7 = i5 - this.cardWidth / 2;

			if (GameScreen.shopSlots[i1] != -1) {
				this.drawItem(GameScreen.shopSlots[i1], i7 +
						this.scrollPos2, this.drawY);
			} else {
				this.drawCard(i7 + this.scrollPos2, this.drawY);
			}

			this.drawY += this.cardHeight;
			this.graphics.setPaint(Painter.colorDark);
			this.graphics.fillRect(0, 0, 176, 220);
			this.graphics.drawBox(i7 + this.scrollPos2, this.drawY,
					this.cardWidth - 1, 12);
			this.graphics.fillRect(i7 + this.scrollPos2 + 6,
					this.drawY, labelWidths[1], 12);
			this.graphics.drawImage(GameScreen.sprites[88], i7 + this.scrollPos2 + 6 -
					labelOffsets[1], this.drawY);
			String string = GameScreen.shopSlots[i1] != -1
					? "" + ItemTable.items[GameScreen.shopSlots[i1]].price
					:
					GameScreen.strings[525];
			GameScreen.menuFont.drawText(this.graphics, 1, string, i7 +
					this.scrollPos2 + (this.cardWidth - 6), this.drawY + 6, 37);
			i5 = i7 + (88 + this.cardWidth -
					this.cardWidth / 10);
		}

		this.drawY = 175;
		this.drawX = 6;

		if (this.scrolling) {
			this.drawButtonLeft(this.drawX, this.drawY);
		} else {
			this.drawButtonCenter(this.drawX, this.drawY);
		}

		this.drawX = 170 - buttonWidths[3];

		if (this.scrollingBack) {
			this.drawButtonRight(this.drawX, this.drawY);
		} else {
			this.drawButtonMiddle(this.drawX, this.drawY);
		}
	}

	/**
	 * Started by key bit 2 in state 3. With a `slotWidth` of 60, the slide covers 88 + 30 = 118
	 * pixels in steps of 118 / 20 = 5.
	 */
	private void startScrollLeft() {
		this.scrollingBack = false;
		this.scrolling = true;
		this.scrollStep = (88 + this.slotWidth / 2) / 20;
		this.scrollPos = 0;
		this.scrollTarget = 88 + this.slotWidth / 2;
	}

	/**
	 * The opposite slide also subtracts slotWidth/10, so with a `slotWidth` of 60 it covers -112
	 * pixels in steps of 5.
	 */
	private void startScrollRight() {
		this.scrollingBack = true;
		this.scrolling = false;
		this.scrollStep = (88 + this.slotWidth / 2 - this.slotWidth / 10) / 20;
		this.scrollPos = 0;
		this.scrollTarget = -(88 + this.slotWidth / 2 - this.slotWidth / 10);
	}

	/**
	 * The card-sized version for state 4; both of these card slides use the same distance, 88 +
	 * cardWidth/2 - cardWidth/10.
	 */
	private void startScrollUp() {
		this.scrollingBack = false;
		this.scrolling = true;
		this.scrollStep2 = (88 + this.cardWidth / 2 - this.cardWidth / 10) / 20;
		this.scrollPos2 = 0;
		this.scrollTarget2 = 88 + this.cardWidth / 2 - this.cardWidth / 10;
	}

	private void startScrollDown() {
		this.scrollingBack = true;
		this.scrolling = false;
		this.scrollStep2 = (88 + this.cardWidth / 2 - this.cardWidth / 10) / 20;
		this.scrollPos2 = 0;
		this.scrollTarget2 = -(88 + this.cardWidth / 2 - this.cardWidth / 10);
	}

	/**
	 * Shared by states 5 and 6. The message text is centred at (88, 110) and wraps at 164 pixels.
	 */
	private void drawMessage() {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.drawRect(0, 0, 176, 220);
		GameScreen.menuFont.drawText(this.graphics, 2,
				GameScreen.strings[this.pendingMessage], 88,
				110, 164, 40);
	}

	private void drawTitle(String title) {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.drawRect(0, 0, 176, 220);
		GameScreen.menuFont.drawText(this.graphics, 2, title.toUpperCase(),
				88, 110, 164, 161);
	}

	/**
	 * The item's `kind` picks an icon and a card frame, and kind 3 uses `subtype` to choose among
	 * four icons; for any other kind both images stay null. The label, value and name are placed
	 * relative to the card and label sizes cached by `loadMetrics`.
	 */
	private void drawItem(int index, int x, int y) {
		int i2 = x;
		int i3 = y;
		Image type = null;
		Image sprite = null;

		GameScreen.menuFont.spacing = 1;

		switch (ItemTable.items[index].kind) {
			case 0:
				sprite = GameScreen.sprites[52];
				type = GameScreen.sprites[68];
				break;
			case 1:
				sprite = GameScreen.sprites[48];
				type = GameScreen.sprites[66];
				break;
			case 2:
				sprite = GameScreen.sprites[51];
				type = GameScreen.sprites[67];
				break;
			case 3:
				if (ItemTable.items[index].subtype == 4) {
					sprite = GameScreen.sprites[53];
				} else if (ItemTable.items[index].subtype == 12) {
					sprite = GameScreen.sprites[54];
				} else if (ItemTable.items[index].subtype == 11) {
					sprite = GameScreen.sprites[55];
				} else {
					sprite = GameScreen.sprites[50];
				}

				type = GameScreen.sprites[65];
				break;
			case 4:
				sprite = GameScreen.sprites[49];
				type = GameScreen.sprites[64];
				break;
		}

		int lineHeight = GameScreen.menuFont.getLineHeight(0);

		this.graphics.fillRect(i2, i3, this.cardWidth, this.cardHeight);
		this.graphics.drawImage(type, i2, i3);
		this.graphics.drawImage(sprite, i2 + (this.cardWidth / 2 - this.labelWidth / 2) - 1,
				i3 + (this.cardHeight - this.labelHeight) / 7 + 1);
		GameScreen.menuFont.spacing = 0;
		GameScreen.menuFont.getTextWidth(0,
				GameScreen.strings[57 + ItemTable.items[index].effectType].toUpperCase());
		GameScreen.menuFont.drawText(this.graphics, 0,
				GameScreen.strings[57 + ItemTable.items[index].effectType].toUpperCase(),
				i2 + ((this.cardWidth - 2) / 2 - this.labelWidth / 2),
				i3 + (this.cardHeight - this.labelHeight) / 7 + 1, 19);
		GameScreen.menuFont.getTextWidth(4, "" + ItemTable.items[index].value);
		GameScreen.menuFont.drawText(this.graphics, 4, "" + ItemTable.items[index].value, i2 +
				(this.cardWidth / 2 - this.labelWidth / 2) - 2 +
				this.labelWidth - 1,
				i3 + this.cardHeight / 3 + 4 - 1, 37);
		GameScreen.menuFont.getTextWidth(0,
				GameScreen.strings[ItemTable.items[index].nameIndex]);

		String name;
		// Names are cut to ten characters followed by ".", so a card name never runs past ten
		// characters plus the dot.
		if ((name = GameScreen.strings[ItemTable.items[index].nameIndex]).length() > 1) {
			name = GameScreen.strings[ItemTable.items[index].nameIndex].substring(
					0,
					GameScreen.strings[ItemTable.items[index].nameIndex].length() > 10
							? 10 : GameScreen.strings[ItemTable.items[index].nameIndex]
									.length())
					+ (GameScreen.strings[ItemTable.items[index].nameIndex]
							.length() > 10 ? "."
							: "");
		}

		GameScreen.menuFont.drawText(this.graphics, 0, name, i2 + this.cardWidth / 2, i3 +
				this.cardHeight / 2 + 4, 41);

		GameScreen.menuFont.spacing = 1;

		// Only the slot selector adds the description under the card. It is built the same way as
		// in the list, then cut to 35 characters followed by " ...".
		if (this.state == 4) {
			GameScreen.menuFont.spacing = 1;

			String description = GameScreen.strings[ItemTable.items[index].descIndex];

			if (ItemTable.items[index].effectType == 2) {
				description = GameScreen.strings[500] + ":" +
						ItemTable.items[index].bonusPercent + "%|" + description;
			}

			if (ItemTable.items[index].effectType == 1) {
				if (ItemTable.items[index].kind == 0) {
					description = GameScreen.strings[498] + ":" +
							ItemTable.items[index].amount +
							(ItemTable.items[index].stackCount > 1
									? " x " + ItemTable.items[index].stackCount : "") +
							"|" +
							GameScreen.strings[499] + ":" +
							ItemTable.items[index].chance + "%|" + description;
				}
			}

			if (description.length() > 1) {
				description = description.substring(0, description.length() > 35 ? 35
						: description.length())
						+ (description.length() > 35 ? " ..." : "");
			}

			GameScreen.menuFont.drawText(this.graphics, 1, description.toUpperCase(), i2 +
					(this.cardWidth - this.labelWidth) / 2, i3 +
					this.cardHeight / 2 + lineHeight + 1,
					this.labelWidth, 18);
			GameScreen.menuFont.resetSpacing();
		}
	}

	/**
	 * Draws an empty card using frame sprite 64, for shop slots that hold -1.
	 */
	private void drawCard(int x, int y) {
		int i1 = x;
		int i2 = y;

		this.graphics.fillRect(i1, i2, this.cardWidth, this.cardHeight);
		this.graphics.drawImage(GameScreen.sprites[64], i1, i2);
	}

	/**
	 * Stock drops by the chosen quantity. The item is deactivated only when nothing has been sold
	 * and the stock reaches 0. Gold rises by price / 10 for each unit of the chosen quantity, so
	 * a price of 250 adds 25 per unit. The list is rebuilt afterwards so it matches the new counts.
	 */
	private void consumeItem(int itemIndex) {
		ItemTable.items[itemIndex].stock -= this.quantity;
		if (ItemTable.items[itemIndex].sold == 0 &&
				ItemTable.items[itemIndex].stock == 0) {
			ItemTable.items[itemIndex].deactivate();
		}

		GameScreen.gold += ItemTable.items[itemIndex].price / 10 * this.quantity;
		this.refreshVisibleItems();
	}

	/**
	 * The four button helpers each show one frame of the sprite 47 strip, selected by entries 6,
	 * 7, 2 and 3 of `buttonWidths` and `buttonOffsets`.
	 */
	private void drawButtonLeft(int x, int y) {
		this.graphics.fillRect(x, y, buttonWidths[6], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x -
				buttonOffsets[6], y);
	}

	private void drawButtonRight(int x, int y) {
		this.graphics.fillRect(x, y, buttonWidths[7], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x -
				buttonOffsets[7], y);
	}

	private void drawButtonCenter(int x, int y) {
		this.graphics.fillRect(x, y, buttonWidths[2], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x -
				buttonOffsets[2], y);
	}

	private void drawButtonMiddle(int x, int y) {
		this.graphics.fillRect(x, y, buttonWidths[3], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x -
				buttonOffsets[3], y);
	}

	/**
	 * Picks three items from the carousel's current category, adds one unit of stock to each and
	 * unlocks any that are locked, and lists their names in `pendingText` for the confirmation
	 * overlay. It then charges the pack price and uses up one pack.
	 */
	private void purchaseItems() {
		this.pendingText = GameScreen.strings[526] + "| |";

		// every category but the last draws three distinct items
		if (this.slot != 3) {
			while (this.selectedItems[0] == this.selectedItems[1] ||
					this.selectedItems[1] == this.selectedItems[2] ||
					this.selectedItems[2] == this.selectedItems[0]) {
				for (int i1 = 0; i1 < this.selectedItems.length; i1++) {
					this.selectedItems[i1] = this.itemGroups[this.slot][GameScreen
							.randomInt(0, this.groupSizes[this.slot] - 1)];
				}
			}
		} else {
			for (int i1 = 0; i1 < this.selectedItems.length; i1++) {
				this.selectedItems[i1] = this.itemGroups[this.slot][GameScreen
						.randomInt(0, this.groupSizes[this.slot] - 1)];
			}
		}

		for (int i1 = 0; i1 < this.selectedItems.length; i1++) {
			if (!ItemTable.items[this.selectedItems[i1]].unlocked) {
				ItemTable.items[this.selectedItems[i1]].unlock();
			}

			ItemTable.items[this.selectedItems[i1]].stock++;
			this.pendingText += GameScreen.strings[ItemTable.items[this.selectedItems[i1]].nameIndex]
					+ "|";
			// Resetting the pick to -1 leaves all three equal for the next purchase, which forces
			// the distinct-picks loop to draw again.
			this.selectedItems[i1] = -1;
		}

		GameScreen.gold -= prices[this.slot];
		GameScreen.stock[this.slot]--;
		this.confirming = true;
	}

	/**
	 * Adds one unit of the slot's item, unlocking it if needed, and charges its full `price`. The
	 * slot then becomes -1, which makes it an empty card that ignores confirm.
	 */
	private void sellItem() {
		if (!ItemTable.items[GameScreen.shopSlots[this.index]].unlocked) {
			ItemTable.items[GameScreen.shopSlots[this.index]].unlock();
		}

		ItemTable.items[GameScreen.shopSlots[this.index]].stock++;
		GameScreen.gold -= ItemTable.items[GameScreen.shopSlots[this.index]].price;
		GameScreen.shopSlots[this.index] = -1;
	}
}
