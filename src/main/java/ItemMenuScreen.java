/*
 * Draws the in-game HUD and menu overlays on a 176 by 220 screen and keeps the state those
 * overlays need between frames. Callers feed it data with bindItem (player row, hand contents,
 * hint text) and bindUnits (one row per unit). They choose what paint draws with setState, and
 * they move selections with getSelectedId, getShopSelection and the scroll, tab and page methods,
 * whose indices the next paint reads. allocateStats has to run before bindItem, bindUnits or
 * paint, because all of them index itemStats. The menu arrays and the slide flags are static, so
 * every instance shares them. Each animation advances one step per paint call, so its speed
 * follows the frame rate.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Implementing GameConstants makes its frame tables and menu arrays (PAD_FRAMES, TRAY_FRAMES,
 * MAIN_MENU and the like) usable here without qualification.
 */
public final class ItemMenuScreen implements GameConstants {
	private Painter graphics;

	/**
	 * Each id array is paired with a second array of the same length. Despite the "Ys" names,
	 * paintList and paintSubList use that second array as indices into GameScreen.strings for the
	 * row labels, while the id array is what handleInput switches on.
	 */
	public static int[] menuIds = null;
	public static int[] subMenuIds = null;
	public static int[] menuYs = null;
	public static int[] subMenuYs = null;
	/**
	 * The shop action list is built by openShop and cleared by resetMenu. hasShopItems reports
	 * whether it currently exists.
	 */
	public static int[] shopIds = null;
	public static int[] shopYs = null;
	/**
	 * slideX is the menu panel's left edge. initMenu starts it off-screen and updateLists moves it
	 * toward 8. listTop is the y of the first row.
	 */
	private int slideX = 8;
	private int listTop = 27;
	private int slideStep = 0;
	private int selectedIndex = 0;
	private int subSelectedIndex = 0;
	/**
	 * actionState is -1 after resetMenu, 0 after initMenu and 3 while the options submenu is open.
	 * handleInput's back key and paintTabs read it.
	 */
	private int actionState = -1;
	private boolean subMenuActive = false;

	public boolean panelVisible = false;
	/**
	 * itemList is the player's hand as copied by bindItem, and selectedItem is the cursor position
	 * in it. Both are used without bounds checks by updateDetail, paintHeader and applyShopColor.
	 */
	private Integer[] itemList;
	private int selectedItem = -1;
	private boolean touchEnabled = false;
	/**
	 * lastItemId holds the selected id from the previous bindItem call, so the hint text is only
	 * rebuilt when the selection changes.
	 */
	private int lastItemId = -1;

	/**
	 * One row per actor with 16 columns: row 0 is the player and rows 1 and up are units. The
	 * columns are 0 health, 1 draw size, 2 cooldown or combat mode, 3 its default, 4 and 5 the two
	 * counters shown in the popup, 6 hand size, 7 and 8 screen position, 9 and 10 sprite width and
	 * height, 11 max health, 13 facing, and 15 unit type (-1 for the player).
	 */
	private int[][] itemStats;
	public boolean hasPendingItem = false;

	/**
	 * Set only through setState. paint and paintTabs branch on screenState, and paint checks
	 * subState only for the value 25.
	 */
	private int screenState = 0;
	private int subState = 0;

	/**
	 * These accumulate the tray turn animation each frame in layoutItems. setScrollLeft and
	 * setScrollRight zero them before a new turn.
	 */
	private int scrollX = 0;
	private int scrollOffset = 0;
	/**
	 * scrollPosition is the panel's vertical offset from panelY, changed by scrollStep per frame
	 * in paintTopPanel and paintBottomPanel.
	 */
	private int scrollPosition = 0;
	private int scrollStep = 0;
	private int panelY = 0;
	private boolean scrollLeft = false;
	private boolean scrollRight = false;
	public boolean animating = false;

	/**
	 * All of these are filled from sprite dimensions by loadSizes. textWidth and panelHeight give
	 * the card size, and iconSlotWidth and rowHeight give the tray slot size.
	 */
	private int iconWidth = 0;
	private int iconSlotWidth = 0;
	private int cardIconWidth = 0;
	private int textWidth = 0;
	private int rowHeight = 0;
	private int textHeight = 0;
	private int panelHeight = 0;

	/**
	 * Flat list of four-element records: sprite index or -1, tab label string id, one wrapped text
	 * line, and a side flag. listIndex points at the first element of the current record.
	 */
	private Vector displayList;
	private int listIndex = 0;
	public boolean listEmpty = true;
	private int dialogWidth = 0;
	private int dialogHeight = 0;
	private int arrowWidth = 0;
	private int arrowHeight = 0;

	/**
	 * Outer frame colour for paintList. updateLists resets it every frame, and applyShopColor
	 * overrides it per item category.
	 */
	private int drawColor = 255;
	private boolean menuVisible = false;

	/**
	 * dragOffset is the card's x while it slides between -textWidth and 0. dragStep is how far it
	 * moves per frame.
	 */
	private int dragOffset = 0;
	private int dragStep = 0;

	/**
	 * Vertical offset added to tray icons during the slide in or out. It changes by dragSpeed on
	 * every icon draw, not once per frame.
	 */
	private int dragPosition;

	private int dragSpeed;
	private boolean isMelee = false;
	private boolean isRanged = false;

	private boolean hasExtraSlot = false;

	private int rowPadding = 0;

	/**
	 * Static, so shared by all instances. They are set by beginScrollIn and beginScrollOut,
	 * consumed by the paint paths, and reset to resting values in updateDetail.
	 */
	private static boolean draggingDown = false;
	private static boolean collapsed = true;
	private static boolean scrollingIn = false;
	private static boolean scrollingOut = true;

	private int headerHeight = 0;
	public int textId;
	private int touchOffset = 0;
	private boolean touchActive = false;
	/**
	 * Counts paint calls from 0 to 7. Blinking elements test frameCounter < 4, so they show for 4
	 * frames out of every 8.
	 */
	private int frameCounter = 0;

	private int selectedSlot = 0;
	/**
	 * Two inventory slots of item ids, where -1 marks an empty slot. bindItem replaces the array
	 * reference with the player's.
	 */
	private int[] slotItemIds = new int[2];
	private boolean slotLocked = false;
	private boolean isOwned = false;
	private boolean isEquipped = false;

	private int statAttack = 0;
	private int statDefense = 0;
	private int statSpeed = 0;
	private int statHp = 0;
	private int statMp = 0;
	private int statCurrent = 0;
	private int statCost = 0;

	/**
	 * Private copy of the list shown by paintStats, scrolled in windows of 9 rows.
	 */
	private int[] listItems;

	private int listScroll = 0;

	/**
	 * pageLines are the wrapped pages of the current tab's text, built by loadPageText.
	 */
	private String[] pageLines;

	private int pageIndex = 0;
	private int tabIndex = 0;

	private boolean canUse = true;
	private boolean isAlternate = false;

	/**
	 * A startTime of 0 means the timer is not running. updateHintTimer starts it and sets
	 * hintTimeout after 2 seconds.
	 */
	private long startTime = 0L;
	private long nowTime = 0L;
	private boolean hintTimeout = false;

	/**
	 * hintLines are the hint pages for the selected item, built in bindItem. hintIndex picks the
	 * one shown.
	 */
	private String[] hintLines;
	private int hintIndex = 0;

	public ItemMenuScreen() {
		// loadSizes must run first because panelY below depends on rowHeight. For example, a
		// rowHeight of 30 gives 220 - 30 - 12 - 32 = 146.
		loadSizes();
		loadMetrics();

		panelY = 220 - rowHeight - 12 - 32;
	}

	public final void startTouch(int y) {
		// While touch is active, paintCounter adds this offset to the displayed counter and
		// switches its font.
		touchOffset = y;
		touchActive = true;
	}

	public final void endTouch() {
		touchActive = false;
	}

	private void loadMetrics() {
		dialogWidth = 168;
		dialogHeight = 55;
		arrowWidth = GameScreen.spriteWidths[82];
		arrowHeight = GameScreen.spriteHeights[82];
	}

	public final void allocateStats(int count) {
		// Row 0 is reserved for the player, so count is the number of unit rows. bindUnits writes
		// row i + 1, so a unit array longer than count overruns.
		itemStats = new int[1 + count][16];
	}

	private void updateHintTimer() {
		// The first call after startTime was zeroed stamps the start. Once 2000 ms have passed,
		// hintTimeout is raised, and paintItemCard consumes it by showing the next hint line and
		// zeroing startTime so the cycle restarts.
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		nowTime = System.currentTimeMillis();
		if (nowTime - startTime > 2000L) {
			hintTimeout = true;
		}
	}

	public final void paint(Painter g) {
		// The counter wraps at 8 and drives every blink in the class.
		frameCounter++;

		if (frameCounter == 8) {
			frameCounter = 0;
		}

		// Stored so helpers and public drawing methods such as paintGauge and paintDialog can
		// draw. They rely on paint having run at least once.
		this.graphics = g;

		this.graphics.fillRect(0, 0, 176, 220);

		// Unit popups are drawn before the header, so they read the headerHeight set by the
		// previous frame, which is 0 on the very first frame.
		paintPopups();
		paintSelectedPopup();

		paintCoins();

		paintHeader();

		// In state 11 the detail card slides while collapsed is set. After that the wait box
		// replaces it.
		if (hasPendingItem && screenState == 11) {
			if (collapsed) {
				updateDetail();
			} else {
				paintWaitBox();
			}
		}

		if (screenState == 14) {
			paintTopPanel();
			paintPromptBox();
		}

		if (screenState == 25) {
			paintInfoBox();
		}

		// States 8, 24, 9 and 10 first finish any card slide. After that, 24 and 9 show the wide
		// centred info box and 8 and 10 the narrow one. With touch enabled, 8 and 10 also keep the
		// card drawn at x 0 and run the hint timer.
		if (screenState == 8 || screenState == 24 || screenState == 9 || screenState == 10) {
			if (collapsed) {
				updateDetail();
			} else if (screenState != 24 && screenState != 9) {
				paintSmallBox();
			} else {
				paintInfoBox();
			}

			if (touchEnabled && (screenState == 8 || screenState == 10)) {
				updateHintTimer();
				paintSelectedDetail();
			}
		}
		// State 22 draws only the bottom direction pad, so none of the menu, list or page branches
		// in the else part run in that state.
		if (screenState == 22) {
			if (collapsed && itemStats[0][2] > 0) {
				updateDetail();
			}
			paintBottomPanel();
		} else {
			if (screenState == 13) {
				paintTopPanel();
				if (collapsed) {
					updateDetail();
				}
			}

			if (screenState == 4) {
				paintDialog(GameScreen.strings[495] + " " + GameScreen.strings[528]);
			}

			if (panelVisible) {
				if (screenState != 16) {
					// subState 25 forces collapsed off, which stops the card's slide branch in
					// updateDetail.
					if (subState == 25) {
						collapsed = false;
					}
					paintTopPanel();
					if (collapsed && itemStats[0][2] > 0) {
						updateDetail();
					}
				} else {
					paintNoticeBox();
				}
				// The menu list is updated and drawn whenever panelVisible is set, including state
				// 16 where the notice box replaces the top panel.
				updateLists();
			} else if (touchEnabled && screenState == 7) {
				// With touch on and the panel hidden, state 7 still shows the top panel and the
				// item tray.
				paintTopPanel();
				updateHintTimer();
				updateDetail();
			}

			if (screenState == 1 && !listEmpty) {
				paintDisplayRowHelper();
			}

			if (screenState == 27 && !listEmpty) {
				paintMessage();
			}

			if (screenState == 18) {
				paintStats();
			}

			if (screenState == 17) {
				paintPageList();
			}

			if (screenState == 29) {
				paintTitle();
			}
		}

		// The soft keys are drawn last so they sit above every overlay.
		if (GameScreen.nextScreen == 18) {
			paintTabs();
			paintButtons();
		}

	}

