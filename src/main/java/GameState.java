/*
 * Runs the game as one full-screen canvas driven by its own thread. Each frame, run() leaves the
 * current state and enters requestedState when the two differ; entering may span several frames
 * while continueLoading fills images and data in 100 ms slices. It then updates the settled state
 * from keyState, the bit mask built by keyPressed and keyReleased, and paint draws that state's
 * screen and soft key bars, or the loading bar. Menus share the static menuIds and menuLabelIds
 * arrays filled by setMenuItems. Gameplay lives in the Board held in gameScene. saveGame and
 * loadGame keep settings and progress in one record-store record, and initialize must run before
 * the loop starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable, GameConstants {

	/*********************************************************************/
	/**
	 * Static and Constant Members
	 */
	/*********************************************************************/
	private static Random random;
	/**
	 * Set by the constructor and used for application properties, platform requests and
	 * notifyDestroyed, so it must be assigned before initialize or run touch it.
	 */
	public static GameMidlet midlet;
	// array to hold the graphics
	public static Image[] images = null;
	/**
	 * Index into images that drawTitleBar centres in the black bar at the top. Menu screens set it
	 * to 39, and the leave steps that free MENU_IMAGES before gameplay set it back to 0.
	 */
	private static int titleImageIndex = 0;
	// array to hold the graphics widths
	public static int[] imageWidths = null;
	// array to hold the graphics heights
	public static int[] imageHeights = null;
	/**
	 * Ids of the entries in the list being shown. The input handlers switch on these values, and
	 * the parallel menuLabelIds holds the index in strings of each entry's label, so both arrays
	 * always have the same length.
	 */
	private static int[] menuIds = null;
	/**
	 * Ids of the open sub-menu or choice list, with subMenuLabelIds parallel to it. Both are null
	 * whenever hasSubMenu is false after a reset, and drawOptionList draws nothing while
	 * subMenuIds is null.
	 */
	private static int[] subMenuIds = null;
	private static int[] menuLabelIds = null;
	private static int[] subMenuLabelIds = null;

	/*********************************************************************/
	/**
	 * Standard Members
	 */
	/*********************************************************************/
	private static Graphics graphics = null;
	// A class to manage the Graphics on the device
	private static GameGraphics screenGraphics = null;
	/**
	 * Time at the start of the current frame; the frame limiter at the end of run measures against
	 * it.
	 */
	private long lastFrameTime = 0L;
	/**
	 * Cleared by nothing in this class, so run loops until the MIDlet is destroyed or an exception
	 * escapes the loop.
	 */
	private boolean running = true;
	/**
	 * True while an enter step is still loading across frames. While it is set, the leave switch
	 * is skipped and state is not yet replaced, so only the enter step repeats on the following
	 * frames.
	 */
	private boolean transitioning = false;
	/**
	 * Set before the leave switch; each leave branch clears it again, which lets the enter step
	 * run on the same frame. If it stayed true, the enter step and the state commit would both be
	 * skipped.
	 */
	private boolean handled = false;
	/**
	 * The state left at the last committed change. The exit prompt, the text screen and the pause
	 * menu read it to decide where Back leads.
	 */
	private int previousState = 0;
	private int state = 0;
	/**
	 * Public so that other classes can request a screen change; run compares it with state at the
	 * top of every frame.
	 */
	public static int requestedState = 1;

	// For loading
	private boolean loading = false;
	/**
	 * Progress counters of the current load: continueLoading advances loadedSteps, and the loading
	 * bar fills in proportion to loadedSteps / totalSteps.
	 */
	private int loadedSteps = 0;
	private int totalSteps = 0;
	// Arrays to hold the id's to be loaded
	private int loadQueue[] = null;

	// Flag to tell when we need to redraw
	private static boolean needsRepaint = false;

	// Flag to tell when we need to redraw, regardless of needsRepaint
	private static boolean selectionChanged = false;

	/**
	 * Top-left corner of the centred logo, recomputed from the image size on every logo frame.
	 */
	private int logoX;
	private int logoY;

	// Timing of the logo and opening screens
	private long stateStartTime = 0L;
	/**
	 * Time sampled by the update of the logo and opening states; paint compares it with
	 * stateStartTime to pick which logo to draw.
	 */
	private long now = 0L;
	/**
	 * When the canvas is hidden during the logo state, showNotify adds the hidden time to
	 * stateStartTime, so the logo timing ignores the pause.
	 */
	private long pausedDuration = 0L;
	/**
	 * Set by hideNotify and read back by showNotify to measure how long the canvas was hidden.
	 */
	private long hideTime = 0L;

	// Opening screen utilities
	private int scrollSpeed;
	/**
	 * Per-frame speeds of the opening animation: scrollStep moves the soft key panel up, and
	 * shakeStep moves the title image in from the right edge.
	 */
	private int scrollStep;
	private int shakeStep;
	private int xPos;
	private int yPos;
	/**
	 * Vertical offset of the black title bar; it starts at -43, fully above the screen, and grows
	 * to 0.
	 */
	private int offsetY;
	private boolean useAltImage = true;

	// Panels
	private int scrollX;
	private int scrollY;
	private int panelX;
	private int panelY;
	/**
	 * Set to 0 on every screen entry; nothing in this class reads it.
	 */
	private int panelVelocity;
	/**
	 * Top edge of the left soft key bar. paint draws the right bar at panelY, so the two bars
	 * share a row once panelY reaches panelTargetY.
	 */
	private int panelTargetY;

	// List
	private int listX = 17;
	private int listY = 55;
	/**
	 * When non-zero, every list row gets a one-pixel outline.
	 */
	private int showBorders = 1;

	// Track menu selection.
	private int menuSelection = 0;
	private int subSelection = 0;

	// Mode of menu to use
	private int menuMode = -1;
	// true if a menu has a sub menu
	private boolean hasSubMenu = false;
	// First visible item of a scrolled menu list
	private int scrollOffset = 0;

	// actual gameplay screen
	private static Board gameScene;

	// track keys pressed
	public static int keyState;

	/**
	 * Set by hideNotify and cleared by showNotify. While it is set, run does no frame work and
	 * paint returns at once.
	 */
	private boolean paused = false;

	/*********************************************************************/
	/**
	 * Game Data
	 */
	/*********************************************************************/

	// Fonts
	public static BitmapFont font;

	// Game Sound
	public static SoundPlayer sound;

	// The game strings
	public static String[] strings;

	// Store the language requested.
	private static int languageIndex = 0;

	// Selected choice on the sound prompt
	private int confirmIndex = 1;

	// Roster
	public static UnitRoster unitRoster;
	/**
	 * Saved and loaded with the rest of the progress; nothing else here changes it.
	 */
	public static int unlockCount = 0;

	private OptionsPanel optionsPanel;
	private RecordsPanel recordsPanel;
	private InfoPanel infoPanel;

	// Store immediate stats
	public static int difficulty = 1;
	// Store user stats
	public static int[] playerStats = { 10, 10, 10, 10 };
	public static int[] recentChoices = { -1, -1, -1 };
	public static boolean statsDirty = true;

	// Common Game Actions
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	public static boolean vibrateOn = true;

	// Game progress
	public static Vector[] savedSlots = new Vector[12];
	public static int chapter = 1;
	public static boolean bonusUnlocked = false;
	public static int rankCount = 0;
	public static int weaponCount = 0;
	public static int itemCount = 0;

	// Name Entry Screen
	public static boolean nameDirty = false;
	public static String playerName = "";
	private String[] nameLines;
	private int nameIndex = 0;
	/**
	 * Cleared by the first confirm on entry 19 while progress exists. This shows the overwrite
	 * prompt and locks list navigation until a second confirm or Back sets it again.
	 */
	private boolean slotAvailable = true;
	/**
	 * Cleared by the first confirm on entries 2 or 4, which shows the prompt screen and locks
	 * navigation. A second confirm launches the platform request, and Back from the top menu sets
	 * it again.
	 */
	private boolean hasSave = true;

	public static boolean vibrateEnabled = true;

	/**
	 * Selects which list and resources a stage run uses: 0 story stages, 1 WEAPON_STAGES, 2
	 * ITEM_STAGES, 3 rank stages (mapped to stage resources 10 or 17), and 4 a random stage.
	 */
	private int menuKind = 0;

	private String[] saveLines;
	private int saveIndex = 0;

	// Which of the two pages of the text screen is shown
	private int optionIndex = 0;

	private int recordIndex = 0;
	private String[] recordLines;
	/**
	 * Label string of each story stage. The first six use 492 and the rest 493, and drawMenuList
	 * numbers the 492 entries from 1 and the 493 entries from 1 again, counting from index 6.
	 */
	private static int[] rankLabelIds = { 492, 492, 492, 492, 492, 492, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493 };
	private static int[] weaponLabelIds = { 493, 493, 493, 493, 493, 493, 493 };
	private static int[] itemLabelIds = { 493, 493, 493, 493, 493, 493, 493, 493 };
	/**
	 * Stage index handed to Board and used to pick STAGE_RESOURCES. During play it follows
	 * Board.currentStage once the new stage has loaded.
	 */
	private int selectedSlot = 0;

	/**
	 * Highest story stage reached. The stage list shows maxStage + 1 entries, and starting over
	 * with entry 19 resets it to 0.
	 */
	public static int maxStage = 0;
	/**
	 * Non-zero only when both ms-upSell and ms-upSellUrl application properties exist; it selects
	 * UPSELL_MENU and changes several menu routes.
	 */
	public static int upsellLevel = 0;
	private String upsellUrl = "";

	/**
	 * Non-zero only when both ms-demoMode and ms-demoUrl exist; a value of 2 also enables the
	 * launch key on the demo screen.
	 */
	public static int demoLevel = 0;
	public static String demoUrl = "";
	/**
	 * Set just before any platformRequest, so that showNotify can close the MIDlet when the canvas
	 * returns while the prompt state is open.
	 */
	public static boolean platformRequested = false;

	/**
	 * When true, paint skips the left soft key bar; the sound prompt with saved data, name entry
	 * and a pending purchase in the options panel set it.
	 */
	private boolean barHidden = false;

	/*********************************************************************/
	/**
	 * Non Static Member Functions - Constructor Function
	 * 
	 * @param midlet
	 *            Used for Display
	 */
	/*********************************************************************/

	public GameState() {
	}

	/**
	 * Keeps the MIDlet in the shared static field, seeds the generator used by randomInt and
	 * switches the canvas to full-screen mode; loading waits for initialize.
	 */
	public GameState(GameMidlet midlet) {
		GameState.midlet = midlet;

		// Init random
		random = new Random();

		// Go fullscreen
		setFullScreenMode(true);
	}

	/*********************************************************************/
	/**
	 * Non Static Member Functions - General Functions
	 */
	/*********************************************************************/
	// Initialize all game data. This happens once at load.
	public final void initialize() {
		// Create the array to hold the graphics and their size
		images = new Image[101];
		// All three tables have 101 slots, so an image id must be below 101; ids 102 and up, and
		// id 18, are data files that continueLoading handles separately.
		imageWidths = new int[101];
		imageHeights = new int[101];

		// Zero out the graphics and initialize size
		for (int i = 0; i < 101; i++) {
			images[i] = null;
			imageWidths[i] = 0;
			imageHeights[i] = 0;
		}

		// Fonts
		font = new BitmapFont(176, 8);
		// Eight font slots, 0 to 7, are filled from FONT_FILES, each with its character set and
		// size; later drawing calls pick a slot by this number.
		font.loadFont(2, FONT_FILES[2], FONT_CHARS_MEDIUM, 8);
		font.loadFont(0, FONT_FILES[0], FONT_CHARS_BOLD, 9);
		font.loadFont(1, FONT_FILES[1], FONT_CHARS_MEDIUM, 8);
		font.loadFont(3, FONT_FILES[3], FONT_CHARS_MEDIUM, 8);
		font.loadFont(4, FONT_FILES[4], FONT_CHARS_LARGE, 14);
		font.loadFont(5, FONT_FILES[5], FONT_CHARS_LARGE, 14);
		font.loadFont(6, FONT_FILES[6], FONT_CHARS_MEDIUM, 8);
		font.loadFont(7, FONT_FILES[7], FONT_CHARS_SMALL, 7);
		font.setDelimiter(';');

		// Sound
		sound = new SoundPlayer("audio/midi");

		// Each slot starts as a vector holding only the count 0. loadGame replaces that count with
		// setElementAt and appends values after it, so the count must exist before any load.
		for (int i = 0; i < savedSlots.length; i++) {
			savedSlots[i] = new Vector();
			savedSlots[i].addElement(new Integer(0));
		}

		// Upsell sequence
		String temp;
		// The upsell level is parsed only when both properties are present; a missing URL leaves
		// the level at 0, so the upsell menu never appears without a target address.
		if ((temp = midlet.getAppProperty("ms-upSell")) != null) {
			upsellUrl = midlet.getAppProperty("ms-upSellUrl");
			if (upsellUrl != null) {
				upsellLevel = Integer.parseInt(temp);
			} else {
				upsellLevel = 0;
			}
		} else {
			upsellLevel = 0;
		}

		// Now for demo mode
		String demoMode;
		// The assignment inside the condition stores demoUrl. When ms-demoMode is missing, the
		// second test never runs and demoUrl keeps its previous value.
		if ((demoMode = midlet.getAppProperty("ms-demoMode")) != null && (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null) {
			demoLevel = Integer.parseInt(demoMode);
		} else {
			demoLevel = 0;
		}

		// Initialize all user specific data
		if (demoLevel != 0 && upsellLevel == 0) {
			// A demo build without upsell always starts from empty progress.
			maxStage = 0;
			chapter = 1;
			bonusUnlocked = false;
			rankCount = 0;
			weaponCount = 0;
			itemCount = 0;
		}

		// When a save record exists, item state is reset, strings are loaded in the current
		// language, loadGame rebuilds progress and the roster from the record, and the method
		// returns before initGameData. Otherwise the default roster is built.
		if (hasSaveData()) {
			for (int i = 0; i < ItemRegistry.items.length; i++) {
				ItemRegistry.items[i].reset();
			}

			strings = Animation.loadStrings(LANGUAGE_FILES[languageIndex], 0, 569);

			loadGame(15);

			requestedState = 1;
			return;
		}
		initGameData();
	}

	public static void vibrate(int duration) {
		if (vibrateEnabled) {
			GameMidlet.midletDisplay.vibrate(200);
		}
	}

	public static void toggleVibrate() {
		if (vibrateEnabled) {
			vibrateEnabled = false;
			return;
		}
		vibrateEnabled = true;
	}

	/**
	 * Puts all four stats back to 10 and marks them dirty.
	 */
	public static void resetPlayerStats() {
		for (int i = 0; i < 4; i++) {
			playerStats[i] = 10;
		}
		statsDirty = true;
	}

	/**
	 * Returns a value from min to max inclusive, using the remainder of the absolute random value.
	 * For example, randomInt(6, 7) takes the remainder modulo 2 and yields 6 or 7.
	 */
	public static int randomInt(int min, int max) {
		return min + Math.abs(random.nextInt()) % (max + 1 - min);
	}

	/**
	 * Drops each listed image slot so that the collector can reclaim it. Sizes stay in imageWidths
	 * and imageHeights, and a later load of the same id refills the slot.
	 */
	private static void releaseImages(int ids[]) {
		for (int i = 0; i < ids.length; i++) {
			images[ids[i]] = null;
			GameGraphics.collectGarbage();
		}

		GameGraphics.collectGarbage();
	}

	/**
	 * Drops all four menu arrays. Any list drawing after this call needs the arrays set again
	 * first.
	 */
	private static void clearMenu() {
		menuIds = null;
		subMenuIds = null;
		menuLabelIds = null;
		subMenuLabelIds = null;
		GameGraphics.collectGarbage();
	}

	public final void run() {
		try {
			// While the game is running
			while (running) {
				// When the canvas is hidden, the loop spins without doing frame work until
				// showNotify clears paused.
				if (!paused) {
					lastFrameTime = System.currentTimeMillis();

					// Check for new states and leave the current one first
					if (requestedState != state) {
						// The leave step runs only on the first frame of a change; later frames of
						// a multi-frame load skip it, because transitioning stays set.
						if (!transitioning) {
							handled = true;
							switch (state) {
							case 1:
								closeOptionsPanel();
								break;
							case 2:
								closeRecordsPanel();
								break;
							case 3:
								startIntro();
								break;
							case 4:
								startOpening();
								break;
							case 5:
								leaveOverlay();
								break;
							case 6:
								resetNameEntry();
								break;
							case 7:
								resetSlotMenu();
								break;
							case 8:
								// Leaving the options list frees its images but keeps the menu
								// arrays, which the next screen replaces.
								handled = false;
								releaseImages(OPTIONS_IMAGES);
								GameGraphics.collectGarbage();
								break;
							case 9:
								// Going from the text screens to the pause menu keeps
								// TEXT_SCREEN_IMAGES, and entering the text screen from state 20
								// skips loading them.
								if (requestedState != 20) {
									releaseImages(TEXT_SCREEN_IMAGES);
									GameGraphics.collectGarbage();
								}
								handled = false;
								break;
							case 10:
								if (requestedState != 20) {
									releaseImages(TEXT_SCREEN_IMAGES);
									GameGraphics.collectGarbage();
								}
								handled = false;
								break;
							case 11:
							case 12:
								resetNewGame();
								break;
							case 13:
								resetOnStateChange();
								break;
							case 14:
								closeInfoPanel();
								break;
							case 15:
								releaseOptionsPanel();
								break;
							case 16:
								releaseInfoPanel();
								break;
							case 17:
								// Leaving the exit prompt for the main menu or the demo screen
								// while a board exists means quitting from the pause menu, so
								// gameplay is torn down here.
								if (gameScene != null && (requestedState == 5 || requestedState == 22)) {
									exitGameplay();
								}
								handled = false;
								break;
							case 18:
								// Music stops whenever gameplay is left. The board is torn down
								// unless the change only opens the pause menu (20) or re-requests
								// gameplay (18).
								SoundPlayer.stopChannel(1);
								if (requestedState != 20 && requestedState != 18) {
									exitGameplay();
								}
								scrollOffset = 0;
								subSelection = 0;
								menuSelection = 0;
								handled = false;
								break;
							case 19:
								handled = false;
								break;
							case 20:
								// Resuming from the pause menu restarts the stage music, except
								// while the board is in any of the listed board states. The menu
								// arrays are then dropped, since gameplay does not use them.
								if (requestedState == 18) {
									if (gameScene.getState() != 27 && gameScene.getState() != 2 && gameScene.getState() != 15
											&& gameScene.getState() != 4 && gameScene.getState() != 3 && gameScene.getState() != 18
											&& gameScene.getState() != 25 && gameScene.getState() != 0 && gameScene.getState() != 17
											&& gameScene.getState() != 26 && gameScene.getState() != 29 && gameScene.getState() != 1) {
										sound.play(1, STAGE_MUSIC[selectedSlot], -1);
									}
									clearMenu();
								}
								handled = false;
								break;
							default:
								handled = false;
								break;
							}
						}

						// Enter requested state
						if (!handled) {
							transitioning = true;
							switch (requestedState) {
							case 1:
								// The first frame only queues LANGUAGE_IMAGES, and later frames
								// load a 100 ms slice each until the whole queue is loaded.
								if (loadQueue == null) {
									startLoading(LANGUAGE_IMAGES);
								} else {
									continueLoading();
								}

								// Finish loading
								if (loadedSteps >= totalSteps) {
									// The right soft key panel starts SOFTKEY_WIDTHS[0] pixels
									// left of x 124. Its black 52-pixel part then runs from 124 to
									// 176, so it ends at the screen edge.
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;
									transitioning = false;
									loading = false;
									needsRepaint = true;

									// Load the text for this screen
									if (strings == null) {
										// Strings are only loaded here when none exist yet, using
										// language file 0; a confirmed language choice reloads
										// them before moving on.
										strings = Animation.loadStrings(LANGUAGE_FILES[0], 0, 569);
									}

									loadQueue = null;
								}
								break;
							case 2:
								if (loadQueue == null) {
									startLoading(SOUND_PROMPT_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;
									transitioning = false;
									loading = false;
									needsRepaint = true;
									loadQueue = null;
									// With saved data there is no Back on the sound prompt, so the
									// left bar is hidden.
									if (hasSaveData()) {
										barHidden = true;
										break;
									}
									barHidden = false;
								}
								break;
							case 3:
								// Progress and settings are written once as the logos start.
								saveGame();

								// Show the intro logo
								if (loadQueue == null) {
									startLoading(LOGO_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									logoX = 0;
									logoY = 0;
									transitioning = false;
									loading = false;
									needsRepaint = true;
									loadQueue = null;
								}
								break;
							case 4:
								if (loadQueue == null) {
									startLoading(OPENING_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									// Resetting stateStartTime to 0 makes the first update frame
									// take a fresh start time.
									stateStartTime = 0L;
									now = 0L;
									useAltImage = true;

									// Opening animation initialization
									offsetY = -43;
									scrollSpeed = 14;
									scrollStep = 3;
									// The title image slides in from x 176 in steps of a third of
									// its width. For example, a 60-pixel-wide image moves 20
									// pixels a frame.
									shakeStep = imageWidths[98] / 3;
									xPos = 176;
									// The title image sits on the bottom edge of the 220-pixel
									// screen.
									yPos = 220 - imageHeights[98];

									// Reset the panel
									panelX = 124 - SOFTKEY_WIDTHS[0];
									// The panel starts 15 pixels below its resting row of 205;
									// paint raises it by scrollStep each frame, 220, 217 and so on
									// down to 205, so it takes five frames.
									panelY = 220;
									panelVelocity = 0;
									panelTargetY = 220;

									// Channel 1 carries the looping music, track 0 on the menus;
									// -1 is passed for the loop argument here and for every other
									// menu track.
									sound.play(1, 0, -1);
									transitioning = false;
									menuMode = 0;
									needsRepaint = true;
									loadQueue = null;
								}
								break;
							case 5:
								// Show the main menu
								if (state != 17 && state != 7 && state != 8 && state != 10 && state != 15 && state != 11
										&& state != 16 && state != 6 && state != 9 && state != 13 && state != 14 && state != 12
										|| previousState == 20) {
									if (loadQueue == null) {
										int[] queue = new int[MENU_IMAGES.length];
										for (int i = 0; i < MENU_IMAGES.length; i++) {
											queue[i] = MENU_IMAGES[i];
										}
										startLoading(queue);
									} else {
										continueLoading();
									}
								}

								if (loadedSteps >= totalSteps) {
									menuIds = null;
									menuLabelIds = null;
									titleImageIndex = 39;

									// Reset the panel
									scrollX = 0;
									scrollY = 0;
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;

									// List
									listX = 17;
									listY = 55;
									showBorders = 1;

									// Menu stuff
									if (upsellLevel != 0) {
										// Each label index counts up from the first label by the
										// id's distance from the first id. If the first entry's id
										// is 1 and another's is 3, that entry shows string 23 + 2
										// = 25.
										menuIds = new int[UPSELL_MENU.length];
										for (int i = 0; i < UPSELL_MENU.length; i++) {
											menuIds[i] = UPSELL_MENU[i];
										}

										menuLabelIds = new int[UPSELL_MENU.length];
										for (int i = 0; i < UPSELL_MENU.length; i++) {
											menuLabelIds[i] = 23 + (menuIds[i] - menuIds[0]);
										}
									} else if (demoLevel != 0) {
										menuIds = new int[DEMO_MENU.length];
										for (int i = 0; i < DEMO_MENU.length; i++) {
											menuIds[i] = DEMO_MENU[i];
										}

										menuLabelIds = new int[DEMO_MENU.length];
										for (int i = 0; i < DEMO_MENU.length; i++) {
											menuLabelIds[i] = 24 + (menuIds[i] - menuIds[0]);
										}
									} else {
										menuIds = new int[MAIN_MENU.length];
										for (int i = 0; i < MAIN_MENU.length; i++) {
											menuIds[i] = MAIN_MENU[i];
										}

										menuLabelIds = new int[MAIN_MENU.length];
										for (int i = 0; i < MAIN_MENU.length; i++) {
											menuLabelIds[i] = 23 + (menuIds[i] - menuIds[0]);
										}
									}

									// The main menu always opens with no sub-menu, at its first
									// entry, in mode 0.
									subMenuIds = null;
									subMenuLabelIds = null;
									hasSubMenu = false;
									menuMode = 0;
									subSelection = 0;
									menuSelection = 0;

									transitioning = false;
									needsRepaint = true;
									sound.play(1, 0, -1);
									loadQueue = null;
									slotAvailable = true;
								}
								break;
							case 6:
								if (loadQueue == null) {
									startLoading(MENU_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									menuIds = null;
									menuLabelIds = null;
									titleImageIndex = 39;

									// Reset the panel
									scrollX = 0;
									scrollY = 0;
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;

									// List
									listX = 17;
									listY = 55;
									showBorders = 1;

									// Menu stuff
									if (upsellLevel != 0) {
										menuIds = new int[UPSELL_MENU.length];
										for (int i = 0; i < UPSELL_MENU.length; i++) {
											menuIds[i] = UPSELL_MENU[i];
										}

										menuLabelIds = new int[UPSELL_MENU.length];
										for (int i = 0; i < UPSELL_MENU.length; i++) {
											menuLabelIds[i] = 23 + (menuIds[i] - menuIds[0]);
										}
									} else if (demoLevel != 0) {
										menuIds = new int[DEMO_MENU.length];
										for (int i = 0; i < DEMO_MENU.length; i++) {
											menuIds[i] = DEMO_MENU[i];
										}

										menuLabelIds = new int[DEMO_MENU.length];
										for (int i = 0; i < DEMO_MENU.length; i++) {
											menuLabelIds[i] = 25 + (menuIds[i] - menuIds[0]);
										}
									} else {
										menuIds = new int[MAIN_MENU.length];
										for (int i = 0; i < MAIN_MENU.length; i++) {
											menuIds[i] = MAIN_MENU[i];
										}

										menuLabelIds = new int[MAIN_MENU.length];
										for (int i = 0; i < MAIN_MENU.length; i++) {
											menuLabelIds[i] = 23 + (menuIds[i] - menuIds[0]);
										}
									}

									hasSubMenu = false;
									menuMode = 0;
									menuSelection = 0;
									scrollOffset = 0;
									nameIndex = 0;
									font.setStyle(1);
									// The player name is wrapped into lines for a 156-pixel area,
									// and up and down later step nameIndex through them.
									nameLines = font.wrapText(2, playerName.toUpperCase(), 156, 2);
									font.resetStyle();

									transitioning = false;
									barHidden = true;
									needsRepaint = true;
									sound.play(1, 0, -1);
									loadQueue = null;
								}
								break;
							case 7:
								titleImageIndex = 39;
								scrollX = 0;
								scrollY = 0;
								panelX = 124 - SOFTKEY_WIDTHS[0];
								panelY = 205;
								panelVelocity = 0;
								panelTargetY = 205;
								listX = 17;
								listY = 110;
								showBorders = 1;
								// The stage list is built without loading, from the counts of
								// unlocked stages of the chosen kind. For the story list, maxStage
								// 2 gives three entries, for STORY_STAGES[0] to STORY_STAGES[2].
								if (menuKind == 3) {
									menuIds = new int[rankCount];
									for (int i = 0; i < rankCount; i++) {
										// The rank list uses plain indices 0 to rankCount - 1 as
										// its ids, labelled by strings from 547 on.
										menuIds[i] = i + 0;
									}
									menuLabelIds = new int[rankCount];
									for (int i = 0; i < rankCount; i++) {
										menuLabelIds[i] = i + 547;
									}
								} else if (menuKind == 1) {
									menuIds = new int[weaponCount];
									for (int i = 0; i < weaponCount; i++) {
										menuIds[i] = WEAPON_STAGES[i];
									}
									menuLabelIds = new int[weaponCount];
									for (int i = 0; i < weaponCount; i++) {
										menuLabelIds[i] = weaponLabelIds[i];
									}
								} else if (menuKind == 2) {
									menuIds = new int[itemCount];
									for (int i = 0; i < itemCount; i++) {
										menuIds[i] = ITEM_STAGES[i];
									}
									menuLabelIds = new int[itemCount];
									for (int i = 0; i < itemCount; i++) {
										menuLabelIds[i] = itemLabelIds[i];
									}
								} else {
									menuIds = new int[maxStage + 1];
									for (int i = 0; i < maxStage + 1; i++) {
										menuIds[i] = STORY_STAGES[i];
									}
									menuLabelIds = new int[maxStage + 1];
									for (int i = 0; i < maxStage + 1; i++) {
										menuLabelIds[i] = rankLabelIds[i];
									}
								}
								subMenuIds = null;
								subMenuLabelIds = null;
								hasSubMenu = false;
								// No menuMode is set here, so handleMenuInput treats Back on this
								// list through its state 7 branch.
								menuMode = -1;
								scrollOffset = 0;
								subSelection = 0;
								menuSelection = 0;
								transitioning = false;
								needsRepaint = true;
								loadQueue = null;
								break;
							case 8:
								if (loadQueue == null) {
									startLoading(OPTIONS_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									titleImageIndex = 39;
									scrollX = 0;
									scrollY = 0;
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;
									listX = 0;
									listY = 18;
									showBorders = 1;
									menuIds = new int[OPTIONS_MENU.length];
									for (int i = 0; i < OPTIONS_MENU.length; i++) {
										menuIds[i] = OPTIONS_MENU[i];
									}
									menuLabelIds = new int[OPTIONS_MENU.length];
									for (int i = 0; i < OPTIONS_MENU.length; i++) {
										menuLabelIds[i] = 41 + (menuIds[i] - menuIds[0]);
									}
									subMenuIds = null;
									subMenuLabelIds = null;
									hasSubMenu = false;
									menuMode = 8;
									menuSelection = 0;
									transitioning = false;
									needsRepaint = true;
									loadQueue = null;
								}
								break;
							case 9:
								optionIndex = 0;

								// Arriving from the pause menu skips the load and lets the page
								// set up at once, since the images were kept when leaving for
								// state 20.
								if (state != 20) {
									if (loadQueue == null) {
										startLoading(TEXT_SCREEN_IMAGES);
									} else {
										continueLoading();
									}
								}

								// Finish loading
								if (loadedSteps < totalSteps && state != 20) {
									break;
								}
								// Reset the panel
								panelX = 124 - SOFTKEY_WIDTHS[0];
								panelY = 205;
								panelVelocity = 0;
								panelTargetY = 205;
								// Prepares page 0's wrapped lines and resets the scroll position
								// to their first block.
								loadSaveLines(539);

								transitioning = false;
								needsRepaint = true;
								loadQueue = null;
								break;
							case 10:
								// Show the credits
								if (state != 20) {
									if (loadQueue == null) {
										startLoading(TEXT_SCREEN_IMAGES);
									} else {
										continueLoading();
									}
								}

								if (loadedSteps < totalSteps && state != 20) {
									break;
								}
								// Reset the panel
								panelX = 124 - SOFTKEY_WIDTHS[0];
								panelY = 205;
								panelVelocity = 0;
								panelTargetY = 205;

								// Start on the first entry
								recordIndex = 0;
								font.setStyle(1);
								// The first block shows the MIDlet name and version from the
								// application descriptor, followed by string 560, all wrapped to
								// 107 pixels.
								recordLines = font.wrapText(0, midlet.getAppProperty("MIDlet-Name").toUpperCase() + "|V" + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "|" + strings[560], 107, 16);
								font.resetStyle();

								transitioning = false;
								needsRepaint = true;
								loadQueue = null;
								break;
							case 11:
							case 12:
								// Reset the panel
								panelX = 124 - SOFTKEY_WIDTHS[0];
								panelY = 205;
								panelVelocity = 0;
								panelTargetY = 205;

								transitioning = false;
								needsRepaint = true;
								loadQueue = null;
								break;
							case 13:
								panelX = 124 - SOFTKEY_WIDTHS[0];
								panelY = 205;
								panelVelocity = 0;
								panelTargetY = 205;

								transitioning = false;
								needsRepaint = true;
								loadQueue = null;
								break;
							case 14:
								if (loadQueue == null) {
									startLoading(RECORDS_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									recordsPanel = new RecordsPanel();
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;
									transitioning = false;
									loading = false;
									needsRepaint = true;
									loadQueue = null;
								}
								break;
							case 15:
								if (loadQueue == null) {
									startLoading(PANEL_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									optionsPanel = new OptionsPanel();
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;
									transitioning = false;
									loading = false;
									needsRepaint = true;
									loadQueue = null;
								}
								break;
							case 16:
								if (loadQueue == null) {
									startLoading(RECORDS_IMAGES);
								} else {
									continueLoading();
								}

								if (loadedSteps >= totalSteps) {
									infoPanel = new InfoPanel();
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;
									transitioning = false;
									loading = false;
									needsRepaint = true;
									loadQueue = null;
								}
								break;
							case 17:
								// Coming from the language screen, the strings are reloaded in the
								// highlighted language. From the pause menu (previousState 20),
								// nothing is reset and the prompt simply draws over the last
								// frame.
								if (previousState != 20) {
									if (strings == null || state == 1) {
										strings = Animation.loadStrings(LANGUAGE_FILES[languageIndex], 0, 569);
									}
									titleImageIndex = 39;
									scrollX = 0;
									scrollY = 0;
									panelX = 124 - SOFTKEY_WIDTHS[0];
									panelY = 205;
									panelVelocity = 0;
									panelTargetY = 205;
									transitioning = false;
									needsRepaint = true;
									loadQueue = null;
									break;
								}
								needsRepaint = true;
								loadQueue = null;
								transitioning = false;
								break;
							case 18:
								// Enters gameplay over several frames: it queues the stage
								// resources, loads them and then creates the Board.
								enterGameplay();
								break;
							case 19:
								transitioning = false;
								needsRepaint = true;
								break;
							case 20:
								enterStageMenu();
								break;
							default:
								transitioning = false;
								break;
							}
						}

						// A change is committed only when the enter step finished this frame. Keys
						// are then cleared, so a key pressed during the change does not carry into
						// the new screen.
						if (!transitioning && !handled) {
							previousState = state;
							state = requestedState;
						}

						// Clear the key state
						keyState = 0;
					}

					// Standard updating
					if (requestedState == state) {
						// Update step of the settled state; keyState bits come from mapKeyCode,
						// where 1 is up, 4 down, 2 left, 8 right, 0x10 fire, and 0x100 and 0x200
						// come from key codes -6 and -7.
						switch (state) {
						case 1:
							needsRepaint = true;
							// Up and down wrap through LANGUAGES; with three entries, up from 0
							// goes to 2.
							if ((keyState & 1) != 0) {
								if (--languageIndex < 0) {
									languageIndex = LANGUAGES.length - 1;
								}
								selectionChanged = true;
							} else if ((keyState & 4) != 0) {
								if (++languageIndex > LANGUAGES.length - 1) {
									languageIndex = 0;
								}
								selectionChanged = true;
							} else if ((keyState & 0x10) == 0 && (keyState & 0x200) == 0) {
								if ((keyState & 0x100) != 0) {
									requestedState = 17;
								}
							} else {
								strings = null;
								strings = Animation.loadStrings(LANGUAGE_FILES[languageIndex], 0, 569);
								requestedState = 2;
							}
							keyState = 0;
							break;
						case 2:
							needsRepaint = true;
							if ((keyState & 1) != 0) {
								confirmIndex--;
								if (confirmIndex < 0) {
									confirmIndex = 1;
								}
								selectionChanged = true;
							} else if ((keyState & 4) != 0) {
								confirmIndex++;
								if (confirmIndex > 1) {
									confirmIndex = 0;
								}
								selectionChanged = true;
							} else if ((keyState & 0x10) == 0 && (keyState & 0x200) == 0) {
								// Going back to the language screen is only allowed when no save
								// exists; with a save, the language was already restored from it.
								if ((keyState & 0x100) != 0 && !hasSaveData()) {
									requestedState = 1;
								}
							} else {
								// Row 0 turns both music and effects on; row 1 turns both off.
								if (confirmIndex == 0) {
									SoundPlayer.sfxEnabled = true;
									SoundPlayer.musicEnabled = true;
								} else {
									SoundPlayer.sfxEnabled = false;
									SoundPlayer.musicEnabled = false;
								}
								requestedState = 3;
							}
							keyState = 0;
							break;
						case 3:
							needsRepaint = true;
							// Start timing this
							if (stateStartTime == 0L) {
								stateStartTime = System.currentTimeMillis();
							}

							now = System.currentTimeMillis();

							if (now - stateStartTime > 4000L) {
								requestedState = 4;
							}
							break;
						case 4:
							needsRepaint = true;
							if (stateStartTime == 0L) {
								stateStartTime = System.currentTimeMillis();
							}

							now = System.currentTimeMillis();

							// The alternate title image shows for the first 500 ms, and the main
							// menu is requested after 900 ms.
							if (now - stateStartTime > 500L) {
								useAltImage = false;
							}

							if (now - stateStartTime > 900L) {
								requestedState = 5;
							}
							break;
						case 5:
							updateMenu();
							break;
						case 6:
							if ((keyState & 1) != 0) {
								needsRepaint = true;
								if (nameLines.length > 1) {
									nameIndex--;
									if (nameIndex < 0) {
										nameIndex = 0;
									}
								}
								selectionChanged = true;
							} else if ((keyState & 4) != 0) {
								needsRepaint = true;
								if (nameLines.length > 1) {
									nameIndex++;
									if (nameIndex > nameLines.length - 1) {
										nameIndex = nameLines.length - 1;
									}
								}
								selectionChanged = true;
							} else if ((keyState & 0x200) != 0) {
								requestedState = 5;
							}
							keyState = 0;
							break;
						case 7:
							updateMenu();
							break;
						case 8:
							// The main list is handled first; while a choice list is open, that
							// call changes nothing, and the second call moves within the choices.
							menuSelection = handleOptionInput(menuSelection, menuIds, hasSubMenu);
							if (hasSubMenu) {
								subSelection = handleOptionInput(subSelection, subMenuIds, false);
							}
							break;
						case 9:
							// Left and right flip between the two pages and rebuild saveLines; up
							// and down move through the wrapped blocks of the page and clamp at
							// both ends.
							if ((keyState & 2) != 0) {
								optionIndex--;
								if (optionIndex < 0) {
									optionIndex = 1;
								}
								loadSaveLines(539 + optionIndex);
								needsRepaint = true;
							} else if ((keyState & 8) != 0) {
								optionIndex++;
								if (optionIndex > 1) {
									optionIndex = 0;
								}
								loadSaveLines(539 + optionIndex);
								needsRepaint = true;
							} else if ((keyState & 1) != 0) {
								if (saveLines.length > 1) {
									saveIndex--;
									if (saveIndex < 0) {
										saveIndex = 0;
									}
									needsRepaint = true;
								}
							} else if ((keyState & 4) != 0) {
								if (saveLines.length > 1) {
									saveIndex++;
									if (saveIndex > saveLines.length - 1) {
										saveIndex = saveLines.length - 1;
									}
									needsRepaint = true;
								}
							} else if ((keyState & 0x100) != 0) {
								// Back returns to the pause menu when the text screen was opened
								// from it, and to the main menu otherwise.
								if (previousState == 20) {
									requestedState = 20;
								} else {
									requestedState = 5;
								}
							}
							keyState = 0;
							break;
						case 10:
							if ((keyState & 1) != 0) {
								if (recordLines.length > 1) {
									recordIndex--;
									if (recordIndex < 0) {
										recordIndex = 0;
									}
									needsRepaint = true;
								}
							} else if ((keyState & 4) != 0) {
								if (recordLines.length > 1) {
									recordIndex++;
									if (recordIndex > recordLines.length - 1) {
										recordIndex = recordLines.length - 1;
									}
									needsRepaint = true;
								}
							} else if ((keyState & 0x100) != 0) {
								requestedState = 5;
							}
							keyState = 0;
							break;
						case 11:
						case 12:
							needsRepaint = true;
							if ((keyState & 0x100) != 0) {
								requestedState = 5;
							}
							break;
						case 13:
							needsRepaint = true;
							if ((keyState & 0x100) != 0) {
								requestedState = 5;
								break;
							}
							// Only fire or 0x200 starts the stage; any other key leaves the screen
							// as it is.
							if ((keyState & 0x200) == 0 && (keyState & 0x10) == 0) {
								break;
							}
							requestedState = 18;
							break;
						case 14:
							needsRepaint = true;
							recordsPanel.update();
							break;
						case 15:
							needsRepaint = true;
							optionsPanel.update();
							// While the options panel waits on a purchase, the left bar and its
							// Back label are hidden.
							if (optionsPanel.isPendingPurchase()) {
								barHidden = true;
								break;
							}
							barHidden = false;
							break;
						case 16:
							needsRepaint = true;
							infoPanel.update();
							break;
						case 17:
							// Key 0x100 cancels back to the previous state. Confirming from the
							// pause menu quits the run to the demo screen or main menu, and the
							// leave step frees the board. Otherwise the progress is saved, except
							// when coming from the language screen, and the MIDlet ends.
							if ((keyState & 0x10) == 0 && (keyState & 0x200) == 0) {
								if ((keyState & 0x100) != 0) {
									requestedState = previousState;
								}
								break;
							}
							if (previousState == 20) {
								if (demoLevel != 0) {
									requestedState = 22;
									break;
								}
								requestedState = 5;
								break;
							}
							if (previousState != 1) {
								saveGame();
							}
							midlet.notifyDestroyed();
							break;
						case 18:
							updateGameplay();
							break;
						case 19:
							if ((keyState & 0x200) != 0) {
								requestedState = 18;
							}
							break;
						case 20:
							updateMenu();
							break;
						case 22:
							handleDemoScreen();
							break;
						default:
							break;
						}
					}

					// Repaint the canvas. This calls paint
					repaint();
					serviceRepaints();

					// Let other threads run
					Thread.yield();

					// Limit the frame rate
					long delta;
					// Frames are held to at least 50 ms, at most 20 per second; a frame that took
					// 30 ms sleeps for the remaining 20 ms.
					if ((delta = System.currentTimeMillis() - lastFrameTime) < 50L) {
						try {
							Thread.sleep(50L - delta);
						} catch (Exception e) {
							// Sleep interrupted.
						}
					}
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Stops both sound channels and freezes the loop. If the board was running in a state other
	 * than 29 or 17, outside a load and not heading to the main menu, the pause menu is requested
	 * so play resumes there.
	 */
	protected final void hideNotify() {
		if (paused) {
			return;
		}

		// Stop ALL sounds
		if (sound != null) {
			SoundPlayer.stopChannel(1);
			SoundPlayer.stopChannel(0);
		}

		// Bring up the pause menu when interrupted during gameplay
		if (state == 18 && gameScene.getState() != 29 && gameScene.getState() != 17 && !loading && requestedState != 5) {
			requestedState = 20;
		}

		needsRepaint = false;
		paused = true;
		hideTime = System.currentTimeMillis();
	}

	/**
	 * Resumes the loop and redraws. It ends the MIDlet when it returns from a platform request
	 * while the prompt state is open, and restarts the menu music only in menu screens with no
	 * board.
	 */
	protected final void showNotify() {
		if (!paused) {
			return;
		}

		// Quit when coming back from a platform request
		if (!hasSave && platformRequested) {
			midlet.notifyDestroyed();
		}

		needsRepaint = true;
		paused = false;

		// Play music if not in game
		if (state != 20 && state != 18 && state != 1 && state != 2 && state != 3 && state != 0 && gameScene == null && requestedState != 18
				&& sound != null) {
			try {
				sound.play(1, 0, -1);
			} catch (Exception e) {
			}
		}

		keyState = 0;

		// Only the logo state is timed by wall clock across a pause. If the canvas was hidden 1500
		// ms into the logos for 3000 ms, stateStartTime moves forward 3000 ms and the logos
		// continue from 1500 ms.
		if (state == 3) {
			pausedDuration = System.currentTimeMillis() - hideTime;
			stateStartTime += pausedDuration;
		}
	}

	public final void paint(Graphics g) {
		if (paused) {
			return;
		}

		// The first Graphics object handed to paint is cached and wrapped once; later calls draw
		// through the same GameGraphics.
		if (graphics == null) {
			graphics = g;
		}

		if (screenGraphics == null) {
			screenGraphics = new GameGraphics(g);
		}

		GameGraphics gg = screenGraphics;

		// Screens are drawn only when no load runs, no change is pending, and the board, if any,
		// is on its selected stage or not in story mode. This skips frames while a stage swap
		// loads its resources.
		if (!loading && state == requestedState && (gameScene == null || Board.currentStage == selectedSlot || menuKind != 0)) {
			// Redraw the objects
			switch (state) {
			case 1: {
				// Rows take their height from image 42, with one pixel of overlap (lineHeight =
				// height - 1) so that adjacent borders share a line. Only the left quarter of
				// image 42 is shown through the clip as the handle.
				int itemHeight = imageHeights[42];
				int handleWidth = imageWidths[42] / 4;
				int lineHeight = itemHeight - 1;
				int textHeight = font.getHeight(1);
				gg.setColor(0x000000);
				gg.setClip(0, 0, 176, 220);
				gg.fillRect(0, 0, 176, 220);
				font.setStyle(1);
				for (int i = 0; i < LANGUAGES.length; i++) {
					gg.setColor(0x000000);
					// Each row is a handle box plus a 79-pixel label box. With a 15-pixel image,
					// rows start at y 73, 87, 101 and so on.
					gg.fillRect(39, 73 + lineHeight * i, handleWidth - 1, lineHeight);
					gg.fillRect(handleWidth + 39 - 1, 73 + lineHeight * i, 79, lineHeight);
					if (showBorders != 0) {
						gg.setColor(0xFFFFFF);
						gg.drawRect(handleWidth + 39 - 1, 73 + lineHeight * i, 79, lineHeight);
						gg.drawRect(39, 73 + lineHeight * i, handleWidth - 1, lineHeight);
					}
					// Text is centred in the row: y = row top + lineHeight / 2 - textHeight / 2. A
					// 14-pixel row with 8-pixel text draws 3 pixels below the top.
					font.drawString(gg, 2, strings[i + 504].toUpperCase(), handleWidth + 39 + 8, 73 + lineHeight * i + (lineHeight / 2 - textHeight / 2), 19);
				}
				// The selected row is drawn again over the list with a filled white label box, a
				// second font and the handle image, so it stands out.
				gg.setColor(0x000000);
				gg.fillRect(39, 73 + lineHeight * languageIndex, handleWidth - 1, lineHeight);
				gg.fillRect(handleWidth + 39 - 1, 73 + lineHeight * languageIndex, 79, lineHeight);
				gg.setColor(0xFFFFFF);
				gg.drawRect(handleWidth + 39 - 1, 73 + lineHeight * languageIndex, 79, lineHeight);
				gg.fillRect(handleWidth + 39 - 1, 73 + lineHeight * languageIndex, 79, lineHeight);
				if (showBorders != 0) {
					gg.setColor(0x000000);
					gg.drawRect(handleWidth + 39 - 1, 73 + lineHeight * languageIndex, 79, lineHeight);
				}
				font.drawString(gg, 1, strings[504 + languageIndex].toUpperCase(), handleWidth + 39 + 8, 73 + lineHeight * languageIndex + (lineHeight / 2 - textHeight / 2), 19);
				gg.setClip(39, 73 + lineHeight * languageIndex, handleWidth, itemHeight);
				gg.drawImage(images[42], 39, 73 + lineHeight * languageIndex);
				font.resetStyle();
				needsRepaint = false;
				break;
			}
			case 2: {
				int itemHeight = imageHeights[42];
				int handleWidth = imageWidths[42] / 4;
				int lineHeight = itemHeight - 1;
				int textHeight = font.getHeight(1);
				gg.setColor(0x000000);
				gg.setClip(0, 0, 176, 220);
				gg.fillRect(0, 0, 176, 220);
				font.setStyle(1);
				font.drawString(gg, 2, strings[43].toUpperCase(), 88, 73, 25);
				for (int i = 0; i < SOUND_CHOICES.length; i++) {
					gg.setColor(0x000000);
					gg.fillRect(39, 86 + lineHeight * i, handleWidth - 1, lineHeight);
					gg.fillRect(handleWidth + 39 - 1, 86 + lineHeight * i, 79, lineHeight);
					if (showBorders != 0) {
						gg.setColor(0xFFFFFF);
						gg.drawRect(handleWidth + 39 - 1, 86 + lineHeight * i, 79, lineHeight);
						gg.drawRect(39, 86 + lineHeight * i, handleWidth - 1, lineHeight);
					}
					font.drawString(gg, 2, strings[i + 1].toUpperCase(), handleWidth + 39 + 8, 86 + lineHeight * i + (lineHeight / 2 - textHeight / 2), 19);
				}
				gg.setColor(0x000000);
				gg.fillRect(39, 86 + lineHeight * confirmIndex, handleWidth - 1, lineHeight);
				gg.fillRect(handleWidth + 39 - 1, 86 + lineHeight * confirmIndex, 79, lineHeight);
				gg.setColor(0xFFFFFF);
				gg.drawRect(handleWidth + 39 - 1, 86 + lineHeight * confirmIndex, 79, lineHeight);
				gg.fillRect(handleWidth + 39 - 1, 86 + lineHeight * confirmIndex, 79, lineHeight);
				if (showBorders != 0) {
					gg.setColor(0x000000);
					gg.drawRect(handleWidth + 39 - 1, 86 + lineHeight * confirmIndex, 79, lineHeight);
				}
				font.drawString(gg, 1, strings[1 + confirmIndex].toUpperCase(), handleWidth + 39 + 8, 86 + lineHeight * confirmIndex + (lineHeight / 2 - textHeight / 2), 19);
				gg.setClip(39, 86 + lineHeight * confirmIndex, handleWidth, itemHeight);
				gg.drawImage(images[42], 39, 86 + lineHeight * confirmIndex);
				font.resetStyle();
				needsRepaint = false;
				break;
			}
			case 3:
				// Draw logos
				if (needsRepaint) {
					// Which logo shows depends on the elapsed time set by the update step; outside
					// the 0 to 4000 ms windows nothing is drawn.
					if (now - stateStartTime > 0L && now - stateStartTime <= 2000L) {
						gg.setClip(0, 0, 176, 220);
						gg.setColor(0x000000);
						gg.fillRect(0, 0, 176, 220);

						logoX = 88 - (imageWidths[37] >> 1);
						logoY = 110 - (imageHeights[37] >> 1);
						gg.setClip(logoX, logoY, imageWidths[37], imageHeights[37]);
						gg.drawImageAnchored(images[37], logoX, logoY, 20);
					} else if (now - stateStartTime > 2000L && now - stateStartTime <= 4000L) {
						gg.setClip(0, 0, 176, 220);
						gg.setColor(0x000000);
						gg.fillRect(0, 0, 176, 220);

						logoX = 88 - (imageWidths[38] >> 1);
						logoY = 110 - (imageHeights[38] >> 1);
						gg.setClip(logoX, logoY, imageWidths[38], imageHeights[38]);
						gg.drawImageAnchored(images[38], logoX, logoY, 20);
					}
				}

				needsRepaint = false;
				break;
			case 4:
				if (needsRepaint) {
					// Each frame raises the panel, lowers the title bar by scrollSpeed and slides
					// the image left. offsetY goes -43, -29, -15, -1, then 13, clamped to 0, so
					// the bar settles in four frames.
					if (panelY > 205) {
						panelY -= scrollStep;
						panelTargetY -= scrollStep;
					}

					// Begin scrolling the title
					if (offsetY < 0) {
						offsetY += scrollSpeed;
					}

					if (offsetY > 0) {
						offsetY = 0;
					}

					// The slide stops once xPos is within 2 pixels of right alignment. A 60-pixel
					// image with step 20 goes 176, 156, 136, 116 and stops, because 116 is not
					// above 118.
					if (xPos > 176 - imageWidths[98] + 2) {
						xPos -= shakeStep;
					}

					// Draw the opening
					gg.setClip(0, 0, 176, 220);
					gg.setColor(0xFFFFFF);
					gg.fillRect(0, 0, 176, 220);

					gg.drawImage(images[40], 0, 0);

					// The alternate image 99 replaces image 98 only after the slide has ended and
					// while useAltImage is still set.
					if (useAltImage && xPos <= 176 - imageWidths[98] + 2) {
						gg.setClip(176 - imageWidths[99], yPos, imageWidths[99], imageHeights[99]);
						gg.drawImage(images[99], xPos - 2, yPos);
					} else {
						gg.setClip(176 - imageWidths[98], yPos, imageWidths[98], imageHeights[98]);
						gg.drawImage(images[98], xPos - 2, yPos);
					}

					// Black top title bar
					gg.setClip(0, 0, 176, 43);
					gg.setColor(0x000000);
					gg.fillRect(0, offsetY, 176, 43);

					gg.drawImage(images[39], 88 - imageWidths[39] / 2, offsetY + 21 - imageHeights[39] / 2);

					gg.setClip(0, 0, 176, 220);
				}

				// Reset this so it draws again
				needsRepaint = true;
				selectionChanged = true;
				break;
			case 5:
				drawScreen(gg);
				break;
			case 6:
				// The name panel is drawn over the menu screen, a 73-pixel black band at y 74,
				// with the title, the current name line and up and down arrows when more lines
				// exist.
				if (needsRepaint || selectionChanged) {
					drawScreen(gg);
					int textHeight = font.getHeight(1);
					gg.setClip(0, 0, 176, 220);
					gg.setColor(0x000000);
					gg.fillRect(0, 74, 176, 73);
					font.setStyle(1);
					int titleY = textHeight + 74;
					font.drawString(gg, 2, strings[558], 88, titleY, 144);
					int upArrowY = titleY + textHeight * 2;
					if (nameIndex > 0) {
						gg.setColor(0xFFFFFF);
						// The arrow is six one-pixel columns at 88 plus or minus i, each starting
						// i pixels lower and all ending on the same row, which forms a triangle
						// pointing up.
						for (int i = 0; i < 6; i++) {
							gg.fillRect(i + 88, upArrowY + 6 + i, 1, 6 - i + 1);
							gg.fillRect(88 - i, upArrowY + 6 + i, 1, 6 - i + 1);
						}
					}
					int textY = upArrowY + (textHeight + 6);
					font.drawWrapped(gg, 2, nameLines[nameIndex], 88, textY + textHeight / 2, 156, 145);
					int downArrowY = textY + (textHeight * 2 + textHeight);
					if (nameLines.length > 1 && nameIndex < nameLines.length - 1) {
						gg.setColor(0xFFFFFF);
						gg.setClip(0, 0, 176, 220);
						for (int i = 0; i < 6; i++) {
							// Here every column starts on the same row and is shorter as i grows,
							// so the triangle points down.
							gg.fillRect(i + 88, downArrowY, 1, 6 - i + 1);
							gg.fillRect(88 - i, downArrowY, 1, 6 - i + 1);
						}
					}
					font.resetStyle();
				}
				needsRepaint = false;
				selectionChanged = false;
				break;
			case 7:
				if (needsRepaint) {
					gg.setClip(0, 0, 176, 220);
					gg.drawImage(images[100], 0, 0);
					drawTitleBar(gg);
					gg.setClip(0, 0, 176, 220);
					font.drawString(gg, 0, strings[494], 88, 73, 9);
				}
				if (needsRepaint || selectionChanged) {
					drawMenuList(gg);
				}
				needsRepaint = false;
				selectionChanged = false;
				break;
			case 8:
				if (needsRepaint || selectionChanged) {
					font.setStyle(1);
					font.prepareText(1, strings[30].toUpperCase());
					gg.setClip(0, 0, 176, 220);
					gg.drawImage(images[40], 0, 0);
					gg.setColor(0xFFFFFF);
					gg.fillRect(0, 0, 176, 12);
					gg.setColor(0x000000);
					gg.drawLine(0, 12, 176, 12);
					gg.setClip(2, 0, ICON_WIDTHS[0], 12);
					gg.drawImage(images[88], 2 - ICON_OFFSETS[0], 0);
					gg.setClip(0, 0, 176, 220);
					gg.setStrokeStyle(GameGraphics.DOTTED);
					int titleX = 2 + (2 + ICON_WIDTHS[0]);
					gg.drawLine(titleX, 0, titleX, 12);
					titleX += 3;
					font.drawString(gg, 1, strings[30].toUpperCase(), titleX, 6, 35);
					gg.setClip(0, 0, 176, 220);
					gg.setStrokeStyle(0);
					gg.drawLine(0, 190, 176, 190);
					font.setStyle(1);
					// The help text of the selected option is string 510 + id - 10, so option id
					// 10 uses string 510.
					font.drawString(gg, 1, strings[510 + OPTIONS_MENU[menuSelection] - 10].toUpperCase(), 5, 197, 34);
					font.resetStyle();

					// Option list with the current value of each option
					font.setStyle(2);
					int selection = menuSelection;
					boolean expanded = hasSubMenu;
					int itemHeight = imageHeights[42];
					int handleWidth = imageWidths[42] / 4;
					int lineHeight = itemHeight - 1;
					int textHeight = font.getHeight(1);
					int expandOffset = 0;
					int valueLabel = 0;
					gg.setStrokeStyle(0);
					for (int i = 0; i < menuIds.length; i++) {
						String label = strings[menuLabelIds[i]].toUpperCase();
						// The row of the expanded option is skipped, and rows below it move down
						// by one line less than the number of choices, leaving room for the choice
						// column.
						if (i == selection && expanded) {
							expandOffset = lineHeight * (subMenuIds == null ? 0 : subMenuIds.length - 1);
						} else {
							gg.setColor(0xFFFFFF);
							gg.fillRect(listX, listY + lineHeight * i + expandOffset, handleWidth - 1, lineHeight);
							gg.fillRect(listX + handleWidth - 1, listY + lineHeight * i + expandOffset, 176, lineHeight);
							if (showBorders != 0) {
								gg.setColor(0x000000);
								gg.drawRect(listX + handleWidth - 1, listY + lineHeight * i + expandOffset, 176, lineHeight);
								gg.drawRect(listX, listY + lineHeight * i + expandOffset, handleWidth - 1, lineHeight);
							}
							font.drawString(gg, 1, label.toUpperCase(), listX + handleWidth + 3, listY + lineHeight * i + expandOffset + (lineHeight / 2 - textHeight / 2), 19);
							// Value labels: difficulty 1 to 3 maps to strings 51 to 53, on/off
							// flags to string 1 when on and 2 when off, and the language to 504
							// plus its index.
							switch (menuIds[i]) {
							case 10:
								valueLabel = 51 + (difficulty - 1);
								break;
							case 11:
								valueLabel = 1 + (SoundPlayer.musicEnabled ? 0 : 1);
								break;
							case 12:
								valueLabel = 1 + (SoundPlayer.sfxEnabled ? 0 : 1);
								break;
							case 13:
								valueLabel = 1 + (vibrateEnabled ? 0 : 1);
								break;
							case 14:
								valueLabel = 504 + languageIndex;
								break;
							default:
								break;
							}
							gg.setColor(0x000000);
							gg.drawLine(listX + handleWidth + 3 + 88, listY + lineHeight * i + expandOffset, listX + handleWidth + 3 + 88, listY + lineHeight * i + expandOffset + lineHeight);
							font.drawString(gg, 1, strings[valueLabel].toUpperCase(), listX + handleWidth + 6 + 88, listY + lineHeight * i + expandOffset + (lineHeight / 2 - textHeight / 2), 19);
						}
					}
					gg.setColor(0xFFFFFF);
					String label = strings[menuLabelIds[selection]].toUpperCase();
					gg.fillRect(listX, listY + lineHeight * selection, handleWidth - 1, lineHeight);
					gg.fillRect(listX + handleWidth - 1, listY + lineHeight * selection, 176, lineHeight);
					gg.setColor(0x000000);
					gg.drawRect(listX + handleWidth - 1, listY + lineHeight * selection, 176, lineHeight);
					gg.fillRect(listX + handleWidth - 1, listY + lineHeight * selection, 176, lineHeight);
					if (showBorders != 0) {
						gg.setColor(0xFFFFFF);
						gg.drawRect(listX + handleWidth - 1, listY + lineHeight * selection, 176, lineHeight);
					}
					font.drawString(gg, 2, label.toUpperCase(), listX + handleWidth + 3, listY + lineHeight * selection + (lineHeight / 2 - textHeight / 2), 19);
					gg.setColor(0x000000);
					gg.fillRect(listX, listY + lineHeight * selection, handleWidth - 1, lineHeight);
					gg.setColor(0xFFFFFF);
					gg.drawRect(listX, listY + lineHeight * selection, handleWidth - 1, lineHeight);
					switch (menuIds[selection]) {
					case 10:
						valueLabel = 51 + (difficulty - 1);
						break;
					case 11:
						valueLabel = 1 + (SoundPlayer.musicEnabled ? 0 : 1);
						break;
					case 12:
						valueLabel = 1 + (SoundPlayer.sfxEnabled ? 0 : 1);
						break;
					case 13:
						valueLabel = 1 + (vibrateEnabled ? 0 : 1);
						break;
					case 14:
						valueLabel = 504 + languageIndex;
						break;
					default:
						break;
					}
					gg.setColor(0xFFFFFF);
					gg.drawLine(listX + handleWidth + 3 + 88, listY + lineHeight * selection + expandOffset, listX + handleWidth + 3 + 88, listY + lineHeight * selection + expandOffset + lineHeight);
					font.drawString(gg, 2, strings[valueLabel].toUpperCase(), listX + handleWidth + 6 + 88, listY + lineHeight * (selection - scrollOffset) + expandOffset + (lineHeight / 2 - textHeight / 2), 19);

					// Choices of the selected option
					if (hasSubMenu) {
						int subIndex = subSelection;
						int parentIndex = menuSelection;
						int subItemHeight = imageHeights[42];
						int subHandleWidth = imageWidths[42] / 4;
						int handleImageWidth = imageWidths[42] / 4;
						int subLineHeight = subItemHeight - 1;
						int subTextHeight = font.getHeight(1);
						int subOffset = subLineHeight * parentIndex;
						for (int i = 0; i < subMenuIds.length; i++) {
							gg.setColor(0xFFFFFF);
							gg.fillRect(listX + subHandleWidth + 3 + 88, listY + subLineHeight * i + subOffset, 118, subLineHeight);
							if (showBorders != 0) {
								gg.setColor(0x000000);
								gg.drawRect(listX + subHandleWidth + 3 + 88, listY + subLineHeight * i + subOffset, 118, subLineHeight);
							}
							font.drawString(gg, 1, strings[subMenuLabelIds[i]].toUpperCase(), listX + subHandleWidth + 6 + 88, listY + subLineHeight * i + subOffset + (subLineHeight / 2 - subTextHeight / 2), 19);
						}
						gg.setColor(0x000000);
						gg.fillRect(listX + subHandleWidth + 3 + 88, listY + subLineHeight * subIndex + subOffset, 118, subLineHeight);
						if (showBorders != 0) {
							gg.setColor(0xFFFFFF);
							gg.drawRect(listX + subHandleWidth + 3 + 88, listY + subLineHeight * subIndex + subOffset, 118, subLineHeight);
						}
						gg.setClip(listX + subHandleWidth + 3 + 88 - handleImageWidth, listY + subLineHeight * subIndex + subOffset, handleImageWidth, subItemHeight);
						gg.drawImage(images[42], listX + subHandleWidth + 3 + 88 - handleImageWidth, listY + subLineHeight * subIndex + subOffset);
						font.drawString(gg, 2, strings[subMenuLabelIds[subIndex]].toUpperCase(), listX + subHandleWidth + 6 + 88, listY + subLineHeight * subIndex + subOffset + (subLineHeight / 2 - subTextHeight / 2), 19);
					}
					font.resetStyle();
				}
				selectionChanged = false;
				needsRepaint = false;
				break;
			case 9: {
				font.setStyle(1);
				font.prepareText(1, strings[536].toUpperCase());
				int textHeight = font.getHeight(0);
				font.prepareText(1, "0000000");
				gg.setClip(0, 0, 176, 220);
				// A colour fill stands in for the background when image 40 is not loaded; entering
				// this screen from the pause menu skips loading TEXT_SCREEN_IMAGES.
				if (images[40] == null) {
					gg.setColor(0xEEF10D);
					gg.fillRect(0, 0, 176, 220);
				} else {
					gg.drawImage(images[40], 0, 0);
				}
				gg.setColor(0xFFFFFF);
				gg.fillRect(0, 0, 176, 12);
				gg.setColor(0x000000);
				gg.setClip(0, 0, 176, 220);
				font.drawString(gg, 1, strings[536].toUpperCase(), 88, 6, 41);

				// Left and right arrows around the page title
				gg.setColor(0x000000);
				for (int i = 0; i < 6; i++) {
					// Horizontal runs of width 7 - i, starting further right as they leave the
					// middle row, form an arrow pointing left at x 19; the runs at x 151 form one
					// pointing right.
					gg.fillRect(i + 19, 27 + (textHeight * 3 / 2 - 6) + 6 - i, 6 - i + 1, 1);
					gg.fillRect(i + 19, 27 + (textHeight * 3 / 2 - 6) + 6 + i, 6 - i + 1, 1);
				}
				gg.setColor(0x000000);
				for (int i = 0; i < 6; i++) {
					gg.fillRect(151, 27 + (textHeight * 3 / 2 - 6) + 6 - i, 6 - i + 1, 1);
					gg.fillRect(151, 27 + (textHeight * 3 / 2 - 6) + 6 + i, 6 - i + 1, 1);
				}
				gg.setColor(0x000000);
				gg.setStrokeStyle(0);
				gg.drawRect(29, 27, 118, textHeight * 3);
				// The page title, string 537 or 538, is centred in a box three text lines high.
				font.drawWrapped(gg, 0, strings[537 + optionIndex], 88, 27 + textHeight * 3 / 2, 112, 160);
				int textY = 27 + (15 + textHeight * 3);
				gg.setColor(0x000000);
				gg.drawRect(29, textY - 1, 118, textHeight * 13 + 1);
				if (saveIndex > 0) {
					gg.setColor(0x000000);
					for (int i = 0; i < 6; i++) {
						gg.fillRect(i + 157, textY + 6 + i, 1, 6 - i + 1);
						gg.fillRect(157 - i, textY + 6 + i, 1, 6 - i + 1);
					}
				}
				// One wrapped block of saveLines is drawn per screen; the arrows at x 157 appear
				// only when blocks exist above or below.
				font.drawWrapped(gg, 0, saveLines[saveIndex], 32, textY + textHeight / 2, 112, 19);
				int arrowY = textY + (textHeight * 13 - 6);
				if (saveLines.length > 1 && saveIndex < saveLines.length - 1) {
					gg.setColor(0x000000);
					gg.setClip(0, 0, 176, 220);
					for (int i = 0; i < 6; i++) {
						gg.fillRect(i + 157, arrowY, 1, 6 - i + 1);
						gg.fillRect(157 - i, arrowY, 1, 6 - i + 1);
					}
				}
				needsRepaint = false;
				break;
			}
			case 10: {
				font.setStyle(1);
				font.prepareText(1, strings[559].toUpperCase());
				int textHeight = font.getHeight(0);
				font.prepareText(1, "0000000");
				gg.setClip(0, 0, 176, 220);
				gg.drawImage(images[40], 0, 0);
				gg.setColor(0xFFFFFF);
				gg.fillRect(0, 0, 176, 12);
				gg.setColor(0x000000);
				gg.drawLine(0, 12, 176, 12);
				gg.setClip(2, 0, ICON_WIDTHS[0], 12);
				gg.drawImage(images[88], 2 - ICON_OFFSETS[0], 0);
				gg.setClip(0, 0, 176, 220);
				gg.setStrokeStyle(GameGraphics.DOTTED);
				int titleX = 2 + (2 + ICON_WIDTHS[0]);
				gg.drawLine(titleX, 0, titleX, 12);
				titleX += 3;
				font.drawString(gg, 1, strings[559].toUpperCase(), titleX, 6, 35);
				gg.setClip(0, 0, 176, 220);
				gg.setStrokeStyle(0);
				gg.setColor(0x000000);
				gg.drawRect(29, 26, 118, textHeight * 17 + 1);
				if (recordIndex > 0) {
					gg.setColor(0x000000);
					for (int i = 0; i < 6; i++) {
						gg.fillRect(i + 157, i + 33, 1, 6 - i + 1);
						gg.fillRect(157 - i, i + 33, 1, 6 - i + 1);
					}
				}
				font.drawWrapped(gg, 0, recordLines[recordIndex], 32, 27 + textHeight / 2, 107, 19);
				int arrowY = 27 + (textHeight * 17 - 6);
				if (recordLines.length > 1 && recordIndex < recordLines.length - 1) {
					gg.setColor(0x000000);
					gg.setClip(0, 0, 176, 220);
					for (int i = 0; i < 6; i++) {
						gg.fillRect(i + 157, arrowY, 1, 6 - i + 1);
						gg.fillRect(157 - i, arrowY, 1, 6 - i + 1);
					}
				}
				needsRepaint = false;
				break;
			}
			case 11:
			case 12:
				if (needsRepaint) {
					int textHeight = font.getHeight(0);

					gg.setClip(0, 0, 176, 220);
					gg.drawImage(images[40], 0, 0);

					// Black top title bar
					gg.setClip(0, 0, 176, 43);
					gg.setColor(0x000000);
					gg.fillRect(0, offsetY, 176, 43);

					gg.drawImage(images[39], 88 - imageWidths[39] / 2, offsetY + 21 - imageHeights[39] / 2);

					gg.setClip(0, 0, 176, 220);
					// State 12 uses the demo strings and demoUrl, and state 11 the upsell strings
					// and upsellUrl. The URL is placed below the wrapped message by adding its
					// measured height.
					font.drawString(gg, 0, strings[state == 12 ? 24 : 561].toUpperCase(), 88, 55, 25);
					font.drawWrapped(gg, 0, strings[state == 12 ? 565 : 562].toUpperCase(), 88, textHeight + 67, 152, 24);
					font.drawWrapped(gg, 0, state == 12 ? demoUrl.toUpperCase() : upsellUrl.toUpperCase(), 88, textHeight + 79 + font.getWrappedHeight(0, strings[state == 12 ? 565 : 562].toUpperCase(), 152), 176, 24);
				}

				// Reset this so it draws again
				needsRepaint = true;
				selectionChanged = true;
				break;
			case 13:
				if (needsRepaint) {
					int textHeight = font.getHeight(0);

					gg.setClip(0, 0, 176, 220);
					gg.drawImage(images[40], 0, 0);

					gg.setClip(0, 0, 176, 43);
					gg.setColor(0x000000);
					gg.fillRect(0, offsetY, 176, 43);

					gg.drawImage(images[39], 88 - imageWidths[39] / 2, offsetY + 21 - imageHeights[39] / 2);

					gg.setClip(0, 0, 176, 220);
					font.drawString(gg, 0, strings[563].toUpperCase(), 88, 55, 25);
					font.drawWrapped(gg, 0, strings[564].toUpperCase(), 88, textHeight + 67, 152, 24);
				}
				needsRepaint = true;
				selectionChanged = true;
				break;
			case 14:
				recordsPanel.paint(gg);
				break;
			case 15:
				optionsPanel.paint(gg);
				break;
			case 16:
				infoPanel.paint(gg);
				break;
			case 17:
				if (needsRepaint) {
					if (previousState != 20 && previousState != 1) {
						gg.setClip(0, 0, 176, 220);
						gg.drawImage(images[40], 0, 0);
						drawTitleBar(gg);
						gg.setClip(0, 0, 176, 220);
					}
					font.setStyle(2);
					// The prompt box is sized to the wrapped text plus a 4-pixel margin on each
					// side and centred on 88, 110.
					int boxHeight = font.getWrappedHeight(2, strings[483], 159);
					int boxWidth = font.getWrappedWidth(2, strings[483], 159);
					gg.setClip(0, 0, 176, 220);
					gg.setColor(0x000000);
					gg.fillRect(88 - boxWidth / 2 - 4, 110 - boxHeight / 2 - 4, boxWidth + 8, boxHeight + 8);
					gg.setColor(0xFFFFFF);
					gg.drawRect(88 - boxWidth / 2 - 4, 110 - boxHeight / 2 - 4, boxWidth + 8 - 1, boxHeight + 8 - 1);
					font.setStyle(2);
					font.drawWrapped(gg, 2, strings[483], 88, 110, boxWidth, 160);
					font.resetStyle();
				}
				needsRepaint = true;
				selectionChanged = true;
				break;
			case 18:
				gg.setClip(0, 0, 240, 240);
				gameScene.paint(gg);
				break;
			case 19:
				gg.setClip(0, 0, 176, 220);
				gg.setColor(0x000000);
				gg.fillRect(0, 0, 176, 220);
				font.setStyle(2);
				font.drawString(gg, 2, strings[535], 88, 110, 41);
				font.resetStyle();
				needsRepaint = false;
				break;
			case 20:
				needsRepaint = true;
				gg.setClip(0, 0, 176, 220);
				gg.setColor(0x000000);
				gg.fillRect(0, 0, 176, 220);

				gg.setClip(0, 0, 176, 30);
				gg.setColor(0x343434);
				gg.fillRect(0, 0, 176, 30);

				gg.setColor(0x000000);
				gg.fillRect(0, 7, 176, 15);

				font.setStyle(2);
				font.drawString(gg, 2, strings[527], 88, 15, 41);
				font.resetStyle();

				gg.setClip(0, 0, 176, 220);

				// In the pause menu every item is visible, since drawMenuList uses the full list
				// length as the window there.
				drawMenuList(gg);
				needsRepaint = true;
				selectionChanged = true;
				break;
			case 22:
				needsRepaint = true;
				gg.setClip(0, 0, 176, 220);
				gg.setColor(0x000000);
				gg.fillRect(0, 0, 176, 220);

				font.setStyle(1);
				font.drawWrapped(gg, 2, strings[566].toUpperCase() + "|" + demoUrl.toUpperCase(), 88, 110, 164, 40);
				font.resetStyle();
				needsRepaint = true;
				selectionChanged = true;
				break;
			default:
				break;
			}

			// Draw the soft key bars
			if (state == 5 || state == 1 || state == 2 || state == 15 || state == 17 || state == 7 || state == 8 || state == 14 || state == 4
					|| state == 9 || state == 20 || state == 16 || state == 6 || state == 10 || state == 11 || state == 13 || state == 12
					|| state == 22) {
				// The left bar sits at panelTargetY and the right bar at panelY, so during the
				// opening slide the right bar rises into place while the left one stays put.
				if (!barHidden) {
					gg.setClip(0, panelTargetY, 52, 15);
					gg.setColor(0x000000);
					gg.fillRect(0, panelTargetY, 52, 15);
					gg.setClip(52, panelTargetY, SOFTKEY_WIDTHS[1], 15);
					gg.drawImage(images[41], 52 - SOFTKEY_OFFSETS[1], panelTargetY);
					gg.setClip(2, panelTargetY, SOFTKEY_WIDTHS[5], 15);
					gg.drawImage(images[41], 0 - SOFTKEY_OFFSETS[5] + 2, panelTargetY);
				}

				// Text screens and the info screens have no right key, and the demo screen shows
				// it only when demoLevel is 2.
				if (state != 9 && state != 10 && state != 11 && state != 12 && (state == 22 && demoLevel == 2 || state != 22)) {
					gg.setClip(panelX, panelY, SOFTKEY_WIDTHS[0], 15);
					gg.drawImage(images[41], panelX - SOFTKEY_OFFSETS[0], panelY);
					gg.setClip(panelX + SOFTKEY_WIDTHS[0], panelY, 52, 15);
					gg.setColor(0x000000);
					gg.fillRect(panelX + SOFTKEY_WIDTHS[0], panelY, 52, 15);
					gg.setClip(176 - (SOFTKEY_WIDTHS[4] + 2), panelY, SOFTKEY_WIDTHS[4], 15);
					gg.drawImage(images[41], 176 - SOFTKEY_OFFSETS[4] - (SOFTKEY_WIDTHS[4] + 2), panelY);
					gg.setClip(0, 0, 176, 220);
				}

				font.setStyle(1);

				// Only the language and sound prompts fall in this branch. Their labels come from
				// per-language arrays indexed by languageIndex, so they follow the highlighted
				// language before strings are reloaded.
				if (state != 5 && state != 15 && state != 17 && state != 7 && state != 8 && state != 14 && state != 4 && state != 9
						&& state != 20 && state != 16 && state != 10 && state != 11 && state != 13 && state != 6 && state != 12
						&& state != 22) {
					if (state == 1) {
						font.drawString(gg, 2, LANGUAGE_EXIT_LABELS[languageIndex], SOFTKEY_WIDTHS[5] + 4, panelTargetY + 7, 35);
						font.drawString(gg, 2, LANGUAGE_OK_LABELS[languageIndex], 176 - SOFTKEY_WIDTHS[4] - 4, panelY + 7, 37);
					} else if (state == 2) {
						if (!hasSaveData()) {
							font.drawString(gg, 2, LANGUAGE_BACK_LABELS[languageIndex], SOFTKEY_WIDTHS[5] + 4, panelTargetY + 7, 35);
						}
						font.drawString(gg, 2, LANGUAGE_OK_LABELS[languageIndex], 176 - SOFTKEY_WIDTHS[4] - 4, panelY + 7, 37);
					}
				} else {
					// Display select and back information
					switch (menuMode) {
					case 0:
						if (state != 6) {
							if (hasSave) {
								font.drawString(gg, 2, strings[7], SOFTKEY_WIDTHS[5] + 4, panelTargetY + 7, 35);
							} else {
								font.drawString(gg, 2, strings[6], SOFTKEY_WIDTHS[5] + 4, panelTargetY + 7, 35);
							}
						}
						font.drawString(gg, 2, strings[5], 176 - SOFTKEY_WIDTHS[4] - 4, panelY + 7, 37);
						break;
					default:
						if (state == 17) {
							font.drawString(gg, 2, strings[6], SOFTKEY_WIDTHS[5] + 4, panelTargetY + 7, 35);
							font.drawString(gg, 2, strings[5], 176 - SOFTKEY_WIDTHS[4] - 4, panelY + 7, 37);
							break;
						}
						if (state == 15) {
							if (!optionsPanel.isPendingPurchase()) {
								font.drawString(gg, 2, strings[6], SOFTKEY_WIDTHS[5] + 4, panelTargetY + 7, 35);
							}
							font.drawString(gg, 2, strings[5], 176 - SOFTKEY_WIDTHS[4] - 4, panelY + 7, 37);
							break;
						}
						if (state == 22) {
							if (demoLevel == 2) {
								font.drawString(gg, 2, strings[21], 176 - SOFTKEY_WIDTHS[6] - 4, panelY + 7, 37);
							}
							font.drawString(gg, 2, strings[10], SOFTKEY_WIDTHS[3] + 4, panelTargetY + 7, 35);
							break;
						}
						if (state != 6) {
							font.drawString(gg, 2, strings[6], SOFTKEY_WIDTHS[5] + 4, panelTargetY + 7, 35);
						}
						if (state != 9 && state != 10 && state != 11 && state != 13 && state != 12) {
							font.drawString(gg, 2, strings[5], 176 - SOFTKEY_WIDTHS[4] - 4, panelY + 7, 37);
							break;
						}
						if (state == 13) {
							font.drawString(gg, 2, strings[5], 176 - SOFTKEY_WIDTHS[4] - 4, panelY + 7, 37);
						}
						break;
					}
				}
				font.resetStyle();
			}
		}

		// Loading screen overrides all drawing
		if (loading) {
			drawLoadingBar(screenGraphics);
		}
	}

	/**
	 * Draws a 44-pixel bar centred with its caption on a black screen, except around the exit
	 * prompt, and ends the load display once loadedSteps equals totalSteps.
	 */
	private void drawLoadingBar(GameGraphics gg) {
		// Draw the loading screen
		if (state != 17 && requestedState != 17) {
			// The bar, a 7-pixel gap and the text line are centred together on y 110.
			int barY = 110 - (font.getHeight(2) + 13 + 7) / 2;

			// Clear Screen
			gg.setClip(0, 0, 176, 220);
			gg.setColor(0x000000);
			gg.fillRect(0, 0, 176, 220);

			// Display the bar
			gg.setClip(66, barY, 44, 13);
			gg.setColor(0x000000);
			gg.fillRect(66, barY, 44, 13);

			if (loadedSteps <= totalSteps) {
				// The fill width is proportional to progress; 3 of 10 steps fill 3 * 44 / 10 = 13
				// pixels.
				int filled = loadedSteps * 44 / totalSteps;
				gg.setColor(0xCCCCCC);
				gg.fillRect(66, barY, filled - 1, 12);
			}
			// The caption is left off for the language and sound prompts.
			if (requestedState != 1 && requestedState != 2) {
				font.setStyle(1);
				font.drawString(gg, 2, strings[484], 88, barY + 13 + 7, 25);
				font.resetStyle();
			}

			gg.setColor(0x000000);
			gg.drawRect(66, barY, 44, 13);
			gg.setColor(0xFFFFFF);
			gg.drawRect(67, barY + 1, 41, 10);
			gg.setColor(0x000000);
			gg.drawRect(68, barY + 2, 39, 8);
		}

		// We finished loading
		if (loadedSteps == totalSteps) {
			resetLoading();
		}
	}

	// Initialize the user vars
	private static void initGameData() {
		int offset = 0;
		int itemIndex = 0;
		boolean activeRoster = false;

		// Default roster
		unitRoster = new UnitRoster(30, false);

		for (int i = 0; i < ItemRegistry.items.length; i++) {
			if (ItemRegistry.items[i].isUnlocked() && ItemRegistry.items[i].getOwned() > 0) {
				activeRoster = true;
				break;
			}
		}

		if (activeRoster) {
			for (int i = 0; i < ItemRegistry.items.length; i++) {
				if (ItemRegistry.items[i].isUnlocked()) {
					for (int j = 0; j < ItemRegistry.items[i].getOwned(); j++) {
						unitRoster.addUnit(i);
					}
				}
			}

			return;
		}

		// Fill the roster with starter units, cycling through the items
		while (offset < 30) {
			if (ItemRegistry.items[itemIndex].isUnlocked()) {
				int count = 0;
				// Each pass adds units of one unlocked item until its stock is used, its starter
				// count is reached or the roster holds 30; the outer loop restarts from item 0
				// until 30 are placed.
				for (; count < ItemRegistry.items[itemIndex].getStock() && count != ItemRegistry.items[itemIndex].getStarterCount() && offset != 30; offset++, count++) {
					unitRoster.addStarterUnit(itemIndex);
				}
			}
			itemIndex++;

			if (itemIndex >= ItemRegistry.items.length) {
				itemIndex = 0;
			}
		}
	}

	/**
	 * Draws the 43-pixel black bar and centres the image at titleImageIndex in it, at x 88 and y
	 * 21.
	 */
	private static void drawTitleBar(GameGraphics gg) {
		// Black top title bar
		gg.setClip(0, 0, 176, 43);
		gg.setColor(0x000000);
		gg.fillRect(0, 0, 176, 43);

		// Title
		gg.drawImage(images[titleImageIndex], 88 - imageWidths[titleImageIndex] / 2, 21 - imageHeights[titleImageIndex] / 2);
	}

	/**
	 * Draws the open sub-menu as a column of rows beside the handle, starting parentIndex rows
	 * below the visible top. In the pause menu, sound, effects and vibration entries get their
	 * on/off word and the difficulty entry its number.
	 */
	private void drawOptionList(GameGraphics gg, int index, int parentIndex) {
		final int MENU_HEIGHT = imageHeights[42];
		final int MENU_WIDTH = imageWidths[42] / 4;
		final int LINE_HEIGHT = (MENU_HEIGHT - 1);

		int textHeight = font.getHeight(1);

		// drawMenuList passes menuSelection + 1, so with selection 2 and scrollOffset 0 the
		// choices start on row 3, just below the selected item.
		int itemOffset = LINE_HEIGHT * (parentIndex - scrollOffset);
		String tempText;

		if (subMenuIds != null) {
			for (int i = 0; i < subMenuIds.length; i++) {
				tempText = strings[subMenuLabelIds[i]].toUpperCase();

				gg.setColor(0x000000);
				gg.fillRect(listX + MENU_WIDTH, listY + LINE_HEIGHT * i + itemOffset, MENU_WIDTH - 1, LINE_HEIGHT);
				gg.fillRect(listX + 2 * (MENU_WIDTH - 1), listY + LINE_HEIGHT * i + itemOffset, 118, LINE_HEIGHT);

				// A border for the menu
				if (showBorders != 0) {
					gg.setColor(0xFFFFFF);
					gg.drawRect(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * i + itemOffset, MENU_WIDTH - 1, LINE_HEIGHT);
					gg.drawRect(listX + 2 * (MENU_WIDTH - 1), listY + LINE_HEIGHT * i + itemOffset, 118, LINE_HEIGHT);
				}

				if (state == 20) {
					if (subMenuIds[i] == 12) {
						if (SoundPlayer.sfxEnabled) tempText = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
						else tempText = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
					}

					if (subMenuIds[i] == 11) {
						if (SoundPlayer.musicEnabled) tempText = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
						else tempText = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
					}

					if (subMenuIds[i] == 13) {
						if (vibrateEnabled) tempText = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
						else tempText = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
					}

					if (subMenuIds[i] == 27) {
						tempText = strings[subMenuLabelIds[i]].toUpperCase() + " " + difficulty;
					}
				}

				// The menu item
				font.drawString(gg, 2, tempText, listX + MENU_WIDTH * 2 - 1 + 2, listY + LINE_HEIGHT * i + itemOffset + (LINE_HEIGHT / 2 - textHeight / 2), 19);
			}

			// The highlighted choice is drawn again with a filled box and the handle image, in a
			// second font.
			tempText = strings[subMenuLabelIds[index]].toUpperCase();

			// Draw handle
			gg.setColor(0xFFFFFF);
			gg.drawRect(listX + MENU_WIDTH, listY + LINE_HEIGHT * index + itemOffset, MENU_WIDTH - 1, LINE_HEIGHT);
			gg.fillRect(listX + 2 * (MENU_WIDTH - 1), listY + LINE_HEIGHT * index + itemOffset, 118, LINE_HEIGHT);

			if (showBorders != 0) {
				gg.setColor(0x000000);
				gg.drawRect(listX + 2 * (MENU_WIDTH - 1), listY + LINE_HEIGHT * index + itemOffset, 118, LINE_HEIGHT);
			}

			gg.setClip(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * index + itemOffset, MENU_WIDTH, MENU_HEIGHT);
			gg.drawImage(images[42], listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * index + itemOffset);

			if (state == 20) {
				if (subMenuIds[index] == 12) {
					if (SoundPlayer.sfxEnabled) tempText = strings[subMenuLabelIds[index]].toUpperCase() + " " + strings[1].toUpperCase();
					else tempText = strings[subMenuLabelIds[index]].toUpperCase() + " " + strings[2].toUpperCase();
				}

				if (subMenuIds[index] == 11) {
					if (SoundPlayer.musicEnabled) tempText = strings[subMenuLabelIds[index]].toUpperCase() + " " + strings[1].toUpperCase();
					else tempText = strings[subMenuLabelIds[index]].toUpperCase() + " " + strings[2].toUpperCase();
				}

				if (subMenuIds[index] == 13) {
					if (vibrateEnabled) tempText = strings[subMenuLabelIds[index]].toUpperCase() + " " + strings[1].toUpperCase();
					else tempText = strings[subMenuLabelIds[index]].toUpperCase() + " " + strings[2].toUpperCase();
				}

				if (subMenuIds[index] == 27) {
					tempText = strings[subMenuLabelIds[index]].toUpperCase() + " " + difficulty;
				}
			}

			// The menu item
			font.drawString(gg, 1, tempText, listX + MENU_WIDTH * 2 - 1 + 2, listY + LINE_HEIGHT * index + itemOffset + (LINE_HEIGHT / 2 - textHeight / 2), 19);
		}
	}

	/**
	 * Draws up to four visible rows of menuIds (all rows in the pause menu), scrolling to keep
	 * menuSelection visible. It then redraws the selected row, adds the up and down arrows, and
	 * draws the open sub-menu.
	 */
	private void drawMenuList(GameGraphics gg) {
		font.setStyle(2);
		int index = menuSelection;
		boolean expanded = hasSubMenu;

		final int MENU_HEIGHT = imageHeights[42];
		final int MENU_WIDTH = imageWidths[42] / 4;
		final int LINE_HEIGHT = (MENU_HEIGHT - 1);
		final int LINE_WIDTH = MENU_WIDTH + 118;

		// Grab font height
		int textHeight = font.getHeight(1);

		int maxItems = (menuIds.length > 4) ? 4 : menuIds.length;
		if (state == 20) {
			maxItems = menuIds.length;
		}

		int itemOffset = 0;

		// Scroll pointers
		if (index >= scrollOffset + maxItems) {
			scrollOffset++;
		}
		if (index < scrollOffset) {
			scrollOffset--;
		}
		if (index == menuIds.length - 1) {
			scrollOffset = menuIds.length - maxItems;
		}
		if (index == 0) {
			scrollOffset = 0;
		}

		// Scroll up
		if (scrollOffset > 0 || menuIds.length > maxItems) {
			gg.setColor(0x000000);
			for (int i = 0; i < 6; i++) {
				gg.fillRect(listX + LINE_WIDTH / 2 + i, listY - 2 - 6 + i, 1, 6 - i + 1);
				gg.fillRect(listX + LINE_WIDTH / 2 - i, listY - 2 - 6 + i, 1, 6 - i + 1);
			}
		}

		for (int i = scrollOffset; i < maxItems + scrollOffset; i++) {
			String tempText = strings[menuLabelIds[i]].toUpperCase();

			// The expanded entry is skipped, and later rows move down by the number of sub-menu
			// rows.
			if (i == index && expanded) {
				// Leave room for the open sub menu
				itemOffset = LINE_HEIGHT * (subMenuIds == null ? 0 : subMenuIds.length);
			} else {
				// On the main menu, entries with ids 2 and 4 get a coloured fill instead of black.
				if (menuIds[i] != 4 && menuIds[i] != 2 || state != 5) {
					gg.setColor(0x000000);
				} else {
					gg.setColor(0x593496);
				}
				gg.fillRect(listX, listY + LINE_HEIGHT * (i - scrollOffset) + itemOffset, MENU_WIDTH - 1, LINE_HEIGHT);
				gg.fillRect(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * (i - scrollOffset) + itemOffset, 118, LINE_HEIGHT);

				// A border for the menu
				if (showBorders != 0) {
					gg.setColor(0xFFFFFF);
					gg.drawRect(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * (i - scrollOffset) + itemOffset, 118, LINE_HEIGHT);
					gg.drawRect(listX, listY + LINE_HEIGHT * (i - scrollOffset) + itemOffset, MENU_WIDTH - 1, LINE_HEIGHT);
				}

				// Stage numbers on the stage list
				if (state == 7) {
					if (menuKind == 0) {
						// Story entries labelled 492 are numbered from their index plus one, with
						// two digits; the rest restart from 01 at index 6, so index 7 shows 02.
						if (menuLabelIds[i] == 492) {
							if (i + 1 >= 10) {
								tempText = tempText + " " + (i + 1);
							} else {
								tempText = tempText + " 0" + (i + 1);
							}
						} else if (i - 6 + 1 >= 10) {
							tempText = tempText + " " + (i - 6 + 1);
						} else {
							tempText = tempText + " 0" + (i - 6 + 1);
						}
					} else if (menuKind == 1) {
						// Weapon and item entries are numbered from their stage id minus 5, again
						// padded to two digits.
						if (WEAPON_STAGES[i] - 6 + 1 >= 10) {
							tempText = tempText + " " + (WEAPON_STAGES[i] - 6 + 1);
						} else {
							tempText = tempText + " 0" + (WEAPON_STAGES[i] - 6 + 1);
						}
					} else if (menuKind == 2) {
						if (ITEM_STAGES[i] - 6 + 1 >= 10) {
							tempText = tempText + " " + (ITEM_STAGES[i] - 6 + 1);
						} else {
							tempText = tempText + " 0" + (ITEM_STAGES[i] - 6 + 1);
						}
					}
				} else if (state == 20) {
					if (menuIds[i] == 12) {
						if (SoundPlayer.sfxEnabled) tempText = strings[menuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
						else tempText = strings[menuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
					}

					if (menuIds[i] == 11) {
						if (SoundPlayer.musicEnabled) tempText = strings[menuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
						else tempText = strings[menuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
					}

					if (menuIds[i] == 13) {
						if (vibrateEnabled) tempText = strings[menuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
						else tempText = strings[menuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
					}

					if (menuIds[i] == 27) {
						tempText = strings[menuLabelIds[i]].toUpperCase() + " " + difficulty;
					}
				}

				// The menu item
				font.drawString(gg, 2, tempText, listX + MENU_WIDTH + 2, listY + LINE_HEIGHT * (i - scrollOffset) + itemOffset + (LINE_HEIGHT / 2 - textHeight / 2), 19);
			}
		}

		// Draw the selected item
		gg.setColor(0x000000);
		// The selected row gets a white label box and the bold font, with the handle image when no
		// sub-menu is open, or a plain outline when one is.
		String tempText = strings[menuLabelIds[index]].toUpperCase();

		gg.fillRect(listX, listY + LINE_HEIGHT * (index - scrollOffset), MENU_WIDTH - 1, LINE_HEIGHT);
		gg.fillRect(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * (index - scrollOffset), 118, LINE_HEIGHT);

		gg.setColor(0xFFFFFF);
		gg.drawRect(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * (index - scrollOffset), 118, LINE_HEIGHT);
		gg.fillRect(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * (index - scrollOffset), 118, LINE_HEIGHT);
		if (showBorders != 0) {
			gg.setColor(0x000000);
			gg.drawRect(listX + MENU_WIDTH - 1, listY + LINE_HEIGHT * (index - scrollOffset), 118, LINE_HEIGHT);
		}

		if (state == 7) {
			if (menuKind == 0) {
				if (menuLabelIds[index] == 492) {
					if (index + 1 >= 10) {
						tempText = tempText + " " + (index + 1);
					} else {
						tempText = tempText + " 0" + (index + 1);
					}
				} else if (index - 6 + 1 >= 10) {
					tempText = tempText + " " + (index - 6 + 1);
				} else {
					tempText = tempText + " 0" + (index - 6 + 1);
				}
			} else if (menuKind == 1) {
				if (WEAPON_STAGES[index] - 6 + 1 >= 10) {
					tempText = tempText + " " + (WEAPON_STAGES[index] - 6 + 1);
				} else {
					tempText = tempText + " 0" + (WEAPON_STAGES[index] - 6 + 1);
				}
			} else if (menuKind == 2) {
				if (ITEM_STAGES[index] - 6 + 1 >= 10) {
					tempText = tempText + " " + (ITEM_STAGES[index] - 6 + 1);
				} else {
					tempText = tempText + " 0" + (ITEM_STAGES[index] - 6 + 1);
				}
			}
		} else if (state == 20) {
			if (menuIds[index] == 12) {
				if (SoundPlayer.sfxEnabled) tempText = strings[menuLabelIds[index]].toUpperCase() + " " + strings[1].toUpperCase();
				else tempText = strings[menuLabelIds[index]].toUpperCase() + " " + strings[2].toUpperCase();
			}

			if (menuIds[index] == 11) {
				if (SoundPlayer.musicEnabled) tempText = strings[menuLabelIds[index]].toUpperCase() + " " + strings[1].toUpperCase();
				else tempText = strings[menuLabelIds[index]].toUpperCase() + " " + strings[2].toUpperCase();
			}

			if (menuIds[index] == 13) {
				if (vibrateEnabled) tempText = strings[menuLabelIds[index]].toUpperCase() + " " + strings[1].toUpperCase();
				else tempText = strings[menuLabelIds[index]].toUpperCase() + " " + strings[2].toUpperCase();
			}

			if (menuIds[index] == 27) {
				tempText = strings[menuLabelIds[index]].toUpperCase() + " " + difficulty;
			}
		}

		// Highlight item
		font.drawString(gg, 1, tempText, listX + MENU_WIDTH + 2, listY + LINE_HEIGHT * (index - scrollOffset) + (LINE_HEIGHT / 2 - textHeight / 2), 19);

		if (expanded) {
			gg.setColor(0xFFFFFF);
			gg.drawRect(listX, listY + LINE_HEIGHT * (index - scrollOffset), MENU_WIDTH - 1, LINE_HEIGHT);
		} else {
			// Draw handle
			gg.setClip(listX, listY + LINE_HEIGHT * (index - scrollOffset), MENU_WIDTH, MENU_HEIGHT);
			gg.drawImage(images[42], listX, listY + LINE_HEIGHT * (index - scrollOffset));
		}

		// The down arrow shows on lists longer than four until the last entry is selected.
		if (index != menuIds.length - 1 && menuIds.length > 4) {
			// Scroll down
			gg.setColor(0x000000);
			gg.setClip(0, 0, 176, 220);
			for (int i = 0; i < 6; i++) {
				gg.fillRect(listX + LINE_WIDTH / 2 + i, listY + LINE_HEIGHT * maxItems + 2, 1, 6 - i + 1);
				gg.fillRect(listX + LINE_WIDTH / 2 - i, listY + LINE_HEIGHT * maxItems + 2, 1, 6 - i + 1);
			}
		}

		// Draw the submenu
		if (this.hasSubMenu) {
			drawOptionList(gg, subSelection, menuSelection + 1);
		}
		font.resetStyle();
	}

	/**
	 * Shows one of three screens: the overwrite prompt (string 567) while slotAvailable is cleared
	 * and progress exists, the prompt for entries 2 and 4 (string 568) while hasSave is cleared,
	 * or else the menu background, title bar and list.
	 */
	private void drawScreen(GameGraphics gg) {
		if (!slotAvailable && maxStage > 0 && (needsRepaint || selectionChanged)) {
			// Ask before overwriting the saved progress
			gg.setClip(0, 0, 176, 220);
			gg.setColor(0x000000);
			gg.fillRect(0, 0, 176, 220);

			font.setStyle(2);
			font.drawWrapped(gg, 2, strings[567].toUpperCase(), 88, 110, 172, 40);
			font.resetStyle();
		} else if (!hasSave && (needsRepaint || selectionChanged)) {
			gg.setClip(0, 0, 176, 220);
			gg.setColor(0x000000);
			gg.fillRect(0, 0, 176, 220);

			font.setStyle(2);
			font.drawWrapped(gg, 2, strings[568].toUpperCase(), 88, 110, 172, 40);
			font.resetStyle();
		} else {
			if (needsRepaint) {
				gg.setClip(0, 0, 176, 220);
				gg.drawImage(images[100], 0, 0);

				// Title
				drawTitleBar(gg);

				gg.setClip(0, 0, 176, 220);
			}

			if (needsRepaint || selectionChanged) {
				drawMenuList(gg);
			}
		}

		needsRepaint = false;
		selectionChanged = false;
	}

	private void resetLoading() {
		loading = false;
		totalSteps = 0;
		loadedSteps = 0;
	}

	/**
	 * Applies this frame's keys to one list and returns the new selection. When called with hasSub
	 * true, it returns the index unchanged and leaves keyState for the sub-menu call; otherwise it
	 * moves, goes back or acts on ids[index], then clears keyState.
	 */
	private int handleMenuInput(int index, int ids[], boolean hasSub) {
		if (!hasSub) {
			if ((keyState & 1) != 0) {
				// Moving is blocked while either prompt is shown; up wraps from the first entry to
				// the last.
				if (slotAvailable && hasSave) {
					// Wrap
					if (--index < 0) {
						index = ids.length - 1;
					}
					selectionChanged = true;
				}
			} else if ((keyState & 4) != 0) {
				if (slotAvailable && hasSave) {
					index++;
					if (index > ids.length - 1) {
						index = 0;
					}
					selectionChanged = true;
				}
			} else if ((keyState & 0x10) == 0 && (keyState & 0x200) == 0) {
				if ((keyState & 0x100) != 0) {
					needsRepaint = true;
					if (state == 7) {
						subMenuIds = null;
						subMenuLabelIds = null;
						subSelection = 0;
						index = 0;
						scrollOffset = 0;
						requestedState = 5;
						slotAvailable = true;
					} else if (state == 20) {
						// In the pause menu, Back from a sub-list reopens the pause list (mode
						// 24); Back from the pause list itself resumes play.
						if (menuMode != 24) {
							hasSubMenu = false;
							setMenuItems(PAUSE_MENU, 47, hasSubMenu);
							subMenuIds = null;
							subMenuLabelIds = null;
							subSelection = 0;
							index = 0;
							scrollOffset = 0;
							menuMode = 24;
						} else {
							hasSubMenu = false;
							scrollOffset = 0;
							menuMode = -1;
							requestedState = 18;
						}
					} else if (menuMode != 0) {
						hasSubMenu = false;
						if (upsellLevel != 0) {
							setMenuItems(UPSELL_MENU, 23, hasSubMenu);
						} else if (demoLevel != 0) {
							setMenuItems(DEMO_MENU, 24, hasSubMenu);
						} else {
							setMenuItems(MAIN_MENU, 23, hasSubMenu);
						}
						subMenuIds = null;
						subMenuLabelIds = null;
						subSelection = 0;
						index = 0;
						scrollOffset = 0;
						menuMode = 0;
						slotAvailable = true;
					} else if (!hasSave) {
						hasSave = true;
					} else {
						slotAvailable = true;
						hasSubMenu = false;
						scrollOffset = 0;
						menuMode = -1;
						requestedState = 17;
					}
				}
			} else {
				needsRepaint = true;
				if (state == 7) {
					// Keep track of the selected stage
					selectedSlot = ids[index];
					hasSubMenu = false;
					menuMode = -1;

					if (demoLevel == 0) {
						requestedState = 18;
					} else if (upsellLevel == 0) {
						requestedState = 13;
					} else {
						requestedState = 18;
					}
				} else if (state == 20) {
					// Pause menu entries toggle music, effects and vibration in place, open the
					// text screen or the PAUSE_SUBMENU list, cycle difficulty or open the exit
					// prompt.
					switch (ids[index]) {
					case 11:
						hasSubMenu = true;
						sound.toggleMusic();
						sound.play(0, 13, 0);
						menuMode = 11;
						break;
					case 12:
						hasSubMenu = true;
						sound.toggleSfx();
						if (SoundPlayer.sfxEnabled) {
							sound.play(0, 13, 0);
						}
						menuMode = 12;
						break;
					case 13:
						sound.play(0, 13, 0);
						hasSubMenu = true;
						toggleVibrate();
						if (vibrateEnabled) {
							vibrate(200);
						}
						menuMode = 13;
						break;
					case 25:
						sound.play(0, 12, 0);
						menuMode = -1;
						hasSubMenu = false;
						requestedState = 9;
						break;
					case 26:
						sound.play(0, 12, 0);
						hasSubMenu = true;
						setMenuItems(PAUSE_SUBMENU, 42, hasSubMenu);
						menuMode = 26;
						break;
					case 27:
						sound.play(0, 13, 0);
						// Difficulty cycles 1, 2, 3 and back to 1.
						if (++difficulty > 3) {
							difficulty = 1;
						}
						break;
					case 28:
						menuMode = -1;
						hasSubMenu = false;
						requestedState = 17;
						break;
					default:
						break;
					}
				} else {
					switch (ids[index]) {
					case 1:
						sound.play(0, 12, 0);
						hasSubMenu = true;
						if (bonusUnlocked) {
							setMenuItems(PLAY_MENU_BONUS, 32, hasSubMenu);
						} else if (weaponCount > 0 && itemCount > 0) {
							setMenuItems(PLAY_MENU_UNLOCKED, 32, hasSubMenu);
						} else {
							setMenuItems(PLAY_MENU, 32, hasSubMenu);
						}
						menuMode = 1;
						break;
					case 2:
					case 4:
						// Outside level 1 builds, the first confirm shows a prompt and the second
						// calls platformRequest with the demo or upsell URL. The MIDlet ends when
						// the call returns true, which MIDP uses to say the MIDlet must exit for
						// the request to proceed; level 1 builds show the info screens 12 or 11
						// instead.
						if (upsellLevel != 1 && demoLevel != 1) {
							if (hasSave) {
								hasSave = false;
							} else {
								try {
									platformRequested = true;
									boolean launched;
									if (ids[index] == 2) {
										launched = midlet.platformRequest(demoUrl);
									} else {
										launched = midlet.platformRequest(upsellUrl);
									}
									if (launched) {
										midlet.notifyDestroyed();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							if (ids[index] == 2) {
								requestedState = 12;
							} else {
								requestedState = 11;
							}
							sound.play(0, 12, 0);
							hasSubMenu = false;
							menuMode = -1;
						}
						subSelection = 0;
						break;
					case 3:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						subSelection = 0;
						menuKind = 0;
						requestedState = 13;
						// Entry 3 goes to the start screen, state 13, for the furthest story stage
						// reached.
						selectedSlot = maxStage;
						break;
					case 5:
						sound.play(0, 12, 0);
						hasSubMenu = true;
						if (maxStage >= 1) {
							setMenuItems(CONTINUE_MENU, 36, hasSubMenu);
						} else {
							setMenuItems(NEW_GAME_MENU, 36, hasSubMenu);
						}
						menuMode = 5;
						break;
					case 6:
						sound.play(0, 12, 0);
						hasSubMenu = true;
						setMenuItems(INFO_MENU, 38, hasSubMenu);
						menuMode = 6;
						break;
					case 7:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 9;
						break;
					case 8:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 8;
						break;
					case 9:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 10;
						break;
					case 15:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 18;
						subSelection = 0;
						menuKind = 4;
						// A random stage is chosen from 6 to maxStage, or from 6 to 7 when fewer
						// stages are open.
						if (maxStage > 6) {
							selectedSlot = randomInt(6, maxStage);
							break;
						}
						selectedSlot = randomInt(6, 7);
						break;
					case 16:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						subSelection = 0;
						menuKind = 1;
						requestedState = 7;
						break;
					case 17:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						subSelection = 0;
						menuKind = 2;
						requestedState = 7;
						break;
					case 18:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 7;
						subSelection = 0;
						menuKind = 3;
						break;
					case 19:
						// Ask once before overwriting saved progress
						if (slotAvailable && maxStage > 0) {
							slotAvailable = false;
							break;
						}
						slotAvailable = true;
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						subSelection = 0;
						menuKind = 0;
						if (demoLevel != 0 && upsellLevel == 0) {
							requestedState = 13;
						} else {
							requestedState = 18;
						}
						selectedSlot = 0;
						maxStage = 0;
						break;
					case 20:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						if (demoLevel != 0 && upsellLevel == 0) {
							requestedState = 13;
						} else {
							requestedState = 18;
						}
						subSelection = 0;
						menuKind = 0;
						selectedSlot = maxStage;
						break;
					case 21:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 15;
						subSelection = 0;
						break;
					case 22:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 14;
						subSelection = 0;
						break;
					case 23:
						sound.play(0, 12, 0);
						hasSubMenu = false;
						menuMode = -1;
						requestedState = 16;
						subSelection = 0;
						break;
					default:
						break;
					}
				}
			}
			// Clear the key state
			keyState = 0;
		}

		return index;
	}

	// Sets the ids of a menu and the string ids of its labels
	private static void setMenuItems(int[] ids, int startIndex, boolean hasSub) {
		if (hasSub) {
			subMenuIds = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				subMenuIds[i] = ids[i];
			}

			subMenuLabelIds = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				subMenuLabelIds[i] = startIndex + (subMenuIds[i] - subMenuIds[0]);
			}
			return;
		}
		menuIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			menuIds[i] = ids[i];
		}

		menuLabelIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			menuLabelIds[i] = startIndex + (menuIds[i] - menuIds[0]);
		}
	}

	/**
	 * The main list gets the keys first, and with a sub-menu open that call passes them through to
	 * the sub-list call.
	 */
	private void updateMenu() {
		menuSelection = handleMenuInput(menuSelection, menuIds, hasSubMenu);

		if (hasSubMenu) {
			subSelection = handleMenuInput(subSelection, subMenuIds, false);
		}
	}

	/**
	 * Same pattern as handleMenuInput for the options screen: up and down wrap, and Back closes a
	 * choice list or saves and returns to the main menu. Confirm applies the open choice list
	 * through the menuMode switch, then opens the choice list of the selected option through the
	 * ids switch.
	 */
	private int handleOptionInput(int index, int ids[], boolean hasSub) {
		if (!hasSub) {
			if ((keyState & 1) != 0) {
				// Wrap
				if (--index < 0) {
					index = ids.length - 1;
				}
				selectionChanged = true;
			} else if ((keyState & 4) != 0) {
				index++;
				if (index > ids.length - 1) {
					index = 0;
				}
				selectionChanged = true;
			} else if ((keyState & 0x10) == 0 && (keyState & 0x200) == 0) {
				if ((keyState & 0x100) != 0) {
					needsRepaint = true;
					if (menuMode != 8) {
						// Back to the option list
						hasSubMenu = false;
						setMenuItems(OPTIONS_MENU, 41, hasSubMenu);
						subMenuIds = null;
						subMenuLabelIds = null;
						subSelection = 0;
						index = 0;
						scrollOffset = 0;
						menuMode = 8;
					} else {
						menuMode = 0;
						saveGame();
						hasSubMenu = false;
						scrollOffset = 0;
						index = 0;
						subSelection = 0;
						requestedState = 5;
					}
				}
			} else {
				needsRepaint = true;

				switch (menuMode) {
				case 10:
					sound.play(0, 13, 0);
					// Choice index 0 is difficulty 1, so the three choices map to difficulties 1
					// to 3.
					difficulty = index + 1;
					hasSubMenu = false;
					menuMode = 8;
					setMenuItems(OPTIONS_MENU, 41, hasSubMenu);
					subSelection = 0;
					index = 0;
					break;
				case 11:
					// The first choice turns music on and restarts the menu track; the second
					// stops channel 1.
					SoundPlayer.musicEnabled = index == 0;
					if (SoundPlayer.sfxEnabled) {
						sound.play(0, 13, 0);
					}
					if (SoundPlayer.musicEnabled) {
						sound.play(1, 0, -1);
					} else {
						SoundPlayer.stopChannel(1);
					}
					hasSubMenu = false;
					menuMode = 8;
					setMenuItems(OPTIONS_MENU, 41, hasSubMenu);
					subSelection = 0;
					index = 0;
					break;
				case 12:
					// The assignment sets the flag from the choice, and the click plays only when
					// effects were just turned on.
					if (SoundPlayer.sfxEnabled = index == 0) {
						sound.play(0, 13, 0);
					}
					hasSubMenu = false;
					menuMode = 8;
					setMenuItems(OPTIONS_MENU, 41, hasSubMenu);
					subSelection = 0;
					index = 0;
					break;
				case 13:
					sound.play(0, 13, 0);
					if (vibrateEnabled = index == 0) {
						vibrate(200);
					}
					hasSubMenu = false;
					menuMode = 8;
					setMenuItems(OPTIONS_MENU, 41, hasSubMenu);
					subSelection = 0;
					index = 0;
					break;
				case 14:
					sound.play(0, 13, 0);
					languageIndex = index;
					// A new language reloads all strings at once, so every label drawn from the
					// next frame on uses it.
					strings = Animation.loadStrings(LANGUAGE_FILES[languageIndex], 0, 569);
					hasSubMenu = false;
					menuMode = 8;
					setMenuItems(OPTIONS_MENU, 41, hasSubMenu);
					subSelection = 0;
					index = 0;
					break;
				default:
					break;
				}

				switch (ids[index]) {
				case 10:
					sound.play(0, 12, 0);
					hasSubMenu = true;
					setMenuItems(DIFFICULTY_CHOICES, 51, hasSubMenu);
					menuMode = 10;
					break;
				case 11:
					if (SoundPlayer.sfxEnabled) {
						sound.play(0, 12, 0);
					}
					hasSubMenu = true;
					setMenuItems(MUSIC_CHOICES, 1, hasSubMenu);
					menuMode = 11;
					break;
				case 12:
					if (SoundPlayer.sfxEnabled) {
						sound.play(0, 12, 0);
					}
					hasSubMenu = true;
					setMenuItems(SFX_CHOICES, 1, hasSubMenu);
					menuMode = 12;
					break;
				case 13:
					sound.play(0, 12, 0);
					hasSubMenu = true;
					setMenuItems(VIBRATE_CHOICES, 1, hasSubMenu);
					menuMode = 13;
					break;
				case 14:
					sound.play(0, 12, 0);
					hasSubMenu = true;
					setMenuItems(LANGUAGE_CHOICES, 504, hasSubMenu);
					menuMode = 14;
					break;
				default:
					break;
				}
			}

			// Clear the key state
			keyState = 0;
		}

		return index;
	}

	/**
	 * Leave step of state 1: it only runs the collector and clears handled.
	 */
	private void closeOptionsPanel() {
		try {
			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of state 2: it also shows the left bar again.
	 */
	private void closeRecordsPanel() {
		try {
			GameGraphics.collectGarbage();

			handled = false;
			barHidden = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of the logo state: it frees the logo images and zeroes the timing, so a later
	 * logo run starts its clock afresh.
	 */
	private void startIntro() {
		try {
			// Start timing this from 0
			stateStartTime = 0L;
			now = 0L;
			releaseImages(LOGO_IMAGES);

			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void startOpening() {
		try {
			releaseImages(OPENING_IMAGES);

			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void resetNewGame() {
		try {
			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of state 13: going into gameplay stops the music, frees the menu images and drops
	 * the menu arrays; any other target keeps them.
	 */
	private void resetOnStateChange() {
		try {
			if (requestedState == 18) {
				// Stop the music
				SoundPlayer.stopChannel(1);

				releaseImages(MENU_IMAGES);

				// Clear Menu stuff
				clearMenu();

				titleImageIndex = 0;

				GameGraphics.collectGarbage();
			}
			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of the main menu: it frees the menu resources only when play starts, and always
	 * resets the selection and scroll.
	 */
	private void leaveOverlay() {
		try {
			if (requestedState == 18) {
				SoundPlayer.stopChannel(1);

				releaseImages(MENU_IMAGES);

				clearMenu();

				titleImageIndex = 0;

				GameGraphics.collectGarbage();
			}
			subSelection = 0;
			menuSelection = 0;
			scrollOffset = 0;

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of name entry: it clears the name and its wrapped lines, so entering again
	 * rebuilds them from an empty name.
	 */
	private void resetNameEntry() {
		try {
			// Reset name entry
			nameDirty = false;
			playerName = "";
			nameIndex = 0;
			nameLines = null;

			subSelection = 0;
			menuSelection = 0;
			scrollOffset = 0;
			barHidden = false;

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void resetSlotMenu() {
		try {
			if (requestedState == 18) {
				SoundPlayer.stopChannel(1);

				releaseImages(MENU_IMAGES);

				clearMenu();

				titleImageIndex = 0;

				GameGraphics.collectGarbage();
			}
			scrollOffset = 0;
			subSelection = 0;
			menuSelection = 0;

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of the options panel: it saves, drops the panel and frees PANEL_IMAGES.
	 */
	private void releaseOptionsPanel() {
		try {
			saveGame();
			optionsPanel = null;
			releaseImages(PANEL_IMAGES);
			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of state 14: it saves, drops the records panel and frees RECORDS_IMAGES.
	 */
	private void closeInfoPanel() {
		try {
			saveGame();
			recordsPanel = null;
			releaseImages(RECORDS_IMAGES);
			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Leave step of state 16: it saves, drops the info panel and frees RECORDS_IMAGES, which that
	 * panel also uses.
	 */
	private void releaseInfoPanel() {
		try {
			saveGame();
			infoPanel = null;
			releaseImages(RECORDS_IMAGES);
			GameGraphics.collectGarbage();

			handled = false;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Coming back from the pause menu, the board still exists, so entry completes at once.
	 * Otherwise the first call queues the stage resources followed by GAME_RESOURCES, later calls
	 * load them, and the Board is built when the queue is done.
	 */
	private void enterGameplay() {
		if (state == 20) {
			needsRepaint = true;
			transitioning = false;
			resetLoading();
			return;
		}

		if (loadQueue == null) {
			int stageIndex = selectedSlot;
			// Rank stages use the resources of stage 10 for slots below 4 and of stage 17 above.
			if (menuKind == 3) {
				if (stageIndex < 4) {
					stageIndex = 10;
				} else {
					stageIndex = 17;
				}
			}

			int[] queue = new int[GAME_RESOURCES.length + STAGE_RESOURCES[stageIndex].length];

			for (int i = 0; i < STAGE_RESOURCES[stageIndex].length; i++) {
				queue[i] = STAGE_RESOURCES[stageIndex][i];

				// Boss resource for this slot
				if (menuKind == 3 && i == 6) {
					switch (selectedSlot) {
					case 0:
						queue[i] = 110;
						break;
					case 2:
						queue[i] = 111;
						break;
					case 3:
						queue[i] = 112;
						break;
					default:
						break;
					}
				}
			}

			for (int i = STAGE_RESOURCES[stageIndex].length; i < STAGE_RESOURCES[stageIndex].length + GAME_RESOURCES.length; i++) {
				queue[i] = GAME_RESOURCES[i - STAGE_RESOURCES[stageIndex].length];
			}
			startLoading(queue);
		} else {
			// Create the board buffer if it is missing
			if (Board.bufferImage == null) {
				// The board's off-screen buffer is created once, on the first loading frame after
				// the queue is set, and reused on later entries.
				Board.bufferImage = Image.createImage(Board.bufferWidth, Board.bufferHeight);
			}

			if (Board.bufferGraphics == null) {
				Board.bufferGraphics = new GameGraphics(Board.bufferImage.getGraphics());
			}

			continueLoading();
		}

		if (loadedSteps >= totalSteps) {
			gameScene = new Board(selectedSlot, menuKind);

			transitioning = false;
			needsRepaint = true;
		}
	}

	/**
	 * Forwards keys and one update to the board while it stays on the selected stage. When key
	 * 0x200 arrives in board state 20 or 2, the pause menu opens instead. When a story board moves
	 * on, the old stage's resources are swapped for the new one's.
	 */
	private void updateGameplay() {
		if (gameScene.getState() != 20 && gameScene.getState() != 2 || (keyState & 0x200) == 0) {
			// Update the game
			if (Board.currentStage == selectedSlot || menuKind != 0) {
				try {
					gameScene.handleKeys(keyState);
					gameScene.update();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			// The board moved to another stage, swap the resources
			if (loadQueue == null) {
				// The board has moved to another story stage. Free the old stage's images and data
				// files, then queue the new stage's list. Ids below images.length are image slots,
				// except 18; 18 and the larger ids name data files.
				for (int i = 0; i < STAGE_RESOURCES[selectedSlot].length; i++) {
					if (STAGE_RESOURCES[selectedSlot][i] < images.length && STAGE_RESOURCES[selectedSlot][i] != 18) {
						images[STAGE_RESOURCES[selectedSlot][i]] = null;
					} else {
						int resourceID;
						if ((resourceID = STAGE_RESOURCES[selectedSlot][i]) == 102) {
							if (Session.snakeData != null) {
								Session.snakeData.release();
							}
						} else if (resourceID == 103) {
							if (Assets.guardData != null) {
								Assets.guardData.release();
							}
						} else if (resourceID == 105) {
							if (Assets.rishikiData != null) {
								Assets.rishikiData.release();
							}
						} else if (resourceID == 104) {
							if (Assets.sukiyakiData != null) {
								Assets.sukiyakiData.release();
							}
						} else if (resourceID == 107) {
							if (Assets.flameGuardData != null) {
								Assets.flameGuardData.release();
							}
						} else if (resourceID == 109) {
							if (Assets.metalGearData != null) {
								Assets.metalGearData.release();
							}
						} else if (resourceID == 18) {
							if (Assets.cameraData != null) {
								Assets.cameraData.release();
							}
						} else if (resourceID == 108) {
							if (Assets.gunCypherData != null) {
								Assets.gunCypherData.release();
							}
						} else if (resourceID == 106) {
							if (Assets.vinceData != null) {
								Assets.vinceData.release();
							}
						} else if (resourceID == 110) {
							if (Assets.ocelotData != null) {
								Assets.ocelotData.release();
							}
						} else if (resourceID == 111) {
							if (Assets.liquidData != null) {
								Assets.liquidData.release();
							}
						} else if (resourceID == 112 && Assets.venusData != null) {
							Assets.venusData.release();
						}
					}
				}
				GameGraphics.collectGarbage();
				// Only the new stage's list is queued; GAME_RESOURCES stay loaded across the swap.
				startLoading(STAGE_RESOURCES[Board.currentStage]);
			} else {
				continueLoading();
			}

			if (loadedSteps >= totalSteps) {
				// Once loaded, selectedSlot follows the board, which lets the update path and
				// paint resume.
				selectedSlot = Board.currentStage;
				return;
			}
			return;
		}
		requestedState = 20;
	}

	/**
	 * Tears down a stage run: it resets the board statics, disposes the board, frees the game and
	 * stage images, releases and nulls the loaded data files, and releases every BinaryLoader.
	 */
	private void exitGameplay() {
		Board.resetStatics();

		// Clean up other resources
		gameScene.dispose();
		gameScene = null;

		for (int i = 0; i < GAME_RESOURCES.length; i++) {
			if (GAME_RESOURCES[i] < images.length) {
				images[GAME_RESOURCES[i]] = null;

				GameGraphics.collectGarbage();
			}
		}

		GameGraphics.collectGarbage();

		// The same rank-stage mapping as enterGameplay picks the resource list that was loaded.
		int stageIndex = selectedSlot;
		if (menuKind == 3) {
			if (stageIndex < 4) {
				stageIndex = 10;
			} else {
				stageIndex = 17;
			}
		}

		for (int i = 0; i < STAGE_RESOURCES[stageIndex].length; i++) {
			if (STAGE_RESOURCES[stageIndex][i] < images.length) {
				images[STAGE_RESOURCES[stageIndex][i]] = null;
			}

			GameGraphics.collectGarbage();
		}

		GameGraphics.collectGarbage();

		if (Session.snakeData != null) {
			Session.snakeData.release();
			Session.snakeData = null;
		}

		if (Assets.guardData != null) {
			Assets.guardData.release();
			Assets.guardData = null;
		}

		if (Assets.flameGuardData != null) {
			Assets.flameGuardData.release();
			Assets.flameGuardData = null;
		}

		if (Assets.rishikiData != null) {
			Assets.rishikiData.release();
			Assets.rishikiData = null;
		}

		if (Assets.sukiyakiData != null) {
			Assets.sukiyakiData.release();
			Assets.sukiyakiData = null;
		}

		if (Assets.metalGearData != null) {
			Assets.metalGearData.release();
			Assets.metalGearData = null;
		}

		if (Assets.cameraData != null) {
			Assets.cameraData.release();
			Assets.cameraData = null;
		}

		if (Assets.vinceData != null) {
			Assets.vinceData.release();
			Assets.vinceData = null;
		}

		if (Assets.gunCypherData != null) {
			Assets.gunCypherData.release();
			Assets.gunCypherData = null;
		}

		if (Assets.explosionData != null) {
			Assets.explosionData.release();
			Assets.explosionData = null;
		}

		BinaryLoader.releaseAll();
		GameGraphics.collectGarbage();
	}

	/**
	 * Sets up the pause list in mode 24 with labels from string 47 on, and stops the music. It
	 * completes in one frame, and the board stays as it was.
	 */
	private void enterStageMenu() {
		SoundPlayer.stopChannel(1);

		// Menu stuff
		listX = 17;
		listY = 55;
		showBorders = 1;
		menuIds = new int[PAUSE_MENU.length];
		for (int i = 0; i < PAUSE_MENU.length; i++) {
			menuIds[i] = PAUSE_MENU[i];
		}

		menuLabelIds = new int[PAUSE_MENU.length];
		for (int i = 0; i < PAUSE_MENU.length; i++) {
			menuLabelIds[i] = 47 + (menuIds[i] - menuIds[0]);
		}

		subMenuIds = null;
		subMenuLabelIds = null;
		hasSubMenu = false;
		menuMode = 24;
		transitioning = false;
	}

	/**
	 * On the demo screen, key 0x100 returns to the main menu; when demoLevel is 2, key 0x200 opens
	 * demoUrl and ends the MIDlet when the request returns true.
	 */
	private static void handleDemoScreen() {
		if ((keyState & 0x100) != 0) {
			// Cancel
			requestedState = 5;
		} else if ((keyState & 0x200) != 0 && demoLevel == 2) {
			boolean success = false;
			try {
				platformRequested = true;
				success = midlet.platformRequest(demoUrl);
			} catch (Exception e) {
			}
			if (success) {
				midlet.notifyDestroyed();
			}
		}

		// Clear the key state
		keyState = 0;
	}

	/**
	 * Wraps one text string into blocks for the 107-pixel box and shows the first block.
	 */
	private void loadSaveLines(int stringIndex) {
		saveIndex = 0;
		font.setStyle(1);
		saveLines = font.wrapText(0, strings[stringIndex], 107, 12);
		font.resetStyle();
	}

	/**
	 * Non Static Member Functions - Resource & Image Functions
	 * 
	 * @param available
	 *            resources to be allocated
	 */
	private void startLoading(int[] available) {
		if (available == null) {
			return;
		}

		loadQueue = null;
		loadQueue = new int[available.length];
		loadedSteps = 0;
		totalSteps = loadQueue.length;
		for (int i = 0; i < loadQueue.length; i++) {
			loadQueue[i] = available[i];
		}
	}

	// Loads queued resources for at most 100 ms per call
	private void continueLoading() {
		long startTime = System.currentTimeMillis();

		while (loadedSteps < totalSteps && System.currentTimeMillis() - startTime < 100L) {
			GameGraphics.collectGarbage();

			try {
				switch (loadQueue[loadedSteps]) {
				case 18:
					Assets.cameraData = new BinaryLoader();
					Assets.cameraData.load("/camera.bin");
					loadedSteps++;
					break;
				case 24:
					Assets.explosionData = new BinaryLoader();
					Assets.explosionData.load("/explosion.bin");
					loadedSteps++;
					break;
				case 102:
					Session.snakeData = new BinaryLoader();
					Session.snakeData.load("/snake.bin");
					loadedSteps++;
					break;
				case 103:
					Assets.guardData = new BinaryLoader();
					Assets.guardData.load("/guard.bin");
					loadedSteps++;
					break;
				case 104:
					Assets.sukiyakiData = new BinaryLoader();
					Assets.sukiyakiData.load("/sukiyaki.bin");
					loadedSteps++;
					break;
				case 105:
					Assets.rishikiData = new BinaryLoader();
					Assets.rishikiData.load("/rishiki.bin");
					loadedSteps++;
					break;
				case 106:
					Assets.vinceData = new BinaryLoader();
					Assets.vinceData.load("/Vince.bin");
					loadedSteps++;
					break;
				case 107:
					Assets.flameGuardData = new BinaryLoader();
					Assets.flameGuardData.load("/guardflamethrower.bin");
					loadedSteps++;
					break;
				case 108:
					Assets.gunCypherData = new BinaryLoader();
					Assets.gunCypherData.load("/guncypher.bin");
					loadedSteps++;
					break;
				case 109:
					Assets.metalGearData = new BinaryLoader();
					Assets.metalGearData.load("/MetalGear.bin");
					loadedSteps++;
					break;
				case 110:
					Assets.ocelotData = new BinaryLoader();
					Assets.ocelotData.load("/ocelot.bin");
					loadedSteps++;
					break;
				case 111:
					Assets.liquidData = new BinaryLoader();
					Assets.liquidData.load("/snakeLiquid.bin");
					loadedSteps++;
					break;
				case 112:
					Assets.venusData = new BinaryLoader();
					Assets.venusData.load("/venus.bin");
					loadedSteps++;
					break;
				default:
					// Standard graphics loading
					if (images[loadQueue[loadedSteps]] == null) {
						images[loadQueue[loadedSteps]] = Image.createImage("/" + IMAGE_FILES[loadQueue[loadedSteps]] + ".png");
					}

					if (images[loadQueue[loadedSteps]] != null) {
						// Get image size metrics
						imageWidths[loadQueue[loadedSteps]] = images[loadQueue[loadedSteps]].getWidth();
						imageHeights[loadQueue[loadedSteps]] = images[loadQueue[loadedSteps]].getHeight();
						loadedSteps++;
					}
					break;
				}
			} catch (Exception e) {
				System.out.println("Error step = " + loadedSteps + " e = " + e);
			}
		}

		if (loadedSteps < totalSteps) {
			loading = true;
			return;
		}
		loadQueue = null;
	}

	/*********************************************************************/
	/**
	 * Non Static Member Functions - Input Methods
	 */
	/*********************************************************************/
	protected final void keyPressed(int keyCode) {
		// Keys build a bit mask: each press sets its bit and each release clears it, so several
		// keys can be held at once.
		keyState |= mapKeyCode(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		keyState &= ~mapKeyCode(keyCode);
	}

	// Manually clear the input states
	public static void clearKeys() {
		keyState = 0;
	}

	/**
	 * Number keys map straight to bits, with 2, 4, 6, 8 and 5 giving the same bits as up, left,
	 * right, down and fire. Key codes -6 and -7 give 256 and 512, and other keys fall back to the
	 * game action.
	 */
	private int mapKeyCode(int keyCode) {
		switch (keyCode) {
		case -7:
			return 512;
		case -6:
			return 256;
		case Canvas.KEY_POUND:
			return 64;
		case Canvas.KEY_STAR:
			return 128;
		case Canvas.KEY_NUM0:
			return 32;
		case Canvas.KEY_NUM1:
			return 1024;
		case Canvas.KEY_NUM2:
			return 1;
		case Canvas.KEY_NUM3:
			return 2048;
		case Canvas.KEY_NUM4:
			return 2;
		case Canvas.KEY_NUM5:
			return 16;
		case Canvas.KEY_NUM6:
			return 8;
		case Canvas.KEY_NUM7:
			return 4096;
		case Canvas.KEY_NUM8:
			return 4;
		case Canvas.KEY_NUM9:
			return 8192;
		default:
			// Refer to the logical game actions
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				return 1;
			case Canvas.LEFT:
				return 2;
			case Canvas.RIGHT:
				return 8;
			case Canvas.DOWN:
				return 4;
			case Canvas.FIRE:
				return 16;
			default:
				return 0;
			}
		}
	}

	// Return true if there is a record with the savegame information
	private static final boolean hasSaveData() {
		// Opens the store without creating it; if the store does not exist, the exception is read
		// as no save.
		try {
			RecordStore rsTable;
			boolean hasSaveData;
			if ((rsTable = RecordStore.openRecordStore("MGA2_DATA", false)).getNumRecords() != 0) {
				hasSaveData = true;
			} else {
				hasSaveData = false;
			}
			rsTable.closeRecordStore();
			return hasSaveData;
		} catch (RecordStoreException rse) {
			// nothing saved, continue as if first start
			return false;
		}
	}

	// Read the raw savegame record
	private static final byte[] readSaveBytes() {
		// Returns the record with id 1, the first one added, or null when the store is empty or
		// cannot be opened.
		byte[] data = null;
		try {
			RecordStore rsTable;
			if ((rsTable = RecordStore.openRecordStore("MGA2_DATA", false)).getNumRecords() != 0) {
				data = rsTable.getRecord(1);
			} else {
				data = null;
			}
			rsTable.closeRecordStore();
		} catch (RecordStoreException rse) {
		}
		return data;
	}

	// Load the saved game
	public static final void loadGame(int saveIndex) {
		// Reads the record back in exactly the field order saveGame writes: settings, progress
		// counters, the twelve slot lists, roster capacity, then each unlocked item's id, owned
		// count and stock. Any change to one side must be mirrored in the other.
		try {
			// These lines read the record back
			ByteArrayInputStream bin = new ByteArrayInputStream(readSaveBytes());
			DataInputStream din = new DataInputStream(bin);

			languageIndex = din.readInt();
			difficulty = din.readInt();
			musicOn = din.readBoolean();
			sfxOn = din.readBoolean();
			vibrateOn = din.readBoolean();

			bonusUnlocked = din.readBoolean();
			rankCount = din.readInt();
			weaponCount = din.readInt();
			itemCount = din.readInt();
			chapter = din.readInt();
			maxStage = din.readInt();
			unlockCount = din.readInt();

			for (int z = 0; z < savedSlots.length; z++) {
				// size
				int mark = din.readInt();
				// The count replaces element 0 and the values are appended after it, matching the
				// layout saveGame expects.
				savedSlots[z].setElementAt(new Integer(mark), 0);

				if (mark > 0) {
					// items
					for (int slotIndex = 0; slotIndex < mark; slotIndex++) {
						savedSlots[z].addElement(new Integer(din.readInt()));
					}
				}
			}

			// Set the new roster
			(unitRoster = new UnitRoster(din.readInt(), false)).clear();

			// The first value is the number of unlocked items
			int unlocked = din.readInt();

			for (int z = 0; z < unlocked; z++) {
				int itemIndex = din.readInt();

				ItemRegistry.items[itemIndex].unlock();

				int owned = din.readInt();

				for (int i = 0; i < owned; i++) {
					unitRoster.addUnit(itemIndex);
				}
				ItemRegistry.items[itemIndex].setOwned(owned);
				ItemRegistry.items[itemIndex].setStock(din.readInt());
			}

			din.close();
			bin.close();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	// Saves the game.
	public static final void saveGame() {
		// Serialises settings and progress to bytes with DataOutputStream, then stores them as the
		// first record, overwriting record 1 when the store already has records and adding it
		// otherwise. Store errors are dropped silently.
		try {
			int nUnlocks = 0;

			// These lines save the information into the record
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);

			dout.writeInt(languageIndex);
			dout.writeInt(difficulty);
			dout.writeBoolean(musicOn);
			dout.writeBoolean(sfxOn);
			dout.writeBoolean(vibrateOn);

			dout.writeBoolean(bonusUnlocked);
			dout.writeInt(rankCount);
			dout.writeInt(weaponCount);
			dout.writeInt(itemCount);
			dout.writeInt(chapter);
			dout.writeInt(maxStage);
			dout.writeInt(unlockCount);

			for (int z = 0; z < savedSlots.length; z++) {
				if (savedSlots[z] != null) {
					// The size is always here
					dout.writeInt(((Integer) savedSlots[z].firstElement()).intValue());

					if (((Integer) savedSlots[z].firstElement()).intValue() > 0) {
						// Now write in all the saved items - Start from 1
						for (int slotIndex = 1; slotIndex <= ((Integer) savedSlots[z].firstElement()).intValue(); slotIndex++) {
							dout.writeInt(((Integer) savedSlots[z].elementAt(slotIndex)).intValue());
						}
					}
				} else {
					dout.writeInt(0);
				}
			}

			// Calculate the total number of unlocked items
			for (int z = 0; z < ItemRegistry.items.length; z++) {
				if (ItemRegistry.items[z].isUnlocked()) {
					nUnlocks++;
				}
			}

			dout.writeInt(unitRoster.getCapacity());

			dout.writeInt(nUnlocks);

			for (int z = 0; z < ItemRegistry.items.length; z++) {
				if (ItemRegistry.items[z].isUnlocked()) {
					// Record the id
					dout.writeInt(z);

					dout.writeInt(ItemRegistry.items[z].getOwned());

					dout.writeInt(ItemRegistry.items[z].getStock());
				}
			}

			byte[] data = bout.toByteArray();
			dout.close();
			bout.close();

			try {
				RecordStore rsTable;
				if ((rsTable = RecordStore.openRecordStore("MGA2_DATA", true)).getNumRecords() != 0) {
					rsTable.setRecord(1, data, 0, data.length);
				} else {
					rsTable.addRecord(data, 0, data.length);
				}
				rsTable.closeRecordStore();
				return;
			} catch (RecordStoreException rse) {
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}
}
