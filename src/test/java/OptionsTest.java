/*
 * Opens the options screen, picks a value in each of its four rows, and checks the settings
 * fields. It then leaves the screen, reopens it, and checks that every value is still there. The
 * strings reference taken before the change shows that a language switch replaces the text table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: speed, sound mode, vibration and language are chosen on the options screen and hold after it. */
public class OptionsTest {
    @Test
    public void eachChoiceTakesEffectAndHoldsAfterLeavingTheScreen() {
        Phone phone = Phone.start("game.jad");
        phone.toMainMenu();
        phone.key(Phone.DOWN, 4);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 8, 3000));
        Object texts = phone.get("GameCanvas.strings");
        // row, then the choice in its list: speed 3, effects only, vibration off, the third language
        for (int row = 0; row < 4; row++) {
            phone.key(Phone.FIRE);
            // Row 2's list gets one step down, the other rows two.
            phone.key(Phone.DOWN, row == 2 ? 1 : 2);
            phone.key(Phone.FIRE);
            // Down after each choice moves to the next row.
            phone.key(Phone.DOWN);
        }
        assertEquals(3, phone.getInt("GameCanvas.difficultyLevel"));
        assertFalse(phone.getBoolean("SoundPlayer.musicOn"));
        assertTrue(phone.getBoolean("SoundPlayer.effectsOn"));
        assertFalse(phone.getBoolean("GameCanvas.vibrationOn"));
        assertEquals(2, phone.getInt("GameCanvas.selectedOption"));
        // assertNotSame compares identity, so the table must be a new array, not the old one
        // changed.
        assertNotSame("the new language's texts are read at once", texts, phone.get("GameCanvas.strings"));

        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 5, 3000));
        phone.key(Phone.DOWN, 4);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 8, 3000));
        assertEquals(3, phone.getInt("GameCanvas.difficultyLevel"));
        assertTrue(phone.getBoolean("SoundPlayer.effectsOn") && !phone.getBoolean("SoundPlayer.musicOn"));
        assertFalse(phone.getBoolean("GameCanvas.vibrationOn"));
        assertEquals(2, phone.getInt("GameCanvas.selectedOption"));
    }
}
