/*
 * Keeps a deck of integer item ids split across a draw pile, a discard pile and a hand of at most
 * six cards, with a cursor over the hand. Items enter the draw pile through addItem or
 * restoreItem. drawCards and dealHand take cards from the front of the draw pile into the hand,
 * and discarding or dealing moves cards to the discard pile. When the draw pile runs dry,
 * drawCards refills it from the discard pile in random order, and reshuffle gathers every card
 * into one random draw pile. Unless the deck is unlimited, adding and removing keep
 * ItemTable.actors[item].refCount in step.
 */
import java.util.Vector;

public final class SlotDeck {
    private Vector drawPile;
    private Vector discardPile;
    private Vector hand;
    /**
     * Holds the id of the card last taken by drawCards; it is only used inside that method.
     */
    private int drawnSlot;
    public int maxSize;
    /**
     * Index into the hand of the selected card, or -1 when nothing is selected.
     */
    public int cursorIndex = -1;
    /**
     * When true, add, remove and clear all leave refCount untouched.
     */
    private boolean unlimited = false;

    public SlotDeck(int maxSize, boolean unlimited) {
        this.maxSize = maxSize;
        drawPile = new Vector(maxSize);
        discardPile = new Vector();
        hand = new Vector();
        this.unlimited = unlimited;
    }

    public final void addItem(int item) {
        // Appends only while the pile holds at most maxSize items; otherwise the item is dropped
        // and refCount is not changed.
        if (drawPile.size() <= maxSize) {
            if (!unlimited) {
                ItemTable.actors[item].refCount++;
            }
            drawPile.addElement(new Integer(item));
        }
    }

    /**
     * Same size rule as addItem but never raises refCount.
     */
    public final void restoreItem(int item) {
        if (drawPile.size() <= maxSize) {
            drawPile.addElement(new Integer(item));
        }
    }

    public final void removeItem(int item) {
        // The count is never taken below zero. Vector.removeElement drops only the first equal
        // Integer, so of duplicate ids only one copy leaves.
        if (!unlimited && ItemTable.actors[item].refCount > 0) {
            ItemTable.actors[item].refCount--;
        }
        drawPile.removeElement(new Integer(item));
        drawPile.trimToSize();
    }

    public final void clearItems() {
        int idx = 0;
		if (!unlimited) {
			// Sets each count straight to zero rather than lowering it by one, so an id added
			// twice ends at zero.
			for(idx = 0; idx < drawPile.size(); ++idx) {
				int item = (Integer)drawPile.elementAt(idx);
				if (ItemTable.actors[item].refCount > 0) {
					ItemTable.actors[item].refCount = 0;
				}
			}
		}

		drawPile.removeAllElements();
		drawPile.trimToSize();
    }

    public final void dealHand(int discardLimit, int drawCount) {
        int idx;
        hand.trimToSize();
        if (hand.size() != 0) {
            // Only the first min(hand size, discardLimit) cards go to discard and the rest leave
            // the deck. Example: five in hand with limit 3 sends indexes 0 to 2 to discard, and
            // cards 3 and 4 are gone.
            for (idx = 0; idx < (hand.size() <= discardLimit ? hand.size() : discardLimit); ++idx) {
                discardPile.addElement(hand.elementAt(idx));
            }
            hand.removeAllElements();
            hand.trimToSize();
        }
        drawCards(drawCount);
        if (hand.size() == 0) {
            cursorIndex = -1;
        } else if (cursorIndex >= hand.size()) {
            cursorIndex = hand.lastIndexOf(hand.lastElement());
        }
    }

    /**
     * Draws stop adding once the hand holds 6. If both draw and discard piles are empty,
     * drawing stops early.
     */
    public final void drawCards(int count) {
		// The loop runs count times, but a card is added only while the hand is under six, so
		// count 4 on a hand of 4 adds 2.
		for (int idx = 0; idx < count; ++idx) {
			if (hand.size() < 6) {
				if (drawPile.size() == 0) {
					// The refill empties the discard pile into the draw pile; if the draw pile is
					// still empty, both piles are out and drawing stops.
					refillDrawPile();
					if (drawPile.size() == 0) {
						break;
					}
				}
				drawnSlot = ((Integer)drawPile.firstElement()).intValue();
				// The first equal Integer is the front element itself, so this removes the card
				// just read.
				drawPile.removeElement(new Integer(drawnSlot));
				hand.addElement(new Integer(drawnSlot));
			}
		}

		drawPile.trimToSize();
    }

