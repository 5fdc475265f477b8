package net.minecraft;

/**
 * Stand-in for the game's item stack (class_1799), not the game's code: an item id and a count,
 * written to and read from a compound tag.
 */
public class class_1799 {
    public static final class_1799 field_8037 = new class_1799("minecraft:air", 0);

    public final String id;
    public final int count;

    public class_1799(String id, int count) {
        this.id = id;
        this.count = count;
    }

    /** True for the empty stack: no item, or a count below 1. */
    public boolean method_7960() {
        return id == null || id.equals("minecraft:air") || count < 1;
    }

    /** Writes the item id and count into the tag and returns it. */
    public class_2487 method_7953(class_2487 tag) {
        tag.entries.put("id", id);
        tag.entries.put("Count", (byte) count);
        return tag;
    }

    /** The stack that a tag describes; the empty stack where it names no item. */
    public static class_1799 method_7915(class_2487 tag) {
        Object id = tag.entries.get("id");
        Object count = tag.entries.get("Count");
        if (!(id instanceof String) || !(count instanceof Byte)) return field_8037;
        return new class_1799((String) id, (Byte) count);
    }
}
