/*
 * Opens the password screen through Cards and types codes one letter at a time with up and down.
 * It checks which card gets unlocked and how many are owned. Finally it leaves the screen, reloads
 * the cards and checks that the unlock stayed. The screen's fields are read under the Cards.CODES
 * path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The password screen (state 16), opened from the main menu's deck entry. */
public class PasswordTest {
    private static final String CODES = Cards.CODES;
    /**
     * 27 symbols in wheel order; '-' closes a code shorter than six letters.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-";
    private Phone phone;

    /** Each letter from 'A' by the shorter way round, then a '-' to end a code shorter than six. */
    private void type(String code) {
        code = code.length() < 6 ? code + "-" : code;
        for (int i = 0; i < code.length(); i++) {
            int n = LETTERS.indexOf(code.charAt(i));
            // Half of 27 is 13. Letters up to index 13 go down, so 'C' (2) takes two downs, while
            // '-' (26) takes one up, wrapping round.
            if (n <= LETTERS.length() / 2) {
                phone.key(Phone.DOWN, n);
            } else {
                phone.key(Phone.UP, LETTERS.length() - n);
            }
            // Right moves to the next slot.
            phone.key(Phone.RIGHT);
        }
    }

    @Test
    public void aKnownCodeUnlocksItsCardAndAnUnknownCodeShowsTheMessage() {
        phone = Phone.start("game.jad");
        phone.toMainMenu();
        Cards.open(phone, 2);
        assertTrue("the screen opens on its one-time intro", phone.waitFor(CODES + ".mode", 2, 15000));
        phone.key(Phone.RIGHT_SOFT);
        // The code and card of the item database's fourth entry, a code that unlocks a known card.
        String code = ((String[]) phone.get("ItemDatabase.names"))[3];
        int card = ((int[]) phone.get("ItemDatabase.nameIndices"))[3];
        assertEquals(0, Cards.call(phone, card, "isUnlocked"));

        type(code);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(card, phone.getInt(CODES + ".itemIndex"));
        assertEquals(1, Cards.call(phone, card, "isUnlocked"));
        assertEquals(1, Cards.call(phone, card, "getOwnedCount"));

        type("AB");
        phone.key(Phone.LEFT, 2);
        phone.key(Phone.RIGHT_SOFT);
        // An unknown code switches to message mode 1 and leaves the owned count at 1.
        assertEquals(1, phone.getInt(CODES + ".mode"));
        assertEquals(556, phone.getInt(CODES + ".messageIndex"));
        assertEquals(1, Cards.call(phone, card, "getOwnedCount"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt(CODES + ".mode"));
        phone.key(Phone.DOWN);
        assertEquals("the first letter steps from its own letter", 'B', ((char[]) phone.get(CODES + ".letters"))[0]);

        phone.key(Phone.LEFT_SOFT);
        // The unlock and the count must still hold after leaving the screen and calling
        // Cards.reload.
        assertTrue(phone.waitFor("GameCanvas.nextState", 5, 5000));
        phone.sleep(1000);
        Cards.reload(phone);
        assertEquals(1, Cards.call(phone, card, "isUnlocked"));
        assertEquals(1, Cards.call(phone, card, "getOwnedCount"));
    }
}
