/*
 * Persists per-player slot contents, grouped by tab, in one SQLite file under the world folder,
 * along with per-player settings, custom tab names, locked slots and an admin audit log. init
 * loads a JDBC driver, either from the classpath or by extracting a bundled jar, then opens the
 * single static connection and creates the tables. Every other accessor first checks isReady and
 * returns a fixed default when the connection is missing or closed. Stored values are text
 * produced by itemToSnbt and read back through snbtToItem, with one row per occupied slot. Backups
 * either copy the whole file or export one player to JSON, which importPlayerWarehouse reads back
 * inside a transaction.
 */
package com.galreria.storage.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DatabaseManager {
    /**
     * The single connection shared by every accessor. It is null until init succeeds and stays in
     * place, closed, after close, which is why isReady also checks isClosed.
     */
    private static Connection connection;
    /**
     * Set by init and read only by backupCompleteDatabase, which copies this file. If init never
     * runs it stays null, and that backup returns false.
     */
    private static File dbFile;
    /**
     * Held so getSQLiteConnection can call connect on this instance directly instead of looking
     * the driver up through DriverManager, including when the class came from the private class
     * loader built below.
     */
    private static Driver sqliteDriver;
    /**
     * Set to true only after a driver instance is created, so a failed load leaves it false and
     * the next call retries the whole search.
     */
    private static boolean driverLoaded = false;

    /**
     * Synchronized so concurrent first calls do not both load a driver. It tries the two class
     * names on the current classpath first. Only if that fails does it extract the bundled jar
     * into the world's rpg_warehouse/lib folder and load it from there. All failures are printed,
     * not thrown, leaving sqliteDriver null.
     */
    public static synchronized void ensureDriverLoaded(Path worldPath) {
        if (driverLoaded) return;
        try {
            Class<?> jdbcClass;
            try {
                // Checked before the standard class name, so a copy under this package prefix wins
                // when both are present.
                jdbcClass = Class.forName("com.galreria.storage.sqlite.JDBC");
            } catch (ClassNotFoundException e) {
                jdbcClass = Class.forName("org.sqlite.JDBC");
            }
            // The instance is built reflectively so it can be kept in sqliteDriver and used
            // without a DriverManager lookup.
            sqliteDriver = (Driver) jdbcClass.getDeclaredConstructor().newInstance();
            driverLoaded = true;
            System.out.println("[RPG Warehouse Storage] SQLite JDBC driver found on classpath.");
        } catch (Exception e) {
            try {
                File dbDir = new File(worldPath.toFile(), "rpg_warehouse");
                File libDir = new File(dbDir, "lib");
                if (!libDir.exists()) {
                    libDir.mkdirs();
                }
                // The jar is extracted only once; an existing file at this path is reused without
                // being copied again.
                File jarFile = new File(libDir, "sqlite-jdbc-3.43.0.0.jar");
                if (!jarFile.exists()) {
                    try (InputStream in = DatabaseManager.class.getResourceAsStream("/galreria/lib/sqlite-jdbc-3.43.0.0.jar")) {
                        if (in == null) {
                            throw new FileNotFoundException("Embedded SQLite JDBC driver not found in resources!");
                        }
                        java.nio.file.Files.copy(in, jarFile.toPath());
                    }
                }
                java.net.URL jarUrl = jarFile.toURI().toURL();
                // The new loader has this class's loader as parent, so classes already visible
                // there are resolved from it first. The loader is never closed, which keeps the
                // driver classes loadable while the process runs.
                java.net.URLClassLoader classLoader = new java.net.URLClassLoader(
                        new java.net.URL[]{jarUrl}, DatabaseManager.class.getClassLoader());
                Class<?> jdbcClass = Class.forName("org.sqlite.JDBC", true, classLoader);
                sqliteDriver = (Driver) jdbcClass.getDeclaredConstructor().newInstance();
                driverLoaded = true;
                System.out.println("[RPG Warehouse Storage] Dynamically loaded SQLite JDBC driver from: " + jarFile.getAbsolutePath());
            } catch (Exception ex) {
                System.err.println("[RPG Warehouse Storage] Failed to dynamically load SQLite JDBC driver:");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Prefers the held driver instance and falls back to DriverManager only when no instance was
     * created. That is the case if ensureDriverLoaded failed or was never called.
     */
    public static Connection getSQLiteConnection(String url) throws SQLException {
        if (sqliteDriver != null) {
            return sqliteDriver.connect(url, new java.util.Properties());
        }
        return DriverManager.getConnection(url);
    }

    /**
     * Must run before any other accessor. Any failure is printed and swallowed, so callers learn
     * of it only through isReady returning false. Calling it again replaces the connection field.
     */
    public static void init(Path worldPath) {
        try {
            ensureDriverLoaded(worldPath);
            File dbDir = new File(worldPath.toFile(), "rpg_warehouse");
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }
            // Example: a world folder W gives the file W/rpg_warehouse/warehouse_db.db, and the
            // URL is jdbc:sqlite: followed by that absolute path.
            dbFile = new File(dbDir, "warehouse_db.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            connection = getSQLiteConnection(url);
            createTables();
            System.out.println("[RPG Warehouse Storage] SQLite Database initialized successfully.");
        } catch (Exception e) {
            System.err.println("[RPG Warehouse Storage] Failed to initialize database:");
            e.printStackTrace();
        }
    }

    /**
     * Also returns false if isClosed itself throws, so every accessor guarded by this check falls
     * back to its default instead of failing.
     */
    public static boolean isReady() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Every statement here is either IF NOT EXISTS or tolerated on error, so this runs on each
     * init against a new or an existing file. The composite primary keys are the conflict targets
     * that the upserts below name in ON CONFLICT, so changing a key means changing those clauses
     * too.
     */
    private static void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // Main items table
            stmt.execute("CREATE TABLE IF NOT EXISTS warehouse_items (" +
                    "player_uuid VARCHAR(36), " +
                    "tab_index INT, " +
                    "slot_index INT, " +
                    "item_snbt TEXT, " +
                    "PRIMARY KEY (player_uuid, tab_index, slot_index)" +
                    ")");

            // Player metadata table
            stmt.execute("CREATE TABLE IF NOT EXISTS player_metadata (" +
                    "player_uuid VARCHAR(36) PRIMARY KEY, " +
                    "unlocked_tabs INT DEFAULT 1, " +
                    "auto_sort BOOLEAN DEFAULT FALSE, " +
                    "theme VARCHAR(32) DEFAULT 'VANILLA'" +
                    ")");

            // Upgrade existing metadata table by adding theme column if it doesn't exist
            try {
                // On a fresh file the CREATE above already includes theme, so this ALTER fails
                // with a duplicate column. Every SQLException raised here is swallowed, not only
                // that one.
                stmt.execute("ALTER TABLE player_metadata ADD COLUMN theme VARCHAR(32) DEFAULT 'VANILLA'");
            } catch (SQLException e) {
                // Ignore if already exists
            }

            // Player tab names table
            stmt.execute("CREATE TABLE IF NOT EXISTS tab_names (" +
                    "player_uuid VARCHAR(36), " +
                    "tab_index INT, " +
                    "tab_name VARCHAR(32), " +
                    "PRIMARY KEY (player_uuid, tab_index)" +
                    ")");

            // Audit logs table
            stmt.execute("CREATE TABLE IF NOT EXISTS audit_logs (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "admin_name VARCHAR(255), " +
                    "target_name VARCHAR(255), " +
                    "action VARCHAR(255), " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");

            // Locked slots table
            stmt.execute("CREATE TABLE IF NOT EXISTS locked_slots (" +
                    "player_uuid VARCHAR(36), " +
                    "tab_index INT, " +
                    "slot_index INT, " +
                    "lock_reason VARCHAR(255), " +
                    "locked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "PRIMARY KEY (player_uuid, tab_index, slot_index)" +
                    ")");
        }
    }

    /**
     * The connection field is not cleared, so afterwards isReady reports false and every accessor
     * returns its default until init runs again.
     */
    public static void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                System.out.println("[RPG Warehouse Storage] SQLite Database connection closed.");
            }
        } catch (SQLException e) {
            System.err.println("[RPG Warehouse Storage] Error closing database:");
            e.printStackTrace();
        }
    }

    // --- Player Metadata ---

    public static int getUnlockedTabs(UUID playerUuid) {
        // The default of 1 applies in three cases: not ready, query failure, and no row for the
        // player. Only the last case also writes a row.
        if (!isReady()) return 1;
        String query = "SELECT unlocked_tabs FROM player_metadata WHERE player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("unlocked_tabs");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return 1;
        }
        // Default setup if no entry exists
        setUnlockedTabs(playerUuid, 1);
        return 1;
    }

    /**
     * Upsert on the player key. A new player gets a row with this count and defaults for the other
     * columns, while an existing row has only unlocked_tabs replaced. setAutoSort and
     * setPlayerTheme follow the same pattern, so none of them overwrites another's column.
     */
    public static void setUnlockedTabs(UUID playerUuid, int count) {
        if (!isReady()) return;
        String query = "INSERT INTO player_metadata (player_uuid, unlocked_tabs) VALUES (?, ?) " +
                       "ON CONFLICT(player_uuid) DO UPDATE SET unlocked_tabs = excluded.unlocked_tabs";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, count);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no row, when not ready, or on error. Unlike getUnlockedTabs, it
     * writes nothing.
     */
    public static boolean getAutoSort(UUID playerUuid) {
        if (!isReady()) return false;
        String query = "SELECT auto_sort FROM player_metadata WHERE player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getBoolean("auto_sort");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setAutoSort(UUID playerUuid, boolean enabled) {
        if (!isReady()) return;
        String query = "INSERT INTO player_metadata (player_uuid, auto_sort) VALUES (?, ?) " +
                       "ON CONFLICT(player_uuid) DO UPDATE SET auto_sort = excluded.auto_sort";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setBoolean(2, enabled);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A NULL theme in an existing row is also mapped to VANILLA, so the caller never receives
     * null.
     */
    public static String getPlayerTheme(UUID playerUuid) {
        if (!isReady()) return "VANILLA";
        String query = "SELECT theme FROM player_metadata WHERE player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String t = rs.getString("theme");
                    return t != null ? t : "VANILLA";
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "VANILLA";
    }

    public static void setPlayerTheme(UUID playerUuid, String themeName) {
        if (!isReady()) return;
        String query = "INSERT INTO player_metadata (player_uuid, theme) VALUES (?, ?) " +
                       "ON CONFLICT(player_uuid) DO UPDATE SET theme = excluded.theme";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, themeName);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // --- Tab Names ---

    public static String getTabName(UUID playerUuid, int tabIndex) {
        // Null means no custom name is stored or the lookup could not run. backupPlayerWarehouse
        // relies on this to skip unnamed tabs.
        if (!isReady()) return null;
        String query = "SELECT tab_name FROM tab_names WHERE player_uuid = ? AND tab_index = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, tabIndex);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("tab_name");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setTabName(UUID playerUuid, int tabIndex, String name) {
        if (!isReady()) return;
        String query = "INSERT INTO tab_names (player_uuid, tab_index, tab_name) VALUES (?, ?, ?) " +
                       "ON CONFLICT(player_uuid, tab_index) DO UPDATE SET tab_name = excluded.tab_name";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, tabIndex);
            ps.setString(3, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // --- Item Serialization / Loading ---

    public static net.minecraft.class_2371<net.minecraft.class_1799> getItems(UUID playerUuid, int tabIndex, int expectedSlots) {
        // Starts with expectedSlots entries all set to field_8037. Slots without a row keep that
        // value, so the list size never depends on what is stored.
        net.minecraft.class_2371<net.minecraft.class_1799> list = net.minecraft.class_2371.method_10213(expectedSlots, net.minecraft.class_1799.field_8037);
        if (!isReady()) return list;

        String query = "SELECT slot_index, item_snbt FROM warehouse_items WHERE player_uuid = ? AND tab_index = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, tabIndex);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int slot = rs.getInt("slot_index");
                    String snbt = rs.getString("item_snbt");
                    // Rows outside the requested size are skipped rather than failing. For
                    // example, with expectedSlots 54 a stored slot 60 is ignored, but it stays in
                    // the table until the next saveItems for this tab deletes it.
                    if (slot >= 0 && slot < expectedSlots) {
                        // Unparsable text becomes field_8037 through snbtToItem, so one bad row
                        // does not abort the load.
                        list.set(slot, snbtToItem(snbt));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Replaces the whole tab. All rows for the player and tab are deleted, then one row is
     * inserted for each list position whose stack is not method_7960, using the position as
     * slot_index. Example: a three-entry list whose middle entry is method_7960 stores slots 0 and
     * 2 only.
     */
    public static void saveItems(UUID playerUuid, int tabIndex, List<net.minecraft.class_1799> items) {
        if (!isReady()) return;
        try {
            // With auto-commit off, the delete and the inserts form one transaction, so a failure
            // partway leaves the tab's previous contents instead of an empty tab.
            connection.setAutoCommit(false);

            // Delete old items
            String delete = "DELETE FROM warehouse_items WHERE player_uuid = ? AND tab_index = ?";
            try (PreparedStatement psDel = connection.prepareStatement(delete)) {
                psDel.setString(1, playerUuid.toString());
                psDel.setInt(2, tabIndex);
                psDel.executeUpdate();
            }

            // Insert non-empty items
            String insert = "INSERT INTO warehouse_items (player_uuid, tab_index, slot_index, item_snbt) VALUES (?, ?, ?, ?)";
            try (PreparedStatement psIns = connection.prepareStatement(insert)) {
                for (int i = 0; i < items.size(); i++) {
                    net.minecraft.class_1799 stack = items.get(i);
                    if (!stack.method_7960()) {
                        psIns.setString(1, playerUuid.toString());
                        psIns.setInt(2, tabIndex);
                        psIns.setInt(3, i);
                        psIns.setString(4, itemToSnbt(stack));
                        psIns.addBatch();
                    }
                }
                // The batch holds only the stacks that were kept. A list where every entry is
                // method_7960 just leaves the tab with no rows.
                psIns.executeBatch();
            }

            connection.commit();
        } catch (SQLException e) {
            try {
                // Undoes the delete as well when the inserts fail.
                connection.rollback();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            try {
                // Restored in finally because every other method issues single statements without
                // an explicit commit and depends on auto-commit being on.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    // --- Slot Locking ---

    public static void lockSlot(UUID playerUuid, int tabIndex, int slotIndex, String lockReason) {
        if (!isReady()) return;
        // Relocking an already locked slot replaces the reason and resets locked_at to the current
        // time, rather than adding a second row.
        String query = "INSERT INTO locked_slots (player_uuid, tab_index, slot_index, lock_reason, locked_at) " +
                       "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP) " +
                       "ON CONFLICT(player_uuid, tab_index, slot_index) DO UPDATE SET " +
                       "lock_reason = excluded.lock_reason, locked_at = CURRENT_TIMESTAMP";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, tabIndex);
            ps.setInt(3, slotIndex);
            ps.setString(4, lockReason);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void unlockSlot(UUID playerUuid, int tabIndex, int slotIndex) {
        if (!isReady()) return;
        String query = "DELETE FROM locked_slots WHERE player_uuid = ? AND tab_index = ? AND slot_index = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, tabIndex);
            ps.setInt(3, slotIndex);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the presence of a row counts; the stored reason is not read.
     */
    public static boolean isSlotLocked(UUID playerUuid, int tabIndex, int slotIndex) {
        if (!isReady()) return false;
        String query = "SELECT 1 FROM locked_slots WHERE player_uuid = ? AND tab_index = ? AND slot_index = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, tabIndex);
            ps.setInt(3, slotIndex);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Map<String, String> getLockedSlots(UUID playerUuid) {
        Map<String, String> map = new HashMap<>();
        if (!isReady()) return map;
        String query = "SELECT tab_index, slot_index, lock_reason FROM locked_slots WHERE player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    String reason = rs.getString("lock_reason");
                    // Keys join tab and slot as text. For example, tab 2 slot 15 gives the key
                    // 2:15, mapped to its reason, which may be null.
                    map.put(tab + ":" + slot, reason);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static net.minecraft.class_1799 getItemInSlot(UUID playerUuid, int tabIndex, int slotIndex) {
        // Reads a single row instead of a whole tab. A missing row yields field_8037, the same
        // value getItems uses for unfilled slots.
        if (!isReady()) return net.minecraft.class_1799.field_8037;
        String query = "SELECT item_snbt FROM warehouse_items WHERE player_uuid = ? AND tab_index = ? AND slot_index = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, tabIndex);
            ps.setInt(3, slotIndex);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return snbtToItem(rs.getString("item_snbt"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * Keeps the table to occupied slots only, matching saveItems: a method_7960 stack deletes the
     * row, and anything else is upserted on the slot key. This single-slot write runs without a
     * transaction and does not consult locked_slots.
     */
    public static void setItemInSlot(UUID playerUuid, int tabIndex, int slotIndex, net.minecraft.class_1799 stack) {
        if (!isReady()) return;
        if (stack.method_7960()) {
            String query = "DELETE FROM warehouse_items WHERE player_uuid = ? AND tab_index = ? AND slot_index = ?";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, playerUuid.toString());
                ps.setInt(2, tabIndex);
                ps.setInt(3, slotIndex);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            String query = "INSERT INTO warehouse_items (player_uuid, tab_index, slot_index, item_snbt) VALUES (?, ?, ?, ?) " +
                           "ON CONFLICT(player_uuid, tab_index, slot_index) DO UPDATE SET item_snbt = excluded.item_snbt";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, playerUuid.toString());
                ps.setInt(2, tabIndex);
                ps.setInt(3, slotIndex);
                ps.setString(4, itemToSnbt(stack));
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    // --- Audit Logs ---

    public static void logAudit(String adminName, String targetName, String action) {
        if (!isReady()) return;
        // The timestamp column is filled by its CURRENT_TIMESTAMP default, so callers pass only
        // the three text values.
        String query = "INSERT INTO audit_logs (admin_name, target_name, action) VALUES (?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, adminName);
            ps.setString(2, targetName);
            ps.setString(3, action);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<String> getAuditLogs(int page, int pageSize) {
        List<String> logs = new ArrayList<>();
        if (!isReady()) return logs;
        // Pages are 1-based. Page 3 with pageSize 10 gives offset 20, so rows 21 to 30 of the
        // newest-first order are returned.
        int offset = (page - 1) * pageSize;
        String query = "SELECT admin_name, target_name, action, timestamp FROM audit_logs ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, pageSize);
            ps.setInt(2, offset);
            try (ResultSet rs = ps.executeQuery()) {
                // Timestamps are formatted with the JVM's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String target = rs.getString("target_name");
                    String act = rs.getString("action");
                    java.sql.Timestamp ts = rs.getTimestamp("timestamp");
                    // Each entry has the form [time] Admin a -> Player b: action.
                    logs.add(String.format("[%s] Admin %s -> Player %s: %s", sdf.format(ts), admin, target, act));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    // --- Backups & Import ---

    public static boolean backupCompleteDatabase(String serverTime) {
        try {
            // This is a relative path, so the folder is created in the process's working directory
            // rather than in the world folder.
            File backupFolder = new File("Player Warehouse Backups");
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            // serverTime goes into the file name unchanged. Files.copy without a replace option
            // fails if a backup with the same name already exists, and that failure is caught and
            // reported as false.
            File backupFile = new File(backupFolder, "Player-WH-Backup-complete-" + serverTime + ".db");
            
            // Checked after the folder is created, so a missing database still leaves the backup
            // folder behind.
            if (dbFile == null || !dbFile.exists()) return false;
            java.nio.file.Files.copy(dbFile.toPath(), backupFile.toPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the JSON layout that importPlayerWarehouse reads: uuid, name, backup_time,
     * unlocked_tabs, tab_names keyed by tab index as text, and an items array of tab, slot and raw
     * stored text. Auto-sort, theme and locked slots are not included.
     */
    public static boolean backupPlayerWarehouse(UUID playerUuid, String playerName, String serverTime) {
        try {
            File backupFolder = new File("Player Warehouse Backups");
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            File backupFile = new File(backupFolder, playerName + "-" + playerUuid.toString() + "-Player-WH-Backup-" + serverTime + ".json");

            JsonObject backupJson = new JsonObject();
            backupJson.addProperty("uuid", playerUuid.toString());
            backupJson.addProperty("name", playerName);
            backupJson.addProperty("backup_time", serverTime);

            // Goes through getUnlockedTabs, so backing up a player with no metadata row also
            // creates one with 1 tab.
            int unlockedTabs = getUnlockedTabs(playerUuid);
            backupJson.addProperty("unlocked_tabs", unlockedTabs);

            JsonObject namesJson = new JsonObject();
            // Only indices below the configured maxTabs are probed, one query each. A name stored
            // at a higher index is left out of the file.
            for (int t = 0; t < com.galreria.storage.config.ModConfig.get().maxTabs; t++) {
                String name = getTabName(playerUuid, t);
                if (name != null) {
                    namesJson.addProperty(String.valueOf(t), name);
                }
            }
            backupJson.add("tab_names", namesJson);

            JsonArray itemsArray = new JsonArray();
            // Unlike tab names, items are read for every tab in one query and copied as stored
            // text without parsing, so the file restores exactly what the table held.
            String query = "SELECT tab_index, slot_index, item_snbt FROM warehouse_items WHERE player_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JsonObject itemObj = new JsonObject();
                        itemObj.addProperty("tab", rs.getInt("tab_index"));
                        itemObj.addProperty("slot", rs.getInt("slot_index"));
                        itemObj.addProperty("item", rs.getString("item_snbt"));
                        itemsArray.add(itemObj);
                    }
                }
            }
            backupJson.add("items", itemsArray);

            // FileWriter uses the platform default charset, and importPlayerWarehouse decodes the
            // bytes with the same default.
            try (FileWriter writer = new FileWriter(backupFile)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(backupJson, writer);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a status string instead of throwing. It gives SUCCESS, or UUID_MISMATCH when the
     * file's uuid differs and force is false, or a message for a missing file, a bad structure or
     * any other failure. Data is always written under expectedUuid, so force lets one player's
     * file be restored onto another player.
     */
    public static String importPlayerWarehouse(UUID expectedUuid, File backupFile, boolean force) {
        if (!backupFile.exists()) {
            return "File does not exist.";
        }

        try {
            // Decoded with the platform default charset, matching how backupPlayerWarehouse wrote
            // it.
            String content = new String(java.nio.file.Files.readAllBytes(backupFile.toPath()));
            JsonObject obj = new Gson().fromJson(content, JsonObject.class);
            // Gson returns null for empty content, so an empty file also lands here. Only uuid is
            // required; the other sections are optional.
            if (obj == null || !obj.has("uuid")) {
                return "Invalid backup JSON structure.";
            }

            // A malformed uuid string throws here and is reported through the outer catch as an
            // error message.
            UUID fileUuid = UUID.fromString(obj.get("uuid").getAsString());
            if (!force && !fileUuid.equals(expectedUuid)) {
                return "UUID_MISMATCH";
            }

            // From here on, all writes share one transaction on the shared connection, including
            // those made by setUnlockedTabs and setTabName, which prepare statements on that same
            // connection. Those two helpers print and swallow their own SQLException, so only
            // failures in the statements below or in reading the JSON reach the rollback.
            connection.setAutoCommit(false);
            try {
                // Restore unlocked tabs
                int unlocked = obj.has("unlocked_tabs") ? obj.get("unlocked_tabs").getAsInt() : 1;
                setUnlockedTabs(expectedUuid, unlocked);

                // Clear and restore tab names
                String deleteNames = "DELETE FROM tab_names WHERE player_uuid = ?";
                try (PreparedStatement ps = connection.prepareStatement(deleteNames)) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                if (obj.has("tab_names")) {
                    JsonObject names = obj.getAsJsonObject("tab_names");
                    for (String key : names.keySet()) {
                        // A non-numeric key throws NumberFormatException, which rolls back
                        // everything written so far.
                        int t = Integer.parseInt(key);
                        String name = names.get(key).getAsString();
                        setTabName(expectedUuid, t, name);
                    }
                }

                // Clear and restore items
                String deleteItems = "DELETE FROM warehouse_items WHERE player_uuid = ?";
                try (PreparedStatement ps = connection.prepareStatement(deleteItems)) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }

                if (obj.has("items")) {
                    JsonArray items = obj.getAsJsonArray("items");
                    String insert = "INSERT INTO warehouse_items (player_uuid, tab_index, slot_index, item_snbt) VALUES (?, ?, ?, ?)";
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < items.size(); i++) {
                            // Each entry needs tab, slot and item, and a missing field throws and
                            // rolls back the import. The item text is inserted unparsed, so a bad
                            // entry only shows up later as field_8037 when read.
                            JsonObject itemObj = items.get(i).getAsJsonObject();
                            ps.setString(1, expectedUuid.toString());
                            ps.setInt(2, itemObj.get("tab").getAsInt());
                            ps.setInt(3, itemObj.get("slot").getAsInt());
                            ps.setString(4, itemObj.get("item").getAsString());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }

                connection.commit();
                return "SUCCESS";
            } catch (Exception e) {
                // Rethrown after the rollback so the outer catch turns it into the returned error
                // message.
                connection.rollback();
                throw e;
            } finally {
                // Runs after either commit or rollback, so later auto-commit writes are not left
                // pending in an open transaction.
                connection.setAutoCommit(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Error reading/applying backup: " + e.getMessage();
        }
    }

    // --- Helpers ---

    public static String itemToSnbt(net.minecraft.class_1799 stack) {
        // method_7960 stacks become the empty string, which snbtToItem maps back to field_8037, so
        // the pair round-trips that case. saveItems and setItemInSlot never store it.
        if (stack.method_7960()) return "";
        net.minecraft.class_2487 tag = new net.minecraft.class_2487();
        // method_7953 writes the stack into the fresh class_2487, and its toString is the text
        // stored in item_snbt.
        stack.method_7953(tag);
        return tag.toString();
    }

    public static net.minecraft.class_1799 snbtToItem(String snbt) {
        // The null check covers a NULL column, and the empty check covers the value itemToSnbt
        // gives for method_7960 stacks.
        if (snbt == null || snbt.isEmpty()) return net.minecraft.class_1799.field_8037;
        try {
            net.minecraft.class_2487 tag = net.minecraft.class_2522.method_10718(snbt);
            return net.minecraft.class_1799.method_7915(tag);
        } catch (Exception e) {
            System.err.println("[RPG Warehouse Storage] Failed to parse item SNBT: " + e.getMessage());
            return net.minecraft.class_1799.field_8037;
        }
    }
}
