/*
 * Exercises DatabaseManager against one SQLite database that TestServer opens under a temporary
 * world folder before all tests and closes after them. Each test instance gets a fresh random
 * player UUID, so tests share the file without reading each other's rows. Where the public methods
 * can't show raw rows, a second connection from connect() counts them. Stacks are the stub
 * class_1799, compared by their id and count fields. Backups land in the working directory, not
 * the temporary folder.
 */
package com.galreria.storage.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galreria.storage.TestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1799;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagerTest {
    @TempDir
    static Path world;
    static MinecraftServer server;

    final UUID player = UUID.randomUUID();
    // Backups go to the working directory, which outlives a run: each test takes its own time.
    final String time = "t" + System.nanoTime();

    @BeforeAll
    static void start() {
        server = TestServer.start(world);
    }

    @AfterAll
    static void stop() {
        TestServer.stop(server);
    }

    // A second connection to the world's database, through the driver that the mod loaded.
    static Connection connect() throws SQLException {
        // Builds the URL from the absolute path of the same rpg_warehouse/warehouse_db.db file
        // that the mod opens under the world folder.
        return DatabaseManager.getSQLiteConnection("jdbc:sqlite:" + world.resolve("rpg_warehouse/warehouse_db.db").toAbsolutePath());
    }

    static int count(String sql) throws SQLException {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.getInt(1);
        }
    }

    static void assertStack(String id, int count, class_1799 stack) {
        // Compares the stub's public fields, since the stub stack does not override equals.
        assertEquals(id, stack.id);
        assertEquals(count, stack.count);
    }

    @Test
    void unlockedTabsDefaultToOneWithARowWrittenAndASetCountIsReadBack() throws Exception {
        // The first read for a new player gives 1 and, as the next line checks, also inserts a
        // player_metadata row.
        assertEquals(1, DatabaseManager.getUnlockedTabs(player));
        assertEquals(1, count("SELECT COUNT(*) FROM player_metadata WHERE player_uuid = '" + player + "'"));
        DatabaseManager.setUnlockedTabs(player, 4);
        assertEquals(4, DatabaseManager.getUnlockedTabs(player));

        // A read that fails while another connection locks the database gives 1 but keeps the count.
        try (Connection c = connect()) {
            c.createStatement().execute("BEGIN EXCLUSIVE");
            // The read runs on another thread so that this one can hold the exclusive lock and
            // release it after the wait.
            CompletableFuture<Integer> read = CompletableFuture.supplyAsync(() -> DatabaseManager.getUnlockedTabs(player));
            Thread.sleep(3500); // past the driver's 3 s busy timeout
            c.createStatement().execute("COMMIT");
            // join comes after COMMIT, but the read has already given up by then, so it returns
            // the fallback 1, not 4.
            assertEquals(1, read.join());
        }
        // The failed read wrote nothing over the stored count, so 4 is still there.
        assertEquals(4, DatabaseManager.getUnlockedTabs(player));
    }

    @Test
    void autoSortIsFalseUntilSetAndLeavesOtherMetadataAlone() {
        assertFalse(DatabaseManager.getAutoSort(player));
        DatabaseManager.setUnlockedTabs(player, 3);
        DatabaseManager.setPlayerTheme(player, "DARK");
        // Setting auto-sort last shows it does not reset the tab count or theme written before it.
        DatabaseManager.setAutoSort(player, true);
        assertTrue(DatabaseManager.getAutoSort(player));
        assertEquals(3, DatabaseManager.getUnlockedTabs(player));
        assertEquals("DARK", DatabaseManager.getPlayerTheme(player));
    }

    @Test
    void themeIsVanillaUntilSet() {
        assertEquals("VANILLA", DatabaseManager.getPlayerTheme(player));
        DatabaseManager.setPlayerTheme(player, "NETHER");
        assertEquals("NETHER", DatabaseManager.getPlayerTheme(player));
    }

    @Test
    void tabNameIsNullUntilSetAndASecondSetReplacesIt() {
        assertNull(DatabaseManager.getTabName(player, 2));
        DatabaseManager.setTabName(player, 2, "Ores");
        DatabaseManager.setTabName(player, 2, "Gems");
        assertEquals("Gems", DatabaseManager.getTabName(player, 2));
    }

    @Test
    void savedTabComesBackSlotForSlotAndANewSaveReplacesIt() throws SQLException {
        // Three slots with an empty stack in slot 1: only slots 0 and 2 become rows, as the count
        // below checks.
        DatabaseManager.saveItems(player, 0, Arrays.asList(
                new class_1799("minecraft:diamond", 5), class_1799.field_8037, new class_1799("minecraft:stone", 64)));
        assertEquals(2, count("SELECT COUNT(*) FROM warehouse_items WHERE player_uuid = '" + player + "'"));
        // Asking for 4 slots pads the list with empty stacks, so slot 3, never saved, comes back
        // empty.
        List<class_1799> items = DatabaseManager.getItems(player, 0, 4);
        assertEquals(4, items.size());
        assertStack("minecraft:diamond", 5, items.get(0));
        assertTrue(items.get(1).method_7960());
        assertStack("minecraft:stone", 64, items.get(2));
        assertTrue(items.get(3).method_7960());
        // Rows outside the slot range asked for are left out.
        assertEquals(2, DatabaseManager.getItems(player, 0, 2).size());
        // With size 2, the stone in slot 2 is out of range, and slot 1 is the empty stack.
        assertTrue(DatabaseManager.getItems(player, 0, 2).get(1).method_7960());

        // This save must replace the whole tab: slot 2 still held stone, yet afterwards it reads
        // empty, giving [empty, apple, empty].
        DatabaseManager.saveItems(player, 0, List.of(class_1799.field_8037, new class_1799("minecraft:apple", 3)));
        items = DatabaseManager.getItems(player, 0, 3);
        assertTrue(items.get(0).method_7960());
        assertStack("minecraft:apple", 3, items.get(1));
        assertTrue(items.get(2).method_7960());
    }

    @Test
    void slotItemIsReadBackAndAnEmptyStackDeletesItsRow() throws SQLException {
        DatabaseManager.setItemInSlot(player, 1, 7, new class_1799("minecraft:iron_ingot", 12));
        assertStack("minecraft:iron_ingot", 12, DatabaseManager.getItemInSlot(player, 1, 7));
        DatabaseManager.setItemInSlot(player, 1, 7, class_1799.field_8037);
        assertTrue(DatabaseManager.getItemInSlot(player, 1, 7).method_7960());
        // Writing the empty stack deletes the row instead of storing air, leaving no rows for this
        // player.
        assertEquals(0, count("SELECT COUNT(*) FROM warehouse_items WHERE player_uuid = '" + player + "'"));
    }

    @Test
    void stackRoundTripsThroughSnbtAndBadTextGivesTheEmptyStack() {
        // With the stubs the text is {Count:9b,id:"minecraft:gold_ingot"}, since the tag sorts its
        // keys and uppercase C sorts before i.
        String snbt = DatabaseManager.itemToSnbt(new class_1799("minecraft:gold_ingot", 9));
        assertStack("minecraft:gold_ingot", 9, DatabaseManager.snbtToItem(snbt));
        assertEquals("", DatabaseManager.itemToSnbt(class_1799.field_8037));
        // Truncated text makes the reader throw; snbtToItem turns that into the empty stack
        // instead of passing the exception on.
        assertTrue(DatabaseManager.snbtToItem("{id:\"minecraft:dirt\",Count:").method_7960());
    }

    @Test
    void relockingReplacesTheReasonAndUnlockRemovesTheLock() {
        DatabaseManager.lockSlot(player, 2, 13, "event");
        DatabaseManager.lockSlot(player, 2, 13, "audit");
        assertTrue(DatabaseManager.isSlotLocked(player, 2, 13));
        // Locks come back keyed as "tab:slot", so tab 2 slot 13 is "2:13", holding only the later
        // reason.
        assertEquals(Map.of("2:13", "audit"), DatabaseManager.getLockedSlots(player));
        DatabaseManager.unlockSlot(player, 2, 13);
        assertFalse(DatabaseManager.isSlotLocked(player, 2, 13));
        assertTrue(DatabaseManager.getLockedSlots(player).isEmpty());
    }

    @Test
    void auditLogsComeBackNewestFirstInPages() throws InterruptedException {
        DatabaseManager.logAudit("Alice", "Bob", "opened warehouse");
        Thread.sleep(1100); // the timestamp has whole seconds
        DatabaseManager.logAudit("Carol", "Dave", "set tabs to 3");
        // Page numbers start at 1 and the second argument is the page size: page 1 holds the
        // newest entry, page 2 the older one, and page 3 nothing.
        List<String> first = DatabaseManager.getAuditLogs(1, 1);
        List<String> second = DatabaseManager.getAuditLogs(2, 1);
        assertEquals(1, first.size());
        // Each line is the bracketed timestamp, then Admin and the first logAudit argument, an
        // arrow, Player and the second argument, and the action after a colon.
        assertTrue(first.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Admin Carol -> Player Dave: set tabs to 3"), first.get(0));
        assertEquals(1, second.size());
        assertTrue(second.get(0).endsWith("] Admin Alice -> Player Bob: opened warehouse"), second.get(0));
        assertTrue(DatabaseManager.getAuditLogs(3, 1).isEmpty());
    }

    @Test
    void completeBackupCopiesTheDatabaseOncePerTime() throws Exception {
        // The copy goes to the Player Warehouse Backups folder in the working directory, named by
        // the time string.
        assertTrue(DatabaseManager.backupCompleteDatabase(time));
        File backup = new File("Player Warehouse Backups", "Player-WH-Backup-complete-" + time + ".db");
        assertEquals(Files.size(world.resolve("rpg_warehouse/warehouse_db.db")), Files.size(backup.toPath()));
        // A second backup with the same time string, and so the same file name, returns false.
        assertFalse(DatabaseManager.backupCompleteDatabase(time));
    }

    File backupPlayer(UUID uuid, String name) {
        assertTrue(DatabaseManager.backupPlayerWarehouse(uuid, name, time));
        // The expected name joins player name, UUID and time with dashes, for example
        // Steve-<uuid>-Player-WH-Backup-t123.json.
        return new File("Player Warehouse Backups", name + "-" + uuid + "-Player-WH-Backup-" + time + ".json");
    }

    @Test
    void playerBackupWritesTheWarehouseAsJson() throws Exception {
        DatabaseManager.setUnlockedTabs(player, 2);
        DatabaseManager.setTabName(player, 1, "Tools");
        DatabaseManager.setItemInSlot(player, 1, 4, new class_1799("minecraft:shears", 1));
        JsonObject json = JsonParser.parseString(Files.readString(backupPlayer(player, "Steve").toPath())).getAsJsonObject();
        assertEquals(player.toString(), json.get("uuid").getAsString());
        assertEquals("Steve", json.get("name").getAsString());
        assertEquals(time, json.get("backup_time").getAsString());
        assertEquals(2, json.get("unlocked_tabs").getAsInt());
        // tab_names is an object keyed by the tab number as a string, and each entry of items
        // holds tab, slot and the stack as SNBT text.
        assertEquals("Tools", json.getAsJsonObject("tab_names").get("1").getAsString());
        JsonObject item = json.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(1, item.get("tab").getAsInt());
        assertEquals(4, item.get("slot").getAsInt());
        assertStack("minecraft:shears", 1, DatabaseManager.snbtToItem(item.get("item").getAsString()));
    }

    @Test
    void importRestoresTheBackupAndAnotherPlayersFileOnlyWhenForced() {
        DatabaseManager.setUnlockedTabs(player, 3);
        DatabaseManager.setTabName(player, 0, "Main");
        DatabaseManager.setItemInSlot(player, 0, 0, new class_1799("minecraft:emerald", 7));
        File backup = backupPlayer(player, "Alex");
        DatabaseManager.setUnlockedTabs(player, 1);
        DatabaseManager.setTabName(player, 0, "Changed");
        DatabaseManager.setItemInSlot(player, 0, 0, class_1799.field_8037);
        // These changes after the backup include a stack in slot 5 that the backup never had.
        DatabaseManager.setItemInSlot(player, 0, 5, new class_1799("minecraft:dirt", 1));

        assertEquals("SUCCESS", DatabaseManager.importPlayerWarehouse(player, backup, false));
        assertEquals(3, DatabaseManager.getUnlockedTabs(player));
        assertEquals("Main", DatabaseManager.getTabName(player, 0));
        assertStack("minecraft:emerald", 7, DatabaseManager.getItemInSlot(player, 0, 0));
        // Slot 5 is empty after the import, so the import clears the player's current items rather
        // than merging into them.
        assertTrue(DatabaseManager.getItemInSlot(player, 0, 5).method_7960());

        UUID other = UUID.randomUUID();
        // Importing a file whose uuid differs from the target player, without force, is refused
        // and writes nothing, as the null tab name shows.
        assertEquals("UUID_MISMATCH", DatabaseManager.importPlayerWarehouse(other, backup, false));
        assertNull(DatabaseManager.getTabName(other, 0));
        assertEquals("SUCCESS", DatabaseManager.importPlayerWarehouse(other, backup, true));
        assertEquals("Main", DatabaseManager.getTabName(other, 0));
        assertStack("minecraft:emerald", 7, DatabaseManager.getItemInSlot(other, 0, 0));
    }

    @Test
    void importRejectsMissingFilesBadJsonAndBadEntriesWithoutChangingRows(@TempDir Path dir) throws Exception {
        assertEquals("File does not exist.", DatabaseManager.importPlayerWarehouse(player, dir.resolve("none.json").toFile(), false));
        Path noUuid = Files.writeString(dir.resolve("no-uuid.json"), "{\"name\":\"Steve\"}");
        assertEquals("Invalid backup JSON structure.", DatabaseManager.importPlayerWarehouse(player, noUuid.toFile(), false));

        DatabaseManager.setUnlockedTabs(player, 2);
        DatabaseManager.setTabName(player, 0, "Kept");
        DatabaseManager.setItemInSlot(player, 0, 1, new class_1799("minecraft:coal", 30));
        Path badEntry = Files.writeString(dir.resolve("bad.json"), "{\"uuid\":\"" + player + "\",\"unlocked_tabs\":5,"
                + "\"tab_names\":{\"0\":\"New\"},\"items\":[{\"tab\":0,\"slot\":2}]}");
        assertTrue(DatabaseManager.importPlayerWarehouse(player, badEntry.toFile(), false).startsWith("Error reading/applying backup: "));
        // Neither the valid unlocked_tabs of 5 nor the tab name New was kept, so a failing import
        // leaves all earlier rows as they were.
        assertEquals(2, DatabaseManager.getUnlockedTabs(player));
        assertEquals("Kept", DatabaseManager.getTabName(player, 0));
        assertStack("minecraft:coal", 30, DatabaseManager.getItemInSlot(player, 0, 1));
    }
}
