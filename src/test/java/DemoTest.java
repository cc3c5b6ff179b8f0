/*
 * Drives the demo descriptor from boot to the main menu and checks the menu ids it lists. It then
 * steps into the demo entry and back, and confirms the store entry twice. Phone.requestedUrl
 * records the link handed to the phone, so it stays null until the second confirm.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a demo build (demo2.jad, ms-demoMode 2) gates play behind the demo notice and sends the store link to the phone. */
public class DemoTest {
    /**
     * Dotted path of the canvas state that waitFor polls; in this test 13 is the demo notice and 5
     * the main menu.
     */
    static final String STATE = "GameMidlet.midletCanvas.currentState";

    @Test
    public void demoMenuPassesPlayThroughTheNoticeAndOpensTheStoreOnThePhone() {
        Phone phone = Phone.start("demo2.jad");
        phone.toMainMenu();
        assertArrayEquals("get the game, demo, deck, guide, options, about",
                new int[] {2, 3, 6, 7, 8, 9}, (int[]) phone.get("GameCanvas.menuIds"));

        // Down moves from the first entry to the demo entry, the second id in the list.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("the demo entry shows the demo notice first", phone.waitFor(STATE, 13, 3000));
        // Left soft leaves the notice, and the return to the menu gets a longer wait. The sleep
        // then lets the menu settle before the next key.
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor(STATE, 5, 10000));
        phone.sleep(500);

        // The first fire only asks, leaving trialActive false and requesting no link; the second
        // sends the store link.
        phone.key(Phone.FIRE);
        assertEquals("the first confirm only asks", false, phone.getBoolean("GameMidlet.midletCanvas.trialActive"));
        assertNull(Phone.requestedUrl);
        phone.key(Phone.FIRE);
        assertEquals("http://localhost/buy", Phone.requestedUrl);
    }
}
