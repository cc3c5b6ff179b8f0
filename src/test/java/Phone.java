/*
 * Drives one headless MicroEmulator instance for the tests. start builds an emulator context with
 * no UI, adds a repaint listener that keeps a copy of each frame, and launches GameMidlet on a
 * resizable 240x348 device. Key and pointer methods send events through the MIDlet's
 * DisplayAccess, with fixed pauses so the game's frame loop sees them. Game state is reached by
 * reflection through the MIDlet's class loader: get walks a dotted path of fields, set and waitFor
 * build on get, and call invokes a static method.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: GameMidlet started in MicroEmulator without a display, at the 240x348
 * size GameCanvas draws, driven by key presses and taps. The game's classes are loaded by
 * MicroEmulator's own class loader, so their state is read through it by name.
 */
public class Phone {
    /**
     * Raw codes passed unchanged to DisplayAccess.keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The repaint listener writes this on the emulator's thread and screen reads it on the test
     * thread, hence volatile.
     */
    private static volatile BufferedImage frame;
    /** The platformRequest URL the game last asked the host to open, or null. */
    public static volatile String requestedUrl;

    /** Starts the game with the given descriptor and extra MicroEmulator options (one per JVM). */
    public static Phone start(String jad, String... options) {
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        // The context pairs J2SE input, display and fonts with the no-UI display component, and
        // loads resources through the running MIDlet's class, so they come from the game's class
        // loader.
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Records the URL for tests to assert on and opens nothing.
            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
                // A copy is kept, so the stored frame is independent of the emulator's own image.
                BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(src, 0, 0, null);
                frame = copy;
            }
        });
        List<String> params = new ArrayList<String>(Arrays.asList(options));
        // An in-memory record store is the default unless the caller chose one, so such tests
        // start with no saved progress.
        if (!params.contains("--rms")) {
            params.add("--rms");
            params.add("memory");
        }
        // Sets the device size to 240x348 and names GameMidlet, with the given JAD supplying its
        // properties.
        params.addAll(Arrays.asList("--logCallLocation", "false", "--resizableDevice", "240", "348", "GameMidlet", "--propertiesjad", jad));
        Common emulator = new Common(context);
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        Phone phone = new Phone();
        // Waits until the game has set its first state, then 1.5 s more; if state 1 never comes,
        // this wait gives up after 10 s without failing.
        phone.waitFor("GameCanvas.nextState", 1, 10000);
        phone.sleep(1500);
        return phone;
    }

    /** Presses and releases a key, held long enough for the game's 50 ms frame to see it. */
    public void key(int code) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        // The 150 ms press spans several 50 ms frames, and the 200 ms after the release lets the
        // game react before the next input.
        sleep(150);
        da.keyReleased(code);
        sleep(200);
    }

    public void key(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    public void tap(int x, int y) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        sleep(150);
        da.pointerReleased(x, y);
        sleep(200);
    }

    public void drag(int x, int y, int x2, int y2) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        for (int i = 1; i <= 10; i++) {
            sleep(60);
            // Ten evenly spaced points with integer division, the last one exactly at the target;
            // from x 60 to 120 they are 66, 72, ..., 120.
            da.pointerDragged(x + (x2 - x) * i / 10, y + (y2 - y) * i / 10);
        }
        da.pointerReleased(x2, y2);
        sleep(200);
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** The whole display as the last repaint left it. */
    public BufferedImage screen() {
        return frame;
    }

    /** From the start: first language, sound off, the logos and the title, up to the main menu. */
    public void toMainMenu() {
        key(FIRE);
        // Waits for state 2 before the second Fire; the 15 s wait for state 5 leaves time for the
        // logos and the title.
        waitFor("GameCanvas.nextState", 2, 5000);
        key(FIRE);
        waitFor("GameCanvas.nextState", 5, 15000);
        sleep(1500);
    }

    public Class<?> game(String className) {
        try {
            // Game classes live in MicroEmulator's class loader, so a lookup here returns the
            // running classes whose statics the game uses.
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A game value by path, e.g. "GameCanvas.playCount" or "GameBoard.instance.currentState". */
    public Object get(String path) {
        // The first name is a class, and each later name is a field of the value before it, read
        // statically the first time (owner null). GameBoard.instance.currentState reads the static
        // instance, then its currentState. A null part before the end returns null instead of
        // throwing.
        String[] names = path.split("\\.");
        Object owner = null;
        Class<?> type = game(names[0]);
        for (int i = 1; i < names.length; i++) {
            if (owner == null && i > 1) {
                return null;
            }
            owner = read(type, owner, names[i]);
            // Later fields are looked up from the runtime class of the value just read, so fields
            // of a subclass are found.
            type = owner == null ? null : owner.getClass();
        }
        return owner;
    }

    public int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    public boolean getBoolean(String path) {
        return ((Boolean) get(path)).booleanValue();
    }

    /** Sets a static field of a game class, e.g. set("GameCanvas.playCount", 5000). */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // One dot means a static field of the named class. With more dots, get resolves everything
        // before the last dot and the field is set on that object; GameCanvas.shuffleBag.capacity
        // writes capacity on the shuffleBag object.
        Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
        Class<?> type = owner == null ? game(path.substring(0, dot)) : owner.getClass();
        write(type, owner, path.substring(dot + 1), value);
    }

    /** Calls a static method of a game class. */
    public Object call(String className, String method, Object... args) {
        for (Method m : game(className).getDeclaredMethods()) {
            // The match is by name and argument count only, so among overloads of the same arity
            // the first one returned is called; the null target requires a static method.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(className + "." + method);
    }

    /** Waits until the value at path equals value; true when it did within the time. */
    public boolean waitFor(String path, int value, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Object v = get(path);
            // Only a number counts, so a null value (for example before GameBoard.instance exists)
            // keeps the polling going every 50 ms.
            if (v instanceof Number && ((Number) v).intValue() == value) {
                return true;
            }
            sleep(50);
        }
        return false;
    }

    static Object read(Class<?> type, Object owner, String name) {
        try {
            return field(type, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void write(Class<?> type, Object owner, String name, Object value) {
        try {
            field(type, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks from the given class up through its superclasses and makes the field accessible,
        // so private and inherited fields both work.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type);
    }
}
