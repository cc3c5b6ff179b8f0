/*
 * Runs the game's one full-screen canvas as a numbered state machine. run() calls update() and
 * then repaints, padding each frame to at least 50 ms. update() moves from state to nextState
 * through a leave handler and an enter handler, then runs the per-state update, while paint()
 * hands the settled state to its draw routine and to drawSoftKeys. Enter handlers that need
 * resources queue sprite ids with queueLoad and feed them to continueLoading in 100 ms slices over
 * later frames, keeping entering true until every queued image or sheet is present. Screens share
 * static state: the sprite table, the menu id and text-id arrays, the keys bit mask, the redraw
 * flags and the strings table for the chosen language. Settings, progress, record lists and the
 * item deck persist as one record in a MIDP record store, written by saveGame and read back in the
 * same field order by loadGame.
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

public final class GameScreen extends Canvas implements Runnable, GameConstants {
    /**
     * Shared generator behind randomRange; only the one-argument constructor creates it, so
     * randomRange depends on that constructor having run.
     */
    private static Random random;
    /**
     * Set by the one-argument constructor and used for application properties, platform requests
     * and notifyDestroyed.
     */
    public static GameMidlet midlet;
    /**
     * Image table indexed by resource id 0 to 100, sized in init; a null slot means the image is
     * not loaded. continueLoading fills a slot only when it is null and records its size in
     * spriteWidths and spriteHeights, while releaseImages and releaseGame null slots again so the
     * images can be reclaimed.
     */
    public static Image[] sprites = null;
    /**
     * When true, paint shows only a black screen reading PRESS ANY KEY, and the next key press or
     * release clears the flag without reaching the keys mask. showNotify sets it when the canvas
     * returns on the main menu, settings, about or either shop screen.
     */
    public boolean waitingForKey = false;
    /**
     * Sprite id that drawHeader centres in the top band; menu enter handlers set it to 39, and the
     * leave handlers that free the menu images put it back to 0.
     */
    public static int headerSprite = 0;
    public static int[] spriteWidths = null;
    public static int[] spriteHeights = null;
    /**
     * menuIds holds the action ids of the visible list and menuTextIds the matching indexes into
     * strings; subMenuIds and subMenuTextIds do the same for an open drop-down. setMenu or an
     * enter handler copies them from GameConstants tables, and they are null while no menu is
     * built.
     */
    public static int[] menuIds = null;
    public static int[] subMenuIds = null;
    public static int[] menuTextIds = null;
    public static int[] subMenuTextIds = null;
    /**
     * The Graphics and the Painter built from the first paint call are kept and reused for every
     * later frame.
     */
    private static Graphics screenGraphics = null;
    private static Painter painter = null;
    /**
     * Time at which the current frame's update began; run measures the frame against it to pad it
     * out to 50 ms.
     */
    private long frameStart = 0L;
    private boolean running = true;
    /**
     * entering stays true from the first enterState call until the enter handler has loaded
     * everything, and leaving from leaveState until the leave handler clears it. update copies
     * nextState into state only when both are false.
     */
    private boolean entering = false;
    private boolean leaving = false;
    /**
     * state is the screen shown now, previousState the one shown before it, and nextState the
     * screen any handler has requested. Several handlers read previousState to return to the pause
     * menu or to treat the language screen specially. update dispatches state numbers 1 to 20 and
     * 22.
     */
    private int previousState = 0;
    private int state = 0;
    /**
     * Starts at 1, so the first update leaves state 0, which has no handler, and enters the
     * language screen.
     */
    public static int nextState = 1;
    /**
     * loading is set by continueLoading while a queue is unfinished and makes paint draw the
     * progress bar. loadQueue holds the resource ids to load, loadStep the index of the next one
     * and loadTotal their count.
     */
    private boolean loading = false;
    private int loadStep = 0;
    private int loadTotal = 0;
    private int[] loadQueue = null;
    /**
     * redraw asks the current draw routine for a full repaint, and redrawMenu for the menu part
     * only. Most draw routines clear both after drawing. The title, URL, demo, exit and pause
     * screens set them again, so those screens repaint every frame.
     */
    public static boolean redraw = false;
    public static boolean redrawMenu = false;
    /**
     * Top-left corner of the centred splash image, recomputed by drawSplash for whichever of the
     * two images is showing.
     */
    private int splashX;
    private int splashY;
    /**
     * startTime and currentTime time the splash and title screens, and a zero startTime means the
     * timer has not started yet. pauseTime and pausedDuration let showNotify move startTime
     * forward by the time the canvas was hidden.
     */
    private long startTime = 0L;
    private long currentTime = 0L;
    private long pausedDuration = 0L;
    private long pauseTime = 0L;
    /**
     * Step sizes and positions of the title animation: set in enterTitle and advanced once per
     * drawn frame in drawTitle.
     */
    private int headerSpeed;
    private int softKeySpeed;
    private int slideSpeed;
    private int slideX;
    private int slideY;
    private int headerY;
    private boolean titleFlash = true;
    private int backgroundX;
    private int backgroundY;
    /**
     * Top-left corners of the two soft-key bars. Most screens put them at y 205, the bottom 15
     * pixels of the 220-pixel screen, while the title screen starts them at 220 and slides them
     * up.
     */
    private int rightSoftKeyX;
    private int rightSoftKeyY;
    private int leftSoftKeyX;
    private int leftSoftKeyY;
    /**
     * Top-left corner of the menu list, and whether rows get outlines. The main and pause menus
     * use 17, 55, stage select moves the list down to y 110, and settings moves it to 0, 18.
     */
    private int menuX = 17;
    private int menuY = 55;
    private int menuBorder = 1;
    /**
     * Selected row in the parent list and in the open drop-down.
     */
    private int menuIndex = 0;
    private int subMenuIndex = 0;
    /**
     * Which list level is active: 0 is the top of the main menu, 8 the top of settings and 24 the
     * top of the pause menu. -1 means none, and any other value is the action id whose drop-down
     * is open. The back key in handleMenuKeys and handleSettingsKeys compares against these values
     * to choose between closing a drop-down and leaving the screen.
     */
    private int openSubMenu = -1;
    /**
     * True while a drop-down is shown under the selected row; the parent list then ignores keys.
     */
    private boolean subMenuOpen = false;
    /**
     * Index of the first list row drawn; drawMenu moves it as the selection leaves the four-row
     * window.
     */
    private int scrollOffset = 0;
    /**
     * Live game session, created by enterGame once loading completes and kept while the pause menu
     * is shown; releaseGame drops it.
     */
    private static GameEngine engine;
    /**
     * Bit mask of held keys built by mapKey: 1 up, 2 left, 4 down, 8 right and 16 fire, with 0x100
     * and 0x200 for key codes -6 and -7, plus bits for the other digit keys. Handlers read it once
     * per frame, and most call clearKeys after acting, so one press triggers one action.
     */
    public static int keys;
    public boolean paused = false;
    public static FontRenderer font;
    public static SoundPlayer sound;
    /**
     * Text table for the current language, loaded from GameConstants.STAGE_FILES by TextLoader;
     * null until a language is loaded.
     */
    public static String[] strings;
    public static int language = 0;
    /**
     * Selected row on the sound screen. Row 0 turns sound and music on and row 1 turns both off;
     * the screen starts on row 1.
     */
    private int modeIndex = 1;
    /**
     * Item deck written by saveGame and read by loadGame. init builds it from the save or with
     * fillDeck, so it exists before saveGame first runs in enterSplash.
     */
    public static SlotDeck deck;
    public static int extraSaveValue = 0;
    public ShopScreen shop;
    public ShopScreen2 secondShop;
    public RankingScreen ranking;
    public static int speedSetting = 1;
    /**
     * Four levels that resetResources sets back to 10, together with resourcesFull.
     */
    public static int[] resourceLevels = {10, 10, 10, 10};
    public static int[] slotSelections = {-1, -1, -1};
    public static boolean resourcesFull = true;
    public static boolean extraFlagA = true;
    public static boolean extraFlagB = true;
    public static boolean extraFlagC = true;
    /**
     * Twelve lists saved and loaded as one unit. Element 0 of each holds how many values follow
     * it, and it starts at 0 in init.
     */
    public static Vector[] records = new Vector[12];
    public static int difficulty = 1;
    public static boolean hasPowerup = false;
    public static int ownedCount = 0;
    public static int kitCount = 0;
    public static int kitTotal = 0;
    public static boolean hasMessage = false;
    public static String message = "";
    /**
     * Pages of the pending message, split in enterMessage; messagePage selects the page shown.
     */
    private String[] messageLines;
    private int messagePage = 0;
    /**
     * Each flag is false while the main menu shows its prompt: the new-game reset prompt or the
     * web-link prompt. While either prompt is open, handleMenuKeys ignores up and down, and
     * drawMainMenu shows the prompt text instead of the menu.
     */
    private boolean resetPromptClosed = true;
    private boolean linkPromptClosed = true;
    public static boolean vibrationOn = true;
    /**
     * How the next game is chosen. 0 plays a numbered stage, 1 and 2 use lists built from
     * TYPE_VALUES and TIER_VALUES, 3 uses the owned-entry list with its own load sets, and 4 plays
     * a random stage. It selects the list built by enterStageSelect and the row numbering in
     * drawMenu, and it is passed to GameEngine.
     */
    private int playMode = 0;
    /**
     * Pages of the current help topic, split by loadHelpText; helpPage and helpTopic select the
     * page and the topic.
     */
    private String[] helpLines;
    private int helpPage = 0;
    private int helpTopic = 0;
    private int aboutPage = 0;
    private String[] aboutLines;
    /**
     * Text id per stage row: the first six rows use text 492 and the rest 493, which is why
     * drawMenu restarts the row number at 1 from row 6.
     */
    public static final int[] LEVEL_TEXT_IDS = {492, 492, 492, 492, 492, 492, 493, 493, 493, 493, 493, 493, 493, 493,
            493, 493, 493, 493};
    public static final int[] TYPE_TEXT_IDS = {493, 493, 493, 493, 493, 493, 493};
    public static final int[] TIER_TEXT_IDS = {493, 493, 493, 493, 493, 493, 493, 493};
    /**
     * Stage index of the loaded or requested game. updateGame compares it with
     * GameEngine.currentStage to detect that the engine has switched stages.
     */
    private int stage = 0;
    /**
     * Highest stage reached. It sizes the numbered stage list, sets the starting stage for
     * continue, and decides whether a new game needs the reset prompt.
     */
    public static int unlockedStage = 0;
    /**
     * upSellMode and demoMode are parsed from application properties in init. Each stays 0 unless
     * both its mode property and its URL property are present.
     */
    public static int upSellMode = 0;
    private String upSellUrl = "";
    public static int demoMode = 0;
    public static String demoUrl = "";
    /**
     * Set just before a platform request. When the canvas comes back with the link prompt still
     * open and this flag set, showNotify destroys the MIDlet.
     */
    public static boolean exitRequested = false;
    /**
     * Hides the left soft-key box. It is set on the sound screen when save data exists, on the
     * message screen, and while the shop shows a dialog.
     */
    private boolean hideLeftSoftKey = false;
    /**
     * Set by showNotify so that the next paint restarts menu music once and clears keys left over
     * from before the hide.
     */
    private boolean resumeMusic = false;

    public GameScreen() {
    }

    /**
     * Stores the MIDlet in the static field, creates the random generator and switches to
     * full-screen mode; init must run before the first frame, because loading writes into the
     * sprite tables it allocates.
     */
    public GameScreen(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        random = new Random();
        setFullScreenMode(true);
    }

    /**
     * Allocates the sprite tables and loads the font pages and the sound player. It creates the
     * twelve record lists and reads the up-sell and demo properties. It then restores the save
     * when one exists, or builds a starter deck when none does.
     */
    public final void init() {
        sprites = new Image[101];
        spriteWidths = new int[101];
        spriteHeights = new int[101];
        for (int i = 0; i < 101; i++) {
            sprites[i] = null;
            spriteWidths[i] = 0;
            spriteHeights[i] = 0;
        }
        font = new FontRenderer(176, 8);
        font.loadPage(2, GameConstants.FONT_PAGES[2], GameConstants.FONT_WIDTHS_SMALL, 8);
        font.loadPage(0, GameConstants.FONT_PAGES[0], GameConstants.FONT_WIDTHS_MEDIUM, 9);
        font.loadPage(1, GameConstants.FONT_PAGES[1], GameConstants.FONT_WIDTHS_SMALL, 8);
        font.loadPage(3, GameConstants.FONT_PAGES[3], GameConstants.FONT_WIDTHS_SMALL, 8);
        font.loadPage(4, GameConstants.FONT_PAGES[4], GameConstants.FONT_WIDTHS_LARGE, 14);
        font.loadPage(5, GameConstants.FONT_PAGES[5], GameConstants.FONT_WIDTHS_LARGE, 14);
        font.loadPage(6, GameConstants.FONT_PAGES[6], GameConstants.FONT_WIDTHS_SMALL, 8);
        font.loadPage(7, GameConstants.FONT_PAGES[7], GameConstants.FONT_WIDTHS_XL, 7);
        font.spaceChar = ';';
        // The settings code plays music on channel 1 (started with play(1, ...) and stopped with
        // stopChannel(1)) and short effects on channel 0.
        sound = new SoundPlayer("audio/midi");
        // Each list starts with a single Integer 0 as its element count; loadGame overwrites that
        // count with setElementAt, and saveGame reads it with firstElement.
        for (int i = 0; i < records.length; i++) {
            records[i] = new Vector();
            records[i].addElement(new Integer(0));
        }
        String upSellValue;
        int parsedUpSell;
        // A mode is taken from its property only when the matching URL property is present too;
        // otherwise it stays 0. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of init.
        if ((upSellValue = midlet.getAppProperty("ms-upSell")) != null) {
            upSellUrl = midlet.getAppProperty("ms-upSellUrl");
            if (upSellUrl != null) {
                parsedUpSell = Integer.parseInt(upSellValue);
            } else {
                parsedUpSell = 0;
            }
        } else {
            parsedUpSell = 0;
        }
        upSellMode = parsedUpSell;
        String demoValue;
        int parsedDemo;
        if ((demoValue = midlet.getAppProperty("ms-demoMode")) != null) {
            demoUrl = midlet.getAppProperty("ms-demoUrl");
            if (demoUrl != null) {
                parsedDemo = Integer.parseInt(demoValue);
            } else {
                parsedDemo = 0;
            }
        } else {
            parsedDemo = 0;
        }
        demoMode = parsedDemo;
        // A demo build without up-sell starts with progress cleared; when save data exists,
        // loadGame below still overwrites these fields.
        if (demoMode != 0 && upSellMode == 0) {
            unlockedStage = 0;
            difficulty = 1;
            hasPowerup = false;
            ownedCount = 0;
            kitCount = 0;
            kitTotal = 0;
        }
        // With save data, items are reset and loadGame(15) applies all four sections (bits 1, 2, 4
        // and 8), including the deck, so fillDeck is skipped. The strings are loaded before
        // loadGame, so they follow the language value held at that moment rather than the saved
        // one; the language screen reloads them on confirm.
        if (hasSaveData()) {
            for (int i = 0; i < ItemTable.items.length; i++) {
                ItemTable.items[i].init();
            }
            strings = TextLoader.load(GameConstants.STAGE_FILES[language], 0, 569);
            loadGame(15);
            nextState = 1;
            return;
        }
        // Reached only without save data: the deck is built from the item table's defaults.
        fillDeck();
    }

    /**
     * Vibrates the display for duration milliseconds, but only while vibration is switched on.
     */
    public static void vibrate(int duration) {
        if (vibrationOn) {
            GameMidlet.midletDisplay.vibrate(duration);
        }
    }

    public static void toggleVibration() {
        vibrationOn = !vibrationOn;
    }

    public static void resetResources() {
        for (int i = 0; i < 4; i++) {
            resourceLevels[i] = 10;
        }
        resourcesFull = true;
    }

    /**
     * Returns an integer from min to max inclusive: the absolute random value modulo the span size
     * max - min + 1, added to min. For min 6 and max 7 the span is 2, giving 6 or 7.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (1 + max - min);
    }

    /**
     * Empties the image slots named by ids and flushes the painter after each one; the cached
     * widths and heights are left as they were.
     */
    private static void releaseImages(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            sprites[ids[i]] = null;
            Painter.flush();
        }
        Painter.flush();
    }

    /**
     * Drops all four menu arrays. It is called when a menu screen gives way to gameplay and when
     * the game resumes from the pause menu.
     */
    private static void clearMenus() {
        menuIds = null;
        subMenuIds = null;
        menuTextIds = null;
        subMenuTextIds = null;
        Painter.flush();
    }

    /**
     * Each frame updates, requests a repaint, waits for it with serviceRepaints and sleeps for
     * whatever remains of 50 ms. A frame that took 18 ms sleeps 32 ms, and one over 50 ms does not
     * sleep. While paused, the loop keeps turning without updating or painting.
     */
    public final void run() {
        try {
            while (running) {
                if (!paused) {
                    frameStart = System.currentTimeMillis();
                    update();
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                        try {
                            Thread.sleep(50L - elapsed);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception from update or painting ends the loop, and with it all further frames.
            e.printStackTrace();
        }
    }

    /**
     * Stops both sound channels and records pauseTime for showNotify. A second hide while already
     * paused does nothing.
     */
    public final void hideNotify() {
        if (paused) {
            return;
        }
        if (sound != null) {
            SoundPlayer.stopChannel(1);
            SoundPlayer.stopChannel(0);
        }
        // During gameplay the pause menu is requested, so the game resumes into it, except when
        // the engine is in state 29 or 17.
        if (state == 18 && engine.state != 29 && engine.state != 17) {
            nextState = 20;
        }
        redraw = false;
        paused = true;
        resumeMusic = false;
        pauseTime = System.currentTimeMillis();
    }

    /**
     * Screens that show the press-any-key overlay get it on every return, paused or not. The rest
     * runs only after hideNotify: it requests a full repaint and a one-time music restart.
     */
    public final void showNotify() {
        if (state == 5 || state == 14 || state == 15 || state == 8 || state == 10) {
            waitingForKey = true;
        }
        if (!paused) {
            return;
        }
        // Coming back after a platform request with the link prompt still open ends the
        // application.
        if (!linkPromptClosed && exitRequested) {
            midlet.notifyDestroyed();
        }
        redraw = true;
        paused = false;
        resumeMusic = true;
        // The splash timer skips the hidden time. If the canvas is hidden 1.5 s into the splash
        // for 10 s, startTime moves 10 s later, so elapsed time still reads about 1.5 s.
        if (state == 3) {
            pausedDuration = System.currentTimeMillis() - pauseTime;
            startTime += pausedDuration;
        }
    }

    /**
     * Draws either the press-any-key overlay or, when not paused, the current screen plus the
     * loading bar while a queue is in progress.
     */
    public final void paint(Graphics graphics) {
        if (waitingForKey) {
            Painter keyPainter = new Painter(graphics);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(255, 255, 255);
            font.spacing = 1;
            font.drawText(keyPainter, 2, "PRESS ANY KEY", 88, 110, 129);
            return;
        }
        if (paused) {
            return;
        }
        // The first Graphics seen is wrapped once, and every later frame draws through that same
        // painter.
        if (screenGraphics == null) {
            screenGraphics = graphics;
        }
        if (painter == null) {
            painter = new Painter(graphics);
        }
        drawState(painter);
        if (loading) {
            drawLoading(painter);
        }
        // Music restarts only on menu-type screens: never in states 0 to 3, in the game or on the
        // pause menu, never while an engine exists or a game is about to start. clearKeys drops
        // keys that were pressed before the hide.
        if (!paused && resumeMusic) {
            resumeMusic = false;
            if (state != 20 && state != 18 && state != 1 && state != 2 && state != 3 && state != 0 && engine == null
                    && nextState != 18 && sound != null) {
                try {
                    sound.play(1, 0, -1);
                } catch (Exception e) {
                }
            }
            clearKeys();
        }
    }

    /**
     * Covers the screen and draws a 44 by 13 progress bar filled in proportion to loadStep over
     * loadTotal, with a label below it. It then resets the loading fields once the last step is
     * reached. The bar is not drawn while moving to or staying on the exit prompt.
     */
    private void drawLoading(Painter p) {
        if (state != 17 && nextState != 17) {
            // Centres the bar (13), a 7-pixel gap and one label line around y 110; with a line
            // height of 8 the bar top is 110 - 28 / 2 = 96.
            int barY = 110 - (13 + font.getLineHeight(2) + 7) / 2;
            p.setClip(0, 0, 176, 220);
            p.setColor(0);
            p.fillRect(0, 0, 176, 220);
            p.setClip(66, barY, 44, 13);
            p.setColor(0);
            p.fillRect(66, barY, 44, 13);
            if (loadStep <= loadTotal) {
                // Scales the step count to the 44-pixel bar: step 3 of 11 fills 3 * 44 / 11 = 12
                // pixels, drawn one pixel narrower.
                int barWidth = loadStep * 44 / loadTotal;
                p.setColor(13421772);
                p.fillRect(66, barY, barWidth - 1, 12);
            }
            // The label comes from strings, which on a first launch enterLanguage loads only after
            // its queue finishes, so no label is drawn for the language and sound screens.
            if (nextState != 1 && nextState != 2) {
                font.spacing = 1;
                font.drawText(p, 2, strings[484], 88, barY + 13 + 7, 25);
                font.resetSpacing();
            }
            p.setColor(0);
            p.drawRect(66, barY, 44, 13);
            p.setColor(16777215);
            p.drawRect(67, barY + 1, 41, 10);
            p.setColor(0);
            p.drawRect(68, barY + 2, 39, 8);
        }
        // finishLoading runs from paint, so loading is cleared on the first frame that draws a
        // complete bar.
        if (loadStep == loadTotal) {
            finishLoading();
        }
    }

    /**
     * Builds a 30-slot deck from the item table, either from saved counts or by dealing starter
     * copies round-robin.
     */
    private static void fillDeck() {
        int added = 0;
        int item = 0;
        boolean hasCounts = false;
        deck = new SlotDeck(30, false);
        for (int i = 0; i < ItemTable.items.length; i++) {
            if (ItemTable.items[i].owned && ItemTable.items[i].count > 0) {
                hasCounts = true;
                break;
            }
        }
        // Saved counts take priority: each owned item is added exactly count times, and the
        // round-robin fill is skipped.
        if (hasCounts) {
            for (int i = 0; i < ItemTable.items.length; i++) {
                if (ItemTable.items[i].owned) {
                    for (int k = 0; k < ItemTable.items[i].count; k++) {
                        deck.addItem(i);
                    }
                }
            }
            return;
        }
        // Without saved counts, the deck is filled round-robin from owned items.
        while (added < 30) {
            if (ItemTable.items[item].owned) {
                int k = 0;
                // On each visit an owned item adds copies while k is below its limit and has not
                // reached its placed value, stopping as soon as 30 are in. item then advances and
                // wraps to 0, so owned items keep being visited until added reaches 30.
                for (; k < ItemTable.items[item].limit && k != ItemTable.items[item].placed && added != 30; added++, k++) {
                    deck.addStarterItem(item);
                }
            }
            item++;
            if (item >= ItemTable.items.length) {
                item = 0;
            }
        }
    }

    /**
     * Clears the 43-pixel top band and centres headerSprite on (88, 21), the band's midpoint.
     */
    private static void drawHeader(Painter p) {
        p.setClip(0, 0, 176, 43);
        p.setColor(0);
        p.fillRect(0, 0, 176, 43);
        p.drawImage(sprites[headerSprite], 88 - spriteWidths[headerSprite] / 2, 21 - spriteHeights[headerSprite] / 2);
    }

    /**
     * Draws up to four rows of the current list, or every row on the pause screen, starting at
     * scrollOffset. It then draws the selected row again, highlighted and carrying the marker
     * image, and adds up and down scroll triangles. When subOpen is true, the selected row gets an
     * outlined icon cell instead of the marker, and the rows below it move down to make room for
     * drawSubMenu.
     */
    private void drawMenu(Painter p, int selected, boolean subOpen) {
        int cellHeight = spriteHeights[42];
        // Sprite 42 is only ever shown clipped to a quarter of its width, so one icon cell is that
        // quarter. Rows are one pixel shorter than the image, so the outlines of neighbouring rows
        // overlap on a shared line.
        int iconWidth = spriteWidths[42] / 4;
        int rowHeight = cellHeight - 1;
        // Full row width, the icon cell plus the 118-pixel text cell; the scroll triangles are
        // centred on half of it.
        int arrowSpan = iconWidth + 118;
        int lineHeight = font.getLineHeight(1);
        int visible = menuIds.length > 4 ? 4 : menuIds.length;
        if (state == 20) {
            visible = menuIds.length;
        }
        int gap = 0;
        // Keeps the selection in view one row at a time, then snaps to the ends on wrap-around.
        // With six items and four visible, moving from row 3 to row 4 sets the offset to 1.
        // Wrapping from row 0 up to row 5 sets it to 6 - 4 = 2, and selecting row 0 resets it to
        // 0.
        if (selected >= scrollOffset + visible) {
            scrollOffset++;
        }
        if (selected < scrollOffset) {
            scrollOffset--;
        }
        if (selected == menuIds.length - 1) {
            scrollOffset = menuIds.length - visible;
        }
        if (selected == 0) {
            scrollOffset = 0;
        }
        // The upward triangle shows whenever the list is longer than the window, even at offset 0.
        // Each of its six steps draws a one-pixel column on both sides of the centre, one pixel
        // shorter than the last, all ending on the same line.
        if (scrollOffset > 0 || menuIds.length > visible) {
            p.setColor(0);
            for (int k = 0; k < 6; k++) {
                p.fillRect(menuX + arrowSpan / 2 + k, menuY - 2 - 6 + k, 1, 6 - k + 1);
                p.fillRect(menuX + arrowSpan / 2 - k, menuY - 2 - 6 + k, 1, 6 - k + 1);
            }
        }
        for (int row = scrollOffset; row < visible + scrollOffset; row++) {
            String label = strings[menuTextIds[row]].toUpperCase();
            // With a drop-down open, the selected row is skipped here and gap becomes the
            // drop-down's height, pushing every later row below it. With a row height of 14 and
            // three drop-down entries, the later rows move down 42 pixels.
            if (row == selected && subOpen) {
                gap = rowHeight * (subMenuIds == null ? 0 : subMenuIds.length);
            } else {
                // On the main menu, rows with action id 2 or 4 get a different fill colour from
                // the other rows.
                p.setColor((menuIds[row] == 4 || menuIds[row] == 2) && state == 5 ? 5846166 : 0);
                int rowY = menuY + rowHeight * (row - scrollOffset) + gap;
                p.fillRect(menuX, rowY, iconWidth - 1, rowHeight);
                p.fillRect(menuX + iconWidth - 1, rowY, 118, rowHeight);
                if (menuBorder != 0) {
                    p.setColor(16777215);
                    p.drawRect(menuX + iconWidth - 1, rowY, 118, rowHeight);
                    p.drawRect(menuX, rowY, iconWidth - 1, rowHeight);
                }
                if (state == 7) {
                    if (playMode == 0) {
                        // Stage rows get a two-digit number. Rows under text 492 count from 1, and
                        // from row 6 the count restarts at 1 under text 493, so row 7 shows text
                        // 493 followed by 02. In the other two modes the number is the table value
                        // minus 5.
                        int number = menuTextIds[row] == 492 ? row + 1 : row - 6 + 1;
                        label = label + (number >= 10 ? " " : " 0") + number;
                    } else if (playMode == 1) {
                        int number = GameConstants.TYPE_VALUES[row] - 6 + 1;
                        label = label + (number >= 10 ? " " : " 0") + number;
                    } else if (playMode == 2) {
                        int number = GameConstants.TIER_VALUES[row] - 6 + 1;
                        label = label + (number >= 10 ? " " : " 0") + number;
                    }
                } else if (state == 20) {
                    // Toggle rows on the pause menu append strings[1] when the setting is on and
                    // strings[2] when it is off; the speed row appends its number, 1 to 3.
                    if (menuIds[row] == 12) {
                        label = strings[menuTextIds[row]].toUpperCase() + " "
                                + strings[SoundPlayer.soundEnabled ? 1 : 2].toUpperCase();
                    }
                    if (menuIds[row] == 11) {
                        label = strings[menuTextIds[row]].toUpperCase() + " "
                                + strings[SoundPlayer.musicEnabled ? 1 : 2].toUpperCase();
                    }
                    if (menuIds[row] == 13) {
                        label = strings[menuTextIds[row]].toUpperCase() + " "
                                + strings[vibrationOn ? 1 : 2].toUpperCase();
                    }
                    if (menuIds[row] == 27) {
                        label = strings[menuTextIds[row]].toUpperCase() + " " + speedSetting;
                    }
                }
                font.drawText(p, 2, label, menuX + iconWidth + 2, rowY + (rowHeight / 2 - lineHeight / 2), 19);
            }
        }
        // The selected row is drawn last, at its scrolled position and without any gap, with a
        // white text cell and font page 1.
        p.setColor(0);
        String label = strings[menuTextIds[selected]].toUpperCase();
        int selectedY = menuY + rowHeight * (selected - scrollOffset);
        p.fillRect(menuX, selectedY, iconWidth - 1, rowHeight);
        p.fillRect(menuX + iconWidth - 1, selectedY, 118, rowHeight);
        p.setColor(16777215);
        p.drawRect(menuX + iconWidth - 1, selectedY, 118, rowHeight);
        p.fillRect(menuX + iconWidth - 1, selectedY, 118, rowHeight);
        if (menuBorder != 0) {
            p.setColor(0);
            p.drawRect(menuX + iconWidth - 1, selectedY, 118, rowHeight);
        }
        if (state == 7) {
            if (playMode == 0) {
                int number = menuTextIds[selected] == 492 ? selected + 1 : selected - 6 + 1;
                label = label + (number >= 10 ? " " : " 0") + number;
            } else if (playMode == 1) {
                int number = GameConstants.TYPE_VALUES[selected] - 6 + 1;
                label = label + (number >= 10 ? " " : " 0") + number;
            } else if (playMode == 2) {
                int number = GameConstants.TIER_VALUES[selected] - 6 + 1;
                label = label + (number >= 10 ? " " : " 0") + number;
            }
        } else if (state == 20) {
            if (menuIds[selected] == 12) {
                label = strings[menuTextIds[selected]].toUpperCase() + " "
                        + strings[SoundPlayer.soundEnabled ? 1 : 2].toUpperCase();
            }
            if (menuIds[selected] == 11) {
                label = strings[menuTextIds[selected]].toUpperCase() + " "
                        + strings[SoundPlayer.musicEnabled ? 1 : 2].toUpperCase();
            }
            if (menuIds[selected] == 13) {
                label = strings[menuTextIds[selected]].toUpperCase() + " "
                        + strings[vibrationOn ? 1 : 2].toUpperCase();
            }
            if (menuIds[selected] == 27) {
                label = strings[menuTextIds[selected]].toUpperCase() + " " + speedSetting;
            }
        }
        font.drawText(p, 1, label, menuX + iconWidth + 2, selectedY + (rowHeight / 2 - lineHeight / 2), 19);
        // With a drop-down open the parent row shows an outline in its icon cell; otherwise the
        // first quarter of sprite 42 is drawn there as the selection marker.
        if (subOpen) {
            p.setColor(16777215);
            p.drawRect(menuX, selectedY, iconWidth - 1, rowHeight);
        } else {
            p.setClip(menuX, selectedY, iconWidth, cellHeight);
            p.drawImage(sprites[42], menuX, selectedY);
        }
        // The downward triangle is drawn below the window unless the last row is selected; unlike
        // the upward one, it requires more than four rows.
        if (selected != menuIds.length - 1 && menuIds.length > 4) {
            p.setColor(0);
            p.setClip(0, 0, 176, 220);
            for (int k = 0; k < 6; k++) {
                p.fillRect(menuX + arrowSpan / 2 + k, menuY + rowHeight * visible + 2, 1, 6 - k + 1);
                p.fillRect(menuX + arrowSpan / 2 - k, menuY + rowHeight * visible + 2, 1, 6 - k + 1);
            }
        }
    }

    /**
     * Draws the drop-down one icon cell to the right of the parent list. It then redraws the
     * selected entry highlighted, with the marker in its left cell. drawMenus passes menuIndex +
     * 1, so the first entry sits directly under the parent row.
     */
    private void drawSubMenu(Painter p, int selected, int parentRow) {
        int cellHeight = spriteHeights[42];
        int iconWidth = spriteWidths[42] / 4;
        int rowHeight = cellHeight - 1;
        int lineHeight = font.getLineHeight(1);
        // With row height 14, menuY 55, menuIndex 1 and no scrolling, the offset is 28 and the
        // entries start at y 83, just below the parent row at y 69.
        int offset = rowHeight * (parentRow - scrollOffset);
        if (subMenuIds != null) {
            for (int row = 0; row < subMenuIds.length; row++) {
                String label = strings[subMenuTextIds[row]].toUpperCase();
                int rowY = menuY + rowHeight * row + offset;
                p.setColor(0);
                p.fillRect(menuX + iconWidth, rowY, iconWidth - 1, rowHeight);
                p.fillRect(menuX + 2 * (iconWidth - 1), rowY, 118, rowHeight);
                if (menuBorder != 0) {
                    p.setColor(16777215);
                    p.drawRect(menuX + iconWidth - 1, rowY, iconWidth - 1, rowHeight);
                    p.drawRect(menuX + 2 * (iconWidth - 1), rowY, 118, rowHeight);
                }
                // The pause menu's drop-down gets the same on/off and speed suffixes as the rows
                // in drawMenu.
                if (state == 20) {
                    if (subMenuIds[row] == 12) {
                        label = strings[subMenuTextIds[row]].toUpperCase() + " "
                                + strings[SoundPlayer.soundEnabled ? 1 : 2].toUpperCase();
                    }
                    if (subMenuIds[row] == 11) {
                        label = strings[subMenuTextIds[row]].toUpperCase() + " "
                                + strings[SoundPlayer.musicEnabled ? 1 : 2].toUpperCase();
                    }
                    if (subMenuIds[row] == 13) {
                        label = strings[subMenuTextIds[row]].toUpperCase() + " "
                                + strings[vibrationOn ? 1 : 2].toUpperCase();
                    }
                    if (subMenuIds[row] == 27) {
                        label = strings[subMenuTextIds[row]].toUpperCase() + " " + speedSetting;
                    }
                }
                font.drawText(p, 2, label, menuX + 2 * iconWidth - 1 + 2, rowY + (rowHeight / 2 - lineHeight / 2), 19);
            }
            String label = strings[subMenuTextIds[selected]].toUpperCase();
            int selectedY = menuY + rowHeight * selected + offset;
            p.setColor(16777215);
            p.drawRect(menuX + iconWidth, selectedY, iconWidth - 1, rowHeight);
            p.fillRect(menuX + 2 * (iconWidth - 1), selectedY, 118, rowHeight);
            if (menuBorder != 0) {
                p.setColor(0);
                p.drawRect(menuX + 2 * (iconWidth - 1), selectedY, 118, rowHeight);
            }
            p.setClip(menuX + iconWidth - 1, selectedY, iconWidth, cellHeight);
            p.drawImage(sprites[42], menuX + iconWidth - 1, selectedY);
            if (state == 20) {
                if (subMenuIds[selected] == 12) {
                    label = strings[subMenuTextIds[selected]].toUpperCase() + " "
                            + strings[SoundPlayer.soundEnabled ? 1 : 2].toUpperCase();
                }
                if (subMenuIds[selected] == 11) {
                    label = strings[subMenuTextIds[selected]].toUpperCase() + " "
                            + strings[SoundPlayer.musicEnabled ? 1 : 2].toUpperCase();
                }
                if (subMenuIds[selected] == 13) {
                    label = strings[subMenuTextIds[selected]].toUpperCase() + " "
                            + strings[vibrationOn ? 1 : 2].toUpperCase();
                }
                if (subMenuIds[selected] == 27) {
                    label = strings[subMenuTextIds[selected]].toUpperCase() + " " + speedSetting;
                }
            }
            font.drawText(p, 1, label, menuX + 2 * iconWidth - 1 + 2, selectedY + (rowHeight / 2 - lineHeight / 2), 19);
        }
    }

    /**
     * Draws the list with two-pixel letter spacing and the drop-down over it, restoring the
     * spacing afterwards.
     */
    private void drawMenus(Painter p) {
        font.spacing = 2;
        drawMenu(p, menuIndex, subMenuOpen);
        if (subMenuOpen) {
            drawSubMenu(p, subMenuIndex, menuIndex + 1);
        }
        font.resetSpacing();
    }

    /**
     * Draws the settings list as full-width rows, each with its name on the left and its current
     * value right of a divider 88 pixels further in. It then repaints the selected row inverted.
     * Unlike drawMenu there is no window or scrolling: every row is drawn.
     */
    private void drawSettingsMenu(Painter p, int selected, boolean subOpen) {
        int cellHeight = spriteHeights[42];
        int iconWidth = spriteWidths[42] / 4;
        int rowHeight = cellHeight - 1;
        int lineHeight = font.getLineHeight(1);
        int gap = 0;
        int valueText = 0;
        p.setStrokeStyle(Painter.SOLID);
        for (int row = 0; row < menuIds.length; row++) {
            String label = strings[menuTextIds[row]].toUpperCase();
            if (row == selected && subOpen) {
                // The option list opens in the value column starting on the parent row itself, so
                // later rows move down by one row fewer than the list has entries. Four options at
                // row height 14 push them down 42 pixels.
                gap = rowHeight * (subMenuIds == null ? 0 : subMenuIds.length - 1);
            } else {
                int rowY = menuY + rowHeight * row + gap;
                p.setColor(16777215);
                p.fillRect(menuX, rowY, iconWidth - 1, rowHeight);
                p.fillRect(menuX + iconWidth - 1, rowY, 176, rowHeight);
                if (menuBorder != 0) {
                    p.setColor(0);
                    p.drawRect(menuX + iconWidth - 1, rowY, 176, rowHeight);
                    p.drawRect(menuX, rowY, iconWidth - 1, rowHeight);
                }
                font.drawText(p, 1, label.toUpperCase(), menuX + iconWidth + 3, rowY + (rowHeight / 2 - lineHeight / 2), 19);
                // The value is a text id. Setting 10 maps speed 1 to 3 onto texts 51 to 53, so
                // speed 2 shows text 52. The three toggles show text 1 when on and 2 when off, and
                // setting 14 shows language name 504 plus the language index. Any other id keeps
                // the value text of the previous row.
                switch (menuIds[row]) {
                    case 10:
                        valueText = 51 + (speedSetting - 1);
                        break;
                    case 11:
                        valueText = 1 + (SoundPlayer.musicEnabled ? 0 : 1);
                        break;
                    case 12:
                        valueText = 1 + (SoundPlayer.soundEnabled ? 0 : 1);
                        break;
                    case 13:
                        valueText = 1 + (vibrationOn ? 0 : 1);
                        break;
                    case 14:
                        valueText = 504 + language;
                        break;
                    default:
                        break;
                }
                p.setColor(0);
                p.drawLine(menuX + iconWidth + 3 + 88, rowY, menuX + iconWidth + 3 + 88, rowY + rowHeight);
                font.drawText(p, 1, strings[valueText].toUpperCase(), menuX + iconWidth + 6 + 88,
                        rowY + (rowHeight / 2 - lineHeight / 2), 19);
            }
        }
        // The selected row is repainted with a black text band and font page 2, and with a black
        // icon cell outlined in white.
        p.setColor(16777215);
        String label = strings[menuTextIds[selected]].toUpperCase();
        int selectedY = menuY + rowHeight * selected;
        p.fillRect(menuX, selectedY, iconWidth - 1, rowHeight);
        p.fillRect(menuX + iconWidth - 1, selectedY, 176, rowHeight);
        p.setColor(0);
        p.drawRect(menuX + iconWidth - 1, selectedY, 176, rowHeight);
        p.fillRect(menuX + iconWidth - 1, selectedY, 176, rowHeight);
        if (menuBorder != 0) {
            p.setColor(16777215);
            p.drawRect(menuX + iconWidth - 1, selectedY, 176, rowHeight);
        }
        font.drawText(p, 2, label.toUpperCase(), menuX + iconWidth + 3, selectedY + (rowHeight / 2 - lineHeight / 2), 19);
        p.setColor(0);
        p.fillRect(menuX, selectedY, iconWidth - 1, rowHeight);
        p.setColor(16777215);
        p.drawRect(menuX, selectedY, iconWidth - 1, rowHeight);
        switch (menuIds[selected]) {
            case 10:
                valueText = 51 + (speedSetting - 1);
                break;
            case 11:
                valueText = 1 + (SoundPlayer.musicEnabled ? 0 : 1);
                break;
            case 12:
                valueText = 1 + (SoundPlayer.soundEnabled ? 0 : 1);
                break;
            case 13:
                valueText = 1 + (vibrationOn ? 0 : 1);
                break;
            case 14:
                valueText = 504 + language;
                break;
            default:
                break;
        }
        p.setColor(16777215);
        p.drawLine(menuX + iconWidth + 3 + 88, selectedY + gap, menuX + iconWidth + 3 + 88, selectedY + gap + rowHeight);
        font.drawText(p, 2, strings[valueText].toUpperCase(), menuX + iconWidth + 6 + 88,
                menuY + rowHeight * (selected - scrollOffset) + gap + (rowHeight / 2 - lineHeight / 2), 19);
    }

    /**
     * Draws the option list over the value column, starting at the parent row itself
     * (drawSettingsMenus passes menuIndex unchanged). The chosen option is highlighted in black,
     * with the marker image in the cell just left of the column.
     */
    private void drawSettingsSubMenu(Painter p, int selected, int parentRow) {
        int cellHeight = spriteHeights[42];
        int iconWidth = spriteWidths[42] / 4;
        int markerWidth = spriteWidths[42] / 4;
        int rowHeight = cellHeight - 1;
        int lineHeight = font.getLineHeight(1);
        int offset = rowHeight * parentRow;
        for (int row = 0; row < subMenuIds.length; row++) {
            int rowY = menuY + rowHeight * row + offset;
            p.setColor(16777215);
            p.fillRect(menuX + iconWidth + 3 + 88, rowY, 118, rowHeight);
            if (menuBorder != 0) {
                p.setColor(0);
                p.drawRect(menuX + iconWidth + 3 + 88, rowY, 118, rowHeight);
            }
            font.drawText(p, 1, strings[subMenuTextIds[row]].toUpperCase(), menuX + iconWidth + 6 + 88,
                    rowY + (rowHeight / 2 - lineHeight / 2), 19);
        }
        int selectedY = menuY + rowHeight * selected + offset;
        p.setColor(0);
        p.fillRect(menuX + iconWidth + 3 + 88, selectedY, 118, rowHeight);
        if (menuBorder != 0) {
            p.setColor(16777215);
            p.drawRect(menuX + iconWidth + 3 + 88, selectedY, 118, rowHeight);
        }
        p.setClip(menuX + iconWidth + 3 + 88 - markerWidth, selectedY, markerWidth, cellHeight);
        p.drawImage(sprites[42], menuX + iconWidth + 3 + 88 - markerWidth, selectedY);
        font.drawText(p, 2, strings[subMenuTextIds[selected]].toUpperCase(), menuX + iconWidth + 6 + 88,
                selectedY + (rowHeight / 2 - lineHeight / 2), 19);
    }

    private void drawSettingsMenus(Painter p) {
        font.spacing = 2;
        drawSettingsMenu(p, menuIndex, subMenuOpen);
        if (subMenuOpen) {
            drawSettingsSubMenu(p, subMenuIndex, menuIndex);
        }
        font.resetSpacing();
    }

    /**
     * Paints only once a transition has finished and nothing is loading. During a stage switch in
     * a numbered-stage game, when the engine's stage differs from stage while playMode is 0,
     * nothing is drawn and the previous frame stays on screen. Every drawn screen is followed by
     * drawSoftKeys, which decides for itself whether a bar applies.
     */
    private void drawState(Painter p) {
        if (!loading && state == nextState && (engine == null || GameEngine.currentStage == stage || playMode != 0)) {
            switch (state) {
                case 1:
                    drawLanguageScreen(p);
                    break;
                case 2:
                    drawModeScreen(p);
                    break;
                case 3:
                    drawSplash(p);
                    break;
                case 4:
                    drawTitle(p);
                    break;
                case 5:
                    drawMainMenu(p);
                    break;
                case 6:
                    drawMessage(p);
                    break;
                case 7:
                    drawStageSelect(p);
                    break;
                case 8:
                    // The settings background and list are redrawn only on request, and both flags
                    // are cleared here because neither routine clears them.
                    if (redraw || redrawMenu) {
                        drawSettingsScreen(p);
                        drawSettingsMenus(p);
                    }
                    redrawMenu = false;
                    redraw = false;
                    break;
                // drawHelp and drawAbout leave redraw set, so it is cleared here to stop them from
                // repainting every frame.
                case 9:
                    drawHelp(p);
                    redraw = false;
                    break;
                case 10:
                    drawAbout(p);
                    redraw = false;
                    break;
                case 11:
                case 12:
                    drawUrlScreen(p);
                    break;
                case 13:
                    drawDemoEnd(p);
                    break;
                case 14:
                    drawShop2(p);
                    break;
                case 15:
                    drawShop(p);
                    break;
                case 16:
                    drawRanking(p);
                    break;
                case 17:
                    drawExitConfirm(p);
                    break;
                case 18:
                    drawGame(p);
                    break;
                case 19:
                    drawGameOver(p);
                    break;
                case 20:
                    drawPauseMenu(p);
                    break;
                case 22:
                    drawDemoUpsell(p);
                    break;
                default:
                    break;
            }
            drawSoftKeys(p);
        }
    }

    /**
     * Lists the language names, texts 504 onward with one per STAGE_SLOTS entry, in boxes from y
     * 73. It then redraws the row at index language highlighted, with the marker.
     */
    private void drawLanguageScreen(Painter p) {
        int cellHeight = spriteHeights[42];
        int iconWidth = spriteWidths[42] / 4;
        int rowHeight = cellHeight - 1;
        int lineHeight = font.getLineHeight(1);
        p.setColor(0);
        p.setClip(0, 0, 176, 220);
        p.fillRect(0, 0, 176, 220);
        font.spacing = 1;
        for (int i = 0; i < GameConstants.STAGE_SLOTS.length; i++) {
            p.setColor(0);
            p.fillRect(39, 73 + rowHeight * i, iconWidth - 1, rowHeight);
            p.fillRect(39 + iconWidth - 1, 73 + rowHeight * i, 79, rowHeight);
            if (menuBorder != 0) {
                p.setColor(16777215);
                p.drawRect(39 + iconWidth - 1, 73 + rowHeight * i, 79, rowHeight);
                p.drawRect(39, 73 + rowHeight * i, iconWidth - 1, rowHeight);
            }
            font.drawText(p, 2, strings[504 + i].toUpperCase(), 39 + iconWidth + 8,
                    73 + rowHeight * i + (rowHeight / 2 - lineHeight / 2), 19);
        }
        p.setColor(0);
        p.fillRect(39, 73 + rowHeight * language, iconWidth - 1, rowHeight);
        p.fillRect(39 + iconWidth - 1, 73 + rowHeight * language, 79, rowHeight);
        p.setColor(16777215);
        p.drawRect(39 + iconWidth - 1, 73 + rowHeight * language, 79, rowHeight);
        p.fillRect(39 + iconWidth - 1, 73 + rowHeight * language, 79, rowHeight);
        if (menuBorder != 0) {
            p.setColor(0);
            p.drawRect(39 + iconWidth - 1, 73 + rowHeight * language, 79, rowHeight);
        }
        font.drawText(p, 1, strings[504 + language].toUpperCase(), 39 + iconWidth + 8,
                73 + rowHeight * language + (rowHeight / 2 - lineHeight / 2), 19);
        p.setClip(39, 73 + rowHeight * language, iconWidth, cellHeight);
        p.drawImage(sprites[42], 39, 73 + rowHeight * language);
        font.resetSpacing();
        redraw = false;
    }

    /**
     * Draws heading text 43 and two rows labelled with texts 1 and 2, highlighting modeIndex the
     * same way the language screen highlights its row.
     */
    private void drawModeScreen(Painter p) {
        int cellHeight = spriteHeights[42];
        int iconWidth = spriteWidths[42] / 4;
        int rowHeight = cellHeight - 1;
        int lineHeight = font.getLineHeight(1);
        p.setColor(0);
        p.setClip(0, 0, 176, 220);
        p.fillRect(0, 0, 176, 220);
        font.spacing = 1;
        font.drawText(p, 2, strings[43].toUpperCase(), 88, 73, 25);
        for (int i = 0; i < GameConstants.MODE_SLOTS.length; i++) {
            p.setColor(0);
            p.fillRect(39, 86 + rowHeight * i, iconWidth - 1, rowHeight);
            p.fillRect(39 + iconWidth - 1, 86 + rowHeight * i, 79, rowHeight);
            if (menuBorder != 0) {
                p.setColor(16777215);
                p.drawRect(39 + iconWidth - 1, 86 + rowHeight * i, 79, rowHeight);
                p.drawRect(39, 86 + rowHeight * i, iconWidth - 1, rowHeight);
            }
            font.drawText(p, 2, strings[1 + i].toUpperCase(), 39 + iconWidth + 8,
                    86 + rowHeight * i + (rowHeight / 2 - lineHeight / 2), 19);
        }
        p.setColor(0);
        p.fillRect(39, 86 + rowHeight * modeIndex, iconWidth - 1, rowHeight);
        p.fillRect(39 + iconWidth - 1, 86 + rowHeight * modeIndex, 79, rowHeight);
        p.setColor(16777215);
        p.drawRect(39 + iconWidth - 1, 86 + rowHeight * modeIndex, 79, rowHeight);
        p.fillRect(39 + iconWidth - 1, 86 + rowHeight * modeIndex, 79, rowHeight);
        if (menuBorder != 0) {
            p.setColor(0);
            p.drawRect(39 + iconWidth - 1, 86 + rowHeight * modeIndex, 79, rowHeight);
        }
        font.drawText(p, 1, strings[1 + modeIndex].toUpperCase(), 39 + iconWidth + 8,
                86 + rowHeight * modeIndex + (rowHeight / 2 - lineHeight / 2), 19);
        p.setClip(39, 86 + rowHeight * modeIndex, iconWidth, cellHeight);
        p.drawImage(sprites[42], 39, 86 + rowHeight * modeIndex);
        font.resetSpacing();
        redraw = false;
    }

    /**
     * Shows sprite 37 centred for the first two seconds after startTime and sprite 38 for the next
     * two. At exactly zero elapsed time, or after four seconds, nothing is drawn.
     */
    private void drawSplash(Painter p) {
        if (redraw) {
            if (currentTime - startTime > 0L && currentTime - startTime <= 2000L) {
                p.setClip(0, 0, 176, 220);
                p.setColor(0);
                p.fillRect(0, 0, 176, 220);
                splashX = 88 - (spriteWidths[37] >> 1);
                splashY = 110 - (spriteHeights[37] >> 1);
                p.setClip(splashX, splashY, spriteWidths[37], spriteHeights[37]);
                p.drawImageAnchored(sprites[37], splashX, splashY, 20);
            } else if (currentTime - startTime > 2000L && currentTime - startTime <= 4000L) {
                p.setClip(0, 0, 176, 220);
                p.setColor(0);
                p.fillRect(0, 0, 176, 220);
                splashX = 88 - (spriteWidths[38] >> 1);
                splashY = 110 - (spriteHeights[38] >> 1);
                p.setClip(splashX, splashY, spriteWidths[38], spriteHeights[38]);
                p.drawImageAnchored(sprites[38], splashX, splashY, 20);
            }
        }
        redraw = false;
    }

    /**
     * Draws the soft-key bars and their labels on menu-type screens; gameplay, splash and
     * game-over screens get none. The bars are assembled from slices of sprite 41 whose widths and
     * offsets come from GameConstants.lengthDatas and lengthOffsets.
     */
    private void drawSoftKeys(Painter p) {
        if (state == 5 || state == 1 || state == 2 || state == 15 || state == 17 || state == 7 || state == 8
                || state == 14 || state == 4 || state == 9 || state == 20 || state == 16 || state == 6 || state == 10
                || state == 11 || state == 13 || state == 12 || state == 22) {
            if (!hideLeftSoftKey) {
                p.setClip(leftSoftKeyX, leftSoftKeyY, 52, 15);
                p.setColor(0);
                p.fillRect(leftSoftKeyX, leftSoftKeyY, 52, 15);
                p.setClip(leftSoftKeyX + 52, leftSoftKeyY, GameConstants.lengthDatas[1], 15);
                p.drawImage(sprites[41], leftSoftKeyX + 52 - GameConstants.lengthOffsets[1], leftSoftKeyY);
                p.setClip(leftSoftKeyX + 2, leftSoftKeyY, GameConstants.lengthDatas[5], 15);
                p.drawImage(sprites[41], leftSoftKeyX - GameConstants.lengthOffsets[5] + 2, leftSoftKeyY);
            }
            // The right bar is left out on the help, about and both URL screens. On the demo
            // upsell screen it appears only when demoMode is 2.
            if (state != 9 && state != 10 && state != 11 && state != 12 && (state == 22 && demoMode == 2 || state != 22)) {
                p.setClip(rightSoftKeyX, rightSoftKeyY, GameConstants.lengthDatas[0], 15);
                p.drawImage(sprites[41], rightSoftKeyX - GameConstants.lengthOffsets[0], rightSoftKeyY);
                p.setClip(rightSoftKeyX + GameConstants.lengthDatas[0], rightSoftKeyY, 52, 15);
                p.setColor(0);
                p.fillRect(rightSoftKeyX + GameConstants.lengthDatas[0], rightSoftKeyY, 52, 15);
                p.setClip(176 - (GameConstants.lengthDatas[4] + 2), rightSoftKeyY, GameConstants.lengthDatas[4], 15);
                p.drawImage(sprites[41], 176 - GameConstants.lengthOffsets[4] - (GameConstants.lengthDatas[4] + 2),
                        rightSoftKeyY);
                p.setClip(0, 0, 176, 220);
            }
            font.spacing = 1;
            int leftX = leftSoftKeyX + GameConstants.lengthDatas[5] + 4;
            int rightX = 176 - GameConstants.lengthDatas[4] - 4;
            // The language and sound screens take their labels from built-in arrays indexed by
            // language, since on a first launch strings is not loaded while the language screen is
            // shown.
            if (state == 1) {
                font.drawText(p, 2, GameConstants.SELECT_LABELS[language], leftX, leftSoftKeyY + 7, 35);
                font.drawText(p, 2, GameConstants.BACK_LABELS[language], rightX, rightSoftKeyY + 7, 37);
            } else if (state == 2) {
                if (!hasSaveData()) {
                    font.drawText(p, 2, GameConstants.CONFIRM_LABELS[language], leftX, leftSoftKeyY + 7, 35);
                }
                font.drawText(p, 2, GameConstants.BACK_LABELS[language], rightX, rightSoftKeyY + 7, 37);
            } else if (openSubMenu == 0) {
                if (state != 6) {
                    font.drawText(p, 2, strings[linkPromptClosed ? 7 : 6], leftX, leftSoftKeyY + 7, 35);
                }
                font.drawText(p, 2, strings[5], rightX, rightSoftKeyY + 7, 37);
            } else if (state == 17) {
                font.drawText(p, 2, strings[6], leftX, leftSoftKeyY + 7, 35);
                font.drawText(p, 2, strings[5], rightX, rightSoftKeyY + 7, 37);
            } else if (state == 15) {
                // On the shop screen the left label disappears while the shop shows a dialog.
                if (!shop.inDialog) {
                    font.drawText(p, 2, strings[6], leftX, leftSoftKeyY + 7, 35);
                }
                font.drawText(p, 2, strings[5], rightX, rightSoftKeyY + 7, 37);
            } else if (state == 22) {
                if (demoMode == 2) {
                    font.drawText(p, 2, strings[21], 176 - GameConstants.lengthDatas[6] - 4, rightSoftKeyY + 7, 37);
                }
                font.drawText(p, 2, strings[10], leftSoftKeyX + GameConstants.lengthDatas[3] + 4, leftSoftKeyY + 7, 35);
            } else {
                if (state != 6) {
                    font.drawText(p, 2, strings[6], leftX, leftSoftKeyY + 7, 35);
                }
                if (state != 9 && state != 10 && state != 11 && state != 12) {
                    font.drawText(p, 2, strings[5], rightX, rightSoftKeyY + 7, 37);
                }
            }
            font.resetSpacing();
        }
    }

    /**
     * Each redrawn frame moves the soft keys up 3 pixels from 220 while they are below 205, taking
     * five frames. The header moves down 14 pixels from -43 (to -29, -15, -1, then clamped to 0).
     * The sliding sprite moves left by a third of its width until it is no further right than 176
     * - width + 2; a 60-pixel sprite steps 176, 156, 136, 116. redraw is set again at the end, so
     * the animation advances every frame.
     */
    private void drawTitle(Painter p) {
        if (redraw) {
            if (rightSoftKeyY > 205) {
                rightSoftKeyY -= softKeySpeed;
                leftSoftKeyY -= softKeySpeed;
            }
            if (headerY < 0) {
                headerY += headerSpeed;
            }
            if (headerY > 0) {
                headerY = 0;
            }
            if (slideX > 176 - spriteWidths[98] + 2) {
                slideX -= slideSpeed;
            }
            p.setClip(0, 0, 176, 220);
            p.setColor(16777215);
            p.fillRect(0, 0, 176, 220);
            p.drawImage(sprites[40], 0, 0);
            // Once the slide has ended, sprite 99 replaces sprite 98 until updateTitle clears
            // titleFlash at 500 ms.
            if (titleFlash && slideX <= 176 - spriteWidths[98] + 2) {
                p.setClip(176 - spriteWidths[99], slideY, spriteWidths[99], spriteHeights[99]);
                p.drawImage(sprites[99], slideX - 2, slideY);
            } else {
                p.setClip(176 - spriteWidths[98], slideY, spriteWidths[98], spriteHeights[98]);
                p.drawImage(sprites[98], slideX - 2, slideY);
            }
            p.setClip(0, 0, 176, 43);
            p.setColor(0);
            p.fillRect(0, headerY, 176, 43);
            p.drawImage(sprites[39], 88 - spriteWidths[39] / 2, headerY + 21 - spriteHeights[39] / 2);
            p.setClip(0, 0, 176, 220);
        }
        redraw = true;
        redrawMenu = true;
    }

    /**
     * State 12 shows the demo texts and demoUrl, and state 11 the up-sell texts and upSellUrl. The
     * URL goes below the wrapped explanation, placed by measuring that text's wrapped height at
     * the same 152-pixel width.
     */
    private void drawUrlScreen(Painter p) {
        if (redraw) {
            int lineHeight = font.getLineHeight(0);
            p.setClip(0, 0, 176, 220);
            p.drawImage(sprites[40], 0, 0);
            p.setClip(0, 0, 176, 43);
            p.setColor(0);
            p.fillRect(0, headerY, 176, 43);
            p.drawImage(sprites[39], 88 - spriteWidths[39] / 2, headerY + 21 - spriteHeights[39] / 2);
            p.setClip(0, 0, 176, 220);
            font.drawText(p, 0, strings[state == 12 ? 24 : 561].toUpperCase(), 88, 55, 25);
            font.drawWrappedText(p, 0, strings[state == 12 ? 565 : 562].toUpperCase(), 88, 67 + lineHeight, 152, 24);
            font.drawWrappedText(p, 0, (state == 12 ? demoUrl : upSellUrl).toUpperCase(), 88,
                    79 + lineHeight + font.getWrappedHeight(0, strings[state == 12 ? 565 : 562].toUpperCase(), 152),
                    176, 24);
        }
        redraw = true;
        redrawMenu = true;
    }

    private void drawDemoEnd(Painter p) {
        if (redraw) {
            int lineHeight = font.getLineHeight(0);
            p.setClip(0, 0, 176, 220);
            p.drawImage(sprites[40], 0, 0);
            p.setClip(0, 0, 176, 43);
            p.setColor(0);
            p.fillRect(0, headerY, 176, 43);
            p.drawImage(sprites[39], 88 - spriteWidths[39] / 2, headerY + 21 - spriteHeights[39] / 2);
            p.setClip(0, 0, 176, 220);
            font.drawText(p, 0, strings[563].toUpperCase(), 88, 55, 25);
            font.drawWrappedText(p, 0, strings[564].toUpperCase(), 88, 67 + lineHeight, 152, 24);
        }
        redraw = true;
        redrawMenu = true;
    }

    /**
     * The reset prompt takes priority over the link prompt, and either one replaces the whole menu
     * with centred text. The reset prompt also requires unlockedStage above 0, the same condition
     * under which handleMenuKeys opens it. Otherwise the background and header are drawn only on a
     * full redraw, and the menus whenever either flag is set.
     */
    private void drawMainMenu(Painter p) {
        if (!resetPromptClosed && unlockedStage > 0 && (redraw || redrawMenu)) {
            p.setClip(0, 0, 176, 220);
            p.setColor(0);
            p.fillRect(0, 0, 176, 220);
            font.spacing = 2;
            font.drawWrappedText(p, 2, strings[567].toUpperCase(), 88, 110, 172, 40);
            font.resetSpacing();
        } else if (!linkPromptClosed && (redraw || redrawMenu)) {
            p.setClip(0, 0, 176, 220);
            p.setColor(0);
            p.fillRect(0, 0, 176, 220);
            font.spacing = 2;
            font.drawWrappedText(p, 2, strings[568].toUpperCase(), 88, 110, 172, 40);
            font.resetSpacing();
        } else {
            if (redraw) {
                p.setClip(0, 0, 176, 220);
                p.drawImage(sprites[100], backgroundX, backgroundY);
                drawHeader(p);
                p.setClip(0, 0, 176, 220);
            }
            if (redraw || redrawMenu) {
                drawMenus(p);
            }
        }
        redraw = false;
        redrawMenu = false;
    }

    /**
     * Draws the main menu underneath, then a black band from y 74 to 147 holding heading text 558.
     * The band shows an upward triangle when earlier pages exist, the current page, and a downward
     * triangle when later pages exist.
     */
    private void drawMessage(Painter p) {
        if (redraw || redrawMenu) {
            drawMainMenu(p);
            int lineHeight = font.getLineHeight(1);
            p.setClip(0, 0, 176, 220);
            p.setColor(0);
            p.fillRect(0, 74, 176, 73);
            font.spacing = 1;
            int textY = 74 + lineHeight;
            font.drawText(p, 2, strings[558], 88, textY, 144);
            textY += 2 * lineHeight;
            if (messagePage > 0) {
                p.setColor(16777215);
                for (int k = 0; k < 6; k++) {
                    p.fillRect(88 + k, textY + 6 + k, 1, 6 - k + 1);
                    p.fillRect(88 - k, textY + 6 + k, 1, 6 - k + 1);
                }
            }
            textY += 6 + lineHeight;
            font.drawWrappedText(p, 2, messageLines[messagePage], 88, textY + lineHeight / 2, 156, 145);
            textY += 2 * lineHeight + lineHeight;
            if (messageLines.length > 1 && messagePage < messageLines.length - 1) {
                p.setColor(16777215);
                p.setClip(0, 0, 176, 220);
                for (int k = 0; k < 6; k++) {
                    p.fillRect(88 + k, textY, 1, 6 - k + 1);
                    p.fillRect(88 - k, textY, 1, 6 - k + 1);
                }
            }
            font.resetSpacing();
        }
        redraw = false;
        redrawMenu = false;
    }

    /**
     * Heading text 494 sits at y 73, above the list that enterStageSelect moves down to y 110.
     */
    private void drawStageSelect(Painter p) {
        if (redraw) {
            p.setClip(0, 0, 176, 220);
            p.drawImage(sprites[100], backgroundX, backgroundY);
            drawHeader(p);
            p.setClip(0, 0, 176, 220);
            font.drawText(p, 0, strings[494], 88, 73, 9);
        }
        if (redraw || redrawMenu) {
            drawMenus(p);
        }
        redraw = false;
        redrawMenu = false;
    }

    private void drawShop(Painter p) {
        shop.paint(p);
    }

    private void drawShop2(Painter p) {
        secondShop.paint(p);
    }

    private void drawRanking(Painter p) {
        ranking.paint(p);
    }

    /**
     * Draws the background, a 12-pixel title bar with a slice of sprite 88 and text 30, and a
     * footer below y 190 describing the selected setting. The footer text is 510 plus the setting
     * id minus 10, so setting 12 shows text 512.
     */
    private void drawSettingsScreen(Painter p) {
        font.spacing = 1;
        font.stringWidth(1, strings[30].toUpperCase());
        p.setClip(0, 0, 176, 220);
        p.drawImage(sprites[40], 0, 0);
        p.setColor(16777215);
        p.fillRect(0, 0, 176, 12);
        p.setColor(0);
        p.drawLine(0, 12, 176, 12);
        p.setClip(2, 0, GameConstants.HEADER_ICON_WIDTHS[0], 12);
        p.drawImage(sprites[88], 2 - GameConstants.HEADER_ICON_OFFSETS[0], 0);
        p.setClip(0, 0, 176, 220);
        p.setStrokeStyle(Painter.DOTTED);
        int textX = 2 + (2 + GameConstants.HEADER_ICON_WIDTHS[0]);
        p.drawLine(textX, 0, textX, 12);
        textX += 3;
        font.drawText(p, 1, strings[30].toUpperCase(), textX, 6, 35);
        p.setClip(0, 0, 176, 220);
        p.setStrokeStyle(Painter.SOLID);
        p.drawLine(0, 190, 176, 190);
        font.spacing = 1;
        font.drawText(p, 1, strings[510 + GameConstants.SETTINGS_ITEMS[menuIndex] - 10].toUpperCase(), 5, 197, 34);
        font.resetSpacing();
    }

    /**
     * Shows the topic title (text 537 or 538) in a three-line box between a left and a right
     * triangle. Below it, a 13-line box holds the current page of the topic body. With a line
     * height of 9 the body box starts at y 27 + 15 + 27 = 69. A missing background image is
     * replaced by a flat fill.
     */
    private void drawHelp(Painter p) {
        font.spacing = 1;
        font.stringWidth(1, strings[536].toUpperCase());
        int lineHeight = font.getLineHeight(0);
        font.stringWidth(1, "0000000");
        if (redraw) {
            p.setClip(0, 0, 176, 220);
            if (sprites[40] == null) {
                p.setColor(15659277);
                p.fillRect(0, 0, 176, 220);
            } else {
                p.drawImage(sprites[40], 0, 0);
            }
            p.setColor(16777215);
            p.fillRect(0, 0, 176, 12);
            p.setColor(0);
            p.setClip(0, 0, 176, 220);
            font.drawText(p, 1, strings[536].toUpperCase(), 88, 6, 41);
            p.setColor(0);
            for (int k = 0; k < 6; k++) {
                p.fillRect(19 + k, 27 + (3 * lineHeight / 2 - 6) + 6 - k, 6 - k + 1, 1);
                p.fillRect(19 + k, 27 + (3 * lineHeight / 2 - 6) + 6 + k, 6 - k + 1, 1);
            }
            p.setColor(0);
            for (int k = 0; k < 6; k++) {
                p.fillRect(151, 27 + (3 * lineHeight / 2 - 6) + 6 - k, 6 - k + 1, 1);
                p.fillRect(151, 27 + (3 * lineHeight / 2 - 6) + 6 + k, 6 - k + 1, 1);
            }
            p.setColor(0);
            p.setStrokeStyle(Painter.SOLID);
            p.drawRect(29, 27, 118, 3 * lineHeight);
            font.drawWrappedText(p, 0, strings[537 + helpTopic], 88, 27 + 3 * lineHeight / 2, 112, 160);
            int textY = 27 + (15 + 3 * lineHeight);
            p.setColor(0);
            p.drawRect(29, textY - 1, 118, 13 * lineHeight + 1);
            if (helpPage > 0) {
                p.setColor(0);
                for (int k = 0; k < 6; k++) {
                    p.fillRect(157 + k, textY + 6 + k, 1, 6 - k + 1);
                    p.fillRect(157 - k, textY + 6 + k, 1, 6 - k + 1);
                }
            }
            font.drawWrappedText(p, 0, helpLines[helpPage], 32, textY + lineHeight / 2, 112, 19);
            int arrowY = textY + (13 * lineHeight - 6);
            if (helpLines.length > 1 && helpPage < helpLines.length - 1) {
                p.setColor(0);
                p.setClip(0, 0, 176, 220);
                for (int k = 0; k < 6; k++) {
                    p.fillRect(157 + k, arrowY, 1, 6 - k + 1);
                    p.fillRect(157 - k, arrowY, 1, 6 - k + 1);
                }
            }
        }
    }

    /**
     * Same layout as the help body, without the topic box: one 17-line box from y 26 holds the
     * current page of aboutLines, with page triangles at x 157.
     */
    private void drawAbout(Painter p) {
        font.spacing = 1;
        font.stringWidth(1, strings[559].toUpperCase());
        int lineHeight = font.getLineHeight(0);
        font.stringWidth(1, "0000000");
        if (redraw) {
            p.setClip(0, 0, 176, 220);
            p.drawImage(sprites[40], 0, 0);
            p.setColor(16777215);
            p.fillRect(0, 0, 176, 12);
            p.setColor(0);
            p.drawLine(0, 12, 176, 12);
            p.setClip(2, 0, GameConstants.HEADER_ICON_WIDTHS[0], 12);
            p.drawImage(sprites[88], 2 - GameConstants.HEADER_ICON_OFFSETS[0], 0);
            p.setClip(0, 0, 176, 220);
            p.setStrokeStyle(Painter.DOTTED);
            int textX = 2 + (2 + GameConstants.HEADER_ICON_WIDTHS[0]);
            p.drawLine(textX, 0, textX, 12);
            textX += 3;
            font.drawText(p, 1, strings[559].toUpperCase(), textX, 6, 35);
            p.setClip(0, 0, 176, 220);
            p.setStrokeStyle(Painter.SOLID);
            p.setColor(0);
            p.drawRect(29, 26, 118, 17 * lineHeight + 1);
            if (aboutPage > 0) {
                p.setColor(0);
                for (int k = 0; k < 6; k++) {
                    p.fillRect(157 + k, 33 + k, 1, 6 - k + 1);
                    p.fillRect(157 - k, 33 + k, 1, 6 - k + 1);
                }
            }
            font.drawWrappedText(p, 0, aboutLines[aboutPage], 32, 27 + lineHeight / 2, 107, 19);
            int arrowY = 27 + (17 * lineHeight - 6);
            if (aboutLines.length > 1 && aboutPage < aboutLines.length - 1) {
                p.setColor(0);
                p.setClip(0, 0, 176, 220);
                for (int k = 0; k < 6; k++) {
                    p.fillRect(157 + k, arrowY, 1, 6 - k + 1);
                    p.fillRect(157 - k, arrowY, 1, 6 - k + 1);
                }
            }
        }
    }

    /**
     * The clip is opened to 240 by 240, wider than the 176 by 220 area the menus use, before the
     * engine paints its frame.
     */
    private static void drawGame(Painter p) {
        p.setClip(0, 0, 240, 240);
        engine.paint(p);
    }

    private static void drawGameOver(Painter p) {
        p.setClip(0, 0, 176, 220);
        p.setColor(0);
        p.fillRect(0, 0, 176, 220);
        font.spacing = 2;
        font.drawText(p, 2, strings[535], 88, 110, 41);
        font.resetSpacing();
        redraw = false;
    }

    /**
     * Draws text 483 in a box sized to its wrapped size at 159 pixels, with 4 pixels of padding
     * each side, centred on (88, 110). A 120 by 30 text gives a box at (24, 91), 128 by 38. When
     * the prompt comes from the pause or language screen, the background is not repainted, so the
     * box overlays that screen's last frame.
     */
    private void drawExitConfirm(Painter p) {
        if (redraw) {
            if (previousState != 20 && previousState != 1) {
                p.setClip(0, 0, 176, 220);
                p.drawImage(sprites[40], backgroundX, backgroundY);
                drawHeader(p);
                p.setClip(0, 0, 176, 220);
            }
            font.spacing = 2;
            int textHeight = font.getWrappedHeight(2, strings[483], 159);
            int textWidth = font.getWrappedWidth(2, strings[483], 159);
            p.setClip(0, 0, 176, 220);
            p.setColor(0);
            p.fillRect(88 - textWidth / 2 - 4, 110 - textHeight / 2 - 4, 8 + textWidth, 8 + textHeight);
            p.setColor(16777215);
            p.drawRect(88 - textWidth / 2 - 4, 110 - textHeight / 2 - 4, 8 + textWidth - 1, 8 + textHeight - 1);
            font.spacing = 2;
            font.drawWrappedText(p, 2, strings[483], 88, 110, textWidth, 160);
            font.resetSpacing();
        }
        redraw = true;
        redrawMenu = true;
    }

    /**
     * Sets redraw first, so the whole pause screen is repainted every frame: a dark band with
     * title text 527 across the top 30 pixels, then the pause list and any drop-down.
     */
    private void drawPauseMenu(Painter p) {
        redraw = true;
        if (redraw) {
            p.setClip(0, 0, 176, 220);
            p.setColor(0);
            p.fillRect(0, 0, 176, 220);
            p.setClip(0, 0, 176, 30);
            p.setColor(3421236);
            p.fillRect(0, 0, 176, 30);
            p.setColor(0);
            p.fillRect(0, 7, 176, 15);
            font.spacing = 2;
            font.drawText(p, 2, strings[527], 88, 15, 41);
            font.resetSpacing();
            p.setClip(0, 0, 176, 220);
            drawMenus(p);
        }
        redraw = true;
        redrawMenu = true;
    }

    /**
     * Shows text 566 and demoUrl as one wrapped block joined by a '|' separator, on black, every
     * frame.
     */
    private static void drawDemoUpsell(Painter p) {
        redraw = true;
        if (redraw) {
            p.setClip(0, 0, 176, 220);
            p.setColor(0);
            p.fillRect(0, 0, 176, 220);
            font.spacing = 1;
            font.drawWrappedText(p, 2, strings[566].toUpperCase() + "|" + demoUrl.toUpperCase(), 88, 110, 164, 40);
            font.resetSpacing();
        }
        redraw = true;
        redrawMenu = true;
    }

    private void update() {
        // A state change first leaves the old state, then enters the new one over as many frames as loading needs.
        if (nextState != state) {
            // leaveState runs only while no enter handler is still loading, so the old screen is
            // left exactly once. The leave handlers clear leaving before returning, so the enter
            // handler starts in that same frame.
            if (!entering) {
                leaveState(state);
            }
            if (!leaving) {
                enterState(nextState);
            }
            // state changes only after both handlers have finished, and previousState then
            // remembers the screen being replaced.
            if (!entering && !leaving) {
                previousState = state;
                state = nextState;
            }
            // Keys pressed during a transition are dropped, so they cannot act on the new screen.
            clearKeys();
        }
        // The frame that completes a transition already runs the new state's update.
        if (nextState == state) {
            switch (state) {
                case 1:
                    updateLanguage();
                    return;
                case 2:
                    updateMode();
                    return;
                case 3:
                    updateSplash();
                    return;
                case 4:
                    updateTitle();
                    return;
                case 5:
                    updateMainMenu();
                    return;
                case 6:
                    updateMessage();
                    return;
                case 7:
                    updateStageSelect();
                    return;
                case 8:
                    updateSettingsScreen();
                    return;
                case 9:
                    updateHelp();
                    return;
                case 10:
                    updateAbout();
                    return;
                case 11:
                case 12:
                    updateUrlScreen();
                    return;
                case 13:
                    updateDemoEnd();
                    return;
                case 14:
                    updateShop2();
                    return;
                case 15:
                    updateShop();
                    return;
                case 16:
                    updateRanking();
                    return;
                case 17:
                    updateExitConfirm();
                    return;
                case 18:
                    updateGame();
                    return;
                case 19:
                    updateGameOver();
                    return;
                case 20:
                    updatePause();
                    return;
                case 22:
                    updateDemoUpsell();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets entering and dispatches to the target's enter handler. A handler that needs resources
     * returns with entering still true until its queue is loaded, so update calls it again on the
     * following frames. Targets without a handler, such as 22, finish at once.
     */
    private void enterState(int target) {
        entering = true;
        switch (target) {
            case 1:
                enterLanguage();
                return;
            case 2:
                enterMode();
                return;
            case 3:
                enterSplash();
                return;
            case 4:
                enterTitle();
                return;
            case 5:
                enterMainMenu();
                return;
            case 6:
                enterMessage();
                return;
            case 7:
                enterStageSelect();
                return;
            case 8:
                enterSettings();
                return;
            case 9:
                enterHelp();
                return;
            case 10:
                enterAbout();
                return;
            case 11:
            case 12:
                enterUrlScreen();
                return;
            case 13:
                enterDemoEnd();
                return;
            case 14:
                enterShop2();
                return;
            case 15:
                enterShop();
                return;
            case 16:
                enterRanking();
                return;
            case 17:
                enterExitConfirm();
                return;
            case 18:
                enterGame();
                return;
            case 19:
                enterGameOver();
                return;
            case 20:
                enterPause();
                return;
            default:
                entering = false;
                return;
        }
    }

    /**
     * Sets leaving and dispatches to the old state's cleanup; state 0 at start-up and state 22
     * have no handler and finish at once.
     */
    private void leaveState(int current) {
        leaving = true;
        switch (current) {
            case 1:
                leaveLanguage();
                return;
            case 2:
                leaveMode();
                return;
            case 3:
                leaveSplash();
                return;
            case 4:
                leaveTitle();
                return;
            case 5:
                leaveMainMenu();
                return;
            case 6:
                leaveMessage();
                return;
            case 7:
                leaveStageSelect();
                return;
            case 8:
                leaveSettings();
                return;
            case 9:
                leaveHelp();
                return;
            case 10:
                leaveAbout();
                return;
            case 11:
            case 12:
                leaveUrlScreen();
                return;
            case 13:
                leaveDemoEnd();
                return;
            case 14:
                leaveShop2();
                return;
            case 15:
                leaveShop();
                return;
            case 16:
                leaveRanking();
                return;
            case 17:
                leaveExitConfirm();
                return;
            case 18:
                leaveGame();
                return;
            case 19:
                leaveGameOver();
                return;
            case 20:
                leavePause();
                return;
            default:
                leaving = false;
                return;
        }
    }

    /**
     * Clears the loading flag and counters once paint has drawn the full bar.
     */
    private void finishLoading() {
        loading = false;
        loadTotal = 0;
        loadStep = 0;
    }

    /**
     * Handles one frame of keys for a list and returns the new selection. With inactive true (the
     * parent list while a drop-down is open) it does nothing, so the drop-down call in updateMenus
     * receives the keys. Up takes priority over down, and both wrap. Back (0x100) closes a
     * drop-down or leaves the screen, and 16 or 0x200 act on ids[index]. It ends with clearKeys,
     * so a drop-down opened here sees no keys in its own call later in the same frame.
     */
    private int handleMenuKeys(int index, int[] ids, boolean inactive) {
        if (!inactive) {
            if ((keys & 1) != 0) {
                if (resetPromptClosed && linkPromptClosed) {
                    if (--index < 0) {
                        index = ids.length - 1;
                    }
                    redrawMenu = true;
                }
            } else if ((keys & 4) != 0) {
                if (resetPromptClosed && linkPromptClosed) {
                    index++;
                    if (index > ids.length - 1) {
                        index = 0;
                    }
                    redrawMenu = true;
                }
            } else if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                // Back on stage select returns to the main menu. On the pause menu it first closes
                // a drop-down by rebuilding the pause list, and otherwise resumes the game. On the
                // main menu it closes a drop-down first, then a link prompt, and only then opens
                // the exit prompt.
                if ((keys & 0x100) != 0) {
                    redraw = true;
                    if (state == 7) {
                        subMenuIds = null;
                        subMenuTextIds = null;
                        subMenuIndex = 0;
                        index = 0;
                        scrollOffset = 0;
                        nextState = 5;
                        resetPromptClosed = true;
                    } else if (state == 20) {
                        if (openSubMenu != 24) {
                            subMenuOpen = false;
                            setMenu(GameConstants.PAUSE_MENU_DEFS, 47, subMenuOpen);
                            subMenuIds = null;
                            subMenuTextIds = null;
                            subMenuIndex = 0;
                            index = 0;
                            scrollOffset = 0;
                            openSubMenu = 24;
                        } else {
                            subMenuOpen = false;
                            scrollOffset = 0;
                            openSubMenu = -1;
                            nextState = 18;
                        }
                    } else if (openSubMenu != 0) {
                        subMenuOpen = false;
                        int[] defs;
                        int firstText;
                        // The top-level list is rebuilt with the same choice enterMainMenu makes:
                        // up-sell first, then demo, then the normal menu, with text ids starting
                        // at 23, 24 and 23.
                        if (upSellMode != 0) {
                            defs = GameConstants.BONUS_MENU_DEFS;
                            firstText = 23;
                        } else if (demoMode != 0) {
                            defs = GameConstants.DEMO_MENU_DEFS;
                            firstText = 24;
                        } else {
                            defs = GameConstants.MAIN_MENU_DEFS;
                            firstText = 23;
                        }
                        setMenu(defs, firstText, subMenuOpen);
                        subMenuIds = null;
                        subMenuTextIds = null;
                        subMenuIndex = 0;
                        index = 0;
                        scrollOffset = 0;
                        openSubMenu = 0;
                        resetPromptClosed = true;
                    } else if (!linkPromptClosed) {
                        linkPromptClosed = true;
                    } else {
                        resetPromptClosed = true;
                        subMenuOpen = false;
                        scrollOffset = 0;
                        openSubMenu = -1;
                        nextState = 17;
                    }
                }
            } else {
                redraw = true;
                // Choosing a stage starts the game, except in a demo without up-sell, which goes
                // to the demo-end screen instead.
                if (state == 7) {
                    stage = ids[index];
                    subMenuOpen = false;
                    openSubMenu = -1;
                    if (demoMode == 0) {
                        nextState = 18;
                    } else if (upSellMode == 0) {
                        nextState = 13;
                    } else {
                        nextState = 18;
                    }
                } else if (state == 20) {
                    // Pause actions: 11, 12 and 13 toggle music, sound and vibration with a
                    // confirmation effect. 25 opens help, which returns here, and 26 opens a
                    // drop-down. 27 cycles the speed through 1, 2, 3 and back to 1, and 28 asks
                    // whether to exit.
                    switch (ids[index]) {
                        case 11:
                            subMenuOpen = true;
                            sound.toggleMusic();
                            sound.play(0, 13, 0);
                            openSubMenu = 11;
                            break;
                        case 12:
                            subMenuOpen = true;
                            sound.toggleSound();
                            if (SoundPlayer.soundEnabled) {
                                sound.play(0, 13, 0);
                            }
                            openSubMenu = 12;
                            break;
                        case 13:
                            sound.play(0, 13, 0);
                            subMenuOpen = true;
                            toggleVibration();
                            if (vibrationOn) {
                                vibrate(200);
                            }
                            openSubMenu = 13;
                            break;
                        case 25:
                            sound.play(0, 12, 0);
                            openSubMenu = -1;
                            subMenuOpen = false;
                            nextState = 9;
                            break;
                        case 26:
                            sound.play(0, 12, 0);
                            subMenuOpen = true;
                            setMenu(GameConstants.PAUSE_SUBMENU_DEFS, 42, subMenuOpen);
                            openSubMenu = 26;
                            break;
                        case 27:
                            sound.play(0, 13, 0);
                            speedSetting++;
                            if (speedSetting > 3) {
                                speedSetting = 1;
                            }
                            break;
                        case 28:
                            openSubMenu = -1;
                            subMenuOpen = false;
                            nextState = 17;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (ids[index]) {
                        case 1:
                            sound.play(0, 12, 0);
                            subMenuOpen = true;
                            // The play drop-down depends on progress: the full list with
                            // hasPowerup, an extended list when both kitCount and kitTotal are
                            // positive, and the basic list otherwise.
                            setMenu(hasPowerup ? GameConstants.PLAY_MENU_FULL_DEFS
                                    : kitCount > 0 && kitTotal > 0 ? GameConstants.PLAY_MENU_EXTRA_DEFS
                                    : GameConstants.PLAY_MENU_BASIC_DEFS, 32, subMenuOpen);
                            openSubMenu = 1;
                            break;
                        case 2:
                        case 4:
                            // Link items: unless up-sell or demo mode is 1, the first press opens
                            // the link prompt. The second press opens demoUrl (id 2) or upSellUrl
                            // (id 4) with platformRequest, quitting when the platform reports that
                            // the MIDlet must exit first. In mode 1 the items lead to the URL
                            // screens instead: 12 for id 2 and 11 for id 4.
                            if (upSellMode != 1 && demoMode != 1) {
                                if (linkPromptClosed) {
                                    linkPromptClosed = false;
                                } else {
                                    try {
                                        exitRequested = true;
                                        String url = ids[index] == 2 ? demoUrl : upSellUrl;
                                        if (midlet.platformRequest(url)) {
                                            midlet.notifyDestroyed();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                nextState = ids[index] == 2 ? 12 : 11;
                                sound.play(0, 12, 0);
                                subMenuOpen = false;
                                openSubMenu = -1;
                            }
                            subMenuIndex = 0;
                            break;
                        case 3:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            subMenuIndex = 0;
                            playMode = 0;
                            nextState = 13;
                            stage = unlockedStage;
                            break;
                        case 5:
                            sound.play(0, 12, 0);
                            subMenuOpen = true;
                            setMenu(unlockedStage >= 1 ? GameConstants.STORY_MENU_DEFS
                                    : GameConstants.STORY_MENU_FIRST_DEFS, 36, subMenuOpen);
                            openSubMenu = 5;
                            break;
                        case 6:
                            sound.play(0, 12, 0);
                            subMenuOpen = true;
                            setMenu(GameConstants.EXTRAS_MENU_DEFS, 38, subMenuOpen);
                            openSubMenu = 6;
                            break;
                        case 7:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 9;
                            break;
                        case 8:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 8;
                            break;
                        case 9:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 10;
                            break;
                        case 15:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 18;
                            subMenuIndex = 0;
                            playMode = 4;
                            // Random stage: with unlockedStage above 6 it is drawn from 6 to
                            // unlockedStage inclusive, so unlockedStage 9 gives 6, 7, 8 or 9;
                            // otherwise it is 6 or 7.
                            if (unlockedStage > 6) {
                                stage = randomRange(6, unlockedStage);
                                break;
                            }
                            stage = randomRange(6, 7);
                            break;
                        case 16:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            subMenuIndex = 0;
                            playMode = 1;
                            nextState = 7;
                            break;
                        case 17:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            subMenuIndex = 0;
                            playMode = 2;
                            nextState = 7;
                            break;
                        case 18:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 7;
                            subMenuIndex = 0;
                            playMode = 3;
                            break;
                        case 19:
                            // With progress saved, a new game takes two presses: the first opens
                            // the reset prompt, and the second, with the prompt open, clears
                            // unlockedStage and starts at stage 0. Without progress one press
                            // starts. A demo without up-sell goes to the demo-end screen instead
                            // of the game.
                            if (resetPromptClosed && unlockedStage > 0) {
                                resetPromptClosed = false;
                                break;
                            }
                            resetPromptClosed = true;
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            subMenuIndex = 0;
                            playMode = 0;
                            nextState = demoMode == 0 || upSellMode != 0 ? 18 : 13;
                            stage = 0;
                            unlockedStage = 0;
                            break;
                        case 20:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            // Continue starts at unlockedStage, with the same demo redirect as a
                            // new game.
                            nextState = demoMode == 0 || upSellMode != 0 ? 18 : 13;
                            subMenuIndex = 0;
                            playMode = 0;
                            stage = unlockedStage;
                            break;
                        case 21:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 15;
                            subMenuIndex = 0;
                            break;
                        case 22:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 14;
                            subMenuIndex = 0;
                            break;
                        case 23:
                            sound.play(0, 12, 0);
                            subMenuOpen = false;
                            openSubMenu = -1;
                            nextState = 16;
                            subMenuIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
            clearKeys();
        }
        return index;
    }

    /**
     * Copies ids into the parent or drop-down arrays and derives each text id from the id's
     * distance to the first id. Ids 10, 11 and 14 with firstText 41 would give texts 41, 42 and
     * 45, so a list's texts must be laid out in the same order and spacing as its ids.
     */
    private static void setMenu(int[] ids, int firstText, boolean sub) {
        if (sub) {
            subMenuIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                subMenuIds[i] = ids[i];
            }
            subMenuTextIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                subMenuTextIds[i] = firstText + (subMenuIds[i] - subMenuIds[0]);
            }
            return;
        }
        menuIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            menuIds[i] = ids[i];
        }
        menuTextIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            menuTextIds[i] = firstText + (menuIds[i] - menuIds[0]);
        }
    }

    /**
     * While a drop-down is open, the parent call returns its index unchanged and the drop-down is
     * handled in the same frame.
     */
    private void updateMenus() {
        menuIndex = handleMenuKeys(menuIndex, menuIds, subMenuOpen);
        if (subMenuOpen) {
            subMenuIndex = handleMenuKeys(subMenuIndex, subMenuIds, false);
        }
    }

    /**
     * Settings counterpart of handleMenuKeys. Up and down wrap without any prompt checks. Back
     * closes an option list or, at the top level (openSubMenu 8), saves and returns to the main
     * menu. Confirm applies the highlighted option or opens the option list for the selected
     * setting.
     */
    private int handleSettingsKeys(int index, int[] ids, boolean inactive) {
        if (!inactive) {
            if ((keys & 1) != 0) {
                if (--index < 0) {
                    index = ids.length - 1;
                }
                redrawMenu = true;
            } else if ((keys & 4) != 0) {
                index++;
                if (index > ids.length - 1) {
                    index = 0;
                }
                redrawMenu = true;
            } else if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
                if ((keys & 0x100) != 0) {
                    redraw = true;
                    if (openSubMenu != 8) {
                        subMenuOpen = false;
                        setMenu(GameConstants.SETTINGS_ITEMS, 41, subMenuOpen);
                        subMenuIds = null;
                        subMenuTextIds = null;
                        subMenuIndex = 0;
                        index = 0;
                        scrollOffset = 0;
                        openSubMenu = 8;
                    } else {
                        openSubMenu = 0;
                        saveGame();
                        subMenuOpen = false;
                        scrollOffset = 0;
                        index = 0;
                        subMenuIndex = 0;
                        nextState = 5;
                    }
                }
            } else {
                redraw = true;
                // Confirming inside an open option list applies the choice and returns to the settings list.
                boolean applied = true;
                // openSubMenu names the setting whose option list is open, and index is the chosen
                // option, where option 0 means on for the three toggles. Confirming option 1 under
                // setting 11 turns music off and stops channel 1.
                switch (openSubMenu) {
                    case 10:
                        sound.play(0, 13, 0);
                        speedSetting = index + 1;
                        break;
                    case 11:
                        SoundPlayer.musicEnabled = index == 0;
                        if (SoundPlayer.soundEnabled) {
                            sound.play(0, 13, 0);
                        }
                        if (SoundPlayer.musicEnabled) {
                            sound.play(1, 0, -1);
                        } else {
                            SoundPlayer.stopChannel(1);
                        }
                        break;
                    case 12:
                        SoundPlayer.soundEnabled = index == 0;
                        if (SoundPlayer.soundEnabled) {
                            sound.play(0, 13, 0);
                        }
                        break;
                    case 13:
                        sound.play(0, 13, 0);
                        vibrationOn = index == 0;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                        break;
                    case 14:
                        sound.play(0, 13, 0);
                        // Changing the language reloads the whole text table at once, so the
                        // redrawn settings screen already uses it.
                        language = index;
                        strings = TextLoader.load(GameConstants.STAGE_FILES[language], 0, 569);
                        break;
                    default:
                        applied = false;
                        break;
                }
                // After applying an option, the settings list is rebuilt and index reset to 0,
                // which updateSettings stores as the option list's selection.
                if (applied) {
                    subMenuOpen = false;
                    openSubMenu = 8;
                    setMenu(GameConstants.SETTINGS_ITEMS, 41, subMenuOpen);
                    subMenuIndex = 0;
                    index = 0;
                }
                // On the settings list itself, the selected setting opens its option list: speed
                // options start at text 51, the on/off lists at text 1 and languages at text 504.
                switch (ids[index]) {
                    case 10:
                        sound.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenu(GameConstants.SPEED_OPTION_DEFS, 51, subMenuOpen);
                        openSubMenu = 10;
                        break;
                    case 11:
                        if (SoundPlayer.soundEnabled) {
                            sound.play(0, 12, 0);
                        }
                        subMenuOpen = true;
                        setMenu(GameConstants.MUSIC_OPTION_DEFS, 1, subMenuOpen);
                        openSubMenu = 11;
                        break;
                    case 12:
                        if (SoundPlayer.soundEnabled) {
                            sound.play(0, 12, 0);
                        }
                        subMenuOpen = true;
                        setMenu(GameConstants.SOUND_OPTION_DEFS, 1, subMenuOpen);
                        openSubMenu = 12;
                        break;
                    case 13:
                        sound.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenu(GameConstants.VIBRATION_OPTION_DEFS, 1, subMenuOpen);
                        openSubMenu = 13;
                        break;
                    case 14:
                        sound.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenu(GameConstants.LANGUAGE_OPTION_DEFS, 504, subMenuOpen);
                        openSubMenu = 14;
                        break;
                    default:
                        break;
                }
            }
            clearKeys();
        }
        return index;
    }

    /**
     * Uses the same two-call pattern as updateMenus, with the option list handled after the
     * settings list.
     */
    private void updateSettings() {
        menuIndex = handleSettingsKeys(menuIndex, menuIds, subMenuOpen);
        if (subMenuOpen) {
            subMenuIndex = handleSettingsKeys(subMenuIndex, subMenuIds, false);
        }
    }

    /**
     * Loads the language screen's images over several frames, then places the soft keys on the
     * bottom band. On a first launch it also loads the language 0 texts so the screen has names to
     * show.
     */
    private void enterLanguage() {
        // The first call only queues the images and the loading starts on the next call, so a
        // screen with a non-empty load set takes at least two frames to enter.
        if (loadQueue == null) {
            queueLoad(GameConstants.LANGUAGE_SCREEN_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            // 124 is 176 minus the 52-pixel box, so the right bar (a slice of width lengthDatas[0]
            // followed by the box) ends exactly at the screen edge.
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            entering = false;
            loading = false;
            redraw = true;
            if (strings == null) {
                strings = TextLoader.load(GameConstants.STAGE_FILES[0], 0, 569);
            }
            loadQueue = null;
        }
    }

    /**
     * Up and down cycle through the STAGE_SLOTS entries with wrap-around. Confirm loads the chosen
     * language's texts and moves to the sound screen, and back opens the exit prompt.
     */
    private static void updateLanguage() {
        redraw = true;
        if ((keys & 1) != 0) {
            language--;
            if (language < 0) {
                language = GameConstants.STAGE_SLOTS.length - 1;
            }
            redrawMenu = true;
        } else if ((keys & 4) != 0) {
            language++;
            if (language > GameConstants.STAGE_SLOTS.length - 1) {
                language = 0;
            }
            redrawMenu = true;
        } else if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
            if ((keys & 0x100) != 0) {
                nextState = 17;
            }
        } else {
            strings = null;
            strings = TextLoader.load(GameConstants.STAGE_FILES[language], 0, 569);
            nextState = 2;
        }
        clearKeys();
    }

    private void leaveLanguage() {
        try {
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With save data the left soft-key box is hidden here, and drawSoftKeys also leaves out the
     * confirm label.
     */
    private void enterMode() {
        if (loadQueue == null) {
            queueLoad(GameConstants.MODE_SCREEN_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            entering = false;
            loading = false;
            redraw = true;
            loadQueue = null;
            hideLeftSoftKey = hasSaveData();
        }
    }

    /**
     * Up and down switch between the two rows. Confirm sets both sound and music from the row (0
     * on, 1 off) and moves to the splash. Back returns to the language screen only when no save
     * data exists.
     */
    private void updateMode() {
        redraw = true;
        if ((keys & 1) != 0) {
            modeIndex--;
            if (modeIndex < 0) {
                modeIndex = 1;
            }
            redrawMenu = true;
        } else if ((keys & 4) != 0) {
            modeIndex++;
            if (modeIndex > 1) {
                modeIndex = 0;
            }
            redrawMenu = true;
        } else if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
            if ((keys & 0x100) != 0 && !hasSaveData()) {
                nextState = 1;
            }
        } else {
            boolean enabled = modeIndex == 0;
            SoundPlayer.soundEnabled = enabled;
            SoundPlayer.musicEnabled = enabled;
            nextState = 3;
        }
        clearKeys();
    }

    private void leaveMode() {
        try {
            Painter.flush();
            leaving = false;
            hideLeftSoftKey = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * saveGame runs on every call, once per frame until loading completes, so the language chosen
     * on the start-up screens is stored before the splash.
     */
    private void enterSplash() {
        saveGame();
        if (loadQueue == null) {
            queueLoad(GameConstants.SPLASH_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            splashX = 0;
            splashY = 0;
            entering = false;
            loading = false;
            redraw = true;
            loadQueue = null;
        }
    }

    /**
     * Moves on to the title four seconds after the first splash frame; showNotify's adjustment
     * keeps hidden time out of that count.
     */
    private void updateSplash() {
        redraw = true;
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        currentTime = System.currentTimeMillis();
        if (currentTime - startTime > 4000L) {
            nextState = 4;
        }
    }

    /**
     * Zeroes the timers so updateTitle starts its own timing, and frees the splash images.
     */
    private void leaveSplash() {
        try {
            startTime = 0L;
            currentTime = 0L;
            releaseImages(GameConstants.SPLASH_LOAD);
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once loaded, sets up the title animation: the header starts 43 pixels above the screen, the
     * soft keys start at y 220, and the sliding sprite starts off the right edge at x 176 with a
     * third of its width as its step. It also starts music on channel 1 and marks the main menu's
     * top level.
     */
    private void enterTitle() {
        if (loadQueue == null) {
            queueLoad(GameConstants.TITLE_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            startTime = 0L;
            currentTime = 0L;
            titleFlash = true;
            headerY = -43;
            headerSpeed = 14;
            softKeySpeed = 3;
            slideSpeed = spriteWidths[98] / 3;
            slideX = 176;
            slideY = 220 - spriteHeights[98];
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 220;
            leftSoftKeyX = 0;
            leftSoftKeyY = 220;
            sound.play(1, 0, -1);
            entering = false;
            openSubMenu = 0;
            redraw = true;
            loadQueue = null;
        }
    }

    /**
     * titleFlash is cleared 500 ms after the first title frame, and the main menu is requested at
     * 900 ms.
     */
    private void updateTitle() {
        redraw = true;
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        currentTime = System.currentTimeMillis();
        if (currentTime - startTime > 500L) {
            titleFlash = false;
        }
        if (currentTime - startTime > 900L) {
            nextState = 5;
        }
    }

    /**
     * Frees the title images once the screen is left.
     */
    private void leaveTitle() {
        try {
            releaseImages(GameConstants.TITLE_LOAD);
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enterUrlScreen() {
        rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
        rightSoftKeyY = 205;
        leftSoftKeyX = 0;
        leftSoftKeyY = 205;
        entering = false;
        redraw = true;
        loadQueue = null;
    }

    /**
     * Back returns to the main menu; other keys are ignored here.
     */
    private static void updateUrlScreen() {
        redraw = true;
        if ((keys & 0x100) != 0) {
            nextState = 5;
        }
    }

    private void leaveUrlScreen() {
        try {
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enterDemoEnd() {
        rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
        rightSoftKeyY = 205;
        leftSoftKeyX = 0;
        leftSoftKeyY = 205;
        entering = false;
        redraw = true;
        loadQueue = null;
    }

    /**
     * Back returns to the main menu, 16 or 0x200 starts the game, and a frame without these keys
     * leaves nextState unchanged.
     */
    private static void updateDemoEnd() {
        redraw = true;
        int target;
        if ((keys & 0x100) != 0) {
            target = 5;
        } else {
            if ((keys & 0x200) == 0 && (keys & 0x10) == 0) {
                return;
            }
            target = 18;
        }
        nextState = target;
    }

    /**
     * When the game comes next, menu music stops and the menu images and arrays are freed before
     * the game loads its own set.
     */
    private void leaveDemoEnd() {
        try {
            if (nextState == 18) {
                SoundPlayer.stopChannel(1);
                releaseImages(GameConstants.MENU_LOAD);
                clearMenus();
                headerSprite = 0;
                Painter.flush();
            }
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu images are loaded only when arriving from a screen that does not keep them, or from one
     * reached via the pause menu. The test reads state, which during enterState still holds the
     * screen being left. From the title (state 4) they always load. From the exit prompt after
     * pausing a game (state 17, previousState 20) they load too, because entering the game freed
     * them.
     */
    private void enterMainMenu() {
        if (state != 17 && state != 7 && state != 8 && state != 10 && state != 15 && state != 11 && state != 16
                && state != 6 && state != 9 && state != 13 && state != 14 && state != 12 || previousState == 20) {
            if (loadQueue == null) {
                int[] ids = new int[GameConstants.MENU_LOAD.length];
                for (int i = 0; i < GameConstants.MENU_LOAD.length; i++) {
                    ids[i] = GameConstants.MENU_LOAD[i];
                }
                queueLoad(ids);
            } else {
                continueLoading();
            }
        }
        // When no queue was started, loadStep and loadTotal are still equal from the last
        // completed load, so the menu is built on the first call.
        if (loadStep >= loadTotal) {
            menuIds = null;
            menuTextIds = null;
            headerSprite = 39;
            backgroundX = 0;
            backgroundY = 0;
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            menuX = 17;
            menuY = 55;
            menuBorder = 1;
            if (upSellMode != 0) {
                menuIds = new int[GameConstants.BONUS_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.BONUS_MENU_DEFS.length; i++) {
                    menuIds[i] = GameConstants.BONUS_MENU_DEFS[i];
                }
                menuTextIds = new int[GameConstants.BONUS_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.BONUS_MENU_DEFS.length; i++) {
                    menuTextIds[i] = 23 + (menuIds[i] - menuIds[0]);
                }
            } else if (demoMode != 0) {
                menuIds = new int[GameConstants.DEMO_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.DEMO_MENU_DEFS.length; i++) {
                    menuIds[i] = GameConstants.DEMO_MENU_DEFS[i];
                }
                menuTextIds = new int[GameConstants.DEMO_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.DEMO_MENU_DEFS.length; i++) {
                    menuTextIds[i] = 24 + (menuIds[i] - menuIds[0]);
                }
            } else {
                menuIds = new int[GameConstants.MAIN_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.MAIN_MENU_DEFS.length; i++) {
                    menuIds[i] = GameConstants.MAIN_MENU_DEFS[i];
                }
                menuTextIds = new int[GameConstants.MAIN_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.MAIN_MENU_DEFS.length; i++) {
                    menuTextIds[i] = 23 + (menuIds[i] - menuIds[0]);
                }
            }
            subMenuIds = null;
            subMenuTextIds = null;
            subMenuOpen = false;
            openSubMenu = 0;
            subMenuIndex = 0;
            menuIndex = 0;
            entering = false;
            redraw = true;
            sound.play(1, 0, -1);
            loadQueue = null;
            resetPromptClosed = true;
        }
    }

    private void updateMainMenu() {
        updateMenus();
    }

    /**
     * Only a move into the game frees the menu images, arrays and music; the other screens reached
     * from here reuse them.
     */
    private void leaveMainMenu() {
        try {
            if (nextState == 18) {
                SoundPlayer.stopChannel(1);
                releaseImages(GameConstants.MENU_LOAD);
                clearMenus();
                headerSprite = 0;
                Painter.flush();
            }
            subMenuIndex = 0;
            menuIndex = 0;
            scrollOffset = 0;
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the menu images like the main menu, which is drawn underneath, and builds the same
     * top-level list. It splits the uppercased message into pages at a width of 156 pixels and
     * hides the left soft key.
     */
    private void enterMessage() {
        if (loadQueue == null) {
            queueLoad(GameConstants.MENU_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            menuIds = null;
            menuTextIds = null;
            headerSprite = 39;
            backgroundX = 0;
            backgroundY = 0;
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            menuX = 17;
            menuY = 55;
            menuBorder = 1;
            if (upSellMode != 0) {
                menuIds = new int[GameConstants.BONUS_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.BONUS_MENU_DEFS.length; i++) {
                    menuIds[i] = GameConstants.BONUS_MENU_DEFS[i];
                }
                menuTextIds = new int[GameConstants.BONUS_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.BONUS_MENU_DEFS.length; i++) {
                    menuTextIds[i] = 23 + (menuIds[i] - menuIds[0]);
                }
            } else if (demoMode != 0) {
                menuIds = new int[GameConstants.DEMO_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.DEMO_MENU_DEFS.length; i++) {
                    menuIds[i] = GameConstants.DEMO_MENU_DEFS[i];
                }
                menuTextIds = new int[GameConstants.DEMO_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.DEMO_MENU_DEFS.length; i++) {
                    menuTextIds[i] = 24 + (menuIds[i] - menuIds[0]);
                }
            } else {
                menuIds = new int[GameConstants.MAIN_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.MAIN_MENU_DEFS.length; i++) {
                    menuIds[i] = GameConstants.MAIN_MENU_DEFS[i];
                }
                menuTextIds = new int[GameConstants.MAIN_MENU_DEFS.length];
                for (int i = 0; i < GameConstants.MAIN_MENU_DEFS.length; i++) {
                    menuTextIds[i] = 23 + (menuIds[i] - menuIds[0]);
                }
            }
            subMenuOpen = false;
            openSubMenu = 0;
            menuIndex = 0;
            scrollOffset = 0;
            messagePage = 0;
            font.spacing = 1;
            messageLines = font.splitLines(2, message.toUpperCase(), 156, 2);
            font.resetSpacing();
            entering = false;
            hideLeftSoftKey = true;
            redraw = true;
            sound.play(1, 0, -1);
            loadQueue = null;
        }
    }

    /**
     * Up and down page through messageLines, clamped at both ends; only 0x200 closes the message
     * and returns to the main menu.
     */
    private void updateMessage() {
        if ((keys & 1) != 0) {
            redraw = true;
            if (messageLines.length > 1) {
                messagePage--;
                if (messagePage < 0) {
                    messagePage = 0;
                }
            }
            redrawMenu = true;
        } else if ((keys & 4) != 0) {
            redraw = true;
            if (messageLines.length > 1) {
                messagePage++;
                if (messagePage > messageLines.length - 1) {
                    messagePage = messageLines.length - 1;
                }
            }
            redrawMenu = true;
        } else if ((keys & 0x200) != 0) {
            nextState = 5;
        }
        clearKeys();
    }

    /**
     * Consumes the message: hasMessage is cleared and the text emptied, so the message is not
     * shown again.
     */
    private void leaveMessage() {
        try {
            hasMessage = false;
            message = "";
            messagePage = 0;
            messageLines = null;
            subMenuIndex = 0;
            menuIndex = 0;
            scrollOffset = 0;
            hideLeftSoftKey = false;
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the stage list without loading, reusing the images the main menu left loaded. With
     * playMode 3 it lists ownedCount entries numbered from 0, with texts from 547. Modes 1 and 2
     * take the first kitCount or kitTotal values of TYPE_VALUES or TIER_VALUES. Otherwise it lists
     * unlockedStage + 1 entries from LEVEL_VALUES, so unlockedStage 2 lists three stages.
     */
    private void enterStageSelect() {
        headerSprite = 39;
        backgroundX = 0;
        backgroundY = 0;
        rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
        rightSoftKeyY = 205;
        leftSoftKeyX = 0;
        leftSoftKeyY = 205;
        menuX = 17;
        menuY = 110;
        menuBorder = 1;
        if (playMode == 3) {
            menuIds = new int[ownedCount];
            for (int i = 0; i < ownedCount; i++) {
                menuIds[i] = 0 + i;
            }
            menuTextIds = new int[ownedCount];
            for (int i = 0; i < ownedCount; i++) {
                menuTextIds[i] = 547 + i;
            }
        } else if (playMode == 1) {
            menuIds = new int[kitCount];
            for (int i = 0; i < kitCount; i++) {
                menuIds[i] = GameConstants.TYPE_VALUES[i];
            }
            menuTextIds = new int[kitCount];
            for (int i = 0; i < kitCount; i++) {
                menuTextIds[i] = TYPE_TEXT_IDS[i];
            }
        } else if (playMode == 2) {
            menuIds = new int[kitTotal];
            for (int i = 0; i < kitTotal; i++) {
                menuIds[i] = GameConstants.TIER_VALUES[i];
            }
            menuTextIds = new int[kitTotal];
            for (int i = 0; i < kitTotal; i++) {
                menuTextIds[i] = TIER_TEXT_IDS[i];
            }
        } else {
            menuIds = new int[unlockedStage + 1];
            for (int i = 0; i < unlockedStage + 1; i++) {
                menuIds[i] = GameConstants.LEVEL_VALUES[i];
            }
            menuTextIds = new int[unlockedStage + 1];
            for (int i = 0; i < unlockedStage + 1; i++) {
                menuTextIds[i] = LEVEL_TEXT_IDS[i];
            }
        }
        subMenuIds = null;
        subMenuTextIds = null;
        subMenuOpen = false;
        openSubMenu = -1;
        scrollOffset = 0;
        subMenuIndex = 0;
        menuIndex = 0;
        entering = false;
        redraw = true;
        loadQueue = null;
    }

    private void updateStageSelect() {
        updateMenus();
    }

    private void leaveStageSelect() {
        try {
            if (nextState == 18) {
                SoundPlayer.stopChannel(1);
                releaseImages(GameConstants.MENU_LOAD);
                clearMenus();
                headerSprite = 0;
                Painter.flush();
            }
            scrollOffset = 0;
            subMenuIndex = 0;
            menuIndex = 0;
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shop object is created only after its images are loaded; leaveShop saves and then drops
     * it.
     */
    private void enterShop() {
        if (loadQueue == null) {
            queueLoad(GameConstants.SHOP_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            shop = new ShopScreen();
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            entering = false;
            loading = false;
            redraw = true;
            loadQueue = null;
        }
    }

    /**
     * Updates the shop every frame and hides the left soft-key box while the shop shows a dialog.
     */
    private void updateShop() {
        redraw = true;
        shop.update();
        hideLeftSoftKey = shop.inDialog;
    }

    /**
     * Saves before dropping the shop, so changes made there reach the record store.
     */
    private void leaveShop() {
        try {
            saveGame();
            shop = null;
            releaseImages(GameConstants.SHOP_LOAD);
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The second shop and the ranking screen load the same image set, and each builds its screen
     * object only after loading completes.
     */
    private void enterShop2() {
        if (loadQueue == null) {
            queueLoad(GameConstants.EXTRA_SCREEN_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            secondShop = new ShopScreen2();
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            entering = false;
            loading = false;
            redraw = true;
            loadQueue = null;
        }
    }

    private void updateShop2() {
        redraw = true;
        secondShop.update();
    }

    private void leaveShop2() {
        try {
            saveGame();
            secondShop = null;
            releaseImages(GameConstants.EXTRA_SCREEN_LOAD);
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enterRanking() {
        if (loadQueue == null) {
            queueLoad(GameConstants.EXTRA_SCREEN_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            ranking = new RankingScreen();
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            entering = false;
            loading = false;
            redraw = true;
            loadQueue = null;
        }
    }

    private void updateRanking() {
        redraw = true;
        ranking.update();
    }

    private void leaveRanking() {
        try {
            saveGame();
            ranking = null;
            releaseImages(GameConstants.EXTRA_SCREEN_LOAD);
            Painter.flush();
            leaving = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resuming from the pause menu reuses the running engine without loading, restarting the stage
     * music when the engine's playMusic is set. Otherwise the first call queues the stage's load
     * set followed by the shared in-game set. Later calls create the off-screen buffer and its
     * painter when missing and load one slice each. The engine is built once everything is
     * present.
     */
    private void enterGame() {
        if (state == 20) {
            redraw = true;
            if (engine.playMusic) {
                sound.play(1, GameConstants.STAGE_MUSIC[stage], -1);
            }
            entering = false;
            finishLoading();
            return;
        }
        if (loadQueue == null) {
            int loadSet = stage;
            // playMode 3 loads set 10 for stages below 4 and set 17 otherwise. It also replaces
            // entry 6 with sheet id 110, 111 or 112 for stages 0, 2 and 3, which continueLoading
            // loads as sprite sheets. Stage 2 therefore loads set 10 with entry 6 replaced by 111.
            if (playMode == 3) {
                loadSet = loadSet < 4 ? 10 : 17;
            }
            int[] ids = new int[GameConstants.INGAME_COMMON_LOAD.length + GameConstants.STAGE_LOADS[loadSet].length];
            for (int i = 0; i < GameConstants.STAGE_LOADS[loadSet].length; i++) {
                ids[i] = GameConstants.STAGE_LOADS[loadSet][i];
                if (playMode == 3 && i == 6) {
                    switch (stage) {
                        case 0:
                            ids[i] = 110;
                            break;
                        case 2:
                            ids[i] = 111;
                            break;
                        case 3:
                            ids[i] = 112;
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int i = GameConstants.STAGE_LOADS[loadSet].length; i < GameConstants.STAGE_LOADS[loadSet].length
                    + GameConstants.INGAME_COMMON_LOAD.length; i++) {
                ids[i] = GameConstants.INGAME_COMMON_LOAD[i - GameConstants.STAGE_LOADS[loadSet].length];
            }
            queueLoad(ids);
        } else {
            if (GameEngine.buffer == null) {
                GameEngine.buffer = Image.createImage(GameEngine.bufferWidth, GameEngine.bufferHeight);
            }
            if (GameEngine.bufferPainter == null) {
                GameEngine.bufferPainter = new Painter(GameEngine.buffer.getGraphics());
            }
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            engine = new GameEngine(stage, playMode);
            entering = false;
            redraw = true;
        }
    }

    /**
     * The engine gets the keys and one tick, except when it is in state 20 or 2 and 0x200 is held,
     * which opens the pause menu instead. If the engine has switched stages in a numbered-stage
     * game, the old stage's images and sheets are released and the new set loads over several
     * frames. Engine updates and drawing then wait until stage catches up.
     */
    private void updateGame() {
        if (engine.state != 20 && engine.state != 2 || (keys & 0x200) == 0) {
            if (GameEngine.currentStage == stage || playMode != 0) {
                try {
                    engine.handleKeys(keys);
                    engine.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // The engine switched stages: swap the loaded stage graphics.
            if (loadQueue == null) {
                for (int i = 0; i < GameConstants.STAGE_LOADS[stage].length; i++) {
                    // Ids inside the image table are images; larger ids are sprite sheets,
                    // released through releaseSpriteSheet.
                    if (GameConstants.STAGE_LOADS[stage][i] < sprites.length) {
                        sprites[GameConstants.STAGE_LOADS[stage][i]] = null;
                    } else {
                        releaseSpriteSheet(GameConstants.STAGE_LOADS[stage][i]);
                    }
                }
                Painter.flush();
                queueLoad(GameConstants.STAGE_LOADS[GameEngine.currentStage]);
            } else {
                continueLoading();
            }
            if (loadStep >= loadTotal) {
                // stage catches up only after the last resource of the new set is in, which turns
                // drawing and engine updates back on.
                stage = GameEngine.currentStage;
            }
            return;
        }
        nextState = 20;
    }

    /**
     * Music always stops. The engine and its resources are kept only when heading to the pause
     * menu or straight back into the game.
     */
    private void leaveGame() {
        SoundPlayer.stopChannel(1);
        if (nextState != 20 && nextState != 18) {
            releaseGame();
        }
        scrollOffset = 0;
        subMenuIndex = 0;
        menuIndex = 0;
        leaving = false;
    }

    /**
     * Resets GameEngine statics, releases and drops the engine, and frees the shared in-game
     * images and the current load set, using the same playMode 3 mapping as enterGame. It then
     * unloads and clears the Bomber and Knight sheet fields it lists before calling
     * SpriteSheet.releaseAll.
     */
    private void releaseGame() {
        GameEngine.resetStatics();
        engine.release();
        engine = null;
        for (int i = 0; i < GameConstants.INGAME_COMMON_LOAD.length; i++) {
            if (GameConstants.INGAME_COMMON_LOAD[i] < sprites.length) {
                sprites[GameConstants.INGAME_COMMON_LOAD[i]] = null;
                Painter.flush();
            }
        }
        Painter.flush();
        int loadSet = stage;
        if (playMode == 3) {
            loadSet = loadSet < 4 ? 10 : 17;
        }
        for (int i = 0; i < GameConstants.STAGE_LOADS[loadSet].length; i++) {
            if (GameConstants.STAGE_LOADS[loadSet][i] < sprites.length) {
                sprites[GameConstants.STAGE_LOADS[loadSet][i]] = null;
            }
            Painter.flush();
        }
        Painter.flush();
        if (Bomber.snakeSheet != null) {
            Bomber.snakeSheet.unload();
            Bomber.snakeSheet = null;
        }
        if (Knight.guardSheet != null) {
            Knight.guardSheet.unload();
            Knight.guardSheet = null;
        }
        if (Knight.flamethrowerGuardSheet != null) {
            Knight.flamethrowerGuardSheet.unload();
            Knight.flamethrowerGuardSheet = null;
        }
        if (Knight.rishikiSheet != null) {
            Knight.rishikiSheet.unload();
            Knight.rishikiSheet = null;
        }
        if (Knight.sukiyakiSheet != null) {
            Knight.sukiyakiSheet.unload();
            Knight.sukiyakiSheet = null;
        }
        if (Knight.metalGearSheet != null) {
            Knight.metalGearSheet.unload();
            Knight.metalGearSheet = null;
        }
        if (Knight.cameraSheet != null) {
            Knight.cameraSheet.unload();
            Knight.cameraSheet = null;
        }
        if (Knight.vinceSheet != null) {
            Knight.vinceSheet.unload();
            Knight.vinceSheet = null;
        }
        if (Knight.gunCypherSheet != null) {
            Knight.gunCypherSheet.unload();
            Knight.gunCypherSheet = null;
        }
        if (Knight.explosionSheet != null) {
            Knight.explosionSheet.unload();
            Knight.explosionSheet = null;
        }
        SpriteSheet.releaseAll();
        Painter.flush();
    }

    private void enterGameOver() {
        entering = false;
        redraw = true;
    }

    /**
     * 0x200 moves on to state 18, which goes through enterGame's full loading path because state
     * is not 20.
     */
    private static void updateGameOver() {
        if ((keys & 0x200) != 0) {
            nextState = 18;
        }
    }

    private void leaveGameOver() {
        leaving = false;
    }

    /**
     * Stops music and builds the pause list, with texts from 47, at the main-menu position.
     * openSubMenu 24 marks its top level for the back key. Nothing needs loading, so entering
     * finishes at once.
     */
    private void enterPause() {
        SoundPlayer.stopChannel(1);
        menuX = 17;
        menuY = 55;
        menuBorder = 1;
        menuIds = new int[GameConstants.PAUSE_MENU_DEFS.length];
        for (int i = 0; i < GameConstants.PAUSE_MENU_DEFS.length; i++) {
            menuIds[i] = GameConstants.PAUSE_MENU_DEFS[i];
        }
        menuTextIds = new int[GameConstants.PAUSE_MENU_DEFS.length];
        for (int i = 0; i < GameConstants.PAUSE_MENU_DEFS.length; i++) {
            menuTextIds[i] = 47 + (menuIds[i] - menuIds[0]);
        }
        subMenuIds = null;
        subMenuTextIds = null;
        subMenuOpen = false;
        openSubMenu = 24;
        entering = false;
    }

    private void updatePause() {
        updateMenus();
    }

    /**
     * Resuming restarts the stage music unless the engine is in one of the listed states, and
     * drops the menu arrays; going to help or to the exit prompt keeps them.
     */
    private void leavePause() {
        if (nextState == 18) {
            if (engine.state != 27 && engine.state != 2 && engine.state != 15 && engine.state != 4
                    && engine.state != 3 && engine.state != 18 && engine.state != 25 && engine.state != 0
                    && engine.state != 17 && engine.state != 26 && engine.state != 29 && engine.state != 1) {
                sound.play(1, GameConstants.STAGE_MUSIC[stage], -1);
            }
            clearMenus();
        }
        leaving = false;
    }

    /**
     * Back returns to the main menu. In demoMode 2, 0x200 opens demoUrl and quits when the
     * platform needs the MIDlet to exit first. Keys are cleared every frame.
     */
    private static void updateDemoUpsell() {
        if ((keys & 0x100) != 0) {
            nextState = 5;
        } else if ((keys & 0x200) != 0 && demoMode == 2) {
            boolean requested = false;
            try {
                exitRequested = true;
                requested = midlet.platformRequest(demoUrl);
            } catch (Exception e) {
            }
            if (requested) {
                midlet.notifyDestroyed();
            }
        }
        clearKeys();
    }

    /**
     * Places the list at (0, 18), just under the 12-pixel title bar drawn by drawSettingsScreen,
     * with texts from 41; openSubMenu 8 marks the settings top level.
     */
    private void enterSettings() {
        if (loadQueue == null) {
            queueLoad(GameConstants.SETTINGS_LOAD);
        } else {
            continueLoading();
        }
        if (loadStep >= loadTotal) {
            headerSprite = 39;
            backgroundX = 0;
            backgroundY = 0;
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            menuX = 0;
            menuY = 18;
            menuBorder = 1;
            menuIds = new int[GameConstants.SETTINGS_ITEMS.length];
            for (int i = 0; i < GameConstants.SETTINGS_ITEMS.length; i++) {
                menuIds[i] = GameConstants.SETTINGS_ITEMS[i];
            }
            menuTextIds = new int[GameConstants.SETTINGS_ITEMS.length];
            for (int i = 0; i < GameConstants.SETTINGS_ITEMS.length; i++) {
                menuTextIds[i] = 41 + (menuIds[i] - menuIds[0]);
            }
            subMenuIds = null;
            subMenuTextIds = null;
            subMenuOpen = false;
            openSubMenu = 8;
            menuIndex = 0;
            entering = false;
            redraw = true;
            loadQueue = null;
        }
    }

    private void updateSettingsScreen() {
        updateSettings();
    }

    /**
     * The settings images are freed on every exit from the screen.
     */
    private void leaveSettings() {
        leaving = false;
        releaseImages(GameConstants.SETTINGS_LOAD);
        Painter.flush();
    }

    /**
     * From the pause menu nothing is loaded and help opens at once; otherwise INFO_SCREEN_LOAD is
     * loaded first. Either way, topic 0's body (text 539) is split into pages.
     */
    private void enterHelp() {
        helpTopic = 0;
        if (state != 20) {
            if (loadQueue == null) {
                queueLoad(GameConstants.INFO_SCREEN_LOAD);
            } else {
                continueLoading();
            }
        }
        if (loadStep >= loadTotal || state == 20) {
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            loadHelpText(539);
            entering = false;
            redraw = true;
            loadQueue = null;
        }
    }

    /**
     * Left and right switch between the two topics (bodies 539 and 540, wrapping) and restart at
     * page 0. Up and down page within the topic. Back returns to the pause menu when help was
     * opened from it, and to the main menu otherwise.
     */
    private void updateHelp() {
        if ((keys & 2) != 0) {
            helpTopic--;
            if (helpTopic < 0) {
                helpTopic = 1;
            }
            loadHelpText(539 + helpTopic);
            redraw = true;
        } else if ((keys & 8) != 0) {
            helpTopic++;
            if (helpTopic > 1) {
                helpTopic = 0;
            }
            loadHelpText(539 + helpTopic);
            redraw = true;
        } else if ((keys & 1) != 0) {
            if (helpLines.length > 1) {
                helpPage--;
                if (helpPage < 0) {
                    helpPage = 0;
                }
                redraw = true;
            }
        } else if ((keys & 4) != 0) {
            if (helpLines.length > 1) {
                helpPage++;
                if (helpPage > helpLines.length - 1) {
                    helpPage = helpLines.length - 1;
                }
                redraw = true;
            }
        } else if ((keys & 0x100) != 0) {
            nextState = previousState == 20 ? 20 : 5;
        }
        clearKeys();
    }

    /**
     * The images are kept when going back to the pause menu, matching enterHelp, which skips
     * loading when coming from it.
     */
    private void leaveHelp() {
        if (nextState != 20) {
            releaseImages(GameConstants.INFO_SCREEN_LOAD);
            Painter.flush();
        }
        leaving = false;
    }

    /**
     * Builds the about pages from the MIDlet-Name and MIDlet-Version properties and text 560,
     * joined with '|' separators and wrapped at 107 pixels.
     */
    private void enterAbout() {
        if (state != 20) {
            if (loadQueue == null) {
                queueLoad(GameConstants.INFO_SCREEN_LOAD);
            } else {
                continueLoading();
            }
        }
        if (loadStep >= loadTotal || state == 20) {
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            aboutPage = 0;
            font.spacing = 1;
            aboutLines = font.splitLines(0, midlet.getAppProperty("MIDlet-Name").toUpperCase() + "|V"
                    + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "|" + strings[560], 107, 16);
            font.resetSpacing();
            entering = false;
            redraw = true;
            loadQueue = null;
        }
    }

    /**
     * Paging works as in updateHelp, but back always returns to the main menu.
     */
    private void updateAbout() {
        if ((keys & 1) != 0) {
            if (aboutLines.length > 1) {
                aboutPage--;
                if (aboutPage < 0) {
                    aboutPage = 0;
                }
                redraw = true;
            }
        } else if ((keys & 4) != 0) {
            if (aboutLines.length > 1) {
                aboutPage++;
                if (aboutPage > aboutLines.length - 1) {
                    aboutPage = aboutLines.length - 1;
                }
                redraw = true;
            }
        } else if ((keys & 0x100) != 0) {
            nextState = 5;
        }
        clearKeys();
    }

    private void leaveAbout() {
        if (nextState != 20) {
            releaseImages(GameConstants.INFO_SCREEN_LOAD);
            Painter.flush();
        }
        leaving = false;
    }

    /**
     * Unless the prompt comes from the pause menu, strings are reloaded when none are loaded or
     * when coming from the language screen. The prompt then uses the language highlighted there
     * even if it was never confirmed.
     */
    private void enterExitConfirm() {
        if (previousState != 20) {
            if (strings == null || state == 1) {
                strings = TextLoader.load(GameConstants.STAGE_FILES[language], 0, 569);
            }
            headerSprite = 39;
            backgroundX = 0;
            backgroundY = 0;
            rightSoftKeyX = 124 - GameConstants.lengthDatas[0];
            rightSoftKeyY = 205;
            leftSoftKeyX = 0;
            leftSoftKeyY = 205;
            entering = false;
            redraw = true;
            loadQueue = null;
            return;
        }
        redraw = true;
        loadQueue = null;
        entering = false;
    }

    /**
     * Back returns to the screen that opened the prompt. Confirm quits, first saving unless the
     * prompt came from the language screen. From the pause menu, confirm ends the game instead of
     * quitting and goes to the demo upsell screen in demo builds, or to the main menu otherwise.
     */
    private void updateExitConfirm() {
        int target;
        if ((keys & 0x10) == 0 && (keys & 0x200) == 0) {
            if ((keys & 0x100) == 0) {
                return;
            }
            target = previousState;
        } else {
            if (previousState != 20) {
                if (previousState != 1) {
                    saveGame();
                }
                midlet.notifyDestroyed();
                return;
            }
            target = demoMode != 0 ? 22 : 5;
        }
        nextState = target;
    }

    /**
     * Ending a game from the pause prompt releases the engine and all its resources here.
     */
    private void leaveExitConfirm() {
        if (engine != null && (nextState == 5 || nextState == 22)) {
            releaseGame();
        }
        leaving = false;
    }

    /**
     * Splits the given help text into pages at a width of 107 pixels and shows the first page.
     */
    private void loadHelpText(int textId) {
        helpPage = 0;
        font.spacing = 1;
        helpLines = font.splitLines(0, strings[textId], 107, 12);
        font.resetSpacing();
    }

    /**
     * Copies ids into a new queue and restarts the count; a null array leaves the current queue
     * untouched. Nothing is loaded here, and loading is not set until continueLoading finds work
     * left.
     */
    private void queueLoad(int[] ids) {
        if (ids == null) {
            return;
        }
        loadQueue = null;
        loadQueue = new int[ids.length];
        loadStep = 0;
        loadTotal = loadQueue.length;
        for (int i = 0; i < loadQueue.length; i++) {
            loadQueue[i] = ids[i];
        }
    }

    private void continueLoading() {
        // Loads queued resources for at most 100 ms per call.
        long start = System.currentTimeMillis();
        // A step that throws leaves loadStep where it was, so the same id is tried again until the
        // slice ends and again on the next call.
        while (loadStep < loadTotal && System.currentTimeMillis() - start < 100L) {
            Painter.flush();
            try {
                // Ids 18, 24 and 102 to 112 are sprite sheets read from .bin resources into static
                // fields of Knight or Bomber; any other id is a PNG named by GFX_FILENAMES and
                // stored in the image table.
                switch (loadQueue[loadStep]) {
                    case 18:
                        Knight.cameraSheet = new SpriteSheet();
                        Knight.cameraSheet.load("/camera.bin");
                        loadStep++;
                        break;
                    case 24:
                        Knight.explosionSheet = new SpriteSheet();
                        Knight.explosionSheet.load("/explosion.bin");
                        loadStep++;
                        break;
                    case 102:
                        Bomber.snakeSheet = new SpriteSheet();
                        Bomber.snakeSheet.load("/snake.bin");
                        loadStep++;
                        break;
                    case 103:
                        Knight.guardSheet = new SpriteSheet();
                        Knight.guardSheet.load("/guard.bin");
                        loadStep++;
                        break;
                    case 104:
                        Knight.sukiyakiSheet = new SpriteSheet();
                        Knight.sukiyakiSheet.load("/sukiyaki.bin");
                        loadStep++;
                        break;
                    case 105:
                        Knight.rishikiSheet = new SpriteSheet();
                        Knight.rishikiSheet.load("/rishiki.bin");
                        loadStep++;
                        break;
                    case 106:
                        Knight.vinceSheet = new SpriteSheet();
                        Knight.vinceSheet.load("/Vince.bin");
                        loadStep++;
                        break;
                    case 107:
                        Knight.flamethrowerGuardSheet = new SpriteSheet();
                        Knight.flamethrowerGuardSheet.load("/guardflamethrower.bin");
                        loadStep++;
                        break;
                    case 108:
                        Knight.gunCypherSheet = new SpriteSheet();
                        Knight.gunCypherSheet.load("/guncypher.bin");
                        loadStep++;
                        break;
                    case 109:
                        Knight.metalGearSheet = new SpriteSheet();
                        Knight.metalGearSheet.load("/MetalGear.bin");
                        loadStep++;
                        break;
                    case 110:
                        Knight.ocelotSheet = new SpriteSheet();
                        Knight.ocelotSheet.load("/ocelot.bin");
                        loadStep++;
                        break;
                    case 111:
                        Knight.liquidSheet = new SpriteSheet();
                        Knight.liquidSheet.load("/snakeLiquid.bin");
                        loadStep++;
                        break;
                    case 112:
                        Knight.venusSheet = new SpriteSheet();
                        Knight.venusSheet.load("/venus.bin");
                        loadStep++;
                        break;
                    default:
                        // An image already in the table is reused without reading it again, and
                        // the step advances only once the slot holds an image.
                        if (sprites[loadQueue[loadStep]] == null) {
                            sprites[loadQueue[loadStep]] = Image.createImage("/"
                                    + GameConstants.GFX_FILENAMES[loadQueue[loadStep]] + ".png");
                        }
                        if (sprites[loadQueue[loadStep]] != null) {
                            spriteWidths[loadQueue[loadStep]] = sprites[loadQueue[loadStep]].getWidth();
                            spriteHeights[loadQueue[loadStep]] = sprites[loadQueue[loadStep]].getHeight();
                            loadStep++;
                        }
                        break;
                }
            } catch (Exception e) {
                System.out.println("Error step = " + loadStep + " e = " + e);
            }
        }
        // Work left over sets loading, so paint shows the bar; a queue finished within one slice
        // never sets it.
        if (loadStep < loadTotal) {
            loading = true;
            return;
        }
        loadQueue = null;
    }

    /**
     * Calls unload on the sheet field that matches a sheet id when that field is set; the field
     * keeps its reference. Id 24, or any other id without a branch, returns without effect.
     */
    private static void releaseSpriteSheet(int id) {
        SpriteSheet sheet;
        if (id == 102) {
            if (Bomber.snakeSheet == null) {
                return;
            }
            sheet = Bomber.snakeSheet;
        } else if (id == 103) {
            if (Knight.guardSheet == null) {
                return;
            }
            sheet = Knight.guardSheet;
        } else if (id == 105) {
            if (Knight.rishikiSheet == null) {
                return;
            }
            sheet = Knight.rishikiSheet;
        } else if (id == 104) {
            if (Knight.sukiyakiSheet == null) {
                return;
            }
            sheet = Knight.sukiyakiSheet;
        } else if (id == 107) {
            if (Knight.flamethrowerGuardSheet == null) {
                return;
            }
            sheet = Knight.flamethrowerGuardSheet;
        } else if (id == 109) {
            if (Knight.metalGearSheet == null) {
                return;
            }
            sheet = Knight.metalGearSheet;
        } else if (id == 18) {
            if (Knight.cameraSheet == null) {
                return;
            }
            sheet = Knight.cameraSheet;
        } else if (id == 108) {
            if (Knight.gunCypherSheet == null) {
                return;
            }
            sheet = Knight.gunCypherSheet;
        } else if (id == 106) {
            if (Knight.vinceSheet == null) {
                return;
            }
            sheet = Knight.vinceSheet;
        } else if (id == 110) {
            if (Knight.ocelotSheet == null) {
                return;
            }
            sheet = Knight.ocelotSheet;
        } else if (id == 111) {
            if (Knight.liquidSheet == null) {
                return;
            }
            sheet = Knight.liquidSheet;
        } else {
            if (id != 112 || Knight.venusSheet == null) {
                return;
            }
            sheet = Knight.venusSheet;
        }
        sheet.unload();
    }

    /**
     * Sets the key's bit in keys; a press that dismisses the press-any-key overlay is consumed and
     * sets nothing.
     */
    public final void keyPressed(int keyCode) {
        if (waitingForKey) {
            waitingForKey = false;
            return;
        }
        keys |= mapKey(keyCode);
    }

    /**
     * Clears the key's bit; a release that dismisses the press-any-key overlay is consumed.
     */
    public final void keyReleased(int keyCode) {
        if (waitingForKey) {
            waitingForKey = false;
            return;
        }
        keys &= ~mapKey(keyCode);
    }

    /**
     * Zeroes every bit, so a key still held is not seen again until it is pressed anew.
     */
    public static void clearKeys() {
        keys = 0;
    }

    // Maps a key code to the internal key bit mask.
    private int mapKey(int keyCode) {
        // Codes 48 to 57 are the MIDP digit keys 0 to 9, and 35 and 42 are # and *. Digits 2, 4,
        // 6, 8 and 5 share their bits with up, left, right, down and fire. Codes -6 and -7 give
        // 0x100 and 0x200. Any other code falls back to getGameAction, and an unmapped key gives
        // 0.
        switch (keyCode) {
            case -7:
                return 512;
            case -6:
                return 256;
            case 35:
                return 64;
            case 42:
                return 128;
            case 48:
                return 32;
            case 49:
                return 1024;
            case 50:
                return 1;
            case 51:
                return 2048;
            case 52:
                return 2;
            case 53:
                return 16;
            case 54:
                return 8;
            case 55:
                return 4096;
            case 56:
                return 4;
            case 57:
                return 8192;
            default:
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

    /**
     * Opens the store without creating it. A missing store throws a RecordStoreException subclass,
     * which counts as having no save.
     */
    private static final boolean hasSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("MGA2_DATA", false);
            boolean hasRecords = store.getNumRecords() != 0;
            store.closeRecordStore();
            return hasRecords;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Returns record 1, the first record added to a new store, or null when the store is empty or
     * cannot be opened.
     */
    private static final byte[] readSaveData() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("MGA2_DATA", false);
            data = store.getNumRecords() != 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return data;
    }

    /**
     * Keeps the save in a single record: record 1 is overwritten when present and added otherwise.
     * Record-store failures are ignored without notice.
     */
    private static final void writeSaveData(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("MGA2_DATA", true);
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reads the save in the order saveGame wrote it. parts is a bit mask choosing which sections
     * to apply: 1 settings, 2 progress, 4 record lists and 8 deck. Sections 1 and 2 are read and
     * discarded when their bit is clear, so later sections stay aligned; loadGame(15) applies all
     * four.
     */
    public static final void loadGame(int parts) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(readSaveData());
            DataInputStream in = new DataInputStream(bytes);
            if ((parts & 1) != 0) {
                language = in.readInt();
                speedSetting = in.readInt();
                extraFlagA = in.readBoolean();
                extraFlagB = in.readBoolean();
                extraFlagC = in.readBoolean();
            } else {
                in.readInt();
                in.readInt();
                in.readBoolean();
                in.readBoolean();
                in.readBoolean();
            }
            if ((parts & 2) != 0) {
                hasPowerup = in.readBoolean();
                ownedCount = in.readInt();
                kitCount = in.readInt();
                kitTotal = in.readInt();
                difficulty = in.readInt();
                unlockedStage = in.readInt();
                extraSaveValue = in.readInt();
            } else {
                in.readBoolean();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
            }
            if ((parts & 4) != 0) {
                // Each list's count replaces element 0, and its values are appended after whatever
                // elements the list already holds.
                for (int i = 0; i < records.length; i++) {
                    int count = in.readInt();
                    records[i].setElementAt(new Integer(count), 0);
                    if (count > 0) {
                        for (int k = 0; k < count; k++) {
                            records[i].addElement(new Integer(in.readInt()));
                        }
                    }
                }
            }
            if ((parts & 8) != 0) {
                // The deck section holds the deck size and the number of item entries, then id,
                // count and limit per entry. An entry 3, 2, 5 adds item 3 to the deck twice and
                // sets its count to 2 and its limit to 5.
                deck = new SlotDeck(in.readInt(), false);
                deck.clear();
                int itemTypes = in.readInt();
                for (int i = 0; i < itemTypes; i++) {
                    int itemId = in.readInt();
                    ItemTable.items[itemId].clear();
                    int itemCount = in.readInt();
                    for (int k = 0; k < itemCount; k++) {
                        deck.addItem(itemId);
                    }
                    ItemTable.items[itemId].count = itemCount;
                    ItemTable.items[itemId].limit = in.readInt();
                }
            }
            in.close();
            bytes.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes settings, progress, the twelve record lists and the owned items into one byte array
     * and stores it with writeSaveData. The field order must match loadGame exactly, and deck must
     * be set.
     */
    public static final void saveGame() {
        try {
            int ownedTypes = 0;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeInt(speedSetting);
            out.writeBoolean(extraFlagA);
            out.writeBoolean(extraFlagB);
            out.writeBoolean(extraFlagC);
            out.writeBoolean(hasPowerup);
            out.writeInt(ownedCount);
            out.writeInt(kitCount);
            out.writeInt(kitTotal);
            out.writeInt(difficulty);
            out.writeInt(unlockedStage);
            out.writeInt(extraSaveValue);
            // Each list is written as its count followed by elements 1 to count, so a list with
            // count 2 and values a and b writes 2, a, b. A null list is written as count 0, which
            // loadGame reads back as empty.
            for (int i = 0; i < records.length; i++) {
                if (records[i] != null) {
                    out.writeInt(((Integer) records[i].firstElement()).intValue());
                    if (((Integer) records[i].firstElement()).intValue() > 0) {
                        for (int k = 1; k <= ((Integer) records[i].firstElement()).intValue(); k++) {
                            out.writeInt(((Integer) records[i].elementAt(k)).intValue());
                        }
                    }
                } else {
                    out.writeInt(0);
                }
            }
            // Owned items are counted first because loadGame needs the entry count before reading
            // the entries.
            for (int i = 0; i < ItemTable.items.length; i++) {
                if (ItemTable.items[i].owned) {
                    ownedTypes++;
                }
            }
            out.writeInt(deck.maxSize);
            out.writeInt(ownedTypes);
            for (int i = 0; i < ItemTable.items.length; i++) {
                if (ItemTable.items[i].owned) {
                    out.writeInt(i);
                    out.writeInt(ItemTable.items[i].count);
                    out.writeInt(ItemTable.items[i].limit);
                }
            }
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            writeSaveData(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
