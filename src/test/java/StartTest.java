/*
 * Walks the start-up flow with keys: two Ups in the language list, a confirm that loads a text
 * table, Back from the sound prompt and back again, a sound answer, then the states up to the main
 * menu. Each step waits on GameCanvas.nextState or the canvas's currentState within a time limit
 * rather than assuming fixed timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the language list, the sound prompt, the logos and the title lead to the main menu. */
public class StartTest {
    @Test
    public void chosenLanguageLoadsItsTextsAndTheSoundAnswerHoldsOnTheWayToTheMainMenu() {
        Phone phone = Phone.start("game.jad");
        phone.key(Phone.UP, 2);
        // Two Ups from option 0 give 4, which the final assertion requires again at the main menu.
        assertEquals("Up wraps from the first language to the last ones", 4, phone.getInt("GameCanvas.selectedOption"));
        Object defaultTexts = phone.get("GameCanvas.strings");
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameCanvas.nextState", 2, 3000));
        String[] texts = (String[]) phone.get("GameCanvas.strings");
        // assertNotSame compares identity, so the confirm must have produced a new array.
        assertNotSame("confirm reads the chosen language's file", defaultTexts, texts);
        assertEquals(569, texts.length);
        assertEquals("509", texts[509]);

        phone.key(Phone.LEFT_SOFT);
        assertTrue("Back from the sound prompt returns to the list while there is no save",
                phone.waitFor("GameCanvas.nextState", 1, 3000));
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameCanvas.nextState", 2, 3000));
        phone.sleep(500);
        // Up then Fire picks the other answer; the two checks below expect music on and effects
        // off as the result.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertTrue(phone.getBoolean("SoundPlayer.musicOn"));
        assertFalse(phone.getBoolean("SoundPlayer.effectsOn"));
        assertTrue(phone.waitFor("GameCanvas.nextState", 3, 3000));
        assertTrue("logos, then the title", phone.waitFor("GameCanvas.nextState", 4, 10000));
        assertTrue(phone.waitFor("GameCanvas.nextState", 5, 5000));
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 5, 5000));
        assertEquals("the chosen language stays", 4, phone.getInt("GameCanvas.selectedOption"));
    }
}
