package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_5218;

/**
 * Stand-in for the game's server, with the part of Fabric Loader that starts a mod; not the game's
 * or Fabric's code. It starts the mod that fabric.mod.json names, fires SERVER_STARTING for the
 * world folder given as its argument (default: world), reads console lines until "stop" and fires
 * SERVER_STOPPED.
 */
public class MinecraftServer {
    private final Path worldFolder;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    /** The save path under the world folder. */
    public Path method_27050(class_5218 savePath) {
        return worldFolder.resolve(savePath.relativePath).normalize();
    }

    public static void main(String[] args) throws Exception {
        loadMods();
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = console.readLine();
        } while (line != null && !line.trim().equals("stop"));
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /** Creates each class that fabric.mod.json names under entrypoints.main and calls onInitialize. */
    public static void loadMods() throws Exception {
        try (Reader in = new InputStreamReader(MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                Object initializer = Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance();
                ((ModInitializer) initializer).onInitialize();
            }
        }
    }
}
