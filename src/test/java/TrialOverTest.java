import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Demo mode 2 (demo2.jad): quitting a played demo ends on the trial-over screen, whose confirm opens the store on the phone. */
public class TrialOverTest {
    @Test
    public void trialOverConfirmOpensTheDemoUrl() throws Exception {
        Phone phone = Phone.start("demo2.jad");
        phone.toMainMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE, 2);
        assertTrue(phone.waitFor("GameBoard.instance.currentState", 1, 20000));
        phone.sleep(500);
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(phone.waitFor(DemoTest.STATE, 20, 3000));
        phone.key(Phone.UP);
        phone.key(Phone.FIRE, 2);
        assertTrue(phone.waitFor(DemoTest.STATE, 22, 3000));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("http://localhost/buy", Phone.requestedUrl);
    }
}
