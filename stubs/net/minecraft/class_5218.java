package net.minecraft;

/** Stand-in for the game's world save path (class_5218), not the game's code: a path in the world folder. */
public class class_5218 {
    /** The world's root folder. */
    public static final class_5218 field_24188 = new class_5218(".");

    public final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }
}
