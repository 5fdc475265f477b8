/*
 * Parses the SNBT of one flat compound into a tag, walking the text with a single position.
 */
package net.minecraft;

/**
 * Stand-in for the game's SNBT reader (class_2522), not the game's code: it reads back the text
 * that class_2487.toString writes, and throws on text it can't parse.
 */
public class class_2522 {
    private final String text;
    private int pos;

    private class_2522(String text) {
        this.text = text;
    }

    /**
     * Reads only quoted strings and byte values, and throws IllegalArgumentException, unlike the
     * game's reader, which parses every tag type and throws CommandSyntaxException.
     */
    public static class_2487 method_10718(String snbt) {
        class_2522 reader = new class_2522(snbt.trim());
        class_2487 tag = new class_2487();
        reader.expect('{');
        while (!reader.accept('}')) {
            if (!tag.entries.isEmpty()) reader.expect(',');
            int start = reader.pos;
            while (reader.pos < reader.text.length() && reader.text.charAt(reader.pos) != ':') reader.pos++;
            String key = reader.text.substring(start, reader.pos).trim();
            reader.expect(':');
            tag.entries.put(key, reader.accept('"') ? reader.readString() : reader.readByte());
        }
        if (reader.pos != reader.text.length()) throw reader.error("trailing text");
        return tag;
    }

    private String readString() {
        StringBuilder value = new StringBuilder();
        while (true) {
            if (pos >= text.length()) throw error("unterminated string");
            char c = text.charAt(pos++);
            if (c == '"') return value.toString();
            value.append(c == '\\' && pos < text.length() ? text.charAt(pos++) : c);
        }
    }

    private byte readByte() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) != 'b') pos++;
        try {
            byte value = Byte.parseByte(text.substring(start, pos).trim());
            expect('b');
            return value;
        } catch (NumberFormatException e) {
            throw error("expected a byte");
        }
    }

    private boolean accept(char c) {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!accept(c)) throw error("expected '" + c + "'");
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + text);
    }
}
