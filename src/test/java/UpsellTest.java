import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The upsell build of upsell.jad (ms-upSell 1): the full menu plus "get more games", which only shows its info. */
public class UpsellTest {
    @Test
    public void getMoreGamesShowsTheUpsellInfoWithoutAStoreLink() {
        Phone phone = Phone.start("upsell.jad");
        phone.toMainMenu();
        assertArrayEquals(new int[] {1, 4, 5, 6, 7, 8, 9}, (int[]) phone.get("GameCanvas.menuIds"));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor(DemoTest.STATE, 11, 3000));
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.FIRE);
        assertEquals(11, phone.getInt(DemoTest.STATE));
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor(DemoTest.STATE, 5, 10000));
        assertNull(Phone.requestedUrl);
    }
}
