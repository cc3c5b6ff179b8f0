import java.lang.invoke.MethodHandles;

/**
 * The level of the running game, for the enemy tests: start a story level, end the player's turn,
 * and read, set or poke an enemy (GameBoard.AiArray[i]).
 */
class Enemies {
    /** From the start to the player's first card menu in story level `level` (continue). */
    static Phone startStoryLevel(int level) {
        Phone phone = Phone.start("game.jad");
        phone.toMainMenu();
        phone.set("GameCanvas.unlockedLevel", level);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        waitForPlayerTurn(phone);
        return phone;
    }

    /** Waits for the card menu (level state 7), paging through the script dialogs (1, 27). */
    static void waitForPlayerTurn(Phone phone) {
        for (int i = 0; i < 300; i++) {
            Object state = phone.get("GameBoard.instance.currentState");
            if (state != null && ((Integer) state == 7)) {
                return;
            }
            if (state != null && ((Integer) state == 1 || (Integer) state == 27)) {
                phone.key(Phone.FIRE);
            }
            phone.sleep(200);
        }
        throw new AssertionError("no player turn; level state " + phone.get("GameBoard.instance.currentState"));
    }

    /** Left soft key opens the end-of-turn menu (15), fire takes its first entry; the enemies play. */
    static void endTurn(Phone phone) {
        while (phone.getInt("GameBoard.instance.currentState") == 7) {
            phone.key(Phone.LEFT_SOFT);
        }
        while (phone.getInt("GameBoard.instance.currentState") == 15) {
            phone.key(Phone.FIRE);
        }
        waitForPlayerTurn(phone);
    }

    static Object enemy(Phone phone, int index) {
        return ((Object[]) phone.get("GameBoard.AiArray"))[index];
    }

    static Object field(Object owner, String name) {
        return Phone.read(owner.getClass(), owner, name);
    }

    static int intField(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        Phone.write(owner.getClass(), owner, name, value);
    }

    /** Calls an enemy's method with int arguments (a method handle, as Cards.call explains). */
    static Object call(Object owner, String method, int... args) {
        for (java.lang.reflect.Method m : owner.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = args[i];
                    }
                    return MethodHandles.publicLookup().unreflect(m).bindTo(owner).invokeWithArguments(values);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }
}