	private void paintTopPanel() {
		// Scrolling out grows scrollPosition by scrollStep until it reaches rowHeight - 30 (both
		// sides of the test share panelY). In state 15, when the player's column 2 is 0, the panel
		// is instead pinned at y 171.
		if (scrollingOut && screenState == 15 && itemStats[0][2] == 0) {
			panelY = 171;
		} else if (scrollingOut && panelY + rowHeight - 20 - 10 > panelY + scrollPosition) {
			scrollPosition += scrollStep;
		} else {
			scrollingOut = false;
		}

		// Scrolling in shrinks scrollPosition while it is still 0 or more, so it stops on the
		// first negative value, for example 0 then -2 with a step of 2.
		if (scrollingIn && screenState == 15 && itemStats[0][2] == 0) {
			panelY = 171;
		} else if (scrollingIn && panelY <= panelY + scrollPosition) {
			scrollPosition -= scrollStep;
		} else {
			scrollingIn = false;
		}

		// The pad and hint-key sprites are positioned by their frame widths from the right edge,
		// offset by scrollPosition so they move with the slide.
		this.graphics.fillRect(176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1], panelY + scrollPosition + 5 + 1, PAD_FRAMES[1], 20);
		this.graphics.drawImage(GameScreen.sprites[85], 176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1] - PAD_FRAMES[0], panelY + scrollPosition + 5 + 1);

		this.graphics.fillRect(176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1] - HINT_KEY_FRAMES[1] + PAD_FRAMES[1], panelY + scrollPosition + 5 + 1, HINT_KEY_FRAMES[1], 9);
		this.graphics.drawImage(GameScreen.sprites[89], 176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1] - HINT_KEY_FRAMES[1] - HINT_KEY_FRAMES[0] + PAD_FRAMES[1], panelY + scrollPosition + 5 + 1);
	}

	private void paintBottomPanel() {
		// Same slide rules as paintTopPanel, keyed to state 22. The four base direction frames (4
		// to 7) are drawn first so that pressed keys can overlay them.
		if (scrollingOut && screenState == 22 && itemStats[0][2] == 0) {
			panelY = 171;
		} else if (scrollingOut && panelY + rowHeight - 20 - 10 > panelY + scrollPosition) {
			scrollPosition += scrollStep;
		} else {
			scrollingOut = false;
		}

		if (scrollingIn && screenState == 22 && itemStats[0][2] == 0) {
			panelY = 171;
		} else if (scrollingIn && panelY <= panelY + scrollPosition) {
			scrollPosition -= scrollStep;
		} else {
			scrollingIn = false;
		}

		this.graphics.fillRect(176 - (PAD_FRAMES[0] + 2 + DPAD_ARROW_FRAMES[4] + 1 + DPAD_ARROW_FRAMES[5]), panelY + scrollPosition + 5 + 1 + 5, DPAD_ARROW_FRAMES[4], 10);
		this.graphics.drawImage(GameScreen.sprites[84], 176 - (PAD_FRAMES[0] + 2 + DPAD_ARROW_FRAMES[4] + 1 + DPAD_ARROW_FRAMES[5]) - DPAD_ARROW_OFFSETS[4], panelY + scrollPosition + 5 + 1 + 5);

		this.graphics.fillRect(174 - DPAD_ARROW_FRAMES[5] + 1, panelY + scrollPosition + 5 + 1 + 5, DPAD_ARROW_FRAMES[5], 10);
		this.graphics.drawImage(GameScreen.sprites[84], 174 - DPAD_ARROW_FRAMES[5] + 1 - DPAD_ARROW_OFFSETS[5], panelY + scrollPosition + 5 + 1 + 5);

		this.graphics.fillRect(176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[5] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[6] / 2), panelY + scrollPosition, DPAD_ARROW_FRAMES[6], 5);
		this.graphics.drawImage(GameScreen.sprites[84], 176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[5] - DPAD_ARROW_OFFSETS[6] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[6] / 2), panelY + scrollPosition);

		this.graphics.fillRect(176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[5] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[7] / 2), panelY + scrollPosition + 20 + 2 + 5, DPAD_ARROW_FRAMES[7], 5);
		this.graphics.drawImage(GameScreen.sprites[84], 176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[5] - DPAD_ARROW_OFFSETS[7] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[7] / 2), panelY + scrollPosition + 20 + 2 + 5);

		// Key bits 2 and 8 overlay the horizontal frames 0 and 1, and bits 1 and 4 overlay the top
		// and bottom frames 2 and 3. This highlights whichever direction is held in
		// GameScreen.pressedKeys.
		if ((GameScreen.pressedKeys & 2) != 0) {
			this.graphics.fillRect(176 - (PAD_FRAMES[0] + 2 + DPAD_ARROW_FRAMES[0] + 1 + DPAD_ARROW_FRAMES[1]), panelY + scrollPosition + 5 + 1 + 5, DPAD_ARROW_FRAMES[0], 10);
			this.graphics.drawImage(GameScreen.sprites[84], 176 - (PAD_FRAMES[0] + 2 + DPAD_ARROW_FRAMES[0] + 1 + DPAD_ARROW_FRAMES[1]) - DPAD_ARROW_OFFSETS[0], panelY + scrollPosition + 5 + 1 + 5);
		}

		if ((GameScreen.pressedKeys & 8) != 0) {
			this.graphics.fillRect(174 - DPAD_ARROW_FRAMES[1] + 1, panelY + scrollPosition + 5 + 1 + 5, DPAD_ARROW_FRAMES[1], 10);
			this.graphics.drawImage(GameScreen.sprites[84], 174 - DPAD_ARROW_FRAMES[1] + 1 - DPAD_ARROW_OFFSETS[1], panelY + scrollPosition + 5 + 1 + 5);
		}

		if ((GameScreen.pressedKeys & 1) != 0) {
			this.graphics.fillRect(176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[2] / 2), panelY + scrollPosition, DPAD_ARROW_FRAMES[2], 5);
			this.graphics.drawImage(GameScreen.sprites[84], 176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1] - DPAD_ARROW_OFFSETS[2] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[2] / 2), panelY + scrollPosition);
		}

		if ((GameScreen.pressedKeys & 4) != 0) {
			this.graphics.fillRect(176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[3] / 2), panelY + scrollPosition + 20 + 2 + 5, DPAD_ARROW_FRAMES[3], 5);
			this.graphics.drawImage(GameScreen.sprites[84], 176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1] - DPAD_ARROW_OFFSETS[3] + (PAD_FRAMES[0] / 2 - DPAD_ARROW_FRAMES[3] / 2), panelY + scrollPosition + 20 + 2 + 5);
		}

		this.graphics.fillRect(176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1], panelY + scrollPosition + 5 + 1, PAD_FRAMES[0], 20);
		this.graphics.drawImage(GameScreen.sprites[85], 176 - PAD_FRAMES[0] - 2 - DPAD_ARROW_FRAMES[1], panelY + scrollPosition + 5 + 1);

		this.graphics.fillRect(174 - DPAD_ARROW_FRAMES[5] - HINT_KEY_FRAMES[1], panelY + scrollPosition + 5 + 1, HINT_KEY_FRAMES[1], 9);
		this.graphics.drawImage(GameScreen.sprites[89], 174 - DPAD_ARROW_FRAMES[5] - HINT_KEY_FRAMES[1] - HINT_KEY_FRAMES[0], panelY + scrollPosition + 5 + 1);

		// This blinks a prompt above the panel only while it is expanded and not scrolled above
		// panelY.
		if (!collapsed && panelY <= panelY + scrollPosition && frameCounter < 4) {
			GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[490], 168, panelY + scrollPosition - 5, 176, 69);
		}
	}

	private static int scaleValue(int value, int max, int width) {
		// Maps value out of max onto width through a whole percentage, truncating twice. For
		// example, 250 of 500 on width 46 gives 50, then 5000, then 23 pixels, while 1 of 500
		// gives 0. A zero value returns before dividing, so max is only used when value is
		// nonzero.
		if (value != 0) {
			int percent = value * 100 / max * 100;
			return percent * width / 10000;
		}
		return 0;
	}

	public final void bindItem(Bomber player) {
		// Refreshes the player row each frame. Position columns 7 and 8 are converted to screen
		// space by subtracting the engine scroll.
		itemStats[0][14] = 0;
		itemStats[0][0] = player.health;
		itemStats[0][1] = player.owner.getDrawSize();
		itemStats[0][2] = player.cooldown;
		itemStats[0][3] = player.defaultCooldown;
		itemStats[0][4] = player.coins;
		itemStats[0][5] = player.gems;
		itemStats[0][6] = player.owner.getHandSize();
		itemStats[0][7] = player.pixelX - GameEngine.scrollX;
		itemStats[0][8] = player.pixelY - GameEngine.scrollY;
		itemStats[0][9] = Bomber.sharedAssets.getSeqOffsetX(player.animator.animId);
		itemStats[0][10] = Bomber.sharedAssets.getSeqOffsetY(player.animator.animId);
		itemStats[0][11] = player.maxHealth;
		itemStats[0][13] = player.direction;
		itemStats[0][15] = -1;

		// Bomber.currentState selects which button frame and right soft-key label states 13 and 14
		// show.
		isMelee = Bomber.currentState == 3 || Bomber.currentState == 7;
		isRanged = Bomber.currentState == 2 || Bomber.currentState == 14;

		isOwned = player.cancelFlag;
		hasExtraSlot = player.extraSlotReady;
		isEquipped = player.equipped;
		canUse = player.shotFired;
		selectedSlot = player.nextSlotCounter;
		slotItemIds = player.inventory;
		isAlternate = player.isSecondary;

		// With an empty hand the previous itemList is kept rather than cleared.
		if (player.owner.getHandSize() > 0) {
			itemList = new Integer[player.owner.getHandSize()];
			player.owner.copyHandTo(itemList);
		}

		// The hint is rebuilt only when a cursor exists and the selected id differs from the last
		// call. It restarts the hint cycle at page 0 with a fresh timer. The "|" separators split
		// it into pages.
		if (player.owner.cursorIndex != -1 && player.owner.getSelected() != -1 && lastItemId != player.owner.getSelected()) {
			selectedItem = player.owner.cursorIndex;
			hintIndex = 0;
			startTime = 0L;
			GameScreen.menuFont.spacing = 1;

			String hintText = GameScreen.strings[ItemTable.entries[itemList[selectedItem].intValue()].nameId];
			// Kind 2 items get a percent line first. With percent 30 the text becomes strings[500]
			// + ":30%|" + name.
			if (ItemTable.entries[itemList[selectedItem].intValue()].kind == 2) {
				hintText = GameScreen.strings[500] + ":" + ItemTable.entries[itemList[selectedItem].intValue()].percent + "%|" + hintText;
			}
			// Kind 1 items of category 0 get a power line (with " x n" when stackSize exceeds 1)
			// and a bonus line before the name.
			if (ItemTable.entries[itemList[selectedItem].intValue()].kind == 1 && ItemTable.entries[itemList[selectedItem].intValue()].category == 0) {
				hintText = GameScreen.strings[498] + ":" + ItemTable.entries[itemList[selectedItem].intValue()].power + (ItemTable.entries[itemList[selectedItem].intValue()].stackSize > 1 ? (" x " + ItemTable.entries[itemList[selectedItem].intValue()].stackSize) : "") + "|" + GameScreen.strings[499] + ":" + ItemTable.entries[itemList[selectedItem].intValue()].bonus + "%|" + hintText;
			}
			// Wrapped to the card's text width minus 12, the same width paintItemCard draws it in.
			// It is uppercased before splitting.
			hintLines = GameScreen.menuFont.splitLines(1, hintText.toUpperCase(), textWidth - 10 - 2, 4);
			GameScreen.menuFont.resetSpacing();
		}
		// Stored after the check so the next call sees whether the selection moved.
		lastItemId = player.owner.getSelected();
		selectedItem = player.owner.cursorIndex;
	}

	public final void bindUnits(Unit[] arr) {
		for (int i = 0; i < arr.length; i++) {
			// Units of types 6, 7 and 9 are skipped, and their rows keep whatever was there
			// before.
			if (arr[i].unitType != 6 && arr[i].unitType != 7 && arr[i].unitType != 9) {
				itemStats[i + 1][14] = 0;
				itemStats[i + 1][12] = arr[i].maxHealth;
				itemStats[i + 1][0] = arr[i].health;
				itemStats[i + 1][1] = arr[i].swayPattern.getDrawSize();
				itemStats[i + 1][2] = arr[i].combatMode;
				itemStats[i + 1][3] = arr[i].defaultMode;
				itemStats[i + 1][4] = arr[i].energy;
				itemStats[i + 1][5] = arr[i].morale;
				itemStats[i + 1][6] = arr[i].swayPattern.getHandSize();

				// Type 5 units are shifted left by half their sprite width so their popup position
				// uses the sprite centre.
				itemStats[i + 1][7] = arr[i].unitType == 5 ? (arr[i].pixelX - GameEngine.scrollX - arr[i].sprites.getSeqOffsetX(arr[i].anim.animId) / 2) : (arr[i].pixelX - GameEngine.scrollX);
				itemStats[i + 1][8] = arr[i].pixelY - GameEngine.scrollY;
				itemStats[i + 1][9] = arr[i].sprites.getSeqOffsetX(arr[i].anim.animId);
				itemStats[i + 1][10] = arr[i].sprites.getSeqOffsetY(arr[i].anim.animId);
				itemStats[i + 1][11] = arr[i].maxHealth;
				itemStats[i + 1][13] = arr[i].facing;
				itemStats[i + 1][15] = arr[i].unitType;
			}
		}
	}

	private void paintHeader() {

		// Lays out the button, the health bar, two inventory slot icons and the cooldown text
		// along the top. It also records headerHeight, below which unit popups are allowed.
		int btnWidth = GameScreen.spriteWidths[43];
		int btnHeight = GameScreen.spriteHeights[43];

		int lineH_keySprite = GameScreen.menuFont.getLineHeight(0);

		int lineH_font = GameScreen.menuFont.getLineHeight(0);

		headerHeight = 17 + lineH_keySprite;

		int btnX = 0 + btnWidth / 8;

		this.graphics.fillRect(btnX, 3 + lineH_font / 2, btnWidth, btnHeight);

		if (isAlternate) {
			this.graphics.drawImage(GameScreen.sprites[44], btnX, 3 + lineH_font / 2);
			GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[467], btnX, 3, 19);
		} else {
			this.graphics.drawImage(GameScreen.sprites[43], btnX, 3 + lineH_font / 2);
			GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[466], btnX, 3, 19);
		}

		// The bar starts after the width of the strings[466] label in both button variants.
		int barX = btnX + GameScreen.menuFont.getTextWidth(0, GameScreen.strings[466]);

		// Health is scaled against a fixed 500, so 250 health fills 23 of the 46 pixels.
		int hpPercent = scaleValue(itemStats[0][0], 500, 46);

		this.graphics.fillRect(barX, 3, 46, 13);

		this.graphics.setColor(0);
		this.graphics.drawRect(barX, 3, 46, 13);

		this.graphics.setColor(13421772);
		this.graphics.drawRect(barX, 3, hpPercent - 1, 12);

		this.graphics.setColor(0);
		this.graphics.drawFrame(barX, 3, 46, 13);

		this.graphics.setColor(16777215);
		this.graphics.drawFrame(barX + 1, 4, 43, 10);

		this.graphics.setColor(0);
		this.graphics.drawFrame(barX + 2, 5, 41, 8);

		for (int i = 0; i < 2; i++) {
			// Slot icons are centred in cells of SLOT_ICON_FRAMES[1] width and picked by item
			// category. In state 9 with the slot locked, the selected slot is left empty here so
			// the blinking replacement below can take its place.
			if (slotItemIds[i] != -1 && (screenState != 9 || !slotLocked || i != selectedSlot)) {
				this.graphics.fillRect(barX + (SLOT_ICON_FRAMES[1] / 2 - SLOT_ICON_FRAMES[0 + ItemTable.entries[slotItemIds[i]].category] / 2) + i * SLOT_ICON_FRAMES[1], 17 - (6 - lineH_keySprite / 2), SLOT_ICON_FRAMES[0 + ItemTable.entries[slotItemIds[i]].category], 12);
				this.graphics.drawImage(GameScreen.sprites[90], barX + (SLOT_ICON_FRAMES[1] / 2 - SLOT_ICON_FRAMES[0 + ItemTable.entries[slotItemIds[i]].category] / 2) + i * SLOT_ICON_FRAMES[1] - SLOT_ICON_OFFSETS[0 + ItemTable.entries[slotItemIds[i]].category], 17 - (6 - lineH_keySprite / 2));
			}
		}

		// the slot being replaced blinks
		if (screenState == 9 && slotLocked && frameCounter < 4) {
			this.graphics.fillRect(barX + (SLOT_ICON_FRAMES[1] / 2 - SLOT_ICON_FRAMES[0 + ItemTable.entries[itemList[selectedItem].intValue()].category] / 2) + selectedSlot * SLOT_ICON_FRAMES[1], 17 - (6 - lineH_keySprite / 2), SLOT_ICON_FRAMES[0 + ItemTable.entries[itemList[selectedItem].intValue()].category], 12);
			this.graphics.drawImage(GameScreen.sprites[90], barX + (SLOT_ICON_FRAMES[1] / 2 - SLOT_ICON_FRAMES[0 + ItemTable.entries[itemList[selectedItem].intValue()].category] / 2) + selectedSlot * SLOT_ICON_FRAMES[1] - SLOT_ICON_OFFSETS[0 + ItemTable.entries[itemList[selectedItem].intValue()].category], 17 - (6 - lineH_keySprite / 2));
		}

		// The cooldown shows as current over default, right-aligned at the bar's end, for example
		// "3/5".
		this.graphics.fillRect(barX, 18 + lineH_keySprite, 46, lineH_keySprite);
		GameScreen.menuFont.drawText(this.graphics, 0, itemStats[0][2] + "/" + itemStats[0][3], barX + 46, 17, 21);

	}

	private void paintCounter(int amount) {
		int font = 4;

		int counter = amount;
		// While touch is active the offset is added and floored at 0, and font 5 replaces font 4
		// to mark the pending change.
		if (touchActive) {
			counter += touchOffset;
			if (counter < 0) {
				counter = 0;
			}
			font = 5;
		}

		this.graphics.fillRect(140, 5, COIN_FRAMES[0], 15);
		this.graphics.drawImage(GameScreen.sprites[83], 140 - COIN_OFFSETS[0], 5);
		GameScreen.menuFont.drawText(this.graphics, font, "" + counter, 140 + COIN_FRAMES[0] + 0, 20, 67);

	}

	private void paintCoins() {
		paintCounter(itemStats[0][4]);
	}

	private void paintPopup(int worldX, int worldY, int unitW, int unitH, int hp, int maxHp, int speed, int coins, int gems, int facing, int unitIndex, int unitType) {
		int screenX;
		// The box is 17 by 29. It starts beside the actor's vertical middle and 14 pixels up from
		// it.
		int barY = worldY - (unitH / 2 - 14);

		if (unitType != 5) {
			// Facing 8 places the box 22 pixels left of the actor. Other facings place it right of
			// the sprite and flip to the left side when it would pass x 176.
			if (facing == 8) {
				screenX = worldX - 22;
				if (screenX > 176) {
					screenX = worldX - 5;
				} else if (screenX < 0) {
					screenX = worldX + 34 + 5;
				}

				// The player's own popup in state 7 is pushed right of the card area so the two do
				// not overlap.
				if (unitIndex == 0 && screenState == 7 && screenX <= textWidth) {
					screenX = textWidth + unitW / 2;
				}
			} else {
				screenX = worldX + unitW / 2 + 5;
				if (screenX + 17 > 176) {
					screenX = worldX - 17 - 5;
				} else if (screenX + 17 < 0) {
					screenX = 0;
				}
			}
		} else {
			// Type 5 units always get the box to their right and 29 pixels lower.
			screenX = worldX + unitW / 2 + 17 + 5;
			barY = worldY - (unitH / 2 - 14) + 29;
		}
		// A box that would pass the bottom moves up by its height, and one above the top is
		// clamped to y 0.
		if (barY + 29 > 220) {
			barY = barY - 29;
		} else if (barY < 0) {
			barY = 0;
		}
		// Skipped when fully off-screen or when its top is not below the header.
		if (screenX + 17 + 5 >= 0 && screenX <= 176 && barY + 29 + 5 >= 0 && barY <= 220) {
			if (barY > headerHeight) {
				// The top strip shows health scaled to 17 pixels. The three icon rows below show
				// the values passed as speed, coins and gems, which come from columns 6, 4 and 5.
				int hpPercent = scaleValue(hp, maxHp, 17);

				this.graphics.fillRect(screenX, barY, 17, 29);

				this.graphics.setColor(0);
				this.graphics.drawRect(screenX, barY, 17, 29);

				this.graphics.setColor(16777215);
				this.graphics.drawRect(screenX, barY, hpPercent, 5);

				this.graphics.setColor(0);
				this.graphics.drawFrame(screenX, barY, 16, 5);

				this.graphics.fillRect(screenX + 1, barY + 5 + 8 - 8, STAT_ICON_FRAMES[2], 8);
				this.graphics.drawImage(GameScreen.sprites[45], screenX + 1 - STAT_ICON_OFFSETS[2], barY + 5 + 8 - 8);
				GameScreen.menuFont.spacing = 1;

				GameScreen.menuFont.drawText(this.graphics, 2, "" + speed, screenX + 17 - 1, barY + 5 + 8, 69);

				this.graphics.fillRect(screenX + 1, barY + 5 + 16 - 8, STAT_ICON_FRAMES[3], 8);
				this.graphics.drawImage(GameScreen.sprites[45], screenX + 1 - STAT_ICON_OFFSETS[3], barY + 5 + 16 - 8);
				GameScreen.menuFont.drawText(this.graphics, 2, "" + coins, screenX + 17 - 1, barY + 5 + 16, 69);

				this.graphics.fillRect(screenX + 1, barY + 5 + 24 - 8, STAT_ICON_FRAMES[4], 8);
				this.graphics.drawImage(GameScreen.sprites[45], screenX + 1 - STAT_ICON_OFFSETS[4], barY + 5 + 24 - 8);
				GameScreen.menuFont.drawText(this.graphics, 2, "" + gems, screenX + 17 - 1, barY + 5 + 24, 69);

				GameScreen.menuFont.resetSpacing();
			}
		}
	}

	private void paintSelectedPopup() {
		paintPopup(itemStats[0][7], itemStats[0][8], itemStats[0][9], itemStats[0][10], itemStats[0][0], itemStats[0][11], itemStats[0][6], itemStats[0][4], itemStats[0][5], itemStats[0][13], 0, itemStats[0][15]);
	}

	private void paintPopups() {
		// Row 0 is skipped because paintSelectedPopup draws the player.
		for (int i = 1; i < itemStats.length; i++) {
			// Only living units whose position lies within the screen, widened by their own sprite
			// size, get a popup.
			if (itemStats[i][0] > 0 && itemStats[i][7] > -itemStats[i][9] && itemStats[i][7] < 176 + itemStats[i][9]
					&& itemStats[i][8] > -itemStats[i][10] && itemStats[i][8] < 220 + itemStats[i][10]) {
				paintPopup(itemStats[i][7], itemStats[i][8], itemStats[i][9], itemStats[i][10], itemStats[i][0], itemStats[i][11], itemStats[i][6], itemStats[i][4], itemStats[i][5], itemStats[i][13], i, itemStats[i][15]);
			}
		}
	}

	public final void initMenu() {
		// The menu is built from a clean reset. For a rowPadding of 5 the panel is 105 wide,
		// slideStep is 210 / 20 = 10, and slideX starts at -105, so updateLists docks it at 8 on
		// the 12th frame.
		resetMenu();
		this.rowPadding = 5;
		this.slideStep = 2 * (this.rowPadding + 1 + 99) / 20;
		if (slideStep == 0) {
			slideStep = 1;
		}
		slideX = -(this.rowPadding + 1 + 99);

		animating = true;
		shopIds = null;

		ItemMenuScreen.menuIds = new int[MAIN_MENU.length];
		for (int i = 0; i < MAIN_MENU.length; i++) {
			ItemMenuScreen.menuIds[i] = MAIN_MENU[i];
		}

		ItemMenuScreen.menuYs = new int[MAIN_MENU.length];
		for (int i = 0; i < MAIN_MENU.length; i++) {
			// Label string indices start at 46 and follow the id gaps. Ids of 0, 1 and 3 would
			// give strings 46, 47 and 49.
			ItemMenuScreen.menuYs[i] = 46 + (ItemMenuScreen.menuIds[i] - ItemMenuScreen.menuIds[0]);
		}

		ItemMenuScreen.subMenuIds = null;
		ItemMenuScreen.subMenuYs = null;
		subMenuActive = false;

		menuVisible = true;
		actionState = 0;
	}

	public final void resetMenu() {
		slideX = 0;
		listTop = 0;
		slideStep = 0;

		ItemMenuScreen.menuIds = null;
		ItemMenuScreen.subMenuIds = null;
		ItemMenuScreen.menuYs = null;
		ItemMenuScreen.subMenuYs = null;

		selectedIndex = 0;
		subSelectedIndex = 0;
		actionState = -1;
		subMenuActive = false;
		menuVisible = false;
		shopIds = null;

		Painter.reset();
	}

	private void paintList(int activeIndex, int[] labelIds, int[] rowIds, boolean showActive) {
		// labelIds are the row ids that pick the on/off suffixes, and rowIds are string indices
		// for the labels. Both must have the same length.
		if (labelIds == null) {
			return;
		}
		int lineH = GameScreen.spriteHeights[46];

		int iconW = GameScreen.spriteWidths[46] / 2;

		int rowStep = lineH;

		int lineH_text = GameScreen.menuFont.getLineHeight(1);

		int maxIndex = 0;
		int maxLen = 0;

		int listHeight = (labelIds != null ? labelIds.length : 1) * rowStep;

		int textW;

		// The longest label sets the panel width. With >= a tie goes to the later row.
		for (int i = 0; i < rowIds.length; i++) {
			if (GameScreen.strings[rowIds[i]].length() >= maxLen) {
				maxIndex = i;
				maxLen = GameScreen.strings[rowIds[i]].length();
			}
		}

		// Outside state 7 the width includes two extra underscores of slack.
		if (screenState == 7) {
			textW = GameScreen.menuFont.getTextWidth(2, GameScreen.strings[rowIds[maxIndex]]);
		} else {
			textW = GameScreen.menuFont.getTextWidth(2, GameScreen.strings[rowIds[maxIndex]] + "__");
		}

		// The panel covers padding, a 1-pixel gap, 6 spare pixels, the cursor icon column and the
		// text.
		int panelRight = rowPadding + 1 + 6 + iconW + textW;

		this.graphics.setColor(drawColor);
		this.graphics.fillRect(slideX, listTop - 2, panelRight + 2, listHeight + 4);
		this.graphics.drawRect(slideX, listTop - 2, panelRight + 2, listHeight + 4);

		this.graphics.setColor(drawColor);

		this.graphics.setColor(0);
		this.graphics.fillRect(slideX + rowPadding, listTop, panelRight - rowPadding, listHeight);
		this.graphics.drawRect(slideX + rowPadding, listTop, panelRight - rowPadding, listHeight);

		if (labelIds != null) {
			for (int i = 0; i < labelIds.length; i++) {
				String label = GameScreen.strings[rowIds[i]].toUpperCase();

				// Ids 7, 6 and 8 append strings[1] or strings[2] according to effects, music or
				// vibration being on. Id 4 appends the current speed level.
				if (labelIds[i] == 7) {
					label = SoundPlayer.effectsOn ? (GameScreen.strings[rowIds[i]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[rowIds[i]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[i] == 6) {
					label = SoundPlayer.musicOn ? (GameScreen.strings[rowIds[i]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[rowIds[i]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[i] == 8) {
					label = GameScreen.vibrationEnabled ? (GameScreen.strings[rowIds[i]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[rowIds[i]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[i] == 4) {
					label = GameScreen.strings[rowIds[i]].toUpperCase() + " " + GameScreen.speedLevel;
				}

				GameScreen.menuFont.drawText(this.graphics, 3, label, slideX + rowPadding + 1 + iconW + 3, listTop + rowStep * i + (rowStep / 2 - lineH_text / 2), 19);
			}

			// The active row is drawn again over the list with font 2 and the side strip in
			// drawColor.
			if (activeIndex < labelIds.length) {
				String label = GameScreen.strings[rowIds[activeIndex]].toUpperCase();

				if (labelIds[activeIndex] == 7) {
					label = SoundPlayer.effectsOn ? (GameScreen.strings[rowIds[activeIndex]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[rowIds[activeIndex]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[activeIndex] == 6) {
					label = SoundPlayer.musicOn ? (GameScreen.strings[rowIds[activeIndex]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[rowIds[activeIndex]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[activeIndex] == 8) {
					label = GameScreen.vibrationEnabled ? (GameScreen.strings[rowIds[activeIndex]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[rowIds[activeIndex]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[activeIndex] == 4) {
					label = GameScreen.strings[rowIds[activeIndex]].toUpperCase() + " " + GameScreen.speedLevel;
				}

				this.graphics.setColor(drawColor);
				this.graphics.fillRect(slideX, listTop + rowStep * activeIndex, rowPadding, rowStep);
				this.graphics.drawRect(slideX, listTop + rowStep * activeIndex, rowPadding, rowStep);

				this.graphics.setColor(0);
				this.graphics.fillRect(slideX + rowPadding, listTop + rowStep * activeIndex, textW, rowStep);
				this.graphics.drawRect(slideX + rowPadding, listTop + rowStep * activeIndex, textW, rowStep);

				GameScreen.menuFont.drawText(this.graphics, 2, label, slideX + rowPadding + 1 + iconW + 3, listTop + rowStep * activeIndex + (rowStep / 2 - lineH_text / 2), 19);

				// When a submenu is open the cursor icon is left off the parent row, so only the
				// submenu shows one.
				if (showActive) {
					return;
				}

				this.graphics.fillRect(slideX + rowPadding + 1, listTop + rowStep * activeIndex, iconW, lineH);
				this.graphics.drawImage(GameScreen.sprites[46], slideX + rowPadding + 1, listTop + rowStep * activeIndex);
			}

		}
	}

	private void paintSubList(int activeIndex, int[] labelIds, int yOffset) {
		if (labelIds == null) {
			return;
		}
		int rowH = GameScreen.spriteHeights[46];
		int iconW = GameScreen.spriteWidths[46] / 2;
		int rowStep = rowH;

		int lineH_text = GameScreen.menuFont.getLineHeight(1);

		// The submenu starts yOffset rows down, which is one row below the selected parent item,
		// and is indented by the icon column.
		int startY = rowStep * yOffset;

		int maxIndex = 0;
		int maxLen = 0;

		int listHeight = (labelIds != null ? labelIds.length : 1) * rowStep;

		// Labels come from the static subMenuYs, not from a parameter, so setMenuArrays must have
		// built it. Speed id 4 gets no suffix here.
		for (int i = 0; i < subMenuYs.length; i++) {
			if (GameScreen.strings[subMenuYs[i]].length() >= maxLen) {
				maxIndex = i;
				maxLen = GameScreen.strings[subMenuYs[i]].length();
			}
		}

		// The "_OFF" in the measured width reserves room for the on/off word.
		int textW = GameScreen.menuFont.getTextWidth(2, GameScreen.strings[subMenuYs[maxIndex]] + "_OFF");

		int panelRight = rowPadding + 1 + 6 + iconW + textW;

		this.graphics.setColor(drawColor);
		this.graphics.fillRect(slideX + iconW, listTop + startY - 2, panelRight + 2, listHeight + 4);
		this.graphics.drawRect(slideX + iconW, listTop + startY - 2, panelRight + 2, listHeight + 4);

		this.graphics.setColor(0);
		this.graphics.fillRect(slideX + rowPadding + (iconW - 1), listTop + startY, panelRight - rowPadding, listHeight);
		this.graphics.drawRect(slideX + rowPadding, listTop + startY, panelRight - rowPadding + (iconW - 1), listHeight);

		if (labelIds != null) {
			for (int i = 0; i < labelIds.length; i++) {
				String label = GameScreen.strings[subMenuYs[i]].toUpperCase();

				if (labelIds[i] == 7) {
					label = SoundPlayer.effectsOn ? (GameScreen.strings[subMenuYs[i]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[subMenuYs[i]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[i] == 6) {
					label = SoundPlayer.musicOn ? (GameScreen.strings[subMenuYs[i]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[subMenuYs[i]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[i] == 8) {
					label = GameScreen.vibrationEnabled ? (GameScreen.strings[subMenuYs[i]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[subMenuYs[i]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}

				GameScreen.menuFont.drawText(this.graphics, 3, label, slideX + rowPadding + 1 + 2 * (iconW - 1) + 3, listTop + rowStep * i + startY + (rowStep / 2 - lineH_text / 2), 19);

			}

			if (activeIndex < labelIds.length) {
				String label = GameScreen.strings[subMenuYs[activeIndex]].toUpperCase();

				this.graphics.fillRect(slideX + rowPadding + 1 + iconW - 1, listTop + rowStep * activeIndex + startY, iconW, rowH);
				this.graphics.drawImage(GameScreen.sprites[46], slideX + rowPadding + 1 + iconW - 1, listTop + rowStep * activeIndex + startY);

				if (labelIds[activeIndex] == 7) {
					label = SoundPlayer.effectsOn ? (GameScreen.strings[subMenuYs[activeIndex]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[subMenuYs[activeIndex]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[activeIndex] == 6) {
					label = SoundPlayer.musicOn ? (GameScreen.strings[subMenuYs[activeIndex]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[subMenuYs[activeIndex]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}
				if (labelIds[activeIndex] == 8) {
					label = GameScreen.vibrationEnabled ? (GameScreen.strings[subMenuYs[activeIndex]].toUpperCase() + " " + GameScreen.strings[1].toUpperCase()) : (GameScreen.strings[subMenuYs[activeIndex]].toUpperCase() + " " + GameScreen.strings[2].toUpperCase());
				}

				GameScreen.menuFont.drawText(this.graphics, 2, label, slideX + rowPadding + 1 + 2 * (iconW - 1) + 3, listTop + rowStep * activeIndex + startY + (rowStep / 2 - lineH_text / 2), 19);
			}

		}
	}

	private void updateLists() {
		// Advances the menu slide and clears animating once the panel docks at x 8.
		if (slideX < 8) {
			slideX += slideStep;
		}
		if (slideX >= 8) {
			slideX = 8;
			animating = false;
		}

		// Restored every frame because applyShopColor repositions and recolours the same fields.
		listTop = 27;
		drawColor = 255;

		if (menuVisible) {
			GameScreen.menuFont.spacing = 2;

			paintList(selectedIndex, ItemMenuScreen.menuIds, ItemMenuScreen.menuYs, subMenuActive);

			if (subMenuActive) {
				paintSubList(subSelectedIndex, ItemMenuScreen.subMenuIds, selectedIndex + 1);
			}

			GameScreen.menuFont.resetSpacing();
		}
	}

	public final void paintGauge(int percent) {

		// Progress bar at the top. It uses the Painter stored by paint, and percent * 57 / 100
		// sets the fill, so 50 gives 28 pixels. The fill colour alternates with frameCounter.
		this.graphics.fillRect(80, 3, 58, 8);

		this.graphics.setColor(16711680);
		this.graphics.drawRect(80, 3, 58, 8);

		this.graphics.setColor(0);
		this.graphics.drawRect(80, 3, 58, 8);

		this.graphics.setColor(frameCounter < 4 ? 16711680 : 11480367);
		this.graphics.drawRect(80, 3, percent * 57 / 100, 7);

		this.graphics.setColor(0);
		this.graphics.drawFrame(80, 3, 58, 8);

		this.graphics.setColor(16777215);
		this.graphics.drawFrame(81, 4, 55, 5);

		this.graphics.setColor(0);
		this.graphics.drawFrame(82, 5, 53, 3);

		GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[491], 80, 12, 3);
		GameScreen.menuFont.drawText(this.graphics, 0, percent + "%", 138, 12, 5);
	}

	public final void lockSlot() {
		// While locked in state 9, paintHeader blinks the highlighted hand item in the selected
		// slot instead of that slot's own item.
		slotLocked = true;
	}

	public final void unlockSlot() {
		slotLocked = false;
	}

	public final void setItems(int attack, int defense, int speed, int hp, int mp, int cur, int total, int[] arr) {
		statAttack = attack;
		statDefense = defense;
		statSpeed = speed;
		statHp = hp;
		statMp = mp;
		statCurrent = cur;
		statCost = total;

		listScroll = 0;

		// The array is copied so later changes by the caller do not affect the display. A null
		// array clears the list.
		if (arr != null) {
			listItems = new int[arr.length];
			for (int i = 0; i < arr.length; i++) {
				listItems[i] = arr[i];
			}
			return;
		}
		listItems = null;
	}

	public final void clearItems() {
		statAttack = 0;
		statDefense = 0;
		statSpeed = 0;
		statHp = 0;
		statMp = 0;
		statCurrent = 0;
		statCost = 0;
		listItems = null;

		listScroll = 0;
	}

	public final void scrollItemsDown() {
		// Scrolls only when there are more than 9 entries and clamps so the window never passes
		// the end. With 12 entries listScroll tops out at 3. listItems must not be null here.
		if (listItems.length > 9) {
			listScroll++;
			if (listScroll + 9 > listItems.length) {
				listScroll = listItems.length - 9;
			}
		}
	}

	public final void scrollItemsUp() {
		// Same 9-row rule as scrolling down, floored at 0.
		if (listItems.length > 9) {
			listScroll--;
			if (listScroll < 0) {
				listScroll = 0;
			}
		}
	}

	private void paintStats() {

		// Seven fixed label and value rows at y 30 to 90, then the scrollable list.
		GameScreen.menuFont.spacing = 1;

		int lineH = GameScreen.menuFont.getLineHeight(2);

		int statY = 0;

		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setColor(0);
		this.graphics.drawRect(0, 0, 176, 220);

		this.graphics.fillRect(0, 0, 176, 20);
		this.graphics.setColor(255);
		this.graphics.drawRect(0, 0, 176, 20);

		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[529], 10, 10, 35);

		// statY tracks the rows so that the list begins at y 100 after the fixed rows.
		statY += 30;
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[530], 10, 30, 19);
		GameScreen.menuFont.drawText(this.graphics, 2, "" + statAttack, 166, 30, 21);

		statY += 10;
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[531], 10, 40, 19);
		GameScreen.menuFont.drawText(this.graphics, 2, "" + statDefense, 166, 40, 21);

		statY += 10;
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[532], 10, 50, 19);
		GameScreen.menuFont.drawText(this.graphics, 2, "" + statSpeed, 166, 50, 21);

		statY += 10;
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[533], 10, 60, 19);
		GameScreen.menuFont.drawText(this.graphics, 2, "" + statHp, 166, 60, 21);

		statY += 10;
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[534], 10, 70, 19);
		GameScreen.menuFont.drawText(this.graphics, 2, "" + statMp, 166, 70, 21);

		statY += 10;
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[555], 10, 80, 19);
		GameScreen.menuFont.drawText(this.graphics, 2, statCurrent + "/" + statCost, 166, 80, 21);

		statY += 10;

		int count = listItems != null ? listItems.length : 0;

		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[546], 10, 90, 19);
		GameScreen.menuFont.drawText(this.graphics, 2, "" + count, 166, 90, 21);

		statY += 10;

		this.graphics.fillRect(0, 0, 176, 220);

		if (listItems != null) {
			int endIndex = listItems.length;

			// Only 9 rows from listScroll are drawn. An up triangle appears when rows are hidden
			// above.
			if (endIndex > 9) {
				endIndex = listScroll + 9;
				if (listScroll > 0) {
					this.graphics.setColor(16777215);
					for (int i = 1; i <= 5; i++) {
						this.graphics.drawRect(161 - i - 1, 100 + (i - 1), 2 * i - 1, 1);
					}
				}
			}

			for (int i = listScroll; i < endIndex; i++) {

				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[ItemTable.entries[listItems[i]].titleId].toUpperCase(), 88, statY, 25);

				statY += lineH;
			}

			// A down triangle is drawn under the last visible row when rows remain below.
			if (listItems.length > 9 && listScroll + 9 < listItems.length) {
				this.graphics.setColor(16777215);
				for (int i = 1; i <= 5; i++) {
					this.graphics.drawRect(161 - i - 1, statY - (i - 1), 2 * i - 1, 1);
				}
			}
		}

		GameScreen.menuFont.resetSpacing();
	}

	private int handleInput(int activeIndex, int[] rowIds, boolean showActive) {
		int value = activeIndex;

		// When a submenu is open the parent list ignores keys, so one call moves only one list.
		if (!showActive) {
			// Bit 1 moves up and wraps to the last row. Bit 4 moves down and wraps to 0. Each
			// handled key clears the keys so one press acts once.
			if ((GameScreen.pressedKeys & 1) != 0) {
				value--;
				if (value < 0) {
					value = rowIds.length - 1;
				}
				GameScreen.clearKeys();
			} else if ((GameScreen.pressedKeys & 4) != 0) {
				value++;
				if (value > rowIds.length - 1) {
					value = 0;
				}
				GameScreen.clearKeys();
			} else if ((GameScreen.pressedKeys & 0x10) != 0 || (GameScreen.pressedKeys & 0x200) != 0) {
				// Bits 0x10 or 0x200 confirm. The action depends on the row's id, not its
				// position.
				switch (rowIds[value]) {
					case 3: {
						// Id 3 opens the options submenu, and actionState 3 lets the back key
						// close it.
						actionState = 3;
						subMenuActive = true;
						setMenuArrays(OPTIONS_MENU, 54, subMenuActive);
						break;
					}
					case 6: {
						GameScreen.midiPlayer.toggleMusic();
						break;
					}
					case 7: {
						GameScreen.midiPlayer.toggleEffects();
						if (SoundPlayer.effectsOn) {
							GameScreen.midiPlayer.play(0, 13, 0);
						}
						break;
					}
					case 8: {
						GameScreen.toggleVibration();
						if (GameScreen.vibrationEnabled) {
							GameScreen.vibrate(200);
						}
						break;
					}
					case 4: {
						// Speed cycles 1, 2, 3, then back to 1.
						GameScreen.speedLevel++;
						if (GameScreen.speedLevel > 3) {
							GameScreen.speedLevel = 1;
						}
						break;
					}
					default:
						break;
				}
				GameScreen.clearKeys();
			} else if ((GameScreen.pressedKeys & 0x100) != 0) {
				// Back with a submenu open rebuilds the parent list (the pause list in state 16)
				// and drops the submenu arrays. The caller's index becomes 0, so getSelectedId
				// then finds subMenuIds null and returns 0.
				if (actionState != 0) {
					subMenuActive = false;

					if (screenState == 16) {
						setMenuArrays(PAUSE_MENU, 47, subMenuActive);
					} else {
						setMenuArrays(MAIN_MENU, 46, subMenuActive);
					}

					ItemMenuScreen.subMenuIds = null;
					ItemMenuScreen.subMenuYs = null;

					subSelectedIndex = 0;
					value = 0;
					actionState = 0;
				} else {
					subMenuActive = false;
				}
				GameScreen.clearKeys();
			}
		}
		return value;
	}

	private static void setMenuArrays(int[] src, int yStart, boolean showActive) {

		// Builds either the submenu or the main arrays. Label indices are yStart plus each id's
		// distance from the first id.
		if (showActive) {
			ItemMenuScreen.subMenuIds = new int[src.length];
			for (int i = 0; i < src.length; i++) {
				ItemMenuScreen.subMenuIds[i] = src[i];
			}

			ItemMenuScreen.subMenuYs = new int[src.length];
			for (int i = 0; i < src.length; i++) {
				ItemMenuScreen.subMenuYs[i] = yStart + (ItemMenuScreen.subMenuIds[i] - ItemMenuScreen.subMenuIds[0]);
			}
			return;
		}
		ItemMenuScreen.menuIds = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			ItemMenuScreen.menuIds[i] = src[i];
		}

		ItemMenuScreen.menuYs = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			ItemMenuScreen.menuYs[i] = yStart + (ItemMenuScreen.menuIds[i] - ItemMenuScreen.menuIds[0]);
		}
	}

	public final int getSelectedId() {
		// Input goes to the parent list first, then to the open submenu. Only the list that is not
		// blocked by the other reacts.
		selectedIndex = handleInput(selectedIndex, ItemMenuScreen.menuIds, subMenuActive);
		if (subMenuActive) {
			subSelectedIndex = handleInput(subSelectedIndex, ItemMenuScreen.subMenuIds, false);
			return ItemMenuScreen.subMenuIds != null ? ItemMenuScreen.subMenuIds[subSelectedIndex] : 0;
		}
		return ItemMenuScreen.menuIds[selectedIndex];
	}

	public final void loadSizes() {
		// Card and tray sizes come from fixed sprite slots. The constructor calls this, and other
		// callers may call it again to refresh the values.
		cardIconWidth = GameScreen.spriteWidths[52];
		textHeight = GameScreen.spriteHeights[52];
		iconWidth = GameScreen.spriteWidths[60];
		iconSlotWidth = GameScreen.spriteWidths[73];
		textWidth = GameScreen.spriteWidths[68];
		rowHeight = GameScreen.spriteHeights[73];
		panelHeight = GameScreen.spriteHeights[68];
	}

	private void applyShopColor() {
		// Places the item's action list right of the card and just above the tray. With rowHeight
		// 30, 3 actions of height 12 and the 4-pixel gap, listTop is 220 - 30 - 15 - 36 - 4 = 135.
		slideX = textWidth + 2;

		listTop = 220 - rowHeight - 15 - (shopIds != null ? shopIds.length * GameScreen.spriteHeights[46] : 1) - 4;

		rowPadding = 2;

		switch (ItemTable.entries[itemList[selectedItem].intValue()].category) {
			case 0:
				drawColor = 16716947;
				break;
			case 1:
				drawColor = 4312599;
				break;
			case 2:
				drawColor = 16743936;
				break;
			case 3:
				drawColor = 255;
				break;
			case 4:
				drawColor = 4473924;
				break;
			default:
				break;
		}

		GameScreen.menuFont.spacing = 2;

		// The action list is drawn only with touch enabled, although its position and colour are
		// set in every case.
		if (touchEnabled) {
			paintList(selectedIndex, shopIds, shopYs, false);
		}

		GameScreen.menuFont.resetSpacing();
	}

	public final int getShopSelection() {
		// shopIds must have been built by openShop. Horizontal keys (bits 2 and 8) return the
		// cursor to the first action.
		selectedIndex = handleInput(selectedIndex, shopIds, false);
		if ((GameScreen.pressedKeys & 2) != 0 || (GameScreen.pressedKeys & 8) != 0) {
			selectedIndex = 0;
		}
		return shopIds[selectedIndex];
	}

	public static boolean hasShopItems() {
		if (shopIds != null) {
			return true;
		}
		return false;
	}

	public final void openShop(int itemType) {
		// Every open starts from a full reset, which also clears the previous shop arrays.
		resetMenu();

		int[] arr;

		switch (ItemTable.entries[itemType].category) {
			case 0:
				arr = ITEM_ACTIONS;
				break;
			case 1:
				arr = ItemTable.entries[itemType].kind == 2 ? ITEM_ACTIONS_DAMAGE : ITEM_ACTIONS;
				break;
			case 2:
				arr = ITEM_ACTIONS_ALT;
				break;
			case 3:
				arr = ItemTable.entries[itemType].kind == 2 ? ITEM_ACTIONS_DAMAGE : ITEM_ACTIONS;
				break;
			case 4:
				arr = ItemTable.entries[itemType].variant == 0 ? ITEM_ACTIONS_BASIC : ITEM_ACTIONS;
				break;
			default:
				// An unknown category leaves shopIds null, so hasShopItems reports false.
				return;
		}

		setShopArrays(arr, 57);
	}

	private static void setShopArrays(int[] src, int yStart) {
		shopIds = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			shopIds[i] = src[i];
		}

		shopYs = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			// Unlike setMenuArrays, label indices here are 57 plus the raw id, not relative to the
			// first id.
			shopYs[i] = yStart + src[i];
		}
	}

	private void paintFirstIcon(int x, int y) {
		// The four tray end arrows use frames 6 and 7 while a turn animates in their direction,
		// and frames 2 and 3 otherwise.
		this.graphics.fillRect(x, y, TRAY_FRAMES[6], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x - TRAY_OFFSETS[6], y);
	}

	private void paintSecondIcon(int x, int y) {
		this.graphics.fillRect(x, y, TRAY_FRAMES[7], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x - TRAY_OFFSETS[7], y);
	}

	private void paintThirdIcon(int x, int y) {
		this.graphics.fillRect(x, y, TRAY_FRAMES[2], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x - TRAY_OFFSETS[2], y);
	}

	private void paintFourthIcon(int x, int y) {
		this.graphics.fillRect(x, y, TRAY_FRAMES[3], 12);
		this.graphics.drawImage(GameScreen.sprites[47], x - TRAY_OFFSETS[3], y);
	}

	private void updateDetail() {
		// Needs bindItem to have supplied a hand and cursor. There are three phases: slide in
		// while draggingDown and the card is left of 0, slide out while collapsed and not fully
		// off, and otherwise the resting view.
		if (itemList != null && selectedItem != -1) {
			final int topY = 220 - rowHeight;

			if (dragOffset < 0 && draggingDown) {
				layoutItems(itemList);
				slideItemLeft(itemList[selectedItem].intValue());
			} else if (dragOffset > -textWidth && collapsed) {
				// Sliding out moves the card left until it passes -textWidth.
				layoutItems(itemList);
				slideItemRight(itemList[selectedItem].intValue());
			} else {
				if (!collapsed) {
					layoutItems(itemList);

					// The arrow on the side of the current turn uses its highlight frame while the
					// tray animates.
					if (animating && scrollLeft) {
						paintFirstIcon(TRAY_FRAMES[2] / 2, topY);
					} else {
						paintThirdIcon(TRAY_FRAMES[2] / 2, topY);
					}

					if (animating && scrollRight) {
						paintSecondIcon(176 - TRAY_FRAMES[3] - TRAY_FRAMES[3] / 2, topY);
					} else {
						paintFourthIcon(176 - TRAY_FRAMES[3] - TRAY_FRAMES[3] / 2, topY);
					}

					paintItemCardStatic(itemList[selectedItem].intValue());
					applyShopColor();
				}

				// Once no slide applies, the flags take their resting values so the next frames
				// draw the static view.
				collapsed = false;
				scrollingOut = false;
				draggingDown = false;
				scrollingIn = false;
			}
		}
	}

	public final void beginScrollIn() {
		// The card slide is set up only when the player's column 2 is above 0. The panel scroll
		// below starts in all cases.
		if (itemStats[0][2] > 0) {
			dragOffset = -textWidth;
			// A textWidth of 60 gives a step of 6, so the card takes 10 frames to slide in.
			dragStep = textWidth / 10;
			if (dragStep == 0) {
				dragStep = 1;
			}

			// Tray icons start rowHeight - 2 pixels low and rise by dragSpeed per icon drawn. With
			// rowHeight 30, dragSpeed is 30 / 40 = 0 and is raised to 1.
			dragPosition = rowHeight - 2;

			dragSpeed = rowHeight / 40;
			if (dragSpeed == 0) {
				dragSpeed = 1;
			}
			animating = true;
			draggingDown = true;
			collapsed = false;
		}

		// With rowHeight 30 the step is 28 / 10 = 2. A 0 step is raised to 1 so the slide always
		// finishes.
		scrollStep = (rowHeight - 2) / 10;
		panelY = 220 - rowHeight - 12 - 32;
		if (scrollStep == 0) {
			scrollStep = 1;
		}
		scrollingIn = true;
		scrollingOut = false;
	}

	public final void beginScrollOut() {
		// Mirrors beginScrollIn. The card starts at x 0 and the tray offset grows from 0 until it
		// reaches 220.
		if (itemStats[0][2] > 0) {
			dragOffset = 0;
			dragStep = textWidth / 10;
			if (dragStep == 0) {
				dragStep = 1;
			}

			dragPosition = 0;
			dragSpeed = rowHeight / 40;
			if (dragSpeed == 0) {
				dragSpeed = 1;
			}

			animating = true;
			collapsed = true;
			draggingDown = false;
		}

		scrollStep = (rowHeight - 2) / 10;
		panelY = 171;
		if (scrollStep == 0) {
			scrollStep = 1;
		}
		scrollingOut = true;
		scrollingIn = false;
	}

	private void slideItemLeft(int itemType) {
		// Despite the name this moves the card right by dragStep toward x 0. It is used for the
		// slide in.
		dragOffset += dragStep;
		paintItemCard(itemType, dragOffset, 220 - panelHeight - rowHeight - 15);
	}

	private void slideItemRight(int itemType) {
		// This moves the card left by dragStep and is used for the slide out.
		dragOffset -= dragStep;
		paintItemCard(itemType, dragOffset, 220 - panelHeight - rowHeight - 15);
	}

	private void paintSelectedDetail() {
		paintItemCard(itemList[selectedItem], 0, 220 - panelHeight - rowHeight - 15);
	}

	private void paintItemCard(int itemType, int x, int y) {
		final int drawX = x;
		final int drawY = y;

		Image bg = null;
		Image icon = null;

		// Background and icon sprites depend on category, and category 3 variants 4, 12 and 11
		// have their own icons. An unknown category leaves both images null.
		switch (ItemTable.entries[itemType].category) {
			case 0:
				icon = GameScreen.sprites[52];
				bg = GameScreen.sprites[68];
				break;
			case 1:
				icon = GameScreen.sprites[48];
				bg = GameScreen.sprites[66];
				break;
			case 2:
				icon = GameScreen.sprites[51];
				bg = GameScreen.sprites[67];
				break;
			case 3:
				if (ItemTable.entries[itemType].variant == 4) {
					icon = GameScreen.sprites[53];
				} else if (ItemTable.entries[itemType].variant == 12) {
					icon = GameScreen.sprites[54];
				} else if (ItemTable.entries[itemType].variant == 11) {
					icon = GameScreen.sprites[55];
				} else {
					icon = GameScreen.sprites[50];
				}
				bg = GameScreen.sprites[65];
				break;
			case 4:
				icon = GameScreen.sprites[49];
				bg = GameScreen.sprites[64];
				break;
			default:
				break;
		}

		GameScreen.menuFont.spacing = 1;
		int lineH = GameScreen.menuFont.getLineHeight(0);

		this.graphics.fillRect(drawX, drawY, textWidth, panelHeight);
		this.graphics.drawImage(bg, drawX, drawY);

		this.graphics.drawImage(icon, drawX + (textWidth / 2 - cardIconWidth / 2) - 1, drawY + (panelHeight - textHeight) / 7 + 1);
		GameScreen.menuFont.spacing = 0;

		GameScreen.menuFont.getTextWidth(0, GameScreen.strings[57 + ItemTable.entries[itemType].kind].toUpperCase());

		// The type label is strings[57 + kind], drawn over the icon area.
		GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[57 + ItemTable.entries[itemType].kind].toUpperCase(), drawX + ((textWidth - 2) / 2 - cardIconWidth / 2), drawY + (panelHeight - textHeight) / 7 + 1, 19);

		GameScreen.menuFont.getTextWidth(0, "" + ItemTable.entries[itemType].price);
		// The price is drawn in font 4 near the icon's right edge.
		GameScreen.menuFont.drawText(this.graphics, 4, "" + ItemTable.entries[itemType].price, drawX + (textWidth / 2 - cardIconWidth / 2) - 2 + cardIconWidth - 1, drawY + panelHeight / 3 + 4 - 1, 37);

		GameScreen.menuFont.getTextWidth(0, GameScreen.strings[ItemTable.entries[itemType].titleId]);

		// long names are cut to ten characters
		String itemName = GameScreen.strings[ItemTable.entries[itemType].titleId];
		// A cut name gets a trailing ".", so a 12-character name shows its first 10 characters and
		// a dot. Names of 0 or 1 characters are kept as they are.
		if (itemName.length() > 1) {
			itemName = GameScreen.strings[ItemTable.entries[itemType].titleId].substring(0, GameScreen.strings[ItemTable.entries[itemType].titleId].length() > 10 ? 10 : GameScreen.strings[ItemTable.entries[itemType].titleId].length()) + (GameScreen.strings[ItemTable.entries[itemType].titleId].length() > 10 ? "." : "");
		}

		GameScreen.menuFont.drawText(this.graphics, 0, itemName, drawX + textWidth / 2, drawY + panelHeight / 2 + 4, 41);

		GameScreen.menuFont.spacing = 1;

		// On timeout the hint moves to the next page, wrapping to 0, and the timer restarts. With
		// one page the flag is just cleared.
		if (hintTimeout) {
			if (hintLines.length > 1) {
				hintIndex++;
				if (hintIndex > hintLines.length - 1) {
					hintIndex = 0;
				}
				startTime = 0L;
			}
			hintTimeout = false;
		}

		// hintLines must have been built by bindItem before any card is drawn.
		GameScreen.menuFont.drawText(this.graphics, 1, hintLines[hintIndex], drawX + 5, drawY + panelHeight / 2 + lineH + 1, textWidth - 10 - 2, 19);

		GameScreen.menuFont.resetSpacing();
	}

	private void paintItemCardStatic(int itemType) {
		paintItemCard(itemType, 0, 220 - panelHeight - rowHeight - 15);
	}

	private void paintItemIcon(int itemType, int drawX, int drawY) {
		Image bg = null;
		Image icon = null;

		// Same category and variant mapping as paintItemCard, using the smaller tray sprites. The
		// icon is centred in its slot 3 pixels from the top.
		switch (ItemTable.entries[itemType].category) {
			case 0:
				icon = GameScreen.sprites[60];
				bg = GameScreen.sprites[73];
				break;
			case 1:
				icon = GameScreen.sprites[56];
				bg = GameScreen.sprites[71];
				break;
			case 2:
				icon = GameScreen.sprites[59];
				bg = GameScreen.sprites[72];
				break;
			case 3:
				if (ItemTable.entries[itemType].variant == 4) {
					icon = GameScreen.sprites[61];
				} else if (ItemTable.entries[itemType].variant == 12) {
					icon = GameScreen.sprites[62];
				} else if (ItemTable.entries[itemType].variant == 11) {
					icon = GameScreen.sprites[63];
				} else {
					icon = GameScreen.sprites[58];
				}
				bg = GameScreen.sprites[70];
				break;
			case 4:
				icon = GameScreen.sprites[57];
				bg = GameScreen.sprites[69];
				break;
			default:
				break;
		}

		this.graphics.fillRect(drawX, drawY, iconSlotWidth, rowHeight);
		this.graphics.drawImage(bg, drawX, drawY);

		this.graphics.drawImage(icon, drawX + (iconSlotWidth / 2 - iconWidth / 2), drawY + 3);
	}

	// Lays out the item tray along the bottom edge and animates it while it turns left or right.
	private void layoutItems(Integer[] arr) {
		// Six slots span the 176-pixel width. With slots 26 wide, 20 pixels remain, giving spacing
		// 3 and a first slot at x 3. When the slots are too wide the spacing goes negative so they
		// overlap.
		final int available = 176 - 6 * iconSlotWidth;

		int spacing = 0;
		int slotStartX = 0;
		int shift = 0;

		int slotY = 0;
		int targetY = 0;

		// shift offsets the slot numbers so the selected item lands in position 2. It is 1 for
		// three to five items, 0 for six, and 2 for one or two.
		if (arr.length >= 3 && arr.length != 6) {
			shift = 1;
		} else if (arr.length <= 2) {
			shift = 2;
		}

		// A single item is treated as a left turn so the animation branches below stay consistent.
		if (arr.length == 1) {
			shift = 2;
			scrollLeft = true;
			scrollRight = false;
		}

		int startIndex;
		// Chosen so that the item at slot + shift == 2 is selectedItem, wrapping from the end.
		// With 4 items and selectedItem 0 the start is 3.
		if (arr.length >= 3) {
			startIndex = selectedItem - (2 - shift);
			if (startIndex < 0) {
				startIndex += arr.length;
			}
		} else if (arr.length == 2) {
			startIndex = selectedItem;
		} else if (arr.length == 1) {
			startIndex = selectedItem;
		} else {
			startIndex = selectedItem - (1 - shift);
			if (startIndex < 0) {
				startIndex += arr.length;
			}
		}

		// A positive remainder is split into 6 gaps and also sets the left margin.
		if (available == 0) {
			spacing = 0;
		} else if (available > 0) {
			spacing = available / 6;
			slotStartX = spacing;
		} else if (available < 0) {
			spacing = -(Math.abs(available) / 6);
		}

		// Three heights show depth. With rowHeight 40, halfY is 202, quarterY 192 and fullY 182,
		// so position 2 sits highest.
		final int halfY = 220 - (rowHeight - rowHeight / 2) + 2;
		final int quarterY = 220 - (rowHeight - rowHeight / 4) + 2;
		final int fullY = 220 - rowHeight + 2;

		int fromX;
		int toX;
		int fromY;
		int toY;
		// A left turn moves one slot right and from half to quarter height. A right turn reverses
		// that, except that two items keep the left-turn x order.
		if (scrollRight) {
			if (arr.length == 2) {
				fromX = slotStartX + (-1 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
				toX = slotStartX + (0 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
			} else {
				fromX = slotStartX + (0 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
				toX = slotStartX + (-1 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
			}
			fromY = quarterY;
			toY = halfY;
		} else {
			fromX = slotStartX + (-1 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
			toX = slotStartX + (0 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
			fromY = halfY;
			toY = quarterY;
		}

		// Per-frame steps divide the distance into (rowHeight - 2) / 4 parts, so rowHeight must be
		// at least 6 to avoid dividing by zero. With rowHeight 40 and a 10-pixel rise, stepY is 1.
		int stepY = Math.abs(toY - fromY) / ((rowHeight - 2) / 4);
		int stepScroll = (toX - fromX) / ((rowHeight - 2) / 4);

		// The offsets grow every frame until the branch test below sees the target height passed.
		if (scrollRight) {
			scrollX -= stepScroll;
			scrollOffset += stepY;
		} else {
			scrollX += stepScroll;
			scrollOffset -= stepY;
		}

		// Two items never slide horizontally.
		if (arr.length == 2) {
			scrollX = 0;
		}

		for (int slot = 0; slot < arr.length; slot++) {
			int cell;
			int nextCell;
			// cell and nextCell are the slot's start and end x for this turn direction.
			if (scrollRight && arr.length != 2) {
				cell = slotStartX + (slot + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
				nextCell = slotStartX + (slot - 1 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
			} else {
				cell = slotStartX + (slot - 1 + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
				nextCell = slotStartX + (slot + shift) * (iconSlotWidth + spacing) + iconSlotWidth / 2 * shift;
			}

			// Drawing stops at the first empty entry in the hand.
			if (arr[slot] == null) {
				return;
			}

			// startIndex walks the hand from the computed start and wraps to 0.
			if (startIndex >= arr.length) {
				startIndex = 0;
			}

			// Each position gets its start and target heights for the current direction. With six
			// items positions 4 and 5 differ so the far side stays symmetric.
			switch (slot + shift) {
				case 0: {
					slotY = halfY;
					targetY = halfY;
					break;
				}
				case 1: {
					if (scrollRight) {
						slotY = halfY;
						targetY = quarterY;
					} else {
						slotY = quarterY;
						targetY = halfY;
					}
					break;
				}
				case 2: {
					if (scrollRight) {
						slotY = quarterY;
						targetY = fullY;
					} else {
						slotY = fullY;
						targetY = quarterY;
					}
					break;
				}
				case 3: {
					if (scrollRight) {
						slotY = fullY;
						targetY = quarterY;
					} else {
						slotY = quarterY;
						targetY = fullY;
					}
					break;
				}
				case 4: {
					if (scrollRight) {
						if (arr.length < 6) {
							slotY = quarterY;
							targetY = halfY;
						} else {
							slotY = quarterY;
							targetY = quarterY;
						}
					} else {
						if (arr.length < 6) {
							slotY = halfY;
							targetY = quarterY;
						} else {
							slotY = quarterY;
							targetY = quarterY;
						}
					}
					break;
				}
				case 5: {
					if (scrollRight) {
						if (arr.length < 6) {
							slotY = halfY;
							targetY = halfY;
						} else {
							slotY = quarterY;
							targetY = halfY;
						}
					} else {
						if (arr.length < 6) {
							slotY = halfY;
							targetY = halfY;
						} else {
							slotY = halfY;
							targetY = quarterY;
						}
					}
					break;
				}
				default:
					break;
			}

			// With two items the icons stay in their start cells.
			if (arr.length == 2) {
				nextCell = cell;
			}

			// A lone item is drawn centred at its cell and never animates, only sliding vertically
			// with dragPosition.
			if (arr.length == 1) {
				animating = false;

				int entryId = arr[startIndex];
				int drawX = cell + iconSlotWidth / 2;
				int drawY = slotY;
				int entryGap;

				// dragPosition counts down during a slide in and up during a slide out, by
				// dragSpeed on each icon drawn. More items therefore make the slide finish in
				// fewer frames.
				if (draggingDown && dragPosition >= 0) {
					dragPosition -= dragSpeed;
					entryGap = dragPosition;
				} else if (collapsed && dragPosition < 220) {
					dragPosition += dragSpeed;
					entryGap = dragPosition;
				} else {
					entryGap = 0;
				}

				paintItemIcon(entryId, drawX, drawY + entryGap);
			} else if (scrollLeft && fromY + scrollOffset > toY && arr.length != 1) {
				// While a left turn is in progress, positions 1 and 2 rise toward their target and
				// positions 3 and 5 sink. Short hands draw an extra copy one tray width to the
				// right to fill the wrap gap.
				if (slot + shift <= 2 && slot + shift != 0) {
					paintItemIcon(arr[startIndex].intValue(), cell + scrollX, targetY + scrollOffset);

					if (arr.length == 4 && slot + shift == 1) {
						paintItemIcon(arr[startIndex].intValue(), cell + scrollX + arr.length * (iconSlotWidth + spacing), slotY + rowHeight / 4 - scrollOffset);
					}

					if (arr.length < 4 && slot + shift == 1) {
						paintItemIcon(arr[startIndex].intValue(), cell + scrollX + arr.length * (iconSlotWidth + spacing), slotY - scrollOffset);
					}
				} else if (slot + shift != 3 && slot + shift != 5 && (slot + shift != 4 || arr.length > 5)) {
					if (slot + shift == 4 || slot + shift == 0) {
						paintItemIcon(arr[startIndex].intValue(), cell + scrollX, slotY);
					}
				} else {
					paintItemIcon(arr[startIndex].intValue(), cell + scrollX, targetY - scrollOffset);
				}
			} else if (scrollRight && fromY + scrollOffset < toY && arr.length != 1) {
				// A right turn draws the previous item, with index startIndex - 1 wrapping to the
				// last, moving the opposite way.
				if (slot + shift <= 2) {
					paintItemIcon(arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1].intValue(), cell - scrollX, targetY + scrollOffset);

					if (arr.length == 4 && slot + shift <= 1) {
						paintItemIcon(arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1].intValue(), cell - scrollX + arr.length * (iconSlotWidth + spacing), slotY + rowHeight / 4 - scrollOffset);
					}

					if (arr.length < 4 && slot + shift <= 1) {
						paintItemIcon(arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1].intValue(), cell - scrollX + arr.length * (iconSlotWidth + spacing), slotY - scrollOffset);
					}
				} else if (slot + shift != 3 && (slot + shift != 5 || arr.length != 6) && (slot + shift != 4 || arr.length > 5)) {
					if (slot + shift == 4 || slot + shift == 5 && arr.length <= 5) {
						paintItemIcon(arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1].intValue(), cell - scrollX, slotY);
					}
				} else {
					paintItemIcon(arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1].intValue(), cell - scrollX, targetY - scrollOffset);
				}

				// With six items, positions 3 and 5 get a second draw on the descending path.
				if ((slot + shift == 3 || slot + shift == 5) && arr.length == 6) {
					paintItemIcon(arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1].intValue(), cell - scrollX, targetY - scrollOffset);
				}
			} else {
				// Resting branch, reached once the animation has passed its target. It draws final
				// positions and clears animating.
				if (scrollRight) {
					if (slot + shift != 1 || arr.length > 4) {
						int entryId = arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1];
						int drawX = nextCell;
						int drawY = slotY;
						int entryGap;

						if (draggingDown && dragPosition >= 0) {
							dragPosition -= dragSpeed;
							entryGap = dragPosition;
						} else if (collapsed && dragPosition < 220) {
							dragPosition += dragSpeed;
							entryGap = dragPosition;
						} else {
							entryGap = 0;
						}

						paintItemIcon(entryId, drawX, drawY + entryGap);
					}

					// Hands of fewer than four, and six-item position 0, get a wrapped copy drawn
					// one tray width to the right. Four items add a quarter-row drop to that copy.
					if (arr.length < 4 && slot + shift <= 1 || arr.length == 6 && slot + shift == 0) {
						int entryId = arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1];
						int drawX = nextCell + arr.length * (iconSlotWidth + spacing);
						int drawY = targetY;
						int entryGap;

						if (draggingDown && dragPosition >= 0) {
							dragPosition -= dragSpeed;
							entryGap = dragPosition;
						} else if (collapsed && dragPosition < 220) {
							dragPosition += dragSpeed;
							entryGap = dragPosition;
						} else {
							entryGap = 0;
						}

						paintItemIcon(entryId, drawX, drawY + entryGap);
					}

					if (arr.length == 4 && slot + shift <= 1 || arr.length == 6 && slot + shift == 0) {
						int entryId = arr[(startIndex - 1 < 0 ? arr.length : startIndex) - 1];
						int drawX = nextCell + arr.length * (iconSlotWidth + spacing);
						int drawY = targetY + rowHeight / 4;
						int entryGap;

						if (draggingDown && dragPosition >= 0) {
							dragPosition -= dragSpeed;
							entryGap = dragPosition;
						} else if (collapsed && dragPosition < 220) {
							dragPosition += dragSpeed;
							entryGap = dragPosition;
						} else {
							entryGap = 0;
						}

						paintItemIcon(entryId, drawX, drawY + entryGap);
					}

				} else {
					// Position 5 in hands of five or fewer is drawn one tray width to the left as
					// the wrap copy.
					if (slot + shift == 5 && arr.length <= 5) {
						int entryId = arr[startIndex];
						int drawX = nextCell - arr.length * (iconSlotWidth + spacing);
						int drawY = slotY;
						int entryGap;

						if (draggingDown && dragPosition >= 0) {
							dragPosition -= dragSpeed;
							entryGap = dragPosition;
						} else if (collapsed && dragPosition < 220) {
							dragPosition += dragSpeed;
							entryGap = dragPosition;
						} else {
							entryGap = 0;
						}

						paintItemIcon(entryId, drawX, drawY + entryGap);
					} else {
						int entryId = arr[startIndex];
						int drawX = nextCell;
						int drawY = slotY;
						int entryGap;

						if (draggingDown && dragPosition >= 0) {
							dragPosition -= dragSpeed;
							entryGap = dragPosition;
						} else if (collapsed && dragPosition < 220) {
							dragPosition += dragSpeed;
							entryGap = dragPosition;
						} else {
							entryGap = 0;
						}

						paintItemIcon(entryId, drawX, drawY + entryGap);
					}

				}
				animating = false;
			}

			// Advances to the next hand entry for the next slot.
			startIndex++;
		}
	}

	public final void setScrollLeft() {
		// Starts a new turn from zero offsets and restarts the hint timer so the newly selected
		// item's hint is timed from now.
		scrollX = 0;
		scrollOffset = 0;
		scrollLeft = true;
		scrollRight = false;
		animating = true;
		startTime = 0L;
	}

	public final void setScrollRight() {
		scrollX = 0;
		scrollOffset = 0;
		scrollRight = true;
		scrollLeft = false;
		animating = true;
		startTime = 0L;
	}

	public final void enableTouch() {
		// Touch mode controls whether the card and action list are drawn in states 7, 8 and 10.
		touchEnabled = true;
	}

	public final void disableTouch() {
		touchEnabled = false;
	}

	private void paintButtons() {
		// Sprite 86 holds four button frames side by side. The frame is chosen by shifting the
		// image left by whole frame widths behind a clip of one frame.
		int w = GameScreen.spriteWidths[86] / 4;
		int h = GameScreen.spriteHeights[86];

		switch (screenState) {
			case 13: {
				// In state 13, melee uses frame 1 and ranged uses frame 3 (hidden while equipped).
				// Anything else uses frame 0, hidden when the player already has slot 11.
				if (isMelee) {
					this.graphics.fillRect(88 - w / 2, 220 - h - (h / 2 - 4), w, h);
					this.graphics.drawImage(GameScreen.sprites[86], 88 - w - w / 2, 220 - h - (h / 2 - 4));
				} else if (this.isRanged) {
					if (isEquipped) {
						return;
					}
					this.graphics.fillRect(88 - w / 2, 220 - h - (h / 2 - 4), w, h);
					this.graphics.drawImage(GameScreen.sprites[86], 88 - w / 2 - 3 * w, 220 - h - (h / 2 - 4));
				} else {
					if (GameEngine.player.findSlot(11) != -1) {
						return;
					}
					this.graphics.fillRect(88 - w / 2, 220 - h - (h / 2 - 4), w, h);
					this.graphics.drawImage(GameScreen.sprites[86], 88 - w / 2, 220 - h - (h / 2 - 4));
				}
				break;
			}
			case 14: {
				// State 14 shows frame 2 only when the item is not owned and the extra slot is
				// ready.
				if (!isOwned && hasExtraSlot) {
					this.graphics.fillRect(88 - w / 2, 220 - h - (h / 2 - 4), w, h);
					this.graphics.drawImage(GameScreen.sprites[86], 88 - w / 2 - 2 * w, 220 - h - (h / 2 - 4));
					break;
				}
				return;
			}
			default:
				return;
		}

		// The key hint is drawn beside whichever button was shown.
		this.graphics.fillRect(88 + w / 2 - 2 * (HINT_KEY_FRAMES[0] / 3), 220 - h - 6, HINT_KEY_FRAMES[0], 9);
		this.graphics.drawImage(GameScreen.sprites[89], 88 + w / 2 - 2 * (HINT_KEY_FRAMES[0] / 3), 220 - h - 6);
	}

	private void paintTabs() {
		// Draws the two soft-key tabs at y 205, then their labels, for the states listed.
		int x = 176 - (SOFTKEY_FRAMES[0] + 52);

		switch (screenState) {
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
			case 29: {
				// The left tab shows when the player's columns 2 and 6 are both positive, when the
				// options submenu is open, or outside state 15. It is hidden in state 13 while the
				// item can be used.
				if ((itemStats[0][2] > 0 && itemStats[0][6] > 0 || actionState == 3 || screenState != 15) && (screenState != 13 || !canUse)) {
					this.graphics.fillRect(0, 205, 52, 15);
					this.graphics.setColor(0);
					this.graphics.drawRect(0, 205, 52, 15);
					this.graphics.fillRect(52, 205, SOFTKEY_FRAMES[1], 15);
					this.graphics.drawImage(GameScreen.sprites[41], 52 - SOFTKEY_OFFSETS[1], 205);
					this.graphics.fillRect(2, 205, SOFTKEY_FRAMES[3], 15);
					this.graphics.drawImage(GameScreen.sprites[41], 0 - SOFTKEY_OFFSETS[3] + 2, 205);
				}

				// The right tab is hidden in states 22 and 17, and in 29 unless demoModeFlag is 2.
				if (screenState != 22 && screenState != 17 && (screenState != 29 || GameScreen.demoModeFlag == 2)) {
					this.graphics.fillRect(x, 205, SOFTKEY_FRAMES[0], 15);
					this.graphics.drawImage(GameScreen.sprites[41], x - SOFTKEY_OFFSETS[0], 205);
					this.graphics.fillRect(x + SOFTKEY_FRAMES[0], 205, 52, 15);

					this.graphics.setColor(0);
					this.graphics.drawRect(x + SOFTKEY_FRAMES[0], 205, 52, 15);
					this.graphics.fillRect(x + SOFTKEY_FRAMES[0] + 52 - (SOFTKEY_FRAMES[6] + 2), 205, SOFTKEY_FRAMES[6], 15);
					this.graphics.drawImage(GameScreen.sprites[41], x - SOFTKEY_OFFSETS[6] + SOFTKEY_FRAMES[0] + 52 - (SOFTKEY_FRAMES[6] + 2), 205);
				}
				break;
			}
			default:
				break;
		}

		this.graphics.fillRect(0, 0, 176, 220);

		GameScreen.menuFont.spacing = 1;
		// Labels sit 4 pixels inside the end tabs. The left one is anchored to its side and the
		// right one to the other.
		final int leftX = 0 + SOFTKEY_FRAMES[3] + 4;
		final int rightX = 176 - SOFTKEY_FRAMES[6] - 4;
		switch (screenState) {
			case 1:
			case 27: {
				// strings[16] appears while another record follows the current one, otherwise
				// strings[14].
				if (listIndex + 3 < displayList.size() && displayList.size() != 3) {
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[15], leftX, 212, 35);
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[16], rightX, 212, 37);
				} else {
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[15], leftX, 212, 35);
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[14], rightX, 212, 37);
				}
				break;
			}
			case 2: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[15], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[8], rightX, 212, 37);
				break;
			}
			case 4: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[20], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[10], rightX, 212, 37);
				break;
			}
			case 7: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[10], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[13], rightX, 212, 37);
				break;
			}
			case 8:
			case 11:
			case 12: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[9], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[5], rightX, 212, 37);
				break;
			}
			case 9: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[9], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[5], rightX, 212, 37);
				break;
			}
			case 10: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[9], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[5], rightX, 212, 37);
				break;
			}
			case 13: {
				if (isMelee) {
					if (!canUse) {
						GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[9], leftX, 212, 35);
					}
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[18], rightX, 212, 37);
				} else if (this.isRanged) {
					if (!canUse) {
						GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[9], leftX, 212, 35);
					}
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[17], rightX, 212, 37);
				} else {
					if (!canUse) {
						GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[9], leftX, 212, 35);
					}
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[18], rightX, 212, 37);
				}
				break;
			}
			case 14: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[19], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[17], rightX, 212, 37);
				break;
			}
			case 15: {
				// In state 15 the left label depends on whether the options submenu is open or
				// whether the player can act.
				if (actionState == 3) {
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[6], leftX, 212, 35);
				} else if (itemStats[0][2] != 0 && itemStats[0][6] != 0) {
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[12], leftX, 212, 35);
				}
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[13], rightX, 212, 37);
				break;
			}
			case 16: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[6], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[13], rightX, 212, 37);
				break;
			}
			case 17: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[6], leftX, 212, 35);
				break;
			}
			case 18: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[10], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[16], rightX, 212, 37);
				break;
			}
			case 20:
			case 23: {
				String label = "";
				// The speed label shows "-" at the maximum level 3 and "+" below it.
				label += (GameScreen.speedLevel == 3) ? "-" : "+";

				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[22] + label, leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[8], rightX, 212, 37);
				break;
			}
			case 22: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[6], leftX, 212, 35);
				break;
			}
			case 24: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[9], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[5], rightX, 212, 37);
				break;
			}
			case 25: {
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[6], leftX, 212, 35);
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[5], rightX, 212, 37);
				break;
			}
			case 29: {
				// The right label appears only when demoModeFlag is 2, which matches the tab
				// condition above.
				if (GameScreen.demoModeFlag == 2) {
					GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[21], rightX, 212, 37);
				}
				GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[10], leftX, 212, 35);
				break;
			}
			default:
				break;
		}
		GameScreen.menuFont.resetSpacing();
	}

	private void paintWaitBox() {
		GameScreen.menuFont.spacing = 2;
		// The box is sized from the wrapped text (at most 159 pixels wide) plus 2, centred at x 83
		// and ending at y 185.
		int lineH = GameScreen.menuFont.countLines(2, GameScreen.strings[473], 159) + 2;
		int textW = GameScreen.menuFont.getWrappedWidth(2, GameScreen.strings[473], 159) + 2;

		this.graphics.fillRect(0, 0, 176, 220);

		this.graphics.setColor(0);
		this.graphics.drawRect(83 - textW / 2, 185 - lineH - 8, 8 + textW, 8 + lineH);

		this.graphics.setColor(16777215);
		this.graphics.drawFrame(83 - textW / 2, 185 - lineH - 8, 8 + textW - 1, 8 + lineH - 1);

		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[473], 88, 185 - (8 + lineH) / 2, textW, 40);
		GameScreen.menuFont.resetSpacing();
	}

	private void paintPromptBox() {
		// The prompt is centred vertically at 110 plus half the player's sprite height.
		int midY = 110 + itemStats[0][10] / 2;

		GameScreen.menuFont.spacing = 2;
		this.graphics.fillRect(0, 0, 176, 220);
		int lineH = GameScreen.menuFont.countLines(2, GameScreen.strings[472], 159);
		int textW = GameScreen.menuFont.getWrappedWidth(2, GameScreen.strings[472], 159);

		this.graphics.setColor(0);
		this.graphics.drawRect(88 - textW / 2 - 4, midY - lineH / 2 - 4, 8 + textW, 8 + lineH);

		this.graphics.setColor(16777215);
		this.graphics.drawFrame(88 - textW / 2 - 4, midY - lineH / 2 - 4, 8 + textW - 1, 8 + lineH - 1);

		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[472], 88, midY, textW, 160);
		GameScreen.menuFont.resetSpacing();
	}

	private void paintInfoBox() {
		GameScreen.menuFont.spacing = 2;
		// The text comes from the public textId, so callers set textId before entering states 9,
		// 24 or 25.
		int lineH = GameScreen.menuFont.countLines(2, GameScreen.strings[textId], 159);
		int textW = GameScreen.menuFont.getWrappedWidth(2, GameScreen.strings[textId], 159);

		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setColor(0);
		this.graphics.drawRect(88 - textW / 2 - 4, 110 - lineH / 2 - 4, 8 + textW, 8 + lineH);

		this.graphics.setColor(16777215);
		this.graphics.drawFrame(88 - textW / 2 - 4, 110 - lineH / 2 - 4, 8 + textW - 1, 8 + lineH - 1);

		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[textId], 88, 110, textW, 160);
		GameScreen.menuFont.resetSpacing();
	}

	private void paintNoticeBox() {
		GameScreen.menuFont.spacing = 2;
		// Same box layout as paintInfoBox, centred lower at y 175 for the pause notice.
		int lineH = GameScreen.menuFont.countLines(2, GameScreen.strings[527], 159);
		int textW = GameScreen.menuFont.getWrappedWidth(2, GameScreen.strings[527], 159);

		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setColor(0);
		this.graphics.drawRect(88 - textW / 2 - 4, 175 - lineH / 2 - 4, 8 + textW, 8 + lineH);

		this.graphics.setColor(16777215);
		this.graphics.drawFrame(88 - textW / 2 - 4, 175 - lineH / 2 - 4, 8 + textW - 1, 8 + lineH - 1);

		GameScreen.menuFont.spacing = 2;
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[527], 88, 175, textW, 160);
		GameScreen.menuFont.resetSpacing();
	}

	private void paintSmallBox() {
		GameScreen.menuFont.spacing = 2;
		// The narrow box wraps at 80 pixels and starts at x 84, on the right half of the screen.
		int lineH = GameScreen.menuFont.countLines(2, GameScreen.strings[textId], 80);
		int textW = GameScreen.menuFont.getWrappedWidth(2, GameScreen.strings[textId], 80);

		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setColor(0);
		this.graphics.drawRect(84, 110 - lineH / 2 - 4, 8 + textW, 8 + lineH);

		this.graphics.setColor(16777215);
		this.graphics.drawFrame(84, 110 - lineH / 2 - 4, 8 + textW - 1, 8 + lineH - 1);

		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[textId], 88 + textW / 2, 110 - lineH / 2, textW, 144);
		GameScreen.menuFont.resetSpacing();
	}

	public final void paintDialog(String msg) {

		// A 30-pixel band across the screen with an inner 15-pixel strip. The message is centred
		// at y 110.
		this.graphics.fillRect(0, 95, 176, 30);
		this.graphics.setColor(3421236);
		this.graphics.drawRect(0, 95, 176, 30);

		this.graphics.setColor(0);
		this.graphics.drawRect(0, 102, 176, 15);

		GameScreen.menuFont.spacing = 2;
		GameScreen.menuFont.drawText(this.graphics, 2, msg, 88, 110, 40);
		GameScreen.menuFont.resetSpacing();
	}

	public final void setState(int main, int sub) {
		// Takes effect on the next paint, which branches on both values.
		this.screenState = main;
		this.subState = sub;
	}

	public final void buildMenu(int[] src) {
		// src is read in triples of text string id, tab label id and side flag, so its length must
		// be a multiple of 3.
		this.displayList = new Vector();
		this.listIndex = 0;

		// Each text is uppercased and wrapped at 147 pixels. Every wrapped line becomes its own
		// record.
		for (int i = 0; i < src.length; i += 3) {
			String[] lines = GameScreen.menuFont.splitLines(0, GameScreen.strings[src[i]].toUpperCase(), 147, 3);

			for (int j = 0; j < lines.length; j++) {
				switch (src[i + 1]) {
					case 285: {
						this.displayList.addElement(new Integer(76));
						break;
					}
					case 286: {
						this.displayList.addElement(new Integer(78));
						break;
					}
					case 288: {
						this.displayList.addElement(new Integer(75));
						break;
					}
					case 289: {
						this.displayList.addElement(new Integer(82));
						break;
					}
					case 290: {
						this.displayList.addElement(new Integer(79));
						break;
					}
					case 291: {
						this.displayList.addElement(new Integer(80));
						break;
					}
					case 292: {
						this.displayList.addElement(new Integer(81));
						break;
					}
					case 294: {
						this.displayList.addElement(new Integer(77));
						break;
					}
					default: {
						this.displayList.addElement(new Integer(-1));
						break;
					}
				}

				this.displayList.addElement(new Integer(src[i + 1]));
				this.displayList.addElement(lines[j]);
				this.displayList.addElement(new Integer(src[i + 2]));
			}
		}

		// Marks the list as ready so paint draws states 1 and 27.
		listEmpty = false;
	}

	public final void clearMenu() {
		// Needs buildMenu to have created displayList.
		this.displayList.removeAllElements();
		this.displayList.trimToSize();
		this.listIndex = 0;
		this.listEmpty = true;
	}

	public final void nextMenuPage() {
		// Moves one four-element record ahead. Passing the end rewinds to 0 and sets listEmpty,
		// which stops paint from drawing states 1 and 27.
		this.listIndex += 4;
		if (this.listIndex >= this.displayList.size()) {
			this.listIndex = 0;
			this.listEmpty = true;
		}
	}

	public final void markListEmpty() {
		listEmpty = true;
	}

	private void paintDisplayRowHelper() {
		// The box sits at y 197 - dialogHeight, which is 142 with the height of 55 from
		// loadMetrics. The tab is one line plus 2 pixels high and its label width plus 8 wide.
		int y = 197 - dialogHeight;
		int h = GameScreen.menuFont.getLineHeight(0);
		int gap = h + 2;
		int arrowW = GameScreen.menuFont.getTextWidth(0, GameScreen.strings[((Integer) this.displayList.elementAt(listIndex + 1)).intValue()].toUpperCase()) + 8;

		this.graphics.setColor(0);
		this.graphics.fillRect(4, y, dialogWidth, dialogHeight);
		this.graphics.drawRect(4, y, dialogWidth, dialogHeight);

		this.graphics.setColor(3421236);
		this.graphics.fillRect(6, y + 2, dialogWidth - 4, dialogHeight - 4);
		this.graphics.drawRect(6, y + 2, dialogWidth - 4, dialogHeight - 4);

		GameScreen.menuFont.drawText(this.graphics, 0, ((String) this.displayList.elementAt(listIndex + 2)).toUpperCase(), 12, y + (dialogHeight / 2 - 3 * h / 2), 147, 19);

		int iconX;
		// Flag 0 puts the tab on the left with its notch to the right. Any other value mirrors
		// both to the right edge.
		if (((Integer) displayList.elementAt(listIndex + 3)).intValue() == 0) {
			this.graphics.fillRect(4, y, arrowW, gap);
			this.graphics.setColor(0);
			this.graphics.drawRect(4, y, arrowW, gap);

			int arrowX = 4 + arrowW;

			this.graphics.fillRect(arrowX, y, gap, gap);

			// The notch is a right triangle built from 1-pixel columns shrinking from gap to 1.
			for (int i = gap; i > 0; i--) {
				this.graphics.drawRect(arrowX + (gap - i), y, 1, i);
			}

			iconX = arrowX - arrowW;
			GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[((Integer) this.displayList.elementAt(listIndex + 1)).intValue()].toUpperCase(), iconX + 4, y + gap / 2, 35);
			// Records without a sprite (-1) end here.
			if (((Integer) this.displayList.elementAt(listIndex)).intValue() == -1) {
				return;
			}
		} else {
			int rightX = 4 + dialogWidth;

			this.graphics.fillRect(rightX - arrowW, y, arrowW, gap);
			this.graphics.setColor(0);
			this.graphics.drawRect(rightX - arrowW, y, arrowW, gap);

			int arrowX = rightX - arrowW;
			this.graphics.fillRect(arrowX - gap, y, gap, gap);

			for (int i = gap; i > 0; i--) {
				this.graphics.drawRect(arrowX - (gap - i), y, 1, i);
			}

			int textX = arrowX + arrowW;

			GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[((Integer) this.displayList.elementAt(listIndex + 1)).intValue()].toUpperCase(), textX - 4, y + gap / 2, 37);
			// On the right side the sprite is aligned to the box's right edge.
			iconX = textX - arrowWidth;
			if (((Integer) this.displayList.elementAt(listIndex)).intValue() == -1) {
				return;
			}
		}

		// The sprite sits directly above the tab.
		int arrowTop = y - arrowHeight;

		this.graphics.fillRect(iconX, arrowTop, arrowWidth, arrowHeight);
		this.graphics.drawImage(GameScreen.sprites[((Integer) this.displayList.elementAt(listIndex)).intValue()], iconX, arrowTop);
	}

	private void paintPageList() {
		// The title bar comes first, then the tab name box between two side arrows, then a 13-line
		// text box holding the current page.
		GameScreen.menuFont.spacing = 1;
		GameScreen.menuFont.getTextWidth(1, GameScreen.strings[536].toUpperCase());

		int lineH = GameScreen.menuFont.getLineHeight(0);
		GameScreen.menuFont.getTextWidth(1, "0000000");

		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setColor(15659277);
		this.graphics.drawRect(0, 0, 176, 220);

		this.graphics.setColor(16777215);
		this.graphics.drawRect(0, 0, 176, 12);

		this.graphics.setColor(0);
		this.graphics.drawLine(0, 12, 176, 12);

		GameScreen.menuFont.drawText(this.graphics, 1, GameScreen.strings[536].toUpperCase(), 88, 6, 41);

		this.graphics.setColor(0);
		// Left and right arrows are drawn as stacked 1-pixel rows on both sides of the tab box.
		for (int i = 0; i < 6; i++) {
			this.graphics.drawRect(19 + i, 27 + (3 * lineH / 2 - 6) + 6 - i, 6 - i + 1, 1);
			this.graphics.drawRect(19 + i, 27 + (3 * lineH / 2 - 6) + 6 + i, 6 - i + 1, 1);
		}

		this.graphics.setColor(0);
		for (int i = 0; i < 6; i++) {
			this.graphics.drawRect(151, 27 + (3 * lineH / 2 - 6) + 6 - i, 6 - i + 1, 1);
			this.graphics.drawRect(151, 27 + (3 * lineH / 2 - 6) + 6 + i, 6 - i + 1, 1);
		}

		this.graphics.setColor(0);
		this.graphics.setPaintColor(Painter.panelColor);
		this.graphics.drawFrame(30, 27, 117, 3 * lineH);

		// Tab names are strings 537 and 538, matching the page texts 539 and 540 that the tab
		// methods load.
		GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[537 + tabIndex], 88, 27 + 3 * lineH / 2, 112, 160);

		int textTop = 27 + (15 + 3 * lineH);
		this.graphics.setColor(0);
		this.graphics.drawFrame(29, textTop - 1, 118, 13 * lineH + 1);

		// An up arrow shows when earlier pages exist.
		if (pageIndex > 0) {
			this.graphics.setColor(0);
			for (int i = 0; i < 6; i++) {
				this.graphics.drawRect(157 + i, textTop + 6 + i, 1, 6 - i + 1);
				this.graphics.drawRect(157 - i, textTop + 6 + i, 1, 6 - i + 1);
			}
		}

		GameScreen.menuFont.drawText(this.graphics, 0, pageLines[pageIndex], 32, textTop + lineH / 2, 112, 19);

		int bottom = textTop + (13 * lineH - 6);
		// A down arrow shows when later pages exist.
		if (pageLines.length > 1 && pageIndex < pageLines.length - 1) {
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, 176, 220);
			for (int i = 0; i < 6; i++) {
				this.graphics.drawRect(157 + i, bottom, 1, 6 - i + 1);
				this.graphics.drawRect(157 - i, bottom, 1, 6 - i + 1);
			}
		}
	}

	private void paintMessage() {
		// Shows the heading string and then reuses the dialog box drawing for the current record.
		this.graphics.fillRect(0, 0, 176, 220);
		this.graphics.setColor(0);
		this.graphics.drawRect(0, 0, 176, 220);

		GameScreen.menuFont.spacing = 1;
		GameScreen.menuFont.drawText(this.graphics, 0, GameScreen.strings[535], 88, 55, 41);
		GameScreen.menuFont.resetSpacing();

		paintDisplayRowHelper();
	}

	public final void selectPrevTab() {
		// Two tabs wrap between 0 and 1. Loading the new text also resets the page to 0.
		tabIndex--;
		if (tabIndex < 0) {
			tabIndex = 1;
		}
		loadPageText(539 + tabIndex);
	}

	public final void selectNextTab() {
		tabIndex++;
		if (tabIndex > 1) {
			tabIndex = 0;
		}
		loadPageText(539 + tabIndex);
	}

	public final void scrollPageUp() {
		// Needs pageLines from loadPageText. The index is clamped at the first page.
		if (pageLines.length > 1) {
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
		}
	}

	public final void scrollPageDown() {
		// Clamped at the last page.
		if (pageLines.length > 1) {
			pageIndex++;
			if (pageIndex > pageLines.length - 1) {
				pageIndex = pageLines.length - 1;
			}
		}
	}

	public final void loadPageText(int idx) {
		// The text is split into pages at 107 pixels with spacing 1, the same spacing
		// paintPageList draws with.
		pageIndex = 0;
		GameScreen.menuFont.spacing = 1;
		pageLines = GameScreen.menuFont.splitLines(0, GameScreen.strings[idx], 107, 12);
		GameScreen.menuFont.resetSpacing();
	}

	public final void resetPages() {
		// After this, loadPageText must run before state 17 is painted, since pageLines is null.
		pageIndex = 0;
		tabIndex = 0;
		pageLines = null;
	}

	private void paintTitle() {
		this.graphics.fillRect(0, 0, 176, 220);

		this.graphics.setColor(0);
		this.graphics.drawRect(0, 0, 176, 220);

		GameScreen.menuFont.spacing = 1;
		// The two lines are joined with the same "|" separator used in the hint text and centred
		// on the screen.
		GameScreen.menuFont.drawText(this.graphics, 2, GameScreen.strings[566].toUpperCase() + "|" + GameScreen.demoUrl.toUpperCase(), 88, 110, 164, 40);
		GameScreen.menuFont.resetSpacing();
	}
}
