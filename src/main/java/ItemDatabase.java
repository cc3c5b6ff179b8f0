/**
 * The card table. Each card is one ItemDatabase object and the decks hold indices into items.
 * The fixed values of a card come from its row; the unlocked flag, the owned count and the
 * in-deck count change while the game runs and are what the save keeps.
 */
public class ItemDatabase {
    private int number;
    private int nameKey;
    private int descriptionKey;
    private int kind;
    private int subType;
    private int effectType;
    private int value;
    private int bonusPercent;
    private int damage;
    private int multiplier;
    private int chance;
    private int attackRange;
    private int cardEffect;
    private int areaOfEffect;
    private int group;
    private boolean available;
    private int price;
    private int max;
    private boolean selectable;
    private int key;
    private int cost;
    private boolean unlocked;
    private int ownedCount;
    private int count;

    /*
     * Placeholder data, written from what the code needs (no original card list exists): every
     * card type 0..4, usage 0..3, pack 0..3 (at least three cards in each pack pool), the
     * sub-types and effects the level, player and screens branch on, upgrades whose targets
     * exist, and a starter set whose owned copies, capped by max, make exactly the 30-card
     * starter deck. Text ids 61..116 lie in the 569-string text files.
     *
     * number, name, description, type, sub-type, usage, cost, bonus %, damage, hits, hit %,
     * range, effect, area, pack, in pack pool, price, max per deck, owned at first start,
     * upgrade target number (0 = none), upgrade price
     */
    public static ItemDatabase[] items = {
        new ItemDatabase(1, 61, 62, 0, 18, 1, 2, 0, 20, 1, 90, 1, 7, 0, 0, true, 200, 5, 5, 0, 0),
        new ItemDatabase(2, 63, 64, 0, 19, 1, 3, 0, 30, 1, 80, 4, -1, 0, 0, true, 300, 5, 5, 10, 600),
        new ItemDatabase(3, 65, 66, 0, 26, 1, 3, 0, 20, 1, 100, 4, 4, 0, 0, true, 300, 3, 3, 0, 0),
        new ItemDatabase(4, 67, 68, 3, 12, 1, 2, 0, 50, 1, 100, 0, -1, 0, 0, true, 200, 3, 3, 26, 400),
        new ItemDatabase(5, 69, 70, 3, 11, 2, 2, 0, 0, 1, 0, 0, -1, 0, 2, true, 300, 2, 2, 0, 0),
        new ItemDatabase(6, 71, 72, 2, 13, 1, 1, 0, 30, 1, 0, 0, -1, 0, 0, true, 200, 3, 2, 0, 0),
        new ItemDatabase(7, 73, 74, 2, 7, 1, 2, 0, 1, 1, 2, 0, -1, 0, 1, true, 400, 2, 2, 0, 0),
        new ItemDatabase(8, 75, 76, 4, 0, 0, 1, 0, 0, 1, 0, 3, -1, 0, 0, true, 100, 6, 8, 27, 300),
        new ItemDatabase(9, 77, 78, 3, 6, 2, 2, 50, 20, 1, 50, 0, -1, 0, 1, true, 400, 2, 2, 0, 0),
        new ItemDatabase(10, 79, 80, 0, 19, 1, 3, 0, 30, 1, 85, 4, 8, 0, 1, true, 500, 3, 0, 0, 0),
        new ItemDatabase(11, 81, 82, 0, 21, 1, 3, 0, 15, 3, 60, 4, 6, 0, 1, true, 500, 3, 0, 13, 800),
        new ItemDatabase(12, 83, 84, 0, 25, 1, 2, 0, 60, 1, 100, 0, -1, 0, 1, true, 400, 2, 0, 0, 0),
        new ItemDatabase(13, 85, 86, 0, 23, 1, 4, 0, 40, 2, 70, 5, 9, 1, 2, true, 700, 2, 0, 0, 0),
        new ItemDatabase(14, 87, 88, 0, 27, 1, 4, 0, 50, 1, 100, 4, 2, 0, 2, true, 700, 2, 0, 0, 0),
        new ItemDatabase(15, 89, 90, 0, 26, 1, 3, 0, 10, 1, 100, 4, 3, 0, 2, true, 500, 3, 0, 0, 0),
        new ItemDatabase(16, 91, 92, 1, 9, 2, 2, 30, 0, 2, 0, 0, -1, 0, 2, true, 500, 2, 0, 0, 0),
        new ItemDatabase(17, 93, 94, 2, 10, 1, 3, 0, 0, 1, 0, 0, -1, 0, 2, true, 600, 1, 0, 0, 0),
        new ItemDatabase(18, 95, 96, 1, 15, 2, 2, 40, 0, 10, 40, 0, -1, 0, 1, true, 500, 2, 0, 0, 0),
        new ItemDatabase(19, 97, 98, 0, 24, 1, 4, 0, 10, 1, 75, 6, 0, 0, 3, true, 600, 2, 0, 0, 0),
        new ItemDatabase(20, 99, 100, 1, 5, 2, 2, 20, 2, 2, 0, 0, -1, 0, 3, true, 600, 2, 0, 0, 0),
        new ItemDatabase(21, 101, 102, 2, 5, 1, 1, 0, 3, 1, 0, 0, -1, 0, 3, true, 500, 2, 0, 0, 0),
        new ItemDatabase(22, 103, 104, 1, 28, 1, 1, 0, 0, 1, 0, 0, -1, 0, 3, true, 500, 2, 0, 0, 0),
        new ItemDatabase(23, 105, 106, 2, 8, 3, 1, 0, 6, 1, 5, 0, -1, 0, 3, true, 400, 2, 0, 0, 0),
        new ItemDatabase(24, 107, 108, 3, 4, 1, 2, 0, 40, 1, 0, 0, -1, 0, 3, true, 400, 2, 0, 0, 0),
        new ItemDatabase(25, 109, 110, 4, 16, 1, 2, 0, 0, 1, 0, 0, -1, 0, 3, true, 800, 1, 0, 0, 0),
        new ItemDatabase(26, 111, 112, 3, 12, 1, 2, 0, 150, 1, 100, 0, -1, 0, 0, false, 600, 2, 0, 0, 0),
        new ItemDatabase(27, 113, 114, 4, 0, 0, 1, 0, 0, 1, 0, 5, -1, 0, 0, false, 300, 4, 0, 0, 0),
        new ItemDatabase(28, 115, 116, 1, 15, 2, 2, 80, 0, 20, 80, 0, -1, 0, 3, false, 1000, 1, 0, 0, 0)
    };

