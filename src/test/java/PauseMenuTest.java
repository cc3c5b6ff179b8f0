/*
 * Starts a level and pauses it the way an incoming call does, then works the pause menu. It
 * toggles the three switches in the options submenu, steps the speed, opens help and comes back,
 * and resumes. Then it pauses again and quits through the exit prompt. Each step starts from the
 * cursor the previous one left, so the key presses depend on their order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: the pause menu's options, help, resume, and the exit prompt back to the main menu. */
public class PauseMenuTest {
    @Test
    public void pauseMenuTogglesSettingsOpensHelpResumesAndQuitsToTheMainMenu() throws Exception {
        Phone phone = Phone.start("game.jad");
        phone.toMainMenu();
        phone.key(Phone.DOWN);
        // Down and two fires start a level from the main menu, state 18.
        phone.key(Phone.FIRE, 2);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 18, 15000));
        pauseByThePhone(phone);
        assertArrayEquals(new int[] {25, 26, 27, 28}, (int[]) phone.get("GameCanvas.menuIds"));

        boolean music = phone.getBoolean("SoundPlayer.musicOn");
        boolean effects = phone.getBoolean("SoundPlayer.effectsOn");
        boolean vibration = phone.getBoolean("GameCanvas.vibrationOn");
        // The first fire opens the options submenu. The next three fires toggle music, effects and
        // vibration, each one row further down.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(!music, phone.getBoolean("SoundPlayer.musicOn"));
        assertEquals(!effects, phone.getBoolean("SoundPlayer.effectsOn"));
        assertEquals(!vibration, phone.getBoolean("GameCanvas.vibrationOn"));
        // Left soft closes only the submenu; menuMode 24 is the pause list.
        phone.key(Phone.LEFT_SOFT);
        assertEquals("back leaves the submenu, not the pause menu", 24, phone.getInt("GameMidlet.midletCanvas.menuMode"));
        int speed = phone.getInt("GameCanvas.difficultyLevel");
        // The row below options cycles speed 1, 2, 3 and back: from 3, 3 % 3 + 1 = 1.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(speed % 3 + 1, phone.getInt("GameCanvas.difficultyLevel"));

        // Up two rows to help, state 9. Left soft there returns to the pause menu (20), and left
        // soft again resumes the level (18).
        phone.key(Phone.UP, 2);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 9, 3000));
        phone.key(Phone.LEFT_SOFT);
        assertTrue("help returns to the pause menu", phone.waitFor("GameMidlet.midletCanvas.currentState", 20, 3000));
        phone.key(Phone.LEFT_SOFT);
        assertTrue("back on the top list resumes", phone.waitFor("GameMidlet.midletCanvas.currentState", 18, 3000));

        pauseByThePhone(phone);
        phone.key(Phone.UP);
        // Up and fire open the exit prompt, state 17.
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 17, 3000));
        phone.key(Phone.LEFT_SOFT);
        assertTrue("back on the exit prompt returns to the pause menu", phone.waitFor("GameMidlet.midletCanvas.currentState", 20, 3000));
        // Two fires confirm the prompt and return to state 5, by which time the level's session is
        // null.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 5, 10000));
        assertNull("the level is freed", phone.get("GameCanvas.session"));
    }

    /** An incoming call: the MIDlet is paused and resumed, and the level gives way to the pause menu. */
    private static void pauseByThePhone(Phone phone) throws Exception {
        // The first short wait lets the level run before the pause. The second lets pauseApp
        // finish before startApp.
        phone.sleep(500);
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.sleep(300);
        // startApp after pauseApp is the resume the platform sends, and the level must then show
        // the pause menu, state 20.
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 20, 3000));
    }
}
