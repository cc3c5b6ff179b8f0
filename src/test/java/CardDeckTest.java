/*
 * Drives CardDeck directly, with no emulator. One test fills and draws a hand; the other two check
 * the in-deck counts, which live on the shared static ItemDatabase.items rows. Because those
 * counts outlast a test, each test that adds with addTracked ends with reset, so later tests start
 * from zero.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The deck (GameCanvas.shuffleBag is a CardDeck): draw pile, discard pile, hand, in-deck counts. */
public class CardDeckTest {

    /** The refill shuffles with the random source that GameCanvas's constructor makes. */
    @BeforeClass
    public static void randomSource() throws Exception {
        // Set once before any test, since the refill in dealHand shuffles with this static field;
        // seed 1 makes the shuffle repeat the same way on every run.
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(1));
    }

    @Test
    public void theHandHoldsSixAndAnEmptyDrawPileIsRefilledFromTheDiscards() {
        CardDeck deck = new CardDeck(30, true);
        for (int card = 0; card < 8; card++) {
            deck.add(card);
        }
        // Eight cards are asked for, but the hand stops at six, so two of the eight stay on the
        // draw pile.
        deck.draw(8);
        assertEquals(6, deck.handSize());
        assertEquals(2, deck.getDrawSize());

        // After dealHand(6, 4) the hand holds 4 and the draw pile 4, which accounts for all 8
        // cards; the set below also catches a card that sits in both.
        deck.dealHand(6, 4);
        assertEquals(4, deck.handSize());
        assertEquals(4, deck.getDrawSize());
        Set<Object> all = new HashSet<Object>(deck.hand);
        all.addAll(deck.deck);
        assertEquals("no card is lost or doubled", 8, all.size());
    }

    @Test
    public void addingAndRemovingCardsKeepsTheirInDeckCountsAndResetClearsThem() {
        CardDeck deck = new CardDeck(30, false);
        deck.addTracked(0);
        deck.addTracked(0);
        deck.addTracked(1);
        assertEquals(2, ItemDatabase.items[0].getCount());
        assertEquals(1, ItemDatabase.items[1].getCount());

        deck.removeItem(0);
        assertEquals(1, ItemDatabase.items[0].getCount());
        assertEquals(2, deck.getDrawSize());

        deck.reset();
        assertEquals(0, ItemDatabase.items[0].getCount());
        assertEquals(0, ItemDatabase.items[1].getCount());
        assertEquals(0, deck.getDrawSize());
    }

    @Test
    public void aFullDeckTakesNoFurtherCard() {
        // Capacity 2: the third addTracked and the plain add are both refused, and the refused
        // addTracked leaves card 0's count at 2.
        CardDeck deck = new CardDeck(2, false);
        deck.addTracked(0);
        deck.addTracked(0);
        deck.addTracked(0);
        deck.add(1);
        assertEquals(2, deck.getDrawSize());
        assertEquals(2, ItemDatabase.items[0].getCount());
        // Clears the counts on the shared rows so that other tests start from zero.
        deck.reset();
    }
}
