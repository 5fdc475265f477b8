package com.galreria.storage.config;

/**
 * The mod's settings: one instance, with plain defaults.
 */
public class ModConfig {
    private static final ModConfig INSTANCE = new ModConfig();

    // How many warehouse tabs a player can have at the most.
    public int maxTabs = 10;

    public static ModConfig get() {
        return INSTANCE;
    }
}
