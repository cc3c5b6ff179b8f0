/*
 * Draws the in-game HUD and overlay menus on a 128x160 canvas: the player status bar, per-unit
 * tooltips, option lists with a sub list, item cards and slots, text boxes, the soft-key bar and a
 * scrolling info panel. Callers push data in through loadPlayer and loadUnits, which copy stats
 * into table rows (row 0 is the player, rows 1 and up are units). setState picks the screen, and
 * paint reads all of this each frame. The option tables are static arrays filled by start,
 * setOptionTable and setMode, and nextCursor and nextSelection move their cursors from the key
 * state. allocateRows must run before loadPlayer, loadUnits or paint, since it creates table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Implements GameConstants, which is where the unqualified indexesN, indexesO, indexesP, indexesQ,
 * indexesR and defaultOrder tables used below come from, since this class declares none of them.
 */
public final class GameMenu implements GameConstants {

	private GraphicsWrapper canvas;

	/**
	 * Parallel option tables: values and valueOffsets hold the main list's option codes and the
	 * helpTexts indexes of their labels, altValues and altOffsets the sub list, and itemValues and
	 * itemOffsets the item action list. They are static, so every instance shares them and the
	 * static setters can write them.
	 */
	private static int[] values = null;
	private static int[] altValues = null;
	private static int[] valueOffsets = null;
	private static int[] altOffsets = null;
	private static int[] itemValues = null;
	private static int[] itemOffsets = null;

	/**
	 * Top-left corner of the option list being drawn. paint sets it back to (6, 20) on each dialog
	 * frame because the screen 7 branch moves it above the item card.
	 */
	private int menuX = 6;
	private int menuY = 20;
	private int rowHeight = 0;
	/**
	 * cursorIndex indexes values or itemValues, and altIndex indexes altValues. selectedIndex is 3
	 * while the sub list is open, 0 after it closes and -1 after reset, and paint compares it with
	 * lastSelection to decide whether to redraw the soft-key bar.
	 */
	private int cursorIndex = 0;
	private int altIndex = 0;
	private int selectedIndex = -1;
	/**
	 * True while the sub list is open; nextCursor then passes it as the disabled flag, so the main
	 * cursor stays put while the sub list takes input.
	 */
	private boolean useAlt = false;

	public boolean showDialog = false;
	/**
	 * Copy of the player's bag made by loadPlayer, with pickIndex set to the bag's current index;
	 * both feed the item card and the slot row.
	 */
	private Integer[] itemIds;
	private int pickIndex = -1;
	/**
	 * Gates drawing of the item card and action list on screens 7, 8 and 9; toggled only by
	 * activate and deactivate.
	 */
	private boolean active = false;

	// health, attackCount, jumps, level, maxLevel, bag size, screenX, screenY,
	// width, height, energy, unit energy, direction, kind
	private int[][] table;
	public boolean flagB = false;

	/**
	 * Screen number that chooses which branches of paint run and which soft-key labels appear.
	 */
	private int screenId = 0;
	/**
	 * Running totals bumped on each loadTextItems(Integer[]) call; reset to 0 in scrollDelta's
	 * case when the bag holds two items.
	 */
	private int scrollDelta = 0;
	private int scrollY = 0;
	private boolean flagE = false;
	private boolean flagF = false;
	private boolean done = false;
	private int offsetK = 0;
	private int itemWidth = 0;
	private int columnX = 0;
	/**
	 * Card and slot geometry in pixels, set once by initLayout and read by drawCard, drawSlot,
	 * loadTextItems and paint.
	 */
	private int cardWidth = 0;
	private int padding = 0;
	private int cardHeight = 0;
	private int boxHeight = 0;
	private int rowHeightExtra = 0;
	/**
	 * Flat list of four elements per wrapped line: a -1 marker, an infoTexts id for the tab name,
	 * the line text, and a side flag. entryIndex points at the first element of the group being
	 * shown.
	 */
	private Vector entries;
	private int entryIndex = 0;
	/**
	 * True when no info text is queued; paint draws the info panel on screen 1 only while this is
	 * false.
	 */
	private boolean idle = true;
	/**
	 * Size of the info panel, fixed at 122x60 by the constructor.
	 */
	private int panelWidth = 0;
	private int panelHeight = 0;
	/**
	 * Frame colour of the option list, chosen per item category on screen 7 and reset to 255 on
	 * dialog frames.
	 */
	private int color = 255;
	private int textWidth = 0;
	private boolean showOptions = false;
	private int pendingX = 0;
	private int pendingY = 0;
	/**
	 * Copied from the player by loadPlayer and read only when choosing soft-key labels and hints.
	 */
	private boolean isLastStage = false;
	private boolean hasPending = false;
	/**
	 * Width of the coloured strip left of each option row; start sets it to 5 and the screen 7
	 * branch to 2.
	 */
	private int labelWidth = 0;
	private static boolean flagShown = false;
	private static boolean flagFirst = false;
	/**
	 * Bottom of the HUD text, computed in paint; drawTooltip skips tooltips whose top is not below
	 * it, so they never cover the status bar.
	 */
	private int lastY = 0;
	private int textKey;
	/**
	 * While scrolling is true, scrollAmount is added to the level number shown in the HUD.
	 */
	private int scrollAmount = 0;
	private boolean scrolling = false;
	/**
	 * Frame counter cycling 0..7; drawGauge switches the fill colour between its two halves to
	 * make it blink.
	 */
	private int frame = 0;
	private boolean flagO = false;
	private boolean flagP = false;
	private boolean flagQ = true;
	/**
	 * Offscreen 128x8 soft-key bar. bufferPainter holds the real Graphics while canvas draws into
	 * buffer, dirty forces a redraw, and lastScreen and lastSelection detect changes between
	 * frames.
	 */
	private Image buffer = null;
	private GraphicsWrapper bufferPainter;
	private boolean dirty = true;
	private int lastScreen = 0;
	private int lastSelection = -1;

	/**
	 * Sets the fixed layout sizes and the 122x60 info panel; bufferPainter wraps no Graphics until
	 * paint stores the real one in it.
	 */
	public GameMenu() {
		initLayout();
		panelWidth = 61 * 2;
		panelHeight = 30 * 2;
		bufferPainter = new GraphicsWrapper(null);
	}

	/**
	 * Until clearScroll is called, paint shows table[0][3] + delta, clamped at 0, instead of the
	 * raw level.
	 */
	public final void setScrollOffset(int delta) {
		scrollAmount = delta;
		scrolling = true;
	}

	public final void clearScroll() {
		scrolling = false;
	}

	/**
	 * Row 0 is the player and rows 1..r are units, each with the 14 columns listed above.
	 * loadUnits writes units.length rows after row 0, so r must be at least that count.
	 */
	public final void allocateRows(int r) {
		table = new int[r + 1][14];
	}

