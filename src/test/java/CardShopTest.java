/*
 * Drives the running game's card shop with key presses on one emulator, started once for the
 * class, and reads shop fields and the card table through Phone and Cards. The points are
 * GameCanvas.playCount, set directly before each purchase so the expected totals can be worked
 * out. The tests share the phone, its save and the card counts. Each test therefore enters through
 * enter, which first backs out to the tab row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The card shop (state 14), opened from the main menu's deck entry. */
public class CardShopTest {
    private static final String SHOP = Cards.SHOP;
    private static Phone phone;

    @BeforeClass
    public static void openShop() {
        phone = Phone.start("game.jad");
        phone.toMainMenu();
        Cards.open(phone, 1);
        assertTrue("the shop opens on its one-time intro", phone.waitFor(SHOP + ".state", 6, 15000));
        // Right soft dismisses the intro and leaves the shop on its tab row.
        phone.key(Phone.RIGHT_SOFT);
    }

    /** Back to the tabs, then buy (0) or sell (1), and for buy the pack (0) or single-card (1) carousel. */
    private static void enter(int tab, int sub) {
        // At most three left-soft presses back out of nested screens to state 0, the tab row; the
        // loop stops as soon as it gets there.
        for (int i = 0; i < 3 && phone.getInt(SHOP + ".state") != 0; i++) {
            phone.key(Phone.LEFT_SOFT);
        }
        // With two tabs, a single Right press reaches the other tab from whichever one is
        // selected.
        if (phone.getInt(SHOP + ".menuIndex") != tab) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        if (tab == 0) {
            if (phone.getInt(SHOP + ".submenuIndex") != sub) {
                phone.key(Phone.RIGHT);
            }
            phone.key(Phone.FIRE);
        }
    }

    private static int points() {
        return phone.getInt("GameCanvas.playCount");
    }

    @Test
    public void buyingAPackAndACardAndSellingASpareCopyMovePointsAndCardsAndAreSaved() {
        phone.set("GameCanvas.playCount", 5000);
        int owned = Cards.totalOwned(phone);
        enter(0, 0);
        // Fire buys the selected pack: 5000 - 1200 leaves 3800, which is the starting value for
        // the single-card sum below.
        phone.key(Phone.FIRE);
        assertTrue("the pack's cards are shown", phone.getBoolean(SHOP + ".dropHover"));
        assertEquals(5000 - 1200, points());
        assertEquals(owned + 3, Cards.totalOwned(phone));
        phone.key(Phone.FIRE);

        enter(0, 1);
        // Slot 0 of equippedItems holds the offered card's index; after the purchase the slot
        // reads -1, an empty offer.
        int offer = ((int[]) phone.get("GameCanvas.equippedItems"))[0];
        int price = Cards.call(phone, offer, "getPrice");
        int copies = Cards.call(phone, offer, "getOwnedCount");
        phone.key(Phone.FIRE);
        assertEquals(3800 - price, points());
        assertEquals(copies + 1, Cards.call(phone, offer, "getOwnedCount"));
        assertEquals(1, Cards.call(phone, offer, "isUnlocked"));
        assertEquals(-1, ((int[]) phone.get("GameCanvas.equippedItems"))[0]);

        enter(1, 0);
        // Presses Down, at most twenty times, until a row shows a nonzero dropQuantity, so that
        // the sale targets a card with a spare copy.
        for (int i = 0; i < 20 && phone.getInt(SHOP + ".dropQuantity") == 0; i++) {
            phone.key(Phone.DOWN);
        }
        int sold = ((int[]) phone.get(SHOP + ".validItems"))[phone.getInt(SHOP + ".selectedItem")];
        copies = Cards.call(phone, sold, "getOwnedCount");
        phone.key(Phone.FIRE);
        // The first Fire only opens a confirmation, which the title key identifies; the second
        // Fire sells.
        assertEquals(515, phone.getInt(SHOP + ".key"));
        phone.key(Phone.FIRE);
        // A sale pays a tenth of the price, using integer division: a 500-point card gives 50, so
        // the expected total is 3800 - price + 50.
        int left = 3800 - price + Cards.call(phone, sold, "getPrice") / 10;
        assertEquals(left, points());
        assertEquals(copies - 1, Cards.call(phone, sold, "getOwnedCount"));

        // The reload resets every card and spoils the points, so values that still match show that
        // each purchase and sale was written to the save.
        Cards.reload(phone);
        assertEquals(left, points());
        assertEquals(owned + 3, Cards.totalOwned(phone));
        assertEquals(copies - 1, Cards.call(phone, sold, "getOwnedCount"));
    }

    @Test
    public void sellingTwoCopiesAtOnceCreditsBoth() {
        enter(1, 0);
        int sold = ((int[]) phone.get(SHOP + ".validItems"))[phone.getInt(SHOP + ".selectedItem")];
        int inDeck = Cards.call(phone, sold, "getCount");
        // Owned is set two above the in-deck count, so exactly two copies can be sold.
        Cards.call(phone, sold, "setOwnedCount", inDeck + 2);
        phone.set("GameCanvas.playCount", 0);
        // Two Right presses raise the quantity to 2. Because the points start at 0, the result is
        // just the credit for both copies.
        phone.key(Phone.RIGHT, 2);
        assertEquals(2, phone.getInt(SHOP + ".dropQuantity"));
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(2 * (Cards.call(phone, sold, "getPrice") / 10), points());
        assertEquals(inDeck, Cards.call(phone, sold, "getOwnedCount"));
    }

    @Test
    public void theShopRefusesWhatThePointsDoNotCoverASoldOutPackAndCopiesInTheDeck() {
        phone.set("GameCanvas.playCount", 0);
        int owned = Cards.totalOwned(phone);
        enter(0, 0);
        phone.key(Phone.FIRE);
        assertEquals(5, phone.getInt(SHOP + ".state"));
        assertEquals(541, phone.getInt(SHOP + ".key"));
        phone.key(Phone.FIRE);
        ((int[]) phone.get("GameCanvas.cooldowns"))[0] = 0;
        phone.set("GameCanvas.playCount", 5000);
        phone.key(Phone.FIRE);
        ((int[]) phone.get("GameCanvas.cooldowns"))[0] = 10;
        assertEquals(3, phone.getInt(SHOP + ".state"));
        assertFalse(phone.getBoolean(SHOP + ".dropHover"));
        assertEquals(5000, points());

        enter(0, 1);
        int[] offers = (int[]) phone.get("GameCanvas.equippedItems");
        // Presses Right past empty offer slots (-1), at most three times, so that Fire lands on a
        // card that is actually offered.
        for (int i = 0; i < 3 && offers[phone.getInt(SHOP + ".selectedItem")] == -1; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.set("GameCanvas.playCount", 0);
        phone.key(Phone.FIRE);
        assertEquals(542, phone.getInt(SHOP + ".key"));
        phone.key(Phone.FIRE);

        enter(1, 0);
        // Presses Down until a row whose dropQuantity is 0, that is, a card with no copy outside
        // the deck.
        for (int i = 0; i < 20 && phone.getInt(SHOP + ".dropQuantity") != 0; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        assertEquals("a card whose copies are all in the deck is not offered for sale", 2, phone.getInt(SHOP + ".state"));
        assertEquals(0, points());
        assertEquals(owned, Cards.totalOwned(phone));
    }
}
