import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The alert bar: a camera that sees the player raises the alarm, and it fades while no one sees him. */
public class EnemyAlertTest {
    @Test
    public void aCameraRaisesTheAlarmAndTheAlertFadesWhileThePlayerIsUnseen() {
        Phone phone = Enemies.startStoryLevel(6);   // camera AiArray[4] at (13, 17) faces down
        int row = phone.getInt("GameBoard.snake.gridX");
        int col = phone.getInt("GameBoard.snake.gridY");
        assertEquals(0, phone.getInt("GameBoard.alertPercent"));
        phone.set("GameBoard.snake.gridX", 17);
        phone.set("GameBoard.snake.gridY", 17);
        assertTrue((Boolean) phone.call("GameBoard", "checkAiSeeingSnake"));
        assertEquals(100, phone.getInt("GameBoard.alertPercent"));
        phone.set("GameBoard.snake.gridX", row);
        phone.set("GameBoard.snake.gridY", col);

        Enemies.endTurn(phone);
        int alert = phone.getInt("GameBoard.alertPercent");
        assertTrue("alert " + alert, alert > 0 && alert < 100);
    }
}
