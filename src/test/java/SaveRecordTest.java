/*
 * Checks that saveGame and loadGame round-trip the progress record. The test gives distinctive
 * values to GameCanvas's int and boolean statics, one item list, the shuffle bag's capacity and
 * one item's card fields. progress turns every checked field into one string. The test takes that
 * snapshot, saves, overwrites everything, loads, and compares the snapshot with the reloaded
 * state, so any field that is not restored shows up in the assertion message.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The save record: loadGame reads back, field for field, what saveGame wrote. */
public class SaveRecordTest {
    /**
     * GameCanvas statics in the record; each gets i + 2, so none equals the 0 written before
     * loading.
     */
    private static final String[] INTS = {"selectedOption", "difficultyLevel", "weaponCount", "gunCount", "knifeCount",
        "stageLevel", "unlockedLevel", "playCount"};
    private static final String[] FLAGS = {"hintsEnabled", "unlockFlag", "cheatFlag", "bonusUnlocked"};
    private static final String[] CARD = {"unlocked", "count", "ownedCount"};

    @Test
    public void loadGameReadsBackEverySavedField() throws Exception {
        Phone phone = Phone.start("game.jad");
        for (int i = 0; i < INTS.length; i++) {
            phone.set("GameCanvas." + INTS[i], i + 2);
        }
        for (int i = 0; i < FLAGS.length; i++) {
            // Alternating false and true, and the reset below inverts each one, so a flag that is
            // not restored changes the string.
            phone.set("GameCanvas." + FLAGS[i], i % 2 == 1);
        }
        // List 3 gets element 0 set to 2 plus two appended elements; the reset cuts every list to
        // one zero, so both length and contents must come back.
        Vector list = ((Vector[]) phone.get("GameCanvas.itemLists"))[3];
        list.setElementAt(2, 0);
        list.addElement(40);
        list.addElement(41);
        phone.set("GameCanvas.shuffleBag.capacity", 35);
        // Item 27 gets values that differ from the false and 0 the reset writes to every item.
        Object card = ((Object[]) phone.get("ItemDatabase.items"))[27];
        field(card, "unlocked").set(card, true);
        field(card, "ownedCount").set(card, 3);
        String saved = progress(phone);

        phone.call("GameCanvas", "saveGame");
        for (int i = 0; i < INTS.length; i++) {
            phone.set("GameCanvas." + INTS[i], 0);
        }
        for (int i = 0; i < FLAGS.length; i++) {
            phone.set("GameCanvas." + FLAGS[i], i % 2 == 0);
        }
        Vector[] lists = (Vector[]) phone.get("GameCanvas.itemLists");
        for (int i = 0; i < lists.length; i++) {
            lists[i].setSize(1);
            lists[i].setElementAt(0, 0);
        }
        for (Object item : (Object[]) phone.get("ItemDatabase.items")) {
            for (String name : CARD) {
                field(item, name).set(item, name.equals("unlocked") ? (Object) false : (Object) 0);
            }
        }
        // Phone.call matches loadGame by name and by its single argument.
        phone.call("GameCanvas", "loadGame", 15);
        assertEquals(saved, progress(phone));
    }

    private static String progress(Phone phone) throws Exception {
        StringBuffer s = new StringBuffer();
        for (String name : INTS) {
            s.append(name).append('=').append(phone.get("GameCanvas." + name)).append(' ');
        }
        for (String name : FLAGS) {
            s.append(name).append('=').append(phone.get("GameCanvas." + name)).append(' ');
        }
        s.append(java.util.Arrays.asList((Vector[]) phone.get("GameCanvas.itemLists")));
        // The capacity and the deck contents both go into the snapshot, so both must be restored.
        s.append(" deck ").append(phone.get("GameCanvas.shuffleBag.capacity")).append(phone.get("GameCanvas.shuffleBag.deck"));
        for (Object item : (Object[]) phone.get("ItemDatabase.items")) {
            for (String name : CARD) {
                s.append(' ').append(field(item, name).get(item));
            }
        }
        return s.toString();
    }

    private static Field field(Object card, String name) throws Exception {
        Field f = card.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
