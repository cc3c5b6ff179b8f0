/*
 * Opens help from the main menu, pages within a topic, switches topic, then opens About and reads
 * its first info line. The string table is swapped in before help opens, so the first topic's text
 * is long enough to split into pages. levelNames holds the current topic's pages and levelIndex
 * the page shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the help topics and their pages, and About with the descriptor's name and version. */
public class HelpAboutTest {
    @Test
    public void helpSwitchesTopicsAndPagesAndAboutShowsTheDescriptor() {
        Phone phone = Phone.start("game.jad");
        phone.toMainMenu();
        // A clone, so the game's own table is not edited in place; set writes the copy back.
        String[] texts = ((String[]) phone.get("GameCanvas.strings")).clone();
        StringBuffer longText = new StringBuffer();
        // 150 words of eight characters, 1200 characters in all, too long for one page.
        for (int i = 0; i < 150; i++) {
            longText.append("1234567 ");
        }
        texts[539] = longText.toString();
        phone.set("GameCanvas.strings", texts);
        phone.key(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 9, 3000));
        assertTrue("the first topic has several pages", ((String[]) phone.get("GameMidlet.midletCanvas.levelNames")).length > 1);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.getInt("GameMidlet.midletCanvas.levelIndex"));
        // Right moves to the next topic, confirmIndex 1, and resets the page index to 0.
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.getInt("GameMidlet.midletCanvas.confirmIndex"));
        assertEquals("the other topic starts on its first page", 0, phone.getInt("GameMidlet.midletCanvas.levelIndex"));
        assertEquals("540", ((String[]) phone.get("GameMidlet.midletCanvas.levelNames"))[0]);
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 5, 3000));

        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 10, 3000));
        // About's first line joins the descriptor's name, its version and a string with '|'.
        assertEquals("GAME|V1.0.0|560", ((String[]) phone.get("GameMidlet.midletCanvas.infoLines"))[0]);
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 5, 3000));
    }
}
