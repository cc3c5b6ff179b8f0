/*
 * Two checks on turn order. The first creates a GameBoard without running its constructor, puts a
 * hand-built queue in its activeActors field, and calls the private insertIntoTurnQueue by
 * reflection. It then checks each actor's position and the layer numbers the method writes. The
 * second plays into a level on the emulator and makes a move that stops in state 14. It then sets
 * the player's health to zero and expects board state 4 and Bomber.currentState 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The turn order: the queue is kept in cost order (GameBoard.insertIntoTurnQueue), and the turn
 * check (advanceTurn) fails the mission when the player has no health left. (A dead guard leaving
 * the queue is EnemyFightTest's.)
 */
public class TurnOrderTest {

    /**
     * The test sets only flags, which the queue orders by as the cost.
     */
    private static Sprite actor(int cost) {
        Sprite s = new Sprite();
        s.flags = cost;
        return s;
    }

    @Test
    public void anActorGoesBeforeTheFirstCostlierOneAndTheTurnsBeforeItAreRenumbered() throws Exception {
        // sun.misc.Unsafe.allocateInstance creates the board without running a constructor, so no
        // game resources are loaded; only activeActors is set below.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        GameBoard board = (GameBoard) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, GameBoard.class);
        Field queueField = GameBoard.class.getDeclaredField("activeActors");
        queueField.setAccessible(true);
        Method insert = GameBoard.class.getDeclaredMethod("insertIntoTurnQueue", Sprite.class);
        insert.setAccessible(true);
        // The queue starts with costs 3, 5, 5. cheap (4) goes before the first costlier actor, at
        // index 1, and gets layer 2. tie (5) has no costlier actor ahead of it, so it goes to the
        // end at index 4 with layer 5. first (1) takes index 0 with layer 1.
        Sprite a = actor(3), b = actor(5), c = actor(5), cheap = actor(4), tie = actor(5), first = actor(1);
        Vector queue = new Vector();
        queue.addElement(a);
        queue.addElement(b);
        queue.addElement(c);
        queueField.set(board, queue);

        insert.invoke(board, cheap);
        assertEquals(1, queue.indexOf(cheap));
        assertEquals(2, cheap.layer);
        assertEquals(1, a.layer);
        insert.invoke(board, tie);
        assertEquals("an equal cost waits behind", 4, queue.indexOf(tie));
        assertEquals(5, tie.layer);
        insert.invoke(board, first);
        assertEquals(0, queue.indexOf(first));
        assertEquals(1, first.layer);
    }

    @Test
    public void aPlayerWithNoHealthLeftFailsTheMissionAtTheNextTurnCheck() throws Exception {
        Phone phone = Phone.start("game.jad");
        phone.toMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end;) {
            Object s = phone.get("GameBoard.instance.currentState");
            if (s != null && ((Number) s).intValue() == 7) {
                break;
            }
            if (s != null && ((Number) s).intValue() <= 2) {
                phone.key(Phone.LEFT_SOFT); // the opening dialogs and script
            }
            phone.sleep(200);
        }
        // A move without a step: the turn is checked on the facing screen after a move (state 14).
        while (Arrays.toString((int[]) phone.get("MenuScreen.itemIds")).indexOf("0") < 0) {
            phone.key(Phone.RIGHT); // a card that offers "move" (action 0)
            phone.sleep(700);
        }
        // No Down when row 0 is move, otherwise one Down.
        phone.key(Phone.DOWN, ((int[]) phone.get("MenuScreen.itemIds"))[0] == 0 ? 0 : 1);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        // The two Fires confirm the move without a step, which leaves the board in state 14, where
        // the turn check runs.
        assertEquals(14, phone.getInt("GameBoard.instance.currentState"));

        // Health is zeroed while the board sits in state 14, so the next turn check sees it.
        phone.set("GameBoard.snake.health", 0);
        assertTrue("mission failed", phone.waitFor("GameBoard.instance.currentState", 4, 5000));
        assertEquals("the player is down", 13, phone.getInt("Bomber.currentState"));
    }
}
