/*
 * Keeps a card deck as three Vectors of Integer ids: a draw pile in deck, a discard pile and a
 * hand, with a cursor selecting one hand card. Cards enter through add or addTracked, draw and
 * shuffle move them into play, dealHand and removeCurrent send hand cards to discard, and draw
 * refills an empty deck from discard in random order. When trackUsage is false, addTracked,
 * removeItem and reset also adjust counts in ItemDatabase.items. Static helpers read classpath
 * resources and decode a length-prefixed string table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CardDeck {
    Vector deck;//cac cay chua bo bai, bo bai cua nguoi choi
    private Vector discard;//cac cay da dc su dung
    Vector hand; //cac cay tren tay
    private int current;
    int capacity;
    /**
     * Index into hand of the selected card, or -1 when none is selected.
     */
    int cursor;
    boolean trackUsage = false;

    public CardDeck(int capacity, boolean trackUsage) {
        this.cursor = -1;
        this.capacity = capacity;
        this.deck = new Vector(capacity);
        this.discard = new Vector();
        this.hand = new Vector();

        this.trackUsage = trackUsage;
    }

    /**
     * A full deck ignores the call and leaves the item count unchanged; otherwise the count rises
     * only when trackUsage is false.
     */
    public final void addTracked(int id0) {
        // The check uses <, so the deck holds at most capacity elements.
        if (this.deck.size() < this.capacity) {
            if (!this.trackUsage) {
                ItemDatabase.items[id0].setCount(ItemDatabase.items[id0].getCount() + 1);
            }
            this.deck.addElement(new Integer(id0));
        }
    }

    public final void add(int id0) {
        if (this.deck.size() < this.capacity) {
            this.deck.addElement(new Integer(id0));
        }
    }

    public final void removeItem(int id0) {
        if (!this.trackUsage && ItemDatabase.items[id0].getCount() > 0) {
            ItemDatabase.items[id0].setCount(ItemDatabase.items[id0].getCount() - 1);
        }
        // Integer equality is by value, so this removes the first deck entry holding id0.
        this.deck.removeElement(new Integer(id0));
        this.deck.trimToSize();
    }

    public final void reset() {
        int id0;

        //release the used cards
        if (!this.trackUsage) {
            for (int i0 = 0; i0 < this.deck.size(); i0++) {
                id0 = ((Integer) this.deck.elementAt(i0)).intValue();
                // Counts are zeroed, not decremented, so an id held twice in the deck still ends
                // at 0.
                if (ItemDatabase.items[id0].getCount() > 0) {
                    ItemDatabase.items[id0].setCount(0);
                }
            }
        }

        this.deck.removeAllElements();
        this.deck.trimToSize();
    }

    /**
     * Only the first maxHandSize hand cards go to discard before the whole hand is cleared; with 5
     * cards and maxHandSize 3, two are removed without being discarded. refillAmount cards are
     * then drawn.
     */
    public final void dealHand(int maxHandSize, int refillAmount) {
        this.hand.trimToSize();
        if (this.hand.size() != 0) {
            for (int i0 = 0; i0 < (this.hand.size() <= maxHandSize ? this.hand.size() : maxHandSize); i0++) {
                this.discard.addElement(this.hand.elementAt(i0));
            }
            this.hand.removeAllElements();
            this.hand.trimToSize();
        }

        this.draw(refillAmount);

        if (this.hand.size() == 0) {
            this.cursor = -1;
        } else if (this.cursor >= this.hand.size()) {
            // lastIndexOf of the last element is hand.size() - 1, so an out-of-range cursor moves
            // to the last card.
            this.cursor = this.hand.lastIndexOf(this.hand.lastElement());
        }
    }

    public final void draw(int n) {
        for (int i0 = 0; i0 < n; i0++) {
            // The hand is capped at 6, so with 4 cards in hand draw(5) adds only 2.
            if (this.hand.size() < 6) {
                if (this.deck.size() == 0) {
                    this.deck.trimToSize();

                    // Refills the empty deck with every discard in random order; if discard is
                    // empty too, firstElement below throws NoSuchElementException.
                    while (this.discard.size() > 0) {
                        int i1;
                        this.deck.addElement((Integer) this.discard.elementAt(i1 = GameCanvas.randomInRange(0, this.discard.size() - 1)));
                        this.discard.removeElementAt(i1);
                        this.discard.trimToSize();
                    }
                }

                this.current = ((Integer) this.deck.firstElement()).intValue();
                this.deck.removeElement(new Integer(this.current));
                this.hand.addElement(new Integer(this.current));
            }
        }

        this.deck.trimToSize();
    }

    /**
     * Afterwards every card from hand, deck and discard sits in the deck in random order, hand and
     * discard are empty, and the cursor is unchanged.
     */
    public final void shuffle() {
        int i0;
        this.deck.trimToSize();

        for (i0 = 0; i0 < this.hand.size(); i0++) {
            this.discard.addElement((Integer) this.hand.elementAt(i0));
        }
        this.hand.removeAllElements();
        this.hand.trimToSize();

        if (this.deck.size() > 0) {
            for (i0 = 0; i0 < this.deck.size(); i0++) {
                this.discard.addElement((Integer) this.deck.elementAt(i0));
            }
        }

        this.deck.removeAllElements();
        this.deck.trimToSize();

        while (this.discard.size() > 0) {
            int i1;
            this.deck.addElement((Integer) this.discard.elementAt(i1 = GameCanvas.randomInRange(0, this.discard.size() - 1)));
            this.discard.removeElementAt(i1);
            this.discard.trimToSize();
        }
    }

    public final void copyHandTo(Integer[] target) {
        if (this.hand.size() > 0) {
            this.hand.copyInto(target);
        }
    }

    public final void next() {
        if (this.cursor == -1) {
            this.cursor = 0;
        } else {
            if (++this.cursor >= this.hand.size()) {
                this.cursor = 0;
            }

        }
    }

    /**
     * From -1 or 0 this wraps to the last card, which gives -1 on an empty hand; next likewise
     * wraps past the end to 0.
     */
    public final void previous() {
        if (this.cursor == -1 || this.cursor == 0) {
            this.cursor = this.hand.size() - 1;
        } else {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = this.hand.size() - 1;
            }

        }
    }

    public final int getCurrent() {
        return this.hand != null && !this.hand.isEmpty() && this.cursor != -1 ? ((Integer) this.hand.elementAt(this.cursor)).intValue() : -1;
    }

    public final void resetCursor() {
        this.cursor = -1;
    }

    /**
     * Needs a valid cursor when the hand holds cards; after removal the cursor is clamped as in
     * dealHand, so removing index 2 of 3 cards leaves it at 1.
     */
    public final void removeCurrent() {
        if (this.hand.size() != 0) {
            this.discard.addElement(new Integer(getCurrent()));
            this.hand.removeElementAt(this.cursor);
            this.hand.trimToSize();
        }

        if (this.hand.size() == 0) {
            this.cursor = -1;
        } else if (this.cursor >= this.hand.size()) {
            this.cursor = this.hand.lastIndexOf(this.hand.lastElement());
        }
    }

    public final int handSize() {
        return this.hand.size();
    }

    public final int getDrawSize() {
        return this.deck.size();
    }

    /**
     * Leaves the vectors null; getCurrent is the only instance method that checks for a null hand.
     */
    public CardDeck() {
    }

    /**
     * Opens the resource twice, once to count its bytes and once to fill an array of that size.
     * Lookup goes through String's Class, so an absolute path starting with "/" is expected. An
     * IOException leaves the unread tail zero.
     */
    public static byte[] readResource(String filePath) {
        int fileLength;
        byte[] data = new byte[fileLength = resourceLength(filePath)];
        try {
            int fileLength2;
            DataInputStream dataStream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
            
            for (fileLength2 = 0; fileLength2 < fileLength; fileLength2++) {
                data[fileLength2] = dataStream.readByte();
            }
            dataStream.close();
        } catch (IOException ex) {
        }
        return data;
    }

    static int resourceLength(String filePath) {
        int fileLength = 0;
        try {
            InputStream str = filePath.getClass().getResourceAsStream(filePath);
            while (str.read() >= 0) {
                fileLength++;
            }
            str.close();
        } catch (IOException ex) {
        }
        return fileLength;
    }

    /**
     * Each of 569 entries is decoded as ISO-8859-1: bytes 00 03 and three more give a 3-character
     * string at offset 2, and the next entry starts at 5. An exception stops decoding and leaves
     * later slots null.
     */
    public static String[] loadStrings(String filePath, int whatever1, int whatever2) {
        byte[] tmStream = readResource(filePath);
        String[] strs = new String[569];
        int tmpPosition = 0;
        try {
            int i0;
            short len;
            for (i0 = 0; i0 < 569; i0++) {
                // each entry is a big-endian 16-bit length followed by the bytes
                len = (short) (((tmStream[tmpPosition] & 0xff) << 8) + (tmStream[tmpPosition + 1] & 0xff));
                strs[i0] = new String(tmStream, tmpPosition += 2, len, "ISO-8859-1");
                tmpPosition += len;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return strs;
    }
    
}
