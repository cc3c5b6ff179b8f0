import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A laser beam's IR sensor tile (layer Z 0x40 in the shipped map) raises the alarm under the player. */
public class AlarmSensorTest {
    @Test
    public void standingInALaserBeamRaisesTheAlarm() {
        Phone phone = Enemies.startStoryLevel(8);   // beam from (10, 17) down to (14, 17)
        phone.call("GameBoard", "checkAiSeeingSnake");
        assertEquals(0, phone.getInt("GameBoard.alertPercent"));
        phone.set("GameBoard.snake.gridX", 13);
        phone.set("GameBoard.snake.gridY", 17);
        phone.call("GameBoard", "checkAiSeeingSnake");
        assertEquals("layer Z " + ((byte[][]) phone.get("GameBoard.tileLayerZ"))[13][17], 100, phone.getInt("GameBoard.alertPercent"));
    }
}