    /**
     * Password codes (letters A-Z, at most six) and, at the same position, the index in items of
     * the card each one gives.
     */
    public static String[] names = {"ALPHA", "BRAVO", "CHARLY", "DELTA"};
    public static int[] nameIndices = {25, 26, 27, 12};

    /**
     * A card starts unlocked when it is owned at the first start. A card is selectable for an
     * upgrade when it names an upgrade target.
     */
    public ItemDatabase(int number, int nameKey, int descriptionKey, int kind, int subType, int effectType, int value,
            int bonusPercent, int damage, int multiplier, int chance, int attackRange, int cardEffect, int areaOfEffect,
            int group, boolean available, int price, int max, int ownedCount, int key, int cost) {
        this.number = number;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.kind = kind;
        this.subType = subType;
        this.effectType = effectType;
        this.value = value;
        this.bonusPercent = bonusPercent;
        this.damage = damage;
        this.multiplier = multiplier;
        this.chance = chance;
        this.attackRange = attackRange;
        this.cardEffect = cardEffect;
        this.areaOfEffect = areaOfEffect;
        this.group = group;
        this.available = available;
        this.price = price;
        this.max = max;
        this.ownedCount = ownedCount;
        this.unlocked = ownedCount > 0;
        this.count = 0;
        this.key = key;
        this.selectable = key != 0;
        this.cost = cost;
    }

    public final int getNumber() {
        return this.number;
    }

    public final int getNameKey() {
        return this.nameKey;
    }

    public final int getDescriptionKey() {
        return this.descriptionKey;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getSubType() {
        return this.subType;
    }

    public final int getEffectType() {
        return this.effectType;
    }

    public final int getValue() {
        return this.value;
    }

    public final int getBonusPercent() {
        return this.bonusPercent;
    }

    public final int getDamage() {
        return this.damage;
    }

    public final int getMultiplier() {
        return this.multiplier;
    }

    public final int getChance() {
        return this.chance;
    }

    public final int getAttackRange() {
        return this.attackRange;
    }

    public final int getCardEffect() {
        return this.cardEffect;
    }

    public final int getAreaOfEffect() {
        return this.areaOfEffect;
    }

    public final int getGroup() {
        return this.group;
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final int getPrice() {
        return this.price;
    }

    public final int getMax() {
        return this.max;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final int getKey() {
        return this.key;
    }

    public final int getCost() {
        return this.cost;
    }

    public final boolean isUnlocked() {
        return this.unlocked;
    }

    public final void unlock() {
        this.unlocked = true;
    }

    /**
     * Only the flag is cleared; the callers lower the counts themselves.
     */
    public final void discard() {
        this.unlocked = false;
    }

    public final int getOwnedCount() {
        return this.ownedCount;
    }

    public final void setOwnedCount(int ownedCount) {
        this.ownedCount = ownedCount;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    /**
     * Runs on every card before a save is read. The save lists every unlocked card with its
     * counts, so each card is locked and emptied here, the starter copies included, and the save
     * then unlocks and refills exactly the cards it lists.
     */
    public final void reset() {
        this.unlocked = false;
        this.ownedCount = 0;
        this.count = 0;
    }
}
