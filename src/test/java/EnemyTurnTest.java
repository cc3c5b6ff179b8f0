import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10, the enemies' side: after the player ends the turn the enemies play theirs, then hand back. */
public class EnemyTurnTest {
    @Test
    public void enemiesWalkTheirPatrolRoutesOnTheirTurns() {
        Phone phone = Enemies.startStoryLevel(6);
        Object guard = Enemies.enemy(phone, 0);   // route (row 23, col 5) waits a turn, then (23, 9)
        assertEquals(5, Enemies.intField(guard, "tileRow"));
        for (int turn = 0; turn < 4 && Enemies.intField(guard, "tileRow") == 5; turn++) {
            Enemies.endTurn(phone);
        }
        assertEquals("the guard reached its second patrol point", 9, Enemies.intField(guard, "tileRow"));
        assertEquals(23, Enemies.intField(guard, "tileCol"));
        assertEquals(7, phone.getInt("GameBoard.instance.currentState"));
    }
}
