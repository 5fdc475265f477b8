package com.galreria.storage;

import java.nio.file.Path;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

/** Starts and stops the mod the way the stand-in server does: the mod is loaded once per test run. */
public final class TestServer {
    static {
        try {
            MinecraftServer.loadMods();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MinecraftServer start(Path world) {
        MinecraftServer server = new MinecraftServer(world);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        return server;
    }

    public static void stop(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
