import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rows of the card table that the shop, the deck editor and the password screen rely on. */
public class CardTableTest {

    @Test
    public void everyPackPoolHoldsThreeCardsAndEveryUpgradeTargetExists() {
        // The shop draws three different cards from a pool and re-rolls until they differ.
        int[] pool = new int[4];
        for (int i = 0; i < ItemDatabase.items.length; i++) {
            ItemDatabase card = ItemDatabase.items[i];
            if (card.isAvailable()) {
                pool[card.getGroup()]++;
            }
            if (card.isSelectable()) {
                boolean found = false;
                for (int j = 0; j < ItemDatabase.items.length; j++) {
                    found |= ItemDatabase.items[j].getNumber() == card.getKey();
                }
                assertTrue("upgrade target of card " + i, found);
            }
        }
        for (int p = 0; p < 4; p++) {
            assertTrue("pack " + p, pool[p] >= 3);
        }
    }

    @Test
    public void everyPasswordCanBeTypedAndGivesACard() {
        assertEquals(ItemDatabase.names.length, ItemDatabase.nameIndices.length);
        for (int i = 0; i < ItemDatabase.names.length; i++) {
            assertTrue(ItemDatabase.names[i], ItemDatabase.names[i].matches("[A-Z]{1,6}"));
            assertTrue(ItemDatabase.nameIndices[i] >= 0 && ItemDatabase.nameIndices[i] < ItemDatabase.items.length);
        }
    }
}
