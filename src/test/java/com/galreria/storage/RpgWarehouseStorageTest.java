/*
 * Fires the server start and stop events through TestServer, whose static block has already run
 * the mod's onInitialize, and checks that start creates rpg_warehouse/warehouse_db.db in the world
 * folder and leaves the database ready, and stop makes it not ready.
 */
package com.galreria.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galreria.storage.db.DatabaseManager;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RpgWarehouseStorageTest {
    @Test
    void serverStartOpensTheDatabaseAndServerStopClosesIt(@TempDir Path world) {
        MinecraftServer server = TestServer.start(world);
        assertTrue(Files.exists(world.resolve("rpg_warehouse/warehouse_db.db")));
        assertTrue(DatabaseManager.isReady());
        TestServer.stop(server);
        assertFalse(DatabaseManager.isReady());
    }
}
