/*
 * Drives every screen of the game from one canvas. run() is a game-thread loop that, roughly every
 * 50 ms, first moves between screen states, then lets the current state read input, then repaints
 * synchronously. A transition has two halves. An exit switch on currentState frees that screen's
 * assets and clears stateChanged. An entry switch on nextState queues assets and calls
 * loadNextAsset once per frame until loadedCount reaches loadTotal; only when busy and
 * stateChanged are both false does currentState become nextState. Input arrives as bits in
 * keyBits, from keyPressed/keyReleased and from touch hotspots kept in a SpriteManager. Menus are
 * parallel arrays of item ids and string ids into strings, shared by the drawing code and
 * handleMenuInput/handleListInput. Settings, progress and the deck go to a record store through
 * saveGame and come back through loadGame in the same field order, and gameplay is handed to a
 * GameBoard session in state 18.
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

/**
 * Its public static fields are the state shared with other classes. pointerPressed writes the
 * selection through SpriteManager.game, drawMenuList removes hotspots through
 * GameMidlet.midletCanvas, and LayoutConstants2 supplies the defaultRect and altRect hotspot
 * arrays registered on most screens.
 */
public final class GameCanvas extends Canvas implements Constants, Runnable,
        LayoutConstants2 {

    /**
     * Created only by the GameMidlet constructor, so randomInRange depends on that constructor
     * having run first.
     */
    private static Random random;
    /**
     * Set by the constructor and used for application properties, platformRequest and
     * notifyDestroyed from both instance and static code.
     */
    public static GameMidlet midlet;
    /**
     * Indexed by asset id from Constants.IMAGE_RESSOURCE_NAME. A null slot means the image is not
     * loaded: loadNextAsset checks for null before loading, and releaseImages writes null back so
     * the image can be collected.
     */
    public static Image[] images = null;
    /**
     * Pixels of the picture shown in landscape. Element 0 holds the width and element 1 the
     * height, and the ARGB pixels follow from element 2, so a 100 by 50 picture takes 5002 ints.
     */
    private static int[] splashPixels;
    /**
     * Image id drawn centered in the 62-pixel header band by drawOverlay. Menu entry steps set it
     * to 39, and the exits that lead into gameplay set it back to 0.
     */
    private static int overlayImageIndex = 0;
    /**
     * Filled by loadNextAsset from each loaded image so layout code can read sizes without
     * touching the Image; slots never loaded stay 0, as do their heights.
     */
    public static int[] imageWidths = null;
    public static int[] imageHeights = null;
    /**
     * Ids of the rows of the current list. handleMenuInput and handleListInput switch on these
     * ids, not on row positions, to decide what a selection does.
     */
    private static int[] menuIds = null;
    /**
     * Ids of the open sub menu; null while none is open. drawMenuList and the options painter draw
     * it next to the selected root row.
     */
    private static int[] subMenuIds = null;
    /**
     * Index into strings for each row of menuIds, built as a base plus (id minus the first id), so
     * the two arrays must always be replaced together.
     */
    private static int[] menuLabelIds = null;
    /**
     * Label ids for subMenuIds, built the same way by setMenuItems.
     */
    private static int[] subMenuLabelIds = null;
    /**
     * Keeps the Graphics object passed to the first paint call.
     */
    private static Graphics graphics = null;
    /**
     * Built once around the first Graphics that paint receives; every drawing call in this class
     * and the screens it calls goes through it.
     */
    private static GraphicsWrapper gfx = null;
    /**
     * Time the current frame began; the end of run's loop sleeps out whatever remains of 50 ms
     * from it.
     */
    private long frameStartTime = 0;
    /**
     * When paint sees more than 2000 ms since this time, it runs hideNotify then showNotify as if
     * a suspension had been missed.
     */
    private static long lastPaintTime;
    /**
     * The run loop continues while this is true.
     */
    private boolean running = true;
    /**
     * True while the entry step for nextState (usually an asset load spread over frames) is still
     * running. While set, the exit handler is not run again and currentState does not advance.
     */
    private boolean busy = false;
    /**
     * Set just before the exit handler of currentState runs. Each handler clears it, and the entry
     * step for nextState only starts once it is false.
     */
    private boolean stateChanged = false;
    /**
     * The state that was current before currentState. It is updated only when a transition
     * commits, so during an entry step it still names the state before the one being left.
     */
    private int previousState = 0;
    /**
     * Starts at 0, a value no update case handles, so the first frame always performs a
     * transition.
     */
    private int currentState = 0;
    /**
     * Other code requests a screen change by writing this. Its starting value 1, against
     * currentState 0, makes the first frame enter the language screen.
     */
    public static int nextState = 1;
    /**
     * Set by loadNextAsset when its time slice ends with entries still queued. paint then draws
     * the progress bar instead of the screen, and endLoad clears it once everything is counted.
     */
    private boolean loading = false;
    /**
     * Number of queue entries finished; compared with loadTotal by every loading entry step and by
     * the progress bar.
     */
    private int loadedCount = 0;
    private int loadTotal = 0;
    /**
     * Asset ids still to load for the current entry step. null means no load is under way, which
     * is how an entry case tells its first pass (queue the list) from later passes (continue
     * loading).
     */
    private int[] loadQueue = null;
    /**
     * Asks paint to redraw the whole screen. Animated states set it again after drawing, so they
     * are redrawn every frame.
     */
    private static boolean needsRedraw = false;
    /**
     * Asks paint to redraw the parts that follow the cursor; the input handlers set it whenever
     * the selection moves.
     */
    private static boolean needsOverlayRedraw = false;
    /**
     * Top-left of the centered splash logo, recomputed each frame as half the screen size minus
     * half the image size.
     */
    private int overlayX;
    private int overlayY;
    /**
     * Clock for the splash (state 3) and intro (state 4). startTime is 0 until the first update
     * frame of the state, and elapsed time is nowTime minus startTime.
     */
    private long startTime = 0;
    private long nowTime = 0;
    /**
     * Length of the last suspension. showNotify adds it to startTime in state 3 so that time spent
     * paused does not count toward the splash.
     */
    private long pausedDuration = 0;
    /**
     * Set by hideNotify when the canvas is hidden; showNotify measures the pause from it.
     */
    private long pauseStart = 0;
    /**
     * Intro animation step sizes. The header drops by bgScrollSpeed per frame, the softkey bar
     * rises by bgScrollStep, and image 98 slides left by bgScrollStepX, one third of its width.
     */
    private int bgScrollSpeed;
    private int bgScrollStep;
    private int bgScrollStepX;
    /**
     * Position of the sliding intro image; bgX starts off the right edge at 240 and bgY keeps its
     * bottom at y 348.
     */
    private int bgX;
    private int bgY;
    /**
     * Vertical offset of the header band; -62 hides it fully above the screen, 0 shows it in
     * place.
     */
    private int bgOffsetY;
    /**
     * While true, image 99 is drawn instead of image 98 once the slide-in is finished; the intro
     * update clears it after 500 ms.
     */
    private boolean useAltBackground = true;
    /**
     * Splash logo phase: 1 shows image 37 and 2 shows image 38. paint moves from 1 to 2 after 2000
     * ms, and the update loop leaves state 3 only in phase 2.
     */
    private int phase = 1;
    private int offsetX;
    private int offsetY;
    /**
     * Softkey panel positions. panelX and panelY place the right-hand panel and panelOffsetY is
     * the row of the left-hand panel; most screens put the right panel's right edge at x 168 and
     * both rows at y 316.
     */
    private int panelX;
    private int panelY;
    private int panelOffsetX;
    private int panelOffsetY;
    /**
     * Top-left corner of the menu list. The main menu uses (24, 71), the level list moves it down
     * to y 121 and the options screen uses (0, 15).
     */
    private int menuX = 24;
    private int menuY = 71;
    /**
     * Non-zero means rows get outlines drawn over their fills.
     */
    private int showBorders = 1;
    /**
     * Cursor row in menuIds. Public so that touch handling can set it directly through
     * SpriteManager.game.
     */
    public int selectedIndex = 0;
    /**
     * Cursor row in subMenuIds, handled the same way.
     */
    public int subSelectedIndex = 0;
    /**
     * Which list is active. -1 means none, 0 the main menu root, 8 the options root, 10 to 14 an
     * options sub menu, and 24 the pause menu root; other values are the id whose sub menu is
     * open. drawHud picks softkey labels by 0 versus anything else.
     */
    private int menuMode = -1;
    /**
     * True while a sub menu is open; the root list then ignores keys and taps on its rows.
     */
    private boolean subMenuOpen = false;
    /**
     * First row drawn by drawMenuList when a list has more rows than fit on screen.
     */
    private int scrollOffset = 0;
    /**
     * The running level. It is set when the gameplay entry finishes loading and cleared by
     * unloadResources.
     */
    public static GameBoard session;
    /**
     * Bitmask of held keys built by mapKeyToBit: 1 up, 2 left, 4 down, 8 right, 16 fire, 256 for
     * key -6 and 512 for key -7, plus bits for other digits. Across the screens 256 acts as back
     * and 512 or 16 as select. Update code clears the mask after acting, so a held key acts once.
     */
    public static int keyBits;
    /**
     * Written by hideNotify and showNotify on the system's thread and read by the run loop, hence
     * volatile. While true the loop does no updates and paint draws nothing.
     */
    private volatile boolean paused = false;
    /**
     * Bitmap font renderer holding the pages loaded in loadAssets. Screens change its spacing and
     * must call resetSpacing afterwards, since the setting is shared.
     */
    public static FontRenderer textRenderer;
    /**
     * Plays on channel 1 for music and channel 0 for effects; the static stopChannel(1) is how
     * every path stops music.
     */
    public static SoundPlayer soundPlayer;
    /**
     * Text table of the current language, loaded by CardDeck.loadStrings from
     * LANG_BINS[selectedOption]. Screens index it by fixed ids, so it must be loaded before any
     * screen after the first two is drawn.
     */
    public static String[] strings;
    /**
     * Language index into LANG_BINS and the STR_SPLASH_* arrays; it is also the first int of the
     * saved record.
     */
    public static int selectedOption = 0;
    /**
     * Sound prompt row on state 2: 0 turns music on with effects off, 1 leaves both off.
     */
    public int dialogChoice = 1;
    /**
     * Deck of item indices, built by loadStageScreen or loadGame. Its capacity is written to the
     * save record.
     */
    public static CardDeck shuffleBag;
    /**
     * Saved and restored with the record; no other code here changes it.
     */
    public static int playCount = 0;
    /**
     * Created when the deck editor entry finishes and dropped by closeDeckEditor. The shop and
     * code entry screens below follow the same pattern with their own states.
     */
    public UnitScreen deckEditorScreen;
    public ShopScreen cardShopScreen;
    private CodeEntryScreen passwordScreen;
    /**
     * Range 1 to 3. The options sub menu sets it to the row index plus one, and the pause menu
     * cycles through the values.
     */
    public static int difficultyLevel = 1;
    /**
     * Four entries reset to 10 by resetCooldowns, which also sets cooldownsReady.
     */
    public static int[] cooldowns = {10, 10, 10, 10};
    /**
     * Three slots holding -1.
     */
    public static int[] equippedItems = {-1, -1, -1};
    public static boolean cooldownsReady = true;
    public static boolean hintsEnabled = true;
    public static boolean unlockFlag = true;
    public static boolean cheatFlag = true;
    /**
     * Twelve lists whose element 0 is an Integer count of the ints that follow. loadAssets seeds
     * each with a 0 count, and saveGame and loadGame use that count to know how many ints to write
     * or read.
     */
    public static Vector[] itemLists = new Vector[12];
    /**
     * Saved and restored with the other progress fields; demo start without upsell resets it to 1.
     */
    public static int stageLevel = 1;
    /**
     * Decides which quick-play sub menu the main menu opens.
     */
    public static boolean bonusUnlocked = false;
    /**
     * Row counts for the level list in listMode 3, 1 and 2 respectively; a count of 0 makes that
     * list empty.
     */
    public static int weaponCount = 0;
    public static int gunCount = 0;
    public static int knifeCount = 0;
    /**
     * Cleared when state 6 is left.
     */
    public static boolean pendingSave = false;
    /**
     * Text shown on state 6, wrapped into nameLines on entry and cleared again on exit.
     */
    public static String playerName = "";
    private String[] nameLines;
    /**
     * Line of nameLines currently shown; the update loop keeps it within the array.
     */
    private int nameLineIndex = 0;
    /**
     * False while drawDialog shows strings[567] in place of the main menu. Choosing menu id 19
     * while progress exists clears it; a second choice or the back key sets it again.
     */
    private boolean confirmed = true;
    /**
     * False while drawDialog shows strings[568]. Choosing menu id 2 or 4 outside upsell value 1
     * and demo mode 1 clears it, and a second choice of the same id opens the store URL.
     */
    private boolean trialActive = true;
    /**
     * Read by vibrate and drawn as the vibration setting; part of no saved record.
     */
    public static boolean vibrationOn = true;
    /**
     * What state 7 lists and how a game starts. 0 is story levels up to unlockedLevel, 1
     * LEVELS_SNEAK, 2 LEVELS_KILL, 3 weapon entries, and 4 a random level. loadPauseScreen and
     * unloadResources map mode 3 to level image sets 10 or 17.
     */
    private int listMode = 0;
    /**
     * Lines of a help string wrapped by wrapLevelNames; state 9 shows one line at a time, with
     * levelIndex as the current one.
     */
    private String[] levelNames;
    private int levelIndex = 0;
    /**
     * Which of two help texts state 9 shows: the title is strings[537 + confirmIndex] and the body
     * strings[539 + confirmIndex]. Left and right toggle it between 0 and 1.
     */
    private int confirmIndex = 0;
    private int infoIndex = 0;
    /**
     * Lines of the about text built on entering state 10 and scrolled with infoIndex.
     */
    private String[] infoLines;
    /**
     * Label ids for story-mode level rows: the first six rows use 492 and the rest 493, and
     * withLevelNumber numbers the two groups separately. The eighteen entries limit the story list
     * to unlockedLevel 17.
     */
    private static int[] menuCodesLevel = {
        492, 492, 492, 492, 492, 492, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493, 493
    };
    /**
     * Label id for each row of the listMode 1 list; its seven entries bound gunCount.
     */
    private static int[] menuCodesGun = {
        493, 493, 493, 493, 493, 493, 493
    };
    /**
     * Label id for each row of the listMode 2 list; its eight entries bound knifeCount.
     */
    private static int[] menuCodesKnife = {
        493, 493, 493, 493, 493, 493, 493, 493
    };
    /**
     * This is the level or entry chosen to play. It is compared with GameBoard.currentLevel to
     * detect a level change during play.
     */
    private int selectedSlot = 0;
    /**
     * Highest unlocked story level. The level list shows unlockedLevel + 1 rows, and menu ids 20
     * and 3 start play at this level.
     */
    public static int unlockedLevel = 0;
    /**
     * From the ms-upSell application property, kept only when ms-upSellUrl is also present; a
     * non-zero value switches the main menu to its get-more variant.
     */
    public static int upsellValue = 0;
    /**
     * Store address opened by menu id 4 and shown on the upsell info screen.
     */
    private String upsellUrl = "";
    /**
     * From ms-demoMode, kept only when ms-demoUrl is also present. 0 is the full game, and 2 lets
     * the demo exit screen open demoUrl.
     */
    public static int demoMode = 0;
    /**
     * Address opened by menu id 2 and by the demo exit screen, and shown on the demo info screens.
     */
    public static String demoUrl = "";
    /**
     * Set just before platformRequest. When the app comes back with trialActive false, showNotify
     * closes it.
     */
    public static boolean exitingToStore = false;
    /**
     * Hides the left softkey panel. It is set on the sound prompt when a save exists (back is not
     * offered there), on state 6, and while the deck editor awaits a result.
     */
    private boolean hudHidden = false;
    /**
     * Touch feedback. A tapped row blinks for blinkTimer frames, and when the count runs out the
     * drawing code calls keyPressed(-7), so the update loop handles the tap like the select key.
     */
    public boolean blinking = false;
    public int blinkTimer = 0;
    /**
     * Cleared by clearButtons.
     */
    public boolean touchPending = false;
    /**
     * Touch hotspots. They are cleared on every transition and added again by entry steps, paint
     * and drawHud.
     */
    SpriteManager buttons;

    /**
     * Leaves random, midlet and buttons unset; the working constructor is the one taking the
     * GameMidlet.
     */
    public GameCanvas() {
    }

    /**
     * Stores the midlet statically, creates the random generator, and creates the hotspot manager
     * bound to this canvas.
     */
    public GameCanvas(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        random = new Random();
        setFullScreenMode(true);
        buttons = new SpriteManager(this);
    }

    /**
     * Prepares everything the first frame reads: the landscape picture, font pages, sound player,
     * item lists and application properties. It then either restores a saved game or builds the
     * starting deck. run and paint read these statics, so this must complete before they are used.
     */
    public final void loadAssets() {
        try {
            Image splash = Image.createImage("/closeSlide.png");
            if (splash != null) {
                int w = splash.getWidth();
                int h = splash.getHeight();
                // Two extra ints in front of the pixels hold the width and height.
                splashPixels = new int[w * h + 2];
                splashPixels[0] = w;
                splashPixels[1] = h;
                // Offset 2 with scan length w stores the rows back to back after the two header
                // values.
                splash.getRGB(splashPixels, 2, w, 0, 0, w, h);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // Slots 0 to 100 hold images from IMAGE_RESSOURCE_NAME. Queue ids 102 to 112, 18 and 24
        // load SpriteSheet data in loadNextAsset() instead.
        images = new Image[101];
        imageWidths = new int[101];
        imageHeights = new int[101];
        for (int index = 0; index < 101; index++) {
            images[index] = null;
            imageWidths[index] = 0;
            imageHeights[index] = 0;
        }
        // Font pages are loaded into numbered slots. Drawing code passes these numbers (for
        // example 4, 5 and 7) as the first argument of drawText and getLineHeight.
        textRenderer = new FontRenderer(240, 15);
        textRenderer.loadPage(0, Constants.IMAGE_RESOURCES_FONT_NAME[0], Constants.FONT_MENU1_WITH_NON_CAPITALS, 12);
        textRenderer.loadPage(1, Constants.IMAGE_RESOURCES_FONT_NAME[1], Constants.FONT_MENU1_BLACK, 8);
        textRenderer.loadPage(2, Constants.IMAGE_RESOURCES_FONT_NAME[2], Constants.FONT_MENU1_BLACK, 8);
        textRenderer.loadPage(4, Constants.IMAGE_RESOURCES_FONT_NAME[4], Constants.FONT_MENU1_WHITE_SHOP_FONT, 10);
        textRenderer.loadPage(5, Constants.IMAGE_RESOURCES_FONT_NAME[5], Constants.FONT_MENU1_WHITE_SHOP_FONT, 10);
        textRenderer.loadPage(6, Constants.IMAGE_RESOURCES_FONT_NAME[6], Constants.FONT_MENU1_WHITE_SHOP_FONT, 10);
        textRenderer.loadPage(7, Constants.IMAGE_RESOURCES_FONT_NAME[7], Constants.FONT_MENU1_WHITE_LARGE_BORDER, 11);
        textRenderer.loadPage(8, Constants.IMAGE_RESOURCES_FONT_NAME[8], Constants.FONT_DIGITS_WIDTHS, 14);
        textRenderer.loadPage(9, Constants.IMAGE_RESOURCES_FONT_NAME[9], Constants.FONT_DIGITS_WIDTHS, 14);
        textRenderer.loadPage(10, Constants.IMAGE_RESOURCES_FONT_NAME[10], Constants.FONT_MENU1_BLACK, 8);
        textRenderer.loadPage(11, Constants.IMAGE_RESOURCES_FONT_NAME[11], Constants.FONT_DECK_EDITOR_BLACK_WIDTHS, 10);
        textRenderer.loadPage(12, Constants.IMAGE_RESOURCES_FONT_NAME[12], Constants.FONT_DECK_EDITOR_BLACK_WIDTHS, 10);
        textRenderer.loadPage(13, Constants.IMAGE_RESOURCES_FONT_NAME[13], Constants.FONT_DIGITS_SMALL_WIDTHS, 7);
        textRenderer.loadPage(14, Constants.IMAGE_RESOURCES_FONT_NAME[14], Constants.FONT_DIGITS_SMALL_WIDTHS, 7);
        textRenderer.spaceChar = ';';
        soundPlayer = new SoundPlayer("audio/midi");
        // Each list starts with a count of 0 in element 0, which loadGame replaces in place with
        // setElementAt.
        for (int index = 0; index < itemLists.length; index++) {
            itemLists[index] = new Vector();
            itemLists[index].addElement(new Integer(0));
        }
        // The value counts only when its URL is also present. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which nothing here catches.
        String upsell = midlet.getAppProperty("ms-upSell");
        if (upsell != null) {
            upsellUrl = midlet.getAppProperty("ms-upSellUrl");
            if (upsellUrl != null) {
                upsellValue = Integer.parseInt(upsell);
            } else {
                upsellValue = 0;
            }
        } else {
            upsellValue = 0;
        }
        // Same pairing rule as above, for demo mode and its URL.
        String demo = midlet.getAppProperty("ms-demoMode");
        if (demo != null) {
            demoUrl = midlet.getAppProperty("ms-demoUrl");
            if (demoUrl != null) {
                demoMode = Integer.parseInt(demo);
            } else {
                demoMode = 0;
            }
        } else {
            demoMode = 0;
        }
        // A demo without upsell starts from zero progress. If a save exists, loadGame below
        // overwrites these fields.
        if (demoMode != 0 && upsellValue == 0) {
            unlockedLevel = 0;
            stageLevel = 1;
            bonusUnlocked = false;
            weaponCount = 0;
            gunCount = 0;
            knifeCount = 0;
        }
        // With a save, every item is reset so loadGame's unlock and count calls start from reset
        // items. The language table is loaded, the record is read, and the run loop starts at the
        // language screen.
        if (hasSaveRecord()) {
            for (int index = 0; index < ItemDatabase.items.length; index++) {
                ItemDatabase.items[index].reset();
            }
            strings = CardDeck.loadStrings(Constants.LANG_BINS[selectedOption], 0, 569);
            loadGame(15);
            nextState = 1;
            return;
        }
        // Without a save, a starting deck of 30 items is built from the item database.
        loadStageScreen();
    }

    /**
     * Only vibrates while vibrationOn is set; the display vibrates for 200 ms.
     */
    public static void vibrate(int ms) {
        if (vibrationOn) {
            GameMidlet.midletDisplay.vibrate(200);
        }
    }

    public static void toggleVibration() {
        if (vibrationOn) {
            vibrationOn = false;
        } else {
            vibrationOn = true;
        }
    }

    /**
     * Sets all four cooldowns back to 10 and marks them ready.
     */
    public static void resetCooldowns() {
        for (int index = 0; index < 4; index++) {
            cooldowns[index] = 10;
        }
        cooldownsReady = true;
    }

    /**
     * Inclusive on both ends, because the modulus is max + 1 - min. For min 6 and max 7 the
     * remainder is 0 or 1, giving 6 or 7.
     */
    public static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max + 1 - min);
    }

    /**
     * Nulls each listed slot so its image can be garbage collected, then asks for a collection.
     * Every id must be below 101, the size of images.
     */
    private static void releaseImages(int[] indices) {
        for (int index = 0; index < indices.length; index++) {
            images[indices[index]] = null;
        }
        GraphicsWrapper.collectGarbage();
    }

    /**
     * Drops all four menu arrays. No list may be drawn until an entry step or setMenuItems builds
     * them again.
     */
    private static void clearMenuLists() {
        menuIds = null;
        subMenuIds = null;
        menuLabelIds = null;
        subMenuLabelIds = null;
        GraphicsWrapper.collectGarbage();
    }

    /**
     * Game thread. Each pass handles a pending transition, then the current state's update, then a
     * synchronous repaint, then sleeps to fill a 50 ms frame.
     */
    public final void run() {
        try {
            while (running) {
                if (paused) {
                    // Nothing updates while paused; the loop keeps polling until showNotify clears
                    // the flag.
                    continue;
                }
                frameStartTime = System.currentTimeMillis();
                // A transition may span many frames while assets load. busy keeps the exit handler
                // from running again on those later frames.
                if (nextState != currentState) {
                    if (!busy) {
                        stateChanged = true;
                        // Exit handlers for the state being left. Each frees what that screen
                        // loaded and clears stateChanged; several keep their assets when the
                        // target is the pause menu (20), which returns to the same screen.
                        switch (currentState) {
                            case 1:
                                resetStateFlags();
                                break;

                            case 2:
                                resetHudAndFlags();
                                break;

                            case 3:
                                startCountdown();
                                break;

                            case 4:
                                loadResultScreen();
                                break;

                            case 5:
                                resetCursor();
                                break;

                            case 6:
                                resetPlayerName();
                                break;

                            case 7:
                                resetMenuIndices();
                                break;

                            case 8:
                                stateChanged = false;
                                // Leaving the options screen always frees its images.
                                releaseImages(Constants.LOAD_STATE_OPTIONS);
                                GraphicsWrapper.collectGarbage();
                                break;

                            case 9:
                                // Help opened from the pause menu goes back there, and its images
                                // are kept for that path. The help entry likewise skips loading
                                // when it comes from state 20.
                                if (nextState != 20) {
                                    releaseImages(Constants.LOAD_STATE_HELP);
                                    GraphicsWrapper.collectGarbage();
                                }
                                stateChanged = false;
                                break;

                            case 10:
                                // Same rule as the help screen, for the about screen.
                                if (nextState != 20) {
                                    releaseImages(Constants.LOAD_STATE_HELP);
                                    GraphicsWrapper.collectGarbage();
                                }
                                stateChanged = false;
                                break;

                            case 11:
                            case 12:
                                // The upsell and demo info screens load nothing of their own, so
                                // their exit only collects garbage.
                                finishTransition();
                                break;

                            case 13:
                                resetToTitle();
                                break;

                            case 14:
                                closeCardShop();
                                break;

                            case 15:
                                closeDeckEditor();
                                break;

                            case 16:
                                closePassword();
                                break;

                            case 17:
                                // Quitting from the exit prompt to the main menu or the demo exit
                                // screen while a session exists ends that session and frees its
                                // assets.
                                if (session != null && (nextState == 5 || nextState == 22)) {
                                    unloadResources();
                                }
                                stateChanged = false;
                                break;

                            case 18:
                                // Leaving gameplay stops the music. Going to the pause menu keeps
                                // the session and its assets so play can resume; any other target
                                // unloads them, and the list cursor is reset for the next menu.
                                SoundPlayer.stopChannel(1);
                                if (nextState != 20 && nextState != 18) {
                                    unloadResources();
                                }
                                scrollOffset = 0;
                                subSelectedIndex = 0;
                                selectedIndex = 0;
                                stateChanged = false;
                                break;

                            case 19:
                                stateChanged = false;
                                break;

                            case 20:
                                // Resuming play from the pause menu restarts the level's music
                                // from LEVELS_MUSIC[selectedSlot], except while the session
                                // reports one of the listed states. The pause menu arrays are
                                // dropped because gameplay draws no list.
                                if (nextState == 18) {
                                    if (session.getCurrentState() != 27 && session.getCurrentState() != 2 && session.getCurrentState() != 15 && session.getCurrentState() != 4 && session.getCurrentState() != 3 && session.getCurrentState() != 18 && session.getCurrentState() != 25 && session.getCurrentState() != 0 && session.getCurrentState() != 17 && session.getCurrentState() != 26 && session.getCurrentState() != 29 && session.getCurrentState() != 1) {
                                        soundPlayer.play(1, Constants.LEVELS_MUSIC[selectedSlot], -1);
                                    }
                                    clearMenuLists();
                                }
                                stateChanged = false;
                                break;

                            default:
                                stateChanged = false;
                                break;
                        }
                        // Every screen registers its own hotspots during entry or paint, so the
                        // old screen's hotspots are dropped here.
                        clearButtons();
                    }
                    // Entry steps for nextState, run only after the exit handler has finished.
                    // busy stays true until a step completes; loading steps queue their list on
                    // the first pass and call loadNextAsset on later passes.
                    if (!stateChanged) {
                        busy = true;
                        switch (nextState) {
                            case 1:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_LANG);
                                } else {
                                    loadNextAsset();
                                }
                                // Queue finished: set the screen up once, clear busy so the
                                // transition commits, and drop the queue.
                                if (loadedCount >= loadTotal) {
                                    // The right softkey panel ends at x 168, and the added 3 puts
                                    // both panel rows at y 316.
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    busy = false;
                                    loading = false;
                                    needsRedraw = true;
                                    // The language screen needs text before any language is
                                    // chosen, so the first table is loaded when none exists yet.
                                    if (strings == null) {
                                        strings = CardDeck.loadStrings(Constants.LANG_BINS[0], 0, 569);
                                    }
                                    loadQueue = null;
                                }
                                break;

                            case 2:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_SOUND);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    busy = false;
                                    loading = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    // With a save, back from this prompt is not allowed (the
                                    // update loop ignores it), so the left panel is hidden.
                                    if (hasSaveRecord()) {
                                        hudHidden = true;
                                    } else {
                                        hudHidden = false;
                                    }
                                }
                                break;

                            case 3:
                                // The sound and language choices are written to the record on each
                                // pass of this entry, before the splash starts.
                                saveGame();
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_SPLASH);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    overlayX = 0;
                                    overlayY = 0;
                                    busy = false;
                                    loading = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    // Shared layout hotspots from LayoutConstants2, each an array
                                    // of x, y, width, height, press id and key.
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                }
                                break;

                            case 4:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_SPLASH_INTRO);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    // Intro layout. The header starts 62 px above the screen and
                                    // drops 20 px per frame, reaching 0 after four frames. Image
                                    // 98 starts off the right edge at x 240 and moves left a third
                                    // of its width per frame. The softkey bar starts at y 351 and
                                    // rises 8 px per frame until clamped at 316.
                                    startTime = 0;
                                    nowTime = 0;
                                    useAltBackground = true;
                                    bgOffsetY = -62;
                                    bgScrollSpeed = 20;
                                    bgScrollStep = 8;
                                    bgScrollStepX = imageWidths[98] / 3;
                                    bgX = 240;
                                    bgY = 348 - imageHeights[98];
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 348;
                                    panelOffsetX = 0;
                                    panelOffsetY = 348;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    // Menu music starts on channel 1.
                                    soundPlayer.play(1, 0, -1);
                                    busy = false;
                                    // menuMode 0 makes drawHud show the main-menu softkey labels
                                    // during the intro.
                                    menuMode = 0;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                }
                                break;

                            case 5:
                                // Main-menu images are loaded only when arriving from a state that
                                // did not already keep them. The listed states share those images,
                                // and their exits keep them unless gameplay follows. previousState
                                // 20 means the exit prompt came after the pause menu, so the
                                // images must be reloaded. When no load runs, the counters of the
                                // last finished load already satisfy loadedCount >= loadTotal.
                                if (currentState != 17 && currentState != 7 && currentState != 8 && currentState != 10 && currentState != 15 && currentState != 11 && currentState != 16 && currentState != 6 && currentState != 9 && currentState != 13 && currentState != 14 && currentState != 12 || previousState == 20) {
                                    if (loadQueue == null) {
                                        // The constant array is copied before it is queued.
                                        int[] queue = new int[Constants.LOAD_STATE_MAIN_MENU.length];
                                        for (int index = 0; index < Constants.LOAD_STATE_MAIN_MENU.length; index++) {
                                            queue[index] = Constants.LOAD_STATE_MAIN_MENU[index];
                                        }
                                        queueAssets(queue);
                                    } else {
                                        loadNextAsset();
                                    }
                                }
                                if (loadedCount >= loadTotal) {
                                    menuIds = null;
                                    menuLabelIds = null;
                                    overlayImageIndex = 39;
                                    offsetX = 0;
                                    offsetY = 0;
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    menuX = 24;
                                    menuY = 71;
                                    showBorders = 1;
                                    int index;
                                    // Three main menus: the get-more list when upsellValue is set,
                                    // else the demo list when demoMode is set, else the normal
                                    // list. Labels are a base plus the id's distance from the
                                    // first id; for ids 1, 2 and 5 with base 23 the labels are 23,
                                    // 24 and 27.
                                    if (upsellValue != 0) {
                                        menuIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length; index++) {
                                            menuIds[index] = Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE[index];
                                        }
                                        menuLabelIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length; index++) {
                                            menuLabelIds[index] = 23 + (menuIds[index] - menuIds[0]);
                                        }
                                    } else if (demoMode != 0) {
                                        menuIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length; index++) {
                                            menuIds[index] = Constants.MAIN_MENU_OPTIONS_MAIN_DEMO[index];
                                        }
                                        menuLabelIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length; index++) {
                                            menuLabelIds[index] = 24 + (menuIds[index] - menuIds[0]);
                                        }
                                    } else {
                                        menuIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN.length; index++) {
                                            menuIds[index] = Constants.MAIN_MENU_OPTIONS_MAIN[index];
                                        }
                                        menuLabelIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN.length; index++) {
                                            menuLabelIds[index] = 23 + (menuIds[index] - menuIds[0]);
                                        }
                                    }
                                    // The main menu opens with no sub menu and the cursor on the
                                    // first row.
                                    subMenuIds = null;
                                    subMenuLabelIds = null;
                                    subMenuOpen = false;
                                    menuMode = 0;
                                    subSelectedIndex = 0;
                                    selectedIndex = 0;
                                    busy = false;
                                    needsRedraw = true;
                                    soundPlayer.play(1, 0, -1);
                                    loadQueue = null;
                                    // Clears any confirmation left pending from an earlier visit.
                                    confirmed = true;
                                }
                                break;

                            // Screen showing playerName. The main-menu arrays are rebuilt as on
                            // state 5 because paint draws the main menu behind the name panel.
                            case 6:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_MAIN_MENU);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    menuIds = null;
                                    menuLabelIds = null;
                                    overlayImageIndex = 39;
                                    offsetX = 0;
                                    offsetY = 0;
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    menuX = 24;
                                    menuY = 71;
                                    showBorders = 1;
                                    int index;
                                    if (upsellValue != 0) {
                                        menuIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length; index++) {
                                            menuIds[index] = Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE[index];
                                        }
                                        menuLabelIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE.length; index++) {
                                            menuLabelIds[index] = 23 + (menuIds[index] - menuIds[0]);
                                        }
                                    } else if (demoMode != 0) {
                                        menuIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length; index++) {
                                            menuIds[index] = Constants.MAIN_MENU_OPTIONS_MAIN_DEMO[index];
                                        }
                                        menuLabelIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN_DEMO.length; index++) {
                                            menuLabelIds[index] = 25 + (menuIds[index] - menuIds[0]);
                                        }
                                    } else {
                                        menuIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN.length; index++) {
                                            menuIds[index] = Constants.MAIN_MENU_OPTIONS_MAIN[index];
                                        }
                                        menuLabelIds = new int[Constants.MAIN_MENU_OPTIONS_MAIN.length];
                                        for (index = 0; index < Constants.MAIN_MENU_OPTIONS_MAIN.length; index++) {
                                            menuLabelIds[index] = 23 + (menuIds[index] - menuIds[0]);
                                        }
                                    }
                                    subMenuOpen = false;
                                    menuMode = 0;
                                    selectedIndex = 0;
                                    scrollOffset = 0;
                                    nameLineIndex = 0;
                                    textRenderer.spacing = 1;
                                    // Spacing is set before wrapping and reset after, so the line
                                    // breaks match the spacing paint uses when drawing the lines.
                                    nameLines = textRenderer.splitLines(5, playerName.toUpperCase(), 220, 2);
                                    textRenderer.resetSpacing();
                                    busy = false;
                                    hudHidden = true;
                                    needsRedraw = true;
                                    soundPlayer.play(1, 0, -1);
                                    loadQueue = null;
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                }
                                break;

                            // No load is needed: state 7 reuses the main-menu images, and its rows
                            // come from the progress counters and listMode.
                            case 7:
                                overlayImageIndex = 39;
                                offsetX = 0;
                                offsetY = 0;
                                panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                panelY = 313;
                                panelOffsetX = 0;
                                panelOffsetY = 313;
                                panelOffsetY += 3;
                                panelY += 3;
                                menuX = 24;
                                menuY = 121;
                                showBorders = 1;
                                if (listMode == 3) {
                                    // Weapon list: ids run from 0 to weaponCount - 1, and labels
                                    // start at string 547.
                                    menuIds = new int[weaponCount];
                                    for (int index = 0; index < weaponCount; index++) {
                                        menuIds[index] = index + 0;
                                    }
                                    menuLabelIds = new int[weaponCount];
                                    for (int index = 0; index < weaponCount; index++) {
                                        menuLabelIds[index] = index + 547;
                                    }
                                } else if (listMode == 1) {
                                    menuIds = new int[gunCount];
                                    for (int index = 0; index < gunCount; index++) {
                                        menuIds[index] = Constants.LEVELS_SNEAK[index];
                                    }
                                    menuLabelIds = new int[gunCount];
                                    for (int index = 0; index < gunCount; index++) {
                                        menuLabelIds[index] = menuCodesGun[index];
                                    }
                                } else if (listMode == 2) {
                                    menuIds = new int[knifeCount];
                                    for (int index = 0; index < knifeCount; index++) {
                                        menuIds[index] = Constants.LEVELS_KILL[index];
                                    }
                                    menuLabelIds = new int[knifeCount];
                                    for (int index = 0; index < knifeCount; index++) {
                                        menuLabelIds[index] = menuCodesKnife[index];
                                    }
                                } else {
                                    // Story list: one row per unlocked level, with ids from
                                    // Constants.LEVELS and labels from menuCodesLevel.
                                    menuIds = new int[unlockedLevel + 1];
                                    for (int index = 0; index < unlockedLevel + 1; index++) {
                                        menuIds[index] = Constants.LEVELS[index];
                                    }
                                    menuLabelIds = new int[unlockedLevel + 1];
                                    for (int index = 0; index < unlockedLevel + 1; index++) {
                                        menuLabelIds[index] = menuCodesLevel[index];
                                    }
                                }
                                subMenuIds = null;
                                subMenuLabelIds = null;
                                subMenuOpen = false;
                                // menuMode -1 with no sub menu; selecting a row starts the game
                                // through handleMenuInput.
                                menuMode = -1;
                                scrollOffset = 0;
                                subSelectedIndex = 0;
                                selectedIndex = 0;
                                busy = false;
                                needsRedraw = true;
                                loadQueue = null;
                                addButtonFromCodes(LayoutConstants2.defaultRect);
                                addButtonFromCodes(LayoutConstants2.altRect);
                                break;

                            case 8:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_OPTIONS);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    overlayImageIndex = 39;
                                    offsetX = 0;
                                    offsetY = 0;
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    // The options list starts at (0, 15), just under the 12 px
                                    // title bar.
                                    menuX = 0;
                                    menuY = 15;
                                    showBorders = 1;
                                    menuIds = new int[Constants.MAIN_MENU_OPTIONS_OPTIONS.length];
                                    for (int index = 0; index < Constants.MAIN_MENU_OPTIONS_OPTIONS.length; index++) {
                                        menuIds[index] = Constants.MAIN_MENU_OPTIONS_OPTIONS[index];
                                    }
                                    menuLabelIds = new int[Constants.MAIN_MENU_OPTIONS_OPTIONS.length];
                                    for (int index = 0; index < Constants.MAIN_MENU_OPTIONS_OPTIONS.length; index++) {
                                        // Labels start at base 41; paint also reads a description
                                        // at strings[510 + id - 10] for the selected row.
                                        menuLabelIds[index] = 41 + (menuIds[index] - menuIds[0]);
                                    }
                                    subMenuIds = null;
                                    subMenuLabelIds = null;
                                    subMenuOpen = false;
                                    // menuMode 8 marks the options root, which handleListInput
                                    // tells apart from an open options sub menu.
                                    menuMode = 8;
                                    selectedIndex = 0;
                                    busy = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                }
                                break;

                            case 9:
                                confirmIndex = 0;
                                // Coming from the pause menu, the help images are not reloaded and
                                // the step finishes on the first pass.
                                if (currentState != 20) {
                                    if (loadQueue == null) {
                                        queueAssets(Constants.LOAD_STATE_HELP);
                                    } else {
                                        loadNextAsset();
                                    }
                                }
                                if (loadedCount >= loadTotal || currentState == 20) {
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    // Starts with the first help body, string 539, and its first
                                    // line.
                                    wrapLevelNames(539);
                                    busy = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                    // Four arrow hotspots are added with zero size; paint gives
                                    // them their rectangles on each redraw through getButton. The
                                    // full-screen hotspot with key 8 covers the rest of the
                                    // screen.
                                    addButton(0, 0, 0, 0, 3, 3);
                                    addButton(0, 0, 0, 0, 2, 2);
                                    addButton(0, 0, 0, 0, 4, 4);
                                    addButton(0, 0, 0, 0, 5, 5);
                                    addButton(0, 0, 240, 348, -1, 8);
                                }
                                break;

                            case 10:
                                if (currentState != 20) {
                                    if (loadQueue == null) {
                                        queueAssets(Constants.LOAD_STATE_HELP);
                                    } else {
                                        loadNextAsset();
                                    }
                                }
                                if (loadedCount >= loadTotal || currentState == 20) {
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    infoIndex = 0;
                                    textRenderer.spacing = 1;
                                    // About text: the MIDlet-Name property, "V" and the
                                    // MIDlet-Version property, then strings[560], joined with "|"
                                    // and wrapped at width 150 in font 7.
                                    infoLines = textRenderer.splitLines(7, new StringBuffer().append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("|V").append(midlet.getAppProperty("MIDlet-Version").toUpperCase()).append("|").append(strings[560]).toString(), 150, 20);
                                    textRenderer.resetSpacing();
                                    busy = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                    addButton(0, 0, 0, 0, 3, 3);
                                    addButton(0, 0, 0, 0, 2, 2);
                                    addButton(0, 0, 240, 348, -1, 6);
                                }
                                break;

                            // The upsell (11) and demo (12) info screens use only images already
                            // loaded, so they finish at once.
                            case 11:
                            case 12:
                                panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                panelY = 313;
                                panelOffsetX = 0;
                                panelOffsetY = 313;
                                panelOffsetY += 3;
                                panelY += 3;
                                busy = false;
                                needsRedraw = true;
                                loadQueue = null;
                                addButtonFromCodes(LayoutConstants2.defaultRect);
                                addButtonFromCodes(LayoutConstants2.altRect);
                                break;

                            case 13:
                                panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                panelY = 313;
                                panelOffsetX = 0;
                                panelOffsetY = 313;
                                panelOffsetY += 3;
                                panelY += 3;
                                busy = false;
                                needsRedraw = true;
                                loadQueue = null;
                                addButtonFromCodes(LayoutConstants2.defaultRect);
                                addButtonFromCodes(LayoutConstants2.altRect);
                                break;

                            case 14:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_CARD_SHOP);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    // The shop object is created only after its images are in.
                                    cardShopScreen = new ShopScreen();
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    busy = false;
                                    loading = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                }
                                break;

                            case 15:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_DECK_EDITOR);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    // The deck editor is likewise created after its images are in.
                                    deckEditorScreen = new UnitScreen();
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    busy = false;
                                    loading = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                }
                                break;

                            // Code entry loads the shop's image list, and closePassword frees the
                            // same list.
                            case 16:
                                if (loadQueue == null) {
                                    queueAssets(Constants.LOAD_STATE_CARD_SHOP);
                                } else {
                                    loadNextAsset();
                                }
                                if (loadedCount >= loadTotal) {
                                    passwordScreen = new CodeEntryScreen();
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    busy = false;
                                    loading = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                }
                                break;

                            case 17:
                                // previousState here still names the state before the one being
                                // left. The full setup runs unless that state was the pause menu;
                                // either way busy is cleared so the transition commits.
                                if (previousState != 20) {
                                    // Reloads the text when leaving the language screen, so the
                                    // prompt uses the language under the cursor.
                                    if (strings == null || currentState == 1) {
                                        strings = CardDeck.loadStrings(Constants.LANG_BINS[selectedOption], 0, 569);
                                    }
                                    overlayImageIndex = 39;
                                    offsetX = 0;
                                    offsetY = 0;
                                    panelX = 168 - Constants.SOFTKEYS_IMAGE_WIDTHS[0];
                                    panelY = 313;
                                    panelOffsetX = 0;
                                    panelOffsetY = 313;
                                    panelOffsetY += 3;
                                    panelY += 3;
                                    busy = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    addButtonFromCodes(LayoutConstants2.defaultRect);
                                    addButtonFromCodes(LayoutConstants2.altRect);
                                } else {
                                    needsRedraw = true;
                                    loadQueue = null;
                                    busy = false;
                                }
                                break;

                            case 18:
                                // Gameplay entry; loadPauseScreen loads the level and creates the
                                // session.
                                loadPauseScreen();
                                break;

                            case 19:
                                busy = false;
                                needsRedraw = true;
                                break;

                            case 20:
                                // Builds the pause menu; it loads nothing, so it finishes at once.
                                resetLoadingState();
                                break;

                            default:
                                // Unlisted targets such as 22 commit on the first pass.
                                busy = false;
                                break;
                        }
                    }
                    // Commit: previousState takes the old state and the target becomes current.
                    if (!busy && !stateChanged) {
                        previousState = currentState;
                        currentState = nextState;
                    }
                    // Keys pressed during transition frames are dropped, so the new screen does
                    // not act on them.
                    keyBits = 0;
                }
                // Per-state update; it also runs on the frame a transition commits.
                if (nextState == currentState) {
                    switch (currentState) {
                        case 1:
                            needsRedraw = true;
                            // Up and down cycle through the languages with wrap-around, so up from
                            // 0 goes to the last index. Fire or key -7 loads that language's table
                            // and moves to the sound prompt; key -6 opens the exit prompt.
                            if ((keyBits & 1) != 0) {
                                selectedOption--;
                                if (selectedOption < 0) {
                                    selectedOption = Constants.STR_SPLASH_LANGUAGE.length - 1;
                                }
                                needsOverlayRedraw = true;
                            } else if ((keyBits & 4) != 0) {
                                selectedOption++;
                                if (selectedOption > Constants.STR_SPLASH_LANGUAGE.length - 1) {
                                    selectedOption = 0;
                                }
                                needsOverlayRedraw = true;
                            } else if ((keyBits & 16) != 0 || (keyBits & 512) != 0) {
                                strings = null;
                                strings = CardDeck.loadStrings(Constants.LANG_BINS[selectedOption], 0, 569);
                                nextState = 2;
                            } else if ((keyBits & 256) != 0) {
                                nextState = 17;
                            }
                            keyBits = 0;
                            break;

                        case 2:
                            needsRedraw = true;
                            // Two-row prompt with wrap-around. Row 0 turns music on and effects
                            // off, row 1 turns both off, and the splash follows. Going back to the
                            // language screen is allowed only without a save.
                            if ((keyBits & 1) != 0) {
                                dialogChoice--;
                                if (dialogChoice < 0) {
                                    dialogChoice = 1;
                                }
                                needsOverlayRedraw = true;
                            } else if ((keyBits & 4) != 0) {
                                dialogChoice++;
                                if (dialogChoice > 1) {
                                    dialogChoice = 0;
                                }
                                needsOverlayRedraw = true;
                            } else if ((keyBits & 16) != 0 || (keyBits & 512) != 0) {
                                if (dialogChoice == 0) {
                                    SoundPlayer.effectsOn = false;
                                    SoundPlayer.musicOn = true;
                                } else {
                                    SoundPlayer.effectsOn = false;
                                    SoundPlayer.musicOn = false;
                                }
                                nextState = 3;
                            } else if ((keyBits & 256) != 0 && !hasSaveRecord()) {
                                nextState = 1;
                            }
                            keyBits = 0;
                            break;

                        case 3:
                            needsRedraw = true;
                            // startTime is 0 when the state begins, so the clock starts on its
                            // first update. paint moves phase 1 to 2 after 2000 ms and restarts
                            // the clock; 4000 ms into phase 2 the intro follows, about six seconds
                            // in all.
                            if (startTime == 0) {
                                startTime = System.currentTimeMillis();
                            }
                            nowTime = System.currentTimeMillis();
                            if (nowTime - startTime > 4000 && phase == 2) {
                                nextState = 4;
                            }
                            break;

                        case 4:
                            needsRedraw = true;
                            // Intro timeline: after 500 ms image 98 replaces image 99, and after
                            // 900 ms the main menu follows.
                            if (startTime == 0) {
                                startTime = System.currentTimeMillis();
                            }
                            nowTime = System.currentTimeMillis();
                            if (nowTime - startTime > 500) {
                                useAltBackground = false;
                            }
                            if (nowTime - startTime > 900) {
                                nextState = 5;
                            }
                            break;

                        case 5:
                            // Main menu input, sub menus included, through handleMenuInput.
                            updateSelection();
                            break;

                        case 6:
                            // Up and down scroll the wrapped name lines, clamped to the first and
                            // last line; key -7 returns to the main menu.
                            if ((keyBits & 1) != 0) {
                                needsRedraw = true;
                                if (nameLines.length > 1) {
                                    nameLineIndex--;
                                    if (nameLineIndex < 0) {
                                        nameLineIndex = 0;
                                    }
                                }
                                needsOverlayRedraw = true;
                            } else if ((keyBits & 4) != 0) {
                                needsRedraw = true;
                                if (nameLines.length > 1) {
                                    nameLineIndex++;
                                    if (nameLineIndex > nameLines.length - 1) {
                                        nameLineIndex = nameLines.length - 1;
                                    }
                                }
                                needsOverlayRedraw = true;
                            } else if ((keyBits & 512) != 0) {
                                nextState = 5;
                            }
                            keyBits = 0;
                            break;

                        case 7:
                            updateSelection();
                            break;

                        case 8:
                            // The root call returns the index unchanged while a sub menu is open,
                            // so only the sub menu call reacts to keys.
                            selectedIndex = handleListInput(selectedIndex, menuIds, subMenuOpen);
                            if (subMenuOpen) {
                                subSelectedIndex = handleListInput(subSelectedIndex, subMenuIds, false);
                            }
                            break;

                        case 9:
                            // Left and right flip between the two help texts and rewrap, which
                            // also returns to the first line. Up and down scroll within range, and
                            // back returns to wherever help was opened from.
                            if ((keyBits & 2) != 0) {
                                confirmIndex--;
                                if (confirmIndex < 0) {
                                    confirmIndex = 1;
                                }
                                wrapLevelNames(539 + confirmIndex);
                            } else if ((keyBits & 8) != 0) {
                                confirmIndex++;
                                if (confirmIndex > 1) {
                                    confirmIndex = 0;
                                }
                                wrapLevelNames(539 + confirmIndex);
                            } else if ((keyBits & 1) != 0) {
                                if (levelNames.length > 1) {
                                    levelIndex--;
                                    if (levelIndex < 0) {
                                        levelIndex = 0;
                                    }
                                }
                            } else if ((keyBits & 4) != 0) {
                                if (levelNames.length > 1) {
                                    levelIndex++;
                                    if (levelIndex > levelNames.length - 1) {
                                        levelIndex = levelNames.length - 1;
                                    }
                                }
                            } else if ((keyBits & 256) != 0) {
                                if (previousState == 20) {
                                    nextState = 20;
                                } else {
                                    nextState = 5;
                                }
                            }
                            keyBits = 0;
                            break;

                        case 10:
                            // Same scrolling as the help screen, over the about lines; back
                            // returns to the main menu.
                            if ((keyBits & 1) != 0) {
                                if (infoLines.length > 1) {
                                    infoIndex--;
                                    if (infoIndex < 0) {
                                        infoIndex = 0;
                                    }
                                }
                            } else if ((keyBits & 4) != 0) {
                                if (infoLines.length > 1) {
                                    infoIndex++;
                                    if (infoIndex > infoLines.length - 1) {
                                        infoIndex = infoLines.length - 1;
                                    }
                                }
                            } else if ((keyBits & 256) != 0) {
                                nextState = 5;
                            }
                            keyBits = 0;
                            break;

                        case 11:
                        case 12:
                            // These screens only wait for back.
                            needsRedraw = true;
                            if ((keyBits & 256) != 0) {
                                nextState = 5;
                            }
                            break;

                        case 13:
                            // Back returns to the main menu; select continues into gameplay.
                            needsRedraw = true;
                            if ((keyBits & 256) != 0) {
                                nextState = 5;
                            } else if ((keyBits & 512) != 0 || (keyBits & 16) != 0) {
                                nextState = 18;
                            }
                            break;

                        case 14:
                            needsRedraw = true;
                            // The shop screen reads keyBits itself.
                            cardShopScreen.handleInput();
                            break;

                        case 15:
                            needsRedraw = true;
                            deckEditorScreen.update();
                            // The left softkey panel is hidden while the editor awaits a result.
                            if (deckEditorScreen.isAwaitingResult()) {
                                hudHidden = true;
                            } else {
                                hudHidden = false;
                            }
                            break;

                        case 16:
                            needsRedraw = true;
                            passwordScreen.handleInput();
                            break;

                        case 17:
                            // Confirming a prompt opened over the pause menu leaves the game, and
                            // the exit handler then frees the session, for the demo exit screen or
                            // the main menu. Otherwise the app closes, saving first unless the
                            // prompt came from the language screen. Back returns to the state the
                            // prompt came from.
                            if ((keyBits & 16) != 0 || (keyBits & 512) != 0) {
                                if (previousState == 20) {
                                    if (demoMode != 0) {
                                        nextState = 22;
                                    } else {
                                        nextState = 5;
                                    }
                                } else {
                                    if (previousState != 1) {
                                        saveGame();
                                    }
                                    midlet.notifyDestroyed();
                                }
                            } else if ((keyBits & 256) != 0) {
                                nextState = previousState;
                            }
                            break;

                        case 18:
                            // Gameplay update, including the mid-game swap of level assets.
                            loadStageAssets();
                            break;

                        case 19:
                            // Key -7 returns to gameplay.
                            if ((keyBits & 512) != 0) {
                                nextState = 18;
                            }
                            break;

                        case 20:
                            // The pause menu uses the same handler as the main menu.
                            updateSelection();
                            break;

                        case 22:
                            handleExitInput();
                            break;
                    }
                }
                // serviceRepaints blocks until paint has run, so this frame's drawing counts
                // toward the measured frame time.
                repaint();
                serviceRepaints();
                Thread.yield();
                // Frame pacing: a frame that took 30 ms sleeps 20 ms, and one that took over 50 ms
                // does not sleep.
                long elapsed = System.currentTimeMillis() - frameStartTime;
                if (elapsed < 50) {
                    try {
                        Thread.sleep(50 - elapsed);
                    } catch (Exception exception) {
                    }
                }
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Runs when the canvas is hidden, and also from sizeChanged and paint. The guard keeps a
     * second call from moving pauseStart. Both sound channels stop, and during play the pause menu
     * is queued unless the session is in state 29 or 17, a load is running, or the main menu is
     * already requested.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        if (soundPlayer != null) {
            SoundPlayer.stopChannel(1);
            SoundPlayer.stopChannel(0);
        }
        if (currentState == 18 && session.getCurrentState() != 29 && session.getCurrentState() != 17 && !loading && nextState != 5) {
            nextState = 20;
        }
        needsRedraw = false;
        paused = true;
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Undoes hideNotify; the guard ignores calls while not paused.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        // Coming back from the store page after the trial prompt closes the app.
        if (!trialActive && exitingToStore) {
            midlet.notifyDestroyed();
        }
        needsRedraw = true;
        paused = false;
        // Menu music restarts only on menu screens. It does not restart in gameplay or the pause
        // menu, on the first three screens, while a session exists, or when gameplay is already
        // requested.
        if (currentState != 20 && currentState != 18 && currentState != 1 && currentState != 2 && currentState != 3 && currentState != 0 && session == null && nextState != 18 && soundPlayer != null) {
            try {
                soundPlayer.play(1, 0, -1);
            } catch (Exception exception) {
            }
        }
        // Keys held across the suspension are dropped.
        keyBits = 0;
        // The splash clock skips paused time. For a 3000 ms pause at 1500 ms into a phase,
        // startTime moves 3000 ms later, so 1500 ms still count as elapsed.
        if (currentState == 3) {
            pausedDuration = System.currentTimeMillis() - pauseStart;
            startTime += pausedDuration;
        }
    }

    /**
     * Portrait resumes and landscape suspends; while landscape, paint only draws the rotate
     * picture.
     */
    public final void sizeChanged(int width, int height) {
        if (width < height) {
            showNotify();
        } else {
            hideNotify();
        }
    }

    /**
     * Draws the current state, then the softkey panels, then the loading bar while loading, and
     * last the hotspots.
     */
    public final void paint(Graphics graphics) {
        // Landscape orientation only shows the "rotate back" picture
        if (getWidth() > getHeight()) {
            if (splashPixels != null) {
                try {
                    int color = graphics.getColor();
                    // A fixed color fills the screen behind the centered picture, and the previous
                    // color is restored afterwards.
                    graphics.setColor(112, 138, 161);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    // Alpha processing is on, and the scan length is the stored width.
                    graphics.drawRGB(splashPixels, 2, splashPixels[0], (getWidth() - splashPixels[0]) / 2, (getHeight() - splashPixels[1]) / 2, splashPixels[0], splashPixels[1], true);
                    graphics.setColor(color);
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            }
            return;
        }
        if (paused) {
            return;
        }
        // A gap of over 2000 ms between paints counts as a missed suspension. Sound stops and
        // restarts, keys are dropped, and during play the pause menu opens.
        if (System.currentTimeMillis() - lastPaintTime > 2000) {
            hideNotify();
            showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        if (GameCanvas.graphics == null) {
            GameCanvas.graphics = graphics;
        }
        // Created once; later frames reuse the wrapper built around the first Graphics.
        if (gfx == null) {
            gfx = new GraphicsWrapper(graphics);
        }
        GraphicsWrapper gw = gfx;
        int rowH;
        int colW;
        int rowGap;
        int textH;
        int index;
        String label;
        int itemSel2;
        int sizeSum;
        int curSel;
        boolean subOpen;
        int subOffset;
        int iconId;
        String selLabel;
        int subSel;
        int parentOffset;
        // Screens are drawn only when nothing is loading and no transition is pending. During
        // gameplay a frame is also skipped while GameBoard.currentLevel differs from selectedSlot
        // in story mode (listMode 0), which is when loadStageAssets is swapping level assets.
        if (!loading && currentState == nextState && (session == null || GameBoard.currentLevel == selectedSlot || listMode != 0)) {
            // Within each case, rows are drawn first and the selected row over them, so the
            // highlight always wins.
            switch (currentState) {
                case 1:
                    // Language rows. Image 42 is four cells wide, and colW is one cell. rowGap is
                    // one less than the cell height so neighbouring rows share a border line; with
                    // a 25 px cell the rows start at y 116, 140 and 164.
                    rowH = imageHeights[42];
                    colW = imageWidths[42] / 4;
                    rowGap = rowH - 1;
                    textH = textRenderer.getLineHeight(4);
                    gw.setColor(0);
                    gw.setClip(0, 0, 240, 348);
                    gw.fillRect(0, 0, 240, 348);
                    textRenderer.spacing = 1;
                    // Every row is drawn unselected first; the selected row is drawn over it
                    // afterwards.
                    for (index = 0; index < Constants.STR_SPLASH_LANGUAGE.length; index++) {
                        gw.setColor(0);
                        gw.fillRect(53, 116 + (rowGap + 0) * index, colW - 1, rowGap);
                        gw.fillRect(53 + colW - 1, 116 + (rowGap + 0) * index, 107, rowGap);
                        if (showBorders != 0) {
                            gw.setColor(16777215);
                            gw.drawRect(53 + colW - 1, 116 + (rowGap + 0) * index, 107, rowGap);
                            gw.drawRect(53, 116 + (rowGap + 0) * index, colW - 1, rowGap);
                        }
                        label = strings[504 + index].toUpperCase();
                        textRenderer.drawText(gw, 5, label, 53 + colW + 8, 116 + (rowGap + 0) * index + (rowGap / 2 - textH / 2), 19);
                    }
                    // Selected row: a filled text box with colors swapped, text in font 4, and the
                    // first cell of image 42 as its marker, drawn through a clip one cell wide.
                    gw.setColor(0);
                    gw.fillRect(53, 116 + (rowGap + 0) * selectedOption, colW - 1, rowGap);
                    gw.fillRect(53 + colW - 1, 116 + (rowGap + 0) * selectedOption, 107, rowGap);
                    gw.setColor(16777215);
                    gw.drawRect(53 + colW - 1, 116 + (rowGap + 0) * selectedOption, 107, rowGap);
                    gw.fillRect(53 + colW - 1, 116 + (rowGap + 0) * selectedOption, 107, rowGap);
                    if (showBorders != 0) {
                        gw.setColor(0);
                        gw.drawRect(53 + colW - 1, 116 + (rowGap + 0) * selectedOption, 107, rowGap);
                    }
                    label = strings[504 + selectedOption].toUpperCase();
                    textRenderer.drawText(gw, 4, label, 53 + colW + 8, 116 + (rowGap + 0) * selectedOption + (rowGap / 2 - textH / 2), 19);
                    gw.setClip(53, 116 + (rowGap + 0) * selectedOption, colW, rowH);
                    gw.drawImage(images[42], 53, 116 + (rowGap + 0) * selectedOption);
                    textRenderer.resetSpacing();
                    needsRedraw = false;
                    // One hotspot per row for six rows; pointerPressed maps press ids 20 to 25 to
                    // languages 0 to 5.
                    addButton(52, 116 + (rowGap + 0) * 0, colW + 107 + 1, rowGap + 1, 20, 15);
                    addButton(52, 116 + (rowGap + 0) * 1, colW + 107 + 1, rowGap + 1, 21, 16);
                    addButton(52, 116 + (rowGap + 0) * 2, colW + 107 + 1, rowGap + 1, 22, 17);
                    addButton(52, 116 + (rowGap + 0) * 3, colW + 107 + 1, rowGap + 1, 23, 18);
                    addButton(52, 116 + (rowGap + 0) * 4, colW + 107 + 1, rowGap + 1, 24, 19);
                    addButton(52, 116 + (rowGap + 0) * 5, colW + 107 + 1, rowGap + 1, 25, 20);
                    break;

                case 2:
                    // Same row layout as the language screen, moved down to y 136 under the
                    // strings[43] heading.
                    rowH = imageHeights[42];
                    colW = imageWidths[42] / 4;
                    rowGap = rowH - 1;
                    textH = textRenderer.getLineHeight(4);
                    gw.setColor(0);
                    gw.setClip(0, 0, 240, 348);
                    gw.fillRect(0, 0, 240, 348);
                    textRenderer.spacing = 1;
                    label = strings[43].toUpperCase();
                    textRenderer.drawText(gw, 5, label, 120, 116, 25);
                    for (index = 0; index < Constants.STR_SPLASH_ON_OFF.length; index++) {
                        gw.setColor(0);
                        gw.fillRect(53, 136 + (rowGap + 0) * index, colW - 1, rowGap);
                        gw.fillRect(53 + colW - 1, 136 + (rowGap + 0) * index, 107, rowGap);
                        if (showBorders != 0) {
                            gw.setColor(16777215);
                            gw.drawRect(53 + colW - 1, 136 + (rowGap + 0) * index, 107, rowGap);
                            gw.drawRect(53, 136 + (rowGap + 0) * index, colW - 1, rowGap);
                        }
                        label = strings[1 + index].toUpperCase();
                        textRenderer.drawText(gw, 5, label, 53 + colW + 8, 136 + (rowGap + 0) * index + (rowGap / 2 - textH / 2), 19);
                    }
                    gw.setColor(0);
                    gw.fillRect(53, 136 + (rowGap + 0) * dialogChoice, colW - 1, rowGap);
                    gw.fillRect(53 + colW - 1, 136 + (rowGap + 0) * dialogChoice, 107, rowGap);
                    gw.setColor(16777215);
                    gw.drawRect(53 + colW - 1, 136 + (rowGap + 0) * dialogChoice, 107, rowGap);
                    gw.fillRect(53 + colW - 1, 136 + (rowGap + 0) * dialogChoice, 107, rowGap);
                    if (showBorders != 0) {
                        gw.setColor(0);
                        gw.drawRect(53 + colW - 1, 136 + (rowGap + 0) * dialogChoice, 107, rowGap);
                    }
                    label = strings[1 + dialogChoice].toUpperCase();
                    textRenderer.drawText(gw, 4, label, 53 + colW + 8, 136 + (rowGap + 0) * dialogChoice + (rowGap / 2 - textH / 2), 19);
                    gw.setClip(53, 136 + (rowGap + 0) * dialogChoice, colW, rowH);
                    gw.drawImage(images[42], 53, 136 + (rowGap + 0) * dialogChoice);
                    textRenderer.resetSpacing();
                    needsRedraw = false;
                    // Press ids 18 and 19 set dialogChoice to 0 and 1 in pointerPressed.
                    addButton(52, 136 + (rowGap + 0) * 0, colW + 107 + 1, rowGap + 1, 18, 13);
                    addButton(52, 136 + (rowGap + 0) * 1, colW + 107 + 1, rowGap + 1, 19, 14);
                    addButtonFromCodes(LayoutConstants2.defaultRect);
                    addButtonFromCodes(LayoutConstants2.altRect);
                    break;

                case 3:
                    if (needsRedraw) {
                        // Phase 1 draws image 37 centered for its first 2000 ms. The first frame
                        // after that restarts startTime and moves to phase 2, which draws image 38
                        // for 2000 ms. Centering uses half sizes, so a 100 px wide image starts at
                        // x 70.
                        if (nowTime - startTime > 0 && nowTime - startTime <= 2000 && phase == 1) {
                            gw.setClip(0, 0, 240, 348);
                            gw.setColor(0);
                            gw.fillRect(0, 0, 240, 348);
                            overlayX = 120 - (imageWidths[37] >> 1);
                            overlayY = 174 - (imageHeights[37] >> 1);
                            gw.setClip(overlayX, overlayY, imageWidths[37], imageHeights[37]);
                            gw.drawImageAnchored(images[37], overlayX, overlayY, 20);
                        } else if (nowTime - startTime > 2000 && phase == 1) {
                            startTime = System.currentTimeMillis();
                            phase = 2;
                        }
                        if (nowTime - startTime > 0 && nowTime - startTime <= 2000 && phase == 2) {
                            gw.setClip(0, 0, 240, 348);
                            gw.setColor(0);
                            gw.fillRect(0, 0, 240, 348);
                            overlayX = 120 - (imageWidths[38] >> 1);
                            overlayY = 174 - (imageHeights[38] >> 1);
                            gw.setClip(overlayX, overlayY, imageWidths[38], imageHeights[38]);
                            gw.drawImageAnchored(images[38], overlayX, overlayY, 20);
                        }
                    }
                    needsRedraw = false;
                    break;

                case 4:
                    if (needsRedraw) {
                        // The softkey bar rises 8 px per frame from 351 and is held at 316 once it
                        // passes that row: 351, 343, 335, 327, 319, then clamped.
                        if (panelY > 313) {
                            panelY -= bgScrollStep;
                            panelOffsetY -= bgScrollStep;
                            if (panelOffsetY < 316) {
                                panelY = 316;
                                panelOffsetY = panelY;
                            }
                        }
                        // The header drops bgScrollSpeed per frame and stops at 0.
                        if (bgOffsetY < 0) {
                            bgOffsetY += bgScrollSpeed;
                        }
                        if (bgOffsetY > 0) {
                            bgOffsetY = 0;
                        }
                        // Image 98 slides left a third of its width per frame until its left edge
                        // is within 1 px of 240 minus its width. With width 90 it moves 240, 210,
                        // 180, 150 and then stops.
                        if (bgX > 240 - imageWidths[98] + 1) {
                            bgX -= bgScrollStepX;
                        }
                        gw.setClip(0, 0, 240, 348);
                        gw.setColor(16777215);
                        gw.fillRect(0, 0, 240, 348);
                        gw.drawImage(images[40], 0, 0);
                        // Once in place, image 99 is drawn until the update loop clears
                        // useAltBackground.
                        if (useAltBackground && bgX <= 240 - imageWidths[98] + 1) {
                            gw.setClip(240 - imageWidths[99], bgY, imageWidths[99], imageHeights[99]);
                            gw.drawImage(images[99], bgX, bgY);
                        } else {
                            gw.setClip(240 - imageWidths[98], bgY, imageWidths[98], imageHeights[98]);
                            gw.drawImage(images[98], bgX, bgY);
                        }
                        // Header band: a filled strip with image 39 centered in it, shifted by the
                        // drop animation.
                        gw.setClip(0, 0, 240, 62);
                        gw.setColor(0);
                        gw.fillRect(0, bgOffsetY, 240, 62);
                        gw.drawImage(images[39], 120 - imageWidths[39] / 2, bgOffsetY + 31 - imageHeights[39] / 2);
                        gw.setClip(0, 0, 240, 348);
                    }
                    // Keeps the intro redrawing every frame.
                    needsRedraw = true;
                    needsOverlayRedraw = true;
                    break;

                case 5:
                    drawDialog(gw);
                    break;

                case 6:
                    // Draws the main menu behind a band from y 116 to 232 that holds the
                    // strings[558] heading, the current name line, and small triangles above and
                    // below when there are lines to scroll to.
                    if (needsRedraw || needsOverlayRedraw) {
                        drawDialog(gw);
                        textH = textRenderer.getLineHeight(4);
                        gw.setClip(0, 0, 240, 348);
                        gw.setColor(0);
                        gw.fillRect(0, 116, 240, 116);
                        textRenderer.spacing = 1;
                        itemSel2 = textH + 116;
                        textRenderer.drawText(gw, 5, strings[558], 120, itemSel2, 144);
                        itemSel2 += textH * 2;
                        if (nameLineIndex > 0) {
                            gw.setColor(16777215);
                            // Eight one-pixel columns ending at the same row, tallest in the
                            // middle, form an upward triangle 15 px wide.
                            for (index = 0; index < 8; index++) {
                                gw.fillRect(index + 120, itemSel2 + 8 + index, 1, 8 - index + 1);
                                gw.fillRect(120 - index, itemSel2 + 8 + index, 1, 8 - index + 1);
                            }
                        }
                        itemSel2 += textH + 8;
                        textRenderer.drawText(gw, 5, nameLines[nameLineIndex], 120, itemSel2 + textH / 2, 220, 145);
                        itemSel2 += textH * 2 + textH;
                        if (nameLines.length > 1 && nameLineIndex < nameLines.length - 1) {
                            gw.setColor(16777215);
                            gw.setClip(0, 0, 240, 348);
                            // All columns start at the same y, so this triangle points downward.
                            for (index = 0; index < 8; index++) {
                                gw.fillRect(index + 120, itemSel2, 1, 8 - index + 1);
                                gw.fillRect(120 - index, itemSel2, 1, 8 - index + 1);
                            }
                        }
                        textRenderer.resetSpacing();
                    }
                    needsRedraw = false;
                    needsOverlayRedraw = false;
                    break;

                case 7:
                    // The background is redrawn only on request; the list itself is redrawn every
                    // frame.
                    if (needsRedraw) {
                        gw.setClip(0, 0, 240, 348);
                        gw.drawImage(images[100], 0, 0);
                        drawOverlay(gw);
                        gw.setClip(0, 0, 240, 348);
                        // Title above the list, centered at y 86.
                        textRenderer.drawText(gw, 7, strings[494], 120, 86, 9);
                    }
                    drawMenuList(gw);
                    needsRedraw = false;
                    needsOverlayRedraw = false;
                    break;

                case 8:
                    // Options screen: a 12 px title bar with an icon cell from image 88 and an
                    // inverted divider, a line at y 278, and under it the description of the
                    // selected row from strings[510 + id - 10], so id 10 shows string 510.
                    textRenderer.spacing = 1;
                    textRenderer.getTextWidth(4, strings[30].toUpperCase());
                    gw.setClip(0, 0, 240, 348);
                    gw.drawImage(images[40], 0, 0);
                    gw.setColor(16777215);
                    gw.fillRect(0, 0, 240, 12);
                    gw.setColor(0);
                    gw.drawLine(0, 12, 240, 12);
                    gw.setClip(2, 0, Constants.DECK_EDITOR_ICONS_WIDTH[0], 12);
                    gw.drawImage(images[88], 2 - Constants.DECK_EDITOR_ICONS_OFFSET[0], 0);
                    gw.setClip(0, 0, 240, 348);
                    gw.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
                    sizeSum = 2 + (2 + Constants.DECK_EDITOR_ICONS_WIDTH[0]);
                    gw.drawLine(sizeSum, 0, sizeSum, 12);
                    sizeSum += 3;
                    textRenderer.drawText(gw, 4, strings[30].toUpperCase(), sizeSum, 6, 35);
                    gw.setClip(0, 0, 240, 348);
                    gw.setStrokeStyle(0);
                    gw.drawLine(0, 278, 240, 278);
                    textRenderer.spacing = 1;
                    textRenderer.drawText(gw, 1, strings[510 + Constants.MAIN_MENU_OPTIONS_OPTIONS[selectedIndex] - 10].toUpperCase(), 20, 295, 34);
                    textRenderer.resetSpacing();
                    textRenderer.spacing = 2;
                    curSel = selectedIndex;
                    subOpen = subMenuOpen;
                    rowH = imageHeights[42];
                    colW = imageWidths[42] / 4;
                    rowGap = rowH - 1;
                    textH = textRenderer.getLineHeight(4);
                    subOffset = 0;
                    iconId = 0;
                    gw.setStrokeStyle(0);
                    // Each row shows its label and, after a divider 120 px further right, the
                    // current value. When the selected row has an open sub menu it is skipped
                    // here, and later rows move down by the pitch times (sub menu rows - 1).
                    for (int idx = 0; idx < menuIds.length; idx++) {
                        String itemLabel = strings[menuLabelIds[idx]].toUpperCase();
                        if (idx == curSel && subOpen) {
                            subOffset = (rowGap + 0) * (subMenuIds == null ? 0 : subMenuIds.length - 1);
                        } else {
                            gw.setColor(16777215);
                            gw.fillRect(menuX, menuY + (rowGap + 0) * idx + subOffset, colW - 1, rowGap);
                            gw.fillRect(menuX + colW - 1, menuY + (rowGap + 0) * idx + subOffset, 240, rowGap);
                            if (showBorders != 0) {
                                gw.setColor(0);
                                gw.drawRect(menuX + colW - 1, menuY + (rowGap + 0) * idx + subOffset, 240, rowGap);
                                gw.drawRect(menuX, menuY + (rowGap + 0) * idx + subOffset, colW - 1, rowGap);
                            }
                            textRenderer.drawText(gw, 4, itemLabel.toUpperCase(), menuX + colW + 3, menuY + (rowGap + 0) * idx + subOffset + (rowGap / 2 - textH / 2), 19);
                            // Value string for each option id. 10 gives difficulty (51, 52 or 53),
                            // 11 music (1 on, 2 off), and 12 sound (2 when both are off, 4 when
                            // effects are on, else 3). 13 gives vibration (1 or 2), and 14 the
                            // language name at 504 + selectedOption.
                            switch (menuIds[idx]) {
                                case 10:
                                    iconId = 51 + (difficultyLevel - 1);
                                    break;

                                case 11:
                                    iconId = 1 + (SoundPlayer.musicOn ? 0 : 1);
                                    break;

                                case 12:
                                    if (!SoundPlayer.effectsOn && !SoundPlayer.musicOn) {
                                        iconId = 2;
                                        break;
                                    }
                                    if (SoundPlayer.effectsOn) {
                                        iconId = 4;
                                        break;
                                    }
                                    if (SoundPlayer.musicOn) {
                                        iconId = 3;
                                    }
                                    break;

                                case 13:
                                    iconId = 1 + (vibrationOn ? 0 : 1);
                                    break;

                                case 14:
                                    iconId = 504 + selectedOption;
                                    break;

                                default:
                                    break;
                            }
                            gw.setColor(0);
                            gw.drawLine(menuX + colW + 3 + 120, menuY + (rowGap + 0) * idx + subOffset, menuX + colW + 3 + 120, menuY + (rowGap + 0) * idx + subOffset + rowGap);
                            textRenderer.drawText(gw, 4, strings[iconId].toUpperCase(), menuX + colW + 6 + 120, menuY + (rowGap + 0) * idx + subOffset + (rowGap / 2 - textH / 2), 19);
                            if (!subOpen) {
                                // Row hotspots use press ids from 26 and keys from 21. None are
                                // added while a sub menu is open, so taps reach the sub menu rows
                                // instead.
                                addButton(menuX - 1, menuY + (rowGap + 0) * idx + subOffset, colW + 240 + 1, rowGap + 1, idx + 26, idx + 21);
                            }
                        }
                    }
                    gw.setColor(16777215);
                    // The selected row is drawn again with colors swapped, skipping the fill on
                    // blink-off frames.
                    selLabel = strings[menuLabelIds[curSel]].toUpperCase();
                    gw.fillRect(menuX, menuY + (rowGap + 0) * curSel, colW - 1, rowGap);
                    gw.fillRect(menuX + colW - 1, menuY + (rowGap + 0) * curSel, 240, rowGap);
                    gw.setColor(0);
                    // On even blink frames the fill is skipped, so the row flashes while
                    // blinkTimer counts down.
                    if (!blinking || blinkTimer % 2 != 0 || subOpen) {
                        gw.drawRect(menuX + colW - 1, menuY + (rowGap + 0) * curSel, 240, rowGap);
                        gw.fillRect(menuX + colW - 1, menuY + (rowGap + 0) * curSel, 240, rowGap);
                    }
                    if (showBorders != 0) {
                        gw.setColor(16777215);
                        gw.drawRect(menuX + colW - 1, menuY + (rowGap + 0) * curSel, 240, rowGap);
                    }
                    if (blinking && blinkTimer % 2 == 0 && !subOpen) {
                        textRenderer.drawText(gw, 4, selLabel.toUpperCase(), menuX + colW + 3, menuY + (rowGap + 0) * curSel + (rowGap / 2 - textH / 2), 19);
                    } else {
                        textRenderer.drawText(gw, 5, selLabel.toUpperCase(), menuX + colW + 3, menuY + (rowGap + 0) * curSel + (rowGap / 2 - textH / 2), 19);
                    }
                    gw.setColor(0);
                    gw.fillRect(menuX, menuY + (rowGap + 0) * curSel, colW - 1, rowGap);
                    gw.setColor(16777215);
                    gw.drawRect(menuX, menuY + (rowGap + 0) * curSel, colW - 1, rowGap);
                    switch (menuIds[curSel]) {
                        case 10:
                            iconId = 51 + (difficultyLevel - 1);
                            break;

                        case 11:
                            iconId = 1 + (SoundPlayer.musicOn ? 0 : 1);
                            break;

                        case 12:
                            if (!SoundPlayer.effectsOn && !SoundPlayer.musicOn) {
                                iconId = 2;
                                break;
                            }
                            if (SoundPlayer.effectsOn) {
                                iconId = 4;
                                break;
                            }
                            if (SoundPlayer.musicOn) {
                                iconId = 3;
                            }
                            break;

                        case 13:
                            iconId = 1 + (vibrationOn ? 0 : 1);
                            break;

                        case 14:
                            iconId = 504 + selectedOption;
                            break;

                        default:
                            break;
                    }
                    gw.setColor(16777215);
                    gw.drawLine(menuX + colW + 3 + 120, menuY + (rowGap + 0) * curSel + subOffset, menuX + colW + 3 + 120, menuY + (rowGap + 0) * curSel + subOffset + rowGap);
                    if (blinking && blinkTimer % 2 == 0 && !subOpen) {
                        textRenderer.drawText(gw, 4, strings[iconId].toUpperCase(), menuX + colW + 6 + 120, menuY + (rowGap + 0) * (curSel - scrollOffset) + subOffset + (rowGap / 2 - textH / 2), 19);
                    } else {
                        textRenderer.drawText(gw, 5, strings[iconId].toUpperCase(), menuX + colW + 6 + 120, menuY + (rowGap + 0) * (curSel - scrollOffset) + subOffset + (rowGap / 2 - textH / 2), 19);
                    }
                    // When the blink countdown ends, a synthetic key -7 press sets bit 512, so the
                    // next update treats the tap as a select.
                    if (blinking && !subOpen) {
                        blinkTimer--;
                        if (blinkTimer <= 0) {
                            blinking = false;
                            keyPressed(-7);
                        }
                    }
                    // Open sub menu, drawn right of the value column starting at the parent row.
                    // Its rows use press ids from 51 and keys from 46, and the selected sub row
                    // gets the image 42 marker.
                    if (subMenuOpen) {
                        subSel = subSelectedIndex;
                        rowH = imageHeights[42];
                        colW = imageWidths[42] / 4;
                        rowGap = rowH - 1;
                        textH = textRenderer.getLineHeight(4);
                        parentOffset = rowGap * selectedIndex;
                        for (index = 0; index < subMenuIds.length; index++) {
                            gw.setColor(16777215);
                            gw.fillRect(menuX + colW + 3 + 120, menuY + (rowGap + 0) * index + parentOffset, 160, rowGap);
                            if (showBorders != 0) {
                                gw.setColor(0);
                                gw.drawRect(menuX + colW + 3 + 120, menuY + (rowGap + 0) * index + parentOffset, 160, rowGap);
                            }
                            textRenderer.drawText(gw, 4, strings[subMenuLabelIds[index]].toUpperCase(), menuX + colW + 6 + 120, menuY + (rowGap + 0) * index + parentOffset + (rowGap / 2 - textH / 2), 19);
                            addButton(menuX + colW + 3 + 120, menuY + (rowGap + 0) * index + parentOffset, 160, rowGap + 1, index + 51, index + 46);
                        }
                        gw.setColor(0);
                        if (!blinking || blinkTimer % 2 != 0) {
                            gw.fillRect(menuX + colW + 3 + 120, menuY + (rowGap + 0) * subSel + parentOffset, 160, rowGap);
                        }
                        if (showBorders != 0) {
                            gw.setColor(16777215);
                            gw.drawRect(menuX + colW + 3 + 120, menuY + (rowGap + 0) * subSel + parentOffset, 160, rowGap);
                        }
                        gw.setClip(menuX + colW + 3 + 120 - colW, menuY + (rowGap + 0) * subSel + parentOffset, colW, rowH);
                        gw.drawImage(images[42], menuX + colW + 3 + 120 - colW, menuY + (rowGap + 0) * subSel + parentOffset);
                        if (blinking && blinkTimer % 2 == 0) {
                            textRenderer.drawText(gw, 4, strings[subMenuLabelIds[subSel]].toUpperCase(), menuX + colW + 6 + 120, menuY + (rowGap + 0) * subSel + parentOffset + (rowGap / 2 - textH / 2), 19);
                        } else {
                            textRenderer.drawText(gw, 5, strings[subMenuLabelIds[subSel]].toUpperCase(), menuX + colW + 6 + 120, menuY + (rowGap + 0) * subSel + parentOffset + (rowGap / 2 - textH / 2), 19);
                        }
                        if (blinking) {
                            blinkTimer--;
                            if (blinkTimer <= 0) {
                                blinking = false;
                                keyPressed(-7);
                            }
                        }
                    }
                    textRenderer.resetSpacing();
                    break;

                // Help screen: a header bar, a three-line title box with left and right arrows,
                // and a 17-line text box with up and down arrows. Arrow hotspots 4, 5, 3 and 2 are
                // moved onto 30 px squares around the arrows on each redraw.
                case 9:
                    textRenderer.spacing = 1;
                    textRenderer.getTextWidth(4, strings[536].toUpperCase());
                    rowGap = textRenderer.getLineHeight(7);
                    textRenderer.getTextWidth(4, "0000000");
                    if (needsRedraw) {
                        gw.setClip(0, 0, 240, 348);
                        if (images[40] == null) {
                            gw.setColor(15659277);
                            gw.fillRect(0, 0, 240, 348);
                        } else {
                            gw.drawImage(images[40], 0, 0);
                        }
                        gw.setColor(16777215);
                        gw.fillRect(0, 0, 240, 12);
                        gw.setColor(0);
                        gw.setClip(0, 0, 240, 348);
                        textRenderer.drawText(gw, 4, strings[536].toUpperCase(), 120, 6, 41);
                        getButton(4).setLeft(17);
                        getButton(4).setTop(28);
                        getButton(4).setWidth(30);
                        getButton(4).setHeight(30);
                        gw.setColor(0);
                        // Left arrow: horizontal lines all ending at x 36, longest in the middle,
                        // pointing left.
                        for (index = 0; index < 8; index++) {
                            gw.fillRect(index + 27, 27 + (rowGap * 3 / 2 - 8) + 8 - index, 8 - index + 1, 1);
                            gw.fillRect(index + 27, 27 + (rowGap * 3 / 2 - 8) + 8 + index, 8 - index + 1, 1);
                        }
                        getButton(5).setLeft(195);
                        getButton(5).setTop(28);
                        getButton(5).setWidth(30);
                        getButton(5).setHeight(30);
                        gw.setColor(0);
                        // Right arrow: lines all starting at x 205, longest in the middle,
                        // pointing right.
                        for (index = 0; index < 8; index++) {
                            gw.fillRect(205, 27 + (rowGap * 3 / 2 - 8) + 8 - index, 8 - index + 1, 1);
                            gw.fillRect(205, 27 + (rowGap * 3 / 2 - 8) + 8 + index, 8 - index + 1, 1);
                        }
                        gw.setColor(0);
                        gw.setStrokeStyle(0);
                        gw.drawRect(39, 27, 161, rowGap * 3);
                        textRenderer.drawText(gw, 7, strings[537 + confirmIndex], 120, 27 + rowGap * 3 / 2, 155, 160);
                        rowH = 27 + (15 + rowGap * 3);
                        gw.setColor(0);
                        gw.drawRect(39, rowH - 1, 161, rowGap * 17 + 1);
                        getButton(3).setLeft(199);
                        getButton(3).setTop(rowH + 8 - 11 + 1);
                        getButton(3).setWidth(30);
                        getButton(3).setHeight(30);
                        // The up arrow appears only when earlier lines exist.
                        if (levelIndex > 0) {
                            gw.setColor(0);
                            for (index = 0; index < 8; index++) {
                                gw.fillRect(index + 213, rowH + 8 + index, 1, 8 - index + 1);
                                gw.fillRect(213 - index, rowH + 8 + index, 1, 8 - index + 1);
                            }
                        }
                        textRenderer.drawText(gw, 7, levelNames[levelIndex], 42, rowH + rowGap / 2, 155, 19);
                        rowH += rowGap * 17 - 8;
                        getButton(2).setLeft(199);
                        getButton(2).setTop(rowH - 11 + 1);
                        getButton(2).setWidth(30);
                        getButton(2).setHeight(30);
                        // The down arrow appears only when more lines follow.
                        if (levelNames.length > 1 && levelIndex < levelNames.length - 1) {
                            gw.setColor(0);
                            gw.setClip(0, 0, 240, 348);
                            for (index = 0; index < 8; index++) {
                                gw.fillRect(index + 213, rowH, 1, 8 - index + 1);
                                gw.fillRect(213 - index, rowH, 1, 8 - index + 1);
                            }
                        }
                    }
                    break;

                case 10:
                    // About screen: the same header as options, a 21-line text box, and up and
                    // down arrows with hotspots 3 and 2.
                    textRenderer.spacing = 1;
                    textRenderer.getTextWidth(4, strings[559].toUpperCase());
                    rowGap = textRenderer.getLineHeight(7);
                    textRenderer.getTextWidth(4, "0000000");
                    if (needsRedraw) {
                        gw.setClip(0, 0, 240, 348);
                        gw.drawImage(images[40], 0, 0);
                        gw.setColor(16777215);
                        gw.fillRect(0, 0, 240, 12);
                        gw.setColor(0);
                        gw.drawLine(0, 12, 240, 12);
                        gw.setClip(2, 0, Constants.DECK_EDITOR_ICONS_WIDTH[0], 12);
                        gw.drawImage(images[88], 2 - Constants.DECK_EDITOR_ICONS_OFFSET[0], 0);
                        gw.setClip(0, 0, 240, 348);
                        gw.setStrokeStyle(GraphicsWrapper.MODE_INVERTED);
                        sizeSum = 2 + (2 + Constants.DECK_EDITOR_ICONS_WIDTH[0]);
                        gw.drawLine(sizeSum, 0, sizeSum, 12);
                        sizeSum += 3;
                        textRenderer.drawText(gw, 4, strings[559].toUpperCase(), sizeSum, 6, 35);
                        gw.setClip(0, 0, 240, 348);
                        gw.setStrokeStyle(0);
                        gw.setColor(0);
                        gw.drawRect(39, 26, 161, rowGap * 21 + 1);
                        getButton(3).setLeft(199);
                        getButton(3).setTop(25);
                        getButton(3).setWidth(30);
                        getButton(3).setHeight(30);
                        if (infoIndex > 0) {
                            gw.setColor(0);
                            for (index = 0; index < 8; index++) {
                                gw.fillRect(index + 213, index + 35, 1, 8 - index + 1);
                                gw.fillRect(213 - index, index + 35, 1, 8 - index + 1);
                            }
                        }
                        textRenderer.drawText(gw, 7, infoLines[infoIndex], 42, 27 + rowGap / 2, 150, 19);
                        rowH = 27 + (rowGap * 21 - 8);
                        getButton(2).setLeft(199);
                        getButton(2).setTop(rowH - 11 + 1);
                        getButton(2).setWidth(30);
                        getButton(2).setHeight(30);
                        if (infoLines.length > 1 && infoIndex < infoLines.length - 1) {
                            gw.setColor(0);
                            gw.setClip(0, 0, 240, 348);
                            for (index = 0; index < 8; index++) {
                                gw.fillRect(index + 213, rowH, 1, 8 - index + 1);
                                gw.fillRect(213 - index, rowH, 1, 8 - index + 1);
                            }
                        }
                    }
                    break;

                case 11:
                case 12:
                    // Upsell (11) and demo (12) info: header band, title, wrapped body, and below
                    // the body the matching store address.
                    if (needsRedraw) {
                        rowGap = textRenderer.getLineHeight(7);
                        gw.setClip(0, 0, 240, 348);
                        gw.drawImage(images[40], 0, 0);
                        gw.setClip(0, 0, 240, 62);
                        gw.setColor(0);
                        gw.fillRect(0, bgOffsetY, 240, 62);
                        gw.drawImage(images[39], 120 - imageWidths[39] / 2, bgOffsetY + 31 - imageHeights[39] / 2);
                        gw.setClip(0, 0, 240, 348);
                        textRenderer.drawText(gw, 7, strings[currentState == 12 ? 24 : 561].toUpperCase(), 120, 74, 25);
                        textRenderer.drawText(gw, 7, strings[currentState == 12 ? 565 : 562].toUpperCase(), 120, rowGap + 86, 216, 24);
                        // The address's y adds the body's countLines value to the body's own y.
                        textRenderer.drawText(gw, 0, currentState == 12 ? demoUrl.toUpperCase() : upsellUrl.toUpperCase(), 120, rowGap + 98 + textRenderer.countLines(7, strings[currentState == 12 ? 565 : 562].toUpperCase(), 216), 240, 24);
                    }
                    // Redrawn every frame.
                    needsRedraw = true;
                    needsOverlayRedraw = true;
                    break;

                case 13:
                    // Same layout using strings 563 and 564, without an address.
                    if (needsRedraw) {
                        rowGap = textRenderer.getLineHeight(7);
                        gw.setClip(0, 0, 240, 348);
                        gw.drawImage(images[40], 0, 0);
                        gw.setClip(0, 0, 240, 62);
                        gw.setColor(0);
                        gw.fillRect(0, bgOffsetY, 240, 62);
                        gw.drawImage(images[39], 120 - imageWidths[39] / 2, bgOffsetY + 31 - imageHeights[39] / 2);
                        gw.setClip(0, 0, 240, 348);
                        textRenderer.drawText(gw, 7, strings[563].toUpperCase(), 120, 74, 25);
                        textRenderer.drawText(gw, 7, strings[564].toUpperCase(), 120, rowGap + 86, 216, 24);
                    }
                    needsRedraw = true;
                    needsOverlayRedraw = true;
                    break;

                case 14:
                    // The shop, deck editor and code entry screens draw themselves.
                    cardShopScreen.render(gw);
                    break;

                case 15:
                    deckEditorScreen.paint(gw);
                    break;

                case 16:
                    passwordScreen.paint(gw);
                    break;

                case 17:
                    if (needsRedraw) {
                        // The background is skipped when the prompt follows the pause menu or the
                        // language screen, so the previous frame stays underneath.
                        if (previousState != 20 && previousState != 1) {
                            gw.setClip(0, 0, 240, 348);
                            gw.drawImage(images[40], 0, 0);
                            drawOverlay(gw);
                            gw.setClip(0, 0, 240, 348);
                        }
                        textRenderer.spacing = 2;
                        // A box with a border, sized to the text wrapped at 216 px and centered on
                        // (120, 174) with 4 px padding.
                        textH = textRenderer.countLines(5, strings[483], 216);
                        colW = textRenderer.getWrappedWidth(5, strings[483], 216);
                        gw.setClip(0, 0, 240, 348);
                        gw.setColor(0);
                        gw.fillRect(120 - colW / 2 - 4, 174 - textH / 2 - 4, colW + 8, textH + 8);
                        gw.setColor(16777215);
                        gw.drawRect(120 - colW / 2 - 4, 174 - textH / 2 - 4, colW + 8 - 1, textH + 8 - 1);
                        textRenderer.spacing = 2;
                        textRenderer.drawText(gw, 5, strings[483], 120, 174, colW, 160);
                        textRenderer.resetSpacing();
                    }
                    needsRedraw = true;
                    needsOverlayRedraw = true;
                    break;

                case 18:
                    // The board draws into the top 240 by 240 area only.
                    gw.setClip(0, 0, 240, 240);
                    session.updateDisplayGameboard(gw);
                    break;

                case 19:
                    gw.setClip(0, 0, 240, 348);
                    gw.setColor(0);
                    gw.fillRect(0, 0, 240, 348);
                    textRenderer.spacing = 2;
                    // strings[535] centered on the screen; key -7 continues.
                    textRenderer.drawText(gw, 5, strings[535], 120, 174, 41);
                    textRenderer.resetSpacing();
                    needsRedraw = false;
                    break;

                // Pause menu: a header band with strings[527], then the list with all rows
                // visible.
                case 20:
                    needsRedraw = true;
                    gw.setClip(0, 0, 240, 348);
                    gw.setColor(0);
                    gw.fillRect(0, 0, 240, 348);
                    gw.setClip(0, 0, 240, 30);
                    gw.setColor(3421236);
                    gw.fillRect(0, 0, 240, 30);
                    gw.setColor(0);
                    gw.fillRect(0, 7, 240, 15);
                    textRenderer.spacing = 2;
                    textRenderer.drawText(gw, 5, strings[527], 120, 15, 41);
                    textRenderer.resetSpacing();
                    gw.setClip(0, 0, 240, 348);
                    drawMenuList(gw);
                    needsRedraw = true;
                    needsOverlayRedraw = true;
                    break;

                // Demo exit screen: strings[566] and the demo address, joined with "|", centered
                // on the screen.
                case 22:
                    needsRedraw = true;
                    gw.setClip(0, 0, 240, 348);
                    gw.setColor(0);
                    gw.fillRect(0, 0, 240, 348);
                    textRenderer.spacing = 1;
                    textRenderer.drawText(gw, 5, new StringBuffer().append(strings[566].toUpperCase()).append("|").append(demoUrl.toUpperCase()).toString(), 120, 174, 228, 40);
                    textRenderer.resetSpacing();
                    needsRedraw = true;
                    needsOverlayRedraw = true;
                    break;

                default:
                    break;
            }
            // Softkey panels and their labels go on top of every screen drawn above.
            drawHud(gw);
        }
        // Loading bar: 60 by 13 px, centered with the text under it around y 174. Its fill is
        // loadedCount * 60 / loadTotal, so 3 of 12 assets fill 15 px. The text is skipped on the
        // first two screens, which may have no strings yet.
        if (loading) {
            gw = gfx;
            // The exit prompt shows no bar.
            if (currentState != 17 && nextState != 17) {
                int barY = 174 - (textRenderer.getLineHeight(5) + 13 + 7) / 2;
                gw.setClip(0, 0, 240, 348);
                gw.setColor(0);
                gw.fillRect(0, 0, 240, 348);
                gw.setClip(90, barY, 60, 13);
                gw.setColor(0);
                gw.fillRect(90, barY, 60, 13);
                if (loadedCount <= loadTotal) {
                    int barW = loadedCount * 60 / loadTotal;
                    gw.setColor(13421772);
                    gw.fillRect(90, barY, barW - 1, 12);
                }
                if (nextState != 1 && nextState != 2) {
                    textRenderer.spacing = 1;
                    textRenderer.drawText(gw, 5, strings[484], 120, barY + 13 + 7, 25);
                    textRenderer.resetSpacing();
                }
                gw.setColor(0);
                gw.drawRect(90, barY, 60, 13);
                gw.setColor(16777215);
                gw.drawRect(91, barY + 1, 57, 10);
                gw.setColor(0);
                gw.drawRect(92, barY + 2, 55, 8);
            }
            // Once every entry is counted, the load state is cleared so paint shows the screen
            // again.
            if (loadedCount == loadTotal) {
                endLoad();
            }
        }
        gw = gfx;
        // Hotspots are drawn last, over everything else.
        buttons.drawSlots(gw);
    }

    /**
     * Fills shuffleBag (capacity 30). If any unlocked item already has a count, the deck is
     * rebuilt from those counts. Otherwise items are visited in order, wrapping around, and each
     * visit to an unlocked item adds its owned count capped at its max, until 30 entries are
     * added. With item 0 owned 2 and item 1 owned 5 (max 3), a pass starts 0, 0, 1, 1, 1.
     */
    private static void loadStageScreen() {
        int bagIndex = 0;
        int listIndex = 0;
        boolean hasRestore = false;
        shuffleBag = new CardDeck(30, false);
        for (int index = 0; index < ItemDatabase.items.length; index++) {
            if (ItemDatabase.items[index].isUnlocked() && ItemDatabase.items[index].getCount() > 0) {
                hasRestore = true;
                break;
            }
        }
        // Restore path: each unlocked item is added getCount() times.
        if (hasRestore) {
            for (int index = 0; index < ItemDatabase.items.length; index++) {
                if (ItemDatabase.items[index].isUnlocked()) {
                    for (int count = 0; count < ItemDatabase.items[index].getCount(); count++) {
                        shuffleBag.add(index);
                    }
                }
            }
            return;
        }
        while (bagIndex < 30) {
            if (ItemDatabase.items[listIndex].isUnlocked()) {
                int slot = 0;
                while (slot < ItemDatabase.items[listIndex].getOwnedCount() && slot != ItemDatabase.items[listIndex].getMax() && bagIndex != 30) {
                    shuffleBag.addTracked(listIndex);
                    bagIndex++;
                    slot++;
                }
            }
            if (++listIndex >= ItemDatabase.items.length) {
                listIndex = 0;
            }
        }
    }

    /**
     * Header band of the menu screens: a 62 px strip with image overlayImageIndex centered at
     * (120, 31).
     */
    private static void drawOverlay(GraphicsWrapper gw) {
        gw.setClip(0, 0, 240, 62);
        gw.setColor(0);
        gw.fillRect(0, 0, 240, 62);
        gw.drawImage(images[overlayImageIndex], 120 - imageWidths[overlayImageIndex] / 2, 31 - imageHeights[overlayImageIndex] / 2);
    }

    /**
     * Adds the current value to a pause-menu label. Music (11), effects (12) and vibration (13)
     * get strings[1] or strings[2] by whether the setting is on, and 27 gets the difficulty
     * number, so a label becomes label plus " 2" at difficulty 2. Other ids return the label
     * unchanged.
     */
    private String withSettingSuffix(int itemId, int labelId, String label) {
        if (itemId == 12) {
            if (SoundPlayer.effectsOn) {
                label = new StringBuffer().append(strings[labelId].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
            } else {
                label = new StringBuffer().append(strings[labelId].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
            }
        }
        if (itemId == 11) {
            if (SoundPlayer.musicOn) {
                label = new StringBuffer().append(strings[labelId].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
            } else {
                label = new StringBuffer().append(strings[labelId].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
            }
        }
        if (itemId == 13) {
            if (vibrationOn) {
                label = new StringBuffer().append(strings[labelId].toUpperCase()).append(" ").append(strings[1].toUpperCase()).toString();
            } else {
                label = new StringBuffer().append(strings[labelId].toUpperCase()).append(" ").append(strings[2].toUpperCase()).toString();
            }
        }
        if (itemId == 27) {
            label = new StringBuffer().append(strings[labelId].toUpperCase()).append(" ").append(difficultyLevel).toString();
        }
        return label;
    }

    /**
     * Draws the open sub menu rows. subOffset is the pitch times (selectedIdx - scrollOffset), and
     * drawMenuList passes selectedIndex + 1, so the first sub row sits one row below the selected
     * one. Row hotspots use press ids from 51 and keys from 46.
     */
    private void drawSubMenu(GraphicsWrapper gw, int subIdx, int selectedIdx) {
        int rowH = imageHeights[42];
        int colW = imageWidths[42] / 4;
        int rowGap = rowH - 1;
        int textH = textRenderer.getLineHeight(4);
        int subOffset = rowGap * (selectedIdx - scrollOffset);
        if (subMenuIds != null) {
            for (int idx = 0; idx < subMenuIds.length; idx++) {
                String label = strings[subMenuLabelIds[idx]].toUpperCase();
                gw.setColor(0);
                gw.fillRect(menuX + colW, menuY + (rowGap + 0) * idx + subOffset, colW - 1, rowGap);
                gw.fillRect(menuX + 2 * (colW - 1), menuY + (rowGap + 0) * idx + subOffset, 160, rowGap);
                if (showBorders != 0) {
                    gw.setColor(16777215);
                    gw.drawRect(menuX + colW - 1, menuY + (rowGap + 0) * idx + subOffset, colW - 1, rowGap);
                    gw.drawRect(menuX + 2 * (colW - 1), menuY + (rowGap + 0) * idx + subOffset, 160, rowGap);
                }
                // In the pause menu the labels also show the setting values.
                if (currentState == 20) {
                    label = withSettingSuffix(subMenuIds[idx], subMenuLabelIds[idx], label);
                }
                textRenderer.drawText(gw, 5, label, menuX + colW * 2 - 1 + 2, menuY + (rowGap + 0) * idx + subOffset + (rowGap / 2 - textH / 2), 19);
                addButton(menuX + colW - 1, menuY + (rowGap + 0) * idx + subOffset, colW + 160 + 1, rowGap + 1, idx + 51, idx + 46);
            }
            String label = strings[subMenuLabelIds[subIdx]].toUpperCase();
            gw.setColor(16777215);
            // Highlight and marker for the selected sub row; on blink-off frames the highlight is
            // skipped.
            if (!blinking || blinkTimer % 2 != 0) {
                gw.drawRect(menuX + colW, menuY + (rowGap + 0) * subIdx + subOffset, colW - 1, rowGap);
                gw.fillRect(menuX + 2 * (colW - 1), menuY + (rowGap + 0) * subIdx + subOffset, 160, rowGap);
            }
            if (showBorders != 0) {
                gw.setColor(0);
                gw.drawRect(menuX + 2 * (colW - 1), menuY + (rowGap + 0) * subIdx + subOffset, 160, rowGap);
            }
            gw.setClip(menuX + colW - 1, menuY + (rowGap + 0) * subIdx + subOffset, colW, rowH);
            gw.drawImage(images[42], menuX + colW - 1, menuY + (rowGap + 0) * subIdx + subOffset);
            if (currentState == 20) {
                label = withSettingSuffix(subMenuIds[subIdx], subMenuLabelIds[subIdx], label);
            }
            if (blinking && blinkTimer % 2 == 0) {
                textRenderer.drawText(gw, 5, label, menuX + colW * 2 - 1 + 2, menuY + (rowGap + 0) * subIdx + subOffset + (rowGap / 2 - textH / 2), 19);
            } else {
                textRenderer.drawText(gw, 4, label, menuX + colW * 2 - 1 + 2, menuY + (rowGap + 0) * subIdx + subOffset + (rowGap / 2 - textH / 2), 19);
            }
            // The blink countdown ends with a synthetic select key, as in drawMenuList.
            if (blinking) {
                blinkTimer--;
                if (blinkTimer <= 0) {
                    blinking = false;
                    keyPressed(-7);
                }
            }
        }
    }

    /**
     * Appends a two-digit number to a level row label. Story rows labelled 492 count from 1 (row 3
     * gives " 04"), and the other story rows count from row - 5 (row 7 gives " 02"). Sneak and
     * kill rows use their level id minus 5, and numbers of 10 or more get no leading zero.
     */
    private String withLevelNumber(int row, String label) {
        if (listMode == 0) {
            if (menuLabelIds[row] == 492) {
                if (row + 1 >= 10) {
                    label = new StringBuffer().append(label).append(" ").append(row + 1).toString();
                } else {
                    label = new StringBuffer().append(label).append(" 0").append(row + 1).toString();
                }
            } else if (row - 6 + 1 >= 10) {
                label = new StringBuffer().append(label).append(" ").append(row - 6 + 1).toString();
            } else {
                label = new StringBuffer().append(label).append(" 0").append(row - 6 + 1).toString();
            }
        } else if (listMode == 1) {
            if (Constants.LEVELS_SNEAK[row] - 6 + 1 >= 10) {
                label = new StringBuffer().append(label).append(" ").append(Constants.LEVELS_SNEAK[row] - 6 + 1).toString();
            } else {
                label = new StringBuffer().append(label).append(" 0").append(Constants.LEVELS_SNEAK[row] - 6 + 1).toString();
            }
        } else if (listMode == 2) {
            if (Constants.LEVELS_KILL[row] - 6 + 1 >= 10) {
                label = new StringBuffer().append(label).append(" ").append(Constants.LEVELS_KILL[row] - 6 + 1).toString();
            } else {
                label = new StringBuffer().append(label).append(" 0").append(Constants.LEVELS_KILL[row] - 6 + 1).toString();
            }
        }
        return label;
    }

    /**
     * Draws a scrolled list of up to eight rows (all rows in the pause menu): the selected row
     * with colors swapped and the image 42 marker, scroll arrows, the open sub menu, and a hotspot
     * for each visible row.
     */
    private void drawMenuList(GraphicsWrapper gw) {
        textRenderer.spacing = 2;
        int curSel = selectedIndex;
        boolean subOpen = subMenuOpen;
        int rowH = imageHeights[42];
        int colW = imageWidths[42] / 4;
        int rowGap = rowH - 1;
        int listW = colW + 160;
        int textH = textRenderer.getLineHeight(4);
        // visibleCount also bounds the drawing loop below, so lists shorter than eight draw every
        // row.
        int visibleCount = menuIds.length > 8 ? 8 : menuIds.length;
        if (currentState == 20) {
            visibleCount = menuIds.length;
        }
        int subOffset = 0;
        // scrollOffset moves one row per frame to follow the cursor and snaps at both ends. With
        // 12 rows, moving to row 8 gives offset 1 (rows 1 to 8), and jumping to row 11 gives 12 -
        // 8 = 4.
        if (curSel >= scrollOffset + visibleCount) {
            scrollOffset++;
        }
        if (curSel < scrollOffset) {
            scrollOffset--;
        }
        if (curSel == menuIds.length - 1) {
            scrollOffset = menuIds.length - visibleCount;
        }
        if (curSel == 0) {
            scrollOffset = 0;
        }
        // The up arrow sits above the list when it is scrolled or when some rows are hidden.
        if (scrollOffset > 0 || menuIds.length > visibleCount) {
            gw.setColor(0);
            for (int loop = 0; loop < 8; loop++) {
                gw.fillRect(menuX + listW / 2 + loop, menuY - 2 - 8 + loop, 1, 8 - loop + 1);
                gw.fillRect(menuX + listW / 2 - loop, menuY - 2 - 8 + loop, 1, 8 - loop + 1);
            }
        }
        // Row hotspots from the last frame (keys 21 to 45) are removed before the visible rows add
        // theirs again, so a scrolled list keeps no stale rows.
        for (int loop = 21; loop < 46; loop++) {
            GameMidlet.midletCanvas.removeButton(loop);
        }
        // A full-screen hotspot with key 8 sits behind the rows.
        addButton(0, 0, 240, 348, -1, 8);
        String label;
        for (int loop = scrollOffset; loop < visibleCount + scrollOffset; loop++) {
            label = strings[menuLabelIds[loop]].toUpperCase();
            // The selected row is skipped while its sub menu is open; subOffset then pushes the
            // following rows down by the sub menu's length.
            if (loop == curSel && subOpen) {
                subOffset = (rowGap + 0) * (subMenuIds == null ? 0 : subMenuIds.length);
            } else {
                // On the main menu, ids 2 and 4 get a different fill color.
                if (menuIds[loop] != 4 && menuIds[loop] != 2 || currentState != 5) {
                    gw.setColor(0);
                } else {
                    gw.setColor(5846166);
                }
                gw.fillRect(menuX, menuY + (rowGap + 0) * (loop - scrollOffset) + subOffset, colW - 1, rowGap);
                gw.fillRect(menuX + colW - 1, menuY + (rowGap + 0) * (loop - scrollOffset) + subOffset, 160, rowGap);
                if (showBorders != 0) {
                    gw.setColor(16777215);
                    gw.drawRect(menuX + colW - 1, menuY + (rowGap + 0) * (loop - scrollOffset) + subOffset, 160, rowGap);
                    gw.drawRect(menuX, menuY + (rowGap + 0) * (loop - scrollOffset) + subOffset, colW - 1, rowGap);
                }
                // Level list labels get numbers, and pause menu labels get setting values.
                if (currentState == 7) {
                    label = withLevelNumber(loop, label);
                } else if (currentState == 20) {
                    label = withSettingSuffix(menuIds[loop], menuLabelIds[loop], label);
                }
                textRenderer.drawText(gw, 5, label, menuX + colW + 2, menuY + (rowGap + 0) * (loop - scrollOffset) + subOffset + (rowGap / 2 - textH / 2), 19);
                if (!subOpen) {
                    addButton(menuX - 1, menuY + (rowGap + 0) * (loop - scrollOffset) + subOffset, colW + 160 + 1, rowGap + 1, loop + 26, loop + 21);
                }
            }
        }
        gw.setColor(0);
        label = strings[menuLabelIds[curSel]].toUpperCase();
        gw.fillRect(menuX, menuY + (rowGap + 0) * (curSel - scrollOffset), colW - 1, rowGap);
        gw.fillRect(menuX + colW - 1, menuY + (rowGap + 0) * (curSel - scrollOffset), 160, rowGap);
        gw.setColor(16777215);
        // Selected row with colors swapped; the fill is skipped on blink-off frames while not in a
        // sub menu.
        if (!blinking || blinkTimer % 2 != 0 || subOpen) {
            gw.drawRect(menuX + colW - 1, menuY + (rowGap + 0) * (curSel - scrollOffset), 160, rowGap);
            gw.fillRect(menuX + colW - 1, menuY + (rowGap + 0) * (curSel - scrollOffset), 160, rowGap);
        }
        if (showBorders != 0) {
            gw.setColor(0);
            gw.drawRect(menuX + colW - 1, menuY + (rowGap + 0) * (curSel - scrollOffset), 160, rowGap);
        }
        if (currentState == 7) {
            label = withLevelNumber(curSel, label);
        } else if (currentState == 20) {
            label = withSettingSuffix(menuIds[curSel], menuLabelIds[curSel], label);
        }
        if (blinking && blinkTimer % 2 == 0 && !subOpen) {
            textRenderer.drawText(gw, 5, label, menuX + colW + 2, menuY + (rowGap + 0) * (curSel - scrollOffset) + (rowGap / 2 - textH / 2), 19);
        } else {
            textRenderer.drawText(gw, 4, label, menuX + colW + 2, menuY + (rowGap + 0) * (curSel - scrollOffset) + (rowGap / 2 - textH / 2), 19);
        }
        if (blinking && !subOpen) {
            blinkTimer--;
            if (blinkTimer <= 0) {
                blinking = false;
                keyPressed(-7);
            }
        }
        // With a sub menu open the parent row shows only an outlined marker cell; otherwise it
        // shows the image 42 marker.
        if (subOpen) {
            gw.setColor(16777215);
            gw.drawRect(menuX, menuY + (rowGap + 0) * (curSel - scrollOffset), colW - 1, rowGap);
        } else {
            gw.setClip(menuX, menuY + (rowGap + 0) * (curSel - scrollOffset), colW, rowH);
            gw.drawImage(images[42], menuX, menuY + (rowGap + 0) * (curSel - scrollOffset));
        }
        // A down arrow under the visible rows for lists over eight rows, unless the last row is
        // selected.
        if (curSel != menuIds.length - 1 && menuIds.length > 8) {
            gw.setColor(0);
            gw.setClip(0, 0, 240, 348);
            for (int loop = 0; loop < 8; loop++) {
                gw.fillRect(menuX + listW / 2 + loop, menuY + (rowGap + 0) * visibleCount + 2, 1, 8 - loop + 1);
                gw.fillRect(menuX + listW / 2 - loop, menuY + (rowGap + 0) * visibleCount + 2, 1, 8 - loop + 1);
            }
        }
        if (subMenuOpen) {
            // The sub menu is drawn last so it covers the rows beneath it.
            drawSubMenu(gw, subSelectedIndex, selectedIndex + 1);
        }
        textRenderer.resetSpacing();
    }

    /**
     * Draws the left and right softkey panels from image 41 and chooses their labels by state and
     * menuMode, then adds the two layout hotspots.
     */
    private void drawHud(GraphicsWrapper gw) {
        if (currentState == 5 || currentState == 1 || currentState == 2 || currentState == 15 || currentState == 17 || currentState == 7 || currentState == 8 || currentState == 14 || currentState == 4 || currentState == 9 || currentState == 20 || currentState == 16 || currentState == 6 || currentState == 10 || currentState == 11 || currentState == 13 || currentState == 12 || currentState == 22) {
            // Left panel: a filled area plus two cells of image 41 on row panelOffsetY.
            if (!hudHidden) {
                gw.setClip(0, panelOffsetY, 72, 35);
                gw.setColor(0);
                gw.fillRect(0, panelOffsetY, 72, 35);
                gw.setClip(72, panelOffsetY, Constants.SOFTKEYS_IMAGE_WIDTHS[1], 35);
                gw.drawImage(images[41], 72 - Constants.SOFTKEYS_IMAGE_OFFSETS[1], panelOffsetY);
                gw.setClip(4, panelOffsetY, Constants.SOFTKEYS_IMAGE_WIDTHS[5], 35);
                gw.drawImage(images[41], 0 - Constants.SOFTKEYS_IMAGE_OFFSETS[5] + 4, panelOffsetY);
            }
            // The right panel is left out on the help, about, upsell and demo info screens, and on
            // the demo exit screen unless demoMode is 2.
            if (currentState != 9 && currentState != 10 && currentState != 11 && currentState != 12 && (currentState == 22 && demoMode == 2 || currentState != 22)) {
                gw.setClip(panelX, panelY, Constants.SOFTKEYS_IMAGE_WIDTHS[0], 35);
                gw.drawImage(images[41], panelX - Constants.SOFTKEYS_IMAGE_OFFSETS[0], panelY);
                gw.setClip(panelX + Constants.SOFTKEYS_IMAGE_WIDTHS[0], panelY, 72, 35);
                gw.setColor(0);
                gw.fillRect(panelX + Constants.SOFTKEYS_IMAGE_WIDTHS[0], panelY, 72, 35);
                gw.setClip(240 - (Constants.SOFTKEYS_IMAGE_WIDTHS[4] + 4), panelY, Constants.SOFTKEYS_IMAGE_WIDTHS[4], 35);
                gw.drawImage(images[41], 240 - Constants.SOFTKEYS_IMAGE_OFFSETS[4] - (Constants.SOFTKEYS_IMAGE_WIDTHS[4] + 4), panelY);
                gw.setClip(0, 0, 240, 348);
            }
            textRenderer.spacing = 1;
            if (currentState == 5 || currentState == 15 || currentState == 17 || currentState == 7 || currentState == 8 || currentState == 14 || currentState == 4 || currentState == 9 || currentState == 20 || currentState == 16 || currentState == 10 || currentState == 11 || currentState == 13 || currentState == 6 || currentState == 12 || currentState == 22) {
                // menuMode 0 shows strings[7] or strings[6] on the left, chosen by trialActive,
                // and strings[5] on the right. Other modes pick labels per state: the exit prompt
                // shows both, and the deck editor hides its left label while awaiting a result.
                switch (menuMode) {
                    case 0:
                        if (currentState != 6) {
                            if (trialActive) {
                                textRenderer.drawText(gw, 2, strings[7], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[5] + 8, panelOffsetY + 17, 35);
                            } else {
                                textRenderer.drawText(gw, 2, strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[5] + 8, panelOffsetY + 17, 35);
                            }
                        }
                        textRenderer.drawText(gw, 2, strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[4] - 8, panelY + 17, 37);
                        break;

                    default:
                        if (currentState == 17) {
                            textRenderer.drawText(gw, 2, strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[5] + 8, panelOffsetY + 17, 35);
                            textRenderer.drawText(gw, 2, strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[4] - 8, panelY + 17, 37);
                            break;
                        } else if (currentState == 15) {
                            if (!deckEditorScreen.isAwaitingResult()) {
                                textRenderer.drawText(gw, 2, strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[5] + 8, panelOffsetY + 17, 35);
                            }
                            textRenderer.drawText(gw, 2, strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[4] - 8, panelY + 17, 37);
                            break;
                        } else if (currentState == 22) {
                            if (demoMode == 2) {
                                textRenderer.drawText(gw, 2, strings[21], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[6] - 8, panelY + 17, 37);
                            }
                            textRenderer.drawText(gw, 2, strings[10], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[3] + 8, panelOffsetY + 17, 35);
                            break;
                        } else {
                            if (currentState != 6) {
                                textRenderer.drawText(gw, 2, strings[6], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[5] + 8, panelOffsetY + 17, 35);
                            }
                            if (currentState == 9 || currentState == 10 || currentState == 11 || currentState == 13 || currentState == 12) {
                                if (currentState == 13) {
                                    textRenderer.drawText(gw, 2, strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[4] - 8, panelY + 17, 37);
                                    break;
                                }
                            } else {
                                textRenderer.drawText(gw, 2, strings[5], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[4] - 8, panelY + 17, 37);
                            }
                            break;
                        }
                }
            } else if (currentState == 1) {
                // The first two screens run before a language table is chosen, so their labels
                // come from the per-language STR_SPLASH arrays indexed by selectedOption.
                textRenderer.drawText(gw, 2, Constants.STR_SPLASH_EXIT[selectedOption], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[5] + 8, panelOffsetY + 17, 35);
                textRenderer.drawText(gw, 2, Constants.STR_SPLASH_ENTER[selectedOption], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[4] - 8, panelY + 17, 37);
            } else if (currentState == 2) {
                // Back is labelled only when it works, that is, without a save.
                if (!hasSaveRecord()) {
                    textRenderer.drawText(gw, 2, Constants.STR_SPLASH_BACK[selectedOption], 0 + Constants.SOFTKEYS_IMAGE_WIDTHS[5] + 8, panelOffsetY + 17, 35);
                }
                textRenderer.drawText(gw, 2, Constants.STR_SPLASH_ENTER[selectedOption], 240 - Constants.SOFTKEYS_IMAGE_WIDTHS[4] - 8, panelY + 17, 37);
            }
            textRenderer.resetSpacing();
        }
        addButtonFromCodes(LayoutConstants2.defaultRect);
        addButtonFromCodes(LayoutConstants2.altRect);
    }

    /**
     * Main menu drawing. strings[567] fills the screen while a new-game confirmation is pending
     * (only with progress), strings[568] while the trial message is up, and otherwise the
     * background and list are drawn.
     */
    private void drawDialog(GraphicsWrapper gw) {
        if (!confirmed && unlockedLevel > 0 && (needsRedraw || needsOverlayRedraw)) {
            gw.setClip(0, 0, 240, 348);
            gw.setColor(0);
            gw.fillRect(0, 0, 240, 348);
            textRenderer.spacing = 2;
            textRenderer.drawText(gw, 5, strings[567].toUpperCase(), 120, 174, 236, 40);
            textRenderer.resetSpacing();
        } else if (!trialActive && (needsRedraw || needsOverlayRedraw)) {
            gw.setClip(0, 0, 240, 348);
            gw.setColor(0);
            gw.fillRect(0, 0, 240, 348);
            textRenderer.spacing = 2;
            textRenderer.drawText(gw, 5, strings[568].toUpperCase(), 120, 174, 236, 40);
            textRenderer.resetSpacing();
        } else {
            if (needsRedraw) {
                gw.setClip(0, 0, 240, 348);
                gw.drawImage(images[100], 0, 0);
                drawOverlay(gw);
                gw.setClip(0, 0, 240, 348);
            }
            // The list is not drawn while either message is up.
            if (confirmed && trialActive) {
                drawMenuList(gw);
            }
        }
        needsRedraw = false;
        needsOverlayRedraw = false;
    }

    /**
     * Clears the load state; also used when gameplay resumes from the pause menu with nothing
     * loaded.
     */
    private void endLoad() {
        loading = false;
        loadTotal = 0;
        loadedCount = 0;
    }

    /**
     * Handles keys for the main menu, level list and pause menu, and returns the new cursor index.
     * It acts only when subOpen is false; updateSelection calls it for the root with subMenuOpen
     * and then for the sub menu with false, so one list reacts at a time.
     */
    private int handleMenuInput(int index, int[] items, boolean subOpen) {
        if (!subOpen) {
            // Up and down wrap around, but the cursor stays put while a confirmation or the trial
            // message is showing.
            if ((keyBits & 1) != 0) {
                if (confirmed && trialActive) {
                    index--;
                    if (index < 0) {
                        index = items.length - 1;
                    }
                    needsOverlayRedraw = true;
                }
            } else if ((keyBits & 4) != 0) {
                if (confirmed && trialActive) {
                    index++;
                    if (index > items.length - 1) {
                        index = 0;
                    }
                    needsOverlayRedraw = true;
                }
            } else if ((keyBits & 16) != 0 || (keyBits & 512) != 0) {
                // Select: every branch requests a redraw and drops the hotspots, and the action
                // depends on the screen.
                needsRedraw = true;
                clearButtons();
                // Level list: starts the chosen level. A demo without upsell goes through state 13
                // first.
                if (currentState == 7) {
                    selectedSlot = items[index];
                    subMenuOpen = false;
                    menuMode = -1;
                    if (demoMode == 0) {
                        nextState = 18;
                    } else if (upsellValue == 0) {
                        nextState = 13;
                    } else {
                        nextState = 18;
                    }
                } else if (currentState == 20) {
                    switch (items[index]) {
                        case 11:
                            subMenuOpen = true;
                            soundPlayer.toggleMusic();
                            soundPlayer.play(0, 13, 0);
                            menuMode = 11;
                            break;

                        case 12:
                            subMenuOpen = true;
                            soundPlayer.toggleEffects();
                            if (SoundPlayer.effectsOn) {
                                soundPlayer.play(0, 13, 0);
                            }
                            menuMode = 12;
                            break;

                        case 13:
                            soundPlayer.play(0, 13, 0);
                            subMenuOpen = true;
                            toggleVibration();
                            if (vibrationOn) {
                                vibrate(200);
                            }
                            menuMode = 13;
                            break;

                        case 27:
                            soundPlayer.play(0, 13, 0);
                            difficultyLevel++;
                            if (difficultyLevel > 3) {
                                difficultyLevel = 1;
                            }
                            break;

                        case 25:
                            soundPlayer.play(0, 12, 0);
                            menuMode = -1;
                            subMenuOpen = false;
                            nextState = 9;
                            break;

                        case 26:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = true;
                            setMenuItems(Constants.MAIN_MENU_PAUSE_MENU_OPTIONS, 42, subMenuOpen);
                            menuMode = 26;
                            break;

                        case 28:
                            menuMode = -1;
                            subMenuOpen = false;
                            nextState = 17;
                            break;
                    }
                } else {
                    // The main menu and its sub menus share these ids.
                    switch (items[index]) {
                        case 1:
                            soundPlayer.play(0, 12, 0);
                            // Quick-play sub menu: the full list when bonusUnlocked, a partly
                            // locked list when both the gun and knife lists have rows, otherwise
                            // the most locked list.
                            subMenuOpen = true;
                            if (bonusUnlocked) {
                                setMenuItems(Constants.MAIN_MENU_OPTIONS_QUICK_PLAY, 32, subMenuOpen);
                            } else if (gunCount > 0 && knifeCount > 0) {
                                setMenuItems(Constants.MAIN_MENU_OPTIONS_QUICK_PLAY_LOCKED, 32, subMenuOpen);
                            } else {
                                setMenuItems(Constants.MAIN_MENU_OPTIONS_QUICK_PLAY_SNEAK_KILL_LOCKED, 32, subMenuOpen);
                            }
                            menuMode = 1;
                            break;

                        case 5:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = true;
                            // Story sub menu: one list once unlockedLevel is at least 1, another
                            // before that.
                            if (unlockedLevel >= 1) {
                                setMenuItems(Constants.MAIN_MENU_OPTIONS_STORY_MODE, 36, subMenuOpen);
                            } else {
                                setMenuItems(Constants.MAIN_MENU_OPTIONS_STORY_MODE_FIRST, 36, subMenuOpen);
                            }
                            menuMode = 5;
                            break;

                        case 6:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = true;
                            setMenuItems(Constants.MAIN_MENU_OPTIONS_DECK, 38, subMenuOpen);
                            menuMode = 6;
                            break;

                        // 17, 16 and 18 open the level list in modes 2, 1 and 3.
                        case 17:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            subSelectedIndex = 0;
                            listMode = 2;
                            nextState = 7;
                            break;

                        case 16:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            subSelectedIndex = 0;
                            listMode = 1;
                            nextState = 7;
                            break;

                        case 18:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 7;
                            subSelectedIndex = 0;
                            listMode = 3;
                            break;

                        // 15 starts a random level at once: from 6 to unlockedLevel, or 6 or 7
                        // while unlockedLevel is 6 or less.
                        case 15:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 18;
                            subSelectedIndex = 0;
                            listMode = 4;
                            if (unlockedLevel > 6) {
                                selectedSlot = randomInRange(6, unlockedLevel);
                            } else {
                                selectedSlot = randomInRange(6, 7);
                            }
                            break;

                        // 20 starts story mode at the highest unlocked level.
                        case 20:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            if (demoMode != 0 && upsellValue == 0) {
                                nextState = 13;
                            } else {
                                nextState = 18;
                            }
                            subSelectedIndex = 0;
                            listMode = 0;
                            selectedSlot = unlockedLevel;
                            break;

                        case 19:
                            // 19 restarts story mode from level 0. With progress, the first select
                            // only raises the confirmation; a second select resets unlockedLevel
                            // to 0 and starts, and back cancels.
                            if (confirmed && unlockedLevel > 0) {
                                confirmed = false;
                            } else {
                                confirmed = true;
                                soundPlayer.play(0, 12, 0);
                                subMenuOpen = false;
                                menuMode = -1;
                                subSelectedIndex = 0;
                                listMode = 0;
                                if (demoMode != 0 && upsellValue == 0) {
                                    nextState = 13;
                                } else {
                                    nextState = 18;
                                }
                                selectedSlot = 0;
                                unlockedLevel = 0;
                            }
                            break;

                        case 2:
                        case 4:
                            // 2 and 4 with upsellValue 1 or demoMode 1 open the demo (2) or upsell
                            // (4) info screen. Otherwise the first select shows the trial message,
                            // and a second opens demoUrl or upsellUrl and closes the app, even
                            // when the request throws.
                            if (upsellValue == 1 || demoMode == 1) {
                                if (items[index] == 2) {
                                    nextState = 12;
                                } else {
                                    nextState = 11;
                                }
                                soundPlayer.play(0, 12, 0);
                                subMenuOpen = false;
                                menuMode = -1;
                            } else if (trialActive) {
                                trialActive = false;
                            } else {
                                try {
                                    exitingToStore = true;
                                    if (items[index] == 2) {
                                        midlet.platformRequest(demoUrl);
                                    } else {
                                        midlet.platformRequest(upsellUrl);
                                    }
                                    midlet.notifyDestroyed();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    midlet.notifyDestroyed();
                                }
                            }
                            subSelectedIndex = 0;
                            break;

                        // 3 goes through state 13 before playing from the highest unlocked level.
                        case 3:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            subSelectedIndex = 0;
                            listMode = 0;
                            nextState = 13;
                            selectedSlot = unlockedLevel;
                            break;

                        // 21, 22 and 23 open the deck editor, shop and code entry; 7, 8 and 9
                        // below open help, options and about.
                        case 21:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 15;
                            subSelectedIndex = 0;
                            break;

                        case 22:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 14;
                            subSelectedIndex = 0;
                            break;

                        case 23:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 16;
                            subSelectedIndex = 0;
                            break;

                        case 7:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 9;
                            break;

                        case 8:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 8;
                            break;

                        case 9:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            menuMode = -1;
                            nextState = 10;
                            break;
                    }
                }
            } else if ((keyBits & 256) != 0) {
                clearButtons();
                needsRedraw = true;
                if (currentState == 7) {
                    subMenuIds = null;
                    subMenuLabelIds = null;
                    subSelectedIndex = 0;
                    // Resetting the local index makes the caller store 0 as the new cursor.
                    index = 0;
                    scrollOffset = 0;
                    nextState = 5;
                    confirmed = true;
                } else if (currentState == 20) {
                    if (menuMode != 24) {
                        subMenuOpen = false;
                        setMenuItems(Constants.MAIN_MENU_PAUSE_MENU, 47, subMenuOpen);
                        subMenuIds = null;
                        subMenuLabelIds = null;
                        subSelectedIndex = 0;
                        index = 0;
                        scrollOffset = 0;
                        menuMode = 24;
                    } else {
                        subMenuOpen = false;
                        scrollOffset = 0;
                        menuMode = -1;
                        nextState = 18;
                    }
                } else if (menuMode != 0) {
                    subMenuOpen = false;
                    if (upsellValue != 0) {
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_MAIN_GET_MORE, 23, subMenuOpen);
                    } else if (demoMode != 0) {
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_MAIN_DEMO, 24, subMenuOpen);
                    } else {
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_MAIN, 23, subMenuOpen);
                    }
                    subMenuIds = null;
                    subMenuLabelIds = null;
                    subSelectedIndex = 0;
                    index = 0;
                    scrollOffset = 0;
                    menuMode = 0;
                    confirmed = true;
                } else if (!trialActive) {
                    trialActive = true;
                } else {
                    confirmed = true;
                    subMenuOpen = false;
                    scrollOffset = 0;
                    menuMode = -1;
                    nextState = 17;
                }
            }
            // Cleared so the sub menu call in the same frame does not see the key again.
            keyBits = 0;
        }
        return index;
    }

    /**
     * Copies items into the root or sub menu arrays and builds labels as labelBase plus (id -
     * first id); ids 10, 11 and 12 with base 41 get labels 41, 42 and 43.
     */
    private static void setMenuItems(int[] items, int labelBase, boolean subMenu) {
        if (subMenu) {
            subMenuIds = new int[items.length];
            for (int index1 = 0; index1 < items.length; index1++) {
                subMenuIds[index1] = items[index1];
            }
            subMenuLabelIds = new int[items.length];
            for (int index1 = 0; index1 < items.length; index1++) {
                subMenuLabelIds[index1] = labelBase + (subMenuIds[index1] - subMenuIds[0]);
            }
            return;
        }
        menuIds = new int[items.length];
        for (int index2 = 0; index2 < items.length; index2++) {
            menuIds[index2] = items[index2];
        }
        menuLabelIds = new int[items.length];
        for (int index2 = 0; index2 < items.length; index2++) {
            menuLabelIds[index2] = labelBase + (menuIds[index2] - menuIds[0]);
        }
    }

    /**
     * Runs the root list, then the sub menu if one is open; only the call whose subOpen argument
     * is false reacts.
     */
    private void updateSelection() {
        selectedIndex = handleMenuInput(selectedIndex, menuIds, subMenuOpen);
        if (subMenuOpen) {
            subSelectedIndex = handleMenuInput(subSelectedIndex, subMenuIds, false);
        }
    }

    /**
     * Options input. Up and down always wrap. Back in a sub menu returns to the options root, and
     * back on the root saves and returns to the main menu. Select first applies a sub menu choice
     * by menuMode and rebuilds the root, then opens a sub menu for items[index].
     */
    private int handleListInput(int index, int[] items, boolean subOpen) {
        if (!subOpen) {
            if ((keyBits & 1) != 0) {
                index--;
                if (index < 0) {
                    index = items.length - 1;
                }
                needsOverlayRedraw = true;
            } else if ((keyBits & 4) != 0) {
                index++;
                if (index > items.length - 1) {
                    index = 0;
                }
                needsOverlayRedraw = true;
            } else if ((keyBits & 16) == 0 && (keyBits & 512) == 0) {
                if ((keyBits & 256) != 0) {
                    clearButtons();
                    needsRedraw = true;
                    if (menuMode != 8) {
                        subMenuOpen = false;
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_OPTIONS, 41, subMenuOpen);
                        subMenuIds = null;
                        subMenuLabelIds = null;
                        subSelectedIndex = 0;
                        index = 0;
                        scrollOffset = 0;
                        menuMode = 8;
                    } else {
                        menuMode = 0;
                        saveGame();
                        subMenuOpen = false;
                        scrollOffset = 0;
                        index = 0;
                        subSelectedIndex = 0;
                        nextState = 5;
                    }
                }
            } else {
                needsRedraw = true;
                clearButtons();
                switch (menuMode) {
                    // Difficulty is the row index plus one, so row 0 gives 1 and row 2 gives 3.
                    case 10: {
                        soundPlayer.play(0, 13, 0);
                        difficultyLevel = index + 1;
                        subMenuOpen = false;
                        menuMode = 8;
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_OPTIONS, 41, subMenuOpen);
                        subSelectedIndex = 0;
                        index = 0;
                        break;
                    }
                    case 11: {
                        // Row 0 turns music on, and music starts or stops at once.
                        SoundPlayer.musicOn = index == 0;
                        if (SoundPlayer.effectsOn) {
                            soundPlayer.play(0, 13, 0);
                        }
                        if (SoundPlayer.musicOn) {
                            soundPlayer.play(1, 0, -1);
                        } else {
                            SoundPlayer.stopChannel(1);
                        }
                        subMenuOpen = false;
                        menuMode = 8;
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_OPTIONS, 41, subMenuOpen);
                        subSelectedIndex = 0;
                        index = 0;
                        break;
                    }
                    case 12: {
                        // Rows: 0 turns both off, 1 music only, 2 effects only.
                        switch (index) {
                            case 0: {
                                SoundPlayer.musicOn = false;
                                SoundPlayer.effectsOn = false;
                                break;
                            }
                            case 1: {
                                SoundPlayer.musicOn = true;
                                SoundPlayer.effectsOn = false;
                                break;
                            }
                            case 2: {
                                SoundPlayer.musicOn = false;
                                SoundPlayer.effectsOn = true;
                            }
                        }
                        if (SoundPlayer.musicOn) {
                            soundPlayer.play(1, 0, -1);
                        } else {
                            SoundPlayer.stopChannel(1);
                        }
                        if (SoundPlayer.effectsOn) {
                            soundPlayer.play(0, 13, 0);
                        }
                        subMenuOpen = false;
                        menuMode = 8;
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_OPTIONS, 41, subMenuOpen);
                        subSelectedIndex = 0;
                        index = 0;
                        break;
                    }
                    case 13: {
                        soundPlayer.play(0, 13, 0);
                        // Row 0 turns vibration on and gives a 200 ms sample.
                        vibrationOn = index == 0;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                        subMenuOpen = false;
                        menuMode = 8;
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_OPTIONS, 41, subMenuOpen);
                        subSelectedIndex = 0;
                        index = 0;
                        break;
                    }
                    case 14: {
                        soundPlayer.play(0, 13, 0);
                        // The row index is the language; its table is loaded at once so the
                        // redrawn options use it.
                        selectedOption = index;
                        strings = CardDeck.loadStrings(Constants.LANG_BINS[selectedOption], 0, 569);
                        subMenuOpen = false;
                        menuMode = 8;
                        setMenuItems(Constants.MAIN_MENU_OPTIONS_OPTIONS, 41, subMenuOpen);
                        subSelectedIndex = 0;
                        index = 0;
                    }
                }
                // Opens a sub menu for the selected root id: 11 music, 12 sound, 13 vibration, 14
                // language with labels from 504, and 10 difficulty with labels from 51.
                switch (items[index]) {
                    case 11: {
                        if (SoundPlayer.effectsOn) {
                            soundPlayer.play(0, 12, 0);
                        }
                        subMenuOpen = true;
                        setMenuItems(Constants.OPTIONS_MUSIC, 1, subMenuOpen);
                        menuMode = 11;
                        break;
                    }
                    case 12: {
                        if (SoundPlayer.effectsOn) {
                            soundPlayer.play(0, 12, 0);
                        }
                        subMenuOpen = true;
                        setMenuItems(Constants.OPTIONS_SOUND, 2, subMenuOpen);
                        menuMode = 12;
                        break;
                    }
                    case 13: {
                        soundPlayer.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenuItems(Constants.OPTIONS_VIBRATIONS, 1, subMenuOpen);
                        menuMode = 13;
                        break;
                    }
                    case 14: {
                        soundPlayer.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenuItems(Constants.OPTIONS_LANGUAGE, 504, subMenuOpen);
                        menuMode = 14;
                        break;
                    }
                    case 10: {
                        soundPlayer.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenuItems(Constants.OPTIONS_ACTION_SPEED, 51, subMenuOpen);
                        menuMode = 10;
                    }
                }
            }
            // Cleared so the sub menu call in the same frame does not repeat the key.
            keyBits = 0;
        }
        return index;
    }

    /**
     * Exit handler of the language screen: it frees nothing, only collects garbage.
     */
    private void resetStateFlags() {
        try {
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the sound prompt; it also shows the left softkey panel again.
     */
    private void resetHudAndFlags() {
        try {
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
            hudHidden = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the splash: resets its clock and frees the splash images.
     */
    private void startCountdown() {
        try {
            startTime = 0;
            nowTime = 0;
            releaseImages(Constants.LOAD_STATE_SPLASH);
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the intro: frees the intro images.
     */
    private void loadResultScreen() {
        try {
            releaseImages(Constants.LOAD_STATE_SPLASH_INTRO);
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the upsell and demo info screens.
     */
    private void finishTransition() {
        try {
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of state 13. When gameplay follows, it stops menu music, frees the main-menu
     * images and menu arrays, and resets the header image.
     */
    private void resetToTitle() {
        try {
            if (nextState == 18) {
                SoundPlayer.stopChannel(1);
                releaseImages(Constants.LOAD_STATE_MAIN_MENU);
                clearMenuLists();
                overlayImageIndex = 0;
                GraphicsWrapper.collectGarbage();
            }
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the main menu. It frees the menu assets only when gameplay follows, and
     * always resets the cursor.
     */
    private void resetCursor() {
        try {
            if (nextState == 18) {
                SoundPlayer.stopChannel(1);
                releaseImages(Constants.LOAD_STATE_MAIN_MENU);
                clearMenuLists();
                overlayImageIndex = 0;
                GraphicsWrapper.collectGarbage();
            }
            subSelectedIndex = 0;
            selectedIndex = 0;
            scrollOffset = 0;
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of state 6: clears the name, its lines and the cursor.
     */
    private void resetPlayerName() {
        try {
            pendingSave = false;
            playerName = "";
            nameLineIndex = 0;
            nameLines = null;
            subSelectedIndex = 0;
            selectedIndex = 0;
            scrollOffset = 0;
            hudHidden = false;
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the level list, with the same rule as the main menu.
     */
    private void resetMenuIndices() {
        try {
            if (nextState == 18) {
                SoundPlayer.stopChannel(1);
                releaseImages(Constants.LOAD_STATE_MAIN_MENU);
                clearMenuLists();
                overlayImageIndex = 0;
                GraphicsWrapper.collectGarbage();
            }
            scrollOffset = 0;
            subSelectedIndex = 0;
            selectedIndex = 0;
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the deck editor: saves first, then drops the screen and frees its images.
     */
    private void closeDeckEditor() {
        try {
            saveGame();
            deckEditorScreen = null;
            releaseImages(Constants.LOAD_STATE_DECK_EDITOR);
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of the shop: hotspots are cleared first, then it saves and frees as above.
     */
    private void closeCardShop() {
        clearButtons();
        try {
            saveGame();
            cardShopScreen = null;
            releaseImages(Constants.LOAD_STATE_CARD_SHOP);
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exit handler of code entry: saves and frees the shop's image list, which its entry loaded.
     */
    private void closePassword() {
        try {
            saveGame();
            passwordScreen = null;
            releaseImages(Constants.LOAD_STATE_CARD_SHOP);
            GraphicsWrapper.collectGarbage();
            stateChanged = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Gameplay entry. From the pause menu nothing loads and play resumes. Otherwise the first pass
     * queues the level's images followed by the shared in-game list, later passes load them, and
     * at the end a new GameBoard is created for selectedSlot and listMode.
     */
    private void loadPauseScreen() {
        if (currentState == 20) {
            needsRedraw = true;
            busy = false;
            endLoad();
            return;
        }
        if (loadQueue == null) {
            int index = selectedSlot;
            // Weapon mode uses level image set 10 for slots 0 to 3 and set 17 for higher slots.
            if (listMode == 3) {
                if (index < 4) {
                    index = 10;
                } else {
                    index = 17;
                }
            }
            int[] queue = new int[Constants.LOAD_STATE_IN_GAME.length + Constants.LEVELS_IMAGES[index].length];
            for (int i = 0; i < Constants.LEVELS_IMAGES[index].length; i++) {
                queue[i] = Constants.LEVELS_IMAGES[index][i];
                // In weapon mode, entry 6 of the set is replaced by sprite sheet 110, 111 or 112
                // for slots 0, 2 and 3; other slots keep the set's own entry.
                if (listMode == 3 && i == 6) {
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
            // The shared in-game list follows the level's own entries in the same queue.
            for (int i = Constants.LEVELS_IMAGES[index].length; i < Constants.LEVELS_IMAGES[index].length + Constants.LOAD_STATE_IN_GAME.length; i++) {
                queue[i] = Constants.LOAD_STATE_IN_GAME[i - Constants.LEVELS_IMAGES[index].length];
            }
            queueAssets(queue);
        } else {
            // The board image and its graphics wrapper are created once if absent, before the
            // level's assets load.
            if (GameBoard.boardImageBuffer == null) {
                GameBoard.boardImageBuffer = Image.createImage(GameBoard.BUFFER_PIXEL_WIDTH, GameBoard.BUFFER_PIXEL_HEIGHT);
            }
            if (GameBoard.boardImageGraphics == null) {
                GameBoard.boardImageGraphics = new GraphicsWrapper(GameBoard.boardImageBuffer.getGraphics());
            }
            loadNextAsset();
        }
        if (loadedCount >= loadTotal) {
            // busy clears only once the session exists, so the transition commits with a ready
            // board.
            session = new GameBoard(240, 240, selectedSlot, listMode);
            busy = false;
            needsRedraw = true;
        }
    }

    /**
     * This is the gameplay update (state 18). The -7 key (bit 512) opens the pause menu while the
     * session reports state 20 or 2. When the session's level matches selectedSlot, keys and
     * update are forwarded to it. When GameBoard.currentLevel has moved on in story mode, the old
     * level's assets are released and the new level's assets are streamed in before play
     * continues.
     */
    private void loadStageAssets() {
        if (session.getCurrentState() == 20 || session.getCurrentState() == 2) {
            // Returning here leaves the key bit set; the transition frame clears keyBits before
            // the pause menu reads input.
            if ((keyBits & 512) != 0) {
                nextState = 20;
                return;
            }
        }
        if (GameBoard.currentLevel == selectedSlot || listMode != 0) {
            try {
                // An exception from the session's update is printed and the frame continues, so it
                // does not end the game thread.
                session.updateGameLogic(keyBits);
                session.updateGameHud();
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        }
        if (loadQueue == null) {
            // Only the old level's own list is freed; the shared in-game assets stay loaded.
            for (int index = 0; index < Constants.LEVELS_IMAGES[selectedSlot].length; index++) {
                int itemIndex;
                // Ids inside the images array are dropped as images, except 18. 18 and the higher
                // ids name SpriteSheet data, which is released instead.
                if (Constants.LEVELS_IMAGES[selectedSlot][index] < images.length && Constants.LEVELS_IMAGES[selectedSlot][index] != 18) {
                    images[Constants.LEVELS_IMAGES[selectedSlot][index]] = null;
                } else if ((itemIndex = Constants.LEVELS_IMAGES[selectedSlot][index]) == 102) {
                    if (Bomber.sharedAssets != null) {
                        Bomber.sharedAssets.unload();
                    }
                } else if (itemIndex == 103) {
                    if (Unit.swordsmanSprites != null) {
                        Unit.swordsmanSprites.unload();
                    }
                } else if (itemIndex == 105) {
                    if (Unit.spearmanSprites != null) {
                        Unit.spearmanSprites.unload();
                    }
                } else if (itemIndex == 104) {
                    if (Unit.archerSprites != null) {
                        Unit.archerSprites.unload();
                    }
                } else if (itemIndex == 107) {
                    if (Unit.horsemanSprites != null) {
                        Unit.horsemanSprites.unload();
                    }
                } else if (itemIndex == 109) {
                    if (Unit.bossSprites != null) {
                        Unit.bossSprites.unload();
                    }
                } else if (itemIndex == 18) {
                    if (Unit.trapSprites != null) {
                        Unit.trapSprites.unload();
                    }
                } else if (itemIndex == 108) {
                    if (Unit.shieldSprites != null) {
                        Unit.shieldSprites.unload();
                    }
                } else if (itemIndex == 106) {
                    if (Unit.catapultSprites != null) {
                        Unit.catapultSprites.unload();
                    }
                } else if (itemIndex == 110) {
                    if (Unit.ballistaSprites != null) {
                        Unit.ballistaSprites.unload();
                    }
                } else if (itemIndex == 111) {
                    if (Unit.towerSprites != null) {
                        Unit.towerSprites.unload();
                    }
                } else if (itemIndex == 112 && Unit.mageSprites != null) {
                    Unit.mageSprites.unload();
                }
            }
            GraphicsWrapper.collectGarbage();
            // Queues the new level's list; paint skips drawing during these passes because the
            // level differs from selectedSlot.
            queueAssets(Constants.LEVELS_IMAGES[GameBoard.currentLevel]);
        } else {
            loadNextAsset();
        }
        if (loadedCount >= loadTotal) {
            // Once selectedSlot matches GameBoard.currentLevel again, the next frame goes back to
            // forwarding input to the session and paint() draws it again.
            selectedSlot = GameBoard.currentLevel;
        }
    }

    /**
     * Ends the session: releases the board buffer and the level, frees the shared in-game images
     * and the level's image set (mapped as in loadPauseScreen for weapon mode), and unloads and
     * clears the sprite sheets. session must be non-null.
     */
    private void unloadResources() {
        GameBoard.releaseTileBuffer();
        session.unloadLevel();
        session = null;
        for (int index1 = 0; index1 < Constants.LOAD_STATE_IN_GAME.length; index1++) {
            if (Constants.LOAD_STATE_IN_GAME[index1] < images.length) {
                images[Constants.LOAD_STATE_IN_GAME[index1]] = null;
            }
        }
        GraphicsWrapper.collectGarbage();
        int index2 = selectedSlot;
        if (listMode == 3) {
            if (index2 < 4) {
                index2 = 10;
            } else {
                index2 = 17;
            }
        }
        for (int index1 = 0; index1 < Constants.LEVELS_IMAGES[index2].length; index1++) {
            if (Constants.LEVELS_IMAGES[index2][index1] < images.length) {
                images[Constants.LEVELS_IMAGES[index2][index1]] = null;
            }
        }
        GraphicsWrapper.collectGarbage();
        if (Bomber.sharedAssets != null) {
            Bomber.sharedAssets.unload();
            Bomber.sharedAssets = null;
        }
        if (Unit.swordsmanSprites != null) {
            Unit.swordsmanSprites.unload();
            Unit.swordsmanSprites = null;
        }
        if (Unit.horsemanSprites != null) {
            Unit.horsemanSprites.unload();
            Unit.horsemanSprites = null;
        }
        if (Unit.spearmanSprites != null) {
            Unit.spearmanSprites.unload();
            Unit.spearmanSprites = null;
        }
        if (Unit.archerSprites != null) {
            Unit.archerSprites.unload();
            Unit.archerSprites = null;
        }
        if (Unit.bossSprites != null) {
            Unit.bossSprites.unload();
            Unit.bossSprites = null;
        }
        if (Unit.trapSprites != null) {
            Unit.trapSprites.unload();
            Unit.trapSprites = null;
        }
        if (Unit.catapultSprites != null) {
            Unit.catapultSprites.unload();
            Unit.catapultSprites = null;
        }
        if (Unit.shieldSprites != null) {
            Unit.shieldSprites.unload();
            Unit.shieldSprites = null;
        }
        if (Unit.effectSprites != null) {
            Unit.effectSprites.unload();
            Unit.effectSprites = null;
        }
        SpriteSheet.releaseImages();
        GraphicsWrapper.collectGarbage();
    }

    /**
     * Pause menu entry: stops music and builds the root list (labels from 47, menuMode 24) at (24,
     * 71).
     */
    private void resetLoadingState() {
        SoundPlayer.stopChannel(1);
        menuX = 24;
        menuY = 71;
        showBorders = 1;
        menuIds = new int[Constants.MAIN_MENU_PAUSE_MENU.length];
        for (int index = 0; index < Constants.MAIN_MENU_PAUSE_MENU.length; index++) {
            menuIds[index] = Constants.MAIN_MENU_PAUSE_MENU[index];
        }
        menuLabelIds = new int[Constants.MAIN_MENU_PAUSE_MENU.length];
        for (int index = 0; index < Constants.MAIN_MENU_PAUSE_MENU.length; index++) {
            menuLabelIds[index] = 47 + (menuIds[index] - menuIds[0]);
        }
        subMenuIds = null;
        subMenuLabelIds = null;
        subMenuOpen = false;
        menuMode = 24;
        busy = false;
    }

    /**
     * Demo exit screen. Back returns to the main menu. Key -7 opens demoUrl and closes the app
     * only when demoMode is 2, and closes it even if the request throws.
     */
    private static void handleExitInput() {
        if ((keyBits & 256) != 0) {
            nextState = 5;
        } else if ((keyBits & 512) != 0 && demoMode == 2) {
            try {
                exitingToStore = true;
                midlet.platformRequest(demoUrl);
            } catch (Exception exception) {
            }
            midlet.notifyDestroyed();
        }
        keyBits = 0;
    }

    /**
     * Wraps a help string into levelNames at 150 px in font 7 and starts again at the first line.
     */
    private void wrapLevelNames(int stringIndex) {
        levelIndex = 0;
        textRenderer.spacing = 1;
        levelNames = textRenderer.splitLines(7, strings[stringIndex], 150, 16);
        textRenderer.resetSpacing();
    }

    /**
     * Replaces the queue with a copy of indices and resets the counters; null leaves everything as
     * it was.
     */
    private void queueAssets(int[] indices) {
        if (indices == null) {
            return;
        }
        loadQueue = null;
        loadQueue = new int[indices.length];
        loadedCount = 0;
        loadTotal = loadQueue.length;
        for (int index = 0; index < loadQueue.length; index++) {
            loadQueue[index] = indices[index];
        }
    }

    // Loads queued assets for at most 100 ms per call; the rest is continued on later frames
    private void loadNextAsset() {
        // This local clock shadows the field and measures only this slice.
        long startTime = System.currentTimeMillis();
        // Callers must check loadedCount >= loadTotal right after this returns. A finished queue
        // is set to null, and the next pass of an entry step would queue it again.
        while (loadedCount < loadTotal && System.currentTimeMillis() - startTime < 100) {
            try {
                // These ids are SpriteSheet resources rather than images. Each one is loaded
                // fresh and counted, and continue moves on to the next queue entry.
                switch (loadQueue[loadedCount]) {
                    case 102:
                        Bomber.sharedAssets = new SpriteSheet();
                        Bomber.sharedAssets.load("/snake.bin");
                        ++loadedCount;
                        continue;
                    case 103:
                        Unit.swordsmanSprites = new SpriteSheet();
                        Unit.swordsmanSprites.load("/guard.bin");
                        ++loadedCount;
                        continue;
                    case 104:
                        Unit.archerSprites = new SpriteSheet();
                        Unit.archerSprites.load("/sukiyaki.bin");
                        ++loadedCount;
                        continue;
                    case 105:
                        Unit.spearmanSprites = new SpriteSheet();
                        Unit.spearmanSprites.load("/rishiki.bin");
                        ++loadedCount;
                        continue;
                    case 107:
                        Unit.horsemanSprites = new SpriteSheet();
                        Unit.horsemanSprites.load("/guardflamethrower.bin");
                        ++loadedCount;
                        continue;
                    case 108:
                        Unit.shieldSprites = new SpriteSheet();
                        Unit.shieldSprites.load("/guncypher.bin");
                        ++loadedCount;
                        continue;
                    case 109:
                        Unit.bossSprites = new SpriteSheet();
                        Unit.bossSprites.load("/MetalGear.bin");
                        ++loadedCount;
                        continue;
                    case 106:
                        Unit.catapultSprites = new SpriteSheet();
                        Unit.catapultSprites.load("/Vince.bin");
                        ++loadedCount;
                        continue;
                    case 110:
                        Unit.ballistaSprites = new SpriteSheet();
                        Unit.ballistaSprites.load("/ocelot.bin");
                        ++loadedCount;
                        continue;
                    case 111:
                        Unit.towerSprites = new SpriteSheet();
                        Unit.towerSprites.load("/snakeLiquid.bin");
                        ++loadedCount;
                        continue;
                    case 112:
                        Unit.mageSprites = new SpriteSheet();
                        Unit.mageSprites.load("/venus.bin");
                        ++loadedCount;
                        continue;
                    case 18:
                        Unit.trapSprites = new SpriteSheet();
                        Unit.trapSprites.load("/camera.bin");
                        ++loadedCount;
                        continue;
                    case 24:
                        Unit.effectSprites = new SpriteSheet();
                        Unit.effectSprites.load("/explosion.bin");
                        ++loadedCount;
                        continue;
                }
                // Slots already filled are not reloaded. The path is "/" plus
                // IMAGE_RESSOURCE_NAME[id] plus ".png".
                if (images[loadQueue[loadedCount]] == null) {
                    images[loadQueue[loadedCount]] = Image.createImage(new StringBuffer().append("/").append(Constants.IMAGE_RESSOURCE_NAME[loadQueue[loadedCount]]).append(".png").toString());
                }
                if (images[loadQueue[loadedCount]] != null) {
                    imageWidths[loadQueue[loadedCount]] = images[loadQueue[loadedCount]].getWidth();
                    imageHeights[loadQueue[loadedCount]] = images[loadQueue[loadedCount]].getHeight();
                    ++loadedCount;
                }
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Error step = ").append(loadedCount).append(" e = ").append(exception).toString());
            }
        }
        // Entries left means paint shows the loading bar; done means the queue is dropped.
        if (loadedCount < loadTotal) {
            loading = true;
        } else {
            loadQueue = null;
        }
    }

    /**
     * Sets the key's bit; unmapped keys give 0 and change nothing.
     */
    public final void keyPressed(int keyCode) {
        keyBits |= mapKeyToBit(keyCode);
    }

    /**
     * Clears only this key's bit, so other held keys stay set.
     */
    public final void keyReleased(int keyCode) {
        keyBits &= ~mapKeyToBit(keyCode);
    }

    /**
     * Offers the touch to each hotspot in order. Row hits set the selection and start a
     * three-frame blink that ends in a select. Ids 0 to 17 are handed to the manager and end the
     * scan, and 18 to 25 set the dialog or language choice. Any other result, row hits included,
     * moves on to the next hotspot.
     */
    protected final void pointerPressed(int x, int y) {
        SpriteManager manager = buttons;
        int slot = 0;
        while (slot < manager.slotCount) {
            int pressed = manager.slots[slot].press(x, y);
            // Ids 26..50 pick a main menu row, 51..75 pick a sub menu row
            if (pressed >= 26 && pressed < 51) {
                // While the level reports state 15 or 7, row taps drive
                // GameBoard.instance.hud instead of this canvas's lists.
                if (GameBoard.instance != null && (GameBoard.instance.getCurrentState() == 15 || GameBoard.instance.getCurrentState() == 7)) {
                    GameBoard.instance.hud.setSelectedIndex(pressed - 26);
                } else {
                    SpriteManager.game.selectedIndex = pressed - 26;
                }
                SpriteManager.game.blinkTimer = 3;
                SpriteManager.game.blinking = true;
            }
            if (pressed >= 51 && pressed < 76) {
                if (GameBoard.instance != null && (GameBoard.instance.getCurrentState() == 15 || GameBoard.instance.getCurrentState() == 7)) {
                    GameBoard.instance.hud.setSelectedSub(pressed - 51);
                } else {
                    SpriteManager.game.subSelectedIndex = pressed - 51;
                }
                SpriteManager.game.blinkTimer = 3;
                SpriteManager.game.blinking = true;
            }
            switch (pressed) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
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
                    manager.pressSlot(slot, x, y);
                    return;
                case 18:
                    SpriteManager.game.dialogChoice = 0;
                    return;
                case 19:
                    SpriteManager.game.dialogChoice = 1;
                    return;
                case 20:
                    selectedOption = 0;
                    return;
                case 21:
                    selectedOption = 1;
                    return;
                case 22:
                    selectedOption = 2;
                    return;
                case 23:
                    selectedOption = 3;
                    return;
                case 24:
                    selectedOption = 4;
                    return;
                case 25:
                    selectedOption = 5;
                    return;
                default:
                    slot++;
                    continue;
            }
        }
    }

    /**
     * Releases are passed to the hotspot manager.
     */
    protected final void pointerReleased(int x, int y) {
        buttons.releaseSlots(x, y);
    }

    /**
     * Drags are passed to the hotspot manager.
     */
    protected final void pointerDragged(int x, int y) {
        buttons.dragSlots(x, y);
    }

    /**
     * Registers a hotspot with its position and size, the id it reports when pressed, and its key,
     * which removeButton looks up.
     */
    public final void addButton(int x, int y, int width, int height, int height1, int type) {
        buttons.addSlot(x, y, width, height, height1, type);
    }

    /**
     * Same as addButton, taking an array of x, y, width, height, press id and key.
     */
    public final void addButtonFromCodes(int[] ar) {
        buttons.addSlot(ar[0], ar[1], ar[2], ar[3], ar[4], ar[5]);
    }

    /**
     * Adds one full-screen hotspot with key 9 built from fixed values. It does so only when the
     * manager holds fewer than 30 hotspots and none with key 9 exists.
     */
    public final void addDefaultButton(int x, int y, int w, int h, int a5,
                                int orient, int typeId, int itemId, int id, int show) {
        SpriteManager manager = buttons;
        if (manager.slotCount < 30 && manager.slotIndexByKey[9] == -1) {
            manager.slots[manager.slotCount] = new Hotspot(0, 0, 240, 348, -1, 9, 3, 4, 2, 5);
            manager.slotIndexByKey[9] = manager.slotCount;
            manager.slotCount++;
        }
    }

    public final Hotspot getButton(int idx) {
        return buttons.getSlot(idx);
    }

    /**
     * Also clears touchPending.
     */
    public final void clearButtons() {
        buttons.clearSlots();
        touchPending = false;
    }

    /**
     * Removes the hotspot with this key and closes the gap: later slots shift down one and their
     * key indices drop by one. With keys 8, 21 and 22 in slots 0 to 2, removing 21 moves key 22 to
     * slot 1. Removing the only hotspot clears the manager.
     */
    public final void removeButton(int key) {
        SpriteManager manager = buttons;
        if (manager.slotIndexByKey[key] != -1) {
            if (manager.slotCount == 1) {
                manager.clearSlots();
                return;
            }
            for (int slot = manager.slotIndexByKey[key] + 1; slot < manager.slotCount; slot++) {
                manager.slots[slot - 1] = manager.slots[slot];
                manager.slotIndexByKey[manager.slots[slot].getId()]--;
            }
            manager.slotIndexByKey[key] = -1;
            manager.slotCount--;
            manager.slots[manager.slotCount] = null;
        }
    }

    /**
     * Moves the key 9 hotspot to slot 10, or to the last slot when fewer exist, swapping it with
     * the hotspot there and updating both key indices; with five hotspots the target is slot 4.
     * Nothing happens without a key 9 hotspot.
     */
    public final void swapButtons(int nextIdx, int prevIdx) {
        SpriteManager manager = buttons;
        int target = 10;
        int key = 9;
        if (manager.slotIndexByKey[key] != -1) {
            if (target >= manager.slotCount) {
                target = manager.slotCount - 1;
            }
            int previous = manager.slotIndexByKey[key];
            manager.slotIndexByKey[key] = target;
            manager.slotIndexByKey[manager.slots[target].getId()] = previous;
            Hotspot swapped = manager.slots[previous];
            manager.slots[previous] = manager.slots[target];
            manager.slots[target] = swapped;
        }
    }

    /**
     * Drops every held key at once.
     */
    public static void clearKeyBits() {
        keyBits = 0;
    }

    /**
     * Digit keys are checked first: 2, 4, 6, 8 and 5 give the up, left, right, down and fire bits,
     * matching the game actions below. 0, 1, 3, 7, 9, * and # get their own bits, and -6 and -7
     * give 256 and 512. Other keys fall back to getGameAction: UP 1, LEFT 2, RIGHT 8, DOWN 4, FIRE
     * 16, else 0.
     */
    private int mapKeyToBit(int keyCode) {
        switch (keyCode) {
            case -7: {
                return 512;
            }
            case -6: {
                return 256;
            }
            case 35: {
                return 64;
            }
            case 42: {
                return 128;
            }
            case 48: {
                return 32;
            }
            case 49: {
                return 1024;
            }
            case 50: {
                return 1;
            }
            case 51: {
                return 2048;
            }
            case 52: {
                return 2;
            }
            case 53: {
                return 16;
            }
            case 54: {
                return 8;
            }
            case 55: {
                return 4096;
            }
            case 56: {
                return 4;
            }
            case 57: {
                return 8192;
            }
        }
        switch (this.getGameAction(keyCode)) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 5: {
                return 8;
            }
            case 6: {
                return 4;
            }
            case 8: {
                return 16;
            }
        }
        return 0;
    }

    /**
     * True when the record store exists and holds a record. It is opened without being created, so
     * a missing store throws and gives false.
     */
    private static final boolean hasSaveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("MGA2_DATA", false);
            boolean exists = rs.getNumRecords() != 0;
            rs.closeRecordStore();
            return exists;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Returns record 1, or null when the store is empty or cannot be opened.
     */
    private static final byte[] readSaveRecord() {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("MGA2_DATA", false);
            if (rs.getNumRecords() != 0) {
                data = rs.getRecord(1);
            } else {
                data = null;
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return data;
    }

    /**
     * Reads the record in exactly the order saveGame writes it, so a change to one must be made to
     * both. In this file it runs only after hasSaveRecord returns true.
     */
    public static final void loadGame(int id) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(readSaveRecord());
            DataInputStream dis = new DataInputStream(bis);
            selectedOption = dis.readInt();
            difficultyLevel = dis.readInt();
            hintsEnabled = dis.readBoolean();
            unlockFlag = dis.readBoolean();
            cheatFlag = dis.readBoolean();
            bonusUnlocked = dis.readBoolean();
            weaponCount = dis.readInt();
            gunCount = dis.readInt();
            knifeCount = dis.readInt();
            stageLevel = dis.readInt();
            unlockedLevel = dis.readInt();
            playCount = dis.readInt();
            // For each list: a count that replaces element 0, then that many ints appended.
            for (int i = 0; i < itemLists.length; i++) {
                int count = dis.readInt();
                itemLists[i].setElementAt(new Integer(count), 0);
                if (count > 0) {
                    for (int j = 0; j < count; j++) {
                        itemLists[i].addElement(new Integer(dis.readInt()));
                    }
                }
            }
            // The deck is recreated with the saved capacity and emptied. Each saved item is then
            // unlocked, added to the deck count times, and given its count and owned count.
            shuffleBag = new CardDeck(dis.readInt(), false);
            shuffleBag.reset();
            int numItemDefs = dis.readInt();
            for (int i = 0; i < numItemDefs; i++) {
                int itemType = dis.readInt();
                ItemDatabase.items[itemType].unlock();
                int bagEntryCount = dis.readInt();
                for (int j = 0; j < bagEntryCount; j++) {
                    shuffleBag.add(itemType);
                }
                ItemDatabase.items[itemType].setCount(bagEntryCount);
                ItemDatabase.items[itemType].setOwnedCount(dis.readInt());
            }
            dis.close();
            bis.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes settings, progress, the item lists and the deck as ints and booleans, and stores them
     * as record 1, replacing it or adding it to a newly created store.
     */
    public static final void saveGame() {
        try {
            int usedItemCount = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(selectedOption);
            dos.writeInt(difficultyLevel);
            dos.writeBoolean(hintsEnabled);
            dos.writeBoolean(unlockFlag);
            dos.writeBoolean(cheatFlag);
            dos.writeBoolean(bonusUnlocked);
            dos.writeInt(weaponCount);
            dos.writeInt(gunCount);
            dos.writeInt(knifeCount);
            dos.writeInt(stageLevel);
            dos.writeInt(unlockedLevel);
            dos.writeInt(playCount);
            // Each list writes its count from element 0, then elements 1 to count; a missing list
            // writes 0.
            for (int i = 0; i < itemLists.length; i++) {
                if (itemLists[i] != null) {
                    dos.writeInt(((Integer) itemLists[i].firstElement()).intValue());
                    if (((Integer) itemLists[i].firstElement()).intValue() > 0) {
                        for (int j = 1; j <= ((Integer) itemLists[i].firstElement()).intValue(); j++) {
                            dos.writeInt(((Integer) itemLists[i].elementAt(j)).intValue());
                        }
                    }
                } else {
                    dos.writeInt(0);
                }
            }
            // Unlocked items are counted first, because their number is written before their
            // entries.
            for (int i = 0; i < ItemDatabase.items.length; i++) {
                if (ItemDatabase.items[i].isUnlocked()) {
                    usedItemCount++;
                }
            }
            // The deck capacity is written, then one entry per unlocked item: index, count and
            // owned count.
            dos.writeInt(shuffleBag.capacity);
            dos.writeInt(usedItemCount);
            for (int i = 0; i < ItemDatabase.items.length; i++) {
                if (ItemDatabase.items[i].isUnlocked()) {
                    dos.writeInt(i);
                    dos.writeInt(ItemDatabase.items[i].getCount());
                    dos.writeInt(ItemDatabase.items[i].getOwnedCount());
                }
            }
            // The bytes are taken before the streams are closed.
            byte[] buffer = bos.toByteArray();
            dos.close();
            bos.close();
            // Store errors are ignored, and the game continues without the save.
            try {
                RecordStore rs = RecordStore.openRecordStore("MGA2_DATA", true);
                if (rs.getNumRecords() != 0) {
                    rs.setRecord(1, buffer, 0, buffer.length);
                } else {
                    rs.addRecord(buffer, 0, buffer.length);
                }
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