	/**
	 * Draws one frame in layers: unit tooltips (screen 16), the level and status bar,
	 * screen-specific boxes, prompts and option lists, the item card, the info panel, and finally
	 * the cached soft-key bar with its hints. It keeps the canvas in this.canvas, so drawGauge and
	 * the private helpers draw on the Graphics of the latest call.
	 */
	public final void paint(GraphicsWrapper canvas) {
		// Counts 1..7 and then wraps to 0 on the eighth frame.
		frame++;
		if (frame == 8) {
			frame = 0;
		}
		this.canvas = canvas;

		this.canvas.setClip(0, 0, 128, 160);
		// Skips units with no health or lying more than their own width or height outside the
		// screen; the player (row 0) is drawn last so its tooltip sits on top.
		if (screenId == 16) {
			for (int idx = 1; idx < table.length; ++idx) {
				if (table[idx][0] <= 0
						|| table[idx][6] <= -table[idx][8]
						|| table[idx][6] >= 128 + table[idx][8]
						|| table[idx][7] <= -table[idx][9]
						|| table[idx][7] >= 160 + table[idx][9]) {
					continue;
				}
				drawTooltip(table[idx][6], table[idx][7], table[idx][8],
						table[idx][9], table[idx][0], table[idx][10],
						table[idx][3], table[idx][4], table[idx][12], idx);
			}
			drawTooltip(table[0][6], table[0][7], table[0][8], table[0][9],
					table[0][0], table[0][10], table[0][3], table[0][4],
					table[0][12], 0);
		}
		// Example: level 2 with scrollAmount -5 gives -3, which is clamped to 0.
		int level = table[0][3];
		if (scrolling) {
			level += scrollAmount;
			if (level < 0) {
				level = 0;
			}
		}
		// The label is right-aligned at the left edge of a two-digit field, and the level number
		// is right-aligned at x 128, so together they fill the top-right corner.
		GameCanvas.textRenderer.drawText(this.canvas, 0, GameCanvas.helpTexts[76], 128 - GameCanvas.textRenderer.getTextWidth(0, "00"), 2,
				21);
		GameCanvas.textRenderer.drawText(this.canvas, 0, level + "", 
				128, 2,
				21);
		int charHeight = GameCanvas.textRenderer.getCharHeight(0);
		int clipHeight = GameCanvas.textRenderer.getCharHeight(0);
		// Tooltips must start below this y, one character height plus 16 pixels, to keep clear of
		// the status lines.
		lastY = charHeight + 16;
		this.canvas.setClip(2, 2 + clipHeight / 2, 26, 12);
		GameCanvas.textRenderer.drawText(this.canvas, 0, GameCanvas.helpTexts[50], 2, 2, 19);
		int statusX = 2 + GameCanvas.textRenderer.getTextWidth(0, GameCanvas.helpTexts[50]);
		// Example: health 250 gives 250*100/500 = 50 percent, then 50*100*25/10000 = 12 pixels of
		// the 25-pixel bar; health 500 fills all 25.
		int fillWidth = percentOf(table[0][0], 500, 25);
		this.canvas.setClip(statusX, 2, 25, 13);
		this.canvas.setColor(0);
		this.canvas.fillRect(statusX, 2, 25, 13);
		this.canvas.setColor(13421772);
		this.canvas.fillRect(statusX, 2, fillWidth - 1, 12);
		this.canvas.setColor(0);
		this.canvas.drawRect(statusX, 2, 25, 13);
		this.canvas.setColor(16777215);
		this.canvas.drawRect(statusX + 1, 3, 22, 10);
		this.canvas.setColor(0);
		this.canvas.drawRect(statusX + 2, 4, 20, 8);
		// Clip to the row under the bar, where attackCount/jumps is drawn right-aligned at the
		// bar's right edge.
		this.canvas.setClip(statusX,
				charHeight + 17,
				25, charHeight);
		GameCanvas.textRenderer.drawText(this.canvas, 0, table[0][1]
				+ "" + "/" + table[0][2] + "",
				statusX + 25, 16, 21);
		if (screenId == 12) {
			drawPrompt();
		}
		if (screenId == 19) {
			drawBox();
		}
		if (screenId == 8 || screenId == 18 || screenId == 9) {
			if (screenId == 18) {
				drawBox();
			} else {
				GameCanvas.textRenderer.setSpacing(0);
				// Item text box for screens 8 and 9, with width capped at 58 and 8 extra pixels of
				// height when languageIndex is 5. It is anchored at x 66 on the right half and
				// centred vertically on y 80.
				int boxWidth = GameCanvas.textRenderer.getMaxLineWidth(0, GameCanvas.helpTexts[textKey - 53],
						58);
				int extraHeight = GameCanvas.languageIndex == 5 ? 8 : 0;
				int boxHeight = GameCanvas.textRenderer.getTextHeight(0,
						GameCanvas.helpTexts[textKey - 53], boxWidth) + extraHeight;
				canvas.setClip(0, 0, 128, 160);
				canvas.setColor(0);
				canvas.fillRect(66,
						80 - boxHeight / 2 - 4,
						boxWidth + 8, boxHeight + 8);
				canvas.setColor(16777215);
				canvas.drawRect(66,
						80 - boxHeight / 2 - 4,
						boxWidth + 8 - 1, boxHeight + 8 - 1);
				GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.helpTexts[textKey - 53],
						70 + boxWidth / 2,
						80 - boxHeight / 2,
						boxWidth,
						144);
				GameCanvas.textRenderer.resetSpacing();
			}
			// With the default layout the card's top is 160 - 74 - 26 - 3 = 57, above the row of
			// slots.
			if (active && (screenId == 8 || screenId == 9)) {
				drawCard(itemIds[pickIndex], 0, 160 - rowHeightExtra
						- cardHeight - 3);
			}
		}
		if (screenId != 16) {
			if (screenId == 11) {
				drawPrompt();
			}
			if (screenId == 4) {
				drawTitle(GameCanvas.helpTexts[66] +
						" " + GameCanvas.helpTexts[74]);
			}
			// On screen 14 the dialog shows helpTexts[73] in a box centred on (64, 136) and at
			// most 116 wide; other screens show the prompt. The option list follows, and when the
			// sub list is open it is drawn cursorIndex + 1 rows down so it starts just below the
			// chosen row.
			if (showDialog) {
				if (screenId != 14) {
					drawPrompt();
				} else {
					GameCanvas.textRenderer.setSpacing(2);
					int boxHeight = GameCanvas.textRenderer.getTextHeight(0,
							GameCanvas.helpTexts[73], 116);
					int boxWidth = GameCanvas.textRenderer.getMaxLineWidth(0, GameCanvas.helpTexts[73],
							116);
					canvas.setClip(0, 0, 128, 160);
					canvas.setColor(0);
					canvas.fillRect(64 - boxWidth / 2 - 4, 136 - boxHeight / 2
							- 4, boxWidth + 8, boxHeight + 8);
					canvas.setColor(16777215);
					canvas.drawRect(64 - boxWidth / 2 - 4, 136 - boxHeight / 2
							- 4, boxWidth + 8 - 1, boxHeight + 8 - 1);
					GameCanvas.textRenderer.setSpacing(2);
					GameCanvas.textRenderer.drawText(this.canvas, 0, GameCanvas.helpTexts[73], 64,
							136, boxWidth, 160);
					GameCanvas.textRenderer.resetSpacing();
				}
				// Restores the list position, colour and width that the screen 7 branch changes.
				menuX = 6;
				done = false;
				menuY = 20;
				color = 255;
				textWidth = 70;
				if (showOptions) {
					GameCanvas.textRenderer.setSpacing(0);
					drawOptionList(cursorIndex, values,
							valueOffsets, useAlt);
					if (useAlt) {
						drawOffOptions(altIndex, altValues,
								cursorIndex + 1);
					}
					GameCanvas.textRenderer.resetSpacing();
				}
			} else if (active && screenId == 7) {
				drawPrompt();
				if (!GameLevel.moving && itemIds != null && pickIndex != -1) {
					loadTextItems(itemIds);
					int item = itemIds[pickIndex];
					drawCard(item, 0, 160 - rowHeightExtra - cardHeight - 3);
					menuX = cardWidth + 2;
					// Example: three actions give 160 - 26 - 3 - 30 - 4 = 97; with no action list
					// a single row is assumed.
					menuY = 160 - cardHeight - 3
							- ((itemValues != null ? itemValues.length : 1) * 10)
							- 2 * 2;
					textWidth = 46;
					labelWidth = 2;
					// Frame colour by item category (column 1); any other category keeps the
					// colour from the previous frame.
					switch (GameCanvas.itemStatsTable[itemIds[pickIndex].intValue()][1]) {
					case 0:
						color = 16716947;
						break;
					case 1:
						color = 4312599;
						break;
					case 2:
						color = 16743936;
						break;
					case 3:
						color = 255;
						break;
					case 4:
						color = 4473924;
						break;
					default:
						
					}
					GameCanvas.textRenderer.setSpacing(0);
					if (active) {
						drawOptionList(cursorIndex, itemValues,
								itemOffsets, false);
					}
					GameCanvas.textRenderer.resetSpacing();
					flagFirst = false;
					flagShown = false;
				}
			}

			// Info panel for screen 1 while text is queued; needs loadTextItems(int[]) to have
			// filled entries.
			if (screenId == 1 && !idle) {
				drawTextItem();
			}
			// Screen 21 fills the whole screen with colour 0 and draws helpTexts[81] and the demo
			// URL in capitals, the text block centred vertically on y 80 and wrapped to at most
			// 126 pixels.
			if (screenId == 21) {
				this.canvas.setClip(0, 0, 128, 160);
				this.canvas.setColor(0);
				this.canvas.fillRect(0, 0, 128, 160);
				GameCanvas.textRenderer.setSpacing(0);
				int boxWidth = GameCanvas.textRenderer.getMaxLineWidth(0,
						GameCanvas.helpTexts[81].toUpperCase()
								+ "|" + GameCanvas.demoUrl.toUpperCase(),
						126);
				int textHeight = GameCanvas.textRenderer.getTextHeight(0,
						GameCanvas.helpTexts[81].toUpperCase() + "|"
								+ GameCanvas.demoUrl.toUpperCase(),
						boxWidth);
				GameCanvas.textRenderer.drawText(this.canvas, 0,
						GameCanvas.helpTexts[81].toUpperCase(),
						64,
						80 - textHeight / 2,
						boxWidth, 24);
				GameCanvas.textRenderer.drawText(this.canvas, 0,
						GameCanvas.demoUrl.toUpperCase(), (0),
								GameCanvas.textRenderer.getTextHeight(0, GameCanvas.helpTexts[81].toUpperCase(), 128),
						boxWidth, 18);
				GameCanvas.textRenderer.resetSpacing();
			}

		}
		// The soft-key bar is only drawn when targetState is 13.
		if (GameCanvas.targetState == 13) {
			// Redraws on any of these key bits, a new selection or a new screen; otherwise the
			// cached image is reused.
			if ((GameCanvas.keyState & 256) != 0
					|| (GameCanvas.keyState & 512) != 0 || selectedIndex != lastSelection
					|| (GameCanvas.keyState & 16) != 0 || screenId != lastScreen) {
				dirty = true;
			}
			if (dirty) {
				lastScreen = screenId;
				lastSelection = selectedIndex;
				// Created once on first use and reused for every later frame.
				if (buffer == null)
					buffer = Image.createImage(128, 8);
				// Saves the real Graphics and points canvas at the image, so the label drawing
				// below lands in the buffer. The swap back comes after the switch, and without it
				// later frames would draw off-screen.
				bufferPainter.setGraphics(canvas.graphics);
				canvas.setGraphics(buffer);

				canvas.setColor(0);
				canvas.setClip(0, 0, 128, 8);
				canvas.fillRect(0, 0, 128, 8);

				switch (screenId) {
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
				case 19:
				case 21:
					canvas.setClip(0, 0, 128, 8);
					canvas.setColor(0);
					canvas.fillRect(0, 0, 128, 8);
					break;
				default:

				}

				canvas.setClip(0, 0, 128, 160);
				GameCanvas.textRenderer.setSpacing(0);
				// Left soft key at x 1 and right soft key at x 127, chosen per screen. On screen
				// 13 the left label depends on whether the sub list is open (selectedIndex 3) or
				// the attack count is nonzero.
				switch (screenId) {
				case 8:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[14], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[10], 127, 4,
							37);
					break;
				case 9:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[14], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[10], 127, 4,
							37);
					break;
				case 10:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[14], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[10], 127, 4,
							37);
					break;
				case 7:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[15], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[18], 127,
							4, 37);
					break;
				case 18:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[14], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[10], 127, 4,
							37);
					break;
				case 13:
					if (selectedIndex == 3) {
						GameCanvas.textRenderer.drawText(canvas, 0,
								GameCanvas.labels[11], 1, 4, 35);
					} else if (table[0][1] != 0) {
						GameCanvas.textRenderer.drawText(canvas, 0,
								GameCanvas.labels[17], 1, 4, 35);
					}
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[18], 127, 4,
							37);
					break;
				case 21:
					if (GameCanvas.demoMode == 2) {
						GameCanvas.textRenderer.drawText(canvas, 0,
								GameCanvas.labels[26], 127, 4,
								37);
					}
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[15], 1, 4, 35);
					break;
				case 1:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[20], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[21], 127, 4,
							37);
					break;
				case 2:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[20], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[13], 127, 4,
							37);
					break;
				case 11:
					// flagQ mirrors the player's hasTarget; the left label is shown only without a
					// target, and the right label depends on isLastStage.
					if (isLastStage) {
						if (!flagQ) {
							GameCanvas.textRenderer.drawText(canvas, 0,
									GameCanvas.labels[14], 1, 4, 35);
						}
						GameCanvas.textRenderer.drawText(canvas, 0,
								GameCanvas.labels[22], 127,
								4, 37);
					} else {
						if (!flagQ) {
							GameCanvas.textRenderer.drawText(canvas, 0,
									GameCanvas.labels[14], 1, 4, 35);
						}
						GameCanvas.textRenderer.drawText(canvas, 0,
								GameCanvas.labels[23], 127,
								4, 37);
					}
					break;
				case 12:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[24], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[22], 127, 4,
							37);
					break;
				case 4:

					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[25], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[15], 127, 4,
							37);
					break;
				case 15:
				case 17:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[27] + (GameCanvas.difficulty == 3 ? "-"
									: "+"), 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[13], 127, 4,
							37);
					break;
				case 14:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[11], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[18], 127, 4,
							37);
					break;
				case 16:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[11], 1, 4, 35);
					break;
				case 19:
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[11], 1, 4, 35);
					GameCanvas.textRenderer.drawText(canvas, 0,
							GameCanvas.labels[10], 127, 4,
							37);
					break;

				default:

				}
				GameCanvas.textRenderer.resetSpacing();
				// Hands the real Graphics back to canvas, and clears dirty so the next frames only
				// blit the image.
				canvas.setGraphics(bufferPainter.graphics);
				dirty = false;
			}
			// Blits the cached bar into the bottom 8 rows.
			canvas.setClip(0, 152, 128, 8);
			canvas.drawImage(buffer, 0, 152);

			GameCanvas.textRenderer.setSpacing(0);
			// Centred hints just above the bar, drawn every frame rather than cached: on screen 11
			// in the last stage unless the player is falling, and on screen 12 when the player has
			// collapsed and no reset is requested.
			switch (screenId) {
			case 11:
				if (isLastStage) {
					if (!flagP) {
						GameCanvas.textRenderer.drawText(canvas, 0,
								GameCanvas.labels[28] + "=0",
								64,
								148, 41);
					}
				}
				break;
			case 12:
				if (!flagO) {
					if (hasPending) {
						GameCanvas.textRenderer.drawText(canvas, 0,
								GameCanvas.labels[16] + "=0",
								64,
								148, 41);
					}
				}
				break;

			}

			GameCanvas.textRenderer.resetSpacing();

		}
	}

	/**
	 * Right-aligned at x 128, one character height below the top row.
	 */
	private void drawPrompt() {
		GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.helpTexts[82]
				+ "=#", 128, 2
				+ GameCanvas.textRenderer.getCharHeight(0), 21);
	}

	/**
	 * Scales value/total to a length by way of a whole percent, truncating at both divisions; zero
	 * returns 0 without dividing, so total only needs to be nonzero when value is. Example: 1 of 3
	 * over 16 gives 33 percent, then 33*100*16/10000 = 5.
	 */
	private static int percentOf(int value, int total, int length) {
		if (value != 0) {
			return ((value * 100) / total) * 100 * length / 10000;
		} else {
			return 0;
		}
	}

	/**
	 * Snapshots the player into row 0, converting world pixels to screen pixels by subtracting the
	 * level scroll; column 13 is set to -1 for the player. The bag copy is replaced only when the
	 * bag is nonempty, so an empty bag leaves the previous itemIds in place.
	 */
	public final void loadPlayer(Player2 player) {
		table[0][0] = player.health;
		table[0][1] = player.attackCount;
		table[0][2] = player.jumps;
		table[0][3] = player.level;
		table[0][4] = player.maxLevel;
		table[0][5] = player.bag.size();
		table[0][6] = player.pixelX - GameLevel.scrollX;
		table[0][7] = player.pixelY - GameLevel.scrollY;
		table[0][8] = Player2.frameSizes.widthOf(player.animation
				.getFrameValue());
		table[0][9] = Player2.frameSizes.heightOf(player.animation
				.getFrameValue());
		table[0][10] = player.energy;
		table[0][12] = player.direction;
		table[0][13] = -1;
		// Chooses the soft-key labels of screen 11.
		isLastStage = Player2.currentState == 2 || Player2.currentState == 14;
		flagO = player.resetRequested;
		hasPending = player.collapsed;
		flagP = player.falling;
		flagQ = player.hasTarget;
		if (player.bag.size() > 0) {
			itemIds = new Integer[player.bag.size()];
			player.bag.copyHand(itemIds);
		}
		pickIndex = player.bag.getIndex();
	}

	/**
	 * Fills row idx + 1 for each unit with screen-relative position, current frame size and stats.
	 * Column 11 and column 10 both receive the unit's energy.
	 */
	public final void loadUnits(BinaryAssets[] units) {
		for (int idx = 0; idx < units.length; ++idx) {
			table[idx + 1][11] = units[idx].energy;
			table[idx + 1][0] = units[idx].health;
			table[idx + 1][1] = units[idx].attackCount;
			table[idx + 1][2] = units[idx].jumps;
			table[idx + 1][3] = units[idx].level;
			table[idx + 1][4] = units[idx].maxLevel;
			table[idx + 1][6] = units[idx].pixelX - GameLevel.scrollX;
			table[idx + 1][7] = units[idx].pixelY - GameLevel.scrollY;
			table[idx + 1][8] = units[idx].frameSizes.widthOf(units[idx].animation
					.getFrameValue());
			table[idx + 1][9] = units[idx].frameSizes.heightOf(units[idx].animation
					.getFrameValue());
			table[idx + 1][10] = units[idx].energy;
			table[idx + 1][12] = units[idx].direction;
			table[idx + 1][13] = units[idx].kind;
		}
	}

	/**
	 * Places a 16x21 stat panel beside a sprite and draws a health gauge plus two
	 * letter-and-number rows. For direction 8 the panel goes 21 pixels left of x, moving to x - 5
	 * if that lands past the right edge or to x + 37 if it goes negative. The player's panel on
	 * screen 7 is also pushed right of the card.
	 */
	private void drawTooltip(int x, int y, int width, int height, int health,
			int energy, int level, int maxLevel, int direction, int idx) {
		int drawX = 0;
		int drawY = y - (height / 2 - 10);

		if (direction == 8) {
			drawX = x - 16 - 5;
			if (drawX > 128) {
				drawX = x - 5;
			} else if (drawX
					< 0) {
				drawX = x + 32 + 5;
			}
			if (idx == 0 && screenId == 7) {
				if (drawX <= cardWidth) {
					drawX = cardWidth + width / 2;
				}
			}
		} else {
			// Otherwise the panel sits to the right, flipping left when it would pass x 128.
			// Example: x 120, width 20 gives 135, and 135 + 16 > 128, so it moves to 99.
			drawX = x + width / 2 + 5;
			if (drawX + 16 > 128) {
				drawX = x - 16 - 5;
			} else if (drawX + 16 
					< 0) {
				drawX = 0;
			}
		}
		// Example: y 100 and height 30 give drawY 95. A panel that would cross the bottom is
		// lifted by its own height, and a negative top is clamped to 0.
		if (drawY + 21 > 160) {
			drawY -= 21;
		} else if (drawY < 0) {
			drawY = 0;
		}
		if (drawX + 16 + 5 < 0 || drawX > 128
				|| drawY + 21 + 5 < 0
				|| drawY > 160) {
			return;
		}
		// Drawn only below the HUD line; the gauge is health against energy scaled to 16 pixels,
		// followed by two rows showing level and maxLevel.
		if (drawY > lastY) {
			int gaugeWidth = percentOf(health, energy, 16);
			canvas.setClip(drawX, drawY, 16, 21);
			canvas.setColor(0);
			canvas.fillRect(drawX, drawY, 16, 21);
			canvas.setColor(16777215);
			canvas.fillRect(drawX, drawY, gaugeWidth, 5);
			canvas.setColor(0);
			canvas.drawRect(drawX, drawY, 15, 5);
			GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.helpTexts[76].toUpperCase()
					.charAt(0)
					+ "", drawX + 1, drawY + 5 + 8, 67);
			GameCanvas.textRenderer.drawText(canvas, 0, level
					+ "",
					drawX + 16 - 1, drawY + 5 + 8, 69);
			GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.helpTexts[52].toUpperCase()
					.charAt(0)
					+ "", drawX + 1, drawY + 5 + 16, 67);
			GameCanvas.textRenderer.drawText(canvas, 0, maxLevel
					+ "",
					drawX + 16 - 1, drawY + 5 + 16, 69);
			GameCanvas.textRenderer.resetSpacing();
		}
	}

	/**
	 * Builds the main option list from indexesN with labels at values[idx] - values[0]; for
	 * example, codes {2, 3, 4} give label indexes {0, 1, 2}. rowHeight works out to 2*76/12 = 12,
	 * and the list starts at x -76, off the left edge. done is set to true, and the list is shown
	 * with row 0 selected.
	 */
	public final void start() {
		reset();
		labelWidth = 5;
		rowHeight = 2 * (labelWidth + 1 + 70) / 12;
		if (rowHeight == 0) {
			rowHeight = 1;
		}
		menuX = -(labelWidth + 1 + 70);

		done = true;
		itemValues = null;

		values = new int[indexesN.length];
		for (int idx = 0; idx < indexesN.length; ++idx) {
			values[idx] = indexesN[idx];
		}
		valueOffsets = new int[indexesN.length];
		for (int idx = 0; idx < indexesN.length; ++idx) {
			valueOffsets[idx] = 0
					+ (values[idx] - values[0]);
		}
		altValues = null;
		altOffsets = null;
		useAlt = false;
		showOptions = true;
		selectedIndex = 0;
	}

	/**
	 * Clears all option tables and cursors, sets selectedIndex to -1, then asks GraphicsWrapper to
	 * collect the freed arrays.
	 */
	public final void reset() {
		menuX = 0;
		menuY = 0;
		rowHeight = 0;
		values = null;
		altValues = null;
		valueOffsets = null;
		altOffsets = null;

		cursorIndex = 0;
		altIndex = 0;
		selectedIndex = -1;
		useAlt = false;
		showOptions = false;
		itemValues = null;
		GraphicsWrapper.runGarbageCollector();
	}

	/**
	 * Draws a list of 9-pixel rows: an outer frame in color, a black inner area, and each label
	 * from helpTexts, with code 4 also showing the difficulty. The row at startIndex is redrawn
	 * with a colour strip and, unless hideCursor is set, a stripe cursor. The width follows the
	 * longest label by character count; on ties the later label wins.
	 */
	private void drawOptionList(int startIndex, int[] options,
			int[] labelIds, boolean hideCursor) {
		if (options != null) {
			int lineHeight = GameCanvas.textRenderer.getCharHeight(0);
			int height = (options != null ? options.length : 1) * 9;
			int longestLen = 0;
			int longestIndex = 0;
			for (int idx = 0; idx < labelIds.length; ++idx) {
				if (GameCanvas.helpTexts[labelIds[idx]].length() >= longestLen) {
					longestIndex = idx;
					longestLen = GameCanvas.helpTexts[labelIds[idx]].length();
				}
			}
			if (screenId == 7) {
				textWidth = GameCanvas.textRenderer.getTextWidth(0,
						GameCanvas.helpTexts[labelIds[longestIndex]]);
			} else {
				textWidth = GameCanvas.textRenderer.getTextWidth(0,
						GameCanvas.helpTexts[labelIds[longestIndex]] + "__");
			}
			// Example: strip 5 and text 40 give 5 + 1 + 6 + 9 + 40 = 61 pixels, with 2 more added
			// for the frame.
			int width = labelWidth + 1 + 3 * 2 + 9 + textWidth;
			canvas.setColor(color);
			canvas.setClip(menuX, menuY - 2, width + 2, height + 4);
			canvas.fillRect(menuX, menuY - 2, width + 2, height + 4);
			canvas.setColor(color);
			canvas.setColor(0);
			canvas.setClip(menuX + labelWidth, menuY, width - labelWidth,
					height);
			canvas.fillRect(menuX + labelWidth, menuY, width - labelWidth,
					height);
			if (options != null) {
				for (int idx = 0; idx < options.length; ++idx) {
					String text = GameCanvas.helpTexts[labelIds[idx]]
							.toUpperCase();
					if (options[idx] == 4) {
						text = GameCanvas.helpTexts[labelIds[idx]]
								.toUpperCase()
								+ " "
								+ GameCanvas.difficulty;
					}
					GameCanvas.textRenderer.drawText(canvas, 0, text, menuX
							+ labelWidth + 1 + 9 + 3, 
							menuY + idx * 9 + (4 - lineHeight / 2),
							19);
				}
				// A startIndex past the end draws no highlight.
				if (startIndex < options.length) {
					String text = GameCanvas.helpTexts[labelIds[startIndex]]
							.toUpperCase();
					if (options[startIndex] == 4) {
						text = GameCanvas.helpTexts[labelIds[startIndex]]
								.toUpperCase()
								+ " "
								+ GameCanvas.difficulty;
					}
					canvas.setColor(color);
					canvas.setClip(menuX, menuY + startIndex * 9,
							labelWidth, 9);
					canvas.fillRect(menuX, menuY + startIndex * 9,
							labelWidth, 9);
					canvas.setColor(0);
					canvas.setClip(menuX + labelWidth, menuY + startIndex * 9,
							textWidth, 9);
					canvas.fillRect(menuX + labelWidth, menuY + startIndex * 9,
							textWidth, 9);
					GameCanvas.textRenderer.drawText(canvas, 0, text, menuX
							+ labelWidth + 1 + 9 + 3,
							menuY + startIndex * 9 + (4 - lineHeight / 2),
							19);
					if (!hideCursor) {
						canvas.fillStripePattern(menuX + labelWidth + 1, menuY
								+ startIndex * 9, 9 - 1, 9, 9, 16777215);
					}
				}
			}
		}
	}

	/**
	 * Sub list drawn 9 pixels right of and yOffset rows below the main list, with labels from
	 * altOffsets. Code 7 appends labels[8] or labels[9] by SoundPlayer.enabled, and code 8 does
	 * the same by vibrationOn. Unlike the main list, the row at arg0 always gets the stripe
	 * cursor. Its width is measured with "_OFF" appended to the longest label.
	 */
	private void drawOffOptions(int arg0, int[] options, int yOffset) {
		if (options != null) {
			int lineHeight = GameCanvas.textRenderer.getCharHeight(0);
			int yPos = yOffset * 9;
			int height = (options != null ? options.length : 1) * 9;
			int longestLen = 0;
			int longestIndex = 0;
			for (int idx = 0; idx < altOffsets.length; ++idx) {
				if (GameCanvas.helpTexts[altOffsets[idx]].length() >= longestLen) {
					longestIndex = idx;
					longestLen = GameCanvas.helpTexts[altOffsets[idx]].length();
				}
			}
			textWidth = GameCanvas.textRenderer.getTextWidth(0,
					GameCanvas.helpTexts[altOffsets[longestIndex]] + "_OFF");
			int width = labelWidth + 1 + 6 + 9 + textWidth;
			canvas.setColor(color);
			canvas.setClip(menuX + 9, menuY + yPos - 2, width + 2, height + 4);
			canvas.fillRect(menuX + 9, menuY + yPos - 2, width + 2, height + 4);
			canvas.setColor(0);
			canvas.setClip(menuX + labelWidth + 8, menuY + yPos, width
					- labelWidth, height);
			canvas.fillRect(menuX + labelWidth, menuY + yPos, width - labelWidth
					+ 8, height);
			if (options != null) {
				for (int idx = 0; idx < options.length; ++idx) {
					String text = GameCanvas.helpTexts[altOffsets[idx]]
							.toUpperCase();
					if (options[idx] == 7) {
						if (SoundPlayer.enabled) {
							text = GameCanvas.helpTexts[altOffsets[idx]]
									.toUpperCase()
									+ " "
									+ GameCanvas.labels[8].toUpperCase();
						} else {
							text = GameCanvas.helpTexts[altOffsets[idx]]
									.toUpperCase()
									+ " "
									+ GameCanvas.labels[9].toUpperCase();
						}
					}
					if (options[idx] == 8) {
						if(GameCanvas.vibrationOn){
							text = GameCanvas.helpTexts[altOffsets[idx]].toUpperCase()
									+ " "
									+ GameCanvas.labels[8].toUpperCase();
						}
						else{
							text = GameCanvas.helpTexts[altOffsets[idx]].toUpperCase()
									+ " "
									+ GameCanvas.labels[9].toUpperCase();
						}
					}
					GameCanvas.textRenderer.drawText(canvas, 0, text, menuX
							+ labelWidth + 1 + 16 + 3,
							menuY + idx * 9 + yPos
									+ (4 - lineHeight / 2),
							19);
				}
				if (arg0 < options.length) {
					String text = GameCanvas.helpTexts[altOffsets[arg0]]
							.toUpperCase();
					canvas.fillStripePattern(menuX + labelWidth + 1 + 9 - 1,
							menuY + arg0 * 9 + yPos, 9 - 1, 9,
							9, 16777215);
					if (options[arg0] == 7) {
						if (SoundPlayer.enabled) {
							text = GameCanvas.helpTexts[altOffsets[arg0]]
									.toUpperCase()
									+ " "
									+ GameCanvas.labels[8].toUpperCase();
						} else {
							text = GameCanvas.helpTexts[altOffsets[arg0]]
									.toUpperCase()
									+ " "
									+ GameCanvas.labels[9].toUpperCase();
						}
					}
					if (options[arg0] == 8) {
						if(GameCanvas.vibrationOn){
							text = GameCanvas.helpTexts[altOffsets[arg0]].toUpperCase()
									+ " "
									+ GameCanvas.labels[8].toUpperCase();
						}
						else{
							text = GameCanvas.helpTexts[altOffsets[arg0]].toUpperCase()
									+ " "
									+ GameCanvas.labels[9].toUpperCase();
						}
					}
					GameCanvas.textRenderer.drawText(canvas, 0, text, menuX
							+ labelWidth + 1 + 16 + 3,
							menuY + arg0 * 9 + yPos
									+ (4 - lineHeight / 2),
							19);
				}
			}
		}
	}

	/**
	 * Draws a 42x6 bar at (57, 2) with a caption under it on the canvas from the last paint call.
	 * Example: 50 percent fills 50*41/100 = 20 pixels. The fill colour swaps every four frames.
	 */
	public final void drawGauge(int percent) {
		this.canvas.setClip(57, 2, 42, 6);
		this.canvas.setColor(16711680);
		this.canvas.fillRect(57, 2, 42, 6);
		this.canvas.setColor(0);
		this.canvas.fillRect(57, 2, 42, 6);
		if (frame < 4) {
			this.canvas.setColor(16711680);
		} else {
			this.canvas.setColor(11480367);
		}
		this.canvas.fillRect(57, 2,
				percent * 41 / 100, 5);
		this.canvas.setColor(0);
		this.canvas.drawRect(57, 2, 42, 6);
		GameCanvas.textRenderer.setSpacing(1);
		this.canvas.setColor(0);
		this.canvas.setClip(57, 8, 42,
				GameCanvas.textRenderer.getCharHeight(0) + 1);
		this.canvas.fillRect(57, 8, 42,
				GameCanvas.textRenderer.getCharHeight(0) + 1);
		GameCanvas.textRenderer.drawText(this.canvas, 0, GameCanvas.helpTexts[65], 58,
				9, 3);
		GameCanvas.textRenderer.resetSpacing();
	}

	/**
	 * Returns the list index after one key: the two moves wrap (index 0 moved back in a 4-item
	 * list becomes 3), the activate keys act on the option code under the cursor, and back closes
	 * the sub list. Each handled key calls clearKeys.
	 */
	private int handleInput(int selectedIndex, int[] options, boolean disabled) {
		if (!disabled) {
			if ((GameCanvas.keyState & 1) != 0) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = options.length - 1;
				}
				GameCanvas.clearKeys();
			} else if ((GameCanvas.keyState & 4) != 0) {
				selectedIndex++;
				if (selectedIndex > options.length - 1) {
					selectedIndex = 0;
				}
				GameCanvas.clearKeys();
			} else if ((GameCanvas.keyState & 16) != 0 || (GameCanvas.keyState & 512) != 0) {
				// Code 3 opens the sub list from indexesP with labels offset by 58 - 53 = 5. Code
				// 4 cycles the difficulty 1, 2, 3, 1. Code 7 toggles music, and code 8 toggles
				// vibration, buzzing for 200 when it turns on.
				switch (options[selectedIndex]) {
				case 3:
					useAlt = true;
					setOptionTable(indexesP, 58,
							useAlt);
					this.selectedIndex = 3;
					break;
				case 4:// difficulty
					GameCanvas.difficulty++;
					if (GameCanvas.difficulty > 3) {
						GameCanvas.difficulty = 1;
					}
					break;
				case 7:
					GameCanvas.musicPlayer.toggleEnabled();
					break;
				case 8:
					GameCanvas.toggleVibration();
					if(GameCanvas.vibrationOn){
						GameCanvas.vibrate(200);
					}
					break;
				}

				GameCanvas.clearKeys();
			} else if ((GameCanvas.keyState & 256) != 0) {
				// back: leave the sub list if one is open
				if (this.selectedIndex != 0) {
					useAlt = false;
					setOptionTable(
							screenId == 14 ? indexesO : indexesN,
							screenId == 14 ? 54 : 53, useAlt);
					altValues = null;
					altOffsets = null;
					altIndex = 0;
					selectedIndex = 0;
					this.selectedIndex = 0;
				} else {
					useAlt = false;
				}

				GameCanvas.clearKeys();
			}
		}
		return selectedIndex;
	}

	/**
	 * config picks the sub list or the main list. Each label index is offset - 53 plus the code's
	 * distance from the first code; for example, offset 54 with codes {1, 2} gives {1, 2}.
	 */
	private static void setOptionTable(int[] options, int offset, boolean config) {
		if (config) {
			altValues = new int[options.length];
			for (int idx = 0; idx < options.length; ++idx) {
				altValues[idx] = options[idx];
			}
			altOffsets = new int[options.length];
			for (int idx = 0; idx < options.length; ++idx) {
				altOffsets[idx] = offset - 53 + (altValues[idx] - altValues[0]);
			}
		} else {
			values = new int[options.length];
			for (int idx = 0; idx < options.length; ++idx) {
				values[idx] = options[idx];
			}
			valueOffsets = new int[options.length];
			for (int idx = 0; idx < options.length; ++idx) {
				valueOffsets[idx] = offset - 53 + (values[idx] - values[0]);
			}
		}
	}

	/**
	 * useAlt is checked again after the first call, so opening the sub list routes input to it in
	 * the same call. Returns the option code under the active cursor, or 0 when the sub list has
	 * been cleared.
	 */
	public final int nextCursor() {
		cursorIndex = handleInput(cursorIndex, values, useAlt);
		if (useAlt) {
			altIndex = handleInput(altIndex, altValues, false);
			if (altValues != null) {
				return altValues[altIndex];
			}
			return 0;
		} else {
			return values[cursorIndex];
		}
	}

	/**
	 * Fixed pixel sizes for cards, slots and the header band.
	 */
	public final void initLayout() {
		columnX = 54;
		boxHeight = 34;
		offsetK = 11;
		padding = 4;
		itemWidth = 17;
		cardWidth = 64;
		cardHeight = 26;
		rowHeightExtra = 74;
	}

	/**
	 * Needs itemValues to be set (see hasSelection). Key bits 2 or 8 send the cursor back to the
	 * first action.
	 */
	public final int nextSelection() {
		cursorIndex = handleInput(cursorIndex, itemValues, false);
		if ((GameCanvas.keyState & 2) != 0
				|| (GameCanvas.keyState & 8) != 0) {
			cursorIndex = 0;
		}
		return itemValues[cursorIndex];
	}

	public static boolean hasSelection() {
		if (itemValues != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the item action list by category (column 1): category 2 uses indexesR, and category 4
	 * with a zero in column 4 uses indexesQ. Any category outside 0..4 leaves the list null after
	 * reset.
	 */
	public final void setMode(int index) {
		reset();
		switch (GameCanvas.itemStatsTable[index][1]) {
		case 0:
			setMenuTable(defaultOrder, 60);
			break;
		case 1:
			setMenuTable(defaultOrder, 60);
			break;
		case 2:
			setMenuTable(indexesR, 60);
			break;
		case 3:
			setMenuTable(defaultOrder, 60);
			break;
		case 4:
			if (GameCanvas.itemStatsTable[index][4] == 0) {
				setMenuTable(indexesQ, 60);
			} else {
				setMenuTable(defaultOrder, 60);
			}
			break;
		}
	}

	/**
	 * Label index is 7 plus the option code; for example, code 2 uses helpTexts[9].
	 */
	private static void setMenuTable(int[] options, int offset) {
		itemValues = new int[options.length];
		for (int idx = 0; idx < options.length; ++idx) {
			itemValues[idx] = options[idx];
		}
		itemOffsets = new int[options.length];
		for (int idx = 0; idx < options.length; ++idx) {
			itemOffsets[idx] = 7 + options[idx];
		}
	}

	/**
	 * Draws a 64x74 card at (clipY, value) with a two-pixel border in the category colour. It
	 * holds a header band, a dark and then a light inner panel with the type name left and the
	 * column 2 number right, a shortened name, and wrapped description text.
	 */
	private void drawCard(int index, int clipY, int value) {
		int color = 0;
		switch (GameCanvas.itemStatsTable[index][1]) {
		case 0:
			color = 16716947;
			break;
		case 1:
			color = 4312599;
			break;
		case 2:
			color = 16743936;
			break;
		case 3:
			color = 255;
			break;
		case 4:
			color = 4473924;
			break;
		default:
			color = 0;
		}
		int RectY = GameCanvas.textRenderer.getCharHeight(0);
		String text = GameCanvas.helpTexts[GameCanvas.itemStatsTable[index][7] - 53];
		// Items with column 3 equal to 1 and category 0 get two stat lines before the description:
		// column 5 (with " x " and column 11 when above 1) and column 6 as a percent.
		if (GameCanvas.itemStatsTable[index][3] == 1
				&& GameCanvas.itemStatsTable[index][1] == 0) {
			text = GameCanvas.helpTexts[69] + ":"
					+ GameCanvas.itemStatsTable[index][5]
					+ ((GameCanvas.itemStatsTable[index][11] > 1) ? " x " +
							GameCanvas.itemStatsTable[index][11] : "") + "|"
					+ GameCanvas.helpTexts[70] + ":"
					+ GameCanvas.itemStatsTable[index][6] + "%|" + text;
		}
		GameCanvas.textRenderer.setSpacing(0);
		canvas.setClip(clipY, value,
				cardWidth, (rowHeightExtra));
		canvas.setColor(16777215);
		canvas.fillRect(clipY, value, cardWidth,
				(rowHeightExtra));
		for (int i = 0; i < 2; i++) {
			canvas.setColor(color);
			canvas
					.drawRect(clipY + i, value + i,
							cardWidth - 1 - i * 2, (rowHeightExtra)
									- 1 - i * 2);
		}
		canvas.setColor(color);
		canvas.fillRect(clipY + (4), value + (4),
				cardWidth - ((4) * 2), (boxHeight));
		canvas.setColor(3421236);
		canvas.fillRect(clipY + (4), value + ((4) * 2),
				cardWidth - ((4) * 2), boxHeight
						- RectY - (4));
		canvas.setColor(13421772);
		canvas.fillRect(clipY + ((4) + (2)),
				value + ((4) * 2 + (2)),
				cardWidth - ((4) * 2) - ((2) * 2),
				boxHeight - RectY - (4) - (4));
		GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.helpTexts[7 + GameCanvas.itemStatsTable[index][3]]
				.toUpperCase(), clipY + ((4) + (2)), value
				+ ((4) * 2 + (2)), 19);
		GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.itemStatsTable[index][2]
				+ "", clipY + (columnX) + ((4) - 2), value
				+ ((4) * 2 + (2)), 21);
		String str;
		// Names over 9 characters are cut to 9 and end with "."; names of one character or fewer
		// are drawn unchanged.
		if ((str = GameCanvas.helpTexts[GameCanvas.itemStatsTable[index][0] - 53]).length() > 1) {
			str = GameCanvas.helpTexts[GameCanvas.itemStatsTable[index][0] - 53]
					.substring(
							0,
							GameCanvas.helpTexts[GameCanvas.itemStatsTable[index][0] - 53]
									.length() > 9 ? 9
									: GameCanvas.helpTexts[GameCanvas.itemStatsTable[index][0] - 53]
											.length())
					+ (GameCanvas.helpTexts[GameCanvas.itemStatsTable[index][0] - 53].length() > 9 ? "."
							: "");
		}
		GameCanvas.textRenderer.drawText(canvas, 0, str, clipY
				+ (cardWidth / 2), value + (4)
				+ boxHeight - RectY / 2, 41);
		GameCanvas.textRenderer.drawText(canvas, 0, text.toUpperCase(),
				clipY + (3), value + (4) + boxHeight,
				cardWidth - ((3) * 2), 18);
		GameCanvas.textRenderer.resetSpacing();
	}

	/**
	 * Small 17x26 slot with a category-coloured two-pixel border and an 11x4 light band inset 3
	 * pixels.
	 */
	private void drawSlot(int index, int clipY, int value) {
		int color = 0;
		switch (GameCanvas.itemStatsTable[index][1]) {
		case 0:
			color = 16716947;
			break;
		case 1:
			color = 4312599;
			break;
		case 2:
			color = 16743936;
			break;
		case 3:
			color = 255;
			break;
		case 4:
			color = 4473924;
			break;
		default:
			color = 0;
		}
		canvas.setClip(clipY, value, itemWidth,
				(cardHeight));
		canvas.setColor(16777215);
		canvas.fillRect(clipY, value, itemWidth,
				(cardHeight));
		for (int i = 0; i < 2; i++) {
			canvas.setColor(color);
			canvas
					.drawRect(clipY + i, value + i,
							itemWidth - 1 - i * 2, (cardHeight)
									- 1 - i * 2);
		}
		canvas.setColor(13421772);
		canvas.fillRect(clipY + (3), value + (3),
				offsetK, (padding)
				);
	}

	// lays out the carried item slots along the bottom edge, starting near the selected one
	private void loadTextItems(Integer[] menu) {
		int spare = 128 - 6 * itemWidth;
		int gap = 0;
		int margin = 0;
		int shift = 0;
		if (menu.length >= 3 && menu.length != 6) {
			shift = 1;
		} else if (menu.length <= 2) {
			shift = 2;
		}
		if (menu.length == 1) {
			shift = 2;
		}
		int current;
		if (menu.length >= 3) {
			current = pickIndex - (2 - shift);
			if (current < 0) {
				current += menu.length;
			}
		} else if (menu.length == 2) {
			current = pickIndex;
		} else if (menu.length == 1) {
			current = pickIndex;
		} else {
			current = pickIndex - (1 - shift);
			if (current < 0) {
				current += menu.length;
			}
		}
		// Spreads the spare width as gaps and a left margin: 128 - 102 = 26 gives gap and margin
		// 4.
		if (spare == 0) {
			gap = 0;
		} else if (spare > 0) {
			gap = spare / 6;
			margin = gap;
		} else if (spare < 0) {
			gap = -(Math.abs(spare) / 6);
		}
		int startX = margin + (shift - 1) * (itemWidth + gap) + itemWidth / 2 * shift;
		int endX = margin + (shift + 0) * (itemWidth + gap) + itemWidth / 2 * shift;
		int lowY = 160 - (cardHeight - cardHeight / 2) + 2;
		int highY = 160 - (cardHeight - cardHeight / 4) + 2;
		// With the defaults, lowY 149 and highY 142 give stepY 7/6 = 1, and stepX 21/6 = 3.
		int stepY = Math.abs(highY - lowY) / ((cardHeight - 2) / 4);
		int stepX = (endX - startX) / ((cardHeight - 2) / 4);
		scrollDelta += stepX;
		scrollY -= stepY;
		if (menu.length == 2) {
			scrollDelta = 0;
		}
		// Each slot shows the next bag item in rotation, with current wrapping to 0 past the end,
		// and a null entry stops the row. The slot at position 2 sits at 136, 6 pixels above the
		// others at 142.
		for (int idx = 0; idx < menu.length; ++idx) {
			int slotX = margin + (idx - 1 + shift) * (itemWidth + gap) + itemWidth / 2 * shift;
			int nextX = margin + (idx + shift) * (itemWidth + gap) + itemWidth / 2 * shift;
			if (menu[idx] == null) {
				break;
			}
			if (current >= menu.length) {
				current = 0;
			}
			int slotY;
			switch (idx + shift) {
			case 1:
				slotY = 160 - (cardHeight - cardHeight / 4) + 2;
				break;
			case 2:
				slotY = 160 - cardHeight + 2;
				break;
			default:
				slotY = 160 - (cardHeight - cardHeight / 4) + 2;
				break;
			}
			if (menu.length == 2) {
				nextX = slotX;
			}
			if (menu.length == 1) {
				drawSlot(menu[current].intValue(), slotX + itemWidth / 2, slotY);
			} else {
				// With 5 or fewer items, the slot at position 5 wraps back left by the whole row
				// width.
				if (idx + shift == 5 && menu.length <= 5) {
					drawSlot(menu[current].intValue(), nextX - menu.length * (itemWidth + gap), slotY);
				} else {
					drawSlot(menu[current].intValue(), nextX, slotY);
				}
				done = false;
			}
			current++;
		}
	}

	/**
	 * True after start and false again once loadTextItems draws a row of more than one slot.
	 */
	public final boolean isDone() {
		return done;
	}

	public final void activate() {
		active = true;
	}

	public final void deactivate() {
		active = false;
	}

	/**
	 * Box centred on (64, 80) with text up to 116 wide and a 4-pixel margin, using the helpTexts
	 * index textKey - 53.
	 */
	private void drawBox() {
		GameCanvas.textRenderer.setSpacing(0);
		int boxWidth = GameCanvas.textRenderer.getMaxLineWidth(0, GameCanvas.helpTexts[textKey - 53], 116);
		int boxHeight = GameCanvas.textRenderer.getTextHeight(0, GameCanvas.helpTexts[textKey - 53], boxWidth);
		canvas.setClip(0, 0, 128, 160);
		canvas.setColor(0);
		canvas.fillRect(64 - boxWidth / 2 - 4, 80 - boxHeight / 2 - 4,
				boxWidth + 8, boxHeight + 8);
		canvas.setColor(16777215);
		canvas.drawRect(64 - boxWidth / 2 - 4, 80 - boxHeight / 2 - 4,
				boxWidth + 8 - 1, boxHeight + 8 - 1);
		GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.helpTexts[textKey - 53], 64,
				80 - boxHeight / 2, boxWidth, 144);
		GameCanvas.textRenderer.resetSpacing();
	}

	/**
	 * 15-pixel band across y 73..87 with a darker 7-pixel stripe and centred text.
	 */
	public final void drawTitle(String text) {
		canvas.setClip(0, 73, 128, 15);
		canvas.setColor(3421236);
		canvas.fillRect(0, 73, 128, 15);
		canvas.setColor(0);
		canvas.fillRect(0, 76, 128, 7);
		GameCanvas.textRenderer.setSpacing(1);
		GameCanvas.textRenderer.drawText(canvas, 0, text,
				64,
				80, 161);
		GameCanvas.textRenderer.resetSpacing();

	}

	/**
	 * Read as helpTexts[value - 53] by drawBox and the item text box.
	 */
	public final void setTextIndex(int value) {
		textKey = value;
	}

	public final void setState(int state) {
		this.screenId = state;
	}

	/**
	 * Reads data as triples (info text id, tab name id, side flag) and wraps each text to 112
	 * pixels. For every wrapped line it queues a four-element group, so data's length should be a
	 * multiple of 3. Example: one triple whose text wraps to two lines queues eight elements.
	 */
	public final void loadTextItems(int[] data) {
		entries = new Vector();
		entryIndex = 0;
		for (int idx = 0; idx < data.length; idx += 3) {
			String[] lines = GameCanvas.textRenderer.wrapText(0, GameCanvas.infoTexts[data[idx] - 136]
					.toUpperCase(), 112, 3);
			for (int lineNum = 0; lineNum < lines.length; ++lineNum) {
				entries.addElement(new Integer(-1));
				entries.addElement(new Integer(data[idx + 1]));
				entries.addElement(lines[lineNum]);
				entries.addElement(new Integer(data[idx + 2]));
			}
		}
		idle = false;
	}

	/**
	 * Needs entries to exist, so loadTextItems(int[]) must have run first.
	 */
	public final void clearEntries() {
		entries.removeAllElements();
		entries.trimToSize();
		entryIndex = 0;
		idle = true;
	}

	/**
	 * Moves to the next four-element group; past the end it wraps to 0 and marks the panel idle.
	 */
	public final void advance() {
		entryIndex += 4;
		if (entryIndex >= entries.size()) {
			entryIndex = 0;
			idle = true;
		}
	}

	public final boolean isIdle() {
		return idle;
	}

	public final void markIdle() {
		idle = true;
	}

	/**
	 * Draws the queued line in a 122x60 panel at x 3 with its top at 146 - 60 = 86, plus a name
	 * tab on the top-left edge when the side flag is 0 and on the top-right edge otherwise.
	 */
	private void drawTextItem() {
		int top = 146 - panelHeight;

		int charHeight = GameCanvas.textRenderer.getCharHeight(0);
		int boxH = charHeight + 2;
		int boxW = GameCanvas.textRenderer.getTextWidth(0,
				GameCanvas.infoTexts[((Integer) entries.elementAt(entryIndex + 1))
						.intValue()
						- 136].toUpperCase())
				+ 6;
		canvas.setColor(0);
		canvas.setClip(3, top, panelWidth,
				panelHeight);
		canvas.fillRect(3, top, panelWidth,
				panelHeight);
		canvas.setColor(3421236);
		canvas.setClip(5, top + 2, panelWidth - 4,
				panelHeight - 4);
		canvas.fillRect(5, top + 2, panelWidth - 4,
				panelHeight - 4);
		GameCanvas.textRenderer.drawText(canvas, 0,
				((String) entries.elementAt(entryIndex + 2)).toUpperCase(),
				9, top
						+ (panelHeight / 2 - charHeight * 3 / 2), 112, 19);
		if (((Integer) entries.elementAt(entryIndex + 3)).intValue() == 0) {
			canvas.setClip(3, top, boxW, boxH);
			canvas.setColor(0);
			canvas.fillRect(3, top, boxW, boxH);
			int tabX = boxW + 3;
			canvas.setClip(tabX, top, boxH, boxH);

			// Columns of shrinking height give the tab a sloped edge; with boxH 10 they run from
			// 10 pixels tall down to 1.
			for (int step = boxH; step > 0; --step) {
				canvas.fillRect(tabX + (boxH - step), top, 1, step);
			}

			GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.infoTexts[((Integer) entries
					.elementAt(entryIndex + 1)).intValue()
					- 136].toUpperCase(), tabX - boxW + 3, top + boxH / 2,
					35);
		} else {
			int tabX = 3 + panelWidth;
			canvas.setClip(tabX - boxW, top, boxW, boxH);
			canvas.setColor(0);
			canvas.fillRect(tabX - boxW, top, boxW, boxH);
			tabX -= boxW;
			canvas.setClip(tabX - boxH, top, boxH, boxH);

			// Mirror image of the left tab, stepping leftwards from the tab's left edge.
			for (int step = boxH; step > 0; --step) {
				canvas.fillRect(tabX - (boxH - step), top, 1, step);
			}

			GameCanvas.textRenderer.drawText(canvas, 0, GameCanvas.infoTexts[((Integer) entries
					.elementAt(entryIndex + 1)).intValue()
					- 136].toUpperCase(), tabX + boxW - 3, top + boxH / 2,
					37);
		}

	}
}
