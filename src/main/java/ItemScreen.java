/*
 * Draws a 240 by 300 game overlay: a header with a health bar out of 500 and an energy count, a
 * counter at the top right, small stat boxes beside the player and visible enemies, an inventory
 * carousel along the bottom with a detail card and an action list, a slide-in option menu, and
 * several boxed or full-screen text pages. The game first sizes slotData with allocSlots, then
 * each frame copies snapshots in through loadItem and loadSlots, selects what paint shows with
 * setMode, and calls paint. paint stores the Painter in canvas, so no other draw helper works
 * until paint has run at least once. Every animation advances one step per paint call, so timing
 * follows the frame rate. The option, sub-option and choice arrays and the panelOpen and moving
 * flags are static, so all instances share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ItemScreen implements Layout {
	private Painter canvas;
	/**
	 * Ids of the rows in the slide-in menu. optionPositions holds, at the same index, each row's
	 * label index into Game.texts. Both are rebuilt by openMenu and buildOptions and set to null
	 * by closeMenu.
	 */
	public static int[] optionIds = null;
	public static int[] subOptionIds = null;
	/**
	 * Each label index is a base plus the id's distance from the first id. For example, ids {3, 4,
	 * 6} with base 46 give 46, 47 and 49.
	 */
	public static int[] optionPositions = null;
	public static int[] subOptionPositions = null;
	/**
	 * Actions offered for the selected inventory item, built by openItemDetail. choicePositions
	 * holds 57 plus each id as that action's label index. hasChoices reports whether the array is
	 * set.
	 */
	public static int[] choiceIds = null;
	public static int[] choicePositions = null;
	/**
	 * Left edge of whichever option list is drawn. 12 is the resting x that animatePanel slides
	 * toward, and showSlotDetail moves it beside the item card.
	 */
	private int slideX = 12;
	private int popupY = 37;
	/**
	 * Pixels added to slideX per frame while the menu slides in. openMenu computes it and forces
	 * it to be at least 1.
	 */
	private int slideStep = 0;
	private int selectedOption = 0;
	private int selectedSub = 0;
	/**
	 * Menu state: -1 after closeMenu, 0 once openMenu shows the main list, 3 while a sub-list is
	 * open. Any value other than 0 makes the back key rebuild the main list.
	 */
	private int pickState = -1;
	private boolean subMenuOpen = false;
	public boolean panelActive = false;
	/**
	 * Inventory ids copied from the player. loadItem refreshes them only when the inventory is
	 * non-empty, so an emptied inventory keeps the previous copy.
	 */
	private Integer[] slotItems;
	private int selectedSlot = -1;
	private boolean cursorActive = false;
	/**
	 * Item id for which the description was last wrapped. Comparing against it stops loadItem from
	 * re-wrapping the same text every frame.
	 */
	private int lastSlot = -1;
	// row 0 holds the player, the rows after it the enemies; columns hold health, stats, screen position and size
	private int[][] slotData;
	public boolean ready = false;
	/**
	 * Selects which overlays paint draws. setMode sets it together with subMode.
	 */
	private int mode = 0;
	private int subMode = 0;
	/**
	 * Accumulated pixel shift of the carousel during a rotation. useLeftLayout and useRightLayout
	 * reset it to zero, and layoutSlots adds one step per frame.
	 */
	private int slideOffsetX = 0;
	private int slideOffsetY = 0;
	/**
	 * Vertical shift of the bottom bar from panelY. drawBottomBar and drawBottomPanel move it by
	 * scrollStep each frame while movingHome or movingRight is set.
	 */
	private int scrollOffset = 0;
	private int scrollStep = 0;
	private int panelY = 0;
	/**
	 * Rotation direction of the carousel, chosen by useLeftLayout (scrollLeft) or useRightLayout
	 * (scrollUp). layoutSlots draws in-between positions for the set direction.
	 */
	private boolean scrollLeft = false;
	private boolean scrollUp = false;
	public boolean animating = false;
	private int iconWidth = 0;
	private int slotWidth = 0;
	private int labelWidth = 0;
	private int cardWidth = 0;
	private int slotHeight = 0;
	private int labelHeight = 0;
	private int cardHeight = 0;
	private Vector entries;
	private int listIndex = 0;
	public boolean listIdle = true;
	private int popupWidth = 0;
	private int popupHeight = 0;
	private int arrowWidth = 0;
	private int arrowHeight = 0;
	private int fillColor = 255;
	private boolean hasOptions = false;
	/**
	 * x of the sliding item card. It runs from -cardWidth up to 0 while sliding out, and from 0
	 * down to -cardWidth while sliding in.
	 */
	private int scrollPos = 0;
	private int scrollSpeed = 0;
	/**
	 * Vertical bounce added to carousel previews. It is decremented by animStep on every preview
	 * drawn while movingLeft, and incremented on every preview drawn while panelOpen, so with
	 * several items it moves several steps per frame.
	 */
	private int animOffset;
	private int animStep;
	private boolean isTypeThree = false;
	private boolean isTypeTwo = false;
	private boolean isHighlighted = false;
	private int padding = 0;
	/**
	 * These four flags are static and drive the bottom panel and carousel animations.
	 * startSlideOut and startSlideIn set them, and updateSlotSelection clears three of them and
	 * panelOpen once a slide finishes.
	 */
	private static boolean movingLeft = false;
	private static boolean panelOpen = true;
	private static boolean movingRight = false;
	private static boolean movingHome = true;
	/**
	 * Lowest y used by the header, recomputed on each drawHeader call. drawCard skips any stat box
	 * whose top is not below it, so boxes never cover the header.
	 */
	private int headerBottom = 0;
	public int titleIndex;
	private int counterOffset = 0;
	private boolean counterActive = false;
	/**
	 * Cycles 0 to 7, one step per paint. Draw code tests frameCount < 4 to make elements blink on
	 * for four frames and off for four.
	 */
	private int frameCount = 0;
	private int selectedPosition = 0;
	/**
	 * Item ids for two header badges, with -1 meaning no badge. loadItem replaces this with the
	 * player's own array each frame.
	 */
	private int[] slotItemIds = new int[2];
	private boolean detailView = false;
	private boolean isEquipped = false;
	private boolean isDisabled = false;
	private int statOne = 0;
	private int statTwo = 0;
	private int statThree = 0;
	private int statFour = 0;
	private int statFive = 0;
	private int statSix = 0;
	private int statMax = 0;
	private int[] itemList;
	private int statsScroll = 0;
	private String[] textLines;
	private int textIndex = 0;
	private int tabIndex = 0;
	private boolean canUse = true;
	private boolean isChecked = false;
	private long startTime = 0L;
	private long nowTime = 0L;
	private boolean scrollDue = false;
	/**
	 * Pages of the selected item's wrapped description. labelIndex picks the page shown, and
	 * drawItemCard advances it each time the two-second timer sets scrollDue.
	 */
	private String[] wrappedName;
	private int labelIndex = 0;

	public ItemScreen() {
		// initSizes must run before panelY is computed, because panelY depends on slotHeight. For
		// example, a slotHeight of 40 gives 300 - 40 - 14 - 44 = 202.
		initSizes();
		initPanelSize();
		panelY = 300 - slotHeight - 14 - 44;
	}

	/**
	 * While active, drawCounter adds this offset to the displayed value, clamps the result at 0
	 * and switches to font 9. hideCounter returns to the raw value.
	 */
	public final void setCounter(int value) {
		counterOffset = value;
		counterActive = true;
	}

	public final void hideCounter() {
		counterActive = false;
	}

	/**
	 * Fixes the 228 by 60 box used for list entries. It takes the size of image 82, which
	 * drawListEntry uses to clip the picture above a label tab.
	 */
	private void initPanelSize() {
		popupWidth = 228;
		popupHeight = 60;
		arrowWidth = Game.imageWidths[82];
		arrowHeight = Game.imageHeights[82];
	}

	/**
	 * Row 0 is the player and row i + 1 is enemy i, so count must be at least the length of the
	 * array passed to loadSlots. Columns: 0 health, 1 inventory capacity, 2 energy, 3 max energy,
	 * 4 coins, 5 gems, 6 inventory size, 7 and 8 position relative to the camera, 9 and 10 frame
	 * size, 11 max health, 12 max health for enemies only, 13 direction, 14 zero, 15 kind (-1 for
	 * the player). Must be called before loadItem, loadSlots or paint.
	 */
	public final void allocSlots(int count) {
		slotData = new int[1 + count][16];
	}

	// flags the wrapped description for its next page once two seconds have passed
	private void checkIdleTimeout() {
		// A startTime of 0 means the timer was restarted. loadItem, useLeftLayout, useRightLayout
		// and drawItemCard after turning a page all reset it this way, so a page stays up for at
		// least two seconds.
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		nowTime = System.currentTimeMillis();
		if (nowTime - startTime > 2000L) {
			scrollDue = true;
		}
	}

	public final void paint(Painter gfx) {
		// The counter advances before anything is drawn, so every helper called from this paint
		// sees the same blink phase.
		frameCount++;
		if (frameCount == 8) {
			frameCount = 0;
		}
		canvas = gfx;
		// Each helper leaves its own clip rectangle behind, so the full screen is restored before
		// the first draw.
		canvas.setClip(0, 0, 240, 300);
		// Stat boxes come first so that the header, menus and panels drawn afterward cover them.
		drawAllCards();
		drawStatusBar();
		drawTopBar();
		drawHeader();
		// The carousel for mode 11 is shown only once ready is set. While panelOpen is false, a
		// notice box takes its place.
		if (ready && mode == 11) {
			if (panelOpen) {
				updateSlotSelection();
			} else {
				drawNotice();
			}
		}
		if (mode == 14) {
			drawBottomBar();
			drawMessageBox();
		}
		if (mode == 25) {
			drawTitleBox();
		}
		// In modes 8, 24, 9 and 10 the carousel animates while panelOpen. Once it closes, modes 8
		// and 10 show a small box on the right and modes 24 and 9 show a centred title box.
		if (mode == 8 || mode == 24 || mode == 9 || mode == 10) {
			if (panelOpen) {
				updateSlotSelection();
			} else if (mode != 24 && mode != 9) {
				drawSmallBox();
			} else {
				drawTitleBox();
			}
			// Only modes 8 and 10 show the selected item card. The idle timer must run first so
			// that drawItemCard sees a due page turn in the same frame.
			if (cursorActive && (mode == 8 || mode == 10)) {
				checkIdleTimeout();
				drawSelectedSlot();
			}
		}
		// Mode 22 draws its own bottom panel. Every mode-specific page below this point is in the
		// else branch, so none of them are drawn in mode 22.
		if (mode == 22) {
			// With zero energy the carousel is not updated in mode 22, and drawBottomPanel pins
			// the panel at y 236.
			if (panelOpen && slotData[0][2] > 0) {
				updateSlotSelection();
			}
			drawBottomPanel();
		} else {
			if (mode == 13) {
				drawBottomBar();
				if (panelOpen) {
					updateSlotSelection();
				}
			}
			if (mode == 4) {
				drawDialog(new StringBuffer().append(Game.texts[495]).append(" ").append(Game.texts[528]).toString());
			}
			if (panelActive) {
				if (mode != 16) {
					// subMode 25 clears the shared panelOpen flag before the check below, so in
					// that state the carousel is skipped and only the bar and the menu are drawn.
					if (subMode == 25) {
						panelOpen = false;
					}
					drawBottomBar();
					if (panelOpen && slotData[0][2] > 0) {
						updateSlotSelection();
					}
				} else {
					// Mode 16 shows a hint box in place of the bar. Whichever was drawn,
					// animatePanel then draws the slide-in menu over it.
					drawHintBox();
				}
				animatePanel();
			} else if (cursorActive && mode == 7) {
				drawBottomBar();
				checkIdleTimeout();
				updateSlotSelection();
			}
			if (mode == 1 && !listIdle) {
				drawListEntry();
			}
			if (mode == 27 && !listIdle) {
				drawTitleScreen();
			}
			if (mode == 18) {
				drawStatsPage();
			}
			if (mode == 17) {
				drawMenuList();
			}
			if (mode == 29) {
				drawMessageScreen();
			}
		}
		// Softkey tabs and the centre icon are drawn last, and only in game state 18, so they sit
		// above every overlay.
		if (Game.state == 18) {
			drawBottomBarTabs();
			drawModeIcon();
		}
	}

	private void drawBottomBar() {
		// Mode 15 with zero energy pins the bar at y 236 instead of animating. Otherwise, while
		// movingHome, scrollOffset grows by scrollStep until it reaches slotHeight - 42. For
		// example, slotHeight 50 gives a step of 4 and the offset goes 0, 4, 8 and then stops.
		if (movingHome && mode == 15 && slotData[0][2] == 0) {
			panelY = 236;
		} else if (movingHome && panelY + slotHeight - 30 - 12 > panelY + scrollOffset) {
			scrollOffset = scrollOffset + scrollStep;
		} else {
			movingHome = false;
		}
		// While movingRight, scrollOffset shrinks by scrollStep for as long as it is at least 0,
		// so it can end up to one step below 0 before the flag clears.
		if (movingRight && mode == 15 && slotData[0][2] == 0) {
			panelY = 236;
		} else if (movingRight && panelY <= panelY + scrollOffset) {
			scrollOffset = scrollOffset - scrollStep;
		} else {
			movingRight = false;
		}
		// Each part is cut from an image strip by clipping to a window and drawing the whole image
		// shifted left by the frame's offset, so only one frame shows through the clip.
		canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1], panelY + scrollOffset + 6 + 1,
				Layout.PAD_WIDTHS[1], 30);
		canvas.drawImage(Game.images[85], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] - Layout.PAD_WIDTHS[0],
				panelY + scrollOffset + 6 + 1);
		canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] - Layout.KEY_WIDTHS[1] + Layout.PAD_WIDTHS[1],
				panelY + scrollOffset + 6 + 1, Layout.KEY_WIDTHS[1], 14);
		canvas.drawImage(Game.images[89], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1] - Layout.KEY_WIDTHS[1]
				- Layout.KEY_WIDTHS[0] + Layout.PAD_WIDTHS[1], panelY + scrollOffset + 6 + 1);
	}

	private void drawBottomPanel() {
		// Same bar animation as drawBottomBar, but the zero-energy pin applies in mode 22.
		if (movingHome && mode == 22 && slotData[0][2] == 0) {
			panelY = 236;
		} else if (movingHome && panelY + slotHeight - 30 - 12 > panelY + scrollOffset) {
			scrollOffset = scrollOffset + scrollStep;
		} else {
			movingHome = false;
		}
		if (movingRight && mode == 22 && slotData[0][2] == 0) {
			panelY = 236;
		} else if (movingRight && panelY <= panelY + scrollOffset) {
			scrollOffset = scrollOffset - scrollStep;
		} else {
			movingRight = false;
		}
		// The four unlit direction arrows (frames 4 to 7 of image 84) are drawn first. The lit
		// frames 0 to 3 are then drawn over them only while key bits 2, 8, 1 and 4 are set in
		// Game.keys.
		canvas.setClip(240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[4] + 1 + Layout.ARROW_WIDTHS[5]),
				panelY + scrollOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[4], 12);
		canvas.drawImage(Game.images[84], 240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[4] + 1
				+ Layout.ARROW_WIDTHS[5]) - Layout.ARROW_OFFSETS[4], panelY + scrollOffset + 6 + 1 + 9);
		canvas.setClip(238 - Layout.ARROW_WIDTHS[5] + 1, panelY + scrollOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[5], 12);
		canvas.drawImage(Game.images[84], 238 - Layout.ARROW_WIDTHS[5] + 1 - Layout.ARROW_OFFSETS[5],
				panelY + scrollOffset + 6 + 1 + 9);
		canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5]
				+ (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[6] / 2), panelY + scrollOffset, Layout.ARROW_WIDTHS[6], 6);
		canvas.drawImage(Game.images[84], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5] - Layout.ARROW_OFFSETS[6]
				+ (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[6] / 2), panelY + scrollOffset);
		canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5]
				+ (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[7] / 2), panelY + scrollOffset + 30 + 2 + 6,
				Layout.ARROW_WIDTHS[7], 6);
		canvas.drawImage(Game.images[84], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[5] - Layout.ARROW_OFFSETS[7]
				+ (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[7] / 2), panelY + scrollOffset + 30 + 2 + 6);
		if ((Game.keys & 2) != 0) {
			canvas.setClip(240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[0] + 1 + Layout.ARROW_WIDTHS[1]),
					panelY + scrollOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[0], 12);
			canvas.drawImage(Game.images[84], 240 - (Layout.PAD_WIDTHS[0] + 2 + Layout.ARROW_WIDTHS[0] + 1
					+ Layout.ARROW_WIDTHS[1]) - Layout.ARROW_OFFSETS[0], panelY + scrollOffset + 6 + 1 + 9);
		}
		if ((Game.keys & 8) != 0) {
			canvas.setClip(238 - Layout.ARROW_WIDTHS[1] + 1, panelY + scrollOffset + 6 + 1 + 9, Layout.ARROW_WIDTHS[1], 12);
			canvas.drawImage(Game.images[84], 238 - Layout.ARROW_WIDTHS[1] + 1 - Layout.ARROW_OFFSETS[1],
					panelY + scrollOffset + 6 + 1 + 9);
		}
		if ((Game.keys & 1) != 0) {
			canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1]
					+ (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[2] / 2), panelY + scrollOffset,
					Layout.ARROW_WIDTHS[2], 6);
			canvas.drawImage(Game.images[84], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1]
					- Layout.ARROW_OFFSETS[2] + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[2] / 2),
					panelY + scrollOffset);
		}
		if ((Game.keys & 4) != 0) {
			canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1]
					+ (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[3] / 2), panelY + scrollOffset + 30 + 2 + 6,
					Layout.ARROW_WIDTHS[3], 6);
			canvas.drawImage(Game.images[84], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1]
					- Layout.ARROW_OFFSETS[3] + (Layout.PAD_WIDTHS[0] / 2 - Layout.ARROW_WIDTHS[3] / 2),
					panelY + scrollOffset + 30 + 2 + 6);
		}
		canvas.setClip(240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1], panelY + scrollOffset + 6 + 1,
				Layout.PAD_WIDTHS[0], 30);
		canvas.drawImage(Game.images[85], 240 - Layout.PAD_WIDTHS[0] - 2 - Layout.ARROW_WIDTHS[1],
				panelY + scrollOffset + 6 + 1);
		canvas.setClip(238 - Layout.ARROW_WIDTHS[5] - Layout.KEY_WIDTHS[1], panelY + scrollOffset + 6 + 1,
				Layout.KEY_WIDTHS[1], 14);
		canvas.drawImage(Game.images[89], 238 - Layout.ARROW_WIDTHS[5] - Layout.KEY_WIDTHS[1] - Layout.KEY_WIDTHS[0],
				panelY + scrollOffset + 6 + 1);
		// Once the panel is closed and the offset is no longer negative, a text label blinks above
		// the panel during the first half of each eight-frame cycle.
		if (!panelOpen && panelY <= panelY + scrollOffset && frameCount < 4) {
			Game.font.drawText(canvas, 7, Game.texts[490], 228, panelY + scrollOffset - 6, 240, 69);
		}
	}

	// value out of max, scaled to the given length
	private static int scaledValue(int value, int max, int scale) {
		// value * 100 / max first truncates to a whole percent, then the result is scaled to the
		// given length. For example, 250 of 500 at length 48 gives 50, then 5000, then 5000 * 48 /
		// 10000 = 24. A value of 1 out of 500 truncates to 0 pixels, and a max of 0 with a
		// non-zero value throws ArithmeticException.
		int scaled = scale;
		if (value != 0) {
			int ratio;
			return (ratio = value * 100 / max * 100) * scaled / 10000;
		}
		return 0;
	}

	public final void loadItem(Player player) {
		// Copies the player into row 0 every frame. Positions are stored relative to the camera,
		// so drawCard can use them directly as screen coordinates.
		slotData[0][14] = 0;
		slotData[0][0] = player.health;
		slotData[0][1] = player.inventory.capacity();
		slotData[0][2] = player.energy;
		slotData[0][3] = player.maxEnergy;
		slotData[0][4] = player.coins;
		slotData[0][5] = player.gems;
		slotData[0][6] = player.inventory.size();
		slotData[0][7] = player.posX - World.cameraX;
		slotData[0][8] = player.posY - World.cameraY;
		slotData[0][9] = Player.sprite.frameWidth(player.animation.frame);
		slotData[0][10] = Player.sprite.frameHeight(player.animation.frame);
		slotData[0][11] = player.maxHealth;
		slotData[0][13] = player.direction;
		slotData[0][15] = -1;
		// The two stage flags select which softkey label and icon frame appear in mode 13.
		isTypeThree = Player.stage == 3 || Player.stage == 7;
		isTypeTwo = Player.stage == 2 || Player.stage == 14;
		isEquipped = player.equipped;
		isHighlighted = player.highlighted;
		isDisabled = player.disabled;
		canUse = player.canUse;
		selectedPosition = player.selectedPosition;
		slotItemIds = player.slotItemIds;
		isChecked = player.checked;
		// slotItems is replaced only when the inventory is non-empty, which keeps later indexing
		// by selectedSlot within a valid array.
		if (player.inventory.size() > 0) {
			slotItems = new Integer[player.inventory.size()];
			player.inventory.copyInto(slotItems);
		}
		// The description is rebuilt only when a selection exists and the selected item id differs
		// from lastSlot. A rebuild restarts paging at page 0 and resets the timer.
		if (player.inventory.selected != -1 && player.inventory.currentId() != -1
				&& lastSlot != player.inventory.currentId()) {
			selectedSlot = player.inventory.selected;
			labelIndex = 0;
			startTime = 0L;
			Game.font.style = 1;
			String label = Game.texts[ItemDef.all[slotItems[selectedSlot].intValue()].descriptionId];
			// Category 2 items get their effect percent in front of the description, joined with
			// "|".
			if (ItemDef.all[slotItems[selectedSlot].intValue()].category == 2) {
				label = new StringBuffer().append(Game.texts[500]).append(":")
						.append(ItemDef.all[slotItems[selectedSlot].intValue()].effectPercent).append("%|").append(label)
						.toString();
			}
			// Category 1, kind 0 items get damage in front, with " x n" added when hitCount is
			// more than 1, followed by the bonus percent. For example, damage 12 with a hitCount
			// of 3 gives "…:12 x 3|…:…%|".
			if (ItemDef.all[slotItems[selectedSlot].intValue()].category == 1
					&& ItemDef.all[slotItems[selectedSlot].intValue()].kind == 0) {
				label = new StringBuffer().append(Game.texts[498]).append(":")
						.append(ItemDef.all[slotItems[selectedSlot].intValue()].damage)
						.append(ItemDef.all[slotItems[selectedSlot].intValue()].hitCount > 1
								? new StringBuffer().append(" x ")
										.append(ItemDef.all[slotItems[selectedSlot].intValue()].hitCount).toString()
								: "")
						.append("|").append(Game.texts[499]).append(":")
						.append(ItemDef.all[slotItems[selectedSlot].intValue()].bonusPercent).append("%|").append(label)
						.toString();
			}
			// The text is wrapped to the card's inner width, cardWidth minus 12, matching the
			// width drawItemCard later passes to drawText.
			wrappedName = Game.font.wrap(4, label.toUpperCase(), cardWidth - 10 - 2, 5);
			Game.font.resetStyle();
		}
		// lastSlot is updated on every call. So if the selection is lost (currentId becomes -1)
		// and the same item is picked again, its description is wrapped again.
		lastSlot = player.inventory.currentId();
		selectedSlot = player.inventory.selected;
	}

	public final void loadSlots(Enemy[] slots) {
		for (int i = 0; i < slots.length; i++) {
			// Kinds 6, 7 and 9 are skipped, so their rows keep whatever they last held. After
			// allocSlots that is all zeros, and drawAllCards skips zero-health rows.
			if (slots[i].kind != 6 && slots[i].kind != 7 && slots[i].kind != 9) {
				slotData[i + 1][14] = 0;
				slotData[i + 1][12] = slots[i].maxHealth;
				slotData[i + 1][0] = slots[i].health;
				slotData[i + 1][1] = slots[i].inventory.capacity();
				slotData[i + 1][2] = slots[i].energy;
				slotData[i + 1][3] = slots[i].maxEnergy;
				slotData[i + 1][4] = slots[i].coins;
				slotData[i + 1][5] = slots[i].gems;
				slotData[i + 1][6] = slots[i].inventory.size();
				// Kind 5 positions are stored shifted left by half the frame width, and drawCard
				// also places kind 5 boxes differently.
				if (slots[i].kind == 5) {
					slotData[i + 1][7] = slots[i].posX - World.cameraX
							- slots[i].sprite.frameWidth(slots[i].animation.frame) / 2;
				} else {
					slotData[i + 1][7] = slots[i].posX - World.cameraX;
				}
				slotData[i + 1][8] = slots[i].posY - World.cameraY;
				slotData[i + 1][9] = slots[i].sprite.frameWidth(slots[i].animation.frame);
				slotData[i + 1][10] = slots[i].sprite.frameHeight(slots[i].animation.frame);
				slotData[i + 1][11] = slots[i].maxHealth;
				slotData[i + 1][13] = slots[i].direction;
				// Column 15 keeps the enemy kind so that drawCard can single out kind 5. The
				// player row stores -1 there.
				slotData[i + 1][15] = slots[i].kind;
			}
		}
	}

	private void drawHeader() {
		// Despite their names, barColorA and barColorB hold the width and height of image 43,
		// which is used for the header icon.
		int barColorA = Game.imageWidths[43];
		int barColorB = Game.imageHeights[43];
		int unusedA = 0;
		int unusedB = 0;
		int textHeight = Game.font.lineHeight(7);
		int lineHeight = Game.font.lineHeight(0);
		headerBottom = 19 + textHeight;
		int x = 4 + barColorA / 8;
		canvas.setClip(x, 5 + lineHeight / 2, barColorA, barColorB);
		if (isChecked) {
			canvas.drawImage(Game.images[44], x, 5 + lineHeight / 2);
			Game.font.drawString(canvas, 7, Game.texts[467], x, 5, 19);
		} else {
			canvas.drawImage(Game.images[43], x, 5 + lineHeight / 2);
			Game.font.drawString(canvas, 7, Game.texts[466], x, 5, 19);
		}
		// The bar starts after the width of text 466 even when text 467 is shown, so it does not
		// move when isChecked changes.
		int barX = x + Game.font.stringWidth(7, Game.texts[466]);
		// Health out of a fixed 500, scaled to 48 pixels. For example, health 250 fills 24 pixels,
		// drawn as a 23-pixel rectangle.
		int barWidth = scaledValue(slotData[0][0], 500, 48);
		canvas.setClip(barX, 5, 48, 13);
		canvas.setColor(0);
		canvas.fillRect(barX, 5, 48, 13);
		canvas.setColor(13421772);
		canvas.fillRect(barX, 5, barWidth - 1, 12);
		canvas.setColor(0);
		canvas.drawRect(barX, 5, 48, 13);
		canvas.setColor(16777215);
		canvas.drawRect(barX + 1, 6, 45, 10);
		canvas.setColor(0);
		canvas.drawRect(barX + 2, 7, 43, 8);
		for (int i = 0; i < 2; i++) {
			// Each equipped badge is drawn centred within its own BADGE_WIDTHS[1]-wide cell. In
			// mode 9 detail view, the badge at selectedPosition is left out so the blinking
			// preview below can take its place.
			if (slotItemIds[i] != -1 && (mode != 9 || !detailView || i != selectedPosition)) {
				canvas.setClip(
						barX + (Layout.BADGE_WIDTHS[1] / 2 - Layout.BADGE_WIDTHS[0 + ItemDef.all[slotItemIds[i]].kind] / 2)
								+ i * Layout.BADGE_WIDTHS[1],
						19 - (6 - textHeight / 2), Layout.BADGE_WIDTHS[0 + ItemDef.all[slotItemIds[i]].kind], 12);
				canvas.drawImage(Game.images[90],
						barX + (Layout.BADGE_WIDTHS[1] / 2 - Layout.BADGE_WIDTHS[0 + ItemDef.all[slotItemIds[i]].kind] / 2)
								+ i * Layout.BADGE_WIDTHS[1]
								- Layout.BADGE_OFFSETS[0 + ItemDef.all[slotItemIds[i]].kind],
						19 - (6 - textHeight / 2));
			}
		}
		// Blinks the selected inventory item's badge at selectedPosition, showing where it would
		// go. slotItems and selectedSlot must be valid here.
		if (mode == 9 && detailView && frameCount < 4) {
			canvas.setClip(
					barX + (Layout.BADGE_WIDTHS[1] / 2
							- Layout.BADGE_WIDTHS[0 + ItemDef.all[slotItems[selectedSlot].intValue()].kind] / 2)
							+ selectedPosition * Layout.BADGE_WIDTHS[1],
					19 - (6 - textHeight / 2),
					Layout.BADGE_WIDTHS[0 + ItemDef.all[slotItems[selectedSlot].intValue()].kind], 12);
			canvas.drawImage(Game.images[90],
					barX + (Layout.BADGE_WIDTHS[1] / 2
							- Layout.BADGE_WIDTHS[0 + ItemDef.all[slotItems[selectedSlot].intValue()].kind] / 2)
							+ selectedPosition * Layout.BADGE_WIDTHS[1]
							- Layout.BADGE_OFFSETS[0 + ItemDef.all[slotItems[selectedSlot].intValue()].kind],
					19 - (6 - textHeight / 2));
		}
		// The energy text is right-aligned at the bar's right edge and sits below the bar.
		canvas.setClip(barX, 19, 48, textHeight);
		Game.font.drawString(canvas, 7,
				new StringBuffer().append(slotData[0][2]).append("/").append(slotData[0][3]).toString(), barX + 48, 19,
				21);
	}

	private void drawCounter(int value) {
		int fontId = 8;
		int shown = value;
		// The offset may take the shown value below zero, so it is clamped at 0.
		if (counterActive) {
			shown += counterOffset;
			if (shown < 0) {
				shown = 0;
			}
			fontId = 9;
		}
		canvas.setClip(190, 7, Layout.COIN_WIDTHS[0], 15);
		canvas.drawImage(Game.images[83], 190 - Layout.COIN_OFFSETS[0], 7);
		Game.font.drawString(canvas, fontId, new StringBuffer().append("").append(shown).toString(),
				190 + Layout.COIN_WIDTHS[0] + 4, 22, 67);
	}

	private void drawTopBar() {
		drawCounter(slotData[0][4]);
	}

	private void drawCard(int cardX, int cardY, int spriteW, int spriteH, int valueNow, int valueMax,
			int valueA, int valueB, int valueC, int style, int index, int kind) {
		try {
			int tempA = 0;
			int tempB = 0;
			int tempC = 0;
			int boxX;
			// textY starts the box 14 pixels below the sprite's vertical midpoint, since cardY -
			// (spriteH / 2 - 14) equals cardY - spriteH / 2 + 14.
			int textY = cardY - (spriteH / 2 - 14);
			if (kind != 5) {
				// When direction is 8, the box goes 25 pixels to the left of cardX. Otherwise it
				// goes just right of the sprite. Either side flips or clamps when it would leave
				// the screen.
				if (style == 8) {
					if ((boxX = cardX - 25) > 240) {
						boxX = cardX - 5;
					} else if (boxX < 0) {
						boxX = cardX + 40 + 5;
					}
					// For the player in mode 7, a box that would fall under the item card on the
					// left is pushed to the right of the card.
					if (index == 0 && mode == 7 && boxX <= cardWidth) {
						boxX = cardWidth + spriteW / 2;
					}
				} else {
					if ((boxX = cardX + spriteW / 2 + 5) + 20 > 240) {
						boxX = cardX - 20 - 5;
					} else if (boxX + 20 < 0) {
						boxX = 0;
					}
				}
			} else {
				// Kind 5 boxes always sit 20 pixels further right and 29 pixels lower than usual.
				boxX = cardX + spriteW / 2 + 20 + 5;
				textY = cardY - (spriteH / 2 - 14) + 29;
			}
			int boxY = textY;
			// A box that would run past the bottom is lifted by its own height of 29. One above
			// the top is clamped to 0.
			if (boxY + 29 > 300) {
				boxY -= 29;
			} else if (boxY < 0) {
				boxY = 0;
			}
			// Boxes that are fully off screen are skipped.
			if (boxX + 20 + 5 < 0 || boxX > 240 || boxY + 29 + 5 < 0 || boxY > 300) {
				return;
			}
			if (boxY > headerBottom) {
				// The top row is a 20-pixel bar for valueNow out of valueMax. Below it are three
				// icon-and-number rows, using frames 2, 3 and 4 of image 45 and valueA, valueB and
				// valueC.
				int barWidth = scaledValue(valueNow, valueMax, 20);
				canvas.setClip(boxX, boxY, 20, 29);
				canvas.setColor(0);
				canvas.fillRect(boxX, boxY, 20, 29);
				canvas.setColor(16777215);
				canvas.fillRect(boxX, boxY, barWidth, 5);
				canvas.setColor(0);
				canvas.drawRect(boxX, boxY, 19, 5);
				canvas.setClip(boxX + 1, boxY + 5 + 8 - 8, Layout.STAT_ICON_WIDTHS[2], 8);
				canvas.drawImage(Game.images[45], boxX + 1 - Layout.STAT_ICON_OFFSETS[2], boxY + 5 + 8 - 8);
				Game.font.style = 1;
				Game.font.drawString(canvas, 2, new StringBuffer().append("").append(valueA).toString(), boxX + 20 - 1,
						boxY + 5 + 8, 69);
				canvas.setClip(boxX + 1, boxY + 5 + 16 - 8, Layout.STAT_ICON_WIDTHS[3], 8);
				canvas.drawImage(Game.images[45], boxX + 1 - Layout.STAT_ICON_OFFSETS[3], boxY + 5 + 16 - 8);
				Game.font.drawString(canvas, 2, new StringBuffer().append("").append(valueB).toString(), boxX + 20 - 1,
						boxY + 5 + 16, 69);
				canvas.setClip(boxX + 1, boxY + 5 + 24 - 8, Layout.STAT_ICON_WIDTHS[4], 8);
				canvas.drawImage(Game.images[45], boxX + 1 - Layout.STAT_ICON_OFFSETS[4], boxY + 5 + 24 - 8);
				Game.font.drawString(canvas, 2, new StringBuffer().append("").append(valueC).toString(), boxX + 20 - 1,
						boxY + 5 + 24, 69);
				Game.font.resetStyle();
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	private void drawStatusBar() {
		// The player box shows inventory size, coins and gems as its three numbers, and passes
		// direction as the style.
		drawCard(slotData[0][7], slotData[0][8], slotData[0][9], slotData[0][10], slotData[0][0], slotData[0][11],
				slotData[0][6], slotData[0][4], slotData[0][5], slotData[0][13], 0, slotData[0][15]);
	}

	private void drawAllCards() {
		for (int i = 1; i < slotData.length; i++) {
			// An enemy is drawn only if its health is above zero and it lies within one frame size
			// of the screen on both axes.
			if (slotData[i][0] > 0 && slotData[i][7] > -slotData[i][9]
					&& slotData[i][7] < 240 + slotData[i][9] && slotData[i][8] > -slotData[i][10]
					&& slotData[i][8] < 300 + slotData[i][10]) {
				drawCard(slotData[i][7], slotData[i][8], slotData[i][9], slotData[i][10], slotData[i][0],
						slotData[i][11], slotData[i][6], slotData[i][4], slotData[i][5], slotData[i][13], i,
						slotData[i][15]);
			}
		}
	}

	public final void openMenu() {
		// closeMenu runs first so that nothing from a previous menu or item detail remains.
		closeMenu();
		padding = 5;
		// With padding 5, the list starts 144 pixels off screen and moves 14 pixels per frame. It
		// reaches -10 after 11 frames and is clamped to 12 on the 12th.
		slideStep = 2 * (padding + 1 + 138) / 20;
		if (slideStep == 0) {
			slideStep = 1;
		}
		slideX = -(padding + 1 + 138);
		animating = true;
		choiceIds = null;
		optionIds = new int[Layout.MAIN_OPTIONS.length];
		for (int i = 0; i < Layout.MAIN_OPTIONS.length; i++) {
			optionIds[i] = Layout.MAIN_OPTIONS[i];
		}
		optionPositions = new int[Layout.MAIN_OPTIONS.length];
		for (int i = 0; i < Layout.MAIN_OPTIONS.length; i++) {
			optionPositions[i] = 46 + (optionIds[i] - optionIds[0]);
		}
		subOptionIds = null;
		subOptionPositions = null;
		subMenuOpen = false;
		hasOptions = true;
		// pickState 0 tells the back key that only the main list is open.
		pickState = 0;
	}

	public final void closeMenu() {
		slideX = 0;
		popupY = 0;
		slideStep = 0;
		optionIds = null;
		subOptionIds = null;
		optionPositions = null;
		subOptionPositions = null;
		selectedOption = 0;
		selectedSub = 0;
		pickState = -1;
		subMenuOpen = false;
		hasOptions = false;
		choiceIds = null;
		Painter.reset();
	}

	private void drawOptionList(int selected, int[] ids, int[] labels, boolean isSub) {
		if (ids != null) {
			int rowHeight = Game.imageHeights[46];
			int iconHalf = Game.imageWidths[46] / 2;
			int rowStep = rowHeight;
			int textH = Game.font.lineHeight(4);
			int longestIndex = 0;
			int longest = 0;
			int unusedA = 0;
			int listHeight = (ids != null ? ids.length : 1) * rowStep;
			// The box width comes from the longest label, with ties going to the later label, plus
			// "__" measured in font 5, so on/off suffixes and the highlight font still fit.
			for (int i = 0; i < labels.length; i++) {
				if (Game.texts[labels[i]].length() >= longest) {
					longestIndex = i;
					longest = Game.texts[labels[i]].length();
				}
			}
			int textW = Game.font.stringWidth(5,
					new StringBuffer().append(Game.texts[labels[longestIndex]]).append("__").toString());
			int boxW = padding + 1 + 6 + iconHalf + textW;
			canvas.setColor(fillColor);
			// An outer rectangle in fillColor with a 2-pixel margin is drawn first. The inner box
			// then starts padding pixels further right, leaving a coloured strip on the left.
			canvas.setClip(slideX, popupY - 2, boxW + 2, listHeight + 4);
			canvas.fillRect(slideX, popupY - 2, boxW + 2, listHeight + 4);
			canvas.setColor(fillColor);
			canvas.setColor(0);
			canvas.setClip(slideX + padding, popupY, boxW - padding, listHeight);
			canvas.fillRect(slideX + padding, popupY, boxW - padding, listHeight);
			Object placeholder = null;
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					String text = Game.texts[labels[i]].toUpperCase();
					// Ids 7, 6 and 8 show text 1 or text 2 after the label, depending on the
					// music, sound and vibration settings. Id 4 shows the current optionLevel
					// after it.
					if (ids[i] == 7) {
						if (Settings.musicOn) {
							text = new StringBuffer().append(Game.texts[labels[i]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[labels[i]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[i] == 6) {
						if (Settings.soundOn) {
							text = new StringBuffer().append(Game.texts[labels[i]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[labels[i]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[i] == 8) {
						if (Game.vibrationOn) {
							text = new StringBuffer().append(Game.texts[labels[i]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[labels[i]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[i] == 4) {
						text = new StringBuffer().append(Game.texts[labels[i]].toUpperCase()).append(" ")
								.append(Game.optionLevel).toString();
					}
					Game.font.drawString(canvas, 6, text, slideX + padding + 1 + iconHalf + 3,
							popupY + rowStep * i + (rowStep / 2 - textH / 2), 19);
				}
				// The selected row is drawn again in font 5 over a fresh background, so its suffix
				// logic must stay the same as in the loop above.
				if (selected < ids.length) {
					String text = Game.texts[labels[selected]].toUpperCase();
					if (ids[selected] == 7) {
						if (Settings.musicOn) {
							text = new StringBuffer().append(Game.texts[labels[selected]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[labels[selected]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[selected] == 6) {
						if (Settings.soundOn) {
							text = new StringBuffer().append(Game.texts[labels[selected]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[labels[selected]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[selected] == 8) {
						if (Game.vibrationOn) {
							text = new StringBuffer().append(Game.texts[labels[selected]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[labels[selected]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[selected] == 4) {
						text = new StringBuffer().append(Game.texts[labels[selected]].toUpperCase()).append(" ")
								.append(Game.optionLevel).toString();
					}
					canvas.setColor(fillColor);
					canvas.setClip(slideX, popupY + rowStep * selected, padding, rowStep);
					canvas.fillRect(slideX, popupY + rowStep * selected, padding, rowStep);
					canvas.setColor(0);
					canvas.setClip(slideX + padding, popupY + rowStep * selected, textW, rowStep);
					canvas.fillRect(slideX + padding, popupY + rowStep * selected, textW, rowStep);
					Game.font.drawString(canvas, 5, text, slideX + padding + 1 + iconHalf + 3,
							popupY + rowStep * selected + (rowStep / 2 - textH / 2), 19);
					// A list with a sub-list open returns before drawing the selection icon, so
					// the icon appears only in the list that currently takes input.
					if (isSub) {
						return;
					}
					canvas.setClip(slideX + padding + 1, popupY + rowStep * selected, iconHalf, rowHeight);
					canvas.drawImage(Game.images[46], slideX + padding + 1, popupY + rowStep * selected);
				}
			}
		}
	}

	private void drawSubOptionList(int selected, int[] ids, int offset) {
		if (ids != null) {
			int rowHeight = Game.imageHeights[46];
			int iconHalf = Game.imageWidths[46] / 2;
			int rowStep = rowHeight;
			int textH = Game.font.lineHeight(4);
			// offset is the row where the sub-list starts. animatePanel passes selectedOption + 1,
			// so the sub-list opens just below the chosen main row and shifted right by half an
			// icon.
			int rowOffset = rowStep * offset;
			Object placeholder = null;
			int unusedA = 0;
			int longestIndex = 0;
			int longest = 0;
			int listHeight = (ids != null ? ids.length : 1) * rowStep;
			// Labels come from the static subOptionPositions, not from ids, so ids must be the
			// same length as that array.
			for (int i = 0; i < subOptionPositions.length; i++) {
				if (Game.texts[subOptionPositions[i]].length() >= longest) {
					longestIndex = i;
					longest = Game.texts[subOptionPositions[i]].length();
				}
			}
			int textW = Game.font.stringWidth(5,
					new StringBuffer().append(Game.texts[subOptionPositions[longestIndex]]).append("_OFF").toString());
			int boxW = padding + 1 + 6 + iconHalf + textW;
			canvas.setColor(fillColor);
			canvas.setClip(slideX + iconHalf, popupY + rowOffset - 2, boxW + 2, listHeight + 4);
			canvas.fillRect(slideX + iconHalf, popupY + rowOffset - 2, boxW + 2, listHeight + 4);
			canvas.setColor(0);
			canvas.setClip(slideX + padding + (iconHalf - 1), popupY + rowOffset, boxW - padding, listHeight);
			canvas.fillRect(slideX + padding, popupY + rowOffset, boxW - padding + (iconHalf - 1), listHeight);
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					String text = Game.texts[subOptionPositions[i]].toUpperCase();
					if (ids[i] == 7) {
						if (Settings.musicOn) {
							text = new StringBuffer().append(Game.texts[subOptionPositions[i]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[subOptionPositions[i]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[i] == 6) {
						if (Settings.soundOn) {
							text = new StringBuffer().append(Game.texts[subOptionPositions[i]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[subOptionPositions[i]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[i] == 8) {
						if (Game.vibrationOn) {
							text = new StringBuffer().append(Game.texts[subOptionPositions[i]].toUpperCase()).append(" ")
									.append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[subOptionPositions[i]].toUpperCase()).append(" ")
									.append(Game.texts[2].toUpperCase()).toString();
						}
					}
					Game.font.drawString(canvas, 6, text,
							slideX + padding + 1 + 2 * (iconHalf - 1) + 3,
							popupY + rowStep * i + rowOffset + (rowStep / 2 - textH / 2), 19);
				}
				if (selected < ids.length) {
					String text = Game.texts[subOptionPositions[selected]].toUpperCase();
					canvas.setClip(slideX + padding + 1 + iconHalf - 1, popupY + rowStep * selected + rowOffset,
							iconHalf, rowHeight);
					canvas.drawImage(Game.images[46], slideX + padding + 1 + iconHalf - 1,
							popupY + rowStep * selected + rowOffset);
					if (ids[selected] == 7) {
						if (Settings.musicOn) {
							text = new StringBuffer().append(Game.texts[subOptionPositions[selected]].toUpperCase())
									.append(" ").append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[subOptionPositions[selected]].toUpperCase())
									.append(" ").append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[selected] == 6) {
						if (Settings.soundOn) {
							text = new StringBuffer().append(Game.texts[subOptionPositions[selected]].toUpperCase())
									.append(" ").append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[subOptionPositions[selected]].toUpperCase())
									.append(" ").append(Game.texts[2].toUpperCase()).toString();
						}
					}
					if (ids[selected] == 8) {
						if (Game.vibrationOn) {
							text = new StringBuffer().append(Game.texts[subOptionPositions[selected]].toUpperCase())
									.append(" ").append(Game.texts[1].toUpperCase()).toString();
						} else {
							text = new StringBuffer().append(Game.texts[subOptionPositions[selected]].toUpperCase())
									.append(" ").append(Game.texts[2].toUpperCase()).toString();
						}
					}
					Game.font.drawString(canvas, 5, text,
							slideX + padding + 1 + 2 * (iconHalf - 1) + 3,
							popupY + rowStep * selected + rowOffset + (rowStep / 2 - textH / 2), 19);
				}
			}
		}
	}

	private void animatePanel() {
		// Moves the list by slideStep until it reaches 12, and clears animating once it gets
		// there.
		if (slideX < 12) {
			slideX += slideStep;
		}
		if (slideX >= 12) {
			slideX = 12;
			animating = false;
		}
		// popupY and fillColor are reset on every call because showSlotDetail changes them for the
		// item action list.
		popupY = 37;
		fillColor = 255;
		if (hasOptions) {
			Game.font.style = 2;
			drawOptionList(selectedOption, optionIds, optionPositions, subMenuOpen);
			if (subMenuOpen) {
				drawSubOptionList(selectedSub, subOptionIds, selectedOption + 1);
			}
			Game.font.resetStyle();
		}
	}

	/**
	 * Draws an 80 by 11 bar at (100, 5) filled to percent * 79 / 100, so 50 fills 39 pixels. The
	 * fill alternates between two colours every four frames. paint must have run first so that
	 * canvas is set.
	 */
	public final void drawPercentBar(int percent) {
		canvas.setClip(100, 5, 80, 11);
		canvas.setColor(16711680);
		canvas.fillRect(100, 5, 80, 11);
		canvas.setColor(0);
		canvas.fillRect(100, 5, 80, 11);
		if (frameCount < 4) {
			canvas.setColor(16711680);
		} else {
			canvas.setColor(11480367);
		}
		canvas.fillRect(100, 5, percent * 79 / 100, 10);
		canvas.setColor(0);
		canvas.drawRect(100, 5, 80, 11);
		canvas.setColor(16777215);
		canvas.drawRect(101, 6, 77, 8);
		canvas.setColor(0);
		canvas.drawRect(102, 7, 75, 6);
		Game.font.drawString(canvas, 7, Game.texts[491], 100, 17, 3);
		Game.font.drawString(canvas, 7, new StringBuffer().append(percent).append("%").toString(), 180, 17, 5);
	}

	public final void enableDetail() {
		detailView = true;
	}

	public final void disableDetail() {
		detailView = false;
	}

	/**
	 * The items array is copied, so later changes by the caller do not affect the page. Scrolling
	 * restarts at the top.
	 */
	public final void setStats(int one, int two, int three, int four, int five, int six, int max, int[] items) {
		statOne = one;
		statTwo = two;
		statThree = three;
		statFour = four;
		statFive = five;
		statSix = six;
		statMax = max;
		statsScroll = 0;
		if (items != null) {
			itemList = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				itemList[i] = items[i];
			}
		} else {
			itemList = null;
		}
	}

	public final void clearStats() {
		statOne = 0;
		statTwo = 0;
		statThree = 0;
		statFour = 0;
		statFive = 0;
		statSix = 0;
		statMax = 0;
		itemList = null;
		statsScroll = 0;
	}

	/**
	 * Scrolls only when more than nine items exist, and clamps so that the last nine stay visible.
	 * For example, 12 items allow offsets 0 to 3. setStats must have been given a non-null array
	 * first.
	 */
	public final void scrollItemsDown() {
		if (itemList.length > 9) {
			statsScroll++;
			if (statsScroll + 9 > itemList.length) {
				statsScroll = itemList.length - 9;
			}
		}
	}

	public final void scrollItemsUp() {
		if (itemList.length > 9) {
			statsScroll--;
			if (statsScroll < 0) {
				statsScroll = 0;
			}
		}
	}

	private void drawStatsPage() {
		Game.font.style = 1;
		int lineStep = Game.font.lineHeight(5);
		int y = 0;
		int rowY = 0;
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(0);
		canvas.fillRect(0, 0, 240, 300);
		canvas.setClip(0, 0, 240, 40);
		canvas.setColor(255);
		canvas.fillRect(0, 0, 240, 40);
		Game.font.drawString(canvas, 5, Game.texts[529], 20, 20, 35);
		// rowY tracks the fixed rows: 60, then six steps of 20 up to 180, then one more step, so
		// item names begin at y 200.
		rowY += 60;
		Game.font.drawString(canvas, 5, Game.texts[530], 20, 60, 19);
		Game.font.drawString(canvas, 5, new StringBuffer().append("").append(statOne).toString(), 220, 60, 21);
		rowY += 20;
		Game.font.drawString(canvas, 5, Game.texts[531], 20, 80, 19);
		Game.font.drawString(canvas, 5, new StringBuffer().append("").append(statTwo).toString(), 220, 80, 21);
		rowY += 20;
		Game.font.drawString(canvas, 5, Game.texts[532], 20, 100, 19);
		Game.font.drawString(canvas, 5, new StringBuffer().append("").append(statThree).toString(), 220, 100, 21);
		rowY += 20;
		Game.font.drawString(canvas, 5, Game.texts[533], 20, 120, 19);
		Game.font.drawString(canvas, 5, new StringBuffer().append("").append(statFour).toString(), 220, 120, 21);
		rowY += 20;
		Game.font.drawString(canvas, 5, Game.texts[534], 20, 140, 19);
		Game.font.drawString(canvas, 5, new StringBuffer().append("").append(statFive).toString(), 220, 140, 21);
		rowY += 20;
		Game.font.drawString(canvas, 5, Game.texts[555], 20, 160, 19);
		Game.font.drawString(canvas,
				5, new StringBuffer().append(statSix).append("/").append(statMax).toString(), 220, 160, 21);
		rowY += 20;
		int length;
		if (itemList != null) {
			length = itemList.length;
		} else {
			length = 0;
		}
		Game.font.drawString(canvas, 5, Game.texts[546], 20, 180, 19);
		Game.font.drawString(canvas, 5, new StringBuffer().append("").append(length).toString(), 220, 180, 21);
		rowY += 20;
		canvas.setClip(0, 0, 240, 300);
		if (itemList != null) {
			int end;
			// With more than nine items, only nine are drawn starting at statsScroll. A small
			// upward triangle, with rows 1 to 9 pixels wide, marks hidden items above.
			if ((end = itemList.length) > 9) {
				end = statsScroll + 9;
				if (statsScroll > 0) {
					canvas.setColor(16777215);
					for (int i = 1; i <= 5; i++) {
						canvas.fillRect(225 - i - 1, 200 + (i - 1), 2 * i - 1, 1);
					}
				}
			}
			for (int i = statsScroll; i < end; i++) {
				Game.font.drawString(canvas, 5, Game.texts[ItemDef.all[itemList[i]].nameId].toUpperCase(), 120, rowY, 25);
				rowY += lineStep;
			}
			// The downward triangle is drawn right after the last listed name while more items
			// remain below.
			if (itemList.length > 9 && statsScroll + 9 < itemList.length) {
				canvas.setColor(16777215);
				for (int i = 1; i <= 5; i++) {
					canvas.fillRect(225 - i - 1, rowY - (i - 1), 2 * i - 1, 1);
				}
			}
		}
		Game.font.resetStyle();
	}

	private int handleOptionInput(int index, int[] ids, boolean isSub) {
		// Only a list that is not marked isSub reacts to keys. currentOptionId passes subMenuOpen
		// for the main list, so only one list handles input per call.
		if (!isSub) {
			// Key bit 1 moves back and key bit 4 moves forward, wrapping at both ends. Each
			// handled key calls Game.clearKeys, so one press acts once even though the next
			// handleOptionInput call runs in the same frame.
			if ((Game.keys & 1) != 0) {
				if (--index < 0) {
					index = ids.length - 1;
				}
				Game.clearKeys();
			} else if ((Game.keys & 4) != 0) {
				index++;
				if (index > ids.length - 1) {
					index = 0;
				}
				Game.clearKeys();
			} else if ((Game.keys & 0x10) != 0 || (Game.keys & 0x200) != 0) {
				// Bits 0x10 or 0x200 activate the row. Id 3 opens the sub-list, id 4 cycles
				// optionLevel through 1, 2 and 3, and ids 6, 7 and 8 toggle sound, music and
				// vibration, giving immediate feedback for music and vibration.
				switch (ids[index]) {
					case 3:
						pickState = 3;
						subMenuOpen = true;
						buildOptions(Layout.SUB_OPTIONS, 54, subMenuOpen);
						break;
					case 4:
						Game.optionLevel++;
						if (Game.optionLevel > 3) {
							Game.optionLevel = 1;
						}
						break;
					case 6:
						Game.audio.toggleSound();
						break;
					case 7:
						Game.audio.toggleMusic();
						if (Settings.musicOn) {
							Game.audio.play(0, 13, 0);
						}
						break;
					case 8:
						Game.toggleVibration();
						if (Game.vibrationOn) {
							Game.vibrate(200);
						}
						break;
					default:
						break;
				}
				Game.clearKeys();
			} else if ((Game.keys & 0x100) != 0) {
				// Back from a sub-list rebuilds the main list, using the pause set with base 47 in
				// mode 16 and the main set with base 46 otherwise, and returns index 0. Back from
				// the main list only clears subMenuOpen.
				if (pickState != 0) {
					subMenuOpen = false;
					if (mode == 16) {
						buildOptions(Layout.PAUSE_OPTIONS, 47, subMenuOpen);
					} else {
						buildOptions(Layout.MAIN_OPTIONS, 46, subMenuOpen);
					}
					subOptionIds = null;
					subOptionPositions = null;
					selectedSub = 0;
					index = 0;
					pickState = 0;
				} else {
					subMenuOpen = false;
				}
				Game.clearKeys();
			}
		}
		return index;
	}

	/**
	 * Static because it fills the shared arrays. isSub chooses between the sub-list pair and the
	 * main pair, and labels are offset from the first id as in optionPositions.
	 */
	private static void buildOptions(int[] ids, int labelBase, boolean isSub) {
		if (isSub) {
			subOptionIds = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				subOptionIds[i] = ids[i];
			}
			subOptionPositions = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				subOptionPositions[i] = labelBase + (subOptionIds[i] - subOptionIds[0]);
			}
		} else {
			optionIds = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				optionIds[i] = ids[i];
			}
			optionPositions = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				optionPositions[i] = labelBase + (optionIds[i] - optionIds[0]);
			}
		}
	}

	public final int currentOptionId() {
		// In the frame the back key closes the sub-list, subOptionIds becomes null and 0 is
		// returned instead of an id.
		selectedOption = handleOptionInput(selectedOption, optionIds, subMenuOpen);
		if (subMenuOpen) {
			selectedSub = handleOptionInput(selectedSub, subOptionIds, false);
			if (subOptionIds != null) {
				return subOptionIds[selectedSub];
			}
		} else {
			return optionIds[selectedOption];
		}
		return 0;
	}

	public final void initSizes() {
		labelWidth = Game.imageWidths[52];
		labelHeight = Game.imageHeights[52];
		iconWidth = Game.imageWidths[60];
		slotWidth = Game.imageWidths[73];
		cardWidth = Game.imageWidths[68];
		slotHeight = Game.imageHeights[73];
		cardHeight = Game.imageHeights[68];
	}

	private void showSlotDetail() {
		// Puts the action list just right of the item card. Its bottom sits 4 pixels above the
		// area reserved for the carousel, which is 15 pixels taller than a slot.
		slideX = cardWidth + 2;
		// The list height is the number of choices times the row image height, or 1 when there are
		// no choices. For example, 3 choices with 16-pixel rows and slotHeight 40 give 300 - 40 -
		// 15 - 48 - 4 = 193.
		popupY = 300 - slotHeight - 15 - (choiceIds != null ? choiceIds.length * Game.imageHeights[46] : 1) - 4;
		padding = 2;
		// The list colour follows the selected item's kind. Kinds outside 0 to 4 keep whatever
		// fillColor was last set.
		switch (ItemDef.all[slotItems[selectedSlot].intValue()].kind) {
			case 0:
				fillColor = 16716947;
				break;
			case 1:
				fillColor = 4312599;
				break;
			case 2:
				fillColor = 16743936;
				break;
			case 3:
				fillColor = 255;
				break;
			case 4:
				fillColor = 4473924;
				break;
		}
		Game.font.style = 2;
		// The list is drawn only while the cursor is enabled. It shares selectedOption with the
		// main menu.
		if (cursorActive) {
			drawOptionList(selectedOption, choiceIds, choicePositions, false);
		}
		Game.font.resetStyle();
	}

	public final int currentChoiceId() {
		selectedOption = handleOptionInput(selectedOption, choiceIds, false);
		// Bits 2 and 8 are not handled by handleOptionInput, so they are not cleared here. They
		// reset the action cursor to the first row. choiceIds must be non-null.
		if ((Game.keys & 2) != 0 || (Game.keys & 8) != 0) {
			selectedOption = 0;
		}
		return choiceIds[selectedOption];
	}

	public static boolean hasChoices() {
		if (choiceIds != null) {
			return true;
		}
		return false;
	}

	public final void openItemDetail(int item) {
		closeMenu();
		// The action set depends on kind, category and subtype. A kind outside 0 to 4 leaves
		// choiceIds null after closeMenu, and hasChoices then returns false.
		switch (ItemDef.all[item].kind) {
			case 0:
				buildChoices(Layout.DEFAULT_ACTIONS, 57);
				return;
			case 1:
				if (ItemDef.all[item].category == 2) {
					buildChoices(Layout.CATEGORY_TWO_ACTIONS, 57);
					return;
				} else {
					buildChoices(Layout.DEFAULT_ACTIONS, 57);
				}
				break;
			case 2:
				buildChoices(Layout.KIND_TWO_ACTIONS, 57);
				return;
			case 3:
				if (ItemDef.all[item].category == 2) {
					buildChoices(Layout.CATEGORY_TWO_ACTIONS, 57);
					return;
				} else {
					buildChoices(Layout.DEFAULT_ACTIONS, 57);
					return;
				}
			case 4:
				if (ItemDef.all[item].subtype == 0) {
					buildChoices(Layout.BASIC_TOOL_ACTIONS, 57);
					return;
				} else {
					buildChoices(Layout.DEFAULT_ACTIONS, 57);
					return;
				}
		}
	}

	private static void buildChoices(int[] ids, int labelBase) {
		choiceIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			choiceIds[i] = ids[i];
		}
		choicePositions = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Unlike buildOptions, each label is base plus the id itself, so ids {0, 2} give
			// labels 57 and 59.
			choicePositions[i] = labelBase + ids[i];
		}
	}

	/**
	 * The four arrow helpers each clip one 14-pixel-high frame of image 47: frames 6 and 7 for the
	 * lit arrows, 2 and 3 for the plain ones.
	 */
	private void drawLeftArrowLit(int x, int y) {
		canvas.setClip(x, y, Layout.SLOT_ARROW_WIDTHS[6], 14);
		canvas.drawImage(Game.images[47], x - Layout.SLOT_ARROW_OFFSETS[6], y);
	}

	private void drawRightArrowLit(int x, int y) {
		canvas.setClip(x, y, Layout.SLOT_ARROW_WIDTHS[7], 14);
		canvas.drawImage(Game.images[47], x - Layout.SLOT_ARROW_OFFSETS[7], y);
	}

	private void drawLeftArrow(int x, int y) {
		canvas.setClip(x, y, Layout.SLOT_ARROW_WIDTHS[2], 14);
		canvas.drawImage(Game.images[47], x - Layout.SLOT_ARROW_OFFSETS[2], y);
	}

	private void drawRightArrow(int x, int y) {
		canvas.setClip(x, y, Layout.SLOT_ARROW_WIDTHS[3], 14);
		canvas.drawImage(Game.images[47], x - Layout.SLOT_ARROW_OFFSETS[3], y);
	}

	private void updateSlotSelection() {
		// Nothing is drawn until an inventory copy exists and an item is selected.
		if (slotItems != null && selectedSlot != -1) {
			int bottomY = 300 - slotHeight;
			// Slide-out phase: the card moves right from -cardWidth by scrollSpeed each frame
			// until it reaches 0. For example, with a width of 100 and a speed of 10, that takes
			// ten frames.
			if (scrollPos < 0 && movingLeft) {
				layoutSlots(slotItems);
				slideOutItem(slotItems[selectedSlot].intValue());
				return;
			}
			// Slide-in phase: the card moves left until it is a full cardWidth off screen. On the
			// frame that ends it, nothing is drawn here and the flags below are cleared.
			if (scrollPos > -cardWidth && panelOpen) {
				layoutSlots(slotItems);
				slideInItem(slotItems[selectedSlot].intValue());
				return;
			}
			// Static phase: carousel, side arrows that light up while rotating in their direction,
			// the card at x 0, and the action list.
			if (!panelOpen) {
				layoutSlots(slotItems);
				if (animating && scrollLeft) {
					drawLeftArrowLit(Layout.SLOT_ARROW_WIDTHS[2] / 2, bottomY);
				} else {
					drawLeftArrow(Layout.SLOT_ARROW_WIDTHS[2] / 2, bottomY);
				}
				if (animating && scrollUp) {
					drawRightArrowLit(240 - Layout.SLOT_ARROW_WIDTHS[3] - Layout.SLOT_ARROW_WIDTHS[3] / 2, bottomY);
				} else {
					drawRightArrow(240 - Layout.SLOT_ARROW_WIDTHS[3] - Layout.SLOT_ARROW_WIDTHS[3] / 2, bottomY);
				}
				drawItemCardStatic(slotItems[selectedSlot].intValue());
				showSlotDetail();
			}
			// Reached only after a slide has finished. Clearing these shared flags stops both the
			// card animation and the bar animation.
			panelOpen = false;
			movingHome = false;
			movingLeft = false;
			movingRight = false;
		}
	}

	public final void startSlideOut() {
		// With zero energy, only the bar animation starts and the card and carousel do not move.
		if (slotData[0][2] > 0) {
			scrollPos = -cardWidth;
			// Speeds are tenths of the card width and fortieths of the slot height, raised to 1
			// when they round to 0. For example, slotHeight 40 gives animOffset 38 and animStep 1.
			scrollSpeed = cardWidth / 10;
			if (scrollSpeed == 0) {
				scrollSpeed = 1;
			}
			animOffset = slotHeight - 2;
			animStep = slotHeight / 40;
			if (animStep == 0) {
				animStep = 1;
			}
			animating = true;
			movingLeft = true;
			panelOpen = false;
		}
		// The bar moves in steps of a tenth of the slot height, at least 1, starting from the same
		// panelY the constructor sets.
		scrollStep = (slotHeight - 2) / 10;
		panelY = 300 - slotHeight - 14 - 44;
		if (scrollStep == 0) {
			scrollStep = 1;
		}
		movingRight = true;
		movingHome = false;
	}

	public final void startSlideIn() {
		if (slotData[0][2] > 0) {
			scrollPos = 0;
			scrollSpeed = cardWidth / 10;
			if (scrollSpeed == 0) {
				scrollSpeed = 1;
			}
			animOffset = 0;
			animStep = slotHeight / 40;
			if (animStep == 0) {
				animStep = 1;
			}
			animating = true;
			panelOpen = true;
			movingLeft = false;
		}
		scrollStep = (slotHeight - 2) / 10;
		// Unlike startSlideOut, the bar starts from y 236 and moves with movingHome.
		panelY = 236;
		if (scrollStep == 0) {
			scrollStep = 1;
		}
		movingHome = true;
		movingRight = false;
	}

	private void slideOutItem(int item) {
		drawItemCard(item, scrollPos += scrollSpeed, 300 - cardHeight - slotHeight - 15);
	}

	private void slideInItem(int item) {
		drawItemCard(item, scrollPos -= scrollSpeed, 300 - cardHeight - slotHeight - 15);
	}

	private void drawSelectedSlot() {
		drawItemCard(slotItems[selectedSlot], 0, 300 - cardHeight - slotHeight - 15);
	}

	private void drawItemCard(int item, int x, int y) {
		// Images depend on kind, and for kind 3 also on subtype 4, 12 or 11. Only kinds 0 to 4
		// choose images.
		int posX = x;
		int posY = y;
		Image topImage = null;
		Image iconImage = null;
		switch (ItemDef.all[item].kind) {
			case 0:
				iconImage = Game.images[52];
				topImage = Game.images[68];
				break;
			case 1:
				iconImage = Game.images[48];
				topImage = Game.images[66];
				break;
			case 2:
				iconImage = Game.images[51];
				topImage = Game.images[67];
				break;
			case 3:
				if (ItemDef.all[item].subtype == 4) {
					iconImage = Game.images[53];
				} else if (ItemDef.all[item].subtype == 12) {
					iconImage = Game.images[54];
				} else if (ItemDef.all[item].subtype == 11) {
					iconImage = Game.images[55];
				} else {
					iconImage = Game.images[50];
				}
				topImage = Game.images[65];
				break;
			case 4:
				iconImage = Game.images[49];
				topImage = Game.images[64];
				break;
		}
		Game.font.style = 1;
		int lineHeight = Game.font.lineHeight(0);
		canvas.setClip(posX, posY, cardWidth, cardHeight);
		canvas.drawImage(topImage, posX, posY);
		canvas.drawImage(iconImage, posX + (cardWidth / 2 - labelWidth / 2) - 1,
				posY + (cardHeight - labelHeight) / 7 + 1);
		Game.font.style = 0;
		Game.font.stringWidth(0, Game.texts[57 + ItemDef.all[item].category].toUpperCase());
		// The category label is drawn at the left of the top row and the item value in font 8 is
		// right-aligned on the same row.
		Game.font.drawString(canvas, 0, Game.texts[57 + ItemDef.all[item].category].toUpperCase(),
				posX + ((cardWidth - 2) / 2 - labelWidth / 2), posY + (cardHeight - labelHeight) / 7 + 1, 19);
		Game.font.stringWidth(0, new StringBuffer().append("").append(ItemDef.all[item].value).toString());
		Game.font.drawString(canvas, 8, new StringBuffer().append("").append(ItemDef.all[item].value).toString(),
				posX + (cardWidth / 2 - labelWidth / 2) - 2 + labelWidth - 1,
				posY + (cardHeight - labelHeight) / 7 + 1, 21);
		Game.font.stringWidth(0, Game.texts[ItemDef.all[item].nameId]);
		String label;
		// Names longer than 11 characters are cut to 11 and end with ".". For example, a
		// 13-character name keeps its first 11 characters plus the dot.
		if ((label = Game.texts[ItemDef.all[item].nameId]).length() > 1) {
			label = new StringBuffer()
					.append(Game.texts[ItemDef.all[item].nameId].substring(0,
							Game.texts[ItemDef.all[item].nameId].length() > 11 ? 11
									: Game.texts[ItemDef.all[item].nameId].length()))
					.append(Game.texts[ItemDef.all[item].nameId].length() > 11 ? "." : "").toString();
		}
		Game.font.drawString(canvas, 0, label, posX + cardWidth / 2,
				posY + cardHeight / 2 + lineHeight / 2, 41);
		Game.font.style = 1;
		// A due page turn moves to the next description page, wrapping to the first, and restarts
		// the timer. With only one page, the flag is just cleared.
		if (scrollDue) {
			if (wrappedName.length > 1) {
				labelIndex++;
				if (labelIndex > wrappedName.length - 1) {
					labelIndex = 0;
				}
				startTime = 0L;
			}
			scrollDue = false;
		}
		// loadItem must have filled wrappedName before the first card is drawn.
		Game.font.drawText(canvas, 4, wrappedName[labelIndex], posX + 5,
				posY + cardHeight / 2 + lineHeight + 1, cardWidth - 10 - 2, 19);
		Game.font.resetStyle();
	}

	private void drawItemCardStatic(int item) {
		drawItemCard(item, 0, 300 - cardHeight - slotHeight - 15);
	}

	/**
	 * Smaller version of drawItemCard's image choice, using the slot images and clipped to one
	 * slot. The icon is centred horizontally 3 pixels below the top.
	 */
	private void drawSlotPreview(int item, int x, int y) {
		Image topImage = null;
		Image iconImage = null;
		switch (ItemDef.all[item].kind) {
			case 0:
				iconImage = Game.images[60];
				topImage = Game.images[73];
				break;
			case 1:
				iconImage = Game.images[56];
				topImage = Game.images[71];
				break;
			case 2:
				iconImage = Game.images[59];
				topImage = Game.images[72];
				break;
			case 3:
				if (ItemDef.all[item].subtype == 4) {
					iconImage = Game.images[61];
				} else if (ItemDef.all[item].subtype == 12) {
					iconImage = Game.images[62];
				} else if (ItemDef.all[item].subtype == 11) {
					iconImage = Game.images[63];
				} else {
					iconImage = Game.images[58];
				}
				topImage = Game.images[70];
				break;
			case 4:
				iconImage = Game.images[57];
				topImage = Game.images[69];
				break;
		}
		canvas.setClip(x, y, slotWidth, slotHeight);
		canvas.drawImage(topImage, x, y);
		canvas.drawImage(iconImage, x + (slotWidth / 2 - iconWidth / 2), y + 3);
	}

	// lays the inventory out as a carousel along the bottom edge and animates its rotation
	private void layoutSlots(Integer[] slots) {
		// centerX is the spare width left after six slot positions. Positive space is shared as a
		// margin and gap of a sixth each. For example, slotWidth 36 leaves 24 and gives a gap of
		// 4. Negative space makes the gap negative with no margin.
		int centerX = 240 - 6 * slotWidth;
		int gap = 0;
		int margin = 0;
		int unusedX = 0;
		int firstSlot = 0;
		int unusedY = 0;
		int unusedW = 0;
		int unusedH = 0;
		int unusedDx = 0;
		int primaryY = 0;
		int secondaryY = 0;
		int unusedDy = 0;
		int unusedCount = 0;
		// firstSlot is the first position used: 1 for three to five or more than six items, 0 for
		// exactly six, and 2 for one or two items.
		if (slots.length >= 3 && slots.length != 6) {
			firstSlot = 1;
		} else if (slots.length <= 2) {
			firstSlot = 2;
		}
		if (slots.length == 1) {
			firstSlot = 2;
			scrollLeft = true;
			scrollUp = false;
		}
		int itemIndex;
		// itemIndex is the item drawn in slot 0, chosen so that the selected item lands at
		// position 2. For example, 5 items with selection 0 start at item 4. The last else runs
		// only for an empty array, which the loop then leaves undrawn.
		if (slots.length >= 3) {
			if ((itemIndex = selectedSlot - (2 - firstSlot)) < 0) {
				itemIndex += slots.length;
			}
		} else if (slots.length == 2) {
			itemIndex = selectedSlot;
		} else if (slots.length == 1) {
			itemIndex = selectedSlot;
		} else if ((itemIndex = selectedSlot - (1 - firstSlot)) < 0) {
			itemIndex += slots.length;
		}
		int fromX;
		int toX;
		int fromY;
		int toY;
		if (centerX == 0) {
			gap = 0;
		} else if (centerX > 0) {
			margin = gap = centerX / 6;
		} else if (centerX < 0) {
			gap = -(Math.abs(centerX) / 6);
		}
		// from and to are the coordinates of two neighbouring positions. Position 2 is the
		// highest, positions 1 and 3 are a quarter slot lower, and the outer positions are half a
		// slot lower, forming an arc.
		if (scrollUp) {
			if (slots.length == 2) {
				fromX = margin + (-1 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
				toX = margin + (0 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
			} else {
				fromX = margin + (0 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
				toX = margin + (-1 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
			}
			fromY = 300 - (slotHeight - slotHeight / 4) + 2;
			toY = 300 - (slotHeight - slotHeight / 2) + 2;
		} else {
			fromX = margin + (-1 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
			toX = margin + (0 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
			fromY = 300 - (slotHeight - slotHeight / 2) + 2;
			toY = 300 - (slotHeight - slotHeight / 4) + 2;
		}
		// The per-frame step divides the distance between neighbours by (slotHeight - 2) / 4, so
		// slotHeight must be at least 6. For example, slotHeight 42 and a 40-pixel spacing give a
		// divisor of 10 and dx 4.
		int dy = Math.abs(toY - fromY) / ((slotHeight - 2) / 4);
		int dx = (toX - fromX) / ((slotHeight - 2) / 4);
		if (scrollUp) {
			slideOffsetX -= dx;
			slideOffsetY += dy;
		} else {
			slideOffsetX += dx;
			slideOffsetY -= dy;
		}
		// Two items only swap vertically, so any horizontal shift is cancelled.
		if (slots.length == 2) {
			slideOffsetX = 0;
		}
		for (int slot = 0; slot < slots.length; slot++) {
			int x;
			int altX;
			if (scrollUp) {
				if (slots.length != 2) {
					x = margin + (slot + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
					altX = margin + (slot - 1 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
				} else {
					x = margin + (slot - 1 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
					altX = margin + (slot + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
				}
			} else {
				x = margin + (slot - 1 + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
				altX = margin + (slot + firstSlot) * (slotWidth + gap) + slotWidth / 2 * firstSlot;
			}
			// Drawing stops at the first null entry.
			if (slots[slot] == null) {
				return;
			}
			if (itemIndex >= slots.length) {
				itemIndex = 0;
			}
			// For each position, primaryY is where the slot rests after the turn and secondaryY is
			// where it starts from, depending on the rotation direction.
			switch (slot + firstSlot) {
				case 0:
					if (scrollUp) {
						primaryY = 300 - (slotHeight - slotHeight / 2) + 2;
						secondaryY = 300 - (slotHeight - slotHeight / 2) + 2;
					} else {
						secondaryY = 300 - (slotHeight - slotHeight / 2) + 2;
						primaryY = 300 - (slotHeight - slotHeight / 2) + 2;
					}
					break;
				case 1:
					if (scrollUp) {
						secondaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						primaryY = 300 - (slotHeight - slotHeight / 2) + 2;
					} else {
						primaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						secondaryY = 300 - (slotHeight - slotHeight / 2) + 2;
					}
					break;
				case 2:
					if (scrollUp) {
						secondaryY = 300 - slotHeight + 2;
						primaryY = 300 - (slotHeight - slotHeight / 4) + 2;
					} else {
						primaryY = 300 - slotHeight + 2;
						secondaryY = 300 - (slotHeight - slotHeight / 4) + 2;
					}
					break;
				case 3:
					if (scrollUp) {
						secondaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						primaryY = 300 - slotHeight + 2;
					} else {
						primaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						secondaryY = 300 - slotHeight + 2;
					}
					break;
				case 4:
					if (scrollUp) {
						if (slots.length < 6) {
							primaryY = 300 - (slotHeight - slotHeight / 4) + 2;
							secondaryY = 300 - (slotHeight - slotHeight / 2) + 2;
						} else {
							primaryY = 300 - (slotHeight - slotHeight / 4) + 2;
							secondaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						}
					} else if (slots.length < 6) {
						secondaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						primaryY = 300 - (slotHeight - slotHeight / 2) + 2;
					} else {
						secondaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						primaryY = 300 - (slotHeight - slotHeight / 4) + 2;
					}
					break;
				case 5:
					if (scrollUp) {
						if (slots.length < 6) {
							primaryY = 300 - (slotHeight - slotHeight / 2) + 2;
							secondaryY = 300 - (slotHeight - slotHeight / 2) + 2;
						} else {
							primaryY = 300 - (slotHeight - slotHeight / 4) + 2;
							secondaryY = 300 - (slotHeight - slotHeight / 2) + 2;
						}
					} else if (slots.length < 6) {
						secondaryY = 300 - (slotHeight - slotHeight / 2) + 2;
						primaryY = 300 - (slotHeight - slotHeight / 2) + 2;
					} else {
						secondaryY = 300 - (slotHeight - slotHeight / 4) + 2;
						primaryY = 300 - (slotHeight - slotHeight / 2) + 2;
					}
					break;
			}
			if (slots.length == 2) {
				altX = x;
			}
			// A single item never rotates. It sits half a slot right of its position with the
			// bounce added, and rotation is marked finished.
			if (slots.length == 1) {
				animating = false;
				int item = slots[itemIndex];
				int drawX = x + slotWidth / 2;
				int drawY = primaryY;
				int bounce;
				if (movingLeft && animOffset >= 0) {
					bounce = animOffset - animStep;
					animOffset = bounce;
				} else {
					if (panelOpen && animOffset < 300) {
						bounce = animOffset + animStep;
						animOffset = bounce;
					} else {
						bounce = 0;
					}
				}
				drawSlotPreview(item, drawX, drawY + bounce);
			} else if (scrollLeft && fromY + slideOffsetY > toY && slots.length != 1) {
				if (slot + firstSlot <= 2 && slot + firstSlot != 0) {
					drawSlotPreview(slots[itemIndex].intValue(), x + slideOffsetX, secondaryY + slideOffsetY);
					if (slots.length == 4 && slot + firstSlot == 1) {
						drawSlotPreview(slots[itemIndex].intValue(),
								x + slideOffsetX + slots.length * (slotWidth + gap),
								primaryY + slotHeight / 4 - slideOffsetY);
					}
					if (slots.length < 4 && slot + firstSlot == 1) {
						drawSlotPreview(slots[itemIndex].intValue(), x + slideOffsetX + slots.length * (slotWidth + gap),
								primaryY - slideOffsetY);
					}
				} else if (slot + firstSlot == 3 || slot + firstSlot == 5
						|| (slot + firstSlot == 4 && slots.length <= 5)) {
					drawSlotPreview(slots[itemIndex].intValue(), x + slideOffsetX, secondaryY - slideOffsetY);
				} else if (slot + firstSlot == 4 || slot + firstSlot == 0) {
					drawSlotPreview(slots[itemIndex].intValue(), x + slideOffsetX, primaryY);
				}
			} else if (scrollUp && fromY + slideOffsetY < toY && slots.length != 1) {
				if (slot + firstSlot <= 2) {
					drawSlotPreview(slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1].intValue(),
							x - slideOffsetX, secondaryY + slideOffsetY);
					if (slots.length == 4 && slot + firstSlot <= 1) {
						drawSlotPreview(slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1].intValue(),
								x - slideOffsetX + slots.length * (slotWidth + gap),
								primaryY + slotHeight / 4 - slideOffsetY);
					}
					if (slots.length < 4 && slot + firstSlot <= 1) {
						drawSlotPreview(slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1].intValue(),
								x - slideOffsetX + slots.length * (slotWidth + gap), primaryY - slideOffsetY);
					}
				} else if (slot + firstSlot == 3 || slot + firstSlot == 5 && slots.length == 6
						|| slot + firstSlot == 4 && slots.length <= 5) {
					drawSlotPreview(slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1].intValue(),
							x - slideOffsetX, secondaryY - slideOffsetY);
				} else if (slot + firstSlot == 4 || slot + firstSlot == 5 && slots.length <= 5) {
					drawSlotPreview(slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1].intValue(),
							x - slideOffsetX, primaryY);
				}
				if ((slot + firstSlot == 3 || slot + firstSlot == 5) && slots.length == 6) {
					drawSlotPreview(slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1].intValue(),
							x - slideOffsetX, secondaryY - slideOffsetY);
				}
			} else {
				// Once the motion has passed its target, every slot is drawn at its resting altX
				// and primaryY with the bounce, plus wrap-around copies for short lists, and
				// animating is cleared.
				if (scrollUp) {
					if (slot + firstSlot != 1 || slots.length > 4) {
						int item = slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1];
						int drawX = altX;
						int drawY = primaryY;
						int bounce;
						if (movingLeft && animOffset >= 0) {
							bounce = animOffset - animStep;
							animOffset = bounce;
						} else {
							if (panelOpen && animOffset < 300) {
								bounce = animOffset + animStep;
								animOffset = bounce;
							} else {
								bounce = 0;
							}
						}
						drawSlotPreview(item, drawX, drawY + bounce);
					}
					if (slots.length < 4 && slot + firstSlot <= 1 || slots.length == 6 && slot + firstSlot == 0) {
						int item = slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1];
						int drawX = altX + slots.length * (slotWidth + gap);
						int drawY = secondaryY;
						int bounce;
						if (movingLeft && animOffset >= 0) {
							bounce = animOffset - animStep;
							animOffset = bounce;
						} else {
							if (panelOpen && animOffset < 300) {
								bounce = animOffset + animStep;
								animOffset = bounce;
							} else {
								bounce = 0;
							}
						}
						drawSlotPreview(item, drawX, drawY + bounce);
					}
					if (slots.length == 4 && slot + firstSlot <= 1 || slots.length == 6 && slot + firstSlot == 0) {
						int item = slots[itemIndex - 1 < 0 ? slots.length - 1 : itemIndex - 1];
						int drawX = altX + slots.length * (slotWidth + gap);
						int drawY = secondaryY + slotHeight / 4;
						int bounce;
						if (movingLeft && animOffset >= 0) {
							bounce = animOffset - animStep;
							animOffset = bounce;
						} else {
							if (panelOpen && animOffset < 300) {
								bounce = animOffset + animStep;
								animOffset = bounce;
							} else {
								bounce = 0;
							}
						}
						drawSlotPreview(item, drawX, drawY + bounce);
					}
				} else if (slot + firstSlot == 5 && slots.length <= 5) {
					int item = slots[itemIndex];
					int drawX = altX - slots.length * (slotWidth + gap);
					int drawY = primaryY;
					int bounce;
					if (movingLeft && animOffset >= 0) {
						bounce = animOffset - animStep;
						animOffset = bounce;
					} else {
						if (panelOpen && animOffset < 300) {
							bounce = animOffset + animStep;
							animOffset = bounce;
						} else {
							bounce = 0;
						}
					}
					drawSlotPreview(item, drawX, drawY + bounce);
				} else {
					int item = slots[itemIndex];
					int drawX = altX;
					int drawY = primaryY;
					int bounce;
					if (movingLeft && animOffset >= 0) {
						bounce = animOffset - animStep;
						animOffset = bounce;
					} else {
						if (panelOpen && animOffset < 300) {
							bounce = animOffset + animStep;
							animOffset = bounce;
						} else {
							bounce = 0;
						}
					}
					drawSlotPreview(item, drawX, drawY + bounce);
				}
				animating = false;
			}
			itemIndex++;
		}
	}

	/**
	 * Starts a carousel turn to the left from a zero offset and restarts the description timer, so
	 * the new item's first page stays for two seconds.
	 */
	public final void useLeftLayout() {
		slideOffsetX = 0;
		slideOffsetY = 0;
		scrollLeft = true;
		scrollUp = false;
		animating = true;
		startTime = 0L;
	}

	public final void useRightLayout() {
		slideOffsetX = 0;
		slideOffsetY = 0;
		scrollUp = true;
		scrollLeft = false;
		animating = true;
		startTime = 0L;
	}

	public final void enableCursor() {
		cursorActive = true;
	}

	public final void disableCursor() {
		cursorActive = false;
	}

	private void drawModeIcon() {
		// Image 86 is a strip of four frames. Each case clips one frame at the bottom centre by
		// shifting the image left a whole number of frame widths, and adds the key image 89 to its
		// right.
		int iconWidthHalf = Game.imageWidths[86] / 4;
		int iconHeight = Game.imageHeights[86];
		switch (mode) {
			case 13:
				// Mode 13 shows frame 1 for stages 3 and 7, frame 3 for stages 2 and 14 unless
				// disabled, and otherwise frame 0 only while World.objects has no element equal to
				// 11.
				if (isTypeThree) {
					canvas.setClip(120 - iconWidthHalf / 2, 300 - iconHeight - (iconHeight / 2 - 7), iconWidthHalf,
							iconHeight);
					canvas.drawImage(Game.images[86], 120 - iconWidthHalf - iconWidthHalf / 2,
							300 - iconHeight - (iconHeight / 2 - 7));
					canvas.setClip(120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3), 300 - iconHeight - 8,
							Layout.KEY_WIDTHS[0], 14);
					canvas.drawImage(Game.images[89], 120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3),
							300 - iconHeight - 8);
					return;
				} else if (isTypeTwo) {
					if (!isDisabled) {
						canvas.setClip(120 - iconWidthHalf / 2, 300 - iconHeight - (iconHeight / 2 - 7), iconWidthHalf,
								iconHeight);
						canvas.drawImage(Game.images[86], 120 - iconWidthHalf / 2 - 3 * iconWidthHalf,
								300 - iconHeight - (iconHeight / 2 - 7));
						canvas.setClip(120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3), 300 - iconHeight - 8,
								Layout.KEY_WIDTHS[0], 14);
						canvas.drawImage(Game.images[89], 120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3),
								300 - iconHeight - 8);
						return;
					}
					break;
				} else if (World.objects.indexOf(11) == -1) {
					canvas.setClip(120 - iconWidthHalf / 2, 300 - iconHeight - (iconHeight / 2 - 7), iconWidthHalf,
							iconHeight);
					canvas.drawImage(Game.images[86], 120 - iconWidthHalf / 2,
							300 - iconHeight - (iconHeight / 2 - 7));
					canvas.setClip(120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3), 300 - iconHeight - 8,
							Layout.KEY_WIDTHS[0], 14);
					canvas.drawImage(Game.images[89], 120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3),
							300 - iconHeight - 8);
					return;
				} else {
					return;
				}
			case 14:
				// Mode 14 shows frame 2 only when the player is highlighted and not equipped.
				if (isEquipped || !isHighlighted) {
					break;
				} else {
					canvas.setClip(120 - iconWidthHalf / 2, 300 - iconHeight - (iconHeight / 2 - 7), iconWidthHalf,
							iconHeight);
					canvas.drawImage(Game.images[86], 120 - iconWidthHalf / 2 - 2 * iconWidthHalf,
							300 - iconHeight - (iconHeight / 2 - 7));
					canvas.setClip(120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3), 300 - iconHeight - 8,
							Layout.KEY_WIDTHS[0], 14);
					canvas.drawImage(Game.images[89], 120 + iconWidthHalf / 2 - 2 * (Layout.KEY_WIDTHS[0] / 3),
							300 - iconHeight - 8);
					return;
				}
			default:
				return;
		}
	}

	private void drawBottomBarTabs() {
		int tabLeft = 240 - (Layout.SOFTKEY_WIDTHS[0] + 72);
		switch (mode) {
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
				// The left softkey background appears when energy and inventory are both non-zero,
				// a sub-list is open, or the mode is not 15. It is left out in mode 13 while
				// canUse is true.
				if ((slotData[0][2] > 0 && slotData[0][6] > 0 || pickState == 3 || mode != 15) && (mode != 13 || !canUse)) {
					canvas.setClip(0, 280, 72, 20);
					canvas.setColor(0);
					canvas.fillRect(0, 280, 72, 20);
					canvas.setClip(72, 280, Layout.SOFTKEY_WIDTHS[1], 20);
					canvas.drawImage(Game.images[41], 72 - Layout.SOFTKEY_OFFSETS[1], 280);
					canvas.setClip(4, 280, Layout.SOFTKEY_WIDTHS[3], 20);
					canvas.drawImage(Game.images[41], 0 - Layout.SOFTKEY_OFFSETS[3] + 4, 280);
				}
				// The right softkey background is left out in modes 22 and 17, and in mode 29
				// unless Game.menuMode is 2.
				if (mode != 22 && mode != 17 && (mode != 29 || Game.menuMode == 2)) {
					canvas.setClip(tabLeft, 280, Layout.SOFTKEY_WIDTHS[0], 20);
					canvas.drawImage(Game.images[41], tabLeft - Layout.SOFTKEY_OFFSETS[0], 280);
					canvas.setClip(tabLeft + Layout.SOFTKEY_WIDTHS[0], 280, 72, 20);
					canvas.setColor(0);
					canvas.fillRect(tabLeft + Layout.SOFTKEY_WIDTHS[0], 280, 72, 20);
					canvas.setClip(tabLeft + Layout.SOFTKEY_WIDTHS[0] + 72 - (Layout.SOFTKEY_WIDTHS[6] + 4), 280,
							Layout.SOFTKEY_WIDTHS[6], 20);
					canvas.drawImage(Game.images[41],
							tabLeft - Layout.SOFTKEY_OFFSETS[6] + Layout.SOFTKEY_WIDTHS[0] + 72
									- (Layout.SOFTKEY_WIDTHS[6] + 4), 280);
					break;
				} else {
					break;
				}
		}
		canvas.setClip(0, 0, 240, 300);
		Game.font.style = 1;
		switch (mode) {
			case 1:
			case 27:
				// Each entry takes four elements, so listIndex + 4 < size means another entry
				// follows and the right label changes to text 16. entries must be loaded in modes
				// 1 and 27.
				if (listIndex + 4 < entries.size() && entries.size() != 3) {
					Game.font.drawString(canvas, 2, Game.texts[15], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
					Game.font.drawString(canvas, 2, Game.texts[16], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
					break;
				} else {
					Game.font.drawString(canvas, 2, Game.texts[15], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
					Game.font.drawString(canvas, 2, Game.texts[14], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
					break;
				}
			case 2:
				Game.font.drawString(canvas, 2, Game.texts[15], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[8], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 4:
				Game.font.drawString(canvas, 2, Game.texts[20], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[10], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 7:
				Game.font.drawString(canvas, 2, Game.texts[10], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[13], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 8:
			case 11:
			case 12:
				Game.font.drawString(canvas, 2, Game.texts[9], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[5], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 9:
				Game.font.drawString(canvas, 2, Game.texts[9], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[5], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 10:
				Game.font.drawString(canvas, 2, Game.texts[9], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[5], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 13:
				// In mode 13, the left label appears only when canUse is false. The right label is
				// text 17 for stages 2 and 14 and text 18 otherwise.
				if (isTypeThree) {
					if (!canUse) {
						Game.font.drawString(canvas, 2, Game.texts[9], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
					}
					Game.font.drawString(canvas, 2, Game.texts[18], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
					break;
				} else if (isTypeTwo) {
					if (!canUse) {
						Game.font.drawString(canvas, 2, Game.texts[9], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
					}
					Game.font.drawString(canvas, 2, Game.texts[17], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
					break;
				} else {
					if (!canUse) {
						Game.font.drawString(canvas, 2, Game.texts[9], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
					}
					Game.font.drawString(canvas, 2, Game.texts[18], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
					break;
				}
			case 14:
				Game.font.drawString(canvas, 2, Game.texts[19], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[17], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 15:
				// The left label in mode 15 follows the same rule as its background: text 6 in a
				// sub-list, text 12 when energy and inventory are both non-zero, and no label
				// otherwise.
				if (pickState == 3) {
					Game.font.drawString(canvas, 2, Game.texts[6], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				} else if (slotData[0][2] != 0 && slotData[0][6] != 0) {
					Game.font.drawString(canvas, 2, Game.texts[12], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				}
				Game.font.drawString(canvas, 2, Game.texts[13], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 16:
				Game.font.drawString(canvas, 2, Game.texts[6], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[13], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 17:
				Game.font.drawString(canvas, 2, Game.texts[6], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				break;
			case 18:
				Game.font.drawString(canvas, 2, Game.texts[10], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[16], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 20:
			case 23:
				String empty = "";
				String sign;
				// The suffix is "-" when optionLevel is 3 and "+" otherwise.
				if (Game.optionLevel == 3) {
					sign = new StringBuffer().append(empty).append("-").toString();
				} else {
					sign = new StringBuffer().append(empty).append("+").toString();
				}
				Game.font.drawString(canvas, 2, new StringBuffer().append(Game.texts[22]).append(sign).toString(),
						0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[8], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 22:
				Game.font.drawString(canvas, 2, Game.texts[6], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				break;
			case 24:
				Game.font.drawString(canvas, 2, Game.texts[9], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[5], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 25:
				Game.font.drawString(canvas, 2, Game.texts[6], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				Game.font.drawString(canvas, 2, Game.texts[5], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				break;
			case 29:
				if (Game.menuMode == 2) {
					Game.font.drawString(canvas, 2, Game.texts[21], 240 - Layout.SOFTKEY_WIDTHS[6] - 8, 290, 37);
				}
				Game.font.drawString(canvas, 2, Game.texts[10], 0 + Layout.SOFTKEY_WIDTHS[3] + 8, 290, 35);
				break;
		}
		Game.font.resetStyle();
	}

	private void drawNotice() {
		Game.font.style = 2;
		// The box is sized to text 473 wrapped at 216 pixels, plus a 2-pixel margin, and its
		// bottom sits 8 pixels above y 260.
		int boxH = Game.font.textHeight(5, Game.texts[473], 216) + 2;
		int boxW = Game.font.textWidth(5, Game.texts[473], 216) + 2;
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(0);
		canvas.fillRect(115 - boxW / 2, 260 - boxH - 8, 8 + boxW, 8 + boxH);
		canvas.setColor(16777215);
		canvas.drawRect(115 - boxW / 2, 260 - boxH - 8, 8 + boxW - 1, 8 + boxH - 1);
		Game.font.drawText(canvas, 5, Game.texts[473], 120, 260 - (8 + boxH) / 2, boxW, 40);
		Game.font.resetStyle();
	}

	private void drawMessageBox() {
		// The message is centred 150 pixels down, plus half the player's frame height.
		int centerY = 150 + slotData[0][10] / 2;
		Game.font.style = 2;
		canvas.setClip(0, 0, 240, 300);
		int textH = Game.font.textHeight(5, Game.texts[472], 216);
		int textW = Game.font.textWidth(5, Game.texts[472], 216);
		canvas.setColor(0);
		canvas.fillRect(120 - textW / 2 - 4, centerY - textH / 2 - 4, 8 + textW, 8 + textH);
		canvas.setColor(16777215);
		canvas.drawRect(120 - textW / 2 - 4, centerY - textH / 2 - 4, 8 + textW - 1, 8 + textH - 1);
		Game.font.drawText(canvas, 5, Game.texts[472], 120, centerY, textW, 160);
		Game.font.resetStyle();
	}

	private void drawTitleBox() {
		Game.font.style = 2;
		// Centres text titleIndex on the screen in a box that fits the text wrapped at 216 pixels,
		// with a 4-pixel border.
		int textH = Game.font.textHeight(5, Game.texts[titleIndex], 216);
		int textW = Game.font.textWidth(5, Game.texts[titleIndex], 216);
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(0);
		canvas.fillRect(120 - textW / 2 - 4, 150 - textH / 2 - 4, 8 + textW, 8 + textH);
		canvas.setColor(16777215);
		canvas.drawRect(120 - textW / 2 - 4, 150 - textH / 2 - 4, 8 + textW - 1, 8 + textH - 1);
		Game.font.drawText(canvas, 5, Game.texts[titleIndex], 120, 150, textW, 160);
		Game.font.resetStyle();
	}

	private void drawHintBox() {
		Game.font.style = 2;
		int textH = Game.font.textHeight(5, Game.texts[527], 216);
		int textW = Game.font.textWidth(5, Game.texts[527], 216);
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(0);
		canvas.fillRect(120 - textW / 2 - 4, 240 - textH / 2 - 4, 8 + textW, 8 + textH);
		canvas.setColor(16777215);
		canvas.drawRect(120 - textW / 2 - 4, 240 - textH / 2 - 4, 8 + textW - 1, 8 + textH - 1);
		Game.font.style = 2;
		Game.font.drawText(canvas, 5, Game.texts[527], 120, 240, textW, 160);
		Game.font.resetStyle();
	}

	private void drawSmallBox() {
		Game.font.style = 2;
		// Text wrapped at 108 pixels sits in a box whose left edge is fixed at 116, so it stays on
		// the right half of the screen.
		int textH = Game.font.textHeight(5, Game.texts[titleIndex], 108);
		int textW = Game.font.textWidth(5, Game.texts[titleIndex], 108);
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(0);
		canvas.fillRect(116, 150 - textH / 2 - 4, 8 + textW, 8 + textH);
		canvas.setColor(16777215);
		canvas.drawRect(116, 150 - textH / 2 - 4, 8 + textW - 1, 8 + textH - 1);
		Game.font.drawText(canvas, 5, Game.texts[titleIndex], 120 + textW / 2, 150 - textH / 2, textW, 144);
		Game.font.resetStyle();
	}

	/**
	 * Draws a 30-pixel band across the middle of the screen with the text centred on it. canvas
	 * must be set by an earlier paint.
	 */
	public final void drawDialog(String text) {
		canvas.setClip(0, 135, 240, 30);
		canvas.setColor(3421236);
		canvas.fillRect(0, 135, 240, 30);
		canvas.setColor(0);
		canvas.fillRect(0, 142, 240, 15);
		Game.font.style = 2;
		Game.font.drawString(canvas, 5, text, 120, 150, 40);
		Game.font.resetStyle();
	}

	public final void setMode(int newMode, int newSubMode) {
		mode = newMode;
		subMode = newSubMode;
	}

	/**
	 * source holds triples of text id, label id and side. Each wrapped line of a text becomes four
	 * elements: image index (or -1), label id, line text and side. For example, {t, 286, 1}
	 * wrapped to two lines adds 78, 286, line, 1 twice.
	 */
	public final void loadEntries(int[] source) {
		entries = new Vector();
		listIndex = 0;
		for (int i = 0; i < source.length; i += 3) {
			String[] lines = Game.font.wrap(7, Game.texts[source[i]].toUpperCase(), 200, 3);
			for (int j = 0; j < lines.length; j++) {
				switch (source[i + 1]) {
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
				entries.addElement(new Integer(source[i + 1]));
				entries.addElement(lines[j]);
				entries.addElement(new Integer(source[i + 2]));
			}
		}
		// Clearing listIdle lets paint draw the entries in modes 1 and 27.
		listIdle = false;
	}

	/**
	 * entries must have been created by loadEntries first.
	 */
	public final void clearEntries() {
		entries.removeAllElements();
		entries.trimToSize();
		listIndex = 0;
		listIdle = true;
	}

	public final void advanceEntry() {
		// Moves to the next four-element entry. Past the last one, the list wraps to 0 and becomes
		// idle, which hides it.
		listIndex += 4;
		if (listIndex >= entries.size()) {
			listIndex = 0;
			listIdle = true;
		}
	}

	public final void markIdle() {
		listIdle = true;
	}

	private void drawListEntry() {
		int unusedA = 0;
		// The box bottom is fixed at y 268, so its top is 268 minus popupHeight.
		int rowY = 268 - popupHeight;
		int textH;
		int iconH = (textH = Game.font.lineHeight(7)) + 2;
		int labelW = Game.font.stringWidth(7,
				Game.texts[((Integer) entries.elementAt(listIndex + 1)).intValue()].toUpperCase()) + 12;
		canvas.setColor(0);
		canvas.setClip(6, rowY, popupWidth, popupHeight);
		canvas.fillRect(6, rowY, popupWidth, popupHeight);
		canvas.setColor(3421236);
		canvas.setClip(8, rowY + 2, popupWidth - 4, popupHeight - 4);
		canvas.fillRect(8, rowY + 2, popupWidth - 4, popupHeight - 4);
		// The line is placed so that three lines of text would be centred in the box.
		Game.font.drawText(canvas, 7, ((String) entries.elementAt(listIndex + 2)).toUpperCase(), 18,
				rowY + (popupHeight / 2 - 3 * textH / 2), 200, 19);
		// Side 0 puts the label tab on the left, with a right triangle after it that narrows one
		// pixel per column. Any other side mirrors this to the right edge.
		if (((Integer) entries.elementAt(listIndex + 3)).intValue() == 0) {
			canvas.setClip(6, rowY, labelW, iconH);
			canvas.setColor(0);
			canvas.fillRect(6, rowY, labelW, iconH);
			int rightX = 6 + labelW;
			canvas.setClip(rightX, rowY, iconH, iconH);
			for (int k = iconH; k > 0; k--) {
				canvas.fillRect(rightX + (iconH - k), rowY, 1, k);
			}
			int leftX = rightX - labelW;
			Game.font.drawString(canvas, 7, Game.texts[((Integer) entries.elementAt(listIndex + 1)).intValue()]
					.toUpperCase(), leftX + 6, rowY + iconH / 2, 35);
			// Label ids that loadEntries mapped to an image show that image just above the tab. A
			// value of -1 shows nothing.
			if (((Integer) entries.elementAt(listIndex)).intValue() != -1) {
				int iconY = rowY - arrowHeight;
				canvas.setClip(leftX, iconY, arrowWidth, arrowHeight);
				canvas.drawImage(Game.images[((Integer) entries.elementAt(listIndex)).intValue()], leftX, iconY);
			}
		} else {
			int rightX = 6 + popupWidth;
			canvas.setClip(rightX - labelW, rowY, labelW, iconH);
			canvas.setColor(0);
			canvas.fillRect(rightX - labelW, rowY, labelW, iconH);
			int leftX = rightX - labelW;
			canvas.setClip(leftX - iconH, rowY, iconH, iconH);
			for (int k = iconH; k > 0; k--) {
				canvas.fillRect(leftX - (iconH - k), rowY, 1, k);
			}
			int rightEdge = leftX + labelW;
			Game.font.drawString(canvas, 7, Game.texts[((Integer) entries.elementAt(listIndex + 1)).intValue()]
					.toUpperCase(), rightEdge - 6, rowY + iconH / 2, 37);
			int arrowX = rightEdge - arrowWidth;
			if (((Integer) entries.elementAt(listIndex)).intValue() != -1) {
				int arrowY = rowY - arrowHeight;
				canvas.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
				canvas.drawImage(Game.images[((Integer) entries.elementAt(listIndex)).intValue()], arrowX, arrowY);
			}
		}
	}

	private void drawMenuList() {
		Game.font.style = 1;
		Game.font.stringWidth(4, Game.texts[536].toUpperCase());
		int lineH = Game.font.lineHeight(7);
		Game.font.stringWidth(4, "0000000");
		int unusedA = 0;
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(15659277);
		canvas.fillRect(0, 0, 240, 300);
		canvas.setColor(16777215);
		canvas.fillRect(0, 0, 240, 12);
		canvas.setColor(0);
		canvas.drawLine(0, 12, 240, 12);
		Game.font.drawString(canvas, 4, Game.texts[536].toUpperCase(), 120, 6, 41);
		canvas.setColor(0);
		// The loops draw solid triangles one row pair at a time: one pointing left at x 27 and one
		// pointing right at x 205, both around the tab box's centre.
		for (int i = 0; i < 8; i++) {
			canvas.fillRect(27 + i, 27 + (3 * lineH / 2 - 8) + 8 - i, 8 - i + 1, 1);
			canvas.fillRect(27 + i, 27 + (3 * lineH / 2 - 8) + 8 + i, 8 - i + 1, 1);
		}
		canvas.setColor(0);
		for (int i = 0; i < 8; i++) {
			canvas.fillRect(205, 27 + (3 * lineH / 2 - 8) + 8 - i, 8 - i + 1, 1);
			canvas.fillRect(205, 27 + (3 * lineH / 2 - 8) + 8 + i, 8 - i + 1, 1);
		}
		canvas.setColor(0);
		canvas.setFont(Painter.defaultFont);
		canvas.drawRect(40, 27, 160, 3 * lineH);
		Game.font.drawText(canvas, 7, Game.texts[537 + tabIndex], 120, 27 + 3 * lineH / 2, 155, 160);
		int listY = 27 + (15 + 3 * lineH);
		canvas.setColor(0);
		canvas.drawRect(39, listY - 1, 161, 17 * lineH + 1);
		// An upward triangle at the top right appears once the page index is above 0. A downward
		// one near the bottom appears while more pages follow.
		if (textIndex > 0) {
			canvas.setColor(0);
			for (int i = 0; i < 8; i++) {
				canvas.fillRect(213 + i, listY + 8 + i, 1, 8 - i + 1);
				canvas.fillRect(213 - i, listY + 8 + i, 1, 8 - i + 1);
			}
		}
		// textLines must be loaded by loadTextList before this page is drawn.
		Game.font.drawText(canvas, 7, textLines[textIndex], 42, listY + lineH / 2, 155, 19);
		int arrowY = listY + (17 * lineH - 8);
		if (textLines.length > 1 && textIndex < textLines.length - 1) {
			canvas.setColor(0);
			canvas.setClip(0, 0, 240, 300);
			for (int i = 0; i < 8; i++) {
				canvas.fillRect(213 + i, arrowY, 1, 8 - i + 1);
				canvas.fillRect(213 - i, arrowY, 1, 8 - i + 1);
			}
		}
	}

	/**
	 * Mode 27 page: a black screen with a centred title and the current list entry.
	 */
	private void drawTitleScreen() {
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(0);
		canvas.fillRect(0, 0, 240, 300);
		Game.font.style = 1;
		Game.font.drawString(canvas, 7, Game.texts[535], 120, 150, 41);
		Game.font.resetStyle();
		drawListEntry();
	}

	/**
	 * Two tabs, 0 and 1, wrap in both directions. The header shows text 537 + tabIndex and the
	 * body loads text 539 + tabIndex.
	 */
	public final void prevTab() {
		tabIndex--;
		if (tabIndex < 0) {
			tabIndex = 1;
		}
		loadTextList(539 + tabIndex);
	}

	public final void nextTab() {
		tabIndex++;
		if (tabIndex > 1) {
			tabIndex = 0;
		}
		loadTextList(539 + tabIndex);
	}

	/**
	 * Moves one page back and clamps at the first. Only lists with more than one page react.
	 */
	public final void scrollTextUp() {
		if (textLines.length > 1) {
			textIndex--;
			if (textIndex < 0) {
				textIndex = 0;
			}
		}
	}

	/**
	 * Moves one page forward and clamps at the last.
	 */
	public final void scrollTextDown() {
		if (textLines.length > 1) {
			textIndex++;
			if (textIndex > textLines.length - 1) {
				textIndex = textLines.length - 1;
			}
		}
	}

	public final void loadTextList(int titleId) {
		textIndex = 0;
		Game.font.style = 1;
		// Wraps the text to a 150-pixel width and starts again at the first page.
		textLines = Game.font.wrap(7, Game.texts[titleId], 150, 16);
		Game.font.resetStyle();
	}

	/**
	 * Leaves textLines null, so loadTextList must run again before the page or the scroll methods
	 * are used.
	 */
	public final void clearTextList() {
		textIndex = 0;
		tabIndex = 0;
		textLines = null;
	}

	private void drawMessageScreen() {
		canvas.setClip(0, 0, 240, 300);
		canvas.setColor(0);
		canvas.fillRect(0, 0, 240, 300);
		Game.font.style = 1;
		// The fixed text 566 and Game.infoText are joined with "|" and drawn together, centred in
		// a 228-pixel width.
		Game.font.drawText(canvas, 5,
				new StringBuffer().append(Game.texts[566].toUpperCase()).append("|").append(Game.infoText.toUpperCase())
						.toString(),
				120, 150, 228, 40);
		Game.font.resetStyle();
	}
}
