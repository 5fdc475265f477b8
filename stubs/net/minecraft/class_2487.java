package net.minecraft;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the game's compound tag (class_2487), not the game's code: string and byte
 * entries, whose SNBT text is for example {Count:5b,id:"minecraft:diamond"}.
 */
public class class_2487 {
    final Map<String, Object> entries = new TreeMap<>();

    @Override
    public String toString() {
        StringBuilder snbt = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            if (snbt.length() > 1) snbt.append(',');
            snbt.append(entry.getKey()).append(':');
            Object value = entry.getValue();
            if (value instanceof Byte) {
                snbt.append(value).append('b');
            } else {
                snbt.append('"').append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return snbt.append('}').toString();
    }
}
