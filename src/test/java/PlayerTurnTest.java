import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gameplay, the player's side: a new story game reaches the card menu with a full hand, and the
 * player plays a turn through the HUD (pick a card, move, discard, end the turn).
 */
public class PlayerTurnTest {

    private static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start("game.jad");
    }

    private int state() {
        Object s = phone.get("GameBoard.instance.currentState");
        return s == null ? -1 : ((Number) s).intValue();
    }

    private int hand() {
        return ((Vector<?>) phone.get("GameBoard.snake.owner.hand")).size();
    }

    /** Skips the level's opening dialogs and script until the card menu (state 7) is up. */
    private void toCardMenu() {
        for (long end = System.currentTimeMillis() + 40000; state() != 7 && System.currentTimeMillis() < end;) {
            if (state() == 1 || state() == 2) {
                phone.key(Phone.LEFT_SOFT);
            } else {
                phone.sleep(200);
            }
        }
        assertEquals("card menu", 7, state());
    }

    /** The HUD takes no choice while its card strip or menu is still sliding. */
    private void settle() {
        for (int i = 0; i < 30 && phone.getBoolean("GameBoard.instance.hud.animating"); i++) {
            phone.sleep(100);
        }
    }

    private int actionRow(int action) {
        int[] rows = (int[]) phone.get("MenuScreen.itemIds");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == action) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aNewGameDealsSixCardsAndTheTurnMovesDiscardsAndRefillsTwo() {
        phone.toMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        toCardMenu();
        assertEquals(6, hand());

        // Next card until one offers "move" (action 0), then that row of the card's action menu.
        for (int i = 0; i < 6 && (i == 0 || actionRow(0) < 0); i++) {
            phone.key(Phone.RIGHT);
            settle();
        }
        phone.key(Phone.DOWN, actionRow(0));
        phone.key(Phone.FIRE);
        assertEquals("move", 13, state());
        int row = phone.getInt("GameBoard.snake.gridX");
        phone.key(Phone.DOWN);
        phone.sleep(300);
        assertTrue("moved down", phone.getInt("GameBoard.snake.gridX") >= row + 2);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(7, state());
        assertEquals(5, hand());
        assertEquals("actions left", 1, phone.getInt("GameBoard.snake.cooldown"));
        int cost = phone.getInt("GameBoard.snake.flags");
        assertTrue("the move card's cost", cost > 0);

        // The last row is always "discard": a fixed cost of 3 and the last action of the turn.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals("discard", 10, state());
        phone.key(Phone.FIRE);
        assertEquals("end-turn menu", 15, state());
        assertEquals(4, hand());
        assertEquals(cost + 3, phone.getInt("GameBoard.snake.flags"));

        settle();
        phone.key(Phone.FIRE);
        phone.waitFor("GameBoard.instance.currentState", 7, 30000);
        assertEquals("back to the player", 7, state());
        assertEquals("two cards drawn", 6, hand());
        assertEquals(2, phone.getInt("GameBoard.snake.cooldown"));
        assertEquals("its cost has run out", 0, phone.getInt("GameBoard.snake.flags"));
    }
}
