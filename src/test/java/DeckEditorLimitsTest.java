/*
 * Works through the deck editor's list on a freshly started phone, changing card 5's owned count
 * and pressing Left and Right on rows to push each limit in turn. row moves the cursor with up to
 * twenty Down presses and then presses the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The deck editor's list on the first start's deck (30 cards; rows 0-8 are cards 0-8): a copy is
 * added only within the card's maximum, its owned copies and the deck size, and removed only down
 * to 10 cards.
 */
public class DeckEditorLimitsTest {
    private static final String EDITOR = Cards.EDITOR;
    private static Phone phone;

    private static void row(int row, int key, int times) {
        for (int i = 0; i < 20 && phone.getInt(EDITOR + ".selectedItem") != row; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(key, times);
    }

    private static int copies(int card) {
        return Cards.call(phone, card, "getCount");
    }

    @Test
    public void copiesAreAddedWithinMaximumOwnedAndDeckSizeAndRemovedDownToTen() {
        phone = Phone.start("game.jad");
        phone.toMainMenu();
        Cards.open(phone, 0);
        assertTrue(phone.waitFor(EDITOR + ".state", 5, 15000));
        // Right soft leaves the intro, and Fire opens the edit list on the first tab.
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.FIRE);
        assertEquals(30, Cards.deck(phone).size());

        // With 30 cards the deck is full, so a third owned copy of card 5 still cannot be added.
        Cards.call(phone, 5, "setOwnedCount", 3);
        row(5, Phone.RIGHT, 1);
        assertEquals("the deck is full", 2, copies(5));

        // Emptying rows 0 to 3 removes 5+5+3+3 = 16 cards and leaves 14. Row 7's six copies then
        // drop by only four, stopping at 10 cards with 2 left.
        row(0, Phone.LEFT, 5);
        row(1, Phone.LEFT, 5);
        row(2, Phone.LEFT, 3);
        row(3, Phone.LEFT, 3);
        row(7, Phone.LEFT, 5);
        assertEquals("the deck keeps 10 cards", 2, copies(7));
        assertEquals(10, Cards.deck(phone).size());

        // Row 7 fills back up to 6 copies, its maximum even though 8 are owned, which brings the
        // deck to 14.
        row(7, Phone.RIGHT, 5);
        assertEquals("card 7 may have 6 copies", 6, copies(7));

        // Owned is set back to 2, equal to the copies already in the deck, so Right adds none and
        // the deck stays at 14.
        Cards.call(phone, 5, "setOwnedCount", 2);
        row(5, Phone.RIGHT, 1);
        assertEquals("both owned copies are in", 2, copies(5));

        int total = 0;
        for (int t : (int[]) phone.get(EDITOR + ".typeTotals")) {
            total += t;
        }
        assertEquals(14, Cards.deck(phone).size());
        assertEquals("the footer's totals", 14, total);
    }
}
