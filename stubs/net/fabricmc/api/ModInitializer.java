package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer, not Fabric's code: the main entry point of a mod. */
public interface ModInitializer {
    void onInitialize();
}
