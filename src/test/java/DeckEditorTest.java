/*
 * Drives the deck editor on one emulator started once, through its three tabs: list editing,
 * auto-fill and upgrades. The tests share the phone and the static card table, so each one checks
 * its changes after Cards.reload. The tests that set counts freely end with a reload to restore
 * the saved table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** The deck editor (state 15), opened from the main menu's deck entry. */
public class DeckEditorTest {
    private static final String EDITOR = Cards.EDITOR;
    private static Phone phone;

    @BeforeClass
    public static void openEditor() {
        phone = Phone.start("game.jad");
        phone.toMainMenu();
        Cards.open(phone, 0);
        assertTrue("the editor opens on its one-time intro", phone.waitFor(EDITOR + ".state", 5, 15000));
        phone.key(Phone.RIGHT_SOFT);
    }

    /** From the tabs: edit the deck (0), auto-fill (1) or upgrade (2). */
    private static void enter(int tab) {
        // Presses Right until selectedIndex equals the tab, at most three times, then Fire enters
        // it.
        for (int i = 0; i < 3 && phone.getInt(EDITOR + ".selectedIndex") != tab; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
    }

    private static int inDeck(int card) {
        // Counts the card's index in the draw pile; the pile holds Integer card indices, so
        // frequency compares them by value.
        return Collections.frequency(Cards.deck(phone), Integer.valueOf(card));
    }

    @Test
    public void removingAndAddingCopiesThenConfirmingKeepsTheDeckAcrossAReload() {
        enter(0);
        int card = ((int[]) phone.get(EDITOR + ".listIndices"))[0];
        int copies = Cards.call(phone, card, "getCount");
        int size = Cards.deck(phone).size();
        // Two removals and then one addition, a net of one copy fewer, which also checks that
        // Right puts back what Left took.
        phone.key(Phone.LEFT, 2);
        phone.key(Phone.RIGHT);
        assertEquals(copies - 1, Cards.call(phone, card, "getCount"));
        assertEquals(copies - 1, inDeck(card));
        int total = 0;
        for (int t : (int[]) phone.get(EDITOR + ".typeTotals")) {
            total += t;
        }
        assertEquals("the footer's totals", size - 1, total);
        // The first right soft opens the confirmation prompt, identified by its title key; the
        // second saves and leaves to state 0.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(485, phone.getInt(EDITOR + ".titleKey"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt(EDITOR + ".state"));

        Cards.reload(phone);
        assertEquals(copies - 1, Cards.call(phone, card, "getCount"));
        assertEquals(copies - 1, inDeck(card));
        assertEquals(size - 1, Cards.deck(phone).size());
    }

    @Test
    public void backingOutOfTheListLeavesTheSavedDeckAsItWas() {
        enter(0);
        int card = ((int[]) phone.get(EDITOR + ".listIndices"))[0];
        int copies = Cards.call(phone, card, "getCount");
        phone.key(Phone.LEFT);
        // Left soft backs out with one copy removed and shows a different prompt. Right soft there
        // leaves without saving, so the reload shows the old count.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(486, phone.getInt(EDITOR + ".titleKey"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt(EDITOR + ".state"));
        Cards.reload(phone);
        assertEquals(copies, Cards.call(phone, card, "getCount"));
        assertEquals(copies, inDeck(card));
    }

    @Test
    public void upgradingNeedsItsPriceAndTurnsACopyIntoTheTargetCard() {
        enter(2);
        // selectableIndices lists the cards that name an upgrade target. The loop finds the
        // target's table index by matching its number to the card's key; for example, the card
        // numbered 2 has key 10, which is found at index 9.
        int card = ((int[]) phone.get(EDITOR + ".selectableIndices"))[0];
        int cost = Cards.call(phone, card, "getCost");
        int target = 0;
        while (Cards.call(phone, target, "getNumber") != Cards.call(phone, card, "getKey")) {
            target++;
        }
        int copies = Cards.call(phone, card, "getOwnedCount");
        int targetCopies = Cards.call(phone, target, "getOwnedCount");
        // One point short: the editor stays in state 3 and the owned count does not change.
        phone.set("GameCanvas.playCount", cost - 1);
        phone.key(Phone.FIRE);
        assertEquals(3, phone.getInt(EDITOR + ".state"));
        assertEquals(copies, Cards.call(phone, card, "getOwnedCount"));
        // Exactly the cost, so the upgrade leaves 0 points, which the reload then shows was saved.
        phone.set("GameCanvas.playCount", cost);
        phone.key(Phone.FIRE);
        assertEquals(503, phone.getInt(EDITOR + ".titleKey"));
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(0, phone.getInt(EDITOR + ".state"));

        Cards.reload(phone);
        assertEquals(0, phone.getInt("GameCanvas.playCount"));
        assertEquals(copies - 1, Cards.call(phone, card, "getOwnedCount"));
        assertEquals(targetCopies + 1, Cards.call(phone, target, "getOwnedCount"));
        assertEquals(1, Cards.call(phone, target, "isUnlocked"));
    }

    @Test
    public void upgradingTheLastCardOfTheListAwayLeavesTheListUsable() {
        enter(2);
        // The last row is selected directly, with page = row / 10 (row 12 is page 1). A single
        // owned copy means the upgrade removes the card from the list.
        int last = phone.getInt(EDITOR + ".selectableCount") - 1;
        int card = ((int[]) phone.get(EDITOR + ".selectableIndices"))[last];
        phone.set(EDITOR + ".selectedItem", last);
        phone.set(EDITOR + ".page", last / 10);
        Cards.call(phone, card, "setOwnedCount", 1);
        phone.set("GameCanvas.playCount", Cards.call(phone, card, "getCost"));
        phone.key(Phone.FIRE);
        assertEquals(503, phone.getInt(EDITOR + ".titleKey"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, phone.getInt(EDITOR + ".state"));
        // The selection steps back to the new last row instead of pointing past the shortened
        // list.
        assertEquals(last - 1, phone.getInt(EDITOR + ".selectedItem"));
        phone.key(Phone.LEFT_SOFT);
        assertEquals(0, phone.getInt(EDITOR + ".state"));
        Cards.reload(phone);
    }

    @Test
    public void autoFillFillsTheDeckWithinEachCardsMaximumAndOwnedCopies() {
        int cards = ((Object[]) phone.get("ItemDatabase.items")).length;
        // Ten owned copies of each unlocked card leave only each card's maximum and the 30-card
        // size as limits for auto-fill.
        for (int card = 0; card < cards; card++) {
            if (Cards.call(phone, card, "isUnlocked") == 1) {
                Cards.call(phone, card, "setOwnedCount", 10);
            }
        }
        // Runs three times, so that auto-fill on a deck that is already full is checked as well as
        // on the first fill.
        for (int run = 0; run < 3; run++) {
            enter(1);
            phone.key(Phone.RIGHT_SOFT);
            assertEquals(0, phone.getInt(EDITOR + ".state"));
            assertEquals(30, Cards.deck(phone).size());
            for (int card = 0; card < cards; card++) {
                int copies = Cards.call(phone, card, "getCount");
                assertEquals(copies, inDeck(card));
                assertTrue("card " + card + ": " + copies + " copies", copies <= Cards.call(phone, card, "getMax"));
            }
        }
        Cards.reload(phone);
    }
}
