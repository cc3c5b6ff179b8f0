/*
 * Keeps a shuffled deck of integers, a hand of at most six items drawn from the deck's front, and
 * a pending pile of used items that go back into the deck in random order. fillHand refills the
 * deck from pending when the deck runs dry. reshuffle gathers the hand and deck into pending and
 * rebuilds the deck, and cursor walks the hand for current and removeCurrent.
 */
import java.util.Vector;

public final class ShuffleBag {
	private Vector deck;
	private Vector pending;
	private Vector hand;
	private int lastDrawn;
	private int capacity;
	private int cursor = -1;

	public ShuffleBag(int capacity, boolean any) {
		this.capacity = capacity;
		deck = new Vector(capacity);
		pending = new Vector();
		hand = new Vector();
	}

	public final void add(int item) {
		// The size check runs before adding, so up to capacity + 1 items fit: capacity 3 accepts
		// 4.
		if (deck.size() <= capacity) {
			deck.addElement(new Integer(item));
		}
	}

	public final void fillHand(int amount) {
		// Each pass counts even when the hand is already full, so amount limits attempts rather
		// than the number of items drawn.
		for (int i = 0; i < amount; i++) {
			if (hand.size() < 6) {
				if (deck.size() == 0) {
					deck.trimToSize();
					while (pending.size() > 0) {
						int rand = GameCanvas.randomRange(0, pending.size() - 1);
						deck.addElement((Integer) pending.elementAt(rand));
						pending.removeElementAt(rand);
						pending.trimToSize();
					}
				}
				if (deck.size() == 0) {
					break;
				}
				lastDrawn = (Integer) deck.firstElement();
				deck.removeElement(new Integer(lastDrawn));
				hand.addElement(new Integer(lastDrawn));
			}
		}
		deck.trimToSize();
	}

	public final void reshuffle() {
		deck.trimToSize();
		for (int i = 0; i < hand.size(); i++) {
			pending.addElement((Integer) hand.elementAt(i));
		}
		hand.removeAllElements();
		hand.trimToSize();
		if (deck.size() > 0) {
			for (int i = 0; i < deck.size(); i++) {
				pending.addElement((Integer) deck.elementAt(i));
			}
		}
		deck.removeAllElements();
		deck.trimToSize();
		while (pending.size() > 0) {
			int rand = GameCanvas.randomRange(0, pending.size() - 1);
			deck.addElement((Integer) pending.elementAt(rand));
			pending.removeElementAt(rand);
			pending.trimToSize();
		}
	}

	public final void copyHand(Integer[] dest) {
		int sourceLength;
		if ((sourceLength = hand.size()) > 0) {
			// dest must hold at least size() elements; an empty hand leaves dest untouched.
			hand.copyInto(dest);
		}
	}

	public final int getIndex() {
		return cursor;
	}

	public final void next() {
		if (cursor == -1) {
			cursor = 0;
			return;
		}
		cursor++;
		if (cursor >= hand.size()) {
			cursor = 0;
		}
	}

	public final void previous() {
		// On an empty hand this sets cursor to -1.
		if (cursor == -1 || cursor == 0) {
			cursor = hand.size() - 1;
			return;
		}
		cursor--;
		if (cursor < 0) {
			cursor = hand.size() - 1;
		}
	}

	public final int current() {
		// cursor must point into the hand; -1, after reset or on an empty hand, makes elementAt
		// throw.
		return (Integer) hand.elementAt(cursor);
	}

	public final void reset() {
		cursor = -1;
	}

	public final void removeCurrent() {
		if (hand.size() != 0) {
			pending.addElement(new Integer(current()));
			hand.removeElementAt(cursor);
			hand.trimToSize();
		}
		if (hand.size() == 0) {
			cursor = -1;
			return;
		}
		if (cursor >= hand.size()) {
			// Puts the cursor on the last slot when the removed item was the last one.
			cursor = hand.lastIndexOf(hand.lastElement());
		}
	}

	public final int size() {
		return hand.size();
	}

	public final int getCapacity() {
		return capacity;
	}
}
