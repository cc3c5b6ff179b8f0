/*
 * Runs demo.jad on one emulator and checks each way out that the demo offers: the buy entry,
 * quitting from inside a level, and quitting after a pause and resume. It reads the screen state
 * through STATE and the level's state through currentState. After each exit, backToMainMenu checks
 * that left soft reaches state 5 and that no URL was requested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The demo limits of demo.jad (ms-demoMode 1): info screens only, and every way out of play ends on a trial-over screen. */
public class DemoLimitsTest {
    private static final String STATE = DemoTest.STATE;
    private static final String LEVEL = "GameBoard.instance.currentState";
    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start("demo.jad");
        phone.toMainMenu();
    }

    private static void backToMainMenu() {
        phone.key(Phone.LEFT_SOFT);
        // Waits for state 5, then half a second more, so that a link request made late still
        // reaches requestedUrl before the check.
        assertTrue(phone.waitFor(STATE, 5, 10000));
        phone.sleep(500);
        assertNull("no store link in demo mode 1", Phone.requestedUrl);
    }

    /** Main menu row 1, the demo entry: the notice, then the first level. */
    private static void playTheDemo() {
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(STATE, 13, 3000));
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(STATE, 18, 15000));
        assertTrue(phone.waitFor(LEVEL, 1, 15000));
    }

    @Test
    public void getTheGameOnlyShowsTheBuyInfo() {
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(STATE, 12, 3000));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(12, phone.getInt(STATE));
        backToMainMenu();
    }

    @Test
    public void leavingPlayEndsOnTheTrialOverScreensWhoseConfirmIsRefused() throws Exception {
        playTheDemo();
        // Presses Fire while the level is in state 1, at most ten times.
        for (int i = 0; i < 10 && phone.getInt(LEVEL) == 1; i++) {
            phone.key(Phone.FIRE);
        }
        assertTrue("the card menu", phone.waitFor(LEVEL, 7, 20000));
        phone.key(Phone.LEFT_SOFT);
        assertTrue("the end-turn menu", phone.waitFor(LEVEL, 15, 3000));
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertTrue("the level's quit prompt", phone.waitFor(LEVEL, 25, 3000));
        phone.key(Phone.FIRE);
        assertTrue("the level's trial-over screen", phone.waitFor(LEVEL, 29, 3000));
        // Right soft would confirm; the state staying at 29 shows the confirm is refused.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(29, phone.getInt(LEVEL));
        backToMainMenu();

        playTheDemo();
        phone.sleep(500);
        // Pausing and resuming through the MIDlet lifecycle brings up the pause menu, state 20.
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("the pause menu", phone.waitFor(STATE, 20, 3000));
        // Up and then Fire choose the entry that leads to state 17, where Fire quits.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(STATE, 17, 3000));
        phone.key(Phone.FIRE);
        assertTrue("the trial-over screen", phone.waitFor(STATE, 22, 3000));
        // A null session shows that the level was ended, not just covered by the screen.
        assertNull("quitting ends the level", phone.get("GameCanvas.session"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(22, phone.getInt(STATE));
        backToMainMenu();
    }
}
