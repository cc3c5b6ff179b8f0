import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Vector;

/**
 * The card table of the running game, for the card-screen tests: open a screen of the deck
 * submenu, read a card, and read the table back from the save the way the game does at its start.
 */
class Cards {
    static final String SHOP = "GameMidlet.midletCanvas.cardShopScreen";
    static final String EDITOR = "GameMidlet.midletCanvas.deckEditorScreen";
    static final String CODES = "GameMidlet.midletCanvas.passwordScreen";

    /** From the main menu: the deck entry, then row 0 deck editor, 1 card shop or 2 password. */
    static void open(Phone phone, int row) {
        phone.key(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN, row);
        phone.key(Phone.FIRE);
    }

    /**
     * Calls a card method, e.g. call(phone, 0, "getOwnedCount"); booleans come back as 0 or 1.
     * Method handles, because reflective calls into MicroEmulator's class loader fail once the JVM
     * turns them into generated accessors.
     */
    static int call(Phone phone, int index, String method, int... arg) {
        Object card = ((Object[]) phone.get("ItemDatabase.items"))[index];
        try {
            for (Class<?> t : new Class<?>[] {int.class, boolean.class, void.class}) {
                try {
                    MethodType type = arg.length == 0 ? MethodType.methodType(t) : MethodType.methodType(t, int.class);
                    Object v = MethodHandles.publicLookup().findVirtual(card.getClass(), method, type)
                            .bindTo(card).invokeWithArguments(arg.length == 0 ? new Object[0] : new Object[] {arg[0]});
                    return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : v == null ? 0 : ((Number) v).intValue();
                } catch (NoSuchMethodException e) {
                    // another return type
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(method);
    }

    static int totalOwned(Phone phone) {
        int sum = 0;
        for (int i = 0; i < ((Object[]) phone.get("ItemDatabase.items")).length; i++) {
            sum += call(phone, i, "getOwnedCount");
        }
        return sum;
    }

    /** The draw pile of GameCanvas.shuffleBag, the deck as the level gets it. */
    static Vector deck(Phone phone) {
        return (Vector) phone.get("GameCanvas.shuffleBag.deck");
    }

    /**
     * As GameCanvas does at a start with a save: every card reset, then loadGame. The points are
     * spoiled first, so that what is read afterwards can only have come from the save.
     */
    static void reload(Phone phone) {
        for (int i = 0; i < ((Object[]) phone.get("ItemDatabase.items")).length; i++) {
            call(phone, i, "reset");
        }
        phone.set("GameCanvas.playCount", -1);
        phone.call("GameCanvas", "loadGame", 15);
    }
}
