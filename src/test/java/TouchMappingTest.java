import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * How the touch layer turns a hotspot's value into a key press, read in the running game's key
 * bits while the phone has the game paused (its frame loop then leaves the bits alone).
 */
public class TouchMappingTest {
    private static Phone phone;
    private static Object canvas;

    @BeforeClass
    public static void pauseAtTheMainMenu() {
        phone = Phone.start("game.jad");
        phone.toMainMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.sleep(300);
        canvas = phone.get("GameMidlet.midletCanvas");
    }

    private static Object call(Object target, String method, Class<?> result, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
        }
        try {
            return MethodHandles.publicLookup().findVirtual(target.getClass(), method, MethodType.methodType(result, types))
                    .bindTo(target).invokeWithArguments(args);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses (x, y) and returns the key bits held while the finger is down; the lift must free them. */
    private static int bitsHeldAt(int x, int y) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        phone.sleep(100);
        int bits = phone.getInt("GameCanvas.keyBits");
        da.pointerReleased(x, y);
        phone.sleep(100);
        assertEquals("the lift releases every key", 0, phone.getInt("GameCanvas.keyBits"));
        return bits;
    }

    @Test
    public void eachHeldButtonValuePressesItsKey() {
        // back, confirm, down, up, left, right, '#', '*', then the digits 0 to 9 (2 up, 4 left, 5 fire, 6 right, 8 down)
        int[] bits = {256, 512, 4, 1, 2, 8, 64, 128, 32, 1024, 1, 2048, 2, 16, 8, 4096, 4, 8192};
        for (int value = 0; value < bits.length; value++) {
            call(canvas, "clearButtons", void.class);
            call(canvas, "addButton", void.class, 0, 0, 240, 348, value, 1);
            call(call(canvas, "getButton", phone.game("Hotspot"), 1), "lock", void.class, true);
            assertEquals("value " + value, bits[value], bitsHeldAt(120, 174));
        }
    }

    @Test
    public void theDirectionPadPressesTheDirectionOfTheTouchedSide() {
        call(canvas, "clearButtons", void.class);
        call(canvas, "addDefaultButton", void.class, 0, 0, 240, 348, -1, 9, 3, 4, 2, 5);
        call(call(canvas, "getButton", phone.game("Hotspot"), 9), "lock", void.class, true);
        assertEquals("up", 1, bitsHeldAt(120, 20));
        assertEquals("left", 2, bitsHeldAt(10, 174));
        assertEquals("right", 8, bitsHeldAt(230, 174));
        assertEquals("down", 4, bitsHeldAt(120, 330));
    }
}