    private void refillDrawPile() {
        Vector trimmed = drawPile;
        while (true) {
            trimmed.trimToSize();
            int pick;
            if (discardPile.size() <= 0) {
                return;
            }
            // Moves a random discard card to the end of the draw pile each turn until the discard
            // pile is empty, so the refilled pile is in random order.
            pick = GameScreen.randomInt(0, discardPile.size() - 1);
            drawPile.addElement((Integer) discardPile.elementAt(pick));
            discardPile.removeElementAt(pick);
            trimmed = discardPile;
        }
    }

    public final void reshuffle() {
        drawPile.trimToSize();
        // Hand and draw pile both go to discard first, so the rebuilt draw pile holds every card.
        // cursorIndex is left as is, but getSelected returns -1 while the hand is empty.
        for (int i = 0; i < hand.size(); i++) {
            discardPile.addElement((Integer) hand.elementAt(i));
        }
        hand.removeAllElements();
        hand.trimToSize();
        if (drawPile.size() > 0) {
            for (int i = 0; i < drawPile.size(); i++) {
                discardPile.addElement((Integer) drawPile.elementAt(i));
            }
        }

        drawPile.removeAllElements();
        Vector trimmed = drawPile;
        while (true) {
            trimmed.trimToSize();
            int pick;
            if (discardPile.size() <= 0) {
                return;
            }
            pick = GameScreen.randomInt(0, discardPile.size() - 1);
            drawPile.addElement((Integer) discardPile.elementAt(pick));
            discardPile.removeElementAt(pick);
            trimmed = discardPile;
        }
    }

    /**
     * target needs room for the whole hand, or Vector.copyInto throws; an empty hand leaves target
     * untouched.
     */
    public final void copyHandTo(Integer[] target) {
        int size = 0;
		if ((size = hand.size()) > 0) {
			hand.copyInto(target);
		}

    }

    public final void nextCursor() {
        // From -1 it starts at 0, and it wraps from the last card to 0. With an empty hand the
        // cursor becomes 0, yet getSelected still returns -1.
        if (cursorIndex == -1) {
            cursorIndex = 0;
        } else {
            cursorIndex++;
            if (cursorIndex >= hand.size()) {
                cursorIndex = 0;
            }
        }
    }

    public final void previousCursor() {
        // From -1 or 0 it jumps to the last card; with an empty hand that gives -1.
        if (cursorIndex == -1) {
            cursorIndex = hand.size() - 1;
        } else {
            if (cursorIndex == 0) {
                cursorIndex = hand.size() - 1;
                return;
            }

            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = hand.size() - 1;
            }
        }
    }

    public final int getSelected() {
        if (hand != null) {
            if (!hand.isEmpty() && cursorIndex != -1) {
                return ((Integer) hand.elementAt(cursorIndex)).intValue();
            }
        }

        return -1;
    }

    public final void clearCursor() {
        cursorIndex = -1;
    }

    public final void discardSelected() {
        // Expects cursorIndex to point into the hand. The selected id moves to discard, then the
        // cursor clamps to the new last card, or -1 when the hand empties.
        if (hand.size() != 0) {
            discardPile.addElement(new Integer(getSelected()));
            hand.removeElementAt(cursorIndex);
            hand.trimToSize();
        }
        if (hand.size() == 0) {
            cursorIndex = -1;
        } else if (cursorIndex >= hand.size()) {
            cursorIndex = hand.lastIndexOf(hand.lastElement());
        }
    }

    public final int getHandSize() {
        return hand.size();
    }

    public final int getDrawSize() {
        return drawPile.size();
    }
}
