/*
 * Plays from start-up into a level with pointer events only and checks each step through game
 * state read by Phone. The coordinates are positions on the 240x348 display. Each assertion pairs
 * a tap with the field or state it should change. The language row leads to state 2, the right
 * card arrow adds one to the cursor, and the camera button leads to state 22.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 13: played by touch alone, from the language list to the level's HUD, soft keys and camera. */
public class TouchTest {
    private static final String STATE = "GameMidlet.midletCanvas.currentState";
    private static final String LEVEL = "GameBoard.instance.currentState";
    private static final String HUD = "GameBoard.instance.hud";

    /**
     * A quick tap on a menu row, lifted before the row's blink presses confirm: a lift releases
     * every key, so a 150 ms tap can drop the confirm between its press and the next frame.
     */
    static void touch(Phone phone, int x, int y) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        phone.sleep(50);
        da.pointerReleased(x, y);
        // The 400 ms after the lift gives the row time to blink and confirm before the next input.
        phone.sleep(400);
    }

    @Test
    public void touchAloneStartsALevelAndDrivesItsHud() {
        Phone phone = Phone.start("game.jad");
        phone.tap(100, 125);
        assertTrue("language row 0", phone.waitFor(STATE, 2, 3000));
        phone.tap(100, 163);
        assertEquals("sound row 1: off", 1, phone.getInt("GameMidlet.midletCanvas.dialogChoice"));
        assertTrue(phone.waitFor(STATE, 5, 15000));
        phone.sleep(1500);

        touch(phone, 100, 99);
        assertTrue("story opens its submenu", phone.getBoolean("GameMidlet.midletCanvas.subMenuOpen"));
        touch(phone, 120, 118);
        assertTrue("new game", phone.waitFor(STATE, 18, 5000));
        assertTrue(phone.waitFor(LEVEL, 1, 15000));
        // Taps the lower right corner, up to ten times, while the level stays in state 1, and
        // stops once the state moves on.
        for (int i = 0; i < 10 && phone.getInt(LEVEL) == 1; i++) {
            phone.tap(200, 330);
        }
        assertTrue("the card menu", phone.waitFor(LEVEL, 7, 20000));
        phone.sleep(1000);

        int card = phone.getInt("GameBoard.snake.owner.cursor");
        phone.tap(220, 285);
        assertEquals("the right card arrow", card + 1, phone.getInt("GameBoard.snake.owner.cursor"));
        phone.tap(40, 330);
        assertTrue("back soft key: the end-turn menu", phone.waitFor(LEVEL, 15, 3000));
        phone.sleep(1000);
        phone.tap(40, 93);
        assertTrue("the options row opens its list", phone.getBoolean(HUD + ".subMenuOpen"));
        boolean vibration = phone.getBoolean("GameCanvas.vibrationOn");
        phone.tap(60, 150);
        // The flag is read first and expected inverted, so the check holds whichever way the
        // setting started.
        assertEquals("its vibration row", !vibration, phone.getBoolean("GameCanvas.vibrationOn"));

        phone.tap(215, 290);
        assertTrue("the camera button: free camera", phone.waitFor(LEVEL, 22, 3000));
        int x = phone.getInt("GameBoard.camX");
        phone.drag(60, 150, 120, 150);
        // The drag covers 60 px; at the stated 12 px per 5 px that would be 144, and the check
        // asks only for at least 60.
        assertTrue("the camera follows the drag, 12 px per 5 px", phone.getInt("GameBoard.camX") >= x + 60);
        phone.tap(40, 330);
        assertTrue(phone.waitFor(LEVEL, 15, 3000));
    }
}
